import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts CMIDlet in MicroEmulator as the host does, holds its game thread and runs its frames
 * one at a time: Input.poll, then the canvas's paint. The game's classes live in the MIDlet's
 * class loader, so their statics are reached by name.
 */
public final class Emulator {
	/**
	 * These are the keypad digits that Input.toKeyMask maps, plus the two soft key codes.
	 */
	public static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
	public static final int UP_LEFT = '1', UP_RIGHT = '3', SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** What the host was last asked to show, such as a platform request */
	public static volatile String hostMessage;
	/** The game threads of earlier starts */
	private static final java.util.Set<Thread> held = new java.util.HashSet<Thread>();

	static {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				hostMessage = text;
			}
		});
	}

	public MIDlet midlet;
	public Object canvas;
	private ClassLoader loader;
	private Thread gameThread;
	private Graphics graphics;

	@SuppressWarnings("deprecation")
	public Emulator() throws Exception {
		this(new String[0]);
	}

	/** Starts with these host options in front of the MIDlet's name. */
	public Emulator(String... options) throws Exception {
		String[] args = java.util.Arrays.copyOf(options, options.length + 1);
		args[options.length] = "CMIDlet";
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		for (int i = 0; gameThread == null && i < 5000; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				StackTraceElement[] stack = t.getStackTrace();
				// The thread sleeping inside a GameCanvas method is taken as the game loop and
				// suspended, so that frames run only when a test asks for them. After about 5000
				// tries gameThread stays null.
				if (stack.length > 1 && !held.contains(t) && stack[0].getMethodName().startsWith("sleep")
						&& stack[1].getClassName().equals("GameCanvas")) {
					t.suspend();
					held.add(t);
					gameThread = t;
				}
			}
			Thread.sleep(1);
		}
		// This waits up to about five seconds for the canvas to be shown.
		for (int i = 0; canvas == null && i < 500; i++) {
			canvas = Display.getDisplay(midlet).getCurrent();
			Thread.sleep(10);
		}
		Thread.sleep(300); // the host's own first paint
		// Clearing drops any key state from before the test began.
		input("clear");
		// The offscreen image matches Config's 128 x 160 screen.
		graphics = Image.createImage(128, 160).getGraphics();
	}

	/** Starts the game and runs its frames until the main menu shows. */
	public static Emulator atMenu() throws Exception {
		Emulator e = new Emulator();
		e.frames(130);
		return e;
	}

	/** Lets the game thread run on; true when its loop ended and the MIDlet with it. */
	@SuppressWarnings("deprecation")
	public boolean runUntilExit() throws Exception {
		gameThread.resume();
		gameThread.join(3000);
		// The result is true only when the thread ended within three seconds and the host has
		// dropped the MIDlet's context.
		return !gameThread.isAlive() && MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** What the host was last asked to show, waiting a little for it. */
	public static String awaitHostMessage() throws Exception {
		for (int i = 0; i < 100 && hostMessage == null; i++) {
			Thread.sleep(10);
		}
		return hostMessage;
	}

	public void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			input("poll");
			// paint runs on the test's thread while the game thread is held.
			call(canvas, "paint", new Class[] { Graphics.class }, graphics);
		}
	}

	/** Runs frames while this screen shows, at most this many. */
	public void framesWhile(int screen, int most) throws Exception {
		for (int i = 0; i < most && screen() == screen; i++) {
			frames(1);
		}
	}

	public void press(int keyCode) throws Exception {
		call(canvas, "keyPressed", new Class[] { int.class }, keyCode);
	}

	public void release(int keyCode) throws Exception {
		call(canvas, "keyReleased", new Class[] { int.class }, keyCode);
	}

	/** A tap between two frames, then the frame that sees it. */
	public void tap(int keyCode) throws Exception {
		press(keyCode);
		// Both calls come before the frame, so a tap relies on Input latching the key until the
		// next poll.
		release(keyCode);
		frames(1);
	}

	/** Holds the key for this many frames. */
	public void hold(int keyCode, int count) throws Exception {
		press(keyCode);
		frames(count);
		release(keyCode);
	}

	public int screen() throws Exception {
		return intOf("GameCanvas", "screenState");
	}

	public Object get(String className, String field) throws Exception {
		// Classes are loaded through the MIDlet's loader: a class named directly here would be a
		// separate copy with its own statics.
		return field(loader.loadClass(className), field).get(null);
	}

	public Object get(Object target, String field) throws Exception {
		return field(target.getClass(), field).get(target);
	}

	public int intOf(String className, String field) throws Exception {
		return ((Number) get(className, field)).intValue();
	}

	public int intOf(Object target, String field) throws Exception {
		return ((Number) get(target, field)).intValue();
	}

	public void set(String className, String field, Object value) throws Exception {
		field(loader.loadClass(className), field).set(null, value);
	}

	public void set(Object target, String field, Object value) throws Exception {
		field(target.getClass(), field).set(target, value);
	}

	public Object hero() throws Exception {
		return get("GameWorld", "player");
	}

	/** The first live object of this type. */
	public Object object(int type) throws Exception {
		for (Object o : (Object[]) get("GameWorld", "objects")) {
			if (o != null && intOf(o, "slotIndex") >= 0 && intOf(o, "typeId") == type) {
				return o;
			}
		}
		return null;
	}

	public Object call(Object target, String name, Class<?>[] types, Object... args)
			throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		Method m = null;
		// The search runs up the superclasses, so inherited and private methods are found as well.
		for (Class<?> k = c; m == null && k != null; k = k.getSuperclass()) {
			try {
				m = k.getDeclaredMethod(name, types);
			} catch (NoSuchMethodException e) {
			}
		}
		m.setAccessible(true);
		// When target is a Class, the method is called as a static.
		return m.invoke(target instanceof Class ? null : target, args);
	}

	public Object call(String className, String name, Class<?>[] types, Object... args)
			throws Exception {
		return call(loader.loadClass(className), name, types, args);
	}

	private void input(String method) throws Exception {
		call("Input", method, new Class[0]);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		// Fields are searched up the class chain too, and made accessible whatever their modifier.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
