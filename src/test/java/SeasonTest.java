import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A season behind the licence check. Main menu item 2 opens the season entry (state 6), the
 * hub (state 37) plays or simulates the next game, shows results and standings, runs the
 * mid-season game and the two invitations, the playoffs and the final page; the season lives in
 * the record store. Then the schedule, standings and series rules through the game's own methods.
 */
public class SeasonTest {

  static final int SEASON = 6, HUB = 37, MAIN_MENU = 3;
  /** Season-length option 2 (29 games a team), the shortest. */
  static final int SHORT = 2;

  private static byte[] save(GameDriver d) throws Exception {
    return (byte[]) d.get("saveData");
  }

  private static void keys(GameDriver d, int... codes) throws Exception {
    for (int code : codes) {
      d.press(code);
      d.frames(3);
    }
  }

  /**
   * The game as started: the tests of a class share one JVM and the game's state is static, so the
   * boot begins again from state 0 (it reads the record store anew).
   */
  static GameDriver boot() throws Exception {
    GameDriver d = new GameDriver();
    d.set("screenState", 0);
    d.set("stage", 0);
    d.set("hubExitRequested", false);
    d.toMainMenu();
    assertEquals(MAIN_MENU, d.i("screenState"));
    return d;
  }

  /** Main menu → season → (new season over an old one) → team → settings → OK: the hub. */
  private static void startSeason(GameDriver d, int teamSteps, int lengthOption) throws Exception {
    keys(d, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
    assertEquals(SEASON, d.i("screenState"));
    if (d.i("seasonSetupStep") == 0) {
      keys(d, GameDriver.DOWN, GameDriver.FIRE);
      assertEquals("overwrite confirm", 1, d.i("seasonSetupStep"));
      keys(d, GameDriver.LEFT_SOFT);
    }
    assertEquals("team choice", 2, d.i("seasonSetupStep"));
    for (int k = 0; k < teamSteps; k++) {
      keys(d, GameDriver.RIGHT);
    }
    keys(d, GameDriver.FIRE);
    assertEquals("settings", 3, d.i("seasonSetupStep"));
    keys(d, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
    while (save(d)[43] != lengthOption) {
      keys(d, GameDriver.RIGHT);
    }
    keys(d, GameDriver.LEFT_SOFT);
    assertEquals(HUB, d.i("screenState"));
    d.frames(10);
  }

  /** Opens a hub entry and waits until its panel rests. */
  private static void open(GameDriver d, int entry) throws Exception {
    for (int k = 0; k < 6 && d.i("menuSelection") != entry; k++) {
      keys(d, GameDriver.RIGHT);
    }
    assertEquals(HUB, d.i("screenState"));
    assertEquals(entry, d.i("menuSelection"));
    keys(d, GameDriver.FIRE);
    d.frames(10);
    assertEquals("panel at rest", 0, d.i("panelMotion"));
  }

  /** Closes the open panel (it slides out) and waits on the hub menu. */
  private static void close(GameDriver d) throws Exception {
    keys(d, GameDriver.RIGHT_SOFT);
    d.frames(10);
  }

  /** Next game: the right-hand button (simulate, or decline), then back from the results. */
  private static int skipNext(GameDriver d) throws Exception {
    open(d, 0);
    int page = d.i("hubPanel");
    keys(d, GameDriver.RIGHT, GameDriver.FIRE);
    d.frames(10);
    if (page == 0) {
      close(d);
    }
    return page;
  }

  private static int wins(GameDriver d, int team) throws Exception {
    return (Integer) d.call("sumWins", team, 0, 30);
  }

  private static int losses(GameDriver d, int team) throws Exception {
    return (Integer) d.call("countLosses", team);
  }

  @Test
  public void startsASeasonAndReachesTheHub() throws Exception {
    GameDriver d = boot();
    keys(d, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
    assertEquals(SEASON, d.i("screenState"));
    if (d.i("seasonSetupStep") == 0) { // a season is saved: start a new one over it
      keys(d, GameDriver.DOWN, GameDriver.FIRE, GameDriver.LEFT_SOFT);
    }
    assertEquals("team choice", 2, d.i("seasonSetupStep"));
    keys(d, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.FIRE);
    assertEquals(3, d.i("seasonSetupStep"));
    // Settings: difficulty, replay, period length, season length, playoffs, then the rules.
    keys(d, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.DOWN,
        GameDriver.RIGHT, GameDriver.DOWN, GameDriver.FIRE);
    assertEquals("rule toggles", 16, d.i("screenState"));
    keys(d, GameDriver.RIGHT, GameDriver.RIGHT_SOFT);
    assertEquals(SEASON, d.i("screenState"));
    assertEquals(3, d.i("seasonSetupStep"));
    keys(d, GameDriver.LEFT_SOFT);
    assertEquals(HUB, d.i("screenState"));
    byte[] s = save(d);
    assertEquals("team", 2, s[42]);
    assertEquals("difficulty", 1, s[1]);
    assertEquals("58 games", 1, s[43]);
    assertEquals("playoffs off", 0, s[44]);
    assertEquals("first rule toggled and stored", 1, s[32]);
    assertTrue("the schedule pairs the team with an opponent", (s[1160 + 2] & 63) != 30);
    // Back leaves the hub for the main menu.
    d.frames(10);
    keys(d, GameDriver.RIGHT_SOFT);
    d.frames(5);
    assertEquals(MAIN_MENU, d.i("screenState"));
  }

  @Test
  public void simulatedGamesMoveResultsAndStandings() throws Exception {
    GameDriver d = boot();
    startSeason(d, 0, SHORT);
    for (int game = 1; game <= 3; game++) {
      skipNext(d);
      byte[] s = save(d);
      assertEquals("games counted", game, s[48]);
      assertEquals("the player's team played", game, s[50]);
      assertEquals(game, wins(d, 0) + losses(d, 0));
      for (int team = 0; team < 30; team++) {
        assertEquals("every record adds up, team " + team, s[50 + team], wins(d, team) + losses(d, team));
      }
    }
    // Each division (five teams at 1490 + 5k) lists the most wins first.
    byte[] s = save(d);
    for (int division = 0; division < 6; division++) {
      for (int k = 0; k < 4; k++) {
        assertTrue(wins(d, s[1490 + division * 5 + k]) >= wins(d, s[1490 + division * 5 + k + 1]));
      }
    }
    // Results, schedule, standings (six divisions), conferences and top players open and close.
    open(d, 1);
    assertEquals(1, d.i("hubPanel"));
    int games = 0;
    for (int team = 0; team < 30; team++) {
      games += (s[980 + team] & 64) >> 6;
    }
    assertTrue(games > 10);
    assertEquals("one result row per game of the round", games * 50 - 5, ((int[][][]) d.get("layoutPositions"))[1][0][2]);
    close(d);
    open(d, 3);
    keys(d, GameDriver.RIGHT);
    assertEquals("next division", 1, d.i("animStep"));
    close(d);
    open(d, 5);
    assertTrue("a top player with a game score", s[1190 + ((s[1550] << 8) | (s[1551] & 255))] > 0);
    close(d);
    assertEquals(HUB, d.i("screenState"));
  }

  /** Simulates the regular season to its end; returns the hub pages seen on the way. */
  private static java.util.Set<Integer> simulateRegularSeason(GameDriver d) throws Exception {
    java.util.Set<Integer> pages = new java.util.HashSet<Integer>();
    for (int n = 0; n < 60 && save(d)[49] != 2; n++) {
      pages.add(skipNext(d));
    }
    return pages;
  }

  /** Simulates playoff games until the player's playoffs end (saveData[1665] set). */
  private static void simulatePlayoffs(GameDriver d) throws Exception {
    for (int n = 0; n < 40 && save(d)[1665] == 0; n++) {
      if (save(d)[1664] == 1) {
        open(d, 0);
        assertEquals("round over", 7, d.i("hubPanel"));
        keys(d, GameDriver.FIRE);
        d.frames(10);
      } else {
        skipNext(d);
      }
    }
  }

  interface Check {
    boolean ok() throws Exception;
  }

  /** Frames at about the phone's pace while play runs (the match clock is wall time). */
  private static boolean runUntil(GameDriver d, Check check, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!check.ok() && System.currentTimeMillis() < end) {
      d.frames(1);
      if (d.i("screenState") == 5) {
        Thread.sleep(15);
      }
    }
    return check.ok();
  }

  @Test
  public void aPlayedGameIsCounted() throws Exception {
    GameDriver d = boot();
    startSeason(d, 0, SHORT);
    int opponent = save(d)[1160] & 63;
    open(d, 0);
    keys(d, GameDriver.FIRE);
    if (d.i("screenState") == 21) {
      keys(d, GameDriver.RIGHT_SOFT); // no tutorial first
    }
    assertEquals("loading", 4, d.i("screenState"));
    assertTrue("loaded", runUntil(d, () -> d.i("stage") > 25 + d.i("loadPadding"), 20000));
    keys(d, GameDriver.FIRE);
    assertEquals("lineup", 35, d.i("screenState"));
    keys(d, GameDriver.LEFT_SOFT);
    assertTrue("play", runUntil(d, () -> d.i("screenState") == 5 && (Boolean) d.get("pauseAllowed") && d.i("transitionType") == 0
        && (Boolean) d.get("clockRunning"), 15000));
    assertEquals(0, d.i("userTeam"));
    assertEquals(opponent, d.i("opponentTeam"));
    // The cheat leaves a one-point lead and a second on the clock: that second plays alike on
    // every run, counted in frames and with the same random numbers.
    d.frameMillis = 50;
    d.seed(20261217);
    for (int key : new int[] { 49, 49, 51, 51, 35 }) { // the cheat: our side wins
      d.press(key);
    }
    assertTrue("box score", runUntil(d, () -> d.i("screenState") == 9, 20000));
    byte[] s = save(d);
    assertEquals("the game is counted", 1, s[48]);
    assertEquals(1, s[50]);
    assertEquals(1, s[50 + opponent]);
    assertEquals("won", 1, wins(d, 0));
    assertEquals(1, losses(d, opponent));
    short[] counters = (short[]) d.get("counters");
    assertEquals("our score", counters[0], ((s[1100] & 255) << 8) | (s[1101] & 255));
    assertTrue("best player, then back to the hub", runUntil(d, () -> {
      d.press(GameDriver.FIRE);
      d.frames(5);
      return d.i("screenState") == HUB;
    }, 20000));
    d.frames(10);
    assertEquals("results of the round", 1, d.i("hubPanel"));
    close(d);
    assertEquals(HUB, d.i("screenState"));
  }

  @Test
  public void simulatedThroughTheMidSeasonGameAndThePlayoffsToAChampion() throws Exception {
    GameDriver d = boot();
    // Simulated results are random; from seed 13 on, a seed soon gives team 0 the title.
    for (long seed = 13; seed < 100; seed++) {
      startSeason(d, 0, SHORT);
      d.seed(seed);
      java.util.Set<Integer> pages = simulateRegularSeason(d);
      byte[] s = save(d);
      assertTrue("the mid-season game between teams 30 and 31 was played", (s[1658] << 8 | s[1659] & 255) >= 80);
      assertTrue("both contest invitations came", pages.contains(10) && pages.contains(11));
      for (int team = 0; team < 30; team++) {
        assertEquals("every team played the whole season", 29, s[50 + team]);
      }
      open(d, 0);
      assertEquals("end of the regular season", 6, d.i("hubPanel"));
      keys(d, GameDriver.FIRE);
      d.frames(10);
      if (save(d)[1560] == 0) {
        assertEquals("not seeded: the season ends", MAIN_MENU, d.i("screenState"));
        continue;
      }
      assertEquals("eight first-round series", 8, save(d)[1560]);
      simulatePlayoffs(d);
      s = save(d).clone();
      for (int p = 0; p < s[1560]; p++) {
        assertTrue("a series is played to four wins", s[1578 + p * 2] <= 4 && s[1579 + p * 2] <= 4);
      }
      open(d, 0);
      assertEquals("champion or eliminated", 7, d.i("hubPanel"));
      keys(d, GameDriver.FIRE);
      d.frames(10);
      if (s[1665] == 16) {
        assertEquals("eliminated: the season ends", MAIN_MENU, d.i("screenState"));
        assertEquals("and is cleared", 30, save(d)[42]);
        continue;
      }
      assertEquals("the final", 1, s[1560]);
      assertEquals("won", 32, s[1665]);
      assertTrue(s[1578] == 4 || s[1579] == 4);
      assertEquals("the title unlocks a team", s[21] + 1, save(d)[21]);
      assertEquals(HUB, d.i("screenState"));
      open(d, 0);
      keys(d, GameDriver.FIRE);
      d.frames(10);
      assertEquals("then the season ends", MAIN_MENU, d.i("screenState"));
      assertEquals(30, save(d)[42]);
      return;
    }
    throw new AssertionError("no title in 87 simulated seasons");
  }

  @Test
  public void aHubContestInvitationIsPlayedAndTheSeasonGoesOn() throws Exception {
    GameDriver d = boot();
    startSeason(d, 0, SHORT);
    while (save(d)[48] < 29 / 2 + 1) {
      skipNext(d);
    }
    open(d, 0);
    assertEquals("the shooting contest invitation", 10, d.i("hubPanel"));
    byte[] before = save(d).clone();
    keys(d, GameDriver.FIRE);
    assertTrue("the contest loads", d.until(10, 200));
    assertEquals("the season team's players", 13, d.i("command"));
    keys(d, GameDriver.RIGHT_SOFT);
    assertEquals("back returns to the hub", HUB, d.i("screenState"));
    d.frames(10);
    open(d, 0);
    assertEquals("still invited", 10, d.i("hubPanel"));
    keys(d, GameDriver.FIRE);
    assertTrue(d.until(10, 200));
    d.frames(20);
    keys(d, GameDriver.FIRE);
    assertTrue("loading", d.until(4, 50));
    d.frames(60);
    keys(d, GameDriver.FIRE);
    d.frames(30);
    keys(d, GameDriver.FIRE);
    d.frames(80);
    assertEquals(8, d.i("gameMode"));
    keys(d, 49, 49, 51, 51, 35); // the cheat: the contest is won
    Object shooter = ((Object[]) d.get("actors"))[0];
    assertTrue("the contest ends", runUntil(d, () -> (Integer) d.get(shooter, "scriptState") == 104
        && (Integer) d.get(shooter, "scriptTimer") == 0, 10000));
    d.fireWhile(5, 50, 10); // the result prompt
    assertTrue("back to the hub", d.until(HUB, 200));
    d.frames(10);
    before[48]++;
    org.junit.Assert.assertArrayEquals("the invitation used up, nothing else changed", before, save(d));
    assertEquals(false, d.get("autoPlay"));
    assertEquals("not offered again: the second invitation", 11, skipNext(d));
    assertEquals(0, skipNext(d));
    assertEquals("and the season goes on", 15, save(d)[50]);
  }

  @Test
  public void theSeasonIsSavedAndContinuedAfterARestart() throws Exception {
    GameDriver d = boot();
    startSeason(d, 4, SHORT);
    skipNext(d);
    skipNext(d);
    byte[] before = save(d).clone();
    // A new start: the game is created anew and boots, reading the record store again.
    d.set("saveData", null);
    GameDriver again = boot();
    assertEquals(4, save(again)[42]);
    keys(again, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
    assertEquals(SEASON, again.i("screenState"));
    assertEquals("continue or new", 0, again.i("seasonSetupStep"));
    keys(again, GameDriver.FIRE);
    assertEquals(HUB, again.i("screenState"));
    assertEquals(4, again.i("userTeam"));
    org.junit.Assert.assertArrayEquals("the whole season as it was left", before, save(again));
    skipNext(again);
    assertEquals("and it goes on", 3, save(again)[48]);
  }

  // ---- the rules, through the game's own methods ----

  private static GameDriver fresh() throws Exception {
    GameDriver d = boot(); // the boot loads the team and player tables
    d.call("syncRecordStore", true); // a first save seeds an empty store with defaults
    d.call("initSaveData");
    return d;
  }

  @Test
  public void theScheduleGivesEachTeamTheGamesOfTheSeasonLength() throws Exception {
    GameDriver d = fresh();
    int[] games = { 82, 58, 29 };
    for (int option = 0; option < 3; option++) {
      byte[] s = save(d);
      s[43] = (byte) option;
      d.call("applyMove", -1, -1, false, -1);
      for (int team = 0; team < 30; team++) {
        int sum = 0;
        for (int other = 0; other < 30; other++) {
          assertEquals(s[80 + team * 30 + other], s[80 + other * 30 + team]);
          sum += s[80 + team * 30 + other] & 7;
        }
        assertEquals("option " + option + ", team " + team, games[option], sum);
      }
    }
    // A round pairs every team once; one side of each pair is marked as the home side.
    byte[] s = save(d);
    byte[] table = new byte[900];
    System.arraycopy(s, 80, table, 0, 900);
    byte[] pairs = (byte[]) d.call("computePairing", (Object) table);
    for (int team = 0; team < 30; team++) {
      int other = pairs[team] & 63;
      if (other != 30) {
        assertEquals(team, pairs[other] & 63);
        assertEquals("one home side", 64, (pairs[team] ^ pairs[other]) & 64);
      }
    }
    // Simulated to its end, the season gives every team exactly its games and stops.
    s[42] = 0;
    d.call("scheduleNextRound");
    for (int round = 0; round < 60 && s[49] != 2; round++) {
      d.call("playSeasonRound", false);
    }
    assertEquals(2, s[49]);
    for (int team = 0; team < 30; team++) {
      assertEquals(29, s[50 + team]);
      assertEquals(29, wins(d, team) + losses(d, team));
    }
  }

  @Test
  public void standingsBreakTiesByConferenceThenHeadToHeadThenForThePlayer() throws Exception {
    GameDriver d = fresh();
    byte[] s = save(d);
    s[42] = 20;
    // Teams 5 and 6 have one win each, both in the conference; 5 beat 6.
    s[80 + 5 * 30 + 6] = 32;
    s[80 + 6 * 30 + 7] = 32;
    s[1495] = 6;
    s[1496] = 5;
    // Teams 10 and 11 have one win each; 11's came in the conference, 10's outside it.
    s[80 + 10 * 30 + 20] = 32;
    s[80 + 11 * 30 + 12] = 32;
    d.call("sortStandings");
    assertEquals("head-to-head", 5, s[1495]);
    assertEquals(6, s[1496]);
    assertEquals("conference wins", 11, s[1500]);
    assertEquals(10, s[1501]);
    // All else equal, the player's team goes first in its division.
    assertEquals(20, s[1510]);
  }

  @Test
  public void aSeriesGoesToFourWinsAndWinnersMeetInTheNextRound() throws Exception {
    GameDriver d = fresh();
    byte[] s = save(d);
    s[42] = 0;
    s[44] = 1;
    d.call("setupPlayoffRound", 8);
    assertEquals("first against eighth", s[1520], s[1562]);
    assertEquals(s[1527], s[1563]);
    assertEquals(s[1535], s[1570]);
    assertEquals(s[1542], s[1571]);
    for (int game = 0; game < 7 && s[1664] == 0; game++) {
      d.call("playSeasonRound", false);
      for (int p = 0; p < 8; p++) {
        assertTrue(s[1578 + p * 2] <= 4 && s[1579 + p * 2] <= 4);
      }
    }
    if (s[1665] == 16) {
      return; // team 0 lost its series: its playoffs are over
    }
    assertEquals("all series decided", 1, s[1664]);
    byte[] winners = new byte[8];
    for (int p = 0; p < 8; p++) {
      assertTrue("one side has four wins", (s[1578 + p * 2] == 4) != (s[1579 + p * 2] == 4));
      winners[p] = s[1578 + p * 2] == 4 ? s[1562 + p * 2] : s[1563 + p * 2];
    }
    d.call("setupPlayoffRound", 4);
    assertEquals(0, s[1664]);
    assertEquals(0, s[1578]);
    assertEquals(winners[0], s[1562]);
    assertEquals(winners[3], s[1563]);
    assertEquals(winners[1], s[1564]);
    assertEquals(winners[2], s[1565]);
    assertEquals(winners[4], s[1566]);
    assertEquals(winners[7], s[1567]);
  }

  @Test
  public void onlyTheEightSeedsOfAConferenceGoToThePlayoffs() throws Exception {
    GameDriver d = boot();
    startSeason(d, 15, SHORT);
    byte[] s = save(d);
    // The regular season is over with team 15 ninth in its conference (slot 8 of 1535..1549).
    s[49] = 2;
    s[1535 + 8] = 15;
    s[1535] = 23;
    assertEquals(1, s[44]);
    open(d, 0);
    assertEquals(6, d.i("hubPanel"));
    keys(d, GameDriver.FIRE);
    d.frames(10);
    assertEquals("no playoffs for a ninth place", 0, save(d)[1560]);
    assertEquals(MAIN_MENU, d.i("screenState"));
  }
}
