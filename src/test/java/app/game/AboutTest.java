/*
 * Opens About from the main menu, checks that its dialog holds the JAD's MIDlet-Version as V.1.2.3
 * and ends with text 3, and closes it with the right soft key back to state 0.
 */
package app.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
  @Test
  public void aboutShowsTheVersionOfTheJad() throws Exception {
    Emulator.startAtMenu(Emulator.jad());
    Emulator.choose(6);
    Emulator.waitFor("the about dialog", () -> GameEngine.dialog != null);
    assertTrue(HelpTest.textOf(GameEngine.dialog).contains("V.1.2.3"));
    assertTrue(HelpTest.textOf(GameEngine.dialog).endsWith(GameEngine.texts[3]));
    Emulator.answer(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);
  }
}
