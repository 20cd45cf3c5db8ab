/*
 * Runs a landscape 480x320 game screen as a set of static per-screen routines that share one pool
 * of static state. Each menu routine repaints only when needsRedraw or dirty is set, polls keys
 * through isKeyDown, and moves on with setScreen and requestScreen. During play, updateFrame
 * either runs scripts or updates actors. renderFrame then builds a draw list sorted by
 * insertSprite and draws sprites, HUD and messages. showResults scores a finished stage and writes
 * progress into saveData at fixed byte offsets; checkSave reads that progress back when the next
 * stage starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method shown is static, so each screen routine reads and writes the same shared
 * values and the order of screen changes decides what they hold.
 */
final class Game extends Canvas implements Tables, Runnable {
	static Sprite font;
	public static Sprite[] sprites;
	private static Image frontImage;
	private static Graphics screenGraphics;
	public static int screenState;
	/**
	 * Holds the screen to return to from the help pages, and the value 14 also picks that screen's
	 * background and font style.
	 */
	public static int frameCount;
	/**
	 * Multipurpose frame counter: the loading bar fills as it rises toward 20, and the results
	 * screen uses it to gate which score rows appear.
	 */
	public static int frameCount2;
	public static long frameElapsed;
	public static boolean paused;
	public static boolean dirty;
	public static int cameraX2;
	public static int cameraY2;
	public static int lastKey;
	public static int dispatchCode;
	public static int pendingAction;
	public static int minX;
	public static int mapWidth3;
	public static int bufferedLevel;
	public static int cursorX2;
	public static boolean cameraFrozen;
	public static int anchorX;
	public static int cellCount;
	static int[] mapCells;
	static int menuType;
	public static boolean busy;
	public static boolean needsRedraw;
	public static int[] keyState;
	static long startTime;
	public static short[] guildTimes;
	public static short[] assignedSlots;
	private static byte[] unitAvailable;
	public static boolean hasAssignment;
	public static int level;
	public static int currentHealth;
	public static int rankIndex;
	public static int selectedSlot;
	public static int slotCursor;
	public static boolean critHit;
	public static int hudX;
	public static int assignedCount;
	public static int displayPercent;
	public static short energy;
	/**
	 * Set by the start menu choice; the options menu reads it to pick its text and the argument
	 * passed to enterStage.
	 */
	private static boolean hardMode;
	static int[] levelIds;
	public static int difficulty;
	public static int[] choiceCounts;
	public static boolean needsRedraw2;
	private static boolean backgroundDrawn;
	public static boolean paintDone;
	/**
	 * Counter for the blinking corner label; -1 means idle, and any value of 0 or more starts a
	 * 16-frame blink.
	 */
	static int lastSoundId;
	/**
	 * Frames left to show dialogText; drawStatusMessage decrements it and clears the text once it
	 * goes negative.
	 */
	public static int animFrame2;
	public static String dialogText;
	public static int[][] collisionGrid;
	public static int gridCount;
	/**
	 * Per-stage counters addressed by index 0 to 6; the results screen reads index 0, 1, 2 (in
	 * milliseconds) and 5.
	 */
	public static int[] lineBuffer;
	public static final int[] levelSteps;
	private static final int[] baseScores;
	private static final int[] multipliers;
	private static final int[] bonusLow;
	private static final int[] bonusMid;
	private static final int[] bonusHigh;
	public static boolean showTimer;
	public static long elapsedStart;
	/**
	 * Remaining time in the same units as frameElapsed; it ticks down only while screenState is 8.
	 */
	public static long countdown;
	/**
	 * Guards the one-time save work in showResults so that later frames of the results screen only
	 * repaint.
	 */
	public static boolean loaded;
	private static int lockTimer;
	static final int[] colorTable;
	public static int hudAlpha;
	public static int currentMenu;
	public static int cursorIndex;
	public static final int[][] animFrames;
	private static int[][] menuItems;
	public static final int[][] levelTable;
	public static int cameraX;
	public static int cameraY;
	public static Actor cursorSprite;
	public static Actor hoverSprite;
	public static byte healthCap;
	public static byte agility;
	/**
	 * Snapshot of healthCap taken when a stage is cleared; checkSave copies it back into
	 * healthCap.
	 */
	public static byte colorCode;
	/**
	 * Snapshot of agility taken when a stage is cleared; checkSave copies it back into agility.
	 */
	public static byte keyFlags;
	public static int animFrame;
	public static int messageTimer;
	public static boolean dirtyRectA;
	public static boolean dirtyRectB;
	public static Actor activeScreen;
	public static int coins;
	public static int pixelScaleX;
	public static Actor currentActor;
	public static Actor boss;
	public static Actor bottomMenu;
	public static Actor[] activeEntities;
	public static int activeCount;
	/**
	 * Draw list rebuilt every frame by drawSprites, kept in ascending hurtTimer order by
	 * insertSprite.
	 */
	public static Actor[] pooledEntities;
	public static int pooledCount;
	public static Actor[] sleepingEntities;
	public static int sleepingCount;
	public static int cursor;
	public static boolean cancelled;
	public static boolean musicOn;
	public static boolean isLocked;
	public static Actor activeDialog;
	/**
	 * Save image with fixed offsets: the progress byte per hudAlpha at 15, the unlock bits at 9,
	 * the coins short at 33, health and agility shorts at 45 and 47, best scores from 51, unit
	 * flags at 95 to 99.
	 */
	static byte[] saveData;
	public static byte[] guildBuffer;
	public static byte[] guildValid;
	public static int flagsB;
	public static AppState appState;
	public static boolean inputReady;
	static boolean inScript;
	private static String loadingText;
	private static boolean dialogOpen;
	static int keyCode;

