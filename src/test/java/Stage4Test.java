/*
 * Checks stage 4 end to end through GameDriver, which steps the real game and feeds it keys.
 * Before each test, stageFour starts the stage and keeps the player and the driver's screen in
 * fields. The tests hold or press keys until a polled condition holds, then assert on the player's
 * column, row and death flag. The last test writes one shot's boxes straight into the player's
 * arrays and calls the private checkBulletHits by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** Stage 4, side-scrolling to the last boss, through the real MIDlet. */
public class Stage4Test {

    private GameScreen screen;
    private Player player;

    @Before
    public void stageFour() throws Exception {
        // screen is read only after startStage returns, so each test works on the freshly started
        // stage.
        player = GameDriver.startStage(4);
        screen = GameDriver.screen;
    }

    @Test
    public void theMapLoadsAndThePlayerLandsAndWalks() throws Exception {
        GameDriver.assertMapObjects(5, 6, 6, 15);
        GameDriver.placeOnGround(player, player.col);
        GameDriver.assertWalksRight(player, 4);
    }

    @Test
    public void theHazardOnTheGroundKillsWhereItIsAndIsJumped() throws Exception {
        // the stage's objects out of reach, so that only the hazard can hit
        for (int i = 0; i < screen.sprites.length; i++) {
            if (screen.sprites[i] != null) {
                // A tileY of 1000 puts every sprite far below the map.
                screen.sprites[i].tileY = 1000;
            }
        }
        GameDriver.placeOnGround(player, 128);
        GameDriver.hold('6', "the walk into the hazard", new GameDriver.Condition() {
            public boolean holds() {
                return player.dead || player.col > 150;
            }
        });
        assertTrue(player.dead);
        // The lower bound is two columns left of the hazard's first column, 140, as slack for
        // where the hit registers.
        assertTrue("hit at the hazard, columns 140 to 148: " + player.col, player.col >= 138 && player.col <= 148);
        GameDriver.waitFor("the player back", 10000, new GameDriver.Condition() {
            public boolean holds() {
                // The player counts as back only once alive again at spawn index 30.
                return !player.dead && player.spawnIndex == 30;
            }
        });

        GameDriver.placeOnGround(player, 128);
        GameDriver.hold('6', "the run-up", new GameDriver.Condition() {
            public boolean holds() {
                return player.col >= 137;
            }
        });
        // The jump starts at column 137 or later, just before the hazard's first column.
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
        GameDriver.beatTheBoss(player, 478, 495, 10000);
        GameDriver.waitFor("the end screen", 30000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.gameState() == 4;
            }
        });
        assertTrue("the beaten boss is left at column 507", player.col >= 507);
    }

    @Test
    public void aShotWhoseRightEdgeReachesTheBossArmHitsIt() throws Exception {
        player.lifeCount = 9;
        Stage boss = GameDriver.walkToTheBoss(player, 478, 495);
        // paused with no area shot in stock, so that the game stands still
        player.startDir = 0;
        GameDriver.press(GameDriver.KEY_STAR);
        GameDriver.waitForState(6, 4);
        GameDriver.ticks(2);
        boss.armAttack = true;
        boss.duration = 5000;
        // one shot, as syncBubbles boxes it, from 2 px left of the arm's box to 2 px into it and
        // from 4 px under its top to below it, so that only its top right corner is inside
        int left = boss.posX - 2;
        player.sprites[7][0] = 1;
        player.sprites[3][0] = left;
        player.sprites[1][0] = player.row;
        for (int corner = 0; corner < 4; corner++) {
            // Corners 1 and 2 form the right edge: with posX 100, the shot spans x 98 to 102 and y
            // from posY+4 to posY+10.
            player.bubbleX[corner][0] = corner == 1 || corner == 2 ? left + 4 : left;
            player.bubbleY[corner][0] = corner < 2 ? boss.posY + 4 : boss.posY + 10;
        }
        Method hits = GameScreen.class.getDeclaredMethod("checkBulletHits");
        hits.setAccessible(true);
        hits.invoke(screen);
        assertTrue("the arm hit: " + boss.duration, boss.duration < 5000);
        // A hit must also clear the shot's slot, which is set to 1 above.
        assertEquals(0, player.sprites[7][0]);
    }
}
