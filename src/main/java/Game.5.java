/*
 * Drives the game's front end on a Canvas: the loading screens, the main and sub-menus, the splash
 * screen and the in-level HUD, all drawn into the shared screenGraphics. Almost all state is
 * static and shared, and per-frame routines read it to decide what to draw and which screen comes
 * next through setScreen and requestScreen. The loaders advance one stage per value of
 * frameCount2, so they need repeated calls with a rising counter. Menu choices are integer item
 * codes held in menuItems and acted on in handleInput, which also reads and writes save slots
 * packed into saveData.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Game extends Canvas implements Tables, Runnable
{
	static Sprite font;
	/** Shared sprite resource table used across the game. */
	public static Sprite[] sprites;
	private static Image backImage;
	private static Image frontImage;
	private static Graphics screenGraphics;
	public static int screenState;
	public static int frameCount;
	public static int frameCount2;
	public static boolean paused;
	public static boolean dirty;
	/**
	 * Updated by animateCurtain to follow cameraX by at most 50 per call; the two black bars it
	 * draws are each this many pixels tall.
	 */
	public static int cameraY2;
	public static int lastKey;
	public static int dispatchCode;
	public static int queuedAction;
	public static int mapWidth3;
	public static int bufferedLevel;
	public static int cursorX2;
	public static int cursorX3;
	public static int cursorY;
	public static boolean needsRedrawFlag;
	static int[] mapCells;
	static int menuType;
	public static boolean busy;
	private static Sprite splashSprite;
	public static boolean needsRedraw;
	public static int[] keyState;
	static long startTime;
	private static Sprite menuSprite;
	private static Sprite overlaySprite;
	public static int hudX;
	public static int displayPercent;
	public static short energy;
	public static int cursorX;
	public static int cursorY2;
	public static boolean fading;
	static int[] levelIds;
	public static int difficulty;
	public static int[] choiceCounts;
	public static boolean paintDone;
	public static boolean paintQueued;
	static int lastSoundId;
	public static int animFrame2;
	public static boolean showTimer;
	public static long elapsedStart;
	public static long countdown;
	public static boolean loaded;
	/**
	 * Index of the first text line shown by drawLoadingFrame; it wraps to 0 once the visible
	 * window reaches the end of the text.
	 */
	private static int textScroll;
	private static int textWidth;
	static final int[] colorTable;
	private static Actor[] actors;
	public static int hudAlpha;
	public static int currentMenu;
	public static int cursorIndex;
	/**
	 * Item codes of each menu, indexed by menu number and then by cursor position; handleInput
	 * switches on these codes, and insertMenuItem and removeMenuItem rebuild a row at run time.
	 */
	private static int[][] menuItems;
	public static final int[][] thresholdTable;
	public static int fadeCounter;
	public static boolean layoutDirty;
	public static boolean hasHardReset;
	public static boolean bonusPending;
	public static boolean failed;
	public static int cameraX;
	public static int cameraY;
	public static Actor cursorSprite;
	public static Actor hoverSprite;
	public static byte healthCap;
	public static byte agility;
	public static byte colorCode;
	public static byte keyFlags;
	public static int animFrame;
	public static String bannerText;
	/**
	 * Frames left for bannerText; drawSubtitle counts down only positive values, so a negative
	 * timer keeps the banner up until it is cleared some other way.
	 */
	public static int messageTimer;
	/**
	 * Forces drawHud to redraw the whole top bar and drop the partial-redraw flags dirtyRectA and
	 * dirtyRectB; drawHud clears it again after drawing.
	 */
	public static boolean bossActive;
	public static boolean dirtyRectA;
	public static boolean dirtyRectB;
	public static Actor activeScreen;
	public static int cellCount;
	public static int coins;
	public static int bestValue;
	public static Actor boss;
	public static int cursor;
	static byte[] saveData;
	public static int flagsB;
	public static final int[] levelTable;
	public static int currentPage;
	public static AppState appState;
	private static int scrollOffset;
	private static String loadingText;
	public static int scrollSpeed;
	public static boolean introDone;
	public static boolean musicOn2;
	public static boolean endingDone;
	public static int currentSound;
	static MIDlet midlet;

	/**
	 * Rebuilds the Actor flag sets for a level: all three sets start at zero, bonus flag 1 is
	 * added for any level of 0 or more, and difficulty 8 then clears the three lowest collected
	 * bits.
	 */
	private static void setupFlags(int level) {
		Actor.bonusFlags = 0;
		if (level >= 0) {
			Actor.addBonusFlag(1);
		}
		Actor.buttonFlags = 0;
		Actor.collectedFlags = 0;
		for (int i = 0; i <= level; i++) {
			Actor.setButtonFlag(colorTable[level]);
		}
		if (difficulty == 8) {
			Actor.collectedFlags &= ~(1 << 0);
			Actor.collectedFlags &= ~(1 << 1);
			Actor.collectedFlags &= ~(1 << 2);
		}
	}

	/**
	 * Black full-screen frame: during the first 48 frames actors[2] animates above a progress bar,
	 * and after that a static sprite frame shows with a prompt that blinks on for 5 of every 10
	 * frames.
	 */
	private static void drawLoadingFrame() {
		setMirroredClip(screenGraphics, 0, 0, 480, 320);
		screenGraphics.setColor(0);
		fillMirroredRect(screenGraphics, 0, 0, 480, 320);
		screenGraphics.setColor(0xFF0000);
		font.setFontStyle(3);
		if (frameCount2 <= 48) {
			actors[2].posX = 240;
			actors[2].posY = 60;
			actors[2].setState(1);
			actors[2].draw(0, 0);
			actors[2].advanceFrame();
			drawProgressBar(frameCount2, 48);
		} else {
			sprites[26].drawFrame(screenGraphics, sprites[26].getFrame(1, 0), 240, 60, 0, 0, 0);
			if (frameCount2 % 10 < 5) {
				font.drawString(screenGraphics, getPageString(0, 9), 240, 270, 17);
			}
		}
		// The text is picked once by difficulty and cached, so later frames do not look it up
		// again.
		if (loadingText == null) {
			loadingText = getPageString(0, 119 + difficulty);
		}
		short[] lines = font.layoutText(loadingText, 475, false);
		textWidth = lines[0];
		font.drawLines(screenGraphics, loadingText, lines, 240, 155, textScroll, 10, 3, -1, TextRenderer.defaultStyle);
		// Scrolls one line every 40 frames, skipping frame 0; while textScroll + 10 is below
		// lines[0] it advances, otherwise it wraps, so a 12-line text steps 0, 1, 2, then back to
		// 0.
		if (frameCount2 % 40 == 0 && frameCount2 != 0) {
			if (textScroll + 10 < textWidth) {
				textScroll++;
			} else {
				textScroll = 0;
			}
		}
		scrollOffset -= scrollSpeed;
		// Resets the renderer's clip markers so later text drawing is not limited by this frame's
		// layout.
		TextRenderer.clipX = -1;
		TextRenderer.clipY = -1;
	}

	/**
	 * Same 48-frame progress display as drawLoadingFrame, but it moves on to screen 2 once the bar
	 * is full, and it unloads the stage on frame 2 and loads the logo on frame 4 along the way.
	 */
	private static void updateLoading() {
		setMirroredClip(screenGraphics, 0, 0, 480, 320);
		screenGraphics.setColor(0);
		fillMirroredRect(screenGraphics, 0, 0, 480, 320);
		screenGraphics.setColor(0xFF0000);
		font.setFontStyle(3);
		if (frameCount2 <= 48) {
			actors[2].posX = 240;
			actors[2].posY = 60;
			actors[2].setState(1);
			actors[2].draw(0, 0);
			actors[2].advanceFrame();
			drawProgressBar(frameCount2, 48);
		} else {
			setScreen(2);
		}
		// After entering screen 2, the title-type menus 0, 3, 6 and 7 start on index 2 when their
		// first entry is item 101 and on index 1 otherwise; handleInput repeats this rule every
		// time it returns to screen 2.
		if (screenState == 2) {
			if (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) {
				if (menuItems[currentMenu][0] == 101) {
					cursorIndex = 2;
				} else {
					cursorIndex = 1;
				}
			}
		}
		try {
			if (frameCount2 == 2) {
				unloadStage();
			}
			if (frameCount2 == 4 && overlaySprite == null) {
				loadLogo();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Makes the four helper actors that share sprites[26]; actors and sprites[26] must already
	 * exist, and any failure is swallowed, leaving the remaining slots unset.
	 */
	private static void createSprites() {
		try {
			for (int i = 0; i < 4; i++) {
				actors[i] = new Actor();
				actors[i].sprite = sprites[26];
				if (i == 1) {
					actors[1].setState(0);
				}
			}
		} catch (Exception e) {
			e.toString();
		}
	}

	/**
	 * Per-frame menu handler: it redraws only when needsRedraw is set, lets navigation keys
	 * request the next redraw, and sends input to the confirm dialog while busy or to cursor
	 * movement otherwise.
	 */
	private static void updateMenu() {
		if (dirty) {
			needsRedraw = true;
		}
		if (menuSprite != null) {
			menuSprite = null;
		}
		if (!busy) {
			if (needsRedraw) {
				keyState[0] = -1;
				keyState[1] = 0;
				keyState[2] = 0;
				// On frame 35, frame 0 of overlaySprite (for the title-type menus) or frame 2
				// replaces the usual background.
				if (frameCount != 35) {
					drawBackground(1);
				} else {
					if (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) {
						overlaySprite.drawFrame(screenGraphics, 0, 240, 160, 0, 0, 0);
					} else {
						overlaySprite.drawFrame(screenGraphics, 2, 240, 160, 0, 0, 0);
					}
				}
				font.setFontStyle(2);
				// Vertical anchor per menu: 65 for menu 2, 160 for menu 4, 30 for menus 0, 3, 6
				// and 7, and 88 for the rest.
				drawMenuFrame(currentMenu, 240, currentMenu == 2 ? 65 : currentMenu == 4 ? 160 : (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) ? 30 : 88);
				font.setFontStyle(2);
				needsRedraw = false;
			}
			if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(32) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(65536)) {
				needsRedraw = true;
			}
		}
		if (busy) {
			handleInputNoArg();
		} else {
			int count;
			// Menu 2 lists the entries from levelTable[currentPage] up to the smaller of the
			// slot's count and levelTable[currentPage + 1]; with a page range of 0 to 4, a count
			// of 3 gives 3 entries and a count of 7 gives 4.
			if (choiceCounts[hudAlpha] - 1 < levelTable[currentPage + 1]) {
				count = choiceCounts[hudAlpha];
			} else {
				count = levelTable[currentPage + 1];
			}
			moveCursor(currentMenu == 2 ? count - levelTable[currentPage] : menuItems[currentMenu].length);
		}
		handleInput(currentMenu);
	}

	/**
	 * Inserts value before position pos, shifting later entries right; inserting 9 at 1 into
	 * [5,6,7] gives [5,9,6,7]. No change is made if that exact value already sits at pos, and pos
	 * must be an existing index because that entry is read first.
	 */
	private static void insertMenuItem(int value, int menu, int pos) {
		if (menuItems[menu][pos] == value) {
			return;
		}
		int i = 0;
		int newi = 0;
		int[] newArray = new int[menuItems[menu].length + 1];
		while (i < menuItems[menu].length && i != pos) {
			newArray[i] = menuItems[menu][i];
			i++;
		}
		newArray[i] = value;
		for (i++; i < menuItems[menu].length + 1; i++) {
			newArray[i] = menuItems[menu][i - 1];
		}
		menuItems[menu] = newArray;
	}

	/**
	 * Builds a copy one entry shorter that leaves out the matching entry, and keeps it only when a
	 * match was found; removing 103 from [1,103,4] gives [1,4], while an absent value leaves the
	 * row as it was.
	 */
	private static void removeMenuItem(int value, int menu) {
		int i = 0;
		int newi = 0;
		boolean removed = false;
		int[] newArray = new int[menuItems[menu].length - 1];
		while (i < menuItems[menu].length) {
			if (menuItems[menu][i] == value) {
				i++;
				removed = true;
			}
			// Stops copying once the shorter array is full, which also ends the loop when the
			// match was the last entry.
			if (newi >= newArray.length) {
				break;
			}
			newArray[newi] = menuItems[menu][i];
			i++;
			newi++;
		}
		if (removed) {
			menuItems[menu] = newArray;
		}
	}

	/**
	 * Applies one frame of menu input. While busy it acts as a confirm dialog where 262144 cancels
	 * and 131072 carries out the pending item (8, 12 or 0). Otherwise 262144 steps back from the
	 * menu and the combined mask 196640 (131072 + 65536 + 32) selects the entry under the cursor.
	 */
	private static void handleInput(int menu) {
		if (busy) {
			if (isKeyDown(262144)) {
				busy = false;
				frameCount2 = 0;
			} else if (isKeyDown(131072)) {
				busy = false;
				if (menuItems[menu][cursorIndex] == 8) {
					screenState = 11;
					sleepAndCloseStore();
				} else if (menuItems[menu][cursorIndex] == 12) {
					enterStage(false);
				} else if (menuItems[menu][cursorIndex] == 0) {
					unloadStage();
					setScreen(2);
					if (screenState == 2) {
						if (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) {
							if (menuItems[currentMenu][0] == 101) {
								cursorIndex = 2;
							} else {
								cursorIndex = 1;
							}
						}
					}
				}
			}
		} else if (isKeyDown(262144)) {
			layoutDirty = false;
			if (menu == 0 || menu == 3) {
				// Backing out of menus 0 or 3 opens the same confirm dialog as item 8, so
				// confirming it reaches screen 11.
				busy = true;
				cursorIndex = 1;
				fadeCounter = 8;
				requestScreen(10);
			} else if (menu == 2) {
				cursor = 0;
				cursorIndex = 0;
				layoutDirty = true;
				setScreen(2);
				currentMenu = 9;
			} else if (menu == 9) {
				setScreen(2);
				if (screenState == 2) {
					if (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) {
						if (menuItems[currentMenu][0] == 101) {
							cursorIndex = 2;
						} else {
							cursorIndex = 1;
						}
					}
				}
			} else if (menu == 1) {
				requestScreen(10);
				clearKeyState();
				setScreen(8);
				bossActive = true;
				// Returns early so the shared requestScreen(8) below is not issued for menu 1.
				return;
			} else if (menu == 8) {
				setScreen(2);
				if (screenState == 2) {
					if (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7) {
						if (menuItems[currentMenu][0] == 101) {
							cursorIndex = 2;
						} else {
							cursorIndex = 1;
						}
					}
				}
			}
			if (menu == 0 || menu == 3 || menu == 6 || menu == 7 || menu == 10) {
			} else {
				requestScreen(8);
			}
		} else if (isKeyDown(196640) && cursorIndex != -1) {
			if (menu == 2) {
				frontImage = null;
				backImage = null;
				System.gc();
				// The cursor is relative to the current page, so cursor 1 on a page starting at
				// levelTable entry 4 selects difficulty 5.
				difficulty = cursorIndex + levelTable[currentPage];
				writeShort(saveData, 18, (short) 0);
				cursorIndex = 0;
				setScreen(9);
				return;
			}
			if (menu == 4) {
				frontImage = null;
				backImage = null;
				hudAlpha = cursorIndex;
				writeByte(saveData, 18, (byte) hudAlpha);
				writeShort(saveData, 18, (short) 0);
				// layoutDirty records that this menu was reached from the level list, so the
				// choice returns there rather than starting screen 9.
				if (layoutDirty) {
					layoutDirty = false;
					cursorIndex = 0;
					currentMenu = 2;
				} else {
					setScreen(9);
					cursorIndex = 1;
					currentMenu = 1;
				}
				return;
			}
			// Items 80, 81 and 137 stay on the current screen, so they skip the screen-10 request
			// that every other item makes.
			if (menuItems[menu][cursorIndex] != 81 && menuItems[menu][cursorIndex] != 80 && menuItems[menu][cursorIndex] != 137) {
				requestScreen(10);
			}
			switch (menuItems[menu][cursorIndex]) {
				case 0:
					busy = true;
					cursorIndex = 1;
					fadeCounter = 0;
					break;
				case 1:
					// Any progress in the low nibbles of slot bytes 15 to 17, or this slot's bit
					// in byte 9, sends the choice to screen 30 instead of wiping the save at once.
					if ((readByte(saveData, 15) & 0xF) > 0 || (readByte(saveData, 16) & 0xF) > 0 || (readByte(saveData, 17) & 0xF) > 0 || (readByte(saveData, 9) & (1 << hudAlpha)) != 0) {
						setScreen(30);
						cursorIndex = 1;
					} else {
						if ((flagsB & 0x10) != 0) {
							flagsB = 0x10;
						} else {
							flagsB = 0;
						}
						difficulty = 0;
						hudAlpha = readByte(saveData, 8);
						choiceCounts[0] = 0;
						choiceCounts[1] = 0;
						choiceCounts[2] = 0;
						// With all counts zero each slot byte becomes 0; byte 16 keeps only its
						// 0x80 bit when that bit was set.
						setByte(saveData, 15, choiceCounts[0] | choiceCounts[0] << 4);
						if ((readByte(saveData, 16) & 0x80) == 0x80) {
							setByte(saveData, 16, 0x80);
						} else {
							setByte(saveData, 16, choiceCounts[1] | choiceCounts[1] << 4);
						}
						setByte(saveData, 17, choiceCounts[2] | choiceCounts[2] << 4);
						syncSaveFile(true);
						resetProgress();
						setScreen(9);
						cursorIndex = 1;
						currentMenu = 1;
					}
					hasHardReset = false;
					bonusPending = false;
					break;
				case 2:
					frontImage = null;
					backImage = null;
					// Bits 4 to 6 of the slot byte hold the stored difficulty: a slot byte of 0xB3
					// gives (0x30) >> 4 = 3.
					difficulty = (readByte(saveData, 15 + hudAlpha) & 0x70) >> 4;
					colorCode = (byte) readShort(saveData, 45);
					// A stored zero falls back to the defaults 60 and 44, the same values
					// updateLoadStep uses.
					if (colorCode == 0) {
						colorCode = 60;
					}
					keyFlags = (byte) readShort(saveData, 47);
					if (keyFlags == 0) {
						keyFlags = 44;
					}
					hudAlpha = readByte(saveData, 8);
					flagsB = readByte(saveData, 11);
					cursorIndex = 1;
					currentMenu = 1;
					setScreen(9);
					hasHardReset = false;
					bonusPending = false;
					break;
				case 3:
					cursorIndex = 0;
					hudAlpha = readByte(saveData, 8);
					if (Actor.paused) {
						// Each slot's entry count is its low-nibble progress plus one (nibble 2
						// gives 3 entries); Actor.paused raises all three to 7.
						choiceCounts[0] = choiceCounts[1] = choiceCounts[2] = 7;
					} else {
						choiceCounts[0] = (readByte(saveData, 15) & 0xF) + 1;
						choiceCounts[1] = (readByte(saveData, 16) & 0xF) + 1;
						choiceCounts[2] = (readByte(saveData, 17) & 0xF) + 1;
					}
					currentMenu = 2;
					layoutDirty = true;
					break;
				case 4:
					if (screenState == 2) {
						setScreen(2);
						currentMenu = 8;
						// Bit 7 of byte 15 decides whether menu 8 offers item 103, inserted at
						// position 2 or removed.
						if ((readByte(saveData, 15) & 0x80) == 0x0) {
							removeMenuItem(103, 8);
						} else {
							insertMenuItem(103, 8, 2);
						}
					} else {
						cursorIndex = 0;
						setScreen(37);
					}
					break;
				case 6:
					cursorIndex = 0;
					setScreen(5);
					break;
				case 7:
					setScreen(6);
					break;
				case 8:
					busy = true;
					cursorIndex = 1;
					fadeCounter = 8;
					break;
				case 11:
					clearKeyState();
					setScreen(8);
					cursorIndex = 0;
					fadeCounter = 11;
					bossActive = true;
					break;
				case 12:
					if (Actor.debugDraw) {
						cursorIndex = 0;
					}
					setScreen(33);
					needsRedraw = true;
					break;
				case 80:
					if (musicOn2) {
						sleepAndCloseStore();
						musicOn2 = false;
					} else {
						musicOn2 = true;
						introDone = true;
						if (menu == 10) {
							requestScreen(3);
						} else {
							requestScreen(0);
						}
					}
					frameCount2 = 0;
					// When both musicOn2 and endingDone end up false, introDone is cleared, the
					// store is closed and currentSound returns to 0; case 81 repeats this.
					if (musicOn2 || endingDone) {
					} else {
						introDone = false;
						sleepAndCloseStore();
						currentSound = 0;
					}
					cursorIndex = -1;
					appState.pendingState = -1;
					break;
				case 81:
					if (endingDone) {
						endingDone = false;
					} else {
						sleepAndCloseStore();
						endingDone = true;
						introDone = true;
						if (isStoreReady()) {
							sleepAndCloseStore();
						}
						requestScreen(10);
					}
					frameCount2 = 0;
					if (musicOn2 || endingDone) {
					} else {
						introDone = false;
						sleepAndCloseStore();
						currentSound = 0;
					}
					cursorIndex = -1;
					appState.pendingState = -1;
					break;
				case 84:
					if (readByte(saveData, 15) == 0 && readByte(saveData, 16) == 0 && readByte(saveData, 17) == 0 && readByte(saveData, 9) == 0) {
						setScreen(301);
					} else {
						busy = true;
						cursorIndex = 1;
						fadeCounter = 84;
					}
					break;
				case 96:
					difficulty = 0;
					hasHardReset = true;
					bonusPending = true;
					cursorIndex = 0;
					syncSaveFile(true);
					setScreen(9);
					cursorIndex = 1;
					currentMenu = 1;
					break;
				case 101:
					setScreen(4);
					cursorIndex = 0;
					break;
				case 103:
					// Cycles the slot index through 0..1, or through 0..2 when byte 16 has bit
					// 0x80, and saves it in byte 8.
					hudAlpha = (hudAlpha + 1) % ((readByte(saveData, 16) & 0x80) == 0 ? 2 : 3);
					writeByte(saveData, 8, (byte) hudAlpha);
					// Copies the low nibble into bits 4 to 6 and keeps bit 7 and the nibble: 0x83
					// becomes 0x83 | 0x30 = 0xB3, which case 2 later reads back as 3.
					setByte(saveData, 15 + hudAlpha, (readByte(saveData, 15 + hudAlpha) & 0x8F) | ((readByte(saveData, 15 + hudAlpha) & 0xF) << 4));
					syncSaveFile(true);
					cursorIndex = -1;
					appState.pendingState = -1;
					break;
				case 134:
					cursorIndex = 0;
					currentMenu = 9;
					break;
				case 137:
					Thread urlThread = new Thread(new Runnable() {
						// Read when the Runnable is built, on the menu thread, before the new
						// thread starts.
						String url = midlet.getAppProperty("URL-SUPPORT");

						public final void run() {
							Game.platformRequest(url.trim());
						}
					});
					urlThread.start();
					// The menu thread waits one second after starting the request thread before
					// resetting the cursor.
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
					cursorIndex = -1;
					appState.pendingState = -1;
					break;
			}
		}
	}

	/**
	 * Staged start-up loader keyed to frameCount2: frame 2 reads the save, 3 page and guild data,
	 * 4 the sine table and application properties, 6 the store, 8 sprite 17, 10 the focus item, 11
	 * to 29 the sound resources 0 to 18, and any frame past 30 moves on to screen 18. Exceptions
	 * are swallowed so one failing step does not stop later frames.
	 */
	private static void updateLoadStep() {
		try {
			if (frameCount2 == 2) {
				syncSaveFile(false);
				hudAlpha = readByte(saveData, 8);
				flagsB = readByte(saveData, 11);
				cellCount = readShort(saveData, 33);
				// Counts outside 0 to 999 are clamped to 999.
				if (cellCount < 0 || cellCount > 999) {
					cellCount = 999;
				}
				colorCode = (byte) readShort(saveData, 45);
				if (colorCode == 0) {
					colorCode = 60;
				}
				keyFlags = (byte) readShort(saveData, 47);
				if (keyFlags == 0) {
					keyFlags = 44;
				}
				// The loaded values become both the current caps and the saved baseline.
				healthCap = colorCode;
				agility = keyFlags;
			} else if (frameCount2 == 3) {
				loadPageData(8);
				initGuildData();
			} else if (frameCount2 == 4) {
				initSinTable();
				String value;
				failed = (value = ((MIDlet) GloftASC3.instance).getAppProperty("HAS-BLOOD")) == null ? false : value.equals("1");
				String property_url;
				// The support-link item 137 is taken out of menu 1 when URL-SUPPORT is missing or
				// "0".
				if ((property_url = midlet.getAppProperty("URL-SUPPORT")) == null || property_url.equals("0")) {
					removeMenuItem(137, 1);
				}
			} else if (frameCount2 == 6) {
				resetStore();
			} else if (frameCount2 == 8) {
				loadTable("/6");
				sprites[17] = loadSprite(17);
				sprites[17].markDirty(3);
				Sprite.setFlags(3, 10);
				releaseData();
			} else if (frameCount2 == 10) {
				initFocusItem();
			} else if (frameCount2 > 10 && frameCount2 < 30) {
				new StringBuffer().append("Load sound: ").append(frameCount2 - 11).toString();
				// Only the first resource call passes true as its first flag and only the last
				// passes true as its second, which marks the start and end of the batch.
				if (frameCount2 == 11) {
					loadResource(frameCount2 - 11, true, false);
				} else if (frameCount2 == 29) {
					loadResource(frameCount2 - 11, false, true);
				} else {
					loadResource(frameCount2 - 11, false, false);
				}
			} else if (frameCount2 > 30) {
				frameCount2 = 0;
				setScreen(18);
				requestScreen(0);
			}
		} catch (Exception e) {
			e.toString();
		}
		if (frameCount2 > 0) {
			screenGraphics.setColor(0);
			fillMirroredRect(screenGraphics, 0, 0, 480, 320);
			screenGraphics.setColor(0xFFFFFF);
			drawRectOutline(screenGraphics, 30, 301, 420, 10);
			screenGraphics.setColor(0xFF0000);
			// The fill grows by 419/30 pixels per frame; frame 15 gives 209 pixels and frame 30
			// gives the full 419 inside the 420-pixel outline.
			fillMirroredRect(screenGraphics, 31, 302, (frameCount2 * 419) / 30, 9);
			font.setFontStyle(3);
			font.drawString(screenGraphics, getPageString(0, 26), 240, 290, 3);
		}
	}

	/**
	 * Shows the splash image and moves straight to screen 1, so it runs once per entry; table /5
	 * loads only while no splash sprite exists, and startTime is set only on the first call.
	 */
	private static void showSplash() throws Exception {
		screenGraphics.setClip(0, 0, 320, 480);
		screenGraphics.setColor(0);
		fillMirroredRect(screenGraphics, 0, 0, 480, 320);
		try {
			if (splashSprite == null) {
				loadTable("/5");
			}
			splashSprite = loadSprite(30);
			splashSprite.setBounds(0, 0, -1, -1);
			splashSprite.setImage((Image) null, 0, 0);
			releaseData();
		} catch (Exception e) {
		}
		splashSprite.drawFrame(screenGraphics, 0, 240, 170, 0, 0, 0);
		if (startTime == 0L) {
			startTime = System.currentTimeMillis();
		}
		setScreen(1);
	}

	/**
	 * Moves cameraY toward cameraX by at most 50 per call and snaps when the gap is under 50; with
	 * cameraX 0 and cameraY 120 it steps 70, 20, 0. Matching black bars of height cameraY cover
	 * the top and bottom edges.
	 */
	private static void animateCurtain() {
		if (cameraX != cameraY) {
			int delta;
			if ((delta = cameraX - cameraY) > -50 && delta < 50) {
				cameraY = cameraX;
			} else {
				cameraY += delta > 0 ? 50 : -50;
			}
		}
		screenGraphics.setClip(0, 0, 320, 480);
		if (cameraY > 0) {
			screenGraphics.setColor(0);
			fillMirroredRect(screenGraphics, 0, 0, 480, cameraY);
			fillMirroredRect(screenGraphics, 0, 320 - cameraY, 480, cameraY);
			// When the top bar is 64 pixels tall or less it no longer covers the HUD, so a full
			// HUD redraw is requested.
			if (cameraY <= 64) {
				bossActive = true;
			}
		}
	}

	/**
	 * Creates the HUD frame and bar actors on sprites[17]: healthCap 60, 80 or any other value
	 * selects frame states 12/13/14 (or 15/16/17 on difficulty 1) and bar states 53/54/55.
	 */
	private static void initHud() {
		cursorSprite = null;
		cursorSprite = new Actor();
		cursorSprite.sprite = sprites[17];
		hoverSprite = null;
		hoverSprite = new Actor();
		hoverSprite.sprite = sprites[17];
		if (healthCap == 60) {
			if (difficulty == 1) {
				cursorSprite.setState(15);
			} else {
				cursorSprite.setState(12);
			}
			hoverSprite.setState(53);
		} else if (healthCap == 80) {
			if (difficulty == 1) {
				cursorSprite.setState(16);
			} else {
				cursorSprite.setState(13);
			}
			hoverSprite.setState(54);
		} else {
			if (difficulty == 1) {
				cursorSprite.setState(17);
			} else {
				cursorSprite.setState(14);
			}
			hoverSprite.setState(55);
		}
		cursorSprite.posX = hoverSprite.posX = 0;
		cursorSprite.posY = hoverSprite.posY = 0;
		animFrame = 0;
		initSideSprite();
	}

	private static void drawSubtitle() {
		if (bannerText != null && messageTimer != 0) {
			screenGraphics.setColor(0);
			fillMirroredRect(screenGraphics, 0, 125, 480, 60);
			font.drawCentered(screenGraphics, bannerText, 240, 155, 3);
			if (messageTimer > 0) {
				messageTimer--;
			}
			if (messageTimer == 0) {
				bannerText = null;
				bossActive = true;
			}
		}
	}

	/**
	 * Draws the top HUD. It redraws the whole bar when bossActive is set, or only the coin area
	 * (dirtyRectB) or the gauge (dirtyRectA) otherwise, and then adds the banner and countdown.
	 * The background colour follows difficulty.
	 */
	private static void drawHud() {
		int y = 0;
		int color = 0;
		if (difficulty == 0 || difficulty == 1 || difficulty == 3) {
			color = 0x486050;
		} else if (difficulty == 2 || difficulty == 6) {
			color = 0x404850;
		} else {
			color = 0x303050;
		}
		if (bossActive || cursorSprite.action == 30 || cursorSprite.action == 31) {
			setMirroredClip(screenGraphics, 0, 0, 480, 64);
			if (bossActive) {
				dirtyRectB = false;
				dirtyRectA = false;
			}
			if (dirtyRectB) {
				setMirroredClip(screenGraphics, 407, 32, 32, 20);
			} else if (dirtyRectA) {
				int[] bounds = hoverSprite.updateBounds();
				setMirroredClip(screenGraphics, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
			}
			screenGraphics.setColor(color);
			fillMirroredRect(screenGraphics, 0, 0, 480, 64);
			fillMirroredRect(screenGraphics, 0, 0, 480, 0);
			fillMirroredRect(screenGraphics, 0, 64, 480, 0);
			screenGraphics.setColor(0x24B1D9);
			// Ensures healthCap is never zero, since it is the divisor for the gauge width below.
			if (healthCap == 0) {
				healthCap = 60;
			}
			if (cursorSprite.action == 30 || cursorSprite.action == 31) {
				// At the end of an upgrade animation the cap rises by 20 up to 100, and agility
				// gains 14 only when the cap was not clamped: 80 becomes 100 with +14, while 100
				// stays 100 with no gain.
				if (cursorSprite.isAnimDone()) {
					healthCap += 20;
					if (healthCap > 100) {
						healthCap = 100;
					} else {
						agility += 14;
					}
					Actor.coinCounts[1] = healthCap;
					if (cursorSprite.action == 30) {
						cursorSprite.setState(13);
						hoverSprite.setState(54);
					} else {
						cursorSprite.setState(14);
						hoverSprite.setState(55);
					}
				}
			}
			if (Actor.coinCounts[1] > healthCap) {
				Actor.coinCounts[1] = healthCap;
			}
			if (dirtyRectB || dirtyRectA) {
			} else {
				setMirroredClip(screenGraphics, 0, 0, 480, 320);
			}
			cursorSprite.draw(0, 0);
			cursorSprite.advanceFrame();
			int[] bounds = hoverSprite.updateBounds();
			// The gauge is clipped to the share of its bounds given by the current value: bounds
			// 100 wide, value 30 and cap 60 give 50 pixels.
			int width = (bounds[2] - bounds[0]) * Actor.coinCounts[1] / healthCap;
			// a non-empty bar is always at least 2 pixels wide
			setMirroredClip(screenGraphics, bounds[0], bounds[1], Actor.coinCounts[1] == 0 || width > 1 ? width : 2, bounds[3] - bounds[1]);
			hoverSprite.draw(0, 0);
			hoverSprite.advanceFrame();
			if (dirtyRectB || dirtyRectA) {
			} else {
				setMirroredClip(screenGraphics, 0, 0, 480, 320);
			}
			bossActive = false;
			setMirroredClip(screenGraphics, 380, 0, 100, 64);
			screenGraphics.setColor(color);
			fillMirroredRect(screenGraphics, 380, 0, 100, 64);
			sprites[17].drawFrame(screenGraphics, 94, 380, 32, 0, 0, 0);
			font.setFontStyle(3);
			font.drawString(screenGraphics, " " + coins, 412, 28, 6);
			dirtyRectA = false;
			dirtyRectB = false;
		}
		drawSubtitle();
		// The countdown shows in whole seconds (countdown / 1000) only while showTimer is set, the
		// game is not paused and the screen is not 14.
		if (paused || !showTimer || screenState == 14) {
		} else {
			setMirroredClip(screenGraphics, 0, 0, 480, 320);
			screenGraphics.setColor(0);
			screenGraphics.setColor(0xFFFF00);
			font.setFontStyle(0);
			int style = font.fontStyle;
			font.drawString(screenGraphics, getPageString(0, 75) + ":" + countdown / 1000L, 2, 42, 20);
			font.setFontStyle(style);
		}
	}

	private static void initSideSprite() {
		activeScreen = new Actor();
		activeScreen.sprite = getSprite(17);
	}

	/**
	 * Adds a coin and flags both the full redraw and the coin area, so the next drawHud repaints
	 * the new count.
	 */
	public static void addScore() {
		coins++;
		bossActive = true;
		dirtyRectB = true;
	}

	/**
	 * Refills the gauge value to its cap and requests the same HUD redraw as addScore.
	 */
	public static void restoreHudWidth() {
		Actor.coinCounts[1] = healthCap;
		bossActive = true;
		dirtyRectB = true;
	}
}
