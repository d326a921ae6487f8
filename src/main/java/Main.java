import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the game: the frame loop, the tables and texts of the flow,
 * the rooms with their tiles and objects, the rules the objects call, and the
 * drawing (blank placeholders: there is no art).
 */
public final class Main extends MIDlet implements Runnable {

    // ── the flow's tables (see GameFlow) ───────────────────────────
    // table 0, a row a state: first-frame effect, timeout, redraw, FIRE's slot, mode, entry, per-frame, exit effect
    private static final int[][] STATES = new int[40][];
    // table 1, a row a slot: where it shows (0 left soft key, 1 right soft key, 2 menu item, 3 FIRE's label)
    private static final int[][] SLOTS = { { 0 }, { 2 }, { 2 }, { 3 }, { 2 }, { 0 }, { 0 }, { 0 }, { 2 }, { 0 },
            { 2 }, { 1 }, { 3 }, { 3 }, { 0 }, { 1 }, { 2 }, { 2 }, { 0 }, { 2 } };
    // table 2, branches 40-43: condition, target if true / false, effect if true / false
    private static final int[][] BRANCHES = {
            { 2, 27, 23, 10, 11 }, // the level is done: the next level, or the end of the game
            { 3, 0, 23, 9, 11 }, // the player died: the room again, or the end of the game
            { 4, 0, 0, 24, 25 }, // FIRE in play: closes the message, else it is the player's
            { 5, 40, 41, 0, 0 }, // the player is gone: the level is done, or he died
    };
    // table 3, transitions: state, slot, target, effect, condition
    private static final int[][] TRANSITIONS = {
            { 2, 22, 7, 0, 0 },
            { 5, 0, 22, 20, 0 }, { 5, 12, 0, 2, 1 },
            { 6, 0, 5, 0, 0 }, { 6, 11, 22, 20, 0 }, { 6, 12, 0, 2, 1 },
            { 7, 3, -2, 0, 0 }, { 7, 8, 10, 0, 0 }, { 7, 15, 8, 0, 0 }, { 7, 16, 6, 1, 0 }, { 7, 19, 12, 0, 0 },
            { 8, 1, -1, 21, 0 }, { 8, 2, 7, 0, 0 }, { 8, 15, 7, 0, 0 },
            { 10, 3, 0, 0, 0 }, { 10, 5, 0, 0, 0 }, { 10, 15, 7, 0, 0 },
            { 12, 6, 0, 23, 0 }, { 12, 12, 0, 2, 1 }, { 12, 15, 7, 0, 0 },
            { 22, 9, 0, 4, 0 }, { 22, 13, 42, 0, 0 }, { 22, 14, 29, 0, 0 }, { 22, 15, 33, 0, 0 },
            { 22, 23, 43, 0, 0 }, { 22, 30, 39, 0, 0 },
            { 23, 1, 5, 1, 0 }, { 23, 2, 7, 7, 0 }, { 23, 15, 7, 7, 0 },
            { 27, 0, 22, 0, 0 }, { 27, 12, 0, 2, 1 },
            { 28, 4, 22, 12, 0 }, { 28, 10, 33, 0, 0 }, { 28, 15, 39, 0, 0 },
            { 29, 3, -2, 0, 0 }, { 29, 8, 30, 0, 0 }, { 29, 15, 22, 3, 0 }, { 29, 17, 22, 3, 0 }, { 29, 19, 32, 0, 0 },
            { 30, 3, 0, 0, 0 }, { 30, 5, 0, 0, 0 }, { 30, 15, 29, 0, 0 },
            { 32, 6, 0, 23, 0 }, { 32, 12, 0, 2, 1 }, { 32, 15, 29, 0, 0 },
            { 33, 1, 7, 7, 0 }, { 33, 2, 22, 3, 0 }, { 33, 3, -2, 0, 0 }, { 33, 15, 22, 3, 0 },
            { 39, 7, 22, 3, 0 }, { 39, 13, 28, 0, 0 },
    };
    // table 5, units by type: sort key, width, height (px), speed (% of a px), first state, frame time,
    // dies on a barrier, blocked by a lowered barrier, % chance to leave a pickup
    private static final int[][] UNITS = {
            { -1, 10, 10, 400, 1, 150, 0, 0, 60 }, // 0 the player
            { -1, 12, 12, 0, 23, 200, 1, 1, 50 }, // 1 turret
            { -1, 10, 10, 150, 40, 150, 1, 1, 40 }, // 2 grunt
            { -1, 10, 10, 250, 40, 100, 1, 1, 40 }, // 3 runner
            { -1, 12, 12, 100, 40, 200, 1, 1, 60 }, // 4 heavy
            { -1, 14, 14, 0, 0, 40, 0, 0, 0 }, // 5 block
            { 0, 16, 16, 0, 0, 40, 0, 0, 0 }, // 6 barrier
            { 0, 12, 12, 0, 0, 40, 0, 0, 0 }, // 7 pit
            { 0, 12, 12, 0, 34, 40, 0, 0, 0 }, // 8 switch
            { 0, 12, 12, 0, 0, 40, 0, 0, 0 }, // 9 plate
            { -1, 8, 8, 0, 0, 100, 0, 0, 0 }, // 10
            { -1, 10, 10, 0, 0, 100, 0, 0, 0 }, // 11 item
    };
    // table 6, barracks by type: unit type let out, % chance, most alive at once
    private static final int[][] BARRACKS = { { 2, 60, 3 }, { 1, 50, 2 } };
    // table 7, entities by type: lifetime in ms (0 smoke, 2-5 and 6-9 stages, 10 shot, 11 spark)
    private static final int[][] ENTITIES = { { 800 }, { 800 }, { 1500 }, { 1500 }, { 1500 }, { 1500 },
            { 1200 }, { 1200 }, { 1200 }, { 1200 }, { 0 }, { 250 } };
    /**
     * The index is the table number. Table 4 has no table.
     */
    private static final int[][][] TABLES = { STATES, SLOTS, BRANCHES, TRANSITIONS, null, UNITS, BARRACKS, ENTITIES };

    static {
        for (int i = 0; i < 40; i++) {
            // Default row: no effects, no timeout, and FIRE's slot -1, so FIRE is bound to
            // nothing.
            STATES[i] = new int[] { 0, 0, 0, -1, 0, 0, 0, 0 };
        }
        STATES[2] = new int[] { 13, 2500, 0, 22, 0, 0, 0, 0 }; // splash
        STATES[5] = new int[] { 0, 0, 0, 0, 1, 0, 0, 0 }; // how to play
        STATES[6] = new int[] { 0, 0, 0, 0, 1, 0, 0, 0 }; // the story
        STATES[7] = new int[] { 0, 0, 0, 3, 0, 0, 0, 0 }; // main menu
        STATES[10] = new int[] { 0, 0, 0, 3, 2, 0, 0, 18 }; // options
        STATES[12] = new int[] { 0, 0, 0, 12, 1, 0, 0, 0 }; // help
        STATES[22] = new int[] { 0, 0, 1, 13, 0, 17, 14, 16 }; // play
        STATES[27] = new int[] { 0, 0, 0, -1, 1, 0, 0, 0 }; // a level's text
        STATES[29] = new int[] { 0, 0, 0, 3, 0, 0, 0, 0 }; // in-game menu
        STATES[30] = new int[] { 0, 0, 0, 3, 2, 0, 0, 18 }; // options during a game
        STATES[32] = new int[] { 0, 0, 0, 12, 1, 0, 0, 0 }; // help during a game
        STATES[39] = new int[] { 0, 0, 0, 13, 0, 19, 0, 0 }; // back in the hall
    }

    // ── texts: slot labels 0-19, messages 43-68, screens 80-139 ────
    private static final String[] TEXTS = new String[140];

