/*
 * Drives the game's menus with Emulator key presses and checks the GameFlow state, cursor, option
 * selection and help scrolling after each step. Each test begins with Emulator.toMenu, which
 * reuses the running MIDlet or starts a new one, so state carries between tests through the static
 * game in Emulator. The last test ends the MIDlet, and the next call to Emulator.game starts a
 * fresh one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowTest {

    @Test
    public void menusMoveTheCursorSelectAndGoBack() {
        Emulator.toMenu();
        Emulator.cursor(0);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameFlow.getCursor());
        // From cursor 1, two UP presses give 0 and then 2, so the cursor wraps from the top item
        // to item 2.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(2, GameFlow.getCursor());
        Emulator.press(Emulator.FIRE);
        assertEquals(12, Emulator.state());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(7, Emulator.state());
        // With the cursor still on 2 after going back, RIGHT opens the same screen, state 12, that
        // FIRE did.
        Emulator.press(Emulator.RIGHT);
        assertEquals(12, Emulator.state());
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void theHelpScrollsDownAndUpAndStopsAtTheEnds() {
        Emulator.toMenu();
        Emulator.cursor(2);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, TextScroller.topLine);
        // Slot 3 reads "More" while text remains below, and is null once the help reaches its last
        // line.
        assertEquals("More", GameFlow.getSlotText(3));
        Emulator.press(Emulator.UP);
        assertEquals(0, TextScroller.topLine);
        int last = -1;
        // DOWN is pressed until topLine stops changing, at most 20 times, so last ends as the
        // bottom line.
        for (int i = 0; i < 20 && last != TextScroller.topLine; i++) {
            last = TextScroller.topLine;
            Emulator.press(Emulator.DOWN);
        }
        assertTrue(last > 0);
        assertNull(GameFlow.getSlotText(3));
        Emulator.press(Emulator.UP);
        assertTrue(TextScroller.topLine < last);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, TextScroller.topLine);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void theOptionStepsWrapsAndIsKeptWhenTheScreenOpensAgain() {
        Emulator.toMenu();
        Emulator.cursor(0);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, Emulator.state());
        int first = Emulator.game.getSelection();
        Emulator.press(Emulator.RIGHT);
        // The selection has three values: with first 0, RIGHT gives 1, and two LEFTs give 0 and
        // then 2.
        assertEquals((first + 1) % 3, Emulator.game.getSelection());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals((first + 2) % 3, Emulator.game.getSelection());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(7, Emulator.state());
        Emulator.press(Emulator.FIRE);
        assertEquals((first + 2) % 3, Emulator.game.getSelection());
        // The assertion below needs this FIRE to step the selection forward once more, from (first
        // + 2) % 3 back to first.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(first, Emulator.game.getSelection());
    }

    @Test
    public void theTextsOfANewGameLeadToPlayAndBackLeavesTheGameForTheMenu() {
        Emulator.toMenu();
        Emulator.cursor(1);
        Emulator.press(Emulator.FIRE);
        // A new game passes text screens 6 and 5 before play, state 22.
        assertEquals(6, Emulator.state());
        Emulator.press(Emulator.FIRE);
        assertEquals(5, Emulator.state());
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(22, Emulator.state());
        // SOFT_RIGHT in play opens state 33, and SOFT_RIGHT there returns to play.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(33, Emulator.state());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(22, Emulator.state());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.cursor(0);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, Emulator.state());
        assertNull(Emulator.game.player);
    }

    @Test
    public void exitInTheMainMenuEndsTheMidlet() {
        Main game = Emulator.game();
        Emulator.toMenu();
        // The first choice of state 8 after DOWN returns to the menu; the later choice with cursor
        // 0 ends the MIDlet.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(8, Emulator.state());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, Emulator.state());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.cursor(0);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.state());
        assertNotSame(game, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
