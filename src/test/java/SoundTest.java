/*
 * Three tests drive the running menu through MidletHarness. They read private state by reflection:
 * the sound item's label text and bounds, and the players array of AppCanvas.soundPlayer, indexed
 * by sound id. They also read the static fields AppCanvas.soundEnabled and GameMenu.volume. Each
 * test calls startToMenu, which wipes the record stores. So each test begins with the label at
 * volume 5 and the theme's player started. Only the first test restarts without wiping, to see
 * that the sound setting comes back from the stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{
	/** The text the menu shows for the sound item, the fourth item. */
	static String soundLabel(GameMenu menu) throws Exception
	{
		return (String) MidletHarness.field(soundView(menu), "text");
	}

	static TextLabel2 soundView(GameMenu menu) throws Exception
	{
		return (TextLabel2) ((Vector) MidletHarness.field(MidletHarness.menuList(menu), "labelViews")).elementAt(3);
	}

	@Test
	public void soundItemFollowsKeysAndTheSettingSurvivesARestart() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		assertEquals(8, MidletHarness.menuList(menu).getSelectedId());
		assertEquals("volume: 5", soundLabel(menu));
		// Element 1 of the bounds is the label's top.
		int top = soundView(menu).getBounds()[1];
		MidletHarness.press(menu, MidletHarness.RIGHT);
		assertEquals("volume: 6", soundLabel(menu));
		// a new label text is laid out from the same top, not moved further up each time
		assertEquals(top, soundView(menu).getBounds()[1]);
		// Counting down from 6, six presses give 5, 4, 3, 2, 1 and then off.
		for (int i = 0; i < 6; i++)
		{
			MidletHarness.press(menu, MidletHarness.LEFT);
		}
		assertEquals("sound is off", soundLabel(menu));
		assertFalse(AppCanvas.soundEnabled);
		// FIRE on the item while sound is off brings it back at volume 1; the 30 frames let that
		// change settle before the label is read.
		MidletHarness.press(menu, MidletHarness.FIRE);
		MidletHarness.frames(menu, 30);
		assertEquals("volume: 1", soundLabel(menu));
		// RIGHT raises the volume to 2, and FIRE then turns sound off from there.
		MidletHarness.press(menu, MidletHarness.RIGHT);
		MidletHarness.press(menu, MidletHarness.FIRE);
		MidletHarness.frames(menu, 30);
		assertEquals("sound is off", soundLabel(menu));

		menu = MidletHarness.restartToMenu();
		assertEquals("sound is off", soundLabel(menu));
		assertFalse(AppCanvas.soundEnabled);
		assertEquals(20, GameMenu.volume);
	}

	@Test
	public void aSoundLoadedAfterTheThemePlayedTakesItsSlotAndPlays() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		int themeId = menu.getSoundId("theme");
		Player theme = ((Player[]) MidletHarness.field(AppCanvas.soundPlayer, "players"))[themeId];
		assertEquals(Player.STARTED, theme.getState());
		// stopped as a paused level stops it; a player still started would keep its slot
		AppCanvas.soundPlayer.stop(themeId);
		// Loads a second sound, the click read from the bundled audio data, while the theme's
		// player still occupies its slot.
		int id = AppCanvas.soundPlayer.loadSound(GameMenu.findResource(GameMenu.openResource("/audio.dat"), "click"), 1);
		GameMenu.playSoundEffect(id, 1);
		// one player at a time: the theme's is closed, not lost, and the new sound has its own
		assertEquals(Player.CLOSED, theme.getState());
		assertNotNull(((Player[]) MidletHarness.field(AppCanvas.soundPlayer, "players"))[id]);
	}

	@Test
	public void aPlayerStartsOnlyWhileSoundIsOn() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		Player[] players = (Player[]) MidletHarness.field(AppCanvas.soundPlayer, "players");
		int theme = menu.getSoundId("theme");
		assertEquals(Player.STARTED, players[theme].getState());
		MidletHarness.press(menu, MidletHarness.FIRE);
		MidletHarness.frames(menu, 30);
		assertFalse(AppCanvas.soundEnabled);
		// Read again after sound was turned off: the theme's slot is emptied, not just stopped.
		players = (Player[]) MidletHarness.field(AppCanvas.soundPlayer, "players");
		assertNull(players[theme]);
		// A click played while sound is off must not bring back the theme's player.
		menu.playClickSound();
		assertNull(players[theme]);
		MidletHarness.press(menu, MidletHarness.FIRE);
		MidletHarness.frames(menu, 30);
		// This reads through the array fetched at 368. It passes only if turning sound on refills
		// that same array rather than replacing it.
		assertEquals(Player.STARTED, players[theme].getState());
	}
}
