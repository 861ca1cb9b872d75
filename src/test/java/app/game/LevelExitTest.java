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
    Emulator.hold(Canvas.RIGHT);
    Emulator.waitFor("the exit sequence", () -> GameEngine.gameState == 5);
    Emulator.release(Canvas.RIGHT);
    Emulator.waitFor("the map", () -> GameEngine.gameState == 2 && GameScreens.currentState == 16);
    assertEquals(1, GameScreens.selectedLevel);
    assertEquals(1, GameData.maxLevel);
    assertEquals(500, GameData.score);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.choose(7);
    Emulator.waitFor("the end", () -> GameEngine.gameState == 4);

    GameData.maxLevel = 0;
    GameData.currentLevel = 0;
    Emulator.startAtMenu(jad);
    Emulator.choose(1);
    Emulator.waitFor("the play menu", () -> GameScreens.currentState == 1);
    Emulator.choose(9);
    Emulator.waitFor("the map", () -> GameScreens.currentState == 16);
    assertEquals(1, GameScreens.selectedLevel);
    assertEquals(1, GameData.maxLevel);
  }
}
