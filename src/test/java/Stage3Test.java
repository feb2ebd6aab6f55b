import static org.junit.Assert.assertEquals;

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
        GameDriver.assertMapObjects(3, 2, 5, 6);
        GameDriver.placeOnGround(player, player.col);
        GameDriver.assertWalksRight(player, 4);
    }

    @Test
    public void theEndOfTheLevelBringsTheBossAndBeatingItLeadsToStageFour() throws Exception {
        GameDriver.beatTheBoss(player, 316, 335, 8000);
        GameDriver.waitFor("stage 4", 20000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return screen.stage == 4 && !screen.transitioning;
            }
        });
        assertEquals(3, GameDriver.gameState());
    }
}
