/*
 * Drives option 8 of the play menu through its confirmation dialog. The right soft key cancels and
 * returns to the menu with the progress untouched. The left soft key resets the progress, scrolls
 * the intro and, on FIRE, opens the map at level 0.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
  @Test
  public void newGameAsksThenResetsTheProgressAndScrollsTheIntroToTheMap() throws Exception {
    Emulator.startAtMenu(Emulator.jad());
    // Progress is seeded so the reset shows: maxLevel 4 and one life must become 0 and 3 lives.
    GameEngine.hasSavedGame = true;
    GameData.maxLevel = 4;
    GameData.lives = 1;
    GameScreens.enterState(1);
    Emulator.choose(8);
    Emulator.answer(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);
    assertEquals(4, GameData.maxLevel);

    Emulator.choose(1);
    Emulator.waitFor("the play menu", () -> GameScreens.currentState == 1);
    Emulator.choose(8);
    Emulator.answer(Emulator.SOFT_LEFT);
    Emulator.waitFor("the intro", () -> GameScreens.currentState == 15);
    Emulator.ticks(3);
    assertEquals(0, GameData.maxLevel);
    assertEquals(3, GameData.lives);
    assertEquals("the start picture over the intro", 0x283C78, Emulator.colourAt(10, 100));
    // The intro moves by lowering scrollPos, so ten ticks later it must be smaller.
    int start = GameScreens.scrollPos;
    Emulator.ticks(10);
    assertEquals(true, GameScreens.scrollPos < start);
    Emulator.press(Canvas.FIRE);
    Emulator.waitFor("the map", () -> GameScreens.currentState == 16);
    assertEquals(0, GameScreens.selectedLevel);
  }
}
