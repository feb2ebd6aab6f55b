/*
 * Models one player character on a grid of cells and the shots it fires. The grid row counts
 * upward from the bottom of the screen, and screen pixels are found as a fixed base minus the row
 * times the cell size. update() runs the per-tick horizontal steps and jump or fall arcs, and
 * advance() applies a single descent step. The landing tests read either the game's tileBase map
 * or, on stage 1, the ledge slots held in the game's enemyPos arrays. spawnSprite fills shot
 * slots, updateSprites or layoutSprites turns their cells into pixels, and the paint methods draw
 * them and refresh the hit box through updateBounds. The player and GameScreen share state by
 * writing each other's public fields, such as enemyPosX, enemyState and bombPending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Player implements States {
    public int lives = 7;
    /**
     * Pixel sizes for turning cells into screen coordinates. colWidth and rowHeight scale col and
     * row, scale multiplies the unit directions in layoutSprites, and spriteSize multiplies a
     * shot's step count in updateSprites.
     */
    public int rowHeight = 4;
    public int colWidth = 4;
    public int cellSize = 4;
    public int scale = 8;
    public int spriteSize = 8;
    public boolean dead = false;
    public int score = 0;
    /**
     * Spent one per restart() call and never taken below 0 there.
     */
    public byte lifeCount = 3;
    public byte startDir;
    /**
     * animFrame cycles 1..3 while the player walks with firing set, and animStep cycles 1..4 on
     * each attacking tick. Both index image and offset arrays as value minus 1, so neither may be
     * 0.
     */
    public byte animFrame;
    public byte animStep;
    /**
     * Selects the body image in enemyAnim and the direction given to new shots; a landing may copy
     * facing into it.
     */
    public byte form;
    public byte kind;
    public byte spare;
    public short timer;
    /**
     * Chooses the spawn pattern in spawnSprite: 0 and 2 place single shots on a timer, and 1
     * places a group of five.
     */
    public int phase;
    public int tick;
    public byte facing;
    public boolean falling;
    public boolean jumping;
    /**
     * Counts down once per attacking tick. A vertical step happens only on the tick it reaches 0,
     * after which it is reloaded with 1 or 2 according to the height of the arc.
     */
    public byte fallDelay = 1;
    public byte pending;
    public boolean attacking = false;
    public boolean firing = false;
    public boolean movingLeft = false;
    public boolean movingRight = false;
    /**
     * Horizontal steps while attacking happen only when this reaches 2, so the player moves one
     * column every second tick.
     */
    public byte subTick;
    /**
     * advance() increments this and steps when it equals 1, resetting it to 0. Starting from 0, it
     * therefore steps on every call.
     */
    public byte pulse = 0;
    private GameScreen game;
    /**
     * On stage 1, the slot in the game's enemyPos arrays that the player stands on.
     * collidesWithBlock sets it, and the left and right keys move that slot's x together with col.
     */
    public int index = 0;
    /**
     * Set at the top of a jump on stages 2 to 4. While it is set, the next jump step leaves row
     * unchanged, so the peak is held for one step before the fall starts.
     */
    public boolean hovering = false;
    /**
     * Scroll position in cells. The on-screen column is col - offsetX, and the on-screen row is
     * row - offsetY.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Top-left draw position derived from form in updateBounds.
     */
    public int drawX;
    public int drawY;
    /**
     * Per-form and per-frame pixel nudges used by paintPlayerTail. The two spriteOffset tables are
     * indexed by form, and the three spriteFrame tables by animFrame - 1.
     */
    public byte[][] spriteOffsetX;
    public byte[][] spriteOffsetY;
    public byte[][] spriteFrameX;
    public byte[][] spriteFrameW;
    public byte[][] spriteFrameZ;
    public int[][] spriteCache = new int[8][10];
    /**
     * Ten shot slots held as eight parallel rows: 0 cell column, 1 cell row, 2 phase, 3 pixel x, 4
     * pixel y, 5 direction code, 6 step count (-1 when new), 7 active flag (1 = live).
     */
    public int[][] sprites = new int[8][10];
    /**
     * Four corners of a 4 by 6 pixel box per shot slot, filled by syncBubbles.
     */
    public int[][] bubbleX = new int[4][10];
    public int[][] bubbleY = new int[4][10];
    /**
     * Per-slot animation counter read by paintBubbles; 0 means nothing is drawn.
     */
    public int[] bubbleFrame = new int[10];
    /**
     * Next shot slot to fill, ranging 0..10. At 10 it waits until the slots it needs are free and
     * then wraps to 0.
     */
    public byte spriteCursor;
    /**
     * Throttles spawns in phases 0 and 2: a shot is placed only while this is 2 or less.
     */
    public byte spawnTimer = 0;
    public boolean ready = false;
    public int maxAmmo = 3;
    public byte resetFlag = 0;
    public byte spawnIndex = 0;
    /**
     * Cell position. row grows upward. prevRow marks the row where the current jump or fall
     * started, so row - prevRow is the height reached in the arc.
     */
    public int col;
    public int prevCol;
    public int row;
    public int prevRow;
    /**
     * Pixel hit box rebuilt by updateBounds. Each branch that sets the box gives each Alt field
     * the same value as its plain partner.
     */
    public int boundLeft;
    public int boundRight;
    public int boundRightAlt;
    public int boundLeftAlt;
    public int boundTop;
    public int boundTopAlt;
    public int boundBottom;
    public int boundBottomAlt;
    /**
     * Unit directions scaled by 1000, indexed [spread slot][angle group]. Each pair has length
     * about 1000, for example 866 and 500, so layoutSprites divides by 1000 after multiplying by a
     * step and scale.
     */
    public int[][] dirCos;
    public int[][] dirSin;
    /**
     * Scratch space in layoutSprites for the vertical offsets of the five shots in a spread.
     */
    private int[] offsets;
    /**
     * Alternates between paint calls to blink the rope image in paintBody.
     */
    private boolean toggle = false;
    private int spacing;
    /**
     * Last result of isFreeCell, stored so that callers can read whether the player landed.
     */
    public boolean hit = false;
    /**
     * Set from canDropTo during advance(). Sideways movement in advance() happens only when it is
     * false, and the attacking horizontal step clears it.
     */
    public boolean pendingFlip = false;
    /**
     * Reset to 0 whenever spawnSprite passes its spawn checks.
     */
    public int idleTicks = 0;

    /**
     * Builds the player for the game's current stage, so game.stage must already be set and the
     * game's enemyPos and enemyState arrays must have at least one entry. Only stage 1 gets a
     * start cell here (1, 14); on other stages col and row stay 0 until reset() runs.
     */
    public Player(byte kind, byte form, GameScreen game) {
        this.game = game;
        this.kind = kind;
        this.attacking = false;
        this.firing = false;
        this.jumping = false;
        this.falling = false;
        this.form = form;
        this.facing = DIR_RIGHT;
        this.movingLeft = false;
        this.movingRight = false;
        this.animFrame = 1;
        this.animStep = 1;
        this.dead = false;
        this.index = 0;
        this.dirCos = new int[5][4];
        this.dirSin = new int[5][4];
        this.offsets = new int[5];
        // Each block of five fills one angle group (column) of the direction tables. Within a
        // group the five rows step through neighbouring angles, for example -866/-500, -966/-259
        // and -1000/0 in group 0.
        this.dirCos[0][0] = -866;
        this.dirSin[0][0] = -500;
        this.dirCos[1][0] = -966;
        this.dirSin[1][0] = -259;
        this.dirCos[2][0] = -1000;
        this.dirSin[2][0] = 0;
        this.dirCos[3][0] = -966;
        this.dirSin[3][0] = 259;
        this.dirCos[4][0] = -866;
        this.dirSin[4][0] = 500;
        this.dirCos[0][1] = -966;
        this.dirSin[0][1] = 259;
        this.dirCos[1][1] = -866;
        this.dirSin[1][1] = 500;
        this.dirCos[2][1] = -707;
        this.dirSin[2][1] = 707;
        this.dirCos[3][1] = -500;
        this.dirSin[3][1] = 866;
        this.dirCos[4][1] = -259;
        this.dirSin[4][1] = 966;
        this.dirCos[0][2] = -500;
        this.dirSin[0][2] = 866;
        this.dirCos[1][2] = -259;
        this.dirSin[1][2] = 966;
        this.dirCos[2][2] = 0;
        this.dirSin[2][2] = 1000;
        this.dirCos[3][2] = 259;
        this.dirSin[3][2] = 966;
        this.dirCos[4][2] = 500;
        this.dirSin[4][2] = 866;
        this.dirCos[0][3] = 966;
        this.dirSin[0][3] = 259;
        this.dirCos[1][3] = 866;
        this.dirSin[1][3] = 500;
        this.dirCos[2][3] = 707;
        this.dirSin[2][3] = 707;
        this.dirCos[3][3] = 500;
        this.dirSin[3][3] = 866;
        this.dirCos[4][3] = 259;
        this.dirSin[4][3] = 966;
        // Only entries 0..7 of the per-form offsets get values; entries 8 and 9 stay 0.
        this.spriteOffsetX = new byte[1][10];
        this.spriteOffsetY = new byte[1][10];
        this.spriteFrameX = new byte[1][3];
        this.spriteFrameW = new byte[1][3];
        this.spriteFrameZ = new byte[1][3];
        this.spriteOffsetX[0][0] = -3;
        this.spriteOffsetY[0][0] = -14;
        this.spriteOffsetX[0][6] = -3;
        this.spriteOffsetY[0][6] = -14;
        this.spriteOffsetX[0][3] = -2;
        this.spriteOffsetY[0][3] = -14;
        this.spriteOffsetX[0][7] = -5;
        this.spriteOffsetY[0][7] = -8;
        this.spriteOffsetX[0][1] = -14;
        this.spriteOffsetY[0][1] = 0;
        this.spriteOffsetX[0][5] = -5;
        this.spriteOffsetY[0][5] = -8;
        this.spriteOffsetX[0][2] = -9;
        this.spriteOffsetY[0][2] = -14;
        this.spriteOffsetX[0][4] = -6;
        this.spriteOffsetY[0][4] = -14;
        // Frame 1 has no nudge. Frame 2 lifts the figure 1 pixel through spriteFrameZ, and frame 3
        // shifts it sideways only.
        this.spriteFrameW[0][0] = 0;
        this.spriteFrameX[0][0] = 0;
        this.spriteFrameZ[0][0] = 0;
        this.spriteFrameW[0][1] = -3;
        this.spriteFrameX[0][1] = -2;
        this.spriteFrameZ[0][1] = -1;
        this.spriteFrameW[0][2] = -7;
        this.spriteFrameX[0][2] = -8;
        this.spriteFrameZ[0][2] = 0;
        this.col = 0;
        this.subTick = 0;
        this.ready = true;
        this.phase = 0;
        this.form = form;
        this.startDir = 3;
        this.animFrame = 1;
        this.offsetX = 0;
        this.offsetY = 0;
        // Any stage other than 1 leaves the start cell at the defaults here.
        switch (this.game.stage) {
            case 1:
                this.col = 1;
                this.row = 14;
                break;
        }
        // The player's starting cell becomes ledge slot 0, marked live, so on stage 1 the player
        // starts out standing on it.
        this.game.enemyPosX[this.index] = this.col;
        this.game.enemyPosY[this.index] = this.row;
        this.game.enemyState[this.index] = 1;
        this.prevCol = this.col;
        this.prevRow = this.row;
    }

    /**
     * Puts the player back at the current stage's entry point and rebuilds the scroll offsets. It
     * clears motion flags and bombPending but leaves dead, phase and lifeCount alone; restart()
     * handles those.
     */
    public final void reset() {
        this.attacking = false;
        this.firing = false;
        this.jumping = false;
        this.falling = false;
        this.form = DIR_RIGHT;
        this.facing = DIR_RIGHT;
        this.animFrame = 1;
        this.animStep = 1;
        this.movingLeft = false;
        this.movingRight = false;
        this.hovering = false;
        this.game.bombPending = false;
        switch (this.game.stage) {
            case 1:
                this.col = 1;
                this.prevCol = this.col;
                this.row = 14;
                this.prevRow = this.row;
                break;
            case 2:
                if (!this.game.bossActive) {
                    // Stages 2 to 4 read the start tile from tileLayer at index bgLayer and
                    // multiply it by 4 cells per tile. For example, tile column 5 gives col 20.
                    this.col = this.game.tileLayer[0][this.game.bgLayer] * 4;
                    this.row = this.game.tileLayer[1][this.game.bgLayer] * 4;
                    // Stage 2 sets its vertical scroll here so that the start row appears four
                    // rows above the bottom. The block below adjusts offsetY only on stages 3 and
                    // 4.
                    this.offsetY = this.row - 4;
                } else {
                    // During a boss fight only the row is fixed per stage. The column is restored
                    // from prevCol below.
                    this.row = 320;
                }
                break;
            case 3:
                if (!this.game.bossActive) {
                    this.col = this.game.tileLayer[0][this.game.bgLayer] * 4;
                    this.row = this.game.tileLayer[1][this.game.bgLayer] * 4;
                } else {
                    this.row = 12;
                }
                break;
            case 4:
                if (!this.game.bossActive) {
                    this.col = this.game.tileLayer[0][this.game.bgLayer] * 4;
                    this.row = this.game.tileLayer[1][this.game.bgLayer] * 4;
                } else {
                    this.row = 4;
                }
                break;
        }
        // Keeps the restored column on screen: a screen column below 0 moves it 5 right, and one
        // above 30 moves it 5 left. For example, col 3 with offsetX 10 gives -7, so col becomes 8.
        if (this.game.bossActive) {
            this.col = this.prevCol;
            if (this.col - this.offsetX < 0) {
                this.col += 5;
            } else if (this.col - this.offsetX > 30) {
                this.col -= 5;
            }
        }
        if (!this.game.bossActive) {
            // Scrolls so that the player appears at screen column 15 once col passes 15. For
            // example, col 40 gives offsetX 25.
            if (this.col > 15) {
                this.offsetX = this.col - 15;
            } else {
                this.offsetX = 0;
            }
            if (this.game.stage > 2) {
                // Same idea vertically on stages 3 and 4, holding the player at screen row 17. For
                // example, row 30 gives offsetY 13.
                if (this.row > 17) {
                    this.offsetY = this.row - 17;
                } else {
                    this.offsetY = 0;
                }
            }
        }
        // Both snapshots are taken after the stage adjustments, so the next jump measures its
        // height from here.
        this.prevCol = this.col;
        this.prevRow = this.row;
    }

    /**
     * Reports whether the player can stand at pixel-cell (x, y), reading the tile under it with 4
     * sub-units per tile. It returns true only when the player is alive, y/4 is at least 1, the
     * tile is non-negative and neither 12 nor 13, and y sits exactly on a tile boundary. Any
     * exception, such as an index out of range, is printed and treated as false.
     */
    public final boolean isFreeCell(int x, int y, int stage) {
        try {
            if (this.dead) {
                return false;
            }
            // The condition holds whenever y / 4 is 0 or less, so for non-negative y any value
            // below 4 is rejected.
            if (this.game.visibleRows - (y / 4) >= this.game.visibleRows) {
                return false;
            }
            // The map row is counted from the top, so the upward row is flipped. For example, with
            // mapHeight 31 and y 12, tile row 28 is read.
            if (this.game.tileBase[x / 4][this.game.mapHeight - (y / 4)] < 0) {
                return false;
            }
            if (this.game.tileBase[x / 4][this.game.mapHeight - (y / 4)] == 12) {
                return false;
            }
            if (this.game.tileBase[x / 4][this.game.mapHeight - (y / 4)] == 13) {
                return false;
            }
            // Only exact boundaries count: y 12 passes, while y 13 fails even over a solid tile.
            return y % 4 == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Checks the tile beside the player, on the side given by facing, one tile row below the top
     * row test. It returns true only when that tile is non-negative and neither 12 nor 13, and x
     * is at the matching edge of its tile. Any facing other than left or right gives false.
     */
    public final boolean canDropTo(int x, int y, int stage) {
        try {
            // Restricts the looked-up row to 0..13. For example, with visibleRows 14, y 0 reads
            // row 13, while y -4 would read row 14 and is rejected.
            if (this.game.visibleRows - (y / 4) - 1 < 0 || this.game.visibleRows - (y / 4) - 1 >= 14) {
                return false;
            }
            switch (this.facing) {
                case DIR_LEFT:
                    if (x / 4 <= 0 || this.game.tileBase[(x / 4) - 1][(this.game.visibleRows - (y / 4)) - 1] < 0 || this.game.tileBase[(x / 4) - 1][(this.game.visibleRows - (y / 4)) - 1] == 12 || this.game.tileBase[(x / 4) - 1][(this.game.visibleRows - (y / 4)) - 1] == 13) {
                        return false;
                    }
                    // Facing left, x must be at the left edge of its tile (x % 4 == 0). Facing
                    // right it must be at the right edge (x % 4 == 3).
                    return x % 4 == 0;
                case DIR_RIGHT:
                    if (x / 4 + 1 >= this.game.visibleCols - 1 || this.game.tileBase[(x / 4) + 1][(this.game.visibleRows - (y / 4)) - 1] < 0 || this.game.tileBase[(x / 4) + 1][(this.game.visibleRows - (y / 4)) - 1] == 12 || this.game.tileBase[(x / 4) + 1][(this.game.visibleRows - (y / 4)) - 1] == 13) {
                        return false;
                    }
                    return x % 4 == 3;
                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false when the player has support. On stage 1 the support is a live ledge slot on
     * the same row whose x is within 4 cells of col; the first match is stored in index. On stages
     * 2 to 4 it is the negation of isFreeCell, and hit is updated as a side effect. Any other
     * stage, or no matching ledge, gives true.
     */
    public final boolean collidesWithBlock() {
        switch (this.game.stage) {
            case 1:
                for (int i = 0; i < this.game.enemyPosX.length; i++) {
                    if (this.game.enemyState[i] == 1 && this.col <= this.game.enemyPosX[i] + 4 && this.col >= this.game.enemyPosX[i] - 4 && this.row == this.game.enemyPosY[i]) {
                        this.index = i;
                        return false;
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
                this.hit = isFreeCell(this.col, this.row, this.game.stage);
                return !this.hit;
        }
        return true;
    }

    /**
     * Per-tick movement, acting only when facing is left or right; the two branches mirror each
     * other. While attacking, it applies a horizontal step every second tick and then one step of
     * the jump or fall arc, and it advances animStep. Otherwise, stage 1 maps keys 4 and 6 to
     * single-column moves, and stages 2 to 4 walk one column while firing.
     */
    public final void update() {
        switch (this.facing) {
            case DIR_LEFT:
                if (this.attacking) {
                    if (this.movingLeft) {
                        if (this.game.stage == 1) {
                            this.subTick++;
                            if (this.subTick == 2) {
                                this.subTick = 0;
                                // Stage 1 does not scroll, so the leftward move simply stops at
                                // column 1.
                                if (this.col - this.offsetX > 1) {
                                    this.col--;
                                    this.prevCol = this.col;
                                }
                            }
                        } else {
                            this.subTick++;
                            if (this.subTick == 2) {
                                this.subTick = 0;
                                this.pendingFlip = false;
                                // Leftward scrolling: above screen column 15 only col moves. At
                                // exactly 15 on stage 2 with scroll left, both offsetX and col
                                // drop, so the player stays at screen column 15. Otherwise col
                                // moves down to screen column 1. For example, col 20 with offsetX
                                // 5 gives offsetX 4 and col 19.
                                if (this.col - this.offsetX > 15) {
                                    this.col--;
                                    this.prevCol = this.col;
                                } else if (this.col - this.offsetX == 15 && this.offsetX > 0 && this.game.stage == 2) {
                                    this.offsetX--;
                                    this.col--;
                                    this.prevCol = this.col;
                                } else if (this.col - this.offsetX > 1) {
                                    this.col--;
                                    this.prevCol = this.col;
                                }
                            }
                        }
                    }
                    // Counts down on every attacking tick, and a row step only happens on the tick
                    // it reaches 0.
                    this.fallDelay--;
                    if (this.jumping) {
                        if (this.fallDelay == 0) {
                            // While hovering the row is held, but the delay and peak checks below
                            // still run, which ends the hover on the next step.
                            if (!this.hovering) {
                                this.row++;
                            }
                            // Picks the wait before the next step from the height reached. Heights
                            // 12 to 14 wait 2 ticks and all others wait 1, so the arc slows near
                            // its top. For example, reaching height 12 makes the next step come
                            // two ticks later.
                            switch (this.row - this.prevRow) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                    this.fallDelay = 1;
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                    this.fallDelay = 2;
                                    break;
                                default:
                                    this.fallDelay = 1;
                                    break;
                            }
                            // On stages 2 to 4 the peak is height 14: the first time it is
                            // reached, hovering is set, and the next step turns the jump into a
                            // fall. Stage 1 turns at height 11 straight away with no hover.
                            if (this.game.stage != 1) {
                                if (this.row - this.prevRow == 14) {
                                    if (!this.hovering) {
                                        this.hovering = true;
                                    } else {
                                        this.falling = true;
                                        this.jumping = false;
                                        this.hovering = false;
                                    }
                                }
                            } else if (this.row - this.prevRow == 11) {
                                this.falling = true;
                                this.jumping = false;
                            }
                        }
                    } else if (this.falling && this.fallDelay == 0) {
                        // The fall lowers row by one and reuses the same delay table, keyed by the
                        // height still above the start row.
                        this.row--;
                        switch (this.row - this.prevRow) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                this.fallDelay = 1;
                                break;
                            case 12:
                            case 13:
                            case 14:
                                this.fallDelay = 2;
                                break;
                            default:
                                this.fallDelay = 1;
                                break;
                        }
                        if (this.game.stage == 1) {
                            // Stage 1 landing: collidesWithBlock returns false when a ledge is
                            // found and sets index to it. firing and movingLeft are cleared only
                            // if no key is held, so a held key keeps the player moving. prevRow is
                            // reset so that the next jump starts from the landing row.
                            if (!collidesWithBlock()) {
                                this.falling = false;
                                this.attacking = false;
                                if (!this.game.keyHeld) {
                                    this.firing = false;
                                    this.movingLeft = false;
                                }
                                this.subTick = 0;
                                this.prevRow = this.row;
                            }
                            // Dropping below row 1 on stage 1 kills the player even if the landing
                            // check above just succeeded.
                            if (this.row < 1) {
                                this.dead = true;
                                this.falling = false;
                                this.firing = false;
                                this.attacking = false;
                            }
                        } else {
                            // Stages 2 to 4 land when isFreeCell says the current cell is
                            // standable; a fall continues until that happens.
                            this.hit = isFreeCell(this.col, this.row, this.game.stage);
                            if (this.hit) {
                                this.subTick = 0;
                                this.prevRow = this.row;
                                this.falling = false;
                                // On landing, movement goes on only while some other key is held
                                boolean releaseKeys = !this.game.keyHeld || this.game.lastKey == Canvas.KEY_NUM5 || this.game.lastKey == Canvas.KEY_NUM8 || this.game.lastKey == Canvas.KEY_NUM2 || this.game.lastKey == -1 || this.game.lastKey == -2 || this.game.lastKey == Canvas.KEY_NUM0;
                                if (releaseKeys) {
                                    this.firing = false;
                                    this.movingLeft = false;
                                    this.movingRight = false;
                                    // form takes the facing value only when the last key was none
                                    // of 8, 2, -1 and -2, so those keys keep the current form
                                    // after landing.
                                    if (this.game.lastKey != Canvas.KEY_NUM8 && this.game.lastKey != Canvas.KEY_NUM2 && this.game.lastKey != -1 && this.game.lastKey != -2) {
                                        this.form = this.facing;
                                    }
                                }
                                this.attacking = false;
                            }
                        }
                    }
                    // Cycles animStep 1, 2, 3, 4, 1 on each attacking tick. paintPlayer and
                    // paintPlayerTail use animStep - 1 to pick one of four bullet frames.
                    if (this.animStep < 4) {
                        this.animStep++;
                        return;
                    } else {
                        this.animStep = 1;
                        return;
                    }
                } else {
                    switch (this.game.stage) {
                        case 1:
                            // On stage 1, number keys 4 and 6 step the player one column and
                            // move the carrying platform by the same amount, so the player stays
                            // on it. Movement stops at column 1 on the left and 18 on the right,
                            // and never while bossActive.
                            if (this.game.lastKey == Canvas.KEY_NUM4) {
                                if (this.col > 1 && !this.game.bossActive) {
                                    this.col--;
                                    this.game.enemyPosX[this.index]--;
                                    return;
                                }
                                return;
                            }
                            if (this.game.lastKey != Canvas.KEY_NUM6 || this.col >= 18 || this.game.bossActive) {
                                return;
                            }
                            this.col++;
                            this.game.enemyPosX[this.index]++;
                            return;
                        case 2:
                        case 3:
                        case 4:
                            // Walking: on each firing tick, animFrame cycles 1..3. If the player
                            // stands on a free cell, it moves one column left only when canDropTo
                            // reports false. If the cell under the player is not standable,
                            // bombPending is raised for the game to act on.
                            if (this.firing && this.subTick == 0) {
                                this.subTick = 0;
                                if (this.animFrame < 3) {
                                    this.animFrame++;
                                } else {
                                    this.animFrame = 1;
                                }
                                this.hit = isFreeCell(this.col, this.row, this.game.stage);
                                if (this.hit) {
                                    if (!canDropTo(this.col, this.row, this.game.stage)) {
                                        // Uses the same leftward limits and stage-2 scrolling as
                                        // the attacking step above, but without the subTick
                                        // pacing.
                                        if (this.col - this.offsetX > 15) {
                                            this.col--;
                                        } else if (this.col - this.offsetX == 15 && this.offsetX > 0 && this.game.stage == 2) {
                                            this.offsetX--;
                                            this.col--;
                                        } else if (this.col - this.offsetX > 1) {
                                            this.col--;
                                        }
                                        this.prevCol = this.col;
                                        return;
                                    }
                                    return;
                                }
                                // No standable cell under the player, so the game is told through
                                // bombPending.
                                this.game.bombPending = true;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            case DIR_RIGHT:
                if (this.attacking) {
                    if (this.movingRight) {
                        if (this.game.stage == 1) {
                            this.subTick++;
                            if (this.subTick == 2) {
                                this.subTick = 0;
                                // Stage 1 rightward move stops at column 15.
                                if (this.col - this.offsetX < 15) {
                                    this.col++;
                                    this.prevCol = this.col;
                                }
                            }
                        } else {
                            this.subTick++;
                            if (this.subTick == 2) {
                                this.subTick = 0;
                                this.pendingFlip = false;
                                // Rightward scrolling: below screen column 17 only col moves. At
                                // 17, offsetX grows until it reaches visibleCols * 4 - 32. After
                                // that, col alone moves up to visibleCols * 4 - 1. For example,
                                // visibleCols 20 gives a scroll limit of 48 and a last column of
                                // 79.
                                if (this.col - this.offsetX < 17) {
                                    this.col++;
                                    this.prevCol = this.col;
                                } else if (this.col - this.offsetX == 17 && this.offsetX < this.game.visibleCols * 4 - 1 - 31) {
                                    this.offsetX++;
                                    this.col++;
                                    this.prevCol = this.col;
                                } else if (this.offsetX == this.game.visibleCols * 4 - 1 - 31) {
                                    if (this.col < this.game.visibleCols * 4 - 1) {
                                        this.col++;
                                    }
                                    this.prevCol = this.col;
                                }
                            }
                        }
                    }
                    this.fallDelay--;
                    // Mirror of the left-facing jump: the same delays, the same peak heights and
                    // the same hover step.
                    if (this.jumping) {
                        if (this.fallDelay == 0) {
                            if (!this.hovering) {
                                this.row++;
                            }
                            switch (this.row - this.prevRow) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                    this.fallDelay = 1;
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                    this.fallDelay = 2;
                                    break;
                                default:
                                    this.fallDelay = 1;
                                    break;
                            }
                            if (this.game.stage != 1) {
                                if (this.row - this.prevRow == 14) {
                                    if (!this.hovering) {
                                        this.hovering = true;
                                    } else {
                                        this.falling = true;
                                        this.jumping = false;
                                        this.hovering = false;
                                    }
                                }
                            } else if (this.row - this.prevRow == 11) {
                                this.falling = true;
                                this.jumping = false;
                            }
                        }
                    } else if (this.falling && this.fallDelay == 0) {
                        // Mirror of the left-facing fall, including the stage 1 death below row 1.
                        this.row--;
                        switch (this.row - this.prevRow) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                this.fallDelay = 1;
                                break;
                            case 12:
                            case 13:
                            case 14:
                                this.fallDelay = 2;
                                break;
                            default:
                                this.fallDelay = 1;
                                break;
                        }
                        if (this.game.stage == 1) {
                            // As on the left side, a held key keeps firing and movingRight set
                            // after a stage 1 landing.
                            if (!collidesWithBlock()) {
                                this.falling = false;
                                this.attacking = false;
                                if (!this.game.keyHeld) {
                                    this.firing = false;
                                    this.movingRight = false;
                                }
                                this.subTick = 0;
                                this.prevRow = this.row;
                            }
                            if (this.row < 1) {
                                this.dead = true;
                                this.falling = false;
                                this.firing = false;
                                this.attacking = false;
                            }
                        } else {
                            this.hit = isFreeCell(this.col, this.row, this.game.stage);
                            if (this.hit) {
                                this.subTick = 0;
                                this.prevRow = this.row;
                                this.falling = false;
                                // On landing, movement goes on only while some other key is held
                                boolean releaseKeys = !this.game.keyHeld || this.game.lastKey == Canvas.KEY_NUM5 || this.game.lastKey == Canvas.KEY_NUM8 || this.game.lastKey == Canvas.KEY_NUM2 || this.game.lastKey == -1 || this.game.lastKey == -2 || this.game.lastKey == Canvas.KEY_NUM0;
                                if (releaseKeys) {
                                    this.firing = false;
                                    this.movingLeft = false;
                                    this.movingRight = false;
                                    if (this.game.lastKey != Canvas.KEY_NUM8 && this.game.lastKey != Canvas.KEY_NUM2 && this.game.lastKey != -1 && this.game.lastKey != -2) {
                                        this.form = this.facing;
                                    }
                                }
                                this.attacking = false;
                            }
                        }
                    }
                    if (this.animStep < 4) {
                        this.animStep++;
                        return;
                    } else {
                        this.animStep = 1;
                        return;
                    }
                } else {
                    switch (this.game.stage) {
                        case 1:
                            // Stage 1 input is the same as in the left-facing branch: key 4 or 6
                            // moves the player and ledge slot index together, within columns
                            // 1..18.
                            if (this.game.lastKey == Canvas.KEY_NUM4) {
                                if (this.col > 1 && !this.game.bossActive) {
                                    this.col--;
                                    this.game.enemyPosX[this.index]--;
                                    return;
                                }
                                return;
                            }
                            if (this.game.lastKey != Canvas.KEY_NUM6 || this.col >= 18 || this.game.bossActive) {
                                return;
                            }
                            this.col++;
                            this.game.enemyPosX[this.index]++;
                            return;
                        case 2:
                        case 3:
                        case 4:
                            // Rightward walking: the same frame cycle and the same bombPending
                            // rule as the left-facing branch. Here the column limit at full scroll
                            // is visibleCols * 4 - 2.
                            if (this.firing && this.subTick == 0) {
                                this.subTick = 0;
                                if (this.animFrame < 3) {
                                    this.animFrame++;
                                } else {
                                    this.animFrame = 1;
                                }
                                this.hit = isFreeCell(this.col, this.row, this.game.stage);
                                if (this.hit) {
                                    if (!canDropTo(this.col, this.row, this.game.stage)) {
                                        if (this.col - this.offsetX < 17) {
                                            this.col++;
                                        } else if (this.col - this.offsetX == 17 && this.offsetX < this.game.visibleCols * 4 - 1 - 31) {
                                            this.offsetX++;
                                            this.col++;
                                        } else if (this.offsetX == this.game.visibleCols * 4 - 1 - 31 && this.col < this.game.visibleCols * 4 - 2) {
                                            this.col++;
                                        }
                                    }
                                    // prevCol is refreshed whenever the player stands on a free
                                    // cell, whether or not a step was taken.
                                    this.prevCol = this.col;
                                    return;
                                }
                                this.game.bombPending = true;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            // Any other facing value leaves all state untouched.
            default:
                return;
        }
    }

    /**
     * Applies one row of descent per call. On stage 1, falling below row 1 kills the player, and
     * landing on a platform clears the fall, fire and attack states. On stages 2 to 4, sideways
     * input is also applied while descending, unless key 5 was last.
     */
    public final void advance(int stage) {
        switch (stage) {
            case 1:
                // Stage 1 lowers the row on every call and moves prevRow with it, so the height in
                // the arc stays 0 during this descent.
                this.row--;
                this.prevRow = this.row;
                if (this.row < 1) {
                    this.dead = true;
                    this.falling = false;
                    this.firing = false;
                    this.game.bombPending = false;
                }
                // collidesWithBlock returns true when no ledge is under the player, so the descent
                // goes on; a found ledge clears the fall, fire and attack states below.
                if (this.dead || collidesWithBlock()) {
                    return;
                }
                this.falling = false;
                this.firing = false;
                this.game.bombPending = false;
                this.attacking = false;
                return;
            case 2:
            case 3:
            case 4:
                // With pulse starting at 0, the branch runs on every call and pulse returns to 0.
                this.pulse++;
                if (this.pulse == 1) {
                    this.pulse = 0;
                    this.row--;
                    this.prevRow = this.row;
                    if (this.movingLeft) {
                        if (this.game.lastKey != Canvas.KEY_NUM5) {
                            // canDropTo is checked at the already lowered row. Only a false result
                            // lets the player drift sideways.
                            this.pendingFlip = canDropTo(this.col, this.row, this.game.stage);
                            if (!this.pendingFlip) {
                                if (this.col - this.offsetX > 15) {
                                    this.col--;
                                    this.prevCol = this.col;
                                } else if (this.col - this.offsetX == 15 && this.offsetX > 0 && this.game.stage == 2) {
                                    this.offsetX--;
                                    this.col--;
                                    this.prevCol = this.col;
                                } else if (this.offsetX == 0 && this.col > 0) {
                                    this.col--;
                                    this.prevCol = this.col;
                                }
                            }
                        }
                    } else if (this.movingRight && this.game.lastKey != Canvas.KEY_NUM5) {
                        this.pendingFlip = canDropTo(this.col, this.row, this.game.stage);
                        if (!this.pendingFlip) {
                            // The rightward drift uses the same scroll limit as update(),
                            // visibleCols * 4 - 32, and stops at column visibleCols * 4 - 1.
                            if (this.col - this.offsetX < 17) {
                                if (this.col < this.game.visibleCols * 4 - 1) {
                                    this.col++;
                                    this.prevCol = this.col;
                                }
                            } else if (this.col - this.offsetX == 17 && this.offsetX < this.game.visibleCols * 4 - 1 - 31) {
                                this.offsetX++;
                                this.col++;
                                this.prevCol = this.col;
                            } else if (this.offsetX == this.game.visibleCols * 4 - 1 - 31 && this.col < this.game.visibleCols * 4 - 1) {
                                this.col++;
                                this.prevCol = this.col;
                            }
                        }
                    }
                }
                // hit is stored for the caller. Landing only clears bombPending; the fall flags
                // are left as they are.
                this.hit = isFreeCell(this.col, this.row, stage);
                if (this.hit) {
                    this.game.bombPending = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * For each live slot with a step of 0 or more, copies the shot's pixel position into the four
     * corners of a 4 by 6 box: top-left, top-right, bottom-right and bottom-left. For example, x
     * 10 and y 20 give (10,20), (14,20), (14,26) and (10,26). Both layout methods call it last, so
     * the corners follow the newest positions.
     */
    private final void syncBubbles() {
        for (int i = 0; i < 10; i++) {
            if (this.sprites[7][i] == 1 && this.sprites[6][i] >= 0) {
                this.bubbleX[0][i] = this.sprites[3][i];
                this.bubbleX[3][i] = this.bubbleX[0][i];
                this.bubbleX[1][i] = this.bubbleX[0][i] + 4;
                this.bubbleX[2][i] = this.bubbleX[1][i];
                this.bubbleY[0][i] = this.sprites[4][i];
                this.bubbleY[1][i] = this.bubbleY[0][i];
                this.bubbleY[2][i] = this.bubbleY[0][i] + 6;
                this.bubbleY[3][i] = this.bubbleY[2][i];
            }
        }
    }

    /**
     * Rebuilds the hit box and draw position from the current cell. Stage 1 uses 7-pixel cells
     * with no scroll, while the other stages use 4-pixel cells relative to offsetX and offsetY,
     * measured from a bottom line of 127. It runs from the paint methods after drawing.
     */
    private final void updateBounds() {
        if (this.game.stage == 1) {
            if (!this.attacking) {
                if (this.facing == DIR_RIGHT) {
                    // Stage 1 standing box, 8 by 13 pixels. For example, col 5, row 14 and
                    // screenHeight 128 give left 30, right 38, bottom 20 and top 7. Facing left
                    // shifts the box 8 pixels right.
                    this.boundLeft = (this.col * 7) - 5;
                    this.boundRight = this.boundLeft + 8;
                    this.boundRightAlt = this.boundRight;
                    this.boundLeftAlt = this.boundLeft;
                    this.boundBottomAlt = (this.game.screenHeight - (this.row * 7)) - 2;
                    this.boundBottomAlt -= 8;
                    this.boundTopAlt = this.boundBottomAlt - 13;
                    this.boundTop = this.boundTopAlt;
                    this.boundBottom = this.boundBottomAlt;
                } else if (this.facing == DIR_LEFT) {
                    this.boundLeft = ((this.col * 7) - 5) + 8;
                    this.boundRight = this.boundLeft + 8;
                    this.boundRightAlt = this.boundRight;
                    this.boundLeftAlt = this.boundLeft;
                    this.boundBottomAlt = (this.game.screenHeight - (this.row * 7)) - 2;
                    this.boundBottomAlt -= 8;
                    this.boundTopAlt = this.boundBottomAlt - 13;
                    this.boundTop = this.boundTopAlt;
                    this.boundBottom = this.boundBottomAlt;
                }
            } else {
                // Stage 1 attacking box, 13 by 13, with its bottom at 121 - row * 7.
                this.boundLeft = this.col * 7;
                this.boundRight = this.boundLeft + 13;
                this.boundRightAlt = this.boundRight;
                this.boundLeftAlt = this.boundLeft;
                this.boundBottomAlt = 121 - (this.row * 7);
                this.boundTopAlt = this.boundBottomAlt - 13;
                this.boundTop = this.boundTopAlt;
                this.boundBottom = this.boundBottomAlt;
            }
        } else if (!this.attacking) {
            // A form equal to DIR_DOWN gets a wide, flat 22 by 6 box. For example, screen column
            // 10 gives left 32 and right 54.
            if (this.form == DIR_DOWN) {
                this.boundLeftAlt = ((this.col - this.offsetX) * 4) - 11;
                this.boundLeftAlt += 3;
                this.boundLeft = this.boundLeftAlt;
                this.boundRight = this.boundLeft + 25;
                this.boundRight -= 3;
                this.boundRightAlt = this.boundRight;
                this.boundBottomAlt = 127 - ((this.row - this.offsetY) * 4);
                this.boundTopAlt = this.boundBottomAlt - 6;
                this.boundTop = this.boundTopAlt;
                this.boundBottom = this.boundBottomAlt;
            } else {
                // Upright box, 6 pixels wide. Its top ends up 14 pixels above its bottom, since
                // -26 + 4 + 8 = -14.
                this.boundLeftAlt = ((this.col - this.offsetX) * 4) - 2;
                this.boundLeft = this.boundLeftAlt;
                this.boundRight = this.boundLeft + 8;
                this.boundRight -= 2;
                this.boundRightAlt = this.boundRight;
                this.boundBottomAlt = (127 - ((this.row - this.offsetY) * 4)) - 5;
                this.boundTopAlt = this.boundBottomAlt - 26;
                this.boundTopAlt += 4;
                this.boundTopAlt += 8;
                this.boundTop = this.boundTopAlt;
                this.boundBottom = this.boundBottomAlt;
            }
        } else if (this.attacking) {
            // Attacking box on stages 2 to 4, 8 pixels wide (13 - 5) and 8 pixels tall (13 - 5).
            this.boundLeftAlt = ((this.col - this.offsetX) * 4) - 8;
            this.boundLeft = this.boundLeftAlt;
            this.boundRight = this.boundLeft + 13;
            this.boundRight -= 5;
            this.boundRightAlt = this.boundRight;
            this.boundBottomAlt = (127 - ((this.row - this.offsetY) * 4)) - 3;
            this.boundTopAlt = this.boundBottomAlt - 13;
            this.boundTopAlt += 5;
            this.boundTop = this.boundTopAlt;
            this.boundBottom = this.boundBottomAlt;
        }
        // drawX and drawY depend only on form, and for DIR_DOWN also on attacking, facing and
        // stage. A form not listed leaves them unchanged.
        switch (this.form) {
            case DIR_UP:
                this.drawX = ((this.col - this.offsetX) * this.colWidth) + 0;
                this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                this.drawY -= 25;
                this.drawY -= 14;
                return;
            case DIR_DOWN:
                if (this.attacking) {
                    if (this.game.stage != 1) {
                        this.drawX = ((this.col - this.offsetX) * this.rowHeight) + 4;
                        this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                        this.drawY += 11;
                        this.drawX -= 8;
                        return;
                    } else {
                        this.drawX = ((this.col - this.offsetX) * this.rowHeight) + 4;
                        this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                        this.drawY += 11;
                        this.drawX -= 3;
                        return;
                    }
                } else if (this.facing == DIR_RIGHT) {
                    this.drawX = ((this.col - this.offsetX) * this.colWidth) + 15;
                    this.drawX--;
                    if (this.game.stage != 1) {
                        this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                        this.drawY -= 3;
                        return;
                    } else {
                        this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                        this.drawY -= 17;
                        return;
                    }
                } else if (this.facing == DIR_LEFT) {
                    this.drawX = ((this.col - this.offsetX) * this.colWidth) - 14;
                    this.drawX--;
                    this.drawX -= 8;
                    if (this.game.stage != 1) {
                        this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                        this.drawY -= 3;
                        return;
                    } else {
                        this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                        this.drawY -= 17;
                        return;
                    }
                } else {
                    return;
                }
            case DIR_LEFT:
                this.drawX = ((this.col - this.offsetX) * this.colWidth) - 14;
                this.drawX--;
                this.drawX -= 3;
                this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                this.drawY -= 17;
                return;
            case DIR_RIGHT:
                this.drawX = ((this.col - this.offsetX) * this.colWidth) + 18;
                this.drawX--;
                this.drawX -= 3;
                this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                this.drawY -= 17;
                return;
            case DIR_UP_LEFT:
                this.drawX = ((this.col - this.offsetX) * this.colWidth) - 10;
                this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                this.drawY -= 31;
                return;
            case DIR_DOWN_LEFT:
                this.drawX = ((this.col - this.offsetX) * this.colWidth) - 8;
                this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                this.drawY -= 7;
                return;
            case DIR_UP_RIGHT:
                this.drawX = ((this.col - this.offsetX) * this.colWidth) + 12;
                this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                this.drawY -= 30;
                return;
            case DIR_DOWN_RIGHT:
                this.drawX = ((this.col - this.offsetX) * this.colWidth) + 11;
                this.drawY = this.game.screenHeight - ((this.row - this.offsetY) * this.rowHeight);
                this.drawY -= 7;
                return;
            default:
                return;
        }
    }

    /**
     * Places each live shot using direction code sprites[5] and distance sprites[6] * spriteSize,
     * measured from its cell with 128 as the bottom line. The diagonal codes scale the distance by
     * 707/1000 with integer division. For example, step 3 gives 24 * 707 / 1000 = 16. When the
     * game is transitioning, the slot is marked inactive but still positioned in this call.
     */
    public final void updateSprites() {
        for (int i = 0; i < 10; i++) {
            if (this.sprites[7][i] == 1 && this.sprites[6][i] >= 0) {
                if (this.game.transitioning) {
                    this.sprites[7][i] = 0;
                }
                switch (this.sprites[5][i]) {
                    case 0:
                        // Code 0 moves the shot straight up. For example, col 10 and step 2 give x
                        // 44 and y 128 - rows - 55.
                        this.sprites[3][i] = (this.sprites[0][i] * this.colWidth) + 4;
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - ((this.sprites[6][i] * this.spriteSize) + 25) - 14;
                        break;
                    case 1:
                        if (this.attacking) {
                            this.sprites[3][i] = (this.sprites[0][i] * this.rowHeight) + 4;
                            this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) + ((this.sprites[6][i] * this.spriteSize) + 25) - 14;
                            break;
                        }
                        if (this.facing == DIR_RIGHT) {
                            // Code 1 uses facing: shots go right or left along the row, starting
                            // 15 pixels out. If attacking, they go downward instead.
                            this.sprites[3][i] = (this.sprites[0][i] * this.colWidth) + ((this.sprites[6][i] * this.spriteSize) + 15);
                            this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - 3;
                            break;
                        }
                        if (this.facing == DIR_LEFT) {
                            this.sprites[3][i] = (this.sprites[0][i] * this.colWidth) - ((this.sprites[6][i] * this.spriteSize) + 15);
                            this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - 3;
                        }
                        break;
                    case 2:
                        this.sprites[3][i] = (this.sprites[0][i] * this.colWidth) - ((this.sprites[6][i] * this.spriteSize) + 18) + 4;
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - 17;
                        break;
                    case 3:
                        // Code 3 example: col 10 and step 2 give x = 40 + 16 + 18 = 74.
                        this.sprites[3][i] = (this.sprites[0][i] * this.colWidth) + ((this.sprites[6][i] * this.spriteSize) + 18);
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - 17;
                        break;
                    case 4:
                        this.sprites[3][i] = (this.sprites[0][i] * this.colWidth) - ((this.sprites[6][i] * this.spriteSize * 707 / 1000) + 10);
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - ((this.sprites[6][i] * this.spriteSize * 707 / 1000) - 8) - 39;
                        break;
                    case 5:
                        this.sprites[3][i] = (this.sprites[0][i] * this.colWidth) - ((this.sprites[6][i] * this.spriteSize * 707 / 1000) + 12) + 4;
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) + ((this.sprites[6][i] * this.spriteSize * 707 / 1000) + 29) - 36;
                        break;
                    case 6:
                        this.sprites[3][i] = (this.sprites[0][i] * this.colWidth) + ((this.sprites[6][i] * this.spriteSize * 707 / 1000) + 12);
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - ((this.sprites[6][i] * this.spriteSize * 707 / 1000) + 29) - 1;
                        break;
                    case 7:
                        this.sprites[3][i] = (this.sprites[0][i] * this.colWidth) + ((this.sprites[6][i] * this.spriteSize * 707 / 1000) + 10) + 1;
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) + ((this.sprites[6][i] * this.spriteSize * 707 / 1000) - 8) + 1;
                        break;
                }
            }
        }
        syncBubbles();
    }

    public final void paintBullets(Graphics graphics) {
        for (int i = 0; i < 10; i++) {
            // Skips shots whose step is still 0, unlike paintTrail, which also draws them.
            if (this.sprites[7][i] == 1 && this.sprites[6][i] > 0) {
                // The icon's top-left corner is placed at the point.
                graphics.drawImage(this.game.smallIcon, this.sprites[3][i], this.sprites[4][i], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Spread-shot version of updateSprites. Slot i follows direction row i % 5, so slots 0..4 and
     * 5..9 each fan out across five angles. The column of dirSin and dirCos is chosen by the
     * direction code, the distance is step * scale, and the result is divided by 1000. Stage 1
     * scales columns by rowHeight, the other stages by colWidth.
     */
    public final void layoutSprites() {
        if (this.game.stage == 1) {
            this.spacing = this.rowHeight;
        } else {
            this.spacing = this.colWidth;
        }
        for (int i = 0; i < 10; i++) {
            if (this.sprites[7][i] == 1 && this.sprites[6][i] >= 0) {
                if (this.game.transitioning) {
                    this.sprites[7][i] = 0;
                }
                switch (this.sprites[5][i]) {
                    case 0:
                        // Code 0 example for slot 2, step 3 and scale 8: dirSin[2][0] is 0 and
                        // dirCos[2][0] is -1000. So x is col * spacing + 2, and y is 128 - row *
                        // rowHeight - 24 - 40.
                        this.sprites[3][i] = (this.sprites[0][i] * this.spacing) + (this.sprites[6][i] * this.dirSin[i % 5][0] * this.scale / 1000) + 2;
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) + (this.sprites[6][i] * this.dirCos[i % 5][0] * this.scale / 1000) - 14 - 26;
                        break;
                    case 1:
                        if (this.attacking) {
                            this.sprites[3][i] = (this.sprites[0][i] * this.spacing) + (this.sprites[6][i] * this.dirSin[i % 5][0] * this.scale / 1000) + 2;
                            this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - (this.sprites[6][i] * this.dirCos[i % 5][0] * this.scale / 1000) + 14;
                            break;
                        }
                        // Vertical offsets of the five shots in a spread
                        if (this.game.stage == 1) {
                            // For step 2 and scale 8, the values are 8 + 17 = 25, 4 + 17 = 21, 17,
                            // (4 - 17) * -1 = 13 and (8 - 17) * -1 = 9. The five shots spread
                            // evenly about the middle one, and the spread widens as the step
                            // grows.
                            this.offsets[0] = (this.sprites[6][i] * 500 * this.scale / 1000) + 17;
                            this.offsets[1] = (this.sprites[6][i] * 259 * this.scale / 1000) + 17;
                            this.offsets[2] = 17;
                            this.offsets[3] = ((this.sprites[6][i] * 259 * this.scale / 1000) - 17) * -1;
                            this.offsets[4] = ((this.sprites[6][i] * 500 * this.scale / 1000) - 17) * -1;
                        } else {
                            this.offsets[0] = (this.sprites[6][i] * 500 * this.scale / 1000) + 3;
                            this.offsets[1] = (this.sprites[6][i] * 259 * this.scale / 1000) + 3;
                            this.offsets[2] = 3;
                            this.offsets[3] = ((this.sprites[6][i] * 259 * this.scale / 1000) - 3) * -1;
                            this.offsets[4] = ((this.sprites[6][i] * 500 * this.scale / 1000) - 3) * -1;
                        }
                        if (this.facing == DIR_LEFT) {
                            // Column 2 of dirSin holds 866, 966, 1000, 966 and 866, so the middle
                            // shot of a spread travels farthest forward and the outer ones fall
                            // slightly behind.
                            this.sprites[3][i] = (this.sprites[0][i] * this.spacing) - (this.sprites[6][i] * this.dirSin[i % 5][2] * this.scale / 1000) - 20;
                            this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - this.offsets[i % 5];
                            break;
                        }
                        if (this.facing == DIR_RIGHT) {
                            this.sprites[3][i] = (this.sprites[0][i] * this.spacing) + (this.sprites[6][i] * this.dirSin[i % 5][2] * this.scale / 1000) + 16;
                            this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - this.offsets[i % 5];
                        }
                        break;
                    case 2:
                        this.sprites[3][i] = (this.sprites[0][i] * this.rowHeight) - (this.sprites[6][i] * this.dirSin[i % 5][2] * this.scale / 1000) - 16;
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - (this.sprites[6][i] * this.dirCos[i % 5][2] * this.scale / 1000) - 14 - 3;
                        break;
                    case 3:
                        this.sprites[3][i] = (this.sprites[0][i] * this.rowHeight) + (this.sprites[6][i] * this.dirSin[i % 5][2] * this.scale / 1000) + 19;
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) + (this.sprites[6][i] * this.dirCos[i % 5][2] * this.scale / 1000) - 14 - 3;
                        break;
                    case 4:
                        // The diagonal codes 4..7 use angle groups 1 and 3, so each diagonal
                        // spread fans around its own direction.
                        this.sprites[3][i] = (this.sprites[0][i] * this.spacing) - (this.sprites[6][i] * this.dirSin[i % 5][3] * this.scale / 1000) - 12;
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - (this.sprites[6][i] * this.dirCos[i % 5][3] * this.scale / 1000) - 33;
                        break;
                    case 5:
                        this.sprites[3][i] = (this.sprites[0][i] * this.spacing) - (this.sprites[6][i] * this.dirSin[i % 5][1] * this.scale / 1000) - 8;
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) - (this.sprites[6][i] * this.dirCos[i % 5][1] * this.scale / 1000) - 7;
                        break;
                    case 6:
                        this.sprites[3][i] = (this.sprites[0][i] * this.spacing) + (this.sprites[6][i] * this.dirSin[i % 5][1] * this.scale / 1000) + 12;
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) + (this.sprites[6][i] * this.dirCos[i % 5][1] * this.scale / 1000) - 33;
                        break;
                    case 7:
                        this.sprites[3][i] = (this.sprites[0][i] * this.spacing) + (this.sprites[6][i] * this.dirSin[i % 5][3] * this.scale / 1000) + 11;
                        this.sprites[4][i] = 128 - (this.sprites[1][i] * this.rowHeight) + (this.sprites[6][i] * this.dirCos[i % 5][3] * this.scale / 1000) - 7;
                        break;
                }
            }
        }
        // Refreshes the bubble corners from the positions just computed.
        syncBubbles();
    }

    public final void paintBubbles(Graphics graphics) {
        // Resets the clip to the whole canvas first, so an earlier clip cannot cut off the
        // bubbles.
        graphics.setClip(0, 0, this.game.getWidth(), this.game.getHeight());
        for (int i = 0; i < 10; i++) {
            // bubbleFrame works as a tiny timeline: 1 draws small, 2..3 medium, 4..5 large and
            // 6..7 big, and each draw adds one. Any other value, 0 included, resets to 0. A slot
            // started at 1 therefore shows seven frames and then goes idle. Only the top-left
            // corner of each box is used as the anchor.
            if (this.bubbleFrame[i] >= 1 && this.bubbleFrame[i] < 2) {
                graphics.drawImage(this.game.waterSmall, this.bubbleX[0][i], this.bubbleY[0][i], Graphics.LEFT | Graphics.TOP);
                this.bubbleFrame[i]++;
            } else if (this.bubbleFrame[i] >= 2 && this.bubbleFrame[i] < 4) {
                graphics.drawImage(this.game.waterMedium, this.bubbleX[0][i], this.bubbleY[0][i], Graphics.LEFT | Graphics.TOP);
                this.bubbleFrame[i]++;
            } else if (this.bubbleFrame[i] >= 4 && this.bubbleFrame[i] < 6) {
                graphics.drawImage(this.game.waterLarge, this.bubbleX[0][i], this.bubbleY[0][i], Graphics.LEFT | Graphics.TOP);
                this.bubbleFrame[i]++;
            } else if (this.bubbleFrame[i] >= 6 && this.bubbleFrame[i] < 8) {
                graphics.drawImage(this.game.waterBig, this.bubbleX[0][i], this.bubbleY[0][i], Graphics.LEFT | Graphics.TOP);
                this.bubbleFrame[i]++;
            } else {
                this.bubbleFrame[i] = 0;
            }
        }
    }

    /**
     * Draws every live shot whose step is 0 or more with the same small icon.
     */
    public final void paintTrail(Graphics graphics) {
        for (int i = 0; i < 10; i++) {
            if (this.sprites[7][i] == 1 && this.sprites[6][i] >= 0) {
                graphics.drawImage(this.game.smallIcon, this.sprites[3][i], this.sprites[4][i], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * The icon is chosen by direction code, so arrowImages needs an entry for every code that
     * spawnSprite can store.
     */
    public final void paintSpriteIcons(Graphics graphics) {
        for (int i = 0; i < 10; i++) {
            if (this.sprites[7][i] == 1 && this.sprites[6][i] >= 0) {
                graphics.drawImage(this.game.arrowImages[this.sprites[5][i]], this.sprites[3][i], this.sprites[4][i], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Draws the ledges on stage 1. While the boss is active, every live slot is drawn. A slot with
     * enemyFlags set breaks apart and is cleared within this single call. Otherwise only slot 0 is
     * drawn, and the spark beside it blinks on every other call.
     */
    public final void paintBody(Graphics graphics) {
        if (this.game.bossActive) {
            for (int i = 0; i < this.game.enemyPosX.length; i++) {
                if (this.game.enemyState[i] == 1) {
                    if (!this.game.enemyFlags[i]) {
                        // Ledges are drawn on the 7-pixel stage 1 grid. For example, slot x 1 and
                        // y 14 place the image at (-19, 1).
                        graphics.drawImage(this.game.ledgeImage, (this.game.enemyPosX[i] * 7) - 26, (128 - (this.game.enemyPosY[i] * 7)) - 29, Graphics.LEFT | Graphics.TOP);
                    }
                    if (this.game.enemyFlags[i]) {
                        // With enemyTimer starting at 0, the pieces alternate large and big, 15
                        // pixels apart. Piece 0 sets the timer to 1, and piece 1 sets it to 2,
                        // which clears the slot and the timer. Pieces 2 and 3 then repeat the same
                        // pattern, so the slot ends with state 0 and timer 0.
                        for (int piece = 0; piece < 4; piece++) {
                            if (this.game.enemyTimer[i] == 0) {
                                graphics.drawImage(this.game.waterLarge, ((this.game.enemyPosX[i] * 7) - 26) + (piece * 15), (128 - (this.game.enemyPosY[i] * 7)) - 29, Graphics.LEFT | Graphics.TOP);
                                this.game.enemyTimer[i] = 1;
                            } else if (this.game.enemyTimer[i] == 1) {
                                graphics.drawImage(this.game.waterBig, ((this.game.enemyPosX[i] * 7) - 26) + (piece * 15), (128 - (this.game.enemyPosY[i] * 7)) - 29, Graphics.LEFT | Graphics.TOP);
                                this.game.enemyTimer[i] = 2;
                            }
                            if (this.game.enemyTimer[i] == 2) {
                                this.game.enemyTimer[i] = 0;
                                this.game.enemyState[i] = 0;
                                this.game.enemyFlags[i] = false;
                            }
                        }
                    }
                    // toggle flips once for each live slot visited, not once per call, so which
                    // slots show the rope depends on their order in the loop.
                    if (!this.toggle) {
                        graphics.drawImage(this.game.ropeImage, ((this.game.enemyPosX[i] * 7) - 26) - 24, (128 - (this.game.enemyPosY[i] * 7)) - 29, Graphics.LEFT | Graphics.TOP);
                        this.toggle = true;
                    } else {
                        this.toggle = false;
                    }
                }
            }
        } else {
            // Outside a boss fight only ledge slot 0 is drawn, and the rope blinks on alternate
            // calls.
            graphics.drawImage(this.game.ledgeImage, (this.game.enemyPosX[0] * 7) - 26, (128 - (this.game.enemyPosY[0] * 7)) - 29, Graphics.LEFT | Graphics.TOP);
            if (this.toggle) {
                graphics.drawImage(this.game.ropeImage, ((this.game.enemyPosX[0] * 7) - 26) - 24, (128 - (this.game.enemyPosY[0] * 7)) - 29, Graphics.LEFT | Graphics.TOP);
                this.toggle = false;
            } else {
                this.toggle = true;
            }
        }
    }

    /**
     * Stage 1 drawing at 7 pixels per cell, anchored at LEFT | BOTTOM so the
     * feet sit on the row. The bounds are refreshed after drawing, so they match what was just
     * drawn.
     */
    public final void paintPlayer(Graphics graphics) {
        if (this.attacking) {
            if (this.facing == DIR_LEFT) {
                // animStep - 1 picks one of four attacking frames, so bulletLeft and bulletRight
                // each need four images.
                graphics.drawImage(this.game.bulletLeft[this.animStep - 1], this.col * 7, 121 - (this.row * 7), Graphics.LEFT | Graphics.BOTTOM);
            } else if (this.facing == DIR_RIGHT) {
                graphics.drawImage(this.game.bulletRight[this.animStep - 1], this.col * 7, 121 - (this.row * 7), Graphics.LEFT | Graphics.BOTTOM);
            }
        } else if (this.form != DIR_DOWN) {
            graphics.drawImage(this.game.enemyAnim[this.form], (this.col * 7) - 5, (128 - (this.row * 7)) - 2, Graphics.LEFT | Graphics.BOTTOM);
        } else if (this.facing == DIR_LEFT) {
            graphics.drawImage(this.game.enemyAnim[2], (this.col * 7) - 5, (128 - (this.row * 7)) - 2, Graphics.LEFT | Graphics.BOTTOM);
        } else if (this.facing == DIR_RIGHT) {
            graphics.drawImage(this.game.enemyAnim[3], (this.col * 7) - 5, (128 - (this.row * 7)) - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        updateBounds();
    }

    /**
     * Draws the player on stages 2 to 4 using 4-pixel cells shifted by the scroll offsets,
     * anchored at the bottom so the feet sit at 127 - screen row * 4. It ends by calling
     * updateBounds so the hit box matches this frame.
     */
    public final void paintPlayerTail(Graphics graphics) {
        if (this.attacking) {
            if (this.facing == DIR_LEFT) {
                graphics.drawImage(this.game.bulletLeft[this.animStep - 1], ((this.col - this.offsetX) * 4) - 8, 127 - ((this.row - this.offsetY) * 4), Graphics.LEFT | Graphics.BOTTOM);
            } else if (this.facing == DIR_RIGHT) {
                graphics.drawImage(this.game.bulletRight[this.animStep - 1], ((this.col - this.offsetX) * 4) - 8, 127 - ((this.row - this.offsetY) * 4), Graphics.LEFT | Graphics.BOTTOM);
            }
        } else if (this.form != DIR_DOWN) {
            if (this.facing == DIR_LEFT) {
                // The legs come from enemyAnimGrid, row 0 for left and row 1 for right, at column
                // animFrame - 1. For example, on frame 2 spriteFrameZ is -1, which lifts both legs
                // and body one pixel; on frame 3 it is 0 again.
                graphics.drawImage(this.game.enemyAnimGrid[0][this.animFrame - 1], (((this.col - this.offsetX) * 4) + this.spriteFrameX[0][this.animFrame - 1]) - 2, (127 - ((this.row - this.offsetY) * 4)) + this.spriteFrameZ[0][this.animFrame - 1], Graphics.LEFT | Graphics.BOTTOM);
            } else if (this.facing == DIR_RIGHT) {
                graphics.drawImage(this.game.enemyAnimGrid[1][this.animFrame - 1], (((this.col - this.offsetX) * 4) + this.spriteFrameW[0][this.animFrame - 1]) - 2, (127 - ((this.row - this.offsetY) * 4)) + this.spriteFrameZ[0][this.animFrame - 1], Graphics.LEFT | Graphics.BOTTOM);
            }
            // The body is drawn after the legs so that it overlaps them. Its position adds the
            // per-form offsets to the same frame lift.
            graphics.drawImage(this.game.enemyAnim[this.form], (((this.col - this.offsetX) * 4) + this.spriteOffsetX[0][this.form]) - 2, (127 - ((this.row - this.offsetY) * 4)) + this.spriteOffsetY[0][this.form] + this.spriteFrameZ[0][this.animFrame - 1], Graphics.LEFT | Graphics.BOTTOM);
        } else if (this.facing == DIR_LEFT) {
            // A form equal to DIR_DOWN uses image 8 when facing left and image 1 when facing
            // right, shifted 16 pixels left.
            graphics.drawImage(this.game.enemyAnim[8], (((this.col - this.offsetX) * 4) - 14) - 2, 127 - ((this.row - this.offsetY) * 4), Graphics.LEFT | Graphics.BOTTOM);
        } else if (this.facing == DIR_RIGHT) {
            graphics.drawImage(this.game.enemyAnim[1], (((this.col - this.offsetX) * 4) - 14) - 2, 127 - ((this.row - this.offsetY) * 4), Graphics.LEFT | Graphics.BOTTOM);
        }
        updateBounds();
    }

    /**
     * Fills shot slots according to phase. Phases 0 and 2 place at most one shot per call, and
     * phase 1 places a group of five at once. New slots start with step -1 and pixel position 0,
     * so the layout and paint methods skip them until their step becomes 0 or more.
     */
    public final void spawnSprite() {
        switch (this.phase) {
            case 0:
            case 2:
                // The timer runs 0, 1, 2 with a spawn attempt each time, then 3 resets it to 0
                // without spawning. At most three of every four calls can spawn.
                if (this.spawnTimer <= 2) {
                    // The cursor wraps from 10 back to 0 only once slot 0 is free. Until then,
                    // calls place nothing.
                    if (this.spriteCursor == 10 && this.sprites[7][0] == 0) {
                        this.spriteCursor = 0;
                    }
                    if (this.spriteCursor <= 9) {
                        if (this.sprites[7][this.spriteCursor] == 0) {
                            // Stage 1 stores absolute cells because it does not scroll. Other
                            // stages store screen cells, and a DIR_DOWN form starts the shot three
                            // rows lower.
                            if (this.game.stage == 1) {
                                this.sprites[0][this.spriteCursor] = this.col;
                                this.sprites[1][this.spriteCursor] = this.row;
                            } else if (this.form == DIR_DOWN) {
                                this.sprites[0][this.spriteCursor] = this.col - this.offsetX;
                                this.sprites[1][this.spriteCursor] = this.row - 3 - this.offsetY;
                            } else {
                                this.sprites[0][this.spriteCursor] = this.col - this.offsetX;
                                this.sprites[1][this.spriteCursor] = this.row - this.offsetY;
                            }
                            this.sprites[2][this.spriteCursor] = this.phase;
                            this.sprites[3][this.spriteCursor] = 0;
                            this.sprites[4][this.spriteCursor] = 0;
                            // The shot direction is form, except that a non-attacking DIR_DOWN
                            // uses facing, so the shot goes left or right along the ground.
                            if (this.attacking) {
                                this.sprites[5][this.spriteCursor] = this.form;
                            } else if (this.form == DIR_DOWN) {
                                this.sprites[5][this.spriteCursor] = this.facing;
                            } else {
                                this.sprites[5][this.spriteCursor] = this.form;
                            }
                            this.sprites[6][this.spriteCursor] = -1;
                            this.sprites[7][this.spriteCursor] = 1;
                            this.bubbleFrame[this.spriteCursor] = 0;
                            this.spriteCursor++;
                        }
                        // Reset whenever the cursor is in range, even if the slot was still busy
                        // and nothing was placed.
                        this.idleTicks = 0;
                    }
                    this.spawnTimer++;
                    return;
                }
                this.spawnTimer = 0;
                return;
            case 1:
                // Phase 1 wraps the cursor only when the whole first group, slots 0..4, is free.
                if (this.spriteCursor == 10 && this.sprites[7][0] == 0 && this.sprites[7][1] == 0 && this.sprites[7][2] == 0 && this.sprites[7][3] == 0 && this.sprites[7][4] == 0) {
                    this.spriteCursor = 0;
                }
                // A group may start only at slot 0 or 5, and only if that first slot is free. The
                // other four are overwritten without checks. For example, cursor 5 fills slots
                // 5..9 and leaves the cursor at 10.
                if (this.spriteCursor <= 9 && this.sprites[7][this.spriteCursor] == 0 && this.spriteCursor % 5 == 0) {
                    // Fills a group of five slots at once
                    while (this.spriteCursor < 10) {
                        this.sprites[0][this.spriteCursor] = this.col - this.offsetX;
                        this.sprites[1][this.spriteCursor] = this.row - this.offsetY;
                        this.sprites[2][this.spriteCursor] = this.phase;
                        this.sprites[3][this.spriteCursor] = 0;
                        this.sprites[4][this.spriteCursor] = 0;
                        this.sprites[5][this.spriteCursor] = this.form;
                        this.sprites[6][this.spriteCursor] = -1;
                        this.sprites[7][this.spriteCursor] = 1;
                        this.bubbleFrame[this.spriteCursor] = 0;
                        if (this.spriteCursor % 5 == 4) {
                            this.spriteCursor++;
                            break;
                        }
                        this.spriteCursor++;
                    }
                    this.idleTicks = 0;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Revives the player after a death: it clears motion, sets phase and index to 0, and uses one
     * life if any remain. Stage 1 returns to cell (1, 14); other stages go through reset(), which
     * also recomputes the scroll offsets.
     */
    public final void restart() {
        this.attacking = false;
        this.firing = false;
        this.jumping = false;
        this.falling = false;
        this.form = DIR_RIGHT;
        this.facing = DIR_RIGHT;
        this.animFrame = 1;
        this.animStep = 1;
        this.movingLeft = false;
        this.movingRight = false;
        this.phase = 0;
        this.dead = false;
        this.index = 0;
        this.spawnIndex = 0;
        if (this.lifeCount > 0) {
            this.lifeCount--;
        }
        if (this.game.stage == 1) {
            this.col = 1;
            this.prevCol = this.col;
            this.row = 14;
            this.prevRow = this.row;
        } else {
            reset();
        }
        this.subTick = 0;
        this.ready = true;
        // Slot 0 is re-armed with enemyFlags cleared and placed at the new cell, so the player
        // begins standing on it.
        if (this.game.enemyState != null) {
            this.game.enemyFlags[0] = false;
            this.game.enemyState[0] = 1;
            this.game.enemyPosX[0] = this.col;
            this.game.enemyPosY[0] = this.row;
            this.index = 0;
        }
    }
}
