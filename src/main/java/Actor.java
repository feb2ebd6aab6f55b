/*
 * Models one enemy and its single shot. move or chooseDirection, fire and advanceShot set the
 * state that updateCollisions tests and that the draw methods read. updatePosition turns tile
 * coordinates into a screen box with x = (tileX - player.offsetX) * 4 and y = 127 - (tileY -
 * player.offsetY) * 4, so a larger tileY is higher on screen; kind 2 uses cellSize with no
 * scrolling instead. The kind field picks size, health, score, movement and which draw method
 * applies. Health falls through applyDamage, and once the actor is dead, frame drives a death
 * animation until finished is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy actors and their shots.
 */
public class Actor {

	/**
	 * Walking frame of a kind 0 actor, 1 or 2; render picks the sprite pair from it and move picks
	 * a 1- or 2-tile stride.
	 */
	int phase;
	/**
	 * Screen box from updatePosition: (minX, top), (maxX, boundsY), (limitX, anchorY) and (baseX,
	 * baseY) are its corners clockwise from top-left, and they go to rectsOverlap in that order.
	 */
	public int baseX;
	public int top;
	public int baseY;
	public int anchorY;
	private GameScreen game;
	public int direction;
	public int health;
	public boolean dead;
	/**
	 * Animation counter shared by drawExplosion and the drawAnimatedTiles calls, whose result is
	 * stored back here; finished is set at 16 or 64 depending on the draw method.
	 */
	public int frame = 0;
	public int kind;

	public int shotDirection;
	public int centerX;
	public int centerY;
	public int boundsY;
	public boolean finished;
	/**
	 * Enemy bullet hitbox, clockwise from top-left, filled by advanceShot.
	 */
	public int[] cornersX = new int[4];
	public int[] cornersY = new int[4];
	/**
	 * Muzzle-flash draws left; drawShot shows the flash while this is nonzero and counts it down.
	 */
	private int flashFrames = 4;

	public int[] bulletState = new int[4]; // 0 1 2 3: X Y dir state
	/**
	 * Shot progress in 8-pixel steps; fire sets -1 so the first advanceShot places the bullet at
	 * the muzzle.
	 */
	public byte step = -1;
	public byte maxStep = 4;

	public int tileX;
	public int tileY;
	int rightLimit;
	int leftLimit;
	int moveCounter;
	/**
	 * Fall steps taken after death; render starts the explosion once this reaches 2.
	 */
	int sideSteps;
	/**
	 * Pixels per tile for kind 2, which is placed without the player scroll offset.
	 */
	public int cellSize = 6;
	public int posX;
	public int posY;
	public int shotX;
	public int shotY;
	public int minX;
	public int maxX;
	public int limitX;
	/**
	 * Toggled on each drawPulse call, so the spark shows on every other call.
	 */
	public boolean blink;
	/**
	 * Per-direction pixel offsets for drawBody, allocated only for kind 1; indices 0, 4 and 6 stay
	 * 0.
	 */
	private int[] offsetX, offsetY;

	/**
	 * Only kinds 1, 4 and 5 get health here: kind 1 takes three 100-point hits, and one blast
	 * (500) ends any of them. updatePosition reads game.player, so the player must exist first.
	 */
	public Actor(int tileX, int tileY, GameScreen game, int kind, int direction) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.game = game;
		this.kind = kind;
		this.dead = false;
		this.direction = direction;
		switch (kind) {
		case 1:
			offsetX = new int[8];
			offsetY = new int[8];
			offsetX[2] = -8;
			offsetY[2] = -14;
			offsetX[3] = -1;
			offsetY[3] = -14;
			offsetX[5] = -7;
			offsetY[5] = -4;
			offsetX[7] = 2;
			offsetY[7] = -4;
			offsetX[1] = 2;
			offsetY[1] = -1;
			health = 300;
			break;
		case 4:
			health = 500;
			break;
		case 5:
			health = 400;
			break;
		}

