/*
 * Loads a bitmap font from a resource and uses it to measure, wrap and draw strings. The resource
 * holds a width per glyph, the glyph height, a line gap, a byte map from characters to glyph
 * indexes, and an image in which the glyphs are packed into rows. Each glyph is drawn by clipping
 * its cell out of that image. wrapText caches its lines and widest width, keyed on the last text
 * and style object, and getMaxLineWidth, getTextHeight and wrapped drawAligned all read that
 * cache.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

public class ImageFont
{
  private TextStyle lastStyle;
  private Image fontImage;
  private int glyphHeight;
  private int spacing;
  private int[] lineOffsets;
  private int[] lineCounts;
  private int fontImageWidth;
  private int[] glyphEnds;
  private byte[] charMap;
  private int[][] glyphMetrics;
  private int[] offsetBuffer = new int[2];
  private int maxWidth;
  private Vector lines;
  private String lastText = "";
  
  /**
   * The stream holds an int glyph count, one signed byte width per glyph, a byte glyph height, a
   * byte line gap, an int map size with that many map bytes, and an int image size with the image
   * bytes.
   */
  public ImageFont(String fileName) throws IOException
  {
    InputStream in = MIDletBridge.getResourceAsStream(getClass(), fileName);
    DataInputStream dataIn = new DataInputStream(in);
    
    int offset = dataIn.readInt();
    int[] ends = new int[offset];
    for (int i = 0; i < offset; i++) {
      ends[i] = dataIn.readByte();
    }
    byte height = dataIn.readByte();
    byte lineGap = dataIn.readByte();
    int mapSize = dataIn.readInt();
    byte[] map = new byte[mapSize];
    for (int i = 0; i < mapSize; i++) {
      map[i] = dataIn.readByte();
    }
    int dataSize = dataIn.readInt();
    byte[] data = new byte[dataSize];
    
    readFully(in, data, 0, dataSize);
    in.close();
    
    fontImage = Image.createImage(data, 0, data.length);
    fontImageWidth = fontImage.getWidth();
    
    glyphHeight = height;
    spacing = lineGap;
    glyphEnds = ends;
    charMap = map;
    // The line table must be built from the raw widths, before the loop below turns them into
    // running ends. For example, widths 3, 4 and 5 become ends 3, 7 and 12.
    buildLineTable();
    
    // turn glyph widths into cumulative end positions
    for (int i = 1; i < glyphEnds.length; i++) {
      glyphEnds[i] = (glyphEnds[i] + glyphEnds[(i - 1)]);
    }
    // Needs both the running ends and the line table, so it runs last.
    buildMetrics();
  }
  
  /**
   * Searches the map linearly after folding accents and returns the first matching index.
   */
  private byte charIndex(char ch)
  {
    ch = (char) normalizeChar(ch);
    for(int i = 0; i < charMap.length; i ++) {
        if(charMap[i] == ch) {
            return (byte)i;
        }
    }

    // glyph used for characters missing from the map
    return 37;
  }
  
  /**
   * Folds the lowercase accented vowels, ñ and the inverted ? and ! to plain characters so they
   * share glyphs; uppercase accented letters pass through unchanged.
   */
  private static char normalizeChar(char ch)
  {
    switch (ch)
    {
    case 'á': 
      ch = 'a';
      break;
    case 'é': 
      ch = 'e';
      break;
    case 'í': 
      ch = 'i';
      break;
    case 'ñ': 
      ch = 'n';
      break;
    case 'ó': 
      ch = 'o';
      break;
    case 'ú': 
      ch = 'u';
      break;
    case '¿': 
      ch = '?';
      break;
    case '¡': 
      ch = '!';
    }
    return ch;
  }
  
  /**
   * Adds each glyph's width plus the style width between neighbours. With glyph widths 5 and 6 and
   * style width 1, "ab" measures 12; an empty string measures 0.
   */
  private int measureWidth(String text, TextStyle style)
  {
    int width = 0;
    int tw = style.getWidth();
    
    int len = text.length();
    for (int i = 0; i < len; i++) {
      byte index = charIndex(text.charAt(i));
      width += glyphMetrics[index][2];
      if (i > 0) {
        width += tw;
      }
    }
    return width;
  }
  
  /**
   * Splits on single spaces, so two spaces in a row give an empty word between them and a leading
   * space gives an empty first word. A newline becomes its own "\n" word only when spaces surround
   * it. Empty text gives an empty vector.
   */
  public static final Vector splitWords(String text)
  {
    Vector words = new Vector();
    StringBuffer buffer;
    for (int i = 0; i < text.length(); i++) {
      buffer = new StringBuffer();
      while ((i < text.length()) && (text.charAt(i) != ' ')) {
        buffer.append(text.charAt(i++));
      }
      words.addElement(buffer.toString());
    }
    return words;
  }
  
  /**
   * Each row holds the glyph's x and y in the image and its width. Width is set before
   * glyphPosition runs because glyphPosition reads it.
   */
  private void buildMetrics()
  {
    glyphMetrics = new int[charMap.length][3];
    for (byte i = 0; i < glyphMetrics.length; i++) {
      if (i > 0) {
        glyphMetrics[i][2] = (glyphEnds[i] - glyphEnds[(i - 1)]);
      } else {
        glyphMetrics[i][2] = glyphEnds[0];
      }
      int[] pos = glyphPosition(i);
      glyphMetrics[i][0] = pos[0];
      glyphMetrics[i][1] = pos[1];
    }
  }
  
  /**
   * Stops without an exception if the stream ends early, leaving the rest of the range unchanged.
   */
  public static void readFully(InputStream in, byte[] buffer, int offset, int length)
    throws IOException
  {
    int finalOff = length + offset;
    int amountRead = 0;
    // read until the range is filled or the stream ends
    while ((finalOff != (offset += amountRead)) && (amountRead != -1)) {
      amountRead = in.read(buffer, offset, finalOff - offset);
    }
  }
  
  private void updateMaxWidth(String text, TextStyle style)
  {
    int width = measureWidth(text, style);
    if (width > maxWidth) {
      maxWidth = width;
    }
  }
  
  /**
   * Narrows the clip to the glyph's cell, draws the whole image shifted so that cell lands at x,
   * y, and then restores the caller's clip. Anchor 20 is TOP | LEFT.
   */
  private void drawGlyph(Graphics g, byte ch, int x, int y)
  {
    int oldFontClipX = g.getClipX();
    int oldFontClipY = g.getClipY();
    int oldFontClipW = g.getClipWidth();
    int oldFontClipH = g.getClipHeight();
    
    g.clipRect(x, y, glyphMetrics[ch][2], glyphHeight + spacing);
    g.drawImage(fontImage, x - glyphMetrics[ch][0], y - glyphMetrics[ch][1], 20);
    
    g.setClip(oldFontClipX, oldFontClipY, oldFontClipW, oldFontClipH);
  }
  
  /**
   * Advances by the same amounts that measureWidth adds up, so drawn and measured widths agree.
   */
  private void drawText(Graphics g, String text, int x, int y, TextStyle style)
  {
    int len = text.length();
    int tw = style.getWidth();
    for (int i = 0; i < len; i++) {
      byte ch = charIndex(text.charAt(i));
      drawGlyph(g, ch, x, y);
      x += glyphMetrics[ch][2] + tw;
    }
  }
  
  /**
   * Returns the shared offsetBuffer, which the next call overwrites. Each row step subtracts the
   * image width and adds back the unused pixels at the end of that row. With image width 100 and
   * row 0 packed to 96, a glyph ending at 110 becomes 14 on row 1.
   */
  private int[] glyphPosition(byte ch)
  {
    offsetBuffer[0] = 0;
    offsetBuffer[1] = 0;
    int relX = glyphEnds[ch];
    int offY = 0;
    // walk down the rows of the font image until the glyph end fits
    while (relX > fontImageWidth)
    {
      int oldOffY = offY;
      relX -= fontImageWidth;
      int saved = fontImageWidth - lineOffsets[oldOffY];
      relX += saved;offY++;
    }
    offsetBuffer[0] = (relX - glyphMetrics[ch][2]);
    offsetBuffer[1] = (offY * (glyphHeight + spacing));
    return offsetBuffer;
  }
  
  /**
   * Packs the glyph widths greedily into rows no wider than the image and records each row's pixel
   * width and glyph count. With image width 10 and widths 4, 4, 4, the rows are 8 pixels with 2
   * glyphs, then 4 pixels with 1 glyph.
   */
  private void buildLineTable()
  {
    Vector relX = new Vector();
    Vector offY = new Vector();
    
    int currentLine = 0;
    int currentWidth = 0;
    // pack glyphs into rows no wider than the font image
    for (int i = 0;;) {
      if ((i < glyphEnds.length) && (glyphEnds[i] + currentWidth <= fontImageWidth))
      {
        currentWidth += glyphEnds[(i++)];
        currentLine++;
      }
      else
      {
        relX.addElement(new Integer(currentWidth));
        offY.addElement(new Integer(currentLine));
        currentLine = 0;
        currentWidth = 0;
        if (i >= glyphEnds.length)
        {
          lineOffsets = new int[relX.size()];
          for (int k = 0; k < lineOffsets.length; k++) {
            lineOffsets[k] = ((Integer) relX.elementAt(k)).intValue();
          }
          lineCounts = new int[offY.size()];
          for (int k = 0; k < lineCounts.length; k++) {
            lineCounts[k] = ((Integer) offY.elementAt(k)).intValue();
          }
          return;
        }
      }
    }
  }
  
  /**
   * Rebuilds only when the text differs or the style is a different object, so changing fields of
   * the same style object keeps the old lines. A word is placed on a line while the line stays
   * narrower than the wrap width. A word too wide even for an empty line still gets a line of its
   * own.
   */
  private void wrapText(String text, TextStyle style)
  {
    if ((!lastText.equals(text)) || (lastStyle != style))
    {
      int wrapWidth = style.getWrapWidth();
      maxWidth = 0;
      
      Vector list = splitWords(text);
      
      Vector lines = new Vector();
      StringBuffer buffer = new StringBuffer();
      if (list.size() > 0)
      {
        Enumeration e = list.elements();
        String word = e.nextElement().toString();
        for (;;)
        {
          if ((measureWidth(buffer + " " + word, style) < wrapWidth) || 
            (buffer.length() == 0))
          {
            if (buffer.length() > 0) {
              buffer.append(' ');
            }
            buffer.append(word);
            if (e.hasMoreElements())
            {
              // Each "\n" word closes the current line, so consecutive newlines produce empty
              // lines.
              for (;;)
              {
                word = e.nextElement().toString();
                if (!word.equals("\n")) {
                  break;
                }
                String str = buffer.toString();
                lines.addElement(str);
                updateMaxWidth(str, style);
                buffer = new StringBuffer();
                if (!e.hasMoreElements()) {
                  // A closing "\n" leaves an empty last line, not one holding the "\n".
                  word = null;
                  break;
                }
              }
              if (word != null) {
                continue;
              }
            }
            else
            {
              word = null;
            }
          }
          String str = buffer.toString();
          lines.addElement(str);
          updateMaxWidth(str, style);
          if (word == null) {
            break;
          }
          buffer = new StringBuffer();
        }
      }
      this.lines = lines;
      lastStyle = style;
      lastText = text;
    }
  }
  
  public int getGlyphHeight()
  {
    return glyphHeight;
  }
  
  public int getSpacing()
  {
    return spacing;
  }
  
  /**
   * With the style's wrap width at Integer.MAX_VALUE, the text stays on one line except where "\n"
   * words break it.
   */
  public int getMaxLineWidth(String text, TextStyle style)
  {
    wrapText(text, style);
    return maxWidth;
  }
  
  /**
   * Top flags choose the first line's reference: 0 lifts it by the glyph height, 16 by a full row,
   * 32 not at all, and 48 by half a row. Bottom 4 or 8 lifts the whole block by all or half of its
   * height. Horizontal 1 right-aligns at x and 2 centres.
   */
  public void drawAligned(Graphics g, String text, int x, int y, TextStyle style)
  {
    int wrapWidth = style.getWrapWidth();
    int horizontal = style.getHorizontal();
    int bottom = style.getBottom();
    int top = style.getTop();
    style.getWidth();
    int lineGap = style.getLineGap();
    // anchor of the first line
    switch (top)
    {
    case 0: 
      y -= glyphHeight;
      break;
    case 16: 
      y -= glyphHeight + spacing;
      break;
    case 32: 
      break;
    case 48: 
      y -= (glyphHeight + spacing) / 2;
      break;
    }
    if (wrapWidth < Integer.MAX_VALUE)
    {
      wrapText(text, style);
      // With glyph height 10, spacing 2, line gap 3 and three lines, the height is 12 + 15 × 2 =
      // 42.
      int height = (glyphHeight + spacing) + (glyphHeight + spacing + 
        style.getLineGap()) * (lines.size() - 1);
      // anchor of the whole text block
      switch (bottom)
      {
      case 0: 
        break;
      case 4: 
        y -= height;
        break;
      case 8: 
        y -= height / 2;
        break;
      }
      Enumeration e = lines.elements();
      int nextX;
      while (e.hasMoreElements())
      {
        String str = e.nextElement().toString();
        switch (horizontal)
        {
        case 0: 
          nextX = x;
          break;
        case 1: 
          nextX = x - measureWidth(str, style);
          break;
        case 2: 
          nextX = x - measureWidth(str, style) / 2;
          break;
        default:
          nextX = x;
        }
        drawText(g, str, nextX, y, style);
        // Each step matches the per-line term of the height above.
        y += glyphHeight + lineGap + spacing;
      }
    }
    else
    {
      // The unwrapped path draws the text as one line, leaving any "\n" words in place and not
      // touching the wrap cache.
      switch (horizontal)
      {
      case 0: 
        break;
      case 1: 
        x -= measureWidth(text, style);
        break;
      case 2: 
        x -= measureWidth(text, style) / 2;
      }
      switch (bottom)
      {
      case 0: 
        break;
      case 4: 
        y -= glyphHeight + spacing;
        break;
      case 8: 
        y -= (glyphHeight + spacing) / 2;
        break;
      }
      drawText(g, text, x, y, style);
    }
  }
  
  /**
   * Math.max keeps empty text at one row of height instead of going below it.
   */
  public int getTextHeight(String text, TextStyle style)
  {
    wrapText(text, style);
    int height = (glyphHeight + spacing) + (glyphHeight + spacing + 
      style.getLineGap()) * Math.max(0, lines.size() - 1);
    return height;
  }
}
