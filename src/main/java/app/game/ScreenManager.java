package app.game;

import javax.microedition.lcdui.Displayable;

import game.ColorBackground;

/**
 * Keeps the screen the MIDlet shows; the black background is shown while the engine starts.
 */
public final class ScreenManager {
  public static Displayable screen;

  public static Displayable startScreen = new ColorBackground();

  public static void setScreen(Displayable next) {
    screen = next;
  }
}
