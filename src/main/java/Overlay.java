import javax.microedition.lcdui.Graphics;

/**
 * The ball. flags bits: 1 held, 2 pass, 4 shot in flight, 8 off the rim (rebound live), 16
 * inbound, 32 shot coming down to the rim, 4096 basket made, 8192 dead ball, 16384 tutorial ball
 * at rest. posZ is the height, negative is up.
 */
public class Overlay extends MathUtil {
  static final int HOOP_LEFT_X = 17152;
  static final int HOOP_RIGHT_X = 112640;
  static final int HOOP_Y = 38912;
  static final int RIM_Z = -17408;
  static final int COURT_LEFT = 0x1800;
  static final int COURT_RIGHT = 0x1E800;
  static final int COURT_TOP = 0x5A00;
  static final int COURT_BOTTOM = 0xE200;

  static final int IDLE = 0;
  static final int HELD = 1;
  static final int PASS = 2;
  static final int SHOT = 3;
  static final int LOOSE = 4;
  static final int CATCH = 5;
  static final int DEAD = 6;
  static final int JUMP = 7;

  /** Last scorer, or the side leader chosen at period start. */
  static int pivot;
  /** Assist window, set by GameCanvas when a pass is caught. */
  static int timer;
  /** The shooter's side had its bar full at release. */
  static boolean flagged;

  int flags;
  int holder = -1;
  int lastHolder = -1;
  int shooter;
  int duration;
  int inputState;
  int stateTimer;

  int mode;
  int receiver = -1;
  int passer = -1;
  int assistFrom = -1;
  int assistTicks;
  int fromX;
  int fromY;
  int fromZ;
  int toX;
  int toY;
  int toZ;
  int arc;
  int flightTime;
  int flightTick;
  int velZ;
  int points;
  boolean made;
  boolean resolved;
  boolean loose;
  boolean freeThrow;
  boolean lastFreeThrow;
  int catchWait;

  public Overlay(int spriteIndex, int anim) {
    super(spriteIndex, anim);
  }

  public void update() {
    // The tutorial's freeze (controllable false) only stops a loose ball being picked up: a
    // pass or shot already on its way still ends, and a held ball stays with its holder.
    if (GameCanvas.replayActive) {
      return;
    }
    recordForReplay();
    stateTimer++;
    if (assistTicks > 0 && --assistTicks == 0) {
      assistFrom = -1;
    }
    Actor[] actors = GameCanvas.actors;
    if (holder >= 0 && holder < 10) {
      if (mode != HELD) {
        mode = HELD;
        inputState = 1;
      }
      followHolder(actors[holder]);
      return;
    }
    switch (mode) {
      case PASS:
        updatePass(actors);
        break;
      case SHOT:
        updateShot(actors);
        break;
      case LOOSE:
        fall();
        if (controllable) {
          updateLoose(actors);
        }
        break;
      case CATCH:
        fall();
        if (++catchWait > 12) {
          mode = LOOSE;
        }
        break;
      case JUMP:
        updateJump(actors);
        break;
      case DEAD:
        fall();
        break;
      default:
        velX = 0;
        velY = 0;
        if (hasFlag(16384) && stateTimer > 10) {
          updateLoose(actors);
        }
        break;
    }
  }

  private void followHolder(Actor a) {
    int dir = a.facing == 0 ? 1 : -1;
    int nx = a.posX + dir * (7 << 8);
    int ny = a.posY + 256;
    velX = nx - posX;
    velY = ny - posY;
    posX = nx;
    posY = ny;
    if (a.state == 10 || a.state == 3 || (a.velX == 0 && a.velY == 0 && a.state != 32)) {
      posZ = a.posZ - (30 << 8);
    } else {
      int t = stateTimer % 10;
      int h = t < 5 ? t : 10 - t;
      posZ = -((3 + h * 5) << 8);
    }
  }

  /** Gravity and floor bounces for a ball nobody carries. */
  private void fall() {
    velZ += 96;
    posZ += velZ;
    if (posZ >= 0) {
      posZ = 0;
      velZ = -velZ * 5 / 10;
      if (velZ > -160) {
        velZ = 0;
      }
      velX = velX * 7 / 8;
      velY = velY * 7 / 8;
    }
    posX += velX;
    posY += velY;
  }

