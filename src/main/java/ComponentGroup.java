/*
 * Combines child sprites into one sprite that passes update, advance, pointer events and painting
 * on to them, keeping them in a list sorted by ascending priority. Lower-priority children are
 * updated and painted first, so higher ones draw on top, while pointer events go from the highest
 * priority down and stop at the first child that takes them. A group built with a rectangle keeps
 * fixed bounds and clips its children to them. One built with no arguments has no clip, and its
 * bounds are recomputed as the union of its children's boxes whenever a child is inserted. During
 * paint the group narrows AppCanvas.viewRect to its clip for its children and restores it
 * afterwards.
 */
import javax.microedition.lcdui.Graphics;

// Children form a doubly linked list ordered by priority:
// a child's "parent" links to the next child, its "sibling" to the previous one.
public class ComponentGroup extends Sprite
{
  private Sprite firstChild;
  private Sprite topChildCache;
  /**
   * Set only by the rectangle constructor; when null, the group's bounds come from childBounds
   * instead.
   */
  private int[] originalBounds;
  /**
   * Base rectangle offset by the group's position, rewritten by moveBounds on each getWorldBox
   * call; null for the no-argument constructor until the first child is inserted.
   */
  private int[] cachedBounds = null;
  private int[] childBounds;
  private boolean cachedValid = false;
  public static final int[] EMPTY_BOUNDS = new int[4];

  public boolean clipping = false;

  public boolean disposed = false;

  /**
   * 804001 means paint with no limit; any other positive value counts down once per paint, and at
   * 0 the group draws nothing.
   */
  public int repaintCounter = 804001;

  private int lastKey;
  private int[] color = null;
  private int paintOffsetX;
  private int paintOffsetY;
  private int[] clipRect2 = null;
  /**
   * Scratch array returned by translateBounds; it is overwritten on each call and may be installed
   * as AppCanvas.viewRect while children paint.
   */
  private int[] clipScratch = new int[4];
  private int[] clipBuffer = new int[4];

  public ComponentGroup()
  {
  }

  public ComponentGroup(int x, int y, int width, int height)
  {
    super(new Animation());
    // Each of the three rectangles gets its own array, so clipping, fixed bounds and the moved
    // copy can change independently.
    this.originalBounds = new int[] { x, y, width, height };
    this.cachedBounds = new int[] { x, y, width, height };
    this.clipRect2 = new int[] { x, y, width, height };
    setBounds(new int[] { x, y, width, height });
  }

  public void setBounds(int[] bounds)
  {
    // A sprite with the shared EMPTY stage gets its own Animation first, so setting bounds never
    // alters the shared instance.
    if (getStage() == Animation.EMPTY)
    {
      setStage(new Animation());
    }
    getStage().setBounds(bounds);
  }

  // Clips rect to the area it shares with other, in place.
  private static void intersect(int[] rect, int[] other)
  {
    // Example: rect (10,10,50,50) and other (0,0,40,40) give left 10, top 10, width 40-10=30,
    // height 30, so rect becomes (10,10,30,30); rectangles that do not overlap end with zero width
    // or height.
    int left = rect[0] > other[0] ? rect[0] : other[0];
    int top = rect[1] > other[1] ? rect[1] : other[1];
    int width = rect[0] + rect[2] < other[0] + other[2] ? rect[0] + rect[2] - left : other[0] + other[2] - left;
    int height = rect[1] + rect[3] < other[1] + other[3] ? rect[1] + rect[3] - top : other[1] + other[3] - top;
    rect[0] = (left > 0 ? left : 0);
    rect[1] = (top > 0 ? top : 0);
    rect[2] = (width > 0 ? width : 0);
    rect[3] = (height > 0 ? height : 0);
  }

  private int[] translateBounds(int dx, int dy)
  {
    if (this.clipRect2 == null)
    {
      return null;
    }
    this.clipScratch[0] = (this.clipRect2[0] + dx);
    this.clipScratch[1] = (this.clipRect2[1] + dy);
    this.clipScratch[2] = this.clipRect2[2];
    this.clipScratch[3] = this.clipRect2[3];
    return this.clipScratch;
  }

  private void moveBounds(int dx, int dy)
  {
    if (this.originalBounds != null)
    {
      this.cachedBounds[0] = (this.originalBounds[0] + dx);
      this.cachedBounds[1] = (this.originalBounds[1] + dy);
    }
    else
    {
      if (this.childBounds != null)
      {
        this.cachedBounds[0] = (this.childBounds[0] + dx);
        this.cachedBounds[1] = (this.childBounds[1] + dy);
      }
    }
  }

  @Override
  public int[] getWorldBox()
  {
    // The base rectangle is offset by position on every call, so the returned array always
    // reflects where the group currently is.
    moveBounds(this.position[0], this.position[1]);
    return this.cachedBounds != null ? this.cachedBounds : EMPTY_BOUNDS;
  }

