/*
 * Runs one bubble-shooting level: a hexagonal grid of coloured and special bubbles that the player
 * aims at and fires into, clears in groups of three or more, and that steps down the screen over
 * time. Settled bubbles are painted into backImage and their sprites hidden, so the whole board is
 * drawn as one sprite; moving or bursting bubbles become live sprites again after eraseSprite cuts
 * them out. The mode field decides what update and onKeyPressed do. Each sprite's delay value acts
 * as a tag that onSpriteRemoved, onMoverEvent, onSpriteStep and onSpriteSignal switch on to chain
 * the steps of a turn. bubbleGrid, visited, anchorCache and the neighbor pair are shared by the
 * search methods, which clear or reset them before a search.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

public class LevelScreen extends GameBase implements SceneListener, Drawable
{
    /**
     * Body images indexed by bubble type. loadSprites fills slots 0-9 from the sheet, and type 10
     * is drawn with wildBubbleAnim instead, so slot 10 is never filled.
     */
    private static Animation[] bubbleAnims;
    /**
     * Two-frame shine overlays. loadSprites fills slots 0-8, and createBubble and setBubbleType
     * map the special types 6 to 10 onto slots 7 and 8.
     */
    private static Animation[] shineAnims;
    /**
     * Collision box given to every bubble by createBubble, computed once in init. For the default
     * 24-pixel cell with rowStep 20 it is {-9, -9, 18, 14}: three pixels in from each side and
     * only rowStep - 6 tall, which is less than the row pitch.
     */
    private static int[] hitBox;
    private static Image bubbleSheet;
    private static Animation wildBubbleAnim;
    /**
     * Sound id of the theme, looked up by loadTheme; it stays -1 until then.
     */
    public static int themeId = -1;
    /**
     * RGB triple for the three aim arrow triangles built in buildScene.
     */
    public static final int[] HIGHLIGHT_COLORS = { 236, 205, 61 };
    /**
     * Shot speed in screen pixels after scaleDimension. moveSpeedFixed is the same speed in
     * AppCanvas fixed point, which fireShot hands to the shot's mover; floatAway and bankPowerUp
     * use the plain value.
     */
    public static final int moveSpeed = GameMenu.scaleDimension(6);
    public static final int moveSpeedFixed = AppCanvas.intToFixed(moveSpeed);
    /**
     * Roller speed; launchRoller stores it under slider key 3, negated when the roller heads left.
     */
    public static final int rollSpeed = GameMenu.scaleDimension(6);
    /**
     * Level the level-select screen starts on; -1 means none, so onStart falls back to maxLevel.
     * saveMaxLevel writes it right after maxLevel.
     */
    private static int savedStartLevel = -1;

    // Layout metrics, filled in by the static initializer
    public static int bubbleSrcX;
    public static int bubbleSrcY;
    public static int cellWidth;
    public static int cellHeight;
    public static int headerSrcX;
    public static int headerSrcY;
    public static int headerWidth;
    public static int headerHeight;
    public static int stripSrcX;
    public static int stripSrcY;
    public static int stripWidth;
    public static int stripHeight;
    public static int burstSrcX;
    public static int burstSrcY;
    public static int burstWidth;
    public static int burstHeight;
    public static int burstFrames;
    public static int digitSrcX;
    public static int digitSrcY;
    public static int digitWidth;
    public static int digitHeight;
    public static int panelSrcX;
    public static int panelSrcY;
    public static int panelWidth;
    public static int panelHeight;
    public static int overlaySrcX;
    public static int overlaySrcY;
    public static int overlayWidth;
    public static int overlayHeight;
    public static int wildSrcX;
    public static int wildSrcY;
    public static int wildWidth;
    public static int wildHeight;
    public static int rollerSrcX;
    public static int rollerSrcY;
    public static int rollerWidth;
    public static int rollerHeight;
    public static int iconSrcX;
    public static int iconSrcY;
    public static int iconWidth;
    public static int iconHeight;
    public static int smallDigitSrcX;
    public static int smallDigitSrcY;
    public static int smallDigitWidth;
    public static int smallDigitHeight;
    public static int bonusSrcX;
    public static int bonusSrcY;
    public static int bonusWidth;
    public static int bonusHeight;
    public static int spareSrcX;
    public static int spareSrcY;
    public static int hudMarginX;
    public static int hudMarginY;
    public static int gridTop;
    /**
     * cols and rows size bubbleGrid, visited and anchorCache. Odd rows are shifted half a cell
     * right and hold one cell fewer, as lastColumn reports.
     */
    public static int cols;
    public static int rows;
    /**
     * Vertical pitch between row centres. It is smaller than cellHeight in every branch (20
     * against 24 by default), so rows overlap and must be painted top to bottom; each board step
     * also moves the board by exactly this amount.
     */
    public static int rowStep;
    public static int gridBottom;
    public static int hudY;
    public static int scoreX;
    public static int levelY;
    public static int hudLabelX;
    public static int levelX;
    public static int firstIconX;
    public static int firstRowY;
    public static int firstCountX;
    public static int secondIconX;
    public static int secondRowY;
    public static int secondCountX;
    public static int thirdIconX;
    public static int thirdRowY;
    public static int thirdCountX;
    public static int fourthIconX;
    public static int fourthRowY;
    public static int fourthCountX;
    /**
     * Size of backImage: all columns plus four pixels (8 * 24 + 4 = 196 by default) and the height
     * from gridTop to gridBottom (279 - 15 = 264).
     */
    public static int boardWidth;
    public static int boardHeight;
    public static int borderInset;
    public static int overlayOffset;
    /**
     * Unit of the aim arrow's triangles; with 5 the shaft is 10 pixels wide and 31 tall and the
     * head 30 wide and 15 tall.
     */
    public static int aimScale;
    /**
     * Centre x of column 0 and of the last even-row column. Both are final and assigned at the end
     * of the static initializer, after the layout branch has set cellWidth and cols.
     */
    public static final int gridLeft;
    public static final int gridRight;

    private int borderHalfWidth;
    /**
     * Phase of play read by update, onKeyPressed and the sprite callbacks: 1 aiming, 2 shot in
     * flight, 3 bubbles bursting, 5 board stepping down, 6 collapsing, 7 waiting on a message
     * timer, 8 and 9 a bubble sliding into the launcher, 10 roller running, 11 popping the board
     * after a loss, 12 bonus screen, 13 level select, 14 quit dialog.
     */
    private int mode;
    /**
     * Type of the launcher bubble, 0-10. setBubbleType writes it as a side effect, so every call
     * to setBubbleType changes it.
     */
    private int currentType;
    /**
     * Bursts started by popBubble and not yet removed; reaching 0 in onSpriteRemoved ends the
     * bursting phase.
     */
    private int poppingCount;
    /**
     * Aim in whole degrees: 0 is straight up, 80 the furthest right and 280 the furthest left,
     * kept in that range by rotateAim and rotateRight.
     */
    private int aimAngle;
    private int aimX;
    private int boardX;
    private int maxLevel;
    /**
     * Updates spent in mode 1 since readyToFire; it drives the launcher's shake and the automatic
     * shot.
     */
    private int idleTicks;
    private int borderTileHeight;
    /**
     * Lowest grid row a bubble may occupy. It starts at rows - 1 and goes down by one with each
     * scrollDown; any bubble in it ends the round through bottomRowFilled, and clearBottomRow
     * counts it down to -1 during the collapse.
     */
    private int lastRow;
    private int aimY;
    private int savedMode;
    /**
     * Points collected by the shot being resolved. resolveMatch and dropHangingGroups add to it,
     * and the popup after the last falling bubble shows it.
     */
    private int scoreGain;
    /**
     * Counts updates towards the next board step; restartLevel and loadState reset it to 0.
     */
    private int animTick;
    /**
     * Score at which addScore hands out the next free power-up; onStart sets 2500.
     */
    private int nextBonusScore;
    private int nextBubbleX;
    private int aimXFixed;
    private int levelIdx;
    /**
     * Tag (type + 1) of the first grid bubble the shot touched, or -1. When a type 8 shot lands,
     * popColorGroup clears every bubble with this tag.
     */
    private int hitType;
    /**
     * Type of the launcher bubble when it was dealt, before any power-up swap. restoreLoadedType
     * goes back to it and fireShot compares it with currentType.
     */
    private int loadedType;
    /**
     * Top of the highest strip tile in panelGroup; it goes down by stripHeight for each tile
     * scrollPanel adds and is reset by buildPanel.
     */
    private int stripOffset;
    /**
     * Bubbles dealt since the last special one; nextBubbleType resets it when it reaches the
     * interval.
     */
    private int specialCounter;
    /**
     * powerCounts slot the next score bonus fills, cycling 0, 1, 2, 3.
     */
    private int bonusIndex;
    private int lives;
    /**
     * aimAngle as fixed-point radians, recomputed by update; fireShot and draw pass it to fixedSin
     * and fixedCos.
     */
    private int aimRadians;
    private int aimAngleFixed;
    private int aimYFixed;
    private int bounceCount;
    private Animation panelAnim;
    private Animation stripAnim;
    private Animation digitAnim;
    private Animation bonusAnim;
    private Sprite timerSprite;
    private Animation rollerAnim;
    private Animation smallDigitAnim;
    private Animation borderSpriteL;
    /**
     * Cell probes written by updateAimTrace, each a fresh col/row pair from cellFromScreen.
     * aimTrace is the cell under the shot's top centre and aimLimit the cell under its centre at
     * the previous top. The edge probes sample the left and right edges at the current top;
     * prevLeftCell and aimRight2 use the previous left and right edges.
     */
    public int[] aimTrace;
    public int[] cellRC;
    public int[] aimLeft;
    public int[] prevLeftCell;
    public int[] rightEdgeCell;
    public int[] aimLimit;
    /**
     * Graphics of backImage. redrawActor paints settled bubbles through it and restoreBackground
     * paints tiles over them.
     */
    public Graphics backGraphics;
    /**
     * Tile repeated over backImage by tileBackground.
     */
    public Image tileImage;
    private ComponentGroup levelSelectGroup;
    /**
     * Bubble types dealt before any new one. fireShot puts the type displaced by a power-up at the
     * front.
     */
    private Vector queuedTypes;
    /**
     * Settled bubbles indexed [col][row], null for an empty cell. Each one carries its own col/row
     * in userData and a tag of type + 1.
     */
    private Sprite[][] bubbleGrid;
    public Animation burstAnim;
    private BaseMenu transitionSprite;
    private Random randomSeed;
    private TriangleShape[] aimLines;
    private TextLabel2 levelLabel;
    private ComponentGroup aimGroup;
    private ScoreDisplay displayA;
    /**
     * Match found while a roller is running. resolveMatch parks it here, and onSpriteStep removes
     * it when the roller is back home.
     */
    private Vector bubbleBatch;
    /**
     * Time of the last key press; update uses it to delay auto-repeat of held keys.
     */
    private long lastKeyTime;
    public Image borderImageL;
    private ComponentGroup quitGroup;
    private Vector spareList;
    private ScoreDisplay displayE;
    private Animation borderSpriteR;
    /**
     * Mover of the shot in flight; the snap methods rewrite its values to steer the shot into a
     * cell.
     */
    private ComponentBase shotMover;
    public Image bgImage;
    private ComponentGroup panelGroup;
    private ScoreDisplay displayB;
    public Image borderImageR;
    private ComponentGroup hudGroup;
    private int boardY;
    public Image backImage;
    public Sprite boardSprite;
    private ComponentGroup borderGroup;
    private ScoreDisplay displayD;
    private ScoreDisplay displayC;
    private Sprite thirdIcon;
    private Animation headerAnim;
    private ScoreDisplay displayF;
    private Sprite firstIcon;
    private ComponentGroup hintGroup;
    /**
     * Dropped bubbles still falling; the last landing shows the score popup and moves the turn on.
     */
    private int fallingCount;
    private Sprite currentSprite;
    private Sprite nextSprite;
    private Animation borderAnimR;
    private Sprite secondIcon;
    /**
     * Pixels the board has moved down, one rowStep per step. cellCenter adds it and cellFromScreen
     * subtracts it, so grid indices stay fixed while the sprites move.
     */
    private int scrollOffset;
    private Animation iconAnim;
    private Sprite messageSprite;
    private Sprite panelSprite;
    private int score;
    private Animation borderAnimL;
    private Sprite fourthIcon;
    private Sprite levelSprite;
    public int[] leftEdgeCell;
    public int[] aimRight2;
    public int[] bottomRightCell;
    public int[] bottomLeftCell;
    public int[] aimRight;
    /**
     * animTick threshold for the next board step; speedUp lowers it each level.
     */
    private int boardStepDelay = 1080;
    /**
     * Idle updates in mode 1 before the launcher bubble starts to shake; speedUp lowers it each
     * level.
     */
    private int autoFireDelay = 144;
    /**
     * powerCounts slot currently swapped into the launcher, -1 for none. cyclePowerUp moves it and
     * fireShot clears it.
     */
    private int powerCursor = 0;
    /**
     * The stock of power-ups. Index 0 holds type 6, 1 holds type 10, 2 holds type 8 and 3 holds
     * type 9. bankPowerUp, cyclePowerUp and the landing callback all rely on this mapping.
     */
    private int[] powerCounts = new int[4];
    private boolean initialized = false;
    /**
     * Scratch for pickColorFromBoard: shotSlots lists the distinct colours in scan order and
     * shotCounts counts each colour.
     */
    private int[] shotSlots = new int[6];
    private int[] shotCounts = new int[6];
    /**
     * Last sideways movement of the shot: -1 left, 1 right, 0 none yet. updateAimTrace sets it and
     * snapToRow slides the shot this way.
     */
    public int driftDirection = 0;
    /**
     * Row of the last column snap, -1 after fireShot. checkRowContact looks for new row contacts
     * only at or below it.
     */
    public int snapRow = -1;
    /**
     * Columns of the snap row the shot may settle in, set by snapToRow from the bubble it hit;
     * fireShot makes them unbounded.
     */
    public int minColumn = Integer.MIN_VALUE;
    public int maxColumn = Integer.MAX_VALUE;
    /**
     * Anchor results of the current dropHangingGroups scan, reset to -1 before each scan.
     */
    private int[][] anchorCache;
    /**
     * Marks for the recursive searches; callers run clearVisited, or reset it, before each one.
     */
    private boolean[][] visited;
    /**
     * Output of upperLeft, upperRight, lowerLeft and lowerRight. Every call overwrites it, so each
     * caller reads both values before the next neighbour call, including calls made inside
     * recursion.
     */
    private int[] neighbor;
    /**
     * Sliding window of the last eight raw key codes, shifted left by one on each press.
     */
    private int[] keyHistory;
    private int[] unlockCode;
    public int[] spareCells;

    // Only the default branch is taken; the others are alternative screen sizes
    static {
        switch (18) {
            case 8:
                bubbleSrcX = 0;
                bubbleSrcY = 0;
                cellWidth = 12;
                cellHeight = 12;
                headerSrcX = 0;
                headerSrcY = 0;
                headerWidth = 96;
                headerHeight = 39;
                stripSrcX = 0;
                stripSrcY = headerHeight;
                stripWidth = headerWidth;
                stripHeight = 7;
                burstSrcX = cellWidth * 2;
                burstSrcY = cellHeight;
                burstWidth = cellWidth;
                burstHeight = cellHeight;
                burstFrames = 4;
                digitSrcX = 0;
                digitSrcY = cellHeight + burstHeight;
                digitWidth = 5;
                digitHeight = 7;
                panelSrcX = digitWidth * 10;
                panelSrcY = digitSrcY;
                panelWidth = 37;
                panelHeight = digitHeight;
                overlaySrcX = 0;
                overlaySrcY = digitSrcY + digitHeight;
                overlayWidth = 14;
                overlayHeight = 9;
                wildSrcX = burstWidth * burstFrames + cellWidth * 2;
                wildSrcY = burstSrcY;
                wildWidth = cellWidth;
                wildHeight = cellHeight;
                rollerSrcX = overlayWidth * 6;
                rollerSrcY = overlaySrcY;
                rollerWidth = cellWidth;
                rollerHeight = overlayHeight;
                iconSrcX = 50;
                iconSrcY = digitSrcY;
                iconWidth = 10;
                iconHeight = digitHeight;
                smallDigitSrcX = 0;
                smallDigitSrcY = overlaySrcY + overlayHeight * 3;
                smallDigitWidth = 5;
                smallDigitHeight = 7;
                bonusSrcX = smallDigitWidth * 10;
                bonusSrcY = smallDigitSrcY;
                bonusWidth = 7;
                bonusHeight = smallDigitHeight;
                spareSrcX = bonusSrcX + bonusWidth;
                spareSrcY = bonusSrcY;
                hudMarginX = 13;
                hudMarginY = 13;
                gridTop = stripHeight;
                cols = 8;
                rows = 12;
                rowStep = 9;
                if (AppCanvas.screenHeight > 130) {
                    gridBottom = 128;
                    hudY = 140;
                } else {
                    gridBottom = 121;
                    hudY = 128;
                }
                scoreX = 40;
                levelY = hudY;
                hudLabelX = 128;
                levelX = 96;
                firstRowY = 7;
                firstCountX = 27;
                firstIconX = firstCountX - iconWidth;
                secondRowY = firstRowY;
                secondCountX = 46;
                secondIconX = secondCountX - iconWidth;
                thirdRowY = firstRowY;
                thirdCountX = 67;
                thirdIconX = thirdCountX - iconWidth;
                fourthRowY = firstRowY;
                fourthCountX = 88;
                fourthIconX = fourthCountX - iconWidth;
                boardWidth = cols * cellWidth + 4;
                boardHeight = gridBottom - gridTop;
                borderInset = -1;
                overlayOffset = -2;
                aimScale = 2;
                break;
            case 12:
                bubbleSrcX = 0;
                bubbleSrcY = 0;
                cellWidth = 18;
                cellHeight = 18;
                headerSrcX = 0;
                headerSrcY = 0;
                headerWidth = 144;
                headerHeight = 29;
                stripSrcX = 0;
                stripSrcY = headerHeight;
                stripWidth = headerWidth;
                stripHeight = 9;
                burstSrcX = cellWidth * 2;
                burstSrcY = cellHeight;
                burstWidth = cellWidth;
                burstHeight = cellHeight;
                burstFrames = 4;
                digitSrcX = 0;
                digitSrcY = cellHeight + burstHeight;
                digitWidth = 6;
                digitHeight = 7;
                panelSrcX = digitWidth * 10;
                panelSrcY = digitSrcY;
                panelWidth = 37;
                panelHeight = digitHeight;
                overlaySrcX = 0;
                overlaySrcY = digitSrcY + digitHeight;
                overlayWidth = 20;
                overlayHeight = 13;
                wildSrcX = burstWidth * burstFrames + cellWidth * 2;
                wildSrcY = burstSrcY;
                wildWidth = cellWidth;
                wildHeight = cellHeight;
                rollerSrcX = overlayWidth * 6;
                rollerSrcY = overlaySrcY;
                rollerWidth = cellWidth;
                rollerHeight = overlayHeight;
                iconSrcX = 60;
                iconSrcY = digitSrcY;
                iconWidth = 10;
                iconHeight = digitHeight;
                smallDigitSrcX = 0;
                smallDigitSrcY = overlaySrcY + overlayHeight * 3;
                smallDigitWidth = 6;
                smallDigitHeight = 7;
                bonusSrcX = smallDigitWidth * 10;
                bonusSrcY = smallDigitSrcY;
                bonusWidth = 8;
                bonusHeight = smallDigitHeight;
                spareSrcX = bonusSrcX + bonusWidth;
                spareSrcY = bonusSrcY;
                hudMarginX = 7;
                hudMarginY = 7;
                gridTop = stripHeight;
                cols = 8;
                rows = 12;
                rowStep = 14;
                gridBottom = 192;
                if (AppCanvas.screenHeight < 220) {
                    hudY = 200;
                } else {
                    hudY = 207;
                }
                scoreX = GameBase.leftMargin + 59;
                levelY = hudY;
                hudLabelX = GameBase.leftMargin + 125;
                levelX = GameBase.leftMargin + 131;
                firstRowY = 8;
                firstCountX = GameBase.leftMargin + 32;
                firstIconX = firstCountX - iconWidth;
                secondRowY = firstRowY;
                secondCountX = GameBase.leftMargin + 68;
                secondIconX = secondCountX - iconWidth;
                thirdRowY = firstRowY;
                thirdCountX = GameBase.leftMargin + 104;
                thirdIconX = thirdCountX - iconWidth;
                fourthRowY = firstRowY;
                fourthCountX = GameBase.leftMargin + 140;
                fourthIconX = fourthCountX - iconWidth;
                boardWidth = cols * cellWidth + 4;
                boardHeight = gridBottom - gridTop;
                borderInset = -1;
                overlayOffset = -2;
                aimScale = 3;
                break;
            case 24:
                bubbleSrcX = 0;
                bubbleSrcY = 0;
                cellWidth = 36;
                cellHeight = 36;
                headerSrcX = 0;
                headerSrcY = 0;
                headerWidth = 288;
                headerHeight = 34;
                stripSrcX = 0;
                stripSrcY = headerHeight;
                stripWidth = headerWidth;
                stripHeight = 18;
                burstSrcX = cellWidth * 2;
                burstSrcY = cellHeight;
                burstWidth = cellWidth;
                burstHeight = cellHeight;
                burstFrames = 3;
                digitSrcX = 0;
                digitSrcY = cellHeight + burstHeight;
                digitWidth = 12;
                digitHeight = 14;
                panelSrcX = digitWidth * 10;
                panelSrcY = digitSrcY;
                panelWidth = 37;
                panelHeight = digitHeight;
                overlaySrcX = 0;
                overlaySrcY = digitSrcY + digitHeight;
                overlayWidth = 40;
                overlayHeight = 26;
                wildSrcX = burstWidth * burstFrames + cellWidth * 2;
                wildSrcY = burstSrcY;
                wildWidth = cellWidth;
                wildHeight = cellHeight;
                rollerSrcX = overlayWidth * 6;
                rollerSrcY = overlaySrcY;
                rollerWidth = cellWidth;
                rollerHeight = overlayHeight;
                iconSrcX = 120;
                iconSrcY = digitSrcY;
                iconWidth = 20;
                iconHeight = digitHeight;
                smallDigitSrcX = 0;
                smallDigitSrcY = overlaySrcY + overlayHeight * 3;
                smallDigitWidth = 12;
                smallDigitHeight = 14;
                bonusSrcX = smallDigitWidth * 10;
                bonusSrcY = smallDigitSrcY;
                bonusWidth = 16;
                bonusHeight = smallDigitHeight;
                spareSrcX = bonusSrcX + bonusWidth;
                spareSrcY = bonusSrcY;
                hudMarginX = 13;
                hudMarginY = 13;
                gridTop = stripHeight;
                cols = 8;
                rows = 12;
                rowStep = 28;
                gridBottom = 384;
                hudY = 403;
                scoreX = 108;
                levelY = hudY;
                hudLabelX = 128;
                levelX = 266;
                firstRowY = 16;
                firstCountX = 64;
                firstIconX = firstCountX - iconWidth;
                secondRowY = firstRowY;
                secondCountX = 136;
                secondIconX = secondCountX - iconWidth;
                thirdRowY = firstRowY;
                thirdCountX = 208;
                thirdIconX = thirdCountX - iconWidth;
                fourthRowY = firstRowY;
                fourthCountX = 280;
                fourthIconX = fourthCountX - iconWidth;
                boardWidth = cols * cellWidth + 4;
                boardHeight = gridBottom - gridTop;
                borderInset = -1;
                overlayOffset = -4;
                aimScale = 5;
                break;
            default:
                bubbleSrcX = 0;
                bubbleSrcY = 0;
                cellWidth = 24;
                cellHeight = 24;
                headerSrcX = 0;
                headerSrcY = 0;
                headerWidth = 192;
                headerHeight = 41;
                stripSrcX = 0;
                stripSrcY = 41;
                stripWidth = 192;
                stripHeight = 15;
                burstSrcX = cellWidth * 2;
                burstSrcY = cellHeight;
                burstWidth = cellWidth;
                burstHeight = cellHeight;
                burstFrames = 4;
                digitSrcX = 0;
                digitSrcY = cellHeight + burstHeight;
                digitWidth = 8;
                digitHeight = 13;
                panelSrcX = digitWidth * 10;
                panelSrcY = digitSrcY;
                panelWidth = 37;
                panelHeight = digitHeight;
                overlaySrcX = 0;
                overlaySrcY = digitSrcY + digitHeight;
                overlayWidth = 28;
                overlayHeight = 17;
                // By default 24 * 4 + 48 = 144: the wild frames sit right after the four burst
                // frames, which themselves start two cells into the second sheet row.
                wildSrcX = burstWidth * burstFrames + cellWidth * 2;
                wildSrcY = burstSrcY;
                wildWidth = cellWidth;
                wildHeight = cellHeight;
                rollerSrcX = overlayWidth * 6;
                rollerSrcY = overlaySrcY;
                rollerWidth = cellWidth;
                rollerHeight = overlayHeight;
                iconSrcX = 117;
                iconSrcY = digitSrcY;
                iconWidth = 17;
                iconHeight = digitHeight;
                smallDigitSrcX = 0;
                smallDigitSrcY = overlaySrcY + overlayHeight * 3;
                smallDigitWidth = 8;
                smallDigitHeight = 10;
                bonusSrcX = smallDigitWidth * 10;
                bonusSrcY = smallDigitSrcY;
                bonusWidth = smallDigitWidth * 2;
                bonusHeight = smallDigitHeight;
                spareSrcX = bonusSrcX + bonusWidth;
                spareSrcY = bonusSrcY;
                hudMarginX = 13;
                hudMarginY = 13;
                gridTop = stripHeight;
                cols = 8;
                rows = 12;
                rowStep = 20;
                gridBottom = 279;
                hudY = 298;
                scoreX = 77;
                levelY = hudY;
                hudLabelX = 145;
                levelX = 179;
                firstIconX = 39;
                firstRowY = 14;
                firstCountX = 55;
                secondIconX = 82;
                secondRowY = firstRowY;
                secondCountX = 98;
                thirdIconX = 125;
                thirdRowY = firstRowY;
                thirdCountX = 141;
                fourthIconX = 167;
                fourthRowY = firstRowY;
                fourthCountX = 183;
                boardWidth = cols * cellWidth + 4;
                boardHeight = gridBottom - gridTop;
                borderInset = -1;
                overlayOffset = -3;
                aimScale = 5;
                break;
        }
        // Centres the grid: on a 240-pixel-wide screen gridLeft is 120 - 96 + 12 = 36 and
        // gridRight 36 + 24 * 7 = 204.
        gridLeft = AppCanvas.screenWidth / 2 - cellWidth * cols / 2 + cellWidth / 2;
        gridRight = gridLeft + cellWidth * (cols - 1);
    }
    
    
    /**
     * Allocates the per-cell search arrays at the static cols by rows size. Images, the scene and
     * the grid itself are built later by init and loadLevelData.
     */
    public LevelScreen(GameMenu gameMenu)
    {
        super(gameMenu);
        anchorCache = new int[cols][rows];
        visited = new boolean[cols][rows];
        neighbor = new int[2];
        keyHistory = new int[8];
        // onKeyPressed compares keyHistory with this eight-code sequence on every press.
        unlockCode = new int[] { 49, 51, 57, 55, 52, 50, 54, 56 };
        spareCells = new int[4];
        setCommands(null);
    }
    
    
    /**
     * Cuts bubble bodies, shine overlays and the wild bubble out of the shared sheet into the
     * static arrays; it must run before createBubble. Bodies are read one cell at a time left to
     * right, wrapping to the next cell row at the sheet's right edge.
     */
    public static void loadSprites()
    {
        Image sheet = loadBubbleSheet();
        
        int bubbleFrameX = bubbleSrcX;
        int bubbleFrameY = bubbleSrcY;
        bubbleAnims = new Animation[11];
        int i;
        for(i=0; i<10;i++)
        {
            bubbleAnims[i] = new Animation(sheet, bubbleFrameX, bubbleFrameY, cellWidth, cellHeight, 1);
            bubbleFrameX += cellWidth;
            if(bubbleFrameX >= sheet.getWidth())
            {
                bubbleFrameY += cellHeight;
                bubbleFrameX=0;
            }
        }
        
        bubbleFrameX = overlaySrcX;
        bubbleFrameY = overlaySrcY;
        shineAnims = new Animation[10];
        
        for(i=0; i<9;i++)
        {
            shineAnims[i] = new Animation(sheet, bubbleFrameX, bubbleFrameY, overlayWidth, overlayHeight, 2);
            shineAnims[i].setFrameDelay(2);
            bubbleFrameX += 2*overlayWidth;
            // An overlay row is 6 * overlayWidth wide, three two-frame overlays, so the fourth
            // overlay starts the next row.
            if(bubbleFrameX >= 6*overlayWidth)
            {
                bubbleFrameY += overlayHeight;
                bubbleFrameX=0;
            }
        }
        
        wildBubbleAnim = new Animation(sheet, wildSrcX, wildSrcY, wildWidth, wildHeight, 2);
    }
    
    
    /**
     * Ends the round with one life fewer. Message code 53 deals a new bubble through
     * onSpriteRemoved, while 56 runs the high-score check and closes. onStart begins a game with
     * lives at 0, so the first loss there takes it to -1 and shows Game Over.
     */
    private final void loseLife()
    {
        if(currentSprite != null)
        {
            currentSprite.terminate();
        }
        // resetBoardSprite puts the board back at boardY, so the top it had reached off screen is
        // restored afterwards.
        int original = boardSprite.getTop();
        this.resetBoardSprite();
        boardSprite.setTop(original);
        addLives(-1);
        if(lives >= 0)
        {
            showMessage("Life Lost",(short)53, 48);
        }
        else
        {
            showMessage("Game Over",(short)56, 48);
        }
    }
    
    
    /**
     * Launches the launcher bubble along the aim. The mover gets the sine and the negated cosine
     * of aimRadians under keys 1105022 and 1105023, so angle 0 gives 0 and -fixedOne, straight up;
     * gridLeft and gridRight become its fixed-point bounds. The snap state of the previous shot is
     * cleared first, because stepShot and the contact checks read it.
     */
    private final void fireShot()
    {
        mode = 2;
        hitType = -1;
        powerCursor = -1;
        snapRow = -1;
        minColumn = Integer.MIN_VALUE;
        maxColumn = Integer.MAX_VALUE;
        driftDirection = 0;
        shotMover = new BoundedMover(currentSprite);
        shotMover.setValue(1105022, AppCanvas.fixedSin(aimRadians));
        shotMover.setValue(1105023, 0 - AppCanvas.fixedCos(aimRadians));
        shotMover.setValue(10220220, moveSpeedFixed);
        shotMover.setValue(1105024, AppCanvas.intToFixed(gridLeft));
        shotMover.setValue(1105025, AppCanvas.intToFixed(gridRight));
        currentSprite.setAnchorStart(shotMover);
        currentSprite.listener = this;
        currentSprite.position[0] = aimX;
        currentSprite.position[1] = aimY;
        // A cycled-in power-up was already taken from powerCounts by cyclePowerUp; clearing
        // powerCursor keeps that charge spent.
        switch (this.currentType) {
            case 6:  
            case 8:  
            case 9:  
            case 10: 
                powerCursor = -1;
                // a power-up was swapped in: the displaced bubble comes back next
                if (loadedType != currentType) {
                    queuedTypes.insertElementAt(new Integer(loadedType), 0); 
                }
                break;
            default:
                break;
        }
    }

    
    /**
     * Used for the first bubble of a level. It slides in from left of the grid, and tag 55 hands
     * over to readyToFire when it arrives.
     */
    private final void startNewBubble()
    {
        // Mode 8 ignores keys until the slider delivers the bubble and tag 55 runs readyToFire.
        // The redraw and viewport calls come first, so the screen is repainted and clipped to the
        // grid again.
        mode = 8;
        markFullRedraw();
        applyViewport();
        
        this.currentType = this.nextBubbleType();
        loadedType = currentType;
        currentSprite = createBubble(currentType);
        
        // The bubble starts with its right edge on gridLeft at the launcher's height, then slides
        // right to aimX.
        this.currentSprite.position[1] = aimY;
        currentSprite.setRight(gridLeft);
        currentSprite.setDelay((short) 55);
        
        this.addChild(this.currentSprite);
        
        ComponentBase lu = new Slider(currentSprite, 15);
        lu.setValue(3, 6);
        lu.setValue(0, aimX);
        lu.setValue(10220222, 0);
        lu.setValue(4, 9);
        currentSprite.setAnchorStart(lu);
        
        this.currentSprite.listener = this;
        
        this.buildNextPreview();
    }
    
    
    /**
     * The preview bubble's type is read back from the delay createBubble gave it, so that delay
     * must not change before this point. Retagging it 55 makes the slider's end call
     * readyToFire.
     */
    private final void loadNextBubble()
    {
        // Mode 9, like 8, ignores keys, so nothing can fire until the slider ends and readyToFire
        // runs.
        applyViewport();
        mode = 9;
        this.currentSprite = this.nextSprite;
        this.currentType = this.currentSprite.getDelay();
        loadedType = this.currentType;
        currentSprite.setDelay((short) 55);
        
        ComponentBase slider = new Slider(currentSprite, 15);
        slider.setValue(3, 6);
        slider.setValue(0, aimX);
        slider.setValue(10220222, 0);
        slider.setValue(4, 9);
        this.currentSprite.setAnchorStart(slider);
        this.currentSprite.listener = this;
        this.buildNextPreview();
    }
    
    
    /**
     * Starts the end-of-round chain. Timers then repeat clearBottomRow row by row up to row 0,
     * show message 61, shake the board, and pop the remaining bubbles one per update in mode 11
     * before loseLife.
     */
    private final void collapseBoard()
    {
        // Stops timers and the board's shake mover, and drops both the preview and the launcher
        // bubble off screen before the first row is cleared.
        stopTimers();
        boardSprite.setLeft(boardX);
        boardSprite.setAnchorStart(null);
        dropNextPreview();
        dropOff(currentSprite);
        mode = 6;
        clearBottomRow();
    }
    
    
    /**
     * Keeps the current mode so a No answer can restore it, then switches to mode 14, in which
     * onKeyPressed and onSpritePointer handle only the two answers. Yes is tagged 69 at the bottom
     * right and No 70 at the bottom left; with GameMenu.useMarkers the labels get '# ' and '* '
     * prefixes.
     */
    private final void showQuitDialog()
    {
        savedMode = mode;
        mode = 14;
        quitGroup = new ComponentGroup(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        GameBase.addTextSprite(quitGroup, 
            "Are you sure you want to quit this game?", (short)0, 0);
        
        Sprite yesOption = GameBase.addTextSprite(quitGroup, 
            (GameMenu.useMarkers ? new StringBuffer().append("# ").append(this.menu.lookupProperty("M_YES")).toString() : 
            this.menu.lookupProperty("M_YES")), (short)69, 0);  
        
        yesOption.setBottom(AppCanvas.screenHeight);
        yesOption.setRight(AppCanvas.screenWidth);
        yesOption.listener = this;
        
        Sprite noOption = GameBase.addTextSprite(quitGroup, 
            (GameMenu.useMarkers ? new StringBuffer().append("* ").append(this.menu.lookupProperty("M_NO")).toString() : 
            this.menu.lookupProperty("M_NO")), (short)70, 0);
        noOption.setBottom(AppCanvas.screenHeight);
        noOption.setLeft(0);
        noOption.listener = this;
        
        this.addChild(this.quitGroup);
        borderGroup.repaintCounter = 804001;
        hudGroup.repaintCounter = 804001;
    }
    
    
    /**
     * Detaches both of the board's movers, puts it back at its home position and clears its event
     * timer and listener, so the board sends no more callbacks here.
     */
    private final void resetBoardSprite()
    {
        boardSprite.setAnchorEnd(null);
        boardSprite.setAnchorStart(null);
        boardSprite.setTop(boardY);
        boardSprite.setLeft(boardX);
        boardSprite.setEventTimer((short) 0, (byte) 0);
        
        this.boardSprite.listener = null;
    }
    
    
    /**
     * Removes the level-select group; onSpriteRemoved calls it when the confirmed level label (tag
     * 67) expires.
     */
    private final void dismissDialog()
    {
        levelSelectGroup.terminate();
        levelSelectGroup = null;
    }
    
    
    /**
     * Builds four two-digit counters with icon frames 0-3 in powerCounts order, a three-digit
     * level counter and a six-digit score counter, all in hudGroup at priority 500. refreshScores
     * writes their values, so this must run before refreshScores is first called.
     */
    private final void buildHudCounters()
    {
        panelSprite = new Sprite(panelAnim);
        displayA = new ScoreDisplay(2, digitAnim);
        displayA.setBottom(firstRowY);
        displayA.setLeft(firstCountX);
        displayA.priority = 500;
        hudGroup.addChild(displayA);
        firstIcon = new Sprite(new Animation(iconAnim.getFrame(0)));
        firstIcon.setLeft(firstIconX);
        firstIcon.setBottom(firstRowY);
        firstIcon.priority = 500;
        hudGroup.addChild(firstIcon);
        displayB = new ScoreDisplay(2, digitAnim);
        displayB.setBottom(secondRowY);
        displayB.setLeft(secondCountX);
        displayB.priority = 500;
        hudGroup.addChild(displayB);
        secondIcon = new Sprite(new Animation(iconAnim.getFrame(1)));
        secondIcon.setLeft(secondIconX);
        secondIcon.setBottom(secondRowY);
        secondIcon.priority = 500;
        hudGroup.addChild(secondIcon);
        displayC = new ScoreDisplay(2, digitAnim);
        displayC.setBottom(thirdRowY);
        displayC.setLeft(thirdCountX);
        displayC.priority = 500;
        hudGroup.addChild(displayC);
        thirdIcon = new Sprite(new Animation(iconAnim.getFrame(2)));
        thirdIcon.setLeft(thirdIconX);
        thirdIcon.setBottom(thirdRowY);
        thirdIcon.priority = 500;
        hudGroup.addChild(thirdIcon);
        displayD = new ScoreDisplay(2, digitAnim);
        displayD.setBottom(fourthRowY);
        displayD.setLeft(fourthCountX);
        displayD.priority = 500;
        hudGroup.addChild(displayD);
        fourthIcon = new Sprite(new Animation(iconAnim.getFrame(3)));
        fourthIcon.setLeft(fourthIconX);
        fourthIcon.setBottom(fourthRowY);
        fourthIcon.priority = 500;
        hudGroup.addChild(fourthIcon);
        displayF = new ScoreDisplay(3, digitAnim);
        displayF.setBottom(levelY);
        displayF.setLeft(levelX);
        displayF.priority = 500;
        hudGroup.addChild(displayF);
        displayE = new ScoreDisplay(6, digitAnim);
        displayE.setBottom(hudY);
        displayE.setLeft(scoreX);
        displayE.priority = 500;
        hudGroup.addChild(displayE);
    }
    
    
    /**
     * Runs on each advance of the shot in mode 2. Reaching the top of the grid forces a snap into
     * row 0; otherwise the side and row contact tests steer the shot. Flag 512 marks a row snap
     * and 32768 a column lock, and only with both set is the bubble stored in bubbleGrid at the
     * cell under its centre.
     */
    private final void stepShot()
    {
        if (currentSprite.getTop() < gridTop + scrollOffset) {
            snapToRow(aimTrace[0], 0);
        }
        if (!currentSprite.hasFlag(32768)) {
            checkSideContact();
        }
        // After a new row contact the side test runs again, because the row snap may have set new
        // column limits.
        if (!currentSprite.hasFlag(512) && checkRowContact() && !currentSprite.hasFlag(32768)) {
            checkSideContact();
        }
        // A first contact with a blocker (tag 8) is forgotten, so the next bubble touched decides
        // the colour a type 8 shot clears.
        if (hitType == 8) {
            hitType = -1;
        }
        // the bubble has settled into a cell
        if (currentSprite.hasFlag(512) && currentSprite.hasFlag(32768)) {
            currentSprite.setAnchorStart(null);
            // Grid bubbles carry type + 1 as their tag, which is what the matching code compares.
            currentSprite.setDelay((short) (currentType + 1));
            cellRC = cellFromScreen(currentSprite.position[0], currentSprite.position[1]);
            bubbleGrid[cellRC[0]][cellRC[1]] = currentSprite;
            currentSprite.userData = new int[] { cellRC[0], cellRC[1] };
            currentSprite.listener = null;
            // Layer row + 25 keeps lower rows above higher ones, matching placeBubble.
            currentSprite.priority = cellRC[1] + 25;
            sortChildren();
            redrawBubble(currentSprite);
            clearActiveBubble();
            scoreGain = 0;
            // resolveHit returns false only when nothing was removed and no effect was started.
            // Only then is the turn ended here; otherwise the burst or roller callbacks end it.
            if (!resolveHit(cellRC[0], cellRC[1])) {
                redrawRowsFrom(cellRC[1] - 1);
                if (bottomRowFilled()) {
                    collapseBoard();
                } else {
                    loadNextBubble();
                }
            }
        }
    }
    
    
    /**
     * Recomputes every cell probe from the shot's cached edges and previous position. Each probe
     * is a new array, so references kept across calls stay unchanged. driftDirection changes only
     * when the left edge moved sideways, so a purely vertical step keeps the last direction.
     */
    private final void updateAimTrace()
    {
        int left = currentSprite.getCachedLeft();
        int right = currentSprite.getCachedRight();
        int top = currentSprite.getCachedTop();
        int bottom = currentSprite.getCachedBottom();
        cellRC = cellFromScreen(currentSprite.position[0], currentSprite.position[1]);
        aimTrace = cellFromScreen(currentSprite.position[0], top);
        aimLeft = cellFromScreen(left, top);
        aimRight = cellFromScreen(right, top);
        rightEdgeCell = cellFromScreen(right, top);
        leftEdgeCell = cellFromScreen(left, top);
        bottomRightCell = cellFromScreen(right, bottom);
        bottomLeftCell = cellFromScreen(left, bottom);
        prevLeftCell = cellFromScreen(currentSprite.getPrevLeft(), top);
        aimRight2 = cellFromScreen(currentSprite.getPrevRight(), top);
        aimLimit = cellFromScreen(currentSprite.position[0], currentSprite.getPrevTop());
        if (left < currentSprite.getPrevLeft()) {
            driftDirection = -1;
        } else if (left > currentSprite.getPrevLeft()) {
            driftDirection = 1;
        }
    }
    
    
    /**
     * Builds the lasting scene children once, from init: the board sprite showing backImage (tag
     * 52), the aim arrow, the side borders and the HUD. The aim origin is the centre of column
     * cols / 2 - 1 in the last row; by default that is gridLeft + 72 + 12 = gridLeft + 84, the
     * horizontal screen centre, at y 15 + 12 + 220 = 247.
     */
    private final void buildScene()
    {
        backImage = AppCanvas.createTiledImage(boardWidth, boardHeight, 0);
        backGraphics = backImage.getGraphics();
        clearScreen();
        boardX = (AppCanvas.screenWidth - backImage.getWidth()) / 2;
        boardY = gridTop;
        boardSprite = new Sprite(new Animation(backImage));
        boardSprite.setTop(boardY);
        boardSprite.setLeft(boardX);
        boardSprite.setDelay((short) 52);
        boardSprite.priority = 10;
        addChild(boardSprite);
        aimGroup = new ComponentGroup();
        int scale = aimScale;
        aimLines = new TriangleShape[3];
        // The two shaft triangles share a diagonal and together fill a rectangle 2 * scale wide
        // and 6 * scale + 1 tall above the origin; the head sits on top of it, 6 * scale wide and
        // 3 * scale tall.
        TriangleShape lowerShaft = new TriangleShape(-scale, 0, -scale, -scale * 6 - 1, scale, 0);
        lowerShaft.setColor(HIGHLIGHT_COLORS);
        aimLines[0] = lowerShaft;
        aimGroup.addChild(new Sprite(new Animation(lowerShaft)));
        TriangleShape upperShaft = new TriangleShape(scale, -scale * 6 - 1, -scale, -scale * 6 - 1, scale, 0);
        upperShaft.setColor(HIGHLIGHT_COLORS);
        aimLines[1] = upperShaft;
        aimGroup.addChild(new Sprite(new Animation(upperShaft)));
        TriangleShape head = new TriangleShape(-scale * 3, -scale * 6, 0, -scale * 9, scale * 3, -scale * 6);
        head.setColor(HIGHLIGHT_COLORS);
        aimLines[2] = head;
        aimGroup.addChild(new Sprite(new Animation(head)));
        for (int i = 0; i < aimLines.length; i++) {
            aimLines[i].setRotation(0);
        }
        aimGroup.priority = 15;
        aimX = cellCenter(cols / 2 - 1, rows - 1)[0];
        aimY = cellCenter(cols / 2 - 1, rows - 1)[1];
        aimGroup.position[0] = aimX;
        aimGroup.position[1] = aimY;
        // Resting x of the preview bubble, next to the left end of the grid.
        nextBubbleX = gridLeft + 18;
        aimXFixed = AppCanvas.intToFixed(aimX);
        aimYFixed = AppCanvas.intToFixed(aimY);
        addChild(aimGroup);
        borderGroup = new ComponentGroup();
        Sprite leftBorder = new Sprite(borderSpriteL);
        // Each border starts half a cell outside the outer column centres, that is at the grid's
        // edge.
        leftBorder.setRight(gridLeft - cellWidth / 2);
        leftBorder.setTop(0);
        borderGroup.addChild(leftBorder);
        Sprite rightBorder = new Sprite(borderSpriteR);
        rightBorder.setLeft(gridRight + cellWidth / 2);
        rightBorder.setTop(0);
        borderGroup.addChild(rightBorder);
        borderGroup.priority = 100;
        addChild(borderGroup);
        hudGroup = new ComponentGroup();
        buildPanel();
        Sprite header = new Sprite(headerAnim);
        header.priority = 100;
        header.setTop(gridBottom);
        header.position[0] = AppCanvas.screenWidth / 2;
        hudGroup.addChild(header);
        hudGroup.priority = 100;
        addChild(hudGroup);
        buildHudCounters();
    }
    
    
    /**
     * Level-select step up, capped at maxLevel. The label shows levelIdx + 1 and is re-centred,
     * since a longer number changes its width.
     */
    private final void raiseLevel()
    {
        levelIdx++;
        if(levelIdx > maxLevel) levelIdx = maxLevel;
        
        levelLabel.setText(String.valueOf(levelIdx+1));
        levelSprite.getStage().updateBounds();
        levelSprite.position[0] = AppCanvas.screenWidth/2;
    }
    
    
    /**
     * Removes the quit dialog and repaints the whole screen inside the grid viewport.
     */
    private final void closeQuitDialog()
    {
        applyViewport();
        markFullRedraw();
        quitGroup.hide();
        quitGroup.terminate();
        quitGroup = null;
        menu.refreshView();
    }
    
    
    /**
     * Mode 11 makes update burst one random bubble per call; when the last burst is removed, timer
     * 62 leads to loseLife.
     */
    private final void startClearing()
    {
        mode = 11;
    }
    
    
    /**
     * Each call gives the current bottom row the doom look and repaints it and the rows above into
     * backImage, and arms a timer to repeat one row higher. When lastRow drops below
     * 0, the timer 61 takes over.
     */
    private final void clearBottomRow()
    {
        aimGroup.hide();
        if (lastRow < 0) {
            startMessageTimer(24, 61);
        } else {
            for (int i = 0; i < cols; i++) {
                if (bubbleGrid[i][lastRow] != null) {
                    // eraseSprite clears the old image from backImage, so redrawRowsFrom then
                    // paints the row with its new look and not over the old one.
                    setBubbleType(bubbleGrid[i][lastRow], 7);
                    eraseSprite(bubbleGrid[i][lastRow]);
                }
            }
            redrawRowsFrom(lastRow - 1);
            boardSprite.setEventTimer((short) 4, (byte) 2);
            boardSprite.listener = this;
            lastRow--;
        }
    }
    
    
    /**
     * Builds a level from its number when no stored map is read. Seeding randomSeed with levelIdx
     * gives the same layout each time the level is played. Chains start at the first free cell
     * found near the top and grow by random steps left, right or down; level index 45 gives 45 /
     * 20 = 2 chains aiming at 45 / 10 = 4 bubbles each, fewer when blocked.
     */
    private final void generateLevel()
    {
        randomSeed.setSeed(levelIdx);
        int[] cell = new int[2];
        int chains = levelIdx / 20;
        int chainLength = levelIdx / 10;
        int color = randomInt(6);
        for (int c = 0; c < chains; c++) {
            int startCol = randomInt(cols - 1);
            int row = 0;
            color++;
            color %= 6;
            int col = startCol;
            // find a free cell in the top rows to start a chain
            while (bubbleGrid[col][row] != null && row < lastRow - 2) {
                col++;
                // Wraps at the end of the row; odd rows stop one column early because they hold
                // one cell fewer.
                if (col >= cols || row % 2 == 1 && col >= cols - 1) {
                    col = 0;
                }
                // Back at the starting column means the row was full, so the search moves down a
                // row.
                if (col == startCol) {
                    row++;
                }
            }
            // No free cell above lastRow - 2: setting c to chains ends this and all remaining
            // chains.
            if (row >= lastRow - 2) {
                c = chains;
            } else {
                placeBubble(col, row, color);
                int growing = 1;
                int placed = 0;
                while (growing != 0) {
                    cell[0] = col;
                    cell[1] = row;
                    // Directions are tried starting from a random one; dir advances before the
                    // blocked test, so the loop gives up after all four have failed.
                    int firstDir = randomInt(4);
                    int dir = firstDir;
                    boolean blocked;
                    do {
                        switch (dir) {
                            case 0:
                                cell[0] = col - 1;
                                break;
                            case 1:
                                cell[0] = col + 1;
                                break;
                            case 2:
                                lowerLeft(col, row);
                                cell[0] = neighbor[0];
                                cell[1] = neighbor[1];
                                break;
                            case 3:
                                lowerRight(col, row);
                                cell[0] = neighbor[0];
                                cell[1] = neighbor[1];
                                break;
                            default:
                                break;
                        }
                        dir++;
                        dir %= 4;
                        // A step is blocked outside the row, past the last cell of an odd row,
                        // within two rows of lastRow, or on an occupied cell.
                        blocked = cell[0] < 0 || cell[0] >= cols || cell[1] % 2 == 1 && cell[0] >= cols - 1 || cell[1] >= lastRow - 2
                                || bubbleGrid[cell[0]][cell[1]] != null;
                    } while (blocked && dir != firstDir);
                    if (blocked) {
                        growing = 0;
                        continue;
                    }
                    col = cell[0];
                    row = cell[1];
                    if (randomInt(levelIdx / 30) != 0) {
                        color++;
                        color %= 5;
                    }
                    placeBubble(col, row, color);
                    // Below chainLength the chain keeps growing; after that each further step
                    // happens with even odds.
                    if (++placed < chainLength) {
                        continue;
                    }
                    if (randomInt(2) == 0) {
                        continue;
                    }
                    growing = 0;
                }
            }
        }
        // Past level index 125 some bubbles below row 0 become specials with odds of 1 in max(225
        // - levelIdx, 20): 1 in 75 at index 150 and 1 in 20 from 205 on. Each new tag is the new
        // type + 1, as placeBubble would set it.
        if (levelIdx > 125) {
            for (int row = 1; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int chance = Math.max(225 - levelIdx, 20);
                    if (bubbleGrid[col][row] != null && randomInt(chance) == 0) {
                        switch (randomInt(5)) {
                            case 0:
                                setBubbleType(bubbleGrid[col][row], 6);
                                bubbleGrid[col][row].setDelay((short) 7);
                                break;
                            case 1:
                                setBubbleType(bubbleGrid[col][row], 7);
                                bubbleGrid[col][row].setDelay((short) 8);
                                break;
                            case 2:
                                setBubbleType(bubbleGrid[col][row], 8);
                                bubbleGrid[col][row].setDelay((short) 9);
                                break;
                            case 3:
                                setBubbleType(bubbleGrid[col][row], 9);
                                bubbleGrid[col][row].setDelay((short) 10);
                                break;
                            default:
                                setBubbleType(bubbleGrid[col][row], 10);
                                bubbleGrid[col][row].setDelay((short) 11);
                                break;
                        }
                    }
                }
            }
        }
        // Repaints the whole grid into backImage, top row first.
        redrawRowsFrom(0);
    }
    
    
    /**
     * Covers backImage with tileImage from the top left, row by row; anchor 20 is Graphics.TOP |
     * Graphics.LEFT. With a clip set by restoreBackground only the clipped area changes.
     */
    private final void tileBackground()
    {
        int y = 0;
        int x = 0;
        while (y < backImage.getHeight()) {
            for (; x < backImage.getWidth(); x += tileImage.getWidth()) {
                backGraphics.drawImage(tileImage, x, y, 20);
            }
            y += tileImage.getHeight();
            x = 0;
        }
    }
    
    
    /**
     * Draws from the level generator's seeded randomSeed, unlike AppCanvas.randomInt. max must be
     * above zero, since % 0 throws ArithmeticException.
     */
    private final int randomInt(int max)
    {
        return Math.abs(randomSeed.nextInt()) % max;
    }
    
    
    /**
     * Tag (type + 1) of the bubble at a cell, or -1 when the cell is outside the grid or empty;
     * the contact checks treat any value of 0 or more as a hit.
     */
    private final int getColorAt(int col, int row)
    {
        return inBoardAt(col, row, false)?bubbleGrid[col][row].getDelay():-1;
    }
    
    
    /**
     * Highest column index for the row in pos[1]: cols - 1 on even rows, cols - 2 on the shorter
     * odd rows.
     */
    private final int lastColumn(int[] pos)
    {
        return pos[1] 
            % 2 == 0?cols - 1:cols - 2;
    }
    
    
    /**
     * The body child is tagged 59 and the overlay child 58. setBubbleType and switchToType10 find
     * the children by these tags. Layer rows+25 puts a new bubble above every grid row, since grid
     * rows use row+25.
     */
    public static final ComponentGroup createBubble(int type)
    {
        ComponentGroup bubble = new ComponentGroup();
        // Flag 8192 starts clear; placeBubble sets it for type 9, and the landing callback reads
        // it.
        bubble.setFlag(8192, false);
        Sprite body = new Sprite(type == 10 ? wildBubbleAnim : bubbleAnims[type]);
        body.setDelay((short) 59);
        bubble.addChild(body);
        // Overlay index: types 6, 8 and 10 use 7, type 9 uses 8, and the rest use their own index.
        // This matches setBubbleType and keeps within the nine shineAnims.
        int overlay = type != 10 && type != 6 ? type == 9 ? 8 : type == 8 ? 7 : type : 7;
        Sprite shine = new Sprite(shineAnims[overlay].copy());
        shine.setTop(body.getBottom() + overlayOffset);
        shine.setDelay((short) 58);
        shine.priority = 1;
        bubble.addChild(shine);
        // The group's tag is the plain type while it waits to be fired; placeBubble and stepShot
        // raise it to type + 1 when it joins the grid, and loadNextBubble reads it back while it
        // is still the type.
        bubble.setDelay((short) type);
        // Both snap flags start clear; snapToRow and snapToColumn set them during flight.
        bubble.setFlag(32768, false);
        bubble.setFlag(512, false);
        bubble.priority = rows + 25;
        if (hitBox != null) {
            bubble.getStage().setFrameBox(hitBox);
        }
        return bubble;
    }
    
    
    /**
     * A popup with lifetime 32767 that moves off by floatAway; being tagged 68, it goes when the
     * next message opens.
     */
    private final Sprite spawnScorePopup(int x, int y, int score)
    {
        Sprite popup = createPopup(x, y, score, 32767);
        floatAway(popup);
        return popup;
    }
    
    
    /**
     * Adds a four-digit score counter centred on a point; delay is its lifetime in update ticks,
     * after which it is removed.
     */
    private final Sprite createPopup(int x, int y, int value, int delay)
    {
        ScoreDisplay npc = new ScoreDisplay(x, y, 4, smallDigitAnim);
        npc.setAlignment(1);  
        npc.setLeadingZeroMode(2); 
        npc.priority = 250;
        npc.setValue(value);
        npc.setLifetime((short) delay);
        npc.setFlag(1024, true);
        this.addChild(npc);
        return npc;
    }
    
    
    /**
     * Loads the sheet once and caches it in the static field. If loading fails the result is null
     * and the next call tries again.
     */
    public static Image loadBubbleSheet()
    {
        if (bubbleSheet == null) {
            try {
                bubbleSheet = GameMenu.loadImage2("hoodies.png");
            } catch (Exception e) {}
        }
        return bubbleSheet;
    }
    
    
    /**
     * Forgets the shot and its mover once it has settled into the grid.
     */
    private final void clearActiveBubble()
    {
        currentSprite = null;
        shotMover = null;
    }
    
    
    /**
     * Removes a bomb together with its neighbours, chaining through further bombs via
     * collectBlast. Blockers (tag 8) score 25, bombs nothing and the rest 10, so a bomb with four
     * ordinary neighbours and one blocker scores 4 * 10 + 25 = 65, shown at the bomb.
     */
    private final void explodeBomb(int col, int row)
    {
        Vector blast = new Vector(10);
        Sprite center = bubbleGrid[col][row];
        clearVisited();
        collectBlast(col, row, blast, 0);
        scoreGain = 0;
        Enumeration e = blast.elements();
        while (e.hasMoreElements()) {
            switch (((Sprite) e.nextElement()).getDelay()) {
                case 8:
                    scoreGain += 25;
                    continue;
                case 11:
                    continue;
                default:
                    scoreGain += 10;
                    continue;
            }
        }
        removeBubbles(blast);
        addScore(scoreGain);
        createPopup(center.position[0], center.position[1], scoreGain, 24);
    }
    
    
    /**
     * Removes the special bubble at col,row and every grid bubble whose tag equals type, scoring
     * 10 with a popup for each. type is a tag, type + 1; a value of -1 matches nothing, so only
     * the special bubble goes.
     */
    private final void popColorGroup(int col, int row, int type)
    {
        Vector matches = new Vector(10);
        matches.addElement(bubbleGrid[col][row]);
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                if (bubbleGrid[c][r] != null && bubbleGrid[c][r].getDelay() == type) {
                    matches.addElement(bubbleGrid[c][r]);
                    createPopup(bubbleGrid[c][r].position[0], bubbleGrid[c][r].position[1], 10, 24);
                    addScore(10);
                }
            }
        }
        removeBubbles(matches);
    }
    
    
    /**
     * Gathers the blast into blast without duplicates. At depth 0 the cell is marked visited and
     * its six neighbours are added at depth 1, where the walk stops unless the neighbour is itself
     * a bomb. visited keeps a bomb from being expanded twice, and isOccupiedCheck skips cells
     * already visited.
     */
    private final void collectBlast(int col, int row, Vector blast, int depth)
    {
        if (!blast.contains(bubbleGrid[col][row])) {
            blast.addElement(bubbleGrid[col][row]);
        }
        // a neighbouring bomb restarts the blast from its own cell
        if (depth > 0 && bubbleGrid[col][row].getDelay() == 11) {
            collectBlast(col, row, blast, 0);
        } else if (depth != 1 && !visited[col][row]) {
            visited[col][row] = true;
            upperLeft(col, row);
            if (isOccupiedCheck(neighbor[0], neighbor[1])) {
                collectBlast(neighbor[0], neighbor[1], blast, depth + 1);
            }
            upperRight(col, row);
            if (isOccupiedCheck(neighbor[0], neighbor[1])) {
                collectBlast(neighbor[0], neighbor[1], blast, depth + 1);
            }
            lowerLeft(col, row);
            if (isOccupiedCheck(neighbor[0], neighbor[1])) {
                collectBlast(neighbor[0], neighbor[1], blast, depth + 1);
            }
            lowerRight(col, row);
            if (isOccupiedCheck(neighbor[0], neighbor[1])) {
                collectBlast(neighbor[0], neighbor[1], blast, depth + 1);
            }
            if (isOccupiedCheck(col - 1, row)) {
                collectBlast(col - 1, row, blast, depth + 1);
            }
            if (isOccupiedCheck(col + 1, row)) {
                collectBlast(col + 1, row, blast, depth + 1);
            }
        }
    }
    
    
    /**
     * Paints a grid bubble into backImage at its board-relative position and hides the live
     * sprite, so from then on the board image shows it. With spread set it also repaints the
     * bubbles below it, recursively, since lower rows overlap the bottom of upper ones and must
     * stay on top.
     */
    private final void redrawActor(Sprite lf, boolean spread)
    {
        int[] rc = (int[])lf.userData;
        // First frame, paused, so the baked image does not depend on where the animation had
        // reached.
        resetAnimations(lf);
        lf.showPermanently();
        lf.paintBlinking(0 - boardX, 0 - boardY - scrollOffset, backGraphics);
        lf.hide();
        if (spread) {
            lowerLeft(rc[0], rc[1]);
            if (inBoardAt(neighbor[0],
                neighbor[1], false))
                redrawActor(bubbleGrid[neighbor[0]][neighbor[1]], true);
            lowerRight(rc[0], rc[1]);
            if (inBoardAt(neighbor[0],
                neighbor[1], false))
                redrawActor(bubbleGrid[neighbor[0]][neighbor[1]], true);
        }
    }
    
    
    /**
     * Fills the grid from a text map with one line per row from row 0. '0'-'9' and 'A' (10) place
     * a bubble of that type in the next column, '-' leaves the column empty, and other characters
     * are skipped without using a column. An empty line or reaching rows lines ends the read.
     */
    private final void parseLevelText(String mapStr)
    {
        int x = gridLeft, y = gridTop + cellHeight / 2;
        for (int i = 0; i < cols; i++) {
            for (int k = 0; k < rows; k++) {
                bubbleGrid[i][k] = null;
            }
        }
        
        // levels that use colour 5 keep their colours; others get one colour replaced by 5
        boolean srLevel 
            = mapStr.indexOf('5') >= 0;
        
        int rank = 0; 
        
        for (int i = 0; i < mapStr.length() && rank < rows; i++) {
            char c = mapStr.charAt(i);
            if(c == '\n') break;
            
            int pos = 0; 
            // The inner loop consumes the rest of the line and stops on its newline, which the
            // outer loop's increment then steps past.
            for (; c != '\n'; c = mapStr.charAt(i)) {
                if (c >= '0' && c <= '9' || c == 'A') {
                    int val;
                    if (c == 'A') {
                        val = 10;
                    } else {
                        val = c - '0';
                    }
                    // Example: levelIdx 9 gives 9 % 7 = 2, so every '2' in the map becomes type 5.
                    if (!srLevel && val == levelIdx % 7) {
                        val = 5;
                    }
                    placeBubble(pos, rank, val);
                    x += cellWidth;
                    pos++;
                } else if (c == '-') {
                    x += cellWidth;
                    pos++;
                }
                i++;
            }
            
            y += rowStep;
            x = gridLeft;
            
            rank++;
            if(rank % 2 == 1)
            {
                x += cellWidth/2;
            }
        }
    }
    
    
    /**
     * Starts a burst for each listed bubble and repaints the grid without them. Mode 3 makes the
     * removal of the last burst continue the turn in onSpriteRemoved case 54.
     */
    private final void removeBubbles(Vector vec2kill)
    {
        mode = 3;
        for (Enumeration e = vec2kill.elements(); e.hasMoreElements();) {
            popBubble((Sprite)e.nextElement());
        }
        redrawRowsFrom(0);
    }
    
    
    /**
     * Appends each element of fromVec that toVec does not hold yet, so toVec never gets a
     * duplicate.
     */
    private final void mergeVectors(Vector fromVec, Vector toVec)
    {
        for (Enumeration e = fromVec.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (toVec.indexOf(o) == -1)
                toVec.addElement(o);
        }
    }
    
    
    /**
     * An occupied cell inside the grid that the current search has not visited yet.
     */
    private final boolean isOccupiedCheck(int col, int row)
    {
        return inBoardAt(col, row, true);    
    }
    
    
    // anchorCache: -1 unknown, 0 loose, 1 connected to the top row
    private final boolean hasAnchor(int col, int row, Vector list, int depth)
    {
        boolean res;
        // Outside the grid there is no anchor.
        if (col >= 0 && col < cols && row >= 0 && row < rows) {
            switch (anchorCache[col][row]) {
                case 0:
                    res = false;
                    break;
                case 1:
                    res = true;
                    break;
                default:
                    // A cell already on the current path counts as unanchored for this branch
                    // only; nothing is cached, so another route may still reach the top.
                    if (visited[col][row]) {
                        res = false;
                        break;
                    }
                    if (bubbleGrid[col][row] == null) {
                        anchorCache[col][row] = 0;
                        res = false;
                        break;
                    }
                    if (row == 0) {
                        anchorCache[col][row] = 1;
                        res = true;
                        break;
                    }
                    visited[col][row] = true;
                    upperLeft(col, row);
                    res = hasAnchor(neighbor[0], neighbor[1], list, depth + 1);
                    upperRight(col, row);
                    if (!res && hasAnchor(neighbor[0], neighbor[1], list, depth + 1)) {
                        res = true;
                    }
                    if (!res && hasAnchor(col - 1, row, list, depth + 1)) {
                        res = true;
                    }
                    if (!res && hasAnchor(col + 1, row, list, depth + 1)) {
                        res = true;
                    }
                    lowerLeft(col, row);
                    if (!res && hasAnchor(neighbor[0], neighbor[1], list, depth + 1)) {
                        res = true;
                    }
                    lowerRight(col, row);
                    if (!res && hasAnchor(neighbor[0], neighbor[1], list, depth + 1)) {
                        res = true;
                    }
                    if (res) {
                        anchorCache[col][row] = 1;
                    }
                    // A negative answer is cached only for the starting cell, because deeper cells
                    // may have failed merely because visited blocked their way up.
                    if (depth == 0 && !res) {
                        anchorCache[col][row] = 0;
                    }
                    break;
            }
        } else {
            res = false;
        }
        return res;
    }
    
    
    /**
     * Collects the group of tag type around col,row into vec2kill and returns true once it holds
     * three or more. Depth 0 is the landed bubble; at depth 1 a touching bomb (11), roller (10) or
     * colour-clear bubble (9) fires its effect instead of being matched. Blockers (tag 8) never
     * join, while tag 7 bubbles join a group of any colour.
     */
    private final boolean matchColor(int col, int row, Vector vec2kill, int type, int depth)
    {
        Vector subMatch = new Vector();
        
        if(!inBoardAt(col, row, false)) return false;
        
        if(bubbleGrid[col][row].getDelay() == 8) return false;
        
        if (bubbleGrid[col][row].getDelay() == 11 && depth == 1) 
        {
            explodeBomb(col, row);
            return false;
        }
        
        if (bubbleGrid[col][row].getDelay() == 10 && depth == 1) 
        {
            launchRoller(col, row);
            return false;
        }
        
        if (bubbleGrid[col][row].getDelay() == 9 && depth == 1) 
        {
            popColorGroup(col, row, type);
            return false;
        }
        
        // A visited cell is not expanded again, but it is still added when it matches, so a cell
        // first reached by another branch still counts here.
        if (visited[col][row]) {
            if ((bubbleGrid[col][row].getDelay() == type || 
                bubbleGrid[col][row].getDelay() == 7) &&
                vec2kill.indexOf(bubbleGrid[col][row]) == -1) 
            {
                vec2kill.addElement(bubbleGrid[col][row]);
            }
            return false;
        }
        visited[col][row] = true;
        // type 7 matches every colour: try each one in turn
        if (type == 7) {
            for (int c = 0; c < 6; c++) {
                clearVisited();
                if (matchColor(col, row, subMatch, c + 1, depth + 1))
                    mergeVectors(subMatch, vec2kill);
                subMatch.removeAllElements();
            }
            clearVisited();
            // Tag 10 is also tried, as a seventh colour.
            if (matchColor(col, row, subMatch, 10, depth + 1))
                mergeVectors(subMatch, vec2kill);
            subMatch.removeAllElements();
        } else if (bubbleGrid[col][row].getDelay() == type
            || bubbleGrid[col][row].getDelay() == 7) {
            
            if (subMatch.indexOf(bubbleGrid[col][row]) == -1)
                subMatch.addElement(bubbleGrid[col][row]);
            upperRight(col, row);
            matchColor(neighbor[0], neighbor[1],
                subMatch, type, depth + 1);
            upperLeft(col, row);
            matchColor(neighbor[0], neighbor[1],
                subMatch, type, depth + 1);
            lowerRight(col, row);
            matchColor(neighbor[0], neighbor[1],
                subMatch, type, depth + 1);
            lowerLeft(col, row);
            matchColor(neighbor[0], neighbor[1],
                subMatch, type, depth + 1);
            matchColor(col - 1, row, subMatch, type, depth
                + 1);
            matchColor(col + 1, row, subMatch, type, depth
                + 1);
        }
        // Findings go to the caller through vec2kill, which below the top call is the caller's own
        // subMatch.
        mergeVectors(subMatch, vec2kill);
        
        return vec2kill.size() >= 3;
    }
    
    
    /**
     * Bounds and occupancy test behind every neighbour walk; with ignoreVisited true it also
     * rejects cells already visited.
     */
    private final boolean inBoardAt(int col, int row, boolean ignoreVisited)
    {
        return col >= 0 && col < cols && row >= 0 && row < rows
            && bubbleGrid[col][row] != null
            && (!ignoreVisited || !visited[col][row]);
    }
    
    
    /**
     * Cell a grid bubble was placed in, from its userData.
     */
    private final int[] cellOf(Sprite lf)
    {
        return (int[])lf.userData;
    }
    
    
    /**
     * Arms the launcher: mode 1 lets keys aim and fire, idleTicks restarts the auto-fire
     * countdown, and tag 50 routes the bubble's advances to stepShot once it is fired. The game is
     * saved at each such point; a failed save only prints its stack trace.
     */
    private final void readyToFire()
    {
        mode = 1;
        idleTicks = 0;
        this.markFullRedraw();
        this.applyViewport();        
        this.currentSprite.setDelay((short) 50);
        try
        {
            saveState();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Clears the search marks of every cell.
     */
    private final void clearVisited()
    {
        for (int i = 0; i < cols; i++) {
            for (int k = 0; k < rows; k++) {
                visited[i][k] = false;
            }
        }
    }
    
    
    /**
     * Level-select step down, floored at 0; the label is re-centred as in raiseLevel.
     */
    private final void decreaseLevel()
    {
        levelIdx--;
        if(levelIdx < 0) levelIdx = 0;
        
        levelLabel.setText(String.valueOf(levelIdx+1));
        levelSprite.getStage().updateBounds();
        levelSprite.position[0] = AppCanvas.screenWidth/2;
    }
    
    
    /**
     * Slides the board and the panel down one rowStep, each with a slider 16. The board's slider
     * reports its end to onMoverEvent case 52, which shifts the grid with scrollDown. scrollPanel
     * adds strip tiles above the panel so no gap opens as it moves, and mode 5 still lets the aim
     * turn.
     */
    private final void stepBoardDown()
    {
        mode = 5;
        
        boardSprite.setLeft(boardX);
        boardSprite.setAnchorStart(null);
        ComponentBase lu = new Slider(boardSprite, 16);
        lu.setValue(0, boardSprite.position[1] + rowStep);
        lu.setValue(3, 4);
        lu.setValue(10220222, 0);
        lu.setValue(4, 9);
        boardSprite.setAnchorEnd(lu);
        
        this.boardSprite.listener = this;
        lu = new Slider(panelGroup, 16);
        lu.setValue(0, panelGroup.position[1] + rowStep);
        lu.setValue(3, 4);
        lu.setValue(10220222, 0);
        lu.setValue(4, 9);
        panelGroup.setAnchorEnd(lu);
        scrollPanel();
        
        hudGroup.repaintCounter = 804001;
    }
    
    
    /**
     * Reads maxLevel then savedStartLevel, the order saveMaxLevel writes; init catches any failure
     * and falls back to 0 and -1.
     */
    private final void loadMaxLevel() throws Exception
    {
        DataInputStream in = GameBase.openRecord("Hoodies_Max_Level");
        maxLevel = in.readInt();
        savedStartLevel = in.readInt();
        in.close();
    }
    
    
    /**
     * Puts a dealt power-up back into stock instead of firing it; onKeyPressed calls it only when
     * loadedType is 6, 8, 9 or 10. The matching powerCounts slot goes up, the bubble moves off
     * with tag 71, which spawns a bonus icon when it is removed, and the next bubble is loaded.
     * Other types return unchanged.
     */
    private final void bankPowerUp()
    {
        switch(currentType)
        {
        case 6: 
            powerCounts[0]++;
            break;
        case 8:
            powerCounts[2]++;
            break;
        case 9:
            powerCounts[3]++;
            break;
        case 10:
            powerCounts[1]++;
            break;
        default:
            return;
        }
        refreshScores();
        
        ComponentBase lu = new Slider(currentSprite, 16);
        lu.setValue(3, moveSpeed);
        currentSprite.setClipRect(gridLeft, 0, gridRight, boardSprite.getBottom() +
            currentSprite.getWorldBox()[3]);
        currentSprite.setModeY((byte) 19);
        currentSprite.setDelay((short) 71);
        
        this.currentSprite.listener = this;
        currentSprite.setAnchorEnd(lu);
        
        loadNextBubble();
    }
    
    
    /**
     * Writes maxLevel and savedStartLevel into their own record, separate from the game state.
     */
    private final void saveMaxLevel() throws Exception
    {  
        ByteArrayOutputStream levelOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(levelOut);
        out.writeInt(maxLevel);
        out.writeInt(savedStartLevel);
        out.close();
        GameBase.saveRecord("Hoodies_Max_Level", levelOut.toByteArray());
    }
    
    
    /**
     * Changes the launcher's look and currentType only; loadedType stays, so restoreLoadedType can
     * undo the swap.
     */
    private final void switchToType8()
    {
        setBubbleType(this.currentSprite, 8);
    }
    
    
    /**
     * Builds the level picker for mode 13: a title, the number label with its bottom 18 pixels
     * above the title's bottom, and blinking arrows above and below the label. Key presses, and
     * keys held in update, then change levelIdx through raiseLevel and decreaseLevel.
     */
    private final void showLevelSelect()
    {
        mode = 13;
        levelSelectGroup = new ComponentGroup();
        TextStyle levelTextStyle = new TextStyle(-1, 1, 34, AppCanvas.screenWidth);
        
        Sprite title = GameBase.addTextSpriteWithInsets(levelSelectGroup, "choose start level", (short)0, 0,new int[]{4,4,4,54});
        title.setTop(AppCanvas.screenHeight / 3);
        levelLabel = new TextLabel2(GameBase.getDefaultFont(), levelTextStyle,
            String.valueOf(levelIdx + 1), null);
        levelSprite = new Sprite(new Animation(levelLabel));
        levelSprite.position[0] = AppCanvas.screenWidth / 2;
        levelSprite.setBottom(title.getBottom() - 18);
        levelSelectGroup.addChild(levelSprite);
        hintGroup = new ComponentGroup();
        
        Sprite upArrow = new Sprite(this.menu.menuIcons[0]);
        upArrow.position[0] = AppCanvas.screenWidth / 2;
        upArrow.setBottom(this.levelSprite.getTop() - 4);
        this.hintGroup.addChild(upArrow);
        
        Sprite downArrow = new Sprite(this.menu.menuIcons[2]);
        downArrow.position[0] = AppCanvas.screenWidth / 2;
        downArrow.setTop(this.levelSprite.getBottom() + 4);
        this.hintGroup.addChild(downArrow);
        hintGroup.startBlink(GameMenu.blinkPeriod);
        levelSelectGroup.addChild(hintGroup);        
        this.addChild(this.levelSelectGroup);
    }
    
    
    /**
     * Marks the whole screen for repainting and restarts the border and HUD repaint counters at 1.
     */
    private final void markFullRedraw()
    {
        super.menu.pendingClip = new int[] { 0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight };
        borderGroup.repaintCounter = 1;
        hudGroup.repaintCounter = 1;
    }
    
    
    /**
     * Replaces panelGroup with one holding a single strip tile at top 0 and resets stripOffset,
     * discarding the strips scrollPanel added. The group goes into hudGroup, so hudGroup must
     * already exist.
     */
    private final void buildPanel()
    {
        if (panelGroup != null)
        {
            panelGroup.terminate();
        }
        stripOffset = 0;
        
        panelGroup = new ComponentGroup();
        panelGroup.priority = 100;        
        Sprite lf = new Sprite(stripAnim);
        lf.setTop(0);
        lf.position[0] = AppCanvas.screenWidth / 2;
        lf.priority = 100;
        panelGroup.addChild(lf);
        hudGroup.addChild(panelGroup);
    }
    
    
    /**
     * Gives the body child (tag 59) the wild image and sets currentType to 10 directly.
     */
    private final void switchToType10()
    {
        // Children are linked through their parent field; the same walk is used by setBubbleType
        // and the animation helpers.
        for (Sprite child = ((ComponentGroup)currentSprite).getFirstChild(); child != null; child = child.parent) {
            if (child.getDelay() == 59) {
                child.setStage(wildBubbleAnim);
            }
        }
        currentType = 10;
    }
    
    
    /**
     * Deals the next type into a preview bubble that starts 36 pixels left of the grid and slides
     * to nextBubbleX. Its tag stays the plain type, which loadNextBubble reads back when it
     * becomes the launcher bubble.
     */
    private final void buildNextPreview()
    {
        this.nextSprite = createBubble(this.nextBubbleType());
        
        this.nextSprite.position[1] = this.aimY;
        this.nextSprite.setRight(gridLeft - 36);
        ComponentBase lu = new Slider(this.nextSprite, 15);
        lu.setValue(3, 6);
        lu.setValue(0, this.nextBubbleX);
        lu.setValue(10220222, 0);
        lu.setValue(4, 9);
        this.nextSprite.setAnchorStart(lu);
         
        this.addChild(this.nextSprite);
    }
    
    
    /**
     * Changes the launcher's look and currentType to type 6, leaving loadedType as it was.
     */
    private final void switchToType6()
    {
        setBubbleType(this.currentSprite, 6);
    }
    
    
    /**
     * Adds a bonus icon at a point and sends it off with floatAway.
     */
    private final void spawnBonus(int x, int y)
    {
        Sprite bonus = new Sprite(x, y, bonusAnim);
        floatAway(bonus);
        addChild(bonus);
    }
    
    
    /**
     * Creates a grid bubble at cell col,row: centred by cellCenter, so scrollOffset applies,
     * layered row + 25, tagged type + 1, painted into backImage and stored in bubbleGrid. A type 9
     * bubble also gets flag 8192, which the landing callback requires before it stocks that
     * bubble.
     */
    private final void placeBubble(int col, int row, int type)
    {
        Sprite bubble = createBubble(type);
        bubble.position[0] = cellCenter(col, row)[0];
        bubble.position[1] = cellCenter(col, row)[1];
        bubble.priority = row + 25;
        bubble.listener = this;
        bubble.setDelay((short) (type + 1));
        bubble.userData = new int[] { col, row };
        addChild(bubble);
        redrawBubble(bubble);
        if (type == 9) {
            bubble.setFlag(8192, true);
        }
        bubbleGrid[col][row] = bubble;
    }
    
    
    /**
     * Turns loose bubbles into falling sprites. Each is erased from backImage, keeps its grid tag
     * in userData for the landing callback and is retagged 51. lift is 18 / 6 = 3 in fixed point.
     */
    private final void animateDrop(Vector list)
    {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int fallHeight = AppCanvas.intToFixed(18);
        int spreadX = AppCanvas.fixedOne * 32;
        int spreadY = AppCanvas.fixedOne * 16;
        int lift = AppCanvas.fixedDiv(fallHeight, AppCanvas.fixedOne * 6);
        fallingCount = 0;
        Enumeration e = list.elements();
        int maxX = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        while (e.hasMoreElements()) {
            Sprite bubble = (Sprite) e.nextElement();
            if (bubble.position[0] < minX) {
                minX = bubble.position[0];
            }
            if (bubble.position[0] > maxX) {
                maxX = bubble.position[0];
            }
            if (bubble.position[1] < minY) {
                minY = bubble.position[1];
            }
            if (bubble.position[1] > maxY) {
                maxY = bubble.position[1];
            }
        }
        int centerX = (maxX - minX) / 2 + minX;
        Enumeration e2 = list.elements();
        while (e2.hasMoreElements()) {
            Sprite bubble = (Sprite) e2.nextElement();
            eraseSprite(bubble);
            // remember the bubble's tag for the landing callback
            bubble.userData = new Integer(bubble.getDelay());
            bubble.setDelay((short) 51);
            AppCanvas.fixedDiv(AppCanvas.intToFixed(bubble.position[0] - centerX), spreadX);
            // The start value under key 10220220 is (y - maxY) / 16 - 3 in fixed point: -3 for the
            // lowest bubbles and, one 20-pixel row higher, -1.25 - 3 = -4.25.
            int velocityY = AppCanvas.fixedDiv(AppCanvas.intToFixed(bubble.position[1] - maxY), spreadY) + (0 - lift);
            ComponentBase fall = new BounceMotion(bubble);
            fall.setValue(10220220, velocityY);
            fall.setValue(21100213, AppCanvas.intToFixed(AppCanvas.screenHeight + cellHeight));
            fall.setValue(21100214, 0);
            fall.setValue(4, 10);
            fall.setValue(21100210, AppCanvas.fixedOne);
            bubble.setAnchorEnd(fall);
            bubble.listener = this;
            fallingCount++;
        }
        redrawRowsFrom(0);
    }
    
    
    /**
     * Decides what a settled shot does from its tag: a bomb (11) explodes, a colour-clear bubble
     * (9) removes every bubble tagged hitType, a roller bubble (10) is painted in and a roller
     * launched, and anything else goes through resolveMatch with its points shown at the landing
     * cell. true means some follow-up will end the turn.
     */
    private final boolean resolveHit(int col, int row)
    {
        bubbleBatch = null;
        Sprite hit = bubbleGrid[col][row];
        boolean handled;
        if (hit.getDelay() == 11) {
            explodeBomb(col, row);
            handled = true;
        } else {
            short type = hit.getDelay();
            if (type == 9) {
                popColorGroup(col, row, hitType);
                handled = true;
            } else if (type == 10) {
                redrawBubble(hit);
                redrawRowsFrom(0);
                launchRoller(col, row);
                handled = true;
            } else {
                handled = resolveMatch(col, row, type);
                if (scoreGain > 0) {
                    createPopup(hit.position[0], hit.position[1], scoreGain, 24);
                    addScore(scoreGain);
                    scoreGain = 0;
                }
            }
        }
        return handled;
    }
    
    
    /**
     * Points grow with group size: the i-th bubble adds (i + 1) * 10, so three give 10 + 20 + 30 =
     * 60 and four give 100. In mode 10 a roller launched during the search is still running, so
     * the group waits in bubbleBatch. Mode 3 or 10 without a group still means an effect started,
     * so true is returned.
     */
    private final boolean resolveMatch(int col, int row, int type)
    {
        clearVisited();
        
        Vector vec2kill = new Vector(10);
        if (matchColor(col, row, vec2kill, type, 0)) {
            for (int i = 0; i < vec2kill.size(); i++) {
                scoreGain += (i + 1) * 10;
            }
            if (mode == 10)
                bubbleBatch = vec2kill;
            else
                removeBubbles(vec2kill);
            return true;
        }
        if (mode == 10 || mode == 3)
            return true;
        return false;
    }
    
    
    /**
     * Inverts cellCenter with integer division. By default y 47 gives (47 - 15) / 20 = 1, and on
     * that odd row x = gridLeft + 60 gives (60 - 12 + 12) / 24 = 2. Results may lie outside the
     * grid, so callers check bounds.
     */
    private final int[] cellFromScreen(int x, int y)
    {
        int[] cell = new int[2];
        cell[1] = y - gridTop - scrollOffset;
        cell[1] /= rowStep;
        cell[0] = x - gridLeft - (cell[1] % 2 == 1 ? cellWidth / 2 : 0) + cellWidth / 2;
        cell[0] /= cellWidth;
        return cell;
    }
    
    
    /**
     * Screen centre of a cell including scrollOffset; by default column 2 of row 1 is at x
     * gridLeft + 48 + 12 and y 15 + 12 + 20 = 47.
     */
    private final int[] cellCenter(int col, int row)
    {
        int[] cellXY = new int[] { gridLeft + cellWidth * col + (row 
            % 2 == 1?cellWidth / 2:0), gridTop + cellHeight / 2 + rowStep * row };
        
        cellXY[1] += scrollOffset;
        return cellXY;
    }
    
    
    /**
     * Adds strip tiles above the panel to cover one rowStep: for rowStep 20 and stripHeight 15 the
     * loop runs for k 0 and 15, so from stripOffset 0 it adds tiles at -15 and -30.
     */
    private final void scrollPanel()
    {
        for (int k = 0; k < rowStep; k += stripHeight) {
            stripOffset -= stripHeight;
            Sprite lf = new Sprite(stripAnim);
            lf.setTop(stripOffset);
            lf.position[0] = AppCanvas.screenWidth / 2;
            lf.priority = 100;
            panelGroup.addChild(lf);
        }
    }
    
    
    /**
     * Starts a roller on the cell of a roller bubble and switches to mode 10, in which
     * onSpriteStep pops whatever it passes. Its slider runs between gridLeft and gridRight, and
     * bounceCount counts the turns it reports to onMoverEvent; it is finished once it is back on
     * its home cell after at least one turn.
     */
    private final void launchRoller(int col, int row)
    {
        mode = 10;
        
        int[] cellXY = cellCenter(col, row);
        Sprite roller = new Sprite(cellXY[0], cellXY[1], rollerAnim);
        roller.userData = new int[] { col, row };
        roller.setDelay((short) 60);
        
        roller.listener = this;
        
        bounceCount = 0; 
        
        ComponentBase lu = new Slider(roller, 15);
        lu.setValue(1, gridLeft);
        lu.setValue(0, gridRight);
        lu.setValue(10220222, 127);
        
        int dir; 
        
        // roll towards the wider side of the board
        if (cellXY[0] 
            < AppCanvas.screenWidth / 2) dir = 1;
        
        else if (cellXY[0] > AppCanvas.screenWidth / 2) dir = 0;
        
        else if (AppCanvas.randomInt(2) == 0) dir = 1;
        else dir = 0;
        
        if (dir == 0) { lu.setValue(3, 0 - rollSpeed);
            rollerAnim.setFrameIndex(1);
        } else if (dir == 1) { lu.setValue(3, rollSpeed);
            rollerAnim.setFrameIndex(0);
        }
        
        roller.setAnchorStart(lu);
        
        addChild(roller);
    }
    
    
    /**
     * Moves a sprite at -moveSpeed with a slider 16, the kind stepBoardDown uses for vertical
     * moves, and tags it 68; showMessage removes every tag 68 sprite before a new message.
     */
    private final void floatAway(Sprite shooter)
    {
        ComponentBase lu = new Slider(shooter, 16);
        lu.setValue(3, 0 - moveSpeed);
        lu.setValue(10220222, 0);
        lu.setValue(4, 10);
        shooter.setAnchorEnd(lu);
        shooter.setClipRect(0, -18, AppCanvas.screenWidth, 32767);
        shooter.setModeY((byte) 19);
        shooter.setDelay((short) 68);
    }
    
    
    // Hex-grid neighbours; odd rows are shifted half a cell to the right
    private final void upperLeft(int col, int row)
    {
        // Example: from (3, 2) the upper-left cell is (2, 1); from (3, 1) it is (3, 0).
        if (row 
            % 2 == 0) {
            this.neighbor[0] = col - 1;
        } else {
            this.neighbor[0] = col;
        }
        this.neighbor[1] = row - 1;
    }
    
    
    /**
     * Removes every bubble with no path to row 0. The cache is reset once and visited cleared
     * after each starting cell, because hasAnchor leaves marks behind. Cells are nulled in
     * bubbleGrid as they are found, so later searches cannot pass through them. Each loose bubble
     * adds 10 to scoreGain and the score, and true means a drop animation has started.
     */
    private final boolean dropHangingGroups()
    {
        for (int i = 0; i < cols; i++)
            for (int k = 0; k < rows; k++) {
                anchorCache[i][k] = -1; 
            }
        clearVisited();
        Vector scanOut = new Vector();
        for (int i = 0; i < cols; i++) {
            for (int k = 0; k < rows; k++) {
                if (bubbleGrid[i][k] != null && !hasAnchor(i, k, scanOut, 0)) {
                    scanOut.addElement(bubbleGrid[i][k]);
                    bubbleGrid[i][k] = null;
                }
                clearVisited();
            }
        }
        if (scanOut.size() > 0) {
            scoreGain += scanOut.size() * 10;
            addScore(scanOut.size() * 10);
            animateDrop(scanOut);
            return true;
        }
        return false; 
    }
    
    
    /**
     * Sends the preview bubble off the bottom of the screen.
     */
    private final void dropNextPreview()
    {
        dropOff(this.nextSprite);
    }
    
    
    /**
     * Example: from (3, 2) the lower-left cell is (2, 3); from (3, 3) it is (3, 4).
     */
    private final void lowerLeft(int col, int row)
    {
        if (row 
            % 2 == 0) {
            this.neighbor[0] = col - 1;
        } else {
            this.neighbor[0] = col;
        }
        this.neighbor[1] = row + 1;
    }
    
    
    /**
     * Paints one bubble into backImage without repainting its lower neighbours.
     */
    private final void redrawBubble(Sprite shooter)
    {
        this.redrawActor(shooter, false);
    }
    
    
    /**
     * Detects the shot's top edge crossing into a new row with an occupied cell there, and snaps
     * it into the row it came from, aimLimit[1]. The hit bubble that sets the snap columns is the
     * one on the side the shot moves towards, else the left one, else the right one. After the
     * snap the shot is kept within minColumn and maxColumn and within the mover's horizontal
     * bounds.
     */
    private final boolean checkRowContact()
    {
        updateAimTrace();
        
        if (this.aimTrace[1] >= 0 && this.aimTrace[1] < this.aimLimit[1]) {
            int rightCol;
            int leftCol;
            boolean valid;
            // Locked, or above the last column snap: the else branch snaps to the row with no
            // column limits.
            if (!this.currentSprite.hasFlag(32768) && this.aimTrace[1] >= this.snapRow) {
                if (this.rightEdgeCell[0] < cols && getColorAt(this.rightEdgeCell[0], this.rightEdgeCell[1]) >= 0) {
                    if (this.hitType < 0) this.hitType = getColorAt(this.rightEdgeCell[0],
                        this.rightEdgeCell[1]);
                    rightCol = this.rightEdgeCell[0];
                    valid = true;
                } else {
                    rightCol = Integer.MAX_VALUE;
                    valid = false;
                }
                if (this.leftEdgeCell[0] >= 0 && getColorAt(this.leftEdgeCell[0], this.leftEdgeCell[1]) >= 0) {
                    if (this.hitType < 0) this.hitType = getColorAt(this.leftEdgeCell[0],
                        this.leftEdgeCell[1]);
                    leftCol = this.leftEdgeCell[0];
                    valid = true;
                } else {
                    leftCol = Integer.MIN_VALUE;
                }
            } else {
                rightCol = Integer.MAX_VALUE;
                leftCol = Integer.MIN_VALUE;
                valid = true;
            }
            
            if (valid) {
                if (this.currentSprite.position[0] < this.currentSprite.previousPosition[0] && 
                    leftCol > Integer.MIN_VALUE) {
                    snapToRow(leftCol, this.aimLimit[1]);
                } else if (this.currentSprite.position[0] > this.currentSprite.previousPosition[0] && 
                    rightCol < Integer.MAX_VALUE) {
                    snapToRow(rightCol, this.aimLimit[1]);
                } else if (leftCol > Integer.MIN_VALUE) {
                    snapToRow(leftCol, this.aimLimit[1]);
                } else {
                    snapToRow(rightCol, this.aimLimit[1]);
                }
                
                updateAimTrace();
                if (!this.currentSprite.hasFlag(32768)) {
                    if (this.shotMover.getValue(1105022) < 0) {
                        if (this.aimLeft[0] < this.minColumn) snapToColumn(this.minColumn,
                            this.cellRC[1]);
                    } else if (this.shotMover.getValue(1105022) > 0 && this.aimRight[0] > this.maxColumn) {
                        snapToColumn(this.maxColumn, this.cellRC[1]);
                    }
                    // A shot standing exactly on value 0 or 1 of its mover is snapped into its
                    // current cell at once.
                    if (!this.currentSprite.hasFlag(32768) && (
                        this.currentSprite.position[0] == this.shotMover.getValue(0) || 
                        this.currentSprite.position[0] == this.shotMover.getValue(1))) {
                        snapToColumn(this.cellRC[0], this.cellRC[1]);
                        return true;
                    }
                    
                    // Keeps x within the bounds under keys 1105024 and 1105025, which snapToRow
                    // narrows on odd rows.
                    if (this.currentSprite.position[0] > 
                        AppCanvas.fixedToInt(this.shotMover.getValue(1105025))) {
                        this.currentSprite.position[0] = AppCanvas.fixedToInt(this.shotMover.getValue(1105025));
                    } else if (this.currentSprite.position[0] < 
                        AppCanvas.fixedToInt(this.shotMover.getValue(1105024))) {
                        this.currentSprite.position[0] = AppCanvas.fixedToInt(this.shotMover.getValue(1105024));
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Changes the launcher's look and currentType to type 9, leaving loadedType as it was.
     */
    private final void switchToType9()
    {
        setBubbleType(this.currentSprite, 9);
    }
    
    
    /**
     * Resets the per-level state and reads the map of level from levels.bin, under an entry name
     * built from the level number with zeroPad to three places. If reading throws IOException,
     * generateLevel builds the level instead.
     */
    private final void loadLevelData(int level)
    {
        queuedTypes = new Vector();
        spareList = new Vector();
        bubbleGrid = new Sprite[cols][rows];
        scrollOffset = 0;
        lastRow = rows - 1;
        
        try {
            InputStream dataFile = MIDletBridge.getResourceAsStream(getClass(), "/levels.bin"); 
            byte[] levelData = GameMenu.findResource(dataFile, "l" + AppCanvas.zeroPad(level, 3) + ".txt");  
            parseLevelText(new String(levelData));
        }
        catch (IOException ioe) {
            generateLevel();
        }
    }
    
    
    /**
     * Example: from (3, 2) the upper-right cell is (3, 1); from (3, 1) it is (4, 0).
     */
    private final void upperRight(int col, int row)
    {
        if (row 
            % 2 == 0) {
            this.neighbor[0] = col;
        } else {
            this.neighbor[0] = col + 1;
        }
        this.neighbor[1] = row - 1;
    }
    
    
    /**
     * Rewinds every child of a bubble group to frame 0 and pauses it, so the image baked into
     * backImage is the first frame; children without a stage are skipped. Only ComponentGroup
     * sprites may be passed.
     */
    public static final void resetAnimations(Sprite shooter)
    {
        for (Sprite lf = ((ComponentGroup)shooter).getFirstChild(); lf != null; lf = lf.parent) {
            if (lf.getStage() != null) {
                lf.getStage().setFrameIndex(0);
                lf.getStage().pause();
            }
        }
    }
    
    
    /**
     * True when lastRow holds any bubble; the round is then lost.
     */
    private final boolean bottomRowFilled()
    {
        for (int i = 0; i < cols; i++) {
            if (bubbleGrid[i][lastRow] != null) {
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Turns the aim clockwise. Crossing 80 stops at 80, and a result within two degrees of
     * straight up becomes 0: from 78 a step of 6 gives 80, and from 356 it gives 362 % 360 = 2,
     * then 0.
     */
    private final void rotateRight(int delta)
    {
        aimAngle = (aimAngle + delta) % 360;
        if (aimAngle > 80 && aimAngle - delta <= 80)
            aimAngle = 80;
        if (aimAngle >= 358 || aimAngle <= 2)
            aimAngle = 0;
        
        for (int i = 0; i < aimLines.length; i++) {
            aimLines[i].setRotation(aimAngle);
        }
    }
    
    
    /**
     * Example: from (3, 2) the lower-right cell is (3, 3); from (3, 3) it is (4, 4).
     */
    private final void lowerRight(int col, int row)
    {
        if (row 
            % 2 == 0) {
            this.neighbor[0] = col;
        } else {
            this.neighbor[0] = col + 1;
        }
        this.neighbor[1] = row + 1;
    }
    
    
    /**
     * Makes a sprite fall with a BounceMotion that ends at screenHeight + cellHeight, below the
     * screen. null is ignored, so callers need not check whether a preview or launcher bubble
     * exists.
     */
    public final void dropOff(Sprite lf1b)
    {
        if (lf1b != null)
        {
            ComponentBase lu = new BounceMotion(lf1b);
            lu.setValue(3, -4);
            lu.setValue(21100213, AppCanvas.intToFixed(AppCanvas.screenHeight +
                cellHeight));
            lu.setValue(21100214, 0);
            lu.setValue(4, 10);
            lf1b.setAnchorEnd(lu);
            lf1b.setClipRect(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
            lf1b.setModeY((byte) 19);
        }
    }
    
    
    /**
     * Changes the life count and refreshes the HUD.
     */
    private final void addLives(int inc)
    {
        lives += inc;
        this.refreshScores();
    }
    
    
    /**
     * Reverse of redrawActor: repaints the tiled background over the sprite's box in backImage and
     * shows the live sprite with its animations running. The box is shifted by the board origin
     * and scrollOffset, the same offset redrawActor paints with.
     */
    private final void eraseSprite(Sprite lf)
    {
        int[] bounds = lf.getWorldBox();
        restoreBackground(bounds[0] - boardX, bounds[1] 
            - boardY - scrollOffset, bounds[2], bounds[3]);
        startAnimations(lf);
        lf.showPermanently();
    }
    
    
    /**
     * When no cell holds a bubble it calls completeLevel and returns true; callers continue the
     * turn only on false.
     */
    private final boolean boardCleared()
    {
        for (int i = 0; i < cols; i++) {
            for (int k = 0; k < rows; k++) {
                if (bubbleGrid[i][k] != null) {
                    return false;
                }
            }
        }
        completeLevel();
        return true;
    }
    
    
    /**
     * Puts back the look and currentType of the bubble as it was dealt.
     */
    private final void restoreLoadedType()
    {
        setBubbleType(this.currentSprite, this.loadedType);
    }
    
    
    /**
     * Turns the aim anticlockwise, wrapping below 0 to the high 300s. Crossing 280 stops at 280:
     * from 282 a step of 6 gives 276, raised to 280. Results from 358 up become 0.
     */
    private final void rotateAim(int delta)
    {
        aimAngle -= delta;
        if (aimAngle < 0) 
            aimAngle += 360;
        if (aimAngle < 280 && aimAngle + delta >= 280)
            aimAngle = 280;
        if (aimAngle >= 358 || aimAngle <= 2)
            aimAngle = 0;
        
        for (int i = 0; i < aimLines.length; i++) {
            aimLines[i].setRotation(aimAngle);
        }
    }
    
    
    /**
     * Resumes each child's animation, as eraseSprite needs when a baked bubble becomes a live
     * sprite again.
     */
    public static final void startAnimations(Sprite shooter)
    {
        for (Sprite lf = ((ComponentGroup)shooter).getFirstChild(); lf != null; lf = lf.parent) {
            lf.getStage().resume();
        }
    }
    
    
    /**
     * Stops sideways travel when the shot's leading edge crosses into an occupied cell or a column
     * outside minColumn and maxColumn, or at any crossing once it is row-snapped. The shot is then
     * centred on the column its edge was in before the step, and hitType takes the bubble in the
     * way if none was recorded. Leftward checks need the previous column above 0 and rightward
     * ones below lastColumn.
     */
    private final boolean checkSideContact()
    {
        updateAimTrace();
        if (this.currentSprite.position[0] < this.currentSprite.previousPosition[0]) {
            if (this.prevLeftCell[0] > 0 && 
                this.prevLeftCell[0] <= lastColumn(this.prevLeftCell) && 
                this.aimLeft[0] < this.prevLeftCell[0]) {
                if (this.currentSprite.hasFlag(512) || getColorAt(this.aimLeft[0],
                    this.aimLeft[1]) >= 0 || this.aimLeft[0] < this.minColumn) 
                {
                    snapToColumn(this.prevLeftCell[0], this.prevLeftCell[1]);
                    if (this.hitType < 0)
                        this.hitType = getColorAt(this.aimLeft[0],
                            this.aimLeft[1]);
                    return true;
                }
            }
        } else if (this.currentSprite.position[0] > this.currentSprite.previousPosition[0]) {
            if (this.aimRight2[0] < lastColumn(this.aimRight2) && 
                this.aimRight2[0] >= 0 && 
                this.aimRight2[0] < this.aimRight[0]) {
                if (this.currentSprite.hasFlag(512) || getColorAt(this.aimRight[0],
                    this.aimRight[1]) >= 0 || this.aimRight[0] > this.maxColumn) 
                {
                    snapToColumn(this.aimRight2[0], this.aimRight2[1]);
                    if (this.hitType < 0)
                        this.hitType = getColorAt(this.aimRight[0],
                            this.aimRight[1]);
                    return true;
                }
            }
        }
        return false;
    }
    
    
    // Swaps the current bubble for the next stocked power-up, then back to the loaded type
    private final void cyclePowerUp(int cost)
    {
        // Example with powerCounts {0, 2, 0, 1} and cursor -1: the search skips empty slot 0 and
        // stops at 1, giving type 10 and {0, 1, 0, 1}. The next call returns that charge, skips
        // slot 2 and stops at 3 (type 9), giving {0, 2, 0, 0}. The call after returns it and jumps
        // from 3 to 4, which restores the loaded type and sets the cursor to -1.
        int i = 0;
        if (this.powerCursor >= 0 && this.powerCursor < 4)
            this.powerCounts[this.powerCursor]++;
        if (this.powerCursor < 3) {
            do {
                this.powerCursor++;
                i++;
            } while (this.powerCursor < 4 && this.powerCounts[this.powerCursor] == 0);
        } else {
            this.powerCursor = 4; 
        }
        
        switch (this.powerCursor) {
                case 0:
                    this.switchToType6();
                    break;
                case 1:
                    this.switchToType10();
                    break;
                case 2:
                    this.switchToType8();
                    break;
                case 3:
                    this.switchToType9();
                    break;
                case 4:
                    this.restoreLoadedType();
                    this.powerCursor = -1;
                    break;
                default:
                    break;
        }
        if (this.powerCursor >= 0 && this.powerCursor < 4)
            this.powerCounts[this.powerCursor]--;
        this.refreshScores();
    }
    
    
    /**
     * The timer sprite's delay carries the code and its lifetime counts update ticks. A key press
     * in mode 7 ends it early.
     */
    private final void startMessageTimer(int lifetime, int code)
    {
        // Mode 7 blocks aiming and firing while the message shows; onSpriteRemoved acts on code
        // when the timer sprite goes.
        mode = 7;
        timerSprite = new Sprite();
        timerSprite.setDelay((short) code);
        timerSprite.setLifetime((short) lifetime);
        timerSprite.listener = this;
        addChild(timerSprite);
    }
    
    
    /**
     * queuedTypes is served first, so a bubble displaced by a power-up comes back next. The
     * interval is 50 - levelIdx with a floor of 20. The special pool grows every ten levels:
     * levels 0-9 give only type 6, and level 30 on gives all four.
     */
    private final int nextBubbleType()
    {
        specialCounter++;
        int interval = 50 - levelIdx;
        if (interval < 20) {
            interval = 20;
        }
        int type;
        if (queuedTypes.size() == 0) {
            if (specialCounter >= interval) {
                specialCounter = 0;
                // Example: levelIdx 15 gives min(15 / 10 + 1, 4) = 2, so the pick is between types
                // 6 and 8.
                switch (AppCanvas.randomInt(Math.min(levelIdx / 10 + 1, 4))) {
                    case 0:
                        type = 6;
                        break;
                    case 1:
                        type = 8;
                        break;
                    case 2:
                        type = 10;
                        break;
                    case 3:
                        type = 9;
                        break;
                    default:
                        type = 7;
                        break;
                }
            } else {
                type = pickColorFromBoard();
            }
        } else {
            type = ((Integer) queuedTypes.elementAt(0)).intValue();
            queuedTypes.removeElementAt(0);
        }
        return type;
    }
    
    
    /**
     * Starts a bonus screen over the grid area in mode 12: code 64 makes a MoleGameScreen and any
     * other code a PipeMazeScreen. It is tagged 63, so its removal restarts the level through
     * onSpriteRemoved; keys go to it meanwhile.
     */
    private final void showTransition(int transitionCode)
    {
        mode = 12;
        buildPanel();
        switch (transitionCode) {
            case 64 :
                this.transitionSprite = new MoleGameScreen(gridLeft, gridTop,
                    backImage.getWidth(), backImage.getHeight(), this);
                break;
            default:
                this.transitionSprite = new PipeMazeScreen(gridLeft, gridTop,
                    backImage.getWidth(), backImage.getHeight(), this);
                break;
        }
        transitionSprite.setDelay((short) 63);
        transitionSprite.listener = this;
        addChild(transitionSprite);
        transitionSprite.buildItems();
        aimGroup.hide();
    }
    
    
    /**
     * Only types 0-5 count. shotSlots lists the distinct colours in scan order. A slot still at -1
     * falls back to AppCanvas.randomInt(6).
     */
    private final int pickColorFromBoard()
    {
        for (int k = 0; k < 6; k++) {
            shotSlots[k] = -1;
            shotCounts[k] = 0;
        }
        int ncolors = 0;
        int target = -1;
        
        // Rows are scanned top to bottom, so shotSlots lists colours in order of first appearance.
        for (int k = 0; k < rows; k++) {
            for (int i = 0; i < cols; i++) {
                if (bubbleGrid[i][k] != null && 
                    bubbleGrid[i][k].getDelay() - 1 < 6) {
                    
                    target = bubbleGrid[i][k].getDelay() - 1;
                    
                    if (shotCounts[target] == 0) {
                        shotSlots[ncolors] = target;
                        ncolors++;
                    }
                    shotCounts[target]++;
                }
            }
        }
        int targetSlot = AppCanvas.randomInt(ncolors);
        target = shotSlots[targetSlot];
        
        if (target < 0 || target >= shotCounts.length)
            target = AppCanvas.randomInt(6);
        
        // avoid repeating the current colour when only two of it remain
        else if (shotCounts[target] == 2 && target == currentType && ncolors > 1) {
            targetSlot++;
            targetSlot = targetSlot % ncolors;
            target = shotSlots[targetSlot];
        }
        return target;
    }
    
    
    /**
     * Repaints rows from minRow to the bottom in top-to-bottom order, so each lower row covers the
     * overlap of the row above. A negative minRow is raised to 0.
     */
    private final void redrawRowsFrom(int minRow)
    {
        if (minRow < 0) minRow = 0;
        
        for(; minRow<rows; minRow++)
        {
            for(int j=0; j<cols;j++)
            {
                if(bubbleGrid[j][minRow]!= null) 
                {
                    redrawBubble(bubbleGrid[j][minRow]);
                }
            }
        }
    }
    
    
    /**
     * Example: after 25 levels boardStepDelay is 1080 - 600 = 480. autoFireDelay reaches its floor of
     * 72 after 24 levels.
     */
    private final void speedUp()
    {
        boardStepDelay -= 24;
        if(boardStepDelay < 480) boardStepDelay = 480;
        
        autoFireDelay-=3;
        if(autoFireDelay < 72) autoFireDelay = 72;
    }
    
    
    /**
     * Code 1 returns through onSpriteSignal.
     */
    private final void warnBoardStep()
    {
        // The board shakes during the 48 ticks before code 1 arrives; onSpriteSignal then steps it
        // only in mode 1.
        shake(this.boardSprite);
        this.boardSprite.setEventTimer((short)48, (byte) 1);
        
        this.boardSprite.listener = this;
        this.borderGroup.repaintCounter = 804001;
    }
    
    
    /**
     * Moves every grid sprite down one rowStep and brings the loss line up by one row. Indices in
     * bubbleGrid stay the same, because scrollOffset keeps cellCenter and cellFromScreen in step
     * with the moved sprites.
     */
    private final void scrollDown()
    {
        scrollOffset += rowStep;
        for (int i = 0; i < rows; i++) {
            for (int k = 0; k < cols; k++) {
                if (bubbleGrid[k][i] != null)
                    bubbleGrid[k][i].position[1] += rowStep;
            }
        }
        lastRow--;
    }
    
    
    /**
     * Pushes the four power-up counts, the score and the level number (levelIdx + 1) to their
     * counters and repaints the whole screen.
     */
    private final void refreshScores()
    {
        displayA.setValue(powerCounts[0]);
        displayB.setValue(powerCounts[1]);
        displayC.setValue(powerCounts[2]);
        displayD.setValue(powerCounts[3]);
        displayE.setValue(score);
        displayF.setValue(levelIdx + 1);
        markFullRedraw();
    }
    
    
    /**
     * One mode 11 step: bursts a random remaining bubble; with an empty grid nothing happens.
     */
    private final void popRandomBubble()
    {
        Vector valid = new Vector();
        for (int i = 0; i < cols; i++) {
            for (int k = 0; k < rows; k++) {
                if ( this.bubbleGrid[i][k] != null) {
                    valid.addElement( this.bubbleGrid[i][k]);
                }
            }
        }
        if (valid.size() != 0) {
            popBubble((Sprite)valid.elementAt(AppCanvas.randomInt(valid.size())));
            redrawRowsFrom(0);
        }
    }
    
    
    /**
     * Loads every image and cuts the animations. The background tile, bubble sheet parts, digits
     * and icons come first. hborders.png is split into left and right halves that are tiled down
     * the screen into borderImageL and borderImageR, after which the half animations are dropped.
     * vborders.png gives the strip and the header.
     */
    public void loadImages()
    {
        try {
            bgImage = AppCanvas.loadImage("bg.png");     
            this.tileImage = this.bgImage;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        loadSprites();
        
        Image imgSmall = loadBubbleSheet();
                
        burstAnim = new Animation(imgSmall, burstSrcX, burstSrcY, burstWidth, burstHeight, burstFrames);
        burstAnim.setRepeatCount(1);
        burstAnim.setFrameDelay(2);
        burstAnim.setLinked(null);
        
        rollerAnim = new Animation(imgSmall, rollerSrcX, rollerSrcY, rollerWidth, rollerHeight, 2, 16, 127);
        rollerAnim.pause();
        
        digitAnim = new Animation(imgSmall, digitSrcX, digitSrcY, digitWidth, digitHeight, 10);
        panelAnim = new Animation(imgSmall, panelSrcX, panelSrcY, panelWidth, panelHeight, 1);
        
        iconAnim = new Animation(imgSmall, iconSrcX, iconSrcY, iconWidth, iconHeight, 4);
        
        smallDigitAnim = new Animation(imgSmall, smallDigitSrcX, smallDigitSrcY, smallDigitWidth, smallDigitHeight, 10);
        
        this.bonusAnim = new Animation(imgSmall, bonusSrcX, bonusSrcY, bonusWidth, bonusHeight, 1);
        
        Image borders = null;
        try {
            borders = AppCanvas.loadImage("hborders.png");
        }
        catch(Exception e) {
        }
        // The border image's halves give the border width and its height the tile step.
        this.borderTileHeight = borders.getHeight();
        this.borderHalfWidth = borders.getWidth() / 2;
        borderAnimL = new Animation(borders, 0, 0, borderHalfWidth, borderTileHeight, 1);
        borderAnimR = new Animation(borders, 
                        borderHalfWidth, 0, borderHalfWidth, borderTileHeight, 1);
        
        Sprite lspr = new Sprite(this.borderAnimL);
        Sprite lspr2 = new Sprite(this.borderAnimR);
        
        borderImageL = AppCanvas.createTiledImage(borderHalfWidth, AppCanvas.screenHeight, 0);
        borderImageR = AppCanvas.createTiledImage(borderHalfWidth, AppCanvas.screenHeight, 0);
        // tile the side borders over the full screen height
        for(int i=0;i<AppCanvas.screenHeight;i+=this.borderTileHeight)
        {
                lspr.setLeft(0);
                lspr.setTop(i);
                lspr.paintBlinking(0, 0, this.borderImageL.getGraphics());

                lspr2.setLeft(0);
                lspr2.setTop(i);
                lspr2.paintBlinking(0, 0, this.borderImageR.getGraphics());
        }
        this.borderSpriteL = new Animation(borderImageL);
        this.borderSpriteR = new Animation(borderImageR);   
        borderAnimL = null;
        borderAnimR = null;
        
        Image img = null;
        try {
            img = AppCanvas.loadImage("vborders.png");
        }
        catch(Exception e) {
        }
      
        stripAnim = new Animation(img, stripSrcX, stripSrcY, stripWidth, stripHeight, 1);
        
        headerAnim = new Animation(img, headerSrcX, headerSrcY, headerWidth, headerHeight, 1);
    }
    
    
    /**
     * Starts levelIdx afresh: clears backImage, resets the board and aim, discards the launcher
     * bubble, loads the map, rebuilds the panel and shows the level message. Its code 53 leads to
     * startNewBubble when it ends, and the new state is saved right away.
     */
    @Override
    public final void restartLevel()
    {
        clearScreen();
        resetBoardSprite();
        aimAngle = 0;
        for (int i = 0; i < aimLines.length; i++) {
            aimLines[i].setRotation(aimAngle);
        }
        if(currentSprite != null)
        {
            currentSprite.terminate();
        }        
        loadLevelData(levelIdx);
        buildPanel();
        refreshScores();
        markFullRedraw();
        aimGroup.showPermanently();
        animTick = 0;
        showMessage("Level " + (levelIdx+1), (short)53, 48);
        try
        {
            saveState();
        }
        catch(Exception ex)
        {
        }
    }
    
    
    /**
     * Moves to the next level index, raising maxLevel and savedStartLevel when it is a new best,
     * and speeds play up. Indices divisible by three get code 66, which leads to a bonus screen,
     * and the rest 63, which restarts at once: finishing index 2 gives index 3 and code 66.
     */
    public final void completeLevel()
    {
      levelIdx++;
      if(levelIdx > maxLevel)
      {
          savedStartLevel = levelIdx;
          maxLevel = levelIdx;
      }
      
      speedUp();
      
      boardSprite.setLeft(boardX);
      boardSprite.setAnchorStart(null);
      
      if(levelIdx % 3 == 0)
      {
          showMessage("Level Complete!", (short)66, 48);    
      }
      else
      {
          showMessage("Level Complete!", (short)63, 48);    
      }
      dropNextPreview();
    }
    
    
    /**
     * Sets the viewport as if unscrolled, so the view covers the whole grid height while the
     * message shows, then puts scrollOffset back. Floating popups and icons (tag 68) are removed
     * first. The message sprite gets no tag and no listener; the follow-up code rides on the timer
     * sprite in mode 7.
     */
    @Override
    public final Sprite showMessage(String msg, short delay, int timeMs)
    {
        int savedOffset = scrollOffset;
        scrollOffset = 0;
        applyViewport();
        scrollOffset = savedOffset;
        // Children are linked through their parent field.
        for (Sprite lf = getFirstChild(); lf != null; lf = lf.parent) {
            if(lf.getDelay() == 68)
            {
                lf.terminate();
            }
        }
        messageSprite = super.showMessage(msg, (short)0, timeMs);        
        messageSprite.listener = null;
        startMessageTimer(timeMs, delay);
        return messageSprite;
    }
    
    
    /**
     * These cases pair with the codes given to boardSprite.setEventTimer. 1 comes from warnBoardStep,
     * 2 from clearBottomRow and 3 from message 61.
     */
    @Override
    public void onSpriteSignal(Sprite sprite, int frame)
    {
        switch(frame)
        {
        case 1:
            // Code 1 steps the board only in mode 1; in any other mode it re-arms for 12 more
            // ticks, so the step waits until the launcher is ready again.
            switch (mode) {
                case 1:
                    stepBoardDown();
                    return;
                default:
                    sprite.setEventTimer((short) 12, (byte)1);    
                    return;
            }
        case 2:
            this.clearBottomRow();
            break;
        case 3:
            this.startClearing();
            break;
        default:
            break;
        }
    }

    
    @Override
    public void onAnimationEvent(Sprite sprite, Animation animation)
    {
    }
    
    
    /**
     * Pausing stops the theme and opens the full-screen view. Resuming inside the quit dialog only
     * repaints borders and HUD; otherwise the theme plays again.
     */
    @Override
    public final void setPaused(boolean paused)
    {
        if (paused) 
        {
            AppCanvas.soundPlayer.stop(themeId);
            resetViewport();
        } 
        else if (mode == 14)
        {
            borderGroup.repaintCounter = 804001;  
            hudGroup.repaintCounter = 804001;
        }
        else
        {
            playTheme();
        }
    }
    
    
    /**
     * In mode 2 the shot (tag 50) is moved on by stepShot at each advance; every case returns
     * true.
     */
    @Override
    public boolean onSpriteAdvance(Sprite sprite)
    {
        switch(mode)
        {
        case 2:
            switch(sprite.getDelay())
            {
            case 50:
                stepShot();
                return true;
            default:
                return true;
            }
        default:
            break;
        }
        return true;
    }
    
    
    /**
     * Handles mover reports by the sprite's tag: 51 a dropped bubble landing, 52 the board's step
     * or fall, 55 a launcher bubble arriving, 60 a roller turning at a bound.
     */
    @Override
    public boolean onMoverEvent(Sprite sprite80, int eventCode, int param)
    {
        switch(sprite80.getDelay()) {
        case 51:
            if (param == 10) {
                // a dropped bubble has landed; power-ups go to the stock
                switch (((Integer) sprite80.userData).intValue()) {
                    // userData holds the tag, type + 1: 7 is type 6, 9 type 8, 10 type 9 and 11
                    // type 10, stocked in slots 0, 2, 3 and 1.
                    case 7:
                        powerCounts[0]++;
                        refreshScores();
                        spawnBonus(sprite80.position[0], sprite80.position[1]);
                        break;
                    case 9:
                        powerCounts[2]++;
                        refreshScores();
                        spawnBonus(sprite80.position[0], sprite80.position[1]);
                        break;
                    case 10:
                        if (sprite80.hasFlag(8192)) {
                            powerCounts[3]++;
                            refreshScores();
                            spawnBonus(sprite80.position[0], sprite80.position[1]);
                        }
                        break;
                    case 11:
                        powerCounts[1]++;
                        refreshScores();
                        spawnBonus(sprite80.position[0], sprite80.position[1]);
                        break;
                    default:
                        break;
                }
                sprite80.listener = null;
                sprite80.terminate();
                fallingCount--;
                // The last landing ends the turn: a popup shows scoreGain below the aim origin,
                // then either the level is complete or the next bubble loads.
                if (fallingCount == 0) {
                    spawnScorePopup(sprite80.position[0], aimY + overlayHeight * 2, scoreGain);
                    if (!boardCleared()) {
                        loadNextBubble();
                    }
                }
                return false;
            }
            break;
        case 52:
            // param 9 ends a board step: the grid shifts, and a filled bottom row starts the
            // collapse; otherwise play resumes in mode 1 and is saved.
            if (param == 9) {
                scrollDown();
                sprite80.listener = null;
                if (bottomRowFilled()) {
                    collapseBoard();
                    return true;
                }
                markFullRedraw();
                applyViewport();
                mode = 1;
                try {
                    saveState();
                } catch (Exception e) {
                }
                break;
            }
            // param 10: the board is parked at the bottom of the screen and a life is lost.
            if (param == 10) {
                sprite80.setAnchorEnd(null);
                sprite80.setTop(AppCanvas.screenHeight);
                loseLife();
                return false;
            }
            break;
        // The slider is snapped to its end before being dropped, then the launcher is armed.
        case 55:
            ((Slider)sprite80.getAnchorStart()).snap();
            sprite80.setAnchorStart(null);
            this.readyToFire();
            return false;
        case 60:
            bounceCount++;
            // Frame 0 goes with a positive key 3 value, as launchRoller sets it for a roller
            // heading right.
            if (sprite80.getAnchorStart().getValue(3) > 0) {
                rollerAnim.setFrameIndex(0);
                break;
            }
            rollerAnim.setFrameIndex(1);
            break;
        default:
            break;
        }
        return true;
    }
    
    
    /**
     * Taps matter only in the quit dialog: Yes (69) closes the game, and No (70) goes through
     * onKeyPressed(42), the same path as the resume key.
     */
    @Override
    public boolean onSpritePointer(Sprite sprite, int layout, 
        int x, int y)
    {
        if (layout == 408033 && mode == 14) {
            switch(sprite.getDelay())
            {
            case 69:
                closeQuitDialog();
                onClose();
                return true;
            case 70:
                onKeyPressed(42);
                return true;
            default:
                break;
            }
        }
        return false;
    }
    
    
    /**
     * Draws a line of length screenHeight / 2 from the aim origin in AppCanvas.currentColor. The
     * end point uses the same sine and negated cosine as fireShot, so angle 0 points straight up.
     */
    @Override
    public boolean draw(Graphics obj, int px, int py){
        int r = AppCanvas.intToFixed(AppCanvas.screenHeight/2);
        int x =  AppCanvas.fixedMul(r, AppCanvas.fixedSin(this.aimRadians));
        int y =  AppCanvas.fixedMul(r, 0 - AppCanvas.fixedCos(this.aimRadians));
        int[] rotPixel = new int[] { AppCanvas.fixedToInt(x + this.aimXFixed),
            AppCanvas.fixedToInt(y + this.aimYFixed) };
        obj.setColor(AppCanvas.currentColor[0], AppCanvas.currentColor[1], 
            AppCanvas.currentColor[2]);
        obj.drawLine(aimX, aimY, rotPixel[0], rotPixel[1]);
    
        return true;
    }
    
    
    /**
     * Clips drawing to the grid columns, from the scrolled top of the grid down to gridBottom. By
     * default the rect is cols * cellWidth = 192 wide, and its height, 279 - 15 = 264 at first,
     * shrinks by rowStep with each board step.
     */
    public final void applyViewport()
    {
        AppCanvas.viewRect[0] = gridLeft - cellWidth / 2;
        AppCanvas.viewRect[1] = gridTop + scrollOffset;
        AppCanvas.viewRect[2] = gridRight - gridLeft + cellWidth;
        AppCanvas.viewRect[3] = gridBottom - AppCanvas.viewRect[1];
        super.menu.clipped = false;
        // borderGroup and hudGroup exist only after init has built the scene, and onStart calls
        // this before init.
        if (this.initialized) {
            this.borderGroup.repaintCounter = 1;
            this.hudGroup.repaintCounter = 1;
        }
    }
    
    
    /**
     * Restores a game written by saveState, reading in exactly its order: level, score, lives,
     * bonus threshold and index, the four power-up counts, scrollOffset, then rows * cols types
     * row by row with -1 for empty. Bubbles are placed unscrolled first; the loop after the
     * message replays each board step, moving board and panel and calling scrollDown and
     * scrollPanel, so positions and lastRow match again.
     */
    @Override
    public void loadState() throws Exception
    {
        this.init();
        
        DataInputStream in = readState();
        levelIdx = in.readInt();
        score = in.readInt();
        lives = in.readInt();
        nextBonusScore = in.readInt();
        bonusIndex = in.readInt();
        
        for (int k = 0; k < powerCounts.length; k++) {
            powerCounts[k] = in.readInt();
        }
        
        // boardStepDelay and autoFireDelay are not saved, so they are rebuilt by repeating one speedUp
        // per level.
        for(int i=0; i<levelIdx; i++)
        {
            this.speedUp();
        }
        this.clearScreen();
        this.resetBoardSprite();
        aimAngle = 0;
        queuedTypes = new Vector();
        spareList = new Vector();
        bubbleGrid = new Sprite[cols][rows];
        // The saved scrollOffset divided by rowStep is the number of board steps taken.
        int level = in.readInt() / rowStep;
        
        scrollOffset = 0;
        lastRow = rows - 1;
        int data;
        for(int i=0; i<rows; i++)
        {
            for(int j=0; j<cols;j++)
            {
                bubbleGrid[j][i] = null;
                data = in.readInt();
                if(data > -1)
                    placeBubble(j, i, data);
            }
        }
        in.close();             
        this.showMessage("Level " + (levelIdx+1), (short)53, 48);
        buildPanel();
        // replay the rows the board had already scrolled down
        for (int k = 0; k < level; k++) 
        {
            boardSprite.position[1] += rowStep;
            panelGroup.position[1] += rowStep;
            this.scrollDown();
            this.scrollPanel();
        }
        refreshScores();
        markFullRedraw();
        aimGroup.showPermanently();
        animTick = 0;
    }

    
    /**
     * Writes the max-level record first, then the game record. Each cell is stored as tag - 1, its
     * type, which placeBubble turns back into tag type + 1 on load.
     */
    public void saveState() throws Exception
    {
        ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(
            byteArrayOutputStream);
        saveMaxLevel();
        outputStream.writeInt(levelIdx);
        outputStream.writeInt(score);
        outputStream.writeInt(lives);
        outputStream.writeInt(nextBonusScore);
        outputStream.writeInt(bonusIndex);
        for (int i = 0; i < powerCounts.length; i++) {
            outputStream.writeInt(powerCounts[i]);
        }
        
        outputStream.writeInt(scrollOffset);
        for(int k=0; k<rows; k++)
        {
            for(int i=0; i<cols;i++)
              if (bubbleGrid[i][k] != null) {
                // Tag minus one is the bubble's type.
                outputStream.writeInt(bubbleGrid[i][k].getDelay() - 1);
              } else {
                outputStream.writeInt(-1);
              }  
        }
        
        outputStream.close();
        writeState(byteArrayOutputStream.toByteArray());
    }
    
    
    /**
     * Plays the theme sound found by loadTheme.
     */
    @Override
    public void playTheme()
    {
        GameMenu.playSoundEffect(themeId, 0);
    }
    
    
    /**
     * Looks up the theme's sound id by name from the menu.
     */
    @Override
    public void loadTheme()
    {
        themeId = super.menu.getSoundId("theme");    
    }
    
    
    /**
     * In mode 1, animTick advances twice per update. The board therefore flashes after
     * boardStepDelay/2 updates, 540 at the start. After autoFireDelay idle updates (144) the launcher
     * bubble shakes, and after 72 more it fires on its own.
     */
    @Override
    public boolean update() {
        animTick++;
        switch(mode)
        {
        case 1:
            animTick++;
            if(animTick > this.boardStepDelay)
            {
                animTick = 0;
                warnBoardStep();
            }
            idleTicks++;
            if(idleTicks > autoFireDelay && currentSprite.getAnchorStart() == null)
            {
                shake(currentSprite);
                break;
            }
            if(idleTicks > (autoFireDelay + 72))
            {
                this.fireShot();
                break;
            }
            // falls through: the aim can still be turned while waiting
        case 5:
            if(super.menu.isKeyDown(2)) {
                // A press sets lastKeyTime, so a held key turns the aim by 6 per update only after
                // 100 ms; the press itself already turned it by 4.
                if(System.currentTimeMillis() - lastKeyTime >= 100L)
                {
                    this.rotateAim(6);
                }
            }
            else if(super.menu.isKeyDown(5) && System.currentTimeMillis() - lastKeyTime >= 100L) {
                this.rotateRight(6);
            }
            this.aimAngleFixed = AppCanvas.intToFixed(this.aimAngle);
            this.aimRadians = AppCanvas.toRadiansFixed(this.aimAngleFixed);
            break;
        case 11:
            popRandomBubble();
            break;
        case 13:
            // Held up or down keys repeat after one second; putting lastKeyTime 950 ms back makes
            // each further repeat wait only about 50 ms.
            if(System.currentTimeMillis() - lastKeyTime > 1000L)
            {
                if(super.menu.isKeyDown(1))
                {
                    this.raiseLevel();
                    lastKeyTime = System.currentTimeMillis() - 950L;
                    break;
                }
                if(super.menu.isKeyDown(6))
                {
                    this.decreaseLevel();
                    lastKeyTime = System.currentTimeMillis() - 950L;
                }
            }
            break;
        // Mode 15 closes the dialog and the screen on the next update.
        case 15:
            closeQuitDialog();
            onClose();
            break;
        default:
            break;
        }
        return true;
    }
    
    
    /**
     * In mode 10 the roller's steps do its work: while it is away from its home cell, or before
     * its first turn, it bursts whatever bubble is under it.
     */
    @Override
    public boolean onSpriteStep(Sprite lf)
    {
        switch(mode)
        {
        case 10:
            switch(lf.getDelay())
            {
            case 60:
                int[] loc = (int[])lf.userData;
                int[] newLoc = cellFromScreen(lf.position[0], lf.position[1]);
                if(bounceCount < 1 || newLoc[0] != loc[0] || newLoc[1] != loc[1])
                {
                    // the roller knocks out every bubble it passes over
                    if(inBoardAt(newLoc[0], newLoc[1], false) && 
                        (newLoc[0] != loc[0] || newLoc[1] != loc[1]))
                    {
                        createPopup(bubbleGrid[newLoc[0]][newLoc[1]].position[0],
                            bubbleGrid[newLoc[0]][newLoc[1]].position[1], 10, 12);
                        int s=0;
                        switch(bubbleGrid[newLoc[0]][newLoc[1]].getDelay())
                        {
                            // Blockers (tag 8) score 25 and others 10; a bomb instead explodes
                            // with its own scoring.
                            case 8:
                                s += 25;
                                break;
                            case 11:
                                explodeBomb(newLoc[0], newLoc[1]);
                                // explodeBomb goes through removeBubbles, which sets mode 3.
                                // Restoring 10 keeps this handler running for the roller.
                                mode = 10;
                                return true;
                            default:
                                s += 10;
                        }
                        popBubble(bubbleGrid[newLoc[0]][newLoc[1]]);
                        addScore(s);
                        // Repaints from the row above so overlapping rows are layered again.
                        redrawRowsFrom(newLoc[1]-1);
                    }
                }
                else
                {
                    // back home after at least one bounce
                    lf.terminate();
                    // If the roller's own bubble is still there it joins any parked match and all
                    // are removed; otherwise a parked match goes alone, and with none the turn
                    // ends as after a plain shot.
                    if(bubbleGrid[loc[0]][loc[1]] != null)
                    {
                        Vector vec2kill;
                        if (bubbleBatch != null)
                            vec2kill = bubbleBatch;
                        else vec2kill = new Vector();
                        vec2kill.addElement(bubbleGrid[loc[0]][loc[1]]);
                        removeBubbles(vec2kill);
                    }
                    else if (bubbleBatch != null)
                    {
                        removeBubbles(bubbleBatch);
                    }
                    else {
                        if (!dropHangingGroups()) {
                            if(!boardCleared())
                            {
                                loadNextBubble();
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return true;    
    }
    
    
    /**
     * Bounds for the Drawable interface: the screen's own world box.
     */
    @Override
    public int[] getBounds()
    {
        return super.getWorldBox();
    }
    
    
    /**
     * Repaints only the given rectangle of backImage with the tiled background, then opens the
     * clip to the whole image again for later painting.
     */
    public final void restoreBackground(int x, int y, int width, int height)
    {
        backGraphics.setClip(x, y, width, height);
        tileBackground();
        backGraphics.setClip(0, 0, backImage.getWidth(), backImage.getHeight());
    }
    
    
    /**
     * Continues the chains that end with a tagged sprite's removal: 53 new bubble, 54 burst
     * finished, 56 and 57 game end, 61 and 62 the collapse, 63-65 restart, 66 bonus screen choice,
     * 67 level picked, 71 banked power-up gone.
     */
    @Override
    public void onSpriteRemoved(Sprite sprite)
    {
        switch(sprite.getDelay())
        {
        case 53: 
            this.startNewBubble();
            break;
        case 54:
            poppingCount--;
            // In mode 11 the last burst leads, through a short timer with code 62, to loseLife.
            if(this.mode == 11 && this.poppingCount == 0)
            {
                startMessageTimer(24, 62);
                break;
            }
            // After the last burst of a normal removal, loose bubbles drop first; only if none
            // fell and the board is not empty does the next bubble load. The order matters,
            // because dropHangingGroups and boardCleared each start their own follow-up.
            if(mode == 3 && poppingCount == 0 && !this.dropHangingGroups() && !this.boardCleared())
            {
                this.loadNextBubble();
            }
            break;
        case 56:
            // updateLevelProgress decides whether the score earns the high-score message before
            // the screen closes.
            if (super.menu.updateLevelProgress(score)) {
                showMessage("New High Score!", (short) 57, 48);
                break;
            }
            onClose();
            break;
        case 57:
            onClose();
            break;
        case 61:
            shake(this.boardSprite);
            this.boardSprite.setEventTimer((short)48, (byte)3);
            this.boardSprite.listener = this;
            break;
        case 62:
            this.loseLife();
            break;
        case 63:
        case 64:
        case 65:
            this.tileImage = this.bgImage;
            this.clearScreen();             
            this.applyViewport();       
            restartLevel();
            break;
        case 66:
            resetBoardSprite();
            this.scrollOffset = 0;
            this.applyViewport();
            this.markFullRedraw();
            // Code 66 comes only for indices divisible by three, so one branch applies: index 6 or
            // 12 runs the pipe screen (63 takes the default branch), index 3 or 9 the mole screen.
            if(this.levelIdx % 6 == 0) {
                this.showTransition(63);
                break;
            }
            if(this.levelIdx % 3 == 0) {
                this.showTransition(64);
            }
            break;
        case 67:
            dismissDialog();
            restartLevel();
            refreshScores();
            break;
        case 71:
            spawnBonus(sprite.position[0], sprite.position[1]);
            break;
        default:
            break;
        }
    }
    
    
    /**
     * Changes a bubble group's look: the body (tag 59) gets the type's image and the overlay (tag
     * 58) its shine, with the same mapping as createBubble. The group's tag is not touched, so
     * callers set it themselves; currentType is set to type.
     */
    public final void setBubbleType(Sprite bubble, int type)
    {
        for (Sprite child = ((ComponentGroup) bubble).getFirstChild(); child != null; child = child.parent) {
            if (child.getDelay() == 59) {
                child.setStage(type == 10 ? wildBubbleAnim : bubbleAnims[type]);
            } else if (child.getDelay() == 58) {
                int overlay;
                if (type != 10 && type != 6) {
                    if (type == 9) {
                        overlay = 8;
                    } else if (type == 8) {
                        overlay = 7;
                    } else {
                        overlay = type;
                    }
                } else {
                    overlay = 7;
                }
                child.setStage(shineAnims[overlay]);
                // The overlay here is the shared shineAnims entry rather than a copy, and it is
                // resumed.
                shineAnims[overlay].resume();
            }
        }
        currentType = type;
    }
    
    
    /**
     * Opens the quit dialog and returns false; the answer is handled later by the dialog.
     */
    @Override
    public boolean requestQuit()
    {
        showQuitDialog();
        return false;
    }
    
    
    /**
     * Gives a sprite a slider 15 between two pixels either side of its x; replacing or clearing
     * its start mover stops the shake.
     */
    public final void shake(Sprite sprite)
    {
        ComponentBase lu = new Slider(sprite, 15);
        lu.setValue(1, sprite.position[0] - 2);
        lu.setValue(0, sprite.position[0] + 2);
        lu.setValue(3, 4);
        sprite.setAnchorStart(lu);
    }
    
    
    /**
     * Records the key, then acts by mode on its game action. In mode 1, action 1 cycles power-ups
     * for a plain or blocker bubble, 2 and 5 turn the aim by 4, 6 banks a dealt power-up and 8
     * fires. In mode 7 any key ends the message early, mode 12 passes keys to the bonus screen, 14
     * answers the quit dialog, and 13 continues to the level-select keys below.
     */
    @Override
    public final void onKeyPressed(int keyCode)
    {
        // Shifts the window one place left so the newest code goes in the last slot.
        for(int i=0; i<keyHistory.length -1; i++)
        {
            keyHistory[i] = keyHistory[i+1];
        }
        keyHistory[keyHistory.length-1] = keyCode;
        boolean match = true;
        for(int i=0; i<keyHistory.length;i++)
        {
            if(keyHistory[i] != unlockCode[i]) match = false;
        }
        // the unlock sequence opens every level
        if(match)
        {
            maxLevel = 500;
            try
            {
                saveMaxLevel();
            }
            catch(Exception ex) { }
        }
        lastKeyTime = System.currentTimeMillis();
        int key = this.menu.getGameAction(keyCode);
        switch(mode)
        {
        case 1:
            switch(key)
            {
            case 1:
                switch (loadedType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                    cyclePowerUp(1);
                    return;
                default:
                    return;
                }
            case 2:
                rotateAim(4);
                return;
            case 5:
                rotateRight(4);
                return;
            case 6:
                switch (loadedType) {
                case 6: 
                case 8:
                case 9:
                case 10:
                    bankPowerUp();
                    return;
                default:
                    return;
                }
            case 8:
                fireShot();
                return;
            default:
                return;
            }
        case 7:
            timerSprite.terminate();
            if(messageSprite != null)
            {
                messageSprite.terminate();
            }
            return;
        case 12:
            transitionSprite.onKeyPressed(keyCode);
            return;
        case 13:
            break;
        case 14:
            // Key code 42 or actions 42 and 15 resume the game; code 35 or actions 35 and 17 quit;
            // anything else is ignored.
            if(keyCode != 42 && key != 42 && key != 15)
            {
                if(keyCode != 35 && key != 35 && key != 17)
                {
                    return;
                }
                closeQuitDialog();
                onClose();
                return;
            }
            closeQuitDialog();
            playTheme();
            setFlag(1024, true);
            mode = savedMode;
            return;
        default:
            return;
        }
        // level selection
        switch(key)
        {
        case 1:
            raiseLevel();
            break;
        case 6:
            decreaseLevel();
            break;
        case 8:
            hintGroup.terminate();
            levelSprite.setModeX((byte)1);
            levelSprite.setLifetime((short)24);
            levelSprite.setDelay((short)67);
            levelSprite.listener = this;
            // Mode 0 ignores keys while the confirmed level label runs its 24 ticks; tag 67 then
            // restarts play at the chosen level.
            mode = 0;
            savedStartLevel = levelIdx;
            try
            {
                saveState();
            }
            catch(Exception ex) { }
            // Brings both delays down to the chosen level's speed.
            for(int i=0; i<levelIdx; i++)
            {
                speedUp();
            }
            break;
        default:
            break;
        }
    }
    
    
    /**
     * Detaches the bonus screen's listener and opens the full-screen view.
     */
    @Override
    public void onDiscard() {
        if (transitionSprite != null) {
            transitionSprite.listener = null;
        }
        resetViewport();
    }
    
    
    /**
     * Pins the shot to row's centre height and stops its upward travel, then lets it slide
     * sideways: in driftDirection, or towards the nearest centre, or not at all when it is already
     * centred, which locks it at once. When col is a real column, minColumn and maxColumn become
     * the two snap-row cells under the hit bubble: a hit at column 3 of even row 2 with a snap
     * into row 3 gives 2 and 3.
     */
    public final void snapToRow(int col, int row)
    {
        int y = cellCenter(0, row)[1];
        currentSprite.position[1] = y;
        currentSprite.setFlag(512, true);
        shotMover.setValue(1105023, 0);
        if (driftDirection < 0) {
            shotMover.setValue(1105022, 0 - AppCanvas.fixedOne);
        } else if (driftDirection > 0) {
            shotMover.setValue(1105022, AppCanvas.fixedOne);
        } else {
            int[] cell = cellFromScreen(currentSprite.position[0], currentSprite.position[1]);
            int[] center = cellCenter(cell[0], cell[1]);
            if (center[0] - currentSprite.position[0] < 0) {
                shotMover.setValue(1105022, 0 - AppCanvas.fixedOne);
            } else if (center[0] - currentSprite.position[0] > 0) {
                shotMover.setValue(1105022, AppCanvas.fixedOne);
            } else {
                shotMover.setValue(1105022, 0);
                currentSprite.setFlag(32768, true);
            }
        }
        // Odd rows hold one cell fewer, so their bounds start and end half a cell further in.
        if (row % 2 == 1) {
            shotMover.setValue(1105024, AppCanvas.intToFixed(gridLeft + cellWidth / 2));
            shotMover.setValue(1105025, AppCanvas.intToFixed(gridRight - cellWidth / 2));
        }
        // For a snap into row 0, row - 1 is -1 and -1 % 2 is -1 in Java, so the odd-row branch
        // gives columns col and col + 1.
        if (col > Integer.MIN_VALUE && col < Integer.MAX_VALUE) {
            lowerLeft(col, row - 1);
            minColumn = neighbor[0];
            lowerRight(col, row - 1);
            maxColumn = neighbor[0];
        }
    }
    
    
    /**
     * Stops horizontal travel at the column centre. A shot that is not yet row-snapped then rises
     * straight up at full speed. A row-snapped one locks instead, and locking is what lets
     * stepShot settle it.
     */
    public final void snapToColumn(int col, int snapRow)
    {
        int[] cellXY = cellCenter(col, snapRow);
        currentSprite.position[0] = cellXY[0];
        shotMover.setValue(1105022, 0);
        if (!currentSprite.hasFlag(512)) {
            shotMover.setValue(1105023, 0 - AppCanvas.fixedOne);
        }
        if (currentSprite.hasFlag(512)) {
            currentSprite.setFlag(32768, true);
        }
        this.snapRow = snapRow;
    }
    
    
    /**
     * Turns a grid bubble into a burst: it leaves bubbleGrid, is cut out of backImage, loses its
     * body and overlay children and plays a copy of burstAnim under tag 54. A sprite already
     * tagged 54 is skipped, so a bubble listed twice is counted once in poppingCount.
     */
    public final void popBubble(Sprite shooter)
    {
        if (shooter.getDelay() != 54) {
            int[] cellRC = cellOf(shooter);
            bubbleGrid[cellRC[0]][cellRC[1]] = null;
            eraseSprite(shooter);
            poppingCount++;
            shooter.setStage(this.burstAnim.copy());
            shooter.setDelay((short)54); 
            if (shooter instanceof ComponentGroup)
                ((ComponentGroup)shooter).clearChildren();
            shooter.listener = this;
        }
    }
    
    
    /**
     * Awards at most one power-up per call: going from 2450 to 2550 passes 2500, so slot
     * bonusIndex gains one, the threshold moves to 5000 and the bonus icon appears at the aim
     * origin.
     */
    public final void addScore(int scoreDelta)
    {
        // every 2500 points award a power-up, cycling through the four kinds
        if(score < nextBonusScore
            && score+scoreDelta >= nextBonusScore)
        {
            nextBonusScore += 2500;
            powerCounts[bonusIndex]++;
            bonusIndex = (bonusIndex+1)%powerCounts.length;
            spawnBonus(aimX,aimY);
        }
        score += scoreDelta;
        refreshScores();
    }
    
    
    /**
     * Current score, for the menu's end-of-game handling.
     */
    @Override
    public int getScore()
    {
        return score;
    }
    
    
    /**
     * Restores the full-screen view before the base close.
     */
    @Override
    public final void onClose() {
        resetViewport();
        super.onClose();
    }
    
    
    /**
     * Runs once per instance, guarded by initialized; onStart and loadState both call it first.
     * hitBox is computed here from the layout statics, and loadImages must come before buildScene,
     * which uses the border, strip and header animations.
     */
    public void init()
    {
        if(!initialized)
        {
            initialized = true;
            try {
                loadMaxLevel();
            } catch (Exception ex) {
                // An unreadable max-level record means a first game: maxLevel 0 and no saved start
                // level.
                savedStartLevel = -1;
                maxLevel = 0;
            }
            GameMenu.playSoundEffect(themeId, 0);
            setAltCommands(null);
            AppCanvas.initAngleTable();
            powerCursor = -1;
            randomSeed = new Random();
            
            // Height becomes cellHeight - (cellHeight - rowStep + 6) = rowStep - 6 after the
            // adjustments below.
            hitBox = new int[] { 0 - cellWidth / 2, 0 - cellHeight / 2, 
                cellWidth, cellHeight };
            hitBox[0] += 3;
            hitBox[1] += 3;
            hitBox[2] -= 3 * 2;
            hitBox[3] -= cellHeight - rowStep + 6;
            
            loadImages();
            buildScene();
        }
    }
    
    
    /**
     * Starts a new game. When progress exists (maxLevel above 0) the player first picks a start
     * level, preset to savedStartLevel or else maxLevel; otherwise level index 0 starts at once.
     */
    @Override
    public void onStart()
    {
        this.applyViewport();
        this.init();
        this.nextBonusScore = 2500;
        this.bonusIndex = 0;
        this.levelIdx = 0;
        this.score = 0;
        this.lives = 0;
        if(this.maxLevel > 0)
        {
            this.levelIdx = savedStartLevel >= 0?savedStartLevel:maxLevel;
            this.showLevelSelect();
        }
        else
        {
            this.restartLevel();
        }
        this.refreshScores();
    }
    
    
    /**
     * Wipes every baked bubble from backImage by retiling the background over the whole area.
     */
    public final void clearScreen()
    {
        restoreBackground(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
    }
    
    
    @Override
    public void onSuspend()
    {
    }
    
    
    /**
     * Opens the view to the full screen and sets the border and HUD repaint counters; pausing,
     * closing and discarding use it.
     */
    public final void resetViewport()
    {
        this.borderGroup.repaintCounter = 804001;
        this.hudGroup.repaintCounter = 804001;
        AppCanvas.viewRect[0] = 0;
        AppCanvas.viewRect[1] = 0;
        AppCanvas.viewRect[2] = AppCanvas.screenWidth;
        AppCanvas.viewRect[3] = AppCanvas.screenHeight;
        super.menu.clipped = false;
    }
}
