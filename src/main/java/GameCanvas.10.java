import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] defaultCounts = {2, 2, 2, 2, 2, 2};
    public static final int[] flags;
    public static final int[] cellOffsets;
    public static int cursorPos2;
    public static int scrollX;
    public static int countdown;
    static int columnCount;
    static int scrollLimit;
    static int menuCursor;
    static Actor[] actors;
    static MathUtil[] effectsA;
    static Overlay cursor;
    public static int cursorB;
    public static boolean flipped;
    static short[] counters;
    public static int playerSide;
    public static int difficulty2;
    static final int[] enemyCoords;
    static final int[] laneOffsets;
    static int gameMode;
    static int animTimerB;
    static boolean[] barFull;
    static boolean restartPending;
    public static int fadeLevel;
    static int comboCount;
    public static boolean clockRunning;
    public static int defaultCursor;
    public static int resultScore;
    public static int resultBonus;
    public static boolean cameraLocked;
    public static boolean replayShown;
    public static int lastCursor;
    public static int cursorAnchor;
    public static boolean acceptingInput;
    public static boolean bonusReady;
    public static int lastKey3;
    public static boolean alarmActive;
    public static boolean pastCenter;
    public static boolean barsEnabled;
    public static int alarmTimer;
    public static int levelIndex;
    public static int defaultSlot;
    public static int currentSlot;
    public static int holdTicks;
    public static int focusIndex;
    public static byte[] levelFlags;
    public static long deadlineMillis;
    static byte[] slotMarks;
    static int homeFlags;
    static int awayFlags;
    public static boolean cachedFlag;
    public static int borderMode;
    static boolean exitRequested;
    static byte[] saveData;
    static boolean cancelled;

    /**
     * Runs one game command for actor index, with command 0 to 32. Several commands re-enter this
     * method: 12 swaps flag halves, 13 restarts play around an actor, 15 resets all actors, 6 and
     * 32 are the fallbacks of 17, and 17 is the usual result of 11. Unlisted command values do
     * nothing. index must be 0-9 wherever it is used to read actors.
     */
    public static void dispatchCommand(int index, int command) {
        switch (command) {
            case 0: // '\0'
                playerSide = actors[index].friendly ? 0 : 1;
                for (int n = 0; n < 10; n++) {
                    // Kind 28 keeps its state, but every actor's animTimer is reset.
                    if (actors[n].kind != 28)
                        actors[n].setState(0);
                    actors[n].animTimer = -1;
                }
                applyLayout(0);
                acceptingInput = true;
                exitRequested = true;
                clockRunning = true;
                defaultCursor = resultScore = 0;
                break;

            case 1: // '\001'
                int other = 0;
                do {
                    if (other >= 10)
                        break;
                    if (other != index && actors[other].selected) {
                        actors[other].selected = false;
                        if (actors[other].kind == 25)
                            actors[other].setPose(1);
                        else {
                            actors[other].setState(0);
                            actors[other].setPose(actors[other].ammo > 0 ? 3 : 2);
                        }
                    }
                    other++;
                } while (true);
                actors[index].beginAnim(4);
                // animMode 3 is used when the cursor is flagged, 0 otherwise.
                actors[index].animMode = cursor.isFlagged() ? 3 : 0;
                if (cursor.isBusy() && cursor.secondary != -1 &&
                        actors[cursor.secondary].friendly == actors[index].friendly)
                    Overlay.timer = 10;
                cursor.setMark(0);
                cursor.setMark(1);
                cursor.primary = cursor.secondary = index;
                actors[index].selected = true;
                if (levelIndex == -1 && deadlineMillis > 0L) {
                    barsEnabled = true;
                    alarmActive = true;
                }
                cachedFlag = actors[index].facingLeft;
                // When the selected actor has no low-half flags, the halves are swapped first,
                // because the code below works on low-half flags.
                if ((actors[index].stateFlags & 0xffff) == 0) {
                    dispatchCommand(index, 12);
                    if (levelIndex == -1) {
                        alarmTimer = 24;
                        // pastCenter is true when the actor is still short of the center (0x10000)
                        // for its facing.
                        pastCenter = actors[index].facingLeft ? actors[index].posX > 0x10000 : actors[index].posX < 0x10000;
                    }
                    if (!actors[index].friendly) {
                        int holder = 0;
                        do {
                            if (holder >= 10)
                                break;
                            if (actors[holder].stateFlags == 0x20000)
                                actors[holder].stateFlags <<= 1;
                            holder++;
                        } while (true);
                        // Before findSlot picks the new high-half holder, any existing holder is
                        // demoted, so only one actor keeps 0x20000.
                        actors[actors[index].findSlot(true, -1, true)].stateFlags = 0x20000;
                    }
                }
                actors[index].aimX = -1;
                Actor.hoverIndex = 0;
                if (actors[index].friendly) {
                    int mate = 0;
                    do {
                        if (mate >= 10)
                            break;
                        // Only one friendly actor keeps flags of exactly 2. The previous one is
                        // demoted to 4 before index takes over.
                        if (actors[mate].friendly && actors[mate].stateFlags == 2)
                            actors[mate].stateFlags = 4;
                        mate++;
                    } while (true);
                    actors[index].stateFlags = 2;
                    Actor.charIndex = 0;
                    // Actors of the listed kinds, or of kind -1, keep their current state when
                    // selected.
                    if (actors[index].kind != -1 && actors[index].kind != 4 && actors[index].kind != 11 && actors[index].kind != 5 &&
                            actors[index].kind != 3 && actors[index].kind != 27 && actors[index].kind != 25 && actors[index].kind != 28)
                        actors[index].setState(0);
                    actors[index].partnerIndex = countVisible(index, true);
                    assignSlot(index, true);
                    break;
                }
                if (actors[index].kind != -1 && actors[index].kind != 4 && actors[index].kind != 11 && actors[index].kind != 5 &&
                        actors[index].kind != 3 && actors[index].kind != 27 && actors[index].kind != 25 && actors[index].kind != 28)
                    actors[index].setState(7);
                break;

            case 2: // '\002'
                if (actors[index].selected && (actors[index].stateFlags & 0xffff) != 0) {
                    actors[index].selected = false;
                    cursor.setMark(0);
                    cursor.setMark(2);
                    if (actors[index].type2 == 134) {
                        cursor.setTarget(actors[index].partnerIndex, 2);
                        // setState can change the partner's slot, so it is saved first and put
                        // back afterwards.
                        int savedSlot = actors[actors[index].partnerIndex].slot;
                        actors[actors[index].partnerIndex].setState(15);
                        actors[actors[index].partnerIndex].timer = 60;
                        actors[actors[index].partnerIndex].slot = savedSlot;
                    } else {
                        cursor.setTarget(actors[index].partnerIndex, 0);
                        int savedSlot = actors[actors[index].partnerIndex].slot;
                        actors[actors[index].partnerIndex].setState(11);
                        actors[actors[index].partnerIndex].slot = savedSlot;
                    }
                    actors[actors[index].partnerIndex].delay = 3500L;
                    Actor.cursorX = 0;
                }
                break;

            case 3: // '\003'
                lastKey3 = -1;
                if ((focusIndex == 4 || focusIndex == 6) &&
                        (actors[index].facingLeft ? actors[index].posX < 0x10000 : actors[index].posX > 0x10000)) {
                    if (alarmTimer < 14)
                        alarmTimer = 14;
                } else
                    alarmTimer = 24;
                alarmActive = false;
                barsEnabled = false;
                fadeLevel = 0;
                beginTransition(0);
                int offset = 0;
                // 0x8710 and 0x178F0 sum to 0x20000, so they are the same threshold mirrored for
                // each facing. Being short of it adds 1 to the restart slot.
                if (actors[index].facingLeft ? actors[index].posX > 0x8710 : actors[index].posX < 0x178F0)
                    offset = 1;
                // The restart actor comes from the half opposite index: 8 or 9 for indices 0-4,
                // and 3 or 4 otherwise.
                int restartActor = index <= 4 ? 8 : 3;
                restartActor += offset;
                animTimerB = 0;
                applyQueuedSwaps();
                // If the restart actor's flags sit in the high half, the halves are swapped first
                // so that it is positioned with low-half flags.
                if ((actors[restartActor].stateFlags & 0x7fff0000) != 0) {
                    cachedFlag = actors[restartActor].facingLeft;
                    dispatchCommand(index, 12);
                }
                actors[restartActor].posX = actors[index].posX;
                actors[restartActor].posY = 0x5D00;
                dispatchCommand(restartActor, 13);
                break;

            case 4: // '\004'
                if (actors[index].selected && (actors[index].stateFlags & 0xffff) != 0) {
                    actors[index].selected = false;
                    cursor.setMark(0);
                    cursor.setMark(4);
                    cursor.setTarget(actors[index].getFrameIndex());
                    Overlay.flagged = barFull[actors[index].friendly ? 0 : 1];
                }
                break;

            case 5: // '\005'
                if ((actors[index].stateFlags & 0xffff) != 0) {
                    actors[index].stateFlags = 4;
                    if (actors[index].kind != 28 && actors[index].kind != 19 && actors[index].kind != 27)
                        actors[index].setState(7);
                    // The partner becomes the holder (2) when the side is friendly, otherwise it
                    // gets the plain value 4.
                    actors[actors[index].partnerIndex].stateFlags = actors[index].friendly ? 2 : 4;
                    // Clearing the partner's mark frees its linked slot.
                    if (actors[index].friendly && actors[actors[index].partnerIndex].linkSlot != -1)
                        slotMarks[actors[actors[index].partnerIndex].linkSlot] = -1;
                    actors[index].resetFrame();
                }
                break;

            case 6: // '\006'
                lastKey3 = -1;
                // The kicker comes from the half opposite the pivot. Modes 256 and 32 force slots
                // 3 and 6.
                int kickActor = Overlay.pivot <= 4 ? 8 : 3;
                if (gameMode == 256)
                    kickActor = 3;
                else if (gameMode == 32)
                    kickActor = 6;
                if (index == cursor.sceneIndex) {
                    animTimerB = 0;
                    applyQueuedSwaps();
                    drawBand(1, 0, 0);
                }
                if ((actors[kickActor].stateFlags & 0x7fff0000) != 0) {
                    cachedFlag = actors[kickActor].facingLeft;
                    dispatchCommand(index, 12);
                }
                // Placed near the left or right edge depending on facing, at the same height used
                // by command 10.
                actors[kickActor].posX = actors[kickActor].facingLeft ? 0x2100 : 0x1E200;
                actors[kickActor].posY = 0x9F80;
                dispatchCommand(kickActor, 13);
                alarmTimer = 24;
                clockRunning = true;
                cameraLocked = false;
                countdown = 80;
                break;

            case 7: // '\007'
                int wantedGroup = actors[index].facingLeft ? 17 : 1;
                int first = actors[index].friendly ? 5 : 0;
                int last = actors[index].friendly ? 9 : 4;
                for (int n = first; n <= last; n++)
                    if (actors[n].group == wantedGroup && actors[n].kind != 27) {
                        Actor.bRequest = true;
                        actors[n].setPose(4);
                    }

                break;

            case 10: // '\n'
                // setupPhase steps -1, then 2, then 1, then 0. Mode 64 cycles back to 2 instead of
                // reaching 0. Only the -1 and 2 steps fall through to reposition the actors below.
                if (Actor.setupPhase == -1) {
                    Actor.setupPhase = 2;
                    restartPending = false;
                    lastKey3 = -1;
                    animTimerB = 0;
                    applyQueuedSwaps();
                } else if (Actor.setupPhase == 2)
                    Actor.setupPhase = 1;
                else if (gameMode == 64) {
                    Actor.setupPhase = 2;
                    break;
                } else {
                    Actor.setupPhase = 0;
                    exitRequested = true;
                    for (int n = 0; n < 10; n++)
                        if (n != index)
                            actors[n].setState(0);

                    break;
                }
                exitRequested = false;
                if (gameMode == 64) {
                    currentSlot = 0;
                    actors[0].stateFlags = 2;
                    actors[0].selected = true;
                    cursor.primary = cursor.secondary = 0;
                    actors[0].posX = 0x10000;
                    actors[0].posY = 0x9F80;
                    actors[0].animTarget = cachedFlag ? 1 : 3;
                    actors[0].flagIndex = cachedFlag ? 0 : 1;
                    actors[0].clearPose();
                    actors[0].timer = 91;
                    changeScreen(26, 0);
                    exitRequested = true;
                } else {
                    for (int n = 0; n < 10; n++) {
                        if (n == currentSlot) {
                            actors[n].selected = true;
                            cursor.primary = cursor.secondary = n;
                        } else
                            actors[n].selected = false;
                        actors[n].animTarget = cachedFlag ? 1 : 3;
                        actors[n].flagIndex = cachedFlag ? 0 : 1;
                        actors[n].setState(0);
                        if ((actors[n].stateFlags & 0xffff) != 0) {
                            int lane = n;
                            // When a non-leader slot is chosen, it swaps lanes with its side's
                            // leader, slot 0 or 5, so the chosen actor takes the leader's starting
                            // spot.
                            if (currentSlot != 0 && currentSlot != 5) {
                                if (n == 0 || n == 5)
                                    lane = currentSlot;
                                else if (n == currentSlot)
                                    lane = actors[currentSlot].friendly ? 0 : 5;
                            }
                            // Each lane owns an (x, y) pair in laneOffsets at index (lane % 5) *
                            // 2. When cachedFlag is set, x is mirrored about 0x20000. Actors with
                            // low-half flags use pairs 0-4.
                            actors[n].posX = cachedFlag ? 0x20000 - laneOffsets[(lane % 5) << 1] : laneOffsets[(lane % 5) << 1];
                            actors[n].posY = laneOffsets[((lane % 5) << 1) + 1];
                            actors[n].stateFlags = 4;
                        } else {
                            // Actors with no low-half flags use pairs 5-9. For example, n = 7
                            // reads x at index 14 and y at 15, and their flags are set to 0x40000.
                            actors[n].posX = cachedFlag ? 0x20000 - laneOffsets[(5 + (n % 5)) << 1] : laneOffsets[(5 + (n % 5)) << 1];
                            actors[n].posY = laneOffsets[((5 + (n % 5)) << 1) + 1];
                            actors[n].stateFlags = 0x40000;
                        }
                        actors[n].clearPose();
                    }

                    // Halving turns the chosen leader's flags from 4 into 2, making it the holder.
                    // Slots above 4 fall back to slot 0.
                    actors[currentSlot > 4 ? 0 : currentSlot].stateFlags = actors[currentSlot > 4 ? 0 : currentSlot].stateFlags >> 1;
                }
                cursor.setMark(0);
                cursor.setMark(1);
                updateCamera(true);
                break;

            case 11: // '\013'
                borderMode = 0;
                alarmActive = false;
                clockRunning = false;
                acceptingInput = false;
                comboCount = 0;
                // Roughly one time in ten, event 6 is queued instead of going straight to the
                // result command.
                if (MathUtil.randomInt(0, 100) < 10)
                    queueEvent(6);
                else
                    dispatchCommand(cursor.sceneIndex, 17);
                bonusReady = false;
                break;

            case 12: // '\f'
                // moves each actor's state flags between the low and the high half
                for (int n = 0; n < 10; n++) {
                    // An actor with flags in the low half gets them moved up 16 bits, and one with
                    // flags only in the high half gets them moved down. For example, 2 becomes
                    // 0x20000 and 0x40000 becomes 4. Calling this twice restores the original
                    // flags.
                    if ((actors[n].stateFlags & 0xffff) != 0) {
                        actors[n].stateFlags <<= 16;
                        if (actors[n].role == 0)
                            actors[n].aimX = MathUtil.randomInt(0, 0);
                        else if (actors[n].role != 4 && actors[n].role != 3)
                            actors[n].aimX = MathUtil.randomInt(0, 0);
                        else
                            actors[n].aimX = MathUtil.randomInt(0, 0);
                    } else {
                        int sideFlags = actors[n].friendly ? homeFlags : awayFlags;
                        actors[n].stateFlags >>= 16;
                        if (actors[n].role == 0)
                            actors[n].aimX = MathUtil.randomInt(5, 15);
                        else if (actors[n].role != 4 && actors[n].role != 3) {
                            if ((sideFlags & 0x10) != 0)
                                actors[n].aimX = 0;
                            else
                                actors[n].aimX = MathUtil.randomInt(0, 5);
                        } else
                            actors[n].aimX = MathUtil.randomInt(0, 10);
                    }
                    // The actor whose flags are exactly 2 or 0x20000 always ends with aimX zero,
                    // whatever was drawn above.
                    if (actors[n].stateFlags == 2 || actors[n].stateFlags == 0x20000)
                        actors[n].aimX = 0;
                }
                Actor.cursorX = 0;
                applyLayout(3);
                refreshFormation();
                break;

            case 13: // '\r'
                pastCenter = actors[index].facingLeft ? actors[index].posX > 0x10000 : actors[index].posX < 0x10000;
                for (int n = 0; n < 10; n++) {
                    actors[n].selected = false;
                    actors[n].ammo = 0;
                    actors[n].setState(19);
                    actors[n].emote = -1;
                }

                actors[index].selected = true;
                actors[index].setFrameAnim(46, actors[index].facingLeft ? 0 : 1);
                cursor.setMark(0);
                cursor.setMark(1);
                cursor.secondary = cursor.primary = index;
                applyLayout(2);
                actors[index].setState(10);
                int raised = 0;
                do {
                    if (raised >= 10)
                        break;
                    // Shifting left by one demotes the current holder, 2 to 4 or 0x20000 to
                    // 0x40000, before a new holder is set below. This keeps at most one holder in
                    // each half.
                    if (actors[raised].stateFlags == 2 || actors[raised].stateFlags == 0x20000)
                        actors[raised].stateFlags <<= 1;
                    raised++;
                } while (true);
                if (actors[index].friendly)
                    actors[index].stateFlags = 2;
                else
                    actors[gameMode != 32 ? actors[index].findSlot(true, -1, false) : 0].stateFlags = 0x20000;
                updateCamera(true);
                break;

            case 14: // '\016'
                actors[index].selected = false;
                applyLayout(3);
                for (int n = 0; n < 10; n++)
                    if (n != index)
                        actors[n].setState(0);

                if (actors[index].friendly) {
                    actors[index].stateFlags = 4;
                    actors[actors[index].partnerIndex].stateFlags = 2;
                }
                cursor.setMark(0);
                cursor.setMark(18);
                cursor.setTarget(actors[index].partnerIndex, 0);
                // The partner's slot is kept across setState(11), as in command 2.
                int keptSlot = actors[actors[index].partnerIndex].slot;
                actors[actors[index].partnerIndex].setState(11);
                actors[actors[index].partnerIndex].slot = keptSlot;
                if (actors[index].friendly && actors[actors[index].partnerIndex].linkSlot != -1)
                    slotMarks[actors[actors[index].partnerIndex].linkSlot] = -1;
                actors[index].resetFrame();
                pastCenter = actors[index].facingLeft ? actors[index].posX > 0x10000 : actors[index].posX < 0x10000;
                acceptingInput = true;
                if (matchesSide(flipped, actors[index].friendly)) {
                    if (difficulty2 >= 3)
                        break;
                }
                break;

            case 15: // '\017'
                for (int n = 0; n < 10; n++) {
                    // setState(-1) is applied to all ten actors, and any holder is demoted in the
                    // same pass.
                    actors[n].setState(-1);
                    if (actors[n].stateFlags == 2 || actors[n].stateFlags == 0x20000)
                        actors[n].stateFlags <<= 1;
                }

                break;

            case 17: // '\021'
                if (saveData[2] == 1) {
                    cameraLocked = true;
                    cancelled = false;
                    replayShown = false;
                    countdown = 120;
                    int anchor = defaultCursor;
                    // The cursor and the bonus live on a ring of 130 positions. When the cursor
                    // trails the bonus by more than 30 steps, the anchor is pulled to 30 steps
                    // behind the bonus, wrapping. For example, bonus 10 with cursor 50 gives (130
                    // + 10 - 30) % 130 = 110, and bonus 100 with cursor 5 gives 200 % 130 = 70.
                    // Otherwise the anchor stays at the cursor.
                    if (defaultCursor > (resultBonus & 0xffff)) {
                        if (defaultCursor + 30 < 130 + (resultBonus & 0xffff))
                            anchor = (130 + (resultBonus & 0xffff) - 30) % 130;
                    } else if (defaultCursor + 30 < (resultBonus & 0xffff))
                        anchor = (130 + (resultBonus & 0xffff) - 30) % 130;
                    cursorAnchor = anchor;
                    lastCursor = anchor;
                    SceneManager.changeState(6, false);
                } else if (deadlineMillis > 0L)
                    dispatchCommand(cursor.sceneIndex, 6);
                else
                    dispatchCommand(cursor.sceneIndex, 32);
                break;

            case 18: // '\022'
                if (cursor.hasFlag(12) && deadlineMillis > 0L) {
                    // The slot search uses the cursor when it is flagged, otherwise the effect for
                    // the current cachedFlag side.
                    MathUtil side = cursor.isFlagged() ? cursor : effectsA[cachedFlag ? 1 : 0];
                    int runner = side.findSlot(true, -1, false);
                    if (actors[runner].kind != 27 && actors[runner].kind != 12 && actors[runner].kind != 15 &&
                            actors[runner].kind != 25 && actors[runner].kind != 4 && actors[runner].kind != -1) {
                        actors[runner].setState(12);
                        actors[runner].timer = 50;
                    }
                    // The runner is made the holder unless it already is. The others are demoted
                    // first, then its own flags are halved, 4 to 2 or 0x40000 to 0x20000.
                    if (actors[runner].stateFlags != 2 && actors[runner].stateFlags != 0x20000) {
                        for (int n = 0; n < 10; n++)
                            if (actors[n].stateFlags == 2 || actors[n].stateFlags == 0x20000)
                                actors[n].stateFlags <<= 1;

                        actors[runner].stateFlags >>= 1;
                    }
                    int support = side.findSlot(false, -1, false);
                    if (actors[support].kind != 27 && actors[support].kind != 12 && actors[support].kind != 15 &&
                            actors[support].kind != 25 && actors[support].kind != 4 && actors[support].kind != -1) {
                        actors[support].setState(12);
                        actors[support].timer = 50;
                    }
                    // After the runner and support are chosen, any other actor of kind 12 is
                    // reset.
                    for (int n = 0; n < 10; n++)
                        if (n != runner && n != support && actors[n].kind == 12)
                            actors[n].setState(0);
                }
                break;

            case 26: // '\032'
                for (int n = 0; n <= 9; n++) {
                    Actor actor = actors[n];
                    int value = 0;
                    // Opponents of the pivot that target it get an emote from 172 up, everyone
                    // else gets 0, and the pivot itself gets one from 167 up.
                    if (actors[n].friendly != actors[Overlay.pivot].friendly &&
                            actors[n].target == Overlay.pivot)
                        value = 172 + MathUtil.randomInt(0, 5);
                    actor.emote = value;
                }

                actors[Overlay.pivot].emote = 167 + MathUtil.randomInt(0, 5);
                break;

            case 27: // '\033'
                alarmTimer = 24;
                alarmActive = false;
                barsEnabled = false;
                fadeLevel = 0;
                beginTransition(0);
                clockRunning = true;
                cameraLocked = false;
                showResult(counters[0] > counters[19] ? 7 : 8);
                // A tie counts as a loss for the home side, giving result 8 and state 3.
                boolean homeWon = counters[0] > counters[19] ? true : false;
                for (int n = 0; n <= 9; n++) {
                    // Members of the losing side draw an emote from 172 up, and members of the
                    // winning side draw one from 167 up.
                    actors[n].emote = (actors[n].friendly != homeWon ? 172 : 167) + MathUtil.randomInt(0, 5);
                    if (actors[n].selected) {
                        actors[n].setState(0);
                        actors[n].ammo = 0;
                    }
                }

                SceneManager.changeState(homeWon ? 4 : 3, false);
                break;

            case 30: // '\036'
                // Nothing happens when levelIndex is past the end of levelFlags, when the level's
                // flag is already 1, or in mode 32.
                if (levelIndex >= levelFlags.length || levelFlags[levelIndex] == 1 || gameMode == 32)
                    break;
                defaultSlot = index;
                holdTicks = 0;
                focusIndex = levelIndex;
                lastKey3 = -1;
                alarmActive = false;
                barsEnabled = false;
                fadeLevel = 0;
                beginTransition(0);
                dispatchCommand(index, 15);
                if (levelIndex >= 4 && levelIndex <= 6 || levelIndex == 0) {
                    markSlot(defaultSlot, 11, 1);
                    // The mark index follows difficulty2, so difficulty 0 marks 14 and difficulty
                    // 2 marks 16.
                    markSlot(defaultSlot, 14 + difficulty2, 1);
                }
                if (levelIndex == 2)
                    SceneManager.startScene(21);
                else
                    SceneManager.startScene(19);
                break;

            case 31: // '\037'
                lastKey3 = -1;
                do {
                    // Difficulty 0 or 1 gives the pivot to the player's side leader, and 2 gives
                    // it to the other side. Any other value leaves Overlay.pivot unchanged.
                    if (difficulty2 != 0 && difficulty2 != 1) {
                        if (difficulty2 == 2)
                            Overlay.pivot = playerSide == 0 ? 5 : 0;
                        break;
                    }
                    Overlay.pivot = playerSide == 0 ? 0 : 5;
                    break;
                } while (true);
                int kicker = Overlay.pivot <= 4 ? 8 : 3;
                resetRound();
                animTimerB = 0;
                applyQueuedSwaps();
                drawBand(1, 0, 0);
                if (difficulty2 < 4) {
                    // For example, columnCount 40 gives 16 * 40 - 10 - 320 = 310. When the
                    // kicker's side faces left, the limit is 10 instead.
                    scrollLimit = kicker <= 4 && actors[0].facingLeft || kicker > 4 && actors[5].facingLeft ? 10 : 16 * columnCount - 10 - 320;
                    for (int n = 0; n < 10; n++) {
                        actors[n].setFrameAnim(0, actors[n].flagIndex);
                        actors[n].setState(36);
                        // Positions use 8 fractional bits, so each actor starts 30 to 150 units to
                        // one side of the center at 0x10000.
                        actors[n].posX = flipped && n < 5 || !flipped && n > 5 ? 0x10000 - (MathUtil.randomInt(30, 150) << 8) : 0x10000 + (MathUtil.randomInt(30, 150) << 8);
                        // Rows are 60 units apart. Actor 2 gets 0xD800 + (120 << 8) = 0x15000.
                        actors[n].posY = 0xD800 + ((n % 5) * 60 << 8);
                        actors[n].timer = 303;
                        actors[n].selected = false;
                    }

                    if ((actors[kicker].stateFlags & 0x7fff0000) != 0)
                        dispatchCommand(kicker, 12);
                    applyLayout(4);
                    actors[kicker].targetX = actors[kicker].facingLeft ? 0x2100 : 0x1E200;
                    actors[kicker].targetY = 0x9F80;
                    actors[kicker].selected = true;
                    cursor.setMark(0);
                    cursor.setMark(1);
                    cursor.primary = cursor.secondary = kicker;
                    exitRequested = false;
                } else {
                    if ((actors[0].stateFlags & 0x7fff0000) != 0)
                        dispatchCommand(0, 12);
                    scrollLimit = 96;
                    for (int n = 0; n < 10; n++) {
                        actors[n].setFrameAnim(0, actors[n].flagIndex);
                        actors[n].setState(36);
                        // When not flipped, the halves swap, so actor 2 reads enemyCoords at index
                        // 14 and 15, and actor 7 reads it at 4 and 5.
                        actors[n].targetX = enemyCoords[flipped ? n << 1 : (n < 5 ? n + 5 : n - 5) << 1];
                        actors[n].targetY = enemyCoords[(flipped ? n << 1 : (n < 5 ? n + 5 : n - 5) << 1) + 1];
                        actors[n].posX = flipped && n < 5 || !flipped && n > 5 ? 0x10000 - (MathUtil.randomInt(30, 150) << 8) : 0x10000 + (MathUtil.randomInt(30, 150) << 8);
                        actors[n].posY = 0xD800 + ((n % 5) * 60 << 8);
                        actors[n].timer = 302;
                        actors[n].selected = false;
                    }

                    cursor.setMark(0);
                    cursor.sceneOffset = -100 << 8;
                    exitRequested = false;
                }
                break;

            case 32: // ' '
                dispatchCommand(index, 15);
                alarmTimer = 24;
                alarmActive = false;
                barsEnabled = false;
                fadeLevel = 0;
                beginTransition(0);
                // focusIndex 10 is outside the values 4 and 6 that command 3 checks for.
                focusIndex = 10;
                SceneManager.startScene(14);
                clockRunning = true;
                cameraLocked = false;
                holdTicks = 0;
                break;
        }
    }

    private static void loadLevelData(int mode) {
        // Copies nine level flags from saveData, starting at 32 when mode is non-zero and at 22
        // otherwise. levelFlags needs at least nine entries.
        System.arraycopy(mode != 0 ? saveData : saveData, mode != 0 ? 32 : 22, levelFlags, 0, 9);
    }
}
