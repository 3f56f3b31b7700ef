/** Switches the key trace that GameCanvas prints. */
public final class Debug {
	/**
	 * This is not final, so the trace can be switched while running.
	 */
	public static boolean enabled = false;
}
