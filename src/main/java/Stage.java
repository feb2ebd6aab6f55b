/*
 * Runs a boss fight whose behaviour is chosen by canvas.stage (1 to 4); the constructor sets the
 * starting position and hit box arrays for that stage. updateState moves the boss and picks its
 * attacks, spawnObjects launches shots into the three-column slots table, and updateObjects moves
 * stage 3 and 4 shots; stages 1 and 2 move theirs in spawnObjects. drawClippedEffectAlt,
 * drawClippedEffect and paintCharges draw the boss, shots and charge sparks, and each draw first
 * recomputes the matching boxes so they agree with what was just drawn. Positions are kept in
 * coarse units and turned into pixels by multiplying by scale (or lengthX/lengthY, or 4) and
 * subtracting the player's scroll offset. Flags such as flash, blocked and charging are shared
 * between the update and draw methods, and draws consume flash by clearing it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Stage {

	public GameScreen canvas;
	public int level;
	/**
	 * Stage 2 movement lane, 0 to 7; updateState moves gridX and gridY by it and
	 * drawClippedEffectAlt picks the sprite from it.
	 */
	private int direction;
	public boolean active = false;
	/**
	 * Stage 2 latch so the reaction roll runs once per approach; it is cleared when the player
	 * leaves the 8 column range or the boss sits at gridX 0 or 55.
	 */
	private boolean triggered = false;
	/**
	 * Set by updateState in stage 2 when the boss halts to fire; spawnObjects consumes it by
	 * launching the shot and setting active again.
	 */
	private boolean pendingSpawn = false;
	/**
	 * Must be true for lanes 2 and 3 to pick a new lane on reaching gridX 0 or 55.
	 */
	private boolean reachedEdge = false;
	public boolean hit = false;
	public boolean hurt = false;
	/**
	 * Five animation counters passed through canvas.drawAnimatedTiles; when a returned value is 64
	 * the code sets hit or coreDestroyed, and in stage 4 it restarts the counter at 0.
	 */
	public int[] animState;
	/**
	 * Row 0 holds x and row 1 holds y for the five points where the animState animations are
	 * drawn; updateBounds fills them in stages 3 and 4.
	 */
	public int[][] effectPoints;
	public int timer = 0;
	public boolean advancing = false;
	public boolean returning = false;
	private int frame;
	/**
	 * Static, so every Stage instance shares it; it keeps the last five lanes from pickUniqueLane,
	 * newest at index 0, with -1 marking an empty entry.
	 */
	private static int[] prevDirections = new int[5];
	public boolean charging = false;
	public boolean rising = false;
	public boolean flash = false;
	public byte reversals = 0;
	public byte attackTick = 0;
	private Random generator;
	public boolean blocked = false;
	public int scale;
	public int duration;
	public int lengthX;
	public int lengthY;
	public boolean set = true;
	public byte blinkTick = 0;
	public int count = 0;
	public boolean fadeB = false;
	public boolean fadeA = false;
	public boolean fullA = false;
	public boolean fullB = false;
	public boolean chargePhaseA = false;
	public boolean chargePhaseB = false;
	public boolean shotPhaseA = false;
	public boolean shotPhaseB = false;
	public int spareValue;
	/**
	 * Up to three shots, one per column i: row 0 is x, row 1 is y, row 2 the movement kind, row 3
	 * is 1 while the shot is live, and row 4 is 1 once the slot has fired in the current stage 4
	 * volley. Stages 2 to 4 store x including the scroll, so drawing subtracts offsetX*4.
	 */
	public int[][] slots = new int[5][3];
	/**
	 * Shots launched in the current volley; it is compared with 3 (or with 1 in stage 3) to decide
	 * when a volley is complete.
	 */
	private int shotCount = 0;
	private int moveTick = 0;
	private int spawnTick = 0;
	/**
	 * Corner x of each shot's 8x8 box: the first index is the corner (top-left, top-right,
	 * bottom-right, bottom-left) and the second is the slot.
	 */
	public int[][] shotBoxX = new int[4][3];
	public int[][] shotBoxY = new int[4][3];
	public int stepTick = 0;
	int spareX;
	int spareY;
	/**
	 * Boss hit boxes: boxX[k][c] and boxY[k][c] give corner c of box k, in the same corner order
	 * as shotBoxX.
	 */
	public int[][] boxX;
	public int[][] boxY;
	/**
	 * Stage 1 height in units of scale; the screen y is 128 - altitude*scale, so a larger altitude
	 * sits higher on screen.
	 */
	public int altitude;
	public int column;
	public int altX0;
	public int altX1;
	public int altX2;
	public int altX3;
	public int altY0;
	public int altY1;
	public int altY2;
	public int altY3;
	/**
	 * Stage 2 position in grid units; updateState keeps gridX within 0..55 and gridY within
	 * 25..34.
	 */
	public int gridX;
	public int gridY;
	public int stateX;
	public int stateY;
	public byte invulnCounter = 0;
	public int waveStep = 0;
	public boolean boss0End = false;
	/**
	 * Stage 4: while it is positive, claw attacks can be rolled and the claw is drawn; otherwise
	 * claw rolls become arm or volley attacks and the claw explosion plays.
	 */
	public int timeLeft;
	public boolean coreDestroyed;
	public int clawPattern;
	public final int patternA;
	public final int patternB;
	public int decisionTick;
	private int roll;
	/**
	 * Stage 4 body position in grid units; clawX, clawY and armY are offsets added on top at 4 px
	 * per unit.
	 */
	public int bodyX;
	public int bodyY;
	public int clawX;
	public int clawY;
	public int armX;
	public int armY;
	public boolean armRetracting;
	public boolean armExtending;
	public boolean clawLeft;
	public boolean clawReturning;
	public boolean clawUp;
	public boolean clawDown;
	public int armTick;
	public int clawTick;
	public int clawSubTick;
	public int animCounter;
	public int auxTick2;
	public int auxTick3;
	public boolean armAttack;
	public boolean shooting;
	public boolean clawAttack;
	public int posX;
	public int endX;
	public int endX2;
	public int startX;
	public int posY;
	public int endY;
	public int endY2;
	public int startY;
	public boolean prepared;
	public boolean ready;
	public int[] queue;

	/**
	 * Only canvas.stage values 1 to 4 allocate boxX and boxY, which updateBounds writes into;
	 * level sets the stage 2 starting column and lane.
	 */
	public Stage(GameScreen canvas, int level) {
		patternA = 0;
		patternB = 1;
		prepared = false;
		ready = false;
		queue = new int[10];
		{
			this.canvas = canvas;
			generator = new Random();
			this.level = level;
			animState = new int[5];
			effectPoints = new int[2][5];
			switch (canvas.stage) {

			case 1: {
				altitude = 25;
				column = 19;
				scale = 6;
				duration = 2000;
				boxX = new int[3][4];
				boxY = new int[3][4];
				break;
			}

			case 2: {
				// prevDirections is static, so lanes picked by an earlier encounter would
				// otherwise block choices here.
				for (int i = 0; i < 5; i++) {
					prevDirections[i] = -1;
				}
				// direction copies level, so level 3 starts moving toward gridX 55, level 2 toward
				// 0, and level 1 lowers gridY, which already sits at its floor of 25.
				if (level == 3) {
					gridX = 5;
				} else if (level == 2) {
					gridX = 25;
				} else if (level == 1) {
					gridX = 15;
				}
				gridY = 25;
				active = true;
				triggered = false;
				reachedEdge = true;
				scale = 4;
				direction = level;
				duration = 3000;
				boxX = new int[1][4];
				boxY = new int[1][4];
				break;
			}
			case 3: {
				advancing = true;
				duration = 2000;
				frame = 0;
				// stateX starts 35 units right of the scroll; updateState walks it left and back
				// relative to offsetX.
				stateX = 35 + canvas.player.offsetX;
				stateY = 12;
				scale = 4;
				active = true;
				boxX = new int[1][4];
				boxY = new int[1][4];
				break;
			}
			case 4: {
				lengthX = 4;
				lengthY = 4;
				timeLeft = 20000;
				duration = 2000;
				bodyX = 16 + canvas.player.offsetX;
				bodyY = 31 + canvas.player.offsetY;
				clawX = 0;
				clawY = 0;
				armX = 0;
				armY = 0;
				boxX = new int[4][4];
				boxY = new int[4][4];
				break;
			}

			}

			flash = false;
		}
	}

	/**
	 * Converts the stage's position into pixel boxes and the shot origin box posX..startY
	 * (top-left posX, posY; right edge endX; bottom endY2). Example for stage 1 at column 19,
	 * scale 6, altitude 25: box 0 spans x 93 to 144 and y -12 to 7.
	 */
	public final void updateBounds() {
		switch (canvas.stage) {

		case 1: {
			boxX[0][0] = column * scale - 34 + 13;
			boxX[0][1] = boxX[0][0] + 51;
			boxX[0][2] = boxX[0][1];
			boxX[0][3] = boxX[0][0];
			boxY[0][0] = 128 - altitude * scale + 10;
			boxY[0][1] = boxY[0][0];
			boxY[0][2] = boxY[0][0] + 19;
			boxY[0][3] = boxY[0][2];
			boxX[1][0] = column * scale - 26 + 13;
			boxX[1][1] = boxX[1][0] + 51;
			boxX[1][2] = boxX[1][1];
			boxX[1][3] = boxX[1][0];
			boxY[1][0] = 128 - altitude * scale + 69;
			boxY[1][1] = boxY[1][0];
			boxY[1][2] = boxY[1][0] + 19;
			boxY[1][3] = boxY[1][2];
			boxX[2][0] = column * scale - 34 + 13;
			boxX[2][1] = boxX[2][0] + 8;
			boxX[2][2] = boxX[2][1];
			boxX[2][3] = boxX[2][0];
			boxY[2][0] = 128 - altitude * scale + 10;
			boxY[2][1] = boxY[2][0];
			boxY[2][2] = boxY[2][0] + 69;
			boxY[2][3] = boxY[2][2];
			// The origin box covers the piece drawn from levelImages[3] or [2] at the same offsets
			// in drawClippedEffectAlt.
			posX = column * scale - 20 + 13;
			endX = posX + 9;
			endX2 = endX;
			startX = posX;
			posY = 128 - altitude * scale + 31;
			endY = posY;
			endY2 = posY + 25;
			startY = endY2;
			break;
		}

		case 2: {
			// Worked example: gridX 25, offsetX 0 and scale 4 give posX 100 and a box from x 100
			// to 113; gridY 25 gives posY 28 and a bottom edge at 53.
			posX = (gridX - canvas.player.offsetX) * scale;
			endX = posX + 13;
			endX2 = endX;
			startX = posX;
			boxX[0][0] = posX;
			boxX[0][1] = boxX[0][0] + 13;
			boxX[0][2] = boxX[0][1];
			boxX[0][3] = boxX[0][0];
			posY = 128 - gridY * scale;
			endY = posY;
			endY2 = posY + 25;
			startY = endY2;
			boxY[0][0] = posY;
			boxY[0][1] = boxY[0][0];
			boxY[0][2] = boxY[0][0] + 25;
			boxY[0][3] = boxY[0][2];
			break;
		}
		case 3: {
			boxX[0][0] = (stateX - canvas.player.offsetX) * scale + 20;
			boxX[0][1] = boxX[0][0] + 62 - 30;
			boxX[0][2] = boxX[0][1];
			boxX[0][3] = boxX[0][0];
			boxY[0][0] = 88 - (stateY - canvas.player.offsetY) * scale + 10;
			boxY[0][1] = boxY[0][0];
			boxY[0][2] = boxY[0][0] + 32;
			boxY[0][3] = boxY[0][2];
			posX = (stateX - canvas.player.offsetX) * scale + 19 + 8;
			endX = posX + 4;
			endX2 = endX;
			startX = posX;
			posY = 95 - (stateY - canvas.player.offsetY) * scale + 8;
			endY = posY;
			endY2 = endY + 7;
			startY = endY2;
			// The centre plus four points 15 px away on the diagonals, one for each animState
			// entry.
			effectPoints[0][0] = posX;
			effectPoints[1][0] = posY;
			effectPoints[0][1] = posX + 15;
			effectPoints[1][1] = posY - 15;
			effectPoints[0][2] = posX + 15;
			effectPoints[1][2] = posY + 15;
			effectPoints[0][3] = posX - 15;
			effectPoints[1][3] = posY + 15;
			effectPoints[0][4] = posX - 15;
			effectPoints[1][4] = posY - 15;
			break;
		}
		case 4: {
			// Box 3 follows the claw, boxes 1 and 2 shift down with armY, and box 0 is the body;
			// clawX, clawY and armY each add 4 px per unit.
			boxX[3][0] = (bodyX - canvas.player.offsetX) * lengthX + 50 + clawX * 4;
			boxX[3][1] = boxX[3][0] + 28;
			boxX[3][2] = boxX[3][1];
			boxX[3][3] = boxX[3][0];
			boxY[3][0] = 127 - (bodyY - canvas.player.offsetY) * lengthY + 89 + clawY * 4;
			boxY[3][1] = boxY[3][0];
			boxY[3][2] = boxY[3][0] + 13;
			boxY[3][3] = boxY[3][2];
			boxX[1][0] = (bodyX - canvas.player.offsetX) * lengthX + 20 + 4;
			boxX[1][1] = boxX[1][0] + 20;
			boxX[1][2] = boxX[1][1];
			boxX[1][3] = boxX[1][0];
			boxY[1][0] = 127 - (bodyY - canvas.player.offsetY) * lengthY + 35 + armY * 4 + 19 - 10;
			boxY[1][1] = boxY[1][0];
			boxY[1][2] = boxY[1][1] + 23;
			boxY[1][3] = boxY[1][2];
			boxX[2][0] = (bodyX - canvas.player.offsetX) * lengthX + 20 + 4 + 23;
			boxX[2][1] = boxX[2][0] + 15;
			boxX[2][2] = boxX[2][1];
			boxX[2][3] = boxX[2][0];
			boxY[2][0] = 127 - (bodyY - canvas.player.offsetY) * lengthY + 35 + armY * 4;
			boxY[2][1] = boxY[2][0];
			boxY[2][2] = boxY[2][0] + 22;
			boxY[2][3] = boxY[2][2];
			posX = (bodyX - canvas.player.offsetX) * lengthX + 20 + 4 + 21;
			endX = posX + 4;
			endX2 = endX;
			startX = posX;
			posY = 127 - (bodyY - canvas.player.offsetY) * lengthY + 35 + armY * 4 + 4;
			endY = posY;
			endY2 = posY + 7;
			startY = endY2;
			boxX[0][0] = (bodyX - canvas.player.offsetX) * lengthX + 4;
			boxX[0][1] = boxX[0][0] + 60;
			boxX[0][2] = boxX[0][1];
			boxX[0][3] = boxX[0][0];
			boxY[0][0] = 127 - (bodyY - canvas.player.offsetY) * lengthY - 3;
			boxY[0][1] = boxY[0][0];
			boxY[0][2] = boxY[0][0] + 46;
			boxY[0][3] = boxY[0][2];
			// Unlike stage 3, the two upper points sit 25 and 35 px above posY instead of 15.
			effectPoints[0][0] = posX;
			effectPoints[1][0] = posY;
			effectPoints[0][1] = posX + 15;
			effectPoints[1][1] = posY - 25;
			effectPoints[0][2] = posX + 15;
			effectPoints[1][2] = posY + 15;
			effectPoints[0][3] = posX - 15;
			effectPoints[1][3] = posY + 15;
			effectPoints[0][4] = posX - 15;
			effectPoints[1][4] = posY - 35;
			break;
		}

		}

	}

	/**
	 * Advances the boss by one tick for the current stage; spawnObjects reads the positions and
	 * flags it leaves.
	 */
	public final void updateState() {
		switch (canvas.stage) {
		case 1: {
			// While duration is positive the boss bobs, with altitude swinging between 10 and 21.
			// reversals counts direction reversals, and spawnObjects uses it to time attacks. No
			// bobbing happens while charging.
			if (duration > 0) {
				if (!charging) {
					if (rising) {
						altitude++;
						if (altitude > 20) {
							rising = false;
							reversals++;
						}
					} else {
						altitude--;
						if (altitude < 11) {
							rising = true;
							reversals++;
						}
					}
				}
			} else {
				// This branch lowers altitude until it reaches -10 and then holds it there.
				if (altitude > -10) {
					altitude--;
				}
			}
			break;
		}
		case 2: {
			// The reaction roll runs when the player is within 8 columns, has form States.DIR_UP
			// and triggered is clear.
			if (gridX >= canvas.player.col - 8 && gridX <= canvas.player.col + 8 && canvas.player.form == States.DIR_UP
					&& !triggered) {
				if (gridX == 0) {
					direction = 3;
					level = 3;
					active = true;
				} else if (gridX == 55) {
					direction = 2;
					level = 2;
					active = true;
				}
				// With 70% odds the boss heads away from the player: lane 2 (decreasing gridX)
				// when it is at or left of the player's column, otherwise lane 3. The remaining
				// 30% is a 50/50 pick. Example: gridX 20, col 24 and a roll of 40 give lane 2.
				int random = Math.abs(generator.nextInt() % 100);
				if (random >= 0 && random < 70) {
					if (gridX >= canvas.player.col - 8 && gridX <= canvas.player.col) {
						active = true;
						direction = 2;
						level = 2;
					} else if (gridX >= canvas.player.col && gridX <= canvas.player.col + 8) {
						active = true;
						direction = 3;
						level = 3;
					}
				} else {
					int sideRoll = Math.abs(generator.nextInt() % 100);
					if (sideRoll >= 0 && sideRoll < 50) {
						active = true;
						direction = 2;
						level = 2;
					} else {
						active = true;
						direction = 3;
						level = 3;
					}
				}
				triggered = true;
			} else if (gridX < canvas.player.col - 8 || gridX > canvas.player.col + 8 || gridX == 0 || gridX == 55) {
				triggered = false;
				reachedEdge = true;
			}
			// With the player in range and no shot live, the boss halts and asks spawnObjects for
			// a shot; this runs after the roll, so the halt wins in the same tick.
			if (gridX >= canvas.player.col - 8 && gridX <= canvas.player.col + 8 && slots[3][0] <= 0) {
				active = false;
				pendingSpawn = true;
			}
			if (active) {
				// Lanes 0 and 1 move gridY toward 34 or 25, lanes 2 and 3 move gridX toward 0 or
				// 55, and lanes 4 to 7 move both; each picks a fresh lane through pickUniqueLane
				// at its limit.
				switch (direction) {
				case 0: {
					if (gridY < 34) {
						gridY++;
					} else {
						direction = pickUniqueLane();
						level = direction;
					}
					break;
				}
				case 1: {
					if (gridY > 25) {
						gridY--;
					} else {
						direction = pickUniqueLane();
						level = 1;
					}
					break;
				}
				case 2: {
					if (gridX > 0) {
						gridX--;
					}
					if (reachedEdge && gridX == 0) {
						direction = pickUniqueLane();
						level = direction;
					}
					break;
				}
				case 3: {
					if (gridX < 55) {
						gridX++;
					}
					if (reachedEdge && gridX == 55) {
						direction = pickUniqueLane();
						level = direction;
					}
					break;
				}
				case 4: {
					if (gridX > 0) {
						gridX--;
					}
					if (gridY < 34) {
						gridY += 1;
					}
					if (gridX == 0 || gridY == 34) {
						direction = pickUniqueLane();
						level = direction;
					}
					break;
				}
				case 5: {
					if (gridX > 0) {
						gridX--;
					}
					if (gridY > 25) {
						gridY -= 1;
					}
					if (gridX == 0 || gridY == 25) {
						direction = pickUniqueLane();
						level = direction;
					}
					break;
				}
				case 6: {
					if (gridX < 55) {
						gridX++;
					}
					if (gridY < 34) {
						gridY += 1;
					}
					if (gridX == 55 || gridY == 34) {
						direction = pickUniqueLane();
						level = direction;
					}
					break;
				}
				case 7: {
					if (gridX < 55) {
						gridX++;
					}
					if (gridY > 25) {
						gridY -= 1;
					}
					if (gridX == 55 || gridY == 25) {
						direction = pickUniqueLane();
						level = direction;
					}
					break;
				}
				}
			}
			break;
		}
		case 3: {
			if (!boss0End) {
				// The shot phase starts when stateX equals 339 while advancing. The else branch
				// restarts movement once the shot's screen x falls below 0, clearing the slot and
				// shotCount so spawnObjects can fire again.
				if (stateX == 339 && waveStep < 35 && advancing && !shotPhaseA) {
					shotPhaseA = true;
					active = false;
				} else if (slots[0][0] - canvas.player.offsetX * 4 < 0) {
					shotCount = 0;
					slots[3][0] = 0;
					shotPhaseA = false;
					active = true;
					stepTick = 1;
				}
			}
			if (active) {
				// Movement happens on every second active tick; a restart sets stepTick to 1, so
				// movement resumes in that same call.
				stepTick++;
				if (stepTick == 2) {
					stepTick = 0;
					if (advancing) {
						// Relative to offsetX, the boss steps left one unit at a time from 35 down
						// to 11, then two units per step until it lands on -16 exactly, where it
						// turns back.
						if (stateX > -16 + canvas.player.offsetX && stateX < 12 + canvas.player.offsetX) {
							for (int i = 0; i < 2; i++) {
								stateX--;
								if (stateX == -16 + canvas.player.offsetX) {
									returning = true;
									advancing = false;
									break;
								}
							}
						}
						if (stateX >= 12 + canvas.player.offsetX) {
							stateX--;
						}
					} else if (returning) {
						// Coming back from -16, reaching -10 bumps stateX to -9, stops movement
						// and sets boss0End, which also turns off the restart check above.
						if (stateX < -10 + canvas.player.offsetX) {
							stateX++;
						} else if (stateX == -10 + canvas.player.offsetX) {
							stateX++;
							active = false;
							boss0End = true;
						} else if (stateX < 35 + canvas.player.offsetX) {
							stateX++;
							if (stateX == 35 + canvas.player.offsetX) {
								returning = false;
								advancing = true;
							}
						}
					}
				}
			}
			if (active) {
				// frame cycles through 0..9; drawClippedEffectAlt shows one image for 0-4 and
				// another for 5-9, and frame is held at 0 while stopped.
				frame++;
				if (frame == 10) {
					frame = 0;
				}
			} else {
				frame = 0;
			}
			break;
		}
		case 4: {
			// The first ten ticks are idle, and the eleventh starts a pattern 1 claw attack. timer
			// then stays at 11, which is what lets the chooser below run.
			if (timer < 10) {
				timer++;
			} else if (timer == 10) {
				timer++;
				clawAttack = true;
				clawLeft = true;
				clawDown = true;
				clawY = 42;
				clawPattern = 1;
			}
			// pick the next attack once nothing is running
			while (!armAttack && !clawAttack && !shooting && timer == 11) {
				// Within one call the loop counts decisionTick up to 10 and then rolls 0-99 in
				// four bands of 25: arm, claw pattern 0, claw pattern 1, volley. Claw rolls fall
				// back to arm or volley once timeLeft is no longer positive.
				decisionTick++;
				if (decisionTick == 10) {
					decisionTick = 0;
					roll = Math.abs(generator.nextInt());
					roll %= 100;
					if (roll >= 0 && roll < 25) {
						shotCount = 0;
						spawnTick = 0;
						armAttack = true;
						armExtending = true;
						break;
					}
					if (roll >= 25 && roll < 50) {
						if (timeLeft > 0) {
							clawAttack = true;
							clawLeft = true;
							clawUp = true;
							clawY = 0;
							clawPattern = 0;
						} else {
							shotCount = 0;
							spawnTick = 0;
							armAttack = true;
							armExtending = true;
						}
						break;
					}
					if (roll >= 50 && roll < 75) {
						if (timeLeft > 0) {
							clawAttack = true;
							clawLeft = true;
							clawDown = true;
							clawY = 42;
							clawPattern = 1;
						} else {
							shotCount = 0;
							spawnTick = 0;
							shooting = true;
							for (int i = 0; i < 3; i++) {
								slots[4][i] = 0;
							}
						}
						break;
					}
					if (roll >= 75 && roll < 100) {
						shotCount = 0;
						spawnTick = 0;
						shooting = true;
						for (int i = 0; i < 3; i++) {
							slots[4][i] = 0;
						}
						break;
					}
				}
			}

			// The arm and the claw each advance on every third tick.
			if (armAttack) {
				armTick++;
				if (armTick == 3) {
					armTick = 0;
					moveArm();
				}
			}
			if (clawAttack) {
				clawTick++;
				if (clawTick == 3) {
					clawTick = 0;
					moveClaw();
				}
			}
			break;
		}

		}

	}

	/**
	 * Extends armY one unit per call up to 5 and holds it there until three arm shots have fired
	 * and all three slots are dead; it then retracts to 0 and ends armAttack. spawnObjects fires
	 * arm shots only while armY is 5.
	 */
	private final void moveArm() {
		if (armExtending) {
			if (armY < 5) {
				armY++;
			} else if (armY == 5 && shotCount == 3 && slots[3][0] + slots[3][1] + slots[3][2] == 0) {
				armExtending = false;
				armRetracting = true;
			}
		}
		if (armRetracting) {
			if (armY > 0) {
				armY--;
			} else if (armY == 0) {
				armRetracting = false;
				armAttack = false;
			}
		}
	}

	/**
	 * State changes are checked before movement, so a change made this call drives the moves
	 * below. Pattern 0 swings left to clawX -27 while clawY rises to -4, then returns to 0.
	 * Pattern 1 starts at clawY 42 with clawDown set and swings left and back with no vertical
	 * change, because clawDown only moves clawY while it is below 0.
	 */
	private final void moveClaw() {
		clawSubTick++;
		switch (clawPattern) {
		case 0: {
			if (clawLeft && clawUp) {
				if (clawX == -27) {
					clawLeft = false;
					clawUp = false;
					clawReturning = true;
				}
			} else if (clawDown) {
				if (clawY == 0) {
					clawDown = false;
					clawReturning = true;
				}
			} else if (clawReturning && clawX == 0) {
				clawReturning = false;
				clawAttack = false;
			}
			break;
		}
		case 1: {
			if (clawUp) {
				if (clawY == -4) {
					clawUp = false;
					clawLeft = true;
				}
			} else if (clawLeft && clawDown) {
				if (clawX == -27) {
					clawDown = false;
					clawLeft = false;
					clawReturning = true;
				}
			} else if (clawDown) {
				if (clawY == 0) {
					clawDown = false;
					clawReturning = true;
				}
			} else if (clawReturning && clawX == 0) {
				clawReturning = false;
				clawAttack = false;
			}
			break;
		}
		}
		if (clawLeft && clawX > -27) {
			clawX--;
		}
		if (clawReturning && clawX < 0) {
			clawX++;
		}
		// vertical movement runs at half speed
		if (clawSubTick == 2) {
			clawSubTick = 0;
			if (clawUp && clawY > -4) {
				clawY--;
			}
			if (clawDown && clawY < 0) {
				clawY++;
			}
		}
	}

	/**
	 * Draws 0..7 until the value matches no non-negative history entry, then shifts the history
	 * and stores the value at index 0. Five entries can cover at most five of the eight lanes, so
	 * the loop can end; for example, with history 3,0,5,-1,-1 only 1, 2, 4, 6 or 7 can come back.
	 */
	private final int pickUniqueLane() {
		int value = Math.abs(generator.nextInt() % 8);

		while (true) {
			value = Math.abs(generator.nextInt() % 8);
			// saved ends true only when some entry equals value, because the inner loop breaks on
			// a match.
			boolean saved = false;
			int i;
			for (i = 0; i < 5; i++) {
				if (prevDirections[i] >= 0) {
					if (prevDirections[i] == value) {
						saved = true;
						break;
					} else {
						saved = false;
					}
				}
			}
			if (!saved) {
				break;
			}
		}

		// Shifting drops the oldest lane so it becomes available again.
		for (int i = 4; i >= 1; i--) {
			prevDirections[i] = prevDirections[i - 1];
		}
		prevDirections[0] = value;
		return value;
	}

	/**
	 * Draws only while canvas.bossActive; it refreshes the boxes first and resets the clip to the
	 * whole canvas. Each flash uses the alternate image for one draw and is then cleared, so one
	 * set of flash lasts one frame.
	 */
	public final void drawClippedEffectAlt(Graphics g) {
		if (canvas.bossActive) {
			updateBounds();
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			switch (canvas.stage) {
			case 1: {
				g.drawImage(canvas.levelImages[0], column * scale - 26 + 13, 128 - altitude * scale,
						Graphics.LEFT | Graphics.TOP);
				g.drawImage(canvas.levelImages[4], column * scale - 10 + 13, 128 - altitude * scale + 27,
						Graphics.LEFT | Graphics.TOP);
				g.drawImage(canvas.levelImages[1], column * scale - 26 + 13, 128 - altitude * scale + 69,
						Graphics.LEFT | Graphics.TOP);
				if (!flash) {
					g.drawImage(canvas.levelImages[3], column * scale - 20 + 13, 128 - altitude * scale + 31,
							Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(canvas.levelImages[2], column * scale - 20 + 13, 128 - altitude * scale + 31,
							Graphics.LEFT | Graphics.TOP);
					flash = false;
				}
				if (set) {
					g.drawImage(canvas.levelImages[5], column * scale - 34 + 13, 128 - altitude * scale + 10,
							Graphics.LEFT | Graphics.TOP);
				} else {
					// With set cleared, the piece in levelImages[5] blinks: blinkTick 0, 3 and 6
					// hide it and 1, 2, 4 and 5 show it. From 7 on it stays hidden until
					// spawnObjects sets set again and zeroes blinkTick.
					if (blinkTick <= 6) {
						if (blinkTick % 3 != 0) {
							g.drawImage(canvas.levelImages[5], column * scale - 34 + 13, 128 - altitude * scale + 10,
									Graphics.LEFT | Graphics.TOP);
						}
						blinkTick++;
					}
				}
				break;
			}
			case 2: {
				// The sprite follows the lane: 0 and 1 use one image, 2, 4 and 5 (gridX
				// decreasing) a second, and 3, 6 and 7 (gridX increasing) a third.
				switch (direction) {
				case 0:
				case 1: {
					g.drawImage(canvas.levelImages[2], (gridX - canvas.player.offsetX) * scale, 128 - gridY * scale,
							Graphics.LEFT | Graphics.TOP);
					break;
				}
				case 2:
				case 4:
				case 5: {
					g.drawImage(canvas.levelImages[0], (gridX - canvas.player.offsetX) * scale, 128 - gridY * scale,
							Graphics.LEFT | Graphics.TOP);
					break;
				}
				case 3:
				case 6:
				case 7: {
					g.drawImage(canvas.levelImages[1], (gridX - canvas.player.offsetX) * scale, 128 - gridY * scale,
							Graphics.LEFT | Graphics.TOP);
					break;
				}

				}
				if (flash && !blocked) {
					for (int i = 0; i < 20; i++) {
						if (i >= 0 && i < 10) {
							g.drawImage(canvas.iceChunk2, posX, posY, Graphics.LEFT | Graphics.TOP);
						} else {
							g.drawImage(canvas.iceChunk3, posX, posY, Graphics.LEFT | Graphics.TOP);
						}
					}
					flash = false;
				}
				if (blocked) {
					// While blocked, each of the five animState counters is drawn at the shot
					// origin, and a counter reaching 64 sets hit.
					for (int i = 0; i < animState.length; i++) {
						animState[i] = canvas.drawAnimatedTiles(animState[i], posX, posY, g);
						if (animState[i] == 64) {
							hit = true;
						}
					}
				}
				break;
			}
			case 3: {
				g.drawImage(canvas.levelImages[0], (stateX - canvas.player.offsetX) * scale,
						88 - (stateY - canvas.player.offsetY) * scale, Graphics.LEFT | Graphics.TOP);
				if (frame >= 0 && frame < 5) {
					g.drawImage(canvas.levelImages[1], (stateX - canvas.player.offsetX) * scale + 8,
							120 - (stateY - canvas.player.offsetY) * scale, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(canvas.levelImages[2], (stateX - canvas.player.offsetX) * scale + 8,
							120 - (stateY - canvas.player.offsetY) * scale, Graphics.LEFT | Graphics.TOP);
				}
				if (!flash) {
					g.drawImage(canvas.levelImages[3], (stateX - canvas.player.offsetX) * scale + 19,
							95 - (stateY - canvas.player.offsetY) * scale, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(canvas.levelImages[4], (stateX - canvas.player.offsetX) * scale + 19,
							95 - (stateY - canvas.player.offsetY) * scale, Graphics.LEFT | Graphics.TOP);
					flash = false;
				}
				if (blocked) {
					for (int i = 0; i < animState.length; i++) {
						animState[i] = canvas.drawAnimatedTiles(animState[i], effectPoints[0][i], effectPoints[1][i], g);
						if (animState[i] == 64) {
							hit = true;
						}
					}
				}
				break;
			}
			case 4: {
				g.drawImage(canvas.levelImages[1], (bodyX - canvas.player.offsetX) * lengthX + 46 + 4,
						127 - (bodyY - canvas.player.offsetY) * lengthY + 2 + armY * 4, Graphics.LEFT | Graphics.TOP);
				g.drawImage(canvas.levelImages[5], (bodyX - canvas.player.offsetX) * lengthX + 4,
						127 - (bodyY - canvas.player.offsetY) * lengthY - 3, Graphics.LEFT | Graphics.TOP);

				// invulnCounter advances once per flash frame, and the overlay is drawn when
				// counter % 3 is 0 or 1, so two of every three flashes show it. The counter wraps
				// to 0 after passing 10.
				if (flash) {
					invulnCounter++;
					if (invulnCounter % 3 < 2) {
						g.drawImage(canvas.levelImages[4], (bodyX - canvas.player.offsetX) * lengthX + 4,
								127 - (bodyY - canvas.player.offsetY) * lengthY - 3, Graphics.LEFT | Graphics.TOP);
					}
					flash = false;
					if (invulnCounter > 10) {
						invulnCounter = 0;
					}
				}
				g.drawImage(canvas.levelImages[0], (bodyX - canvas.player.offsetX) * lengthX + 20 + 4,
						127 - (bodyY - canvas.player.offsetY) * lengthY + 35 + armY * 4, Graphics.LEFT | Graphics.TOP);
				if (!coreDestroyed) {
					// The claw and two pieces 28 px and 78 px to its right are drawn only while
					// timeLeft is positive.
					if (timeLeft > 0) {
						g.drawImage(canvas.levelImages[2], (bodyX - canvas.player.offsetX) * lengthX + 50 + clawX * 4,
								127 - (bodyY - canvas.player.offsetY) * lengthY + 89 + clawY * 4,
								Graphics.LEFT | Graphics.TOP);
						for (int i = 0; i < 2; i++) {
							g.drawImage(canvas.levelImages[3],
									(bodyX - canvas.player.offsetX) * lengthX + 50 + clawX * 4 + 28 + i * 50,
									127 - (bodyY - canvas.player.offsetY) * lengthY + 89 + clawY * 4,
									Graphics.LEFT | Graphics.TOP);
						}
					} else {
						// The claw explosion is drawn at two spots, 13 px apart. coreDestroyed
						// stops the drawing once the animation finishes.
						for (int i = 0; i < animState.length; i++) {
							animState[i] = canvas.drawAnimatedTiles(animState[i], boxX[3][0], boxY[3][0], g);
							animState[i] = canvas.drawAnimatedTiles(animState[i], boxX[3][0] + 13, boxY[3][0], g);
							if (animState[i] == 64) {
								coreDestroyed = true;
								animState[i] = 0;
							}
						}
					}
				}
				// Here finished animations restart at 0, and hit is set only when the player's
				// column is at least 507.
				if (blocked) {
					for (int i = 0; i < animState.length; i++) {
						animState[i] = canvas.drawAnimatedTiles(animState[i], effectPoints[0][i], effectPoints[1][i], g);
						if (animState[i] == 64) {
							animState[i] = 0;
							if (canvas.player.col >= 507) {
								hit = true;
							}
						}
					}
				}
				break;
			}

			}

		}

	}

	/**
	 * Moves live shots for stages 3 and 4; stages 1 and 2 move theirs inside spawnObjects.
	 */
	public final void updateObjects() {
		switch (canvas.stage) {

		case 3: {
			// On every second call the stage 3 shot moves 3 px left. y falls by 3 for waveStep 0-9
			// and rises by 3 for 10-19, a zig-zag spanning 30 px over 20 steps.
			moveTick++;
			if (moveTick == 2) {
				moveTick = 0;
				slots[0][0] -= 3;
				if (waveStep < 10) {
					slots[1][0] -= 3;
				} else {
					slots[1][0] += 3;
				}
				waveStep++;
				if (waveStep > 19) {
					waveStep = 0;
				}
			}
			break;
		}

		case 4: {
			for (int i = 0; i < 3; i++) {
				if (slots[3][i] == 1) {
					// Kind 1 falls 4 px per call, kind 2 moves 4 px left, kind 5 moves 2 left and
					// 2 down, and kind 10 moves 2 left and 3 down; any other kind leaves the shot
					// in place.
					switch (slots[2][i]) {

					case 1: {
						slots[1][i] += 4;
						break;
					}

					case 2: {
						slots[0][i] -= 4;
						break;
					}
					case 5: {
						slots[0][i] -= 2;
						slots[1][i] += 2;
						break;
					}
					case 10: {
						slots[0][i] -= 2;
						slots[1][i] += 3;
						break;
					}

					}
					// A shot dies once it passes the left edge of the view or drops below
					// screenHeight.
					if (slots[0][i] - canvas.player.offsetX * 4 < 0
							|| slots[1][i] - canvas.player.offsetY * 4 > canvas.screenHeight) {
						slots[3][i] = 0;
					}
				}
			}
			// A volley ends once three shots have fired and none is live. The fired flags are
			// reset so the next volley can reuse every slot, and shooting is cleared so the
			// chooser in updateState can roll again.
			if (shotCount == 3 && slots[3][0] + slots[3][1] + slots[3][2] == 0) {
				slots[4][0] = slots[4][1] = slots[4][2] = 0;
				if (shooting) {
					shooting = false;
				}
			}
			break;
		}

		}

	}

	/**
	 * Refreshes shot boxes and then draws live shots; in stage 4 the image depends on whether a
	 * volley or an arm attack is running.
	 */
	public final void drawClippedEffect(Graphics g) {
		updateShotBoxes();
		switch (canvas.stage) {

		case 1: {
			for (int i = 0; i < 3; i++) {
				if (slots[3][i] == 1) {
					g.drawImage(canvas.iconPlatform, slots[0][i], slots[1][i], Graphics.LEFT | Graphics.TOP);
				}
			}

			break;
		}

		case 2: {
			if (slots[3][0] == 1) {
				g.drawImage(canvas.iconPlatform, slots[0][0] - canvas.player.offsetX * 4, slots[1][0],
						Graphics.LEFT | Graphics.TOP);
			}
			break;
		}

		case 3: {
			// Stage 3 draws its shot whenever shotCount is above 0, without checking slots[3][0].
			if (shotCount > 0) {
				g.drawImage(canvas.iconPlatform, slots[0][0] - canvas.player.offsetX * 4, slots[1][0],
						Graphics.LEFT | Graphics.TOP);
			}
			break;
		}
		case 4: {
			for (int i = 0; i < 3; i++) {
				if (slots[3][i] == 1) {
					if (shooting) {
						g.drawImage(canvas.iconPlatform, slots[0][i] - canvas.player.offsetX * 4, slots[1][i],
								Graphics.LEFT | Graphics.TOP);
					}
					if (armAttack) {
						g.drawImage(canvas.arrowImages[2], slots[0][i] - canvas.player.offsetX * 4, slots[1][i],
								Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			break;
		}

		}

	}

	/**
	 * Draws the stage 1 charge sparks as a row of up to five images 24 px apart, right-aligned and
	 * extending left from column*6 - 5. count, which spawnObjects raises during a charge phase,
	 * sets how many are drawn.
	 */
	public final void paintCharges(Graphics g) {
		if (charging) {
			if (chargePhaseB && shotPhaseB && rising) {
				// Once count reaches 5, the rising phase sets fadeA (and the falling phase sets
				// fadeB). From the next paint on, count drops by one per call and only indices
				// 5-count to 4 are drawn, so the spark nearest the boss vanishes first. Example:
				// count 4 draws i = 1..4, 29 to 101 px left. spawnObjects may raise count again
				// while it is below 5.
				if (count <= 5 && fadeA) {
					count--;
					for (int i = 5 - count; i < 5; i++) {
						g.drawImage(canvas.sparkImage, column * 6 - 5 - i * 24, 128 - altitude * 6 + 34,
								Graphics.RIGHT | Graphics.TOP);
					}
				} else {
					for (int i = 0; i < count; i++) {
						g.drawImage(canvas.sparkImage, column * 6 - 5 - i * 24, 128 - altitude * 6 + 34,
								Graphics.RIGHT | Graphics.TOP);
					}
				}

				if (count == 5) {
					fadeA = true;
				}

			} else if (chargePhaseA && shotPhaseA && !rising) {
				if (count <= 5 && fadeB) {
					count--;
					for (int i = 5 - count; i < 5; i++) {
						g.drawImage(canvas.sparkImage, column * 6 - 5 - i * 24, 128 - altitude * 6 + 34,
								Graphics.RIGHT | Graphics.TOP);
					}
				} else {
					for (int i = 0; i < count; i++) {
						g.drawImage(canvas.sparkImage, column * 6 - 5 - i * 24, 128 - altitude * 6 + 34,
								Graphics.RIGHT | Graphics.TOP);
					}
				}
				if (count == 5) {
					fadeB = true;
				}

			}

		}
	}

	/**
	 * Rebuilds the 8x8 box of each live shot from its stored position minus offsetX*4; dead slots
	 * keep their last box.
	 */
	private final void updateShotBoxes() {
		for (int i = 0; i < 3; i++) {
			if (slots[3][i] == 1) {
				shotBoxX[0][i] = slots[0][i] - canvas.player.offsetX * 4;
				shotBoxX[1][i] = shotBoxX[0][i] + 8;
				shotBoxX[2][i] = shotBoxX[1][i];
				shotBoxX[3][i] = shotBoxX[0][i];
				shotBoxY[0][i] = slots[1][i];
				shotBoxY[1][i] = shotBoxY[0][i];
				shotBoxY[2][i] = shotBoxY[0][i] + 8;
				shotBoxY[3][i] = shotBoxY[2][i];
			}
		}
	}

	/**
	 * Launches shots for the current stage, also moves them in stages 1 and 2, and ends by
	 * refreshing the shot boxes.
	 */
	public final void spawnObjects() {
		switch (canvas.stage) {

		case 1: {

			// Attacks fire on the sixth reversal at altitude 19 going down, or on the third at 12
			// going up. Each attack lasts 20 frames, counted by attackTick.
			if (altitude == 19 && reversals == 6 && !rising) {
				// Traced from the start: altitude 25 falls to 10 (reversal 1), climbs to 21 (2),
				// falls to 10 (3) and passes 12 rising, which fires the upward attack. It then
				// turns at 21 (4), 10 (5) and 21 (6) and fires this attack at 19 falling. Because
				// charging freezes altitude, this branch is entered for all 20 ticks.
				attackTick++;
				if (!charging) {
					charging = true;
					set = false;
					// Attacks alternate: a window with shotPhaseA clear fires a volley and leaves
					// shotPhaseA set, so the next window turns on chargePhaseA and grows count for
					// paintCharges, and the end of that window clears both.
					if (!shotPhaseA) {
						shotPhaseA = true;
						moveTick = 0;
						fullA = false;
						shotCount = 0;
					} else if (!chargePhaseA) {
						chargePhaseA = true;
					}
				}
				if (charging) {
					if (shotPhaseA && !chargePhaseA) {
						moveTick++;
						// One slot is filled per call, because the loop breaks after spawning and
						// later slots skip movement that call. Shots start at x 100 with a y taken
						// from the player's row (row 10 gives 56 or 49), then move 7 px left per
						// call and die below x 0.
						for (int i = 0; i < 3; i++) {
							if (!fullA) {
								moveTick = 0;
								if (slots[3][i] == 0) {
									shotCount++;
									slots[3][i] = 1;
									slots[0][i] = 100;
									slots[1][i] = 128 - (canvas.player.row + Math.abs(generator.nextInt()) % 2) * 7 - 2;
									break;
								}
								if (shotCount == 3) {
									fullA = true;
								}
							}
							if (slots[3][i] == 1) {
								slots[0][i] -= 7;
								if (slots[0][i] < 0) {
									slots[3][i] = 0;
								}
							}
						}
					} else if (chargePhaseA && shotPhaseA && count < 5) {
						count++;
					}

				}
				if (attackTick == 20) {
					attackTick = 0;
					charging = false;
					set = true;
					blinkTick = 0;
					count = 0;
					// reversals is cleared only on this branch. The upward attack leaves its count
					// running.
					reversals = 0;
					if (chargePhaseA && shotPhaseA) {
						chargePhaseA = false;
						shotPhaseA = false;
						fadeB = false;
						fullA = false;
						shotCount = 0;
						moveTick = 0;
					}
				}

			} else if (altitude == 12 && reversals == 3 && rising) {
				// Same volley-then-charge alternation as the falling attack, tracked separately in
				// shotPhaseB, chargePhaseB and fullB.
				attackTick++;
				if (!charging) {
					charging = true;
					set = false;
					if (!shotPhaseB) {
						shotPhaseB = true;
						moveTick = 0;
						fullB = false;
						shotCount = 0;
					} else if (!chargePhaseB) {
						chargePhaseB = true;
					}
				}
				if (charging) {
					if (shotPhaseB && !chargePhaseB) {
						moveTick++;
						for (int i = 0; i < 3; i++) {
							if (!fullB) {
								moveTick = 0;
								if (slots[3][i] == 0) {
									shotCount++;
									slots[3][i] = 1;
									slots[0][i] = 100;
									slots[1][i] = 128 - (canvas.player.row + Math.abs(generator.nextInt()) % 2) * 7 - 2;
									break;
								}
								if (shotCount == 3) {
									fullB = true;
								}
							}
							if (slots[3][i] == 1) {
								slots[0][i] -= 7;
								if (slots[0][i] < 0) {
									slots[3][i] = 0;
								}
							}
						}
					} else if (chargePhaseB && shotPhaseB && count < 5) {
						count++;
					}

				}
				if (attackTick == 20) {
					attackTick = 0;
					charging = false;
					set = true;
					blinkTick = 0;
					count = 0;
					if (chargePhaseB && shotPhaseB) {
						chargePhaseB = false;
						shotPhaseB = false;
						fadeA = false;
						fullB = false;
						shotCount = 0;
						moveTick = 0;
					}
				}

			}

			break;
		}

		case 2: {

			// A shot launches only when updateState asked for one, no shot is live and the boss is
			// not blocked. It starts 23 px below the boss top, takes the boss's lane as its kind,
			// and lets the boss move again.
			if (pendingSpawn && slots[3][0] == 0 && !blocked) {
				slots[0][0] = gridX * scale;
				slots[1][0] = 128 - gridY * scale + 23;
				slots[2][0] = direction;
				slots[3][0] = 1;
				pendingSpawn = false;
				active = true;
			} else if (slots[3][0] == 1) {
				// Kinds 0 and 1 fall 3 px per call, 2, 4 and 5 drift down-left and 3, 6 and 7
				// down-right at 2 px per axis, matching the sprite groups in drawClippedEffectAlt.
				switch (slots[2][0]) {
				case 0:
				case 1: {
					slots[1][0] += 3;
					break;
				}
				case 2:
				case 4:
				case 5: {
					slots[0][0] -= 2;
					slots[1][0] += 2;
					break;
				}
				case 3:
				case 6:
				case 7: {
					slots[0][0] += 2;
					slots[1][0] += 2;
					break;
				}

				}
				// Leaving the top or bottom frees the slot, which lets updateState halt the boss
				// for its next shot.
				if (slots[1][0] < -4 || slots[1][0] > canvas.getHeight()) {
					shotCount = 0;
					slots[3][0] = 0;
				}
			}

			break;
		}

		case 3: {
			// One shot per phase: shotCount reaches 1 here and updateState clears it when the shot
			// leaves the view. The shot starts at screen x 123, y 74, with waveStep reset so the
			// zig-zag starts fresh.
			if (shotPhaseA && shotCount < 1) {
				shotCount++;
				slots[3][0] = 1;
				waveStep = 0;
				slots[0][0] = 123 + canvas.player.offsetX * 4;
				slots[1][0] = 74;
			}
			break;
		}

		case 4: {
			// Volley shots leave every 6 calls from the first slot not yet fired in this volley,
			// at a fixed offset from the body.
			if (shotCount < 3) {
				if (shooting) {
					spawnTick++;
					if (spawnTick == 6) {
						spawnTick = 0;
						for (int i = 0; i < 3; i++) {
							if (slots[4][i] == 0) {
								shotCount++;
								slots[0][i] = bodyX * 4 + 17;
								slots[1][i] = 127 - bodyY * 4 + 23;
								slots[3][i] = 1;
								slots[4][i] = 1;
								// aim the shot depending on where the player stands
								if (canvas.player.boundLeft <= canvas.getWidth()
										&& canvas.player.boundLeft > slots[0][i] - canvas.player.offsetX * 4 - 7) {
									slots[2][i] = 1;
									break;
								} else if (canvas.player.boundTop < slots[1][i] - canvas.player.offsetY * 4 + 10
										&& canvas.player.boundTop > slots[1][i] - canvas.player.offsetY * 4 - 10) {
									slots[2][i] = 2;
									break;
								} else if (canvas.player.boundLeft <= slots[0][i] - canvas.player.offsetX * 4 - 17
										&& canvas.player.boundLeft > slots[0][i] - canvas.player.offsetX * 4 - 50) {
									if (shooting) {
										slots[2][i] = 10;
										break;
									}
								}
								slots[2][i] = 5;
								break;
							}

						}
					}
				} else if (armAttack) {
					// Arm shots fire every 20 calls and only while armY is 5. A random unfired
					// slot is picked, each slot has its own height (70, 80 or 100 px below the
					// body's base), and all of them move left as kind 2.
					spawnTick++;
					if (spawnTick == 20) {
						spawnTick = 0;
						if (armY == 5) {
							shotCount++;
							int index;
							while (true) {
								index = Math.abs(generator.nextInt()) % 3;
								if (slots[4][index] == 0) {
									break;
								}
							}
							switch (index) {

							case 0: {
								slots[1][0] = 127 - bodyY * 4 + 70;
								break;
							}

							case 1: {
								slots[1][1] = 127 - bodyY * 4 + 80;
								break;
							}

							case 2: {
								slots[1][2] = 127 - bodyY * 4 + 100;
								break;
							}

							}
							slots[3][index] = 1;
							slots[4][index] = 1;
							slots[0][index] = bodyX * 4 + 45;
							slots[2][index] = 2;
						}

					}
				}
			}
			break;
		}

		}
		// Boxes are refreshed after spawning so new shots get a box in the same tick.
		updateShotBoxes();
	}

}
