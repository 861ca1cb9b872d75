/*
 * Checks that left and right move the map cursor only over unlocked levels and that select opens
 * the loading state 17 for the chosen level.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import game.GameLogic;

public class LevelMapTest {
  @Test
  public void cursorStaysOnUnlockedLevelsAndSelectLoads() throws Exception {
    Emulator.startAtMenu(Emulator.jad());
    GameData.maxLevel = 2;
    // Two of level 1's three slot entries are filled, which the rating check below expects to give
    // 2.
    GameLogic.slotData[1 * 3] = 1;
    GameLogic.slotData[1 * 3 + 1] = 3;
    GameScreens.selectedLevel = 0;
    GameScreens.enterState(16);
    // Three presses from level 0 with maxLevel 2 end on 2: the third press cannot go past the last
    // unlocked level.
    Emulator.press(Canvas.RIGHT);
    Emulator.press(Canvas.RIGHT);
    Emulator.press(Canvas.RIGHT);
    assertEquals(2, GameScreens.selectedLevel);
    Emulator.press(Canvas.LEFT);
    assertEquals(1, GameScreens.selectedLevel);
    assertEquals(2, GameData.getLevelRating(1));
    GameScreens.draw(Image.createImage(352, 416).getGraphics());
    Emulator.press(Canvas.LEFT);
    Emulator.press(Canvas.LEFT);
    assertEquals(0, GameScreens.selectedLevel);

    Emulator.press(Canvas.RIGHT);
    Emulator.press(Canvas.FIRE);
    Emulator.waitFor("the loading screen", () -> GameScreens.currentState == 17);
    Emulator.waitFor("level 2", () -> GameEngine.gameState == 3 && !GameEngine.stateChanged);
    assertEquals(1, GameData.currentLevel);
  }
}