    static {
        String[] labels = { "OK", "Yes", "No", "Select", "Restart level", "Change", "Top", "Continue", "Options",
                "Pause", "Main menu", "Skip", "More", "Menu", "Menu", "Back", "New game", "Continue", null, "Help" };
        System.arraycopy(labels, 0, TEXTS, 0, labels.length);
        for (int i = 0; i < 10; i++) {
            TEXTS[43 + i] = "You found key " + i + ".";
        }
        TEXTS[55] = "The door is locked. Find its key.";
        for (int c = 0; c < 5; c++) {
            TEXTS[56 + c] = "This switch needs key " + c + ".";
        }
        TEXTS[68] = "Level complete!";
        TEXTS[80] = "The hall. Find key 1, open the gate with its switch and reach the exit.";
        TEXTS[81] = "The vaults. Go through the rubble, past the guards, to the last exit.";
        TEXTS[90] = "Easy";
        TEXTS[91] = "Normal";
        TEXTS[92] = "Hard";
        TEXTS[102] = "Keys and Doors";
        TEXTS[105] = "Arrows walk. FIRE opens the menu and closes messages. 1 swings and turns shots back. "
                + "3 turns on the spot: then press a direction.";
        TEXTS[106] = "The old hall is full of doors, and every door has its key. Guards fire at whoever walks in. "
                + "Take the treasure, find the keys and get out.";
        TEXTS[107] = "Main menu";
        TEXTS[108] = "Exit the game?";
        TEXTS[110] = "Difficulty";
        TEXTS[112] = "Walk with the arrows. Walls and higher ground stop you; steps take you up. "
                + "Stars are worth 300 and 150, treasure adds your gold to the score. "
                + "A numbered door opens with the key of its number. Doors at the edges lead to the other rooms, "
                + "and the way out leads back to the hall. "
                + "Switches need the key of their colour; a pressed switch opens the gates of its colour. "
                + "Guards fire at you: each hit costs energy, and without energy you die and leave your treasure. "
                + "Press 1 to swing: a shot that meets the swing flies back and kills a guard. "
                + "The exit tile ends the level.";
        TEXTS[123] = "Game over. Play again?";
        TEXTS[122] = "Paused. FIRE opens the menu.";
        TEXTS[124] = "You made it! Play again?";
        TEXTS[128] = "Level";
        TEXTS[129] = "Game menu";
        TEXTS[133] = "Quit this game?";
        TEXTS[139] = "Back in the hall";
    }

    // ── the rooms: tiles as characters, objects as {what, type, x, y, colour or group} ──
    // ' ' 0, '#' 1 wall, '^' 2 high ground, '=' 3 step, '~' 4 mud, '.' 5 floor, '%' 6 rubble, 'H' 7 barracks,
    // 'g' 12 gate, '*' 13, '+' 14, '$' 21 treasure, 'X' 22 exit, 'a'-'e' doors, 'A'-'E' traps, 'p'-'y' keys,
    // '0'-'9' numbered doors, '/' the way out
    private static final String[][] ROOMS = {
            { "###1########", "#.q.+....*.#", "#....^^^...#", "#....^^^...b", "#....^=^...#", "#..........#",
                    "#####gg#####", "#...$......#", "#..%....X..#", "############" },
            { "############", "#..+.....*.#", "#.......H..#", "a..........#", "#...##.....#", "#..........#",
                    "#.....~~~..#", "#..*.......A", "#..........#", "############" },
            { "####/#######", "#..........#", "#.%%%......#", "#.....+....#", "#.....^^^..#", "#.....^=^..b",
                    "#..........#", "#..+....*..#", "#......H...#", "############" },
            { "############", "#....$...r.#", "#..........#", "#..##...##.#", "a..........#", "#.....H....#",
                    "#..##...##.#", "#....X.....#", "#.....+....#", "############" },
    };
    private static final int[][][] ROOM_OBJECTS = {
            { { 0, 0, 2, 5, 0 }, { 0, 11, 2, 1, -1 }, { 0, 8, 9, 5, 1 }, { 0, 9, 10, 5, 1 }, { 0, 5, 9, 2, 1 },
                    { 0, 6, 5, 6, 0 }, { 0, 6, 6, 6, 0 }, { 0, 2, 6, 8, -1 }, { 2, 2, 3, 8, 0 } },
            { { 0, 0, 1, 3, 0 }, { 1, 0, 8, 2, -1 }, { 0, 1, 9, 5, -1 }, { 0, 3, 5, 8, -1 }, { 0, 7, 3, 5, 1 },
                    { 0, 5, 2, 8, 2 }, { 0, 9, 9, 8, 1 } },
            { { 0, 0, 2, 7, 0 }, { 2, 6, 2, 2, 0 }, { 2, 6, 3, 2, 0 }, { 2, 6, 4, 2, 0 }, { 0, 4, 9, 7, -1 },
                    { 1, 1, 7, 8, 0 } },
            { { 0, 0, 1, 4, 0 }, { 0, 2, 3, 2, -1 }, { 0, 3, 8, 5, -1 }, { 0, 1, 2, 7, -1 }, { 0, 11, 9, 1, -1 },
                    { 1, 0, 6, 5, 1 } },
    };
    private static final int[] ROOM_LEVEL = { 0, 0, 1, 1 };
    private static final int[] LEVEL_START = { 0, 2 };
    private static final int[] ENERGY = { 8, 5, 3 };
    private static final int ROOM_WIDTH = 12;
    private static final int ROOM_HEIGHT = 10;
    private static final int[] TILE_COLORS = new int[58];

    static {
        int[] colors = { 0x605040, 0x303848, 0x6a8a4a, 0x8aa060, 0x4a3a20, 0x507038, 0x7a6a5a, 0x505058 };
        System.arraycopy(colors, 0, TILE_COLORS, 0, colors.length);
        TILE_COLORS[12] = Colors.palette[2][1];
        TILE_COLORS[13] = 0xffe040;
        TILE_COLORS[14] = 0xc0c0ff;
        TILE_COLORS[21] = 0xffa000;
        TILE_COLORS[22] = 0xffffff;
        for (int t = 16; t < 58; t++) {
            // Doors, numbered doors and the way out share one colour.
            if (Tile.isDoor((byte) t) || isDigitCode((byte) t) || t == 47) {
                TILE_COLORS[t] = 0x906030;
            } else if (Tile.isTrap((byte) t)) {
                TILE_COLORS[t] = 0x200808;
            } else if (t >= 23 && t <= 32) {
                TILE_COLORS[t] = 0x507038;
            }
        }
    }

    private static final Random random = new Random();

    // ── the frame loop ─────────────────────────────────────────────
    private GameView view;
    private boolean running;
    private final Clock clock = new Clock(GameFlow.getClock());
    private final int[] pressed = new int[16];
    private int pressedCount;
    private int held;
    private int tapped;
    private long tapTime;
    private int lastCode;
    private boolean forceRedraw;

    // ── drawing ────────────────────────────────────────────────────
    public Graphics graphics;
    private final Font font = Font.getDefaultFont();
    private Image roomImage;
    private boolean roomDirty;
    private TextScroller scroller;
    private int clipX, clipY, clipW, clipH;

    // ── the world ──────────────────────────────────────────────────
    public long camera;
    public Unit player;
    private byte[][] rooms;
    private byte[] cells;
    private int room;
    private int nextRoom = -1;
    private boolean nextAtStart;
    private final GameObject[] objects = new GameObject[127];
    private GameObject first;
    private boolean clearing;
    private final Vector riders = new Vector();
    private final Vector messages = new Vector();
    private byte[] marks = new byte[ROOM_WIDTH * ROOM_HEIGHT];

    // ── the rules' state ───────────────────────────────────────────
    public int deathTime;
    public int lastDeflectTime;
    public int swingFrame;
    private boolean swinging;
    public int energy;
    /**
     * Starts as ENERGY[1], to match difficulty 1.
     */
    private int maxEnergy = ENERGY[1];
    private int difficulty = 1;
    int score;
    private int best;
    public int gold;
    int lives;
    private int items;
    private int colorFlags;
    public int activeMessage = -1;
    public int levelIndex;
    public boolean levelDone;
    private int checkpoint;
    private int hallDoor;
    public int targetDoor;
    public int pendingTime;
    public byte pendingColor = -1;
    public int pendingIndex;
    public boolean flowCondition5;

    // ── the MIDlet ─────────────────────────────────────────────────

    protected void startApp() {
        // The first start builds the view and the loop. Any later start only shows the view again
        // and redraws it.
        if (view == null) {
            view = new GameView(this);
            Display.getDisplay(this).setCurrent(view);
            GameFlow.init(this, view);
            running = true;
            new Thread(this).start();
        } else {
            Display.getDisplay(this).setCurrent(view);
            forceRedraw = true;
        }
    }

