/**
 * Models a building that spawns units onto its own tile while it and its group are on screen, and
 * animates a door between a closed value of 24 and an open value of 0. think() decides each spawn
 * and sets targetProgress, and draw() moves progress one step per call toward that target while
 * GameFlow is in state 22. The door opens after a spawn and closes again once think() finds the
 * tile empty. The building blocks movement whenever progress is not 0. On destruction it releases
 * itself, which clears its map tile, and leaves a kind 0 object with the same variant in its
 * place.
 */
public final class Barracks extends GameObject {
   public int progress = 24;
   private int targetProgress = 24;
   public int spawnCount;
   private int lastSpawnTick;
   public int groupId = -1;

   private Barracks(Main main, byte kind) {
      super(main, (byte)6, kind);
      this.throttled = true;
   }

   public static final Barracks create(Main main, byte kind, int x, int y) {
      Barracks barracks = new Barracks(main, kind);
      barracks.moveToPixel(x, y);
      barracks.refreshVariant();
      barracks.jitterTick();
      return barracks;
   }

   public final void onDestroy() {
      this.release();
      GameObject.create(this.game, (byte)0, this.position, this.variant);
   }

   public final int getSortKey() {
      return 0;
   }

   public final void onRelease() {
      this.game.setTileAt(this.getTileX(), this.getTileY(), (byte)0);
   }

   public final void draw() {
      if (GameFlow.getState() == 22) {
         int diff;
         if ((diff = this.targetProgress - this.progress) != 0) {
            // diff / |diff| is +1 or -1, so progress moves one unit per call: going from 24 to a
            // target of 0 takes 24 calls.
            this.progress += diff / (diff < 0 ? -diff : diff);
         }
      }

      // The door overlay is drawn only when the door is not fully closed.
      if (this.progress != 24) {
         this.game.drawBarracksDoor(this, 55, 0, 55, 1);
      }
   }

   public final void think() {
      if (this.onScreen && this.game.isGroupOnScreen(this.groupId)) {
         int tileX = this.getTileX();
         int tileY = this.getTileY();
         if (this.progress == 0) {
            // The door starts closing only once nothing stands on the barracks tile.
            if (this.game.actorAt(tileX, tileY) == null) {
               this.targetProgress = 24;
            }

         } else {
            // Only a fully closed door can spawn. lastSpawnTick is set to 0 here, so the
            // 10000-tick wait applies only while it holds a positive value.
            if (this.progress == 24 && (this.lastSpawnTick <= 0 || currentTick() - this.lastSpawnTick >= 10000)) {
               this.lastSpawnTick = 0;
               if (this.spawnCount < lookupStat(2)) {
                  // spawn chance drops with every unit already spawned
                  int chance = lookupStat(1) / (this.spawnCount > 0 ? this.spawnCount + 1 : 1);
                  // Example: a base chance stat of 60 with two units already spawned gives 60 / 3
                  // = 20. Being in a group triples that to 60, so any roll above 60 skips the
                  // spawn.
                  if (this.groupId != -1) {
                     chance *= 3;
                  }

                  // A failed roll, seven or more field units, a tile higher than the ground tile,
                  // or a blocked tile cancels this attempt without counting a spawn.
                  if (Main.randomInt(100) > chance || Unit.fieldUnitCount >= 7 || Main.tileLevel(this.game.tileAt(tileX, tileY)) > Main.tileLevel(this.groundTile()) || this.isBlockedAt(Main.packTile(tileX, tileY))) {
                     return;
                  }

                  Unit unit = Unit.create(this.game, (byte)this.lookupStat(0), tileX, tileY, 0, 0, true);
                  unit.squad = this;
                  unit.shockTicks = 24;
                  unit.setState(unit.type == 1 ? (byte)25 : (byte)46);
                  ++this.spawnCount;
                  // Opening the door also makes isBlocking false once progress reaches 0, so the
                  // new unit can leave the tile.
                  this.targetProgress = 0;
               }
            }

         }
      }
   }

   public final void onFrame() {
      this.updateOnScreen();
   }

   public final int getThrottleInterval() {
      return 1000;
   }

   public final boolean isPassable() {
      return false;
   }

   public final int getHalfWidth() {
      return 12;
   }

   public final int getHalfHeight() {
      return 12;
   }

   public final boolean acceptsOverlap(GameObject other) {
      return true;
   }

   public final boolean isBlocking() {
      return this.progress != 0;
   }
}
