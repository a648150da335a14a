/*
 * Drives a selection cursor over a board grid with a small state machine: 2 waits for keys, 1
 * animates a move and 3 is busy. In state 2 a direction key seeds attribute 10220220 of the x or y
 * mover and enters state 1, and onSpriteStep then changes that value by moveDir each frame. Mover
 * event 7 reverses moveDir, steps the row or column with wrap-around and swaps the board's item
 * for the new cell into selectedTarget. Event 9 settles back to state 2 and reports the cell to
 * the board, while beginPhase and endPhase switch between states 2 and 3.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The CursorSprite class represents an interface cursor that allows the
 * player to choose between various targets in a single-row or multi-row
 * grid.
 */
public class CursorSprite extends ComponentGroup implements SceneListener {

  public final static int spawnLimit;
  public final static int moveLimit;
  public final static int moveStep;
  public static byte frameDelay = 6;

  static {
    spawnLimit = AppCanvas.intToFixed(18);
    moveLimit = AppCanvas.fixedDiv(spawnLimit, AppCanvas.fixedOne + AppCanvas.fixedHalf);
    moveStep = AppCanvas.fixedDiv(spawnLimit, AppCanvas.intToFixed(4));
  }

  private ViewHost board;
  private int boardIndex;
  private int row;
  private int column;
  private int rows;
  private int columns;
  /**
   * Signed per-step change used by onSpriteStep; onKeyPressed resets it to moveStep and mover
   * event 7 negates it.
   */
  private int moveDir;
  private int state;
  private ComponentGroup selectedTarget;
  private Sprite highlight;
  private Sprite cursorSprite;
  private Sprite leftArrow;
  private Sprite rightArrow;
  private Sprite topArrow;
  private ComponentGroup targetAnimator;
  private ComponentBase xAttributes;
  private ComponentBase yAttributes;
  private int startX;
  private int startY;
  private int baseY;
  private int edgeOffset;
  private int edgeGap;
  private int cursorStartX;

  /**
   * Places the arrows and cursor sprite just outside selectedTarget's edges, and only on an axis
   * that has more than one cell.
   */
  private void clampToBoard() {
    if (columns > 1) {
      leftArrow.setRight(selectedTarget.getLeft() - edgeGap);
      rightArrow.setLeft(selectedTarget.getRight() + edgeGap);
    }
    if (rows > 1) {
      topArrow.setBottom(selectedTarget.getTop() - edgeOffset);
      cursorSprite.setTop(selectedTarget.getBottom() + edgeOffset);
    }
  }

  /**
   * With reset false, a value that already equals startX is kept, so one that onMoverEvent has
   * just set to startX survives the refresh.
   */
  private void updateXAttributes(boolean reset) {
    if (reset || xAttributes.getValue(1) != startX) {
      xAttributes.setValue(1, 0 - (highlight.getWorldBox()[0] + highlight.getWorldBox()[2]));
    }
    if (reset || xAttributes.getValue(0) != startX) {
      xAttributes.setValue(0, cursorStartX - highlight.getWorldBox()[0]);
    }
  }

  private void updateYAttributes(boolean reset) {
    if (reset || yAttributes.getValue(1) != startY) {
      yAttributes.setValue(1, highlight.getTop() + 0);
    }
    if (reset || yAttributes.getValue(0) != startY) {
      yAttributes.setValue(0, baseY + highlight.getBottom());
    }
  }

  /**
   * Used when the board does not take a FIRE press: sets a range of 3 pixels either side of the
   * target's x and starts an event timer on the target; onSpriteSignal case 1 later restores the
   * rest position.
   */
  private void startMove() {
    xAttributes.setValue(3, 6);
    xAttributes.setValue(1, selectedTarget.position[0] - 3);
    xAttributes.setValue(0, selectedTarget.position[0] + 3);
    xAttributes.setValue(10220222, 127);
    selectedTarget.setEventTimer((short) 24, (byte) 1);
  }

  public ComponentGroup getSelectedTarget() {
    return selectedTarget;
  }

  @Override
  public void onSpriteSignal(Sprite entity, int attribute) {
    switch (attribute) {
      case 1:
        selectedTarget.position[0] = startX;
        selectedTarget.position[1] = startY;
        updateXAttributes(true);
        updateYAttributes(true);
        xAttributes.setValue(10220222, 0);
        xAttributes.setValue(3, 0);
        targetAnimator.getStage().reset();
        targetAnimator.startBlink(frameDelay);
        clampToBoard();
        state = 2;
        break;
      case 6:
        endPhase();
        break;
    }
  }

  @Override
  public void onAnimationEvent(Sprite entity, Animation animation) {
  }

  @Override
  public boolean onSpriteAdvance(Sprite entity) {
    return true;
  }

