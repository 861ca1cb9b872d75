/*
 * Checks that a paused MIDlet keeps the map and its selected level, and that Exit from the main
 * menu ends the MIDlet thread with game state 4.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import z.playw.neenya.NeenyaMIDlet;

public class ExitAndPauseTest {
  @Test
  public void pauseKeepsTheMapAndExitEndsTheMidlet() throws Exception {
    Emulator.startAtMenu(Emulator.jad());
    GameData.maxLevel = 1;
    GameScreens.enterState(16);
    // maxLevel 1 unlocks level 1 so right can select it; the check after resuming expects that
    // choice kept.
    Emulator.press(Canvas.RIGHT);
    NeenyaMIDlet.instance.pauseApp();
    // Five ticks later frameTime must not have moved, showing that no engine tick ran while
    // paused.
    long frozen = GameEngine.frameTime;
    Emulator.ticks(5);
    assertEquals(frozen, GameEngine.frameTime);
    NeenyaMIDlet.instance.startApp();
    Emulator.waitFor("ticks again", () -> GameEngine.frameTime != frozen);
    assertEquals(16, GameScreens.currentState);
    assertEquals(1, GameScreens.selectedLevel);

    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);
    Emulator.choose(7);
    Emulator.waitFor("the MIDlet to end", () -> !NeenyaMIDlet.instance.thread.isAlive());
    assertTrue(GameEngine.gameState == 4);
  }
}
