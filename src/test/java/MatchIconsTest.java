import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Loading a match keeps only a few cells of sprites[19] (the two teams and modules 38..41). Every
 * sprites[19] frame that a match screen asks for must still have its pictures there: the lineup's
 * row bullets, check boxes, position tags and substitution arrows, and the arrows of the help
 * pages and the tutorial.
 */
public class MatchIconsTest {

  @Test
  public void theIconsOfMatchScreensLastThroughAMatch() throws Exception {
    GameDriver d = new GameDriver();
    d.toMainMenu();
    d.press(GameDriver.FIRE);
    if (d.i("screenState") == 21) {
      d.frames(5);
      d.press(GameDriver.RIGHT_SOFT);
    }
    for (int k = 0; k < 300 && d.i("screenState") == 4; k++) {
      d.frames(5);
      d.press(GameDriver.FIRE);
    }
    assertEquals("pre-match lineup", 35, d.i("screenState"));

    Object sprite = ((Object[]) d.get("sprites"))[19];
    Object[] cells = (Object[]) d.get(sprite, "cells");
    int[][] parts = (int[][]) d.get(sprite, "frameParts");
    int[][] anims = (int[][]) d.get(sprite, "animFrames");
    List<Integer> frames = new ArrayList<>();
    for (int f : new int[] {43, 44, 50, 51, 52, 53}) {
      frames.add(f);
    }
    for (byte[] card : ((byte[][][]) d.get("boardData"))[0]) {
      frames.add(card[0] + 28);
    }
    for (int anim : new int[] {2, 3}) {
      for (int f : anims[anim]) {
        frames.add(f);
      }
    }
    for (int f : frames) {
      for (int k = 0; k < parts[f].length; k += 4) {
        assertNotNull("frame " + f + " module " + parts[f][k], cells[parts[f][k]]);
      }
    }
  }
}
