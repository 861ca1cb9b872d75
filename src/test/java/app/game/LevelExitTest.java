/*
 * Runs the first level from column 33 to its exit sequence, game state 5, then checks that the map
 * selects and unlocks level 1 with score 500, and that a restart through Continue keeps both.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelExitTest {
  @Test
  public void theExitUnlocksTheNextLevelAndContinueReturnsThereAfterARestart() throws Exception {
    File jad = Emulator.jad();
    Emulator.startAtMenu(jad);
    Emulator.enterLevel(0);
    Emulator.placeAt(33);
    Emulator.holdUntil(Canvas.RIGHT, "the exit sequence", () -> GameEngine.gameState == 5);
    Emulator.waitFor("the map", () -> GameEngine.gameState == 2 && GameScreens.currentState == 16);
    assertEquals(1, GameScreens.selectedLevel);
    assertEquals(1, GameData.maxLevel);
    assertEquals(500, GameData.score);
    Emulator.continueAfterRestart(jad);
    assertEquals(1, GameScreens.selectedLevel);
    assertEquals(1, GameData.maxLevel);
  }
}
