/**
 * Base for objects placed in the game world. Each holds a packed position (x in the high 32 bits,
 * y in the low 32), links into a depth-ordered list of active objects through prev and next, and
 * chains into a per-cell list through negative cellLink values resolved by the game. activate and
 * deactivate bracket an object's active life and run onSpawn and onRelease. update runs onFrame
 * every call and think only when throttled and the interval has passed. Moves go through moveTo or
 * setPosition, which re-sort the object and notify the game. Entities made by create include
 * growing stages whose release spawns the next stage.
 */
public class GameObject {

    // ── constants ──────────────────────────────────────────────────
    public static final byte KIND_ENTITY = 7;

    /**
     * Fixed-point units per tile: dividing a world coordinate by this gives a tile index, so x
     * 196608 is tile 3.
     */
    static final int CELL_SCALE = 65536;

    // ── state flags ────────────────────────────────────────────────
    public boolean active;
    /**
     * When false, update only keeps lastTick current and never calls think.
     */
    public boolean throttled;

    // ── references ─────────────────────────────────────────────────
    public Main game;
    public GameObject prev;
    public GameObject next;

    // ── timing ─────────────────────────────────────────────────────
    private int lastTick;

    /**
     * Counts activate calls minus deactivate calls across all objects.
     */
    public static int activeCount;
    /**
     * View size in world units, used by updateOnScreen to build a rectangle around the camera.
     */
    public static final int VIEW_WIDTH = Main.toWorldUnits(Main.highWord(281522229739627L));
    public static final int VIEW_HEIGHT = Main.toWorldUnits(Main.lowWord(281522229739627L));

    // ── world state ────────────────────────────────────────────────
    public long position;
    public byte status;
    /** Negative values refer to the next object in the same cell. */
    public byte cellLink;

    public final byte kind;
    public final byte type;
    /**
     * Game tick at construction. onFrame and the draw code measure age from it.
     */
    public final int spawnTick;
    /**
     * Level value set by refreshVariant. It lifts the drawn and on-screen position, and a tile
     * must match it for dropPickups to change that tile.
     */
    public int variant;
    public boolean onScreen;

    // ── linked list navigation ─────────────────────────────────────

    public final GameObject findPrevActive() {
        // Skips inactive neighbours recursively and returns null when the list has no earlier
        // active object.
        if (prev == null) return null;
        if (prev.active) return prev;
        return prev.findPrevActive();
    }

    public final GameObject findNextActive() {
        if (next == null) return null;
        if (next.active) return next;
        return next.findNextActive();
    }

    public final void release() {
        game.removeObject(self());
    }

    // ── activation / deactivation ──────────────────────────────────

    public final void activate() {
        // lastTick is set before onSpawn, so a throttled object waits a full interval before its
        // first think.
        active = true;
        lastTick = currentTick();
        onSpawn();
        updateOnScreen();
        activeCount++;
    }

    public final void deactivate() {
        // onRelease runs after active is cleared and prev is dropped, and the count is decremented
        // last.
        active = false;
        prev = null;
        onRelease();
        activeCount--;
    }

    // ── throttled tick ─────────────────────────────────────────────

    public final void update() {
        // onFrame runs first and may release the object. The interval test is strict, so with
        // interval 0 think runs whenever at least one tick has passed.
        onFrame();
        int now = currentTick();
        if (!throttled) {
            lastTick = now;
            return;
        }
        int interval = getThrottleInterval();
        if (now - lastTick > interval) {
            think();
            lastTick = now;
        }
    }

    public final GameObject self() {
        return this;
    }

    public final int currentTick() {
        return game.getTick();
    }

    /** Moves this object in the draw list when its depth no longer fits between its neighbours. */
    public final void resort() {
        // A reinsert is needed when the next active object has a lower key or the previous one a
        // higher key. For example, keys 10, 20, 30 with the middle one changed to 35 trigger it.
        GameObject before = findPrevActive();
        GameObject after = findNextActive();
        int depth = getSortKey();
        if (after != null && after.getSortKey() < depth || before != null && before.getSortKey() > depth) {
            game.unlinkObject(self());
            game.insertObject(self(), before, after);
        }
    }

    public final void jitterTick() {
        // Moves lastTick forward by Main.randomInt(1000), which delays the next think so objects
        // do not all think on the same tick.
        lastTick += Main.randomInt(1000);
    }

