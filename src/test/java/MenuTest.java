/*
 * Walks the front end: the logos at start, the six-item main menu and how it skips Continue, the
 * help pages, the about screen, and the exit path through More games. The helpers walk and choose
 * move menuIndex with RIGHT or LEFT and read it after each tap. leftSoftKeyOpensTheUrlAndEnds
 * serves both routes that open the link and expects the emulator to exit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start, the main menu, help, about and exit. */
public class MenuTest {
	@Test
	public void startShowsTheLogosInTurnThenTheMainMenu() throws Exception {
		Emulator e = new Emulator();
		Object[] images = (Object[]) e.get("GameCanvas", "screenImages");
		Object logo = images[0];
		String changes = "";
		while (e.screen() == 0) {
			e.frames(1);
			// A logo counts as changed only when images[0] is a new object and screen 0 is still
			// showing, so the switch to the menu is not recorded; changes fall at frames 30, 60
			// and 90.
			if (images[0] != logo && e.screen() == 0) {
				logo = images[0];
				changes += e.intOf("GameCanvas", "frameCounter") + " ";
			}
		}
		assertEquals("30 60 90 ", changes);
		assertEquals(3, e.screen());
		assertNotNull(images[1]);
	}

	@Test
	public void leftAndRightCycleTheSixItemsAndSkipContinueWithoutASave() throws Exception {
		Emulator e = Emulator.atMenu();
		assertEquals(true, e.get("GameCanvas", "noSavedGame"));
		// Without a save, item 1 is skipped both ways: from 0, RIGHT goes from 2 to 5 and then
		// wraps to 0.
		assertEquals("2 3 4 5 0 ", walk(e, Emulator.RIGHT, 5));
		assertEquals("5 4 3 2 0 ", walk(e, Emulator.LEFT, 5));

		e.call("GameCanvas", "saveProgress", new Class[] { boolean.class }, true);
		e.call("GameCanvas", "setScreen", new Class[] { int.class }, 0);
		e.frames(120);
		assertEquals(false, e.get("GameCanvas", "noSavedGame"));
		assertEquals("1 2 3 4 5 0 ", walk(e, Emulator.RIGHT, 6));
		assertEquals("5 4 3 2 1 0 ", walk(e, Emulator.LEFT, 6));
	}

	private static String walk(Emulator e, int key, int taps) throws Exception {
		String items = "";
		for (int i = 0; i < taps; i++) {
			e.tap(key);
			items += e.intOf("GameCanvas", "menuIndex") + " ";
		}
		return items;
	}

	@Test
	public void helpPagesWrapBothWaysAndBackReturnsToTheMenu() throws Exception {
		Emulator e = Emulator.atMenu();
		choose(e, 3);
		assertEquals(9, e.screen());
		// Help has three pages, 0 to 2, which wrap both ways.
		assertEquals("1 2 0 ", walk(e, Emulator.RIGHT, 3));
		assertEquals("2 1 0 ", walk(e, Emulator.LEFT, 3));
		e.tap(Emulator.SOFT_RIGHT);
		assertEquals(3, e.screen());
	}

	@Test
	public void aboutShowsUntilTheRightSoftKey() throws Exception {
		Emulator e = Emulator.atMenu();
		choose(e, 4);
		assertEquals(2, e.screen());
		e.frames(5);
		assertEquals(2, e.screen());
		e.tap(Emulator.SOFT_RIGHT);
		assertEquals(3, e.screen());
	}

	@Test
	public void exitAsksFirstThenShowsMoreGamesWhoseRightSoftKeyEndsTheGame() throws Exception {
		Emulator e = Emulator.atMenu();
		choose(e, 5);
		// Exit first shows screen -1. SOFT_RIGHT there cancels back to the menu, and SOFT_LEFT
		// moves on to More games.
		assertEquals(-1, e.screen());
		e.tap(Emulator.SOFT_RIGHT);
		assertEquals(3, e.screen());

		choose(e, 5);
		e.tap(Emulator.SOFT_LEFT);
		assertEquals(true, e.get("GameCanvas", "moreGameMode"));
		e.tap(Emulator.SOFT_RIGHT);
		assertEquals(-2, e.screen());
		// Screen -2 marks the end, and runUntilExit must report that the emulator stopped.
		assertTrue(e.runUntilExit());
	}

	@Test
	public void moreGamesAsksTheHostToOpenTheUrlThenEnds() throws Exception {
		Emulator e = Emulator.atMenu();
		e.tap(Emulator.RIGHT);
		assertEquals(2, e.intOf("GameCanvas", "menuIndex"));
		leftSoftKeyOpensTheUrlAndEnds(e);
	}

	@Test
	public void theMoreGamesImageOpensTheUrlWithTheLeftSoftKey() throws Exception {
		Emulator e = Emulator.atMenu();
		choose(e, 5);
		e.tap(Emulator.FIRE);
		leftSoftKeyOpensTheUrlAndEnds(e);
	}

	static void leftSoftKeyOpensTheUrlAndEnds(Emulator e) throws Exception {
		// Cleared first so that awaitHostMessage can only see the message this tap sends.
		Emulator.hostMessage = null;
		e.tap(Emulator.SOFT_LEFT);
		assertEquals(-2, e.screen());
		assertTrue(e.runUntilExit());
		assertTrue(Emulator.awaitHostMessage().contains("http://portal.example/"));
	}

	static void choose(Emulator e, int item) throws Exception {
		// Only ever presses RIGHT, so the item must be one the menu reaches: item 1 is reachable
		// only with a save, or the loop never ends.
		while (e.intOf("GameCanvas", "menuIndex") != item) {
			e.tap(Emulator.RIGHT);
		}
		e.tap(Emulator.FIRE);
	}
}
