/*
 * Tests each placed object type and the tiles that hurt, with the level's random choices pinned by
 * play. Each test loads a level and puts the hero at a chosen x on the line y 175. It then waits
 * with hurtWithin or reaches, or attacks with FIRE, and checks the hero's hp and state or the
 * object's state, hp, slotIndex or attributes. strikeUntilDown is shared by the runner and walker
 * tests, and attr reads an attribute through the object's readAttr.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** What each object type placed in the levels does, and the tiles that hurt. */
public class ObjectTest {
	/** Plays the level with the world's dice fixed at this value. */
	static Emulator play(int level, final int dice) throws Exception {
		Emulator e = WorldTest.play(level);
		// Only the no-argument nextInt() returns the fixed value. Methods such as nextInt(int) go
		// through Random's own next(int) and still draw from the real sequence.
		e.set("GameWorld", "rng", new Random() {
			public int nextInt() {
				return dice;
			}
		});
		return e;
	}

	static int hp(Emulator e) throws Exception {
		return e.intOf(e.hero(), "hp");
	}

	static int x(Emulator e, Object o) throws Exception {
		// Drops the 8 fraction bits of posX to give pixels.
		return e.intOf(o, "posX") >> 8;
	}

	/** Frames until the hero's hp drops, at most this many; the hp lost. */
	static int hurtWithin(Emulator e, int frames) throws Exception {
		int hp = hp(e);
		// Stops on the first frame where hp differs, so the result is the hp lost to that first
		// hit, or 0 if nothing hit within the limit.
		for (int i = 0; i < frames && hp(e) == hp; i++) {
			e.frames(1);
		}
		return hp - hp(e);
	}

	/** Frames until the hero is in this state, at most this many; whether it got there. */
	static boolean reaches(Emulator e, int state, int frames) throws Exception {
		// Checks before each frame, so a hero already in the state returns true without running a
		// frame.
		for (int i = 0; i < frames && WorldTest.state(e) != state; i++) {
			e.frames(1);
		}
		return WorldTest.state(e) == state;
	}

	static int attr(Emulator e, Object o, int index) throws Exception {
		return ((Number) e.call(o, "readAttr", new Class[] { int.class }, index)).intValue();
	}

	/** Leaves the enemy one blow and strikes from just in front of it, between its attacks. */
	static void strikeUntilDown(Emulator e, Object enemy, int gap) throws Exception {
		// With hp 10, any hit of 10 or more finishes the enemy. The limit of 8 tries keeps a
		// missed enemy from hanging the test.
		e.set(enemy, "hp", (short) 10);
		for (int i = 0; i < 8 && e.intOf(enemy, "hp") > 0; i++) {
			e.frames(12);
			// Each try waits 12 frames, then puts the hero gap pixels to the enemy's left before
			// striking.
			WorldTest.place(e, x(e, enemy) - gap, 175);
			e.tap(Emulator.FIRE);
			e.frames(4);
		}
	}

	@Test
	public void enemiesHurtTheHeroWhoBlinksAndIsKnockedBackAndTheHeroKillsThem() throws Exception {
		Emulator e = play(2, 50);
		WorldTest.place(e, 120, 175);
		// The runner on the third level takes 15 hp. The hero then shows state 37 and is pushed to
		// a smaller x over the next 3 frames.
		assertEquals(15, hurtWithin(e, 40));
		assertEquals(true, e.get(e.hero(), "attacking"));
		assertEquals(37, WorldTest.state(e));
		int x = WorldTest.x(e);
		e.frames(3);
		assertTrue(WorldTest.x(e) < x);

		Object runner = e.object(1);
		strikeUntilDown(e, runner, 14);
		assertEquals(4, e.intOf(runner, "state"));
		e.frames(20);
		// After the fatal blow the runner goes to state 4, and 20 frames later slotIndex -1 shows
		// it has left its slot.
		assertEquals(-1, e.intOf(runner, "slotIndex"));
	}

