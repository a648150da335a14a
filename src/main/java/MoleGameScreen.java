import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Arcade mini-game: Whack-a-Mole!
 * The player uses the 1-9 keys to hit moles that pop up across a 3x3 grid.
 * Beware that some of the beasties aren't what they appear to be...
 */
public class MoleGameScreen extends BaseMenu implements SceneListener {

  // Board layout metrics; the switch value is fixed, so the default case applies.
  public static int offsetX, offsetY, cellWidth, cellHeight, cellSize, moleOffset, boardWidth, boardHeight, boardX, boardY, moleDrop, moleStep;

  static {
    // Built from cellWidth, so boardHeight matches three rows only while cells stay square, as
    // every case here keeps them.
    switch (18){
      default:
        offsetX = 0;
        offsetY = 0;
        cellWidth = 64;
        cellHeight = 64;
        cellSize = 64;
        moleOffset = 60;
        boardWidth = cellWidth * 3;
        boardHeight = cellWidth * 3;
        // Centred once, at class load, in LevelScreen's board image, which drawBoard paints into;
        // e.g. a 196-pixel-wide board with 64-pixel cells gives (196 - 192) / 2 = 2.
        boardX = (LevelScreen.boardWidth - boardWidth) / 2;
        boardY = (LevelScreen.boardHeight - boardHeight) / 2;
        moleDrop = 44;
        moleStep = 7;
        break;

      case 8:
        offsetX = 0;
        offsetY = 0;
        cellWidth = 32;
        cellHeight = 32;
        cellSize = 32;
        moleOffset = 28;
        boardWidth = cellWidth * 3;
        boardHeight = cellWidth * 3;
        boardX = (LevelScreen.boardWidth - boardWidth) / 2;
        boardY = (LevelScreen.boardHeight - boardHeight) / 2;
        moleDrop = 23;
        moleStep = 5;
        break;

      case 12:
        offsetX = 0;
        offsetY = 0;
        cellWidth = 48;
        cellHeight = 48;
        cellSize = 48;
        moleOffset = 44;
        boardWidth = cellWidth * 3;
        boardHeight = cellWidth * 3;
        boardX = (LevelScreen.boardWidth - boardWidth) / 2;
        boardY = (LevelScreen.boardHeight - boardHeight) / 2;
        moleDrop = 33;
        moleStep = 6;
        break;

      case 24:
        offsetX = 0;
        offsetY = 0;
        cellWidth = 96;
        cellHeight = 96;
        cellSize = 96;
        moleOffset = 90;
        boardWidth = cellWidth * 3;
        boardHeight = cellWidth * 3;
        boardX = (LevelScreen.boardWidth - boardWidth) / 2;
        boardY = (LevelScreen.boardHeight - boardHeight) / 2;
        moleDrop = 64;
        moleStep = 9;
        break;
    }
  }

  public static int textBaselineOffset;
  public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static final int[] TEXT_COLOR = {255, 238, 0};

  static {
    // Offset from the font's vertical middle to its baseline, added to a cell's centre y when its
    // number is drawn; e.g. baseline 14 and height 18 give 5.
    textBaselineOffset = font.getBaselinePosition() - font.getHeight() / 2;
  }

  private Animation spriteSheet;
  /**
   * The 3x3 grid of the cells that the beasties pop up from.
   */
  private Sprite[][] cells;
  /**
   * 3x3 grid of component groups to hold the beasties in each cell.
   */
  private ComponentGroup[][] moles;
  /**
   * Tracks which beasties are currently in each cell of the grid.
   */
  private Sprite[][] occupied;
  /**
   * Set if no more beasties can pop up because all cells are occupied.
   */
  private boolean idle;

  private int escapedCount;
  private TextLabel cellNumberLabel;
  private int bonus;
  /**
   * Controls how often beasties pop up.
   */
  private int spawnRate = 48;

  public MoleGameScreen(int x, int y, int rw, int rh, LevelScreen parent) {
    super(x, y, rw, rh, parent);
  }

  /**
   * Displays a warning. Don't hit grannies...
   */
  private final void showWarning() {
    showMessage("...just don't get a granny or a copper by mistake!", (short) 4, 96);
  }

  /**
   * Hits the beastie in grid cell [x,y], if any. Beasties of type 8 and 9
   * only have their motion changed; any other one is removed, and during
   * play the score and the bonus each go up by 10.
   */
  private final void hitCell(int x, int y) {
    Sprite beastie = occupied[x][y];
    if (beastie != null) {
      switch (beastie.getDelay()) {
        case 8:
        case 9:
          // Types 8 and 9 stay in their cell when hit and score nothing; their cell is freed in
          // onSpriteRemoved from the position kept in userData.
          beastie.getAnchorEnd().setValue(4, 9);
          break;
        default:
          // The cell is emptied before scoring, so one beastie is counted once.
          occupied[x][y] = null;
          beastie.setStage(menuStyle.burstAnim.copy());
          // Dropping the listener keeps a removed beastie from reporting a catch.
          beastie.listener = null;
          if (beastie instanceof ComponentGroup) {
            ((ComponentGroup) beastie).clearChildren();
          }
          // Scores only while roundState is 1, the play state.
          if (roundState == 1) {
            menuStyle.addScore(10);
            bonus += 10;
          }
          break;
      }
    }
  }

