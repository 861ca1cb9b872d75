/*
 * Opens each of the three help pages, checks its text against texts 0 to 2, and on the last page
 * looks for seven icons of the main sprite sheet in the painted dialog.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpTest {
  /**
   * Reads the dialog's private char array through reflection; AboutTest uses it as well.
   */
  static String textOf(Dialog dialog) throws Exception {
    Field text = Dialog.class.getDeclaredField("text");
    text.setAccessible(true);
    return new String((char[]) text.get(dialog));
  }

  /**
   * Draws a frame at x equal to its pivot so its left edge lands at 0, then returns the colour at
   * the middle of the frame as that icon's fingerprint.
   */
  private static int centre(SpriteSheet sheet, int frame) {
    Image one = Image.createImage(64, 64);
    sheet.draw(one.getGraphics(), frame, sheet.getPivotX(frame), 0, (byte) 0);
    int[] pixel = new int[1];
    one.getRGB(pixel, 0, 1, sheet.getWidth(frame) / 2, sheet.getHeight(frame) / 2, 1, 1);
    return pixel[0] & 0xFFFFFF;
  }

  @Test
  public void helpShowsThreePagesTheLastWithTheSevenIcons() throws Exception {
    Emulator.startAtMenu(Emulator.jad());
    Emulator.choose(5);
    Emulator.waitFor("the help menu", () -> GameScreens.currentState == 5);
    int[] pages = {12, 13, 14};
    for (int page = 0; page < 3; page++) {
      Emulator.choose(pages[page]);
      Emulator.waitFor("a help page", () -> GameEngine.dialog != null);
      assertEquals(GameEngine.texts[page], textOf(GameEngine.dialog));
      if (page == 2) {
        Image screen = Image.createImage(352, 416);
        GameEngine.dialog.paint(screen.getGraphics());
        int[] row = new int[352];
        int found = 0;
        for (int frame : new int[] {10, 7, 8, 9, 3, 4, 1}) {
          int colour = centre(GameScreens.mainSprites, frame);
          boolean seen = false;
          // Rows 42 to 119 are scanned for an exact colour match; an icon counts once at its first
          // match, and all seven must match.
          for (int y = 42; y < 120 && !seen; y++) {
            screen.getRGB(row, 0, 352, 0, y, 352, 1);
            for (int x = 0; x < 352 && !seen; x++) {
              seen = (row[x] & 0xFFFFFF) == colour;
            }
          }
          found += seen ? 1 : 0;
        }
        assertEquals(7, found);
      }
      Emulator.answer(Canvas.FIRE);
      Emulator.waitFor("the help menu", () -> GameScreens.currentState == 5);
    }
  }
}
