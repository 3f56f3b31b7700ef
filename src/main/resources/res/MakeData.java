/*
 * Builds the game's binary resources from the code tables here and the text maps. Animations are
 * described as State tables, one per object image, and each is written in the layout
 * Animation.read takes, then joined behind an offset index. Each level map is scanned cell by
 * cell, and every group of touching equal letters becomes one record of 18 shorts. A few records
 * are patched after the scan to link a walker to an exit.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes config.bin, animation.bin and scenes.bin beside this file from the tables below and
 * the level maps map0.txt .. map3.txt. In a map a hexadecimal digit is a tile kind (Config reads
 * those) and a capital letter an object; touching cells with the same letter are one object
 * whose record box covers them. Run from the project folder:
 * java src/main/resources/res/MakeData.java
 */
public class MakeData {
	/**
	 * writeConfig writes this count and then all LEVELS + 1 offsets that writeScenes returns, the
	 * last being the end of scenes.bin.
	 */
	static final int LEVELS = 4;
	static final int TYPES = 17;
	/** Marks a box that touches nothing */
	static final int[] NONE = { 127, 127, -128, -128 };

	/** The map letter of each object type, and its first state */
	static final String LETTERS = "HRWSCLKXTPZOYNQJUMV";
	/**
	 * Indexed by position in LETTERS, which has 19 letters like both tables: K and X give type 6,
	 * and Y, N and Q give type 11. No letter gives type 15.
	 */
	static final int[] LETTER_TYPE = { 0, 1, 2, 3, 4, 5, 6, 6, 7, 8, 9, 10, 11, 11, 11, 12, 13, 14, 16 };
	/**
	 * For example X is type 6 in state 7, which records treats as the exit.
	 */
	static final int[] LETTER_STATE = { 1, 0, 0, 0, 11, 0, 6, 7, 0, 0, 1, 0, 1, 0, 3, 0, 1, 0, 0 };

	public static void main(String[] args) throws IOException {
		File dir = new File("src/main/resources/res");
		writeAnimations(new File(dir, "animation.bin"));
		// scenes.bin must be written before config.bin, because config.bin stores the byte offset
		// where each level starts in it.
		int[] offsets = writeScenes(dir, new File(dir, "scenes.bin"));
		writeConfig(new File(dir, "config.bin"), offsets);
	}

