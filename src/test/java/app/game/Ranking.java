package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import z.playw.neenya.NeenyaMIDlet;

/**
 * Test helper for the online jobs: the ranking stand-in of stubs/ on a free port of 127.0.0.1, a
 * JAD that points the game at it, and the name entry.
 */
final class Ranking {
  static int port;

  private Ranking() {
  }

  /** Starts the stand-in and returns a JAD for it with the given extra properties. */
  static File serve(String... properties) throws Exception {
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    Class.forName("RankingServer").getMethod("start", int.class).invoke(null, port);
    String[] all = new String[properties.length + 1];
    all[0] = "zedurl0: http://127.0.0.1:" + port + "/";
    System.arraycopy(properties, 0, all, 1, properties.length);
    return Emulator.jad(all);
  }

  /** Registers a name on the stand-in as another player would. */
  static int register(String name, int score) throws IOException {
    post(2, "", name.getBytes("UTF-8"));
    ByteArrayOutputStream upload = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(upload);
    out.writeInt(score);
    out.writeInt(0);
    out.writeLong(0);
    out.writeByte(10);
    return post(0, name, upload.toByteArray());
  }

  private static int post(int type, String alias, byte[] payload) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      DataOutputStream body = new DataOutputStream(out);
      body.writeByte(type);
      body.writeUTF(alias);
      body.write(payload);
    }
    try (InputStream in = c.getInputStream()) {
      return in.read();
    }
  }

  /** Types a name into the name entry and answers it with OK, or with Cancel when name is null. */
  static void enterName(String name) {
    Emulator.waitFor("the name entry", () -> NeenyaMIDlet.display.getCurrent() instanceof TextBox);
    TextBox box = (TextBox) NeenyaMIDlet.display.getCurrent();
    Dialog entry = GameEngine.dialog;
    if (name == null) {
      entry.commandAction(new Command("Cancel", Command.CANCEL, 1), box);
    } else {
      box.setString(name);
      entry.commandAction(new Command("OK", Command.OK, 1), box);
    }
    Emulator.waitFor("the game screen", () -> NeenyaMIDlet.display.getCurrent() == NeenyaMIDlet.engine);
  }

  /** Waits for the next dialog and returns its type. */
  static int nextDialog() throws Exception {
    Emulator.waitFor("a dialog", () -> GameEngine.dialog != null && type(GameEngine.dialog) != 3);
    return type(GameEngine.dialog);
  }

  static int type(Dialog dialog) {
    try {
      Field type = Dialog.class.getDeclaredField("type");
      type.setAccessible(true);
      return type.getInt(dialog);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static String storedAlias() throws Exception {
    java.io.DataInputStream in = NetRequest.loadRecord("aliasn");
    if (in == null) {
      return null;
    }
    StringBuilder name = new StringBuilder();
    for (int i = 0; i < 8; i++) {
      char c = in.readChar();
      if (c != 0) {
        name.append(c);
      }
    }
    return name.toString();
  }
}
