/** The classes of the tile codes that a unit reads at its cell. */
public final class Tile {
    /** Doors 16-20 lead to the rooms 0-4 of the level. */
    public static final boolean isDoor(byte code) {
        return code >= 16 && code <= 20;
    }

    /** Traps 38-42 drop the player into the rooms 0-4 of the level. */
    public static final boolean isTrap(byte code) {
        return code >= 38 && code <= 42;
    }

    /** Pickups: 13 (+300), 14 (+150) and 21, treasure. */
    public static final boolean isPickup(byte code) {
        return code == 13 || code == 14 || code == 21;
    }
}
