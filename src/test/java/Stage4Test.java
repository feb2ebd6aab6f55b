import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Stage 4, side-scrolling to the last boss, through the real MIDlet. */
public class Stage4Test {

    private GameScreen screen;
    private Player player;

    @Before
    public void stageFour() throws Exception {
        player = GameDriver.startStage(4);
        screen = GameDriver.screen;
    }

    @Test
    public void theMapLoadsAndThePlayerLandsAndWalks() throws Exception {
        assertEquals(3, GameDriver.gameState());
        assertEquals("turrets", 4, GameDriver.getInt(screen, "platformIndex"));
        assertEquals("big turrets", 5, GameDriver.getInt(screen, "springIndex"));
        assertEquals("enemies", 5, GameDriver.getInt(screen, "enemyIndex"));
        assertEquals("drones", 14, GameDriver.getInt(screen, "sawIndex"));
        assertEquals(32, screen.sprites.length);
        GameDriver.placeOnGround(player, player.col);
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
    public void theHazardOnTheGroundKillsWhereItIsAndIsJumped() throws Exception {
        GameDriver.placeOnGround(player, 128);
        GameDriver.hold('6', "the walk into the hazard", new GameDriver.Condition() {
            public boolean holds() {
                return player.dead || player.col > 150;
            }
        });
        assertTrue(player.dead);
        assertTrue("hit at the hazard, columns 140 to 148: " + player.col, player.col >= 138 && player.col <= 148);
        GameDriver.waitFor("the player back", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return !player.dead && player.spawnIndex == 30;
            }
        });

        GameDriver.placeOnGround(player, 128);
        GameDriver.hold('6', "the run-up", new GameDriver.Condition() {
            public boolean holds() {
                return player.col >= 137;
            }
        });
        GameDriver.press('5');
        GameDriver.hold('6', "the jump over the hazard", new GameDriver.Condition() {
            public boolean holds() {
                return player.dead || (player.col > 150 && !player.attacking);
            }
        });
        assertFalse(player.dead);
        assertEquals(4, player.row);
    }

    @Test
    public void theEndOfTheLevelBringsTheBossAndBeatingItShowsTheEndScreen() throws Exception {
        player.lifeCount = 9;
        GameDriver.placeOnGround(player, 478);
        GameDriver.hold('6', "the boss", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return screen.bossActive && GameDriver.boss(0) != null;
            }
        });
        final Stage boss = GameDriver.boss(0);
        GameDriver.hold('6', "the player in reach of the boss", new GameDriver.Condition() {
            public boolean holds() {
                return player.col >= 495;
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
        assertTrue(screen.score >= score + 10000);
        GameDriver.waitFor("the end screen", 30000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.gameState() == 4;
            }
        });
        assertTrue("the beaten boss is left at column 507", player.col >= 507);
    }
}