	/**
	 * Linear search returning the first index holding n, or -1 when the array is null or has no
	 * match; for example {4, 7, 7} with n 7 gives 1.
	 */
	public static int indexOf(final short[] array, final int n) {
		if (array == null) {
			return -1;
		}
		int i;
		for (i = 0; i < array.length && array[i] != n; ++i) {
		}
		// After a full scan without a match the loop ends with i equal to the length, which this
		// test turns into -1.
		if (i > array.length - 1) {
			return -1;
		}
		return i;
	}

	private static boolean hasData() {
		for (int i = 0; i < Game.guildValid.length; ++i) {
			if (Game.guildValid[i] != 0) {
				return true;
			}
		}
		return true;
	}

	private static void drawLoadingBar() {
		if (isSoundActive() && SoundEngine.getCurrentSample(0) != 10) {
			releaseScrollBuffer();
		}
		final StringBuffer sb = new StringBuffer();
		sb.append("s_frameCounter: ");
		sb.append(Game.frameCount2);
		sb.toString();
		// From the third step on, guild data is loaded once, because of the null check, while
		// clearAnchor runs on every call.
		if (Game.frameCount2 >= 3) {
			if (Game.guildBuffer == null) {
				loadGuildData();
			}
			clearAnchor();
		}
		Game.screenGraphics.setColor(0);
		fillMirroredRect(Game.screenGraphics, 0, 0, 480, 320);
		Game.screenGraphics.setColor(16777215);
		drawRectOutline(Game.screenGraphics, 30, 301, 420, 10);
		Game.screenGraphics.setColor(16711680);
		// The bar fills proportionally to frameCount2 out of 20; at 10 it is 419*10/20 = 209
		// pixels wide, and at 20 it spans the full inner width.
		fillMirroredRect(Game.screenGraphics, 31, 302, 419 * Game.frameCount2 / 20, 9);
		Game.font.setFontStyle(3);
		Game.font.drawLabel(Game.screenGraphics, getPageString(0, 26), 240, 290, 3);
	}

	/* Three-page help screen; left/right keys page through, back key returns to the previous screen. */
	private static void handleMenuInput() {
		// The page is painted only when flagged, so key handling below sets needsRedraw so the
		// next call repaints.
		if (needsRedraw) {
			needsRedraw = false;
			drawBackground(frameCount == 14 ? -1 : 1);
			setupMenuItems(999, 240, 88);
			Game.font.setFontStyle(1);
			Game.font.drawLabel(Game.screenGraphics, getPageString(0, 6), 240, 18, 17);
			if (frameCount == 14) {
				Game.font.setFontStyle(3);
			}
			else {
				Game.font.setFontStyle(4);
			}
			// The three pages are strings 46, 47 and 48, chosen by cursorIndex 0 to 2.
			Game.font.drawLabelWrapped(Game.screenGraphics, getPageString(0, 46 + cursorIndex), 240, 170, 3);
			Game.font.drawLabelWrapped(Game.screenGraphics, new StringBuffer().append(cursorIndex + 1).append(" / ").append(3).toString(), 240, 317, 33);
			Game.font.setFontStyle(2);
			getPageString(0, 18);
		}
		if (isKeyDown(8256) || isKeyDown(4112) || isKeyDown(262144)) {
			needsRedraw = true;
		}
		if (isKeyDown(8256)) {
			// Forward paging wraps: from page index 2 the result is (2+1)%3 = 0.
			Game.cursorIndex = (Game.cursorIndex + 1) % 3;
			requestScreen(9);
		}
		else if (isKeyDown(4112)) {
			// Backward paging wraps the other way, so index 0 goes to 2.
			if (Game.cursorIndex < 1) {
				Game.cursorIndex = 2;
			}
			else {
				Game.cursorIndex = Game.cursorIndex - 1;
			}
			requestScreen(9);
		}
		if (isKeyDown(262144)) {
			cursorIndex = 0;
			// Returns to whichever screen frameCount recorded, then restores the cursor for menus
			// 0, 3, 6 and 7 on screen 2.
			setScreen(frameCount);
			requestScreen(8);
			Game.cursor = 0;
			if (screenState == 2 && (currentMenu == 0 || currentMenu == 3 || currentMenu == 6 || currentMenu == 7)) {
				// The menu entry is an int compared with the character code of 'e'; a match puts
				// the cursor on item 2, otherwise on item 1.
				if (Game.menuItems[currentMenu][0] == 'e') {
					Game.cursorIndex = 2;
					return;
				}
				Game.cursorIndex = 1;
			}
		}
	}

