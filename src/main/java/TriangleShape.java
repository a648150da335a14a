/*
 * Draws a triangle with Graphics, filled or as three lines, at an offset. Vertices are kept both
 * as fixed-point base coordinates from the constructor and as integer projected coordinates.
 * setRotation recomputes the projected ones from the base, and draw uses them. getBounds gives the
 * box of the constructor's vertices as left, top, width, height.
 */
import javax.microedition.lcdui.Graphics;

public class TriangleShape implements Drawable {
  private int[] color;
  private int[] baseX;
  private int[] baseY;
  private int[] projectedX;
  private int[] projectedY;
  private int[] bounds;
  private boolean filled;
  private int offsetIndex;
  private int angleIndex;

  public TriangleShape(final int x0, final int y0, final int x1,
      final int y1, final int x2, final int y2) {
    color = AppCanvas.GREEN;
    filled = true;
    offsetIndex = 0;
    angleIndex = 0;
    baseX = new int[] { AppCanvas.intToFixed(x0), AppCanvas.intToFixed(x1),
        AppCanvas.intToFixed(x2) };
    baseY = new int[] { AppCanvas.intToFixed(y0), AppCanvas.intToFixed(y1),
        AppCanvas.intToFixed(y2) };
    projectedX = new int[] { x0, x1, x2 };
    projectedY = new int[] { y0, y1, y2 };
    bounds = new int[4];
    // For vertices (0,0), (10,5) and (4,-3) this gives left 0, width 10, top -3 and height 8.
    bounds[0] = ((x0 < x1) ? x0 : x1);
    bounds[0] = ((bounds[0] < x2) ? bounds[0] : x2);
    bounds[2] = ((x0 > x1) ? x0 : x1);
    bounds[2] = ((bounds[2] > x2) ? bounds[2] : x2);
    bounds[2] -= bounds[0];
    bounds[1] = ((y0 < y1) ? y0 : y1);
    bounds[1] = ((bounds[1] < y2) ? bounds[1] : y2);
    bounds[3] = ((y0 > y1) ? y0 : y1);
    bounds[3] = ((bounds[3] > y2) ? bounds[3] : y2);
    bounds[3] -= bounds[1];
  }

  // rotates the base vertices about the origin
  public void setRotation(final int angle) {
    angleIndex = AppCanvas.toRadiansFixed(AppCanvas
        .intToFixed(angle));
    // Each vertex is rotated about the local origin as x cos - y sin and x sin + y cos, always
    // from the base copy. Calls do not add up: rotating twice by the same angle gives the same
    // result as rotating once.
    for (int i = 0; i < 3; ++i) {
      final int px = AppCanvas.fixedMul(
          AppCanvas.fixedCos(angleIndex), baseX[i])
          - AppCanvas.fixedMul(
              AppCanvas.fixedSin(angleIndex), baseY[i]);
      final int py = AppCanvas.fixedMul(
          AppCanvas.fixedSin(angleIndex), baseX[i])
          + AppCanvas.fixedMul(
              AppCanvas.fixedCos(angleIndex), baseY[i]);
      // Results are truncated back to whole pixels.
      projectedX[i] = AppCanvas.fixedToIntTrunc(px);
      projectedY[i] = AppCanvas.fixedToIntTrunc(py);
    }
  }

  public void setColor(final int[] c) {
    color = c;
  }

  @Override
  public boolean draw(final Graphics g, final int offsetX, final int offsetY) {
    // color holds red, green and blue in slots 0 to 2.
    g.setColor(color[0], color[1], color[2]);
    if (filled) {
      g.fillTriangle(projectedX[0] + offsetX, projectedY[0] + offsetY,
          projectedX[1] + offsetX, projectedY[1] + offsetY, projectedX[2]
              + offsetX, projectedY[2] + offsetY);
    } else {
      g.drawLine(projectedX[0] + offsetX, projectedY[0] + offsetY,
          projectedX[1] + offsetX, projectedY[1] + offsetY);
      g.drawLine(projectedX[1] + offsetX, projectedY[1] + offsetY,
          projectedX[2] + offsetX, projectedY[2] + offsetY);
      g.drawLine(projectedX[2] + offsetX, projectedY[2] + offsetY,
          projectedX[0] + offsetX, projectedY[0] + offsetY);
    }
    return true;
  }

  @Override
  public int[] getBounds() {
    return bounds;
  }
}
