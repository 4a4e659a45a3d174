import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] defaultCounts = new int[]{2, 2, 2, 2, 2, 2};
    public static final int[] flags;
    public static final int[] cellOffsets;

    public static GloftKBPB midlet;

    public static Display display;
    public static Graphics screenGraphics;

    public static int selectedIndex;

    public static Sprite[] sprites;
    public static Sprite cursorSprite;

    static int stateTimer;

    public static int cursorB;

    public static boolean flipped;
    static int scrollX;
    static int scrollY;
    static int scrollStep;
    static int scrollLimit;
    static int scrollTarget;
    static boolean boardReady;
    static short[] counters;
    static int pendingSeed;
    static boolean playerFavored;
    public static String[] strings;
    static int cursorY4;
    static int cursorX4;
    static int animOffsetA;
    static int animOffsetB;
    static int animStep;
    static int bottomY;
    static boolean exitRequested2;
    static int pendingAction2;
    static byte[] saveData;
    static int menuSelection;

    /**
     * Stores the five top-ranked of the 300 counters at 1190 as big-endian shorts at 1550..1559.
     * Five is the limit, because a sixth would overwrite 1560, the pairing count.
     */
    private static void fillSlots() {
        int[] ranking = GameCanvas.buildRange(0, 300);
        int slot = 0;
        do {
            if (slot >= 5) return;
            GameCanvas.writeShortBE(saveData, 1550 + slot * 2, ranking[slot]);
            ++slot;
        } while (true);
    }

    /**
     * Returns the absolute indexes start..start+count-1, ordered by the bytes at 1190+index. Only
     * the first ten positions are sorted, highest first, and the rest stay in no defined order.
     * Bytes compare signed, so a counter past 127 ranks below zero. Ties keep the lower index
     * first.
     */
    private static int[] buildRange(int start, int count) {
        int[] order = new int[count];
        for (int index = start; index < start + count; index++) {
            order[index - start] = index;
        }
        byte[] values = new byte[count];
        System.arraycopy(saveData, 1190 + start, values, 0, count);
        // partial bubble sort: the ten highest values move to the front in descending order
        for (int pass = 0; pass < 10; pass++) {
            for (int index = count - 1; index > pass; index--) {
                if (values[index] > values[index - 1]) {
                    GameCanvas.swapBytes(values, index, index - 1);
                    int temp = order[index];
                    order[index] = order[index - 1];
                    order[index - 1] = temp;
                }
            }
        }
        return order;
    }

    /**
     * Orders each group of five at 1490..1519, swapping a neighbour pair when findOffset returns 0
     * for it.
     */
    private static void sortBoardGroups() {
        // sort each of the six groups of five entries
        for (int group = 0; group < 6; group++) {
            for (int end = group * 5 + 4; end > group * 5; end--) {
                for (int j = group * 5; j < end; j++) {
                    if (GameCanvas.findOffset(saveData[1490 + j], saveData[1490 + j + 1]) == 0) {
                        GameCanvas.swapBytes(saveData, 1490 + j, 1490 + j + 1);
                    }
                }
            }
        }
        GameCanvas.copyByteToSlot(saveData, 1520, 1490);
        GameCanvas.copyByteToSlot(saveData, 1521, 1495);
        GameCanvas.copyByteToSlot(saveData, 1522, 1500);
        GameCanvas.copyByteToSlot(saveData, 1535, 1505);
        GameCanvas.copyByteToSlot(saveData, 1536, 1510);
        GameCanvas.copyByteToSlot(saveData, 1537, 1515);
        // These four sorts treat 1520..1549 as two halves of fifteen. Worked: end runs from 14
        // down to 4 with i starting at 3, so 1523..1534 get sorted, and 18..29 covers 1538..1549.
        for (int end = 14; end > 3; end--) {
            for (int i = 3; i < end; i++) {
                if (GameCanvas.findOffset(saveData[1520 + i], saveData[1520 + i + 1]) == 0) {
                    GameCanvas.swapBytes(saveData, 1520 + i, 1520 + i + 1);
                }
            }
        }
        for (int end = 29; end > 18; end--) {
            for (int i = 18; i < end; i++) {
                if (GameCanvas.findOffset(saveData[1520 + i], saveData[1520 + i + 1]) == 0) {
                    GameCanvas.swapBytes(saveData, 1520 + i, 1520 + i + 1);
                }
            }
        }
        // The first four entries of each half (1520..1523 and 1535..1538) are sorted last. Entries
        // 3 and 18 belong to both ranges, so running these blocks before the twelve-entry sorts
        // would change the result.
        for (int end = 3; end > 0; end--) {
            for (int i = 0; i < end; i++) {
                if (GameCanvas.findOffset(saveData[1520 + i], saveData[1520 + i + 1]) == 0) {
                    GameCanvas.swapBytes(saveData, 1520 + i, 1520 + i + 1);
                }
            }
        }
        for (int end = 18; end > 15; end--) {
            for (int i = 15; i < end; i++) {
                if (GameCanvas.findOffset(saveData[1520 + i], saveData[1520 + i + 1]) == 0) {
                    GameCanvas.swapBytes(saveData, 1520 + i, 1520 + i + 1);
                }
            }
        }
    }

    /**
     * Each call starts from the stored pairings at 1160. Values go to 1100+2i, 30 shorts ending at
     * 1159, and results to 1040+2i.
     */
    private static void scanPlacements(boolean humanTurn, boolean advanceCounter) {
        System.arraycopy(saveData, 1160, saveData, 980, 30);
        if (advanceCounter) {
            saveData[48]++;
        }
        for (int slotIndex = 0; slotIndex < 30; slotIndex++) {
            if ((saveData[980 + slotIndex] & 64) != 0) {
                // the low six bits hold the index of the paired slot
                int pieceType = saveData[980 + slotIndex] & 63;
                int flip = 0;
                // saveData[42] is the player's slot. On the human turn the player's pairing is
                // skipped here and settled by processTurn from counters.
                if (pieceType == saveData[42] || slotIndex == saveData[42]) {
                    if (humanTurn) {
                        continue;
                    }
                    if (playerFavored) {
                        flip = 1;
                    }
                }
                // As in the bracket code, equal values go to the partner side, and applyMove's
                // third argument is true when the first-named side is higher.
                byte[] lineupResult = GameCanvas.createRandomLineup(slotIndex, pieceType);
                // With playerFavored set, the values are swapped so the player's side never ends
                // lower. An equal pair is left as is.
                if (flip == 1
                        && (slotIndex == saveData[42] && lineupResult[1] > lineupResult[0]
                                || pieceType == saveData[42] && lineupResult[0] > lineupResult[1])) {
                    byte temp = lineupResult[0];
                    lineupResult[0] = lineupResult[1];
                    lineupResult[1] = temp;
                }
                GameCanvas.writeShortBE(saveData, 1100 + slotIndex * 2, lineupResult[0]);
                GameCanvas.writeShortBE(saveData, 1100 + pieceType * 2, lineupResult[1]);
                int moveDir;
                if (lineupResult[0] > lineupResult[1]) {
                    // The stored result is the winner index times ten plus lineupResult[2]; winner
                    // 7 with 3 gives 73.
                    moveDir = slotIndex * 10 + lineupResult[2];
                    GameCanvas.writeShortBE(saveData, 1040 + slotIndex * 2, moveDir);
                } else {
                    moveDir = pieceType * 10 + lineupResult[2];
                    GameCanvas.writeShortBE(saveData, 1040 + pieceType * 2, moveDir);
                }
                GameCanvas.applyMove(slotIndex, pieceType, lineupResult[0] > lineupResult[1], moveDir);
            }
        }
    }

    private static boolean canContinue() {
        // 30 is one past the last slot index 29, so the player's entry names no partner.
        return (saveData[1160 + saveData[42]] & 63) != 30;
    }

    /**
     * A nonzero pairing count at 1560 selects bracket play, and zero selects board play. For
     * pairing i, the sides are at 1562+2i, the win counts at 1578+2i, the values at 1594+4i and
     * the results at 1626+4i.
     */
    private static void processTurn(boolean humanTurn) {
        if (saveData[1560] != 0) {
            int playerWon = 0;
            for (int slotIndex = 0; slotIndex < saveData[1560]; slotIndex++) {
                int maxRank = GameCanvas.getMaxRank();
                if (saveData[1578 + slotIndex * 2] < maxRank && saveData[1578 + slotIndex * 2 + 1] < maxRank) {
                    // On the human turn, the player's pairing uses counters[0] for the player and
                    // counters[19] for the opponent, written in side order. Equal values credit
                    // the opponent.
                    if (humanTurn && (saveData[1562 + slotIndex * 2] == saveData[42] || saveData[1562 + slotIndex * 2 + 1] == saveData[42])) {
                        if (pendingSeed == -1) {
                            GameCanvas.setScoreRatio(1, 2, true);
                            GameCanvas.setScoreRatio(12, 13, true);
                            GameCanvas.setScoreRatio(20, 21, true);
                            GameCanvas.setScoreRatio(31, 32, true);
                            pendingSeed = GameCanvas.pickWinningCell();
                        }
                        // Credits go to 1190 + side*10 + digit, one of ten counters per slot; 30
                        // slots of ten fill 1190..1489.
                        int digit = pendingSeed % 10;
                        if (saveData[1562 + slotIndex * 2] == saveData[42]) {
                            GameCanvas.writeShortBE(saveData, 1594 + slotIndex * 4, GameCanvas.counters[0]);
                            GameCanvas.writeShortBE(saveData, 1594 + slotIndex * 4 + 2, GameCanvas.counters[19]);
                            if (GameCanvas.counters[0] > GameCanvas.counters[19]) {
                                int score = digit + saveData[1562 + slotIndex * 2] * 10;
                                GameCanvas.writeShortBE(saveData, 1626 + slotIndex * 4, score);
                                saveData[1578 + slotIndex * 2]++;
                                saveData[1190 + digit + saveData[42] * 10]++;
                            } else {
                                int score = digit + saveData[1562 + slotIndex * 2 + 1] * 10;
                                GameCanvas.writeShortBE(saveData, 1626 + slotIndex * 4 + 2, score);
                                saveData[1578 + slotIndex * 2 + 1]++;
                                saveData[1190 + digit + saveData[1562 + slotIndex * 2 + 1] * 10]++;
                            }
                        } else {
                            GameCanvas.writeShortBE(saveData, 1594 + slotIndex * 4, GameCanvas.counters[19]);
                            GameCanvas.writeShortBE(saveData, 1594 + slotIndex * 4 + 2, GameCanvas.counters[0]);
                            if (GameCanvas.counters[0] > GameCanvas.counters[19]) {
                                int score = digit + saveData[1562 + slotIndex * 2 + 1] * 10;
                                GameCanvas.writeShortBE(saveData, 1626 + slotIndex * 4 + 2, score);
                                saveData[1578 + slotIndex * 2 + 1]++;
                                saveData[1190 + digit + saveData[42] * 10]++;
                            } else {
                                int score = digit + saveData[1562 + slotIndex * 2] * 10;
                                GameCanvas.writeShortBE(saveData, 1626 + slotIndex * 4, score);
                                saveData[1578 + slotIndex * 2]++;
                                saveData[1190 + digit + saveData[1562 + slotIndex * 2] * 10]++;
                            }
                        }
                    } else {
                        // slotIndex*2 is always even, so firstHome depends only on the round at
                        // 1561. It is true for rounds 0, 1, 4 and 6 and false for 2, 3 and 5. When
                        // false, the second side is passed first and pick is mapped back to side
                        // order.
                        boolean firstHome = GameCanvas.matchesParity(saveData[1561], slotIndex * 2);
                        byte[] pick = GameCanvas.createRandomLineup(firstHome ? saveData[1562 + slotIndex * 2] : saveData[1562 + slotIndex * 2 + 1], firstHome ? saveData[1562 + slotIndex * 2 + 1] : saveData[1562 + slotIndex * 2]);
                        GameCanvas.writeShortBE(saveData, 1594 + slotIndex * 4, pick[firstHome ? 0 : 1]);
                        GameCanvas.writeShortBE(saveData, 1594 + slotIndex * 4 + 2, pick[firstHome ? 1 : 0]);
                        if (pick[0] > pick[1] && firstHome || pick[0] < pick[1] && !firstHome) {
                            int score = saveData[1562 + slotIndex * 2] * 10 + pick[2];
                            GameCanvas.writeShortBE(saveData, 1626 + slotIndex * 4, score);
                            saveData[1578 + slotIndex * 2]++;
                            saveData[1190 + score]++;
                        } else {
                            int score = saveData[1562 + slotIndex * 2 + 1] * 10 + pick[2];
                            GameCanvas.writeShortBE(saveData, 1626 + slotIndex * 4 + 2, score);
                            saveData[1578 + slotIndex * 2 + 1]++;
                            saveData[1190 + score]++;
                        }
                    }
                } else {
                    GameCanvas.writeShortBE(saveData, 1594 + slotIndex * 4, 0);
                    GameCanvas.writeShortBE(saveData, 1594 + slotIndex * 4 + 2, 0);
                    GameCanvas.writeShortBE(saveData, 1626 + slotIndex * 4, 0);
                    GameCanvas.writeShortBE(saveData, 1626 + slotIndex * 4 + 2, 0);
                }
            }
            // look for a finished pairing that involves the player
            int playerInvolved = 0;
            // Only the first finished pairing that holds the player sets playerInvolved and
            // playerWon.
            int slotIndex = 0;
            while (slotIndex < saveData[1560]) {
                int maxRank = GameCanvas.getMaxRank();
                if (saveData[1562 + slotIndex * 2] != saveData[42] && saveData[1562 + slotIndex * 2 + 1] != saveData[42]
                        || saveData[1578 + slotIndex * 2] != maxRank && saveData[1578 + slotIndex * 2 + 1] != maxRank) {
                    slotIndex++;
                    continue;
                }
                playerInvolved = 1;
                if (saveData[1578 + slotIndex * 2] == maxRank && saveData[1562 + slotIndex * 2] == saveData[42]
                        || saveData[1578 + slotIndex * 2 + 1] == maxRank && saveData[1562 + slotIndex * 2 + 1] == saveData[42]) {
                    playerWon = 1;
                } else {
                    playerWon = 0;
                }
                break;
            }
            saveData[1561]++;
            GameCanvas.fillSlots();
            int finished = 1;
            for (int j = 0; j < saveData[1560]; ++j) {
                int maxRank = GameCanvas.getMaxRank();
                if (saveData[1578 + j * 2] < maxRank && saveData[1578 + j * 2 + 1] < maxRank) {
                    finished = 0;
                    break;
                }
            }
            // A player loss ends the stage even while other pairings are open.
            if (playerInvolved == 1 && playerWon == 0) {
                finished = 1;
            }
            if (finished != 0) {
                // Worked cases: with one pairing the result code is always written, and with more
                // pairings only when playerWon is 0. 16 marks a loss and 32 a win. 1664 marks the
                // stage over in every case.
                if ((saveData[1560] <= 1 || playerWon != 1) && (saveData[1560] == 1 || playerWon == 0)) {
                    saveData[1665] = playerWon == 0 ? (byte) 16 : (byte) 32;
                }
                saveData[1664] = 1;
            }
        } else {
            GameCanvas.scanPlacements(humanTurn, true);
            if (humanTurn) {
                if (pendingSeed == -1) {
                    GameCanvas.setScoreRatio(1, 2, true);
                    GameCanvas.setScoreRatio(12, 13, true);
                    GameCanvas.setScoreRatio(20, 21, true);
                    GameCanvas.setScoreRatio(31, 32, true);
                    pendingSeed = GameCanvas.pickWinningCell();
                }
                // If picking still left -1, use 0 so digit is not negative.
                if (pendingSeed == -1) {
                    pendingSeed = 0;
                }
                int digit = pendingSeed % 10;
                GameCanvas.writeShortBE(saveData, 1100 + saveData[42] * 2, GameCanvas.counters[0]);
                GameCanvas.writeShortBE(saveData, 1100 + cursorB * 2, GameCanvas.counters[19]);
                int score;
                if (GameCanvas.counters[0] > GameCanvas.counters[19]) {
                    score = digit + saveData[42] * 10;
                    GameCanvas.writeShortBE(saveData, 1040 + saveData[42] * 2, score);
                } else {
                    score = digit + cursorB * 10;
                    GameCanvas.writeShortBE(saveData, 1040 + cursorB * 2, score);
                }
                // The sides are named in the same order as the comparison, so the third argument
                // again says whether the first-named side scored more.
                GameCanvas.applyMove(flipped ? saveData[42] : cursorB, flipped ? cursorB : saveData[42], flipped ? GameCanvas.counters[0] > GameCanvas.counters[19] : GameCanvas.counters[19] > GameCanvas.counters[0], score);
            }
            if (saveData[49] == 0) {
                GameCanvas.refreshBoardStatus();
            }
            // These checks run in sequence, so a 1 set during refreshBoardStatus becomes 2 on the
            // same turn.
            if (saveData[49] == 1) {
                saveData[49] = 2;
            }
            GameCanvas.sortBoardGroups();
            GameCanvas.fillSlots();
        }
        GameCanvas.syncRecordStore(true);
    }

    /**
     * In mode 1 (saveData[44]) the bracket steps 8, 4, 2, 1. Otherwise a count of 8 jumps straight
     * to a single final between 1520 and 1535.
     */
    private static void setSlotCount(int value) {
        saveData[1560] = (byte) value;
        if (saveData[44] == 1) {
            if (saveData[1560] == 8) {
                // Seeds meet first against last within each half, 1520 vs 1527, 1521 vs 1526 and
                // so on, and likewise 1535 to 1542.
                for (int slotIndex = 0; slotIndex < 4; slotIndex++) {
                    saveData[1562 + slotIndex * 2] = saveData[1520 + slotIndex];
                    saveData[1562 + slotIndex * 2 + 1] = saveData[1527 - slotIndex];
                    saveData[1570 + slotIndex * 2] = saveData[1535 + slotIndex];
                    saveData[1570 + slotIndex * 2 + 1] = saveData[1542 - slotIndex];
                }
            } else {
                // the winner of each previous pairing moves on
                if (saveData[1560] == 4) {
                    // The order of these assignments matters: 1563 reads 1568..1569 and 1565 reads
                    // 1566..1567 before later lines overwrite them. Worked: new pairing 0 is old 0
                    // against old 3, new 1 is old 1 against old 2, new 2 is old 4 against old 7,
                    // new 3 is old 5 against old 6. Equal win counts pass the second side.
                    saveData[1562] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                    saveData[1563] = saveData[1584] > saveData[1585] ? saveData[1568] : saveData[1569];
                    saveData[1564] = saveData[1580] > saveData[1581] ? saveData[1564] : saveData[1565];
                    saveData[1565] = saveData[1582] > saveData[1583] ? saveData[1566] : saveData[1567];
                    saveData[1566] = saveData[1586] > saveData[1587] ? saveData[1570] : saveData[1571];
                    saveData[1567] = saveData[1592] > saveData[1593] ? saveData[1576] : saveData[1577];
                    saveData[1568] = saveData[1588] > saveData[1589] ? saveData[1572] : saveData[1573];
                    saveData[1569] = saveData[1590] > saveData[1591] ? saveData[1574] : saveData[1575];
                }
                if (saveData[1560] == 2) {
                    saveData[1562] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                    saveData[1563] = saveData[1580] > saveData[1581] ? saveData[1564] : saveData[1565];
                    saveData[1564] = saveData[1582] > saveData[1583] ? saveData[1566] : saveData[1567];
                    saveData[1565] = saveData[1584] > saveData[1585] ? saveData[1568] : saveData[1569];
                }
                if (saveData[1560] == 1) {
                    int figure;
                    // The toss only decides which finalist is listed first.
                    if ((figure = MathUtil.randomInt(0, 2)) == 0) {
                        saveData[1562] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                        saveData[1563] = saveData[1580] > saveData[1581] ? saveData[1564] : saveData[1565];
                    } else {
                        saveData[1563] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                        saveData[1562] = saveData[1580] > saveData[1581] ? saveData[1564] : saveData[1565];
                    }
                }
            }
        } else if (saveData[1560] == 8) {
            int figure;
            if ((figure = MathUtil.randomInt(0, 2)) == 0) {
                saveData[1562] = saveData[1520];
                saveData[1563] = saveData[1535];
            } else {
                saveData[1563] = saveData[1520];
                saveData[1562] = saveData[1535];
            }
            saveData[1560] = 1;
        }
        saveData[1561] = 0;
        saveData[1664] = 0;
        // Clears from just past the last used side through 1665, which also wipes the win counts
        // read above. For example, a count of 4 clears 1570..1665.
        for (int index = 1562 + saveData[1560] * 2; index < 1666; index++) {
            saveData[index] = 0;
        }
        GameCanvas.syncRecordStore(true);
    }

    /**
     * True for 0, 1, 4, 6 and any negative byte; an odd parityOffset inverts it.
     */
    private static boolean matchesParity(byte value, int parityOffset) {
        boolean result = value < 2 || value == 4 || value == 6;
        if (parityOffset % 2 == 1) {
            result = !result;
        }
        return result;
    }

    /**
     * A side needs this many wins to take a pairing.
     */
    private static int getMaxRank() {
        return 4;
    }

    private static void paintMenu() {
        GameCanvas.runScriptNode(31, true);
        GameCanvas.setClipRect(screenGraphics, 0, 0, 320, 213);
        GameCanvas.drawSpriteNode(43 + menuSelection, 31, 8, false);
        if (exitRequested2) {
            return;
        }
        if (pendingAction2 == 7) {
            menuSelection = 0;
            animStep = 0;
            cursorX4 = -1;
            GameCanvas.cursorY4 = saveData[1665] == 32 || saveData[1665] == 16 ? 30 : 79;
            GameCanvas.bottomY = GameCanvas.cursorY4 + 15;
            GameCanvas.updatePanel(pendingAction2);
            return;
        }
        if (saveData[1561] == 0) {
            GameCanvas.sprites[19].drawFrame(screenGraphics, 62, 161, 167, 0, 0, 0, 0, 0);
        }
        GameCanvas.sprites[19].drawFrame(screenGraphics, 64, 161, 167, 0, 0, 0, 0, 0);
        // Entries 1 and 2 map to panels 8 and 9, and the rest pass through. A true return from
        // updatePanel skips text and input for this frame.
        int index = menuSelection == 1 ? 8 : (menuSelection == 2 ? 9 : menuSelection);
        pendingAction2 = index;
        if (GameCanvas.updatePanel(pendingAction2)) {
            return;
        }
        // Entry 2 uses text 282 and the others use 276 + entry, so 0, 1, 4 and 5 use 276, 277, 280
        // and 281.
        index = menuSelection == 2 ? 282 : 276 + menuSelection;
        GameCanvas.showTextAt(GameCanvas.strings[index], 31, 19, false);
        GameCanvas.showTextAt(null, 31, 20, false);
        GameCanvas.showTextAt(null, 31, 21, false);
        GameCanvas.drawBorder(-1, -1, 31, 26);
        GameCanvas.drawBorder(-1, -1, 31, 25);
        if (GameCanvas.isKeyPressed(2105360)) {
            cursorX4 = -1;
            // Selecting entry 0 after the stage has ended (1664) opens the result panel, action 7,
            // instead of changing state.
            if (menuSelection == 0) {
                if (saveData[1664] == 1) {
                    menuSelection = 0;
                    animStep = 0;
                    cursorX4 = -1;
                    GameCanvas.cursorY4 = saveData[1665] == 32 || saveData[1665] == 16 ? -1 : 79;
                    GameCanvas.bottomY = GameCanvas.cursorY4 + 15;
                    pendingAction2 = 7;
                    return;
                }
                animOffsetA = 1;
                animOffsetB = -60;
            }
            animStep = 0;
            if (menuSelection == 1 || menuSelection == 2) {
                GameCanvas.layoutSlots(menuSelection);
            }
            GameEngine.changeState(15);
        } else if (GameCanvas.isKeyPressed(4100)) {
            // (x+5)%6 steps back one place with wrap, so 0 goes to 5. Entry 1 is skipped in round
            // 0, and entry 3 is never kept: up from 4 lands on 2, and down from 2 lands on 4.
            menuSelection = (menuSelection + 5) % 6;
            if (menuSelection == 1 && saveData[1561] == 0) {
                menuSelection = (menuSelection + 5) % 6;
            }
            if (menuSelection == 3) {
                menuSelection = 2;
            }
        } else if (GameCanvas.isKeyPressed(16392)) {
            menuSelection = (menuSelection + 1) % 6;
            if (menuSelection == 1 && saveData[1561] == 0) {
                menuSelection = (menuSelection + 1) % 6;
            }
            menuSelection = menuSelection == 3 ? 4 : menuSelection;
        } else if (GameCanvas.isKeyPressed(1048576)) {
            exitRequested2 = true;
            GameCanvas.refreshScreen();
        }
    }

}
