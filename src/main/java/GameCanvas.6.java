import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] defaultCounts = {2, 2, 2, 2, 2, 2};
    public static final int[] flags;
    public static final int[] cellOffsets;
    public static Graphics screenGraphics;
    public static int screenState;
    public static long startTime;
    public static long tickCount;
    public static int cursorY5;
    public static Sprite[] sprites;
    static int scrollLimit;
    static int cameraY;
    static int offsetX;
    static int menuCursor;
    static Actor[] actors;
    static Actor[] buttons;
    static MathUtil[] effectsA;
    static MathUtil[] guideEffects;
    static Overlay cursor;
    static int stage;
    static int pendingOp;
    public static int difficulty;
    public static int divisionIndex;
    public static int currentPage;
    public static int cursorB;
    static int animTimerA;
    static int labelIndexB;
    public static boolean flipped;
    static int lastKey;
    static boolean active;
    static int currentPromo;
    static int moveTimer;
    static int[] indexArray;
    static int charIndex;
    static short[] counters;
    public static int difficulty2;
    static byte[][][] boardData;
    static byte[] byteBufferA;
    static byte[] byteBufferB;
    static String[] creditNamesA;
    static int gameMode;
    static boolean autoPlay;
    static Actor activeSprite;
    static int bonusCount;
    static long animTime;
    public static String statusText2;
    static int actionState;
    static int hoverY;
    static byte[] commandQueue;
    static int cursorX2;
    static int cursorY2;
    static int hitTimer2;
    static int battleState;
    static int hitSprite;
    static final int[] costTable;
    static final int[] colorTable;
    static int subState;
    public static int fadeLevel;
    static int shakeTimer;
    public static int resultScore;
    public static boolean cameraLocked;
    public static int lastCursor;
    public static short[] savedData;
    public static int[] drawOrder;
    public static int lastKey3;
    public static int activeEntity;
    public static int alarmTimer;
    public static long deadlineMillis;
    public static int borderMode;
    public static String[] strings;
    static byte[] saveData;
    static boolean cancelled;

    private static void runIntroStep() {
        // With autoPlay the sound comes from saved byte 42; otherwise sound 31 is used.
        byte soundId = autoPlay ? (byte) saveData[42] : (byte) 31;
        runScriptNode(29, true);
        drawHud(-1, 29, 4);
        // The progress bar reaches 100 at stage 13. For example, stage 6 shows 46.
        drawHud(stage * 100 / 13, 29, 7);
        if (stage == 0) {
            flipped = true;
            drawScriptItem(soundId, -1, false);
        } else if (stage >= 1 && stage <= 7) {
            loadLayers(1, stage, false);
        } else if (stage == 8) {
            int iconTemaTodos = 197;
            if (gameMode == 16) {
                iconTemaTodos = 196;
            }
            activeSprite = new Actor(0, iconTemaTodos);
            // One Actor is refilled for each of the 10 columns of row 0. Each placement reads its
            // values before the next loadData.
            for (int col = 9; col >= 0; col--) {
                activeSprite.loadData(boardData[0][col]);
                activeSprite.baseY = activeSprite.posY;
                activeSprite.gridRow = 0;
                activeSprite.gridColumn = col;
                activeSprite.progress = 100;
                placePiece(true, activeSprite.gridRow, activeSprite.gridColumn, activeSprite.posX, activeSprite.posY);
            }
        } else if (stage == 9) {
            releaseLayer(1);
        } else {
            // Stages 10 to 12 only refresh. At 13 the stage resets and returns before the
            // increment, so the next intro starts at 0.
            if (stage >= 13) {
                stage = 0;
                changeScreen(12, 0);
                changeScreen(13, 0);
                refreshScreen();
                return;
            }
            refreshScreen();
        }
        refreshScreen();
        stage++;
    }

    private static void clearFocusActor() {
        activeSprite = null;
        releaseLayer(0);
    }

    private static void drawFrame(boolean updateLogic) {
        // For any other shakeTimer value only the transition is drawn, and the cancel marker is
        // skipped.
        if (shakeTimer == 0 || shakeTimer == 4) {
            if (fadeLevel > 0 && !cameraLocked) {
                updateShake();
                drawStripes(updateLogic);
            } else {
                updateShake();
                setBandOffsets(scrollLimit + offsetX, cameraY + menuCursor + 0);
                paintScene();
            }
            setClipRect(screenGraphics, 0, 0, 320, 213);
            if (gameMode == 8) {
                drawTimer();
            } else if (gameMode == 16 && !Actor.scoreMarkerMode && (Actor.phase == 0 || Actor.phase == 1 || Actor.phase == 4)) {
                guideEffects[0].visible = false;
                guideEffects[0].draw(screenGraphics, updateLogic);
            }
            int index = resultScore * 5;
            int index2 = lastCursor * 5;
            // Each saved entry packs the low byte and high byte of an effect's state into one short
            if (!cameraLocked) {
                // animFrame must stay within 0..255; a larger frame would spill into the animSet
                // bits. Frame 3 of set 2 is stored as 2 << 8 | 3 = 515.
                savedData[index + 0] = (short) (effectsA[0].animFrame | (effectsA[0].animSet << 8));
                // The second effect's records start at 650. With a stride of 5, resultScore values
                // 0..129 keep the first effect's records below that offset.
                savedData[650 + index + 0] = (short) (effectsA[1].animFrame | (effectsA[1].animSet << 8));
            } else {
                // While replaying saved frames, logic updates are turned off so the actors and
                // effects below do not advance.
                updateLogic = false;
                effectsA[0].animFrame = savedData[index2 + 0] & 255;
                effectsA[1].animFrame = savedData[650 + index2 + 0] & 255;
                // The & 255 masks undo sign extension when animSet is 128 or more and the stored
                // short is negative.
                effectsA[0].animSet = (savedData[index2 + 0] >> 8) & 255;
                effectsA[1].animSet = (savedData[650 + index2 + 0] >> 8) & 255;
            }
            sortOrder();
            if (gameMode < 8 && !cameraLocked) {
                drawScoreBoard();
            }
            cursor.drawBase(screenGraphics);
            // Entries below 10 are actors, 10 and 11 are the two effects, and anything higher is
            // the cursor.
            for (int i = 0; i < drawOrder.length; i++) {
                if (drawOrder[i] < 10) {
                    actors[drawOrder[i]].draw(screenGraphics, updateLogic);
                } else if (drawOrder[i] < 12) {
                    effectsA[drawOrder[i] - 10].draw(screenGraphics, updateLogic);
                } else {
                    cursor.draw(screenGraphics, updateLogic);
                }
            }
            if (screenState != 41 && !cameraLocked) {
                if (actors[activeEntity].stateFlags == 2 || actors[activeEntity].stateFlags == 131072) {
                    int x = MathUtil.toScreenX(actors[activeEntity].worldX);
                    int y = MathUtil.toScreenY(actors[activeEntity].worldY);
                    if (!actors[activeEntity].isVisible()) {
                        // An off-screen entity gets an edge marker at x 320 (flipped) or x 0. A
                        // marker is drawn only when x is outside 0..320.
                        if (x > 320) {
                            drawSpriteFrame(27, 3, animTime, 320, y - 20, 0, 1);
                        } else if(x < 0) {
                            drawSpriteFrame(27, 3, animTime, 0, y - 20, 0, 0);
                        }
                    } else {
                        if ((Actor.eventCode >= 0 && Actor.eventCode <= 4) || bonusCount > 0){
                            // The icon shows on even counts only and counts down only on logic
                            // frames, so it blinks while bonusCount runs out.
                            if (bonusCount % 2 == 0) {
                                drawSpriteFrame(4, 3, Actor.eventTime, x, y - 69, 0, 0);
                            }
                            if (updateLogic && bonusCount > 0) {
                                bonusCount = bonusCount - 1;
                            }
                        } else if(Actor.showWarning) {
                            drawSpriteFrame(27, 6, animTime, x, y - 69, 0, 0);
                            Actor.showWarning = false;
                        } else if (Actor.showCallout) {
                            if (Actor.calloutTarget == -1) {
                                drawSpriteFrame(27, 22, animTime, x, y - 69, 0, 0);
                            } else {
                                drawSpriteFrame(27, 11, animTime, x + (flipped ? 32 : -32), y - 40, 0, 0);
                            }
                            Actor.showCallout = false;
                        }
                        if (battleState == 3 && actors[activeEntity].engaged) {
                            if (hitTimer2 % 2 == 0) {
                                drawSpriteFrame(27, hitSprite, cursorY2, x, y - 69, 0, 0);
                            }
                            // A result is taken once, when key 256 is not held. It is 1 if
                            // cursorY2 lies strictly between the two table values for this sprite,
                            // otherwise 2. hitSprite must be at least 15.
                            if (!isKeyHeld(256) && cursorX2 == 0) {
                                cursorX2 =
                                    (cursorY2 > costTable[hitSprite - 15] && cursorY2 < colorTable[hitSprite - 15]) ?
                                    1 : 2;
                                // The 4 ticks of hitTimer2 make the marker above blink, since it
                                // is drawn only on even counts.
                                hitTimer2 = 4;
                            }
                            if (updateLogic && hitTimer2 > 0) {
                                hitTimer2--;
                            }
                        }
                    }
                }
                if (lastKey3 != -1 && !actors[lastKey3].isVisible()) {
                    int x2 = MathUtil.toScreenX(actors[lastKey3].worldX);
                    int y2 = MathUtil.toScreenY(actors[lastKey3].worldY);
                    if (x2 > 320) {
                        drawSpriteFrame(27, 4, animTime, 320, y2 - 20, 0, 1);
                    } else if (x2 < 0) {
                        drawSpriteFrame(27, 4, animTime, 0, y2 - 20, 0, 0);
                    }
                }
            }
            if (borderMode >= 0) {
                // This fills the strip the horizontal offset exposes: offsetX = 12 covers x
                // 308..320, and offsetX = -12 covers x 0..12.
                fillAndOutlineRect(0, -1, offsetX < 0 ? 0 : 320 - offsetX, 0, offsetX < 0 ? -offsetX : offsetX, 213);
                // The same rule applies vertically for menuCursor, within the 213-pixel-high play
                // area.
                fillAndOutlineRect(0, -1, 0, menuCursor < 0 ? 0 : 213 - menuCursor, 320, menuCursor < 0 ? -menuCursor : menuCursor);
            }
            if (gameMode < 8 && !cameraLocked) {
                drawScoreBoard();
            } else if (gameMode == 16) {
                drawMenuOverlay();
            } else if (gameMode == 8 && actors[0].action == 100) {
                drawSpriteFrame(12, (saveData[6] * 16) + 15, actors[0].actionTimer, 160, 106, 0, 0);
            }
            if (updateLogic && !cameraLocked) {
                updateAnimations();
                updateJump();
                // Inside this branch shakeTimer is 0 or 4, so the transition overlay is drawn only
                // at 4.
                if (shakeTimer != 0 && shakeTimer == 4) {
                    renderTransition();
                }
                drawStageText();
            }
        } else {
            setClipRect(screenGraphics, 0, 0, 320, 213);
            renderTransition();
            return;
        }
        if (updateLogic && cancelled) {
            drawSpriteFrame(27, 23, animTime, 9, 205, 0, 0);
        }
    }

    private static void drawScoreBoard() {
        int scoreSquares = 0;
        int scoreStars = 19;
        int penaltyCards = currentPage;
        int rocketCards = cursorB;
        // Away side swaps which counters and card counts appear on the left and right.
        if (!actors[0].isHomeSide) {
            scoreSquares = 19;
            scoreStars = 0;
            penaltyCards = cursorB;
            rocketCards = currentPage;
        }
        setClipRect(screenGraphics, 0, 0, 320, 213);
        sprites[6].draw(screenGraphics, 0, 160, 0, 0, 0, 0, 0, -1);
        sprites[19].draw(screenGraphics, penaltyCards, 79, 2, 0, 0, 0, 0, -1);
        sprites[19].draw(screenGraphics, rocketCards, 220, 2, 0, 0, 0, 0, -1);
        layoutText(new StringBuffer().append("").append(counters[scoreSquares]).toString(), 130, 4, 8224);
        layoutText(new StringBuffer().append("").append(counters[scoreStars]).toString(), 193, 4, 8192);
        int currentMinutes = getTimeUnit(0);
        int currentSeconds = getTimeUnit(1);
        StringBuffer minutesText;
        String minutesPrefix;
        // Minutes and seconds are zero-padded to two digits, so 7 shows "07". statusText2 ends up
        // as "MM:SS".
        if (currentMinutes >= 10) {
            minutesText = new StringBuffer();
            minutesPrefix = "";
        } else {
            minutesText = new StringBuffer();
            minutesPrefix = "0";
        }
        String minutesString = minutesPrefix;
        minutesString = minutesText.append(minutesString).append(currentMinutes).toString();
        String timerString = minutesString;
        layoutText(timerString, 159, 14, 12320);
        statusText2 = new StringBuffer().append(timerString).append(":").toString();
        layoutText(":", 159, 14, 12288);
        StringBuffer secondsText;
        String secondsPrefix;
        if (currentSeconds < 10) {
            secondsText = new StringBuffer();
            secondsPrefix = "0";
        } else {
            secondsText = new StringBuffer();
            secondsPrefix = "";
        }
        String secondsString = secondsPrefix;
        secondsString = secondsText.append(secondsString).append(currentSeconds).toString();
        String secondsOnly = secondsString;
        layoutText(secondsOnly, 162, 14, 12288);
        statusText2 = new StringBuffer().append(statusText2).append(secondsOnly).toString();
        layoutText(new StringBuffer().append("").append(alarmTimer).toString(), 163, 4, 12320);
        // Only difficulty2 values 0..3 are shown as numbers, one-based; anything else shows a
        // fixed string.
        if (difficulty2 < 0 || difficulty2 >= 4) {
            layoutText(strings[369], 144, 14, 4128);
        } else {
            layoutText(new StringBuffer().append("").append(difficulty2 + 1).toString(), 144, 14, 12320);
        }
        drawBars(0);
    }

    private static void drawMenuOverlay() {
        boolean showScrollUp = false;
        boolean showScrollDown = false;
        boolean drawPanel = false;
        int listRow = 5;
        int rowOffset = 0;
        if (actors[0].action != 113) {
            sprites[22].draw(screenGraphics, 28, 10, 130, 0, 0, 0, 0, -1);
            int scrollFrame = 29;
            if (Actor.panelHeight >= 30) {
                // Once the panel is at least 30 pixels tall, the scroll frame alternates between
                // 30 and 31 on each tick.
                scrollFrame = (animTime % 2L) == 0 ? 30 : 31;
            }
            // The clip shows only the top panelHeight pixels above y = 130.
            setClipRect(screenGraphics, 0, 130 - Actor.panelHeight, 320, Actor.panelHeight);
            sprites[22].draw(screenGraphics, scrollFrame, 10, 130, 0, 0, 0, 0, -1);
            setClipRect(screenGraphics, 0, 0, 320, 213);
            sprites[22].draw(screenGraphics, 32, 10, 130, 0, 0, 0, 0, -1);
            if (actors[0].action == 115) {
                runScriptNode(37, false);
                drawSpriteNode(-1, 37, 3, difficulty == 0);
                showTextAt(null, 37, 6, false);
                drawSpriteNode(-1, 37, 4, difficulty == 1);
                showTextAt(null, 37, 7, false);
                drawSpriteNode(-1, 37, 5, difficulty == 2);
                showTextAt(null, 37, 8, false);
                showTextAt(null, 37, 2, false);
                showTextAt(null, 37, 9, false);
            } else if (actors[0].action == 116) {
                drawHud(-1, 26, 2);
                showTextAt(strings[313], 26, 5, false);
            }
            drawPanel = true;
            // With the panel up, the list reads actor 0 and uses frame sets shifted by 4.
            listRow = 0;
            rowOffset = 4;
        }
        // While subState is non-zero, the list and letterbox bars are not drawn.
        if (subState != 0) {
            return;
        }
        if (actors[listRow].actionGroup == 33 && (actors[listRow].action == 114 || actors[listRow].action == 109 || actors[listRow].action == 110)) {
            int topRow = sprites[22].getFrameCount(3 + rowOffset);
            int listHeight = sprites[22].getFrameCount(6 + rowOffset);
            boolean listVisible = drawPanel ? true : false;
            // actionTimer runs through the intro frames, then a 20-tick blink switching every 2
            // ticks, then the list frames, and finally the bars.
            if (actors[listRow].actionTimer < topRow) {
                drawBorder(3 + rowOffset, actors[listRow].actionTimer, 42, listVisible ? 1 : 0);
            } else if (actors[listRow].actionTimer < topRow + 20) {
                drawBorder((actors[listRow].actionTimer % 4 < 2 ? 5 : 4) + rowOffset, 0, 42, listVisible ? 1 : 0);
                showScrollUp = drawPanel;
                showScrollDown = !drawPanel;
            } else if (actors[listRow].actionTimer < topRow + 20 + listHeight) {
                drawBorder(6 + rowOffset, actors[listRow].actionTimer - topRow - 20, 42, listVisible ? 1 : 0);
            } else if (!drawPanel) {
                // The two bars, each 26 pixels tall, letterbox the 213-pixel screen.
                fillAndOutlineRect(0, -1, 0, 0, 320, 26);
                fillAndOutlineRect(0, -1, 0, 187, 320, 26);
            }
        } else if (!drawPanel && (actors[5].actionGroup != 33 || actors[5].action != 111)) {
            fillAndOutlineRect(0, -1, 0, 0, 320, 26);
            fillAndOutlineRect(0, -1, 0, 187, 320, 26);
        }
        if (showScrollUp) {
            showTextAt(new StringBuffer().append("").append(Actor.scores[0]).toString(), 42, 4, false);
            showTextAt(creditNamesA[animTimerA], 42, 2, false);
        }
        if (showScrollDown) {
            showTextAt(new StringBuffer().append("").append(Actor.scores[1]).toString(), 42, 5, false);
            showTextAt(creditNamesA[labelIndexB], 42, 3, false);
        }
        if (drawPanel && hoverY == -1 && (actionState == -1 || actionState == 7 || actionState == 8) && actors[0].actionGroup == 33 && actors[0].action != 110 && actors[0].action != 116 && (actors[0].action != 112 || actors[0].actionTimer != 60)) {
            drawBorder(-1, -1, 42, 6);
            showTextAt(creditNamesA[animTimerA], 42, 7, false);
            showTextAt(creditNamesA[labelIndexB], 42, 8, false);
            for (int statIndex = 0; statIndex < 5; statIndex++) {
                if (!Actor.scoreMarkerMode) {
                    showTextAt(new StringBuffer().append("").append(statIndex + 1).toString(), 42, statIndex + 9, false);
                }
                // scores 2..6 and 7..11 are the two sides' per-row values. Zero values are left
                // blank, and the higher side is highlighted.
                if (Actor.scores[statIndex + 2] != 0) {
                    showTextAt(new StringBuffer().append("").append(Actor.scores[statIndex + 2]).toString(), 42, statIndex + 14, Actor.scores[statIndex + 2] > Actor.scores[statIndex + 7]);
                }
                if (Actor.scores[statIndex + 7] != 0) {
                    showTextAt(new StringBuffer().append("").append(Actor.scores[statIndex + 7]).toString(), 42, statIndex + 19, Actor.scores[statIndex + 7] > Actor.scores[statIndex + 2]);
                    if (Actor.scoreMarkerMode) {
                        // In marker mode the row number is replaced by "e" when the second side
                        // has a value.
                        showTextAt("e", 42, statIndex + 9, false);
                    }
                }
            }
            showTextAt(new StringBuffer().append("").append(Actor.scores[0]).toString(), 42, 24, Actor.scores[0] > Actor.scores[1]);
            showTextAt(new StringBuffer().append("").append(Actor.scores[1]).toString(), 42, 25, Actor.scores[1] > Actor.scores[0]);
        }
    }

    private static void drawTimer() {
        runScriptNode(43, false);
        showTextAt(new StringBuffer().append("").append(creditNamesA[animTimerA]).toString(), 43, 2, false);
        showTextAt(new StringBuffer().append("").append(counters[0]).append("/").append(Actor.goalTargets[charIndex]).toString(), 43, 3, false);
        // Milliseconds are truncated to whole seconds, so 45999 shows 45.
        int timeMillis = (int) deadlineMillis;
        int timeSec = (int) (timeMillis / 1000);
        layoutText(new StringBuffer().append("").append(timeSec).toString(), 22, 16, 16);
    }

    // Stores a command triple in the first free slot of the command queue
    private static void drawBand(int command, int first, int second) {
        int playerIndex;
        // This scan has no bound, so callers must leave at least one slot with a zero command
        // byte, or indexing runs past the end of the queue. A command value of 0 would make the
        // stored slot look free again.
        for (playerIndex = 0; commandQueue[3 * playerIndex + 0] != 0; playerIndex++) {
        }
        commandQueue[3 * playerIndex + 0] = (byte) command;
        commandQueue[3 * playerIndex + 1] = (byte) first;
        commandQueue[3 * playerIndex + 2] = (byte) second;
    }

    private static void applyQueuedSwaps() {
        byteBufferB = new byte[10];
        // This walks 15 slots of 3 bytes, so commandQueue must hold at least 45 bytes.
        for (int index = 0; index < 5 * 3; index++) {
            if (commandQueue[3 * index + 0] == 2) {
                byte fromPos = commandQueue[3 * index + 1];
                byte toPos = commandQueue[3 * index + 2];
                // The actor index is read before the button is emptied with marker 100, because
                // the actor must move to the destination button.
                int tmp = buttons[byteBufferA[fromPos]].actorIndex;
                buttons[byteBufferA[fromPos]].appearance = actors[tmp].appearance;
                buttons[byteBufferA[fromPos]].actorIndex = 100;
                buttons[byteBufferA[toPos]].actorIndex = tmp;
                actors[tmp].assignPosition(byteBufferA[toPos]);
                // tmp is reused to swap the two byteBufferA entries, keeping slot-to-button
                // mapping in step with the move.
                tmp = byteBufferA[fromPos];
                byteBufferA[fromPos] = byteBufferA[toPos];
                byteBufferA[toPos] = (byte) tmp;
                // The slot is marked 4 rather than cleared to 0. The swap is then not repeated,
                // and drawBand does not reuse the slot.
                commandQueue[3 * index + 0] = 4;
            }
        }
    }

    private static int findCommandIndex(int command) {
        for (int i = 0; i < 5 * 3; i++) {
            if (commandQueue[3 * i + 0] == command) {
                // This returns the slot number; the command's bytes start at 3 times it. It
                // returns -1 when no slot holds the command.
                return i;
            }
        }
        return -1;
    }
}
