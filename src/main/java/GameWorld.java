import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The live world: the level's records, the object pool and its update list, the camera and the
 * tile sensors.
 */
public final class GameWorld {
	/** Size of the object pool; slot 0 is the hero */
	public static final int SLOTS = 48;

	public static Hero player;
	/** The object being updated; the tile sensors read its type */
	public static GameObject activeObj;
	public static Random rng = new Random();

	public static boolean hardMode;
	public static int lockMode;
	public static int lockState;

	/** Centre of the view in world pixels */
	public static int cameraX;
	public static int cameraY;
	/** Camera position a camera zone holds this frame, -1 when free */
	public static int lockX = -1;
	public static int lockY = -1;
	/** The view box in world pixels */
	public static short[] levelBounds = new short[4];

	/** Drop request: projectile state and count */
	public static int spawnKind;
	public static int spawnCount;

	/* The level's records, filled by GameCanvas.loadScene */
	public static int sectionCount;
	/** Region of each record */
	public static short[] sectionIds;
	/** Where each record starts in tileBuffer */
	public static short[] sectionStarts;
	public static long[] sectionFlags;
	/** The records as of the last checkpoint */
	public static short[] tileData;
	/** The working copy of the records */
	public static short[] tileBuffer = new short[8192];

	/* The object pool */
	public static GameObject[] objects = new GameObject[SLOTS];
	/** Record index to slot, -1 when the record has no live object */
	public static int[] slotMap;
	public static int[] nextLink = new int[SLOTS];
	public static int listHead = -1;

	/** 1 while the level starts from its first records, 0 before a continue */
	public static int mode;

	private static short[] sensorBox = new short[4];
	/** Colour of each tile kind: 1 ground, 7 step, 9 floor, 10 wall, 11 ledge, 12 spikes, 14 pit */
	private static final int[] TILE_COLORS = { 0, 0x60a060, 0, 0, 0, 0, 0, 0x70b0d0, 0, 0xa08050,
			0x806040, 0xa0a0a0, 0xe03030, 0, 0x101010, 0 };

	public GameWorld(GameCanvas canvas) {
		player = new Hero();
	}

	/** Empties the object pool and its list. GameCanvas's loader passes false. */
	public static void initWorld(boolean keepObjects) {
		// Slot 0 is the hero's and is left as it is. The flag is not read.
		for (int i = 1; i < SLOTS; i++) {
			objects[i] = null;
		}
		listHead = -1;
		spawnCount = 0;
		lockX = -1;
		lockY = -1;
	}

	public static void setMode(int newMode) {
		mode = newMode;
	}

	/** Builds the live world from the records: the hero, then the objects near the view. */
	public static void reset() {
		// Objects are rebuilt from the last checkpoint, not from the records as the previous run
		// left them.
		System.arraycopy(tileData, 0, tileBuffer, 0, tileData.length);
		initWorld(false);
		slotMap = new int[sectionCount];
		short[] box = new short[4];
		for (int i = 0; i < sectionCount; i++) {
			slotMap[i] = -1;
			fillBox(i, box);
			sectionIds[i] = regionId(box);
		}
		for (int i = 0; i < sectionCount; i++) {
			// The first record whose type is 0 is the hero. Any later one is ignored.
			if (tileBuffer[sectionStarts[i]] == 0) {
				objects[0] = player;
				player.restore(0, i, true);
				slotMap[i] = 0;
				activeObj = player;
				player.initState();
				break;
			}
		}
		// The timer restarts only on a fresh start, so a continue keeps the time already run.
		if (mode == 1) {
			GameObject.startTime = System.currentTimeMillis();
		}
		streamObjects();
	}

	/** A checkpoint: the records as they are now are where a continue starts. */
	public static void handleExit() {
		System.arraycopy(tileBuffer, 0, tileData, 0, tileData.length);
	}

