import javax.microedition.lcdui.Graphics;

/**
 * A frame of an Animation: draws itself at a point and reports its box {x, y, w, h} relative to
 * that point.
 */
public interface Drawable
{
  public boolean draw(Graphics g, int x, int y);

  public int[] getBounds();
}