  /**
   * Draws the grid and numbers on the screen.
   */
  private final void drawBoard() {
    menuStyle.restoreBackground(boardX, boardY, boardWidth, boardHeight);
    for (int y = 0; y < 3; y++) {
      for (int x = 0; x < 3; x++) {
        cells[x][y].paintBlinking(0, 0, menuStyle.backGraphics);
        // Numbers the cells 1 to 9 row by row to match the keys; e.g. x = 2, y = 1 shows 6, the
        // cell KEY_NUM6 hits.
        cellNumberLabel.setText(String.valueOf(y * 3 + x + 1));
        cellNumberLabel.draw(menuStyle.backGraphics, cells[x][y].position[0], cells[x][y].position[1] + textBaselineOffset);
      }
    }
  }

  /**
   * Handles signal 1 from a beastie; the ninth one releases every cell and
   * schedules the end of the round.
   */
  private final void onMoleEscaped(Sprite beastie) {
    escapedCount++;
    // Leaving state 1 stops keypad hits, while tick keeps spawning in state 2.
    roundState = 2;
    menuStyle.setBubbleType(beastie, 7);
    beastie.setDelay((short) 7);
    // With spawnRate 3, tick spawns on a 1-in-6 chance or every third frame.
    spawnRate = 3;
    // Only the escape that brings escapedCount to exactly 9 releases the cells and schedules the event.
    if (escapedCount == 9) {
      for (int y = 0; y < 3; y++) {
        for (int x = 0; x < 3; x++) {
          menuStyle.dropOff(occupied[x][y]);
        }
      }
      scheduleStep(48, 1);
    }
  }

  private final void showStartHint() {
    showMessage("Press a key to start...", (short) 5, 96);
  }

  private final void initBoard() {
    // Reset before the grid is built; loadAssets must run before createGrid, whose cell sprites
    // use spriteSheet, and both before drawBoard.
    occupied = new Sprite[3][3];
    escapedCount = 0;
    bonus = 0;
    loadAssets();
    createGrid();
    drawBoard();
    showKeypadHint();
  }

  /**
   * Makes the game enter the play state, in which the keypad hits beasties.
   */
  private final void enterPlayState() {
    roundState = 1;
  }

  /**
   * Spawn a new beastie in a random, unoccupied grid cell.
   */
  private final void spawnMole() {
    int startX = AppCanvas.randomInt(3), startY = AppCanvas.randomInt(3), x = startX, y = startY;
    // Walks the cells row by row from a random start, wrapping from [2,2] to [0,0], and stops at
    // the first free cell or after nine steps back at the start.
    do {
      x++;
      if (x == 3) {
        if (y == 2) {
          y = 0;
        } else {
          y++;
        }
        x = 0;
      }
    } while (occupied[x][y] != null && (startX != x || startY != y));
    // No beastie is placed; idle makes tick try again on its next call.
    if (startX == x && startY == y) {
      idle = true;
    } else {
      idle = false;
      // During play, one spawn in 20 is type 8 or 9; otherwise the type is 0 to 4.
      int beastieType = (roundState == 1 && AppCanvas.randomInt(20) == 0) ? AppCanvas.randomInt(2) + 8 : AppCanvas.randomInt(5);
      ComponentGroup beastie = menuStyle.createBubble(beastieType);
      beastie.updateBounds();
      beastie.setTop(moleOffset / 2);
      occupied[x][y] = beastie;
      // Read back by onSpriteRemoved for types 8 and 9 to free this cell.
      beastie.userData = new int[]{x, y};
      final BounceMotion anim = new BounceMotion(beastie);
      anim.setValue(21100214, 0);
      // The y that puts the beastie's bottom at moleOffset / 2; e.g. moleOffset 60 and a bottom 20
      // below its position give 10.
      int bottomY = moleOffset / 2 - (beastie.getBottom() - beastie.position[1]);
      anim.setValue(21100213, AppCanvas.intToFixed(bottomY));
      anim.setValue(3, 0 - moleStep);
      anim.setValue(21100211, 0);
      switch (beastieType) {
        case 8:
        case 9:
          anim.setValue(4, 10);
          // The clip starts at y -32768, so it cuts only below moleOffset, across the whole screen
          // width.
          beastie.setClipRect(0, -32768, AppCanvas.screenWidth, moleOffset);
          beastie.setModeY((byte) 19);
          break;
        default:
          anim.setValue(4, 9);
          break;
      }
      beastie.setAnchorEnd(anim);
      beastie.listener = this;
      moles[x][y].addChild(beastie);
    }
  }

