package app.game;

/**
 * One row of the online ranking.
 */
public final class ScoreEntry {
  public int rank;

  public String name;

  public String code;

  public int score;

  public int level;

  public boolean highlighted;
}