	private static void updateStartMenu() {
		if (dirty) {
			needsRedraw = true;
		}
		// Option 0 can only be chosen while Actor.cancelled is set; otherwise the cursor is forced
		// onto option 1.
		if (Actor.cancelled) {
			if (isKeyDown(16388)) {
				requestScreen(9);
				needsRedraw = true;
				Game.cursorIndex = 0;
			}
			else if (isKeyDown(33024)) {
				requestScreen(9);
				needsRedraw = true;
				Game.cursorIndex = 1;
			}
		}
		else {
			Game.cursorIndex = 1;
		}
		if (needsRedraw) {
			refreshRegion(screenGraphics, 0, 0, 480, 320);
			if (dirty) {
				screenGraphics.setColor(0);
				fillMirroredRect(Game.screenGraphics, 0, 0, 480, 320);
				getPageString(0, 18);
				getPageString(0, 17);
			}
			else {
				Game.screenGraphics.setColor(0);
				fillMirroredRect(Game.screenGraphics, 0, 0, 480, 320);
				getPageString(0, 18);
				getPageString(0, 17);
			}
			Game.font.setFontStyle(1);
			Game.font.drawLabelWrapped(Game.screenGraphics, getPageString(0, 126), 240, 106, 3);
			if (Actor.cancelled) {
				Game.sprites[26].drawFrame(Game.screenGraphics, 15, 240, 146, 0, 0, 0, 3);
			}
			Game.sprites[26].drawFrame(Game.screenGraphics, 15, 240, 201, 0, 0, 0, 3);
			if (Game.appState.stateId != -1) {
				// The highlight sits at 146 + cursorIndex*55, so index 0 lands on the first option
				// at 146 and index 1 on the second at 201.
				Game.sprites[26].drawFrame(Game.screenGraphics, 16, 240, 146 + Game.cursorIndex * 55, 0, 0, 0, 3);
			}
			if (Actor.cancelled) {
				Game.font.setFontStyle(3);
			}
			else {
				Game.font.setFontStyle(2);
			}
			Game.font.drawLabel(Game.screenGraphics, getPageString(0, 127), 240, 146, 3);
			Game.font.setFontStyle(3);
			Game.font.drawLabel(Game.screenGraphics, getPageString(0, 128), 240, 201, 3);
			getPageString(0, 18);
			needsRedraw = false;
		}
		// A confirmed choice arrives through appState and AppState.nextChoice rather than a key
		// test: choice 0 clears hardMode, any other sets it, and the flow moves to screen 34.
		if (Game.appState.stateId != -1 && inputReady) {
			requestScreen(10);
			needsRedraw = true;
			Game.cursorIndex = AppState.nextChoice;
			if (cursorIndex == 0) {
				hardMode = false;
			}
			else {
				hardMode = true;
			}
			cursorIndex = 1;
			setScreen(34);
		}
		if (isKeyDown(262144)) {
			needsRedraw = true;
			cursorIndex = 0;
			setScreen(14);
			requestScreen(8);
			clearKeyState();
		}
	}

	private static void updateOptionsMenu() {
		if (dirty) {
			needsRedraw = true;
		}
		if (isKeyDown(16388)) {
			requestScreen(9);
			needsRedraw = true;
			Game.cursorIndex = 0;
		}
		else if (isKeyDown(33024)) {
			requestScreen(9);
			needsRedraw = true;
			Game.cursorIndex = 1;
		}
		if (needsRedraw) {
			Game.screenGraphics.setColor(0);
			fillMirroredRect(Game.screenGraphics, 0, 0, 480, 320);
			if (dirty) {
				Game.screenGraphics.setColor(0);
				fillMirroredRect(Game.screenGraphics, 0, 0, 480, 320);
				getPageString(0, 18);
				getPageString(0, 17);
				Game.cursorIndex = 1;
			}
			drawMenuItems(5, 240, 215);
			refreshRegion(Game.screenGraphics, 0, 0, 480, 320);
			Game.font.setFontStyle(3);
			// The description text follows the mode picked on the start menu: string 129 for the
			// normal mode, 130 for hard mode.
			if (!hardMode) {
				Game.font.drawLabelWrapped(Game.screenGraphics, getPageString(0, 129), 240, 133, 3);
			}
			else {
				Game.font.drawLabelWrapped(Game.screenGraphics, getPageString(0, 130), 240, 133, 3);
			}
			needsRedraw = false;
		}
		getPageString(0, 18);
		if (Game.appState.stateId != -1 && inputReady) {
			Game.cursorIndex = AppState.nextChoice;
			// Choice 0 starts the stage, passing true to enterStage in normal mode and false in
			// hard mode. Any other choice goes back to screen 33, the same as the back key.
			if (cursorIndex == 0) {
				if (!hardMode) {
					cursorIndex = 0;
					clearKeyState();
					enterStage(true);
				}
				else {
					enterStage(false);
					Game.paintDone = true;
				}
			}
			else {
				needsRedraw = true;
				cursorIndex = 0;
				requestScreen(8);
				setScreen(33);
				clearKeyState();
			}
		}
		if (isKeyDown(262144)) {
			needsRedraw = true;
			cursorIndex = 0;
			requestScreen(8);
			setScreen(33);
			clearKeyState();
		}
	}

