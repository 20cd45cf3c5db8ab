import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Main menu "Guild": level 1's secret unlocks an assassin and the level's results make it
 * available; it is put into a slot of the first mission, the popup's "yes" starts it, and the
 * progress bar resolves it into the save: the assassin is spent (save byte 95) and the guild record
 * holds its experience, raised by the mission's reward on success.
 */
public class GuildTest {
	@Test
	public void plansAndResolvesAMissionIntoTheSave() throws Exception {
		Phone.startLevelOne();
		assertEquals(0, ((byte[]) Phone.get("Game", "guildValid"))[0]);
		// Shortcut: set down in the secret's box (column 16); FIRE there takes it, which unlocks
		// roster member 0.
		Phone.place(16 * 30 + 15, 239);
		Phone.sleep(200);
		Phone.tap(53);
		Phone.waitFrames(2);
		assertEquals(1, ((byte[]) Phone.get("Game", "guildValid"))[0]);
		// Shortcut: set down in the exit (column 61); the results count the secret (1 of 1) and
		// make the roster available (save byte 95).
		Phone.place(61 * 30 + 15, 239);
		Phone.waitForScreen(15, 5000);
		Phone.waitFrames(3);
		assertEquals(1, ((int[]) Phone.get("Game", "stageStats"))[5]);
		byte[] save = (byte[]) Phone.get("Game", "saveData");
		assertEquals(1, save[95]);
		// BACK leaves the results for the main menu.
		Phone.tap(-7);
		Phone.waitForScreen(2, 10000);
		Phone.choose(101);
		Phone.waitForScreen(4, 5000);
		for (long end = System.currentTimeMillis() + 10000; Boolean.TRUE.equals(Phone.get("Game", "guildLoading"));) {
			assertTrue("guild still loading", System.currentTimeMillis() < end);
			Phone.sleep(50);
		}
		int before = ((short[]) Phone.get("Game", "unitExperience"))[0];
		Phone.tap(53); // region text -> mission list
		Phone.tap(53); // mission 1 -> slots
		Phone.tap(53); // slot 1 -> roster, on member 0
		Phone.tap(53); // member 0 into slot 1
		assertEquals(0, ((short[]) Phone.get("Game", "assignedSlots"))[0]);
		Phone.tap(-6); // bonus points
		Phone.tap(-6); // "Start the mission?"
		assertEquals(6, Phone.getInt("guildState"));
		// A tap on "yes", the popup's first row around (240, 188), answers it.
		Phone.touch(240, 190);
		for (long end = System.currentTimeMillis() + 30000; Phone.getInt("missionProgress") <= 101;) {
			assertTrue("mission not resolved, energy " + Phone.getInt("guildState"), System.currentTimeMillis() < end);
			Phone.sleep(100);
		}
		assertEquals(0, save[95]);
		short[] times = (short[]) Phone.get("Game", "unitExperience");
		int reward = ((short[][]) Phone.get("Tables", "LEVEL_LAYOUTS"))[0][2];
		// On success every slotted assassin below the top rank (experience 6500) gains the reward.
		int gain = (Boolean) Phone.get("Game", "missionSucceeded") && before < 6500 ? reward : 0;
		assertEquals(Math.min(before + gain, 6500), times[0]);
		byte[] record = (byte[]) Phone.get("Game", "guildBuffer");
		assertEquals(1, record[2]);
		assertEquals(before + gain, record[0] * 100 + record[1]);
	}
}
