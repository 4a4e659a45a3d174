import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite built from entry 0 of a resource container (see GameCanvas.readResourceBytes). Entry 0
 * is an "SPR1" blob, all values big-endian:
 *
 * <pre>
 * u8[4] 'S' 'P' 'R' '1'
 * u8    flags           bit 0 FONT, bit 1 VARIANT, bit 2 PIXELS, bit 3 COLOURS
 * u16   M, then M x (u16 w, u16 h)                                  modules
 * u16   P, then P x s32 ARGB                                        palette rows (one colour each)
 * u16   F, then F x (u8 n, n x (u16 module, s16 dx, s16 dy, u8 flags))  frames; flags bit 0 flip X, bit 1 flip Y
 * u16   A, then A x (u8 n, n x (u16 frame, u8 ticks))               animations, ticks at least 1
 * [FONT]    s8 spacing      charWidth(g) = getFrameWidth(g) + spacing
 * [VARIANT] u8 base, u8 size  a variant v &gt;= 0 draws module m in [base, base + size) as m + v * size
 * [COLOURS] u16 n, then n x (s32 ARGB, s32 ARGB)                  own colours of modules 0..n-1
 * [PIXELS]  for each module w * h bytes: 0 clear, 1 palette colour, 2 black, 3 and 4 the
 *           module's own first and second colour (flag bit 3 COLOURS)
 * </pre>
 *
 * Other entries of the same container may be "PAL1" colour lists (u8[4] 'P' 'A' 'L' '1', u16 n,
 * n x s32 ARGB), read by buildPaletteRows (entry 1) and buildPaletteCell (the entry it names).
 *
 * Cell images are cached in cells[row * frame + module]: a row is a palette row, frame is the row
 * stride (the module count unless a caller sets it first) and layer the number of rows. Modules
 * without pixels become a placeholder: a fill in the palette colour with a 1-pixel opaque border.
 * The source (palette rows and pixels) is kept until a build passes release, or reset() runs.
 */
public class Sprite {
  /** Cached images, indexed row * frame + module. */
  public Image[] cells;
  /** Row stride of cells; the module count by default. */
  public int frame;
  /** Number of palette rows in cells; grown when a higher row is built. */
  public int layer;
  /** ARGB cache: offsets[m] holds the pixels of module m, argbSizes[2m] and argbSizes[2m+1] its size. */
  public int[][] offsets;
  public int[] argbSizes;

  private int[] moduleW;
  private int[] moduleH;
  private int[][] frameParts;
  private int[][] animFrames;
  private int[][] animTicks;
  private int spacing;
  private int variantBase;
  private int variantSize;
  // The source: palette colours and module pixels. null once released.
  private int[] palettes;
  private byte[][] pixels;
  // Own colours of module m at [2m] and [2m + 1] (pixel values 3 and 4), or null.
  private int[] ownColours;

  public Sprite(byte[] data) {
    if (!parse(data)) {
      // Missing file or entry: one empty 1x1 module, one frame and one 1-tick animation.
      moduleW = new int[]{1};
      moduleH = new int[]{1};
      palettes = new int[]{0};
      pixels = null;
      frameParts = new int[][]{{0, 0, 0, 0}};
      animFrames = new int[][]{{0}};
      animTicks = new int[][]{{1}};
      spacing = 0;
      variantSize = 0;
    }
    frame = moduleW.length;
    layer = Math.max(1, palettes.length);
  }

