import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static final int[] defaultCounts = { 2, 2, 2, 2, 2, 2 };
	public static final int[] flags;
	public static final int[] cellOffsets;
	public static GloftKBPB midlet;
	public static Graphics screenGraphics;
	public static int screenState;
	public static Random random;
	public static boolean paused;
	public static int countdown;
	static int scrollLimit;
	static Actor[] actors;
	static MathUtil[] entityPool;
	static Overlay cursor;
	public static int currentPage;
	public static int cursorB;
	static int animTimerA;
	static int labelIndexB;
	public static boolean flipped;
	static boolean sceneFlag;
	static Image bannerImage;
	static int lastKey;
	static String hintText;
	static boolean active;
	static int menuPhase;
	static int hitTimer;
	static int layoutMode;
	static int levelCount;
	static int[][] itemIndexes;
	static int boxY;
	static String statusText;
	static int charIndex;
	static int dialogIndex;
	static short[] counters;
	static byte[][] teamData;
	static final int[] bossCoords;
	static final int[] anchorY;
	static String[] creditNamesA;
	static String[] labels;
	static int gameMode;
	static long animTime;
	public static String statusText2;
	static int effectTimer;
	static int actionState;
	static int flashStep;
	static byte[] byteBuffer;
	static boolean[] slotFlags;
	static int cursorX2;
	static int cursorY2;
	static boolean waitFlag;
	static final int[] colorTable;
	static int subState;
	static boolean dialogVisible;
	static boolean confirmed;
	static int savedMode;
	static boolean finished;
	static int stripeShade;
	public static int fadeLevel;
	static int[] stripeData;
	static int[] bandPixels;
	static int[] backdrop;
	static int[] bufferInts;
	static final int bandHeight;
	static final int bandRowCount;
	static final int middleBandStart;
	static final int bottomBandStart;
	static int shakeTimer;
	static int transitionFrame;
	static int frameCounter2;
	static boolean exitPending;
	static int cursorIndex;
	static int dropY2;
	static boolean canUndo;
	static int comboCount;
	static Actor bonusSprite;
	public static short[] drawBuffer;
	public static short[] ringTable;
	public static short[] savedCameras;
	public static boolean ringFinished;
	public static int defaultCursor;
	public static int resultScore;
	public static boolean cameraLocked;
	public static boolean showEndPrompt;
	public static int lastCursor;
	public static int cursorAnchor;
	public static boolean confirmStage;
	public static boolean acceptingInput;
	public static boolean bonusReady;
	public static boolean barsEnabled;
	public static boolean defaultHide;
	public static int defaultSlot;
	public static long deadlineMillis;
	public static boolean cachedFlag;
	public static boolean drawingDialog;
	public static boolean promptActive;
	public static int pendingIndex;
	public static int lastSelection;
	public static boolean confirmed2;
	public static String[] strings;
	static int lastAction;
	static boolean drawingHidden;
	static boolean cancelled;

	/**
	 * Tutorial state machine keyed on subState. Each branch either sets advance, which calls
	 * advanceStage2, or jumps with applyCase once the actors named there are idle or at their
	 * targets.
	 */
	private static void resetFlags()
	{
		barsEnabled = false;
		boolean advance = false;
		if(subState == 0)
		{
			if(cursor.inputState != 0)
			{
				dialogVisible = true;
				applyCase(1, 0);
			}
		} 
		else if(subState == 1)
		{
			if(!confirmed && isKeyPressed(8208))
			{
				advance = true;
			} 
			else if(confirmed && actors[1].action == 0 && actors[1].idle)
			{
				applyCase(2, 1);
			}
		} 
		else if(subState == 2)
		{
			actors[1].controllable = false;
			if(!confirmed)
			{
				if(actors[1].posX > 65536)
				{
					advance = true;
				}
			} 
			else
			{
				applyCase(3, 1);
			}
		} 
		else if(subState == 3)
		{
			if(!confirmed && isKeyPressed(8208))
			{
				advance = true;
			} 
			else if(confirmed && actors[0].action == 0 && actors[0].idle)
			{
				applyCase(4, 0);
			}
		} 
		else if(subState == 4)
		{
			if(!confirmed && cursor.hasFlag(36))
			{
				advance = true;
				dialogVisible = false;
			} 
			else if(confirmed && actors[5].action == 0 && actors[5].idle && actors[5].posX < 53152)
			{
				dialogVisible = true;
				applyCase(5, 5);
			}
		}
		else if(subState == 5)
		{
			if(!confirmed && actors[0].animation == 155)
			{
				actors[0].targetIndex = -1;
				confirmed = true;
			}

			if(confirmed)
			{
				applyCase(6, 0);
			}
		} 
		else if(subState == 6)
		{
			if(!confirmed)
			{
				if(isKeyPressed(8208))
				{
					actors[0].controllable = false;
				}

				if(actors[0].idle)
				{
					advance = true;
					dialogVisible = false;
				}
			} 
			else if(confirmed)
			{
				if(actors[0].idle && actors[0].action == 0)
				{
					actors[0].setAction(19);
					actors[0].targetX = 107332;
					actors[0].targetY = 38912;
					actors[0].atTarget = false;
				} 
				else if(actors[0].action == 19 && actors[0].atTarget)
				{
					dialogVisible = true;
					applyCase(7, 0);
					actors[0].setAction(0);
				}
			}
		} 
		else if(subState == 7)
		{
			if(!confirmed && isKeyHeld(256))
			{
				actors[0].controllable = false;
				cursor.controllable = false;
			}

			if(cursor.isFinished())
			{
				confirmed = true;
				dialogVisible = false;
			}

			if(confirmed)
			{
				if(cursor.hasFlag(4096))
				{
					actors[5].controllable = false;
					actors[6].controllable = false;
				}

				if(actors[6].posX < 65536)
				{
					actors[6].controllable = true;
					actors[6].setAnimation(0, actors[6].facing);
				}

				if((actors[5].posX < 53152) && actors[5].idle && actors[5].action == 0)
				{
					actors[5].controllable = true;
					actors[6].controllable = true;
					actors[5].setAnimation(1, actors[5].facing);
					actors[6].setAnimation(0, actors[6].facing);
					actors[0].targetIndex = -1;
					Actor.holdPlayers = true;
					if(actors[0].animation == 155)
					{
						dialogVisible = true;
						applyCase(9, 0);
					}
				}
			}
		} 
		else if(subState == 9)
		{
			if(!confirmed)
			{
				actors[5].aiMode = 1;
				if(isKeyPressed(8208))
				{
					actors[0].controllable = false;
					actors[5].controllable = false;
					cursor.controllable = false;
					confirmed = true;
					dialogVisible = false;
				}
			} 
			else if(actors[0].idle && actors[0].action == 0)
			{
				actors[1].controllable = false;
				actors[5].controllable = true;
				actors[5].setAnimation(0, actors[5].facing);
				actors[0].setAction(19);
				actors[0].targetX = 85660;
				actors[0].targetY = 34504;
				actors[0].atTarget = false;
				actors[1].setAction(19);
				actors[1].targetX = 111202;
				actors[1].targetY = 38346;
				actors[1].atTarget = false;
			} 
			else if(actors[0].atTarget && actors[1].atTarget)
			{
				dialogVisible = true;
				applyCase(10, 0);
			}
		} 
		else if(subState == 10)
		{
			// The key press counts only while Actor.timingFrame is 5-6 or 14-15.
			if(!confirmed && isKeyPressed(8208) && ((Actor.timingFrame >= 5 && Actor.timingFrame <= 6) || (Actor.timingFrame >= 14 && Actor.timingFrame <= 15)))
			{
				confirmed = true;
				actors[0].controllable = false;
				Actor.eventFlags |= 1;
				actors[0].performAction();
			}

			if(actors[1].action == 15)
			{
				actors[1].controllable = false;
			}

			if(confirmed && cursor.hasFlag(4096))
			{
				if(actors[1].action == 0)
				{
					applyCase(11, 0);
					changeScreen(26, 0);
				}
			}
		}
		else if(subState == 12)
		{
			dialogVisible = true;
			if(actors[0].eventState == 109 || actors[0].eventState == 110)
			{
				if(actors[0].posX < 102912)
				{
					confirmed = false;
					if(Actor.chargeLevel >= 30)
					{
						confirmed = true;
						if(actors[0].posX > 93184)
						{
							applyCase(13, 0);
							lastAction = 100;
						}
					}
				} 
				else
				{
					confirmed = true;
				}
			}
		} 
		else if(subState == 13)
		{
			dialogVisible = true;
			if(!confirmed && isKeyHeld(256))
			{
				actors[0].controllable = false;
			}

			if(cursor.isFinished())
			{
				confirmed = true;
				dialogVisible = false;
			} 
			else if(cursor.hasFlag(4104))
			{
				dialogVisible = false;
			}

			if(confirmed && cursor.hasFlag(4096))
			{
				if(actors[0].action == 33)
				{
					applyCase(11, 0);
					changeScreen(26, 0);
				}
			}
		}

		if(advance)
		{
			advanceStage2();
		}

		// The exit key works only when a saved mode exists, outside subState 11, and with no
		// transition running.
		if(savedMode != -1 && subState != 11 && shakeTimer == 0 && isKeyPressed(1048576))
		{
			screenState = 21;
		}
	}

	private static void drawStageText()
	{
		String text = null;
		if((gameMode == 32 || (gameMode == 16 && subState != 0)) && (shakeTimer == 0))
		{
			if(dialogVisible && subState != 11)
			{
				drawingHidden = false;
				drawHud(-1, 26, 2);
				lastAction++;
				// Text strings start at 185 for subState 1. Example: subState 3 uses 187, or 188
				// under the alternate condition below.
				int textIndex = 185 + subState - 1;
				if(((subState == 7 || subState == 13) && cursorY2 >= 1) || (subState == 12 && Actor.chargeLevel >= 30 && actors[0].posX < 102912))
				{
					textIndex++;
				}

				if(!drawingHidden)
				{
					text = strings[textIndex];
					showTextAt(text, 26, 5, false);
					if(subState == 2)
					{
						drawSpriteFrame(19, 3, animTime, 303, 106, 0, 0);
						drawSpriteFrame(19, 3, animTime, 303, 136, 0, 0);
						drawSpriteFrame(19, 3, animTime, 303, 166, 0, 0);
					}
				}

				drawingHidden = false;
			} 
			else if(subState == 11)
			{
				if(waitForPrompt(-1))
				{
					screenState = 21;
				}
			}

			if(savedMode != -1 && subState != 11)
			{
				drawHud(-1, 26, 3);
				showTextAt(null, 26, 6, false);
			}
		}

		if((gameMode == 64 && (actors[0].eventState == 91 || actors[0].eventState == 92 || actors[0].eventState == 93)))
		{
			// Event states 91, 92 and 93 map to prompts 258, 259 and 260.
			waitForPrompt((actors[0].eventState == 91 ? 258 : (actors[0].eventState == 92 ? 259 : 260)));
			return;
		}

		if(gameMode == 8)
		{
			if(actors[0].eventState != 0 || shakeTimer != 0)
			{
				if(actors[0].eventState == 104 && actors[0].eventTimer == 0 && (cursor.eventTimer > 30 || (cursor.hasFlag(1) && (!cursor.hasFlag(4) && !cursor.hasFlag(32)))))
				{
					waitForPrompt(counters[0] >= Actor.thresholds[charIndex] ? 262 : 263);
					return;
				}

				if(actors[0].eventState != 99)
				{
					return;
				}

				runScriptNode(47, true);
				if(drawingHidden)
				{
					return;
				}

				text = strings[238 + charIndex];
				showTextAt(text, 47, 5, false);
			} 
			else
			{
				waitForPrompt(261);
			}

			return;
		}

		if(gameMode == 16)
		{
			if(actors[5].eventState != 0 || shakeTimer != 0)
			{
				if(actors[0].eventState == 112 && actors[0].eventTimer == 60)
				{
					waitForPrompt(Actor.scores[0] > Actor.scores[1] ? 265 : 266);
					return;
				}

				if(actors[5].eventState != 108)
				{
					return;
				}

				runScriptNode(47, true);
				if(drawingHidden)
				{
					return;
				}

				showTextAt(null, 47, 4, false);
				showTextAt(creditNamesA[animTimerA], 47, 3, false);
				text = creditNamesA[labelIndexB];
				showTextAt(text, 47, 2, false);
			} 
			else
			{
				waitForPrompt(264);
			}

			return;
		}

		if(gameMode > 4 || actors[0].eventState != 305)
		{
			return;
		}

		runScriptNode(47, true);
		if(drawingHidden)
		{
			return;
		}

		showTextAt(null, 47, 4, false);
		// Each labels entry has three strings, and +2 picks the third. flipped swaps which of
		// currentPage and cursorB goes on line 3 and which on line 2.
		showTextAt(labels[(flipped ? currentPage : cursorB) * 3 + 2], 47, 3, false);
		text = labels[(flipped ? cursorB : currentPage) * 3 + 2];
		showTextAt(text, 47, 2, false);
	}

	private static boolean waitForPrompt(int prompt)
	{
		boolean result = false;
		final int savedAction = lastAction;
		// While the HUD and text are drawn, lastAction is seen 5 lower, so the prompt appears only
		// once the counter passes 5. It is restored afterwards so callers keep their count.
		lastAction -= 5;
		if(lastAction > 0)
		{
			drawHud(-1, 26, 0);
			if(!drawingHidden)
			{
				promptActive = true;
				showTextAt((prompt == -1 ? null : formatText(prompt)), 26, 1, false);
				promptActive = false;
			}
		}

		lastAction = savedAction;
		runScriptNode(26, true);
		// The confirm key returns true only when confirmed2 is set. Otherwise it just copies
		// lastSelection into pendingIndex.
		if(isKeyPressed(8208))
		{
			if(confirmed2)
			{
				result = true;
			} 
			else
			{
				pendingIndex = lastSelection;
			}
		}

		return result;
	}

	static void clearScreen()
	{
		pendingIndex = 0;
		lastSelection = 0;
		confirmed2 = false;
		lastAction = 0;
	}

	private static void drawStripes(final boolean regenerate)
	{
		drawingDialog = true;
		setClipRect(screenGraphics, 0, 0, 320, 213);
		int index = 0;
		int shade = 0;
		int height;
		final int[] palette = fadeLevel == 1 ? ColorTables.warmColors : (fadeLevel == 2 ? ColorTables.brightColors : ColorTables.ramp);
		int y;
		// stripeData holds (height, shade) pairs. The loop stops at the screen bottom or when the
		// pairs run out.
		for(y = 0; y < 213 && index * 2 + 1 < stripeData.length; index++)
		{
			if(regenerate)
			{
				// A zero step is bumped to 1 so the shade always changes between stripes. The
				// clamp keeps it in 0..14, so the palette needs at least 15 entries.
				int step = MathUtil.randomRange(-3, 3);
				if(step == 0)
				{
					step = 1;
				}

				if((stripeShade = stripeShade + step) < 0)
				{
					stripeShade = 0;
				} 
				else if(stripeShade > 14)
				{
					stripeShade = 14;
				}

				shade = stripeShade;
				height = MathUtil.randomRange(3, 12);
				stripeData[index * 2] = height;
				stripeData[index * 2 + 1] = shade;
			} 
			else
			{
				height = stripeData[index * 2];
				shade = stripeData[index * 2 + 1];
			}

			screenGraphics.setColor(palette[shade < 0 ? 0 : shade]);
			// clip the last stripe to the bottom of the screen
			if(y + height > 213)
			{
				height = 213 - y;
				// The clipped height is stored back, so a redraw with regenerate false fills
				// exactly 213 rows again.
				stripeData[index * 2] = height;
			}

			drawLayer(0, y, 320, height);
			y += height;
		}
	}

	private static void initBands()
	{
		bandPixels = new int[20 * bandRowCount];
		int index;
		for(index = 0; index < middleBandStart; ++index)
		{
			// Each fadeColors entry covers 80 pixels, which is 4 rows of the 20-wide band. The top
			// band runs index 0 at its lowest row, next to the white middle, and the bottom band
			// mirrors it.
			bandPixels[index] = ColorTables.fadeColors[(middleBandStart - index - 1) / 80];
		}

		for(index = middleBandStart; index < bottomBandStart; ++index)
		{
			bandPixels[index] = 16777215;
		}

		for(index = bottomBandStart; index < bandPixels.length; ++index)
		{
			bandPixels[index] = ColorTables.fadeColors[(index - bottomBandStart) / 80];
		}

		// One 320x20 strip with ARGB value 0xA0000000, a translucent black. It is drawn repeatedly
		// to cover the screen.
		backdrop = new int[6400];

		for(index = 0; index < backdrop.length; ++index)
		{
			backdrop[index] = -1610612736;
		}
	}

	static void beginTransition(final int type)
	{
		shakeTimer = type;
		transitionFrame = 0;
		comboCount = 0;
		cancelled = false;
		// No sound plays for type 4 or in game modes 8 and 16.
		if(type != 4 && gameMode != 8 && gameMode != 16)
		{
			SoundPlayer.play(10, false);
		}
	}

	private static void renderTransition()
	{
		if(shakeTimer != 0)
		{
			if(shakeTimer == 4)
			{
				SoundPlayer.play(5, true);
				if((dropY2 < 24) && (dropY2 >= 19))
				{
					setClipRect(screenGraphics, 0, 0, 320, 213);
					int rowY = 0;
					if(dropY2 == 23 || dropY2 < 20)
					{
						rowY = 0;
						int row = 0;

						while(true)
						{
							if(row >= 11)
							{
								break;
							}

							// 11 strips of 20 rows give 220 rows, enough to cover the 213-row play
							// area.
							drawRgbTinted(backdrop, 0, 0, rowY, 320, 20, 160);
							rowY += 20;
							++row;
						}
					}

					flashStep = 24 - dropY2 - 1;
				} 
				else
				{
					drawTiledBand(0, 0, 320, 213, -1);
				}

				int allArrived;
				int i;
				if(frameCounter2 == 0)
				{
					actors[cursorIndex].draw(screenGraphics, false);
					screenGraphics.drawRGB(bufferInts, 0, 30, MathUtil.toScreenX(actors[cursorIndex].posX) - 15, 0, 30, MathUtil.toScreenY(actors[cursorIndex].posY), true);
					allArrived = 1;

					for(i = 0; i < 10; ++i)
					{
						if(actors[i].moveToward(actors[i].targetX, actors[i].targetY, actors[i].speed, 1, false) != 0)
						{
							allArrived = 0;
						} 
						else if(actors[i].animation < 178 || actors[i].animation > 181)
						{
							actors[i].setAnimation(178 + MathUtil.randomRange(0, 4), actors[i].facing);
						}
					}

					if(allArrived != 0)
					{
						frameCounter2 = 1;
					}
				}
				else if(frameCounter2 == 1 && shakeTimer == 4)
				{
					// When dropY2 drops below 0, the next actor is shown. The first half ends at 4
					// when flipped or 9 otherwise, then wraps with (x+1)%10 to the other half and
					// sets canUndo. The second half runs on to index 10, which ends the sequence
					// below.
					if(dropY2 < 0)
					{
						allArrived = 0;
						dropY2 = 32;
						if(flipped)
						{
							if(cursorIndex == 4)
							{
								allArrived = 1;
							} 
							else
							{
								++cursorIndex;
							}
						} 
						else if(cursorIndex == 9)
						{
							allArrived = 1;
						} 
						else if(cursorIndex == 4)
						{
							cursorIndex = 10;
						} 
						else
						{
							++cursorIndex;
						}

						if(allArrived != 0)
						{
							canUndo = true;
							cursorIndex = (cursorIndex + 1) % 10;
							dropY2 = 32;
						}
					}

					fillAndOutlineRect(0, -1, 0, 179, 320, 34);
					if(cursorIndex < 10)
					{
						// dropY2 from 0 to 23 shows the name. From 24 to 32 the sprite is placed
						// at height dropY2-24, so from 8 down to 0.
						if((dropY2 < 24) && dropY2 >= 0)
						{
							// The team record is 0 for the first five actors and 1 otherwise. A
							// big-endian unsigned short at 12 + rosterSlot*2 indexes creditNamesA.
							layoutText(creditNamesA[readBEUnsignedShort(teamData[cursorIndex < 5 ? 0 : 1], 12 + actors[cursorIndex].rosterSlot * 2)], 160, 184, 16);
						} 
						else
						{
							int slot = cursorIndex;
							if(!flipped)
							{
								// When not flipped, the slot swaps halves, so cursorIndex 2 uses
								// slot 7 and 7 uses slot 2.
								slot = cursorIndex > 4 ? cursorIndex - 5 : cursorIndex + 5;
							}

							bonusSprite.placeAt(bossCoords[slot << 1], bossCoords[(slot << 1) + 1], dropY2 - 24);
						}

						setClipRect(screenGraphics, MathUtil.toScreenX(bonusSprite.posX) - 15, MathUtil.toScreenY(bonusSprite.posY) - 213, 30, 223);
						if(dropY2 > 24 && (cursorIndex == 3 || cursorIndex == 5 || cursorIndex == 8))
						{
							setClipRect(screenGraphics, MathUtil.toScreenX(bonusSprite.posX) - 15, MathUtil.toScreenY(bonusSprite.posY) - 213, 30, 213);
						}

						for(i = 0; i < 10; ++i)
						{
							// Only actors on the same side of the %5 < 3 split as the current one
							// are drawn. Example: cursorIndex 6 (6%5=1) draws actors 0, 1, 2, 5, 6
							// and 7.
							if((cursorIndex % 5 < 3 || i % 5 >= 3) && (cursorIndex % 5 >= 3 || i % 5 < 3))
							{
								actors[i].draw(screenGraphics, false);
							}
						}

						screenGraphics.drawRGB(bufferInts, 0, 30, MathUtil.toScreenX(bonusSprite.posX) - 15, 0, 30, MathUtil.toScreenY(bonusSprite.posY), true);
					} 
					else if(dropY2 < 24)
					{
						SoundPlayer.stop();
						beginTransition(5);
					}

					if(canUndo && (scrollLimit <= 256))
					{
						scrollLimit += 20;
						// The scroll grows by 20 per frame and stops once the right edge of the
						// 320-wide view reaches 467.
						if(scrollLimit + 320 >= 467)
						{
							canUndo = false;
						}
					}

					--dropY2;
				}

				setClipRect(screenGraphics, 0, 0, 320, 213);
				drawHud(-1, 14, 8);
				showTextAt(null, 14, 9, false);
			} 
			else
			{
				++transitionFrame;
				// The skip key jumps to frame 31, so the completion actions below run on this same
				// frame.
				if(isKeyPressed(2105360))
				{
					transitionFrame = 31;
					refreshScreen();
				}

				if(transitionFrame <= 31)
				{
					int bandSpan;
					if(transitionFrame <= 23)
					{
						int bandCount;
						int tint;
						if(transitionFrame == 1)
						{
							bandCount = 5;
							tint = 63;
						} 
						else if(transitionFrame == 2)
						{
							bandCount = 3;
							tint = 127;
						} 
						else if(transitionFrame <= 6)
						{
							bandCount = 1;
							tint = 255;
						} 
						else
						{
							bandCount = 1;
							tint = 511;
						}

						bandSpan = 20 * bandCount;
						// The bands are centred on y 106, half of 213. Frame 1 draws five bands
						// (span 100, starting at y 56), frame 2 draws three, and later frames draw
						// one. The tint rises 63, 127, 255, 511 as they narrow.
						int bandY = 106 - (bandSpan >> 1);

						for(int band = 0; band < bandCount; ++band)
						{
							for(int column = 0; column < 16; ++column)
							{
								drawRgbTinted(bandPixels, middleBandStart, 0 + column * 20, bandY, 20, 20, tint);
							}

							bandY += 20;
						}

						// The top gradient sits bandHeight above the centre bands, and anything
						// above it is filled flat.
						bandY = 106 - (bandSpan >> 1) - bandHeight;
						if(bandY > 0)
						{
							fillAndOutlineRect(0, -1, 0, 0, 320, bandY);
						}

						int column;
						for(column = 0; column < 16; ++column)
						{
							drawRgbTinted(bandPixels, 0, 0 + column * 20, bandY, 20, bandHeight, tint);
						}

						bandY = 106 + (bandSpan >> 1);

						for(column = 0; column < 16; ++column)
						{
							drawRgbTinted(bandPixels, bottomBandStart, 0 + column * 20, bandY, 20, bandHeight, tint);
						}

						bandY = 106 + (bandSpan >> 1) + bandHeight;
						if(bandY < 213)
						{
							fillAndOutlineRect(0, -1, 0, bandY, 320, 213 - bandY);
						}
					}

					// Frames 23 to 31 draw the closing stripes. Frame 23 also still draws the
					// bands above.
					if(transitionFrame > 22)
					{
						int stripeCount = ColorTables.sunsetColors.length;
						int offset;
						if(transitionFrame == 23)
						{
							stripeCount = 6;
							offset = 96;
						} 
						else if(transitionFrame <= 26)
						{
							stripeCount = 6;
							offset = 296;
						} 
						else if(transitionFrame <= 28)
						{
							offset = 200;
						} 
						else if(transitionFrame <= 30)
						{
							stripeCount = 6;
							offset = 296;
						} 
						else
						{
							stripeCount = 0;
							offset = 0;
						}

						screenGraphics.setColor(16777215);
						int x;
						int y;
						int width;
						if(transitionFrame != 23)
						{
							x = 0;
							y = 0;
							width = 320;
						} 
						else
						{
							drawLayer(0, 0, offset, 213);
							x = 320 - offset;
							y = 0;
							width = offset;
						}

						drawLayer(x, y, width, 213);

						int stripe;
						for(stripe = 0; stripe < stripeCount; ++stripe)
						{
							// The stripes are mirrored from both edges. With offset 96, stripe 0
							// is drawn at x 96 and x 220.
							bandSpan = offset + stripe * 4;
							screenGraphics.setColor(ColorTables.sunsetColors[stripe]);
							drawLayer(bandSpan, 0, 4, 213);
							bandSpan = 320 - bandSpan;
							drawLayer(bandSpan - 4, 0, 4, 213);
						}
					}

					showTextAt(null, 14, 9, false);
				}

				// Frame 31 runs the action for the transition type, then clears shakeTimer and
				// sets cancelled.
				if(transitionFrame == 31)
				{
					if(shakeTimer == 3)
					{
						if((actors[defaultSlot].statusBits & 0xffff) != 0)
						{
							cachedFlag = !actors[defaultSlot].marked;
							actors[defaultSlot].sendEvent(12, 1);
						}

						actors[defaultSlot].sendEvent(10, 1);
					}
					else if(shakeTimer == 1)
					{
						changeScreen(41, 0);
					}
					else if(shakeTimer == 2)
					{
						cursor.sendEvent(31, 1);
					}
					else if(shakeTimer == 5)
					{
						exitPending = false;
						if(gameMode != 8 && gameMode != 16)
						{
							resumeGame();
						}

						clearScreen();
					}
					else if(shakeTimer == 6)
					{
						cursor.sendEvent(17, 1);
					}

					shakeTimer = 0;
					cancelled = true;
				}
			}
		}

		if(comboCount > 0 && gameMode != 32)
		{
			if(comboCount % 2 == 0 && comboCount % 3 == MathUtil.randomRange(0, 3))
			{
				int rowY = 0;
				int row = 0;

				while(true)
				{
					if(row >= 10)
					{
						break;
					}

					for(int column = 0; column < 16; ++column)
					{
						drawRgbTinted(bandPixels, middleBandStart, 0 + column * 20, rowY, 20, 20, 63);
					}

					rowY += 20;
					++row;
				}
			}

			--comboCount;
		}
	}

	private static void resetRing()
	{
		defaultCursor = 0;
		// Both cursors start at 0. The buffer sizes are multiples of the 130-entry ring:
		// 6500=50x130, 780=6x130, 260=2x130.
		resultScore = defaultCursor;
		drawBuffer = new short[6500];
		ringTable = new short[780];
		savedCameras = new short[260];
	}

	private static void handleRingSelect(final int anchorX)
	{
		if(anchorX == 0)
		{
			if(confirmStage)
			{
				drawSpriteNode(3, 36, 0, false);
				showTextAt(null, 36, 6, false);
			} 
			else
			{
				drawSpriteNode(2, 36, 0, false);
				showTextAt(null, 36, 7, false);
			}
		} 
		else
		{
			drawSpriteNode(anchorX, 36, 0, false);
		}

		runScriptNode(36, true);
		showTextAt(showEndPrompt ? strings[64] : null, 36, 3, false);
		// distances are taken around a ring of 130 entries
		int total = resultScore > cursorAnchor ? resultScore - cursorAnchor : resultScore - cursorAnchor + 130;
		// This uses >= where total uses a strict >. So lastCursor equal to cursorAnchor gives 0,
		// while resultScore equal to cursorAnchor gives a full 130.
		int progress = lastCursor >= cursorAnchor ? lastCursor - cursorAnchor : lastCursor - cursorAnchor + 130;
		// Bar width scales progress to 207 pixels over total-1 steps. Example: resultScore 10,
		// cursorAnchor 120 gives total 20; lastCursor 125 gives progress 5, so the width is
		// 5*207/19 = 54.
		fillAndOutlineRect(12910853, -1, 56, 183, progress * 207 / (total - 1), 4);
		if(!confirmStage)
		{
			// The last index is resultScore-1 taken round the ring, so resultScore 0 gives 129.
			// The cursor moves one entry per call until it gets there.
			if(lastCursor != ((resultScore - 1) + 130) % 130)
			{
				lastCursor = (lastCursor + 130 + 1) % 130;
				return;
			}

			// If the bonus is ready, the ring ends and leaves for screen 24. Otherwise a second
			// confirmation stage starts.
			if(showEndPrompt)
			{
				if(bonusReady)
				{
					ringFinished = true;
					cameraLocked = false;
					cancelled = true;
					countdown = 80;
					changeScreen(24, 0);
					barsEnabled = defaultHide;
					acceptingInput = true;
					return;
				}

				confirmStage = true;
				return;
			}

			// With a deadline pending, the command goes to the cursor instead of moving to the
			// next page.
			if(deadlineMillis > 0L)
			{
				cancelled = true;
				dispatchCommand(cursor.commandId, 6);
				actionState = -1;
				resetRing();
				return;
			}

			cancelled = true;
			resetRing();
			nextPage();
		}
	}
}
