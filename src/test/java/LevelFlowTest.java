/*
 * Drives the real MIDlet through whole levels and the screens between them. A cleared grid loads
 * the next level, and the highest level reached is kept in the RMS store Hoodies_Max_Level, where
 * a restart reads it back into level select. Every third level hands over to a bonus round, and
 * the pause menu, quit dialog and continue item are also played. Each test starts its own menu
 * through MidletHarness and reads or writes LevelScreen fields by name through LevelPlayTest's
 * helpers, so a renamed field fails at run time, not at compile time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Level flow, level select, pause, quit and continue. */
public class LevelFlowTest
{
	/**
	 * Sent through LevelPlayTest.key, so it is pressed and released within one call, like every
	 * key in these tests.
	 */
	static final int PAUSE = 48;

	/** Leaves two bubbles in the grid that a straight shot of their colour bursts. */
	static void clearWithOneShot(GameMenu menu, LevelScreen s) throws Exception
	{
		// Empties every cell of the 8 by 12 grid except columns 2 and 3 of row 2. In the first
		// level these are the pair that a straight type-5 shot bursts, so the shot leaves nothing
		// in the grid.
		Sprite[][] g = (Sprite[][]) LevelPlayTest.get(s, "bubbleGrid");
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 12; r++)
				if (r != 2 || c < 2 || c > 3)
					g[c][r] = null;
		// The launcher's colour is random, so it is set before FIRE; the grid is read as
		// bubbleGrid[column][row].
		s.setBubbleType((Sprite) LevelPlayTest.get(s, "currentSprite"), 5);
		LevelPlayTest.key(menu, MidletHarness.FIRE);
	}

	/**
	 * Only the first int of the record is read. openRecord throws when nothing was stored yet, so
	 * this is called only after a level was saved or written.
	 */
	static int maxLevelStored() throws Exception
	{
		DataInputStream in = GameBase.openRecord("Hoodies_Max_Level");
		return in.readInt();
	}

	/**
	 * Polls until state reads 11, the state in which MainMenuTest finds the main list.
	 */
	static void waitMenu(final GameMenu menu) throws Exception
	{
		MidletHarness.waitFor(new MidletHarness.Probe() {
			public Object get() { return Boolean.valueOf(menu.state == 11); }
		});
	}

	@Test
	public void clearedLevelStartsTheNextAndALaterNewGameOpensLevelSelect() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelScreen s = LevelPlayTest.newGame(menu, 0);
		clearWithOneShot(menu, s);
		// Mode 7 comes first after the clear; waiting for it keeps the mode-1 wait below from
		// matching the level just cleared.
		LevelPlayTest.waitMode(menu, 7);
		s = LevelPlayTest.waitMode(menu, 1);
		assertEquals(1, LevelPlayTest.num(s, "levelIdx"));
		// These rows differ from LEVEL_1, so a new layout was loaded and not the old one reset.
		assertTrue(LevelPlayTest.grid(s).startsWith("55002255\n5002255-\n00225500\n0225500-\n"));
		// The game thread saves the level just after setting mode 1; its next frames come after that.
		MidletHarness.frames(menu, 2);
		assertEquals(1, maxLevelStored());
		menu = MidletHarness.restartToMenu();
		MidletHarness.choose(menu, 0);
		// With a level stored, new game stops in mode 13, where UP and DOWN change levelIdx before
		// FIRE starts play.
		s = LevelPlayTest.waitMode(menu, 13);
		LevelPlayTest.key(menu, MidletHarness.UP);
		assertEquals(1, LevelPlayTest.num(s, "levelIdx"));
		// After two DOWNs levelIdx reads 0, so the second press is held at the bottom of the
		// range.
		LevelPlayTest.key(menu, MidletHarness.DOWN);
		LevelPlayTest.key(menu, MidletHarness.DOWN);
		assertEquals(0, LevelPlayTest.num(s, "levelIdx"));
		LevelPlayTest.key(menu, MidletHarness.UP);
		LevelPlayTest.key(menu, MidletHarness.FIRE);
		LevelPlayTest.waitMode(menu, 1);
		assertTrue(LevelPlayTest.grid(s).startsWith("55002255\n"));
	}

	@Test
	public void unlockSequenceOpensEveryLevel() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelScreen s = LevelPlayTest.newGame(menu, 0);
		// Pressed during play, this sequence raises maxLevel to 500 and stores that value at once.
		int[] keys = { 49, 51, 57, 55, 52, 50, 54, 56 };
		for (int i = 0; i < keys.length; i++)
			LevelPlayTest.key(menu, keys[i]);
		assertEquals(500, LevelPlayTest.num(s, "maxLevel"));
		assertEquals(500, maxLevelStored());
	}

	@Test
	public void levelsThirtyAndTwentyOneComeFromTheLevelFile() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		// level 30 reached: maxLevel and the start level, as saveMaxLevel writes them
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(29);
		out.writeInt(29);
		// Stored before new game is chosen, so level select opens on index 29.
		GameBase.saveRecord("Hoodies_Max_Level", bytes.toByteArray());
		MidletHarness.choose(menu, 0);
		LevelPlayTest.waitMode(menu, 13);
		LevelPlayTest.key(menu, MidletHarness.FIRE);
		LevelScreen s = LevelPlayTest.waitMode(menu, 1);
		assertTrue(LevelPlayTest.grid(s).startsWith("00112233\n4455001-\n"));
		askToQuit(menu);
		LevelPlayTest.key(menu, MidletHarness.POUND);
		waitMenu(menu);
		MidletHarness.choose(menu, 0);
		s = LevelPlayTest.waitMode(menu, 13);
		// Nine DOWNs from index 29 land on index 20, the twenty-first level.
		for (int i = 0; i < 9; i++)
			LevelPlayTest.key(menu, MidletHarness.DOWN);
		LevelPlayTest.key(menu, MidletHarness.FIRE);
		LevelPlayTest.waitMode(menu, 1);
		assertEquals(20, LevelPlayTest.num(s, "levelIdx"));
		assertTrue(LevelPlayTest.grid(s).startsWith("33221100\n"));
		MidletHarness.frames(menu, 2);
	}

	@Test
	public void everyThirdLevelHandsOverToABonusRoundAndPlayGoesOnAfterIt() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelScreen s = LevelPlayTest.newGame(menu, 0);
		// With levelIdx 2 the next index is 3, a multiple of three, so the clear starts a bonus
		// round in mode 12 instead of the next level.
		LevelPlayTest.set(s, "levelIdx", 2);
		clearWithOneShot(menu, s);
		LevelPlayTest.waitMode(menu, 12);
		// The round sprite is read from transitionSprite only after a couple of frames in mode 12,
		// as BonusRoundTest also waits before reading it.
		MidletHarness.frames(menu, 2);
		// the round ends as the rounds end themselves
		((Sprite) LevelPlayTest.get(s, "transitionSprite")).terminate();
		LevelPlayTest.waitMode(menu, 1);
		assertEquals(3, LevelPlayTest.num(s, "levelIdx"));
		assertTrue(LevelPlayTest.grid(s).startsWith("55221100\n"));
	}

	@Test
	public void continueRestoresTheSavedBoardAfterARestart() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		// nothing saved yet: continue starts a new game
		LevelScreen s = LevelPlayTest.newGame(menu, 1);
		assertTrue(LevelPlayTest.grid(s).startsWith(LevelPlayTest.LEVEL_1));
		LevelPlayTest.shoot(menu, s, 5, 0);
		// The board after one shot, with its score of 60, must come back exactly after a restart.
		String board = LevelPlayTest.grid(s);
		menu = MidletHarness.restartToMenu();
		s = LevelPlayTest.newGame(menu, 1);
		assertEquals(board, LevelPlayTest.grid(s));
		assertEquals(60, s.getScore());
	}

	@Test
	public void keyZeroAndHidingPauseIntoTheMenuAndContinueResumes() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelScreen s = LevelPlayTest.newGame(menu, 0);
		LevelPlayTest.key(menu, PAUSE);
		waitMenu(menu);
		// Pausing parks the level as overlayScreen; the continue item brings that same object back
		// as currentScreen.
		assertEquals(s, LevelPlayTest.get(menu, "overlayScreen"));
		MidletHarness.choose(menu, 1);
		MidletHarness.waitState(menu, 7);
		assertEquals(s, menu.currentScreen);
		// Hiding and showing the canvas pauses into the menu as key 0 does.
		menu.hideNotify();
		menu.showNotify();
		waitMenu(menu);
		MidletHarness.choose(menu, 1);
		LevelPlayTest.waitMode(menu, 1);
		assertEquals(s, menu.currentScreen);
	}

	/** Key 0 pauses, and "exit game" in the pause menu opens the game's own quit dialog. */
	static void askToQuit(HoodiesMenu menu) throws Exception
	{
		LevelPlayTest.key(menu, PAUSE);
		MidletHarness.choose(menu, 5);
		LevelPlayTest.waitMode(menu, 14);
	}

	@Test
	public void exitFromThePauseMenuAsksFirstStarResumesPoundEnds() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelPlayTest.newGame(menu, 0);
		askToQuit(menu);
		LevelPlayTest.key(menu, MidletHarness.STAR);
		LevelPlayTest.waitMode(menu, 1);
		askToQuit(menu);
		LevelPlayTest.key(menu, MidletHarness.POUND);
		waitMenu(menu);
		// After quitting, no paused level is kept behind the menu.
		assertEquals(null, LevelPlayTest.get(menu, "overlayScreen"));
	}

	@Test
	public void quitDialogTakesTapsOnNoAndYes() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelPlayTest.newGame(menu, 0);
		askToQuit(menu);
		// Taps near the bottom at x 10 answer no and at x 230 answer yes.
		MidletHarness.tap(menu, 10, 310);
		LevelPlayTest.waitMode(menu, 1);
		askToQuit(menu);
		MidletHarness.tap(menu, 230, 310);
		waitMenu(menu);
	}
}
