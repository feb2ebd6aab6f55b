/*
 * Plays stage 3, reached from a new game through two stage changes. Tests check the map counts,
 * landing and walking, beating the boss at the level's end, and a big turret's upward shot. The
 * other objects are moved to tileY 1000, so that a single turret can be watched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Stage 3, side-scrolling, through the real MIDlet. */
public class Stage3Test {

    private Player player;

    @Before
    public void stageThree() throws Exception {
        player = GameDriver.startStage(3);
    }

    @Test
    public void theMapLoadsAndThePlayerLandsAndWalks() throws Exception {
        // Counts of 3, 2, 5 and 6 mean 16 sprites in all.
        GameDriver.assertMapObjects(3, 2, 5, 6);
        GameDriver.placeOnGround(player, player.col);
        GameDriver.assertWalksRight(player, 4);
    }

    @Test
    public void theEndOfTheLevelBringsTheBossAndBeatingItLeadsToStageFour() throws Exception {
        // The walk starts at column 316 and needs column 335 to reach the boss; beating it must
        // bring at least 8000 points.
        GameDriver.beatTheBoss(player, 316, 335, 8000);
        GameDriver.waitForStage(4);
        assertEquals(3, GameDriver.gameState());
    }

    @Test
    public void aBigTurretShootsUpAtThePlayerAboveIt() throws Exception {
        GameScreen screen = GameDriver.screen;
        Actor turret = null;
        // the stage's objects out of reach, so that only one big turret fires
        for (int i = 0; i < screen.sprites.length; i++) {
            if (screen.sprites[i] != null) {
                if (turret == null && screen.sprites[i].kind == 5) {
                    turret = screen.sprites[i];
                }
                screen.sprites[i].tileY = 1000;
            }
        }
        GameDriver.placeOnGround(player, player.col);
        GameDriver.press('5');
        GameDriver.waitFor("the jump", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return player.row >= 6;
            }
        });
        // The turret goes two columns left of the player and down to tileY 0, while the jump holds
        // the player at row 6 or higher.
        turret.tileX = player.col - 2;
        turret.tileY = 0;
        final Actor shooter = turret;
        GameDriver.waitFor("the turret's shot", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return shooter.bulletState[3] == 1 && shooter.step >= 2;
            }
        });
        // bulletState[2] of 0 and bulletState[1] below posY show the shot going upward from the
        // turret.
        assertEquals(0, turret.bulletState[2]);
        assertTrue("the shot rises from the turret: " + turret.bulletState[1] + " " + turret.posY,
                turret.bulletState[1] < turret.posY);
    }
}
