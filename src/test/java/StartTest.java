/*
 * Drives the game from startup to the main menu, then checks that the menu icons wrap and that
 * hiding the canvas pauses the game. The name-ascending order makes the second test start in the
 * menu that the first one reached.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-3 and 11: splash, sound prompt (yes), loading, title, main menu, pause on hide. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_soundYesReachesMenuWhoseIconsWrap() throws Exception {
		Harness.toMenu(Harness.LSK);
		assertTrue("yes keeps the choice", ((Boolean) Harness.get(Harness.gsm(), "choice")).booleanValue());
		assertTrue("menu music on", MenuScreen.musicOn);
		Object menu = Harness.get(Harness.gsm(), "subScreen");
		assertEquals(0, Harness.getInt(menu, "menuIndex"));
		Harness.press(Harness.LEFT);
		// From index 0, LEFT goes to 5, the last icon, and RIGHT from 5 returns to 0.
		assertEquals("LEFT wraps to the last icon", 5, Harness.getInt(menu, "menuIndex"));
		Harness.press(Harness.RIGHT);
		assertEquals("RIGHT wraps to the first icon", 0, Harness.getInt(menu, "menuIndex"));
	}

	@Test
	public void b_hidingPausesAndAKeyResumes() throws Exception {
		Harness.canvas.hideNotify();
		Harness.frames(2);
		assertEquals("paused", 0, Harness.gsmState());
		Harness.canvas.showNotify();
		Harness.frames(2);
		// showNotify alone does not resume the game; only the key press below does.
		assertEquals("still paused until a key", 0, Harness.gsmState());
		Harness.press(Harness.FIRE);
		// Polls rather than asserting at once, since the return to menu state 5 can take several
		// frames.
		Harness.waitFor("back in the menu", new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.menuState() == 5;
			}
		});
	}
}
