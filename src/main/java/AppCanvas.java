/*
 * Runs a full-screen game loop on its own thread and supplies the static fixed-point math,
 * resource loading and small array helpers used around it. Key callbacks push signed codes into a
 * short queue, and processKeys replays that queue into keyStates at the start of each loop pass.
 * Pointer callbacks only record coordinates until flushPointers sends them to rootGroup. Each pass
 * updates rootGroup and the subclass through onUpdate; every frameSkip passes it repaints
 * synchronously, then waits on this object or sleeps to hold the frame rate. Subclasses supply the
 * platform type, sound callbacks and lifecycle hooks, and startGame must run before anything is
 * drawn because paint returns early while running is false.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public abstract class AppCanvas extends FullCanvas implements Runnable
{
	/**
	 * Static, so the five-second check in showNotify is shared by every canvas instance.
	 */
	public static long lastShowTime;
	public static int platformType;
	public static AppCanvas instance;
	public static CanvasCallbacks soundPlayer;
	/**
	 * Assigned at the start of each paint so components drawing inside rootGroup.paint can reach
	 * the Graphics of the current paint.
	 */
	public static Graphics graphics;
	private static MIDlet midlet;
	public static boolean debug;
	/**
	 * Null until initAngleTable runs; fixedCos and fixedSin index it without a null check.
	 */
	private static int[] angleTable;
	/**
	 * Holds {x, y, width, height} of the region normally clipped and repainted; paint swaps in
	 * pendingClip for a single frame.
	 */
	public static int[] viewRect;
	
	/**
	 * Set for the whole of paint, so a paint call arriving while one is in progress returns at
	 * once.
	 */
	public static boolean painting = false;
	public static boolean soundEnabled = false;
	public static int scaleMode = 0;
	public static boolean active = true;
	public static int defaultWidth = -1;
	public static int defaultHeight = -1;
	public static int hashSeed = 612022;
	public static int fireKey = 0;
	public static int altFireKey = 0;
	public static int selectKey = 0;
	/**
	 * Counts loop passes down to the next repaint; run resets it to frameSkip after each repaint,
	 * so frameSkip 1 repaints every pass and 3 every third pass.
	 */
	public static int frameCountdown = 1;

	public static final int[] BLACK = { 0, 0, 0 };
	public static final int[] WHITE = { 255, 255, 255 };
	public static final int[] RED = { 255, 0, 0 };
	public static final int[] GREEN = { 0, 255, 0 };
	public static final int[] BLUE = { 0, 0, 255 };
	public static final int[] CYAN = { 0, 255, 255 };
	public static final int[] MAGENTA = { 255, 0, 255 };
	public static final int[] YELLOW = { 255, 255, 0 };
	public static int[] currentColor = WHITE;
	public static String resourcePrefix = "/";

	private String label = "";

	public String statusText = "";
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	private static Random random = null;
	/**
	 * Number of fraction bits; with 12 the unit is 4096, so 1.5 is stored as 6144. The cosine
	 * table is kept in 12 bits and angleTableValue rescales it if this changes.
	 */
	public static int fixedShift = 12;
	public static int fixedUnit = intPow(2, fixedShift);
	public static int fixedRounding;
	public static int fixedEpsilon;
	public static int maxIterations = 10000;
	public static final int fixedOne;
	public static final int fixedTwo;
	public static final int fixedHalf;
	public static final int fixedMax;
	public static final int fixedMin;
	public static int fixedTwoPi;
	public static int fixedHalfPi;
	public static int fixedThreeHalfPi;
	private int frameMode;
	private long lastTickTime;
	private int frameDuration;
	/**
	 * When non-null, the next paint clips to this rectangle instead of viewRect and then clears
	 * it.
	 */
	public int[] pendingClip;
	private Thread gameThread;
	private Object tickTask;
	private Timer timer;
	/**
	 * Integer.MIN_VALUE in the x slot means no event is waiting; the same holds for releasedPoint
	 * and draggedPoint.
	 */
	private int[] pressedPoint;
	private int[] releasedPoint;
	private int[] draggedPoint;
	public boolean clipped;
	public int frameSkip;
	private boolean suspended;
	public int frameCounter;
	private int targetFps;
	private boolean running;
	public boolean hidden;
	public byte frameIndex;
	/**
	 * Indexed both by raw key code and by game action, so one press can set two entries; codes
	 * outside 0..59 are ignored.
	 */
	private boolean[] keyStates;
	private int queueLength;
	/**
	 * A negative entry is a press of that code, a positive one a release, and zero ends the list;
	 * at most nine are written, so a trailing zero always remains.
	 */
	private int[] keyQueue;
	/**
	 * All zeros, copied over keyQueue to clear it in one step.
	 */
	private int[] emptyKeys;

	private int[] prevKeys;
	public ComponentGroup rootGroup;
	
	public AppCanvas(MIDlet midlet, int w, int h)
	{
		this.pressedPoint = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
		this.releasedPoint = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
		this.draggedPoint = new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE };
		this.clipped = false;
		this.frameSkip = 1;
		this.suspended = false;
		this.frameCounter = 0;
		this.targetFps = 0;
		this.running = false;
		this.hidden = false;
		this.frameIndex = 1;
		this.keyStates = new boolean[60];
		this.queueLength = 0;
		this.keyQueue = new int[10];
		this.emptyKeys = new int[10];
		this.prevKeys = new int[10];
		// instance is set before the subclass hooks below run, so createSoundPlayer and
		// getPlatformType can already reach this canvas through the static field.
		instance = this;
		soundPlayer = this.createSoundPlayer();
		AppCanvas.platformType = this.getPlatformType();
		AppCanvas.soundPlayer.init();
		AppCanvas.soundPlayer.setFullScreen(this, true);
		if (AppCanvas.platformType == 25 || AppCanvas.platformType == 6) {
			AppCanvas.scaleMode = 2;
		}
		// Captured from the first canvas built; later canvases keep those values because the -1
		// test fails.
		if (AppCanvas.defaultWidth == -1) {
			AppCanvas.defaultWidth = this.getWidth();
		}
		if (AppCanvas.defaultHeight == -1) {
			AppCanvas.defaultHeight = this.getHeight();
		}
		if (AppCanvas.debug) {
		}
		// A -1 in either size falls back to the default size, as the no-argument HoodiesMenu
		// constructor does.
		if (w == -1 || h == -1) {
			AppCanvas.screenWidth = AppCanvas.defaultWidth;
			AppCanvas.screenHeight = AppCanvas.defaultHeight;
		} else {
			AppCanvas.screenWidth = w;
			AppCanvas.screenHeight = h;
		}
		if (midlet != null) {
			AppCanvas.midlet = midlet;
		}
		AppCanvas.viewRect = new int[] { 0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight };
		(this.rootGroup = new ComponentGroup(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight)).clipping = true;
		// Reset to 1 so the first loop pass repaints at once.
		AppCanvas.frameCountdown = 1;
		if (AppCanvas.debug) {
		}
	}

	/**
	 * Takes degrees in fixed point and scales them by 12867/180; 90 << 12 gives 1158030 after
	 * fixedMul and 6433 after fixedDiv, which equals fixedHalfPi.
	 */
	public static final int toRadiansFixed(final int deg) {
		return fixedDiv(fixedMul(deg, 12867), 180 << fixedShift);
	}

	/**
	 * Multiplies n into itself m-1 times, without an overflow check; intPow(2, 12) yields the 4096
	 * used for fixedUnit.
	 */
	public static final int intPow(int n, int m) {
		if (m == 0) {
			return 1;
		}
		int sq = n;
		while (--m > 0) {
			sq *= n;
		}
		return sq;
	}

	/**
	 * Returns the number of bytes actually read. This is below n when the stream ends early or
	 * read throws, since an exception ends the loop just like end of stream. buf must hold at
	 * least n bytes.
	 */
	public static int readFully(InputStream in, byte[] buf, int n) {
		int off = 0;
		for (; off < n;) {
			int b = -1;
			try {
				b = in.read(buf, off, n - off);
			} catch (Exception ex) {
			}
			if (b < 0) {
				break;
			}
			off += b;
		}
		return off;
	}

	/**
	 * zeroPad(7, 3) gives "007"; a string already len characters or longer is returned unchanged.
	 */
	public static String zeroPad(int n, int len) {
		String str = String.valueOf(n);
		while (str.length() < len) {
			str = '0' + str;
		}
		return str;
	}

	/**
	 * Rounds each side up to a whole number of tiles: 100 by 50 with tileSize 16 gives a 112 by 64
	 * image.
	 */
	public static Image createTiledImage(int w, int h, int tileSize) {
		if (tileSize == 0) {
			return Image.createImage(w, h);
		}
		int w2 = w / tileSize * tileSize;
		if (w2 < w) {
			w2 += tileSize;
		}
		int h2 = h / tileSize * tileSize;
		if (h2 < h) {
			h2 += tileSize;
		}
		return Image.createImage(w2, h2);
	}

	public static MIDlet getMidlet() {
		return midlet;
	}

	// Cosine values for 0..90 degrees in 12-bit fixed point.
	public static void initAngleTable() {
		// Builds the table once; calling fixedCos before this throws NullPointerException.
		if (angleTable == null) {
			angleTable = new int[] { 4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4034, 4021, 4006,
					3991, 3974, 3956, 3937, 3917, 3895, 3873, 3849, 3824, 3797, 3770, 3742, 3712, 3681, 3649, 3616,
					3582, 3547, 3511, 3473, 3435, 3395, 3355, 3314, 3271, 3228, 3183, 3137, 3091, 3044, 2995, 2946,
					2896, 2845, 2793, 2741, 2687, 2632, 2578, 2521, 2465, 2407, 2349, 2290, 2231, 2170, 2109, 2048,
					1986, 1923, 1859, 1795, 1731, 1666, 1600, 1534, 1468, 1401, 1333, 1266, 1197, 1129, 1060, 991, 921,
					851, 781, 711, 641, 570, 499, 428, 357, 285, 214, 142, 71, 0 };
		}
	}

	/**
	 * Calls onKeyDown before any flag changes, then marks the raw code and, when getGameAction
	 * maps it to a positive action, that action too; for KEY_NUM2 both entry 50 and Canvas.UP
	 * become true.
	 */
	private final void pressKey(final int code) {
		if (code >= keyStates.length || code < 0) {
			return;
		}
		onKeyDown(code);
		this.keyStates[code] = true;
		final int action = getGameAction(code);
		if (action > 0) {
			this.keyStates[action] = true;
		}
	}

	public static void setMidlet(final MIDlet midlet) {
		AppCanvas.midlet = midlet;
	}

	/**
	 * Both edges are inclusive: with box {0, 0, 10, 10}, the point (10, 10) is inside.
	 */
	public static final boolean contains(final int x, final int y, final int[] box) {
		return x >= box[0] && x <= box[0] + box[2] && y >= box[1] && y <= box[1] + box[3];
	}

	/**
	 * Each entry is a 2-byte name length and the name, followed by two ints: bytes to skip and
	 * body size. A match skips the first count and reads the body, while any other entry skips its
	 * two ints. An absent name runs on until readShort throws EOFException. The stream is closed
	 * either way.
	 */
	public static byte[] findResource(final InputStream in, final String name) throws IOException {
		// DataInputStream adds no buffering, so reading alternately through din and in stays in
		// step on the same stream.
		final DataInputStream din = new DataInputStream(in);
		try {
			while (true) {
				final byte[] k = new byte[din.readShort()];
				readFully(in, k, k.length);
				if (name.equals(new String(k))) {
					final int n = din.readInt();
					final int s = din.readInt();
					in.skip(n);
					final byte[] body = new byte[s];
					readFully(in, body, body.length);
					return body;
				}
				in.skip(8L);
			}
		} finally {
			in.close();
		}
	}

	public static final int[] newInt3(final int x, final int y, final int w) {
		return new int[] { x, y, w };
	}

	public static final int[] newRect(final int x, final int y, final int w, final int h) {
		return new int[] { x, y, w, h };
	}

	/**
	 * Returns the smallest box covering both: {0, 0, 10, 10} and {5, 5, 10, 10} give {0, 0, 15,
	 * 15}.
	 */
	public static final int[] unionRect(final int[] r1, final int[] r2) {
		final int x1 = Math.min(r1[0], r2[0]);
		final int x2 = Math.max(r1[0] + r1[2], r2[0] + r2[2]);
		final int y1 = Math.min(r1[1], r2[1]);
		final int y2 = Math.max(r1[1] + r1[3], r2[1] + r2[3]);
		return new int[] { x1, y1, x2 - x1, y2 - y1 };
	}

	/**
	 * Uses sin(a) = cos(a - fixedHalfPi); fixedSin(fixedHalfPi) becomes fixedCos(0), which returns
	 * 4096.
	 */
	public static final int fixedSin(int a) {
		a -= AppCanvas.fixedHalfPi;
		return fixedCos(a);
	}

	/**
	 * Multiplies in 64 bits and adds fixedRounding before the arithmetic shift, so results round
	 * to nearest with exact halves going down: 8192 times 6144 gives 12288, that is 2.0 * 1.5 =
	 * 3.0.
	 */
	public static final int fixedMul(final int a, final int b) {
		return (int) ((a * (long) b + fixedRounding) >> fixedShift);
	}

	/**
	 * Tries the plain resource at resourcePrefix + path first. If that throws or yields null, path
	 * is looked up as an entry of /img.dat. A name missing there as well ends in the EOFException
	 * from findResource, which reaches the caller. The bundle is located through instance's class,
	 * so a canvas must already exist.
	 */
	public static Image loadImage(final String path) throws Exception {
		Image image = null;
		try {
			image = Image.createImage(resourcePrefix + path);
		} catch (Exception ex) {
		}
		if (image == null) {
			final byte[] buf = findResource(MIDletBridge.getResourceAsStream(AppCanvas.instance.getClass(), "/img.dat"),
					path);
			image = Image.createImage(buf, 0, buf.length);
		}
		return image;
	}

	/**
	 * b must be at least as long as a; the result has a's length.
	 */
	public static final int[] fixedMulArray(final int[] a, final int[] b) {
		final int[] c = new int[a.length];
		for (int i = 0; i < a.length; ++i) {
			c[i] = fixedMul(a[i], b[i]);
		}
		return c;
	}

	/**
	 * Shifts a up by twice fixedShift so the long quotient keeps 12 extra bits for rounding:
	 * fixedDiv(4096, 8192) gives 8388608 before rounding and 2048 (0.5) after. A zero b throws
	 * ArithmeticException.
	 */
	public static final int fixedDiv(final int a, final int b) {
		return (int) ((((long) a << (fixedShift * 2)) / b + fixedRounding) >> fixedShift);
	}

	/**
	 * Rounds to the nearest integer, with exact halves going toward zero: 6144 (1.5) gives 1, and
	 * -6145 gives -2 because its fraction 2049 exceeds fixedHalf.
	 */
	public static final int fixedToInt(final int a) {
		final boolean neg = a < 0;
		int x;
		int y;
		if (neg) {
			x = -a;
		} else {
			x = a;
		}
		if (((fixedOne - 1) & x) > fixedHalf) {
			y = (x >> fixedShift) + 1;
		} else {
			y = x >> fixedShift;
		}
		if (neg) {
			return -y;
		}
		return y;
	}

	// Reduces the angle to [-pi/2, pi/2] and returns the signed table value for its rounded degree.
	public static final int fixedCos(int a) {
		boolean neg = false;
		// The two loops bring a into the range above -6433 and up to 19301. An angle past
		// fixedHalfPi is then moved back by 12867 and its result negated, so a = 12867 becomes 0
		// with neg set and returns -4096.
		while (a < fixedHalfPi) {
			a += fixedTwoPi;
		}
		while (a > fixedThreeHalfPi) {
			a -= fixedTwoPi;
		}
		if (a > fixedHalfPi) {
			a -= 12867;
			neg = true;
		}
		final int abs = a < 0 ? -a : a;
		// Converts |a| back to fixed degrees; index is the whole degree, raised by one when the
		// fraction is at least one half, and clamped to 90, the last table slot.
		final int deg = fixedMul(180 << fixedShift, fixedDiv(abs, 12867));
		int index = deg >> fixedShift;
		if (fixedMul(deg - (index << fixedShift), fixedTwo) >= fixedOne) {
			index++;
		}
		if (index > 90) {
			index = 90;
		}
		if (neg) {
			return -angleTableValue(index);
		}
		return angleTableValue(index);
	}

	/**
	 * Truncates toward zero, unlike a plain shift, which floors: -6144 gives -1 where -6144 >> 12
	 * gives -2.
	 */
	public static final int fixedToIntTrunc(int a) {
		final boolean neg = a < 0;
		if (neg) {
			a = -a;
		}
		final int y = a >> fixedShift;
		if (neg) {
			return -y;
		}
		return y;
	}

	/**
	 * With fixedShift 12 only -524288..524287 fit; larger n overflows.
	 */
	public static final int intToFixed(final int n) {
		return n << fixedShift;
	}

	/**
	 * Seeds from the clock on first use. The result lies in 0..|n|-1, since a negative remainder
	 * is flipped, and n = 0 returns 0 instead of dividing.
	 */
	public static int randomInt(final int n) {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}
		if (n == 0) {
			return 0;
		}
		int r = random.nextInt() % n;
		if (r < 0) {
			r *= -1;
		}
		return r;
	}

	/**
	 * Shifts the 12-bit table entry left or right to match the current fixedShift; with 12 it is
	 * returned as stored.
	 */
	private static int angleTableValue(final int index) {
		final int shift = 12 - fixedShift;
		return shift < 0 ? angleTable[index] << -shift : angleTable[index] >> shift;
	}

	/**
	 * Mirrors pressKey: calls onKeyUp first, then clears the raw code and its positive game
	 * action.
	 */
	private final void releaseKey(final int code) {
		if (code >= keyStates.length || code < 0) {
			return;
		}
		onKeyUp(code);
		this.keyStates[code] = false;
		final int action = getGameAction(code);
		if (action > 0) {
			this.keyStates[action] = false;
		}
	}

	public abstract void onPause();

	public abstract void onUpdate();

	/**
	 * With a pending clip the whole canvas is requested, so paint can clip itself; otherwise only
	 * viewRect. serviceRepaints blocks until paint finishes, which keeps the loop from running
	 * ahead of drawing.
	 */
	public final void requestRepaint() {
		if (pendingClip != null) {
			repaint();
		} else {
			repaint(AppCanvas.viewRect[0], AppCanvas.viewRect[1], AppCanvas.viewRect[2], AppCanvas.viewRect[3]);
		}
		serviceRepaints();
	}

	public abstract int getPlatformType();
	
	public ComponentGroup getRootGroup() {
		return rootGroup;
	}

	public abstract CanvasCallbacks createSoundPlayer();

	static {
		fixedEpsilon = fixedUnit / 1000;
		fixedRounding = fixedUnit / 2 - 1;
		fixedOne = intToFixed(1);
		fixedTwo = intToFixed(2);
		fixedHalf = fixedOne / 2;
		fixedMax = Integer.MAX_VALUE - fixedRounding;
		fixedMin = Integer.MIN_VALUE + fixedRounding;
		fixedTwoPi = fixedMul(12867, fixedTwo);
		fixedHalfPi = fixedDiv(12867, fixedTwo);
		fixedThreeHalfPi = fixedTwoPi - fixedHalfPi;
	}

	public void addItem(final Sprite item) {
		rootGroup.addChild(item);
	}

	public final void setBackgroundColor(final int[] rgb) {
		rootGroup.setColorArray(rgb);
	}

	/**
	 * Clearing running and calling notifyAll wakes a loop blocked in wait, so run leaves its while
	 * loop and calls onExit. Returns true in every case.
	 */
	public final synchronized boolean stopTimer() {
		if (AppCanvas.soundPlayer != null) {
		}
		if (timer != null) {
			timer.cancel();
		}
		targetFps = 0;
		running = false;
		this.notifyAll();
		return true;
	}

	public int getScreenWidth() {
		return AppCanvas.screenWidth;
	}

	/**
	 * running is set before the thread starts, or run would exit at once; onGameStart runs on the
	 * caller's thread before the first pass.
	 */
	public final void startGame() {
		running = true;
		onGameStart();
		gameThread = new Thread(this);
		gameThread.start();
	}

	public abstract void onExit();

	public abstract void onSoundEvent(final int soundId, final int event);

	public void removeItem(final Sprite item) {
		rootGroup.removeChild(item);
	}

	public boolean isKeyDown(int key)
	{
		return key < keyStates.length && key >= 0 ? keyStates[key] : false;
	}

	/**
	 * Counts updated frames only: n = 3 is true at 0, 3, 6. A zero n throws ArithmeticException.
	 */
	public final boolean isFrameMultiple(final int n) {
		return frameCounter % n == 0;
	}

	/**
	 * fireKey and altFireKey are tested first and map to 15 and 17. Digit keys 2, 4, 5, 6 and 8
	 * become UP, LEFT, FIRE, RIGHT and DOWN, and values already equal to an action pass through.
	 * Any other code goes to the platform mapping, where a result of 0 returns the code itself and
	 * an exception returns 0.
	 */
	@Override
	public int getGameAction(final int key) {
		if (key == fireKey) {
			return 15;
		}
		if (key == altFireKey) {
			return 17;
		}
		final int ga;
		switch (key) {
			case Canvas.KEY_NUM2: {
				ga = Canvas.UP;
				break;
			}
			case Canvas.KEY_NUM4: {
				ga = Canvas.LEFT;
				break;
			}
			case Canvas.KEY_NUM5: {
				ga = Canvas.FIRE;
				break;
			}
			case Canvas.KEY_NUM8: {
				ga = Canvas.DOWN;
				break;
			}
			case Canvas.KEY_NUM6: {
				ga = Canvas.RIGHT;
				break;
			}
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.DOWN:
			case Canvas.FIRE:
			case 15:
			case 17: {
				ga = key;
				break;
			}
			default: {
				try {
					ga = super.getGameAction(key);
					if (ga == 0) {
						return key;
					}
				} catch (Exception ex) {
					return 0;
				}
			}
		}
		return ga;
	}

	public void onKeyUp(final int code) {
	}

	/**
	 * onPause runs only on the first hide, since hidden stays true until showNotify.
	 */
	@Override
	public void hideNotify() {
		if (!hidden) {
			onPause();
		}
		hidden = true;
	}

	public void onKeyDown(final int code) {
	}

	/**
	 * Ignores a code already marked down in keyStates and drops the event once nine are queued.
	 * Action 15 or 17, or a code below 35 with a positive action, is queued as the negated action;
	 * any other nonnegative code is queued negated as itself, so KEY_NUM2 is stored as -50.
	 */
	@Override
	public synchronized void keyPressed(final int code) {
		if (AppCanvas.debug) {
		}
		if (queueLength >= 9 || isKeyDown(code)) {
			return;
		}
		try {
			final int ga = getGameAction(code);
			if (ga == 15 || ga == 17 || (code < 35 && ga > 0)) {
				keyQueue[queueLength++] = 0 - ga;
				return;
			}
		} catch (IllegalArgumentException ex) {
		}
		if (code >= 0) {
			keyQueue[queueLength++] = 0 - code;
		}
	}

	/**
	 * Encodes like keyPressed but stores positive values, and does not check isKeyDown, so a
	 * release is queued even for a key never seen pressed.
	 */
	@Override
	public synchronized void keyReleased(final int code) {
		if (AppCanvas.debug) {
		}
		if (queueLength >= 9) {
			return;
		}
		try {
			final int ga = getGameAction(code);
			if (ga == 15 || ga == 17 || (code < 35 && ga > 0)) {
				keyQueue[queueLength++] = ga;
				return;
			}
		} catch (IllegalArgumentException ex) {
		}
		if (code >= 0) {
			keyQueue[queueLength++] = code;
		}
	}

	/**
	 * Replaces any running timer. Zero drops the timer and notifies, so a loop waiting in run
	 * resumes; otherwise the period is 1000 / fps ms, so 20 fps gives 50 ms. fps above 1000 makes
	 * the period 0, which Timer rejects with IllegalArgumentException.
	 */
	public final void setFps(final int fps) {
		targetFps = fps;
		if (timer != null) {
			timer.cancel();
		}
		if (fps == 0) {
			tickTask = (timer = null);
			synchronized (this) {
				this.notifyAll();
			}
		} else {
			final NotifyTask notifyTask = new NotifyTask(this);
			timer = new Timer();
			timer.scheduleAtFixedRate(notifyTask, 1000 / fps, 1000 / fps);
			tickTask = notifyTask;
		}
	}

	public void processKeys() {
		// Snapshots this frame's events and resets the live queue before replaying, so keys
		// arriving meanwhile count for the next frame. The lock keeps keyPressed and keyReleased
		// from writing between the snapshot and the reset.
		synchronized (this) {
			System.arraycopy(keyQueue, 0, prevKeys, 0, 10);
			System.arraycopy(emptyKeys, 0, keyQueue, 0, 10);
			queueLength = 0;
		}
		// Replays in arrival order: a negative entry presses its absolute value, a positive one
		// releases it, and the first zero ends the pass.
		for (int i = 0; i < 10; ++i) {
			if (prevKeys[i] == 0) {
				break;
			}
			if (prevKeys[i] < 0) {
				pressKey(0 - prevKeys[i]);
			} else {
				releaseKey(prevKeys[i]);
			}
		}
	}

	/**
	 * Skips drawing until startGame has set running.
	 */
	@Override
	public void paint(final Graphics g) {
		if (!running || AppCanvas.painting) {
			return;
		}
		AppCanvas.painting = true;
		AppCanvas.graphics = g;
		// The clip is set to viewRect once and then kept, except on platform type 31, where it is
		// set again on every paint without a pending clip.
		if (!clipped || AppCanvas.platformType == 31) {
			if (pendingClip == null) {
				g.setClip(AppCanvas.viewRect[0], AppCanvas.viewRect[1], AppCanvas.viewRect[2], AppCanvas.viewRect[3]);
				clipped = true;
			}
		}
		if (pendingClip != null) {
			// viewRect itself is swapped, so components reading it during rootGroup.paint see the
			// pending region; it is restored afterwards. Clearing clipped makes the next normal
			// paint set the clip back to viewRect.
			final int[] stored = AppCanvas.viewRect;
			AppCanvas.viewRect = pendingClip;

			AppCanvas.graphics.setClip(AppCanvas.viewRect[0], AppCanvas.viewRect[1], AppCanvas.viewRect[2],
					AppCanvas.viewRect[3]);
			rootGroup.paint(0, 0, AppCanvas.graphics);
			AppCanvas.viewRect = stored;
			clipped = false;
			pendingClip = null;
		} else {
			rootGroup.paint(0, 0, AppCanvas.graphics);
		}
		if (AppCanvas.debug) {
		}
		AppCanvas.painting = false;
	}

	@Override
	public void pointerDragged(final int x, final int y) {
		draggedPoint[0] = x;
		draggedPoint[1] = y;
	}

	@Override
	public void pointerPressed(final int x, final int y) {
		pressedPoint[0] = x;
		pressedPoint[1] = y;
	}

	@Override
	public void pointerReleased(final int x, final int y) {
		releasedPoint[0] = x;
		releasedPoint[1] = y;
	}

	@Override
	public final void run() {
		while (running) {
			processKeys();
			AppCanvas.frameCountdown--;
			// On platform type 24, a gap of more than ten seconds between passes calls onPause.
			if (!hidden && AppCanvas.platformType == 24) {
				if (System.currentTimeMillis() - lastTickTime > 10000L) {
					onPause();
				}
				lastTickTime = System.currentTimeMillis();
			}
			// Updates run only while visible, so a hidden canvas still replays keys and counts
			// down but leaves frameCounter and the scene unchanged.
			if (!hidden) {
				if (isShown()) {
					++frameCounter;
					rootGroup.update(frameIndex);
					onUpdate();
					rootGroup.advance(frameIndex);
				}
			}
			if (AppCanvas.frameCountdown == 0) {
				requestRepaint();
				if (targetFps != 0) {
					// Blocks until something calls notify on this canvas; stopTimer and setFps(0)
					// do so.
					if (frameMode == 0) {
						synchronized (this) {
							try {
								this.wait();
							} catch (InterruptedException ex) {
							}
						}
					} else {
						try {
							// Sleeps only for the part of frameDuration not already spent since
							// lastTickTime; an overlong frame continues at once.
							final long delay = frameDuration - (System.currentTimeMillis() - lastTickTime);
							if (delay > 0L) {
								Thread.sleep(delay);
							}
						} catch (InterruptedException ex2) {
						}
						lastTickTime = System.currentTimeMillis();
					}
				}
				AppCanvas.frameCountdown = frameSkip;
			}
			// frameIndex is a byte, so it wraps from 127 to -128.
			++frameIndex;
		}
		onExit();
	}

	/**
	 * A show that arrives while not hidden, more than five seconds after the last such show, also
	 * calls onPause. Clearing keyStates stops keys held before the show from staying down.
	 */
	@Override
	public void showNotify() {
		final long now = System.currentTimeMillis();
		if (!hidden && now - lastShowTime > 5000L) {
			lastShowTime = now;
			onPause();
		}
		clearKeys();
		hidden = false;
	}

	public abstract void onGameStart();

	/**
	 * Delivers press, then drag, then release, each at most once per call; between calls the
	 * pointer callbacks overwrite the points, so only the latest coordinates of each kind arrive.
	 */
	public final void flushPointers() {
		if (pressedPoint[0] > Integer.MIN_VALUE) {
			rootGroup.notifyEvent(408033, pressedPoint[0], pressedPoint[1]);
		}

		pressedPoint[0] = Integer.MIN_VALUE;
		if (draggedPoint[0] > Integer.MIN_VALUE) {
			rootGroup.notifyEvent(408032, draggedPoint[0], draggedPoint[1]);
		}
		draggedPoint[0] = Integer.MIN_VALUE;
		if (releasedPoint[0] > Integer.MIN_VALUE) {
			rootGroup.notifyEvent(408031, releasedPoint[0], releasedPoint[1]);
		}
		releasedPoint[0] = Integer.MIN_VALUE;
	}

	/**
	 * Clears only the flags; entries already in keyQueue are still replayed by the next
	 * processKeys.
	 */
	public void clearKeys() {
		for (int i = keyStates.length - 1; i >= 0; --i) {
			keyStates[i] = false;
		}
	}
}
