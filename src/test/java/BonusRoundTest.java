import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The bonus rounds as the game enters them: LevelScreen.completeLevel on a level index that makes
 * the next one a multiple of three sends 66, which starts the round. completeLevel is called while
 * the game thread is parked in its frame wait (it waits on the canvas monitor, which this test
 * holds), so it runs between two frames as it does in the game; keys go through the key queue.
 */
public class BonusRoundTest
{
	static HoodiesMenu menu;
	static LevelScreen level;

	interface Step { void run() throws Exception; }

	/** Runs the step while the game loop waits for its next frame and cannot leave that wait. */
	static void betweenFrames(Step step) throws Exception
	{
		Thread game = (Thread) MidletHarness.field(menu, "gameThread");
		while (true)
		{
			synchronized (menu)
			{
				if (game.getState() == Thread.State.WAITING)
				{
					step.run();
					return;
				}
			}
			Thread.sleep(1);
		}
	}

	static void set(String name, int value) throws Exception
	{
		Field f = LevelScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(level, value);
	}

	static int get(Object o, String name)
	{
		try
		{
			return ((Integer) MidletHarness.field(o, name)).intValue();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static int mode()
	{
		return get(level, "mode");
	}

	/** Plays on from a waiting bubble: the level of that index is cleared and the round begins. */
	static BaseMenu enterRound(final int levelIdx) throws Exception
	{
		if (menu == null)
		{
			menu = MidletHarness.startToMenu();
			MidletHarness.choose(menu, 0);
			level = (LevelScreen) MidletHarness.waitFor(() -> menu.currentScreen instanceof LevelScreen ? menu.currentScreen : null);
		}
		MidletHarness.waitFor(() -> mode() == 1);
		betweenFrames(() -> {
			// The last burst completes a level in mode 3; left in mode 1 the waiting bubble would
			// still take keys and fire itself during "Level Complete!".
			set("levelIdx", levelIdx);
			set("mode", 3);
			level.completeLevel();
		});
		MidletHarness.waitFor(() -> mode() == 12);
		MidletHarness.frames(menu, 1);
		return (BaseMenu) MidletHarness.field(level, "transitionSprite");
	}

	/** Presses the key on every message until the round's state is the one asked for. */
	static void skipMessages(BaseMenu round, int state) throws Exception
	{
		for (int i = 0; i < 10 && round.roundState != state; i++)
		{
			MidletHarness.press(menu, MidletHarness.FIRE);
		}
		assertEquals(state, round.roundState);
	}

	/** The closing count and message take a few seconds; the next level starts after them. */
	static void waitRoundEnd() throws Exception
	{
		for (int i = 0; i < 60 && mode() == 12; i++)
			MidletHarness.frames(menu, 11);
		assertTrue("the round did not end", mode() != 12);
	}

	@Test
	public void wackAMoleRunsToItsEndAndAddsItsBonus() throws Exception
	{
		final MoleGameScreen round = (MoleGameScreen) enterRound(2);
		int score = level.getScore();
		skipMessages(round, 1);
		// Three beasties are hit as they come up (never a granny or a copper, types 8 and 9), then
		// one is let through, which ends the play; the rest climb out until nine got through.
		final int[] hits = { 0 };
		while (hits[0] < 3 && round.roundState == 1)
		{
			betweenFrames(() -> {
				Sprite[][] up = (Sprite[][]) MidletHarness.field(round, "occupied");
				for (int i = 0; i < 9 && round.roundState == 1; i++)
					if (up[i % 3][i / 3] != null && up[i % 3][i / 3].getDelay() < 8)
					{
						menu.keyPressed('1' + i);
						menu.keyReleased('1' + i);
						hits[0]++;
						return;
					}
			});
			MidletHarness.frames(menu, 1);
		}
		waitRoundEnd();
		assertEquals(30, get(round, "bonus"));
		assertEquals(score + 30, level.getScore());
		assertEquals(3, get(level, "levelIdx"));
	}

	static int turn(int mask)
	{
		return (mask << 1 | mask >> 3) & 15;
	}

	/** Finds the turns (FIRE presses) per tile that lead from (c,r), entered by side in, to the outlet. */
	static boolean solve(int[][] cells, int[][] turns, boolean[][] seen, int c, int r, int in)
	{
		if (c == 4 && r == 5)
			return true;
		if (c < 0 || c > 4 || r < 0 || r > 4 || seen[c][r])
			return false;
		seen[c][r] = true;
		int mask = cells[c][r];
		for (int k = 0; k < 4; k++, mask = turn(mask))
		{
			int out = mask ^ in;
			if ((mask & in) != 0 && solve(cells, turns, seen, c + (out == 1 ? 1 : out == 4 ? -1 : 0),
					r + (out == 8 ? 1 : out == 2 ? -1 : 0), out == 1 ? 4 : out == 4 ? 1 : out == 2 ? 8 : 2))
			{
				turns[c][r] = k;
				return true;
			}
		}
		seen[c][r] = false;
		return false;
	}

	static void tap(int key) throws Exception
	{
		menu.keyPressed(key);
		menu.keyReleased(key);
		MidletHarness.frames(menu, 1);
	}

	/** Turns the maze's tiles with the cursor and FIRE into a path, plus extra turns on (0,0). */
	static int playMaze(int extra) throws Exception
	{
		PipeMazeScreen round = (PipeMazeScreen) enterRound(5);
		int score = level.getScore();
		skipMessages(round, 1);
		int[][] turns = new int[5][5];
		assertTrue(solve((int[][]) MidletHarness.field(round, "cells"), turns, new boolean[5][5], 0, 0, 2));
		turns[0][0] = (turns[0][0] + extra) % 4;
		for (int r = 0; r < 5; r++, tap(MidletHarness.DOWN))
			for (int c = 0; c < 5; c++, tap(MidletHarness.RIGHT))
				for (int k = 0; k < turns[c][r]; k++)
					tap(MidletHarness.FIRE);
		int left = get(round, "timeLeft");
		tap(MidletHarness.POUND);
		waitRoundEnd();
		assertEquals(6, get(level, "levelIdx"));
		assertTrue(left > 0);
		assertEquals(get(round, "bonus"), level.getScore() - score);
		return level.getScore() - score;
	}

	@Test
	public void mazeSolvedInTimeAddsTheTimeLeft() throws Exception
	{
		assertTrue(playMaze(0) > 0);
	}

	@Test
	public void aWrongTurnInTheMazeEndsItWithoutBonus() throws Exception
	{
		assertEquals(0, playMaze(1));
	}
}
