/*
 * Paints one color over a fixed 240 by 320 rectangle at the origin.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class ColorBackground extends Drawable {
	public int color = 0xff000000;

	public final void paint(Graphics g) {
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}
}
