/*
 * Runs the whole game as a 50 ms loop on the thread that calls start(). Each tick moves buffered
 * key presses into flags, advances the menus, level play or exit sequence according to gameState,
 * switches music and repaints at once. keyPressed buffers presses in pendingKeys under a lock,
 * while the held flags for level play are set directly. Levels come from text maps read into
 * tileMap, texts from language files, and settings and progress live in two record stores through
 * NetRequest. Most state is static and shared with GameScreens, GameLogic, Player and Dialog.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

import game.GameLogic;
import game.Player;
import z.playw.neenya.NeenyaMIDlet;

/**
 * The game canvas and its loop: one tick each 50 ms on the MIDlet's thread, for the menus
 * (GameScreens), level play and the exit sequence. It owns the keys, the music, the texts and the
 * saved settings and progress.
 */
public final class GameEngine extends Canvas {
  /**
   * While true the loop keeps running but skips every tick.
   */
  public static boolean paused;

  public static boolean needsRepaint;

  public static boolean hasSavedGame;

  public static Dialog dialog;

  public static String[] texts;

  /**
   * 2 menus, 3 level play, 4 the end of the MIDlet, 5 the exit sequence of a level.
   */
  public static int gameState;

  public static int startLevel;

  /**
   * While true in state 3, the next tick loads the map instead of playing, and paint skips the
   * level.
   */
  public static boolean stateChanged;

  /**
   * Milliseconds of ticks since the last track started; a new track waits for 1000.
   */
  public static long musicDelay;

  public static int currentMusic = -1;

  public static boolean soundAsked;

  public static String[] languageFiles = { "en.txt", "fr.txt", "de.txt", "it.txt", "es.txt" };

  public static GameFont textFont;

  public static GameFont menuFont;

  public static long frameTime;

  public static int cameraX;

  public static int offsetX;

  /**
   * The map's 8 rows of 32 pixels start 80 pixels down the screen.
   */
  public static int offsetY = 80;

  public static int mapWidth;

  public static byte[] tileMap;

  /**
   * Type of each tile: 0 air, 1 ground, 2 exit, 3 wall, 4 ice.
   */
  public static byte[] tileTypes = { 0, 1, 2, 3, 4 };

  public static boolean locked;

  /**
   * The game-over dialog's colours: the normal colours of Dialog swapped.
   */
  public static int gameOverFill = Dialog.borderColor;

  public static int gameOverBorder = Dialog.fillColor;

  public static int levelWidth;

  public static boolean rightHeld;

  public static boolean leftHeld;

  public static boolean accelHeld;

  public static boolean jumpPressed;

  public static boolean steerHeld;

  public static boolean fireHeld;

  public static int selectedSlot;

  public static boolean keySelect;

  public static boolean keyBack;

  public static boolean keyNext;

  public static boolean keyPrev;

  /** Presses since the last takeKeys(): 1 select, 2 back, 4 next, 8 prev, 16 jump. */
  static int pendingKeys;

  /**
   * A character's index here is its tile number, '.' 0 up to '~' 4; any other character reads as
   * 0.
   */
  private static final String TILE_CHARS = ".=E#~";

  /**
   * True when no settings record exists, which sends the first menu state to the language choice.
   */
  private static boolean firstRun;

  private static javax.microedition.media.Player music;

  private static SpriteSheet tileSprites;

