import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window, with the game's classes and resources
 * loaded by the MIDlet class loader, and reaches into the game from the tests: static fields by
 * reflection, keys and pointer events through the canvas's own callbacks. One game per JVM.
 */
final class Phone {
	private static MIDlet midlet;

	static synchronized MIDlet start() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] {"--appclasspath", "target/classes", "--propertiesjad", "src/main/jad/GloftASC3.jad",
					"--resizableDevice", "320", "480", "GloftASC3"});
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, start().getClass().getClassLoader());
	}

	static Object get(String className, String field) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static int getInt(String field) throws Exception {
		return ((Number) get("Game", field)).intValue();
	}

	/** The item code of the menu row under the cursor. */
	static int menuItemAtCursor() throws Exception {
		int[][] items = (int[][]) get("Game", "menuItems");
		return items[getInt("currentMenu")][getInt("cursorIndex")];
	}

	/** Moves the menu cursor down with '8' until it is on the item given, then selects it with '5'. */
	static void choose(int item) throws Exception {
		// A toggled option leaves no row highlighted (-1) until the cursor moves.
		for (int i = 0; i < 10 && (getInt("cursorIndex") < 0 || menuItemAtCursor() != item); i++) {
			tap(56);
		}
		if (menuItemAtCursor() != item) {
			throw new AssertionError("menu item " + item + " not found");
		}
		tap(53);
	}

	static void set(String className, String field, Object value) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Canvas canvas() throws Exception {
		return (Canvas) get("Game", "instance");
	}

	/** Calls one of the canvas's key or pointer callbacks, e.g. call("keyPressed", 53). */
	static void call(String callback, int... args) throws Exception {
		invoke(gameMethod(callback, args.length), canvas(), args);
	}

	/** Calls a static method of Game that takes int arguments, e.g. invoke("setScreen", 6). */
	static Object invoke(String method, int... args) throws Exception {
		return invoke(gameMethod(method, args.length), null, args);
	}

	private static Method gameMethod(String name, int intArgs) throws Exception {
		Class<?>[] types = new Class<?>[intArgs];
		java.util.Arrays.fill(types, int.class);
		Method m = type("Game").getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m;
	}

	/** An int (or boolean, as 0 or 1) field of a game object, e.g. an Actor's posX. */
	static int field(Object object, String name) throws Exception {
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		Object v = f.get(object);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
	}

	/** Sets an int (or boolean, from 0 or 1) field of a game object. */
	static void setField(Object object, String name, int value) throws Exception {
		Field f = object.getClass().getDeclaredField(name);
		f.setAccessible(true);
		if (f.getType() == boolean.class) {
			f.setBoolean(object, value != 0);
		} else {
			f.setInt(object, value);
		}
	}

	/** A field of the player, Game.currentActor. */
	static int player(String name) throws Exception {
		return field(get("Game", "currentActor"), name);
	}

	/** Title, main menu, Play, New game: the briefing of level 1 loads, FIRE starts it. */
	static void startLevelOne() throws Exception {
		start();
		waitForScreen(18, 60000);
		tap(53);
		waitForScreen(2, 5000);
		choose(134);
		choose(1);
		waitForScreen(9, 5000);
		if (getInt("currentLevel") != 0) {
			throw new AssertionError("New game starts level " + (getInt("currentLevel") + 1));
		}
		startLoadedLevel();
	}

	/** Waits for the 47 load steps of the briefing, then FIRE enters play. */
	static void startLoadedLevel() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (getInt("screenState") == 9 && getInt("screenFrames") <= 48) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("loading hangs at step " + getInt("screenFrames"));
			}
			sleep(50);
		}
		fireUntilScreenLeaves(9);
		waitForScreen(8, 1000);
	}

	/** The first active actor of the kind (and action, unless -1), or null. */
	static Object find(int kind, int action) throws Exception {
		for (Object actor : (Object[]) get("Game", "activeEntities")) {
			if (actor != null && field(actor, "kind") == kind && (action < 0 || field(actor, "action") == action)) {
				return actor;
			}
		}
		return null;
	}

	/** Sets the player down at (x, y), fixed-point copies included, at rest. */
	static void place(int x, int y) throws Exception {
		Object p = get("Game", "currentActor");
		setField(p, "posX", x);
		setField(p, "posY", y);
		setField(p, "fixedX", x << 8);
		setField(p, "fixedY", y << 8);
		setField(p, "velX", 0);
		setField(p, "velY", 0);
		// The camera eases after a moving player only; it is set over the new spot too.
		set("Game", "cameraLeft", Integer.valueOf(x - 240));
	}

	/** Presses FIRE until the game leaves the screen (the briefing waits for it), at most 5 s. */
	static void fireUntilScreenLeaves(int screen) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (getInt("screenState") == screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("FIRE does not leave screen " + screen);
			}
			tap(53);
		}
	}

	/**
	 * Calls through a method handle: from its 16th call Method.invoke generates an accessor class
	 * that MicroEmulator's MIDlet class loader cannot load (IllegalAccessError); a handle does not.
	 */
	private static Object invoke(Method m, Object target, int[] args) throws Exception {
		MethodHandle handle = MethodHandles.lookup().unreflect(m);
		if (target != null) {
			handle = handle.bindTo(target);
		}
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = Integer.valueOf(args[i]);
		}
		try {
			return handle.invokeWithArguments(values);
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/** Presses and releases a key, leaving the game a few frames to see it. */
	static void tap(int key) throws Exception {
		call("keyPressed", key);
		waitFrames(2);
		call("keyReleased", key);
		waitFrames(2);
	}

	/**
	 * Waits until the game has painted the given number of frames or changed screen, at most 5 s.
	 * Some screens set screenFrames back to 0 on a key (the pause menu does), which counts as a frame.
	 */
	static void waitFrames(int frames) throws Exception {
		int screen = getInt("screenState");
		int last = getInt("screenFrames");
		long end = System.currentTimeMillis() + 5000;
		for (int seen = 0; getInt("screenState") == screen && seen < frames && System.currentTimeMillis() < end;) {
			int now = getInt("screenFrames");
			seen += now < last ? 1 : now - last;
			last = now;
			sleep(20);
		}
	}

	/**
	 * Calls a pointer callback ("pointerPressed", "pointerDragged", "pointerReleased") at the game's
	 * landscape point (x, y), given as the portrait canvas point MicroEmulator delivers: the inverse
	 * of Game's rotation (landscape x = portrait y, landscape y = screenHeight - portrait x).
	 */
	static void touch(String callback, int x, int y) throws Exception {
		call(callback, getInt("screenHeight") - y, x);
	}

	/** A quick tap at the game's landscape point (x, y), then a few frames for the game to act. */
	static void touch(int x, int y) throws Exception {
		touch("pointerPressed", x, y);
		touch("pointerReleased", x, y);
		waitFrames(3);
	}

	/** Waits until the game's screen is the one given, or fails after the timeout. */
	static void waitForScreen(int screen, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (getInt("screenState") != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + getInt("screenState") + " instead of " + screen);
			}
			sleep(50);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
