/**
 * Key state. Masks: 1 up, 2 down, 4 left, 8 right, 32 up-left, 64 up-right, 16384 fire, 4096 left
 * soft key, 8192 right soft key. A test takes a union and is true when any of its bits is set.
 */
public final class Input {
	/** Keys down now, kept by GameCanvas.keyPressed and keyReleased */
	public static int pressedMask;
	/** The last of 1, 32 and 64 to go down */
	public static int lastDir;

	private static int down;
	private static int wentDown;
	private static int held;
	private static int pressed;

	/**
	 * Negative codes are the handset's arrow, select and soft keys, and the digits are the
	 * keypad's.
	 */
	public static int toKeyMask(int keyCode) {
		switch (keyCode) {
		case -1:
		case '2':
			return 1;
		case -2:
		case '8':
			return 2;
		case -3:
		case '4':
			return 4;
		case -4:
		case '6':
			return 8;
		case '1':
			return 32;
		case '3':
			return 64;
		case -5:
		case '5':
			return 16384;
		case -6:
			return 4096;
		case -7:
			return 8192;
		}
		return 0;
	}

	public static void updateKeys(int mask) {
		// Only keys that newly went down are latched, so a key pressed and released between two
		// polls is not lost.
		int newKeys = mask & ~down;
		wentDown |= newKeys;
		// 97 is 1 | 32 | 64, the up directions. Up directions pressed together are all kept in
		// lastDir.
		if ((newKeys & 97) != 0) {
			lastDir = newKeys & 97;
		}
		down = mask;
	}

	/** Once a frame: a key tapped between two frames still counts as held and pressed. */
	public static void poll() {
		held = down | wentDown;
		pressed = wentDown;
		wentDown = 0;
	}

	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static void clear() {
		pressedMask = 0;
		down = 0;
		wentDown = 0;
		held = 0;
		pressed = 0;
	}
}
