import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.io.ByteStore;

/** Jobs 4-8: the main menu's sound, help, About, Continue and New game entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static Object menu;

	@BeforeClass
	public static void toMenu() throws Exception {
		Harness.toMenu(Harness.RSK);
		menu = Harness.get(Harness.gsm(), "subScreen");
	}

	static void select(int index) throws Exception {
		assertEquals("in the main menu", 5, state());
		for (int i = 0; i < 6 && Harness.getInt(menu, "menuIndex") != index; i++) {
			Harness.press(Harness.RIGHT);
		}
		Harness.press(Harness.FIRE);
	}

	static int state() throws Exception {
		return Harness.getInt(menu, "state");
	}

	@Test
	public void a_soundTogglesMusic() throws Exception {
		select(2);
		assertEquals(6, state());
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
		Harness.frames(2);
		assertTrue("help text has several pages", Game.textDrawer.getCount() > 1);
		Harness.press(Harness.DOWN);
		assertEquals(2, Game.textDrawer.getIndexA());
		Harness.press(Harness.UP);
		assertEquals(1, Game.textDrawer.getIndexA());
		Harness.press(Harness.RSK);
		assertEquals(5, state());
	}

	@Test
	public void c_aboutShowsItsText() throws Exception {
		select(4);
		assertEquals(8, state());
		Harness.frames(2);
		Object popup = Harness.get(menu, "popup");
		assertTrue("about text laid out", ((app.game.io.TextPager) popup).getFirstValue() >= 1);
		Harness.press(Harness.RSK);
		assertEquals(5, state());
		assertTrue("closed", ((app.game.io.TextPager) popup).isShown());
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
		ByteStore.open(ScriptRunner.saveKey, 4);
		ByteStore.writeInt(0);
		ByteStore.close();
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		assertEquals("overwrite warning", 1, Harness.getInt(menu, "subMenuToggle"));
		Harness.press(Harness.FIRE);
		assertEquals("intro slides", 14, state());
		assertFalse(Game.resumeFlag);
		Harness.frames(20);
		Harness.press(Harness.RSK);
		Harness.waitFor("the game", new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.gsmState() == 3;
			}
		});
	}
}
