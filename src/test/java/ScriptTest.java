import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.io.ByteStore;
import app.game.world.GameData;
import app.task.TaskManager;

/**
 * Jobs 19, 20, 24-27: scripts and dialogue, quests and tasks, quiz, reels, save and Continue, battle result.
 * One game played on through the tests, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

	static int x() {
		return GameData.tileMap.getPosX(2, GameData.playerIndex);
	}

	static int y() {
		return GameData.tileMap.getPosY(2, GameData.playerIndex);
	}

	static int scene() {
		return GameData.sprites.getSceneId();
	}

	/** The slot id of the last active task (the one the game's code treats as current), -1 for none. */
	static int task() {
		int n = TaskManager.getActiveCount();
		return n > 0 ? TaskManager.getSlotId(n - 1) : -1;
	}

	/** Holds a key until the condition holds, then releases it. */
	static void walk(int key, String what, Harness.Condition c) throws Exception {
		Harness.canvas.keyPressed(key);
		try {
			Harness.waitFor(what, c);
		} finally {
			Harness.canvas.keyReleased(key);
		}
		Harness.frames(3);
	}

	static void walkX(int key, final int x) throws Exception {
		walk(key, "x " + x, new Harness.Condition() {
			public boolean holds() {
				return Math.abs(x() - x) <= 2;
			}
		});
	}

	static void walkY(int key, final int y) throws Exception {
		walk(key, "y " + y, new Harness.Condition() {
			public boolean holds() {
				return Math.abs(y() - y) <= 2;
			}
		});
	}

	/** Walks up against the NPC with the given layer-0 index until the game offers it for talk. */
	static void faceNpc(final int npc) throws Exception {
		walk(Harness.UP, "NPC " + npc + " in reach", new Harness.Condition() {
			public boolean holds() {
				return PlayerState.hoverRow == npc;
			}
		});
	}

	static Object sr(String field) throws Exception {
		return Harness.get(Game.sceneManager, field);
	}

	/** Waits until the open dialogue line has been shown in full, then closes it with FIRE. */
	static void closeLine() throws Exception {
		Harness.waitFor("a dialogue line", new Harness.Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) sr("dialogOpen")).booleanValue() && Game.textDrawer.isFinished();
			}
		});
		Harness.press(Harness.FIRE);
	}

	static void waitScriptEnd() throws Exception {
		Harness.waitFor("script end", new Harness.Condition() {
			public boolean holds() {
				return !ScriptRunner.running;
			}
		});
	}

	/** Closes dialogue lines until the running script ends. */
	static void talkThrough() throws Exception {
		Harness.waitFor("script start", new Harness.Condition() {
			public boolean holds() {
				return ScriptRunner.running;
			}
		});
		while (ScriptRunner.running) {
			if (((Boolean) sr("dialogOpen")).booleanValue() && Game.textDrawer.isFinished()) {
				Harness.press(Harness.FIRE);
			}
			Harness.frames(1);
		}
	}

	/** Job 19: the start scene's region task runs its script; its dialogue line waits for FIRE, then cmd 18 frees the script. */
	@Test
	public void a_dialogueLineRunsToItsEndAndReleasesTheScript() throws Exception {
		Harness.newGame();
		assertEquals(0, scene());
		assertEquals(0, task());
		walk(Harness.RIGHT, "the region task's script", new Harness.Condition() {
			public boolean holds() {
				return ScriptRunner.running;
			}
		});
		Harness.waitFor("the line fully shown", new Harness.Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) sr("dialogOpen")).booleanValue() && Game.textDrawer.isFinished();
			}
		});
		Harness.frames(10);
		assertTrue("the line waits for its key", ScriptRunner.running);
		assertTrue(((Boolean) sr("dialogOpen")).booleanValue());
		Harness.press(Harness.FIRE);
		waitScriptEnd();
		assertFalse("line closed", ((Boolean) sr("dialogOpen")).booleanValue());
		assertEquals("m0_finish ran on past the line to loadMission(18)", 18, task());
		assertEquals(1, TaskManager.getActiveCount());
		// the released channel takes the next script: the portal's level script (loding/lod) runs and ends
		walk(Harness.RIGHT, "scene 1", new Harness.Condition() {
			public boolean holds() {
				return scene() == 1;
			}
		});
		Harness.waitFor("level script started and ended", new Harness.Condition() {
			public boolean holds() {
				return !ScriptRunner.running && ScriptRunner.fadeStep == 0;
			}
		});
	}

	/** Job 24: talking to the elder completes task 18; a quest offered by cmd 71 and accepted becomes a task and completes at its giver. */
	@Test
	public void b_questAcceptedBecomesATaskAndCompletes() throws Exception {
		walkX(Harness.RIGHT, 76);
		faceNpc(0); // elder
		Harness.press(Harness.FIRE);
		talkThrough();
		assertEquals("talk event task 18 done, m18_finish loads 19", 19, task());

		walkY(Harness.DOWN, 151);
		walkX(Harness.RIGHT, 204);
		faceNpc(2); // quest giver
		int gold = PlayerState.gold;
		Harness.press(Harness.FIRE);
		Harness.waitFor("quest offer", new Harness.Condition() {
			public boolean holds() {
				return ScriptRunner.questActive;
			}
		});
		waitScriptEnd();
		assertTrue("game paused under the offer", Game.paused);
		int quest = Harness.getInt(Game.sceneManager, "questId");
		assertTrue("quest id " + quest, quest >= 54 && quest < 64);
		Harness.press(Harness.LSK); // accept
		assertFalse(ScriptRunner.questActive);
		assertEquals("accepted quest is the current task", quest, task());
		assertEquals(2, TaskManager.getActiveCount());
		talkThrough(); // task1/task2: unpause, line, 18
		assertFalse("task script unpaused the game", Game.paused);

		faceNpc(2);
		Harness.press(Harness.FIRE); // report back to the giver
		talkThrough();
		assertEquals("quest done and removed", 1, TaskManager.getActiveCount());
		assertEquals(19, task());
		assertEquals("quest_finish pays 300", gold + 300, PlayerState.gold);
	}

	/** Job 25: the scholar's quiz; a wrong pick costs 2 energy, the right one (C) lets the script pay 100. */
	@Test
	public void c_quizAnswerChangesEnergyAndPays() throws Exception {
		walkY(Harness.DOWN, 151);
		walkX(Harness.RIGHT, 268);
		faceNpc(3); // scholar
		int gold = PlayerState.gold, energy = PlayerState.energy;
		Harness.press(Harness.FIRE);
		closeLine();
		Harness.waitFor("quiz open", new Harness.Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) sr("awaitingInput")).booleanValue() && Harness.getInt(Game.sceneManager, "delay") <= 0;
			}
		});
		Harness.press(Harness.FIRE); // A: wrong
		assertEquals("wrong answer page", 3, ScriptRunner.mode);
		assertEquals("wrong answer costs 2 energy", energy - 2, PlayerState.energy);
		Harness.press(Harness.FIRE); // back to the question
		assertEquals(0, ScriptRunner.mode);
		assertTrue(((Boolean) sr("awaitingInput")).booleanValue());
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE); // C: right
		assertFalse("answered", ((Boolean) sr("awaitingInput")).booleanValue());
		talkThrough();
		assertEquals("right answer pays 100", gold + 100, PlayerState.gold);
		assertEquals(energy - 2, PlayerState.energy);
	}

	static int rank(int a, int b, int c) {
		return a == b && b == c ? 3 : a != b && a != c && b != c ? 1 : 2;
	}

	/** Job 26: the gambler's reels: each duel pays +500 on a win, -200 on a loss, replay costs 200; the 10th win grants item 17. */
	@Test
	public void d_reelDuelsPayAndTheTenthWinGrantsAnItem() throws Exception {
		walkY(Harness.DOWN, 170);
		walkX(Harness.LEFT, 76);
		walk(Harness.DOWN, "gambler in reach", new Harness.Condition() {
			public boolean holds() {
				return PlayerState.hoverRow == 4;
			}
		});
		int gold = PlayerState.gold;
		assertEquals(0, Game.winCount);
		int items = Game.missionTracker.countOf(17);
		Harness.press(Harness.FIRE);
		closeLine();
		Harness.waitFor("reels", new Harness.Condition() {
			public boolean holds() {
				return Game.inBattle;
			}
		});
		assertEquals("a duel costs 200", gold - 200, PlayerState.gold);
		Harness.press(Harness.LSK); // start picking
		int rounds = 0;
		while (Game.winCount < 10) {
			assertTrue("still at the reels after " + rounds + " rounds", Game.inBattle && rounds < 30);
			gold = PlayerState.gold;
			int wins = Game.winCount;
			Harness.press(Harness.FIRE);
			Harness.press(Harness.FIRE);
			Harness.press(Harness.FIRE); // three picks on one symbol: three of a kind
			int[] r = (int[]) Harness.get(Game.class, "reelValues");
			assertTrue(r[0] != 0 && r[5] != 0);
			int mine = rank(r[0], r[1], r[2]), theirs = rank(r[3], r[4], r[5]);
			assertEquals(3, mine);
			int result = mine > theirs ? 500 : mine < theirs ? -200 : 0;
			assertEquals("round " + rounds, gold + result, PlayerState.gold);
			assertEquals(wins + (result > 0 ? 1 : 0), Game.winCount);
			assertEquals("item 17 only on the 10th win", items + (Game.winCount == 10 ? 1 : 0), Game.missionTracker.countOf(17));
			Harness.waitFor("result shown", new Harness.Condition() {
				public boolean holds() throws Exception {
					return Harness.getInt(Game.class, "spinTimer") <= 0;
				}
			});
			if (Game.winCount < 10) {
				gold = PlayerState.gold;
				Harness.press(Harness.FIRE); // replay
				assertEquals("replay costs 200", gold - 200, PlayerState.gold);
			}
			rounds++;
		}
		Harness.press(Harness.RSK); // leave
		assertFalse(Game.inBattle);
	}
}
