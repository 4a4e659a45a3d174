import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

  static final int GAME_W = 320, GAME_H = 213;
    private static final int MID_Y = 106;
    public static final int[] defaultCounts = new int[]{2, 2, 2, 2, 2, 2};

    /**
     * updateAnimations slides message text in through the first five offsets.
     */
    public static final int[] barOffsets = new int[] { 272, 220, 174, 136, 110,
            147, 262 };
    public static final int[] flags;
    public static final int[] cellOffsets;
    public static GloftKBPB midlet;
    public static Display display;
    public static Graphics screenGraphics;
  public static boolean pauseLocked;
    public static int screenState;
    public static long startTime;
    public static long tickCount;
    public static Random random;
  public static int heldKeys;

    public static int stateCounter;
    public static boolean paused;
  public static int pressedKeys;
    public static int activeKeys;
  public static int releasedKeys;
  public static int pendingPressed;
    public static int scrollDirection;
    public static int menuScrollOffset;
  public static int pendingReleased;
  public static int currentKeyMask;
  public static int inputTimer;
  public static int selectedIndex;
  public static Sprite[] sprites;

    static int sceneIndex;
  public static Sprite promoSprite;
  public static int bankIndex;
  public static int bankSlot;
    public static GameEngine menuRenderer;
    public static int countdown;
	public static long frameStartTime;
	static int columnCount;
	static int mapHeight;
	static byte[] mapTiles;
    public static int cursorPos;
    static int cameraX;
  public static int[] sortKeys;
    static int cameraY;
	static int offsetX;
	static int shakeOffsetY;
    static Actor[] actors;
	static MathUtil[] entityPool;
    static Actor[] rosterPlayers;
	static MathUtil[] effects;
	static MathUtil[] activeEffects;
    static MathUtil[] hoops;
    static MathUtil[] courtProps;
    static MathUtil[] contestProps;
    static Overlay gameBall;
  static int stage;
  static int seasonSetupStep;
  public static int difficulty;
  public static int divisionIndex;
  public static int userTeam;
  public static int opponentTeam;
    static int contestPlayer;
    static int rivalPlayer;
  public static boolean flipped;
    static final String[] categoryKeys;
    static String urlTemplate;
    static boolean hasUrlTemplate;
    static Image bannerImage;
	static int[] paletteColors;
	static int leagueIndex;
    static int lastKey;
    static String hintText;
    static boolean active;
    static int menuPhase;
    static int currentPromo;
    static int promoListPos;
    static int hitTimer;
    static int layoutMode;
    static int promoSlotCount;
    static int[] promoSlots;
  static int[][] itemIds;
    static String[][] promoUrls;
    static int[][] itemIndexes;
    static int[][] itemTags;
    static int[] categorySizes;
    static int scrollStep;
    static int category;
    static int categoryCount;
    static int visibleRows;
    static int listTopRow;
    static int scrollTarget;
    static int scrollPos;
    static String[] promoLinks;
    static int footerIndex;
    static boolean promoHasLink;
    static byte softKeys;
    static boolean boardReady;
    static boolean promoHasList;
    static boolean promoHasBanner;
    static int pendingAction;
  static int commandScanStart;
    static int boxWidth;
    static int boxHeight;
    static int boxX;
    static int boxY;
    static String message;
    static boolean orangeMode;
    static String operatorUrl;
    static String statusText;
	static int charIndex;
	static int dialogIndex;
  static final int anchorPoints[];
  static int cursorX;
  static int cursorY;
  static int highlightWidth;
  static boolean soundDisabled;
    static int hoverIndex;
    static int cooldownTicks;
    static int endScreenTrack;
    static short[] counters;
    public static int playerSide;
	static int bestPlayerSlot;
    static short[] playerStats;
    static int helpIndex;
	static int loadPadding;
    static byte[][] teamRosters;
    public static int currentPeriod;
    /**
     * x,y pairs for ten actors, so indices run up to 19.
     */
    static final int[] jumpBallCoords;
    static final int[] laneOffsets;
    static final int[] lineupCoords;
    static final int[] frameCoords;
    static final int[] startCoords;
    static final int[] markerCoords;
    static final int[] selectCoords;
    static final int[] anchorY;
    static byte[][][] rosterCards;
    static byte[] rosterOrder;
    static byte[] swappedSlots;
    static String[] playerNames;
  static boolean firstSlotActive;
  static String[] teamNames;
    static boolean unloadBoard;
    static boolean loadMenuSprites;
    static int bgBase;
    static int bgOffset;
    static int gameMode;
    static int[] gradientColors;
  static boolean autoPlay;
    static boolean barsActive;
	static Actor previewActor;
	static int bonusCount;
    static long animTime;
	public static String clockText;
	static int effectTimer;
	static int actionState;
	static int messageBarTick;
	static int contestPanelTick;
	static int formationIconTimer;
	static int flashStep;
	static int hintStep;
	static boolean clearedFlag;
    static byte[] messageQueue;
	static boolean[] barFull;
    static boolean restartPending;
	static int[] barValues;
    static int meterResult;
    static int meterFill;
    static int meterBlinkTimer;
    static int shotMeterMode;
    static int turnCount;
    static int roundIndex;
    static int meterAnim;

    static boolean powerFlag;

    static int meterAnimOffset;
    static int roundValue;
    static boolean roundOver;
    static final int[] meterWindowLow;
    static final int[] meterWindowHigh;
    static int subState;
	static boolean dialogVisible;

    static boolean confirmed;
    static int savedMode;
    static int savedUserTeam;
    static int savedOpponentTeam;

    static boolean savedFlip;
	static int stripeShade;
	public static int fadeLevel;
	static int[] stripeData;
    static int[] bandPixels;
    static int[] backdrop;
    static int[] bufferInts;
	static final int bandHeight;
	static final int bandRowCount;
	static final int middleBandStart;
	static final int bottomBandStart;
  public static int transitionType;
	static int transitionFrame;
    static int teamIntroPhase;
	static boolean teamIntroPending;
	static int introActorIndex;
	static int teamIntroTimer;
	static boolean introPanActive;
	static int flashFrames;
    static Actor introSpotlight;
	public static short[] playerReplay;
	public static short[] ballReplay;
    public static short[] savedCameras;
    public static boolean replayRecording;
    public static int replayOldestIndex;
    public static int replayWriteIndex;
	public static int resultBonus;
    public static boolean replayActive;
    public static boolean showEndPrompt;
    public static int replayPlayIndex;
    public static int replayStartIndex;
    public static boolean replayPaused;
    public static boolean acceptingInput;
    public static boolean bonusReady;
  static int animTick;
    public static short[] effectReplay;
    public static int[] drawOrder;
    public static int offscreenArrowActor;
	static byte[] scheduledCommands;
    public static int activeEntity;
    public static long lastClock;
    public static boolean clockRunning;
    public static boolean crossedHalf;
	public static boolean shotClockRunning;
	public static int shotClockSeconds;
	public static final int[] roundDurations;
    public static boolean savedClockRunning;
    public static int pendingRuleEvent;
    public static int offenderSlot;

    public static int freeThrowShooter;

    public static int holdTicks;
	public static int activeRuleEvent;
   public static long elapsedMs;
  public static byte[] ruleFlags;
    public static long deadlineMillis;
   public static int targetSlot;
   static final int[] slotCoords;
	static byte[] slotOccupants;
	static final byte[] defaultOccupants;
    static byte[][] zoneCounts;
    static byte[][] regionCounts;
   static final byte[] zoneTable;
   static final byte[] formationSlots;
    static int formationA;
	static int formationB;
	static int formationIndexA;
	static int formationIndexB;
    static int homeFlags;
	static int awayFlags;
    public static boolean possessionAttacksLeft;
    public static int shakeFrames;
    static boolean cameraFollowsPlay;
	static boolean edgeMargin;
	static int maxScrollX;
	static int tileFirstCol;
	static int tileFirstRow;
	static int tileLastCol;
	static int tileLastRow;
	public static short viewTop;
	public static short viewHeight;
	static short viewRows;
	public static boolean tilesDirty;
	public static Image primaryTiles;
	public static Image secondaryTiles;
	public static int spriteCols;
	public static int maskCols;
	static int bufferHeight;
	static Image backBuffer;
    private static final byte[] accentGlyphs;

    // Font selector (bits 12-15 of the format word) to sprite index.
    static final int[] fontIndexMap;
	public static Graphics backGraphics;
    public static int fontAscent;
    public static int fontHeight;
    public static boolean pagedText;
    public static int pageStart;
    public static int nextPageStart;
    public static boolean pagedTextDone;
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
   static int scrollY;
   static int scrollCount;
   static short[] pageOffsets;
    static int[][][] layoutPositions;
    static int panelY;
    static int panelMotion;
    static int animOffsetA;
    static int animOffsetB;
    static int animStep;
    static int bottomY;
    static boolean hubExitRequested;
    static int rowOffset;
    public static String[] gameNames;
	public static byte[] cardTable;
    static int hubPanel;

    // =======================================================================
    // RMS save store
    // =======================================================================

    /** RMS record store handle */
    static RecordStore recordStore;
	public static byte[] teamTable;
    public static Image splashImage;
    public static boolean soundEnabled;

    /** RMS enumeration handle */
    static RecordEnumeration recordEnum;
    protected static int resourceLength;
    protected static byte[] offsetTable;
  static byte[] saveData;
  static byte[] layoutData;
	static final int[] seasonLengths;
  static int command;
  static int menuSelection;
    static int menuCount;
  static int slideInFrame;
    static boolean slideInActive;
    static int originX;
    static int colorOverride;
    static int barColorOverride;
  static int drawX;
    static boolean lineupFromPause;
  static int drawY;
    static boolean pauseAllowed;

    private static void update() {
        for (int i = 0; i < 10; ++i) {
            // Modes 1, 2 and 4 update all ten actors. Mode 16 updates only 0 and 5, modes 8 and 64
            // only 0, and mode 32 only 0, 1, 5 and 6.
            if (gameMode == 2 || gameMode == 1 || gameMode == 4 || gameMode == 16 && (i == 0 || i == 5) || (gameMode == 8 || gameMode == 64) && i == 0 || gameMode == 32 && (i == 0 || i == 1 || i == 5 || i == 6)) {
                actors[i].update();
            }
        }

        // Every 12th tick, unless replayActive, the rosterPlayers mapped through rosterOrder from slots 5–9
        // and 15–19 regain one energy, capped at Actor.maxEnergy.
        if (!replayActive && tickCount % 12L == 0L) {
            for (int i = 5; i < 10; ++i) {
                rosterPlayers[rosterOrder[i]].energy++;
                if (rosterPlayers[rosterOrder[i]].energy > Actor.maxEnergy) {
                    rosterPlayers[rosterOrder[i]].energy = Actor.maxEnergy;
                }
            }

            for (int i = 15; i < 20; ++i) {
                rosterPlayers[rosterOrder[i]].energy++;
                if (rosterPlayers[rosterOrder[i]].energy > Actor.maxEnergy) {
                    rosterPlayers[rosterOrder[i]].energy = Actor.maxEnergy;
                }
            }
        }

        tickScheduledCommands();
        if (deadlineMillis >= 0L && pendingRuleEvent == -1) {
            pendingRuleEvent = pollEvent();
            // A new event starts animation 30 on actors[offenderSlot]. A negative offenderSlot skips
            // it.
            if (pendingRuleEvent >= 0 && offenderSlot >= 0) {
                actors[offenderSlot].sendEvent(30, 1);
            }
        }

        tickScheduledCommands();
        gameBall.update();
        tickScheduledCommands();
        // Camera positions are kept in a ring buffer of 130 entries
        if (replayRecording) {
            // Entry n occupies indices 2n and 2n+1, so savedCameras needs at least 260 shorts.
            savedCameras[replayWriteIndex << 1] = (short) cameraX;
            savedCameras[(replayWriteIndex << 1) + 1] = (short) cameraY;
        }

        // Passes false only when key 2097152 is pressed, pauseAllowed is set and screenState is 5.
        drawFrame(!isKeyPressed(2097152) || !pauseAllowed || screenState != 5);
        if (replayRecording) {
            // The write head moves on only after the frame is drawn. When it reaches
            // replayOldestIndex, the oldest entry is dropped, so at most 129 of the 130 entries hold
            // history.
            replayWriteIndex = (replayWriteIndex + 130 + 1) % 130;
            if (replayWriteIndex == replayOldestIndex) {
                replayOldestIndex = (replayOldestIndex + 130 + 1) % 130;
            }
        }

        if (replayActive) {
            // Jumps the cursor to (replayWriteIndex - 2) mod 130, unless it already sits on the newest
            // written entry, (replayWriteIndex - 1) mod 130.
            if (isKeyPressed(1048576)) {
                if (replayPlayIndex != (replayWriteIndex - 1 + 130) % 130) {
                    replayPlayIndex = (replayWriteIndex - 1 - 1 + 130) % 130;
                }

                replayPaused = false;
                bonusReady = true;
            }

            int ringKey = 0;
            // While held, steps back one entry per tick and never goes past replayStartIndex. ringKey
            // 5 tells updateReplayPlayback the direction.
            if (isKeyHeld(Actor.KEY_LEFT)) {
                if (replayPlayIndex != replayStartIndex) {
                    replayPlayIndex = (replayPlayIndex + 130 - 1) % 130;
                }

                replayPaused = true;
                ringKey = 5;
            }

            if (isKeyPressed(8208)) {
                replayPaused = !replayPaused;
            }

            // While held, steps forward and stops at the newest written entry. ringKey stays 0
            // when no direction key is held.
            if (isKeyHeld(Actor.KEY_RIGHT)) {
                if (replayPlayIndex != (replayWriteIndex - 1 + 130) % 130) {
                    replayPlayIndex = (replayPlayIndex + 130 + 1) % 130;
                }

                replayPaused = true;
                ringKey = 4;
            }

            updateReplayPlayback(ringKey);
        }

        checkPauseKey();
        updateLogic();
    }

    private static void tickMatch() {
        ++animTime;
        int actorIndex;
        // In mode 16, actor 0 is re-activated every tick unless actors[0] is in state 117 or 112.
        // Mode 8 does the same for actor 1, with states 105 and 104.
        if (gameMode == 16 && actors[0].scriptState != 117 && actors[0].scriptState != 112) {
            actorIndex = 0;
            GameEngine.play(actorIndex, true);
        }

        if (gameMode == 8 && actors[0].scriptState != 105 && actors[0].scriptState != 104) {
            actorIndex = 1;
            GameEngine.play(actorIndex, true);
        }

        if (cameraFollowsPlay) {
            updateCamera(false);
        }

        Actor.needsRedraw = true;
        // Reset every tick so that update() polls the next event, since update() only calls
        // pollEvent while pendingRuleEvent is -1.
        pendingRuleEvent = -1;
        updateFormation();
        if (gameMode == 32 || gameMode == 16 && subState != 0) {
            updateTutorial();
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
    private static boolean isUsableValue(String text, int flags) {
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


    private static void loadPromoLink(int slot, String key, int flag, String prop, String template) {
        try {
            String[] target;
            int index;
            String value;
            if (hasUrlTemplate) {
                target = promoLinks;
                index = slot;
                value = extractProperty(midlet.getAppProperty(prop), key, template);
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
            // A listed slot is appended to promoSlots. "NO" or "0" only get this far when flag 4
            // is clear, as for slots 0–2, and are then blanked.
            if (isUsableValue(promoLinks[slot], flag)) {
                promoSlots[promoSlotCount++] = slot;
                if (promoLinks[slot].toUpperCase().compareTo("NO") == 0 || promoLinks[slot].toUpperCase().compareTo("0") == 0) {
                    promoLinks[slot] = "";
                }
            }

        } catch (Exception e) {

        }
    }

    private static void loadPromoCategory(int category, String[] keys, int slot, int itemCapacity, int idBase, String template) {
        // The arrays are allocated even in orange mode, so later lookups by category find them
        // empty rather than null.
        promoUrls[category] = new String[itemCapacity];
        itemIndexes[category] = new int[itemCapacity];
        itemTags[category] = new int[itemCapacity];
        int itemCount = 0;
        if (orangeMode) {
            return;
        }

        String templateVar = "";
        if (hasUrlTemplate) {
            try {
                template = midlet.getAppProperty(template);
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
                            property = extractProperty(midlet.getAppProperty("IGP-CATEGORIES"), keys[i], new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString());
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
                if ((keys[i].compareTo("GOTW") == 0 || keys[i].compareTo("GLDT") == 0) && statusText != null || keys[i].compareTo("OPER") == 0 && statusText == null) {
                    property = null;
                }

                if (isUsableValue(property, 1 | 2 | 4)) {
                    // promoUrls and itemIndexes are packed by itemCount, while itemTags
                    // is indexed by key position. Example: in category 0 (idBase 11), key 3 listed
                    // first fills promoUrls[0][0], sets itemIndexes[0][0] to 3 and sets
                    // itemTags[0][3] to 14.
                    promoUrls[category][itemCount] = property;
                    itemIndexes[category][itemCount++] = i;
                    itemTags[category][i] = idBase + i;
                }
            } catch (Exception e) {
            }
        }

        // A category is listed in the menu only when at least one item survives.
        if (itemCount > 0) {
            promoSlots[promoSlotCount++] = slot;
            categorySizes[category] = itemCount;
        }

    }

    private static void loadPromos() {
        String[] promoKeys = new String[]{gameNames[32], gameNames[33], gameNames[34]};
        String[] demoKeys = new String[]{gameNames[43]};
        promoSlotCount = 0;
        // Menu slots are 0–2 for promos, 3 for the operator promo, 4 for the demo, 5–7 for the
        // three categories and 8 for the orange-mode operator link. promoSlots lists the slots in
        // use and promoSlotCount counts them.
        promoSlots = new int[9];
        promoLinks = new String[9];
        String[][] promos = new String[][]{{gameNames[35], gameNames[36], gameNames[37], gameNames[38], "WN"}, {gameNames[39], gameNames[40], gameNames[41], gameNames[42], "BS"}, {"GOTW", "GLDT", "SPORTS", "OPERATOR", "OPER"}};
        promoUrls = new String[3][];
        itemIndexes = new int[3][];
        itemTags = new int[3][];
        categorySizes = new int[3];

        try {
            // A missing or non-numeric URL-ORANGE leaves orangeMode unchanged.
            orangeMode = Integer.parseInt(midlet.getAppProperty("URL-ORANGE")) == 1;
        } catch (Exception e) {
        }

        try {
            // trim on a missing property throws, so hasUrlTemplate stays as it was.
            urlTemplate = midlet.getAppProperty("URL-TEMPLATE-GAME").trim();
            hasUrlTemplate = true;
        } catch (Exception e) {
        }

        int i;
        for (i = 0; i < 3; ++i) {
            loadPromoLink(i, promoKeys[i], 2, "IGP-PROMOS", urlTemplate);
        }

        String operatorProperty = null;

        try {
            if (isUsableValue(operatorProperty = midlet.getAppProperty("URL-OPERATOR"), 1 | 2 | 4)) {
                operatorUrl = operatorProperty;
            }

            String pt = midlet.getAppProperty("URL-PT");
            message = "";
            int ptLength = pt.length();

            for (int ptIndex = 0; ptIndex < ptLength; ++ptIndex) {
                char c = pt.charAt(ptIndex);
                // A backslash followed by n or N, or a real newline, becomes '^'. A newline as the
                // last character is kept as is. Example: Hi\nthere written with a backslash gives
                // "HI^THERE" after upper-casing.
                if (ptIndex < ptLength - 1 && (c == '\\' && (pt.charAt(ptIndex + 1) == 'n' || pt.charAt(ptIndex + 1) == 'N') || c == '\n')) {
                    message = new StringBuffer().append(message).append("^").toString();
                    if (c != '\n') {
                        ++ptIndex;
                    }
                } else {
                    message = new StringBuffer().append(message).append(c).toString();
                }
            }

            message = message.toUpperCase();
            if (!isUsableValue(message, 1 | 2 | 4)) {
                message = null;
            }

            if (operatorUrl.length() > 0) {
                String categoryLink = null;
                if (hasUrlTemplate) {
                    categoryLink = extractProperty(midlet.getAppProperty("IGP-CATEGORIES"), promos[2][4], new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString());
                } else {
                    categoryLink = midlet.getAppProperty(new StringBuffer().append(categoryKeys[2]).append("-").append(promos[2][4]).toString());
                }

                statusText = midlet.getAppProperty("URL-OPTXT");
                // Operator text is kept only when both the OPER category link and URL-OPTXT pass
                // all three checks.
                if (!isUsableValue(categoryLink, 1 | 2 | 4) || !isUsableValue(statusText, 1 | 2 | 4)) {
                    statusText = null;
                }
            }
        } catch (Exception e) {
        }

        if (!orangeMode && isUsableValue(operatorUrl, 1 | 2 | 4)) {
            loadPromoLink(3, "PROMO", 1 | 2 | 4, "IGP-CATEGORIES", new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString());
        }

        for (i = 0; i < 1; ++i) {
            loadPromoLink(4 + i, demoKeys[i], 1 | 2 | 4, "IGP-DEMOS", urlTemplate);
        }

        loadPromoCategory(0, promos[0], 5, 5, 11, "IGP-WN");
        loadPromoCategory(1, promos[1], 6, 5, 16, "IGP-BS");
        loadPromoCategory(2, promos[2], 7, 5, 21, "IGP-CATEGORIES");
        if (orangeMode) {
            try {
                promoLinks[8] = operatorUrl;
                // Only flag 2 is checked here, so a missing URL-OPERATOR still lists slot 8 while
                // "DEL" hides it.
                if (isUsableValue(operatorProperty, 2)) {
                    promoSlots[promoSlotCount++] = 8;
                }
            } catch (Exception e) {
            }
        }

        // With no listed slot the menu is inactive, and updateMenu returns true at once.
        active = promoSlotCount > 0;
    }

    private static void resetMenu() {
        screenState = 31;
        hitTimer = 0;
        menuPhase = 0;
        promoListPos = 0;
        // Starts at the first listed slot. promoListPos is the position in promoSlots, not a slot
        // number.
        currentPromo = promoSlots[0];
        listTopRow = 0;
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
                } else if (isKeyPressed(Actor.KEY_LEFT)) {
                    if (promoSlotCount <= 1) {
                        break;
                    }

                    // Wraps left: with promoSlotCount 4, promoListPos 0 becomes 3.
                    if (promoListPos-- == 0) {
                        promoListPos = promoSlotCount - 1;
                    }

                    listTopRow = 0;
                    scrollPos = 0;
                    selectPromo();
                    // Banner entries return to phase 0 so their image is loaded on the next call.
                    if (currentPromo < 3 || currentPromo == 4) {
                        menuPhase = 0;
                        bannerImage = null;
                        collectGarbage();
                    }
                } else if (isKeyPressed(Actor.KEY_RIGHT)) {
                    if (promoSlotCount <= 1) {
                        break;
                    }

                    // Wraps right from promoSlotCount - 1 back to 0.
                    if (promoListPos++ == promoSlotCount - 1) {
                        promoListPos = 0;
                    }

                    listTopRow = 0;
                    scrollPos = 0;
                    selectPromo();
                    if (currentPromo < 3 || currentPromo == 4) {
                        menuPhase = 0;
                        bannerImage = null;
                        collectGarbage();
                    }
                } else if (isKeyPressed(Actor.KEY_DOWN)) {
                    if (promoHasList && scrollPos < categoryCount - 1) {
                        scrollPos++;
                        // listTopRow is the first visible row and visibleRows the number of visible
                        // rows. Moving the selection past either edge shifts the window by one.
                        if (scrollPos - listTopRow >= visibleRows) {
                            listTopRow++;
                        }
                    }
                } else if (isKeyPressed(1024 | 1)) {
                    if (promoHasList && scrollPos > 0) {
                        scrollPos--;
                        if (scrollPos - listTopRow < 0) {
                            listTopRow--;
                        }
                    }
                } else if (isKeyPressed(2105360)) {
                    String link = promoLinks[currentPromo];
                    if (promoHasList) {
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
                changeScreen(32, 0);
                collectGarbage();
                return true;
        }

        return false;
    }

    private static void selectPromo() {
        currentPromo = promoSlots[promoListPos];
        softKeys = 0;
        footerIndex = 0 + currentPromo;
        scrollPos = 0;
        categoryCount = 0;
        listTopRow = 0;
        promoHasList = false;
        promoHasLink = promoLinks[currentPromo] != null && promoLinks[currentPromo].length() > 0 && promoLinks[currentPromo].compareTo("DEL") != 0;
        lastKey = 16711680;
        if (currentPromo == 5) {
            category = 0;
            promoHasList = true;
        }

        if (currentPromo == 6) {
            category = 1;
            promoHasList = true;
        }

        if (currentPromo == 7) {
            category = 2;
            promoHasList = true;
            // The operator category can always be opened, even without a slot link.
            promoHasLink = true;
        }

        if (promoHasList) {
            categoryCount = categorySizes[category];
        }

        if (promoHasLink || promoHasList) {
            softKeys |= 1;
        }

        // Bit 1 marks something to open, and bit 2 is always set.
        softKeys |= 2;
        pendingAction = 9;
        // Slots 0–2 and 4 have banners and use text 10 instead of 9.
        promoHasBanner = currentPromo < 3 || currentPromo >= 4 && currentPromo < 5;
        if (promoHasBanner) {
            pendingAction = 10;
        }

        if (currentPromo == 8) {
            boxY = 213 - boxHeight - 75;
        }
    }

    private static void layoutTitleBox() {
        setClipRect(screenGraphics, 0, 0, 0, 0);
        // The text is drawn at the boxY left by the previous call, and the box is recomputed
        // afterwards.
        wrapText(gameNames[pendingAction], 160, boxY + (boxHeight >> 1) - 1, 856080, 300);
        boxWidth = fontAscent + 3 + 1;
        boxHeight = fontHeight;
        boxX = 160 - boxWidth / 2;
        boxY = 106 - boxHeight / 2;
        if (!promoHasBanner) {
            // Without a banner, the box sits 10 pixels above row 213, and 20 more for slot 8.
            // Banner slots 4 and up sit 20 pixels below centre.
            boxY = 213 - boxHeight - 10 - (currentPromo == 8 ? 20 : 0);
        } else if (currentPromo >= 4) {
            boxY += 20;
        }

    }

    private static void paintScreen() {
        int clipX = 0;
        int clipY = 0;
        int width = 320;
        int height = 213;
        setClipRect(screenGraphics, clipX, clipY, width, height);
        if (!active) {
            return;
        }
        switch(menuPhase) {
            case 0:
                // Phase 0 is the progress screen and returns at once; only phase 1 paints the full
                // menu, and any other phase paints nothing.
                fillAndOutlineRect(0, -1, 0, 0, GAME_W, GAME_H);
                int barWidth = 240;
                int barY = 106;
                drawBar(barY, barWidth, hitTimer, layoutMode);
                layoutText(strings[357], 160, 91, 4096+16);
                return;
            case 1:
                break;
            default:
                return;
        }
        setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
        int topColor = 0x03141C;
        int bottomColor = 0x88D7;
        if (promoHasBanner && currentPromo >= 4) {
            topColor = 0xFFB006;
            bottomColor = 0xF4F201;
        }
        if (currentPromo == 3) {
            topColor = 0xFFB006;
            bottomColor = 0xF4F201;
        }
        int black = 0;
        int white = 0xFFFFFF;
        if (currentPromo == 8) {
            topColor = black;
            bottomColor = black;
        }
        drawGradient(screenGraphics, 0, 0, GAME_W, GAME_H, topColor, bottomColor);
        paintHudIcons();
        int imageHeight = 0;
        int imageY = 10;
        int btnY = 39;
        // True only when currentPromo is below 3 or exactly 4, the two cases where a banner
        // image is loaded (promoHasBanner); for example 2 and 4 show it, while 3 and 5 do not.
        boolean showBanner = !(currentPromo >= 3 && (currentPromo < 4 || currentPromo >= 5));
        boolean showBadge = currentPromo <= 7 && currentPromo >= 3 && currentPromo != 4;
        boolean showFooter = true;
        if (promoHasBanner) {
            // A failed load is ignored: bannerImage keeps the previous image, or stays null when
            // there is none, and then counts as 0 px high and is not drawn.
            try {
                if (currentPromo < 3) {
                    bannerImage = Image.createImage(new StringBuffer().append("/SP").append(currentPromo).append(".png").toString());
                }
                if (currentPromo == 4) {
                    bannerImage = Image.createImage("/DEMO.png");
                }
            } catch (Exception e) {}
            imageY = 15;
            imageHeight = bannerImage == null ? 0 : bannerImage.getHeight();
            // The list or footer starts 15 px below the banner; for example a 40 px image gives 15
            // + 40 + 15 = 70.
            btnY = imageY + imageHeight + 15;
        } else if (!promoHasList) {
            btnY = 106;
        }
        if (currentPromo == 8) {
            imageY = 25;
            promoSprite.drawFrame(screenGraphics, 0, 305, 198, 0, 0, 0, 0, -1);
            promoSprite.drawFrame(screenGraphics, 1, 160, 15, 0, 0, 0, 0, -1);
            wrapText(gameNames[8], 160, 48, 856080, 270);
            showFooter = false;
        }
        if (currentPromo == 3) {
            if (message != null && message.length() > 0) {
                wrapText(message, 160, 165, 856080, 320);
            }
            promoSprite.drawFrame(screenGraphics, 15, 160, btnY, 0, 0, 0, 0, -1);
            // The button is drawn at the earlier btnY, and then everything that follows is laid
            // out from the fixed row 99.
            btnY = 99;
        }
        if (promoHasList) {
            int itemHeight = 0;
            // Every row gets the height of the category's first item, at least 26, plus padding of
            // 4 for category 2 and 8 otherwise; for example a 20 px module gives 26 + 8 = 34.
            itemHeight += Math.max(26, promoSprite.getModuleHeight(itemIds[category][itemIndexes[category][0]]));
            int listStartY = btnY;
            if (category == 2) {
                itemHeight += 4;
            } else {
                itemHeight += 8;
            }
            int listHeight = 213 - listStartY - 10;
            visibleRows = categoryCount;
            // When not every row fits, 20 px are held back for the scroll arrows; for example
            // listHeight 97 and itemHeight 34 with 5 rows gives (97 - 20) / 34 = 2 visible rows.
            if (listHeight / itemHeight < categoryCount) {
                visibleRows = (listHeight - 20) / itemHeight;
            }
            int contentHeight = visibleRows * itemHeight;
            int listY = listStartY + (listHeight - contentHeight) / 2 + 5;
            int scrollOffset = 0;
            if (visibleRows < categoryCount) {
                if (scrollPos > 0) {
                    drawArrow(screenGraphics, 160, listY - 10, 16, 65535, true, false);
                }
                if (scrollPos < categoryCount - 1) {
                    drawArrow(screenGraphics, 160, listY + visibleRows * itemHeight + 10, 16, 65535, true, true);
                }
            }
            int drawY2 = listY + itemHeight / 2;
            // The highlight is placed by the selected row's offset from the first visible row, so
            // scrollPos must lie inside the visible window to land on the list.
            int selectedRowY = listY + itemHeight * (scrollPos - listTopRow);
            // listTopRow is the first visible row, so listTopRow + visibleRows must not exceed
            // the number of rows in itemIndexes[category].
            for (int i = listTopRow; i < listTopRow + visibleRows; i++) {
                int index = itemIndexes[category][i];
                promoSprite.drawFrame(
                    screenGraphics, itemIds[category][index], 27, 
                    drawY2, 0, 0, 0, 0, -1);
                if (category == 2 && index == 4) {
                    String tempStr = gameNames[itemTags[category][index]];
                    String targetStr = "OPER";
                    // substitute the OPER placeholder with the status text
                    int matchIndex;
                    // Only the first "OPER" is replaced; a name without it draws no text for that
                    // row.
                    if ((matchIndex = tempStr.indexOf(targetStr)) >= 0) {
                        final String part1 = tempStr.substring(0, matchIndex);
                        final String part2 = tempStr.substring(matchIndex + targetStr.length());
                        final String modifiedStr = new StringBuffer().append(part1).append(statusText).append(part2).toString();

                        // The same text is passed twice with the same width: first with useShadow
                        // off at the origin, then with it on at the row position. useShadow must
                        // end up true for later calls.
                        useShadow = false;
                        wrapText(modifiedStr, 0, 0, 856064, 272 - promoSprite.getModuleWidth(itemIds[category][index]) - 4 - 2);
                        useShadow = true;
                        int shadowColor = 0;
                        if (currentPromo == 7 || ((currentPromo == 5 || currentPromo == 6) && index == 4)) {
                            shadowColor = 3;
                        }
                        // Text begins 2 px right of the icon, which sits at x 27, and its width is
                        // 272 minus the icon width minus 6 px of margin.
                        wrapText(modifiedStr, 27 + promoSprite.getModuleWidth(itemIds[category][index]) + 2, drawY2 - fontHeight / 2 + 2, shadowColor + 4096 + 851968, 272 - promoSprite.getModuleWidth(itemIds[category][index]) - 4 - 2);
                    }
                } else {
                    useShadow = false;
                    wrapText(gameNames[itemTags[category][index]], 0, 0, 856064, 272 - promoSprite.getModuleWidth(itemIds[category][index]) - 4 - 2);
                    useShadow = true;
                    int colorA = 0;
                    if (currentPromo == 7) {
                        colorA = 3;
                    } else if ((currentPromo == 5 || currentPromo == 6) && index == 4) {
                        colorA = 3;
                    }
                    wrapText(gameNames[itemTags[category][index]], 27 + promoSprite.getModuleWidth(itemIds[category][index]) + 2, drawY2 - fontHeight / 2 + 2, colorA + 4096 + 851968, 272 - promoSprite.getModuleWidth(itemIds[category][index]) - 4 - 2);
                }
                drawY2 += itemHeight;
            }
            // The outline is drawn after the rows so that it sits on top of them.
            fillAndOutlineRect(-1, white, 24, selectedRowY, 272, itemHeight);
        }
        if (showBanner && bannerImage != null) {
            screenGraphics.drawImage(bannerImage, 160, imageY, 0x10 | 0x01);
        }
        if (showBadge) {
            promoSprite.drawFrame(screenGraphics, 9, 160, 5, 0, 0, 0, 0, -1);
        }
        if (showFooter) {
            int footerColor = 0;
            if (currentPromo == 7) {
                footerColor = 3;
            } else if (currentPromo == 5 || currentPromo == 6) {
                footerColor = 3;
            }
            wrapText(gameNames[footerIndex], 160, btnY, footerColor + 4096 + 16 + 786432, 310);
        }
        if (promoHasBanner && currentPromo >= 4) {
            useShadow = false;
            String disabledName = gameNames[44];
            // The first call returns the line count. A single-line label is drawn again 6 px
            // lower, at 79, so it lines up with a two-line label.
            int disabledLines = wrapText(disabledName, 182, 73, 4112 + 786432, 320 - 10);
            useShadow = true;
            if (disabledLines == 1) {
                wrapText(disabledName, 182, 79, 4112 + 786432, 320 - 10);
            } else {
                wrapText(disabledName, 182, 73, 4112 + 786432, 320 - 10);
            }
        }
        // Blinks: the title box is painted only during the second half of each wall-clock second.
        if (System.currentTimeMillis() % 1000 > 500) {
            paintTitleBox();
        }
        if (promoSlotCount > 1) {
            // getFrameCount(0) must be nonzero, or the modulo throws ArithmeticException.
            int tempX = (int)(tickCount % (long)promoSprite.getFrameCount(0));
            tempX = promoSprite.getFrameAt(0, tempX);
            promoSprite.drawAnimFrame(screenGraphics, 0, tempX, 0, 106, 0, 0, 0, 0, -1);
            promoSprite.drawAnimFrame(screenGraphics, 1, tempX, 320, 106, 0, 0, 0, 0, -1);
        }
    }

    private static void drawArrow(Graphics graphics, int centerX, int centerY, int length, int color, boolean vertical, boolean flip) {
        // With flip the base lies above the apex and the arrow points down; without it the arrow
        // points up.
        int dir = flip ? -1 : 1;
        // An even length is made odd so both halves match; for example 16 becomes 15, with
        // half-length 7.
        if (length % 2 == 0) length--;
        graphics.setColor(16777215);
        if (vertical) {
            graphics.fillTriangle(centerX, centerY, centerX - (length >> 1), centerY + dir * (length >> 1), centerX + (length >> 1), centerY + dir * (length >> 1));
        } else {
            graphics.fillTriangle(centerX, centerY, centerX - dir * (length >> 1), centerY - (length >> 1), centerX - dir * (length >> 1), centerY + (length >> 1));
        }

        // The colored triangle is inset 1 px at the apex and 2 px at the sides, so the white one
        // drawn first shows as a border.
        graphics.setColor(color);
        if (vertical) {
            graphics.fillTriangle(centerX, centerY + dir, centerX - (length >> 1) + 2, centerY + dir * (length >> 1) - dir, centerX + (length >> 1) - 2, centerY + dir * (length >> 1) - dir);
        } else {
            graphics.fillTriangle(centerX - dir, centerY, centerX - dir * (length >> 1) + dir, centerY - (length >> 1) + 2, centerX - dir * (length >> 1) + dir, centerY + (length >> 1) - 2);
        }
    }

  private static void paintTitleBox() {
      // Drawn only while promoHasLink is set. The text is centered vertically in the box through
      // boxHeight >> 1.
      if (promoHasLink) {
          layoutTitleBox();
          fillAndOutlineRect(lastKey, -1, boxX, boxY, boxWidth, boxHeight);
          wrapText(gameNames[pendingAction], 160, boxY + (boxHeight >> 1) - fontHeight / 2 + 2, 856080, 300);
      }
  }

    private static void paintHudIcons() {
        // Bit 0 draws the bottom-left icon and bit 1 the bottom-right icon, each 2 px in from the
        // screen edge.
        if ((softKeys & 1) != 0) {
            promoSprite.drawFrame(screenGraphics, 2, 2, 213 - promoSprite.getModuleHeight(2) - 2, 0, 0, 0, 0, -1);
        }
        if ((softKeys & 2) != 0) {
            promoSprite.drawFrame(screenGraphics, 4, 320 - promoSprite.getModuleWidth(4) - 2, 213 - promoSprite.getModuleHeight(4) - 2, 0, 0, 0, 0, -1);
        }
    }

  private static void updateOptionsMenu() {
    soundDisabled = false;
    int numBase = -1;
    int nodeId;
    if (active) {
      numBase = 0;
      nodeId = 32;
    } else {
      nodeId = 30;
    }

    runScriptNode(nodeId, true);
    if (command != 32) {
      runScriptNode(command, true);
      drawBorder(-1, -1, 32, 26);
    } else {
      int setNode;
      int numberOffset;
      int textOffset;
      if (active) {
        setNode = 32;
        numberOffset = 17;
        textOffset = 8;
      } else {
        setNode = 30;
        numberOffset = 15;
        textOffset = 7;
      }

      int textIndex = textOffset;
      if (slideInFrame == 1) {
        useShadow = false;
        showTextAt((String) null, setNode, numberOffset + menuSelection, true);
        useShadow = true;
        highlightWidth = fontAscent + 3;
        int offset = findChild(setNode, textIndex + menuSelection);
        offset += 9;
        // The cursor position is read as big-endian signed shorts at offsets 9 and 11 from the
        // selected child node.
        cursorX = readBESignedShort(layoutData, offset);
        offset += 2;
        cursorY = readBESignedShort(layoutData, offset);
      } else {
        // Bar width is half of highlightWidth for slideInFrame 2, highlightWidth + 10 for slideInFrame 3, and
        // highlightWidth otherwise.
        int barWidth = slideInFrame == 2 ? highlightWidth >> 1 : slideInFrame == 3 ? highlightWidth + 10 : highlightWidth;

        fillAndOutlineRect(16065808, -1, cursorX, cursorY, barWidth, 13);
        drawSpriteFrame(28, 2, 0L, cursorX + barWidth, cursorY, 0, 0);
        showTextAt((String) null, setNode, numberOffset + menuSelection, true);
      }

      if (saveData[11] == 1 && active) {
        useShadow = false;
        showTextAt((String) null, 32, 21, false);
        useShadow = true;
        drawSpriteFrame(19, 5, tickCount, drawX + fontAscent + 5, drawY, 0, 0);
      }
    }

    int keyMask;
    if (isKeyPressed(2105360)) {
      // With command 3 the confirm mask does nothing but clear pauseLocked, and the method returns
      // before flipped and stage are reset.
      if (command == 3) {
        keyMask = 2097152;
        if (isKeyPressed(keyMask)) {
          pauseLocked = false;
        }

        return;
      }

      GameEngine.stop();
      GameEngine.play(15);
      if (menuSelection == 0) {
        gameMode = 2;
        loadRuleFlags(0);
        // Modes 2 and 1 restore difficulty and division from saveData[0] and [12]; mode 4 uses [1]
        // and [13].
        difficulty = saveData[0];
        divisionIndex = saveData[12];
        userTeam = MathUtil.randomInt(0, 30);
        opponentTeam = MathUtil.randomInt(0, 30);
        changeScreen(saveData[7] == 0 ? 20 : 29, 0);
      } else if (menuSelection == 1) {
        menuSelection = 0;
        gameMode = 1;
        screenState = 17;
        userTeam = 0;
        opponentTeam = 1;
        firstSlotActive = true;
        loadRuleFlags(0);
        difficulty = saveData[0];
        divisionIndex = saveData[12];
      } else if (menuSelection == 2) {
        gameMode = 4;
        screenState = 6;
        // From a count of 30 in saveData[42], data is reset and saved before the screen opens.
        if (saveData[42] < 30) {
          seasonSetupStep = 0;
        } else {
          seasonSetupStep = 2;
          userTeam = 0;
          resetGameData(false);
          syncRecordStore(true);
        }

        menuSelection = 0;
        loadRuleFlags(1);
        difficulty = saveData[1];
        divisionIndex = saveData[13];
      } else if (menuSelection == 3) {
        autoPlay = false;
        changeScreen(12, 0);
      } else if (menuSelection == 4 && active) {
        resetMenu();
        if (saveData[11] == 1) {
          saveData[11] = 0;
          syncRecordStore(true);
        }
      } else if (menuSelection == 5 + numBase) {
        soundDisabled = true;
        changeScreen(34, 0);
      } else if (menuSelection == 6 + numBase) {
        soundDisabled = true;
        changeScreen(22, 0);
      } else if (menuSelection == 7 + numBase) {
        soundDisabled = true;
        changeScreen(0, 0);
      } else if (menuSelection == 8 + numBase) {
        changeScreen(3, 8 + numBase);
        slideInFrame = 10;
      }

      // Every other confirm branch resets flipped and stage, including selections that match no
      // item.
      flipped = true;
      stage = 0;
    } else if (isKeyPressed(1048576)) {
      if (command == 3) {
        soundDisabled = true;
        changeScreen(32, 0);
      }
    } else if (command != 32) {
    } else if (isKeyPressed(66563)) {
      slideInFrame = 0;
      handleNavigation();
    }
  }

    private static void updateTeamMatchup() {
        int remainder;
        int index;
        // The entry count wraps at 30 plus saveData[21], capped at 38; for example 5 gives 35.
        if ((remainder = 30 + saveData[21]) > 38) {
            remainder = 38;
        }

        runScriptNode(19, true);
        String worldName;
        if (firstSlotActive) {
            drawBarNode(-1, 19, 5);
            worldName = null;
        } else {
            drawBarNode(-1, 19, 7);
            worldName = strings[129];
        }

        showTextAt(worldName, 19, 6, false);
        showTextAt(teamNames[userTeam * 3], 19, 78, false);
        index = 0;

        int modified;
        while (index < 7) {
            drawBarNode(-1, 19, 24 + index);
            drawBarNode(copyTeamRecord(userTeam)[12 + index], 19, 31 + index, 1);
            showTextAt("" + (copyTeamRecord(userTeam)[12 + index]), 19, 80 + index, false);
            if (index < 5) {
                // This shows a strip of five centered on userTeam. Adding remainder keeps the
                // index non-negative; for example userTeam 0 with remainder 35 gives (0 - 2 + 0 + 35)
                // % 35 = 33.
                modified = (userTeam - 2 + index + remainder) % remainder;
                drawSpriteNode(modified, 19, 13 + index, false);
            }
            ++index;
        }

        drawBarNode(-1, 19, 70);
        drawBarNode(-1, 19, 71);
        if (firstSlotActive) {
            drawBorder(-1, -1, 19, 66);
            drawBorder(-1, -1, 19, 67);
        }

        index = 0;

        int backIndex;
        while (index < 5) {
            backIndex = (opponentTeam - 2 + index + remainder) % remainder;
            drawSpriteNode(backIndex, 19, 19 + index, false);
            ++index;
        }

        drawBarNode(-1, 19, 72);
        drawBarNode(-1, 19, 73);
        showTextAt(teamNames[opponentTeam * 3], 19, 79, false);
        index = 0;

        while (index < 7) {
            drawBarNode(-1, 19, 45 + index);
            drawBarNode(copyTeamRecord(opponentTeam)[12 + index], 19, (firstSlotActive ? 59 : 52) + index);
            showTextAt("" + (copyTeamRecord(opponentTeam)[12 + index]), 19, 87 + index, false);
            ++index;
        }

        if (!firstSlotActive) {
            drawBorder(-1, -1, 19, 68);
            drawBorder(-1, -1, 19, 69);
        } else {
            drawBarNode(-1, 19, 74);
        }

        index = 2105360;
        // The first confirm moves focus from the first slot to the second; the second confirm
        // opens screen 17.
        if (isKeyPressed(index)) {
            if (firstSlotActive) {
                firstSlotActive = false;
            } else {
                changeScreen(17, 0);
            }

            GameEngine.play(15);
        } else {
            index = 66563;
            if (isKeyPressed(index)) {
                firstSlotActive = !firstSlotActive;
                return;
            } else {
                // A held key steps only when selectedIndex is a positive multiple of 3, while a
                // fresh press always steps. The step paths return and skip the final
                // clearKeys.
                if (!isKeyPressed(Actor.KEY_RIGHT) && (!isKeyHeld(Actor.KEY_RIGHT) || selectedIndex <= 0 || selectedIndex % 3 != 0)) {
                    if (isKeyPressed(Actor.KEY_LEFT) || isKeyHeld(Actor.KEY_LEFT) && selectedIndex > 0 && selectedIndex % 3 == 0) {
                        if (firstSlotActive) {
                            userTeam = (userTeam - 1 + remainder) % remainder;
                        } else {
                            opponentTeam = (opponentTeam - 1 + remainder) % remainder;
                        }

                        return;
                    }

                    backIndex = 1048576;
                    if (isKeyPressed(backIndex)) {
                        if (firstSlotActive) {
                            changeScreen(32, 0);
                        } else {
                            firstSlotActive = true;
                        }
                        clearKeys();
                    }

                    return;
                }

                if (firstSlotActive) {
                    userTeam = (userTeam + 1) % remainder;
                } else {
                    opponentTeam = (opponentTeam + 1) % remainder;
                }

                return;
            }
        }

        clearKeys();
    }

  private static void updateSetupMenu() {
      runScriptNode(17, true);
      showTextAt(strings[55 + difficulty], 17, 17, false);
      showTextAt(saveData[2] == 1 ? (String) null : strings[53], 17, 18, false);
      showTextAt(strings[58 + divisionIndex], 17, 19, false);
      showTextAt(flipped ? null : strings[170], 17, 31, false);
      drawBorder(-1, -1, 17, 22 + (menuSelection << 1));
      drawBorder(-1, -1, 17, 22 + (menuSelection << 1) + 1);
      drawBarNode(-1, 17, 16);
      setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
      // Index 0 to 29 splits into bank and slot by tens; 30 and above go to bank 1 with slot + 10,
      // so 34 gives bank 1, slot 14.
      bankIndex = (flipped ? userTeam : opponentTeam) / 10;
      bankSlot = (flipped ? userTeam : opponentTeam) % 10;
      if (bankIndex >= 3) {
        bankIndex = 1;
        bankSlot += 10;
      }
      drawSpriteNode(bankIndex, 17, 21, false);
      // Difficulty and division are written back to saveData[0] and [12] before every exit.
      if (isKeyPressed(2097152)) {
          saveData[0] = (byte) difficulty;
          saveData[12] = (byte) divisionIndex;
          syncRecordStore(true);
          changeScreen(saveData[8] == 0 ? 20 : 29, 0);
          GameEngine.play(15);
      } else if (isKeyHeld(Actor.KEY_LEFT)) {
          if (menuSelection == 0) {
              // Adding 3 before the modulo keeps the value in 0 to 2 when stepping down from 0.
              difficulty = (difficulty - 1 + 3) % 3;
          } else if (menuSelection == 1) {
              // This option is a two-state flag, so both directions flip it.
              saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
          } else if (menuSelection == 2) {
              divisionIndex = (divisionIndex - 1 + 4) % 4;
          } else if (menuSelection == 3) {
              flipped = !flipped;
          }
      } else if (isKeyHeld(24600)) {
          if (menuSelection == 0) {
              difficulty = (difficulty + 1) % 3;
          } else if (menuSelection == 1) {
              saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
          } else if (menuSelection == 2) {
              divisionIndex = (divisionIndex + 1) % 4;
          } else if (menuSelection == 3) {
              flipped = !flipped;
          } else if (menuSelection == 4 && isKeyPressed(8208)) {
              saveData[0] = (byte) difficulty;
              saveData[12] = (byte) divisionIndex;
              syncRecordStore(true);
              changeScreen(9, 0);
          }
      } else if (isKeyPressed(1048576)) {
          saveData[0] = (byte) difficulty;
          saveData[12] = (byte) divisionIndex;
          syncRecordStore(true);
          screenState = 17;
      } else {
          handleNavigation();
      }
      // The screen is redrawn only on a frame with a key pressed.
      if (pressedKeys != 0) {
          clearKeys();
      }
  }

    private static void updateToggleMenu() {
        runScriptNode(9, true);
        int index = 0;

        int modeA;
        while (index < 8) {
            modeA = 23 + index;
            showTextAt(ruleFlags[index] == 0 ? (String) null : strings[53], 9, modeA, false);
            ++index;
        }

        drawBorder(-1, -1, 9, 31 + (menuSelection << 1));
        drawBorder(-1, -1, 9, 31 + (menuSelection << 1) + 1);
        if (isKeyHeld(Actor.KEY_LEFT)) {
            ruleFlags[menuSelection] = (byte) (ruleFlags[menuSelection] == 1 ? 0 : 1);
        } else if (isKeyHeld(Actor.KEY_RIGHT)) {
            ruleFlags[menuSelection] = (byte) (ruleFlags[menuSelection] == 1 ? 0 : 1);
        } else {
            modeA = 1048576;
            if (isKeyPressed(modeA)) {
                if (gameMode == 4) {
                    screenState = 6;
                    seasonSetupStep = 3;
                    // Nine bytes are copied although only eight toggles are shown, so toggles
                    // needs at least nine entries. Mode 4 stores them at 32 and other modes at 22.
                    System.arraycopy(ruleFlags, 0, saveData, 32, 9);
                    menuSelection = 5;
                } else {
                    System.arraycopy(ruleFlags, 0, saveData, 22, 9);
                    changeScreen(17, 4);
                }

                syncRecordStore(true);
            } else if (isKeyPressed(Actor.KEY_UP)) {
                menuSelection = (menuSelection - 1 + 8) % 8;
            } else if (isKeyPressed(Actor.KEY_DOWN)) {
                // The + 8 is harmless here; this equals (menuSelection + 1) % 8.
                menuSelection = (menuSelection + 1 + 8) % 8;
            } else {
                modeA = 2105360;
                // With the confirm mask pressed, handleNavigation is skipped.
                if (!isKeyPressed(modeA)) {
                    handleNavigation();
                }
            }
        }

        if (pressedKeys != 0) {
            clearKeys();
        }
    }

    /**
     * Main and in-game menus, including the paged help screen.
     */
    private static void updateMainMenu() {
        drawFrame(false);
        int selectionOffset = 0;
        // When input is not accepted, node 27 is drawn instead and selectionOffset = 1 shifts every row down by
        // one, so menuSelection + selectionOffset still matches the full menu's action numbers.
        if (command == 24) {
            if (!acceptingInput) {
                runScriptNode(27, true);
                selectionOffset = 1;
            } else {
                runScriptNode(command, true);
            }
        } else {
            runScriptNode(command, true);
        }
        int n = 0;
        if (command == 28) {
            int helpStringIndex;
            if (gameMode < 8 || gameMode > 16) {
                n = 6;
                // Each help page uses two consecutive strings, shown at nodes 8 and 11, hence the
                // doubled selection. Page 3 (menuSelection 2) reads strings 297 and 298.
                helpStringIndex = 293 + (menuSelection << 1);
            } else if (gameMode == 8) {
                n = 1;
                helpStringIndex = 314;
            } else {
                n = 3;
                helpStringIndex = 305 + (menuSelection << 1);
            }
            showTextAt(strings[helpStringIndex], 28, 8, false);
            showTextAt(strings[helpStringIndex + 1], 28, 11, false);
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
        if (slideInActive) {
            clearKeys();
        }
        if (isKeyPressed(2105360)) {
            if (command == 24) {
                if (menuSelection == 0) {
                    screenState = 5;
                    lastClock = startTime;
                    slideInFrame = 50;
                } else if ((menuSelection + selectionOffset) == 1 && acceptingInput) {
                    shakeFrames = 0;
                    replayActive = true;
                    pauseAllowed = false;
                    replayPlayIndex = replayStartIndex = replayOldestIndex;
                    replayRecording = false;
                    showEndPrompt = true;
                    replayPaused = true;
                    savedClockRunning = clockRunning;
                    clockRunning = false;
                    screenState = 5;
                    acceptingInput = false;
                    bonusReady = false;
                } else if ((menuSelection + selectionOffset) == 7) {
                    changeScreen(3, 0);
                } else if ((menuSelection + selectionOffset) == 6) {
                    changeScreen(18, 0);
                } else if ((menuSelection + selectionOffset) == 2) {
                    changeScreen(44, 0);
                } else if ((menuSelection + selectionOffset) == 3) {
                    changeScreen(10, 0);
                    lineupFromPause = true;
                } else if ((menuSelection + selectionOffset) == 5) {
                    changeScreen(6, 0);
                } else if ((menuSelection + selectionOffset) == 4) {
                    changeScreen(28, 0);
                }
                GameEngine.play(15);
            } else if (command == 25) {
                if (menuSelection == 0) {
                    screenState = 5;
                    lastClock = startTime;
                    slideInFrame = 50;
                } else {
                    changeScreen(menuSelection == 4 ? 3 : menuSelection == 3 ? 18 : menuSelection == 2 ? 6 : 28, 0);
                }
                GameEngine.play(15);
            } else if (command == 18 && isKeyPressed(2097152)) {
                exitCountdown = 5;
                if (gameMode == 8 || gameMode == 16) {
                    unloadBoard = true;
                    loadMenuSprites = true;
                    bgBase = 32;
                    bgOffset = -1;
                    screenState = 8;
                } else {
                    unloadBoard = true;
                    loadMenuSprites = true;
                    bgBase = 32;
                    bgOffset = -1;
                    screenState = 8;
                    if (gameMode == 4) {
                    }
                    menuSelection = 0;
                }
                GameEngine.play(15);
            } else if (command == 3 && isKeyPressed(2097152)) {
                pauseLocked = false;
            } else if (command == 28 && isKeyPressed(2097152)) {
                // Advances the page and wraps after the last one.
                menuSelection = (menuSelection + 1) % n;
            }
            clearKeys();
            return;
        }
        if (isKeyPressed(1048576)) {
            if (command == 24 || command == 25) {
                screenState = 5;
                lastClock = startTime;
                slideInFrame = 50;
            } else {
                // Back from a submenu goes to menu 25 while gameMode is between 8 and 64,
                // otherwise to menu 24.
                changeScreen((gameMode >= 8 && gameMode <= 64) ? 25 : 24, 0);
            }
            return;
        }
        if (command == 28) {
            if (isKeyPressed(Actor.KEY_LEFT)) {
                // Adding n - 1 before the modulo steps back one page without going negative: with
                // 6 pages, page 0 goes to 5.
                menuSelection = (menuSelection + n - 1) % n;
                clearKeys();
                return;
            }
            if (isKeyPressed(Actor.KEY_RIGHT)) {
                menuSelection = (menuSelection + 1) % n;
                clearKeys();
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
        showTextAt(teamNames[userTeam * 3], 44, 24, false);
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
            GameEngine.play(15);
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
        if (lineupFromPause) {
            drawFrame(false);
        } else {
            drawBarNode(-1, 10, 0);
        }
        runScriptNode(10, true);
        menuCount = 10;
        // Six border frames per formation: the base frame, plus 1..5 for a selected slot among the
        // first five. Example: formation 2 with slot 3 selected gives 12 + 4 = 16.
        int n = 0 + formationA * 6;
        for (int i = 0; i < 10; ++i) {
            // The name key is the big-endian unsigned short at offset 12 + 2 × player index in
            // teamRosters[0].
            int key = readBEUnsignedShort(teamRosters[0], 12 + rosterOrder[i] * 2);
            originX = ((menuSelection == i || hoverIndex == i) ? -7 : 0);
            if (i < 5 && menuSelection == i) {
                n += i + 1;
            }
            drawSpriteNode(-1, 10, 5 + i, menuSelection == i || hoverIndex == i);
            if (hoverIndex == i) {
                colorOverride = 3;
            }
            showTextAt(playerNames[key], 10, 18 + i, i < 5);
            colorOverride = 0;
            // Unmarked slots show the player's icon from rosterCards; marked slots show icon 43
            // outside the first five or 44 inside them.
            drawSpriteNode((swappedSlots[i] == 0) ? (rosterCards[0][rosterOrder[i]][0] + 28) : ((i >= 5) ? 43 : 44), 10, 28 + i, false);
        }
        originX = 0;
        drawBorder(n, -1, 10, 4);
        for (int j = 0; j < 3; ++j) {
            drawSpriteNode(-1, 10, 15 + j, formationA == j);
            showTextAt(null, 10, 60 + j, false);
        }
        if (menuSelection >= 0) {
            for (int k = 0; k < 7; ++k) {
                byte b = rosterCards[0][rosterOrder[menuSelection]][5 + k];
                if (hoverIndex == -1) {
                    drawBarNode(-1, 10, 38 + k);
                    drawBarNode(b, 10, 45 + k);
                    showTextAt(String.valueOf(new StringBuffer().append("").append(b).toString()), 10, 70 + k, false);
                } else {
                    byte hoverStat = rosterCards[0][rosterOrder[hoverIndex]][5 + k];
                    showTextAt(String.valueOf(new StringBuffer().append("").append(hoverStat).toString()), 10, 85 + k, hoverStat > b);
                    showTextAt(String.valueOf(new StringBuffer().append("").append(b).toString()), 10, 70 + k, b > hoverStat);
                    drawBarNode(-1, 10, 78 + k);
                    int barValue;
                    if (hoverStat != b) {
                        int lowStat;
                        int highStat;
                        if (hoverStat < b) {
                            lowStat = hoverStat;
                            highStat = b;
                        } else {
                            lowStat = b;
                            highStat = hoverStat;
                        }
                        int statGap = highStat - lowStat;
                        int gapSign = (hoverStat - b > 0) ? 1 : -1;
                        // The bar value starts at 50 and moves toward the better side: 2 per point
                        // up to a gap of 10, then gap + 10 up to a gap of 30, then a fixed 40, so
                        // it stays within 10..90. Example: 60 against 75 is a gap of 15, giving 50
                        // + 25 = 75.
                        barValue = 50;
                        if (statGap <= 10) {
                            barValue += statGap * gapSign * 2;
                        } else if (statGap <= 30) {
                            barValue += (statGap - 10 + 20) * gapSign;
                        } else {
                            barValue += 40 * gapSign;
                        }
                    } else {
                        barValue = 50;
                    }
                    barColorOverride = 587294;
                    drawBarNode(barValue, 10, 78 + k);
                    barColorOverride = 0;
                }
            }
        }
        showTextAt(teamNames[userTeam * 3], 10, 67, false);
        showTextAt(null, 10, lineupFromPause ? 66 : 65, false);
        if (isKeyPressed(8208)) {
            if (menuSelection == -1) {
                screenState = 5;
                lastClock = startTime;
                GameEngine.play(15);
            } else if (hoverIndex == -1) {
                if (swappedSlots[menuSelection] == 0) {
                    hoverIndex = menuSelection;
                    GameEngine.play(15);
                }
            } else if (menuSelection == hoverIndex) {
                hoverIndex = -1;
            } else if (swappedSlots[menuSelection] == 0) {
                byte selectedSlot = (byte) menuSelection;
                byte heldSlot = (byte) hoverIndex;
                // Only swaps that involve the first five slots change anything; two slots outside
                // them just drop the held slot below.
                if (selectedSlot < 5 || heldSlot < 5) {
                    if (selectedSlot < 5 && heldSlot < 5) {
                        // Both slots in the first five: the two actors exchange slot numbers and
                        // the slot contents swap, so each actor stays with its player.
                        int selectedActorId = rosterPlayers[rosterOrder[menuSelection]].id;
                        int heldActorId = rosterPlayers[rosterOrder[hoverIndex]].id;
                        actors[selectedActorId].position = hoverIndex;
                        actors[heldActorId].position = menuSelection;
                        byte selectedPlayer = rosterOrder[menuSelection];
                        rosterOrder[menuSelection] = rosterOrder[hoverIndex];
                        rosterOrder[hoverIndex] = selectedPlayer;
                    } else {
                        // benchSlot is the slot outside the first five, lineupSlot the one inside
                        int benchSlot;
                        int lineupSlot;
                        if (selectedSlot < 5) {
                            benchSlot = hoverIndex;
                            lineupSlot = menuSelection;
                        } else {
                            lineupSlot = hoverIndex;
                            benchSlot = menuSelection;
                        }
                        // Here the swap goes through queueCommand(2, ...), and both slots are marked in
                        // swappedSlots; a marked slot can no longer be picked up, because confirm
                        // requires swappedSlots == 0.
                        if (lineupFromPause) {
                            queueCommand(2, lineupSlot, benchSlot);
                            if (selectedSlot != heldSlot) {
                                swappedSlots[benchSlot] = 1;
                                swappedSlots[lineupSlot] = 1;
                            }
                        } else {
                            // The incoming player takes over the outgoing player's actor. The
                            // outgoing entry keeps the actor's state and gets id 100, the
                            // actor is attached to the incoming entry, and only then are the slot
                            // contents swapped.
                            int outgoingActorId = rosterPlayers[rosterOrder[lineupSlot]].id;
                            rosterPlayers[rosterOrder[lineupSlot]].energy = actors[outgoingActorId].energy;
                            rosterPlayers[rosterOrder[lineupSlot]].id = 100;
                            rosterPlayers[rosterOrder[benchSlot]].id = outgoingActorId;
                            actors[outgoingActorId].attach(rosterOrder[benchSlot]);
                            byte playerAtSelection = rosterOrder[menuSelection];
                            rosterOrder[menuSelection] = rosterOrder[hoverIndex];
                            rosterOrder[hoverIndex] = playerAtSelection;
                        }
                    }
                }
                hoverIndex = -1;
                GameEngine.play(15);
            }
        } else if (lineupFromPause && isKeyPressed(1048576)) {
            changeScreen(24, 0);
        } else if (!lineupFromPause && isKeyPressed(2097152)) {
            screenState = 5;
            lastClock = startTime;
        } else if (isKeyPressed(Actor.KEY_LEFT)) {
            // Adding 2 modulo 3 steps back one formation without going negative.
            formationA = (formationA + 2) % 3;
        } else if (isKeyPressed(Actor.KEY_RIGHT)) {
            formationA = (formationA + 1) % 3;
        } else {
            if (isKeyPressed(Actor.KEY_DOWN)) {
                menuSelection = (menuSelection + 1 + menuCount) % menuCount;
                clearKeys();
            }
            if (isKeyPressed(Actor.KEY_UP)) {
                // From no selection (-1), up first moves to 0 so the wrap lands on the last slot;
                // down needs no such step, since -1 + 1 already gives 0.
                if (menuSelection == -1) {
                    menuSelection = 0;
                }
                menuSelection = (menuSelection - 1 + menuCount) % menuCount;
                clearKeys();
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
        if (!slideInActive) {
            showTextAt((saveData[2] == 1) ? null : strings[53], n, 3, false);
            showTextAt(soundEnabled ? null : strings[53], n, 11, false);
            showTextAt((saveData[5] == 1) ? null : strings[53], n, 13, false);
        }
        if (isKeyPressed(2105360) && cooldownTicks < 0) {
            if (menuSelection == 0) {
                saveData[2] = (byte) ((saveData[2] == 1) ? 0 : 1);
            } else if (menuSelection == 1) {
                soundEnabled = !soundEnabled;
                cooldownTicks = 10;
                if (!soundEnabled) {
                    GameEngine.stop();
                }
            } else if (menuSelection == 2) {
                saveData[5] = (byte) ((saveData[5] == 1) ? 0 : 1);
                cooldownTicks = 10;
                if (saveData[5] == 1) {
                    vibrateIfEnabled();
                }
            } else if (menuSelection == 3) {
                // The language value cycles through 0..6, and both string tables are reloaded so
                // the new texts show at once.
                saveData[6] = (byte) ((saveData[6] + 1) % 7);
                strings = loadStringTable("/0str.bin", 0);
                gameNames = loadStringTable("/IGP0.bin", 1);
            }
            if (menuSelection == 1) {
                GameEngine.play(15);
            }
        } else if (isKeyPressed(1048576)) {
            // Screen 6 is the in-game version and returns to menu 25 or 24; otherwise back goes to
            // screen 32. Settings are written to the record store on every exit.
            changeScreen((command == 6) ? ((gameMode >= 8 && gameMode <= 64) ? 25 : 24) : 32, 0);
            syncRecordStore(true);
        } else if (isKeyPressed(Actor.KEY_DOWN)) {
            // Navigation wraps over rows 0..2.
            menuSelection = (menuSelection + 1 + 3) % 3;
            clearKeys();
        }
        if (isKeyPressed(Actor.KEY_UP)) {
            menuSelection = (menuSelection - 1 + 3) % 3;
            clearKeys();
        }
    }

    /**
     * Result screen with both teams' statistics.
     */
    private static void updateResultScreen() {
        GameEngine.play((currentPeriod != 1) ? 7 : 8, true);
        runScriptNode(41, true);
        int n = userTeam;
        int secondTeam = opponentTeam;
        int firstCounterBase = 0;
        int secondCounterBase = 19;
        // flipped decides which team fills the first column; counters holds 19 entries per side,
        // starting at 0 and 19.
        if (!flipped) {
            n = opponentTeam;
            secondTeam = userTeam;
            firstCounterBase = 19;
            secondCounterBase = 0;
        }
        switch (currentPeriod) {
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
        drawSpriteNode(secondTeam, 41, 10, false);
        showTextAt(teamNames[n * 3 + 2], 41, 31, false);
        showTextAt(teamNames[secondTeam * 3 + 2], 41, 32, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[firstCounterBase + 0]).toString()), 41, 21, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[firstCounterBase + 4]).toString()), 41, 22, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[firstCounterBase + 7]).toString()), 41, 23, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[firstCounterBase + 8]).toString()), 41, 24, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[firstCounterBase + 9]).toString()), 41, 25, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[secondCounterBase + 0]).toString()), 41, 26, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[secondCounterBase + 4]).toString()), 41, 27, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[secondCounterBase + 7]).toString()), 41, 29, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[secondCounterBase + 8]).toString()), 41, 28, false);
        showTextAt(String.valueOf(new StringBuffer().append("").append(counters[secondCounterBase + 9]).toString()), 41, 30, false);
        int savedSlideInFrame = slideInFrame;
        // slideInFrame is lowered by 5 only for this check and then restored. The message box
        // therefore shows only while slideInFrame exceeds 5, and the stored value is left unchanged.
        slideInFrame -= 5;
        if (slideInFrame > 0) {
            drawBarNode(-1, 7, 0);
            if (!slideInActive) {
                pagedText = true;
                showTextAt(formatText(helpIndex), 7, 2, false);
                pagedText = false;
            }
        }
        slideInFrame = savedSlideInFrame;
        runScriptNode(7, false);
        if (isKeyPressed(2105360)) {
            if (pagedTextDone) {
                GameEngine.stop();
                if (currentPeriod == 1) {
                    changeScreen(14, 0);
                    for (int i = 0; i <= 9; ++i) {
                        actors[i].posX = -25600;
                    }
                    gameBall.posX = -25600;
                    // The random result is folded into 0 or 1 and used as the phase for all nine
                    // courtProps 45..53.
                    int effectPhase = MathUtil.randomInt(0, 2);
                    if (effectPhase == 0) {
                        effectPhase = 0;
                    } else {
                        effectPhase = 1;
                    }
                    for (int j = 0; j < 9; ++j) {
                        courtProps[j + 45].setAnimation(effectPhase, 0);
                    }
                    cameraX = 96;
                    cameraY = 0;
                } else {
                    beginTransition(2);
                    screenState = 5;
                }
                // The result is folded into 0 or 1 and stored as endScreenTrack, which the end screen
                // plays as its track.
                int chosenPhase = MathUtil.randomInt(0, 2);
                if (chosenPhase == 0) {
                    chosenPhase = 0;
                } else {
                    chosenPhase = 1;
                }
                endScreenTrack = chosenPhase;
            } else {
                // Without pagedTextDone, confirm only copies nextPageStart into pageStart.
                pageStart = nextPageStart;
            }
            GameEngine.play(15);
        }
    }

    /**
     * Replaces each "~N" marker in a string table entry with its value.
     */
    private static String formatText(int key) {
        String str = strings[key];
        int n = 0;
        int length = str.length();
        int firstTeam = userTeam;
        int secondTeam = opponentTeam;
        if (!flipped) {
            firstTeam = opponentTeam;
            secondTeam = userTeam;
        }
        while (n < length) {
            char char1;
            // A "~" must be followed by a character; one at the very end makes charAt throw
            // StringIndexOutOfBoundsException.
            if ((char1 = str.charAt(n)) == '~') {
                String replacement;
                int markerDigit;
                // Subtracting 48 maps '0'..'9' to 0..9; 4 to 6, 9 and any other character fall
                // through to findTeamIndex.
                if ((markerDigit = str.charAt(n + 1) - 48) == 0) {
                    replacement = teamNames[firstTeam * 3];
                } else if (markerDigit == 1) {
                    replacement = teamNames[secondTeam * 3];
                } else if (markerDigit == 2) {
                    replacement = playerNames[contestPlayer];
                } else if (markerDigit == 3) {
                    replacement = playerNames[rivalPlayer];
                } else if (markerDigit == 8) {
                    // Picks the top scorer from this side's 10 rows of 19 playerStats by their
                    // first column; on a tie the earlier row wins.
                    int side = flipped ? 0 : 1;
                    int firstRow = flipped ? 0 : 10;
                    int topScorer = 0;
                    short topScore = 0;
                    for (int row = firstRow; row < firstRow + 10; ++row) {
                        if (playerStats[row * 19 + 0] > topScore) {
                            topScorer = row - firstRow;
                            topScore = playerStats[row * 19 + 0];
                        }
                    }
                    replacement = playerNames[readBEUnsignedShort(teamRosters[side], 12 + topScorer * 2)];
                } else if (markerDigit == 7) {
                    int key2 = readBEUnsignedShort(saveData, 1550);
                    replacement = playerNames[key2];
                } else {
                    replacement = String.valueOf(new StringBuffer().append("").append(findTeamIndex()).toString());
                }
                String insertText = replacement;
                // The two-character marker is replaced, then the scan resumes one position
                // earlier, so the inserted text is scanned too and any "~" inside it is expanded
                // as well.
                str = new StringBuffer().append(str.substring(0, n)).append(insertText).append(str.substring(n + 2)).toString();
                --n;
                // Keeps length equal to the new string's length, e.g. a 7-character name raises it
                // by 5.
                length += insertText.length() - 2;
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
        GameEngine.play(endScreenTrack, true);
        drawFrame(false);
        releaseSelectKeys();
        drawBarNode(-1, 14, 8);
        showTextAt(null, 14, 9, false);
        if (isKeyPressed(2105360)) {
            screenState = 5;
            savedMode = gameMode;
            gameMode = 64;
            // Only when a bit in the upper 16 bits of the first actor's flags is set: its active
            // state is cached before dispatchCommand(0, 12).
            if ((actors[0].stateFlags & 0x7FFF0000) != 0x0) {
                possessionAttacksLeft = actors[0].attackLeft;
                dispatchCommand(0, 12);
            }
            setupGameMode();
            GameEngine.stop();
        }
    }

	/** Team and player selection menu. */
	private static void updateContestSelect() {
		// Without autoPlay the squad list always comes from team 31; with it, the team is taken
		// from saveData[42].
		byte team = autoPlay ? saveData[42] : (byte) 31;
		// Panel 12 is drawn underneath every sub-screen except 12, 38 and 39, which draw
		// themselves alone.
		if (command != 12 && command != 39 && command != 38) {
			runScriptNode(12, false);
		}
		runScriptNode(command, true);
		if (command == 13) {
			int firstPlayer = 0;
			int spare = 0;
			int[] seats;
			int labelIndex;
			byte rating;
			if (autoPlay) {
				seats = Actor.seatsA;
				menuCount = 10;
				firstPlayer = team * 10;
				labelIndex = gameMode == 16 ? 120 : 118;
				// Column 8 of a card is the rating shown in mode 16 and column 6 in the other
				// mode, so the preview rating follows gameMode.
				rating = rosterCards[0][menuSelection][gameMode == 16 ? 8 : 6];
			} else {
				byte[] card;
				int column;
				if (gameMode == 16) {
					menuCount = saveData[14] + 5;
					seats = Actor.seatsA;
					labelIndex = 120;
					card = rosterCards[0][menuSelection];
					column = 8;
				} else {
					// Unlocked players are saveData[15] + 5, capped at 10 because only ten rows
					// exist; the mode 16 count is not capped here.
					menuCount = saveData[15] + 5;
					if (menuCount > 10) {
						menuCount = 10;
					}
					seats = Actor.seatsB;
					labelIndex = 118;
					card = rosterCards[0][menuSelection];
					column = 6;
				}
				rating = card[column];
			}
			byte shownRating = rating;
			if (!slideInActive) {
				for (int slot = 0; slot < 10; slot++) {
					originX = menuSelection == slot ? -7 : 0;
					drawSpriteNode(-1, 13, 2 + slot, menuSelection == slot);
					int player = autoPlay ? firstPlayer + slot : seats[slot];
					// Rows at or beyond menuCount are still drawn, as "????", so the list
					// keeps ten rows.
					showTextAt(slot < menuCount ? playerNames[player] : "????", 13, 12 + slot, false);
					if (slot < menuCount) {
						drawSpriteNode(rosterCards[0][slot][0] + 28, 13, 23 + slot, false);
					}
				}
				originX = 0;
				showTextAt(strings[labelIndex], 13, 35, false);
				drawBarNode(shownRating, 13, 34);
				showTextAt(new StringBuffer().append("").append(shownRating).toString(), 13, 46, false);
				showTextAt(teamNames[(autoPlay ? (int) team : seats[menuSelection] / 10) * 3], 13, 40, false);
				previewActor.loadCard(rosterCards[0][menuSelection]);
				previewActor.palette = previewActor.basePalette;
				previewActor.spriteIndex = 0;
				previewActor.rosterIndex = menuSelection;
				sprites[previewActor.spriteIndex].drawAnimFrame(screenGraphics, previewActor.anim, previewActor.frame, 210, 170,
						previewActor.facing, 0, 0, previewActor.palette, previewActor.rosterIndex);
				previewActor.updateAnimation();
			}
		} else if (command == 39 && !slideInActive) {
			menuCount = saveData[14] + 1;
			if (menuCount > 5) {
				menuCount = 5;
			}
			for (int row = 0; row < 5; row++) {
				showTextAt(null, 39, 10 + row, row == menuSelection);
				int iconSet;
				int iconFrame;
				// Locked rows get frame 8. Among unlocked rows only the one equal to saveData[16]
				// gets frame 5; the others get no icon.
				if (row >= menuCount) {
					iconSet = 19;
					iconFrame = 8;
				} else {
					if (row != saveData[16]) {
						continue;
					}
					iconSet = 19;
					iconFrame = 5;
				}
				drawSpriteFrame(iconSet, iconFrame, tickCount, 160 + fontAscent / 2 + 5, drawY, 0, 0);
			}
		} else if (command == 38 && !slideInActive) {
			// Same layout as sub-screen 39, but with up to 8 rows and saveData[15] and
			// saveData[17].
			menuCount = saveData[15] + 1;
			if (menuCount > 8) {
				menuCount = 8;
			}
			for (int row = 0; row < 8; row++) {
				showTextAt(null, 38, 10 + row, row == menuSelection);
				int iconX = 160 + fontAscent / 2 + 5;
				int iconSet;
				int iconFrame;
				if (row >= menuCount) {
					iconSet = 19;
					iconFrame = 8;
				} else {
					if (row != saveData[17]) {
						continue;
					}
					iconSet = 19;
					iconFrame = 5;
				}
				drawSpriteFrame(iconSet, iconFrame, tickCount, iconX, drawY, 0, 0);
			}
		}
		if (isKeyPressed(2105360) && !slideInActive) {
			int confirmed = 0;
			if (command == 12) {
				int mode;
				if (menuSelection == 0) {
					mode = 8;
					gameMode = mode;
				} else if (menuSelection == 1) {
					mode = 16;
					gameMode = mode;
				}
				screenState = 19;
				stage = 0;
			} else if (command == 13) {
				if (gameMode == 16) {
					contestPlayer = autoPlay ? team * 10 + menuSelection : Actor.seatsA[menuSelection];
					if (autoPlay) {
						confirmed = 1;
						charIndex = difficulty == 0 ? 0 : difficulty == 1 ? 2 : 4;
					} else {
						changeScreen(39, 0);
					}
				} else {
					contestPlayer = autoPlay ? team * 10 + menuSelection : Actor.seatsB[menuSelection];
					if (autoPlay) {
						confirmed = 1;
						charIndex = difficulty == 0 ? 0 : difficulty == 1 ? 3 : 7;
					} else {
						changeScreen(38, 0);
					}
				}
			} else {
				charIndex = menuSelection;
				confirmed = 1;
			}
			if (confirmed != 0) {
				clearFocusActor();
				userTeam = team;
				opponentTeam = 30;
				subState = 0;
				stage = 0;
				byte[] data;
				int index;
				if (gameMode == 8) {
					changeScreen(29, 0);
					if (!autoPlay && saveData[17] == charIndex) {
						data = saveData;
						index = 17;
						data[index] = 100;
						syncRecordStore(true);
					}
				} else if (gameMode == 16) {
					int pick = MathUtil.randomInt(0, 2);
					// The opponent's lead card is one of the pair at seatsA[2 * charIndex]. If
					// it equals the player's own pick, the other entry of that pair is used so
					// both sides never share a card.
					rivalPlayer = Actor.seatsA[(charIndex << 1) + pick];
					if (rivalPlayer == contestPlayer) {
						rivalPlayer = Actor.seatsA[1 - pick + (charIndex << 1)];
					}
					changeScreen(saveData[10] == 0 ? 20 : 29, 0);
					if (!autoPlay && saveData[16] == charIndex) {
						data = saveData;
						index = 16;
						data[index] = 100;
						syncRecordStore(true);
					}
				}
			}
			GameEngine.play(15);
			return;
		}
		if (isKeyPressed(1048576)) {
			int target;
			if (command == 12) {
				target = 32;
				changeScreen(target, 0);
			} else if (command == 13) {
				clearFocusActor();
				if (autoPlay) {
					resetMenuState();
					menuSelection = 0;
				} else {
					target = 12;
					changeScreen(target, 0);
				}
			} else if (command == 39 || command == 38) {
				// With no preview actor, back leaves to state 19 instead of returning to the
				// player list.
				if (previewActor == null) {
					screenState = 19;
					stage = 0;
				} else {
					target = 13;
					changeScreen(target, 0);
				}
			}
			clearKeys();
			return;
		}
		handleNavigation();
	}

	/** Pre-match menu. */
	private static void updatePreMatch() {
		drawFrame(false);
		runScriptNode(1, true);
		if (isKeyPressed(2097152)) {
			initGameState();
			setupGameMode();
			screenState = 5;
			lastClock = startTime;
		} else {
			if (!isKeyPressed(1048576)) {
				return;
			}
			exitCountdown = 5;
			unloadBoard = true;
			loadMenuSprites = true;
			bgBase = 32;
			bgOffset = -1;
			screenState = 8;
			clearKeys();
		}
		GameEngine.play(15);
	}

	/** Draws the match statistics. */
	private static void drawMatchStats() {
		runScriptNode(8, true);
		layoutText(teamNames[userTeam * 3 + 2], 10, 32, 4096);
		layoutText(teamNames[opponentTeam * 3 + 2], 310, 193, 4128);
		int spare = 0;
		for (int row = 0; row <= 11; row++) {
			layoutText(strings[199 + row], 160, 47 + row * 12, 4112);
			int homeLeads = 0;
			// Only a strictly higher value is highlighted, so tied rows show both sides plain.
			if (counters[0 + row] > counters[19 + row]) {
				homeLeads = 1;
			}
			layoutText(new StringBuffer().append("").append(counters[0 + row]).toString(), 10, 47 + row * 12, 4096 + homeLeads);
			int awayLeads = 0;
			if (counters[19 + row] > counters[0 + row]) {
				awayLeads = 1;
			}
			layoutText(new StringBuffer().append("").append(counters[19 + row]).toString(), 310, 47 + row * 12, 4128 + awayLeads);
		}
		if (isKeyPressed(2105360)) {
			GameEngine.play(15);
			previewActor = new Actor(0, 10);
			// bestPlayerSlot 0..9 is a home slot and 10..19 an away slot; away players use the next
			// animation.
			previewActor.loadCard(rosterCards[bestPlayerSlot / 10][bestPlayerSlot % 10]);
			previewActor.palette = previewActor.basePalette + (bestPlayerSlot < 10 ? 0 : 1);
			previewActor.spriteIndex = 0;
			previewActor.rosterIndex = bestPlayerSlot % 10;
			changeScreen(5, 0);
		}
	}

	/** Adds to one of a player's stats, and to the same stat of the player's team. */
	static void addPlayerStat(int player, int stat, int amount) {
		if (player != -1) {
			// counters holds 19 stats per team, home at 0..18 and away at 19..37. playerStats holds
			// 19 stats per player, home slots 0..9 and away slots 10..19. Player -1 records
			// nothing.
			counters[stat + (actors[player].teamA ? 0 : 19)] += amount;
			playerStats[(actors[player].teamA ? actors[player].rosterIndex : actors[player].rosterIndex + 10) * 19 + stat] += amount;
		}
	}

	/** Best player screen. */
	private static void updateBestPlayer() {
		runScriptNode(5, command == 5);
		int teamIndex = opponentTeam;
		if (bestPlayerSlot < 10) {
			teamIndex = userTeam;
		}
		// The player id is the big-endian short stored at byte 12 + 2 * slot of that side's
		// teamRosters row.
		int playerId = readBEUnsignedShort(teamRosters[bestPlayerSlot / 10], 12 + bestPlayerSlot % 10 * 2);
		showTextAt(playerNames[playerId], 5, 19, false);
		drawSpriteNode(teamIndex, 5, 21, false);
		for (int stat = 0; stat <= 11; stat++) {
			showTextAt(new StringBuffer().append("").append(playerStats[bestPlayerSlot * 19 + stat]).toString(), 5, 22 + stat, false);
		}
		sprites[previewActor.spriteIndex].drawAnimFrame(screenGraphics, previewActor.anim, previewActor.frame, 190, 137,
				previewActor.facing, 0, 0, previewActor.palette, previewActor.rosterIndex);
		previewActor.updateAnimation();
		if (command == 46) {
			drawHint();
		}
		if (isKeyPressed(2105360)) {
			int leave = 1;
			if (command == 5) {
				// The count stops at 50. Reaching 1, 5, 10 or 30 grants a reward and keeps this
				// screen open with popup 46 instead of leaving.
				if (saveData[18] < 50) {
					saveData[18]++;
				}
				if (saveData[18] == 1 || saveData[18] == 5 || saveData[18] == 10 || saveData[18] == 30) {
					saveData[21]++;
					hintStep = saveData[21] + 50;
					leave = 0;
				}
				syncRecordStore(true);
			}
			if (leave != 0) {
				GameEngine.stop();
				if (gameMode == 4) {
					layoutSlots(1);
				} else {
					changeScreen(32, 0);
				}
				// The match arrays are released here; the next match recreates them.
				rosterCards = (byte[][][]) null;
				teamRosters = (byte[][]) null;
				counters = null;
				playerStats = null;
				clearFocusActor();
				return;
			}
			GameEngine.play(2, false);
			changeScreen(46, 0);
		}
	}

	/** Picks the winning side's best player. */
	private static int findBestPlayer() {
		for (int player = 0; player < 20; player++) {
			// For each of the 20 players, stat 2 becomes a percentage of stat 1, and stat 13 a
			// percentage of stat 12. The values are rewritten in place, so a second call would
			// rescale them again.
			toPercentage(player * 19 + 1, player * 19 + 2, false);
			toPercentage(player * 19 + 12, player * 19 + 13, false);
		}
		int spare = 0;
		short bestScore = 0;
		int winnerStart;
		// The winning side is home only when it leads strictly in stat 0; a tie selects the away
		// side.
		int candidate = winnerStart = counters[0] > counters[19] ? 0 : 10;
		for (int player = winnerStart; player < winnerStart + 10; player++) {
			if (playerStats[player * 19 + 0] > bestScore) {
				bestScore = playerStats[player * 19 + 0];
				candidate = player;
			}
		}
		int top = candidate;
		// If no other player scores above 0, the candidate stays on top, so runnerUp equals top
		// and top is returned.
		short secondScore = 0;
		for (int player = winnerStart; player < winnerStart + 10; player++) {
			if (player != top && playerStats[player * 19 + 0] > secondScore) {
				secondScore = playerStats[player * 19 + 0];
				candidate = player;
			}
		}
		int runnerUp = candidate;
		// A lead of more than 15 in stat 0 decides outright.
		if (playerStats[top * 19 + 0] > playerStats[runnerUp * 19 + 0] + 15) {
			return top;
		}
		int mainBalance = 0;
		int extraBalance = 0;
		for (int stat = 1; stat <= 10; stat++) {
			int compare = 0;
			int sign;
			if (playerStats[top * 19 + stat] > playerStats[runnerUp * 19 + stat]) {
				sign = 1;
				compare = sign;
			} else if (playerStats[top * 19 + stat] < playerStats[runnerUp * 19 + stat]) {
				sign = -1;
				compare = sign;
			}
			if (stat <= 6) {
				mainBalance += compare;
			} else {
				// Stats 1..6 vote in the main balance. Stats 7..9 favour the higher value and stat
				// 10 the lower one, and only break a main tie.
				extraBalance = stat <= 9 ? extraBalance + compare : extraBalance - compare;
			}
		}
		if (mainBalance > 0) {
			return top;
		}
		if (mainBalance < 0) {
			return runnerUp;
		}
		if (extraBalance > 0) {
			return top;
		}
		if (extraBalance < 0) {
			return runnerUp;
		}
		if (playerStats[top * 19 + 0] >= playerStats[runnerUp * 19 + 0]) {
			return top;
		}
		return runnerUp;
	}

	/** Turns a stat into a percentage of the total. */
	private static void toPercentage(int totalIndex, int valueIndex, boolean teamStats) {
		short[] target;
		int index;
		int scaled;
		short[] source;
		if (teamStats) {
			// A zero total leaves the value unchanged and avoids division by zero. Example: value
			// 7 of total 20 becomes 7 * 100 / 20 = 35, with integer truncation.
			if (counters[totalIndex] == 0) {
				return;
			}
			target = counters;
			index = valueIndex;
			scaled = counters[valueIndex] * 100;
			source = counters;
		} else {
			if (playerStats[totalIndex] == 0) {
				return;
			}
			target = playerStats;
			index = valueIndex;
			scaled = playerStats[valueIndex] * 100;
			source = playerStats;
		}
		target[index] = (short) (scaled / source[totalIndex]);
	}

	/** Match loading screen. */
	private static void updateMatchLoading() {
		runScriptNode(29, true);
		if (stage <= 25 + loadPadding) {
			drawBarNode(-1, 29, 4);
			// Progress is stateTimer as a percentage of 25 + loadPadding.
			drawBarNode(stage * 100 / (25 + loadPadding), 29, 7);
		} else if (tickCount % 8L < 5L) {
			showTextAt(null, 29, 8, false);
		}
		setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
		showTextAt(strings[helpIndex], 29, 6, false);
		if (stage > 25 + loadPadding) {
			// stateTimer is held one past full so the bar stays complete. The prompt blinks,
			// visible 5 ticks out of every 8.
			stage = 25 + loadPadding + 1;
			if (isKeyPressed(8208)) {
				if (gameMode <= 4) {
					changeScreen(10, -1);
				} else {
					screenState = 5;
				}
				stage = 0;
				clearKeys();
			}
		}
	}

	/** Loads the match resources step by step, one step per call. */
	public static void loadMatchStep() {
		if (screenState == 4 && !suspended) {
			if (stage == 0) {
				clearLayers();
			} else if (stage < 1 || stage > 1 + loadPadding) {
				if (stage == 1 + loadPadding + 1) {
					viewTop = 0;
					viewHeight = 213;
					// Rows are rounded up to whole 16-pixel tiles: (213 + 15) >> 4 = 14. The
					// buffer gets one spare row, (14 + 1) << 4 = 240 pixels, and is 336 wide, one
					// tile wider than the 320-pixel screen.
					viewRows = (short) (viewHeight + 16 - 1 >> 4);
					bufferHeight = viewRows + 1 << 4;
					backBuffer = Image.createImage(336, bufferHeight);
					backGraphics = backBuffer.getGraphics();
				} else if (stage == 1 + loadPadding + 2) {
					try {
						int value;
						if (gameMode == 32) {
							bankIndex = 2;
							value = 0;
							bankSlot = value;
						} else if (gameMode == 4 || gameMode == 2) {
							// A team number selects the stadium by tens and the palette by units.
							// Example: team 23 gives stadium 2 and palette 3, while team 31 gives
							// stadium 3, which falls back to 0, with palette 1. Mode 1 keeps the
							// previous choice.
							bankIndex = (flipped ? userTeam : opponentTeam) / 10;
							if (bankIndex >= 3) {
								bankIndex = 0;
							}
							bankSlot = (flipped ? userTeam : opponentTeam) % 10;
						} else if (gameMode != 1) {
							bankIndex = MathUtil.randomInt(0, 3);
							value = MathUtil.randomInt(0, 10);
							bankSlot = value;
						}
						// Stadium i reads its images from strings[1 + 2i] and strings[2 + 2i] and
						// its map from strings[7 + i].
						DataInputStream stream = openResource(strings[1 + bankIndex * 2]);
						byte[] buffer = new byte[46686];
						stream.read(buffer, 0, buffer.length);
						closeStream(stream);
						primaryTiles = loadPackedImage(buffer, 0);
					} catch (Exception ex) {}
				} else if (stage == 1 + loadPadding + 3) {
					try {
						DataInputStream stream = openResource(strings[2 + bankIndex * 2]);
						byte[] buffer = new byte[46686];
						stream.read(buffer, 0, buffer.length);
						closeStream(stream);
						secondaryTiles = loadPackedImage(buffer, bankSlot);
						// Needs primaryTiles from the previous step. The cached tile positions are
						// set to -1 so the first frame redraws every tile.
						spriteCols = primaryTiles.getWidth() / 16;
						maskCols = secondaryTiles.getWidth() / 16;
						tileLastCol = -1;
						tileFirstCol = -1;
						tileLastRow = -1;
						tileFirstRow = -1;
					} catch (Exception ex) {}
				} else if (stage == 1 + loadPadding + 4) {
					try {
						mapTiles = readResourceBytes(openResource(strings[7 + bankIndex]), 0);
						int spare = 0;
						// The map header is two big-endian shorts, columns then rows. The tile
						// data is moved to index 0, leaving the last four bytes with their old
						// values.
						columnCount = readBEUnsignedShort(mapTiles, 0);
						mapHeight = readBEUnsignedShort(mapTiles, 2);
						System.arraycopy(mapTiles, 4, mapTiles, 0, mapTiles.length - 4);
					} catch (Exception ex) {}
				} else if (stage >= 1 + loadPadding + 5 && stage <= 1 + loadPadding + 11) {
					loadLayers(1 + loadPadding + 5, stage, true);
				} else if (stage >= 1 + loadPadding + 12 && stage <= 1 + loadPadding + 20) {
					loadStageLayers(1 + loadPadding + 12, stage);
				} else if (stage == 1 + loadPadding + 21) {
					// This must follow the map step, because initGameState derives maxScrollX
					// from columnCount.
					initGameState();
					if (saveData[48] != seasonLengths[saveData[43]] / 2 || gameMode != 4) {
						if (saveData[42] == 30) {
							loadTeamRosters(userTeam, opponentTeam, false);
						} else {
							loadTeamRosters(userTeam, opponentTeam, false);
						}
					}
				} else if (stage == 1 + loadPadding + 22) {
					// The teams are set up from the card data loaded in the previous step.
					initActors();
					initCourtObjects();
				} else if (stage == 1 + loadPadding + 23) {
					// resetRound assigns graphics from rosterCards, so it must run after the cards
					// are loaded.
					resetRound();
					setupGameMode();
				}
			}
			clearKeys();
			stage++;
			return;
		}
	}

	/** Plays a music track. */
	private static void playMusicTrack(int track) {
		if (track == -1) {
			GameEngine.init();
			return;
		}
		GameEngine.load(track);
	}

	/**
	 * Copies the given team's record.
	 */
	private static byte[] copyTeamRecord(int unit) {
		byte[] copy = new byte[19];
		// teamTable holds 19 bytes per team, of which only the first 12 are copied into teamRosters.
		System.arraycopy(teamTable, unit * 19, copy, 0, 19);
		return copy;
	}

	/**
	 * Copies the given card's record.
	 */
	private static byte[] copyCardData(int card) {
		byte[] copy = new byte[14];
		// cardTable holds 14 bytes per card.
		System.arraycopy(cardTable, card * 14, copy, 0, 14);
		return copy;
	}

	/**
	 * Loads both teams and their players' cards.
	 */
	private static void loadTeamRosters(int unitA, int unitB, boolean skipScaling) {
		teamRosters = new byte[2][32];
		rosterCards = new byte[2][10][14];
		int spare = 0;
		if (unitA >= 0 && unitA <= 38) {
			System.arraycopy(copyTeamRecord(unitA), 0, teamRosters[0], 0, 12);
			for (int slot = 0; slot < 10; slot++) {
				// Outside autoPlay, modes 16 and 8 fill both sides from the player's seat list
				// instead of the team's own ten cards.
				int cardIndex = gameMode == 16 && !autoPlay ? Actor.seatsA[slot]
						: gameMode == 8 && !autoPlay ? Actor.seatsB[slot]
						: unitA * 10 + slot;
				rosterCards[0][slot] = copyCardData(cardIndex);
				writeShortBE(teamRosters[0], 12 + slot * 2, cardIndex);
			}
		}
		if (unitB >= 0 && unitB <= 38) {
			System.arraycopy(copyTeamRecord(unitB), 0, teamRosters[1], 0, 12);
			for (int slot = 0; slot < 10; slot++) {
				int cardIndex = gameMode == 16 && !autoPlay ? Actor.seatsA[slot]
						: gameMode == 8 && !autoPlay ? Actor.seatsB[slot]
						: unitB * 10 + slot;
				rosterCards[1][slot] = copyCardData(cardIndex);
				writeShortBE(teamRosters[1], 12 + slot * 2, cardIndex);
			}
			// These modes put the chosen lead cards in slot 0 and return before scaling. This
			// happens only when unitB is in the range 0..38.
			if (gameMode == 16) {
				rosterCards[0][0] = copyCardData(contestPlayer);
				rosterCards[1][0] = copyCardData(rivalPlayer);
				return;
			}
			if (gameMode == 8) {
				rosterCards[0][0] = copyCardData(contestPlayer);
				return;
			}
			if (!skipScaling) {
				for (int slot = 0; slot < 10; slot++) {
					for (int col = 5; col <= 12; col++) {
						// Away card columns 5..12 are scaled by a percentage and truncated.
						// Example: a table value of 90 turns 80 into 72.
						rosterCards[1][slot][col] = (byte) (rosterCards[1][slot][col]
								* Actor.scaleTable[difficulty] / 100);
					}
				}
			}
		}
	}

	/** Initialises the match data. */
	private static void initGameState() {
		cameraX = 96;
		cameraFollowsPlay = false;
		edgeMargin = true;
		maxScrollX = columnCount * 16 - 320;
		sprites[0].layer = 4;
		sprites[5].layer = 6;
		currentPeriod = -1;
		bestPlayerSlot = -1;
		shotMeterMode = 0;
		barValues = new int[2];
		barFull = new boolean[2];
		// counters is 2 teams × 19 stats, and playerStats is 20 players × 19 stats.
		counters = new short[38];
		playerStats = new short[380];
		if (gameMode == 2 || gameMode == 4 || gameMode == 1) {
			teamIntroPending = true;
			introActorIndex = flipped ? 0 : 5;
			teamIntroTimer = 24;
			introPanActive = false;
		}
		Actor.focusSeat = -1;
		Actor.seatSelected = -1;
		dialogVisible = false;
		messageQueue = new byte[45];
		swappedSlots = new byte[10];
		formationA = 0;
		formationIndexA = 3;
		homeFlags = 33;
		int variant = MathUtil.randomInt(0, 4);
		formationB = 0;
		formationIndexB = 3;
		awayFlags = 34;
		// Variants below 3 shift formation B by the variant and its index by three per step. Any
		// other variant keeps formation 0 and sets bit 4 of awayFlags.
		if (variant < 3) {
			formationB += variant;
			formationIndexB += 3 * variant;
		} else {
			awayFlags |= 4;
		}
		Actor.maxEnergy = Actor.energyTable[divisionIndex];
	}

	/** Resets the data for a new period. */
	private static void resetRound() {
		cameraY = 0;
		shakeFrames = 0;
		flashFrames = 0;
		transitionType = 0;
		activeRuleEvent = -1;
		actionState = -1;
		messageBarTick = -1;
		contestPanelTick = -1;
		formationIconTimer = -1;
		flashStep = -1;
		hintStep = -1;
		fadeLevel = 0;
		possessionAttacksLeft = true;
		scheduledCommands = new byte[45];
		Actor.lockSeat = 0;
		Actor.targetSeat = -1;
		MathUtil.selectedIndex = -1;
		Actor.seatTarget = -1;
		Actor.roundMode = 0;
		Actor.bonusPoints = 0;
		Actor.lastIndex = 0;
		Actor.dirty = false;
		Actor.hidden = false;
		bonusCount = 0;
		System.arraycopy(defaultOccupants, 0, slotOccupants, 0, 33);
		shotClockSeconds = 24;
		shotClockRunning = false;
		lastClock = startTime;
		clockRunning = false;
		countdown = 80;
		Actor.pendingRefresh = false;
		// currentPeriod starts at -1 in initGameState, so the first round is period 0. Periods 0..3
		// use the regular duration; later rounds stay at period 4 with roundDurations[4 +
		// divisionIndex].
		currentPeriod++;
		if (currentPeriod < 4) {
			deadlineMillis = roundDurations[divisionIndex];
			if (currentPeriod == 2) {
				barValues = new int[2];
				barFull = new boolean[2];
			}
		} else {
			currentPeriod = 4;
			deadlineMillis = roundDurations[4 + divisionIndex];
		}
		// The swap depends on flipped and on whether this is period 2 or 3.
		boolean swapSides = differs(flipped, currentPeriod == 2 || currentPeriod == 3);
		for (int slot = 0; slot < 10; slot++) {
			if (currentPeriod < 4) {
				// Actors 0..4 are home and 5..9 are away; each uses the first five cards of its
				// side.
				actors[slot].attackLeft = slot < 5 ? swapSides : !swapSides;
			} else {
				actors[slot].attackLeft = slot < 5 ? flipped : !flipped;
			}
			actors[slot].facing = actors[slot].attackLeft ? 0 : 1;
			actors[slot].setAnimation(0, actors[slot].facing);
			// Each period restores a tenth of maxEnergy, capped at maxEnergy. Example: a maxEnergy of 1000
			// gives +100.
			actors[slot].energy += Actor.maxEnergy / 10;
			if (actors[slot].energy > Actor.maxEnergy) {
				actors[slot].energy = Actor.maxEnergy;
			}
			actors[slot].speed = 100;
			actors[slot].loadCard(rosterCards[slot / 5][slot % 5]);
			actors[slot].laneTimer = 3500L;
			actors[slot].markTarget = -1;
		}
		replayRecording = false;
		replayOldestIndex = 0;
		replayWriteIndex = replayOldestIndex;
		resultBonus = 0;
		replayActive = false;
		replayPlayIndex = 0;
		acceptingInput = false;
		pauseAllowed = true;
	}

    /**
     * Actors 0..4 and rosterPlayers 0..9 form the player side (group 0), and the rest form group 1. slot
     * restarts at 0 for the second side. rosterOrder holds 0..19 in order.
     */
    private static void initActors() {
        rosterOrder = new byte[20];
        for (int i = 0; i < 20; i++) {
            rosterOrder[i] = (byte) i;
        }
        actors = new Actor[10];
        for (int i = 0; i < 10; i++) {
            actors[i] = new Actor(0, 0);
            int slot = i;
            if (i < 5) {
                actors[i].group = 0;
                actors[i].stateFlags = 4;
                actors[i].teamA = true;
            } else {
                actors[i].group = 1;
                actors[i].stateFlags = 262144;
                actors[i].teamA = false;
                slot -= 5;
            }
            actors[i].id = i;
            actors[i].radius = 128;
            actors[i].bounds = new int[]{-4096, -1536, 4096, 1536};
            actors[i].shapeKind = Actor.SHAPE_DEFAULT;
            actors[i].rosterIndex = slot;
            actors[i].rosterIndex = slot;
            // rosterCards needs two rows of at least five entries here. The rosterPlayers loop below needs
            // ten per row.
            actors[i].loadCard(rosterCards[i / 5][slot]);
            actors[i].position = slot;
            actors[i].spriteIndex = 0;
            actors[i].group += actors[i].skinRow;
            actors[i].range = new int[]{-25, 25};
        }
        rosterPlayers = new Actor[20];
        for (int i = 0; i < 20; i++) {
            rosterPlayers[i] = new Actor(0, 0);
            int slot = i;
            if (i < 10) {
                rosterPlayers[i].group = 0;
                rosterPlayers[i].stateFlags = 4;
                rosterPlayers[i].teamA = true;
                rosterPlayers[i].rosterIndex = i;
                // rosterPlayers 0..4 get ids 0..4 and rosterPlayers 5..9 all share id 100; the rival's
                // rosterPlayers 10..14 get ids 5..9 and rosterPlayers 15..19 all share id 200.
                rosterPlayers[i].id = i < 5 ? i : 100;
            } else {
                rosterPlayers[i].group = 1;
                rosterPlayers[i].stateFlags = 262144;
                rosterPlayers[i].teamA = false;
                slot -= 10;
                rosterPlayers[i].rosterIndex = i - 10;
                rosterPlayers[i].id = i < 15 ? i - 5 : 200;
            }
            rosterPlayers[i].radius = 128;
            rosterPlayers[i].shapeKind = Actor.SHAPE_DEFAULT;
            rosterPlayers[i].energy = 100;
            rosterPlayers[i].rosterIndex = slot;
            rosterPlayers[i].loadCard(rosterCards[i / 10][slot]);
            rosterPlayers[i].spriteIndex = 0;
            rosterPlayers[i].group += rosterPlayers[i].skinRow;
            // spriteIndex was set to 0 just above, so copyHeadCells copies into sprites[0]. It reads from
            // sprites[1], which is released right after this loop.
            copyHeadCells(rosterPlayers[i].teamA, rosterPlayers[i].spriteIndex, rosterPlayers[i].rosterIndex, rosterPlayers[i].headIndex, rosterPlayers[i].skinRow);
        }
        releaseLayer(1);
        sprites[0].reset();
    }

    /**
     * Must run after sprites[13] is loaded, because the half width below is measured from it.
     */
    private static void initCourtObjects() {
        gameBall = new Overlay(4, 0);
        gameBall.posX = 65536;
        gameBall.posY = 40832;
        gameBall.flags = 0;
        gameBall.posZ = 0;
        gameBall.holder = -1;
        gameBall.lastHolder = -1;
        gameBall.duration = 12;
        gameBall.bounds = new int[]{-768, -768, 768, 768};
        hoops = new MathUtil[2];
        hoops[0] = new MathUtil(5, 0);
        hoops[0].posX = Overlay.HOOP_LEFT_X;
        hoops[0].posY = Overlay.HOOP_Y;
        hoops[0].depth = 17408;
        hoops[0].facing = 1;
        hoops[0].id = 10;
        hoops[0].range = new int[]{-47, 47};
        hoops[1] = new MathUtil(5, 0);
        hoops[1].posX = Overlay.HOOP_RIGHT_X;
        hoops[1].posY = Overlay.HOOP_Y;
        hoops[1].depth = 17408;
        hoops[1].facing = 0;
        hoops[1].id = 11;
        hoops[1].range = new int[]{-47, 47};
        // In modes 8 and 16 under autoPlay, team code 30 is used. Otherwise flipped decides which
        // side's team is shown.
        int team = autoPlay && (gameMode == 8 || gameMode == 16) ? 30 : flipped ? userTeam : opponentTeam;
        // Sized for slots 12..53. Slots 0..11 stay null here.
        courtProps = new MathUtil[54];
        courtProps[12] = new MathUtil(13, team);
        courtProps[12].posX = 65536;
        courtProps[12].posY = 40832;
        // The range is half the measured width plus one. A measure of 100 gives -51..51.
        int halfWidth = (sprites[13].getFrameWidth(team) >> 1) + 1;
        courtProps[12].range = new int[]{-halfWidth, halfWidth};
        // Each team owns two consecutive frames, team << 1 for the left end (11264) and (team <<
        // 1) + 1 for the right end (119808).
        courtProps[13] = new MathUtil(15, team << 1);
        courtProps[13].posX = 11264;
        courtProps[13].posY = 40832;
        courtProps[13].range = new int[]{-58, 58};
        courtProps[14] = new MathUtil(15, (team << 1) + 1);
        courtProps[14].posX = 119808;
        courtProps[14].posY = 40832;
        courtProps[14].range = new int[]{-58, 58};
        for (int i = 0; i < 10; i++) {
            courtProps[i + 15] = new MathUtil(16, 0 + (i % 5));
            courtProps[i + 15].range = new int[]{-15, 15};
            // Positions carry 8 fraction bits. 131072 - x mirrors x about 65536, so 17152 becomes
            // 113920. Here the mirroring depends on both flipped and the half, unlike the markers
            // below.
            courtProps[i + 15].posX = differs(flipped, i >= 5) ? 131072 - frameCoords[(i % 5) << 1] : frameCoords[(i % 5) << 1];
            courtProps[i + 15].posY = frameCoords[((i % 5) << 1) + 1];
            courtProps[i + 15].group = i < 5 ? 0 : 1;
            courtProps[i + 25] = new MathUtil(17, 0);
            courtProps[i + 25].range = new int[]{-15, 15};
            // These markers are mirrored for i >= 5 only, whatever flipped is.
            courtProps[i + 25].posX = i >= 5 ? 131072 - flags[(i % 5) << 1] : flags[(i % 5) << 1];
            courtProps[i + 25].posY = flags[((i % 5) << 1) + 1];
        }
        for (int i = 0; i < 8; i++) {
            courtProps[i + 35] = new MathUtil(17, 0);
            courtProps[i + 35].range = new int[]{-15, 15};
            courtProps[i + 35].posX = i >= 4 ? 131072 - cellOffsets[(i % 4) << 1] : cellOffsets[(i % 4) << 1];
            courtProps[i + 35].posY = cellOffsets[((i % 4) << 1) + 1];
            if (i >= 4) {
                courtProps[i + 35].facing = 1;
            }
        }
        for (int i = 0; i < 9; i++) {
            courtProps[i + 45] = new MathUtil(2, 0);
            courtProps[i + 45].range = new int[]{-15, 15};
        }
        courtProps[43] = new MathUtil(17, 8);
        courtProps[43].range = new int[]{-15, 15};
        // Shift binds looser than minus, so this is (columnCount * 16 - 130) << 8. With
        // columnCount 16 that is 126 << 8 = 32256, the mirror of the fixed 33280 (130 << 8) at the
        // other end.
        courtProps[43].posX = flipped ? columnCount * 16 - 130 << 8 : 33280;
        courtProps[43].posY = 24064;
        courtProps[43].facing = flipped ? 0 : 1;
        courtProps[44] = new MathUtil(17, 8);
        courtProps[44].range = new int[]{-15, 15};
        courtProps[44].posX = flipped ? 33280 : columnCount * 16 - 130 << 8;
        courtProps[44].posY = 24064;
        courtProps[44].facing = flipped ? 1 : 0;
    }

    /**
     * Only the current stage's work is done, and collectGarbage always follows. Stages above 4 do
     * nothing else.
     */
    private static void runUnloadStep(boolean releaseBoard, boolean reloadMenu) {
        switch (stage) {
            case 0:
                Actor.inputEnabled = false;
                GameEngine.stop();
                GameEngine.stop();
                break;
            case 1:
                // Board data is dropped only when requested. Otherwise stage 1 does nothing.
                if (releaseBoard) {
                    releaseLayer(0);
                    rosterCards = (byte[][][]) null;
                    teamRosters = (byte[][]) null;
                    counters = null;
                    playerStats = null;
                }
                break;
            case 2:
                releaseLayer(4);
                releaseLayer(5);
                releaseLayer(6);
                releaseLayer(27);
                releaseLayer(7);
                releaseLayer(9);
                releaseLayer(11);
                releaseLayer(10);
                releaseLayer(12);
                releaseLayer(13);
                releaseLayer(14);
                releaseLayer(15);
                releaseLayer(16);
                releaseLayer(17);
                releaseLayer(21);
                releaseLayer(22);
                releaseLayer(2);
                bandPixels = null;
                backdrop = null;
                bufferInts = null;
                break;
            case 3:
                backBuffer = null;
                backGraphics = null;
                primaryTiles = null;
                secondaryTiles = null;
                actors = null;
                rosterPlayers = null;
                introSpotlight = null;
                gameBall = null;
                hoops = null;
                courtProps = null;
                contestProps = null;
                rosterOrder = null;
                swappedSlots = null;
                zoneCounts = (byte[][]) null;
                regionCounts = (byte[][]) null;
                scheduledCommands = null;
                messageQueue = null;
                barValues = null;
                barFull = null;
                mapTiles = null;
                break;
            case 4:
                // The old sprites[19] is disposed before its replacement is loaded.
                if (reloadMenu) {
                    releaseLayer(19);
                    sprites[25] = new Sprite(readResourceBytes(openResource(strings[47]), 0));
                    sprites[25].setFrame(0, 0, -1, -1, true);
                    sprites[19] = new Sprite(readResourceBytes(openResource(strings[48]), 0));
                    sprites[19].setFrame(0, 0, -1, -1, true);
                    sprites[28] = new Sprite(readResourceBytes(openResource(strings[45]), 0));
                    sprites[28].setFrame(0, 0, -1, -1, true);
                    sprites[13] = new Sprite(readResourceBytes(openResource(strings[26]), 0));
                    sprites[13].setFrame(0, 0, -1, true);
                    promoSprite = new Sprite(readResourceBytes(openResource("/IGP.bin"), 0));
                    promoSprite.setFrame(0, 0, -1, -1, true);
                }
                break;
            default:
                break;
        }
        collectGarbage();
    }

    private static void clearLayers() {
        // Keep only the cells of the two selected teams and cells 38..41
        for (int i = 0; i < sprites[19].cells.length; i++) {
            if ((gameMode == 32 ? i != savedUserTeam && i != savedOpponentTeam : i != userTeam && i != opponentTeam) && (i < 38 || i > 41)) {
                sprites[19].cells[i] = null;
            }
        }
        releaseLayer(28);
        releaseLayer(13);
        releaseLayer(28);
        releaseLayer(25);
        if (promoSprite != null) {
            promoSprite.dispose();
            promoSprite = null;
        }
    }

    /**
     * Each call runs one teardown stage. stage climbs from 0 to 6 and then restarts at 0.
     */
    private static void advanceStage() {
        runScriptNode(29, true);
        // Progress runs 0..100 across stages 0..6, so stage 3 draws 50. A negative stage counts as
        // 0.
        if (stage <= 6) {
            int progress = stage >= 0 ? stage : 0;
            drawBarNode(-1, 29, 4);
            drawBarNode((progress * 100) / 6, 29, 7);
        }
        runUnloadStep(unloadBoard, loadMenuSprites);
        int next = 0;
        // After stage 6, the pending screen is applied, with bgOffset taking priority over bgBase.
        // The one-shot unload and reload flags are then cleared and stage wraps to 0.
        if (stage >= 6) {
            if (bgOffset >= 0) {
                screenState = bgOffset;
            } else if (bgBase >= 0) {
                changeScreen(bgBase, 0);
            }
            unloadBoard = false;
            loadMenuSprites = false;
            bgBase = -1;
            bgOffset = -1;
        } else {
            next = stage + 1;
        }
        stage = next;
    }

    private static void setupGameMode() {
        barsActive = false;
        pauseAllowed = true;
        int i = 0;
        if (gameMode <= 4) {
            barsActive = true;
            if (teamIntroPending) {
                introSpotlight = new Actor(0, 0);
                introSpotlight.posX = lineupCoords[0];
                introSpotlight.posY = lineupCoords[1];
                introSpotlight.scale = 1536;
                int j = 0;
                while (i < 10) {
                    actors[i].setState(35);
                    // Unless flipped, the two halves swap targets: actor i < 5 takes entry i + 5,
                    // and i >= 5 takes entry i - 5.
                    actors[i].targetX = flipped ? lineupCoords[i << 1] : i < 5 ? lineupCoords[(i + 5) << 1] : lineupCoords[(i - 5) << 1];
                    actors[i].targetY = flipped ? lineupCoords[(i << 1) + 1] : i < 5 ? lineupCoords[((i + 5) << 1) + 1] : lineupCoords[((i - 5) << 1) + 1];
                    actors[i].posX = (flipped && i < 5) || (!flipped && i >= 5) ? 65536 - (MathUtil.randomInt(30, 150) << 8) : 65536 + (MathUtil.randomInt(30, 150) << 8);
                    // Rows are 60 units apart. For i % 5 == 3 this gives 55296 + (180 << 8) =
                    // 101376.
                    actors[i].posY = 55296 + (i % 5 * 60 << 8);
                    i++;
                }
                offscreenArrowActor = -1;
                // The buffer is filled with one constant word. The branch without a team intro and runUnloadStep
                // stage 2 drop it again.
                bufferInts = new int[10500];
                while (j < bufferInts.length) {
                    bufferInts[j] = 1358948721;
                    j++;
                }
                beginTransition(4);
                teamIntroPhase = 0;
                gameBall.posX = -25600;
                gameBall.flags = 0;
                cameraX = 45;
            } else {
                bufferInts = null;
                introSpotlight = null;
                cameraX = 96;
                while (i < 10) {
                    actors[i].setAnimation(0, actors[i].facing);
                    actors[i].setState(36);
                    actors[i].targetX = flipped ? jumpBallCoords[i << 1] : i < 5 ? jumpBallCoords[(i + 5) << 1] : jumpBallCoords[(i - 5) << 1];
                    actors[i].targetY = flipped ? jumpBallCoords[(i << 1) + 1] : i < 5 ? jumpBallCoords[((i + 5) << 1) + 1] : jumpBallCoords[((i - 5) << 1) + 1];
                    actors[i].posX = (flipped && i < 5) || (!flipped && i >= 5) ? 65536 - (MathUtil.randomInt(30, 150) << 8) : 65536 + (MathUtil.randomInt(30, 150) << 8);
                    actors[i].posY = 55296 + (i % 5 * 60 << 8);
                    actors[i].scriptState = 301;
                    i++;
                }
                gameBall.posX = -25600;
            }
            subState = 0;
            return;
        } else if (gameMode == 64) {
            barsActive = true;
            barValues = new int[2];
            barFull = new boolean[2];
            dispatchCommand(0, 10);
            return;
        } else if (gameMode == 8) {
            beginTransition(5);
            dispatchCommand(0, 0);
            for (int k = 0; k < 10; k++) {
                actors[k].setState(-1);
                // -128000 is -500 << 8, which parks the unused actors well outside the field.
                actors[k].posX = -128000;
                actors[k].posY = -128000;
            }
            actors[0].stateFlags = 2;
            actors[0].setState(32);
            actors[0].scriptState = 0;
            actors[0].posX = startCoords[0];
            actors[0].posY = startCoords[1];
            actors[0].hasBall = true;
            actors[0].setAnimation(0, actors[0].facing);
            gameBall.flags = 1;
            gameBall.holder = 0;
            gameBall.lastHolder = 0;
            contestProps = new MathUtil[5];
            for (int k = 0; k < 5; k++) {
                contestProps[k] = new MathUtil(4, 6);
                contestProps[k].posX = markerCoords[k << 1];
                contestProps[k].posY = markerCoords[(k << 1) + 1];
                contestProps[k].range = new int[]{-20, 20};
            }
            contestProps[0].facing = 1;
            contestProps[1].facing = 1;
            contestProps[2].facing = 1;
            courtProps[43].setAnimation(0, 0);
            courtProps[44].setAnimation(0, 0);
            updateCamera(true);
            Actor.timeLimit = 25;
            Actor.duelSpot = 0;
            // Milliseconds allowed: 55 s from charIndex 4 upward, 60 s below that.
            deadlineMillis = charIndex >= 4 ? 55000L : 60000L;
        } else if (gameMode == 16) {
            beginTransition(5);
            dispatchCommand(0, 0);
            Actor.duelSpot = 0;
            Actor.cycle = 0;
            Actor.slotFlags = new byte[16];
            Actor.score = 0;
            for (int k = 0; k < 10; k++) {
                actors[k].setState(-1);
                actors[k].posX = -128000;
                actors[k].posY = -128000;
            }
            actors[0].stateFlags = 2;
            actors[0].setState(33);
            actors[0].role = 1;
            actors[5].setState(33);
            actors[5].locked = true;
            actors[5].facing = 0;
            actors[5].role = 1;
            gameBall.flags = 1;
            int leader;
            // subState picks the leader. At 0, actor 5 leads. Otherwise actor 0 leads and
            // courtProps[12] is removed. This branch returns before subState is reset, so its value
            // carries over.
            if (subState == 0) {
                leader = 5;
                actors[0].scriptState = 113;
                actors[5].scriptState = 0;
            } else {
                leader = 0;
                actors[5].scriptState = 113;
                actors[0].scriptState = 114;
                courtProps[12] = null;
            }
            // duelSpot was just set to 0, so the leader starts on the first selectCoords pair.
            actors[leader].posX = selectCoords[Actor.duelSpot << 1];
            actors[leader].posY = selectCoords[(Actor.duelSpot << 1) + 1];
            actors[leader].hasBall = true;
            actors[leader].setAnimation(1, actors[leader].facing);
            gameBall.holder = leader;
            gameBall.lastHolder = leader;
            contestProps = new MathUtil[1];
            contestProps[0] = new MathUtil(22, MathUtil.randomInt(0, 2) == 0 ? 17 : 18);
            contestProps[0].posX = 101888;
            // Parsed as (anchorY[0] - 10) << 8, that is ten units less than anchorY[0], scaled by
            // 256 like every position here.
            contestProps[0].posY = anchorY[0] - 10 << 8;
            contestProps[0].range = new int[]{-20, 20};
            courtProps[43].setAnimation(0, 0);
            courtProps[44].setAnimation(0, 0);
            Actor.timeLimit = 5;
            Actor.firstTurn = false;
            difficulty = 0;
            updateCamera(true);
            return;
        } else if (gameMode != 32) {
            return;
        } else {
            while (i < 10) {
                actors[i].setState(-1);
                actors[i].posX = -128000;
                actors[i].posY = -128000;
                i++;
            }
            actors[0].stateFlags = 2;
            actors[0].setState(28);
            actors[5].setState(28);
            gameBall.posX = 65536;
            gameBall.flags = 16384;
            actors[0].posX = jumpBallCoords[0];
            actors[0].posY = jumpBallCoords[1];
            actors[5].posX = jumpBallCoords[10];
            actors[5].posY = jumpBallCoords[11];
            actors[1].posX = jumpBallCoords[2];
            actors[1].posY = jumpBallCoords[3];
            actors[6].posX = jumpBallCoords[12];
            actors[6].posY = jumpBallCoords[13];
        }
        subState = 0;
    }

    /**
     * Disposes only a loaded layer but always clears the slot, so releasing an empty slot just
     * leaves it null.
     */
    private static void releaseLayer(int layer) {
        if (sprites[layer] != null) {
            sprites[layer].dispose();
        }
        sprites[layer] = null;
    }

    /**
     * Each call does one loading step, chosen by current - first (0..5). Any other distance loads
     * nothing. Steps 2 and 5 rely on sprites[0] from step 0.
     */
    private static void loadLayers(int first, int current, boolean rebuild) {
        if (current - first == 0) {
            sprites[0] = new Sprite(readResourceBytes(openResource(strings[12]), 0));
            sprites[0].layer = 4;
            sprites[0].frame = 97;
            sprites[0].setFrame(0, 0, -2, -1, false);
        } else if (current - first == 1) {
            sprites[1] = new Sprite(readResourceBytes(openResource(strings[13]), 0));
            sprites[1].setFrame(0, 0, 5, -1, false);
        } else if (current - first == 2) {
            sprites[0].setFrame(1, 0, 5, 0);
            sprites[0].setFrame(1, 0, -2, 0, false);
        } else if (current - first == 3) {
            buildKitPalette(true, 0);
        } else if (current - first == 4) {
            applyOption(true, 0);
        } else if (current - first == 5) {
            if (rebuild) {
                buildKitPalette(false, 0);
            } else {
                sprites[0].setFrame(0, 97, 97, 0);
            }
            sprites[0].setFrame(0, 98, 98, 1);
        }
    }

    private static void loadTitleLayers() {
        sprites[3] = new Sprite(readResourceBytes(openResource(strings[17]), 0));
        sprites[3].setFrame(0, 0, 13, -1, true);
        sprites[2] = new Sprite(readResourceBytes(openResource(strings[16]), 0));
        sprites[2].layer = 2;
        // sprites[2] takes its frame count from sprites[3], which is released three lines below.
        sprites[2].frame = sprites[3].frame;
        sprites[2].setFrame(0, 0, -2, -1, false);
        sprites[2].setFrame(3, 0, -1, 0);
        releaseLayer(3);
        sprites[2].buildPaletteCell(strings[17], 1, 0, 0, 0);
        sprites[2].buildPaletteCell(strings[17], 2, 0, 0, 1);
        sprites[2].setFrame(1, 0, -2, 0, false);
    }

    /**
     * Same scheme with steps 0..8. In modes 8 and 16, step 7 loads only sprites[22].
     */
    private static void loadStageLayers(int first, int current) {
        if (current - first == 0) {
            sprites[4] = new Sprite(readResourceBytes(openResource(strings[18]), 0));
            sprites[4].setFrame(0, 0, -1, -1, true);
        } else if (current - first == 1) {
            sprites[5] = new Sprite(readResourceBytes(openResource(strings[19]), 0));
            sprites[5].setFrame(0, 0, -1, -1, true);
            sprites[5].setFrame(4, 6, 6, 7);
        } else if (current - first == 2) {
            sprites[27] = new Sprite(readResourceBytes(openResource(strings[36]), 0));
            sprites[27].setFrame(0, 0, -1, -1, true);
            sprites[7] = new Sprite(readResourceBytes(openResource(strings[21]), 0));
            sprites[7].setFrame(0, 0, -1, -1, true);
        } else if (current - first == 3) {
            sprites[9] = new Sprite(readResourceBytes(openResource(strings[22]), 0));
            sprites[9].buildPaletteRows(strings[22], 1);
            sprites[10] = new Sprite(readResourceBytes(openResource(strings[23]), 0));
            sprites[10].buildPaletteRows(strings[23], 1);
            sprites[11] = new Sprite(readResourceBytes(openResource(strings[24]), 0));
            sprites[11].buildPaletteRows(strings[24], 1);
        } else if (current - first == 4) {
            sprites[12] = new Sprite(readResourceBytes(openResource(strings[25]), 0));
            sprites[12].buildPaletteRows(strings[25], 1);
            // This is the same team choice as in initCourtObjects, made before the pair mapping
            // below.
            int team = autoPlay && (gameMode == 8 || gameMode == 16) ? 30 : flipped ? userTeam : opponentTeam;
            sprites[13] = new Sprite(readResourceBytes(openResource(strings[26]), 0));
            if (team >= 30) {
                // Team codes from 30 upward share one frame per pair: 30 and 31 map to 30, and 34
                // maps to 32.
                team = 30 + ((team - 30) >> 1);
            }
            sprites[13].setFrame(0, team, team, -1, true);
        } else if (current - first == 5) {
            sprites[14] = new Sprite(readResourceBytes(openResource(strings[27]), 0));
            sprites[14].setFrame(0, userTeam, userTeam, -1, false);
            sprites[14].setFrame(0, opponentTeam, opponentTeam, -1, true);
            sprites[15] = new Sprite(readResourceBytes(openResource(strings[28]), 0));
            sprites[15].setFrame(0, 0, -1, -1, true);
            sprites[16] = new Sprite(readResourceBytes(openResource(strings[29]), 0));
            sprites[16].layer = 2;
            // One frame per side. userTeam 3 unflipped gives 8 and opponentTeam 3 unflipped gives 7.
            // Flipping swaps which of the two is odd.
            sprites[16].setFrame(0, (userTeam << 1) + 1 + (flipped ? 0 : 1), 0, -1, -1, false);
            sprites[16].setFrame(1, (opponentTeam << 1) + 1 + (flipped ? 1 : 0), 0, -1, -1, true);
        } else if (current - first == 6) {
            sprites[17] = new Sprite(readResourceBytes(openResource(strings[30]), 0));
            sprites[17].setFrame(0, 0, -1, -1, true);
        } else if (current - first == 7) {
            if (gameMode == 8 || gameMode == 16) {
                sprites[22] = new Sprite(readResourceBytes(openResource(strings[34]), 0));
                sprites[22].setFrame(0, 0, -1, -1, true);
                return;
            }
            sprites[6] = new Sprite(readResourceBytes(openResource(strings[20]), 0));
            sprites[6].setFrame(0, 0, -1, -1, false);
            sprites[21] = new Sprite(readResourceBytes(openResource(strings[33]), 0));
            sprites[21].setFrame(0, 0, 4, true);
            // sprites[19] must already exist, and only its image is replaced here. runUnloadStep loads
            // it at stage 4 when reloadMenu is set.
            sprites[19].reloadSource(readResourceBytes(openResource(strings[48]), 0));
            sprites[19].setFrame(0, userTeam, userTeam, false);
            sprites[19].setFrame(0, opponentTeam, opponentTeam, true);
            sprites[21].offsets[3] = sprites[19].offsets[userTeam];
            sprites[21].argbSizes[6] = sprites[19].argbSizes[userTeam << 1];
            sprites[21].argbSizes[7] = sprites[19].argbSizes[(userTeam << 1) + 1];
            sprites[21].offsets[4] = sprites[19].offsets[opponentTeam];
            sprites[21].argbSizes[8] = sprites[19].argbSizes[opponentTeam << 1];
            sprites[21].argbSizes[9] = sprites[19].argbSizes[(opponentTeam << 1) + 1];
            // The offsets of sprites[19] are dropped once they are copied into sprites[21]. This
            // step cannot run again until sprites[19] is reloaded, because the copy above would
            // then read a null array.
            sprites[19].offsets = (int[][]) null;
        } else if (current - first == 8) {
            initBands();
            loadTitleLayers();
        }
    }

    /**
     * The two sides' frames have opposite parity. userTeam 4 unflipped gives 9 and opponentTeam 4
     * unflipped gives 8. flipped swaps them.
     */
    private static void buildKitPalette(boolean first, int layer) {
        int frame;
        if (first) {
            frame = !flipped ? (userTeam * 2) + 1 : userTeam * 2;
        } else {
            frame = flipped ? (opponentTeam * 2) + 1 : opponentTeam * 2;
        }
        sprites[layer].buildPaletteCell(layer == 0 ? strings[13] : strings[15], 1, frame, first ? 0 : 1, 0);
    }

    private static void applyOption(boolean first, int layer) {
        sprites[layer].buildPaletteCell(layer == 0 ? strings[13] : strings[15], 2, first ? 0 : 2, first ? 0 : 1, 1);
    }

    /**
     * Copies nine consecutive cells. The source starts at sourceRow * sprites[1].frame + 6 + 9 *
     * sourceIndex. The target starts at 6 + 9 * targetIndex, plus 97 for the non-player side, so
     * non-player targetIndex 2 fills cells 121..129.
     */
    private static void copyHeadCells(boolean player, int layer, int targetIndex, int sourceIndex, int sourceRow) {
        int side = !player ? 1 : 0;
        // The source row is set up only on first use, while its first cell is still null.
        if (sprites[1].cells[((sprites[1].frame * sourceRow) + 6) + (9 * sourceIndex)] == null) {
            sprites[1].setFrame(sourceRow, (9 * sourceIndex) + 6, ((9 * sourceIndex) + 6 + 9) - 1, -1, false);
        }
        sprites[layer].setFrame(1, (side * 97) + 6 + (9 * targetIndex), ((side * 97) + 6 + (9 * targetIndex) + 9) - 1, (sourceRow * sprites[1].frame) + 6 + (9 * sourceIndex));
    }

    private static void loadContestStep() {
        // With autoPlay the team comes from saved byte 42; otherwise team 31 is used.
        byte team = autoPlay ? saveData[42] : (byte) 31;
        runScriptNode(29, true);
        drawBarNode(-1, 29, 4);
        // The progress bar reaches 100 at stage 13. For example, stage 6 shows 46.
        drawBarNode(stage * 100 / 13, 29, 7);
        if (stage == 0) {
            flipped = true;
            loadTeamRosters(team, -1, false);
        } else if (stage >= 1 && stage <= 7) {
            loadLayers(1, stage, false);
        } else if (stage == 8) {
            int previewAnim = 197;
            if (gameMode == 16) {
                previewAnim = 196;
            }
            previewActor = new Actor(0, previewAnim);
            // One Actor is refilled for each of the 10 columns of row 0. Each placement reads its
            // values before the next loadCard.
            for (int col = 9; col >= 0; col--) {
                previewActor.loadCard(rosterCards[0][col]);
                previewActor.group = previewActor.skinRow;
                previewActor.spriteIndex = 0;
                previewActor.rosterIndex = col;
                previewActor.energy = 100;
                copyHeadCells(true, previewActor.spriteIndex, previewActor.rosterIndex, previewActor.headIndex, previewActor.skinRow);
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
                clearKeys();
                return;
            }
            clearKeys();
        }
        clearKeys();
        stage++;
    }

    private static void clearFocusActor() {
        previewActor = null;
        releaseLayer(0);
    }

    private static void drawFrame(boolean updateLogic) {
        // For any other transitionType value only the transition is drawn, and the pause marker is
        // skipped.
        if (transitionType == 0 || transitionType == 4) {
            if (fadeLevel > 0 && !replayActive) {
                updateShake();
                drawStripes(updateLogic);
            } else {
                updateShake();
                scrollTileView(cameraX + offsetX, cameraY + shakeOffsetY);
                paintScene();
            }
            setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
            if (gameMode == 8) {
                drawTimer();
            } else if (gameMode == 16 && !Actor.scoreMarkerMode && (Actor.phase == 0 || Actor.phase == 1 || Actor.phase == 4)) {
                contestProps[0].highlight = false;
                contestProps[0].draw(screenGraphics, updateLogic);
            }
            int index = replayWriteIndex * 5;
            int index2 = replayPlayIndex * 5;
            // Each saved entry packs the low byte and high byte of a hoop's state into one short
            if (!replayActive) {
                // frame must stay within 0..255; a larger frame would spill into the anim
                // bits. Frame 3 of set 2 is stored as 2 << 8 | 3 = 515.
                effectReplay[index + 0] = (short) (hoops[0].frame | (hoops[0].anim << 8));
                // The second hoop's records start at 650. With a stride of 5, replayWriteIndex values
                // 0..129 keep the first hoop's records below that offset.
                effectReplay[650 + index + 0] = (short) (hoops[1].frame | (hoops[1].anim << 8));
            } else {
                // While replaying saved frames, logic updates are turned off so the actors and
                // hoops below do not advance.
                updateLogic = false;
                hoops[0].frame = effectReplay[index2 + 0] & 255;
                hoops[1].frame = effectReplay[650 + index2 + 0] & 255;
                // The & 255 masks undo sign extension when anim is 128 or more and the stored
                // short is negative.
                hoops[0].anim = (effectReplay[index2 + 0] >> 8) & 255;
                hoops[1].anim = (effectReplay[650 + index2 + 0] >> 8) & 255;
            }
            sortOrder();
            if (gameMode < 8 && !replayActive) {
                drawScoreBoard();
            }
            gameBall.drawBase(screenGraphics);
            // Entries below 10 are actors, 10 and 11 are the two hoops, and anything higher is
            // the ball.
            for (int i = 0; i < drawOrder.length; i++) {
                if (drawOrder[i] < 10) {
                    actors[drawOrder[i]].draw(screenGraphics, updateLogic);
                } else if (drawOrder[i] < 12) {
                    hoops[drawOrder[i] - 10].draw(screenGraphics, updateLogic);
                } else {
                    gameBall.draw(screenGraphics, updateLogic);
                }
            }
            if (screenState != 41 && !replayActive) {
                if (actors[activeEntity].stateFlags == 2 || actors[activeEntity].stateFlags == 131072) {
                    int x = MathUtil.toScreenX(actors[activeEntity].posX);
                    int y = MathUtil.toScreenY(actors[activeEntity].posY);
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
                        if (shotMeterMode == 3 && actors[activeEntity].engaged) {
                            if (meterBlinkTimer % 2 == 0) {
                                drawSpriteFrame(27, meterAnim, meterFill, x, y - 69, 0, 0);
                            }
                            // A result is taken once, when key 256 is not held. It is 1 if
                            // meterFill lies strictly between the two table values for this sprite,
                            // otherwise 2. meterAnim must be at least 15.
                            if (!isKeyHeld(256) && meterResult == 0) {
                                meterResult =
                                    (meterFill > meterWindowLow[meterAnim - 15] && meterFill < meterWindowHigh[meterAnim - 15]) ?
                                    1 : 2;
                                // The 4 ticks of meterBlinkTimer make the marker above blink, since it
                                // is drawn only on even counts.
                                meterBlinkTimer = 4;
                            }
                            if (updateLogic && meterBlinkTimer > 0) {
                                meterBlinkTimer--;
                            }
                        }
                    }
                }
                if (offscreenArrowActor != -1 && !actors[offscreenArrowActor].isVisible()) {
                    int x2 = MathUtil.toScreenX(actors[offscreenArrowActor].posX);
                    int y2 = MathUtil.toScreenY(actors[offscreenArrowActor].posY);
                    if (x2 > 320) {
                        drawSpriteFrame(27, 4, animTime, 320, y2 - 20, 0, 1);
                    } else if (x2 < 0) {
                        drawSpriteFrame(27, 4, animTime, 0, y2 - 20, 0, 0);
                    }
                }
            }
            if (shakeFrames >= 0) {
                // This fills the strip the horizontal offset exposes: offsetX = 12 covers x
                // 308..320, and offsetX = -12 covers x 0..12.
                fillAndOutlineRect(0, -1, offsetX < 0 ? 0 : 320 - offsetX, 0, offsetX < 0 ? -offsetX : offsetX, 213);
                // The same rule applies vertically for shakeOffsetY, within the 213-pixel-high play
                // area.
                fillAndOutlineRect(0, -1, 0, shakeOffsetY < 0 ? 0 : 213 - shakeOffsetY, 320, shakeOffsetY < 0 ? -shakeOffsetY : shakeOffsetY);
            }
            if (gameMode < 8 && !replayActive) {
                drawScoreBoard();
            } else if (gameMode == 16) {
                drawMenuOverlay();
            } else if (gameMode == 8 && actors[0].scriptState == 100) {
                drawSpriteFrame(12, (saveData[6] * 16) + 15, actors[0].scriptTimer, 160, 106, 0, 0);
            }
            if (updateLogic && !replayActive) {
                updateAnimations();
                updateShotMeter();
                // Inside this branch transitionType is 0 or 4, so the transition overlay is drawn only
                // at 4.
                if (transitionType != 0 && transitionType == 4) {
                    renderTransition();
                }
                drawStageText();
            }
        } else {
            setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
            renderTransition();
            return;
        }
        if (updateLogic && pauseAllowed) {
            drawSpriteFrame(27, 23, animTime, 9, 205, 0, 0);
        }
    }

    private static void drawScoreBoard() {
        int leftScoreIndex = 0;
        int rightScoreIndex = 19;
        int leftLogo = userTeam;
        int rightLogo = opponentTeam;
        // Away side swaps which scores and logos appear on the left and right.
        if (!actors[0].teamA) {
            leftScoreIndex = 19;
            rightScoreIndex = 0;
            leftLogo = opponentTeam;
            rightLogo = userTeam;
        }
        setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
        sprites[6].drawFrame(screenGraphics, 0, 160, 0, 0, 0, 0, 0, -1);
        sprites[19].drawFrame(screenGraphics, leftLogo, 79, 2, 0, 0, 0, 0, -1);
        sprites[19].drawFrame(screenGraphics, rightLogo, 220, 2, 0, 0, 0, 0, -1);
        layoutText(new StringBuffer().append("").append(counters[leftScoreIndex]).toString(), 130, 4, 8224);
        layoutText(new StringBuffer().append("").append(counters[rightScoreIndex]).toString(), 193, 4, 8192);
        int currentMinutes = getTimeUnit(0);
        int currentSeconds = getTimeUnit(1);
        StringBuffer minutesText;
        String minutesPrefix;
        // Minutes and seconds are zero-padded to two digits, so 7 shows "07". clockText ends up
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
        clockText = new StringBuffer().append(timerString).append(":").toString();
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
        clockText = new StringBuffer().append(clockText).append(secondsOnly).toString();
        layoutText(new StringBuffer().append("").append(shotClockSeconds).toString(), 163, 4, 12320);
        // Only currentPeriod values 0..3 are shown as numbers, one-based; anything else shows a
        // fixed string.
        if (currentPeriod < 0 || currentPeriod >= 4) {
            layoutText(strings[369], 144, 14, 4128);
        } else {
            layoutText(new StringBuffer().append("").append(currentPeriod + 1).toString(), 144, 14, 12320);
        }
        drawBars(0);
    }

    private static void drawMenuOverlay() {
        boolean showScrollUp = false;
        boolean showScrollDown = false;
        boolean drawPanel = false;
        int listRow = 5;
        int rowOffset = 0;
        if (actors[0].scriptState != 113) {
            sprites[22].drawFrame(screenGraphics, 28, 10, 130, 0, 0, 0, 0, -1);
            int scrollFrame = 29;
            if (Actor.panelHeight >= 30) {
                // Once the panel is at least 30 pixels tall, the scroll frame alternates between
                // 30 and 31 on each tick.
                scrollFrame = (animTime % 2L) == 0 ? 30 : 31;
            }
            // The clip shows only the top panelHeight pixels above y = 130.
            setClipRect(screenGraphics, 0, 130 - Actor.panelHeight, 320, Actor.panelHeight);
            sprites[22].drawFrame(screenGraphics, scrollFrame, 10, 130, 0, 0, 0, 0, -1);
            setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
            sprites[22].drawFrame(screenGraphics, 32, 10, 130, 0, 0, 0, 0, -1);
            if (actors[0].scriptState == 115) {
                runScriptNode(37, false);
                drawSpriteNode(-1, 37, 3, difficulty == 0);
                showTextAt(null, 37, 6, false);
                drawSpriteNode(-1, 37, 4, difficulty == 1);
                showTextAt(null, 37, 7, false);
                drawSpriteNode(-1, 37, 5, difficulty == 2);
                showTextAt(null, 37, 8, false);
                showTextAt(null, 37, 2, false);
                showTextAt(null, 37, 9, false);
            } else if (actors[0].scriptState == 116) {
                drawBarNode(-1, 26, 2);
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
        if (actors[listRow].state == 33 && (actors[listRow].scriptState == 114 || actors[listRow].scriptState == 109 || actors[listRow].scriptState == 110)) {
            int topRow = sprites[22].getFrameCount(3 + rowOffset);
            int listHeight = sprites[22].getFrameCount(6 + rowOffset);
            boolean listVisible = drawPanel ? true : false;
            // scriptTimer runs through the intro frames, then a 20-tick blink switching every 2
            // ticks, then the list frames, and finally the bars.
            if (actors[listRow].scriptTimer < topRow) {
                drawBorder(3 + rowOffset, actors[listRow].scriptTimer, 42, listVisible ? 1 : 0);
            } else if (actors[listRow].scriptTimer < topRow + 20) {
                drawBorder((actors[listRow].scriptTimer % 4 < 2 ? 5 : 4) + rowOffset, 0, 42, listVisible ? 1 : 0);
                showScrollUp = drawPanel;
                showScrollDown = !drawPanel;
            } else if (actors[listRow].scriptTimer < topRow + 20 + listHeight) {
                drawBorder(6 + rowOffset, actors[listRow].scriptTimer - topRow - 20, 42, listVisible ? 1 : 0);
            } else if (!drawPanel) {
                // The two bars, each 26 pixels tall, letterbox the 213-pixel screen.
                fillAndOutlineRect(0, -1, 0, 0, 320, 26);
                fillAndOutlineRect(0, -1, 0, 187, 320, 26);
            }
        } else if (!drawPanel && (actors[5].state != 33 || actors[5].scriptState != 111)) {
            fillAndOutlineRect(0, -1, 0, 0, 320, 26);
            fillAndOutlineRect(0, -1, 0, 187, 320, 26);
        }
        if (showScrollUp) {
            showTextAt(new StringBuffer().append("").append(Actor.scores[0]).toString(), 42, 4, false);
            showTextAt(playerNames[contestPlayer], 42, 2, false);
        }
        if (showScrollDown) {
            showTextAt(new StringBuffer().append("").append(Actor.scores[1]).toString(), 42, 5, false);
            showTextAt(playerNames[rivalPlayer], 42, 3, false);
        }
        if (drawPanel && contestPanelTick == -1 && (actionState == -1 || actionState == 7 || actionState == 8) && actors[0].state == 33 && actors[0].scriptState != 110 && actors[0].scriptState != 116 && (actors[0].scriptState != 112 || actors[0].scriptTimer != 60)) {
            drawBorder(-1, -1, 42, 6);
            showTextAt(playerNames[contestPlayer], 42, 7, false);
            showTextAt(playerNames[rivalPlayer], 42, 8, false);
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
        showTextAt(new StringBuffer().append("").append(playerNames[contestPlayer]).toString(), 43, 2, false);
        showTextAt(new StringBuffer().append("").append(counters[0]).append("/").append(Actor.goalTargets[charIndex]).toString(), 43, 3, false);
        // Milliseconds are truncated to whole seconds, so 45999 shows 45.
        int timeMillis = (int) deadlineMillis;
        int timeSec = timeMillis / 1000;
        layoutText(new StringBuffer().append("").append(timeSec).toString(), 22, 16, 16);
    }

    // Stores a command triple in the first free slot of the command queue
    private static void queueCommand(int command, int first, int second) {
        int playerIndex;
        // This scan has no bound, so callers must leave at least one slot with a zero command
        // byte, or indexing runs past the end of the queue. A command value of 0 would make the
        // stored slot look free again.
        for (playerIndex = 0; messageQueue[3 * playerIndex + 0] != 0; playerIndex++) {
        }
        messageQueue[3 * playerIndex + 0] = (byte) command;
        messageQueue[3 * playerIndex + 1] = (byte) first;
        messageQueue[3 * playerIndex + 2] = (byte) second;
    }

    private static void applyQueuedSwaps() {
        swappedSlots = new byte[10];
        // This walks 15 slots of 3 bytes, so messageQueue must hold at least 45 bytes.
        for (int index = 0; index < 5 * 3; index++) {
            if (messageQueue[3 * index + 0] == 2) {
                byte fromPos = messageQueue[3 * index + 1];
                byte toPos = messageQueue[3 * index + 2];
                // The actor index is read before the roster entry is emptied with marker 100, because
                // the actor must move to the destination entry.
                int tmp = rosterPlayers[rosterOrder[fromPos]].id;
                rosterPlayers[rosterOrder[fromPos]].energy = actors[tmp].energy;
                rosterPlayers[rosterOrder[fromPos]].id = 100;
                rosterPlayers[rosterOrder[toPos]].id = tmp;
                actors[tmp].attach(rosterOrder[toPos]);
                // tmp is reused to swap the two rosterOrder entries, keeping slot-to-roster-entry
                // mapping in step with the move.
                tmp = rosterOrder[fromPos];
                rosterOrder[fromPos] = rosterOrder[toPos];
                rosterOrder[toPos] = (byte) tmp;
                // The slot is marked 4 rather than cleared to 0. The swap is then not repeated,
                // and queueCommand does not reuse the slot.
                messageQueue[3 * index + 0] = 4;
            }
        }
    }

    private static int findCommandIndex(int command) {
        for (int i = 0; i < 5 * 3; i++) {
            if (messageQueue[3 * i + 0] == command) {
                // This returns the slot number; the command's bytes start at 3 times it. It
                // returns -1 when no slot holds the command.
                return i;
            }
        }
        return -1;
    }

    private static void updateAnimations() {
        if (formationIconTimer >= 0) {
            // The value runs 0..24, or 800..824 for the blink variant; any other non-negative
            // value stops the effect by setting -1. It is drawn on 5 of every 8 frames.
            if ((formationIconTimer <= '\030' || formationIconTimer >= 800)
                    && (formationIconTimer <= 824)) {
                if (formationIconTimer % 8 < 5) {
                    int i = 18;
                    int j = formationIndexA / 3 - 1;
                    int l = 24;
                    if (formationIconTimer >= 800) {
                        j = formationA % 3;
                        l = 27;
                    }
                    drawSpriteFrame(i, j + l, tickCount, 298, 173, 0,
                            0);
                }
                formationIconTimer++;
            } else
                formationIconTimer = -1;
        }
        if (activeRuleEvent >= 0) {
            // A running rule-event animation (activeRuleEvent >= 0) cancels any pending action state except 7 and 8.
            if (actionState != 7 && actionState != 8)
                actionState = -1;
            drawSpriteFrame(11, activeRuleEvent + 10 * saveData[6], holdTicks, 160,
                    106, 0, 0);
            holdTicks++;
            if (holdTicks >= sprites[11].getFrameCount(activeRuleEvent + 10 * saveData[6])) {
                if (activeRuleEvent == 10) {
                    if (gameMode <= 4)
                        beginTransition(1);
                    else if (gameMode == 8) {
                        actors[0].setState(32);
                        actors[0].scriptState = 104;
                        resetPagedText();
                    }
                } else if ((activeRuleEvent >= 4 && activeRuleEvent <= 6 || activeRuleEvent == 0)
                        && (counters[14
                                + currentPeriod
                                + (actors[offenderSlot].teamA ? 0 : 19)] >= (currentPeriod < 4 ? 5
                                : 4) || activeRuleEvent == 4)) {
                    beginTransition(3);
                    if (activeRuleEvent == 0)
                        freeThrowShooter = actors[offenderSlot].teamA ? 5 : 0;
                } else {
                    dispatchCommand(offenderSlot, 3);
                }
                holdTicks = 0;
                activeRuleEvent = -1;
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
                            // The integer half of the season length is compared, and the count is
                            // incremented after saving, so this branch runs once per count value.
                            if (saveData[48] == seasonLengths[saveData[43]] / 2) {
                                // -1 marks the winning cell as not yet chosen. Once picked it is
                                // reused on later frames.
                                if (bestPlayerSlot == -1) {
                                    toPercentage(1, 2, true);
                                    toPercentage(12, 13, true);
                                    toPercentage(20, 21, true);
                                    toPercentage(31, 32, true);
                                    bestPlayerSlot = findBestPlayer();
                                }
                                int seed = bestPlayerSlot;
                                // Both scores and the winner's id are stored as big-endian shorts.
                                // A tie takes the id from teamRosters[1], because the test is strict.
                                writeShortBE(saveData, 1658, counters[0]);
                                writeShortBE(saveData, 1660, counters[19]);
                                if (counters[0] > counters[19])
                                    writeShortBE(saveData, 1662, readBEUnsignedShort(teamRosters[0],
                                            12 + seed * 2));
                                else
                                    writeShortBE(saveData, 1662, readBEUnsignedShort(teamRosters[1],
                                            12 + seed * 2));
                                saveData[48]++;
                                syncRecordStore(true);
                            } else {
                                playSeasonRound(true);
                                loadTeamRosters(userTeam, opponentTeam, false);
                            }
                        } else if (gameMode == 16 || gameMode == 8) {
                            if (!autoPlay && actionState == 8)
                                changeScreen(1, 0);
                            else
                                changeScreen(12, 0);
                        } else {
                            screenState = 9;
                            if (bestPlayerSlot == -1) {
                                toPercentage(1, 2, true);
                                toPercentage(12, 13, true);
                                toPercentage(20, 21, true);
                                toPercentage(31, 32, true);
                                bestPlayerSlot = findBestPlayer();
                            }
                            // Forced to 0 so it no longer reads as unset.
                            if (bestPlayerSlot == -1)
                                bestPlayerSlot = 0;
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
            int alarmSeconds = shotClockSeconds;

            if (i == 0 && k <= 15) {
                fillAndOutlineRect(0, -1, 6, 182, 32, 21);
                // effectTimer holds the last value shown, so frame 12 flashes on the first frame
                // of each new value. Later frames show two digits, e.g. 12 gives frames 16 and 17.
                if (k != effectTimer) {
                    sprite.drawFrame(screenGraphics, 12, 26, 187, 0, 0, 0,
                            0, -1);
                    effectTimer = k;
                } else {
                    sprite.drawFrame(screenGraphics, 15 + k / 10, 11, 187, 0,
                            0, 0, 0, -1);
                    sprite.drawFrame(screenGraphics, 15 + k % 10, 25, 187, 0, 0,
                            0, 0, -1);
                }
            } else if (alarmSeconds <= 8 && ruleFlags[2] == 0) {
                fillAndOutlineRect(0, -1, 14, 182, 32, 21);
                if (alarmSeconds != effectTimer) {
                    sprite.drawFrame(screenGraphics, 12, 14, 4, 0, 0, 0, 0,
                            -1);
                    effectTimer = alarmSeconds;
                } else {
                    sprite.drawFrame(screenGraphics, 15 + alarmSeconds % 10, 14, 4, 0, 0,
                            0, 0, -1);
                }
            }
        }
        // Stays true unless a type-4 message is being shown this frame.
        clearedFlag = true;
        if (gameMode < 8) {
            if (messageBarTick >= 0) {
                // Queued type-4 messages are shown before type-1 messages.
                int l = findCommandIndex(4);
                if (l == -1)
                    l = findCommandIndex(1);
                int messageType = 0;
                int slideX = 0;
                int messageAnimFrames = sprites[18].getFrameCount(18);
                int emptyAnimFrames = sprites[18].getFrameCount(19);
                if (l == -1) {
                    drawSpriteFrame(18, 19, messageBarTick, 160, 190, 0,
                            0);
                    messageBarTick++;
                    if (messageBarTick >= emptyAnimFrames)
                        messageBarTick = -1;
                } else {
                    messageType = messageQueue[l * 3 + 0];
                    clearedFlag = messageType != 4;
                    // Slide-in x offset: ticks 4..8 take barOffsets[0..4] (272 down to 110), and
                    // later ticks hold at 110. Before tick 4 the offset is 0 and no text is drawn.
                    if (messageBarTick >= 4 && messageBarTick <= 8)
                        slideX = barOffsets[messageBarTick - 4];
                    else if (messageBarTick > 8)
                        slideX = barOffsets[4];
                    drawSpriteFrame(18, 18, messageBarTick, 160, 190, 0,
                            0);
                    // At the end the message type is zeroed to consume it. The timer restarts at
                    // 0, not -1, so the next queued message is looked up on the next frame.
                    if (messageBarTick >= messageAnimFrames) {
                        slideX = 0;
                        messageBarTick = 0;
                        messageQueue[l * 3 + 0] = 0;
                    } else {
                        messageBarTick++;
                    }
                }
                if (slideX != 0)
                    if (messageType == 1) {
                        // flipped swaps which team and which counter block (0 or 19) appear on the
                        // left.
                        int leftTeam = flipped ? userTeam : opponentTeam;
                        int rightTeam = flipped ? opponentTeam : userTeam;
                        int leftCounterBase = flipped ? 0 : 19;
                        int rightCounterBase = flipped ? 19 : 0;
                        int advanceX = 0;
                        layoutText(teamNames[leftTeam * 3 + 1], slideX + advanceX, 198,
                                4098);
                        advanceX += fontAscent;
                        drawSpriteFrame(18, 20, tickCount, slideX + advanceX + 20,
                                198, 0, 0);
                        layoutText((new StringBuffer())
                                .append("").append(
                                        counters[leftCounterBase]).toString(), slideX
                                + advanceX + 20, 198, 4114);
                        advanceX += 40;
                        layoutText(teamNames[rightTeam * 3 + 1], slideX + advanceX, 198,
                                4098);
                        advanceX += fontAscent;
                        drawSpriteFrame(18, 20, tickCount, slideX + advanceX + 20,
                                198, 0, 0);
                        layoutText((new StringBuffer())
                                .append("").append(
                                        counters[rightCounterBase]).toString(), slideX
                                + advanceX + 20, 198, 4114);
                        advanceX += 50;
                        layoutText(
                                strings[365 + currentPeriod],
                                slideX + advanceX,
                                198,
                                4098);
                        advanceX += fontAscent;
                        drawSpriteFrame(18, 21, tickCount, slideX + advanceX + 40,
                                198, 0, 0);
                        layoutText(clockText, slideX + advanceX + 40, 198, 4114);
                    } else if (messageType == 4) {
                        // Bytes 1 and 2 of the entry index rosterOrder, whose values select 2-byte
                        // ids in teamRosters[0] starting at offset 12.
                        byte byte0 = rosterOrder[messageQueue[l * 3 + 1]];
                        byte byte1 = rosterOrder[messageQueue[l * 3 + 2]];
                        drawSpriteFrame(18, 22, tickCount, slideX, 198, 0, 0);
                        drawSpriteFrame(18, 23, tickCount, slideX + 200, 198,
                                0, 0);
                        layoutText(
                                playerNames[readBEUnsignedShort(teamRosters[0],
                                        12 + byte0 * 2)],
                                slideX + 20,
                                198,
                                4098);
                        layoutText(
                                playerNames[readBEUnsignedShort(teamRosters[0],
                                        12 + byte1 * 2)],
                                slideX + 180,
                                198,
                                4130);
                    }
            } else if (actors[activeEntity].stateFlags == 2 || actors[activeEntity].stateFlags == 0x20000) {
                sprites[24].drawAnimFrame(screenGraphics, 1, 0, 245, 202, 0, 0,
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
                sprites[24].drawAnimFrame(screenGraphics, 2, 0,
                        245, 202, 0, 0, 0, 0, -1);
                // Restores the 320x213 play-area clip.
                setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
                int nameKey = readBEUnsignedShort(teamRosters[0], 12 + actors[activeEntity].rosterIndex * 2);
                layoutText(playerNames[nameKey], 287, 199, 4112);
            }
        }
        if (contestPanelTick >= 0 && actionState == -1 && subState == 0) {
            // Values from 1000 up play the closing sequence 15, counting from 1000. Lower values
            // play the opening sequence 13 and then reveal fields in steps: 15, 20, 25 and 30
            // frames.
            if (contestPanelTick >= 1000) {
                if (contestPanelTick - 1000 >= sprites[22].getFrameCount(15))
                    contestPanelTick = -1;
                else {
                    drawBorder(15, contestPanelTick - 1000, 40, 0);
                    contestPanelTick++;
                }
            } else {
                if (contestPanelTick >= sprites[22].getFrameCount(13)) {
                    drawBorder(14, 0, 40, 0);
                    runScriptNode(40, false);
                    showTextAt(actors[0].scriptState != 113 ? playerNames[contestPlayer]
                            : playerNames[rivalPlayer], 40, 7,
                            false);
                    if (contestPanelTick >= 30)
                        if (Actor.level >= 10) {
                            sprites[20].drawFrame(screenGraphics, 15 + Actor.level
                                    / 10, 280, 192, 0, 0, 0, 0, 0);
                            sprites[20].drawFrame(screenGraphics, 15 + Actor.level
                                    % 10, 297, 192, 0, 0, 0, 0, 0);
                        } else {
                            sprites[20].drawFrame(screenGraphics, 15 + Actor.level
                                    % 10, 281, 192, 0, 0, 0, 0, 0);
                        }
                    if (contestPanelTick >= 15)
                        showTextAt(
                                (new StringBuffer())
                                        .append(Actor.stats[12]
                                                + Actor.stats[15]).append("")
                                        .toString(),
                                40,
                                1,
                                false);
                    if (contestPanelTick >= 20)
                        showTextAt(
                                (new StringBuffer())
                                        .append(Actor.stats[13]).append("")
                                        .toString(),
                                40,
                                4,
                                false);
                    if (contestPanelTick >= 25)
                        showTextAt(
                                (new StringBuffer())
                                        .append(Actor.stats[14]).append("")
                                        .toString(),
                                40,
                                6,
                                false);
                } else {
                    drawBorder(13, contestPanelTick, 40, 0);
                }
                contestPanelTick++;
            }
        }
        if (flashStep >= 0) {
            // Steps 0..99 play animation 27; from 100 animation 28 plays, with frames counted from
            // 100. Both copies are drawn, at x 30 and x 290.
            int flashAnim = flashStep < 100 ? 27 : 28;
            int flashFrameBase = flashStep < 100 ? 0 : 100;
            drawSpriteFrame(5, flashAnim, flashStep - flashFrameBase, 30, 106, 0, 0);
            drawSpriteFrame(5, flashAnim, flashStep - flashFrameBase, 290, 106, 0, 0);
            flashStep++;
            if (flashStep - flashFrameBase >= sprites[5].getFrameCount(flashAnim))
                flashStep = -1;
        }
        drawHint();
    }

    private static void drawHint() {
        if (hintStep >= 0) {
            runScriptNode(46, true);
            if (!slideInActive) {
                String i = strings[321];
                int j = 322;
                // Ranges: below 10 uses the default name and text 323; 10..20 uses
                // nameIdsA[hintStep - 6]; 21..29 uses text 324; 30..40 uses nameIdsB[hintStep -
                // 26]; 41..60 uses teamNames[(hintStep - 21) * 3 + 2], e.g. 51 gives teamNames[92];
                // above 60 uses text 322.
                if (hintStep < 10) {
                    j = 323;
                } else if (hintStep <= 20) {
                    i = playerNames[Actor.nameIdsA[(hintStep - 11) + 5]];
                    j = 323;
                } else if (hintStep < 30) {
                    j = 324;
                } else if (hintStep <= 40) {
                    i = playerNames[Actor.nameIdsB[(hintStep - 31) + 5]];
                    j = 324;
                } else if (hintStep <= 60)
                    i = teamNames[(hintStep - 51 + 30) * 3 + 2];
                showTextAt(strings[316], 46, 4, false);
                showTextAt(i, 46, 3, false);
                showTextAt(strings[j], 46, 2, false);
            }
        }
    }

    /**
     * -1 always clears. States 7 and 8 cannot be replaced except by -1. While activeRuleEvent is 10,
     * only 7 or 8 is accepted.
     */
    public static void setState(int i) {
        if (i == -1)
            actionState = i;
        else if (actionState != 7 && actionState != 8) {
            if (activeRuleEvent == 10 && i != 7 && i != 8)
                return;
            actionState = i;
            holdTicks = 0;
        }
    }

    private static void drawBars(int xShift) {
        int j = 0;
        int otherSide = 1;
        // The player's own bar is whichever side actors[0] is on. Both bars are then drawn with
        // frames picked by side and fullness.
        if (!actors[0].teamA) {
            j = 1;
            otherSide = 0;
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
        k = (barValues[otherSide] * 20) / 100;
        if (barFull[otherSide]) {
            if (tickCount % 3L == 0L)
                adjustBar(otherSide == 0, -1);
            setClipRect(screenGraphics, 0, 22 - k, 320, k);
            drawSpriteFrame(6, 2, tickCount, 160 - xShift, 0,
                    0, 0);
        } else {
            setClipRect(screenGraphics, 0, 22 - k, 320, k);
            drawSpriteFrame(6, 0, tickCount, 160 - xShift, 0, 0,
                    0);
        }
        setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
    }

    // Filling or emptying a side's bar notifies that side's five actors.
    static void adjustBar(boolean firstSide, int delta) {
        // Positive deltas apply whenever bars are active in screen state 5, but draining needs
        // clockRunning. Side 0 owns actors 0 to 4 and side 1 owns actors 5 to 9.
        if (barsActive && screenState == 5 && (clockRunning || delta >= 0)) {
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

    static void setShotMeterMode(int mode) {
        shotMeterMode = mode;
        meterResult = 0;
        meterFill = 0;
        bonusCount = 0;
        meterBlinkTimer = 0;
        if (shotMeterMode == 0) {
            Actor.shotMeterActive = false;
            return;
        }
        if (shotMeterMode == 3) {
            if (gameMode != 64) {
                // meterAnim - 15 indexes meterWindowHigh in updateShotMeter, so the sprite ids chosen here
                // must stay from 15 upward.
                meterAnim = Actor.shotMeterType == 1 && powerFlag ? 15 : 17;
                return;
            }
            meterAnim = 21;
        } else {
            meterAnim = 15 + meterAnimOffset;
        }
    }

    private static void updateShotMeter() {
        if (shotMeterMode == 1 || shotMeterMode == 2) {
            if (!isKeyHeld(256) && meterResult == 0) {
                if (meterFill > 0)
                    meterFill--;
                // The step back runs before the test, so success needs the released value to be
                // strictly between 6 and the limit for this sprite. Anything else fails and sets
                // fadeLevel 3.
                if (meterFill > 6 && meterFill < meterWindowHigh[meterAnim - 15]) {
                    meterResult = 1;
                } else {
                    fadeLevel = 3;
                    meterResult = 2;
                }
                meterBlinkTimer = 4;
            }
            // After a result, meterBlinkTimer counts down from 4 and the sprite shows only on even
            // values, which makes it blink.
            if (meterBlinkTimer % 2 == 0) {
                drawSpriteFrame(27, meterAnim, meterFill, 160
                        + (possessionAttacksLeft ? 1 : -1) * 60,
                        53, 0, 0);
            }
            if (isKeyHeld(256)) {
                if (meterResult == 0)
                    meterFill++;
                // Holding past 15 forces a failure and caps the value at 15.
                if (meterFill >= 16) {
                    fadeLevel = 3;
                    meterResult = 2;
                    meterBlinkTimer = 4;
                    meterFill = 15;
                }
            }
            if (meterBlinkTimer > 0)
                meterBlinkTimer--;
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
            // A menuSelection other than 0 or 1 gets mode 16 and keeps userTeam and opponentTeam.
            gameMode = menuSelection == 0 ? 32 : 16;
            if (menuSelection == 0) {
                gameMode = 32;
                userTeam = 0;
                opponentTeam = 1;
            } else if (menuSelection == 1) {
                gameMode = 16;
                subState = 12;
                contestPlayer = Actor.nameIdsB[0];
                userTeam = 31;
                opponentTeam = 30;
            }
            changeScreen(29, 0);
            return;
        }
        handleNavigation();
    }

    private static void updateTutorialOffer() {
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
                // Snapshots the mode, userTeam, opponentTeam and flip so they can be restored later.
                savedUserTeam = userTeam;
                savedOpponentTeam = opponentTeam;
                savedMode = gameMode;
                savedFlip = flipped;
                if (gameMode != 16) {
                    gameMode = 32;
                    userTeam = 0;
                    opponentTeam = 1;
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
        slideInFrame = 0;
        subState = state;
        confirmed = false;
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
            actors[slot].controllable = true;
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
                actors[i].controllable = true;
            gameBall.controllable = true;
        }
        if (enableSlot) {
            actors[slot].controllable = true;
            // The idle animation is 1 when the actor has the ball and 0 otherwise.
            actors[slot].setAnimation(actors[slot].hasBall ? 1 : 0, actors[slot].facing);
        }
        if (enableOthers) {
            for (int i = 0; i <= 9; i++) {
                if (i != slot) {
                    actors[i].controllable = true;
                    actors[i].setAnimation(actors[i].hasBall ? 1 : 0, actors[i].facing);
                }
            }
        }
    }

    private static void freezeAll() {
        confirmed = true;
        for (int i = 0; i <= 9; i++)
            actors[i].controllable = false;
        gameBall.controllable = false;
        // 14 is the action state that survives the mode checks in updateAnimations. setState
        // ignores it while state 7 or 8 is active or activeRuleEvent is 10.
        setState(14);
    }

	/**
	 * Tutorial state machine keyed on subState. Each branch either sets advance, which calls
	 * freezeAll, or moves on with setSubState once the actors named there are idle or at their
	 * targets.
	 */
	private static void updateTutorial()
	{
		clockRunning = false;
		boolean advance = false;
		if(subState == 0)
		{
			if(gameBall.inputState != 0)
			{
				dialogVisible = true;
				setSubState(1, 0);
			}
		} 
		else if(subState == 1)
		{
			if(!confirmed && isKeyPressed(8208))
			{
				advance = true;
			} 
			else if(confirmed && actors[1].state == 0 && actors[1].idle)
			{
				setSubState(2, 1);
			}
		} 
		else if(subState == 2)
		{
			actors[1].controllable = false;
			if(!confirmed)
			{
				if(actors[1].posX > 65536)
				{
					advance = true;
				}
			} 
			else
			{
				setSubState(3, 1);
			}
		} 
		else if(subState == 3)
		{
			if(!confirmed && isKeyPressed(8208))
			{
				advance = true;
			} 
			else if(confirmed && actors[0].state == 0 && actors[0].idle)
			{
				setSubState(4, 0);
			}
		} 
		else if(subState == 4)
		{
			if(!confirmed && gameBall.hasFlag(36))
			{
				advance = true;
				dialogVisible = false;
			} 
			else if(confirmed && actors[5].state == 0 && actors[5].idle && actors[5].posX < 53152)
			{
				dialogVisible = true;
				setSubState(5, 5);
			}
		}
		else if(subState == 5)
		{
			if(!confirmed && actors[0].anim == 155)
			{
				actors[0].markTarget = -1;
				confirmed = true;
			}

			if(confirmed)
			{
				setSubState(6, 0);
			}
		} 
		else if(subState == 6)
		{
			if(!confirmed)
			{
				if(isKeyPressed(8208))
				{
					actors[0].controllable = false;
				}

				if(actors[0].idle)
				{
					advance = true;
					dialogVisible = false;
				}
			} 
			else if(confirmed)
			{
				if(actors[0].idle && actors[0].state == 0)
				{
					actors[0].setState(19);
					actors[0].targetX = 107332;
					actors[0].targetY = 38912;
					actors[0].atTarget = false;
				} 
				else if(actors[0].state == 19 && actors[0].atTarget)
				{
					dialogVisible = true;
					setSubState(7, 0);
					actors[0].setState(0);
				}
			}
		} 
		else if(subState == 7)
		{
			if(!confirmed && isKeyHeld(256))
			{
				actors[0].controllable = false;
				gameBall.controllable = false;
			}

			if(gameBall.isFinished())
			{
				confirmed = true;
				dialogVisible = false;
			}

			if(confirmed)
			{
				if(gameBall.hasFlag(4096))
				{
					actors[5].controllable = false;
					actors[6].controllable = false;
				}

				if(actors[6].posX < 65536)
				{
					actors[6].controllable = true;
					actors[6].setAnimation(0, actors[6].facing);
				}

				if((actors[5].posX < 53152) && actors[5].idle && actors[5].state == 0)
				{
					actors[5].controllable = true;
					actors[6].controllable = true;
					actors[5].setAnimation(1, actors[5].facing);
					actors[6].setAnimation(0, actors[6].facing);
					actors[0].markTarget = -1;
					Actor.holdPlayers = true;
					if(actors[0].anim == 155)
					{
						dialogVisible = true;
						setSubState(9, 0);
					}
				}
			}
		} 
		else if(subState == 9)
		{
			if(!confirmed)
			{
				actors[5].aiMode = 1;
				if(isKeyPressed(8208))
				{
					actors[0].controllable = false;
					actors[5].controllable = false;
					gameBall.controllable = false;
					confirmed = true;
					dialogVisible = false;
				}
			} 
			else if(actors[0].idle && actors[0].state == 0)
			{
				actors[1].controllable = false;
				actors[5].controllable = true;
				actors[5].setAnimation(0, actors[5].facing);
				actors[0].setState(19);
				actors[0].targetX = 85660;
				actors[0].targetY = 34504;
				actors[0].atTarget = false;
				actors[1].setState(19);
				actors[1].targetX = 111202;
				actors[1].targetY = 38346;
				actors[1].atTarget = false;
			} 
			else if(actors[0].atTarget && actors[1].atTarget)
			{
				dialogVisible = true;
				setSubState(10, 0);
			}
		} 
		else if(subState == 10)
		{
			// The key press counts only while Actor.timingFrame is 5-6 or 14-15.
			if(!confirmed && isKeyPressed(8208) && ((Actor.timingFrame >= 5 && Actor.timingFrame <= 6) || (Actor.timingFrame >= 14 && Actor.timingFrame <= 15)))
			{
				confirmed = true;
				actors[0].controllable = false;
				Actor.eventFlags |= 1;
				actors[0].forcePass();
			}

			if(actors[1].state == 15)
			{
				actors[1].controllable = false;
			}

			if(confirmed && gameBall.hasFlag(4096))
			{
				if(actors[1].state == 0)
				{
					setSubState(11, 0);
					changeScreen(26, 0);
				}
			}
		}
		else if(subState == 12)
		{
			dialogVisible = true;
			if(actors[0].scriptState == 109 || actors[0].scriptState == 110)
			{
				if(actors[0].posX < 102912)
				{
					confirmed = false;
					if(Actor.chargeLevel >= 30)
					{
						confirmed = true;
						if(actors[0].posX > 93184)
						{
							setSubState(13, 0);
							slideInFrame = 100;
						}
					}
				} 
				else
				{
					confirmed = true;
				}
			}
		} 
		else if(subState == 13)
		{
			dialogVisible = true;
			if(!confirmed && isKeyHeld(256))
			{
				actors[0].controllable = false;
			}

			if(gameBall.isFinished())
			{
				confirmed = true;
				dialogVisible = false;
			} 
			else if(gameBall.hasFlag(4104))
			{
				dialogVisible = false;
			}

			if(confirmed && gameBall.hasFlag(4096))
			{
				if(actors[0].state == 33)
				{
					setSubState(11, 0);
					changeScreen(26, 0);
				}
			}
		}

		if(advance)
		{
			freezeAll();
		}

		// The exit key works only when a saved mode exists, outside subState 11, and with no
		// transition running.
		if(savedMode != -1 && subState != 11 && transitionType == 0 && isKeyPressed(1048576))
		{
			screenState = 21;
		}
	}

	private static void drawStageText()
	{
		String text = null;
		if((gameMode == 32 || (gameMode == 16 && subState != 0)) && (transitionType == 0))
		{
			if(dialogVisible && subState != 11)
			{
				slideInActive = false;
				drawBarNode(-1, 26, 2);
				slideInFrame++;
				// Text strings start at 185 for subState 1. Example: subState 3 uses 187, or 188
				// under the alternate condition below.
				int textIndex = 185 + subState - 1;
				if(((subState == 7 || subState == 13) && meterFill >= 1) || (subState == 12 && Actor.chargeLevel >= 30 && actors[0].posX < 102912))
				{
					textIndex++;
				}

				if(!slideInActive)
				{
					text = strings[textIndex];
					showTextAt(text, 26, 5, false);
					if(subState == 2)
					{
						drawSpriteFrame(19, 3, animTime, 303, 106, 0, 0);
						drawSpriteFrame(19, 3, animTime, 303, 136, 0, 0);
						drawSpriteFrame(19, 3, animTime, 303, 166, 0, 0);
					}
				}

				slideInActive = false;
			} 
			else if(subState == 11)
			{
				if(waitForPrompt(-1))
				{
					screenState = 21;
				}
			}

			if(savedMode != -1 && subState != 11)
			{
				drawBarNode(-1, 26, 3);
				showTextAt(null, 26, 6, false);
			}
		}

		if((gameMode == 64 && (actors[0].scriptState == 91 || actors[0].scriptState == 92 || actors[0].scriptState == 93)))
		{
			// Event states 91, 92 and 93 map to prompts 258, 259 and 260.
			waitForPrompt((actors[0].scriptState == 91 ? 258 : (actors[0].scriptState == 92 ? 259 : 260)));
			return;
		}

		if(gameMode == 8)
		{
			if(actors[0].scriptState != 0 || transitionType != 0)
			{
				if(actors[0].scriptState == 104 && actors[0].scriptTimer == 0 && (gameBall.stateTimer > 30 || (gameBall.hasFlag(1) && (!gameBall.hasFlag(4) && !gameBall.hasFlag(32)))))
				{
					waitForPrompt(counters[0] >= Actor.thresholds[charIndex] ? 262 : 263);
					return;
				}

				if(actors[0].scriptState != 99)
				{
					return;
				}

				runScriptNode(47, true);
				if(slideInActive)
				{
					return;
				}

				text = strings[238 + charIndex];
				showTextAt(text, 47, 5, false);
			} 
			else
			{
				waitForPrompt(261);
			}

			return;
		}

		if(gameMode == 16)
		{
			if(actors[5].scriptState != 0 || transitionType != 0)
			{
				if(actors[0].scriptState == 112 && actors[0].scriptTimer == 60)
				{
					waitForPrompt(Actor.scores[0] > Actor.scores[1] ? 265 : 266);
					return;
				}

				if(actors[5].scriptState != 108)
				{
					return;
				}

				runScriptNode(47, true);
				if(slideInActive)
				{
					return;
				}

				showTextAt(null, 47, 4, false);
				showTextAt(playerNames[contestPlayer], 47, 3, false);
				text = playerNames[rivalPlayer];
				showTextAt(text, 47, 2, false);
			} 
			else
			{
				waitForPrompt(264);
			}

			return;
		}

		if(gameMode > 4 || actors[0].scriptState != 305)
		{
			return;
		}

		runScriptNode(47, true);
		if(slideInActive)
		{
			return;
		}

		showTextAt(null, 47, 4, false);
		// Each teamNames entry has three strings, and +2 picks the third. flipped swaps which of
		// userTeam and opponentTeam goes on line 3 and which on line 2.
		showTextAt(teamNames[(flipped ? userTeam : opponentTeam) * 3 + 2], 47, 3, false);
		text = teamNames[(flipped ? opponentTeam : userTeam) * 3 + 2];
		showTextAt(text, 47, 2, false);
	}

	private static boolean waitForPrompt(int prompt)
	{
		boolean result = false;
		final int savedSlideInFrame = slideInFrame;
		// While the HUD and text are drawn, slideInFrame is seen 5 lower, so the prompt appears only
		// once the counter passes 5. It is restored afterwards so callers keep their count.
		slideInFrame -= 5;
		if(slideInFrame > 0)
		{
			drawBarNode(-1, 26, 0);
			if(!slideInActive)
			{
				pagedText = true;
				showTextAt((prompt == -1 ? null : formatText(prompt)), 26, 1, false);
				pagedText = false;
			}
		}

		slideInFrame = savedSlideInFrame;
		runScriptNode(26, true);
		// The confirm key returns true only when pagedTextDone is set. Otherwise it just copies
		// nextPageStart into pageStart.
		if(isKeyPressed(8208))
		{
			if(pagedTextDone)
			{
				result = true;
			} 
			else
			{
				pageStart = nextPageStart;
			}
		}

		return result;
	}

	static void resetPagedText()
	{
		pageStart = 0;
		nextPageStart = 0;
		pagedTextDone = false;
		slideInFrame = 0;
	}

	private static void drawStripes(final boolean regenerate)
	{
		tilesDirty = true;
		setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
		int index = 0;
		int shade = 0;
		int height;
		final int[] palette = fadeLevel == 1 ? ColorTables.cyanColors : (fadeLevel == 2 ? ColorTables.yellowColors : ColorTables.greyRamp);
		int y;
		// stripeData holds (height, shade) pairs. The loop stops at the screen bottom or when the
		// pairs run out.
		for(y = 0; y < 213 && index * 2 + 1 < stripeData.length; index++)
		{
			if(regenerate)
			{
				// A zero step is bumped to 1 so the shade always changes between stripes. The
				// clamp keeps it in 0..14, so the palette needs at least 15 entries.
				int step = MathUtil.randomInt(-3, 3);
				if(step == 0)
				{
					step = 1;
				}

				if((stripeShade = stripeShade + step) < 0)
				{
					stripeShade = 0;
				} 
				else if(stripeShade > 14)
				{
					stripeShade = 14;
				}

				shade = stripeShade;
				height = MathUtil.randomInt(3, 12);
				stripeData[index * 2] = height;
				stripeData[index * 2 + 1] = shade;
			} 
			else
			{
				height = stripeData[index * 2];
				shade = stripeData[index * 2 + 1];
			}

			screenGraphics.setColor(palette[shade < 0 ? 0 : shade]);
			// clip the last stripe to the bottom of the screen
			if(y + height > 213)
			{
				height = 213 - y;
				// The clipped height is stored back, so a redraw with regenerate false fills
				// exactly 213 rows again.
				stripeData[index * 2] = height;
			}

			fillScreenRect(0, y, 320, height);
			y += height;
		}
	}

	private static void initBands()
	{
		bandPixels = new int[20 * bandRowCount];
		int index;
		for(index = 0; index < middleBandStart; ++index)
		{
			// Each fadeColors entry covers 80 pixels, which is 4 rows of the 20-wide band. The top
			// band runs index 0 at its lowest row, next to the white middle, and the bottom band
			// mirrors it.
			bandPixels[index] = ColorTables.fadeColors[(middleBandStart - index - 1) / 80];
		}

		for(index = middleBandStart; index < bottomBandStart; ++index)
		{
			bandPixels[index] = 16777215;
		}

		for(index = bottomBandStart; index < bandPixels.length; ++index)
		{
			bandPixels[index] = ColorTables.fadeColors[(index - bottomBandStart) / 80];
		}

		// One 320x20 strip with ARGB value 0xA0000000, a translucent black. It is drawn repeatedly
		// to cover the screen.
		backdrop = new int[6400];

		for(index = 0; index < backdrop.length; ++index)
		{
			backdrop[index] = -1610612736;
		}
	}

	static void beginTransition(final int type)
	{
		transitionType = type;
		transitionFrame = 0;
		flashFrames = 0;
		pauseAllowed = false;
		// No sound plays for type 4 or in game modes 8 and 16.
		if(type != 4 && gameMode != 8 && gameMode != 16)
		{
			GameEngine.play(10, false);
		}
	}

	private static void renderTransition()
	{
		if(transitionType != 0)
		{
			if(transitionType == 4)
			{
				GameEngine.play(5, true);
				if((teamIntroTimer < 24) && (teamIntroTimer >= 19))
				{
					setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
					int rowY = 0;
					if(teamIntroTimer == 23 || teamIntroTimer < 20)
					{
						rowY = 0;
						int row = 0;

						while(true)
						{
							if(row >= 11)
							{
								break;
							}

							// 11 strips of 20 rows give 220 rows, enough to cover the 213-row play
							// area.
							drawRgbTinted(backdrop, 0, 0, rowY, 320, 20, 160);
							rowY += 20;
							++row;
						}
					}

					flashStep = 24 - teamIntroTimer - 1;
				} 
				else
				{
					drawTiledBand(0, 0, GAME_W, GAME_H, -1);
				}

				int allArrived;
				int i;
				if(teamIntroPhase == 0)
				{
					actors[introActorIndex].draw(screenGraphics, false);
					drawRGBClipped(screenGraphics, bufferInts, 0, 30, MathUtil.toScreenX(actors[introActorIndex].posX) - 15, 0, 30, MathUtil.toScreenY(actors[introActorIndex].posY), true);
					allArrived = 1;

					for(i = 0; i < 10; ++i)
					{
						if(actors[i].moveToward(actors[i].targetX, actors[i].targetY, actors[i].speed, 1, false) != 0)
						{
							allArrived = 0;
						} 
						else if(actors[i].anim < 178 || actors[i].anim > 181)
						{
							actors[i].setAnimation(178 + MathUtil.randomInt(0, 4), actors[i].facing);
						}
					}

					if(allArrived != 0)
					{
						teamIntroPhase = 1;
					}
				}
				else if(teamIntroPhase == 1 && transitionType == 4)
				{
					// When teamIntroTimer drops below 0, the next actor is shown. The first half ends at 4
					// when flipped or 9 otherwise, then wraps with (x+1)%10 to the other half and
					// sets introPanActive. The second half runs on to index 10, which ends the sequence
					// below.
					if(teamIntroTimer < 0)
					{
						allArrived = 0;
						teamIntroTimer = 32;
						if(flipped)
						{
							if(introActorIndex == 4)
							{
								allArrived = 1;
							} 
							else
							{
								++introActorIndex;
							}
						} 
						else if(introActorIndex == 9)
						{
							allArrived = 1;
						} 
						else if(introActorIndex == 4)
						{
							introActorIndex = 10;
						} 
						else
						{
							++introActorIndex;
						}

						if(allArrived != 0)
						{
							introPanActive = true;
							introActorIndex = (introActorIndex + 1) % 10;
							teamIntroTimer = 32;
						}
					}

					fillAndOutlineRect(0, -1, 0, 179, 320, 34);
					if(introActorIndex < 10)
					{
						// teamIntroTimer from 0 to 23 shows the name. From 24 to 32 the sprite is placed
						// at height teamIntroTimer-24, so from 8 down to 0.
						if((teamIntroTimer < 24) && teamIntroTimer >= 0)
						{
							// The team record is 0 for the first five actors and 1 otherwise. A
							// big-endian unsigned short at 12 + rosterIndex*2 indexes playerNames.
							layoutText(playerNames[readBEUnsignedShort(teamRosters[introActorIndex < 5 ? 0 : 1], 12 + actors[introActorIndex].rosterIndex * 2)], 160, 184, 16);
						} 
						else
						{
							int slot = introActorIndex;
							if(!flipped)
							{
								// When not flipped, the slot swaps halves, so introActorIndex 2 uses
								// slot 7 and 7 uses slot 2.
								slot = introActorIndex > 4 ? introActorIndex - 5 : introActorIndex + 5;
							}

							introSpotlight.placeAt(lineupCoords[slot << 1], lineupCoords[(slot << 1) + 1], teamIntroTimer - 24);
						}

						setClipRect(screenGraphics, MathUtil.toScreenX(introSpotlight.posX) - 15, MathUtil.toScreenY(introSpotlight.posY) - 213, 30, 223);
						if(teamIntroTimer > 24 && (introActorIndex == 3 || introActorIndex == 5 || introActorIndex == 8))
						{
							setClipRect(screenGraphics, MathUtil.toScreenX(introSpotlight.posX) - 15, MathUtil.toScreenY(introSpotlight.posY) - 213, 30, 213);
						}

						for(i = 0; i < 10; ++i)
						{
							// Only actors on the same side of the %5 < 3 split as the current one
							// are drawn. Example: introActorIndex 6 (6%5=1) draws actors 0, 1, 2, 5, 6
							// and 7.
							if((introActorIndex % 5 < 3 || i % 5 >= 3) && (introActorIndex % 5 >= 3 || i % 5 < 3))
							{
								actors[i].draw(screenGraphics, false);
							}
						}

						drawRGBClipped(screenGraphics, bufferInts, 0, 30, MathUtil.toScreenX(introSpotlight.posX) - 15, 0, 30, MathUtil.toScreenY(introSpotlight.posY), true);
					} 
					else if(teamIntroTimer < 24)
					{
						GameEngine.stop();
						beginTransition(5);
					}

					if(introPanActive && (cameraX <= 256))
					{
						cameraX += 20;
						// The scroll grows by 20 per frame and stops once the right edge of the
						// 320-wide view reaches 467.
						if(cameraX + 320 >= 467)
						{
							introPanActive = false;
						}
					}

					--teamIntroTimer;
				}

				setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
				drawBarNode(-1, 14, 8);
				showTextAt(null, 14, 9, false);
			} 
			else
			{
				++transitionFrame;
				// The skip key jumps to frame 31, so the completion actions below run on this same
				// frame.
				if(isKeyPressed(2105360))
				{
					transitionFrame = 31;
					clearKeys();
				}

				if(transitionFrame <= 31)
				{
					int bandSpan;
					if(transitionFrame <= 23)
					{
						int bandCount;
						int tint;
						if(transitionFrame == 1)
						{
							bandCount = 5;
							tint = 63;
						} 
						else if(transitionFrame == 2)
						{
							bandCount = 3;
							tint = 127;
						} 
						else if(transitionFrame <= 6)
						{
							bandCount = 1;
							tint = 255;
						} 
						else
						{
							bandCount = 1;
							tint = 511;
						}

						bandSpan = 20 * bandCount;
						// The bands are centred on y 106, half of 213. Frame 1 draws five bands
						// (span 100, starting at y 56), frame 2 draws three, and later frames draw
						// one. The tint rises 63, 127, 255, 511 as they narrow.
						int bandY = 106 - (bandSpan >> 1);

						for(int band = 0; band < bandCount; ++band)
						{
							for(int column = 0; column < 16; ++column)
							{
								drawRgbTinted(bandPixels, middleBandStart, 0 + column * 20, bandY, 20, 20, tint);
							}

							bandY += 20;
						}

						// The top gradient sits bandHeight above the centre bands, and anything
						// above it is filled flat.
						bandY = 106 - (bandSpan >> 1) - bandHeight;
						if(bandY > 0)
						{
							fillAndOutlineRect(0, -1, 0, 0, 320, bandY);
						}

						int column;
						for(column = 0; column < 16; ++column)
						{
							drawRgbTinted(bandPixels, 0, 0 + column * 20, bandY, 20, bandHeight, tint);
						}

						bandY = 106 + (bandSpan >> 1);

						for(column = 0; column < 16; ++column)
						{
							drawRgbTinted(bandPixels, bottomBandStart, 0 + column * 20, bandY, 20, bandHeight, tint);
						}

						bandY = 106 + (bandSpan >> 1) + bandHeight;
						if(bandY < 213)
						{
							fillAndOutlineRect(0, -1, 0, bandY, GAME_W, GAME_H - bandY);
						}
					}

					// Frames 23 to 31 draw the closing stripes. Frame 23 also still draws the
					// bands above.
					if(transitionFrame > 22)
					{
						int stripeCount = ColorTables.sunsetColors.length;
						int offset;
						if(transitionFrame == 23)
						{
							stripeCount = 6;
							offset = 96;
						} 
						else if(transitionFrame <= 26)
						{
							stripeCount = 6;
							offset = 296;
						} 
						else if(transitionFrame <= 28)
						{
							offset = 200;
						} 
						else if(transitionFrame <= 30)
						{
							stripeCount = 6;
							offset = 296;
						} 
						else
						{
							stripeCount = 0;
							offset = 0;
						}

						screenGraphics.setColor(16777215);
						int x;
						int y;
						int width;
						if(transitionFrame != 23)
						{
							x = 0;
							y = 0;
							width = 320;
						} 
						else
						{
							fillScreenRect(0, 0, offset, 213);
							x = 320 - offset;
							y = 0;
							width = offset;
						}

						fillScreenRect(x, y, width, 213);

						int stripe;
						for(stripe = 0; stripe < stripeCount; ++stripe)
						{
							// The stripes are mirrored from both edges. With offset 96, stripe 0
							// is drawn at x 96 and x 220.
							bandSpan = offset + stripe * 4;
							screenGraphics.setColor(ColorTables.sunsetColors[stripe]);
							fillScreenRect(bandSpan, 0, 4, 213);
							bandSpan = 320 - bandSpan;
							fillScreenRect(bandSpan - 4, 0, 4, 213);
						}
					}

					showTextAt(null, 14, 9, false);
				}

				// Frame 31 runs the action for the transition type, then clears transitionType and
				// sets pauseAllowed.
				if(transitionFrame == 31)
				{
					if(transitionType == 3)
					{
						if((actors[offenderSlot].stateFlags & 0xffff) != 0)
						{
							possessionAttacksLeft = !actors[offenderSlot].attackLeft;
							actors[offenderSlot].sendEvent(12, 1);
						}

						actors[offenderSlot].sendEvent(10, 1);
					}
					else if(transitionType == 1)
					{
						changeScreen(41, 0);
					}
					else if(transitionType == 2)
					{
						gameBall.sendEvent(31, 1);
					}
					else if(transitionType == 5)
					{
						teamIntroPending = false;
						if(gameMode != 8 && gameMode != 16)
						{
							setupGameMode();
						}

						resetPagedText();
					}
					else if(transitionType == 6)
					{
						gameBall.sendEvent(17, 1);
					}

					transitionType = 0;
					pauseAllowed = true;
				}
			}
		}

		if(flashFrames > 0 && gameMode != 32)
		{
			if(flashFrames % 2 == 0 && flashFrames % 3 == MathUtil.randomInt(0, 3))
			{
				int rowY = 0;
				int row = 0;

				while(true)
				{
					if(row >= 10)
					{
						break;
					}

					for(int column = 0; column < 16; ++column)
					{
						drawRgbTinted(bandPixels, middleBandStart, 0 + column * 20, rowY, 20, 20, 63);
					}

					rowY += 20;
					++row;
				}
			}

			--flashFrames;
		}
	}

	private static void resetReplay()
	{
		replayOldestIndex = 0;
		// Both indexes start at 0. The buffer sizes are multiples of the 130-entry ring:
		// 6500=50x130, 780=6x130, 260=2x130.
		replayWriteIndex = replayOldestIndex;
		playerReplay = new short[6500];
		ballReplay = new short[780];
		savedCameras = new short[260];
	}

	private static void updateReplayPlayback(final int anchorX)
	{
		if(anchorX == 0)
		{
			if(replayPaused)
			{
				drawSpriteNode(3, 36, 0, false);
				showTextAt(null, 36, 6, false);
			} 
			else
			{
				drawSpriteNode(2, 36, 0, false);
				showTextAt(null, 36, 7, false);
			}
		} 
		else
		{
			drawSpriteNode(anchorX, 36, 0, false);
		}

		runScriptNode(36, true);
		showTextAt(showEndPrompt ? strings[64] : null, 36, 3, false);
		// distances are taken around a ring of 130 entries
		int total = replayWriteIndex > replayStartIndex ? replayWriteIndex - replayStartIndex : replayWriteIndex - replayStartIndex + 130;
		// This uses >= where total uses a strict >. So replayPlayIndex equal to replayStartIndex gives 0,
		// while replayWriteIndex equal to replayStartIndex gives a full 130.
		int progress = replayPlayIndex >= replayStartIndex ? replayPlayIndex - replayStartIndex : replayPlayIndex - replayStartIndex + 130;
		// Bar width scales progress to 207 pixels over total-1 steps. Example: replayWriteIndex 10,
		// replayStartIndex 120 gives total 20; replayPlayIndex 125 gives progress 5, so the width is
		// 5*207/19 = 54.
		fillAndOutlineRect(12910853, -1, 56, 183, progress * 207 / (total - 1), 4);
		if(!replayPaused)
		{
			// The last index is replayWriteIndex-1 taken round the ring, so replayWriteIndex 0 gives 129.
			// The cursor moves one entry per call until it gets there.
			if(replayPlayIndex != ((replayWriteIndex - 1) + 130) % 130)
			{
				replayPlayIndex = (replayPlayIndex + 130 + 1) % 130;
				return;
			}

			// If the bonus is ready, the ring ends and leaves for screen 24. Otherwise a second
			// confirmation stage starts.
			if(showEndPrompt)
			{
				if(bonusReady)
				{
					replayRecording = true;
					replayActive = false;
					pauseAllowed = true;
					countdown = 80;
					changeScreen(24, 0);
					clockRunning = savedClockRunning;
					acceptingInput = true;
					return;
				}

				replayPaused = true;
				return;
			}

			// With a deadline pending, the command goes to the ball's shooter instead of moving to the
			// next period.
			if(deadlineMillis > 0L)
			{
				pauseAllowed = true;
				dispatchCommand(gameBall.shooter, 6);
				actionState = -1;
				resetReplay();
				return;
			}

			pauseAllowed = true;
			resetReplay();
			endPeriod();
		}
	}

  private static void paintScene() {
    setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);

    if (gameMode == 32) {
      return;
    }
    boolean bStriped = (screenState == 5 && !replayPaused && transitionType != 4) || screenState == 41;

    if (courtProps [43] != null) {
      if (courtProps [43].anim == 8) {
        int tt = findCommandIndex (2);

        if (tt != -1) {
          courtProps [43].playOnce (7, 8, -1);
        }
        else if (counters [0] + 10 < counters [19]) {
          courtProps [43].playOnce (9,
            8, -1);
        }
      }

      if (courtProps [44].anim == 8) {
        if (counters [0] - 10 > counters [19]) {
          courtProps [44].playOnce (9,
            8, -1);
        }
      }
    }

    // Paint every effect in the pool; from index 12 on, a non-zero delay postpones the paint.
    for (int i = 0; i <= 44; i++) {
      if (courtProps [i] == null)
        continue;

      if (i < 12)
        courtProps [i].draw(screenGraphics, bStriped);
      else {
        if (courtProps[i].drawDelay == 0) {
          courtProps[i].draw(screenGraphics, bStriped);
        } else {
          courtProps[i].drawDelay--;
        }
      }
    }

    if (gameMode == 8) {
      for (int i = 0; i < contestProps.length; i++) {
        contestProps[i].highlight = false;
        contestProps[i].draw(screenGraphics, bStriped);
      }
    }

    if (gameMode == 16 || gameMode == 64) {
      if (gameMode == 16 && actors [0].scriptState != 113)
        drawSpriteFrame (27, 12, tickCount, 376 - cameraX, anchorY [Actor.duelSpot] - cameraY, 0, 0);

      for (int i = 0; i < 4; i++) {
        courtProps [i + 45].posX = anchorPoints[i << 1];
        courtProps [i + 45].posY = anchorPoints[(i << 1) + 1];
        courtProps [i + 45].draw(screenGraphics, bStriped);
      }
    } else if (screenState == 41) {
      setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);

      for (int i = 0; i < 8; i++) {
        int tIdx = findChild (14, i);
        tIdx += 4;
        int offsetX = readBESignedShort (layoutData, tIdx);
        tIdx += 2;
        int offsetY = readBESignedShort (layoutData, tIdx);

        // Addition binds tighter than the shift, so this stores (offsetX + cameraY) << 8 with 8
        // fractional bits. For example, 10 + 5 gives 3840.
        courtProps [i + 45].posX = offsetX + cameraX << 8;
        courtProps [i + 45].posY = offsetY + cameraY << 8;

        courtProps [i + 45].draw (screenGraphics, bStriped);
      }

      if (bStriped) {
        // 16-tick cycle: the first 12 ticks set the flash step, the rest draw the backdrop rows.
        if (animTick < 12) {
          // Ticks 5 and 6 keep the previous flash step.
          if (animTick != 5 && animTick != 6) {
            flashStep = animTick;
          }
        }
        else {
          for (int i = 0; i < 11; i++) {
            // 11 rows of 20 px cover the 213 px height.
            drawRgbTinted(backdrop, 0, 0, i * 20, GAME_W, 20, 160);
          }

          if (animTick > 15) {
            animTick = 0;
          }
        }

        animTick++;
      }
    }
  }

  public static void drawSpriteFrame(int rsiIndex, int listIdx, long frameIdx,
                                     int x, int y, int priority, int styleType) {
    if (sprites[rsiIndex] == null) {
      return;
    }

     // Wraps the tick count into the frame list. A frameCount of 0 would throw
     // ArithmeticException.
     int frame = (int)(frameIdx % (long)sprites[rsiIndex].getFrameCount(listIdx));

     frame = sprites[rsiIndex].getFrameAt(listIdx, frame);

     sprites[rsiIndex].drawAnimFrame(screenGraphics, listIdx,
       frame, x, y, styleType, 0, 0,
       priority, -1);
  }

  // Sorts the draw order by the vertical position of actors, hoops and the ball.
  private static void sortOrder() {
    int i;
    for (i = 0; i < drawOrder.length; i++) {
      drawOrder[i] = i;

      // Slots 0 to 9 take their key from actors, 10 and 11 from hoops, and every later slot
      // from the ball.
      sortKeys [i]=(i<10)?actors [i].posY:(i<12)?hoops [i-10].posY:gameBall.posY;
    }

    for (i = 0; i < drawOrder.length - 1; i++) {

      int z = sortKeys[ drawOrder[ i]];

      for (int j = i + 1; j < drawOrder.length; j++) {
        if (z < sortKeys[ drawOrder[j]])
          continue;
        // Swaps drawOrder[i] and drawOrder[j] by addition and subtraction, which works because j
        // is always greater than i. Equal keys are swapped too, so the sort is not stable.
        drawOrder[i] += drawOrder[j];
        drawOrder[j] = (drawOrder[i] - drawOrder[j]);
        drawOrder[i] -= drawOrder[j];
        // The smallest key seen so far for position i moves with the swap, so the final order is
        // ascending by sortKeys.
        z = sortKeys[ drawOrder[i]];
      }
    }
  }

  // Stores a command in the first free slot of the queue (type, argument, delay).
  public static void scheduleCommand(int type, int delay, int priority) {

    int i = commandScanStart * 3;
    // A slot is free when its third byte is 0 or less. commandScanStart advances past busy slots, so
    // later calls in the same tick start from there.
    while((int) scheduledCommands[ i + 2] > 0) {
      commandScanStart++;
      i += 3;
    }

    scheduledCommands[ i + 0] = (byte)type;
    scheduledCommands[ i + 1] = (byte)delay;
    scheduledCommands[ i + 2] = (byte)priority;
  }

  private static void tickScheduledCommands() {

    for (int i = 0; i < 15; i++) {
      int tIdx = i * 3;

      // The third byte counts down and the command fires at 1. It is cleared before dispatch, so a
      // command scheduled during the dispatch can reuse this slot.
      if ((int) scheduledCommands[ tIdx + 2] == 1 ) {
        scheduledCommands[ tIdx + 2] = 0;
        dispatchCommand((int)scheduledCommands[ tIdx + 0], (int)scheduledCommands[ tIdx + 1]);
      } else
      if ((int) scheduledCommands[ tIdx + 2] > 1 && replayActive == false ) {
        scheduledCommands[ tIdx + 2]--;
      }

    }

    // This lets the next scheduleCommand scan from slot 0 again.
    commandScanStart = 0;

  }

    /**
     * Runs one game command for actor index, with command 0 to 32. Several commands re-enter this
     * method: 12 swaps flag halves, 13 restarts play around an actor, 15 resets all actors, 6 and
     * 32 are the fallbacks of 17, and 17 is the usual result of 11. Unlisted command values do
     * nothing. index must be 0-9 wherever it is used to read actors.
     */
    public static void dispatchCommand(int index, int command) {
        switch (command) {
            case 0: // '\0'
                playerSide = actors[index].teamA ? 0 : 1;
                for (int n = 0; n < 10; n++) {
                    // Kind 28 keeps its state, but every actor's animTimer is reset.
                    if (actors[n].state != 28)
                        actors[n].setState(0);
                    actors[n].animTimer = -1;
                }
                applyLayout(0);
                acceptingInput = true;
                cameraFollowsPlay = true;
                replayRecording = true;
                replayOldestIndex = replayWriteIndex = 0;
                break;

            case 1: // '\001'
                int other = 0;
                do {
                    if (other >= 10)
                        break;
                    if (other != index && actors[other].hasBall) {
                        actors[other].hasBall = false;
                        if (actors[other].state == 25)
                            actors[other].setPose(1);
                        else {
                            actors[other].setState(0);
                            actors[other].setPose(actors[other].ammo > 0 ? 3 : 2);
                        }
                    }
                    other++;
                } while (true);
                actors[index].onCatch(4);
                // animMode 3 is used when the ball is loose, 0 otherwise.
                actors[index].animMode = gameBall.isLooseBall() ? 3 : 0;
                if (gameBall.isCatchingPass() && gameBall.lastHolder != -1 &&
                        actors[gameBall.lastHolder].teamA == actors[index].teamA)
                    Overlay.timer = 10;
                gameBall.setMark(0);
                gameBall.setMark(1);
                gameBall.holder = gameBall.lastHolder = index;
                actors[index].hasBall = true;
                if (pendingRuleEvent == -1 && deadlineMillis > 0L) {
                    shotClockRunning = true;
                    clockRunning = true;
                }
                possessionAttacksLeft = actors[index].attackLeft;
                // When the selected actor has no low-half flags, the halves are swapped first,
                // because the code below works on low-half flags.
                if ((actors[index].stateFlags & 0xffff) == 0) {
                    dispatchCommand(index, 12);
                    if (pendingRuleEvent == -1) {
                        shotClockSeconds = 24;
                        // crossedHalf is true when the actor is still short of the center (0x10000)
                        // for its facing.
                        crossedHalf = actors[index].attackLeft ? actors[index].posX > 0x10000 : actors[index].posX < 0x10000;
                    }
                    if (!actors[index].teamA) {
                        int holder = 0;
                        do {
                            if (holder >= 10)
                                break;
                            if (actors[holder].stateFlags == 0x20000)
                                actors[holder].stateFlags <<= 1;
                            holder++;
                        } while (true);
                        // Before nearestPlayer picks the new high-half holder, any existing holder is
                        // demoted, so only one actor keeps 0x20000.
                        actors[actors[index].nearestPlayer(true, -1, true)].stateFlags = 0x20000;
                    }
                }
                actors[index].aimX = -1;
                Actor.hoverIndex = 0;
                if (actors[index].teamA) {
                    int mate = 0;
                    do {
                        if (mate >= 10)
                            break;
                        // Only one friendly actor keeps flags of exactly 2. The previous one is
                        // demoted to 4 before index takes over.
                        if (actors[mate].teamA && actors[mate].stateFlags == 2)
                            actors[mate].stateFlags = 4;
                        mate++;
                    } while (true);
                    actors[index].stateFlags = 2;
                    Actor.charIndex = 0;
                    // Actors of the listed kinds, or of kind -1, keep their current state when
                    // selected.
                    if (actors[index].state != -1 && actors[index].state != 4 && actors[index].state != 11 && actors[index].state != 5 &&
                            actors[index].state != 3 && actors[index].state != 27 && actors[index].state != 25 && actors[index].state != 28)
                        actors[index].setState(0);
                    actors[index].partnerIndex = choosePassTarget(index, true);
                    assignSlot(index, true);
                    break;
                }
                if (actors[index].state != -1 && actors[index].state != 4 && actors[index].state != 11 && actors[index].state != 5 &&
                        actors[index].state != 3 && actors[index].state != 27 && actors[index].state != 25 && actors[index].state != 28)
                    actors[index].setState(7);
                break;

            case 2: // '\002'
                if (actors[index].hasBall && (actors[index].stateFlags & 0xffff) != 0) {
                    actors[index].hasBall = false;
                    gameBall.setMark(0);
                    gameBall.setMark(2);
                    if (actors[index].anim == 134) {
                        gameBall.setTarget(actors[index].partnerIndex, 2);
                        // setState can change the partner's slot, so it is saved first and put
                        // back afterwards.
                        int savedSlot = actors[actors[index].partnerIndex].zone;
                        actors[actors[index].partnerIndex].setState(15);
                        actors[actors[index].partnerIndex].scriptState = 60;
                        actors[actors[index].partnerIndex].zone = savedSlot;
                    } else {
                        gameBall.setTarget(actors[index].partnerIndex, 0);
                        int savedSlot = actors[actors[index].partnerIndex].zone;
                        actors[actors[index].partnerIndex].setState(11);
                        actors[actors[index].partnerIndex].zone = savedSlot;
                    }
                    actors[actors[index].partnerIndex].laneTimer = 3500L;
                    Actor.cursorX = 0;
                }
                break;

            case 3: // '\003'
                offscreenArrowActor = -1;
                if ((activeRuleEvent == 4 || activeRuleEvent == 6) &&
                        (actors[index].attackLeft ? actors[index].posX < 0x10000 : actors[index].posX > 0x10000)) {
                    if (shotClockSeconds < 14)
                        shotClockSeconds = 14;
                } else
                    shotClockSeconds = 24;
                clockRunning = false;
                shotClockRunning = false;
                fadeLevel = 0;
                beginTransition(0);
                int offset = 0;
                // 0x8710 and 0x178F0 sum to 0x20000, so they are the same threshold mirrored for
                // each facing. Being short of it adds 1 to the restart slot.
                if (actors[index].attackLeft ? actors[index].posX > 0x8710 : actors[index].posX < 0x178F0)
                    offset = 1;
                // The restart actor comes from the half opposite index: 8 or 9 for indices 0-4,
                // and 3 or 4 otherwise.
                int restartActor = index <= 4 ? 8 : 3;
                restartActor += offset;
                messageBarTick = 0;
                applyQueuedSwaps();
                // If the restart actor's flags sit in the high half, the halves are swapped first
                // so that it is positioned with low-half flags.
                if ((actors[restartActor].stateFlags & 0x7fff0000) != 0) {
                    possessionAttacksLeft = actors[restartActor].attackLeft;
                    dispatchCommand(index, 12);
                }
                actors[restartActor].posX = actors[index].posX;
                actors[restartActor].posY = 0x5D00;
                dispatchCommand(restartActor, 13);
                break;

            case 4: // '\004'
                if (actors[index].hasBall && (actors[index].stateFlags & 0xffff) != 0) {
                    actors[index].hasBall = false;
                    gameBall.setMark(0);
                    gameBall.setMark(4);
                    gameBall.setTarget(actors[index].shotTarget());
                    Overlay.flagged = barFull[actors[index].teamA ? 0 : 1];
                }
                break;

            case 5: // '\005'
                if ((actors[index].stateFlags & 0xffff) != 0) {
                    actors[index].stateFlags = 4;
                    if (actors[index].state != 28 && actors[index].state != 19 && actors[index].state != 27)
                        actors[index].setState(7);
                    // The partner becomes the holder (2) when the side is friendly, otherwise it
                    // gets the plain value 4.
                    actors[actors[index].partnerIndex].stateFlags = actors[index].teamA ? 2 : 4;
                    // Clearing the partner's mark frees its linked slot.
                    if (actors[index].teamA && actors[actors[index].partnerIndex].linkSlot != -1)
                        slotOccupants[actors[actors[index].partnerIndex].linkSlot] = -1;
                    actors[index].resetFrame();
                }
                break;

            case 6: // '\006'
                offscreenArrowActor = -1;
                // The inbounder comes from the half opposite the pivot. Modes 256 and 32 force slots
                // 3 and 6.
                int inbounderIndex = Overlay.pivot <= 4 ? 8 : 3;
                if (gameMode == 256)
                    inbounderIndex = 3;
                else if (gameMode == 32)
                    inbounderIndex = 6;
                if (index == gameBall.shooter) {
                    messageBarTick = 0;
                    applyQueuedSwaps();
                    queueCommand(1, 0, 0);
                }
                if ((actors[inbounderIndex].stateFlags & 0x7fff0000) != 0) {
                    possessionAttacksLeft = actors[inbounderIndex].attackLeft;
                    dispatchCommand(index, 12);
                }
                // Placed near the left or right edge depending on facing, at the same height used
                // by command 10.
                actors[inbounderIndex].posX = actors[inbounderIndex].attackLeft ? 0x2100 : 0x1E200;
                actors[inbounderIndex].posY = 0x9F80;
                dispatchCommand(inbounderIndex, 13);
                shotClockSeconds = 24;
                replayRecording = true;
                replayActive = false;
                countdown = 80;
                break;

            case 7: // '\007'
                int wantedGroup = actors[index].attackLeft ? 17 : 1;
                int first = actors[index].teamA ? 5 : 0;
                int last = actors[index].teamA ? 9 : 4;
                for (int n = first; n <= last; n++)
                    if (actors[n].group == wantedGroup && actors[n].state != 27) {
                        Actor.bRequest = true;
                        actors[n].setPose(4);
                    }

                break;

            case 10: // '\n'
                // freeThrowStep steps -1, then 2, then 1, then 0. Mode 64 cycles back to 2 instead of
                // reaching 0. Only the -1 and 2 steps fall through to reposition the actors below.
                if (Actor.freeThrowStep == -1) {
                    Actor.freeThrowStep = 2;
                    restartPending = false;
                    offscreenArrowActor = -1;
                    messageBarTick = 0;
                    applyQueuedSwaps();
                } else if (Actor.freeThrowStep == 2)
                    Actor.freeThrowStep = 1;
                else if (gameMode == 64) {
                    Actor.freeThrowStep = 2;
                    break;
                } else {
                    Actor.freeThrowStep = 0;
                    cameraFollowsPlay = true;
                    for (int n = 0; n < 10; n++)
                        if (n != index)
                            actors[n].setState(0);

                    break;
                }
                cameraFollowsPlay = false;
                if (gameMode == 64) {
                    freeThrowShooter = 0;
                    actors[0].stateFlags = 2;
                    actors[0].hasBall = true;
                    gameBall.holder = gameBall.lastHolder = 0;
                    actors[0].posX = 0x10000;
                    actors[0].posY = 0x9F80;
                    actors[0].heading = possessionAttacksLeft ? 1 : 3;
                    actors[0].facing = possessionAttacksLeft ? 0 : 1;
                    actors[0].clearPose();
                    actors[0].scriptState = 91;
                    changeScreen(26, 0);
                    cameraFollowsPlay = true;
                } else {
                    for (int n = 0; n < 10; n++) {
                        if (n == freeThrowShooter) {
                            actors[n].hasBall = true;
                            gameBall.holder = gameBall.lastHolder = n;
                        } else
                            actors[n].hasBall = false;
                        actors[n].heading = possessionAttacksLeft ? 1 : 3;
                        actors[n].facing = possessionAttacksLeft ? 0 : 1;
                        actors[n].setState(0);
                        if ((actors[n].stateFlags & 0xffff) != 0) {
                            int lane = n;
                            // When a non-leader slot is chosen, it swaps lanes with its side's
                            // leader, slot 0 or 5, so the chosen actor takes the leader's starting
                            // spot.
                            if (freeThrowShooter != 0 && freeThrowShooter != 5) {
                                if (n == 0 || n == 5)
                                    lane = freeThrowShooter;
                                else if (n == freeThrowShooter)
                                    lane = actors[freeThrowShooter].teamA ? 0 : 5;
                            }
                            // Each lane owns an (x, y) pair in laneOffsets at index (lane % 5) *
                            // 2. When possessionAttacksLeft is set, x is mirrored about 0x20000. Actors with
                            // low-half flags use pairs 0-4.
                            actors[n].posX = possessionAttacksLeft ? 0x20000 - laneOffsets[(lane % 5) << 1] : laneOffsets[(lane % 5) << 1];
                            actors[n].posY = laneOffsets[((lane % 5) << 1) + 1];
                            actors[n].stateFlags = 4;
                        } else {
                            // Actors with no low-half flags use pairs 5-9. For example, n = 7
                            // reads x at index 14 and y at 15, and their flags are set to 0x40000.
                            actors[n].posX = possessionAttacksLeft ? 0x20000 - laneOffsets[(5 + (n % 5)) << 1] : laneOffsets[(5 + (n % 5)) << 1];
                            actors[n].posY = laneOffsets[((5 + (n % 5)) << 1) + 1];
                            actors[n].stateFlags = 0x40000;
                        }
                        actors[n].clearPose();
                    }

                    // Halving turns the chosen leader's flags from 4 into 2, making it the holder.
                    // Slots above 4 fall back to slot 0.
                    actors[freeThrowShooter > 4 ? 0 : freeThrowShooter].stateFlags = actors[freeThrowShooter > 4 ? 0 : freeThrowShooter].stateFlags >> 1;
                }
                gameBall.setMark(0);
                gameBall.setMark(1);
                updateCamera(true);
                break;

            case 11: // '\013'
                shakeFrames = 0;
                clockRunning = false;
                replayRecording = false;
                acceptingInput = false;
                flashFrames = 0;
                // Roughly one time in ten, event 6 is queued instead of going straight to the
                // result command.
                if (MathUtil.randomInt(0, 100) < 10)
                    beginTransition(6);
                else
                    dispatchCommand(gameBall.shooter, 17);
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
                        int sideFlags = actors[n].teamA ? homeFlags : awayFlags;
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
                updateFormation();
                break;

            case 13: // '\r'
                crossedHalf = actors[index].attackLeft ? actors[index].posX > 0x10000 : actors[index].posX < 0x10000;
                for (int n = 0; n < 10; n++) {
                    actors[n].hasBall = false;
                    actors[n].ammo = 0;
                    actors[n].setState(19);
                    actors[n].emote = -1;
                }

                actors[index].hasBall = true;
                actors[index].setAnimation(46, actors[index].attackLeft ? 0 : 1);
                gameBall.setMark(0);
                gameBall.setMark(1);
                gameBall.lastHolder = gameBall.holder = index;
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
                if (actors[index].teamA)
                    actors[index].stateFlags = 2;
                else
                    actors[gameMode != 32 ? actors[index].nearestPlayer(true, -1, false) : 0].stateFlags = 0x20000;
                updateCamera(true);
                break;

            case 14: // '\016'
                actors[index].hasBall = false;
                applyLayout(3);
                for (int n = 0; n < 10; n++)
                    if (n != index)
                        actors[n].setState(0);

                if (actors[index].teamA) {
                    actors[index].stateFlags = 4;
                    actors[actors[index].partnerIndex].stateFlags = 2;
                }
                gameBall.setMark(0);
                gameBall.setMark(18);
                gameBall.setTarget(actors[index].partnerIndex, 0);
                // The partner's slot is kept across setState(11), as in command 2.
                int keptSlot = actors[actors[index].partnerIndex].zone;
                actors[actors[index].partnerIndex].setState(11);
                actors[actors[index].partnerIndex].zone = keptSlot;
                if (actors[index].teamA && actors[actors[index].partnerIndex].linkSlot != -1)
                    slotOccupants[actors[actors[index].partnerIndex].linkSlot] = -1;
                actors[index].resetFrame();
                crossedHalf = actors[index].attackLeft ? actors[index].posX > 0x10000 : actors[index].posX < 0x10000;
                acceptingInput = true;
                if (differs(flipped, actors[index].teamA)) {
                    if (currentPeriod >= 3)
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
                    replayActive = true;
                    pauseAllowed = false;
                    showEndPrompt = false;
                    countdown = 120;
                    int anchor = replayOldestIndex;
                    // replayOldestIndex and the bonus live on a ring of 130 positions. When it
                    // trails the bonus by more than 30 steps, the anchor is pulled to 30 steps
                    // behind the bonus, wrapping. For example, bonus 10 with index 50 gives (130
                    // + 10 - 30) % 130 = 110, and bonus 100 with index 5 gives 200 % 130 = 70.
                    // Otherwise the anchor stays at replayOldestIndex.
                    if (replayOldestIndex > (resultBonus & 0xffff)) {
                        if (replayOldestIndex + 30 < 130 + (resultBonus & 0xffff))
                            anchor = (130 + (resultBonus & 0xffff) - 30) % 130;
                    } else if (replayOldestIndex + 30 < (resultBonus & 0xffff))
                        anchor = (130 + (resultBonus & 0xffff) - 30) % 130;
                    replayStartIndex = anchor;
                    replayPlayIndex = anchor;
                    GameEngine.play(6, false);
                } else if (deadlineMillis > 0L)
                    dispatchCommand(gameBall.shooter, 6);
                else
                    dispatchCommand(gameBall.shooter, 32);
                break;

            case 18: // '\022'
                if (gameBall.hasFlag(12) && deadlineMillis > 0L) {
                    // The slot search uses the ball when it is loose, otherwise the hoop for
                    // the current possessionAttacksLeft side.
                    MathUtil side = gameBall.isLooseBall() ? gameBall : hoops[possessionAttacksLeft ? 1 : 0];
                    int runner = side.nearestPlayer(true, -1, false);
                    if (actors[runner].state != 27 && actors[runner].state != 12 && actors[runner].state != 15 &&
                            actors[runner].state != 25 && actors[runner].state != 4 && actors[runner].state != -1) {
                        actors[runner].setState(12);
                        actors[runner].scriptState = 50;
                    }
                    // The runner is made the holder unless it already is. The others are demoted
                    // first, then its own flags are halved, 4 to 2 or 0x40000 to 0x20000.
                    if (actors[runner].stateFlags != 2 && actors[runner].stateFlags != 0x20000) {
                        for (int n = 0; n < 10; n++)
                            if (actors[n].stateFlags == 2 || actors[n].stateFlags == 0x20000)
                                actors[n].stateFlags <<= 1;

                        actors[runner].stateFlags >>= 1;
                    }
                    int support = side.nearestPlayer(false, -1, false);
                    if (actors[support].state != 27 && actors[support].state != 12 && actors[support].state != 15 &&
                            actors[support].state != 25 && actors[support].state != 4 && actors[support].state != -1) {
                        actors[support].setState(12);
                        actors[support].scriptState = 50;
                    }
                    // After the runner and support are chosen, any other actor of kind 12 is
                    // reset.
                    for (int n = 0; n < 10; n++)
                        if (n != runner && n != support && actors[n].state == 12)
                            actors[n].setState(0);
                }
                break;

            case 26: // '\032'
                for (int n = 0; n <= 9; n++) {
                    Actor actor = actors[n];
                    int value = 0;
                    // Opponents of the pivot that target it get an emote from 172 up, everyone
                    // else gets 0, and the pivot itself gets one from 167 up.
                    if (actors[n].teamA != actors[Overlay.pivot].teamA &&
                            actors[n].markTarget == Overlay.pivot)
                        value = 172 + MathUtil.randomInt(0, 5);
                    actor.emote = value;
                }

                actors[Overlay.pivot].emote = 167 + MathUtil.randomInt(0, 5);
                break;

            case 27: // '\033'
                shotClockSeconds = 24;
                clockRunning = false;
                shotClockRunning = false;
                fadeLevel = 0;
                beginTransition(0);
                replayRecording = true;
                replayActive = false;
                setState(counters[0] > counters[19] ? 7 : 8);
                // A tie counts as a loss for the home side, giving result 8 and state 3.
                boolean homeWon = counters[0] > counters[19] ? true : false;
                for (int n = 0; n <= 9; n++) {
                    // Members of the losing side draw an emote from 172 up, and members of the
                    // winning side draw one from 167 up.
                    actors[n].emote = (actors[n].teamA != homeWon ? 172 : 167) + MathUtil.randomInt(0, 5);
                    if (actors[n].hasBall) {
                        actors[n].setState(0);
                        actors[n].ammo = 0;
                    }
                }

                GameEngine.play(homeWon ? 4 : 3, false);
                break;

            case 30: // '\036'
                // Nothing happens when pendingRuleEvent is past the end of ruleFlags, when the rule's
                // flag is already 1, or in mode 32.
                if (pendingRuleEvent >= ruleFlags.length || ruleFlags[pendingRuleEvent] == 1 || gameMode == 32)
                    break;
                offenderSlot = index;
                holdTicks = 0;
                activeRuleEvent = pendingRuleEvent;
                offscreenArrowActor = -1;
                clockRunning = false;
                shotClockRunning = false;
                fadeLevel = 0;
                beginTransition(0);
                dispatchCommand(index, 15);
                if (pendingRuleEvent >= 4 && pendingRuleEvent <= 6 || pendingRuleEvent == 0) {
                    addPlayerStat(offenderSlot, 11, 1);
                    // The mark index follows currentPeriod, so period 0 marks 14 and period 2
                    // marks 16.
                    addPlayerStat(offenderSlot, 14 + currentPeriod, 1);
                }
                if (pendingRuleEvent == 2)
                    GameEngine.play(21);
                else
                    GameEngine.play(19);
                break;

            case 31: // '\037'
                offscreenArrowActor = -1;
                do {
                    // currentPeriod 0 or 1 gives the pivot to the player's side leader, and 2 gives
                    // it to the other side. Any other value leaves Overlay.pivot unchanged.
                    if (currentPeriod != 0 && currentPeriod != 1) {
                        if (currentPeriod == 2)
                            Overlay.pivot = playerSide == 0 ? 5 : 0;
                        break;
                    }
                    Overlay.pivot = playerSide == 0 ? 0 : 5;
                    break;
                } while (true);
                int inbounder = Overlay.pivot <= 4 ? 8 : 3;
                resetRound();
                messageBarTick = 0;
                applyQueuedSwaps();
                queueCommand(1, 0, 0);
                if (currentPeriod < 4) {
                    // For example, columnCount 40 gives 16 * 40 - 10 - 320 = 310. When the
                    // inbounder's side faces left, the limit is 10 instead.
                    cameraX = inbounder <= 4 && actors[0].attackLeft || inbounder > 4 && actors[5].attackLeft ? 10 : 16 * columnCount - 10 - 320;
                    for (int n = 0; n < 10; n++) {
                        actors[n].setAnimation(0, actors[n].facing);
                        actors[n].setState(36);
                        // Positions use 8 fractional bits, so each actor starts 30 to 150 units to
                        // one side of the center at 0x10000.
                        actors[n].posX = flipped && n < 5 || !flipped && n >= 5 ? 0x10000 - (MathUtil.randomInt(30, 150) << 8) : 0x10000 + (MathUtil.randomInt(30, 150) << 8);
                        // Rows are 60 units apart. Actor 2 gets 0xD800 + (120 << 8) = 0x15000.
                        actors[n].posY = 0xD800 + ((n % 5) * 60 << 8);
                        actors[n].scriptState = 303;
                        actors[n].hasBall = false;
                    }

                    if ((actors[inbounder].stateFlags & 0x7fff0000) != 0)
                        dispatchCommand(inbounder, 12);
                    applyLayout(4);
                    actors[inbounder].targetX = actors[inbounder].attackLeft ? 0x2100 : 0x1E200;
                    actors[inbounder].targetY = 0x9F80;
                    actors[inbounder].hasBall = true;
                    gameBall.setMark(0);
                    gameBall.setMark(1);
                    gameBall.holder = gameBall.lastHolder = inbounder;
                    cameraFollowsPlay = false;
                } else {
                    if ((actors[0].stateFlags & 0x7fff0000) != 0)
                        dispatchCommand(0, 12);
                    cameraX = 96;
                    for (int n = 0; n < 10; n++) {
                        actors[n].setAnimation(0, actors[n].facing);
                        actors[n].setState(36);
                        // When not flipped, the halves swap, so actor 2 reads jumpBallCoords at index
                        // 14 and 15, and actor 7 reads it at 4 and 5.
                        actors[n].targetX = jumpBallCoords[flipped ? n << 1 : (n < 5 ? n + 5 : n - 5) << 1];
                        actors[n].targetY = jumpBallCoords[(flipped ? n << 1 : (n < 5 ? n + 5 : n - 5) << 1) + 1];
                        actors[n].posX = flipped && n < 5 || !flipped && n >= 5 ? 0x10000 - (MathUtil.randomInt(30, 150) << 8) : 0x10000 + (MathUtil.randomInt(30, 150) << 8);
                        actors[n].posY = 0xD800 + ((n % 5) * 60 << 8);
                        actors[n].scriptState = 302;
                        actors[n].hasBall = false;
                    }

                    gameBall.setMark(0);
                    gameBall.posZ = -100 << 8;
                    cameraFollowsPlay = false;
                }
                break;

            case 32: // ' '
                dispatchCommand(index, 15);
                shotClockSeconds = 24;
                clockRunning = false;
                shotClockRunning = false;
                fadeLevel = 0;
                beginTransition(0);
                // activeRuleEvent 10 is outside the values 4 and 6 that command 3 checks for.
                activeRuleEvent = 10;
                GameEngine.play(14);
                replayRecording = true;
                replayActive = false;
                holdTicks = 0;
                break;
        }
    }

    private static void loadRuleFlags(int mode) {
        // Copies nine rule flags from saveData, starting at 32 when mode is non-zero and at 22
        // otherwise. ruleFlags needs at least nine entries.
        System.arraycopy(saveData, mode != 0 ? 32 : 22, ruleFlags, 0, 9);
    }

   /**
    * Called once per frame. Returns -1 when nothing fires; otherwise returns an event code 0 to 3
    * and sets offenderSlot to the actor concerned. lastClock is brought up to startTime on every
    * path, so the next frame measures only its own elapsed time.
    */
   private static int pollEvent() {
      elapsedMs = 0L;
      if (clockRunning) {
         elapsedMs = startTime - lastClock;
         // Read before the deadline is reduced, so a change in the seconds value below marks
         // exactly one whole-second boundary. The shot clock counts down on those boundaries.
         int prevSeconds = getTimeUnit(1);
         deadlineMillis -= elapsedMs;
         int tickedSecond = 0;
         // Game modes 1, 2 and 4 end the period when the deadline expires. Mode 8 instead stops the
         // clock below.
         if (deadlineMillis <= 0L && (gameMode & 7) != 0) {
            if (!gameBall.hasFlag(36)) {
               endPeriod();
            }

            deadlineMillis = 0L;
            lastClock = startTime;
            return -1;
         }

         if (deadlineMillis <= 0L && gameMode == 8) {
            deadlineMillis = 0L;
            clockRunning = false;
            activeRuleEvent = 10;
            holdTicks = 0;
         } else if (getTimeUnit(1) != prevSeconds) {
            tickedSecond = 1;
         }

         lastClock = startTime;
         // The rule checks below run only for game modes 4 and under.
         if (gameMode > 4) {
            return -1;
         } else {
            // crossedHalf latches once the selected actor passes the centre in the direction it
            // faces.
            if (!crossedHalf) {
               if (gameBall.isHeld()) {
                  crossedHalf = actors[gameBall.holder].attackLeft ? actors[gameBall.holder].posX > 65536 : actors[gameBall.holder].posX < 65536;
               }
            } else if (ruleFlags[3] == 0 && gameBall.isHeld() && (actors[gameBall.holder].attackLeft ? actors[gameBall.holder].posX < 63488 : actors[gameBall.holder].posX > 67584)) {
               offenderSlot = gameBall.holder;
               return 3;
            }

            if (shotClockRunning) {
               if (tickedSecond != 0) {
                  --shotClockSeconds;
               }

               if (shotClockSeconds <= 0) {
                  if (ruleFlags[2] != 1 && !gameBall.hasFlag(4)) {
                     shotClockSeconds = 0;
                     offenderSlot = gameBall.holder;
                     return 2;
                  }

                  shotClockSeconds = 0;
               } else if (shotClockSeconds <= 16 && !crossedHalf && gameBall.isHeld() && ruleFlags[1] == 0) {
                  offenderSlot = gameBall.holder;
                  return 1;
               }

               // Only reached while the shot clock runs. The first actor with a negative cooldown wins,
               // so lower slots take priority.
               for(int slot = 0; slot < 10; ++slot) {
                  if (actors[slot].laneTimer < 0L) {
                     offenderSlot = slot;
                     return 0;
                  }
               }
            }

            return -1;
         }
      } else {
         lastClock = startTime;
         return -1;
      }
   }

   /**
    * Rounds the remaining time up to whole seconds. Unit 0 returns minutes; any other unit returns
    * seconds within the minute. For example, 61500 ms gives 62 s, so 1 and 2.
    */
   private static int getTimeUnit(int unit) {
      int totalSeconds = (int)deadlineMillis / 1000;
      if (deadlineMillis % 1000L != 0L) {
         ++totalSeconds;
      }

      if (unit == 0) {
         return totalSeconds / 60;
      } else {
         return totalSeconds % 60;
      }
   }

   public static void endPeriod() {
      if (currentPeriod >= 3 && counters[0] != counters[19]) {
         dispatchCommand(0, 27);
      } else {
         gameBall.sendEvent(32, 1);
      }

   }

   /**
    * Rebuilds the per-zone and per-region tallies from scratch on each call, split by side. It
    * then retunes the formation group from where the ball is.
    */
   private static void updateFormation() {
      // 33 zones (0 to 32 from classifyPosition) and 13 regions (zoneRegion results), each
      // counted separately for side 0 and side 1.
      zoneCounts = new byte[33][2];
      regionCounts = new byte[13][2];

      for(int slot = 0; slot <= 9; ++slot) {
         if (gameMode == 2 || gameMode == 1 || gameMode == 4 || gameMode == 16 && (slot == 0 || slot == 5) || (gameMode == 8 || gameMode == 64) && slot == 0 || gameMode == 32 && (slot == 0 || slot == 1 || slot == 5 || slot == 6)) {
            actors[slot].homeSlot = classifyPosition(actors[slot].posX, actors[slot].posY);
            zoneCounts[actors[slot].homeSlot][actors[slot].teamA ? 0 : 1]++;
         }
      }

      for(int cell = 0; cell <= 31; ++cell) {
         if (slotOccupants[cell] != -1) {
            // regionCounts has 13 rows, so zoneRegion must return less than 13 for every
            // occupied cell.
            regionCounts[zoneRegion(cell)][slotOccupants[cell] <= 4 ? 0 : 1]++;
         }
      }

      int side;
      // Bit 4 of the controlling side's flags suppresses the automatic regroup below.
      if (((side = (actors[0].stateFlags & 0x7fff0000) != 0 ? homeFlags : awayFlags) & 4) == 0 && clockRunning) {
         int position;
         // Right-half zones fold onto their left-half mirror. The centre strip 32 falls through to
         // group 0.
         if ((position = classifyPosition(gameBall.posX, gameBall.posY)) >= 16 && position <= 31) {
            position -= 16;
         }

         // The group is the low base-3 digit of the formation index. Dividing by 3 and multiplying
         // by 3 keeps the rest, so 7 with group 2 becomes 8. The early returns skip applyLayout
         // when the group is unchanged.
         int group = position != 6 && position != 7 && position != 0 && position != 3 ? (position != 2 && position != 5 && position != 14 && position != 15 ? 0 : 2) : 1;
         if ((actors[0].stateFlags & 0x7fff0000) != 0) {
            if (formationIndexA % 3 == group) {
               return;
            }

            formationIndexA = formationIndexA / 3 * 3 + group;
         } else {
            if (formationIndexB % 3 == group) {
               return;
            }

            formationIndexB = formationIndexB / 3 * 3 + group;
         }

         applyLayout(6);
      }

   }

   // Maps a fixed-point field position to a zone; the right half mirrors the left and adds 16, the centre strip is 32.
   private static int classifyPosition(int x, int y) {
      int mirrored = 0;
      if (x >= 53152 && x <= 77920) {
         return 32;
      } else {
         if (x >= 65536) {
            mirrored = 1;
            x = 65536 - (x - 65536);
         }

         int cls;
         if (y <= 29080) {
            cls = x <= 34576 ? 6 : 7;
         } else if (y <= 34504) {
            cls = x <= 23740 ? 0 : (x <= 34576 ? 3 : (x <= 45412 ? 8 : 9));
         } else if (y <= 42188) {
            cls = x <= 23740 ? 1 : (x <= 34576 ? 4 : (x <= 45412 ? 10 : 11));
         } else if (y <= 50776) {
            cls = x <= 23740 ? 2 : (x <= 34576 ? 5 : (x <= 45412 ? 12 : 13));
         } else {
            cls = x <= 34576 ? 14 : 15;
         }

         if (mirrored != 0) {
            cls += 16;
         }

         return cls;
      }
   }

   /**
    * zoneTable holds three bytes per left-half zone. Right-half zones share the entry of their
    * mirror.
    */
   public static int frameCount(int index) {
      if (index >= 16) {
         index -= 16;
      }

      return zoneTable[index * 3];
   }

   /**
    * Right-half zones map to the left-half value plus 7, and the centre strip maps to 6, so the
    * two sides never share a region number.
    */
   public static int zoneRegion(int index) {
      if (index == 32) {
         return 6;
      } else {
         return index >= 16 ? 7 + zoneTable[(index - 16) * 3 + 1] : zoneTable[index * 3 + 1];
      }
   }

   private static void applyLayout(int layout) {
      switch (layout) {
         case 0:
            // 33 bytes cover zones 0 to 32. Occupants are reset first, so placeUnits(100) and
            // arrangeUnits start from the default map before the formation is written.
            System.arraycopy(defaultOccupants, 0, slotOccupants, 0, 33);
            placeUnits(100);
            arrangeUnits(0);
            placeUnits(3);
            return;
         case 2:
            System.arraycopy(defaultOccupants, 0, slotOccupants, 0, 33);
            placeUnits(100);
            arrangeUnits(12);
            placeUnits(3);
            return;
         case 3:
            System.arraycopy(defaultOccupants, 0, slotOccupants, 0, 33);
            placeUnits(100);
            arrangeUnits(0);
            placeUnits(3);
            return;
         case 4:
            for(int slot = 0; slot < 10; ++slot) {
               int index;
               if ((actors[slot].stateFlags & 0xffff) != 0) {
                  int offset = actors[slot].attackLeft ? 16 : 0;
                  // Indexes above 31 wrap back into the 32 side zones; zone 32 is never produced
                  // here.
                  if ((index = formationSlots[60 + actors[slot].position] + offset) > 31) {
                     index -= 32;
                  }
               } else {
                  int offset = actors[slot].attackLeft ? 0 : 16;
                  index = formationSlots[15 + actors[slot].position] + offset;
               }

               // slotCoords stores x and y pairs, so zone n's coordinates sit at 2n and 2n+1.
               actors[slot].targetX = slotCoords[index << 1];
               actors[slot].targetY = slotCoords[(index << 1) + 1];
            }

            for(int slot = 0; slot < 10; ++slot) {
               courtProps[slot + 15].posX = actors[slot].attackLeft ? 131072 - frameCoords[slot % 5 << 1] : frameCoords[slot % 5 << 1];
            }

            // The shift binds after the subtraction, so this is 130 pixels in from the map's right
            // edge in fixed point. 33280 is 130 << 8, the same distance from the left edge.
            courtProps[43].posX = actors[0].attackLeft ? columnCount * 16 - 130 << 8 : 33280;
            courtProps[43].facing = actors[0].attackLeft ? 0 : 1;
            courtProps[44].posX = actors[0].attackLeft ? 33280 : columnCount * 16 - 130 << 8;
            courtProps[44].facing = actors[0].attackLeft ? 1 : 0;
            return;
         case 5:
            // Steps to the next formation while keeping the group digit. For example, 10 becomes
            // 13 and wraps to 4, so an index starting within 0 to 11 stays there.
            formationIndexA += 3;
            if (formationIndexA > 11) {
               formationIndexA -= 9;
            }

            applyLayout(6);
            return;
         case 6:
            placeUnits(3);
            return;
         case 7:
            formationA = (formationA + 1) % 3;
            System.arraycopy(defaultOccupants, 0, slotOccupants, 0, 33);
            arrangeUnits(1);
            break;
         default:
            return;
      }

   }

   /**
    * Releases any other actor holding the target zone before claiming it. The actor's old slot and
    * home zone are both cleared, so it never holds two zones.
    */
   public static void assignSlot(int slot, boolean useClassify) {
      targetSlot = useClassify ? classifyPosition(actors[slot].posX, actors[slot].posY) : actors[slot].homeSlot;
      if (slotOccupants[targetSlot] != slot && slotOccupants[targetSlot] != -1) {
         actors[slotOccupants[targetSlot]].release();
      }

      if (actors[slot].zone != -1) {
         slotOccupants[actors[slot].zone] = -1;
      }

      slotOccupants[actors[slot].homeSlot] = -1;
      slotOccupants[targetSlot] = (byte)slot;
      actors[slot].zone = targetSlot;
   }

   private static void arrangeUnits(int mode) {
      int spare = 0;
      if (mode == 0) {
         int formation = (actors[0].stateFlags & 0xffff) != 0 ? formationA : formationB;

         for(int slot = 0; slot < 10; ++slot) {
            if ((actors[slot].stateFlags & 0xffff) != 0 && actors[slot].stateFlags != 2) {
               int offset = actors[slot].attackLeft ? 16 : 0;
               int index = formationSlots[formation * 5 + actors[slot].position] + offset;
               actors[slot].zone = index;
               slotOccupants[index] = (byte)slot;
               moveUnit(slot, -10, 10, -5, 5);
            } else {
               actors[slot].zone = -1;
            }
         }
      } else if (mode == 1) {
         int formation = formationA;
         int offset = actors[activeEntity].attackLeft ? 16 : 0;
         int home = actors[activeEntity].homeSlot;
         int activeIndex = formationSlots[formation * 5 + actors[activeEntity].position] + offset;
         slotOccupants[home] = (byte)activeEntity;

         int index;
         for(int slot = 0; slot <= 4; ++slot) {
            if ((actors[slot].stateFlags & 0xffff) != 0 && slot != activeEntity) {
               // A teammate whose formation zone collides with the active actor's home zone takes
               // the active actor's formation zone instead, which swaps the two.
               if ((index = formationSlots[formation * 5 + actors[slot].position] + offset) != home) {
                  actors[slot].zone = index;
               } else {
                  index = activeIndex;
                  actors[slot].zone = index;
               }

               slotOccupants[index] = (byte)slot;
               moveUnit(slot, -10, 10, -5, 5);
            }
         }
      } else if (mode == 12) {
         for(int slot = 0; slot < 10; ++slot) {
            if ((actors[slot].stateFlags & 0xffff) != 0) {
               int offset = actors[slot].attackLeft ? 16 : 0;
               int index;
               if ((index = formationSlots[mode * 5 + actors[slot].position] + offset) > 31) {
                  index -= 32;
               }

               actors[slot].zone = index;
               slotOccupants[index] = (byte)slot;
               moveUnit(slot, -10, 10, -5, 5);
            } else {
               actors[slot].zone = -1;
            }
         }
      }

   }

   private static void placeUnits(int mode) {
      int spare = 0;
      if (mode == 100) {
         for(int slot = 0; slot < 10; ++slot) {
            if ((actors[slot].stateFlags & 0x7fff0000) != 0) {
               actors[slot].lockSlot = -1;
               actors[slot].leaderSlot = -1;
               actors[slot].pairSlot = -1;
               // Pairs each slot with the one five apart, e.g. 2 with 7.
               actors[slot].partner = slot >= 5 ? slot - 5 : slot + 5;
            } else {
               actors[slot].lockSlot = -1;
               actors[slot].partner = -1;
               actors[slot].leaderSlot = -1;
               actors[slot].pairSlot = -1;
            }
         }
      } else if (mode == 3) {
         int formation = (actors[0].stateFlags & 0x7fff0000) != 0 ? formationIndexA : formationIndexB;

         for(int slot = 0; slot < 10; ++slot) {
            if ((actors[slot].stateFlags & 0x7fff0000) != 0) {
               int offset = actors[slot].attackLeft ? 0 : 16;
               int index;
               // Any index beyond 32 is clamped to the centre zone.
               if ((index = formationSlots[formation * 5 + actors[slot].position] + offset) > 32) {
                  index = 32;
               }

               actors[slot].zone = index;
               moveUnit(slot, -10, 10, -5, 5);
            }
         }
      }

   }

   /**
    * Target priority is leader, then own zone, then partner. With none of these the actor keeps
    * its current target and updatePosition is not called. dir flips the x offset to match the
    * facing.
    */
   public static void moveUnit(int actor, int x0, int x1, int y0, int y1) {
      int dir = actors[actor].attackLeft ? 1 : -1;
      actors[actor].snapped = false;
      // The spans are shifted into fixed point.
      int spanX = MathUtil.randomInt(x0, x1) << 8;
      int spanY = MathUtil.randomInt(y0, y1) << 8;
      if (actors[actor].leaderSlot != -1) {
         actors[actor].targetX = actors[actors[actor].leaderSlot].posX - dir * spanX;
         actors[actor].targetY = actors[actors[actor].leaderSlot].posY + spanY;
      } else if (actors[actor].zone != -1) {
         actors[actor].targetX = spanX * dir + slotCoords[actors[actor].zone << 1];
         actors[actor].targetY = spanY + slotCoords[(actors[actor].zone << 1) + 1];
      } else {
         if (actors[actor].partner == -1) {
            return;
         }

         actors[actor].targetX = actors[actors[actor].partner].posX - dir * spanX;
         actors[actor].targetY = actors[actors[actor].partner].posY + spanY;
      }

      actors[actor].updatePosition();
   }

   /**
    * A locked target on the same side wins outright. Mode 32 uses fixed pairs: 0 with 1, and 5
    * with 6.
    */
   public static int choosePassTarget(int slot, boolean preferLast) {
      if (Actor.lockedTarget >= 0 && actors[Actor.lockedTarget].teamA == actors[slot].teamA) {
         return Actor.lockedTarget;
      } else if (gameMode == 32) {
         if (slot <= 1) {
            return 1 - slot;
         } else {
            return 11 - slot;
         }
      } else {
         int result = -1;
         int bestValue = 0;
         int spare = 0;
         int start = actors[slot].teamA ? 0 : 5;
         int end = actors[slot].teamA ? 4 : 9;
         int[] distances = new int[5];
         int[] ranks = new int[5];

         int other;
         for(other = start; other <= end; ++other) {
            distances[actors[slot].teamA ? other : other - 5] = MathUtil.distanceSq(actors[slot].posX, actors[slot].posY, actors[other].posX, actors[other].posY);
         }

         // Each teammate's rank counts how many others are at least as far away, so the nearest
         // gets 4. Distances 0, 10, 20, 30, 40 give ranks 4, 3, 2, 1, 0. On a tie the later index
         // scores.
         for(other = 0; other < 4; ++other) {
            for(int k = other + 1; k < 5; ++k) {
               if (distances[other] >= distances[k]) {
                  ++ranks[k];
               } else {
                  ++ranks[other];
               }
            }
         }

         other = 0;
         int counted = 0;

         for(int k = start; k <= end; ++k) {
            if (k != slot) {
               other = k;
               int score;
               if (!differs(actors[slot].attackLeft, actors[slot].posX > 65536) || !differs(actors[slot].attackLeft, actors[k].posX >= actors[slot].posX)) {
                  if (differs(actors[slot].attackLeft, actors[slot].posX < 65536) && differs(actors[k].attackLeft, actors[k].posX > 65536)) {
                     ++counted;
                  } else if ((score = actors[k].receiverValue(ranks[actors[slot].teamA ? k : k - 5])) > bestValue) {
                     bestValue = score;
                     result = k;
                  }
               }
            }
         }

         // With nothing chosen and preferLast set, returns the actor itself when all four
         // teammates fell in the counted case. Otherwise it returns the last teammate checked.
         if (result == -1 && preferLast) {
            if (counted == 4) {
               result = slot;
            } else {
               result = other;
            }
         }

         return result;
      }
   }

   private static void updateShake() {
      // shakeFrames counts the remaining shake frames. Each frame flips both offsets between -2 and
      // 2.
      if (shakeFrames-- > 0) {
         offsetX = offsetX >= 0 ? -2 : 2;
         shakeOffsetY = shakeOffsetY >= 0 ? -2 : 2;
      } else {
         shakeOffsetY = 0;
         offsetX = 0;
      }

   }

   /**
    * The horizontal dead zone lies leftLimit to rightLimit pixels right of cameraX. The
    * vertical one lies 120 to 173 pixels below cameraY. Without snap, the view eases toward the
    * focus by its speed (plus 4 horizontally) per frame.
    */
   public static void updateCamera(boolean snap) {
      if (!replayActive) {
         boolean leftFacing = actors[0].attackLeft;
         int focusX = gameBall.posX >> 8;
         int focusY = gameBall.posY >> 8;
         int focusDX = gameBall.velX >> 8;
         int focusDY = 0;
         if (gameMode == 8) {
            focusX = actors[0].posX >> 8;
            focusY = actors[0].posY >> 8;
            focusDX = actors[0].velX >> 8;
            focusDY = actors[0].velY >> 8;
         } else {
            boolean flag;
            if (gameBall.isHeld()) {
               focusX = actors[gameBall.holder].posX >> 8;
               focusY = actors[gameBall.holder].posY >> 8;
               focusDX = actors[gameBall.holder].velX >> 8;
               focusDY = actors[gameBall.holder].velY >> 8;
               if (actors[gameBall.holder].state != 25 && actors[gameBall.holder].state != 10) {
                  flag = true;
                  edgeMargin = flag;
               } else {
                  edgeMargin = false;
                  focusDX = focusDX < 0 ? -4 : 4;
               }
            } else if (gameBall.hasFlag(12320)) {
               edgeMargin = false;
               focusDX = focusDX < 0 ? -4 : 4;
            } else {
               flag = true;
               edgeMargin = flag;
            }
         }

         int startScroll = cameraX;
         int leftLimit;
         int rightLimit;
         if (leftFacing) {
            leftLimit = gameMode == 8 ? 10 : (possessionAttacksLeft ? 30 : 285);
            rightLimit = possessionAttacksLeft ? 35 : 290;
         } else {
            leftLimit = possessionAttacksLeft ? 30 : 285;
            rightLimit = possessionAttacksLeft ? 35 : 290;
         }

         // A stationary focus still yields a step of 4, so the camera keeps closing the gap.
         int stepAbs = focusDX < 0 ? -focusDX : (focusDX == 0 ? 4 : focusDX);
         int newScroll;
         int minClamp;
         // Example: cameraX 100, focus at 300 and leftLimit 285 aim at 15. The gap of 85
         // exceeds 8, so with step 4 the view moves to 92 this frame.
         if (cameraX > focusX - leftLimit) {
            if (!snap && cameraX - (focusX - leftLimit) > stepAbs + 4) {
               newScroll = cameraX - stepAbs;
               minClamp = 4;
            } else {
               newScroll = focusX;
               minClamp = leftLimit;
            }

            cameraX = newScroll - minClamp;
         } else if (cameraX < focusX - rightLimit) {
            if (!snap && focusX - rightLimit - cameraX > stepAbs + 4) {
               cameraX += stepAbs + 4;
            } else {
               cameraX = focusX - rightLimit;
            }
         }

         if (focusDY == 0) {
            if (cameraY > focusY - 120) {
               cameraY = focusY - 120;
            } else if (cameraY < focusY - 173) {
               cameraY = focusY - 173;
            }
         } else if (cameraY > focusY - 173 && focusDY < 0 || cameraY < focusY - 120 && focusDY > 0) {
            cameraY += focusDY;
         }

         int clampedY;
         // maxScrollX serves as the maximum scroll here.
         if (cameraX < 0) {
            cameraX = 0;
         } else if (cameraX > maxScrollX) {
            cameraX = maxScrollX;
         }

         // With edgeMargin the view stays 10 pixels clear of either end. It eases back by 4 per
         // frame unless snapping.
         if (cameraX < 10 && edgeMargin) {
            cameraX = snap ? 10 : startScroll + 4;
            if (cameraX > 10) {
               cameraX = 10;
            }
         } else if (cameraX > maxScrollX - 10 && edgeMargin) {
            if (snap) {
               newScroll = maxScrollX;
               clampedY = 10;
            } else {
               newScroll = startScroll;
               clampedY = 4;
            }

            cameraX = newScroll - clampedY;
            if (cameraX < maxScrollX - 10) {
               cameraX = maxScrollX - 10;
            }
         }

         if (cameraY < 0) {
            cameraY = 0;
         } else if (cameraY > mapHeight * 16 - 213 && mapHeight * 16 >= 213) {
            cameraY = mapHeight * 16 - 213;
         }

         // Records one x and y pair per replayWriteIndex index. The replayActive branch replays the pair
         // stored at replayPlayIndex.
         if (replayRecording) {
            savedCameras[replayWriteIndex << 1] = (short)cameraX;
            savedCameras[(replayWriteIndex << 1) + 1] = (short)cameraY;
         }

      } else {
         cameraX = savedCameras[replayPlayIndex << 1];
         cameraY = savedCameras[(replayPlayIndex << 1) + 1];
      }
   }

   // Keeps the 336-pixel-wide wrap-around tile buffer in step with the camera, then copies the visible part to the screen.
   private static void scrollTileView(int x, int y) {
      int cellX;
      int cellXEnd = (cellX = x >> 4) + 20;
      int cellY;
      int cellYEnd = (cellY = y >> 4) + viewRows;
      // Cells are 16-pixel tiles. If the view moved by at most 21 columns and viewHeight / 16 + 1
      // rows, only newly exposed columns and rows are drawn. Otherwise, or while tilesDirty is set, the
      // whole view is redrawn.
      if (!tilesDirty && (tileFirstCol > cellX ? tileFirstCol - cellX : cellX - tileFirstCol) <= 21 && (tileFirstRow > cellY ? tileFirstRow - cellY : cellY - tileFirstRow) <= viewHeight / 16 + 1) {
         if (tileFirstCol != cellX) {
            int from;
            int to;
            // Scrolling right draws from just past the old last column to the new last one.
            // Scrolling left draws from the new first column up to just before the old first.
            if (tileFirstCol < cellX) {
               from = tileLastCol + 1;
               to = cellXEnd;
            } else {
               from = cellX;
               to = tileFirstCol - 1;
            }

            int endX = to;
            drawTiles(from, cellY, endX, cellYEnd);
            tileFirstCol = cellX;
            tileLastCol = cellXEnd;
         }

         if (tileFirstRow != cellY) {
            int from;
            int to;
            if (tileFirstRow < cellY) {
               from = tileLastRow + 1;
               to = cellYEnd;
            } else {
               from = cellY;
               to = tileFirstRow - 1;
            }

            int endY = to;
            drawTiles(cellX, from, cellXEnd, endY);
            tileFirstRow = cellY;
            tileLastRow = cellYEnd;
         }
      } else {
         tilesDirty = false;
         tileFirstCol = cellX;
         tileFirstRow = cellY;
         tileLastCol = cellXEnd;
         tileLastRow = cellYEnd;
         drawTiles(cellX, cellY, cellXEnd, cellYEnd);
      }

      // These are buffer coordinates of the visible 320-pixel window. When right is not past left,
      // the window wraps across the buffer edge and is blitted in two or four pieces. For x = 330,
      // left is 330 and right is 314: 6 pixels come from the buffer's end and 314 from its start,
      // placed at screen x 6.
      int left = x % 336;
      int top = y % bufferHeight;
      int right = (x + 320) % 336;
      int bottom = (y + viewHeight) % bufferHeight;
      int sx;
      int sy;
      int w;
      int h;
      int dstX;
      int dstY;
      if (right > left) {
         if (bottom > top) {
            sx = left;
            sy = top;
            w = 320;
            h = viewHeight;
            dstX = 0;
            dstY = viewTop;
         } else {
            drawBackBufferRegion(left, top, 320, viewHeight - bottom, 0, viewTop);
            sx = left;
            sy = 0;
            w = 320;
            h = bottom;
            dstX = 0;
            dstY = viewTop + viewHeight - bottom;
         }
      } else if (bottom > top) {
         drawBackBufferRegion(left, top, 320 - right, viewHeight, 0, viewTop);
         sx = 0;
         sy = top;
         w = right;
         h = viewHeight;
         dstX = 320 - right;
         dstY = viewTop;
      } else {
         drawBackBufferRegion(left, top, 320 - right, viewHeight - bottom, 0, viewTop);
         drawBackBufferRegion(left, 0, 320 - right, bottom, 0, viewTop + viewHeight - bottom);
         drawBackBufferRegion(0, top, right, viewHeight - bottom, 320 - right, viewTop);
         sx = 0;
         sy = 0;
         w = right;
         h = bottom;
         dstX = 320 - right;
         dstY = viewTop + viewHeight - bottom;
      }

      drawBackBufferRegion(sx, sy, w, h, dstX, dstY);
   }

   // Draws map tiles in the given cell range into the wrap-around back buffer.
   private static void drawTiles(int x0, int y0, int x1, int y1) {
      int spare = 0;
      // Rows and columns wrap modulo the buffer size, so each map cell always lands in the same
      // buffer slot.
      int py = (y0 << 4) % bufferHeight;

      for(int ty = y0; ty <= y1; ++ty) {
         int px = (x0 << 4) % 336;

         for(int tx = x0; tx <= x1; ++tx) {
            int idx = -1;
            // Cells outside the map are skipped and leave whatever the buffer already held.
            if (tx >= 0 && tx < columnCount && ty >= 0 && ty < mapHeight) {
               idx = (ty * columnCount + tx) << 1;
            }

            if (idx >= 0) {
               // Each cell is two bytes. The tile number has 12 bits: the low nibble of the first
               // byte and all of the second. Bit 7 flips horizontally, bit 6 flips vertically and
               // bit 5 selects the secondary sheet. Cell 3 of row 2 on a 40-column map starts at
               // byte 166.
               int tile = mapTiles[idx + 1] & 255 | (mapTiles[idx] & 15) << 8;
               int flipX = mapTiles[idx] & 128;
               int flipY = mapTiles[idx] & 64;
               int usePrimary = (mapTiles[idx] & 32) == 0 ? 1 : 0;
               int srcY = tile / (usePrimary != 0 ? spriteCols : maskCols) << 4;
               int srcX = tile % (usePrimary != 0 ? spriteCols : maskCols) << 4;
               int transform = 0;
               // Values 2 and 1 are the MIDP Sprite transforms TRANS_MIRROR and
               // TRANS_MIRROR_ROT180; together they make 3, TRANS_ROT180.
               if (flipX != 0) {
                  transform |= 2;
               }

               if (flipY != 0) {
                  transform |= 1;
               }

               // The clip limits each draw to its 16-pixel slot. Anchor 20 is TOP | LEFT.
               backGraphics.setClip(px, py, 16, 16);
               Image image = usePrimary != 0 ? primaryTiles : secondaryTiles;
               // Tile numbers past the sheet's last row are not drawn.
               if (srcY + 16 <= image.getHeight()) {
                  backGraphics.drawRegion(image, srcX, srcY, 16, 16, transform, px, py, 20);
               }
            }

            px += 16;
            if (px >= 336) {
               px -= 336;
            }
         }

         py += 16;
         if (py >= bufferHeight) {
            py -= bufferHeight;
         }
      }

   }

    /**
     * Copies the w x h area at (x, y) of backBuffer to (dx, dy) by clipping to the target and
     * offsetting; the clip is left set.
     */
    private static void drawBackBufferRegion(int x, int y, int w, int h, int dx, int dy) {
        setClipRect(screenGraphics, dx, dy, w, h);
        drawImageAt(backBuffer, dx - x, dy - y);
    }

    /**
     * A colour of -1 skips that part. The outline is skipped when it equals the fill and is drawn
     * inside the w x h box. The clip is first reset to the full 320x213 screen.
     */
    private static void fillAndOutlineRect(int drawColor, int inactiveColor, int x, int y, int w, int h) {
        setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
        if (drawColor != -1) {
            screenGraphics.setColor(drawColor);
            screenGraphics.fillRect(x, y, w, h);
        }
        if (inactiveColor != -1 && inactiveColor != drawColor) {
            screenGraphics.setColor(inactiveColor);
            screenGraphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    private static void drawTiledBand(int x, int y, int w, int h, int colorSelector) {
        // Selectors 0-6 give alpha (2 << s) - 1, which runs from 1 to 127. Any other selector
        // keeps 224, the alpha gradientColors is filled with, so no pixel rewrite is needed.
        int mask = 224;
        if (colorSelector >= 0 && colorSelector < 7)
            mask = (2 << colorSelector) - 1;

        setClipRect(screenGraphics, x, y, w, h);
        int row = 0;
        // Draws h/20 + 1 strips of 20 rows from the 320x20 buffer and the clip trims the last one.
        // For example, h 45 draws 3 strips and shows 45 rows.
        while (row < h / 20 + 1) {
            drawRgbTinted(gradientColors, 0, x, y + row * 20, 320, 20,
                    mask);
            row++;
        }
        setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawImageAt(Image image, int x, int y) {
        // 20 is Graphics.TOP | Graphics.LEFT.
        screenGraphics.drawImage(image, x, y, 20);
    }

    private static void fillScreenRect(int x, int y, int w, int h) {
        screenGraphics.fillRect(x, y, w, h);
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
                    int pixelIndex = index;
                    iArr[pixelIndex] = iArr[pixelIndex] & 16777215;
                    iArr = pixels;
                    pixelIndex = index;
                    iArr[pixelIndex] = iArr[pixelIndex] | mask;
                }
                index++;
            }
        }
        screenGraphics.drawRGB(pixels, offset, width, x, y, width,
                height, true);
    }

    private static void drawScrollingText(String text, int y, int maxChars) {
        useShadow = false;
        layoutText(text, 0, 0, maxChars);
        useShadow = true;
        // The first pass only measures, so fontAscent holds the text width. Copies are then tiled
        // every width + 40 pixels and shifted left 2 pixels per tick. For example, width 60 gives
        // a step of 100 and a start offset cycling 0, -2, ... -98. useShadow is left true.
        int s = (int) (-tickCount % ((fontAscent + 40) / 2)) * 2;
        while (s < 320) {
            layoutText(text, s, y, maxChars);
            s += fontAscent + 40;
        }
    }

    // Wrapping with no width limit; fontAscent holds the widest line after.
    private static int layoutText(String text, int x, int y, int maxChars) {
        return wrapText(text, x, y, maxChars, 1000);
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
        int posX = (maxChars & 0xFF0000) >> 16;
        fontHeight = 0;
        if (pagedText) {
            startIdx = idx = pageStart;
            pagedTextDone = false;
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
                    lineWidth += sprites[font].charWidth(cp2 - 33);
                } else if (cp2 == 169) {
                    lineWidth += sprites[font].charWidth(92);
                } else if (cp2 == 186 || cp2 == 176) {
                    lineWidth += sprites[font].charWidth(93);
                } else if (cp2 == 161) {
                    lineWidth += sprites[font].charWidth(119);
                } else if (cp2 >= 191 && cp2 <= 255) {
                    lineWidth += sprites[font].charWidth((int) accentGlyphs[cp2 - 191]);
                } else if (cp2 == 123) {
                    lineWidth += sprites[font].charWidth(97);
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
                            sprites[font].drawFrame(screenGraphics, cp, textX, y,
                                    0, 0, 0, startIdx2, -1);
                        }
                        textX += sprites[font].charWidth(cp);
                    }
                }
            }
            startIdx = idx;
            y += posX;
            fontHeight += posX;
            lineCount++;
            // Paged mode stops after 3 lines and saves the next start in nextPageStart. pagedTextDone
            // becomes true once the end of the text is reached, and the next call resumes from
            // pageStart.
            if (pagedText) {
                if (startIdx >= len) {
                    pagedTextDone = true;
                }
                if (lineCount < 3) {
                    continue;
                }
                nextPageStart = startIdx;
                break;
            }
        }
        fontAscent = widestLine;
        return lineCount;
    }

    public static boolean isKeyHeld(int key) {
        if ((heldKeys & key) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int key) {
        if ((pressedKeys & key) != 0) {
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
        currentKeyMask = keyToMask(keyCode);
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
                    if (currentPeriod < 3) {
                        currentPeriod = 3;
                    }
                    deadlineMillis = 1000L;
                } else if (gameMode == 8) {
                    deadlineMillis = 1000L;
                    counters[0] = (short) 99;
                } else if (gameMode == 16) {
                    actors[5].setState(-1);
                    actors[0].setState(33);
                    actors[0].scriptState = 112;
                    Actor.scores[0] = 99;
                }
            } else if (cheatLastKey == 1 && gameMode <= 4) {
                if (counters[19] <= counters[0]) {
                    counters[19] = (short) (counters[0] + 1);
                }
                if (currentPeriod < 3) {
                    currentPeriod = 3;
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
        pendingReleased |= keyToMask(keyCode);
        selectedIndex = 0;
        currentKeyMask = 0;
    }

    public static void clearKeys() {
        pressedKeys = 0;
        pendingPressed = pressedKeys;
        heldKeys = pendingPressed;
        currentKeyMask = heldKeys;
        pendingReleased = currentKeyMask;
        releasedKeys = pendingReleased;
        activeKeys = releasedKeys;
    }

    public static void releaseSelectKeys() {
        // -8209 clears bits 8192 and 16 (keys '5'/'f' and -5); -257 clears bit 256 (key '0').
        heldKeys &= -8209;
        heldKeys &= -257;
    }

    /**
     * pendingPressed and pendingReleased collect presses and releases from the event callbacks between
     * frames. Here they become this frame's edges: pressedKeys holds newly pressed keys and releasedKeys
     * holds released ones.
     */
    private static void updateKeyState() {
        pressedKeys = pendingPressed;
        releasedKeys = pendingReleased;
        // Presses are added before releases are removed, so a key pressed and released within one
        // frame appears in pressedKeys but is not left held.
        heldKeys |= pressedKeys;
        heldKeys &= ~releasedKeys;
        pendingPressed = 0;
        pendingReleased = 0;
        // KEY_LEFT is bits 4 and 4096 (key -3 and '4'/'d'), and KEY_RIGHT is bits 8 and 16384 (key -4 and
        // '6'/'g'). selectedIndex counts the frames they stay held on screens 13, 17 and 6, and
        // any key event zeroes it.
        if ((screenState == 13 || screenState == 17 || screenState == 6) && (isKeyHeld(Actor.KEY_LEFT) || isKeyHeld(Actor.KEY_RIGHT))) {
            selectedIndex++;
        }
        // activeKeys combines held keys with newly pressed ones.
        activeKeys = 0;
        activeKeys |= heldKeys;
        activeKeys |= pressedKeys;
    }

    /**
     * Returns at once while suspended is set. pausedState keeps GameEngine.loopingSound for the resume
     * path, or -1 when the engine was suspended instead.
     */
    public final void hideNotify() {
        if (suspended) {
            return;
        }
        pausedState = -1;
        suspended = true;
        if (screenState == 5 && pauseAllowed) {
            GameEngine.stop();
        } else {
            pausedState = GameEngine.loopingSound;
            GameEngine.stop();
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
     * came on screen 5 with pauseAllowed set, it goes to screen 25 for gameMode 8-64 and to screen 24
     * otherwise.
     */
    public final void showNotify() {
        boolean isArcade = false;
        menuSelection = 0;
        pendingReleased = 0;
        releasedKeys = 0;
        heldKeys = 0;
        pendingPressed = 0;
        pressedKeys = 0;
        startTime = System.currentTimeMillis();
        if (screenState == 5 && pauseAllowed) {
            if (gameMode >= 8 && gameMode <= 64) {
                isArcade = true;
            }
            changeScreen(isArcade ? 25 : 24, 0);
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
        int maskLen = readLittleEndianShort(packed, 0);
        int imgLen = readLittleEndianShort(packed, 2);
        int stride = readLittleEndianShort(packed, 4);
        byte[] out = new byte[(maskLen + imgLen + stride)];
        System.arraycopy(packed, 6, out, 0, maskLen);
        System.arraycopy(packed, 6 + maskLen, out, maskLen + stride, imgLen);
        System.arraycopy(packed, 6 + maskLen + imgLen + 2 + index * stride, out, maskLen, stride);
        return Image.createImage(out, 0, maskLen + stride + imgLen);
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
                sprites[29] = new Sprite(readResourceBytes(openResource(strings[0]), 0));
                sprites[29].setFrame(0, 0, -1, -1, true);
                fillAndOutlineRect(0, -1, 0, 0, GAME_W, GAME_H);
            }
        } else {
            fillAndOutlineRect(0, -1, 0, 0, GAME_W, GAME_H);
        }
        if (stage == 51) {
            sprites[8] = new Sprite(readResourceBytes(openResource(strings[40]), 0));
            sprites[8].buildPaletteRows(strings[40], 4);
            sprites[8].reset();
        } else if (stage == 52) {
            loadLayoutScript();
        } else if (stage == 53) {
            sprites[19] = new Sprite(readResourceBytes(openResource(strings[48]), 0));
            sprites[19].setFrame(0, 0, -1, -1, true);
        } else if (stage == 54) {
            sprites[20] = new Sprite(readResourceBytes(openResource(strings[42]), 0));
            sprites[20].setFrame(0, 0, -1, -1, true);
        } else if (stage == 55) {
            playerNames = loadStringTable(strings[50], 2);
            teamNames = loadStringTable(strings[51], 2);
            gameNames = loadStringTable("/IGP0.bin", 1);
            try {
                splashImage = Image.createImage("/splash.png");
            } catch (Exception exception) {
            }
        } else if (stage == 56) {
            sprites[18] = new Sprite(readResourceBytes(openResource(strings[31]), 0));
            sprites[18].setFrame(0, 0, -1, -1, true);
        } else if (stage == 57) {
            sprites[28] = new Sprite(readResourceBytes(openResource(strings[45]), 0));
            sprites[28].setFrame(0, 0, -1, -1, true);
            sprites[24] = new Sprite(readResourceBytes(openResource(strings[46]), 0));
            sprites[24].setFrame(0, 0, -1, -1, true);
        } else if (stage == 58) {
            sprites[25] = new Sprite(readResourceBytes(openResource(strings[47]), 0));
            sprites[25].setFrame(0, 0, -1, -1, true);
        } else if (stage == 59) {
            sprites[13] = new Sprite(readResourceBytes(openResource(strings[26]), 0));
            sprites[13].setFrame(0, 0, -1, true);
        } else if (stage == 60) {
            sprites[23] = new Sprite(readResourceBytes(openResource(strings[49]), 0));
            sprites[23].setFrame(0, 0, -1, -1, true);
        } else if (stage != 61) {
            if (stage == 62) {
                cardTable = readResourceBytes(openResource(strings[11]), 0);
                teamTable = readResourceBytes(openResource(strings[10]), 0);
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
                promoSprite = new Sprite(readResourceBytes(openResource("/IGP.bin"), 0));
                promoSprite.setFrame(0, 0, -1, -1, true);
                playMusicTrack(-1);
            } else if (stage >= 64 && stage < 88) {
                // Stages 64-87 pass tracks 0-23.
                playMusicTrack(stage - 64);
            } else if (stage == 93) {
                stage = -1;
                changeScreen(48, 0);
                exitCountdown = 5;
            }
        }
        clearKeys();
        collectGarbage();
        if (stage >= 1) {
            fillAndOutlineRect(0, -1, 0, 0, GAME_W, GAME_H);
            drawSpriteFrame(29, 0, stage - 1, 160, 106, 0, 0);
            // From stage 51 the bar fills over 42 steps inside a 102x4 outline: stage 51 gives
            // width 2 and stage 92 gives width 100.
            if (stage >= 51) {
                fillAndOutlineRect(-1, 16777215, 109, 180, 102, 4);
                fillAndOutlineRect(16711680, -1, 110, 181, (stage - 50) * 100 / 42, 2);
            }
        }
        stage++;
    }

    private static void updateSoundPrompt() {
        runScriptNode(48, true);
        // KEY_UP tests bits 1 and 1024 (key -1 or '2'/'r'), KEY_DOWN tests bits 2 and 65536, and
        // 2105360 tests bits 2097152, 8192 and 16. Adding 2 before % 2 keeps the index from going
        // negative.
        if (isKeyPressed(Actor.KEY_UP)) {
            menuSelection = ((menuSelection - 1) + 2) % 2;
        } else if (isKeyPressed(Actor.KEY_DOWN)) {
            menuSelection = (menuSelection + 1) % 2;
        } else if (isKeyPressed(2105360)) {
            if (menuSelection == 1) {
                soundEnabled = true;
            }
            releaseLayer(29);
            screenState = 29;
            GameEngine.play(9, false);
            clearKeys();
            tickCount = 0;
        }
    }

    /**
     * The text blinks on for 6 of every 12 ticks. Any fresh key press moves to screen 32 and drops
     * the splash image.
     */
    private static void drawSplash() {
        fillAndOutlineRect(2173801, -1, 0, 0, GAME_W, GAME_H);
        drawImageAt(splashImage, 0, 0);
        if (tickCount % 12 < 6) {
            layoutText(strings[403], 160, 106, 4113);
        }
        if (pressedKeys != 0) {
            clearKeys();
            changeScreen(32, 0);
            splashImage = null;
        }
    }

    public static DataInputStream openResource(String path) {
        try {
            return new DataInputStream(new Object().getClass().getResourceAsStream(path));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null on any failure; the stream is closed only on success.
     */
    public static byte[] readResourceBytes(DataInputStream in, int index) {
        try {
            readOffsetTable(in, index);
            byte[] buffer = new byte[resourceLength];
            in.readFully(buffer);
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
            in.readFully(offsetTable);
            if (index > 0) {
                offset = readBEInt(offsetTable, (index - 1) * 4);
            }
            resourceLength = readBEInt(offsetTable, index * 4) - offset;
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
        collectGarbage();
    }

    /**
     * Vibrates for 500 ms when saveData[5] is 1; errors such as a missing display are ignored.
     */
    static void vibrateIfEnabled() {
        try {
            if (saveData[5] == 1) {
                display.vibrate(500);
            }
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Sums the top three bits (0-7) of saveData[80 + character*30 + i] for i in [startLevel,
     * endLevel), reading a 30x30 byte grid.
     */
    private static int sumWins(int character, int startLevel, int endLevel) {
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
    private static int countLosses(int a) {
        int b = sumWins(a, 0, 30);
        return saveData[(50 + a)] - b;
    }

    /**
     * Returns 1 when a ranks at or above b. Ties are settled in order by the full row sum, then
     * the sum over the half (0-14 or 15-29) containing each one's own index, then the a-vs-b cell
     * against the b-vs-a cell. A complete tie goes to a only if a is the player's team saveData[42].
     */
    private static int ranksAtOrAbove(int a, int b) {
        int aScore = sumWins(a, 0, 30);
        int bScore = sumWins(b, 0, 30);
        if (aScore < bScore) {
            return 0;
        }
        if (aScore == bScore) {
            int aRearLevel = sumWins(a, a < 15 ? 0 : 15, a < 15 ? 15 : 30);
            int bRearLevel = sumWins(b, b < 15 ? 0 : 15, b < 15 ? 15 : 30);
            if (aRearLevel < bRearLevel) {
                return 0;
            }
            if (aRearLevel == bRearLevel) {
                int keyAB = (saveData[(80 + a * 30 + b)] & 255) >> 5;
                if (keyAB < (saveData[(80 + b * 30 + a)] & 255) >> 5) {
                    return 0;
                }
                if (keyAB > (saveData[(80 + b * 30 + a)] & 255) >> 5) {
                    return 1;
                }
                if (a == saveData[42]) {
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

    /**
     * Stores the five top-ranked of the 300 counters at 1190 as big-endian shorts at 1550..1559.
     * Five is the limit, because a sixth would overwrite 1560, the pairing count.
     */
    private static void fillSlots() {
        int[] ranking = GameCanvas.rankCounterIndexes(0, 300);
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
    private static int[] rankCounterIndexes(int start, int count) {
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
     * Orders each group of five at 1490..1519, swapping a neighbour pair when ranksAtOrAbove returns 0
     * for it.
     */
    private static void sortStandings() {
        // sort each of the six groups of five entries
        for (int group = 0; group < 6; group++) {
            for (int end = group * 5 + 4; end > group * 5; end--) {
                for (int j = group * 5; j < end; j++) {
                    if (GameCanvas.ranksAtOrAbove(saveData[1490 + j], saveData[1490 + j + 1]) == 0) {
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
                if (GameCanvas.ranksAtOrAbove(saveData[1520 + i], saveData[1520 + i + 1]) == 0) {
                    GameCanvas.swapBytes(saveData, 1520 + i, 1520 + i + 1);
                }
            }
        }
        for (int end = 29; end > 18; end--) {
            for (int i = 18; i < end; i++) {
                if (GameCanvas.ranksAtOrAbove(saveData[1520 + i], saveData[1520 + i + 1]) == 0) {
                    GameCanvas.swapBytes(saveData, 1520 + i, 1520 + i + 1);
                }
            }
        }
        // The first four entries of each half (1520..1523 and 1535..1538) are sorted last. Entries
        // 3 and 18 belong to both ranges, so running these blocks before the twelve-entry sorts
        // would change the result.
        for (int end = 3; end > 0; end--) {
            for (int i = 0; i < end; i++) {
                if (GameCanvas.ranksAtOrAbove(saveData[1520 + i], saveData[1520 + i + 1]) == 0) {
                    GameCanvas.swapBytes(saveData, 1520 + i, 1520 + i + 1);
                }
            }
        }
        for (int end = 18; end > 15; end--) {
            for (int i = 15; i < end; i++) {
                if (GameCanvas.ranksAtOrAbove(saveData[1520 + i], saveData[1520 + i + 1]) == 0) {
                    GameCanvas.swapBytes(saveData, 1520 + i, 1520 + i + 1);
                }
            }
        }
    }

    /**
     * Each call starts from the stored pairings at 1160. Values go to 1100+2i, 30 shorts ending at
     * 1159, and results to 1040+2i.
     */
    private static void simulateRound(boolean humanTurn, boolean advanceCounter) {
        System.arraycopy(saveData, 1160, saveData, 980, 30);
        if (advanceCounter) {
            saveData[48]++;
        }
        for (int slotIndex = 0; slotIndex < 30; slotIndex++) {
            if ((saveData[980 + slotIndex] & 64) != 0) {
                // the low six bits hold the index of the paired slot
                int opponentSlot = saveData[980 + slotIndex] & 63;
                int flip = 0;
                // saveData[42] is the player's slot. On the human turn the player's pairing is
                // skipped here and settled by playSeasonRound from counters.
                if (opponentSlot == saveData[42] || slotIndex == saveData[42]) {
                    if (humanTurn) {
                        continue;
                    }
                    if (cheatToggle) {
                        flip = 1;
                    }
                }
                // As in the bracket code, equal values go to the partner side, and applyMove's
                // third argument is true when the first-named side is higher.
                byte[] lineupResult = GameCanvas.simulateMatch(slotIndex, opponentSlot);
                // With cheatToggle set, the values are swapped so the player's side never ends
                // lower. An equal pair is left as is.
                if (flip == 1
                        && (slotIndex == saveData[42] && lineupResult[1] > lineupResult[0]
                                || opponentSlot == saveData[42] && lineupResult[0] > lineupResult[1])) {
                    byte temp = lineupResult[0];
                    lineupResult[0] = lineupResult[1];
                    lineupResult[1] = temp;
                }
                GameCanvas.writeShortBE(saveData, 1100 + slotIndex * 2, lineupResult[0]);
                GameCanvas.writeShortBE(saveData, 1100 + opponentSlot * 2, lineupResult[1]);
                int moveDir;
                if (lineupResult[0] > lineupResult[1]) {
                    // The stored result is the winner index times ten plus lineupResult[2]; winner
                    // 7 with 3 gives 73.
                    moveDir = slotIndex * 10 + lineupResult[2];
                    GameCanvas.writeShortBE(saveData, 1040 + slotIndex * 2, moveDir);
                } else {
                    moveDir = opponentSlot * 10 + lineupResult[2];
                    GameCanvas.writeShortBE(saveData, 1040 + opponentSlot * 2, moveDir);
                }
                GameCanvas.applyMove(slotIndex, opponentSlot, lineupResult[0] > lineupResult[1], moveDir);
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
    private static void playSeasonRound(boolean humanTurn) {
        if (saveData[1560] != 0) {
            int playerWon = 0;
            for (int slotIndex = 0; slotIndex < saveData[1560]; slotIndex++) {
                int winsNeeded = GameCanvas.seriesWinsNeeded();
                if (saveData[1578 + slotIndex * 2] < winsNeeded && saveData[1578 + slotIndex * 2 + 1] < winsNeeded) {
                    // On the human turn, the player's pairing uses counters[0] for the player and
                    // counters[19] for the opponent, written in side order. Equal values credit
                    // the opponent.
                    if (humanTurn && (saveData[1562 + slotIndex * 2] == saveData[42] || saveData[1562 + slotIndex * 2 + 1] == saveData[42])) {
                        if (bestPlayerSlot == -1) {
                            GameCanvas.toPercentage(1, 2, true);
                            GameCanvas.toPercentage(12, 13, true);
                            GameCanvas.toPercentage(20, 21, true);
                            GameCanvas.toPercentage(31, 32, true);
                            bestPlayerSlot = GameCanvas.findBestPlayer();
                        }
                        // Credits go to 1190 + side*10 + digit, one of ten counters per slot; 30
                        // slots of ten fill 1190..1489.
                        int digit = bestPlayerSlot % 10;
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
                        byte[] pick = GameCanvas.simulateMatch(firstHome ? saveData[1562 + slotIndex * 2] : saveData[1562 + slotIndex * 2 + 1], firstHome ? saveData[1562 + slotIndex * 2 + 1] : saveData[1562 + slotIndex * 2]);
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
                int winsNeeded = GameCanvas.seriesWinsNeeded();
                if (saveData[1562 + slotIndex * 2] != saveData[42] && saveData[1562 + slotIndex * 2 + 1] != saveData[42]
                        || saveData[1578 + slotIndex * 2] != winsNeeded && saveData[1578 + slotIndex * 2 + 1] != winsNeeded) {
                    slotIndex++;
                    continue;
                }
                playerInvolved = 1;
                if (saveData[1578 + slotIndex * 2] == winsNeeded && saveData[1562 + slotIndex * 2] == saveData[42]
                        || saveData[1578 + slotIndex * 2 + 1] == winsNeeded && saveData[1562 + slotIndex * 2 + 1] == saveData[42]) {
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
                int winsNeeded = GameCanvas.seriesWinsNeeded();
                if (saveData[1578 + j * 2] < winsNeeded && saveData[1578 + j * 2 + 1] < winsNeeded) {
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
            GameCanvas.simulateRound(humanTurn, true);
            if (humanTurn) {
                if (bestPlayerSlot == -1) {
                    GameCanvas.toPercentage(1, 2, true);
                    GameCanvas.toPercentage(12, 13, true);
                    GameCanvas.toPercentage(20, 21, true);
                    GameCanvas.toPercentage(31, 32, true);
                    bestPlayerSlot = GameCanvas.findBestPlayer();
                }
                // If picking still left -1, use 0 so digit is not negative.
                if (bestPlayerSlot == -1) {
                    bestPlayerSlot = 0;
                }
                int digit = bestPlayerSlot % 10;
                GameCanvas.writeShortBE(saveData, 1100 + saveData[42] * 2, GameCanvas.counters[0]);
                GameCanvas.writeShortBE(saveData, 1100 + opponentTeam * 2, GameCanvas.counters[19]);
                int score;
                if (GameCanvas.counters[0] > GameCanvas.counters[19]) {
                    score = digit + saveData[42] * 10;
                    GameCanvas.writeShortBE(saveData, 1040 + saveData[42] * 2, score);
                } else {
                    score = digit + opponentTeam * 10;
                    GameCanvas.writeShortBE(saveData, 1040 + opponentTeam * 2, score);
                }
                // The sides are named in the same order as the comparison, so the third argument
                // again says whether the first-named side scored more.
                GameCanvas.applyMove(flipped ? saveData[42] : opponentTeam, flipped ? opponentTeam : saveData[42], flipped ? GameCanvas.counters[0] > GameCanvas.counters[19] : GameCanvas.counters[19] > GameCanvas.counters[0], score);
            }
            if (saveData[49] == 0) {
                GameCanvas.scheduleNextRound();
            }
            // These checks run in sequence, so a 1 set during scheduleNextRound becomes 2 on the
            // same turn.
            if (saveData[49] == 1) {
                saveData[49] = 2;
            }
            GameCanvas.sortStandings();
            GameCanvas.fillSlots();
        }
        GameCanvas.syncRecordStore(true);
    }

    /**
     * In mode 1 (saveData[44]) the bracket steps 8, 4, 2, 1. Otherwise a count of 8 jumps straight
     * to a single final between 1520 and 1535.
     */
    private static void setupPlayoffRound(int value) {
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
    private static int seriesWinsNeeded() {
        return 4;
    }

    private static void paintMenu() {
        GameCanvas.runScriptNode(31, true);
        GameCanvas.setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
        GameCanvas.drawSpriteNode(43 + menuSelection, 31, 8, false);
        if (hubExitRequested) {
            return;
        }
        if (hubPanel == 7) {
            menuSelection = 0;
            animStep = 0;
            panelMotion = -1;
            GameCanvas.panelY = saveData[1665] == 32 || saveData[1665] == 16 ? 30 : 79;
            GameCanvas.bottomY = GameCanvas.panelY + 15;
            GameCanvas.updatePanel(hubPanel);
            return;
        }
        if (saveData[1561] == 0) {
            GameCanvas.sprites[19].drawFrame(screenGraphics, 62, 161, 167, 0, 0, 0, 0, 0);
        }
        GameCanvas.sprites[19].drawFrame(screenGraphics, 64, 161, 167, 0, 0, 0, 0, 0);
        // Entries 1 and 2 map to panels 8 and 9, and the rest pass through. A true return from
        // updatePanel skips text and input for this frame.
        int index = menuSelection == 1 ? 8 : (menuSelection == 2 ? 9 : menuSelection);
        hubPanel = index;
        if (GameCanvas.updatePanel(hubPanel)) {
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
            panelMotion = -1;
            // Selecting entry 0 after the stage has ended (1664) opens the result panel, action 7,
            // instead of changing state.
            if (menuSelection == 0) {
                if (saveData[1664] == 1) {
                    menuSelection = 0;
                    animStep = 0;
                    panelMotion = -1;
                    GameCanvas.panelY = saveData[1665] == 32 || saveData[1665] == 16 ? -1 : 79;
                    GameCanvas.bottomY = GameCanvas.panelY + 15;
                    hubPanel = 7;
                    return;
                }
                animOffsetA = 1;
                animOffsetB = -60;
            }
            animStep = 0;
            if (menuSelection == 1 || menuSelection == 2) {
                GameCanvas.layoutSlots(menuSelection);
            }
            GameEngine.play(15);
        } else if (GameCanvas.isKeyPressed(Actor.KEY_LEFT)) {
            // (x+5)%6 steps back one place with wrap, so 0 goes to 5. Entry 1 is skipped in round
            // 0, and entry 3 is never kept: up from 4 lands on 2, and down from 2 lands on 4.
            menuSelection = (menuSelection + 5) % 6;
            if (menuSelection == 1 && saveData[1561] == 0) {
                menuSelection = (menuSelection + 5) % 6;
            }
            if (menuSelection == 3) {
                menuSelection = 2;
            }
        } else if (GameCanvas.isKeyPressed(Actor.KEY_RIGHT)) {
            menuSelection = (menuSelection + 1) % 6;
            if (menuSelection == 1 && saveData[1561] == 0) {
                menuSelection = (menuSelection + 1) % 6;
            }
            menuSelection = menuSelection == 3 ? 4 : menuSelection;
        } else if (GameCanvas.isKeyPressed(1048576)) {
            hubExitRequested = true;
            GameCanvas.clearKeys();
        }
    }

    // Slides the panel for the given page in or out, draws its contents and handles
    // its keys; returns false once the panel has slid off the bottom of the screen.
    private static boolean updatePanel(int page) {
        int baseY;
        // panelMotion is the panel's motion state: -1 slides in, 0 rests and takes keys, and 1 slides
        // out. Sliding in moves 30 px a frame toward the resting y in layoutPositions[page][0][0].
        // For example, from 164 toward 40 it goes 134, 104, 74, 44 and is then clamped to 40.
        if (panelMotion == -1) {
            if (panelY <= layoutPositions[page][0][0]) {
                panelMotion = 0;
            } else {
                panelY -= 30;
                if (panelY < layoutPositions[page][0][0]) {
                    panelY = layoutPositions[page][0][0];
                    panelMotion = 0;
                }
                // bottomY (the top of the body content, 15 px under the header) is reset only
                // while moving. Once at rest it holds the scroll offset that the up and down keys
                // change.
                baseY = panelY;
                bottomY = baseY + 15;
            }
        } else if (panelMotion == 1) {
            // On page 0 the top strip retracts together with the panel.
            if (page == 0) {
                animOffsetA = -1;
            }
            panelY += 30;
            baseY = panelY;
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
            // When saveData[48] equals half the season length (integer division, so 7 gives 3),
            // the strip shows the placeholder frames 30 and 31 instead of the real pairing.
            if (saveData[48] != seasonLengths[saveData[43]] / 2) {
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
                    // p*2 (parallel to the ids at 1562) equal to seriesWinsNeeded().
                    if (saveData[1560] > 0) {
                        int winsNeeded = seriesWinsNeeded();
                        for (int p = 0; p < saveData[1560]; p++) {
                            if ((saveData[1562 + p * 2] == saveData[42] || saveData[1562 + p * 2 + 1] == saveData[42])
                                    && (saveData[1578 + p * 2] == winsNeeded || saveData[1578 + p * 2 + 1] == winsNeeded)) {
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
                        sprites[23].drawFrame(screenGraphics, 4, 160, animOffsetB, 0, 0, 0, 0, -1);
                        sprites[19].drawFrame(screenGraphics, saveData[42], shown == saveData[42] ? 126 : 172, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                        sprites[19].drawFrame(screenGraphics, partner, shown == saveData[42] ? 172 : 126, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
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
                        sprites[23].drawFrame(screenGraphics, 4, 160, animOffsetB, 0, 0, 0, 0, -1);
                        sprites[19].drawFrame(screenGraphics, saveData[42], shownCard == saveData[42] ? 126 : 172, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                        sprites[19].drawFrame(screenGraphics, cardSlot, shownCard == saveData[42] ? 172 : 126, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                        layoutText("-", 160, animOffsetB + rowOffset + 6, 16);
                    }
                }
            } else {
                int unusedA = 0;
                int unusedB = 0;
                sprites[23].drawFrame(screenGraphics, 4, 160, animOffsetB, 0, 0, 0, 0, -1);
                Sprite sprite;
                Graphics graphics;
                int frame;
                // Ids below 15 and from 15 up sit on opposite sides. Ids below 15 get frame 30
                // left and 31 right, and the others get them swapped.
                if (saveData[42] < 15) {
                    sprites[19].drawFrame(screenGraphics, 30, 126, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                    sprite = sprites[19];
                    graphics = screenGraphics;
                    frame = 31;
                } else {
                    sprites[19].drawFrame(screenGraphics, 31, 126, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                    sprite = sprites[19];
                    graphics = screenGraphics;
                    frame = 30;
                }
                sprite.drawFrame(graphics, frame, 172, animOffsetB + rowOffset, 0, 0, 0, 0, -1);
                layoutText("-", 160, animOffsetB + rowOffset + 6, 16);
            }
        }
        // The panel is gone once its top reaches y 164. State is clamped back to rest and false is
        // returned so the caller stops calling it.
        if (panelY >= 164) {
            panelY = 164;
            panelMotion = 0;
            if (menuSelection == 10 || menuSelection == 11) {
                menuSelection = 0;
            }
            return false;
        }
        setClipRect(screenGraphics, 0, panelY, 320, 164 - panelY);
        sprites[19].drawFrame(screenGraphics, 41, 160, panelY, 0, 0, 0, 0, -1);
        // Pages 0, 6, 7, 10 and 11 always use the first tab's title. Other pages follow the
        // selected tab animStep.
        if (page != 0 && page != 6 && page != 7 && page != 10 && page != 11) {
            layoutText(strings[layoutPositions[page][animStep][3]], 95, panelY + 5, 4097);
        } else {
            layoutText(strings[layoutPositions[page][0][3]], 95, panelY + 5, 4097);
        }
        int anyMatch = 0;
        // The body is clipped to between the header's lower edge (15 px down) and y 159.
        setClipRect(screenGraphics, 0, panelY + 15, 320, 159 - panelY - 15);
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
                    // Page 6 scans slots 0..7 for ids below 15 and 15..22 otherwise, the eight
                    // seeds setupPlayoffRound(8) takes from each half. With saveData[44] == 0, only
                    // entries 1520 and 1535 are compared whatever the slot. anyMatch also picks
                    // the confirm action below.
                    for (int slot = saveData[42] < 15 ? 0 : 15; slot < (saveData[42] < 15 ? 8 : 23); slot++) {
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
                        sprites[19].drawFrame(screenGraphics, saveData[42], 160 - sprites[19].getFrameWidth(saveData[42]) / 2, bottomY, 0, 0, 0, 0, -1);
                        wrapText(strings[386], 160, bottomY + 30, 856081, 160);
                    } else {
                        wrapText(strings[387], 160, bottomY + 15, 856081, 160);
                    }
                } else if (page == 13) {
                    if (saveData[46] == 1) {
                        wrapText(strings[388], 160, bottomY, 856081, 160);
                    } else {
                        wrapText(new StringBuffer().append(strings[389]).append(teamNames[saveData[47] * 3 + 2]).append("|0!").toString(), 160,
                                bottomY, 856081, 160);
                    }
                } else if (page == 0) {
                    int free = 1;
                    if (saveData[1560] > 0) {
                        int winsNeeded = seriesWinsNeeded();
                        for (int p = 0; p < saveData[1560]; p++) {
                            if ((saveData[1562 + p * 2] == saveData[42] || saveData[1562 + p * 2 + 1] == saveData[42])
                                    && (saveData[1578 + p * 2] == winsNeeded || saveData[1578 + p * 2 + 1] == winsNeeded)) {
                                free = 0;
                                break;
                            }
                        }
                    }
                    // The clip is widened 5 px up and 2 px down so the 11 px high highlight box
                    // around the button text is not cut.
                    setClipRect(screenGraphics, 0, panelY + 15 - 5, 320, 159 - panelY - 15 + 7);
                    // The two-button choice (strings[273] / strings[69]) appears without a pair
                    // table when canContinue() holds, or with one when free is set. Otherwise only
                    // strings[63] is shown and animStep is forced to 1, so confirming takes the
                    // animStep == 1 branch.
                    if (saveData[1560] == 0 && canContinue() || saveData[1560] > 0 && free != 0) {
                        if (animStep == 0) {
                            useShadow = false;
                            layoutText(strings[273], 125, bottomY, 4097);
                            useShadow = true;
                            screenGraphics.setColor(16711680);
                            // The red box is sized from fontAscent and sits behind the selected
                            // label, which is drawn again on top. The low bit added to the layout
                            // flag marks the singled-out entry throughout this method.
                            screenGraphics.fillRect(122, bottomY - 2, fontAscent + 6, 11);
                            layoutText(strings[273], 125, bottomY, 4097);
                            layoutText(strings[69], 200, bottomY, 4128);
                        } else {
                            useShadow = false;
                            layoutText(strings[69], 200, bottomY, 4129);
                            useShadow = true;
                            screenGraphics.setColor(16711680);
                            screenGraphics.fillRect(200 - fontAscent - 3, bottomY - 2, fontAscent + 6, 11);
                            layoutText(strings[69], 200, bottomY, 4129);
                            layoutText(strings[273], 125, bottomY, 4096);
                        }
                    } else {
                        animStep = 1;
                        useShadow = false;
                        layoutText(strings[63], 160, bottomY, 4113);
                        useShadow = true;
                        fillAndOutlineRect(16711680, -1, 160 - fontAscent / 2 - 3, bottomY - 2, fontAscent + 6, 11);
                        layoutText(strings[63], 160, bottomY, 4113);
                    }
                    if (saveData[1560] == 0) {
                        if (saveData[48] != seasonLengths[saveData[43]] / 2) {
                            int cardSlot;
                            if ((cardSlot = saveData[1160 + saveData[42]] & 0x3f) != 30) {
                                int shownCard = saveData[42];
                                if ((saveData[1160 + saveData[42]] & 0x40) == 0) {
                                    shownCard = cardSlot;
                                }
                                setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
                                // coordTable holds an x,y pair per id, so id n reads entries 2n
                                // and 2n+1. The x is shifted 72 px right.
                                drawSpriteFrame(19, 4, tickCount, coordTable[shownCard * 2] + 72, coordTable[shownCard * 2 + 1], 0, 0);
                                showTextAt(null, 31, 16, false);
                                // teamNames holds three strings per id. Index id*3+2 is used for
                                // pairing names, id*3+0 in ranking rows and id*3+1 in result
                                // lines.
                                showTextAt(teamNames[(shownCard == saveData[42] ? (int) saveData[42] : cardSlot) * 3 + 2], 31, 17, false);
                                showTextAt(teamNames[(shownCard == saveData[42] ? cardSlot : (int) saveData[42]) * 3 + 2], 31, 18, false);
                            }
                        } else {
                            // 90 and 93 are 30*3 and 31*3, column 0 of the three teamNames kept per
                            // id. They swap for ids 15 and up, matching the frame order in the
                            // strip.
                            showTextAt(null, 31, 16, false);
                            String[] labelsA;
                            int labelIndex;
                            if (saveData[42] < 15) {
                                labelsA = teamNames;
                                labelIndex = 90;
                            } else {
                                labelsA = teamNames;
                                labelIndex = 93;
                            }
                            showTextAt(labelsA[labelIndex], 31, 17, false);
                            String[] labelsB;
                            int labelIndexB;
                            if (saveData[42] < 15) {
                                labelsB = teamNames;
                                labelIndexB = 93;
                            } else {
                                labelsB = teamNames;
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
                            setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
                            drawSpriteFrame(19, 4, tickCount, coordTable[shown * 2] + 72, coordTable[shown * 2 + 1], 0, 0);
                            showTextAt(null, 31, 16, false);
                            showTextAt(teamNames[(shown == saveData[42] ? saveData[42] : partner) * 3 + 2], 31, 17, false);
                            showTextAt(teamNames[(shown == saveData[42] ? partner : saveData[42]) * 3 + 2], 31, 18, false);
                        }
                    }
                } else if (page != 1 && page != 2) {
                    if (page == 3) {
                        fillAndOutlineRect(0, -1, 235, panelY + 15, 2, 164 - panelY - 15);
                        setClipRect(screenGraphics, 0, panelY + 15, 320, 164 - panelY - 15);
                        layoutText(strings[404], 230, panelY + 15, 32);
                        layoutText(strings[405], 242, panelY + 15, 0);
                        setClipRect(screenGraphics, 0, panelY + 15 + 20, 320, 164 - panelY - 15 - 20);
                        int rowY = bottomY + 20;
                        for (int row = 0; row < 5; row++) {
                            // Rows lying wholly more than 55 px above the body top, or starting at
                            // or below y 159, are not drawn. Rows are 40 px apart.
                            if (rowY > panelY + 15 - 55 && rowY < 159) {
                                // Row numbers under 10 get a leading zero: 1 prints "01" and 10
                                // prints "10".
                                layoutText(new StringBuffer().append(row < 9 ? "0" : "").append(row + 1).toString(), 68, rowY + 22, 0);
                                sprites[19].drawFrame(screenGraphics, saveData[1490 + animStep * 5 + row], 95, rowY, 0, 0, 0, 0, -1);
                                layoutText(teamNames[saveData[1490 + animStep * 5 + row] * 3 + 0], 95, rowY + 27 - 3,
                                        4096 + (saveData[1490 + animStep * 5 + row] == saveData[42] ? 1 : 0));
                                layoutText(new StringBuffer().append("").append(sumWins(saveData[1490 + animStep * 5 + row], 0, 30)).toString(),
                                        230, rowY + 27 - 3, 4129);
                                layoutText(new StringBuffer().append("").append(countLosses(saveData[1490 + animStep * 5 + row])).toString(), 242,
                                        rowY + 27 - 3, 4096);
                            }
                            rowY += 40;
                        }
                    } else if (page == 4) {
                        int base = animStep * 15;
                        fillAndOutlineRect(0, -1, 235, panelY + 15, 2, 164 - panelY - 15);
                        setClipRect(screenGraphics, 0, panelY + 15, 320, 164 - panelY - 15);
                        layoutText(strings[404], 230, panelY + 15, 32);
                        layoutText(strings[405], 242, panelY + 15, 0);
                        setClipRect(screenGraphics, 0, panelY + 15 + 20, 320, 164 - panelY - 15 - 20);
                        int rowY = bottomY + 20;
                        for (int row = 0; row < 15; row++) {
                            if (rowY > panelY + 15 - 55 && rowY < 159) {
                                layoutText(new StringBuffer().append(row < 9 ? "0" : "").append(row + 1).toString(), 68,
                                        rowY + 22 - 3, 0);
                                sprites[19].drawFrame(screenGraphics, saveData[1520 + base + row], 95, rowY, 0, 0, 0, 0, -1);
                                layoutText(teamNames[saveData[1520 + base + row] * 3 + 0], 95, rowY + 27 - 3,
                                        4096 + (saveData[1520 + base + row] == saveData[42] ? 1 : 0));
                                layoutText(new StringBuffer().append("").append(sumWins(saveData[1520 + base + row], 0, 30)).toString(), 230,
                                        rowY + 27 - 3, 4129);
                                layoutText(new StringBuffer().append("").append(countLosses(saveData[1520 + base + row])).toString(), 242,
                                        rowY + 27 - 3, 4096);
                            }
                            rowY += 40;
                        }
                    } else if (page == 5) {
                        int rowY = bottomY;
                        for (int slot = 0; slot < 5; slot++) {
                            if (rowY > panelY + 15 - 55 && rowY < 159) {
                                // Page 5 holds five big-endian shorts from 1550. cardId/10 is the
                                // sprite frame and the id compared with saveData[42]; for example,
                                // 47 gives frame 4.
                                int cardId = readBEUnsignedShort(saveData, 1550 + slot * 2);
                                layoutText(playerNames[cardId], 110, rowY + 9, 4096 + (cardId / 10 == saveData[42] ? 1 : 0));
                                sprites[19].drawFrame(screenGraphics, cardId / 10, 180, rowY, 0, 0, 0, 0, -1);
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
                    if (page == 1 && saveData[48] > 0 && saveData[48] != seasonLengths[saveData[43]] / 2 + 1 || page == 2 && animStep == 0 && saveData[49] < 2) {
                        int base = 980;
                        if (page == 2) {
                            base = 1160;
                            offset = 5;
                        }
                        for (int k = 0; k < 30; k++) {
                            if ((saveData[base + k] & 0x40) != 0) {
                                if (rowY > panelY + 15 - 55 && rowY < 159) {
                                    int other = saveData[base + k] & 0x3f;
                                    sprites[19].drawFrame(screenGraphics, k, 120, rowY + offset, 0, 0, 0, 0, -1);
                                    sprites[19].drawFrame(screenGraphics, other, 174, rowY + offset, 0, 0, 0, 0, -1);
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
                                                .append(" |0").append(playerNames[cardId]).append(" |1(");
                                        String[] labelsRef;
                                        int idx;
                                        if (firstWins != 0) {
                                            labelsRef = teamNames;
                                            idx = k;
                                        } else {
                                            labelsRef = teamNames;
                                            idx = other;
                                        }
                                        layoutText(buffer.append(labelsRef[idx * 3 + 1]).append(")").toString(), 160, rowY + 36 + offset,
                                                4113);
                                        layoutText(teamNames[k * 3 + 2], 146, rowY + 20 + offset, 4128 + (firstWins != 0 ? 1 : 0));
                                        layoutText(teamNames[other * 3 + 2], 174, rowY + 20 + offset, 4096 + (firstWins != 0 ? 0 : 1));
                                    } else {
                                        layoutText(teamNames[k * 3 + 2], 146, rowY + 20 + offset, 4129);
                                        layoutText(teamNames[other * 3 + 2], 174, rowY + 20 + offset, 4096);
                                    }
                                    screenGraphics.setColor(6662875);
                                    drawLine(90, rowY + 46, 232, rowY + 46);
                                }
                                rowY += 50;
                            }
                        }
                    }
                    // This extra row shows the result written by the confirm handler when
                    // saveData[48] passed half the season length: scores at 1658/1660 and the card at 1662.
                    if (saveData[48] == seasonLengths[saveData[43]] / 2 + 1) {
                        int leftFrame = 31;
                        int rightFrame = 30;
                        if (saveData[42] < 15) {
                            leftFrame = 30;
                            rightFrame = 31;
                        }
                        sprites[19].drawFrame(screenGraphics, leftFrame, 120, rowY + offset, 0, 0, 0, 0, -1);
                        sprites[19].drawFrame(screenGraphics, rightFrame, 174, rowY + offset, 0, 0, 0, 0, -1);
                        layoutText("-", 160, rowY + 6 + offset, 16);
                        layoutText(new StringBuffer().append("").append(readBEUnsignedShort(saveData, 1658)).toString(), 115, rowY + 6 + offset, 32);
                        layoutText(new StringBuffer().append("").append(readBEUnsignedShort(saveData, 1660)).toString(), 205, rowY + 6 + offset, 0);
                        int leftWins = 1;
                        if (readBEUnsignedShort(saveData, 1660) > readBEUnsignedShort(saveData, 1658)) {
                            leftWins = 0;
                        }
                        int cardId = readBEUnsignedShort(saveData, 1662);
                        StringBuffer buffer = new StringBuffer().append("|1").append(strings[268]).append(" |0")
                                .append(playerNames[cardId]).append(" |1(");
                        String[] labelsRef;
                        int idx;
                        if (leftWins != 0) {
                            labelsRef = teamNames;
                            idx = leftFrame;
                        } else {
                            labelsRef = teamNames;
                            idx = rightFrame;
                        }
                        layoutText(buffer.append(labelsRef[idx * 3 + 1]).append(")").toString(), 160, rowY + 36 + offset, 4113);
                        layoutText(teamNames[leftFrame * 3 + 2], 146, rowY + 20 + offset, 4128 + (leftWins != 0 ? 1 : 0));
                        layoutText(teamNames[rightFrame * 3 + 2], 174, rowY + 20 + offset, 4096 + (leftWins != 0 ? 0 : 1));
                    }
                }
            } else {
                int rowY = bottomY;
                int offset = 0;
                if (page == 9) {
                    offset = 5;
                }
                for (int p = 0; p < saveData[1560]; p++) {
                    if (rowY > panelY + 15 - 55 && rowY < 159) {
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
                            sprites[19].drawFrame(screenGraphics, left, 120, rowY + offset, 0, 0, 0, 0, -1);
                            sprites[19].drawFrame(screenGraphics, right, 174, rowY + offset, 0, 0, 0, 0, -1);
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
                                    .append(playerNames[cardId]).append(" |1(");
                            String[] labelsRef;
                            byte[] source3;
                            int idxC;
                            int idxD;
                            if (firstWins != 0) {
                                labelsRef = teamNames;
                                source3 = saveData;
                                idxC = 1562;
                                idxD = p * 2;
                            } else {
                                labelsRef = teamNames;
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
                            layoutText(teamNames[left * 3 + 2], 146, rowY + 20 + offset, 4128 + (leftWins != 0 ? 1 : 0));
                            layoutText(teamNames[right * 3 + 2], 174, rowY + 20 + offset, 4096 + (leftWins != 0 ? 0 : 1));
                        } else {
                            byte left = saveData[1562 + p * 2];
                            byte right = saveData[1562 + p * 2 + 1];
                            sprites[19].drawFrame(screenGraphics, left, 120, rowY + offset, 0, 0, 0, 0, -1);
                            sprites[19].drawFrame(screenGraphics, right, 174, rowY + offset, 0, 0, 0, 0, -1);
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
                            layoutText(teamNames[left * 3 + 2], 146, rowY + 20 + offset, 4128 + leftScore);
                            layoutText(teamNames[right * 3 + 2], 174, rowY + 20 + offset, 4096 + rightScore);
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
                screenGraphics.fillRect(122, textY - 2, fontAscent + 6, 11);
                layoutText(strings[273], 125, textY, 4097);
                layoutText(strings[69], 200, textY, 4128);
            } else {
                useShadow = false;
                layoutText(strings[69], 200, textY, 4129);
                useShadow = true;
                screenGraphics.setColor(16711680);
                screenGraphics.fillRect(200 - fontAscent - 3, textY - 2, fontAscent + 6, 11);
                layoutText(strings[69], 200, textY, 4129);
                layoutText(strings[273], 125, textY, 4096);
            }
        }
        setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
        if (page != 6 && page != 7 && page != 12 && page != 13) {
            showTextAt(null, 31, 21, false);
        }
        if (page == 0 || page == 6 || page == 7 || page == 10 || page == 11 || page == 12 || page == 13) {
            showTextAt(null, 31, 20, false);
        }
        // Arrows appear only at rest. Up appears when content is scrolled (bottomY < 35), down
        // when content height layoutPositions[page][animStep][2] extends past 159, and left/right
        // when the page has more than one tab.
        if (panelMotion == 0) {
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
        if (panelMotion != 0) {
            return true;
        }
        // Backing out starts the slide-out and hides the top strip (animOffsetB -60). Pages 0, 10
        // and 11 jump straight to 164, so they close on the next frame without sliding.
        if (isKeyPressed(1048576)) {
            panelMotion = 1;
            animOffsetA = 0;
            animOffsetB = -60;
            if (page == 0 || page == 10 || page == 11) {
                panelY = 164;
            }
        } else if (isKeyPressed(Actor.KEY_LEFT)) {
            // Tabs wrap. With 3 tabs, left from 0 goes to 2. On page 2, tabs change only while
            // saveData[49] < 1. Pages 0, 10 and 11 instead toggle between their two buttons.
            if ((page == 2 && saveData[49] < 1 || page != 2 && layoutPositions[page].length > 1) && layoutPositions[page].length > 1) {
                animStep = (animStep - 1 + layoutPositions[page].length) % layoutPositions[page].length;
            }
            if (page == 0 || page == 10 || page == 11) {
                animStep = (animStep + 1) % 2;
            }
        } else if (isKeyPressed(Actor.KEY_RIGHT)) {
            if (page == 2 && saveData[49] < 1 || page != 2 && layoutPositions[page].length > 1) {
                animStep = (animStep + 1) % layoutPositions[page].length;
            }
            if (page == 0 || page == 10 || page == 11) {
                animStep = (animStep + 1) % 2;
            }
        } else if (isKeyHeld(Actor.KEY_UP)) {
            // Scrolling up moves 10 px per step and is capped at 35, the unscrolled position.
            if (bottomY < 35) {
                bottomY += 10;
                if (bottomY > 35) {
                    bottomY = 35;
                }
            }
        } else if (isKeyHeld(Actor.KEY_DOWN)) {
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
                userTeam = saveData[42];
                if (animStep == 1) {
                    if (saveData[48] != seasonLengths[saveData[43]] / 2) {
                        if (saveData[1560] > 0 || saveData[1560] == 0 && saveData[49] < 2) {
                            playSeasonRound(false);
                        }
                    } else {
                        // Moving saveData[48] to half the season length + 1 makes the extra result row
                        // above appear. Two scores in 80..120 are rolled, and a tie nudges roll1
                        // up. The winning side's first value from rankCounterIndexes goes to 1662.
                        saveData[48]++;
                        int roll1 = MathUtil.randomInt(80, 120);
                        int roll2 = MathUtil.randomInt(80, 120);
                        if (roll1 == roll2) {
                            roll1 += MathUtil.randomInt(2, 4);
                        }
                        writeShortBE(saveData, 1658, roll1);
                        writeShortBE(saveData, 1660, roll2);
                        int[] leftRange = rankCounterIndexes(0, 150);
                        int[] rightRange = rankCounterIndexes(150, 150);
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
                    // The left button sets opponentTeam and the side flag flipped from the
                    // pair table when present, else from the byte at 1160 + id (bit 0x40 sets
                    // flipped).
                    if (saveData[48] != seasonLengths[saveData[43]] / 2) {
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
                                    opponentTeam = source[other];
                                    flipped = matchesParity(saveData[1561], slot);
                                    break;
                                }
                            }
                        } else {
                            opponentTeam = saveData[1160 + saveData[42]] & 0x3f;
                            if ((saveData[1160 + saveData[42]] & 0x40) != 0) {
                                flipped = true;
                            } else {
                                flipped = false;
                            }
                        }
                        userTeam = saveData[42];
                    } else {
                        // Each 32-byte row is 12 bytes from copyTeamRecord plus ten big-endian
                        // shorts from offset 12 (12 + 10*2 = 32). Row 0 is the side holding ids
                        // below 15.
                        teamRosters = new byte[2][32];
                        rosterCards = new byte[2][10][14];
                        byte[] rowBytes;
                        int rowStart;
                        byte[][] grid;
                        int gridRow;
                        if (saveData[42] < 15) {
                            System.arraycopy(copyTeamRecord(31), 0, teamRosters[1], 0, 12);
                            rowBytes = copyTeamRecord(30);
                            rowStart = 0;
                            grid = teamRosters;
                            gridRow = 0;
                        } else {
                            System.arraycopy(copyTeamRecord(31), 0, teamRosters[0], 0, 12);
                            rowBytes = copyTeamRecord(30);
                            rowStart = 0;
                            grid = teamRosters;
                            gridRow = 1;
                        }
                        System.arraycopy(rowBytes, rowStart, grid[gridRow], 0, 12);
                        int[] leftRange = rankCounterIndexes(0, 150);
                        int[] rightRange = rankCounterIndexes(150, 150);
                        for (int col = 0; col < 10; col++) {
                            int leftCoord = leftRange[col];
                            byte[][] gridA;
                            int gridRowA;
                            if (saveData[42] < 15) {
                                rosterCards[0][col] = copyCardData(leftCoord);
                                gridA = teamRosters;
                                gridRowA = 0;
                            } else {
                                rosterCards[1][col] = copyCardData(leftCoord);
                                gridA = teamRosters;
                                gridRowA = 1;
                            }
                            writeShortBE(gridA[gridRowA], 12 + col * 2, leftCoord);
                            int rightCoord = rightRange[col];
                            byte[][] gridB;
                            int gridRowB;
                            if (saveData[42] < 15) {
                                rosterCards[1][col] = copyCardData(rightCoord);
                                gridB = teamRosters;
                                gridRowB = 1;
                            } else {
                                rosterCards[0][col] = copyCardData(rightCoord);
                                gridB = teamRosters;
                                gridRowB = 0;
                            }
                            writeShortBE(gridB[gridRowB], 12 + col * 2, rightCoord);
                        }
                        if (saveData[42] < 15) {
                            opponentTeam = 31;
                            userTeam = 30;
                        } else {
                            userTeam = 31;
                            opponentTeam = 30;
                        }
                        flipped = true;
                    }
                    // The target screen depends on saveData[9].
                    changeScreen(saveData[9] == 0 ? 20 : 29, 0);
                }
                // Setting 164 closes the panel on the next frame without a slide.
                panelY = 164;
            } else if (page == 6) {
                // With a match, page 6 calls setupPlayoffRound(8) and slides out. Otherwise it resets
                // the game data and moves to screen 32.
                if (anyMatch != 0) {
                    setupPlayoffRound(8);
                    panelMotion = 1;
                    animOffsetA = 0;
                    animOffsetB = -60;
                } else {
                    resetGameData(true);
                    syncRecordStore(true);
                    changeScreen(32, 0);
                }
                clearKeys();
                hubPanel = 0;
                panelY = 164;
            } else if (page == 7) {
                if (saveData[1665] == 16) {
                    resetGameData(true);
                    syncRecordStore(true);
                    changeScreen(32, 0);
                } else if (saveData[1665] == 32 || saveData[1665] == 64) {
                    // The first pass with saveData[1665] == 32 sets it to 64, increments
                    // saveData[21] and marks saveData[20]. A later pass (64, or a title once
                    // saveData[20] is set) resets instead.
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
                    setupPlayoffRound(saveData[1560] / 2);
                    panelMotion = 1;
                    animOffsetA = 0;
                    animOffsetB = -60;
                }
                clearKeys();
                hubPanel = 0;
                panelY = 164;
            } else if (page == 12) {
                byte[] source;
                int slot;
                int current;
                int delta;
                // With saveData[46] == 1, saveData[48] rises by 1. Otherwise it becomes half the season
                // length + 5; for example, a length of 20 gives 15. The byte cast wraps values above
                // 127.
                if (saveData[46] == 1) {
                    source = saveData;
                    slot = 48;
                    current = source[slot];
                    delta = 1;
                } else {
                    source = saveData;
                    slot = 48;
                    current = seasonLengths[saveData[43]] / 2;
                    delta = 5;
                }
                source[slot] = (byte) (current + delta);
                syncRecordStore(true);
                panelMotion = 1;
                animStep = 0;
                clearKeys();
                hubPanel = 0;
                panelY = 164;
            } else if (page == 13) {
                saveData[48]++;
                panelMotion = 1;
                animStep = 0;
                clearKeys();
                hubPanel = 0;
                panelY = 164;
                syncRecordStore(true);
            } else if (page == 10 || page == 11) {
                // The right button advances saveData[48] and slides out. The left one starts game
                // mode 8 (page 10) or 16 (page 11) in auto play.
                if (animStep == 1) {
                    saveData[48]++;
                    animStep = 0;
                    panelMotion = 1;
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
                GameEngine.play(15);
            }
        }
        return true;
    }

    private static void drawMainMenu() {
        runScriptNode(31, true);
        setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
        // Values 10 and 11 are the remapped selection used at the midpoint, and they highlight
        // entry 0.
        int highlighted = menuSelection == 10 || menuSelection == 11 ? 0 : menuSelection;
        drawSpriteNode(43 + highlighted, 31, 8, false);
        if (saveData[49] == 2) {
            sprites[19].drawFrame(screenGraphics, 63, 161, 167, 0, 0, 0, 0, 0);
        }
        if (saveData[48] == 0) {
            sprites[19].drawFrame(screenGraphics, 62, 161, 167, 0, 0, 0, 0, 0);
            sprites[19].drawFrame(screenGraphics, 66, 161, 167, 0, 0, 0, 0, 0);
        }
        // The midpoint checks use seasonLengths[saveData[43]] / 2 and the two values just after it.
        // The frames drawn depend on where saveData[48] sits relative to that window.
        if (saveData[48] == seasonLengths[saveData[43]] / 2 + 2) {
            sprites[19].drawFrame(screenGraphics, 62, 161, 167, 0, 0, 0, 0, 0);
        }
        if (saveData[48] >= seasonLengths[saveData[43]] / 2 && saveData[48] <= seasonLengths[saveData[43]] / 2 + 2) {
            sprites[19].drawFrame(screenGraphics, 63, 161, 167, 0, 0, 0, 0, 0);
        }
        if (hubExitRequested) {
            return;
        }
        // Set from the confirm path when saveData[49] is 2, so the next frame opens panel 6 with
        // the cursor reset.
        if (hubPanel == 6) {
            menuSelection = 0;
            animStep = 0;
            panelMotion = -1;
            panelY = 79;
            bottomY = panelY + 15;
            updatePanel(6);
            return;
        }
        // hubPanel mirrors the selection, but at the two values after the midpoint entry 0
        // is remapped to 10 or 11. A true result from updatePanel ends this frame.
        hubPanel = menuSelection;
        if (menuSelection == 0) {
            if (saveData[48] == seasonLengths[saveData[43]] / 2 + 1) hubPanel = 10;
            else if (saveData[48] == seasonLengths[saveData[43]] / 2 + 2) hubPanel = 11;
        }

        if (updatePanel(hubPanel)) {
            return;
        }
        if (menuSelection > 0) {
            showTextAt(strings[276 + menuSelection], 31, 19, false);
        } else {
            showTextAt("|0" + strings[276] + " " + strings[399] + " " + getGamesLeft(), 31, 19, false);
        }
        showTextAt(null, 31, 20, false);
        showTextAt(null, 31, 21, false);

        drawBorder(-1, -1, 31, 26);
        drawBorder(-1, -1, 31, 25);
        if (isKeyPressed(2105360)) {
            panelMotion = -1;
            if (menuSelection == 0) {
                if (saveData[48] == seasonLengths[saveData[43]] / 2 + 1) {
                    panelY = 79;
                    bottomY = panelY + 15;
                } else if (saveData[48] == seasonLengths[saveData[43]] / 2 + 2) {
                    panelY = 79;
                    bottomY = panelY + 15;
                } else if (saveData[49] == 2) {
                    menuSelection = 0;
                    animStep = 0;
                    panelMotion = -1;
                    panelY = 79;
                    bottomY = panelY + 15;
                    hubPanel = 6;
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
            GameEngine.play(15);
            return;
        }
        if (isKeyPressed(Actor.KEY_LEFT)) {
            // Steps back among the 6 entries with wrap-around. The checks below skip entries that
            // are unavailable: 1 and 5 while saveData[48] is 0, and 2 while saveData[49] is 2 or
            // inside the midpoint window.
            menuSelection = (menuSelection + 5) % 6;
            if (menuSelection == 2 && saveData[49] == 2) menuSelection = (menuSelection + 5) % 6;
            if (saveData[48] == 0) {
                if (menuSelection == 1) menuSelection = 0;
                else if (menuSelection == 5) menuSelection = 4;
            }
            if (saveData[48] >= seasonLengths[saveData[43]] / 2 && saveData[48] <= seasonLengths[saveData[43]] / 2 + 2 && menuSelection == 2) {
                menuSelection = 1;
            }

            if (saveData[48] == seasonLengths[saveData[43]] / 2 + 2 && menuSelection == 1) {
                menuSelection = 0;
                // At the second value after the midpoint, entry 1 is unavailable, so the selection
                // lands on 0 and the frame ends.
                return;
            }
        } else if (isKeyPressed(Actor.KEY_RIGHT)) {
            menuSelection = (menuSelection + 1) % 6;
            if (saveData[48] == 0) {
                if (menuSelection == 1) menuSelection = 2;
                else if (menuSelection == 5) menuSelection = 0;
            }
            if (menuSelection == 2 && saveData[49] == 2) menuSelection = (menuSelection + 1) % 6;
            if (saveData[48] == seasonLengths[saveData[43]] / 2 + 2 && menuSelection == 1) menuSelection = 2;
            if (saveData[48] >= seasonLengths[saveData[43]] / 2 && saveData[48] <= seasonLengths[saveData[43]] / 2 + 2 && menuSelection == 2) {
                menuSelection = 3;
                return;
            }
        } else if (isKeyPressed(1048576)) {
            hubExitRequested = true;
            clearKeys();
        }
    }

    /**
     * Also switches screenState to 37, so every caller leaves the current screen.
     */
    private static void resetMenuState() {
        screenState = 37;
        panelY = 164;
        animOffsetA = 0;
        animOffsetB = -60;
    }

    private static void layoutSlots(int selection) {
        resetMenuState();
        panelMotion = -1;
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
                if (conf == 0 && saveData[48] == seasonLengths[saveData[43]] / 2 + 1) count = 1;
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

    private static byte[] simulateMatch(int first, int second) {
        byte[] result = new byte[]{40, 40, 0};

        loadTeamRosters(first, second, true);
        int scoreA = 0;
        int scoreB = 0;
        int idx = 0;

        for (idx = 0; idx < 10; ++idx) {
            scoreA += rosterCards[0][idx][5] + rosterCards[0][idx][8] + rosterCards[0][idx][10] + rosterCards[0][idx][7];
            scoreB += rosterCards[1][idx][5] + rosterCards[1][idx][8] + rosterCards[1][idx][10] + rosterCards[1][idx][7];
        }

        scoreA /= 100;
        scoreB /= 100;
        if (scoreA > scoreB) {
            // The side with the higher stat sum gets its lower bound raised by the difference. For
            // example, scoreA 5 and scoreB 2 give side 0 MathUtil.random(13, 15) and side 1
            // MathUtil.random(10, 12). Both sides start at 40.
            result[0] = (byte)(result[0] + MathUtil.randomInt(10 + scoreA - scoreB, 10 + scoreA));
            result[1] = (byte)(result[1] + MathUtil.randomInt(10, 10 + scoreB));
        } else {
            result[0] = (byte)(result[0] + MathUtil.randomInt(10, 10 + scoreA));
            result[1] = (byte)(result[1] + MathUtil.randomInt(10 + scoreB - scoreA, 10 + scoreB));
        }

        scoreA = 0;
        scoreB = 0;

        for (idx = 0; idx < 10; ++idx) {
            scoreA += rosterCards[0][idx][9] + rosterCards[0][idx][11] + rosterCards[0][idx][12] + rosterCards[0][idx][7];
            scoreB += rosterCards[1][idx][9] + rosterCards[1][idx][11] + rosterCards[1][idx][12] + rosterCards[1][idx][7];
        }

        scoreA /= 100;
        scoreB /= 100;
        if (scoreA > scoreB) {
            result[0] = (byte)(result[0] + MathUtil.randomInt(10 + scoreA - scoreB, 10 + scoreA));
            result[1] = (byte)(result[1] + MathUtil.randomInt(10, 10 + scoreB));
        } else {
            result[0] = (byte)(result[0] + MathUtil.randomInt(10, 10 + scoreA));
            result[1] = (byte)(result[1] + MathUtil.randomInt(10 + scoreB - scoreA, 10 + scoreB));
        }

        // Side 0 is nudged until the two values differ, so exactly one side comes out ahead.
        while (result[0] == result[1]) {
            result[0] = (byte)(result[0] + MathUtil.randomInt(-3, 3));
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
            for (stat = 5; stat < rosterCards[idx][player].length; ++stat) {
                totals[player] += rosterCards[idx][player][stat];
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
        if ((stat = MathUtil.randomInt(0, 100)) < 60) {
            result[2] = order[stat < 30 ? 0 : 1];
        } else if (stat < 90) {
            result[2] = order[2 + (stat - 60) / 10];
        } else {
            result[2] = order[5 + (stat - 90) / 2];
        }

        return result;
    }

    private static void updateSeasonSetup() {
        switch (seasonSetupStep) {
            case 0:
                runScriptNode(33, true);
                layoutText(strings[102], 134, 80, 4096 + (menuSelection == 0 ? 1 : 0));
                layoutText(strings[103], 134, 130, 4096 + (menuSelection == 1 ? 1 : 0));
                if (isKeyPressed(2105360)) {
                    if (menuSelection == 0) {
                        userTeam = saveData[42];
                        resetMenuState();
                        panelMotion = 0;
                    } else {
                        seasonSetupStep = 1;
                    }

                    menuSelection = 0;
                    GameEngine.play(15);
                    return;
                }

                if (isKeyPressed(Actor.KEY_DOWN)) {
                    menuSelection = (menuSelection + 1) % 2;
                    return;
                }

                if (isKeyPressed(Actor.KEY_UP)) {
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
                    seasonSetupStep = 2;
                    userTeam = 0;
                    resetGameData(true);
                    syncRecordStore(true);
                    loadRuleFlags(1);
                    difficulty = saveData[1];
                    divisionIndex = saveData[13];
                    GameEngine.play(15);
                    return;
                }

                if (isKeyPressed(1048576)) {
                    seasonSetupStep = 0;
                }
                return;
            case 2:
                runScriptNode(16, true);
                showTextAt(teamNames[userTeam * 3], 16, 12, false);

                for (int row = 0; row < 7; ++row) {
                    drawBarNode(copyTeamRecord(userTeam)[12 + row], 16, 20 + row);
                    if (row < 5) {
                        // Shows five neighbours centred on userTeam. For example, userTeam 0
                        // shows 28, 29, 0, 1, 2.
                        drawSpriteNode((userTeam - 2 + row + 30) % 30, 16, 7 + row, false);
                    }
                    showTextAt("" + copyTeamRecord(userTeam)[12 + row], 16, 43 + row, false);
                }

                drawBarNode(-1, 16, 38);
                drawBarNode(-1, 16, 39);
                drawBorder(-1, -1, 16, 40);
                drawBorder(-1, -1, 16, 41);
                if (isKeyPressed(2105360)) {
                    seasonSetupStep = 3;
                    menuSelection = 0;
                    GameEngine.play(15);
                    break;
                } else if (isKeyPressed(Actor.KEY_LEFT) || (isKeyHeld(Actor.KEY_LEFT) && selectedIndex > 0 && selectedIndex % 3 == 0)) {
                    userTeam = (userTeam - 1 + 30) % 30;
                    return;
                } else if (isKeyPressed(Actor.KEY_RIGHT) || (isKeyHeld(Actor.KEY_RIGHT) && selectedIndex > 0 && selectedIndex % 3 == 0)) {
                    userTeam = (userTeam + 1) % 30;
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
                    panelMotion = 0;
                    menuSelection = 0;
                    GameEngine.play(15);
                } else if (isKeyHeld(Actor.KEY_LEFT)) {
                    if (menuSelection == 0) {
                        difficulty = (difficulty - 1 + 3) % 3;
                    } else if (menuSelection == 1) {
                        saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
                    } else if (menuSelection == 2) {
                        divisionIndex = (divisionIndex - 1 + 4) % 4;
                    } else if (menuSelection == 3) {
                        // saveData[43] cycles over 0..2 and also indexes seasonLengths and strings[164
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
                    seasonSetupStep = 2;
                    menuSelection = 0;
                } else {
                    handleNavigation();
                }

                if (pressedKeys != 0) {
                    break;
                }
                return;
            default:
                return;
        }

        clearKeys();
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
            // 30 is outside the 0..29 range of entries, so findTeamIndex returns 0 until a team is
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
     * The user's team is stored and the table rebuilt before pairing, because computePairing reads the
     * fresh table. Everything is then saved.
     */
    private static void prepareSave() {
        saveData[42] = (byte) userTeam;
        saveData[48] = 0;
        applyMove(-1, -1, false, -1);
        scheduleNextRound();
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
            if (saveData[50 + teamA] < seasonLengths[saveData[43]]) {
                saveData[50 + teamA]++;
            }

            saveData[80 + teamB * 30 + teamA]--;
            saveData[80 + teamB * 30 + teamA] = (byte) (saveData[80 + teamB * 30 + teamA] & 231);
            if (saveData[50 + teamB] < seasonLengths[saveData[43]]) {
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

    private static boolean scheduleNextRound() {
        byte[] table = new byte[900];
        byte[] counts = new byte[30];
        System.arraycopy(saveData, 80, table, 0, 900);
        System.arraycopy(saveData, 50, counts, 0, 30);
        // The table and counts are copied, so the pairing works on a snapshot. Offsets 1160..1189
        // are only rewritten while some count is still below the cap.
        if (hasGamesLeft(counts)) {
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

    private static int getGamesLeft() {
        return seasonLengths[saveData[43]] - saveData[50 + saveData[42]];
    }

    private static boolean hasGamesLeft(byte[] counts) {
        for (int i = 0; i < 30; ++i) {
            if (counts[i] < seasonLengths[saveData[43]]) {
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
            int candidate = MathUtil.randomInt(i + 1, 30) % 30;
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
                    side = MathUtil.randomInt(0, 2);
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
            // A failed read or write still closes the store it opened.
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            recordStore = null;
            recordEnum = null;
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

   /**
    * Draws the current help page: a marker and wrapped text for each line, then a page counter;
    * navigation keys wrap across the pages.
    */
   private static void showHelpPage() {
      runScriptNode(21, true);
      int totalPages = defaultCounts.length;
      int x = 0;

      // x is the index of the page's first string. With two lines per page, page 2 starts at
      // strings[293 + 4] = strings[297].
      for (int y = 0; y < menuSelection; y++) {
         x += defaultCounts[y];
      }

      int y = 40;

      for (int i = 0; i < defaultCounts[menuSelection]; i++) {
         fillAndOutlineRect(0xFF0000, 0, 75, y, 10, 10);
         wrapText(strings[293 + x + i], 90, y, 790528, 150);
         y += 60;
      }

      showTextAt(menuSelection + 1 + "/" + totalPages, 21, 8, false);
      if (isKeyPressed(1048576)) {
         changeScreen(22, 0);
      } else {
         if (isKeyPressed(2113544)) {
            menuSelection = (menuSelection + 1) % totalPages;
         } else if (isKeyPressed(Actor.KEY_LEFT)) {
            // Adding totalPages before % keeps the result non-negative, because Java's % of -1 is
            // -1.
            menuSelection = (menuSelection - 1 + totalPages) % totalPages;
         }
      }
   }

   private static void showCredits() {
      runScriptNode(0, true);
      if (stage == 0) {
         // 49408 is 193 px in 8.8 fixed point, so the credits start near the bottom of the clip
         // area.
         scrollY = 49408;
         scrollCount = 0;
         stage = 1;
      }

      if (stage == 1) {
         drawCredits();
      }

      if (stage == 2) {
         wrapText(strings[383], 160, 106, 856080, 300);
      }

      if (isKeyPressed(1048576)) {
         changeScreen(32, 0);
      }
   }

   private static void drawCredits() {
      setClipRect(screenGraphics, 0, 40, 320, 161);
      // 512 moves the credits up 2 px each frame.
      scrollY -= 512;
      int y = scrollY;
      int height = 0;

      for (int i = 0; i < 10; i++) {
         if (i == 0) {
            // Entry 0 reserves three lines: the title and the version line drawn below it.
            height = 3;
         } else if (i != 9) {
            useShadow = false;
            height = wrapText(strings[374 + i], 160, y >> 8, 856080, 300);
            useShadow = true;
         }

         // positions are kept in 8.8 fixed point
         height = (height + 1) * 13 << 8;
         // 54528 is 213 px, the clip-reset height. Only entries whose top is above that and whose
         // bottom is below 0 are drawn. For example, 2 lines give (2 + 1) * 13 = 39 px, or 9984.
         if (i == 0 && y < 54528 && y + height > 0) {
            int lineCount = wrapText(strings[374], 160, y >> 8, 856080, 300);
            wrapText(strings[373] + " " + GloftKBPB.versionText, 160, (y >> 8) + 13 * (lineCount + 1), 856081, 300);
         } else if (i != 9 && y < 54528 && y + height > 0) {
            wrapText(strings[374 + i], 160, y >> 8, 856080, 300);
         } else if (i == 9 && y < 54528) {
            // The closing string sits 100 px below the last entry. Once it would rise above 106 px
            // (27136), it is held there and each held frame is counted. After 50 frames the stage
            // advances, and showCredits keeps drawing the same string at 106.
            y += 25600;
            if (y < 27136) {
               y = 27136;
               scrollCount++;
            }

            if (scrollCount < 50) {
               wrapText(strings[383], 160, y >> 8, 856080, 300);
            } else {
               stage++;
            }
         }

         y += height;
      }

      setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);
   }

   private static void loadLayoutScript() {
      // Resource layout: an unsigned short size, 49 unsigned-short node offsets (98 bytes), then
      // the script bytes.
      pageOffsets = new short[49];

      try {
         DataInputStream stream = openResource(strings[52]);
         int fileSize = stream.readUnsignedShort();
         // The size counts the offset table plus the script bytes, but not its own two bytes.
         layoutData = new byte[fileSize - 98];

         for (int i = 0; i < 49; i++) {
            // The short cast makes any offset above 32767 negative.
            pageOffsets[i] = (short)stream.readUnsignedShort();
         }

         stream.read(layoutData, 0, fileSize - 98);
         closeStream(stream);
      } catch (Exception e) {
      }
   }

   /**
    * Node 0 starts at script offset 0, and node n at pageOffsets[n - 1]. The header is an option
    * count minus one, then an entry count, then the entries.
    */
   private static void runScriptNode(int node, boolean animate) {
      int cur = 0;
      if (node != 0) {
         cur = pageOffsets[node - 1];
      }

      if (animate) {
         slideInActive = false;
         slideInFrame++;
         menuCount = layoutData[cur] + 1;
      }

      int idx = findChild(node, 0);
      // findChild returns the position just after the header, so the byte before it is the entry
      // count.
      byte count = layoutData[idx - 1];

      for (int i = 0; i < count; i++) {
         idx = resolveOption(idx, animate);
      }
   }

   /**
    * Returns the position of the idx-th entry's length byte, or -1 when idx is outside the node's
    * entry count.
    */
   private static int findChild(int node, int idx) {
      int cur = 0;
      if (node != 0) {
         cur = pageOffsets[node - 1];
      }

      cur++;
      byte maxNodes = layoutData[cur++];
      if (idx >= 0 && idx < maxNodes) {
         int offset = 0;

         // each entry starts with its own length, so skip the earlier ones
         for (; offset++ < idx; cur++) {
            cur = cur + layoutData[cur];
         }

         return cur;
      } else {
         return -1;
      }
   }

   /**
    * Entry layout: length, type, frame or animation index, flags, an optional 5-byte option block,
    * then the payload. Returns the position of the next entry.
    */
   private static int resolveOption(int idx, boolean animate) {
      int nextIdx = layoutData[idx] + idx + 1;
      idx++;
      byte commandType = layoutData[idx++];
      int originalIndex = layoutData[idx++];
      byte nodeFlags = layoutData[idx++];
      boolean selected = false;
      // The first byte of the option block names the menu option the entry belongs to. The entry
      // matching menuSelection uses the next frame.
      if ((nodeFlags & 4) != 0) {
         if (animate && layoutData[idx] == menuSelection) {
            idx += 5;
            selected = true;
            originalIndex++;
         } else {
            idx += 5;
         }
      }

      // Flag 16 skips the entry entirely.
      if ((nodeFlags & 16) != 0) {
         return nextIdx;
      } else {
         if (commandType == 1) {
            if ((nodeFlags & 4) == 0 || selected) {
               drawTextCommand(idx, -1, animate);
            }
         } else {
            // While an earlier image is still sliding in, every later non-text entry waits.
            if (slideInActive && animate) {
               return nextIdx;
            }

            if (commandType == 0) {
               drawLineCommand(idx);
            } else if (commandType != 2 && commandType != 3 && commandType != 17) {
               drawX = readBESignedShort(layoutData, idx);
               idx += 2;
               drawY = readBESignedShort(layoutData, idx);
               idx += 2;
               byte anchor = layoutData[idx];
               int spriteID = mapSpriteType(commandType);
               if (commandType == 4 || commandType == 6 || commandType == 11 || commandType == 12) {
                  sprites[spriteID].drawFrame(screenGraphics, originalIndex, drawX, drawY, 0, 0, 0, anchor, -1);
               } else {
                  int frameIdx = slideInFrame;
                  // Flag 32 holds the animation on its last frame once slideInFrame passes the frame
                  // count.
                  if ((nodeFlags & 32) != 0 && slideInFrame >= sprites[spriteID].getFrameCount(originalIndex)) {
                     frameIdx = sprites[spriteID].getFrameCount(originalIndex) - 1;
                  }

                  drawSpriteFrame(spriteID, originalIndex, frameIdx, drawX, drawY, anchor, 0);
               }
            } else {
               drawStringCommand(commandType, idx, selected, null, nodeFlags);
            }
         }

         return nextIdx;
      }
   }

   /**
    * Returns -1 for non-sprite types. Callers index sprites with the result, so only sprite types
    * may be passed in.
    */
   private static int mapSpriteType(int type) {
      switch (type) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 7:
         case 17:
         default:
            return -1;
         case 4:
         case 5:
            return 18;
         case 6:
         case 8:
            return 19;
         case 9:
            return 17;
         case 10:
            return 22;
         case 11:
            return 23;
         case 12:
            return 24;
         case 13:
            return 25;
         case 14:
            return 13;
         case 15:
            return 24;
         case 16:
            return 28;
         case 18:
            return 27;
      }
   }

   /**
    * Payload: x, y, a 4-byte colour, then dx and dy. The line runs from (x, y) to (x + dx, y +
    * dy).
    */
   private static void drawLineCommand(int pos) {
      drawX = readBESignedShort(layoutData, pos);
      pos += 2;
      drawY = readBESignedShort(layoutData, pos);
      pos += 2;
      int color = readBEInt(layoutData, pos);
      pos += 4;
      int x2 = drawX + readBESignedShort(layoutData, pos);
      pos += 2;
      int y2 = drawY + readBESignedShort(layoutData, pos);
      screenGraphics.setColor(color);
      drawLine(drawX, drawY, x2, y2);
   }

   private static void drawTextCommand(int pos, int fillPercent, boolean animate) {
      drawBarCommand(pos, fillPercent, animate, 0);
   }

   /**
    * Payload: x, y, two 4-byte colours, width, height, band type, step count, and an optional
    * start point. A fillPercent of -1 means full width.
    */
   private static void drawBarCommand(int pos, int fillPercent, boolean animate, int align) {
      drawX = readBESignedShort(layoutData, pos);
      pos += 2;
      drawY = readBESignedShort(layoutData, pos);
      pos += 2;
      int colorArgb1 = readBEInt(layoutData, pos);
      pos += 4;
      int colorArgb2 = readBEInt(layoutData, pos);
      pos += 4;
      int width = readBESignedShort(layoutData, pos);
      pos += 2;
      int height = readBESignedShort(layoutData, pos);
      if (fillPercent != -1) {
         // For example, 50 of width 120 gives 60 px.
         fillPercent = fillPercent * width / 100;
      }

      if (align == 1) {
         // Align 1 keeps the bar's right edge fixed, so it shrinks toward the right.
         drawX = drawX + width - fillPercent;
      }

      if (barColorOverride != 0) {
         colorArgb1 = barColorOverride;
      }

      pos += 2;
      byte type = layoutData[pos];
      byte steps = layoutData[++pos];
      // slide and grow in from the end point during the first frames
      if (animate && steps > 0 && slideInFrame <= steps + 1) {
         slideInActive = true;
         int endX = readBESignedShort(layoutData, ++pos);
         pos += 2;
         int endY = readBESignedShort(layoutData, pos);
         // Example: with steps 3, x 100, start 300 and slideInFrame 2, the result is 300 - 2 * 200 /
         // 4 = 200. Width and height scale the same way, from 0 up to full size.
         drawX = endX - slideInFrame * (endX - drawX) / (steps + 1);
         drawY = endY - slideInFrame * (endY - drawY) / (steps + 1);
         width = width * slideInFrame / (steps + 1);
         height = height * slideInFrame / (steps + 1);
      } else if (animate && slideInActive) {
         return;
      }

      if (type == 8) {
         fillAndOutlineRect(colorArgb1, colorArgb2, drawX, drawY, fillPercent >= 0 ? fillPercent : width, height);
      } else {
         drawTiledBand(drawX, drawY, fillPercent >= 0 ? fillPercent : width, height, type);
      }
   }

   /**
    * Payload: x, y, colour byte, string index, width, alpha byte, alignment byte. Bit 8 of
    * scrollFlag selects scrolling text.
    */
   private static void drawStringCommand(int commandType, int pos, boolean selected, String text, int scrollFlag) {
      drawX = readBESignedShort(layoutData, pos);
      pos += 2;
      drawY = readBESignedShort(layoutData, pos);
      pos += 2;
      int color = layoutData[pos];
      int textIndex = readBESignedShort(layoutData, ++pos);
      // Nothing is drawn unless the index is in range or explicit text is supplied.
      if (textIndex >= 0 && textIndex < strings.length || text != null) {
         pos += 2;
         int width = readBESignedShort(layoutData, pos);
         pos += 2;
         int alpha = layoutData[pos] & 255;
         if (selected) {
            color = 1;
         }

         // A positive colorOverride wins over the selection highlight.
         if (colorOverride > 0) {
            color = colorOverride;
         }

         // Alpha occupies bits 16 and up, above the colour.
         int style = color | alpha << 16;
         pos++;
         int flags;
         // Alignment 0, 1 and anything else map to 0, 16 and 32.
         if (layoutData[pos] == 0) {
            flags = style | 0;
         } else if (layoutData[pos] == 1) {
            flags = style | 16;
         } else {
            flags = style | 32;
         }

         if (commandType != 2 && commandType != 17) {
            if (commandType == 3) {
               flags |= 4096;
            }
         } else {
            flags |= 0;
         }

         if (text == null) {
            text = strings[textIndex];
         }

         if ((scrollFlag & 8) != 0) {
            drawScrollingText(text, drawY, flags);
         } else {
            wrapText(text, drawX + originX, drawY, flags, width);
         }
      }
   }

   /**
    * These helpers look up one entry and draw it only if it exists and has a matching type.
    * Otherwise they do nothing.
    */
   private static void showTextAt(String text, int node, int child, boolean selected) {
      int menu;
      if ((menu = findChild(node, child)) != -1) {
         menu++;
         byte type;
         if ((type = layoutData[menu++]) == 2 || type == 3 || type == 17) {
            menu++;
            byte nodeFlags;
            if (((nodeFlags = layoutData[menu++]) & 4) != 0) {
               menu += 5;
            }

            drawStringCommand(type, menu, selected, text, nodeFlags);
         }
      }
   }

   private static void drawBarNode(int fillPercent, int node, int child, int align) {
      int menu;
      if ((menu = findChild(node, child)) != -1) {
         menu++;
         byte type;
         if ((type = layoutData[menu++]) == 1) {
            menu++;
            byte nodeFlags;
            if (((nodeFlags = layoutData[menu++]) & 4) != 0) {
               menu += 5;
            }

            drawBarCommand(menu, fillPercent, true, align);
         }
      }
   }

   private static void drawBarNode(int fillPercent, int node, int child) {
      drawBarNode(fillPercent, node, child, 0);
   }

   private static void drawBorder(int animation, int frame, int node, int child) {
      int menu;
      if ((menu = findChild(node, child)) != -1) {
         menu++;
         byte type;
         if ((type = layoutData[menu++]) == 5 || type == 8 || type == 10) {
            byte defaultAnimation = layoutData[menu++];
            byte nodeFlags;
            if (((nodeFlags = layoutData[menu++]) & 4) != 0) {
               menu += 5;
            }

            drawX = readBESignedShort(layoutData, menu);
            menu += 2;
            drawY = readBESignedShort(layoutData, menu);
            menu += 2;
            byte anchor = layoutData[menu];
            int spriteType = mapSpriteType(type);
            // A frame of -1 follows tickCount, so the animation runs with the global clock.
            drawSpriteFrame(spriteType, animation == -1 ? (int)defaultAnimation : animation, frame == -1 ? tickCount : frame, drawX, drawY, anchor, 0);
         }
      }
   }

   private static void drawSpriteNode(int frame, int node, int child, boolean nextFrame) {
      int menu;
      if ((menu = findChild(node, child)) != -1) {
         menu++;
         byte type;
         if ((type = layoutData[menu++]) == 4 || type == 6 || type == 12 || type == 13 || type == 14) {
            byte defaultFrame = layoutData[menu++];
            byte nodeFlags;
            if (((nodeFlags = layoutData[menu++]) & 4) != 0) {
               menu += 5;
            }

            drawX = readBESignedShort(layoutData, menu);
            menu += 2;
            drawY = readBESignedShort(layoutData, menu);
            menu += 2;
            byte anchor = layoutData[menu];
            int spriteType = mapSpriteType(type);
            int frameIndex = frame == -1 ? (int)defaultFrame : frame;
            if (nextFrame) {
               frameIndex++;
            }

            // Type 14 is drawn half blended (127) and without the originX shift.
            if (type != 14) {
               sprites[spriteType].drawFrame(screenGraphics, frameIndex, drawX + originX, drawY, 0, 0, 0, anchor, -1);
            } else {
               sprites[spriteType].drawFrameBlended(screenGraphics, frameIndex, drawX, drawY, anchor, 127);
            }
         }
      }
   }

   /**
    * menuCount must be nonzero, which runScriptNode with animate ensures. Otherwise % throws
    * ArithmeticException.
    */
   private static void handleNavigation() {
      if (isKeyPressed(Actor.KEY_DOWN)) {
         menuSelection = (menuSelection + 1 + menuCount) % menuCount;
         clearKeys();
      }

      if (isKeyPressed(Actor.KEY_UP)) {
         menuSelection = (menuSelection - 1 + menuCount) % menuCount;
         clearKeys();
      }
   }

   /**
    * Maps a command to its screen state, then resets the menu state.
    */
   static void changeScreen(int newCommand, int selection) {
      switch (newCommand) {
         case 0:
            screenState = 25;
            break;
         case 1:
            screenState = 45;
            GameEngine.stop();
            break;
         case 5:
            screenState = 22;
            break;
         case 6:
         case 34:
            screenState = 36;
            cooldownTicks = 0;
            break;
         case 9:
            screenState = 16;
            break;
         case 10:
            screenState = 35;
            lineupFromPause = false;
            hoverIndex = -1;
            break;
         case 12:
            screenState = 10;
            break;
         case 14:
            screenState = 41;
            break;
         case 17:
            screenState = 14;
            break;
         case 20:
            screenState = 21;
            break;
         case 21:
            screenState = 26;
            break;
         case 22:
            screenState = 44;
            break;
         case 23:
            screenState = 40;
            break;
         case 24:
         case 25:
            screenState = 33;
            break;
         case 26:
            resetPagedText();
            break;
         case 29:
            screenState = 4;
            if (gameMode == 8) {
               helpIndex = 314 + MathUtil.randomInt(0, 2);
            } else if (gameMode == 16) {
               helpIndex = 311 + MathUtil.randomInt(0, 2);
            } else {
               helpIndex = 297 + MathUtil.randomInt(0, 7);
            }
            break;
         case 32:
            screenState = 3;
            if (!soundDisabled) {
               GameEngine.play(9, false);
            }
            break;
         case 41:
            screenState = 39;
            resetPagedText();
            helpIndex = 252;
            int roll = flipped ? 0 : 19;
            int defenseScore = flipped ? 19 : 0;
            int rand = MathUtil.randomInt(0, 3);
            // Index 0 or 19 is this side's score, swapped when flipped. A lead or deficit over 15
            // picks the stronger message, and a tie keeps 252.
            if (counters[roll + 0] > counters[defenseScore + 0]) {
               if (counters[roll + 0] > counters[defenseScore + 0] + 15) {
                  helpIndex = rand == 0 ? 247 : 248;
               } else {
                  helpIndex = 249 + rand;
               }
            } else if (counters[roll + 0] < counters[defenseScore + 0]) {
               if (counters[roll + 0] < counters[defenseScore + 0] - 15) {
                  helpIndex = rand == 0 ? 256 : 257;
               } else {
                  helpIndex = 253 + rand;
               }
            }
            break;
         case 44:
            screenState = 34;
            break;
         case 45:
            screenState = 42;
            break;
         case 48:
            screenState = 2;
            break;
         default:
            break;
      }

      // menuCount and slideInFrame return to 0, so the next animated runScriptNode replays the
      // slide-in from its first frame.
      command = newCommand;
      menuSelection = selection;
      menuCount = 0;
      slideInFrame = 0;
   }


    static final int[] coordTable;

    static {
        // Zone centres of the 33 court zones (8.8 fixed point): 0-15 the left half, 16-31 their
        // mirror images, 32 the centre strip.
        int[] left = { 16000, 31800, 16000, 38300, 16000, 46500, 29000, 31800, 29000, 38300, 29000, 46500,
            20000, 26000, 44000, 26000, 40000, 31800, 49000, 31800, 40000, 38300, 49000, 38300,
            40000, 46500, 49000, 46500, 20000, 53500, 44000, 53500 };
        slotCoords = new int[66];
        for (int i = 0; i < 16; i++) {
            slotCoords[i << 1] = left[i << 1];
            slotCoords[(i << 1) + 1] = left[(i << 1) + 1];
            slotCoords[(i + 16) << 1] = 131072 - left[i << 1];
            slotCoords[((i + 16) << 1) + 1] = left[(i << 1) + 1];
        }
        slotCoords[64] = 65536;
        slotCoords[65] = 38300;
        defaultOccupants = new byte[33];
        for (int i = 0; i < 33; i++) {
            defaultOccupants[i] = -1;
        }
        zoneTable = new byte[] { 3, 0, 0, 2, 1, 0, 3, 2, 0, 2, 0, 0, 1, 1, 0, 2, 2, 0, 1, 0, 0, 1, 0, 0,
            2, 3, 0, 1, 3, 0, 1, 4, 0, 1, 4, 0, 2, 5, 0, 1, 5, 0, 1, 0, 0, 1, 2, 0 };
        formationSlots = new byte[] { 1, 4, 5, 3, 11, 0, 4, 2, 8, 10, 2, 4, 0, 12, 10,
            1, 2, 10, 8, 12, 0, 2, 4, 9, 13, 1, 5, 3, 11, 9, 0, 1, 2, 10, 12, 3, 4, 5, 8, 13,
            1, 4, 2, 9, 12, 0, 5, 3, 10, 13, 1, 2, 4, 8, 11, 4, 0, 2, 12, 9, 16, 32, 18, 21, 29 };
        flags = new int[] { 8000, 24000, 8000, 52800, 26000, 22000, 26000, 54800, 60000, 22000 };
        cellOffsets = new int[] { 5000, 38300, 30000, 38300, 12000, 30000, 12000, 46600 };
        jumpBallCoords = new int[] { 61000, 38300, 58000, 30000, 58000, 46600, 50000, 34000, 50000, 42600,
            70072, 38300, 73072, 30000, 73072, 46600, 81072, 34000, 81072, 42600 };
        lineupCoords = new int[] { 40000, 26000, 46000, 26000, 52000, 26000, 58000, 26000, 64000, 26000,
            70000, 26000, 76000, 26000, 82000, 26000, 88000, 26000, 94000, 26000 };
        frameCoords = new int[] { 14000, 56000, 22000, 56000, 30000, 56000, 38000, 56000, 46000, 56000 };
        startCoords = new int[] { 30000, 38300 };
        markerCoords = new int[] { 16000, 27000, 30000, 30000, 34000, 38300, 30000, 46600, 16000, 49600 };
        // Contest B's five stations stand on the line x 376 (where the station marker is drawn),
        // at anchorY, in front of the right-hand hoop.
        selectCoords = new int[] { 96256, 38400, 96256, 31744, 96256, 45056, 96256, 26624, 96256, 50176 };
        anchorY = new int[] { 150, 124, 176, 104, 196 };
        anchorPoints = new int[] { 4000, 28000, 4000, 48600, 127072, 28000, 127072, 48600 };
        laneOffsets = new int[] { 30000, 38300, 40000, 30000, 40000, 46600, 52000, 34000, 52000, 42600,
            20000, 38300, 26000, 30000, 26000, 46600, 36000, 34000, 36000, 42600 };
        roundDurations = new int[] { 180000, 300000, 480000, 720000, 60000, 60000, 120000, 120000 };
        meterWindowLow = new int[] { 9, 8, 10, 7, 11, 6, 9 };
        meterWindowHigh = new int[] { 13, 13, 14, 14, 15, 15, 14 };
        cheatUpSeq = new int[] { 512, 512, 2048, 2048, 262144 };
        cheatDownSeq = new int[] { 2048, 2048, 512, 512, 262144 };
        cheatLeftSeq = new int[] { 32768, 131072, 32768, 131072, 262144 };
        cheatRightSeq = new int[] { 131072, 32768, 131072, 32768, 524288 };
        cheatFireSeq = new int[] { 32768, 32768, 131072, 131072, 524288 };
        cheatStartSeq = new int[] { 512, 2048, 32768, 131072, 262144 };
        fontIndexMap = new int[] { 8, 8, 9, 10, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 };
        // Characters 191-255 are drawn with the glyph of their base letter.
        String bases = "?AAAAAAACEEEEIIIIDNOOOOOxOUUUUYPsaaaaaaaceeeeiiiidnooooo/ouuuuypy";
        accentGlyphs = new byte[65];
        for (int i = 0; i < 65; i++) {
            accentGlyphs[i] = (byte) (bases.charAt(i) - '!');
        }
        categoryKeys = new String[] { "URL-WN", "URL-BS", "URL-OP" };
        seasonLengths = new int[] { 82, 58, 29 };
        // 56 rows: the widest frame (five centre bands, y 56..156) puts the top gradient at y 0 and
        // its bottom one at 212, so no band is drawn off the screen (drawRGB may not clip).
        bandHeight = 56;
        bandRowCount = 132;
        middleBandStart = 1120;
        bottomBandStart = 1520;
        coordTable = new int[60];
        for (int i = 0; i < 30; i++) {
            coordTable[i << 1] = 20 + (i % 6) * 34;
            coordTable[(i << 1) + 1] = 40 + (i / 6) * 24;
        }
    }


    public GameCanvas() {
        setFullScreenMode(true);
        random = new Random(System.currentTimeMillis());
        saveData = new byte[1666];
        ruleFlags = new byte[9];
        slotOccupants = new byte[33];
        drawOrder = new int[13];
        sortKeys = new int[13];
        effectReplay = new short[1300];
        stripeData = new int[142];
        resetReplay();
        // Hub pages: [page][tab] = { resting y, unused, content height, title string, click sound }.
        layoutPositions = new int[14][][];
        for (int page = 0; page < 14; page++) {
            int tabs = page == 3 ? 6 : (page == 2 || page == 4 ? 2 : 1);
            layoutPositions[page] = new int[tabs][];
            for (int tab = 0; tab < tabs; tab++) {
                int height = page == 3 ? 220 : (page == 4 ? 620 : (page == 5 ? 170 : 100));
                int top = page == 6 || page == 7 ? 79 : (page == 0 || page == 10 || page == 11 ? 60 : 20);
                int title = page < 2 ? 330 + page : (page == 2 ? 332 : (page == 3 ? 333 + tab : (page == 4 ? 339 + tab : 336 + page)));
                layoutPositions[page][tab] = new int[] { top, 0, height, title, page == 0 ? 1 : 0 };
            }
        }
        // The promo list icons are IGP modules 16-30, five a category.
        itemIds = new int[3][5];
        for (int i = 0; i < 15; i++) {
            itemIds[i / 5][i % 5] = 16 + i;
        }
        useShadow = true;
        cheatLastKey = -1;
        pauseLocked = true;
        savedMode = -1;
        bgBase = -1;
        bgOffset = -1;
    }

    /** 50 ms frames until the exit request drops pauseLocked; a chosen promo link is opened here. */
    public void run() {
        while (pauseLocked) {
            long frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            if (paused) {
                paused = false;
                try {
                    if (midlet.platformRequest(hintText)) {
                        pauseLocked = false;
                    }
                } catch (Exception e) {
                }
            }
            long rest = 50L - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 0L ? rest : 1L);
            } catch (InterruptedException e) {
            }
        }
        midlet.destroyApp(true);
    }

    protected void paint(Graphics g) {
        screenGraphics = g;
        startTime = System.currentTimeMillis();
        if (suspended) {
            suspended = false;
            if (pausedState >= 0) {
                GameEngine.play(pausedState, true);
            }
        }
        updateKeyState();
        int before = screenState;
        switch (screenState) {
            case 0: runLoadStep(); break;
            case 2: updateSoundPrompt(); break;
            case 3: updateOptionsMenu(); break;
            case 4: updateMatchLoading(); loadMatchStep(); break;
            case 5: tickMatch(); break;
            case 6: updateSeasonSetup(); break;
            case 8: advanceStage(); break;
            case 9: drawMatchStats(); break;
            case 10: updateContestSelect(); break;
            case 14: updateSetupMenu(); break;
            case 16: updateToggleMenu(); break;
            case 17: updateTeamMatchup(); break;
            case 19: loadContestStep(); break;
            case 21:
                if (command == 20) {
                    updateTutorialOffer();
                } else {
                    leaveTutorial();
                }
                break;
            case 22:
                updateBestPlayer();
                // Leaving the best-player screen unloads the match and reloads the menu sprites.
                if (screenState == 3 || screenState == 37) {
                    bgOffset = screenState;
                    loadMenuSprites = true;
                    stage = 0;
                    screenState = 8;
                }
                break;
            case 25: showCredits(); break;
            case 26: showHelpPage(); break;
            case 29: drawSplash(); break;
            case 31:
                if (updateMenu()) {
                    if (screenState == 31) {
                        changeScreen(32, 0);
                    }
                } else {
                    paintScreen();
                }
                break;
            case 33: updateMainMenu(); break;
            case 34: updateFlagsMenu(); break;
            case 35: updateSelectionScreen(); break;
            case 36: updateSoundMenu(); break;
            case 37:
                if (saveData[1560] != 0) {
                    paintMenu();
                } else {
                    drawMainMenu();
                }
                if (hubExitRequested) {
                    hubExitRequested = false;
                    changeScreen(32, 0);
                }
                break;
            case 39: updateResultScreen(); break;
            case 40: handleOptionsScreen(); break;
            case 41: updateEndScreen(); break;
            case 42: handleMenuSelect(); break;
            case 44: handleTeamScreen(); break;
            case 45: updatePreMatch(); break;
            default: break;
        }
        if (screenState == 5 && before != 5) {
            releaseSelectKeys();
            lastClock = startTime;
            // The teardown (runUnloadStep stage 0) turns the players' input off; a contest or a
            // tutorial turns it back on when its play starts.
            if (gameMode >= 8) {
                Actor.inputEnabled = true;
            }
        }
        tickCount++;
    }

    /** Back or the end of a tutorial: to the saved match set-up, or to the tutorials menu. */
    private static void leaveTutorial() {
        if (savedMode != -1) {
            gameMode = savedMode;
            userTeam = savedUserTeam;
            opponentTeam = savedOpponentTeam;
            flipped = savedFlip;
            savedMode = -1;
            bgBase = 29;
        } else {
            bgBase = 45;
        }
        subState = 0;
        bgOffset = -1;
        unloadBoard = true;
        loadMenuSprites = true;
        stage = 0;
        screenState = 8;
    }

    /** The left soft key opens the pause menu during play. */
    private static void checkPauseKey() {
        if (screenState == 5 && pauseAllowed && isKeyPressed(2097152)) {
            changeScreen(gameMode >= 8 && gameMode <= 64 ? 25 : 24, 0);
        }
    }

    /** The half-time mini-game ends when its closing prompt is confirmed: the match goes on. */
    private static void updateLogic() {
        if (gameMode == 64 && actors[0].scriptState >= 91 && actors[0].scriptState <= 93 && pagedTextDone && isKeyPressed(8208)) {
            gameMode = savedMode;
            savedMode = -1;
            beginTransition(2);
            screenState = 5;
        }
        // A contest ends when its result prompt is confirmed. Winning the newest level (or
        // opponent) opens the next one and its player, marked new in saveData[17] (or [16]). The
        // result banner then leads to the contest menu or, after a loss, to the retry screen; a
        // contest from the season hub uses up the invitation and goes back to the hub.
        boolean drillOver = gameMode == 8 && actors[0].scriptState == 104 && actors[0].scriptTimer == 0;
        boolean duelOver = gameMode == 16 && subState == 0 && actors[0].scriptState == 112 && actors[0].scriptTimer == 60;
        if ((drillOver || duelOver) && actionState == -1 && pagedTextDone && isKeyPressed(8208)) {
            boolean won = drillOver ? counters[0] >= Actor.thresholds[charIndex] : Actor.scores[0] > Actor.scores[1];
            actors[0].scriptState = drillOver ? 105 : 117;
            if (autoPlay) {
                autoPlay = false;
                saveData[48]++;
                syncRecordStore(true);
                resetMenuState();
                bgOffset = 37;
                unloadBoard = true;
                loadMenuSprites = true;
                stage = 0;
                screenState = 8;
                return;
            }
            int unlocked = drillOver ? 15 : 14;
            int last = drillOver ? 8 : 5;
            if (won && saveData[unlocked] == charIndex && charIndex < last) {
                saveData[unlocked]++;
                saveData[unlocked + 2] = saveData[unlocked] < last ? saveData[unlocked] : (byte) 100;
                syncRecordStore(true);
            }
            setState(won ? 7 : 8);
        }
    }

    /**
     * drawRGB cut to the clip rectangle and the screen, as MIDP's drawRGB clips; MicroEmulator's
     * throws for pixels off the image instead.
     */
    static void drawRGBClipped(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        int left = Math.max(x, Math.max(0, g.getClipX()));
        int top = Math.max(y, Math.max(0, g.getClipY()));
        int right = Math.min(x + w, Math.min(GAME_W, g.getClipX() + g.getClipWidth()));
        int bottom = Math.min(y + h, Math.min(GAME_H, g.getClipY() + g.getClipHeight()));
        if (right > left && bottom > top) {
            g.drawRGB(rgb, offset + (top - y) * scan + (left - x), scan, left, top, right - left, bottom - top, alpha);
        }
    }

    static void collectGarbage() {
        System.gc();
    }
}
