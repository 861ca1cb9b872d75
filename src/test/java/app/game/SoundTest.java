/*
 * Starts the game and answers the sound question (state 21) with the left soft key, so the menu
 * music 0 plays. In the sound options (state 10), RIGHT and FIRE turn sound off, stop the music
 * and change the first option from 18 to 19, and the music stays off back at the menu. After exit
 * and restart, soundOn reads 0 even though the test set it to 1, so the setting comes from
 * storage.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundTest {
  @Test
  public void soundOnOffStartsAndStopsTheMusicAndIsKept() throws Exception {
    File jad = Emulator.jad();
    Emulator.start(jad);
    Emulator.press(Canvas.FIRE);
    Emulator.waitFor("the sound question", () -> GameScreens.currentState == 21);
    Emulator.press(Emulator.SOFT_LEFT);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);
    Emulator.waitFor("the menu music", () -> GameEngine.currentMusic == 0);

    Emulator.choose(10);
    Emulator.waitFor("the sound options", () -> GameScreens.currentState == 10);
    assertEquals(18, GameScreens.stateOptions[10][0]);
    Emulator.press(Canvas.RIGHT);
    Emulator.press(Canvas.FIRE);
    Emulator.waitFor("sound off", () -> GameData.soundOn == 0);
    assertEquals(-1, GameEngine.currentMusic);
    assertEquals(19, GameScreens.stateOptions[10][0]);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);
    Emulator.ticks(25);
    assertEquals(-1, GameEngine.currentMusic);

    Emulator.exit();
    GameData.soundOn = 1;
    Emulator.start(jad);
    assertEquals(0, GameData.soundOn);
  }
}
