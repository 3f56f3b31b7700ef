/** Images under /image/ that GameCanvas.loadImage loads by index. */
public final class ImageNames {
	/** 0 the first logo, 1 the main menu, 2 the health frame kept through play */
	public static final String[] names = { "logo1", "menu", "hud" };
}