  @Override
  public boolean onMoverEvent(Sprite entity, int attribute, int attributeId) {
    switch (attributeId) {
      case 7:
        // Reversing moveDir makes onSpriteStep carry the value back toward zero for the return
        // half of the move.
        moveDir = 0 - moveDir;
        switch (attribute) {
          case 15:
            // A negative attribute 3 steps forward with wrap-around; for example, with 3 columns
            // column 2 becomes 3 and wraps to 0.
            if (xAttributes.getValue(3) < 0) {
              xAttributes.setValue(1, startX);
              column++;
              if (column == columns) {
                column = 0;
              }
            } else {
              xAttributes.setValue(0, startX);
              column--;
              if (column < 0) {
                column = columns - 1;
              }
            }
            xAttributes.setValue(4, 9);
            break;
          case 16:
            if (yAttributes.getValue(3) < 0) {
              yAttributes.setValue(1, startY);
              row++;
              if (row == rows) {
                row = 0;
              }
            } else {
              yAttributes.setValue(0, startY);
              row--;
              if (row < 0) {
                row = rows - 1;
              }
            }
            yAttributes.setValue(4, 9);
            break;
        }
        // The old highlight is terminated, and the board's item for the new cell becomes the only
        // child of selectedTarget.
        selectedTarget.hide();
        AppCanvas.instance.requestRepaint();
        selectedTarget.getStage().reset();
        highlight.terminate();
        highlight = board.getItem(boardIndex, column, row);
        updateXAttributes(false);
        updateYAttributes(false);
        selectedTarget.clearChildren();
        selectedTarget.addChild(highlight);
        selectedTarget.updateBounds();
        break;
      case 9:
        // The move is finished: attributes 3 and 4 are reset, the target returns to its rest
        // position and the board is told which cell is now selected.
        state = 2;
        xAttributes.setValue(3, 0);
        xAttributes.setValue(4, 7);
        yAttributes.setValue(3, 0);
        yAttributes.setValue(4, 7);
        updateXAttributes(true);
        updateYAttributes(true);
        selectedTarget.position[0] = startX;
        selectedTarget.position[1] = startY;
        targetAnimator.getStage().reset();
        targetAnimator.startBlink(frameDelay);
        clampToBoard();
        board.onChildChanged(boardIndex, highlight, column, row);
        break;
    }
    return true;
  }

  @Override
  public boolean onSpritePointer(Sprite entity, int x, int y, int flags) {
    return true;
  }

  @Override
  public boolean onSpriteStep(Sprite entity) {
    if (state == 1) {
      // These locals shadow the fields of the same name and hold the current mover values.
      int startX = xAttributes.getValue(10220220);
      int startY = yAttributes.getValue(10220220);
      if (startX != 0) {
        // Values start at plus or minus moveLimit with moveDir pointing away from zero, so they
        // grow at first. For example, with moveLimit 12 and moveDir 4 the value goes 12, 16, 20;
        // after event 7 it goes 16, 12, and the next step, which would give 8, is skipped.
        if (moveDir + startX >= moveLimit || moveDir + startX <= 0 - moveLimit) {
          xAttributes.setValue(10220220, startX + moveDir);
        }
      } else if (startY != 0) {
        if (moveDir + startY >= moveLimit || moveDir + startY <= 0 - moveLimit) {
          yAttributes.setValue(10220220, startY + moveDir);
        }
      }
    }
    return true;
  }

  public Sprite getCursorSprite() {
    return highlight;
  }

  @Override
  public void terminate() {
    selectedTarget.terminate();
    targetAnimator.terminate();
  }

  @Override
  public void onSpriteRemoved(Sprite entity) {
  }

  public void beginPhase() {
    // Only a waiting cursor can become busy; calls in any other state are ignored.
    if (state == 2) {
      state = 3;
      targetAnimator.hide();
    }
  }

  public void endPhase() {
    if (state == 3) {
      state = 2;
      targetAnimator.startBlink(frameDelay);
      selectedTarget.listener = this;
    }
  }

  @Override
  public void onKeyPressed(int keyNum) {
    int keyState = AppCanvas.instance.getGameAction(keyNum);
    // startVal and moveDir default to the positive direction; UP and LEFT negate both and fall
    // through into the DOWN and RIGHT cases that apply them.
    int startVal = moveLimit;
    moveDir = moveStep;
    switch (state) {
      case 2:
        switch (keyState) {
          case Canvas.UP:
          case Canvas.KEY_NUM2:
            if (rows > 1) {
              startVal = 0 - moveLimit;
              moveDir = 0 - moveStep;
            } else {
              // With a single row, UP must not fall through into DOWN, so it leaves here.
              break;
            }
          case Canvas.DOWN:
          case Canvas.KEY_NUM8:
            if (rows > 1) {
              updateYAttributes(true);
              yAttributes.setValue(10220220, startVal);
              state = 1;
            }
            break;
          case Canvas.LEFT:
          case Canvas.KEY_NUM4:
            if (columns > 1) {
              startVal = 0 - moveLimit;
              moveDir = 0 - moveStep;
            }
          case Canvas.RIGHT:
          case Canvas.KEY_NUM6:
            if (columns > 1) {
              updateXAttributes(true);
              xAttributes.setValue(10220220, startVal);
              state = 1;
            }
            break;
          case Canvas.FIRE:
          case Canvas.KEY_NUM5:
            // The cursor becomes busy in both branches; when the board does not take the press,
            // startMove runs as well.
            if (board.activateItem(boardIndex, selectedTarget, column, row)) {
              state = 3;
            } else {
              startMove();
              state = 3;
            }
            break;
        }
        // The blinking animator is hidden whenever the cursor leaves the waiting state.
        if (state == 1 || state == 3) {
          targetAnimator.hide();
        }
        break;
    }
  }

  public int getState() {
    return state;
  }
}
