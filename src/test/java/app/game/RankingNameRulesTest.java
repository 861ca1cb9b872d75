/*
 * Checks name entry against RankingServer. "ab" is too short: an error dialog (type 0, message 12)
 * leads back to the menu, and no alias is stored. "Neo" collides with the registered NEO: a type 1
 * dialog offers NEO0, and accepting it stores NEO0.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RankingNameRulesTest {
  @Test
  public void aShortNameIsInvalidAndATakenOneGetsTheServersSuggestion() throws Exception {
    Emulator.startAtMenu(Ranking.serve());
    Ranking.register("NEO", 10);
    Emulator.choose(3);
    Emulator.answer(Emulator.SOFT_LEFT);
    Ranking.enterName("ab");
    assertEquals(0, Ranking.nextDialog());
    assertTrue(HelpTest.textOf(GameEngine.dialog).equals(GameScreens.messages[12]));
    Emulator.answer(Canvas.FIRE);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);
    assertNull(Ranking.storedAlias());

    Emulator.choose(3);
    Emulator.answer(Emulator.SOFT_LEFT);
    // The collision ignores case.
    Ranking.enterName("Neo");
    assertEquals(1, Ranking.nextDialog());
    assertEquals(GameScreens.messages[11] + " NEO0", HelpTest.textOf(GameEngine.dialog));
    Emulator.answer(Emulator.SOFT_LEFT);
    assertEquals(5, Ranking.nextDialog());
    assertEquals("NEO0", Ranking.storedAlias());
    Emulator.answer(Canvas.FIRE);
  }
}