	@Test
	public void theShooterThrowsAtTheHero() throws Exception {
		Emulator e = play(2, 50);
		WorldTest.place(e, 270, 175);
		Object shot = null;
		for (int i = 0; i < 40 && shot == null; i++) {
			e.frames(1);
			shot = e.object(15);
		}
		assertEquals(0, e.intOf(shot, "state"));
		int x = x(e, shot);
		e.frames(2);
		// The thrown shot starts in state 0, moves to a smaller x towards the hero placed at 270,
		// and then costs 10 hp.
		assertTrue(x(e, shot) < x);
		assertEquals(10, hurtWithin(e, 20));
	}

	@Test
	public void theChaserKeepsToItsRangeAndStrikes() throws Exception {
		Emulator e = play(1, 50);
		WorldTest.place(e, 740, 175);
		Object chaser = e.object(4);
		e.frames(60);
		// With the hero at 740, the chaser holds x 784 for 60 frames instead of closing in;
		// stepping right brings its strike.
		assertEquals(784, x(e, chaser));
		e.hold(Emulator.RIGHT, 4);
		assertEquals(10, hurtWithin(e, 60));

		// Turned round mid-strike, its blow reaches the hero behind it
		int facing = (Integer) e.call(chaser, "getFacing", new Class[0]);
		e.call(chaser, "setState", new Class[] { int.class }, 13);
		// Puts the hero 20 pixels (20 << 8 in fixed point) on the side opposite the facing sign,
		// at the same height. mirror then turns the chaser during state 13, and overlapsPlayer
		// must still find the hero.
		e.set(e.hero(), "posX", e.intOf(chaser, "posX") - facing * (20 << 8));
		e.set(e.hero(), "posY", e.intOf(chaser, "posY"));
		e.call(chaser, "mirror", new Class[0]);
		assertEquals(true, e.call(chaser, "overlapsPlayer", new Class[0]));
	}

	@Test
	public void theWalkersDefeatOpensItsLevelsExit() throws Exception {
		Emulator e = play(3, 50);
		WorldTest.place(e, 840, 175);
		e.frames(2);
		assertEquals(6, e.screen());
		Object exit = e.object(6);
		// At x 840 the exit does not end the level while attribute 16399 is 0; the walker's defeat
		// sets it to 1.
		assertEquals(0, attr(e, exit, 16399));

		WorldTest.place(e, 600, 175);
		Object walker = e.object(2);
		strikeUntilDown(e, walker, 20);
		e.frames(30);
		assertEquals(-1, e.intOf(walker, "slotIndex"));
		assertEquals(1, attr(e, exit, 16399));
	}

	@Test
	public void aCrateDropsAHealThatRestoresUpToTheMaximum() throws Exception {
		Emulator e = play(1, 50);
		WorldTest.place(e, 80, 175);
		e.tap(Emulator.FIRE);
		e.frames(8);
		assertNull(e.object(14));
		Object heal = e.object(5);
		assertEquals(0, e.intOf(heal, "state"));

		e.set(e.hero(), "hp", (short) 30);
		e.hold(Emulator.RIGHT, 8);
		// The heal adds 50, taking hp from 30 to 80. Walking on then brings hp to 100, where it
		// stops instead of going higher.
		assertEquals(80, hp(e));
		e.hold(Emulator.RIGHT, 20);
		assertEquals(100, hp(e));
	}

	@Test
	public void theJarAndTheTargetBreakUnderAttacks() throws Exception {
		Emulator e = play(2, 50);
		WorldTest.place(e, 470, 175);
		e.tap(Emulator.FIRE);
		e.frames(8);
		// One blow breaks the jar on the third level. The target on the first level needs up to
		// six blows, 6 frames apart.
		assertNull(e.object(16));

		e = play(0, 50);
		WorldTest.place(e, 76, 175);
		Object target = e.object(7);
		for (int i = 0; i < 6; i++) {
			e.tap(Emulator.FIRE);
			e.frames(6);
		}
		e.frames(6);
		assertEquals(-1, e.intOf(target, "slotIndex"));
	}

