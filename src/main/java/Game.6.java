/*
 * Loads a level in numbered steps, builds its entities from packed records, keeps their state in
 * fixed-size save records, and draws the tile map and per-entity bars. runLoadStep is called with
 * rising step numbers: page data, the off-screen buffer, the tile sheets, the level file, the
 * sprites the level needs, and finally loadStage. Entities live in actorArray, and slots freed by
 * removeEntity are reused through a stack of indices. updateCamera repaints only the newly exposed
 * tiles into a wrapping 510 by 300 image, and pntP copies the visible part of that image to the
 * screen in up to four pieces.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method here reads and writes the same level, entity and buffer
 * fields; unloadStage and clearActiveEntities are what reset them.
 */
final class Game extends Canvas implements Tables, Runnable {
	static Sprite fbl;
	private static Sprite backTiles;
	private static Sprite frontTiles;
	public static Sprite[] sprites;
	private static Graphics screenGraphics;
	public static int screenState;
	public static int iConfirm;
	public static int iBack;
	public static boolean paused;
	public static boolean useHardMode;
	public static int cameraX2;
	public static int cameraY2;
	public static int menuSlot;
	public static int grupoVal;
	public static int pendingAction;
	public static int queuedAction;
	public static int altura3;
	public static int bufferedLevel;
	public static int posX;
	public static int levelStartX;
	public static int mapWidth3;
	public static boolean cameraFrozen;
	public static int[] hudScaleA;
	public static int baseY;
	public static int ali;
	public static boolean cursorY;
	public static Scene playerUnit;
	public static Scene enemyUnit;
	static int iB;
	public static int[] descU;
	public static short[] swDir;
	public static short[] swGrow;
	public static int level;
	public static int vidDH;
	public static boolean aniD;
	public static int danoJ;
	public static int infoHeight;
	public static boolean bRandScores;
	static int[] levelIds;
	public static int difficulty;
	public static boolean vidDJump;
	private static boolean invincible;
	static int playerPerks;
	public static String messageText;
	public static int[][] infoIdxs;
	public static int infoCount;
	public static int[] lineBuffer;
	public static final int[] posM;
	public static boolean slowMode;
	public static long uTime;
	public static long uTime2;
	static final int[] tabX;
	public static int uiScaleX;
	public static boolean phaseMode;
	public static boolean colT;
	public static boolean tricked;
	public static int cameraX;
	public static Scene cursorSprite;
	public static Scene hoverSprite;
	public static byte hvzHP;
	public static byte hvzMana;
	public static byte hvzLevel;
	public static byte hvzXP;
	public static String statusText;
	public static int dialogY;
	public static boolean inDialog;
	public static boolean cameraV;
	public static Scene activeScreen;
	public static int gold;
	public static int cameraDX;
	public static int likesY;
	public static Scene activeBoss;
	static int bossRange;
	static byte[] tileSetIds;
	static byte[] tileModes;
	/**
	 * Off-screen tile image made by createBuffer and dropped by unloadStage; pntL draws into it
	 * through levelGraphics, and drawBackgroundRegion copies from it.
	 */
	private static Image levelImage;
	private static Graphics levelGraphics;
	/**
	 * When true, the next updateCamera repaints the whole visible tile range instead of only the
	 * new strips.
	 */
	private static boolean bufferDirty;
	/**
	 * bufL..bufR and bufT..bufB are the inclusive tile columns and rows that the buffer currently
	 * holds, as recorded at the end of updateCamera.
	 */
	private static int bufL;
	private static int bufT;
	private static int bufR;
	private static int bufB;
	public static boolean pressFire;
	public static Scene currentActor;
	public static Scene boss;
	public static Scene nextActor;
	public static int maxEntities;
	public static boolean postponeLoading;
	public static Scene[] actorArray;
	public static int entityArrayLength;
	public static Scene[] actorPool;
	/**
	 * Stack of actorArray indices freed by removeEntity; currentUsedEntitySlotCount is its depth,
	 * and addEntity pops from it before growing entityArrayLength.
	 */
	public static int[] tmpActorsToReplaceByOne;
	public static int currentUsedEntitySlotCount;
	public static Scene[] bossActors;
	public static int numBossActorsToDisplay;
	public static byte[] stateData;
	/**
	 * Indexed by an entity's saveIndex; removeEntity writes -99 there for persisted entities.
	 */
	public static byte[] entityPersistenceData;
	static short[] tabl2D;
	/**
	 * Packed entity records: a count byte, then that many 16-bit values, repeated to the end of
	 * the array.
	 */
	private static byte[] endData;
	private static String[] strTable;
	/**
	 * One flag per sprite id 0..32, set by countLevelSteps and read by load steps 10..42.
	 */
	private static int[] neededSprites;
	private static int altura2;
	private static int altura;
	public static int altura1;
	/**
	 * bufH and bufP hold one tile index byte per cell (0xff means empty); bufD and bufC pack two
	 * transform bits per cell.
	 */
	private static byte[] bufH;
	private static byte[] bufD;
	private static byte[] bufP;
	private static byte[] bufC;
	private static int ancD;
	private static int altD;
	private static int altD2;
	public static Scene tSC;
	static byte[] saveData;
	static boolean intro;
	public static int invNbr;
	public static int invId;
	public static int swD;

