import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.world.GameData;
import app.task.TaskManager;

/**
 * Jobs 21-23 in the arena (scene 4) and the boss room (scene 12): hits both ways, kills, the gate,
 * the portal, boss 94's retreat and fall. Fights are started by placing the hero beside the enemy through
 * the actor table; every hit is a key press.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

	static final int ARENA = 4, BOSS_ROOM = 12;

	@BeforeClass
	public static void toArena() throws Exception {
		GameConfig.sceneId = ARENA;
		Harness.newGame();
		GameConfig.sceneId = 0;
		assertEquals(ARENA, GameData.scene.getSceneId());
		// the arena's task (the elder gives it in play): kill the four code-100 enemies
		Game.loadMission(19);
		waitScripts();
	}

	/** Presses keys while a script runs (LSK: notices, the battle result; FIRE: dialogue lines). */
	static void waitScripts() throws Exception {
		Harness.waitFor("scripts done", new Harness.Condition() {
			public boolean holds() throws Exception {
				if (!Harness.scriptsIdle()) {
					boolean line = ((Boolean) Harness.get(Game.scriptRunner, "dialogOpen")).booleanValue();
					Harness.press(line ? Harness.FIRE : Harness.LSK); // a dialogue line closes on FIRE
					return false;
				}
				if (Game.state == 1) {
					Harness.press(Harness.RSK); // the script ended before that LSK: it opened the pause menu
				}
				return ScriptRunner.fadeStep <= 0 && Harness.scriptsIdle();
			}
		});
	}

	static int x(int layer, int slot) {
		return GameData.actors.getPosX(layer, slot);
	}

	static int y(int layer, int slot) {
		return GameData.actors.getPosY(layer, slot);
	}

	static boolean dead(int slot) {
		return GameData.actors.isSkipped(1, slot);
	}

	/**
	 * Puts the hero beside the enemy (on whichever side is not wall) and turns it to face it. The other
	 * heroes stand 80 pixels above: touching one, FIRE would talk to it instead of striking.
	 */
	static void placeBeside(int slot, int gap) throws Exception {
		int ex = x(1, slot), ey = y(1, slot);
		boolean left = GameData.map.getTileAt(ex - gap - 8, ey) != 1;
		for (int i = 0; i < GameData.actors.getSlotWidth(2); i++) {
			GameData.actors.setPosY(2, i, ey - 80);
		}
		GameData.actors.setPosX(2, GameData.playerIndex, left ? ex - gap : ex + gap);
		GameData.actors.setPosY(2, GameData.playerIndex, ey);
		Harness.hold(left ? Harness.RIGHT : Harness.LEFT, 3);
	}

	/** Attacks (FIRE) until the enemy in layer 1 slot is removed. */
	static void fight(int slot, int gap) throws Exception {
		for (int n = 0; n < 80 && !dead(slot); n++) {
			waitScripts();
			if (PlayerState.hp < 100) {
				PlayerState.hp = PlayerState.maxHp; // between blows, not under test here
			}
			if (GameData.actors.stateAt(1, slot) != 4) {
				placeBeside(slot, gap);
			}
			Harness.press(Harness.FIRE);
		}
		assertTrue("enemy " + slot + " killed", dead(slot));
	}

	@Test
	public void a_enemySwingCostsContactMinusHalfDefenceOnce() throws Exception {
		// enemy 76 at (96,160) has base 2: contact 22; hero defence 5 -> 20 a hit; defence 50 -> 22-25, floored to 1;
		// a swing lands once: the reeling hero (state 7) has no hurt box
		int[] defence = { 5, 50 };
		int[] loss = { 20, 1 };
		for (int k = 0; k < 2; k++) {
			PlayerState.defence = defence[k];
			PlayerState.hp = PlayerState.maxHp;
			final int full = PlayerState.hp;
			Harness.waitFor("the enemy hits", new Harness.Condition() {
				public boolean holds() throws Exception {
					placeBeside(0, 14);
					return PlayerState.hp < full;
				}
			});
			assertEquals("one hit", loss[k], full - PlayerState.hp);
		}
		PlayerState.defence = 5;
		PlayerState.hp = PlayerState.maxHp;
	}

	/** Beside the enemy but 8 below its feet, the hero is outside its step box's rows (-16..0): it never strikes. */
	@Test
	public void ab_enemyStrikesNoHeroBelowItsStepBox() throws Exception {
		PlayerState.invulnerableTicks = 100000; // invulnerable: only the enemy's choice is watched
		Harness.waitFor("a_'s strike over", new Harness.Condition() {
			public boolean holds() {
				return GameData.actors.stateAt(1, 0) != 3;
			}
		});
		int strikes = 0;
		for (int n = 0; n < 200; n++) {
			int ex = x(1, 0), ey = y(1, 0);
			boolean left = GameData.map.getTileAt(ex - 24, ey) != 1;
			GameData.actors.setPosX(2, GameData.playerIndex, left ? ex - 16 : ex + 16);
			GameData.actors.setPosY(2, GameData.playerIndex, ey + 8);
			Harness.frames(1);
			if (GameData.actors.stateAt(1, 0) == 3) {
				strikes++;
			}
		}
		assertEquals("frames of the strike action", 0, strikes);
		PlayerState.invulnerableTicks = 0;
	}

	@Test
	public void b_heroKillsAnEnemyAndTheKillIsCounted() throws Exception {
		int hp = CellLogic.cellData[0][5];
		for (int n = 0; n < 10 && CellLogic.cellData[0][5] == hp; n++) {
			placeBeside(0, 16);
			Harness.press(Harness.FIRE);
			Harness.frames(3);
		}
		assertTrue("a blow costs it attack " + PlayerState.attack, CellLogic.cellData[0][5] < hp
				&& (hp - CellLogic.cellData[0][5]) % PlayerState.attack == 0);
		fight(0, 16);
		assertEquals("enemies left", 3, Game.enemyCount);
		assertEquals("kills", 1, PlayerState.stageKills);
		assertEquals("kill total", 1, Game.killCount);
		assertTrue("gold for the kill: " + PlayerState.gold, PlayerState.gold >= 30 && PlayerState.gold <= 50);
		assertEquals("power", 3, PlayerState.power);
		assertEquals("its marker 83 goes with it", true, GameData.actors.isSkipped(5, CellLogic.markerIndex));
	}

	@Test
	public void c_gateOpensAfterTheLastKill() throws Exception {
		final int gate = 4;
		assertEquals(82, GameData.actors.typeAt(1, gate));
		for (int slot = 1; slot <= 3; slot++) {
			assertEquals("gate closed while enemies remain", 0, GameData.actors.stateAt(1, gate));
			fight(slot, 16);
		}
		assertEquals(0, Game.enemyCount);
		Harness.waitFor("gate open", new Harness.Condition() {
			public boolean holds() {
				return GameData.actors.stateAt(1, gate) == 1;
			}
		});
		waitScripts(); // task 19's end: battle result, line, task 20
		int task = TaskManager.getSlotId(TaskManager.getActiveCount() - 1);
		assertEquals("next task", 20, task);
	}

	@Test
	public void d_portalLoadsTheBossRoomAtItsSpawn() throws Exception {
		CellLogic.spawnCooldown = 1; // left by an earlier game that ended with minions alive; the boss clears it (e_)
		// walk from below the open gate through it, then left into the entrance at tiles (1,1..3)
		GameData.actors.setPosX(2, GameData.playerIndex, 192);
		GameData.actors.setPosY(2, GameData.playerIndex, 140);
		Harness.canvas.keyPressed(Harness.UP);
		Harness.waitFor("through the gate, level with the entrance", new Harness.Condition() {
			public boolean holds() {
				return y(2, GameData.playerIndex) < 48;
			}
		});
		Harness.canvas.keyReleased(Harness.UP);
		Harness.canvas.keyPressed(Harness.LEFT);
		Harness.waitFor("the boss room", new Harness.Condition() {
			public boolean holds() throws Exception {
				return GameData.scene.getSceneId() == BOSS_ROOM && Harness.gsmState() == 3;
			}
		});
		Harness.canvas.keyReleased(Harness.LEFT);
		Harness.frames(3);
		// the entrance's spawn tile is (14,25); feet land on the row above it (Game.loadLevel snaps them
		// one more row up)
		assertEquals("spawn tile x", 14, x(2, GameData.playerIndex) >> 4);
		int row = y(2, GameData.playerIndex) >> 4;
		assertTrue("spawn row " + row, row == 23 || row == 24);
		assertEquals(94, GameData.actors.typeAt(1, 0));
		waitScripts();
	}

	@Test
	public void e_boss94RetreatsAndSummonsAtEach5000HpStep() throws Exception {
		int boss = 0;
		PlayerState.invulnerableTicks = 100000; // invulnerable (the revive's blink), so the boss cannot end the test
		CellLogic.cellData[boss][5] = 5005;
		CellLogic.prevHp = 5005;
		for (int n = 0; n < 20 && !CellLogic.bossRetreating; n++) {
			placeBeside(boss, 26);
			Harness.press(Harness.FIRE);
		}
		assertTrue("retreats below 5000 HP", CellLogic.bossRetreating);
		assertTrue(CellLogic.cellData[boss][5] < 5000);
		Harness.waitFor("minions summoned at tile (14,18)", new Harness.Condition() {
			public boolean holds() throws Exception {
				return CellLogic.spawnCooldown == 4;
			}
		});
		assertEquals(14, x(1, boss) >> 4);
		assertEquals(18, y(1, boss) >> 4);
		int minions = 0;
		for (int i = 0; i < GameData.actors.getSlotWidth(1); i++) {
			if (GameData.actors.typeAt(1, i) == 76 && !dead(i)) {
				minions++;
				assertTrue("the boss waits while minions live", CellLogic.bossRetreating);
				fight(i, 16);
			}
		}
		assertEquals(4, minions);
		Harness.waitFor("four kills end the retreat", new Harness.Condition() {
			public boolean holds() {
				return !CellLogic.bossRetreating;
			}
		});
		PlayerState.invulnerableTicks = 0;
	}

	@Test
	public void f_boss94FallsItsTaskLeadsOnAndBoss103StartsAfresh() throws Exception {
		int boss = 0;
		PlayerState.invulnerableTicks = 100000;
		CellLogic.cellData[boss][5] = 5;
		CellLogic.prevHp = 5;
		int gold = PlayerState.gold;
		for (int n = 0; n < 20 && CellLogic.cellData[boss][5] > 0; n++) {
			placeBeside(boss, 26);
			Harness.press(Harness.FIRE);
		}
		assertTrue(CellLogic.cellData[boss][5] <= 0);
		assertEquals("the alert lines stop", 0, CellLogic.alertLevel);
		waitScripts(); // task 20's end: +1000 gold, task 21, on to boss 103's room
		Harness.waitFor("boss 103's room", new Harness.Condition() {
			public boolean holds() throws Exception {
				return GameData.scene.getSceneId() == 13 && Harness.gsmState() == 3;
			}
		});
		assertEquals(gold + 1000, PlayerState.gold);
		assertEquals(21, TaskManager.getSlotId(TaskManager.getActiveCount() - 1));
		// boss 103 sets itself up afresh: 1000 HP, and a blow costs it the hero's attack
		final int boss2 = GameData.actors.findSprite(1, 301);
		assertEquals(103, GameData.actors.typeAt(1, boss2));
		Harness.waitFor("boss 103 set up", new Harness.Condition() {
			public boolean holds() {
				return CellLogic.cellData[boss2][0] == 1;
			}
		});
		assertEquals(1000, CellLogic.cellData[boss2][11]);
		for (int n = 0; n < 20 && CellLogic.cellData[boss2][5] == 1000; n++) {
			placeBeside(boss2, 26);
			Harness.press(Harness.FIRE);
		}
		int hp = CellLogic.cellData[boss2][5];
		assertTrue("HP " + hp, hp > 0 && hp < 1000 && (1000 - hp) % PlayerState.attack == 0);
		PlayerState.invulnerableTicks = 0;
	}

	/** The power special: with the fighter leading (as m19_finish's cmd 45/51 leave the party) and power 30, key 0 strikes every enemy on screen. */
	@Test
	public void g_powerSpecialStrikesEveryEnemyOnScreen() throws Exception {
		waitScripts();
		assertEquals("the fighter leads after the arena", 1, GameData.playerIndex);
		int hx = x(2, 1), hy = y(2, 1);
		final int enemy = GameData.actors.addActor(1, hx + 40, hy, (short) 76, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 2, (short) 100);
		PlayerState.power = 29;
		Harness.press('0');
		assertEquals("nothing below 30", 29, PlayerState.power);
		PlayerState.power = 30;
		Harness.press('0');
		Harness.waitFor("power spent on the strike", new Harness.Condition() {
			public boolean holds() {
				return PlayerState.power == 0 && (dead(enemy) || GameData.actors.stateAt(1, enemy) == 4);
			}
		});
	}
}
