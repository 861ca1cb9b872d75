package app.game;

/**
 * Sprite sheets shared by the menus and level play.
 */
public final class Assets {
  public static SpriteSheet mainSprites;

  public static SpriteSheet extraSprites;

  public static SpriteSheet enemySprites;

  public static SpriteSheet maskSprites;
}
