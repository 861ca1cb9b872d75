/*
 * Plays level 0 with one life under the alias GHOST: a gem adds 100, then a fall at column 13 ends
 * the game. The upload offered at game over is refused because GHOST is not registered. The error
 * dialog and the cancelled name entry return to the menu with the score of 100 kept. Once GHOST is
 * registered, a new game offers the upload again. It ranks GHOST at 100 below ACE and zeroes the
 * score before the intro.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import game.GameLogic;

public class ScoreUploadTest {
  @Test
  public void aRefusedUploadKeepsTheScoreAndAnAcceptedOneRanksAndZeroesIt() throws Exception {
    Emulator.startAtMenu(Ranking.serve("zedalias: GHOST"));
    Ranking.register("ACE", 900);
    Emulator.enterLevel(0);
    GameData.lives = 1;
    Emulator.placeAt(4);
    Emulator.holdUntil(Canvas.RIGHT, "the gem", () -> GameData.score == 100);
    Emulator.placeAt(13);
    Emulator.holdUntil(Canvas.RIGHT, "the fall", () -> GameLogic.state == 6);
    Emulator.answer(Canvas.FIRE);

    // game over: the upload is offered; the server does not know GHOST, the new name is cancelled
    assertEquals(GameEngine.texts[55], HelpTest.textOf(GameEngine.dialog));
    Emulator.answer(Emulator.SOFT_LEFT);
    assertEquals(0, Ranking.nextDialog());
    assertEquals(GameScreens.messages[10], HelpTest.textOf(GameEngine.dialog));
    Emulator.answer(Canvas.FIRE);
    Ranking.enterName(null);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);
    assertEquals(100, GameData.score);

    // a new game offers it again, and now GHOST is known
    Ranking.register("GHOST", 0);
    Emulator.choose(1);
    assertEquals(1, Ranking.nextDialog());
    Emulator.answer(Emulator.SOFT_LEFT);
    assertEquals(5, Ranking.nextDialog());
    assertEquals("GHOST", GameScreens.ranking[1].name);
    assertEquals(100, GameScreens.ranking[1].score);
    assertEquals(true, GameScreens.ranking[1].highlighted);
    assertEquals(0, GameData.score);
    Emulator.answer(Canvas.FIRE);
    Emulator.waitFor("the intro", () -> GameScreens.currentState == 15 && GameEngine.dialog == null);
  }
}