  public Sprite getTopChild()
  {
    // The cache holds the last, highest-priority child. insertChild, removeChild, clearChildren
    // and sortChildren reset it.
    if (this.topChildCache == null)
    {
      Sprite child = this.firstChild;
      while ((child != null) && (child.parent != null))
      {
        child = child.parent;
      }
      this.topChildCache = child;
    }
    return this.topChildCache;
  }

  public final void addChild(Sprite sprite)
  {
    insertChild(sprite, sprite.priority);
  }

  @Override
  public void detach(SceneListener listener)
  {
    super.detach(listener);
    Sprite next;
    for (Sprite child = this.firstChild; child != null; child = next)
    {
      // The next link is read before removeChild, which clears it.
      next = child.parent;
      child.detach(child.listener);
      removeChild(child);
    }
  }

  @Override
  public final boolean update(byte key)
  {
    if (this.disposed)
    {
      return true;
    }
    this.lastKey = key;
    for (Sprite child = this.firstChild; child != null; child = child.parent)
    {
      // Only children with flag 0x400 are updated; advance additionally requires 0x100.
      if ((child.flags & 0x400) <= 0)
        continue;
      child.update(key);
    }
    return super.update(key);
  }

  @Override
  public boolean notifyEvent(int eventId, int x, int y)
  {
    // Children receive coordinates relative to this group's position, and the walk starts at the
    // top child so the sprite drawn on top sees the event first.
    int localX = x - this.position[0];
    int localY = y - this.position[1];
    for (Sprite child = getTopChild(); child != null; child = child.sibling)
    {
      if (!child.notifyEvent(eventId, localX, localY))
        continue;
      return true;
    }
    return super.notifyEvent(eventId, x, y);
  }

  @Override
  public final boolean advance(byte step)
  {
    if (this.disposed)
    {
      return true;
    }
    for (Sprite child = this.firstChild; child != null; child = child.parent)
    {
      if ((child.flags & 0x100) <= 0)
        continue;
      if ((child.flags & 0x400) <= 0)
        continue;
      child.advance(step);
    }
    return super.advance(step);
  }

  @Override
  public boolean paint(int x, int y, Graphics g)
  {
    // A group whose counter has reached 0 skips painting but still returns true, so its parent
    // keeps it.
    if (this.repaintCounter != 0)
    {
      if (this.repaintCounter != 804001)
        this.repaintCounter -= 1;
      this.paintOffsetX = (x - this.position[0]);
      this.paintOffsetY = (y - this.position[1]);
      int[] savedClip = AppCanvas.viewRect;
      // On platform type 2 a group with clipping set only reapplies the current view rectangle
      // instead of narrowing it to its own clip.
      if ((AppCanvas.platformType == 2) && (this.clipping))
      {
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
      }
      else if (this.clipRect2 != null)
      {
        // The clip is the group's rectangle moved by the paint offset and cut to the parent's
        // view, and it becomes the view for nested groups, so each level can only shrink the
        // drawable area.
        int[] tempClip = translateBounds(x, y);
        intersect(tempClip, AppCanvas.viewRect);
        AppCanvas.viewRect = tempClip;
        g.setClip(tempClip[0], tempClip[1], tempClip[2], tempClip[3]);
      }
      if ((this.color != null) && (this.cachedBounds != null))
      {
        int[] box = getWorldBox();
        g.setColor(this.color[0], this.color[1], this.color[2]);
        // Position cancels out: with original x 0, position 10 and paint x 5, box[0] is 10 and
        // paintOffsetX is -5, so the fill starts at 5.
        g.fillRect(box[0] + this.paintOffsetX, box[1] + this.paintOffsetY, box[2], box[3]);
      }
      if (this.stage != Animation.EMPTY)
      {
        super.paint(x, y, g);
      }
      Sprite next;
      for (Sprite child = this.firstChild; child != null; child = next)
      {
        next = child.parent;
        // A child whose paintBlinking returns false is unlinked here, which is how finished
        // sprites leave the group.
        if (!child.paintBlinking(x, y, g))
        {
          removeChild(child);
        }
      }
      if (this.clipRect2 != null)
      {
        AppCanvas.viewRect = savedClip;
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
      }
    }
    return true;
  }

  public void releaseChildren()
  {
    // Recurses into nested groups and clears each child's frames, but leaves every child linked in
    // the list.
    for (Sprite child = this.firstChild; child != null; child = child.parent)
    {
      if ((child instanceof ComponentGroup))
      {
        ((ComponentGroup)child).releaseChildren();
      }
      child.getStage().clearFrames();
    }
  }

