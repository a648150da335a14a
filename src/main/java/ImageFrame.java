import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a live image, or a region {x, y, w, h} of it, with its anchor on the paint point. The
 * anchor starts at the centre of the region, so a sprite's position is the middle of its image.
 */
public class ImageFrame implements Drawable
{
  private Image image;
  private int[] region;
  private int[] bounds = new int[4];
  private int offsetX;
  private int offsetY;

  public ImageFrame(Image image)
  {
    this(0, 0, image, null, null);
  }

  /**
   * offsetX and offsetY move the frame from its anchor. A null region draws the whole image; the
   * last argument is passed as null by every caller.
   */
  public ImageFrame(int offsetX, int offsetY, Image image, int[] region, int[] unused)
  {
    this.image = image;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.region = region != null ? region : new int[] { 0, 0, image.getWidth(), image.getHeight() };
    setAnchor(this.region[2] / 2, this.region[3] / 2);
  }

  /**
   * ax and ay are the point of the region, from its top left, that lands on the paint point.
   */
  public void setAnchor(int ax, int ay)
  {
    bounds[0] = offsetX - ax;
    bounds[1] = offsetY - ay;
    bounds[2] = region[2];
    bounds[3] = region[3];
  }

  public boolean draw(Graphics g, int x, int y)
  {
    if (image != null)
    {
      g.drawRegion(image, region[0], region[1], region[2], region[3], 0, x + bounds[0], y + bounds[1], Graphics.TOP | Graphics.LEFT);
    }
    return true;
  }

  public int[] getBounds()
  {
    return bounds;
  }
}
