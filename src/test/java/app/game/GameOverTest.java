/*
 * Loses the last life on the first level, then checks that the game-over dialog uses the engine's
 * own fill and border colours, that answering it restores the fill and clears the saved game, and
 * that Play then starts anew with three lives and maxLevel 0.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import game.GameLogic;

public class GameOverTest {
  @Test
  public void theLastLifeLostShowsGameOverInSwappedColoursThenTheMenu() throws Exception {
    Emulator.startAtMenu(Emulator.jad());
    int normalFill = Dialog.fillColor;
    GameData.maxLevel = 3;
    Emulator.enterLevel(0);
    // Set once inside the level so that the fall, state 6, costs the only life and lives ends at
    // 0.
    GameData.lives = 1;
    Emulator.placeAt(13);
    Emulator.holdUntil(Canvas.RIGHT, "the fall", () -> GameLogic.state == 6);
    Emulator.waitFor("game over", () -> GameEngine.dialog != null);
    assertEquals(GameEngine.gameOverFill, Dialog.fillColor);
    assertEquals(Dialog.borderColor, GameEngine.gameOverBorder);
    assertEquals(0, GameData.lives);
    Emulator.answer(Canvas.FIRE);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0 && GameEngine.gameState == 2);
    assertEquals(normalFill, Dialog.fillColor);
    assertFalse(GameEngine.hasSavedGame);

    Emulator.choose(1);
    Emulator.waitFor("a new game's intro", () -> GameScreens.currentState == 15);
    Emulator.ticks(3);
    assertEquals(3, GameData.lives);
    assertEquals(0, GameData.maxLevel);
  }
}
