import static org.junit.Assert.*;

import org.junit.Test;

/** "more games" opens its URL through the phone, then exits. */
public class MoreGamesTest {

	@Test
	public void moreGamesOpensTheUrlThenExits() throws Exception {
		Harness.toMenu(Harness.RSK);
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.FIRE);
		assertEquals("http://portal.example/go/more", Harness.requests.lastElement());
		assertTrue(Harness.destroyed);
	}
}
