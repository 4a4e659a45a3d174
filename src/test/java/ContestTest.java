import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The contests behind the licence check. Main menu item 3 opens the contest menu (state 10,
 * command 12); a contest goes through the loader (19), the player list (13) and the level list (38,
 * contest A) or opponent list (39, contest B), is played (5), and ends on the contest menu after a
 * win or on the retry screen (45) after a loss. Then the unlock and scoring rules.
 */
public class ContestTest {

  static final int MAIN_MENU = 3, PLAY = 5, TEARDOWN = 8, CONTESTS = 10, OFFER = 21, RETRY = 45;
  /** Cheat codes typed during play: 1 1 3 3 # wins a contest, 7 9 7 9 # runs the clock out. */
  static final int[] WIN = { 49, 49, 51, 51, 35 }, CLOCK_OUT = { 55, 57, 55, 57, 35 };

  private static void keys(GameDriver d, int... codes) throws Exception {
    for (int code : codes) {
      d.press(code);
      d.frames(3);
    }
  }

  private static byte[] save(GameDriver d) throws Exception {
    return (byte[]) d.get("saveData");
  }

  private static Object actor(GameDriver d, int i) throws Exception {
    return ((Object[]) d.get("actors"))[i];
  }

  private static int actorInt(GameDriver d, int i, String field) throws Exception {
    return ((Number) d.get(actor(d, i), field)).intValue();
  }

  private static Object actorStatic(GameDriver d, String field) throws Exception {
    return d.staticOf("Actor", field);
  }

  /** Boots to the main menu with no contest progress and no tutorial offers seen. */
  private static GameDriver boot() throws Exception {
    GameDriver d = new GameDriver();
    // Every test of the class runs in one JVM: start from the boot loader and a plain state.
    d.set("screenState", 0);
    d.set("stage", 0);
    d.set("subState", 0);
    d.set("savedMode", -1);
    d.set("autoPlay", false);
    d.toMainMenu();
    for (int i = 7; i <= 21; i++) {
      save(d)[i] = 0;
    }
    return d;
  }