    protected void pauseApp() {
        onHidden();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Key callbacks hold the same lock, so the queue cannot change while it is being read.
            synchronized (this) {
                GameFlow.tickClock();
                GameFlow.tickIfReady();
                GameFlow.advanceIfReady();
                clock.update();
                for (int i = 0; i < pressedCount; i++) {
                    handleKey(pressed[i]);
                }
                pressedCount = 0;
                GameFlow.updateFrame();
            }
            view.requestRepaint();
            view.serviceRepaints();
            // A frame aims for 50 ms and always sleeps at least 5 ms, even when it runs late.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /** The flow's exit: its effect 21 has stopped the frame loop. */
    public void onFlowEnded() {
        notifyDestroyed();
    }

    public synchronized void onHidden() {
        // Leaving the screen during play pauses the player.
        if (GameFlow.getState() == 22) {
            flowEffect4();
        }
    }

    // ── keys ───────────────────────────────────────────────────────

    public synchronized void onKeyPressed(int code) {
        if (pressedCount < pressed.length) {
            // Presses and releases share one queue: a press is stored as code * 2 and a release as
            // code * 2 + 1. Soft key -6 becomes -12 when pressed and -11 when released. Events
            // past 16 in one frame are dropped.
            pressed[pressedCount++] = code * 2;
        }
    }

    public synchronized void onKeyReleased(int code) {
        if (pressedCount < pressed.length) {
            pressed[pressedCount++] = code * 2 + 1;
        }
    }

    /** A key from the queue: a press (code * 2) or a release (code * 2 + 1). */
    private void handleKey(int key) {
        // The arithmetic shift brings negative codes back, so -11 >> 1 = -6. The low bit is 1 for
        // every release, negative codes included.
        int code = key >> 1;
        if ((key & 1) != 0) {
            // Releasing a soft key leaves held alone. The mask ~0 keeps every bit.
            held &= code == -6 || code == -7 ? ~0 : ~(1 << view.getGameAction(code));
            return;
        }
        lastCode = code;
        if (code == -6 || code == -7) {
            GameFlow.clearSlot(code == -6 ? 0 : 1);
            return;
        }
        int action = view.getGameAction(code);
        // Only soft keys keep their raw code in lastCode. stepSelection checks for -7 there, while
        // every other key is compared as a game action.
        lastCode = action;
        if (GameFlow.handleKey(action)) {
            return;
        }
        // In play (state 22) the arrows walk, so the menu cursor is never moved there.
        int count = GameFlow.getState() == 22 ? 0 : GameFlow.getQueueCount();
        if (count > 0 && (action == Canvas.UP || action == Canvas.DOWN)) {
            // Adding count - 1 moves the cursor up and wraps. With 3 items, UP from 0 goes to (0 +
            // 2) % 3 = 2.
            GameFlow.setCursor((GameFlow.getCursor() + (action == Canvas.UP ? count - 1 : 1)) % count);
        } else if (count > 0 && action == Canvas.FIRE) {
            GameFlow.replayAction();
        } else if (action == Canvas.GAME_B && GameFlow.getState() == 22 && player.state == 1) {
            // GAME_B while walking (state 1) starts turning on the spot (state 18).
            player.setState((byte) 18);
        } else {
            held |= 1 << action;
            tapped |= 1 << action;
            tapTime = System.currentTimeMillis();
        }
    }

    public int readDirectionKey() {
        int keys = held | tapped;
        // A tap counts once: reading a direction clears its tapped bit, while a held key keeps
        // returning it.
        tapped &= ~(1 << Canvas.UP | 1 << Canvas.RIGHT | 1 << Canvas.DOWN | 1 << Canvas.LEFT);
        // Only one direction comes back, tested in the order UP, RIGHT, DOWN, LEFT. The bits 1, 2,
        // 4, 8 are the ones dirX and dirY read.
        if ((keys & 1 << Canvas.UP) != 0) {
            return 1;
        }
        if ((keys & 1 << Canvas.RIGHT) != 0) {
            return 2;
        }
        if ((keys & 1 << Canvas.DOWN) != 0) {
            return 4;
        }
        return (keys & 1 << Canvas.LEFT) != 0 ? 8 : 0;
    }

    public boolean isKeyDown(int bit) {
        return ((held | tapped) & 1 << bit) != 0;
    }

    public void clearKeyBit(int bit) {
        held &= ~(1 << bit);
        tapped &= ~(1 << bit);
    }

    public void clearKeys() {
        held = 0;
        tapped = 0;
    }

    /** The time now when a direction was pressed since lastHandled, or is held repeatMs past it; else -1. */
    public long hasPendingTap(long lastHandled, int repeatMs) {
        long now = System.currentTimeMillis();
        int directions = 1 << Canvas.UP | 1 << Canvas.DOWN;
        // A new tap counts only if it came after lastHandled. A held UP or DOWN repeats once
        // repeatMs have passed.
        if ((tapped & directions) != 0 && tapTime > lastHandled
                || (held & directions) != 0 && now - lastHandled >= repeatMs) {
            return now;
        }
        return -1;
    }

    public void pressMenuKey() {
        GameFlow.performAction(14);
    }

    /** The direction the player faces while he turns on the spot (state 18). */
    public int getFacing() {
        return player.moveMask;
    }

    public void setFacing(int dir) {
        player.setMoveMask(dir);
    }

    // ── the flow's hooks ───────────────────────────────────────────

    public static int tableValue(int table, int row, int col) {
        return TABLES[table][row][col];
    }

    public static int tableRows(int table) {
        return TABLES[table].length;
    }

    public String getText(int id) {
        return TEXTS[id];
    }

    public boolean isReady() {
        return view.isShown();
    }

    public boolean isRedrawForced() {
        return forceRedraw;
    }

    public int getSelectionCount() {
        return ENERGY.length;
    }

    public int getSelection() {
        return difficulty;
    }

    public void setSelection(int selection) {
        difficulty = selection;
    }

    /** LEFT steps back, the right soft key (Back) keeps the choice, any other key steps on. */
    public int stepSelection(int current, int count, boolean wrap) {
        int next = current + (lastCode == Canvas.LEFT ? -1 : lastCode == -7 ? 0 : 1);
        if (wrap) {
            // Wrapping adds count before the modulo so that -1 turns into the last entry: with 3
            // entries, (-1 + 3) % 3 = 2.
            return (next + count) % count;
        }
        return next < 0 ? 0 : next >= count ? count - 1 : next;
    }

    public TextScroller createScroller() {
        int state = GameFlow.getState();
        scroller = new TextScroller(this);
        scroller.setBounds(packPoint(view.getWidth() - 8, view.getHeight() - 40), view.getWidth() - 8,
                font.getHeight());
        // Text ids: a level's text is 80 + levelIndex, help during a game is 112, and any other
        // screen is 100 + its state, so help (12) gives 112.
        scroller.setText(getText(state == 27 ? 80 + levelIndex : state == 32 ? 112 : 100 + state));
        return scroller;
    }

    /** New game: score, gold, lives, keys and the rooms as shipped. */
    public void flowEffect1() {
        // The world is cleared and the player dropped, so the next switchRoom creates a new player
        // and sets the level.
        flowEffect7();
        score = 0;
        gold = 0;
        lives = 3;
        items = 0;
        colorFlags = 0;
        levelDone = false;
        room = 0;
        levelIndex = 0;
        messages.removeAllElements();
        activeMessage = -1;
        energy = maxEnergy;
        rooms = new byte[ROOMS.length][];
        // Every new game rebuilds each room from ROOMS, because the game writes its changes into
        // these arrays.
        for (int r = 0; r < ROOMS.length; r++) {
            rooms[r] = new byte[ROOM_WIDTH * ROOM_HEIGHT];
            for (int i = 0; i < rooms[r].length; i++) {
                // Cell i is row i / 12 and column i % 12, so every room needs 10 strings of
                // exactly 12 characters.
                rooms[r][i] = tileOf(ROOMS[r][i / ROOM_WIDTH].charAt(i % ROOM_WIDTH));
            }
        }
    }

    /** More: the next page of the text. */
    public void flowEffect2() {
        scroller.scrollDown();
    }

    /** Resume: the paused player walks again. */
    public void flowEffect3() {
        if (player.state == 27) {
            player.setState((byte) 1);
        }
    }

    /** Pause: the player stands still until FIRE opens the menu. */
    public void flowEffect4() {
        if (player.active && player.state == 1) {
            player.setState((byte) 27);
            clearKeys();
        }
    }

    /** Quit: the world is cleared. */
    public void flowEffect7() {
        clearObjects();
        player = null;
    }

    /** The room again, with one life less. */
    public void flowEffect9() {
        lives--;
        energy = maxEnergy;
        switchRoom(checkpoint, true);
    }

    /** The next level. */
    public void flowEffect10() {
        levelDone = false;
        energy = maxEnergy;
        setCheckpoint(levelIndex + 1);
        switchRoom(checkpoint, true);
    }

    /** The end of the game: the best score is kept. */
    public void flowEffect11() {
        if (score > best) {
            best = score;
        }
    }

    /** Restart the level that was left for the hall. */
    public void flowEffect12() {
        setCheckpoint(hallDoor);
        switchRoom(checkpoint, true);
    }

    /** The splash's first frame: the buffer the rooms are drawn in. */
    public void flowEffect13() {
        // 32 pixels taller than the room, because raised tiles in the top row are drawn above it.
        roomImage = Image.createImage(ROOM_WIDTH * 16, ROOM_HEIGHT * 16 + 32);
    }

    /** The world's frame: objects, risers, riders, the colour event, and the player gone. */
    public void flowEffect14() {
        // While a message is shown, nothing in the world moves and the world's clock stands still.
        if (activeMessage != -1) {
            return;
        }
        clock.tick();
        clock.advance();
        for (int i = 0; i < objects.length; i++) {
            GameObject o = objects[i];
            // While the player is paused (state 27), only the player is updated.
            if (o != null && o.active && (player.state != 27 || o == player)) {
                o.update();
                if (o instanceof Unit && ((Unit) o).squad != null && ((Unit) o).isWaking()) {
                    ((Unit) o).shockTicks = ((Unit) o).squad.progress;
                }
            }
        }
        // Walked from the end, so a rider removed during its own step does not cause the next one
        // to be skipped.
        for (int i = riders.size() - 1; i >= 0; i--) {
            ((Unit) riders.elementAt(i)).decayShock();
        }
        // The gates of the pending colour go down one at a time, 400 ticks apart: index 0 at 400,
        // index 1 at 800. Once no further gate exists, the colour is marked down for good and the
        // event ends.
        if (pendingColor != -1 && getTick() - pendingTime >= 400 * (pendingIndex + 1)) {
            Unit gate = unitOf(6, pendingColor, pendingIndex);
            if (gate == null) {
                colorFlags |= 1 << pendingColor;
                pendingColor = -1;
            } else {
                gate.setState((byte) 3);
                pendingIndex++;
            }
        }
        // The room is changed only after every object has had its frame. switchRoom empties
        // objects, which the loop above is still walking.
        if (nextRoom >= 0) {
            switchRoom(nextRoom, nextAtStart);
        }
        // A level that is done ends at once. A death waits 2000 ticks before the flow is told.
        if (!player.active && (levelDone || getTick() - deathTime > 2000)) {
            flowCondition5 = levelDone;
            GameFlow.performAction(23);
        }
    }

    /** Leaving play: no key stays held. */
    public void flowEffect16() {
        clearKeys();
    }

    /** Entering play: the view on the player, the room drawn anew. */
    public void flowEffect17() {
        followCamera(player.position);
        forceRedraw = true;
    }

    /** The difficulty chosen: the energy a life starts with. */
    public void flowEffect18() {
        // difficulty indexes ENERGY and the labels 90 + difficulty: Easy 8, Normal 5, Hard 3.
        // Energy above the new maximum is cut to it.
        maxEnergy = ENERGY[difficulty];
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    /** Back in the hall: the player rests, his energy is full again. */
    public void flowEffect19() {
        energy = maxEnergy;
    }

    /** The first level starts. */
    public void flowEffect20() {
        setCheckpoint(0);
        switchRoom(checkpoint, true);
    }

    /** Exit: the frame loop stops. */
    public void flowEffect21() {
        running = false;
    }

    /** FIRE on a level's text is its OK. */
    public void flowEffect22() {
        GameFlow.clearSlot(0);
    }

    /** Top: the text from its start. */
    public void flowEffect23() {
        scroller.reset();
        scroller.layoutLines();
        GameFlow.markDirty(true);
    }

    /** The message is closed: the next one shows, or the world goes on. */
    public void flowEffect24() {
        activeMessage = messages.isEmpty() ? -1 : ((Integer) messages.elementAt(0)).intValue();
        if (!messages.isEmpty()) {
            messages.removeElementAt(0);
        }
        forceRedraw = true;
    }

    /** FIRE goes to the player. */
    public void flowEffect25() {
        tapped |= 1 << Canvas.FIRE;
    }

    /** The text goes on past the screen. */
    public boolean checkFlowCondition1() {
        return scroller != null && scroller.isScrolling();
    }

    /** There is a level after this one. */
    public boolean checkFlowCondition2() {
        return levelIndex + 1 < LEVEL_START.length;
    }

    /** A life is left after this one. */
    public boolean checkFlowCondition3() {
        return lives > 1;
    }

    /** A message is showing. */
    public boolean checkFlowCondition4() {
        return activeMessage != -1;
    }

    // ── the rules ──────────────────────────────────────────────────

    public int getTick() {
        return clock.time;
    }

    public void resetPlayerState() {
        swinging = false;
        swingFrame = 0;
        clearKeys();
        followCamera(player.position);
    }

    public boolean isSwinging() {
        return swinging;
    }

    /** One frame of the swing was drawn. */
    public void advanceSwing() {
        // A swing lasts half the frames of anim 12: 12 / 2 = 6 drawn frames.
        if (++swingFrame >= frameCount(12) / 2) {
            swinging = false;
            swingFrame = 0;
        }
    }

    /** The swing: it turns shots back, and the guard in front of the player falls. */
    public void swing() {
        swinging = true;
        swingFrame = 0;
        int dir = player.moveMask;
        for (GameObject o = firstObjectAt(player.getTileX() + dirX(dir), player.getTileY() + dirY(dir)); o != null;
                o = o.nextInCell()) {
            if (o instanceof Unit && o.isSelectable()) {
                ((Unit) o).onSwingHit();
                return;
            }
        }
    }

    /** A shot hit the player. */
    public void loseEnergy() {
        energy--;
    }

    /** After the player's tile: once the level's message is closed he walks off. */
    public void walkOffIfDone() {
        if (levelDone && activeMessage == -1) {
            player.setState((byte) (player.getFacingIndex() == 0 ? 12 : 13));
        }
    }

    public boolean hasItem(int n) {
        return (items & 1 << n) != 0;
    }

    public void addScore(int points) {
        score += points;
    }

    /** Shows the message id (43-52 also give key id - 43). */
    public void showMessage(int id, boolean modal) {
        if (id >= 43 && id <= 52) {
            // Messages 43-52 set item bits 0-9, one key each.
            items |= 1 << id - 43;
        }
        if (activeMessage == -1) {
            activeMessage = id;
        } else {
            // Messages that come while one is showing wait in order. flowEffect24 shows them first
            // in, first out.
            messages.addElement(new Integer(id));
        }
    }

    /** After a death the game goes on in the checkpoint: this room if it is in level n, else the level's first. */
    public void setCheckpoint(int n) {
        // Within the current level, the room the player is in becomes the checkpoint. For any
        // other level, its first room does.
        checkpoint = n == levelIndex ? room : firstRoomOf(n);
    }

    /** The first room of level n, behind the hall's door n. */
    public int firstRoomOf(int n) {
        return LEVEL_START[n];
    }

    /** The hall's door of level n. */
    public int hallDoorOf(int level) {
        return level;
    }

    public void setHallDoor(int n) {
        hallDoor = n;
    }

    /** The room of the current level that door index i leads to. */
    public byte roomOfDoor(int i) {
        return (byte) (LEVEL_START[levelIndex] + i);
    }

    /** The gates of the colour are down for good, or one of its switches is pressed. */
    public boolean isColorActive(byte c) {
        return areGatesDown(c) || pressedSwitch(c);
    }

    /** The player holds the key of the colour. */
    public boolean hasKeyOfColor(byte c) {
        return c >= 0 && hasItem(c);
    }

    /** The gates of the colour are all down: its switches stay pressed. */
    public boolean areGatesDown(byte c) {
        return c >= 0 && (colorFlags & 1 << c) != 0;
    }

    private boolean pressedSwitch(byte c) {
        for (int i = 0; i < objects.length && c >= 0; i++) {
            if (objects[i] instanceof Unit && objects[i].type == 8 && ((Unit) objects[i]).colorId == c
                    && ((Unit) objects[i]).state == 33) {
                return true;
            }
        }
        return false;
    }

    /** The n-th unit of the type and colour in the room, or null. */
    private Unit unitOf(int type, byte c, int n) {
        for (int i = 0; i < objects.length; i++) {
            // n counts down over the matches, so n = 0 returns the first and n = 2 the third.
            if (objects[i] instanceof Unit && objects[i].type == type && ((Unit) objects[i]).colorId == c && n-- == 0) {
                return (Unit) objects[i];
            }
        }
        return null;
    }

    /** The player leaves for room r once the objects' frame is over. */
    public void enterRoom(byte r, boolean atStart) {
        nextRoom = r;
        nextAtStart = atStart;
    }

    /**
     * Room r replaces the room. The player arrives by the way he left: through a numbered door at the way out,
     * through the way out at his numbered door, through a door at the door back; else, or atStart, at the start.
     */
    private void switchRoom(int r, boolean atStart) {
        int previous = room;
        // Cleared first, so a change of room asked for before this one does not happen again.
        nextRoom = -1;
        clearObjects();
        room = r;
        // levelIndex changes only when the room belongs to another level, or on a fresh start with
        // no player. Then the checkpoint moves to that level's first room.
        if (ROOM_LEVEL[r] != levelIndex || player == null) {
            levelIndex = ROOM_LEVEL[r];
            setCheckpoint(levelIndex);
        }
        // cells is the room's own array in rooms, not a copy. Tiles changed here stay changed when
        // the room is entered again, until flowEffect1 rebuilds rooms.
        cells = rooms[r];
        // Push marks belong to one visit: every room entered starts with none.
        marks = new byte[cells.length];
        roomDirty = true;
        int start = 0;
        int[][] list = ROOM_OBJECTS[r];
        for (int i = 0; i < list.length; i++) {
            int[] e = list[i];
            if (e[0] == 1) {
                // Barracks are placed by pixel at the centre of their tile, so column 7 gives 7 *
                // 16 + 8 = 119.
                Barracks.create(this, (byte) e[1], e[2] * 16 + 8, e[3] * 16 + 8).groupId = e[4];
            } else if (e[0] == 2) {
                GameObject.create(this, (byte) e[1], packTile(e[2], e[3]), 0);
            } else if (e[1] == 0) {
                // A type-0 entry only marks the player's start cell. No unit is created for it.
                start = e[3] * ROOM_WIDTH + e[2];
            } else if (e[1] != 11 || !hasItem(tileAt(e[2], e[3]) - 23)) {
                Unit unit = Unit.create(this, (byte) e[1], e[2], e[3], true);
                if (e[1] != 6) {
                    unit.colorId = (byte) e[4];
                }
            }
        }
        int arrival = -1;
        if (!atStart && player != null) {
            int state = player.state;
            // The tile the player arrives on depends on how he left. State 6 looks for the way out
            // ('/', code 47). State 7 looks for the hall's numbered door ('0' + n). State 37 looks
            // for the door lettered after the room he came from. For example, going back from room
            // 1 to room 0 gives 16 + 1 - 0 = 17, the 'b' door.
            int wanted = state == 6 ? 47 : state == 7 ? '0' + hallDoor : state == 37 ? 16 + previous - LEVEL_START[levelIndex] : -1;
            // No break: if the wanted tile appears more than once, the last cell that matches
            // wins.
            for (int i = 0; i < cells.length && wanted >= 0; i++) {
                if (cells[i] == wanted) {
                    arrival = i;
                }
            }
        }
        // When no arrival tile matches, the player is placed at the room's start cell and set
        // walking (state 1).
        if (arrival < 0) {
            arrival = start;
            if (player != null) {
                player.setState((byte) 1);
            }
        }
        if (player == null) {
            player = new Unit(this, (byte) 0);
        }
        player.moveTo(packTile(arrival % ROOM_WIDTH, arrival / ROOM_WIDTH));
        forceRedraw = true;
    }

    private void clearObjects() {
        // While clearing is set, setTileAt and placeObject do nothing. Objects being removed
        // cannot write into the cells or put new objects in the room.
        clearing = true;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                removeObject(objects[i]);
            }
        }
        riders.removeAllElements();
        pendingColor = -1;
        first = null;
        clearing = false;
    }