  /** One tick along the arc from (fromX, fromY, fromZ) to (toX, toY, toZ). */
  private void fly() {
    flightTick++;
    int t = flightTick;
    int n = flightTime;
    int nx = fromX + (int) ((long) (toX - fromX) * t / n);
    int ny = fromY + (int) ((long) (toY - fromY) * t / n);
    velX = nx - posX;
    velY = ny - posY;
    posX = nx;
    posY = ny;
    posZ = fromZ + (toZ - fromZ) * t / n - (arc << 8) * 4 * t * (n - t) / (n * n);
  }

  private void updatePass(Actor[] actors) {
    if (receiver >= 0) {
      toX = actors[receiver].posX;
      toY = actors[receiver].posY;
    }
    fly();
    int t = flightTick;
    int n = flightTime;
    if (!hasFlag(16) && t > 2 && t < n - 1 && passer >= 0) {
      for (int i = 0; i < 10; i++) {
        Actor d = actors[i];
        if (d.teamA == actors[passer].teamA || d.state == -1 || !d.controllable) {
          continue;
        }
        if (pixelDistance(d.posX, d.posY, posX, posY) < 9 && posZ > -(44 << 8)
            && randomInt(0, 100) < 4 + d.rating(Actor.R_DEFENSE) / 12) {
          GameCanvas.addPlayerStat(i, 5, 1);
          GameCanvas.addPlayerStat(passer, 7, 1);
          loose = true;
          startCatch(i);
          return;
        }
      }
    }
    if (t >= n) {
      flags &= ~2;
      startCatch(receiver);
    }
  }

  private void startCatch(int catcher) {
    mode = CATCH;
    catchWait = 0;
    velX = 0;
    velY = 0;
    velZ = 0;
    GameCanvas.scheduleCommand(catcher, 1, 1);
  }

  private void updateShot(Actor[] actors) {
    fly();
    int t = flightTick;
    int n = flightTime;
    if (t * 2 >= n) {
      flags |= 32;
    }
    if (t < n) {
      return;
    }
    resolved = true;
    Actor a = actors[shooter];
    GameCanvas.shotClockSeconds = 24;
    // The clock ran out while the shot was in the air (pollEvent waits for it): it counts, then
    // the period ends instead of the restart.
    boolean buzzer = GameCanvas.gameMode <= 4 && GameCanvas.deadlineMillis <= 0L && !freeThrow;
    if (made) {
      flags = 4096 | 8192;
      mode = DEAD;
      velX = 0;
      velY = 0;
      velZ = 64;
      int gameMode = GameCanvas.gameMode;
      if (gameMode <= 4 || gameMode == 8) {
        // In the drill (mode 8) counters[0] is the score; the duel and the practice keep their own.
        GameCanvas.addPlayerStat(shooter, 0, points);
      }
      if (gameMode == 64) {
        Actor.practiceMade++;
      }
      if (!freeThrow && gameMode <= 4) {
        GameCanvas.addPlayerStat(shooter, 2, 1);
        if (points == 3) {
          GameCanvas.addPlayerStat(shooter, 13, 1);
        }
        if (assistFrom >= 0 && assistFrom != shooter && actors[assistFrom].teamA == a.teamA) {
          GameCanvas.addPlayerStat(assistFrom, 4, 1);
        }
        GameCanvas.adjustBar(a.teamA, points * 8);
      }
      assistFrom = -1;
      if (freeThrow && !lastFreeThrow) {
        nextFreeThrow();
      } else if (GameCanvas.gameMode <= 4) {
        pivot = shooter;
        GameCanvas.scheduleCommand(shooter, 26, 3);
        if (!buzzer) {
          GameCanvas.scheduleCommand(shooter, 11, 45);
        }
      }
    } else if (freeThrow && !lastFreeThrow) {
      flags = 8192;
      mode = DEAD;
      velX = posX < 0x10000 ? 200 : -200;
      velY = randomInt(-100, 100);
      velZ = -400;
      nextFreeThrow();
    } else {
      bounceOff();
      if (GameCanvas.gameMode <= 4 && !buzzer) {
        GameCanvas.scheduleCommand(shooter, 18, 2);
      }
    }
    if (buzzer) {
      GameCanvas.endPeriod();
    }
  }

  private void bounceOff() {
    flags = 8;
    mode = LOOSE;
    loose = true;
    stateTimer = 0;
    int dir = posX < 0x10000 ? 1 : -1;
    velX = dir * randomInt(300, 800);
    velY = randomInt(-500, 500);
    velZ = -randomInt(600, 1100);
  }

