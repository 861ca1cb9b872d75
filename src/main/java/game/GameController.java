/*
 * Runs the menus and front-end screens of a MIDP game. The screen field picks what updateScreens
 * does each update and what paint draws. OPTIONS and NEXT give each screen's menu targets and its
 * back target. enterScreen switches screens and frees or loads the assets that NAVIGATION ties to
 * each screen. Screens 15 and 20 step a sub-state machine that scrolls wrapped story text in
 * 1/256-pixel units. Ranking actions wait in dialogs around NetworkTask threads to resolve an
 * alias, send the score and read a table, and the web link sends a payload encrypted by xteaBlock
 * through a platform request. All fields are static and shared with GameState, Progress and
 * Assets.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.neenya.NeenyaMIDlet;

public final class GameController {

    /**
     * Index of the highlighted entry in OPTIONS[screen]. enterScreen resets it to 0, and on the
     * language list it also picks the title through languageMap.
     */
    public static int selection = 0;

    /**
     * Result flag of the alias flows. registerAlias clears it before calling sendAlias and returns
     * it afterwards. sendAlias sets it on success, and handleNetworkResult sets it when a proposed
     * alias is accepted (status 3).
     */
    public static boolean aliasSaved = false;

    // Title index of each screen, relative to text 28
    public static int[] screenStringIndex = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, -1, -1, -1, -8, -7, -1,
            16, 17, 15, 16, 17, 18, 19, -1};

    /**
     * Network dialog texts, read by fixed index (1, 2 and 5 to 14). It must hold at least 15
     * entries before any ranking call, or the lookups throw.
     */
    public static String[] netMessages;

    /**
     * Loaded from obj8.aej only while slot 3 of NAVIGATION lists the screen being entered.
     */
    public static Sprite obj8Sprite;

    /**
     * Loaded while slot 7 lists the screen (0 to 27 and 50). Frame 0 is the bottom-left arrow, 6
     * the bottom-right arrow, 2 the side marks of the selector bar and 3 the level marker; the
     * width of frame 1 sets the scroll text margin.
     */
    public static Sprite cursorSprite;

    /**
     * Mirror of Assets.obj0Sprite, kept for slot 0 (screens 14, 15, 16, 20, 21). It is refreshed
     * by every loadResourcesFor call and cleared together with it on release.
     */
    public static Sprite menuSprite;

    /**
     * Mirror of Assets.obj2Sprite, kept for slot 1 (screen 21 only). Only the height of its frame
     * 1 is read, to place the animation on screen 21.
     */
    public static Sprite backSprite;

    /**
     * Copy of Progress.characterSprite, loaded through Progress.loadCharacter for slot 12 screens
     * (14, 15, 17, 20, 50). It is drawn animated on the loading screen 17.
     */
    public static Sprite characterSprite;

    /**
     * Loaded from ts5.aej for slot 8 (screen 17). Its frame 0 is drawn twice side by side on the
     * loading screen, the second copy with flag 1.
     */
    public static Sprite logoSprite;

    /**
     * Loaded from obj10.aej for slot 9 (screen 16). It is the map behind the level markers, and
     * the size of its frame 0 also centres the marker coordinates.
     */
    public static Sprite mapPointsSprite;

    /**
     * Background of screen 28 and of every screen painted through the default branch of paint.
     * Slot 13 keeps it for screens 0 to 14, 18, 19 and 23 to 28.
     */
    public static Image splashImage;

    /**
     * Header image of the ending story (screen 20), held by slot 15 on screens 15 and 20.
     */
    public static Image finalImage;

    /**
     * Header image of the opening story (screen 15), held by slot 16 on screens 15 and 20.
     */
    public static Image startImage;

    /**
     * Y value passed to paintTextBox, whose box starts 26 pixels lower (147 with 121). It is also
     * the bottomOffset of the selector bar, which shrinks the text area there.
     */
    public static int panelOffset = 121;

    // Target screens of the entries of each screen's menu
    public static byte[][] OPTIONS = {{1, 2, 3, 4, 5, 6, 7}, {9, 8}, {10, 11}, null, null, {12, 13, 14}, null, null,
            {15}, {16}, {18, 19}, {23, 24, 25, 26, 27}, {0}, {0}, {0}, {16}, {17}, null, null, null, null, {28},
            {23, 24, 25, 26, 27}, null, null, null, null, null, {0}};

    // Back target of each screen, -1 when there is none
    public static byte[] NEXT = {-1, 0, 0, 0, 0, 0, -1, 0, 1, 1, 2, 2, -2, -2, -2, 8, 0, 9, 10, 10, -1, 28, -1, 11,
            11, 11, 11, 11, -1};

    /**
     * Current screen, used as the index into OPTIONS, NEXT and screenStringIndex. Starting at 22,
     * the first update enters 21 (sound prompt). Fire or back there goes to 28 (splash), which
     * enters 0 (main menu) on its next update.
     */
    public static int screen = 22;

    /**
     * Zero-based level highlighted on screen 16. It is shown as levelIndex + 1 and copied to
     * GameState.startLevel when screen 17 ends.
     */
    public static int levelIndex = 0;

    /**
     * Number of level markers on the map, and the wrap bound of the next key on the level select.
     */
    public static int levelCount = 15;

    /**
     * Width left for the title between the side marks, recomputed on each selector paint as 176 -
     * 2 * (frame-2 width) + 4. A title wider than this scrolls as a marquee.
     */
    public static int dialogWidth = 70;

    /**
     * Gap in pixels between the two marquee copies. updateMarquee adds it to the wrap length, so
     * the copies stay one gap apart.
     */
    public static int spacing = 10;

    /**
     * Arrow flags of the selector bar. enterScreen always turns the left one on, and turns the
     * right one on only when NEXT has a back target. paintResultScreen forces both on.
     */
    public static boolean showLeftArrow = true;

    public static boolean showRightArrow = false;

    /**
     * Milliseconds spent on the loading screen 17, counted at 50 per update. After ten updates it
     * reads 500 and still waits; the eleventh reaches 550 and starts the level, unless fire came
     * first.
     */
    public static int timer = 0;

    /**
     * Maps a row of the language list to the offset of its text and of its title entry. Row 0
     * shows text 28 + 15 + 1 = 44 and, when highlighted, titles[1].
     */
    public static final int[] languageMap = {1, 3, 4, 2, 0};

    // Screens on which each resource slot stays loaded
    public static byte[][] NAVIGATION = {{14, 15, 16, 20, 21}, {21}, {15}, new byte[0], {15, 20}, {15, 20},
            {15, 20}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 50}, {17}, {16}, {15, 20}, {15, 20}, {14, 15, 17, 20, 50},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 18, 19, 23, 24, 25, 26, 27, 28}, new byte[0],
            {15, 20}, {15, 20}, {14}};

    /**
     * Step of the story sequence on screens 15 and 20. The stepSlide methods advance it when animX
     * passes their limit.
     */
    public static int subState;

    /**
     * Step whose one-time setup has already run. The value -1 forces the setup of step 0 on the
     * next update, which is why it is reset whenever a sequence is left.
     */
    public static int lastSubState = -1;

    /**
     * Width of the scroll text column: 176 minus textX on each side.
     */
    public static int textWidth;

    /**
     * Vertical scroll position of the story text in 1/256 pixel. It starts two line heights above
     * zero, drops by scrollSpeed each update and goes negative as the text moves up.
     */
    public static int scrollY;

    /**
     * Left edge of the scroll text column: the width of cursor frame 1 plus 6.
     */
    public static int textX;

    /**
     * Scroll step per update in 1/256 pixel, set by initScrollText.
     */
    public static int scrollSpeed;

    /**
     * Line-break table that textFont.wrapLines returns for wrapText; it is passed back to
     * drawWrapped and stays null until the first initScrollText.
     */
    public static short[][] wrapIdx;

    public static char[] wrapText;

    /**
     * Story timer in 1/256 pixel. -10240 is -40 pixels, the start value that every slide resets
     * to.
     */
    public static int animX = -10240;

    /**
     * Reset to 0 when entering a slot-10 screen (15 or 20).
     */
    public static int loadStep;

    /**
     * Marquee position in 1/256 pixel. It moves 200 (about 0.78 pixel) left per update and wraps
     * by the text width plus spacing.
     */
    public static int marqueeOffset = 0;

    /**
     * Width of the current title in pixels, measured by updateMarquee on each update.
     */
    public static int textW;

    /**
     * Position of the loading block in 1/256 pixel over a 146-pixel cycle; see paintProgressBar.
     */
    public static int loadAnim = 0;

    /**
     * Time of the last progress-bar paint. 0 means none yet, so the first paint moves the block by
     * 0.
     */
    public static long lastTime = 0L;

    /**
     * Map points stored as x, y byte pairs, read as unsigned offsets from the top-left of map
     * frame 0. loadMap loads them once.
     */
    public static byte[] mapPoints;

    // XTEA key
    public static int[] KEY = {0, 0, 0, 0};

    /**
     * Last ranking table read by readScores. It is null when the reply held no entries or a
     * request failed, and syncScores and fetchScores then return false.
     */
    public static ScoreEntry[] scores;

    /**
     * Operation byte sent by writeRequest. Values other than 1 and 2 only print a console warning
     * and are still sent.
     */
    public static int sOperation = 1;

    /**
     * Alias typed in registerAlias or accepted in handleNetworkResult status 3. sendAlias sends
     * its bytes, and the declining paths reset it to an empty string.
     */
    public static String playerAlias;

    /**
     * XTEA round constant. As an int it holds the same 32 bits as the unsigned value, and every
     * sum wraps modulo 2^32.
     */
    private static final int TEA_DELTA = 0x9e3779b9;

    /**
     * Round count. Decryption starts sum at delta << 5, which equals delta * 32 in 32-bit
     * arithmetic, the sum reached after 32 encryption rounds.
     */
    private static final int TEA_ROUNDS = 32;

    static {
        // The second entry of the main menu opens the sound menu (screen 10) instead of 2, and the
        // back target of screen 10 becomes the main menu instead of 2.
        OPTIONS[0][1] = 10;
        NEXT[10] = 0;
    }

    /**
     * Rebuilds the main menu from the network flags. Without the web link, target 4 is dropped;
     * without ranking, target 3 is dropped; without both, both go. With both enabled the current
     * array is kept. For example, web link off and ranking on gives {1, 2, 3, 5, 6, 7}, which
     * becomes {1, 10, 3, 5, 6, 7} after the override below.
     */
    public static void updateMainMenu() {
        if (!NetworkTask.webLinkEnabled && NetworkTask.rankingEnabled) {
            OPTIONS[0] = new byte[]{1, 2, 3, 5, 6, 7};
        } else if (NetworkTask.webLinkEnabled && !NetworkTask.rankingEnabled) {
            OPTIONS[0] = new byte[]{1, 2, 4, 5, 6, 7};
        } else if (!NetworkTask.webLinkEnabled && !NetworkTask.rankingEnabled) {
            OPTIONS[0] = new byte[]{1, 2, 5, 6, 7};
        }
        // The new arrays carry 2 at index 1 again, so the override from the static block must be
        // repeated here.
        OPTIONS[0][1] = 10;
        NEXT[10] = 0;
    }

    /**
     * Switches to a screen: it marks a redraw, resets the highlight, swaps the per-screen assets
     * and sets the arrows. Callers cannot rely on selection keeping its value across this call.
     */
    public static void enterScreen(int screen) {
        GameState.redraw = true;
        GameController.screen = screen;
        selection = 0;

        // Release runs before load, so assets the new screen does not list are dropped before new
        // ones are read, which keeps peak memory lower. Both steps use the same NAVIGATION lists,
        // so an asset stays loaded on every screen its slot lists.
        releaseResourcesFor(screen);
        loadResourcesFor(screen);
        // A screen without a back target shows only the left arrow.
        if (NEXT[GameController.screen] == -1) {
            showLeftArrow = true;
            showRightArrow = false;
        } else {
            showRightArrow = true;
            showLeftArrow = true;
        }
    }

    /**
     * Runs the logic of the current screen once per update. The marquee is stepped first, and
     * redraw is cleared, then set again only where a screen changes. Several screens wait here
     * inside modal dialogs, and most cases end with enterScreen, whose effects apply at once.
     */
    public static void updateScreens() {
        updateMarquee();
        GameState.redraw = false;
        switch (screen) {
            case 0:
                handleMenuInput();
                return;
            case 1:
                handleMenuInput();
                // Without a saved game the continue menu is skipped: a new game starts on the
                // story screen at level 0.
                if (!GameState.savedGame) {
                    levelIndex = 0;
                    enterScreen(15);
                    GameState.redraw = true;
                    return;
                }
                break;
            case 3: {
                // Ranking view. The alias must resolve and the score table must be fetched. Either
                // failure has already shown its own dialog, and the view returns to the main menu
                // in both outcomes.
                StringBuffer buffer = new StringBuffer("");
                if (fetchAlias(buffer) && fetchScores(buffer)) {
                    // The dialog is enlarged to 95 by 95 only while shown, and the 80 defaults are
                    // restored afterwards.
                    DialogV.maxHeight = 95;
                    DialogV.maxWidth = 95;
                    GameState.dialog = new DialogV(5, "".toCharArray());
                    GameState.dialog.show();
                    GameState.dialog = null;
                    DialogV.maxHeight = 80;
                    DialogV.maxWidth = 80;
                }

                System.out.println("aqui fuera : ");
                if (GameState.dialog == null) {
                    System.out.println("dialog = null");
                }

                enterScreen(0);
                return;
            }
            case 4:
                // Goes on to screen 7 on success, or back to the main menu on any error.
                openWebRequest();
                return;
            case 6: {
                // The about text starts with the version from the MIDlet-Version property,
                // followed by text 3.
                String version = new StringBuffer().append("NEENYA NINJA \n V.").append(
                        ((MIDlet) NeenyaMIDlet.instance).getAppProperty("MIDlet-Version")).append("\n").toString();
                GameState.dialog = new DialogV(0,
                        new StringBuffer().append(version).append(GameState.texts[3]).toString().toCharArray());
                GameState.dialog.show();
                GameState.dialog = null;
                DialogV.maxWidth = 80;
                enterScreen(0);
                return;
            }
            case 7:
                // Leaves the menus: GameState.state becomes 4 with start level 0, flagged as
                // changed.
                GameState.state = 4;
                GameState.redraw = true;
                GameState.startLevel = 0;
                GameState.stateChanged = true;
                return;
            case 8: {
                // Asks for confirmation with text 52. A negative result (refusal) goes back to the
                // main menu; otherwise a new game starts at level 0 through story screen 15.
                GameState.dialog = new DialogV(1, GameState.texts[52].toCharArray());
                int result = GameState.dialog.show();
                GameState.dialog = null;

                if (result < 0) {
                    enterScreen(0);
                    GameState.redraw = true;
                    return;
                }

                levelIndex = 0;
                enterScreen(15);
                GameState.redraw = true;
                return;
            }
            case 9:
                // The level select opens at Progress.currentLevel. enterScreen does not touch
                // levelIndex, so the order of these two lines does not matter.
                enterScreen(16);
                levelIndex = Progress.currentLevel;
                return;
            case 10:
                // Orders the two sound entries so the current setting comes first: with sound on,
                // entry 0 is screen 18.
                if (Progress.sound == 1) {
                    OPTIONS[10][0] = 18;
                    OPTIONS[10][1] = 19;
                } else {
                    OPTIONS[10][0] = 19;
                    OPTIONS[10][1] = 18;
                }
                handleMenuInput();
                return;
            case 12:
                // The help dialogs with texts 0, 1 and 2 all return to screen 5.
                GameState.dialog = new DialogV(0, GameState.texts[0].toCharArray());
                GameState.dialog.show();
                GameState.dialog = null;
                DialogV.maxWidth = 80;
                enterScreen(5);
                return;
            case 13:
                GameState.dialog = new DialogV(0, GameState.texts[1].toCharArray());
                GameState.dialog.show();
                GameState.dialog = null;
                enterScreen(5);
                DialogV.maxWidth = 80;
                return;
            case 14: {
                // Frames of menuSprite shown as icons inside the dialog for text 2, all with zero
                // offset.
                int[] frames = {10, 7, 8, 9, 3, 4, 1};
                int[] offsets = {0, 0, 0, 0, 0, 0, 0};
                GameState.dialog = new DialogV(0, GameState.texts[2].toCharArray(), menuSprite, frames, offsets);
                GameState.dialog.show();
                GameState.dialog = null;
                enterScreen(5);
                DialogV.maxWidth = 80;
                return;
            }
            case 15:
                // Story shown before the game. Fire skips it, and resetting the sub-state lets the
                // next run start again from its setup.
                updateMapScroll();
                if (GameState.firePressed) {
                    subState = 0;
                    enterScreen(16);
                    lastSubState = -1;
                    return;
                }
                break;
            case 16:
                // Moves levelIndex, then the shared menu input applies: fire enters 17
                // (OPTIONS[16] is {17}) and back returns to 0.
                handleLevelSelectInput();
                // falls through
            default:
                handleMenuInput();
                break;
            case 17:
                // Waits 500 ms or for fire, then sets GameState.state to 3 with the highlighted
                // level as the start level.
                timer += 50;
                if (!GameState.firePressed && timer <= 500) {
                    break;
                }
                timer = 0;
                GameState.startLevel = levelIndex;
                GameState.state = 3;
                GameState.redraw = true;
                GameState.stateChanged = true;
                return;
            case 18:
                // Turning sound on resets the music time and track before setting the flag.
                // NEXT[18] is 10, so this returns to the sound menu.
                if (Progress.sound == 0) {
                    GameState.musicTime = 100000L;
                    GameState.musicTrack = -1;
                    Progress.sound = 1;
                }
                if (NEXT[screen] >= 0) {
                    enterScreen(NEXT[screen]);
                    return;
                }
                enterScreen(OPTIONS[screen][selection]);
                return;
            case 19:
                // Turning sound off stops playback first. NEXT[19] is also 10.
                if (Progress.sound == 1) {
                    GameState.stopSound();
                    Progress.sound = 0;
                }
                if (NEXT[screen] >= 0) {
                    enterScreen(NEXT[screen]);
                    return;
                }
                enterScreen(OPTIONS[screen][selection]);
                return;
            case 20:
                // Ending story, which back can leave early. Once the screen has changed, by back
                // or by the sequence reaching step 3, the score is offered and
                // GameState.onEndingFinished runs.
                updateStorySequence();
                if (GameState.backPressed) {
                    enterScreen(0);
                }
                if (screen != 20) {
                    submitScore();
                    GameState.onEndingFinished();
                    return;
                }
                break;
            case 21:
                // Sound prompt: fire turns sound on and back turns it off, each choice saved. The
                // menu input then moves to screen 28, since OPTIONS[21] and NEXT[21] are both 28.
                // settingsDone is set on every update of this screen.
                if (GameState.firePressed) {
                    Progress.sound = 1;
                    handleMenuInput();
                    GameState.saveSettings();
                }
                if (GameState.backPressed) {
                    Progress.sound = 0;
                    handleMenuInput();
                    GameState.saveSettings();
                }
                GameState.settingsDone = true;
                return;
            case 22:
                // Both branches enter the sound prompt.
                if (GameState.settingsDone) {
                    GameState.redraw = true;
                    enterScreen(21);
                    return;
                }
                GameState.redraw = true;
                enterScreen(21);
                return;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // Screens 23 to 27 select languages 0 to 4, and the choice is saved and loaded.
                // The first run then goes on to the sound prompt; later runs go back to the
                // options menu (screen 2).
                Progress.language = screen - 23;
                GameState.saveSettings();
                GameState.loadLanguage(GameState.languageIds[Progress.language]);
                if (!GameState.settingsDone) {
                    enterScreen(21);
                    return;
                }
                enterScreen(2);
                return;
            case 28:
                // Splash screen: whatever the input, the main menu follows on this same update.
                handleMenuInput();
                enterScreen(0);
                return;
            case 56:
                // Idle screen, painted black.
                return;
        }
    }

    /**
     * Sub-state machine of the opening story. Step 0 runs its setup once, guarded by lastSubState:
     * it offers a pending score, prepares a new game, resets animX and loads text 4. Step 2 hands
     * over to the level select and resets the machine.
     */
    private static void updateMapScroll() {
        switch (subState) {
            case 0:
                if (lastSubState != subState) {
                    submitScore();
                    GameState.prepareNewGame();
                    resetWaveOffset();
                    // Duration in ms for the text. Since 2252800 = 176 * 256 * 50, it is 50 ms
                    // times the number of updates needed to move 176 pixels at the frame step.
                    // With frameTime 1024 the step is 250 and the duration 9011 ms.
                    // Progress.frameTime must be at least 5, or the divisor is 0.
                    initScrollText(GameState.texts[4], 2252800 / (250 * Progress.frameTime >> 10));
                    lastSubState = subState;
                    GameState.redraw = false;
                }
                stepSlideA();
                scrollText();
                return;
            case 1:
                if (lastSubState != subState) {
                    // Same formula, with a step of 400 * frameTime >> 10.
                    initScrollText(GameState.texts[5], 2252800 / (400 * Progress.frameTime >> 10));
                    lastSubState = subState;
                }
                stepSlideFaster();
                scrollText();
                return;
            case 2:
                subState = 0;
                lastSubState = -1;
                enterScreen(16);
                break;
            default:
                break;
        }
    }

    /**
     * Sub-state machine of the ending. Step 0 loads text 7, runs to 176 pixels and jumps to step
     * 2. Step 1 loads text 8 and also leads to step 2. Step 2 has no setup, so it keeps scrolling
     * the text already loaded until 88 pixels. Step 3 resets the machine and returns to the main
     * menu.
     */
    private static void updateStorySequence() {
        switch (subState) {
            case 0:
                if (lastSubState != subState) {
                    resetPulseOffset();
                    initScrollText(GameState.texts[7], 2252800 / (250 * Progress.frameTime >> 10));
                    lastSubState = subState;
                }
                stepSlideC2();
                scrollText();
                return;
            case 1:
                if (lastSubState != subState) {
                    initScrollText(GameState.texts[8], 2252800 / (250 * Progress.frameTime >> 10));
                    lastSubState = subState;
                }
                stepSlideB();
                scrollText();
                return;
            case 2:
                stepSlideC();
                scrollText();
                return;
            case 3:
                lastSubState = -1;
                subState = 0;
                enterScreen(0);
                break;
            default:
                break;
        }
    }

    private static void resetWaveOffset() {
        // -40 pixels in 1/256 units.
        animX = -10240;
    }

    private static void resetPulseOffset() {
        animX = -10240;
    }

    private static void stepSlideC2() {
        // Frame-scaled step of 250 * frameTime / 1024 per update. Past 176 pixels, step 2 starts
        // again from -40 pixels, so it covers 128 pixels before reaching its 88 limit.
        animX += 250 * Progress.frameTime >> 10;
        if (animX >> 8 > 176) {
            lastSubState = subState;
            subState = 2;
            animX = -10240;
        }
    }

    /**
     * Same frame-scaled step as stepSlideC2, but with an 88-pixel limit.
     */
    private static void stepSlideB() {
        animX += 250 * Progress.frameTime >> 10;
        if (animX >> 8 > 88) {
            animX = -10240;
            lastSubState = subState;
            subState = 2;
        }
    }

    /**
     * Leaves animX where it ends, since step 3 leaves the sequence.
     */
    private static void stepSlideC() {
        animX += 250 * Progress.frameTime >> 10;
        if (animX >> 8 > 88) {
            lastSubState = subState;
            subState = 3;
        }
    }

    /**
     * Paints steps 0 to 2 of the ending; later steps draw nothing. The text box comes first
     * because it clears the screen, and the header is drawn over it.
     */
    private static void paintStoryEnd(Graphics g) {
        switch (subState) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                return;
        }
        paintTextBox(g, panelOffset);
        paintHeader(g, false);
    }

    /**
     * Paints steps 0 and 1 of the opening story, in the same order as paintStoryEnd.
     */
    private static void paintStoryStart(Graphics g) {
        switch (subState) {
            case 0:
            case 1:
                break;
            default:
                return;
        }
        paintTextBox(g, panelOffset);
        paintHeader(g, true);
    }

    /**
     * Prepares text for scrolling. The column is inset on both sides by the width of cursor frame
     * 1 plus 6: a width of 10 gives textX 16 and textWidth 144. The scroll covers the text height
     * plus two lines in duration / 50 updates. With 12-pixel lines, 10 lines and a duration of
     * 9011, totalHeight is 144 and scrollSpeed is 144 * 256 / 180 = 204. cursorSprite must be
     * loaded.
     */
    private static void initScrollText(String text, int duration) {
        textX = cursorSprite.getWidth(1) + 6;
        textWidth = 176 - textX * 2;
        wrapIdx = GameState.textFont.wrapLines(text.toCharArray(), textWidth);
        int totalHeight = (GameState.textFont.height + GameState.textFont.spacing) * (wrapIdx.length + 2);
        wrapText = text.toCharArray();
        scrollSpeed = (totalHeight << 8) / (duration / 50);
        scrollY = (GameState.textFont.height + GameState.textFont.spacing) * 2 << 8;
    }

    private static void scrollText() {
        scrollY -= scrollSpeed;
    }

    /**
     * Clears the screen and draws the visible page of the scroll text. maxLines counts the lines
     * that fit between the box top (y + 26) and the bottom edge, with a minimum of 2. It is then
     * cut by 2 from 5 upward, or by 1 at 4. With y 121 and 12-pixel lines, (220 - 147) / 12 = 6,
     * which leaves 4 lines.
     */
    private static void paintTextBox(Graphics g, int y) {
        int maxLines = (220 - (y + 4 + 22)) / (GameState.textFont.height + GameState.textFont.spacing);
        if (maxLines < 2) {
            maxLines = 2;
        }
        if (maxLines >= 5) {
            maxLines -= 2;
        } else if (maxLines > 3) {
            maxLines--;
        }

        // Page index of the scroll position. Java division truncates toward zero, so the text
        // moves a whole page at a time. With 12-pixel lines and 4 lines per page, a scrollY of 24
        // pixels gives page 0, while -60 pixels gives -5 / 4 = -1 and draws the text 48 pixels
        // higher.
        int scrollLine = (scrollY >> 8) / (GameState.textFont.height + GameState.textFont.spacing) / maxLines;

        int paintY = scrollLine * maxLines * (GameState.textFont.height + GameState.textFont.spacing);
        int boxY = y + 4 + 22;
        int boxH = maxLines * (GameState.textFont.height + GameState.textFont.spacing);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);

        // The clip keeps the wrapped text inside the box. The full clip is restored before the
        // arrow is drawn.
        g.setClip(textX, boxY, textWidth, boxH);
        if (wrapIdx != null) {
            GameState.textFont.drawWrapped(g, wrapText, textX, boxY + paintY + 4, textWidth, 1000, 17, wrapIdx);
        }
        g.setClip(0, 0, 176, 220);

        // Left arrow (frame 0), 3 pixels from the bottom-left corner.
        cursorSprite.paint(g, 0, 3, 220 - cursorSprite.getHeight(0) - 3, (byte) 0);
    }

    /**
     * Blanks the top 26 pixels, then draws the story header at y 26 with anchor 20 (Graphics.TOP |
     * Graphics.LEFT).
     */
    private static void paintHeader(Graphics g, boolean start) {
        Image hdr = start ? startImage : finalImage;
        g.setColor(0);
        g.fillRect(0, 0, 176, 26);
        g.drawImage(hdr, 0, 26, 20);
    }

    /**
     * Fixed step of 250 per update, independent of frameTime. From -40 pixels it needs 223 updates
     * to pass 176 pixels ((45312 + 10240) / 250, rounded up), after which step 2 follows.
     */
    private static void stepSlideA() {
        animX += 250;
        if (animX >> 8 > 176) {
            lastSubState = subState;
            subState = 2;
        }
    }

    /**
     * Fixed step of 400 per update. Past 352 pixels it moves to step 3 and resets animX to -40
     * pixels.
     */
    private static void stepSlideFaster() {
        animX += 400;
        if (animX >> 8 > 352) {
            lastSubState = subState;
            subState = 3;
            animX = -10240;
        }
    }

    /**
     * Shared menu input. On a screen without options, fire returns to the main menu. Next and
     * previous wrap: with 3 entries, previous from 0 gives 2 and next from 2 gives 0.
     */
    private static void handleMenuInput() {
        if (OPTIONS[screen] == null) {
            if (GameState.firePressed) {
                enterScreen(0);
            }
            return;
        }

        if (GameState.nextPressed) {
            selection = (selection + 1) % OPTIONS[screen].length;
        }
        if (GameState.prevPressed) {
            selection = (selection == 0 ? OPTIONS[screen].length : selection) - 1;
        }

        // Fire is checked before back. If fire has already changed the screen, the back check
        // reads the tables of the new screen.
        if (GameState.firePressed) {
            enterScreen(OPTIONS[screen][selection]);
        }
        if (GameState.backPressed) {
            // A back target below 0 falls through to the target of the highlighted entry. On the
            // main menu (NEXT[0] is -1), back therefore acts like fire.
            if (NEXT[screen] >= 0) {
                enterScreen(NEXT[screen]);
            } else {
                enterScreen(OPTIONS[screen][selection]);
            }
        }
    }

    /**
     * Drops references to assets whose NAVIGATION slot does not list the screen being entered, so
     * the garbage collector can reclaim them. Slots: 0 obj0 and menuSprite, 1 obj2 and backSprite,
     * 2 enemy, 3 obj8, 7 cursor, 8 logo, 9 map, 12 character, 13 splash, 15 final, 16 start, 17
     * mask.
     */
    public static void releaseResourcesFor(int screen) {
        if (Assets.obj0Sprite != null && !isInScreenList(0, screen)) {
            Assets.obj0Sprite = null;
            menuSprite = null;
        }
        if (Assets.obj2Sprite != null && !isInScreenList(1, screen)) {
            Assets.obj2Sprite = null;
            // Clears the mirror by copying the field that was just set to null.
            backSprite = Assets.obj2Sprite;
        }
        if (Assets.enemySprite != null && !isInScreenList(2, screen)) {
            Assets.enemySprite = null;
        }
        if (obj8Sprite != null && !isInScreenList(3, screen)) {
            obj8Sprite = null;
        }
        if (cursorSprite != null && !isInScreenList(7, screen)) {
            cursorSprite = null;
        }
        if (logoSprite != null && !isInScreenList(8, screen)) {
            logoSprite = null;
        }
        if (mapPointsSprite != null && !isInScreenList(9, screen)) {
            mapPointsSprite = null;
        }
        if (characterSprite != null && !isInScreenList(12, screen)) {
            // Progress also holds the character, so both references are cleared.
            Progress.characterSprite = null;
            characterSprite = Progress.characterSprite;
        }
        if (splashImage != null && !isInScreenList(13, screen)) {
            splashImage = null;
        }
        if (finalImage != null && !isInScreenList(15, screen)) {
            finalImage = null;
        }
        if (startImage != null && !isInScreenList(16, screen)) {
            startImage = null;
        }
        if (Assets.maskSprite != null && !isInScreenList(17, screen)) {
            Assets.maskSprite = null;
        }
    }

    /**
     * Loads each asset whose slot lists the screen and that is not already held. Because of the
     * outer catch, a failure stops the remaining loads for this call; the screen still switches,
     * and a later enterScreen tries again.
     */
    private static void loadResourcesFor(int screen) {
        try {
            if (Assets.obj0Sprite == null && isInScreenList(0, screen)) {
                Assets.obj0Sprite = new Sprite(ResourceLoader.getInstance().loadBytes("obj0.aej"), 0);
            }
            // The mirror is refreshed on every call, so it follows the shared field even when
            // nothing was loaded here.
            menuSprite = Assets.obj0Sprite;
            if (Assets.obj2Sprite == null && isInScreenList(1, screen)) {
                Assets.obj2Sprite = new Sprite(ResourceLoader.getInstance().loadBytes("obj2.aej"), 0);
            }
            backSprite = Assets.obj2Sprite;
            if (Assets.enemySprite == null && isInScreenList(2, screen)) {
                Assets.enemySprite = new Sprite(ResourceLoader.getInstance().loadBytes("en.aej"), 0);
            }
            if (obj8Sprite == null && isInScreenList(3, screen)) {
                obj8Sprite = new Sprite(ResourceLoader.getInstance().loadBytes("obj8.aej"), 0);
            }
            if (cursorSprite == null && isInScreenList(7, screen)) {
                cursorSprite = new Sprite(ResourceLoader.getInstance().loadBytes("obj7.aej"), 0);
            }
            if (logoSprite == null && isInScreenList(8, screen)) {
                logoSprite = new Sprite(ResourceLoader.getInstance().loadBytes("ts5.aej"), 0);
            }
            if (mapPointsSprite == null && isInScreenList(9, screen)) {
                mapPointsSprite = new Sprite(ResourceLoader.getInstance().loadBytes("obj10.aej"), 50000);
            }
            // Screens 15 and 20 restart the load-step counter.
            if (isInScreenList(10, screen)) {
                loadStep = 0;
            }
            // Runs on every screen switch, but reads the file only while mapPoints is still unset.
            loadMap();
            // The assets of slots 15, 16 and 17 have their own catch, so a failure among them does
            // not skip the character and splash below.
            try {
                if (finalImage == null && isInScreenList(15, screen)) {
                    finalImage = ResourceLoader.getInstance().loadImage("Final.png").image;
                }
                if (startImage == null && isInScreenList(16, screen)) {
                    startImage = ResourceLoader.getInstance().loadImage("Inicio.png").image;
                }
                if (Assets.maskSprite == null && isInScreenList(17, screen)) {
                    Assets.maskSprite = new Sprite(ResourceLoader.getInstance().loadBytes("mask.aej"), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (characterSprite == null && isInScreenList(12, screen)) {
                Progress.loadCharacter();
                characterSprite = Progress.characterSprite;
            }
            if (splashImage == null && isInScreenList(13, screen)) {
                splashImage = ResourceLoader.getInstance().loadImage("splash.png").image;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("loading");
        }
    }

    /**
     * Advances the marquee of the selector title. The label belongs to the highlighted target when
     * the screen's menu has more than one entry, otherwise to the screen itself. Its text index is
     * 28 + screenStringIndex, so a highlighted target 18 reads text 20. When the offset reaches 0
     * it wraps by (textW + spacing) * 256; with textW 100 that is 28160, or 110 pixels.
     */
    private static void updateMarquee() {
        int option = OPTIONS[screen] != null && OPTIONS[screen].length != 1 ? (int) OPTIONS[screen][selection]
                : screen;
        int textIndex = 28 + screenStringIndex[option];
        textW = GameState.menuFont.stringWidth(GameState.texts[textIndex].toCharArray());
        marqueeOffset -= 200;
        if (marqueeOffset <= 0) {
            marqueeOffset = (textW + spacing << 8) + marqueeOffset;
        }
    }

    /**
     * Draws the bottom bar with the arrows and the current title. The bar sits above the arrow
     * row: with a frame-0 height of 10 and a frame-2 height of 8, barY is 220 - 10 - 3 - 3 - 8 - 6
     * - 1 = 189, and the bar is 14 pixels high.
     */
    private static void paint_frame_selector_list(Graphics g, int bottomOffset) {
        int barY = 220 - cursorSprite.getHeight(0) - 3 - 3 - cursorSprite.getHeight(2) - 6 - 1;
        int textY = barY + (cursorSprite.getHeight(2) - GameState.menuFont.height >> 1) + 3;
        dialogWidth = 176 - cursorSprite.getWidth(2) * 2 + 4;

        g.setColor(-4641044);
        g.fillRect(0, barY, 176, cursorSprite.getHeight(2) + 6);
        g.setColor(-16777216);
        g.drawRect(-1, barY, 177, cursorSprite.getHeight(2) + 6 - 1);
        g.setColor(-1);
        g.drawRect(-1, barY - 1, 177, cursorSprite.getHeight(2) + 6 + 1);

        if (showLeftArrow) {
            cursorSprite.paint(g, 0, 3, 220 - cursorSprite.getHeight(0) - 3, (byte) 0);
        }
        if (showRightArrow) {
            cursorSprite.paint(g, 6, 176 - cursorSprite.getWidth(0) - 3, 220 - cursorSprite.getHeight(0) - 3,
                    (byte) 0);
        }

        int option = OPTIONS[screen] != null && OPTIONS[screen].length != 1 ? (int) OPTIONS[screen][selection]
                : screen;
        // On the level select the title is text 25 followed by the 1-based level number.
        String levelText = screen == 16
                ? new StringBuffer().append(GameState.texts[25]).append(" ").append(levelIndex + 1).toString()
                : GameState.texts[28 + screenStringIndex[option]];

        int levelTextWidth;
        // A title wider than dialogWidth is drawn twice, the second copy width + spacing to the
        // left, clipped to the centred dialogWidth. Its width is then capped, so the side marks
        // sit at the clip edges.
        if ((levelTextWidth = GameState.menuFont.stringWidth(levelText.toCharArray())) > dialogWidth) {
            // Text wider than the bar scrolls as a marquee
            g.setClip(176 - dialogWidth >> 1, 0, dialogWidth, 220);
            GameState.menuFont.drawString(g, levelText, marqueeOffset >> 8, textY, 16);
            GameState.menuFont.drawString(g, levelText, (marqueeOffset >> 8) - levelTextWidth - spacing, textY, 16);
            levelTextWidth = dialogWidth;
        } else {
            g.setClip(0, 0, 176, 220);
            GameState.menuFont.drawText(g, levelText, 0, textY, 176,
                    220 - bottomOffset - cursorSprite.getHeight(2), 17);
        }

        g.setClip(0, 0, 176, 220);

        // Side marks 5 pixels left and right of the title, the right one drawn with flag 1. A
        // 60-pixel title puts the right mark at (176 + 60) / 2 + 5 = 123.
        cursorSprite.paint(g, 2, (176 - levelTextWidth >> 1) - cursorSprite.getWidth(2) - 5, barY + 3, (byte) 0);
        cursorSprite.paint(g, 2, (176 + levelTextWidth >> 1) + 5, barY + 3, (byte) 1);
    }

    private static void paintSplash(Graphics g) {
        // Anchor 3 (Graphics.HCENTER | Graphics.VCENTER) centres the image on the 176 by 220
        // screen.
        g.drawImage(splashImage, 88, 110, 3);
    }

    /**
     * Paints the current screen. Every screen not listed uses the splash and the selector bar.
     * Each branch needs the assets NAVIGATION keeps for it; screen 16, for example, needs the map,
     * cursor and obj0 sprites.
     */
    public static void paint(Graphics g) {
        switch (screen) {
            case 15:
                paintStoryStart(g);
                return;
            case 16:
                paint_frame_menu(g);
                return;
            case 17:
                paintIntro(g);
                paintProgressBar(g);
                return;
            case 20:
                paintStoryEnd(g);
                return;
            case 21:
                paint_frame_screens_phone(g);
                return;
            case 22:
                paint_frame_confirm_yes_no(g);
                return;
            case 28:
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(splashImage, 88, 110, 3);
                // Text 23 sits in the band below the splash, starting at y 165 over 55 pixels.
                GameState.menuFont.drawText(g, GameState.texts[23], 22, 165, 132, 55, 3);
                return;
            case 56:
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                return;
            default:
                paintSplash(g);
                paint_frame_selector_list(g, panelOffset);
                return;
        }
    }

    /**
     * Moves the loading block by elapsed time: elapsed ms * 10 in 1/256 pixel, so 100 ms moves it
     * 1000, about 3.9 pixels. The cap of 3840 (15 pixels) limits the jump after a long pause.
     * loadAnim wraps at 37376 (146 pixels), and positions past 73 are mirrored, so the 15-pixel
     * block runs from 0 to 73 and back inside the 88-pixel bar.
     */
    public static void paintProgressBar(Graphics g) {
        int barColor = -11849646;
        if (lastTime == 0L) {
            lastTime = System.currentTimeMillis();
        }

        int time;
        // The cast applies to the time difference before the multiplication.
        if ((time = (int) (System.currentTimeMillis() - lastTime) * 10) > 3840) {
            time = 3840;
        }

        lastTime = System.currentTimeMillis();

        loadAnim += time;
        loadAnim %= 2 * 18688;

        int loadAnimIconX;
        if ((loadAnimIconX = loadAnim >> 8) >= 73) {
            loadAnimIconX = 73 - (loadAnimIconX - 73);
        }

        g.setColor(barColor);
        g.fillRect(44, 165, 88, 7);
        g.setColor(0);
        g.drawRect(44, 165, 88, 7);
        g.setColor(-256);
        g.fillRect(44 + loadAnimIconX, 166, 15, 5);
        g.setColor(0);
        g.drawRect(44 + loadAnimIconX, 166, 15, 5);
    }

    /**
     * Loading screen: text 24 at the top, the animated character, and the logo frame drawn twice
     * below it, the second copy with flag 1. The logo pair is centred: with a logo width of 40,
     * posX is (176 - 80) / 2 = 48, so the copies start at 48 and 88.
     */
    private static void paintIntro(Graphics g) {
        g.setColor(-4641044);
        g.fillRect(0, 0, 176, 220);
        GameState.menuFont.drawText(g, GameState.texts[24], 0, 0, 176, 55, 3);

        // Shift binds weaker than + and -, so this is ((176 - w) >> 1) + (w >> 1): 88 for even
        // widths and 87 for odd ones.
        int posX = (176 - Progress.characterWidth >> 1) + (Progress.characterWidth >> 1);
        // The character and logo heights are centred together vertically, and posY lands on the
        // bottom of the character's area.
        int posY = (220 - logoSprite.getHeight(0) - Progress.characterHeight >> 1) + Progress.characterHeight;
        characterSprite.paintAnimated(g, 4, System.currentTimeMillis(), posX, posY, (byte) 0);

        posX = 176 - logoSprite.getWidth(0) * 2 >> 1;
        posY = (220 - logoSprite.getHeight(0) - Progress.characterHeight >> 1) + Progress.characterHeight;
        logoSprite.paint(g, 0, posX, posY, (byte) 0);
        logoSprite.paint(g, 0, posX + logoSprite.getWidth(0), posY, (byte) 1);
    }

    /**
     * Reads map.gmapper once: a count byte, then four bytes per point, of which the first two (x,
     * y) are kept. A count above 127 reads as negative and the allocation throws; that and any I/O
     * error are swallowed. mapPoints is assigned before the loop, so a read error after that
     * leaves the remaining points at zero, with no further read.
     */
    private static void loadMap() {
        if (mapPoints != null) {
            return;
        }
        try {
            byte[] data = ResourceLoader.getInstance().loadBytes("map.gmapper");

            ByteArrayInputStream bais = new ByteArrayInputStream(data);

            DataInputStream dis = new DataInputStream(bais);

            byte count = dis.readByte();
            mapPoints = new byte[count * 2];

            for (int i = 0; i < count; i++) {
                mapPoints[(i * 2) + 0] = dis.readByte();
                mapPoints[(i * 2) + 1] = dis.readByte();
                dis.readByte();
                dis.readByte();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Level select: a plain background, map frame 0 at the screen centre at time 0, the level
     * markers, then the header row and the selector bar.
     */
    private static void paint_frame_menu(Graphics g) {
        g.setColor(-12366058);
        g.fillRect(0, 0, 176, 220);

        mapPointsSprite.paintAnimated(g, 0, 0L, 88, 110, (byte) 0);
        paintMapPoints(g);

        paintResultScreen(g);
    }

    /**
     * Header row: the lives icon (obj0 frame 8) with "xN" to its right, the score at the right
     * edge, and the stars of the highlighted level as "stars-max", centred together with icon
     * frame 7. Both arrows are then forced on before the selector bar is drawn.
     */
    private static void paintResultScreen(Graphics g) {
        Assets.obj0Sprite.paint(g, 8, 4, 4, (byte) 0);

        GameState.menuFont.drawString(g, new StringBuffer().append("x").append(Progress.lives).toString(),
                4 + Assets.obj0Sprite.getWidth(8) + 4,
                (Assets.obj0Sprite.getHeight(8) - GameState.menuFont.height >> 1) + 4, 20);

        GameState.textFont.drawText(g, new StringBuffer().append("").append(Progress.score).toString(), 0, 4, 172,
                220, 24);

        // The width is measured first so that icon and text can be centred as one block.
        int levelTextWidth = GameState.menuFont.stringWidth(new StringBuffer()
                .append(Progress.levelStars(levelIndex)).append("-").append(Progress.maxStars).toString()
                .toCharArray());
        menuSprite.paint(g, 7, 176 - menuSprite.getWidth(7) - levelTextWidth >> 1, 3, (byte) 0);

        GameState.menuFont.drawString(g, new StringBuffer().append(Progress.levelStars(levelIndex)).append("-")
                .append(Progress.maxStars).toString(), (176 - levelTextWidth + menuSprite.getWidth(7) >> 1) + 4,
                (GameState.menuFont.height >> 1) + 3, 20);

        showRightArrow = true;
        showLeftArrow = true;

        paint_frame_selector_list(g, panelOffset);
    }

    /**
     * Places levelCount markers on the stored points. The index step is the remaining points
     * divided by the remaining levels, so the markers spread evenly. With 20 points and 15 levels,
     * the markers land on points 0 to 10, then 12, 14, 16 and 18. With fewer points than levels,
     * the first levels share point 0 until the step reaches 1.
     */
    private static void paintMapPoints(Graphics g) {
        int originX = 176 - mapPointsSprite.getWidth(0) >> 1;
        int originY = 220 - mapPointsSprite.getHeight(0) >> 1;

        g.setColor(-65536);
        // Spreads the level markers over the stored map points
        for (int i = 0, j = 0; i < (mapPoints.length >> 1) && j < levelCount;
                i += ((mapPoints.length >> 1) - i) / (levelCount - j), j++) {

            // Three colour cases: levels beyond Progress.maxLevel, levels with 3 stars, and all
            // other levels.
            if (j > Progress.maxLevel) {
                g.setColor(-65536);
            } else if (Progress.levelStars(j) == 3) {
                g.setColor(-16711936);
            } else {
                g.setColor(-256);
            }

            // A 6 by 6 circle whose top-left corner is 6 pixels above the point, filled and then
            // outlined.
            g.fillArc(originX + (mapPoints[(i * 2) + 0] & 0xff) + 3 - 3,
                    originY + (mapPoints[(i * 2) + 1] & 0xff) + 0 - 6, 6, 6, 0, 360);
            g.setColor(-16777216);
            g.drawArc(originX + (mapPoints[(i * 2) + 0] & 0xff) + 3 - 3,
                    originY + (mapPoints[(i * 2) + 1] & 0xff) + 0 - 6, 6, 6, 0, 360);

            // Cursor frame 3 marks the highlighted level.
            if (j == levelIndex) {
                cursorSprite.paint(g, 3,
                        originX + (mapPoints[(i * 2) + 0] & 0xff & 0xff) - (cursorSprite.getWidth(3) >> 1) + 3,
                        originY + (mapPoints[(i * 2) + 1] & 0xff) + (cursorSprite.getHeight(3) >> 1) + 0 - 6,
                        (byte) 0);
            }
        }
    }

    /**
     * Next wraps over levelCount and is then clamped to Progress.maxLevel, so on the last reached
     * level next stays put: with maxLevel 3, level 3 becomes 4 and then 3 again. Previous below 0
     * goes to maxLevel only when every level has been reached; otherwise it stays at 0.
     */
    private static void handleLevelSelectInput() {
        if (GameState.nextPressed) {
            levelIndex = (levelIndex + 1) % levelCount;
            if (levelIndex > Progress.maxLevel) {
                levelIndex = Progress.maxLevel;
            }
        }
        if (GameState.prevPressed) {
            levelIndex--;
            if (levelIndex < 0) {
                levelIndex = Progress.maxLevel == levelCount - 1 ? Progress.maxLevel : 0;
            }
        }
    }

    /**
     * Sound prompt layout: coloured bands from 0 to 55 and from 193 to 220 with 2-pixel lines,
     * title text 26, texts 71 and 72 in the bottom band, and the obj0 frame-1 animation near the
     * centre, placed using the height of obj2 frame 1.
     */
    private static void paint_frame_screens_phone(Graphics g) {
        g.setColor(-4641044);
        g.fillRect(0, 0, 176, 220);
        g.setColor(-10743706);
        g.fillRect(0, 0, 176, 55);
        g.fillRect(0, 193, 176, 27);

        g.setColor(0);
        g.fillRect(0, 55, 176, 2);
        g.fillRect(0, 193, 176, 2);

        GameState.menuFont.drawText(g, GameState.texts[26], 0, 0, 176, 55, 3);

        GameState.menuFont.drawString(g, GameState.texts[71], 4, 220 - GameState.menuFont.height - 4, 20);
        GameState.menuFont.drawString(g, GameState.texts[72], 172, 220 - GameState.menuFont.height - 4, 24);

        menuSprite.paintAnimated(g, 1, GameState.currentTime, 88 - menuSprite.getCenterX(0),
                110 + backSprite.getHeight(1), (byte) 0);
    }

    /**
     * Language list: the title in the highlighted language from the local array, then one row per
     * entry of OPTIONS[screen], with the mark to the left of the highlighted row. x centres the
     * label of text 43 together with the mark width. Each row is the menu font height plus 4 *
     * spacing tall, and the list is centred in the area below the top band.
     */
    private static void paint_frame_confirm_yes_no(Graphics g) {
        String[] titles = {"SELECCIONE IDIOMA:", "CHOOSE YOUR LANGUAGE:", "SCEGLIERE LA SUA LINGUA:",
                "CHOISIR VOTRE LANGUE:", "W\u00ef\u00bf\u00bdHLEN SIE IHRE SPRACHE:"};
        int x = 176 - GameState.menuFont.stringWidth(GameState.texts[28 + screenStringIndex[23]].toCharArray())
                - cursorSprite.getWidth(2) - 3 >> 1;

        g.setColor(-4641044);
        g.fillRect(0, 0, 176, 220);
        g.setColor(-10743706);
        g.fillRect(0, 0, 176, 55);
        g.fillRect(0, 193, 176, 27);

        g.setColor(0);
        g.fillRect(0, 55, 176, 2);
        g.fillRect(0, 193, 176, 2);

        GameState.menuFont.drawText(g, titles[languageMap[selection]], 0, 0, 176, 55, 3);

        int listHeight = OPTIONS[screen].length * (GameState.menuFont.spacing * 4 + GameState.menuFont.height) + 15;
        // Shift binds weaker than + and -, so this is (55 - h + 220 - listHeight) >> 1.
        int listY = 55 - cursorSprite.getHeight(1) + (220 - listHeight) >> 1;
        for (int i = 0; i < OPTIONS[screen].length; i++) {
            GameState.menuFont.drawText(g, GameState.texts[28 + screenStringIndex[23] + languageMap[i]], x,
                    listY + i * (GameState.menuFont.spacing * 4 + GameState.menuFont.height), 176, 100, 20);
        }

        cursorSprite.paint(g, 0, 4, 220 - cursorSprite.getHeight(0) - 4, (byte) 0);
        cursorSprite.paint(g, 2, x - cursorSprite.getWidth(2) - 3,
                listY + selection * (GameState.menuFont.spacing * 4 + GameState.menuFont.height)
                        + (GameState.textFont.height - cursorSprite.getHeight(2) >> 1),
                (byte) 1);
    }

    /**
     * True if the NAVIGATION slot lists the screen; empty slots never match. screenType must be in
     * the range 0 to 17.
     */
    private static boolean isInScreenList(int screenType, int screen) {
        for (int i = 0; i < NAVIGATION[screenType].length; i++) {
            if (NAVIGATION[screenType][i] == screen) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers to send a nonzero score when ranking is on. A refusal, an unresolved alias or a
     * failed sync returns with Progress.score unchanged, so the offer comes back on the next call.
     * On success syncScores clears the score, and a type 5 dialog is shown at 95 by 95.
     */
    public static void submitScore() {
        if (Progress.score != 0 && NetworkTask.rankingEnabled) {
            GameState.dialog = new DialogV(1, GameState.texts[55].toCharArray());

            int result = GameState.dialog.show();
            GameState.dialog = null;

            if (result < 0) {
                return;
            }

            StringBuffer s = new StringBuffer("");

            if (!fetchAlias(s)) {
                return;
            }
            if (!syncScores(s)) {
                return;
            }

            DialogV.maxHeight = 95;
            DialogV.maxWidth = 95;
            GameState.dialog = new DialogV(5, "".toCharArray());
            GameState.dialog.show();
            GameState.dialog = null;
            DialogV.maxHeight = 80;
            DialogV.maxWidth = 80;
        }
    }

    /**
     * Builds the web-link request. gameCode holds a 3-digit decimal number followed by hex bytes.
     * The payload is that number as a short, the bytes, the bytes 5 and 1, and the int 1001, so n
     * hex bytes give n + 8 bytes, padded to blocks of 8 and encrypted. The hex result goes to the
     * platform as the dat parameter. Any exception, such as a short or non-numeric code, returns
     * to the main menu.
     */
    private static void openWebRequest() {
        try {
            int gameKey = Integer.parseInt(NetworkTask.gameCode.substring(0, 3));
            byte[] userScoreKey2 = hexToBytes(NetworkTask.gameCode.substring(3));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeShort(gameKey);
            dos.write(userScoreKey2);
            dos.write(5);
            dos.write(1);
            dos.writeInt(1001);

            String datos = bytesToHex(encryptPadded(baos.toByteArray()), false);

            ((MIDlet) NeenyaMIDlet.instance).platformRequest(new StringBuffer().append(NetworkTask.getUrl(1))
                    .append("?dat=").append(datos).toString());
            // Screen 7 leaves the menus on its next update.
            enterScreen(7);
        } catch (Exception e) {
            enterScreen(0);
        }
    }

    /**
     * Parses pairs of hex digits, so "0aFF" gives {10, -1}. An odd last digit is ignored, and a
     * non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(String s) {
        byte[] ret = new byte[s.length() / 2];
        int pos = 0;
        for (int i = 0; i < ret.length; i++, pos += 2) {
            ret[i] = (byte) (Integer.parseInt(s.substring(pos, pos + 2), 16));
        }
        return ret;
    }

    /**
     * Zero-pads the input to a multiple of 8 bytes and encrypts it block by block. 13 bytes give 2
     * blocks and 16 output bytes, with the last 3 input bytes set to 0. Empty input gives empty
     * output. leftovers holds the block count.
     */
    private static byte[] encryptPadded(byte[] buffer) {
        int leftovers = (buffer.length / 8);
        int remainder = buffer.length % 8;
        if (remainder > 0) {
            leftovers++;
        }
        byte[] in = new byte[leftovers * 8];
        byte[] out = new byte[in.length];

        System.arraycopy(buffer, 0, in, 0, buffer.length);
        for (int i = 0; i < leftovers; i++) {
            byte[] bb = xteaBlock(in, i * 8, false);
            System.arraycopy(bb, 0, out, i * 8, 8);
        }
        return out;
    }

    /**
     * Transforms one 8-byte block at offset with KEY. Both words are read little-endian; the top
     * byte needs no mask because its sign bits are shifted out. In the round lines + binds tighter
     * than ^, so each one is (((v << 4) ^ (v >> 5)) + v) ^ (sum + KEY[i]). The result goes
     * little-endian into a new array, and in is left unchanged.
     */
    private static byte[] xteaBlock(byte[] in, int offset, boolean decrypt) {
        int pos = offset;
        int y = (in[pos++] & 0xff) | ((in[pos++] & 0xff) << 8) | ((in[pos++] & 0xff)
                << 16) | (in[pos++] << 24);
        int z = (in[pos++] & 0xff) | ((in[pos++] & 0xff) << 8) | ((in[pos++] & 0xff)
                << 16) | (in[pos] << 24);

        int sum = 0;
        int delta = TEA_DELTA;
        int n = TEA_ROUNDS;

        if (decrypt) {
            sum = delta << 5;
            while (n-- > 0) {
                z -= ((y << 4) ^ (y >> 5)) + y ^ sum + KEY[(sum >>> 11) & 3];
                sum -= delta;
                y -= ((z << 4) ^ (z >> 5)) + z ^ sum + KEY[sum & 3];
            }
        } else {
            while (n-- > 0) {
                y += ((z << 4) ^ (z >> 5)) + z ^ sum + KEY[sum & 3];
                sum += delta;
                z += ((y << 4) ^ (y >> 5)) + y ^ sum + KEY[(sum >>> 11) & 3];
            }
        }

        byte[] retVal = new byte[8];
        retVal[0] = (byte) y;
        retVal[1] = (byte) (y >>> 8);
        retVal[2] = (byte) (y >>> 16);
        retVal[3] = (byte) (y >>> 24);
        retVal[4] = (byte) z;
        retVal[5] = (byte) (z >>> 8);
        retVal[6] = (byte) (z >>> 16);
        retVal[7] = (byte) (z >>> 24);
        return retVal;
    }

    /**
     * Writes two uppercase hex digits per byte, with a space after each when insertSpaces is set:
     * {10, -1} gives "0AFF".
     */
    private static String bytesToHex(byte[] bs, boolean insertSpaces) {
        StringBuffer sb = new StringBuffer(bs.length * 2);
        int b;
        for (int i = 0; i < bs.length; i++) {
            b = bs[i] & 0xff;
            if (b < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
            if (insertSpaces) {
                sb.append(' ');
            }
        }
        return sb.toString().toUpperCase();
    }

    private static void saveAlias(String alias) {
        try {
            char[] data = new char[8];
            for (int i = 0; (i < alias.length()) && (i < 8); i++) {
                data[i] = alias.charAt(i);
            }
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(ba);

            for (int i = 0; i < 8; i++) {
                dos.writeChar(data[i]);
            }

            NetworkTask.saveRecord("aliasn", ba);
            dos.close();
            ba.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the 8 chars written by saveAlias. A record shorter than 16 bytes makes readChar throw,
     * which also gives null.
     */
    private static String loadAlias() {
        char[] data = new char[8];
        try {
            DataInputStream dis = NetworkTask.loadRecord("aliasn");

            if (dis == null) {
                return null;
            }

            for (int i = 0; i < 8; i++) {
                data[i] = dis.readChar();
            }
        } catch (Exception e) {
            return null;
        }
        // The '\0' padding of saveAlias is cut off, so a cleared alias reads as ""; a missing
        // record or a read error gives null.
        String saved = new String(data);
        return saved.indexOf('\0') < 0 ? saved : saved.substring(0, saved.indexOf('\0'));
    }

    /**
     * Asks for an alias (text 5 followed by eight dots) and sends it. A refused dialog or an empty
     * entry gives false. Otherwise the result is whether sendAlias stored it, in which case
     * errorBuffer now holds the alias. handleNetworkResult also calls this method, so the flows
     * can nest.
     */
    private static boolean registerAlias(StringBuffer errorBuffer) {
        System.out.println("registeralias");
        GameState.dialog = new DialogV(4,
                new StringBuffer().append(netMessages[5]).append("\n........").toString().toCharArray());
        int result = GameState.dialog.show();
        playerAlias = GameState.dialog.inputText;
        GameState.dialog = null;
        System.out.println("sali");
        if (result < 0) {
            return false;
        }
        if (!playerAlias.equals("")) {
            System.out.println("crea alias");
            aliasSaved = false;
            sendAlias(errorBuffer);

            if (aliasSaved) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Score payload of 17 bytes: score and maxLevel as ints, play time in whole seconds as a long,
     * then a byte 10.
     */
    private static void writeScore(DataOutputStream dos) throws IOException {
        dos.writeInt(Progress.score);
        dos.writeInt(Progress.maxLevel);
        dos.writeLong(Progress.playTime / 1000L);
        dos.writeByte(10);
    }

    /**
     * Called after a successful sync, so submitScore, which checks for a nonzero score, does not
     * offer the same score again.
     */
    private static void clearScoreState() {
        Progress.score = 0;
        Progress.playTime = 0L;
    }

    /**
     * Reads a ranking reply: a count byte (0 leaves scores null), the player's 1-based position as
     * an int, then for each entry a name read through NetworkTask.readString, a 3-byte tag, and
     * points and level as ints. Ranks are set from 1 to n, and the entry at the player's position
     * is flagged. A count above 127 reads as negative, and the allocation throws to the caller.
     */
    private static void readScores(DataInputStream dis, NetworkTask communicator) throws IOException {
        byte numScores = dis.readByte();
        if (numScores == 0) {
            scores = null;
            return;
        }
        // Converted to zero-based so it can be compared with rank - 1.
        int position = dis.readInt() - 1;

        scores = new ScoreEntry[numScores];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = new ScoreEntry();
            scores[i].rank = i + 1;
            scores[i].name = NetworkTask.readString(communicator.input);

            byte[] tag = new byte[3];
            dis.read(tag);
            // The tag bytes are decoded with the platform default charset.
            scores[i].tag = new String(tag);

            scores[i].points = dis.readInt();
            scores[i].level = dis.readInt();

            if (scores[i].rank - 1 == position) {
                scores[i].isPlayer = true;
            }
        }

        // The player's own entry is ranked beyond the received list
        if (position >= numScores) {
            // Example with 5 entries and position 12 read: the fifth entry gets rank 12 and the
            // player flag and is copied into a sixth slot. The fifth slot is then left with rank
            // -1, so the table ends with a rank -1 row followed by the player's row.
            ScoreEntry[] auxScore = new ScoreEntry[numScores + 1];
            scores[numScores - 1].rank = position + 1;
            scores[numScores - 1].isPlayer = true;
            for (int i = 0; i < scores.length; i++) {
                auxScore[i] = scores[i];
            }
            scores = auxScore;
            scores[scores.length - 1] = new ScoreEntry();
            scores[scores.length - 1].name = scores[scores.length - 2].name;
            scores[scores.length - 1].points = scores[scores.length - 2].points;
            scores[scores.length - 1].isPlayer = scores[scores.length - 2].isPlayer;
            scores[scores.length - 1].level = scores[scores.length - 2].level;
            scores[scores.length - 1].tag = scores[scores.length - 2].tag;
            scores[scores.length - 1].rank = scores[scores.length - 2].rank;
            scores[scores.length - 2].rank = -1;
        }
    }

    /**
     * Request body: the operation byte, then a byte 10.
     */
    private static void writeRequest(DataOutputStream dos) throws IOException {
        switch (sOperation) {
            case 1:
            case 2:
                break;
            default:
                System.out.println("NO PUEDES HACER ESTE TIPO DE PETICION EN ESTE JUEGO");
                break;
        }
        dos.writeByte(sOperation);
        dos.writeByte(10);
    }

    /**
     * Puts the alias into errorBuffer and returns true when it has at least 3 chars. An
     * application property "zedalias" takes precedence and is also stored; otherwise the stored
     * record is used. Without an alias the player is asked to register (text 2). Each attempt runs
     * a type 3 NetworkTask on its own thread behind a waiting dialog. Status 0 moves on to
     * registerAlias; any other status goes to handleNetworkResult, which decides on a retry. An
     * exception shows a "-6" message.
     */
    private static boolean fetchAlias(StringBuffer errorBuffer) {
        String aliasProperty = ((MIDlet) NeenyaMIDlet.instance).getAppProperty("zedalias");
        if (aliasProperty == null) {
            aliasProperty = loadAlias();
        } else {
            saveAlias(aliasProperty);
        }
        if (aliasProperty != null) {
            errorBuffer.append(aliasProperty);
        }

        // A stored empty alias (all '\0') reads back as "" and also lands here.
        if (errorBuffer.toString().equals("")) {
            GameState.dialog = new DialogV(1, netMessages[2].toCharArray());

            int result = GameState.dialog.show();
            GameState.dialog = null;

            if (result < 0) {
                return false;
            }

            try {
                boolean canClose = false;
                do {
                    // Each attempt gets a new task and thread. Streams and connection are closed
                    // after each one, and System.gc() runs to reclaim memory before the next.
                    NetworkTask communicator = new NetworkTask(3, new ByteArrayOutputStream());

                    Thread t = new Thread(communicator);
                    t.start();

                    GameState.dialog = new DialogV(3, netMessages[8].toCharArray(), t);
                    GameState.dialog.show();
                    GameState.dialog = null;

                    if (communicator.status == 0) {
                        errorBuffer.delete(0, errorBuffer.length());
                        if (communicator.input != null) {
                            communicator.input.close();
                        }
                        if (communicator.connection != null) {
                            ((Connection) communicator.connection).close();
                        }
                        System.gc();
                        // On this path the result is that of the registration, and the length
                        // check at the end is not reached.
                        return registerAlias(errorBuffer);
                    }
                    canClose = handleNetworkResult(errorBuffer, communicator);

                    if (communicator.input != null) {
                        communicator.input.close();
                    }
                    if (communicator.connection != null) {
                        ((Connection) communicator.connection).close();
                    }
                    System.gc();
                } while (!canClose);
            } catch (Exception e) {
                GameState.dialog = new DialogV(0,
                        new StringBuffer().append("-6: ").append(netMessages[7]).toString().toCharArray());
                GameState.dialog.show();
                GameState.dialog = null;
            }
        }
        if (errorBuffer.length() < 3) {
            return false;
        }
        return true;
    }

    /**
     * Sends playerAlias with a type 2 NetworkTask, repeating while handleNetworkResult asks for a
     * retry. On status 0 the alias replaces the buffer content, is stored, and aliasSaved is set.
     */
    private static void sendAlias(StringBuffer errorBuffer) {
        try {
            boolean canClose = false;
            do {
                NetworkTask communicator = new NetworkTask(2, new ByteArrayOutputStream());

                Thread t = new Thread(communicator);

                // The bytes are written before start(), and Thread.start happens-before every
                // action of the started thread, so the task sees them. getBytes uses the platform
                // default encoding.
                communicator.output.write(playerAlias.getBytes());

                t.start();

                GameState.dialog = new DialogV(3, netMessages[6].toCharArray(), t);
                GameState.dialog.show();
                GameState.dialog = null;

                if (communicator.status == 0) {
                    errorBuffer.delete(0, errorBuffer.length());
                    errorBuffer.insert(0, playerAlias);
                    aliasSaved = true;
                    saveAlias(errorBuffer.toString());
                    canClose = true;
                } else {
                    canClose = handleNetworkResult(errorBuffer, communicator);
                }
                if (communicator.input != null) {
                    communicator.input.close();
                }
                if (communicator.connection != null) {
                    ((Connection) communicator.connection).close();
                }

                System.gc();
            } while (!canClose);
        } catch (Exception e) {
            GameState.dialog = new DialogV(0,
                    new StringBuffer().append("-6: ").append(netMessages[7]).toString().toCharArray());
            GameState.dialog.show();
            GameState.dialog = null;
        }
    }

    /**
     * Sends the score with a type 0 NetworkTask and reads the returned table, then clears the
     * score and play time. Returns true only when a non-empty table was read, so a reply with zero
     * entries returns false after the score has been cleared.
     */
    private static boolean syncScores(StringBuffer errorBuffer) {
        try {
            scores = null;
            boolean canClose = false;
            do {
                NetworkTask communicator = new NetworkTask(0, new ByteArrayOutputStream());

                Thread t = new Thread(communicator);

                DataOutputStream dos = new DataOutputStream(communicator.output);

                writeScore(dos);

                t.start();

                GameState.dialog = new DialogV(3, netMessages[6].toCharArray(), t);
                GameState.dialog.show();
                GameState.dialog = null;

                dos.close();
                if (communicator.status == 0) {
                    DataInputStream dis = new DataInputStream(communicator.input);

                    readScores(dis, communicator);

                    clearScoreState();

                    canClose = true;
                } else {
                    canClose = handleNetworkResult(errorBuffer, communicator);
                }

                if (communicator.input != null) {
                    communicator.input.close();
                }
                if (communicator.connection != null) {
                    ((Connection) communicator.connection).close();
                }

                System.gc();
            } while (!canClose);
        } catch (Exception e) {
            GameState.dialog = new DialogV(0,
                    new StringBuffer().append("-6: ").append(netMessages[7]).toString().toCharArray());
            GameState.dialog.show();
            GameState.dialog = null;

            scores = null;
        }
        if (scores == null) {
            return false;
        }
        return true;
    }

    /**
     * Requests the table with a type 1 NetworkTask and the writeRequest body. On status 0 the
     * table is read and the loop ends; other statuses go to handleNetworkResult, which decides on
     * a retry. Returns true only when a non-empty table was read.
     */
    private static boolean fetchScores(StringBuffer errorBuffer) {
        scores = null;
        boolean canClose = false;
        try {
            do {
                NetworkTask communicator = new NetworkTask(1, new ByteArrayOutputStream());
                Thread t = new Thread(communicator);

                DataOutputStream dos = new DataOutputStream(communicator.output);

                writeRequest(dos);

                t.start();

                GameState.dialog = new DialogV(3, netMessages[6].toCharArray(), t);
                GameState.dialog.show();
                GameState.dialog = null;

                dos.close();
                if (communicator.status == 0) {
                    DataInputStream dis = new DataInputStream(communicator.input);
                    if (communicator.status == 0) {
                        System.out.println("1.2-");
                        readScores(dis, communicator);
                    } else {
                        System.out.println("1.3-");
                        handleNetworkResult(errorBuffer, communicator);
                    }
                    canClose = true;
                } else {
                    System.out.println("2");
                    canClose = handleNetworkResult(errorBuffer, communicator);
                }

                if (communicator.input != null) {
                    communicator.input.close();
                }
                if (communicator.connection != null) {
                    ((Connection) communicator.connection).close();
                }

                System.gc();
            } while (!canClose);
        } catch (Exception e) {
            GameState.dialog = new DialogV(0,
                    new StringBuffer().append("-6: ").append(netMessages[7]).toString().toCharArray());
            GameState.dialog.show();
            GameState.dialog = null;

            scores = null;
        }
        if (scores == null) {
            return false;
        }
        return true;
    }

    /**
     * Handles a non-zero task status with a dialog. It returns true to end the caller's loop, or
     * false to retry with a new task. A negative dialog result counts as refusal. Status 1 shows
     * text 9 and status 5 shows text 12, clearing the alias, and both stop. Status 2 shows text 10
     * and then starts registration. Exceptions, such as a failed read of the reply, reach the
     * caller's catch and its "-6" message.
     */
    private static boolean handleNetworkResult(StringBuffer errorBuffer, NetworkTask communicator)
            throws Exception {
        boolean canClose;
        int result;
        switch (communicator.status) {
            case 1:
                GameState.dialog = new DialogV(0, netMessages[9].toCharArray());
                GameState.dialog.show();
                GameState.dialog = null;
                canClose = true;
                break;
            case 2:
                GameState.dialog = new DialogV(0, netMessages[10].toCharArray());
                GameState.dialog.show();
                GameState.dialog = null;
                registerAlias(errorBuffer);
                canClose = true;
                break;
            case 3: {
                // Status 3: the reply carries an alias, shown uppercased after text 11. Accepting
                // adopts it and retries; refusing starts registration.
                String alias = NetworkTask.readString(communicator.input).toUpperCase();
                GameState.dialog = new DialogV(1,
                        new StringBuffer().append(netMessages[11]).append(" ").append(alias).toString()
                                .toCharArray());

                result = GameState.dialog.show();
                GameState.dialog = null;

                if (result < 0) {
                    aliasSaved = false;
                    registerAlias(errorBuffer);
                    canClose = true;
                } else {
                    playerAlias = alias;
                    aliasSaved = true;
                    canClose = false;
                }
                break;
            }
            case 4: {
                // Status 4: the reply carries a new alias, which replaces the buffer content and
                // the stored record.
                String newAlias = NetworkTask.readString(communicator.input).toUpperCase();
                GameState.dialog = new DialogV(0,
                        new StringBuffer().append(netMessages[13]).append(" ").append(newAlias).toString()
                                .toCharArray());
                GameState.dialog.show();
                GameState.dialog = null;

                errorBuffer.delete(0, errorBuffer.length());
                errorBuffer.insert(0, newAlias);

                saveAlias(errorBuffer.toString());
                canClose = true;
                break;
            }
            case 5:
                GameState.dialog = new DialogV(0, netMessages[12].toCharArray());
                GameState.dialog.show();
                GameState.dialog = null;
                playerAlias = "";
                canClose = true;
                break;
            case 6:
                // Status 6: the first reply byte, as a signed number, comes before the error text.
                // Accepting retries; refusing clears the alias and stops.
                GameState.dialog = new DialogV(1,
                        new StringBuffer().append(String.valueOf((byte) communicator.input.read())).append(": ")
                                .append(netMessages[7]).append(". ").append(netMessages[14]).toString()
                                .toCharArray());
                result = GameState.dialog.show();
                GameState.dialog = null;

                if (result < 0) {
                    playerAlias = "";
                    canClose = true;
                } else {
                    canClose = false;
                }
                break;
            case 7:
                // Status 7: in both outcomes the stored alias is erased by saving an empty buffer,
                // and accepting then starts registration.
                GameState.dialog = new DialogV(1, netMessages[1].toCharArray());

                result = GameState.dialog.show();
                GameState.dialog = null;

                if (result >= 0) {
                    errorBuffer.delete(0, errorBuffer.length());
                    saveAlias(errorBuffer.toString());
                    registerAlias(errorBuffer);
                } else {
                    playerAlias = "";
                    errorBuffer.delete(0, errorBuffer.length());
                    saveAlias(errorBuffer.toString());
                }
                canClose = true;
                break;
            default:
                // Any other status gets the same retry prompt as status 6, without the code.
                GameState.dialog = new DialogV(1,
                        new StringBuffer().append(netMessages[7]).append(". ").append(netMessages[14]).toString()
                                .toCharArray());
                result = GameState.dialog.show();
                GameState.dialog = null;

                if (result < 0) {
                    playerAlias = "";
                    canClose = true;
                } else {
                    canClose = false;
                }
                break;
        }
        return canClose;
    }
}
