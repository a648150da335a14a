import javax.microedition.lcdui.Graphics;

/**
 * The RectShape class represents a colored rectangle, filled or outlined.
 */
public class RectShape implements Drawable {

  /**
   * An array holding the x, y, width and height of the rectangle.
   */
  public int[] bounds;
  public boolean visible;
  public int[] colors = AppCanvas.BLACK;

  /**
   * True if the rectangle should be filled; otherwise false.
   */
  public boolean filled = true;

  /**
   * Constructs a hidden rectangle with zero area and coordinates of (0,0).
   */
  public RectShape() {
    // Zero-sized and hidden; setBounds later fills it in and shows it.
    this(0, 0, 0, 0);
    visible = false;
  }

  /**
   * Constructs a visible rectangle with the specified boundaries
   * in the given xy location.
   */
  public RectShape(int x, int y, int rw, int rh) {
    bounds = AppCanvas.newRect(x, y, rw, rh);
    visible = true;
  }

  /**
   * Draws the rectangle offset by (xOfs, yOfs).
   */
  @Override
  public boolean draw(Graphics g, int xOfs, int yOfs) {
    // colors is read as red, green, blue, so it needs at least three entries; null draws nothing.
    if (visible && colors != null) {
      g.setColor(colors[0], colors[1], colors[2]);
      if (isFilled()) {
        g.fillRect(bounds[0] + xOfs, bounds[1] + yOfs, bounds[2], bounds[3]);
      } else {
        // Graphics.drawRect covers one pixel more in width and height than fillRect.
        g.drawRect(bounds[0] + xOfs, bounds[1] + yOfs, bounds[2], bounds[3]);
      }
    }
    return true;
  }

  /**
   * Sets the bounding rectangle of this RectShape and makes it visible.
   */
  public void setBounds(final int x, final int y, final int w, final int h) {
    // Written in place, so anyone holding the bounds array sees the change.
    bounds[0] = x;
    bounds[1] = y;
    bounds[2] = w;
    bounds[3] = h;
    visible = true;
  }

  @Override
  public int[] getBounds() {
    // Never returns null.
    return bounds != null ? bounds : ComponentGroup.EMPTY_BOUNDS;
  }

  /**
   * Sets whether the rectangle is filled or unfilled. The default is filled.
   */
  public void setFilled(final boolean filled) {
    this.filled = filled;
  }

  /**
   * Sets the RectShape's color array to an RGB array.
   */
  public void setColors(final int[] newColor) {
    // Stored by reference; later changes to the array show on the next draw.
    this.colors = newColor;
  }

  /**
   * Returns true if the rectangle should be filled; otherwise false.
   */
  public boolean isFilled() {
    return filled;
  }
}
