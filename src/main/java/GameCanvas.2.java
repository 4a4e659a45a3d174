import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static final int[] defaultCounts = {2, 2, 2, 2, 2, 2};
  public static final int[] flags;
  public static final int[] valueTable;
  public static Graphics screenGraphics;
  public static boolean pauseLocked;
  public static int screenState;
  public static long tickCount;
  public static Random random;
  public static int scrollX;
  public static int pressedKeys;
  public static int scrollY;
  public static int pendingPressed;
  public static int menuIndex;
  public static int inputMask;
  public static int inputTimer;
  public static int selectedIndex;
  public static Sprite[] sprites;
  public static Sprite cursorSprite;
  public static int bankIndex;
  public static int bankSlot;
  static int stage;
  static int pendingOp;
  public static int difficulty;
  public static int divisionIndex;
  public static int currentPage;
  public static int cursorB;
  public static boolean flipped;
  static Image bannerImage;
  static int boxColor;
  static boolean active;
  static int menuPhase;
  static int currentPromo;
  static int hitTimer;
  static int layoutMode;
  static int levelCount;
  static int[][] itemIds;
  static int[][] itemIndexes;
  static int[][] itemTags;
  static int category;
  static int categoryCount;
  /**
   * Number of list rows that fit on screen, set while painting; it equals categoryCount when every
   * row fits.
   */
  static int lastKey2;
  /**
   * Index of the first visible list row.
   */
  static int frameCounter;
  static int scrollPos;
  static int footerIndex;
  static boolean dirtyFlag;
  static byte hudFlags;
  static boolean boardChanged;
  static boolean boardLocked;
  static int pendingAction;
  static int boxWidth;
  static int boxHeight;
  static int boxX;
  static int boxY;
  static String message;
  static String statusText;
  static int cursorX;
  static int cursorY;
  static int highlightWidth;
  static boolean fromMainMenu;
  static boolean firstSlotActive;
  static String[] levelLabels;
  static int gameMode;
  static boolean autoPlay;
  public static byte[] toggles;
  public static int fontAscent;
  public static int fontHeight;
  public static boolean useShadow;
  public static String[] strings;
  public static String[] gameNames;
  static byte[] saveData;
  static byte[] layoutData;
  static int command;
  static int menuSelection;
  static int lastAction;
  static int drawX;
  static int drawY;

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
                fillAndOutlineRect(0, -1, 0, 0, 320, 213);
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
        setClipRect(screenGraphics, 0, 0, 320, 213);
        int topColor = 0x03141C;
        int bottomColor = 0x88D7;
        if (boardLocked && currentPromo >= 4) {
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
        drawGradient(screenGraphics, 0, 0, 320, 213, topColor, bottomColor);
        paintHudIcons();
        int imageHeight = 0;
        int imageY = 10;
        int btnY = 39;
        // True only when currentPromo is below 3 or exactly 4, the two cases where boardLocked
        // loads a banner image; for example 2 and 4 show it, while 3 and 5 do not.
        boolean showBanner = !(currentPromo >= 3 && (currentPromo < 4 || currentPromo >= 5));
        boolean showBadge = currentPromo <= 7 && currentPromo >= 3 && currentPromo != 4;
        boolean showFooter = true;
        if (boardLocked) {
            // A failed load is ignored, so bannerImage keeps the previous image and its height
            // still sets btnY; for promos 3 and above 5 no new image is loaded at all.
            try {
                if (currentPromo < 3) {
                    bannerImage = Image.createImage(new StringBuffer().append("/SP").append(currentPromo).append(".png").toString());
                }
                if (currentPromo == 4) {
                    bannerImage = Image.createImage("/DEMO.png");
                }
            } catch (Exception e) {}
            imageY = 15;
            imageHeight = bannerImage.getHeight();
            // The list or footer starts 15 px below the banner; for example a 40 px image gives 15
            // + 40 + 15 = 70.
            btnY = imageY + imageHeight + 15;
        } else if (!boardChanged) {
            btnY = 106;
        }
        if (currentPromo == 8) {
            imageY = 25;
            cursorSprite.paintModule(screenGraphics, 0, 305, 198, 0, 0, 0, 0, -1);
            cursorSprite.paintModule(screenGraphics, 1, 160, 15, 0, 0, 0, 0, -1);
            wrapText(gameNames[8], 160, 48, 856080, 270);
            showFooter = false;
        }
        if (currentPromo == 3) {
            if (message != null && message.length() > 0) {
                wrapText(message, 160, 165, 856080, 320);
            }
            cursorSprite.paintModule(screenGraphics, 15, 160, btnY, 0, 0, 0, 0, -1);
            // The button is drawn at the earlier btnY, and then everything that follows is laid
            // out from the fixed row 99.
            btnY = 99;
        }
        if (boardChanged) {
            int itemHeight = 0;
            // Every row gets the height of the category's first item, at least 26, plus padding of
            // 4 for category 2 and 8 otherwise; for example a 20 px module gives 26 + 8 = 34.
            itemHeight += Math.max(26, cursorSprite.getModuleHeight(itemIds[category][itemIndexes[category][0]]));
            int listStartY = btnY;
            if (category == 2) {
                itemHeight += 4;
            } else {
                itemHeight += 8;
            }
            int listHeight = 213 - listStartY - 10;
            lastKey2 = categoryCount;
            // When not every row fits, 20 px are held back for the scroll arrows; for example
            // listHeight 97 and itemHeight 34 with 5 rows gives (97 - 20) / 34 = 2 visible rows.
            if (listHeight / itemHeight < categoryCount) {
                lastKey2 = (listHeight - 20) / itemHeight;
            }
            int contentHeight = lastKey2 * itemHeight;
            int listY = listStartY + (listHeight - contentHeight) / 2 + 5;
            int scrollOffset = 0;
            if (lastKey2 < categoryCount) {
                if (scrollPos > 0) {
                    drawArrow(screenGraphics, 160, listY - 10 + 0, 16, 65535, true, false);
                }
                if (scrollPos < categoryCount - 1) {
                    drawArrow(screenGraphics, 160, listY + lastKey2 * itemHeight + 10 + 0, 16, 65535, true, true);
                }
            }
            int drawY2 = listY + itemHeight / 2;
            // The highlight is placed by the selected row's offset from the first visible row, so
            // scrollPos must lie inside the visible window to land on the list.
            int selectedRowY = listY + itemHeight * (scrollPos - frameCounter);
            // frameCounter is the first visible row, so frameCounter + lastKey2 must not exceed
            // the number of rows in itemIndexes[category].
            for (int i = frameCounter; i < frameCounter + lastKey2; i++) {
                int index = itemIndexes[category][i];
                cursorSprite.paintModule(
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
                        wrapText(modifiedStr, 0, 0, 856064, 272 - cursorSprite.getModuleWidth(itemIds[category][index]) - 4 - 2);
                        useShadow = true;
                        int shadowColor = 0;
                        if (currentPromo == 7 || ((currentPromo == 5 || currentPromo == 6) && index == 4)) {
                            shadowColor = 3;
                        }
                        // Text begins 2 px right of the icon, which sits at x 27, and its width is
                        // 272 minus the icon width minus 6 px of margin.
                        wrapText(modifiedStr, 27 + cursorSprite.getModuleWidth(itemIds[category][index]) + 2, drawY2 - fontHeight / 2 + 2, shadowColor + 4096 + 851968, 272 - cursorSprite.getModuleWidth(itemIds[category][index]) - 4 - 2);
                    }
                } else {
                    useShadow = false;
                    wrapText(gameNames[itemTags[category][index]], 0, 0, 856064, 272 - cursorSprite.getModuleWidth(itemIds[category][index]) - 4 - 2);
                    useShadow = true;
                    int colorA = 0;
                    if (currentPromo == 7) {
                        colorA = 3;
                    } else if ((currentPromo == 5 || currentPromo == 6) && index == 4) {
                        colorA = 3;
                    }
                    wrapText(gameNames[itemTags[category][index]], 27 + cursorSprite.getModuleWidth(itemIds[category][index]) + 2, drawY2 - fontHeight / 2 + 2, colorA + 4096 + 851968, 272 - cursorSprite.getModuleWidth(itemIds[category][index]) - 4 - 2);
                }
                drawY2 += itemHeight;
            }
            // The outline is drawn after the rows so that it sits on top of them.
            fillAndOutlineRect(-1, white, 24, selectedRowY, 272, itemHeight);
        }
        if (showBanner) {
            screenGraphics.drawImage(bannerImage, 160, imageY + 0, 0x10 | 0x01);
        }
        if (showBadge) {
            cursorSprite.paintModule(screenGraphics, 9, 160, 5, 0, 0, 0, 0, -1);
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
        if (boardLocked && currentPromo >= 4) {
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
            paintTitle2();
        }
        if (levelCount > 1) {
            // getAnimLength(0) must be nonzero, or the modulo throws ArithmeticException.
            int tempX = (int)(tickCount % (long)cursorSprite.getAnimLength(0));
            tempX = cursorSprite.getFrameAt(0, tempX);
            cursorSprite.paintFrame(screenGraphics, 0, tempX, 0, 106, 0, 0, 0, 0, -1);
            cursorSprite.paintFrame(screenGraphics, 1, tempX, 320, 106, 0, 0, 0, 0, -1);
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

  private static void paintTitle2() {
      // Drawn only while dirtyFlag is set. The text is centered vertically in the box through
      // boxHeight >> 1.
      if (dirtyFlag) {
          paintTitle();
          fillAndOutlineRect(boxColor, -1, boxX, boxY, boxWidth, boxHeight);
          wrapText(gameNames[pendingAction], 160, boxY + (boxHeight >> 1) - fontHeight / 2 + 2, 856080, 300);
      }
  }

    private static void paintHudIcons() {
        // Bit 0 draws the bottom-left icon and bit 1 the bottom-right icon, each 2 px in from the
        // screen edge.
        if ((hudFlags & 1) != 0) {
            cursorSprite.paintModule(screenGraphics, 2, 2, 213 - cursorSprite.getModuleHeight(2) - 2, 0, 0, 0, 0, -1);
        }
        if ((hudFlags & 2) != 0) {
            cursorSprite.paintModule(screenGraphics, 4, 320 - cursorSprite.getModuleWidth(4) - 2, 213 - cursorSprite.getModuleHeight(4) - 2, 0, 0, 0, 0, -1);
        }
    }

  private static void updateOptionsMenu() {
    fromMainMenu = false;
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
      if (lastAction == 1) {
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
        // Bar width is half of highlightWidth for action 2, highlightWidth + 10 for action 3, and
        // highlightWidth otherwise.
        int barWidth = lastAction == 2 ? highlightWidth >> 1 : lastAction == 3 ? highlightWidth + 10 : highlightWidth;

        fillAndOutlineRect(16065808, -1, cursorX, cursorY, barWidth, 13);
        drawSpriteFrame(28, 2, 0L, cursorX + barWidth, cursorY, 0, 0);
        showTextAt((String) null, setNode, numberOffset + menuSelection, true);
      }

      if (saveData[11] == 1 && active) {
        useShadow = false;
        showTextAt((String) null, 32, 21, false);
        useShadow = true;
        drawSpriteFrame(19, 5, tickCount, drawX + fontAscent + 5, drawY + 0, 0, 0);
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

      GameEngine.stopAll();
      GameEngine.play(15);
      if (menuSelection == 0) {
        gameMode = 2;
        loadLevelData(0);
        // Modes 2 and 1 restore difficulty and division from saveData[0] and [12]; mode 4 uses [1]
        // and [13].
        difficulty = saveData[0];
        divisionIndex = saveData[12];
        currentPage = MathUtil.randomInt(0, 30);
        cursorB = MathUtil.randomInt(0, 30);
        changeScreen(saveData[7] == 0 ? 20 : 29, 0);
      } else if (menuSelection == 1) {
        menuSelection = 0;
        gameMode = 1;
        screenState = 17;
        currentPage = 0;
        cursorB = 1;
        firstSlotActive = true;
        loadLevelData(0);
        difficulty = saveData[0];
        divisionIndex = saveData[12];
      } else if (menuSelection == 2) {
        gameMode = 4;
        screenState = 6;
        // From a count of 30 in saveData[42], data is reset and saved before the screen opens.
        if (saveData[42] < 30) {
          pendingOp = 0;
        } else {
          pendingOp = 2;
          currentPage = 0;
          resetGameData(false);
          syncRecordStore(true);
        }

        menuSelection = 0;
        loadLevelData(1);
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
      } else if (menuSelection == 5 + numBase + 0) {
        fromMainMenu = true;
        changeScreen(34, 0);
      } else if (menuSelection == 6 + numBase + 0) {
        fromMainMenu = true;
        changeScreen(22, 0);
      } else if (menuSelection == 7 + numBase + 0) {
        fromMainMenu = true;
        changeScreen(0, 0);
      } else if (menuSelection == 8 + numBase + 0) {
        changeScreen(3, 8 + numBase + 0);
        lastAction = 10;
      }

      // Every other confirm branch resets flipped and stage, including selections that match no
      // item.
      flipped = true;
      stage = 0;
    } else if (isKeyPressed(1048576)) {
      if (command == 3) {
        fromMainMenu = true;
        changeScreen(32, 0);
      }
    } else if (command != 32) {
    } else if (isKeyPressed(66563)) {
      lastAction = 0;
      handleNavigation();
    }
  }

    private static void updateLevelSelect() {
        int remainder;
        int index;
        // The entry count wraps at 30 plus saveData[21], capped at 38; for example 5 gives 35.
        if ((remainder = 30 + saveData[21]) > 38) {
            remainder = 38;
        }

        runScriptNode(19, true);
        String worldName;
        if (firstSlotActive) {
            drawHud(-1, 19, 5);
            worldName = null;
        } else {
            drawHud(-1, 19, 7);
            worldName = strings[129];
        }

        showTextAt(worldName, 19, 6, false);
        showTextAt(levelLabels[currentPage * 3], 19, 78, false);
        index = 0;

        int modified;
        while (index < 7) {
            drawHud(-1, 19, 24 + index);
            drawOverlay(copyUnitStats(currentPage)[12 + index], 19, 31 + index, 1);
            showTextAt("" + (copyUnitStats(currentPage)[12 + index]), 19, 80 + index, false);
            if (index < 5) {
                // This shows a strip of five centered on currentPage. Adding remainder keeps the
                // index non-negative; for example page 0 with remainder 35 gives (0 - 2 + 0 + 35)
                // % 35 = 33.
                modified = (currentPage - 2 + index + remainder) % remainder;
                drawSpriteNode(modified, 19, 13 + index, false);
            }
            ++index;
        }

        drawHud(-1, 19, 70);
        drawHud(-1, 19, 71);
        if (firstSlotActive) {
            drawBorder(-1, -1, 19, 66);
            drawBorder(-1, -1, 19, 67);
        }

        index = 0;

        int backIndex;
        while (index < 5) {
            backIndex = (cursorB - 2 + index + remainder) % remainder;
            drawSpriteNode(backIndex, 19, 19 + index, false);
            ++index;
        }

        drawHud(-1, 19, 72);
        drawHud(-1, 19, 73);
        showTextAt(levelLabels[cursorB * 3], 19, 79, false);
        index = 0;

        while (index < 7) {
            drawHud(-1, 19, 45 + index);
            drawHud(copyUnitStats(cursorB)[12 + index], 19, (firstSlotActive ? 59 : 52) + index);
            showTextAt("" + (copyUnitStats(cursorB)[12 + index]), 19, 87 + index, false);
            ++index;
        }

        if (!firstSlotActive) {
            drawBorder(-1, -1, 19, 68);
            drawBorder(-1, -1, 19, 69);
        } else {
            drawHud(-1, 19, 74);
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
                // refreshScreen.
                if (!isKeyPressed(16392) && (!isKeyHeld(16392) || selectedIndex <= 0 || selectedIndex % 3 != 0)) {
                    if (isKeyPressed(4100) || isKeyHeld(4100) && selectedIndex > 0 && selectedIndex % 3 == 0) {
                        if (firstSlotActive) {
                            currentPage = (currentPage - 1 + remainder) % remainder;
                        } else {
                            cursorB = (cursorB - 1 + remainder) % remainder;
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
                        refreshScreen();
                    }

                    return;
                }

                if (firstSlotActive) {
                    currentPage = (currentPage + 1) % remainder;
                } else {
                    cursorB = (cursorB + 1) % remainder;
                }

                return;
            }
        }

        refreshScreen();
    }

  private static void updateSetupMenu() {
      runScriptNode(17, true);
      showTextAt(strings[55 + difficulty], 17, 17, false);
      showTextAt(saveData[2] == 1 ? (String) null : strings[53], 17, 18, false);
      showTextAt(strings[58 + divisionIndex], 17, 19, false);
      showTextAt(flipped ? null : strings[170], 17, 31, false);
      drawBorder(-1, -1, 17, 22 + (menuSelection << 1));
      drawBorder(-1, -1, 17, 22 + (menuSelection << 1) + 1);
      drawHud(-1, 17, 16);
      setClipRect(screenGraphics, 0, 0, 320, 213);
      // Index 0 to 29 splits into bank and slot by tens; 30 and above go to bank 1 with slot + 10,
      // so 34 gives bank 1, slot 14.
      bankIndex = (flipped ? currentPage : cursorB) / 10;
      bankSlot = (flipped ? currentPage : cursorB) % 10;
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
      } else if (isKeyHeld(4100)) {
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
          refreshScreen();
      }
  }

    private static void updateToggleMenu() {
        runScriptNode(9, true);
        int index = 0;

        int modeA;
        while (index < 8) {
            modeA = 23 + index;
            showTextAt(toggles[index] == 0 ? (String) null : strings[53], 9, modeA, false);
            ++index;
        }

        drawBorder(-1, -1, 9, 31 + (menuSelection << 1));
        drawBorder(-1, -1, 9, 31 + (menuSelection << 1) + 1);
        if (isKeyHeld(4100)) {
            toggles[menuSelection] = (byte) (toggles[menuSelection] == 1 ? 0 : 1);
        } else if (isKeyHeld(16392)) {
            toggles[menuSelection] = (byte) (toggles[menuSelection] == 1 ? 0 : 1);
        } else {
            modeA = 1048576;
            if (isKeyPressed(modeA)) {
                if (gameMode == 4) {
                    screenState = 6;
                    pendingOp = 3;
                    // Nine bytes are copied although only eight toggles are shown, so toggles
                    // needs at least nine entries. Mode 4 stores them at 32 and other modes at 22.
                    System.arraycopy(toggles, 0, saveData, 32, 9);
                    menuSelection = 5;
                } else {
                    System.arraycopy(toggles, 0, saveData, 22, 9);
                    changeScreen(17, 4);
                }

                syncRecordStore(true);
            } else if (isKeyPressed(1025)) {
                menuSelection = (menuSelection - 1 + 8) % 8;
            } else if (isKeyPressed(65538)) {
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
            refreshScreen();
        }
    }

}
