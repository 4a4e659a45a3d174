import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static. Positions are fixed point with 8 fractional bits: ">> 8" gives pixels,
 * and the field mirrors about x = 65536.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static final int[] defaultCounts = new int[]{2, 2, 2, 2, 2, 2};
   public static final int[] flags;
   public static final int[] cellOffsets;
   public static long startTime;
   public static int cursorY;
   public static int scrollX;
   public static int scrollY;
   public static int pendingPressed;
   static int columnCount;
   static int mapHeight;
   static byte[] dataBytes;
   static int scrollLimit;
   static int cameraY;
   static int offsetX;
   static int menuCursor;
   static Actor[] actors;
   static MathUtil[] effectsB;
   static Overlay cursor;
   static int layoutMode;
   static int levelCount;
   static int[] indexArray;
   static short[] counters;
   public static int difficulty;
   static final int[] frameCoords;
   static int gameMode;
   public static short[] savedCameras;
   public static boolean recordingCamera;
   public static int resultScore;
   public static boolean cameraLocked;
   public static int lastCursor;
   public static int activeEntity;
   public static long lastClock;
   public static boolean barsEnabled;
   public static boolean crossedHalf;
   public static boolean alarmActive;
   public static int alarmTimer;
   public static int defaultSlot;
   public static int holdTicks;
   public static int focusIndex;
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
   public static boolean cachedFlag;
   public static int borderMode;
   static boolean edgeMargin;
   static int cursorHoverX;
   static int cursorHoverY;
   static int cursorHoverIndex;
   static int lastCursorX;
   static int lastCursorY;
   public static short viewTop;
   public static short viewHeight;
   static short viewRows;
   public static boolean drawingDialog;
   public static Image primaryTiles;
   public static Image secondaryTiles;
   public static int spriteCols;
   public static int maskCols;
   static int bufferHeight;
   public static Graphics backGraphics;

   /**
    * Called once per frame. Returns -1 when nothing fires; otherwise returns an event code 0 to 3
    * and sets defaultSlot to the actor concerned. lastClock is brought up to startTime on every
    * path, so the next frame measures only its own elapsed time.
    */
   private static int pollEvent() {
      elapsedMs = 0L;
      if (barsEnabled) {
         elapsedMs = startTime - lastClock;
         // Read before the deadline is reduced, so a change in the seconds value below marks
         // exactly one whole-second boundary. The alarm counts down on those boundaries.
         int prevSeconds = getTimeUnit(1);
         deadlineMillis -= elapsedMs;
         int tickedSecond = 0;
         // Game modes 1, 2 and 4 end the page when the deadline expires. Mode 8 instead stops the
         // clock below.
         if (deadlineMillis <= 0L && (gameMode & 7) != 0) {
            if (!cursor.holds(36)) {
               nextPage();
            }

            deadlineMillis = 0L;
            lastClock = startTime;
            return -1;
         }

         if (deadlineMillis <= 0L && gameMode == 8) {
            deadlineMillis = 0L;
            barsEnabled = false;
            focusIndex = 10;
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
               if (cursor.hasSelection()) {
                  crossedHalf = actors[cursor.selected].facingLeft ? actors[cursor.selected].posX > 65536 : actors[cursor.selected].posX < 65536;
               }
            } else if (ruleFlags[3] == 0 && cursor.hasSelection() && (actors[cursor.selected].facingLeft ? actors[cursor.selected].posX < 63488 : actors[cursor.selected].posX > 67584)) {
               defaultSlot = cursor.selected;
               return 3;
            }

            if (alarmActive) {
               if (tickedSecond != 0) {
                  --alarmTimer;
               }

               if (alarmTimer <= 0) {
                  if (ruleFlags[2] != 1 && !cursor.holds(4)) {
                     alarmTimer = 0;
                     defaultSlot = cursor.selected;
                     return 2;
                  }

                  alarmTimer = 0;
               } else if (alarmTimer <= 16 && !crossedHalf && cursor.hasSelection() && ruleFlags[1] == 0) {
                  defaultSlot = cursor.selected;
                  return 1;
               }

               // Only reached while the alarm runs. The first actor with a negative cooldown wins,
               // so lower slots take priority.
               for(int slot = 0; slot < 10; ++slot) {
                  if (actors[slot].cooldown < 0L) {
                     defaultSlot = slot;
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

   public static void nextPage() {
      if (difficulty >= 3 && counters[0] != counters[19]) {
         dispatchCommand(0, 27);
      } else {
         cursor.setCommand(32, 1);
      }

   }

   /**
    * Rebuilds the per-zone and per-region tallies from scratch on each call, split by side. It
    * then retunes the formation group from where the cursor is.
    */
   private static void updateFormation() {
      // 33 zones (0 to 32 from classifyPosition) and 13 regions (getFrameHeight results), each
      // counted separately for side 0 and side 1.
      zoneCounts = new byte[33][2];
      regionCounts = new byte[13][2];

      for(int slot = 0; slot <= 9; ++slot) {
         if (gameMode == 2 || gameMode == 1 || gameMode == 4 || gameMode == 16 && (slot == 0 || slot == 5) || (gameMode == 8 || gameMode == 64) && slot == 0 || gameMode == 32 && (slot == 0 || slot == 1 || slot == 5 || slot == 6)) {
            actors[slot].homeSlot = classifyPosition(actors[slot].posX, actors[slot].posY);
            zoneCounts[actors[slot].homeSlot][actors[slot].onLeft ? 0 : 1]++;
         }
      }

      for(int cell = 0; cell <= 31; ++cell) {
         if (slotOccupants[cell] != -1) {
            // regionCounts has 13 rows, so getFrameHeight must return less than 13 for every
            // occupied cell.
            regionCounts[getFrameHeight(cell)][slotOccupants[cell] <= 4 ? 0 : 1]++;
         }
      }

      int side;
      // Bit 4 of the controlling side's flags suppresses the automatic regroup below.
      if (((side = (actors[0].statusFlags & 0x7fff0000) != 0 ? homeFlags : awayFlags) & 4) == 0 && barsEnabled) {
         int position;
         // Right-half zones fold onto their left-half mirror. The centre strip 32 falls through to
         // group 0.
         if ((position = classifyPosition(cursor.x, cursor.y)) >= 16 && position <= 31) {
            position -= 16;
         }

         // The group is the low base-3 digit of the formation index. Dividing by 3 and multiplying
         // by 3 keeps the rest, so 7 with group 2 becomes 8. The early returns skip applyLayout
         // when the group is unchanged.
         int group = position != 6 && position != 7 && position != 0 && position != 3 ? (position != 2 && position != 5 && position != 14 && position != 15 ? 0 : 2) : 1;
         if ((actors[0].statusFlags & 0x7fff0000) != 0) {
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
   public static int getFrameHeight(int index) {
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
               if ((actors[slot].statusFlags & 0xffff) != 0) {
                  int offset = actors[slot].facingLeft ? 16 : 0;
                  // Indexes above 31 wrap back into the 32 side zones; zone 32 is never produced
                  // here.
                  if ((index = formationSlots[60 + actors[slot].column] + offset) > 31) {
                     index -= 32;
                  }
               } else {
                  int offset = actors[slot].facingLeft ? 0 : 16;
                  index = formationSlots[15 + actors[slot].column] + offset;
               }

               // slotCoords stores x and y pairs, so zone n's coordinates sit at 2n and 2n+1.
               actors[slot].targetX = slotCoords[index << 1];
               actors[slot].targetY = slotCoords[(index << 1) + 1];
            }

            for(int slot = 0; slot < 10; ++slot) {
               effectsB[slot + 15].posX = actors[slot].facingLeft ? 131072 - frameCoords[slot % 5 << 1] : frameCoords[slot % 5 << 1];
            }

            // The shift binds after the subtraction, so this is 130 pixels in from the map's right
            // edge in fixed point. 33280 is 130 << 8, the same distance from the left edge.
            effectsB[43].posX = actors[0].facingLeft ? columnCount * 16 - 130 << 8 : 33280;
            effectsB[43].direction = actors[0].facingLeft ? 0 : 1;
            effectsB[44].posX = actors[0].facingLeft ? 33280 : columnCount * 16 - 130 << 8;
            effectsB[44].direction = actors[0].facingLeft ? 1 : 0;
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

      if (actors[slot].slotIndex != -1) {
         slotOccupants[actors[slot].slotIndex] = -1;
      }

      slotOccupants[actors[slot].homeSlot] = -1;
      slotOccupants[targetSlot] = (byte)slot;
      actors[slot].slotIndex = targetSlot;
   }

   private static void arrangeUnits(int mode) {
      int spare = 0;
      if (mode == 0) {
         int formation = (actors[0].statusFlags & 0xffff) != 0 ? formationA : formationB;

         for(int slot = 0; slot < 10; ++slot) {
            if ((actors[slot].statusFlags & 0xffff) != 0 && actors[slot].statusFlags != 2) {
               int offset = actors[slot].facingLeft ? 16 : 0;
               int index = formationSlots[formation * 5 + actors[slot].column] + offset;
               actors[slot].slotIndex = index;
               slotOccupants[index] = (byte)slot;
               moveUnit(slot, -10, 10, -5, 5);
            } else {
               actors[slot].slotIndex = -1;
            }
         }
      } else if (mode == 1) {
         int formation = formationA;
         int offset = actors[activeEntity].facingLeft ? 16 : 0;
         int home = actors[activeEntity].homeSlot;
         int activeIndex = formationSlots[formation * 5 + actors[activeEntity].column] + offset;
         slotOccupants[home] = (byte)activeEntity;

         int index;
         for(int slot = 0; slot <= 4; ++slot) {
            if ((actors[slot].statusFlags & 0xffff) != 0 && slot != activeEntity) {
               // A teammate whose formation zone collides with the active actor's home zone takes
               // the active actor's formation zone instead, which swaps the two.
               if ((index = formationSlots[formation * 5 + actors[slot].column] + offset) != home) {
                  actors[slot].slotIndex = index;
               } else {
                  index = activeIndex;
               }

               slotOccupants[index] = (byte)slot;
               moveUnit(slot, -10, 10, -5, 5);
            }
         }
      } else if (mode == 12) {
         for(int slot = 0; slot < 10; ++slot) {
            if ((actors[slot].statusFlags & 0xffff) != 0) {
               int offset = actors[slot].facingLeft ? 16 : 0;
               int index;
               if ((index = formationSlots[mode * 5 + actors[slot].column] + offset) > 31) {
                  index -= 32;
               }

               actors[slot].slotIndex = index;
               slotOccupants[index] = (byte)slot;
               moveUnit(slot, -10, 10, -5, 5);
            } else {
               actors[slot].slotIndex = -1;
            }
         }
      }

   }

   private static void placeUnits(int mode) {
      int spare = 0;
      if (mode == 100) {
         for(int slot = 0; slot < 10; ++slot) {
            if ((actors[slot].statusFlags & 0x7fff0000) != 0) {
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
         int formation = (actors[0].statusFlags & 0x7fff0000) != 0 ? formationIndexA : formationIndexB;

         for(int slot = 0; slot < 10; ++slot) {
            if ((actors[slot].statusFlags & 0x7fff0000) != 0) {
               int offset = actors[slot].facingLeft ? 0 : 16;
               int index;
               // Any index beyond 32 is clamped to the centre zone.
               if ((index = formationSlots[formation * 5 + actors[slot].column] + offset) > 32) {
                  index = 32;
               }

               actors[slot].slotIndex = index;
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
      int dir = actors[actor].facingLeft ? 1 : -1;
      actors[actor].snapped = false;
      // The spans are shifted into fixed point.
      int spanX = MathUtil.toFixed(x0, x1) << 8;
      int spanY = MathUtil.toFixed(y0, y1) << 8;
      if (actors[actor].leaderSlot != -1) {
         actors[actor].targetX = actors[actors[actor].leaderSlot].posX - dir * spanX;
         actors[actor].targetY = actors[actors[actor].leaderSlot].posY + spanY;
      } else if (actors[actor].slotIndex != -1) {
         actors[actor].targetX = spanX * dir + slotCoords[actors[actor].slotIndex << 1];
         actors[actor].targetY = spanY + slotCoords[(actors[actor].slotIndex << 1) + 1];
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
   public static int countVisible(int slot, boolean preferLast) {
      if (Actor.lockedTarget >= 0 && actors[Actor.lockedTarget].onLeft == actors[slot].onLeft) {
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
         int start = actors[slot].onLeft ? 0 : 5;
         int end = actors[slot].onLeft ? 4 : 9;
         int[] distances = new int[5];
         int[] ranks = new int[5];

         int other;
         for(other = start; other <= end; ++other) {
            distances[actors[slot].onLeft ? other : other - 5] = MathUtil.distance(actors[slot].posX, actors[slot].posY, actors[other].posX, actors[other].posY);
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
               if (!differs(actors[slot].facingLeft, actors[slot].posX > 65536) || !differs(actors[slot].facingLeft, actors[k].posX >= actors[slot].posX)) {
                  if (differs(actors[slot].facingLeft, actors[slot].posX < 65536) && differs(actors[k].facingLeft, actors[k].posX > 65536)) {
                     ++counted;
                  } else if ((score = actors[k].scoreAgainst(ranks[actors[slot].onLeft ? k : k - 5])) > bestValue) {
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
      // borderMode counts the remaining shake frames. Each frame flips both offsets between -2 and
      // 2.
      if (borderMode-- > 0) {
         offsetX = offsetX >= 0 ? -2 : 2;
         menuCursor = menuCursor >= 0 ? -2 : 2;
      } else {
         menuCursor = 0;
         offsetX = 0;
      }

   }

   /**
    * The horizontal dead zone lies leftLimit to rightLimit pixels right of scrollLimit. The
    * vertical one lies 120 to 173 pixels below cameraY. Without snap, the view eases toward the
    * focus by its speed (plus 4 horizontally) per frame.
    */
   public static void updateCamera(boolean snap) {
      if (!cameraLocked) {
         boolean leftFacing = actors[0].facingLeft;
         int focusX = cursor.x >> 8;
         int focusY = cursor.y >> 8;
         int focusDX = cursor.prevX >> 8;
         int focusDY = 0;
         if (gameMode == 8) {
            focusX = actors[0].posX >> 8;
            focusY = actors[0].posY >> 8;
            focusDX = actors[0].prevX >> 8;
            focusDY = actors[0].prevY >> 8;
         } else {
            boolean flag;
            if (cursor.hasSelection()) {
               focusX = actors[cursor.selected].posX >> 8;
               focusY = actors[cursor.selected].posY >> 8;
               focusDX = actors[cursor.selected].prevX >> 8;
               focusDY = actors[cursor.selected].prevY >> 8;
               if (actors[cursor.selected].kind != 25 && actors[cursor.selected].kind != 10) {
                  flag = true;
                  edgeMargin = flag;
               } else {
                  edgeMargin = false;
                  focusDX = focusDX < 0 ? -4 : 4;
               }
            } else if (cursor.holds(12320)) {
               edgeMargin = false;
               focusDX = focusDX < 0 ? -4 : 4;
            } else {
               flag = true;
               edgeMargin = flag;
            }
         }

         int startScroll = scrollLimit;
         int leftLimit;
         int rightLimit;
         if (leftFacing) {
            leftLimit = gameMode == 8 ? 10 : (cachedFlag ? 30 : 285);
            rightLimit = cachedFlag ? 35 : 290;
         } else {
            leftLimit = cachedFlag ? 30 : 285;
            rightLimit = cachedFlag ? 35 : 290;
         }

         // A stationary focus still yields a step of 4, so the camera keeps closing the gap.
         int stepAbs = focusDX < 0 ? -focusDX : (focusDX == 0 ? 4 : focusDX);
         int newScroll;
         int minClamp;
         // Example: scrollLimit 100, focus at 300 and leftLimit 285 aim at 15. The gap of 85
         // exceeds 8, so with step 4 the view moves to 92 this frame.
         if (scrollLimit > focusX - leftLimit) {
            if (!snap && scrollLimit - (focusX - leftLimit) > stepAbs + 4) {
               newScroll = scrollLimit - stepAbs;
               minClamp = 4;
            } else {
               newScroll = focusX;
               minClamp = leftLimit;
            }

            scrollLimit = newScroll - minClamp;
         } else if (scrollLimit < focusX - rightLimit) {
            if (!snap && focusX - rightLimit - scrollLimit > stepAbs + 4) {
               scrollLimit += stepAbs + 4;
            } else {
               scrollLimit = focusX - rightLimit;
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
         // cursorHoverX serves as the maximum scroll here.
         if (scrollLimit < 0) {
            scrollLimit = 0;
         } else if (scrollLimit > cursorHoverX) {
            scrollLimit = cursorHoverX;
         }

         // With edgeMargin the view stays 10 pixels clear of either end. It eases back by 4 per
         // frame unless snapping.
         if (scrollLimit < 10 && edgeMargin) {
            scrollLimit = snap ? 10 : startScroll + 4;
            if (scrollLimit > 10) {
               scrollLimit = 10;
            }
         } else if (scrollLimit > cursorHoverX - 10 && edgeMargin) {
            if (snap) {
               newScroll = cursorHoverX;
               clampedY = 10;
            } else {
               newScroll = startScroll;
               clampedY = 4;
            }

            scrollLimit = newScroll - clampedY;
            if (scrollLimit < cursorHoverX - 10) {
               scrollLimit = cursorHoverX - 10;
            }
         }

         if (cameraY < 0) {
            cameraY = 0;
         } else if (cameraY > mapHeight * 16 - 213 && mapHeight * 16 >= 213) {
            cameraY = mapHeight * 16 - 213;
         }

         // Records one x and y pair per resultScore index. The locked branch replays the pair
         // stored at lastCursor.
         if (recordingCamera) {
            savedCameras[resultScore << 1] = (short)scrollLimit;
            savedCameras[(resultScore << 1) + 1] = (short)cameraY;
         }

      } else {
         scrollLimit = savedCameras[lastCursor << 1];
         cameraY = savedCameras[(lastCursor << 1) + 1];
      }
   }

   // Keeps the 336-pixel-wide wrap-around tile buffer in step with the camera, then copies the visible part to the screen.
   private static void setBandOffsets(int x, int y) {
      int cellX;
      int cellXEnd = (cellX = x >> 4) + 20;
      int cellY;
      int cellYEnd = (cellY = y >> 4) + viewRows;
      // Cells are 16-pixel tiles. If the view moved by at most 21 columns and viewHeight / 16 + 1
      // rows, only newly exposed columns and rows are drawn. Otherwise, or after a dialog, the
      // whole view is redrawn.
      if (!drawingDialog && (cursorHoverY > cellX ? cursorHoverY - cellX : cellX - cursorHoverY) <= 21 && (cursorHoverIndex > cellY ? cursorHoverIndex - cellY : cellY - cursorHoverIndex) <= viewHeight / 16 + 1) {
         if (cursorHoverY != cellX) {
            int from;
            int to;
            // Scrolling right draws from just past the old last column to the new last one.
            // Scrolling left draws from the new first column up to just before the old first.
            if (cursorHoverY < cellX) {
               from = lastCursorX + 1;
               to = cellXEnd;
            } else {
               from = cellX;
               to = cursorHoverY - 1;
            }

            int endX = to;
            drawTiles(from, cellY, endX, cellYEnd);
            cursorHoverY = cellX;
            lastCursorX = cellXEnd;
         }

         if (cursorHoverIndex != cellY) {
            int from;
            int to;
            if (cursorHoverIndex < cellY) {
               from = lastCursorY + 1;
               to = cellYEnd;
            } else {
               from = cellY;
               to = cursorHoverIndex - 1;
            }

            int endY = to;
            drawTiles(cellX, from, cellXEnd, endY);
            cursorHoverIndex = cellY;
            lastCursorY = cellYEnd;
         }
      } else {
         drawingDialog = false;
         cursorHoverY = cellX;
         cursorHoverIndex = cellY;
         lastCursorX = cellXEnd;
         lastCursorY = cellYEnd;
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
            clipAndDrawImage(left, top, 320, viewHeight - bottom, 0, viewTop);
            sx = left;
            sy = 0;
            w = 320;
            h = bottom;
            dstX = 0;
            dstY = viewTop + viewHeight - bottom;
         }
      } else if (bottom > top) {
         clipAndDrawImage(left, top, 320 - right, viewHeight, 0, viewTop);
         sx = 0;
         sy = top;
         w = right;
         h = viewHeight;
         dstX = 320 - right;
         dstY = viewTop;
      } else {
         clipAndDrawImage(left, top, 320 - right, viewHeight - bottom, 0, viewTop);
         clipAndDrawImage(left, 0, 320 - right, bottom, 0, viewTop + viewHeight - bottom);
         clipAndDrawImage(0, top, right, viewHeight - bottom, 320 - right, viewTop);
         sx = 0;
         sy = 0;
         w = right;
         h = bottom;
         dstX = 320 - right;
         dstY = viewTop + viewHeight - bottom;
      }

      clipAndDrawImage(sx, sy, w, h, dstX, dstY);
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
               int tile = dataBytes[idx + 1] & 255 | (dataBytes[idx] & 15) << 8;
               int flipX = dataBytes[idx] & 128;
               int flipY = dataBytes[idx] & 64;
               int usePrimary = (dataBytes[idx] & 32) == 0 ? 1 : 0;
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
}
