import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.util.JadProperties;

/**
 * Options, help pages, credits and exit, the promo browser and cheat codes,
 * behind the refused licence check. All tests share one JVM, so its memory record store, and the
 * game's statics: each one starts the game again (a new GameCanvas booted from state 0). The exit
 * test ends the MIDlet, so the methods run in name order and it comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    static final String JAD = "src/main/resources/GloftKBPB.jad";

    /** Main-menu rows while the promo item is listed (node 32). */
    static final int PROMO = 4, OPTIONS = 5, HELP = 6, CREDITS = 7, EXIT = 8;

    /** Every URL that the MIDlet asked the host to open (MicroEmulator's headless host only logs it). */
    static final List<String> requested = new ArrayList<String>();

    static {
        Message.addListener((level, title, text, e) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                synchronized (requested) {
                    requested.add(text.substring(prefix.length()));
                    requested.notifyAll();
                }
            }
        });
    }

    /** A start of the game behind the licence check, up to the main menu. */
    static GameDriver start() throws Exception {
        GameDriver d = new GameDriver("--propertiesjad", JAD);
        d.set("screenState", 0);
        d.set("stage", 0);
        d.toMainMenu();
        assertEquals(3, d.i("screenState"));
        return d;
    }

    static void choose(GameDriver d, int row) throws Exception {
        for (int k = 0; k < row; k++) {
            d.press(GameDriver.DOWN);
        }
        assertEquals(row, d.i("menuSelection"));
        d.press(GameDriver.FIRE);
    }

    static byte save(GameDriver d, int index) throws Exception {
        return ((byte[]) d.get("saveData"))[index];
    }

    /** Types digits, '#' and '*' as key codes, one press (and frame) each. */
    static void type(GameDriver d, String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            d.press(c);
        }
    }

    /** Quick match without the tutorial, through loading and the lineup into play. */
    static void toMatch(GameDriver d) throws Exception {
        d.press(GameDriver.FIRE);
        if (d.i("screenState") == 21) {
            d.press(GameDriver.RIGHT_SOFT);
        }
        assertTrue("loading", d.until(4, 20));
        for (int k = 0; k < 400 && d.i("screenState") == 4; k++) {
            d.press(GameDriver.FIRE);
        }
        assertEquals("lineup", 35, d.i("screenState"));
        d.press(GameDriver.LEFT_SOFT);
        assertEquals("play", 5, d.i("screenState"));
        d.frames(5);
    }

    @Test
    public void a_optionsAreToggledAndKeptAfterARestart() throws Exception {
        GameDriver d = start();
        byte replay = save(d, 2), vibration = save(d, 5);
        boolean sound = (Boolean) d.get("soundEnabled");
        choose(d, OPTIONS);
        assertEquals(36, d.i("screenState"));
        assertEquals(34, d.i("command"));
        d.frames(2);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(!sound, d.get("soundEnabled"));
        // A sound toggle holds the next confirm back for 10 frames.
        d.frames(10);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, d.i("screenState"));
        assertEquals(32, d.i("command"));

        // Sound is not saved (soundEnabled): every start asks the sound question again.
        GameDriver again = start();
        assertEquals("auto-replay kept", 1 - replay, save(again, 2));
        assertEquals("vibration kept", 1 - vibration, save(again, 5));
        choose(again, OPTIONS);
        again.frames(2);
        again.press(GameDriver.FIRE);
        again.press(GameDriver.RIGHT_SOFT);
        assertEquals(replay, save(again, 2));
    }

    @Test
    public void b_helpPagesAndCreditsOpenAndLeave() throws Exception {
        GameDriver d = start();
        choose(d, HELP);
        assertEquals(44, d.i("screenState"));
        d.press(GameDriver.FIRE);
        assertEquals(26, d.i("screenState"));
        assertEquals(0, d.i("menuSelection"));
        d.press(GameDriver.LEFT);
        assertEquals("pages wrap", 5, d.i("menuSelection"));
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.RIGHT);
        assertEquals(1, d.i("menuSelection"));
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals(44, d.i("screenState"));
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, d.i("screenState"));

        choose(d, CREDITS);
        assertEquals(25, d.i("screenState"));
        assertEquals("version line", d.midlet.getAppProperty("MIDlet-Version"),
                d.gameClass("GloftKBPB").getField("versionText").get(null));
        d.frames(2);
        int top = d.i("scrollY");
        d.frames(10);
        assertEquals("scrolls 2 px a frame", top - 10 * 512, d.i("scrollY"));
        assertEquals(1, d.i("stage"));
        d.frames(700);
        assertEquals("held on the closing line", 2, d.i("stage"));
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals(3, d.i("screenState"));
    }

    @Test
    public void c_promoBrowserListsTheJadAndOpensALink() throws Exception {
        GameDriver d = start();
        assertTrue("listed", (Boolean) d.get("active"));
        synchronized (requested) {
            requested.clear();
        }
        choose(d, PROMO);
        assertEquals(31, d.i("screenState"));
        d.frames(3);
        assertEquals(1, d.i("menuPhase"));
        assertEquals(0, d.i("currentPromo"));
        // Slots 0-2 PRO1-3, 3 the operator promo, 4 the demo, 5-7 the categories WN, BS and the
        // operator's (its OPER item is named by URL-OPTXT).
        assertEquals(8, d.i("promoSlotCount"));
        assertEquals(7, ((int[]) d.get("promoSlots"))[7]);
        assertEquals("[5, 5, 3]", java.util.Arrays.toString((int[]) d.get("categorySizes")));
        assertEquals("Local shop", d.get("statusText"));
        assertNotNull("banner", d.get("bannerImage"));
        d.press(GameDriver.LEFT);
        d.frames(3);
        assertEquals("wraps to the last slot", 7, d.i("currentPromo"));
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN);
        assertEquals(2, d.i("scrollPos"));
        d.press(GameDriver.FIRE);
        String link = "http://127.0.0.1:8080/shop/home";
        assertEquals(link, d.get("hintText"));
        assertTrue(d.get("paused").equals(Boolean.TRUE));
        // run() opens it through MIDlet.platformRequest and goes on (the headless host says false).
        Thread loop = new Thread(() -> {
            try {
                d.call("run");
            } catch (Exception e) {
                // the loop is stopped below by a missing MIDlet, which must not end
            }
        });
        loop.setDaemon(true);
        loop.start();
        synchronized (requested) {
            for (int k = 0; k < 50 && requested.isEmpty(); k++) {
                requested.wait(100);
            }
            assertEquals(link, requested.get(0));
        }
        assertTrue("still running", loop.isAlive());
        assertFalse("consumed", (Boolean) d.get("paused"));
        // Leaving the loop would end the MIDlet: without it, destroyApp fails and the thread stops.
        d.set("midlet", null);
        d.set("pauseLocked", false);
        loop.join(2000);
        assertFalse(loop.isAlive());
        d.set("midlet", d.midlet);
        d.set("pauseLocked", true);
        d.press(GameDriver.RIGHT_SOFT);
        d.frames(2);
        assertEquals(3, d.i("screenState"));
        assertEquals(32, d.i("command"));
    }

    /**
     * Puts other JAD properties in the host (MicroEmulator's Common) and returns the ones it had.
     * getAppProperty reads them on every call, so the next start of the game sees them.
     */
    static JadProperties swapJad(JadProperties properties) throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        Object host = instance.get(null);
        JadProperties old = (JadProperties) jad.get(host);
        jad.set(host, properties);
        return old;
    }

    @Test
    public void c_promoEntriesSetToDelAreHidden() throws Exception {
        JadProperties changed = new JadProperties();
        JadProperties jad = swapJad(changed);
        changed.getMainAttributes().putAll(jad.getMainAttributes());
        changed.getMainAttributes().putValue("URL-PRO2", "DEL");
        changed.getMainAttributes().putValue("URL-BS-BS3", "del ");
        changed.getMainAttributes().putValue("URL-WN-WN1", "NO");
        try {
            GameDriver d = start();
            assertEquals(7, d.i("promoSlotCount"));
            assertEquals(2, ((int[]) d.get("promoSlots"))[1]);
            assertEquals("[4, 4, 3]", java.util.Arrays.toString((int[]) d.get("categorySizes")));
            // promoUrls are packed: Best sellers keeps BS1, BS2, BS4 and its own link.
            assertEquals("http://127.0.0.1:8080/best/4", ((String[][]) d.get("promoUrls"))[1][2]);
        } finally {
            swapJad(jad);
        }
    }

    @Test
    public void c_promoItemWithoutTheJadPropertiesListsLinklessBanners() throws Exception {
        JadProperties jad = swapJad(new JadProperties());
        try {
            GameDriver d = start();
            assertNull(d.midlet.getAppProperty("URL-PRO1"));
            // A missing promo key still passes isUsableValue(null, 2), so slots 0-2 are listed (the
            // "NO" test after it throws), and the menu keeps its More games row.
            assertTrue((Boolean) d.get("active"));
            assertEquals(3, d.i("promoSlotCount"));
            choose(d, PROMO);
            d.frames(3);
            assertEquals(31, d.i("screenState"));
            assertNotNull(d.get("bannerImage"));
            d.press(GameDriver.FIRE);
            assertFalse("nothing to open", (Boolean) d.get("paused"));
            d.press(GameDriver.RIGHT_SOFT);
            d.frames(2);
            assertEquals(3, d.i("screenState"));
        } finally {
            swapJad(jad);
        }
    }

    @Test
    public void d_cheatCodesOnTheMainMenu() throws Exception {
        GameDriver d = start();
        boolean toggle = (Boolean) d.get("cheatToggle");
        type(d, "1379#");
        assertEquals(!toggle, d.get("cheatToggle"));
        assertEquals(3, d.i("screenState"));

        type(d, "7799*");
        assertEquals(8, save(d, 21));
        assertEquals(50, save(d, 18));
        // Sound is not saved (soundEnabled): every start asks the sound question again.
        GameDriver again = start();
        assertEquals("unlocks are saved", 8, save(again, 21));
    }

    @Test
    public void d_cheatProgressIsLostOnAWrongKey() throws Exception {
        GameDriver d = start();
        boolean toggle = (Boolean) d.get("cheatToggle");
        type(d, "137");
        d.press(GameDriver.DOWN);
        type(d, "9#");
        assertEquals("a wrong key restarts", toggle, d.get("cheatToggle"));
        // Two keys in one frame arrive as one mask and match no entry.
        d.call("keyPressed", (int) '1');
        d.call("keyPressed", (int) '3');
        d.frames(1);
        type(d, "79#");
        assertEquals(toggle, d.get("cheatToggle"));
        type(d, "1379#");
        assertEquals(!toggle, d.get("cheatToggle"));
    }

    @Test
    public void e_cheatCodesInAMatch() throws Exception {
        GameDriver d = start();
        toMatch(d);
        short[] counters = (short[]) d.get("counters");
        type(d, "1133#");
        assertTrue("home leads", counters[0] > counters[19]);
        assertEquals(3, d.i("currentPeriod"));
        assertTrue("clock runs out", (Long) d.get("deadlineMillis") <= 1000L);
        d.set("deadlineMillis", 60000L);
        type(d, "3311#");
        assertTrue("away leads", counters[19] > counters[0]);
        type(d, "9797*");
        assertEquals(0, counters[0]);
        assertEquals(0, counters[19]);
        d.set("deadlineMillis", 60000L);
        type(d, "7979#");
        assertTrue((Long) d.get("deadlineMillis") <= 1000L);
        assertEquals(5, d.i("screenState"));
    }

    @Test
    public void f_optionsInAMatchReturnToThePauseMenu() throws Exception {
        GameDriver d = start();
        toMatch(d);
        // The pause menu opens once the opening transition has ended.
        for (int k = 0; k < 600 && !(Boolean) d.get("pauseAllowed"); k++) {
            d.frames(1);
        }
        d.press(GameDriver.LEFT_SOFT);
        assertEquals(33, d.i("screenState"));
        assertEquals(24, d.i("command"));
        // Without the replay row (node 27) every row below it moves up by one.
        int row = (Boolean) d.get("acceptingInput") ? 5 : 4;
        for (int k = 0; k < row; k++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        assertEquals(36, d.i("screenState"));
        assertEquals(6, d.i("command"));
        byte replay = save(d, 2);
        d.frames(2);
        d.press(GameDriver.FIRE);
        assertEquals(1 - replay, save(d, 2));
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals(33, d.i("screenState"));
        assertEquals(24, d.i("command"));
        d.press(GameDriver.FIRE);
        assertEquals(5, d.i("screenState"));
    }

    @Test
    public void z_exitConfirmEndsTheMidlet() throws Exception {
        GameDriver d = start();
        choose(d, EXIT);
        assertEquals(3, d.i("screenState"));
        assertEquals(3, d.i("command"));
        d.press(GameDriver.FIRE);
        assertTrue("only OK quits", (Boolean) d.get("pauseLocked"));
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals(32, d.i("command"));
        choose(d, EXIT);
        d.press(GameDriver.LEFT_SOFT);
        assertFalse((Boolean) d.get("pauseLocked"));
        d.call("run");
        assertTrue("destroyed", (Boolean) d.get(d.midlet, "destroyed"));
    }
}
