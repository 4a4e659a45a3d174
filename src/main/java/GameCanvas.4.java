import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static final int[] defaultCounts = { 2, 2, 2, 2, 2, 2 };
	public static final int[] cellOffsets;

	/** MIDP 显示对象 */
	public static Display display;

	/** 屏幕绘图对象 */
	public static Graphics screenGraphics;

	public static int screenState;
	public static long startTime;
	public static long tickCount;
	public static Sprite[] sprites;
	public static Sprite cursorSprite;
	public static int stadiumIndex;
	public static int stadiumPalette;
	public static int countdown;
	public static long frameStartTime;
	static int columnCount;
	static int rowCount;
	static byte[] mapData;
	static int scrollLimit;
	static int cameraY;
	static int viewX;
	static int viewY;
	static Actor[] actors;
	static Actor[] reserveActors;
	static MathUtil[] effects;
	static MathUtil[] activeEffects;
	static int stateTimer;
	static int subState;
	public static int difficulty;
	public static int divisionIndex;
	public static int homeTeam;
	public static int awayTeam;
	static int animTimerA;
	static int labelIndexB;
	public static boolean flipped;
	static boolean menuLocked;
	static Image logoImage;
	static int[] paletteColors;
	static int leagueIndex;
	static String statusText;
	static int opponentIndex;
	static short[] counters;
	static int pendingSeed;
	static short[] cellScores;
	static int tipTextIndex;
	static int loadPadding;
	static byte[][] byteGrid;
	public static int difficulty2;
	static byte[][][] boardData;
	static byte[] slotBuffer;
	static String[] playerNames;
	static String[] teamNames;
	static boolean menuAnimating;
	static boolean menuRedraw;
	static int menuMode;
	static int menuSelection;
	static int gameMode;
	static boolean autoPlay;
	static Actor previewActor;
	static int bonusCount;
	static long bannerTime;
	public static String titleText;
	static int highlightStep;
	static int actionState;
	static int animTimerB;
	static int hoverY;
	static int hoverIndex2;
	static int flashStep;
	static int hintStep;
	static boolean demoMode;
	static byte[] eventBuffer;
	static boolean[] barFull;
	static int[] barValues;
	static int battleState;
	static int menuScroll;
	static boolean dialogVisible;
	public static int fadeLevel;
	static int shakeTimer;
	static boolean exitPending;
	static int cursorIndex;
	static int dropY;
	static boolean canUndo;
	static int comboCount;
	public static boolean roundEnded;
	public static int defaultCursor;
	public static int resultScore;
	public static int resultBonus;
	public static boolean cameraLocked;
	public static int lastCursor;
	public static boolean acceptingInput;
	static byte[] roundEventBuffer;
	public static long lastClock;
	public static boolean barsEnabled;
	public static boolean roundPaused;
	public static int alarmTimer;
	public static final int[] roundDurations;
	public static int focusIndex;
	public static long deadlineMillis;
	static byte[] lineup;
	static final byte[] defaultLineup;
	static int formationA;
	static int formationB;
	static int formationIndexA;
	static int formationIndexB;
	static int homeFlags;
	static int awayFlags;
	public static boolean cachedFlag;
	public static int borderMode;
	static boolean exitRequested;
	static boolean scrollEnabled;
	static int cursorHoverX;
	static int cachedTileX;
	static int cachedTileY;
	static int drawnTileX;
	static int drawnTileY;
	public static short viewTop;
	public static short viewHeight;
	static short tileRows;
	public static Image stadiumImage;
	public static Image tilesImage;
	public static int stadiumTileColumns;
	public static int tileColumns;
	static int bufferHeight;
	static Image bufferImage;
	public static Graphics bufferGraphics;
	public static int panelWidth;
	public static int menuState;
	public static boolean loadingSuspended;
	public static String[] strings;
	public static byte[] cardTable;
	public static byte[] teamTable;
	static byte[] saveData;
	static final int[] roundCounts;
	static int subScreen;
	static int menuCursor;
	static int menuItemCount;
	static boolean menuTransition;
	static int textOffsetX;
	static int menuTop;
	static boolean cancelled;

	/** 球队与球员选择菜单 */
	private static void updateTeamSelection() {
		// Without autoPlay the squad list always comes from team 31; with it, the team is taken
		// from saveData[42].
		byte team = autoPlay ? saveData[42] : (byte) 31;
		// Panel 12 is drawn underneath every sub-screen except 12, 38 and 39, which draw
		// themselves alone.
		if (subScreen != 12 && subScreen != 39 && subScreen != 38) {
			drawPanel(12, false);
		}
		drawPanel(subScreen, true);
		if (subScreen == 13) {
			int firstPlayer = 0;
			int spare = 0;
			int[] seats;
			int labelIndex;
			byte rating;
			if (autoPlay) {
				seats = Actor.seatsA;
				menuItemCount = 10;
				firstPlayer = team * 10;
				labelIndex = gameMode == 16 ? 120 : 118;
				// Column 8 of a card is the rating shown in mode 16 and column 6 in the other
				// mode, so the preview rating follows gameMode.
				rating = boardData[0][menuCursor][gameMode == 16 ? 8 : 6];
			} else {
				byte[] card;
				int column;
				if (gameMode == 16) {
					menuItemCount = saveData[14] + 5;
					seats = Actor.seatsA;
					labelIndex = 120;
					card = boardData[0][menuCursor];
					column = 8;
				} else {
					// Unlocked players are saveData[15] + 5, capped at 10 because only ten rows
					// exist; the mode 16 count is not capped here.
					menuItemCount = saveData[15] + 5;
					if (menuItemCount > 10) {
						menuItemCount = 10;
					}
					seats = Actor.seatsB;
					labelIndex = 118;
					card = boardData[0][menuCursor];
					column = 6;
				}
				rating = card[column];
			}
			byte shownRating = rating;
			if (!menuTransition) {
				for (int slot = 0; slot < 10; slot++) {
					textOffsetX = menuCursor == slot ? -7 : 0;
					drawLayoutValue(-1, 13, 2 + slot, menuCursor == slot);
					int player = autoPlay ? firstPlayer + slot : seats[slot];
					// Rows at or beyond menuItemCount are still drawn, as "????", so the list
					// keeps ten rows.
					drawLayoutText(slot < menuItemCount ? playerNames[player] : "????", 13, 12 + slot, false);
					if (slot < menuItemCount) {
						drawLayoutValue(boardData[0][slot][0] + 28, 13, 23 + slot, false);
					}
				}
				textOffsetX = 0;
				drawLayoutText(strings[labelIndex], 13, 35, false);
				drawLayoutBar(shownRating, 13, 34);
				drawLayoutText(new StringBuffer().append("").append(shownRating).toString(), 13, 46, false);
				drawLayoutText(teamNames[(autoPlay ? (int) team : seats[menuCursor] / 10) * 3], 13, 40, false);
				previewActor.setGraphic(boardData[0][menuCursor]);
				previewActor.animation = previewActor.baseAnimation;
				previewActor.sheetIndex = 0;
				previewActor.animationFrame = menuCursor;
				sprites[previewActor.sheetIndex].draw(screenGraphics, previewActor.x, previewActor.y, 210, 170,
						previewActor.spriteId, 0, 0, previewActor.animation, previewActor.animationFrame);
				previewActor.updateAnimation();
			}
		} else if (subScreen == 39 && !menuTransition) {
			menuItemCount = saveData[14] + 1;
			if (menuItemCount > 5) {
				menuItemCount = 5;
			}
			for (int row = 0; row < 5; row++) {
				drawLayoutText(null, 39, 10 + row, row == menuCursor);
				int iconSet;
				int iconFrame;
				// Locked rows get frame 8. Among unlocked rows only the one equal to saveData[16]
				// gets frame 5; the others get no icon.
				if (row >= menuItemCount) {
					iconSet = 19;
					iconFrame = 8;
				} else {
					if (row != saveData[16]) {
						continue;
					}
					iconSet = 19;
					iconFrame = 5;
				}
				drawAnimatedIcon(iconSet, iconFrame, tickCount, 160 + panelWidth / 2 + 5, menuTop + 0, 0, 0);
			}
		} else if (subScreen == 38 && !menuTransition) {
			// Same layout as sub-screen 39, but with up to 8 rows and saveData[15] and
			// saveData[17].
			menuItemCount = saveData[15] + 1;
			if (menuItemCount > 8) {
				menuItemCount = 8;
			}
			for (int row = 0; row < 8; row++) {
				drawLayoutText(null, 38, 10 + row, row == menuCursor);
				int iconX = 160 + panelWidth / 2 + 5;
				int iconSet;
				int iconFrame;
				if (row >= menuItemCount) {
					iconSet = 19;
					iconFrame = 8;
				} else {
					if (row != saveData[17]) {
						continue;
					}
					iconSet = 19;
					iconFrame = 5;
				}
				drawAnimatedIcon(iconSet, iconFrame, tickCount, iconX, menuTop + 0, 0, 0);
			}
		}
		if (isKeyHit(2105360) && !menuTransition) {
			int confirmed = 0;
			if (subScreen == 12) {
				int mode;
				if (menuCursor == 0) {
					mode = 8;
					gameMode = mode;
				} else if (menuCursor == 1) {
					mode = 16;
					gameMode = mode;
				}
				screenState = 19;
				stateTimer = 0;
			} else if (subScreen == 13) {
				if (gameMode == 16) {
					animTimerA = autoPlay ? team * 10 + menuCursor : Actor.seatsA[menuCursor];
					if (autoPlay) {
						confirmed = 1;
						opponentIndex = difficulty == 0 ? 0 : difficulty == 1 ? 2 : 4;
					} else {
						openScreen(39, 0);
					}
				} else {
					animTimerA = autoPlay ? team * 10 + menuCursor : Actor.seatsB[menuCursor];
					if (autoPlay) {
						confirmed = 1;
						opponentIndex = difficulty == 0 ? 0 : difficulty == 1 ? 3 : 7;
					} else {
						openScreen(38, 0);
					}
				}
			} else {
				opponentIndex = menuCursor;
				confirmed = 1;
			}
			if (confirmed != 0) {
				resetMenu();
				homeTeam = team;
				awayTeam = 30;
				menuScroll = 0;
				stateTimer = 0;
				byte[] data;
				int index;
				if (gameMode == 8) {
					openScreen(29, 0);
					if (!autoPlay && saveData[17] == opponentIndex) {
						data = saveData;
						index = 17;
						data[index] = 100;
						saveProgress(true);
					}
				} else if (gameMode == 16) {
					int pick = MathUtil.randomRange(0, 2);
					// The opponent's lead card is one of the pair at seatsA[2 * opponentIndex]. If
					// it equals the player's own pick, the other entry of that pair is used so
					// both sides never share a card.
					labelIndexB = Actor.seatsA[(opponentIndex << 1) + pick];
					if (labelIndexB == animTimerA) {
						labelIndexB = Actor.seatsA[1 - pick + (opponentIndex << 1)];
					}
					openScreen(saveData[10] == 0 ? 20 : 29, 0);
					if (!autoPlay && saveData[16] == opponentIndex) {
						data = saveData;
						index = 16;
						data[index] = 100;
						saveProgress(true);
					}
				}
			}
			GameEngine.playSound(15);
			return;
		}
		if (isKeyHit(1048576)) {
			int target;
			if (subScreen == 12) {
				target = 32;
				openScreen(target, 0);
			} else if (subScreen == 13) {
				resetMenu();
				if (autoPlay) {
					leaveTeamSelection();
					menuCursor = 0;
				} else {
					target = 12;
					openScreen(target, 0);
				}
			} else if (subScreen == 39 || subScreen == 38) {
				// With no preview actor, back leaves to state 19 instead of returning to the
				// player list.
				if (previewActor == null) {
					screenState = 19;
					stateTimer = 0;
				} else {
					target = 13;
					openScreen(target, 0);
				}
			}
			clearKeys();
			return;
		}
		updateMenuCursor();
	}

	/** 开赛前菜单 */
	private static void updatePreMatch() {
		drawBackground(false);
		drawPanel(1, true);
		if (isKeyHit(2097152)) {
			initGameState();
			prepareMatch();
			screenState = 5;
			lastClock = startTime;
		} else {
			if (!isKeyHit(1048576)) {
				return;
			}
			menuState = 5;
			menuAnimating = true;
			menuRedraw = true;
			menuMode = 32;
			menuSelection = -1;
			screenState = 8;
			clearKeys();
		}
		GameEngine.playSound(15);
	}

	/** 绘制比赛统计 */
	private static void drawMatchStats() {
		drawPanel(8, true);
		drawTextAt(teamNames[homeTeam * 3 + 2], 10, 32, 4096);
		drawTextAt(teamNames[awayTeam * 3 + 2], 310, 193, 4128);
		int spare = 0;
		for (int row = 0; row <= 11; row++) {
			drawTextAt(strings[199 + row], 160, 47 + row * 12, 4112);
			int homeLeads = 0;
			// Only a strictly higher value is highlighted, so tied rows show both sides plain.
			if (counters[0 + row] > counters[19 + row]) {
				homeLeads = 1;
			}
			drawTextAt(new StringBuffer().append("").append(counters[0 + row]).toString(), 10, 47 + row * 12, 4096 + homeLeads);
			int awayLeads = 0;
			if (counters[19 + row] > counters[0 + row]) {
				awayLeads = 1;
			}
			drawTextAt(new StringBuffer().append("").append(counters[19 + row]).toString(), 310, 47 + row * 12, 4128 + awayLeads);
		}
		if (isKeyHit(2105360)) {
			GameEngine.playSound(15);
			previewActor = new Actor(0, 10);
			// pendingSeed 0..9 is a home slot and 10..19 an away slot; away players use the next
			// animation.
			previewActor.setGraphic(boardData[pendingSeed / 10][pendingSeed % 10]);
			previewActor.animation = previewActor.baseAnimation + (pendingSeed < 10 ? 0 : 1);
			previewActor.sheetIndex = 0;
			previewActor.animationFrame = pendingSeed % 10;
			openScreen(5, 0);
		}
	}

	/** 为球员累加一项统计，同时记入所属球队 */
	static void addPlayerStat(int player, int stat, int amount) {
		if (player != -1) {
			// counters holds 19 stats per team, home at 0..18 and away at 19..37. cellScores holds
			// 19 stats per player, home slots 0..9 and away slots 10..19. Player -1 records
			// nothing.
			counters[stat + (actors[player].isHomeSide ? 0 : 19)] += amount;
			cellScores[(actors[player].isHomeSide ? actors[player].squadIndex : actors[player].squadIndex + 10) * 19 + stat] += amount;
		}
	}

	/** 最佳球员画面 */
	private static void updateBestPlayer() {
		drawPanel(5, subScreen == 5);
		int teamIndex = awayTeam;
		if (pendingSeed < 10) {
			teamIndex = homeTeam;
		}
		// The player id is the big-endian short stored at byte 12 + 2 * slot of that side's
		// byteGrid row.
		int playerId = readShortBE(byteGrid[pendingSeed / 10], 12 + pendingSeed % 10 * 2);
		drawLayoutText(playerNames[playerId], 5, 19, false);
		drawLayoutValue(teamIndex, 5, 21, false);
		for (int stat = 0; stat <= 11; stat++) {
			drawLayoutText(new StringBuffer().append("").append(cellScores[pendingSeed * 19 + stat]).toString(), 5, 22 + stat, false);
		}
		sprites[previewActor.sheetIndex].draw(screenGraphics, previewActor.x, previewActor.y, 190, 137,
				previewActor.spriteId, 0, 0, previewActor.animation, previewActor.animationFrame);
		previewActor.updateAnimation();
		if (subScreen == 46) {
			drawRewardPopup();
		}
		if (isKeyHit(2105360)) {
			int leave = 1;
			if (subScreen == 5) {
				// The count stops at 50. Reaching 1, 5, 10 or 30 grants a reward and keeps this
				// screen open with popup 46 instead of leaving.
				if (saveData[18] < 50) {
					saveData[18]++;
				}
				if (saveData[18] == 1 || saveData[18] == 5 || saveData[18] == 10 || saveData[18] == 30) {
					saveData[21]++;
					hintStep = saveData[21] + 50;
					leave = 0;
				}
				saveProgress(true);
			}
			if (leave != 0) {
				GameEngine.stopSound();
				if (gameMode == 4) {
					advanceTournament(1);
				} else {
					openScreen(32, 0);
				}
				// The match arrays are released here; the next match recreates them.
				boardData = (byte[][][]) null;
				byteGrid = (byte[][]) null;
				counters = null;
				cellScores = null;
				resetMenu();
				return;
			}
			GameEngine.playSound(2, false);
			openScreen(46, 0);
		}
	}

	/** 选出胜方的最佳球员 */
	private static int findBestPlayer() {
		for (int player = 0; player < 20; player++) {
			// For each of the 20 players, stat 2 becomes a percentage of stat 1, and stat 13 a
			// percentage of stat 12. The values are rewritten in place, so a second call would
			// rescale them again.
			toPercentage(player * 19 + 1, player * 19 + 2, false);
			toPercentage(player * 19 + 12, player * 19 + 13, false);
		}
		int spare = 0;
		short bestScore = 0;
		int winnerStart;
		// The winning side is home only when it leads strictly in stat 0; a tie selects the away
		// side.
		int candidate = winnerStart = counters[0] > counters[19] ? 0 : 10;
		for (int player = winnerStart; player < winnerStart + 10; player++) {
			if (cellScores[player * 19 + 0] > bestScore) {
				bestScore = cellScores[player * 19 + 0];
				candidate = player;
			}
		}
		int top = candidate;
		// If no other player scores above 0, the candidate stays on top, so runnerUp equals top
		// and top is returned.
		short secondScore = 0;
		for (int player = winnerStart; player < winnerStart + 10; player++) {
			if (player != top && cellScores[player * 19 + 0] > secondScore) {
				secondScore = cellScores[player * 19 + 0];
				candidate = player;
			}
		}
		int runnerUp = candidate;
		// A lead of more than 15 in stat 0 decides outright.
		if (cellScores[top * 19 + 0] > cellScores[runnerUp * 19 + 0] + 15) {
			return top;
		}
		int mainBalance = 0;
		int extraBalance = 0;
		for (int stat = 1; stat <= 10; stat++) {
			int compare = 0;
			int sign;
			if (cellScores[top * 19 + stat] > cellScores[runnerUp * 19 + stat]) {
				sign = 1;
				compare = sign;
			} else if (cellScores[top * 19 + stat] < cellScores[runnerUp * 19 + stat]) {
				sign = -1;
				compare = sign;
			}
			if (stat <= 6) {
				mainBalance += compare;
			} else {
				// Stats 1..6 vote in the main balance. Stats 7..9 favour the higher value and stat
				// 10 the lower one, and only break a main tie.
				extraBalance = stat <= 9 ? extraBalance + compare : extraBalance - compare;
			}
		}
		if (mainBalance > 0) {
			return top;
		}
		if (mainBalance < 0) {
			return runnerUp;
		}
		if (extraBalance > 0) {
			return top;
		}
		if (extraBalance < 0) {
			return runnerUp;
		}
		if (cellScores[top * 19 + 0] >= cellScores[runnerUp * 19 + 0]) {
			return top;
		}
		return runnerUp;
	}

	/** 把一项统计换算成相对总数的百分比 */
	private static void toPercentage(int totalIndex, int valueIndex, boolean teamStats) {
		short[] target;
		int index;
		int scaled;
		short[] source;
		if (teamStats) {
			// A zero total leaves the value unchanged and avoids division by zero. Example: value
			// 7 of total 20 becomes 7 * 100 / 20 = 35, with integer truncation.
			if (counters[totalIndex] == 0) {
				return;
			}
			target = counters;
			index = valueIndex;
			scaled = counters[valueIndex] * 100;
			source = counters;
		} else {
			if (cellScores[totalIndex] == 0) {
				return;
			}
			target = cellScores;
			index = valueIndex;
			scaled = cellScores[valueIndex] * 100;
			source = cellScores;
		}
		target[index] = (short) (scaled / source[totalIndex]);
	}

	/** 比赛载入画面 */
	private static void updateMatchLoading() {
		drawPanel(29, true);
		if (stateTimer <= 25 + loadPadding) {
			drawLayoutBar(-1, 29, 4);
			// Progress is stateTimer as a percentage of 25 + loadPadding.
			drawLayoutBar(stateTimer * 100 / (25 + loadPadding), 29, 7);
		} else if (tickCount % 8L < 5L) {
			drawLayoutText(null, 29, 8, false);
		}
		setClipRect(screenGraphics, 0, 0, 320, 213);
		drawLayoutText(strings[tipTextIndex], 29, 6, false);
		if (stateTimer > 25 + loadPadding) {
			// stateTimer is held one past full so the bar stays complete. The prompt blinks,
			// visible 5 ticks out of every 8.
			stateTimer = 25 + loadPadding + 1;
			if (isKeyHit(8208)) {
				if (gameMode <= 4) {
					openScreen(10, -1);
				} else {
					screenState = 5;
				}
				stateTimer = 0;
				clearKeys();
			}
		}
	}

	/** 分步载入比赛资源，每次调用推进一步 */
	public static void loadMatchStep() {
		if (screenState == 4 && !loadingSuspended) {
			if (stateTimer == 0) {
				beginLoading();
			} else if (stateTimer < 1 || stateTimer > 1 + loadPadding) {
				if (stateTimer == 1 + loadPadding + 1) {
					viewTop = 0;
					viewHeight = 213;
					// Rows are rounded up to whole 16-pixel tiles: (213 + 15) >> 4 = 14. The
					// buffer gets one spare row, (14 + 1) << 4 = 240 pixels, and is 336 wide, one
					// tile wider than the 320-pixel screen.
					tileRows = (short) (viewHeight + 16 - 1 >> 4);
					bufferHeight = tileRows + 1 << 4;
					bufferImage = Image.createImage(336, bufferHeight);
					bufferGraphics = bufferImage.getGraphics();
				} else if (stateTimer == 1 + loadPadding + 2) {
					try {
						int value;
						if (gameMode == 32) {
							stadiumIndex = 2;
							value = 0;
							stadiumPalette = value;
						} else if (gameMode == 4 || gameMode == 2) {
							// A team number selects the stadium by tens and the palette by units.
							// Example: team 23 gives stadium 2 and palette 3, while team 31 gives
							// stadium 3, which falls back to 0, with palette 1. Mode 1 keeps the
							// previous choice.
							stadiumIndex = (flipped ? homeTeam : awayTeam) / 10;
							if (stadiumIndex >= 3) {
								stadiumIndex = 0;
							}
							stadiumPalette = (flipped ? homeTeam : awayTeam) % 10;
						} else if (gameMode != 1) {
							stadiumIndex = MathUtil.randomRange(0, 3);
							value = MathUtil.randomRange(0, 10);
							stadiumPalette = value;
						}
						// Stadium i reads its images from strings[1 + 2i] and strings[2 + 2i] and
						// its map from strings[7 + i].
						DataInputStream stream = openResource(strings[1 + stadiumIndex * 2]);
						byte[] buffer = new byte[46686];
						stream.read(buffer, 0, buffer.length);
						closeStream(stream);
						stadiumImage = createPaletteImage(buffer, 0);
					} catch (Exception ex) {}
				} else if (stateTimer == 1 + loadPadding + 3) {
					try {
						DataInputStream stream = openResource(strings[2 + stadiumIndex * 2]);
						byte[] buffer = new byte[46686];
						stream.read(buffer, 0, buffer.length);
						closeStream(stream);
						tilesImage = createPaletteImage(buffer, stadiumPalette);
						// Needs stadiumImage from the previous step. The cached tile positions are
						// set to -1 so the first frame redraws every tile.
						stadiumTileColumns = stadiumImage.getWidth() / 16;
						tileColumns = tilesImage.getWidth() / 16;
						drawnTileX = -1;
						cachedTileX = -1;
						drawnTileY = -1;
						cachedTileY = -1;
					} catch (Exception ex) {}
				} else if (stateTimer == 1 + loadPadding + 4) {
					try {
						mapData = readBytes(openResource(strings[7 + stadiumIndex]), 0);
						int spare = 0;
						// The map header is two big-endian shorts, columns then rows. The tile
						// data is moved to index 0, leaving the last four bytes with their old
						// values.
						columnCount = readShortBE(mapData, 0);
						rowCount = readShortBE(mapData, 2);
						System.arraycopy(mapData, 4, mapData, 0, mapData.length - 4);
					} catch (Exception ex) {}
				} else if (stateTimer >= 1 + loadPadding + 5 && stateTimer <= 1 + loadPadding + 11) {
					loadTileStep(1 + loadPadding + 5, stateTimer, true);
				} else if (stateTimer >= 1 + loadPadding + 12 && stateTimer <= 1 + loadPadding + 20) {
					loadSpriteStep(1 + loadPadding + 12, stateTimer);
				} else if (stateTimer == 1 + loadPadding + 21) {
					// This must follow the map step, because initGameState derives cursorHoverX
					// from columnCount.
					initGameState();
					if (saveData[48] != roundCounts[saveData[43]] / 2 || gameMode != 4) {
						if (saveData[42] == 30) {
							drawScriptItem(homeTeam, awayTeam, false);
						} else {
							drawScriptItem(homeTeam, awayTeam, false);
						}
					}
				} else if (stateTimer == 1 + loadPadding + 22) {
					// The teams are set up from the card data loaded in the previous step.
					setupTeams();
					setupFormation();
				} else if (stateTimer == 1 + loadPadding + 23) {
					// resetRound assigns graphics from boardData, so it must run after the cards
					// are loaded.
					resetRound();
					prepareMatch();
				}
			}
			refreshScreen();
			stateTimer++;
			return;
		}
	}

	/** 播放音乐 */
	private static void playMusicTrack(int track) {
		if (track == -1) {
			GameEngine.stopTrack();
			return;
		}
		GameEngine.playTrack(track);
	}

	/**
	 * 复制指定球队的数据
	 */
	private static byte[] copyUnitStats(int unit) {
		byte[] copy = new byte[19];
		// teamTable holds 19 bytes per team, of which only the first 12 are copied into byteGrid.
		System.arraycopy(teamTable, unit * 19, copy, 0, 19);
		return copy;
	}

	/**
	 * 复制指定卡牌的数据
	 */
	private static byte[] copyCardData(int card) {
		byte[] copy = new byte[14];
		// cardTable holds 14 bytes per card.
		System.arraycopy(cardTable, card * 14, copy, 0, 14);
		return copy;
	}

	/**
	 * 载入双方球队及球员卡牌数据
	 */
	private static void drawScriptItem(int unitA, int unitB, boolean skipScaling) {
		byteGrid = new byte[2][32];
		boardData = new byte[2][10][14];
		int spare = 0;
		if (unitA >= 0 && unitA <= 38) {
			System.arraycopy(copyUnitStats(unitA), 0, byteGrid[0], 0, 12);
			for (int slot = 0; slot < 10; slot++) {
				// Outside autoPlay, modes 16 and 8 fill both sides from the player's seat list
				// instead of the team's own ten cards.
				int cardIndex = gameMode == 16 && !autoPlay ? Actor.seatsA[slot]
						: gameMode == 8 && !autoPlay ? Actor.seatsB[slot]
						: unitA * 10 + slot;
				boardData[0][slot] = copyCardData(cardIndex);
				writeShortBE(byteGrid[0], 12 + slot * 2, cardIndex);
			}
		}
		if (unitB >= 0 && unitB <= 38) {
			System.arraycopy(copyUnitStats(unitB), 0, byteGrid[1], 0, 12);
			for (int slot = 0; slot < 10; slot++) {
				int cardIndex = gameMode == 16 && !autoPlay ? Actor.seatsA[slot]
						: gameMode == 8 && !autoPlay ? Actor.seatsB[slot]
						: unitB * 10 + slot;
				boardData[1][slot] = copyCardData(cardIndex);
				writeShortBE(byteGrid[1], 12 + slot * 2, cardIndex);
			}
			// These modes put the chosen lead cards in slot 0 and return before scaling. This
			// happens only when unitB is in the range 0..38.
			if (gameMode == 16) {
				boardData[0][0] = copyCardData(animTimerA);
				boardData[1][0] = copyCardData(labelIndexB);
				return;
			}
			if (gameMode == 8) {
				boardData[0][0] = copyCardData(animTimerA);
				return;
			}
			if (!skipScaling) {
				for (int slot = 0; slot < 10; slot++) {
					for (int col = 5; col <= 12; col++) {
						// Away card columns 5..12 are scaled by a percentage and truncated.
						// Example: a table value of 90 turns 80 into 72.
						boardData[1][slot][col] = (byte) (boardData[1][slot][col]
								* Actor.scaleTable[difficulty] / 100);
					}
				}
			}
		}
	}

	/** 初始化比赛数据 */
	private static void initGameState() {
		scrollLimit = 96;
		exitRequested = false;
		scrollEnabled = true;
		cursorHoverX = columnCount * 16 - 320;
		sprites[0].layer = 4;
		sprites[5].layer = 6;
		difficulty2 = -1;
		pendingSeed = -1;
		battleState = 0;
		barValues = new int[2];
		barFull = new boolean[2];
		// counters is 2 teams × 19 stats, and cellScores is 20 players × 19 stats.
		counters = new short[38];
		cellScores = new short[380];
		if (gameMode == 2 || gameMode == 4 || gameMode == 1) {
			exitPending = true;
			cursorIndex = flipped ? 0 : 5;
			dropY = 24;
			canUndo = false;
		}
		Actor.focusSeat = -1;
		Actor.selected = -1;
		dialogVisible = false;
		eventBuffer = new byte[45];
		slotBuffer = new byte[10];
		formationA = 0;
		formationIndexA = 3;
		homeFlags = 33;
		int variant = MathUtil.randomRange(0, 4);
		formationB = 0;
		formationIndexB = 3;
		awayFlags = 34;
		// Variants below 3 shift formation B by the variant and its index by three per step. Any
		// other variant keeps formation 0 and sets bit 4 of awayFlags.
		if (variant < 3) {
			formationB += variant;
			formationIndexB += 3 * variant;
		} else {
			awayFlags |= 4;
		}
		Actor.maxHp = Actor.hpTable[divisionIndex];
	}

	/** 重置回合数据 */
	private static void resetRound() {
		cameraY = 0;
		borderMode = 0;
		comboCount = 0;
		shakeTimer = 0;
		focusIndex = -1;
		actionState = -1;
		animTimerB = -1;
		hoverY = -1;
		hoverIndex2 = -1;
		flashStep = -1;
		hintStep = -1;
		fadeLevel = 0;
		cachedFlag = true;
		roundEventBuffer = new byte[45];
		Actor.lockSeat = 0;
		Actor.targetSeat = -1;
		MathUtil.selectedIndex = -1;
		Actor.targetIndex = -1;
		Actor.mode = 0;
		Actor.bonusPoints = 0;
		Actor.lastIndex = 0;
		Actor.dirty = false;
		Actor.hidden = false;
		bonusCount = 0;
		System.arraycopy(defaultLineup, 0, lineup, 0, 33);
		alarmTimer = 24;
		roundPaused = false;
		lastClock = startTime;
		barsEnabled = false;
		countdown = 80;
		Actor.pendingRefresh = false;
		// difficulty2 starts at -1 in initGameState, so the first round is period 0. Periods 0..3
		// use the regular duration; later rounds stay at period 4 with roundDurations[4 +
		// divisionIndex].
		difficulty2++;
		if (difficulty2 < 4) {
			deadlineMillis = roundDurations[divisionIndex];
			if (difficulty2 == 2) {
				barValues = new int[2];
				barFull = new boolean[2];
			}
		} else {
			difficulty2 = 4;
			deadlineMillis = roundDurations[4 + divisionIndex];
		}
		// The swap depends on flipped and on whether this is period 2 or 3.
		boolean swapSides = differs(flipped, difficulty2 == 2 || difficulty2 == 3);
		for (int slot = 0; slot < 10; slot++) {
			if (difficulty2 < 4) {
				// Actors 0..4 are home and 5..9 are away; each uses the first five cards of its
				// side.
				actors[slot].facingLeft = slot < 5 ? swapSides : !swapSides;
			} else {
				actors[slot].facingLeft = slot < 5 ? flipped : !flipped;
			}
			actors[slot].spriteId = actors[slot].facingLeft ? 0 : 1;
			actors[slot].init(0, actors[slot].spriteId);
			// Each round restores a tenth of maxHp, capped at maxHp. Example: a maxHp of 1000
			// gives +100.
			actors[slot].hp += Actor.maxHp / 10;
			if (actors[slot].hp > Actor.maxHp) {
				actors[slot].hp = Actor.maxHp;
			}
			actors[slot].speed = 100;
			actors[slot].setGraphic(boardData[slot / 5][slot % 5]);
			actors[slot].timer = 3500L;
			actors[slot].target = -1;
		}
		roundEnded = false;
		defaultCursor = 0;
		resultScore = defaultCursor;
		resultBonus = 0;
		cameraLocked = false;
		lastCursor = 0;
		acceptingInput = false;
		cancelled = true;
	}

}
