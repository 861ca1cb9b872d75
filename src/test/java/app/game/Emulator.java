package app.game;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;


import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import z.playw.neenya.NeenyaMIDlet;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window and plays keys on the engine.
 */
final class Emulator {
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;

  private static File home;

  private Emulator() {
  }

  /** Writes a JAD with the MIDlet and the given "name: value" properties. */
  static File jad(String... properties) throws IOException {
    File file = File.createTempFile("test", ".jad");
    file.deleteOnExit();
    try (FileWriter out = new FileWriter(file)) {
      out.write("MIDlet-Name: Neenya\nMIDlet-Version: 1.2.3\nMIDlet-Vendor: test\n"
          + "MIDlet-1: Neenya, , z.playw.neenya.NeenyaMIDlet\n");
      for (String p : properties) {
        out.write(p + "\n");
      }
    }
    return file;
  }

  /**
   * Starts the MIDlet and waits for its first screen. Record stores are files in a folder of this
   * test run, so that a second start in the same run finds what the first one saved.
   */
  static void start(File jad) throws IOException {
    if (home == null) {
      home = File.createTempFile("home", "");
      home.delete();
      home.mkdirs();
      System.setProperty("user.home", home.getPath());
    }
    NeenyaMIDlet.engine = null;
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad",
        jad.getPath(), "z.playw.neenya.NeenyaMIDlet"});
    waitFor("the engine runs", () -> NeenyaMIDlet.engine != null && GameEngine.gameState == 2
        && GameEngine.texts != null);
  }

  /** Starts as a user who chooses English (on the first start) and no sound: the main menu is shown. */
  static void startAtMenu(File jad) throws IOException {
    start(jad);
    ticks(3);
    if (GameScreens.currentState == 22) {
      press(Canvas.FIRE);
    }
    waitFor("the sound question", () -> GameScreens.currentState == 21);
    press(SOFT_RIGHT);
    waitFor("the main menu", () -> GameScreens.currentState == 0);
  }

  /** Exit from the main menu: the MIDlet ends. */
  static void exit() {
    choose(7);
    waitFor("the end", () -> GameEngine.gameState == 4);
  }

  /**
   * From the map: back, exit, a new start (what the program held in memory forgotten), then Play and
   * Continue, which shows the map of the saved game.
   */
  static void continueAfterRestart(File jad) throws IOException {
    press(SOFT_RIGHT);
    exit();
    GameData.maxLevel = 0;
    GameData.currentLevel = 0;
    GameData.lives = 3;
    startAtMenu(jad);
    choose(1);
    waitFor("the play menu", () -> GameScreens.currentState == 1);
    choose(9);
    waitFor("the map", () -> GameScreens.currentState == 16);
  }

  /** Stops the engine's ticks (as a paused MIDlet) until resume(). */
  static void pause() {
    GameEngine.paused = true;
    ticks(2);
  }

  static void resume() {
    GameEngine.paused = false;
  }

  /** Goes from the map into a level, as select on the map does, and waits for the player to land. */
  static void enterLevel(int level) {
    pause();
    GameEngine.openMenu();
    GameScreens.selectedLevel = level;
    GameScreens.enterState(17);
    resume();
    waitFor("level " + level, () -> GameEngine.gameState == 3 && !GameEngine.stateChanged
        && GameData.currentLevel == level && game.GameLogic.mode == 1 && game.GameLogic.playerY == 224);
  }

  /** Puts the player on the ground of a column while the engine is paused. */
  static void placeAt(int column) {
    pause();
    game.GameLogic.playerXFixed = (column * 32 + 16) << 8;
    game.GameLogic.playerX = column * 32 + 16;
    game.GameLogic.velocityX = 0;
    resume();
    ticks(2);
  }

  /** The colour (0xRRGGBB) of a point of the screen as the engine paints it. */
  static int colourAt(int x, int y) {
    pause();
    Image screen = Image.createImage(352, 416);
    NeenyaMIDlet.engine.paint(screen.getGraphics());
    resume();
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, x, y, 1, 1);
    return pixel[0] & 0xFFFFFF;
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (menu state "
            + GameScreens.currentState + ", game state " + GameEngine.gameState + ")");
      }
      sleep(10);
    }
  }

  /** Waits for the engine (or an open dialog) to run some ticks. */
  static void ticks(int n) {
    sleep(60L * n);
  }

  static int code(int key) {
    return key < 0 ? key : NeenyaMIDlet.engine.getKeyCode(key);
  }

  /**
   * Presses a game action (Canvas.UP ...) or a soft key (negative code), waits for the engine (or
   * an open dialog) to take it, and releases it.
   */
  static void press(int key) {
    NeenyaMIDlet.engine.keyPressed(code(key));
    waitFor("the key to be taken", () -> GameEngine.pendingKeys == 0);
    ticks(2);
    NeenyaMIDlet.engine.keyReleased(code(key));
    ticks(1);
  }

  /** Holds a key until something happens. */
  static void holdUntil(int key, String what, BooleanSupplier until) {
    hold(key);
    waitFor(what, until);
    release(key);
  }

  static void hold(int key) {
    NeenyaMIDlet.engine.keyPressed(code(key));
  }

  static void release(int key) {
    NeenyaMIDlet.engine.keyReleased(code(key));
  }

  /** Moves the main-menu cursor to the entry that leads to a state and selects it. */
  static void choose(int state) {
    for (int i = 0; i < 10 && GameScreens.stateOptions[GameScreens.currentState][GameScreens.cursor] != state; i++) {
      press(Canvas.RIGHT);
    }
    press(Canvas.FIRE);
  }

  /** Waits for a dialog and answers it with a key. */
  static Dialog answer(int key) {
    waitFor("a dialog", () -> GameEngine.dialog != null);
    Dialog shown = GameEngine.dialog;
    ticks(2);
    press(key);
    waitFor("the dialog to close", () -> GameEngine.dialog != shown);
    return shown;
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
