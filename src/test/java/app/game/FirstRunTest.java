/*
 * Checks that the first start asks for the language, state 22, then the sound question, state 21,
 * and that a second start on the same record store skips the language.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FirstRunTest {
  @Test
  public void languageAndSoundAreAskedThenASecondStartSkipsTheLanguage() throws Exception {
    File jad = Emulator.jad();
    Emulator.start(jad);
    assertEquals(22, GameScreens.currentState);
    // Two downs move the cursor to entry 2, which selects language 2 and its German texts.
    Emulator.press(Canvas.DOWN);
    Emulator.press(Canvas.DOWN);
    assertEquals(2, GameScreens.cursor);
    Emulator.press(Canvas.FIRE);
    Emulator.waitFor("the sound question", () -> GameScreens.currentState == 21);
    assertEquals(2, GameData.language);
    assertEquals("Spielen", GameEngine.texts[28]);
    Emulator.press(Emulator.SOFT_LEFT);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);
    assertEquals(1, GameData.soundOn);

    Emulator.exit();
    // Cleared in memory so the language seen after the restart can only come from what was saved.
    GameData.language = 0;
    Emulator.start(jad);
    Emulator.waitFor("the sound question", () -> GameScreens.currentState == 21);
    assertEquals(2, GameData.language);
    assertEquals("Spielen", GameEngine.texts[28]);
  }
}
