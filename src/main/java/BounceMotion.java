/**
 * Moves a sprite vertically as a bouncing fall, in AppCanvas fixed-point units. The exact position
 * is kept in position2, written to owner.position[1] after each refresh step, and reloaded from
 * the owner when something else has moved it. Each refresh adds gravity and moves by velocity.
 * When a step with positive velocity reaches groundY, the motion is reflected and friction is
 * taken off, until friction stops it or bounceLimit is reached. Settings go through getValue and
 * setValue keys, and refresh does nothing while size is 90800.
 */
public class BounceMotion extends ComponentBase {
  private int position2;
  private int gravity;
  private int friction;
  private int groundY;
  private int velocity;
  private int maxVelocity;
  private int bounceCount;
  private int bounceLimit;
  private int lastY;

  /**
   * Zeroes velocity, pins position2 to y and fires event 9; refresh returns early when this gives
   * false.
   */
  private final boolean restAt(final int y) {
    velocity = 0;
    position2 = y;
    this.setValue(2, 90800);
    return this.fireEvent(9);
  }

  @Override
  public final int getValue(final int type) {
    switch (type) {
      case 10220220:
        return velocity;
      case 21100210:
        return gravity;
      case 21100211:
        return friction;
      case 21100212:
        return maxVelocity;
      case 21100213:
        return groundY;
      case 21100214:
        return bounceLimit;
      case 21100216:
        return position2;
      case 3:
        // Key 3 reads velocity in whole units by truncation; setValue key 3 converts back with
        // intToFixed.
        return AppCanvas.fixedToIntTrunc(velocity);
      default:
        return super.getValue(type);
    }
  }

  public BounceMotion(final Sprite t) {
    super(t, 16);
    this.attach(t, 16);
  }

  @Override
  public void attach(final Sprite owner, final int pmode) {
    super.attach(owner, pmode);
    gravity = AppCanvas.fixedHalf;
    friction = 409;
    maxVelocity = AppCanvas.intToFixed(10);
    groundY = Integer.MAX_VALUE;
    // 127 turns off the bounce-count check in refresh, so bounces are unlimited.
    bounceLimit = 127;
    lastY = Integer.MAX_VALUE;
    bounceCount = 0;
    this.setValue(3, 0);
    this.setValue(2, 90801);
    super.setValue(0, AppCanvas.fixedToIntTrunc(groundY));
    position2 = AppCanvas.intToFixed(owner.position[1]);
  }

  @Override
  public final boolean setValue(final int type, final int n) {
    switch (type) {
      case 10220220: {
        velocity = n;
        return true;
      }
      case 21100210: {
        gravity = n;
        return true;
      }
      case 21100211: {
        friction = n;
        return true;
      }
      case 21100212: {
        maxVelocity = n;
        return true;
      }
      case 21100213: {
        groundY = n;
        super.setValue(0, AppCanvas.fixedToIntTrunc(groundY));
        return true;
      }
      case 21100214: {
        bounceLimit = n;
        return true;
      }
      case 21100216: {
        position2 = n;
        return true;
      }
      case 3: {
        velocity = AppCanvas.intToFixed(n);
        return true;
      }
      case 2: {
        // Only 90803 is handled here: size goes back to 90801, so refresh runs again, and the
        // bounce count restarts. Other values fall through to the base class.
        if (n == 90803) {
          size = 90801;
          bounceCount = 0;
          return true;
        }
      }
      default: {
        return super.setValue(type, n);
      }
    }
  }

  @Override
  public final void refresh() {
    if (size != 90800) {
      // lastY holds the owner's integer y from the end of the last refresh, so a difference means
      // something else moved the sprite.
      if (owner.position[1] != lastY) {
        position2 = AppCanvas
            .intToFixed(owner.position[1]);
      }
      // Until the end of refresh, lastY holds the fixed-point position before this step, which the
      // bounce timing needs.
      lastY = position2;
      final int oldV = velocity;
      position2 += velocity;
      if (position2 >= groundY && velocity > 0) {
        if (bounceCount >= bounceLimit && bounceLimit != 127) {
          if (this.getValue(4) == 9) {
            if (!this.restAt(groundY)) {
              return;
            }
          } else if (!this.fireEvent(10)) {
            return;
          }
        } else {
          // bounce off the ground, losing speed by the friction amount
          final int diff = position2 - groundY;
          // p is the distance left to the ground and time is the part of the step spent reaching
          // it; with no previous velocity a whole step is assumed.
          final int p = groundY - lastY;
          int time;
          if (oldV != 0) {
            time = AppCanvas.fixedDiv(p, oldV);
          } else {
            time = AppCanvas.fixedOne;
          }
          velocity += Math.abs(
              AppCanvas.fixedMul(gravity, time));
          velocity -= friction;
          // If friction eats all the rebound speed, the motion comes to rest on the ground, with
          // no rebound and no bounce counted.
          if (velocity <= 0) {
            if (!this.restAt(groundY)) {
              return;
            }
          } else {
            // The reversed velocity gets a step of gravity plus gravity for the part of the step
            // after impact, which is skipped when time is a whole step.
            velocity = 0 - velocity;
            velocity += gravity;
            if (time != AppCanvas.fixedOne) {
              velocity += Math.abs(AppCanvas
                  .fixedMul(gravity, AppCanvas.fixedOne
                      - time));
            }
            if (this.getValue(2) != 90800) {
              // The overshoot below ground is mirrored above it.
              position2 = groundY - diff;
              if (!this.fireEvent(8)) {
                return;
              }
            }
            bounceCount++;
          }
        }
      } else {
        velocity += gravity;
      }
      if (velocity <= 0 - maxVelocity) {
        velocity = 0 - maxVelocity;
      } else if (velocity > maxVelocity) {
        velocity = maxVelocity;
      }
      owner.position[1] = AppCanvas
          .fixedToInt(position2);
      lastY = owner.position[1];
    }
  }
}