	/**
	 * Layout: level count, the offsets, a type count and one type mask per level, then the type
	 * count again and three bytes per type.
	 */
	static void writeConfig(File file, int[] sceneOffsets) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeByte(LEVELS);
		for (int offset : sceneOffsets) {
			out.writeInt(offset);
		}
		out.writeByte(TYPES);
		for (int i = 0; i < LEVELS; i++) {
			// (1L << 17) - 1 sets bits 0 to 16, so each level's mask enables every type.
			out.writeLong((1L << TYPES) - 1);
		}
		out.writeByte(TYPES);
		for (int type = 0; type < TYPES; type++) {
			out.writeByte(type); // its animation
			out.writeByte(0); // its group
			// Types 7, 14 and 16 get 2, matching the r[2] = 8 that records gives their map
			// objects.
			out.writeByte(type == 7 || type == 14 || type == 16 ? 2 : 0); // a solid body
		}
		out.close();
	}

	/* Animations: a state is frames, ticks a frame, body box, attack box, velocity */

	static class State {
		/**
		 * strike -1 puts the attack box on every frame.
		 */
		int frames, ticks, strike = -1;
		int[] body, attack, velocity;
	}

	static State st(int frames, int ticks, int[] body, int[] attack, int... velocity) {
		State s = new State();
		s.frames = frames;
		s.ticks = ticks;
		s.body = body;
		s.attack = attack;
		// With no velocity arguments this gives four zeros. animation adds one zero byte after
		// these values, making the five-byte record Animation reads.
		s.velocity = velocity.length == 0 ? new int[4] : velocity;
		return s;
	}

	/** The attack box only on this frame. */
	static State strike(State s, int frame) {
		s.strike = frame;
		return s;
	}

	static int[] box(int... b) {
		return b;
	}

	/**
	 * Every slot holds the same State object, so callers replace slots with fresh States rather
	 * than change the fill.
	 */
	static State[] states(int count, State fill) {
		State[] s = new State[count];
		for (int i = 0; i < count; i++) {
			s[i] = fill;
		}
		return s;
	}

	static void writeAnimations(File file) throws IOException {
		List<byte[]> anims = new ArrayList<>();
		int[] body = box(-6, -24, 6, 0);
		int[] low = box(-6, -12, 6, 0);
		int[] hang = box(-6, 0, 6, 24);
		int[] ledge = box(-12, 0, 0, 24);

		// All 45 states start as one-frame idles; indices 1 and 39 keep that default.
		State[] hero = states(45, st(1, 4, body, NONE));
		hero[0] = st(4, 4, body, NONE);
		hero[2] = st(4, 2, body, NONE, 3, 0, 0, 0);
		hero[3] = st(2, 1, body, NONE);
		hero[4] = st(4, 2, body, NONE, 3, -8, 0, 1);
		// State 5 shares state 4's object, so both are written identically.
		hero[5] = hero[4];
		hero[6] = st(1, 4, body, NONE, 0, 0, 0, 1);
		hero[7] = st(1, 4, body, NONE, 2, 0, 0, 1);
		hero[8] = st(2, 2, body, NONE);
		hero[9] = st(2, 2, body, NONE);
		hero[10] = st(2, 1, body, NONE);
		hero[11] = st(1, 4, low, NONE);
		hero[12] = st(3, 2, low, NONE, 2, 0, 0, 0);
		hero[13] = st(2, 1, body, NONE);
		hero[14] = st(4, 2, body, NONE);
		hero[15] = st(1, 2, box(-10, -6, 10, 0), NONE);
		hero[16] = st(1, 4, hang, NONE);
		hero[17] = st(2, 2, hang, NONE, 0, -2, 0, 0);
		hero[18] = st(2, 2, hang, NONE, 0, 2, 0, 0);
		hero[19] = st(2, 2, hang, NONE);
		hero[20] = st(1, 4, hang, NONE);
		hero[21] = st(2, 2, hang, NONE, 2, 0, 0, 0);
		hero[22] = st(2, 2, hang, NONE);
		// Of the three frames, only frame 1 gets the attack box; frames 0 and 2 get NONE.
		hero[23] = strike(st(3, 1, hang, box(0, 4, 20, 16)), 1);
		hero[24] = st(2, 2, hang, NONE);
		hero[25] = st(1, 4, hang, NONE, 0, 0, 0, 1);
		hero[26] = st(1, 4, box(-6, -8, 6, 16), NONE);
		hero[27] = st(1, 4, ledge, NONE);
		hero[28] = st(3, 2, box(4, -24, 18, 0), NONE);
		hero[29] = st(2, 2, ledge, NONE);
		hero[30] = st(1, 2, body, NONE);
		hero[31] = st(2, 2, body, NONE);
		hero[32] = st(4, 4, body, NONE, 1, -4, 0, 0);
		hero[33] = st(3, 2, body, NONE, 0, -3, 0, 0);
		hero[34] = strike(st(8, 1, box(-6, -8, 6, 16), box(-10, -8, 10, 16)), 4);
		hero[35] = st(2, 2, box(-6, -8, 6, 16), NONE, 0, 2, 0, 1);
		hero[36] = st(3, 2, body, NONE, 3, -6, 0, 1);
		hero[37] = st(3, 2, body, NONE, -2, 0, 0, 0);
		hero[38] = st(3, 2, low, NONE);
		hero[40] = st(3, 2, body, NONE, -3, 0, 0, 0);
		// Each of states 41 to 44 is a separate five-frame State with the attack box on frame 2
		// only.
		for (int i = 41; i <= 44; i++) {
			hero[i] = strike(st(5, 1, body, box(4, -20, 22, -6)), 2);
		}
		anims.add(animation("hero", hero));

		int[] runnerBody = box(-6, -22, 6, 0);
		int[] runnerHit = box(0, -20, 44, -4);
		State[] runner = states(7, st(2, 3, runnerBody, NONE));
		runner[1] = st(4, 2, runnerBody, NONE, 2, 0, 0, 0);
		runner[2] = st(4, 2, runnerBody, runnerHit);
		runner[3] = st(2, 2, runnerBody, NONE);
		runner[4] = st(3, 2, runnerBody, NONE);
		runner[6] = st(3, 2, runnerBody, runnerHit);
		anims.add(animation("runner", runner));

		int[] walkerBody = box(-10, -30, 10, 0);
		State[] walker = states(11, st(2, 3, walkerBody, NONE));
		walker[1] = st(4, 2, walkerBody, NONE, 2, 0, 0, 0);
		walker[2] = st(8, 1, walkerBody, box(-4, -30, 44, 0));
		walker[3] = st(4, 2, walkerBody, box(0, -26, 56, -4));
		walker[4] = st(3, 2, walkerBody, walkerBody);
		walker[5] = st(1, 2, walkerBody, walkerBody, 0, -6, 0, 1);
		walker[6] = st(3, 2, walkerBody, walkerBody);
		// State 7 reuses state 2's object.
		walker[7] = walker[2];
		walker[8] = st(2, 2, walkerBody, NONE);
		anims.add(animation("walker", walker));

		int[] shooterBody = box(-8, -24, 8, 0);
		State[] shooter = states(10, st(2, 3, shooterBody, NONE));
		shooter[3] = st(3, 2, shooterBody, NONE);
		for (int i = 5; i <= 9; i++) {
			shooter[i] = st(9, 1, shooterBody, box(6, -16, 8, -12));
		}
		anims.add(animation("shooter", shooter));

		int[] chaserBody = box(-6, -16, 6, 0);
		State[] chaser = states(16, st(2, 3, chaserBody, NONE));
		chaser[12] = st(4, 2, chaserBody, NONE, 2, 0, 0, 0);
		chaser[13] = st(4, 2, chaserBody, box(0, -14, 40, -2));
		chaser[15] = st(2, 2, chaserBody, NONE, -2, -4, 0, 1);
		anims.add(animation("chaser", chaser));

		anims.add(animation("heal", states(2, st(1, 4, box(-4, -8, 4, 0), NONE))));
		anims.add(animation("item", states(8, st(1, 4, box(-6, -16, 6, 0), NONE))));
		State[] target = states(3, st(2, 2, body, NONE));
		target[0] = st(1, 4, body, NONE);
		anims.add(animation("target", target));
		anims.add(animation("pole", states(1, st(1, 4, box(-8, -4, 8, 4), NONE))));
		anims.add(animation("zone", states(2, st(1, 4, box(0, 0, 0, 0), NONE))));
		State[] wall = states(3, st(1, 4, box(-8, -32, 8, 0), NONE));
		wall[2] = st(1, 4, box(-8, -2, 8, 0), NONE);
		anims.add(animation("wall", wall));
		State[] rope = new State[4];
		rope[0] = st(1, 4, box(-8, 0, 8, 3), NONE);
		rope[1] = st(1, 4, box(-1, -8, 1, 8), NONE);
		rope[2] = st(1, 4, box(-4, -4, 4, 4), NONE);
		rope[3] = st(1, 4, box(-8, -8, 8, 0), NONE);
		anims.add(animation("rope", rope));
		State[] trap = states(3, st(1, 1, box(-8, -4, 8, 0), NONE));
		trap[1] = st(2, 2, box(-8, -4, 8, 0), NONE);
		trap[2] = st(1, 4, box(-8, -12, 8, 0), NONE);
		anims.add(animation("trap", trap));
		State[] flame = new State[2];
		flame[0] = st(2, 2, box(-6, -16, 6, 0), NONE);
		flame[1] = st(1, 4, box(-6, -2, 6, 0), NONE);
		anims.add(animation("flame", flame));
		State[] crate = states(3, st(2, 2, box(-8, -16, 8, 0), NONE));
		crate[0] = st(1, 4, box(-8, -16, 8, 0), NONE);
		anims.add(animation("crate", crate));
		int[] shot = box(-3, -3, 3, 3);
		// Five states that differ only in velocity, with vx, vy of (4,0), (3,-3), (3,3), (0,-4)
		// and (0,4). The shot's body box is also its attack box.
		anims.add(animation("shot", new State[] { st(1, 4, shot, shot, 4, 0, 0, 0),
				st(1, 4, shot, shot, 3, -3, 0, 0), st(1, 4, shot, shot, 3, 3, 0, 0),
				st(1, 4, shot, shot, 0, -4, 0, 0), st(1, 4, shot, shot, 0, 4, 0, 0) }));
		State[] jar = states(3, st(2, 2, box(-6, -12, 6, 0), NONE));
		jar[0] = st(1, 4, box(-6, -12, 6, 0), NONE);
		anims.add(animation("jar", jar));

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// Header: the count as a short, one int start offset per animation, then the total length.
		// For animations of 100 and 60 bytes this gives 0, 100, 160, so animation i lies between
		// entries i and i + 1.
		out.writeShort(anims.size());
		int offset = 0;
		for (byte[] a : anims) {
			out.writeInt(offset);
			offset += a.length;
			data.write(a);
		}
		out.writeInt(offset);
		data.writeTo(out);
		out.close();
	}

	static byte[] animation(String image, State[] states) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(image);
		out.writeByte(states.length);
		for (int i = 0; i < states.length; i++) {
			out.writeByte(states[i].frames);
			// Each state's velocity record is its own index. Exactly one record is written per
			// state, so every index is in range.
			out.writeByte(i);
		}
		for (State s : states) {
			for (int f = 0; f < s.frames; f++) {
				// Animation reads the ticks from bits 10 to 14, so ticks must stay within 0 to 31.
				out.writeShort(s.ticks << 10);
				// Every frame's image x and y is zero, so draw always cuts from the image's
				// top-left corner.
				out.writeByte(0);
				out.writeByte(0);
				for (int v : s.body) {
					out.writeByte(v);
				}
				// With a strike frame set, only that frame carries the attack box; the other
				// frames get NONE, which lies inside out.
				for (int v : (s.strike < 0 || s.strike == f ? s.attack : NONE)) {
					out.writeByte(v);
				}
			}
		}
		out.writeByte(states.length);
		for (State s : states) {
			for (int v : s.velocity) {
				out.writeByte(v);
			}
			out.writeByte(0);
		}
		return bytes.toByteArray();
	}

	/* Levels: one record of 18 shorts an object */

	static int[] writeScenes(File dir, File file) throws IOException {
		// Each level block is a short 0, an int 0, the record count, count + 1 int offsets, and
		// then the records.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		int[] offsets = new int[LEVELS + 1];
		for (int level = 0; level < LEVELS; level++) {
			// Taken before the level is written, so it is where that level's block starts.
			offsets[level] = out.size();
			List<short[]> records = records(Files.readAllLines(new File(dir, "map" + level + ".txt")
					.toPath()));
			out.writeShort(0);
			out.writeInt(0);
			out.writeShort(records.size());
			for (int i = 0; i <= records.size(); i++) {
				// 36 bytes is 18 shorts. Three records give offsets 0, 36, 72 and 108, the last
				// one marking the end.
				out.writeInt(i * 36);
			}
			for (short[] r : records) {
				for (short v : r) {
					out.writeShort(v);
				}
			}
		}
		offsets[LEVELS] = out.size();
		out.close();
		return offsets;
	}

	/**
	 * The scan runs row by row, and fill clears each group as it finds it, so a group of letters
	 * yields only one record. Rows may differ in length.
	 */
	static List<short[]> records(List<String> map) {
		char[][] cells = new char[map.size()][];
		for (int row = 0; row < cells.length; row++) {
			cells[row] = map.get(row).toCharArray();
		}
		List<short[]> records = new ArrayList<>();
		int exit = -1, walker = -1;
		for (int row = 0; row < cells.length; row++) {
			for (int col = 0; col < cells[row].length; col++) {
				int letter = LETTERS.indexOf(cells[row][col]);
				if (letter < 0) {
					continue;
				}
				// b holds the group's bounds in cells (left column, top row, right column, bottom
				// row), starting from the cell found.
				int[] b = { col, row, col, row };
				fill(cells, col, row, cells[row][col], b);
				int type = LETTER_TYPE[letter];
				int state = LETTER_STATE[letter];
				short[] r = new short[18];
				// Centre in pixels of 16-pixel tiles: columns 2 to 3 give (2 + 3 + 1) * 8 = 48,
				// the middle of pixels 32 to 63. y is the bottom pixel of the lowest row, so row 4
				// gives 79.
				int x = (b[0] + b[2] + 1) * 8;
				int y = b[3] * 16 + 15;
				// The group's cells as an inclusive pixel box.
				int[] area = { b[0] * 16, b[1] * 16, b[2] * 16 + 15, b[3] * 16 + 15 };
				switch (type) {
				case 1:
				case 2:
				case 3:
					r[2] = 1; // facing left, towards the hero
					r[14] = (short) (type == 2 ? 60 : type == 3 ? 40 : 30);
					break;
				case 4:
					r[2] = 1;
					x = area[2] - 8;
					// records.size() is the index this record will take, so r[14] points at
					// itself.
					r[14] = (short) records.size(); // its range is its own box
					r[15] = 20;
					break;
				case 6:
					if (state == 7) {
						// X cells are type 6 in state 7. The last X found in the scan is the one
						// linked to the walker.
						exit = records.size();
						r[15] = 1; // open
					}
					break;
				case 7:
				case 14:
				case 16:
					r[2] = 8; // a solid body
					r[14] = (short) (type == 7 ? 60 : 10);
					r[15] = 1; // a crate drops a heal
					break;
				case 8:
					y = b[3] * 16 + 8;
					break;
				case 9:
					// Half the map's height in pixels, with the box spanning every row.
					y = map.size() * 8;
					area[1] = 0;
					area[3] = map.size() * 16 - 1;
					break;
				case 10:
					// Widened by one tile on each side.
					area[0] -= 16;
					area[2] += 16;
					break;
				case 11:
					if (state == 0) {
						y = b[1] * 16 + 4; // a rail: the hero hangs below it
						area[3] = y + 1;
					}
					break;
				}
				if (type == 2) {
					// Only the last walker in the scan is kept.
					walker = records.size();
				}
				r[0] = (short) type;
				// Type 9 gets -1 here; every other type repeats its type.
				r[6] = (short) (type == 9 ? -1 : type);
				r[7] = (short) state;
				r[8] = (short) x;
				r[9] = (short) y;
				for (int i = 0; i < 4; i++) {
					r[10 + i] = (short) area[i];
				}
				records.add(r);
			}
		}
		// The walker's r[15] takes the exit's record index, and the exit's r[15] drops from 1 to
		// 0.
		if (walker >= 0 && exit >= 0) {
			records.get(walker)[15] = (short) exit;
			records.get(exit)[15] = 0; // opened by the walker's defeat
		}
		return records;
	}

	/** Clears the letter's touching cells and grows b (columns and rows) over them. */
	static void fill(char[][] cells, int col, int row, char letter, int[] b) {
		// A cell already changed to '.' no longer matches, so the flood stops there. Each matching
		// cell adds one level of recursion.
		if (row < 0 || row >= cells.length || col < 0 || col >= cells[row].length
				|| cells[row][col] != letter) {
			return;
		}
		cells[row][col] = '.';
		b[0] = Math.min(b[0], col);
		b[1] = Math.min(b[1], row);
		b[2] = Math.max(b[2], col);
		b[3] = Math.max(b[3], row);
		fill(cells, col + 1, row, letter, b);
		fill(cells, col - 1, row, letter, b);
		fill(cells, col, row + 1, letter, b);
		fill(cells, col, row - 1, letter, b);
	}
}