    private static byte tileOf(char c) {
        int i = " #^=~.%H".indexOf(c);
        if (i >= 0) {
            return (byte) i;
        }
        if (c >= 'a' && c <= 'e' || c >= 'A' && c <= 'E') {
            // Doors 'a'-'e' become 16-20 and traps 'A'-'E' become 38-42.
            return (byte) (c >= 'a' ? 16 + c - 'a' : 38 + c - 'A');
        }
        if (c >= 'p' && c <= 'y') {
            // Keys 'p'-'y' become tiles 23-32.
            return (byte) (23 + c - 'p');
        }
        i = "g*+$X".indexOf(c);
        // Any other character keeps its own code: '0'-'9' become 48-57 (isDigitCode) and '/'
        // becomes 47.
        return i >= 0 ? (byte) new int[] { 12, 13, 14, 21, 22 }[i] : (byte) c;
    }

    // ── tiles ──────────────────────────────────────────────────────

    private static int cellIndex(int x, int y) {
        return x < 0 || y < 0 || x >= ROOM_WIDTH || y >= ROOM_HEIGHT ? -1 : y * ROOM_WIDTH + x;
    }

    /** The tile of a cell, under the objects that stand in it; a wall outside the room. */
    public byte tileAt(int x, int y) {
        int c = cellIndex(x, y);
        if (c < 0) {
            return 1;
        }
        // A cell holds either its tile (0 or more) or the link to the first object standing in it
        // (negative). In the second case the tile sits at the end of that cell's object chain.
        return cells[c] < 0 ? objectAt(cells[c]).groundTile() : cells[c];
    }

