import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading a match keeps only a few cells of sprites[19] (the two teams and modules 38..41). Every
 * sprites[19] frame that a match screen asks for must still have its pictures there: the lineup's
 * row bullets, check boxes, position tags and substitution arrows, and the arrows of the help
 * pages and the tutorial. The players' cells of sprites[0] dress each side in its own kit.
 */
public class MatchIconsTest {

  static GameDriver d;

  @BeforeClass
  public static void toTheLineup() throws Exception {
    d = new GameDriver();
    d.toMainMenu();
    d.press(GameDriver.FIRE);
    if (d.i("screenState") == 21) {
      d.frames(5);
      d.press(GameDriver.RIGHT_SOFT);
    }
    d.fireWhile(4, 300, 5);
    assertEquals("pre-match lineup", 35, d.i("screenState"));
  }

  @Test
  public void theIconsOfMatchScreensLastThroughAMatch() throws Exception {
    List<Integer> frames = new ArrayList<>();
    for (int f : new int[] {43, 44, 50, 51, 52, 53}) {
      frames.add(f);
    }
    for (byte[] card : ((byte[][][]) d.get("rosterCards"))[0]) {
      frames.add(card[0] + 28);
    }
    d.assertModulesLoaded(19, frames, 2, 3);
  }

  /**
   * Row 0 of sprites[0] draws team A, row 1 team B; module 0 is the only cell a side colours
   * with its kit, so every player frame draws it over the body, and one side's home kit stands
   * apart from the other's away kit.
   */
  @Test
  public void theTwoSidesWearKitsThatStandApart() throws Exception {
    Object sprite = ((Object[]) d.get("sprites"))[0];
    Object[] cells = (Object[]) d.get(sprite, "cells");
    int[] kits = new int[2];
    for (int side = 0; side < 2; side++) {
      javax.microedition.lcdui.Image kit = (javax.microedition.lcdui.Image) cells[side * (Integer) d.get(sprite, "frame")];
      assertNotNull("kit of side " + side, kit);
      kit.getRGB(kits, side, 1, kit.getWidth() / 2, kit.getHeight() / 2, 1, 1);
    }
    int[] luma = new int[2];
    for (int side = 0; side < 2; side++) {
      luma[side] = ((kits[side] >> 16 & 255) * 299 + (kits[side] >> 8 & 255) * 587 + (kits[side] & 255) * 114) / 1000;
    }
    assertTrue("kits " + Integer.toHexString(kits[0]) + " and " + Integer.toHexString(kits[1]),
        Math.abs(luma[0] - luma[1]) >= 60);
    int[][] parts = (int[][]) d.get(sprite, "frameParts");
    for (int f : ((int[][]) d.get(sprite, "animFrames"))[0]) {
      assertEquals("frame " + f + " ends with the kit", 0, parts[f][parts[f].length - 4]);
    }
  }
}
