/*
 * Runs the game's front-end menus as a table-driven state machine and talks to an online service
 * for aliases, score uploads and rankings. On each tick updateState acts on currentState, and
 * paint draws that same state. enterState is the only way this class switches states: it frees and
 * then loads the sprites and images that stateEvents lists for the new state. stateOptions gives
 * each state's selectable target states and stateNext its back target, and updateOptionSelection
 * reads both. Each network step runs a RequestTask on its own thread behind a modal MessageDialog,
 * and handleResponse then decides whether to send the request again. All of this state lives in
 * static fields shared by the methods.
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

public final class GameScreen {

    /**
     * Position within stateOptions[currentState]. enterState resets it to 0, and
     * updateOptionSelection wraps it at both ends.
     */
    public static int optionIndex = 0;
    /**
     * createAlias sets it on a successful registration, and handleResponse sets it when the player
     * accepts a suggested name. registerAlias returns its value once createAlias finishes.
     */
    public static boolean aliasReady = false;
    /**
     * Indexed by a state id, the label shown for that state is strings[28 + textOffsets[id]]. For
     * example, id 2 gives strings[29], id 18 gives strings[20], and each -1 entry gives
     * strings[27].
     */
    public static int[] textOffsets = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, -1, -1, -1, -8, -7, -1, 16, 17, 15, 16, 17, 18, 19, -1};
    /**
     * Texts for the network dialogs, read by index from 1 to 14 in the alias, upload and ranking
     * flows.
     */
    public static String[] messages;
    /**
     * loadResources fills the sprite and image fields below and unloadUnused sets them to null,
     * each according to its row in stateEvents. The drawing code assumes the current state's ones
     * are loaded.
     */
    public static Sprite iconSprite;
    public static Sprite buttonSprite;
    public static Sprite titleSprite;
    public static Sprite gallerySprite;
    public static Sprite mapSprite;
    public static Sprite tileSprite;
    public static Sprite dotSprite;
    public static Image splashImage;
    public static Image finalImage;
    public static Image startImage;
    /**
     * Top of the content area passed to drawTextBox and drawDialogBox; text windows start 20
     * pixels below it.
     */
    public static int contentHeight = 97;
    /**
     * Row n lists, in display order, the state ids that the options of state n lead to. A null row
     * means there is no choice, and fire returns to state 0. With a one-element row, the label
     * comes from the state itself rather than from the option.
     */
    public static byte[][] stateOptions = new byte[][]{
        new byte[]{1, 2, 3, 4, 5, 6, 7},
        new byte[]{9, 8},
        new byte[]{10, 11},
        null,
        null,
        new byte[]{12, 13, 14},
        null,
        null,
        new byte[]{15},
        new byte[]{16},
        new byte[]{18, 19},
        new byte[]{23, 24, 25, 26, 27},
        new byte[]{0},
        new byte[]{0},
        new byte[]{0},
        new byte[]{16},
        new byte[]{17},
        null,
        null,
        null,
        null,
        new byte[]{28},
        new byte[]{23, 24, 25, 26, 27},
        null,
        null,
        null,
        null,
        null,
        new byte[]{0}
    };
    /**
     * Back target of each state, used when select is pressed. A negative value means there is
     * none, and -1 also hides the right arrow in enterState. Rows 12 to 14 hold -2, which hides
     * nothing but still makes select fall back to the highlighted option.
     */
    public static byte[] stateNext = new byte[]{-1, 0, 0, 0, 0, 0, -1, 0, 1, 1, 2, 2, -2, -2, -2, 8, 0, 9, 10, 10, -1, 28, -1, 11, 11, 11, 11, 11, -1};
    /**
     * Starts at 22, which updateState sends to 21 on the first tick.
     */
    public static int currentState = 22;
    /**
     * Zero-based level highlighted on the map; drawDialogBox shows it plus one.
     */
    public static int selectedLevel = 0;
    /**
     * Number of levels placed on the map, and the wrap point of moveLevelSelection.
     */
    public static int levelCount = 15;
    /**
     * Every drawDialogBox call recomputes it from the pointer frame width. Labels wider than it
     * scroll as a marquee.
     */
    public static int panelWidth = 70;
    /**
     * Gap in pixels between the two copies of a scrolling label. resetSaveData adds it to the wrap
     * distance.
     */
    public static int letterSpacing = 10;
    /**
     * Bottom softkey arrows drawn by drawDialogBox; enterState and drawLevelHud set them.
     */
    public static boolean arrowLeftVisible = true;
    public static boolean arrowRightVisible = false;
    /**
     * Counter for state 17, which gains 50 per tick.
     */
    public static int timer = 0;
    /**
     * Maps a row of the language list to a title index, so row 0 shows title 1. The same order is
     * added to the label index of each row.
     */
    public static final int[] languageOrder = new int[]{1, 3, 4, 2, 0};
    /**
     * Row k lists the states that need resource item k, and isEventInState searches it. The row
     * numbers match the checks in unloadUnused and loadResources. For example, row 7 (the button
     * sprite) covers states 0 to 27 and 50, and row 9 (the dot sprite) covers only state 16.
     */
    public static byte[][] stateEvents = new byte[][]{
        new byte[]{14, 15, 16, 20, 21},
        new byte[]{21},
        new byte[]{15},
        new byte[0],
        new byte[]{15, 20},
        new byte[]{15, 20},
        new byte[]{15, 20},
        new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 50},
        new byte[]{17},
        new byte[]{16},
        new byte[]{15, 20},
        new byte[]{15, 20},
        new byte[]{14, 15, 17, 20, 50},
        new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 18, 19, 23, 24, 25, 26, 27, 28},
        new byte[0],
        new byte[]{15, 20},
        new byte[]{15, 20},
        new byte[]{14}
    };
    /**
     * Current step of the scrolling-text sequences in states 15 and 20. When it differs from
     * lastSubState, the step's one-time setup runs, so setting lastSubState to -1 forces that
     * setup on the next tick.
     */
    public static int subState = 0;
    public static int lastSubState = -1;
    public static int wrapWidth;
    /**
     * scrollPosition and scrollStep are in 8.8 fixed point (pixels shifted left by 8).
     * decreaseScroll subtracts one step per tick, and drawTextBox turns the position into a page.
     */
    public static int scrollPosition;
    public static int textMargin;
    public static int scrollStep;
    public static short[][] wrappedLines;
    public static char[] wrappedSource;
    /**
     * Horizontal progress of the scroll sequences in 8.8 fixed point. -10240 is -40 pixels, so
     * each sequence starts 40 pixels before zero.
     */
    public static int textLeft = -10240;
    /**
     * Reset to 0 whenever the state being entered needs resource item 10.
     */
    public static int loadStep;
    /**
     * x position of the marquee label in 8.8 fixed point; resetSaveData moves it on each tick.
     */
    public static int fadeTimer = 0;
    public static int textWidth;
    /**
     * Phase of the bouncing bar in drawProgressBar, in 8.8 fixed point. lastFrameTime holds the
     * clock reading from the previous call and is 0 until the first call.
     */
    public static int progressTimer = 0;
    public static long lastFrameTime = 0L;
    /**
     * Pairs of x and y bytes (read as 0 to 255) from the map file, filled once by loadMap.
     */
    public static byte[] mapPoints;
    // placeholder key
    public static int[] cipherKey = new int[]{0, 0, 0, 0};
    /**
     * Ranking rows read by readSaveSlots, with null meaning no data. fetchSaveData and
     * fetchRanking report success by this field being non-null.
     */
    public static SaveSlot[] aliasSlots;
    /**
     * Request kind byte sent by writeRequest. Only 1 and 2 pass without a printed warning.
     */
    public static int requestType = 1;
    /**
     * Name being registered. registerAlias fills it from the input dialog, handleResponse may
     * replace it with a suggested name or clear it, and createAlias sends its bytes.
     */
    public static String aliasName;

    static {
        // Main menu option 1 leads to state 10, and going back from state 10 returns to the main
        // menu. prepareMenuBytes reapplies both settings after it rebuilds row 0.
        stateOptions[0][1] = 10;
        stateNext[10] = 0;
    }

    /**
     * Rebuilds the main menu row from the two RequestTask flags, and leaves it unchanged when both
     * flags are set. Id 3 (the ranking flow) appears only with flagB, and id 4 (openUrl) only with
     * flagA. For example, flagA false and flagB true gives {1, 2, 3, 5, 6, 7}, which the last two
     * lines turn into {1, 10, 3, 5, 6, 7}. With both flags false the row has five options: {1, 10,
     * 5, 6, 7}.
     */
    public static void prepareMenuBytes() {
        byte[] bytes;
        if (!RequestTask.flagA && RequestTask.flagB) {
            bytes = new byte[6];
            bytes[0] = 1;
            bytes[1] = 2;
            bytes[2] = 3;
            bytes[3] = 5;
            bytes[4] = 6;
            bytes[5] = 7;
            stateOptions[0] = bytes;
        } else if (RequestTask.flagA && !RequestTask.flagB) {
            bytes = new byte[6];
            bytes[0] = 1;
            bytes[1] = 2;
            bytes[2] = 4;
            bytes[3] = 5;
            bytes[4] = 6;
            bytes[5] = 7;
            stateOptions[0] = bytes;
        } else if (!RequestTask.flagA && !RequestTask.flagB) {
            bytes = new byte[5];
            bytes[0] = 1;
            bytes[1] = 2;
            bytes[2] = 5;
            bytes[3] = 6;
            bytes[4] = 7;
            stateOptions[0] = bytes;
        }
        stateOptions[0][1] = 10;
        stateNext[10] = 0;
    }

    /**
     * Sets redraw and resets the option index. The resources the new state does not list are
     * dropped before loading starts. The left arrow is always shown; the right arrow is hidden
     * only when the new state's stateNext entry is -1, so a -2 entry still shows it.
     */
    public static void enterState(int nextState) {
        AppState.redraw = true;
        currentState = nextState;
        optionIndex = 0;
        unloadUnused(nextState);
        loadResources(nextState);
        if (stateNext[currentState] == -1) {
            arrowLeftVisible = true;
            arrowRightVisible = false;
        } else {
            boolean flag = true;
            if (stateNext[currentState] == -1) {
                arrowRightVisible = false;
            } else {
                arrowRightVisible = true;
            }
            arrowLeftVisible = flag;
        }
    }

    /**
     * Called once per tick. resetSaveData runs first so the marquee label moves in every state;
     * then redraw is cleared and the state's case may set it again. Many cases show a
     * MessageDialog and branch on the result of show(), where a negative value is treated as
     * cancel.
     */
    public static void updateState() {
        resetSaveData();
        AppState.redraw = false;
        switch (currentState) {
            case 0:
                updateOptionSelection();
                return;
            case 1:
                updateOptionSelection();
                // Without a saved game, state 1 skips its choice and starts level 0 through the
                // intro in state 15.
                if (!AppState.hasSave) {
                    selectedLevel = 0;
                    enterState(15);
                    AppState.redraw = true;
                    return;
                }
                break;
            case 3: {
                StringBuffer aliasBuffer;
                // Both calls must succeed. fetchAlias needs an alias of at least 3 characters, and
                // fetchRanking needs a ranking with at least one entry. Only then is the type-5
                // dialog shown, with width and y set to 95 for it and set back to 80 afterwards.
                if (fetchAlias(aliasBuffer = new StringBuffer("")) && fetchRanking(aliasBuffer)) {
                    MessageDialog.dialogWidth = 95;
                    MessageDialog.dialogY = 95;
                    AppState.dialog = new MessageDialog(5, "".toCharArray());
                    AppState.dialog.show();
                    AppState.dialog = null;
                    MessageDialog.dialogWidth = 80;
                    MessageDialog.dialogY = 80;
                }
                System.out.println("aqui fuera : ");
                if (AppState.dialog == null) {
                    System.out.println("dialog = null");
                }
                // Whatever the outcome, control returns to the main menu.
                enterState(0);
                return;
            }
            case 4:
                openUrl();
                return;
            case 6: {
                MessageDialog.dialogY = 98;
                // The version comes from the MIDlet-Version application property and is shown
                // above strings[3].
                String verString = "NEENYA NINJA \n V." + ((MIDlet) NeenyaMIDlet.midlet).getAppProperty("MIDlet-Version") + "\n";
                AppState.dialog = new MessageDialog(0, new StringBuffer().append(verString).append(AppState.strings[3]).toString().toCharArray());
                AppState.dialog.show();
                AppState.dialog = null;
                MessageDialog.dialogY = 80;
                enterState(0);
                return;
            }
            case 7:
                // Screen 4 is entered through AppState's transition flag rather than through
                // enterState, starting at level 0.
                AppState.nextScreen = 4;
                AppState.redraw = true;
                AppState.levelIndex = 0;
                AppState.transition = true;
                return;
            case 8: {
                AppState.dialog = new MessageDialog(1, AppState.strings[52].toCharArray());
                // A negative result cancels back to the main menu. Any other result starts over
                // from level 0 through state 15.
                int result = AppState.dialog.show();
                AppState.dialog = null;
                if (result < 0) {
                    enterState(0);
                    AppState.redraw = true;
                    return;
                }
                selectedLevel = 0;
                enterState(15);
                AppState.redraw = true;
                return;
            }
            case 9:
                // selectedLevel is set after enterState. enterState does not read it, so the map
                // still opens on GameProgress.lastLevel.
                enterState(16);
                selectedLevel = GameProgress.lastLevel;
                return;
            case 10:
                // order the sound options so the current mode comes first
                if (GameProgress.mode == 1) {
                    stateOptions[10][0] = 18;
                    stateOptions[10][1] = 19;
                } else {
                    stateOptions[10][0] = 19;
                    stateOptions[10][1] = 18;
                }
                updateOptionSelection();
                return;
            case 12:
                MessageDialog.dialogY = 98;
                AppState.dialog = new MessageDialog(0, AppState.strings[0].toCharArray());
                AppState.dialog.show();
                AppState.dialog = null;
                MessageDialog.dialogY = 80;
                enterState(5);
                return;
            case 13:
                MessageDialog.dialogY = 98;
                AppState.dialog = new MessageDialog(0, AppState.strings[1].toCharArray());
                AppState.dialog.show();
                AppState.dialog = null;
                enterState(5);
                MessageDialog.dialogY = 80;
                return;
            case 14: {
                // Frame ids and offsets passed to the type-0 dialog together with titleSprite and
                // strings[2]; all the y offsets are 0.
                int[] xOffsets = new int[]{10, 7, 8, 9, 3, 4, 1};
                int[] yOffsets = new int[]{0, 0, 0, 0, 0, 0, 0};
                MessageDialog.dialogY = 98;
                AppState.dialog = new MessageDialog(0, AppState.strings[2].toCharArray(), titleSprite, xOffsets, yOffsets);
                AppState.dialog.show();
                AppState.dialog = null;
                enterState(5);
                MessageDialog.dialogY = 80;
                return;
            }
            case 15:
                updateLevelSelect();
                if (AppState.fire) {
                    subState = 0;
                    enterState(16);
                    lastSubState = -1;
                    return;
                }
                break;
            // State 16 falls through to default, so the level map both moves the highlighted level
            // and handles fire and select. Its option row {17} and back target 0 send fire to
            // state 17 and select to the main menu.
            case 16:
                moveLevelSelection();
            default:
                updateOptionSelection();
                break;
            case 17:
                // Without fire, the 11th tick is the first one past 500, since the 10th tick gives
                // exactly 500. Fire cuts the wait short. The chosen level then starts on screen 3
                // through the transition flag.
                timer += 50;
                if (!AppState.fire && timer <= 500) {
                    break;
                }
                timer = 0;
                AppState.levelIndex = selectedLevel;
                AppState.nextScreen = 3;
                AppState.redraw = true;
                AppState.transition = true;
                return;
            case 18:
                // Turning the mode on from 0 also sets elapsedMillis and clears pending. The state
                // then moves to its back target, which is 10 for both state 18 and state 19.
                if (GameProgress.mode == 0) {
                    AppState.elapsedMillis = 100000L;
                    AppState.pending = -1;
                    GameProgress.mode = 1;
                }
                if (stateNext[currentState] >= 0) {
                    enterState(stateNext[currentState]);
                    return;
                }
                enterState(stateOptions[currentState][optionIndex]);
                return;
            case 19:
                // Turning the mode off stops the music first. The next state is found the same way
                // as in case 18.
                if (GameProgress.mode == 1) {
                    AppState.stopMusic();
                    GameProgress.mode = 0;
                }
                if (stateNext[currentState] >= 0) {
                    enterState(stateNext[currentState]);
                    return;
                }
                enterState(stateOptions[currentState][optionIndex]);
                return;
            case 20:
                // Select aborts the sequence and goes to the main menu. Once the state has left
                // 20, either through select or through the last step, the score upload is offered
                // and the level ends.
                updateMenuLoop();
                if (AppState.select) {
                    enterState(0);
                }
                if (currentState != 20) {
                    advanceScrollStep();
                    AppState.endLevel();
                    return;
                }
                break;
            case 21:
                // Fire sets mode 1 and select sets mode 0. Either key then goes through
                // updateOptionSelection, whose row {28} and back target 28 both lead to state 28.
                // ready is set on every tick of this state.
                if (AppState.fire) {
                    GameProgress.mode = 1;
                    updateOptionSelection();
                    AppState.clearInput();
                }
                if (AppState.select) {
                    GameProgress.mode = 0;
                    updateOptionSelection();
                    AppState.clearInput();
                }
                AppState.ready = true;
                return;
            case 22:
                // Both branches do the same thing, so state 22 always moves to 21 on its first
                // tick.
                if (AppState.ready) {
                    AppState.redraw = true;
                    enterState(21);
                    return;
                }
                AppState.redraw = true;
                enterState(21);
                return;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // The option's state id minus 23 gives the language index, 0 to 4, and
                // AppState.languageOrder turns it into the language to set. Before ready is set
                // the flow goes to state 21; after that it goes to state 2.
                GameProgress.languageIndex = currentState - 23;
                AppState.clearInput();
                AppState.setLanguage(AppState.languageOrder[GameProgress.languageIndex]);
                if (!AppState.ready) {
                    enterState(21);
                    return;
                }
                enterState(2);
                return;
            case 28:
                // stateOptions[28] is {0}, so fire or select already leads to 0; the following
                // enterState(0) returns to the main menu on this tick even with no input.
                updateOptionSelection();
                enterState(0);
                return;
            case 56:
                return;
        }
    }

    /**
     * Scripted text sequence of state 15. Step 0 does its setup once: it offers the score upload,
     * starts a frame, resets textLeft and lays out strings[4]. After that, each tick advances
     * textLeft by 250 and scrolls the text. Step 2 resets the sub-state and returns to the level
     * map in state 16.
     */
    private static void updateLevelSelect() {
        switch (subState) {
            case 0:
                if (lastSubState != subState) {
                    advanceScrollStep();
                    AppState.startFrame();
                    resetOffset();
                    // The delay argument is 1689600 divided by the per-tick advance. With
                    // GameProgress.speed 1024 the advance is 250 and the delay is 6758;
                    // drawLevelPanelStep divides that by 50 to get 135 ticks. speed must be large
                    // enough that 250 * speed >> 10 is not 0.
                    drawLevelPanelStep(AppState.strings[4], 1689600 / (250 * GameProgress.speed >> 10));
                    lastSubState = subState;
                    AppState.redraw = false;
                }
                // scrollLeftStep moves to step 2 once textLeft passes 132 pixels. Starting from
                // -40 pixels at 250 per tick, that takes 178 ticks.
                scrollLeftStep();
                decreaseScroll();
                return;
            // Step 1 lays out strings[5] with a faster 400 per tick, and scrollRightStep moves on
            // to step 3 past 264 pixels.
            case 1:
                if (lastSubState != subState) {
                    drawLevelPanelStep(AppState.strings[5], 1689600 / (400 * GameProgress.speed >> 10));
                    lastSubState = subState;
                }
                scrollRightStep();
                decreaseScroll();
                return;
            case 2:
                subState = 0;
                lastSubState = -1;
                enterState(16);
                break;
            default:
                break;
        }
    }

    /**
     * Text sequence of state 20. Step 0 shows strings[7] until textLeft passes 132 pixels and then
     * jumps to step 2. Step 1 shows strings[8] until 66 pixels and also goes to step 2. Step 2
     * runs to 66 pixels, and step 3 then returns to the main menu. Every advance is scaled by
     * GameProgress.speed.
     */
    private static void updateMenuLoop() {
        switch (subState) {
            case 0:
                if (lastSubState != subState) {
                    resetOffsetAnim();
                    drawLevelPanelStep(AppState.strings[7], 1689600 / (250 * GameProgress.speed >> 10));
                    lastSubState = subState;
                }
                advanceScrollLong();
                decreaseScroll();
                return;
            case 1:
                if (lastSubState != subState) {
                    drawLevelPanelStep(AppState.strings[8], 1689600 / (250 * GameProgress.speed >> 10));
                    lastSubState = subState;
                }
                advanceScrollShort();
                decreaseScroll();
                return;
            case 2:
                advanceScrollToDone();
                decreaseScroll();
                return;
            case 3:
                lastSubState = -1;
                subState = 0;
                enterState(0);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the scroll back to -40 pixels in 8.8 fixed point when a sequence step is first set up.
     */
    private static void resetOffset() {
        textLeft = -10240;
    }

    private static void resetOffsetAnim() {
        textLeft = -10240;
    }

    /**
     * Adds 250 * speed / 1024 per tick, which is 250 (about one pixel) at speed 1024. Past 132
     * pixels it jumps to step 2 and restarts textLeft at -40 pixels for that step.
     */
    private static void advanceScrollLong() {
        int step = 250;
        textLeft += step * GameProgress.speed >> 10;
        if (textLeft >> 8 > 132) {
            lastSubState = subState;
            subState = 2;
            textLeft = -10240;
        }
    }

    /**
     * Same advance as advanceScrollLong, but it ends the step at 66 pixels, half of 132.
     */
    private static void advanceScrollShort() {
        int step = 250;
        textLeft += step * GameProgress.speed >> 10;
        if (textLeft >> 8 > 66) {
            textLeft = -10240;
            lastSubState = subState;
            subState = 2;
        }
    }

    /**
     * Ends step 2 at 66 pixels without resetting textLeft, and step 3 then leaves the state.
     */
    private static void advanceScrollToDone() {
        int step = 250;
        textLeft += step * GameProgress.speed >> 10;
        if (textLeft >> 8 > 66) {
            lastSubState = subState;
            subState = 3;
        }
    }

    /**
     * Draws the state-20 text for steps 0 to 2, with finalImage as the banner. On step 3 nothing
     * is drawn for that tick.
     */
    private static void drawTopPanel(Graphics graphics) {
        switch (subState) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                return;
        }
        drawTextBox(graphics, contentHeight);
        drawBanner(graphics, false);
    }

    /**
     * State-15 counterpart of drawTopPanel, drawn for steps 0 and 1 with startImage as the banner.
     */
    private static void drawLevelPanel(Graphics graphics) {
        switch (subState) {
            case 0:
            case 1:
                break;
            default:
                return;
        }
        drawTextBox(graphics, contentHeight);
        boolean firstBanner = true;
        drawBanner(graphics, firstBanner);
    }

    /**
     * Lays out the text for a scroll step and picks a scroll speed that moves the whole text, plus
     * two blank lines, in delay / 50 ticks. For example, a 10-pixel button frame gives a 16-pixel
     * margin and a 100-pixel wrap width. With 12-pixel lines and 5 wrapped lines the height is 84,
     * so over 135 ticks scrollStep is (84 << 8) / 135 = 159. The start position is two lines (24
     * pixels) in 8.8. delay must be at least 50 so that totalMs is not 0.
     */
    private static void drawLevelPanelStep(String text, int delay) {
        textMargin = buttonSprite.frameWidth(1) + 6;
        wrapWidth = 132 - textMargin * 2;
        char[] chars = text.toCharArray();
        wrappedLines = AppState.lineFont.wrap(chars, wrapWidth);
        int height = AppState.lineFont.height + AppState.lineFont.leading;
        int length = wrappedLines.length;
        int totalHeight = height * (length + 2);
        wrappedSource = text.toCharArray();
        int n = 50;
        int totalMs = delay / n;
        int step = (totalHeight << 8) / totalMs;
        scrollStep = step;
        int startPos = (AppState.lineFont.height + AppState.lineFont.leading) * 2 << 8;
        scrollPosition = startPos;
    }

    /**
     * Called once per tick by both sequences, after the horizontal advance.
     */
    private static void decreaseScroll() {
        scrollPosition -= scrollStep;
    }

    /**
     * Clears the screen, then shows one page of the wrapped text in a clip window that starts at
     * contentStart + 20. Pages are whole groups of visibleLines chosen from scrollPosition, so the
     * text jumps a page at a time. With contentStart 97 and 12-pixel lines there are 59 pixels, so
     * 4 lines fit and one is removed, leaving 3.
     */
    private static void drawTextBox(Graphics graphics, int contentStart) {
        int visibleLines = (176 - (contentStart + 4 + 16)) / (AppState.lineFont.height + AppState.lineFont.leading);
        // At least two lines are kept. Five or more lines lose two, and four lose one, which
        // leaves spare room inside the window.
        if (visibleLines < 2) {
            visibleLines = 2;
        }
        if (visibleLines >= 5) {
            visibleLines -= 2;
        } else if (visibleLines > 3) {
            visibleLines--;
        }
        // scrollPosition in pixels divided by the line height gives a line count. Dividing that by
        // visibleLines and multiplying back rounds it down to the start of a page; for example, 24
        // pixels is 2 lines, which is page 0 with offset 0.
        int pageIndex = (scrollPosition >> 8) / (AppState.lineFont.height + AppState.lineFont.leading) / visibleLines;
        int offsetLines = pageIndex * visibleLines;
        int yOffset = offsetLines * (AppState.lineFont.height + AppState.lineFont.leading);
        int clipY = contentStart + 4 + 16;
        int clipHeight = visibleLines * (AppState.lineFont.height + AppState.lineFont.leading);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setClip(textMargin, clipY, wrapWidth, clipHeight);
        if (wrappedLines != null) {
            // wrappedLines stays null until drawLevelPanelStep has run, so nothing is drawn before
            // the first setup.
            AppState.lineFont.drawLines(graphics, wrappedSource, textMargin, clipY + yOffset + 4, wrapWidth, 1000, 17, wrappedLines);
        }
        graphics.setClip(0, 0, 132, 176);
        int frameHeight = buttonSprite.frameHeight(0);
        // Button frame 0 sits 3 pixels in from the bottom-left corner.
        buttonSprite.paintFrame(graphics, 0, 3, 176 - frameHeight - 3, (byte) 0);
    }

    /**
     * Clears the top 12 rows and draws the chosen image just below them; anchor 20 is TOP | LEFT.
     */
    private static void drawBanner(Graphics graphics, boolean topBar) {
        Image image;
        if (topBar) {
            image = startImage;
        } else {
            image = finalImage;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 12);
        graphics.drawImage(image, 0, 12, 20);
    }

    /**
     * Uses a fixed 250 per tick with no speed scaling and leaves textLeft where it ends.
     * resetOffset restores it at the next setup.
     */
    private static void scrollLeftStep() {
        textLeft += 250;
        if (textLeft >> 8 > 132) {
            lastSubState = subState;
            subState = 2;
        }
    }

    /**
     * Moves 400 per tick, ends at 264 pixels (twice the 132 used elsewhere), and resets textLeft
     * to -40 pixels.
     */
    private static void scrollRightStep() {
        int step = 400;
        textLeft += step;
        if (textLeft >> 8 > 264) {
            lastSubState = subState;
            subState = 3;
            textLeft = -10240;
        }
    }

    /**
     * Menu input for the current state. left moves to the next option and right to the previous
     * one, both wrapping; in a 3-option row, right from index 0 gives 2. Fire enters the
     * highlighted option's state. Select enters stateNext when it is non-negative, and otherwise
     * the highlighted option. If fire and select arrive on the same tick, select is read against
     * the state that fire just entered.
     */
    private static void updateOptionSelection() {
        // A state without options listens only for fire, which returns to the main menu.
        if (stateOptions[currentState] == null) {
            if (AppState.fire) {
                enterState(0);
            }
            return;
        }
        if (AppState.left) {
            optionIndex = (optionIndex + 1) % stateOptions[currentState].length;
        }
        if (AppState.right) {
            int arrayLength;
            if (optionIndex == 0) {
                arrayLength = stateOptions[currentState].length;
            } else {
                arrayLength = optionIndex;
            }
            optionIndex = arrayLength - 1;
        }
        if (AppState.fire) {
            if (stateNext[currentState] >= 0) {
            }
            enterState(stateOptions[currentState][optionIndex]);
        }
        if (AppState.select) {
            byte[] bytes;
            int index;
            if (stateNext[currentState] >= 0) {
                bytes = stateNext;
                index = currentState;
            } else {
                bytes = stateOptions[currentState];
                index = optionIndex;
            }
            enterState(bytes[index]);
        }
    }

    /**
     * Releases each cached sprite or image whose stateEvents row does not list the target state;
     * the item numbers here must match loadResources. gallerySprite follows obj2Sprite and
     * mapSprite follows GameProgress.levelMap, so both aliases are dropped with their source.
     * Items 4 to 6, 10, 11 and 14 are not checked here.
     */
    public static void unloadUnused(int targetState) {
        if (SpriteCache.obj0Sprite != null && !isEventInState(0, targetState)) {
            SpriteCache.obj0Sprite = null;
            titleSprite = null;
        }
        if (SpriteCache.obj2Sprite != null && !isEventInState(1, targetState)) {
            SpriteCache.obj2Sprite = null;
            gallerySprite = SpriteCache.obj2Sprite;
        }
        if (SpriteCache.enemySprite != null && !isEventInState(2, targetState)) {
            SpriteCache.enemySprite = null;
        }
        if (iconSprite != null && !isEventInState(3, targetState)) {
            iconSprite = null;
        }
        if (buttonSprite != null && !isEventInState(7, targetState)) {
            buttonSprite = null;
        }
        if (tileSprite != null && !isEventInState(8, targetState)) {
            tileSprite = null;
        }
        if (dotSprite != null && !isEventInState(9, targetState)) {
            dotSprite = null;
        }
        if (mapSprite != null && !isEventInState(12, targetState)) {
            GameProgress.levelMap = null;
            mapSprite = GameProgress.levelMap;
        }
        if (splashImage != null && !isEventInState(13, targetState)) {
            splashImage = null;
        }
        if (finalImage != null && !isEventInState(15, targetState)) {
            finalImage = null;
        }
        if (startImage != null && !isEventInState(16, targetState)) {
            startImage = null;
        }
        if (SpriteCache.maskSprite != null && !isEventInState(17, targetState)) {
            SpriteCache.maskSprite = null;
        }
    }

    /**
     * Loads each resource that is still null and that the target state needs, using the same item
     * numbers as unloadUnused. titleSprite and gallerySprite are pointed at the cache every time,
     * so they become null whenever their cache entry is null.
     */
    private static void loadResources(int targetState) {
        int targetState2 = targetState;
        if (targetState2 == 15) {
            targetState2 = 15;
        }
        try {
            if (SpriteCache.obj0Sprite == null && isEventInState(0, targetState2)) {
                SpriteCache.obj0Sprite = new Sprite(ResourceLoader.instance().readBytes("obj0.aej"), 0);
            }
            titleSprite = SpriteCache.obj0Sprite;
            if (SpriteCache.obj2Sprite == null && isEventInState(1, targetState2)) {
                SpriteCache.obj2Sprite = new Sprite(ResourceLoader.instance().readBytes("obj2.aej"), 0);
            }
            gallerySprite = SpriteCache.obj2Sprite;
            if (SpriteCache.enemySprite == null && isEventInState(2, targetState2)) {
                SpriteCache.enemySprite = new Sprite(ResourceLoader.instance().readBytes("en.aej"), 0);
            }
            if (iconSprite == null && isEventInState(3, targetState2)) {
                iconSprite = new Sprite(ResourceLoader.instance().readBytes("obj8.aej"), 0);
            }
            if (buttonSprite == null && isEventInState(7, targetState2)) {
                buttonSprite = new Sprite(ResourceLoader.instance().readBytes("obj7.aej"), 0);
            }
            if (tileSprite == null && isEventInState(8, targetState2)) {
                tileSprite = new Sprite(ResourceLoader.instance().readBytes("ts5.aej"), 0);
            }
            if (dotSprite == null && isEventInState(9, targetState2)) {
                dotSprite = new Sprite(ResourceLoader.instance().readBytes("obj10.aej"), 0);
            }
            // Item 10 only restarts loadStep and loads nothing.
            if (isEventInState(10, targetState2)) {
                loadStep = 0;
            }
            // loadMap is called for every state but reads the file only once.
            loadMap();
            // Failures in this inner block are caught on their own, so the map sprite and splash
            // image below still load. A failure in the outer block stops every load after it.
            try {
                if (finalImage == null && isEventInState(15, targetState2)) {
                    finalImage = ResourceLoader.instance().loadImage("Final.png").image;
                }
                if (startImage == null && isEventInState(16, targetState2)) {
                    startImage = ResourceLoader.instance().loadImage("Inicio.png").image;
                }
                if (SpriteCache.maskSprite == null && isEventInState(17, targetState2)) {
                    SpriteCache.maskSprite = new Sprite(ResourceLoader.instance().readBytes("mask.aej"), 0);
                }
            } catch (Exception e5) {
                e5.printStackTrace();
            }
            // GameProgress.loadLevelMap builds the map sprite, which is then shared through
            // levelMap.
            if (mapSprite == null && isEventInState(12, targetState2)) {
                GameProgress.loadLevelMap();
                mapSprite = GameProgress.levelMap;
            }
            if (splashImage == null && isEventInState(13, targetState2)) {
                splashImage = ResourceLoader.instance().loadImage("splash.png").image;
            }
        } catch (Exception e6) {
            e6.printStackTrace();
            System.out.println("loading");
        }
    }

    /**
     * Runs on every tick from updateState to move the marquee label. It picks the label id the
     * same way as drawDialogBox, measures the label, and moves fadeTimer left by 200, which is
     * under one pixel. When fadeTimer reaches 0 or below, one label width plus letterSpacing is
     * added back so the loop wraps; for a 90-pixel label that is (90 + 10) << 8 = 25600.
     */
    private static void resetSaveData() {
        int resetValue = 0;
        int screenIndex;
        if (stateOptions[currentState] == null || stateOptions[currentState].length == 1) {
            screenIndex = currentState;
        } else {
            screenIndex = (int) stateOptions[currentState][optionIndex];
        }
        int stringIndex = 28 + textOffsets[screenIndex];
        char[] stringChars = AppState.strings[stringIndex].toCharArray();
        int width = AppState.textFont.stringWidth(stringChars);
        textWidth = width;
        fadeTimer = fadeTimer - 200;
        if (fadeTimer <= resetValue) {
            fadeTimer = fadeTimer + ((textWidth + letterSpacing) << 8);
        }
    }

    /**
     * Draws the bottom label bar: a filled strip with outlines, the softkey arrows, the current
     * label, and pointer frames on both sides of it. With a 10-pixel bottom button and an 8-pixel
     * pointer frame, the strip top is 176 - 10 - 1 - 1 - 8 - 6 - 1 = 149. buttonSprite must be
     * loaded, and each call rewrites panelWidth.
     */
    private static void drawDialogBox(Graphics graphics, int bottomOffset) {
        int arrowFrameHeight = buttonSprite.frameHeight(2);
        int bottomButtonHeight = buttonSprite.frameHeight(0);
        int boxBottom = 176 - bottomButtonHeight - 1 - 1 - arrowFrameHeight - 6 - 1;
        // Centers the font height within the pointer frame height and moves the text 3 pixels
        // down; the shift applies after the subtraction.
        int textY = boxBottom + (arrowFrameHeight - AppState.textFont.height >> 1) + 3;
        panelWidth = 132 - buttonSprite.frameWidth(2) * 2 + 4;
        graphics.setColor(-4641044);
        int boxHeight = arrowFrameHeight + 6;
        graphics.fillRect(0, boxBottom, 132, boxHeight);
        graphics.setColor(-16777216);
        boxHeight = arrowFrameHeight + 6 - 1;
        // Two outlines one pixel apart, each reaching past both screen edges, so only their top
        // and bottom lines show.
        graphics.drawRect(-1, boxBottom, 133, boxHeight);
        graphics.setColor(-1);
        boxHeight = arrowFrameHeight + 6 + 1;
        graphics.drawRect(-1, boxBottom - 1, 133, boxHeight);
        if (arrowLeftVisible) {
            // Frame 0 goes at the bottom-left and frame 6 at the bottom-right, each 1 pixel from
            // the edges.
            buttonSprite.paintFrame(graphics, 0, 1, 176 - buttonSprite.frameHeight(0) - 1, (byte) 0);
        }
        if (arrowRightVisible) {
            buttonSprite.paintFrame(graphics, 6, 132 - buttonSprite.frameWidth(0) - 1, 176 - buttonSprite.frameHeight(0) - 1, (byte) 0);
        }
        int screenIndex;
        // Rows with several options use the highlighted option's id; null rows and one-element
        // rows use the state's own id.
        if (stateOptions[currentState] == null || stateOptions[currentState].length == 1) {
            screenIndex = currentState;
        } else {
            screenIndex = (int) stateOptions[currentState][optionIndex];
        }
        String label;
        if (currentState == 16) {
            // On the level map the label is strings[25] followed by the 1-based level number, so
            // selectedLevel 0 shows 1.
            label = new StringBuffer().append(AppState.strings[25]).append(" ").append(selectedLevel + 1).toString();
        } else {
            label = AppState.strings[28 + textOffsets[screenIndex]];
        }
        int labelWidth = AppState.textFont.stringWidth(label.toCharArray());
        if (labelWidth > panelWidth) {
            // label too wide: scroll it as a marquee inside the panel
            graphics.setClip(132 - panelWidth >> 1, 0, panelWidth, 176);
            AppState.textFont.drawString(graphics, label, fadeTimer >> 8, textY, 16);
            // The second copy trails the first by one label width plus letterSpacing, so it fills
            // the panel as the first leaves. resetSaveData wraps fadeTimer by that same distance.
            int scrollX = (fadeTimer >> 8) - labelWidth - letterSpacing;
            AppState.textFont.drawString(graphics, label, scrollX, textY, 16);
            // The pointers are then placed at the panel edges rather than around the full label
            // width.
            labelWidth = panelWidth;
        } else {
            graphics.setClip(0, 0, 132, 176);
            // A label that fits is drawn through drawWrapped, with the clip reset to the whole
            // screen.
            AppState.textFont.drawWrapped(graphics, label, 0, textY, 132, 176 - bottomOffset - buttonSprite.frameHeight(2), 17);
        }
        graphics.setClip(0, 0, 132, 176);
        // Pointer frame 2 goes 5 pixels left of the label and a mirrored copy goes 5 pixels right
        // of it. For a 60-pixel label and an 8-pixel frame, that puts them at x 23 and x 101.
        int frameX = (132 - labelWidth >> 1) - buttonSprite.frameWidth(2) - 5;
        int frameY = boxBottom + 3;
        buttonSprite.paintFrame(graphics, 2, frameX, frameY, (byte) 0);
        int rightX = (132 + labelWidth >> 1) + 5;
        buttonSprite.paintFrame(graphics, 2, rightX, frameY, (byte) 1);
    }

    /**
     * Anchor 3 is HCENTER | VCENTER, so the splash is centered on the 132 x 176 area.
     */
    private static void drawSplash(Graphics graphics) {
        int centerX = 66;
        int centerY = 88;
        int anchor = 3;
        graphics.drawImage(splashImage, centerX, centerY, anchor);
    }

    /**
     * Draws the current state. States without their own case get the splash and the label bar,
     * which need splashImage and buttonSprite loaded.
     */
    public static void paint(Graphics graphics) {
        switch (currentState) {
            case 15: {
                drawLevelPanel(graphics);
                return;
            }
            case 16: {
                drawLevelMap(graphics);
                return;
            }
            case 17: {
                drawHelpScreen(graphics);
                drawProgressBar(graphics);
                return;
            }
            case 20: {
                drawTopPanel(graphics);
                return;
            }
            case 21: {
                drawLanguageMenu(graphics);
                return;
            }
            case 22: {
                drawLanguageOptions(graphics);
                return;
            }
            case 28: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 176);
                int centerX = 66;
                int centerY = 88;
                int anchor = 3;
                graphics.drawImage(splashImage, centerX, centerY, anchor);
                // State 28 adds strings[23] over the splash.
                AppState.textFont.drawWrapped(graphics, AppState.strings[23], 16, 132, 99, 44, 3);
                return;
            }
            case 56: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 176);
                return;
            }
            default: {
                drawSplash(graphics);
                drawDialogBox(graphics, contentHeight);
                return;
            }
        }
    }

    /**
     * Bounces a 15-pixel block along a 66-pixel track. Each call advances by the elapsed
     * milliseconds times 10, capped at 3840 (15 pixels in 8.8), so a long pause cannot make it
     * jump far. The phase wraps at 51 * 512, giving 0 to 101 pixels, and values from 51 up are
     * mirrored back: 70 becomes 32. The block therefore travels from 0 to 51 and back.
     */
    public static void drawProgressBar(Graphics graphics) {
        // The first call only starts the clock, so its elapsed time is 0.
        if (lastFrameTime == 0L) {
            lastFrameTime = System.currentTimeMillis();
        }

        int speed = 10;
        long elapsed = System.currentTimeMillis() - lastFrameTime;
        // The cast applies to elapsed before the multiplication.
        int step = (int) elapsed * speed;
        if (step > 3840) {
            step = 3840;
        }

        lastFrameTime = System.currentTimeMillis();
        progressTimer += step;

        int wrapAt = 51 * 512;
        progressTimer = progressTimer % wrapAt;

        int barPos = progressTimer >> 8;
        if (barPos >= 51) {
            int maxX = 51;
            barPos = maxX - (barPos - maxX);
        }

        int fillColor = -11849646;
        graphics.setColor(fillColor);

        int outerX = 33;
        int outerY = 132;
        int outerWidth = 66;
        int outerHeight = 7;

        graphics.fillRect(outerX, outerY, outerWidth, outerHeight);
        graphics.setColor(0);
        graphics.drawRect(outerX, outerY, outerWidth, outerHeight);

        graphics.setColor(-256);

        int innerX = 33;
        int innerY = 133;
        int innerWidth = 15;
        int innerHeight = 5;

        graphics.fillRect(innerX + barPos, innerY, innerWidth, innerHeight);
        graphics.setColor(0);
        graphics.drawRect(innerX + barPos, innerY, innerWidth, innerHeight);
    }

    /**
     * Draws state 17: the background, strings[24] at the top, the animated map sprite, and two
     * tile frames side by side. It needs mapSprite and tileSprite, which stateEvents lists for
     * state 17.
     */
    private static void drawHelpScreen(Graphics graphics) {
        graphics.setColor(-4641044);
        int fillW = 132;
        int fillH = 176;
        graphics.fillRect(0, 0, fillW, fillH);
        AppState.textFont.drawWrapped(graphics, AppState.strings[24], 0, 0, 132, 44, 3);
        int logoFrame = 4;
        // (132 - w) / 2 + w / 2 comes to 66 for even widths and 65 for odd ones; for w 40 that is
        // 46 + 20.
        int logoLeft = (132 - GameProgress.logoWidth >> 1) + (GameProgress.logoWidth >> 1);
        int logoTop = (176 - tileSprite.frameHeight(0) - GameProgress.logoHeight >> 1) + GameProgress.logoHeight;
        mapSprite.paintAnimated(graphics, logoFrame, System.currentTimeMillis(), logoLeft, logoTop, (byte) 0);
        int tileFrame = 0;
        // Frame 0 is drawn twice, the second copy mirrored and placed right after the first, so
        // the pair is centered.
        int tileWidth = tileSprite.frameWidth(0) * 2;
        int tileLeft = 132 - tileWidth >> 1;
        int tileTop = (176 - tileSprite.frameHeight(0) - GameProgress.logoHeight >> 1) + GameProgress.logoHeight;
        tileSprite.paintFrame(graphics, tileFrame, tileLeft, tileTop, (byte) 0);
        tileSprite.paintFrame(graphics, 0, tileLeft + tileSprite.frameWidth(0), tileTop, (byte) 1);
    }

    /**
     * Reads the map points once: a count byte, then four bytes per point, of which only the first
     * two (x and y) are kept. Any failure is ignored. That leaves mapPoints null, or, after a
     * short read, with zeros for the unread points. A count above 127 reads as negative, so the
     * allocation throws and mapPoints stays null.
     */
    private static void loadMap() {
        if (mapPoints != null) {
            return;
        }
        try {
            byte[] mapData = ResourceLoader.instance().readBytes("map.gmapper");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(mapData));
            byte count = in.readByte();
            mapPoints = new byte[count * 2];
            for (int i = 0; i < count; i++) {
                mapPoints[i * 2 + 0] = in.readByte();
                mapPoints[i * 2 + 1] = in.readByte();
                in.readByte();
                in.readByte();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws state 16: the background, dot sprite frame 0 at the center, then the level dots, and
     * finally the HUD with the label bar.
     */
    private static void drawLevelMap(Graphics graphics) {
        graphics.setColor(-12366058);
        int w = 132;
        int h = 176;
        graphics.fillRect(0, 0, w, h);
        int frame = 0;
        long ticks = 0L;
        int x = 66;
        int y = 88;
        int anchor = 0;
        dotSprite.paintAnimated(graphics, frame, ticks, x, y, (byte) anchor);
        drawLevelNodes(graphics);
        drawLevelHud(graphics);
    }

    /**
     * Shows the lives count with its icon at the top-left, the score drawn with lineFont, and a
     * stars indicator made of titleSprite frame 7 and text such as 2-17, centered together. Both
     * arrows are forced on before the label bar is drawn.
     */
    private static void drawLevelHud(Graphics graphics) {
        byte transform = 0;
        SpriteCache.obj0Sprite.paintFrame(graphics, 8, 4, 4, transform);
        String text = "x" + GameProgress.lives;
        int iconWidth = SpriteCache.obj0Sprite.frameWidth(8);
        // The text y centers the font height on the icon height, offset by the 4-pixel top margin.
        AppState.textFont.drawString(graphics, text, 4 + iconWidth + 4, (SpriteCache.obj0Sprite.frameHeight(8) - AppState.textFont.height >> 1) + 4, 20);
        String scoreText = "" + GameProgress.score;
        AppState.lineFont.drawWrapped(graphics, scoreText, 0, 4, 128, 176, 24);
        String rankText = "" + GameProgress.starsFor(selectedLevel) + "-" + GameProgress.totalStars;
        int rankWidth = AppState.textFont.stringWidth(rankText.toCharArray());
        // The icon starts at half of 132 minus the icon and text widths. The text starts 4 pixels
        // after the icon, because (132 - rankWidth + iconWidth) / 2 equals the icon x plus
        // iconWidth.
        titleSprite.paintFrame(graphics, 7, 132 - titleSprite.frameWidth(7) - rankWidth >> 1, 3, transform);
        int text2x = (132 - rankWidth + titleSprite.frameWidth(7) >> 1) + 4;
        AppState.textFont.drawString(graphics, rankText, text2x, (AppState.textFont.height >> 1) + 3, 20);
        arrowRightVisible = true;
        arrowLeftVisible = true;
        int boxTop = contentHeight;
        drawDialogBox(graphics, boxTop);
    }

    /**
     * Places levelCount dots on the map points. Each step is the number of remaining points
     * divided by the number of remaining levels, so the gaps spread evenly. With 40 points the
     * steps start at 40 / 15 = 2, then 38 / 14 = 2, and grow to 3 after level 5's dot. With 10
     * points the first steps are 0, so levels 0 to 5 share point 0. mapPoints must be loaded.
     */
    private static void drawLevelNodes(Graphics graphics) {
        int mapLeft = 132 - dotSprite.frameWidth(0) >> 1;
        int mapTop = 176 - dotSprite.frameHeight(0) >> 1;
        graphics.setColor(-65536);
        int level = 0;
        // spread the levels evenly over the remaining map points
        for (int i = 0; i < mapPoints.length >> 1 && level < levelCount; i += ((mapPoints.length >> 1) - i) / (levelCount - level), level++) {
            // The color marks locked levels, levels with three stars, and all other unlocked
            // levels.
            if (level > GameProgress.maxLevel) {
                graphics.setColor(-65536);
            } else if (GameProgress.starsFor(level) == 3) {
                graphics.setColor(-16711936);
            } else {
                graphics.setColor(-256);
            }
            int dotX = mapPoints[i * 2 + 0] & 255;
            int dotY = mapPoints[i * 2 + 1] & 255;
            int dotSize = 5;
            // The 5-pixel dot is offset by -2 and -5 from the point.
            int dotLeft = mapLeft + dotX + 0 - 2;
            int dotTop = mapTop + dotY + 0 - 5;
            graphics.fillArc(dotLeft, dotTop, dotSize, dotSize, 0, 360);
            graphics.setColor(-16777216);
            graphics.drawArc(dotLeft, dotTop, dotSize, dotSize, 0, 360);
            if (level == selectedLevel) {
                // The marker, button frame 3, is centered on the point's x and placed half its
                // height below the point, less 5.
                dotLeft = mapLeft + (mapPoints[i * 2 + 0] & 255 & 255) - (buttonSprite.frameWidth(3) >> 1) + 0;
                dotTop = mapTop + (mapPoints[i * 2 + 1] & 255) + (buttonSprite.frameHeight(3) >> 1) + 0 - 5;
                buttonSprite.paintFrame(graphics, 3, dotLeft, dotTop, (byte) 0);
            }
        }
    }

    /**
     * left moves to the next level but never past GameProgress.maxLevel, so with maxLevel 3 level
     * 3 stays 3; with maxLevel 14, level 14 wraps to 0. right moves back. From 0 it wraps to
     * maxLevel only when every level is unlocked, and otherwise stays at 0.
     */
    private static void moveLevelSelection() {
        if (AppState.left) {
            selectedLevel = (selectedLevel + 1) % levelCount;
            if (selectedLevel > GameProgress.maxLevel) {
                selectedLevel = GameProgress.maxLevel;
            }
        }
        if (AppState.right) {
            selectedLevel--;
            if (selectedLevel < 0) {
                selectedLevel = GameProgress.maxLevel == levelCount - 1 ? GameProgress.maxLevel : 0;
            }
        }
    }

    /**
     * Draws state 21 in two bands, with strings[26] as the title, strings[71] and strings[72] at
     * the bottom corners, and the animated title sprite near the center. It needs titleSprite and
     * gallerySprite, both listed for state 21 in stateEvents.
     */
    private static void drawLanguageMenu(Graphics graphics) {
        graphics.setColor(-4641044);
        int fillW = 132;
        int fillH = 176;
        graphics.fillRect(0, 0, fillW, fillH);
        graphics.setColor(-10743706);
        fillW = 132;
        fillH = 44;
        graphics.fillRect(0, 0, fillW, fillH);
        fillW = 132;
        fillH = 22;
        graphics.fillRect(0, 154, fillW, fillH);
        graphics.setColor(0);
        fillW = 132;
        fillH = 2;
        graphics.fillRect(0, 44, fillW, fillH);
        fillW = 132;
        fillH = 2;
        graphics.fillRect(0, 154, fillW, fillH);
        AppState.textFont.drawWrapped(graphics, AppState.strings[26], 0, 0, 132, 44, 3);
        AppState.textFont.drawString(graphics, AppState.strings[71], 4, 176 - AppState.textFont.height - 4, 20);
        AppState.textFont.drawString(graphics, AppState.strings[72], 128, 176 - AppState.textFont.height - 4, 24);
        Sprite sprite = titleSprite;
        int frameNum = 1;
        int spriteX = 66 - titleSprite.frameOffsetX(0);
        int spriteY = 88 + gallerySprite.frameHeight(1);
        sprite.paintAnimated(graphics, frameNum, AppState.frameTime, spriteX, spriteY, (byte) 0);
    }

    /**
     * Draws the language list of state 22. The title appears in the language of the highlighted
     * row, and row i uses strings[43 + languageOrder[i]], since textOffsets[23] is 15. listX
     * centers the width of strings[43] together with the pointer and its 3-pixel gap, and every
     * row starts at that x.
     */
    private static void drawLanguageOptions(Graphics graphics) {
        int unused = 0;
        String[] langTitles = new String[]{"SELECCIONE IDIOMA:", "CHOOSE YOUR LANGUAGE:", "SCEGLIERE LA SUA LINGUA:",
                "CHOISIR VOTRE LANGUE:", "W\u00ef\u00bf\u00bdHLEN SIE IHRE SPRACHE:"};
        int listX = 132 - AppState.textFont.stringWidth(AppState.strings[28 + textOffsets[23]].toCharArray()) - buttonSprite.frameWidth(2) - 3 >> 1;
        graphics.setColor(-4641044);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(-10743706);
        graphics.fillRect(0, 0, 132, 44);
        graphics.fillRect(0, 154, 132, 22);
        graphics.setColor(0);
        graphics.fillRect(0, 44, 132, 2);
        graphics.fillRect(0, 154, 132, 2);
        AppState.textFont.drawWrapped(graphics, langTitles[languageOrder[optionIndex]], 0, 0, 132, 44, 3);
        // Rows are spaced by the font height plus four leadings. The shift applies to the whole
        // sum, so listY is (44 - frame height + 176 - listHeight) / 2.
        int lineHeight = AppState.textFont.leading * 4 + AppState.textFont.height;
        int listHeight = stateOptions[currentState].length * lineHeight + 15;
        int listY = 44 - buttonSprite.frameHeight(1) + (176 - listHeight) >> 1;
        for (int i = 0; i < stateOptions[currentState].length; i++) {
            String menuText = AppState.strings[28 + textOffsets[23] + languageOrder[i]];
            AppState.textFont.drawWrapped(graphics, menuText, listX, listY + i * lineHeight, 132, 100, 20);
        }
        buttonSprite.paintFrame(graphics, 0, 4, 176 - buttonSprite.frameHeight(0) - 4, (byte) 0);
        int frameX = listX - buttonSprite.frameWidth(2) - 3;
        // The pointer is mirrored frame 2, placed left of the list at the highlighted row and
        // centered on lineFont's height.
        int frameY = listY + optionIndex * lineHeight + (AppState.lineFont.height - buttonSprite.frameHeight(2) >> 1);
        buttonSprite.paintFrame(graphics, 2, frameX, frameY, (byte) 1);
    }

    /**
     * Linear search of row itemIndex for the state; itemIndex must be 0 to 17, the rows of
     * stateEvents.
     */
    private static boolean isEventInState(int itemIndex, int idx) {
        for (int i = 0; i < stateEvents[itemIndex].length; i++) {
            if (stateEvents[itemIndex][i] == idx) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers to upload the score, but only when the score is not 0 and flagB is set. The player
     * must accept, have an alias of at least 3 characters, and get a ranking with at least one
     * entry back from fetchSaveData. Only then is the type-5 dialog shown, with width and y set to
     * 95 for it and set back to 80 afterwards.
     */
    public static void advanceScrollStep() {
        if (GameProgress.score == 0 || !RequestTask.flagB) {
            return;
        }

        int dialogType = 1;
        String prompt = AppState.strings[55];
        char[] promptChars = prompt.toCharArray();
        MessageDialog dialog = new MessageDialog(dialogType, promptChars);
        AppState.dialog = dialog;
        MessageDialog activeDialog = AppState.dialog;
        int result = activeDialog.show();
        AppState.dialog = null;
        // A negative result means the player declined the offer.
        if (result < 0) {
            return;
        }

        StringBuffer aliasBuffer = new StringBuffer("");
        boolean aliasExists = fetchAlias(aliasBuffer);
        if (!aliasExists) {
            return;
        }

        boolean saveExists = fetchSaveData(aliasBuffer);
        if (!saveExists) {
            return;
        }

        MessageDialog.dialogWidth = 95;
        MessageDialog.dialogY = 95;
        int saveId = 5;
        String saveName = "";
        char[] saveNameChars = saveName.toCharArray();
        dialog = new MessageDialog(saveId, saveNameChars);
        AppState.dialog = dialog;
        activeDialog = AppState.dialog;
        activeDialog.show();
        AppState.dialog = null;
        MessageDialog.dialogWidth = 80;
        MessageDialog.dialogY = 80;
    }

    /**
     * Builds the request payload from RequestTask.code. The first 3 characters must be a decimal
     * number, and the rest must be hex pairs. Payload layout: short level, the decoded bytes, the
     * bytes 5 and 1, and the int 1001. It is then encrypted and hex-encoded. For example, the code
     * "012AB" gives level 12 and one raw byte, so 2+1+2+4 = 9 bytes, padded to 16, which becomes
     * 32 hex characters. Any exception (a short code, a non-numeric prefix, or a failed
     * platformRequest) is swallowed, and the main menu comes back.
     */
    private static void openUrl() {
        try {
            String prefix = RequestTask.code.substring(0, 3);
            int level = Integer.parseInt(prefix);
            String encodedLevel = RequestTask.code.substring(3);
            byte[] rawData = decodeHex(encodedLevel);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            stream.writeShort(level);
            stream.write(rawData);
            stream.write(5);
            stream.write(1);
            stream.writeInt(1001);
            byte[] encrypted = encryptBlocks(buffer.toByteArray());
            String payload = toHex(encrypted, false);
            // urlFor(1) gives the base address, and the hex payload goes into its dat parameter.
            String url = RequestTask.urlFor(1);
            ((MIDlet) NeenyaMIDlet.midlet).platformRequest(new StringBuffer().append(url).append("?dat=").append(payload).toString());
            // This line runs only if platformRequest returned without throwing; on the next tick
            // case 7 starts the switch to screen 4.
            enterState(7);
        } catch (Exception ex) {
            enterState(0);
        }
    }

    /**
     * Reads two hex digits per byte, in either case, and ignores an odd trailing digit; for
     * example 0aFF gives {10, -1}. A non-hex pair throws NumberFormatException, which openUrl
     * catches.
     */
    private static byte[] decodeHex(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            String pair = hex.substring(i * 2, i * 2 + 2);
            int value = Integer.parseInt(pair, 16);
            result[i] = (byte) value;
        }
        return result;
    }

    /**
     * Pads the data to a multiple of 8 with zero bytes and encrypts each 8-byte block on its own.
     * 9 bytes become 2 blocks (16 bytes), and empty input gives an empty array.
     */
    private static byte[] encryptBlocks(byte[] data) {
        int blockCount = data.length / 8;
        if (data.length % 8 > 0) {
            blockCount++;
        }
        byte[] padded = new byte[blockCount * 8];
        byte[] encrypted = new byte[padded.length];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int b = 0; b < blockCount; b++) {
            byte[] blockOut = xteaBlock(padded, b * 8, false);
            System.arraycopy(blockOut, 0, encrypted, b * 8, 8);
        }
        return encrypted;
    }

    /**
     * Runs 32 rounds over the 8 bytes at offset, read as two little-endian words v0 and v1, and
     * writes the result back in the same byte order. reverse selects the inverse rounds;
     * encryptBlocks always passes false. offset + 8 must not exceed the array length.
     */
    private static byte[] xteaBlock(byte[] input, int offset, boolean reverse) {
        int v0 = input[offset++] & 255;
        int v0b = input[offset++] & 255;
        int v0c = input[offset++] & 255;
        v0 |= v0b << 8;
        v0c <<= 16;
        v0 |= v0c;
        // The fourth byte is not masked, because after << 24 only its low 8 bits remain and sign
        // extension has no effect.
        int v0d = input[offset++];
        v0d <<= 24;
        v0 |= v0d;

        int v1 = input[offset++] & 255;
        int v1b = input[offset++] & 255;
        int v1c = input[offset++] & 255;
        v1 |= v1b << 8;
        v1c <<= 16;
        v1 |= v1c;
        int v1d = input[offset];
        v1d <<= 24;
        v1 |= v1d;

        int sum = 0;
        int rounds = 32;
        // Each round adds delta to sum once, wrapping in 32-bit arithmetic.
        int delta = -1640531527;
        if (!reverse) {
            while (true) {
                int r = rounds;
                rounds--;
                if (r <= 0) {
                    break;
                }
                // v0 gains a mix of v1 (shifts by 4 and 5, xor, plus v1), xored with sum plus the
                // key word at sum & 3.
                int leftShift = v1 << 4;
                int rightShift = v1 >> 5;
                leftShift ^= rightShift;
                leftShift += v1;
                int keyIdx = sum & 3;
                int key = cipherKey[keyIdx];
                key += sum;
                leftShift ^= key;
                v0 += leftShift;

                sum += delta;
                leftShift = v0 << 4;
                rightShift = v0 >> 5;
                leftShift ^= rightShift;
                leftShift += v0;
                // Bits 11 and 12 pick the key word for the v1 half. Once masked with 3, the
                // arithmetic shift of a negative sum gives the same result.
                keyIdx = sum >> 11;
                keyIdx &= 3;
                key = cipherKey[keyIdx];
                key += sum;
                leftShift ^= key;
                v1 += leftShift;
            }
        } else {
            // decryption starts from delta * 32
            sum = -957401312;
            while (true) {
                int r = rounds;
                rounds--;
                if (r <= 0) {
                    break;
                }
                int leftShift = v0 << 4;
                int rightShift = v0 >> 5;
                leftShift ^= rightShift;
                leftShift += v0;
                int keyIdx = sum >> 11;
                keyIdx &= 3;
                int key = cipherKey[keyIdx];
                key += sum;
                leftShift ^= key;
                v1 -= leftShift;

                // The inverse undoes each round in reverse order: v1 is restored first, then sum
                // steps back by delta, then v0.
                sum -= delta;
                leftShift = v1 << 4;
                rightShift = v1 >> 5;
                leftShift ^= rightShift;
                leftShift += v1;
                keyIdx = sum & 3;
                key = cipherKey[keyIdx];
                key += sum;
                leftShift ^= key;
                v0 -= leftShift;
            }
        }
        // Output bytes are written least significant first, matching the input order.
        int out0 = v0;
        int out0b = v0 >>> 8;
        int out0c = v0 >>> 16;
        int out0d = v0 >>> 24;
        int out1 = v1;
        int out1b = v1 >>> 8;
        int out1c = v1 >>> 16;
        int out1d = v1 >>> 24;
        int outIdx = 0;
        byte[] result = new byte[8];
        result[outIdx++] = (byte) out0;
        result[outIdx++] = (byte) out0b;
        result[outIdx++] = (byte) out0c;
        result[outIdx++] = (byte) out0d;
        result[outIdx++] = (byte) out1;
        result[outIdx++] = (byte) out1b;
        result[outIdx++] = (byte) out1c;
        result[outIdx++] = (byte) out1d;
        return result;
    }

    /**
     * Writes two uppercase digits per byte, with a space after each when spaces is true, including
     * after the last. {10, -1} gives 0AFF, or 0A FF with a trailing space when spaces is true.
     */
    private static String toHex(byte[] data, boolean spaces) {
        StringBuffer buf = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 255;
            // Integer.toHexString gives a single digit for values below 16, so a 0 is added first.
            if (b < 16) {
                buf.append('0');
            }
            buf.append(Integer.toHexString(b));
            if (spaces) {
                buf.append(' ');
            }
        }
        return buf.toString().toUpperCase();
    }

    /**
     * Stores the alias as exactly 8 chars of 2 bytes each, 16 bytes in all. Longer names are cut
     * to 8 and shorter ones are padded with '\0', so ABCDE is stored as its 5 chars and three
     * '\0'. Errors are printed and otherwise ignored.
     */
    private static void saveAlias(String alias) {
        try {
            char[] nameChars = new char[8];
            for (int i = 0; i < alias.length() && i < nameChars.length; i++) {
                nameChars[i] = alias.charAt(i);
            }
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < 8; i++) {
                dataOut.writeChar(nameChars[i]);
            }
            // The store is written from byteOut before the streams are closed.
            RequestTask.writeStore("aliasn", byteOut);
            dataOut.close();
            byteOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored or when fewer than 8 chars can be read. Otherwise it
     * returns the stored alias without the '\0' padding written by saveAlias.
     */
    private static String loadAlias() {
        char[] nameChars = new char[8];
        try {
            DataInputStream in = RequestTask.readStore("aliasn");
            if (in == null) {
                return null;
            }
            for (int i = 0; i < 8; i++) {
                nameChars[i] = in.readChar();
            }
        } catch (Exception e) {
            return null;
        }
        String saved = new String(nameChars);
        // The name ends at the first '\0', so ABCDE followed by three '\0' gives ABCDE, and a full
        // 8-char name has no '\0' and comes back whole.
        return saved.indexOf('\0') < 0 ? saved : saved.substring(0, saved.indexOf('\0'));
    }

    /**
     * Asks for a name in a type-4 input dialog that shows messages[5]. aliasName takes the typed
     * text even when the dialog is cancelled. A negative result or an empty name returns false;
     * otherwise createAlias runs and its aliasReady outcome is returned.
     */
    private static boolean registerAlias(StringBuffer aliasOut) {
        MessageDialog dialog;
        System.out.println("registeralias");
        dialog = new MessageDialog(4, new StringBuffer().append(messages[5]).append("\n........").toString().toCharArray());
        AppState.dialog = dialog;
        int result = AppState.dialog.show();
        String inputName = AppState.dialog.inputText;
        aliasName = inputName;
        AppState.dialog = null;
        System.out.println("sali");
        if (result < 0) {
            return false;
        }
        boolean valid = !aliasName.equals("");
        if (valid) {
            System.out.println("crea alias");
            aliasReady = false;
            createAlias(aliasOut);
            if (aliasReady) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Upload body: the score and maxLevel as ints, the play time in whole seconds as a long, then
     * a byte 10, 17 bytes in all. A playTime of 125500 ms is sent as 125.
     */
    private static void writeSave(DataOutputStream out) throws IOException {
        int score = GameProgress.score;
        out.writeInt(score);
        int maxLevel = GameProgress.maxLevel;
        out.writeInt(maxLevel);
        long totalTime = GameProgress.playTime / 1000L;
        out.writeLong(totalTime);
        byte newline = 10;
        out.writeByte(newline);
    }

    /**
     * Runs after a successful upload. A score of 0 also makes advanceScrollStep skip its upload
     * offer.
     */
    private static void resetSaveDataValues() {
        GameProgress.score = 0;
        GameProgress.playTime = 0L;
    }

    /**
     * Parses a ranking reply: a count byte, the player's 1-based position as an int, then for each
     * entry a name, 3 code bytes, a score int and a time int. Entries are numbered 1 to count, and
     * the one matching the player's position is marked current. A count of 0 leaves aliasSlots
     * null.
     */
    private static void readSaveSlots(DataInputStream in, RequestTask req) throws IOException {
        byte count = in.readByte();
        if (count == 0) {
            aliasSlots = null;
            return;
        }
        // The position is read 1-based and kept 0-based, to compare with slot - 1.
        int currentSlotId = in.readInt() - 1;
        aliasSlots = new SaveSlot[count];
        int i = 0;
        while (i < aliasSlots.length) {
            aliasSlots[i] = new SaveSlot();
            int slotNumber = i + 1;
            aliasSlots[i].slot = slotNumber;
            // The name is read through RequestTask.readUtf from req.input, the same stream that in
            // wraps in both callers, so the reads stay in order.
            String name = RequestTask.readUtf(req.input);
            aliasSlots[i].name = name;
            byte[] codeBytes = new byte[3];
            in.read(codeBytes);
            aliasSlots[i].code = new String(codeBytes);
            int score = in.readInt();
            aliasSlots[i].score = score;
            int time = in.readInt();
            aliasSlots[i].time = time;
            int currentSlot = aliasSlots[i].slot - 1;
            if (currentSlot == currentSlotId) {
                aliasSlots[i].current = true;
            }
            i++;
        }
        // When the player ranks outside the listed entries, the last entry is renumbered to the
        // player's position and marked current. It is then copied into one extra slot, and the
        // original gets slot -1. For count 5 and position 12 the array grows to 6: entry 4 has
        // slot -1 and entry 5 has slot 12.
        if (currentSlotId >= count) {
            SaveSlot[] expanded = new SaveSlot[count + 1];
            int lastSlotNumber = currentSlotId + 1;
            aliasSlots[count - 1].slot = lastSlotNumber;
            aliasSlots[count - 1].current = true;
            for (int j = 0; j < aliasSlots.length; j++) {
                expanded[j] = aliasSlots[j];
            }
            aliasSlots = expanded;
            expanded[expanded.length - 1] = new SaveSlot();
            expanded[expanded.length - 1].name = expanded[expanded.length - 2].name;
            expanded[expanded.length - 1].score = expanded[expanded.length - 2].score;
            expanded[expanded.length - 1].current = expanded[expanded.length - 2].current;
            expanded[expanded.length - 1].time = expanded[expanded.length - 2].time;
            expanded[expanded.length - 1].code = expanded[expanded.length - 2].code;
            expanded[expanded.length - 1].slot = expanded[expanded.length - 2].slot;
            expanded[expanded.length - 2].slot = -1;
        }
    }

    /**
     * Ranking request body: the requestType byte, then a byte 10. A type other than 1 or 2 prints
     * a warning but is still sent.
     */
    private static void writeRequest(DataOutputStream out) throws IOException {
        switch (requestType) {
            case 1:
            case 2: {
                break;
            }
            default: {
                System.out.println("NO PUEDES HACER ESTE TIPO DE PETICION EN ESTE JUEGO");
            }
        }
        out.writeByte(requestType);
        byte newline = 10;
        out.writeByte(newline);
    }

    /**
     * Finds the player's alias. An application property named zedalias wins and is also saved to
     * the store; otherwise the stored alias is used. When none is found the player is asked
     * whether to register, and a yes starts a type-3 request. A 0 result leads to registerAlias,
     * and any other result to handleResponse, which repeats the request while it returns false.
     * The return is true only for an alias of at least 3 characters, so a stored AB fails without
     * any request.
     */
    private static boolean fetchAlias(StringBuffer aliasOut) {
        String stored;
        stored = ((MIDlet) NeenyaMIDlet.midlet).getAppProperty("zedalias");
        if (stored == null) {
            stored = loadAlias();
        } else {
            saveAlias(stored);
        }
        if (stored != null) {
            aliasOut.append(stored);
        }
        // A cleared alias reads back from the store as "", so registration is offered for it.
        boolean needRegister = aliasOut.toString().equals("");
        if (needRegister) {
            MessageDialog dialog = new MessageDialog(1, messages[2].toCharArray());
            AppState.dialog = dialog;
            int noReturn = AppState.dialog.show();
            AppState.dialog = null;
            // A negative answer means the player declined to register, so no request is sent.
            if (noReturn < 0) {
                return false;
            }
            try {
                boolean done = false;
                while (!done) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    RequestTask task = new RequestTask(3, out);
                    // The task runs on its own thread while the type-3 dialog, given that thread,
                    // is shown; task.result is read only after show() returns.
                    Thread t = new Thread(task);
                    t.start();
                    char[] waitMsg = messages[8].toCharArray();
                    dialog = new MessageDialog(3, waitMsg, t);
                    AppState.dialog = dialog;
                    AppState.dialog.show();
                    AppState.dialog = null;
                    int result = task.result;
                    if (result == 0) {
                        // The streams and the connection are closed before registerAlias shows its
                        // own dialogs.
                        aliasOut.delete(0, aliasOut.length());
                        if (task.input != null) {
                            task.input.close();
                        }
                        if (task.connection != null) {
                            ((Connection) task.connection).close();
                        }
                        System.gc();
                        return registerAlias(aliasOut);
                    }
                    done = handleResponse(aliasOut, task);
                    if (task.input != null) {
                        task.input.close();
                    }
                    if (task.connection != null) {
                        ((Connection) task.connection).close();
                    }
                    System.gc();
                }
            } catch (Exception e) {
                // Any exception ends the loop with a -6 error dialog, and the length check below
                // then decides the return value.
                char[] errMsg = new StringBuffer().append("-6: ").append(messages[7]).toString().toCharArray();
                dialog = new MessageDialog(0, errMsg);
                AppState.dialog = dialog;
                AppState.dialog.show();
                AppState.dialog = null;
            }
        }
        return aliasOut.length() >= 3;
    }

    /**
     * Registers aliasName. A 0 result adopts aliasName as the alias, sets aliasReady and stores
     * it. Otherwise handleResponse decides. When it returns false, for example after the player
     * accepts a suggested name that replaces aliasName, the loop sends the request again with the
     * new name.
     */
    private static void createAlias(StringBuffer aliasOut) {
        try {
            boolean done = false;
            while (!done) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                RequestTask task = new RequestTask(2, out);
                Thread t = new Thread(task);
                // The body is complete before t.start(), so the task thread sees all of it;
                // getBytes uses the platform's default encoding.
                task.output.write(aliasName.getBytes());
                t.start();
                char[] waitMsg = messages[6].toCharArray();
                MessageDialog dialog = new MessageDialog(3, waitMsg, t);
                AppState.dialog = dialog;
                AppState.dialog.show();
                AppState.dialog = null;
                boolean status;
                if (task.result == 0) {
                    aliasOut.delete(0, aliasOut.length());
                    aliasOut.insert(0, aliasName);
                    aliasReady = true;
                    saveAlias(aliasOut.toString());
                    status = true;
                } else {
                    status = handleResponse(aliasOut, task);
                }
                done = status;
                if (task.input != null) {
                    task.input.close();
                }
                if (task.connection != null) {
                    ((Connection) task.connection).close();
                }
                System.gc();
            }
        } catch (Exception e) {
            char[] errMsg = new StringBuffer().append("-6: ").append(messages[7]).toString().toCharArray();
            MessageDialog dialog = new MessageDialog(0, errMsg);
            AppState.dialog = dialog;
            AppState.dialog.show();
            AppState.dialog = null;
        }
    }

    /**
     * Uploads the score with writeSave as the body and reads back the ranking; a successful upload
     * also clears the local score and time. Any failure, including an exception, leaves aliasSlots
     * null, and so does an empty ranking, so the return is true only when there is at least one
     * entry.
     */
    private static boolean fetchSaveData(StringBuffer aliasOut) {
        try {
            aliasSlots = null;
            boolean done = false;
            while (!done) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                RequestTask task = new RequestTask(0, out);
                Thread t = new Thread(task);
                DataOutputStream dataOut = new DataOutputStream(task.output);
                writeSave(dataOut);
                t.start();
                String waitMsg = messages[6];
                char[] waitChars = waitMsg.toCharArray();
                MessageDialog dialog = new MessageDialog(3, waitChars, t);
                AppState.dialog = dialog;
                AppState.dialog.show();
                AppState.dialog = null;
                // dataOut is closed only after the dialog returns, and the request thread started
                // only after the body was written.
                dataOut.close();
                boolean status;
                int result = task.result;
                if (result == 0) {
                    DataInputStream in = new DataInputStream(task.input);
                    readSaveSlots(in, task);
                    resetSaveDataValues();
                    status = true;
                } else {
                    status = handleResponse(aliasOut, task);
                }
                done = status;
                if (task.input != null) {
                    task.input.close();
                }
                if (task.connection != null) {
                    ((Connection) task.connection).close();
                }
                System.gc();
            }
        } catch (Exception e) {
            String errStr = new StringBuffer().append("-6: ").append(messages[7]).toString();
            char[] errMsg = errStr.toCharArray();
            MessageDialog dialog = new MessageDialog(0, errMsg);
            AppState.dialog = dialog;
            AppState.dialog.show();
            AppState.dialog = null;
            aliasSlots = null;
        }
        return aliasSlots != null;
    }

    /**
     * Requests the ranking with writeRequest as the body. Otherwise it follows fetchSaveData, but
     * leaves the score and play time alone.
     */
    private static boolean fetchRanking(StringBuffer aliasOut) {
        aliasSlots = null;
        boolean done = false;
        try {
            while (!done) {
                int requestCode = 1;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                RequestTask task = new RequestTask(requestCode, out);
                Thread t = new Thread(task);
                DataOutputStream dataOut = new DataOutputStream(task.output);
                writeRequest(dataOut);
                t.start();
                String waitMsg = messages[6];
                char[] waitChars = waitMsg.toCharArray();
                MessageDialog dialog = new MessageDialog(3, waitChars, t);
                AppState.dialog = dialog;
                AppState.dialog.show();
                AppState.dialog = null;
                dataOut.close();
                boolean status;
                int result = task.result;
                if (result == 0) {
                    DataInputStream in = new DataInputStream(task.input);
                    if (task.result == 0) {
                        System.out.println("1.2-");
                        readSaveSlots(in, task);
                    } else {
                        System.out.println("1.3-");
                        handleResponse(aliasOut, task);
                    }
                    status = true;
                } else {
                    System.out.println("2");
                    status = handleResponse(aliasOut, task);
                }
                done = status;
                if (task.input != null) {
                    task.input.close();
                }
                if (task.connection != null) {
                    ((Connection) task.connection).close();
                }
                System.gc();
            }
        } catch (Exception e) {
            String errStr = new StringBuffer().append("-6: ").append(messages[7]).toString();
            char[] errMsg = errStr.toCharArray();
            MessageDialog dialog = new MessageDialog(0, errMsg);
            AppState.dialog = dialog;
            AppState.dialog.show();
            AppState.dialog = null;
            aliasSlots = null;
        }
        return aliasSlots != null;
    }

    /**
     * Handles a non-zero task.result with a dialog. Returning true tells the caller's loop to
     * stop, and false makes it send the request again. For the codes that ask whether to retry
     * (default and 6), agreeing returns false; declining clears aliasName and stops the loop.
     */
    private static boolean handleResponse(StringBuffer aliasOut, RequestTask task) throws Exception {
        char[] msg;
        MessageDialog dlg;
        int dlgType;
        switch (task.result) {
            default: {
                // Unknown codes ask a yes/no question built from messages[7] and messages[14].
                msg = new StringBuffer().append(messages[7]).append(". ").append(messages[14]).toString().toCharArray();
                dlgType = 1;
                dlg = new MessageDialog(dlgType, msg);
                AppState.dialog = dlg;
                int noRet = AppState.dialog.show();
                AppState.dialog = null;
                if (noRet < 0) {
                    String emptyStr = "";
                    aliasName = emptyStr;
                    return true;
                }
                break;
            }
            case 2: {
                // Code 2 shows messages[10], starts a new registration and stops the current loop.
                char[] errChars = messages[10].toCharArray();
                dlg = new MessageDialog(0, errChars);
                AppState.dialog = dlg;
                AppState.dialog.show();
                AppState.dialog = null;
                registerAlias(aliasOut);
                return true;
            }
            // Result 3 carries a name in the reply. If the player accepts it, it becomes aliasName
            // with aliasReady set, and false is returned so the caller sends the request again. If
            // the player declines, aliasReady is cleared and a new registration starts.
            case 3: {
                String utf = RequestTask.readUtf(task.input);
                String upper = utf.toUpperCase();
                msg = new StringBuffer().append(messages[11]).append(" ").append(upper).toString().toCharArray();
                dlgType = 1;
                MessageDialog reserveDlg = new MessageDialog(dlgType, msg);
                AppState.dialog = reserveDlg;
                int noReserved = AppState.dialog.show();
                AppState.dialog = null;
                if (noReserved < 0) {
                    aliasReady = false;
                    registerAlias(aliasOut);
                    return true;
                }
                aliasName = upper;
                aliasReady = true;
                break;
            }
            case 7: {
                // Code 7 clears the alias and stores it empty in both branches; a new registration
                // follows only when the player agrees.
                msg = messages[1].toCharArray();
                dlgType = 1;
                dlg = new MessageDialog(dlgType, msg);
                AppState.dialog = dlg;
                int retry = AppState.dialog.show();
                AppState.dialog = null;
                if (retry < 0) {
                    String emptyStr = "";
                    aliasName = emptyStr;
                    aliasOut.delete(0, aliasOut.length());
                    saveAlias(aliasOut.toString());
                } else {
                    aliasOut.delete(0, aliasOut.length());
                    saveAlias(aliasOut.toString());
                    registerAlias(aliasOut);
                }
                return true;
            }
            case 5: {
                // Code 5 shows messages[12], clears aliasName and stops the loop.
                msg = messages[12].toCharArray();
                dlgType = 0;
                dlg = new MessageDialog(dlgType, msg);
                AppState.dialog = dlg;
                AppState.dialog.show();
                AppState.dialog = null;
                String emptyStr = "";
                aliasName = emptyStr;
                return true;
            }
            case 6: {
                // Code 6 reads one more byte from the reply as a signed error code: 254 is shown
                // as -2, and the end of the stream as -1.
                byte code = (byte) task.input.read();
                String codeStr = String.valueOf(code);
                char[] codeMsgChars = new StringBuffer().append(codeStr).append(": ").append(messages[7]).append(". ").append(messages[14]).toString().toCharArray();
                dlgType = 1;
                MessageDialog codeDlg = new MessageDialog(dlgType, codeMsgChars);
                AppState.dialog = codeDlg;
                int saveNo = AppState.dialog.show();
                AppState.dialog = null;
                if (saveNo < 0) {
                    String emptyStr = "";
                    aliasName = emptyStr;
                    return true;
                }
                break;
            }
            case 1: {
                // Code 1 only shows messages[9] and stops the loop.
                msg = messages[9].toCharArray();
                dlgType = 0;
                dlg = new MessageDialog(dlgType, msg);
                AppState.dialog = dlg;
                AppState.dialog.show();
                AppState.dialog = null;
                return true;
            }
            case 4: {
                // Code 4 carries a name, which is shown in upper case and then stored as the
                // alias.
                String utf2 = RequestTask.readUtf(task.input);
                String upper = utf2.toUpperCase();
                msg = new StringBuffer().append(messages[13]).append(" ").append(upper).toString().toCharArray();
                dlgType = 0;
                MessageDialog finalDlg = new MessageDialog(dlgType, msg);
                AppState.dialog = finalDlg;
                AppState.dialog.show();
                AppState.dialog = null;
                aliasOut.delete(0, aliasOut.length());
                aliasOut.insert(0, upper);
                saveAlias(aliasOut.toString());
                return true;
            }
        }
        return false;
    }
}
