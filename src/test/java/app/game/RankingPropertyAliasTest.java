package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RankingPropertyAliasTest {
  @Test
  public void theJadAliasIsUsedAndStored() throws Exception {
    Emulator.startAtMenu(Ranking.serve("zedalias: TRINITY"));
    Ranking.register("TRINITY", 70);
    Emulator.choose(3);
    assertEquals(5, Ranking.nextDialog());
    assertEquals("TRINITY", Ranking.storedAlias());
    assertTrue(GameScreens.saveRecords[0].highlighted);
    assertEquals(70, GameScreens.saveRecords[0].score);
  }
}
