import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animation made of a sequence of {@link Drawable} frames.
 *
 * <p>Frames are either supplied directly or cut out of a single source image
 * as a grid, see {@link #Animation(Image, int, int, int, int, int, int, int)}.
 * Frames can be played in sequence, in ping-pong order or in a custom order,
 * see {@link #advance(int)}.
 */
public class Animation
{
  /** All-zero rectangle. */
  private static final int[] ZERO_BOX = new int[]{0,0,0,0};

  /** Shared frame used by the no-argument constructor. */
  public static Drawable DEFAULT_FRAME = new RectShape();

  /** Shared instance that {@link #clearFrames()} never clears. */
  public static Animation EMPTY = new Animation();

  /** Frame order used when {@link #playMode} is 2 (custom order). */
  private int[] order;

  /** Merged bounds of all frames. */
  private int[] bounds;

  /** Last scheduler tick seen by {@link #advance(int)}. */
  private transient int lastInput;

  /** Frame box; seeded from the bounds while it is empty. */
  public int[] frameBox = new int[4];

  /** Enabled flag; not read by this class. */
  public boolean enabled = true;

  /** Current frame index; 65535 once a limited animation has finished. */
  private int frameIndex = 0;
  /** Current index into {@link #order} for custom-order playback. */
  private int orderIndex = 0;
  /** Paused flag; set automatically for single-frame animations. */
  public boolean paused = false;
  /** Completed loop count for the animation. */
  private transient int cycleCount = 0;

  /** Number of scheduler ticks each frame remains on screen. */
  private int frameDelay = 1;
  /** Current playback mode: 0 sequential, 1 ping-pong, 2 custom order. */
  private int playMode = 0;

  /** Number of loops to play before stopping; {@code 65535} means repeat forever. */
  private transient int repeatCount = 65535;

  /** Ping-pong direction: 3 towards the end, 4 towards the start. */
  private transient int pingDirection = 3;

  /** Sub-frame counter used to honour {@link #frameDelay}. */
  private transient int frameTick = 0;

  /** Unused. */
  private transient boolean boundsDirty = false;
  /** Whether the current frame is drawn. */
  private transient boolean visible = true;

  /** Linked animation; only stored and copied by this class. */
  public Animation linked = null;

  /** Animation frames. */
  private Drawable[] frames = new Drawable[0];

  /** False once a limited number of repeats has finished. */
  private boolean active = true;

  /** Builds an animation showing {@link #DEFAULT_FRAME}. */
  public Animation()
  {
    // Every animation built this way shares the one DEFAULT_FRAME object.
    this( DEFAULT_FRAME );
  }

  /** Builds an animation from a single frame. */
  public Animation( Drawable aFrame )
  {
    // addFrame runs refresh, so a single-frame animation starts paused.
    this.addFrame( aFrame );
    this.computeBounds();
    this.initFrameBox();
  }

  /** Builds an animation from a single image frame. */
  public Animation( Image resImage )
  {
    this( new ImageFrame( resImage ) );
  }

  /**
   * Cuts a sprite-sheet into frames laid out left to right, without
   * wrapping onto further rows.
   */
  public Animation( Image aImage,
                    int aFrameLeft,
                    int aFrameTop,
                    int aFrameWidth,
                    int aFrameHeight,
                    int aFrameCount )
  {
    // Layout 15 with line length 127 puts every frame on one row.
    this( aImage, aFrameLeft, aFrameTop, aFrameWidth, aFrameHeight, aFrameCount, 15, 127 );
  }

  /**
   * Cuts a sprite-sheet into frames of equal size. With layout 15 the frames
   * run left to right and wrap onto a new row below; with layout 16 they run
   * top to bottom and wrap onto a new column to the right. A line length of
   * 127 disables wrapping.
   */
  public Animation( Image aImage,
                    int aFrameLeft,       // sx of the first frame in the sprite sheet
                    int aFrameTop,        // sy of the first frame in the sprite sheet
                    int aFrameWidth,      // sw of all frames in the sprite sheet
                    int aFrameHeight,     // sh of all frames in the sprite sheet
                    int aFrameCount,      // frame count for the animation
                    int aLayout,        // layout: 15 = rows, 16 = columns
                    int aLineLength )       // frames per row or column; 127 = no wrapping
  {
    int sx = aFrameLeft;
    int sy = aFrameTop;

    for( int i = 0; i < aFrameCount; i++ )
    {
      // Wrapping happens before frame i is cut, and never before the first frame. Example with
      // layout 15, line length 3, left 10 and width 16: frames 0 to 2 sit at x 10, 26 and 42, and
      // frame 3 at x 10 one frame height lower. A line length of 0 with more than one frame throws
      // ArithmeticException.
      if( aLineLength != 127 && i > 0 && i % aLineLength == 0 )
      {
        // A layout other than 15 or 16 never moves the cursor, so every frame clips the same cell.
        switch( aLayout )
        {
          case 15: sy += aFrameHeight; sx = aFrameLeft; break;
          case 16: sy = aFrameTop; sx += aFrameWidth; break;
          default: break;
        }
      }

      // clip the cell out of the sheet and add it as an image frame
      this.addFrame( new ImageFrame(
                       0,
                       0,
                       aImage,
                       AppCanvas.newRect( sx, sy, aFrameWidth, aFrameHeight ),
                       null ) );
      switch( aLayout )
      {
        case 15: sx += aFrameWidth; break;
        case 16: sy += aFrameHeight; break;
        default: break;
      }
    }
  }

  /**
   * Builds an animation with no frames.
   * Pass {@code true} to install a new {@link RectShape} frame.
   */
  public Animation( boolean aInit )
  {
    // Without a frame the bounds are all zero, the frame box stays zero and getCurrentFrame
    // returns null.
    if( aInit ) this.addFrame( new RectShape() );
    this.computeBounds();
  }

  /**
   * Recomputes bounds, the frame box and the pause state after the frame
   * list changes. A single-frame animation is marked paused.
   */
  private final void refresh()
  {
    this.computeBounds();
    this.initFrameBox();

    // Paused is recomputed on every change to the frame list, so an earlier pause() is overridden.
    if( this.frames.length == 1 )
      this.paused = true;
    else
      this.paused = false;
  }

  /**
   * Merges the bounds of every frame into a single bounding box.
   *
   * <p>If the first frame has no bounds, the previous bounds are kept.
   */
  private final void computeBounds()
  {
    // Bounds are allocated on first use, so getBounds returns null until this has run once.
    if( this.bounds == null ) this.bounds = new int[4];

    if( this.frames.length == 0 )
    {
      this.bounds[0] = 0;
      this.bounds[1] = 0;
      this.bounds[2] = 0;
      this.bounds[3] = 0;
    }
    else
    {
      int[] firstBounds = this.frames[0].getBounds();

      if( firstBounds != null )
      {
        this.bounds[0] = firstBounds[0];
        this.bounds[1] = firstBounds[1];
        this.bounds[2] = firstBounds[2];
        this.bounds[3] = firstBounds[3];

        // Bounds are x, y, width and height. A frame further left or up moves the origin and grows
        // the size; a frame reaching further right or down grows width or height. Example:
        // {0,0,10,10} merged with {-5,2,10,20} gives {-5,0,15,22}. Only the first frame's bounds
        // are checked for null; a later null throws NullPointerException.
        for( int i = 1, t = 1; i < this.frames.length; i++, t++ )
        {
          int[] currentBounds = this.frames[i].getBounds();
          if( currentBounds[0] < this.bounds[0] )
          {
            this.bounds[2] += this.bounds[0] - currentBounds[0];
            this.bounds[0] = currentBounds[0];
          }
          if( currentBounds[1] < this.bounds[1] )
          {
            this.bounds[3] += this.bounds[1] - currentBounds[1];
            this.bounds[1] = currentBounds[1];
          }
          if( currentBounds[0] + currentBounds[2] - this.bounds[0] > this.bounds[2] )
            this.bounds[2] = currentBounds[0] + currentBounds[2] - this.bounds[0];
          if( currentBounds[1] + currentBounds[3] - this.bounds[1] > this.bounds[3] )
            this.bounds[3] = currentBounds[1] + currentBounds[3] - this.bounds[1];
        }
      }
    }
  }

  public int getFrameIndex()   { return this.frameIndex; }

  /**
   * Returns null after a limited animation has finished, since 65535 is past the end.
   */
  public final Drawable getCurrentFrame() { return this.frames != null && this.frameIndex < this.frames.length && this.frameIndex >= 0 ? this.frames[this.frameIndex] : null; }

  /**
   * No range check; an index outside the frame array throws.
   */
  public Drawable getFrame( int aIndex ) { return this.frames[aIndex]; }

  /**
   * Returns a new animation sharing this animation's frame array, frame
   * delay, play mode, repeat count, order and linked animation. The copy starts at
   * the first frame.
   */
  public Animation copy()
  {
    // setFrames replaces the default frame straight away. The frame array is shared, not copied.
    Animation copy = new Animation();
    copy.setFrames( this.frames );
    copy.setFrameDelay( this.frameDelay );
    copy.setPlayMode( this.playMode );
    copy.setRepeatCount( this.repeatCount );
    copy.setOrder( this.order );
    copy.setLinked( this.linked );
    return copy;
  }

  /** Seeds {@link #frameBox} from {@link #getBounds()} when no box was set. */
  public final void initFrameBox()
  {
    // Only a box whose width and height are both zero is seeded, so a box set by setFrameBox
    // survives later frame changes.
    if( this.frameBox[2] == 0 && this.frameBox[3] == 0 ) System.arraycopy( this.getBounds(), 0, this.frameBox, 0, 4 );
  }

  public void setPlayMode( int aPlayMode ) { this.playMode = aPlayMode; }

  /** Appends a frame to the animation, replacing the frame array with a larger copy. */
  public void addFrame( Drawable aFrame )
  {
    // Each call copies the whole array and refresh rescans all frames. An array returned earlier
    // by getFrames keeps the old contents.
    Drawable[] newframes = new Drawable[this.frames.length + 1];
    System.arraycopy( this.frames, 0, newframes, 0, this.frames.length );
    newframes[this.frames.length] = aFrame;
    this.frames = newframes;
    this.refresh();
  }

  public void setLinked( Animation aLinked ) { this.linked = aLinked; }

  /** Sets the frame indices that play mode 2 steps through. */
  public void setOrder( int[] aOrder ) { this.order = aOrder; }

  /** Overwrites the bounds, ignoring the frames' own bounds. */
  public void setBounds( int[] aBounds )
  {
    this.bounds[0] = aBounds[0];
    this.bounds[1] = aBounds[1];
    this.bounds[2] = aBounds[2];
    this.bounds[3] = aBounds[3];
  }

  /** Replaces the frame list and rewinds to the first frame. */
  public void setFrames( Drawable[] aFrames )
  {
    this.frameIndex = 0;
    // The caller's array is kept as it is. Cycle count, order index and ping-pong direction are
    // left unchanged.
    this.frames = aFrames;
    this.refresh();
  }

  /**
   * Advances the animation based on the scheduler input value.
   *
   * <p>{@link #frameDelay} decides how many scheduler ticks must pass before
   * the animation moves to a new frame.
   *
   * @return {@code false} once a limited animation has completed its
   *         repetitions; otherwise {@code true}, or the current active state
   *         when the animation was not advanced
   */
  public final boolean advance( int aInput )
  {
    // Calls repeating the last input do nothing, so the caller must pass a changing tick value.
    // lastInput starts at 0, so a first call with 0 is ignored. Frames move only while
    // AppCanvas.frameCountdown is zero.
    boolean returnBool = true;

    // Only advance on a NEW logic tick while the canvas countdown is zero;
    // otherwise report the current active state.
    if( AppCanvas.frameCountdown == 0 )
    {
      if( this.lastInput != aInput )
      {
        this.lastInput = aInput;
        // advance the frame tick
        this.frameTick++;
        // With a frame delay of 3, the first two new ticks keep the frame and the third moves it.
        // A delay of 1 or less moves it on every new tick.
        if( this.frameTick < this.frameDelay ) returnBool = true;
        else                                    returnBool = this.advanceFrameIndex();
      }
      else returnBool = this.active;
    }
    else returnBool = this.active;

    return returnBool;
  }

  /** Moves {@link #frameIndex} according to {@link #playMode}; returns false at end. */
  private boolean advanceFrameIndex()
  {
    this.frameTick = 0;
    // A play mode outside 0 to 2 leaves the frame unchanged but still returns true.
    switch( this.playMode )
    {
      // play the images in sequential order
      case 0:
      {
        // Example with 3 frames and repeat count 2: frames run 0, 1, 2, 0, 1, 2, and the next step
        // finishes. A repeat count of 0 finishes at the first wrap. 65535 never finishes and only
        // keeps counting loops.
        this.frameIndex++;
        if( this.frameIndex >= this.frames.length )
        {
          // restart the animation if there are more repeats
          this.frameIndex = 0;
          this.cycleCount++;
          if( this.cycleCount >= this.repeatCount && this.repeatCount != 0xFFFF )
          {
            // Once finished, each later advance wraps back into this branch and returns false
            // again, because the loop count stays at or above the limit.
            this.frameIndex = 0xFFFF;
            this.active = false;
            return false;
          }
        }
        break;
      }
      // play the images in ping pong order : the first and last frames
      // are played as single frames (not repeated)
      case 1:
      {
        // A finished ping-pong stays finished, as sequential play does, until setRepeatCount.
        if( this.frameIndex == 0xFFFF ) return false;
        switch( this.pingDirection )
        {
          case 3: // going to the end
          {
            // Example with 4 frames: 0, 1, 2, 3, 2, 1, 0, 1 and so on. The end frames show once
            // per turn because the index jumps straight to the neighbour. A single frame stays at
            // 0.
            if( this.frameIndex >= this.frames.length - 1 )
            {
              this.frameIndex = this.frames.length - 2 > 0 ? this.frames.length - 2 : 0;
              this.pingDirection = 4;
              break;
            }
            this.frameIndex++;
            break;
          }
          case 4: // going to the start
          {
            if( this.frameIndex <= 0 )
            {
              this.frameIndex = this.frames.length >= 2 ? 1 : 0;
              this.pingDirection = 3;
              // A ping-pong loop is counted only on getting back to the first frame.
              this.cycleCount++;
              if( this.cycleCount >= this.repeatCount && this.repeatCount != 0xFFFF )
              {
                this.frameIndex = 0xFFFF;
                this.active = false;
                return false;
              }
              break;
            }
            this.frameIndex--;
            break;
          }
        }
        break;
      }
      // frames are selected according to the order array
      case 2:
      {
        // setOrder must have given valid frame indices. The index moves before it is read,
        // so order[0] is first used only after a wrap. Example: order {2,0,1} shows frames 0, 1,
        // then 2.
        this.orderIndex++;
        if( this.orderIndex >= this.order.length )
        {
          // restart the animation if there are more repeats
          this.orderIndex = 0;
          this.cycleCount++;
          if( this.cycleCount >= this.repeatCount && this.repeatCount != 0xFFFF )
          {
            this.frameIndex = 0xFFFF;
            this.active = false;
            return false;
          }
        }
        this.frameIndex = this.order[this.orderIndex];
        break;
      }
    }
    return true;
  }

  /**
   * Draws the current frame at the given position.
   *
   * @return {@code false} once the animation has finished
   */
  public boolean draw( Graphics aGraphics, int aX, int aY )
  {
    boolean result = false;
    // 65535 marks a finished animation. A hidden frame, or none at all, still reports true.
    if( this.frameIndex != 0xFFFF )
    {
      if( this.visible && this.frameIndex < this.frames.length )
      {
        this.frames[this.frameIndex].draw( aGraphics, aX, aY );
      }
      result = true;
    }
    return result;
  }

  /** Returns the bounds, or {@code null} when none exist. */
  public final int[] getBounds()
  {
    // Returns the live array, so writes through it change this animation's bounds.
    return this.bounds == null ? null : this.bounds;
  }

  /** Returns the live frame array. */
  public Drawable[] getFrames()
  {
    return this.frames;
  }

  /** Clears the paused flag. */
  public void resume()
  {
    this.paused = false;
  }

  /**
   * Sets the active frame index if the requested value fits the current frame
   * array.
   */
  public void setFrameIndex( int aFrameIndex )
  {
    // Out-of-range values are ignored silently, so the finished marker 65535 cannot be set here.
    if( aFrameIndex >= 0 && aFrameIndex <= this.frames.length - 1 )
    {
      this.frameIndex = aFrameIndex;
    }
  }

  /** Copies the first four values into the frame box. */
  public void setFrameBox( int[] aFrameBox )
  {
    // aFrameBox needs at least four entries.
    System.arraycopy( aFrameBox, 0, this.frameBox, 0, 4 );
  }

  /** Recomputes bounds from the current frame collection. */
  public void updateBounds()
  {
    this.computeBounds();
  }

  /** Sets how many scheduler ticks each frame stays visible. */
  public void setFrameDelay( int aFrameDelay )
  {
    this.frameDelay = aFrameDelay;
  }

  /** Sets the paused flag. */
  public void pause()
  {
    this.paused = true;
  }

  /**
   * Sets the number of loops to play and restarts the loop count. An
   * out-of-range frame index is rewound to the first frame.
   */
  public void setRepeatCount( int aRepeatCount )
  {
    this.repeatCount = aRepeatCount;
    this.cycleCount = 0;
    // This also rewinds a finished animation, whose index is 65535, and turns ping-pong back
    // towards the end.
    if( this.frameIndex > this.frames.length - 1 || this.frameIndex < 0 )
    {
      this.pingDirection = 3;
      this.frameIndex = 0;
    }
  }

  /** Resets frame, order and cycle cursors. */
  public final void reset()
  {
    // Ping-pong direction, frame tick and the active flag are kept.
    this.frameIndex = 0;
    this.orderIndex = 0;
    this.cycleCount = 0;
  }

  /**
   * Releases animation frame references.
   *
   * <p>Does nothing on the shared {@link #EMPTY} instance.
   */
  public void clearFrames()
  {
    // EMPTY is shared by every user, so it is left intact.
    if( this != EMPTY )
    {
      // Entries are nulled in place, so a copy or caller holding the same array loses its frames
      // too.
      for( int i = 0; i < this.frames.length; i++ )
      {
        this.frames[i] = null;
      }
      this.frames = new Drawable[0];
      this.computeBounds();
      this.refresh();
    }
  }
}
