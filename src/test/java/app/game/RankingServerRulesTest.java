/*
 * Calls RankingServer.answer by reflection on a new instance per test. Each request is built as
 * the game builds it: a type byte, the alias as UTF, then a payload for that type. The tests
 * decode the status bytes for the alias rules, the refusals for unregistered callers and unknown
 * types, and the ranking layout of count, caller rank, then name, three initial bytes, score and
 * level per row.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The replies of the ranking stand-in, asked directly.
 */
public class RankingServerRulesTest {
  private Object server;
  private Method answer;

  @Before
  public void newServer() throws Exception {
    // Loaded by name, so RankingServer must be on the test classpath. Each test's server starts
    // with no players.
    Class<?> type = Class.forName("RankingServer");
    server = type.getDeclaredConstructor().newInstance();
    answer = type.getMethod("answer", byte[].class);
  }

  private DataInputStream ask(int type, String alias, int score) throws Exception {
    ByteArrayOutputStream request = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(request);
    out.writeByte(type);
    out.writeUTF(alias);
    // Register sends the raw name bytes. Upload sends score, score / 100 as level, 60 seconds and
    // byte 10. Other types send bytes 1 and 10.
    if (type == 2) {
      out.write(alias.getBytes("UTF-8"));
    } else if (type == 0) {
      out.writeInt(score);
      out.writeInt(score / 100);
      out.writeLong(60);
      out.writeByte(10);
    } else {
      out.writeByte(1);
      out.writeByte(10);
    }
    return new DataInputStream(new ByteArrayInputStream((byte[]) answer.invoke(server, request.toByteArray())));
  }

  @Test
  public void namesAreComparedInUpperCaseAndATakenOneGetsAFreeDigit() throws Exception {
    assertEquals(0, ask(3, "", 0).readByte());
    assertEquals(5, ask(2, "ab", 0).readByte());
    assertEquals(0, ask(2, "neo", 0).readByte());
    DataInputStream taken = ask(2, "Neo", 0);
    assertEquals(3, taken.readByte());
    assertEquals("NEO0", taken.readUTF());
    assertEquals(0, ask(2, "NEO0", 0).readByte());
    DataInputStream next = ask(2, "NEO", 0);
    next.readByte();
    assertEquals("NEO1", next.readUTF());
    // A taken eight-character name is cut to make room for the digit: NEO12345 becomes NEO1234
    // plus 0.
    DataInputStream longName = ask(2, "NEO12345", 0);
    assertEquals(0, longName.readByte());
    DataInputStream longTaken = ask(2, "NEO12345", 0);
    longTaken.readByte();
    assertEquals("NEO12340", longTaken.readUTF());
  }

  @Test
  public void unknownCallersAndTypesAreRefused() throws Exception {
    // NOBODY was never registered, so both ranking and upload reply with status 2.
    assertEquals(2, ask(1, "NOBODY", 0).readByte());
    assertEquals(2, ask(0, "NOBODY", 500).readByte());
    DataInputStream other = ask(9, "NOBODY", 0);
    assertArrayEquals(new byte[] {6, -1}, new byte[] {other.readByte(), other.readByte()});
  }

  @Test
  public void theRankingKeepsBestScoresAndShowsALowCallerAfterTheTopNine() throws Exception {
    // Eleven players, PAX to PKX, score 1000 down to 900 in steps of 10.
    for (int i = 0; i < 11; i++) {
      ask(2, "P" + (char) ('A' + i) + "X", 0);
      ask(0, "P" + (char) ('A' + i) + "X", 1000 - i * 10);
    }
    // PAX's lower upload of 5 keeps its 1000, so the reply has 10 rows with PAX at rank 1.
    DataInputStream lower = ask(0, "PAX", 5);
    assertEquals(0, lower.readByte());
    assertEquals(10, lower.readByte());
    assertEquals(1, lower.readInt());
    assertEquals("PAX", lower.readUTF());
    byte[] initials = new byte[3];
    lower.readFully(initials);
    assertEquals("PAX", new String(initials, "UTF-8"));
    assertEquals(1000, lower.readInt());
    assertEquals(10, lower.readInt());

    // PKX is 11th at 900, so the tenth row after the top nine is PKX itself.
    DataInputStream last = ask(1, "PKX", 0);
    assertEquals(0, last.readByte());
    assertEquals(10, last.readByte());
    assertEquals(11, last.readInt());
    for (int i = 0; i < 9; i++) {
      last.readUTF();
      last.readFully(initials);
      last.readInt();
      last.readInt();
    }
    assertEquals("PKX", last.readUTF());
    last.readFully(initials);
    assertEquals(900, last.readInt());
  }
}
