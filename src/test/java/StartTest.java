/*
 * Checks the start-up flow: the splash screen in state 2, then the main menu in state 7, with its
 * item list and soft-key labels read through GameFlow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theSplashShowsThenTheMainMenuWithItsItemsAndKeys() {
        Emulator.start();
        assertEquals(2, Emulator.state());
        // Waits up to 4000 for the splash to hand over to the menu state on its own.
        assertTrue(Emulator.waitState(7, 4000));
        String[] items = new String[GameFlow.getQueueCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = GameFlow.getStringAt(i);
        }
        assertArrayEquals(new String[] { "Options", "New game", "Help" }, items);
        // Soft-key slot 3 carries "Select" and slot 1 carries "Back".
        assertEquals("Select", GameFlow.getSlotText(3));
        assertEquals("Back", GameFlow.getSlotText(1));
    }

    @Test
    public void fireSkipsTheSplash() {
        Emulator.start();
        // FIRE skips the splash wait and goes straight to state 7.
        Emulator.press(Emulator.FIRE);
        assertEquals(7, Emulator.state());
    }
}
