/*
 * Reads files packed in the jar by absolute path, either as raw bytes or as a single-frame sprite
 * sheet around an image.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the resources of the jar.
 */
public final class ResourceLoader {
  private static ResourceLoader instance;

  public static ResourceLoader getInstance() {
    if (instance == null)
      instance = new ResourceLoader(); 
    return instance;
  }

  public byte[] loadData(String name) throws IOException {
    InputStream in = getClass().getResourceAsStream("/" + name);
    // A missing file raises IOException naming it.
    if (in == null)
      throw new IOException("missing resource " + name); 
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int n;
    // Reads in 1024-byte pieces until read returns 0 or -1.
    while ((n = in.read(buf)) > 0)
      out.write(buf, 0, n); 
    in.close();
    return out.toByteArray();
  }

  public SpriteSheet loadImage(String name) throws IOException {
    return new SpriteSheet(Image.createImage("/" + name));
  }
}
