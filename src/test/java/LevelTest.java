/*
 * Checks starting a new game, the overwrite question when a save exists, the continue list of
 * unlocked levels, and the contents of all four levels. The helpers here are shared with the other
 * tests: withSave writes progress and restarts at the logos, load enters a level and skips its
 * story, and records copies each placed object's 18 shorts out of GameWorld's buffer. The level
 * data test loads levels 0 to 3 one after another in the same emulator.
 */
import static org.junit.Assert.*;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** New game, continue and the levels' data. */
public class LevelTest {
	@Test
	public void newGameWithoutASaveLoadsTheFirstLevelThenItsStory() throws Exception {
		Emulator e = Emulator.atMenu();
		e.tap(Emulator.FIRE);
		String progress = "";
		// Screen 5 lasts while the level loads, and loadProgress is sampled once per frame until
		// it ends.
		while (e.screen() == 5) {
			progress += e.intOf("GameCanvas", "loadProgress") + " ";
			e.frames(1);
		}
		assertEquals("0 10 20 40 60 70 80 ", progress);
		assertEquals(17, e.screen());
		assertEquals(0, e.intOf("GameCanvas", "currentLevel"));
		assertEquals(60, e.intOf("Config", "mapStride"));
		int y = e.intOf("GameCanvas", "scrollY");
		e.frames(4);
		// The story scrolls 3 pixels a frame, so 4 frames take 12 off scrollY.
		assertEquals(y - 12, e.intOf("GameCanvas", "scrollY"));
		e.tap(Emulator.SOFT_RIGHT);
		assertEquals(6, e.screen());
	}

	@Test
	public void newGameWithASaveAsksBeforeOverwritingIt() throws Exception {
		Emulator e = withSave(2);
		e.tap(Emulator.FIRE);
		// With a save, FIRE on New game first asks on screen 15. SOFT_RIGHT declines and returns
		// to the menu, while the second FIRE below accepts.
		assertEquals(15, e.screen());
		e.tap(Emulator.SOFT_RIGHT);
		assertEquals(3, e.screen());
		e.tap(Emulator.FIRE);
		e.tap(Emulator.FIRE);
		assertEquals(5, e.screen());
		assertEquals(0, e.intOf("GameCanvas", "currentLevel"));
	}

	@Test
	public void continueListsTheUnlockedLevelsAndLoadsTheChosenOne() throws Exception {
		Emulator e = withSave(2);
		e.tap(Emulator.RIGHT);
		e.tap(Emulator.FIRE);
		assertEquals(4, e.screen());
		String items = "";
		for (int i = 0; i < 4; i++) {
			e.tap(Emulator.DOWN);
			// With unlockedLevel 2 the list holds levels 0 to 2 and DOWN wraps from 2 to 0; two
			// UPs from 1 then select level 2.
			items += e.intOf("GameCanvas", "menuIndex") + " ";
		}
		assertEquals("1 2 0 1 ", items);
		e.tap(Emulator.UP);
		e.tap(Emulator.UP);
		e.tap(Emulator.FIRE);
		e.framesWhile(5, 20);
		assertEquals(17, e.screen());
		assertEquals(2, e.intOf("GameCanvas", "currentLevel"));
		boolean wall = false;
		for (short[] r : records(e)) {
			wall |= r[0] == 10; // only the third level has one
		}
		assertTrue(wall);
	}

	@Test
	public void theLevelsPlaceEveryObjectTypeAndTileKind() throws Exception {
		Emulator e = Emulator.atMenu();
		Set<Integer> types = new TreeSet<Integer>();
		Set<Integer> kinds = new TreeSet<Integer>();
		for (int level = 0; level < 4; level++) {
			load(e, level);
			boolean hero = false, exit = false;
			for (short[] r : records(e)) {
				types.add((int) r[0]);
				hero |= r[0] == 0;
				// A record counts as the exit when its type is 6 and its element 7 is 7.
				exit |= r[0] == 6 && r[7] == 7;
			}
			assertTrue("hero and exit in level " + level, hero && exit);
			for (byte cell : (byte[]) e.get("Config", "tileMap")) {
				// Only the low four bits of each tile byte give its kind.
				kinds.add(cell & 0xf);
			}
		}
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16]", types.toString());
		assertEquals("[0, 1, 7, 9, 10, 11, 12, 14]", kinds.toString());
	}

	static Emulator withSave(int unlockedLevel) throws Exception {
		Emulator e = Emulator.atMenu();
		e.set("GameCanvas", "unlockedLevel", unlockedLevel);
		e.call("GameCanvas", "saveProgress", new Class[] { boolean.class }, true);
		// Screen 0 replays the logos, and 120 frames bring the main menu back so that it reflects
		// the new save.
		e.call("GameCanvas", "setScreen", new Class[] { int.class }, 0);
		e.frames(120);
		return e;
	}

	/** Loads the level as the level list does, then skips its story. */
	static void load(Emulator e, int level) throws Exception {
		e.call("GameCanvas", "enterLevel", new Class[] { int.class }, level);
		// Waits up to 20 frames for loading to leave screen 5, then SOFT_RIGHT skips the story
		// screen.
		e.framesWhile(5, 20);
		e.tap(Emulator.SOFT_RIGHT);
	}

	/** The level's records: 18 shorts each. */
	static java.util.List<short[]> records(Emulator e) throws Exception {
		java.util.List<short[]> list = new java.util.ArrayList<short[]>();
		short[] data = (short[]) e.get("GameWorld", "tileBuffer");
		short[] starts = (short[]) e.get("GameWorld", "sectionStarts");
		for (int i = 0; i < e.intOf("GameWorld", "sectionCount"); i++) {
			// Each record begins at sectionStarts[i] in tileBuffer. copyOfRange copies it, so the
			// list does not change as later frames run.
			list.add(java.util.Arrays.copyOfRange(data, starts[i], starts[i] + 18));
		}
		return list;
	}
}