	/** One frame: the objects, then the hero, who reads what they found this frame. */
	public static void update() {
		lockX = -1;
		lockY = -1;
		for (int s = listHead; s >= 0; s = nextLink[s]) {
			GameObject o = objects[s];
			// The hero is skipped here and updated last. Objects with flag 0x2 are not updated.
			if (o == player || o.hasFlag(0x2)) {
				continue;
			}
			activeObj = o;
			o.update();
			o.advanceFrame();
		}
		activeObj = player;
		player.update();
		player.advanceFrame();

		// Flagged objects are unlinked only after the walk, so the list doesn't change under the
		// loop. With slotMap cleared, the record is created again when it is next near. slotIndex
		// -1 frees the slot.
		for (int s = 1; s < SLOTS; s++) {
			GameObject o = objects[s];
			if (o != null && o.slotIndex >= 0 && o.hasFlag(0x2)) {
				unlink(s);
				if (o.dataIndex >= 0) {
					slotMap[o.dataIndex] = -1;
				}
				o.slotIndex = -1;
			}
		}

		for (; spawnCount > 0; spawnCount--) {
			// nextInt() % 128 lies in -127..127, so abs gives a column 0..127 from the view's
			// left. Shifting by 8 gives fixed point with 8 fractional bits.
			int x = levelBounds[0] + Math.abs(rng.nextInt() % Config.screenWidth);
			GameObject.spawn(15, spawnKind, x << 8, (levelBounds[1] + 8) << 8, false);
		}
		streamObjects();
	}

	/** Loads the records near the view and releases the objects of the far ones. */
	private static void streamObjects() {
		// Records within one screen-wide column of the camera's column are live. With cameraX 300,
		// columns 1..3 are live.
		int here = cameraX / Config.screenWidth;
		for (int i = 0; i < sectionCount; i++) {
			boolean near = Math.abs(sectionIds[i] - here) <= 1;
			int slot = slotMap[i];
			if (slot < 0) {
				if (near) {
					createObject(i);
				}
			} else if (!near && slot > 0 && objects[slot].tryRelease()) {
				unlink(slot);
				slotMap[i] = -1;
			}
		}
	}

