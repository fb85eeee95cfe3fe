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
		return GameData.actors.getPosX(2, GameData.playerIndex);
	}

	static int y() {
		return GameData.actors.getPosY(2, GameData.playerIndex);
	}

	static int scene() {
		return GameData.scene.getSceneId();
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
				return PlayerState.hoverIndex == npc;
			}
		});
	}

	static Object sr(String field) throws Exception {
		return Harness.get(Game.scriptRunner, field);
	}

	/** A dialogue line (cmd 20) is open and fully shown. */
	static boolean lineShown() throws Exception {
		return ((Boolean) sr("dialogOpen")).booleanValue() && Game.textDrawer.isFinished();
	}

	static void waitLine() throws Exception {
		Harness.waitFor("a dialogue line", new Harness.Condition() {
			public boolean holds() throws Exception {
				return lineShown();
			}
		});
	}

	/** Waits until the open dialogue line has been shown in full, then closes it with FIRE. */
	static void closeLine() throws Exception {
		waitLine();
		Harness.press(Harness.FIRE);
	}

	static void waitScriptEnd() throws Exception {
		Harness.waitFor("script end", new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.scriptsIdle();
			}
		});
	}

	/** Closes dialogue lines until the running script ends. */
	static void talkThrough() throws Exception {
		Harness.waitFor("script start", new Harness.Condition() {
			public boolean holds() throws Exception {
				return !Harness.scriptsIdle();
			}
		});
		while (!Harness.scriptsIdle()) {
			if (lineShown()) {
				Harness.press(Harness.FIRE);
			}
			Harness.frames(1);
		}
	}

	/** The start scene's region task runs its script; its dialogue line waits for FIRE, then cmd 18 frees the script. */
	@Test
	public void a_dialogueLineRunsToItsEndAndReleasesTheScript() throws Exception {
		Harness.newGame();
		assertEquals(0, scene());
		assertEquals(0, task());
		assertEquals("the region task's sub-id is 0", -1, TaskManager.matchRegion(0, 1, 21, 10));
		walk(Harness.RIGHT, "the region task's script", new Harness.Condition() {
			public boolean holds() throws Exception {
				return !Harness.scriptsIdle();
			}
		});
		waitLine();
		Harness.frames(10);
		assertTrue("the line waits for its key", Harness.waitsOn(20));
		assertTrue(((Boolean) sr("dialogOpen")).booleanValue());
		assertEquals("the hero speaks", 1, Harness.getInt(Game.scriptRunner, "speakerIndex"));
		assertNotNull("with his portrait", sr("portrait"));
		Harness.press(Harness.FIRE);
		waitScriptEnd();
		assertFalse("line closed", ((Boolean) sr("dialogOpen")).booleanValue());
		assertEquals("m0_finish ran on past the line to loadMission(18)", 18, task());
		assertEquals(1, TaskManager.getActiveCount());
		// the released channel takes the next script: the portal's level script (loding/lod) runs and ends
		walk(Harness.RIGHT, "scene 1 and its level script", new Harness.Condition() {
			public boolean holds() throws Exception {
				return scene() == 1 && !Harness.scriptsIdle();
			}
		});
		Harness.waitFor("level script ended", new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.scriptsIdle() && ScriptRunner.fadeStep == 0;
			}
		});
	}

	/**
	 * Talking to the elder completes task 18; a quest offered by cmd 71 and cancelled leaves the player on the map,
	 * accepted it becomes a task and completes at its giver.
	 */
	@Test
	public void b_questAcceptedBecomesATaskAndCompletes() throws Exception {
		walkX(Harness.RIGHT, 76);
		assertEquals("the elder's talk task is of kind 0", 1, TaskManager.findMatch(0, 1, 201));
		assertEquals(-1, TaskManager.findMatch(1, 1, 201));
		faceNpc(0); // elder
		Harness.press(Harness.FIRE);
		talkThrough();
		assertEquals("talk event task 18 done, m18_finish loads 19", 19, task());

		walkY(Harness.DOWN, 151);
		walkX(Harness.RIGHT, 204);
		int gold = PlayerState.gold;
		offerQuest();
		Harness.press(Harness.RSK); // cancel: back to the map, nothing taken
		assertFalse(ScriptRunner.questActive);
		assertFalse(Game.paused);
		assertEquals("back on the map", 0, Game.state);
		assertEquals(1, TaskManager.getActiveCount());
		int quest = takeQuest();
		assertFalse(ScriptRunner.questActive);
		assertEquals("accepted quest is the current task", quest, task());
		assertEquals(2, TaskManager.getActiveCount());
		assertEquals("both task positions taken", -1, TaskManager.addTask("/mission.dat", 20));
		assertFalse("task script unpaused the game", Game.paused);

		faceNpc(2);
		Harness.press(Harness.FIRE); // report back to the giver
		talkThrough();
		assertEquals("quest done and removed", 1, TaskManager.getActiveCount());
		assertEquals(19, task());
		assertEquals("quest_finish pays 300", gold + 300, PlayerState.gold);
	}

	/** At the quest giver: cmd 71's offer (the game paused under it), accepted with LSK, then the task script. */
	static int takeQuest() throws Exception {
		int quest = offerQuest();
		Harness.press(Harness.LSK); // accept
		talkThrough(); // task1/task2: unpause, line, 18
		return quest;
	}

	static int offerQuest() throws Exception {
		faceNpc(2); // quest giver
		Harness.press(Harness.FIRE);
		Harness.waitFor("quest offer", new Harness.Condition() {
			public boolean holds() {
				return ScriptRunner.questActive;
			}
		});
		waitScriptEnd();
		assertTrue("game paused under the offer", Game.paused);
		int quest = Harness.getInt(Game.scriptRunner, "questId");
		assertTrue("quest id " + quest, quest >= 54 && quest < 64);
		return quest;
	}

	/**
	 * Jobs 24-25: the scholar's quiz; a wrong pick costs 2 energy, the right one (C) lets the script pay 100 and, the first
	 * time, grants goods 9 with its ticker; out of energy the quiz closes and pays nothing.
	 */
	@Test
	public void c_quizAnswerChangesEnergyAndPays() throws Exception {
		walkY(Harness.DOWN, 151);
		walkX(Harness.RIGHT, 268);
		faceNpc(3); // scholar
		int gold = PlayerState.gold, energy = PlayerState.energy, goods = Game.itemBag.countOf(9);
		Harness.press(Harness.FIRE);
		closeLine();
		Harness.waitFor("quiz open", new Harness.Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) sr("quizOpen")).booleanValue() && Harness.getInt(Game.scriptRunner, "delay") <= 0;
			}
		});
		Harness.press(Harness.FIRE); // A: wrong
		assertEquals("wrong answer page", 3, ScriptRunner.quizPage);
		assertEquals("wrong answer costs 2 energy", energy - 2, PlayerState.energy);
		Harness.press(Harness.FIRE); // back to the question
		assertEquals(0, ScriptRunner.quizPage);
		assertTrue(((Boolean) sr("quizOpen")).booleanValue());
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE); // C: right
		assertFalse("answered", ((Boolean) sr("quizOpen")).booleanValue());
		talkThrough();
		assertEquals("right answer pays 100", gold + 100, PlayerState.gold);
		assertEquals(energy - 2, PlayerState.energy);
		assertEquals("the first won quiz grants goods 9", goods + 1, Game.itemBag.countOf(9));
		String ticker = app.game.io.TextRenderer.decodeString((short[]) sr("scrollText"));
		assertTrue(ticker, ticker.indexOf(app.game.io.TextRenderer.decodeString(app.bag.Tables.entryAt(9, 1))) > 0);
		gold = PlayerState.gold;

		// asked again, the wrong answer until the energy is gone: the quiz ends and its screen closes
		faceNpc(3);
		Harness.press(Harness.FIRE);
		closeLine();
		Harness.waitFor("quiz open again", new Harness.Condition() {
			public boolean holds() throws Exception {
				return ((Boolean) sr("quizOpen")).booleanValue() && Harness.getInt(Game.scriptRunner, "delay") <= 0;
			}
		});
		while (PlayerState.energy > 0) {
			Harness.press(Harness.FIRE); // A: wrong
			assertEquals(3, ScriptRunner.quizPage);
			if (PlayerState.energy > 0) {
				Harness.press(Harness.FIRE);
			}
		}
		talkThrough();
		assertEquals(0, PlayerState.energy);
		assertFalse("quiz screen closed", ((Boolean) sr("quizOpen")).booleanValue());
		assertEquals("a lost quiz pays nothing", gold, PlayerState.gold);
		assertEquals(goods + 1, Game.itemBag.countOf(9));
	}

	static int rank(int a, int b, int c) {
		return a == b && b == c ? 3 : a != b && a != c && b != c ? 1 : 2;
	}

	/**
	 * The gambler's reels: each duel pays +500 on a win, -200 on a loss, replay costs 200; the 10th win grants item
	 * 17; with less than 200 gold the gambler's script offers no duel, and a round that ends below 200 leaves the reels.
	 */
	@Test
	public void d_reelDuelsPayAndTheTenthWinGrantsAnItem() throws Exception {
		walkY(Harness.DOWN, 170);
		walkX(Harness.LEFT, 76);
		Harness.Condition gambler = new Harness.Condition() {
			public boolean holds() {
				return PlayerState.hoverIndex == 4;
			}
		}, reels = new Harness.Condition() {
			public boolean holds() {
				return Game.reelsActive;
			}
		}, shown = new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.getInt(Game.class, "spinTimer") <= 0;
			}
		};
		walk(Harness.DOWN, "gambler in reach", gambler);
		int gold = PlayerState.gold;
		assertEquals(0, Game.winCount);
		int items = Game.itemBag.countOf(17);
		Harness.press(Harness.FIRE);
		closeLine();
		Harness.waitFor("reels", reels);
		assertEquals("a duel costs 200", gold - 200, PlayerState.gold);
		Harness.press(Harness.LSK); // start picking
		Game.winCount = 9; // as if nine duels were won before
		PlayerState.gold = 5000; // enough for every replay
		boolean lost = false;
		java.util.Random pause = new java.util.Random();
		for (int rounds = 0; Game.winCount < 10 || !lost; rounds++) {
			assertTrue("still at the reels after " + rounds + " rounds", Game.reelsActive && rounds < 60);
			gold = PlayerState.gold;
			int wins = Game.winCount;
			for (int i = 0; i < 3; i++) {
				Harness.frames(pause.nextInt(8)); // the highlight runs round the border: picks at varied moments
				Harness.press(Harness.FIRE);
			}
			int[] r = (int[]) Harness.get(Game.class, "reelValues");
			assertTrue("three picks and three rolls", r[2] != 0 && r[5] != 0);
			int mine = rank(r[0], r[1], r[2]), theirs = rank(r[3], r[4], r[5]);
			int result = mine > theirs ? 500 : mine < theirs ? -200 : 0;
			lost |= result < 0;
			assertEquals("reels " + java.util.Arrays.toString(r), gold + result, PlayerState.gold);
			assertEquals(wins + (result > 0 ? 1 : 0), Game.winCount);
			assertEquals("item 17 at the 10th win only", items + (Game.winCount >= 10 ? 1 : 0),
					Game.itemBag.countOf(17));
			Harness.waitFor("result shown", shown);
			if (Game.winCount < 10 || !lost) {
				gold = PlayerState.gold;
				Harness.press(Harness.FIRE); // replay
				assertEquals("replay costs 200", gold - 200, PlayerState.gold);
			}
		}
		Harness.press(Harness.RSK); // leave
		assertFalse(Game.reelsActive);

		// the gambler's script reads the gold (value 75) and turns away a player with less than 200
		PlayerState.gold = 150;
		walk(Harness.DOWN, "gambler in reach", gambler);
		Harness.press(Harness.FIRE);
		talkThrough();
		assertFalse("no duel", Game.reelsActive);
		assertEquals(150, PlayerState.gold);

		// a round ends with less than a replay costs: any key leaves, and nothing more is taken
		PlayerState.gold = 400;
		walk(Harness.DOWN, "gambler in reach", gambler);
		Harness.press(Harness.FIRE);
		closeLine();
		Harness.waitFor("reels", reels);
		Harness.press(Harness.LSK);
		for (int i = 0; i < 3; i++) {
			Harness.press(Harness.FIRE);
		}
		Harness.waitFor("result shown", shown);
		PlayerState.gold = 150;
		Harness.press(Harness.FIRE);
		assertFalse("left the reels", Game.reelsActive);
		assertEquals(150, PlayerState.gold);
	}

	/** The save keeper's cmd 73 writes the four records; back at the title, Continue restores what was saved. */
	@Test
	public void e_saveThenContinueRestoresTheSavedGame() throws Exception {
		walkY(Harness.UP, 151);
		walkX(Harness.RIGHT, 204);
		int quest = takeQuest(); // saved with two tasks: the arena task and a quest
		walkY(Harness.DOWN, 151);
		walkX(Harness.LEFT, 140);
		faceNpc(1); // save keeper
		String[] records = { "baozi", "baozishop", "Tasks0", "bag0" };
		for (int i = 0; i < records.length; i++) {
			assertNull(records[i] + " before the save", ByteStore.read(records[i]));
		}
		Harness.press(Harness.FIRE);
		talkThrough();
		for (int i = 0; i < records.length; i++) {
			assertNotNull(records[i] + " written", ByteStore.read(records[i]));
		}
		int x = x(), y = y(), gold = PlayerState.gold, energy = PlayerState.energy, hp = PlayerState.hp;
		int wins = Game.winCount, collected = Game.collectedCount;
		int item17 = Game.itemBag.countOf(17), item81 = Game.itemBag.countOf(19 + 62);
		assertEquals(2, TaskManager.getActiveCount());
		assertEquals(19, TaskManager.getSlotId(0));
		assertEquals(quest, task());
		walkY(Harness.DOWN, 151); // move off the saved spot

		Harness.press(Harness.LSK); // pause menu
		assertEquals(1, Game.state);
		Harness.press(Harness.UP); // wraps to the last row: back to the menu
		Harness.press(Harness.FIRE);
		Harness.press(Harness.FIRE); // confirm
		Harness.waitFor("title or main menu", new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.menuState() == 4 || Harness.menuState() == 5;
			}
		});
		if (Harness.menuState() == 4) {
			Harness.press(Harness.FIRE);
		}
		Harness.waitFor("main menu", new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.menuState() == 5;
			}
		});
		Harness.press(Harness.FIRE); // first icon
		Harness.press(Harness.FIRE); // continue
		Harness.waitGame(3, 0);
		assertEquals("scene", 1, scene());
		assertEquals("x", x, x());
		assertEquals("y", y, y());
		assertEquals("gold (shop record)", gold, PlayerState.gold);
		assertEquals("energy", energy, PlayerState.energy);
		assertEquals("hp (shop record)", hp, PlayerState.hp);
		assertEquals("quiz question collected", collected, Game.collectedCount);
		assertEquals("bag: the 10th-win item", item17, Game.itemBag.countOf(17));
		assertEquals("bag: task 19's item", item81, Game.itemBag.countOf(19 + 62));
		assertEquals("tasks", 2, TaskManager.getActiveCount());
		assertEquals(19, TaskManager.getSlotId(0));
		assertEquals(quest, task());
		assertEquals(0, Game.winCount); // not part of the save
		assertTrue(wins >= 10);

		// the restored quest still completes at its giver
		walkY(Harness.DOWN, 151);
		walkX(Harness.RIGHT, 204);
		faceNpc(2);
		Harness.press(Harness.FIRE);
		talkThrough();
		assertEquals("quest_finish pays 300", gold + 300, PlayerState.gold);
		assertEquals(1, TaskManager.getActiveCount());
		assertEquals(19, task());
	}

	/** Empties an arena enemy's HP and sets it dying (again, if its AI overrode that), until the game's kill path counts it. */
	static void kill(final int i) throws Exception {
		final int left = Game.enemyCount;
		Harness.waitFor("enemy " + i + " killed", new Harness.Condition() {
			public boolean holds() throws Exception {
				if (Game.enemyCount < left) {
					return true;
				}
				if (GameData.actors.stateAt(1, i) != 4) {
					CellLogic.cellData[i][5] = 0;
					GameData.actors.setState(1, i, (byte) 4);
				}
				Harness.frames(2);
				return false;
			}
		});
	}

	/** Arena task 19 done -> m19_finish's cmd 59: tallies count up to HP, best combo and kills, then a grade; LSK goes on. */
	@Test
	public void f_battleResultTalliesAndGrades() throws Exception {
		walkY(Harness.DOWN, 151);
		walk(Harness.RIGHT, "arena", new Harness.Condition() {
			public boolean holds() {
				return scene() == 4;
			}
		});
		assertEquals(4, Game.enemyCount);
		Harness.waitFor("arena enemies set up", new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.scriptsIdle() && CellLogic.cellData[0][0] == 1 && CellLogic.cellData[3][0] == 1;
			}
		});
		PlayerState.stageKills = 46; // as if 46 enemies had fallen before, with a best combo of 35: an S result
		PlayerState.bestCombo = 35;
		Game.gradeSCount = 7; // and seven S results before this one
		int kills = PlayerState.stageKills, item20 = Game.itemBag.countOf(20);
		for (int i = 0; i < 4; i++) {
			if (i == 3) { // the last one once the first kill's hint script has ended
				waitScriptEnd();
			}
			kill(i);
		}
		Harness.waitFor("battle result", new Harness.Condition() {
			public boolean holds() {
				return PlayerState.resultShown;
			}
		});
		assertEquals(0, Game.enemyCount);
		assertEquals("kills counted", kills + 4, PlayerState.stageKills);
		Harness.waitFor("tallies done", new Harness.Condition() {
			public boolean holds() {
				return PlayerState.resultStage == 4;
			}
		});
		assertEquals("HP tally", PlayerState.hp, PlayerState.shownHp);
		assertEquals("combo tally", PlayerState.bestCombo, PlayerState.shownCombo);
		assertEquals("kill tally", PlayerState.stageKills, PlayerState.shownKills);
		Harness.frames(3);
		int grade = 4;
		for (int g = 3; g >= 0; g--) {
			int[] row = PlayerState.GRADE_TABLE[g];
			if (PlayerState.shownHp * 100 >= PlayerState.maxHp * row[0] && PlayerState.shownCombo >= row[1]
					&& PlayerState.shownKills >= row[2]) {
				grade = g;
			}
		}
		assertEquals("grade", grade, Game.gradeIndex);
		int stars = Game.gradeSCount;
		assertTrue("the script waits for the confirm key", Harness.waitsOn(59));
		Harness.press(Harness.LSK);
		assertFalse(PlayerState.resultShown);
		assertEquals("S", 0, grade);
		assertEquals("S counted", stars + 1, Game.gradeSCount);
		assertEquals("the 8th S grants item 20", item20 + 1, Game.itemBag.countOf(20));
		talkThrough();
		assertEquals("m19_finish goes on to task 20", 20, task());
		assertEquals("the fighter leads on to the bosses", 1, GameData.playerIndex);
	}

	/**
	 * A script's cmd 18 releases its channel while another script of that channel still waits (cmd 38); both end
	 * and the engine's thread goes back to waiting. Test scripts: src/test/resources/script/engine.*.
	 */
	@Test
	public void g_channelReleasedUnderAWaitingScriptLeavesTheEngineIdle() throws Exception {
		Game.scriptRunner.loadScript("engine");
		Game.scriptRunner.runScript("waiter");
		Game.scriptRunner.runScript("ender");
		waitScriptEnd();
		final Thread engine = (Thread) Harness.get(sr("engine"), "thread");
		Harness.waitFor("the engine's thread waits", new Harness.Condition() {
			public boolean holds() {
				return engine.getState() == Thread.State.WAITING;
			}
		});
		assertEquals(0, Harness.getInt(app.script.ScriptRunner.class, "pendingCount"));
	}

	/** "deep" calls itself until no slot is free; that call is dropped, and every script runs on to its end. */
	@Test
	public void h_callWithNoFreeSlotLetsTheCallerRunOn() throws Exception {
		Game.scriptRunner.loadScript("engine");
		Game.scriptRunner.runScript("calls");
		waitScriptEnd();
	}
}
