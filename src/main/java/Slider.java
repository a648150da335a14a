/**
 * Velocity-based motion helper that moves one coordinate of the owner
 * sprite in fixed-point steps between two limits, bouncing at the edges
 * and writing the integer position back into the sprite after each move.
 */
public class Slider extends ComponentBase
{
  /** Current fixed-point position. */
  public int position3;
  /** Current motion velocity contribution. */
  public int velocity;
  /** Maximum configured velocity magnitude. */
  public int maxVelocity;
  /** Lower fixed-point position boundary. */
  public int minPos;
  /** Upper fixed-point position boundary. */
  public int maxPos;
  /** Number of times the slider reached an edge. */
  public int bounceCount = 0;
  /** Bounce limit before an edge policy triggers; 127 means no limit. */
  public int maxBounces = 127;
  /** Velocity delta applied on each refresh. */
  public int acceleration;
  /** Most recently synchronized integer position for the attached sprite side. */
  public int syncedValue;

  public Slider( Sprite aOwner, int aSide )
  {
    super( aOwner, aSide );
    this.attach( aOwner, aSide );
  }

  /** Copies the current integer position out of {@link #position3} into the sprite.
   * Updates the side that has the slider attached and stores the updated synced value. */
  private final void syncSlot()
  {
    this.syncedValue = AppCanvas.fixedToInt( this.position3 );
    // Slot 15 drives position[0]; any other slot drives position[1].
    if( this.getValue( 5 ) == 15 ) super.owner.position[0] = this.syncedValue;
    else                           super.owner.position[1] = this.syncedValue;
  }

  @Override
  public int getValue( int aLabel )
  {
    switch( aLabel )
    {
      case 10220222:
      {
        return this.maxBounces;
      }
      case 2212041:
      {
        return this.position3;
      }
      case 10220220:
      {
        return this.velocity;
      }
      case 3:
      {
        // Only label 3 converts out of fixed point; the other labels return raw fields.
        return AppCanvas.fixedToInt( this.velocity );
      }
    }
    return super.getValue( aLabel );
  }

  @Override
  public void attach( Sprite aOwner, int aSlot )
  {
    super.attach( aOwner, aSlot );
    super.position = 0;
    this.velocity = 0;
    super.max = Integer.MIN_VALUE;
    super.min = Integer.MAX_VALUE;
    this.minPos = AppCanvas.fixedMin;
    this.maxPos = AppCanvas.fixedMax;
    // Flags 10 selects neither wrap nor stop, so an exceeded bounce limit widens the edge instead.
    super.flags = 10;
    // 127 turns the bounce limit off.
    this.maxBounces = 127;
    if( aSlot == 15 ) this.position3 = AppCanvas.intToFixed( aOwner.position[0] );
    else              this.position3 = AppCanvas.intToFixed( aOwner.position[1] );
  }

  @Override
  public boolean setValue( int aLabel, int aValue )
  {
    switch( aLabel )
    {
      case 1:
      {
        super.max = aValue;
        this.minPos = AppCanvas.intToFixed( aValue );
        break;
      }
      case 0:
      {
        super.min = aValue;
        this.maxPos = AppCanvas.intToFixed( aValue );
        break;
      }
      case 10220222:
      {
        this.maxBounces = aValue;
        break;
      }
      case 2212041:
      {
        // Raw fixed-point value, stored without conversion.
        this.position3 = aValue;
        break;
      }
      case 10220220:
      {
        this.velocity = aValue;
        break;
      }
      case 905071:
      {
        this.acceleration = aValue;
        break;
      }
      case 905072:
      {
        this.maxVelocity = aValue;
        break;
      }
      case 3:
      {
        // Takes an integer velocity, unlike label 10220220, which takes fixed point.
        this.velocity = AppCanvas.intToFixed( aValue );
        break;
      }
      default:
      {
        super.setValue( aLabel, aValue );
      }
    }
    return true;
  }

