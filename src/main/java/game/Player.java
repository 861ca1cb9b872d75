package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.game.Assets;
import app.game.GameData;
import app.game.GameEngine;
import app.game.ResourceLoader;
import app.game.SpriteSheet;

/**
 * The objects of a level around the player: platforms, enemies, items, the shot and the effects.
 * Each object stands on one 32 px cell of the level rows; positions are in level pixels.
 */
public final class Player {
	/** Pixels to the nearest live enemy, 0 when there is none. */
	public static int distance;
	public static int variant;
	/** Half the width of the player's frame. */
	public static int extent;
	/** Milliseconds of play, 50 a tick. */
	public static long timer;
	/** Left and top of the platform found by findPlatform. */
	public static int platformX, platformY;
	public static SpriteSheet effectSprite;
	/** A shot waiting to start, in fixed point; it starts when spawnVelX is not 0. */
	public static int spawnX, spawnY, spawnTile, spawnVelX;

	private static final String KINDS = "pmcasb";
	private static final int PLATFORM = 0, ENEMY = 1, COLLECTIBLE = 2, AMMO = 3, SHIELD = 4, BOOST = 5;
	private static final int[] ITEM_ANIMS = { 2, 0, 4, 7, 8, 9 };
	private static String[] rows;
	private static int count;
	private static int[] kind = new int[64], x = new int[64], y = new int[64], homeX = new int[64], dir = new int[64],
			order = new int[64];
	private static boolean[] alive = new boolean[64];
	private static boolean shotActive;
	private static int shotX, shotY, shotVel;
	private static int[] effectAnim = new int[8], effectX = new int[8], effectY = new int[8];
	private static long[] effectEnd = new long[8];

	public static void load(String[] levelRows) throws IOException {
		rows = levelRows;
		if (effectSprite == null) {
			effectSprite = new SpriteSheet(ResourceLoader.getInstance().loadData("obj8.aej"), 0);
		}
		reset();
	}

	/**
	 * Builds the objects from the letters of the rows, column by column; a collectible already in
	 * slotData is not placed again.
	 */
	public static void reset() {
		count = 0;
		int found = 0;
		for (int col = 0; col < rows[0].length(); col++) {
			for (int row = 0; row < rows.length; row++) {
				int k = col < rows[row].length() ? KINDS.indexOf(rows[row].charAt(col)) : -1;
				if (k < 0) {
					continue;
				}
				if (k == COLLECTIBLE && hasSlot(++found)) {
					continue;
				}
				kind[count] = k;
				x[count] = homeX[count] = col * 32;
				y[count] = row * 32;
				dir[count] = 1;
				order[count] = found;
				alive[count] = true;
				count++;
			}
		}
		shotActive = false;
		spawnVelX = 0;
		for (int i = 0; i < effectEnd.length; i++) {
			effectEnd[i] = 0;
		}
		extent = GameLogic.sprite.getWidth(0) >> 1;
		measureDistance();
	}

	private static boolean hasSlot(int k) {
		for (int i = 0; i < 3; i++) {
			if (GameLogic.slotData[GameEngine.selectedSlot * 3 + i] == k) {
				return true;
			}
		}
		return false;
	}

	public static void update() {
		timer += 50;
		if (spawnVelX != 0) {
			shotActive = true;
			shotX = spawnX;
			shotY = spawnY;
			shotVel = spawnVelX;
			spawnVelX = 0;
		}
		if (shotActive) {
			moveShot();
		}
		int left = GameLogic.playerX - 12, right = GameLogic.playerX + 12;
		int top = GameLogic.playerY - GameLogic.bodyHeight, bottom = GameLogic.playerY;
		for (int i = 0; i < count; i++) {
			if (!alive[i] || kind[i] == PLATFORM) {
				continue;
			}
			if (kind[i] == ENEMY) {
				x[i] += dir[i] * 2;
				if (Math.abs(x[i] - homeX[i]) >= 64) {
					dir[i] = -dir[i];
				}
			}
			if (right < x[i] || left >= x[i] + 32 || bottom < y[i] || top >= y[i] + 32) {
				continue;
			}
			touch(i);
		}
		measureDistance();
	}

