import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every object on the court (players, ball, hoops, markers, effects), plus the static
 * random, distance and screen-projection helpers. Positions are 8.8 fixed point.
 */
public class MathUtil {
  static final Random rng = new Random();
  static int selectedIndex = -1;

  int spriteIndex;
  int anim;
  int frame;
  int posX;
  int posY;
  int posZ;
  int velX;
  int velY;
  int depth;
  int facing;
  int id;
  int group;
  int[] range = { -16, 16 };
  int[] bounds = { -1024, -1024, 1024, 1024 };
  int drawDelay;
  boolean highlight;
  boolean controllable = true;
  /** Animation to switch to once a playOnce animation ends, or -1. */
  int nextAnim = -1;

  public MathUtil(int spriteIndex, int anim) {
    this.spriteIndex = spriteIndex;
    this.anim = anim;
  }

  /** Starts animation anim from its first tick; facing 0 draws unmirrored, 1 mirrored. */
  public void setAnimation(int anim, int facing) {
    this.anim = anim;
    this.facing = facing;
    frame = 0;
    nextAnim = -1;
  }

  /** Plays anim once, then loops then. arg is unused (always -1). */
  public void playOnce(int anim, int then, int arg) {
    setAnimation(anim, facing);
    nextAnim = then;
  }

  Sprite sheet() {
    Sprite[] sheets = GameCanvas.sprites;
    if (sheets == null || spriteIndex < 0 || spriteIndex >= sheets.length) {
      return null;
    }
    return sheets[spriteIndex];
  }

  int palette() {
    return 0;
  }

  int variant() {
    return -1;
  }

  /**
   * Draws the current animation tick at the projected position, lifted by posZ (negative is up),
   * and moves to the next tick when advance is set.
   */
  public void draw(Graphics g, boolean advance) {
    Sprite s = sheet();
    if (s != null && anim >= 0) {
      int len = s.getFrameCount(anim);
      if (frame >= len) {
        frame %= len;
      }
      int x = toScreenX(posX);
      int y = toScreenY(posY) + (posZ >> 8);
      highlight = x + range[1] >= 0 && x + range[0] < 320;
      s.drawAnimFrame(g, anim, s.getFrameAt(anim, frame), x, y, facing & 1, 0, 0, palette(), variant());
      if (advance) {
        frame++;
        if (frame >= len) {
          if (nextAnim >= 0) {
            anim = nextAnim;
            nextAnim = -1;
          }
          frame = 0;
        }
      }
    } else if (advance) {
      frame = (frame + 1) & 255;
    }
  }

  /**
   * Instant replay: writes what draw() shows into ring entry i (x, y and height in 1/16 px, the
   * animation, the frame with the facing above it), for a frame GameCanvas records.
   */
  void record(short[] ring, int i) {
    ring[i] = (short) (posX >> 4);
    ring[i + 1] = (short) (posY >> 4);
    ring[i + 2] = (short) (posZ >> 4);
    ring[i + 3] = (short) anim;
    ring[i + 4] = (short) ((frame & 255) | facing << 8);
  }

  /** Instant replay: takes on the look of ring entry i; returns what it had, for restore(). */
  int[] replayed(short[] ring, int i) {
    int[] live = { posX, posY, posZ, anim, frame, facing, nextAnim };
    posX = ring[i] << 4;
    posY = ring[i + 1] << 4;
    posZ = ring[i + 2] << 4;
    anim = ring[i + 3];
    frame = ring[i + 4] & 255;
    facing = ring[i + 4] >> 8;
    return live;
  }

  void restore(int[] live) {
    posX = live[0];
    posY = live[1];
    posZ = live[2];
    anim = live[3];
    frame = live[4];
    facing = live[5];
    nextAnim = live[6];
  }

  /**
   * Index (0..9) of the nearest player on court of the given side, skipping exclude. variant
   * prefers players that are not frozen (state -1).
   */
  public int nearestPlayer(boolean teamA, int exclude, boolean variant) {
    Actor[] actors = GameCanvas.actors;
    int first = teamA ? 0 : 5;
    int best = first;
    int bestDist = Integer.MAX_VALUE;
    if (actors == null) {
      return best;
    }
    for (int i = first; i < first + 5; i++) {
      if (i == exclude || actors[i] == null || actors[i].posX < -64000) {
        continue;
      }
      int d = distanceSq(posX, posY, actors[i].posX, actors[i].posY);
      if (variant && actors[i].state == -1) {
        d += 1 << 20;
      }
      if (d < bestDist) {
        bestDist = d;
        best = i;
      }
    }
    return best;
  }

  public void sendEvent(int command, int delay) {
    GameCanvas.scheduleCommand(id, command, delay);
  }

  public boolean isVisible() {
    int x = toScreenX(posX);
    int y = toScreenY(posY);
    return x + range[1] >= 0 && x + range[0] < 320 && y >= 0 && y < 240;
  }

  /** Uniform in [lo, hi); lo when hi <= lo. */
  public static int randomInt(int lo, int hi) {
    if (hi <= lo) {
      return lo;
    }
    return lo + (rng.nextInt() >>> 1) % (hi - lo);
  }

  /** Squared distance in whole pixels (coordinates are 8.8). */
  public static int distanceSq(int x1, int y1, int x2, int y2) {
    int dx = (x2 - x1) >> 8;
    int dy = (y2 - y1) >> 8;
    return dx * dx + dy * dy;
  }

  /** Distance in whole pixels, approximated (max + min/2). */
  static int pixelDistance(int x1, int y1, int x2, int y2) {
    int dx = Math.abs(x2 - x1) >> 8;
    int dy = Math.abs(y2 - y1) >> 8;
    return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
  }

  public static int toScreenX(int wx) {
    return (wx >> 8) - GameCanvas.cameraX;
  }

  public static int toScreenY(int wy) {
    return (wy >> 8) - GameCanvas.cameraY;
  }
}
