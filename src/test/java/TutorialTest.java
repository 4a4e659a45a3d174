/*
 * Drives the basic and contest tutorials by key presses through GameDriver, from Help and from the
 * offer shown before a mode's first match. The boot, navigation, step-waiting and key-holding
 * helpers share one driver and read game fields by name. step() is the sync point: each script
 * check waits on it before pressing keys, so presses land on the intended step. The offer tests
 * rely on saveData bytes 7..10, which boot(true) clears and the first offer sets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorials behind the licence check. Help (state 44) → Tutorials (42) starts the basic
 * tutorial (gameMode 32) or the contest tutorial (gameMode 16, subState 12); their script steps
 * (subState) wait on what the player does, and the end leads back to the tutorials menu. Before a
 * mode's first match the game offers its tutorial (state 21, command 20); backing out of an offered
 * tutorial returns to that match's set-up.
 */
public class TutorialTest {

  /**
   * Values of screenState that the tests wait for or assert.
   */
  static final int MAIN_MENU = 3, LOADING = 4, PLAY = 5, TEARDOWN = 8, OFFER = 21, TUTORIALS = 42, HELP = 44;

  /**
   * Each press is followed by three frames so the game handles it before the next key or check.
   */
  private static void keys(GameDriver d, int... codes) throws Exception {
    for (int code : codes) {
      d.press(code);
      d.frames(3);
    }
  }

  private static Object actor(GameDriver d, int i) throws Exception {
    return ((Object[]) d.get("actors"))[i];
  }

  private static int actorInt(GameDriver d, int i, String field) throws Exception {
    return ((Number) d.get(actor(d, i), field)).intValue();
  }

  private static int timingFrame(GameDriver d) throws Exception {
    return actorStatic(d, "timingFrame");
  }

  private static int actorStatic(GameDriver d, String name) throws Exception {
    return (Integer) d.staticOf("Actor", name);
  }

  /**
   * When forget is true, the offer flags are cleared so each mode's next first match offers its
   * tutorial again.
   */
  private static GameDriver boot(boolean forget) throws Exception {
    GameDriver d = new GameDriver();
    // Every test of the class runs in one JVM: start from the boot loader and a plain state.
    d.set("screenState", 0);
    d.set("stage", 0);
    d.set("subState", 0);
    d.set("savedMode", -1);
    d.toMainMenu();
    if (forget) {
      // Bytes 7..10 of saveData hold one flag per mode; the last test shows a declined quick-match
      // offer setting byte 7 to 1 and leaving 8..10 at 0.
      for (int i = 7; i <= 10; i++) {
        ((byte[]) d.get("saveData"))[i] = 0;
      }
    }
    return d;
  }

  /** Main menu → Help → Tutorials → the given row, started. */
  private static void startFromHelp(GameDriver d, int row) throws Exception {
    // Six DOWN presses take the cursor to the Help row, which the assertion below confirms.
    for (int k = 0; k < 6; k++) {
      keys(d, GameDriver.DOWN);
    }
    keys(d, GameDriver.FIRE);
    assertEquals(HELP, d.i("screenState"));
    // The second Help item is Tutorials.
    keys(d, GameDriver.DOWN, GameDriver.FIRE);
    assertEquals(TUTORIALS, d.i("screenState"));
    d.frames(10);
    for (int k = 0; k < row; k++) {
      keys(d, GameDriver.DOWN);
    }
    keys(d, GameDriver.FIRE);
    start(d);
  }

  private static void start(GameDriver d) throws Exception {
    assertTrue("loading", d.until(LOADING, 50));
    // Sixty frames let loading finish, so FIRE answers the "press 5" prompt and play starts.
    d.frames(60);
    keys(d, GameDriver.FIRE);
    assertEquals(PLAY, d.i("screenState"));
  }

  /** Draws frames until the tutorial reaches the step (and no transition is running). */
  private static void step(GameDriver d, int subState) throws Exception {
    // Capped at 600 frames, so a stuck script fails on the assertion instead of hanging the test;
    // transitionType 0 means no transition is running.
    for (int k = 0; k < 600 && (d.i("subState") != subState || d.i("transitionType") != 0); k++) {
      d.frames(1);
    }
    assertEquals("tutorial step", subState, d.i("subState"));
    d.frames(10);
  }

