/*
 * The JAD property zedalias is used without asking. TRINITY is stored and, already registered at
 * 70, becomes the highlighted first row.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RankingPropertyAliasTest {
  @Test
  public void theJadAliasIsUsedStoredAndRankedBelowTheList() throws Exception {
    Emulator.startAtMenu(Ranking.serve("zedalias: TRINITY"));
    Ranking.register("TRINITY", 70);
    Emulator.choose(3);
    assertEquals(5, Ranking.nextDialog());
    assertEquals("TRINITY", Ranking.storedAlias());
    assertTrue(GameScreens.ranking[0].highlighted);
    assertEquals(70, GameScreens.ranking[0].score);
    Emulator.answer(Canvas.FIRE);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0);

    // ranked 11th: the top 9, a gap, then the player with his own rank
    for (int i = 0; i < 10; i++) {
      Ranking.register("ACE" + i, 100 + i);
    }
    Emulator.choose(3);
    assertEquals(5, Ranking.nextDialog());
    ScoreEntry[] shown = GameScreens.ranking;
    assertEquals(11, shown.length);
    assertEquals(-1, shown[9].rank);
    assertEquals("TRINITY", shown[10].name);
    assertEquals(11, shown[10].rank);
    assertTrue(shown[10].highlighted);
  }
}