	private static void drawEntityBar(Scene scene) {
		// Health bar for kind 21; it is drawn only on screen state 8, and never when the state is
		// 0 or 15 or when hasMagikPotion is true.
		if (scene.kind == 21) {
			if (scene.state == 15) {
				return;
			}
			if (scene.state == 0) {
				return;
			}
			if (hasMagikPotion()) {
				return;
			}
			if (screenState != 8) {
				return;
			}
			sprites[17].DrawRegion(screenGraphics, 76, 241, 298, 0, 0, 0);

			// Below 60 the bar alternates red and white on even and odd iBack; below 300 it is
			// yellow, otherwise green.
			if (scene.health < 60) {
				screenGraphics.setColor(iBack % 2 == 0 ? 0xff0000 : 0xffffff);
			} else if (scene.health < 300) {
				screenGraphics.setColor(0xffff00);
			} else {
				screenGraphics.setColor(0x00ff00);
			}
			// Width is health scaled to 205 pixels at 600, so health 300 gives 300*205/600 = 102
			// pixels.
			fillMirroredRect(screenGraphics, 138, 296,
					scene.health * 205 / 600, 2);
		} else if (scene.kind == 0
				&& (scene.state == 138 || (scene.state == 157 && scene.attachment != null))) {
			int[] bbox = scene.boundingBox;
			screenGraphics.setColor(0xffffff);
			// State 138 puts the gauge 20 pixels above the box; state 157 with an attachment puts
			// it 12 pixels below.
			if (scene.state != 157) {

				drawRectOutline(screenGraphics, bbox[0] - cameraX2,
						bbox[1] - cameraY2 - 20, 35 + 0, 4);
				screenGraphics.setColor(0xff0000);

				// Fill is 33*xCombo/40, so xCombo 40 fills the full 33 pixels inside the 35-pixel
				// outline.
				fillMirroredRect(screenGraphics, bbox[0] - cameraX2 + 1,
						bbox[1] - cameraY2 - 19, 0 + 33 * Scene.xCombo
								/ 40, 3);
			} else {

				drawRectOutline(screenGraphics, bbox[0] - cameraX2, bbox[1]
						- cameraY2 + 12, 35 + 0, 4);
				screenGraphics.setColor(0xff0000);

				fillMirroredRect(screenGraphics, bbox[0] - cameraX2 + 1,
						bbox[1] - cameraY2 + 13, 0 + 33 * Scene.xCombo
								/ 40, 3);
			}
		} else if (scene.kind == 4 && scene.state == 24) {

			screenGraphics.setColor(0x7f7f7f);
			fillMirroredRect(screenGraphics, 106, 106, 106, 4);
			screenGraphics.setColor(0xffffff);
			drawRectOutline(screenGraphics, 105, 105, 107, 5);
			screenGraphics.setColor(0xd800);
			// The fixed bar at (106,106) fills in proportion progress/progressMax, so progressMax
			// must not be zero.
			fillMirroredRect(screenGraphics, 106, 106, 0 + 106 * scene.progress
					/ scene.progressMax, 4);

			scene.sprite.DrawRegion(screenGraphics, 0, 106, 80, 0, 0, 0);
		} else if (scene.kind == 4 && scene.state == 40) {
			int[] bbox = scene.boundingBox;
			screenGraphics.setColor(0xffffff);
			drawRectOutline(screenGraphics, bbox[0] - cameraX2, bbox[1]
					- cameraY2 + 15, 35 + 0, 4);
			screenGraphics.setColor(0xff0000);

			fillMirroredRect(screenGraphics, bbox[0] - cameraX2 + 1, bbox[1]
					- cameraY2 + 16, 0 + 33 * Scene.xCombo
					/ 40, 3);
		} else if (scene.kind == 9 && scene.status == 1 && scene.state != 27
				&& scene.state != 24 && scene.state != 0) {
			int[] bbox = scene.boundingBox;
			// Rank 1 and 2 widen the bar and raise the full value; with xMaxHP 100 and rank 2, h0
			// is 120, w0 is 39, and health 60 draws 60*39/120 = 19 pixels.
			int w0 = 33;
			int h0 = Scene.xMaxHP[uiScaleX];

			if (scene.rank == 1) {
				w0 = 36;
				h0 = Scene.xMaxHP[uiScaleX] * 11 / 10;
			} else if (scene.rank == 2) {
				w0 = 39;
				h0 = Scene.xMaxHP[uiScaleX] * 6 / 5;
			}
			screenGraphics.setColor(0xffffff);
			drawRectOutline(screenGraphics, scene.x - (w0 >> 1) - cameraX2,
					bbox[1] - cameraY2 - 9 + 64, w0 + 1, 4);
			// Green while health is above half of h0; at half or below it blinks red and white
			// with iBack.
			screenGraphics.setColor((scene.health > (h0 >> 1)) ? 0xff00 : iBack % 2 == 0 ? 0xff0000 : 0xffffff);

			fillMirroredRect(screenGraphics, scene.x - (w0 >> 1) - cameraX2
					+ 1, bbox[1] - cameraY2 - 10
					+ 64 + 2, scene.health * w0 / h0, 3);
		}

	}

