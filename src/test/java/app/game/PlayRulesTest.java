/*
 * Steps level play by hand on the real levels. The engine is paused and the tests replay its
 * per-tick work themselves. level() enters a level, pauses, and puts the player in a 32-pixel
 * column. step() advances frameTime, then updates GameLogic and then Player. Tests set the
 * engine's held-key flags between steps and read GameLogic's fields. Some tests call
 * Emulator.resume at the end, and aShotKillsTheEnemy runs on the live engine instead.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.GameLogic;
import game.Player;
import z.playw.neenya.NeenyaMIDlet;

/**
 * The rules of level play on the real levels, stepped tick by tick while the engine is paused.
 */
public class PlayRulesTest {
  @BeforeClass
  public static void startGame() throws Exception {
    Emulator.startAtMenu(Emulator.jad());
    GameData.maxLevel = 14;
  }

  @Before
  public void fullLives() {
    GameData.lives = 3;
  }

  private static void level(int n, int column) {
    Emulator.enterLevel(n);
    Emulator.pause();
    // Centres the player in the column, in 8-bit fixed point; column 2 gives x = 2 * 32 + 16 = 80,
    // stored as 80 << 8 = 20480.
    GameLogic.playerXFixed = (column * 32 + 16) << 8;
    step(1);
  }

  /** One tick of level play, as the engine runs it. */
  private static void step(int ticks) {
    for (int i = 0; i < ticks; i++) {
      // The clock moves 50 per tick, so logic timed on frameTime keeps advancing while the engine
      // is paused.
      GameEngine.frameTime += 50;
      GameLogic.update();
      Player.update();
      // A jump press lasts one tick, while held flags stay set until the test clears them.
      GameEngine.jumpPressed = false;
    }
  }

  /**
   * Presses jump and steps until mode is 1 again, keeping the smallest playerY as the peak. The
   * loop is do-while because mode is already 1 before the jump starts.
   */
  private static int jumpPeak(boolean held) {
    GameEngine.jumpPressed = true;
    GameEngine.accelHeld = held;
    int peak = GameLogic.playerY;
    do {
      step(1);
      peak = Math.min(peak, GameLogic.playerY);
    } while (GameLogic.mode != 1);
    GameEngine.accelHeld = false;
    return peak;
  }

  @Test
  public void holdingUpJumpsHigher() {
    level(0, 2);
    int tapped = jumpPeak(false);
    int held = jumpPeak(true);
    // Both jumps land back at y 224. A tap must rise more than 32 pixels, and a held jump must
    // rise 16 pixels more than a tap.
    assertEquals(224, GameLogic.playerY);
    assertTrue(tapped < 224 - 32);
    assertTrue(held < tapped - 16);
  }

  @Test
  public void platformCarriesThePlayerUntilHeWalksOffIt() {
    level(2, 7);
    // From x 250 on level 2, a held jump ends in mode 2, which the asserts pin at y 160 for five
    // more ticks.
    GameLogic.playerXFixed = 250 << 8;
    step(1);
    GameEngine.jumpPressed = true;
    GameEngine.accelHeld = true;
    for (int i = 0; i < 40 && GameLogic.mode != 2; i++) {
      step(1);
    }
    GameEngine.accelHeld = false;
    assertEquals(2, GameLogic.mode);
    assertEquals(160, GameLogic.playerY);
    step(5);
    assertEquals(160, GameLogic.playerY);
    // Walking right until he drops back to the floor (mode 1, y 224) must take him past x 352, the
    // left edge of column 11.
    GameEngine.rightHeld = true;
    for (int i = 0; i < 60 && !(GameLogic.mode == 1 && GameLogic.playerY == 224); i++) {
      step(1);
    }
    GameEngine.rightHeld = false;
    assertEquals(224, GameLogic.playerY);
    assertTrue(GameLogic.playerX >= 11 * 32);
  }

  private static int slide(int n, int column) {
    level(n, column);
    GameEngine.rightHeld = true;
    step(12);
    GameEngine.rightHeld = false;
    int from = GameLogic.playerX;
    step(30);
    return GameLogic.playerX - from;
  }

  @Test
  public void iceKeepsThePlayerSliding() {
    int ground = slide(3, 1);
    // Two start columns on the same level are compared: the drift after releasing RIGHT must be
    // over three times longer from column 10 than from column 1.
    int ice = slide(3, 10);
    assertTrue(ground + " on the ground, " + ice + " on ice", ice > ground * 3);
  }