	@Test
	public void theHeroHangsFromTheRailClimbsTheRopeAndSwingsOffThePole() throws Exception {
		Emulator e = play(1, 50);
		WorldTest.place(e, 505, 175);
		e.tap(Emulator.UP);
		assertTrue(reaches(e, 20, 12));
		// Hanging from the rail holds the hero at y 116. RIGHT moves it along in state 21, and
		// DOWN drops it back to the ground at 175.
		assertEquals(116, WorldTest.y(e));
		e.hold(Emulator.RIGHT, 5);
		assertEquals(21, WorldTest.state(e));
		e.frames(1);
		e.tap(Emulator.DOWN);
		e.frames(12);
		assertEquals(175, WorldTest.y(e));

		WorldTest.place(e, 573, 175);
		e.tap(Emulator.UP);
		assertTrue(reaches(e, 16, 12));
		int y = WorldTest.y(e);
		e.hold(Emulator.UP, 5);
		// Holding UP on the rope climbs 2 pixels a frame, 10 pixels over 5 frames.
		assertEquals(y - 10, WorldTest.y(e));

		e = play(1, 50);
		WorldTest.place(e, 642, 175);
		e.tap(Emulator.UP);
		assertTrue(reaches(e, 34, 12));
		e.tap(Emulator.UP_RIGHT);
		e.frames(30);
		assertEquals(175, WorldTest.y(e));
		// From the pole, UP_RIGHT carries the hero past x 680 and down to the ground within 30
		// frames.
		assertTrue(WorldTest.x(e) > 680);
	}

	@Test
	public void spikesTrapsFlamesAndHazardsHurtAndAPitKills() throws Exception {
		Emulator e = play(1, 50);
		WorldTest.place(e, 176, 175);
		e.press(Emulator.RIGHT);
		assertEquals(10, hurtWithin(e, 10)); // spikes
		e.release(Emulator.RIGHT);
		e.frames(25);

		WorldTest.place(e, 365, 175);
		e.press(Emulator.RIGHT);
		// Spikes take 10 hp, and the trap takes 3 and leaves its object in state 2.
		assertEquals(3, hurtWithin(e, 20)); // trap
		e.release(Emulator.RIGHT);
		assertEquals(2, e.intOf(e.object(12), "state"));

		e.frames(25);
		WorldTest.place(e, 424, 175);
		assertEquals(10, hurtWithin(e, 60)); // flame
		e.frames(25);
		int hp = hp(e);
		WorldTest.place(e, 460, 175); // on the hazard
		// Standing on the hazard costs 10 hp within the 2 frames that place already runs.
		assertEquals(hp - 10, hp(e));

		e.frames(25);
		WorldTest.place(e, 255, 175);
		e.hold(Emulator.RIGHT, 10);
		// Walking right from 255 reaches the pit, and death goes straight to screen 13.
		assertEquals(13, e.screen());
	}

	@Test
	public void aWallOpensWhenTheHeroReachesItAndAZoneHoldsTheView() throws Exception {
		Emulator e = play(2, 50);
		WorldTest.place(e, 380, 175);
		// Tile (26, 10) holds kind 11 until the hero walks into the wall, then 0, after which the
		// hero passes x 424.
		assertEquals(11, e.call("Config", "tileAt", new Class[] { int.class, int.class }, 26, 10));
		e.hold(Emulator.RIGHT, 30);
		assertEquals(0, e.call("Config", "tileAt", new Class[] { int.class, int.class }, 26, 10));
		assertTrue(WorldTest.x(e) > 424);

		WorldTest.place(e, 640, 175);
		e.hold(Emulator.RIGHT, 20);
		// Inside the zone the camera stops at 688 while the hero keeps walking right.
		assertEquals(688, e.intOf("GameWorld", "cameraX"));
	}
}
