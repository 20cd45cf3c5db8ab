import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Taps as MicroEmulator delivers them: pointer events at portrait canvas points, through Game's
 * pointer callbacks and AppState. One game runs for the class; the menu tests come first by name,
 * the play tests after.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
	/** Boots the game the first time and reaches the main menu (screen 2, menu 0). */
	private static void mainMenu() throws Exception {
		Phone.start();
		if (Phone.getInt("screenState") != 2) {
			Phone.waitForScreen(18, 60000);
			Phone.tap(53);
			Phone.waitForScreen(2, 5000);
		}
		assertEquals(0, Phone.getInt("currentMenu"));
	}

	/** Reaches play (screen 8) in level 1 by taps through the main menu. */
	private static void play() throws Exception {
		Phone.start();
		if (Phone.getInt("screenState") == 8) {
			return;
		}
		mainMenu();
		Phone.touch(300, 38); // Play (row 0: a fresh save has no Guild row)
		Phone.touch(240, 152); // its level list (row 1)
		Phone.touch(240, 73); // level 1
		Phone.waitForScreen(9, 5000);
		// The loading screen waits for fire once the level is loaded.
		long end = System.currentTimeMillis() + 30000;
		while (Phone.getInt("screenState") != 8 && System.currentTimeMillis() < end) {
			Phone.tap(53);
		}
		Phone.waitForScreen(8, 1000);
	}

	/** Waits up to 5 s until Game's field holds the value, then checks it. */
	private static void waitFor(String field, Object value) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!value.equals(Phone.get("Game", field)) && System.currentTimeMillis() < end) {
			Phone.sleep(50);
		}
		assertEquals(field, value, Phone.get("Game", field));
	}

	@Test
	public void exitPopupIsAnsweredByTap() throws Exception {
		mainMenu();
		// Back on the main menu asks whether to exit; the popup's rows are yes (188) and no (244).
		Phone.tap(-7);
		waitFor("popupOpen", Boolean.TRUE);
		assertEquals(8, Phone.getInt("popupId"));
		Phone.touch(240, 244);
		waitFor("popupOpen", Boolean.FALSE);
		assertEquals(2, Phone.getInt("screenState"));
	}

	@Test
	public void mainMenuRowIsMarkedByPressAndConfirmedByRelease() throws Exception {
		mainMenu();
		// Options is row 2, drawn right-aligned at y 142 (a fresh save has no Guild row).
		Phone.touch("pointerPressed", 400, 150);
		Phone.sleep(300);
		assertEquals(2, Phone.getInt("cursorIndex"));
		assertEquals(0, Phone.getInt("currentMenu"));
		Phone.touch("pointerReleased", 400, 150);
		waitFor("currentMenu", Integer.valueOf(8));
		Phone.tap(-7);
		waitFor("currentMenu", Integer.valueOf(0));
	}

	@Test
	public void pauseButtonTapPausesPlay() throws Exception {
		play();
		Phone.touch(460, 20);
		Phone.waitForScreen(14, 2000);
		// The pause menu pages four rows: up from Resume shows the last page, whose fourth row is
		// Exit; a tap on it asks to exit, and no (244) comes back.
		Phone.tap(50);
		Phone.touch(240, 238);
		waitFor("popupOpen", Boolean.TRUE);
		assertEquals(8, Phone.getInt("popupId"));
		Phone.touch(240, 244);
		waitFor("popupOpen", Boolean.FALSE);
		// Resume, row 0 of the pause menu.
		Phone.touch(240, 70);
		Phone.waitForScreen(8, 2000);
	}

	@Test
	public void restartScreensConfirmedByTapsRestartTheLevel() throws Exception {
		play();
		Object player = Phone.get("Game", "playerUnit");
		Phone.call("keyPressed", 54);
		Phone.sleep(1500);
		Phone.call("keyReleased", 54);
		int movedX = Phone.type("Actor").getField("posX").getInt(player);
		Phone.touch(460, 20);
		Phone.waitForScreen(14, 2000);
		// Restart (pause menu row 1), then "restart level" (201) on 33 and yes (223) on 34.
		Phone.touch(240, 126);
		Phone.waitForScreen(33, 2000);
		Phone.touch(240, 201);
		Phone.waitForScreen(34, 2000);
		Phone.touch(240, 223);
		Phone.waitForScreen(8, 5000);
		long end = System.currentTimeMillis() + 5000;
		while (Phone.get("Game", "playerUnit") == player && System.currentTimeMillis() < end) {
			Phone.sleep(50);
		}
		Object restarted = Phone.get("Game", "playerUnit");
		assertNotSame(player, restarted);
		assertTrue(Phone.type("Actor").getField("posX").getInt(restarted) < movedX);
	}
}