  /** A blocked shot: the ball drops loose and the shooter gets no points. */
  void deflect() {
    if (mode != SHOT) {
      return;
    }
    resolved = true;
    bounceOff();
    flags = 8 | 4;
    velX = -velX / 2;
    if (GameCanvas.gameMode <= 4) {
      GameCanvas.scheduleCommand(shooter, 18, 2);
    }
  }

  /** Next free throw of the sequence; the mode-64 shoot-out ends after five with closing prompt 92 or 93. */
  private void nextFreeThrow() {
    if (GameCanvas.gameMode == 64) {
      if (Actor.practiceShots >= 5) {
        // 91 is the opening prompt; the closing one says how it went, from the start of its text.
        GameCanvas.actors[0].scriptState = Actor.practiceMade >= 3 ? 92 : 93;
        GameCanvas.resetPagedText();
        return;
      }
      GameCanvas.scheduleCommand(shooter, 10, 40);
      if (Actor.freeThrowStep == 1) {
        GameCanvas.scheduleCommand(shooter, 10, 43);
      }
      return;
    }
    GameCanvas.scheduleCommand(shooter, 10, 40);
  }

  private void updateLoose(Actor[] actors) {
    boolean out = posX < COURT_LEFT || posX > COURT_RIGHT || posY < COURT_TOP || posY > COURT_BOTTOM;
    // Once the clock has run out the period's end is under way: no sideline restart to undo it.
    if (out && GameCanvas.gameMode <= 4 && GameCanvas.deadlineMillis > 0L) {
      mode = DEAD;
      flags = 8192;
      int toucher = lastHolder >= 0 ? lastHolder : shooter;
      GameCanvas.addPlayerStat(toucher, 7, 1);
      GameCanvas.scheduleCommand(toucher, 3, 2);
      return;
    }
    if (out) {
      velX = -velX;
      velY = -velY;
      posX = Math.max(COURT_LEFT, Math.min(COURT_RIGHT, posX));
      posY = Math.max(COURT_TOP, Math.min(COURT_BOTTOM, posY));
    }
    if (stateTimer < 4 || posZ < -(52 << 8) || GameCanvas.gameMode == 8 || GameCanvas.gameMode == 16) {
      return;
    }
    int best = -1;
    int bestDist = stateTimer > 120 ? 10000 : 10;
    for (int i = 0; i < 10; i++) {
      Actor a = actors[i];
      if (a.state == -1 || !a.controllable || a.posX < -64000) {
        continue;
      }
      int d = pixelDistance(a.posX, a.posY, posX, posY);
      if (a.state == 12) {
        d -= 2;
      }
      if (d < bestDist) {
        bestDist = d;
        best = i;
      }
    }
    if (best >= 0) {
      if (hasFlag(8)) {
        GameCanvas.addPlayerStat(best, 3, 1);
      }
      startCatch(best);
    }
  }

  private void updateJump(Actor[] actors) {
    flightTick++;
    if (flightTick < 14) {
      posZ -= 5 << 8;
    } else if (flightTick < 24) {
      posZ += 3 << 8;
    } else {
      int a = nearestPlayer(true, -1, false);
      int b = nearestPlayer(false, -1, false);
      int winner = randomInt(0, 100) < 50 + (actors[a].rating(Actor.R_REBOUND) - actors[b].rating(Actor.R_REBOUND)) / 2 ? a : b;
      int mate = actors[winner].nearestMate();
      flags = 0;
      passer = winner;
      lastHolder = winner;
      setMark(2);
      setTarget(mate, 0);
      arc = 10;
    }
  }

  /** Tosses the ball up at the centre spot; the nearest player of each side jumps for it. */
  void startJumpBall() {
    setMark(0);
    holder = -1;
    lastHolder = -1;
    mode = JUMP;
    flightTick = 0;
    posX = 0x10000;
    posY = 40832;
    posZ = -(40 << 8);
    velX = 0;
    velY = 0;
  }

  /** The ball in the instant replay: its ring is ballReplay (130 frames, six shorts each). */
  public void draw(Graphics g, boolean advance) {
    short[] ring = GameCanvas.ballReplay;
    if (ring == null || this != GameCanvas.gameBall) {
      super.draw(g, advance);
    } else if (GameCanvas.replayActive) {
      int[] live = replayed(ring, GameCanvas.replayPlayIndex * 6);
      super.draw(g, false);
      restore(live);
    } else {
      recordForReplay();
      super.draw(g, advance);
    }
  }

