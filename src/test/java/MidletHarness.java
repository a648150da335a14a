import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MenuMIDlet in MicroEmulator's headless host and drives its canvas: key
 * presses and taps go through the canvas's own event methods, as the host delivers them.
 */
public class MidletHarness
{
	/** The host keeps its record stores under user.home; each test JVM gets a folder of its own. */
	private static File home;

	/** Starts the MIDlet with empty record stores. */
	public static HoodiesMenu start() throws Exception
	{
		if (home == null)
		{
			home = Files.createTempDirectory("hoodies").toFile();
			System.setProperty("user.home", home.getPath());
		}
		stop();
		delete(new File(home, ".microemulator"));
		return restart();
	}

	/** Starts the MIDlet again, keeping the record stores of the last run, which is ended first. */
	public static HoodiesMenu restart() throws Exception
	{
		stop();
		AppCanvas.instance = null;
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320",
				"--propertiesjad", "hoodies.jad", "MenuMIDlet" });
		HoodiesMenu menu = (HoodiesMenu) waitFor(new Probe() {
			public Object get() { return AppCanvas.instance; }
		});
		// A destroyed MIDlet hands back to the host's launcher instead of ending the test JVM.
		Field exit = MIDletBridge.getMicroEmulator().getClass().getDeclaredField("exitOnMIDletDestroy");
		exit.setAccessible(true);
		exit.setBoolean(MIDletBridge.getMicroEmulator(), false);
		return menu;
	}

	/**
	 * Ends the running MIDlet and waits for its loop's thread, whose onExit destroys the MIDlet,
	 * closes its players and starts the host's launcher; none of that may overlap the next start
	 * or the wiping of the record stores.
	 */
	private static void stop() throws Exception
	{
		if (AppCanvas.instance != null)
		{
			AppCanvas.instance.stopTimer();
			((Thread) field(AppCanvas.instance, "gameThread")).join(20000);
		}
	}

	/** Key codes as MicroEmulator's default device delivers them. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

	/** Starts the MIDlet, skips the splash with a key and waits for the idle main menu. */
	public static HoodiesMenu startToMenu() throws Exception
	{
		return toMenu(start());
	}

	public static HoodiesMenu restartToMenu() throws Exception
	{
		return toMenu(restart());
	}

	private static HoodiesMenu toMenu(HoodiesMenu menu) throws Exception
	{
		waitState(menu, 2);
		press(menu, STAR);
		waitState(menu, 11);
		waitIdle(menuList(menu));
		return menu;
	}

	public static ScrollableList menuList(GameMenu menu) throws Exception
	{
		return (ScrollableList) field(menu, "menuForm");
	}

	/** Waits until the list has slid in and takes keys again. */
	public static void waitIdle(final ScrollableList list) throws Exception
	{
		waitFor(new Probe() {
			public Object get()
			{
				try
				{
					return Boolean.valueOf(((Integer) field(list, "state")).intValue() == 0);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Moves the menu's selection to the item of that id and picks it with FIRE. */
	public static void choose(GameMenu menu, int id) throws Exception
	{
		ScrollableList list = menuList(menu);
		waitIdle(list);
		for (int i = 0; i < 10 && list.getSelectedId() != id; i++)
		{
			press(menu, DOWN);
			waitIdle(list);
		}
		press(menu, FIRE);
	}

	private static void delete(File f)
	{
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		f.delete();
	}

	public static Object field(Object o, String name) throws Exception
	{
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	public interface Probe
	{
		Object get();
	}

	public static Object waitFor(Probe probe) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			Object value = probe.get();
			if (value != null && !Boolean.FALSE.equals(value))
			{
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	public static void waitState(final GameMenu menu, final int state) throws Exception
	{
		waitFor(new Probe() {
			public Object get() { return Boolean.valueOf(menu.state == state); }
		});
	}

	/** Lets the game loop run the given number of frames. */
	public static void frames(GameMenu menu, int count) throws Exception
	{
		final int target = menu.frameCounter + count;
		final GameMenu m = menu;
		waitFor(new Probe() {
			public Object get() { return Boolean.valueOf(m.frameCounter >= target); }
		});
	}

	public static void press(GameMenu menu, int keyCode) throws Exception
	{
		menu.keyPressed(keyCode);
		frames(menu, 2);
		menu.keyReleased(keyCode);
		frames(menu, 2);
	}

	public static void tap(GameMenu menu, int x, int y) throws Exception
	{
		menu.pointerPressed(x, y);
		frames(menu, 2);
		menu.pointerReleased(x, y);
		frames(menu, 2);
	}
}
