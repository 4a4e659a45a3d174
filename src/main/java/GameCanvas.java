import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int MID_Y = 106;
    public static final int[] defaultCounts = new int[]{2, 2, 2, 2, 2, 2};
    public static final int[] flags;
    public static final int[] cellOffsets;
    public static GloftKBPB midlet;
    public static Display display;
    public static Graphics screenGraphics;
    public static int screenState;
    public static long startTime;
    public static long tickCount;
    public static Random random;
    public static boolean paused;
    public static int scrollDirection;
    public static int menuScrollOffset;
    static int scrollLimit;
    static int cameraY;
    static Actor[] actors;
    static Actor[] actorPool;
    static Overlay cursor;
    static final String[] categoryKeys;
    static String urlTemplate;
    static boolean hasUrlTemplate;
    static Image bannerImage;
    static int lastKey;
    static String hintText;
    static boolean active;
    static int menuPhase;
    static int currentPromo;
    static int moveTimer;
    static int hitTimer;
    static int layoutMode;
    static int levelCount;
    static int[] indexArray;
    static String[][] promoUrls;
    static int[][] promoItemIndices;
    static int[][] promoItemIds;
    static int[] categorySizes;
    static int category;
    static int categoryCount;
    static int lastKey2;
    static int frameCounter;
    static int scrollPos;
    static String[] promoLinks;
    static int promoOffset;
    static boolean dirtyFlag;
    static byte softKeys;
    static boolean listMode;
    static boolean hasBanner;
    static int pendingAction;
    static int boxWidth;
    static int boxHeight;
    static int boxX;
    static int boxY;
    static String promoText;
    static boolean orangeMode;
    static String operatorUrl;
    static String operatorText;
    static byte[] slotMap;
    static int gameMode;
    static long animTime;
    static int subState;
    public static short[] savedCameras;
    public static boolean recordCamera;
    public static int defaultCursor;
    public static int resultScore;
    public static boolean cameraLocked;
    public static int lastCursor;
    public static int cursorAnchor;
    public static boolean confirmStage;
    public static boolean bonusReady;
    public static int levelIndex;
    public static int defaultSlot;
    public static long eventTime;
    static boolean exitRequested;
    public static int fontAscent;
    public static int fontHeight;
    public static String[] texts;
    static boolean cancelled;

    private static void update() {
        for (int i = 0; i < 10; ++i) {
            // Modes 1, 2 and 4 update all ten actors. Mode 16 updates only 0 and 5, modes 8 and 64
            // only 0, and mode 32 only 0, 1, 5 and 6.
            if (gameMode == 2 || gameMode == 1 || gameMode == 4 || gameMode == 16 && (i == 0 || i == 5) || (gameMode == 8 || gameMode == 64) && i == 0 || gameMode == 32 && (i == 0 || i == 1 || i == 5 || i == 6)) {
                actors[i].update();
            }
        }

        // Every 12th tick, unless cameraLocked, the actors mapped through slotMap from slots 5–9
        // and 15–19 regain one energy, capped at Actor.maxEnergy.
        if (!cameraLocked && tickCount % 12L == 0L) {
            for (int i = 5; i < 10; ++i) {
                actorPool[slotMap[i]].energy++;
                if (actorPool[slotMap[i]].energy > Actor.maxEnergy) {
                    actorPool[slotMap[i]].energy = Actor.maxEnergy;
                }
            }

            for (int i = 15; i < 20; ++i) {
                actorPool[slotMap[i]].energy++;
                if (actorPool[slotMap[i]].energy > Actor.maxEnergy) {
                    actorPool[slotMap[i]].energy = Actor.maxEnergy;
                }
            }
        }

        updateEffects();
        if (eventTime >= 0L && levelIndex == -1) {
            levelIndex = pollEvent();
            // A new event starts animation 30 on actors[defaultSlot]. A negative defaultSlot skips
            // it.
            if (levelIndex >= 0 && defaultSlot >= 0) {
                actors[defaultSlot].startAnim(30, 1);
            }
        }

        updateEffects();
        cursor.update();
        updateEffects();
        // Camera positions are kept in a ring buffer of 130 entries
        if (recordCamera) {
            // Entry n occupies indices 2n and 2n+1, so savedCameras needs at least 260 shorts.
            savedCameras[resultScore << 1] = (short) scrollLimit;
            savedCameras[(resultScore << 1) + 1] = (short) cameraY;
        }

        // Passes false only when key 2097152 is pressed, cancelled is set and screenState is 5.
        drawFrame(!isKeyPressed(2097152) || !cancelled || screenState != 5);
        if (recordCamera) {
            // The write head moves on only after the frame is drawn. When it reaches
            // defaultCursor, the oldest entry is dropped, so at most 129 of the 130 entries hold
            // history.
            resultScore = (resultScore + 130 + 1) % 130;
            if (resultScore == defaultCursor) {
                defaultCursor = (defaultCursor + 130 + 1) % 130;
            }
        }

        if (cameraLocked) {
            // Jumps the cursor to (resultScore - 2) mod 130, unless it already sits on the newest
            // written entry, (resultScore - 1) mod 130.
            if (isKeyPressed(1048576)) {
                if (lastCursor != (resultScore - 1 + 130) % 130) {
                    lastCursor = (resultScore - 1 - 1 + 130) % 130;
                }

                confirmStage = false;
                bonusReady = true;
            }

            int ringKey = 0;
            // While held, steps back one entry per tick and never goes past cursorAnchor. ringKey
            // 5 tells handleRingSelect the direction.
            if (isKeyHeld(4100)) {
                if (lastCursor != cursorAnchor) {
                    lastCursor = (lastCursor + 130 - 1) % 130;
                }

                confirmStage = true;
                ringKey = 5;
            }

            if (isKeyPressed(8208)) {
                confirmStage = !confirmStage;
            }

            // While held, steps forward and stops at the newest written entry. ringKey stays 0
            // when no direction key is held.
            if (isKeyHeld(16392)) {
                if (lastCursor != (resultScore - 1 + 130) % 130) {
                    lastCursor = (lastCursor + 130 + 1) % 130;
                }

                confirmStage = true;
                ringKey = 4;
            }

            handleRingSelect(ringKey);
        }

        handleInput2();
        updateLogic();
    }

    private static void tick2() {
        ++animTime;
        int actorIndex;
        // In mode 16, actor 0 is re-activated every tick unless actors[0] is in state 117 or 112.
        // Mode 8 does the same for actor 1, with states 105 and 104.
        if (gameMode == 16 && actors[0].state != 117 && actors[0].state != 112) {
            actorIndex = 0;
            GameEngine.setActive(actorIndex, true);
        }

        if (gameMode == 8 && actors[0].state != 105 && actors[0].state != 104) {
            actorIndex = 1;
            GameEngine.setActive(actorIndex, true);
        }

        if (exitRequested) {
            updateCamera(false);
        }

        Actor.needsRedraw = true;
        // Reset every tick so that update() polls the next event, since update() only calls
        // pollEvent while levelIndex is -1.
        levelIndex = -1;
        updateFormation();
        if (gameMode == 32 || gameMode == 16 && subState != 0) {
            resetFlags();
        }

        update();
    }

    private static void drawGradient(Graphics g, int x, int y, int w, int h, int rgb1, int rgb2) {
        // The red channel is not masked, so both colours must have no bits set above the low 24.
        int r1 = rgb1 >> 16;
        int g1 = rgb1 >> 8 & 255;
        int b1 = rgb1 & 255;
        int r2 = rgb2 >> 16;
        int g2 = rgb2 >> 8 & 255;
        int b2 = rgb2 & 255;
        int rd = r2 - r1;
        int gd = g2 - g1;
        int bd = b2 - b1;
        int r = r1;
        int gg = g1;
        int b = b1;

        int c = 0;
        for (int i = y; i < y + h; ++i) {
            int line;
            if (i < MID_Y) {
                line = i;
            } else {
                // The base switches to rgb2 only when row 106 itself is drawn.
                if (i == MID_Y) {
                    r = r2;
                    gg = g2;
                    b = b2;
                    c = 0;
                }

                // From row 106 on, the base is rgb2 and line is negative, so the colour runs back
                // toward rgb1 and reaches it at row 212. Rows are absolute screen rows, not
                // offsets from y. Example with rgb1 0x000000 and rgb2 0x0000FF: blue is 127 at row
                // 53, 255 at row 106 and 128 at row 159.
                line = MID_Y - i;
            }

            c = line;
            g.setColor(r + rd * c / MID_Y, gg + gd * c / MID_Y, b + bd * c / MID_Y);
            g.drawLine(x, i, x + w, i);
        }
    }

    private static void drawBar(int y, int w, int cur, int max) {
        if (cur > max) {
            cur = max;
        }

        // Centred on a 320-wide screen. cur is clamped to max, and max must not be 0. Example with
        // w 100, cur 50 and max 100: x is 110 and the red fill is 96 * 50 / 100 + 1 = 49 pixels
        // wide, inset by 2 pixels.
        int x = (320 - w) / 2;
        fillAndOutlineRect(-1, 16777215, x, y, w + 1, 7);
        fillAndOutlineRect(16711680, -1, x + 1 + 1, y + 1 + 1, (w - 2 - 2) * cur / max + 1, 3);
    }

    private static void resetPromos() {
        loadPromos();
        layoutMode = 2;
    }


    /**
     * Flag 1 rejects null and blank text, flag 2 rejects "DEL", and flag 4 rejects "NO" and "0".
     * All checks are case-insensitive after trimming. Null passes only when flag 1 is clear.
     */
    private static boolean hasLabel(String text, int flags) {
        if (text == null) {
            return (flags & 1) == 0;
        }

        String sTrim = text.trim();
        if ((flags & 1) == 0 || sTrim.length() != 0) {
            if ((flags & 2) == 0 || sTrim.toUpperCase().compareTo("DEL") != 0) {
                if ((flags & 4) == 0 || sTrim.toUpperCase().compareTo("NO") != 0 && sTrim.toUpperCase().compareTo("0") != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    // Looks up "key=value;" in the property list and puts the value in place of XXXX in the template
    private static String extractProperty(String properties, String key, String template) {
        String result = "";

        try {
            if (template != null && properties != null && key != null) {
                // This is a plain substring search, so the first "key=" found wins. A key that
                // ends another key, such as "S" inside "BS=", matches the longer one.
                int keyPos = properties.indexOf(new StringBuffer().append(key).append("=").toString());
                String trimmedTemplate = template.trim();
                if (keyPos >= 0 && trimmedTemplate.length() > 0) {
                    int valueStart = keyPos + (key.length() + 1);
                    int valueEnd;
                    // The last value may omit its trailing ';'.
                    if ((valueEnd = properties.indexOf(";", valueStart)) < 0) {
                        valueEnd = properties.length();
                    }

                    result = properties.substring(valueStart, valueEnd);
                    if ((result = result.trim()).length() != 0 && result.compareTo("0") != 0 && result.toUpperCase().compareTo("NO") != 0) {
                        // "DEL" is returned unchanged, without template substitution.
                        if (result.toUpperCase().compareTo("DEL") != 0) {
                            // A template without XXXX makes substring throw, and the catch then
                            // returns "". Example: value "def" with template "a-XXXX-b" gives
                            // "a-def-b".
                            int placeholderPos = trimmedTemplate.indexOf("XXXX");
                            result = new StringBuffer().append(trimmedTemplate.substring(0, placeholderPos)).append(result).append(trimmedTemplate.substring(placeholderPos + "XXXX".length())).toString();
                        }
                    } else {
                        result = "";
                    }
                } else {
                    result = "";
                }
            } else {
                result = "";
            }
        } catch (Exception e) {
            result = "";
        }

        return result;
    }


    private static void drawLabel(int slot, String key, int flag, String prop, String template) {
        try {
            String[] target;
            int index;
            String value;
            if (hasUrlTemplate) {
                target = promoLinks;
                index = slot;
                value = extractProperty(((MIDlet) midlet).getAppProperty(prop), key, template);
            } else {
                MIDlet source;
                StringBuffer buffer;
                String prefix;
                // Compared by reference. This matches because loadPromos passes the same string
                // literal, which Java interns.
                if (prop == "IGP-DEMOS") {
                    target = promoLinks;
                    index = slot;
                    source = midlet;
                    buffer = new StringBuffer();
                    prefix = "URL-DEMO-";
                } else {
                    target = promoLinks;
                    index = slot;
                    source = midlet;
                    buffer = new StringBuffer();
                    prefix = "URL-";
                }

                value = source.getAppProperty(buffer.append(prefix).append(key).toString());
            }

            target[index] = value;
            // A listed slot is appended to indexArray. "NO" or "0" only get this far when flag 4
            // is clear, as for slots 0–2, and are then blanked.
            if (hasLabel(promoLinks[slot], flag)) {
                indexArray[levelCount++] = slot;
                if (promoLinks[slot].toUpperCase().compareTo("NO") == 0 || promoLinks[slot].toUpperCase().compareTo("0") == 0) {
                    promoLinks[slot] = "";
                }
            }

        } catch (Exception e) {

        }
    }

    private static void drawMenuItems(int category, String[] keys, int slot, int itemCapacity, int idBase, String template) {
        // The arrays are allocated even in orange mode, so later lookups by category find them
        // empty rather than null.
        promoUrls[category] = new String[itemCapacity];
        promoItemIndices[category] = new int[itemCapacity];
        promoItemIds[category] = new int[itemCapacity];
        int itemCount = 0;
        if (orangeMode) {
            return;
        }

        String templateVar = "";
        if (hasUrlTemplate) {
            try {
                template = ((MIDlet) midlet).getAppProperty(template);
                if (category != 2) {
                    templateVar = urlTemplate;
                } else if (operatorUrl.length() > 0) {
                    templateVar = new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString();
                }
            } catch (Exception e) {
            }
        }

        for (int i = 0; i < keys.length; ++i) {
            try {
                String property;
                MIDlet source;
                String propertyName;
                // For categories 0 and 1, the last key names the category itself (WN or BS). It is
                // read from IGP-CATEGORIES or from the category's own property, not from the item
                // list.
                if (category != 2 && i == itemCapacity - 1) {
                    if (hasUrlTemplate) {
                        if (operatorUrl.length() > 0) {
                            property = extractProperty(((MIDlet) midlet).getAppProperty("IGP-CATEGORIES"), keys[i], new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString());
                        } else {
                            property = "";
                        }
                    } else {
                        source = midlet;
                        propertyName = categoryKeys[category];
                        property = source.getAppProperty(propertyName);
                    }
                } else {
                    if (hasUrlTemplate) {
                        if (keys[i].compareTo("GLDT") == 0) {
                            property = extractProperty(template, keys[i], urlTemplate);
                        } else if (keys[i].compareTo("OPERATOR") == 0) {
                            property = operatorUrl;
                        } else {
                            property = extractProperty(template, keys[i], templateVar);
                        }
                    } else {
                        source = midlet;
                        propertyName = new StringBuffer().append(categoryKeys[category]).append("-").append(keys[i]).toString();
                        property = source.getAppProperty(propertyName);
                    }
                }

                // GOTW and GLDT are hidden when operator text exists, and OPER shows only when it
                // does.
                if ((keys[i].compareTo("GOTW") == 0 || keys[i].compareTo("GLDT") == 0) && operatorText != null || keys[i].compareTo("OPER") == 0 && operatorText == null) {
                    property = null;
                }

                if (hasLabel(property, 1 | 2 | 4)) {
                    // promoUrls and promoItemIndices are packed by itemCount, while promoItemIds
                    // is indexed by key position. Example: in category 0 (idBase 11), key 3 listed
                    // first fills promoUrls[0][0], sets promoItemIndices[0][0] to 3 and sets
                    // promoItemIds[0][3] to 14.
                    promoUrls[category][itemCount] = property;
                    promoItemIndices[category][itemCount++] = i;
                    promoItemIds[category][i] = idBase + i;
                }
            } catch (Exception e) {
            }
        }

        // A category is listed in the menu only when at least one item survives.
        if (itemCount > 0) {
            indexArray[levelCount++] = slot;
            categorySizes[category] = itemCount;
        }

    }

    private static void loadPromos() {
        String[] promoKeys = new String[]{texts[32], texts[33], texts[34]};
        String[] demoKeys = new String[]{texts[43]};
        levelCount = 0;
        // Menu slots are 0–2 for promos, 3 for the operator promo, 4 for the demo, 5–7 for the
        // three categories and 8 for the orange-mode operator link. indexArray lists the slots in
        // use and levelCount counts them.
        indexArray = new int[9];
        promoLinks = new String[9];
        String[][] promos = new String[][]{{texts[35], texts[36], texts[37], texts[38], "WN"}, {texts[39], texts[40], texts[41], texts[42], "BS"}, {"GOTW", "GLDT", "SPORTS", "OPERATOR", "OPER"}};
        promoUrls = new String[3][];
        promoItemIndices = new int[3][];
        promoItemIds = new int[3][];
        categorySizes = new int[3];

        try {
            // A missing or non-numeric URL-ORANGE leaves orangeMode unchanged.
            orangeMode = Integer.parseInt(((MIDlet) midlet).getAppProperty("URL-ORANGE")) == 1;
        } catch (Exception e) {
        }

        try {
            // trim on a missing property throws, so hasUrlTemplate stays as it was.
            urlTemplate = ((MIDlet) midlet).getAppProperty("URL-TEMPLATE-GAME").trim();
            hasUrlTemplate = true;
        } catch (Exception e) {
        }

        int i;
        for (i = 0; i < 3; ++i) {
            drawLabel(i, promoKeys[i], 2, "IGP-PROMOS", urlTemplate);
        }

        String operatorProperty = null;

        try {
            if (hasLabel(operatorProperty = ((MIDlet) midlet).getAppProperty("URL-OPERATOR"), 1 | 2 | 4)) {
                operatorUrl = operatorProperty;
            }

            String pt = ((MIDlet) midlet).getAppProperty("URL-PT");
            promoText = "";
            int ptLength = pt.length();

            for (int i2 = 0; i2 < ptLength; ++i2) {
                char c = pt.charAt(i2);
                // A backslash followed by n or N, or a real newline, becomes '^'. A newline as the
                // last character is kept as is. Example: Hi\nthere written with a backslash gives
                // "HI^THERE" after upper-casing.
                if (i2 < ptLength - 1 && (c == '\\' && (pt.charAt(i2 + 1) == 'n' || pt.charAt(i2 + 1) == 'N') || c == '\n')) {
                    promoText = new StringBuffer().append(promoText).append("^").toString();
                    if (c != '\n') {
                        ++i2;
                    }
                } else {
                    promoText = new StringBuffer().append(promoText).append(c).toString();
                }
            }

            promoText = promoText.toUpperCase();
            if (!hasLabel(promoText, 1 | 2 | 4)) {
                promoText = null;
            }

            if (operatorUrl.length() > 0) {
                String categoryLink = null;
                if (hasUrlTemplate) {
                    categoryLink = extractProperty(((MIDlet) midlet).getAppProperty("IGP-CATEGORIES"), promos[2][4], new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString());
                } else {
                    categoryLink = ((MIDlet) midlet).getAppProperty(new StringBuffer().append(categoryKeys[2]).append("-").append(promos[2][4]).toString());
                }

                operatorText = ((MIDlet) midlet).getAppProperty("URL-OPTXT");
                // Operator text is kept only when both the OPER category link and URL-OPTXT pass
                // all three checks.
                if (!hasLabel(categoryLink, 1 | 2 | 4) || !hasLabel(operatorText, 1 | 2 | 4)) {
                    operatorText = null;
                }
            }
        } catch (Exception e) {
        }

        if (!orangeMode && hasLabel(operatorUrl, 1 | 2 | 4)) {
            drawLabel(3, "PROMO", 1 | 2 | 4, "IGP-CATEGORIES", new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString());
        }

        for (i = 0; i < 1; ++i) {
            drawLabel(4 + i, demoKeys[i], 1 | 2 | 4, "IGP-DEMOS", urlTemplate);
        }

        drawMenuItems(0, promos[0], 5, 5, 11, "IGP-WN");
        drawMenuItems(1, promos[1], 6, 5, 16, "IGP-BS");
        drawMenuItems(2, promos[2], 7, 5, 21, "IGP-CATEGORIES");
        if (orangeMode) {
            try {
                promoLinks[8] = operatorUrl;
                // Only flag 2 is checked here, so a missing URL-OPERATOR still lists slot 8 while
                // "DEL" hides it.
                if (hasLabel(operatorProperty, 2)) {
                    indexArray[levelCount++] = 8;
                }
            } catch (Exception e) {
            }
        }

        // With no listed slot the menu is inactive, and updateMenu returns true at once.
        active = levelCount > 0;
    }

    private static void resetMenu() {
        screenState = 31;
        hitTimer = 0;
        menuPhase = 0;
        moveTimer = 0;
        // Starts at the first listed slot. moveTimer is the position in indexArray, not a slot
        // number.
        currentPromo = indexArray[0];
        frameCounter = 0;
        scrollPos = 0;
    }

    private static boolean updateMenu() {
        if (!active) {
            return true;
        }
        switch (menuPhase) {
            case 0:
                // The first call selects the entry and the next call loads its banner, so
                // selection and image loading happen on separate calls.
                if (hitTimer++ == 0) {
                    selectPromo();
                } else {
                    try {
                        if (currentPromo < 3) {
                            // Banners exist only for slots 0–2 (/SP<n>.png) and slot 4
                            // (/DEMO.png). A failed load leaves bannerImage as it was.
                            bannerImage = Image.createImage(new StringBuffer().append("/SP").append(currentPromo).append(".png").toString());
                        }

                        if (currentPromo == 4) {
                            bannerImage = Image.createImage("/DEMO.png");
                        }
                    } catch (Exception e) {
                    }

                    menuPhase = 1;
                    hitTimer = 0;
                }
                break;
            case 1:
                if (isKeyPressed(1048576)) {
                    // Phase 3 runs on the next call and returns true after switching to screen 32.
                    menuPhase = 3;
                } else if (isKeyPressed(4100)) {
                    if (levelCount <= 1) {
                        break;
                    }

                    // Wraps left: with levelCount 4, moveTimer 0 becomes 3.
                    if (moveTimer-- == 0) {
                        moveTimer = levelCount - 1;
                    }

                    frameCounter = 0;
                    scrollPos = 0;
                    selectPromo();
                    // Banner entries return to phase 0 so their image is loaded on the next call.
                    if (currentPromo < 3 || currentPromo == 4) {
                        menuPhase = 0;
                        bannerImage = null;
                        changeState();
                    }
                } else if (isKeyPressed(16392)) {
                    if (levelCount <= 1) {
                        break;
                    }

                    // Wraps right from levelCount - 1 back to 0.
                    if (moveTimer++ == levelCount - 1) {
                        moveTimer = 0;
                    }

                    frameCounter = 0;
                    scrollPos = 0;
                    selectPromo();
                    if (currentPromo < 3 || currentPromo == 4) {
                        menuPhase = 0;
                        bannerImage = null;
                        changeState();
                    }
                } else if (isKeyPressed(65538)) {
                    if (listMode && scrollPos < categoryCount - 1) {
                        scrollPos++;
                        // frameCounter is the first visible row and lastKey2 the number of visible
                        // rows. Moving the selection past either edge shifts the window by one.
                        if (scrollPos - frameCounter >= lastKey2) {
                            frameCounter++;
                        }
                    }
                } else if (isKeyPressed(1024 | 1)) {
                    if (listMode && scrollPos > 0) {
                        scrollPos--;
                        if (scrollPos - frameCounter < 0) {
                            frameCounter--;
                        }
                    }
                } else if (isKeyPressed(2105360)) {
                    String link = promoLinks[currentPromo];
                    if (listMode) {
                        // In list mode, the selected item's URL replaces the slot link.
                        link = promoUrls[category][scrollPos];
                    }

                    if (link != null && link.length() > 0) {
                        hintText = link;
                        paused = true;
                    }
                }
            case 2:
            default:
                break;
            case 3:
                bannerImage = null;
                switchScreen(32, 0);
                changeState();
                return true;
        }

        return false;
    }

    private static void selectPromo() {
        currentPromo = indexArray[moveTimer];
        softKeys = 0;
        promoOffset = 0 + currentPromo;
        scrollPos = 0;
        categoryCount = 0;
        frameCounter = 0;
        listMode = false;
        dirtyFlag = promoLinks[currentPromo] != null && promoLinks[currentPromo].length() > 0 && promoLinks[currentPromo].compareTo("DEL") != 0;
        lastKey = 16711680;
        if (currentPromo == 5) {
            category = 0;
            listMode = true;
        }

        if (currentPromo == 6) {
            category = 1;
            listMode = true;
        }

        if (currentPromo == 7) {
            category = 2;
            listMode = true;
            // The operator category can always be opened, even without a slot link.
            dirtyFlag = true;
        }

        if (listMode) {
            categoryCount = categorySizes[category];
        }

        if (dirtyFlag || listMode) {
            softKeys |= 1;
        }

        // Bit 1 marks something to open, and bit 2 is always set.
        softKeys |= 2;
        pendingAction = 9;
        // Slots 0–2 and 4 have banners and use text 10 instead of 9.
        hasBanner = currentPromo < 3 || currentPromo >= 4 && currentPromo < 5;
        if (hasBanner) {
            pendingAction = 10;
        }

        if (currentPromo == 8) {
            boxY = 213 - boxHeight - 75;
        }
    }

    private static void paintTitle() {
        setClipRect(screenGraphics, 0, 0, 0, 0);
        // The text is drawn at the boxY left by the previous call, and the box is recomputed
        // afterwards.
        wrapText(texts[pendingAction], 160, boxY + (boxHeight >> 1) - 1, 856080, 300);
        boxWidth = fontAscent + 3 + 1;
        boxHeight = fontHeight + 0;
        boxX = 160 - boxWidth / 2;
        boxY = 106 - boxHeight / 2;
        if (!hasBanner) {
            // Without a banner, the box sits 10 pixels above row 213, and 20 more for slot 8.
            // Banner slots 4 and up sit 20 pixels below centre.
            boxY = 213 - boxHeight - 10 - (currentPromo == 8 ? 20 : 0);
        } else if (currentPromo >= 4) {
            boxY += 20;
        }

    }
}
