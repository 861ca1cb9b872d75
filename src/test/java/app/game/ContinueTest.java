/*
 * Checks that Play without a saved game opens the intro, and that a saved game is found again
 * after a restart that resets memory.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest {
  @Test
  public void playGoesToTheIntroWithoutASavedGameAndContinueToTheSavedLevel() throws Exception {
    File jad = Emulator.jad();
    Emulator.startAtMenu(jad);
    Emulator.choose(1);
    Emulator.waitFor("the intro", () -> GameScreens.currentState == 15);

    // a game saved after level 3, as the end of a level saves it
    GameEngine.hasSavedGame = true;
    GameData.currentLevel = 3;
    GameData.maxLevel = 3;
    GameData.lives = 2;
    // Saving before the restart is what lets Continue show level 3 and two lives, although
    // continueAfterRestart sets them back to 0 and 3 in memory.
    GameEngine.saveProgress();
    Emulator.press(Canvas.FIRE);
    Emulator.waitFor("the map", () -> GameScreens.currentState == 16);
    Emulator.continueAfterRestart(jad);
    assertEquals(3, GameScreens.selectedLevel);
    assertEquals(2, GameData.lives);
  }
}
