/*
 * End-to-end play tests drive a fresh game through the Emulator helper, which presses keys, places
 * the player on tiles and steps frames, and then read the public fields of Main and its player.
 * Each test builds its own game with Emulator.newGame, so no state carries between tests. Direct
 * writes to game fields and calls such as paint, showMessage or loseEnergy are made inside
 * synchronized (game). Positions are fixed-point with 65536 per tile: shifting right by 12 gives
 * 16 per tile, and tile 5 with offset 20480 reads 5 * 65536 + 20480.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PlayTest {

    @Test
    public void aNewGameShowsTheHallThePlayerAndTheHud() {
        Main game = Emulator.newGame();
        assertEquals(0, game.levelIndex);
        assertEquals(2, game.player.getTileX());
        assertEquals(5, game.player.getTileY());
        assertEquals(5, game.energy);
        Image screen = Image.createImage(176, 220);
        int[] rgb = new int[176 * 220];
        synchronized (game) {
            game.paint(screen.getGraphics(), 176, 220);
        }
        screen.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        boolean hud = false;
        // Looks at the first 10 rows (176 * 10 pixels) for any pure white pixel, and masks off
        // alpha so only the colour is compared.
        for (int i = 0; i < 176 * 10; i++) {
            hud |= (rgb[i] & 0xffffff) == 0xffffff;
        }
        assertTrue(hud);
        // px and py turn the player's screen position into a pixel on the 176 x 220 image, taking
        // away the camera's y shifted right by 12 to match the 16-per-tile pixel scale.
        int px = 24 + game.player.getScreenX();
        int py = 3 + 16 + game.player.getScreenY() - (Main.yOf(game.camera) >> 12) + 53;
        // The pixel under the player must differ from one at column 32 of the same row, which
        // shows the player is drawn over the backdrop.
        assertNotEquals(rgb[py * 176 + 24 + 8] & 0xffffff, rgb[py * 176 + px] & 0xffffff);
        synchronized (game) {
            GameObject.create(game, (byte) 2, game.player.position - 65536, 0);
            game.paint(screen.getGraphics(), 176, 220);
        }
        screen.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        // rubble of four layers: the fourth stands above the third, and its mark on top of it
        assertNotEquals(rgb[(py - 33) * 176 + px] & 0xffffff, rgb[(py - 30) * 176 + px] & 0xffffff);
    }

    @Test
    public void theArrowsWalkWallsAndHighGroundStopStepsLeadUpTheViewFollows() {
        Main game = Emulator.newGame();
        // Column 0 blocks at height 0 (see WorldTest), so thirty frames to the left stop the
        // player in tile 1 at 65536 + 20480.
        Emulator.hold(Emulator.LEFT, 30);
        assertEquals(65536 + 20480, Emulator.playerX());
        Emulator.place(3, 5);
        Emulator.hold(Emulator.RIGHT, 20);
        assertTrue(Emulator.playerX() > 4 * 65536);
        // The camera x follows the player but never drops below 64 << 12, which is four tiles of
        // 65536.
        assertEquals(Math.max(64 << 12, Emulator.playerX()), Main.xOf(game.camera));
        Emulator.place(5, 5);
        Emulator.hold(Emulator.UP, 20);
        // Holding up from (5, 5) keeps the player in row 5 at 5 * 65536 + 20480, because the way
        // up is blocked at height 0.
        assertEquals(5 * 65536 + 20480, Emulator.playerY());
        Emulator.place(6, 5);
        Emulator.hold(Emulator.UP, 20);
        assertTrue(game.player.getTileY() < 4);
        // After the climb, variant holds 4096, the same height value that blocksUnit and levelAt
        // use in WorldTest.
        assertEquals(4096, game.player.variant);
    }

    @Test
    public void pickupsAndTreasureAddToScoreAndGoldAndClearTheirTile() {
        Main game = Emulator.newGame();
        Emulator.place(3, 1);
        Emulator.hold(Emulator.RIGHT, 8);
        assertEquals(0, game.tileAt(4, 1));
        Emulator.place(3, 7);
        Emulator.hold(Emulator.RIGHT, 8);
        assertEquals(0, game.tileAt(4, 7));
        // The first pickup gives 150 score, and the treasure gives 600 to both gold and score, so
        // gold is 600 and score is 750.
        assertEquals(600, game.gold);
        assertEquals(150 + 600, game.score);
    }

    @Test
    public void aNumberedDoorNeedsItsKeyAndLeadsToTheNextLevelWhoseWayOutLeadsBack() {
        Main game = Emulator.newGame();
        Emulator.place(3, 1);
        Emulator.hold(Emulator.UP, 6);
        // Without the key, walking up into the door at (3, 0) shows message 55, and moveMask 4
        // records the up direction.
        assertEquals(55, game.activeMessage);
        assertEquals(4, game.player.moveMask);
        Emulator.press(Emulator.FIRE);
        synchronized (game) {
            // showMessage(44, true) is how these tests hand out the key: in WorldTest the door at
            // (3, 0) stops blocking right after this call.
            game.showMessage(44, true);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.hold(Emulator.UP, 40);
        Emulator.frames(20);
        assertEquals(1, game.levelIndex);
        assertEquals(47, game.tileAt(4, 0));
        assertEquals(1, game.player.state);
        Emulator.hold(Emulator.UP, 30);
        // The way out of level 1 leads back to level 0 in tile column 3, and the game reaches
        // state 39 within the 3000 timeout.
        assertTrue(Emulator.waitState(39, 3000));
        assertEquals(0, game.levelIndex);
        assertEquals(3, game.player.getTileX());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(22, Emulator.state());
    }

    @Test
    public void doorsAndTrapsLeadToTheRoomsTheyName() {
        Main game = Emulator.newGame();
        Emulator.place(10, 3);
        Emulator.hold(Emulator.RIGHT, 10);
        Emulator.frames(40);
        assertEquals(16, game.tileAt(0, 3));
        assertEquals(1, game.player.getTileX());
        assertEquals(3, game.player.getTileY());
        Emulator.place(10, 7);
        Emulator.hold(Emulator.RIGHT, 10);
        Emulator.frames(40);
        assertEquals('1', game.tileAt(3, 0));
        assertEquals(10, game.player.getTileX());
        assertEquals(3, game.player.getTileY());
    }

    @Test
    public void theExitEndsTheLevelThePlayerWalksOffAndTheNextLevelStarts() {
        Main game = Emulator.newGame();
        Emulator.place(7, 8);
        Emulator.hold(Emulator.RIGHT, 8);
        assertEquals(68, game.activeMessage);
        assertTrue(game.levelDone);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        // FIRE closes message 68, and within two frames the player is in walk-off state 12 or 13.
        assertTrue(game.player.state == 12 || game.player.state == 13);
        synchronized (game) {
            // Energy set to zero during the walk-off must not cost a life: after the next level
            // starts, lives still reads 3.
            game.energy = 0;
        }
        assertTrue(Emulator.waitState(27, 6000));
        assertEquals(1, game.levelIndex);
        Emulator.press(Emulator.FIRE);
        assertEquals(22, Emulator.state());
        Emulator.frames(5);
        assertTrue(game.player.active);
        assertEquals(3, game.lives);
    }

    @Test
    public void messagesHoldThePlayerUntilClosedThenTheHallsScreenFollows() {
        Main game = Emulator.newGame();
        synchronized (game) {
            game.showMessage(55, true);
            game.showMessage(57, true);
            game.player.setState((byte) 39);
        }
        // Message 57 queues behind 55, and state 39 holds the player still, so ten frames of RIGHT
        // leave the packed position unchanged.
        long at = game.player.position;
        Emulator.hold(Emulator.RIGHT, 10);
        assertEquals(at, game.player.position);
        assertEquals(22, Emulator.state());
        Emulator.press(Emulator.FIRE);
        assertEquals(57, game.activeMessage);
        Emulator.press(Emulator.FIRE);
        assertEquals(-1, game.activeMessage);
        assertTrue(Emulator.waitState(39, 1000));
        assertEquals(1, game.player.state);
    }

    @Test
    public void key1SwingsAndKey3TurnsOnTheSpot() {
        Main game = Emulator.newGame();
        Emulator.view.keyPressed(Emulator.KEY_1);
        Emulator.view.keyReleased(Emulator.KEY_1);
        boolean swung = false;
        // Runs up to 40 frames and stops once a swing has both begun and ended.
        for (int t = 0; t < 40 && (!swung || game.isSwinging()); t++) {
            Emulator.frames(1);
            swung |= game.isSwinging();
        }
        assertTrue(swung);
        assertFalse(game.isSwinging());
        long at = game.player.position;
        // KEY_3 puts the player in state 18, where a direction only turns him: LEFT sets moveMask
        // 8 and state 1 and leaves his position as it was.
        Emulator.press(Emulator.KEY_3);
        assertEquals(18, game.player.state);
        Emulator.press(Emulator.LEFT);
        assertEquals(8, game.player.moveMask);
        assertEquals(1, game.player.state);
        assertEquals(at, game.player.position);
    }

    @Test
    public void withoutEnergyThePlayerDiesLeavesHisTreasureAndComesBackUntilNoLifeIsLeft() {
        Main game = Emulator.newGame();
        // on high ground, what a dying unit leaves falls on the high ground around it
        Emulator.place(6, 2);
        boolean dropped = false;
        synchronized (game) {
            for (int i = 0; i < 40; i++) {
                // Forty drops near (6, 2) must put a tile 13 or 14 somewhere in the 3 x 2 block x
                // 5..7, y 2..3. For example c = 4 checks (6, 3).
                game.player.dropPickups(1, 1);
            }
            for (int c = 0; c < 6; c++) {
                byte tile = game.tileAt(5 + c % 3, 2 + c / 3);
                dropped |= tile == 13 || tile == 14;
            }
        }
        assertTrue(dropped);
        Emulator.place(2, 5);
        synchronized (game) {
            game.energy = 0;
        }
        Emulator.frames(3);
        assertFalse(game.player.active);
        // The death spot (2, 5) becomes tile 21, which is the treasure left behind.
        assertEquals(21, game.tileAt(2, 5));
        for (int t = 0; t < 150 && !game.player.active; t++) {
            Emulator.frames(1);
        }
        assertEquals(22, Emulator.state());
        // A new life restores energy to 5, and loseEnergy then takes exactly one point.
        assertEquals(5, game.energy);
        assertTrue(game.player.active);
        synchronized (game) {
            game.loseEnergy();
        }
        assertEquals(4, game.energy);
        for (int life = 0; life < 2; life++) {
            synchronized (game) {
                game.energy = 0;
            }
            Emulator.frames(3);
            // Each of the two remaining lives is used up; the wait ends early once the state
            // leaves 22, so the last death can move on to state 23.
            for (int t = 0; t < 150 && !game.player.active && Emulator.state() == 22; t++) {
                Emulator.frames(1);
            }
        }
        assertTrue(Emulator.waitState(23, 3000));
        // From state 23, SOFT_RIGHT returns to state 7, the main menu state that StartTest checks.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(7, Emulator.state());
    }

    @Test
    public void hidingTheGamePausesItAndTheMenuResumesIt() {
        Main game = Emulator.newGame();
        // hideNotify puts the player in state 27 and stops the guard: its packed position stays
        // the same over ten frames.
        Emulator.view.hideNotify();
        assertEquals(27, game.player.state);
        GameObject guard = Emulator.find(5, 2, 0);
        long at = guard.position;
        Emulator.frames(10);
        assertEquals(at, guard.position);
        // FIRE on the paused game opens state 29, and SOFT_RIGHT from there resumes play in state
        // 22 with the player back in state 1.
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        assertEquals(29, Emulator.state());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(22, Emulator.state());
        assertEquals(1, game.player.state);
    }
}
