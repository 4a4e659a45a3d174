import javax.microedition.lcdui.Canvas;

/**
 * Every screen keeps its state in static fields, and menuSelection is shared by all menus, so each
 * handler wraps it with its own item count.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] defaultCounts = {2, 2, 2, 2, 2, 2};
    public static final int[] flags;
    public static final int[] cellOffsets;
    public static GloftKBPB midlet;
    public static boolean pauseLocked;
    public static int screenState;
    public static long startTime;
    public static Sprite cursorSprite;
    public static int bankIndex;
    public static int bankSlot;
    public static GameEngine menuRenderer;
    public static int countdown;
    public static int cursorPos;
    static int scrollLimit;
    static int cameraY;
    static Actor[] actors;
    static Actor[] buttons;
    static MathUtil[] effectsB;
    static MathUtil[] effectsA;
    static Overlay cursor;
    public static int teamA;
    public static int teamB;
    static int animTimerA;
    static int labelIndexB;
    public static boolean flipped;
    static int lastKey;
    static boolean dirtyFlag;
    static byte byteAD;
    static int pendingAction;
    static int boxY;
    static String statusText;
    static int hoverIndex;
    static int cooldownTicks;
    static int nextPhase;
    static short[] counters;
    static short[] cellScores;
    static int helpIndex;
    static byte[][] byteGrid;
    public static int difficulty2;
    static byte[][][] boardData;
    static byte[] byteBufferA;
    static byte[] byteBufferB;
    static String[] creditNamesA;
    static String[] labels;
    static boolean flagBv;
    static boolean flagBw;
    static int bgBase;
    static int bgOffset;
    static int gameMode;
    static byte[] byteBO;
    static int battleState;
    static int savedMode;
    public static boolean flagCG;
    public static int defaultCursor;
    public static boolean cameraLocked;
    public static boolean flagCL;
    public static int lastCursor;
    public static int cursorAnchor;
    public static boolean confirmStage;
    public static boolean acceptingInput;
    public static boolean bonusReady;
    public static long lastClock;
    public static boolean barsEnabled;
    public static boolean defaultHide;
    static int formationA;
    static int homeFlags;
    public static boolean cachedFlag;
    public static int borderMode;
    public static boolean flagDY;
    public static int pendingIndex;
    public static int lastSelection;
    public static boolean confirmed2;
    public static int exitCountdown;
    public static String[] strings;
    public static String[] gameNames;
    public static boolean flagEu;
    static byte[] saveData;
    static int command;
    static int menuSelection;
    static int menuCount;
    static int lastAction;
    static boolean drawingHidden;
    static int originX;
    static int colorOverride;
    static int colorOverride2;
    static boolean flagEZ;
    static boolean cancelled;

    /**
     * Main and in-game menus, including the paged help screen.
     */
    private static void updateMainMenu() {
        drawFrame(false);
        int n2 = 0;
        // When input is not accepted, node 27 is drawn instead and n2 = 1 shifts every row down by
        // one, so menuSelection + n2 still matches the full menu's action numbers.
        if (command == 24) {
            if (!acceptingInput) {
                runScriptNode(27, true);
                n2 = 1;
            } else {
                runScriptNode(command, true);
            }
        } else {
            runScriptNode(command, true);
        }
        int n = 0;
        if (command == 28) {
            int n5;
            if (gameMode < 8 || gameMode > 16) {
                n = 6;
                // Each help page uses two consecutive strings, shown at nodes 8 and 11, hence the
                // doubled selection. Page 3 (menuSelection 2) reads strings 297 and 298.
                n5 = 293 + (menuSelection << 1);
            } else if (gameMode == 8) {
                n = 1;
                n5 = 314;
            } else {
                n = 3;
                n5 = 305 + (menuSelection << 1);
            }
            showTextAt(strings[n5], 28, 8, false);
            showTextAt(strings[n5 + 1], 28, 11, false);
            // The page counter and the extra border parts appear only when there is more than one
            // page.
            if (n > 1) {
                showTextAt(new StringBuffer().append(menuSelection + 1).append("/").append(n).toString(), 28, 12, false);
                showTextAt(null, 28, 5, false);
                drawBorder(-1, -1, 28, 13);
                drawBorder(-1, -1, 28, 14);
            }
        } else if (command == 3) {
            drawBorder(-1, -1, 3, 9);
        }
        if (drawingHidden) {
            refreshScreen();
        }
        if (isKeyPressed(2105360)) {
            if (command == 24) {
                if (menuSelection == 0) {
                    screenState = 5;
                    lastClock = startTime;
                    lastAction = 50;
                } else if ((menuSelection + n2) == 1 && acceptingInput) {
                    borderMode = 0;
                    cameraLocked = true;
                    cancelled = false;
                    lastCursor = cursorAnchor = defaultCursor;
                    flagCG = false;
                    flagCL = true;
                    confirmStage = true;
                    defaultHide = barsEnabled;
                    barsEnabled = false;
                    screenState = 5;
                    acceptingInput = false;
                    bonusReady = false;
                } else if ((menuSelection + n2) == 7) {
                    changeScreen(3, 0);
                } else if ((menuSelection + n2) == 6) {
                    changeScreen(18, 0);
                } else if ((menuSelection + n2) == 2) {
                    changeScreen(44, 0);
                } else if ((menuSelection + n2) == 3) {
                    changeScreen(10, 0);
                    flagEZ = true;
                } else if ((menuSelection + n2) == 5) {
                    changeScreen(6, 0);
                } else if ((menuSelection + n2) == 4) {
                    changeScreen(28, 0);
                }
                GameEngine.playSound(15);
            } else if (command == 25) {
                if (menuSelection == 0) {
                    screenState = 5;
                    lastClock = startTime;
                    lastAction = 50;
                } else {
                    changeScreen(menuSelection == 4 ? 3 : menuSelection == 3 ? 18 : menuSelection == 2 ? 6 : 28, 0);
                }
                GameEngine.playSound(15);
            } else if (command == 18 && isKeyPressed(2097152)) {
                exitCountdown = 5;
                if (gameMode == 8 || gameMode == 16) {
                    flagBv = true;
                    flagBw = true;
                    bgBase = 32;
                    bgOffset = -1;
                    screenState = 8;
                } else {
                    flagBv = true;
                    flagBw = true;
                    bgBase = 32;
                    bgOffset = -1;
                    screenState = 8;
                    if (gameMode == 4) {
                    }
                    menuSelection = 0;
                }
                GameEngine.playSound(15);
            } else if (command == 3 && isKeyPressed(2097152)) {
                pauseLocked = false;
            } else if (command == 28 && isKeyPressed(2097152)) {
                // Advances the page and wraps after the last one.
                menuSelection = (menuSelection + 1) % n;
            }
            refreshScreen();
            return;
        }
        if (isKeyPressed(1048576)) {
            if (command == 24 || command == 25) {
                screenState = 5;
                lastClock = startTime;
                lastAction = 50;
            } else {
                // Back from a submenu goes to menu 25 while gameMode is between 8 and 64,
                // otherwise to menu 24.
                changeScreen((gameMode >= 8 && gameMode <= 64) ? 25 : 24, 0);
            }
            return;
        }
        if (command == 28) {
            if (isKeyPressed(4100)) {
                // Adding n - 1 before the modulo steps back one page without going negative: with
                // 6 pages, page 0 goes to 5.
                menuSelection = (menuSelection + n - 1) % n;
                refreshScreen();
                return;
            }
            if (isKeyPressed(16392)) {
                menuSelection = (menuSelection + 1) % n;
                refreshScreen();
                return;
            }
        } else {
            handleNavigation();
        }
    }

    /**
     * Toggles the six option flags shown on screen 44.
     */
    private static void updateFlagsMenu() {
        drawFrame(false);
        runScriptNode(44, true);
        // Each bit of homeFlags, from bit 0 up, drives one of sprite nodes 8..13.
        drawSpriteNode(-1, 44, 8, (homeFlags & 1) != 0);
        drawSpriteNode(-1, 44, 9, (homeFlags & 2) != 0);
        drawSpriteNode(-1, 44, 10, (homeFlags & 4) != 0);
        drawSpriteNode(-1, 44, 11, (homeFlags & 8) != 0);
        drawSpriteNode(-1, 44, 12, (homeFlags & 16) != 0);
        drawSpriteNode(-1, 44, 13, (homeFlags & 32) != 0);
        showTextAt(labels[teamA * 3], 44, 24, false);
        showTextAt(strings[283 + menuSelection], 44, 28, false);
        if (isKeyPressed(2105360)) {
            if (menuSelection == 0 || menuSelection == 1) {
                // Rows 0 and 1 both flip bits 0 and 1 together.
                homeFlags ^= 1;
                homeFlags ^= 1 << 1;
            } else if (menuSelection == 2) {
                homeFlags ^= 1 << 2;
            } else if (menuSelection == 3) {
                homeFlags ^= 1 << 3;
            } else if (menuSelection == 4) {
                homeFlags ^= 1 << 4;
            } else if (menuSelection == 5) {
                homeFlags ^= 1 << 5;
            }
            GameEngine.playSound(15);
            return;
        }
        if (isKeyPressed(1048576)) {
            changeScreen(24, 0);
            return;
        }
        handleNavigation();
    }

    /**
     * Lineup screen: formation choice and swapping players between slots.
     */
    private static void updateSelectionScreen() {
        if (flagEZ) {
            drawFrame(false);
        } else {
            drawHud(-1, 10, 0);
        }
        runScriptNode(10, true);
        menuCount = 10;
        // Six border frames per formation: the base frame, plus 1..5 for a selected slot among the
        // first five. Example: formation 2 with slot 3 selected gives 12 + 4 = 16.
        int n = 0 + formationA * 6;
        for (int i = 0; i < 10; ++i) {
            // The name key is the big-endian unsigned short at offset 12 + 2 × player index in
            // byteGrid[0].
            int key = readBEUnsignedShort(byteGrid[0], 12 + byteBufferA[i] * 2);
            originX = ((menuSelection == i || hoverIndex == i) ? -7 : 0);
            if (i < 5 && menuSelection == i) {
                n += i + 1;
            }
            drawSpriteNode(-1, 10, 5 + i, menuSelection == i || hoverIndex == i);
            if (hoverIndex == i) {
                colorOverride = 3;
            }
            showTextAt(creditNamesA[key], 10, 18 + i, i < 5);
            colorOverride = 0;
            // Unmarked slots show the player's icon from boardData; marked slots show icon 43
            // outside the first five or 44 inside them.
            drawSpriteNode((byteBufferB[i] == 0) ? (boardData[0][byteBufferA[i]][0] + 28) : ((i >= 5) ? 43 : 44), 10, 28 + i, false);
        }
        originX = 0;
        drawBorder(n, -1, 10, 4);
        for (int j = 0; j < 3; ++j) {
            drawSpriteNode(-1, 10, 15 + j, formationA == j);
            showTextAt(null, 10, 60 + j, false);
        }
        if (menuSelection >= 0) {
            for (int k = 0; k < 7; ++k) {
                byte b = boardData[0][byteBufferA[menuSelection]][5 + k];
                if (hoverIndex == -1) {
                    drawHud(-1, 10, 38 + k);
                    drawHud(b, 10, 45 + k);
                    showTextAt(String.valueOf(new StringBuffer().append("").append(b).toString()), 10, 70 + k, false);
                } else {
                    byte b2 = boardData[0][byteBufferA[hoverIndex]][5 + k];
                    showTextAt(String.valueOf(new StringBuffer().append("").append(b2).toString()), 10, 85 + k, b2 > b);
                    showTextAt(String.valueOf(new StringBuffer().append("").append(b).toString()), 10, 70 + k, b > b2);
                    drawHud(-1, 10, 78 + k);
                    int n5;
                    if (b2 != b) {
                        int n3;
                        int n4;
                        if (b2 < b) {
                            n3 = b2;
                            n4 = b;
                        } else {
                            n3 = b;
                            n4 = b2;
                        }
                        int n6 = n4 - n3;
                        int n7 = (b2 - b > 0) ? 1 : -1;
                        // The bar value starts at 50 and moves toward the better side: 2 per point
                        // up to a gap of 10, then gap + 10 up to a gap of 30, then a fixed 40, so
                        // it stays within 10..90. Example: 60 against 75 is a gap of 15, giving 50
                        // + 25 = 75.
                        n5 = 50;
                        if (n6 <= 10) {
                            n5 += n6 * n7 * 2;
                        } else if (n6 <= 30) {
                            n5 += (n6 - 10 + 20) * n7;
                        } else {
                            n5 += 40 * n7;
                        }
                    } else {
                        n5 = 50;
                    }
                    colorOverride2 = 587294;
                    drawHud(n5, 10, 78 + k);
                    colorOverride2 = 0;
                }
            }
        }
        showTextAt(labels[teamA * 3], 10, 67, false);
        showTextAt(null, 10, flagEZ ? 66 : 65, false);
        if (isKeyPressed(8208)) {
            if (menuSelection == -1) {
                screenState = 5;
                lastClock = startTime;
                GameEngine.playSound(15);
            } else if (hoverIndex == -1) {
                if (byteBufferB[menuSelection] == 0) {
                    hoverIndex = menuSelection;
                    GameEngine.playSound(15);
                }
            } else if (menuSelection == hoverIndex) {
                hoverIndex = -1;
            } else if (byteBufferB[menuSelection] == 0) {
                byte n8 = (byte) menuSelection;
                byte n9 = (byte) hoverIndex;
                // Only swaps that involve the first five slots change anything; two slots outside
                // them just drop the held slot below.
                if (n8 < 5 || n9 < 5) {
                    if (n8 < 5 && n9 < 5) {
                        // Both slots in the first five: the two actors exchange slot numbers and
                        // the slot contents swap, so each actor stays with its player.
                        int n10 = buttons[byteBufferA[menuSelection]].linkIndex;
                        int n11 = buttons[byteBufferA[hoverIndex]].linkIndex;
                        actors[n10].slotIndex = hoverIndex;
                        actors[n11].slotIndex = menuSelection;
                        byte n12 = byteBufferA[menuSelection];
                        byteBufferA[menuSelection] = byteBufferA[hoverIndex];
                        byteBufferA[hoverIndex] = n12;
                    } else {
                        // benchSlot is the slot outside the first five, lineupSlot the one inside
                        int benchSlot;
                        int lineupSlot;
                        if (n8 < 5) {
                            benchSlot = hoverIndex;
                            lineupSlot = menuSelection;
                        } else {
                            lineupSlot = hoverIndex;
                            benchSlot = menuSelection;
                        }
                        // Here the swap goes through swapSlots, and both slots are marked in
                        // byteBufferB; a marked slot can no longer be picked up, because confirm
                        // requires byteBufferB == 0.
                        if (flagEZ) {
                            swapSlots(2, lineupSlot, benchSlot);
                            if (n8 != n9) {
                                byteBufferB[benchSlot] = 1;
                                byteBufferB[lineupSlot] = 1;
                            }
                        } else {
                            // The incoming player takes over the outgoing player's actor. The
                            // outgoing entry keeps the actor's state and gets linkIndex 100, the
                            // actor is attached to the incoming entry, and only then are the slot
                            // contents swapped.
                            int n19 = buttons[byteBufferA[lineupSlot]].linkIndex;
                            buttons[byteBufferA[lineupSlot]].state = actors[n19].state;
                            buttons[byteBufferA[lineupSlot]].linkIndex = 100;
                            buttons[byteBufferA[benchSlot]].linkIndex = n19;
                            actors[n19].attach(byteBufferA[benchSlot]);
                            byte n20 = byteBufferA[menuSelection];
                            byteBufferA[menuSelection] = byteBufferA[hoverIndex];
                            byteBufferA[hoverIndex] = n20;
                        }
                    }
                }
                hoverIndex = -1;
                GameEngine.playSound(15);
            }
        } else if (flagEZ && isKeyPressed(1048576)) {
            changeScreen(24, 0);
        } else if (!flagEZ && isKeyPressed(2097152)) {
            screenState = 5;
            lastClock = startTime;
        } else if (isKeyPressed(4100)) {
            // Adding 2 modulo 3 steps back one formation without going negative.
            formationA = (formationA + 2) % 3;
        } else if (isKeyPressed(16392)) {
            formationA = (formationA + 1) % 3;
        } else {
            if (isKeyPressed(65538)) {
                menuSelection = (menuSelection + 1 + menuCount) % menuCount;
                refreshScreen();
            }
            if (isKeyPressed(1025)) {
                // From no selection (-1), up first moves to 0 so the wrap lands on the last slot;
                // down needs no such step, since -1 + 1 already gives 0.
                if (menuSelection == -1) {
                    menuSelection = 0;
                }
                menuSelection = (menuSelection - 1 + menuCount) % menuCount;
                refreshScreen();
            }
        }
    }

    /**
     * Options menu: toggles and language switch.
     */
    private static void updateSoundMenu() {
        int n = 34;
        // Counts down once per frame. Confirm is accepted only after it goes negative, and the
        // toggles below restart it at 10 so one press cannot flip them twice.
        --cooldownTicks;
        if (command == 6) {
            n = 6;
            drawFrame(false);
        }
        runScriptNode(command, true);
        if (!drawingHidden) {
            showTextAt((saveData[2] == 1) ? null : strings[53], n, 3, false);
            showTextAt(flagEu ? null : strings[53], n, 11, false);
            showTextAt((saveData[5] == 1) ? null : strings[53], n, 13, false);
        }
        if (isKeyPressed(2105360) && cooldownTicks < 0) {
            if (menuSelection == 0) {
                saveData[2] = (byte) ((saveData[2] == 1) ? 0 : 1);
            } else if (menuSelection == 1) {
                flagEu = !flagEu;
                cooldownTicks = 10;
                if (!flagEu) {
                    GameEngine.stopSound();
                }
            } else if (menuSelection == 2) {
                saveData[5] = (byte) ((saveData[5] == 1) ? 0 : 1);
                cooldownTicks = 10;
                if (saveData[5] == 1) {
                    clearHud();
                }
            } else if (menuSelection == 3) {
                // The language value cycles through 0..6, and both string tables are reloaded so
                // the new texts show at once.
                saveData[6] = (byte) ((saveData[6] + 1) % 7);
                strings = loadStringTable("/0str.bin", 0);
                gameNames = loadStringTable("/IGP0.bin", 1);
            }
            if (menuSelection == 1) {
                GameEngine.playSound(15);
            }
        } else if (isKeyPressed(1048576)) {
            // Screen 6 is the in-game version and returns to menu 25 or 24; otherwise back goes to
            // screen 32. Settings are written to the record store on every exit.
            changeScreen((command == 6) ? ((gameMode >= 8 && gameMode <= 64) ? 25 : 24) : 32, 0);
            syncRecordStore(true);
        } else if (isKeyPressed(65538)) {
            // Navigation wraps over rows 0..2.
            menuSelection = (menuSelection + 1 + 3) % 3;
            refreshScreen();
        }
        if (isKeyPressed(1025)) {
            menuSelection = (menuSelection - 1 + 3) % 3;
            refreshScreen();
        }
    }

    /**
     * Result screen with both teams' statistics.
     */
    private static void updateResultScreen() {
        GameEngine.playTrack((difficulty2 != 1) ? 7 : 8, true);
        runScriptNode(41, true);
        int n = teamA;
        int n2 = teamB;
        int n3 = 0;
        int n4 = 19;
        // flipped decides which team fills the first column; counters holds 19 entries per side,
        // starting at 0 and 19.
        if (!flipped) {
            n = teamB;
            n2 = teamA;
            n3 = 19;
            n4 = 0;
        }
        switch (difficulty2) {
            case 0: {
                showTextAt(null, 41, 33, false);
                break;
            }
            case 1: {
                showTextAt(null, 41, 34, false);
                break;
            }
            case 2: {
                showTextAt(null, 41, 35, false);
                break;
            }
            case 3: {
                showTextAt(null, 41, 36, false);
                break;
            }
            case 4: {
                showTextAt(null, 41, 37, false);
                break;
            }
            default: {
                break;
            }
        }
        drawSpriteNode(n, 41, 9, false);
        drawSpriteNode(n2, 41, 10, false);
        showTextAt(labels[n * 3 + 2], 41, 31, false);
        showTextAt(labels[n2 * 3 + 2], 41, 32, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[n3 + 0]).toString()), 41, 21, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[n3 + 4]).toString()), 41, 22, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[n3 + 7]).toString()), 41, 23, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[n3 + 8]).toString()), 41, 24, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[n3 + 9]).toString()), 41, 25, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[n4 + 0]).toString()), 41, 26, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[n4 + 4]).toString()), 41, 27, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[n4 + 7]).toString()), 41, 29, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[n4 + 8]).toString()), 41, 28, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[n4 + 9]).toString()), 41, 30, false);
        int savedAction = lastAction;
        // lastAction is lowered by 5 only for this check and then restored. The message box
        // therefore shows only while lastAction exceeds 5, and the stored value is left unchanged.
        lastAction -= 5;
        if (lastAction > 0) {
            drawHud(-1, 7, 0);
            if (!drawingHidden) {
                flagDY = true;
                showTextAt(formatText(helpIndex), 7, 2, false);
                flagDY = false;
            }
        }
        lastAction = savedAction;
        runScriptNode(7, false);
        if (isKeyPressed(2105360)) {
            if (confirmed2) {
                GameEngine.clearAudio();
                if (difficulty2 == 1) {
                    changeScreen(14, 0);
                    for (int i = 0; i <= 9; ++i) {
                        actors[i].tint = -25600;
                    }
                    cursor.tint = -25600;
                    // The random result is folded into 0 or 1 and used as the phase for all nine
                    // effects.
                    int n5 = MathUtil.randomRange(0, 2);
                    if (n5 == 0) {
                        n5 = 0;
                    } else {
                        n5 = 1;
                    }
                    for (int j = 0; j < 9; ++j) {
                        effectsB[j + 45].setPhase(n5, 0);
                    }
                    scrollLimit = 96;
                    cameraY = 0;
                } else {
                    beginTransition(2);
                    screenState = 5;
                }
                // The result is folded into 0 or 1 and stored as nextPhase, which the end screen
                // plays as its track.
                int n6 = MathUtil.randomRange(0, 2);
                if (n6 == 0) {
                    n6 = 0;
                } else {
                    n6 = 1;
                }
                nextPhase = n6;
            } else {
                // Without confirmed2, confirm only copies lastSelection into pendingIndex.
                pendingIndex = lastSelection;
            }
            GameEngine.playSound(15);
        }
    }

    /**
     * Replaces each "~N" marker in a string table entry with its value.
     */
    private static String formatText(int key) {
        String str = strings[key];
        int n = 0;
        int length = str.length();
        int n2 = teamA;
        int n3 = teamB;
        if (!flipped) {
            n2 = teamB;
            n3 = teamA;
        }
        while (n < length) {
            char char1;
            // A "~" must be followed by a character; one at the very end makes charAt throw
            // StringIndexOutOfBoundsException.
            if ((char1 = str.charAt(n)) == '~') {
                String str2;
                int n4;
                // Subtracting 48 maps '0'..'9' to 0..9; 4 to 6, 9 and any other character fall
                // through to findTeamIndex.
                if ((n4 = str.charAt(n + 1) - 48) == 0) {
                    str2 = labels[n2 * 3];
                } else if (n4 == 1) {
                    str2 = labels[n3 * 3];
                } else if (n4 == 2) {
                    str2 = creditNamesA[animTimerA];
                } else if (n4 == 3) {
                    str2 = creditNamesA[labelIndexB];
                } else if (n4 == 8) {
                    // Picks the top scorer from this side's 10 rows of 19 cellScores by their
                    // first column; on a tie the earlier row wins.
                    int side = flipped ? 0 : 1;
                    int n6;
                    int n7 = n6 = flipped ? 0 : 10;
                    short n8 = 0;
                    for (int n9 = n6; n9 < n6 + 10; ++n9) {
                        if (cellScores[n9 * 19 + 0] > n8) {
                            n7 = n9 - n6;
                            n8 = cellScores[n9 * 19 + 0];
                        }
                    }
                    str2 = creditNamesA[readBEUnsignedShort(byteGrid[side], 12 + n7 * 2)];
                } else if (n4 == 7) {
                    int key2 = readBEUnsignedShort(saveData, 1550);
                    str2 = creditNamesA[key2];
                } else {
                    str2 = String.valueOf(new StringBuffer().append("").append(findTeamIndex()).toString());
                }
                String str3 = str2;
                // The two-character marker is replaced, then the scan resumes one position
                // earlier, so the inserted text is scanned too and any "~" inside it is expanded
                // as well.
                str = new StringBuffer().append(str.substring(0, n)).append(str3).append(str.substring(n + 2)).toString();
                --n;
                // Keeps length equal to the new string's length, e.g. a 7-character name raises it
                // by 5.
                length += str3.length() - 2;
                if (n < 0) {
                    n = 0;
                }
                continue;
            }
            ++n;
        }
        return str;
    }

    /**
     * End screen: confirm returns to play with gameMode 64 and keeps the previous mode in
     * savedMode.
     */
    private static void updateEndScreen() {
        GameEngine.playTrack(nextPhase, true);
        drawFrame(false);
        resetBoard();
        drawHud(-1, 14, 8);
        showTextAt(null, 14, 9, false);
        if (isKeyPressed(2105360)) {
            screenState = 5;
            savedMode = gameMode;
            gameMode = 64;
            // Only when a bit in the upper 16 bits of the first actor's flags is set: its active
            // state is cached before dispatchCommand(0, 12).
            if ((actors[0].flags & 0x7FFF0000) != 0x0) {
                cachedFlag = actors[0].active;
                dispatchCommand(0, 12);
            }
            updateAnimations();
            GameEngine.clearAudio();
        }
    }
}
