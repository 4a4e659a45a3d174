import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// J2ME Canvas implementation.
public final class GameCanvas extends Canvas
  implements Runnable {

  static final int GAME_W = 320, GAME_H = 213; // Default screen size (px)

  public static final int[] defaultCounts =
  { 2, 2, 2, 2, 2, 2 };

  public static final int[] cellOffsets;

  public static int screenState;
  public static int shakeTimer;
  static int flashStep;

  private static void paintScene() {
    setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);

    if (gameMode == 32) {
      return;
    }
    boolean bStriped = (screenState == 5 && !confirmStage && shakeTimer != 4) || screenState == 41;

    if (effectsB [43] != null) {
      if (effectsB [43].actorTransform == 8) {
        int tt = findCommandIndex (2);

        if (tt != -1) {
          effectsB [43].queueEffect (7, 8, -1);
        }
        else if (counters [0] + 10 < counters [19]) {
          effectsB [43].queueEffect (9,
            8, -1);
        }
      }

      if (effectsB [44].actorTransform == 8) {
        if (counters [0] - 10 > counters [19]) {
          effectsB [44].queueEffect (9,
            8, -1);
        }
      }
    }

    // Paint every effect in the pool; from index 12 on, a non-zero delay postpones the paint.
    for (int i = 0; i <= 44; i++) {
      if (effectsB [i] == null)
        continue;

      if (i < 12)
        effectsB [i].drawStripes(screenGraphics, bStriped);
      else {
        if (effectsB[i].levelBase == 0) {
          effectsB[i].drawStripes(screenGraphics, bStriped);
        } else {
          effectsB[i].levelBase--;
        }
      }
    }

    if (gameMode == 8) {
      for (int i = 0; i < effectsC.length; i++) {
        effectsC[i].selected = false;
        effectsC[i].drawStripes(screenGraphics, bStriped);
      }
    }

    if (gameMode == 16 || gameMode == 64) {
      if (gameMode == 16 && actors [0].hintText != 113)
        drawSpriteFrame (27, 12, tickCount, 376 - cameraY, anchorY [Actor.bgOffset] - scrollLimit, 0, 0);

      for (int i = 0; i < 4; i++) {
        effectsB [i + 45].posX = anchorPoints[i << 1];
        effectsB [i + 45].barFull = anchorPoints[(i << 1) + 1];
        effectsB [i + 45].drawStripes(screenGraphics, bStriped);
      }
    } else if (screenState == 41) {
      setClipRect(screenGraphics, 0, 0, GAME_W, GAME_H);

      for (int i = 0; i < 8; i++) {
        int tIdx = findChild (14, i + 0);
        tIdx += 4;
        int offsetX = readBESignedShort (layoutData, tIdx);
        tIdx += 2;
        int offsetY = readBESignedShort (layoutData, tIdx);

        // Addition binds tighter than the shift, so this stores (offsetX + cameraY) << 8 with 8
        // fractional bits. For example, 10 + 5 gives 3840.
        effectsB [i + 45].posX = offsetX + cameraY << 8;
        effectsB [i + 45].barFull = offsetY + scrollLimit << 8;

        effectsB [i + 45].drawStripes (screenGraphics, bStriped);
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
            drawPixels(backdrop, 0, 0, i * 20, GAME_W, 20, 160);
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
     int frame = (int)(frameIdx % (long)sprites[rsiIndex].frameCount(listIdx));

     frame = sprites[rsiIndex].findFrame(listIdx, frame);

     sprites[rsiIndex].drawImageCommand(screenGraphics, listIdx,
       frame, x, y, styleType, 0, 0,
       priority, -1);
  }

  // Sorts the draw order by the vertical position of actors, effects and cursor.
  private static void sortOrder() {
    int i;
    for (i = 0; i < drawOrder.length; i++) {
      drawOrder[i] = i;

      // Slots 0 to 9 take their key from actors, 10 and 11 from effectsA, and every later slot
      // from cursor.
      sortKeys [i]=(i<10)?actors [i].barFull:(i<12)?effectsA [i-10].barFull:cursor.barFull;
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

  public static int[] drawOrder;
  public static int[] sortKeys;
  static Actor actors[];
  static MathUtil effectsA[];
  static MathUtil effectsB[];

  static Overlay cursor;

  static MathUtil effectsC[];

  static int currentPromo;

  static int moveTimer;

  static int hitTimer;
  static short counters[];

  // Stores a command in the first free slot of the queue (type, argument, delay).
  public static void scheduleCommand(int type, int delay, int priority) {

    int i = effectCount * 3;
    // A slot is free when its third byte is 0 or less. effectCount advances past busy slots, so
    // later calls in the same tick start from there.
    while((int) commandQueue[ i + 2] > 0) {
      effectCount++;
      i += 3;
    }

    commandQueue[ i + 0] = (byte)type;
    commandQueue[ i + 1] = (byte)delay;
    commandQueue[ i + 2] = (byte)priority;
  }

  private static void updateEffects() {

    for (int i = 0; i < 15; i++) {
      int tIdx = i * 3;

      // The third byte counts down and the command fires at 1. It is cleared before dispatch, so a
      // command scheduled during the dispatch can reuse this slot.
      if ((int) commandQueue[ tIdx + 2] == 1 ) {
        commandQueue[ tIdx + 2] = 0;
        dispatchCommand((int)commandQueue[ tIdx + 0], (int)commandQueue[ tIdx + 1]);
      } else
      if ((int) commandQueue[ tIdx + 2] > 1 && cameraLocked == false ) {
        commandQueue[ tIdx + 2]--;
      }

    }

    // This lets the next scheduleCommand scan from slot 0 again.
    effectCount = 0;

  }

  static byte commandQueue[];
  static int effectCount;
  static byte layoutData[];
  static int cameraY;
  static int scrollLimit;
  static final int anchorY[];
  static final int anchorPoints[];
  static int[] backdrop;
  public static boolean cameraLocked;
  static int gameMode;
  static int animTick;
  public static boolean confirmStage;
  public static Sprite sprites[];
  public static Graphics screenGraphics;
  public static long startTime;
  public static long tickCount;
}