  /**
   * Shows the keypad controls for the mole game.
   */
  private final void showKeypadHint() {
    showMessage("Use the keypad on your phone to nobble the approaching hoodies...", (short) 3, 96);
  }

  /**
   * Loads the spritesheet and font for the mole game.
   */
  private final void loadAssets() {
    Image moleImg;
    try {
      moleImg = AppCanvas.loadImage("mole.png");
    } catch (Exception e) {
      e.printStackTrace();
      moleImg = null;
    }
    spriteSheet = new Animation(moleImg, offsetX, offsetY, cellWidth, cellHeight, 1);
    cellNumberLabel = new TextLabel("0");
    cellNumberLabel.setFont(font);
    cellNumberLabel.setColor(TEXT_COLOR);
  }

  /**
   * Creates the cell sprites and the groups that hold the beasties.
   */
  private final void createGrid() {
    cells = new Sprite[3][3];
    moles = new ComponentGroup[3][3];
    for (int y = 0; y < 3; y++) {
      for (int x = 0; x < 3; x++) {
        // Each cell sprite sits on its cell's centre; e.g. cell [1,2] with 64-pixel cells is at
        // boardX + 96, boardY + 160.
        cells[x][y] = new Sprite(boardX + cellWidth * x + cellWidth / 2, boardY + cellHeight * y + cellHeight / 2, spriteSheet);
        moles[x][y] = new ComponentGroup(0 - cellSize / 2, 0 - moleOffset / 2, cellSize, moleOffset);
        moles[x][y].position[0] = cells[x][y].position[0] + menuStyle.boardSprite.getLeft();
        moles[x][y].setBottom(cells[x][y].getTop() + moleDrop + LevelScreen.gridTop);
        addChild(moles[x][y]);
      }
    }
  }

  @Override
  public final void onSpriteSignal(Sprite entity, int frame) {
    switch (frame) {
      case 1:
        onMoleEscaped(entity);
        break;
    }
  }

  @Override
  public boolean onMoverEvent(Sprite entity, int positionIndex, int attributeId) {
    switch (attributeId) {
      case 9:
        entity.setEventTimer((short) 6, (byte) 1);
        break;
    }
    return true;
  }

  @Override
  public boolean tick() {
    switch (roundState) {
      case 1:
      case 2:
        // Spawns when the last attempt found no cell, on a 1-in-(2 * spawnRate) chance, or every
        // spawnRate frames.
        if (idle || AppCanvas.randomInt(spawnRate * 2) == 0 || menuStyle.menu.isFrameMultiple(spawnRate)) {
          spawnMole();
        }
        // Every 36 frames spawning speeds up, down to 1; from 48 that takes 47 steps, 1692 frames.
        if (menuStyle.menu.isFrameMultiple(36) && spawnRate > 1) {
          spawnRate--;
        }
        break;
    }
    return true;
  }

  @Override
  public void onSpriteRemoved(Sprite event) {
    switch (event.getDelay()) {
      case 1:
        for (int y = 0; y < 3; y++) {
          for (int x = 0; x < 3; x++) {
            // Every cell is detached and cleared; hitCell adds score only while
            // roundState is 1.
            occupied[x][y].detach(null);
            hitCell(x, y);
          }
        }
        showMessage("ASBOnus: " + bonus, (short) 2, 96);
        break;
      case 2:
        terminate();
        break;
      case 3:
        showWarning();
        break;
      case 4:
        showStartHint();
        break;
      case 5:
          enterPlayState();
          break;
      case 8:
      case 9:
        int[] location = (int[]) event.userData;
        occupied[location[0]][location[1]] = null;
        break;
    }
  }

  @Override
  public void onKeyPressed(int keyNum) {
    switch (roundState) {
      case 1:
        switch (keyNum) {
          // Keys 1 to 9 map row by row onto the grid, matching the numbers drawBoard draws.
          case Canvas.KEY_NUM1:
            hitCell(0, 0);
            break;
          case Canvas.KEY_NUM2:
            hitCell(1, 0);
            break;
          case Canvas.KEY_NUM3:
            hitCell(2, 0);
            break;
          case Canvas.KEY_NUM4:
            hitCell(0, 1);
            break;
          case Canvas.KEY_NUM5:
            hitCell(1, 1);
            break;
          case Canvas.KEY_NUM6:
            hitCell(2, 1);
            break;
          case Canvas.KEY_NUM7:
            hitCell(0, 2);
            break;
          case Canvas.KEY_NUM8:
            hitCell(1, 2);
            break;
          case Canvas.KEY_NUM9:
            hitCell(2, 2);
            break;
        }
        break;
      // Outside play, keys go to BaseMenu.
      default:
        super.onKeyPressed(keyNum);
        break;
    }
  }

  @Override
  public void buildItems() {
    initBoard();
  }
}
