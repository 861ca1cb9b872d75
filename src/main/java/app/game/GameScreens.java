/*
 * Runs the game's menus and front-end screens as a table-driven state machine. currentState
 * indexes stateOptions (the states each menu entry leads to), stateNext (the back-key target) and
 * menuTextOffsets (the label text), and resourceUsers decides which sprite sheets and images stay
 * loaded in each state. Each tick, updateState reads the key flags and moves between states
 * through enterState, which frees and loads resources before the next draw; draw then paints
 * whatever currentState selects. The intro and outro step subState through pages of scrolling
 * text. Online features run NetRequest jobs on a worker thread behind a modal Dialog, and the buy
 * option encrypts the serial code into a URL. All of this state is static and shared with
 * GameEngine and GameData.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.neenya.NeenyaMIDlet;

public final class GameScreens {
  /**
   * Index into stateOptions[currentState]. enterState resets it to 0, and on the language screen
   * it also picks the heading through languageOrder.
   */
  public static int cursor = 0;

  /**
   * Set by requestAliasRegistration and by status 3 of handleNetworkResult. registerAlias clears
   * it before each request and returns it as its result.
   */
  public static boolean aliasRegistered = false;

  // offset (added to 28) of the label text for each state
  public static int[] menuTextOffsets = {
    -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 
    9, 10, 11, 12, 13, -1, -1, -1, -8, -7, 
    -1, 16, 17, 15, 16, 17, 18, 19, -1
  };

  /**
   * Online prompt and error texts, read by index (1, 2 and 5 to 14) in the alias, score and
   * ranking code. The array is assigned outside this class's shown code.
   */
  public static String[] messages;

  public static SpriteSheet itemSprites;

  /**
   * Frames used here: 0 is drawn in the bottom-left corner, 6 in the bottom-right, 2 beside menu
   * labels, and 3 as the selected-level marker. Frame 1 sets the text margin.
   */
  public static SpriteSheet hudSprites;

  public static SpriteSheet mainSprites;

  public static SpriteSheet extraSprites;

  public static SpriteSheet playerSprites;

  public static SpriteSheet tileSprites;

  public static SpriteSheet mapSprites;

  public static Image splashImage;

  public static Image finalImage;

  public static Image startImage;

  /**
   * Passed as topInset to drawScrollText and drawMenuPanel. The scroll-text clip starts at
   * hudHeight + 36.
   */
  public static int hudHeight = 230;

  // menu entries of each state: the states reached by each option
  public static byte[][] stateOptions = new byte[][] { 
      { 
        1, 2, 3, 4, 5, 6, 7 
      }, 
      { 
        9, 8 
      }, 
      { 
        10, 11 
      }, 
      null, 
      null, 
      { 
        12, 13, 14 
      }, 
      null, null, 
      { 
        15 
      }, 
      { 
        16 
      }, 
      { 
        18, 19 
      }, 
      { 
        23, 24, 25, 26, 27 
      }, 
      { 
        0 
      }, 
      { 
        0 
      }, 
      { 
        0 
      }, 

      { 
        16 
      }, 
      { 
        17 
      }, null, null, null, null, { 
        28 
      }, 

      { 
        23, 24, 25, 26, 27 
      }, null, null, null, null, null, { 
        0 
      }
    };

  // state reached with the back key, or -1 when there is none
  public static byte[] stateNext = new byte[] { 
      -1, 0, 0, 0, 0, 0, -1, 0, 1, 1, 
      2, 2, -2, -2, -2, 8, 0, 9, 10, 10, 
      -1, 28, -1, 11, 11, 11, 11, 11, -1
    };

  /**
   * Starts at 22. Its update step goes straight to 21 through enterState, so the first tick also
   * loads the resources for 21.
   */
  public static int currentState = 22;

  /**
   * Zero-based level index. It is shown as selectedLevel + 1 and capped at GameData.maxLevel by
   * handleLevelSelectInput.
   */
  public static int selectedLevel = 0;

  /**
   * Number of level markers spread over the map path. It is also the wrap modulus in
   * handleLevelSelectInput.
   */
  public static int levelCount = 15;

  /**
   * Overwritten with the panel width on every drawMenuPanel call.
   */
  public static int titleClipWidth = 70;

  /**
   * Pixel gap between the two copies of a scrolling label. updateTextScroll adds it to the label
   * width when the scroll wraps.
   */
  public static int textGap = 10;

  /**
   * Left and right soft-key sprites are drawn by drawMenuPanel only while these flags are set.
   * enterState and drawLevelSelect set them.
   */
  public static boolean showLeftKey = true;

  public static boolean showRightKey = false;

  /**
   * Case 17 adds 50 per tick. It breaks while the value is at most 500, so the level starts on the
   * 11th tick (550) unless select comes first.
   */
  public static int loadingTimer = 0;

  /**
   * Maps a display row to a title and label entry. The language actually chosen is still the row
   * index, because row i enters state 23 + i.
   */
  public static final int[] languageOrder = new int[] { 1, 3, 4, 2, 0 };

  // for each resource, the states in which it stays loaded
  public static byte[][] resourceUsers = new byte[][] { 
      { 
        14, 15, 16, 20, 21 
      }, 
      { 
        21 
      }, 
      { 
        15 
      }, new byte[0], 
      { 
        15, 20 
      }, 
      { 
        15, 20 
      }, 
      { 
        15, 20 
      }, 
      { 
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 
        20, 21, 22, 23, 24, 25, 26, 27, 50 
      }, 
      { 
        17 
      }, 
      { 
        16 
      }, 
      { 
        15, 20 
      }, 
      { 
        15, 20 
      }, 
      { 
        14, 15, 17, 20, 50 
      }, 
      { 
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        10, 11, 12, 13, 14, 18, 19, 23, 24, 25, 
        26, 27, 28 
      }, new byte[0], 
      { 
        15, 20 
      }, 
      { 
        15, 20 
      }, 
      { 
        14 
      }
    };

  /**
   * Current page of the intro or outro. Each page's setup runs once, when this differs from
   * lastSubState.
   */
  public static int subState;

  /**
   * -1 forces the page setup to run on the next update even when subState is unchanged.
   */
  public static int lastSubState = -1;

  public static int textWidth;

  /**
   * Vertical text offset with 8 fractional bits. It starts two lines down and falls by scrollStep
   * each tick, so it turns negative as the text moves up.
   */
  public static int scrollPos;

  public static int textMarginX;

  public static int scrollStep;

  /**
   * Line breaks returned by wrapText for textChars. They are handed back to drawWrapped unchanged.
   */
  public static short[][] wrappedLines;

  public static char[] textChars;

  /**
   * Page timer with 8 fractional bits. -10240 is -40 pixels, so each page waits 40 pixel-steps
   * beyond its threshold.
   */
  public static int scrollAccum = -10240;

  /**
   * Reset to 0 when entering a state listed in resourceUsers row 10 (states 15 and 20).
   */
  public static int loadStep;

  /**
   * Marquee x position with 8 fractional bits. It moves left 200 per tick, about 0.78 pixels.
   */
  public static int textScroll = 0;

  public static int lastTextWidth;

  /**
   * Progress-bar knob position with 8 fractional bits, kept modulo twice the track width.
   */
  public static int barPhase = 0;

  /**
   * 0 means the bar has not been drawn yet, so the first frame measures no elapsed time.
   */
  public static long lastTickMillis = 0L;

  /**
   * Pairs of unsigned x,y map coordinates. They are loaded once by loadMapData and then kept.
   */
  public static byte[] mapPoints;

  /**
   * Four key words. encryptBlock picks one of them with a two-bit index.
   */
  public static int[] cipherKey;

  /**
   * Filled by readRanking. Callers treat null as a failed request.
   */
  public static ScoreEntry[] ranking;

  /**
   * First byte written by writeRequestHeader.
   */
  public static int requestType = 1;

  /**
   * Last alias typed in or accepted from the server. Several status paths of handleNetworkResult
   * clear it to "".
   */
  public static String alias;

  /**
   * Rebuilds the main menu from the NetRequest flags. Without buying, state 4 is dropped; without
   * online play, state 3 is dropped. When both are enabled, the existing table is kept.
   */
  public static void resetMenuTables() {
    if (!NetRequest.buyEnabled && NetRequest.onlineEnabled) {
      stateOptions[0] = new byte[6];
      stateOptions[0][0] = 1;
      stateOptions[0][1] = 2;
      stateOptions[0][2] = 3;
      stateOptions[0][3] = 5;
      stateOptions[0][4] = 6;
      stateOptions[0][5] = 7;
    } else if (NetRequest.buyEnabled && !NetRequest.onlineEnabled) {
      stateOptions[0] = new byte[6];
      stateOptions[0][0] = 1;
      stateOptions[0][1] = 2;
      stateOptions[0][2] = 4;
      stateOptions[0][3] = 5;
      stateOptions[0][4] = 6;
      stateOptions[0][5] = 7;
    } else if (!NetRequest.buyEnabled && !NetRequest.onlineEnabled) {
      stateOptions[0] = new byte[5];
      stateOptions[0][0] = 1;
      stateOptions[0][1] = 2;
      stateOptions[0][2] = 5;
      stateOptions[0][3] = 6;
      stateOptions[0][4] = 7;
    } 
    // In every case the second main-menu entry becomes state 10, the sound on/off menu, which
    // bypasses state 2. For example {1,2,5,6,7} becomes {1,10,5,6,7}. The back key then leads from
    // 10 to the main menu.
    stateOptions[0][1] = 10;
    stateNext[10] = 0;
  }

  /**
   * Moves to a state. It sets the repaint flag, resets the cursor and swaps resources, and the
   * right soft key is shown only when the state has a back target.
   */
  public static void enterState(int entry) {
    GameEngine.needsRepaint = true;
    currentState = entry;
    cursor = 0;
    // Unloading first releases the sheets the next state does not list before new ones are created
    // in loadResourcesFor.
    unloadUnusedResources(entry);
    loadResourcesFor(entry);
    // Only -1 hides the right key. States 12 to 14 hold -2, so they still show it, and
    // handleMenuInput then treats back as selecting the current option.
    if (stateNext[currentState] == -1) {
      showLeftKey = true;
      showRightKey = false;
      return;
    } 
    showRightKey = true;
    showLeftKey = true;
  }

  public static void updateState() {
    // Runs before the switch so the marquee advances on every tick. The repaint flag is then
    // cleared and only set again by state changes.
    updateTextScroll();
    GameEngine.needsRepaint = false;
    switch (currentState) {
      case 0:
        handleMenuInput();
        return;
      // The menu keys are handled first. Without a saved game this state is overridden to start a
      // new game from level 0 at the intro.
      case 1:
        handleMenuInput();
        if (!GameEngine.hasSavedGame) {
          selectedLevel = 0;
          enterState(15);
          GameEngine.needsRepaint = true;
          return;
        } 
        break;
      // Shows the online ranking. It needs an alias and a successful download, and the ranking
      // dialog is shown at 95% size and then restored to 80%. Every path returns to the main menu.
      case 3: {
        StringBuffer userName = new StringBuffer("");
        if (obtainAlias(userName) && downloadRanking(userName)) {
          Dialog.heightPercent = 95;
          Dialog.widthPercent = 95;
          GameEngine.dialog = new Dialog(5, "".toCharArray());
          GameEngine.dialog.show();
          GameEngine.dialog = null;
          Dialog.heightPercent = 80;
          Dialog.widthPercent = 80;
        } 
        System.out.println("aqui fuera : ");
        if (GameEngine.dialog == null)
          System.out.println("dialog = null"); 
        enterState(0);
        return;
      }
      case 4:
        openBuyPage();
        return;
      // The about text is the app-version property followed by texts[3].
      case 6: {
        String version = "NEENYA NINJA \n V." + NeenyaMIDlet.instance.getAppProperty("MIDlet-Version") + "\n";
        GameEngine.dialog = new Dialog(0, (version + GameEngine.texts[3]).toCharArray());
        GameEngine.dialog.show();
        GameEngine.dialog = null;
        Dialog.widthPercent = 80;
        enterState(0);
        return;
      }
      // Hands control back to GameEngine with gameState 4 and level 0, and flags the change.
      case 7:
        GameEngine.gameState = 4;
        GameEngine.needsRepaint = true;
        GameEngine.startLevel = 0;
        GameEngine.stateChanged = true;
        return;
      // Confirmation dialog. The code treats a negative result as declining and returns to the
      // main menu; otherwise a new game starts at the intro from level 0.
      case 8: {
        GameEngine.dialog = new Dialog(1, GameEngine.texts[52].toCharArray());
        int result = GameEngine.dialog.show();
        GameEngine.dialog = null;
        if (result < 0) {
          enterState(0);
          GameEngine.needsRepaint = true;
          return;
        } 
        selectedLevel = 0;
        enterState(15);
        GameEngine.needsRepaint = true;
        return;
      }
      // Continue: opens level select on the last level played.
      case 9:
        enterState(16);
        selectedLevel = GameData.currentLevel;
        return;
      case 10:
        // Puts the current setting first, so the cursor reset by enterState highlights it. With
        // soundOn 0 the entries become {19, 18}.
        if (GameData.soundOn == 1) {
          stateOptions[10][0] = 18;
          stateOptions[10][1] = 19;
        } else {
          stateOptions[10][0] = 19;
          stateOptions[10][1] = 18;
        } 
        handleMenuInput();
        return;
      // Each help page shows its text and then returns to the help menu, state 5.
      case 12:
        GameEngine.dialog = new Dialog(0, GameEngine.texts[0].toCharArray());
        GameEngine.dialog.show();
        GameEngine.dialog = null;
        Dialog.widthPercent = 80;
        enterState(5);
        return;
      case 13:
        GameEngine.dialog = new Dialog(0, GameEngine.texts[1].toCharArray());
        GameEngine.dialog.show();
        GameEngine.dialog = null;
        enterState(5);
        Dialog.widthPercent = 80;
        return;
      case 14: {
        int[] x = { 10, 7, 8, 9, 3, 4, 1 };
        int[] y = { 0, 0, 0, 0, 0, 0, 0 };
        GameEngine.dialog = new Dialog(0, GameEngine.texts[2].toCharArray(), mainSprites, x, y);
        GameEngine.dialog.show();
        GameEngine.dialog = null;
        enterState(5);
        Dialog.widthPercent = 80;
        return;
      }
      case 15:
        updateIntroSequence();
        // Select skips the intro. subState and lastSubState are reset so the next intro starts
        // from its first page.
        if (GameEngine.keySelect) {
          subState = 0;
          enterState(16);
          lastSubState = -1;
          return;
        } 
        break;
      // Falls through into the default case on purpose. The level keys change selectedLevel, and
      // handleMenuInput over stateOptions[16] = {17} moves to the loading screen on select.
      case 16:
        handleLevelSelectInput();
      default:
        handleMenuInput();
        break;
      case 17:
        // 50 per tick. After 11 ticks (550 > 500), or on select, the selected level starts.
        loadingTimer += 50;
        if (!GameEngine.keySelect && loadingTimer <= 500)
          break; 
        loadingTimer = 0;
        GameEngine.startLevel = selectedLevel;
        GameEngine.gameState = 3;
        GameEngine.needsRepaint = true;
        GameEngine.stateChanged = true;
        return;
      // Turns sound on and saves it. Then, because stateNext[18] is 10, it returns to the sound
      // menu; state 19 does the same when turning sound off.
      case 18:
        if (GameData.soundOn == 0) {
          GameEngine.musicDelay = 100000L;
          GameEngine.currentMusic = -1;
          GameData.soundOn = 1;
          GameEngine.saveSettings();
        } 
        if (stateNext[currentState] >= 0) {
          enterState(stateNext[currentState]);
          return;
        } 
        enterState(stateOptions[currentState][cursor]);
        return;
      case 19:
        if (GameData.soundOn == 1) {
          GameEngine.stopSound();
          GameData.soundOn = 0;
          GameEngine.saveSettings();
        } 
        if (stateNext[currentState] >= 0) {
          enterState(stateNext[currentState]);
          return;
        } 
        enterState(stateOptions[currentState][cursor]);
        return;
      // Once the outro ends or back is pressed, currentState differs from 20. The player is then
      // offered score registration, and the game is finished.
      case 20:
        updateOutroSequence();
        if (GameEngine.keyBack)
          enterState(0); 
        if (currentState != 20) {
          checkRegistration();
          GameEngine.finishGame();
          return;
        } 
        break;
      case 21:
        // Select means sound on and back means sound off. handleMenuInput then leaves for state 28
        // in both cases, because stateOptions[21] is {28} and stateNext[21] is 28.
        if (GameEngine.keySelect) {
          GameData.soundOn = 1;
          handleMenuInput();
          GameEngine.saveSettings();
        } 
        if (GameEngine.keyBack) {
          GameData.soundOn = 0;
          handleMenuInput();
          GameEngine.saveSettings();
        } 
        GameEngine.soundAsked = true;
        return;
      case 22:
        GameEngine.needsRepaint = true;
        enterState(21);
        return;
      // The language index is the state minus 23, so state 25 picks language 2. The first time
      // through, the sound question (21) follows; later the flow goes to state 2.
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
        GameData.language = currentState - 23;
        GameEngine.saveSettings();
        GameEngine.loadLanguage(GameEngine.languageFiles[GameData.language]);
        if (!GameEngine.soundAsked) {
          enterState(21);
          return;
        } 
        enterState(2);
        return;
      // Leaves for the main menu on its first update, whatever handleMenuInput did.
      case 28:
        handleMenuInput();
        enterState(0);
        return;
      case 56:
        return;
    } 
  }

  /**
   * Page 0 sets up the first text, page 1 the second, and page 2 opens level select.
   * scrollIntroFirst jumps from page 0 straight to page 2.
   */
  private static void updateIntroSequence() {
    switch (subState) {
      case 0:
        if (lastSubState != subState) {
          checkRegistration();
          GameEngine.prepareIntro();
          resetIntroScroll();
          // 4505600 is 352 × 256 × 50. With a step of s = 250·frameDelta >> 10, the duration is 50
          // ms times the ticks s needs to cover 352 pixels. frameDelta 1024 gives s = 250 and
          // 18022 ms. frameDelta must be at least 5, or the divisor is 0.
          setupScrollText(GameEngine.texts[4], 4505600 / (250 * GameData.frameDelta >> 10));
          lastSubState = subState;
          GameEngine.needsRepaint = false;
        } 
        scrollIntroFirst();
        advanceScrollText();
        break;
      case 1:
        if (lastSubState != subState) {
          setupScrollText(GameEngine.texts[5], 4505600 / (400 * GameData.frameDelta >> 10));
          lastSubState = subState;
        } 
        scrollIntroSecond();
        advanceScrollText();
        break;
      case 2:
        subState = 0;
        lastSubState = -1;
        enterState(16);
        break;
    } 
  }

  /**
   * Page 0 scrolls the first outro text and moves to page 2. Page 2 runs until scrollOutroLast
   * moves on to page 3, and page 3 resets and returns to the main menu.
   */
  private static void updateOutroSequence() {
    switch (subState) {
      case 0:
        if (lastSubState != subState) {
          resetOutroScroll();
          setupScrollText(GameEngine.texts[7], 4505600 / (250 * GameData.frameDelta >> 10));
          lastSubState = subState;
        } 
        scrollOutroFirst();
        advanceScrollText();
        break;
      case 1:
        if (lastSubState != subState) {
          setupScrollText(GameEngine.texts[8], 4505600 / (250 * GameData.frameDelta >> 10));
          lastSubState = subState;
        } 
        scrollOutroSecond();
        advanceScrollText();
        break;
      case 2:
        scrollOutroLast();
        advanceScrollText();
        break;
      case 3:
        lastSubState = -1;
        subState = 0;
        enterState(0);
        break;
    } 
  }

  private static void resetIntroScroll() {
    scrollAccum = -10240;
  }

  private static void resetOutroScroll() {
    scrollAccum = -10240;
  }

  private static void scrollOutroFirst() {
    // Unlike scrollIntroFirst, this step is scaled by frameDelta. It goes straight to subState
    // 2, skipping 1.
    scrollAccum += 250 * GameData.frameDelta >> 10;
    // With frameDelta 1024 the step is 250, so crossing 352 pixels from -40 takes 403 ticks. The
    // timer is reset for the next page.
    if (scrollAccum >> 8 > 352) {
      lastSubState = subState;
      subState = 2;
      scrollAccum = -10240;
    } 
  }

  private static void scrollOutroSecond() {
    scrollAccum += 250 * GameData.frameDelta >> 10;
    if (scrollAccum >> 8 > 176) {
      scrollAccum = -10240;
      lastSubState = subState;
      subState = 2;
    } 
  }

  /**
   * Does not reset scrollAccum. After the reset made by scrollOutroFirst, reaching 176 pixels
   * takes 223 ticks at a step of 250.
   */
  private static void scrollOutroLast() {
    scrollAccum += 250 * GameData.frameDelta >> 10;
    if (scrollAccum >> 8 > 176) {
      lastSubState = subState;
      subState = 3;
    } 
  }

  /**
   * Every page draws the same way, with the ending banner.
   */
  private static void drawOutro(Graphics g) {
    switch (subState) {
      case 0:
        drawScrollText(g, hudHeight);
        drawSlideBanner(g, true);
        break;
      case 1:
        drawScrollText(g, hudHeight);
        drawSlideBanner(g, true);
        break;
      case 2:
        drawScrollText(g, hudHeight);
        drawSlideBanner(g, true);
        break;
    } 
  }

  /**
   * Both text pages are drawn with the start banner.
   */
  private static void drawIntro(Graphics g) {
    switch (subState) {
      case 0:
        drawScrollText(g, hudHeight);
        drawSlideBanner(g, false);
        break;
      case 1:
        drawScrollText(g, hudHeight);
        drawSlideBanner(g, false);
        break;
    } 
  }

  /**
   * Wraps the text to the column between two margins and picks a per-tick step that moves the
   * whole text plus two blank lines in durationMs, at 50 ms per tick. durationMs must be at least
   * 50, or the step divides by zero.
   */
  private static void setupScrollText(String text, int durationMs) {
    textMarginX = hudSprites.getWidth(1) + 6;
    textWidth = 352 - textMarginX * 2;
    wrappedLines = GameEngine.textFont.wrapText(text.toCharArray(), textWidth);
    // Example: with 20-pixel lines and 10 wrapped lines the height is 240. A duration of 18022 ms
    // is 360 ticks, so the step is 61440 / 360 = 170, about 0.66 pixels per tick.
    int totalHeight = (GameEngine.textFont.lineHeight + GameEngine.textFont.lineGap) * (wrappedLines.length + 2);
    textChars = text.toCharArray();
    scrollStep = (totalHeight << 8) / (durationMs / 50);
    // Starts two lines below the top, matching the two extra lines counted in totalHeight.
    scrollPos = (GameEngine.textFont.lineHeight + GameEngine.textFont.lineGap) * 2 << 8;
  }

  private static void advanceScrollText() {
    scrollPos -= scrollStep;
  }

  /**
   * Paints the text a page at a time inside a clipped panel below topInset, then draws the
   * bottom-left HUD frame.
   */
  private static void drawScrollText(Graphics g, int topInset) {
    // With topInset 230 the panel is 150 pixels high. At 20 pixels per line that is 7 rows, which
    // the reduction below cuts to 5.
    int panelH = 416 - (topInset + 4 + 32);
    int rows = panelH / (GameEngine.textFont.lineHeight + GameEngine.textFont.lineGap);
    // At least 2 rows. Five or more lose 2 rows, and exactly 4 loses 1.
    if (rows < 2)
      rows = 2; 
    if (rows >= 5) {
      rows -= 2;
    } else if (rows > 3) {
      rows--;
    } 

    // the text advances one full page of rows at a time
    int viewIndex = scrollPos >> 8;
    // Integer division truncates toward zero. With 20-pixel lines and 5 rows, the page stays at 0
    // until scrollPos reaches -100 pixels, then jumps up by 100 pixels.
    int viewCount = viewIndex / (GameEngine.textFont.lineHeight + GameEngine.textFont.lineGap) / rows;
    int viewOffset = viewCount * rows;
    int pixelOffset = viewOffset * (GameEngine.textFont.lineHeight + GameEngine.textFont.lineGap);

    int clipX = textMarginX;
    int clipY = topInset + 4 + 32;
    int clipW = textWidth;
    int clipH = rows * (GameEngine.textFont.lineHeight + GameEngine.textFont.lineGap);

    g.setColor(0);
    g.fillRect(0, 0, 352, 416);
    g.setClip(clipX, clipY, clipW, clipH);
    if (wrappedLines != null)
      GameEngine.textFont.drawWrapped(g, textChars, textMarginX, clipY + pixelOffset + 4, clipW, 1000, 17, wrappedLines); 
    g.setClip(0, 0, 352, 416);

    // Drawn after the clip is reset, so it sits over the panel area.
    hudSprites.draw(g, 0, 3, 416 - hudSprites.getHeight(0) - 3, (byte)0);
  }

  /**
   * Clears a 24-pixel black strip at the top and draws the banner below it, anchored top-left
   * (TOP|LEFT = 20).
   */
  private static void drawSlideBanner(Graphics g, boolean ending) {
    Image banner = ending ? finalImage : startImage;
    int y = 24;
    g.setColor(0);
    g.fillRect(0, 0, 352, y);
    g.drawImage(banner, 0, y, 20);
  }

  /**
   * Uses a fixed 250 per tick, not scaled by frameDelta. From -40 pixels it reaches 353 pixels
   * after 403 ticks.
   */
  private static void scrollIntroFirst() {
    scrollAccum += 250;
    if (scrollAccum >> 8 > 352) {
      lastSubState = subState;
      subState = 2;
    } 
  }

  /**
   * Moves 400 per tick against a threshold of 704 pixels, then resets the timer.
   */
  private static void scrollIntroSecond() {
    scrollAccum += 400;
    if (scrollAccum >> 8 > 352 * 2) {
      lastSubState = subState;
      subState = 3;
      scrollAccum = -10240;
    } 
  }

  /**
   * States without options only react to select, which returns to the main menu. Otherwise the
   * cursor wraps both ways over the options.
   */
  private static void handleMenuInput() {
    if (stateOptions[currentState] == null) {
      if (GameEngine.keySelect)
        enterState(0); 
      return;
    } 
    // For 3 options, 2 + 1 wraps to 0, and previous from 0 goes to 2.
    if (GameEngine.keyNext)
      cursor = (cursor + 1) % stateOptions[currentState].length; 
    if (GameEngine.keyPrev)
      cursor = ((cursor == 0) ? stateOptions[currentState].length : cursor) - 1; 
    // Select is handled before back. If both flags are set, back acts on the state just entered
    // and its reset cursor.
    if (GameEngine.keySelect) {
      enterState(stateOptions[currentState][cursor]);
    } 
    // Without a back target, back behaves like select. For example, in state 0 it enters the
    // highlighted entry.
    if (GameEngine.keyBack) {
      if (stateNext[currentState] >= 0) {
        enterState(stateNext[currentState]);
      } else {
        enterState(stateOptions[currentState][cursor]);
      } 
    } 
  }

  /**
   * Drops each resource the next state does not list in resourceUsers. Where a mirror field
   * exists, the Assets or GameData field and this class's copy are both cleared, so
   * loadResourcesFor reloads rather than reusing a stale reference.
   */
  public static void unloadUnusedResources(int nextState) {
    if (Assets.mainSprites != null && !isResourceNeeded(0, nextState)) {
      Assets.mainSprites = null;
      mainSprites = Assets.mainSprites;
    } 
    if (Assets.extraSprites != null && !isResourceNeeded(1, nextState)) {
      Assets.extraSprites = null;
      extraSprites = Assets.extraSprites;
    } 
    if (Assets.enemySprites != null && !isResourceNeeded(2, nextState))
      Assets.enemySprites = null; 
    if (itemSprites != null && !isResourceNeeded(3, nextState))
      itemSprites = null; 
    if (hudSprites != null && !isResourceNeeded(7, nextState))
      hudSprites = null; 
    if (tileSprites != null && !isResourceNeeded(8, nextState))
      tileSprites = null; 
    if (mapSprites != null && !isResourceNeeded(9, nextState))
      mapSprites = null; 
    if (playerSprites != null && !isResourceNeeded(12, nextState)) {
      GameData.playerSprites = null;
      playerSprites = GameData.playerSprites;
    } 
    if (splashImage != null && !isResourceNeeded(13, nextState))
      splashImage = null; 
    if (finalImage != null && !isResourceNeeded(15, nextState))
      finalImage = null; 
    if (startImage != null && !isResourceNeeded(16, nextState))
      startImage = null; 
    if (Assets.maskSprites != null && !isResourceNeeded(17, nextState))
      Assets.maskSprites = null; 
  }

  /**
   * Loads each resource that is missing and listed for the next state. The first failure outside
   * the inner block is printed and leaves the remaining resources unloaded.
   */
  private static void loadResourcesFor(int nextState) {
    try {
      if (Assets.mainSprites == null && isResourceNeeded(0, nextState))
        Assets.mainSprites = new SpriteSheet(ResourceLoader.getInstance().loadData("obj0.aej"), 0); 
      // Re-mirrored after each check, so this field follows Assets whether or not it was just
      // loaded.
      mainSprites = Assets.mainSprites;
      if (Assets.extraSprites == null && isResourceNeeded(1, nextState))
        Assets.extraSprites = new SpriteSheet(ResourceLoader.getInstance().loadData("obj2.aej"), 0); 
      extraSprites = Assets.extraSprites;
      if (Assets.enemySprites == null && isResourceNeeded(2, nextState))
        Assets.enemySprites = new SpriteSheet(ResourceLoader.getInstance().loadData("en.aej"), 0); 
      if (itemSprites == null && isResourceNeeded(3, nextState))
        itemSprites = new SpriteSheet(ResourceLoader.getInstance().loadData("obj8.aej"), 0); 
      if (hudSprites == null && isResourceNeeded(7, nextState))
        hudSprites = new SpriteSheet(ResourceLoader.getInstance().loadData("obj7.aej"), 0); 
      if (tileSprites == null && isResourceNeeded(8, nextState))
        tileSprites = new SpriteSheet(ResourceLoader.getInstance().loadData("ts5.aej"), 0); 
      if (mapSprites == null && isResourceNeeded(9, nextState))
        mapSprites = new SpriteSheet(ResourceLoader.getInstance().loadData("obj10.aej"), 70000); 
      // Resource row 10 only resets loadStep; it loads nothing.
      if (isResourceNeeded(10, nextState))
        loadStep = 0; 
      // Runs on every state change, but returns at once after the first successful load.
      loadMapData();
      // A failure loading the banners or the mask sheet is printed here, and the player sprites
      // and splash still load.
      try {
        if (finalImage == null && isResourceNeeded(15, nextState))
          finalImage = ResourceLoader.getInstance().loadImage("Final.png").image; 
        if (startImage == null && isResourceNeeded(16, nextState))
          startImage = ResourceLoader.getInstance().loadImage("Inicio.png").image; 
        if (Assets.maskSprites == null && isResourceNeeded(17, nextState))
          Assets.maskSprites = new SpriteSheet(ResourceLoader.getInstance().loadData("mask.aej"), 0); 
      } catch (Exception e) {
        e.printStackTrace();
      } 
      // Loaded through GameData, then mirrored into this class.
      if (playerSprites == null && isResourceNeeded(12, nextState)) {
        GameData.loadPlayerSprites();
        playerSprites = GameData.playerSprites;
      } 
      if (splashImage == null && isResourceNeeded(13, nextState))
        splashImage = ResourceLoader.getInstance().loadImage("splash.png").image; 
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("loading");
    } 
  }

  /**
   * Measures the label drawMenuPanel would show and advances the marquee.
   */
  private static void updateTextScroll() {
    // Menus with more than one option label the highlighted option; single-option states use their
    // own label.
    int menuIndex = currentState;
    if (stateOptions[currentState] != null && stateOptions[currentState].length != 1)
      menuIndex = stateOptions[currentState][cursor]; 
    // For example, in state 0 with cursor 0 the option is state 1, whose offset is 0, so texts[28]
    // is used.
    int textIndex = 28 + menuTextOffsets[menuIndex];
    lastTextWidth = GameEngine.menuFont.stringWidth(GameEngine.texts[textIndex].toCharArray());
    textScroll -= 200;
    // Wraps by one label plus the gap. A 300-pixel label with a 10-pixel gap adds 79360, so one
    // cycle takes about 397 ticks.
    if (textScroll <= 0)
      textScroll = (lastTextWidth + textGap << 8) + textScroll; 
  }

  /**
   * Lays out the bottom menu bar upward from the soft-key row, then draws the soft keys, the label
   * and an arrow on each side.
   */
  private static void drawMenuPanel(Graphics g, int topInset) {
    // For example, if frame 0 is 20 pixels high and frame 2 is 16, the bar is 22 pixels high and
    // its top is at 367.
    int bannerBottom = 416 - hudSprites.getHeight(0) - 3;
    int panelHeight = hudSprites.getHeight(2) + 6;
    int panelTop = bannerBottom - 3 - panelHeight - 1;
    int textY = panelTop + (hudSprites.getHeight(2) - GameEngine.menuFont.lineHeight >> 1) + 3;
    int panelWidth = 352 - hudSprites.getWidth(2) * 2 + 4;
    titleClipWidth = panelWidth;

    g.setColor(-4641044);
    g.fillRect(0, panelTop, 352, panelHeight);
    g.setColor(-16777216);
    // Starting at x = -1 with width 353 puts both side edges off-screen, so only the top and
    // bottom lines show.
    g.drawRect(-1, panelTop, 352 + 1, panelHeight - 1);
    g.setColor(-1);
    g.drawRect(-1, panelTop - 1, 352 + 1, panelHeight + 1);

    if (showLeftKey)
      hudSprites.draw(g, 0, 3, 416 - hudSprites.getHeight(0) - 3, (byte)0); 
    if (showRightKey)
      hudSprites.draw(g, 6, 352 - hudSprites.getWidth(0) - 3, 416 - hudSprites.getHeight(0) - 3, (byte)0); 

    String label;
    int menuIndex = currentState;
    if (stateOptions[currentState] != null && stateOptions[currentState].length != 1)
      menuIndex = stateOptions[currentState][cursor]; 
    // Level select shows texts[25] and the one-based level, so level index 0 reads as 1.
    if (currentState == 16) {
      label = GameEngine.texts[25] + " " + (selectedLevel + 1);
    } else {
      label = GameEngine.texts[28 + menuTextOffsets[menuIndex]];
    } 
    int labelWidth = GameEngine.menuFont.stringWidth(label.toCharArray());

    // labels wider than the panel scroll as a marquee
    if (labelWidth > panelWidth) {
      // The clip is the panel width, centred on the screen.
      g.setClip(352 - panelWidth >> 1, 0, panelWidth, 416);
      GameEngine.menuFont.drawString(g, label, textScroll >> 8, textY, 16);
      // The second copy trails the first by the label width plus the gap, so the loop has no hole
      // when the first copy leaves.
      GameEngine.menuFont.drawString(g, label, (textScroll >> 8) - labelWidth - textGap, textY, 16);
      // The arrows then sit at the panel edges instead of at the label ends.
      labelWidth = panelWidth;
    } else {
      g.setClip(0, 0, 352, 416);
      GameEngine.menuFont.drawText(g, label, 0, textY, 352, 416 - topInset - hudSprites.getHeight(2), 17);
    } 
    g.setClip(0, 0, 352, 416);

    int arrowY = panelTop + 3;
    // The right arrow is the same frame drawn with flag 1.
    hudSprites.draw(g, 2, (352 - labelWidth >> 1) - hudSprites.getWidth(2) - 5, arrowY, (byte)0);
    hudSprites.draw(g, 2, (352 + labelWidth >> 1) + 5, arrowY, (byte)1);
  }

  /**
   * Centres the splash image (anchor HCENTER|VCENTER = 3).
   */
  private static void drawBackground(Graphics g) {
    g.drawImage(splashImage, 352 / 2, 416 / 2, 3);
  }

  /**
   * Screens without their own case draw the splash and the menu bar.
   */
  public static void draw(Graphics g) {
    switch (currentState) {
      case 15:
        drawIntro(g);
        break;
      case 16:
        drawMapScreen(g);
        break;
      case 17:
        drawLoadingScreen(g);
        drawProgressBar(g);
        break;
      case 20:
        drawOutro(g);
        break;
      case 21:
        drawSoundScreen(g);
        break;
      case 22:
        drawLanguageScreen(g);
        break;
      case 28:
        g.setColor(0);
        g.fillRect(0, 0, 352, 416);
        g.drawImage(splashImage, 176, 208, 3);
        // texts[23] is drawn centred in a box over the lower part of the screen.
        GameEngine.menuFont.drawText(g, GameEngine.texts[23], 44, 312, 44 + 176 + 44, 24 + 80, 3);
        break;
      case 56:
        g.setColor(0);
        g.fillRect(0, 0, 352, 416);
        break;
      default:
        drawBackground(g);
        drawMenuPanel(g, hudHeight);
        break;
    } 
  }

  /**
   * Moves the knob by elapsed real time rather than by ticks, bouncing it along the track.
   */
  public static void drawProgressBar(Graphics g) {
    int barWidth = 176;
    int innerWidth = 161;
    int knobWidth = 15;
    int knobHeight = 5;
    int barX = 88;
    int trackTop = 312;
    int trackHeight = 7;
    int trackColor = -11849646;
    int knobColor = -256;
    int outlineColor = 0;
    if (lastTickMillis == 0L)
      lastTickMillis = System.currentTimeMillis(); 
    // 10 units per millisecond in 8-bit fixed point, so 100 ms moves about 3.9 pixels. The cap of
    // 3840 (15 pixels) keeps a long pause from making a jump.
    int elapsed = (int)(System.currentTimeMillis() - lastTickMillis) * 10;
    int maxDelta = 3840;
    if (elapsed > maxDelta)
      elapsed = maxDelta; 
    lastTickMillis = System.currentTimeMillis();
    barPhase += elapsed;
    int phaseCycle = 2 * (innerWidth << 8);
    barPhase %= phaseCycle;
    int phase = barPhase >> 8;
    int displayPhase = phase;
    // the knob bounces back once it reaches the end of the track
    if (phase >= innerWidth) {
      // A phase of 200 shows at 122. innerWidth plus the knob width equals barWidth, so the knob
      // stays inside the track.
      displayPhase = innerWidth - (phase - innerWidth);
    }
    g.setColor(trackColor);
    g.fillRect(barX, trackTop, barWidth, trackHeight);
    g.setColor(outlineColor);
    g.drawRect(barX, trackTop, barWidth, trackHeight);
    g.setColor(knobColor);
    g.fillRect(barX + displayPhase, trackTop + 1, knobWidth, knobHeight);
    g.setColor(outlineColor);
    g.drawRect(barX + displayPhase, trackTop + 1, knobWidth, knobHeight);
  }

  /**
   * Shows the loading title, an animated player (role 4) and two floor tiles centred below it.
   */
  private static void drawLoadingScreen(Graphics g) {
    g.setColor(-4641044);
    g.fillRect(0, 0, 352, 416);
    GameEngine.menuFont.drawText(g, GameEngine.texts[24], 0, 0, 352, 104, 3);

    int roleIndex = 4;
    int bodyFrame = 0;
    // Equals 176 for an even player width, with the animation positioned relative to that point.
    int startX = (352 - GameData.playerWidth >> 1) + (GameData.playerWidth >> 1);
    int startY = (416 - tileSprites.getHeight(bodyFrame) - GameData.playerHeight >> 1) + GameData.playerHeight;

    long timeMs = System.currentTimeMillis();
    playerSprites.drawAnimated(g, roleIndex, timeMs, startX, startY, (byte)0);

    int tileFrame = 0;
    int tileX = 352 - tileSprites.getWidth(tileFrame) * 2 >> 1;
    int tileY = (416 - tileSprites.getHeight(tileFrame) - GameData.playerHeight >> 1) + GameData.playerHeight;

    tileSprites.draw(g, tileFrame, tileX, tileY, (byte)0);
    // The second tile is the same frame drawn with flag 1, placed right after the first.
    tileSprites.draw(g, tileFrame, tileX + tileSprites.getWidth(tileFrame), tileY, (byte)1);
  }

  /**
   * Reads a count byte, then four-byte records, keeping each record's x and y.
   */
  private static void loadMapData() {
    if (mapPoints != null)
      return; 
    try {
      byte[] data = ResourceLoader.getInstance().loadData("map.gmapper");
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bis);
      byte count = dis.readByte();
      // The count is a signed byte, so above 127 it is negative and the allocation throws.
      // mapPoints then stays null and the load is retried on the next state change.
      mapPoints = new byte[count * 2];
      // each record holds x and y followed by two unused bytes
      for (int i = 0; i < count; i++) {
        mapPoints[i * 2] = dis.readByte();
        mapPoints[i * 2 + 1] = dis.readByte();
        dis.readByte();
        dis.readByte();
      } 
    } catch (Exception exception) {
      // If the data ends early, mapPoints is already set and stays partly filled, so it is not
      // reloaded.
      return;
    } 
  }

  /**
   * Background fill, the map (frame 0) centred, level markers and then the status line and menu
   * bar.
   */
  private static void drawMapScreen(Graphics g) {
    g.setColor(-12366058);
    g.fillRect(0, 0, 352, 416);
    mapSprites.drawAnimated(g, 0, 0L, 352 / 2, 416 / 2, (byte)0);
    drawLevelMap(g);
    drawLevelSelect(g);
  }

  private static void drawLevelSelect(Graphics g) {
    int marginX = 4;
    int iconY = 4;
    int textGap = 4;

    Assets.mainSprites.draw(g, 8, marginX, iconY, (byte)0);

    String livesText = "x" + GameData.lives;
    GameEngine.menuFont.drawString(g, livesText, marginX + Assets.mainSprites.getWidth(8) + textGap, (Assets.mainSprites.getHeight(8) - GameEngine.menuFont.lineHeight >> 1) + iconY, 20);

    String scoreText = "" + GameData.score;
    // Right-aligned at x = 348 (anchor TOP|RIGHT = 24).
    GameEngine.textFont.drawText(g, scoreText, 0, iconY, 348, 416, 24);

    // The rating is shown as "rating-max" for the selected level, centred together with icon frame
    // 7.
    String ratingText = GameData.getLevelRating(selectedLevel) + "-" + GameData.maxRating;
    int ratingWidth = GameEngine.menuFont.stringWidth(ratingText.toCharArray());
    mainSprites.draw(g, 7, 352 - mainSprites.getWidth(7) - ratingWidth >> 1, 3, (byte)0);
    GameEngine.menuFont.drawString(g, ratingText, (352 - ratingWidth + mainSprites.getWidth(7) >> 1) + 4, (GameEngine.menuFont.lineHeight >> 1) + 3, 20);

    // Forces both soft keys on for this screen before the bar is drawn.
    showRightKey = true;
    showLeftKey = true;
    drawMenuPanel(g, hudHeight);
  }

  private static void drawLevelMap(Graphics g) {
    int offsetX = 352 - mapSprites.getWidth(0) >> 1;
    int offsetY = 416 - mapSprites.getHeight(0) >> 1;
    g.setColor(-65536);
    // spread the levels evenly over the map path points
    int level = 0;
    // Each step is the remaining points divided by the remaining levels. For 40 points and 15
    // levels the steps are 2 for the first six levels and 3 after. With fewer points than levels,
    // the step is 0 and several levels share a point.
    for (int i = 0; i < mapPoints.length >> 1 && level < levelCount; i += ((mapPoints.length >> 1) - i) / (levelCount - level), level++) {
      if (level > GameData.maxLevel) {
        // Colour rule: red if the level is above maxLevel, green if its rating is maxRating, yellow
        // otherwise.
        g.setColor(-65536);
      } else if (GameData.getLevelRating(level) == GameData.maxRating) {
        g.setColor(-16711936);
      } else {
        g.setColor(-256);
      } 
      // Coordinates are read unsigned, so stored values up to 255 work.
      int circleX = offsetX + (mapPoints[i * 2] & 0xFF) + 10 - 4;
      int circleY = offsetY + (mapPoints[i * 2 + 1] & 0xFF) - 9;
      g.fillArc(circleX, circleY, 9, 9, 0, 360);
      g.setColor(-16777216);
      g.drawArc(circleX, circleY, 9, 9, 0, 360);
      // The selected level also gets hud frame 3, centred on its point.
      if (level == selectedLevel) {
        int selX = offsetX + (mapPoints[i * 2] & 0xFF) - (hudSprites.getWidth(3) >> 1) + 10;
        int selY = offsetY + (mapPoints[i * 2 + 1] & 0xFF) + (hudSprites.getHeight(3) >> 1) - 9;
        hudSprites.draw(g, 3, selX, selY, (byte)0);
      } 
    } 
  }

  /**
   * Level choice stays within the unlocked range.
   */
  private static void handleLevelSelectInput() {
    if (GameEngine.keyNext) {
      // Next wraps modulo levelCount but is capped at maxLevel. With maxLevel 4, moving next from
      // 4 stays at 4; with maxLevel 14, it wraps from 14 to 0.
      selectedLevel = (selectedLevel + 1) % levelCount;
      if (selectedLevel > GameData.maxLevel)
        selectedLevel = GameData.maxLevel; 
    } 
    if (GameEngine.keyPrev) {
      selectedLevel--;
      // Going back from 0 wraps to the last level only when every level is unlocked; otherwise it
      // stays at 0.
      if (selectedLevel < 0)
        if (GameData.maxLevel == levelCount - 1) {
          selectedLevel = GameData.maxLevel;
        } else {
          selectedLevel = 0;
        }  
    } 
  }

  /**
   * Sound question screen: texts[26] in the top band, two soft-key labels at the bottom and an
   * animation in the middle.
   */
  private static void drawSoundScreen(Graphics g) {
    g.setColor(-4641044);
    g.fillRect(0, 0, 352, 416);
    g.setColor(-10743706);
    g.fillRect(0, 0, 352, 104);
    g.fillRect(0, 364, 352, 52);
    g.setColor(0);
    g.fillRect(0, 104, 352, 2);
    g.fillRect(0, 364, 352, 2);
    GameEngine.menuFont.drawText(g, GameEngine.texts[26], 0, 0, 352, 104, 3);

    int metaX = 4;
    int metaY = 416 - GameEngine.menuFont.lineHeight - 4;

    GameEngine.menuFont.drawString(g, GameEngine.texts[71], metaX, metaY, 20);
    GameEngine.menuFont.drawString(g, GameEngine.texts[72], 352 - 4, metaY, 24);

    // Needs extraSprites, which resourceUsers row 1 keeps only for state 21.
    mainSprites.drawAnimated(g, 1, GameEngine.frameTime, 176 - mainSprites.getPivotX(0), 208 + extraSprites.getHeight(1), (byte)0);
  }

  /**
   * Language list. The heading follows the highlighted row through languageOrder, and an arrow
   * marks the cursor row.
   */
  private static void drawLanguageScreen(Graphics g) {
    int rowIndex = 0;
    String[] titles = {
        "SELECCIONE IDIOMA:", "CHOOSE YOUR LANGUAGE:", 
        "SCEGLIERE LA SUA LINGUA:", "CHOISIR VOTRE LANGUE:", "W\u00ef\u00bf\u00bdHLEN SIE IHRE SPRACHE:"
      };

    // The rows start at the x that would centre the first label plus the arrow.
    int labelWidth = GameEngine.menuFont.stringWidth(GameEngine.texts[28 + menuTextOffsets[23]].toCharArray()) + hudSprites.getWidth(2) + 3;

    int optionX = 352 - labelWidth >> 1;

    g.setColor(-4641044);
    g.fillRect(0, 0, 352, 416);
    g.setColor(-10743706);
    g.fillRect(0, 0, 352, 104);
    g.fillRect(0, 364, 352, 52);
    g.setColor(0);
    g.fillRect(0, 104, 352, 2);
    g.fillRect(0, 364, 352, 2);

    // The heading changes with the cursor, so it appears in the language of the highlighted row.
    GameEngine.menuFont.drawText(g, titles[languageOrder[cursor]], 0, 0, 352, 104, 3);

    int totalHeight = stateOptions[currentState].length * (GameEngine.menuFont.lineGap * 4 + GameEngine.menuFont.lineHeight) + 15;
    // The precedence of >> applies it to the whole sum, which centres the list in the area below
    // the top band.
    int startY = 104 - hudSprites.getHeight(1) + (416 - totalHeight) >> 1;

    for (int i = 0; i < stateOptions[currentState].length; i++) {
      GameEngine.menuFont.drawText(g, GameEngine.texts[28 + menuTextOffsets[23] + languageOrder[i]], optionX, startY + i * (GameEngine.menuFont.lineGap * 4 + GameEngine.menuFont.lineHeight), 352, 100, 20);
    } 

    hudSprites.draw(g, 0, 4, 416 - hudSprites.getHeight(0) - 4, (byte)0);
    // The arrow is frame 2 with flag 1, vertically centred on the cursor row.
    hudSprites.draw(g, 2, optionX - hudSprites.getWidth(2) - 3, startY + cursor * (GameEngine.menuFont.lineGap * 4 + GameEngine.menuFont.lineHeight) + (GameEngine.textFont.lineHeight - hudSprites.getHeight(2) >> 1), (byte)1);
  }

  /**
   * Linear search of one resourceUsers row. resourceId must be a valid row index.
   */
  private static boolean isResourceNeeded(int resourceId, int stateId) {
    for (int i = 0; i < resourceUsers[resourceId].length; i++) {
      if (resourceUsers[resourceId][i] == stateId)
        return true; 
    } 
    return false;
  }

  /**
   * Offers to upload the score when it is nonzero and online play is enabled. It needs an alias,
   * and shows the returned ranking at 95% size. The score is reset only by a successful upload.
   */
  public static void checkRegistration() {
    if (GameData.score == 0) {
      return;
    }

    if (!NetRequest.onlineEnabled) {
      return;
    }

    // A negative result from the dialog is treated as declining.
    GameEngine.dialog = new Dialog(1, GameEngine.texts[55].toCharArray());
    int result = GameEngine.dialog.show();
    GameEngine.dialog = null;
    if (result < 0) {
      return;
    }

    StringBuffer userName = new StringBuffer("");
    boolean ok = obtainAlias(userName);
    if (!ok) {
      return;
    }

    ok = uploadScore(userName);
    if (!ok) {
      return;
    }
    Dialog.heightPercent = 95;
    Dialog.widthPercent = 95;
    GameEngine.dialog = new Dialog(5, "".toCharArray());
    GameEngine.dialog.show();
    GameEngine.dialog = null;
    Dialog.heightPercent = 80;
    Dialog.widthPercent = 80;
  }

  private static void openBuyPage() {
    try {
      // serialCode must start with three decimal digits and continue with an even run of hex
      // digits. Any parse, write or platformRequest failure is swallowed and the menu comes back.
      int key = Integer.parseInt(NetRequest.serialCode.substring(0, 3));
      // Example: a serial of three digits plus 8 hex digits gives 2 + 4 + 2 + 4 = 12 bytes, padded
      // to 16 and sent as 32 hex characters.
      byte[] serialBytes = hexToBytes(NetRequest.serialCode.substring(3));
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(stream);
      writer.writeShort(key);
      writer.write(serialBytes);
      writer.write(5);
      writer.write(1);
      writer.writeInt(1001);
      // The buffer holds the key as a short, the serial bytes, the bytes 5 and 1, and the int
      // 1001.
      byte[] out = encryptPadded(stream.toByteArray());
      String hexData = bytesToHex(out, false);
      // After the request, the game moves to state 7.
      NeenyaMIDlet.instance.platformRequest(NetRequest.getUrl(1) + "?dat=" + hexData);
      enterState(7);
    } catch (Exception exception) {
      enterState(0);
    }
  }

  /**
   * Two hex digits per byte. A trailing odd digit is ignored, and a non-hex pair throws
   * NumberFormatException.
   */
  private static byte[] hexToBytes(String hex) {
    byte[] out = new byte[hex.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int index = i * 2;

      out[i] = (byte)Integer.parseInt(hex.substring(index, index + 2), 16);
    } 

    return out;
  }

  // zero-pads the data to whole 8-byte blocks and encrypts each block
  private static byte[] encryptPadded(byte[] data) {
    // 12 bytes give count 2 and a 16-byte buffer with 4 zero bytes at the end. Empty input gives
    // an empty result.
    int blockSize = 8;
    int count = data.length / blockSize;
    if (data.length % blockSize > 0)
      count++; 
    byte[] padded = new byte[count * blockSize];
    byte[] out = new byte[padded.length];
    System.arraycopy(data, 0, padded, 0, data.length);
    for (int i = 0; i < count; i++)
      System.arraycopy(encryptBlock(padded, i * blockSize, false), 0, out, i * blockSize, blockSize); 
    return out;
  }

  // XTEA, 32 rounds, little-endian words
  private static byte[] encryptBlock(byte[] data, int offset, boolean decrypt) {
    // The top byte is not masked because shifting it left by 24 discards its sign extension.
    int idx = offset;
    int v0 = (data[idx++] & 0xFF) | (data[idx++] & 0xFF) << 8 | (data[idx++] & 0xFF) << 16 | data[idx++] << 24;
    int v1 = (data[idx++] & 0xFF) | (data[idx++] & 0xFF) << 8 | (data[idx++] & 0xFF) << 16 | data[idx] << 24;
    int rounds = 32;
    if (!decrypt) {
      int sum = 0;
      for (int i = rounds; i-- > 0;) {
        // sum & 3 picks the key word for the first half-round and (sum >> 11) & 3 for the second.
        v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + cipherKey[sum & 0x3];
        sum -= 1640531527;
        v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + cipherKey[sum >> 11 & 0x3];
      } 
    } else {
      // Minus 957401312 is 32 times the per-round change of sum, wrapped to 32 bits: the value sum
      // reaches after encryption. Decryption therefore runs the rounds backward from there.
      int sum = -957401312;
      for (int i = rounds; i-- > 0;) {
        v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + cipherKey[sum >> 11 & 0x3];
        sum += 1640531527;
        v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + cipherKey[sum & 0x3];
      } 
    } 
    // Written back low byte first, matching how the words were read.
    byte[] out = new byte[8];
    out[0] = (byte)v0;
    out[1] = (byte)(v0 >>> 8);
    out[2] = (byte)(v0 >>> 16);
    out[3] = (byte)(v0 >>> 24);
    out[4] = (byte)v1;
    out[5] = (byte)(v1 >>> 8);
    out[6] = (byte)(v1 >>> 16);
    out[7] = (byte)(v1 >>> 24);
    return out;
  }

  /**
   * Two digits per byte, upper-cased at the end, so 0x0A becomes "0A". With spaced, a space
   * follows every byte.
   */
  private static String bytesToHex(byte[] data, boolean spaced) {
    StringBuffer sb = new StringBuffer(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      int value = data[i] & 0xFF;
      if (value < 16)
        sb.append('0'); 
      sb.append(Integer.toHexString(value));
      if (spaced)
        sb.append(' '); 
    } 
    return sb.toString().toUpperCase();
  }

  /**
   * Stores exactly 8 chars as 16 bytes in the "aliasn" record. Longer aliases are cut to 8 and
   * shorter ones are padded with '\0'. Any failure is printed and ignored.
   */
  private static void saveAlias(String alias) {
    try {
      char[] buf = new char[8];
      for (int i = 0; i < alias.length() && i < 8; i++)
        buf[i] = alias.charAt(i); 
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = 0; i < 8; i++)
        dos.writeChar(buf[i]); 
      NetRequest.saveRecord("aliasn", baos);
      dos.close();
      baos.close();
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }

  private static String loadAlias() {
    char[] buf = new char[8];
    try {
      // The caller treats a null stream as "no alias stored".
      DataInputStream dis = NetRequest.loadRecord("aliasn");
      if (dis == null)
        return null; 
      for (int i = 0; i < 8; i++)
        buf[i] = dis.readChar(); 
    } catch (Exception e) {
      return null;
    } 
    // The '\0' padding of saveAlias is cut off, so a cleared alias reads as "". Any read failure
    // or missing record returns null.
    String saved = new String(buf);
    return saved.indexOf('\0') < 0 ? saved : saved.substring(0, saved.indexOf('\0'));
  }

  /**
   * Prompts for a new alias and tries to register it. The result is true only when registration
   * sets aliasRegistered.
   */
  private static boolean registerAlias(StringBuffer out) {
    System.out.println("registeralias");
    GameEngine.dialog = new Dialog(4, (messages[5] + "\n........").toCharArray());
    int result = GameEngine.dialog.show();
    // Read before the dialog reference is dropped; it holds the text typed into the input dialog.
    alias = GameEngine.dialog.inputText;
    GameEngine.dialog = null;
    System.out.println("sali");
    if (result < 0) {
      return false;
    }
    // An empty entry is treated like a cancel.
    if (!alias.equals("")) {
      System.out.println("crea alias");
      aliasRegistered = false;
      requestAliasRegistration(out);
      if (aliasRegistered) {
        return true;
      }
      return false;
    } 
    return false;
  }

  /**
   * Request body: score and maxLevel as ints, play time in whole seconds as a long, then the byte
   * 10. 125400 ms is sent as 125.
   */
  private static void writeScore(DataOutputStream dos) throws IOException {
    dos.writeInt(GameData.score);
    dos.writeInt(GameData.maxLevel);
    dos.writeLong(GameData.playTime / 1000L);
    dos.writeByte(10);
  }

  /**
   * Called only after the server accepts the upload.
   */
  private static void resetScore() {
    GameData.score = 0;
    GameData.playTime = 0L;
  }

  /**
   * Reply layout: a count byte, the player's one-based position as an int, then per entry a name,
   * a 3-byte code, a score and a level.
   */
  private static void readRanking(DataInputStream dis, NetRequest conn) throws IOException {
    byte count = dis.readByte();
    // A count of 0 leaves ranking null, and the callers report that as failure. A count above
    // 127 reads as negative and the allocation throws.
    if (count == 0) {
      ranking = null;
      return;
    } 
    int target = dis.readInt() - 1;
    ranking = new ScoreEntry[count];
    for (int i = 0; i < ranking.length; i++) {
      ranking[i] = new ScoreEntry();
      ranking[i].rank = i + 1;
      // The name is read from conn.input, the same stream dis wraps, so the reads stay in order.
      ranking[i].name = NetRequest.readString(conn.input);
      byte[] initialsBytes = new byte[3];
      dis.read(initialsBytes);
      ranking[i].code = new String(initialsBytes);
      ranking[i].score = dis.readInt();
      ranking[i].level = dis.readInt();
      // The entry whose position matches the player's is highlighted.
      if (ranking[i].rank - 1 == target)
        ranking[i].highlighted = true; 
    } 
    // the player's own entry lies outside the list: append it after a gap marker
    if (target >= count) {
      // Example: 10 entries and position 25. The last entry gets rank 25 and the highlight, a copy
      // of it becomes entry 11, and entry 10 gets rank -1, giving ranks 1 to 9, -1, 25.
      ScoreEntry[] longer = new ScoreEntry[count + 1];
      ranking[count - 1].rank = target + 1;
      ranking[count - 1].highlighted = true;
      for (int i = 0; i < ranking.length; i++)
        longer[i] = ranking[i]; 
      ranking = longer;
      ranking[ranking.length - 1] = new ScoreEntry();
      ranking[ranking.length - 1].name = ranking[ranking.length - 2].name;
      ranking[ranking.length - 1].score = ranking[ranking.length - 2].score;
      ranking[ranking.length - 1].highlighted = ranking[ranking.length - 2].highlighted;
      ranking[ranking.length - 1].level = ranking[ranking.length - 2].level;
      ranking[ranking.length - 1].code = ranking[ranking.length - 2].code;
      ranking[ranking.length - 1].rank = ranking[ranking.length - 2].rank;
      ranking[ranking.length - 2].rank = -1;
    } 
  }

  /**
   * Two header bytes: requestType, then 10. Types other than 1 and 2 are still sent after the
   * debug line.
   */
  private static void writeRequestHeader(DataOutputStream dos) throws IOException {
    switch (requestType) {
      case 1:
      case 2:
        break;
      default:
        System.out.println("NO PUEDES HACER ESTE TIPO DE PETICION EN ESTE JUEGO");
        break;
    } 
    dos.writeByte(requestType);
    dos.writeByte(10);
  }

  /**
   * Puts an alias into out and returns true when it has at least 3 characters. An app property
   * takes priority and is also stored; otherwise the stored record is used.
   */
  private static boolean obtainAlias(StringBuffer out) {
    String saved = NeenyaMIDlet.instance.getAppProperty("zedalias");
    if (saved == null) {
      saved = loadAlias();
    } else {
      saveAlias(saved);
    } 

    // A stored "AB" gives false without any network request.
    if (saved != null)
      out.append(saved); 

    // With no alias, the player confirms, then a type 3 request is retried until
    // handleNetworkResult says stop.
    if (out.toString().equals("")) {
      GameEngine.dialog = new Dialog(1, messages[2].toCharArray());
      int result = GameEngine.dialog.show();
      GameEngine.dialog = null;

      if (result < 0) {
        return false;
      }

      try {
        boolean done = false;
        while (!done) {
          NetRequest job = new NetRequest(3, new ByteArrayOutputStream());
          Thread work = new Thread(job);
          work.start();
          // The dialog gets the worker thread, and job.status is read right after show() returns.
          GameEngine.dialog = new Dialog(3, messages[8].toCharArray(), work);
          GameEngine.dialog.show();
          GameEngine.dialog = null;

          // Status 0 clears out and returns registerAlias's result directly, bypassing the length
          // check below.
          if (job.status == 0) {
            out.delete(0, out.length());

            if (job.input != null) {
              job.input.close();
            }

            if (job.connection != null) {
              job.connection.close();
            }

            System.gc();
            return registerAlias(out);
          } 
          done = handleNetworkResult(out, job);

          if (job.input != null) {
            job.input.close();
          }

          if (job.connection != null) {
            job.connection.close();
          }

          System.gc();
        } 
      } catch (Exception ex) {
        // Any exception shows the "-6:" error and leaves out as it is.
        GameEngine.dialog = new Dialog(0, ("-6: " + messages[7]).toCharArray());
        GameEngine.dialog.show();
        GameEngine.dialog = null;
      } 
    } 
    if (out.length() < 3) {
      return false;
    }
    return true;
  }

  /**
   * Sends the alias for registration. On success out and the store hold it, and aliasRegistered is
   * set. Other statuses are handled by handleNetworkResult until it says stop.
   */
  private static void requestAliasRegistration(StringBuffer out) {
    try {
      boolean done = false;
      while (!done) {
        NetRequest job = new NetRequest(2, new ByteArrayOutputStream());
        Thread work = new Thread(job);
        // The body is written before the thread starts, so it is complete when the worker runs.
        job.output.write(alias.getBytes());
        work.start();
        GameEngine.dialog = new Dialog(3, messages[6].toCharArray(), work);
        GameEngine.dialog.show();
        GameEngine.dialog = null;

        if (job.status == 0) {
          out.delete(0, out.length());
          out.insert(0, alias);
          aliasRegistered = true;
          saveAlias(out.toString());
          done = true;
        } else {
          // Accepting a suggested alias returns false, so the next pass sends the suggestion.
          done = handleNetworkResult(out, job);
        } 

        if (job.input != null) {
          job.input.close();
        }

        if (job.connection != null) {
          job.connection.close();
        }

        System.gc();
      } 
      return;
    } catch (Exception ex) {
      GameEngine.dialog = new Dialog(0, ("-6: " + messages[7]).toCharArray());
      GameEngine.dialog.show();
      GameEngine.dialog = null;
      return;
    } 
  }

  /**
   * Uploads the score and reads back the ranking. The result is true only when a ranking with at
   * least one entry came back.
   */
  private static boolean uploadScore(StringBuffer out) {
    try {
      ranking = null;
      boolean done = false;
      while (!done) {
        NetRequest job = new NetRequest(0, new ByteArrayOutputStream());
        Thread work = new Thread(job);
        DataOutputStream dos = new DataOutputStream(job.output);
        // The body goes into the job's buffer before the worker starts.
        writeScore(dos);
        work.start();
        GameEngine.dialog = new Dialog(3, messages[6].toCharArray(), work);
        GameEngine.dialog.show();
        GameEngine.dialog = null;
        dos.close();
        if (job.status == 0) {
          DataInputStream dis = new DataInputStream(job.input);
          // A reply with count 0 still resets the score, but returns false because ranking stays
          // null.
          readRanking(dis, job);
          resetScore();
          done = true;
        } else {
          done = handleNetworkResult(out, job);
        } 

        if (job.input != null) {
          job.input.close();
        }

        if (job.connection != null) {
          job.connection.close();
        }

        System.gc();
      } 
    } catch (Exception ex) {
      GameEngine.dialog = new Dialog(0, ("-6: " + messages[7]).toCharArray());
      GameEngine.dialog.show();
      GameEngine.dialog = null;
      ranking = null;
    } 
    if (ranking == null)
      return false; 
    return true;
  }

  /**
   * Fetches the ranking with a two-byte header request; the loop and result are the same as in
   * uploadScore.
   */
  private static boolean downloadRanking(StringBuffer out) {
    ranking = null;
    boolean flag = false;
    try {
      while (!flag) {
        NetRequest job = new NetRequest(1, new ByteArrayOutputStream());
        Thread work = new Thread(job);
        DataOutputStream dos = new DataOutputStream(job.output);
        writeRequestHeader(dos);
        work.start();
        GameEngine.dialog = new Dialog(3, messages[6].toCharArray(), work);
        GameEngine.dialog.show();
        GameEngine.dialog = null;
        dos.close();
        if (job.status == 0) {
          DataInputStream dis = new DataInputStream(job.input);
          System.out.println("1.2-");
          readRanking(dis, job);
          flag = true;
        } else {
          System.out.println("2");
          flag = handleNetworkResult(out, job);
        } 

        if (job.input != null) {
          job.input.close();
        }

        if (job.connection != null) {
          job.connection.close();
        }

        System.gc();
      } 
    } catch (Exception ex) {
      GameEngine.dialog = new Dialog(0, ("-6: " + messages[7]).toCharArray());
      GameEngine.dialog.show();
      GameEngine.dialog = null;
      ranking = null;
    } 
    if (ranking == null)
      return false; 
    return true;
  }

  // returns true when the request loop should stop
  private static boolean handleNetworkResult(StringBuffer out, NetRequest job) throws Exception {
    // Non-zero statuses: 1 and 5 show a message and stop, 2 and 7 lead to a new alias, 3 offers
    // the server's suggestion, 4 takes an assigned alias, and 6 and the rest offer a retry.
    switch (job.status) {
      case 1:
        GameEngine.dialog = new Dialog(0, messages[9].toCharArray());
        GameEngine.dialog.show();
        GameEngine.dialog = null;
        return true;
      case 2:
        GameEngine.dialog = new Dialog(0, messages[10].toCharArray());
        GameEngine.dialog.show();
        GameEngine.dialog = null;
        registerAlias(out);
        return true;
      // The server sends a suggested alias. Declining starts a new registration, nested inside the
      // current one.
      case 3: {
        String suggested = NetRequest.readString(job.input).toUpperCase();
        GameEngine.dialog = new Dialog(1, (messages[11] + " " + suggested).toCharArray());
        int choice = GameEngine.dialog.show();
        GameEngine.dialog = null;
        if (choice < 0) {
          aliasRegistered = false;
          registerAlias(out);
          return true;
        } 
        // Accepting returns false, so the calling loop repeats with this alias.
        alias = suggested;
        aliasRegistered = true;
        break;
      }
      // The server-assigned alias replaces out and is stored; loops stop.
      case 4: {
        String assigned = NetRequest.readString(job.input).toUpperCase();
        GameEngine.dialog = new Dialog(0, (messages[13] + " " + assigned).toCharArray());
        GameEngine.dialog.show();
        GameEngine.dialog = null;
        out.delete(0, out.length());
        out.insert(0, assigned);
        saveAlias(out.toString());
        return true;
      }
      case 5:
        GameEngine.dialog = new Dialog(0, messages[12].toCharArray());
        GameEngine.dialog.show();
        GameEngine.dialog = null;
        alias = "";
        return true;
      case 6: {
        // The first reply byte is shown as a signed error code. Any non-negative answer returns
        // false and retries.
        GameEngine.dialog = new Dialog(1, (String.valueOf((byte)job.input.read()) + ": " + messages[7] + ". " + messages[14]).toCharArray());
        int choice = GameEngine.dialog.show();
        GameEngine.dialog = null;
        if (choice < 0) {
          alias = "";
          return true;
        } 
        break;
      }
      // Either answer clears the stored alias; a positive one also starts a new registration.
      case 7: {
        GameEngine.dialog = new Dialog(1, messages[1].toCharArray());
        int choice = GameEngine.dialog.show();
        GameEngine.dialog = null;
        if (choice >= 0) {
          out.delete(0, out.length());
          saveAlias(out.toString());
          registerAlias(out);
        } else {
          alias = "";
          out.delete(0, out.length());
          saveAlias(out.toString());
        } 
        return true;
      }
      // Generic failure: declining clears the alias and stops, accepting retries.
      default: {
        GameEngine.dialog = new Dialog(1, (messages[7] + ". " + messages[14]).toCharArray());
        int choice = GameEngine.dialog.show();
        GameEngine.dialog = null;
        if (choice < 0) {
          alias = "";
          return true;
        } 
        break;
      }
    } 
    return false;
  }

  static {
    // Applied at class load to the default 7-entry menu, which becomes {1,10,3,4,5,6,7}, with the
    // back key leading from 10 to the main menu.
    stateOptions[0][1] = 10;

    stateNext[10] = 0;

    cipherKey = new int[] { 0, 0, 0, 0 };
  }
}
