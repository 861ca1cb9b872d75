/*
 * Runs Buy under two JAD serials: with the short one Buy is left for menu state 0 within three
 * ticks; with the other the game and the MIDlet end and a link with a dat parameter shows up among
 * the device's messages.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

import z.playw.neenya.NeenyaMIDlet;

public class BuyTest {
  @Test
  public void buyHandsTheEncodedLinkToTheDeviceAndEndsTheGame() throws Exception {
    List<String> shown = new ArrayList<>();
    // Collects every message the emulated device shows, so the link can still be read after the
    // MIDlet thread has ended.
    Message.addListener((level, title, text, error) -> shown.add(title + " " + text));
    // a serial that gives no link leaves Buy for the menu
    Emulator.startAtMenu(Emulator.jad("zedurl1: http://localhost:8080/buy", "zedserial: 12"));
    Emulator.choose(4);
    Emulator.ticks(3);
    assertEquals(0, GameScreens.currentState);
    Emulator.exit();

    Emulator.startAtMenu(Emulator.jad("zedurl1: http://localhost:8080/buy", "zedserial: 1230123456789ABCDEF"));
    Emulator.choose(4);
    Emulator.waitFor("the end", () -> GameEngine.gameState == 4);
    Emulator.waitFor("the MIDlet to end", () -> !NeenyaMIDlet.instance.thread.isAlive());
    Emulator.waitFor("the link on the device", () -> shown.toString().contains("?dat="));
    // Keeps only the hex run after ?dat=, which must be non-empty and a whole number of
    // 16-character blocks.
    String link = shown.toString().replaceAll("(?s).*http://localhost:8080/buy\\?dat=([0-9A-F]*).*", "$1");
    assertTrue(link, link.length() > 0 && link.length() % 16 == 0);
  }
}
