/*
 * World rules are tested piece by piece: barracks spawning, guard aiming and shooting, shots
 * against walls and swings, switches, gates and pits, block pushing, rubble decay, and
 * height-based blocking and line of sight. Tests either start a fresh game or use enter to load a
 * room, then step frames and watch objects found through Emulator.find. Any direct change to the
 * world, such as Shot.create, setPosition or partner links, is made while holding the game's
 * monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {

    /**
     * Starts a new game, switches it to the given room under the game's lock, and runs two frames
     * so the room's objects exist before the test looks them up.
     */
    private static Main enter(int room) {
        Main game = Emulator.newGame();
        synchronized (game) {
            game.enterRoom((byte) room, true);
        }
        Emulator.frames(2);
        return game;
    }

    @Test
    public void aBarracksOnScreenOpensAndLetsOutItsUnitsThatRiseThenWake() {
        Main game = enter(1);
        Barracks barracks = (Barracks) Emulator.find(6, 0, 0);
        boolean rising = false;
        Unit unit = null;
        // Stops when a unit has appeared and finished waking, or after 150 frames. A rise only
        // counts while the unit is waking, still has shockTicks and the barracks progress is under
        // 24.
        for (int t = 0; t < 150 && (unit == null || unit.isWaking()); t++) {
            Emulator.frames(1);
            unit = (Unit) Emulator.find(5, 2, 0);
            rising |= unit != null && unit.isWaking() && unit.shockTicks > 0 && barracks.progress < 24;
        }
        assertTrue(rising);
        assertSame(barracks, unit.squad);
        assertEquals(0, unit.shockTicks);
        assertTrue(unit.state >= 40 && unit.state <= 45);
        // Units belong to their barracks through squad, wake into states 40 to 45, and the
        // barracks lets out at most three.
        assertTrue(barracks.spawnCount <= 3);
    }

    @Test
    public void aGuardHuntsAimsAndFiresAtThePlayer() {
        Main game = enter(2);
        Emulator.place(7, 6);
        Unit guard = (Unit) Emulator.find(5, 4, 0);
        boolean aimed = false;
        boolean fired = false;
        for (int t = 0; t < 150 && !(aimed && fired); t++) {
            Emulator.frames(1);
            aimed |= guard.state == 42;
            // Guard state 42 counts as aiming, and any object found as (7, 10, 0) counts as the
            // shot it fires.
            fired |= Emulator.find(7, 10, 0) != null;
        }
        assertTrue(aimed);
        assertTrue(fired);
    }

    @Test
    public void shotsStopAtWallsWithASparkHitThePlayerAndTurnBackOnHisSwing() {
        Main game = Emulator.newGame();
        Unit plate = (Unit) Emulator.find(5, 9, 0);
        synchronized (game) {
            Emulator.find(5, 2, 0).release();
            // A shot from (1, 3) toward column 0, a wall, must leave a (7, 11, 0) spark and no (7,
            // 10, 0) shot.
            Shot.create(game, plate, Main.packTile(1, 3), Main.packTile(0, 3));
        }
        boolean spark = false;
        for (int t = 0; t < 10; t++) {
            Emulator.frames(1);
            spark |= Emulator.find(7, 11, 0) != null;
        }
        assertTrue(spark);
        assertNull(Emulator.find(7, 10, 0));
        Emulator.place(3, 5);
        synchronized (game) {
            Shot.create(game, plate, Main.packTile(5, 5), Main.packTile(3, 5));
        }
        Emulator.frames(8);
        // A shot that reaches the player at (3, 5) takes energy from 5 to 4.
        assertEquals(4, game.energy);
        Shot shot;
        synchronized (game) {
            game.swing();
            // Fired just after a swing, from next to the player, this shot ends with target set to
            // the player while energy stays at 4.
            shot = Shot.create(game, plate, Main.packTile(4, 5) + (8L << 44), Main.packTile(3, 5));
        }
        Emulator.frames(3);
        assertSame(game.player, shot.target);
        assertEquals(4, game.energy);
    }

    @Test
    public void aTurnedShotKillsTheGuardItHits() {
        Main game = Emulator.newGame();
        Unit guard = (Unit) Emulator.find(5, 2, 0);
        synchronized (game) {
            // The shot starts 40L << 44 away from the guard's packed position and is aimed at that
            // position; the guard must be inactive within 20 frames.
            Shot.create(game, game.player, guard.position - (40L << 44), guard.position);
        }
        for (int t = 0; t < 20 && guard.active; t++) {
            Emulator.frames(1);
        }
        assertFalse(guard.active);
    }

    @Test
    public void aSwitchNeedsItsKeyOpensTheGatesOfItsColourAndStaysPressedOnceTheyAreDown() {
        Main game = Emulator.newGame();
        Unit button = (Unit) Emulator.find(5, 8, 0);
        Emulator.place(9, 5);
        // Without the key, stepping onto the switch at (9, 5) shows message 57 and the button
        // stays in state 34.
        assertEquals(57, game.activeMessage);
        assertEquals(34, button.state);
        Emulator.press(Emulator.FIRE);
        synchronized (game) {
            game.showMessage(44, true);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.place(8, 5);
        Emulator.place(9, 5);
        // With the key, stepping off and back on presses the button into state 33 and makes colour
        // 1 active, while stepping off again returns it to 34.
        assertEquals(33, button.state);
        assertTrue(game.isColorActive((byte) 1));
        Emulator.place(8, 5);
        assertEquals(34, button.state);
        for (int t = 0; t < 100 && !game.areGatesDown((byte) 1); t++) {
            Emulator.frames(1);
        }
        // Both colour-1 gates, the first and second (5, 6) objects, reach state 3 once
        // areGatesDown reports them down.
        assertEquals(3, ((Unit) Emulator.find(5, 6, 0)).state);
        assertEquals(3, ((Unit) Emulator.find(5, 6, 1)).state);
        assertTrue(game.areGatesDown((byte) 1));
        Emulator.place(9, 5);
        Emulator.place(8, 5);
        // Once the gates are down, the button stays in state 33 when the player steps on it again.
        assertEquals(33, button.state);
        Emulator.place(5, 5);
        Emulator.hold(Emulator.DOWN, 20);
        // With the gates down, walking down from (5, 5) passes row 6.
        assertTrue(game.player.getTileY() > 6);
    }

    @Test
    public void aGuardCaughtInAClosedGateDiesAndAClosedGateStopsIt() {
        Main game = Emulator.newGame();
        Unit guard = (Unit) Emulator.find(5, 2, 0);
        Emulator.place(6, 1);
        synchronized (game) {
            guard.setPosition(Main.packTile(6, 7));
        }
        Emulator.frames(20);
        // The closed gate row 6 stops the guard, which stays in row 7 at 7 * 65536 + 20480.
        assertEquals(7 * 65536 + 20480, Main.yOf(guard.position));
        synchronized (game) {
            guard.setPosition(Main.packTile(6, 6));
        }
        // Put straight onto the gate tile (6, 6), the guard must become inactive within 60 frames.
        for (int t = 0; t < 60 && guard.active; t++) {
            Emulator.frames(1);
        }
        assertFalse(guard.active);
    }

    @Test
    public void aUnitOnAPitOfAnActiveColourRidesItDownAndIsGone() {
        Main game = Emulator.newGame();
        synchronized (game) {
            game.showMessage(44, true);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.place(9, 5);
        for (int t = 0; t < 100 && !game.areGatesDown((byte) 1); t++) {
            Emulator.frames(1);
        }
        assertTrue(game.areGatesDown((byte) 1));
        synchronized (game) {
            game.enterRoom((byte) 1, true);
        }
        Emulator.frames(2);
        Unit pit = (Unit) Emulator.find(5, 7, 0);
        Unit guard;
        synchronized (game) {
            // A type-2 unit at (4, 5) in state 29 is linked to the pit both ways through partner
            // before any frame runs.
            guard = Unit.create(game, (byte) 2, 4, 5, false);
            guard.setState((byte) 29);
            guard.partner = pit;
            pit.partner = guard;
        }
        boolean sank = false;
        for (int t = 0; t < 80 && guard.active; t++) {
            Emulator.frames(1);
            sank |= pit.shockTicks > 0;
        }
        assertTrue(sank);
        assertFalse(guard.active);
        // When the ride ends, the unit is gone, the pit's partner is cleared and the pit is back
        // in state 0.
        assertNull(pit.partner);
        assertEquals(0, pit.state);
    }

    @Test
    public void pushingABlockMarksTheCell() {
        Main game = Emulator.newGame();
        Emulator.place(8, 2);
        Emulator.hold(Emulator.RIGHT, 10);
        // Pushing right from (8, 2) leaves push mark 2 on that cell.
        assertEquals(2, game.getPushMark(8, 2));
    }

    @Test
    public void rubbleCrumblesStageByStageAndTheLastStageClearsItsTile() {
        Main game = enter(2);
        assertEquals(6, game.tileAt(2, 2));
        boolean smoke = false;
        // Room 2 starts with tile 6 at (2, 2), which must decay to 0 within 120 frames and give
        // off (7, 0, 0) smoke along the way.
        for (int t = 0; t < 120 && game.tileAt(2, 2) != 0; t++) {
            Emulator.frames(1);
            smoke |= Emulator.find(7, 0, 0) != null;
        }
        assertTrue(smoke);
        assertEquals(0, game.tileAt(2, 2));
        assertNull(Emulator.find(7, 9, 0));
    }

    @Test
    public void groundWallsStepsAndLockedDoorsBlockAsTheirHeightSays() {
        Main game = Emulator.newGame();
        // The last argument is a height. At 0, (0, 5) and (5, 3) block and (1, 5) and (6, 4) are
        // open. At 4096, (5, 3) is open and (1, 5) blocks.
        assertTrue(game.blocksUnit(game.player, 0, 5, 0, 0, 0));
        assertFalse(game.blocksUnit(game.player, 1, 5, 0, 0, 0));
        assertTrue(game.blocksUnit(game.player, 5, 3, 0, 0, 0));
        assertFalse(game.blocksUnit(game.player, 6, 4, 0, 0, 0));
        assertFalse(game.blocksUnit(game.player, 5, 3, 0, 0, 4096));
        assertTrue(game.blocksUnit(game.player, 1, 5, 0, 0, 4096));
        assertTrue(game.blocksUnit(game.player, 3, 0, 0, 0, 0));
        synchronized (game) {
            game.showMessage(44, true);
        }
        assertFalse(game.blocksUnit(game.player, 3, 0, 0, 0, 0));
        assertEquals(4096, game.levelAt((byte) 3, 0, 0));
        // levelAt for the door tile (3, 0) is 4096 at offset 0 but below 16 at offset 65535,
        // because integer division by 16 gives 0.
        assertEquals(0, game.levelAt((byte) 3, 0, 65535) / 16);
    }

    @Test
    public void wallsAndHigherGroundBlockSightAndShots() {
        Main game = Emulator.newGame();
        assertTrue(game.isLineBlocked(0, 5, 0, 0, 0));
        // (5, 3) blocks a line at height 2048 but not at 4096, while the wall (0, 5) blocks at
        // height 0.
        assertTrue(game.isLineBlocked(5, 3, 0, 0, 2048));
        assertFalse(game.isLineBlocked(5, 3, 0, 0, 4096));
        assertFalse(game.isLineBlocked(3, 5, 0, 0, 0));
    }

    @Test
    public void noMoreThanThreeShotsFlyAndOneShooterHasOneAtATime() {
        Main game = Emulator.newGame();
        synchronized (game) {
            Emulator.find(5, 2, 0).release();
            Unit[] shooters = { (Unit) Emulator.find(5, 9, 0), (Unit) Emulator.find(5, 5, 0),
                    (Unit) Emulator.find(5, 8, 0), (Unit) Emulator.find(5, 11, 0) };
            // The first shooter gets one shot and a second one is refused. Two more shooters fill
            // the cap of three, so the fourth gets null.
            assertNotNull(Shot.create(game, shooters[0], Main.packTile(3, 2), Main.packTile(3, 4)));
            assertNull(Shot.create(game, shooters[0], Main.packTile(3, 2), Main.packTile(3, 4)));
            assertNotNull(Shot.create(game, shooters[1], Main.packTile(3, 2), Main.packTile(3, 4)));
            assertNotNull(Shot.create(game, shooters[2], Main.packTile(3, 2), Main.packTile(3, 4)));
            assertNull(Shot.create(game, shooters[3], Main.packTile(3, 2), Main.packTile(3, 4)));
        }
    }
}