  private boolean parse(byte[] d) {
    if (d == null || d.length < 5 || d[0] != 'S' || d[1] != 'P' || d[2] != 'R' || d[3] != '1') {
      return false;
    }
    try {
      int flags = d[4] & 255;
      int p = 5;
      int m = u16(d, p);
      p += 2;
      moduleW = new int[m];
      moduleH = new int[m];
      for (int i = 0; i < m; i++) {
        moduleW[i] = u16(d, p);
        moduleH[i] = u16(d, p + 2);
        p += 4;
      }
      p = readPalettes(d, p);
      int f = u16(d, p);
      p += 2;
      frameParts = new int[f][];
      for (int i = 0; i < f; i++) {
        int n = d[p++] & 255;
        int[] parts = new int[n * 4];
        for (int k = 0; k < n; k++) {
          parts[k * 4] = u16(d, p);
          parts[k * 4 + 1] = s16(d, p + 2);
          parts[k * 4 + 2] = s16(d, p + 4);
          parts[k * 4 + 3] = d[p + 6] & 255;
          p += 7;
        }
        frameParts[i] = parts;
      }
      int a = u16(d, p);
      p += 2;
      animFrames = new int[a][];
      animTicks = new int[a][];
      for (int i = 0; i < a; i++) {
        int n = d[p++] & 255;
        animFrames[i] = new int[n];
        animTicks[i] = new int[n];
        for (int k = 0; k < n; k++) {
          animFrames[i][k] = u16(d, p);
          animTicks[i][k] = Math.max(1, d[p + 2] & 255);
          p += 3;
        }
      }
      if ((flags & 1) != 0) {
        spacing = d[p++];
      }
      if ((flags & 2) != 0) {
        variantBase = d[p] & 255;
        variantSize = d[p + 1] & 255;
        p += 2;
      }
      p = readOwnColours(d, p, flags);
      pixels = null;
      if ((flags & 4) != 0) {
        readPixels(d, p);
      }
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  // Reads the palette rows at p and returns the position after them.
  private int readPalettes(byte[] d, int p) {
    int n = u16(d, p);
    p += 2;
    palettes = new int[n];
    for (int i = 0; i < n; i++) {
      palettes[i] = s32(d, p);
      p += 4;
    }
    return p;
  }

  // Reads the COLOURS block at p when flags has bit 3 and returns the position after it.
  private int readOwnColours(byte[] d, int p, int flags) {
    ownColours = null;
    if ((flags & 8) != 0) {
      int n = u16(d, p);
      p += 2;
      ownColours = new int[n * 2];
      for (int i = 0; i < n * 2; i++) {
        ownColours[i] = s32(d, p);
        p += 4;
      }
    }
    return p;
  }

  private void readPixels(byte[] d, int p) {
    pixels = new byte[moduleW.length][];
    for (int i = 0; i < moduleW.length; i++) {
      int size = moduleW[i] * moduleH[i];
      pixels[i] = new byte[size];
      System.arraycopy(d, p, pixels[i], 0, size);
      p += size;
    }
  }

  /**
   * Reloads the source (palette rows and pixels) from an entry-0 blob of the same resource, so
   * that caches can be built again after a release. Module, frame and animation tables and the
   * caches are kept.
   */
  public void reloadSource(byte[] data) {
    if (data == null || data.length < 5 || data[0] != 'S' || data[1] != 'P' || data[2] != 'R' || data[3] != '1') {
      return;
    }
    try {
      int flags = data[4] & 255;
      int p = 7 + 4 * u16(data, 5);
      p = readPalettes(data, p);
      int f = u16(data, p);
      p += 2;
      for (int i = 0; i < f; i++) {
        p += 1 + 7 * (data[p] & 255);
      }
      int a = u16(data, p);
      p += 2;
      for (int i = 0; i < a; i++) {
        p += 1 + 3 * (data[p] & 255);
      }
      if ((flags & 1) != 0) {
        p++;
      }
      if ((flags & 2) != 0) {
        p += 2;
      }
      p = readOwnColours(data, p, flags);
      pixels = null;
      if ((flags & 4) != 0) {
        readPixels(data, p);
      }
    } catch (RuntimeException e) {
    }
  }

  /**
   * Builds cells of palette row row for modules first..last. last -1 means up to the last module
   * and -2 builds nothing, which only allocates the row (or copies into it, see copyRow). copyRow
   * >= 0 takes each cell that row copyRow already holds instead of building it, and with last -2
   * fills the empty cells of the whole row from row copyRow. release frees the source after.
   */
  public void setFrame(int row, int first, int last, int copyRow, boolean release) {
    buildRow(row, row, first, last, copyRow, release);
  }

  /** As setFrame(row, first, last, copyRow, release), coloured with palette row palette. */
  public void setFrame(int row, int palette, int first, int last, int copyRow, boolean release) {
    buildRow(row, palette, first, last, copyRow, release);
  }

  private void buildRow(int row, int palette, int first, int last, int copyRow, boolean release) {
    if (row < 0) {
      return;
    }
    growCells(row);
    if (last == -2) {
      if (copyRow >= 0 && copyRow != row) {
        growCells(copyRow);
        for (int m = Math.max(0, first); m < frame; m++) {
          if (cells[row * frame + m] == null) {
            cells[row * frame + m] = cells[copyRow * frame + m];
          }
        }
      }
    } else {
      if (last < 0) {
        last = moduleW.length - 1;
      }
      last = Math.min(last, frame - 1);
      for (int m = Math.max(0, first); m <= last; m++) {
        Image copy = null;
        if (copyRow >= 0 && copyRow * frame + m < cells.length) {
          copy = cells[copyRow * frame + m];
        }
        cells[row * frame + m] = copy != null ? copy : buildImage(m, colour(palette));
      }
    }
    if (release) {
      releaseSource();
    }
  }

  /**
   * Builds the ARGB cache of modules first..last (last -1 means up to the last module) with
   * palette row palette: offsets[m] gets the pixels, argbSizes[2m] and argbSizes[2m + 1] the size.
   */
  public void setFrame(int palette, int first, int last, boolean release) {
    int count = moduleW.length;
    if (offsets == null || offsets.length < count) {
      int[][] grown = new int[count][];
      int[] sizes = new int[count * 2];
      if (offsets != null) {
        System.arraycopy(offsets, 0, grown, 0, offsets.length);
      }
      if (argbSizes != null) {
        System.arraycopy(argbSizes, 0, sizes, 0, Math.min(argbSizes.length, sizes.length));
      }
      offsets = grown;
      argbSizes = sizes;
    }
    if (last < 0) {
      last = count - 1;
    }
    last = Math.min(last, count - 1);
    int c = colour(palette);
    for (int m = Math.max(0, first); m <= last; m++) {
      offsets[m] = buildPixels(m, c);
      argbSizes[m * 2] = moduleW[m];
      argbSizes[m * 2 + 1] = moduleH[m];
    }
    if (release) {
      releaseSource();
    }
  }

  /**
   * Copies cached images from GameCanvas.sprites[source], cells srcFirst.., into cells
   * dstFirst..dstLast. A negative dstLast copies one row of the source (its frame stride).
   */
  public void setFrame(int source, int dstFirst, int dstLast, int srcFirst) {
    Sprite src = GameCanvas.sprites[source];
    if (src == null || src.cells == null || dstFirst < 0) {
      return;
    }
    if (dstLast < 0) {
      dstLast = dstFirst + src.frame - 1;
    }
    if (cells == null || cells.length <= dstLast) {
      Image[] grown = new Image[Math.max(dstLast + 1, Math.max(layer, 1) * frame)];
      if (cells != null) {
        System.arraycopy(cells, 0, grown, 0, cells.length);
      }
      cells = grown;
    }
    for (int i = dstFirst; i <= dstLast; i++) {
      int s = srcFirst + i - dstFirst;
      if (s >= 0 && s < src.cells.length) {
        cells[i] = src.cells[s];
      }
    }
  }

  /**
   * Makes rows 0..rows-1 of every module ready. The row colours come from entry 1 of resource
   * path when that is a PAL1 list, otherwise from this sprite's own palette rows.
   */
  public void buildPaletteRows(String path, int rows) {
    int[] colours = readColours(path, 1);
    for (int r = 0; r < rows; r++) {
      growCells(r);
      int c = colours != null && colours.length > 0 ? colours[r % colours.length] : colour(r);
      for (int m = 0; m < moduleW.length && m < frame; m++) {
        cells[r * frame + m] = buildImage(m, c);
      }
    }
  }

  /**
   * Builds the cell of module module in row row, coloured with colour palette of the PAL1 list in
   * entry entry of resource path (this sprite's own palette row palette when there is none).
   */
  public void buildPaletteCell(String path, int entry, int palette, int row, int module) {
    if (row < 0 || module < 0 || module >= moduleW.length || module >= frame) {
      return;
    }
    int[] colours = readColours(path, entry);
    int c = colours != null && colours.length > 0 ? colours[Math.abs(palette) % colours.length] : colour(palette);
    growCells(row);
    cells[row * frame + module] = buildImage(module, c);
  }

  /** Frees the source (palette rows and pixels); caches and tables stay. */
  public void reset() {
    releaseSource();
  }

  /** Frees everything. Images copied into other sprites stay valid there. */
  public void dispose() {
    releaseSource();
    cells = null;
    offsets = null;
    argbSizes = null;
    frameParts = new int[0][];
    animFrames = new int[0][];
    animTicks = new int[0][];
  }

  private void releaseSource() {
    palettes = null;
    pixels = null;
  }

  /**
   * Draws frame index with its top-left reference at (x + ox, y + oy). flags bit 0 mirrors it
   * horizontally about x, bit 1 vertically about y. palette is the palette row; a row that has
   * no cell falls back to row 0. variant >= 0 picks a block of the variant range.
   */
  public void drawFrame(Graphics g, int index, int x, int y, int flags, int ox, int oy, int palette, int variant) {
    if (index < 0 || index >= frameParts.length) {
      return;
    }
    x += ox;
    y += oy;
    int[] parts = frameParts[index];
    for (int k = 0; k < parts.length; k += 4) {
      int m = parts[k];
      int f = parts[k + 3] ^ flags;
      int dx = parts[k + 1];
      int dy = parts[k + 2];
      int cell = m;
      if (variant >= 0 && variantSize > 0 && m >= variantBase && m < variantBase + variantSize) {
        cell = m + variant * variantSize;
      }
      Image img = cellAt(palette, cell);
      if (img == null && cell != m) {
        img = cellAt(palette, m);
      }
      int w;
      int h;
      if (img != null) {
        w = img.getWidth();
        h = img.getHeight();
      } else if (m < moduleW.length) {
        w = moduleW[m];
        h = moduleH[m];
      } else {
        continue;
      }
      int px = (flags & 1) != 0 ? x - dx - w : x + dx;
      int py = (flags & 2) != 0 ? y - dy - h : y + dy;
      if (img != null) {
        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        if ((f & 3) == 1) {
          transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        } else if ((f & 3) == 2) {
          transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        } else if ((f & 3) == 3) {
          transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        }
        g.drawRegion(img, 0, 0, w, h, transform, px, py, Graphics.TOP | Graphics.LEFT);
      } else if (offsets != null && m < offsets.length && offsets[m] != null) {
        // ARGB cache, drawn unflipped with its own size.
        int aw = argbSizes[m * 2];
        int ah = argbSizes[m * 2 + 1];
        px = (flags & 1) != 0 ? x - dx - aw : x + dx;
        py = (flags & 2) != 0 ? y - dy - ah : y + dy;
        GameCanvas.drawRGBClipped(g, offsets[m], 0, aw, px, py, aw, ah, true);
      }
    }
  }

  /** Draws step step of animation anim as drawFrame draws its frame. */
  public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int ox, int oy, int palette, int variant) {
    if (anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0) {
      return;
    }
    int[] steps = animFrames[anim];
    drawFrame(g, steps[Math.max(0, Math.min(step, steps.length - 1))], x, y, flags, ox, oy, palette, variant);
  }

  /** Draws frame index with its pixel alpha scaled by alpha (0..255), unflipped. */
  public void drawFrameBlended(Graphics g, int index, int x, int y, int palette, int alpha) {
    if (index < 0 || index >= frameParts.length) {
      return;
    }
    int[] parts = frameParts[index];
    for (int k = 0; k < parts.length; k += 4) {
      int m = parts[k];
      int[] src = null;
      int w = 0;
      int h = 0;
      if (offsets != null && m < offsets.length && offsets[m] != null) {
        src = offsets[m];
        w = argbSizes[m * 2];
        h = argbSizes[m * 2 + 1];
      } else {
        Image img = cellAt(palette, m);
        if (img != null) {
          w = img.getWidth();
          h = img.getHeight();
          src = new int[w * h];
          img.getRGB(src, 0, w, 0, 0, w, h);
        }
      }
      if (src == null || w <= 0 || h <= 0) {
        continue;
      }
      int[] out = new int[w * h];
      for (int i = 0; i < out.length; i++) {
        int a = ((src[i] >>> 24) * alpha) / 255;
        out[i] = (a << 24) | (src[i] & 0xFFFFFF);
      }
      GameCanvas.drawRGBClipped(g, out, 0, w, x + parts[k + 1], y + parts[k + 2], w, h, true);
    }
  }

  /** Length of animation anim in ticks; at least 1. */
  public int getFrameCount(int anim) {
    if (anim < 0 || anim >= animTicks.length) {
      return 1;
    }
    int total = 0;
    for (int i = 0; i < animTicks[anim].length; i++) {
      total += animTicks[anim][i];
    }
    return Math.max(1, total);
  }

  /** Step of animation anim shown at tick tick (0 <= tick < getFrameCount(anim)). */
  public int getFrameAt(int anim, int tick) {
    if (anim < 0 || anim >= animTicks.length) {
      return 0;
    }
    int[] ticks = animTicks[anim];
    for (int i = 0; i < ticks.length; i++) {
      tick -= ticks[i];
      if (tick < 0) {
        return i;
      }
    }
    return Math.max(0, ticks.length - 1);
  }

  /** Width of the box around the modules of frame index. */
  public int getFrameWidth(int index) {
    if (index < 0 || index >= frameParts.length) {
      return 0;
    }
    int[] parts = frameParts[index];
    int left = Integer.MAX_VALUE;
    int right = Integer.MIN_VALUE;
    for (int k = 0; k < parts.length; k += 4) {
      int m = parts[k];
      if (m < moduleW.length) {
        left = Math.min(left, parts[k + 1]);
        right = Math.max(right, parts[k + 1] + moduleW[m]);
      }
    }
    return right > left ? right - left : 0;
  }

  public int getModuleWidth(int module) {
    return module >= 0 && module < moduleW.length ? moduleW[module] : 0;
  }

  public int getModuleHeight(int module) {
    return module >= 0 && module < moduleH.length ? moduleH[module] : 0;
  }

  /** Advance of glyph glyph: its frame width plus the font spacing. */
  public int charWidth(int glyph) {
    return getFrameWidth(glyph) + spacing;
  }

  private Image cellAt(int row, int index) {
    if (cells == null || index < 0 || index >= frame) {
      return null;
    }
    Image img = null;
    int i = Math.max(0, row) * frame + index;
    if (i < cells.length) {
      img = cells[i];
    }
    return img != null ? img : cells[index];
  }

  // Makes cells large enough for row row (and for layer rows).
  private void growCells(int row) {
    if (frame <= 0) {
      frame = moduleW.length;
    }
    if (layer <= row) {
      layer = row + 1;
    }
    int size = layer * frame;
    if (cells == null || cells.length < size) {
      Image[] grown = new Image[size];
      if (cells != null) {
        System.arraycopy(cells, 0, grown, 0, cells.length);
      }
      cells = grown;
    }
  }

  private int colour(int row) {
    if (palettes == null || palettes.length == 0) {
      return 0xFFFFFFFF;
    }
    return palettes[Math.abs(row) % palettes.length];
  }

  private Image buildImage(int m, int c) {
    if (m < 0 || m >= moduleW.length || moduleW[m] <= 0 || moduleH[m] <= 0) {
      return null;
    }
    return Image.createRGBImage(buildPixels(m, c), moduleW[m], moduleH[m], true);
  }

  // ARGB pixels of module m in colour c.
  private int[] buildPixels(int m, int c) {
    int w = moduleW[m];
    int h = moduleH[m];
    int[] out = new int[w * h];
    if (pixels != null && pixels[m] != null) {
      byte[] src = pixels[m];
      for (int i = 0; i < out.length; i++) {
        int v = src[i];
        out[i] = v == 1 ? c : v == 2 ? 0xFF000000 : v >= 3 && v <= 4 && ownColours != null && m * 2 + 1 < ownColours.length
            ? ownColours[m * 2 + v - 3] : 0;
      }
    } else if ((c >>> 24) != 0) {
      int border = c | 0xFF000000;
      for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
          out[j * w + i] = i == 0 || j == 0 || i == w - 1 || j == h - 1 ? border : c;
        }
      }
    }
    return out;
  }

  // The PAL1 colour list in entry entry of container path, or null.
  private static int[] readColours(String path, int entry) {
    byte[] d = readEntry(path, entry);
    if (d == null || d.length < 6 || d[0] != 'P' || d[1] != 'A' || d[2] != 'L' || d[3] != '1') {
      return null;
    }
    try {
      int n = u16(d, 4);
      int[] colours = new int[n];
      for (int i = 0; i < n; i++) {
        colours[i] = s32(d, 6 + i * 4);
      }
      return colours;
    } catch (RuntimeException e) {
      return null;
    }
  }

  // Entry index of the container at path (u16 count, count x s32 end offsets, data), or null.
  private static byte[] readEntry(String path, int index) {
    InputStream stream = null;
    try {
      stream = Sprite.class.getResourceAsStream(path);
      if (stream == null) {
        return null;
      }
      DataInputStream in = new DataInputStream(stream);
      int count = in.readUnsignedShort();
      if (index < 0 || index >= count) {
        return null;
      }
      int[] ends = new int[count];
      for (int i = 0; i < count; i++) {
        ends[i] = in.readInt();
      }
      int start = index > 0 ? ends[index - 1] : 0;
      byte[] out = new byte[ends[index] - start];
      int skipped = 0;
      while (skipped < start) {
        int s = (int) in.skip(start - skipped);
        if (s <= 0) {
          in.readByte();
          s = 1;
        }
        skipped += s;
      }
      in.readFully(out);
      return out;
    } catch (Exception e) {
      return null;
    } finally {
      try {
        if (stream != null) {
          stream.close();
        }
      } catch (Exception ignored) {
      }
    }
  }

  private static int u16(byte[] d, int p) {
    return ((d[p] & 255) << 8) | (d[p + 1] & 255);
  }

  private static int s16(byte[] d, int p) {
    return (short) u16(d, p);
  }

  private static int s32(byte[] d, int p) {
    return (d[p] << 24) | ((d[p + 1] & 255) << 16) | ((d[p + 2] & 255) << 8) | (d[p + 3] & 255);
  }
}