  @Test
  public void aWallEnteredWhileRisingBouncesThePlayerBack() {
    // Sets up a rising jump by hand, with velocityY -500 and velocityX 1300 at x 316. Within two
    // ticks the horizontal velocity must turn negative and x must sit at 319.
    level(0, 9);
    GameLogic.playerXFixed = 316 << 8;
    GameLogic.playerYFixed = 210 << 8;
    GameLogic.mode = 0;
    GameLogic.state = 0;
    GameLogic.velocityY = -500;
    GameLogic.velocityX = 1300;
    step(2);
    assertTrue(GameLogic.velocityX < 0);
    assertEquals(319, GameLogic.playerX);
  }

  private static void runUntil(java.util.function.BooleanSupplier done, int ticks) {
    GameEngine.rightHeld = true;
    for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
      step(1);
    }
    GameEngine.rightHeld = false;
  }

  @Test
  public void aPitCostsALifeAndRestartsTheLevel() {
    level(0, 13);
    // Running right from column 13 reaches state 6. Lives then drop from 3 to 2 within 60 ticks,
    // and the player restarts at x 20.
    runUntil(() -> GameLogic.state == 6, 40);
    assertEquals(6, GameLogic.state);
    for (int i = 0; i < 60 && GameData.lives == 3; i++) {
      step(1);
    }
    assertEquals(2, GameData.lives);
    assertEquals(20, GameLogic.playerX);
    Emulator.resume();
  }

  @Test
  public void enemyTouchKnocksThePlayerOut() {
    level(1, 8);
    int score = GameData.score;
    runUntil(() -> GameLogic.state == 6, 40);
    assertEquals(6, GameLogic.state);
    assertEquals(score, GameData.score);
    Emulator.resume();
  }

  @Test
  public void shieldedPlayerKillsTheEnemyHeTouches() {
    level(4, 4);
    int score = GameData.score;
    runUntil(() -> GameLogic.shielded, 20);
    runUntil(() -> GameData.score > score, 40);
    assertEquals(score + 50, GameData.score);
    assertEquals(3, GameData.lives);
    assertTrue(GameLogic.state != 6);
    Emulator.resume();
  }

  @Test
  public void boostSavesFromOneTouchThenBlinks() {
    level(5, 4);
    runUntil(() -> GameLogic.boosted, 20);
    assertTrue(GameLogic.boosted);
    runUntil(() -> !GameLogic.boosted, 60);
    assertFalse(GameLogic.boosted);
    assertTrue(GameLogic.invulnTimer > 0);
    assertTrue(GameLogic.state != 6);
    Emulator.resume();
  }

  /** Whether the row of the picture through level pixel y shows the red of the kill effect. */
  private static boolean effectShown(int y) {
    javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(352, 416);
    NeenyaMIDlet.engine.paint(screen.getGraphics());
    int[] row = new int[352];
    // The level row y maps to screen row y + offsetY of the full 352 by 416 paint.
    screen.getRGB(row, 0, 352, 0, y + GameEngine.offsetY, 352, 1);
    for (int i = 0; i < row.length; i++) {
      if (row[i] == 0xFFDC3C3C) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void anEffectEndsOnTimeWhenThePlayerLands() {
    level(6, 4);
    runUntil(() -> GameLogic.ammo == 5, 20);
    int score = GameData.score;
    GameEngine.fireHeld = true;
    for (int i = 0; i < 40 && GameData.score == score; i++) {
      step(1);
    }
    GameEngine.fireHeld = false;
    assertEquals(score + 50, GameData.score);
    assertTrue(effectShown(208));
    // Lifts the player 64 pixels and forces a fall with no sideways speed (mode 0, state 1), then
    // steps until he lands in mode 1.
    GameLogic.playerYFixed -= 64 << 8;
    GameLogic.velocityX = 0;
    GameLogic.mode = 0;
    GameLogic.state = 1;
    for (int i = 0; i < 40 && GameLogic.mode != 1; i++) {
      step(1);
    }
    assertEquals(1, GameLogic.mode);
    // Two ticks per frame of effect animation 3 are allowed before row 208 must lose the red.
    step(Player.effectSprite.frameCounts[3] * 2);
    assertFalse(effectShown(208));
    Emulator.resume();
  }

  @Test
  public void aShotKillsTheEnemy() {
    level(6, 5);
    // Resumes at once, so the rest uses real ticks and key presses. A single FIRE press scores 50
    // and spends ammo from 5 to 4.
    Emulator.resume();
    Emulator.holdUntil(javax.microedition.lcdui.Canvas.RIGHT, "the ammo", () -> GameLogic.ammo == 5);
    Emulator.ticks(4);
    int score = GameData.score;
    Emulator.press(javax.microedition.lcdui.Canvas.FIRE);
    Emulator.waitFor("the enemy shot", () -> GameData.score == score + 50);
    assertEquals(4, GameLogic.ammo);
    assertTrue(GameLogic.state != 6);
  }
}
