/*
 * Points the game at a port that a probe socket has just released. The ranking request fails with
 * a type 1 dialog of messages 7 and 14. The left soft key retries and fails again, and the right
 * soft key returns to the menu.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class ServerDownTest {
  @Test
  public void aConnectionErrorOffersARetryAndNoReturnsToTheMenu() throws Exception {
    int closed;
    try (ServerSocket probe = new ServerSocket(0)) {
      closed = probe.getLocalPort();
    }
    Emulator.startAtMenu(Emulator.jad("zedurl0: http://127.0.0.1:" + closed + "/"));
    Emulator.choose(3);
    Emulator.answer(Emulator.SOFT_LEFT);
    assertEquals(1, Ranking.nextDialog());
    assertEquals(GameScreens.messages[7] + ". " + GameScreens.messages[14], HelpTest.textOf(GameEngine.dialog));
    Emulator.answer(Emulator.SOFT_LEFT);
    assertEquals(1, Ranking.nextDialog());
    Emulator.answer(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the main menu", () -> GameScreens.currentState == 0 && GameEngine.dialog == null);
  }
}
