import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TextRenderer's drawing paths on a real 320x480 portrait image: every landscape point (x, y) lands
 * at portrait (319 - y, x), as Game.drawRgbMirrored puts it. The rule tests use a sprite built here
 * whose 4x4 image has a different colour in each pixel; the last test draws the game's own data.
 */
public class TextRendererTest {
	private static final int BACK = 0xFF000000, SWAPPED = 0xFF00FF00;
	private Image image;
	private Graphics g;
	private Sprite s;

	@BeforeClass
	public static void device() throws Exception {
		Phone.start();
	}

	/** Colour of pixel (i, j) of the test sprite's image. */
	private static int c(int i, int j) {
		return 0xFF800000 | j << 8 | i;
	}

	private static void put(ByteArrayOutputStream b, int... values) {
		for (int k = 0; k < values.length; k += 2)
			for (int i = 0; i < values[k + 1]; i++)
				b.write(values[k] >> 8 * i);
	}

	@Before
	public void sprite() {
		image = Image.createImage(320, 480);
		g = image.getGraphics();
		g.setColor(BACK);
		g.fillRect(0, 0, 320, 480);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		put(b, 1, 2, 0, 4); // one image, given below by setImage
		put(b, 2, 2, 0, 1, 0, 2, 0, 2, 3, 2, 2, 2, 0, 1, 3, 2, 3, 2, 1, 2, 1, 2); // m0 3x2 at (0,0), m1 1x1 at (3,3)
		put(b, 1, 2, 2, 1, 0, 2, 1, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0, 1); // frame 0: m0 at (1,-2), m1 at (-1,0); bounds (-1,-2,5,3)
		put(b, 1, 2, 2, 1, 0, 2, 2, 1, 0, 1, 5, 2, 0, 2, 0, 2, 0, 1, 1, 1, 5, 2, 3, 2); // anim 0: (f0, dx 5), (f0, flip x, dx 5, dy 3)
		put(b, 2, 1, 1, 1, c(0, 0), 4, SWAPPED, 4); // palette 1 swaps c(0,0)
		put(b, 2, 1, 1, 1, 2, 1); // line height 2, baseline 1, space 2
		s = new Sprite();
		s.loadFrom(b.toByteArray(), 0);
		int[] rgb = new int[16];
		for (int k = 0; k < 16; k++)
			rgb[k] = c(k % 4, k / 4);
		s.setImage(Image.createRGBImage(rgb, 4, 4, true), 0, 0);
		short[] map = new short[128];
		Arrays.fill(map, (short) -1);
		map['A'] = 0;
		s.setCharMap(map);
	}

	/** The pixel at landscape (x, y). */
	private int at(int x, int y) {
		int[] px = new int[1];
		image.getRGB(px, 0, 1, 319 - y, x, 1, 1);
		return px[0];
	}

	private void clear() {
		g.fillRect(0, 0, 320, 480);
	}

