import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Every resource file opens through the game's own pack reader with the entries its loaders read. */
public class PackTest {
	/** Pack number and the fewest entries the game's loaders index in it. */
	private static final int[][] PACKS = {{1, 1}, {2, 2}, {3, 19}, {4, 4}, {5, 33}, {6, 27}, {7, 10}, {8, 10}, {9, 10},
			{10, 10}, {11, 10}, {12, 10}, {13, 10}, {14, 5}, {15, 2}, {16, 9}};

	private static Object call(String method, Class<?> type, Object arg) throws Exception {
		Method m = Phone.type("Game").getDeclaredMethod(method, type);
		m.setAccessible(true);
		return m.invoke(null, arg);
	}

	@Test
	public void everyPackOpensWithTheEntriesItsLoadersRead() throws Exception {
		Phone.start();
		Phone.waitForScreen(18, 60000);
		// The title loads its picture through the same reader; wait until it has let go of it.
		for (long end = System.currentTimeMillis() + 10000; Phone.get("Game", "titleSprite") == null
				|| Phone.get("Game", "resourceStream") != null; Phone.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		for (int[] pack : PACKS) {
			call("loadPack", String.class, "/" + pack[0]);
			int count = ((Number) Phone.get("Game", "packEntryCount")).intValue();
			assertTrue("/" + pack[0] + " has " + count + " entries", count >= pack[1]);
			for (int i = 0; i < count; i++) {
				assertNotNull("/" + pack[0] + " entry " + i, call("getEntryBytes", int.class, Integer.valueOf(i)));
			}
			Phone.invoke("releasePack");
		}
		// "/1" holds the sine table the game scales by 256: sin 90 degrees is 256.
		Phone.invoke("initSinTable");
		assertEquals(Integer.valueOf(256), Phone.invoke("sin", 90));
		// "/0" names the media type of each sound in "/3".
		assertEquals("audio/midi", call("getString", int.class, Integer.valueOf(0)));
	}
}
