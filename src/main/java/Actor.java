import javax.microedition.lcdui.Graphics;

/**
 * A player on the court. stateFlags: the low half is the side with the ball, the high half the
 * defence; 2 and 0x20000 mark the player the human controls (always on team A), 4 and 0x40000
 * the others. state is the behaviour (see update()); scriptState/scriptTimer drive the walk-on,
 * the mini-games and the intro captions.
 */
public class Actor extends MathUtil {
  static final int SHAPE_DEFAULT = 0;

  static final int R_SPEED = 0;
  static final int R_SHOOT = 1;
  static final int R_THREE = 2;
  static final int R_DEFENSE = 4;
  static final int R_REBOUND = 5;
  static final int R_DUNK = 6;
  static final int R_STAMINA = 7;

  /** Distance to the rim, in pixels, beyond which a basket counts three. */
  static final int THREE_POINT = 118;
  /** Walking speed at speed 100, in 1/256 px per tick. */
  static final int WALK = 640;

  static final int KEY_UP = 1 | 1024;
  static final int KEY_DOWN = 2 | 65536;
  static final int KEY_LEFT = 4 | 4096;
  static final int KEY_RIGHT = 8 | 16384;
  static final int KEY_PASS = 8208;
  static final int KEY_SHOOT = 256;

  static int maxEnergy = 100;
  static int[] energyTable = { 100, 110, 120, 130, 140, 150, 160, 170 };
  static int[] scaleTable = { 80, 90, 100, 110, 120 };
  static int[] seatsA = { 0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 20, 21, 22, 23, 24, 30, 31, 32, 33, 34 };
  static int[] seatsB = { 5, 6, 7, 8, 9, 15, 16, 17, 18, 19, 25, 26, 27, 28, 29, 35, 36, 37, 38, 39 };
  static int[] goalTargets = { 10, 12, 14, 16, 18, 20, 22, 24, 26, 28 };
  static int[] thresholds = { 10, 12, 14, 16, 18, 20, 22, 24, 26, 28 };
  static int[] nameIdsA = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
  static int[] nameIdsB = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

  static int focusSeat;
  static int seatSelected;
  static int lockSeat;
  static int targetSeat;
  static int seatTarget;
  static int roundMode;
  static int bonusPoints;
  static int lastIndex;
  static boolean dirty;
  static boolean hidden;
  static boolean pendingRefresh;

  /** Forced pass receiver, or -1. */
  static int lockedTarget = -1;
  static int cursorX;
  static int hoverIndex;
  static int charIndex;
  static boolean bRequest;
  /** Free-throw sequence step: -1 before it, 2 and 1 while shooting, 0 after. */
  static int freeThrowStep = -1;

  static boolean inputEnabled = true;
  static boolean needsRedraw;

  static boolean shotMeterActive;
  static int shotMeterType;
  static int chargeLevel;
  static int timingFrame;
  static int eventFlags;
  static boolean holdPlayers;

  static int eventCode = -1;
  static int eventTime;
  static boolean showWarning;
  static boolean showCallout;
  static int calloutTarget = -1;
  static int totalTime = 1;
  static int level;
  static int[] stats = new int[16];
  static int panelHeight;
  static int phase;
  static boolean scoreMarkerMode;

  static int[] scores = new int[12];
  static int duelSpot;
  static int timeLimit;
  static int cycle;
  static int score;
  static byte[] slotFlags = new byte[16];
  static boolean firstTurn;

  static int ruleFlags;
  static int setPieceStep;
  static int setPieceTimer;
  static boolean setPieceDone;

  /** Ticks the whole walk-on group has been standing at its targets. */
  static int groupWait;
  /** Free throws taken in the mode-64 mini-game, and how many went in. */
  static int practiceShots;
  static int practiceMade;

  int state;
  int scriptState;
  int scriptTimer;
  int stateFlags;
  boolean hasBall;
  boolean teamA;
  boolean attackLeft;
  int energy = 100;
  int rosterIndex;
  int position;
  int zone = -1;
  int homeSlot;
  int leaderSlot = -1;
  int lockSlot = -1;
  int pairSlot = -1;
  int partner = -1;
  int targetX;
  int targetY;
  int speed = 100;
  boolean atTarget;
  boolean idle;
  int markTarget = -1;
  int partnerIndex;
  long laneTimer = 3500;
  int aimX;
  int role;
  int aiMode;
  int heading;
  int animMode;
  int animTimer;
  int ammo;
  int emote = -1;
  int linkSlot = -1;
  boolean locked;
  boolean snapped;
  boolean engaged;
  int elapsed;
  int headIndex;
  int skinRow;
  int palette;
  int basePalette;
  int radius;
  int shapeKind;
  int scale;

  /** Ratings 0..99 from card bytes 5..12. */
  int[] ratings = { 50, 50, 50, 50, 50, 50, 50, 50 };
  /** Chance in percent that the shot being released goes in; read by the ball. */
  int shotChance = 50;
  int ticks;
  int holdTicks;
  int shotDelay = 60;
  int cooldown;
  int pose;
  int poseTimer;
  int velZ;
  boolean freeThrowShot;
  boolean meterStarted;
  boolean shotReleased;

  public Actor(int spriteIndex, int anim) {
    super(spriteIndex, anim);
  }

  int palette() {
    return id >= 100 ? (id == 100 ? 0 : 1) : (teamA ? 0 : 1);
  }

  int variant() {
    return rosterIndex;
  }

  int rating(int which) {
    return ratings[which];
  }

  /**
   * The players of the match take part in the instant replay: GameCanvas records the camera and
   * the hoops into its ring, the players keep theirs in playerReplay (130 frames of ten players,
   * five shorts each). Recorded at the write index replayWriteIndex, played back at replayPlayIndex; the
   * player itself stays where play left it.
   */
  public void draw(Graphics g, boolean advance) {
    short[] ring = GameCanvas.playerReplay;
    Actor[] actors = GameCanvas.actors;
    if (ring == null || actors == null || id < 0 || id > 9 || actors[id] != this) {
      super.draw(g, advance);
    } else if (GameCanvas.replayActive) {
      int[] live = replayed(ring, (GameCanvas.replayPlayIndex * 10 + id) * 5);
      super.draw(g, false);
      restore(live);
    } else {
      recordForReplay();
      super.draw(g, advance);
    }
  }

