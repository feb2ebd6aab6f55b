import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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
}
