/*
 * Plays the first level through the real MIDlet by key presses and checks the grid, score, stock
 * of specials and score displays after each shot. Before a shot the launcher is given a type with
 * setBubbleType, and the board is read back by reflection as rows of digits, so each assertion
 * compares a text prefix. shoot waits for mode 1 again, so bursts and falls are over before the
 * grid is read. LevelFlowTest reuses these helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** A level of the bubble game, played through the real MIDlet. */
public class LevelPlayTest
{
	/**
	 * Only a prefix of the grid; callers compare it with startsWith.
	 */
	static final String LEVEL_1 = "55112255\n5112251-\n22551122\n--------\n";

	static Object get(Object o, String name) throws Exception
	{
		return MidletHarness.field(o, name);
	}

	static int num(Object o, String name) throws Exception
	{
		// Casts to Integer, so a field that is not an int fails here with a ClassCastException.
		return ((Integer) get(o, name)).intValue();
	}

	static void set(LevelScreen s, String name, int value) throws Exception
	{
		// getDeclaredField finds fields declared in LevelScreen itself, private ones included, but
		// not inherited ones.
		Field f = LevelScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(s, value);
	}

	static int[] stock(LevelScreen s) throws Exception
	{
		return (int[]) get(s, "powerCounts");
	}

	/** The grid row by row, each cell its bubble type or '-'. */
	static String grid(LevelScreen s) throws Exception
	{
		Sprite[][] g = (Sprite[][]) get(s, "bubbleGrid");
		StringBuffer b = new StringBuffer();
		for (int r = 0; r < g[0].length; r++)
		{
			for (int c = 0; c < g.length; c++)
				b.append(g[c][r] == null ? "-" : String.valueOf(g[c][r].getDelay() - 1));
			b.append('\n');
		}
		return b.toString();
	}

	/** Press and release in one frame, so a held key does not turn the aim further. */
	static void key(GameMenu menu, int code) throws Exception
	{
		menu.keyPressed(code);
		menu.keyReleased(code);
		// Two frames give the game thread time to take both events before the next key.
		MidletHarness.frames(menu, 2);
	}

