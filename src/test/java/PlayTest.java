import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of level 1's play (screen 8) that LevelTest's walk through the course does not pin down:
 * death and the restart at the checkpoint, jumping after a death in the guard fight, leaving the
 * hook, the timed section, the pickup, the dialog, the cutscene's skip and its key prompt. One game
 * for the class; each test first restarts at the checkpoint the way a death does, then places the
 * player next to the thing it tests by setting the Actor's position fields and the camera (a
 * shortcut to the spot only; the rule itself then runs through the game's own update).
 */
public class PlayTest {
	private static final int RIGHT = 54, LEFT = 52, UP = 50, FIRE = 53, BACK = -7, JUMP_RIGHT = 51;
	/** Floor top of level 1 is y 240, so a standing player's feet are at y 239. */
	private static final int FLOOR = 239;

	private static int checkpointX;
	/** Whether the player's health was seen at 0 or below since the last clearSeen. */
	private static volatile boolean healthOut;

	@BeforeClass
	public static void startLevelOne() throws Exception {
		Phone.startLevelOne();
		assertNotNull(Phone.get("Game", "currentActor"));
		checkpointX = Phone.field(Phone.find(2, -1), "posX");
		final Field health = Phone.type("Actor").getDeclaredField("playerHealth");
		health.setAccessible(true);
		Thread watcher = new Thread() {
			@Override
			public void run() {
				for (;;) {
					try {
						int[] counts = (int[]) health.get(null);
						healthOut |= counts != null && counts[1] <= 0;
					} catch (Exception e) {
						return;
					}
					Thread.yield();
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}

	@Test
	public void deathByPitOrByLostHealthGoesThroughScreen12BackToTheCheckpoint() throws Exception {
		Object checkpoint = Phone.find(2, -1);
		if (checkpoint != null) {
			// Shortcut: the player is set down on the checkpoint (column 17); touching it stores it.
			Phone.place(checkpointX, FLOOR);
			waitUntil("checkpoint stored", () -> Phone.find(2, -1) == null);
		}
		// Shortcut: set down over the pit (columns 13-15), the player falls in.
		dieAt(14 * 30 + 15, FLOOR);
		assertFalse(healthOut);
		// Shortcut: health cut to 1; the spikes (columns 20-22) take the rest.
		((int[]) Phone.get("Actor", "playerHealth"))[1] = 1;
		dieAt(21 * 30 + 15, FLOOR);
		assertTrue("the spikes took the last health", healthOut);
	}

	@Test
	public void threeLeavesTheHookAboveTheSpikesAndLandsPastThem() throws Exception {
		restart();
		Object hook = Phone.find(4, 114);
		// Shortcut: set down at the hook point (column 21); it catches the player.
		Phone.place(Phone.field(hook, "posX"), Phone.field(hook, "posY"));
		waitUntil("the hook holds the player", () -> Phone.player("action") == 95);
		int restarts = restarts();
		tap(JUMP_RIGHT);
		waitUntil("the jump lands past the spikes (columns 20-22)", () -> Phone.player("action") == 0 && Phone.player("posX") >= 23 * 30);
		assertEquals("no death on the spikes", restarts, restarts());
	}

	@Test
	public void theTimedSectionStartsWithTheGuardDownStopsAtTheStopLineAndRunsOutToScreen12() throws Exception {
		restart();
		knockDownGuard();
		// The countdown counts down while the player goes on, and the stop line (column 56) ends it.
		Phone.place(47 * 30 + 15, FLOOR);
		long started = countdown();
		waitUntil("the countdown runs", () -> countdown() < started - 300);
		Phone.place(56 * 30 + 15, FLOOR);
		waitUntil("the stop line stops the countdown", () -> !showTimer());
		assertEquals(-1L, countdown());
		Phone.sleep(300);
		assertEquals(8, Phone.getInt("screenState"));

		restart();
		knockDownGuard();
		// Shortcut: the 30 s countdown is cut to 1 s; the player waits short of the stop line.
		Phone.place(47 * 30 + 15, FLOOR);
		Phone.set("Game", "countdown", Long.valueOf(1000L));
		int restarts = restarts();
		clearSeen();
		waitUntil("the countdown running out restarts the level", () -> restarts() == restarts + 1);
		Phone.waitForScreen(8, 2000);
		// setScreen keeps the screen it leaves in previousScreen: play came back from screen 12.
		assertEquals("running out shows screen 12", 12, Phone.getInt("previousScreen"));
		assertFalse("the restart turns the timer off", showTimer());
	}

	@Test
	public void afterADeathInTheGuardFightTheJumpKeyJumpsAgain() throws Exception {
		restart();
		Object guard = Phone.find(9, -1);
		boolean left = Phone.field(guard, "facingLeft") == 1;
		// Shortcut: set down on the side the guard faces; it engages (the jump keys give the stance).
		Phone.place(Phone.field(guard, "posX") + (left ? -100 : 100), FLOOR);
		waitUntil("the guard engages", () -> Phone.getInt("lockTimer") > 0);
		// Shortcut: health cut to 0 in the fight; the player dies and comes back at the checkpoint.
		int restarts = restarts();
		((int[]) Phone.get("Actor", "playerHealth"))[1] = 0;
		waitUntil("restart counted", () -> restarts() == restarts + 1);
		Phone.waitForScreen(8, 2000);
		Phone.sleep(100);
		tap(UP);
		waitUntil("UP jumps", () -> Phone.player("posY") < FLOOR - 20);
	}

	@Test
	public void aJumpAtALedgeFromEitherSideCatchesItAndUpClimbsOnto() throws Exception {
		// The block at columns 8-10 has its ledges (tile 19) on row 5: its top is y 150.
		for (int left = 0; left < 2; left++) {
			restart();
			// Shortcut: set down facing the block, 35 px from its side.
			Phone.place(left == 0 ? 8 * 30 - 50 : 11 * 30 + 50, FLOOR);
			Phone.setField(Phone.get("Game", "currentActor"), "facingLeft", left);
			tap(UP);
			waitUntil("the jump catches the ledge", () -> Phone.player("action") == 67);
			tap(UP);
			waitUntil("UP climbs onto the block", () -> Phone.player("action") == 0 && Phone.player("posY") == 149);
		}
	}

	@Test
	public void touchingThePickupAddsACoin() throws Exception {
		restart();
		int coins = Phone.getInt("stageCoins");
		Object pickup = Phone.find(3, 43);
		assertNotNull(pickup);
		// Shortcut: set down beside the pickup (column 57), then a step right onto it.
		Phone.place(Phone.field(pickup, "posX") - 40, FLOOR);
		Phone.sleep(200);
		assertEquals(coins, Phone.getInt("stageCoins"));
		Phone.call("keyPressed", RIGHT);
		try {
			waitUntil("the pickup adds a coin", () -> Phone.getInt("stageCoins") == coins + 1);
		} finally {
			Phone.call("keyReleased", RIGHT);
		}
		Phone.sleep(500);
		assertEquals("one coin only", coins + 1, Phone.getInt("stageCoins"));
	}

	@Test
	public void theDialogWaitsForFireAndPagesBackToPlay() throws Exception {
		restart();
		// Shortcut: set down on the dialog trigger (column 38).
		Phone.place(38 * 30 + 15, FLOOR);
		Phone.waitForScreen(21, 3000);
		Phone.sleep(500);
		assertEquals("the dialog waits for a key", 21, Phone.getInt("screenState"));
		tap(FIRE);
		assertEquals("two pages: FIRE shows the second", 21, Phone.getInt("screenState"));
		tap(FIRE);
		Phone.waitForScreen(8, 2000);
		Phone.sleep(300);
		assertEquals("a dialog shows once", 8, Phone.getInt("screenState"));
	}

	@Test
	public void backSkipsTheCutsceneUpToItsKeyPrompt() throws Exception {
		startCutscene();
		waitUntil("the cutscene plays", () -> scriptFrame(1) > 5);
		assertEquals(0, mask());
		tap(BACK);
		// Within a frame the skippable part is over: the script stands at its prompt (frame 90).
		waitUntil("BACK skips", () -> scriptFrame(1) >= 90);
		assertTrue(scriptFrame(1) < 100);
		assertTrue("the prompt waits for its key", mask() != 0);
		// BACK also opens the pause menu (later in the same frame); BACK there resumes.
		Phone.waitFrames(3);
		if (Phone.getInt("screenState") == 14) {
			tap(BACK);
		}
		Phone.waitForScreen(8, 2000);
		finishScripts();
	}

	@Test
	public void theKeyPromptRunsTheSuccessScriptOnFireAndTheFailureScriptOnAWrongKey() throws Exception {
		assertEquals("success: script 2", 2, answerPrompt(FIRE));
		// A wrong key is not taken while the prompt waits for FIRE, so the deadline passes unanswered.
		assertEquals("failure: script 3", 3, answerPrompt(LEFT));
	}

	/** Plays the cutscene to its prompt, presses the key given, and tells which script follows. */
	private static int answerPrompt(int key) throws Exception {
		startCutscene();
		long end = System.currentTimeMillis() + 15000;
		while (mask() == 0) {
			assertTrue("no prompt", System.currentTimeMillis() < end);
			if (Phone.getInt("screenState") == 21) {
				tap(FIRE);
			}
			Phone.sleep(20);
		}
		tap(key);
		waitUntil("a follow-up script", () -> scriptFrame(2) >= 0 || scriptFrame(3) >= 0);
		int next = scriptFrame(2) >= 0 ? 2 : 3;
		finishScripts();
		return next;
	}

	/** From the checkpoint, steps the player into the cutscene trigger (column 59). */
	private static void startCutscene() throws Exception {
		restart();
		assertNotNull(Phone.find(5, 1));
		Phone.place(59 * 30 + 15, FLOOR);
		waitUntil("the cutscene starts", () -> scriptFrame(1) >= 0);
	}

	private static void finishScripts() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (((Boolean) Phone.invoke("isScriptRunning")).booleanValue() || Phone.getInt("screenState") != 8) {
			assertTrue("the script does not end: screen " + Phone.getInt("screenState") + " frames " + java.util.Arrays.toString((short[]) Phone.get("Game", "scriptPos")) + " locked " + Phone.get("Game", "scriptsSuspended") + " mask " + mask(), System.currentTimeMillis() < end);
			if (Phone.getInt("screenState") == 21) {
				tap(FIRE);
			}
			Phone.sleep(50);
		}
	}

	/** The frame the script with the id given is at, or a negative value when it does not run. */
	private static int scriptFrame(int id) throws Exception {
		int index = ((Number) Phone.invoke("findScript", id)).intValue();
		return ((short[]) Phone.get("Game", "scriptPos"))[index];
	}

	private static int mask() throws Exception {
		int[] mask = (int[]) Phone.get("Game", "keyPromptState");
		return mask == null ? 0 : mask[0];
	}

	private static boolean showTimer() throws Exception {
		return ((Boolean) Phone.get("Game", "showTimer")).booleanValue();
	}

	private static long countdown() throws Exception {
		return ((Long) Phone.get("Game", "countdown")).longValue();
	}

	/**
	 * FIRE at the guard (column 42) until it is down: the timed section (column 44) watches it.
	 * Shortcut: the player is set down facing the guard, on the side it faces.
	 */
	private static void knockDownGuard() throws Exception {
		Object guard = Phone.find(9, -1);
		assertNotNull(guard);
		boolean left = Phone.field(guard, "facingLeft") == 1;
		Phone.place(Phone.field(guard, "posX") + (left ? -45 : 45), FLOOR);
		Phone.setField(Phone.get("Game", "currentActor"), "facingLeft", left ? 0 : 1);
		long end = System.currentTimeMillis() + 8000;
		while (Phone.field(guard, "busy") != 2) {
			assertTrue("the guard does not go down", System.currentTimeMillis() < end);
			tap(FIRE);
		}
		Phone.place(44 * 30 + 15, FLOOR);
		waitUntil("the timed section starts", () -> showTimer());
		assertTrue(countdown() > 25000 && countdown() <= 30000);
	}

	/** The player, set down at (x, y), dies there: screen 12, then play again at the checkpoint. */
	private static void dieAt(int x, int y) throws Exception {
		int restarts = restarts();
		clearSeen();
		Phone.place(x, y);
		waitUntil("restart counted", () -> restarts() == restarts + 1);
		Phone.waitForScreen(8, 2000);
		assertEquals("death shows screen 12", 12, Phone.getInt("previousScreen"));
		assertTrue("back at the checkpoint, x " + Phone.player("posX"), Math.abs(Phone.player("posX") - checkpointX) < 30);
	}

	/** Restarts at the last checkpoint the way the game does after a death (pit, column 14). */
	private static void restart() throws Exception {
		finishScripts();
		int restarts = restarts();
		Phone.place(14 * 30 + 15, FLOOR);
		waitUntil("restart", () -> restarts() == restarts + 1);
		Phone.waitForScreen(8, 2000);
		Phone.sleep(100);
	}

	// --- helpers ---

	interface Check {
		boolean ok() throws Exception;
	}

	private static void waitUntil(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Phone.sleep(20);
		}
	}

	private static void clearSeen() {
		healthOut = false;
	}

	private static int restarts() throws Exception {
		return ((int[]) Phone.get("Game", "stageStats"))[1];
	}

	private static void tap(int key) throws Exception {
		Phone.call("keyPressed", key);
		Phone.sleep(150);
		Phone.call("keyReleased", key);
		Phone.sleep(100);
	}
}
