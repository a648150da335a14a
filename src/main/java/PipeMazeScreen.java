/*
 * Runs a timed pipe-rotation round on a 5 by 5 grid whose cells are 4-bit masks of open sides (1
 * right, 2 up, 4 left, 8 down) held in cells[col][row]. generateMaze carves a route from the
 * top-left cell to the bottom-right one, fills the rest randomly and scrambles every cell by
 * rotation. A chain of messages driven by onSpriteRemoved leads into state 1, where keys move the
 * cursor and rotate cells while tick drains timeLeft. startGame then walks the display sprite from
 * cell to cell through walkInto and onMoverEvent, ending in a score payout from tick or in
 * failRun.
 */
import javax.microedition.lcdui.Image;

/**
 * roundState, from BaseMenu, is 1 while the player rotates cells, 2 during the walk, 3 while
 * remaining time is paid out and 4 after a failed walk; tick and onKeyPressed dispatch on it.
 */
public class PipeMazeScreen extends BaseMenu implements SceneListener {

	/**
	 * Tile sheet geometry: six tile frames fill a 3 by 2 block from the origin, the cursor and
	 * outlet frames sit in the third tile row, and two half-height strips three tiles wide below
	 * them form the timer frame.
	 */
	public static int tileOriginX;
	public static int tileOriginY;
	public static int tileWidth;
	public static int tileHeight;
	public static int entryPipeX;
	public static int entryPipeY;
	public static int entryPipeWidth;
	public static int entryPipeHeight;
	public static int exitPipeX;
	public static int exitPipeY;
	public static int exitPipeWidth;
	public static int exitPipeHeight;
	public static int mazeCols;
	public static int mazeRows;
	public static int mazeWidth;
	public static int mazeHeight;
	/**
	 * Centres the maze within LevelScreen's board, using the board size as it stands when this
	 * class is initialised.
	 */
	public static int mazeOffsetY;
	public static int mazeOffsetX;
	public static int handX;
	public static int handY;
	public static int handWidth;
	public static int handHeight;
	/**
	 * The timer bar fits inside the two strips: with the default layout 2 × 96 = 192 = 186 + 2 × 3
	 * across and 16 = 10 + 2 × 3 down.
	 */
	public static int borderWidth;
	public static int borderHeight;
	public static int timerBarWidth;
	public static int timerBarHeight;
	public static int walkSpeed;
	/**
	 * Points paid out in state 3, shown in the final message.
	 */
	private int bonus;
	/**
	 * Counts down from 600 in state 1; drawTimer scales the bar by timeLeft / 600.
	 */
	private int timeLeft;
	private Sprite timerScript;
	private Sprite mazeSprite;
	private Animation[] pipeFrames;
	private boolean[][] visited;
	private Animation outletFrame;
	/**
	 * Holds -1 for a cell not yet set while generateMaze runs.
	 */
	private int[][] cells;
	private Animation entryPipe;
	private ComponentBase ySlider;
	private Animation exitPipe;
	private ComponentBase xSlider;
	private Animation handSprite;
	private Sprite cursor;
	private Sprite display;
	private int cursorCol = 0;
	private int cursorRow = 0;
	/**
	 * Result buffer of pixelPosition; each call overwrites it, so callers must read the values
	 * before the next call.
	 */
	public int[] screenPos = new int[2];