	private static void touch(int i) {
		switch (kind[i]) {
		case ENEMY:
			if (GameLogic.shielded) {
				kill(i);
			} else if (GameLogic.invulnTimer > 0) {
				return;
			} else if (GameLogic.boosted) {
				GameLogic.boosted = false;
				GameLogic.invulnTimer = 2000;
			} else {
				GameLogic.die(1);
			}
			return;
		case COLLECTIBLE:
			GameData.score += 100;
			GameLogic.addSlot(order[i]);
			break;
		case AMMO:
			GameLogic.ammo += 5;
			break;
		case SHIELD:
			GameLogic.shielded = true;
			GameLogic.invulnTimer = 5000;
			break;
		case BOOST:
			GameLogic.pendingBoost = true;
			break;
		}
		alive[i] = false;
		GameEngine.needsRepaint = true;
	}

	private static void kill(int i) {
		alive[i] = false;
		spawnEffect(3, x[i] + 16 << 8, y[i] + 16 << 8);
		GameData.score += 50;
	}

	/**
	 * The shot ends on a wall tile, off the view, or on an enemy, which it kills.
	 */
	private static void moveShot() {
		shotX += shotVel * GameLogic.gravity >> 10;
		int px = shotX >> 8, py = shotY >> 8;
		if (px < GameEngine.cameraX || px >= GameEngine.cameraX + 352 || px >= GameEngine.levelWidth
				|| GameLogic.tileAt(px / 32, py / 32) == 3) {
			shotActive = false;
			return;
		}
		for (int i = 0; i < count; i++) {
			if (alive[i] && kind[i] == ENEMY && px >= x[i] && px < x[i] + 32 && py >= y[i] && py < y[i] + 32) {
				kill(i);
				shotActive = false;
				return;
			}
		}
	}

	private static void measureDistance() {
		distance = 0;
		for (int i = 0; i < count; i++) {
			if (alive[i] && kind[i] == ENEMY) {
				int d = Math.abs(x[i] + 16 - GameLogic.playerX);
				if (distance == 0 || d < distance) {
					distance = d;
				}
			}
		}
	}

	/**
	 * The platform (one cell wide) under the player whose top was crossed or stood on this tick,
	 * or -1.
	 */
	public static int findPlatform() {
		for (int i = 0; i < count; i++) {
			if (kind[i] == PLATFORM && GameLogic.playerX >= x[i] && GameLogic.playerX < x[i] + 32
					&& y[i] >= GameLogic.prevY && y[i] <= GameLogic.playerY) {
				platformX = x[i];
				platformY = y[i];
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shows the effect animation once at a point in fixed point.
	 */
	public static void spawnEffect(int anim, int xFixed, int yFixed) {
		int slot = 0;
		for (int i = 1; i < effectEnd.length; i++) {
			if (effectEnd[i] < effectEnd[slot]) {
				slot = i;
			}
		}
		effectAnim[slot] = anim;
		effectX[slot] = xFixed >> 8;
		effectY[slot] = yFixed >> 8;
		effectEnd[slot] = GameEngine.frameTime + effectSprite.frameCounts[anim] * 100;
	}

	public static int[] trackSpeed(int x, int y, int tx, int ty, int max) {
		return new int[] { clamp(tx - x, max), clamp(ty - y, max) };
	}

	private static int clamp(int v, int max) {
		return v > max ? max : v < -max ? -max : v;
	}

	public static void draw(Graphics g) {
		int dx = GameEngine.offsetX - GameEngine.cameraX, dy = GameEngine.offsetY;
		for (int i = 0; i < count; i++) {
			if (!alive[i]) {
				continue;
			}
			if (kind[i] == ENEMY) {
				Assets.enemySprites.drawAnimated(g, 0, timer, x[i] + 16 + dx, y[i] + 32 + dy, (byte) (dir[i] < 0 ? 1 : 0));
			} else {
				effectSprite.drawAnimated(g, ITEM_ANIMS[kind[i]], timer, x[i] + 16 + dx, y[i] + (kind[i] == PLATFORM ? 0 : 16) + dy,
						(byte) 0);
			}
		}
		if (shotActive) {
			effectSprite.drawAnimated(g, 1, timer, (shotX >> 8) + dx, (shotY >> 8) + dy, (byte) 0);
		}
		for (int i = 0; i < effectEnd.length; i++) {
			if (effectEnd[i] > GameEngine.frameTime) {
				effectSprite.drawAnimated(g, effectAnim[i],
						GameEngine.frameTime - effectEnd[i] + effectSprite.frameCounts[effectAnim[i]] * 100, effectX[i] + dx,
						effectY[i] + dy, (byte) 0);
			}
		}
	}
}
