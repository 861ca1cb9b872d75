/*
 * Stand-in for the game's online ranking server, for trying and testing the game on this machine.
 * It keeps the aliases and their best scores in memory and answers the game's requests over HTTP
 * POST at any path. Start it before the game with: java stubs/RankingServer.java PORT
 *
 * A request is the type byte, the caller's alias (UTF) and a payload; the reply is a status byte and
 * what follows it:
 *   3 may an alias be made: 0.
 *   2 register the alias in the payload: 5 under 3 characters; 3 and a free name (UTF) when taken;
 *     else 0, kept in upper case.
 *   0 upload (int score, int maxLevel, long seconds, byte 10), 1 ranking (byte, byte 10): 2 for an
 *     unknown caller; else 0 and the ranking (an upload keeps the best score).
 *   other types: 6 and the error byte -1.
 * The ranking: byte count, int the caller's 1-based rank, then per entry UTF name, the name's first
 * three letters, int score, int level; the top 10, or the top 9 and the caller when lower.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RankingServer {
  /** Registered players in the order they came: name, best score, its level. */
  private final List<Object[]> players = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]));
    System.out.println("Ranking stand-in listening on 127.0.0.1:" + args[0]);
  }

  /** Serves on 127.0.0.1 at the port and returns the running server. */
  public static HttpServer start(int port) throws IOException {
    RankingServer ranking = new RankingServer();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      byte[] reply = ranking.answer(readAll(exchange.getRequestBody()));
      exchange.sendResponseHeaders(200, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
    return server;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    for (int n; (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  public synchronized byte[] answer(byte[] request) throws IOException {
    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request));
    int type = in.readUnsignedByte();
    String caller = in.readUTF().toUpperCase();
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(reply);
    switch (type) {
      case 3:
        out.writeByte(0);
        break;
      case 2: {
        String name = new String(readAll(in), StandardCharsets.UTF_8).trim().toUpperCase();
        if (name.length() < 3) {
          out.writeByte(5);
        } else if (find(name) != null) {
          out.writeByte(3);
          out.writeUTF(freeName(name));
        } else {
          players.add(new Object[] {name, 0, 0});
          out.writeByte(0);
        }
        break;
      }
      case 0:
      case 1: {
        Object[] player = find(caller);
        if (player == null) {
          out.writeByte(2);
          break;
        }
        if (type == 0) {
          int score = in.readInt();
          int level = in.readInt();
          if (score > (Integer) player[1]) {
            player[1] = score;
            player[2] = level;
          }
        }
        out.writeByte(0);
        writeRanking(out, player);
        break;
      }
      default:
        out.writeByte(6);
        out.writeByte(-1);
    }
    return reply.toByteArray();
  }

  private Object[] find(String name) {
    for (Object[] player : players) {
      if (player[0].equals(name)) {
        return player;
      }
    }
    return null;
  }

  /** The name with the first free number after it, within the game's 8 characters. */
  private String freeName(String name) {
    for (int n = 0;; n++) {
      String digits = String.valueOf(n);
      String candidate = name.substring(0, Math.min(name.length(), 8 - digits.length())) + digits;
      if (find(candidate) == null) {
        return candidate;
      }
    }
  }

  private void writeRanking(DataOutputStream out, Object[] caller) throws IOException {
    List<Object[]> sorted = new ArrayList<>(players);
    sorted.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
    int rank = sorted.indexOf(caller) + 1;
    List<Object[]> shown = new ArrayList<>(sorted.subList(0, Math.min(10, sorted.size())));
    if (rank > 10) {
      shown.set(9, caller);
    }
    out.writeByte(shown.size());
    out.writeInt(rank);
    for (Object[] player : shown) {
      String name = (String) player[0];
      out.writeUTF(name);
      out.write(name.substring(0, 3).getBytes(StandardCharsets.UTF_8));
      out.writeInt((Integer) player[1]);
      out.writeInt((Integer) player[2]);
    }
  }
}