  public void updateBounds()
  {
    if (this.childBounds == null)
    {
      this.childBounds = new int[4];
      this.cachedBounds = new int[4];
    }
    // Without children nothing changes and the previous bounds stay.
    Sprite child = this.firstChild;
    if (child != null)
    {
      System.arraycopy(child.getWorldBox(), 0, this.childBounds, 0, 4);
      for (child = child.parent; child != null; child = child.parent)
      {
        // The union covers every child's current world box, so children moved after insertion are
        // not reflected until the next call.
        this.childBounds = AppCanvas.unionRect(this.childBounds, child.getWorldBox());
      }
      System.arraycopy(this.childBounds, 0, this.cachedBounds, 0, 4);
      setBounds(AppCanvas.newRect(this.childBounds[0], this.childBounds[1], this.childBounds[2], this.childBounds[3]));
      getStage().setFrameBox(this.childBounds);
      moveBounds(this.position[0], this.position[1]);
      if (this.layoutTarget != null)
      {
      }
    }
  }

  public void clearChildren()
  {
    Sprite next;
    // Only the links are cleared; unlike removeChild, flag 2048 stays set on the children.
    for (Sprite child = this.firstChild; child != null; child = next)
    {
      next = child.parent;
      child.sibling = null;
      child.parent = null;
    }
    this.firstChild = null;
    this.topChildCache = null;
  }

  // Insertion sort of the child list by priority.
  public void sortChildren()
  {
    this.topChildCache = null;
    if (this.firstChild == null)
      return;
    // Example: priorities 2, 5, 3. At 3 the previous node is 5, so target walks back past 5 to 2
    // and 3 is relinked after 2, giving 2, 3, 5; equal priorities never move past each other.
    Sprite current = this.firstChild.parent;
    while (current != null)
    {
      if (current.sibling.priority > current.priority)
      {
        Sprite following = current.parent;
        Sprite target = current.sibling;
        while ((target != null) && (target.priority > current.priority))
        {
          target = target.sibling;
        }
        current.sibling.parent = current.parent;
        if (current.parent != null)
        {
          current.parent.sibling = current.sibling;
        }
        // No earlier node has a priority at or below current's, so it becomes the new first child.
        if (target == null)
        {
          current.sibling = null;
          current.parent = this.firstChild;
          this.firstChild.sibling = current;
          this.firstChild = current;
        }
        else
        {
          current.parent = target.parent;
          current.sibling = target;
          target.parent = current;
          current.parent.sibling = current;
        }
        current = following;
      }
      else
      {
        current = current.parent;
      }
    }
  }

  public final void removeChild(Sprite sprite)
  {
    // The sprite must be in this group's list, since its neighbours are relinked around it without
    // any check.
    if (sprite.sibling != null)
    {
      sprite.sibling.parent = sprite.parent;
    }
    if (sprite.parent != null)
    {
      sprite.parent.sibling = sprite.sibling;
    }
    if (this.firstChild == sprite)
    {
      this.firstChild = sprite.parent;
    }
    this.topChildCache = null;
    sprite.parent = null;
    sprite.sibling = null;
    // Clears flag 2048, the flag insertChild sets.
    sprite.flags &= -2049;
  }

  public final void insertChild(Sprite sprite, int priority)
  {
    this.topChildCache = null;
    sprite.priority = priority;
    if (this.firstChild != null)
    {
      // The new sprite goes before the first child with a strictly higher priority, so with
      // priorities 1, 3, 5 a new 3 lands after the existing 3 and before 5.
      for (Sprite child = this.firstChild; child != null; child = child.parent)
      {
        if (child.priority > priority)
        {
          sprite.parent = child;
          sprite.sibling = child.sibling;
          if (sprite.sibling != null)
          {
            sprite.sibling.parent = sprite;
          }
          child.sibling = sprite;
          if (this.firstChild == child)
          {
            this.firstChild = sprite;
          }
          break;
        }
        // Reaching the last child without finding a higher priority appends the sprite at the end.
        if (child.parent != null)
          continue;
        child.parent = sprite;
        sprite.sibling = child;
        sprite.parent = null;
        break;
      }
    }
    else
    {
      this.firstChild = sprite;
      sprite.parent = null;
      sprite.sibling = null;
    }
    if (this.originalBounds == null)
    {
      // Only groups without fixed bounds recompute them, so a rectangle-built group keeps its size
      // however many children it gets.
      updateBounds();
    }
    sprite.flags |= 2048;
  }

  public void setClipRect2(int x, int y, int width, int height)
  {
    if (this.clipRect2 == null)
    {
      this.clipRect2 = new int[4];
    }
    // Writes into the existing array, so an array handed to setClipArray is itself changed by this
    // call.
    this.clipRect2[0] = x;
    this.clipRect2[1] = y;
    this.clipRect2[2] = width;
    this.clipRect2[3] = height;
  }

  public void setClipArray(int[] clip)
  {
    this.clipRect2 = clip;
  }

  public int[] getClipRect()
  {
    return this.clipRect2;
  }

  public void setColorArray(int[] rgb)
  {
    this.color = rgb;
  }

  public int[] getColorArray()
  {
    return this.color;
  }

  public Sprite getFirstChild()
  {
    return this.firstChild;
  }
}