		updatePosition();
	}

	/**
	 * No tile position or box is set and updatePosition is not called, so coordinates stay 0 until
	 * the caller sets them.
	 */
	public Actor(byte kind, byte direction, GameScreen game) {
		this.kind = kind;
		this.direction = direction;
		this.game = game;
		health = 100;
	}

	/**
	 * Patrolling kind 0 walker starting in phase 1 with 100 health, so one small hit kills it.
	 */
	public Actor(int tileX, int tileY, int min, int max, int direction,
			GameScreen game) {
		this.tileX = tileX;
		this.tileY = tileY;
		// Arguments are swapped on purpose: move turns to direction 3 at rightLimit and to 2 at
		// leftLimit.
		this.rightLimit = min;
		this.leftLimit = max;
		this.direction = direction;
		kind = 0;
		this.game = game;
		phase = 1;
		moveCounter = 0;
		sideSteps = 0;
		health = 100;
		updatePosition();
	}

	/**
	 * Damage type 0 or 1 takes 100, type 2 takes 200 and type 4 takes 500; any other type changes
	 * nothing. At 0 or below, the actor dies and score grows by kind. For example, a kind 1 at 300
	 * hit by type 2 and then type 0 drops to 100, then to 0, and adds 500. Score is added on every
	 * call that finds health at or below 0, so callers test dead first.
	 */
	private final void applyDamage(int damageType) {
		if (health > 0) {
			switch (damageType) {
			case 0:
			case 1:
				health -= 100;
				break;
			case 2:
				health -= 200;
				break;
			case 4:
				health -= 500;
				break;
			}
		}
		if (health <= 0) {
			dead = true;
			if (dead)
				switch (kind) {
				case 0:
					game.score += 100;
					break;
				case 1:
					game.score += 500;
					break;
				case 2:
					game.score += 200;
					break;
				case 4:
					game.score += 1000;
					break;
				case 5:
					game.score += 3000;
					break;
				}
		}
	}

	/**
	 * Check collisions
	 * 
	 * @return always false
	 */
	public final boolean updateCollisions() {
		if (!game.player.dead) {
			if (!dead && !game.player.dead) {
				// Body contact counts only once player.spawnIndex reaches 30 and while no blast
				// shot is active; the knockback point is the player's row and column.
				if (game.player.spawnIndex >= 30) {
					if (!game.shotActive) {
						if (game.rectsOverlap(minX, maxX, limitX, baseX, top,
								boundsY, anchorY, baseY,
								game.player.boundLeft, game.player.boundRight,
								game.player.boundRightAlt,
								game.player.boundLeftAlt,
								game.player.boundTop, game.player.boundTopAlt,
								game.player.boundBottom,
								game.player.boundBottomAlt)) {
							game.player.dead = true;
							game.playerKnocked = true;
							game.player.firing = false;
							game.knockbackY = game.player.row;
							game.knockbackX = game.player.col;
							if (game.stage == 1) {
								game.enemyFlags[0] = true;
							}
						}
					}
				}
			}
			// Enemy bullet against the player, for every kind but 0; a hit also clears the bullet.
			if (kind != 0 && game.player.spawnIndex >= 30) {
				if (!game.shotActive) {
					if (bulletState[3] != 0) {
						if (!game.shotActive) {
							if (game.rectsOverlap(cornersX[0], cornersX[1],
									cornersX[2], cornersX[3], cornersY[0],
									cornersY[1], cornersY[2], cornersY[3],
									game.player.boundLeft,
									game.player.boundRight,
									game.player.boundRightAlt,
									game.player.boundLeftAlt,
									game.player.boundTop,
									game.player.boundTopAlt,
									game.player.boundBottom,
									game.player.boundBottomAlt)) {
								bulletState[3] = 0;
								game.player.dead = true;
								game.playerKnocked = true;
								game.player.firing = false;
								game.knockbackY = game.player.row;
								game.knockbackX = game.player.col;
							}
						}
					}
				}
			}
			// The shot tile is mapped to screen pixels as in updatePosition, and the actor is hit
			// when its center lies within 4 * shotPower pixels, compared squared. With shotPower 3
			// the radius is 12, so an offset of (6, 8) gives 100 <= 144 and deals 500.
			if (!dead) {
				int offsetX0 = centerX
						- ((game.shotX - game.player.offsetX) * 4);
				int offsetY0 = centerY
						- (127 - (((game.shotY - game.player.offsetY) * 4)));
				if (((offsetX0 * offsetX0) + (offsetY0 * offsetY0)) <= 16 * game.shotPower
						* game.shotPower) {
					if (game.shotActive) {
						applyDamage(4);
					}
				}
			}
			// Enemy bullet caught in the blast
			int offsetX0 = (cornersX[0] + 2)
					- ((game.shotX - game.player.offsetX) * 4);
			int offsetY0 = (cornersY[0] + 3)
					- (127 - (((game.shotY - game.player.offsetY) * 4)));
			if (((offsetX0 * offsetX0) + (offsetY0 * offsetY0)) <= 16 * game.shotPower
					* game.shotPower) {
				if (game.shotActive) {
					bulletState[3] = 0;
				}
			}
			// Player's bubble shot - actor collision
			if (!dead) {
				// Ten bubble slots: a nonzero row 7 and a positive row 6 mark a live bubble, and
				// row 2 holds its damage type. A hit clears the bubble, sets its bubbleFrame to 1
				// and plays sound 1 when sound is on.
				for (int i = 0; i < 10; i++) {
					if (game.player.sprites[7][i] != 0) {
						if (game.player.sprites[6][i] > 0) {
							if (game.rectsOverlap(game.player.bubbleX[0][i],
									game.player.bubbleX[1][i],
									game.player.bubbleX[2][i],
									game.player.bubbleX[3][i],
									game.player.bubbleY[0][i],
									game.player.bubbleY[1][i],
									game.player.bubbleY[2][i],
									game.player.bubbleY[3][i], minX, maxX,
									limitX, baseX, top, boundsY, anchorY, baseY)) {
								game.player.sprites[7][i] = 0;
								game.player.bubbleFrame[i] = 1;
								if (game.soundOn)
									game.sound.play(1);
								applyDamage(game.player.sprites[2][i]);
							}
						}
					}
				}
			}

		}
		return false;
	}

	public final void render(Graphics g) {
		// Drawn only within 10 pixels of the screen edges. Phase picks body image B or C, with
		// head image A 13 pixels above; direction 2 uses the flipped set with its own x shifts.
		if (minX > -10 && maxX < game.getWidth() + 10) {
			switch (phase) {
			case 1:
				switch (direction) {
				case 2:
					g.drawImage(game.enemyFlipB, (tileX - game.player.offsetX)
							* 4, 127 - ((tileY - game.player.offsetY) * 4),
							Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(game.enemyFlipA, ((tileX - game.player.offsetX)
							* 4 - 2), (127 - ((tileY - game.player.offsetY) * 4) - 13),
							Graphics.BOTTOM | Graphics.LEFT);
					break;
				case 3:
					g.drawImage(game.enemyImageB, (tileX - game.player.offsetX)
							* 4, 127 - ((tileY - game.player.offsetY) * 4),
							Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(game.enemyImageA, ((tileX - game.player.offsetX)
							* 4), (127 - ((tileY - game.player.offsetY) * 4) - 13),
							Graphics.BOTTOM | Graphics.LEFT);
					break;
				}
				break;
			case 2:
				switch (direction) {
				case 2:
					g.drawImage(game.enemyFlipC, (tileX - game.player.offsetX)
							* 4 - 5, 127 - ((tileY - game.player.offsetY) * 4),
							Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(game.enemyFlipA, (tileX - game.player.offsetX)
							* 4 - 5,
							(127 - ((tileY - game.player.offsetY) * 4) - 13),
							Graphics.BOTTOM | Graphics.LEFT);
					break;
				case 3:
					g.drawImage(game.enemyImageC, ((tileX - game.player.offsetX)
							* 4), 127 - ((tileY - game.player.offsetY) * 4),
							Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(game.enemyImageA, (tileX - game.player.offsetX)
							* 4 + 7,
							(127 - ((tileY - game.player.offsetY) * 4) - 13),
							Graphics.BOTTOM | Graphics.LEFT);
					break;
				}
				break;
			}
		}
		// The explosion waits until the dead walker has taken both fall steps in move.
		if (dead && sideSteps == 2) {
			frame = game.drawAnimatedTiles(frame, minX + 4, top + 4, g);
			if (frame == 16) {
				finished = true;
			}
		}
	}

	public final void move() {
		switch (kind) {
		case 0:
			if (tileX == leftLimit) {
				phase = 1;
				direction = 2;
			}
			if (tileX == rightLimit) {
				phase = 1;
				direction = 3;
			}
			if (!dead) {
				switch (direction) {
				case 2:
					// Kind 0 walks only in stages 2 to 4 and stands still otherwise.
					switch (game.stage) {
					case 2:
					case 3:
					case 4:
						// moveCounter is reset as soon as it reaches 1, so every call steps. The
						// stride is 2 tiles when phase becomes 1 and 1 tile when it becomes 2:
						// from phase 1 the walker moves 1 tile, then 2, which is three tiles per
						// two calls.
						moveCounter += 1;
						if (moveCounter == 1) {
							if (phase < 2) {
								phase++;
							} else {
								phase = 1;
							}
							moveCounter = 0;
							if (phase == 1) {
								tileX -= 2;
							} else {
								tileX -= 1;
							}
						} 
						break;
					}
					break;
				case 3:
					switch (game.stage) {
					case 2:
					case 3:
					case 4:
						moveCounter += 1;
						if (moveCounter == 1) {
							if (phase < 2) {
								phase++;
							} else {
								phase = 1;
							}
							moveCounter = 0;
							if (phase == 1) {
								tileX += 2;
							} else {
								tileX += 1;
							}
						} 
						break;
					}
					break;
				}
			} else {
				// Once dead, the actor drifts one tile sideways in its direction and one tile up
				// per call, twice, then stays put for render's explosion.
				moveCounter += 1;
				if (moveCounter == 1 && sideSteps < 2) {
					switch (direction) {
					case 2:
						tileX -= 1;
						tileY += 1;
						break;
					case 3:
						tileX += 1;
						tileY += 1;
						break;
					}
					moveCounter = 0;
					sideSteps += 1;
				}
			}
			break;
		// Kind 2 slides one tile per call with no limits.
		case 2:
			switch (direction) {
			case 2:
				tileX -= 1;
				break;
			case 3:
				tileX += 1;
				System.out.println("move right!");
				break;
			}
			break;
		}
		// Refreshes the box so collisions and drawing use the new tile.
		updatePosition();
		
	}

	/**
	 * Kind 2 draws its step image at the same top as updatePosition, with a spark 35 pixels right
	 * on alternate calls.
	 */
	public final void drawPulse(Graphics g) {
		switch (kind) {
		case 2:
			g.drawImage(game.stepImage, tileX * cellSize,
					128 - (tileY * cellSize) - 15, Graphics.TOP
					| Graphics.LEFT);
			if (blink) {
				g.drawImage(game.sparkImageFlip, tileX * cellSize + 35,
						128 - (tileY * cellSize) - 15, Graphics.TOP
						| Graphics.LEFT);
				blink = false;
			} else {
				blink = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws four splashes 16 pixels apart. frame advances once per splash drawn, so one call
	 * covers up to four frames and can mix sizes: from frame 0 it draws small, small, medium,
	 * medium and leaves frame at 4. Smaller images are inset 9 or 4 pixels, and from frame 10 on
	 * nothing is drawn.
	 */
	public final void drawExplosion(Graphics g) {
		for (int i = 0; i < 4; i++) {
			if (frame >= 0 && frame < 2) {
				g.drawImage(game.waterSmall, minX + (i * 16) + 9,
						top + 9, Graphics.TOP | Graphics.LEFT);
				frame += 1;
			} else if (frame >= 2 && frame < 6) {
				g.drawImage(game.waterMedium, minX + (i * 16) + 4,
						top + 4, Graphics.TOP | Graphics.LEFT);
				frame += 1;
			} else if (frame >= 6 && frame < 8) {
				g.drawImage(game.waterLarge, minX + (i * 16),
						top, Graphics.TOP | Graphics.LEFT);
				frame += 1;
			} else if (frame >= 8 && frame < 10) {
				g.drawImage(game.waterBig, minX + (i * 16),
						top, Graphics.TOP | Graphics.LEFT);
				frame += 1;
			}
		}

	}

	/**
	 * Example: tileX 20 with offsetX 5 gives baseX 60, and tileY 10 with offsetY 0 gives baseY 87
	 * and, for kind 0, top 62. Box heights are 25 for kinds 0 and 1, 16 for kind 4 and 32 for kind
	 * 5; any other kind leaves the box unchanged.
	 */
	public final void updatePosition() {
		switch (kind) {
		case 0:
			// Drone1
			baseX = ((tileX - game.player.offsetX) * 4);
			minX = baseX;
			maxX = baseX + 11;
			limitX = maxX;
			baseY = 127 - ((tileY - game.player.offsetY) * 4);
			anchorY = baseY;
			top = anchorY - 25;
			boundsY = top;
			centerX = minX + 6;
			centerY = top + 14;
			break;
		case 1:
			baseX = ((tileX - game.player.offsetX) * 4);
			minX = baseX;
			maxX = baseX + 14;
			limitX = maxX;
			baseY = 127 - ((tileY - game.player.offsetY) * 4);
			anchorY = baseY;
			top = anchorY - 25;
			boundsY = top;
			centerX = minX + 6;
			centerY = top + 14;
			break;
		case 2:
			minX = ((tileX * cellSize)) - 5;
			maxX = minX + 33;
			limitX = maxX;
			baseX = minX;
			top = 128 - (tileY * cellSize) - 15;
			boundsY = top;
			anchorY = top + 6;
			baseY = anchorY;
			centerX = minX + 15;
			centerY = top + 3;
			break;
		case 4:
			baseX = ((tileX - game.player.offsetX) * 4);
			minX = baseX;
			maxX = baseX + 16;
			limitX = maxX;
			baseY = ((127 - ((tileY - game.player.offsetY) * 4)));
			anchorY = baseY;
			top = anchorY - 16;
			boundsY = top;
			centerX = minX + 8;
			centerY = top + 8;
			break;
		case 5:
			baseX = ((tileX - game.player.offsetX) * 4);
			minX = baseX;
			maxX = baseX + 32;
			limitX = maxX;
			baseY = ((127 - ((tileY - game.player.offsetY) * 4)));
			anchorY = baseY;
			top = anchorY - 32;
			boundsY = top;
			centerX = minX + 16;
			centerY = top + 16;
			break;
		}
	}

	/**
	 * One shot at a time: a call while bulletState[3] is nonzero does nothing. The direction is
	 * frozen in bulletState[2] and shotDirection, and shotX and shotY keep the muzzle point for
	 * the flash.
	 */
	public final void fire() {
		switch (kind) {
		case 1:
		case 4:
		case 5:
			if (bulletState[3] == 0) {
				bulletState[3] = 1;
				bulletState[2] = direction;
				step = -1;
				shotDirection = direction;
				computeShotPosition();
				
				if (kind == 1 || kind == 4) {
					// Kind 5 keeps whatever flash count is left.
					flashFrames = 3;
				}
				shotX = posX;
				shotY = posY;
			}
			break;
		}

	}

	

	/**
	 * Sets the muzzle point only while a shot is live. Kind 1 uses the frozen shotDirection and
	 * handles 1, 2, 3, 5 and 7, the values chooseDirection can give it; any other value keeps the
	 * old point. Kind 4 uses the current direction, firing from its right edge when facing 3 and
	 * from its left edge otherwise.
	 */
	public final void computeShotPosition() {
		switch (kind) {
		case 1: 
			if (bulletState[3] == 1) {
				switch (shotDirection) {
				case 1:
					posX = (((tileX - game.player.offsetX) * 4)) + 5;
					posY = (127 - ((tileY - game.player.offsetY) * 4)) + 5;
					break;
				case 2:
					posX = (((tileX - game.player.offsetX) * 4)) - 11;
					posY = (127 - ((tileY - game.player.offsetY) * 4)) - 13;
					break;
				case 3:
					posX = (((tileX - game.player.offsetX) * 4)) + 21;
					posY = (127 - ((tileY - game.player.offsetY) * 4)) - 13;
					break;
				case 5:
					posX = (((tileX - game.player.offsetX) * 4)) - 9;
					posY = (127 - ((tileY - game.player.offsetY) * 4)) - 2;
					break;
				case 7:
					posX = (((tileX - game.player.offsetX) * 4)) + 18;
					posY = (127 - ((tileY - game.player.offsetY) * 4)) - 2;
					break;
				}
			} 
			break;
		case 4:
			if (bulletState[3] == 1) {
				if (direction == 3) {
					posX = (((tileX - game.player.offsetX) * 4)) + 25;
				} else {
					posX = (((tileX - game.player.offsetX) * 4));
				}
				posY = (127 - ((tileY - game.player.offsetY) * 4)) - 2;
			} 
			break;			
		case 5:
			if (bulletState[3] == 1) {
				posX = (((tileX - game.player.offsetX) * 4)) + 16 - 2;
				posY = (127 - ((tileY - game.player.offsetY) * 4)) - 16 + 2;

			} 
			break;
		}

	}

	/**
	 * Left if the player column is below tileX, right if it is above tileX + 7, else straight.
	 * Rows above tileY + 4 pick the upward variants (kind 5 only), and rows below tileY + 2 pick
	 * the downward ones. With the enemy at (10, 10) and the player at column 3, row 20, kind 5
	 * gets 4 and kind 1 gets 2.
	 */
	public final void chooseDirection() {
		switch (kind) {
		case 1:
		case 5:
			if (game.player.col < tileX) {
				if (game.player.row > (tileY + 4) && kind != 1) {
					direction = 4;
				} else if (game.player.row < (tileY + 2)) {
					direction = 5;
				} else {
					direction = 2;
				}
			} else if (game.player.col > tileX + 7) {
				if (game.player.row > (tileY + 4) && kind != 1) {
					direction = 6;
				} else if (game.player.row < (tileY + 2)) {
					direction = 7;
				} else {
					direction = 3;
				}
			} else {
				if (game.player.row > (tileY + 4) && kind != 1) {
					direction = 0;
				} else {
					direction = 1;
				}
			}
			updatePosition();
			break;
		}
	}

	/**
	 * The muzzle is recomputed first, so the bullet path follows the actor and the scroll. The
	 * bullet sits 8 * step pixels away; diagonals scale by 707/1000 with integer division, so step
	 * 3 moves 16 pixels on each axis. The hitbox is the 8 by 8 square whose bottom-left is the
	 * bullet point, matching drawShot's anchor.
	 */
	public final void advanceShot() {
		computeShotPosition();
		step += 1;
		if (bulletState[3] == 1) {
			switch (bulletState[2]) {
			case 0:
				bulletState[0] = posX;
				bulletState[1] = posY - ((8) * step);
				break;
			case 1:
				bulletState[0] = posX;
				bulletState[1] = posY + ((8) * step);
				break;
			case 2:
				bulletState[0] = posX - ((8) * step);
				bulletState[1] = posY;
				break;
			case 3:
				bulletState[0] = posX + ((8) * step);
				bulletState[1] = posY;
				break;
			case 4:
				bulletState[0] = posX - ((8) * step * 707 / 1000);
				bulletState[1] = posY - ((8) * step * 707 / 1000);
				break;
			case 5:
				bulletState[0] = posX - ((8) * step * 707 / 1000);
				bulletState[1] = posY + ((8) * step * 707 / 1000);
				break;
			case 6:
				bulletState[0] = posX + ((8) * step * 707 / 1000);
				bulletState[1] = posY - ((8) * step * 707 / 1000);
				break;
			case 7:
				bulletState[0] = posX + ((8) * step * 707 / 1000);
				bulletState[1] = posY + ((8) * step * 707 / 1000);
				break;
			}
			cornersX[0] = bulletState[0];
			cornersX[1] = cornersX[0] + 8;
			cornersX[2] = cornersX[1];
			cornersX[3] = cornersX[0];
			cornersY[3] = bulletState[1];
			cornersY[2] = cornersY[3];
			cornersY[1] = cornersY[3] - 8;
			cornersY[0] = cornersY[1];
			// Step 16 ends the shot and frees fire; this last position is computed but not drawn.
			if (step == 16) {
				step = 0;
				bulletState[3] = 0;
			}
		}
	}

	/**
	 * The bullet image is anchored bottom-left at the bullet point, and the flash at the stored
	 * muzzle point.
	 */
	public final void drawShot(Graphics g) {
		switch (kind) {
		case 1:
		case 4:
		case 5:
			if (bulletState[3] == 1) {
				g.drawImage(game.iconPlatform, bulletState[0],
						bulletState[1], Graphics.BOTTOM | Graphics.LEFT);
				if (flashFrames != 0) {
					g.drawImage(game.flashImage, shotX, shotY,
							Graphics.BOTTOM | Graphics.LEFT);
					flashFrames -= 1;
				}
			}
			break;
		}
	}

	/**
	 * Resets the clip to the whole screen before the death animation, which ends at frame 64.
	 */
	public final void drawClippedEffect(Graphics g) {
		g.setClip(0, 0, game.getWidth(),
				game.getHeight());
		if (dead) {
			frame = game.drawAnimatedTiles(frame, minX + 4, top + 4, g);
			if (frame == 64) {
				finished = true;
			}
		}
	}
	
	/**
	 * Same clip reset and 64-frame end as drawClippedEffect.
	 */
	public final void drawClippedEffectAlt(Graphics g) {
		g.setClip(0, 0, game.getWidth(),
				game.getHeight());
		if (dead) {
			frame = game.drawAnimatedTiles(frame, minX + 4, top + 4, g);
			if (frame == 64) {
				finished = true;
			}
		}
	}

	/**
	 * Draws the kind 1 base icon, then the turret image for the current direction shifted by the
	 * offset tables that only kind 1 allocates. The death animation is drawn 5 pixels below top
	 * and ends at frame 16.
	 */
	public final void drawBody(Graphics g) {
		if (minX > -10 && maxX < game.getWidth() + 10) {
			g.drawImage(game.enemyIcon, (tileX - game.player.offsetX) * 4,
					127 - ((tileY - game.player.offsetY) * 4),
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(game.enemyFrames[direction], ((tileX
					- game.player.offsetX) * 4 + offsetX[direction]),
					(127 - ((tileY - game.player.offsetY) * 4) + offsetY[direction]),
					Graphics.BOTTOM | Graphics.LEFT);
		}
		if (dead) {
			frame = game.drawAnimatedTiles(frame, minX, top + 5, g);
			if (frame == 16) {
				finished = true;
			}
		}

	}
}
