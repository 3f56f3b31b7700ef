import java.io.DataInputStream;

/**
 * Screen and tile sizes, and the current level's tile grid.
 */
public final class Config {
	public static final int screenWidth = 128;
	public static final int screenHeight = 160;
	public static final int tileW = 16;
	public static final int tileH = 16;

	/** Cells a row */
	public static int mapStride;
	public static int mapRows;
	/** Grid size in pixels */
	public static int mapWidth;
	public static int mapHeight;
	/** A byte a cell; the low four bits are its kind */
	public static byte[] tileMap;

	/** The cell's kind and solid bit; 0 outside the grid. */
	public static int tileAt(int col, int row) {
		if (col < 0 || row < 0 || col >= mapStride || row >= mapRows) {
			return 0;
		}
		// 0x4f keeps the kind in the low four bits plus the 0x40 bit, and drops the rest.
		return tileMap[row * mapStride + col] & 0x4f;
	}

	/**
	 * Makes the level's grid current. /res/map<level>.txt holds a line a row and a character a
	 * cell: a hexadecimal digit (0-9, a-f) is the cell's kind, any other character an empty cell.
	 */
	public static void applyLevel(int level) {
		try {
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(
					"/res/map" + level + ".txt"));
			StringBuffer text = new StringBuffer();
			int c;
			while ((c = in.read()) >= 0) {
				// Dropping '\r' lets a CRLF file give the same stride as an LF one.
				if (c != '\r') {
					text.append((char) c);
				}
			}
			in.close();
			String map = text.toString().trim();
			// Stride is the length of the first line, and every row is read as if it were that
			// long. "ab\ncd" has length 5, so stride 2 and rows (5 + 1) / 3 = 2. The +1 stands for
			// the newline that trim removed after the last row.
			mapStride = map.indexOf('\n');
			mapRows = (map.length() + 1) / (mapStride + 1);
			mapWidth = mapStride * tileW;
			mapHeight = mapRows * tileH;
			tileMap = new byte[mapStride * mapRows];
			for (int row = 0; row < mapRows; row++) {
				for (int col = 0; col < mapStride; col++) {
					int kind = "0123456789abcdef".indexOf(map.charAt(row * (mapStride + 1) + col));
					tileMap[row * mapStride + col] = (byte) (kind < 0 ? 0 : kind);
				}
			}
		} catch (Exception e) {
			// A missing or unreadable map is only printed. Fields set before the failure keep
			// their new values, and the rest keep the previous level's.
			e.printStackTrace();
		}
	}
}
