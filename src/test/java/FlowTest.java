/*
 * Drives the game's transitions through the Emulator: reaching an exit, the ending, death and its
 * continue choice, the random drops and time limit of particular levels, and progress kept across
 * emulator starts. Each test starts from ObjectTest.play or a fresh Emulator, moves the hero with
 * WorldTest.place, feeds keys or frames, and reads game fields by name. The death tests share
 * dieByTheChaser. A saved difficulty is checked by overwriting it and then calling
 * saveProgress(false), which puts the stored value back.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Level clear, the ending, death and continue, the timed and dropping levels, progress. */
public class FlowTest {
	@Test
	public void anExitLoadsTheNextLevelAndItsStory() throws Exception {
		Emulator e = ObjectTest.play(0, 50);
		WorldTest.place(e, 880, 175);
		// Holding RIGHT from x 880 on the first level carries the hero into its exit. Screen 5 is
		// the loading screen whose progress LevelTest samples, and eight more frames reach screen
		// 17.
		e.hold(Emulator.RIGHT, 12);
		assertEquals(5, e.screen());
		e.frames(8);
		assertEquals(17, e.screen());
		assertEquals(1, e.intOf("GameCanvas", "currentLevel"));
		assertEquals(1, e.intOf("GameCanvas", "unlockedLevel"));
	}

	@Test
	public void theLastExitShowsTheEndingWhichScrollsBackToTheMenu() throws Exception {
		Emulator e = ObjectTest.play(3, 50);
		WorldTest.place(e, 820, 175);
		// Sets the exit's attribute 16399 to 1 directly, the value ObjectTest sees after the
		// walker falls, so the hero can leave without that fight.
		e.call(e.object(6), "writeAttr", new Class[] { short.class, int.class }, (short) 16399, 1);
		e.hold(Emulator.RIGHT, 10);
		assertEquals(16, e.screen());
		int y = e.intOf("GameCanvas", "scrollY");
		e.frames(10);
		// The ending scrolls up 3 pixels a frame, so 10 frames take 30 off scrollY.
		assertEquals(y - 30, e.intOf("GameCanvas", "scrollY"));
		e.framesWhile(16, 400);
		// Left alone, the ending gives way to the main menu within 400 frames.
		assertEquals(3, e.screen());
	}

	@Test
	public void afterDeathContinueRestartsFromTheCheckpointAndNoGoesToTheMenu() throws Exception {
		Emulator e = ObjectTest.play(3, 50);
		WorldTest.place(e, 120, 175);
		e.hold(Emulator.RIGHT, 8); // over the checkpoint
		assertNull(e.object(6));
		// Positions are stored with 8 fraction bits, so shifting right by 8 gives pixels.
		int x = e.intOf(e.hero(), "posX") >> 8;
		dieByTheChaser(e);
		e.tap(Emulator.SOFT_LEFT);
		assertEquals(6, e.screen());
		// Continue puts the hero back at x 136, behind the point it had walked to, with full hp.
		assertEquals(136, WorldTest.x(e));
		assertTrue(x > 136);
		assertEquals(100, ObjectTest.hp(e));

		dieByTheChaser(e);
		// Difficulty is changed only after death and before leaving, so the later check shows that
		// the value was saved on the way to the menu.
		e.set("Hero", "difficulty", 2);
		e.tap(Emulator.SOFT_RIGHT);
		assertEquals(3, e.screen());
		e.set("Hero", "difficulty", 0);
		e.call("GameCanvas", "saveProgress", new Class[] { boolean.class }, false);
		assertEquals(2, e.intOf("Hero", "difficulty"));
	}

	/**
	 * Places the hero at x 300 with 5 hp and runs up to 200 frames while screen 6 lasts; the death
	 * screen 13 must follow.
	 */
	static void dieByTheChaser(Emulator e) throws Exception {
		WorldTest.place(e, 300, 175);
		e.set(e.hero(), "hp", (short) 5);
		e.framesWhile(6, 200);
		assertEquals(13, e.screen());
	}

	@Test
	public void theThirdLevelDropsShotsAtRandom() throws Exception {
		Emulator e = ObjectTest.play(2, 50);
		e.frames(20);
		// With the dice at 50, no shot appears in 20 frames. With the dice at 0, one appears in
		// the first frame and falls, so its posY grows.
		assertNull(e.object(15));
		e = ObjectTest.play(2, 0);
		e.frames(1);
		Object shot = e.object(15);
		assertEquals(4, e.intOf(shot, "state"));
		int y = e.intOf(shot, "posY");
		e.frames(1);
		assertTrue(e.intOf(shot, "posY") > y);
	}

	@Test
	public void theLastLevelEndsTheHeroTenMinutesAfterItStarts() throws Exception {
		Emulator e = ObjectTest.play(3, 50);
		long start = (Long) e.get("GameObject", "startTime");
		// startTime is compared with System.currentTimeMillis, so the level must have started less
		// than a minute ago.
		assertTrue(System.currentTimeMillis() - start < 60000);
		e.frames(5);
		assertEquals(100, ObjectTest.hp(e));
		// Moving startTime back 600000 ms, which is ten minutes, makes the next frame take all of
		// the hero's hp.
		e.set("GameObject", "startTime", start - 600000);
		e.frames(1);
		assertEquals(0, ObjectTest.hp(e));
		e.framesWhile(6, 100);
		e.tap(Emulator.SOFT_LEFT);
		// Continuing after that death restarts the clock rather than keeping the old start.
		assertTrue((Long) e.get("GameObject", "startTime") >= start);
	}

	@Test
	public void progressIsReadAtTheNextStartOfTheEmulator() throws Exception {
		// Removes the record-store file so the first run starts without a save.
		new File(System.getProperty("user.home"), ".microemulator/suite-null/chibi.rs").delete();
		Emulator e = new Emulator("--rms", "file");
		e.frames(130);
		LevelTest.load(e, 2);
		e.set("Hero", "difficulty", 1);
		e.tap(Emulator.SOFT_LEFT);
		e.tap(Emulator.DOWN);
		e.tap(Emulator.DOWN);
		e.tap(Emulator.FIRE);
		assertEquals(3, e.screen());

		// A second Emulator reads the same file. The hero's speed and unlockedLevel 2 show what
		// the first run stored, and with a save the menu's RIGHT lands on item 1, whose FIRE opens
		// screen 4.
		e = new Emulator("--rms", "file");
		e.frames(130);
		assertEquals(116, e.intOf(e.hero(), "speed"));
		e.tap(Emulator.RIGHT);
		e.tap(Emulator.FIRE);
		assertEquals(4, e.screen());
		assertEquals(2, e.intOf("GameCanvas", "unlockedLevel"));
	}
}
