/**
 * Implements a projectile fired from one point toward another, with at most three in flight and
 * never two in a row at the same target. Each onFrame() steps it a fixed distance along its angle.
 * Hitting a blocked line or cell releases it and spawns a kind 11 object just ahead, while leaving
 * the level or the screen releases it without one. acceptsOverlap() decides what it collides with,
 * using variant as a band around the target's variant and letting units deflect or take the hit.
 * onRelease() undoes the bookkeeping done in create().
 */
public final class Shot extends GameObject {
   // number of shots currently alive
   private static int activeCount;
   public GameObject target;
   public int angle;
   public boolean ignoreTarget;
   // most recently fired shot, used to avoid firing twice in a row at the same target
   private static Shot lastShot;

   private Shot(Main main, GameObject target, int angle) {
      super(main, KIND_ENTITY, (byte)10);
      this.throttled = false;
      this.target = target;
      // Integer division snaps the angle to a multiple of 5: an angle of 47 becomes 45.
      this.angle = angle / 5 * 5;
      this.ignoreTarget = false;
   }

   public static final Shot create(Main main, GameObject target, long src, long dst) {
      // Both the cap of 3 and the same-target check make create() return null, so callers must
      // handle a null shot.
      if (activeCount < 3 && main.isPointInLevel(src) && (lastShot == null || lastShot.target != target)) {
         int shotAngle = Main.angleOf(Main.subtractPoints(dst, src));
         Shot shot = new Shot(main, target, shotAngle);
         shot.moveTo(src);
         // The 2048 offset is subtracted back in isOutOfRange before comparing with another
         // object's variant.
         shot.variant = target.variant + 2048;
         ++activeCount;
         lastShot = shot;
         return shot;
      } else {
         return null;
      }
   }

   public final void onRelease() {
      if (lastShot == this) {
         lastShot = null;
      }
      // Pairs with the increment in create(), so each release frees one of the three slots.
      --activeCount;
   }

   public final void draw() {
      // Maps the angle onto 32 frames: an angle of 90 gives (95 * 32) / 360 = 8.
      this.game.showEmote(this, 24, (this.angle + 5) * 32 / 360);
   }

   public final void onFrame() {
      long nextPosition = packOffset(this.angle, 24576);

      // The packed position holds x in the high 32 bits and y in the low 32 bits.
      int cx = (int)(nextPosition >> 32);
      int cy = (int)(nextPosition & 0xffffffffL);
      if (!this.game.isLineBlocked(cx / CELL_SCALE, cy / CELL_SCALE, cx, cy, this.variant) && !this.isBlockedAt(nextPosition)) {
         if (!this.game.isPointInLevel(nextPosition)) {
            this.release();
         } else {
            this.setPosition(nextPosition);
            this.updateOnScreen();
            if (!this.onScreen) {
               this.release();
            }
         }
      } else {
         this.release();
         // The impact object is placed 16384 along the angle, short of the full 24576 step.
         GameObject.create(this.game, (byte)11, packOffset(this.angle, 16384), this.variant);
      }
   }

   public final boolean isPassable() {
      return false;
   }

   public final int getHalfWidth() {
      return 12288;
   }

   public final int getHalfHeight() {
      return 24576;
   }

   public final boolean acceptsOverlap(GameObject other) {
      // Rejects the target itself and any barracks. Unless ignoreTarget is set, it also rejects
      // every field unit when the target is a field unit too.
      if (other != this.target && (this.ignoreTarget || !((Unit) target).isFieldUnit() || !(other instanceof Unit) || !((Unit) other).isFieldUnit()) && !(other instanceof Barracks)) {
         if (isOutOfRange(this.variant, other.variant)) {
            return false;
         } else {
            if (other instanceof Unit) {
               if (other.type == 7 || other.type == 6 || other.type == 8 || other.type == 11) {
                  return false;
               }

               if (other.type == 5) {
                  return true;
               }

               // A unit that deflects the missile gets an impact object and no overlap. Otherwise
               // onMissileHit applies the hit and the overlap is accepted.
               if (((Unit)other).hitByMissile(this)) {
                  GameObject.create(this.game, (byte)11, packOffset(this.angle, 16384), this.variant);
                  return false;
               }

               ((Unit)other).onMissileHit(this);
            } else if (other instanceof Shot) {
               return false;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   public static final boolean isOutOfRange(int missileVar, int targetVar) {
      int diff;
      // Example: a shot variant of 5048 against another variant of 6500 gives |5048 - 2048 - 6500|
      // = 3500. That is at least 3276, so there is no overlap.
      if ((diff = missileVar - 2048 - targetVar) < 0) {
         diff = -diff;
      }

      return diff >= 3276;
   }

   public final boolean isBlocking() {
      return true;
   }
}
