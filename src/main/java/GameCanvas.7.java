import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] defaultCounts = new int[] { 2, 2, 2, 2, 2, 2 };

    /**
     * updateAnimations slides message text in through the first five offsets.
     */
    public static final int[] barOffsets = new int[] { 272, 220, 174, 136, 110,
            147, 262 };

    public static final int[] flags;

    public static final int[] cellOffsets;

    public static Graphics screenGraphics;

    public static int screenState;

    public static long startTime;

    public static long tickCount;

    public static int stateCounter;

    public static Sprite[] sprites;

    static int sceneIndex;

    static Actor[] actors;

    static FieldObject fieldObject;

    public static int currentPage;

    public static int cursorB;

    static int labelIndexB;

    static int animTimerA;

    public static boolean flipped;

    static final String[] fixedTexts;

    static String pendingText;

    static boolean pendingFlag;

    static String statusText;

    /**
     * Two blocks of 19 per side; entries 0 and 19 are the two scores.
     */
    static short[] counters;

    static int pendingSeed;

    static byte[][] byteGrid;

    public static int difficulty2;

    static byte[] byteBufferA;

    static String[] creditNamesA;

    static String[] labels;

    static int gameMode;

    static boolean autoPlay;

    static boolean barsActive;

    static int bonusCount;

    public static String statusText2;

    static int effectTimer;

    static int actionState;

    static int animTimerB;

    static int hoverY;

    static int hoverIndex2;

    static int flashStep;

    static int hintStep;

    static boolean clearedFlag;

    // Entries of three bytes: message type and two slot indices.
    static byte[] messageQueue;

    /**
     * Indexed by side, 0 or 1, as are barValues.
     */
    static boolean[] barFull;

    static int[] barValues;

    static int cursorX2;

    static int cursorY2;

    static int hitTimer2;

    static int battleState;

    static int hitSprite;

    static boolean powerFlag;

    static int kickLevel;

    static final int[] colorTable;

    static int subState;

    static boolean actionsLocked;

    static int savedMode;

    static int savedPage;

    static int savedCursor;

    static boolean savedFlip;

    public static int fadeLevel;

    public static int activeEntity;

    public static boolean barsEnabled;

    public static int alarmTimer;

    public static int defaultSlot;

    public static int currentSlot;

    public static int holdTicks;

    public static int focusIndex;

    public static byte[] hudFlags;

    static int blinkCounter;

    static int animCounter;

    public static boolean cachedFlag;

    public static int fontAscent;

    public static String[] strings;

    static byte[] saveData;

    static final int[] cardCosts;

    static int menuChoice;

    static int subStateTimer;

    static boolean drawingHidden;

    private static void updateAnimations() {
        if (hoverIndex2 >= 0) {
            // The value runs 0..24, or 800..824 for the blink variant; any other non-negative
            // value stops the effect by setting -1. It is drawn on 5 of every 8 frames.
            if ((hoverIndex2 <= '\030' || hoverIndex2 >= 800)
                    && (hoverIndex2 <= 824)) {
                if (hoverIndex2 % 8 < 5) {
                    int i = 18;
                    int j = animCounter / 3 - 1;
                    int l = 24;
                    if (hoverIndex2 >= 800) {
                        j = blinkCounter % 3;
                        l = 27;
                    }
                    drawSpriteFrame(i, j + l, tickCount, 298, 173, 0,
                            0);
                }
                hoverIndex2++;
            } else
                hoverIndex2 = -1;
        }
        if (focusIndex >= 0) {
            // A running focus animation cancels any pending action state except 7 and 8.
            if (actionState != 7 && actionState != 8)
                actionState = -1;
            drawSpriteFrame(11, focusIndex + 10 * saveData[6], holdTicks, 160,
                    106, 0, 0);
            holdTicks++;
            if (holdTicks >= sprites[11].getFrameCount(focusIndex + 10 * saveData[6])) {
                if (focusIndex == 10) {
                    if (gameMode <= 4)
                        beginTransition(1);
                    else if (gameMode == 8) {
                        actors[0].setAction(32);
                        actors[0].pose = 104;
                        clearScreen();
                    }
                } else if ((focusIndex >= 4 && focusIndex <= 6 || focusIndex == 0)
                        && (counters[14
                                + difficulty2
                                + (actors[defaultSlot].teamFlag ? 0 : 19)] >= (difficulty2 < 4 ? 5
                                : 4) || focusIndex == 4)) {
                    beginTransition(3);
                    if (focusIndex == 0)
                        currentSlot = actors[defaultSlot].teamFlag ? 5 : 0;
                } else {
                    dispatchCommand(defaultSlot, 3);
                }
                holdTicks = 0;
                focusIndex = -1;
            }
        } else if (actionState >= 0) {
            // In mode 32, or in mode 16 with a nonzero sub-state, every action state except 14 is
            // dropped.
            if (actionState != 14
                    && (gameMode == 32 || gameMode == 16 && subState != 0))
                actionState = -1;
            else {
                drawSpriteFrame(12, saveData[6] * 16 + actionState, holdTicks, 160,
                        106, 0, 0);
                holdTicks++;
                if (holdTicks >= sprites[12].getFrameCount(saveData[6] * 16
                        + actionState)) {
                    if (actionState == 7 || actionState == 8) {
                        if (gameMode == 4) {
                            screenState = 9;
                            // The integer half of the card cost is compared, and the count is
                            // incremented after saving, so this branch runs once per count value.
                            if (saveData[48] == cardCosts[saveData[43]] / 2) {
                                // -1 marks the winning cell as not yet chosen. Once picked it is
                                // reused on later frames.
                                if (pendingSeed == -1) {
                                    setScoreRatio(1, 2, true);
                                    setScoreRatio(12, 13, true);
                                    setScoreRatio(20, 21, true);
                                    setScoreRatio(31, 32, true);
                                    pendingSeed = pickWinningCell();
                                }
                                int seed = pendingSeed;
                                // Both scores and the winner's id are stored as big-endian shorts.
                                // A tie takes the id from byteGrid[1], because the test is strict.
                                writeShortBE(saveData, 1658, counters[0]);
                                writeShortBE(saveData, 1660, counters[19]);
                                if (counters[0] > counters[19])
                                    writeShortBE(saveData, 1662, readBEUnsignedShort(byteGrid[0],
                                            12 + seed * 2));
                                else
                                    writeShortBE(saveData, 1662, readBEUnsignedShort(byteGrid[1],
                                            12 + seed * 2));
                                saveData[48]++;
                                syncRecordStore(true);
                            } else {
                                processTurn(true);
                                drawScriptItem(currentPage, cursorB, false);
                            }
                        } else if (gameMode == 16 || gameMode == 8) {
                            if (!autoPlay && actionState == 8)
                                changeScreen(1, 0);
                            else
                                changeScreen(12, 0);
                        } else {
                            screenState = 9;
                            if (pendingSeed == -1) {
                                setScoreRatio(1, 2, true);
                                setScoreRatio(12, 13, true);
                                setScoreRatio(20, 21, true);
                                setScoreRatio(31, 32, true);
                                pendingSeed = pickWinningCell();
                            }
                            // Forced to 0 so it no longer reads as unset.
                            if (pendingSeed == -1)
                                pendingSeed = 0;
                        }
                    }
                    actionState = -1;
                    holdTicks = 0;
                }
            }
        }
        Sprite sprite = sprites[20];
        if (screenState == 5 && gameMode <= 4) {
            int i = getTimeUnit(0);
            int k = getTimeUnit(1);
            int k1 = alarmTimer;

            if (i == 0 && k <= 15) {
                fillAndOutlineRect(0, -1, 6, 182, 32, 21);
                // effectTimer holds the last value shown, so frame 12 flashes on the first frame
                // of each new value. Later frames show two digits, e.g. 12 gives frames 16 and 17.
                if (k != effectTimer) {
                    sprite.paint(screenGraphics, 12, 26, 187, 0, 0, 0,
                            0, -1);
                    effectTimer = k;
                } else {
                    sprite.paint(screenGraphics, 15 + k / 10, 11, 187, 0,
                            0, 0, 0, -1);
                    sprite.paint(screenGraphics, 15 + k % 10, 25, 187, 0, 0,
                            0, 0, -1);
                }
            } else if (k1 <= 8 && hudFlags[2] == 0) {
                fillAndOutlineRect(0, -1, 14, 182, 32, 21);
                if (k1 != effectTimer) {
                    sprite.paint(screenGraphics, 12, 14, 4, 0, 0, 0, 0,
                            -1);
                    effectTimer = k1;
                } else {
                    sprite.paint(screenGraphics, 15 + k1 % 10, 14, 4, 0, 0,
                            0, 0, -1);
                }
            }
        }
        // Stays true unless a type-4 message is being shown this frame.
        clearedFlag = true;
        if (gameMode < 8) {
            if (animTimerB >= 0) {
                // Queued type-4 messages are shown before type-1 messages.
                int l = findCommandIndex(4);
                if (l == -1)
                    l = findCommandIndex(1);
                int i1 = 0;
                int j1 = 0;
                int l1 = sprites[18].getFrameCount(18);
                int i2 = sprites[18].getFrameCount(19);
                if (l == -1) {
                    drawSpriteFrame(18, 19, animTimerB, 160, 190, 0,
                            0);
                    animTimerB++;
                    if (animTimerB >= i2)
                        animTimerB = -1;
                } else {
                    i1 = messageQueue[l * 3 + 0];
                    clearedFlag = i1 != 4;
                    // Slide-in x offset: ticks 4..8 take barOffsets[0..4] (272 down to 110), and
                    // later ticks hold at 110. Before tick 4 the offset is 0 and no text is drawn.
                    if (animTimerB >= 4 && animTimerB <= 8)
                        j1 = barOffsets[animTimerB - 4];
                    else if (animTimerB > 8)
                        j1 = barOffsets[4];
                    drawSpriteFrame(18, 18, animTimerB, 160, 190, 0,
                            0);
                    // At the end the message type is zeroed to consume it. The timer restarts at
                    // 0, not -1, so the next queued message is looked up on the next frame.
                    if (animTimerB >= l1) {
                        j1 = 0;
                        animTimerB = 0;
                        messageQueue[l * 3 + 0] = 0;
                    } else {
                        animTimerB++;
                    }
                }
                if (j1 != 0)
                    if (i1 == 1) {
                        // flipped swaps which page and which counter block (0 or 19) appear on the
                        // left.
                        int k2 = flipped ? currentPage : cursorB;
                        int j2 = flipped ? cursorB : currentPage;
                        int k3 = flipped ? 0 : 19;
                        int i3 = flipped ? 19 : 0;
                        int l2 = 0;
                        layoutText(labels[k2 * 3 + 1], j1 + l2, 198,
                                4098);
                        l2 += fontAscent;
                        drawSpriteFrame(18, 20, tickCount, j1 + l2 + 20,
                                198, 0, 0);
                        layoutText((new StringBuffer())
                                .append("").append(
                                        counters[k3]).toString(), j1
                                + l2 + 20, 198, 4114);
                        l2 += 40;
                        layoutText(labels[j2 * 3 + 1], j1 + l2, 198,
                                4098);
                        l2 += fontAscent;
                        drawSpriteFrame(18, 20, tickCount, j1 + l2 + 20,
                                198, 0, 0);
                        layoutText((new StringBuffer())
                                .append("").append(
                                        counters[i3]).toString(), j1
                                + l2 + 20, 198, 4114);
                        l2 += 50;
                        layoutText(
                                strings[365 + difficulty2],
                                j1 + l2,
                                198,
                                4098);
                        l2 += fontAscent;
                        drawSpriteFrame(18, 21, tickCount, j1 + l2 + 40,
                                198, 0, 0);
                        layoutText(statusText2, j1 + l2 + 40, 198, 4114);
                    } else if (i1 == 4) {
                        // Bytes 1 and 2 of the entry index byteBufferA, whose values select 2-byte
                        // ids in byteGrid[0] starting at offset 12.
                        byte byte0 = byteBufferA[messageQueue[l * 3 + 1]];
                        byte byte1 = byteBufferA[messageQueue[l * 3 + 2]];
                        drawSpriteFrame(18, 22, tickCount, j1, 198, 0, 0);
                        drawSpriteFrame(18, 23, tickCount, j1 + 200, 198,
                                0, 0);
                        layoutText(
                                creditNamesA[readBEUnsignedShort(byteGrid[0],
                                        12 + byte0 * 2)],
                                j1 + 20,
                                198,
                                4098);
                        layoutText(
                                creditNamesA[readBEUnsignedShort(byteGrid[0],
                                        12 + byte1 * 2)],
                                j1 + 180,
                                198,
                                4130);
                    }
            } else if (actors[activeEntity].mode == 2 || actors[activeEntity].mode == 0x20000) {
                sprites[24].paintFrame(screenGraphics, 1, 0, 245, 202, 0, 0,
                        0, 0, -1);
                // Actor.totalTime must be nonzero. The clip's left edge moves right as elapsed
                // shrinks, e.g. totalTime 100 and elapsed 25 give 245 + 84*75/100 = 308.
                setClipRect(
                        screenGraphics,
                        245 + (84 * (Actor.totalTime - actors[activeEntity].elapsed))
                                / Actor.totalTime,
                        202,
                        84,
                        11);
                sprites[24].paintFrame(screenGraphics, 2, 0,
                        245, 202, 0, 0, 0, 0, -1);
                // Restores the 320x213 play-area clip.
                setClipRect(screenGraphics, 0, 0, 320, 213);
                int l4 = readBEUnsignedShort(byteGrid[0], 12 + actors[activeEntity].kind * 2);
                layoutText(creditNamesA[l4], 287, 199, 4112);
            }
        }
        if (hoverY >= 0 && actionState == -1 && subState == 0) {
            // Values from 1000 up play the closing sequence 15, counting from 1000. Lower values
            // play the opening sequence 13 and then reveal fields in steps: 15, 20, 25 and 30
            // frames.
            if (hoverY >= 1000) {
                if (hoverY - 1000 >= sprites[22].getFrameCount(15))
                    hoverY = -1;
                else {
                    drawBorder(15, hoverY - 1000, 40, 0);
                    hoverY++;
                }
            } else {
                if (hoverY >= sprites[22].getFrameCount(13)) {
                    drawBorder(14, 0, 40, 0);
                    runScriptNode(40, false);
                    showTextAt(actors[0].pose != 113 ? creditNamesA[labelIndexB]
                            : creditNamesA[animTimerA], 40, 7,
                            false);
                    if (hoverY >= 30)
                        if (Actor.level >= 10) {
                            sprites[20].paint(screenGraphics, 15 + Actor.level
                                    / 10, 280, 192, 0, 0, 0, 0, 0);
                            sprites[20].paint(screenGraphics, 15 + Actor.level
                                    % 10, 297, 192, 0, 0, 0, 0, 0);
                        } else {
                            sprites[20].paint(screenGraphics, 15 + Actor.level
                                    % 10, 281, 192, 0, 0, 0, 0, 0);
                        }
                    if (hoverY >= 15)
                        showTextAt(
                                (new StringBuffer())
                                        .append(Actor.stats[12]
                                                + Actor.stats[15]).append("")
                                        .toString(),
                                40,
                                1,
                                false);
                    if (hoverY >= 20)
                        showTextAt(
                                (new StringBuffer())
                                        .append(Actor.stats[13]).append("")
                                        .toString(),
                                40,
                                4,
                                false);
                    if (hoverY >= 25)
                        showTextAt(
                                (new StringBuffer())
                                        .append(Actor.stats[14]).append("")
                                        .toString(),
                                40,
                                6,
                                false);
                } else {
                    drawBorder(13, hoverY, 40, 0);
                }
                hoverY++;
            }
        }
        if (flashStep >= 0) {
            // Steps 0..99 play animation 27; from 100 animation 28 plays, with frames counted from
            // 100. Both copies are drawn, at x 30 and x 290.
            int i2 = flashStep < 100 ? 27 : 28;
            int j3 = flashStep < 100 ? 0 : 100;
            drawSpriteFrame(5, i2, flashStep - j3, 30, 106, 0, 0);
            drawSpriteFrame(5, i2, flashStep - j3, 290, 106, 0, 0);
            flashStep++;
            if (flashStep - j3 >= sprites[5].getFrameCount(i2))
                flashStep = -1;
        }
        drawHint();
    }

    private static void drawHint() {
        if (hintStep >= 0) {
            runScriptNode(46, true);
            if (!drawingHidden) {
                String i = strings[321];
                int j = 322;
                // Ranges: below 10 uses the default name and text 323; 10..20 uses
                // nameIdsA[hintStep - 6]; 21..29 uses text 324; 30..40 uses nameIdsB[hintStep -
                // 26]; 41..60 uses labels[(hintStep - 21) * 3 + 2], e.g. 51 gives labels[92];
                // above 60 uses text 322.
                if (hintStep < 10) {
                    j = 323;
                } else if (hintStep <= 20) {
                    i = creditNamesA[Actor.nameIdsA[(hintStep - 11) + 5]];
                    j = 323;
                } else if (hintStep < 30) {
                    j = 324;
                } else if (hintStep <= 40) {
                    i = creditNamesA[Actor.nameIdsB[(hintStep - 31) + 5]];
                    j = 324;
                } else if (hintStep <= 60)
                    i = labels[(hintStep - 51 + 30) * 3 + 2];
                showTextAt(strings[316], 46, 4, false);
                showTextAt(i, 46, 3, false);
                showTextAt(strings[j], 46, 2, false);
            }
        }
    }

    /**
     * -1 always clears. States 7 and 8 cannot be replaced except by -1. While focusIndex is 10,
     * only 7 or 8 is accepted.
     */
    public static void setState(int i) {
        if (i == -1)
            actionState = i;
        else if (actionState != 7 && actionState != 8) {
            if (focusIndex == 10 && i != 7 && i != 8)
                return;
            actionState = i;
            holdTicks = 0;
        }
    }

    private static void drawBars(int xShift) {
        int j = 0;
        int i1 = 1;
        // The player's own bar is whichever side actors[0] is on. Both bars are then drawn with
        // frames picked by side and fullness.
        if (!actors[0].onLeft) {
            j = 1;
            i1 = 0;
        }
        // Maps 0..100 to 0..20 pixels, e.g. 55 gives 11. The clip keeps only the bottom k rows
        // above y 22, so the bar grows upward.
        int k = (barValues[j] * 20) / 100;
        if (barFull[j]) {
            // A full bar drains itself by 1 every third tick through adjustBar.
            if (tickCount % 3L == 0L)
                adjustBar(j == 0, -1);
            setClipRect(screenGraphics, 0, 22 - k, 320, k);
            drawSpriteFrame(6, 3, tickCount, 160 - xShift, 0,
                    0, 0);
        } else {
            setClipRect(screenGraphics, 0, 22 - k, 320, k);
            drawSpriteFrame(6, 1, tickCount, 160 - xShift, 0, 0,
                    0);
        }
        k = (barValues[i1] * 20) / 100;
        if (barFull[i1]) {
            if (tickCount % 3L == 0L)
                adjustBar(i1 == 0, -1);
            setClipRect(screenGraphics, 0, 22 - k, 320, k);
            drawSpriteFrame(6, 2, tickCount, 160 - xShift, 0,
                    0, 0);
        } else {
            setClipRect(screenGraphics, 0, 22 - k, 320, k);
            drawSpriteFrame(6, 0, tickCount, 160 - xShift, 0, 0,
                    0);
        }
        setClipRect(screenGraphics, 0, 0, 320, 213);
    }

    // Filling or emptying a side's bar notifies that side's five actors.
    static void adjustBar(boolean firstSide, int delta) {
        // Positive deltas apply whenever bars are active in screen state 5, but draining needs
        // barsEnabled. Side 0 owns actors 0 to 4 and side 1 owns actors 5 to 9.
        if (barsActive && screenState == 5 && (barsEnabled || delta >= 0)) {
            int side = firstSide ? 0 : 1;
            int first = firstSide ? 0 : 5;
            int last = firstSide ? 4 : 9;
            // While not full the value is clamped to 0..100, and reaching 100 latches the bar as
            // full.
            if (!barFull[side]) {
                barValues[side] += delta;
                if (barValues[side] >= 100) {
                    barValues[side] = 100;
                    barFull[side] = true;
                    for (int i = first; i <= last; i++)
                        actors[i].onBarChanged();
                } else if (barValues[side] < 0) {
                    barValues[side] = 0;
                }
            } else if (delta < 0) {
                barValues[side] += delta;
                if (barValues[side] < 0) {
                    barValues[side] = 0;
                    barFull[side] = false;
                    for (int i = first; i <= last; i++)
                        actors[i].onBarChanged();
                }
            }
        }
    }

    static void setKickMode(int mode) {
        battleState = mode;
        cursorX2 = 0;
        cursorY2 = 0;
        bonusCount = 0;
        hitTimer2 = 0;
        if (battleState == 0) {
            Actor.kickActive = false;
            return;
        }
        if (battleState == 3) {
            if (gameMode != 64) {
                // hitSprite - 15 indexes colorTable in updateJump, so the sprite ids chosen here
                // must stay from 15 upward.
                hitSprite = Actor.kickType == 1 && powerFlag ? 15 : 17;
                return;
            }
            hitSprite = 21;
        } else {
            hitSprite = 15 + kickLevel;
        }
    }

    private static void updateJump() {
        if (battleState == 1 || battleState == 2) {
            if (!isKeyHeld(256) && cursorX2 == 0) {
                if (cursorY2 > 0)
                    cursorY2--;
                // The step back runs before the test, so success needs the released value to be
                // strictly between 6 and the limit for this sprite. Anything else fails and sets
                // fadeLevel 3.
                if (cursorY2 > 6 && cursorY2 < colorTable[hitSprite - 15]) {
                    cursorX2 = 1;
                } else {
                    fadeLevel = 3;
                    cursorX2 = 2;
                }
                hitTimer2 = 4;
            }
            // After a result, hitTimer2 counts down from 4 and the sprite shows only on even
            // values, which makes it blink.
            if (hitTimer2 % 2 == 0) {
                drawSpriteFrame(27, hitSprite, cursorY2, 160
                        + (cachedFlag ? 1 : -1) * 60,
                        53, 0, 0);
            }
            if (isKeyHeld(256)) {
                if (cursorX2 == 0)
                    cursorY2++;
                // Holding past 15 forces a failure and caps the value at 15.
                if (cursorY2 >= 16) {
                    fadeLevel = 3;
                    cursorX2 = 2;
                    hitTimer2 = 4;
                    cursorY2 = 15;
                }
            }
            if (hitTimer2 > 0)
                hitTimer2--;
        }
    }

    private static void handleMenuSelect() {
        runScriptNode(45, true);
        if (isKeyPressed(1048576)) {
            changeScreen(22, 0);
            return;
        }
        if (isKeyPressed(2105360)) {
            // -1 marks that there is no saved game state to return to.
            savedMode = -1;
            // A menuChoice other than 0 or 1 gets mode 16 and keeps the current page and cursor.
            gameMode = menuChoice == 0 ? 32 : 16;
            if (menuChoice == 0) {
                gameMode = 32;
                currentPage = 0;
                cursorB = 1;
            } else if (menuChoice == 1) {
                gameMode = 16;
                subState = 12;
                labelIndexB = Actor.nameIdsB[0];
                currentPage = 31;
                cursorB = 30;
            }
            changeScreen(29, 0);
            return;
        }
        navigateMenu();
    }

    private static void advanceStage2() {
        runScriptNode(20, true);
        if (isKeyPressed(3153936)) {
            // Sets one completion flag per mode and saves it before the screen change.
            if (gameMode == 16)
                saveData[10] = 1;
            else if (gameMode == 2)
                saveData[7] = 1;
            else if (gameMode == 1)
                saveData[8] = 1;
            else
                saveData[9] = 1;
            syncRecordStore(true);
            if (isKeyPressed(2105360)) {
                // Snapshots the mode, page, cursor and flip so they can be restored later.
                savedPage = currentPage;
                savedCursor = cursorB;
                savedMode = gameMode;
                savedFlip = flipped;
                if (gameMode != 16) {
                    gameMode = 32;
                    currentPage = 0;
                    cursorB = 1;
                    flipped = true;
                } else {
                    subState = 12;
                }
            }
            changeScreen(29, 0);
        }
    }

    /**
     * Every sub-state resets the timer and unlocks actions. Each one then sets its rule bits and
     * re-enables the given slot, the other nine actors, or all actors plus the field object.
     */
    private static void setSubState(int state, int slot) {
        subStateTimer = 0;
        subState = state;
        actionsLocked = false;
        boolean enableSlot = false;
        boolean enableAll = false;
        boolean enableOthers = false;
        if (subState == 1) {
            enableAll = true;
        } else if (subState == 2) {
            enableSlot = true;
            Actor.ruleFlags &= ~1;
            Actor.ruleFlags &= ~2;
        } else if (subState == 3) {
            enableSlot = true;
            Actor.ruleFlags |= 1;
        } else if (subState == 4) {
            enableOthers = true;
            Actor.ruleFlags &= ~1;
            Actor.ruleFlags |= 2;
            Actor.ruleFlags &= ~8;
            Actor.ruleFlags &= ~0x20;
        } else if (subState == 5) {
            enableSlot = true;
            Actor.ruleFlags |= 8;
        } else if (subState == 6) {
            actors[slot].canAct = true;
            enableOthers = true;
            Actor.ruleFlags |= 0x20;
            Actor.ruleFlags &= ~8;
        } else if (subState == 7) {
            enableOthers = true;
            Actor.ruleFlags &= ~0x20;
        } else if (subState == 9) {
            enableAll = true;
            actors[5].reset();
        } else if (subState == 10) {
            actors[1].setAnimation(147, actors[1].facing);
            // Restarts the set-piece sequence from step 1.
            Actor.setPieceStep = 1;
            Actor.setPieceTimer = 0;
            Actor.setPieceDone = false;
            enableOthers = true;
        } else if (subState == 11) {
            enableSlot = true;
            enableOthers = true;
        } else if (subState == 13) {
            enableSlot = true;
        }
        if (enableAll) {
            for (int i = 0; i <= 9; i++)
                actors[i].canAct = true;
            fieldObject.canAct = true;
        }
        if (enableSlot) {
            actors[slot].canAct = true;
            // The idle animation is 1 when altPose is set and 0 otherwise.
            actors[slot].setAnimation(actors[slot].altPose ? 1 : 0, actors[slot].facing);
        }
        if (enableOthers) {
            for (int i = 0; i <= 9; i++) {
                if (i != slot) {
                    actors[i].canAct = true;
                    actors[i].setAnimation(actors[i].altPose ? 1 : 0, actors[i].facing);
                }
            }
        }
    }

    private static void freezeAll() {
        actionsLocked = true;
        for (int i = 0; i <= 9; i++)
            actors[i].canAct = false;
        fieldObject.canAct = false;
        // 14 is the action state that survives the mode checks in updateAnimations. setState
        // ignores it while state 7 or 8 is active or focusIndex is 10.
        setState(14);
    }
}
