import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The real MIDlet boots through splash, loading and text pages to the title, then the main menu. */
public class StartTest {
	@Test
	public void bootsToTitleThenMainMenuAndShowsVersionInAbout() throws Exception {
		Phone.start();
		Phone.waitForScreen(18, 60000);
		Phone.tap(53);
		Phone.waitForScreen(2, 5000);
		// Options, then About: its scrolling text carries the descriptor's MIDlet-Version.
		Phone.choose(4);
		Phone.choose(7);
		Phone.waitForScreen(6, 5000);
		Phone.sleep(500);
		String text = (String) Phone.get("Game", "scrollText");
		assertTrue(text, text.contains("Version 1.0.0"));
	}
}
