/*
 * Runs a table-driven screen flow. The current state (0–39) and table 3's slot rows decide what
 * each state shows, which actions it offers, what keys do and where each action leads. Switching
 * state runs exitState on the old state and loadState on the new one. loadState runs the entry
 * effect, sets up a scroller or a selection range, fills the action queue and slot positions from
 * the state's bit mask, and arms an optional deadline. performAction checks a slot's condition,
 * runs its effect and follows its target through dispatchNext. render and updateFrame are the
 * per-frame calls. init must run first: it stores the game that the action, drawing and condition
 * calls use, and it enters state 2.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFlow {
    /**
     * Per-state bit masks filled by init. Bit i set means slot i is offered in that state, subject
     * to its condition. loadQueued walks these bits from the lowest upward.
     */
    private static long[] cellBits = new long[40];
    /**
     * Highlighted queue index kept separately for each state, so coming back to a state restores
     * its position. loadQueued clamps it to the queue length.
     */
    private static int[] stateCursors = new int[40];
    private static Main game;
    /**
     * Read by every time getter; scheduleDeadline syncs it before taking baseTick.
     */
    private static final Clock clock = new Clock(null);
    private static int state = 0;
    /**
     * Holds slot indexes for fixed positions, indexed by the table-1 position value of slots whose
     * value is not 2. -1 marks an empty position, as clearQueue sets.
     */
    private static int[] slotIds = new int[4];
    /**
     * Slot indexes whose table-1 position is 2, stored in mask-bit order. Only the first
     * queueCount entries are current.
     */
    private static int[] queue = new int[16];
    private static int queueCount;
    /**
     * Clock time when the current state was entered; getElapsed measures from it.
     */
    private static int baseTick;
    /**
     * Time after which updateFrame runs slot 22. Integer.MAX_VALUE means no deadline, because
     * getTime() > deadline can then never hold.
     */
    private static int deadline = Integer.MAX_VALUE;
    /**
     * dirty asks render to draw. forceRedraw collects forced requests until the next draw.
     * forcedLastFrame carries that request into the frame, so canRedraw reports it while the draw
     * callbacks run.
     */
    private static boolean dirty;
    private static boolean forceRedraw;
    private static boolean forcedLastFrame;
    private static TextScroller scroller;
    /**
     * Selection range for mode-2 states. It is 0 when the state has no range, and performAction
     * then skips the selection step.
     */
    private static int limit;
    private static int cursor;
    /**
     * Records whether the state's column-0 effect has run. It runs on the first updateFrame after
     * a render, or else in exitState.
     */
    private static boolean actionFired;
    private static boolean ready;
    /**
     * True while enterState swaps states. Any refreshState call made during the swap is ignored,
     * because loadState fills the queue itself.
     */
    private static boolean transitioning = false;

    public static final int getTime() {
        return clock.time;
    }

    /**
     * Ticks since the current state was entered.
     */
    public static final int getElapsed() {
        return getTime() - baseTick;
    }

    /**
     * Time left before the deadline. It goes negative once the deadline has passed.
     */
    public static final int getRemaining() {
        return deadline - getTime();
    }

    public static final int getState() {
        return state;
    }

    public static final Clock getClock() {
        return clock;
    }

    /**
     * Returns null when loadQueued put no slot at this position for the current state.
     */
    public static final String getSlotText(int slotIndex) {
        int slotId = slotIds[slotIndex];
        if (slotId == -1) {
            return null;
        }
        return game.getText(slotId);
    }

    /**
     * Runs the action of the slot stored at this position. An empty position (-1) does nothing.
     */
    public static final void clearSlot(int slotIndex) {
        int slotId = slotIds[slotIndex];
        if (slotId != -1) {
            performAction(slotId);
        }
    }

    public static final int getQueueCount() {
        return queueCount;
    }

    public static final int getCursor() {
        return stateCursors[state];
    }

    /**
     * Stores the cursor for the current state only and asks for a redraw that is not forced.
     */
    public static final void setCursor(int cursor) {
        stateCursors[state] = cursor;
        markDirty(false);
    }

    public static final String getStringAt(int i) {
        return game.getText(queue[i]);
    }

    /**
     * The force flag is sticky. Once requested, it stays set until render consumes it, so a later
     * non-forced call cannot cancel it.
     */
    public static final void markDirty(boolean force) {
        dirty = true;
        forceRedraw = forceRedraw || force;
    }

    /**
     * A state whose table-0 column 2 is non-zero draws every frame. Any other state waits for
     * markDirty or a forced redraw from the game.
     */
    public static final boolean canProceed() {
        boolean local = Main.tableValue(0, state, 2) != 0;
        if (dirty || local || game.isRedrawForced()) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean canRedraw() {
        if (forcedLastFrame || game.isRedrawForced()) {
            return true;
        } else {
            return false;
        }
    }

    public static final void tickClock() {
        clock.update();
    }

    public static final void advanceIfReady() {
        if (game.isReady()) {
            clock.advance();
        }
    }

    public static final void tickIfReady() {
        if (game.isReady()) {
            clock.tick();
        }
    }

    private static final void enterStateTwo() {
        enterState(2);
    }

    /**
     * Order matters. exitState runs the old state's effects and clears the queue while state still
     * names the old state; loadState then reads the new state's rows. Re-entering the same state
     * redraws without forcing.
     */
    private static final void enterState(int newState) {
        int oldState = state;
        transitioning = true;
        exitState();
        state = newState;
        loadState();
        transitioning = false;
        markDirty(oldState != newState);
    }

    /**
     * Column 3 of the state's table-0 row names a slot to run for key code 8. -1 means the state
     * has none.
     */
    private static final boolean tryConsumeAction() {
        int action = Main.tableValue(0, state, 3);
        if (action != -1) {
            performAction(action);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when the key was consumed. Key 8 first tries the state's table action, and the
     * cases below only run for it when that action is -1. So state 27's key-8 effect runs only if
     * its column 3 is -1.
     */
    public static final boolean handleKey(int keyCode) {
        if (keyCode == 8) {
            if (tryConsumeAction()) {
                return true;
            }
        }
        switch (state) {
            case 7:
                if (keyCode == 5) {
                    performAction(3);
                    return true;
                }
                break;
            case 10:
                switch (keyCode) {
                    case 2:
                        performAction(5);
                        return true;
                    case 5:
                        performAction(3);
                        return true;
                }
                break;
            case 12:
                if (keyCode == 2) {
                    performAction(6);
                    return true;
                }
                break;
            case 27:
                if (keyCode == 8) {
                    runEffect(22);
                    return true;
                }
                break;
            case 29:
                if (keyCode == 5) {
                    performAction(3);
                    return true;
                }
                break;
            case 30:
                switch (keyCode) {
                    case 2:
                        performAction(5);
                        return true;
                    case 5:
                        performAction(3);
                        return true;
                }
                break;
            case 32:
                if (keyCode == 2) {
                    performAction(6);
                    return true;
                }
                break;
            case 33:
                if (keyCode == 5) {
                    performAction(3);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Does nothing unless the game is ready. With a selection range, the cursor is stepped first.
     * Then the (state, slotIndex) row supplies condition, effect and target; a missing row gives 0
     * for all three, so nothing more happens. The target is followed only if the effect left the
     * state unchanged, so a state switch made inside the effect is not overridden.
     */
    public static final void performAction(int slotIndex) {
        if (game.isReady()) {
            if (limit > 0) {
                int old = cursor;
                cursor = game.stepSelection(cursor, limit, true);
                if (cursor != old) {
                    markDirty(false);
                    game.setSelection(cursor);
                }
            }
            int oldState = state;
            int condition = slotCondition(slotIndex);
            if (condition == 0 || checkCondition(condition)) {
                int effect = slotEffect(slotIndex);
                if (effect != 0) {
                    runEffect(effect);
                }
                if (oldState == state) {
                    int next = slotTarget(slotIndex);
                    dispatchNext(next);
                }
            }
        }
    }

    /**
     * Maps effect numbers from the tables to game callbacks. 0, 5, 6, 8, 15 and numbers outside
     * 1–25 do nothing.
     */
    private static final void runEffect(int effect) {
        switch (effect) {
            case 1:
                game.flowEffect1();
                break;
            case 2:
                game.flowEffect2();
                break;
            case 3:
                game.flowEffect3();
                break;
            case 4:
                game.flowEffect4();
                break;
            case 5:
            case 6:
                break;
            case 7:
                game.flowEffect7();
                // fall through
            case 8:
                break;
            case 9:
                game.flowEffect9();
                break;
            case 10:
                game.flowEffect10();
                break;
            case 11:
                game.flowEffect11();
                break;
            case 12:
                game.flowEffect12();
                break;
            case 13:
                game.flowEffect13();
                break;
            case 14:
                game.flowEffect14();
                // fall through
            case 15:
                break;
            case 16:
                game.flowEffect16();
                break;
            case 17:
                game.flowEffect17();
                break;
            case 18:
                game.flowEffect18();
                break;
            case 19:
                game.flowEffect19();
                break;
            case 20:
                game.flowEffect20();
                break;
            case 21:
                game.flowEffect21();
                break;
            case 22:
                game.flowEffect22();
                break;
            case 23:
                game.flowEffect23();
                break;
            case 24:
                game.flowEffect24();
                break;
            case 25:
                game.flowEffect25();
                break;
        }
    }

    /**
     * Runs the queued slot at the current state's cursor, which is what a target of -2 asks for.
     */
    public static final void replayAction() {
        if (game.isReady()) {
            int index = stateCursors[state];
            performAction(queue[index]);
        }
    }

    /**
     * Target codes: 0 and -3 stay in the state, -2 replays the highlighted entry, and -1 ends the
     * flow. Values of 40 and above pick table-2 groups, so 40 is row 0. Other values are entered
     * as states.
     */
    private static final void dispatchNext(int next) {
        if (next == 0 || next == -3) {
            return;
        }
        if (next == -2) {
            replayAction();
            return;
        }
        if (next == -1) {
            returnToStart();
            return;
        }
        if (next >= 40) {
            dispatchGroup(next);
        } else {
            enterState(next);
        }
    }

    /**
     * Goes back to state 0 without running exit or load effects. Only the queue and slot positions
     * are cleared before the game is told.
     */
    private static final void returnToStart() {
        state = 0;
        clearQueue();
        game.onFlowEnded();
    }

    /**
     * Row next-40 of table 2 holds a condition in column 0. When it holds, the effect in column 3
     * and the target in column 1 are used; otherwise columns 4 and 2 are used. For example, next
     * 43 reads row 3. The target can chain into another group.
     */
    private static final void dispatchGroup(int next) {
        int index = next - 40;
        boolean cond = checkCondition(Main.tableValue(2, index, 0));
        runEffect(Main.tableValue(2, index, cond ? 3 : 4));
        dispatchNext(Main.tableValue(2, index, cond ? 1 : 2));
    }

    /**
     * Condition 0 and unknown numbers are false here. performAction, loadQueued and
     * scheduleDeadline treat 0 as "no condition" before calling this, but dispatchGroup does not,
     * so a group with condition 0 takes its else columns.
     */
    private static final boolean checkCondition(int condition) {
        switch (condition) {
            case 1:
                return game.checkFlowCondition1();
            case 2:
                return game.checkFlowCondition2();
            case 3:
                return game.checkFlowCondition3();
            case 4:
                return game.checkFlowCondition4();
            case 5:
                return game.flowCondition5;
            default:
                return false;
        }
    }

    /**
     * The flags are cleared before the draw callbacks run, so a markDirty made while drawing
     * schedules another frame. States outside 1–39 still frame but draw nothing. Setting ready
     * after endFrame lets updateFrame fire the column-0 effect.
     */
    public static final void render(Graphics g) {
        if (game.isReady() && canProceed()) {
            dirty = false;
            forcedLastFrame = forceRedraw;
            forceRedraw = false;
            game.beginFrame(g);
            switch (state) {
                case 1:
                    game.drawFlowState1();
                    break;
                case 2:
                    game.drawSplash();
                    break;
                case 3:
                    game.drawFlowState3();
                    break;
                case 4:
                    game.drawFlowState4();
                    break;
                case 5:
                    game.drawFlowState5();
                    break;
                case 6:
                    game.drawFlowState6();
                    break;
                case 7:
                    game.drawFlowState7();
                    break;
                case 8:
                    game.drawFlowState8();
                    break;
                case 9:
                    game.drawFlowState9();
                    break;
                case 10:
                    game.drawFlowState10();
                    break;
                case 11:
                    game.drawFlowState11();
                    break;
                case 12:
                    game.drawFlowState12();
                    break;
                case 13:
                    game.drawFlowState13();
                    break;
                case 14:
                    game.drawFlowState14();
                    break;
                case 15:
                    game.drawFlowState15();
                    break;
                case 16:
                    game.drawFlowState16();
                    break;
                case 17:
                    game.drawFlowState17();
                    break;
                case 18:
                    game.drawFlowState18();
                    break;
                case 19:
                    game.drawFlowState19();
                    break;
                case 20:
                    game.drawFlowState20();
                    break;
                case 21:
                    game.drawFlowState21();
                    break;
                case 22:
                    game.drawFlowState22();
                    break;
                case 23:
                    game.drawFlowState23();
                    break;
                case 24:
                    game.drawFlowState24();
                    break;
                case 25:
                    game.drawFlowState25();
                    break;
                case 26:
                    game.drawFlowState26();
                    break;
                case 27:
                    game.drawFlowState27();
                    break;
                case 28:
                    game.drawFlowState28();
                    break;
                case 29:
                    game.drawFlowState29();
                    break;
                case 30:
                    game.drawFlowState30();
                    break;
                case 31:
                    game.drawFlowState31();
                    break;
                case 32:
                    game.drawFlowState32();
                    break;
                case 33:
                    game.drawFlowState33();
                    break;
                case 34:
                    game.drawFlowState34();
                    break;
                case 35:
                    game.drawFlowState35();
                    break;
                case 36:
                    game.drawFlowState36();
                    break;
                case 37:
                    game.drawFlowState37();
                    break;
                case 38:
                    game.drawFlowState38();
                    break;
                case 39:
                    game.drawFlowState39();
                    break;
            }
            game.endFrame();
            forcedLastFrame = false;
            ready = true;
        }
    }

    public static final void advanceClock() {
        clock.sync();
    }

    /**
     * Once the deadline has passed, slot 22 runs instead of this frame's usual work. Otherwise
     * column 6 runs every frame, column 0 runs once after the state's first render, and the
     * scroller takes input.
     */
    public static final void updateFrame() {
        if (getTime() > deadline) {
            performAction(22);
            return;
        }
        runEffect(Main.tableValue(0, state, 6));
        int effect = Main.tableValue(0, state, 0);
        if (ready && !actionFired && effect != 0) {
            actionFired = true;
            runEffect(effect);
        }
        if (scroller != null) {
            scroller.handleInput();
        }
    }

    /**
     * Re-evaluates slot conditions and rebuilds the queue and positions for the current state,
     * then forces a redraw.
     */
    public static final void refreshState() {
        if (!transitioning) {
            clearQueue();
            loadQueued();
            markDirty(true);
        }
    }

    /**
     * Resets the once-per-visit flags before the column-5 entry effect runs. Column 4 picks the
     * mode: 1 creates a scroller, and 2 takes a selection range from the game. In mode 2 a saved
     * selection past the end is clamped to the last item; for example, count 3 with selection 5
     * becomes 2.
     */
    private static final void loadState() {
        actionFired = false;
        ready = false;
        runEffect(Main.tableValue(0, state, 5));
        int mode = Main.tableValue(0, state, 4);
        if (mode == 1) {
            scroller = game.createScroller();
        } else if (mode == 2) {
            limit = game.getSelectionCount();
            cursor = game.getSelection();
            if (cursor >= limit) {
                cursor = limit - 1;
                game.setSelection(cursor);
            }
        }
        loadQueued();
        scheduleDeadline();
    }

    /**
     * If the column-0 effect has not fired during this visit, it fires now, so a visit that ends
     * through enterState runs it once. The column-7 exit effect follows, then the per-state input
     * and selection setup is dropped.
     */
    private static final void exitState() {
        int effect = Main.tableValue(0, state, 0);
        if (!actionFired && effect != 0) {
            runEffect(effect);
            actionFired = true;
        }
        runEffect(Main.tableValue(0, state, 7));
        scroller = null;
        limit = 0;
        cursor = 0;
        clearQueue();
    }

    /**
     * Linear search of table 3 for the first row matching the current state and slot. The same
     * slot number can therefore carry a different row in each state.
     */
    private static final int findSlot(int slotIndex) {
        int count = Main.tableRows(3);
        for (int i = 0; i < count; i++) {
            if (Main.tableValue(3, i, 0) == state && Main.tableValue(3, i, 1) == slotIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each of these three lookups repeats the search and returns 0 for a missing row, meaning no
     * target, no effect or no condition.
     */
    private static final int slotTarget(int slotIndex) {
        int index = findSlot(slotIndex);
        if (index == -1) return 0;
        return Main.tableValue(3, index, 2);
    }

    private static final int slotEffect(int slotIndex) {
        int index = findSlot(slotIndex);
        if (index == -1) return 0;
        return Main.tableValue(3, index, 3);
    }

    private static final int slotCondition(int slotIndex) {
        int index = findSlot(slotIndex);
        if (index == -1) return 0;
        return Main.tableValue(3, index, 4);
    }

    public static final void init(Main game, GameView display) {
        GameFlow.game = game;
        clearQueue();
        // Entry 0 keeps its default of 0, so state 0 offers no slots. The masks must be set before
        // enterStateTwo, because loading state 2 reads its mask.
        cellBits[1] = 0L;
        cellBits[2] = 0L;
        cellBits[3] = 0L;
        cellBits[4] = 0L;
        cellBits[5] = 4097L;
        cellBits[6] = 6145L;
        cellBits[7] = 622856L;
        cellBits[8] = 32774L;
        cellBits[9] = 0L;
        cellBits[10] = 32808L;
        cellBits[11] = 0L;
        cellBits[12] = 36928L;
        cellBits[13] = 0L;
        cellBits[14] = 0L;
        cellBits[15] = 0L;
        cellBits[16] = 0L;
        cellBits[17] = 0L;
        cellBits[18] = 0L;
        cellBits[19] = 0L;
        cellBits[20] = 0L;
        cellBits[21] = 0L;
        cellBits[22] = 41472L;
        cellBits[23] = 32774L;
        cellBits[24] = 0L;
        cellBits[25] = 0L;
        cellBits[26] = 0L;
        cellBits[27] = 4097L;
        cellBits[28] = 33808L;
        cellBits[29] = 688392L;
        cellBits[30] = 32808L;
        cellBits[31] = 0L;
        cellBits[32] = 36928L;
        cellBits[33] = 32774L;
        cellBits[34] = 0L;
        cellBits[35] = 0L;
        cellBits[36] = 0L;
        cellBits[37] = 0L;
        cellBits[38] = 0L;
        cellBits[39] = 8320L;
        enterStateTwo();
    }

    /**
     * Bit i of the mask stands for slot i, lowest bit first. For example, mask 5 (binary 101)
     * considers slots 0 and 2 and skips 1. A slot whose condition fails is left out. Afterwards a
     * saved cursor past the end is clamped to the last entry, which gives -1 when the queue is
     * empty.
     */
    private static final void loadQueued() {
        int slot = 0;
        long bits = cellBits[state];
        while (bits != 0L) {
            if (bits % 2L != 0L) {
                boolean cond = true;
                int required = slotCondition(slot);
                if (required != 0) {
                    cond = checkCondition(required);
                }
                if (cond) {
                    enqueue(slot);
                }
            }
            bits >>= 1;
            slot++;
        }
        int cursor = stateCursors[state];
        if (cursor > 0 && cursor > queueCount - 1) {
            stateCursors[state] = queueCount - 1;
        }
    }

    /**
     * Column 0 of the slot's table-1 row gives its position. Position 2 appends the slot to the
     * queue; any other value records it at that fixed position, replacing an earlier slot there.
     */
    public static final void enqueue(int slotIndex) {
        int slot = Main.tableValue(1, slotIndex, 0);
        if (slot == 2) {
            queue[queueCount++] = slotIndex;
        } else {
            slotIds[slot] = slotIndex;
        }
    }

    /**
     * Slot 22 of the state works as its timeout. If that slot's condition holds (or it has none)
     * and column 1 is positive, the deadline is column 1 ticks after entry. For example, entry at
     * 1000 with duration 500 makes updateFrame run slot 22 once the time exceeds 1500.
     */
    private static final void scheduleDeadline() {
        clock.sync();
        baseTick = getTime();
        int condition = slotCondition(22);
        boolean cond = true;
        if (condition != 0) {
            cond = checkCondition(condition);
        }
        if (cond) {
            int duration = Main.tableValue(0, state, 1);
            if (duration > 0) {
                deadline = baseTick + duration;
                return;
            }
        }
        deadline = Integer.MAX_VALUE;
    }

    /**
     * Only the count is reset. Old queue values stay in the array but lie beyond queueCount.
     */
    private static final void clearQueue() {
        queueCount = 0;
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }
    }
}
