/*
 * A scene sprite holding a position, the previous frame's position, an Animation stage that draws
 * it and supplies its boxes, timers and per-axis edge modes. update runs one frame in order: save
 * the previous position, count down the timers, refresh both anchors, ask the listener and tick to
 * go on, advance the stage along its linked chain, then wrap, clamp or remove against clipRect.
 * Flag bit 0x40 marks it active; without it, update, advance and paintBlinking return false. Bit
 * 0x1 makes paintBlinking draw it. A failing step calls abort, which detaches the sprite.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
  /**
   * Slots 0 and 1 are the x and y edge modes, 2 and 3 the blink counter and period, 5 the last
   * update speed and 6 the event timer id.
   */
  private byte[] modes = new byte[7];
  /**
   * Slot 0 counts lifetime frames, slot 1 counts down to the event signal and slot 2 only stores
   * the delay.
   */
  private short[] timers = new short[3];
  public int[] animFrames;
  /**
   * Written by updateLayout as left, top, width, height.
   */
  private int[] frameBounds;
  public final int[] position;
  /**
   * Copied from position at the start of each active update, before anything moves.
   */
  public final int[] previousPosition;
  /**
   * Left, top, right, bottom, not a width and height; made on demand by setClipRect, setModeX or
   * setModeY, and read by the edge modes in update.
   */
  private int[] clipRect;
  public Sprite parent;
  public Sprite sibling;
  public Object userData;
  public int priority;
  public short flags;
  public Animation stage;
  private ComponentBase anchorStart;
  private ComponentBase anchorEnd;
  private int[] anchorPosition;
  public SceneListener listener;
  public int[] worldBox;
  public int[] cachedBox;
  public Object layoutTarget;

  public Sprite() {
    this(0, 0, Animation.EMPTY);
  }

  public Sprite(final int x, final int y) {
    this(x, y, Animation.EMPTY);
  }

  public Sprite(final Animation stage) {
    this(0, 0, stage);
  }

  public Sprite(final int x, final int y, final Animation stage) {
    anchorPosition = new int[2];
    worldBox = new int[] { 0, 0, 0, 0 };
    cachedBox = new int[4];
    animFrames = AppCanvas.BLACK;
    frameBounds = new int[] { 0, 0, 0, 0 };
    position = new int[2];
    previousPosition = new int[2];
    priority = Integer.MAX_VALUE;
    // 5441 is 0x1541, which includes 0x40 and 0x1, so a new sprite is active and drawn.
    flags = 5441;
    position[0] = x;
    position[1] = y;
    // previousPosition starts equal to position, so the getPrev getters add no offset before
    // the first update.
    previousPosition[0] = x;
    previousPosition[1] = y;
    this.stage = stage;
    anchorEnd = (anchorStart = null);
    this.stage.initFrameBox();
  }

  public final int getBottom() {
    return this.getWorldBox()[1] + this.getWorldBox()[3];
  }

  public final ComponentBase getAnchorStart() {
    return anchorStart;
  }

  public Animation getStage() {
    return stage;
  }

  public short getDelay() {
    return timers[2];
  }

  /**
   * With offFrames 3, paintBlinking flips bit 0x1 on calls 3, 6, 9 and so on, so after two drawn
   * frames the sprite alternates three hidden and three drawn.
   */
  public final void startBlink(final byte offFrames) {
    modes[2] = 0;
    modes[3] = offFrames;
    flags |= 0x1;
  }

  public void setRight(final int right) {
    // offset is the world box's right edge relative to position; with a box offset of -5 and width
    // 20 it is 15, so setRight(100) puts position at 85.
    final int offset = this.getWorldBox()[0] + this.getWorldBox()[2]
        - position[0];
    position[0] = right - offset;
  }

  public void setClipRect(final int left, final int up, final int right,
      final int down) {
    if (clipRect == null) {
      clipRect = new int[4];
    }
    clipRect[0] = left;
    clipRect[1] = up;
    clipRect[2] = right;
    clipRect[3] = down;
  }

  public void setFlag(final int flag, final boolean on) {
    if (on) {
      flags |= (short) flag;
    } else {
      flags &= (short) (~flag);
    }
  }

  /**
   * Anchors are detached and bit 0x40 is cleared before oldParent is told, so the sprite is
   * already inert when onSpriteRemoved sees it.
   */
  public void detach(final SceneListener oldParent) {
    listener = null;
    if (anchorStart != null) {
      anchorStart.detach();
      anchorStart = null;
    }
    if (anchorEnd != null) {
      anchorEnd.detach();
      anchorEnd = null;
    }
    flags &= 0xFFFFFFBF;
    if (oldParent != null) {
      oldParent.onSpriteRemoved(this);
    }
  }

  public void setAnchorStart(final ComponentBase a) {
    // An unattached component is rejected, and the old anchor is detached before the new one is
    // refreshed, so updateLayout reads current values.
    if (a != null && !a.isAttached()) {
      throw new NullPointerException();
    }
    if (anchorStart != null) {
      anchorStart.detach();
    }
    anchorStart = a;
    if (anchorStart != null) {
      anchorStart.refresh();
    }
    if (layoutTarget != null) {
      updateLayout();
    }
  }

  public void setStage(final Animation anim) {
    stage = anim;
    if (listener != null) {
      listener.onAnimationEvent(this, anim);
    }
  }

  public void setLifetime(final short shortLifeTime) {
    // 0 is stored as 1, so the sprite ends on the next update; a negative value never counts down.
    if (shortLifeTime == 0) {
      timers[0] = 1;
    } else {
      timers[0] = shortLifeTime;
    }
  }

  public void setEventTimer(final short delay, final byte id) {
    // After delay updates with a listener set, onSpriteSignal gets id once; the count does not
    // move while listener is null.
    timers[1] = delay;
    modes[6] = id;
  }

  public boolean canUpdate() {
    return true;
  }

  public boolean update(final byte speed) {
    modes[5] = speed;
    if ((flags & 0x40) == 0x0) {
      return false;
    }
    // Refreshes the public cachedBox at the position before this frame's movement.
    this.getCachedBox();
    previousPosition[0] = position[0];
    previousPosition[1] = position[1];
    // Only a positive lifetime counts; reaching 0 ends the sprite.
    if (timers[0] > 0) {
      timers[0]--;
      if (timers[0] <= 0) {
        return abort();
      }
    }
    if (listener != null && timers[1] > 0) {
      timers[1]--;
      if (timers[1] <= 0) {
        listener.onSpriteSignal(this, modes[6]);
      }
    }
    if (anchorStart != null) {
      anchorStart.refresh();
    }
    if (anchorEnd != null) {
      anchorEnd.refresh();
    }
    if (listener != null && !listener.onSpriteStep(this)) {
      return abort();
    }
    if (!this.tick()) {
      return abort();
    }
    // A finished stage gives way to its linked animation. A null link ends the sprite, and a self
    // link is reset first so it loops.
    if (!stage.paused && !stage.advance(speed)) {
      final Animation nextAnimation = stage.linked;
      if (nextAnimation == null) {
        return abort();
      }
      if (nextAnimation == stage) {
        stage.reset();
      }
      this.setStage(nextAnimation);
      if (listener != null) {
        listener.onAnimationEvent(this, nextAnimation);
      }
    }
    // edge handling per axis: 7 wraps around, 9 clamps, 19 removes the sprite
    switch (modes[0]) {
      case 7: {
        if (position[0] < clipRect[0]) {
          // With clipRect left 0 and right 100, x of -3 becomes 97.
          position[0] += clipRect[2] - clipRect[0];
          // previousPosition moves with the wrap, so the previous box does not streak across the clip
          // area.
          previousPosition[0] += clipRect[2] - clipRect[0];
          break;
        }
        if (position[0] > clipRect[2]) {
          position[0] -= clipRect[2] - clipRect[0];
          previousPosition[0] -= clipRect[2] - clipRect[0];
          break;
        }
        break;
      }
      case 9: {
        if (position[0] < clipRect[0]) {
          position[0] = clipRect[0];
          break;
        }
        if (position[0] > clipRect[2]) {
          position[0] = clipRect[2];
          break;
        }
        break;
      }
      case 19: {
        // Leaving the range on either side ends the sprite.
        if (position[0] < clipRect[0] || position[0] > clipRect[2]) {
          return abort();
        }
        break;
      }
    }
    switch (modes[1]) {
      case 7: {
        if (position[1] < clipRect[1]) {
          position[1] += clipRect[3] - clipRect[1];
          previousPosition[1] += clipRect[3] - clipRect[1];
          break;
        }
        if (position[1] > clipRect[3]) {
          position[1] -= clipRect[3] - clipRect[1];
          previousPosition[1] -= clipRect[3] - clipRect[1];
          break;
        }
        break;
      }
      case 9: {
        if (position[1] < clipRect[1]) {
          position[1] = clipRect[1];
          break;
        }
        if (position[1] > clipRect[3]) {
          position[1] = clipRect[3];
          break;
        }
        break;
      }
      case 19: {
        if (position[1] < clipRect[1] || position[1] > clipRect[3]) {
          return abort();
        }
        break;
      }
    }
    return true;
  }

  public boolean hasFlag(final int flag) {
    return (flags & flag) > 0;
  }

  public boolean notifyEvent(final int eventType, final int x, final int y) {
    // The listener is asked only when it is set and the point lies inside the cached box;
    // otherwise the result is false.
    return listener != null
        && AppCanvas.contains(x, y, this.getCachedBox()) && listener
        .onSpritePointer(this, eventType, x, y);
  }

  public boolean paint(final int x, final int y, final Graphics g) {
    return stage.draw(g, x, y);
  }

  public final int getTop() {
    return this.getWorldBox()[1];
  }

  public ComponentBase getAnchorEnd() {
    return anchorEnd;
  }

  public final void updateLayout() {
    // The start anchor sets the horizontal span, from its value 1 to its value 0, and the end
    // anchor sets the vertical one; the box's extents around position pad both ends. With x 50, a
    // world box from 40 wide 30 and values 100 and 200, frameBounds[0] is 90 and frameBounds[2] is
    // 130.
    int startX = position[0];
    int endX = position[0];
    if (anchorStart != null) {
      startX = anchorStart.getValue(1);
      endX = anchorStart.getValue(0);
    }
    int startY = position[1];
    int endY = position[1];
    if (anchorEnd != null) {
      startY = anchorEnd.getValue(1);
      endY = anchorEnd.getValue(0);
    }
    final int leftDist = position[0] - this.getLeft();
    final int topDist = position[1] - this.getTop();
    final int rightDist = this.getRight() - position[0];
    final int bottomDist = this.getBottom() - position[1];
    frameBounds[0] = startX - leftDist;
    frameBounds[1] = startY - topDist;
    frameBounds[2] = endX + rightDist - frameBounds[0];
    frameBounds[3] = endY + bottomDist - frameBounds[1];
    // An axis without an anchor falls back to the world box.
    if (anchorStart == null) {
      frameBounds[0] = this.getLeft();
      frameBounds[2] = this.getWorldBox()[2];
    }
    if (anchorEnd == null) {
      frameBounds[1] = this.getTop();
      frameBounds[3] = this.getWorldBox()[3];
    }
    anchorPosition[0] = position[0];
    anchorPosition[1] = position[1];
  }

  public final void setModeX(final byte xmode) {
    // A new clipRect is all zeros until setClipRect fills it.
    if (clipRect == null) {
      clipRect = new int[4];
    }
    modes[0] = xmode;
  }

  public final void setModeY(final byte ymode) {
    if (clipRect == null) {
      clipRect = new int[4];
    }
    modes[1] = ymode;
  }

  public void setLeft(final int left) {
    final int offset = this.getWorldBox()[0] - position[0];
    position[0] = left - offset;
  }

  public boolean paintBlinking(final int x, final int y, final Graphics g) {
    if ((flags & 0x40) == 0x0) {
      return false;
    }
    // A period of 0 stops toggling, so bit 0x1 stays as it is.
    if (modes[3] > 0) {
      ++modes[2];
      if (this.modes[2] % this.modes[3] == 0) {
        if ((flags & 0x1) > 0) {
          flags &= 0xFFFFFFFE;
        } else {
          flags |= 0x1;
        }
      }
    }
    if ((flags & 0x1) > 0) {
      return this.paint(position[0] + x, position[1] + y, g);
    }
    // A hidden sprite returns true without drawing.
    return true;
  }

  public void setDelay(final short shortDelay) {
    timers[2] = shortDelay;
  }

  public void setAnchorEnd(final ComponentBase b) {
    if (b != null && !b.isAttached()) {
      throw new NullPointerException();
    }
    if (anchorEnd != null) {
      anchorEnd.detach();
    }
    anchorEnd = b;
    if (anchorEnd != null) {
      anchorEnd.refresh();
    }
    if (layoutTarget != null) {
      this.updateLayout();
    }
  }

  public boolean tick() {
    return true;
  }

  public boolean advance(final byte speed) {
    if ((flags & 0x40) == 0x0) {
      return false;
    }
    boolean shouldMove = this.canUpdate();
    if (shouldMove && listener != null) {
      shouldMove = listener.onSpriteAdvance(this);
    }
    // abort runs only when the sprite may not move, so a veto detaches it and returns false.
    return shouldMove || this.abort();
  }

  public int[] getWorldBox() {
    final int[] stageBox = stage.getBounds();
    // Without stage bounds, the cached box is returned. Both arrays are shared fields that the
    // next call overwrites.
    if (stageBox == null) {
      return this.getCachedBox();
    }
    worldBox[0] = stageBox[0] + position[0];
    worldBox[1] = stageBox[1] + position[1];
    worldBox[2] = stageBox[2];
    worldBox[3] = stageBox[3];
    return worldBox;
  }

  public final int getPrevLeft() {
    // Shifts the cached box back by this frame's movement: cached left 58, position 60 and
    // previous 55 give 53.
    return this.getCachedBox()[0] + (previousPosition[0] - position[0]);
  }

  public void terminate() {
    this.detach(listener);
    // Bit 0x400 is set only after detach has told the old listener.
    flags |= 0x400;
  }

  public void onKeyReleased(final int keyCode) {
  }

  public void setBottom(final int bottom) {
    final int offset = this.getWorldBox()[1] + this.getWorldBox()[3]
        - position[1];
    position[1] = bottom - offset;
  }

  public final boolean abort() {
    // Returning false lets callers end a step with return abort().
    this.detach(listener);
    return false;
  }

  public int[] getCachedBox() {
    final int[] box = stage.frameBox;
    cachedBox[0] = box[0] + position[0];
    cachedBox[1] = box[1] + position[1];
    cachedBox[2] = box[2];
    cachedBox[3] = box[3];
    return cachedBox;
  }

  public final int getLeft() {
    return this.getWorldBox()[0];
  }

  public final int getCachedBottom() {
    return this.getCachedBox()[1] + this.getCachedBox()[3];
  }

  public void setTop(final int top) {
    final int offset = this.getWorldBox()[1] - position[1];
    position[1] = top - offset;
  }

  public final int getCachedRight() {
    return this.getCachedBox()[0] + this.getCachedBox()[2];
  }

  public void onKeyPressed(final int keyCode) {
  }

  public final int getCachedLeft() {
    return this.getCachedBox()[0];
  }

  public final int getPrevTop() {
    return this.getCachedBox()[1] + (previousPosition[1] - position[1]);
  }

  public final int getCachedTop() {
    return this.getCachedBox()[1];
  }

  public final void hide() {
    // hide clears bits 0x1 and 0x1000 and stops blinking; showPermanently sets both bits and also
    // stops blinking.
    flags &= 0xFFFFFFFE;
    modes[3] = 0;
    flags &= 0xFFFFEFFF;
  }

  public final int getRight() {
    return this.getWorldBox()[0] + this.getWorldBox()[2];
  }

  public final int getPrevRight() {
    final int[] cb = this.getCachedBox();
    return cb[0] + cb[2] + (previousPosition[0] - position[0]);
  }

  public final void showPermanently() {
    flags |= 0x1;
    modes[3] = 0;
    flags |= 0x1000;
  }
}
