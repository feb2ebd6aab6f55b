import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Stage 3, side-scrolling, through the real MIDlet. */
public class Stage3Test {

    private GameScreen screen;
    private Player player;

    @Before
    public void stageThree() throws Exception {
        player = GameDriver.startStage(3);
        screen = GameDriver.screen;
    }

    @Test
    public void theMapLoadsAndThePlayerLandsAndWalks() throws Exception {
        assertEquals(3, GameDriver.gameState());
        assertEquals("turrets", 2, GameDriver.getInt(screen, "platformIndex"));
        assertEquals("big turrets", 1, GameDriver.getInt(screen, "springIndex"));
        assertEquals("enemies", 4, GameDriver.getInt(screen, "enemyIndex"));
        assertEquals("drones", 5, GameDriver.getInt(screen, "sawIndex"));
        assertEquals(16, screen.sprites.length);
        GameDriver.waitFor("the player on the ground", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return player.row == 4 && !screen.bombPending;
            }
        });
        final int start = player.col;
        GameDriver.hold('6', "a walk right", new GameDriver.Condition() {
            public boolean holds() {
                return player.col == start + 4;
            }
        });
        GameDriver.ticks(2);
        assertEquals(4, player.row);
        assertFalse(player.dead);
    }

    @Test
    public void theEndOfTheLevelBringsTheBossAndBeatingItLeadsToStageFour() throws Exception {
        player.lifeCount = 9;
        GameDriver.placeOnGround(player, 316);
        GameDriver.hold('6', "the boss", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return screen.bossActive && GameDriver.boss(0) != null;
            }
        });
        final Stage boss = GameDriver.boss(0);
        GameDriver.hold('6', "the player in reach of the boss", new GameDriver.Condition() {
            public boolean holds() {
                return player.col >= 335;
            }
        });
        int score = screen.score;
        boss.duration = 500;
        GameDriver.waitFor("the boss beaten by the area shot", 30000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                if (!boss.blocked && !screen.shotActive && !player.dead) {
                    GameDriver.areaShot();
                }
                GameDriver.ticks(1);
                return boss.blocked;
            }
        });
        assertTrue(screen.score >= score + 8000);
        GameDriver.waitFor("stage 4", 20000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return screen.stage == 4 && !screen.transitioning;
            }
        });
        assertEquals(3, GameDriver.gameState());
    }
}