    public void setTileAt(int x, int y, byte tile) {
        int c = cellIndex(x, y);
        if (c < 0 || clearing) {
            return;
        }
        if (cells[c] >= 0) {
            cells[c] = tile;
            return;
        }
        // The chain runs from cell to object to object through cellLink. Only the last object's
        // cellLink is not negative, and it holds the tile, so the new tile is written there.
        GameObject last = objectAt(cells[c]);
        while (last.cellLink < 0) {
            last = objectAt(last.cellLink);
        }
        last.cellLink = tile;
    }

    /** Draws again the tiles that cover screen row y of column x. */
    public void redrawAt(int x, int y) {
        if (roomImage != null && !roomDirty) {
            Graphics g = roomImage.getGraphics();
            // A raised tile reaches up into the row above it. Repainting three rows in order lets
            // the lower tiles cover it as the full draw does. When the whole buffer is already
            // marked for redrawing, nothing is repainted here.
            for (int r = y; r <= y + 2; r++) {
                drawTile(g, x, r);
            }
        }
    }

    public void clearTile(int x, int y) {
        // The level is read before the tile is cleared, so the redraw starts at the row the old
        // tile reached.
        int level = tileLevel(tileAt(x, y));
        setTileAt(x, y, (byte) 0);
        redrawAt(x, y - level);
    }

    public void redrawTile(int x, int y) {
        redrawAt(x, y - tileLevel(tileAt(x, y)));
    }

    /** What was marked in the cell: the direction of a push against a block. */
    public int getPushMark(int x, int y) {
        int c = cellIndex(x, y);
        return c < 0 ? 0 : marks[c];
    }

    public void markPush(int x, int y, byte dirMask) {
        int c = cellIndex(x, y);
        if (c >= 0) {
            marks[c] = dirMask;
        }
    }

    /** No object stands in the cell. */
    public boolean isCellFree(int x, int y) {
        int c = cellIndex(x, y);
        return c >= 0 && cells[c] >= 0;
    }

    /** The height at a point of the tile: a step rises one level from its bottom edge to its top. */
    public int levelAt(byte tile, int subX, int subY) {
        if (isStepTile(tile)) {
            // A step's height climbs from its bottom edge (subY = CELL_SCALE) towards its top,
            // starting one level below the step's own; 4096 is one level.
            return (tileLevel(tile) - 1) * 4096 + (GameObject.CELL_SCALE - subY >> 4);
        }
        return tileLevel(tile) * 4096;
    }