	private static void loadScreenStep(int i) throws Exception {
		// Steps 0 to 3 are run in order by runLoadStep steps 4 to 7; other values only run the
		// collection at the end.
		if (i == 0) {
			loadResource("/14");
			backTiles = loadSprite(tileSetIds[difficulty * 2 + 0]);
			// Difficulties 4 and 5 select listener and frame 1 for the back tiles; all others use
			// 0.
			if (difficulty == 4 || difficulty == 5) {
				backTiles.SetListener(1);
			} else {
				backTiles.SetListener(0);
			}
		} else if (i == 1) {
			// When levelIds for this difficulty is 5 the front sheet is never loaded, and pntL
			// skips front tiles under the same test.
			if (levelIds[difficulty] != 5) {
				frontTiles = loadSprite(tileSetIds[difficulty * 2 + 1]);
			}
			// New tile sheets invalidate the buffer, so the next camera update repaints it fully.
			bufferDirty = true;
			releaseData();
		} else if (i == 2) {
			int ret = 0;
			if (difficulty == 4 || difficulty == 5) {
				ret = 1;
			}

			backTiles.SetListener(ret);
			backTiles.setFrame(ret, 0, -1, -1);
			backTiles.setReady(true);
		} else if (i == 3) {
			if (levelIds[difficulty] != 5) {
				byte ret = tileModes[difficulty * 2 + 1];
				frontTiles.SetListener(ret);
				frontTiles.setFrame(ret, 0, -1, -1);
				frontTiles.setReady(true);
			}
		}
		System.gc();
	}

	private static void collectGarbage() {
		System.gc();
	}

	/**
	 * Keeps an existing image and graphics, but always marks the buffer dirty so its content is
	 * repainted before use.
	 */
	private static void createBuffer() {
		if (levelImage == null) {
			levelImage = Image.createImage(300, 510);
		}

		if (levelGraphics == null) {
			levelGraphics = levelImage.getGraphics();
		}

		bufferDirty = true;
	}

	private static void updateCamera(int cameraXIn, int cameraYIn) {
		// Integer division truncates toward zero, so a negative y is shifted down one tile first;
		// y = -10 gives -40/30 = -1 rather than 0. The shift is undone after the divisions.
		if (cameraYIn < 0) {
			cameraYIn -= 30;
		}
		int pot2;
		// Tiles are 30 pixels; the view is 480 by 256, so camera x = 95 covers columns 3 to
		// (95+479)/30 = 19.
		int fillLeft = pot2 = cameraXIn / 30;
		int pnt2;
		int fillRight = pnt2 = (cameraXIn + 480 - 1) / 30;
		int pot = cameraYIn / 30;
		int pnt = (cameraYIn + 256 - 1) / 30;
		if (cameraYIn < 0) {
			cameraYIn += 30;
		}
		if (pot2 < 0) {
			pot2 = 0;
			fillLeft = 0;
		} else if (pot2 > ancD - 1) {
			pot2 = ancD - 1;
		}
		// Rows are clamped at 0 except when levelIds for this difficulty is 3, which lets negative
		// rows through; drawBackTile rejects the resulting negative indices.
		if (pot < 0 && levelIds[difficulty] != 3) {
			pot = 0;
		} else if (pot > altD - 1) {
			pot = altD - 1;
		}
		// only the newly exposed tile columns and rows are drawn into the buffer
		if (bufferDirty == false
				&& (pot2 != bufL || pnt2 != bufR)) {
			// If the new column range overlaps the old one, only the new columns on one side are
			// drawn. fillLeft or fillRight is then narrowed to the old range so the row pass below
			// does not redraw those columns.
			if (pnt2 >= bufL && pot2 <= bufR) {
				if (pot2 < bufL) {
					fillLeft = bufL;
					pntL(pot2, pot, bufL - 1, pnt);
				} else if (pnt2 > bufR) {
					fillRight = bufR;
					pntL(bufR + 1, pot, pnt2, pnt);
				}
			} else {
				bufferDirty = true;
			}
		}
		if (bufferDirty == false
				&& (pot != bufT || pnt != bufB)) {
			// Same for rows: new rows are drawn only across fillLeft..fillRight, and a range that
			// does not overlap forces a full repaint.
			if (pnt >= bufT && pot <= bufB) {
				if (pot < bufT) {
					pntL(fillLeft, pot, fillRight, bufT - 1);
				} else if (pnt > bufB) {
					pntL(fillLeft, bufB + 1, fillRight, pnt);
				}
			} else {
				bufferDirty = true;
			}
		}
		if (bufferDirty == true) {
			bufferDirty = false;
			pntL(pot2, pot, pnt2, pnt);
		}
		// Records the range the buffer now holds, which the next call compares against.
		bufL = pot2;
		bufT = pot;
		bufR = pnt2;
		bufB = pnt;
		pntP(cameraXIn, cameraYIn);
	}