	static {
		// The switch on 18 matches no case, so the default branch's 32-pixel layout is the one in
		// effect; the other branches hold 16, 24 and 48-pixel layouts with the same tile
		// proportions.
		switch (18) {
		case 8: {
			tileOriginX = 0;
			tileOriginY = 0;
			tileWidth = 16;
			tileHeight = 16;
			entryPipeX = 0;
			entryPipeY = tileHeight * 2;
			entryPipeWidth = tileWidth;
			entryPipeHeight = tileHeight;
			exitPipeX = tileWidth * 2;
			exitPipeY = tileHeight * 2;
			exitPipeWidth = tileWidth;
			exitPipeHeight = tileHeight;
			mazeCols = 5;
			mazeRows = 5;
			mazeWidth = mazeCols * tileWidth;
			mazeHeight = mazeRows * tileHeight;
			mazeOffsetY = (LevelScreen.boardHeight - mazeHeight) / 2;
			mazeOffsetX = (LevelScreen.boardWidth - mazeWidth) / 2;
			handX = 0;
			handY = tileHeight * 3;
			handWidth = tileWidth * 3;
			handHeight = tileHeight / 2;
			borderWidth = 1;
			borderHeight = 1;
			timerBarWidth = 94;
			timerBarHeight = 6;
			walkSpeed = 4;
			break;
		}
		case 12: {
			tileOriginX = 0;
			tileOriginY = 0;
			tileWidth = 24;
			tileHeight = 24;
			entryPipeX = 0;
			entryPipeY = tileHeight * 2;
			entryPipeWidth = tileWidth;
			entryPipeHeight = tileHeight;
			exitPipeX = tileWidth * 2;
			exitPipeY = tileHeight * 2;
			exitPipeWidth = tileWidth;
			exitPipeHeight = tileHeight;
			mazeCols = 5;
			mazeRows = 5;
			mazeWidth = mazeCols * tileWidth;
			mazeHeight = mazeRows * tileHeight;
			mazeOffsetY = (LevelScreen.boardHeight - mazeHeight) / 2;
			mazeOffsetX = (LevelScreen.boardWidth - mazeWidth) / 2;
			handX = 0;
			handY = tileHeight * 3;
			handWidth = tileWidth * 3;
			handHeight = tileHeight / 2;
			borderWidth = 1;
			borderHeight = 2;
			timerBarWidth = 142;
			timerBarHeight = 9;
			walkSpeed = 4;
			break;
		}
		case 24: {
			tileOriginX = 0;
			tileOriginY = 0;
			tileWidth = 48;
			tileHeight = 48;
			entryPipeX = 0;
			entryPipeY = tileHeight * 2;
			entryPipeWidth = tileWidth;
			entryPipeHeight = tileHeight;
			exitPipeX = tileWidth * 2;
			exitPipeY = tileHeight * 2;
			exitPipeWidth = tileWidth;
			exitPipeHeight = tileHeight;
			mazeCols = 5;
			mazeRows = 5;
			mazeWidth = mazeCols * tileWidth;
			mazeHeight = mazeRows * tileHeight;
			mazeOffsetY = (LevelScreen.boardHeight - mazeHeight) / 2;
			mazeOffsetX = (LevelScreen.boardWidth - mazeWidth) / 2;
			handX = 0;
			handY = tileHeight * 3;
			handWidth = tileWidth * 3;
			handHeight = tileHeight / 2;
			borderWidth = 3;
			borderHeight = 3;
			timerBarWidth = 281;
			timerBarHeight = 18;
			walkSpeed = 4;
			break;
		}
		default: {
			tileOriginX = 0;
			tileOriginY = 0;
			tileWidth = 32;
			tileHeight = 32;
			entryPipeX = 0;
			entryPipeY = tileHeight * 2;
			entryPipeWidth = tileWidth;
			entryPipeHeight = tileHeight;
			exitPipeX = tileWidth * 2;
			exitPipeY = tileHeight * 2;
			exitPipeWidth = tileWidth;
			exitPipeHeight = tileHeight;
			mazeCols = 5;
			mazeRows = 5;
			mazeWidth = mazeCols * tileWidth;
			mazeHeight = mazeRows * tileHeight;
			mazeOffsetY = (LevelScreen.boardHeight - mazeHeight) / 2;
			mazeOffsetX = (LevelScreen.boardWidth - mazeWidth) / 2;
			handX = 0;
			handY = tileHeight * 3;
			handWidth = tileWidth * 3;
			handHeight = tileHeight / 2;
			borderWidth = 3;
			borderHeight = 3;
			timerBarWidth = 186;
			timerBarHeight = 10;
			walkSpeed = 4;
			break;
		}
		}
	}

	public PipeMazeScreen(int left, int top, int width, int height,
			LevelScreen level) {
		super(left, top, width, height, level);
	}

	/**
	 * Maps a roll of 0 to 5 to one of the six masks with exactly two open sides: 10 and 5 are
	 * straight, 9, 12, 6 and 3 are corners; any other roll gives -1.
	 */
	private final int randomTileCode(int roll) {
		switch (roll) {
		case 0:
			return 10;
		case 1:
			return 5;
		case 2:
			return 9;
		case 3:
			return 12;
		case 4:
			return 6;
		case 5:
			return 3;
		}
		return -1;
	}

