import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The front end as a player goes through it: reset progress, new game over a save with progress,
 * the level list, continue, suspend during play, the sound settings, help, the ending and credits,
 * and last the exit, which ends the MIDlet. One game runs for the class and the tests build on each
 * other's save in name order; each starts from the main menu, the suspend test from the level the
 * continue test loads.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/** Boots the game the first time, or comes back from play, to the main menu (menu 0 or 3). */
	private static void mainMenu() throws Exception {
		Phone.start();
		int screen = Phone.getInt("screenState");
		if (screen == 0 || screen == 1 || screen == 26 || screen == 32 || screen == 18) {
			Phone.waitForScreen(18, 60000);
			// A press on the title's first frames can be lost: press again while it stays.
			for (int i = 0; i < 5 && Phone.getInt("screenState") == 18; i++) {
				Phone.tap(53);
				Phone.sleep(500);
			}
		} else if (screen == 9 || screen == 8) {
			play();
			// Pause, then "Main menu" and yes on its popup: the stage is unloaded (35) and the
			// main menu comes back.
			Phone.tap(-7);
			Phone.waitForScreen(14, 3000);
			choosePause(0);
			waitFor("popupOpen", Boolean.TRUE);
			Phone.touch(240, 188);
		}
		Phone.waitForScreen(2, 10000);
		int menu = Phone.getInt("currentMenu");
		assertTrue("menu " + menu, menu == 0 || menu == 3);
	}

	/** From the level briefing (9), fire once loading is done starts play (8). */
	private static void play() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (Phone.getInt("screenState") == 9 && System.currentTimeMillis() < end) {
			Phone.tap(53);
		}
		Phone.waitForScreen(8, 1000);
	}

	/** Moves the pause menu's cursor down with '8' to the item given and selects it with '5'. */
	private static void choosePause(int item) throws Exception {
		int[] items = ((int[][]) Phone.get("Game", "menuItems"))[1];
		for (int i = 0; i < 10 && items[Phone.getInt("cursorIndex")] != item; i++) {
			Phone.tap(56);
		}
		assertEquals(item, items[Phone.getInt("cursorIndex")]);
		Phone.tap(53);
	}

	/** Waits up to 5 s until Game's field holds the value, then checks it. */
	private static void waitFor(String field, Object value) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!value.equals(Phone.get("Game", field)) && System.currentTimeMillis() < end) {
			Phone.sleep(50);
		}
		assertEquals(field, value, Phone.get("Game", field));
	}

	private static byte[] save() throws Exception {
		return (byte[]) Phone.get("Game", "saveData");
	}

	/** Reads the save record back from the record store into saveData. */
	private static void reloadSave() throws Exception {
		Method m = Phone.type("Game").getDeclaredMethod("syncSaveRecord", boolean.class);
		m.setAccessible(true);
		m.invoke(null, Boolean.FALSE);
	}

	private static String text(int id) throws Exception {
		return (String) Phone.invoke("getPageString", 0, id);
	}

	/**
	 * A fresh save has no assassin, so the main menu leaves out the Guild; GuildTest opens it once
	 * one is unlocked.
	 */
	@Test
	public void a0_aFreshSaveOffersNoGuild() throws Exception {
		mainMenu();
		int[] items = ((int[][]) Phone.get("Game", "menuItems"))[Phone.getInt("currentMenu")];
		assertFalse(java.util.Arrays.toString(items), java.util.Arrays.stream(items).anyMatch(item -> item == 101));
	}

	/** A17: Options, Reset progress: yes on its popup saves a cleared save; on an empty save 301 says so. */
	@Test
	public void a_resetProgressSavesAClearedSave() throws Exception {
		mainMenu();
		// Progress as a results screen leaves it: level 1 done in mode 0, a level started.
		save()[15] = 0x11;
		save()[9] = 1;
		Phone.choose(4);
		waitFor("currentMenu", Integer.valueOf(8));
		Phone.choose(84);
		waitFor("popupOpen", Boolean.TRUE);
		assertEquals(84, Phone.getInt("popupId"));
		Phone.touch(240, 188); // yes
		Phone.waitForScreen(302, 3000);
		save()[15] = 5; // the stored record, read back, must hold the cleared bytes
		reloadSave();
		assertEquals(0, save()[15]);
		assertEquals(0, save()[9]);
		Phone.tap(-6);
		Phone.waitForScreen(2, 3000);
		assertEquals(8, Phone.getInt("currentMenu"));
		Phone.choose(84);
		Phone.waitForScreen(301, 3000);
		Phone.tap(-7);
		Phone.waitForScreen(2, 3000);
		assertEquals(8, Phone.getInt("currentMenu"));
		Phone.tap(-7);
		waitFor("currentMenu", Integer.valueOf(0));
	}

	/** A4: Play, New game over a save with progress asks first (30); yes clears it and loads level 1. */
	@Test
	public void b_newGameOverProgressAsksThenLoadsLevelOne() throws Exception {
		mainMenu();
		save()[15] = 0x01; // level 1 done, as the results screen saves it
		Phone.choose(134);
		waitFor("currentMenu", Integer.valueOf(9));
		Phone.choose(1);
		Phone.waitForScreen(30, 3000);
		// The question starts on "no"; up moves to "yes" and fire answers.
		Phone.tap(50);
		assertEquals(0, Phone.getInt("cursorIndex"));
		Phone.tap(53);
		Phone.waitForScreen(9, 3000);
		assertEquals(0, Phone.getInt("currentLevel"));
		assertEquals(0, save()[15] & 0xF);
	}

	/** A6: Play, Select level lists the unlocked levels; the second one is chosen by keys. */
	@Test
	public void c_selectLevelListsUnlockedLevels() throws Exception {
		mainMenu();
		save()[15] = (byte) (save()[15] & 0xF0 | 1); // level 2 unlocked, as the results screen saves it
		Phone.choose(134);
		waitFor("currentMenu", Integer.valueOf(9));
		Phone.choose(3);
		waitFor("currentMenu", Integer.valueOf(2));
		waitFor("visibleCount", Integer.valueOf(2));
		assertEquals(0, Phone.getInt("cursorIndex"));
		Phone.tap(56);
		assertEquals(1, Phone.getInt("cursorIndex"));
		Phone.tap(53);
		Phone.waitForScreen(9, 3000);
		assertEquals(1, Phone.getInt("currentLevel"));
		play(); // starting it marks level 2 as the slot's current level
	}

	/** A5: once a level has been started the main menu offers Continue, which reloads that level. */
	@Test
	public void d_continueResumesTheStartedLevel() throws Exception {
		mainMenu();
		assertEquals(3, Phone.getInt("currentMenu"));
		Phone.choose(2);
		Phone.waitForScreen(9, 3000);
		assertEquals(1, Phone.getInt("currentLevel"));
	}

	/** A19: the phone hiding and showing the game during play opens the pause menu. */
	@Test
	public void e_suspendAndResumeDuringPlayPauses() throws Exception {
		play();
		Phone.call("hideNotify");
		Phone.call("showNotify");
		Phone.waitForScreen(14, 2000);
		Phone.tap(-7); // back resumes
		Phone.waitForScreen(8, 2000);
	}

	/** A14b: pause, Restart: screens 33 and 34 answer fire and OK on the highlighted row. */
	@Test
	public void ea_restartAnsweredByKeysStartsTheLevelAgain() throws Exception {
		play();
		Object player = Phone.get("Game", "playerUnit");
		Phone.tap(-7);
		Phone.waitForScreen(14, 3000);
		choosePause(12);
		Phone.waitForScreen(33, 3000);
		Phone.tap(53); // from the start, the only row without a checkpoint
		Phone.waitForScreen(34, 3000);
		Phone.tap(-6); // OK on "no", highlighted first, goes back
		Phone.waitForScreen(33, 3000);
		Phone.tap(53);
		Phone.waitForScreen(34, 3000);
		Phone.tap(50);
		Phone.tap(53); // yes
		Phone.waitForScreen(8, 5000);
		long end = System.currentTimeMillis() + 5000;
		while (Phone.get("Game", "playerUnit") == player && System.currentTimeMillis() < end) {
			Phone.sleep(50);
		}
		assertFalse(Phone.get("Game", "playerUnit") == player);
	}

	/**
	 * A9: Options, Sound fx and Music each flip their own setting (the rows' On/Off labels are drawn
	 * from these flags); selecting them again flips them back.
	 */
	@Test
	public void f_soundFxAndMusicToggle() throws Exception {
		mainMenu();
		Phone.choose(4);
		waitFor("currentMenu", Integer.valueOf(8));
		boolean fx = (Boolean) Phone.get("Game", "soundEffectsEnabled");
		boolean music = (Boolean) Phone.get("Game", "musicEnabled");
		Phone.choose(81);
		assertEquals(!fx, Phone.get("Game", "soundEffectsEnabled"));
		assertEquals(music, Phone.get("Game", "musicEnabled"));
		Phone.choose(80);
		assertEquals(!music, Phone.get("Game", "musicEnabled"));
		Phone.choose(81);
		Phone.choose(80);
		assertEquals(fx, Phone.get("Game", "soundEffectsEnabled"));
		assertEquals(music, Phone.get("Game", "musicEnabled"));
		Phone.tap(-7);
		Phone.waitForScreen(2, 3000);
	}

	/** A10: Help pages turn with right and left, wrapping at both ends; back returns to the menu. */
	@Test
	public void g_helpPagesTurnAndBackReturns() throws Exception {
		mainMenu();
		int menu = Phone.getInt("currentMenu");
		Phone.choose(6);
		Phone.waitForScreen(5, 3000);
		assertEquals(0, Phone.getInt("cursorIndex"));
		Phone.tap(54);
		assertEquals(1, Phone.getInt("cursorIndex"));
		Phone.tap(52);
		Phone.tap(52);
		assertEquals(2, Phone.getInt("cursorIndex"));
		Phone.tap(-7);
		Phone.waitForScreen(2, 3000);
		assertEquals(menu, Phone.getInt("currentMenu"));
	}

	/**
	 * A18: the ending (24) and the credits (25). Only the results of level 7 lead there, with no
	 * quick path in the game, so the ending is entered by setScreen(24) as those results do.
	 */
	@Test
	public void h_endingThenCreditsThenMainMenu() throws Exception {
		mainMenu();
		Phone.invoke("setScreen", 24);
		Phone.waitForScreen(24, 3000);
		Phone.waitFrames(3);
		assertEquals(text(93), Phone.get("Game", "scrollText"));
		Phone.tap(-6);
		Phone.waitForScreen(25, 3000);
		Phone.waitFrames(3);
		assertTrue(((String) Phone.get("Game", "scrollText")).contains("1.0.0"));
		Phone.tap(-6);
		Phone.waitForScreen(2, 3000);
	}

	/** A12: back on the main menu asks to exit; yes by keys ends the game loop (11) and the MIDlet. */
	@Test
	public void z_exitEndsTheMidlet() throws Exception {
		mainMenu();
		Object midlet = Phone.start();
		Phone.tap(-7);
		waitFor("popupOpen", Boolean.TRUE);
		assertEquals(8, Phone.getInt("popupId"));
		// By keys: OK on "no", highlighted first, closes the popup; up and fire answer yes.
		Phone.tap(-6);
		waitFor("popupOpen", Boolean.FALSE);
		assertEquals(2, Phone.getInt("screenState"));
		Phone.tap(-7);
		waitFor("popupOpen", Boolean.TRUE);
		Phone.tap(50);
		Phone.tap(53);
		Phone.waitForScreen(11, 3000);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
			Phone.sleep(50);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
	}
}