	static LevelScreen waitMode(final GameMenu menu, final int mode) throws Exception
	{
		MidletHarness.waitFor(new MidletHarness.Probe() {
			public Object get()
			{
				try
				{
					// The instanceof check comes first because between levels currentScreen is not
					// a LevelScreen and has no mode field.
					return Boolean.valueOf(menu.currentScreen instanceof LevelScreen && num(menu.currentScreen, "mode") == mode);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
		return (LevelScreen) menu.currentScreen;
	}

	static LevelScreen newGame(GameMenu menu, int item) throws Exception
	{
		MidletHarness.choose(menu, item);
		return waitMode(menu, 1);
	}

	/** The launcher's colour is random: the test gives it one, then turns and fires with the keys. */
	static void shoot(GameMenu menu, LevelScreen s, int type, int turns) throws Exception
	{
		s.setBubbleType((Sprite) get(s, "currentSprite"), type);
		// Negative turns press LEFT and positive ones RIGHT, one press per unit.
		for (int i = 0; i < Math.abs(turns); i++)
			key(menu, turns < 0 ? MidletHarness.LEFT : MidletHarness.RIGHT);
		key(menu, MidletHarness.FIRE);
		// Four frames let the shot leave mode 1 first; without them the wait for mode 1 could
		// return before the shot landed.
		MidletHarness.frames(menu, 4);
		waitMode(menu, 1);
	}

	@Test
	public void newGameLoadsLevelOneAndAShotIntoTwoOfItsColourBurstsThree() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelScreen s = newGame(menu, 0);
		assertTrue(grid(s).startsWith(LEVEL_1));
		shoot(menu, s, 5, 0);
		// The straight shot joins row 2's pair of 5s; the three burst for 60, 20 each.
		assertTrue(grid(s).startsWith("55112255\n5112251-\n22--1122\n--------\n"));
		assertEquals(60, s.getScore());
		assertEquals(60, ((ScoreDisplay) get(s, "displayE")).displayValue);
		assertEquals(1, ((ScoreDisplay) get(s, "displayF")).displayValue);
	}

	@Test
	public void aimTurnsWithinItsLimits() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelScreen s = newGame(menu, 0);
		for (int i = 0; i < 22; i++)
			key(menu, MidletHarness.RIGHT);
		// 22 RIGHTs stop at 80 and 42 LEFTs at 280, which is 360 less 80, so the aim is held 80
		// units either side of 0 and wraps below 0.
		assertEquals(80, num(s, "aimAngle"));
		for (int i = 0; i < 42; i++)
			key(menu, MidletHarness.LEFT);
		assertEquals(280, num(s, "aimAngle"));
		// a moving bubble's pixel position is its fixed-point one rounded: 1.75 is 2
		assertEquals(2, AppCanvas.fixedToInt(7168));
	}

	@Test
	public void bubblesCutLooseFallScoreAndAFallenSpecialJoinsTheStock() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelScreen s = newGame(menu, 0);
		((Sprite[][]) get(s, "bubbleGrid"))[7][2].setDelay((short) 7);
		shoot(menu, s, 1, 0);
		shoot(menu, s, 5, 3);
		// 60 and 100 for the bursts, 30 for the three that fell, the wild one among them
		assertTrue(grid(s).startsWith("551122--\n51122---\n2255----\n"));
		assertEquals(190, s.getScore());
		assertEquals(1, stock(s)[0]);
	}

	@Test
	public void rollerKnocksOutItsRowAndBombBlastsItsRing() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelScreen s = newGame(menu, 0);
		shoot(menu, s, 2, 0);
		// The type-2 shot sticks, then the type-9 roller knocks it out for 10, leaving level 1's
		// rows; the type-10 bomb below then takes two from row 2 for 20 more.
		shoot(menu, s, 9, 2);
		assertTrue(grid(s).startsWith(LEVEL_1));
		assertEquals(10, s.getScore());
		shoot(menu, s, 10, -2);
		assertTrue(grid(s).startsWith("55112255\n5112251-\n225--122\n"));
		assertEquals(30, s.getScore());
	}

	@Test
	public void colourClearerPopsEveryBubbleOfTheColourItHitsForTenEach() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelScreen s = newGame(menu, 0);
		shoot(menu, s, 8, 0);
		// straight up it hits a 1, and all seven 1s go
		assertTrue(grid(s).startsWith("55--2255\n5--225--\n2255--22\n--------\n"));
		assertEquals(70, s.getScore());
	}

	@Test
	public void stockIsBankedWithDownCycledWithUpAndGrowsEvery2500Points() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		MidletHarness.choose(menu, 0);
		LevelScreen s = waitMode(menu, 7);
		set(s, "specialCounter", 49);
		waitMode(menu, 1);
		assertEquals(6, num(s, "currentType"));
		key(menu, MidletHarness.DOWN);
		waitMode(menu, 1);
		assertEquals(1, stock(s)[0]);
		assertEquals(1, ((ScoreDisplay) get(s, "displayA")).displayValue);
		int loaded = num(s, "currentType");
		key(menu, MidletHarness.UP);
		assertEquals(6, num(s, "currentType"));
		assertEquals(0, stock(s)[0]);
		key(menu, MidletHarness.UP);
		assertEquals(loaded, num(s, "currentType"));
		assertEquals(1, stock(s)[0]);
		set(s, "score", 2450);
		shoot(menu, s, 5, 0);
		assertEquals(2, stock(s)[0]);
	}

	@Test
	public void boardStepsDownOnItsTimerAndReachingTheBottomEndsTheGame() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		LevelScreen s = newGame(menu, 0);
		// as if the board had stepped down eight rows already, and a shorter timer
		set(s, "lastRow", 3);
		set(s, "boardStepDelay", 100);
		waitMode(menu, 6);
		// After mode 6 the game goes back to the menu by itself, with lives left at -1.
		assertEquals(20, num(s, "scrollOffset"));
		MidletHarness.waitFor(new MidletHarness.Probe() {
			public Object get() { return Boolean.valueOf(menu.state == 11); }
		});
		assertEquals(-1, num(s, "lives"));
	}
}
