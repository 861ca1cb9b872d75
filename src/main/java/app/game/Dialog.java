/*
 * Shows a modal box and blocks its caller in show() until the box is answered. show() polls the
 * engine's keys every 50 ms, picks a result by type, and repaints the engine itself so that
 * paint() draws the box over the engine's screen. Name entry swaps in a TextBox instead, whose
 * commands end the wait through commandAction. The result field is the only link between that loop
 * and commandAction.
 */
package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import z.playw.neenya.NeenyaMIDlet;

/**
 * A modal box drawn by the engine over the screen. show() runs on the calling thread until it is
 * answered and returns the answer, negative for no or cancel. Types: 0 message, 1 question, 3 wait
 * for a thread, 4 name entry, 5 ranking table.
 */
public final class Dialog implements CommandListener {
  /**
   * Share of the 352 by 416 drawing area the box covers; 80 gives a 281 by 332 box.
   */
  public static int widthPercent = 80;

  public static int heightPercent = 80;

  /**
   * Seconds without a key after which show() returns -1.
   */
  public static int timeout = 80;

  public static int fillColor = -4641044;

  public static int borderColor = -10743706;

  public String inputText = "";

  private int type;

  private char[] text;

  private Thread worker;

  private SpriteSheet icons;

  private int[] frames;

  private int[] offsets;

  private long timeoutMillis;

  /**
   * Integer.MIN_VALUE means unanswered; volatile so the loop sees a value set by commandAction,
   * which the display may call on another thread.
   */
  private volatile int result = Integer.MIN_VALUE;

  private TextBox textBox;

  public Dialog(int type, char[] text) {
    this.type = type;
    this.text = text;
    // Fixed per dialog, so changing timeout later affects only dialogs built afterwards; 80 gives
    // 80000 ms.
    timeoutMillis = timeout * 1000L;
  }

  public Dialog(int type, char[] text, Thread t) {
    this(type, text);
    worker = t;
  }

  public Dialog(int type, char[] text, SpriteSheet icons, int[] frames, int[] offsets) {
    this(type, text);
    this.icons = icons;
    this.frames = frames;
    this.offsets = offsets;
  }

  public int show() {
    if (type == 4) {
      textBox = new TextBox(new String(text), "", 8, TextField.ANY);
      textBox.addCommand(new Command("OK", Command.OK, 1));
      textBox.addCommand(new Command("Cancel", Command.CANCEL, 1));
      textBox.setCommandListener(this);
      NeenyaMIDlet.display.setCurrent(textBox);
    } 
    // Presses made before the dialog opened are dropped.
    GameEngine.takeKeys();
    long lastKey = System.currentTimeMillis();
    while (result == Integer.MIN_VALUE) {
      GameEngine.takeKeys();
      // A wait box ends with 0 once the worker thread has finished; keys do not close it.
      if (type == 3 && !worker.isAlive()) {
        result = 0;
      } else if (type != 3 && type != 4 && (GameEngine.keySelect || GameEngine.keyBack)) {
        // Only a question tells the keys apart: back gives -1 and select 0, while other boxes
        // close with 0 on either.
        result = type == 1 && GameEngine.keyBack ? -1 : 0;
      } else if (type != 4 && System.currentTimeMillis() - lastKey > timeoutMillis) {
        result = -1;
      } 
      if (GameEngine.keySelect || GameEngine.keyBack || GameEngine.keyNext || GameEngine.keyPrev)
        lastKey = System.currentTimeMillis(); 
      // Cleared after use so the press that closed the box is not seen again by the caller after
      // show() returns.
      GameEngine.keySelect = GameEngine.keyBack = GameEngine.keyNext = GameEngine.keyPrev = false;
      NeenyaMIDlet.engine.repaint();
      NeenyaMIDlet.engine.serviceRepaints();
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {}
    } 
    if (type == 4)
      NeenyaMIDlet.display.setCurrent(NeenyaMIDlet.engine); 
    return result;
  }

  public void commandAction(Command c, Displayable d) {
    // Any command other than OK, Cancel included, answers -1 and leaves inputText unchanged.
    if (c.getCommandType() == Command.OK) {
      inputText = textBox.getString();
      result = 0;
    } else {
      result = -1;
    } 
  }

  public void paint(Graphics g) {
    int w = 352 * widthPercent / 100;
    int h = 416 * heightPercent / 100;
    // The shift applies to the difference, so the box is centred: (352 - 281) >> 1 = 35.
    int x = 352 - w >> 1;
    int y = 416 - h >> 1;
    g.setClip(0, 0, 352, 416);
    g.setColor(fillColor);
    g.fillRect(x, y, w, h);
    g.setColor(borderColor);
    g.drawRect(x, y, w - 1, h - 1);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    GameFont font = GameEngine.textFont;
    int top = y + 6;
    if (icons != null) {
      // Icons share the width in equal columns; adding the pivot back cancels the pivot that
      // SpriteSheet.draw subtracts, so each icon's left edge lands centred in its column.
      int step = w / frames.length;
      int row = 0;
      for (int i = 0; i < frames.length; i++) {
        icons.draw(g, frames[i], x + step * i + (step - icons.getWidth(frames[i]) >> 1) + icons.getPivotX(frames[i]), top + offsets[i], (byte)0);
        if (icons.getHeight(frames[i]) > row)
          row = icons.getHeight(frames[i]); 
      } 
      top += row + 6;
    } 
    if (type == 5) {
      paintRanking(g, font, x + 6, top, w - 12);
    } else {
      font.drawText(g, new String(text), x + 6, top, w - 12, y + h - top - 6, 17);
    } 
    if (type == 1) {
      int keysY = y + h - font.lineHeight - 4;
      font.drawString(g, GameEngine.texts[71], x + 6, keysY, 20);
      font.drawString(g, GameEngine.texts[72], x + w - 6, keysY, 24);
    } 
  }

  private static void paintRanking(Graphics g, GameFont font, int x, int y, int w) {
    ScoreEntry[] rows = GameScreens.ranking;
    int step = font.lineHeight + font.lineGap;
    for (int i = 0; rows != null && i < rows.length; i++) {
      ScoreEntry row = rows[i];
      int rowY = y + i * step;
      GameFont rowFont = font;
      if (row.highlighted) {
        // the caller's row: black on yellow
        g.setColor(0xFFFF00);
        g.fillRect(x - 2, rowY, w + 4, step);
        rowFont = GameEngine.menuFont;
      } 
      // A row with rank -1 draws only a centred ellipsis.
      if (row.rank == -1) {
        rowFont.drawString(g, "...", x + w / 2, rowY, 17);
      } else {
        // Rank, name and code sit left-aligned at 0, 12 and 50 percent; score and level are
        // right-aligned at 83 percent and at the right edge.
        rowFont.drawString(g, row.rank + ".", x, rowY, 20);
        rowFont.drawString(g, row.name, x + w * 12 / 100, rowY, 20);
        rowFont.drawString(g, row.code, x + w * 50 / 100, rowY, 20);
        rowFont.drawString(g, "" + row.score, x + w * 83 / 100, rowY, 24);
        rowFont.drawString(g, "" + row.level, x + w, rowY, 24);
      } 
    } 
  }
}
