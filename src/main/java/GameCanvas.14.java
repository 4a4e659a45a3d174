import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] defaultCounts = {2, 2, 2, 2, 2, 2};
    public static final int[] flags;
    public static final int[] cellOffsets;
    public static GloftKBPB midlet;
    public static Graphics screenGraphics;
    public static int screenState;
    public static long tickCount;
    public static int currentKeyMask;
    public static int selectedIndex;
    public static Sprite[] sprites;
    public static Sprite cursorSprite;
    static int stage;
    public static int currentPage;
    public static int cursorB;
    public static boolean flipped;
    static int lastKey2;
    static int frameCounter;
    static byte[][] byteGrid;
    static byte[][][] boardData;
    static String[] creditNamesA;
    static String[] labels;
    static int gameMode;
    static boolean autoPlay;
    public static int fontAscent;
    public static boolean useShadow;
    public static String[] strings;
    static int[][][] layoutPositions;
    static int cursorY4;
    static int cursorX4;
    static int animOffsetA;
    static int animOffsetB;
    static int animStep;
    static int bottomY;
    static int rowOffset;
    static int pendingAction2;
    static byte[] saveData;
    static final int[] cardCosts;
    static int menuSelection;

    // Slides the panel for the given page in or out, draws its contents and handles
    // its keys; returns false once the panel has slid off the bottom of the screen.
    private static boolean updatePanel(int page) {
        int baseY;
        // cursorX4 is the panel's motion state: -1 slides in, 0 rests and takes keys, and 1 slides
        // out. Sliding in moves 30 px a frame toward the resting y in layoutPositions[page][0][0].
        // For example, from 164 toward 40 it goes 134, 104, 74, 44 and is then clamped to 40.
        if (cursorX4 == -1) {
            if (cursorY4 <= layoutPositions[page][0][0]) {
                cursorX4 = 0;
            } else {
                cursorY4 -= 30;
                if (cursorY4 < layoutPositions[page][0][0]) {
                    cursorY4 = layoutPositions[page][0][0];
                    cursorX4 = 0;
                }
                // bottomY (the top of the body content, 15 px under the header) is reset only
                // while moving. Once at rest it holds the scroll offset that the up and down keys
                // change.
                baseY = cursorY4;
                bottomY = baseY + 15;
            }
        } else if (cursorX4 == 1) {
            // On page 0 the top strip retracts together with the panel.
            if (page == 0) {
                animOffsetA = -1;
            }
            cursorY4 += 30;
            baseY = cursorY4;
            bottomY = baseY + 15;
        }
        if (page == 0) {
            // The top strip moves 30 px a frame, settling at 30 when sliding in or -60 when
            // sliding out. animOffsetA 0 holds it still.
            animOffsetB += 30 * animOffsetA;
            int limit;
            if (animOffsetA == 1) {
                if (animOffsetB >= 30) {
                    animOffsetA = 0;
                    limit = 30;
                    animOffsetB = limit;
                }
            } else if (animOffsetA == -1 && animOffsetB <= -60) {
                animOffsetA = 0;
                limit = -60;
                animOffsetB = limit;
            }
            // When saveData[48] equals half the cost (integer division, so a cost of 7 gives 3),
            // the strip shows the placeholder frames 30 and 31 instead of the real pairing.
            if (saveData[48] != cardCosts[saveData[43]] / 2) {
                if (saveData[1560] != 0) {
                    int pairIndex = 0;
                    for (int k = 0; k < 16; k++) {
                        if (saveData[1562 + k] == saveData[42]) {
                            pairIndex = k;
                            break;
                        }
                    }
                    byte[] source;
                    int otherIndex;
                    // Pairs occupy adjacent bytes from 1562. An entry at an even index has its
                    // partner next, and an odd one has it before. For example, pairIndex 5 reads
                    // 1566 and pairIndex 4 reads 1567. If saveData[42] is absent, pairIndex stays
                    // 0 and the first pair is used.
                    if (pairIndex % 2 == 0) {
                        source = saveData;
                        otherIndex = 1562 + pairIndex + 1;
                    } else {
                        source = saveData;
                        otherIndex = 1562 + pairIndex - 1;
                    }
                    byte partner = source[otherIndex];
                    int free = 1;
                    // free stays 1 unless some pair containing saveData[42] has a score at 1578 +
                    // p*2 (parallel to the ids at 1562) equal to getMaxRank().
                    if (saveData[1560] > 0) {
                        int maxRank = getMaxRank();
                        for (int p = 0; p < saveData[1560]; p++) {
                            if ((saveData[1562 + p * 2] == saveData[42] || saveData[1562 + p * 2 + 1] == saveData[42])
                                    && (saveData[1578 + p * 2] == maxRank || saveData[1578 + p * 2 + 1] == maxRank)) {
                                free = 0;
                                break;
                            }
                        }
                    }
                    // A partner id of 30 draws nothing. The member chosen by matchesParity goes on
                    // the left at x 126 and the other on the right at x 172.
                    if (partner != 30 && free == 1) {
                        byte shown = saveData[42];
                        if (pairIndex % 2 == 0 ? !matchesParity(saveData[1561], 0) : !matchesParity(saveData[1561], 1)) {
                            shown = partner;
                        }
                        int pad = 0;
                        sprites[23].draw(screenGraphics, 4, 160, animOffsetB, 0, 0, 0, 0, -1);
                        sprites[19].draw(screenGraphics, saveData[42], shown == saveData[42] ? 126 : 172, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                        sprites[19].draw(screenGraphics, partner, shown == saveData[42] ? 172 : 126, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                        layoutText("-", 160, animOffsetB + rowOffset + 6, 16);
                    }
                } else {
                    int cardSlot;
                    // Without the pair table, the byte at 1160 + id carries the other id in its
                    // low 6 bits. Bit 0x40 puts saveData[42] on the left; when it is clear, the
                    // other id takes the left slot.
                    if ((cardSlot = saveData[1160 + saveData[42]] & 0x3f) != 30) {
                        int shownCard = saveData[42];
                        if ((saveData[1160 + saveData[42]] & 0x40) == 0) {
                            shownCard = cardSlot;
                        }
                        int unusedA = 0;
                        int unusedB = 0;
                        sprites[23].draw(screenGraphics, 4, 160, animOffsetB, 0, 0, 0, 0, -1);
                        sprites[19].draw(screenGraphics, saveData[42], shownCard == saveData[42] ? 126 : 172, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                        sprites[19].draw(screenGraphics, cardSlot, shownCard == saveData[42] ? 172 : 126, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                        layoutText("-", 160, animOffsetB + rowOffset + 6, 16);
                    }
                }
            } else {
                int unusedA = 0;
                int unusedB = 0;
                sprites[23].draw(screenGraphics, 4, 160, animOffsetB, 0, 0, 0, 0, -1);
                Sprite sprite;
                Graphics graphics;
                int frame;
                // Ids below 15 and from 15 up sit on opposite sides. Ids below 15 get frame 30
                // left and 31 right, and the others get them swapped.
                if (saveData[42] < 15) {
                    sprites[19].draw(screenGraphics, 30, 126, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                    sprite = sprites[19];
                    graphics = screenGraphics;
                    frame = 31;
                } else {
                    sprites[19].draw(screenGraphics, 31, 126, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                    sprite = sprites[19];
                    graphics = screenGraphics;
                    frame = 30;
                }
                sprite.draw(graphics, frame, 172, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                layoutText("-", 160, animOffsetB + rowOffset + 6, 16);
            }
        }
        // The panel is gone once its top reaches y 164. State is clamped back to rest and false is
        // returned so the caller stops calling it.
        if (cursorY4 >= 164) {
            cursorY4 = 164;
            cursorX4 = 0;
            if (menuSelection == 10 || menuSelection == 11) {
                menuSelection = 0;
            }
            return false;
        }
        setClipRect(screenGraphics, 0, cursorY4, 320, 164 - cursorY4);
        sprites[19].draw(screenGraphics, 41, 160, cursorY4, 0, 0, 0, 0, -1);
        // Pages 0, 6, 7, 10 and 11 always use the first tab's title. Other pages follow the
        // selected tab animStep.
        if (page != 0 && page != 6 && page != 7 && page != 10 && page != 11) {
            layoutText(strings[layoutPositions[page][animStep][3]], 95, cursorY4 + 5, 4097);
        } else {
            layoutText(strings[layoutPositions[page][0][3]], 95, cursorY4 + 5, 4097);
        }
        int anyMatch = 0;
        // The body is clipped to between the header's lower edge (15 px down) and y 159.
        setClipRect(screenGraphics, 0, cursorY4 + 15, 320, 159 - cursorY4 - 15);
        if (page != 10 && page != 11) {
            if (page != 8 && page != 9) {
                if (page == 7) {
                    if (saveData[1665] == 16) {
                        wrapText(strings[326], 160, bottomY + 5, 856081, 160);
                    } else if (saveData[1665] == 32) {
                        wrapText(formatText(318), 160, bottomY + 5, 856081, 160);
                    } else {
                        layoutText(strings[271], 160, bottomY + 5, 4113);
                    }
                } else if (page == 6) {
                    // Page 6 scans slots 0..7 for ids below 15 and 15..23 otherwise. With
                    // saveData[44] == 0, only entries 1520 and 1535 are compared whatever the
                    // slot. anyMatch also picks the confirm action below.
                    for (int slot = saveData[42] < 15 ? 0 : 15; slot < (saveData[42] < 15 ? 8 : 24); slot++) {
                        if (saveData[1520 + slot] == saveData[42] && saveData[44] == 1
                                || saveData[44] == 0 && (saveData[1520] == saveData[42] || saveData[1535] == saveData[42])) {
                            anyMatch = 1;
                        }
                    }
                    if (anyMatch != 0) {
                        wrapText(strings[317], 160, bottomY, 856081, 160);
                    } else {
                        wrapText(formatText(325), 160, bottomY, 856081, 160);
                    }
                } else if (page == 12) {
                    if (saveData[46] == 1) {
                        sprites[19].draw(screenGraphics, saveData[42], 160 - sprites[19].getFrameWidth(saveData[42]) / 2, bottomY, 0, 0, 0, 0, -1);
                        wrapText(strings[386], 160, bottomY + 30, 856081, 160);
                    } else {
                        wrapText(strings[387], 160, bottomY + 15, 856081, 160);
                    }
                } else if (page == 13) {
                    if (saveData[46] == 1) {
                        wrapText(strings[388], 160, bottomY, 856081, 160);
                    } else {
                        wrapText(new StringBuffer().append(strings[389]).append(labels[saveData[47] * 3 + 2]).append("|0!").toString(), 160,
                                bottomY, 856081, 160);
                    }
                } else if (page == 0) {
                    int free = 1;
                    if (saveData[1560] > 0) {
                        int maxRank = getMaxRank();
                        for (int p = 0; p < saveData[1560]; p++) {
                            if ((saveData[1562 + p * 2] == saveData[42] || saveData[1562 + p * 2 + 1] == saveData[42])
                                    && (saveData[1578 + p * 2] == maxRank || saveData[1578 + p * 2 + 1] == maxRank)) {
                                free = 0;
                                break;
                            }
                        }
                    }
                    // The clip is widened 5 px up and 2 px down so the 11 px high highlight box
                    // around the button text is not cut.
                    setClipRect(screenGraphics, 0, cursorY4 + 15 - 5, 320, 159 - cursorY4 - 15 + 7);
                    // The two-button choice (strings[273] / strings[69]) appears without a pair
                    // table when canContinue() holds, or with one when free is set. Otherwise only
                    // strings[63] is shown and animStep is forced to 1, so confirming takes the
                    // animStep == 1 branch.
                    if (saveData[1560] == 0 && canContinue() || saveData[1560] > 0 && free != 0) {
                        if (animStep == 0) {
                            useShadow = false;
                            layoutText(strings[273], 125, bottomY - 0, 4097);
                            useShadow = true;
                            screenGraphics.setColor(16711680);
                            // The red box is sized from fontAscent and sits behind the selected
                            // label, which is drawn again on top. The low bit added to the layout
                            // flag marks the singled-out entry throughout this method.
                            screenGraphics.fillRect(122, bottomY - 2 - 0 + 0, fontAscent + 6, 11);
                            layoutText(strings[273], 125, bottomY - 0, 4097);
                            layoutText(strings[69], 200, bottomY - 0, 4128);
                        } else {
                            useShadow = false;
                            layoutText(strings[69], 200, bottomY - 0, 4129);
                            useShadow = true;
                            screenGraphics.setColor(16711680);
                            screenGraphics.fillRect(200 - fontAscent - 3 + 0, bottomY - 2 - 0 + 0, fontAscent + 6, 11);
                            layoutText(strings[69], 200, bottomY - 0, 4129);
                            layoutText(strings[273], 125, bottomY - 0, 4096);
                        }
                    } else {
                        animStep = 1;
                        useShadow = false;
                        layoutText(strings[63], 160, bottomY - 0, 4113);
                        useShadow = true;
                        fillAndOutlineRect(16711680, -1, 160 - fontAscent / 2 - 3, bottomY - 2 - 0, fontAscent + 6, 11);
                        layoutText(strings[63], 160, bottomY - 0, 4113);
                    }
                    if (saveData[1560] == 0) {
                        if (saveData[48] != cardCosts[saveData[43]] / 2) {
                            int cardSlot;
                            if ((cardSlot = saveData[1160 + saveData[42]] & 0x3f) != 30) {
                                int shownCard = saveData[42];
                                if ((saveData[1160 + saveData[42]] & 0x40) == 0) {
                                    shownCard = cardSlot;
                                }
                                setClipRect(screenGraphics, 0, 0, 320, 213);
                                // coordTable holds an x,y pair per id, so id n reads entries 2n
                                // and 2n+1. The x is shifted 72 px right.
                                drawSpriteFrame(19, 4, tickCount, coordTable[shownCard * 2] + 72, coordTable[shownCard * 2 + 1] + 0, 0, 0);
                                showTextAt(null, 31, 16, false);
                                // labels holds three strings per id. Index id*3+2 is used for
                                // pairing names, id*3+0 in ranking rows and id*3+1 in result
                                // lines.
                                showTextAt(labels[(shownCard == saveData[42] ? (int) saveData[42] : cardSlot) * 3 + 2], 31, 17, false);
                                showTextAt(labels[(shownCard == saveData[42] ? cardSlot : (int) saveData[42]) * 3 + 2], 31, 18, false);
                            }
                        } else {
                            // 90 and 93 are 30*3 and 31*3, column 0 of the three labels kept per
                            // id. They swap for ids 15 and up, matching the frame order in the
                            // strip.
                            showTextAt(null, 31, 16, false);
                            String[] labelsA;
                            int labelIndex;
                            if (saveData[42] < 15) {
                                labelsA = labels;
                                labelIndex = 90;
                            } else {
                                labelsA = labels;
                                labelIndex = 93;
                            }
                            showTextAt(labelsA[labelIndex], 31, 17, false);
                            String[] labelsB;
                            int labelIndexB;
                            if (saveData[42] < 15) {
                                labelsB = labels;
                                labelIndexB = 93;
                            } else {
                                labelsB = labels;
                                labelIndexB = 90;
                            }
                            showTextAt(labelsB[labelIndexB], 31, 18, false);
                        }
                    } else if (free != 0) {
                        int pairIndex = 0;
                        for (int k = 0; k < 16; k++) {
                            if (saveData[1562 + k] == saveData[42]) {
                                pairIndex = k;
                                break;
                            }
                        }
                        byte[] source;
                        int otherIndex;
                        if (pairIndex % 2 == 0) {
                            source = saveData;
                            otherIndex = 1562 + pairIndex + 1;
                        } else {
                            source = saveData;
                            otherIndex = 1562 + pairIndex - 1;
                        }
                        byte partner;
                        if ((partner = source[otherIndex]) != 30) {
                            byte shown = saveData[42];
                            if (pairIndex % 2 == 0 ? !matchesParity(saveData[1561], 0) : !matchesParity(saveData[1561], 1)) {
                                shown = partner;
                            }
                            setClipRect(screenGraphics, 0, 0, 320, 213);
                            drawSpriteFrame(19, 4, tickCount, coordTable[shown * 2] + 72, coordTable[shown * 2 + 1] + 0, 0, 0);
                            showTextAt(null, 31, 16, false);
                            showTextAt(labels[(shown == saveData[42] ? saveData[42] : partner) * 3 + 2], 31, 17, false);
                            showTextAt(labels[(shown == saveData[42] ? partner : saveData[42]) * 3 + 2], 31, 18, false);
                        }
                    }
                } else if (page != 1 && page != 2) {
                    if (page == 3) {
                        fillAndOutlineRect(0, -1, 235, cursorY4 + 15, 2, 164 - cursorY4 - 15);
                        setClipRect(screenGraphics, 0, cursorY4 + 15, 320, 164 - cursorY4 - 15);
                        layoutText(strings[404], 230, cursorY4 + 15, 32);
                        layoutText(strings[405], 242, cursorY4 + 15, 0);
                        setClipRect(screenGraphics, 0, cursorY4 + 15 + 20, 320, 164 - cursorY4 - 15 - 20);
                        int rowY = bottomY + 20;
                        for (int row = 0; row < 5; row++) {
                            // Rows lying wholly more than 55 px above the body top, or starting at
                            // or below y 159, are not drawn. Rows are 40 px apart.
                            if (rowY > cursorY4 + 15 - 55 && rowY < 159) {
                                // Row numbers under 10 get a leading zero: 1 prints "01" and 10
                                // prints "10".
                                layoutText(new StringBuffer().append(row < 9 ? "0" : "").append(row + 1).toString(), 68, rowY + 22, 0);
                                sprites[19].draw(screenGraphics, saveData[1490 + animStep * 5 + row], 95, rowY, 0, 0, 0, 0, -1);
                                layoutText(labels[saveData[1490 + animStep * 5 + row] * 3 + 0], 95, rowY + 27 - 3,
                                        4096 + (saveData[1490 + animStep * 5 + row] == saveData[42] ? 1 : 0));
                                layoutText(new StringBuffer().append("").append(findFrame(saveData[1490 + animStep * 5 + row], 0, 30)).toString(),
                                        230, rowY + 27 - 3, 4129);
                                layoutText(new StringBuffer().append("").append(remainingCount(saveData[1490 + animStep * 5 + row])).toString(), 242,
                                        rowY + 27 - 3, 4096);
                            }
                            rowY += 40;
                        }
                    } else if (page == 4) {
                        int base = animStep * 15;
                        fillAndOutlineRect(0, -1, 235, cursorY4 + 15, 2, 164 - cursorY4 - 15);
                        setClipRect(screenGraphics, 0, cursorY4 + 15, 320, 164 - cursorY4 - 15);
                        layoutText(strings[404], 230, cursorY4 + 15, 32);
                        layoutText(strings[405], 242, cursorY4 + 15, 0);
                        setClipRect(screenGraphics, 0, cursorY4 + 15 + 20, 320, 164 - cursorY4 - 15 - 20);
                        int rowY = bottomY + 20;
                        for (int row = 0; row < 15; row++) {
                            if (rowY > cursorY4 + 15 - 55 && rowY < 159) {
                                layoutText(new StringBuffer().append(row < 9 ? "0" : "").append(row + 1).toString(), 68,
                                        rowY + 22 - 3, 0);
                                sprites[19].draw(screenGraphics, saveData[1520 + base + row], 95, rowY, 0, 0, 0, 0, -1);
                                layoutText(labels[saveData[1520 + base + row] * 3 + 0], 95, rowY + 27 - 3,
                                        4096 + (saveData[1520 + base + row] == saveData[42] ? 1 : 0));
                                layoutText(new StringBuffer().append("").append(findFrame(saveData[1520 + base + row], 0, 30)).toString(), 230,
                                        rowY + 27 - 3, 4129);
                                layoutText(new StringBuffer().append("").append(remainingCount(saveData[1520 + base + row])).toString(), 242,
                                        rowY + 27 - 3, 4096);
                            }
                            rowY += 40;
                        }
                    } else if (page == 5) {
                        int rowY = bottomY;
                        for (int slot = 0; slot < 5; slot++) {
                            if (rowY > cursorY4 + 15 - 55 && rowY < 159) {
                                // Page 5 holds five big-endian shorts from 1550. cardId/10 is the
                                // sprite frame and the id compared with saveData[42]; for example,
                                // 47 gives frame 4.
                                int cardId = readBEUnsignedShort(saveData, 1550 + slot * 2);
                                layoutText(creditNamesA[cardId], 110, rowY + 9, 4096 + (cardId / 10 == saveData[42] ? 1 : 0));
                                sprites[19].draw(screenGraphics, cardId / 10, 180, rowY, 0, 0, 0, 0, -1);
                            }
                            rowY += 34;
                        }
                    }
                } else {
                    int rowY = bottomY;
                    int offset = 0;
                    // Page 1 reads the table at 980, and page 2 reads 1160 only on tab 0 while
                    // saveData[49] < 2. Only entries with bit 0x40 are listed, so each pair
                    // appears once. Scores are big-endian shorts at base+120+id*2 and card ids at
                    // base+60+id*2.
                    if (page == 1 && saveData[48] > 0 && saveData[48] != cardCosts[saveData[43]] / 2 + 1 || page == 2 && animStep == 0 && saveData[49] < 2) {
                        int base = 980;
                        if (page == 2) {
                            base = 1160;
                            offset = 5;
                        }
                        for (int k = 0; k < 30; k++) {
                            if ((saveData[base + k] & 0x40) != 0) {
                                if (rowY > cursorY4 + 15 - 55 && rowY < 159) {
                                    int other = saveData[base + k] & 0x3f;
                                    sprites[19].draw(screenGraphics, k, 120, rowY + offset, 0, 0, 0, 0, -1);
                                    sprites[19].draw(screenGraphics, other, 174, rowY + offset, 0, 0, 0, 0, -1);
                                    layoutText("-", 160, rowY + 6 + offset, 16);
                                    if (page == 1) {
                                        layoutText(new StringBuffer().append("").append(readBEUnsignedShort(saveData, base + 120 + k * 2)).toString(),
                                                115, rowY + 6 + offset, 32);
                                        layoutText(new StringBuffer().append("").append(readBEUnsignedShort(saveData, base + 120 + other * 2)).toString(),
                                                205, rowY + 6 + offset, 0);
                                        int firstWins = 1;
                                        // Only a strictly higher second score flips the winner, so
                                        // ties go to the first entry k.
                                        if (readBEUnsignedShort(saveData, base + 120 + other * 2) > readBEUnsignedShort(saveData, base + 120 + k * 2)) {
                                            firstWins = 0;
                                        }
                                        byte[] source;
                                        int start;
                                        int step;
                                        if (firstWins != 0) {
                                            source = saveData;
                                            start = base + 60;
                                            step = k;
                                        } else {
                                            source = saveData;
                                            start = base + 60;
                                            step = other;
                                        }
                                        int cardId = readBEUnsignedShort(source, start + step * 2);
                                        StringBuffer buffer = new StringBuffer().append("|1").append(strings[268])
                                                .append(" |0").append(creditNamesA[cardId]).append(" |1(");
                                        String[] labelsRef;
                                        int idx;
                                        if (firstWins != 0) {
                                            labelsRef = labels;
                                            idx = k;
                                        } else {
                                            labelsRef = labels;
                                            idx = other;
                                        }
                                        layoutText(buffer.append(labelsRef[idx * 3 + 1]).append(")").toString(), 160, rowY + 36 + offset,
                                                4113);
                                        layoutText(labels[k * 3 + 2], 146, rowY + 20 + offset, 4128 + (firstWins != 0 ? 1 : 0));
                                        layoutText(labels[other * 3 + 2], 174, rowY + 20 + offset, 4096 + (firstWins != 0 ? 0 : 1));
                                    } else {
                                        layoutText(labels[k * 3 + 2], 146, rowY + 20 + offset, 4129);
                                        layoutText(labels[other * 3 + 2], 174, rowY + 20 + offset, 4096);
                                    }
                                    screenGraphics.setColor(6662875);
                                    drawLine(90, rowY + 46, 232, rowY + 46);
                                }
                                rowY += 50;
                            }
                        }
                    }
                    // This extra row shows the result written by the confirm handler when
                    // saveData[48] passed half the cost: scores at 1658/1660 and the card at 1662.
                    if (saveData[48] == cardCosts[saveData[43]] / 2 + 1) {
                        int leftFrame = 31;
                        int rightFrame = 30;
                        if (saveData[42] < 15) {
                            leftFrame = 30;
                            rightFrame = 31;
                        }
                        sprites[19].draw(screenGraphics, leftFrame, 120, rowY + offset, 0, 0, 0, 0, -1);
                        sprites[19].draw(screenGraphics, rightFrame, 174, rowY + offset, 0, 0, 0, 0, -1);
                        layoutText("-", 160, rowY + 6 + offset, 16);
                        layoutText(new StringBuffer().append("").append(readBEUnsignedShort(saveData, 1658)).toString(), 115, rowY + 6 + offset, 32);
                        layoutText(new StringBuffer().append("").append(readBEUnsignedShort(saveData, 1660)).toString(), 205, rowY + 6 + offset, 0);
                        int leftWins = 1;
                        if (readBEUnsignedShort(saveData, 1660) > readBEUnsignedShort(saveData, 1658)) {
                            leftWins = 0;
                        }
                        int cardId = readBEUnsignedShort(saveData, 1662);
                        StringBuffer buffer = new StringBuffer().append("|1").append(strings[268]).append(" |0")
                                .append(creditNamesA[cardId]).append(" |1(");
                        String[] labelsRef;
                        int idx;
                        if (leftWins != 0) {
                            labelsRef = labels;
                            idx = leftFrame;
                        } else {
                            labelsRef = labels;
                            idx = rightFrame;
                        }
                        layoutText(buffer.append(labelsRef[idx * 3 + 1]).append(")").toString(), 160, rowY + 36 + offset, 4113);
                        layoutText(labels[leftFrame * 3 + 2], 146, rowY + 20 + offset, 4128 + (leftWins != 0 ? 1 : 0));
                        layoutText(labels[rightFrame * 3 + 2], 174, rowY + 20 + offset, 4096 + (leftWins != 0 ? 0 : 1));
                    }
                }
            } else {
                int rowY = bottomY;
                int offset = 0;
                if (page == 9) {
                    offset = 5;
                }
                for (int p = 0; p < saveData[1560]; p++) {
                    if (rowY > cursorY4 + 15 - 55 && rowY < 159) {
                        // The continue skips the rowY += 50 below, so on page 8 a pair whose two
                        // scores are both zero takes no vertical space and later rows move up.
                        // Page 9 never skips. Rows outside the visible band still advance rowY, so
                        // the scroll position stays consistent.
                        if ((readBEUnsignedShort(saveData, 1594 + p * 4) == 0 && readBEUnsignedShort(saveData, 1594 + p * 4 + 2) == 0 || page != 8) && page != 9) {
                            continue;
                        }
                        if (page == 8) {
                            boolean firstFirst;
                            byte left;
                            byte[] source;
                            int idxA;
                            int idxB;
                            // The two index pairs both address the pair's other byte: idxA+idxB is
                            // 1562+p*2+1 when left is the first member, else 1562+p*2. For
                            // example, p = 2 gives left 1566 with right 1567, or the reverse.
                            if (firstFirst = matchesParity((byte) (saveData[1561] - 1), p * 2)) {
                                left = saveData[1562 + p * 2];
                                source = saveData;
                                idxA = 1562 + p * 2;
                                idxB = 1;
                            } else {
                                left = saveData[1562 + p * 2 + 1];
                                source = saveData;
                                idxA = 1562;
                                idxB = p * 2;
                            }
                            byte right = source[idxA + idxB];
                            sprites[19].draw(screenGraphics, left, 120, rowY + offset, 0, 0, 0, 0, -1);
                            sprites[19].draw(screenGraphics, right, 174, rowY + offset, 0, 0, 0, 0, -1);
                            layoutText("-", 160, rowY + 6 + offset, 16);
                            if (firstFirst) {
                                layoutText(new StringBuffer().append("").append(readBEUnsignedShort(saveData, 1594 + p * 4)).toString(), 115,
                                        rowY + 6 + offset, 32);
                                layoutText(new StringBuffer().append("").append(readBEUnsignedShort(saveData, 1594 + p * 4 + 2)).toString(), 205,
                                        rowY + 6 + offset, 0);
                            } else {
                                layoutText(new StringBuffer().append("").append(readBEUnsignedShort(saveData, 1594 + p * 4 + 2)).toString(), 115,
                                        rowY + 6 + offset, 32);
                                layoutText(new StringBuffer().append("").append(readBEUnsignedShort(saveData, 1594 + p * 4)).toString(), 205,
                                        rowY + 6 + offset, 0);
                            }
                            int firstWins = 1;
                            // Ties go to the first member. The winner's card id is the short at
                            // 1626+p*4, or at +2 for the second member.
                            if (readBEUnsignedShort(saveData, 1594 + p * 4) < readBEUnsignedShort(saveData, 1594 + p * 4 + 2)) {
                                firstWins = 0;
                            }
                            byte[] source2;
                            int start;
                            int step;
                            if (firstWins != 0) {
                                source2 = saveData;
                                start = 1626;
                                step = p * 4;
                            } else {
                                source2 = saveData;
                                start = 1626 + p * 4;
                                step = 2;
                            }
                            int cardId = readBEUnsignedShort(source2, start + step);
                            StringBuffer buffer = new StringBuffer().append("|1").append(strings[268]).append(" |0")
                                    .append(creditNamesA[cardId]).append(" |1(");
                            String[] labelsRef;
                            byte[] source3;
                            int idxC;
                            int idxD;
                            if (firstWins != 0) {
                                labelsRef = labels;
                                source3 = saveData;
                                idxC = 1562;
                                idxD = p * 2;
                            } else {
                                labelsRef = labels;
                                source3 = saveData;
                                idxC = 1562 + p * 2;
                                idxD = 1;
                            }
                            layoutText(buffer.append(labelsRef[source3[idxC + idxD] * 3 + 1]).append(")").toString(), 160, rowY + 36 + offset,
                                    4113);
                            int leftWins = 1;
                            // This maps the winner onto the left/right order chosen above. On a
                            // tie leftWins stays 1.
                            if (readBEUnsignedShort(saveData, 1594 + p * 4) < readBEUnsignedShort(saveData, 1594 + p * 4 + 2) && firstFirst
                                    || readBEUnsignedShort(saveData, 1594 + p * 4 + 2) < readBEUnsignedShort(saveData, 1594 + p * 4) && !firstFirst) {
                                leftWins = 0;
                            }
                            layoutText(labels[left * 3 + 2], 146, rowY + 20 + offset, 4128 + (leftWins != 0 ? 1 : 0));
                            layoutText(labels[right * 3 + 2], 174, rowY + 20 + offset, 4096 + (leftWins != 0 ? 0 : 1));
                        } else {
                            byte left = saveData[1562 + p * 2];
                            byte right = saveData[1562 + p * 2 + 1];
                            sprites[19].draw(screenGraphics, left, 120, rowY + offset, 0, 0, 0, 0, -1);
                            sprites[19].draw(screenGraphics, right, 174, rowY + offset, 0, 0, 0, 0, -1);
                            layoutText("-", 160, rowY + 6 + offset, 16);
                            // Page 9 shows the signed byte scores from 1578 rather than the
                            // shorts. A tie highlights neither side.
                            layoutText(new StringBuffer().append("").append(saveData[1578 + p * 2]).toString(), 115, rowY + 6 + offset, 32);
                            layoutText(new StringBuffer().append("").append(saveData[1578 + p * 2 + 1]).toString(), 205, rowY + 6 + offset,
                                    0);
                            int leftScore = 0;
                            int rightScore = 0;
                            if (saveData[1578 + p * 2] > saveData[1578 + p * 2 + 1]) {
                                leftScore = 1;
                            }
                            if (saveData[1578 + p * 2 + 1] > saveData[1578 + p * 2]) {
                                rightScore = 1;
                            }
                            layoutText(labels[left * 3 + 2], 146, rowY + 20 + offset, 4128 + leftScore);
                            layoutText(labels[right * 3 + 2], 174, rowY + 20 + offset, 4096 + rightScore);
                        }
                        screenGraphics.setColor(6662875);
                        drawLine(90, rowY + 46, 232, rowY + 46);
                    }
                    rowY += 50;
                }
            }
        } else {
            if (page == 10) {
                wrapText(strings[384], 160, bottomY, 856080, 160);
            } else {
                wrapText(strings[385], 160, bottomY, 856080, 160);
            }
            int textY = bottomY + 26;
            if (animStep == 0) {
                useShadow = false;
                layoutText(strings[273], 125, textY, 4097);
                useShadow = true;
                screenGraphics.setColor(16711680);
                screenGraphics.fillRect(122, textY - 2 - 0 + 0, fontAscent + 6, 11);
                layoutText(strings[273], 125, textY, 4097);
                layoutText(strings[69], 200, textY, 4128);
            } else {
                useShadow = false;
                layoutText(strings[69], 200, textY, 4129);
                useShadow = true;
                screenGraphics.setColor(16711680);
                screenGraphics.fillRect(200 - fontAscent - 3 + 0, textY - 2 - 0 + 0, fontAscent + 6, 11);
                layoutText(strings[69], 200, textY, 4129);
                layoutText(strings[273], 125, textY, 4096);
            }
        }
        setClipRect(screenGraphics, 0, 0, 320, 213);
        if (page != 6 && page != 7 && page != 12 && page != 13) {
            showTextAt(null, 31, 21, false);
        }
        if (page == 0 || page == 6 || page == 7 || page == 10 || page == 11 || page == 12 || page == 13) {
            showTextAt(null, 31, 20, false);
        }
        // Arrows appear only at rest. Up appears when content is scrolled (bottomY < 35), down
        // when content height layoutPositions[page][animStep][2] extends past 159, and left/right
        // when the page has more than one tab.
        if (cursorX4 == 0) {
            if (bottomY < 35) {
                drawBorder(0, -1, 31, 10);
            }
            if (page != 0 && page != 10 && page != 11 && bottomY + layoutPositions[page][animStep][2] > 159) {
                drawBorder(1, -1, 31, 11);
            }
            if (layoutPositions[page].length > 1) {
                drawBorder(2, -1, 31, 12);
                drawBorder(3, -1, 31, 13);
            }
        }
        // No keys are handled while the panel is moving.
        if (cursorX4 != 0) {
            return true;
        }
        // Backing out starts the slide-out and hides the top strip (animOffsetB -60). Pages 0, 10
        // and 11 jump straight to 164, so they close on the next frame without sliding.
        if (isKeyPressed(1048576)) {
            cursorX4 = 1;
            animOffsetA = 0;
            animOffsetB = -60;
            if (page == 0 || page == 10 || page == 11) {
                cursorY4 = 164;
            }
        } else if (isKeyPressed(4100)) {
            // Tabs wrap. With 3 tabs, left from 0 goes to 2. On page 2, tabs change only while
            // saveData[49] < 1. Pages 0, 10 and 11 instead toggle between their two buttons.
            if ((page == 2 && saveData[49] < 1 || page != 2 && layoutPositions[page].length > 1) && layoutPositions[page].length > 1) {
                animStep = (animStep - 1 + layoutPositions[page].length) % layoutPositions[page].length;
            }
            if (page == 0 || page == 10 || page == 11) {
                animStep = (animStep + 1) % 2;
            }
        } else if (isKeyPressed(16392)) {
            if (page == 2 && saveData[49] < 1 || page != 2 && layoutPositions[page].length > 1) {
                animStep = (animStep + 1) % layoutPositions[page].length;
            }
            if (page == 0 || page == 10 || page == 11) {
                animStep = (animStep + 1) % 2;
            }
        } else if (isKeyHeld(1025)) {
            // Scrolling up moves 10 px per step and is capped at 35, the unscrolled position.
            if (bottomY < 35) {
                bottomY += 10;
                if (bottomY > 35) {
                    bottomY = 35;
                }
            }
        } else if (isKeyHeld(65538)) {
            // Scrolling down stops when the content's bottom reaches 159. For example, a height of
            // 300 starting at 35 stops at -141. Page 0 never scrolls.
            if (page > 0 && bottomY + layoutPositions[page][animStep][2] > 159) {
                bottomY -= 10;
                if (bottomY + layoutPositions[page][animStep][2] < 159) {
                    bottomY = 159 - layoutPositions[page][animStep][2];
                }
            }
        } else if (isKeyPressed(2105360)) {
            if (page == 0) {
                gameMode = 4;
                currentPage = saveData[42];
                if (animStep == 1) {
                    if (saveData[48] != cardCosts[saveData[43]] / 2) {
                        if (saveData[1560] > 0 || saveData[1560] == 0 && saveData[49] < 2) {
                            processTurn(false);
                        }
                    } else {
                        // Moving saveData[48] to half the cost + 1 makes the extra result row
                        // above appear. Two scores in 80..120 are rolled, and a tie nudges roll1
                        // up. The winning side's first value from buildRange goes to 1662.
                        saveData[48]++;
                        int roll1 = MathUtil.randomRange(80, 120);
                        int roll2 = MathUtil.randomRange(80, 120);
                        if (roll1 == roll2) {
                            roll1 += MathUtil.randomRange(2, 4);
                        }
                        writeShortBE(saveData, 1658, roll1);
                        writeShortBE(saveData, 1660, roll2);
                        int[] leftRange = buildRange(0, 150);
                        int[] rightRange = buildRange(150, 150);
                        int pick;
                        byte[] source;
                        if (roll1 > roll2) {
                            pick = (saveData[42] < 15 ? leftRange : rightRange)[0];
                            source = saveData;
                        } else {
                            pick = (saveData[42] < 15 ? rightRange : leftRange)[0];
                            source = saveData;
                        }
                        writeShortBE(source, 1662, pick);
                        syncRecordStore(true);
                    }
                    // Both right-button paths end with layoutSlots(1).
                    layoutSlots(1);
                } else if (animStep == 0) {
                    // The left button sets the opponent cursorB and the side flag flipped from the
                    // pair table when present, else from the byte at 1160 + id (bit 0x40 sets
                    // flipped).
                    if (saveData[48] != cardCosts[saveData[43]] / 2) {
                        if (saveData[1560] != 0) {
                            for (int slot = 0; slot < saveData[1560] * 2; slot++) {
                                if (saveData[1562 + slot] == saveData[42]) {
                                    byte[] source;
                                    int other;
                                    if (slot % 2 == 0) {
                                        source = saveData;
                                        other = 1562 + slot + 1;
                                    } else {
                                        source = saveData;
                                        other = 1562 + slot - 1;
                                    }
                                    cursorB = source[other];
                                    flipped = matchesParity(saveData[1561], slot);
                                    break;
                                }
                            }
                        } else {
                            cursorB = saveData[1160 + saveData[42]] & 0x3f;
                            if ((saveData[1160 + saveData[42]] & 0x40) != 0) {
                                flipped = true;
                            } else {
                                flipped = false;
                            }
                        }
                        currentPage = saveData[42];
                    } else {
                        // Each 32-byte row is 12 bytes from copyUnitStats plus ten big-endian
                        // shorts from offset 12 (12 + 10*2 = 32). Row 0 is the side holding ids
                        // below 15.
                        byteGrid = new byte[2][32];
                        boardData = new byte[2][10][14];
                        byte[] rowBytes;
                        int rowStart;
                        byte[][] grid;
                        int gridRow;
                        if (saveData[42] < 15) {
                            System.arraycopy(copyUnitStats(31), 0, byteGrid[1], 0, 12);
                            rowBytes = copyUnitStats(30);
                            rowStart = 0;
                            grid = byteGrid;
                            gridRow = 0;
                        } else {
                            System.arraycopy(copyUnitStats(31), 0, byteGrid[0], 0, 12);
                            rowBytes = copyUnitStats(30);
                            rowStart = 0;
                            grid = byteGrid;
                            gridRow = 1;
                        }
                        System.arraycopy(rowBytes, rowStart, grid[gridRow], 0, 12);
                        int[] leftRange = buildRange(0, 150);
                        int[] rightRange = buildRange(150, 150);
                        for (int col = 0; col < 10; col++) {
                            int leftCoord = leftRange[col];
                            byte[][] gridA;
                            int gridRowA;
                            if (saveData[42] < 15) {
                                boardData[0][col] = copyCardData(leftCoord);
                                gridA = byteGrid;
                                gridRowA = 0;
                            } else {
                                boardData[1][col] = copyCardData(leftCoord);
                                gridA = byteGrid;
                                gridRowA = 1;
                            }
                            writeShortBE(gridA[gridRowA], 12 + col * 2, leftCoord);
                            int rightCoord = rightRange[col];
                            byte[][] gridB;
                            int gridRowB;
                            if (saveData[42] < 15) {
                                boardData[1][col] = copyCardData(rightCoord);
                                gridB = byteGrid;
                                gridRowB = 1;
                            } else {
                                boardData[0][col] = copyCardData(rightCoord);
                                gridB = byteGrid;
                                gridRowB = 0;
                            }
                            writeShortBE(gridB[gridRowB], 12 + col * 2, rightCoord);
                        }
                        if (saveData[42] < 15) {
                            cursorB = 31;
                            currentPage = 30;
                        } else {
                            currentPage = 31;
                            cursorB = 30;
                        }
                        flipped = true;
                    }
                    // The target screen depends on saveData[9].
                    changeScreen(saveData[9] == 0 ? 20 : 29, 0);
                }
                // Setting 164 closes the panel on the next frame without a slide.
                cursorY4 = 164;
            } else if (page == 6) {
                // With a match, page 6 calls setSlotCount(8) and slides out. Otherwise it resets
                // the game data and moves to screen 32.
                if (anyMatch != 0) {
                    setSlotCount(8);
                    cursorX4 = 1;
                    animOffsetA = 0;
                    animOffsetB = -60;
                } else {
                    resetGameData(true);
                    syncRecordStore(true);
                    changeScreen(32, 0);
                }
                refreshScreen();
                pendingAction2 = 0;
                cursorY4 = 164;
            } else if (page == 7) {
                if (saveData[1665] == 16) {
                    resetGameData(true);
                    syncRecordStore(true);
                    changeScreen(32, 0);
                } else if (saveData[1665] == 32) {
                    // The first pass with saveData[1665] == 32 sets it to 64, increments
                    // saveData[21] and marks saveData[20]. A later pass resets instead.
                    if (saveData[20] == 0) {
                        saveData[1665] = 64;
                        saveData[21]++;
                        saveData[20] = 1;
                    } else {
                        resetGameData(true);
                        changeScreen(32, 0);
                    }
                    syncRecordStore(true);
                } else {
                    setSlotCount(saveData[1560] / 2);
                    cursorX4 = 1;
                    animOffsetA = 0;
                    animOffsetB = -60;
                }
                refreshScreen();
                pendingAction2 = 0;
                cursorY4 = 164;
            } else if (page == 12) {
                byte[] source;
                int slot;
                int current;
                int delta;
                // With saveData[46] == 1, saveData[48] rises by 1. Otherwise it becomes half the
                // cost + 5; for example, a cost of 20 gives 15. The byte cast wraps values above
                // 127.
                if (saveData[46] == 1) {
                    source = saveData;
                    slot = 48;
                    current = source[slot];
                    delta = 1;
                } else {
                    source = saveData;
                    slot = 48;
                    current = cardCosts[saveData[43]] / 2;
                    delta = 5;
                }
                source[slot] = (byte) (current + delta);
                syncRecordStore(true);
                cursorX4 = 1;
                animStep = 0;
                refreshScreen();
                pendingAction2 = 0;
                cursorY4 = 164;
            } else if (page == 13) {
                saveData[48]++;
                cursorX4 = 1;
                animStep = 0;
                refreshScreen();
                pendingAction2 = 0;
                cursorY4 = 164;
                syncRecordStore(true);
            } else if (page == 10 || page == 11) {
                // The right button advances saveData[48] and slides out. The left one starts game
                // mode 8 (page 10) or 16 (page 11) in auto play.
                if (animStep == 1) {
                    saveData[48]++;
                    animStep = 0;
                    cursorX4 = 1;
                } else {
                    gameMode = page == 10 ? 8 : 16;
                    screenState = 19;
                    stage = 0;
                    autoPlay = true;
                }
                syncRecordStore(true);
            }
            // Field 4 of the page's first layout entry asks for sound 15 after any confirm.
            if (layoutPositions[page][0][4] == 1) {
                GameEngine.playSound(15);
            }
        }
        return true;
    }
}
