import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.EventDispatcher;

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

    /**
     * Runs an action on MicroEmulator's event thread, where it delivers key events and paints the
     * screen, and waits until it is done.
     */
    static void onEventThread(final Runnable action) throws Exception {
        EventDispatcher dispatcher = (EventDispatcher) get(Display.getDisplay(midlet), "eventDispatcher");
        final CountDownLatch done = new CountDownLatch(1);
        dispatcher.put(new Runnable() {
            public void run() {
                try {
                    action.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not answer");
        }
    }

    static void keyDown(final int key) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                screen.keyPressed(key);
            }
        });
    }

    static void keyUp(final int key) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                screen.keyReleased(key);
            }
        });
    }

    /** One press of a key on the keypad. */
    static void press(int key) throws Exception {
        keyDown(key);
        keyUp(key);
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
        keyDown(key);
        try {
            waitFor(what, 10000, until);
        } finally {
            keyUp(key);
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
     * A new game taken on to the given stage through the game's own stage change, stage after
     * stage, as when each boss is beaten.
     */
    static Player startStage(int stage) throws Exception {
        Player player = newGame();
        for (int next = 2; next <= stage; next++) {
            nextStage(next);
        }
        return player;
    }

    /**
     * The game's own stage change, as when a boss is beaten: the fade, the release of the stage's
     * images and the set-up of the next one. Stage 2's exit scene shows its boss, so its images are
     * loaded first.
     */
    static void nextStage(final int next) throws Exception {
        if (next == 3) {
            Method load = GameScreen.class.getDeclaredMethod("loadStageImages");
            load.setAccessible(true);
            load.invoke(screen);
        }
        set(screen, "stageTransition", Boolean.TRUE);
        set(screen, "fadeState", Integer.valueOf(1));
        set(screen, "fadeStep", Integer.valueOf(1));
        set(screen, "transitionTimer", Integer.valueOf(0));
        screen.transitioning = true;
        waitForStage(next);
    }

    /** Waits until the stage change has set up the given stage and play goes on there. */
    static void waitForStage(final int next) throws Exception {
        waitFor("stage " + next, 15000, new Condition() {
            public boolean holds() throws Exception {
                // the stage's objects are spawned on the first tick after it is set up
                return screen.stage == next && !screen.transitioning && screen.sprites != null
                        && screen.sprites[0] != null && gameState() == 3;
            }
        });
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

    /** The stage's map is loaded, with as many objects of each kind as initStage expects. */
    static void assertMapObjects(int turrets, int bigTurrets, int enemies, int drones) throws Exception {
        assertEquals(3, gameState());
        // loadMap leaves each index at its count - 1
        assertEquals("turrets", turrets - 1, getInt(screen, "platformIndex"));
        assertEquals("big turrets", bigTurrets - 1, getInt(screen, "springIndex"));
        assertEquals("enemies", enemies - 1, getInt(screen, "enemyIndex"));
        assertEquals("drones", drones - 1, getInt(screen, "sawIndex"));
        assertEquals(turrets + bigTurrets + enemies + drones, screen.sprites.length);
    }

    /** Holds 6 while the player walks the given number of columns, still standing on the row. */
    static void assertWalksRight(final Player player, int columns) throws Exception {
        final int row = player.row;
        final int end = player.col + columns;
        hold('6', "a walk right", new Condition() {
            public boolean holds() {
                return player.col == end;
            }
        });
        ticks(2);
        assertEquals(row, player.row);
        assertFalse(player.dead);
    }

    /** From the given column, walks on to the level's end, where the boss comes, and into its reach. */
    static Stage walkToTheBoss(final Player player, int from, final int reach) throws Exception {
        placeOnGround(player, from);
        hold('6', "the boss", new Condition() {
            public boolean holds() throws Exception {
                return screen.bossActive && boss(0) != null;
            }
        });
        hold('6', "the player in reach of the boss", new Condition() {
            public boolean holds() {
                return player.col >= reach;
            }
        });
        return boss(0);
    }

    /**
     * With lives to spare, walks from the given column to the boss and beats it with area shots,
     * which must bring at least the given points.
     */
    static void beatTheBoss(Player player, int from, int reach, int points) throws Exception {
        player.lifeCount = 9;
        Stage boss = walkToTheBoss(player, from, reach);
        int score = screen.score;
        boss.duration = 500;
        areaShotsUntilBeaten(boss);
        assertTrue(screen.score >= score + points);
    }

    /** Fires area shots, each with its pause and continue, until the boss is beaten. */
    static void areaShotsUntilBeaten(final Stage boss) throws Exception {
        waitFor("the boss beaten by the area shot", 30000, new Condition() {
            public boolean holds() throws Exception {
                if (!boss.blocked && !screen.shotActive && !screen.player.dead) {
                    areaShot();
                }
                ticks(1);
                return boss.blocked;
            }
        });
    }
}
