import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder sprite resources under src/main/resources, in the container and "SPR1"
 * format that Sprite reads (see the comment at the top of src/main/java/Sprite.java).
 *
 * Run from the repository root: java tools/MakeSprites.java
 *
 * Art is blank: a module is a flat colour with a border, built at run time from its size and
 * palette colour. Fonts carry glyph pixels drawn from the 5x7 bitmap font below. String i of
 * /0str.bin names "/r" + i + ".bin" for the sprite loaded from it. The plain PNGs named in code
 * (/splash.png, /SP0.png .. /SP2.png, /DEMO.png) are written only when missing.
 */
public class MakeSprites {
  static final String OUT = "src/main/resources";

  // Anchors of frame i = module i.
  static final int TL = 0;
  static final int CENTRE = 1;
  static final int HCENTRE = 2;
  static final int BOTTOM = 3;
  static final int VCENTRE = 4;
  static final int RIGHT_VCENTRE = 5;

  static class Spr {
    String path;
    String what;
    List<int[]> modules = new ArrayList<>();
    int[] palettes = {0x80808080};
    List<int[]> frames = new ArrayList<>();
    List<int[]> anims = new ArrayList<>();
    Integer spacing;
    int variantBase = -1;
    int variantSize;
    byte[][] pixels;
    // Own colours of module m at [2m] and [2m + 1], drawn for pixel values 3 and 4.
    int[] colours;
    List<byte[]> entries = new ArrayList<>();

    Spr(String path, String what) {
      this.path = path;
      this.what = what;
    }

    // count modules of w x h, each with frame i = module i placed by anchor.
    Spr modules(int count, int w, int h, int anchor) {
      for (int i = 0; i < count; i++) {
        module(w, h, anchor);
      }
      return this;
    }

    Spr module(int w, int h, int anchor) {
      int m = modules.size();
      modules.add(new int[]{w, h});
      int dx = 0;
      int dy = 0;
      if (anchor == CENTRE || anchor == HCENTRE || anchor == BOTTOM) {
        dx = -w / 2;
      }
      if (anchor == RIGHT_VCENTRE) {
        dx = -w;
      }
      if (anchor == CENTRE || anchor == VCENTRE || anchor == RIGHT_VCENTRE) {
        dy = -h / 2;
      }
      if (anchor == BOTTOM) {
        dy = -h;
      }
      frames.add(new int[]{m, dx, dy, 0});
      return this;
    }

    // Sets module m to w x h, keeping its anchor kind by rebuilding its frame.
    Spr resize(int m, int w, int h, int anchor) {
      modules.set(m, new int[]{w, h});
      int dx = anchor == CENTRE || anchor == HCENTRE || anchor == BOTTOM ? -w / 2 : anchor == RIGHT_VCENTRE ? -w : 0;
      int dy = anchor == CENTRE || anchor == VCENTRE || anchor == RIGHT_VCENTRE ? -h / 2 : anchor == BOTTOM ? -h : 0;
      frames.set(m, new int[]{m, dx, dy, 0});
      return this;
    }

    // Extra frames up to count, each showing module (i % modules) centred.
    Spr padFrames(int count) {
      int m = modules.size();
      while (frames.size() < count) {
        int k = frames.size() % m;
        int[] s = modules.get(k);
        frames.add(new int[]{k, -s[0] / 2, -s[1] / 2, 0});
      }
      return this;
    }

    // count animations of steps steps; step k of animation i shows frame (i + k) % frames.
    Spr anims(int count, int steps, int ticks) {
      for (int i = 0; i < count; i++) {
        int[] a = new int[steps * 2];
        for (int k = 0; k < steps; k++) {
          a[k * 2] = (i + k) % frames.size();
          a[k * 2 + 1] = ticks;
        }
        anims.add(a);
      }
      return this;
    }

    Spr palettes(int count, int base) {
      palettes = new int[count];
      for (int i = 0; i < count; i++) {
        palettes[i] = colour(base, i);
      }
      return this;
    }
  }