	private static void pntL(int cameraXIn, int cameraYIn, int cameraX2In,
			int pnt) {
		// Column i lands at x (i%17)*30 and row r at y (r%10)*30+20, so the buffer is a ring of 17
		// by 10 tiles, that is 510 by 300 pixels.
		for (int pn2t = cameraYIn; pn2t <= pnt; pn2t++) {
			int pot = pn2t % 10;
			for (int i = cameraXIn; i <= cameraX2In; i++) {
				int dendy = i % 17;
				// Front cells use altD2 as the row stride and back cells use ancD; the back tile
				// is drawn after, so it covers the front tile at the same spot.
				if (levelIds[difficulty] != 5) {
					drawFrontTile(levelGraphics, dendy * 30, pot * 30
							- -20,
							i % altD2 + pn2t * altD2);
				}
				drawBackTile(levelGraphics, dendy * 30, pot * 30
						- -20,
						i + pn2t * ancD);
			}
		}
	}

	private static void pntP(int cameraXIn, int cameraYIn) {
		// A negative y is turned into a positive offset inside the 300-pixel ring before the
		// modulo below.
		if (cameraYIn < 0) {
			cameraYIn = cameraYIn % 300 + 300;
		}
		int i1 = cameraXIn % 510, i4 = cameraYIn % 300, i2 = (cameraXIn + 480)
				% 510, i3 = (cameraYIn + 256) % 300;

		// The view is split where it wraps past the ring's edges; camera x = 400 gives i1 = 400
		// and i2 = 880%510 = 370. The 110 pixels from 400 to 510 go first, then 370 pixels from 0
		// go at screen x 110.
		if (i2 > i1) {
			if (i3 > i4) {
				drawBackgroundRegion(i1, i4, 480, 256, 0, 64);
			} else {
				drawBackgroundRegion(i1, i4, 480, 256 - i3, 0, 64);
				drawBackgroundRegion(i1, 0, 480, i3, 0, 320 - i3);
			}
		} else {
			if (i3 > i4) {
				drawBackgroundRegion(i1, i4, 480 - i2, 256, 0, 64);
				drawBackgroundRegion(0, i4, i2, 256, 480 - i2, 64);
			} else {
				drawBackgroundRegion(i1, i4, 480 - i2, 256 - i3, 0, 64);
				drawBackgroundRegion(i1, 0, 480 - i2, i3, 0, 320 - i3);
				drawBackgroundRegion(0, i4, i2, 256 - i3, 480 - i2, 64);
				drawBackgroundRegion(0, 0, i2, i3, 480 - i2, 320 - i3);
			}
		}
	}

	private static void drawBackgroundRegion(int i1, int i, int ancD2, int i2,
			int i3, int i4) {
		// Nothing is copied unless pressFire is set.
		if (pressFire) {

			// The clip limits drawing to the destination rectangle, and the whole buffer image is
			// drawn at an offset so that the wanted source region falls inside it.
			setClipRegion(i3, i4, ancD2, i2);
			screenGraphics
					.drawImage(levelImage, 320 - (i4 - i) - 300, i3 - i1, 0);
		}
	}

	private static void drawFrontTile(Graphics gr, int i1, int i2, int i) {
		// The value 0xff marks an empty cell, which draws nothing.
		if ((bufP[i] & 0xFF) != 0xff) {
			int i3 = 0;
			int pnt2 = bufP[i] & 0xFF;
			// two transform bits per tile, four tiles per byte
			int l = (bufC[i >> 2] & 0xFF) >> ((3 - (i & 3)) << 1) & 3;
			if (l != 0) {
				if ((l & 1) != 0) {
					i3 = 1;
				}
				if ((l & 2) != 0) {
					i3 |= 2;
				}
			}
			// When a transform bit is set the draw position moves by one tile on that axis, to
			// keep the transformed tile in the same cell.
			if ((i3 & 1) != 0) {
				i1 += 30;
			}
			if ((i3 & 2) != 0) {
				i2 += 30;
			}
			frontTiles.DrawRegion(gr, pnt2, i1, i2, i3, 0, 0);
		}
	}

