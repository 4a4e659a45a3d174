import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static final int[] defaultCounts = new int[]{2, 2, 2, 2, 2, 2};
   public static final int[] flags;
   public static final int[] cellOffsets;
   public static Graphics screenGraphics;
   public static int screenState;
   public static long tickCount;
   public static Sprite[] sprites;
   public static int bankIndex;
   public static int bankSlot;
   static int stage;
   public static boolean flipped;
   static int boxY;
   static String message;
   static boolean optionFlag;
   static String currentResource;
   static String statusText;
   static boolean soundDisabled;
   static int hoverIndex;
   static int cooldownTicks;
   static short[] counters;
   static int helpIndex;
   static int gameMode;
   public static boolean useShadow;
   public static String[] strings;
   static int scrollY;
   static int scrollCount;
   static short[] pageOffsets;
   static byte[] scriptData;
   static int command;
   static int menuSelection;
   static int menuCount;
   static int lastAction;
   static boolean drawingHidden;
   static int originX;
   static int colorOverride;
   static int colorOverride2;
   static int drawX;
   static int drawY;
   static boolean hoverActive;

   /**
    * Draws the current help page: a marker and wrapped text for each line, then a page counter;
    * navigation keys wrap across the pages.
    */
   private static void showPageMenu() {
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
         } else if (isKeyPressed(4100)) {
            // Adding totalPages before % keeps the result non-negative, because Java's % of -1 is
            // -1.
            menuSelection = (menuSelection - 1 + totalPages) % totalPages;
         }
      }
   }

   private static void showIntro() {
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
            // advances, and showIntro keeps drawing the same string at 106.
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

      setClipRect(screenGraphics, 0, 0, 320, 213);
   }

   private static void loadLevelStrings() {
      // Resource layout: an unsigned short size, 49 unsigned-short node offsets (98 bytes), then
      // the script bytes.
      pageOffsets = new short[49];

      try {
         DataInputStream stream = openResource(strings[52]);
         int fileSize = stream.readUnsignedShort();
         // The size counts the offset table plus the script bytes, but not its own two bytes.
         scriptData = new byte[fileSize - 98];

         for (int i = 0; i < 49; i++) {
            // The short cast makes any offset above 32767 negative.
            pageOffsets[i] = (short)stream.readUnsignedShort();
         }

         stream.read(scriptData, 0, fileSize - 98);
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
         drawingHidden = false;
         lastAction++;
         menuCount = scriptData[cur] + 1;
      }

      int idx = findChild(node, 0);
      // findChild returns the position just after the header, so the byte before it is the entry
      // count.
      byte count = scriptData[idx - 1];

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
      byte maxNodes = scriptData[cur++];
      if (idx >= 0 && idx < maxNodes) {
         int offset = 0;

         // each entry starts with its own length, so skip the earlier ones
         for (; offset++ < idx; cur++) {
            cur = cur + scriptData[cur];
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
      int nextIdx = scriptData[idx] + idx + 1;
      idx++;
      byte commandType = scriptData[idx++];
      int originalIndex = scriptData[idx++];
      byte nodeFlags = scriptData[idx++];
      boolean selected = false;
      // The first byte of the option block names the menu option the entry belongs to. The entry
      // matching menuSelection uses the next frame.
      if ((nodeFlags & 4) != 0) {
         if (animate && scriptData[idx] == menuSelection) {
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
            if (drawingHidden && animate) {
               return nextIdx;
            }

            if (commandType == 0) {
               drawRectCommand(idx);
            } else if (commandType != 2 && commandType != 3 && commandType != 17) {
               drawX = readBESignedShort(scriptData, idx);
               idx += 2;
               drawY = readBESignedShort(scriptData, idx);
               idx += 2;
               byte anchor = scriptData[idx];
               int spriteID = mapSpriteType(commandType);
               if (commandType == 4 || commandType == 6 || commandType == 11 || commandType == 12) {
                  sprites[spriteID].drawFrame(screenGraphics, originalIndex, drawX, drawY, 0, 0, 0, anchor, -1);
               } else {
                  int frameIdx = lastAction;
                  // Flag 32 holds the animation on its last frame once lastAction passes the frame
                  // count.
                  if ((nodeFlags & 32) != 0 && lastAction >= sprites[spriteID].getFrameCount(originalIndex)) {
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
   private static void drawRectCommand(int pos) {
      drawX = readBESignedShort(scriptData, pos);
      pos += 2;
      drawY = readBESignedShort(scriptData, pos);
      pos += 2;
      int color = readBEInt(scriptData, pos);
      pos += 4;
      int x2 = drawX + readBESignedShort(scriptData, pos);
      pos += 2;
      int y2 = drawY + readBESignedShort(scriptData, pos);
      screenGraphics.setColor(color);
      drawLine(drawX, drawY, x2, y2);
   }

   private static void drawTextCommand(int pos, int fillPercent, boolean animate) {
      drawImageCommand(pos, fillPercent, animate, 0);
   }

   /**
    * Payload: x, y, two 4-byte colours, width, height, band type, step count, and an optional
    * start point. A fillPercent of -1 means full width.
    */
   private static void drawImageCommand(int pos, int fillPercent, boolean animate, int align) {
      drawX = readBESignedShort(scriptData, pos);
      pos += 2;
      drawY = readBESignedShort(scriptData, pos);
      pos += 2;
      int colorArgb1 = readBEInt(scriptData, pos);
      pos += 4;
      int colorArgb2 = readBEInt(scriptData, pos);
      pos += 4;
      int width = readBESignedShort(scriptData, pos);
      pos += 2;
      int height = readBESignedShort(scriptData, pos);
      if (fillPercent != -1) {
         // For example, 50 of width 120 gives 60 px.
         fillPercent = fillPercent * width / 100;
      }

      if (align == 1) {
         // Align 1 keeps the bar's right edge fixed, so it shrinks toward the right.
         drawX = drawX + width - fillPercent;
      }

      if (colorOverride2 != 0) {
         colorArgb1 = colorOverride2;
      }

      pos += 2;
      byte type = scriptData[pos];
      byte steps = scriptData[++pos];
      // slide and grow in from the end point during the first frames
      if (animate && steps > 0 && lastAction <= steps + 1) {
         drawingHidden = true;
         int endX = readBESignedShort(scriptData, ++pos);
         pos += 2;
         int endY = readBESignedShort(scriptData, pos);
         // Example: with steps 3, x 100, start 300 and lastAction 2, the result is 300 - 2 * 200 /
         // 4 = 200. Width and height scale the same way, from 0 up to full size.
         drawX = endX - lastAction * (endX - drawX) / (steps + 1);
         drawY = endY - lastAction * (endY - drawY) / (steps + 1);
         width = width * lastAction / (steps + 1);
         height = height * lastAction / (steps + 1);
      } else if (animate && drawingHidden) {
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
      drawX = readBESignedShort(scriptData, pos);
      pos += 2;
      drawY = readBESignedShort(scriptData, pos);
      pos += 2;
      int color = scriptData[pos];
      int textIndex = readBESignedShort(scriptData, ++pos);
      // Nothing is drawn unless the index is in range or explicit text is supplied.
      if (textIndex >= 0 && textIndex < strings.length || text != null) {
         pos += 2;
         int width = readBESignedShort(scriptData, pos);
         pos += 2;
         int alpha = scriptData[pos] & 255;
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
         if (scriptData[pos] == 0) {
            flags = style | 0;
         } else if (scriptData[pos] == 1) {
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
         if ((type = scriptData[menu++]) == 2 || type == 3 || type == 17) {
            menu++;
            byte nodeFlags;
            if (((nodeFlags = scriptData[menu++]) & 4) != 0) {
               menu += 5;
            }

            drawStringCommand(type, menu, selected, text, nodeFlags);
         }
      }
   }

   private static void drawHud(int fillPercent, int node, int child, int align) {
      int menu;
      if ((menu = findChild(node, child)) != -1) {
         menu++;
         byte type;
         if ((type = scriptData[menu++]) == 1) {
            menu++;
            byte nodeFlags;
            if (((nodeFlags = scriptData[menu++]) & 4) != 0) {
               menu += 5;
            }

            drawImageCommand(menu, fillPercent, true, align);
         }
      }
   }

   private static void drawHud(int fillPercent, int node, int child) {
      drawHud(fillPercent, node, child, 0);
   }

   private static void drawBorder(int animation, int frame, int node, int child) {
      int menu;
      if ((menu = findChild(node, child)) != -1) {
         menu++;
         byte type;
         if ((type = scriptData[menu++]) == 5 || type == 8 || type == 10) {
            byte defaultAnimation = scriptData[menu++];
            byte nodeFlags;
            if (((nodeFlags = scriptData[menu++]) & 4) != 0) {
               menu += 5;
            }

            drawX = readBESignedShort(scriptData, menu);
            menu += 2;
            drawY = readBESignedShort(scriptData, menu);
            menu += 2;
            byte anchor = scriptData[menu];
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
         if ((type = scriptData[menu++]) == 4 || type == 6 || type == 12 || type == 13 || type == 14) {
            byte defaultFrame = scriptData[menu++];
            byte nodeFlags;
            if (((nodeFlags = scriptData[menu++]) & 4) != 0) {
               menu += 5;
            }

            drawX = readBESignedShort(scriptData, menu);
            menu += 2;
            drawY = readBESignedShort(scriptData, menu);
            menu += 2;
            byte anchor = scriptData[menu];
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
      if (isKeyPressed(65538)) {
         menuSelection = (menuSelection + 1 + menuCount) % menuCount;
         refreshScreen();
      }

      if (isKeyPressed(1025)) {
         menuSelection = (menuSelection - 1 + menuCount) % menuCount;
         refreshScreen();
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
            GameEngine.stopSound();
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
            hoverActive = false;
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
            clearScreen();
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
               GameEngine.playSound(9, false);
            }
            break;
         case 41:
            screenState = 39;
            clearScreen();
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

      // menuCount and lastAction return to 0, so the next animated runScriptNode replays the
      // slide-in from its first frame.
      command = newCommand;
      menuSelection = selection;
      menuCount = 0;
      lastAction = 0;
   }
}
