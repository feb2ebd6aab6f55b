/*
 * Checks that pause-menu entry 7 ends the MIDlet: a new game is started, * opens the pause menu
 * (6/4), entry 7 is chosen with *, and the test polls until the MIDlet changes.
 */
import org.junit.Test;

public class QuitTest {

    @Test
    public void quitInThePauseMenuEndsTheMidlet() throws Exception {
        GameDriver.newGame();
        GameDriver.press(GameDriver.KEY_STAR);
        GameDriver.waitForState(6, 4);
        GameDriver.set(GameDriver.screen, "menuIndex", Integer.valueOf(7));
        GameDriver.press(GameDriver.KEY_STAR);
        GameDriver.waitFor("the MIDlet to end", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.currentMIDlet() != GameDriver.midlet;
            }
        });
    }
}
