/*
 * Drives the main menu of the running game through GameDriver, one JVM-wide MIDlet shared by all
 * tests. Each test starts from state 6 with menu screen 0, picks entries by writing menuIndex and
 * pressing *, and waits on gameState/menuScreen for the sub-screen to open. It then checks that #
 * brings it back to 6/0, so the next test finds the same starting point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private GameScreen screen;

    /**
     * The MIDlet is booted once and kept, so this waits for the main menu rather than assuming a
     * fresh start.
     */
    @Before
    public void mainMenu() throws Exception {
        screen = GameDriver.boot();
        GameDriver.waitForState(6, 0);
    }

    private int menuIndex() throws Exception {
        return GameDriver.getInt(screen, "menuIndex");
    }

    /**
     * Writing menuIndex directly skips the cursor keys; * then acts on that entry.
     */
    private void open(int entry) throws Exception {
        GameDriver.set(screen, "menuIndex", Integer.valueOf(entry));
        GameDriver.press(GameDriver.KEY_STAR);
    }

    @Test
    public void splashLeadsToMainMenu() throws Exception {
        assertNotNull("the splash loads the title logo", GameDriver.get(screen, "titleLogo"));
        assertNotNull(GameDriver.get(screen, "menuBackground"));
    }

    @Test
    public void keysFourAndSixCycleTheFiveEntries() throws Exception {
        // Five entries wrap around: four presses of 6 go 0→1→2→3→4, a fifth goes back to 0, and 4
        // from 0 wraps to 4, then 3.
        GameDriver.set(screen, "menuIndex", Integer.valueOf(0));
        for (int expected = 1; expected <= 4; expected++) {
            GameDriver.press('6');
            assertEquals(expected, menuIndex());
        }
        GameDriver.press('6');
        assertEquals(0, menuIndex());
        GameDriver.press('4');
        assertEquals(4, menuIndex());
        GameDriver.press('4');
        assertEquals(3, menuIndex());
    }

    @Test
    public void optionsToggleSoundAndTheRecordStoreKeepsIt() throws Exception {
        open(1);
        GameDriver.waitForState(6, 1);
        // Two toggles leave the stored setting as it was before the test, so later tests see the
        // original sound state.
        for (int i = 0; i < 2; i++) {
            boolean before = screen.soundOn;
            GameDriver.press(GameDriver.KEY_STAR);
            assertEquals(!before, screen.soundOn);
            // A freshly built GameScreen reads the setting from the in-memory record store, which
            // proves the toggle was written there.
            assertEquals("a new screen reads the stored setting", !before, new GameScreen(GameDriver.midlet).soundOn);
        }
        GameDriver.press(GameDriver.KEY_POUND);
        GameDriver.waitForState(6, 0);
    }

    @Test
    public void helpAndAboutOpenAndPoundReturns() throws Exception {
        open(2);
        GameDriver.waitForState(6, 2);
        GameDriver.press(GameDriver.KEY_POUND);
        GameDriver.waitForState(6, 0);
        open(3);
        GameDriver.waitForState(6, 3);
        GameDriver.press(GameDriver.KEY_POUND);
        GameDriver.waitForState(6, 0);
    }
}
