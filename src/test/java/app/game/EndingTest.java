/*
 * Runs right from column 149 of the last level, index 14, until the ending state 20, then checks
 * the painted colour at one point, that the ending scrolls, and that the right soft key returns to
 * the menu with the saved game cleared.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndingTest {
  @Test
  public void afterTheLastLevelTheEndingScrollsToTheMenu() throws Exception {
    Emulator.startAtMenu(Emulator.jad());
    GameData.maxLevel = 14;
    Emulator.enterLevel(14);
    Emulator.placeAt(149);
    Emulator.holdUntil(Canvas.RIGHT, "the ending", () -> GameScreens.currentState == 20);
    int start = GameScreens.scrollAccum;
    assertEquals("the final picture over the ending", 0x783C28, Emulator.colourAt(10, 100));
    Emulator.ticks(5);
    assertTrue(GameScreens.scrollAccum > start);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);
    assertFalse(GameEngine.hasSavedGame);
  }
}
