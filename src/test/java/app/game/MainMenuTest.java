/*
 * Starts with URL and serial properties in the JAD, under which the main menu has seven entries,
 * then checks cursor wrapping and the marquee of a label wider than the menu panel.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MainMenuTest {
  @Test
  public void cursorWrapsOverTheEntriesAndLongLabelsScroll() throws Exception {
    Emulator.startAtMenu(Emulator.jad("zedurl0: http://127.0.0.1:1/", "zedurl1: http://127.0.0.1:1/buy",
        "zedserial: 1230123456789ABCDEF"));
    assertEquals(7, GameScreens.stateOptions[0].length);
    assertTrue(GameScreens.showLeftKey && !GameScreens.showRightKey);
    // Left from the first entry wraps to the last, 6; two rights then wrap past 0 to 1.
    Emulator.press(Canvas.LEFT);
    assertEquals(6, GameScreens.cursor);
    Emulator.press(Canvas.RIGHT);
    Emulator.press(Canvas.RIGHT);
    assertEquals(1, GameScreens.cursor);
    assertEquals(10, GameScreens.stateOptions[0][1]);

    // a label wider than the panel runs as a marquee that wraps after its width and the gap
    GameEngine.texts[37] = "A sound label much wider than the whole menu panel of the screen";
    int width = GameEngine.menuFont.stringWidth(GameEngine.texts[37].toCharArray());
    Emulator.ticks(4);
    assertEquals(width, GameScreens.lastTextWidth);
    // textScroll counts in 1/256 pixel and must stay within the label's width plus the gap,
    // shifted left by 8.
    assertTrue(GameScreens.textScroll > 0 && GameScreens.textScroll <= width + GameScreens.textGap << 8);
    Image screen = Image.createImage(352, 416);
    GameScreens.draw(screen.getGraphics());
    assertTrue(width > GameScreens.titleClipWidth);
  }
}
