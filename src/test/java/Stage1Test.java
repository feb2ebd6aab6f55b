/*
 * Plays stage 1 through the live GameScreen, starting each test from a fresh game on stage 1.
 * Tests move the player by holding keypad keys through GameDriver. They place projectiles, bonuses
 * and counters by writing fields directly, then poll until the game thread reacts, because the
 * game advances on its own ticks. The helpers projectile, shootDown and hitByProjectile build on
 * one another: a hit needs a live projectile, and the projectile is moved onto the player's cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Stage 1 and the play that all stages share, through the real MIDlet. */
public class Stage1Test {

    /** The colour of image sheet 6, where the HUD icons are cut from. */
    private static final int HUD_SHEET = 0xC87828;

    private GameScreen screen;
    private Player player;

    @Before
    public void newGame() throws Exception {
        player = GameDriver.newGame();
        screen = GameDriver.screen;
    }

    /** A live stage-1 projectile, once the game has spawned one. */
    private Actor projectile() throws Exception {
        // The anonymous Condition cannot assign a local variable, so the match is handed out
        // through this one-element array.
        final Actor[] found = new Actor[1];
        GameDriver.waitFor("a projectile", 10000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                Actor[] projectiles = (Actor[]) GameDriver.get(screen, "projectiles");
                for (int i = 0; i < projectiles.length; i++) {
                    // Only a live projectile beyond tile column 10 is returned; null and dead
                    // slots are skipped.
                    if (projectiles[i] != null && !projectiles[i].dead && projectiles[i].tileX > 10) {
                        found[0] = projectiles[i];
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private void toRow(final int row) throws Exception {
        // 8 is held when the target row is lower than the current one, and 2 otherwise; the key is
        // released as soon as the rows match. For example, from row 14 to 13, 8 is held.
        int key = row < player.row ? '8' : '2';
        GameDriver.hold(key, "row " + row, new GameDriver.Condition() {
            public boolean holds() {
                return player.row == row;
            }
        });
    }

    /** Brings the projectile in at the height of the player's shots and waits until they destroy it. */
    private void shootDown(final Actor projectile) throws Exception {
        // Setting tileY to row + 2 lines the projectile up with the shots; the test then only
        // waits for the game to mark it dead.
        projectile.tileY = player.row + 2;
        GameDriver.waitFor("the projectile destroyed", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return projectile.dead;
            }
        });
    }

    /** Puts a projectile on the player, as one that flies into them. */
    private void hitByProjectile() throws Exception {
        // The hit is set up only once spawnIndex reaches 30, the end of the blinking; a projectile
        // placed earlier would not be waited out.
        GameDriver.waitFor("the end of the blinking", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return player.spawnIndex == 30;
            }
        });
        Actor projectile = projectile();
        projectile.tileY = player.row + 2;
        // Giving the projectile the player's column and shot height makes the next tick register
        // the hit.
        projectile.tileX = player.col;
        GameDriver.waitFor("the hit", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return player.dead;
            }
        });
    }

    @Test
    public void newGameStartsOnTheFirstLedgeWithThreeLivesAndTheHud() throws Exception {
        assertEquals(1, screen.stage);
        assertEquals(3, player.lifeCount);
        assertEquals(1, player.col);
        assertEquals(14, player.row);
        // Ledge 0 starts under the player, at the same column and row, in state 1.
        assertEquals(player.col, screen.enemyPosX[0]);
        assertEquals(player.row, screen.enemyPosY[0]);
        assertEquals(1, screen.enemyState[0]);
        GameDriver.waitFor("the life icon of the HUD", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.pixel(4, 5) == HUD_SHEET;
            }
        });
    }

    @Test
    public void keysWalkChangeRowAndJumpAndThePlayerLandsAgain() throws Exception {
        GameDriver.hold('6', "a step right", new GameDriver.Condition() {
            public boolean holds() {
                return player.col == 3;
            }
        });
        // After the walk to column 3, the ledge's X follows the player, and after the step back it
        // is 2; rows 13 and 14 are then checked the same way.
        assertEquals("the ledge goes along", 3, screen.enemyPosX[0]);
        GameDriver.hold('4', "a step left", new GameDriver.Condition() {
            public boolean holds() {
                return player.col == 2;
            }
        });
        assertEquals(2, screen.enemyPosX[0]);
        toRow(13);
        assertEquals(13, screen.enemyPosY[0]);
        toRow(14);
        assertEquals(14, screen.enemyPosY[0]);

        GameDriver.press('5');
        assertTrue(player.attacking);
        GameDriver.waitFor("the top of the jump", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return player.falling;
            }
        });
        // The jump peaks at row 25, 11 rows above the starting row 14, when falling turns true;
        // after the landing the player is back on row 14.
        assertEquals(25, player.row);
        GameDriver.waitFor("the landing", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return !player.attacking;
            }
        });
        assertEquals(14, player.row);
        assertFalse(player.dead);
        // A player standing on the ledge must not overlap a block.
        assertFalse("standing on the ledge", player.collidesWithBlock());
    }

    @Test
    public void thePlayerFiresByItselfAndAShotDestroysAProjectile() throws Exception {
        GameDriver.waitFor("a shot", 5000, new GameDriver.Condition() {
            public boolean holds() {
                // Shots are kept in row 7 of player.sprites, with slots 0 to 9; a 1 in any slot
                // counts as a shot fired.
                for (int i = 0; i < 10; i++) {
                    if (player.sprites[7][i] == 1) {
                        return true;
                    }
                }
                return false;
            }
        });
        Actor projectile = projectile();
        int score = screen.score;
        shootDown(projectile);
        assertFalse(player.dead);
        // The check is at least 200 rather than exactly 200, since other events on the same ticks
        // may also add points.
        assertTrue(screen.score >= score + 200);
    }

    @Test
    public void bonusesAreTakenWhereThePlayerIsAndChangeTheShotScoreOrStock() throws Exception {
        // Row 9 is the player's height for the bonus placed below; each bonus type is tested in
        // turn in slot 0 of bonusList.
        toRow(9);
        int[] types = {1, 2, 4};
        for (int i = 0; i < types.length; i++) {
            int score = screen.score;
            int stock = player.startDir;
            // a bonus floating in from three columns ahead, at the height of the player
            int[] bonus = screen.bonusList[0];
            // Slot 0 gets column 3, height 4, the type, and flag 1 for live; the game clears the
            // flag once the bonus is taken.
            bonus[0] = 3;
            bonus[1] = 4;
            bonus[2] = types[i];
            bonus[3] = 1;
            GameDriver.waitFor("the bonus taken", 5000, new GameDriver.Condition() {
                public boolean holds() {
                    return screen.bonusList[0][3] == 0;
                }
            });
            // Column 0 at the moment of taking means the bonus drifted all the way to the player.
            assertEquals("taken where the player is", 0, bonus[0]);
            // Type 4 adds one to startDir (the area-shot stock); types 1 and 2 set player.phase to
            // the type and give at least 500 points.
            if (types[i] == 4) {
                assertEquals(stock + 1, player.startDir);
            } else {
                assertEquals(types[i], player.phase);
                assertTrue(screen.score >= score + 500);
            }
        }
        // One bonus of each type raises coinCount, gemCount and keyCount by one each.
        assertEquals(1, screen.coinCount);
        assertEquals(1, screen.gemCount);
        assertEquals(1, screen.keyCount);
    }

    @Test
    public void starFiresTheAreaShotAndOpensThePauseMenu() throws Exception {
        // Each * fires an area shot and uses up one of the three in stock, so the count goes 3→2.
        assertEquals(3, player.startDir);
        GameDriver.press(GameDriver.KEY_STAR);
        assertTrue(screen.shotActive);
        assertEquals(2, player.startDir);
        GameDriver.waitForState(6, 4);
        // The pause menu opens on entry 5: 8 moves up 5→6→7 and wraps to 5, while 2 from 5 wraps
        // to 7.
        int[] keys = {'8', '8', '8', '2'};
        int[] entries = {6, 7, 5, 7};
        for (int i = 0; i < keys.length; i++) {
            GameDriver.press(keys[i]);
            assertEquals(entries[i], GameDriver.getInt(screen, "menuIndex"));
        }
        // From 7, one more 8 wraps back to 5, the entry that resumes play, as the next assertion
        // checks.
        GameDriver.press('8');

        GameDriver.press(GameDriver.KEY_STAR);
        assertEquals("continue", 3, GameDriver.gameState());
        GameDriver.waitFor("the area shot to grow and end", 10000, new GameDriver.Condition() {
            public boolean holds() {
                // The shot must have grown to at least power 23 and then ended before the menu is
                // used again.
                return !screen.shotActive && screen.shotPower >= 23;
            }
        });

        GameDriver.press(GameDriver.KEY_STAR);
        GameDriver.waitForState(6, 4);
        GameDriver.ticks(2);
        // From entry 5, one 8 moves to entry 6, which ends the game and leads back to the main
        // menu, where player is cleared.
        GameDriver.press('8');
        GameDriver.press(GameDriver.KEY_STAR);
        GameDriver.waitForState(6, 0);
        GameDriver.ticks(2);
        assertNull("back to the menu ends the game", screen.player);
    }

    @Test
    public void aHitCostsALifeAndWithNoneLeftTheEndScreenShowsTheScore() throws Exception {
        hitByProjectile();
        // enemyFlags[0] set means the ledge under the player broke when the player was hit.
        assertTrue("the ledge breaks", screen.enemyFlags[0]);
        GameDriver.waitFor("the player back", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return !player.dead;
            }
        });
        // After respawning, the player is back on the start cell, column 1 and row 14, with 2 of 3
        // lives left, and ledge 0 is reset to state 1 at row 14.
        assertEquals(2, player.lifeCount);
        assertEquals(1, player.col);
        assertEquals(14, player.row);
        assertEquals(1, screen.enemyState[0]);
        assertEquals(14, screen.enemyPosY[0]);

        // With one life left, the next hit brings the end screen, state 4; * from there returns to
        // the main menu.
        player.lifeCount = 1;
        hitByProjectile();
        GameDriver.waitFor("the end screen", 15000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.gameState() == 4;
            }
        });
        assertEquals(0, player.lifeCount);
        GameDriver.press(GameDriver.KEY_STAR);
        GameDriver.waitForState(6, 0);
        assertEquals(1, screen.stage);
    }

    @Test
    public void everyEightThousandPointsGiveALife() throws Exception {
        // 7900 plus at least 200 for the shot-down projectile crosses 8000, so lives go from 3 to
        // 4 and scoreStep records 8000 as the threshold passed.
        screen.score = 7900;
        shootDown(projectile());
        GameDriver.ticks(2);
        assertEquals(4, player.lifeCount);
        assertEquals(8000, screen.scoreStep);
    }

    @Test
    public void theBossComesAfterTheHundredthProjectileAndBeatingItLeadsToStageTwo() throws Exception {
        toRow(8);
        // These fields are bytes, and Field.set does not narrow an Integer to a byte, so Byte
        // values are passed. Setting 99 projectiles spawned and the counter at 90 makes the next
        // spawn the hundredth.
        GameDriver.set(screen, "spawnedCount", Byte.valueOf((byte) 99));
        GameDriver.set(screen, "spawnCounter", Byte.valueOf((byte) 90));
        GameDriver.waitFor("the boss", 15000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return screen.bossActive && GameDriver.boss(0) != null;
            }
        });
        final Stage boss = GameDriver.boss(0);
        int score = screen.score;
        // Cutting the boss's duration to 100 lets the automatic fire beat it within the timeout;
        // the game marks the boss blocked when it is beaten.
        boss.duration = 100;
        boss.set = false;
        GameDriver.waitFor("the boss beaten by a shot", 15000, new GameDriver.Condition() {
            public boolean holds() {
                return boss.blocked;
            }
        });
        assertTrue(boss.duration <= 0);
        assertTrue(screen.score >= score + 2000);
        GameDriver.waitFor("the boss to sink", 15000, new GameDriver.Condition() {
            public boolean holds() {
                // The boss has sunk once its altitude reaches -10; only after that does the change
                // to stage 2 follow.
                return boss.altitude == -10;
            }
        });
        GameDriver.waitForStage(2);
        assertEquals(3, GameDriver.gameState());
    }

    @Test
    public void stageTwoStartsWithThePlayerUnhurtOnItsStartCellWhereverStageOneEnded() throws Exception {
        // Ending stage 1 away from column 1 shows that stage 2's start cell does not depend on
        // where the player stood.
        GameDriver.hold('6', "column 7", new GameDriver.Condition() {
            public boolean holds() {
                return player.col == 7;
            }
        });
        GameDriver.nextStage(2);
        GameDriver.ticks(3);
        assertFalse(player.dead);
        // Stage 2 puts the player on its own start cell, column 4 and row 4, alive and with the
        // same 3 lives.
        assertEquals(4, player.col);
        assertEquals(4, player.row);
        assertEquals(3, player.lifeCount);
    }
}