  public GameEngine() {
    setFullScreenMode(true);
    textFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
    menuFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0);
  }

  /**
   * Runs the game until gameState is 4.
   */
  public void start() {
    loadSaved();
    loadLanguage(languageFiles[GameData.language]);
    NetRequest.onlineEnabled = NeenyaMIDlet.instance.getAppProperty("zedurl0") != null;
    NetRequest.serialCode = NeenyaMIDlet.instance.getAppProperty("zedserial");
    NetRequest.buyEnabled = NeenyaMIDlet.instance.getAppProperty("zedurl1") != null && NetRequest.serialCode != null;
    GameScreens.resetMenuTables();
    GameScreens.enterState(22);
    gameState = 2;
    while (gameState != 4) {
      long tickStart = System.currentTimeMillis();
      if (!paused)
        tick(); 
      // Sleeps what is left of the 50 ms frame, at least 1 ms even when a tick overran; a 38 ms
      // tick sleeps 12.
      long rest = 50L - (System.currentTimeMillis() - tickStart);
      try {
        Thread.sleep(rest > 1L ? rest : 1L);
      } catch (InterruptedException e) {}
    } 
    stopSound();
  }

  private void tick() {
    frameTime = System.currentTimeMillis();
    takeKeys();
    if (gameState == 2) {
      // On a first run state 22 is handled here: keys move a cursor over its options and select
      // enters the chosen one.
      if (firstRun && GameScreens.currentState == 22) {
        chooseLanguage();
      } else {
        GameScreens.updateState();
      } 
    } 
    if (gameState == 3) {
      // The level is loaded on the tick after the state changes, and play begins on the following
      // one.
      if (stateChanged) {
        startLevelPlay();
      } else {
        playLevel();
      } 
    } else if (gameState == 5) {
      locked = true;
      GameLogic.updateExit();
    } 
    playMusic();
    repaint();
    serviceRepaints();
  }

  private static void chooseLanguage() {
    int count = GameScreens.stateOptions[22].length;
    // The cursor wraps: with 5 options, next from 4 gives 0 and prev from 0 gives (0 + 5 - 1) % 5
    // = 4.
    if (keyNext)
      GameScreens.cursor = (GameScreens.cursor + 1) % count; 
    if (keyPrev)
      GameScreens.cursor = (GameScreens.cursor + count - 1) % count; 
    if (keySelect)
      GameScreens.enterState(GameScreens.stateOptions[22][GameScreens.cursor]); 
  }

  private static void startLevelPlay() {
    try {
      String[] rows = split(new String(ResourceLoader.getInstance().loadData("l" + startLevel + ".txt"), "UTF-8"));
      mapWidth = rows[0].length();
      levelWidth = mapWidth * 32;
      // Every map has 8 rows and its width is the length of the first row; each tile is 32 pixels,
      // so 40 columns make a 1280 pixel level.
      tileMap = new byte[mapWidth * 8];
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < mapWidth; col++) {
          int tile = TILE_CHARS.indexOf(rows[row].charAt(col));
          tileMap[col + row * mapWidth] = (byte)(tile < 0 ? 0 : tile);
        } 
      } 
      selectedSlot = GameData.currentLevel = startLevel;
      hasSavedGame = true;
      GameScreens.unloadUnusedResources(50);
      if (tileSprites == null)
        tileSprites = new SpriteSheet(ResourceLoader.getInstance().loadData("ts5.aej"), 0); 
      if (Assets.enemySprites == null)
        Assets.enemySprites = new SpriteSheet(ResourceLoader.getInstance().loadData("en.aej"), 0); 
      GameLogic.loadSprite();
      Player.load(rows);
    } catch (Exception e) {
      e.printStackTrace();
    } 
    GameLogic.playerXFixed = GameLogic.startPosition;
    // Positions are fixed point with 8 fraction bits: 5120 >> 8 is pixel row 20.
    GameLogic.playerYFixed = 5120;
    GameLogic.playerX = GameLogic.playerXFixed >> 8;
    GameLogic.playerY = GameLogic.playerYFixed >> 8;
    GameLogic.mode = 1;
    GameLogic.state = 2;
    GameLogic.velocityX = GameLogic.velocityY = 0;
    GameLogic.invulnTimer = 0;
    GameLogic.shielded = GameLogic.boosted = GameLogic.pendingBoost = false;
    GameLogic.bodyHeight = 32;
    resetView();
    locked = false;
    stateChanged = false;
  }

  private static void playLevel() {
    GameLogic.update();
    Player.update();
    // Play time counts ticks of 50 ms each, not the clock.
    GameData.playTime += 50L;
    // The player is kept 117 pixels from the left edge, clamped to the level. The upper clamp
    // comes first, so a level narrower than 352 pixels, say 320, goes to -32 and then to 0.
    cameraX = GameLogic.playerX - 117;
    if (cameraX > levelWidth - 352)
      cameraX = levelWidth - 352; 
    if (cameraX < 0)
      cameraX = 0; 
    // Tile type 2 is the exit, so reaching it in mode 1 starts the exit sequence.
    if (gameState == 3 && GameLogic.mode == 1 && GameLogic.tileType == 2)
      GameLogic.startExit(); 
  }

  public void paint(Graphics g) {
    if (gameState == 2) {
      GameScreens.draw(g);
    } else if ((gameState == 3 || gameState == 5) && !stateChanged) {
      // The level is not drawn until startLevelPlay has loaded it.
      paintLevel(g);
    } 
    // An open dialog is drawn over any state.
    if (dialog != null)
      dialog.paint(g); 
  }

  private static void paintLevel(Graphics g) {
    g.setClip(0, 0, 352, 416);
    g.setColor(0x1E2A50);
    g.fillRect(0, 0, 352, 416);
    // Only the columns in view are drawn: with cameraX 40 that is 40 / 32 = 1 to 392 / 32 = 12,
    // never past the map's last column.
    for (int col = cameraX / 32; col <= (cameraX + 352) / 32 && col < mapWidth; col++) {
      for (int row = 0; row < 8; row++) {
        int tile = tileMap[col + row * mapWidth];
        // Tile 0 is air and draws nothing; other tiles use their number as the sprite frame.
        if (tile != 0)
          tileSprites.draw(g, tile, col * 32 - cameraX + offsetX, row * 32 + offsetY, (byte)0); 
      } 
    } 
    Player.draw(g);
    GameLogic.render(g);
    textFont.drawString(g, "x" + GameData.lives, 6, 6, 20);
    textFont.drawString(g, "" + GameData.score, 346, 6, 24);
    int found = GameData.getLevelRating(selectedSlot);
    // The centre line shows the ammo and the collectibles found against the maximum rating.
    textFont.drawString(g, "* " + GameLogic.ammo + "    " + found + "-" + GameData.maxRating, 176, 6, 17);
  }

  /**
   * Moves the presses since the last call into keySelect .. jumpPressed. A press that comes while
   * a tick runs waits for the next one instead of being cleared unseen.
   */
  static synchronized void takeKeys() {
    keySelect = (pendingKeys & 1) != 0;
    keyBack = (pendingKeys & 2) != 0;
    keyNext = (pendingKeys & 4) != 0;
    keyPrev = (pendingKeys & 8) != 0;
    jumpPressed = (pendingKeys & 16) != 0;
    // Cleared under the same lock as press(), so a press between the reads and the reset cannot be
    // lost.
    pendingKeys = 0;
  }

  private static synchronized void press(int keys) {
    pendingKeys |= keys;
  }

  protected void keyPressed(int keyCode) {
    // Codes -6 and -7 are checked before game actions and only raise select and back; they set no
    // held flag.
    if (keyCode == -6) {
      press(1);
      return;
    } 
    if (keyCode == -7) {
      press(2);
      return;
    } 
    switch (getGameAction(keyCode)) {
      case LEFT:
        leftHeld = true;
        press(8);
        break;
      case RIGHT:
        rightHeld = true;
        press(4);
        break;
      case UP:
        accelHeld = true;
        // Up both jumps and moves a menu cursor back; down and right move it forward, and fire
        // selects.
        press(8 | 16);
        break;
      case DOWN:
        steerHeld = true;
        press(4);
        break;
      case FIRE:
        fireHeld = true;
        press(1);
        break;
    } 
  }

  protected void keyReleased(int keyCode) {
    // Codes -6 and -7 hold nothing, so their release is ignored.
    if (keyCode == -6 || keyCode == -7)
      return; 
    switch (getGameAction(keyCode)) {
      case LEFT:
        leftHeld = false;
        break;
      case RIGHT:
        rightHeld = false;
        break;
      case UP:
        accelHeld = false;
        break;
      case DOWN:
        steerHeld = false;
        break;
      case FIRE:
        fireHeld = false;
        break;
    } 
  }

  /**
   * Reads the texts of a language file: one a line, "\n" written as backslash-n; the network
   * messages follow a line "--".
   */
  public static void loadLanguage(String name) {
    try {
      String[] lines = split(new String(ResourceLoader.getInstance().loadData(name), "UTF-8"));
      int divider = 0;
      // Texts end at the first line that is exactly "--": lines a, b, --, c give two texts and one
      // message.
      while (!lines[divider].equals("--"))
        divider++; 
      texts = new String[divider];
      GameScreens.messages = new String[lines.length - divider - 1];
      for (int i = 0; i < lines.length; i++) {
        if (i < divider) {
          texts[i] = unescape(lines[i]);
        } else if (i > divider) {
          GameScreens.messages[i - divider - 1] = unescape(lines[i]);
        } 
      } 
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  /**
   * The lines of the text, without line ends.
   */
  private static String[] split(String text) {
    Vector lines = new Vector();
    int start = 0;
    // A trailing line end adds no empty line: "a\r\nb\n" gives "a" and "b".
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0)
        end = text.length(); 
      String line = text.substring(start, end);
      if (line.endsWith("\r"))
        line = line.substring(0, line.length() - 1); 
      lines.addElement(line);
      start = end + 1;
    } 
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  private static String unescape(String line) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      // Only a backslash followed by n is replaced; any other backslash is kept.
      if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
        sb.append('\n');
        i++;
      } else {
        sb.append(c);
      } 
    } 
    return sb.toString();
  }

  private static void loadSaved() {
    try {
      DataInputStream settings = NetRequest.loadRecord("settings");
      // No settings record means a first run, which opens the language choice.
      firstRun = settings == null;
      if (settings != null) {
        GameData.soundOn = settings.readByte();
        GameData.language = settings.readByte();
      } 
      DataInputStream progress = NetRequest.loadRecord("progress");
      if (progress != null) {
        // Read in the same order saveProgress writes; slotData is filled to its full length.
        hasSavedGame = progress.readBoolean();
        GameData.lives = progress.readInt();
        GameData.score = progress.readInt();
        GameData.currentLevel = progress.readInt();
        GameData.maxLevel = progress.readInt();
        GameData.playTime = progress.readLong();
        progress.readFully(GameLogic.slotData);
      } 
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  public static void saveSettings() {
    try {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(data);
      // Each value is stored as one byte.
      out.writeByte(GameData.soundOn);
      out.writeByte(GameData.language);
      NetRequest.saveRecord("settings", data);
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  public static void saveProgress() {
    try {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(data);
      // The layout loadSaved reads back field by field.
      out.writeBoolean(hasSavedGame);
      out.writeInt(GameData.lives);
      out.writeInt(GameData.score);
      out.writeInt(GameData.currentLevel);
      out.writeInt(GameData.maxLevel);
      out.writeLong(GameData.playTime);
      out.write(GameLogic.slotData);
      NetRequest.saveRecord("progress", data);
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  /**
   * Starts a new game.
   */
  public static void prepareIntro() {
    GameData.score = 0;
    GameData.playTime = 0L;
    GameData.lives = 3;
    GameData.currentLevel = 0;
    GameData.maxLevel = 0;
    for (int i = 0; i < GameLogic.slotData.length; i++)
      GameLogic.slotData[i] = 0; 
    GameLogic.ammo = 0;
  }

  /**
   * Ends the run: there is no game to continue.
   */
  public static void finishGame() {
    // Saving with hasSavedGame false leaves nothing to continue after a restart.
    hasSavedGame = false;
    saveProgress();
  }

  public static void showGameOver() {
    finishGame();
  }

  public static void openMenu() {
    gameState = 2;
    // Key flags are cleared so the press that ended play does not act on the menu.
    keySelect = keyBack = keyNext = keyPrev = jumpPressed = false;
    rightHeld = leftHeld = accelHeld = steerHeld = fireHeld = false;
  }

  public static void stopSound() {
    try {
      if (music != null)
        music.close(); 
    } catch (Exception e) {}
    music = null;
    // With currentMusic -1 the next playMusic call starts a track again once the delay allows.
    currentMusic = -1;
  }

  public static void pauseGame() {
    stopSound();
    // Held flags are cleared so no movement continues from a key held when the game paused.
    rightHeld = leftHeld = accelHeld = steerHeld = fireHeld = false;
  }

  private static void playMusic() {
    if (GameData.soundOn != 1)
      return; 
    // Track 0 plays in the menus and track 1 in every other state; a change waits until 1000 ms,
    // 20 ticks, have passed since the last track started.
    musicDelay += 50L;
    int track = gameState == 2 ? 0 : 1;
    if (currentMusic == track || musicDelay < 1000L)
      return; 
    stopSound();
    musicDelay = 0L;
    currentMusic = track;
    try {
      InputStream in = GameEngine.class.getResourceAsStream("/m" + track + ".mid");
      music = Manager.createPlayer(in, "audio/midi");
      // -1 loops the track until stopSound closes it.
      music.setLoopCount(-1);
      music.start();
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  /**
   * Draws the screen now, so that a loading screen moves while resources are read.
   */
  public static void waitForLoad() {
    NeenyaMIDlet.engine.repaint();
    NeenyaMIDlet.engine.serviceRepaints();
  }

  public static void resetView() {
    cameraX = 0;
  }

  public static void resetLevelObjects() {
    Player.reset();
  }

  /**
   * Ends a level: the next one unlocks and the map shows it, or the ending follows the last.
   */
  public static void finishLevel() {
    GameData.score += 500;
    int next = GameData.currentLevel + 1;
    int last = GameScreens.levelCount - 1;
    // The level number stops at the last level: with 5 levels, finishing level 4 keeps it at 4 and
    // shows ending state 20, while finishing level 2 sets it and selectedLevel to 3 and shows
    // state 16.
    GameData.currentLevel = next > last ? last : next;
    if (GameData.currentLevel > GameData.maxLevel)
      GameData.maxLevel = GameData.currentLevel; 
    // Progress is saved before the menu opens, with maxLevel raised if the new level is higher.
    saveProgress();
    openMenu();
    if (next > last) {
      GameScreens.subState = 0;
      GameScreens.enterState(20);
    } else {
      GameScreens.selectedLevel = next;
      GameScreens.enterState(16);
    } 
  }
}