  /** Keeps the ball's look for the replay; update() does it too, for frames a transition covers. */
  private void recordForReplay() {
    short[] ring = GameCanvas.ballReplay;
    if (GameCanvas.replayRecording && ring != null && this == GameCanvas.gameBall) {
      record(ring, GameCanvas.replayWriteIndex * 6);
    }
  }

  public void drawBase(Graphics g) {
    short[] ring = GameCanvas.ballReplay;
    if (GameCanvas.replayActive && ring != null && this == GameCanvas.gameBall) {
      int[] live = replayed(ring, GameCanvas.replayPlayIndex * 6);
      drawShadow(g);
      restore(live);
    } else {
      drawShadow(g);
    }
  }

  private void drawShadow(Graphics g) {
    if (posX < -64000) {
      return;
    }
    int x = toScreenX(posX);
    int y = toScreenY(posY);
    if (x < -8 || x > 328) {
      return;
    }
    g.setColor(0x202020);
    g.fillArc(x - 4, y - 1, 8, 3, 0, 360);
  }

  public boolean hasFlag(int mask) {
    return (flags & mask) != 0;
  }

  /** True while the ball is loose (rebound or deflection) rather than passed. */
  public boolean isLooseBall() {
    return loose && (mode == LOOSE || mode == CATCH);
  }

  /** True while the ball is being caught at the end of a pass. */
  public boolean isCatchingPass() {
    return mode == CATCH && !loose;
  }

  /** True once the last shot has been resolved. */
  public boolean isFinished() {
    return resolved;
  }

  public boolean isHeld() {
    return holder >= 0;
  }

  public void setMark(int m) {
    if (m == 0) {
      if (mode == CATCH && timer > 0 && passer >= 0) {
        assistFrom = passer;
        assistTicks = 90;
        timer = 0;
      }
      flags = 0;
      mode = IDLE;
      loose = false;
      resolved = false;
      freeThrow = false;
      stateTimer = 0;
      velZ = 0;
      return;
    }
    flags |= m;
    if ((m & 1) != 0) {
      mode = HELD;
      inputState = 1;
    }
  }

  /** Starts a pass to actors[receiver]; type 2 is the lob that follows animation 134. */
  public void setTarget(int receiver, int type) {
    if (holder >= 0) {
      lastHolder = holder;
    }
    passer = lastHolder;
    holder = -1;
    this.receiver = receiver;
    mode = PASS;
    loose = false;
    fromX = posX;
    fromY = posY;
    fromZ = posZ;
    toZ = -(28 << 8);
    Actor r = GameCanvas.actors[receiver];
    toX = r.posX;
    toY = r.posY;
    int d = pixelDistance(fromX, fromY, toX, toY);
    flightTime = Math.max(5, d / 9);
    arc = type == 2 ? 40 : hasFlag(16) ? 14 : 6 + d / 30;
    if (type == 2) {
      flightTime += 8;
    }
    flightTick = 0;
    stateTimer = 0;
  }

  /** Starts a shot by the last holder; target is Actor.shotTarget() (bit 0 right hoop, bit 1 free throw). */
  public void setTarget(int target) {
    Actor[] actors = GameCanvas.actors;
    if (holder >= 0) {
      lastHolder = holder;
    }
    shooter = lastHolder >= 0 ? lastHolder : 0;
    holder = -1;
    Actor a = actors[shooter];
    mode = SHOT;
    loose = false;
    resolved = false;
    freeThrow = (target & 2) != 0;
    lastFreeThrow = freeThrow && Actor.freeThrowStep != 2 && GameCanvas.gameMode != 64;
    fromX = posX;
    fromY = posY;
    fromZ = posZ - (10 << 8);
    toX = (target & 1) == 0 ? HOOP_LEFT_X : HOOP_RIGHT_X;
    toY = HOOP_Y;
    toZ = RIM_Z;
    int d = pixelDistance(a.posX, a.posY, toX, toY);
    points = freeThrow ? 1 : d > Actor.THREE_POINT ? 3 : 2;
    made = randomInt(0, 100) < a.shotChance;
    flightTime = 14 + d / 10;
    arc = 30 + d / 5;
    flightTick = 0;
    stateTimer = 0;
    if (!freeThrow && GameCanvas.gameMode <= 4) {
      GameCanvas.addPlayerStat(shooter, 1, 1);
      if (points == 3) {
        GameCanvas.addPlayerStat(shooter, 12, 1);
      }
    } else if (lastFreeThrow) {
      GameCanvas.scheduleCommand(shooter, 10, 1);
    }
  }
}