  /** Keeps this tick's look for the replay; update() does it too, for frames a transition covers. */
  void recordForReplay() {
    short[] ring = GameCanvas.playerReplay;
    if (GameCanvas.replayRecording && ring != null && id >= 0 && id <= 9 && GameCanvas.actors[id] == this) {
      record(ring, (GameCanvas.replayWriteIndex * 10 + id) * 5);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Per-tick behaviour

  public void update() {
    Actor[] actors = GameCanvas.actors;
    Overlay ball = GameCanvas.gameBall;
    if (GameCanvas.replayActive) {
      // Instant replay: play holds still while draw() shows the recorded frames.
      return;
    }
    if (teamA && (stateFlags == 2 || stateFlags == 0x20000)) {
      GameCanvas.activeEntity = id;
    }
    ticks++;
    if (cooldown > 0) {
      cooldown--;
    }
    if (poseTimer > 0 && --poseTimer == 0) {
      pose = 0;
    }
    if (emote > 0) {
      playOnce(emote, hasBall ? 1 : 0, -1);
      emote = -1;
    }
    int oldX = posX;
    int oldY = posY;
    if (GameCanvas.gameMode != 64 && practiceShots != 0) {
      // Back from the shoot-out, whose free-throw cycle never reaches step 0.
      practiceShots = 0;
      practiceMade = 0;
      freeThrowStep = -1;
    }
    if (GameCanvas.gameMode != 32 && eventCode != -1) {
      // Back from the tutorial, left while its timed-pass marker showed.
      eventCode = -1;
    }
    if (GameCanvas.gameMode == 64 && state == -1 && hasBall) {
      // The half-time shoot-out hands the ball to a shooter still frozen by the period's end.
      setState(0);
    }
    if (GameCanvas.gameMode == 32 && actors != null && ball != null) {
      tutorial(actors, ball);
    } else if (state == -1 || !controllable && GameCanvas.gameMode != 16 || actors == null || ball == null) {
      // The contest tutorial's freeze (controllable false) must not stop the duel itself.
      stand();
    } else if (state == 3) {
      shooting();
    } else if (GameCanvas.gameMode == 8) {
      drill(ball);
    } else if (GameCanvas.gameMode == 16) {
      duel(actors, ball);
    } else {
      switch (state) {
        case 36:
          walkOn(actors, ball);
          break;
        case 35:
          introWalk();
          break;
        case 19:
          if (moveToward(targetX, targetY, speed, 1, false) == 0) {
            atTarget = true;
            faceAttack();
          }
          break;
        case 10:
          inbound(actors);
          break;
        case 11:
        case 15:
          receive(ball);
          break;
        case 12:
          chaseRebound(ball);
          break;
        case 7:
          stand();
          if (ticks > 8) {
            setState(0);
          }
          break;
        case 28:
          if (human() && !holdPlayers) {
            play(actors, ball);
          } else {
            stand();
          }
          break;
        default:
          play(actors, ball);
          break;
      }
    }
    updateJumpHeight();
    idle = posX == oldX && posY == oldY && posZ == 0;
    updateLane(actors, ball);
    updateEnergy();
    chooseAnimation();
    recordForReplay();
  }

  boolean human() {
    if (GameCanvas.gameMode == 32) {
      // In the basic tutorial the human always plays actor 0.
      return id == 0 && inputEnabled;
    }
    return teamA && (stateFlags == 2 || stateFlags == 0x20000) && inputEnabled;
  }

  boolean offense() {
    return (stateFlags & 0xffff) != 0;
  }

  int hoopX() {
    if (GameCanvas.gameMode == 8) {
      return Overlay.HOOP_LEFT_X;
    }
    if (GameCanvas.gameMode == 32) {
      return teamA ? Overlay.HOOP_RIGHT_X : Overlay.HOOP_LEFT_X;
    }
    if (GameCanvas.gameMode == 16) {
      // The duel's stations face the right-hand hoop (the station marker is drawn at x 376).
      return Overlay.HOOP_RIGHT_X;
    }
    return attackLeft ? Overlay.HOOP_RIGHT_X : Overlay.HOOP_LEFT_X;
  }

  void stand() {
    velX = 0;
    velY = 0;
  }

  void faceAttack() {
    facing = hoopX() < posX ? 1 : 0;
  }

  void updateJumpHeight() {
    if (posZ < 0 || velZ < 0) {
      velZ += 80;
      posZ += velZ;
      if (posZ >= 0) {
        posZ = 0;
        velZ = 0;
      }
    }
  }

  void jump(int strength) {
    if (posZ == 0) {
      velZ = -strength;
      posZ = velZ;
    }
  }

  void updateEnergy() {
    if (GameCanvas.replayActive || id > 9) {
      return;
    }
    int moved = Math.abs(velX) + Math.abs(velY);
    if (moved > WALK && ticks % (12 + rating(R_STAMINA) / 8) == 0 && energy > 0) {
      energy--;
    }
    if (energy > maxEnergy) {
      energy = maxEnergy;
    }
  }

  /** Three-second count: only an attacker standing in the lane of the hoop he attacks. */
  void updateLane(Actor[] actors, Overlay ball) {
    if (GameCanvas.gameMode > 4 || state == -1) {
      laneTimer = 3500;
      return;
    }
    boolean ours = ball.holder >= 0 && actors[ball.holder].teamA == teamA;
    if (offense() && ours && inLane()) {
      laneTimer -= GameCanvas.elapsedMs;
    } else {
      laneTimer = 3500;
    }
  }

  boolean inLane() {
    return Math.abs(posX - hoopX()) < (60 << 8) && Math.abs(posY - Overlay.HOOP_Y) < (20 << 8);
  }

  void chooseAnimation() {
    if (nextAnim >= 0 || state == 35 || state == -1 && anim >= 178 && anim <= 181 || anim == 134 && hasBall) {
      return;
    }
    int want = guarding ? 155 : hasBall ? 1 : 0;
    if (state == 10 && hasBall) {
      want = 46;
    }
    if (anim != want) {
      setAnimation(want, facing);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // States

  void walkOn(Actor[] actors, Overlay ball) {
    if (moveToward(targetX, targetY, speed, 1, false) == 0) {
      atTarget = true;
      faceAttack();
    }
    if (!leaderOf(actors, 36)) {
      return;
    }
    for (int i = 0; i < 10; i++) {
      if (actors[i].state == 36 && !actors[i].atTarget) {
        groupWait = 0;
        return;
      }
    }
    groupWait++;
    if (scriptState == 301 && groupWait > 10) {
      for (int i = 0; i < 10; i++) {
        if (actors[i].state == 36) {
          actors[i].scriptState = 305;
        }
      }
      groupWait = 0;
    } else if (scriptState == 303 && groupWait > 15) {
      groupWait = 0;
      int inbounder = ball.holder >= 0 ? ball.holder : 0;
      setGroupScript(actors, 304);
      // Command 0 starts play (clock, camera, input); 13 then hands the ball to the inbounder.
      startPlay();
      GameCanvas.scheduleCommand(inbounder, 13, 2);
    } else if ((scriptState == 305 && groupWait > 60) || (scriptState == 302 && groupWait > 15)) {
      groupWait = 0;
      setGroupScript(actors, 304);
      startPlay();
      ball.startJumpBall();
    }
  }

  /**
   * A period's play starts (command 0). The human's player takes the keys again: the teardown
   * after the last match or contest turned them off, and only a contest or tutorial turns them
   * back on as it enters play. A tutorial's hold on the players ends too.
   */
  static void startPlay() {
    inputEnabled = true;
    holdPlayers = false;
    GameCanvas.scheduleCommand(0, 0, 1);
  }

  static void setGroupScript(Actor[] actors, int value) {
    for (int i = 0; i < 10; i++) {
      if (actors[i].state == 36) {
        actors[i].scriptState = value;
      }
    }
  }

  /** True for the lowest-numbered actor in the given state, which runs the group checks. */
  boolean leaderOf(Actor[] actors, int s) {
    for (int i = 0; i < id && i < 10; i++) {
      if (actors[i].state == s) {
        return false;
      }
    }
    return true;
  }

  /** After the team introduction the players walk to the jump-ball spots. */
  void introWalk() {
    if (GameCanvas.teamIntroPending) {
      moveToward(targetX, targetY, speed, 1, false);
      return;
    }
    int[] c = GameCanvas.jumpBallCoords;
    int i = GameCanvas.flipped ? id : id < 5 ? id + 5 : id - 5;
    targetX = c[i << 1];
    targetY = c[(i << 1) + 1];
    setState(36);
    scriptState = 301;
  }

  void inbound(Actor[] actors) {
    stand();
    faceCourt();
    if (!hasBall) {
      // Command 14 leaves the inbounder in state 10 once the ball is gone.
      if (ticks > 12 || GameCanvas.gameBall.holder != id) {
        setState(0);
      }
      return;
    }
    if (GameCanvas.transitionType == 0) {
      // A sideline restart (command 3, also after a call) begins with beginTransition(0), which
      // makes play unpausable and has no closing frame to undo it: the ball back in hand does.
      GameCanvas.pauseAllowed = true;
    }
    if (ticks < 12) {
      return;
    }
    boolean ready = ticks > 70;
    if (!ready) {
      ready = true;
      for (int i = 0; i < 10; i++) {
        if (i != id && actors[i].state == 19 && !actors[i].atTarget) {
          ready = false;
        }
      }
    }
    if (human()) {
      if (GameCanvas.isKeyPressed(KEY_PASS) || ticks > 160) {
        partnerIndex = choosePartner(actors, true);
        GameCanvas.releaseSelectKeys();
        sendEvent(14, 1);
        cooldown = 10;
      }
    } else if (ready && ticks > 25 && cooldown == 0) {
      partnerIndex = choosePartner(actors, false);
      sendEvent(14, 1);
      cooldown = 10;
    }
  }

  void faceCourt() {
    facing = posX > 0x10000 ? 1 : 0;
  }

  void receive(Overlay ball) {
    if (hasBall) {
      setState(0);
      return;
    }
    if (ball.mode == Overlay.PASS && ball.receiver == id) {
      int dx = ball.posX - posX;
      int dy = ball.posY - posY;
      if (Math.abs(dx) + Math.abs(dy) < (60 << 8)) {
        moveToward(ball.posX, ball.posY, speed, 1, false);
      } else {
        stand();
      }
      facing = dx < 0 ? 1 : 0;
    } else if (ball.mode != Overlay.CATCH && ticks > 20) {
      setState(0);
    } else {
      stand();
    }
  }

  void chaseRebound(Overlay ball) {
    if (hasBall) {
      setState(0);
      return;
    }
    if (human() && moveByKeys()) {
      return;
    }
    if (ball.mode == Overlay.LOOSE || ball.mode == Overlay.SHOT) {
      moveToward(ball.posX, ball.posY, speed, 1, true);
    } else if (ball.mode != Overlay.CATCH) {
      setState(0);
    }
    if (ticks > 150) {
      setState(0);
    }
  }

  void shooting() {
    stand();
    if (hasBall && shotReleased) {
      // The release was refused (no longer on offence): give up the shot.
      if (ticks > 30) {
        if (shotMeterActive || meterStarted) {
          GameCanvas.setShotMeterMode(0);
        }
        setState(GameCanvas.gameMode == 8 ? 32 : GameCanvas.gameMode == 16 ? 33 : 0);
      }
    } else if (hasBall) {
      if (freeThrowShot) {
        releaseShot();
        return;
      }
      if (human() && meterStarted) {
        chargeLevel = Math.min(99, chargeLevel + 2);
        timingFrame = GameCanvas.meterFill;
        if (GameCanvas.meterResult != 0 || ticks > 40) {
          releaseShot();
        }
      } else if (ticks >= 7) {
        releaseShot();
      }
    } else if (ticks > 12 && posZ == 0) {
      if (shotMeterActive || meterStarted) {
        GameCanvas.setShotMeterMode(0);
      }
      meterStarted = false;
      engaged = false;
      freeThrowShot = false;
      int mode = GameCanvas.gameMode;
      setState(mode == 8 ? 32 : mode == 16 ? 33 : 0);
    }
  }

  /** Lets the shot go: command 4 in a match, directly on the ball in the duel. */
  void releaseShot() {
    shotChance = computeShotChance();
    ticks = 0;
    shotReleased = true;
    if (GameCanvas.gameMode == 16) {
      Overlay ball = GameCanvas.gameBall;
      hasBall = false;
      ball.setMark(0);
      ball.setMark(4);
      ball.setTarget(shotTarget());
    } else {
      sendEvent(4, 1);
    }
  }

  /** Normal play: human input for the controlled player, AI for everyone else. */
  void play(Actor[] actors, Overlay ball) {
    if (freeThrowPhase()) {
      freeThrow(ball);
      return;
    }
    if (pose == 4 && !offense() && ball.holder >= 0) {
      guard(actors, ball, actors[ball.holder], 8);
      return;
    }
    if (human()) {
      playHuman(actors, ball);
      return;
    }
    if (ball.mode == Overlay.LOOSE && nearestToBall(actors, ball)) {
      moveToward(ball.posX, ball.posY, speed, 1, true);
      return;
    }
    if (hasBall && offense()) {
      cpuWithBall(actors, ball);
    } else if (offense()) {
      cpuOffBall(actors);
    } else {
      cpuDefense(actors, ball);
    }
  }

  boolean freeThrowPhase() {
    return (freeThrowStep == 1 || freeThrowStep == 2) && GameCanvas.gameMode != 8 && GameCanvas.gameMode != 16;
  }

  boolean nearestToBall(Actor[] actors, Overlay ball) {
    int mine = pixelDistance(posX, posY, ball.posX, ball.posY);
    int first = teamA ? 0 : 5;
    for (int i = first; i < first + 5; i++) {
      if (i != id && actors[i].state != -1 && pixelDistance(actors[i].posX, actors[i].posY, ball.posX, ball.posY) < mine) {
        return false;
      }
    }
    return true;
  }

  void freeThrow(Overlay ball) {
    stand();
    if (!hasBall || GameCanvas.freeThrowShooter != id && GameCanvas.gameMode != 64) {
      return;
    }
    faceAttack();
    if (GameCanvas.gameMode == 64) {
      // Case 10 puts the shooter on the line with the opening prompt (91, string 258). Its
      // confirm starts the shooting; it shows once, so the later placings drop it at once. The
      // closing prompts 92 and 93 stay until their confirm ends the shoot-out.
      if (scriptState == 91 && practiceShots < 5
          && (practiceShots > 0 || GameCanvas.pagedTextDone && GameCanvas.isKeyPressed(KEY_PASS))) {
        scriptState = 0;
        ticks = 0;
      }
      if (scriptState != 0) {
        return;
      }
    }
    if (human()) {
      if (!meterStarted) {
        if (ticks > 5 && GameCanvas.isKeyHeld(KEY_SHOOT)) {
          shotMeterType = 0;
          GameCanvas.setShotMeterMode(3);
          shotMeterActive = true;
          meterStarted = true;
          engaged = true;
          GameCanvas.meterFill = 0;
        }
        return;
      }
      if (GameCanvas.isKeyHeld(KEY_SHOOT) && GameCanvas.meterResult == 0) {
        if (GameCanvas.meterFill < 15) {
          GameCanvas.meterFill++;
        }
        return;
      }
      if (GameCanvas.meterResult == 0) {
        return;
      }
    } else if (ticks < 35) {
      return;
    }
    freeThrowShot = true;
    if (GameCanvas.gameMode == 64) {
      practiceShots++;
    }
    setState(3);
    ticks = 0;
  }

  void playHuman(Actor[] actors, Overlay ball) {
    boolean moved = moveByKeys();
    if (!moved) {
      stand();
    }
    if (cooldown > 0) {
      return;
    }
    if (hasBall && offense()) {
      holdTicks++;
      if (GameCanvas.isKeyPressed(KEY_SHOOT) || GameCanvas.isKeyHeld(KEY_SHOOT)) {
        startShot(true);
      } else if (GameCanvas.isKeyPressed(KEY_PASS)) {
        partnerIndex = choosePartner(actors, true);
        if (partnerIndex != id) {
          GameCanvas.releaseSelectKeys();
          sendEvent(2, 1);
          cooldown = 8;
        }
      }
    } else if (!offense()) {
      if (GameCanvas.isKeyPressed(KEY_PASS)) {
        GameCanvas.releaseSelectKeys();
        cooldown = 12;
        if (ball.holder >= 0 && pixelDistance(posX, posY, ball.posX, ball.posY) < 18) {
          trySteal(actors, ball, 18, 12);
        } else {
          switchDefender(actors, ball);
        }
      } else if (GameCanvas.isKeyPressed(KEY_SHOOT)) {
        cooldown = 12;
        jump(1400);
        if (ball.mode == Overlay.SHOT && ball.flightTick < 6
            && pixelDistance(posX, posY, ball.posX, ball.posY) < 20 && randomInt(0, 100) < 20 + rating(R_DEFENSE) / 5) {
          GameCanvas.addPlayerStat(id, 6, 1);
          ball.deflect();
        }
      }
    }
  }

  /** Moves the controlled player by the direction keys; false when none is held. */
  boolean moveByKeys() {
    int dx = 0;
    int dy = 0;
    if (GameCanvas.isKeyHeld(KEY_LEFT)) {
      dx--;
    }
    if (GameCanvas.isKeyHeld(KEY_RIGHT)) {
      dx++;
    }
    if (GameCanvas.isKeyHeld(KEY_UP)) {
      dy--;
    }
    if (GameCanvas.isKeyHeld(KEY_DOWN)) {
      dy++;
    }
    if (dx == 0 && dy == 0) {
      return false;
    }
    int v = stepLength(speed, 1, true);
    if (dx != 0 && dy != 0) {
      v = v * 181 >> 8;
    }
    velX = dx * v;
    velY = dy * v * 3 / 4;
    posX = Math.max(Overlay.COURT_LEFT, Math.min(Overlay.COURT_RIGHT, posX + velX));
    posY = Math.max(Overlay.COURT_TOP + 512, Math.min(Overlay.COURT_BOTTOM - 512, posY + velY));
    if (dx != 0) {
      facing = dx < 0 ? 1 : 0;
    }
    return true;
  }

  void startShot(boolean withMeter) {
    setState(3);
    holdTicks = 0;
    jump(1200);
    meterStarted = false;
    if (withMeter && GameCanvas.gameMode != 32) {
      GameCanvas.meterAnimOffset = 0;
      GameCanvas.powerFlag = false;
      shotMeterType = 1;
      GameCanvas.setShotMeterMode(1);
      shotMeterActive = true;
      meterStarted = true;
      chargeLevel = 0;
    }
  }

  int computeShotChance() {
    int d = pixelDistance(posX, posY, hoopX(), Overlay.HOOP_Y);
    int chance;
    if (freeThrowShot) {
      chance = 55 + rating(R_SHOOT) / 3;
      if (meterStarted) {
        chance = GameCanvas.meterResult == 1 ? 92 : 30;
      }
      return chance;
    }
    if (GameCanvas.gameMode == 32 && GameCanvas.subState == 10) {
      // The tutorial's alley-oop always goes in.
      return 100;
    }
    if (d < 30) {
      chance = 72 + rating(R_DUNK) / 5;
    } else if (d <= THREE_POINT) {
      chance = 64 - d / 6 + (rating(R_SHOOT) - 50) / 3;
    } else {
      chance = 46 - (d - THREE_POINT) / 3 + (rating(R_THREE) - 50) / 3;
    }
    Actor[] actors = GameCanvas.actors;
    int first = teamA ? 5 : 0;
    int close = 1000;
    for (int i = first; i < first + 5; i++) {
      if (actors[i].state != -1) {
        close = Math.min(close, pixelDistance(posX, posY, actors[i].posX, actors[i].posY));
      }
    }
    if (close < 16) {
      chance -= 10;
    } else if (close < 30) {
      chance -= 4;
    }
    if (meterStarted) {
      chance += GameCanvas.meterResult == 1 ? 18 : GameCanvas.meterResult == 2 ? -18 : 0;
    }
    boolean[] bars = GameCanvas.barFull;
    if (bars != null && bars[teamA ? 0 : 1]) {
      chance += 12;
    }
    chance -= (maxEnergy - energy) * 10 / Math.max(1, maxEnergy);
    return Math.max(3, Math.min(97, chance));
  }

  void cpuWithBall(Actor[] actors, Overlay ball) {
    holdTicks++;
    int hx = hoopX();
    int d = pixelDistance(posX, posY, hx, Overlay.HOOP_Y);
    int away = hx < 0x10000 ? 1 : -1;
    if (holdTicks == 1) {
      shotDelay = randomInt(40, 110);
      aimAt(hx + away * (randomInt(10, 100) << 8), Overlay.HOOP_Y + (randomInt(-50, 50) << 8));
    }
    if (holdTicks % 45 == 0) {
      aimAt(hx + away * (randomInt(10, 100) << 8), Overlay.HOOP_Y + (randomInt(-50, 50) << 8));
    }
    moveToward(targetX, targetY, speed, 1, false);
    boolean hurry = GameCanvas.clockRunning && GameCanvas.shotClockRunning && GameCanvas.shotClockSeconds <= 3
        || GameCanvas.deadlineMillis > 0 && GameCanvas.deadlineMillis < 3000;
    if (cooldown > 0) {
      return;
    }
    if (d < 26 || hurry) {
      startShot(false);
      return;
    }
    if (holdTicks < 12 || holdTicks % 10 != 0) {
      return;
    }
    // A decision every 10 ticks: shoot when close or when the shot clock runs down, else maybe pass.
    int shoot = d < 60 ? 30 : d < THREE_POINT ? 16 : d < THREE_POINT + 25 ? 8 : 0;
    if (GameCanvas.shotClockRunning && GameCanvas.shotClockSeconds < 14) {
      shoot += (14 - GameCanvas.shotClockSeconds) * 3;
    }
    if (holdTicks > shotDelay) {
      shoot += 10;
    }
    int r = randomInt(0, 100);
    if (r < shoot) {
      startShot(false);
    } else if (r < shoot + 16) {
      int p = choosePartner(actors, false);
      if (p != id) {
        partnerIndex = p;
        sendEvent(2, 1);
        cooldown = 8;
      }
    }
  }

  void aimAt(int x, int y) {
    targetX = Math.max(Overlay.COURT_LEFT + 2048, Math.min(Overlay.COURT_RIGHT - 2048, x));
    targetY = Math.max(Overlay.COURT_TOP + 2048, Math.min(Overlay.COURT_BOTTOM - 2048, y));
    atTarget = false;
  }

  void cpuOffBall(Actor[] actors) {
    if (ticks % 50 == 1 && GameCanvas.gameMode <= 4) {
      GameCanvas.moveUnit(id, -10, 10, -5, 5);
    }
    if (laneTimer < 1800) {
      int away = hoopX() < 0x10000 ? 1 : -1;
      aimAt(hoopX() + away * (80 << 8), posY);
    }
    if (moveToward(targetX, targetY, speed, 1, false) == 0) {
      atTarget = true;
      faceAttack();
    }
  }

  void cpuDefense(Actor[] actors, Overlay ball) {
    if (ball.holder >= 0 && actors[ball.holder].teamA != teamA && guardsHolder(actors, ball)) {
      guard(actors, ball, actors[ball.holder], 14);
      if (cooldown == 0 && pixelDistance(posX, posY, ball.posX, ball.posY) < 14 && ticks % 20 == 0) {
        cooldown = 30;
        trySteal(actors, ball, 5 + rating(R_DEFENSE) / 20, 3);
      }
      return;
    }
    int mark = partner >= 0 && partner < 10 ? partner : markTarget;
    if (mark >= 0 && mark < 10 && ticks % 10 == 0) {
      markTarget = mark;
      Actor m = actors[mark];
      int own = ownHoopX();
      aimAt(m.posX + (own - m.posX) / 6, m.posY + (Overlay.HOOP_Y - m.posY) / 6);
    } else if (ticks % 40 == 1 && GameCanvas.gameMode <= 4) {
      GameCanvas.moveUnit(id, -10, 10, -5, 5);
    }
    if (moveToward(targetX, targetY, speed, 1, false) == 0) {
      atTarget = true;
      facing = ball.posX < posX ? 1 : 0;
    }
  }

  int ownHoopX() {
    return hoopX() == Overlay.HOOP_LEFT_X ? Overlay.HOOP_RIGHT_X : Overlay.HOOP_LEFT_X;
  }

  /** True for the defender of this side nearest to the ball holder. */
  boolean guardsHolder(Actor[] actors, Overlay ball) {
    int mine = pixelDistance(posX, posY, ball.posX, ball.posY);
    int first = teamA ? 0 : 5;
    for (int i = first; i < first + 5; i++) {
      if (i != id && actors[i].state != -1 && !actors[i].human()
          && pixelDistance(actors[i].posX, actors[i].posY, ball.posX, ball.posY) < mine) {
        return false;
      }
    }
    return true;
  }

  void guard(Actor[] actors, Overlay ball, Actor holder, int gap) {
    int own = ownHoopX();
    int dx = own - holder.posX;
    int dy = Overlay.HOOP_Y - holder.posY;
    int len = Math.max(1, Math.abs(dx) + Math.abs(dy)) >> 8;
    aimAt(holder.posX + dx / len * gap, holder.posY + dy / len * gap);
    moveToward(targetX, targetY, speed, 1, true);
    facing = holder.posX < posX ? 1 : 0;
    markTarget = holder.id;
  }

  /** A steal attempt on the ball holder; a failed one may be a foul. */
  void trySteal(Actor[] actors, Overlay ball, int stealChance, int foulChance) {
    int r = randomInt(0, 100);
    int h = ball.holder;
    if (h < 0) {
      return;
    }
    if (r < stealChance) {
      GameCanvas.addPlayerStat(id, 5, 1);
      GameCanvas.addPlayerStat(h, 7, 1);
      ball.loose = true;
      ball.mode = Overlay.CATCH;
      ball.catchWait = 0;
      GameCanvas.scheduleCommand(id, 1, 1);
    } else if (r < stealChance + foulChance && GameCanvas.gameMode <= 4) {
      foul(h, 6);
    }
  }

  /** Calls a foul by this player on victim: rule event 4 (shooting), 5 or 6 (personal). */
  void foul(int victim, int event) {
    if (GameCanvas.pendingRuleEvent != -1 || GameCanvas.gameMode > 4 || GameCanvas.deadlineMillis <= 0L) {
      // No call once the period's clock has run out: its end is already on the way.
      return;
    }
    GameCanvas.pendingRuleEvent = event;
    GameCanvas.offenderSlot = id;
    GameCanvas.freeThrowShooter = victim;
    freeThrowStep = -1;
    sendEvent(30, 1);
  }

  /** Hands the human's defensive control to the team-mate nearest to the ball. */
  void switchDefender(Actor[] actors, Overlay ball) {
    int best = id;
    int bestDist = pixelDistance(posX, posY, ball.posX, ball.posY);
    for (int i = 0; i < 5; i++) {
      int d = pixelDistance(actors[i].posX, actors[i].posY, ball.posX, ball.posY);
      if (i != id && actors[i].state != -1 && d < bestDist) {
        bestDist = d;
        best = i;
      }
    }
    if (best != id) {
      stateFlags = 0x40000;
      actors[best].stateFlags = 0x20000;
      GameCanvas.activeEntity = best;
    }
  }

  /** A pass receiver: the key direction for the human, otherwise GameCanvas's choice. */
  int choosePartner(Actor[] actors, boolean byKeys) {
    int first = teamA ? 0 : 5;
    int best = -1;
    if (byKeys) {
      int dx = (GameCanvas.isKeyHeld(KEY_RIGHT) ? 1 : 0) - (GameCanvas.isKeyHeld(KEY_LEFT) ? 1 : 0);
      int dy = (GameCanvas.isKeyHeld(KEY_DOWN) ? 1 : 0) - (GameCanvas.isKeyHeld(KEY_UP) ? 1 : 0);
      if (dx != 0 || dy != 0) {
        int bestScore = Integer.MIN_VALUE;
        for (int i = first; i < first + 5; i++) {
          if (i == id || actors[i].state == -1) {
            continue;
          }
          int ox = (actors[i].posX - posX) >> 8;
          int oy = (actors[i].posY - posY) >> 8;
          int s = ox * dx + oy * dy - (Math.abs(ox * dy - oy * dx) >> 1);
          if (s > bestScore) {
            bestScore = s;
            best = i;
          }
        }
      }
    }
    if (best < 0) {
      int mode = GameCanvas.gameMode;
      best = mode <= 4 || mode == 32 ? GameCanvas.choosePassTarget(id, true) : -1;
    }
    if (best < first || best >= first + 5 || best == id || actors[best].state == -1) {
      best = nearestMate();
    }
    return best;
  }

  /** Nearest team-mate on court, or this player when there is none. */
  int nearestMate() {
    Actor[] actors = GameCanvas.actors;
    int first = teamA ? 0 : 5;
    int best = id;
    int bestDist = Integer.MAX_VALUE;
    for (int i = first; i < first + 5; i++) {
      if (i == id || actors[i].posX < -64000 || actors[i].state == -1 && GameCanvas.gameMode > 4) {
        continue;
      }
      int d = distanceSq(posX, posY, actors[i].posX, actors[i].posY);
      if (d < bestDist) {
        bestDist = d;
        best = i;
      }
    }
    return best;
  }

  // ---------------------------------------------------------------------------------------------
  // Mini-games

  /** Mode 8: shoot against the clock. 0 waits for the intro prompt, 99 shows the level, 100 counts down. */
  void drill(Overlay ball) {
    stand();
    if (id != 0) {
      return;
    }
    if (scriptState == 0) {
      if (GameCanvas.isKeyPressed(KEY_PASS)) {
        scriptState = 99;
        scriptTimer = 40;
      }
      return;
    }
    if (scriptState == 99 || scriptState == 100) {
      if (--scriptTimer <= 0) {
        if (scriptState == 99) {
          scriptState = 100;
          scriptTimer = 60;
        } else {
          scriptState = 101;
          scriptTimer = 0;
          GameCanvas.clockRunning = true;
        }
      }
      return;
    }
    if (scriptState >= 104) {
      scriptTimer = 0;
      return;
    }
    if (!hasBall && ball.holder < 0 && ball.stateTimer > 18 && ball.mode != Overlay.SHOT && ball.mode != Overlay.CATCH) {
      ball.mode = Overlay.CATCH;
      ball.catchWait = 0;
      GameCanvas.fadeLevel = 0;
      GameCanvas.scheduleCommand(id, 1, 1);
    }
    if (hasBall && human()) {
      moveByKeys();
      if (GameCanvas.isKeyPressed(KEY_SHOOT) || GameCanvas.isKeyHeld(KEY_SHOOT)) {
        startShot(true);
      }
    }
  }

  /**
   * Mode 16: a shooting duel from the five spots of selectCoords. Actor 5's 0 waits for the
   * intro prompt and 108 shows the two names; the shooter is in 109 (0) or shoots automatically
   * (5); 113 waits; actor 0 ends in 112 and counts scriptTimer up to 60.
   */
  void duel(Actor[] actors, Overlay ball) {
    stand();
    if (id == 5 && scriptState == 0) {
      if (GameCanvas.isKeyPressed(KEY_PASS)) {
        scriptState = 108;
        scriptTimer = 0;
        resetDuel(actors);
      }
      return;
    }
    if (id == 5 && scriptState == 108) {
      if (++scriptTimer > 50) {
        scriptState = 109;
        scriptTimer = 0;
        duelSpot = 0;
      }
      return;
    }
    if (id == 0 && scriptState == 114) {
      if (actors[5].scriptState == 113 || actors[5].scriptState == 0) {
        if (actors[5].scriptState == 0) {
          actors[5].scriptState = 113;
        }
        scriptState = 109;
        scriptTimer = 0;
        duelSpot = 0;
        resetDuel(actors);
      }
      return;
    }
    if (id == 0 && scriptState == 112) {
      if (scriptTimer < 60) {
        scriptTimer++;
      }
      return;
    }
    if (scriptState != 109) {
      return;
    }
    scriptTimer++;
    if (hasBall) {
      faceAttack();
      if (id == 0 && human()) {
        if (GameCanvas.isKeyPressed(KEY_SHOOT) || GameCanvas.isKeyHeld(KEY_SHOOT)) {
          startShot(id == 0);
        }
      } else if (scriptTimer > 40) {
        startShot(id == 0);
      }
      return;
    }
    if (ball.resolved && ball.mode != Overlay.SHOT && ball.stateTimer > 20) {
      int side = id == 0 ? 2 : 7;
      if (ball.made) {
        scores[side + duelSpot] += 1;
        scores[id == 0 ? 0 : 1] += 1;
      }
      ball.resolved = false;
      // The next shot starts: a failed release's stripes end, as a match's next play ends them.
      GameCanvas.fadeLevel = 0;
      if (duelSpot + 1 >= 5) {
        endDuelTurn(actors, ball);
        return;
      }
      duelSpot++;
      posX = GameCanvas.selectCoords[duelSpot << 1];
      posY = GameCanvas.selectCoords[(duelSpot << 1) + 1];
      giveBall(ball);
      scriptTimer = 0;
    }
  }

  static void resetDuel(Actor[] actors) {
    for (int i = 0; i < scores.length; i++) {
      scores[i] = 0;
    }
    actors[0].duelTurnDone = false;
    actors[5].duelTurnDone = false;
  }

  void endDuelTurn(Actor[] actors, Overlay ball) {
    Actor other = actors[5 - id];
    scriptState = 113;
    if (other.scriptState == 113 && other.duelTurnDone) {
      actors[0].setState(33);
      actors[0].scriptState = 112;
      actors[0].scriptTimer = 0;
      return;
    }
    duelTurnDone = true;
    duelSpot = 0;
    posX = -128000;
    posY = -128000;
    other.posX = GameCanvas.selectCoords[0];
    other.posY = GameCanvas.selectCoords[1];
    other.scriptState = 109;
    other.scriptTimer = 0;
    other.giveBall(ball);
  }

  boolean duelTurnDone;

  /** Actor 0 stands guard (animation 155) next to the rival with the ball in the tutorial. */
  boolean guarding;

  /**
   * Mode 32, the basic tutorial. GameCanvas.updateTutorial() runs the script (subState, confirmed)
   * and waits for what the players do; here actor 0 follows the keys where a step asks for it
   * and the others act the step out: 1 brings the ball up and passes it back, 5 takes the ball
   * to the left half after each shot, and actor 0 steals it back.
   */
  void tutorial(Actor[] actors, Overlay ball) {
    int step = GameCanvas.subState;
    boolean done = GameCanvas.confirmed;
    stand();
    guarding = false;
    if (id == 0) {
      if (!GameCanvas.cameraFollowsPlay) {
        // The camera follows the ball and its holder, as command 0 makes it do when a match's
        // play starts; the tutorial starts without that command, and its steps reach both hoops.
        GameCanvas.cameraFollowsPlay = true;
        GameCanvas.updateCamera(true);
      }
      eventCode = -1;
      if (step == 10) {
        // The timed pass: GameCanvas takes the key in frames 5-6 and 14-15, and while eventCode
        // is 0..4 it draws the marker over the player (sprite 4, animation 3, frame eventTime).
        timingFrame = ticks % 20;
        if (!done && (timingFrame >= 5 && timingFrame <= 6 || timingFrame >= 14 && timingFrame <= 15)) {
          eventCode = 0;
          eventTime = timingFrame;
        }
      }
    }
    if (state == 3) {
      shooting();
      return;
    }
    if (state == 19) {
      if (moveToward(targetX, targetY, speed, 1, false) == 0) {
        atTarget = true;
        faceAttack();
      }
      return;
    }
    if (state == 11 || state == 15) {
      receive(ball);
      return;
    }
    if (state == -1) {
      if (id == 1 && step == 1 && done) {
        setState(0);
      }
      return;
    }
    boolean loose = ball.mode != Overlay.SHOT && ball.mode != Overlay.PASS;
    if (id == 0) {
      Actor rival = actors[5];
      if (step == 3 && done && hasBall && cooldown == 0) {
        partnerIndex = 1;
        sendEvent(2, 1);
        setState(0);
        cooldown = 10;
      } else if ((step == 6 || step == 9) && done && !hasBall && rival.hasBall && cooldown == 0) {
        // The steal.
        GameCanvas.scheduleCommand(0, 1, 1);
        cooldown = 10;
      } else if (step == 7 && done && holdPlayers && rival.hasBall) {
        moveToward(rival.posX + (24 << 8), rival.posY, speed, 1, true);
      } else if (step != 10 && step != 11 && state != 19) {
        moveByKeys();
        if (step == 7 && !done && hasBall && GameCanvas.isKeyHeld(KEY_SHOOT)) {
          startShot(false);
        }
      }
      if ((step == 5 || step == 7) && rival.hasBall && pixelDistance(posX, posY, rival.posX, rival.posY) < 32) {
        guarding = true;
        facing = rival.posX < posX ? 1 : 0;
      }
    } else if (id == 1) {
      if (step == 2 && !done) {
        moveToward(0x11C00, 30000, speed, 1, false);
      } else if ((step == 4 && !done || step == 10) && hasBall && cooldown == 0) {
        faceAttack();
        startShot(false);
      }
    } else if (id == 5 && (step == 4 || step == 7) && done) {
      if (!hasBall && loose && cooldown == 0) {
        // The rival takes the ball after the shot and carries it to the left half.
        GameCanvas.scheduleCommand(5, 1, 1);
        cooldown = 10;
      } else if (hasBall && moveToward(48640, 38400, speed, 1, false) == 0 && state != 0) {
        setState(0);
      }
    }
  }

  void giveBall(Overlay ball) {
    ball.setMark(0);
    ball.setMark(1);
    ball.holder = id;
    ball.lastHolder = id;
    for (int i = 0; i < 10; i++) {
      GameCanvas.actors[i].hasBall = false;
    }
    hasBall = true;
  }

  // ---------------------------------------------------------------------------------------------
  // Members GameCanvas calls

  /** Enters state s (see update()). zone is left alone. */
  public void setState(int s) {
    if (state == 3 && s != 3 && (shotMeterActive || meterStarted) && GameCanvas.shotMeterMode != 0) {
      GameCanvas.setShotMeterMode(0);
    }
    if (s != 3) {
      meterStarted = false;
      engaged = false;
      freeThrowShot = false;
    }
    if (s == -1 && freeThrowStep == 0) {
      freeThrowStep = -1;
    }
    state = s;
    ticks = 0;
    holdTicks = 0;
    shotReleased = false;
    atTarget = false;
    if (s == -1 || s == 10) {
      velX = 0;
      velY = 0;
    }
  }

  /** Loads the 14-byte card: [0] position icon, [1..4] appearance, [5..12] ratings. */
  public void loadCard(byte[] card) {
    if (card == null || card.length < 13) {
      return;
    }
    for (int i = 0; i < 8; i++) {
      int v = card[5 + i] & 0xFF;
      ratings[i] = v > 99 ? 99 : v;
    }
    headIndex = (card[1] & 0xFF) % 3;
    skinRow = (card[2] & 0xFF) % 2;
    basePalette = (card[3] & 0xFF) % 2;
    palette = basePalette;
    speed = 100;
  }

  /** Substitution: this actor now plays roster entry e (team e/10, slot e%10). */
  public void attach(int rosterEntry) {
    int e = rosterEntry & 0xFF;
    rosterIndex = e % 10;
    byte[][][] board = GameCanvas.rosterCards;
    if (board != null && e / 10 < board.length && board[e / 10] != null) {
      loadCard(board[e / 10][e % 10]);
    }
    Actor[] pool = GameCanvas.rosterPlayers;
    if (pool != null && e < pool.length && pool[e] != null) {
      energy = pool[e].energy;
    }
  }

  /** Pose after a change of possession: 1..3 plain, 4 double-team the ball holder. */
  public void setPose(int p) {
    pose = p;
    poseTimer = p == 4 ? 60 : 10;
  }

  /** Catch animation. */
  public void onCatch(int a) {
    holdTicks = 0;
    cooldown = 4;
  }

  public void clearPose() {
    velX = 0;
    velY = 0;
    posZ = 0;
    velZ = 0;
    pose = 0;
    holdTicks = 0;
  }

  public void reset() {
    clearPose();
    atTarget = false;
  }

  public void resetFrame() {
    frame = 0;
    pose = 0;
    holdTicks = 0;
  }

  /** Shot target for the ball: bit 0 the right-hand hoop, bit 1 a free throw. */
  public int shotTarget() {
    return (hoopX() == Overlay.HOOP_LEFT_X ? 0 : 1) | (freeThrowShot ? 2 : 0);
  }

  /** The side's bar latched full or drained empty; the shot bonus reads barFull directly. */
  public void onBarChanged() {
    showCallout = teamA && GameCanvas.barFull != null && GameCanvas.barFull[0];
  }

  /** The tutorial forces the timed action: a pass by the holder. */
  public void forcePass() {
    if (hasBall) {
      partnerIndex = nearestMate();
      if (partnerIndex != id) {
        anim = 134;
        sendEvent(2, 1);
      }
    }
  }

  /** Steps towards (x, y); returns 0 once there, non-zero while still moving. */
  public int moveToward(int x, int y, int speed, int step, boolean run) {
    int dx = x - posX;
    int dy = y - posY;
    int len = Math.abs(dx) + Math.abs(dy);
    int max = stepLength(speed, step, run);
    if (len <= max) {
      velX = dx;
      velY = dy;
      posX = x;
      posY = y;
      return 0;
    }
    velX = (int) ((long) dx * max / len);
    velY = (int) ((long) dy * max / len);
    posX += velX;
    posY += velY;
    if (Math.abs(dx) > 512) {
      facing = dx < 0 ? 1 : 0;
    }
    return len;
  }

  int stepLength(int speed, int step, boolean run) {
    int v = WALK * Math.max(20, speed) / 100 * Math.max(1, step);
    v = v * (85 + rating(R_SPEED) * 3 / 10) / 100;
    if (id <= 9 && maxEnergy > 0) {
      v = v * (70 + 30 * Math.max(0, energy) / maxEnergy) / 100;
    }
    if (run) {
      v = v * 4 / 3;
    }
    return Math.max(64, v);
  }

  /** Intro spotlight: ground position (x, y) and height z in pixels. */
  public void placeAt(int x, int y, int z) {
    posX = x;
    posY = y;
    posZ = -(z << 8);
  }

  /** Next tick of the menu preview animation. */
  public void updateAnimation() {
    Sprite s = sheet();
    frame++;
    if (s != null && frame >= s.getFrameCount(anim)) {
      frame = 0;
    }
  }

  /** moveUnit changed the target. */
  public void updatePosition() {
    atTarget = false;
  }

  public void release() {
    zone = -1;
  }

  /** Worth of this team-mate as a receiver; rank 4 is the nearest. Always > 0 on court. */
  public int receiverValue(int rank) {
    if (state == -1) {
      return 0;
    }
    Actor[] actors = GameCanvas.actors;
    int first = teamA ? 5 : 0;
    int open = 1000;
    for (int i = first; i < first + 5; i++) {
      open = Math.min(open, pixelDistance(posX, posY, actors[i].posX, actors[i].posY));
    }
    int d = pixelDistance(posX, posY, hoopX(), Overlay.HOOP_Y);
    return 1 + rank * 6 + Math.min(open, 40) / 2 + Math.max(0, 160 - d) / 8 + randomInt(0, 6);
  }
}