	public final void render(Graphics g) {
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		g.setColor(0x203040);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

		int left = levelBounds[0] / Config.tileW;
		int top = levelBounds[1] / Config.tileH;
		// The <= bounds draw one extra row and column, which cover the part cells when the view is
		// not tile-aligned.
		for (int row = Math.max(top, 0); row <= top + Config.screenHeight / Config.tileH
				&& row < Config.mapRows; row++) {
			for (int col = Math.max(left, 0); col <= left + Config.screenWidth / Config.tileW
					&& col < Config.mapStride; col++) {
				int kind = Config.tileMap[row * Config.mapStride + col] & 0xf;
				if (kind != 0) {
					g.setColor(TILE_COLORS[kind]);
					g.fillRect(col * Config.tileW - levelBounds[0], row * Config.tileH
							- levelBounds[1], Config.tileW, Config.tileH);
				}
			}
		}

		// Each pass draws one layer and finds the smallest layer above it, and drawing stops when
		// there is none. Layers below 0 are never drawn, and each distinct layer costs one walk of
		// the list.
		for (int layer = 0; layer >= 0;) {
			int nextLayer = -1;
			for (int s = listHead; s >= 0; s = nextLink[s]) {
				GameObject o = objects[s];
				if (o.drawLayer == layer) {
					o.render(g);
				} else if (o.drawLayer > layer && (nextLayer < 0 || o.drawLayer < nextLayer)) {
					nextLayer = o.drawLayer;
				}
			}
			layer = nextLayer;
		}

		// An object may have changed the clip, so it is reset before the HUD is drawn.
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		if (GameCanvas.screenImages[2] != null) {
			g.drawImage(GameCanvas.screenImages[2], 2, 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0xE00000);
		// The bar is 40 pixels wide when hp equals speed, which is the divisor and so must not be
		// zero. A negative hp draws nothing.
		g.fillRect(4, 4, Math.max(0, player.hp) * 40 / player.speed, 4);
	}

	/* The camera */

	public static void setCameraTarget(int x, int y) {
		// A lock from pushTo wins, axis by axis. update clears it every frame.
		if (lockX >= 0) {
			x = lockX;
		}
		if (lockY >= 0) {
			y = lockY;
		}
		// This keeps the view inside the map. On a map 320 wide, cameraX stays in 64..256, and on
		// a map narrower than the screen it stays at 64.
		cameraX = Math.max(Config.screenWidth / 2,
				Math.min(x, Config.mapWidth - Config.screenWidth / 2));
		cameraY = Math.max(Config.screenHeight / 2,
				Math.min(y, Config.mapHeight - Config.screenHeight / 2));
		levelBounds[0] = (short) (cameraX - Config.screenWidth / 2);
		levelBounds[1] = (short) (cameraY - Config.screenHeight / 2);
		levelBounds[2] = (short) (cameraX + Config.screenWidth / 2);
		levelBounds[3] = (short) (cameraY + Config.screenHeight / 2);
	}

	/** A camera zone holds the view at this point for the frame. */
	public static void pushTo(int x, int y) {
		lockX = x;
		lockY = y;
	}

	/* The tile sensors */

	/** Runs probeTiles on the active object's body box. */
	public static void setTileMode(int dirY) {
		activeObj.getPartBox(1, sensorBox);
		GameObject.probeTiles(sensorBox, activeObj.getFacing(), dirY);
	}

	/** True when no solid cell lies on the line between the two points. */
	public static boolean isOpenBetween(int x1, int y1, int x2, int y2) {
		// Samples fall about every 4 pixels and include both ends: points 20 pixels apart give 7
		// samples. Kind 10 and up, and any cell with the 0x40 bit, count as solid.
		int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 4 + 1;
		for (int i = 0; i <= steps; i++) {
			int x = x1 + (x2 - x1) * i / steps;
			int y = y1 + (y2 - y1) * i / steps;
			if ((Config.tileAt(x / Config.tileW, y / Config.tileH) & 0x4f) >= 10) {
				return false;
			}
		}
		return true;
	}

	/* Boxes: left, top, right, bottom in pixels */

	/** The box of a record. */
	public static void fillBox(int key, short[] box) {
		// A record's box is its shorts 10..13.
		int base = sectionStarts[key] + 10;
		for (int i = 0; i < 4; i++) {
			box[i] = tileBuffer[base + i];
		}
	}

	public static boolean containsPoint(short[] box, int x, int y) {
		// Edges count as inside.
		return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
	}

	public static boolean boxesOverlap(short[] a, short[] b) {
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	/** Grows a to hold b. */
	public static void mergeBoxes(short[] a, short[] b) {
		a[0] = (short) Math.min(a[0], b[0]);
		a[1] = (short) Math.min(a[1], b[1]);
		a[2] = (short) Math.max(a[2], b[2]);
		a[3] = (short) Math.max(a[3], b[3]);
	}

	public static void offsetBox(short[] box, int dx, int dy) {
		box[0] += dx;
		box[1] += dy;
		box[2] += dx;
		box[3] += dy;
	}

	/**
	 * This is the sum of the axis distances, not the straight-line distance.
	 */
	public static int distanceBetween(int dx, int dy) {
		return Math.abs(dx) + Math.abs(dy);
	}

	/** The screen-wide column of the world that holds the box's centre. */
	public static short regionId(short[] box) {
		// For a box spanning 100..180 the centre is 140, which is region 1.
		return (short) ((box[0] + box[2]) / 2 / Config.screenWidth);
	}

	/* The object pool */

	/** A free slot rebuilt from record key (or blank for -1); null when full or destroyed. */
	public static GameObject allocObject(int key, boolean link) {
		for (int s = 1; s < SLOTS; s++) {
			// A slot is free when it is empty or its object's slotIndex is below 0. If restore
			// fails, the call returns null without trying other slots.
			if (objects[s] == null || objects[s].slotIndex < 0) {
				GameObject o = new GameObject();
				if (!o.restore(s, key, false)) {
					return null;
				}
				objects[s] = o;
				if (link) {
					linkObject(o);
				}
				return o;
			}
		}
		return null;
	}

	public static GameObject createObject(int key) {
		GameObject o = allocObject(key, true);
		if (o != null) {
			slotMap[key] = o.slotIndex;
			// The tile sensors read activeObj, so it points at the new object during initState and
			// is then put back.
			GameObject active = activeObj;
			activeObj = o;
			o.initState();
			activeObj = active;
		}
		return o;
	}

	/** The object in this slot when it is on the update list. */
	public static GameObject findObject(int slot) {
		for (int s = listHead; s >= 0; s = nextLink[s]) {
			if (s == slot) {
				return objects[s];
			}
		}
		return null;
	}

	public static void linkObject(GameObject o) {
		// Linking a listed slot again would make a cycle in the list, so a slot already on it is
		// left alone.
		if (findObject(o.slotIndex) == null) {
			nextLink[o.slotIndex] = listHead;
			listHead = o.slotIndex;
		}
	}

	/**
	 * A slot that isn't on the list is ignored.
	 */
	private static void unlink(int slot) {
		if (listHead == slot) {
			listHead = nextLink[slot];
			return;
		}
		for (int s = listHead; s >= 0; s = nextLink[s]) {
			if (nextLink[s] == slot) {
				nextLink[s] = nextLink[slot];
				return;
			}
		}
	}
}
