/*
 * Starts the game from a JAD with a buy URL (zedurl1) but no server URL (zedurl0), and checks that
 * the main menu keeps option 4 and lacks option 3.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MenuWithoutRankingTest {
  @Test
  public void withoutTheServerTheMenuDropsRanking() throws Exception {
    Emulator.startAtMenu(Emulator.jad("zedurl1: http://127.0.0.1:1/buy", "zedserial: 1230123456789ABCDEF"));
    assertArrayEquals(new byte[] {1, 10, 4, 5, 6, 7}, GameScreens.stateOptions[0]);
  }
}
