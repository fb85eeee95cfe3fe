/*
 * Runs JUnit tests in name order against one game started once in start(), so each test inherits
 * the hero's position, the gold, the tickets and the screen that earlier tests left behind. Tests
 * drive the game only through Harness key presses and frame steps, then read static fields on
 * Game, PlayerState, GameData and TileMap. Every test that opens a screen closes it with back(),
 * and tests that change tickets put them back, so the next test starts on the map with known
 * values.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.bag.ItemBag;
import app.game.io.Painter;
import app.game.io.SpriteSheet;
import app.game.world.GameData;
import app.game.world.TileMap;
import app.zenbeno.frame.SeuiFrames;

/** Jobs 12-17: the first scene, the camera and HUD, and the screens the map's keys open. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * Key codes taken from the characters, pressed like the digit keys: '*' opens the upgrade shop
	 * and '#' one of the bag views.
	 */
	static final int STAR = '*', HASH = '#';

	@BeforeClass
	public static void start() throws Exception {
		Harness.newGame();
		// Nothing in this class starts until fadeStep reaches 0 or below, so a_ and b_ see the
		// hero at its spawn and able to move.
		Harness.waitFor("scene fade-in (held keys wait for it)", new Harness.Condition() {
			public boolean holds() {
				return ScriptRunner.fadeStep <= 0;
			}
		});
	}

	static int heroX() {
		return GameData.actors.getPosX(GameData.playerLayer, GameData.playerIndex);
	}

	static int heroY() {
		return GameData.actors.getPosY(GameData.playerLayer, GameData.playerIndex);
	}

	/** Leaves a screen with RSK and checks the map is back. */
	static void back() throws Exception {
		// RSK closes each screen these tests open, and Game.state 0 is the map, which the next
		// test expects.
		Harness.press(Harness.RSK);
		assertEquals("back on the map", 0, Game.state);
	}

	@Test
	public void a_newGameLoadsTheFirstSceneAndTheParty() throws Exception {
		// Runs first under NAME_ASCENDING, before b_ moves the hero, so the spawn at (192,168) can
		// still be checked.
		assertEquals(3, Harness.gsmState());
		assertEquals(0, GameData.scene.getSceneId());
		assertEquals("map m0 is 24 tiles wide", 24 * 16, TileMap.getMapWidth());
		assertEquals("a wall cell on the border", 1, GameData.map.getTileAt(0, 0));
		assertEquals(2, GameData.playerLayer);
		assertEquals(3, GameData.actors.typeAt(2, GameData.playerIndex));
		assertEquals(18, GameData.actors.typeAt(2, 1));
		assertEquals(19, GameData.actors.typeAt(2, 2));
		assertEquals("spawn x", 192, heroX());
		assertEquals("spawn y", 168, heroY());
	}

	@Test
	public void b_heldArrowWalksAndAWallStops() throws Exception {
		int x = heroX(), y = heroY();
		Harness.hold(Harness.RIGHT, 15);
		assertTrue("walked right", heroX() > x);
		assertEquals("straight", y, heroY());
		x = heroX();
		Harness.frames(5);
		assertEquals("stops on release", x, heroX());
		// Entry 1 of layer 2 is the second hero; it must lie between the spawn x 192 and the
		// leader's x, so it trails behind on the same row.
		int fx = GameData.actors.getPosX(2, 1);
		assertTrue("hero2 follows in the hero's track: " + fx + " behind " + x, fx > 192 && fx < x);
		assertEquals(y, GameData.actors.getPosY(2, 1));
		// back under wall row 6 (x 96..191, y 96..111) and up into it
		Harness.hold(Harness.LEFT, 30);
		assertTrue(heroX() < 180);
		Harness.hold(Harness.UP, 60);
		int top = heroY() - 10; // body box (-7,-10,14,10)
		assertTrue("reached the wall: body top " + top, top <= 114);
		assertTrue("did not enter it: body top " + top, top >= 112);
	}

	@Test
	public void c_cameraFollowsTheHero() throws Exception {
		// Holds RIGHT first so the camera has room to scroll, then waits until it centres the hero
		// at heroX minus halfScreenWidth.
		int camera = TileMap.getCameraX();
		Harness.hold(Harness.RIGHT, 20);
		Harness.waitFor("hero in the view's centre", new Harness.Condition() {
			public boolean holds() {
				return TileMap.getCameraX() == heroX() - GameData.halfScreenWidth;
			}
		});
		assertTrue("camera moved", TileMap.getCameraX() > camera);
		// the HUD sprite 75 stays pinned to the view
		assertEquals(75, GameData.actors.typeAt(3, 3));
		// The HUD entry in layer 3 follows the camera, sitting 20 pixels right of its left edge.
		assertEquals(TileMap.getCameraX() + 20, GameData.actors.getPosX(3, 3));
	}

	@Test
	public void d_hudStartValues() throws Exception {
		assertEquals(200, PlayerState.maxHp);
		assertEquals("full HP", PlayerState.maxHp, PlayerState.hp);
		assertEquals("two tickets", 2, Game.ticketCount);
		assertEquals(0, PlayerState.power);
		assertEquals(0, PlayerState.gold);
		assertEquals("hero 0 leads: its HUD is the energy bar (hero type 1)", 1, Harness.getInt(Harness.get(Harness.gsm(), "gameScreen"), "heroType"));
		assertEquals(10, PlayerState.energy);
	}

	@Test
	public void e_storeSellsTicketsFor200UpTo99() throws Exception {
		Harness.press(Harness.RSK);
		assertEquals("store", 8, Game.state);
		Harness.press(Harness.FIRE);
		assertEquals("no gold, no ticket", 2, Game.ticketCount);
		// With 450 gold at 200 a ticket, three presses buy two: 450 to 250 to 50, and the third is
		// refused, so the tickets go from 2 to 4.
		PlayerState.gold = 450;
		Harness.press(Harness.FIRE);
		Harness.press(Harness.FIRE);
		Harness.press(Harness.FIRE);
		assertEquals(4, Game.ticketCount);
		assertEquals(50, PlayerState.gold);
		Game.ticketCount = 99;
		PlayerState.gold = 1000;
		Harness.press(Harness.FIRE);
		assertEquals("capped", 99, Game.ticketCount);
		assertEquals(1000, PlayerState.gold);
		back();
		// g_ relies on starting with 2 tickets, since after one heal it expects 1.
		Game.ticketCount = 2;
	}

	@Test
	public void f_upgradeShopRaisesLevelsAtRisingCost() throws Exception {
		PlayerState.gold = 1000;
		int hp = PlayerState.maxHp, attack = PlayerState.attack, defence = PlayerState.defence;
		Harness.press(STAR);
		assertEquals("upgrade shop", 6, Game.state);
		// Costs rise by level: 1000 less 200 for HP, less 215 for HP level 2, less 200 for attack
		// and 200 for defence leaves 185.
		Harness.press(Harness.RIGHT); // buy HP level 1: 200
		assertEquals(1, PlayerState.hpLevel);
		assertEquals(hp + 1, PlayerState.maxHp);
		assertEquals(800, PlayerState.gold);
		Harness.press(Harness.RIGHT); // level 2: 215
		assertEquals(2, PlayerState.hpLevel);
		assertEquals(585, PlayerState.gold);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.RIGHT); // attack level 1: 200
		assertEquals(1, PlayerState.attackLevel);
		assertEquals(attack + 5, PlayerState.attack);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.RIGHT); // defence level 1: 200
		assertEquals(1, PlayerState.defenceLevel);
		assertEquals(defence + 1, PlayerState.defence);
		assertEquals(185, PlayerState.gold);
		// Defence level 2 would cost 215, more than the 185 left, so neither the level nor the
		// gold changes.
		Harness.press(Harness.RIGHT); // 215 > 185: refused
		assertEquals(1, PlayerState.defenceLevel);
		assertEquals(185, PlayerState.gold);
		back();
	}

	@Test
	public void g_healTicketHeals100UpToMax() throws Exception {
		int max = PlayerState.maxHp;
		// From max less 150, one ticket heals 100 to max less 50; the next stops at max instead of
		// going 50 over.
		PlayerState.hp = max - 150;
		Harness.press('9');
		assertEquals(max - 50, PlayerState.hp);
		assertEquals(1, Game.ticketCount);
		Harness.press('9');
		assertEquals("capped at max", max, PlayerState.hp);
		assertEquals(0, Game.ticketCount);
		Game.ticketCount = 1;
		Harness.press('9');
		assertEquals("full HP: no ticket spent", 1, Game.ticketCount);
		Game.ticketCount = 0;
		PlayerState.hp = max - 10;
		// With no ticket left the key opens the store rather than healing, so the hit points stay
		// at max less 10.
		Harness.press('9');
		Harness.waitGame(3, 8); // no ticket left: the store opens
		assertEquals(max - 10, PlayerState.hp);
		back();
		Game.ticketCount = 2;
	}

	@Test
	public void h_bagKeysOpenTheirViews() throws Exception {
		int[] keys = { '1', '3', '7', HASH };
		// Each key matches the Game.state at the same index: '1' gives 2, '3' gives 3, '7' gives 4
		// and '#' gives 7.
		int[] states = { 2, 3, 4, 7 };
		for (int i = 0; i < keys.length; i++) {
			Harness.press(keys[i]);
			assertEquals("bag " + (char) keys[i], states[i], Game.state);
			back();
		}
	}

	/** Each row of the items bag reads its own amount. */
	@Test
	public void h_bagViewReadsEachRowsAmount() throws Exception {
		Harness.press('1');
		assertEquals("items bag", 2, Game.state);
		ItemBag bag = Game.itemBag;
		int item = bag.itemIdAt(0, 1);
		assertTrue("an item on row 1", item >= 0);
		// Adds one more of the row 1 item so at least one row holds an amount above one; each
		// row's shown amount must equal countOf for its item.
		bag.addItems(item, 1); // a second one stacks on row 1
		for (int row = 0; row < bag.unitLimit; row++) {
			int id = bag.itemIdAt(0, row);
			if (id >= 0) {
				assertEquals("row " + row, bag.countOf(id), bag.amountAt(0, row));
			}
		}
		back();
	}

	@Test
	public void i_pauseMenuResumesTogglesSoundAndPagesHelp() throws Exception {
		Object game = Harness.get(Harness.gsm(), "gameScreen");
		Harness.press(Harness.LSK);
		assertEquals("pause menu", 1, Game.state);
		Harness.press(Harness.FIRE);
		assertEquals("resume", 0, Game.state);
		// Reopens the pause menu; DOWN then FIRE picks the second row, the sound page, which is
		// subState 1.
		Harness.press(Harness.LSK);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		assertEquals("sound page", 1, Harness.getInt(game, "subState"));
		boolean music = MenuScreen.musicOn;
		// LSK toggles the music flag; pressing it twice restores the starting value for later
		// tests.
		Harness.press(Harness.LSK);
		assertEquals(!music, MenuScreen.musicOn);
		Harness.press(Harness.LSK);
		assertEquals(music, MenuScreen.musicOn);
		Harness.press(Harness.RSK);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		assertEquals("help page", 2, Harness.getInt(game, "subState"));
		Harness.pageHelp();
		Harness.press(Harness.RSK);
		assertEquals(0, Harness.getInt(game, "subState"));
		Harness.press(Harness.RSK);
		assertEquals(0, Game.state);
	}

	/** A frame whose top edge is tiled from an image beside an empty top-left corner draws. */
	@Test
	public void j_frameWithATiledEdgeBesideAnEmptyCornerDraws() throws Exception {
		// Passes as long as loading the frame data and drawing group 0 onto a blank 240 by 320
		// sheet throws nothing.
		SeuiFrames frames = new SeuiFrames();
		frames.load("ui.dat", "/da/edge.bin");
		frames.drawGroup(Painter.create(SpriteSheet.createBlank(240, 320)), 0, null, 0, 0);
	}

	/** A map whose overlay draws a layer group deeper than the first, and one that moves an animation (mode 2) while holding two, paint. */
	@Test
	public void j_mapsWithADeeperGroupOrTwoAnimationsPaint() throws Exception {
		Painter painter = Painter.create(SpriteSheet.createBlank(240, 320));
		String[] maps = { "deepgroup", "anims" }; // as wide and high as m0, so the shared view sizes stay
		for (int i = 0; i < maps.length; i++) {
			// A fresh TileMap for each map; the test passes if loading and painting throw nothing.
			TileMap map = new TileMap();
			map.loadMap(maps[i]);
			map.paint(painter);
		}
	}

	/** A sprite set whose image loads but whose frame and action files are missing is not taken as loaded. */
	@Test
	public void k_spriteSetWithoutFramesLeavesItsSlotFree() throws Exception {
		// The loader's methods are private, so reflection reaches them; invoking with a null
		// receiver works only because they are static.
		Class loader = Class.forName("app.game.world.SpriteLoader");
		java.lang.reflect.Method load = loader.getDeclaredMethod("loadCharacter", short.class, String.class, int.class);
		java.lang.reflect.Method find = loader.getDeclaredMethod("findByName", String.class);
		java.lang.reflect.Method free = loader.getDeclaredMethod("findFreeSlot", int.class);
		load.setAccessible(true);
		find.setAccessible(true);
		free.setAccessible(true);
		int slot = ((Integer) free.invoke(null, new Object[] { Integer.valueOf(0) })).intValue();
		load.invoke(null, new Object[] { Short.valueOf((short) 120), "00", Integer.valueOf(slot) });
		// findByName returning -1 and the slot's id staying 1000 with a null sheet show that the
		// failed load left the slot unused.
		assertEquals(-1, ((Byte) find.invoke(null, new Object[] { "00" })).byteValue());
		assertEquals("still free", 1000, ((short[]) Harness.get(loader, "ids"))[slot]);
		assertNull(((Object[]) Harness.get(loader, "sheets"))[slot]);
	}

	@Test
	public void z_pauseMenuReturnsToTitleAfterConfirm() throws Exception {
		Object game = Harness.get(Harness.gsm(), "gameScreen");
		Harness.press(Harness.LSK);
		Harness.press(Harness.UP); // wraps to the last row
		Harness.press(Harness.FIRE);
		assertEquals("confirm page", 5, Harness.getInt(game, "subState"));
		// RSK declines the confirm page and stays in the game (gsmState 3); FIRE then reopens that
		// page and LSK confirms, after which the state reaches 2.
		Harness.press(Harness.RSK);
		assertEquals("declined", 0, Harness.getInt(game, "subState"));
		assertEquals(3, Harness.gsmState());
		Harness.press(Harness.FIRE);
		Harness.press(Harness.LSK);
		Harness.waitFor("back in the menu", new Harness.Condition() {
			public boolean holds() throws Exception {
				return Harness.gsmState() == 2;
			}
		});
	}
}