	private static void drawBackTile(Graphics gr, int i1, int i2, int i) {
		// Indices outside the back map are skipped; negative rows let through by updateCamera
		// reach this point.
		if (i < 0 || i >= bufH.length) {
			return;
		}
		if ((bufH[i] & 0xFF) != 0xff) {
			int i3 = 0;
			int pnt2 = bufH[i] & 0xFF;
			int l = (bufD[i >> 2] & 0xFF) >> ((3 - (i & 3)) << 1) & 3;
			if (l != 0) {
				if ((l & 1) != 0) {
					i3 = 1;
				}
				if ((l & 2) != 0) {
					i3 |= 2;
				}
				if ((l & 4) != 0) {
					i3 |= 4;
				}
			}
			if ((i3 & 1) != 0) {
				i1 += 30;
			}
			if ((i3 & 2) != 0) {
				i2 += 30;
			}
			backTiles.DrawRegion(gr, pnt2, i1, i2, i3, 0, 0);
		}
	}

	public static void addEntity(Scene _scene) {
		// -98 marks an entity with no save record, so removeEntity will not touch
		// entityPersistenceData for it.
		_scene.saveIndex = -98;
		// Freed slots are reused last-freed first; when none are free and the array holds
		// maxEntities, the entity is not stored.
		if (currentUsedEntitySlotCount > 0) {
			actorArray[tmpActorsToReplaceByOne[--currentUsedEntitySlotCount]] = _scene;
		} else {
			if (entityArrayLength < maxEntities) {
				actorArray[entityArrayLength++] = _scene;
			}
		}
	}

	public static void removeEntity(Scene _scene) {
		if (_scene == null) {
			return;
		}
		// Matches by identity. entityArrayLength never shrinks, so removed slots stay null, and
		// every scan of actorArray must skip nulls.
		for (int i = 0; i < entityArrayLength; i++) {
			if (actorArray[i] == _scene) {
				if (_scene.saveIndex != -98) {
					entityPersistenceData[_scene.saveIndex] = -99;
				}
				actorArray[i].release();
				actorArray[i] = null;
				tmpActorsToReplaceByOne[currentUsedEntitySlotCount++] = i;
				return;
			}
		}
	}

	public static Scene findEntityById(int _id) {
		// currentActor is checked first because kind-0 entities are kept there and not in
		// actorArray; otherwise the first match in slot order is returned.
		if (currentActor != null && currentActor.id == _id) {
			return currentActor;
		}
		for (int i = 0; i < entityArrayLength; i++) {
			if (actorArray[i] != null) {
				if (actorArray[i].id == _id) {
					return actorArray[i];
				}
			}
		}
		return null;
	}

	private static void clearSleepingEntities() {
		for (int i = 0; i < numBossActorsToDisplay; i++) {
			bossActors[i] = null;
		}
		numBossActorsToDisplay = 0;
	}

	private static Scene findSleepingEntityById(int _id) {
		for (int i = 0; i < numBossActorsToDisplay; i++) {
			if (bossActors[i] != null) {
				if (bossActors[i].id == _id) {
					return bossActors[i];
				}
			}
		}
		return null;
	}

	// each entity record in stateData takes 14 bytes
	public static void saveEntity(Scene _ent, int _num) {
		// Layout: byte 0 state, 1 variant, 2 x, 4 y, 6 status, 10 flags. The stored state is kept,
		// not overwritten, for a kind-9 entity whose stored state is 3 while its own state is
		// nonzero.
		if (_ent.kind != 9 || stateData[_num * 14] != 3 || _ent.state == 0) {
			stateData[_num * 14] = (byte) (_ent.state & 0xff);
		}
		stateData[_num * 14 + 1] = (byte) (_ent.variant & 0xff);

		// x and y are cut to 16 bits, so values outside the short range do not come back
		// unchanged.
		writeShort(stateData, _num * 14 + 2, (short) _ent.x);
		writeShort(stateData, _num * 14 + 4, (short) _ent.y);
		writeInt(stateData, _num * 14 + 6, _ent.status);

		// A kind-9 entity with no health left is saved with bit 0x80 added to its flags.
		if (_ent.kind == 9 && _ent.health <= 0) {
			writeInt(stateData, _num * 14 + 10, _ent.flags | 0x80);
		} else {
			writeInt(stateData, _num * 14 + 10, _ent.flags);
		}
	}

