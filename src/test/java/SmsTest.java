import static org.junit.Assert.*;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 17-18: the store's SMS offers and the SMS purchase page under the billing stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

	static final SmsPaymentPage page = SmsPaymentPage.instance;

	@After
	public void unpaid() {
		org.microemu.cldc.sms.Connection.paid = false;
	}

	/** Main menu -> first icon -> new game -> intro skipped -> the map (Game state 0). */
	static void toGame() throws Exception {
		if (Harness.canvas != null && Harness.gsmState() == 3) {
			return;
		}
		Harness.toMenu(Harness.RSK);
		Harness.press(Harness.FIRE);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		if (Harness.menuState() == 12) {
			Harness.press(Harness.FIRE); // a save exists: confirm the overwrite warning
		}
		Harness.waitFor("intro", new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.menuState() == 14;
			}
		});
		Harness.press(Harness.RSK);
		waitState(3, 0);
	}

	static void waitState(final int gsm, final int game) throws Exception {
		Harness.waitFor("GSM " + gsm + ", Game " + game, new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.gsmState() == gsm && Game.state == game;
			}
		});
	}

	static void waitPage(final int pageState) throws Exception {
		Harness.waitFor("page state " + pageState, new Harness.Condition() {
			public boolean holds() {
				return page.pageState == pageState;
			}
		});
	}

	/** Store (RSK) -> option -> the offer page of that item, then confirm (FIRE) -> the SMS page. */
	static void openOffer(int option, int kind) throws Exception {
		Harness.press(Harness.RSK);
		waitState(3, 8);
		for (int i = 0; i < option; i++) {
			Harness.press(Harness.DOWN);
		}
		Harness.press(Harness.FIRE);
		assertEquals("offer of item " + kind, kind, Game.dialogKind);
		assertEquals(1, Game.dialogActive);
		Harness.press(Harness.FIRE);
		assertEquals("SMS page", 9, Game.state);
		waitPage(1);
	}

	@Test
	public void a_purchaseIsRefusedAndNothingIsGranted() throws Exception {
		toGame();
		int gold = PlayerState.gold;
		openOffer(1, 2);
		String offer = page.buildPurchaseText(Game.dialogKind + 1);
		assertTrue(offer, offer.contains("信息费共计2元") && offer.contains("发送1条短信") && offer.contains("2元/条"));
		Harness.press(Harness.LSK); // send
		waitPage(3); // "send failed, retry?"
		Harness.press(Harness.LSK); // retry
		waitPage(3);
		Harness.press(Harness.RSK); // back to the offer
		assertEquals(8, Game.state);
		Harness.press(Harness.RSK); // back to the store list
		assertEquals(0, Game.dialogActive);
		Harness.press(Harness.RSK); // back to the game
		assertEquals(0, Game.state);
		assertEquals("no gold granted", gold, PlayerState.gold);
		assertEquals("no purchase points", 0, Game.progress);
	}
}
