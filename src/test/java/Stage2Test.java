/*
 * Plays stage 2 after a new game has been taken through the game's own stage change. Tests check
 * the loaded map, losing a life to an enemy, and the boss fight at the top of the climb. In that
 * fight the player is moved to the top by writing its position fields. A polling loop then walks
 * the player under the nearest unbeaten boss part while aiming up, because the player fires on its
 * own. Play ends when all three boss slots are null and the game moves on to stage 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Stage 2, the climb over water, through the real MIDlet. */
public class Stage2Test {

    private GameScreen screen;
    private Player player;

    @Before
    public void stageTwo() throws Exception {
        player = GameDriver.startStage(2);
        screen = GameDriver.screen;
    }

    @Test
    public void theMapLoadsAndThePlayerStandsAndWalks() throws Exception {
        // Counts of 6 turrets, 6 big turrets, 3 enemies and 10 drones mean indices 5, 5, 2 and 9,
        // and 25 sprites in all.
        GameDriver.assertMapObjects(6, 6, 3, 10);
        assertEquals(4, player.col);
        assertEquals(4, player.row);
        GameDriver.ticks(5);
        assertEquals("standing on the first floor", 4, player.row);
        // The cell the player stands in must be free for the player to stand and walk there.
        assertTrue(player.isFreeCell(player.col, player.row, 2));
        GameDriver.assertWalksRight(player, 4);
    }

    @Test
    public void touchingAnEnemyCostsALifeAndPlayGoesOn() throws Exception {
        // The first spawned object is an enemy of kind 1; moving it onto the player's cell counts
        // as a touch.
        Actor enemy = screen.sprites[0];
        assertEquals(1, enemy.kind);
        enemy.tileX = player.col;
        enemy.tileY = player.row;
        GameDriver.waitFor("the touch", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return player.dead;
            }
        });
        GameDriver.waitFor("the player back", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return !player.dead;
            }
        });
        assertEquals(2, player.lifeCount);
        assertEquals(3, GameDriver.gameState());
        assertEquals(2, screen.stage);
    }

    @Test
    public void theTopOfTheClimbBringsTheBossAndBeatingItLeadsToStageThree() throws Exception {
        // Nine lives let the player die several times during the fight without the game ending.
        player.lifeCount = 9;
        // the player on the last floor below the top, the camera as high as it goes
        player.offsetY = 287;
        // prevCol and prevRow are given the same values as col and row, as placeOnGround does for
        // a placed player.
        player.col = 8;
        player.prevCol = 8;
        player.row = 316;
        player.prevRow = 316;
        GameDriver.ticks(2);
        GameDriver.press('5');
        GameDriver.waitFor("the boss", 10000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return screen.bossActive && GameDriver.boss(2) != null;
            }
        });
        // At the top, the camera offset has risen from the 287 set above to 316.
        assertEquals(316, player.offsetY);
        int score = screen.score;
        for (int i = 0; i < 3; i++) {
            GameDriver.boss(i).duration = 100;
        }
        // Each poll aims at the unbeaten part whose gridX is closest to the player's column. Once
        // none is left unbeaten, the fight is over only when all three boss slots have been
        // cleared.
        GameDriver.waitFor("the three parts shot down", 90000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                Stage target = null;
                for (int i = 0; i < 3; i++) {
                    Stage part = GameDriver.boss(i);
                    if (part != null && !part.blocked
                            && (target == null || Math.abs(part.gridX - player.col) < Math.abs(target.gridX - player.col))) {
                        target = part;
                    }
                }
                if (target == null) {
                    return GameDriver.boss(0) == null && GameDriver.boss(1) == null && GameDriver.boss(2) == null;
                }
                if (!player.dead) {
                    aimUpWalkingTo(target.gridX);
                }
                // ticks(0) still sleeps 40 ms, so each poll gives the game thread time to move.
                GameDriver.ticks(0);
                return false;
            }
        });
        // aimUpWalkingTo can leave 2 held down, so it is released here before the player lands.
        GameDriver.keyUp('2');
        // Three parts at 1333 points or more each make at least 3999 points.
        assertTrue(screen.score >= score + 3 * 1333);
        GameDriver.waitFor("the player on the floor", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return !player.dead && !player.attacking;
            }
        });
        GameDriver.press('5');
        GameDriver.waitForStage(3);
        assertEquals(3, GameDriver.gameState());
    }

    /** Walks, aiming up, until under the column; the player shoots by itself. */
    private void aimUpWalkingTo(int gridX) throws Exception {
        // Within one column of the target, the walk key is released while firing. Otherwise the
        // key is pressed when not firing or when the player faces the wrong way. While form is not
        // 0, 2 is held as well.
        int key = gridX > player.col ? '6' : '4';
        if (Math.abs(gridX - player.col) <= 1) {
            if (player.firing) {
                GameDriver.keyUp(key);
            }
        } else if (!player.firing || (key == '6') != player.movingRight) {
            GameDriver.keyDown(key);
        }
        if (player.form != 0) {
            GameDriver.keyDown('2');
        }
    }
}