	private static void loadEntity(Scene _ent, int _num) {
		// State and variant come back unsigned, 0 to 255; flags keep any 0x80 bit that saveEntity
		// added.
		_ent.state = stateData[_num * 14] & 0xff;
		_ent.variant = stateData[_num * 14 + 1] & 0xff;
		_ent.x = readShort(stateData, _num * 14 + 2);
		_ent.y = readShort(stateData, _num * 14 + 4);
		_ent.status = readInt(stateData, _num * 14 + 6);
		_ent.flags = readInt(stateData, _num * 14 + 10);

	}

	private static void resetCollisionRange(TextRenderer _text, int _num,
			int _amount) {
		for (int i = 0; i < _amount; i++) {
			_text.setCollisionStart(_num + i, 0);
			_text.setCollisionEnd(_num + i, 0);
		}
	}

	private static void loadStage(boolean _loadSaved) {
		// Records are read in the same format as countLevelSteps reads them; a record holds at
		// most 20 values, the size of the buffer.
		int loaded = 0;
		short[] instructionBuffer = new short[20];
		int entityCounter = 0;
		Scene.resetStatics();

		infoCount = 0;
		infoIdxs = new int[10][];

		// A new stage clears the persistence bytes; a stage loaded from a save keeps them.
		if (!_loadSaved) {
			for (int i = 0; i < maxEntities; i++) {
				entityPersistenceData[i] = 0;
			}
		}

		for (; loaded < endData.length;) {

			byte paramNr = endData[loaded++];
			for (int j = 0; j < paramNr; j++) {
				// Low byte unsigned, high byte signed: bytes 0x34 0x12 give 0x1234.
				instructionBuffer[j] = (short) ((endData[loaded++] & 0xff) + (endData[loaded++] << 8));
			}

			Scene ennemy = null;

			ennemy = new Scene(instructionBuffer);

			if (ennemy.kind != 0) {
				// Only entities whose kind is not 0 take save indices, numbered in file order, so
				// the same file always gives the same numbering.
				ennemy.saveIndex = entityCounter++;

				if (!_loadSaved) {
					saveEntity(ennemy, entityCounter - 1);
				} else {
					// A record whose state byte is -99 is skipped; the counter has already moved
					// on, so later indices stay aligned.
					if (stateData[(entityCounter - 1) * 14] == -99) {
						continue;
					}

					loadEntity(ennemy, entityCounter - 1);
				}
			}

			ennemy.applyCommand(instructionBuffer);

			if (ennemy.kind == 0) {
				// Only the first kind-0 record becomes currentActor. Kind 23 uses a save index but
				// never enters actorArray.
				if (currentActor == null) {
					currentActor = ennemy;
				}
			} else if (ennemy.kind != 23) {

				addEntity(ennemy);
				// Assumes addEntity appended at the end, which holds while no freed slots are
				// pending, as after clearActiveEntities.
				actorArray[entityArrayLength - 1].saveIndex = entityCounter - 1;
			}
		}

	}

	private static void clearActiveEntities() {
		for (int i = 0; i < entityArrayLength; i++) {
			if (actorArray[i] != null) {
				actorArray[i].release();
				actorArray[i] = null;
			}
		}
		// Resetting both counts empties the array and the free-slot stack together, so no stale
		// index can be reused.
		entityArrayLength = 0;
		currentUsedEntitySlotCount = 0;
		currentActor = null;
		enemyUnit = null;
		statusText = null;

		restoreTiles();

	}

	private static void loadMenu() throws Exception {
		loadResource("/2");
		tabl2D = (short[]) readObjectAt(0);

		fbl = loadSprite(1);
		fbl.setRegions(tabl2D);
		fbl.mode = 1;
		releaseData();
	}

	private static void loadLevelFile(int _levelId) throws Exception {
		Scene.keyFlags = false;
		Scene.shieldUp = false;
		Scene.skillFlags = 0L;
		Scene.hasDialog = false;
		Scene.debugDraw = false;
		invincible = false;
		invNbr = -1;
		invId = 0;
		swD = 0;
		loadResource(strTable[_levelId]);
		// These locals shadow the fields bufL and bufC; the tile-range and transform fields are
		// not changed here.
		byte[] bufL = readBytesAt(0);
		byte[] bufC = readBytesAt(6);
		releaseData();

		// Record 0 of the level resource becomes the entity records for loadStage, and record 6
		// goes to loadScripts.
		endData = bufL;
		loadScripts(bufC);
	}