    /**
     * Either side may be null, so this also marks the ends of the list.
     */
    public static final void link(GameObject first, GameObject second) {
        if (first != null) {
            first.next = second;
        }
        if (second != null) {
            second.prev = first;
        }
    }

    public final void moveTo(long newPosition) {
        // setPosition runs first, so placeObject sees the new position.
        setPosition(newPosition);
        game.placeObject(self());
    }

    public final void setPosition(long newPosition) {
        // An unchanged position does nothing. An inactive object stores the new value without
        // re-sorting, and onObjectMoved receives the old position.
        if (position != newPosition) {
            long oldPosition = position;
            position = newPosition;
            if (active) {
                resort();
                game.onObjectMoved(self(), oldPosition);
            }
        }
    }

    public final int getGridX() {
        return Main.xOf(position) / CELL_SCALE;
    }

    public final int getGridY() {
        return Main.yOf(position) / CELL_SCALE;
    }

    public final void moveToPixel(int x, int y) {
        moveTo(Main.packPixels(x, y));
    }

    public final byte groundTile() {
        // Follows negative links along the cell's chain until it reaches a non-negative value,
        // which is returned as the tile.
        if (cellLink < 0) {
            return game.objectAt(cellLink).groundTile();
        }
        return cellLink;
    }

    public final GameObject nextInCell() {
        if (cellLink >= 0) {
            return null;
        }
        return game.objectAt(cellLink);
    }

    // ── overlap queries ────────────────────────────────────────────

    public final boolean overlapsAt(GameObject other, long pos, int unused) {
        // The other object must be active. Each axis is compared, strictly, against the mean of
        // both half sizes: half widths 8 and 4 give a limit of 6, so an x distance of 5 overlaps
        // and 6 does not.
        if (other.active && Main.abs(Main.xOf(other.position) - Main.xOf(pos)) < (getHalfWidth() + other.getHalfWidth()) / 2
                && Main.abs(Main.yOf(other.position) - Main.yOf(pos)) < (getHalfHeight() + other.getHalfHeight()) / 2) {
            return true;
        }
        return false;
    }

    public final boolean isBlockedAt(long pos) {
        return isBlockedAt(pos, 1);
    }