    /** The direction from a door tile to the edge of the room it stands on. */
    public int edgeDirectionAt(int x, int y) {
        // Any door that is not on the left edge, the right edge or the top row is taken to be on
        // the bottom edge.
        return x == 0 ? 8 : x == ROOM_WIDTH - 1 ? 2 : y == 0 ? 1 : 4;
    }

    public boolean isPointInLevel(long p) {
        int x = xOf(p);
        int y = yOf(p);
        return x >= 0 && y >= 0 && x < ROOM_WIDTH * GameObject.CELL_SCALE && y < ROOM_HEIGHT * GameObject.CELL_SCALE;
    }

    /** The cell's ground stands above the height: it stops shots and sight. */
    public boolean isLineBlocked(int cx, int cy, int x, int y, int variant) {
        // Shots and sight pass over ground whose level, at 4096 per level, is not above their
        // height.
        return tileLevel(tileAt(cx, cy)) * 4096 > variant;
    }

    /** The cell stops a unit at this height: other ground than its own, but a step one up, or a locked door. */
    public boolean blocksUnit(Unit unit, int cx, int cy, int x, int y, int variant) {
        byte tile = tileAt(cx, cy);
        // Numbered door '1' is tile 49 and opens with key 49 - 48 = 1.
        if (isDigitCode(tile) && !hasItem(tile - 48)) {
            return true;
        }
        int level = tileLevel(tile);
        // variantOf rounds to the nearest level. A unit at height 6000 is on level (6000 + 2048)
        // >> 12 = 1.
        int own = variantOf(variant);
        // A unit passes only onto ground of its own level, or onto a step that is exactly one
        // level higher.
        return level != own && !(isStepTile(tile) && level == own + 1);
    }

    public void followCamera(long p) {
        int halfW = GameObject.VIEW_WIDTH / 2;
        int halfH = GameObject.VIEW_HEIGHT / 2;
        // The camera keeps half a view away from every edge, so the view never shows anything
        // outside the room.
        int x = Math.max(halfW, Math.min(xOf(p), ROOM_WIDTH * GameObject.CELL_SCALE - halfW));
        int y = Math.max(halfH, Math.min(yOf(p), ROOM_HEIGHT * GameObject.CELL_SCALE - halfH));
        camera = packPoint(x, y);
    }

    public static boolean isReservedTile(byte t) {
        return Tile.isDoor(t) || Tile.isTrap(t) || isDigitCode(t) || t == 47;
    }

    public static boolean isSpecialTile(byte t) {
        return t >= 7 && t <= 32;
    }

    public static int tileLevel(byte t) {
        // Walls and rubble are level 2, high ground and steps level 1, and all else level 0.
        return t == 1 || t == 6 ? 2 : t == 2 || t == 3 ? 1 : 0;
    }

    public static boolean isStepTile(byte t) {
        return t == 3;
    }

    public static boolean isOpenTile(byte t) {
        return t == 0 || t == 5;
    }

    public static boolean isMudTile(byte t) {
        return t == 4;
    }

    public static boolean isDigitCode(byte t) {
        return t >= 48 && t <= 57;
    }

    /** The colour of the gates that stand on tile 12. */
    public static byte gateColor(byte t) {
        // Tile 12 gives colour 1.
        return (byte) (t - 11);
    }

    // ── objects ────────────────────────────────────────────────────

