/*
 * Boots the MIDlet once for the class, clears the splash screen's MIDI player, answers the sound
 * prompt with RSK and keeps the main menu screen for every test. The tests run in name order and
 * share that screen: most start in main-menu state 5 and return there, while d ends in state 12
 * and e starts from it. Fields are read by reflection through Harness, so renaming a game field
 * breaks these tests without a compile error. The last test writes a save record and leaves the
 * menu for the game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.io.ByteStore;
import app.game.io.TextRenderer;

/** Jobs 1-2 and 4-8: the sound prompt answered no, the main menu's entries, the loading screen into the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/**
	 * Captured once in setup and reused by every test, so it must still be the live menu screen
	 * object.
	 */
	static Object menu;

	@BeforeClass
	public static void toMenu() throws Exception {
		Harness.boot();
		// The splash screen must exist before its field can be cleared below.
		Harness.waitFor("splash", new Harness.Condition() {
			public boolean holds() {
				return MenuScreen.splashScreen != null;
			}
		});
		// as on a phone that can make no MIDI player: the prompt's answer still counts
		java.lang.reflect.Field player = SplashScreen.class.getDeclaredField("midiPlayer");
		player.setAccessible(true);
		// Set before the prompt is answered, so the answer is handled with no player present.
		player.set(MenuScreen.splashScreen, null);
		Harness.toMenu(Harness.RSK);
		menu = Harness.get(Harness.gsm(), "subScreen");
	}

	static void select(int index) throws Exception {
		assertEquals("in the main menu", 5, state());
		// Presses RIGHT at most six times until menuIndex equals index, then FIRE; for index 3
		// from entry 0 that is three presses, assuming each press moves one entry.
		for (int i = 0; i < 6 && Harness.getInt(menu, "menuIndex") != index; i++) {
			Harness.press(Harness.RIGHT);
		}
		Harness.press(Harness.FIRE);
	}

	static int state() throws Exception {
		return Harness.getInt(menu, "state");
	}

	@Test
	public void a_soundNoLeavesMusicOffAndTheSoundEntryTogglesIt() throws Exception {
		assertFalse("RSK answered no", ((Boolean) Harness.get(Harness.gsm(), "choice")).booleanValue());
		assertFalse(MenuScreen.musicOn);
		select(2);
		assertEquals(6, state());
		// LSK toggles musicOn both ways even though the prompt was answered no.
		Harness.press(Harness.LSK);
		assertTrue(MenuScreen.musicOn);
		Harness.press(Harness.LSK);
		assertFalse(MenuScreen.musicOn);
		Harness.press(Harness.RSK);
		assertEquals(5, state());
	}

	@Test
	public void b_helpPagesUpAndDown() throws Exception {
		select(3);
		assertEquals(7, state());
		Harness.pageHelp();
		Harness.press(Harness.RSK);
		assertEquals(5, state());
	}

	/** The texts' reader skips a line of spaces whole: the next entry starts clean. */
	@Test
	public void bb_textSkipsALineOfSpaces() throws Exception {
		short[][] lines = TextRenderer.loadText("/spaced.str");
		assertEquals("ab", TextRenderer.decodeString(lines[0]));
		assertEquals("cd", TextRenderer.decodeString(lines[1]));
	}

	@Test
	public void c_aboutShowsItsText() throws Exception {
		select(4);
		assertEquals(8, state());
		final app.game.io.TextPager popup = (app.game.io.TextPager) Harness.get(menu, "popup");
		Harness.waitFor("about text laid out", new Harness.Condition() {
			public boolean holds() {
				return popup.getPageCount() >= 1;
			}
		});
		Harness.press(Harness.RSK);
		assertEquals(5, state());
		assertTrue("closed", popup.isEmpty());
	}

	@Test
	public void d_continueWithoutSaveSaysNoSave() throws Exception {
		select(0);
		assertEquals(12, state());
		Harness.press(Harness.FIRE);
		assertEquals(10, state());
		Harness.press(Harness.RSK);
		assertEquals(12, state());
	}

	@Test
	public void e_newGameWarnsOverASaveThenPlaysTheIntroIntoTheGame() throws Exception {
		// A four-byte record under the save key makes a save exist, which triggers the overwrite
		// warning.
		ByteStore.open(ScriptRunner.saveKey, 4);
		ByteStore.writeInt(0);
		ByteStore.close();
		// Starts from state 12, where test d leaves the menu.
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		assertEquals("overwrite warning", 1, Harness.getInt(menu, "overwriteWarning"));
		Harness.press(Harness.FIRE);
		assertEquals("intro slides", 14, state());
		assertFalse(Game.resumeFlag);
		Harness.frames(20);
		// The key stays down until the tip is seen and is released only after.
		Harness.canvas.keyPressed(Harness.RSK); // skip
		Harness.waitFor("the loading screen with a tip from wenzi.str", new Harness.Condition() {
			public boolean holds() throws Exception {
				short[][] lines = (short[][]) Harness.get(Game.textDrawer, "lines");
				String shown = "";
				// Lines are joined only while the state machine is in state 1.
				for (int i = 0; Harness.gsmState() == 1 && lines != null && i < lines.length; i++) {
					shown += TextRenderer.decodeString(lines[i]);
				}
				for (int i = 1; i < 11; i++) {
					if (shown.equals(TextRenderer.decodeString(Game.messageTable[i]))) {
						return true;
					}
				}
				return false;
			}
		});
		Harness.canvas.keyReleased(Harness.RSK);
		Harness.waitFor("the game", new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.gsmState() == 3;
			}
		});
	}
}
