import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Name entry and the table, reached the way a lost game reaches them: a new game whose score is
 * set gets LevelScreen's own "Game Over" message (id 56), whose end runs updateLevelProgress and
 * onClose → GameMenu.onGameFinished on the game thread.
 */
public class HighscoreTest
{
	static HighscoreScreen gameOver(HoodiesMenu menu, int score) throws Exception
	{
		MidletHarness.choose(menu, 0);
		MidletHarness.waitState(menu, 7);
		final LevelScreen game = (LevelScreen) menu.currentScreen;
		MidletHarness.waitFor(new MidletHarness.Probe() {
			public Object get()
			{
				try { return Boolean.valueOf(((Integer) MidletHarness.field(game, "mode")).intValue() == 1); }
				catch (Exception e) { throw new RuntimeException(e); }
			}
		});
		Field f = LevelScreen.class.getDeclaredField("score");
		f.setAccessible(true);
		f.setInt(game, score);
		game.showMessage("Game Over", (short) 56, 48);
		return (HighscoreScreen) MidletHarness.field(menu, "highscoreScreen");
	}

	static void keys(HoodiesMenu menu, int[] codes) throws Exception
	{
		for (int i = 0; i < codes.length; i++)
		{
			MidletHarness.press(menu, codes[i]);
		}
	}

	static Object table(HighscoreScreen hs) throws Exception
	{
		return java.util.Arrays.deepToString((Object[]) MidletHarness.field(hs, "scoreNames"))
				+ java.util.Arrays.deepToString((int[][]) MidletHarness.field(hs, "scoreValues"));
	}

	@Test
	public void nameEntryStoresOnPoundNotOnCancelAndOnlyForAQualifyingScore() throws Exception
	{
		final HoodiesMenu menu = MidletHarness.startToMenu();
		HighscoreScreen hs = gameOver(menu, 5000);
		MidletHarness.waitState(menu, 14);
		// 4 4 4 = i, RIGHT commits, 3 3 = e, 2 = a, LEFT deletes it, # is done.
		keys(menu, new int[] { 52, 52, 52, MidletHarness.RIGHT, 51, 51, 50, MidletHarness.LEFT, MidletHarness.POUND });
		MidletHarness.waitState(menu, 13);
		String expected = "[[ie, maturus, maturus, maturus, maturus, maturus, maturus, maturus, maturus, maturus]]"
				+ "[[5000, 0, 0, 0, 0, 0, 0, 0, 0, 0]]";
		assertEquals(expected, table(hs));
		// The new row (rank 0, after the title) blinks.
		Sprite row = menu.currentScreen.getFirstChild().parent;
		assertEquals(6, ((byte[]) MidletHarness.field(row, "modes"))[3]);
		MidletHarness.press(menu, MidletHarness.FIRE);
		MidletHarness.waitState(menu, 11);

		// The next entry is prefilled with that name; a tap on "cancel" (bottom left) stores nothing.
		gameOver(menu, 700);
		MidletHarness.waitState(menu, 14);
		assertEquals("ie", hs.nameInput.getText());
		MidletHarness.tap(menu, 10, AppCanvas.screenHeight - 5);
		MidletHarness.waitState(menu, 11);
		assertEquals(expected, table(hs));

		// 0 is not above the lowest score (0): straight back to the menu, no new name entry.
		TextEntryField field = hs.nameInput;
		gameOver(menu, 0);
		MidletHarness.waitFor(new MidletHarness.Probe() {
			public Object get() { return Boolean.valueOf(!(menu.currentScreen instanceof LevelScreen)); }
		});
		MidletHarness.waitState(menu, 11);
		assertSame(field, hs.nameInput);

		// A new start reads the table back from RMS "highscore_agent" and the menu item shows it.
		HoodiesMenu again = MidletHarness.restartToMenu();
		MidletHarness.choose(again, 9);
		MidletHarness.waitState(again, 13);
		assertEquals(expected, table((HighscoreScreen) MidletHarness.field(again, "highscoreScreen")));
	}
}
