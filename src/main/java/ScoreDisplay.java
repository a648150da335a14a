import javax.microedition.lcdui.Graphics;

/**
 * The ScoreDisplay class represents a Sprite that displays a decimal
 * number on the screen using a sprite sheet whose frame n shows the
 * digit n.
 */
public class ScoreDisplay extends Sprite {
  /**
   * The maximum value that the sprite should be able to display; intPow(10, digitWidth).
   */
  public int maxValue;
  /**
   * The number of digits shown, used to calculate the bounding box.
   */
  public int digitWidth;
  /**
   * The number displayed by the sprite.
   */
  public int displayValue;
  /**
   * The spacing between digits.
   */
  public int digitSpacing;
  /**
   * Buffer to hold bounding rectangle; reused to avoid recreating it each frame.
   */
  public int[] digits = new int[4];
  private int value = 0;
  /**
   * Alignment mode; 2 centres the number on its x position.
   */
  private int alignment = 0;
  /**
   * Leading zero mode; non-zero hides leading zeros, and 1 keeps room
   * for them depending on the alignment.
   */
  private int leadingZeroMode = 0;
  /**
   * Value mode; 2 wraps values modulo maxValue, any other mode clamps them.
   */
  private int overflowMode = 2;

  /**
   * Creates a new ScoreDisplay at (x,y) with room for digitWidth digits
   * and using the specified spritesheet.
   */
  public ScoreDisplay(int x, int y, int digitWidth, Animation sheet) {
    super(x, y);
    // This setStage runs before digitWidth is assigned, so its width is computed with 0 digits and
    // redone below.
    setStage(sheet);
    getStage().pause();
    this.maxValue = AppCanvas.intPow(10, digitWidth);
    this.digitWidth = digitWidth;
    this.displayValue = 0;
    getStage().initFrameBox();
    digitSpacing = getStage().getBounds()[2];
    digits[2] = digitSpacing * digitWidth; // Calculate the width of the sprite.
    digits[3] = getStage().getBounds()[3];
    setFlag(1024, false);
  }

  /**
   * Creates a new score display with the specified digit count.
   */
  public ScoreDisplay(int digitWidth, Animation sheet) {
    this(0, 0, digitWidth, sheet);
  }

  /**
   * Sets the stage of the ScoreDisplay.
   */
  @Override
  public void setStage(Animation sheet) {
    super.setStage(sheet);
    sheet.initFrameBox();
    // setAlignment and setDigitSpacing may have nulled the buffer, as getWorldBox allows.
    if (digits == null) {
      digits = new int[4];
    }
    digitSpacing = sheet.getBounds()[2];
    digits[2] = digitSpacing * digitWidth; // Calculate the width of the sprite.
    digits[3] = sheet.getBounds()[3];
  }

  @Override
  public boolean paint(int xOfs, int yOfs, Graphics g) {
    // Highest place value; e.g. 4 digits give maxValue 10000 and places 1000, 100, 10, 1.
    final int maxInverse = maxValue / 10;
    int tempValue = displayValue;
    final Animation sheet = getStage();
    if (alignment == 2) {
      xOfs = xOfs - getWorldBox()[2] / 2 + sheet.getBounds()[2] / 2;
    }
    // Run through each of the digit places from most to least significant
    for (int i = maxInverse; i >= 1; i /= 10) {
      // Display the digit by taking the integer division of displayValue
      // by i.
      int digitVal = tempValue / i;
      tempValue -= digitVal * i;
      // A zero is hidden only while it leads: in 402 the tens zero is drawn because 402 >= 100.
      // The units digit is always drawn, so 0 shows as "0".
      if (leadingZeroMode == 0 || i == 1 || displayValue >= i * 10 || digitVal > 0) {
        // Draw the digit unless it is a leading zero that should be hidden.
        sheet.setFrameIndex(digitVal);
        sheet.draw(g, xOfs, yOfs);
        xOfs += digitSpacing; // Move x over one digit for the next printed digit.
      } else if (leadingZeroMode == 1 && alignment == 1) {
        xOfs += digitSpacing;
      } else if (leadingZeroMode == 1 && alignment == 2) {
        xOfs += digitSpacing / 2;
      }
    }
    return true;
  }

  @Override
  public int[] getWorldBox() {
    // setAlignment and setDigitSpacing null the buffer; it is rebuilt here on next use.
    if (digits == null) {
      digits = new int[4];
    }
    digits[0] = position[0] + getStage().getBounds()[0];
    digits[1] = position[1] + getStage().getBounds()[1];
    digits[2] = digitWidth * digitSpacing;
    digits[3] = getStage().getBounds()[3];
    if (alignment == 2) {
      digits[0] = position[0] - digits[2] / 2;
    }
    return digits;
  }

  public void setValue(int value) {
    this.value = value;
    // Mode 2 wraps, e.g. 12345 shows 2345 with 4 digits; other modes clamp to 9999. Negatives end
    // as 0, since Java's % keeps the sign.
    if (overflowMode == 2) {
      displayValue = value % maxValue;
    } else {
      displayValue = value;
      if (displayValue >= maxValue) {
        displayValue = maxValue - 1;
      }
    }
    if (displayValue < 0) {
      displayValue = 0;
    }
  }

  public void setAlignment(int a) {
    digits = null;
    this.alignment = a;
  }

  public void setLeadingZeroMode(int s) {
    leadingZeroMode = s;
  }

  public void setDigitSpacing(int s) {
    digits = null;
    // Rebuilt from the frame width on each call, so calls don't add up; e.g. width 8 and s 2 give
    // 10.
    digitSpacing = getStage().getBounds()[2];
    digitSpacing += s;
  }
}
