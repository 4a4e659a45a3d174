import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen, input, text and resource handling. All state is static, and drawing assumes a 320x213
 * screen.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] defaultCounts = new int[]{2, 2, 2, 2, 2, 2};
    public static final int[] flags;
    public static final int[] cellOffsets;
    public static Display display;
    public static Graphics screenGraphics;
    public static int screenState;
    public static long startTime;
    public static long tickCount;
    public static int cursorPos2;
    public static int cursorY5;
    public static int scrollX;
    public static int scrollY2;
    public static int pendingPressed;
    public static int menuIndex;
    public static int currentKeyMask;
    public static int selectedIndex;
    public static Sprite[] sprites;
    public static Sprite cursorSprite;
    static Actor[] actors;
    static int stage;
    static int[][] itemIds;
    static String[][] promoUrls;
    static int[][] itemIndexes;
    static int[][] itemTags;
    static int[] categorySizes;
    static String currentResource;
    static short[] counters;
    public static int difficulty2;
    static String[] creditNamesA;
    static String[] labels;
    static int gameMode;
    static int[] gradientColors;
    public static long deadlineMillis;
    static Image backBuffer;
    private static final byte[] accentGlyphs;

    // Font selector (bits 12-15 of the format word) to sprite index.
    static final int[] fontIndexMap;
    public static int fontAscent;
    public static int fontHeight;

    // Text-layout state carried across wrapText calls for partial-page rendering.
    public static boolean pagedText;
    public static int pendingIndex;
    public static int lastSelection;
    public static boolean confirmed2;
    public static boolean useShadow;
    static final int[] cheatUpSeq;
    static final int[] cheatDownSeq;
    static final int[] cheatLeftSeq;
    static final int[] cheatFireSeq;
    static final int[] cheatRightSeq;
    static final int[] cheatStartSeq;
    static boolean cheatToggle;
    static int cheatStep;
    static int cheatLastKey;
    public static int exitCountdown;
    public static boolean suspended;
    public static int pausedState;
    public static String[] strings;
    public static String[] gameNames;
    public static byte[] primaryData;
    public static byte[] secondaryData;
    public static Image splashImage;
    public static boolean secondOptionChosen;
    protected static int resourceLength;
    protected static byte[] offsetTable;
    static byte[] saveData;
    static int menuSelection;
    static boolean cancelled;

    /**
     * Copies the w x h area at (x, y) of backBuffer to (dx, dy) by clipping to the target and
     * offsetting; the clip is left set.
     */
    private static void drawBackBufferRegion(int x, int y, int w, int h, int dx, int dy) {
        setClipRect((Graphics) screenGraphics, (int) dx, (int) dy, (int) w, (int) h);
        drawImageAt((Image) backBuffer, (int) (dx - x), (int) (dy - y));
    }

    /**
     * A colour of -1 skips that part. The outline is skipped when it equals the fill and is drawn
     * inside the w x h box. The clip is first reset to the full 320x213 screen.
     */
    private static void fillAndOutlineRect(int drawColor, int inactiveColor, int x, int y, int w, int h) {
        setClipRect((Graphics) screenGraphics, (int) 0, (int) 0, (int) 320, (int) 213);
        if (drawColor != -1) {
            screenGraphics.setColor((int) drawColor);
            screenGraphics.fillRect((int) (x + 0), (int) (y + 0), (int) w, (int) h);
        }
        if (inactiveColor != -1 && inactiveColor != drawColor) {
            screenGraphics.setColor((int) inactiveColor);
            screenGraphics.drawRect((int) (x + 0), (int) (y + 0), (int) (w - 1), (int) (h - 1));
        }
    }

    private static void drawTiledBand(int x, int y, int w, int h, int colorSelector) {
        // Selectors 0-6 give alpha (2 << s) - 1, which runs from 1 to 127. Any other selector
        // keeps 224, the alpha gradientColors is filled with, so no pixel rewrite is needed.
        int mask = 224;
        if (colorSelector >= 0 && colorSelector < 7)
            mask = (2 << colorSelector) - 1;

        setClipRect((Graphics) screenGraphics, (int) x, (int) y, (int) w, (int) h);
        int row = 0;
        // Draws h/20 + 1 strips of 20 rows from the 320x20 buffer and the clip trims the last one.
        // For example, h 45 draws 3 strips and shows 45 rows.
        while (row < h / 20 + 1) {
            drawRgbTinted(gradientColors, (int) 0, (int) x, (int) (y + row * 20), (int) 320, (int) 20,
                    (int) mask);
            row++;
        }
        setClipRect((Graphics) screenGraphics, (int) 0, (int) 0, (int) 320, (int) 213);
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip((int) (x + 0), (int) (y + 0), (int) w, (int) h);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        screenGraphics.drawLine((int) (x1 + 0), (int) (y1 + 0), (int) (x2 + 0), (int) (y2 + 0));
    }

    private static void drawImageAt(Image image, int x, int y) {
        // 20 is Graphics.TOP | Graphics.LEFT.
        screenGraphics.drawImage(image, (int) (x + 0), (int) (y + 0), (int) 20);
    }

    private static void drawLayer(int x, int y, int w, int h) {
        screenGraphics.fillRect((int) (x + 0), (int) (y + 0), (int) w, (int) h);
    }

    /**
     * alpha is the raw alpha byte, 0-255, shifted into the top byte.
     */
    static void drawRgbTinted(int[] pixels, int offset, int x, int y, int width, int height,
            int alpha) {
        int alphaFlag = alpha;
        int index = offset;
        int e = offset + width * height;
        int mask = alphaFlag << 24;
        // Rewrites the alpha byte of each pixel in place in the caller's array. Fully zero pixels
        // and the 0xFF00FF colour key keep their own alpha. The pass is skipped when the first
        // pixel already has the requested alpha, so repeat draws at the same alpha cost only the
        // blit.
        if ((pixels[offset] & 0xFF000000) != mask) {
            index = offset;
            while (index < e) {
                if (pixels[index] != 0 && (pixels[index] & 0xFFFFFF) != 0xFF00FF) {
                    int[] iArr = pixels;
                    int i2 = index;
                    iArr[i2] = iArr[i2] & 16777215;
                    iArr = pixels;
                    i2 = index;
                    iArr[i2] = iArr[i2] | mask;
                }
                index++;
            }
        }
        screenGraphics.drawRGB((int[]) pixels, (int) offset, (int) width, (int) (x + 0), (int) (y + 0), (int) width,
                (int) height, (boolean) true);
    }

    private static void drawScrollingText(String text, int y, int maxChars) {
        useShadow = false;
        layoutText((String) text, (int) 0, (int) 0, (int) maxChars);
        useShadow = true;
        // The first pass only measures, so fontAscent holds the text width. Copies are then tiled
        // every width + 40 pixels and shifted left 2 pixels per tick. For example, width 60 gives
        // a step of 100 and a start offset cycling 0, -2, ... -98. useShadow is left true.
        int s = (int) (-tickCount % ((fontAscent + 40) / 2)) * 2;
        while (s < 320) {
            layoutText((String) text, (int) s, (int) y, (int) maxChars);
            s += fontAscent + 40;
        }
    }

    // Wrapping with no width limit; fontAscent holds the widest line after.
    private static int layoutText(String text, int x, int y, int maxChars) {
        return wrapText(text, (int) x, (int) y, (int) maxChars, 1000);
    }

    // Renders text with embedded control codes; returns line count.
    private static int wrapText(String text, int x, int y, int maxChars, int maxWidth) {
        if (text == null) {
            return 0;
        }
        int i;
        int lookahead;
        int cp;
        int len = text.length();
        int startIdx = 0;
        int idx = 0;
        int iLastSpaceOrPunct = 0;
        int lastSpaceOrPunctWidth = 0;
        int lineWidth = 0;
        int widestLine = 0;
        int lineCount = 0;
        int maxWidthX = maxChars & 0xF000;
        int startIdx2 = maxChars & 15;
        int posX = ((maxChars & 0xFF0000) >> 16) - 0;
        fontHeight = 0;
        if (pagedText) {
            startIdx = idx = pendingIndex;
            confirmed2 = false;
        }
        int align = maxChars & 240;
        int font = fontIndexMap[maxWidthX >> 12];

        while (startIdx < len) {
            lineWidth = 0;
            // A lastSpaceOrPunctWidth of 0 means no break point has been found yet on this line.
            iLastSpaceOrPunct = idx + 1;
            lastSpaceOrPunctWidth = 0;
            while (idx < len) {
                int cp2 = text.charAt(idx);
                if (cp2 == 94) {
                    idx++;
                    break;
                }
                // '|' and the digit after it take no width. When drawing, the digit minus '0'
                // becomes the palette, so "|1" selects palette 1.
                if (cp2 == 124) {
                    idx += 2;
                    continue;
                }
                // Glyph mapping: '!' to 'z' become glyphs 0-89, '{' becomes 97, a few Latin-1
                // symbols use fixed glyphs, and 191-255 go through accentGlyphs. Everything else,
                // spaces included, advances 5 pixels except at line start. This must match the
                // drawing loop below, or measured and drawn widths disagree.
                if (cp2 >= 33 && cp2 <= 122) {
                    lineWidth += sprites[font].charWidth((int) (cp2 - 33));
                } else if (cp2 == 169) {
                    lineWidth += sprites[font].charWidth((int) 92);
                } else if (cp2 == 186 || cp2 == 176) {
                    lineWidth += sprites[font].charWidth((int) 93);
                } else if (cp2 == 161) {
                    lineWidth += sprites[font].charWidth((int) 119);
                } else if (cp2 >= 191 && cp2 <= 255) {
                    lineWidth += sprites[font].charWidth((int) accentGlyphs[cp2 - 191]);
                } else if (cp2 == 123) {
                    lineWidth += sprites[font].charWidth((int) 97);
                } else if (lineWidth == 0) {
                    lineWidth += 0;
                } else {
                    lineWidth += 5;
                }
                // On overflow the line ends at the last break point if there is one; otherwise it
                // is cut where it overflowed.
                if (lineWidth > maxWidth) {
                    if (idx > 0)
                        idx++;
                    if (lastSpaceOrPunctWidth > 0) {
                        lineWidth = lastSpaceOrPunctWidth;
                        idx = iLastSpaceOrPunct + 1;
                    }
                    break;
                }
                // A space followed by '!' or ':' is not a break point, so the mark stays on the
                // line with its word. The recorded width leaves out the space itself (the minus
                // 5).
                if (cp2 == 32) {
                    lookahead = 0;
                    if (idx + 1 < len) {
                        lookahead = text.charAt(idx + 1);
                    }
                    if (lookahead != 33 && lookahead != 58) {
                        iLastSpaceOrPunct = idx;
                        lastSpaceOrPunctWidth = lineWidth - 5;
                    }
                } else if (cp2 == 46 || cp2 == 33 || cp2 == 58) {
                    iLastSpaceOrPunct = idx;
                    lastSpaceOrPunctWidth = lineWidth;
                }
                idx++;
            }
            if (widestLine < lineWidth)
                widestLine = lineWidth;
            // With useShadow false this pass only measures and nothing is drawn.
            if (useShadow) {
                int textX;
                textX = align == 32 ? x - lineWidth : (align == 16) ? x - lineWidth / 2 : x;
                for (i = startIdx; i < idx; i++) {
                    cp = text.charAt(i);
                    if (cp == 94) {
                        break;
                    }
                    if (cp == 124) {
                        startIdx2 = text.charAt(i + 1) - 48;
                        i++;
                        continue;
                    }
                    if (cp < 128) {
                        if (cp >= 33 && cp <= 122) {
                            cp -= 33;
                        } else if (cp == 123) {
                            cp = 97;
                        } else {
                            if (i != startIdx) {
                                textX += 5;
                            }
                            continue;
                        }
                    } else if (cp == 169) {
                        cp = 92;
                    } else if (cp == 161) {
                        cp = 119;
                    } else if (cp == 186 || cp == 176) {
                        cp = 93;
                    } else if (cp >= 191 && cp <= 255) {
                        cp = accentGlyphs[cp - 191];
                    } else {
                        if (i != startIdx) {
                            textX += 5;
                        }
                        continue;
                    }
                    // Only lines within one step of the 0-213 screen height are drawn. Glyphs left
                    // of x 0 are skipped but still advance.
                    if (y >= -posX && y <= 213 + posX) {
                        if (textX >= 0) {
                            sprites[font].drawChar((Graphics) screenGraphics, (int) cp, (int) textX, (int) y,
                                    (int) 0, (int) 0, (int) 0, (int) startIdx2, (int) -1);
                        }
                        textX += sprites[font].charWidth((int) cp);
                    }
                }
            }
            startIdx = idx;
            y += posX;
            fontHeight += posX;
            lineCount++;
            // Paged mode stops after 3 lines and saves the next start in lastSelection. confirmed2
            // becomes true once the end of the text is reached, and the next call resumes from
            // pendingIndex.
            if (pagedText) {
                if (startIdx >= len) {
                    confirmed2 = true;
                }
                if (lineCount < 3) {
                    continue;
                }
                lastSelection = startIdx;
                break;
            }
        }
        fontAscent = widestLine;
        return lineCount;
    }

    public static boolean isKeyHeld(int key) {
        if ((cursorPos2 & key) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int key) {
        if ((cursorY5 & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Each key maps to one bit. Digits, '*' and '#' share bits with the listed lowercase letter
     * codes, so either one triggers the same action. Unknown keys give 0 and change nothing.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 1048576;
            case -6:
                return 2097152;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 48:
                return 256;
            case 49:
            case 101:
                return 512;
            case 50:
            case 114:
                return 1024;
            case 51:
            case 116:
                return 2048;
            case 52:
            case 100:
                return 4096;
            case 53:
            case 102:
                return 8192;
            case 54:
            case 103:
                return 16384;
            case 55:
            case 120:
                return 32768;
            case 56:
            case 99:
                return 65536;
            case 57:
            case 118:
                return 131072;
            case 35:
            case 115:
                return 262144;
            case 42:
            case 122:
                return 524288;
            default:
                return 0;
        }
    }

    /**
     * Presses are only accumulated here; game code sees them after the next updateKeyState.
     */
    protected final void keyPressed(int keyCode) {
        currentKeyMask = keyToMask((int) keyCode);
        pendingPressed |= currentKeyMask;
        selectedIndex = 0;
        handleKeySequence();
    }

    /**
     * Progress advances only on screens 3 and 5 and resets on any other screen. The first matched
     * entry decides which sequence is being followed: start or fire on screen 3; up, down, left or
     * right on screen 5. Later presses must continue that same sequence. The whole mask gathered
     * since the last frame is compared, so another key pressed in the same frame breaks the match.
     */
    private static void handleKeySequence() {
        int lastKey = -1;
        if (cheatStep < 5) {
            if (screenState == 5 || screenState == 3) {
                if (cheatLastKey == -1) {
                    if (screenState == 3) {
                        if (pendingPressed == cheatStartSeq[cheatStep]) {
                            cheatStep++;
                            lastKey = 5;
                        } else if (pendingPressed == cheatFireSeq[cheatStep]) {
                            cheatStep++;
                            lastKey = 3;
                        } else {
                            cheatStep = 0;
                            lastKey = -1;
                        }
                    } else if (pendingPressed == cheatUpSeq[cheatStep]) {
                        cheatStep++;
                        lastKey = 0;
                    } else if (pendingPressed == cheatDownSeq[cheatStep]) {
                        cheatStep++;
                        lastKey = 1;
                    } else if (pendingPressed == cheatLeftSeq[cheatStep]) {
                        cheatStep++;
                        lastKey = 2;
                    } else if (pendingPressed == cheatRightSeq[cheatStep]) {
                        cheatStep++;
                        lastKey = 4;
                    } else {
                        cheatStep = 0;
                        lastKey = -1;
                    }
                    cheatLastKey = lastKey;
                } else if (pendingPressed == cheatUpSeq[cheatStep] && cheatLastKey == 0) {
                    cheatStep++;
                } else if (pendingPressed == cheatDownSeq[cheatStep] && cheatLastKey == 1) {
                    cheatStep++;
                } else if (pendingPressed == cheatLeftSeq[cheatStep] && cheatLastKey == 2) {
                    cheatStep++;
                } else if (pendingPressed == cheatFireSeq[cheatStep] && cheatLastKey == 3) {
                    cheatStep++;
                } else if (pendingPressed == cheatRightSeq[cheatStep] && cheatLastKey == 4) {
                    cheatStep++;
                } else if (pendingPressed == cheatStartSeq[cheatStep] && cheatLastKey == 5) {
                    cheatStep++;
                } else {
                    cheatStep = 0;
                    cheatLastKey = -1;
                }
            } else {
                cheatStep = 0;
                cheatLastKey = -1;
            }
        }
        // Five matches complete a sequence. Its effect depends on the sequence and on gameMode,
        // and progress then resets.
        if (cheatStep == 5) {
            if (cheatLastKey == 0) {
                if (gameMode <= 4) {
                    if (counters[0] <= counters[19]) {
                        counters[0] = (short) (counters[19] + 1);
                    }
                    if (difficulty2 < 3) {
                        difficulty2 = 3;
                    }
                    deadlineMillis = 1000L;
                } else if (gameMode == 8) {
                    deadlineMillis = 1000L;
                    counters[0] = (short) 99;
                } else if (gameMode == 16) {
                    actors[5].setState(-1);
                    actors[0].setState(33);
                    actors[0].frameHint = 112;
                    Actor.autoPlay[0] = 99;
                }
            } else if (cheatLastKey == 1 && gameMode <= 4) {
                if (counters[19] <= counters[0]) {
                    counters[19] = (short) (counters[0] + 1);
                }
                if (difficulty2 < 3) {
                    difficulty2 = 3;
                }
                deadlineMillis = 1000L;
            } else if (cheatLastKey == 2) {
                deadlineMillis = 1000L;
            } else if (cheatLastKey == 4 && gameMode <= 4) {
                deadlineMillis = 1000L;
                counters[0] = (short) 0;
                counters[19] = (short) 0;
            } else if (cheatLastKey == 5) {
                cheatToggle = !cheatToggle;
            } else {
                saveData[14] = (byte) 5;
                saveData[15] = (byte) 8;
                saveData[18] = (byte) 50;
                saveData[19] = (byte) 1;
                saveData[20] = (byte) 1;
                saveData[21] = (byte) 8;
                syncRecordStore(true);
            }
            cheatStep = 0;
            cheatLastKey = -1;
        }
    }

    protected final void keyReleased(int keyCode) {
        menuIndex |= keyToMask((int) keyCode);
        selectedIndex = 0;
        currentKeyMask = 0;
    }

    public static void clearKeys() {
        cursorY5 = 0;
        pendingPressed = cursorY5;
        cursorPos2 = pendingPressed;
        currentKeyMask = cursorPos2;
        menuIndex = currentKeyMask;
        scrollY2 = menuIndex;
        scrollX = scrollY2;
    }

    public static void releaseSelectKeys() {
        // -8209 clears bits 8192 and 16 (keys '5'/'f' and -5); -257 clears bit 256 (key '0').
        cursorPos2 &= -8209;
        cursorPos2 &= -257;
    }

    /**
     * pendingPressed and menuIndex collect presses and releases from the event callbacks between
     * frames. Here they become this frame's edges: cursorY5 holds newly pressed keys and scrollY2
     * holds released ones.
     */
    private static void updateKeyState() {
        cursorY5 = pendingPressed;
        scrollY2 = menuIndex;
        // Presses are added before releases are removed, so a key pressed and released within one
        // frame appears in cursorY5 but is not left held.
        cursorPos2 |= cursorY5;
        cursorPos2 &= ~scrollY2;
        pendingPressed = 0;
        menuIndex = 0;
        // 4100 is bits 4 and 4096 (key -3 and '4'/'d'), and 16392 is bits 8 and 16384 (key -4 and
        // '6'/'g'). selectedIndex counts the frames they stay held on screens 13, 17 and 6, and
        // any key event zeroes it.
        if ((screenState == 13 || screenState == 17 || screenState == 6) && (isKeyHeld(4100) || isKeyHeld(16392))) {
            selectedIndex++;
        }
        // scrollX combines held keys with newly pressed ones.
        scrollX = 0;
        scrollX |= cursorPos2;
        scrollX |= cursorY5;
    }

    /**
     * Returns at once while suspended is set. pausedState keeps GameEngine.state for the resume
     * path, or -1 when the engine was suspended instead.
     */
    public final void hideNotify() {
        if (suspended) {
            return;
        }
        pausedState = -1;
        suspended = true;
        if (screenState == 5 && cancelled) {
            GameEngine.suspend();
        } else {
            pausedState = GameEngine.state;
            GameEngine.resume();
        }
        Thread.yield();
        try {
            Thread.sleep((long) 600);
        } catch (Exception ignored) {
        }
        Thread.yield();
    }

    /**
     * Clears all input so keys held across the interruption do not stay held. If the interruption
     * came on screen 5 with cancelled set, it goes to screen 25 for gameMode 8-64 and to screen 24
     * otherwise.
     */
    public final void showNotify() {
        boolean isArcade = false;
        menuSelection = 0;
        menuIndex = 0;
        scrollY2 = 0;
        cursorPos2 = 0;
        pendingPressed = 0;
        cursorY5 = 0;
        startTime = System.currentTimeMillis();
        if (screenState == 5 && cancelled) {
            if (gameMode >= 8 && gameMode <= 64) {
                isArcade = true;
            }
            changeScreen((int) (isArcade ? 25 : 24), (int) 0);
        }
        suspended = true;
        try {
            Thread.sleep((long) 600);
        } catch (Exception ignored) {
        }
    }

    /**
     * Format: an unsigned short count, then that many readUTF strings. Any failure returns null,
     * including a table with fewer than 383 entries when id is 0.
     */
    private static String[] loadStringTable(String path, int id) {
        String[] texts = null;
        try {
            DataInputStream in = openResource(path);
            texts = new String[in.readUnsignedShort()];
            int i = 0;
            while (i < texts.length) {
                texts[i] = in.readUTF();
                i++;
            }
            closeStream((InputStream) in);
            // Appends credit lines in wrapText markup: '|1' selects palette 1 and '^' breaks the
            // line.
            if (id == 0) {
                texts[380] = new StringBuffer().append(texts[380])
                        .append("|1Alex Moore^|1Ben Carter^|1Chris Dale^|1Dana Ellis").toString();
                texts[381] = new StringBuffer().append(texts[381])
                        .append("|1Evan Frost^|1Fiona Grant^|1Gina Hart^|1Hank Irwin^|1Ivy Jones^|1Jack Kent^|1Kara Lowe^|1Liam Marsh^|1Mona Nash^|1Noah Olsen^|1Olga Price^|1Paul Quinn^|1Rita Stone^|1Sam Turner^|1Tina Vale^|1Uma West")
                        .toString();
                texts[382] = new StringBuffer().append(texts[382])
                        .append("|1Victor Young^|1Wendy Zane^|1Xavier Bloom").toString();
            }
        } catch (Exception e) {
            return null;
        }
        return texts;
    }

    /**
     * The header is three little-endian shorts: maskLen, imgLen and stride. The output is built
     * from maskLen bytes starting at offset 6, then the index-th stride-byte block (which sits
     * after the imgLen tail bytes and 2 skipped bytes), then the tail, and is then decoded. For
     * example, maskLen 33, imgLen 500, stride 48 and index 2 put the block at 6+33+500+2+96 = 637
     * and give 581 output bytes.
     */
    public static Image loadPackedImage(byte[] packed, int index) {
        int maskLen = readLittleEndianShort(packed, (int) 0);
        int imgLen = readLittleEndianShort(packed, (int) 2);
        int stride = readLittleEndianShort(packed, (int) 4);
        byte[] out = new byte[(maskLen + imgLen + stride)];
        System.arraycopy(packed, (int) 6, out, (int) 0, (int) maskLen);
        System.arraycopy(packed, (int) (6 + maskLen), out, (int) (maskLen + stride), (int) imgLen);
        System.arraycopy(packed, (int) (6 + maskLen + imgLen + 2 + index * stride), out, (int) maskLen, (int) stride);
        return Image.createImage((byte[]) out, (int) 0, (int) ((maskLen + stride) + imgLen));
    }

    private static int readLittleEndianShort(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    public static boolean differs(boolean a, boolean b) {
        if (a != b) {
            return true;
        }
        return false;
    }

    /**
     * Each call runs one loading step and advances stage by one. Stage 0 loads the save, the
     * string table and loading sprite 29, which every later step draws.
     */
    private static void runLoadStep() {
        if (stage != -1) {
            if (stage == 0) {
                syncRecordStore(false);
                strings = loadStringTable("/0str.bin", 0);
                sprites = new Sprite[30];
                sprites[29] = new Sprite(readResourceBytes(openResource(strings[0]), (int) 0));
                sprites[29].setFrame(0, 0, -1, -1, true);
                fillAndOutlineRect(0, -1, 0, 0, 320, 213);
            }
        } else {
            fillAndOutlineRect(0, -1, 0, 0, 320, 213);
        }
        if (stage == 51) {
            sprites[8] = new Sprite(readResourceBytes(openResource(strings[40]), (int) 0));
            sprites[8].loadText(strings[40], 4);
            sprites[8].reset();
        } else if (stage == 52) {
            loadLevelStrings();
        } else if (stage == 53) {
            sprites[19] = new Sprite(readResourceBytes(openResource(strings[48]), (int) 0));
            sprites[19].setFrame(0, 0, -1, -1, true);
        } else if (stage == 54) {
            sprites[20] = new Sprite(readResourceBytes(openResource(strings[42]), (int) 0));
            sprites[20].setFrame(0, 0, -1, -1, true);
        } else if (stage == 55) {
            creditNamesA = loadStringTable(strings[50], (int) 2);
            labels = loadStringTable(strings[51], (int) 2);
            gameNames = loadStringTable("/IGP0.bin", (int) 1);
            try {
                splashImage = Image.createImage((String) "/splash.png");
            } catch (Exception exception) {
            }
        } else if (stage == 56) {
            sprites[18] = new Sprite(readResourceBytes(openResource(strings[31]), (int) 0));
            sprites[18].setFrame(0, 0, -1, -1, true);
        } else if (stage == 57) {
            sprites[28] = new Sprite(readResourceBytes(openResource(strings[45]), (int) 0));
            sprites[28].setFrame(0, 0, -1, -1, true);
            sprites[24] = new Sprite(readResourceBytes(openResource(strings[46]), (int) 0));
            sprites[24].setFrame(0, 0, -1, -1, true);
        } else if (stage == 58) {
            sprites[25] = new Sprite(readResourceBytes(openResource(strings[47]), (int) 0));
            sprites[25].setFrame(0, 0, -1, -1, true);
        } else if (stage == 59) {
            sprites[13] = new Sprite(readResourceBytes(openResource(strings[26]), (int) 0));
            sprites[13].setFrame(0, 0, -1, true);
        } else if (stage == 60) {
            sprites[23] = new Sprite(readResourceBytes(openResource(strings[49]), (int) 0));
            sprites[23].setFrame(0, 0, -1, -1, true);
        } else if (stage != 61) {
            if (stage == 62) {
                primaryData = readResourceBytes(openResource(strings[11]), (int) 0);
                secondaryData = readResourceBytes(openResource(strings[10]), (int) 0);
                // 6400 is 320 x 20, one full-width strip for drawTiledBand. -536870912 is
                // 0xE0000000, black at alpha 224, matching that method's default.
                gradientColors = new int[6400];
                int i = 0;
                while (i < gradientColors.length) {
                    gradientColors[i] = -536870912;
                    i++;
                }
            } else if (stage == 63) {
                resetPromos();
                cursorSprite = new Sprite(readResourceBytes(openResource("/IGP.bin"), (int) 0));
                cursorSprite.setFrame(0, 0, -1, -1, true);
                playMusicTrack(-1);
            } else if (stage >= 64 && stage < 88) {
                // Stages 64-87 pass tracks 0-23.
                playMusicTrack(stage - 64);
            } else if (stage == 93) {
                stage = -1;
                changeScreen((int) 48, (int) 0);
                exitCountdown = 5;
            }
        }
        clearKeys();
        initState();
        if (stage >= 1) {
            fillAndOutlineRect(0, -1, 0, 0, 320, 213);
            drawSpriteFrame((int) 29, (int) 0, (int) (stage - 1), (int) 160, (int) 106, (int) 0, (int) 0);
            // From stage 51 the bar fills over 42 steps inside a 102x4 outline: stage 51 gives
            // width 2 and stage 92 gives width 100.
            if (stage >= 51) {
                fillAndOutlineRect(-1, 16777215, 109, 180, 102, 4);
                fillAndOutlineRect(16711680, -1, 110, 181, (int) ((stage - 50) * 100 / 42), 2);
            }
        }
        stage++;
    }

    private static void handleMenuInput2() {
        runScriptNode((int) 48, (boolean) true);
        // 1025 tests bits 1 and 1024 (key -1 or '2'/'r'), 65538 tests bits 2 and 65536, and
        // 2105360 tests bits 2097152, 8192 and 16. Adding 2 before % 2 keeps the index from going
        // negative.
        if (isKeyPressed((int) 1025)) {
            menuSelection = ((menuSelection - 1) + 2) % 2;
        } else if (isKeyPressed((int) 65538)) {
            menuSelection = (menuSelection + 1) % 2;
        } else if (isKeyPressed((int) 2105360)) {
            if (menuSelection == 1) {
                secondOptionChosen = true;
            }
            releaseLayer((int) 29);
            screenState = 29;
            GameEngine.setScene((int) 9, (boolean) false);
            clearKeys();
            tickCount = 0;
        }
    }

    /**
     * The text blinks on for 6 of every 12 ticks. Any fresh key press moves to screen 32 and drops
     * the splash image.
     */
    private static void drawSplash() {
        fillAndOutlineRect(2173801, -1, 0, 0, 320, 213);
        drawImageAt((Image) splashImage, (int) 0, (int) 0);
        if (tickCount % 12 < 6) {
            layoutText((String) strings[403], (int) 160, (int) 106, (int) 4113);
        }
        if (cursorY5 != 0) {
            clearKeys();
            changeScreen((int) 32, (int) 0);
            splashImage = null;
        }
    }

    public static DataInputStream openResource(String path) {
        try {
            return new DataInputStream(new Object().getClass().getResourceAsStream((String) path));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null on any failure; the stream is closed only on success.
     */
    public static byte[] readResourceBytes(DataInputStream in, int index) {
        try {
            readOffsetTable(in, (int) index);
            byte[] buffer = new byte[resourceLength];
            in.readFully((byte[]) buffer);
            in.close();
            return buffer;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Layout: an unsigned short count N, then N big-endian end offsets, then the data. Entry index
     * runs from the previous end (0 for the first entry) to its own end, measured from the data
     * start where the header read leaves the stream. For example, ends 100 and 250 with index 1
     * skip 100 bytes and give length 150. Errors are swallowed, leaving resourceLength at whatever
     * was last set.
     */
    private static void readOffsetTable(DataInputStream in, int index) {
        int offset = 0;
        try {
            resourceLength = in.readUnsignedShort();
            offsetTable = new byte[(resourceLength * 4)];
            in.readFully((byte[]) offsetTable);
            if (index > 0) {
                offset = readBEInt(offsetTable, (int) ((index - 1) * 4));
            }
            resourceLength = readBEInt(offsetTable, (int) (index * 4)) - offset;
            in.skip((long) offset);
        } catch (Exception e) {
        }
    }

    private static int readBEUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    /**
     * The high byte stays signed, so 0xFF 0xFE gives -2.
     */
    private static int readBESignedShort(byte[] data, int offset) {
        return (data[offset] << 8) | (data[offset + 1] & 255);
    }

    private static int readBEInt(byte[] data, int offset) {
        return (data[offset] << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8)
                | (data[offset + 3] & 255);
    }

    /**
     * Only the low 16 bits of value are stored.
     */
    private static void writeShortBE(byte[] data, int offset, int value) {
        data[offset + 1] = (byte) (value & 255);
        data[offset] = (byte) ((value >> 8) & 255);
    }

    private static void closeStream(InputStream in) {
        try {
            in.close();
        } catch (Exception ignored) {
        }
        initState();
    }

    /**
     * Vibrates for 500 ms when saveData[5] is 1; errors such as a missing display are ignored.
     */
    static void clearHud() {
        try {
            if (saveData[5] == 1) {
                display.vibrate((int) 500);
            }
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Sums the top three bits (0-7) of saveData[80 + character*30 + i] for i in [startLevel,
     * endLevel), reading a 30x30 byte grid.
     */
    private static int findFrame(int character, int startLevel, int endLevel) {
        int points = 0;
        int i = startLevel;
        while (i < endLevel) {
            points += (saveData[(80 + character * 30 + i)] & 255) >> 5;
            i++;
        }
        return points;
    }

    /**
     * saveData[50 + a] minus a's full row sum.
     */
    private static int remainingCount(int a) {
        int b = findFrame((int) a, (int) 0, (int) 30);
        return saveData[(50 + a)] - b;
    }

    /**
     * Returns 1 when a ranks at or above b. Ties are settled in order by the full row sum, then
     * the sum over the half (0-14 or 15-29) containing each one's own index, then the a-vs-b cell
     * against the b-vs-a cell. A complete tie goes to a only if a equals saveData[saveData[42]].
     */
    private static int findOffset(int a, int b) {
        int aScore = findFrame((int) a, (int) 0, (int) 30);
        int bScore = findFrame((int) b, (int) 0, (int) 30);
        if (aScore < bScore) {
            return 0;
        }
        if (aScore == bScore) {
            int aRearLevel = findFrame((int) a, (int) (a < 15 ? 0 : 15), (int) (a < 15 ? 15 : 30));
            int bRearLevel = findFrame((int) b, (int) (b < 15 ? 0 : 15), (int) (b < 15 ? 15 : 30));
            if (aRearLevel < bRearLevel) {
                return 0;
            }
            if (aRearLevel == bRearLevel) {
                int keyAB = (saveData[(80 + a * 30 + b)] & 255) >> 5;
                if (keyAB < (saveData[(80 + b * 30 + a)] & 255) >> 5) {
                    return 0;
                }
                if (a == saveData[saveData[42]]) {
                    return 1;
                }
                return 0;
            }
            return 1;
        }
        return 1;
    }

    private static void swapBytes(byte[] data, int i, int j) {
        byte temp = data[i];
        data[i] = data[j];
        data[j] = temp;
    }

    /**
     * Finds the first of bytes 1520-1549 that equals data[dst]. data[src] takes that value and the
     * slot takes the old data[src]. With no match nothing changes.
     */
    private static void copyByteToSlot(byte[] data, int src, int dst) {
        int temp = data[src];
        int i = 1520;
        while (i < 1550) {
            if (data[i] == data[dst]) {
                data[src] = data[dst];
                data[i] = (byte) temp;
                return;
            }
            i++;
        }
    }
}