  @Override
  public void refresh()
  {
    // Nothing moves while velocity is zero, so acceleration alone cannot start motion.
    if( this.velocity != 0 && super.owner != null )
    {
      // External move occurred
      if( this.kind == 15 )
      {
        // Other code moved the sprite since the last sync, so motion restarts from the sprite's
        // position.
        if( this.syncedValue != super.owner.position[0] )
        {
          this.position3 = AppCanvas.intToFixed( super.owner.position[0] );
        }
      }
      else if( this.syncedValue != super.owner.position[1] )
      {
        this.position3 = AppCanvas.intToFixed( super.owner.position[1] );
      }
      if( this.acceleration != 0 )
      {
        // Speed grows in the current direction and is clamped to maxVelocity. maxVelocity starts
        // at 0, so unless it is set, velocity is clamped to 0. Example: velocity 3, acceleration 1
        // and maximum 5 give 4, 5, 5.
        if( this.velocity >= 0 )
        {
          this.velocity += this.acceleration;
          if( this.velocity > this.maxVelocity ) this.velocity = this.maxVelocity;
        }
        else
        {
          this.velocity -= this.acceleration;
          if( this.velocity < ( 0 - this.maxVelocity ) ) this.velocity = 0 - this.maxVelocity;
        }
      }
      this.position3 += this.velocity;
      // Under minimum position
      if( this.position3 <= this.minPos && this.velocity < 0 )
      {
        this.bounceCount++;
        // With maxBounces 2, the third edge hit applies the policy. bounceCount is only raised
        // in refresh, and attach does not reset it.
        if( this.bounceCount > this.maxBounces && this.maxBounces != 127 )
        {
          switch( super.flags )
          {
            // wrap to the opposite edge
            case 7:
            {
              // A false result skips both the jump and the sprite sync.
              if( this.fireEvent( 7 ) )
              {
                if( this.velocity < 0 )
                {
                  this.position3 = this.maxPos;
                }
              }
              else return;
              break;
            }
            // stop at the edge
            case 9:
            {
              this.position3 = this.minPos;
              // position3 is clamped before the event, so a false result leaves it clamped but the
              // sprite unsynced this refresh.
              if( this.fireEvent( 9 ) )
              {
                this.velocity = 0;
              }
              else return;
              break;
            }
            default:
            {
              // The lower limit widens to the full fixed-point range and velocity is kept, so
              // motion carries on past the old edge.
              this.minPos = AppCanvas.fixedMin;
              if( !this.fireEvent( 10 ) ) return;
            }
          }
        }
        else
        {
          this.position3 = this.minPos;
          this.velocity = Math.abs( this.velocity );
          if( !this.fireEvent( 1 ) ) return;
        }
      }
      // Over maximum position
      else if( this.position3 >= this.maxPos && this.velocity > 0 )
      {
        this.bounceCount++;
        if( this.bounceCount > this.maxBounces && this.maxBounces != 127 )
        {
          switch( super.flags )
          {
            // wrap to the opposite edge
            case 7:
            {
              if( this.fireEvent( 7 ) )
              {
                if( this.velocity > 0 )
                {
                  this.position3 = this.minPos;
                }
              }
              else return;
              break;
            }
            // stop at the edge
            case 9:
            {
              this.position3 = this.maxPos;
              if( this.fireEvent( 9 ) )
              {
                this.velocity = 0;
              }
              else return;
              break;
            }
            default:
            {
              this.maxPos = AppCanvas.fixedMax;
              if( !this.fireEvent( 10 ) ) return;
            }
          }
        }
        else
        {
          this.position3 = this.maxPos;
          this.velocity = 0 - this.velocity;
          if( !this.fireEvent( 0 ) ) return;
        }
      }
      this.syncSlot();
    }
  }

  /**
   * Zero velocity snaps to the minimum.
   */
  public final void snap() { if( this.velocity > 0 ) this.snapToMax(); else this.snapToMin(); }

  public final void snapToMin()
  {
    this.position3 = this.minPos;
    this.syncSlot();
  }

  public final void snapToMax()
  {
    this.position3 = this.maxPos;
    this.syncSlot();
  }
}
