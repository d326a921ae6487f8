import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator inside the test's JVM and presses its keys, as a player would. */
final class Emulator {
    /**
     * Arrows, fire and soft keys arrive at the view as these negative codes; digit keys use their
     * character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_1 = '1', KEY_3 = '3';
    static Main game;
    static GameView view;

    /** Starts the MIDlet anew, as MicroEmulator starts it. */
    static Main start() {
        if (game != null) {
            game.destroyApp(true);
        }
        Headless.main(new String[] { "--appclassloader", "system", "Main" });
        game = (Main) MIDletBridge.getCurrentMIDlet();
        view = null;
        // Waits up to 50 frames, about 3 s, for the display to show the view; view stays null if
        // it never does.
        for (int t = 0; t < 50 && view == null; t++) {
            frames(1);
            view = (GameView) Display.getDisplay(game).getCurrent();
        }
        return game;
    }

    /** The running game; a new one when the last one ended. */
    static Main game() {
        // After the MIDlet exits, for example through the menu's exit, the bridge holds another
        // MIDlet or none, so a fresh one is started.
        if (game == null || MIDletBridge.getCurrentMIDlet() != game) {
            start();
        }
        return game;
    }

    static void press(int code) {
        view.keyPressed(code);
        view.keyReleased(code);
        // Three frames let the game react to the key before the caller checks the state.
        frames(3);
    }

    static void hold(int code, int frames) {
        view.keyPressed(code);
        frames(frames);
        view.keyReleased(code);
        frames(2);
    }

    static void frames(int n) {
        try {
            // One frame is taken as 60 ms throughout these helpers.
            Thread.sleep(n * 60L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static int state() {
        return GameFlow.getState();
    }

    /** Waits up to ms for the flow state; true when it came. */
    static boolean waitState(int state, int ms) {
        // Counts ms in 60 ms steps, so 3000 allows up to 50 waits.
        for (int t = 0; t < ms && state() != state; t += 60) {
            frames(1);
        }
        return state() == state;
    }

    static void cursor(int item) {
        synchronized (game) {
            GameFlow.setCursor(item);
        }
    }

    /** Back to the main menu from any screen, with the keys. */
    static void toMenu() {
        game();
        waitState(7, 3000);
        // At most 12 presses. State 33 needs item 0 chosen, state 2 takes fire, states 5, 27 and
        // 39 take the left soft key, and all others the right one.
        for (int i = 0; i < 12 && state() != 7; i++) {
            int s = state();
            if (s == 33) {
                cursor(0);
                press(FIRE);
            } else {
                press(s == 2 ? FIRE : s == 5 || s == 27 || s == 39 ? SOFT_LEFT : SOFT_RIGHT);
            }
        }
    }

    /** A new game from the main menu, past its texts: play in the hall. */
    static Main newGame() {
        toMenu();
        cursor(1);
        press(FIRE);
        press(SOFT_RIGHT);
        // The result is not checked; callers see whatever state was reached.
        waitState(22, 2000);
        return game;
    }

    /** Puts the player at the centre of a cell of the room. */
    static void place(int x, int y) {
        synchronized (game) {
            game.player.setPosition(Main.packTile(x, y));
            game.player.refreshVariant();
            game.followCamera(game.player.position);
        }
    }

    static int playerX() {
        return Main.xOf(game.player.position);
    }

    static int playerY() {
        return Main.yOf(game.player.position);
    }

    /** The n-th object of the room of the kind and type, or null. */
    static GameObject find(int kind, int type, int n) {
        // Scans the 12 by 10 room row by row, so n counts matches in that order, with 0 the first.
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 12; x++) {
                for (GameObject o = game.firstObjectAt(x, y); o != null; o = o.nextInCell()) {
                    if (o.kind == kind && o.type == type && n-- == 0) {
                        return o;
                    }
                }
            }
        }
        return null;
    }
}