    private byte linkOf(GameObject o) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == o) {
                // An object's link is -1 - its slot, so slot 0 gives -1 and slot 126 gives -127;
                // with 127 slots every link fits a byte and is negative, which keeps it apart from
                // tiles. 0 means the object is not in the room.
                return (byte) (-1 - i);
            }
        }
        return 0;
    }

    public GameObject objectAt(byte link) {
        return objects[-1 - link];
    }

    public GameObject firstObjectAt(int x, int y) {
        int c = cellIndex(x, y);
        return c < 0 || cells[c] >= 0 ? null : objectAt(cells[c]);
    }

    public Unit unitAt(int x, int y, int type, int color) {
        for (GameObject o = firstObjectAt(x, y); o != null; o = o.nextInCell()) {
            // A negative type or colour matches any.
            if (o instanceof Unit && (type < 0 || o.type == type) && (color < 0 || ((Unit) o).colorId == color)) {
                return (Unit) o;
            }
        }
        return null;
    }

    public Unit actorAt(int x, int y) {
        return unitAt(x, y, -1, -1);
    }

    /** Puts a new object in the room: its cell, the draw list, then it starts. */
    public void placeObject(GameObject o) {
        if (clearing) {
            return;
        }
        // When all 127 slots are taken, the object is not placed at all.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                objects[i] = o;
                chain(o);
                insertObject(o, null, first);
                // The object is started only after it stands in its cell and in the draw list.
                o.activate();
                return;
            }
        }
    }

    public void removeObject(GameObject o) {
        byte link = linkOf(o);
        if (link == 0) {
            return;
        }
        // It is unchained at its current position before its slot is freed, because unchain needs
        // its link.
        unchain(o, o.position);
        unlinkObject(o);
        objects[-1 - link] = null;
        o.deactivate();
    }

    public void onObjectMoved(GameObject o, long old) {
        int x = toCell(xOf(old));
        int y = toCell(yOf(old));
        // The cell chains change only when the object crosses a cell boundary. The old cell is
        // left before the new one is entered.
        if (x != o.getGridX() || y != o.getGridY()) {
            unchain(o, old);
            o.onTileLeave(x, y);
            chain(o);
            o.onTileEnter(o.getGridX(), o.getGridY());
        }
    }

    private void chain(GameObject o) {
        int c = cellIndex(o.getGridX(), o.getGridY());
        // The object goes to the head of the cell's chain. It takes over what the cell held
        // before, tile or link, so nothing in the chain is lost.
        o.cellLink = c < 0 ? 0 : cells[c];
        if (c >= 0) {
            cells[c] = linkOf(o);
        }
    }

    private void unchain(GameObject o, long at) {
        int c = cellIndex(toCell(xOf(at)), toCell(yOf(at)));
        byte link = linkOf(o);
        if (c < 0) {
            return;
        }
        // When o heads the chain, the cell takes o's successor. Otherwise the object whose
        // cellLink points at o is found and given that successor instead.
        if (cells[c] == link) {
            cells[c] = o.cellLink;
            return;
        }
        for (GameObject p = objectAt(cells[c]); p != null; p = p.nextInCell()) {
            if (p.cellLink == link) {
                p.cellLink = o.cellLink;
                return;
            }
        }
    }

    public void unlinkObject(GameObject o) {
        if (first == o) {
            first = o.next;
        }
        GameObject.link(o.prev, o.next);
        o.prev = null;
        o.next = null;
    }

    /** Puts o in the draw list by its sort key, looking from the neighbours it had. */
    public void insertObject(GameObject o, GameObject before, GameObject after) {
        int key = o.getSortKey();
        // The walk starts from the old neighbours, which makes a small change of sort key cost
        // only a few steps. Ties stay where they are.
        while (before != null && before.getSortKey() > key) {
            after = before;
            before = before.prev;
        }
        while (after != null && after.getSortKey() < key) {
            before = after;
            after = after.next;
        }
        // With nothing sorting before it, o becomes the head of the draw list.
        if (before == null) {
            first = o;
        }
        GameObject.link(before, o);
        GameObject.link(o, after);
    }

    /** A unit rides its pit down: it sinks, then is gone. */
    public void addRider(Unit unit) {
        // A unit already riding is not added a second time, and its 24 ticks are not restarted.
        if (!riders.contains(unit)) {
            unit.shockTicks = 24;
            riders.addElement(unit);
        }
    }

    public void removeRider(Unit unit) {
        riders.removeElement(unit);
        unit.onDestroy();
    }

    /** Every barracks of the group is on screen. */
    public boolean isGroupOnScreen(int group) {
        // Group -1 belongs to no group and counts as always on screen.
        for (int i = 0; i < objects.length && group != -1; i++) {
            if (objects[i] instanceof Barracks && ((Barracks) objects[i]).groupId == group && !objects[i].onScreen) {
                return false;
            }
        }
        return true;
    }

    // ── numbers ────────────────────────────────────────────────────

    public static int highWord(long v) {
        return (int) (v >>> 16) & 0xffff;
    }

    public static int lowWord(long v) {
        return (int) v & 0xffff;
    }

    public static int toWorldUnits(int px) {
        // 4096 world units make one pixel. toScreen shifts arithmetically, so negative values
        // round down.
        return px << 12;
    }

    public static int toScreen(int world) {
        return world >> 12;
    }

    public static int xOf(long p) {
        return (int) (p >> 32);
    }

    public static int yOf(long p) {
        return (int) (p & 0xFFFFFFFFL);
    }

    public static long packPoint(int x, int y) {
        // y is masked to 32 bits so a negative y cannot overwrite x. packPoint(1, -1) is
        // 0x1FFFFFFFF, which reads back as x 1 and y -1.
        return (long) x << 32 | y & 0xFFFFFFFFL;
    }

    public static long packPixels(int x, int y) {
        return packPoint(toWorldUnits(x), toWorldUnits(y));
    }

    public static long packTile(int x, int y) {
        return packPoint(cellToFixed(x), cellToFixed(y));
    }

    public static int toCell(int world) {
        return world / GameObject.CELL_SCALE;
    }

    /** The centre of a cell. */
    public static int cellToFixed(int cell) {
        // The + 32768 puts the point at the centre of the cell.
        return cell * GameObject.CELL_SCALE + 32768;
    }

    public static int mulFixed(int a, int b) {
        // 12-bit fixed point, with 4096 standing for 1.0: mulFixed(8192, 6144) = 12288, which is 2
        // times 1.5 = 3.
        return (int) ((long) a * b >> 12);
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int sinScaled(int degrees, int r) {
        return (int) (r * Math.sin(Math.toRadians(degrees)));
    }

    /** The direction of a vector in degrees, 0 right, 90 down. */
    public static int angleOf(long v) {
        int x = xOf(v) >> 8;
        int y = yOf(v) >> 8;
        int bestAngle = 0;
        long bestDot = Long.MIN_VALUE;
        // Every whole degree is tried, and the one with the largest dot product with the vector
        // wins. sin(a + 90) stands in for the cosine. A zero vector gives 0.
        for (int a = 0; a < 360; a++) {
            long dot = (long) x * sinScaled(a + 90, 4096) + (long) y * sinScaled(a, 4096);
            if (dot > bestDot) {
                bestDot = dot;
                bestAngle = a;
            }
        }
        return bestAngle;
    }

    public static long subtractPoints(long a, long b) {
        return packPoint(xOf(a) - xOf(b), yOf(a) - yOf(b));
    }

    public static long negatePoint(long p) {
        return packPoint(-xOf(p), -yOf(p));
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    public static int dirX(int dir) {
        return (dir & 2) != 0 ? 1 : (dir & 8) != 0 ? -1 : 0;
    }

    public static int dirY(int dir) {
        return (dir & 4) != 0 ? 1 : (dir & 1) != 0 ? -1 : 0;
    }

    public static int directionBits(int dx, int dy) {
        return (dx > 0 ? 2 : dx < 0 ? 8 : 0) | (dy > 0 ? 4 : dy < 0 ? 1 : 0);
    }

    /** The next direction clockwise; never 0. */
    public static int rotateDir(int dir) {
        // 1 (up) turns to 2, 4, 8 and back to 1, because 8 << 1 is 16, which masks to 0.
        int next = dir << 1 & 15;
        return next == 0 ? 1 : next;
    }

    public static boolean isSingleBit(int v) {
        return v != 0 && (v & v - 1) == 0;
    }

    /** The opposite direction: from the door back into the room. */
    public static int oppositeDir(int dir) {
        // Swaps up with down and right with left: 1 becomes 4, 2 becomes 8, 4 becomes 1, 8 becomes
        // 2.
        return (dir << 2 | dir >> 2) & 15;
    }

    /** A height as a whole level. */
    public static int variantOf(int variant) {
        return variant + 2048 >> 12;
    }

    // ── drawing ────────────────────────────────────────────────────

    public void paint(Graphics g, int width, int height) {
        // Drawing shares the lock with the frame loop and the key callbacks, so a frame is never
        // drawn halfway through an update.
        synchronized (this) {
            GameFlow.render(g);
        }
    }

    public void beginFrame(Graphics g) {
        graphics = g;
        if (GameFlow.canRedraw()) {
            roomDirty = true;
        }
        g.setClip(0, 0, view.getWidth(), view.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, view.getWidth(), view.getHeight());
        g.setFont(font);
    }

    /** The labels of the soft keys and of FIRE, at the bottom. */
    public void endFrame() {
        int h = font.getHeight();
        int y = view.getHeight() - h - 2;
        graphics.setColor(0x202020);
        graphics.fillRect(0, y - 2, view.getWidth(), h + 4);
        graphics.setColor(0xffffff);
        drawLabel(GameFlow.getSlotText(0), 2, y, Graphics.TOP | Graphics.LEFT);
        drawLabel(GameFlow.getSlotText(1), view.getWidth() - 2, y, Graphics.TOP | Graphics.RIGHT);
        drawLabel(GameFlow.getSlotText(3), view.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
        // A forced redraw lasts for one drawn frame only.
        forceRedraw = false;
    }

    private void drawLabel(String text, int x, int y, int anchor) {
        if (text != null) {
            graphics.drawString(text, x, y, anchor);
        }
    }

    public void drawSplash() {
        int w = view.getWidth();
        graphics.setColor(0xffe040);
        graphics.drawString(getText(102), w / 2, view.getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0x808080);
        // The bar fills as the splash's 2500 ms run down: with 1250 left, it is half the width.
        graphics.fillRect(20, view.getHeight() / 2, (w - 40) * (2500 - Math.max(0, GameFlow.getRemaining())) / 2500, 4);
    }

    /** Menus and questions: a title, a line of facts, the items with the cursor. */
    private void drawMenu(int title, String facts) {
        int w = view.getWidth();
        int h = font.getHeight() + 4;
        graphics.setColor(0xffe040);
        graphics.drawString(getText(title), w / 2, 4, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xc0c0c0);
        drawLabel(facts, w / 2, 4 + h, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < GameFlow.getQueueCount(); i++) {
            int y = 8 + h * (i + 2);
            graphics.setColor(i == GameFlow.getCursor() ? 0x4060a0 : 0);
            graphics.fillRect(10, y - 2, w - 20, h);
            graphics.setColor(0xffffff);
            graphics.drawString(GameFlow.getStringAt(i), w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Text screens: the scroller's page. */
    private void drawTextScreen() {
        graphics.setColor(0xffffff);
        graphics.translate(4, 8);
        scroller.paint(graphics);
        graphics.translate(-4, -8);
    }

    private void drawOptions() {
        drawMenu(110, null);
        graphics.drawString("< " + getText(90 + difficulty) + " >", view.getWidth() / 2, view.getHeight() / 3,
                Graphics.TOP | Graphics.HCENTER);
    }

    private String facts() {
        return "Score " + score + "  Best " + best;
    }

    /** Play: the room, the objects in draw order, their marks, the HUD and the message or the pause. */
    public void drawFlowState22() {
        int w = view.getWidth();
        int top = font.getHeight() + 2;
        int left = (w - 128) / 2;
        // The + 64 and + 53 put the camera at the centre of the 128 by 107 window.
        int dx = left - toScreen(xOf(camera)) + 64;
        int dy = top - toScreen(yOf(camera)) + 53;
        if (roomDirty) {
            Graphics g = roomImage.getGraphics();
            roomDirty = false;
            g.setColor(0);
            g.fillRect(0, 0, roomImage.getWidth(), roomImage.getHeight());
            for (int y = 0; y < ROOM_HEIGHT; y++) {
                for (int x = 0; x < ROOM_WIDTH; x++) {
                    drawTile(g, x, y);
                }
            }
        }
        graphics.setClip(left, top, 128, 107);
        graphics.translate(dx, dy);
        // Drawn 32 pixels up, which cancels the image's top margin.
        graphics.drawImage(roomImage, 0, -32, Graphics.TOP | Graphics.LEFT);
        for (GameObject o = first; o != null; o = o.next) {
            if (o.active && o.onScreen) {
                o.draw();
            }
        }
        for (GameObject o = first; o != null; o = o.next) {
            if (o instanceof Unit) {
                ((Unit) o).paint(graphics);
            }
        }
        graphics.translate(-dx, -dy);
        graphics.setClip(0, 0, w, view.getHeight());
        graphics.setColor(0xffffff);
        graphics.drawString("S" + score + " G" + gold + " E" + energy + " L" + lives, 2, 0,
                Graphics.TOP | Graphics.LEFT);
        // A message is shown in place of the pause notice when both apply.
        String text = activeMessage != -1 ? getText(activeMessage) : player.state == 27 ? getText(122) : null;
        if (text != null) {
            int y = top + 110;
            graphics.setColor(0x203060);
            graphics.fillRect(4, y, w - 8, font.getHeight() * 3 + 4);
            graphics.setColor(0xffffff);
            for (int s = 0; s < text.length(); y += font.getHeight()) {
                int n = measureChars(0, w - 12, text, s);
                graphics.drawString(text.substring(s, s + n).trim(), 6, y + 2, Graphics.TOP | Graphics.LEFT);
                s += n;
            }
        }
    }

    private void drawTile(Graphics g, int x, int y) {
        if (cellIndex(x, y) < 0) {
            return;
        }
        byte tile = tileAt(x, y);
        int level = tileLevel(tile) % 2; // walls and rubble are drawn flat
        int top = (y - level) * 16 + 32;
        g.setColor(TILE_COLORS[tile]);
        g.fillRect(x * 16, top, 16, 16);
        if (level > 0) {
            // Halving each channel darkens the side. The mask stops bits from one channel sliding
            // into the next.
            g.setColor(TILE_COLORS[tile] >> 1 & 0x7f7f7f);
            g.fillRect(x * 16, top + 16, 16, level * 16);
        }
        if (tile == 47 || isDigitCode(tile)) {
            g.setColor(0xffffff);
            g.drawChar((char) tile, x * 16 + 8, top + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static int spriteColor(int id) {
        // The | 0x404040 keeps every channel at 0x40 or more, so no blank is drawn black on the
        // black ground.
        return 0x404040 | id * 0x9E3779B1 & 0xbfbfbf;
    }

    private void drawBlank(int id, int x, int y, int w, int h) {
        graphics.setColor(spriteColor(id));
        graphics.fillRect(x - w / 2, y - h / 2, w, h);
    }

    private int sizeOf(GameObject o) {
        int size = o.getHalfWidth() >> 12;
        return size > 2 ? size : 8;
    }

    public void drawSprite(GameObject o, int id, int frame, int a, int b, int x, int y) {
        drawBlank(id, x, y, sizeOf(o), 6);
    }

    public void drawAnimated(GameObject o, int anim, int elapsed) {
        int size = 12 - elapsed / 80;
        drawBlank(anim, o.getScreenX(), o.getScreenY(), size, size);
    }

    public void showEmote(GameObject o, int id, int frame) {
        drawBlank(id + frame, o.getScreenX(), o.getScreenY() - 4, sizeOf(o) / 2 + 2, 4);
    }

    /** A unit: its box, with a dark edge on the side it faces. */
    public void playAnim(Unit u, int anim, int frame, int offset, int time) {
        int w = u.getHalfWidth() >> 12;
        int h = u.getHalfHeight() >> 12;
        int x = u.getScreenX();
        int y = u.getScreenY();
        drawBlank(anim, x, y, w, h);
        graphics.setColor(0);
        graphics.fillRect(u.lastMoveMask == 2 ? x + w / 2 - 2 : x - w / 2, y - h / 2, 2, h);
    }

    /** The barracks' door, open as far as its progress. */
    public void drawBarracksDoor(GameObject o, int fromAnim, int fromFrame, int toAnim, int toFrame) {
        int h = 16 * ((Barracks) o).progress / 24;
        drawBlank(fromAnim, o.getScreenX(), o.getScreenY() + 8 - h / 2, 16, h);
    }

    public void drawSpark(GameObject o) {
        drawBlank(11, o.getScreenX(), o.getScreenY(), 6, 2);
        drawBlank(11, o.getScreenX(), o.getScreenY(), 2, 6);
    }

    public void drawPit(Unit u) {
        playAnim(u, 60 + u.type, 0, -1, 0);
    }

    public void drawBlock(Unit u) {
        playAnim(u, 60 + u.type, 0, -1, 0);
    }

    public void drawPlate(Unit u) {
        drawBlank(60 + u.type, u.getScreenX(), u.getScreenY() + 6, u.getHalfWidth() >> 12, 2);
    }

    public int frameCount(int anim) {
        return anim == 11 || anim == 12 ? 12 : 4;
    }

    /** The handle of a line is its height. */
    public int measureLine(int previous, String text, int start, int fontHeight, int maxWidth) {
        return fontHeight > 0 ? fontHeight : font.getHeight();
    }

    public int lineAdvance(int handle) {
        return handle;
    }

    /** How many characters from start fit in width, broken after a space where it can. */
    public int measureChars(int handle, int width, String text, int start) {
        int end = start;
        int fit = start;
        // The loop stops at the first character that would pass width. fit keeps the position just
        // after the last space.
        while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width) {
            if (text.charAt(end++) == ' ') {
                fit = end;
            }
        }
        if (end >= text.length()) {
            return text.length() - start;
        }
        // A line is broken after its last space, or cut at the width when it has none. It is never
        // shorter than one character, so callers always move on. With "ab cd" fitting only up to
        // "ab c", 3 characters are returned.
        return (fit > start ? fit : Math.max(end, start + 1)) - start;
    }

    public void drawText(Graphics g, String text, int offset, int y, short[] lines, int topLine, int count,
            int lineHeight, int maxWidth, int anchor) {
        int x = (anchor & Graphics.HCENTER) != 0 ? maxWidth / 2 : 0;
        for (int i = topLine; i < topLine + count; i++) {
            g.drawString(text.substring(offset, offset + lines[i]).trim(), x, y, anchor);
            offset += lines[i];
            y += lineHeight;
        }
    }

    public void setClipPosition(long box) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        graphics.clipRect(0, 0, xOf(box), yOf(box));
    }

    public void restoreClip() {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    // ── the screens of the flow states ─────────────────────────────

    public void drawFlowState5() {
        drawTextScreen();
    }

    public void drawFlowState6() {
        drawTextScreen();
    }

    public void drawFlowState7() {
        drawMenu(107, null);
    }

    public void drawFlowState8() {
        drawMenu(108, null);
    }

    public void drawFlowState10() {
        drawOptions();
    }

    public void drawFlowState12() {
        drawTextScreen();
    }

    public void drawFlowState23() {
        drawMenu(levelDone ? 124 : 123, facts());
    }

    public void drawFlowState27() {
        drawTextScreen();
    }

    public void drawFlowState28() {
        drawMenu(128, "Level " + hallDoor);
    }

    public void drawFlowState29() {
        drawMenu(129, facts());
    }

    public void drawFlowState30() {
        drawOptions();
    }

    public void drawFlowState32() {
        drawTextScreen();
    }

    public void drawFlowState33() {
        drawMenu(133, facts());
    }

    public void drawFlowState39() {
        String keys = "";
        for (int i = 0; i < 10; i++) {
            keys += hasItem(i) ? " " + i : "";
        }
        drawMenu(139, "Score " + score + "  Gold " + gold + "  Keys" + keys);
    }

    // States that no table leads to have no screen.
    public void drawFlowState1() {
    }

    public void drawFlowState3() {
    }

    public void drawFlowState4() {
    }

    public void drawFlowState9() {
    }

    public void drawFlowState11() {
    }

    public void drawFlowState13() {
    }

    public void drawFlowState14() {
    }

    public void drawFlowState15() {
    }

    public void drawFlowState16() {
    }

    public void drawFlowState17() {
    }

    public void drawFlowState18() {
    }

    public void drawFlowState19() {
    }

    public void drawFlowState20() {
    }

    public void drawFlowState21() {
    }

    public void drawFlowState24() {
    }

    public void drawFlowState25() {
    }

    public void drawFlowState26() {
    }

    public void drawFlowState31() {
    }

    public void drawFlowState34() {
    }

    public void drawFlowState35() {
    }

    public void drawFlowState36() {
    }

    public void drawFlowState37() {
    }

    public void drawFlowState38() {
    }
}