  // Colour i of a family: hue steps from the base colour, fill alpha 0xA0.
  static int colour(int base, int i) {
    int r = ((base >> 16) & 255) + i * 53;
    int g = ((base >> 8) & 255) + i * 97;
    int b = (base & 255) + i * 151;
    return 0xA0000000 | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255);
  }

  static byte[] pal1(int count, int base) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeBytes("PAL1");
      out.writeShort(count);
      for (int i = 0; i < count; i++) {
        out.writeInt(colour(base, i));
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return bytes.toByteArray();
  }

  static byte[] spr1(Spr s) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes("SPR1");
    int flags = (s.spacing != null ? 1 : 0) | (s.variantBase >= 0 ? 2 : 0) | (s.pixels != null ? 4 : 0)
        | (s.colours != null ? 8 : 0);
    out.writeByte(flags);
    out.writeShort(s.modules.size());
    for (int[] m : s.modules) {
      out.writeShort(m[0]);
      out.writeShort(m[1]);
    }
    out.writeShort(s.palettes.length);
    for (int c : s.palettes) {
      out.writeInt(c);
    }
    out.writeShort(s.frames.size());
    for (int[] f : s.frames) {
      out.writeByte(f.length / 4);
      for (int k = 0; k < f.length; k += 4) {
        out.writeShort(f[k]);
        out.writeShort(f[k + 1]);
        out.writeShort(f[k + 2]);
        out.writeByte(f[k + 3]);
      }
    }
    out.writeShort(s.anims.size());
    for (int[] a : s.anims) {
      out.writeByte(a.length / 2);
      for (int k = 0; k < a.length; k += 2) {
        out.writeShort(a[k]);
        out.writeByte(a[k + 1]);
      }
    }
    if (s.spacing != null) {
      out.writeByte(s.spacing);
    }
    if (s.variantBase >= 0) {
      out.writeByte(s.variantBase);
      out.writeByte(s.variantSize);
    }
    if (s.colours != null) {
      out.writeShort(s.colours.length / 2);
      for (int c : s.colours) {
        out.writeInt(c);
      }
    }
    if (s.pixels != null) {
      for (byte[] p : s.pixels) {
        out.write(p);
      }
    }
    return bytes.toByteArray();
  }

  // u16 count, count x s32 end offsets from the first data byte, then the data.
  static byte[] container(List<byte[]> entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(entries.size());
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

  /**
   * 5x7 glyphs for '!' .. 'z' (glyphs 0-89), then '{' (97), copyright (92), degree (93),
   * inverted '!' (119) and '?' for every other glyph. Each is seven rows of five bits, bit 4 on
   * the left, as two hex digits per row.
   */
  static final String[] GLYPHS = {
    "04040404040004", "0A0A0A00000000", "0A0A1F0A1F0A0A", "040F140E051E04", "18190204081303",
    "0C12140815120D", "04040000000000", "02040808080402", "08040202020408", "0004150E150400",
    "0004041F040400", "000000000C0408", "0000001F000000", "00000000000C0C", "00010204081000",
    "0E11131519110E", "040C040404040E", "0E11010204081F", "1F02040201110E", "02060A121F0202",
    "1F101E0101110E", "0608101E11110E", "1F010204080808", "0E11110E11110E", "0E11110F01020C",
    "000C0C000C0C00", "000C0C000C0408", "02040810080402", "00001F001F0000", "08040201020408",
    "0E110102040004", "0E11010D15150E", "0E1111111F1111", "1E11111E11111E", "0E11101010110E",
    "1C12111111121C", "1F10101E10101F", "1F10101E101010", "0E11101711110F", "1111111F111111",
    "0E04040404040E", "0702020202120C", "11121418141211", "1010101010101F", "111B1515111111",
    "11111915131111", "0E11111111110E", "1E11111E101010", "0E11111115120D", "1E11111E141211",
    "0F10100E01011E", "1F040404040404", "1111111111110E", "11111111110A04", "1111111515150A",
    "11110A040A1111", "1111110A040404", "1F01020408101F", "0E08080808080E", "00100804020100",
    "0E02020202020E", "040A1100000000", "0000000000001F", "08040200000000", "00000E010F110F",
    "1010161911111E", "00000E1010110E", "01010D1311110F", "00000E111F100E", "0609081C080808",
    "000F11110F010E", "10101619111111", "04000C0404040E", "0200060202120C", "10101214181412",
    "0C04040404040E", "00001A15151111", "00001619111111", "00000E1111110E", "00001E111E1010",
    "00000D130F0101", "00001619101010", "00000E100E011E", "08081C08080906", "0000111111130D",
    "00001111110A04", "0000111115150A", "0000110A040A11", "000011110F010E", "00001F0204081F"
  };
  static final String BRACE = "02040408040402";
  static final String COPYRIGHT = "0E111D191D110E";
  static final String DEGREE = "0C12120C000000";
  static final String INVERTED_BANG = "04000404040404";
  static final String QUESTION = "0E110102040004";

  static String glyphRows(int g) {
    if (g < 90) {
      return GLYPHS[g];
    }
    if (g == 97) {
      return BRACE;
    }
    if (g == 92) {
      return COPYRIGHT;
    }
    if (g == 93) {
      return DEGREE;
    }
    if (g == 119) {
      return INVERTED_BANG;
    }
    return QUESTION;
  }

  /**
   * A font sprite: 128 glyph frames, frame g = module g at (0,0), glyph pixels at scale scale
   * trimmed to their used columns, with a 1-pixel black shadow right and below.
   */
  static Spr font(String path, String what, int scale, int colours) {
    Spr s = new Spr(path, what);
    s.pixels = new byte[128][];
    for (int g = 0; g < 128; g++) {
      String rows = glyphRows(g);
      int[] bits = new int[7];
      int used = 0;
      for (int r = 0; r < 7; r++) {
        bits[r] = Integer.parseInt(rows.substring(r * 2, r * 2 + 2), 16);
        used |= bits[r];
      }
      int left = 4;
      int right = 0;
      for (int c = 0; c < 5; c++) {
        if ((used & (16 >> c)) != 0) {
          left = Math.min(left, c);
          right = Math.max(right, c);
        }
      }
      int cols = right - left + 1;
      int w = cols * scale + 1;
      int h = 7 * scale + 1;
      byte[] p = new byte[w * h];
      for (int r = 0; r < 7; r++) {
        for (int c = 0; c < cols; c++) {
          if ((bits[r] & (16 >> (c + left))) == 0) {
            continue;
          }
          for (int y = 0; y < scale; y++) {
            for (int x = 0; x < scale; x++) {
              int px = c * scale + x;
              int py = r * scale + y;
              p[py * w + px] = 1;
              if (p[(py + 1) * w + px + 1] == 0) {
                p[(py + 1) * w + px + 1] = 2;
              }
            }
          }
        }
      }
      // A later ink pixel wins over an earlier shadow.
      for (int r = 0; r < 7; r++) {
        for (int c = 0; c < cols; c++) {
          if ((bits[r] & (16 >> (c + left))) != 0) {
            for (int y = 0; y < scale; y++) {
              for (int x = 0; x < scale; x++) {
                p[(r * scale + y) * w + c * scale + x] = 1;
              }
            }
          }
        }
      }
      s.modules.add(new int[]{w, h});
      s.frames.add(new int[]{g, 0, 0, 0});
      s.pixels[g] = p;
    }
    s.spacing = 1;
    // White, yellow, light blue, orange: the text colours |0 .. |3, then more.
    int[] text = {0xFFFFFFFF, 0xFFFFE040, 0xFF80C0FF, 0xFFFF9030, 0xFFC0C0C0, 0xFF60FF60, 0xFFFF6060, 0xFFFFFFFF};
    s.palettes = new int[colours];
    for (int i = 0; i < colours; i++) {
      s.palettes[i] = text[i % text.length];
    }
    s.anims(1, 1, 1);
    // Entry 1: the same colours as a PAL1 list, for buildPaletteRows.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeBytes("PAL1");
      out.writeShort(colours);
      for (int c : s.palettes) {
        out.writeInt(c);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    s.entries.add(bytes.toByteArray());
    return s;
  }

  /**
   * Adds to sprites[19] the arrows of animations 0-3 (up, down, left, right; each nudges 2 px
   * towards where it points), the blinking marker of animation 4 and the "NEW" badge of animation
   * 5. These need pixels, so every other module gets a filled box with a black border.
   */
  static Spr markers(Spr s) {
    int base = s.modules.size();
    s.modules(4, 12, 12, CENTRE).module(10, 10, CENTRE).module(21, 11, TL);
    s.pixels = new byte[s.modules.size()][];
    for (int m = 0; m < base; m++) {
      s.pixels[m] = edged(s.modules.get(m)[0], s.modules.get(m)[1], 2, 1);
    }
    int[][] nudge = {{0, -2}, {0, 2}, {-2, 0}, {2, 0}};
    for (int d = 0; d < 4; d++) {
      boolean[] in = new boolean[144];
      for (int y = 0; y < 12; y++) {
        for (int x = 0; x < 12; x++) {
          // A right-pointing triangle, turned for the other directions.
          int tx = d == 3 ? x : d == 2 ? 11 - x : d == 1 ? y : 11 - y;
          int ty = d >= 2 ? y : x;
          in[y * 12 + x] = Math.abs(2 * ty + 1 - 12) <= (11 - tx) * 12 / 10;
        }
      }
      byte[] p = new byte[144];
      for (int y = 0; y < 12; y++) {
        for (int x = 0; x < 12; x++) {
          if (in[y * 12 + x]) {
            boolean edge = x == 0 || y == 0 || x == 11 || y == 11 || !in[y * 12 + x - 1] || !in[y * 12 + x + 1]
                || !in[(y - 1) * 12 + x] || !in[(y + 1) * 12 + x];
            p[y * 12 + x] = (byte) (edge ? 2 : 1);
          }
        }
      }
      s.pixels[base + d] = p;
      s.frames.add(new int[]{base + d, -6 + nudge[d][0], -6 + nudge[d][1], 0});
      s.anims.set(d, new int[]{base + d, 6, s.frames.size() - 1, 6});
    }
    byte[] dot = new byte[100];
    for (int y = 0; y < 10; y++) {
      for (int x = 0; x < 10; x++) {
        int r = (2 * x - 9) * (2 * x - 9) + (2 * y - 9) * (2 * y - 9);
        dot[y * 10 + x] = (byte) (r <= 49 ? 1 : r <= 100 ? 2 : 0);
      }
    }
    s.pixels[base + 4] = dot;
    s.anims.set(4, new int[]{base + 4, 8, base + 4, 4});
    byte[] badge = edged(21, 11, 2, 1);
    String word = "NEW";
    for (int c = 0; c < 3; c++) {
      String rows = GLYPHS[word.charAt(c) - 33];
      for (int r = 0; r < 7; r++) {
        int bits = Integer.parseInt(rows.substring(r * 2, r * 2 + 2), 16);
        for (int k = 0; k < 5; k++) {
          if ((bits & (16 >> k)) != 0) {
            badge[(2 + r) * 21 + 2 + c * 6 + k] = 2;
          }
        }
      }
    }
    s.pixels[base + 5] = badge;
    s.anims.set(5, new int[]{base + 5, 10});
    return s;
  }

  /**
   * Team colours from entry 0 of the team table /r10.bin (written by MakeData): bytes 0..2 of each
   * 19-byte row the home colour, 3..5 the away colour. Grey when the table is missing.
   */
  static int[] teamColours(int teams) {
    int[] out = new int[teams * 2];
    java.util.Arrays.fill(out, 0xFF808080);
    try {
      byte[] d = java.nio.file.Files.readAllBytes(new File(OUT + "/r10.bin").toPath());
      int start = 2 + 4 * (((d[0] & 255) << 8) | (d[1] & 255));
      for (int t = 0; t < teams && start + t * 19 + 5 < d.length; t++) {
        int o = start + t * 19;
        out[t * 2] = 0xFF000000 | (d[o] & 255) << 16 | (d[o + 1] & 255) << 8 | (d[o + 2] & 255);
        out[t * 2 + 1] = 0xFF000000 | (d[o + 3] & 255) << 16 | (d[o + 4] & 255) << 8 | (d[o + 5] & 255);
      }
    } catch (IOException e) {
      System.err.println("no team table, grey logos: " + e);
    }
    return out;
  }

  static int addModule(Spr s, List<byte[]> pixels, int w, int h, byte[] p) {
    s.modules.add(new int[]{w, h});
    pixels.add(p);
    return s.modules.size() - 1;
  }

  // Pixels of a w x h picture given as rows of characters: '.' clear, 'x' black, 'a' own colour 1,
  // 'b' own colour 2, 'o' the colour the cell is built in (a palette row or a buildPaletteCell colour).
  static byte[] picture(String... rows) {
    int w = rows[0].length();
    byte[] p = new byte[w * rows.length];
    for (int y = 0; y < rows.length; y++) {
      for (int x = 0; x < w; x++) {
        char c = rows[y].charAt(x);
        p[y * w + x] = (byte) (c == 'x' ? 2 : c == 'a' ? 3 : c == 'b' ? 4 : c == 'o' ? 1 : 0);
      }
    }
    return p;
  }

  // A w x h module of colour index fill inside a 1-px edge of colour index edge.
  static byte[] edged(int w, int h, int edge, int fill) {
    byte[] p = new byte[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        p[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? edge : fill);
      }
    }
    return p;
  }

  // A w x h module filled with the colour its cell is built in.
  static byte[] plain(int w, int h) {
    byte[] p = new byte[w * h];
    java.util.Arrays.fill(p, (byte) 1);
    return p;
  }

  /** Skin tones of the player cells in sprites[1], one per palette row; rows 0 and 1 are used. */
  static final int[] SKIN = {0xFFF0C8A0, 0xFF8D5524, 0xFFE0AC69, 0xFF6B4423, 0xFFC68642, 0xFFFFDBAC, 0xFFA0662F,
    0xFF5A3A22};

  /**
   * The player figure (12x28, bottom-centred) of the body modules 6.. of sprites[1], in the
   * skin colour of the row: a head on rows 0-7, arms at the sides, legs and shoes at the bottom.
   * Its torso and hips (rows 8-23, columns 2-9) sit under the kit of sprites[0] module 0.
   */
  static void figures(Spr s) {
    byte[] body = picture(
        "....xxxx....", "...xoooox...", "..xoooooox..", "..xoooooox..", "..xoooooox..", "..xoooooox..",
        "...xoooox...", "....xoox....", ".xxxooooxxx.", "xoooooooooox", "xoooooooooox", "xoooooooooox",
        "xoooooooooox", "xoooooooooox", "xooxooooxoox", "xooxooooxoox", "xooxooooxoox", "xooxooooxoox",
        ".xxxooooxxx.", "...xoooox...", "...xoooox...", "...xoooox...", "...xoooox...", "...xoooox...",
        "...xoxxox...", "...xoxxox...", "...xoxxox...", "..xxxxxxxx..");
    s.pixels = new byte[s.modules.size()][];
    for (int m = 0; m < s.modules.size(); m++) {
      int[] size = s.modules.get(m);
      s.pixels[m] = size[0] == 12 && size[1] == 28 ? body : plain(size[0], size[1]);
    }
  }

  /**
   * Module 0 of sprites[0] becomes the uniform (12x16, drawn at (-6,-20) over the figure): a
   * sleeveless jersey over the torso and shorts below the waistband, in the kit colour that
   * buildPaletteCell gives the side's cell. Other modules keep a plain fill.
   */
  static void uniform(Spr s) {
    s.resize(0, 12, 16, CENTRE);
    s.pixels = new byte[s.modules.size()][];
    for (int m = 1; m < s.modules.size(); m++) {
      s.pixels[m] = plain(s.modules.get(m)[0], s.modules.get(m)[1]);
    }
    s.pixels[0] = picture(
        "..xxx..xxx..", "..xox..xox..", "..xooxxoox..", "..xoooooox..", "..xoooooox..", "..xoooooox..",
        "..xoooooox..", "..xoooooox..", "..xoooooox..", "..xoooooox..", "..xxxxxxxx..", "..xoooooox..",
        "..xoooooox..", "..xoooooox..", "..xooxxoox..", "..xxx..xxx..");
  }

  /** The player cells and kit list: /r13.bin, and /r15.bin as its copy. */
  static Spr kitSprite(String path, String note) {
    Spr kits = new Spr(path, note);
    kits.modules(6, 14, 6, CENTRE).modules(90, 12, 28, BOTTOM).anims(4, 1, 1);
    kits.palettes = SKIN.clone();
    figures(kits);
    kits.entries.add(kitList(48));
    kits.entries.add(pal1(8, 0xE0C080));
    return kits;
  }

  /**
   * The kit colours (entry 1 of /r13.bin and /r15.bin): 2 * team the home kit, 2 * team + 1 the
   * away kit, from the team table's home and away colours. buildKitPalette gives the home side (flipped
   * for team A) the even one and the other side the odd one, so a match always shows one home
   * and one away kit. A home colour is darkened until its brightness is at most 150 of 255, so
   * that it stands apart from a light away kit (the team table's away colour is near white).
   */
  static byte[] kitList(int teams) {
    int[] team = teamColours(teams);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeBytes("PAL1");
      out.writeShort(teams * 2);
      for (int t = 0; t < teams; t++) {
        int home = team[t * 2];
        int r = (home >> 16) & 255;
        int g = (home >> 8) & 255;
        int b = home & 255;
        int luma = (r * 299 + g * 587 + b * 114) / 1000;
        if (luma > 150) {
          r = r * 150 / luma;
          g = g * 150 / luma;
          b = b * 150 / luma;
        }
        out.writeInt(0xFF000000 | r << 16 | g << 8 | b);
        out.writeInt(team[t * 2 + 1] | 0xFF000000);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return bytes.toByteArray();
  }

  /**
   * Team logos and the icons of match screens in sprites[19]. Loading a match keeps only the
   * cells of the two teams and of modules 38..41 (GameCanvas.clearLayers); teams 38 and 39 are
   * never picked (the pickers stop at 37). So every frame a match screen asks for is built from
   * modules 38..41: 38 a 1-px ink dot for glyphs, 39 a right arrow (mirrored for left), 40 a
   * check box, 41 a row bullet. Frames: 50/51 check box off/on, 52/53 row bullet/selected row,
   * 43/44 substituted out/in, 67..71 position tags (a card's position byte is 39..43, drawn as
   * frame 28 + position), animations 2/3 the left/right arrows. Frame 41 (the hub header) gets a
   * module of its own. The contest lists come back after a contest without a reload, so their lock
   * (animation 8) and NEW badge (animation 5) are ink dots too.
   */
  static Spr teamsAndIcons(Spr s) {
    List<byte[]> pixels = new ArrayList<>(java.util.Arrays.asList(s.pixels));
    int[] team = teamColours(38);
    s.colours = new int[(s.modules.size() + 8) * 2];
    for (int t = 0; t < 38; t++) {
      // A flat home colour inside a 1-px away-colour edge, sizes kept.
      pixels.set(t, edged(s.modules.get(t)[0], s.modules.get(t)[1], 4, 3));
      s.colours[t * 2] = team[t * 2];
      s.colours[t * 2 + 1] = team[t * 2 + 1];
    }
    int header = addModule(s, pixels, 200, 15, pixels.get(41));
    s.frames.set(41, new int[]{header, -100, 0, 0});
    s.modules.set(38, new int[]{1, 1});
    pixels.set(38, new byte[]{3});
    s.colours[38 * 2] = 0xFFFFFFFF;
    // The right arrow of markers, in its own colour.
    int leftModule = s.frames.get(s.anims.get(2)[0])[0];
    int rightModule = s.frames.get(s.anims.get(3)[0])[0];
    byte[] arrow = pixels.get(rightModule).clone();
    for (int i = 0; i < arrow.length; i++) {
      arrow[i] = (byte) (arrow[i] == 1 ? 3 : arrow[i]);
    }
    s.modules.set(39, new int[]{12, 12});
    pixels.set(39, arrow);
    s.colours[39 * 2] = 0xFFFFD040;
    s.modules.set(40, new int[]{12, 12});
    pixels.set(40, picture(
        "xxxxxxxxxxxx", "xbbbbbbbbbbx", "xbaaaaaaaabx", "xbaaaaaaaabx", "xbaaaaaaaabx", "xbaaaaaaaabx",
        "xbaaaaaaaabx", "xbaaaaaaaabx", "xbaaaaaaaabx", "xbaaaaaaaabx", "xbbbbbbbbbbx", "xxxxxxxxxxxx"));
    s.colours[40 * 2] = 0xFF102040;
    s.colours[40 * 2 + 1] = 0xFFB0C0E0;
    s.modules.set(41, new int[]{8, 8});
    pixels.set(41, picture(
        "..xxxx..", ".xaaaax.", "xaaaaaax", "xaaaaaax", "xaaaaaax", "xaaaaaax", ".xaaaax.", "..xxxx.."));
    s.colours[41 * 2] = 0xFF80A0D0;
    s.frames.set(50, new int[]{40, 0, 0, 0});
    int[] tick = inkFrame(picture("..........", ".........x", "........xx", ".......xx.", "x.....xx..",
        "xx...xx...", ".xx.xx....", "..xxx.....", "...x......"), 10, 1, 1);
    s.frames.set(51, java.util.stream.IntStream.concat(java.util.stream.IntStream.of(40, 0, 0, 0),
        java.util.stream.IntStream.of(tick)).toArray());
    s.frames.set(52, new int[]{41, 4, 3, 0});
    s.frames.set(53, new int[]{39, 0, 1, 0});
    s.frames.set(43, new int[]{39, 0, 1, 1});
    s.frames.set(44, new int[]{39, 0, 1, 0});
    String[] positions = {"PG", "SG", "SF", "PF", "C"};
    List<Integer> parts = new ArrayList<>();
    for (int k = 0; k < positions.length; k++) {
      parts.clear();
      for (int c = 0; c < positions[k].length(); c++) {
        String rows = GLYPHS[positions[k].charAt(c) - 33];
        for (int r = 0; r < 7; r++) {
          int bits = Integer.parseInt(rows.substring(r * 2, r * 2 + 2), 16);
          for (int b = 0; b < 5; b++) {
            if ((bits & (16 >> b)) != 0) {
              parts.addAll(java.util.Arrays.asList(38, c * 6 + b, 3 + r, 0));
            }
          }
        }
      }
      s.frames.set(67 + k, parts.stream().mapToInt(Integer::intValue).toArray());
    }
    // The left and right arrows of animations 2 and 3 (modules base + 2 and base + 3 of
    // markers) become module 39, mirrored for the left one.
    for (int a = 2; a <= 3; a++) {
      int[] anim = s.anims.get(a);
      for (int k = 0; k < anim.length; k += 2) {
        int[] f = s.frames.get(anim[k]);
        if (f[0] == leftModule || f[0] == rightModule) {
          s.frames.set(anim[k], new int[]{39, f[1], f[2], a == 2 ? 1 : 0});
        }
      }
    }
    s.frames.add(inkFrame(picture(
        "..xxxxx..", ".xx...xx.", ".x.....x.", ".x.....x.", "xxxxxxxxx", "x.......x", "x...x...x",
        "x...x...x", "x.......x", "x.......x", "xxxxxxxxx"), 9, 1, -2));
    s.anims.set(8, new int[]{s.frames.size() - 1, 10});
    int badgeFrame = s.anims.get(5)[0];
    int badge = s.frames.get(badgeFrame)[0];
    s.frames.set(badgeFrame, inkFrame(pixels.get(badge), s.modules.get(badge)[0], 0, 0));
    s.colours = java.util.Arrays.copyOf(s.colours, s.modules.size() * 2);
    s.pixels = pixels.toArray(new byte[0][]);
    return s;
  }

  // A frame of ink dots (module 38) at the black pixels of a w-wide picture, offset by dx, dy.
  static int[] inkFrame(byte[] p, int w, int dx, int dy) {
    List<Integer> parts = new ArrayList<>();
    for (int i = 0; i < p.length; i++) {
      if (p[i] == 2) {
        parts.addAll(java.util.Arrays.asList(38, dx + i % w, dy + i / w, 0));
      }
    }
    return parts.stream().mapToInt(Integer::intValue).toArray();
  }

  /** The boot loader's animation: a ball with seams that bounces over the 8 frames of anim 0. */
  static Spr bouncingBall(Spr s) {
    s.pixels = new byte[s.modules.size()][];
    int[] lift = {0, 10, 17, 20, 17, 10, 0, 0};
    for (int m = 0; m < s.modules.size(); m++) {
      byte[] p = new byte[24 * 24];
      for (int y = 0; y < 24; y++) {
        for (int x = 0; x < 24; x++) {
          int dx = 2 * x - 23;
          int dy = 2 * y - 23;
          int r = dx * dx + dy * dy;
          boolean seam = Math.abs(dx) <= 1 || Math.abs(dy) <= 1;
          p[y * 24 + x] = (byte) (r > 529 ? 0 : r > 400 || seam ? 2 : 1);
        }
      }
      s.pixels[m] = p;
      // Frames 0, 6 and 7 rest on the floor; the others lift the ball.
      s.frames.set(m, new int[]{m, -12, -12 - lift[m], 0});
    }
    return s;
  }

  static String res(int i) {
    return "/r" + i + ".bin";
  }

  static List<Spr> sprites() {
    List<Spr> list = new ArrayList<>();
    // Boot.
    list.add(bouncingBall(new Spr(res(0), "sprites[29] loading animation, anim 0 at (160,106)").palettes(1, 0xE07020)
        .modules(8, 24, 24, CENTRE).anims(1, 8, 1)));
    list.add(font(res(40), "sprites[8] font (text colours 0-3)", 1, 4));
    Spr teams = new Spr(res(48), "sprites[19] team logos 0-37 (22x16), match icons on modules 38-41, header frame 41 (centred), panels 62-66 (centred)")
        .palettes(4, 0xC04020).modules(41, 22, 16, TL).module(200, 15, HCENTRE).modules(20, 16, 16, TL)
        .modules(5, 160, 12, HCENTRE).modules(13, 16, 16, TL);
    list.add(teamsAndIcons(markers(teams.anims(16, 4, 2))));
    list.add(font(res(42), "sprites[20] big digit font (glyph = char - 33)", 2, 4));
    list.add(new Spr(res(31), "sprites[18] menu items, anims 18-29 at (160,190)").palettes(4, 0x2090C0)
        .modules(40, 32, 16, CENTRE).anims(32, 4, 2));
    list.add(new Spr(res(45), "sprites[28] cursor, anim 2").palettes(4, 0xE0E020).modules(8, 8, 8, CENTRE)
        .anims(8, 4, 2));
    list.add(new Spr(res(46), "sprites[24] bars, anims 1-2 at (245,202) clipped 84x11").palettes(4, 0x20C040)
        .modules(16, 84, 11, TL).anims(16, 2, 2));
    list.add(new Spr(res(47), "sprites[25] script type 13 frames").palettes(4, 0x8040C0)
        .modules(16, 32, 16, CENTRE).anims(8, 4, 2));
    // courtProps[12] plays animation team (0..37); loadStageLayers builds only the cell of team, or
    // for teams from 30 of 30 + (team - 30) / 2, so those animations show that module.
    Spr banners13 = new Spr(res(26), "sprites[13] team banners 0-39 (centred), anim t for team t")
        .palettes(2, 0xC08020).modules(40, 100, 24, CENTRE).anims(40, 1, 1);
    for (int t = 30; t < 40; t++) {
      banners13.anims.set(t, new int[]{30 + (t - 30) / 2, 1});
    }
    list.add(banners13);
    list.add(new Spr(res(49), "sprites[23] panels, frame 4 at x=160").palettes(4, 0x406080)
        .modules(16, 120, 20, HCENTRE).anims(8, 4, 2));
    // Promotion screens: 0 corner mark, 1 title, 2 and 4 corner icons, 5-8 arrows, 9 badge,
    // 15 button, 16-31 list icons (left edge, centred vertically).
    Spr igp = new Spr("/IGP.bin", "promoSprite, promotion screens").palettes(4, 0x40A0E0);
    igp.module(12, 12, CENTRE).module(120, 20, HCENTRE).module(16, 12, TL).module(12, 12, CENTRE)
        .module(16, 12, TL).modules(2, 8, 14, VCENTRE).modules(2, 8, 14, RIGHT_VCENTRE).module(60, 14, HCENTRE)
        .modules(5, 12, 12, CENTRE).module(80, 18, HCENTRE).modules(16, 24, 24, VCENTRE);
    igp.anims.add(new int[]{5, 4, 6, 4});
    igp.anims.add(new int[]{7, 4, 8, 4});
    list.add(igp);
    // Match: players. Sprite 0's cells come from sprite 1 (copies) and buildPaletteCell; rows are
    // sides, stride 97; modules 6-14 are one player's block, variant v picks block v. Module 0 is
    // the one cell a side colours with its kit (buildKitPalette: row 0 team A, row 1 team B), so it is
    // the uniform, drawn over the torso and hips of the body (head, arms and legs stay skin).
    Spr players = new Spr(res(12), "sprites[0] players: 15 modules, variant block 6+9v, module 0 the kit")
        .palettes(4, 0xD02020);
    players.modules(6, 14, 6, CENTRE).modules(9, 12, 28, BOTTOM);
    players.variantBase = 6;
    players.variantSize = 9;
    uniform(players);
    for (int i = 0; i < 128; i++) {
      int body = 6 + i % 9;
      players.frames.add(new int[]{body, -6, -28, 0, 0, -6, -20, 0});
    }
    // Animations up to 197: 0/1 stand, 46, 134 pass, 147, 155 guard, 167-181 emotes and poses
    // (Actor, GameCanvas), 196/197 the loading screen's preview actor. Every step shows one of
    // the head-and-body frames 15..142, so no animation draws a lone module.
    for (int i = 0; i < 198; i++) {
      int[] a = new int[8];
      for (int k = 0; k < 4; k++) {
        a[k * 2] = 15 + (i + k) % 128;
        a[k * 2 + 1] = 2;
      }
      players.anims.add(a);
    }
    list.add(players);
    // Rows are skin tones (Actor.skinRow); entry 1 holds the kits, 2 * team home and + 1 away.
    list.add(kitSprite(res(13), "sprites[1] player cells: 96 modules (6 + 10 blocks of 9), 8 skin rows; entry 1 kits, entry 2"));
    list.add(kitSprite(res(15), "label source for layer != 0 (same as /r13.bin)"));
    Spr ballSrc = new Spr(res(17), "sprites[3] 14 modules copied into sprites[2]; entries 1, 2").palettes(2, 0xE08020);
    ballSrc.modules(14, 10, 10, CENTRE).anims(4, 1, 1);
    ballSrc.entries.add(pal1(96, 0xE08020));
    ballSrc.entries.add(pal1(8, 0x804010));
    list.add(ballSrc);
    list.add(new Spr(res(16), "sprites[2] 14 modules (cells from sprites[3]), 2 rows").palettes(2, 0xE08020)
        .modules(14, 10, 10, CENTRE).padFrames(32).anims(16, 4, 2));
    list.add(new Spr(res(18), "sprites[4] cursor overlay, anim 3, module 7").palettes(4, 0xF0F0F0)
        .modules(16, 16, 16, CENTRE).anims(8, 4, 2));
    list.add(new Spr(res(19), "sprites[5] side effects, anims 27-28, 6 rows").palettes(6, 0x30D0D0)
        .modules(16, 24, 24, CENTRE).anims(32, 4, 2));
    list.add(new Spr(res(20), "sprites[6] scoreboard frame 0 (centred, 22 high), anims 0-3").palettes(2, 0x202040)
        .module(200, 22, HCENTRE).modules(7, 60, 10, HCENTRE).anims(8, 4, 2));
    list.add(new Spr(res(21), "sprites[7]").palettes(4, 0x70A030).modules(16, 16, 16, CENTRE).anims(16, 4, 2));
    list.add(font(res(22), "sprites[9] small font", 1, 4));
    // sprites[10] draws the match clock: period digit right-aligned at x 144, minutes at 159, so
    // its glyphs sit without extra spacing to keep a gap between the two.
    Spr clockFont = font(res(23), "sprites[10] small font", 1, 4);
    clockFont.spacing = 0;
    list.add(clockFont);
    // Message banners: anim focus + 10 * language and 16 * language + state, 7 languages.
    Spr banners = new Spr(res(24), "sprites[11] banners, 80 anims of 24 ticks").palettes(1, 0x603090)
        .modules(11, 200, 40, CENTRE);
    for (int i = 0; i < 80; i++) {
      banners.anims.add(new int[]{i % 11, 24});
    }
    list.add(banners);
    Spr states = new Spr(res(25), "sprites[12] banners, 112 anims of 24 ticks").palettes(1, 0x906030)
        .modules(16, 200, 40, CENTRE);
    for (int i = 0; i < 112; i++) {
      states.anims.add(new int[]{i % 16, 24});
    }
    list.add(states);
    list.add(new Spr(res(27), "sprites[14] 42 modules by team").palettes(2, 0xA0A0A0).modules(42, 24, 24, CENTRE)
        .anims(4, 1, 1));
    // courtProps[13] and [14] play animations 2 * team and 2 * team + 1.
    list.add(new Spr(res(28), "sprites[15] 80 frames (2 per team), anim i = frame i").palettes(2, 0x808040)
        .modules(80, 16, 32, CENTRE).anims(80, 1, 1));
    list.add(new Spr(res(29), "sprites[16] 96 palettes (kits), 8 modules").palettes(96, 0x40C080)
        .modules(8, 20, 20, CENTRE).anims(8, 4, 2));
    list.add(new Spr(res(30), "sprites[17]").palettes(4, 0xC06060).modules(16, 24, 24, CENTRE).anims(16, 4, 2));
    list.add(new Spr(res(33), "sprites[21] 8 modules, ARGB cache (3, 4 = team logos)").palettes(2, 0x60C0C0)
        .modules(8, 22, 16, CENTRE).anims(8, 1, 1));
    Spr panel = new Spr(res(34), "sprites[22] panel: frames 28, 32 at (10,130), 29-31 grow up from y=130")
        .palettes(4, 0x304060).modules(28, 32, 16, CENTRE).module(300, 4, TL).modules(3, 300, 80, TL)
        .module(300, 4, TL).modules(7, 32, 16, CENTRE);
    for (int f = 29; f <= 31; f++) {
      panel.frames.set(f, new int[]{f, 0, -80, 0});
    }
    // The contest's contestProps[0] plays animation 17 or 18.
    list.add(panel.anims(19, 6, 1));
    list.add(new Spr(res(36), "sprites[27] effects, anims up to 23").palettes(4, 0xF0A040).modules(32, 24, 24, CENTRE)
        .anims(32, 4, 2));
    return list;
  }

  static void write(String path, byte[] data) throws IOException {
    File f = new File(OUT + path);
    f.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(data);
    }
  }

  static void png(String path, int w, int h, int rgb) throws IOException {
    File f = new File(OUT + path);
    if (f.exists()) {
      return;
    }
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        img.setRGB(x, y, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 0xFFFFFF : rgb);
      }
    }
    f.getParentFile().mkdirs();
    ImageIO.write(img, "png", f);
  }

  public static void main(String[] args) throws IOException {
    StringBuilder table = new StringBuilder();
    for (Spr s : sprites()) {
      List<byte[]> entries = new ArrayList<>();
      entries.add(spr1(s));
      entries.addAll(s.entries);
      write(s.path, container(entries));
      String key = s.path.startsWith("/r") ? s.path.substring(2, s.path.indexOf('.')) : s.path;
      table.append(key).append('\t').append(s.path).append(' ').append(s.what).append('\t')
          .append(s.frames.size()).append('/').append(s.anims.size()).append('/').append(s.modules.size())
          .append(" palettes ").append(s.palettes.length).append(" entries ").append(entries.size()).append('\n');
    }
    png("/splash.png", 320, 213, 0x203060);
    png("/SP0.png", 200, 40, 0x305080);
    png("/SP1.png", 200, 40, 0x508030);
    png("/SP2.png", 200, 40, 0x803050);
    png("/DEMO.png", 200, 40, 0x606060);
    for (String p : new String[]{"/splash.png", "/SP0.png", "/SP1.png", "/SP2.png", "/DEMO.png"}) {
      table.append(p).append('\t').append("plain PNG placeholder (written only when missing)\t-\n");
    }
    System.out.print(table);
  }
}
