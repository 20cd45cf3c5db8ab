import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Levels load from their briefing (screen 9) and play (screen 8) to their results (screen 15): level
 * 1 from the menus, then each next level from the last one's results, as the game chains them.
 * The tests share one game; run alone, the second starts level 1 from the menus itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	private static final int RIGHT = 54, LEFT = 52, UP = 50, DOWN = 56, JUMP_RIGHT = 51, FIRE = 53;

	@Test
	public void menusStartLevelOneAndItPlays() throws Exception {
		Phone.startLevelOne();
		assertEquals(8, Phone.getInt("screenState"));
		int x = Phone.player("posX");
		press(RIGHT);
		long end = System.currentTimeMillis() + 5000;
		while (Phone.player("posX") < x + 60 && System.currentTimeMillis() < end) {
			Phone.sleep(20);
		}
		release(RIGHT);
		assertTrue("holding right runs the player right", Phone.player("posX") >= x + 60);
	}

	@Test
	public void playingEveryLevelReachesItsResultsThenTheEnding() throws Exception {
		if (Phone.getInt("screenState") != 8 || Phone.getInt("currentLevel") != 0) {
			Phone.startLevelOne();
		}
		for (int level = 0; level < 7; level++) {
			if (level > 0) {
				// SELECT on the results goes to the next level's briefing.
				Phone.fireUntilScreenLeaves(15);
				assertEquals(9, Phone.getInt("screenState"));
				assertEquals(level, Phone.getInt("currentLevel"));
				Phone.startLoadedLevel();
				// A later level holds only its own actors (its exit, its secrets with their hint
				// icons, level 4's hook and level 7's boss), nothing left over from the level before.
				assertEquals("actors of level " + (level + 1), new int[] {0, 5, 3, 2, 3, 1, 2}[level], activeActors());
			}
			// After a death the exit still ends the level.
			dieOnce();
			Object boss = Phone.find(21, -1);
			playToResults(level == 0 ? 100000 : level == 6 ? 60000 : 20000);
			// The results keep the level's best total, the base score with its bonuses, in the save.
			Phone.waitFrames(2);
			byte[] save = (byte[]) Phone.get("Game", "saveData");
			int mode = Phone.getInt("difficultyMode"), at = 51 + mode * 14 + level * 2;
			assertTrue("best total of level " + (level + 1), (save[at] & 0xFF | save[at + 1] << 8) > ((int[]) Phone.get("Game", "baseScores"))[mode]);
			// Level 7 ends through the boss's defeat (bit 0x40 when its last animation ends), not its exit.
			assertTrue("the boss is defeated", level < 6 || (Phone.field(boss, "flags") & 0x40) != 0);
		}
		Phone.fireUntilScreenLeaves(15);
		assertEquals("after level 7 the ending", 24, Phone.getInt("screenState"));
	}

	/**
	 * Item 2 (levels 4-7), the lock-on: level 4 from the level list, as level 3's results unlock it;
	 * under the target, FIRE throws the rope (actions 123-127, drawn with sprite 14) and the player
	 * flies (231) to the actor the target names, the exit, which ends the level. After the levels it
	 * goes from the ending through the credits to the main menu; run alone, from the title.
	 */
	@Test
	public void ropeOfLevelFourCarriesThePlayerToTheExit() throws Exception {
		Phone.start();
		if (Phone.getInt("screenState") == 24) {
			Phone.tap(-6);
			Phone.waitForScreen(25, 3000);
			Phone.tap(-6);
		} else {
			Phone.waitForScreen(18, 60000);
			Phone.tap(FIRE);
		}
		Phone.waitForScreen(2, 5000);
		byte[] save = (byte[]) Phone.get("Game", "saveData");
		save[15] = (byte) (save[15] & 0xF0 | 3);
		Phone.choose(134);
		Phone.choose(3);
		for (int i = 0; i < 3; i++) {
			Phone.tap(DOWN);
		}
		Phone.tap(FIRE);
		Phone.waitForScreen(9, 3000);
		assertEquals(3, Phone.getInt("currentLevel"));
		Phone.startLoadedLevel();
		press(RIGHT);
		while (Phone.player("posX") < 150) {
			Phone.sleep(20);
		}
		release(RIGHT);
		Phone.sleep(300);
		press(FIRE);
		long pressed = System.currentTimeMillis();
		boolean held = true, rope = false, flight = false;
		while (Phone.getInt("screenState") == 8) {
			assertTrue("no results; player at x " + Phone.player("posX"), System.currentTimeMillis() < pressed + 5000);
			int action = Phone.player("action");
			if (action >= 123 && action <= 127) {
				rope = true;
				assertTrue("the rope's sprite is loaded", ((Object[]) Phone.get("Game", "sprites"))[14] != null);
			}
			flight |= action == 231;
			if (held && System.currentTimeMillis() > pressed + 100) {
				release(FIRE);
				held = false;
			}
			Phone.sleep(20);
		}
		assertTrue("FIRE throws the rope", rope);
		assertTrue("the rope pulls the player", flight);
		assertEquals(15, Phone.getInt("screenState"));
		assertTrue("the player reaches the exit", Phone.player("posX") >= 480);
	}

	/** The player dies (screen 12, as every death does) and the level restarts from its saved records. */
	private static void dieOnce() throws Exception {
		int restarts = ((int[]) Phone.get("Game", "stageStats"))[1];
		Phone.invoke("setScreen", 12);
		long end = System.currentTimeMillis() + 5000;
		while (((int[]) Phone.get("Game", "stageStats"))[1] == restarts || Phone.getInt("screenState") != 8) {
			assertTrue("no restart after a death", System.currentTimeMillis() < end);
			Phone.sleep(50);
		}
	}

	/**
	 * Holds right until the results screen. On level 1's course it also jumps the pits ('3'), climbs
	 * the climbable wall (UP), takes the door (UP), strikes the guard (FIRE), jumps off the swing
	 * ('3'), and pages dialogs and answers the script's prompt (FIRE). A key release forgets every
	 * held key and a jump clears them, so right is pressed again whenever the player stands still.
	 * A boss still standing is waited for and struck with FIRE once it is 32 to 50 px ahead (closer,
	 * a step back); its teleport, dash and strike are sat out crouched, and UP stands again.
	 */
	private static void playToResults(long timeoutMillis) throws Exception {
		boolean course = Phone.getInt("currentLevel") == 0;
		long end = System.currentTimeMillis() + timeoutMillis;
		long lastMove = System.currentTimeMillis();
		int lastX = -1;
		boolean doorUsed = false;
		press(RIGHT);
		while (Phone.getInt("screenState") != 15) {
			assertTrue("no results; player at x " + Phone.player("posX"), System.currentTimeMillis() < end);
			int screen = Phone.getInt("screenState");
			if (screen == 21) {
				tap(FIRE);
				continue;
			}
			if (screen != 8 || Phone.get("Game", "currentActor") == null) {
				Phone.sleep(50);
				continue;
			}
			int x = Phone.player("posX"), y = Phone.player("posY"), action = Phone.player("action");
			Object boss = Phone.find(21, -1);
			if (boss != null && Phone.field(boss, "hitPoints") > 0) {
				release(RIGHT);
				int state = Phone.field(boss, "action");
				if (state == 11 || state == 12 || state == 14 || state == 16) {
					press(DOWN);
					Phone.sleep(30);
					continue;
				}
				release(DOWN);
				int d = Phone.field(boss, "posX") - x;
				boolean facing = d > 0 == (Phone.player("facingLeft") == 0);
				int key = action == 88 ? UP : Math.abs(d) < 32 ? (d > 0 ? LEFT : RIGHT) : !facing ? (d > 0 ? RIGHT : LEFT) : Math.abs(d) <= 50 ? FIRE : 0;
				if (key != 0) {
					press(key);
					Phone.sleep(40);
					release(key);
				}
				Phone.sleep(20);
				continue;
			}
			if (x != lastX) {
				lastX = x;
				lastMove = System.currentTimeMillis();
			}
			if (course) {
				doorUsed &= x > 900;
				if (((Boolean) Phone.invoke("isScriptRunning")).booleanValue() || guardDistance(x) < 50) {
					tap(FIRE);
					press(RIGHT);
					continue;
				}
				if ((x >= 360 && x < 380 || x >= 1476 && x < 1500) && (y == 239 || y == 240) && (action == 0 || action == 15 || action == 28)
						|| action >= 103 && action <= 108) {
					release(RIGHT);
					tap(JUMP_RIGHT);
					waitLanded();
					press(RIGHT);
					continue;
				}
				if (action == 58 || action == 59 || action == 210) {
					release(RIGHT);
					press(UP);
					Phone.sleep(300);
					release(UP);
					continue;
				}
				if (!doorUsed && x >= 905 && x < 1000 && y == 239) {
					release(RIGHT);
					waitLanded();
					while (Phone.player("posX") > 925 && System.currentTimeMillis() < end) {
						tap(52);
					}
					tap(UP);
					Phone.sleep(800);
					doorUsed = Phone.player("posX") > 1000;
					press(RIGHT);
					continue;
				}
			}
			if (action == 0 || System.currentTimeMillis() - lastMove > 600) {
				release(RIGHT);
				press(RIGHT);
				lastMove = System.currentTimeMillis();
			}
			Phone.sleep(20);
		}
		release(RIGHT);
	}

	private static void waitLanded() throws Exception {
		long end = System.currentTimeMillis() + 3000;
		Phone.sleep(200);
		while (System.currentTimeMillis() < end && Phone.getInt("screenState") == 8) {
			int action = Phone.player("action");
			if (action == 0 || action == 8 || action == 15) {
				return;
			}
			Phone.sleep(20);
		}
	}

	/** Distance from x to the nearest guard (kind 9) still shown, or 9999. */
	private static int guardDistance(int x) throws Exception {
		Object[] actors = (Object[]) Phone.get("Game", "activeEntities");
		int best = 9999;
		for (Object actor : actors) {
			if (actor != null && Phone.field(actor, "kind") == 9 && (Phone.field(actor, "flags") & 0x80) == 0) {
				best = Math.min(best, Math.abs(Phone.field(actor, "posX") - x));
			}
		}
		return best;
	}

	private static int activeActors() throws Exception {
		int count = 0;
		for (Object actor : (Object[]) Phone.get("Game", "activeEntities")) {
			count += actor != null ? 1 : 0;
		}
		return count;
	}

	private static void press(int key) throws Exception {
		Phone.call("keyPressed", key);
	}

	private static void release(int key) throws Exception {
		Phone.call("keyReleased", key);
	}

	private static void tap(int key) throws Exception {
		press(key);
		Phone.sleep(150);
		release(key);
		Phone.sleep(100);
	}
}