  /** Holds a key until the tutorial leaves the step it is on. */
  private static void holdThrough(GameDriver d, int key) throws Exception {
    // The step is left when subState changes; the key is held for at most 300 frames and then
    // released so it does not leak into the next step.
    int from = d.i("subState");
    d.call("keyPressed", key);
    for (int k = 0; k < 300 && d.i("subState") == from; k++) {
      d.frames(1);
    }
    d.call("keyReleased", key);
    d.frames(1);
  }

  /** The closing prompt: confirm it until the tutorial is left, then the tutorials menu. */
  private static void finish(GameDriver d) throws Exception {
    step(d, 11);
    d.fireWhile(PLAY, 30, 10);
    assertEquals("the tutorial unloads", TEARDOWN, d.i("screenState"));
    assertTrue("back on the tutorials menu", d.until(TUTORIALS, 20));
    // A tutorial started from Help leaves no mode to go back to, so savedMode stays -1.
    assertEquals(-1, d.i("savedMode"));
  }

  @Test
  public void basicTutorialFromHelpRunsToItsEnd() throws Exception {
    GameDriver d = boot(false);
    startFromHelp(d, 0);
    assertEquals(32, d.i("gameMode"));
    step(d, 1);
    assertTrue("the ball is in play", (Boolean) d.get(actor(d, 0), "hasBall"));
    keys(d, GameDriver.FIRE);
    step(d, 2);
    step(d, 3);
    // posX is in 1/256 pixel, so 65536 is x 256, the half-way line of the court.
    assertTrue("the team mate crossed the half-way line", actorInt(d, 1, "posX") > 65536);
    keys(d, GameDriver.FIRE);
    step(d, 5);
    assertTrue("the rival has the ball", (Boolean) d.get(actor(d, 5), "hasBall"));
    holdThrough(d, GameDriver.LEFT);
    assertEquals("guarding him moves the script on", 6, d.i("subState"));
    step(d, 7);
    assertTrue("the steal", (Boolean) d.get(actor(d, 0), "hasBall"));
    // Screen x is posX >> 8 minus cameraX, for example posX 102400 with cameraX 192 gives 400 -
    // 192 = 208, inside the 8..312 margin.
    int x = (actorInt(d, 0, "posX") >> 8) - d.i("cameraX");
    assertTrue("the camera followed him to the right-hand hoop, x " + x, x >= 8 && x <= 312);
    // Key code 48 is the 0 key, held to shoot.
    holdThrough(d, 48);
    step(d, 9);
    keys(d, GameDriver.FIRE);
    step(d, 10);
    // Stops one frame before the window opens, so the next frame can be checked to be the one
    // where the marker appears.
    for (int k = 0; k < 100 && timingFrame(d) != 4; k++) {
      d.frames(1);
    }
    assertEquals("no marker before the window", -1, actorStatic(d, "eventCode"));
    d.frames(1);
    assertEquals(5, timingFrame(d));
    assertEquals("the marker of the window that takes the key", 0, actorStatic(d, "eventCode"));
    d.press(GameDriver.FIRE);
    // Accepts the press as taken whether the script moved straight to step 11 or only set
    // confirmed.
    assertTrue("the timed pass", d.i("subState") == 11 || (Boolean) d.get("confirmed"));
    finish(d);
  }

  @Test
  public void contestTutorialFromHelpRunsToItsEnd() throws Exception {
    GameDriver d = boot(false);
    startFromHelp(d, 1);
    assertEquals(16, d.i("gameMode"));
    step(d, 12);
    // Up to 40 rounds of 20 frames; whenever actor 0 has the ball in script state 109, 0 is held
    // for 20 frames to shoot.
    for (int k = 0; k < 40 && d.i("subState") != 11; k++) {
      if (actorInt(d, 0, "scriptState") == 109 && (Boolean) d.get(actor(d, 0), "hasBall")) {
        d.call("keyPressed", 48);
        d.frames(20);
        d.call("keyReleased", 48);
      }
      d.frames(20);
    }
    finish(d);
  }

