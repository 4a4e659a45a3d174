import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] defaultCounts = {2, 2, 2, 2, 2, 2};

    /**
     * x,y pairs for five markers, read as [k << 1] and [(k << 1) + 1].
     */
    public static final int[] flags;

    /**
     * x,y pairs for four markers, indexed the same way.
     */
    public static final int[] cellOffsets;

    public static int screenState;
    public static Sprite[] sprites;
    public static Sprite cursorSprite;
    static int columnCount;
    static byte[] dataBytes;
    static int scrollLimit;
    static Actor[] actors;
    static Actor[] buttons;
    static MathUtil[] effectsA;
    static MathUtil[] effectsB;
    static MathUtil[] effectsC;
    static Camera cursor;
    static int stage;

    public static int difficulty;
    public static int currentPage;
    public static int cursorB;
    public static boolean flipped;
    static String statusText2;
    static int charIndex;
    static short[] counters;
    static short[] cellScores;
    static byte[][] byteGrid;
    /**
     * x,y pairs for ten actors, so indices run up to 19.
     */
    static final int[] enemyCoords;
    static final int[] bossCoords;
    static final int[] frameCoords;
    static final int[] startCoords;
    static final int[] markerCoords;
    static final int[] selectCoords;
    static final int[] anchorY;
    static byte[][][] boardData;
    static byte[] byteBufferA;
    static byte[] byteBufferB;
    static boolean unloadBoard;
    static boolean loadMenuSprites;
    static int bgBase;
    static int bgOffset;
    static int gameMode;
    static boolean autoPlay;
    static boolean barsActive;
    public static String infoText;
    static int menuIndex;
    static byte[] flagBytes;
    static boolean[] barFull;
    static int[] barValues;
    static int turnCount;
    static int roundIndex;
    static int roundValue;
    static boolean roundOver;
    static int subState;
    static int savedX;
    static int savedY;
    static int[] bandPixels;
    static int[] backdrop;
    static int[] bufferInts;
    static int frameCounter2;
    static boolean exitPending;
    static Actor bonusSprite;
    public static int lastKey3;
    static byte[] cacheBytes;
    public static long deadlineMillis;
    static byte[][] primaryGrid;
    static byte[][] secondaryGrid;
    public static Image offscreenImage;
    public static Image overlayImage;
    static Image backBuffer;

    public static Graphics backGraphics;
    public static String[] strings;
    static boolean cancelled;

    /**
     * Actors 0..4 and buttons 0..9 form the player side (group 0), and the rest form group 1. slot
     * restarts at 0 for the second side. byteBufferA holds 0..19 in order.
     */
    private static void initSprites() {
        byteBufferA = new byte[20];
        for (int i = 0; i < 20; i++) {
            byteBufferA[i] = (byte) i;
        }
        actors = new Actor[10];
        for (int i = 0; i < 10; i++) {
            actors[i] = new Actor(0, 0);
            int slot = i;
            if (i < 5) {
                actors[i].group = 0;
                actors[i].flagBits = 4;
                actors[i].isPlayer = true;
            } else {
                actors[i].group = 1;
                actors[i].flagBits = 262144;
                actors[i].isPlayer = false;
                slot -= 5;
            }
            actors[i].id = i;
            actors[i].radius = 128;
            actors[i].bounds = new int[]{-4096, -1536, 4096, 1536};
            actors[i].shapeKind = Actor.SHAPE_DEFAULT;
            actors[i].slot = slot;
            actors[i].teamIndex = slot;
            // boardData needs two rows of at least five entries here. The buttons loop below needs
            // ten per row.
            actors[i].setBoard(boardData[i / 5][slot]);
            actors[i].lane = slot;
            actors[i].timer = 0;
            actors[i].group += actors[i].offset;
            actors[i].range = new int[]{-25, 25};
        }
        buttons = new Actor[20];
        for (int i = 0; i < 20; i++) {
            buttons[i] = new Actor(0, 0);
            int slot = i;
            if (i < 10) {
                buttons[i].group = 0;
                buttons[i].flagBits = 4;
                buttons[i].isPlayer = true;
                buttons[i].teamIndex = i;
                // Player buttons 0..4 get ids 0..4 and buttons 5..9 all share id 100. Enemy
                // buttons 10..14 get ids 5..9 and buttons 15..19 all share id 200.
                buttons[i].id = i < 5 ? i : 100;
            } else {
                buttons[i].group = 1;
                buttons[i].flagBits = 262144;
                buttons[i].isPlayer = false;
                slot -= 10;
                buttons[i].teamIndex = i - 10;
                buttons[i].id = i < 15 ? i - 5 : 200;
            }
            buttons[i].radius = 128;
            buttons[i].shapeKind = Actor.SHAPE_DEFAULT;
            buttons[i].hp = 100;
            buttons[i].slot = slot;
            buttons[i].setBoard(boardData[i / 10][slot]);
            buttons[i].timer = 0;
            buttons[i].group += buttons[i].offset;
            // timer was set to 0 just above, so drawTileCell copies into sprites[0]. It reads from
            // sprites[1], which is released right after this loop.
            drawTileCell(buttons[i].isPlayer, buttons[i].timer, buttons[i].teamIndex, buttons[i].pairIndex, buttons[i].offset);
        }
        releaseLayer(1);
        sprites[0].reset();
    }

    /**
     * Must run after sprites[13] is loaded, because the half width below is measured from it.
     */
    private static void initSpriteTables() {
        cursor = new Camera(4, 0);
        cursor.originX = 65536;
        cursor.originY = 40832;
        cursor.speed = 0;
        cursor.shake = 0;
        Camera camera = cursor;
        cursor.focusX = -1;
        camera.focusY = -1;
        cursor.duration = 12;
        cursor.bounds = new int[]{-768, -768, 768, 768};
        effectsA = new MathUtil[2];
        effectsA[0] = new MathUtil(5, 0);
        effectsA[0].posX = 17152;
        effectsA[0].posY = 38912;
        effectsA[0].depth = 17408;
        effectsA[0].facing = 1;
        effectsA[0].id = 10;
        effectsA[0].range = new int[]{-47, 47};
        effectsA[1] = new MathUtil(5, 0);
        effectsA[1].posX = 112640;
        effectsA[1].posY = 38912;
        effectsA[1].depth = 17408;
        effectsA[1].facing = 0;
        effectsA[1].id = 11;
        effectsA[1].range = new int[]{-47, 47};
        // In modes 8 and 16 under autoPlay, team code 30 is used. Otherwise flipped decides which
        // side's page is shown.
        int team = autoPlay && (gameMode == 8 || gameMode == 16) ? 30 : flipped ? currentPage : cursorB;
        // Sized for slots 12..53. Slots 0..11 stay null here.
        effectsB = new MathUtil[54];
        effectsB[12] = new MathUtil(13, team);
        effectsB[12].posX = 65536;
        effectsB[12].posY = 40832;
        // The range is half the measured width plus one. A measure of 100 gives -51..51.
        int halfWidth = (sprites[13].measure(team) >> 1) + 1;
        effectsB[12].range = new int[]{-halfWidth, halfWidth};
        // Each team owns two consecutive frames, team << 1 for the left end (11264) and (team <<
        // 1) + 1 for the right end (119808).
        effectsB[13] = new MathUtil(15, team << 1);
        effectsB[13].posX = 11264;
        effectsB[13].posY = 40832;
        effectsB[13].range = new int[]{-58, 58};
        effectsB[14] = new MathUtil(15, (team << 1) + 1);
        effectsB[14].posX = 119808;
        effectsB[14].posY = 40832;
        effectsB[14].range = new int[]{-58, 58};
        for (int i = 0; i < 10; i++) {
            effectsB[i + 15] = new MathUtil(16, 0 + (i % 5));
            effectsB[i + 15].range = new int[]{-15, 15};
            // Positions carry 8 fraction bits. 131072 - x mirrors x about 65536, so 17152 becomes
            // 113920. Here the mirroring depends on both flipped and the half, unlike the markers
            // below.
            effectsB[i + 15].posX = differs(flipped, i >= 5) ? 131072 - frameCoords[(i % 5) << 1] : frameCoords[(i % 5) << 1];
            effectsB[i + 15].posY = frameCoords[((i % 5) << 1) + 1];
            effectsB[i + 15].group = i < 5 ? 0 : 1;
            effectsB[i + 25] = new MathUtil(17, 0);
            effectsB[i + 25].range = new int[]{-15, 15};
            // These markers are mirrored for i >= 5 only, whatever flipped is.
            effectsB[i + 25].posX = i >= 5 ? 131072 - flags[(i % 5) << 1] : flags[(i % 5) << 1];
            effectsB[i + 25].posY = flags[((i % 5) << 1) + 1];
        }
        for (int i = 0; i < 8; i++) {
            effectsB[i + 35] = new MathUtil(17, 0);
            effectsB[i + 35].range = new int[]{-15, 15};
            effectsB[i + 35].posX = i >= 4 ? 131072 - cellOffsets[(i % 4) << 1] : cellOffsets[(i % 4) << 1];
            effectsB[i + 35].posY = cellOffsets[((i % 4) << 1) + 1];
            if (i >= 4) {
                effectsB[i + 35].facing = 1;
            }
        }
        for (int i = 0; i < 9; i++) {
            effectsB[i + 45] = new MathUtil(2, 0);
            effectsB[i + 45].range = new int[]{-15, 15};
        }
        effectsB[43] = new MathUtil(17, 8);
        effectsB[43].range = new int[]{-15, 15};
        // Shift binds looser than minus, so this is (columnCount * 16 - 130) << 8. With
        // columnCount 16 that is 126 << 8 = 32256, the mirror of the fixed 33280 (130 << 8) at the
        // other end.
        effectsB[43].posX = flipped ? columnCount * 16 - 130 << 8 : 33280;
        effectsB[43].posY = 24064;
        effectsB[43].facing = flipped ? 0 : 1;
        effectsB[44] = new MathUtil(17, 8);
        effectsB[44].range = new int[]{-15, 15};
        effectsB[44].posX = flipped ? 33280 : columnCount * 16 - 130 << 8;
        effectsB[44].posY = 24064;
        effectsB[44].facing = flipped ? 1 : 0;
    }

    /**
     * Only the current stage's work is done, and initState always follows. Stages above 4 do
     * nothing else.
     */
    private static void setFlags(boolean releaseBoard, boolean reloadMenu) {
        switch (stage) {
            case 0:
                Actor.inputEnabled = false;
                GameEngine.reset();
                GameEngine.start();
                break;
            case 1:
                // Board data is dropped only when requested. Otherwise stage 1 does nothing.
                if (releaseBoard) {
                    releaseLayer(0);
                    boardData = (byte[][][]) null;
                    byteGrid = (byte[][]) null;
                    counters = null;
                    cellScores = null;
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
                offscreenImage = null;
                overlayImage = null;
                actors = null;
                buttons = null;
                bonusSprite = null;
                cursor = null;
                effectsA = null;
                effectsB = null;
                effectsC = null;
                byteBufferA = null;
                byteBufferB = null;
                primaryGrid = (byte[][]) null;
                secondaryGrid = (byte[][]) null;
                cacheBytes = null;
                flagBytes = null;
                barValues = null;
                barFull = null;
                dataBytes = null;
                break;
            case 4:
                // The old sprites[19] is disposed before its replacement is loaded.
                if (reloadMenu) {
                    releaseLayer(19);
                    sprites[25] = new Sprite(loadPackedImage(openResource(strings[47]), 0));
                    sprites[25].setFrame(0, 0, -1, -1, true);
                    sprites[19] = new Sprite(loadPackedImage(openResource(strings[48]), 0));
                    sprites[19].setFrame(0, 0, -1, -1, true);
                    sprites[28] = new Sprite(loadPackedImage(openResource(strings[45]), 0));
                    sprites[28].setFrame(0, 0, -1, -1, true);
                    sprites[13] = new Sprite(loadPackedImage(openResource(strings[26]), 0));
                    sprites[13].setFrame(0, 0, -1, true);
                    cursorSprite = new Sprite(loadPackedImage(openResource("/IGP.bin"), 0));
                    cursorSprite.setFrame(0, 0, -1, -1, true);
                }
                break;
            default:
                break;
        }
        initState();
    }

    private static void clearLayers() {
        // Keep only the cells of the two selected teams and cells 38..41
        for (int i = 0; i < sprites[19].cells.length; i++) {
            if ((gameMode == 32 ? i != savedX && i != savedY : i != currentPage && i != cursorB) && (i < 38 || i > 41)) {
                sprites[19].cells[i] = null;
            }
        }
        releaseLayer(28);
        releaseLayer(13);
        releaseLayer(28);
        releaseLayer(25);
        if (cursorSprite != null) {
            cursorSprite.dispose();
            cursorSprite = null;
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
            drawHud(-1, 29, 4);
            drawHud((progress * 100) / 6, 29, 7);
        }
        setFlags(unloadBoard, loadMenuSprites);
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
        cancelled = true;
        int i = 0;
        if (gameMode <= 4) {
            barsActive = true;
            if (exitPending) {
                bonusSprite = new Actor(0, 0);
                bonusSprite.posX = bossCoords[0];
                bonusSprite.posY = bossCoords[1];
                bonusSprite.scale = 1536;
                int j = 0;
                while (i < 10) {
                    actors[i].setAnim(35);
                    // Unless flipped, the two halves swap targets: actor i < 5 takes entry i + 5,
                    // and i >= 5 takes entry i - 5.
                    actors[i].targetX = flipped ? bossCoords[i << 1] : i < 5 ? bossCoords[(i + 5) << 1] : bossCoords[(i - 5) << 1];
                    actors[i].targetY = flipped ? bossCoords[(i << 1) + 1] : i < 5 ? bossCoords[((i + 5) << 1) + 1] : bossCoords[((i - 5) << 1) + 1];
                    actors[i].posX = (flipped && i < 5) || (!flipped && i > 5) ? 65536 - (MathUtil.randomInt(30, 150) << 8) : 65536 + (MathUtil.randomInt(30, 150) << 8);
                    // Rows are 60 units apart. For i % 5 == 3 this gives 55296 + (180 << 8) =
                    // 101376.
                    actors[i].posY = 55296 + (i % 5 * 60 << 8);
                    i++;
                }
                lastKey3 = -1;
                // The buffer is filled with one constant word. The non-exit branch and setFlags
                // stage 2 drop it again.
                bufferInts = new int[10500];
                while (j < bufferInts.length) {
                    bufferInts[j] = 1358948721;
                    j++;
                }
                beginTransition(4);
                frameCounter2 = 0;
                cursor.originX = -25600;
                cursor.speed = 0;
                scrollLimit = 45;
            } else {
                bufferInts = null;
                bonusSprite = null;
                scrollLimit = 96;
                while (i < 10) {
                    actors[i].setPose(0, actors[i].facing);
                    actors[i].setAnim(36);
                    actors[i].targetX = flipped ? enemyCoords[i << 1] : i < 5 ? enemyCoords[(i + 5) << 1] : enemyCoords[(i - 5) << 1];
                    actors[i].targetY = flipped ? enemyCoords[(i << 1) + 1] : i < 5 ? enemyCoords[((i + 5) << 1) + 1] : enemyCoords[((i - 5) << 1) + 1];
                    actors[i].posX = (flipped && i < 5) || (!flipped && i > 5) ? 65536 - (MathUtil.randomInt(30, 150) << 8) : 65536 + (MathUtil.randomInt(30, 150) << 8);
                    actors[i].posY = 55296 + (i % 5 * 60 << 8);
                    actors[i].spriteId = 301;
                    i++;
                }
                cursor.originX = -25600;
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
                actors[k].setAnim(-1);
                // -128000 is -500 << 8, which parks the unused actors well outside the field.
                actors[k].posX = -128000;
                actors[k].posY = -128000;
            }
            actors[0].flagBits = 2;
            actors[0].setAnim(32);
            actors[0].spriteId = 0;
            actors[0].posX = startCoords[0];
            actors[0].posY = startCoords[1];
            actors[0].selected = true;
            actors[0].setPose(0, actors[0].facing);
            cursor.speed = 1;
            Camera camera = cursor;
            cursor.focusX = 0;
            camera.focusY = 0;
            effectsC = new MathUtil[5];
            for (int k = 0; k < 5; k++) {
                effectsC[k] = new MathUtil(4, 6);
                effectsC[k].posX = markerCoords[k << 1];
                effectsC[k].posY = markerCoords[(k << 1) + 1];
                effectsC[k].range = new int[]{-20, 20};
            }
            effectsC[0].facing = 1;
            effectsC[1].facing = 1;
            effectsC[2].facing = 1;
            effectsB[43].setPose(0, 0);
            effectsB[44].setPose(0, 0);
            updateCamera(true);
            Actor.timeLimit = 25;
            Actor.pageOffset = 0;
            // Milliseconds allowed: 55 s from charIndex 4 upward, 60 s below that.
            deadlineMillis = charIndex >= 4 ? 55000L : 60000L;
        } else if (gameMode == 16) {
            beginTransition(5);
            dispatchCommand(0, 0);
            Actor.pageOffset = 0;
            Actor.cycle = 0;
            Actor.slotFlags = new byte[16];
            Actor.score = 0;
            for (int k = 0; k < 10; k++) {
                actors[k].setAnim(-1);
                actors[k].posX = -128000;
                actors[k].posY = -128000;
            }
            actors[0].flagBits = 2;
            actors[0].setAnim(33);
            actors[0].role = 1;
            actors[5].setAnim(33);
            actors[5].locked = true;
            actors[5].facing = 0;
            actors[5].role = 1;
            cursor.speed = 1;
            int leader;
            // subState picks the leader. At 0, actor 5 leads. Otherwise actor 0 leads and
            // effectsB[12] is removed. This branch returns before subState is reset, so its value
            // carries over.
            if (subState == 0) {
                leader = 5;
                actors[0].spriteId = 113;
                actors[5].spriteId = 0;
            } else {
                leader = 0;
                actors[5].spriteId = 113;
                actors[0].spriteId = 114;
                effectsB[12] = null;
            }
            // pageOffset was just set to 0, so the leader starts on the first selectCoords pair.
            actors[leader].posX = selectCoords[Actor.pageOffset << 1];
            actors[leader].posY = selectCoords[(Actor.pageOffset << 1) + 1];
            actors[leader].selected = true;
            actors[leader].setPose(1, actors[leader].facing);
            Camera camera = cursor;
            cursor.focusX = leader;
            camera.focusY = leader;
            effectsC = new MathUtil[1];
            effectsC[0] = new MathUtil(22, MathUtil.randomInt(0, 2) == 0 ? 17 : 18);
            effectsC[0].posX = 101888;
            // Parsed as (anchorY[0] - 10) << 8, that is ten units less than anchorY[0], scaled by
            // 256 like every position here.
            effectsC[0].posY = anchorY[0] - 10 << 8;
            effectsC[0].range = new int[]{-20, 20};
            effectsB[43].setPose(0, 0);
            effectsB[44].setPose(0, 0);
            Actor.timeLimit = 5;
            Actor.firstTurn = false;
            difficulty = 0;
            updateCamera(true);
            return;
        } else if (gameMode != 32) {
            return;
        } else {
            while (i < 10) {
                actors[i].setAnim(-1);
                actors[i].posX = -128000;
                actors[i].posY = -128000;
                i++;
            }
            actors[0].flagBits = 2;
            actors[0].setAnim(28);
            actors[5].setAnim(28);
            cursor.originX = 65536;
            cursor.speed = 16384;
            actors[0].posX = enemyCoords[0];
            actors[0].posY = enemyCoords[1];
            actors[5].posX = enemyCoords[10];
            actors[5].posY = enemyCoords[11];
            actors[1].posX = enemyCoords[2];
            actors[1].posY = enemyCoords[3];
            actors[6].posX = enemyCoords[12];
            actors[6].posY = enemyCoords[13];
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
            sprites[0] = new Sprite(loadPackedImage(openResource(strings[12]), 0));
            sprites[0].layer = 4;
            sprites[0].frame = 97;
            sprites[0].setFrame(0, 0, -2, -1, false);
        } else if (current - first == 1) {
            sprites[1] = new Sprite(loadPackedImage(openResource(strings[13]), 0));
            sprites[1].setFrame(0, 0, 5, -1, false);
        } else if (current - first == 2) {
            sprites[0].setFrame(1, 0, 5, 0);
            sprites[0].setFrame(1, 0, -2, 0, false);
        } else if (current - first == 3) {
            fadeStep(true, 0);
        } else if (current - first == 4) {
            applyOption(true, 0);
        } else if (current - first == 5) {
            if (rebuild) {
                fadeStep(false, 0);
            } else {
                sprites[0].setFrame(0, 97, 97, 0);
            }
            sprites[0].setFrame(0, 98, 98, 1);
        }
    }

    private static void loadTitleLayers() {
        sprites[3] = new Sprite(loadPackedImage(openResource(strings[17]), 0));
        sprites[3].setFrame(0, 0, 13, -1, true);
        sprites[2] = new Sprite(loadPackedImage(openResource(strings[16]), 0));
        sprites[2].layer = 2;
        // sprites[2] takes its frame count from sprites[3], which is released three lines below.
        sprites[2].frame = sprites[3].frame;
        sprites[2].setFrame(0, 0, -2, -1, false);
        sprites[2].setFrame(3, 0, -1, 0);
        releaseLayer(3);
        sprites[2].setLabelFrame(strings[17], 1, 0, 0, 0);
        sprites[2].setLabelFrame(strings[17], 2, 0, 0, 1);
        sprites[2].setFrame(1, 0, -2, 0, false);
    }

    /**
     * Same scheme with steps 0..8. In modes 8 and 16, step 7 loads only sprites[22].
     */
    private static void loadStageLayers(int first, int current) {
        if (current - first == 0) {
            sprites[4] = new Sprite(loadPackedImage(openResource(strings[18]), 0));
            sprites[4].setFrame(0, 0, -1, -1, true);
        } else if (current - first == 1) {
            sprites[5] = new Sprite(loadPackedImage(openResource(strings[19]), 0));
            sprites[5].setFrame(0, 0, -1, -1, true);
            sprites[5].setFrame(4, 6, 6, 7);
        } else if (current - first == 2) {
            sprites[27] = new Sprite(loadPackedImage(openResource(strings[36]), 0));
            sprites[27].setFrame(0, 0, -1, -1, true);
            sprites[7] = new Sprite(loadPackedImage(openResource(strings[21]), 0));
            sprites[7].setFrame(0, 0, -1, -1, true);
        } else if (current - first == 3) {
            sprites[9] = new Sprite(loadPackedImage(openResource(strings[22]), 0));
            sprites[9].setLabel(strings[22], 1);
            sprites[10] = new Sprite(loadPackedImage(openResource(strings[23]), 0));
            sprites[10].setLabel(strings[23], 1);
            sprites[11] = new Sprite(loadPackedImage(openResource(strings[24]), 0));
            sprites[11].setLabel(strings[24], 1);
        } else if (current - first == 4) {
            sprites[12] = new Sprite(loadPackedImage(openResource(strings[25]), 0));
            sprites[12].setLabel(strings[25], 1);
            // This is the same team choice as in initSpriteTables, made before the pair mapping
            // below.
            int team = autoPlay && (gameMode == 8 || gameMode == 16) ? 30 : flipped ? currentPage : cursorB;
            sprites[13] = new Sprite(loadPackedImage(openResource(strings[26]), 0));
            if (team >= 30) {
                // Team codes from 30 upward share one frame per pair: 30 and 31 map to 30, and 34
                // maps to 32.
                team = 30 + ((team - 30) >> 1);
            }
            sprites[13].setFrame(0, team, team, -1, true);
        } else if (current - first == 5) {
            sprites[14] = new Sprite(loadPackedImage(openResource(strings[27]), 0));
            sprites[14].setFrame(0, currentPage, currentPage, -1, false);
            sprites[14].setFrame(0, cursorB, cursorB, -1, true);
            sprites[15] = new Sprite(loadPackedImage(openResource(strings[28]), 0));
            sprites[15].setFrame(0, 0, -1, -1, true);
            sprites[16] = new Sprite(loadPackedImage(openResource(strings[29]), 0));
            sprites[16].layer = 2;
            // One frame per side. currentPage 3 unflipped gives 8 and cursorB 3 unflipped gives 7.
            // Flipping swaps which of the two is odd.
            sprites[16].setFrame(0, (currentPage << 1) + 1 + (flipped ? 0 : 1), 0, -1, -1, false);
            sprites[16].setFrame(1, (cursorB << 1) + 1 + (flipped ? 1 : 0), 0, -1, -1, true);
        } else if (current - first == 6) {
            sprites[17] = new Sprite(loadPackedImage(openResource(strings[30]), 0));
            sprites[17].setFrame(0, 0, -1, -1, true);
        } else if (current - first == 7) {
            if (gameMode == 8 || gameMode == 16) {
                sprites[22] = new Sprite(loadPackedImage(openResource(strings[34]), 0));
                sprites[22].setFrame(0, 0, -1, -1, true);
                return;
            }
            sprites[6] = new Sprite(loadPackedImage(openResource(strings[20]), 0));
            sprites[6].setFrame(0, 0, -1, -1, false);
            sprites[21] = new Sprite(loadPackedImage(openResource(strings[33]), 0));
            sprites[21].setFrame(0, 0, 4, true);
            // sprites[19] must already exist, and only its image is replaced here. setFlags loads
            // it at stage 4 when reloadMenu is set.
            sprites[19].setImage(loadPackedImage(openResource(strings[48]), 0));
            sprites[19].setFrame(0, currentPage, currentPage, false);
            sprites[19].setFrame(0, cursorB, cursorB, true);
            sprites[21].offsets[3] = sprites[19].offsets[currentPage];
            sprites[21].coords[6] = sprites[19].coords[currentPage << 1];
            sprites[21].coords[7] = sprites[19].coords[(currentPage << 1) + 1];
            sprites[21].offsets[4] = sprites[19].offsets[cursorB];
            sprites[21].coords[8] = sprites[19].coords[cursorB << 1];
            sprites[21].coords[9] = sprites[19].coords[(cursorB << 1) + 1];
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
     * The two sides' frames have opposite parity. currentPage 4 unflipped gives 9 and cursorB 4
     * unflipped gives 8. flipped swaps them.
     */
    private static void fadeStep(boolean first, int layer) {
        int frame;
        if (first) {
            frame = !flipped ? (currentPage * 2) + 1 : currentPage * 2;
        } else {
            frame = flipped ? (cursorB * 2) + 1 : cursorB * 2;
        }
        sprites[layer].setLabelFrame(layer == 0 ? strings[13] : strings[15], 1, frame, first ? 0 : 1, 0);
    }

    private static void applyOption(boolean first, int layer) {
        sprites[layer].setLabelFrame(layer == 0 ? strings[13] : strings[15], 2, first ? 0 : 2, first ? 0 : 1, 1);
    }

    /**
     * Copies nine consecutive cells. The source starts at sourceRow * sprites[1].frame + 6 + 9 *
     * sourceIndex. The target starts at 6 + 9 * targetIndex, plus 97 for the non-player side, so
     * non-player targetIndex 2 fills cells 121..129.
     */
    private static void drawTileCell(boolean player, int layer, int targetIndex, int sourceIndex, int sourceRow) {
        int side = !player ? 1 : 0;
        // The source row is set up only on first use, while its first cell is still null.
        if (sprites[1].cells[((sprites[1].frame * sourceRow) + 6) + (9 * sourceIndex)] == null) {
            sprites[1].setFrame(sourceRow, (9 * sourceIndex) + 6, ((9 * sourceIndex) + 6 + 9) - 1, -1, false);
        }
        sprites[layer].setFrame(1, (side * 97) + 6 + (9 * targetIndex), ((side * 97) + 6 + (9 * targetIndex) + 9) - 1, (sourceRow * sprites[1].frame) + 6 + (9 * sourceIndex));
    }
}
