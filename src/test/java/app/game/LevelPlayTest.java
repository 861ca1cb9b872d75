/*
 * Enters the first level from the map and drives the player with held keys: running picks up the
 * gem once, crouching lowers the body height, and ammo taken on the way allows one shot.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import game.GameLogic;

public class LevelPlayTest {
  @Test
  public void playerRunsCrouchesCollectsAndFires() throws Exception {
    Emulator.startAtMenu(Emulator.jad());
    GameData.maxLevel = 14;
    GameScreens.enterState(16);
    Emulator.press(Canvas.FIRE);
    Emulator.waitFor("the loading screen", () -> GameScreens.currentState == 17);
    Emulator.waitFor("the player on the ground", () -> GameEngine.gameState == 3 && !GameEngine.stateChanged
        && GameLogic.mode == 1 && GameLogic.playerY == 224);
    // The player starts at x 20 on the ground row, y 224, which is seven cells of 32.
    assertEquals(20, GameLogic.playerX);
    assertEquals(224, GameLogic.playerY);

    // run right over the gem of column 6: it counts once for the level's rating
    Emulator.holdUntil(Canvas.RIGHT, "the gem", () -> GameData.getLevelRating(0) == 1);
    assertEquals(100, GameData.score);
    Emulator.holdUntil(Canvas.LEFT, "running left", () -> GameLogic.facingLeft && GameLogic.playerX < 150);
    // Crouching shows as state 9 with bodyHeight 22; releasing the key brings it back to 32.
    Emulator.holdUntil(Canvas.DOWN, "crouching", () -> GameLogic.state == 9 && GameLogic.bodyHeight == 22);
    Emulator.waitFor("standing", () -> GameLogic.bodyHeight == 32);
    // Running over column 6 again must leave both rating and score unchanged.
    Emulator.placeAt(4);
    Emulator.holdUntil(Canvas.RIGHT, "past the gem's column", () -> GameLogic.playerX > 7 * 32);
    assertEquals(1, GameData.getLevelRating(0));
    assertEquals(100, GameData.score);

    // ammo of column 26, then one shot
    Emulator.placeAt(24);
    Emulator.holdUntil(Canvas.RIGHT, "the ammo", () -> GameLogic.ammo == 5);
    Emulator.press(Canvas.FIRE);
    Emulator.waitFor("a shot", () -> GameLogic.ammo == 4);
    assertTrue(GameData.lives == 3);
  }
}
