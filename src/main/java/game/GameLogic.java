/*
 * Player movement and drawing, kept entirely in static fields that other game classes read and
 * write. Each tick update() runs four steps in a fixed order, then advances the frame and
 * invulnerability timers: it refreshes the pixel and tile position from the fixed-point
 * coordinates, switches mode on landing, falling or platform contact, applies input for the
 * current state, and integrates velocity. render() then chooses an animation frame from state and
 * the timers and draws the sprite and any shield effects. Positions carry 8 fraction bits, tiles
 * are 32 px, and tile lookups cover map rows 0 to 7. startExit() and updateExit() drive the
 * end-of-level sequence until GameEngine.finishLevel is called.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.game.Dialog;
import app.game.GameData;
import app.game.GameEngine;
import app.game.GameScreens;
import app.game.ResourceLoader;
import app.game.SpriteSheet;

public final class GameLogic {
	public static boolean hitLocked = false;
	public static SpriteSheet sprite;
	/**
	 * Fixed-point coordinates with 8 fraction bits; playerX and playerY are their pixel parts,
	 * taken with >> 8.
	 */
	public static int playerXFixed, playerYFixed;
	/**
	 * Scales every velocity into a fixed-point step as v * gravity >> 10, about 1.45x. For
	 * example, velocityX 1300 moves 1300*1489>>10 = 1890 units, about 7.4 px per tick.
	 */
	public static int gravity = 1489;
	public static int playerX, playerY;
	public static int tileCol, tileRow, tileUnder, subTileY, prevX, prevY, prevTileCol;
	/**
	 * mode picks the surface check in updateMode: 0 after a jump or fall, 1 and 4 on ground tiles,
	 * 2 on a platform from Player.findPlatform, and 3 while exitTimer is non-negative.
	 */
	public static int mode = 1, prevMode = mode;
	/**
	 * state drives input, physics and animation: 0 rising, 1 falling, 2 standing, 4 running, 6
	 * dying, 7 timed slide, 8 steering offset, 9 low body height.
	 */
	public static int state = 0;
	public static boolean facingLeft = false, prevFacingLeft = false;
	public static int velocityX = 0, velocityY = 0;
	public static int fallAccel = 400;
	public static int frictionShift = 3;
	public static int slideShift = 3;
	public static int steerAccel = 200;
	public static int maxSlideSpeed = 200;
	public static int maxSpeed = 1300;
	public static int jumpVelocity = 3700;
	public static int minSlideSpeed = 600;
	public static int maxTurnSpeed = 1500;
	public static int turnAccel = 200;
	public static int brakeAccel = 200;
	public static int slideThreshold = 500;
	public static int slideTimer = 0;
	public static int frameIndex, prevFrameIndex, frameTimer;
	public static int steerOffset = 0;
	public static boolean steering = false;
	public static int steerRange = 400;
	public static int pendingTarget = -1;
	public static int platformXFixed;
	public static int exitTimer = -1;
	public static int maxPhase = 3;
	public static int lastDistance;
	public static int phase = 0;
	public static int livesLeft = 3;
	public static int spareA;
	public static int ammo;
	public static int startPosition = 5120;
	public static int spareCounter;
	public static int spareFlag;
	public static long seedValue;
	public static byte[] slotData = new byte[64];
	public static long fireCooldown = 0L;
	public static int tileSize = 24;
	/**
	 * Computed once at class initialisation, so later changes to tileSize leave it unchanged.
	 */
	public static int halfTile = tileSize >> 1;
	public static int bodyHeight = 32, bodyHalfHeight = 16;
	public static boolean boosted, shielded, pendingBoost;
	public static int invulnTimer = 0;
	public static int safeX, safeY;
	public static int modeTicks;
	public static byte tileType = 0, prevTileType = 0, headTile = 0;

	/**
	 * The sheet is loaded only on the first call; later calls reuse it.
	 */
	public static void loadSprite() throws IOException {
		if (sprite == null) {
			GameEngine.waitForLoad();
			sprite = new SpriteSheet(ResourceLoader.getInstance().loadData("puk.aej"), 5000);
			GameEngine.waitForLoad();
		}
	}

	public static void render(Graphics g) {
		switch (state) {
		case 0:
			frameIndex = 21;
			frameTimer = 0;
			break;

		case 1:
			frameIndex = 1;
			frameTimer = 0;
			break;

		case 2:
			// A nonzero Player.distance within 350 overrides the idle sequence with frame 0 at
			// time 400.
			if (Player.distance != 0 && Player.distance <= 350) {
				frameIndex = 0;
				frameTimer = 400;
			} else if (frameIndex == 4) {
				frameIndex = 4;
			} else if (frameIndex == 3 && frameTimer >= sprite.frameCounts[3] * 20 - 50) {
				frameIndex = 4;
				frameTimer = 0;
			} else {
				frameIndex = 3;
			}
			break;

		case 4:
			// Running shows frame 5 above speed 1000 and frame 0 otherwise, but the turn frame 2
			// is kept for its first 150 ms.
			if (Math.abs(velocityX) > 1000) {
				if (frameIndex != 2 || frameTimer >= 150) {
					frameIndex = 5;
				}
			} else if (frameIndex != 2 || frameTimer >= 150) {
				frameIndex = 0;
			}
			if (prevFacingLeft != facingLeft) {
				frameIndex = 2;
			}
			break;

		case 6:
			frameIndex = 6;
			break;

		case 7:
			frameIndex = 17;
			break;

		case 8:
			if (steering) {
				frameIndex = 8;
				break;
			}
			// frameTimer selects a fixed pose of animation 7 from steerOffset in quarters of
			// steerRange. With 400, offsets below 100 give 240 (120 for variant 1), below 200 give
			// 240, below 300 give 360, and the rest give 480. Facing left mirrors the value as 600
			// minus it.
			if (Math.abs(steerOffset) < steerRange / 4) {
				frameTimer = Player.variant != 1 ? 240 : 120;
			} else if (Math.abs(steerOffset) < steerRange / 2) {
				frameTimer = 240;
			} else if (Math.abs(steerOffset) < steerRange - steerRange / 4) {
				frameTimer = 360;
			} else {
				frameTimer = 480;
			}
			if (facingLeft) {
				frameTimer = 600 - frameTimer;
			}
			frameIndex = 7;
			// Keeping prevFrameIndex at 7 stops the check below from zeroing the chosen
			// frameTimer.
			prevFrameIndex = 7;
			break;

		case 9:
			frameIndex = 22;
			frameTimer = 0;
			break;
		}
		// A frame change restarts that frame's timer at 0.
		if (frameIndex != prevFrameIndex) {
			prevFrameIndex = frameIndex;
			frameTimer = 0;
		}
		// Recorded after frame selection so that the next call's running case can detect a turn.
		prevFacingLeft = facingLeft;
		// frameTime % 150 <= 50 hides the sprite for about a third of each 150 ms while
		// invulnerable.
		if (invulnTimer > 0 && !shielded && !boosted && GameEngine.frameTime % 150L <= 50L) {
			return;
		}
		if (shielded) {
			sprite.setAnimation(1);
		} else if (boosted) {
			sprite.setAnimation(2);
		} else {
			sprite.setAnimation(0);
		}
		// The shield blinks during its last 1500 ms of invulnerability.
		if (shielded && invulnTimer < 1500 && GameEngine.frameTime % 150L <= 50L) {
			return;
		}
		if (facingLeft) {
			sprite.drawAnimated(g, frameIndex, frameTimer, playerX - GameEngine.cameraX + GameEngine.offsetX,
					playerY + GameEngine.offsetY, (byte) 1);  //(byte)1 == set flip
		} else {
			sprite.drawAnimated(g, frameIndex, frameTimer, playerX - GameEngine.cameraX + GameEngine.offsetX,
					playerY + GameEngine.offsetY, (byte) 0);
		}
		if (shielded) {
			// Two effect sprites flank the body, the right one flipped; the two offsets shift the
			// pair by facing.
			int rightBase = 0, leftShift = 0;
			if (facingLeft) {
				leftShift = 20;
				rightBase = 10;
			} else {
				rightBase = 20;
			}
			Player.effectSprite.drawAnimated(g, 6, GameEngine.frameTime, playerX - GameEngine.cameraX
					- 10 - Player.extent - 6 + GameEngine.offsetX - leftShift, playerY - 18
					+ GameEngine.offsetY, (byte) 0);
			Player.effectSprite.drawAnimated(g, 6, GameEngine.frameTime, playerX - GameEngine.cameraX
					+ Player.extent + 10 - 6 + GameEngine.offsetX + rightBase, playerY
					- 18 + GameEngine.offsetY, (byte) 1);
		}
	}

	public static void update() {
		// The order matters: handleInput and updatePhysics rely on the tile and mode values
		// refreshed by the first two calls.
		updateTileUnderPlayer();
		updateMode();
		handleInput();
		updatePhysics();
		tickFrameTimer();
		// Counts down 50 per tick. Once it reaches 0, the shield ends and a pending boost becomes
		// active.
		if (invulnTimer > 0) {
			invulnTimer -= 50;
		} else {
			shielded = false;
			if (pendingBoost) {
				boosted = true;
				pendingBoost = false;
			}
		}
	}

	public static void tickFrameTimer() {
		frameTimer += 50;
	}

	private static void updateMode() {
		if (mode != prevMode) {
			// modeTicks counts ticks since mode last changed.
			modeTicks = 0;
			prevMode = mode;
		} else {
			modeTicks++;
		}
		int platform;
		int edgeX;
		switch (mode) {
		case 0:
			if (state == 1) {
				// Landing happens only on the tick when the tile underneath turns solid after a
				// non-solid tick.
				if (tileType > 0 && prevTileType <= 0) {
					int rowAbove = tileRow - 1;
					byte aboveType = 0;
					if (rowAbove >= 0 && tileCol + rowAbove * GameEngine.mapWidth < GameEngine.tileMap.length) {
						int tile = GameEngine.tileMap[tileCol + rowAbove * GameEngine.mapWidth] & 0x7f;
						aboveType = GameEngine.tileTypes[tile];
					}
					// Landing is skipped while the tile above has type 3 or more, unless hitLocked
					// is set.
					if (aboveType >= 3 && !hitLocked) {
						break;
					}
					Player.timer = 0L;
					mode = 1;
					state = 2;
					velocityY = 0;
					// Snaps the feet to the top of the tile row: playerY 70 gives subTileY 6, so
					// the feet move to 64.
					playerYFixed -= subTileY << 8;
					playerY = playerYFixed >> 8;
					tileRow = playerY / 32;
					subTileY = 0;
					break;
				}
				if ((platform = Player.findPlatform()) >= 0) {
					pendingTarget = platform;
					platformXFixed = Player.platformX << 8;
					mode = 2;
					state = 2;
					playerYFixed = Player.platformY << 8;
					playerY = playerYFixed >> 8;
					velocityY = 0;
					Player.timer = 0L;
				}
			}
			break;

		case 1:
		case 4:
			hitLocked = false;
			// Standing on a tile of type 0 or less starts a fall, and downward velocity is cleared
			// while on ground.
			if (tileType <= 0) {
				mode = 0;
				state = 1;
			}
			if (velocityY > 0) {
				velocityY = 0;
			}
			break;

		case 2:
			if ((platform = Player.findPlatform()) < 0) {
				mode = 1;
				state = 2;
			} else {
				pendingTarget = platform;
			}
			break;

		case 3:
			if (exitTimer < 0) {
				mode = 0;
				state = 1;
			}
			break;
		}
		// When a horizontal move enters a type-3 column, the player is put back 1 px inside the
		// previous column and the horizontal speed is reversed. Moving right from column 4 gives
		// 4*32+31 = 159, and moving left from column 5 gives 5*32+1 = 161.
		if (tileCol != prevTileCol && tileType == 3 && prevTileType != 3 && state != 2 && !hitLocked) {
			edgeX = tileCol <= prevTileCol ? prevTileCol * 32 + 1 : (prevTileCol + 1) * 32 - 1;
			playerXFixed = edgeX << 8;
			playerX = playerXFixed >> 8;
			tileCol = playerX / 32;
			velocityX = -velocityX;
			tileType = 0;
		}
	}

	public static byte tileAt(int x, int row) {
		// Rows outside 0 to 7 read as type 0, but x is not bounds-checked.
		if (row < 0 || row >= 8) {
			return 0;
		}
		// The mask drops the tile byte's top bit before it indexes tileTypes.
		int tile = GameEngine.tileMap[x + row * GameEngine.mapWidth] & 0x7f;
		return GameEngine.tileTypes[tile];
	}

	private static void updateTileUnderPlayer() {
		prevX = playerX;
		prevY = playerY;
		playerX = playerXFixed >> 8;
		playerY = playerYFixed >> 8;
		prevTileCol = tileCol;
		tileCol = playerX / 32;
		tileRow = playerY / 32;
		subTileY = playerY % 32;
		if (tileRow < 0) {
			tileUnder = 0;
		} else {
			// Positions below the map use row 7, and positions above it use tile 0.
			if (tileRow >= 8) {
				tileUnder = GameEngine.tileMap[tileCol + 7 * GameEngine.mapWidth] & 0x7f;
			} else {
				tileUnder = GameEngine.tileMap[tileCol + tileRow * GameEngine.mapWidth] & 0x7f;
			}
		}
		prevTileType = tileType;
		tileType = GameEngine.tileTypes[tileUnder];
		byte forced = 0;
		// Only while rising in mode 0 does headTile track the tile at head height. A wall-type
		// tile under the player forces it to 3, and updatePhysics then stops the rise.
		if (mode == 0) {
			if (state == 0) {
				// Reads the tile one body height above the feet.
				headTile = tileAt(tileCol, (playerY - bodyHeight) / 32);
				if (tileType < 3) {
					return;
				}
				forced = 3;
			}
		}
		headTile = forced;
	}

	public static void die(int type) {
		// Ignored while GameEngine.locked is set or the player is already dying.
		if (GameEngine.locked || state == 6) {
			return;
		}
		if (type == 1) {
			// The effect appears half a body above the feet; bodyHeight << 7 equals (bodyHeight/2)
			// << 8, so 32 gives 16 px.
			Player.spawnEffect(3, playerXFixed, playerYFixed - (bodyHeight << 7));
		} else if (type == 2) {
			Player.spawnEffect(5, playerXFixed, playerYFixed - (bodyHeight << 7));
		} else if (type == 3) {
			Player.spawnEffect(0, playerXFixed, playerYFixed - (bodyHeight << 7));
		}
		switch (type) {
		case 0:
		// Types 0 and 1 throw the player upward with at least 800 forward speed. Types 2 and 3
		// keep the current motion.
		case 1:
			velocityY = -jumpVelocity;
			if (velocityX < 800) {
				velocityX = 800;
			}
			mode = 0;
			break;
		}
		state = 6;
	}

	private static void restartLevel() {
		// Reached from updatePhysics once a dying player falls past row 11. A count of 0 or less
		// shows the game-over sequence and returns to the menu.
		GameData.lives--;
		GameEngine.needsRepaint = true;
		velocityY = 0;
		velocityX = 0;
		tileCol = 0;
		tileRow = 0;
		mode = 1;
		state = 2;
		// 5120 in fixed point is 20 px for both coordinates.
		playerXFixed = startPosition;
		playerYFixed = 5120;
		playerX = playerXFixed >> 8;
		GameEngine.resetView();
		GameEngine.resetLevelObjects();
		if (GameData.lives <= 0) {
			Dialog.timeout = 40;
			Dialog.fillColor = GameEngine.gameOverFill;
			Dialog.borderColor = GameEngine.gameOverBorder;
			GameEngine.dialog = new Dialog(0, GameEngine.texts[51].toCharArray());
			Dialog.timeout = 80;
			GameEngine.dialog.show();
			GameEngine.dialog = null;
			Dialog.borderColor = GameEngine.gameOverFill;
			Dialog.fillColor = GameEngine.gameOverBorder;
			GameScreens.checkRegistration();
			GameEngine.saveProgress();
			GameEngine.gameState = 2;
			GameEngine.showGameOver();
			GameScreens.enterState(0);
			GameEngine.openMenu();
		}
		velocityY = 0;
		velocityX = 0;
		tileRow = 0;
		mode = 1;
		state = 2;
		playerXFixed = startPosition;
		playerX = playerXFixed >> 8;
		playerYFixed = 5120;
		// Resets the frame clock so the delay spent in the dialogs is not counted as a tick.
		GameEngine.frameTime = System.currentTimeMillis();

	}

	private static void updatePhysics() {
		// only states 0 and 1 go on to the fall check and gravity; all states reach the movement step
		airborne: {
			switch (state) {
			case 0:
				// The rise ends when vertical speed stops being negative, or when the head hits a
				// tile type above 2.
				if (velocityY >= 0) {
					state = 1;
					break;
				}
				if (headTile > 2) {
					state = 1;
					velocityY = 0;
				}
				break;

			case 1:
				break;

			case 2:
				if (tileType <= 3) {
					// Standing on tile types up to 3 halves the horizontal speed each tick, so
					// 1000 becomes 500.
					velocityX -= velocityX >> 1;
				}
				if (mode == 2) {
					int step = velocityX * gravity >> 10;
					// Shifting right then left drops the low 8 bits, so platformXFixed only moves by
					// whole pixels.
					platformXFixed += step >> 8 << 8;
				}
				break airborne;

			case 4:
				if (facingLeft) {
					// Running speeds up toward the facing side, up to maxSpeed, at half the rate
					// on tile types above 3.
					if (velocityX > -maxSpeed) {
						if (tileType <= 3) {
							velocityX -= steerAccel;
						} else {
							velocityX -= steerAccel >> 1;
						}
					}
				} else if (velocityX < maxSpeed) {
					if (tileType <= 3) {
						velocityX += steerAccel;
					} else {
						velocityX += steerAccel >> 1;
					}
				}
				if (mode == 2) {
					int step = velocityX * gravity >> 10;
					platformXFixed += step >> 8 << 8;
				}
				break airborne;

			case 6:
				velocityY += fallAccel;
				// A dying player falls until the tile row exceeds 11, and then the level restarts.
				if (tileRow > 11) {
					restartLevel();
				}
				break airborne;

			case 7:
				slideTimer += 32;
				// slideTimer gains 32 per tick, so starting from 0 the slide stays still for 15
				// ticks and moves from the 16th, when it reaches 512.
				velocityX = slideTimer < slideThreshold ? 0 : facingLeft ? -maxSlideSpeed : maxSlideSpeed;
				break airborne;

			default:
				break airborne;
			}
			// Falling deeper than 13 px into row 7 kills the player.
			if (tileRow >= 7 && subTileY > 13 && velocityY > 0) {
				die(2);
			}
			velocityY += fallAccel;
		}
		int dx = velocityX * gravity >> 10;
		playerXFixed += dx;
		int wallRow = tileRow;
		int tileX = (playerXFixed >> 8) / 32;
		// The horizontal step is undone if the new column has a tile above type 1 one row up and a
		// solid tile in the current row.
		if (tileAt(tileX, wallRow - 1) > 1 && tileAt(tileX, wallRow) > 0) {
			playerXFixed -= dx;
		}
		if (tileType > 3) {
			// Tile types above 3 take a fixed 20*1489>>10 = 29 off each tick. Other tiles lose an
			// eighth.
			if (Math.abs(velocityX) < 8) {
				velocityX = 0;
			} else if (velocityX > 0) {
				velocityX = velocityX - (20 * gravity >> 10);
			} else {
				velocityX = velocityX + (20 * gravity >> 10);
			}
		} else {
			velocityX = velocityX - (velocityX >> slideShift);
		}
		// An extra 2 units of drag pulls the speed toward zero.
		velocityX = velocityX > 0 ? velocityX - 2 : velocityX < 0 ? velocityX + 2 : 0;
		int dy = velocityY * gravity >> 10;
		playerYFixed += dy;
		// Together with fallAccel, the eighth-per-tick damping caps the fall speed near 2800,
		// where 7/8*(v+400) equals v.
		velocityY = velocityY - (velocityY >> frictionShift);
		if (playerXFixed < 0) {
			playerXFixed = 0;
		}
		// Keeps the player between 0 and 10 px short of the level's right edge.
		if (playerXFixed >> 8 > GameEngine.levelWidth - 10) {
			playerXFixed = GameEngine.levelWidth - 10 << 8;
		}
	}

	public static void startJump() {
		state = 0;
		mode = 0;
		velocityY = -jumpVelocity;
		// A jump always carries at least minSlideSpeed horizontally in the facing direction.
		if (Math.abs(velocityX) < minSlideSpeed) {
			velocityX = facingLeft ? -minSlideSpeed : minSlideSpeed;
		}
	}

	private static void handleInput() {
		switch (state) {
		case 0:
		case 1:
			if (GameEngine.rightHeld) {
				// Reversing in the air halves the speed first. Then the speed gains turnAccel per
				// tick up to maxTurnSpeed.
				if (facingLeft) {
					facingLeft = false;
					velocityX /= 2;
				}
				if (velocityX < maxTurnSpeed) {
					velocityX += turnAccel;
				}
			} else if (GameEngine.leftHeld) {
				if (!facingLeft) {
					facingLeft = true;
					velocityX /= 2;
				}
				if (velocityX > -maxTurnSpeed) {
					velocityX -= turnAccel;
				}
			}
			if (GameEngine.accelHeld) {
				if (!GameEngine.rightHeld && !GameEngine.leftHeld) {
					if (facingLeft) {
						velocityX -= turnAccel;
					} else {
						velocityX += turnAccel;
					}
				}
				// Holding accelerate while rising adds brakeAccel of upward speed each tick.
				if (state == 0) {
					velocityY -= brakeAccel;
				}
			}
			break;

		case 2:
			if (GameEngine.rightHeld) {
				if (facingLeft) {
					facingLeft = false;
				}
				state = 4;
			} else if (GameEngine.leftHeld) {
				if (!facingLeft) {
					facingLeft = true;
				}
				state = 4;
			}
			// Jump is checked after direction, so pressing both starts a jump.
			if (GameEngine.jumpPressed) {
				startJump();
			} else if (GameEngine.steerHeld) {
				state = 9;
			}
			break;

		case 4:
		case 7:
			if (GameEngine.rightHeld) {
				if (facingLeft) {
					facingLeft = false;
				}
			} else if (GameEngine.leftHeld) {
				if (!facingLeft) {
					facingLeft = true;
				}
			} else {
				state = 2;
			}
			if (GameEngine.jumpPressed) {
				state = 0;
				mode = 0;
				startJump();
			}
			break;

		case 8:
			if (GameEngine.rightHeld) {
				// Steering moves 50 per tick within 0 to steerRange. Released, the offset eases
				// back toward half the range.
				if (steerOffset < steerRange) {
					steerOffset += 50;
				}
			} else if (GameEngine.leftHeld) {
				if (steerOffset > 0) {
					steerOffset -= 50;
				}
			} else if (facingLeft && steerOffset > (steerRange >> 1) - 50) {
				steerOffset -= 12;
			} else if (!facingLeft && steerOffset > (steerRange >> 1) + 50) {
				steerOffset -= 12;
			} else {
				steerOffset += 6;
			}
			break;

		case 9:
			// The lowered height applies only while steerHeld. Releasing it restores 32 and
			// standing.
			bodyHeight = 22;
			if (!GameEngine.steerHeld) {
				state = 2;
				bodyHeight = 32;
			}
			bodyHalfHeight = bodyHeight >> 1;
			break;
		}
		// The cooldown only grows on ticks without a shot, and it must exceed 1000, so shots are
		// at least 22 ticks apart.
		if (GameEngine.fireHeld && ammo > 0 && fireCooldown > 1000L) {
			ammo--;
			fireCooldown = 0L;
			GameEngine.needsRepaint = true;
			Player.spawnX = playerXFixed - halfTile;
			// The shot starts 18 px above the feet (4608 >> 8) and halfTile units left of x. In
			// state 8 it is moved down by the body height.
			Player.spawnY = playerYFixed - 4608;
			Player.spawnTile = tileType;
			if (state == 8) {
				Player.spawnY += bodyHeight << 8;
				Player.spawnY += 5;
			}
			Player.spawnVelX = facingLeft ? -2048 : 2048;
		} else {
			fireCooldown += 50L;
		}
	}

	/**
	 * Each level owns three bytes in slotData; a zero byte is an empty slot.
	 */
	public static int countFilledSlots(int level) {
		int n = 0;
		for (int i = 0; i < 3; i++) {
			if (slotData[level * 3 + i] != 0) {
				n++;
			}
		}

		return n;
	}

	/**
	 * Fills the first empty slot of the current level. If all three are taken nothing is stored,
	 * and slot index 0 would read as empty.
	 */
	public static void addSlot(int slotIndex) {
		for (int i = 0; i < 3; i++) {
			if (slotData[GameEngine.selectedSlot * 3 + i] != 0) {
				continue;
			}
			// The stored value is slotIndex cast to a byte. The level comes from
			// GameEngine.selectedSlot, not from the argument.
			slotData[GameEngine.selectedSlot * 3 + i] = (byte) slotIndex;
			break;
		}

		GameEngine.needsRepaint = true;
	}

	public static void updateExit() {
		playerYFixed += velocityY * gravity >> 10;
		// Falls at half the normal acceleration during the exit.
		velocityY += fallAccel >> 1;
		// The horizontal speed is the first value Player.trackSpeed returns for the current
		// position and safeX, scaled like other velocities.
		int speed = Player.trackSpeed(playerX << 8, playerY, safeX << 8, playerY, 600)[0];
		playerXFixed += speed * gravity >> 10;
		playerX = playerXFixed >> 8;
		playerY = playerYFixed >> 8;
		// The level ends once the player is falling, more than 64 px below safeY and
		// within 3 px of safeX.
		if (velocityY > 0 && playerY > safeY + 64 && Math.abs(playerX - safeX) < 3) {
			GameEngine.finishLevel();
		}
	}

	public static void startExit() {
		// Scans left from the player's column to the first tile in this row whose type is not 2.
		// From column 10, with columns 10 to 8 of type 2, the scan stops at 7, giving safeX 288.
		int col = tileCol;
		do {
			if (tileAt(col, tileRow) != 2) {
				safeX = (col + 2) * 32;
				safeY = (tileRow + 1) * 32;
				// Starts the exit with half a jump and switches the engine to gameState 5.
				velocityY = -(jumpVelocity >> 1);
				GameEngine.gameState = 5;
				return;
			}
			col--;
		} while (true);
	}
}
