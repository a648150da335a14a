/**
 * Moves its owner sprite in a straight line using fixed-point steps and reflects it off a
 * rectangle of limits. Each refresh resyncs from the owner if other code moved it, adds a cached
 * per-tick step, clamps and bounces at the limits, applies friction to the speed, then writes the
 * integer position back to the owner. The step is velocity scaled by speed and is recomputed only
 * while dirty is set, so every change to velocity or speed must set dirty. getValue and setValue
 * expose the limits, velocity, speed, friction and minimum speed under numeric keys.
 */
public class BoundedMover extends ComponentBase
{
  /**
   * Direction components, scaled per axis by speed through fixedMulArray to give step; the sign of
   * each component decides which limit refresh tests on that axis.
   */
  private int[] velocity = {0, 0};
  private int[] step = {0, 0};
  private int[] speedPair = {0, 0};
  /**
   * Fixed-point position. The limits are compared against it, so minX to maxY are in the same
   * fixed-point units, and the integer extremes act as no limit.
   */
  private int[] position = {0, 0};
  private int speed = 0;
  private int minSpeed = 0;
  private int friction = 0;
  private boolean dirty = true;
  private int minX = Integer.MIN_VALUE;
  private int maxX = Integer.MAX_VALUE;
  private int minY = Integer.MIN_VALUE;
  private int maxY = Integer.MAX_VALUE;
  /**
   * Integer position last written to the owner; refresh treats any difference from the owner's
   * position as a move made elsewhere.
   */
  private int currentX;
  private int currentY;

  public BoundedMover(Sprite sprite)
  {
    super(sprite, 17);
  }

  @Override
  public int getValue(int key)
  {
    // default sits mid-switch. Key 708034 falls out and returns step[1], while unlisted
    // keys go to super.
    switch (key)
    {
    case 0:
    case 1:
      return -1;
    default:
      return super.getValue(key);
    case 1105024:
      return this.minX;
    case 1105025:
      return this.maxX;
    case 1105026:
      return this.minY;
    case 1105027:
      return this.maxY;
    case 1105022:
      return this.velocity[0];
    case 1105023:
      return this.velocity[1];
    case 10220220:
      return this.speed;
    case 1506061:
      return this.minSpeed;
    case 3:
      // Key 3 gives the speed as a truncated integer, while key 10220220 gives the raw fixed-point
      // value.
      return AppCanvas.fixedToIntTrunc(this.speed);
    case 10220221:
      return this.friction;
    case 708031:
      return this.position[0];
    case 708032:
      return this.position[1];
    case 708033:
      return this.step[0];
    case 708034:
    }
    return this.step[1];
  }

  @Override
  public boolean setValue(int key, int value)
  {
    switch (key)
    {
    case 0:
    case 1:
      return false;
    default:
      return super.setValue(key, value);
    case 1105024:
      this.minX = value;
      return true;
    case 1105025:
      this.maxX = value;
      return true;
    case 1105026:
      this.minY = value;
      return true;
    case 1105027:
      this.maxY = value;
      return true;
    case 3:
      // Key 3 takes an integer and converts it, key 10220220 takes fixed-point directly; both drop
      // the sign, so direction comes only from velocity.
      this.speed = AppCanvas.intToFixed(Math.abs(value));
      this.dirty = true;
      return true;
    case 10220220:
      this.speed = Math.abs(value);
      this.dirty = true;
      return true;
    case 1105022:
      this.velocity[0] = value;
      this.dirty = true;
      return true;
    case 1105023:
      this.velocity[1] = value;
      this.dirty = true;
      return true;
    case 10220221:
      // Friction does not set dirty, because it is only read in refresh, which marks dirty itself
      // whenever it changes the speed.
      this.friction = value;
      return true;
    // 1506061 falls out of the switch to the minSpeed store below.
    case 1506061:
    }
    this.minSpeed = value;
    return true;
  }

  @Override
  public final void refresh()
  {
    if ((this.currentX != this.owner.position[0]) || (this.currentY != this.owner.position[1]))
    {
      // Only an outside move resyncs, so the fractional part of position survives from tick to
      // tick while the owner stays where refresh put it.
      this.position[0] = AppCanvas.intToFixed(this.owner.position[0]);
      this.position[1] = AppCanvas.intToFixed(this.owner.position[1]);
    }
    if (this.dirty)
    {
      this.speedPair[0] = this.speed;
      this.speedPair[1] = this.speed;
      // Dirty is cleared only after step is rebuilt, so a speed changed by friction further down
      // takes effect on the next refresh.
      this.step = AppCanvas.fixedMulArray(this.velocity, this.speedPair);
      this.dirty = false;
    }
    this.position[0] += this.step[0];
    this.position[1] += this.step[1];
    // Only the limit ahead of the motion is tested, so a body just clamped and bounced at minX is
    // not caught at minX again on the next tick.
    if ((this.velocity[0] < 0) && (this.position[0] <= this.minX))
    {
      this.position[0] = this.minX;
      bounceX();
    }
    else if ((this.velocity[0] > 0) && (this.position[0] >= this.maxX))
    {
      this.position[0] = this.maxX;
      bounceX();
    }
    if ((this.velocity[1] < 0) && (this.position[1] <= this.minY))
    {
      this.position[1] = this.minY;
      bounceY();
    }
    else if ((this.velocity[1] > 0) && (this.position[1] >= this.maxY))
    {
      this.position[1] = this.maxY;
      bounceY();
    }
    if ((this.friction != 0) && (this.speed != 0))
    {
      // With speed 10, friction 3 and minSpeed 0 the speed runs 7, 4, 1, then -2 is clamped to 0,
      // and the speed != 0 check stops any further friction.
      this.speed -= this.friction;
      if (this.speed <= this.minSpeed)
      {
        this.speed = this.minSpeed;
      }
      this.dirty = true;
    }
    this.currentX = AppCanvas.fixedToInt(this.position[0]);
    this.currentY = AppCanvas.fixedToInt(this.position[1]);
    if (this.owner != null)
    {
      this.owner.position[0] = this.currentX;
      this.owner.position[1] = this.currentY;
    }
  }

  public final void bounceX()
  {
    // The position stays clamped even when fireEvent(8) returns false and the velocity is left
    // unflipped; the next tick then moves past the limit and clamps again.
    if (fireEvent(8))
    {
      this.velocity[0] = (0 - this.velocity[0]);
      this.dirty = true;
    }
  }

  public final void bounceY()
  {
    if (fireEvent(8))
    {
      this.velocity[1] = (0 - this.velocity[1]);
      this.dirty = true;
    }
  }
}
