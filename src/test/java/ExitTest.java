import static org.junit.Assert.*;

import org.junit.Test;

/** The exit dialog (否 back to the menu, 是 the promo page) and the promo's 确认 (portal URL, then exit). */
public class ExitTest {

	@Test
	public void exitDialogThenPromoOpensThePortalAndExits() throws Exception {
		Harness.toMenu(Harness.RSK);
		Harness.press(Harness.LEFT);
		Harness.press(Harness.FIRE);
		assertEquals("exit dialog", 19, Harness.menuState());
		Harness.press(Harness.LSK);
		assertEquals("否 returns to the menu", 5, Harness.menuState());
		Harness.press(Harness.FIRE);
		Harness.press(Harness.RSK);
		assertEquals("是 opens the promo page", 1, SplashScreen.exitMode);
		assertFalse(Harness.destroyed);
		Harness.press(Harness.LSK);
		assertEquals("http://portal.gamechannel.example/gamecms/go/jpgd", Harness.requests.lastElement());
		assertTrue("exits", Harness.destroyed);
	}
}
