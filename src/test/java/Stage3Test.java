import static org.junit.Assert.assertEquals;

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
        GameDriver.assertMapObjects(3, 2, 5, 6);
        GameDriver.placeOnGround(player, player.col);
        GameDriver.assertWalksRight(player, 4);
    }

    @Test
    public void theEndOfTheLevelBringsTheBossAndBeatingItLeadsToStageFour() throws Exception {
        GameDriver.beatTheBoss(player, 316, 335, 8000);
        GameDriver.waitForStage(4);
        assertEquals(3, GameDriver.gameState());
    }
}