	private static void updateIntro() {
		// Set on every call, whether or not loading is in progress.
		dialogOpen = true;
		if (!busy) {
			if (dirty) {
				needsRedraw = true;
			}
			if (needsRedraw) {
				drawBackground(-1);
				if (frontImage != null) {
					frontImage = null;
				}
				Game.font.setFontStyle(2);
				drawMenuItems(1, 240, 62);
				needsRedraw = false;
			}
			if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(32) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(65536)) {
				needsRedraw = true;
			}
		}
		// While busy, loading is advanced and the menu neither repaints nor scrolls, but
		// processMenuKeys still runs below.
		if (busy) {
			processLoading();
		}
		// Resetting the counter here restarts the loading step sequence that frameCount2 drives.
		if (resetKeysPressed()) {
			frameCount2 = 0;
		}
		if (!busy) {
			updateMenuScroll(menuItems[1].length);
		}
		processMenuKeys(1);
	}

	private static void updateSelectScreen() {
		if (needsRedraw) {
			needsRedraw = false;
			drawBackground(-1);
			Game.font.setFontStyle(1);
			Game.font.drawLabelWrapped(Game.screenGraphics, getPageString(0, 4), 240, 60, 3);
			Game.font.setFontStyle(3);
			drawMenuItems(10, 240, 100);
			getPageString(0, 18);
			getPageString(0, 17);
		}
		if (isKeyDown(16388) || isKeyDown(33024) || isKeyDown(32) || isKeyDown(131072) || isKeyDown(262144) || isKeyDown(65536)) {
			needsRedraw = true;
		}
		updateMenuScroll(menuItems[10].length);
		processMenuKeys(10);
		// The back key leaves for screen 14 after processMenuKeys has already seen this frame's
		// keys.
		if (isKeyDown(262144)) {
			setScreen(14);
			requestScreen(8);
		}
	}

	private static void drawSprites() {
		// Drawing is clipped to the play area below the 64-pixel top band.
		setClipRegion(0, 64, 480, 256);
		pooledCount = 0;
		for (int n = 0; n < Game.activeCount; ++n) {
			Actor currentActor;
			// Actors with flag 0x80 are hidden and never drawn.
			if (Game.activeEntities[n] != null && ((currentActor = Game.activeEntities[n]).flags & 0x80) == 0x0) {
				// An off-screen actor without flag 0x10 or 0x100 is dropped from this frame. If it
				// is the focus sprite, it is released and the cursor reset, and it is still not
				// drawn.
				if (!currentActor.isOnScreen() && (currentActor.flags & 0x10) == 0x0 && (currentActor.flags & 0x100) == 0x0) {
					if (currentActor != Actor.focusSprite) {
						continue;
					}
					Actor.focusSprite.release();
					Actor.focusSprite = null;
					Actor.cursorY = 0;
					Actor.cursorX = 0;
				}
				else if (currentActor.kind != 22 && currentActor.kind != 2 && (!hasActiveScript() || currentActor.kind != 12)) {
					insertSprite(currentActor);
				}
			}
		}
		// Sleeping entities are drawn only during scripts, and only when on screen and not hidden.
		if (hasActiveScript()) {
			for (int i = 0; i < sleepingCount; ++i) {
				Actor currentActor;
				if (sleepingEntities[i] != null && (currentActor = sleepingEntities[i]).isOnScreen() && (currentActor.flags & 0x80) == 0x0) {
					insertSprite(currentActor);
				}
			}
		}
		// The player actor is added unless hidden; currentActor must be set before any frame is
		// drawn.
		if ((currentActor.flags & 0x80) == 0x0) {
			insertSprite(currentActor);
		}
		// Within each entry, the target is drawn first, then the actor, then a visible partner,
		// then that actor's HUD, so attached parts layer around their owner.
		for (int j = 0; j < pooledCount; ++j) {
			final Actor actor = pooledEntities[j];
			if (actor.target != null) {
				actor.target.updateAndDraw();
			}
			actor.updateAndDraw();
			if (actor.partner != null && actor.partner.isOnScreen() && (actor.partner.flags & 0x80) == 0x0) {
				actor.partner.updateAndDraw();
			}
			drawEntityHud(actor);
		}
	}

	/* Inserts the actor into pooledEntities, keeping the list ordered by its draw key. */
	private static void insertSprite(final Actor actor) {
		int pooledCount;
		// Finds the first slot whose key is not less than the new one, so a new actor goes before
		// existing equal keys; inserting 5 into keys 2,5,5,9 gives slot 1.
		for (pooledCount = 0; pooledCount < Game.pooledCount && Game.pooledEntities[pooledCount].hurtTimer < actor.hurtTimer; ++pooledCount) {}
		// Shifts the tail right by one; the array needs room for pooledCount+1 entries.
		for (int n = Game.pooledCount; n > pooledCount; --n) {
			Game.pooledEntities[n] = Game.pooledEntities[n - 1];
		}
		Game.pooledEntities[pooledCount] = actor;
		++Game.pooledCount;
	}

	private static void updateSprites() {
		// The player and its linked and partner actors update every frame, before any other
		// entity.
		currentActor.update();
		if (currentActor.linked != null) {
			currentActor.linked.update();
		}
		if (currentActor.partner != null) {
			currentActor.partner.update();
		}
		if (levelIds[difficulty] == 5) {
			updateSwitches();
		}
		// These flags are cleared before entity updates so that only actors updating this frame
		// can set them, and updateFrame reads them afterwards.
		Actor.dialogOpen = false;
		Actor.chargeHeld = false;
		for (int i = 0; i < activeCount; ++i) {
			if (activeEntities[i] != null) {
				(activeEntities[i]).updateDistance();
			}
			// An entity updates when it lacks flag 0x100 and is either near (distance below 2,
			// without flag 0x20) or forced active by flag 0x10.
			if (activeEntities[i] != null && ((activeEntities[i]).flags & 0x100) == 0x0 && (((activeEntities[i]).distance < 2 && ((activeEntities[i]).flags & 0x20) == 0x0) || ((activeEntities[i]).flags & 0x10) != 0x0)) {
				(activeEntities[i]).update();
				// The slot is checked again because update can empty it.
				if (activeEntities[i] != null && (activeEntities[i]).linked != null) {
					(activeEntities[i]).linked.update();
				}
				if (activeEntities[i] != null && (activeEntities[i]).partner != null) {
					(activeEntities[i]).partner.update();
				}
			}
		}
	}

	private static void updateFrame() {
		if (paintDone) {
			paintDone = false;
		}
		// The countdown runs only on screen 8, but once it reaches zero the flow switches to
		// screen 12 from any screen that calls this.
		if (showTimer && countdown > 0L && Game.screenState == 8) {
			countdown -= frameElapsed;
		}
		if (showTimer && countdown <= 0L) {
			setScreen(12);
		}
		if (isKeyDown(2048)) {
			Actor.debugFlagA = !Actor.debugFlagA;
		}
		// While a script runs, actors update only when isLocked is set.
		if (hasActiveScript()) {
			runScripts();
			if (isLocked) {
				updateSprites();
			}
		}
		else {
			updateSprites();
		}
		// A cancel drains the scripts: they keep running until none is active or cancelled is
		// cleared, all inside this one frame.
		if (cancelled) {
			while (hasActiveScript() && cancelled) {
				runScripts();
			}
			cancelled = false;
		}
		// Draws every frame of animation 88 once, the first time this runs, and skips it
		// afterwards.
		if (!backgroundDrawn) {
			if (sprites[8] != null) {
				for (int i = 0; i < (sprites[8]).getFrameCount(88); ++i) {
					sprites[8].drawAnimFrame(Game.screenGraphics, 88, i, 240, 160, 0, 0, 0);
				}
			}
			backgroundDrawn = true;
		}
		renderFrame();
		if (activeDialog != null) {
			(activeDialog).update();
		}
		if (isKeyDown(262144)) {
			cursorIndex = 0;
			Actor.showPrompt = false;
			setScreen(14);
		}
		drawHudPanel(anchorX);
		if (Actor.showPrompt) {
			sprites[3].drawAnimFrame(Game.screenGraphics, 51, frameCount2 % (sprites[3]).getFrameCount(51), 240, 80, 0, 0, 3);
			sprites[13].drawAnimFrame(Game.screenGraphics, 39, frameCount2 % (sprites[13]).getFrameCount(39), 210, 80, 0, 0, 3);
		}
		if (Actor.chargeHeld) {
			// The charge effect is placed in screen space by subtracting the camera offset from
			// the player position.
			sprites[13].drawAnimFrame(Game.screenGraphics, 108, frameCount2 % (sprites[13]).getFrameCount(17), currentActor.posX - cameraX2, currentActor.bounds[1] - cameraY2 + 35, 0, 0, 3);
		}
		drawPanelCase();
		// The top-right panel shows only outside scripts and when the player action is not 175;
		// otherwise the signal icon shows when keyCode is 512.
		if (currentActor.action != 175 && !hasActiveScript()) {
			drawTopRightTop();
		}
		else if (keyCode == 512) {
			drawSignalIcon();
		}
		if (inScript) {
			drawButtons();
		}
	}

	private static void drawBlinkIcon() {
		if (lastSoundId >= 0) {
			// The counter is incremented before the test, so it takes the values 1 to 16. The
			// label shows at 1 to 3, 8 to 11 and 16, and the counter then returns to -1.
			++lastSoundId;
			if (lastSoundId % 8 < 4) {
				final int fontSize = Game.font.fontSize;
				Game.font.setFontStyle(0);
				Game.font.drawLabel(Game.screenGraphics, getPageString(0, 95), 472, 80, 24);
				// Restores the caller's font size so the blink label does not change later text.
				Game.font.setFontStyle(fontSize);
			}
			if (lastSoundId >= 16) {
				lastSoundId = -1;
			}
		}
	}

	private static void drawStatusMessage() {
		// Setting animFrame2 to n shows the text for n+1 frames, wrapped to a 470-pixel width.
		if (animFrame2 >= 0 && Game.dialogText != null) {
			Game.font.setFontStyle(3);
			final TextRenderer renderer = Game.font;
			final short[] lineBreaks = renderer.formatText(Game.dialogText, 470, false);
			renderer.drawWrappedText(Game.screenGraphics, Game.dialogText, lineBreaks, 15, 140, 0, 3, 20, -1, TextRenderer.colorCode);
			--animFrame2;
		}
		else {
			dialogText = null;
		}
	}

	private static void renderFrame() {
		updateCamera(cameraX2, cameraY2);
		drawSprites();
		// The HUD is hidden during scripts unless isLocked is set, which is the same rule
		// updateFrame uses for actor updates.
		if (!hasActiveScript()) {
			drawHud();
		}
		else if (isLocked) {
			drawHud();
		}
		animateCurtain();
		if (hasActiveScript() && musicOn) {
			getPageString(0, 20);
		}
		drawBlinkIcon();
		drawStatusMessage();
		Game.screenGraphics.setClip(0, 0, 320, 480);
	}

	private static void updateSwitches() {
		for (int i = 0; i < gridCount; ++i) {
			final int[] array;
			// Column 4 of each grid row holds its pressed state, so entities change only on the
			// edge where the player enters or leaves the rectangle.
			if (Actor.intersects(array = collisionGrid[i], currentActor.bounds)) {
				if (collisionGrid[i][4] == 0) {
					collisionGrid[i][4] = 1;
					for (int j = 0; j < activeCount; ++j) {
						// On press, kind 9 with action 38 and kind 4 with action 47 or 49 inside
						// the rectangle gain flag 0x10, which makes updateSprites update them
						// regardless of distance.
						if (activeEntities[j] != null && (activeEntities[j].flags & 0x100) == 0x0 && ((activeEntities[j].kind == 9 && activeEntities[j].action == 38) || (activeEntities[j].kind == 4 && (activeEntities[j].action == 47 || activeEntities[j].action == 49))) && Actor.intersects(array, activeEntities[j].bounds) && (activeEntities[j].flags & 0x10) == 0x0) {
							final Actor sprite = activeEntities[j];
							sprite.flags |= 0x10;
						}
					}
				}
			}
			else if (collisionGrid[i][4] != 0) {
				collisionGrid[i][4] = 0;
				for (int k = 0; k < activeCount; ++k) {
					// On release, every non-kind-22 entity in the rectangle loses flag 0x10, and a
					// linked actor is detached with its 0x100 flag cleared.
					if (activeEntities[k] != null && (activeEntities[k].flags & 0x100) == 0x0 && activeEntities[k].kind != 22 && Actor.intersects(array, activeEntities[k].bounds) && (activeEntities[k].flags & 0x10) != 0x0) {
						final Actor sprite2 = activeEntities[k];
						sprite2.flags &= 0xFFFFFFEF;
						if (activeEntities[k].linked != null) {
							activeEntities[k].linked.flags &= 0xFFFFFEFF;
							activeEntities[k].linked = null;
						}
					}
				}
			}
		}
	}

	public static void incrementCounter(final int n) {
		// Counter 3 also sets dirtyRectA.
		++lineBuffer[n];
		if (n == 3) {
			dirtyRectA = true;
		}
	}

	private static void resetCounters() {
		// lineBuffer needs at least 7 entries.
		for (int i = 0; i < 7; ++i) {
			lineBuffer[i] = 0;
		}
	}

	private static void showResults() {
		int n = baseScores[hudAlpha];
		final int n2 = lineBuffer[0];
		// One-time save when the results first appear: units 95 to 99 are marked available, and
		// the best score is kept at 51 + hudAlpha*14 + difficulty*2, for example offset 69 for
		// hudAlpha 1 and difficulty 2.
		if (!loaded) {
			flushSaveData();
			releaseScrollBuffer();
			loaded = true;
			if (unitAvailable == null) {
				unitAvailable = new byte[5];
			}
			for (int i = 0; i < 5; ++i) {
				unitAvailable[i] = 1;
				writeByte(saveData, 95 + i, 1);
			}
			if (n > readShort(saveData, 51 + hudAlpha * 14 + difficulty * 2)) {
				writeShort(saveData, 51 + hudAlpha * 14 + difficulty * 2, (short)n);
			}
			// From here difficulty counts the next stage, so the rest of this screen uses
			// difficulty-1 for the stage just finished.
			++difficulty;
			coins += pixelScaleX;
			// Coins are capped at 999.
			if (coins > 999) {
				coins = 999;
			}
			if (difficulty < 7) {
				Game.colorCode = Game.healthCap;
				Game.keyFlags = Game.agility;
				writeByte(saveData, 8, hudAlpha);
				writeByte(saveData, 11, flagsB);
				// In the progress byte, the low nibble is the highest stage reached, the high
				// nibble is the current stage, and bit 7 is kept. For example 0x83 with difficulty
				// 4 becomes 0x80|4|0x40 = 0xC4, while 0x85 keeps its low nibble and becomes 0xC5.
				if ((readByte(saveData, 15 + hudAlpha) & 0xF) < difficulty) {
					if ((readByte(saveData, 15 + hudAlpha) & 0x80) == 0x80) {
						final StringBuffer sb2 = new StringBuffer();
						sb2.append("SAVE WITH UNLOCK: ");
						sb2.append(0x80 | difficulty);
						sb2.toString();
						writeByte(saveData, 15 + hudAlpha, 0x80 | difficulty | difficulty << 4);
					}
					else {
						final StringBuffer sb3 = new StringBuffer();
						sb3.append("SAVE WITH LOCK: ");
						sb3.append(difficulty);
						sb3.toString();
						writeByte(saveData, 15 + hudAlpha, difficulty | difficulty << 4);
					}
				}
				else if ((readByte(saveData, 15 + hudAlpha) & 0x80) == 0x80) {
					final StringBuffer sb4 = new StringBuffer();
					sb4.append("SAVE WITH UNLOCK: ");
					sb4.append(0x80 | difficulty);
					sb4.toString();
					writeByte(saveData, 15 + hudAlpha, (readByte(saveData, 15 + hudAlpha) & 0x8F) | difficulty << 4);
				}
				else {
					final StringBuffer sb5 = new StringBuffer();
					sb5.append("SAVE WITH LOCK: ");
					sb5.append(difficulty);
					sb5.toString();
					writeByte(saveData, 15 + hudAlpha, (readByte(saveData, 15 + hudAlpha) & 0xF) | difficulty << 4);
				}
				writeShort(saveData, 45, (short)Game.healthCap);
				writeShort(saveData, 47, (short)Game.agility);
				writeShort(saveData, 33, (short)Game.coins);
				writeShort(saveData, 35, (short)0);
			}
			else if (hudAlpha == 0) {
				writeByte(saveData, 15, 0x80 | difficulty - 1 | difficulty - 1 << 4);
			}
			else if (hudAlpha == 1) {
				writeByte(saveData, 16, 0x80 | difficulty - 1 | difficulty - 1 << 4);
			}
			else if (hudAlpha == 2) {
				writeByte(saveData, 17, 0x80 | difficulty - 1 | difficulty - 1 << 4);
			}
			requestScreen(3);
			syncSaveFile(true);
		}
		if (isKeyDown(196640)) {
			needsRedraw = true;
		}
		if (busy) {
			releaseScrollBuffer();
			processLoading();
		}
		else if (needsRedraw) {
			needsRedraw = false;
			if (frameCount2 == 1) {
				writeShort(saveData, 33, (short)Game.coins);
				flushSaveData();
			}
			// Setting the counter to 25 passes every reveal gate below at once, so all rows are
			// drawn in a single repaint.
			frameCount2 = 25;
			Game.screenGraphics.setClip(0, 0, 320, 480);
			drawBackground(-1);
			Game.font.setFontStyle(1);
			Game.font.drawLabel(Game.screenGraphics, getPageString(0, 59), 240, 22, 17);
			Game.font.setFontStyle(4);
			int lineCount = 0;
			for (int n4 = 0; n4 < 5; ++n4) {
				// Row 3 appears only when FLAG_BYTES has a nonzero count for the finished stage,
				// and later rows shift up when it is missing.
				if (Game.frameCount2 > 5 * n4 && (n4 != 3 || Tables.FLAG_BYTES[Game.difficulty - 1] != 0)) {
					Game.font.drawLabel(Game.screenGraphics, getPageString(0, 37 + n4), 10, 60 + 25 * lineCount, 6);
					++lineCount;
				}
			}
			if (Game.frameCount2 > 0) {
				Game.font.drawLabel(Game.screenGraphics, new StringBuffer().append("").append(n2).toString(), 470, 60, 10);
				// The score is rebuilt on each repaint from the base score plus counter 0 and the
				// coin gain scaled by multipliers, 200 per flag, and a time bonus.
				n += n2 * multipliers[Game.hudAlpha];
			}
			if (Game.frameCount2 > 5) {
				final int n5 = lineBuffer[1];
				Game.font.drawLabel(Game.screenGraphics, new StringBuffer().append("").append(n5).toString(), 470, 85, 10);
			}
			if (Game.frameCount2 > 10) {
				final int pixelScaleX = Game.pixelScaleX;
				Game.font.drawLabel(Game.screenGraphics, new StringBuffer().append("").append(pixelScaleX).toString(), 470, 110, 10);
				n += pixelScaleX * multipliers[Game.hudAlpha];
			}
			if (Game.frameCount2 > 15 && Tables.FLAG_BYTES[Game.difficulty - 1] > 0) {
				final int n6 = lineBuffer[5];
				Game.font.drawLabel(Game.screenGraphics, new StringBuffer().append("").append(n6).append("/").append(Tables.FLAG_BYTES[Game.difficulty - 1]).toString(), 470, 135, 10);
				n += n6 * 200;
			}
			if (Game.frameCount2 > 20) {
				// Counter 2 holds milliseconds. Under 180 seconds earns bonusLow, under 300
				// bonusMid, under 600 bonusHigh, and anything longer earns nothing.
				final int n7 = lineBuffer[2] / 1000;
				int n8 = 0;
				if (n7 < 180) {
					n8 = bonusLow[Game.hudAlpha];
				}
				else if (n7 < 300) {
					n8 = bonusMid[Game.hudAlpha];
				}
				else if (n7 < 600) {
					n8 = bonusHigh[Game.hudAlpha];
				}
				// Formats minutes and zero-padded seconds, so 125 seconds reads 2:05.
				String string = new StringBuffer().append(n7 / 60).append(":").toString();
				int n9 = n7 % 60;
				if (n9 < 0) {
					n9 = -n9;
				}
				if (n9 < 10) {
					string = new StringBuffer().append(string).append("0").toString();
				}
				int n10 = 4;
				if (Tables.FLAG_BYTES[Game.difficulty - 1] == 0) {
					n10 = 3;
				}
				Game.font.drawLabel(Game.screenGraphics, new StringBuffer().append(string).append(n9).toString(), 471, 60 + 25 * n10, 10);
				n += n8;
			}
			int n11 = 5;
			if (Tables.FLAG_BYTES[Game.difficulty - 1] == 0) {
				n11 = 4;
			}
			Game.font.drawLabel(Game.screenGraphics, getPageString(0, 42), 10, 60 + 25 * (n11 + 0), 6);
			Game.font.setFontStyle(1);
			Game.font.drawLabel(Game.screenGraphics, new StringBuffer().append("").append(n).toString(), 470, 60 + 25 * (n11 + 0), 10);
			int n12;
			// Filled stars are the score divided by a fifth of levelSteps, capped at 5. With a
			// step total of 5000, a score of 3200 gives 3 filled and 2 empty.
			if ((n12 = n / (Game.levelSteps[Game.difficulty - 1] / 5)) > 5) {
				n12 = 5;
			}
			for (int n13 = 0; n13 < 5; ++n13) {
				if (n12 > 0) {
					Game.sprites[26].drawFrame(Game.screenGraphics, 21, 186 + n13 * 27, 294, 0, 0, 0, 3);
				}
				else {
					Game.sprites[26].drawFrame(Game.screenGraphics, 20, 186 + n13 * 27, 294, 0, 0, 0, 3);
				}
				if (n12 > 0) {
					--n12;
				}
			}
			if (Game.difficulty < 7) {
				getPageString(0, 18);
				getPageString(0, 17);
			}
			else {
				getPageString(0, 17);
			}
		}
		// Continue goes to screen 9 for the next stage. After the last stage it resets difficulty
		// to 0 and goes to screen 24.
		if (isKeyDown(196640)) {
			requestScreen(10);
			if (Game.difficulty < 7) {
				setScreen(9);
			}
			else {
				Game.difficulty = 0;
				Game.cursorIndex = 0;
				setScreen(24);
			}
		}
		else if (isKeyDown(262144) && Game.difficulty < 7) {
			requestScreen(8);
			Game.busy = false;
			Game.cursorIndex = 0;
			setScreen(35);
			Game.frameCount2 = 0;
		}
		Game.screenGraphics.setColor(15395562);
		fillMirroredRect(Game.screenGraphics, 0, 250, 480, 65);
		// The prompt toggles every 512 milliseconds of the system clock.
		if ((System.currentTimeMillis() & 0x200L) != 0x0L) {
			Game.font.drawLabel(Game.screenGraphics, getPageString(0, 9), 240, 275, 17);
		}
	}

	private static void drawProgressBarLocal(final int n, final int n2) {
		Game.screenGraphics.setColor(14237252);
		fillMirroredRect(Game.screenGraphics, 20, 270, 440, 9);
		Game.screenGraphics.setColor(8159358);
		fillMirroredRect(Game.screenGraphics, 22, 271, 436, 7);
		if (n > 0) {
			Game.screenGraphics.setColor(16711680);
			// Fills n out of n2, so 3 of 4 gives 330 pixels; n2 must be nonzero whenever n is
			// positive.
			fillMirroredRect(Game.screenGraphics, 20, 271, n * 440 / n2, 7);
		}
		Game.font.drawLabel(Game.screenGraphics, getPageString(0, 26), 240, 285, 17);
	}

	private static void checkSave() {
		updateSaveFile();
		// Starting the stage rewrites the current-stage nibble exactly as showResults does, sets
		// bit hudAlpha at offset 9 and zeroes the short at 18.
		if (isFrameReady(Game.frameCount2) && isKeyDown(65568)) {
			Game.lockTimer = 0;
			requestScreen(10);
			if (difficulty < 7) {
				if ((readByte(saveData, 15 + hudAlpha) & 0x80) == 0x80) {
					final StringBuffer sb = new StringBuffer();
					sb.append("SAVE WITH UNLOCK: ");
					sb.append(0x80 | difficulty);
					sb.toString();
					writeByte(saveData, 15 + hudAlpha, (readByte(saveData, 15 + hudAlpha) & 0x8F) | difficulty << 4);
				}
				else {
					final StringBuffer sb2 = new StringBuffer();
					sb2.append("SAVE WITH LOCK: ");
					sb2.append(difficulty);
					sb2.toString();
					writeByte(saveData, 15 + hudAlpha, (readByte(saveData, 15 + hudAlpha) & 0xF) | difficulty << 4);
				}
			}
			writeByte(saveData, 9, readByte(saveData, 9) | 1 << hudAlpha);
			writeShort(saveData, 18, (short)0);
			// Restores the stats saved in colorCode and keyFlags when the last stage was cleared.
			Game.healthCap = Game.colorCode;
			Game.agility = Game.keyFlags;
			Actor.coinCounts[1] = Game.healthCap;
			resetKeys();
			initHud();
			requestReload();
			Game.cameraY = 160;
			Game.cameraX = 0;
			setScreen(8);
			setupFlags(difficulty);
			// Stage 6 always starts with 3 ammo; other stages take the value for hudAlpha from
			// flickerTable.
			if (difficulty == 6) {
				Actor.ammo = 3;
			}
			else {
				Actor.ammo = Actor.flickerTable[hudAlpha];
			}
			releaseScrollBufferAll();
			loadingText = null;
		}
		System.gc();
	}
}
