package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A device font in one colour, with word wrapping into boxes. Anchors are Graphics bits; without a
 * horizontal bit the text is left aligned.
 */
public final class GameFont {
  public int lineHeight;

  public int lineGap = 2;

  private Font font;

  private int color;

  public GameFont(Font font, int color) {
    this.font = font;
    this.color = color;
    lineHeight = font.getHeight();
  }

  public int stringWidth(char[] text) {
    return font.charsWidth(text, 0, text.length);
  }

  public void drawString(Graphics g, String text, int x, int y, int anchor) {
    g.setFont(font);
    g.setColor(color);
    g.drawString(text, x, y, horizontal(anchor) | Graphics.TOP);
  }

  public void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
    char[] chars = text.toCharArray();
    drawWrapped(g, chars, x, y, w, h, anchor, wrapText(chars, w));
  }

  /**
   * Splits the text into lines no wider than width, at spaces and at '\n'; a word wider than the
   * line stands alone. Each line is {start, end}.
   */
  public short[][] wrapText(char[] text, int width) {
    Vector lines = new Vector();
    int start = 0;
    while (start <= text.length) {
      int end = start;
      int lastSpace = -1;
      while (end < text.length && text[end] != '\n') {
        if (text[end] == ' ')
          lastSpace = end; 
        if (font.charsWidth(text, start, end - start + 1) > width && lastSpace > start) {
          end = lastSpace;
          break;
        } 
        end++;
      } 
      lines.addElement(new short[] { (short)start, (short)end });
      start = end + 1;
    } 
    short[][] out = new short[lines.size()][];
    lines.copyInto(out);
    return out;
  }

  public void drawWrapped(Graphics g, char[] text, int x, int y, int w, int h, int anchor, short[][] lines) {
    g.setFont(font);
    g.setColor(color);
    int step = lineHeight + lineGap;
    int top = y;
    if ((anchor & Graphics.VCENTER) != 0) {
      top = y + (h - lines.length * step + lineGap) / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      top = y + h - lines.length * step + lineGap;
    } 
    int align = horizontal(anchor);
    int lineX = x;
    if (align == Graphics.HCENTER) {
      lineX = x + w / 2;
    } else if (align == Graphics.RIGHT) {
      lineX = x + w;
    } 
    for (int i = 0; i < lines.length; i++)
      g.drawChars(text, lines[i][0], lines[i][1] - lines[i][0], lineX, top + i * step, align | Graphics.TOP); 
  }

  private static int horizontal(int anchor) {
    int align = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
    return align == 0 ? Graphics.LEFT : align;
  }
}
