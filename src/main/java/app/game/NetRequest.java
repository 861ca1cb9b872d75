/*
 * Sends one POST to the ranking server and keeps the open reply for its caller; it also holds the
 * game's one-record stores. run() runs on its own thread: it reads the stored alias, builds the
 * body, sends it to the URL in property zedurl0 and reads the status byte. input is left just
 * after that byte so the caller can read the rest, for example with readString. saveRecord and
 * loadRecord keep each named store to a single record, id 1.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import z.playw.neenya.NeenyaMIDlet;

/**
 * One request to the ranking server, run on its own thread. The body is the type byte, the stored
 * alias and the caller's output; status is the first byte of the reply, -1 when it failed.
 */
public final class NetRequest implements Runnable {
  public static boolean buyEnabled;

  public static boolean onlineEnabled;

  public static String serialCode;

  public int status = -1;

  public InputStream input;

  public ByteArrayOutputStream output;

  public HttpConnection connection;

  private int type;

  public NetRequest(int type, ByteArrayOutputStream output) {
    this.type = type;
    this.output = output;
  }

  public void run() {
    try {
      String alias = "";
      DataInputStream stored = loadRecord("aliasn");
      if (stored != null) {
        StringBuffer name = new StringBuffer();
        // The alias is stored as 8 chars; zero chars are skipped, so shorter names come back
        // without them.
        for (int i = 0; i < 8; i++) {
          char c = stored.readChar();
          if (c != 0)
            name.append(c); 
        } 
        alias = name.toString();
      } 
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(body);
      dos.writeByte(type);
      // writeUTF puts a two-byte length before the alias.
      dos.writeUTF(alias);
      dos.write(output.toByteArray());
      connection = (HttpConnection)Connector.open(getUrl(0));
      connection.setRequestMethod(HttpConnection.POST);
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      DataOutputStream out = connection.openDataOutputStream();
      out.write(body.toByteArray());
      out.close();
      input = connection.openInputStream();
      // read() also gives -1 when the reply is empty, the same as a failure.
      status = input.read();
    } catch (IOException e) {
      status = -1;
    } catch (RecordStoreException e) {
      status = -1;
    } 
  }

  public static String getUrl(int n) {
    return NeenyaMIDlet.instance.getAppProperty("zedurl" + n);
  }

  public static void saveRecord(String name, ByteArrayOutputStream data) throws RecordStoreException {
    byte[] bytes = data.toByteArray();
    RecordStore store = RecordStore.openRecordStore(name, true);
    // A new store gets its first record, id 1; later saves overwrite that record.
    if (store.getNumRecords() == 0) {
      store.addRecord(bytes, 0, bytes.length);
    } else {
      store.setRecord(1, bytes, 0, bytes.length);
    } 
    store.closeRecordStore();
  }

  public static DataInputStream loadRecord(String name) throws RecordStoreException {
    RecordStore store;
    try {
      store = RecordStore.openRecordStore(name, false);
    } catch (RecordStoreNotFoundException e) {
      return null;
    } 
    // An empty or missing store reads as null; the stream reads from the record's bytes, so the
    // store can close first.
    byte[] bytes = store.getNumRecords() == 0 ? null : store.getRecord(1);
    store.closeRecordStore();
    return bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
  }

  public static String readString(InputStream in) throws IOException {
    // Reads a two-byte length and that many bytes of modified UTF-8.
    return new DataInputStream(in).readUTF();
  }
}