	/**
	 * Reached at step 8 after failRun: clears the start anchor, gives display a BounceMotion end
	 * anchor whose fixed-point target value is the screen height, clips it to the full screen and
	 * tags it with delay 10, the step onSpriteRemoved maps to the failure message.
	 */
	private final void dropHoodie() {
		display.setAnchorStart(null);
		BounceMotion motion = new BounceMotion(display);
		motion.setValue(21100214, 0);
		motion.setValue(4, 10);
		motion.setValue(21100213,
				AppCanvas.intToFixed(AppCanvas.screenHeight));
		motion.setValue(3, -4);
		motion.setValue(21100211, 0);
		display.setAnchorEnd(motion);
		display.listener = this;
		display.setClipRect(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
		display.setModeY((byte) 19);
		display.setDelay((short) 10);
	}

	/**
	 * Rotates a mask a quarter turn by rotating its four bits. dir < 0 shifts left and wraps bit
	 * 16 to 1 (right → up → left → down): 10 becomes 20, masked to 4, plus 1 gives 5. dir >= 0
	 * shifts right and carries bit 1 into 8: 5 becomes 2 | 8 = 10. generateMaze calls it only
	 * after fillEmptyCells has replaced every -1.
	 */
	private final void rotateCell(int col, int row, int dir) {
		if (dir < 0) {
			cells[col][row] <<= 1;
			if (cells[col][row] >= 16) {
				cells[col][row] &= 0xf;
				cells[col][row] |= 1;
			}
		} else {
			int lowBit = cells[col][row] & 1;
			cells[col][row] >>= 1;
			if (lowBit > 0) {
				cells[col][row] |= 8;
			}
		}
	}

	/**
	 * Picks the pipeFrames entry for a mask; frames 0 to 2 are the first sheet row and 3 to 5 the
	 * second, as loadPipeFrames fills them. Only the low four bits count.
	 */
	private final int tileFrameIndex(int code) {
		switch (code & 0xf) {
		case 10:
			return 0;
		case 9:
			return 2;
		case 12:
			return 3;
		case 5:
			return 1;
		case 6:
			return 4;
		case 3:
			return 5;
		}
		return -1;
	}

	/**
	 * Starts display moving into (col,row) in direction dir. Returns true, after failRun, when
	 * the cell is off the board or has no opening facing back along dir. Returns false once the
	 * move starts.
	 */
	private final boolean walkInto(int col, int row, int dir) {
		// The cell just below the bottom-right corner is the exit and skips both checks; any other
		// target must lie on the grid and be open on the side facing the mover, e.g. moving down
		// (8) needs bit 2.
		if (row != mazeRows || col != mazeCols - 1)
			if (col < 0 || col >= mazeCols || row < 0 || row >= mazeRows) {
				failRun();
				return true;
			} else if ((cells[col][row] & oppositeSide(dir)) == 0) {
				failRun();
				return true;
			}
		// The cell centre is lifted by rowStep, the same lift onMoverEvent applies when it snaps
		// the sprite, so both agree.
		int[] pos = pixelPosition(col, row);
		pos[1] -= LevelScreen.rowStep;
		// Read back in onMoverEvent to know which cell display has reached.
		display.userData = new int[] { col, row };
		// Only the axis of travel moves; the other slider's speed is zeroed. The target pixel and
		// an extreme short value fill slots 0 and 1 in an order set by the sign of the speed,
		// positive for right and down, negative for left and up.
		switch (dir) {
		case 1:
			xSlider.setValue(1, -32768);
			xSlider.setValue(0, pos[0]);
			xSlider.setValue(3, walkSpeed);
			ySlider.setValue(3, 0);
			break;
		case 2:
			ySlider.setValue(0, 32767);
			ySlider.setValue(1, pos[1]);
			ySlider.setValue(3, -walkSpeed);
			xSlider.setValue(3, 0);
			break;
		case 4:
			xSlider.setValue(0, 32767);
			xSlider.setValue(1, pos[0]);
			xSlider.setValue(3, -walkSpeed);
			ySlider.setValue(3, 0);
			break;
		case 8:
			ySlider.setValue(1, -32768);
			ySlider.setValue(0, pos[1]);
			ySlider.setValue(3, walkSpeed);
			xSlider.setValue(3, 0);
			break;
		}
		// The delay carries dir so onMoverEvent can recover the direction of travel.
		display.setDelay((short) dir);
		return false;
	}

	/**
	 * Centre of a cell in screen pixels: maze offset, plus col tiles, plus the board sprite's
	 * left, plus half a tile; with default tiles col 2 adds 64 + 16 to the x offsets.
	 */
	private final int[] pixelPosition(int col, int row) {
		screenPos[0] = mazeOffsetX
				+ (tileWidth * col
						+ (menuStyle.boardSprite.getLeft() + tileWidth / 2));
		screenPos[1] = mazeOffsetY
				+ (tileHeight * row + (LevelScreen.gridTop + tileHeight / 2));
		return screenPos;
	}

	// Returns the bit of the opposite side (1 right, 2 up, 4 left, 8 down).
	private int oppositeSide(int dir) {
		switch (dir) {
		case 1:
			return 4;
		case 2:
			return 8;
		case 4:
			return 1;
		case 8:
			return 2;
		default:
			return -1;
		}
	}

	/**
	 * Depth-first search from (col,row), entered through side dir, to the bottom-right cell. Exits
	 * are tried from a random first bit, doubling and wrapping 8 to 1, skipping the entry side.
	 * Cells are marked visited before recursing and stay marked if their branches fail, so the
	 * route never crosses itself. Each cell on the found route gets dir | exit, the corner gets
	 * dir | 8 so the route leaves downward into the exit, and cells off the route stay -1.
	 */
	private final boolean carvePath(int col, int row, int dir) {
		if (col < 0 || col >= mazeCols || row < 0 || row >= mazeRows)
			return false;
		if (visited[col][row])
			return false;
		if (col == mazeCols - 1 && row == mazeRows - 1) {
			cells[col][row] = (8 | dir);
			visited[col][row] = true;
			return true;
		}
		int first;
		switch (AppCanvas.randomInt(4)) {
		case 0:
			first = 8;
			break;
		case 1:
			first = 2;
			break;
		case 2:
			first = 4;
			break;
		default:
			first = 1;
			break;
		}
		visited[col][row] = true;
		int dirBit = first;
		do {
			boolean moved = false;
			if (dirBit != dir)
				switch (dirBit) {
				case 1:
					moved = carvePath(col + 1, row, 4);
					break;
				case 2:
					moved = carvePath(col, row - 1, 8);
					break;
				case 4:
					moved = carvePath(col - 1, row, 1);
					break;
				case 8:
					moved = carvePath(col, row + 1, 2);
					break;
				}
			if (moved) {
				cells[col][row] = (dir | dirBit);
				return true;
			}
			dirBit *= 2;
			if (dirBit > 8)
				dirBit = 1;
		} while (dirBit != first);
		return false;
	}

	/**
	 * Gives every cell still at -1 a random two-opening mask, so drawMaze, rotateCell and
	 * tileFrameIndex only meet valid masks.
	 */
	private final void fillEmptyCells() {
		new Exception().printStackTrace();
		for (int row = 0; row < mazeRows; row++)
			for (int col = 0; col < mazeCols; col++)
				if (cells[col][row] == -1)
					cells[col][row] = randomTileCode(AppCanvas.randomInt(6));
	}

	private final void showStartPrompt() {
		showMessage("Press a key to start...", (short) 7, 0);
	}

	/**
	 * Order matters: frames must exist before initSprites wraps them in sprites, and cells must
	 * exist before drawMaze paints them. A failed grass.png load is ignored.
	 */
	private final void loadAssets() {
		try {
			menuStyle.tileImage = AppCanvas.loadImage("grass.png");
		} catch (Exception e) {
		}
		menuStyle.clearScreen();
		loadPipeFrames();
		initSprites();
		generateMaze();
		drawMaze();
	}

	/**
	 * Enters state 3, where tick pays out the remaining time. Clearing listener stops onMoverEvent
	 * from driving further moves; the new end anchor takes the sprite's current y as its target
	 * value.
	 */
	private final void showScoreResult() {
		roundState = 3;
		display.listener = null;
		display.setAnchorStart(null);
		BounceMotion motion = new BounceMotion(display);
		motion.setValue(21100214, 127);
		motion.setValue(21100213, AppCanvas
				.intToFixed(display.position[1]));
		motion.setValue(3, -4);
		motion.setValue(21100211, 0);
		display.setAnchorEnd(motion);
	}

	/**
	 * Reached by timeout in tick or by '*', '#' or game actions 15 and 17. Builds one idle Slider
	 * per axis as display's start and end anchors, then sends the sprite down into cell (0,0),
	 * which must be open upward.
	 */
	private final void startGame() {
		cursor.hide();
		roundState = 2;
		xSlider = new Slider(display, 15);
		xSlider.setValue(3, 0);
		xSlider.setValue(10220222, 0);
		xSlider.setValue(4, 10);
		display.setAnchorStart(xSlider);
		ySlider = new Slider(display, 16);
		ySlider.setValue(3, 0);
		ySlider.setValue(10220222, 0);
		ySlider.setValue(4, 10);
		display.setAnchorEnd(ySlider);
		display.listener = this;
		walkInto(0, 0, 8);
	}

	private final void showHelpText() {
		showMessage(
				"Help the hoodie find a path through the park before the time runs out...",
				(short) 4, 96);
	}

	/**
	 * Cuts pipes.png into six tile frames plus the cursor, outlet and two timer strips; on a load
	 * failure it prints the trace and leaves every frame unset.
	 */
	private final void loadPipeFrames() {
		Image image;
		try {
			image = AppCanvas.loadImage("pipes.png");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		pipeFrames = new Animation[6];
		int index = 0;
		for (int row = 0; row < 2; row++)
			for (int col = 0; col < 3; col++)
				pipeFrames[index++] = new Animation(image, tileOriginX + col
						* tileWidth, tileOriginY + row * tileHeight, tileWidth,
						tileHeight, 1);
		entryPipe = new Animation(image, entryPipeX, entryPipeY, entryPipeWidth,
				entryPipeHeight, 1);
		entryPipe.setFrameDelay(2);
		outletFrame = new Animation(image, exitPipeX, exitPipeY, exitPipeWidth,
				exitPipeHeight, 1);
		handSprite = new Animation(image, handX, handY, handWidth, handHeight,
				1);
		exitPipe = new Animation(image, handX, handY + handHeight, handWidth,
				handHeight, 1);
	}

	private final void showRotateHelp() {
		showMessage(
				"Use direction keys to select a section of path and press FIRE to rotate it...",
				(short) 5, 96);
	}

	private final void showSubmitHelp() {
		showMessage(
				"Press '*' or '#' when you're done. The quicker you are the more you'll score...",
				(short) 6, 96);
	}

	/**
	 * Repaints the whole maze onto the back buffer after restoring its background, skipping cells
	 * whose mask is not positive.
	 */
	private final void drawMaze() {
		menuStyle.restoreBackground(mazeOffsetX, mazeOffsetY, mazeWidth, mazeHeight);
		for (int row = 0; row < mazeRows; row++)
			for (int col = 0; col < mazeCols; col++) {
				if (cells[col][row] <= 0)
					continue;
				mazeSprite.setLeft(mazeOffsetX + tileWidth * col);
				mazeSprite.setTop(mazeOffsetY + tileHeight * row);
				mazeSprite.setStage(pipeFrames[tileFrameIndex(cells[col][row])]);
				mazeSprite.paintBlinking(0, 0, menuStyle.backGraphics);
			}

		// mazeSprite still sits on the last cell painted, the bottom-right one, so one tile lower
		// is just below the exit, where the outlet goes.
		mazeSprite.setStage(outletFrame);
		mazeSprite.position[1] += tileHeight;
		mazeSprite.paintBlinking(0, 0, menuStyle.backGraphics);
		// The two timer strips meet at the back image's centre line: exitPipe's left edge and
		// handSprite's right edge sit on it. timerScript keeps handSprite's position, which
		// drawTimer reads through getLeft.
		timerScript.setBottom(LevelScreen.gridBottom - LevelScreen.gridTop - 2);
		timerScript.setStage(exitPipe);
		timerScript.setLeft(menuStyle.backImage.getWidth() / 2);
		timerScript.paintBlinking(0, 0, menuStyle.backGraphics);
		timerScript.setStage(handSprite);
		timerScript.setRight(menuStyle.backImage.getWidth() / 2);
		timerScript.paintBlinking(0, 0, menuStyle.backGraphics);
	}

	/**
	 * Ends the walk: state 4, no further mover callbacks, a shake, and the end anchor's speed
	 * value zeroed when there is one; step 8 then leads to dropHoodie.
	 */
	private final void failRun() {
		roundState = 4;
		display.listener = null;
		menuStyle.shake(display);
		if (display.getAnchorEnd() != null)
			display.getAnchorEnd().setValue(3, 0);
		scheduleStep(48, 8);
	}

	private final void enterPlayState() {
		roundState = 1;
	}

	/**
	 * The route starts at (0,0) entered from above (2), matching startGame's first downward move.
	 */
	private final void generateMaze() {
		cells = new int[mazeCols][mazeRows];
		visited = new boolean[mazeCols][mazeRows];
		for (int col = 0; col < mazeCols; col++)
			for (int row = 0; row < mazeRows; row++)
				cells[col][row] = -1;

		// On failure the cells stay -1 and fillEmptyCells fills them randomly.
		if (!carvePath(0, 0, 2))
			System.out.println("*** ERROR: maze creation failed! ***");
		fillEmptyCells();
		// Every cell, on the route or not, gets 0 to 3 extra turns, so the player must turn the
		// route back into place.
		for (int row = 0; row < mazeRows; row++)
			for (int col = 0; col < mazeCols; col++) {
				int rotations = AppCanvas.randomInt(4);
				for (int n = 0; n < rotations; n++) {
					rotateCell(col, row, 1);
				}
			}

	}

	/**
	 * The fill is timeLeft / 600 of the bar in fixed point: timeLeft 300 with the default
	 * 186-pixel bar gives 93. Background is restored over the part right of the fill, so the bar
	 * shrinks from its right end.
	 */
	private final void drawTimer() {
		int fillWidth = AppCanvas.fixedToIntTrunc(AppCanvas.fixedMul(
				AppCanvas.fixedDiv(AppCanvas.intToFixed(timeLeft),
						AppCanvas.intToFixed(600)), AppCanvas
						.intToFixed(timerBarWidth)));
		menuStyle.restoreBackground(timerScript.getLeft() + borderWidth + fillWidth,
				timerScript.getTop() + borderHeight, timerBarWidth - fillWidth,
				timerBarHeight);
	}

	/**
	 * Puts the cursor on the cell's top-left corner, using the same origins as pixelPosition
	 * without the half tile.
	 */
	private final void moveCursorSprite() {
		cursor.setLeft(mazeOffsetX + cursorCol * tileWidth
				+ menuStyle.boardSprite.getLeft());
		cursor.setTop(mazeOffsetY + cursorRow * tileHeight
				+ LevelScreen.gridTop);
	}

	/**
	 * display, one of four bubbles picked at random, starts with its bottom 4 pixels below the
	 * cursor's top and its x at the cursor's x.
	 */
	private final void initSprites() {
		mazeSprite = new Sprite(pipeFrames[0]);
		timerScript = new Sprite(exitPipe);
		cursor = new Sprite(entryPipe);
		addChild(cursor);
		display = menuStyle.createBubble(AppCanvas.randomInt(4));
		moveCursorSprite();
		display.setBottom(cursor.getTop() + 4);
		display.position[0] = cursor.position[0];
		// Delay 1 is also a travel direction to onMoverEvent, but listener is set only in
		// startGame and walkInto replaces the delay.
		display.setDelay((short) 1);
		addChild(display);
	}

	@Override
	public boolean onMoverEvent(Sprite sprite, int arg, int eventType) {
		// Event type 10 with a delay of 1, 2, 4 or 8 is a finished walk step; the cell comes from
		// the userData set by walkInto.
		switch (eventType) {
		case 10:
			switch (sprite.getDelay()) {
			case 1:
			case 2:
			case 4:
			case 8:
				int[] cell = (int[]) sprite.userData;
				// A row of mazeRows is only reachable through the exit cell below the bottom-right
				// corner.
				if (cell[1] >= mazeRows) {
					showScoreResult();
					return false;
				}
				// The cell's exit other than the side it was entered from.
				int from = sprite.getDelay();
				// e.g. cell 3 (right + up) entered moving down: 3 ^ 2 = 1, so the walk turns
				// right.
				int dir = cells[cell[0]][cell[1]]
						^ oppositeSide(from);
				boolean ended = false;
				switch (dir) {
				case 1:
					ended = walkInto(cell[0] + 1, cell[1], dir);
					break;
				case 2:
					ended = walkInto(cell[0], cell[1] - 1, dir);
					break;
				case 4:
					ended = walkInto(cell[0] - 1, cell[1], dir);
					break;
				case 8:
					ended = walkInto(cell[0], cell[1] + 1, dir);
					break;
				}
				// On a turn the sprite is placed on the centre of the cell it reached. from is read
				// before walkInto, which sets the delay to the new dir.
				if (dir != from) {
					int[] pos = pixelPosition(cell[0], cell[1]);
					sprite.position[0] = pos[0];
					sprite.position[1] = pos[1] - LevelScreen.rowStep;
					return false;
				}
				// walkInto returns true once it has ended the run, so this gives false then.
				return !ended;
			}
			break;
		}
		return true;
	}

	@Override
	public boolean tick() {
		// In state 1 each tick costs one time unit and a timeout starts the walk; in state 3 time
		// is paid out as score.
		switch (roundState) {
		case 1:
			timeLeft--;
			drawTimer();
			if (timeLeft == 0)
				startGame();
			break;
		case 3:
			// Pays out 5 time units per tick for 5 points each: timeLeft 12 goes to 7, 2, then 0
			// for 15 points. bonus stays 0 only if time had already run out, and then a flat 10 is
			// given.
			if (timeLeft > 0) {
				timeLeft = (timeLeft > 5) ? (timeLeft - 5) : 0;
				drawTimer();
				menuStyle.addScore(5);
				bonus += 5;
			}
			if (timeLeft == 0) {
				if (bonus == 0) {
					menuStyle.addScore(10);
					bonus = 10;
				}
				scheduleStep(24, 11);
			}
			break;
		}
		return true;
	}

	@Override
	public void onSpriteRemoved(Sprite sprite) {
		// Step numbers chain the messages: 4 → 5 → 6 → 7 enters play; 8 drops the sprite, 10 shows
		// the failure, 11 the bonus, and 9, tagged on both final messages, terminates.
		switch (sprite.getDelay()) {
		case 4:
			showRotateHelp();
			break;
		case 5:
			showSubmitHelp();
			break;
		case 6:
			showStartPrompt();
			break;
		case 7:
			enterPlayState();
			break;
		case 8:
			dropHoodie();
			break;
		case 9:
			terminate();
			break;
		case 10:
			showMessage("You blew it!", (short) 9, 96);
			break;
		case 11:
			showMessage("ASBOnus: " + bonus, (short) 9, 96);
			break;
		}
	}

	@Override
	public void onKeyPressed(int keyCode) {
		// Keys act only in state 1: '#' (35) and '*' (42) start the walk before game actions are
		// checked; UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8, the MIDP Canvas values, move the
		// cursor with wrap-around or rotate the cell. Other states go to BaseMenu.
		int gameAction = menuStyle.menu.getGameAction(keyCode);
		switch (roundState) {
		case 1:
			switch (keyCode) {
			case 35:
			case 42:
				startGame();
				return;
			}
			switch (gameAction) {
			case 1:
				cursorRow--;
				if (cursorRow < 0)
					cursorRow = mazeRows - 1;
				moveCursorSprite();
				break;
			case 2:
				cursorCol--;
				if (cursorCol < 0)
					cursorCol = mazeCols - 1;
				moveCursorSprite();
				break;
			case 5:
				cursorCol++;
				if (cursorCol >= mazeCols)
					cursorCol = 0;
				moveCursorSprite();
				break;
			case 6:
				cursorRow++;
				if (cursorRow >= mazeRows)
					cursorRow = 0;
				moveCursorSprite();
				break;
			case 8:
				// FIRE turns the cell by the left shift, right → up, and repaints the full maze.
				rotateCell(cursorCol, cursorRow, -1);
				drawMaze();
				break;
			case 15:
			case 17:
				startGame();
				break;
			}
			break;
		default:
			super.onKeyPressed(keyCode);
			break;
		}
	}

	@Override
	public void buildItems() {
		loadAssets();
		timeLeft = 600;
		bonus = 0;
		showHelpText();
	}
}