	private static void countLevelSteps() {

		// Flags are cleared first so sprites needed by an earlier level are not loaded again.
		for (int z = 0; z < 33; z++) {
			neededSprites[z] = 0;
		}

		short[] instructionBuffer = new short[20];

		int i = 0;

		for (; i < endData.length;) {

			byte paramNr = endData[i++];
			for (int j = 0; j < paramNr; j++) {
				instructionBuffer[j] = (short) ((endData[i++] & 0xff) + (endData[i++] << 8));
			}

			// The first value of each record is a type; types past the typeToSprite table, or
			// mapped to -1, need no sprite. endData must already be set by load step 8.
			if (instructionBuffer[0] < Scene.typeToSprite.length
					&& Scene.typeToSprite[instructionBuffer[0]] != -1) {
				neededSprites[Scene.typeToSprite[instructionBuffer[0]]] = 1;
			}
		}
	}

	private static boolean runLoadStep(int step) {
		try {
			// Returns true only once step is past 47, so the caller can keep stepping until true.
			// Steps 0 and below only run the collection in loadScreenStep.
			if (step == 1) {
				loadPageData(1 + difficulty);
				return false;
			}

			if (step == 2) {
				createBuffer();
				return false;
			}

			if (step == 3) {
				loadLevel(difficulty);
				return false;
			}

			if (step < 8) {
				int screenStep = step - 4;
				loadScreenStep(screenStep);
				return false;
			}

			if (step == 8) {
				loadLevelFile(difficulty);
				return false;
			}

			if (step == 9) {
				loadResource("/5");
				countLevelSteps();

				// Sprites 31 and 32 are loaded on every level, but only if not already held.
				if (sprites[31] == null) {
					sprites[31] = loadSprite(31);
					sprites[31].setFrame(0, 0, -1, -1);
					sprites[31].setReady(true);
				}

				if (sprites[32] == null) {
					sprites[32] = loadSprite(32);
					sprites[32].setFrame(0, 0, -1, -1);
					sprites[32].setReady(true);
				}
				return false;
			}

			if (step < 43) {

				// Steps 10 to 42 map to sprite ids 0 to 32 and load only the ones flagged by
				// countLevelSteps; at difficulty 1, sprite 0 comes from image 20.
				int spriteId = step - 10;

				if (neededSprites[spriteId] == 1) {

					if (spriteId == 0 && difficulty == 1) {
						sprites[spriteId] = loadSprite(20);
					} else {
						sprites[spriteId] = loadSprite(spriteId);
					}

					// Unless tricked is set, some collision entries are zeroed: sprite 8 entries
					// 145 to 152, sprite 23 entries 5 to 7, and sprite 25 entry 12.
					if (!tricked) {
						if (spriteId == 8) {
							resetCollisionRange(sprites[spriteId], 29 * 5, 8);
							return false;
						} else if (spriteId == 23) {
							resetCollisionRange(sprites[spriteId], 5, 3);
							return false;
						} else if (spriteId == 25) {
							resetCollisionRange(sprites[spriteId], 12 * 1, 1);
						}

						return false;
					}
				}

				return false;
			}

			// Comes after the sprite steps, which run while the resource opened at step 9 is still
			// loaded.
			if (step == 43) {
				releaseData();
				return false;
			}

			if (step == 44) {

				if (sprites[4] != null) {
					sprites[4].setFrame(0, 0, -1, -1);
					sprites[4].setReady(true);
				}
				return false;
			}

			if (step == 45) {

				if (sprites[3] != null) {
					sprites[3].setFrame(0, 0, -1, -1);
					sprites[3].setReady(true);
				}

				if (sprites[19] != null) {
					sprites[19].setFrame(0, 0, -1, -1);
					sprites[19].setReady(true);
				}
				return false;
			}

			if (step == 46) {

				sprites[17].setFrame(0, 0, -1, -1);
				sprites[17].setReady(true);
				return false;
			}

			if (step == 47) {
				// Builds the stage as new, not from a save. Sprite 8, when present, then gets two
				// data records from its own resource.
				loadStage(false);

				if (sprites[8] != null) {
					loadResource("/15");
					byte[] data = readBytesAt(0);
					sprites[8].setData(0, data);
					data = readBytesAt(1);
					sprites[8].setData(1, data);
					releaseData();
				}
				return false;
			}

			if (step > 47) {
				return true;
			}
		} catch (Exception e) {

			(new StringBuffer())
					.append("ERROR while creating level : ").append(e)
					.append(" during step : ").append(step).toString();
			// A step that throws returns false, the same as one that succeeds.
			return false;
		}
		return false;
	}

