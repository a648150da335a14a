/**
 * Holds the extra width between glyphs, the line gap, the wrap width, and a flag word split by
 * masks into horizontal, bottom and top fields. Flags 38 give horizontal 2, bottom 4 and top 32.
 */
public class TextStyle
{
  public int width;
  public int wrapWidth;
  public int lineGap;
  public int horizontalMask = 3;
  public int bottomMask = 12;
  public int topMask = 48;
  public int flags;
  
  public TextStyle(int width, int lineGap, int flags, int wrapWidth)
  {
    this.width = width;
    this.lineGap = lineGap;
    this.flags = flags;
    // no positive wrap width means no wrapping
    if (wrapWidth <= 0) {
      this.wrapWidth = Integer.MAX_VALUE;
    } else {
      this.wrapWidth = wrapWidth;
    }
  }
  
  public int getHorizontal()
  {
    return flags & horizontalMask;
  }
  
  public int getWidth()
  {
    return width;
  }
  
  public int getWrapWidth()
  {
    return wrapWidth;
  }
  
  public int getLineGap()
  {
    return lineGap;
  }
  
  public int getBottom()
  {
    return flags & bottomMask;
  }
  
  public int getTop()
  {
    return flags & topMask;
  }
}
