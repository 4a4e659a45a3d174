import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quick match and exhibition played with the keys, the pause menu and instant
 * replay, a second match, and the rules a match rests on. Every test starts and ends on the main
 * menu. Periods are ended with the in-match cheat codes a player can type (7 9 7 9 # ends the
 * period, 1 1 3 3 # wins, 9 7 9 7 * ties at 0:0). Each frame counts the phone's 50 ms of match
 * clock and the random numbers are seeded, so a run plays the same way every time; waits are on
 * game states, bounded by match time.
 */
public class MatchTest {

  static final int[] END_PERIOD = { 55, 57, 55, 57, 35 };
  static final int[] WIN = { 49, 49, 51, 51, 35 };
  static final int[] TIE = { 57, 55, 57, 55, 42 };

  static GameDriver d;

  @BeforeClass
  public static void boot() throws Exception {
    d = new GameDriver();
    d.toMainMenu();
    d.frameMillis = 50;
  }

  /** The same random numbers every run (-Dmatch.seed=n tries others). */
  @Before
  public void seed() throws Exception {
    d.seed(Long.getLong("match.seed", 20261217));
  }

  /** A failed test leaves the match through the pause menu, so the next one starts on the menu. */
  @After
  public void backToTheMenu() throws Exception {
    for (int k = 0; k < 3000 && !(d.i("screenState") == 3 && d.i("command") == 32); k++) {
      int state = d.i("screenState");
      if (state == 5 && (Boolean) d.get("replayActive")) {
        d.press(GameDriver.RIGHT_SOFT); // ends a replay
      } else if (state == 5 && (Boolean) d.get("pauseAllowed")) {
        d.press(GameDriver.LEFT_SOFT);
      } else if (state == 5) {
        d.frames(1);
      } else if (state == 33 && d.i("command") == 24) {
        toItem((Boolean) d.get("acceptingInput") ? 6 : 5);
        d.press(GameDriver.FIRE);
      } else if (state == 33 && d.i("command") == 25) {
        toItem(3); // the shoot-out's pause menu: quit
        d.press(GameDriver.FIRE);
      } else if (state == 33 && d.i("command") == 18) {
        d.press(GameDriver.LEFT_SOFT);
      } else if (state == 33 || state == 34 || state == 35 && (Boolean) d.get("lineupFromPause") || state == 36 || state == 17 || state == 14 || state == 16 || state == 21) {
        d.press(GameDriver.RIGHT_SOFT);
      } else if (state == 8 || state == 4 && d.i("stage") < 27) {
        d.frames(5);
      } else {
        d.press(GameDriver.FIRE);
        d.frames(5);
      }
    }
  }

  // ---- jobs ----

  @Test
  public void quickMatchPlaysToTheEndWithTheKeys() throws Exception {
    saveData()[12] = 0; // the shortest period length, as the settings screen stores it
    int played = saveData()[18];
    startQuickMatch();
    assertFullPeriod(180000);
    long before = deadline();
    runFor(1500);
    assertTrue("the clock runs", deadline() < before);

    type(END_PERIOD);
    assertTrue("end-of-period summary", runUntil(39, 15000));
    nextPeriod();
    assertEquals("second period", 1, d.i("currentPeriod"));
    assertFullPeriod(180000);

    type(END_PERIOD);
    assertTrue(runUntil(39, 15000));
    halfTime();
    assertEquals("third period", 2, d.i("currentPeriod"));

    type(WIN);
    assertTrue("box score", runUntil(9, 15000));
    assertTrue("home won", counters(0) > counters(19));
    d.frames(10);
    d.press(GameDriver.FIRE);
    assertEquals("best player", 22, d.i("screenState"));
    d.frames(10);
    d.press(GameDriver.FIRE);
    if (played == 0) {
      assertEquals("reward after the first match", 46, d.i("command"));
      d.frames(10);
      d.press(GameDriver.FIRE);
    }
    assertEquals(played + 1, saveData()[18]);
    assertTrue("teardown back to the menu", runUntil(3, 15000));
    assertEquals(32, d.i("command"));
  }

  @Test
  public void exhibitionGoesThroughPickerSettingsAndRules() throws Exception {
    d.press(GameDriver.DOWN);
    d.frames(5);
    d.press(GameDriver.FIRE);
    assertEquals("team picker", 17, d.i("screenState"));
    d.frames(5);
    d.press(GameDriver.RIGHT);
    d.press(GameDriver.RIGHT);
    d.press(GameDriver.FIRE);
    d.press(GameDriver.RIGHT);
    d.press(GameDriver.FIRE);
    assertEquals("settings", 14, d.i("screenState"));
    assertEquals(2, d.i("userTeam"));
    assertEquals(2, d.i("opponentTeam"));
    d.frames(5);
    d.press(GameDriver.DOWN);
    d.press(GameDriver.DOWN);
    assertEquals(2, d.i("menuSelection"));
    int length = d.i("divisionIndex");
    d.press(GameDriver.RIGHT);
    assertEquals((length + 1) % 4, d.i("divisionIndex"));
    d.press(GameDriver.DOWN);
    d.press(GameDriver.DOWN);
    d.press(GameDriver.FIRE);
    assertEquals("rule toggles", 16, d.i("screenState"));
    d.frames(5);
    d.press(GameDriver.DOWN);
    d.press(GameDriver.DOWN);
    byte shotClock = ruleFlags()[2];
    d.press(GameDriver.RIGHT);
    assertEquals(1 - shotClock, ruleFlags()[2]);
    d.press(GameDriver.RIGHT_SOFT);
    assertEquals("back to the settings", 14, d.i("screenState"));
    assertEquals(1 - shotClock, saveData()[24]);
    d.frames(5);
    d.press(GameDriver.LEFT_SOFT);
    declineTutorial();
    assertTrue(loadAndPlay());
    assertFullPeriod(((int[]) d.get("roundDurations"))[(length + 1) % 4]);
    assertEquals(1 - shotClock, ruleFlags()[2]);
    // Restore what the player changed, through the same screens later tests do not use.
    saveData()[12] = (byte) length;
    ruleFlags()[2] = shotClock;
    saveData()[24] = shotClock;
    quitFromPause();
  }

  @Test
  public void pauseMenuOpensItsItemsReplaysResumesAndQuits() throws Exception {
    startQuickMatch();
    pause();
    assertEquals(24, d.i("command"));
    long frozen = deadline();
    d.frames(5);
    // The clock on wall time for this check: paused time must not count once play resumes.
    d.frameMillis = 0;
    Thread.sleep(300);
    d.press(GameDriver.FIRE); // resume
    assertEquals(5, d.i("screenState"));
    d.frames(2);
    d.frameMillis = 50;
    assertTrue("paused time is not counted", frozen - deadline() < 200);

    // Instant replay of the last moments: fire plays it, the right soft key leaves it for the
    // pause menu.
    runFor(2000);
    pause();
    assertTrue("replay offered", (Boolean) d.get("acceptingInput"));
    toItem(1);
    d.press(GameDriver.FIRE);
    assertEquals("replay", 5, d.i("screenState"));
    assertTrue((Boolean) d.get("replayActive"));
    long clock = deadline();
    d.press(GameDriver.FIRE);
    d.frames(20);
    assertEquals("the replay does not run the clock", clock, deadline());
    d.press(GameDriver.RIGHT_SOFT);
    assertTrue("back to the pause menu", runUntilTrue(() -> d.i("screenState") == 33, 3000));
    assertEquals(24, d.i("command"));
    assertFalse((Boolean) d.get("replayActive"));

    // Strategy, lineup, help and options open and come back to the pause menu.
    int replay = (Boolean) d.get("acceptingInput") ? 1 : 0;
    int[][] items = { { 1, 34 }, { 2, 35 }, { 3, 33 }, { 4, 36 } };
    for (int[] item : items) {
      toItem(item[0] + replay);
      d.press(GameDriver.FIRE);
      assertEquals(item[1], d.i("screenState"));
      d.frames(5);
      d.press(GameDriver.RIGHT_SOFT);
      d.frames(3);
      assertEquals(33, d.i("screenState"));
      assertEquals(24, d.i("command"));
    }
    d.press(GameDriver.RIGHT_SOFT);
    assertEquals("back resumes", 5, d.i("screenState"));

    // Hiding the game pauses it.
    assertTrue(runUntilPlaying());
    d.call("showNotify");
    d.frames(1);
    assertEquals(33, d.i("screenState"));
    quitFromPause();
  }

  @Test
  public void aSecondMatchFollowsTheFirst() throws Exception {
    for (int match = 0; match < 2; match++) {
      startQuickMatch();
      // The human's player with the ball waits for the keys, and runs where they point.
      Object player = actor(waitForHumanBall());
      int x = (Integer) d.get(player, "posX");
      int y = (Integer) d.get(player, "posY");
      d.frames(10);
      assertEquals("match " + (match + 1) + ": no keys, no run", x, d.get(player, "posX"));
      assertEquals(y, d.get(player, "posY"));
      boolean right = (Boolean) d.get(player, "attackLeft");
      hold(right ? GameDriver.RIGHT : GameDriver.LEFT, 10);
      int run = ((Integer) d.get(player, "posX") - x) * (right ? 1 : -1);
      assertTrue("match " + (match + 1) + ": runs with the keys, " + run, run > 10 << 8);
      assertEquals("straight", y, d.get(player, "posY"));
      type(WIN);
      assertTrue(runUntil(9, 15000));
      while (d.i("screenState") != 3 && d.i("screenState") != 8) {
        d.frames(10);
        d.press(GameDriver.FIRE);
      }
      assertTrue(runUntil(3, 15000));
      assertNotNull("menu sprites reloaded", sprite(28));
    }
  }

  // ---- rules ----

  @Test
  public void aBasketCountsByDistanceTheReplayShowsItAndTheOtherSideInbounds() throws Exception {
    startQuickMatch();
    // Auto-replay on, from the pause menu's options.
    pause();
    toItem((Boolean) d.get("acceptingInput") ? 5 : 4);
    d.press(GameDriver.FIRE);
    assertEquals("options", 36, d.i("screenState"));
    d.frames(5);
    byte autoReplay = saveData()[2];
    if (autoReplay != 1) {
      d.press(GameDriver.FIRE);
    }
    assertEquals(1, saveData()[2]);
    d.press(GameDriver.RIGHT_SOFT);
    d.frames(3);
    d.press(GameDriver.RIGHT_SOFT);
    assertEquals(5, d.i("screenState"));

    Object ball = d.get("gameBall");
    int holder = waitForHumanBall();
    Object shooter = actor(holder);
    int three = counters(0);
    int attempts = counters(12);
    // Far from the hoop it attacks: beyond the arc. The shot is released through the match's
    // command 4, and made sure of.
    boolean right = (Boolean) d.get(shooter, "attackLeft");
    setInt(shooter, "posX", right ? 0x6000 : 0x1A000);
    setInt(shooter, "posY", 0x9800);
    d.call("dispatchCommand", holder, 4);
    d.set(ball, "made", true);
    assertTrue("basket, " + dump(), runUntilTrue(() -> counters(0) > three, 3000));
    assertEquals("three points", three + 3, counters(0));
    assertEquals("a three-point attempt", attempts + 1, counters(12));
    assertTrue("instant replay", runUntilTrue(() -> (Boolean) d.get("replayActive"), 10000));
    assertTrue("replay over", runUntilTrue(() -> !(Boolean) d.get("replayActive"), 20000));
    assertTrue("the other side takes the ball",
        runUntilTrue(() -> holder() >= 0 && !(Boolean) d.get(actor(holder()), "teamA"), 6000));
    assertTrue("play goes on, " + dump(), runUntilPlaying());
    saveData()[2] = autoReplay;
    quitFromPause();
  }

  @Test
  public void theFifthTeamFoulOfAPeriodGivesFreeThrows() throws Exception {
    startQuickMatch();
    java.lang.reflect.Method commit = d.gameClass("Actor").getDeclaredMethod("foul", int.class, int.class);
    commit.setAccessible(true);
    // The away side's team fouls of the first period; the computer may add its own.
    for (int foul = 1; foul <= 8 && counters(19 + 14) < 5; foul++) {
      int victim = waitForHomeBall();
      int before = counters(19 + 14);
      commit.invoke(actor(5), victim, 6);
      d.call("tickScheduledCommands"); // the match runs the queued rule event within the same tick
      assertEquals("referee", 6, d.i("activeRuleEvent"));
      assertEquals("team fouls", before + 1, counters(19 + 14));
      boolean bonus = counters(19 + 14) >= 5;
      assertTrue("call over", runUntilTrue(() -> d.i("activeRuleEvent") == -1, 3000));
      d.frames(3);
      if (bonus) {
        assertTrue("free throws in the bonus", runUntilTrue(() -> freeThrowStep() > 0, 3000));
        assertEquals("the fouled player shoots", victim, d.i("freeThrowShooter"));
        shootFreeThrows();
      } else {
        assertEquals("no free throws before the bonus", -1, freeThrowStep());
      }
      assertTrue("play goes on after the call, " + dump(), runUntilPlaying());
    }
    assertTrue("five team fouls", counters(19 + 14) >= 5);
    quitFromPause();
  }

  @Test
  public void aTieAfterTheFourthPeriodGoesToOvertime() throws Exception {
    startQuickMatch();
    int[] lengths = (int[]) d.get("roundDurations");
    int division = d.i("divisionIndex");
    for (int period = 0; period < 4; period++) {
      assertEquals(period, d.i("currentPeriod"));
      assertFullPeriod(lengths[division]);
      type(period == 3 ? TIE : END_PERIOD);
      assertTrue("summary of period " + period + ", " + dump(), runUntil(39, 15000));
      if (period == 1) {
        halfTime();
      } else {
        nextPeriod();
      }
    }
    assertEquals("overtime", 4, d.i("currentPeriod"));
    assertFullPeriod(lengths[4 + division]);
    quitFromPause();
  }

  @Test
  public void theShotClockGivesTheBallAway() throws Exception {
    startQuickMatch();
    waitForHomeBall();
    // One second left on the shot clock, a moment before the game clock's next whole second.
    d.set("shotClockSeconds", 1);
    d.set("deadlineMillis", deadline() / 1000 * 1000 + 1);
    assertTrue("violation, " + dump(), runUntilTrue(() -> d.i("activeRuleEvent") == 2, 200));
    assertTrue("the other side takes the ball, " + dump(),
        runUntilTrue(() -> holder() >= 0 && !(Boolean) d.get(actor(holder()), "teamA"), 6000));
    assertTrue("play goes on, " + dump(), runUntilPlaying());
    assertEquals("a new shot clock", 24, d.i("shotClockSeconds"), 2);
    quitFromPause();
  }

  // ---- helpers ----

  interface Check {
    boolean ok() throws Exception;
  }

  /** The match's state, for failure messages. */
  static String dump() throws Exception {
    return "state " + d.i("screenState") + " mode " + d.i("gameMode") + " period " + d.i("currentPeriod") + " clock " + deadline()
        + " running " + d.get("clockRunning") + " pausable " + d.get("pauseAllowed") + " transition " + d.i("transitionType")
        + " call " + d.i("activeRuleEvent") + " ball " + d.get(d.get("gameBall"), "flags") + "/" + holder();
  }

  static byte[] saveData() throws Exception {
    return (byte[]) d.get("saveData");
  }

  static int freeThrowStep() throws Exception {
    return (Integer) d.staticOf("Actor", "freeThrowStep");
  }

  static byte[] ruleFlags() throws Exception {
    return (byte[]) d.get("ruleFlags");
  }

  static int counters(int index) throws Exception {
    return ((Number) Array.get(d.get("counters"), index)).intValue();
  }

  static long deadline() throws Exception {
    return ((Number) d.get("deadlineMillis")).longValue();
  }

  static Object actor(int index) throws Exception {
    return ((Object[]) d.get("actors"))[index];
  }

  static Object sprite(int index) throws Exception {
    return ((Object[]) d.get("sprites"))[index];
  }

  static int holder() throws Exception {
    return (Integer) d.get(d.get("gameBall"), "holder");
  }

  static void setInt(Object owner, String name, int value) throws Exception {
    d.set(owner, name, value);
  }

  /** Frames for millis of match time (the driver counts 50 ms a frame, as on the phone). */
  static void runFor(long millis) throws Exception {
    d.frames((int) (millis / d.frameMillis));
  }

  /** Frames until the check holds, for at most millis of match time. */
  static boolean runUntilTrue(Check check, long millis) throws Exception {
    for (long k = millis / d.frameMillis; k > 0 && !check.ok(); k--) {
      d.frames(1);
    }
    return check.ok();
  }

  static boolean runUntil(int state, long millis) throws Exception {
    return runUntilTrue(() -> d.i("screenState") == state, millis);
  }

  /** Play that the pause key can stop: no transition or call running. */
  static boolean pausable() throws Exception {
    return d.i("screenState") == 5 && (Boolean) d.get("pauseAllowed") && d.i("transitionType") == 0;
  }

  /** Play with the clock running, after the intro, a period's start or a restart. */
  static boolean runUntilPlaying() throws Exception {
    return runUntilTrue(() -> pausable() && (Boolean) d.get("clockRunning"), 60000);
  }

  /** From the end-of-period summary to the next period's play. */
  static void nextPeriod() throws Exception {
    int period = d.i("currentPeriod");
    d.fireWhile(39, 50, 10); // the message box pages its text before confirm leaves
    assertTrue("next period after " + period + ": " + dump(), runUntilTrue(() -> d.i("currentPeriod") != period, 15000));
    assertTrue(runUntilPlaying());
  }

  /**
   * From the summary of the second period: the half-time show, then its shoot-out (opening
   * prompt, five free throws shot with the keys, closing prompt), then the third period.
   */
  static void halfTime() throws Exception {
    d.fireWhile(39, 50, 10);
    assertEquals("half-time show", 41, d.i("screenState"));
    d.frames(10);
    d.press(GameDriver.FIRE);
    assertEquals("half-time shoot-out", 64, d.i("gameMode"));
    Object shooter = actor(0);
    assertEquals("its opening prompt", 91, d.get(shooter, "scriptState"));
    confirmPrompt();
    assertEquals("the prompt read, the shooting starts", 0, d.get(shooter, "scriptState"));
    for (int k = 0; k < 600 && (Integer) d.get(shooter, "scriptState") < 92; k++) {
      if ((Boolean) d.get(shooter, "hasBall") && (Integer) d.get(shooter, "state") == 0 && (Integer) d.get(shooter, "ticks") > 5) {
        hold(48, 8); // '0' shoots a free throw
      } else {
        d.frames(1);
      }
    }
    int closing = (Integer) d.get(shooter, "scriptState");
    assertTrue("closing prompt " + closing, closing == 92 || closing == 93);
    confirmPrompt();
    assertEquals("back to the match", 2, d.i("gameMode"));
    assertEquals(5, d.i("screenState"));
    assertTrue("third period", runUntilTrue(() -> d.i("currentPeriod") == 2, 15000));
    assertTrue(runUntilPlaying());
  }

  /** Pages a prompt's text with fire until its confirm is taken. */
  static void confirmPrompt() throws Exception {
    Object shooter = actor(0);
    int prompt = (Integer) d.get(shooter, "scriptState");
    for (int k = 0; k < 20 && d.i("gameMode") == 64 && (Integer) d.get(shooter, "scriptState") == prompt; k++) {
      d.frames(10);
      d.press(GameDriver.FIRE);
    }
  }

  /** The fouled player's free throws, shot with the '0' key, until the sequence is over. */
  static void shootFreeThrows() throws Exception {
    Object shooter = actor(d.i("freeThrowShooter"));
    for (int k = 0; k < 400 && freeThrowStep() > 0; k++) {
      if ((Boolean) d.get(shooter, "hasBall") && (Integer) d.get(shooter, "state") == 0 && (Integer) d.get(shooter, "ticks") > 5) {
        hold(48, 8);
      } else {
        d.frames(1);
      }
    }
    assertTrue("free throws taken, " + dump(), freeThrowStep() <= 0);
  }

  /** A period just started: its whole length on the clock, less the moment play has run. */
  static void assertFullPeriod(int length) throws Exception {
    assertTrue("period length " + length + ", clock " + deadline(), deadline() <= length && deadline() > length - 3000);
  }

  static void type(int[] keys) throws Exception {
    for (int key : keys) {
      d.press(key);
    }
  }

  static void hold(int key, int frames) throws Exception {
    d.call("keyPressed", key);
    d.frames(frames);
    d.call("keyReleased", key);
    d.frames(1);
  }

  static void declineTutorial() throws Exception {
    if (d.i("screenState") == 21) {
      d.frames(5);
      d.press(GameDriver.RIGHT_SOFT);
    }
    assertEquals("match loading", 4, d.i("screenState"));
  }

  /** Loading with its tip, the pre-match lineup, then play. */
  static boolean loadAndPlay() throws Exception {
    d.fireWhile(4, 300, 5);
    assertEquals("pre-match lineup", 35, d.i("screenState"));
    d.frames(5);
    d.press(GameDriver.FIRE);
    return runUntilPlaying();
  }

  static void startQuickMatch() throws Exception {
    assertEquals("main menu", 3, d.i("screenState"));
    while (d.i("menuSelection") != 0) {
      d.press(GameDriver.UP);
    }
    d.frames(5);
    d.press(GameDriver.FIRE);
    declineTutorial();
    assertTrue("play", loadAndPlay());
  }

  static int waitForHomeBall() throws Exception {
    boolean held = runUntilTrue(() -> d.i("screenState") == 5 && holder() >= 0
        && (Boolean) d.get(actor(holder()), "teamA") && d.i("pendingRuleEvent") == -1 && d.i("transitionType") == 0, 60000);
    assertTrue("a home player holds the ball, " + dump(), held);
    return holder();
  }

  /** In live play the player the human controls holds the ball, so no computer decision moves it. */
  static int waitForHumanBall() throws Exception {
    boolean held = runUntilTrue(() -> pausable() && (Boolean) d.get("clockRunning")
        && holder() >= 0 && (Integer) d.get(actor(holder()), "stateFlags") == 2 && d.i("pendingRuleEvent") == -1, 60000);
    assertTrue("the human's player holds the ball, " + dump(), held);
    return holder();
  }

  static void pause() throws Exception {
    assertTrue("play to pause, " + dump(), runUntilTrue(MatchTest::pausable, 20000));
    d.press(GameDriver.LEFT_SOFT);
    assertEquals("pause menu", 33, d.i("screenState"));
    d.frames(5);
  }

  static void toItem(int item) throws Exception {
    while (d.i("menuSelection") != item) {
      d.press(GameDriver.DOWN);
    }
  }

  static void quitFromPause() throws Exception {
    if (d.i("screenState") != 33) {
      pause();
    }
    boolean replay = (Boolean) d.get("acceptingInput");
    toItem(replay ? 6 : 5);
    d.press(GameDriver.FIRE);
    assertEquals(18, d.i("command"));
    d.frames(5);
    d.press(GameDriver.LEFT_SOFT);
    assertEquals("teardown", 8, d.i("screenState"));
    assertTrue("main menu after the teardown", runUntil(3, 15000));
    assertFalse((Boolean) d.get("replayActive"));
  }
}