  /** Main menu → contests → contest A (row 0) or B (row 1) → loader → the player list. */
  private static void toPlayerList(GameDriver d, int contest) throws Exception {
    if (d.i("screenState") == MAIN_MENU) {
      keys(d, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
    }
    assertEquals(CONTESTS, d.i("screenState"));
    assertEquals(12, d.i("command"));
    d.frames(20);
    for (int k = 0; k < contest; k++) {
      keys(d, GameDriver.DOWN);
    }
    keys(d, GameDriver.FIRE);
    assertTrue("the loader ends on the player list", d.until(CONTESTS, 100));
    assertEquals(13, d.i("command"));
    d.frames(20);
  }

  /** Player 0, then the given row of the level or opponent list. */
  private static void pick(GameDriver d, int row) throws Exception {
    keys(d, GameDriver.FIRE);
    d.frames(20);
    for (int k = 0; k < row; k++) {
      keys(d, GameDriver.DOWN);
    }
    keys(d, GameDriver.FIRE);
  }

  /** From the match loader: start, then confirm the intro prompt. */
  private static void startPlay(GameDriver d) throws Exception {
    assertTrue("loading", d.until(4, 50));
    d.frames(60);
    keys(d, GameDriver.FIRE);
    assertEquals(PLAY, d.i("screenState"));
    d.frames(30);
    keys(d, GameDriver.FIRE);
    d.frames(80);
  }

  /**
   * Waits (the contest clock runs in real time) for the end of the contest, confirms its result
   * prompt and returns the screen the result banner leads to.
   */
  private static int confirmResult(GameDriver d) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      int script = actorInt(d, 0, "scriptState");
      int timer = actorInt(d, 0, "scriptTimer");
      if (d.i("gameMode") == 8 ? script == 104 && timer == 0 : script == 112 && timer == 60) {
        break;
      }
      d.frames(1);
      Thread.sleep(2);
    }
    for (int k = 0; k < 50 && d.i("screenState") == PLAY && d.i("actionState") == -1; k++) {
      d.frames(10);
      d.press(GameDriver.FIRE);
    }
    for (int k = 0; k < 200 && d.i("screenState") == PLAY; k++) {
      d.frames(1);
    }
    d.frames(5);
    return d.i("screenState");
  }

  private static int shownRows(GameDriver d) throws Exception {
    d.frames(20);
    return d.i("menuCount");
  }

  @Test
  public void contestAWinUnlocksTheNextLevelAndALossOffersARetry() throws Exception {
    GameDriver d = boot();
    toPlayerList(d, 0);
    assertEquals(8, d.i("gameMode"));
    assertEquals("five players to start with", 5, shownRows(d));
    pick(d, 0);
    startPlay(d);
    keys(d, WIN);
    assertEquals("a win goes back to the contest menu", CONTESTS, confirmResult(d));
    assertEquals(12, d.i("command"));
    assertEquals("level 2 open", 1, save(d)[15]);
    assertEquals("level 2 marked new", 1, save(d)[17]);

    toPlayerList(d, 0);
    assertEquals("a sixth player", 6, shownRows(d));
    keys(d, GameDriver.FIRE);
    assertEquals(38, d.i("command"));
    assertEquals("two levels open", 2, shownRows(d));
    // A contest's loading keeps few cells of sprites[19] and its end shows the lists again without
    // a reload: the lock (animation 8) and NEW badge (5) of their rows must still have their cells.
    d.assertModulesLoaded(19, new java.util.ArrayList<>(), 5, 8);
    keys(d, GameDriver.DOWN, GameDriver.FIRE);
    assertEquals("playing the new level clears its mark", 100, save(d)[17]);
    startPlay(d);
    for (int k = 0; k < 100 && actorInt(d, 0, "scriptState") != 101; k++) {
      d.frames(1);
    }
    keys(d, 48);
    assertEquals("a quick tap of 0 is released too early", 3, d.i("fadeLevel"));
    for (int k = 0; k < 300 && !(Boolean) d.get(actor(d, 0), "hasBall"); k++) {
      d.frames(1);
    }
    assertEquals("the court shows again for the next shot", 0, d.i("fadeLevel"));
    keys(d, CLOCK_OUT);
    assertEquals("a loss offers a retry", RETRY, confirmResult(d));
    keys(d, GameDriver.LEFT_SOFT);
    assertEquals("retry plays the level again", PLAY, d.i("screenState"));
    assertEquals(0, ((short[]) d.get("counters"))[0]);
    d.frames(30);
    keys(d, GameDriver.FIRE);
    d.frames(80);
    keys(d, CLOCK_OUT);
    assertEquals(RETRY, confirmResult(d));
    keys(d, GameDriver.RIGHT_SOFT);
    assertEquals(TEARDOWN, d.i("screenState"));
    assertTrue("quit unloads the contest and returns to the main menu", d.until(MAIN_MENU, 20));
    assertEquals(1, save(d)[15]);
  }

  @Test
  public void contestBWinUnlocksTheNextOpponentAndALossOffersARetry() throws Exception {
    GameDriver d = boot();
    toPlayerList(d, 1);
    assertEquals(16, d.i("gameMode"));
    pick(d, 0);
    assertEquals("the first duel offers its tutorial", OFFER, d.i("screenState"));
    keys(d, GameDriver.RIGHT_SOFT);
    assertEquals("declined: seen", 1, save(d)[10]);
    startPlay(d);
    assertEquals("the duel has begun", 109, actorInt(d, 5, "scriptState"));
    keys(d, WIN);
    assertEquals(CONTESTS, confirmResult(d));
    assertEquals("opponent 2 open", 1, save(d)[14]);
    assertEquals(1, save(d)[16]);

    toPlayerList(d, 1);
    assertEquals("a sixth player", 6, shownRows(d));
    keys(d, GameDriver.FIRE);
    assertEquals(39, d.i("command"));
    assertEquals("two opponents open", 2, shownRows(d));
    keys(d, GameDriver.FIRE);
    startPlay(d);
    // The rival shoots first from the five stations; then each of the player's shots is a quick
    // tap of 0, released too early on the meter.
    ((java.util.Random) d.staticOf("MathUtil", "rng")).setSeed(7);
    int[] scores = (int[]) actorStatic(d, "scores");
    for (int k = 0; k < 3000 && actorInt(d, 0, "scriptState") != 112; k++) {
      if (actorInt(d, 0, "scriptState") == 109 && (Boolean) d.get(actor(d, 0), "hasBall")) {
        assertEquals("a failed release hides the court only until the next shot", 0, d.i("fadeLevel"));
        keys(d, 48);
      }
      d.frames(1);
    }
    assertEquals("both sides took five shots", 112, actorInt(d, 0, "scriptState"));
    assertTrue("the rival scored more: " + scores[0] + ":" + scores[1], scores[1] >= scores[0]);
    assertEquals(RETRY, confirmResult(d));
    keys(d, GameDriver.LEFT_SOFT);
    assertEquals(PLAY, d.i("screenState"));
    d.frames(30);
    keys(d, GameDriver.FIRE);
    assertEquals("the retried duel starts from nothing", 0, scores[0] + scores[1]);
  }

  @Test
  public void onlyTheNewestLevelUnlocksAndTheLastOneOpensEveryPlayer() throws Exception {
    GameDriver d = boot();
    save(d)[15] = 3;
    save(d)[17] = 100;
    toPlayerList(d, 0);
    pick(d, 1);
    startPlay(d);
    keys(d, WIN);
    assertEquals(CONTESTS, confirmResult(d));
    assertEquals("an old level opens nothing", 3, save(d)[15]);
    assertEquals(100, save(d)[17]);

    save(d)[15] = 7;
    toPlayerList(d, 0);
    assertEquals("the player list stops at ten", 10, shownRows(d));
    pick(d, 7);
    startPlay(d);
    keys(d, WIN);
    assertEquals(CONTESTS, confirmResult(d));
    assertEquals("the last level completes contest A", 8, save(d)[15]);
    assertEquals("no level left to mark new", 100, save(d)[17]);
    toPlayerList(d, 0);
    keys(d, GameDriver.FIRE);
    assertEquals("still eight levels", 8, shownRows(d));
  }

  @Test
  public void contestAIsWonAtTheShownTargetAndContestBNotOnATie() throws Exception {
    GameDriver d = boot();
    save(d)[15] = 7;
    toPlayerList(d, 0);
    pick(d, 2);
    startPlay(d);
    assertEquals("level 3", 2, d.i("charIndex"));
    int target = ((int[]) actorStatic(d, "goalTargets"))[2];
    short[] counters = (short[]) d.get("counters");
    counters[0] = (short) (target - 1);
    keys(d, CLOCK_OUT);
    assertEquals("one point short loses", RETRY, confirmResult(d));
    keys(d, GameDriver.LEFT_SOFT);
    d.frames(30);
    keys(d, GameDriver.FIRE);
    d.frames(80);
    counters = (short[]) d.get("counters");
    counters[0] = (short) target;
    keys(d, CLOCK_OUT);
    assertEquals("the shown target wins", CONTESTS, confirmResult(d));

    // Contest B: the duel ends as the win cheat ends it, but level.
    toPlayerList(d, 1);
    save(d)[10] = 1;
    pick(d, 0);
    startPlay(d);
    int[] scores = (int[]) actorStatic(d, "scores");
    java.lang.reflect.Method setState = d.gameClass("Actor").getMethod("setState", int.class);
    setState.invoke(actor(d, 5), -1);
    setState.invoke(actor(d, 0), 33);
    d.set(actor(d, 0), "scriptState", 112);
    scores[0] = 3;
    scores[1] = 3;
    assertEquals("a tie is a loss", RETRY, confirmResult(d));
  }
}