	private static void unloadStage() {
		clearActiveEntities();

		endData = null;

		levelGraphics = null;
		levelImage = null;

		Scene.resetStatics();
		clearScripts();

		collectGarbage();
		releaseBuffers();

		backTiles = null;
		frontTiles = null;

		if (activeBoss != null) {
			activeBoss.sprite = null;
			activeBoss = null;
		}

		if (cursorSprite != null) {
			cursorSprite.sprite = null;
			cursorSprite = null;
		}

		if (hoverSprite != null) {
			hoverSprite.sprite = null;
			hoverSprite = null;
		}

		for (int id = 0; id < 33; id++) {
			if (sprites[id] != null) {
				// Sprites 16, 17, 26 and 32 stay loaded between stages; all others are dropped.
				if (id != 17 && id != 16 && id != 26
						&& id != 32) {
					sprites[id] = null;
				}
			}
		}

		for (int i = 0; i < maxEntities; i++) {
			if (actorPool[i] != null) {
				actorPool[i].sprite = null;
				actorPool[i] = null;
			}
		}

		// Clears every page that loadPageData may have loaded at step 1, which uses 1 +
		// difficulty.
		for (int i = 1; i < 9; i++) {
			clearPage(i);
		}

		if (playerUnit != null) {
			playerUnit.sprite = null;
		}
		playerUnit = null;
		activeScreen = null;

		infoCount = 0;
		infoIdxs = null;

		Sprite.applyFlag(4);
		Sprite.applyFlag(5);

		playerPerks = -1;
		messageText = null;
		tSC = null;

		System.gc();
	}

	private static void enterStage(boolean loadData) {
		intro = false;

		Scene.keyFlags = false;
		messageText = null;

		if (slowMode) {
			slowMode = false;
			uTime2 = -1L;
		}

		// colT is set only when a stage at difficulty 0 is entered fresh with phaseMode on.
		if (phaseMode == true
				&& loadData == false
				&& difficulty == 0) {
			colT = true;
		}

		Scene.shieldUp = false;
		Scene.skillFlags = 0L;
		Scene.hasDialog = false;
		Scene.dialogOpen = false;

		if (loadData == false) {
			Scene.debugDraw = false;
		}
		clearActiveEntities();

		// Must follow clearActiveEntities, since loadStage appends to actorArray and sets
		// currentActor only when it is null.
		loadStage(loadData);

		if (loadData) {
			incrementCounter(1);
			// A nonzero short at offset 18 means the save holds player data; it restores position,
			// facing, flags, counters and health values. lineBuffer[2] is stored in thousands.
			if (readShort(saveData, 18) != 0) {

				currentActor.x = readShort(saveData, 19);
				currentActor.y = readShort(saveData, 21);
				currentActor.flipped = (readShort(saveData, 23) == 1);
				Scene.collectedFlags = readShort(saveData, 25);
				Scene.buttonFlags = readShort(saveData, 27);
				lineBuffer[0] = readShort(saveData, 35);
				lineBuffer[3] = readShort(saveData, 37);
				lineBuffer[2] = readShort(saveData, 39) * 1000;
				lineBuffer[5] = readShort(saveData, 43);

				hvzHP = (byte) readShort(saveData, 29);
				hvzMana = (byte) readShort(saveData, 31);
				gold = readShort(saveData, 33);

				if (activeBoss != null) {
					if (activeBoss.state == 23) {
						bossRange = 350;
					} else {
						bossRange = 280;
					}
				}
			} else {

				// lineBuffer[1] is kept across resetCounters, so that one counter survives.
				int nX = lineBuffer[1];
				resetCounters();
				lineBuffer[1] = nX;

				setupFlags(difficulty);
				hvzHP = hvzLevel;
				hvzMana = hvzXP;
				activeBoss = null;
			}
		} else {
			resetCounters();
			setupFlags(difficulty);

			// Writing 0 at offset 18 marks the save as holding no player data, which also makes
			// retryState run below.
			writeShort(saveData, 18, (short) 0);
			hvzHP = hvzLevel;
			hvzMana = hvzXP;
			activeBoss = null;

		}
		Scene.hudValues[1] = hvzHP;
		resetScripts();
		resetKeys();
		initHud();

		Scene.typePush = Scene.buttonColors[uiScaleX];
		iConfirm = -1;
		setScreen(8);
		inDialog = true;

		if (readShort(saveData, 18) == 0) {

			retryState();
		}
		// uTime2 carries on from uTime only when loading with no boss or a boss in state 4;
		// otherwise the timer is turned off with -1.
		if (loadData && (boss == null || boss.state == 4)) {
			uTime2 = uTime;
		} else {
			slowMode = false;
			uTime2 = -1L;
		}

		Scene.targetActor = -1;
		// A fresh entry zeroes cameraDX and likesY; a load restores cameraDX from likesY.
		if (loadData == false) {
			cameraDX = 0;
			likesY = 0;
		} else {
			cameraDX = likesY;
		}

		cameraX = 0;
		tSC = null;

	}

	private static byte[] readProgressChunk(int step) throws Exception {
		byte[] b = readBytesAt(step);
		// After record step is read, the next segment supplies two values in order: first altura2,
		// then altura.
		seekSegment(step + 1);
		altura2 = readNext();
		altura = readNext();
		return b;
	}

}
