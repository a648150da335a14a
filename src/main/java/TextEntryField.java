/*
 * Multi-tap text entry: digit keys cycle through the characters of a key-map row, '#' or right
 * confirms a character and moves on, and '*' or left deletes. The text sits in a fixed char array
 * in which caretPos counts the used cells, including the cell being edited, and '_' marks an empty
 * cell. Each key press schedules sprite event 2, and when that event reaches onSpriteSignal it
 * commits the character. finishEntry schedules event 3, which resets the field. redraw paints two
 * images, the full text and the text without its last cell, and makes them the two frames of an
 * Animation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextEntryField
    extends Sprite
    implements SceneListener
{
    private ImageFont font;
    private TextStyle style;
    private int spaceWidth;
    private String maskText;
    /**
     * Cells 0 to caretPos - 1 are in use, and the last of them is the one being edited.
     */
    private char[] text;
    private int caretPos = 1;
    private int maxChars;
    public boolean autoAdvance = false;
    private AppCanvas gameScreen;
    private Image mainImage;
    private Image prevImage;
    private ImageFrame mainSprite;
    private ImageFrame prevSprite;
    private TextLabel2 mainLabel;
    private TextLabel2 prevLabel;
    private Animation scene;
    private Drawable[] sprites;
    private int textX;
    private char[][] keyMap;
    /**
     * Holds the key-map row last pressed; -2 means no character is pending, so the next key starts
     * fresh in the current cell.
     */
    private int lastKey;
    /**
     * Index into the row, taken modulo its length, so four presses on row {'a','b','c'} give 'a'.
     */
    private int repeatCount;
    private int[] foregroundColor;
    private int[] backgroundColor;
    private boolean useForeground;
    private int state;
  private static final int STATE_MESSAGE = 3;
    private int inputMode = 1;
  private static final int INPUT_NUMBERS = 0;
  private static final int INPUT_ABC = 1;
  private static final int INPUT_WORDS = 2;
  private SceneListener listener3;
  public boolean numeric = false;
  private int limit;
  private int displayMode = 1;
  private static final int DISPLAY_TEXT = 1;
  private int imageHeight;
  
  
  public TextEntryField(AppCanvas gs, SceneListener l, ImageFont font, 
      TextStyle style, int[] color, int maxChars, int imageHeight, int limit) 
  {
    this.lastKey = -1;
    this.repeatCount = 0;
    this.gameScreen = gs;
    this.font = font;
    this.style = style;
    this.imageHeight = imageHeight;
    this.limit = limit;
    this.listener3 = l;
    this.maxChars = maxChars;
    this.text = new char[maxChars];
    // Set to maxChars so that the first reset clears every cell.
    this.caretPos = maxChars;
    this.foregroundColor = color;
    this.backgroundColor = AppCanvas.RED;
    this.useForeground = false;
    
    // Image width is (width of "m" + style width) × maxChars + 1; for example (8 + 1) × 10 + 1 =
    // 91.
    this.spaceWidth = font.getMaxLineWidth("m", style);
    System.out.println("width space is " + spaceWidth);
    
    StringBuffer buffer = new StringBuffer();
    
    for (int i = 0; i < maxChars; i++) 
    {
      buffer.append('*');
    }
    
    maskText = new String(buffer);
    
    setMode(INPUT_ABC);
    
    super.listener = this;
    this.mainImage = AppCanvas.createTiledImage(
        ((spaceWidth + style.getWidth()) * maxChars) + 1 , 
        imageHeight, 0);
    this.prevImage = AppCanvas.createTiledImage(
        ((spaceWidth + style.getWidth()) * maxChars) + 1 , 
        imageHeight, 0);
    this.mainSprite = new ImageFrame(mainImage);
    this.prevSprite = new ImageFrame(prevImage);
    
    this.mainLabel = new TextLabel2(font, style, "", null);
    this.prevLabel = new TextLabel2(font, style, "", null);
    
    this.scene = new Animation(false);
    this.sprites = new Drawable[2];
    // Runs after the scene exists because reset calls scene.resume, and before redraw because
    // redraw reads the current cell.
    reset();
    // horizontally centered text
    if (style.getHorizontal() == 2)
    {
      textX = mainImage.getWidth() / 2;
    }
    else
    {
      mainSprite.setAnchor(mainImage.getWidth() / 2, mainImage.getHeight() / 2);
      prevSprite.setAnchor(prevImage.getWidth() / 2, prevImage.getHeight() / 2);
    }
    redraw();
    this.scene.setFrames(sprites);
    this.setStage(scene);
    scene.setFrameDelay(2);
  }
  
  /**
   * Schedules event 0, which onSpriteSignal has no case for.
   */
  private final void cancelPendingEvent()
  {
    setEventTimer((short) 1, (byte) 0);
  }
  
  private void finishEntry()
  {
    // Pauses on the first frame and schedules event 3, which resets the field. Until then state 3
    // makes onKeyPressed ignore keys.
    scene.setFrameIndex(0);
    scene.pause();
    setEventTimer((short) 1, (byte) 3);
    state = STATE_MESSAGE;
  }
  
  /**
   * The first delete turns the current cell into '_'. A second delete in a row clears that cell,
   * steps back and turns the previous cell into '_', so "ab" goes to "a_" and then to "_". Nothing
   * happens while caretPos is 1.
   */
  private void deleteChar()
  {
    if (caretPos > 1)
    {
      if ((lastKey == -2) && (text[(caretPos - 1)] == '_'))
      {
        text[(caretPos - 1)] = '\000';
        lastKey = -2;
        caretPos -= 1;
        
        text[(caretPos - 1)] = '_';
      }
      else
      {
        text[(caretPos - 1)] = '_';
        lastKey = -2;
      }
      cancelPendingEvent();
    }
  }
  
  /**
   * An empty cell is first filled by pressKey(0) with row 0's first character. A filled cell then
   * moves the caret on and opens a new '_' cell. At the last cell the entry finishes under
   * autoAdvance; otherwise the caret stays.
   */
  private void nextChar()
  {
    if (text[(caretPos - 1)] == '_') {
      pressKey(0);
    }
    if (text[(caretPos - 1)] > 0)
    {
      if (caretPos == maxChars)
      {
        if (autoAdvance)
        {
          finishEntry();
          return;
        }
        lastKey = -2;
        return;
      }
      lastKey = -2;
      repeatCount = 0;
      caretPos += 1;
      text[(caretPos - 1)] = '_';
    }
    cancelPendingEvent();
  }
  
  /**
   * A different key while a character is pending first commits it through nextChar. At the last
   * cell without autoAdvance, that commit does not happen, and the new key overwrites the last
   * character. Single-character rows get a delay of 1 before the commit, and longer rows get 24,
   * leaving time for repeat presses.
   */
  private void pressKey(int key)
  {
    if ((key != lastKey) && (lastKey != -2))
    {
      if (caretPos == maxChars)
      {
        if (autoAdvance)
        {
          finishEntry();
          return;
        }
        
      }
      else
      {
        nextChar();
      }
      repeatCount = 0;
      lastKey = key;
    }
    else if (lastKey == -2)
    {
      repeatCount = 0;
      lastKey = key;
    }
    else if (text[(caretPos - 1)] != '_')
    {
      repeatCount += 1;
    }
    text[(caretPos - 1)] = keyMap[lastKey][(repeatCount % keyMap[lastKey].length)];
    redraw();
    if (keyMap[key].length == 1) {
      setEventTimer((short) 1, (byte) 2);
    } else {
      System.out.println("Text entry setting timed event");
      setEventTimer((short) 24, (byte) 2);
    }
  }
  
  /**
   * Leaves out a trailing '_' cell, so "ab_" with caretPos 3 gives "ab".
   */
  public String getText()
  {
    return (text[(caretPos - 1)] == '_') || (text[(caretPos - 1)] == -2) ? new String(text, 0, caretPos - 1) : new String(text, 0, caretPos);
  }
  
  /**
   * With displayMode other than 1, earlier cells show '*' and only the edited cell shows its
   * character. The second image holds one cell fewer than the first.
   */
  public void redraw()
  {
    Graphics g = mainImage.getGraphics();
    if (useForeground) {
      g.setColor(foregroundColor[0], foregroundColor[1], foregroundColor[2]);
    } else {
      g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
    }
    g.fillRect(0, 0, mainImage.getWidth(), mainImage.getHeight());
    
    if (displayMode == DISPLAY_TEXT) {
      mainLabel.setText(new String(text, 0, caretPos));
    } else {
      mainLabel.setText(maskText.substring(0, caretPos - 1) + text[caretPos
          - 1]);
    }
    
    mainLabel.draw(g, textX, 0);
    sprites[0] = mainSprite;
    
    g = prevImage.getGraphics();
    if (useForeground) {
      g.setColor(foregroundColor[0], foregroundColor[1], foregroundColor[2]);
    } else {
      g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
    }
    g.fillRect(0, 0, prevImage.getWidth(), prevImage.getHeight());
    
    if (displayMode == DISPLAY_TEXT) {
      prevLabel.setText(new String(text, 0, caretPos - 1));
    } else {
      prevLabel.setText(maskText.substring(0, caretPos - 1));
    }
    
    // centered text: shift the shorter label so both line up
    if (style.getHorizontal() == 2) {
      int w1 = mainLabel.getBounds()[2] / 2;
      int w2 = prevLabel.getBounds()[2] / 2;
      int offset = w1 - w2;
      prevLabel.draw(g, textX - offset, 0);
    } else
      prevLabel.draw(g, textX, 0);
    sprites[1] = prevSprite;
    scene.updateBounds();
  }
  
  @Override
  public void onSpriteSignal(Sprite who, int eventIdx)
  {
    System.out.println("text entry timed event: " + eventIdx);
    switch (eventIdx)
    {
    // Fires when no further press came before the timer, so the pending character is committed.
    case 2: 
      nextChar();
      redraw();
      break;
    case 3: 
      reset();
      redraw();
      state = 4;
      break;
    }
  }
  
  @Override
  public void onAnimationEvent(Sprite sprite, Animation anim) {}
  
  /**
   * The value must be no longer than maxChars. The caret lands on the last copied character, and
   * nextChar then opens the next cell, so "ab" ends as "ab_" with caretPos 3.
   */
  public void setText(String value)
  {
    if ((value == null) || (value.length() == 0))
    {
      reset();
    }
    else
    {
      for (int i = 0; i < text.length; i++) {
        text[i] = '\000';
      }
      int len = value.length();
      for (int i = 0; i < len; i++) {
        text[i] = value.charAt(i);
      }
      caretPos = len;
      nextChar();
      redraw();
    }
  }
  
  /**
   * Only the background changes, and the array holds red, green and blue at indexes 0 to 2.
   */
  public void setColors(int[] c)
  {
    backgroundColor = c;
    redraw();
  }
  
  @Override
  public boolean onSpriteAdvance(Sprite sprite)
  {
    return true;
  }
  
  @Override
  public boolean onMoverEvent(Sprite sprite, int eventIdx, int value)
  {
    return true;
  }
  
  @Override
  public boolean onSpritePointer(Sprite sprite, int x, int y, int mask)
  {
    return true;
  }
  
  @Override
  public boolean onSpriteStep(Sprite sprite)
  {
    return true;
  }
  
  @Override
  public void onSpriteRemoved(Sprite s) {}
  
  /**
   * Clears only the cells in use, puts '_' in the first cell and reopens input with state 4.
   */
  public void reset()
  {
    for (int i = 0; i < caretPos; i++) {
      text[i] = '\000';
    }
    caretPos = 1;
    text[0] = '_';
    lastKey = -2;
    state = 4;
    repeatCount = 0;
    cancelPendingEvent();
    
    scene.resume();
  }
  
  @Override
  public void onKeyPressed(int keyCode)
  {
    // Keys are ignored unless state is 4. Codes 42 and 35 are '*' and '#'.
    if (state == 4)
    {
      int ga = gameScreen.getGameAction(keyCode);
      
      // left/right act as delete/advance unless they come from the digit keys
      if ((ga == AppCanvas.LEFT) && (keyCode != '4')) {
        keyCode = 42;
      } else if ((ga == AppCanvas.RIGHT) && (keyCode != '6')) {
        keyCode = 35;
      }
      switch (keyCode)
      {
      // '0' reaches row 9 only in number mode, and '1' reaches row 8 only when numeric is set.
      case '0': 
        if (inputMode == INPUT_NUMBERS) {
          pressKey(9);
        }
        break;
      case '1': 
        if (numeric) {
          pressKey(8);
        }
        break;
      case '2': 
        pressKey(0);
        break;
      case '3': 
        pressKey(1);
        break;
      case '4': 
        pressKey(2);
        break;
      case '5': 
        pressKey(3);
        break;
      case '6': 
        pressKey(4);
        break;
      case '7': 
        pressKey(5);
        break;
      case '8': 
        pressKey(6);
        break;
      case '9': 
        pressKey(7);
        break;
      case '#': 
        nextChar();
        redraw();
        break;
      case '*': 
        deleteChar();
        redraw();
        break;
      }
    }
  }
  
  public void setMode(int value)
  {
    // Key 1 enters row 8 only in number mode, so any other mode turns it off again.
    numeric = false;
    if (value == INPUT_NUMBERS)
    {
      numeric = true;
      keyMap = new char[][] {
        {'2'}, 
        {'3'}, 
        {'4'}, 
        {'5'}, 
        {'6'}, 
        {'7'}, 
        {'8'}, 
        
        {'9'}, 
        {'1'}, 
      {'0'} };
    }
    else if (value == INPUT_WORDS)
    {
      // Word mode adds each key's digit as the last entry of its row.
      keyMap = new char[][] {{'a','b','c','2'}, {'d','e','f','3'}, {'g','h','i','4'}, {'j','k','l','5'}, {'m','n','o','6'}, {'p','q','r','s','7'}, {'t','u','v','8'}, {'w','x','y','z','9'}, 
        {'.', '@', '*', '#', '=', '1'}, {'0'} };
    }
    else
    {
      keyMap = new char[][] {
        {'a', 'b', 'c'}, 
        {'d', 'e', 'f'}, 
        {'g', 'h', 'i'}, 
        {'j', 'k', 'l'}, 
        {'m', 'n', 'o'}, 
        {'p', 'q', 'r', 's'}, 
        {'t', 'u', 'v'}, 
        {'w', 'x', 'y', 'z'}, 
        {'.', '@', '*', '#', '='}, 
      {'0'} };
    }
    inputMode = value;
  }
}
