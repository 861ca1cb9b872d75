/*
 * Runs the ranking option (3) against RankingServer with ACE registered. The first time, a type 1
 * dialog asks, the left soft key accepts, and "neo" is entered, stored and shown highlighted in
 * the type 5 ranking. The second run goes straight to the ranking. After the stored alias is
 * cleared, the type 1 question with message 2 returns.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RankingAliasTest {
  @Test
  public void aNewAliasIsRegisteredStoredAndHighlightedThenUsedWithoutAsking() throws Exception {
    Emulator.startAtMenu(Ranking.serve());
    Ranking.register("ACE", 900);
    Emulator.choose(3);
    assertEquals(1, Ranking.nextDialog());
    Emulator.answer(Emulator.SOFT_LEFT);
    Ranking.enterName("neo");
    assertEquals(5, Ranking.nextDialog());
    assertEquals("neo", Ranking.storedAlias());
    // The server keeps names in upper case, so neo ranks as NEO, below ACE's 900.
    assertEquals(2, GameScreens.ranking.length);
    assertEquals("ACE", GameScreens.ranking[0].name);
    assertEquals("NEO", GameScreens.ranking[1].name);
    assertTrue(GameScreens.ranking[1].highlighted);
    Emulator.answer(Canvas.FIRE);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);

    Emulator.choose(3);
    assertEquals(5, Ranking.nextDialog());
    Emulator.answer(Canvas.FIRE);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);

    // an alias cleared as the game clears it (eight '\0') is none: a new one is offered
    ByteArrayOutputStream cleared = new ByteArrayOutputStream();
    cleared.write(new byte[16]);
    NetRequest.saveRecord("aliasn", cleared);
    Emulator.choose(3);
    assertEquals(1, Ranking.nextDialog());
    assertEquals(GameScreens.messages[2], HelpTest.textOf(GameEngine.dialog));
    Emulator.answer(Emulator.SOFT_RIGHT);
  }
}
