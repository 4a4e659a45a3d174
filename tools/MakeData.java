import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data resources into src/main/resources: the string table /0str.bin, the promo
 * table /IGP0.bin, the layout script, the team and card tables, the name tables and the three
 * stadiums (packed palette tile sheets and maps). Run from the repository root:
 *
 *     java tools/MakeData.java
 *
 * Every format below is the one the loading code in GameCanvas reads. /tmp/data-layout.md (and
 * the comments here) say what each index means.
 */
public class MakeData {
    static final String OUT = "src/main/resources";

    /** Team count in the tables: 30 league teams, 30/31 the all-star sides, 32..39 extra teams. */
    static final int TEAMS = 40;

    // String-table indexes chosen here for layout labels (the code fixes the others).
    static final int S_ON = 54;           // default text of every on/off value ("On")
    static final int S_SELECT = 65, S_BACK = 66, S_YES = 67, S_NO = 68, S_OK = 70, S_NEXT = 71;
    static final int S_MAIN = 72;         // 72..80 main menu items
    static final int S_PAUSE = 81;        // 81..88 pause menu items
    static final int S_OPTIONS = 89;      // 89..91 option rows, 92 options title
    static final int S_SETUP = 93;        // 93..98 setup rows, 99 setup title
    static final int S_RULE = 104;        // 104..111 rule names, 112 rules title
    static final int S_STAT = 140;        // 140..146 team rating names (short)
    static final int S_CARD = 147;        // 147..153 player rating names
    static final int S_LEVEL = 211;       // 211..218 contest A levels
    static final int S_RIVAL = 219;       // 219..223 contest B opponents
    static final int S_HUB = 330;         // 330..349 season panel titles (for layoutPositions)

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        String[] s = makeStrings();
        writeStringTable("/0str.bin", s);
        writeStringTable("/IGP0.bin", makePromoStrings());
        write(s[52], makeLayoutScript());
        write(s[10], container(makeTeamTable()));
        write(s[11], container(makeCardTable()));
        writeStringTable(s[50], makePlayerNames());
        writeStringTable(s[51], makeTeamLabels());
        for (int i = 0; i < 3; i++) {
            write(s[1 + 2 * i], packedSheet(i, 8, 4, 1));
            write(s[2 + 2 * i], packedSheet(i, 8, 4, 10));
            write(s[7 + i], container(makeMap(i)));
        }
        System.out.println("wrote " + OUT);
    }

    // ---------------------------------------------------------------------------------------------
    // String table /0str.bin: u16 BE count, then count x writeUTF.

    static String[] makeStrings() {
        String[] s = new String[406];
        for (int i = 0; i <= 52; i++) {
            s[i] = "/r" + i + ".bin";
        }
        for (int i = 53; i < s.length; i++) {
            s[i] = "";
        }
        s[53] = "Off";
        s[S_ON] = "On";
        s[55] = "Easy";
        s[56] = "Normal";
        s[57] = "Hard";
        s[58] = "3 min";
        s[59] = "5 min";
        s[60] = "8 min";
        s[61] = "12 min";
        s[62] = "Loading";
        s[63] = "OK";
        s[64] = "Back: pause menu";
        s[S_SELECT] = "Select";
        s[S_BACK] = "Back";
        s[S_YES] = "Yes";
        s[S_NO] = "No";
        s[69] = "Skip";   // the hub's second button: simulate the game, or pass on an invitation
        s[S_OK] = "OK";
        s[S_NEXT] = "Next";
        String[] main = {"Quick match", "Exhibition", "Season", "Contests", "More games", "Options", "Help",
                "Credits", "Exit"};
        System.arraycopy(main, 0, s, S_MAIN, main.length);
        String[] pause = {"Resume", "Instant replay", "Strategy", "Lineup", "Help", "Options", "Quit match",
                "Exit game"};
        System.arraycopy(pause, 0, s, S_PAUSE, pause.length);
        s[S_OPTIONS] = "Auto replay";
        s[S_OPTIONS + 1] = "Sound";
        s[S_OPTIONS + 2] = "Vibration";
        s[S_OPTIONS + 3] = "Options";
        String[] setup = {"Difficulty", "Auto replay", "Period length", "Season length", "Playoffs", "Game rules"};
        System.arraycopy(setup, 0, s, S_SETUP, setup.length);
        s[99] = "Match setup";
        s[100] = "Side";
        s[101] = "Home";
        s[102] = "Continue season";
        s[103] = "New season";
        String[] rules = {"3 seconds", "8 seconds", "Shot clock", "Backcourt", "Fouls", "Foul out",
                "Goaltending", "Out of bounds"};
        System.arraycopy(rules, 0, s, S_RULE, rules.length);
        s[112] = "Game rules";
        s[113] = "Enable sound?";
        s[114] = "Quit the game?";
        s[115] = "Quit this match?";
        s[116] = "Start a new season?^The saved season will be lost.";
        s[117] = "Play the tutorial first?";
        s[118] = "Long shot";
        s[119] = "Pick a team";
        s[120] = "Inside shot";
        s[121] = "Home team";
        s[122] = "Contests";
        s[123] = "Shooting contest";
        s[124] = "Scoring duel";
        s[125] = "Pick a player";
        s[126] = "Pick a level";
        s[127] = "Pick a rival";
        s[128] = "You lost. Try again?";
        s[129] = "Away team";
        s[130] = "Retry";
        s[131] = "Quit";
        s[132] = "Box score";
        s[133] = "Best player";
        s[134] = "Help";
        s[135] = "How to play";
        s[136] = "Tutorials";
        s[137] = "Basic tutorial";
        s[138] = "Duel tutorial";
        s[139] = "Credits";
        String[] teamStats = {"Off", "Def", "Ins", "Out", "Reb", "Spd", "All"};
        System.arraycopy(teamStats, 0, s, S_STAT, teamStats.length);
        String[] cardStats = {"Speed", "Long", "Stamina", "Inside", "Defense", "Pass", "Rebound"};
        System.arraycopy(cardStats, 0, s, S_CARD, cardStats.length);
        s[154] = "Formation";
        s[155] = "Zone";
        s[156] = "Press";
        s[157] = "Man";
        s[158] = "5: swap  Left key: start";
        s[159] = "5: swap players";
        s[160] = "Strategy";
        s[161] = "Lineup";
        s[162] = "Season";
        s[163] = "Loading...";
        s[164] = "82 games";
        s[165] = "58 games";
        s[166] = "29 games";
        s[167] = "Toggle";
        s[168] = "Start";
        s[169] = "vs";
        s[170] = "Away";
        s[171] = "Left/Right: page";
        s[172] = "It's showtime!";
        s[173] = "Instant replay";
        s[174] = "Rewind";
        s[175] = "Play";
        s[176] = "Reward!";
        s[177] = "Pick a difficulty";
        s[178] = "Score";
        s[179] = "Shots";
        s[180] = "Back: leave tutorial";
        s[181] = "Press 5 to start";
        s[182] = "Tutorial finished. Well played!";
        s[183] = "Nothing to show here yet.";
        s[184] = "Season";

        // 185..198 tutorial steps (185 + subState - 1, and +1 as the alternate text)
        // Keys as Actor reads them: 5 (or fire) passes, steals and goes on; 0 shoots (hold it, let go
        // with the meter below full), jumps and blocks; the arrows (2 4 6 8) move.
        // GameCanvas.updateTutorial runs the steps: 1 moving, 5 goes on; 2 the team mate runs past
        // half-way; 3 5 passes to him; 4 he shoots; 5 walk up to the rival with the ball; 6 stand
        // still or press 5, the steal, the walk to the hoop; 7 hold 0 to shoot (192 as its alternate
        // while a meter runs; the basic tutorial shoots without one); 9 guarding again, 5 steals; 10
        // 5 in the timing window passes for the alley-oop; 11 ends with string 182, so 195 is not
        // shown.
        String[] tut = {
                "Welcome! The arrow keys (or 2 4 6 8) move your player. Press 5 to go on.",
                "Your team mate runs up the court, towards the arrows.",
                "Press 5 to pass the ball to your team mate.",
                "Your team mate shoots. Watch the basket!",
                "Now defend: walk up close to the rival with the ball.",
                "Stand still next to him and press 5 to steal the ball.",
                "Your ball! Hold 0 to shoot.",
                "Let go of 0 to let the shot fly.",
                "You guard him again. Press 5 to steal the ball!",
                "Press 5 at the right moment to throw an alley-oop. Missed it? Press 5 again.",
                "Great alley-oop! That is the basic game.",
                // 196..198: the duel tutorial. 196 opens step 12; 197 shows after a shot of step 12
                // and while step 13 waits; 198 while the meter of step 13 runs (0 held).
                "Duel: score more baskets than your rival from five spots. Hold 0 to shoot.",
                "Hold 0: the meter fills. Let go of 0 to shoot.",
                "Let go of 0 when the meter is nearly full. Too early or too late, and it may miss!"};
        System.arraycopy(tut, 0, s, 185, tut.length);
        // 199..210 match statistics, in the order the stat counters are kept (addPlayerStat).
        String[] stats = {"Points", "Shots", "Baskets", "Rebounds", "Assists", "Steals", "Blocks", "Turnovers",
                "Dunks", "Free throws", "Fast breaks", "Violations"};
        System.arraycopy(stats, 0, s, 199, stats.length);
        String[] levels = {"Level 1: Warm up", "Level 2: Corners", "Level 3: Wings", "Level 4: Top key",
                "Level 5: Long range", "Level 6: Clock", "Level 7: Pressure", "Level 8: Master"};
        System.arraycopy(levels, 0, s, S_LEVEL, levels.length);
        String[] rivals = {"Rookie", "Streetballer", "Sharpshooter", "Veteran", "Champion"};
        System.arraycopy(rivals, 0, s, S_RIVAL, rivals.length);
        for (int i = 0; i < 8; i++) {
            s[238 + i] = "Level " + (i + 1) + ": score enough points^before the clock runs out!";
        }
        s[246] = "Match summary";
        // 247..257 end-of-period commentary, formatted (~0/~1 the two teams, ~8 the top scorer)
        s[247] = "~0 are running away with it! ~8 cannot miss.";
        s[248] = "What a show by ~0. ~1 need a miracle.";
        s[249] = "~0 lead the way, thanks to ~8.";
        s[250] = "~0 are ahead, but ~1 are still in it.";
        s[251] = "A good period for ~0. Keep it up!";
        s[252] = "All square! Nothing between ~0 and ~1.";
        s[253] = "~0 are behind. Time to wake up!";
        s[254] = "~1 lead for now. ~8 is doing his best.";
        s[255] = "~0 trail, but there is time to come back.";
        s[256] = "~1 are crushing ~0 so far.";
        s[257] = "A hard period for ~0. Big changes needed!";
        // 258 opens the half-time shoot-out, 259 and 260 close it (three or more in, or fewer)
        s[258] = "Half-time shoot-out: five free throws. Hold 0 and let go at the right moment!";
        s[259] = "Shoot-out over. Great shooting! Back to the match.";
        s[260] = "Shoot-out over. Better luck next time! Back to the match.";
        s[261] = "Shooting contest: score from the five spots before the time is up!";
        s[262] = "Level complete! ~2 did it.";
        s[263] = "Not enough points. Try again!";
        s[264] = "Scoring duel: ~2 against ~3. Score more than your rival!";
        s[265] = "You win the duel! ~2 beats ~3.";
        s[266] = "You lose the duel. ~3 was better.";
        s[267] = "Game";
        s[268] = "Game";
        s[269] = "Win";
        s[270] = "Loss";
        s[271] = "Series won! On to the next round.";   // playoff page 7 after a won round
        s[272] = "Playoffs";
        s[273] = "Play";
        s[274] = "Simulate";
        s[275] = "Main menu";
        // 276..282 season hub captions (276 + selection, 282 for entry 2 in the playoffs)
        s[276] = "Next game";
        s[277] = "Results";
        s[278] = "Schedule";
        s[279] = "Standings";
        s[280] = "Conferences";
        s[281] = "Top players";
        s[282] = "Series";
        // 283..288 the six strategy flags
        s[283] = "Fast break";
        s[284] = "Full court press";
        s[285] = "Crash the boards";
        s[286] = "Shoot threes";
        s[287] = "Feed the post";
        s[288] = "Double team";
        s[289] = "Strategy";
        s[290] = "Rules";
        s[291] = "Team";
        s[292] = "Player";
        // 293..304 help pages, two texts each
        s[293] = "Arrow keys move your player. The player you control has a ring under him.";
        s[294] = "Press 5 to pass. Hold 0 to shoot and let go just before the meter is full.";
        s[295] = "On defence, press 5 to steal or switch player, and 0 to jump or block.";
        s[296] = "Your computer team mates play on their own. Pick a strategy in the pause menu.";
        s[297] = "A shot from behind the arc is worth three points.";
        s[298] = "Tired players shoot worse. Make changes in the lineup.";
        s[299] = "A dunk is the surest shot. Run to the hoop!";
        s[300] = "Watch the shot clock. You have 24 seconds to shoot.";
        s[301] = "Pass the ball around to find an open team mate.";
        s[302] = "Rewards unlock new teams in exhibition matches.";
        s[303] = "The left soft key pauses the game.";
        s[304] = "Try the contests to unlock more players.";
        s[305] = "Scoring duel: you and your rival take turns to shoot.";
        s[306] = "Hold 0 and let go at the right moment to score.";
        s[307] = "Closer shots are easier but worth less.";
        s[308] = "Long shots score more points.";
        s[309] = "The player with more points at the end wins.";
        s[310] = "Win duels to unlock stronger rivals.";
        s[311] = "Let go of 0 just before the meter is full.";
        s[312] = "A long shot is risky but scores more.";
        s[313] = "Pick how hard your rival should be.";
        s[314] = "Shooting contest: hold 0 to shoot from five spots before the clock runs out.";
        s[315] = "The last ball of each rack is worth double.";
        s[316] = "Reward";
        s[317] = "The regular season is over. On to the playoffs!";   // page 6, the team is seeded
        s[318] = "~0 are the champions!";   // page 7, saveData[1665] 32: the final won
        s[319] = "Unlocked";
        s[320] = "New team";
        s[321] = "New team";
        s[322] = "is now open for exhibition matches!";
        s[323] = "joins the shooting contest!";
        s[324] = "joins the scoring duel!";
        s[325] = "~0 missed the playoffs. Better luck next year!";   // page 6, not seeded
        s[326] = "Out of the playoffs. Better luck next year!";   // page 7, saveData[1665] 16: a series lost
        String[] hub = {"Next game", "Results", "Schedule", "Atlantic", "Central", "Southeast", "Pacific",
                "Midwest", "Northwest", "East", "West", "Top players", "Season over", "Playoffs", "Results",
                "Series", "Shooting contest", "Scoring duel", "All-star game", "Champions"};
        System.arraycopy(hub, 0, s, S_HUB, hub.length);
        s[357] = "Loading...";
        s[358] = "Promotions";
        s[365] = "1st";
        s[366] = "2nd";
        s[367] = "3rd";
        s[368] = "4th";
        s[369] = "OT";
        s[370] = "End of 1st";
        s[371] = "Half time";
        s[372] = "End of 3rd";
        s[360] = "Full time";
        s[361] = "Overtime";
        s[373] = "Version";
        s[374] = "|1HOOPS TONIGHT";
        // As in the names the code appends to 380..382: the heading plain, each name in |1.
        s[375] = "Design^|1Lee Carver^|1Maya Fenn";
        s[376] = "Code^|1Otto Brandt^|1Sara Lind";
        s[377] = "Art^|1Nina Roux^|1Piet Vos";
        s[378] = "Sound^|1Dan Cole";
        s[379] = "Testing^|1Ana Ruiz^|1Tom Hale";
        s[380] = "Producers^";
        s[381] = "Thanks to^";
        s[382] = "Special thanks^";
        s[383] = "Thanks for playing!";
        s[384] = "You are invited to the shooting contest!";
        s[385] = "You are invited to the scoring duel!";
        s[386] = "The final is over.";
        s[387] = "What a season!";
        s[388] = "And the winner is...";
        s[389] = "Champions: ";
        s[390] = "Season";
        s[391] = "New";
        s[399] = "-";
        s[400] = "left";
        s[403] = "Press any key";
        s[404] = "W";
        s[405] = "L";
        return s;
    }

    static String[] makePromoStrings() {
        String[] t = new String[45];
        for (int i = 0; i < t.length; i++) {
            t[i] = "";
        }
        t[0] = "More great games!";
        t[1] = "Try this one too!";
        t[2] = "A fan favourite!";
        t[3] = "Visit the game shop";
        t[4] = "Play the free demo";
        t[5] = "What's new";
        t[6] = "Best sellers";
        t[7] = "Shop";
        t[8] = "Find more games in the shop.";
        t[9] = "Press 5 to visit";
        t[10] = "Press 5 to get it";
        String[] wn = {"Puzzle Drop", "Kart Dash", "Tiny Golf", "Star Miner", "More new games"};
        String[] bs = {"Pool Night", "Snake Run", "Word Tiles", "Space Duel", "More best sellers"};
        String[] op = {"Game of the week", "Gold titles", "Sports", "Operator", "OPER"};
        for (int i = 0; i < 5; i++) {
            t[11 + i] = wn[i];
            t[16 + i] = bs[i];
            t[21 + i] = op[i];
        }
        t[32] = "PRO1";
        t[33] = "PRO2";
        t[34] = "PRO3";
        t[35] = "WN1";
        t[36] = "WN2";
        t[37] = "WN3";
        t[38] = "WN4";
        t[39] = "BS1";
        t[40] = "BS2";
        t[41] = "BS3";
        t[42] = "BS4";
        t[43] = "DEM1";
        t[44] = "Demo";
        return t;
    }

    // ---------------------------------------------------------------------------------------------
    // Teams, cards and names.

    static final String[] CITIES = {"Ashford", "Bellmoor", "Cedar Bay", "Dunmore", "Eastvale", "Fairhaven",
            "Glenrock", "Harborview", "Ironwood", "Juniper", "Kingsport", "Lakeshire", "Millbrook", "Northgate",
            "Oakridge", "Pinecrest", "Quarry Hill", "Riverton", "Stonefield", "Tidewater", "Upland", "Valemont",
            "Westbrook", "Yarrow", "Zenith", "Brightwater", "Coldspring", "Foxglen", "Granite Falls", "Highmoor"};
    static final String[] NICKS = {"Anchors", "Badgers", "Comets", "Drakes", "Egrets", "Ferrets", "Gulls",
            "Herons", "Ibexes", "Jackals", "Kestrels", "Lanterns", "Moose", "Narwhals", "Otters", "Pumas", "Quails",
            "Rooks", "Stags", "Tritons", "Urchins", "Vipers", "Walruses", "Yetis", "Zephyrs", "Blizzards",
            "Cyclones", "Foxes", "Geysers", "Hammers"};
    static final String[] EXTRA = {"East Stars", "West Stars", "Alley Cats", "Rim Wreckers", "Court Jesters",
            "Hoop Masters", "Night Owls", "Sky Riders", "Old Timers", "Guest Five"};

    static String teamName(int t) {
        return t < 30 ? CITIES[t] + " " + NICKS[t] : EXTRA[t - 30];
    }

    /** Three labels per team: +0 full name, +1 three-letter code, +2 short name. */
    static String[] makeTeamLabels() {
        String[] l = new String[TEAMS * 3];
        for (int t = 0; t < TEAMS; t++) {
            String full = teamName(t);
            l[t * 3] = full;
            l[t * 3 + 1] = full.replace(" ", "").substring(0, 3).toUpperCase();
            l[t * 3 + 2] = t < 30 ? NICKS[t] : full;
        }
        return l;
    }

    static final String[] FIRST = {"A.", "B.", "C.", "D.", "E.", "F.", "G.", "H.", "J.", "K.", "L.", "M.", "N.",
            "O.", "P.", "R.", "S.", "T.", "V.", "W."};
    static final String[] LAST = {"Abbot", "Bryce", "Calloway", "Darrow", "Ellery", "Fenwick", "Garvey", "Holm",
            "Ingram", "Jessop", "Kimber", "Lowry", "Mayhew", "Norcott", "Oakes", "Pryor", "Quill", "Rowan",
            "Selby", "Thorne", "Upton", "Varga", "Whitlock", "Yardley", "Zeller", "Ashby", "Blount", "Corwin",
            "Dacre", "Eames", "Forbes", "Gale", "Hewitt", "Irons", "Judd", "Keel", "Lark", "Mott", "Nye", "Orme"};

    /** One name per card: card = team * 10 + slot. */
    static String[] makePlayerNames() {
        String[] n = new String[TEAMS * 10];
        for (int i = 0; i < n.length; i++) {
            n[i] = FIRST[(i * 7 + i / 20) % FIRST.length] + " " + LAST[(i * 13 + i / 40) % LAST.length];
        }
        return n;
    }

    /**
     * 14 bytes per card: [0] position 39..43 (guard, shooting guard, forward, power forward, centre;
     * the lineup draws sprites[19] frame 28 + position, whose tags 67..71 last through a match), [1] head 0..3, [2] skin row 0..2, [3] base palette
     * 0..1, [4] jersey number, [5..12] ratings 0..99 (speed, long shot, stamina, inside shot,
     * defense, passing, rebounds, blocks), [13] height in cm minus 100.
     */
    static byte[] makeCardTable() {
        byte[] b = new byte[TEAMS * 10 * 14];
        for (int card = 0; card < TEAMS * 10; card++) {
            int team = card / 10;
            int slot = card % 10;
            int pos = slot % 5;
            int o = card * 14;
            // Starters (slots 0..4) rate higher than the bench; stronger teams sit at lower indexes.
            int base = (slot < 5 ? 72 : 58) - (team % 30) / 3 + (team >= 32 ? 8 : 0);
            b[o] = (byte) (39 + pos);
            b[o + 1] = (byte) (card % 4);
            b[o + 2] = (byte) ((card / 4) % 3);
            b[o + 3] = (byte) (card % 2);
            b[o + 4] = (byte) (4 + (card * 7) % 51);
            int[] bias = {
                    pos < 2 ? 12 : -4,     // speed
                    pos == 1 ? 14 : pos < 3 ? 6 : -10, // long shot
                    4,                     // stamina
                    pos > 2 ? 12 : 0,      // inside shot
                    pos == 4 ? 8 : 2,      // defense
                    pos == 0 ? 16 : 0,     // passing
                    pos > 2 ? 14 : -6,     // rebounds
                    pos == 4 ? 16 : -4};   // blocks
            for (int r = 0; r < 8; r++) {
                int v = base + bias[r] + ((card * 31 + r * 17) % 11) - 5;
                b[o + 5 + r] = (byte) Math.max(10, Math.min(99, v));
            }
            b[o + 13] = (byte) (183 + pos * 5 + (card % 5) - 100);
        }
        return b;
    }

    /**
     * 19 bytes per team: [0..2] home colour RGB, [3..5] away colour RGB, [6] conference 0..1, [7]
     * division 0..5, [8] stadium 0..2, [9] palette 0..9, [10..11] 0, [12..18] ratings 0..99
     * (offense, defense, inside, outside, rebounds, speed, overall) drawn as bars.
     */
    static byte[] makeTeamTable() {
        byte[] cards = makeCardTable();
        byte[] b = new byte[TEAMS * 19];
        for (int t = 0; t < TEAMS; t++) {
            int o = t * 19;
            // Golden-angle hues with three saturation and two brightness steps, so that teams next to
            // each other in the pickers (and their logos in sprites[19]) look clearly different.
            float hue = (t * 137.508f) % 360;
            int rgb = java.awt.Color.HSBtoRGB(hue / 360f, t % 3 == 0 ? 0.75f : t % 3 == 1 ? 0.5f : 0.95f,
                    (t / 3) % 2 == 0 ? 0.9f : 0.7f);
            b[o] = (byte) (rgb >> 16);
            b[o + 1] = (byte) (rgb >> 8);
            b[o + 2] = (byte) rgb;
            b[o + 3] = (byte) 240;
            b[o + 4] = (byte) 240;
            b[o + 5] = (byte) 240;
            b[o + 6] = (byte) (t < 30 ? t / 15 : t - 30 & 1);
            b[o + 7] = (byte) (t < 30 ? t / 5 : 0);
            b[o + 8] = (byte) (t < 30 ? t / 10 : 0);
            b[o + 9] = (byte) (t % 10);
            // Ratings are averages over the five starters' card ratings.
            int[] sum = new int[8];
            for (int slot = 0; slot < 5; slot++) {
                for (int r = 0; r < 8; r++) {
                    sum[r] += cards[(t * 10 + slot) * 14 + 5 + r];
                }
            }
            int offense = (sum[0] + sum[3] + sum[5]) / 15;
            int defense = (sum[4] + sum[6] + sum[7]) / 15;
            int[] ratings = {offense, defense, sum[3] / 5, sum[1] / 5, sum[6] / 5, sum[0] / 5,
                    (offense + defense) / 2};
            for (int r = 0; r < 7; r++) {
                b[o + 12 + r] = (byte) ratings[r];
            }
        }
        return b;
    }

    // ---------------------------------------------------------------------------------------------
    // Stadiums: a 32 x 16 map of 16-px tiles (512 x 256 px, court centre at x 256) and two packed
    // palette tile sheets of 8 x 4 tiles.

    /** Map: u16 BE columns, u16 BE rows, then 2 bytes per cell (bit 5 of the first = secondary). */
    static byte[] makeMap(int stadium) {
        int cols = 32;
        int rows = 16;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(cols);
            out.writeShort(rows);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    int tile;
                    boolean secondary = false;
                    if (y < 5) {
                        // crowd rows from the secondary sheet, recoloured by the team palette
                        secondary = true;
                        tile = (y * 8 + x % 8) % 32;
                    } else if (y == 5 || y == 15) {
                        tile = 8;                    // court side line
                    } else if (x == 0 || x == 31) {
                        tile = 9;                    // base line
                    } else if (x == 15 || x == 16) {
                        tile = 10;                   // centre line
                    } else if ((x < 5 || x > 26) && y >= 8 && y <= 12) {
                        tile = 2 + stadium;          // painted key
                    } else {
                        tile = (x + y) % 2;          // floor boards
                    }
                    out.writeByte((secondary ? 32 : 0) | (tile >> 8 & 15));
                    out.writeByte(tile & 255);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Packed palette PNG, the format GameCanvas.loadPackedImage reads: u16 LE headLen, u16 LE
     * tailLen, u16 LE paletteLen; head (PNG signature + IHDR); tail (IDAT + IEND); u16 LE palette
     * count; then count complete PLTE chunks of paletteLen bytes each. Image = head + PLTE + tail.
     * The pixels are flat-colour 16 x 16 tiles: tile k uses colour index k.
     */
    static byte[] packedSheet(int stadium, int tileCols, int tileRows, int paletteCount) throws IOException {
        int w = tileCols * 16;
        int h = tileRows * 16;
        int colours = tileCols * tileRows;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0); // filter type None
            for (int x = 0; x < w; x++) {
                int tile = (y / 16) * tileCols + x / 16;
                raw.write(tile);
            }
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.writeByte(8);   // bit depth
        d.writeByte(3);   // indexed colour
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(0);
        head.write(chunk("IHDR", ihdr.toByteArray()));
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        tail.write(chunk("IDAT", deflate(raw.toByteArray())));
        tail.write(chunk("IEND", new byte[0]));
        List<byte[]> palettes = new ArrayList<>();
        for (int p = 0; p < paletteCount; p++) {
            byte[] plte = new byte[colours * 3];
            for (int k = 0; k < colours; k++) {
                int rgb = tileColour(stadium, p, k, paletteCount > 1);
                plte[k * 3] = (byte) (rgb >> 16);
                plte[k * 3 + 1] = (byte) (rgb >> 8);
                plte[k * 3 + 2] = (byte) rgb;
            }
            palettes.add(chunk("PLTE", plte));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] headBytes = head.toByteArray();
        byte[] tailBytes = tail.toByteArray();
        int paletteLen = palettes.get(0).length;
        writeLE16(out, headBytes.length);
        writeLE16(out, tailBytes.length);
        writeLE16(out, paletteLen);
        out.write(headBytes);
        out.write(tailBytes);
        writeLE16(out, paletteCount);
        for (byte[] p : palettes) {
            out.write(p);
        }
        if (out.size() > 46686) {
            throw new IllegalStateException("sheet larger than the game's 46686-byte buffer");
        }
        return out.toByteArray();
    }

    /** Primary sheet: floor colours; secondary sheet: crowd colours tinted by palette p. */
    static int tileColour(int stadium, int p, int k, boolean crowd) {
        if (crowd) {
            int hue = (p * 36 + k * 5) % 360;
            return java.awt.Color.HSBtoRGB(hue / 360f, 0.45f, 0.35f + (k % 4) * 0.08f) & 0xFFFFFF;
        }
        int[] floors = {0xC8924E, 0xB98446, 0xA8703A};
        int[] keys = {0x8A2E2E, 0x2E4A8A, 0x2E7A3E};
        if (k == 0 || k == 1) {
            int c = floors[stadium];
            return k == 0 ? c : c - 0x0A0A06;
        }
        if (k >= 2 && k <= 4) {
            return keys[k - 2];
        }
        if (k >= 8 && k <= 10) {
            return 0xF0F0F0;
        }
        return 0x404040 + k * 0x030303;
    }

    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(9);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        return out.toByteArray();
    }

    static void writeLE16(ByteArrayOutputStream out, int v) {
        out.write(v & 255);
        out.write(v >> 8 & 255);
    }

    // ---------------------------------------------------------------------------------------------
    // Layout script (strings[52]): u16 BE size (= 98 + script length), 49 x u16 BE start offsets of
    // nodes 1..49 (node 0 starts at 0), then the script. A node is: byte menuCount-1, byte entry
    // count, entries. An entry is: byte len (bytes after it), byte type, byte frame, byte flags,
    // [5-byte option block when flags & 4], payload. Flag 16 hides the entry from runScriptNode;
    // the code's showTextAt/drawBarNode/drawSpriteNode/drawBorder still draw it.

    static final int OPT = 4, HIDE = 16;
    static final int PANEL = 0xFF1A2A4A, EDGE = 0xFFB0C0E0, BAR = 0xFFF0A020, BAR_BG = 0xFF303848;
    static final int HILITE = 0xFF30508A;

    /** One node under construction: entries by child index; gaps become hidden skip entries. */
    static class Node {
        int menu = 1;
        List<byte[]> children = new ArrayList<>();

        Node(int menu) {
            this.menu = menu;
        }

        Node set(int index, byte[] entry) {
            while (children.size() <= index) {
                children.add(null);
            }
            if (children.get(index) != null) {
                throw new IllegalStateException("child " + index + " set twice");
            }
            children.set(index, entry);
            return this;
        }

        byte[] bytes() {
            if (children.isEmpty()) {
                set(0, skip());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(menu - 1);
            out.write(children.size());
            for (byte[] c : children) {
                byte[] e = c == null ? skip() : c;
                out.write(e, 0, e.length);
            }
            return out.toByteArray();
        }
    }

    static class Entry {
        ByteArrayOutputStream b = new ByteArrayOutputStream();

        Entry(int type, int frame, int flags, int option) {
            b.write(type);
            b.write(frame);
            b.write(flags | (option >= 0 ? OPT : 0));
            if (option >= 0) {
                b.write(option);
                b.write(0);
                b.write(0);
                b.write(0);
                b.write(0);
            }
        }

        Entry s16(int v) {
            b.write(v >> 8 & 255);
            b.write(v & 255);
            return this;
        }

        Entry s32(int v) {
            s16(v >> 16);
            s16(v);
            return this;
        }

        Entry u8(int v) {
            b.write(v & 255);
            return this;
        }

        byte[] done() {
            byte[] body = b.toByteArray();
            if (body.length > 127) {
                throw new IllegalStateException("entry too long");
            }
            byte[] e = new byte[body.length + 1];
            e[0] = (byte) body.length;
            System.arraycopy(body, 0, e, 1, body.length);
            return e;
        }
    }

    static byte[] skip() {
        return new Entry(0, 0, HIDE, -1).done();
    }

    /** Type 0: a line from (x, y) to (x + dx, y + dy). With HIDE it serves as a position marker. */
    static byte[] line(int flags, int x, int y, int colour, int dx, int dy) {
        return new Entry(0, 0, flags, -1).s16(x).s16(y).s32(colour).s16(dx).s16(dy).done();
    }

    /** Type 1: a filled, outlined box (band type 8, no slide-in). */
    static byte[] box(int flags, int option, int x, int y, int w, int h, int fill, int outline) {
        return new Entry(1, 0, flags, option).s16(x).s16(y).s32(fill).s32(outline).s16(w).s16(h).u8(8).u8(0)
                .done();
    }

    /**
     * Types 2 (font 0) and 3 (font 1): text. colour = palette 0..3, lineHeight = line step for
     * wrapped text, align 0 left, 1 centre, 2 right. A text index of -1 draws only given text.
     */
    static byte[] text(int type, int flags, int option, int x, int y, int colour, int textIndex, int width,
            int lineHeight, int align) {
        return new Entry(type, 0, flags, option).s16(x).s16(y).u8(colour).s16(textIndex).s16(width).u8(lineHeight)
                .u8(align).done();
    }

    static byte[] label(int x, int y, int textIndex, int align) {
        return text(3, 0, -1, x, y, 0, textIndex, 300, 13, align);
    }

    static byte[] value(int x, int y, int textIndex, int align) {
        return text(3, HIDE, -1, x, y, 0, textIndex, 300, 13, align);
    }

    /** Sprite entry types 4..16 and 18 (never 7): frame or animation, position, anchor byte. */
    static byte[] sprite(int type, int flags, int frame, int x, int y) {
        return new Entry(type, frame, flags, -1).s16(x).s16(y).u8(0).done();
    }

    static void softKeys(Node n, int leftIndex, int rightIndex, int leftText, int rightText) {
        if (leftIndex >= 0) {
            n.set(leftIndex, text(3, 0, -1, 4, 198, 0, leftText, 150, 13, 0));
        }
        if (rightIndex >= 0) {
            n.set(rightIndex, text(3, 0, -1, 316, 198, 0, rightText, 150, 13, 2));
        }
    }

    static void background(Node n, int index, int titleIndex, int titleText) {
        n.set(index, box(0, -1, 0, 0, 320, 213, PANEL, EDGE));
        if (titleIndex >= 0) {
            n.set(titleIndex, text(3, 0, -1, 160, 6, 1, titleText, 300, 13, 1));
        }
    }

    /**
     * A dialog: a strip over the soft-key labels of the screen below (as node 3's), box, wrapped
     * message, soft keys. Used by the confirm screens.
     */
    static Node dialog(int message, int left, int right) {
        Node n = new Node(1);
        n.set(0, box(0, -1, 1, 196, 318, 16, PANEL, -1));
        n.set(1, box(0, -1, 40, 60, 240, 90, PANEL, EDGE));
        n.set(2, text(3, 0, -1, 160, 80, 0, message, 220, 13, 1));
        softKeys(n, 3, 4, left, right);
        return n;
    }

    /** Menu rows: a highlight box (shown only when selected) and a label per option. */
    static void menuRows(Node n, int firstBox, int firstLabel, int count, int firstText, int x, int y, int step) {
        for (int i = 0; i < count; i++) {
            n.set(firstBox + i, box(0, i, x - 60, y + i * step - 2, 120, 15, HILITE, EDGE));
            n.set(firstLabel + i, text(3, 0, i, x, y + i * step, 0, firstText + i, 200, 13, 1));
        }
    }

    static byte[] makeLayoutScript() throws IOException {
        Node[] nodes = new Node[50];

        // 0: credits (state 25). The code scrolls strings 373..383 in y 40..201.
        nodes[0] = new Node(1);
        background(nodes[0], 0, 1, 139);
        softKeys(nodes[0], -1, 2, 0, S_BACK);

        // 1: retry after a lost contest (state 45): left retries, right quits.
        nodes[1] = dialog(128, 130, 131);

        // 2: season settings (seasonSetupStep 3), 6 rows; values 20..24, arrows 25..34.
        nodes[2] = settingsNode(6, new int[] {S_SETUP, S_SETUP + 1, S_SETUP + 2, S_SETUP + 3, S_SETUP + 4,
                S_SETUP + 5}, 184, 20, 25, 5);
        softKeys(nodes[2], 14, 15, S_OK, S_BACK);

        // 3: exit-game confirm (main menu and pause menu); child 9 is a decoration sprite. Over the
        // main menu nothing clears the screen, so child 0 covers the menu's soft-key labels first.
        nodes[3] = new Node(1);
        nodes[3].set(0, box(0, -1, 1, 196, 318, 16, PANEL, -1));
        nodes[3].set(1, box(0, -1, 40, 60, 240, 90, PANEL, EDGE));
        softKeys(nodes[3], 2, 3, S_YES, S_NO);
        nodes[3].set(4, text(3, 0, -1, 160, 80, 0, 114, 220, 13, 1));
        nodes[3].set(9, sprite(5, HIDE, 0, 160, 62));

        // 5: best player (state 22): 19 name, 21 team logo, 22..33 stat values, labels 34..45.
        nodes[5] = new Node(1);
        background(nodes[5], 0, 1, 133);
        softKeys(nodes[5], 2, -1, S_NEXT, 0);
        nodes[5].set(19, text(3, HIDE, -1, 10, 26, 1, -1, 300, 13, 0));
        nodes[5].set(21, sprite(6, HIDE, 0, 280, 24));
        for (int i = 0; i < 12; i++) {
            nodes[5].set(22 + i, value(150, 44 + i * 12, -1, 2));
            nodes[5].set(34 + i, text(2, 0, -1, 10, 44 + i * 12, 0, 199 + i, 200, 12, 0));
        }

        // 6: options in a match, 34: options from the main menu (3 rows; values 3, 11, 13).
        // Node 34 fills the screen: nothing else clears what the main menu drew.
        nodes[6] = optionsNode(false);
        nodes[34] = optionsNode(true);

        // 7: end-of-period message box under node 41: 0 box, 2 paged text.
        nodes[7] = new Node(1);
        nodes[7].set(0, box(HIDE, -1, 10, 148, 300, 46, PANEL, EDGE));
        softKeys(nodes[7], 1, -1, S_NEXT, 0);
        nodes[7].set(2, text(3, HIDE, -1, 16, 152, 0, -1, 288, 14, 0));

        // 8: box score (state 9); the rows are drawn by the code at y 47..179.
        nodes[8] = new Node(1);
        background(nodes[8], 0, 1, 132);
        nodes[8].set(2, line(0, 0, 42, 0xFFB0C0E0, 320, 0));
        softKeys(nodes[8], 3, -1, S_NEXT, 0);

        // 9: game rules (state 16), 8 rows; values 23..30, arrows 31..46.
        nodes[9] = new Node(8);
        background(nodes[9], 0, 1, 112);
        for (int i = 0; i < 8; i++) {
            nodes[9].set(2 + i, box(0, i, 40, 24 + i * 20 - 2, 240, 15, HILITE, EDGE));
            nodes[9].set(10 + i, text(3, 0, i, 50, 24 + i * 20, 0, S_RULE + i, 200, 13, 0));
            nodes[9].set(23 + i, value(250, 24 + i * 20, S_ON, 1));
            nodes[9].set(31 + 2 * i, sprite(8, HIDE, 2, 222, 28 + i * 20));
            nodes[9].set(32 + 2 * i, sprite(8, HIDE, 3, 278, 28 + i * 20));
        }
        softKeys(nodes[9], -1, 18, 0, S_BACK);

        nodes[10] = lineupNode();

        // 12: contest choice (state 10), 2 items.
        nodes[12] = new Node(2);
        background(nodes[12], 0, 1, 122);
        menuRows(nodes[12], 2, 4, 2, 123, 160, 80, 30);
        softKeys(nodes[12], 6, 7, S_SELECT, S_BACK);

        nodes[13] = playerListNode();

        // 14: half-time show: 0..7 dancer positions (screen x, y), 8 box, 9 prompt.
        nodes[14] = new Node(1);
        for (int i = 0; i < 8; i++) {
            nodes[14].set(i, line(HIDE, 40 + i * 34, 150 + (i % 2) * 12, 0, 0, 0));
        }
        // 8 and 9 are drawn both over the players' introduction (no key skips it) and on the
        // half-time screen (5 starts the half-time game), so the caption fits both.
        nodes[14].set(8, box(HIDE, -1, 60, 20, 200, 24, PANEL, EDGE));
        nodes[14].set(9, text(3, HIDE, -1, 160, 26, 0, 172, 240, 14, 1));

        nodes[16] = seasonTeamNode();

        // 17: exhibition setup (state 14), 5 rows; values 17, 18, 19, 31; arrows 22..30.
        nodes[17] = new Node(5);
        background(nodes[17], 0, 1, 99);
        int[] setupRows = {S_SETUP, S_SETUP + 1, S_SETUP + 2, 100, S_SETUP + 5};
        for (int i = 0; i < 5; i++) {
            nodes[17].set(2 + i, box(0, i, 20, 40 + i * 24 - 2, 280, 15, HILITE, EDGE));
            nodes[17].set(7 + i, text(3, 0, i, 30, 40 + i * 24, 0, setupRows[i], 200, 13, 0));
        }
        softKeys(nodes[17], 12, 13, 168, S_BACK);
        nodes[17].set(16, box(HIDE, -1, 20, 160, 280, 30, BAR_BG, EDGE));
        nodes[17].set(17, value(240, 40, -1, 1));
        nodes[17].set(18, value(240, 64, S_ON, 1));
        nodes[17].set(19, value(240, 88, -1, 1));
        nodes[17].set(21, sprite(4, HIDE, 0, 160, 175));
        for (int i = 0; i < 4; i++) {
            nodes[17].set(22 + 2 * i, sprite(8, HIDE, 2, 196, 44 + i * 24));
            nodes[17].set(23 + 2 * i, sprite(8, HIDE, 3, 284, 44 + i * 24));
        }
        nodes[17].set(30, sprite(8, HIDE, 3, 284, 140));
        nodes[17].set(31, value(240, 112, 101, 1));

        // 18: quit-match confirm (pause menu).
        nodes[18] = dialog(115, S_YES, S_NO);

        nodes[19] = teamPickerNode();

        // 20: tutorial offer before a mode's first match: left/5 yes, right no.
        nodes[20] = dialog(117, S_YES, S_NO);

        // 21: help pages (state 26): the code draws strings 293.. at x 90, y 40 and 100; 8 = page.
        nodes[21] = new Node(1);
        background(nodes[21], 0, 1, 135);
        nodes[21].set(2, text(2, 0, -1, 160, 182, 0, 171, 300, 13, 1));
        softKeys(nodes[21], -1, 3, 0, S_BACK);
        nodes[21].set(8, value(160, 198, -1, 1));

        // 22: help menu (state 44), 2 items: how to play, tutorials.
        nodes[22] = new Node(2);
        background(nodes[22], 0, 1, 134);
        menuRows(nodes[22], 2, 4, 2, 135, 160, 80, 30);
        softKeys(nodes[22], 6, 7, S_SELECT, S_BACK);

        // 23: text-only screen (state 40; nothing enters it).
        nodes[23] = new Node(1);
        background(nodes[23], 0, 1, 162);
        nodes[23].set(2, text(3, 0, -1, 160, 90, 0, 183, 280, 13, 1));
        softKeys(nodes[23], -1, 3, 0, S_BACK);

        // 24: pause menu, 8 items; 27: the same without the replay item; 25: contests, 5 items.
        nodes[24] = pauseNode(new int[] {0, 1, 2, 3, 4, 5, 6, 7});
        nodes[27] = pauseNode(new int[] {0, 2, 3, 4, 5, 6, 7});
        nodes[25] = pauseNode(new int[] {0, 4, 5, 6, 7});

        // 26: in-match prompts: 0 box + 1 paged text (waitForPrompt), 2 box + 5 text (tutorial
        // steps), 3 box + 6 text (how to leave the tutorial). All drawn by the code only.
        nodes[26] = new Node(1);
        nodes[26].set(0, box(HIDE, -1, 10, 140, 300, 50, PANEL, EDGE));
        nodes[26].set(1, text(3, HIDE, -1, 16, 144, 0, 182, 288, 14, 0));
        nodes[26].set(2, box(HIDE, -1, 10, 4, 300, 46, PANEL, EDGE));
        nodes[26].set(3, box(HIDE, -1, 160, 194, 156, 16, PANEL, EDGE));
        nodes[26].set(4, skip());
        nodes[26].set(5, text(3, HIDE, -1, 16, 8, 0, -1, 288, 13, 0));
        nodes[26].set(6, text(2, HIDE, -1, 312, 197, 0, 180, 150, 13, 2));

        // 28: in-match help: 8 and 11 the page texts, 12 page counter, 5 page hint, 13/14 arrows.
        nodes[28] = new Node(1);
        nodes[28].set(0, box(0, -1, 20, 20, 280, 170, PANEL, EDGE));
        nodes[28].set(1, text(3, 0, -1, 160, 24, 1, 134, 300, 13, 1));
        softKeys(nodes[28], -1, 2, 0, S_BACK);
        nodes[28].set(5, text(2, HIDE, -1, 160, 172, 0, 171, 260, 13, 1));
        nodes[28].set(8, text(3, HIDE, -1, 30, 44, 0, -1, 260, 13, 0));
        nodes[28].set(11, text(3, HIDE, -1, 30, 104, 0, -1, 260, 13, 0));
        nodes[28].set(12, value(160, 156, -1, 1));
        nodes[28].set(13, sprite(8, HIDE, 2, 30, 160));
        nodes[28].set(14, sprite(8, HIDE, 3, 290, 160));

        // 29: loading: 4 bar outline, 7 bar fill, 6 tip (wrapped), 8 "press 5" prompt.
        nodes[29] = new Node(1);
        background(nodes[29], 0, 1, 163);
        nodes[29].set(4, box(HIDE, -1, 60, 150, 200, 8, BAR_BG, EDGE));
        nodes[29].set(6, text(3, HIDE, -1, 160, 90, 0, -1, 280, 13, 1));
        nodes[29].set(7, box(HIDE, -1, 60, 150, 200, 8, BAR, -1));
        nodes[29].set(8, text(3, HIDE, -1, 160, 170, 1, 181, 300, 13, 1));

        // 30: main menu without the promo item (8 items), 32: with it (9 items).
        nodes[30] = mainMenuNode(false);
        nodes[32] = mainMenuNode(true);

        nodes[31] = hubNode();

        // 33: season start (the code draws strings 102/103 at x 134, y 80/130).
        nodes[33] = new Node(2);
        background(nodes[33], 0, 1, 184);
        softKeys(nodes[33], 2, 3, S_SELECT, S_BACK);

        // 35: overwrite confirm: left key starts a new season.
        nodes[35] = dialog(116, S_YES, S_NO);

        // 36: replay overlay: 0 icon (frames 2, 3 or the code's), 3 caption, 6 rewind, 7 play.
        nodes[36] = new Node(1);
        nodes[36].set(0, sprite(4, HIDE, 2, 20, 190));
        nodes[36].set(1, text(3, 0, -1, 160, 4, 1, 173, 300, 13, 1));
        nodes[36].set(3, value(160, 196, -1, 1));
        nodes[36].set(6, text(2, HIDE, -1, 40, 192, 0, 174, 100, 13, 0));
        nodes[36].set(7, text(2, HIDE, -1, 40, 192, 0, 175, 100, 13, 0));

        // 37: duel difficulty panel: 3..5 check sprites, 6..8 names, 2 title, 9 hint.
        nodes[37] = new Node(1);
        nodes[37].set(2, text(3, HIDE, -1, 160, 30, 1, 177, 300, 13, 1));
        for (int i = 0; i < 3; i++) {
            nodes[37].set(3 + i, sprite(6, HIDE, 50, 110, 60 + i * 20));
            nodes[37].set(6 + i, value(130, 60 + i * 20, 55 + i, 0));
        }
        nodes[37].set(9, text(2, HIDE, -1, 160, 130, 0, 313, 260, 13, 1));

        // 38: contest A levels (8 rows at 10..17), 39: contest B rivals (5 rows at 10..14).
        nodes[38] = listNode(8, S_LEVEL, 126);
        nodes[39] = listNode(5, S_RIVAL, 127);

        // 40: contest shot result: 0 animation (sprite 22), 1/4/6/7 texts.
        nodes[40] = new Node(1);
        nodes[40].set(0, sprite(10, HIDE, 13, 10, 130));
        nodes[40].set(1, value(100, 150, -1, 2));
        nodes[40].set(2, text(2, 0, -1, 20, 150, 0, 179, 100, 13, 0));
        nodes[40].set(3, text(2, 0, -1, 20, 165, 0, 203, 100, 13, 0));
        nodes[40].set(4, value(100, 165, -1, 2));
        nodes[40].set(5, text(2, 0, -1, 20, 180, 0, 207, 100, 13, 0));
        nodes[40].set(6, value(100, 180, -1, 2));
        nodes[40].set(7, value(20, 135, -1, 0));

        nodes[41] = periodNode();
        nodes[42] = duelBoardNode();

        // 43: contest A timer: 2 player name, 3 score / goal.
        nodes[43] = new Node(1);
        nodes[43].set(0, box(0, -1, 0, 0, 320, 20, PANEL, -1));
        nodes[43].set(2, value(6, 4, -1, 0));
        nodes[43].set(3, value(314, 4, -1, 2));

        // 44: strategy flags: 8..13 check sprites (next frame = on), 24 team, 28 caption.
        nodes[44] = new Node(6);
        nodes[44].set(0, box(0, -1, 20, 20, 280, 175, PANEL, EDGE));
        nodes[44].set(1, text(3, 0, -1, 160, 24, 1, 160, 300, 13, 1));
        for (int i = 0; i < 6; i++) {
            nodes[44].set(2 + i, box(0, i, 40, 58 + i * 20 - 2, 240, 15, HILITE, EDGE));
            nodes[44].set(8 + i, sprite(6, HIDE, 50, 56, 58 + i * 20));
            nodes[44].set(14 + i, text(3, 0, i, 76, 58 + i * 20, 0, 283 + i, 200, 13, 0));
        }
        softKeys(nodes[44], 20, 21, 167, S_BACK);
        nodes[44].set(24, value(160, 40, -1, 1));
        nodes[44].set(28, text(2, HIDE, -1, 160, 180, 1, -1, 260, 13, 1));

        // 45: tutorials menu (state 42), 2 items.
        nodes[45] = new Node(2);
        background(nodes[45], 0, 1, 136);
        menuRows(nodes[45], 2, 4, 2, 137, 160, 80, 30);
        softKeys(nodes[45], 6, 7, S_SELECT, S_BACK);

        // 46: reward popup: 4 header, 3 name, 2 text.
        nodes[46] = new Node(1);
        nodes[46].set(0, box(0, -1, 40, 60, 240, 80, PANEL, EDGE));
        nodes[46].set(1, skip());
        nodes[46].set(2, text(3, HIDE, -1, 160, 110, 0, -1, 220, 13, 1));
        nodes[46].set(3, value(160, 88, -1, 1));
        nodes[46].set(4, text(3, HIDE, -1, 160, 66, 1, -1, 220, 13, 1));

        // 47: match/contest intro: 2 and 3 the two sides, 4 "vs", 5 level text.
        nodes[47] = new Node(1);
        nodes[47].set(0, box(0, -1, 20, 60, 280, 90, PANEL, EDGE));
        nodes[47].set(1, skip());
        nodes[47].set(2, value(160, 120, -1, 1));
        nodes[47].set(3, value(160, 72, -1, 1));
        nodes[47].set(4, value(160, 96, 169, 1));
        nodes[47].set(5, text(3, HIDE, -1, 160, 80, 0, -1, 260, 14, 1));

        // 48: first-run sound question (state 2): option 0 no sound, option 1 sound on.
        nodes[48] = new Node(2);
        background(nodes[48], 0, 1, 113);
        // updateSoundPrompt turns sound on for option 1, so option 0 reads "No" and option 1 "Yes".
        menuRows(nodes[48], 2, 4, 1, S_NO, 160, 90, 26);
        nodes[48].set(3, box(0, 1, 100, 90 + 26 - 2, 120, 15, HILITE, EDGE));
        nodes[48].set(5, text(3, 0, 1, 160, 90 + 26, 0, S_YES, 200, 13, 1));
        softKeys(nodes[48], 6, -1, S_OK, 0);

        // Nodes 4, 11, 15 and 49 are run by nothing; they hold one skip entry.
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        int[] starts = new int[50];
        for (int i = 0; i < 50; i++) {
            if (nodes[i] == null) {
                nodes[i] = new Node(1);
            }
            starts[i] = script.size();
            script.write(nodes[i].bytes());
        }
        if (script.size() > 32767) {
            throw new IllegalStateException("script too long for short offsets");
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeShort(98 + script.size());
        for (int i = 1; i < 50; i++) {
            out.writeShort(starts[i]);
        }
        out.write(script.toByteArray());
        return file.toByteArray();
    }

    /** Main menu: 8/9 hidden cursor markers (x, y of the highlight bar), then the labels. */
    static Node mainMenuNode(boolean promo) {
        int count = promo ? 9 : 8;
        int markers = promo ? 8 : 7;
        int labels = promo ? 17 : 15;
        Node n = new Node(count);
        background(n, 0, -1, 0);
        n.set(1, text(3, 0, -1, 160, 6, 1, 275, 300, 13, 1));
        softKeys(n, 2, -1, S_SELECT, 0);
        int item = 0;
        for (int i = 0; i < 9; i++) {
            if (!promo && i == 4) {
                continue;
            }
            int y = 24 + item * 19;
            n.set(markers + item, box(HIDE, item, 100, y - 1, 120, 13, HILITE, -1));
            n.set(labels + item, text(3, 0, -1, 104, y, 0, S_MAIN + i, 200, 13, 0));
            item++;
        }
        if (promo) {
            n.set(26, sprite(5, HIDE, 0, 160, 190));
        }
        return n;
    }

    static Node pauseNode(int[] items) {
        Node n = new Node(items.length);
        n.set(0, box(0, -1, 70, 20, 180, 24 + items.length * 20, PANEL, EDGE));
        for (int i = 0; i < items.length; i++) {
            n.set(1 + i, box(0, i, 80, 30 + i * 20 - 2, 160, 15, HILITE, EDGE));
            n.set(1 + items.length + i, text(3, 0, i, 160, 30 + i * 20, 0, S_PAUSE + items[i], 160, 13, 1));
        }
        softKeys(n, 1 + 2 * items.length, 2 + 2 * items.length, S_SELECT, S_BACK);
        return n;
    }

    static Node optionsNode(boolean fullScreen) {
        Node n = new Node(3);
        if (fullScreen) {
            background(n, 0, 1, S_OPTIONS + 3);
        } else {
            n.set(0, box(0, -1, 30, 30, 260, 140, PANEL, EDGE));
            n.set(1, text(3, 0, -1, 160, 36, 1, S_OPTIONS + 3, 300, 13, 1));
        }
        n.set(2, box(0, 0, 40, 70 - 2, 240, 15, HILITE, EDGE));
        n.set(3, value(250, 70, S_ON, 1));
        n.set(4, text(3, 0, 0, 50, 70, 0, S_OPTIONS, 200, 13, 0));
        n.set(5, box(0, 1, 40, 100 - 2, 240, 15, HILITE, EDGE));
        n.set(6, text(3, 0, 1, 50, 100, 0, S_OPTIONS + 1, 200, 13, 0));
        n.set(7, box(0, 2, 40, 130 - 2, 240, 15, HILITE, EDGE));
        n.set(8, text(3, 0, 2, 50, 130, 0, S_OPTIONS + 2, 200, 13, 0));
        softKeys(n, 9, 10, S_SELECT, S_BACK);
        n.set(11, value(250, 100, S_ON, 1));
        n.set(13, value(250, 130, S_ON, 1));
        return n;
    }

    /** Settings screen: rows with highlight boxes, hidden values and hidden arrow pairs. */
    static Node settingsNode(int rows, int[] labels, int title, int firstValue, int firstArrow, int arrowRows) {
        Node n = new Node(rows);
        background(n, 0, 1, title);
        for (int i = 0; i < rows; i++) {
            n.set(2 + i, box(0, i, 20, 30 + i * 24 - 2, 280, 15, HILITE, EDGE));
            n.set(2 + rows + i, text(3, 0, i, 30, 30 + i * 24, 0, labels[i], 200, 13, 0));
        }
        for (int i = 0; i < arrowRows; i++) {
            n.set(firstValue + i, value(240, 30 + i * 24, i == 1 || i == 4 ? S_ON : -1, 1));
            n.set(firstArrow + 2 * i, sprite(8, HIDE, 2, 196, 34 + i * 24));
            n.set(firstArrow + 2 * i + 1, sprite(8, HIDE, 3, 284, 34 + i * 24));
        }
        return n;
    }

    /** Lineup (state 35): ten player rows, formation choice, seven rating bars. */
    static Node lineupNode() {
        Node n = new Node(10);
        n.set(0, box(HIDE, -1, 0, 0, 320, 213, PANEL, EDGE));
        n.set(1, line(0, 150, 18, 0xFFB0C0E0, 0, 170));
        // The title sits over the player column: the team name (67) is centred over the right one.
        n.set(2, text(3, 0, -1, 80, 2, 1, 161, 140, 13, 1));
        // 4: the formation diagram (anim formation * 6 + selected starter + 1), top left of the line.
        n.set(4, sprite(5, HIDE, 0, 130, 10));
        for (int i = 0; i < 10; i++) {
            int y = 20 + i * 17 + (i >= 5 ? 4 : 0);
            n.set(5 + i, sprite(6, HIDE, 52, 8, y));
            n.set(18 + i, text(3, HIDE, -1, 40, y, 0, -1, 110, 13, 0));
            n.set(28 + i, sprite(6, HIDE, 28, 24, y));
        }
        for (int j = 0; j < 3; j++) {
            n.set(15 + j, sprite(6, HIDE, 50, 160 + j * 52, 20));
            n.set(60 + j, value(175 + j * 52, 20, 155 + j, 0));
        }
        for (int k = 0; k < 7; k++) {
            int y = 50 + k * 18;
            // The held player's value (85, right-aligned at 223, 14 px for two digits) sits between
            // the rating names (up to 49 px wide from x 156) and the bars from x 227.
            n.set(38 + k, box(HIDE, -1, 227, y + 2, 64, 8, BAR_BG, EDGE));
            n.set(45 + k, box(HIDE, -1, 227, y + 2, 64, 8, BAR, -1));
            n.set(52 + k, text(2, 0, -1, 156, y, 0, S_CARD + k, 60, 12, 0));
            n.set(70 + k, value(316, y, -1, 2));
            n.set(78 + k, box(HIDE, -1, 227, y + 2, 64, 8, BAR_BG, EDGE));
            n.set(85 + k, value(223, y, -1, 2));
        }
        n.set(65, text(2, HIDE, -1, 160, 182, 0, 158, 160, 13, 0));
        n.set(66, text(2, HIDE, -1, 160, 182, 0, 159, 160, 13, 0));
        n.set(67, value(235, 4, -1, 1));
        return n;
    }

    /** Contest player list (node 13): rows 2..11, names 12..21, icons 23..32, rating 34/35/46. */
    static Node playerListNode() {
        Node n = new Node(10);
        background(n, 0, 1, 125);
        for (int i = 0; i < 10; i++) {
            int y = 24 + i * 16;
            n.set(2 + i, sprite(6, HIDE, 52, 10, y));
            n.set(12 + i, text(3, HIDE, -1, 44, y, 0, -1, 120, 13, 0));
            n.set(23 + i, sprite(6, HIDE, 28, 28, y));
        }
        n.set(34, box(HIDE, -1, 180, 60, 120, 8, BAR, EDGE));
        n.set(35, value(180, 44, -1, 0));
        n.set(40, value(240, 24, -1, 1));
        n.set(46, value(306, 57, -1, 2));
        softKeys(n, 47, 48, S_SELECT, S_BACK);
        return n;
    }

    /** Lists of contest levels / rivals: hidden rows 10.. (selected rows use colour 1). */
    static Node listNode(int rows, int firstText, int title) {
        Node n = new Node(rows);
        n.set(0, box(0, -1, 60, 20, 200, 30 + rows * 18, PANEL, EDGE));
        n.set(1, text(3, 0, -1, 160, 24, 1, title, 300, 13, 1));
        for (int i = 0; i < rows; i++) {
            n.set(10 + i, text(3, HIDE, -1, 160, 44 + i * 18, 0, firstText + i, 190, 13, 1));
        }
        softKeys(n, 2, 3, S_SELECT, S_BACK);
        return n;
    }

    /** Season team pick (node 16): 7..11 logos, 12 name, 20..26 bars, 38/39 boxes, 40/41 arrows. */
    static Node seasonTeamNode() {
        Node n = new Node(1);
        background(n, 0, 1, 119);
        softKeys(n, 2, 3, S_SELECT, S_BACK);
        for (int i = 0; i < 5; i++) {
            n.set(7 + i, sprite(6, HIDE, 0, 40 + i * 60, 30));
        }
        n.set(12, value(160, 62, -1, 1));
        for (int r = 0; r < 7; r++) {
            int y = 82 + r * 15;
            n.set(20 + r, box(HIDE, -1, 120, y + 2, 120, 8, BAR, -1));
            n.set(27 + r, text(2, 0, -1, 80, y, 0, S_STAT + r, 40, 12, 0));
            n.set(43 + r, value(270, y, -1, 2));
        }
        n.set(38, box(HIDE, -1, 118, 80, 124, 105, BAR_BG, EDGE));
        n.set(39, box(HIDE, -1, 128, 26, 64, 32, -1, 0xFFF0F0F0));
        n.set(40, sprite(8, HIDE, 2, 12, 40));
        n.set(41, sprite(8, HIDE, 3, 308, 40));
        return n;
    }

    /**
     * Exhibition team picker (node 19). Home side on the left, away on the right, rating names in
     * the middle column. Bars 31..37 are right-anchored (they grow to the left).
     */
    static Node teamPickerNode() {
        Node n = new Node(1);
        background(n, 0, 1, 119);
        softKeys(n, 2, 3, S_SELECT, S_BACK);
        // 5 and 7 mark the side being picked (home left, away right); 6 names it for both.
        n.set(5, box(HIDE, -1, 1, 40, 158, 50, HILITE, EDGE));
        n.set(6, text(3, HIDE, -1, 160, 24, 1, 121, 300, 13, 1));
        n.set(7, box(HIDE, -1, 161, 40, 158, 50, HILITE, EDGE));
        for (int i = 0; i < 5; i++) {
            n.set(13 + i, sprite(6, HIDE, 0, 16 + i * 27, 44));
            n.set(19 + i, sprite(6, HIDE, 0, 176 + i * 27, 44));
        }
        for (int k = 0; k < 7; k++) {
            int y = 96 + k * 14;
            n.set(24 + k, box(HIDE, -1, 62, y + 2, 80, 8, BAR_BG, EDGE));
            n.set(31 + k, box(HIDE, -1, 62, y + 2, 80, 8, BAR, -1));
            n.set(38 + k, text(2, 0, -1, 160, y, 0, S_STAT + k, 40, 12, 1));
            n.set(45 + k, box(HIDE, -1, 178, y + 2, 80, 8, BAR_BG, EDGE));
            n.set(52 + k, box(HIDE, -1, 178, y + 2, 80, 8, BAR, -1));
            n.set(59 + k, box(HIDE, -1, 178, y + 2, 80, 8, 0xFF60A0F0, -1));
            n.set(80 + k, value(56, y, -1, 2));
            n.set(87 + k, value(264, y, -1, 0));
        }
        n.set(66, sprite(8, HIDE, 2, 7, 52));
        n.set(67, sprite(8, HIDE, 3, 153, 52));
        n.set(68, sprite(8, HIDE, 2, 167, 52));
        n.set(69, sprite(8, HIDE, 3, 313, 52));
        n.set(70, box(HIDE, -1, 68, 41, 26, 22, -1, 0xFFF0F0F0));
        n.set(71, box(HIDE, -1, 0, 92, 320, 1, EDGE, -1));
        n.set(72, box(HIDE, -1, 228, 41, 26, 22, -1, 0xFFF0F0F0));
        n.set(73, box(HIDE, -1, 159, 94, 1, 100, EDGE, -1));
        n.set(74, box(HIDE, -1, 0, 92, 160, 2, BAR, -1));
        n.set(78, value(80, 76, -1, 1));
        n.set(79, value(240, 76, -1, 1));
        return n;
    }

    /** Season hub (node 31), 6 entries; panels are laid out by the code from layoutPositions. */
    static Node hubNode() {
        Node n = new Node(6);
        background(n, 0, 1, 162);
        n.set(8, sprite(6, HIDE, 43, 30, 170));
        // 10..13 the up, down, left and right scroll arrows of the panel.
        int[][] arrows = {{160, 26}, {160, 166}, {8, 96}, {312, 96}};
        for (int i = 0; i < 4; i++) {
            n.set(10 + i, sprite(8, HIDE, i, arrows[i][0], arrows[i][1]));
        }
        n.set(16, value(160, 100, 169, 1));
        n.set(17, value(120, 100, -1, 2));
        n.set(18, value(200, 100, -1, 0));
        n.set(19, text(3, HIDE, -1, 160, 176, 0, -1, 300, 13, 1));
        n.set(20, value(4, 198, S_SELECT, 0));
        n.set(21, value(316, 198, S_BACK, 2));
        n.set(25, sprite(8, HIDE, 2, 60, 180));
        n.set(26, sprite(8, HIDE, 3, 260, 180));
        return n;
    }

    /** End-of-period summary (node 41): logos 9/10, values 21..30, names 31/32, titles 33..37. */
    static Node periodNode() {
        Node n = new Node(1);
        background(n, 0, -1, 0);
        n.set(9, sprite(6, HIDE, 0, 60, 26));
        n.set(10, sprite(6, HIDE, 0, 260, 26));
        int[] rows = {0, 4, 7, 8, 9};
        for (int r = 0; r < 5; r++) {
            int y = 64 + r * 15;
            n.set(11 + r, text(2, 0, -1, 160, y, 0, 199 + rows[r], 120, 12, 1));
            n.set(21 + r, value(90, y, -1, 2));
        }
        // Values 26..30 are the second team's, in the code's order: 26, 27, 29, 28, 30.
        int[] right = {26, 27, 29, 28, 30};
        for (int r = 0; r < 5; r++) {
            n.set(right[r], value(230, 64 + r * 15, -1, 0));
        }
        n.set(31, value(80, 46, -1, 1));
        n.set(32, value(240, 46, -1, 1));
        for (int i = 0; i < 5; i++) {
            n.set(33 + i, text(3, HIDE, -1, 160, 6, 1, i < 3 ? 370 + i : 360 + i - 3, 300, 13, 1));
        }
        return n;
    }

    /** Duel scoreboard (node 42). */
    static Node duelBoardNode() {
        Node n = new Node(1);
        n.set(0, sprite(10, HIDE, 3, 10, 130));
        n.set(1, sprite(10, HIDE, 7, 10, 130));
        n.set(2, value(20, 30, -1, 0));
        n.set(3, value(20, 190, -1, 0));
        n.set(4, value(300, 30, -1, 2));
        n.set(5, value(300, 190, -1, 2));
        n.set(6, sprite(10, HIDE, 13, 10, 130));
        n.set(7, value(100, 40, -1, 0));
        n.set(8, value(100, 60, -1, 0));
        for (int i = 0; i < 5; i++) {
            n.set(9 + i, value(40, 80 + i * 16, -1, 1));
            n.set(14 + i, value(100, 80 + i * 16, -1, 1));
            n.set(19 + i, value(160, 80 + i * 16, -1, 1));
        }
        n.set(24, value(100, 170, -1, 1));
        n.set(25, value(160, 170, -1, 1));
        return n;
    }

    // ---------------------------------------------------------------------------------------------
    // Output helpers.

    /** Container: u16 BE entry count, then s32 BE end offsets, then the data. */
    static byte[] container(byte[]... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        int end = 0;
        for (byte[] e : entries) {
            end += e.length;
            out.writeInt(end);
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        return bytes.toByteArray();
    }

    static void writeStringTable(String path, String[] texts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(texts.length);
        for (String t : texts) {
            out.writeUTF(t);
        }
        write(path, bytes.toByteArray());
    }

    static void write(String path, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(OUT + path)) {
            out.write(data);
        }
    }
}