  @Test
  public void backingOutOfTheOfferedTutorialReturnsToTheQuickMatch() throws Exception {
    GameDriver d = boot(true);
    keys(d, GameDriver.FIRE);
    assertEquals("the first quick match offers the tutorial", OFFER, d.i("screenState"));
    assertEquals(20, d.i("command"));
    // The prompt's soft-key strip looks the same over the main menu as over a blank screen.
    int[] overMenu = new int[318 * 16];
    int[] overBlank = new int[318 * 16];
    d.screen.getRGB(overMenu, 0, 318, 1, 196, 318, 16);
    d.graphics.setClip(0, 0, 320, 240);
    d.graphics.setColor(0xFF0000);
    d.graphics.fillRect(0, 0, 320, 240);
    d.call("runScriptNode", 20, false);
    d.screen.getRGB(overBlank, 0, 318, 1, 196, 318, 16);
    assertArrayEquals("the menu's soft-key labels are hidden", overBlank, overMenu);
    int home = d.i("userTeam");
    int away = d.i("opponentTeam");
    // The left soft key accepts the offer and starts the basic tutorial, gameMode 32.
    keys(d, GameDriver.LEFT_SOFT);
    assertEquals(32, d.i("gameMode"));
    start(d);
    d.frames(20);
    d.press(GameDriver.RIGHT_SOFT);
    assertEquals("back leaves the tutorial through its unloading", TEARDOWN, d.i("screenState"));
    assertTrue("the quick match loads", d.until(LOADING, 20));
    // Backing out returns to the quick match (gameMode 2) with the teams picked before, and byte 7
    // records that the offer was made.
    assertEquals(2, d.i("gameMode"));
    assertEquals(home, d.i("userTeam"));
    assertEquals(away, d.i("opponentTeam"));
    assertEquals(1, ((byte[]) d.get("saveData"))[7]);
  }

  @Test
  public void backingOutOfTheOfferedContestTutorialReturnsToTheDuel() throws Exception {
    GameDriver d = boot(true);
    // Navigates to the duel through the contest menus; the FIRE presses confirm each pick until
    // the tutorial offer appears.
    keys(d, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
    d.frames(20);
    keys(d, GameDriver.DOWN, GameDriver.FIRE);
    assertTrue(d.until(10, 100));
    d.frames(20);
    keys(d, GameDriver.FIRE);
    d.frames(20);
    keys(d, GameDriver.FIRE);
    assertEquals(OFFER, d.i("screenState"));
    keys(d, GameDriver.FIRE);
    // Accepting the offer starts the contest tutorial at its first step, 12.
    assertEquals(12, d.i("subState"));
    start(d);
    step(d, 12);
    d.press(GameDriver.RIGHT_SOFT);
    assertTrue("the duel loads", d.until(LOADING, 30));
    assertEquals(16, d.i("gameMode"));
    // After backing out the duel starts from subState 0, and actor 5 waits in scriptState 0 for
    // the duel's own intro.
    assertEquals(0, d.i("subState"));
    start(d);
    d.frames(20);
    assertEquals("the duel's own intro waits", 0, actorInt(d, 5, "scriptState"));
  }

  @Test
  public void eachModeOffersItsTutorialOnlyOnce() throws Exception {
    GameDriver d = boot(true);
    keys(d, GameDriver.FIRE);
    assertEquals(OFFER, d.i("screenState"));
    keys(d, GameDriver.RIGHT_SOFT);
    assertEquals("declined: the quick match loads", LOADING, d.i("screenState"));
    byte[] save = (byte[]) d.get("saveData");
    assertEquals(1, save[7]);
    assertEquals("the other modes still offer theirs", 0, save[8] + save[9] + save[10]);

    // boot(false) leaves saveData alone, so the flag set by the decline survives the restart and
    // no offer is shown.
    d = boot(false);
    keys(d, GameDriver.FIRE);
    assertEquals("kept across a restart: no offer again", LOADING, d.i("screenState"));
  }
}
