/*
 * Reads each level file, l0.txt up to levelCount, as UTF-8 lines from the classpath and checks row
 * count, widths, letters, gems and the bottom row.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The 15 levels keep the format the engine and Player read.
 */
public class LevelFilesTest {
  @Test
  public void everyLevelHasEightEqualRowsGroundAtTheStartAnExitAndThreeGems() throws Exception {
    int previousWidth = 0;
    for (int level = 0; level < GameScreens.levelCount; level++) {
      List<String> rows = new ArrayList<>();
      try (BufferedReader in = new BufferedReader(new InputStreamReader(
          getClass().getResourceAsStream("/l" + level + ".txt"), "UTF-8"))) {
        for (String line; (line = in.readLine()) != null;) {
          rows.add(line);
        }
      }
      String name = "level " + level;
      assertEquals(name, 8, rows.size());
      int width = rows.get(0).length();
      // Each level must be strictly wider than the one before.
      assertTrue(name + " grows", width > previousWidth);
      previousWidth = width;
      int gems = 0;
      for (String row : rows) {
        assertEquals(name, width, row.length());
        // Only these letters may appear; p, m, c, a, s and b are the kinds Player.reset turns into
        // objects.
        assertTrue(name + ": " + row, row.matches("[.=E#~pmcasb]*"));
        gems += row.replaceAll("[^c]", "").length();
      }
      assertEquals(name, 3, gems);
      String ground = rows.get(7);
      assertTrue(name, "=#~".indexOf(ground.charAt(0)) >= 0);
      // A run of EEE must lie in the last quarter of the bottom row; for a width of 200 that is
      // from column 150 on.
      assertTrue(name, ground.substring(width * 3 / 4).contains("EEE"));
    }
  }
}
