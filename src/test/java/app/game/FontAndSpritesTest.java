/*
 * Checks GameFont.wrapText, which returns each line as a start and end offset pair, and
 * SpriteSheet drawing with and without animation, outside any menu.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of GameFont's wrapping and SpriteSheet's frames, on the device's fonts and the game's
 * sheets.
 */
public class FontAndSpritesTest {
  @BeforeClass
  public static void startDevice() throws Exception {
    Emulator.start(Emulator.jad());
  }

  @Test
  public void textWrapsAtSpacesAndLineBreaks() {
    GameFont font = GameEngine.textFont;
    char[] text = "one two\nthree".toCharArray();
    short[][] wide = font.wrapText(text, 1000);
    // The end offset is exclusive: "one two" is 0..7, the newline at 7 belongs to no line and
    // "three" is 8..13.
    assertArrayEquals(new short[] {0, 7}, wide[0]);
    assertArrayEquals(new short[] {8, 13}, wide[1]);
    int oneTwo = font.stringWidth("one two".toCharArray());
    // One pixel less than the width of "one two" breaks at its space: "one" 0..3, "two" 4..7, then
    // "three" as a third line.
    short[][] narrow = font.wrapText(text, oneTwo - 1);
    assertEquals(3, narrow.length);
    assertArrayEquals(new short[] {0, 3}, narrow[0]);
    assertArrayEquals(new short[] {4, 7}, narrow[1]);
    // A word with no space stays on one line even when wider than the limit.
    assertEquals(1, font.wrapText("unbreakable".toCharArray(), 5).length);
  }

  private static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void framesAreDrawnAtTheirPivotAndAnimationsStepEvery100Ms() throws Exception {
    SpriteSheet items = new SpriteSheet(ResourceLoader.getInstance().loadData("obj8.aej"), 0);
    assertEquals(10, items.frameCounts.length);
    Image screen = Image.createImage(100, 100);
    screen.getGraphics().setColor(0);
    screen.getGraphics().fillRect(0, 0, 100, 100);
    items.draw(screen.getGraphics(), 2, 50, 50, (byte) 0);
    // Frame 2 is drawn with its pivot at x 50, so its left edge is 50 minus the pivot; on row 52
    // it must be black just outside each edge and coloured two pixels inside.
    int left = 50 - items.getPivotX(2);
    assertEquals(0, pixel(screen, left - 1, 52));
    assertTrue(pixel(screen, left + 2, 52) != 0);
    assertTrue(pixel(screen, left + items.getWidth(2) - 2, 52) != 0);
    assertEquals(0, pixel(screen, left + items.getWidth(2) + 1, 52));

    SpriteSheet menu = new SpriteSheet(ResourceLoader.getInstance().loadData("obj0.aej"), 0);
    Image expected = Image.createImage(40, 40);
    Image animated = Image.createImage(40, 40);
    menu.draw(expected.getGraphics(), 5, 0, 0, (byte) 0);
    // At 550 ms animation 1 must match frame 5 at pixel 12,12, and at 50 ms it must differ from
    // it.
    menu.drawAnimated(animated.getGraphics(), 1, 150L + 400L, 0, 0, (byte) 0);
    assertEquals(pixel(expected, 12, 12), pixel(animated, 12, 12));
    menu.drawAnimated(animated.getGraphics(), 1, 50L, 0, 0, (byte) 0);
    assertTrue(pixel(expected, 12, 12) != pixel(animated, 12, 12));
  }
}
