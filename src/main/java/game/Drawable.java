package game;

import javax.microedition.lcdui.Canvas;

/**
 * A screen that paints itself.
 */
public abstract class Drawable extends Canvas {
}
