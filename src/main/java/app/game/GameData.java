package app.game;

import java.io.IOException;

import game.GameLogic;

/**
 * Settings and the progress of the current game.
 */
public final class GameData {
  public static int soundOn = 1;

  /**
   * Time scale of the scrolls: 1024 is normal speed.
   */
  public static int frameDelta = 1024;

  public static int maxLevel;

  public static int score;

  public static int lives = 3;

  public static int currentLevel;

  public static int language;

  public static long playTime;

  public static SpriteSheet playerSprites;

  public static int playerWidth;

  public static int playerHeight;

  public static int maxRating = 3;

  /**
   * The collectibles found in the level.
   */
  public static int getLevelRating(int level) {
    return GameLogic.countFilledSlots(level);
  }

  public static void loadPlayerSprites() throws IOException {
    GameLogic.loadSprite();
    playerSprites = GameLogic.sprite;
    playerWidth = playerSprites.getWidth(0);
    playerHeight = playerSprites.getHeight(0);
  }
}
