import static org.junit.Assert.*;

import org.junit.Test;

/** The hero in play on the first level, and the pause menu. */
public class WorldTest {
	static Emulator play(int level) throws Exception {
		Emulator e = Emulator.atMenu();
		LevelTest.load(e, level);
		assertEquals(6, e.screen());
		return e;
	}

	/** Puts the hero at this foot position, as a setup, and lets it settle. */
	static Object place(Emulator e, int x, int y) throws Exception {
		Object hero = e.hero();
		// Positions have 8 fraction bits, so x 120 becomes posX 30720.
		e.set(hero, "posX", x << 8);
		e.set(hero, "posY", y << 8);
		e.frames(2);
		return hero;
	}

	static int x(Emulator e) throws Exception {
		return e.intOf(e.hero(), "posX") >> 8;
	}

	static int y(Emulator e) throws Exception {
		return e.intOf(e.hero(), "posY") >> 8;
	}

	static int state(Emulator e) throws Exception {
		return e.intOf(e.hero(), "state");
	}

	/** The hero's states over these frames, each once as it comes. */
	static String states(Emulator e, int frames) throws Exception {
		String states = "";
		int last = -1;
		for (int i = 0; i < frames; i++) {
			e.frames(1);
			// Only changes are recorded: a state held over many frames appears once, but a state
			// left and later re-entered appears again.
			if (state(e) != last) {
				last = state(e);
				states += last + " ";
			}
		}
		return states;
	}

	@Test
	public void theHeroWalksWhileAKeyIsHeldTurnsAndTheViewFollows() throws Exception {
		Emulator e = play(0);
		e.frames(3);
		assertEquals(175, y(e));
		assertEquals(1, state(e));
		int x = x(e);
		e.hold(Emulator.RIGHT, 10);
		// Walking moves 3 pixels a frame, 30 over 10 held frames, and stops once the key is up,
		// with the camera at x + 16.
		assertEquals(x + 30, x(e));
		e.frames(3);
		assertEquals(x + 30, x(e));
		assertEquals(x(e) + 16, e.intOf("GameWorld", "cameraX"));

		e.tap(Emulator.LEFT);
		// A single LEFT tap turns the hero without moving it.
		assertEquals(x + 30, x(e));
		e.hold(Emulator.LEFT, 10);
		assertEquals(x, x(e));
		// Walking left puts the camera at x - 16, but never below 64.
		assertEquals(x - 16 > 64 ? x - 16 : 64, e.intOf("GameWorld", "cameraX"));
	}

	@Test
	public void jumpsRiseAndLandAndALongFallCostsHp() throws Exception {
		Emulator e = play(0);
		e.frames(3);
		int x = x(e);
		e.tap(Emulator.UP);
		e.frames(8);
		assertTrue(y(e) < 175 - 30);
		e.frames(15);
		assertEquals(175, y(e));
		// A plain UP jump rises more than 30 pixels in 8 frames, lands within 23, and still
		// carries the hero forward.
		assertTrue(x(e) > x);

		x = x(e);
		e.tap(Emulator.UP_LEFT);
		e.frames(8);
		assertTrue(y(e) < 175 - 30);
		e.frames(15);
		assertEquals(175, y(e));
		assertTrue(x(e) < x - 30);
		e.tap(Emulator.UP_RIGHT);
		e.frames(23);
		// UP_RIGHT straight after the left jump brings the hero most of the way back, ending past
		// x - 10.
		assertTrue(x(e) > x - 10);

		place(e, 300, 47);
		int hp = e.intOf(e.hero(), "hp");
		e.hold(Emulator.RIGHT, 30);
		e.frames(20);
		assertEquals(175, y(e));
		// Walking off the ledge at y 47 and falling 128 pixels to 175 costs 10 hp.
		assertEquals(hp - 10, e.intOf(e.hero(), "hp"));
	}

	@Test
	public void theHeroCrouchesAndChainsTheComboWhenFireComesAgainInTime() throws Exception {
		Emulator e = play(0);
		e.tap(Emulator.DOWN);
		assertEquals(11, state(e));
		e.tap(Emulator.UP);
		assertEquals(1, state(e));

		place(e, 76, 175);
		Object target = e.object(7);
		e.tap(Emulator.FIRE);
		assertEquals(41, state(e));
		e.frames(5);
		assertEquals(1, state(e));
		// The first blow leaves the target at 50 hp and the hero back in state 1 after 5 frames. A
		// second FIRE in time chains state 42 and takes 20 more.
		assertEquals(50, e.intOf(target, "hp"));

		e.tap(Emulator.FIRE);
		e.tap(Emulator.FIRE);
		e.frames(4);
		assertEquals(42, state(e));
		e.frames(5);
		assertEquals(30, e.intOf(target, "hp"));
	}

	@Test
	public void theHeroStepsUpGrabsALedgeAndRunsUpAWall() throws Exception {
		Emulator e = play(0);
		place(e, 120, 175);
		e.press(Emulator.RIGHT);
		// Walking into a step climbs it from 175 to 143 through states 33, 27 and 28.
		assertEquals("2 33 27 28 1 2 ", states(e, 16));
		e.release(Emulator.RIGHT);
		assertEquals(143, y(e));

		place(e, 217, 143);
		e.tap(Emulator.UP);
		// Jumping at the ledge grabs it and pulls the hero up 32 pixels to 111.
		assertEquals("3 4 27 28 1 ", states(e, 10));
		assertEquals(111, y(e));
		assertTrue(x(e) > 224);

		place(e, 271, 111);
		e.press(Emulator.UP);
		assertEquals("3 4 32 7 10 1 ", states(e, 30));
		e.release(Emulator.UP);
		// Holding UP against the wall runs up it in state 32 and ends at 47, 64 pixels higher.
		assertEquals(47, y(e));
	}

	@Test
	public void thePauseMenuResumesOpensHelpAndSavesOnTheWayToTheMainMenu() throws Exception {
		Emulator e = play(0);
		e.hold(Emulator.RIGHT, 5);
		int x = x(e);
		e.tap(Emulator.SOFT_LEFT);
		assertEquals(7, e.screen());
		e.frames(5);
		e.tap(Emulator.FIRE);
		assertEquals(6, e.screen());
		// The hero stayed still while paused, and FIRE on the first pause item resumes.
		assertEquals(x, x(e));

		// Losing the display also pauses the game.
		e.call(e.canvas, "hideNotify", new Class[0]);
		assertEquals(7, e.screen());
		e.tap(Emulator.DOWN);
		e.tap(Emulator.FIRE);
		assertEquals(9, e.screen());
		e.tap(Emulator.SOFT_RIGHT);
		assertEquals(7, e.screen());

		e.set("Hero", "difficulty", 3);
		e.tap(Emulator.DOWN);
		e.tap(Emulator.DOWN);
		e.tap(Emulator.FIRE);
		// Leaving through the third pause item goes to the menu and saves the difficulty, which
		// saveProgress(false) then restores.
		assertEquals(3, e.screen());
		e.set("Hero", "difficulty", 0);
		e.call("GameCanvas", "saveProgress", new Class[] { boolean.class }, false);
		assertEquals(3, e.intOf("Hero", "difficulty"));
	}
}
