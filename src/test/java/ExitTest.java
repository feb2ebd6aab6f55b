/*
 * Checks that the main menu's entry 4 ends the MIDlet: from state 6/0 it selects that entry with
 * *, then polls until the emulator's current MIDlet is no longer the booted one.
 */
import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        final GameScreen screen = GameDriver.boot();
        GameDriver.waitForState(6, 0);
        GameDriver.set(screen, "menuIndex", Integer.valueOf(4));
        GameDriver.press(GameDriver.KEY_STAR);
        GameDriver.waitFor("the MIDlet to end", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.currentMIDlet() != GameDriver.midlet;
            }
        });
    }
}