    /**
     * Scans a square of (2·radius+1)² cells around pos, for example 9 cells for radius 1. It walks
     * each cell's chain and skips this object.
     */
    public final boolean isBlockedAt(long pos, int radius) {
        int cellX = Main.toCell(Main.xOf(pos));
        int cellY = Main.toCell(Main.yOf(pos));
        for (int y = cellY - radius; y <= cellY + radius; y++) {
            for (int x = cellX - radius; x <= cellX + radius; x++) {
                for (GameObject other = game.firstObjectAt(x, y); other != null; other = other.nextInCell()) {
                    if (other != this && collidesWith(other, pos)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean collidesWith(GameObject other, long pos) {
        // The other object must report isBlocking and this object must accept the overlap. The
        // base class answers false to both, so subclasses decide.
        if (!other.isBlocking()) {
            return false;
        }
        boolean hit = overlapsAt(other, pos, 0);
        if (hit) {
            hit = acceptsOverlap(other);
        }
        return hit;
    }

    // ── factory + lifecycle ────────────────────────────────────────

    public GameObject(Main main, byte kind, byte type) {
        this.game = main;
        this.kind = kind;
        this.type = type;
        this.spawnTick = main.getTick();
    }

    /**
     * Creates an entity of the given type at the position, or returns null
     * when the game rejects the position.
     */
    public static final GameObject create(Main main, byte type, long position, int variant) {
        // moveTo runs while variant is still 0, and the new object is not activated here.
        if (!main.isPointInLevel(position)) return null;
        GameObject obj = new GameObject(main, KIND_ENTITY, type);
        obj.moveTo(position);
        obj.variant = variant;
        return obj;
    }

    /** Called when the object is activated. */
    public void onSpawn() {
    }

    /**
     * Called from deactivate. A growing entity at its last stage clears its
     * tile and updates the neighbours; an earlier stage spawns the next one.
     */
    public void onRelease() {
        if (kind == KIND_ENTITY && (isTypeB(type) || isTypeA(type))) {
            // Type B stages end at 9 and type A at 5. A last stage tries to drop one pickup on its
            // own tile when Main.randomInt(100) is below 35, then clears the tile and redraws its
            // four neighbours.
            int lastStage = isTypeB(type) ? 9 : 5;
            int tileX = getTileX();
            int tileY = getTileY();
            if (type >= lastStage) {
                if (Main.randomInt(100) < 35) {
                    dropPickups(1, 0);
                }
                game.clearTile(tileX, tileY);
                game.redrawTile(tileX, tileY - 1);
                game.redrawTile(tileX + 1, tileY);
                game.redrawTile(tileX, tileY + 1);
                game.redrawTile(tileX - 1, tileY);
                return;
            }
            spawnChild(tileX, tileY);
        }
    }

    private void spawnChild(int x, int y) {
        int t = Main.cellToFixed(x);
        int u = Main.cellToFixed(y);
        // The next stage is type+1. For type B an extra type-0 object is created, shifted in y by
        // (type+1)%2·24576+1: type 6 gives 24577 and type 7 gives 1.
        byte nextType = (byte) (type + 1);
        create(game, nextType, Main.packPoint(t, u), 0);
        if (isTypeB(type)) {
            int offset = (type + 1) % 2 * 4096 * 12 / 2 + 1;
            create(game, (byte) 0, Main.packPoint(t, u + offset), 0);
        }
    }

    /** Called from update when throttled and the interval has passed. */
    public void think() {
    }

    public void onFrame() {
        // Releases the object once its age exceeds stat column 0, its lifetime.
        if (currentTick() - spawnTick > lookupStat(0)) {
            release();
        }
    }

    public int getThrottleInterval() {
        return 0;
    }

    /**
     * Type A entities get key 0, so they sort before others. All other objects sort by their y
     * coordinate, the low 32 bits.
     */
    public int getSortKey() {
        if (kind == KIND_ENTITY && isTypeA(type)) {
            return 0;
        }
        return (int) (position & 0xffffffffL);
    }

    public void updateOnScreen() {
        // The view rectangle is centred on the camera. The object's box starts one tile left of x
        // and spans two tiles across. Vertically it starts two tiles plus the Main.mulFixed
        // variant term above y and spans 229376 units, three and a half tiles.
        long camera = game.camera;
        int left = (int) (camera >> 32) - VIEW_WIDTH / 2;
        int top = (int) (camera & 0xffffffffL) - VIEW_HEIGHT / 2;
        int right = left + VIEW_WIDTH;
        int bottom = top + VIEW_HEIGHT;
        int x = (int) (position >> 32) - 65536;
        int y = (int) (position & 0xffffffffL) - Main.mulFixed(65536, variant) - 131072;
        onScreen = x + 131072 >= left && y + 229376 >= top && x < right && y < bottom;
    }

    public boolean isPlainType() {
        if (!isTypeB(type) && !isTypeA(type)) {
            return true;
        }
        return false;
    }

    public void onTileEnter(int x, int y) {
    }

    public void onTileLeave(int x, int y) {
    }

    // ── dimensions ─────────────────────────────────────────────────
    public int getHalfWidth() {
        return 0;
    }

    public int getHalfHeight() {
        return 0;
    }

    public boolean acceptsOverlap(GameObject other) {
        return false;
    }

    public boolean isBlocking() {
        return false;
    }

    /** X position in screen coordinates. */
    public final int getScreenX() {
        return Main.toScreen((int) (position >> 32));
    }

    /** Y position in screen coordinates, raised by 16 per variant level. */
    public final int getScreenY() {
        return Main.toScreen((int) (position & 0xFFFFFFFFL) - 16 * variant);
    }

    // ── cell accessors ─────────────────────────────────────────────
    public final int getTileX() {
        return (int) (position >> 32) / CELL_SCALE;
    }

    public final int getTileY() {
        return (int) (position & 0xFFFFFFFFL) / CELL_SCALE;
    }

    /** Packed position moved from this one by a polar offset. */
    public final long packOffset(int angle, int distance) {
        return Main.packPoint(
                (int) (position >> 32) + Main.sinScaled(angle + 90, distance),
                (int) (position & 0xFFFFFFFFL) + Main.sinScaled(angle, distance));
    }

    /**
     * Tries count times to change a matching tile, either the own cell
     * (range 0) or a random cell within range.
     */
    public final void dropPickups(int count, int range) {
        // For Unit instances, each try first needs Main.randomInt(100) at or below stat 8. With a
        // range, offsets run from -range to range; range 2 gives span 5. A tile changes only if it
        // is non-zero, not reserved or special, free, unmarked and at this object's level. It then
        // becomes 13 when Main.randomInt(4) is 0, else 14.
        int baseX = getTileX();
        int baseY = getTileY();
        for (int i = 0; i < count; i++) {
            if (this instanceof Unit) {
                int chance = lookupStat(8);
                if (Main.randomInt(100) > chance) continue;
            }
            int tx = baseX;
            int ty = baseY;
            if (range > 0) {
                int span = (range << 1) + 1;
                tx = baseX + Main.randomInt(span) - range;
                ty = baseY + Main.randomInt(span) - range;
            }
            byte tile = game.tileAt(tx, ty);
            if (tile == 0 || Main.isReservedTile(tile) || Main.isSpecialTile(tile)
                    || !game.isCellFree(tx, ty)
                    || game.getPushMark(tx, ty) != 0
                    || Main.tileLevel(tile) != Main.variantOf(variant))
                continue;
            int newTile = Main.randomInt(4) == 0 ? 13 : 14;
            game.setTileAt(tx, ty, (byte) newTile);
            game.redrawTile(tx, ty);
        }
    }

    public boolean isRemovable() {
        return false;
    }

    public void onDestroy() {
    }

    public final void destroy() {
        onDestroy();
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * Type A covers 2–5 and type B covers 6–9. The top of each range is the last stage in
     * onRelease.
     */
    public static final boolean isTypeA(int t) {
        if (t >= 2 && t <= 5) {
            return true;
        }
        return false;
    }

    public static final boolean isTypeB(int t) {
        if (t >= 6 && t <= 9) {
            return true;
        }
        return false;
    }

    // ── tile variant refresh ───────────────────────────────────────

    public final void refreshVariant() {
        byte tile = game.tileAt(getTileX(), getTileY());
        // The offsets inside the tile let levelAt pick the level at the exact point within that
        // tile.
        int subX = (int) (position >> 32) % CELL_SCALE;
        int subY = (int) (position & 0xFFFFFFFFL) % CELL_SCALE;
        variant = game.levelAt(tile, subX, subY);
    }

    /** Dispatches on the type to the game's sprite calls. */
    public void draw() {
        // Stack types 2 to 5 draw 4, 3, 2 and 1 layers. Type 0 plays animation 54 timed by its
        // age. Type 11 only draws its spark.
        int animation = -1;
        int cx = Main.toScreen((int) (position >> 32));
        int cy = Main.toScreen((int) (position & 0xFFFFFFFFL));
        switch (type) {
            case 0:
                animation = 54;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                drawStack(cx, cy, 5 - type + 1);
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                game.drawSprite(this, 18, 0, -1, -1, cx - 6, cy - 6);
                return;
            case 11:
                game.drawSpark(this);
                break;
            default:
                break;
        }
        if (animation != -1) {
            int duration = currentTick() - spawnTick;
            game.drawAnimated(this, animation, duration);
        }
    }

    private void drawStack(int x, int y, int count) {
        // Layers go at y-6, y, y-12 and y-18 in that order, and top ends at the last layer drawn.
        // The last sprite rises with age·107/lifetime: with lifetime 1000 and age 500, it sits 53
        // units above top.
        int top = y - 6;
        game.drawSprite(this, 57, 0, -1, -1, x, top);
        if (count >= 2) {
            top = y;
            game.drawSprite(this, 57, 0, -1, -1, x, top);
        }
        if (count >= 3) {
            top = y - 12;
            game.drawSprite(this, 57, 0, -1, -1, x, top);
        }
        if (count >= 4) {
            top = y - 18;
            game.drawSprite(this, 57, 0, -1, -1, x, top);
        }
        int now = game.getTick();
        game.drawSprite(this, 54, now, -1, -1, x, top + 3);
        int age = now - spawnTick;
        game.drawSprite(this, 25, now, -1, -1, x, top - age * 107 / lookupStat(0));
    }

    /**
     * kind selects the table and type the row, so entities read table 7.
     */
    public final int lookupStat(int i) {
        return Main.tableValue(kind, type, i);
    }
}
