package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one picture, grouped into animations, in one or more picture variants.
 * The .aej data: frame count, then x, y, w, h, pivotX, pivotY per frame; animation count, then
 * the frames of each; variant count, then the PNG of each.
 */
public final class SpriteSheet {
  public Image image;

  public int[] frameCounts;

  private short[] frames;

  private byte[][] animations;

  private Image[] variants;

  public SpriteSheet(byte[] data, int memory) throws IOException {
    if (Runtime.getRuntime().freeMemory() < memory)
      System.gc(); 
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    int frameCount = in.readUnsignedByte();
    frames = new short[frameCount * 6];
    for (int i = 0; i < frames.length; i++)
      frames[i] = in.readShort(); 
    int animCount = in.readUnsignedByte();
    animations = new byte[animCount][];
    frameCounts = new int[animCount];
    for (int i = 0; i < animCount; i++) {
      animations[i] = new byte[in.readUnsignedByte()];
      in.readFully(animations[i]);
      frameCounts[i] = animations[i].length;
    } 
    variants = new Image[in.readUnsignedByte()];
    for (int i = 0; i < variants.length; i++) {
      byte[] png = new byte[in.readInt()];
      in.readFully(png);
      variants[i] = Image.createImage(png, 0, png.length);
    } 
    image = variants[0];
  }

  public SpriteSheet(Image picture) {
    image = picture;
    variants = new Image[] { picture };
    frames = new short[] { 0, 0, (short)picture.getWidth(), (short)picture.getHeight(), 0, 0 };
    animations = new byte[][] { { 0 } };
    frameCounts = new int[] { 1 };
  }

  public void setAnimation(int variant) {
    image = variants[variant];
  }

  public int getWidth(int frame) {
    return frames[frame * 6 + 2];
  }

  public int getHeight(int frame) {
    return frames[frame * 6 + 3];
  }

  public int getPivotX(int frame) {
    return frames[frame * 6 + 4];
  }

  public void draw(Graphics g, int frame, int x, int y, byte transform) {
    int f = frame * 6;
    g.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], 
        transform == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x - frames[f + 4], y - frames[f + 5], 
        Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Each frame of the animation shows 100 ms; the animation loops.
   */
  public void drawAnimated(Graphics g, int anim, long timeMs, int x, int y, byte transform) {
    byte[] sequence = animations[anim];
    draw(g, sequence[(int)(timeMs / 100L % sequence.length)], x, y, transform);
  }
}
