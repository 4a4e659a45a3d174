import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    // =======================================================================
    // Constants
    // =======================================================================

    public static final int[] defaultCounts = {2, 2, 2, 2, 2, 2};

    public static final int[] flags;

    public static final int[] valueTable;

    // =======================================================================
    // Screen / UI state
    // =======================================================================

    /** Display handle */
    public static Display next;

    public static Graphics screenGraphics;

    /** Current logical screen ID */
    public static int screenState;

    public static int cursorPos2;

    public static int cursorY5;

    public static int selectedIndex;

    public static Sprite[] sprites;

    public static Sprite cursorSprite;
    static int pendingOp;

    public static int difficulty;

    public static int divisionIndex;

    public static int currentPage;

    static String[] labelNames;

    static int footerIndex;

    static boolean dirtyFlag;

    static byte stateByte;

    static boolean boardChanged;

    static boolean boardLocked;

    static int pendingAction;

    static int boxWidth;
    static int boxHeight;

    static int boxX;

    static String statusText;

    /**
     * Indexed as [side 0 or 1][player 0..9][stat]. Stats start at index 5.
     */
    static byte[][][] boardData;

    static String[] labels;

    public static String[] strings;

    // =======================================================================
    // Layout rectangles (menu hitboxes)
    // =======================================================================

    /** Indexed as: [section][row][element]. */
    static int[][][] layoutPositions;
    static int cursorY4;

    static int cursorX4;

    static int animOffsetA;
    static int animOffsetB;
    static int animStep;

    static int bottomY;

    static boolean exitRequested2;

    static int pendingAction2;

    // =======================================================================
    // RMS save store
    // =======================================================================

    /** RMS record store handle */
    static RecordStore recordStore;

    /** RMS enumeration handle */
    static RecordEnumeration recordEnum;

    /** Packed save data (raw byte array) */
    static byte[] saveData;

    /**
     * Indexed by saveData[43]. It caps each count at saveData[50 + i], and half of it is the
     * midpoint used by the main menu.
     */
    static final int[] cardCosts;

    static int menuSelection;

    private static void drawMainMenu() {
        runScriptNode(31, true);
        setClipRect(screenGraphics, 0, 0, 320, 213);
        // Values 10 and 11 are the remapped selection used at the midpoint, and they highlight
        // entry 0.
        int highlighted = menuSelection == 10 || menuSelection == 11 ? 0 : menuSelection;
        drawSpriteNode(43 + highlighted, 31, 8, false);
        if (saveData[49] == 2) {
            sprites[19].paintFrame(screenGraphics, 63, 161, 167, 0, 0, 0, 0, 0);
        }
        if (saveData[48] == 0) {
            sprites[19].paintFrame(screenGraphics, 62, 161, 167, 0, 0, 0, 0, 0);
            sprites[19].paintFrame(screenGraphics, 66, 161, 167, 0, 0, 0, 0, 0);
        }
        // The midpoint checks use cardCosts[saveData[43]] / 2 and the two values just after it.
        // The frames drawn depend on where saveData[48] sits relative to that window.
        if (saveData[48] == cardCosts[saveData[43]] / 2 + 2) {
            sprites[19].paintFrame(screenGraphics, 62, 161, 167, 0, 0, 0, 0, 0);
        }
        if (saveData[48] >= cardCosts[saveData[43]] / 2 && saveData[48] <= cardCosts[saveData[43]] / 2 + 2) {
            sprites[19].paintFrame(screenGraphics, 63, 161, 167, 0, 0, 0, 0, 0);
        }
        if (exitRequested2) {
            return;
        }
        // Set from the confirm path when saveData[49] is 2, so the next frame opens panel 6 with
        // the cursor reset.
        if (pendingAction2 == 6) {
            menuSelection = 0;
            animStep = 0;
            cursorX4 = -1;
            cursorY4 = 79;
            bottomY = cursorY4 + 15;
            updatePanel(6);
            return;
        }
        // pendingAction2 mirrors the selection, but at the two values after the midpoint entry 0
        // is remapped to 10 or 11. A true result from updatePanel ends this frame.
        pendingAction2 = menuSelection;
        if (menuSelection == 0) {
            if (saveData[48] == cardCosts[saveData[43]] / 2 + 1) pendingAction2 = 10;
            else if (saveData[48] == cardCosts[saveData[43]] / 2 + 2) pendingAction2 = 11;
        }

        if (updatePanel(pendingAction2)) {
            return;
        }
        if (menuSelection > 0) {
            showTextAt(strings[276 + menuSelection], 31, 19, false);
        } else {
            showTextAt("|0" + strings[276] + " " + strings[399] + " " + getRemainingSlots(), 31, 19, false);
        }
        showTextAt(null, 31, 20, false);
        showTextAt(null, 31, 21, false);

        drawBorder(-1, -1, 31, 26);
        drawBorder(-1, -1, 31, 25);
        if (isKeyPressed(2105360)) {
            cursorX4 = -1;
            if (menuSelection == 0) {
                if (saveData[48] == cardCosts[saveData[43]] / 2 + 1) {
                    cursorY4 = 79;
                    bottomY = cursorY4 + 15;
                } else if (saveData[48] == cardCosts[saveData[43]] / 2 + 2) {
                    cursorY4 = 79;
                    bottomY = cursorY4 + 15;
                } else if (saveData[49] == 2) {
                    menuSelection = 0;
                    animStep = 0;
                    cursorX4 = -1;
                    cursorY4 = 79;
                    bottomY = cursorY4 + 15;
                    pendingAction2 = 6;
                } else {
                    animOffsetA = 1;
                    animOffsetB = -60;
                }
            }
            animStep = 0;
            switch (menuSelection) {
                case 1:
                    layoutSlots(1);
                    break;
                case 2:
                    layoutSlots(2);
                    break;
            }
            SoundManager.playSound(15);
            return;
        }
        if (isKeyPressed(4100)) {
            // Steps back among the 6 entries with wrap-around. The checks below skip entries that
            // are unavailable: 1 and 5 while saveData[48] is 0, and 2 while saveData[49] is 2 or
            // inside the midpoint window.
            menuSelection = (menuSelection + 5) % 6;
            if (menuSelection == 2 && saveData[49] == 2) menuSelection = (menuSelection + 5) % 6;
            if (saveData[48] == 0) {
                if (menuSelection == 1) menuSelection = 0;
                else if (menuSelection == 5) menuSelection = 4;
            }
            if (saveData[48] >= cardCosts[saveData[43]] / 2 && saveData[48] <= cardCosts[saveData[43]] / 2 + 2 && menuSelection == 2) {
                menuSelection = 1;
            }

            if (saveData[48] == cardCosts[saveData[43]] / 2 + 2 && menuSelection == 1) {
                menuSelection = 0;
                // At the second value after the midpoint, entry 1 is unavailable, so the selection
                // lands on 0 and the frame ends.
                return;
            }
        } else if (isKeyPressed(16392)) {
            menuSelection = (menuSelection + 1) % 6;
            if (saveData[48] == 0) {
                if (menuSelection == 1) menuSelection = 2;
                else if (menuSelection == 5) menuSelection = 0;
            }
            if (menuSelection == 2 && saveData[49] == 2) menuSelection = (menuSelection + 1) % 6;
            if (saveData[48] == cardCosts[saveData[43]] / 2 + 2 && menuSelection == 1) menuSelection = 2;
            if (saveData[48] >= cardCosts[saveData[43]] / 2 && saveData[48] <= cardCosts[saveData[43]] / 2 + 2 && menuSelection == 2) {
                menuSelection = 3;
                return;
            }
        } else if (isKeyPressed(1048576)) {
            exitRequested2 = true;
            refreshScreen();
        }
    }

    /**
     * Also switches screenState to 37, so every caller leaves the current screen.
     */
    private static void resetMenuState() {
        screenState = 37;
        cursorY4 = 164;
        animOffsetA = 0;
        animOffsetB = -60;
    }

    private static void layoutSlots(int selection) {
        resetMenuState();
        cursorX4 = -1;
        menuSelection = selection;
        animStep = 0;
        if (saveData[1560] == 0) {
            for (int conf = 0; conf < 2; ++conf) {
                int base = conf == 0 ? 980 : 1160;
                int count = 0;

                int idx;
                for (idx = 0; idx < 30; ++idx) {
                    if ((saveData[base + idx] & 64) != 0) {
                        ++count;
                    }
                }
                // At the first halfway point the first layout is forced to a single slot.
                if (saveData[48] == cardCosts[saveData[43]] / 2 + 1) count = 1;
                // The width is count * 50, and the stored value drops the trailing 5. For example,
                // 3 entries give 150 - 5 = 145.
                idx = count * 45 + (count - 1) * 5 + 5;
                layoutPositions[conf + 1][0][2] = idx - 5;
            }
        } else {
            int width = saveData[1560] * 45 + (saveData[1560] - 1) * 5 + 5;
            layoutPositions[9][0][2] = width - 5;
            int filled = 0;

            int slot;
            for (slot = 0; slot < saveData[1560]; ++slot) {
                // Each slot is 4 bytes at 1594, holding two big-endian shorts. A slot counts as
                // filled if either short is non-zero.
                if (readBEUnsignedShort(saveData, 1594 + slot * 4) != 0 || readBEUnsignedShort(saveData, 1594 + slot * 4 + 2) != 0) {
                    ++filled;
                }
            }
            slot = filled * 45 + (filled - 1) * 5 + 5;
            layoutPositions[8][0][2] = slot - 5;
        }

    }

    private static byte[] createRandomLineup(int first, int second) {
        byte[] result = new byte[]{40, 40, 0};

        drawScriptItem(first, second, true);
        int scoreA = 0;
        int scoreB = 0;
        int idx = 0;

        for (idx = 0; idx < 10; ++idx) {
            scoreA += boardData[0][idx][5] + boardData[0][idx][8] + boardData[0][idx][10] + boardData[0][idx][7];
            scoreB += boardData[1][idx][5] + boardData[1][idx][8] + boardData[1][idx][10] + boardData[1][idx][7];
        }

        scoreA /= 100;
        scoreB /= 100;
        if (scoreA > scoreB) {
            // The side with the higher stat sum gets its lower bound raised by the difference. For
            // example, scoreA 5 and scoreB 2 give side 0 MathUtil.random(13, 15) and side 1
            // MathUtil.random(10, 12). Both sides start at 40.
            result[0] = (byte)(result[0] + MathUtil.random(10 + scoreA - scoreB, 10 + scoreA));
            result[1] = (byte)(result[1] + MathUtil.random(10, 10 + scoreB));
        } else {
            result[0] = (byte)(result[0] + MathUtil.random(10, 10 + scoreA));
            result[1] = (byte)(result[1] + MathUtil.random(10 + scoreB - scoreA, 10 + scoreB));
        }

        scoreA = 0;
        scoreB = 0;

        for (idx = 0; idx < 10; ++idx) {
            scoreA += boardData[0][idx][9] + boardData[0][idx][11] + boardData[0][idx][12] + boardData[0][idx][7];
            scoreB += boardData[1][idx][9] + boardData[1][idx][11] + boardData[1][idx][12] + boardData[1][idx][7];
        }

        scoreA /= 100;
        scoreB /= 100;
        if (scoreA > scoreB) {
            result[0] = (byte)(result[0] + MathUtil.random(10 + scoreA - scoreB, 10 + scoreA));
            result[1] = (byte)(result[1] + MathUtil.random(10, 10 + scoreB));
        } else {
            result[0] = (byte)(result[0] + MathUtil.random(10, 10 + scoreA));
            result[1] = (byte)(result[1] + MathUtil.random(10 + scoreB - scoreA, 10 + scoreB));
        }

        // Side 0 is nudged until the two values differ, so exactly one side comes out ahead.
        while (result[0] == result[1]) {
            result[0] = (byte)(result[0] + MathUtil.random(-3, 3));
        }

        result[0] = (byte)(result[0] & 255);
        result[1] = (byte)(result[1] & 255);
        // idx is the side with the higher value. The values compare as signed bytes.
        idx = result[0] > result[1] ? 0 : 1;
        int[] totals = new int[10];
        byte[] order = new byte[10];
        int player = 0;

        int stat;
        for (player = 0; player < 10; ++player) {
            // Each player's total is the sum of every stat from index 5 to the end of the row.
            for (stat = 5; stat < boardData[idx][player].length; ++stat) {
                totals[player] += boardData[idx][player][stat];
            }

            order[player] = (byte) player;
        }

        // Sort the players by their stat totals, highest first
        for (player = 9; player > 0; --player) {
            for (stat = 0; stat < player; ++stat) {
                if (totals[stat] < totals[stat + 1]) {
                    swapBytes(order, stat, stat + 1);
                    int tmp = totals[stat];
                    totals[stat] = totals[stat + 1];
                    totals[stat + 1] = tmp;
                }
            }
        }

        // Picks a player by rank. Draws below 30 take the top player and 30..59 the second. 60..89
        // take ranks 2..4 (for example, 75 takes order[3]). 90 and up take ranks 5 and beyond, two
        // draws per rank (for example, 96 takes order[8]).
        if ((stat = MathUtil.random(0, 100)) < 60) {
            result[2] = order[stat < 30 ? 0 : 1];
        } else if (stat < 90) {
            result[2] = order[2 + (stat - 60) / 10];
        } else {
            result[2] = order[5 + (stat - 90) / 2];
        }

        return result;
    }

    private static void updateScreen() {
        switch (pendingOp) {
            case 0:
                runScriptNode(33, true);
                showTextStyled(strings[102], 134, 80, 4096 + (menuSelection == 0 ? 1 : 0));
                showTextStyled(strings[103], 134, 130, 4096 + (menuSelection == 1 ? 1 : 0));
                if (isKeyPressed(2105360)) {
                    if (menuSelection == 0) {
                        currentPage = saveData[42];
                        resetMenuState();
                        cursorX4 = 0;
                    } else {
                        pendingOp = 1;
                    }

                    menuSelection = 0;
                    SoundManager.playSound(15);
                    return;
                }

                if (isKeyPressed(65538)) {
                    menuSelection = (menuSelection + 1) % 2;
                    return;
                }

                if (isKeyPressed(1025)) {
                    menuSelection = (menuSelection - 1 + 2) % 2;
                    return;
                }

                if (isKeyPressed(1048576)) {
                    changeScreen(32, 0);
                    return;
                }
                return;
            case 1:
                runScriptNode(35, true);
                if (isKeyPressed(2097152)) {
                    // A new game resets the whole save, stores it, then reloads the working copies
                    // of difficulty and division from it.
                    pendingOp = 2;
                    currentPage = 0;
                    resetGameData(true);
                    syncRecordStore(true);
                    loadLevelData(1);
                    difficulty = saveData[1];
                    divisionIndex = saveData[13];
                    SoundManager.playSound(15);
                    return;
                }

                if (isKeyPressed(1048576)) {
                    pendingOp = 0;
                }
                return;
            case 2:
                runScriptNode(16, true);
                showTextAt(labels[currentPage * 3], 16, 12, false);

                for (int row = 0; row < 7; ++row) {
                    drawHud(copyUnitStats(currentPage)[12 + row], 16, 20 + row);
                    if (row < 5) {
                        // Shows five neighbours centred on the current page. For example, page 0
                        // shows 28, 29, 0, 1, 2.
                        drawSpriteNode((currentPage - 2 + row + 30) % 30, 16, 7 + row, false);
                    }
                    showTextAt("" + copyUnitStats(currentPage)[12 + row], 16, 43 + row, false);
                }

                drawHud(-1, 16, 38);
                drawHud(-1, 16, 39);
                drawBorder(-1, -1, 16, 40);
                drawBorder(-1, -1, 16, 41);
                if (isKeyPressed(2105360)) {
                    pendingOp = 3;
                    menuSelection = 0;
                    SoundManager.playSound(15);
                    break;
                } else if (isKeyPressed(4100) || (isKeyHeld(4100) && selectedIndex > 0 && selectedIndex % 3 == 0)) {
                    currentPage = (currentPage - 1 + 30) % 30;
                    return;
                } else if (isKeyPressed(16392) || (isKeyHeld(16392) && selectedIndex > 0 && selectedIndex % 3 == 0)) {
                    currentPage = (currentPage + 1) % 30;
                    return;
                } else if (isKeyPressed(1048576)) {
                    changeScreen(32, 0);
                    return;
                }
                return;
            case 3:
                runScriptNode(2, true);
                showTextAt(strings[55 + difficulty], 2, 20, false);
                showTextAt(saveData[2] == 1 ? null : strings[53], 2, 21, false);
                showTextAt(strings[58 + divisionIndex], 2, 22, false);
                showTextAt(strings[164 + saveData[43]], 2, 23, false);
                showTextAt(saveData[44] == 1 ? null : strings[53], 2, 24, false);
                // Rows 0..4 are settings with a highlight. Row 5 only acts on the extra key check
                // below.
                if (menuSelection < 5) {
                    drawBorder(-1, -1, 2, 25 + menuSelection * 2);
                    drawBorder(-1, -1, 2, 25 + menuSelection * 2 + 1);
                }

                if (isKeyPressed(2097152)) {
                    saveData[1] = (byte) difficulty;
                    saveData[13] = (byte) divisionIndex;
                    prepareSave();
                    resetMenuState();
                    cursorX4 = 0;
                    menuSelection = 0;
                    SoundManager.playSound(15);
                } else if (isKeyHeld(4100)) {
                    if (menuSelection == 0) {
                        difficulty = (difficulty - 1 + 3) % 3;
                    } else if (menuSelection == 1) {
                        saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
                    } else if (menuSelection == 2) {
                        divisionIndex = (divisionIndex - 1 + 4) % 4;
                    } else if (menuSelection == 3) {
                        // saveData[43] cycles over 0..2 and also indexes cardCosts and strings[164
                        // + n].
                        saveData[43] = (byte) ((saveData[43] - 1 + 3) % 3);
                    } else if (menuSelection == 4) {
                        saveData[44] = (byte) (saveData[44] == 1 ? 0 : 1);
                    }
                } else if (isKeyHeld(24600)) {
                    if (menuSelection == 0) {
                        difficulty = (difficulty + 1) % 3;
                    } else if (menuSelection == 1) {
                        saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
                    } else if (menuSelection == 2) {
                        divisionIndex = (divisionIndex + 1) % 4;
                    } else if (menuSelection == 3) {
                        saveData[43] = (byte) ((saveData[43] + 1) % 3);
                    } else if (menuSelection == 4) {
                        saveData[44] = (byte) (saveData[44] == 1 ? 0 : 1);
                    } else if (menuSelection == 5 && isKeyPressed(8208)) {
                        saveData[1] = (byte) difficulty;
                        saveData[13] = (byte) divisionIndex;
                        syncRecordStore(true);
                        changeScreen(9, 0);
                    }
                } else if (isKeyPressed(1048576)) {
                    // difficulty and divisionIndex live in fields while editing, so they are
                    // written back before every save.
                    saveData[1] = (byte) difficulty;
                    saveData[13] = (byte) divisionIndex;
                    syncRecordStore(true);
                    pendingOp = 2;
                    menuSelection = 0;
                } else {
                    handleNavigation();
                }

                if (cursorY5 != 0) {
                    break;
                }
                return;
            default:
                return;
        }

        refreshScreen();
    }

    private static void initSaveData() {
        // Layout: settings in 0..49, counts at 50..79, a 30x30 table at 80..979, pairing at
        // 1160..1189, counters from 1190, orders at 1490 and 1520, a slot count at 1560, and slots
        // from 1594.
        saveData = new byte[1666];
        saveData[11] = 1;
        saveData[6] = 0;
        saveData[0] = 0;
        saveData[2] = 1;
        resetGameData(true);
    }

    /**
     * Offsets 48 and 49 and everything from 50 up are always cleared. With full set, the settings
     * block 1..45 is reset too. Offsets 1490..1519 and 1520..1549 are refilled as identity orders
     * 0..29.
     */
    private static void resetGameData(boolean full) {
        if (full) {
            saveData[1] = 0;
            saveData[13] = 0;
            saveData[32] = 0;
            saveData[33] = 0;
            saveData[34] = 0;
            saveData[35] = 0;
            saveData[36] = 0;
            saveData[37] = 0;
            saveData[38] = 0;
            saveData[39] = 0;
            saveData[40] = 0;
            saveData[41] = 0;
            // 30 is outside the 0..29 range of entries, so findTeamIndex returns 0 until a page is
            // stored.
            saveData[42] = 30;
            saveData[43] = 0;
            saveData[44] = 1;
            saveData[45] = 0;
        }

        saveData[48] = 0;
        saveData[49] = 0;

        int i;
        for (i = 50; i < 1666; ++i) {
            saveData[i] = 0;
        }

        for (i = 0; i < 30; ++i) {
            saveData[1490 + i] = (byte) i;
            saveData[1520 + i] = (byte) i;
        }

    }

    /**
     * The page is stored and the table rebuilt before pairing, because computePairing reads the
     * fresh table. Everything is then saved.
     */
    private static void prepareSave() {
        saveData[42] = (byte) currentPage;
        saveData[48] = 0;
        applyMove(-1, -1, false, -1);
        refreshBoardStatus();
        syncRecordStore(true);
    }


    private static void applyMove(int teamA, int teamB, boolean markFirst, int counterIndex) {
        int row;
        int col;
        if (teamA == -1) {
            // Fill the 30x30 table symmetrically from the team groups; the diagonal is cleared
            for (row = 0; row < 30; ++row) {
                for (col = row + 1; col < 30; ++col) {
                    // Entries are grouped in halves of 15 and blocks of 5. With saveData[43] == 0,
                    // a pair across halves gets 2, the same block of five gets 3, and the same
                    // half in another block gets 4. For example, row 3 and col 7 share a half but
                    // not a block, so both entries get 4. Mode 1 uses 2 throughout and mode 2 uses
                    // 1.
                    if (row / 15 != col / 15) {
                        if (saveData[43] == 0 || saveData[43] == 1) {
                            saveData[80 + row * 30 + col] = 2;
                            saveData[80 + col * 30 + row] = 2;
                        } else {
                            saveData[80 + row * 30 + col] = 1;
                            saveData[80 + col * 30 + row] = 1;
                        }
                    } else if (row / 5 == col / 5) {
                        if (saveData[43] == 0) {
                            saveData[80 + row * 30 + col] = 3;
                            saveData[80 + col * 30 + row] = 3;
                        } else if (saveData[43] == 1) {
                            saveData[80 + row * 30 + col] = 2;
                            saveData[80 + col * 30 + row] = 2;
                        } else {
                            saveData[80 + row * 30 + col] = 1;
                            saveData[80 + col * 30 + row] = 1;
                        }
                    } else {
                        if (saveData[43] == 0) {
                            saveData[80 + row * 30 + col] = 4;
                            saveData[80 + col * 30 + row] = 4;
                        } else if (saveData[43] == 1) {
                            saveData[80 + row * 30 + col] = 2;
                            saveData[80 + col * 30 + row] = 2;
                        } else {
                            saveData[80 + row * 30 + col] = 1;
                            saveData[80 + col * 30 + row] = 1;
                        }
                    }
                }
                // The diagonal is cleared so computePairing never treats an entry as its own
                // partner.
                saveData[80 + row * 30 + row] = 0;
            }
        } else {
            // Each meeting takes one off the low count bits of both directed entries. Row A then
            // gets bit 3 set, and row B has bits 3 and 4 cleared by the mask 231. computePairing
            // later reads that bit 3.
            saveData[80 + teamA * 30 + teamB]--;
            saveData[80 + teamA * 30 + teamB] = (byte) (saveData[80 + teamA * 30 + teamB] | 8);
            if (saveData[50 + teamA] < cardCosts[saveData[43]]) {
                saveData[50 + teamA]++;
            }

            saveData[80 + teamB * 30 + teamA]--;
            saveData[80 + teamB * 30 + teamA] = (byte) (saveData[80 + teamB * 30 + teamA] & 231);
            if (saveData[50 + teamB] < cardCosts[saveData[43]]) {
                saveData[50 + teamB]++;
            }

            if (markFirst) {
                // Adding 32 counts in bits 5 and up of the chosen side's entry. The "& 0xff" lets
                // it wrap within the byte without touching the low five bits.
                saveData[80 + teamA * 30 + teamB] = (byte) (saveData[80 + teamA * 30 + teamB] + 32 & 0xff);
            } else {
                saveData[80 + teamB * 30 + teamA] = (byte) (saveData[80 + teamB * 30 + teamA] + 32 & 0xff);
            }

            // counterIndex is only read on this branch, so calls with teamA == -1 may pass -1.
            saveData[1190 + counterIndex]++;
        }
    }

    private static boolean refreshBoardStatus() {
        byte[] table = new byte[900];
        byte[] counts = new byte[30];
        System.arraycopy(saveData, 80, table, 0, 900);
        System.arraycopy(saveData, 50, counts, 0, 30);
        // The table and counts are copied, so the pairing works on a snapshot. Offsets 1160..1189
        // are only rewritten while some count is still below the cap.
        if (hasOpenSlots(counts)) {
            byte[] pairing = computePairing(table);
            System.arraycopy(pairing, 0, saveData, 1160, 30);
            return true;
        } else {
            return false;
        }
    }

    private static int findTeamIndex() {
        // Searches only the half of the order at 1520 that matches saveData[42]. It returns a
        // 1-based position, or 0 when no match is found.
        int base = saveData[42] < 15 ? 0 : 15;

        for (int i = 0; i < 15; ++i) {
            if (saveData[1520 + base + i] == saveData[42]) {
                return i + 1;
            }
        }
        return 0;
    }

    private static int getRemainingSlots() {
        return cardCosts[saveData[43]] - saveData[50 + saveData[42]];
    }

    private static boolean hasOpenSlots(byte[] counts) {
        for (int i = 0; i < 30; ++i) {
            if (counts[i] < cardCosts[saveData[43]]) {
                return true;
            }
        }
        // Side effect: when every count has reached the cap, saveData[49] is set to 1.
        saveData[49] = 1;
        return false;
    }

    // Pairs each of the 30 entries with a random unpaired partner whose table entry is non-zero;
    // 30 marks an entry left without a partner, 0x40 flags one side of each pair
    private static byte[] computePairing(byte[] table) {
        byte[] partners = new byte[30];
        byte[] taken = new byte[30];
        int i = 0;
        int side = 0;

        while (i < 30) {
            if (taken[i] == 1) {
                ++i;
                continue;
            }
            taken[i] = 1;
            int candidate = MathUtil.random(i + 1, 30) % 30;
            int start = candidate;

            // A candidate must be free and must have a non-zero count in the low three bits of the
            // shared table entry. Entry i is marked taken first, so it can never pair with itself,
            // and the scan stops after one full lap.
            while (taken[candidate] == 1 || (table[i * 30 + candidate] & 255 & 7) == 0) {
                candidate = (candidate + 1) % 30;
                if (start == candidate) {
                    // i is not advanced on this path, but taken[i] is already 1, so the next pass
                    // skips it and it keeps partner 30.
                    partners[i] = 30;
                    break;
                }
            }

            if (partners[i] != 30) {
                taken[candidate] = 1;
                partners[i] = (byte) candidate;
                partners[candidate] = (byte) i;
                // Bit 3 of the shared entry chooses which side of the pair gets 0x40. When
                // saveData[43] is 2 the choice is random instead.
                side = (table[i * 30 + candidate] & 255 & 8) >> 3;
                if (saveData[43] == 2) {
                    side = MathUtil.random(0, 2);
                }

                if (side == 0) {
                    partners[i] = (byte) (partners[i] | 64);
                } else {
                    partners[candidate] = (byte) (partners[candidate] | 64);
                }

                ++i;
            }
        }

        return partners;
    }

    static void syncRecordStore(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("NBA", true);
            recordEnum = recordStore.enumerateRecords(null, null, false);
            int recordId = 0;
            // An empty store is seeded with fresh defaults, which replace the in-memory saveData.
            // A save request on a new store therefore writes defaults, not the caller's data. Only
            // the first record is ever read or written.
            if (!recordEnum.hasNextElement()) {
                initSaveData();
                recordStore.addRecord(saveData, 0, saveData.length);
            }

            if (save) {
                if (recordEnum.hasNextElement()) {
                    recordId = recordEnum.nextRecordId();
                    recordStore.setRecord(recordId, saveData, 0, saveData.length);
                }
            } else if (recordEnum.hasNextElement()) {
                recordId = recordEnum.nextRecordId();
                recordStore.getRecord(recordId, saveData, 0);
            }

            recordStore.closeRecordStore();
            recordEnum.destroy();
            recordStore = null;
            recordEnum = null;
        } catch (Exception e) {
            return;
        }
    }

    private static void handleOptionsScreen() {
        runScriptNode(23, true);
        if (isKeyPressed(1048576)) {
            changeScreen(32, 0);
        }
    }

    private static void handleTeamScreen() {
        runScriptNode(22, true);
        if (isKeyPressed(1048576)) {
            changeScreen(32, 0);
            return;
        }
        if (isKeyPressed(2105360)) {
            if (menuSelection == 0) {
                changeScreen(21, 0);
                return;
            }
            if (menuSelection == 1) {
                changeScreen(45, 0);
                return;
            }
        } else {
            handleNavigation();
        }
    }
}
