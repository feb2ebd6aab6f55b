import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Boots the real GameMIDlet in a headless MicroEmulator (one per JVM: surefire forks a JVM per
 * test class) and drives its GameScreen the way the phone's keypad does, while the game thread
 * runs at its own pace.
 */
final class GameDriver {

    static final int KEY_STAR = 42;
    static final int KEY_POUND = 35;

    static GameMIDlet midlet;
    static GameScreen screen;

    private GameDriver() {
    }

    static synchronized GameScreen boot() throws Exception {
        if (screen == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                            "--resizableDevice", "128", "128", "GameMIDlet"});
                }
            });
            host.setDaemon(true);
            host.start();
            waitFor("the game screen", 20000, new Condition() {
                public boolean holds() {
                    MIDlet current = MIDletBridge.getCurrentMIDlet();
                    return current instanceof GameMIDlet && Display.getDisplay(current).getCurrent() != null;
                }
            });
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        }
        return screen;
    }

    static MIDlet currentMIDlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** One press of a key on the keypad. */
    static void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds; fails after timeoutMs. */
    static void waitFor(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static int gameState() throws Exception {
        return getInt(screen, "gameState");
    }

    static void waitForState(final int gameState, final int menuScreen) throws Exception {
        waitFor("game state " + gameState + "/" + menuScreen, 20000, new Condition() {
            public boolean holds() throws Exception {
                return gameState() == gameState && getInt(screen, "menuScreen") == menuScreen;
            }
        });
    }

    /** A few game ticks (80 ms each), so that the game thread has finished the one under way. */
    static void ticks(int count) throws InterruptedException {
        Thread.sleep(80L * count + 40);
    }

    /** From wherever the game is, back to the main menu and into a new game on stage 1. */
    static Player newGame() throws Exception {
        boot();
        if (gameState() == 3) {
            press(KEY_STAR);
            ticks(2);
            set(screen, "menuIndex", Integer.valueOf(6));
            press(KEY_STAR);
        } else if (gameState() == 4) {
            press(KEY_STAR);
        }
        waitForState(6, 0);
        ticks(2);
        set(screen, "menuIndex", Integer.valueOf(0));
        press(KEY_STAR);
        waitFor("stage 1", 20000, new Condition() {
            public boolean holds() throws Exception {
                return gameState() == 3 && screen.player != null && screen.stage == 1
                        && screen.player.boundBottom != 0;
            }
        });
        return screen.player;
    }

    /** Holds a key down until the condition holds, then lets it go. */
    static void hold(int key, String what, Condition until) throws Exception {
        screen.keyPressed(key);
        try {
            waitFor(what, 10000, until);
        } finally {
            screen.keyReleased(key);
        }
    }

    static Stage boss(int index) throws Exception {
        Stage[] enemies = (Stage[]) get(screen, "enemies");
        return enemies == null ? null : enemies[index];
    }

    /** The colour (0xRRGGBB) of a pixel of the emulator's screen. */
    static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /**
     * A new game taken on to the given stage by the game's own stage change (nextStage), stage
     * after stage, each set off while the game is paused and once the images of the stage before
     * are released, as at the end of that stage.
     */
    static Player startStage(final int stage) throws Exception {
        Player player = newGame();
        int stock = player.startDir;
        for (int from = 1; from < stage; from++) {
            final int next = from + 1;
            player.startDir = 0;
            press(KEY_STAR);
            waitForState(6, 4);
            Method release = GameScreen.class.getDeclaredMethod("releaseStage" + from + "Images");
            release.setAccessible(true);
            release.invoke(screen);
            screen.transitioning = true;
            set(screen, "menuIndex", Integer.valueOf(5));
            press(KEY_STAR);
            waitFor("stage " + next, 20000, new Condition() {
                public boolean holds() throws Exception {
                    // the stage's objects are spawned on the first tick after it is set up
                    return screen.stage == next && !screen.transitioning && screen.sprites != null
                            && screen.sprites[0] != null && gameState() == 3;
                }
            });
        }
        player.startDir = (byte) stock;
        return player;
    }

    /**
     * Places the player on the ground of a side-scrolling stage, with the camera following, once
     * the player has landed where the stage starts.
     */
    static void placeOnGround(final Player player, int col) throws Exception {
        waitFor("the player on the ground", 5000, new Condition() {
            public boolean holds() {
                return player.row == 4 && !screen.bombPending;
            }
        });
        player.offsetX = col - 17;
        player.col = col;
        player.prevCol = col;
        player.row = 4;
        player.prevRow = 4;
    }

    /** Fires an area shot with *, which also pauses, and continues the game. */
    static void areaShot() throws Exception {
        press(KEY_STAR);
        waitForState(6, 4);
        ticks(1);
        set(screen, "menuIndex", Integer.valueOf(5));
        press(KEY_STAR);
    }
}