	@Test
	public void moduleLandsOnThePortraitCanvasTurned() {
		Game.drawRgbMirrored(g, new int[] {SWAPPED}, 0, 1, 50, 60, 1, 1, true, false, 0, -1, true);
		assertEquals(SWAPPED, at(50, 60));
		s.drawModule(g, 0, 10, 20, 0);
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 3; i++)
				assertEquals(c(i, j), at(10 + i, 20 + j));
		assertEquals(BACK, at(13, 20));
		assertEquals(BACK, at(10, 22));
	}

	@Test
	public void flipBitsMirrorXAndYAndTurnClockwise() {
		s.drawModule(g, 0, 10, 20, 1);
		s.drawModule(g, 0, 10, 30, 2);
		s.drawModule(g, 0, 10, 40, 4);
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 3; i++) {
				assertEquals(c(2 - i, j), at(10 + i, 20 + j));
				assertEquals(c(i, 1 - j), at(10 + i, 30 + j));
				assertEquals(c(i, j), at(10 + 1 - j, 40 + i)); // 2 wide, 3 tall
			}
		// A frame turns its placements about its origin with its modules.
		s.drawFrame(g, 0, 100, 100, 1, 0, 0);
		assertEquals(c(2, 0), at(96, 98));
		assertEquals(c(0, 1), at(98, 99));
		assertEquals(c(3, 3), at(100, 100));
		s.drawFrame(g, 0, 200, 100, 4, 0, 0);
		assertEquals(c(0, 1), at(200, 101));
		assertEquals(c(3, 3), at(199, 99));
	}

	@Test
	public void anchorPlacesTheFrameBoundsAndZeroTheOrigin() {
		int[][] anchorAndM1 = {{0, 99, 100}, {Graphics.TOP | Graphics.LEFT, 100, 102},
				{Graphics.HCENTER | Graphics.VCENTER, 98, 101}, {Graphics.BOTTOM | Graphics.RIGHT, 95, 99}};
		for (int[] a : anchorAndM1) {
			clear();
			s.drawFrame(g, 0, 100, 100, 0, 0, 0, a[0]);
			assertEquals("anchor " + a[0], c(3, 3), at(a[1], a[2]));
		}
		clear();
		s.drawFrame(g, 0, 100, 100, 1, 0, 0, Graphics.TOP | Graphics.LEFT); // the flipped bounds
		assertEquals(c(2, 0), at(100, 100));
		assertEquals(c(3, 3), at(104, 102));
	}

	@Test
	public void cameraOffsetMovesTheOrigin() {
		s.drawFrame(g, 0, 100, 100, 0, 30, 40);
		assertEquals(c(3, 3), at(69, 60));
		assertEquals(c(0, 0), at(71, 58));
	}

	@Test
	public void animationFrameAddsItsOwnFlipAndOffset() {
		s.drawAnimFrame(g, 0, 1, 100, 100, 0, 0, 0); // flipped x: offset mirrored, origin (95, 103)
		assertEquals(c(3, 3), at(95, 103));
		assertEquals(c(2, 0), at(91, 101));
		clear();
		s.drawAnimFrame(g, 0, 3, 100, 100, 1, 0, 0); // aframe 3 is 1; the caller's flip cancels its own
		assertEquals(c(3, 3), at(104, 103));
	}

	@Test
	public void wrapBreaksAtNewlinesSpacesAndLongWords() {
		String text = "A AA\nA";
		short[] lines = s.wrapText(text, 7, false);
		assertEquals("[3, 0, 1, 2, 4, 5, 6]", Arrays.toString(lines));
		assertEquals("[2, 0, 2, 2, 3]", Arrays.toString(s.wrapText("AAA", 7, false)));
		assertEquals("A\nAA\nA", s.wrapToWidth(text, 7));
		// A page steps lineHeight + baseline per line; the paged draw starts at line first.
		s.drawText(g, "A\nA", 10, 10, Graphics.TOP | Graphics.LEFT);
		assertEquals(c(0, 0), at(10, 13));
		assertEquals(BACK, at(10, 12));
		s.drawWrappedText(g, text, lines, 100, 10, 1, 5, Graphics.TOP | Graphics.LEFT, -1, -1);
		assertEquals(c(0, 0), at(103, 10));
		assertEquals(c(0, 0), at(100, 13));
		assertEquals(BACK, at(103, 13));
	}

	@Test
	public void styleEscapeTakesNoRoomAndSwitchesThePalette() {
		assertEquals("[2, 0, 4, 5, 6]", Arrays.toString(s.wrapText("A\\1A A", 6, false)));
		assertEquals("A\\1A\nA", s.wrapToWidth("A\\1A A", 6));
		s.drawString(g, "A\\1A", 10, 10, Graphics.TOP | Graphics.LEFT);
		assertEquals(6, TextRenderer.lastWidth);
		assertEquals(c(0, 0), at(10, 10));
		assertEquals(SWAPPED, at(13, 10));
		assertEquals(c(1, 0), at(14, 10));
		assertEquals(0, s.palette);
	}

	/** Calls a static pack-reader method of the running game: no argument, a name or an index. */
	private static Object game(String method, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = args[i] instanceof String ? String.class : int.class;
		Method m = Phone.type("Game").getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	@Test
	public void spriteAndFontFromTheGameDataDrawWhereTheirCallersPutThem() throws Exception {
		Phone.waitForScreen(18, 60000);
		// The pack reader is shared: wait until the title has loaded its own sprite and let go of it.
		for (long end = System.currentTimeMillis() + 10000; Phone.get("Game", "titleSprite") == null
				|| Phone.get("Game", "resourceStream") != null; Phone.sleep(50))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the title screen did not load");
		game("loadPack", "/5");
		Sprite keys = new Sprite(); // as Game loads sprites[31] and AppState draws it
		keys.loadFrom((byte[]) game("getEntryBytes", 31), 0);
		game("loadPack", "/2");
		short[] map = (short[]) game("getEntryObject", 0);
		Sprite font = new Sprite();
		font.loadFrom((byte[]) game("getEntryBytes", 1), 0);
		game("releasePack");
		keys.buildCache(0, 0, -1, -1);
		keys.setReady(true);
		keys.drawFrame(g, 14, 61, 248, 0, 0, 0, 3);
		int w = keys.getFrameWidth(14), h = keys.getFrameHeight(14), x = 61 - w / 2, y = 248 - h / 2;
		assertNotEquals(BACK, at(x, y));
		assertNotEquals(BACK, at(x + w - 1, y + h - 1));
		assertEquals(BACK, at(x - 1, y));
		assertEquals(BACK, at(x + w, y + h - 1));
		clear();
		font.setCharMap(map);
		font.drawString(g, "A B", 240, 100, Graphics.HCENTER | Graphics.TOP);
		w = font.charWidth('A') + font.charWidth(' ') + font.charWidth('B');
		assertEquals(w, TextRenderer.lastWidth);
		x = 240 - w / 2;
		assertNotEquals(BACK, at(x, 100));
		assertNotEquals(BACK, at(x + w - 1, 100 + font.lineHeight - 1));
		assertEquals(BACK, at(x + font.charWidth('A'), 100)); // the space
		assertEquals(BACK, at(x - 1, 100));
		assertEquals(BACK, at(x + w, 100));
	}
}
