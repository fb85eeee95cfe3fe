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
			Game.dialogActive = 0; // whatever page an earlier test left open: back to the store list,
			Game.state = 8;
			Harness.press(Harness.RSK); // whose RSK returns to the map
			Harness.waitGame(3, 0);
			return;
		}
		Harness.newGame();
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
		Harness.waitGame(3, 8);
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
		int[] kinds = { 2, 3, 4, 6 }; // the store's SMS offers, options 1-4
		for (int option = 1; option <= 4; option++) {
			int kind = kinds[option - 1];
			openOffer(option, kind);
			String offer = page.buildPurchaseText(kind + 1); // the text AboutScreen.drawAbout shows
			assertTrue(offer, offer.contains("信息费共计2元") && offer.contains("发送1条短信") && offer.contains("2元/条"));
			Harness.press(Harness.LSK); // send
			waitPage(3); // "send failed, retry?"
			Harness.press(Harness.LSK); // retry
			waitPage(3);
			Harness.press(Harness.RSK); // back to the offer
			assertEquals(8, Game.state);
			assertEquals(1, Game.dialogActive);
			Harness.press(Harness.RSK); // back to the store list
			assertEquals("item " + kind + " offer closes", 0, Game.dialogActive);
			Harness.press(Harness.RSK); // back to the game
			assertEquals(0, Game.state);
		}
		assertEquals("no gold granted", gold, PlayerState.gold);
		assertEquals("no purchase points", 0, Game.progress);
		assertEquals(0, Game.rewardCount);
		assertEquals(0, Game.task4Done);
	}

	/** The store option (DOWN presses) that offers each item; -1: no store option (item 0 is script 79's, 1 and 5 have none). */
	static final int[] OPTION = { -1, -1, 1, 2, 3, -1, 4 };

	@Test
	public void b_paidGrantsWhatGameComputesForEachItem() throws Exception {
		toGame();
		org.microemu.cldc.sms.Connection.paid = true; // test code only: the stand-in lets sends through
		for (int kind = 0; kind <= 6; kind++) {
			if (OPTION[kind] >= 0) {
				openOffer(OPTION[kind], kind);
			} else { // open the offer page the way script command 79 does
				Game.dialogKind = (byte) kind;
				Game.dialogActive = 1;
				AboutScreen.pager.init();
				Game.state = 8;
				Harness.frames(3);
				Harness.press(Harness.FIRE);
				Harness.waitGame(3, 9);
			}
			if (kind == 6) {
				PlayerState.hp = 0; // a fallen hero, so the revive shows
			}
			int gold = PlayerState.gold, progress = Game.progress;
			final int[] sends = { 0 };
			Harness.waitFor("item " + kind + " paid", new Harness.Condition() {
				public boolean holds() throws Exception {
					if (page.pageState == 1) { // confirm the next message
						Harness.press(Harness.LSK);
						sends[0]++;
					}
					return page.pageState == page.confirmState;
				}
			});
			assertEquals("messages for item " + kind, kind <= 1 ? 2 : 1, sends[0]);
			assertEquals("gold for item " + kind, gold + (kind == 0 ? 5000 : kind == 1 ? 2000 : kind == 2 ? 8888 : 0),
					PlayerState.gold);
			assertEquals("points for item " + kind, progress + (kind == 0 ? 4 : 2), Game.progress);
			Harness.press(Harness.LSK); // "购买成功", back
			if (Game.state == 8) {
				Harness.press(Harness.RSK); // items 2-4 come back to the store list
			}
			Harness.waitGame(3, 0);
		}
		assertEquals(1, Game.task1Done);
		assertEquals(1, Game.task2Done);
		assertEquals(4, Game.rewardCount);
		assertEquals(1, Game.task4Done);
		assertEquals(30, PlayerState.power);
		assertEquals(1, ScriptRunner.quizPage);
		assertEquals("revived", PlayerState.maxHp, PlayerState.hp);
		assertEquals(10, PlayerState.energy);
	}

}
