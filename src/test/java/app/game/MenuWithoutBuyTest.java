/*
 * Starts the game from a JAD with a server URL and serial but no buy URL, and checks that the main
 * menu keeps option 3 and lacks option 4.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MenuWithoutBuyTest {
  @Test
  public void withoutTheBuyLinkTheMenuDropsBuy() throws Exception {
    Emulator.startAtMenu(Emulator.jad("zedurl0: http://127.0.0.1:1/", "zedserial: 1230123456789ABCDEF"));
    assertArrayEquals(new byte[] {1, 10, 3, 5, 6, 7}, GameScreens.stateOptions[0]);
  }
}
