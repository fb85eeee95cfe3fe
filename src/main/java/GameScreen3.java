/*
 * Runs one game screen as a state machine: the static byte state picks which of the field, system
 * menu, items, tasks, equipment, info, upgrade, skills, shop, reward or gift views gets each key
 * event and paint call. start wires in the engine and panel and calls resetGame, which builds the
 * per-game tables and loads resources; enterMap and leaveMap bracket each map, and dispose
 * releases what resetGame built. Most fields are static and are read and written alongside
 * GameScreen4, Flags, UnitController and Billing, so key handlers, paint passes and purchase
 * callbacks all share them. A purchase goes through openPurchase, handleBillingKey and
 * closePurchase, and paintPurchase grants the offer once the billing dialog reports paid. A small
 * symbol-matching mini-game runs on the slot fields, driven by handleSlotKey and animated from
 * paintSlotMachine.
 */
import java.io.IOException;

import game.engine.data.catalog.Inventory;
import game.engine.data.catalog.ItemTable;
import game.engine.data.catalog.TaskBook;
import game.engine.data.story.Dialog;
import game.engine.data.ui.UiSheet;
import game.engine.gfx.Sprite;
import game.engine.gfx.SpriteDrawer;
import game.engine.world.Coords;
import game.engine.world.Globals;

public class GameScreen3 {
	/**
	 * Palette step for paintGuideLines. It advances on alternate groups of four frames and wraps
	 * from 5 back to 0.
	 */
	int color = 0;
	/**
	 * Set by paintShop when it stops the music for a purchase offer. paint clears it once
	 * shopPopup is no longer 1, so the next offer stops the music again.
	 */
	boolean first = false;
	public static Flags flags;
	public static TaskBook taskBook;
	public static GameScreen4 panel;
	public static Inventory inventory;
	public static GameScreen2 engine;
	public UiSheet frames;
	static SpriteDrawer textBox = new SpriteDrawer();
	/**
	 * Current view, 0 to 11, matching the STATE_ values. It is static so that the static
	 * closePurchase and handleBillingKey can switch views.
	 */
	static byte state = 0;
	static final byte STATE_FIELD = 0;
	/**
	 * These instance constants get 1 to 7 in the constructor. The switches in keyPressed and paint
	 * use the same numbers as literals.
	 */
	private final byte STATE_SYSTEM;
	private final byte STATE_ITEMS;
	private final byte STATE_TASKS;
	private final byte STATE_EQUIP;
	private final byte STATE_INFO;
	private final byte STATE_UPGRADE;
	private final byte STATE_SKILLS;
	static final byte STATE_SHOP = 8;
	static final byte STATE_SHOP_OFFER = 9;
	static final byte STATE_REWARD = 10;
	static final byte STATE_GIFT = 11;
	/**
	 * Set by start and cleared by the first enterMap, which then loads the start map when no
	 * destination map is queued.
	 */
	private boolean firstEntry;
	/**
	 * Shared by the system menu, which wraps over 0 to 3, and the shop list, which wraps over 0 to
	 * 4. Leaving either view resets it to 0.
	 */
	private byte menuIndex;
	/**
	 * System menu page: 0 is the list, 1 the sound toggle, 2 the help pages and 5 the quit prompt.
	 */
	private byte subMenu;
	public static int viewX;
	public static int viewY;
	/**
	 * Frame counter, raised once per paint. Blinking markers use count / 2 % 2, which flips every
	 * two frames.
	 */
	public static int count = 0;
	public static boolean pause = false;
	/**
	 * Text rows picked by fixed indices throughout the class, e.g. 30 to 34 for shop descriptions
	 * and 15 to 23 for slot prompts.
	 */
	public static short[][] messages;
	public static short[][] roleTexts;
	public int heroType;
	public Sprite[] hudSprites;
	public String[] spriteNames;
	public int comboTextX;
	public int comboGlowX;
	/**
	 * comboPhase and comboStep drive the short shake of the combo sprites in paintHud. Both return
	 * to 0 when the combo timer runs out.
	 */
	public static int comboPhase;
	public static int comboStep;
	/**
	 * Counted in enterMap from live units of type 76 or 89. checkMission starts the mission scene
	 * when this is 0 and the player stands in a region.
	 */
	public static int allyCount = 0;
	/**
	 * Each key press or repeat resets this. Once it passes 500, paintWorld shows a random message
	 * and sets it back to 0.
	 */
	static int idleTicks;
	/**
	 * Destination queued by checkMission for the next enterMap. -1 means none, and enterMap sets
	 * it back to -1 after loading.
	 */
	static byte pendingMap;
	static int pendingX;
	static int pendingY;
	static byte pendingDir;
	static byte pendingMode;
	static byte sceneStep = 0;
	/**
	 * While true, field key presses go to handleSlotKey, and the field key repeat and release
	 * handlers ignore input.
	 */
	static boolean slotActive = false;
	static int slotMode;
	static final int MODE_DUEL = 0;
	static final int MODE_SOLO = 1;
	static final int MODE_EXTRA = 2;
	/**
	 * Slot phase: 0 is the prompt, 1 picks symbols under the moving cursor, 2 shows the result.
	 */
	static int slotPhase;
	static final int PHASE_READY = 0;
	static final int PHASE_SPIN = 1;
	static final int PHASE_RESULT = 2;
	/**
	 * Index into slotCells (0 to 15). paintSlotMachine advances it each frame while picking.
	 */
	static int slotCursor;
	/**
	 * Entries 0 to 2 hold the player's symbols and 3 to 5 the opponent's. 0 marks an empty slot
	 * and is not drawn.
	 */
	static int[] slotSymbols = {0, 0, 0, 0, 0, 0};
	static int slotPicks;
	/**
	 * Frames left before the slot result panel appears. Key presses in phase 2 are ignored until
	 * it reaches 0.
	 */
	static int resultDelay;
	/**
	 * Set by compareSlots from the player's three symbols only: 1 for three alike, 0 for a pair, 2
	 * for all different.
	 */
	static int resultKind;
	// x, y and symbol frame of every cell around the slot board
	static int[][] slotCells = {{33, 25, 130}, {33, 70, 132}, {33, 115, 133}, {33, 160, 130}, {33, 205, 131}, {70, 205, 135}, {107, 205, 136}, {144, 205, 137}, {181, 205, 134}, {181, 160, 133}, {181, 115, 132}, {181, 70, 135}, {181, 25, 137}, {144, 25, 136}, {107, 25, 134}, {70, 25, 131}};
	/**
	 * A script name and file queued by grantItem. paintWorld runs and clears them on the first
	 * frame with no dialog talking.
	 */
	static String pendingScript;
	static String pendingScriptFile;
	static boolean talkShown = false;
	/**
	 * True when a list view shows the full text of its selection. The back key closes this first,
	 * then leaves the view.
	 */
	static boolean detailView = false;
	/**
	 * Task ids in the order added; -1 marks an empty slot. Filled by addTask and read by
	 * loadTaskEntries and paintTasks.
	 */
	static int[] taskIds;
	/**
	 * For each task slot, up to ten text fields from the task book. loadTaskEntries fills fields 0
	 * to 8; paintTasks shows 7 as the list title and 8 as the detail.
	 */
	static short[][][] taskEntries;
	/**
	 * taskCursor is the highlighted row inside a ten-row window (0 to 9). taskScroll is how many
	 * tasks lie above that window, so the selected task is taskCursor + taskScroll.
	 */
	static int taskCursor;
	static int taskCount;
	static int taskScroll;
	static int[] reservedIds;
	public static int stageScore = 0;
	public static int stageBonus = 0;
	public static int achievementLevel = 0;
	public static int battleCount;
	public static int rescueCount;
	public static int captureCount;
	public static int slotWins;
	public static int questCount;
	public static int spareStat;
	public static int upgradeCursor;
	public static int rating;
	public static boolean loadSaved;
	public static boolean replayFlag;
	/**
	 * 0 shows the shop list; 1 shows the purchase offer for shopOffer. closePurchase sets it to 1
	 * and clearShopPopup sets it to 0.
	 */
	static byte shopPopup;
	/**
	 * Offer number 0 to 6. It is passed to Billing when drawing or opening a purchase, and
	 * paintPurchase uses it to decide what to grant.
	 */
	static byte shopOffer;
	/**
	 * Pack states are set to 3 when their offer is backed out of and to 1 or 4 when bought. The
	 * shop shows offer 3 only while packCState is 0.
	 */
	static int packAState = 0;
	static int packBState = 0;
	static int packCState = 0;
	static int powerUnlocked = 0;
	/**
	 * Starts at 2 on every reset. The shop stops selling at 99; the field potion key spends one to
	 * restore up to 100 points.
	 */
	static int potions;
	/**
	 * While true, paint draws a confirmation panel over the current view, and the shop and upgrade
	 * key handlers pass keys to handleConfirmKey.
	 */
	static boolean confirmShown;
	static byte rewardPage = 0;
	/**
	 * Each paid purchase adds 4 or 2 points. paintPurchase grants items 30, 31 and 32 when the
	 * total equals exactly 4, 6 and 10.
	 */
	static int purchasePoints = 0;
	static int tradeCount = 0;
	static int giftCount = 0;
	static int slotWinTotal = 0;
	static int eventCount = 0;
	static int achievementPoints = 0;
	static boolean stageFlag = false;

	/**
	 * The STATE_ constants are assigned here rather than at declaration. spriteNames is the list
	 * resetGame loads into hudSprites in the same order, and paint code reads hudSprites by
	 * position (7 for most numbers, 10 for the potion count, 11 for the bar drawn at y 290), so
	 * reordering the names changes what is drawn.
	 */
	public GameScreen3() {
		STATE_SYSTEM = 1;
		STATE_ITEMS = 2;
		STATE_TASKS = 3;
		STATE_EQUIP = 4;
		STATE_INFO = 5;
		STATE_UPGRADE = 6;
		STATE_SKILLS = 7;
		firstEntry = false;
		menuIndex = 0;
		subMenu = 0;
		spriteNames = new String[]{"luoji", "hp", "mp", "baozheng", "gongsuce", "number_4", "zhan", "number_2", "zhan2", "ye", "number5", "xcd"};
	}//end fun

	/**
	 * engine must be set before resetGame, which sizes the enemy table through engine.units. The
	 * panel must be attached before any key reaches the field view.
	 */
	protected void start(GameScreen2 _handler) {
		engine = _handler;
		Globals.camera.setViewport(0, 0, Globals.screenWidth, Globals.screenHeight);
		// The camera follows its target inside a 15 by 15 dead zone around the screen centre.
		Globals.camera.setDeadZone(Globals.centerX, Globals.centerY, 15, 15);
		// A failed resource or config load is only printed, and start continues with whatever was
		// loaded.
		try {
			Globals.loadResources();
			MapDebugRenderer.loadConfig("/gd/debug.dat");
		} catch (IOException _e) {
			_e.printStackTrace();
		}//end try
		panel = new GameScreen4();
		panel.attach(this);
		firstEntry = true;
		resetGame();
		// Evaluates nested integer formulas and prints the result. sumProduct(200, 1, 16, 156) is
		// 200 + 16 + 156 = 372. reduceProduct(100, 5, 372, 40, 200) is 500 - 100000 / 372 + 40 =
		// 500 - 268 + 40 = 272.
		int sss = reduceProduct(100, 5, sumProduct(200, 1, 16, 156), 40, 200);
		System.out.println("计算结果：" + sss);
	}//end fun

	/**
	 * Returns x + z * y + _count1 in int arithmetic. For example (200, 1, 16, 156) gives 200 + 16
	 * + 156 = 372.
	 */
	int sumProduct(int x, int y, int z, int _count1) {
		return x + (z * y) + _count1;
	}//end fun

	/**
	 * Computes x * y - (x * y * _count) / z + _count1 with truncating integer division; a z of 0
	 * throws ArithmeticException. For example (100, 5, 372, 40, 200) gives 500 - 268 + 40 = 272.
	 */
	int reduceProduct(int x, int y, int z, int _count1, int _count) {
		return x * y - ((x * y * _count) / z) + _count1;
	}//end fun

	/**
	 * Rebuilds all per-game state. It must run after start and again before the screen is reused
	 * after dispose, which nulls the tables built here.
	 */
	public void resetGame() {
		SpriteDrawer.drawGrid(new int[]{0, 16777215, 16776960, 65280, 255}, 14, 14);
		sceneStep = 0;
		pendingMap = -1;
		GameScreen4.lockedTarget = -1;
		GameScreen4.lockedSkill = -1;
		heroType = 0;
		// One row of 15 ints per unit, sized from the unit counts of groups 4 and 1 in the loaded
		// data.
		engine.units.enemyTable = new int[Globals.units.count(4)][15];
		UnitController.allyTable = new int[Globals.units.count(1)][15];
		flags = new Flags(this);
		taskIds = new int[30];
		taskEntries = new short[30][10][];
		frames = new UiSheet();
		reservedIds = new int[10];
		pause = false;
		purchasePoints = 0;
		viewX = Globals.centerX;
		viewY = Globals.centerY;
		// loadItems creates the inventory and task book. It must come before loadMission, which
		// adds an item to the inventory.
		loadItems();
		resetSlot(0);
		idleTicks = 0;
		taskCursor = 0;
		taskCount = 0;
		taskScroll = 0;
		powerUnlocked = 0;
		packCState = 0;
		packBState = 0;
		packAState = 0;
		// resetStats sets gold to 0. A saved game can then restore gold through Flags.loadGame
		// below.
		resetStats();
		roleTexts = SpriteDrawer.loadTiles("/renwu.str");
		// Any IOException in this block skips its remaining steps, including the later sprite
		// loads and the -1 fill of reservedIds, and only prints a message.
		try {
			Dialog.setup(80, 2, 2);
			loadMission(0);
			frames.load("ui.dat", "/da/ui.bin");
			hudSprites = new Sprite[spriteNames.length];
			Particles.init();
			for (int i = 0; i < spriteNames.length; i++) {
				hudSprites[i] = Sprite.load(spriteNames[i] + ".dat");
			}//end for
			for (int i = 0; i < reservedIds.length; i++) {
				reservedIds[i] = -1;
			}//end for
		} catch (IOException _e) {
			System.out.println("在载UI错误");
		}//end try
		// Empty task slots are -1 because addTask and paintTasks treat -1 as unused.
		for (int i = 0; i < taskIds.length; i++) {
			taskIds[i] = -1;
		}//end for
		pendingScript = null;
		pendingScriptFile = null;
		potions = 2;
		// With loadSaved set, the saved game and shop data are loaded; otherwise gold starts at 0
		// and only the shop data is loaded. loadSaved is cleared at the end, so only this reset
		// reads the save.
		if (loadSaved) {
			Flags.loadGame();
			Flags.loadShop();
		}//end if
		else {
			GameScreen4.gold = 0;
			Flags.loadShop();
		}//end if
		confirmShown = false;
		rewardPage = 0;
		GameScreen4.mode = 0;
		state = 0;
		// If the power unlock is set at this point, power starts full at 30, the value
		// paintPurchase gives when the unlock is bought.
		if (powerUnlocked == 1) {
			GameScreen4.power = 30;
		}//end if
		loadSaved = false;
		Flags.resetTextState();
	}//end fun

	/**
	 * Releases map, panel, flags, particles and inventory, then nulls the tables resetGame builds.
	 * After this, inventory, flags, taskIds and the unit tables are null, so resetGame must run
	 * before the screen handles input or paints again.
	 */
	protected void dispose() {
		pendingMap = -1;
		panel.release();
		Globals.map.release();
		count = 0;
		idleTicks = 0;
		sceneStep = 0;
		taskCursor = 0;
		taskCount = 0;
		// flags and inventory are disposed before their fields are nulled. The reverse order would
		// throw NullPointerException.
		flags.dispose();
		Particles.release();
		inventory.dispose();
		flags = null;
		engine.units.enemyTable = null;
		UnitController.allyTable = null;
		taskBook = null;
		hudSprites = null;
		inventory = null;
		resetSlot(0);
		pendingScript = null;
		pendingScriptFile = null;
		confirmShown = false;
		rewardPage = 0;
		purchasePoints = 0;
		taskIds = null;
		reservedIds = null;
		Dialog.clear();
		UnitController.pathMode = 0;
		GameScreen4.defenseUpgradeTicks = 0;
		GameScreen4.attackUpgradeTicks = 0;
		GameScreen4.hpUpgradeTicks = 0;
		GameScreen4.defenseLevel = 0;
		GameScreen4.attackLevel = 0;
		GameScreen4.hpLevel = 0;
		textBox.reset();
		GameScreen4.mode = 0;
		Globals.map.reset();
	}//end fun

	/**
	 * On the first entry, it loads either the queued destination or the configured start map.
	 * Later entries load the queued destination, or reload the current map and lift the player out
	 * of the tile they stood on. The rest resets per-map HUD, slot, combo and dialog state and
	 * picks the music.
	 */
	protected void enterMap() {
		if (firstEntry) {
			try {
				firstEntry = false;
				if (pendingMap != -1) {
					Globals.map.load(pendingMap, MapDebugRenderer.entryPoint);
					Globals.units.setX(Globals.playerGroup, Globals.playerIndex, pendingX);
					Globals.units.setY(Globals.playerGroup, Globals.playerIndex, pendingY);
				}//end if
				else {
					Globals.map.load(MapDebugRenderer.startMap, MapDebugRenderer.entryPoint);
				}//end if
			}//end try
			catch (IOException _e) {}//end try
		}//end if
		else {
			try {
				if (pendingMap != -1) {
					Globals.map.load(pendingMap, MapDebugRenderer.entryPoint);
					Globals.units.setX(Globals.playerGroup, Globals.playerIndex, pendingX);
					Globals.units.setY(Globals.playerGroup, Globals.playerIndex, pendingY);
				}//end if
				else {
					Globals.map.reload();
					// snap the player to the tile row just above
					int y = Globals.units.getY(Globals.playerGroup, Globals.playerIndex) / 16 * 16;
					y--;
					Globals.units.setY(Globals.playerGroup, Globals.playerIndex, y);
				}//end if
			}//end try
			catch (IOException _e) {
				_e.printStackTrace();
			}//end try
		}//end if
		// Camera follow and the player's action both use group 2 here, while position reads use
		// Globals.playerGroup.
		Globals.camera.follow(2, Globals.playerIndex);
		Globals.units.setAction(2, Globals.playerIndex, (byte) 0);
		GameScreen4.alert = false;
		// heroType comes from the player index: 0 gives 1, 1 gives 3, 2 gives 5; any other index
		// keeps the current value. paintHud shows the escort bar for types 1 and 5 and the stat
		// number for type 3.
		if (Globals.playerIndex == 0) {
			heroType = 1;
		}//end if
		else if (Globals.playerIndex == 1) {
			heroType = 3;
		}//end if
		else if (Globals.playerIndex == 2) {
			heroType = 5;
		}//end if
		Globals.units.spawn(3, 3, Coords.startX(0), Coords.startY(0), (short) 75, (byte) heroType, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 4);
		GameScreen4.resetBattle();
		comboTextX = 165;
		comboGlowX = 170;
		comboPhase = 0;
		comboStep = 0;
		allyCount = 0;
		pendingMap = -1;
		idleTicks = 0;
		GameScreen4.mode = 0;
		UnitController.selection = 0;
		resetSlot(0);
		UnitController.spawnedId = 0;
		// The loop leaves mission at the id of the last active dialog entry, or 0 when there are
		// none. Several methods repeat this step.
		int mission = 0;
		for (int i = 0; i < Dialog.count(); i++) {
			mission = Dialog.idAt(i);
		}//end for
		// Clears the first 100 particle slots so effects from the previous map do not carry over.
		for (int i = 0; i < 100; i++) {
			Particles.slots[i] = 0;
		}//end for
		// On maps below 30, the listed missions run a loading script when the map is entered.
		if (Globals.map.id() < 30 && (mission == 2 || mission == 3 || mission == 5 || mission == 6 || mission == 7 || mission == 13 || mission == 17
				|| mission == 18 || mission == 19 || mission == 20 || mission == 21 || mission == 22 || mission == 23 || mission == 23 || mission == 28
				|| mission == 31 || mission == 46 || mission == 47 || mission == 48)) {
			flags.loadScript("loding");
			flags.runScriptFile("lod");
		}//end if
		// On the listed maps, each live group-1 unit of type 76 or 89 is counted in allyCount and
		// gets a group-5 marker at its position: type 83 for faction 1, type 84 for faction 2.
		// spawnedId keeps only the last marker spawned.
		if (Globals.map.id() == 4 || Globals.map.id() == 5 || Globals.map.id() == 6 || Globals.map.id() == 7
				|| Globals.map.id() == 8 || Globals.map.id() == 9 || Globals.map.id() == 10 || Globals.map.id() == 14
				|| Globals.map.id() == 15 || Globals.map.id() == 16 || Globals.map.id() == 17 || Globals.map.id() == 20
				|| Globals.map.id() == 21 || Globals.map.id() == 19 || Globals.map.id() == 22 || Globals.map.id() == 23
				|| Globals.map.id() == 24 || Globals.map.id() == 26 || Globals.map.id() == 27 || Globals.map.id() == 28
				|| Globals.map.id() == 30 || Globals.map.id() == 31 || Globals.map.id() == 32 || Globals.map.id() == 33
				|| Globals.map.id() == 34 || Globals.map.id() == 35) {
			for (int i = 0; i < Globals.units.count(1); i++) {
				if ((Globals.units.typeOf(1, i) == 76 || Globals.units.typeOf(1, i) == 89) && !Globals.units.isDead(1, i)) {
					allyCount++;
					if (Globals.units.factionOf(1, i) == 1) {
						UnitController.spawnedId = Globals.units.spawnInGroup(5, Globals.units.getX(1, i), Globals.units.getY(1, i), (short) 83, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
					}//end if
					if (Globals.units.factionOf(1, i) == 2) {
						UnitController.spawnedId = Globals.units.spawnInGroup(5, Globals.units.getX(1, i), Globals.units.getY(1, i), (short) 84, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
					}//end if
				}//end if
			}//end for
		}//end if
		Flags.animTimer = 45;
		talkShown = false;
		confirmShown = false;
		rewardPage = 0;
		Globals.camera.centerOn(Globals.units.getX(Globals.playerGroup, Globals.playerIndex), Globals.units.getY(Globals.playerGroup, Globals.playerIndex));
		UnitController.commandState = 0;
		// Maps 0, 1 and 2 play /5.mid, maps 12 and 29 play /4.mid, and every other map plays
		// /3.mid.
		if (Globals.map.id() != 0 && Globals.map.id() != 1 && Globals.map.id() != 2) {
			if (Globals.map.id() != 12 && Globals.map.id() != 29) {
				GameScreen.playMusic("/3.mid");
			}//end if
			else {
				GameScreen.playMusic("/4.mid");
			}//end if
		}//end if
		else {
			GameScreen.playMusic("/5.mid");
		}//end if
		stageFlag = false;
	}//end fun

	/**
	 * Clears every unit group except group 2 and moves its units 0 to 2 to the origin before the
	 * next map loads. A failure to stop the music is printed and does not stop the teardown.
	 */
	protected void leaveMap() {
		textBox.reset();
		for (int i = 0; i < Globals.units.groupCount(); i++) {
			if (i != 2) {
				Globals.units.clearGroup(i);
			}//end if
		}//end for
		Globals.map.unload();
		Globals.units.setX(2, 0, 0);
		Globals.units.setY(2, 0, 0);
		Globals.units.setX(2, 1, 0);
		Globals.units.setY(2, 1, 0);
		Globals.units.setX(2, 2, 0);
		Globals.units.setY(2, 2, 0);
		Flags.closeDialog();
		confirmShown = false;
		rewardPage = 0;
		try {
			GameScreen.stopMusic();
		}//end try
		catch (Exception _e) {
			_e.printStackTrace();
		}//end try
		GameScreen4.mode = 0;
		flags.popup.clear();
		flags.popup.close();
	}//end fun

	/**
	 * Sends the key to the current view. The field view checks in order: the slot game, a busy
	 * dialog, the Flags action handler, pause, the panel, and then the view shortcuts 6 to 11.
	 * Paths that return early skip the idleTicks reset at the end.
	 */
	protected void keyPressed(int _gameAction) {
		switch (state) {
			case 0:
				if (slotActive) {
					handleSlotKey(_gameAction);
					return;
				}//end if
				if (Flags.busy) {
					flags.onAction(_gameAction);
					return;
				}//end if
				// Flags sees every field key first. A pause it sets takes effect for this same
				// key.
				flags.onAction(_gameAction);
				if (pause) {
					return;
				}//end if
				// Every field key other than cancel and select also reaches the panel, including
				// the shortcut actions checked below.
				handleFieldKey(_gameAction);
				if (_gameAction == 6) {
					Globals.units.setAction(Globals.playerGroup, Globals.playerIndex, (byte) 0);
					state = 2;
					detailView = false;
					inventory.setFilter(4);
					int mission = 0;
					for (int i = 0; i < Dialog.count(); i++) {
						mission = Dialog.idAt(i);
					}//end for
					// Jumps the item list by the mission id rounded down to a multiple of 10; for
					// mission 27 that is moveNext(20).
					inventory.moveNext(mission / 10 * 10);
					break;
				}//end if
				if (_gameAction == 7) {
					Globals.units.setAction(Globals.playerGroup, Globals.playerIndex, (byte) 0);
					state = 3;
					loadTaskEntries();
					detailView = false;
					break;
				}//end if
				if (_gameAction == 8) {
					Globals.units.setAction(Globals.playerGroup, Globals.playerIndex, (byte) 0);
					state = 4;
					inventory.setFilter(1);
					detailView = false;
					break;
				}//end if
				if (_gameAction == 9) {
					Globals.units.setAction(Globals.playerGroup, Globals.playerIndex, (byte) 0);
					// drink a potion, or open the shop when none are left
					if (potions > 0) {
						// A potion is used only when points are below the maximum. For example 250
						// of 300 becomes 350 and is clamped to 300. With none left, the key opens
						// the shop list instead.
						if (GameScreen4.statPoints < GameScreen4.maxHp) {
							potions--;
							GameScreen4.statPoints += 100;
							if (GameScreen4.statPoints >= GameScreen4.maxHp) {
								GameScreen4.statPoints = GameScreen4.maxHp;
							}//end if
						}//end if
						break;
					}//end if
					textBox.reset();
					state = 8;
					shopOffer = 0;
					shopPopup = 0;
					break;
				}//end if
				if (_gameAction == 10) {
					Globals.units.setAction(Globals.playerGroup, Globals.playerIndex, (byte) 0);
					state = 6;
					upgradeCursor = 0;
					detailView = false;
					break;
				}//end if
				if (_gameAction == 11) {
					Globals.units.setAction(Globals.playerGroup, Globals.playerIndex, (byte) 0);
					state = 7;
					inventory.setFilter(2);
					detailView = false;
				}//end if
				break;
			case 1:
				handleSystemMenuKey(_gameAction);
				break;
			// Items view: actions 14 and 0 move up a row, 15 and 1 move down, 18, 4 and select
			// open the detail only when the selection count is above 1, and 13 closes the detail
			// or returns to the field.
			case 2:
				if (_gameAction != 14 && _gameAction != 0) {
					if (_gameAction != 15 && _gameAction != 1) {
						if (_gameAction != 18 && _gameAction != 4 && _gameAction != Globals.keySelect) {
							if (_gameAction == 13) {
								if (detailView) {
									detailView = false;
									break;
								}//end if
								state = 0;
								textBox.reset();
							}//end if
							break;
						}//end if
						if (inventory.selectedCount() > 1) {
							textBox.reset();
							detailView = true;
						}//end if
						break;
					}//end if
					if (detailView) {
						return;
					}//end if
					inventory.moveNext(inventory.columns);
					break;
				}//end if
				if (detailView) {
					return;
				}//end if
				inventory.movePrevious(inventory.columns);
				break;
			// Tasks view with a ten-row window. Moving down raises taskCursor up to 9, then
			// taskScroll. For example, with 12 tasks and the cursor at 9, the scroll goes 0 to 1
			// to 2 and stops, because 9 + 2 is the last index 11.
			case 3:
				if (_gameAction != 14 && _gameAction != 0) {
					if (_gameAction != 15 && _gameAction != 1) {
						if (_gameAction != 18 && _gameAction != 4 && _gameAction != Globals.keySelect) {
							if (_gameAction == 13) {
								if (detailView) {
									detailView = false;
									break;
								}//end if
								state = 0;
							}//end if
							break;
						}//end if
						if (detailView) {
							return;
						}//end if
						if (taskCount > 0) {
							detailView = true;
							textBox.reset();
						}//end if
						break;
					}//end if
					if (detailView) {
						return;
					}//end if
					if (taskCursor + taskScroll < taskCount - 1) {
						if (taskCursor < 9) {
							taskCursor++;
							break;
						}//end if
						taskScroll++;
					}//end if
					break;
				}//end if
				if (detailView) {
					return;
				}//end if
				if (taskCursor > 0) {
					taskCursor--;
					break;
				}//end if
				if (taskScroll > 0) {
					taskScroll--;
				}//end if
				break;
			// Equipment view: moving down is allowed only while the selected id is below 29. The
			// select keys open the detail with no count check.
			case 4:
				if (_gameAction != 14 && _gameAction != 0) {
					if (_gameAction != 15 && _gameAction != 1) {
						if (_gameAction != 18 && _gameAction != 4 && _gameAction != Globals.keySelect) {
							if (_gameAction == 13) {
								if (detailView) {
									detailView = false;
									break;
								}//end if
								state = 0;
							}//end if
							break;
						}//end if
						textBox.reset();
						detailView = true;
						break;
					}//end if
					if (detailView) {
						return;
					}//end if
					if (inventory.selectedId() < 29) {
						inventory.moveNext(inventory.columns);
					}//end if
					break;
				}//end if
				if (detailView) {
					return;
				}//end if
				inventory.movePrevious(inventory.columns);
				break;
			case 5:
				if (_gameAction == 13) {
					state = 0;
				}//end if
				break;
			// Upgrade view. Actions 17 and 3 buy the selected row, 14/0 and 15/1 move the cursor,
			// and 13 returns to the field and refreshes status. A shown confirmation takes every
			// key first.
			case 6:
				if (confirmShown) {
					handleConfirmKey(_gameAction);
					return;
				}//end if
				if (_gameAction != 14 && _gameAction != 0) {
					if (_gameAction != 15 && _gameAction != 1) {
						if (_gameAction != 17 && _gameAction != 3) {
							if (_gameAction != 18 && _gameAction != 4 && _gameAction != Globals.keySelect && _gameAction == 13) {
								state = 0;
								Flags.refreshStatus();
							}//end if
							break;
						}//end if
						if (upgradeCursor == 0) {
							// Cost is 200 + level * 15, e.g. 350 at level 10, and levels stop at
							// 50. A purchase only sets an 11-tick upgrade timer; applyUpgrades,
							// called for every buy key even when nothing was bought, acts on it.
							if (GameScreen4.gold >= 200 + GameScreen4.hpLevel * 15 && GameScreen4.hpLevel < 50) {
								GameScreen4.hpUpgradeTicks = 11;
								GameScreen4.gold -= 200 + GameScreen4.hpLevel * 15;
							}//end if
						}//end if
						else if (upgradeCursor == 1) {
							if (GameScreen4.gold >= 200 + GameScreen4.attackLevel * 15 && GameScreen4.attackLevel < 50) {
								GameScreen4.attackUpgradeTicks = 11;
								GameScreen4.gold -= 200 + GameScreen4.attackLevel * 15;
							}//end if
						}//end if
						else if (upgradeCursor == 2 && GameScreen4.gold >= 200 + GameScreen4.defenseLevel * 15 && GameScreen4.defenseLevel < 50) {
							GameScreen4.defenseUpgradeTicks = 11;
							GameScreen4.gold -= 200 + GameScreen4.defenseLevel * 15;
						}//end if
						GameScreen4.applyUpgrades();
						break;
					}//end if
					// Wraps downward across the three rows: from 2, the pre-increment gives 3,
					// which is above 2, so the cursor becomes 0.
					upgradeCursor = ++upgradeCursor > 2 ? 0 : upgradeCursor;
					break;
				}//end if
				// Wraps upward: from 0 the pre-decrement gives -1, so the cursor becomes 2.
				upgradeCursor = --upgradeCursor < 0 ? 2 : upgradeCursor;
				break;
			case 7:
				if (_gameAction != 14 && _gameAction != 0) {
					if (_gameAction != 15 && _gameAction != 1) {
						if (_gameAction != 18 && _gameAction != 4 && _gameAction != Globals.keySelect) {
							if (_gameAction == 13) {
								if (detailView) {
									detailView = false;
									break;
								}//end if
								state = 0;
							}//end if
							break;
						}//end if
						if (inventory.countIn(0, 0) > 0) {
							textBox.reset();
							detailView = true;
						}//end if
						break;
					}//end if
					if (detailView) {
						return;
					}//end if
					inventory.moveNext(inventory.columns);
					break;
				}//end if
				if (detailView) {
					return;
				}//end if
				inventory.movePrevious(inventory.columns);
				break;
			// Shop view. With an offer shown (shopPopup 1), the select keys open the purchase and
			// 13 backs out. Offers 0 and 1 return to the field and mark their pack state 3, offers
			// 2 to 4 go back to the list, offer 5 returns to the field, and offer 6 only restores
			// the music.
			case 8:
				if (confirmShown) {
					handleConfirmKey(_gameAction);
					return;
				}//end if
				if (shopPopup == 1) {
					if (_gameAction != Globals.keySelect && _gameAction != 4) {
						if (_gameAction == 13) {
							if (shopOffer == 0) {
								state = 0;
								packAState = 3;
								Billing.sender.reset();
							}//end if
							else if (shopOffer == 1) {
								state = 0;
								packBState = 3;
								Billing.sender.reset();
							}//end if
							else if (shopOffer >= 2 && shopOffer <= 4) {
								clearShopPopup();
							}//end if
							else if (shopOffer == 5) {
								state = 0;
							}//end if
							GameScreen.restoreMusic();
						}//end if
					}//end if
					else {
						openPurchase();
					}//end if
					return;
				}//end if
				if (_gameAction == 0 || _gameAction == 1) {
					// the shop list wraps over entries 0 to 4
					menuIndex = (byte) ((menuIndex + (_gameAction == 0 ? 4 : 1)) % 5);
					textBox.reset();
					break;
				}//end if
				if (_gameAction != Globals.keySelect && _gameAction != 4) {
					if (_gameAction == 13) {
						subMenu = 0;
						menuIndex = 0;
						state = 0;
						Flags.closeDialog();
					}//end if
					break;
				}//end if
				// Entry 0 buys a potion for 200 gold and shows messages[34], [37] at 99 potions or
				// [38] when gold is short. Entries 1 to 4 open offers 2, 3, 4 and 6 unless already
				// owned or capped, which shows messages[35].
				Flags.closeDialog();
				switch (menuIndex) {
					case 0: {
						if (GameScreen4.gold >= 200) {
							if (potions < 99) {
								flags.showMessage(messages[34], 0);
								potions++;
								GameScreen4.gold -= 200;
								break;
							}//end if
							flags.showMessage(messages[37], 0);
							break;
						}//end if
						flags.showMessage(messages[38], 0);
						break;
					}//end case
					case 1: {
						if (GameScreen4.gold < 990000) {
							shopOffer = 2;
							shopPopup = 1;
							Billing.sender.reset();
							break;
						}//end if
						flags.showMessage(messages[35], 0);
						break;
					}//end case
					case 2: {
						if (packCState == 0) {
							shopOffer = 3;
							shopPopup = 1;
							Billing.sender.reset();
							break;
						}//end if
						flags.showMessage(messages[35], 0);
						break;
					}//end case
					case 3: {
						if (powerUnlocked == 0) {
							shopOffer = 4;
							shopPopup = 1;
							Billing.sender.reset();
							break;
						}//end if
						flags.showMessage(messages[35], 0);
						break;
					}//end case
					case 4:
						shopOffer = 6;
						shopPopup = 1;
						Billing.sender.reset();
						break;
					default:
						break;
				}//end switch
				break;
			// Reward view. On page 0, 12 turns to the offer page and 13 returns to the field and
			// runs the ending script. On page 1, 12 opens the purchase and 13 does the same
			// return.
			case 10:
				if (rewardPage == 0) {
					if (_gameAction == 13) {
						state = 0;
						textBox.reset();
						flags.loadScript("bisha");
						flags.runScriptFile("over");
						break;
					}//end if
					if (_gameAction == 12) {
						rewardPage = 1;
					}//end if
					break;
				}//end if
				if (_gameAction == 13) {
					state = 0;
					textBox.reset();
					flags.loadScript("bisha");
					flags.runScriptFile("over");
					break;
				}//end if
				if (_gameAction == 12) {
					openPurchase();
				}//end if
				break;
			// Gift view: same page flow as the reward view, but leaving runs no script.
			case 11:
				if (rewardPage == 0) {
					if (_gameAction == 13) {
						state = 0;
						textBox.reset();
						break;
					}//end if
					if (_gameAction == 12) {
						rewardPage = 1;
					}//end if
					break;
				}//end if
				if (_gameAction == 13) {
					state = 0;
					textBox.reset();
					break;
				}//end if
				if (_gameAction == 12) {
					openPurchase();
				}//end if
				break;
			default:
				break;
		}//end switch
		idleTicks = 0;
	}//end fun

	/**
	 * Handles keys while the billing dialog is open and returns true when the purchase flow was
	 * closed. In dialog states 1 and 3 the back key closes it and keeps the offer shown. In state
	 * 5, key 12 closes it, clears the offer and, except for offers 2 to 4, returns to the field.
	 */
	public static boolean handleBillingKey(int _gameAction) {
		switch (Billing.dialog.state) {
			case 1:
				if (_gameAction != 14 && _gameAction != 0) {
					if (_gameAction != 15 && _gameAction != 1) {
						if (_gameAction == 12) {
							// Key 12 in state 1 sends the dialog back to its recorded previous
							// state and resets it.
							Billing.dialog.state = Billing.dialog.backState;
							BillingDialog.reset();
							break;
						}//end if
						if (_gameAction == 13) {
							closePurchase();
							System.out.println("6666666666666");
							return true;
						}//end if
						break;
					}//end if
					Billing.dialog.next();
					break;
				}//end if
				Billing.dialog.previous();
				break;
			case 3:
				if (_gameAction == 12) {
					Billing.dialog.confirm();
					break;
				}//end if
				if (_gameAction == 13) {
					closePurchase();
					return true;
				}//end if
				break;
			case 5:
				if (_gameAction == 12) {
					// closePurchase runs before clearShopPopup because it sets shopPopup to 1; the
					// clear afterwards leaves the shop on its list. Offers 2 to 4 keep the view
					// restored by closePurchase and show messages[34].
					if (shopOffer != 0 && shopOffer != 1) {
						if (shopOffer >= 2 && shopOffer <= 4) {
							closePurchase();
							clearShopPopup();
							flags.showMessage(messages[34], 0);
						}//end if
						else if (shopOffer == 6) {
							closePurchase();
							clearShopPopup();
							state = 0;
						}//end if
						else if (shopOffer == 5) {
							closePurchase();
							clearShopPopup();
							state = 0;
						}//end if
					}//end if
					else {
						closePurchase();
						clearShopPopup();
						state = 0;
					}//end if
					GameScreen.restoreMusic();
					Billing.sender.reset();
					return true;
				}//end if
				break;
			default:
				break;
		}//end switch
		return false;
	}//end fun

	/**
	 * Repeats reach only the field, unless the slot game is active, and the system menu, whose
	 * repeat handler does nothing.
	 */
	protected void keyRepeated(int _gameAction) {
		switch (state) {
			case 0:
				if (slotActive) {
					return;
				}//end if
				handleFieldRepeat(_gameAction);
				break;
			case 1:
				systemMenuRepeat(_gameAction);
				break;
			default:
				break;
		}//end switch
		idleTicks = 0;
	}//end fun

	/**
	 * Releases are dropped while paused or in the slot game. Unlike press and repeat, a release
	 * does not reset idleTicks.
	 */
	protected void keyReleased(int _gameAction) {
		switch (state) {
			case 0:
				if (pause) {
					return;
				}//end if
				if (slotActive) {
					return;
				}//end if
				handleFieldRelease(_gameAction);
				break;
			case 1:
				systemMenuRelease(_gameAction);
				break;
			default:
				break;
		}//end switch
	}//end fun

	/**
	 * Only the field view moves the camera; menus freeze it.
	 */
	protected void tick() {
		switch (state) {
			case 0:
				updateCamera();
				break;
			default:
				break;
		}//end switch
	}//end fun

	/**
	 * Mission checks run only in the field view, after the frame update.
	 */
	protected void afterTick() {
		switch (state) {
			case 0:
				checkMission();
				break;
			default:
				break;
		}//end switch
	}//end fun

	/**
	 * Paints the current view, then the confirmation panel on top when confirmShown is set, and
	 * raises count once per call. Because count only rises here, every blink and step timer in the
	 * class runs at the paint rate.
	 */
	protected void paint(GameCanvas g) {
		switch (state) {
			case 0:
				paintWorld(g);
				flags.paintOverlay(g);
				paintSlotMachine(g);
				break;
			case 1:
				paintSystemMenu(g);
				break;
			case 2:
				paintItems(g);
				break;
			case 3:
				paintTasks(g);
				break;
			case 4:
				paintEquipment(g);
				break;
			case 5:
				paintInfo(g);
				break;
			case 6:
				paintUpgrade(g);
				break;
			case 7:
				paintSkills(g);
				break;
			// Dialog overlays are drawn over the shop only while no dialog is talking. Leaving the
			// offer popup clears first so the next offer stops the music again.
			case 8:
				paintShop(g);
				if (!Flags.talking) {
					flags.paintOverlay(g);
				}//end if
				if (shopPopup != 1 && first) {
					first = false;
				}//end if
				break;
			case 10:
				// Page 0 draws messages[41] on a panel with frames 12 and 13 at the bottom
				// corners. Page 1 blanks the screen and draws the offer for shopOffer.
				if (rewardPage == 0) {
					Particles.drawPanel(g, 8199194, 0, 0, Globals.screenWidth, Globals.screenHeight, Assets.images[6], Assets.images[5]);
					textBox.layout(messages[41], Globals.screenWidth - 30, 260, false, 0);
					g.setColor(16777215);
					textBox.paint(g, 20, 45);
					g.drawFrame(frames.image(), 12, 16, Globals.screenHeight - 10, 3);
					g.drawFrame(frames.image(), 13, Globals.screenWidth - 18, Globals.screenHeight - 10, 3);
					break;
				}//end if
				g.setColor(0);
				g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
				Billing.paintOffer(g, shopOffer, true);
				break;
			case 11:
				if (rewardPage == 0) {
					Particles.drawPanel(g, 8199194, 0, 0, Globals.screenWidth, Globals.screenHeight, Assets.images[6], Assets.images[5]);
					textBox.layout(messages[42], Globals.screenWidth - 30, 260, false, 0);
					g.setColor(16777215);
					textBox.paint(g, 20, 45);
					g.drawFrame(frames.image(), 12, 16, Globals.screenHeight - 10, 3);
					g.drawFrame(frames.image(), 13, Globals.screenWidth - 18, Globals.screenHeight - 10, 3);
					break;
				}//end if
				if (rewardPage == 1) {
					g.setColor(0);
					g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
					Billing.paintOffer(g, shopOffer, true);
					break;
				}//end if
				// Any gift page other than 0 and 1 is reset to page 0 here.
				rewardPage = 0;
				textBox.reset();
				break;
			default:
				break;
		}//end switch
		count++;
		if (confirmShown) {
			Particles.drawPanel(g, 8199194, 0, 0, Globals.screenWidth, Globals.screenHeight, Assets.images[6], Assets.images[5]);
			textBox.layout(messages[40], Globals.screenWidth - 30, 260, false, 0);
			g.setColor(16777215);
			textBox.paint(g, 20, 45);
			g.drawFrame(frames.image(), 12, 16, Globals.screenHeight - 10, 3);
			g.drawFrame(frames.image(), 13, Globals.screenWidth - 18, Globals.screenHeight - 10, 3);
		}//end if
	}//end fun

	/**
	 * Draws the field back to front: map (skipped in dark mode), guide lines, unit groups 0, 1 and
	 * 5, panel, effects, group 3, HUD and Flags, with group 4 last. It also runs a queued script
	 * once no dialog is talking, shows a random message after a long idle and counts down
	 * GameScreen4.mode.
	 */
	protected void paintWorld(GameCanvas g) {
		g.setBackground(255, 255, 255);
		g.setColor(0);
		g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
		if (!GameScreen4.darkMode) {
			Globals.camera.paint(g);
		}//end if
		else {
			g.setColor(0);
			g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
		}//end if
		paintGuideLines(g);
		if (!GameScreen4.darkMode) {
			Globals.units.paintGroup(0, g);
		}//end if
		Globals.units.paintGroup(1, g);
		Globals.units.paintGroup(5, g);
		panel.paint(g);
		Globals.effects.paint(g);
		Globals.units.paintGroup(3, g);
		g.drawSprite(hudSprites[11], 0, 290, 0);
		paintHud(g);
		if (heroType == 3 && !GameScreen4.showResult) {
			Particles.drawNumber(g, hudSprites[10], GameScreen4.statPoints, 80 + Globals.camera.offsetX(), 8 + Globals.camera.offsetY(), 4, 10, false);
		}//end if
		flags.paint(g);
		Globals.units.paintGroup(4, g);
		g.setColor(16711680);
		// Deferring the script to a frame with no talking keeps it from starting while another
		// dialog is on screen.
		if (!Flags.talking && pendingScript != null) {
			flags.loadScript(pendingScript);
			flags.runScriptFile(pendingScriptFile);
			pendingScript = null;
			pendingScriptFile = null;
		}//end if
		if (idleTicks > 500) {
			idleTicks = 0;
			// The message index comes from Particles.random(1, 12).
			flags.showMessage(messages[Particles.random(1, 12)], 0);
		}//end if
		// Counts down once per frame. paintPurchase sets it to 60 together with a 60-frame player
		// flash.
		if (GameScreen4.mode > 0) {
			GameScreen4.mode--;
		}//end if
	}//end fun

	protected void updateCamera() {
		Globals.camera.update();
	}//end fun

	/**
	 * Finds the current mission and the map region under the player. Some missions return before
	 * the scene check; missions 24, 32, 41 and 50 queue a destination map when the player is in
	 * region 2 of map 1.
	 */
	protected void checkMission() {
		int mission = 0;
		for (int i = 0; i < Dialog.count(); i++) {
			mission = Dialog.idAt(i);
		}//end for
		int region = Globals.map.regionAt(Globals.units.getX(Globals.playerGroup, Globals.playerIndex), Globals.units.getY(Globals.playerGroup, Globals.playerIndex));
		switch (mission) {
			case 0:
			case 3:
			case 26:
			case 27:
			case 35:
			case 36:
			case 45:
			case 47:
				return;
			case 2:
			case 5:
			case 6:
			case 7:
			case 13:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 31:
			case 46:
				if (Globals.map.id() == 1 && region == 2) {
					return;
				}//end if
				break;
			case 14:
				if (Globals.map.id() == 2) {
					return;
				}//end if
				break;
			case 24:
				if (Globals.map.id() == 1 && region == 2) {
					pendingMap = 7;
					pendingDir = 0;
					pendingMode = 1;
					// Destinations are given in tiles and scaled by the tile size; with 16-pixel
					// tiles, tile 11, 27 becomes 176, 432.
					pendingX = 11 * MapDebugRenderer.tileSize;
					pendingY = 27 * MapDebugRenderer.tileSize;
				}//end if
				break;
			case 32:
				if (Globals.map.id() == 1 && region == 2) {
					pendingMap = 14;
					pendingDir = 0;
					pendingMode = 1;
					pendingX = 14 * MapDebugRenderer.tileSize;
					pendingY = 24 * MapDebugRenderer.tileSize;
				}//end if
				break;
			case 41:
				if (Globals.map.id() == 1 && region == 2) {
					pendingMap = 22;
					pendingDir = 0;
					pendingMode = 1;
					pendingX = 4 * MapDebugRenderer.tileSize;
					pendingY = 24 * MapDebugRenderer.tileSize;
				}//end if
				break;
			case 50:
				if (Globals.map.id() == 1 && region == 2) {
					pendingMap = 26;
					pendingDir = 0;
					pendingMode = 1;
					pendingX = 11 * MapDebugRenderer.tileSize;
					pendingY = 27 * MapDebugRenderer.tileSize;
				}//end if
				break;
			default:
				break;
		}//end switch
		// && binds tighter than ||, so this reads pendingMap != -1 || (allyCount == 0 && region !=
		// -1). A queued destination always starts the scene.
		if (pendingMap != -1 || allyCount == 0 && region != -1) {
			if (packAState != 0 && packAState != 3 || mission == 17) {}
			System.out.println("任务是：" + mission);
			engine.startMissionScene();
		}//end if
	}//end fun

	/**
	 * Cancel opens the shop list with no offer shown, select opens the system menu, and every
	 * other key goes to the panel. The player's action is set to 0 before either menu opens.
	 */
	protected void handleFieldKey(int _gameAction) {
		if (_gameAction == Globals.keyCancel) {
			Globals.units.setAction(Globals.playerGroup, Globals.playerIndex, (byte) 0);
			textBox.reset();
			state = 8;
			shopOffer = 0;
			shopPopup = 0;
		}//end if
		else if (_gameAction == Globals.keySelect) {
			Globals.units.setAction(Globals.playerGroup, Globals.playerIndex, (byte) 0);
			state = 1;
		}//end if
		else {
			panel.keyPressed(_gameAction);
		}//end if
	}//end fun

	/**
	 * Repeats and releases of cancel and select are filtered out so only movement and action keys
	 * reach the panel.
	 */
	protected void handleFieldRepeat(int _gameAction) {
		if (_gameAction != Globals.keyCancel && _gameAction != Globals.keySelect) {
			panel.keyRepeated(_gameAction);
		}//end if
	}//end fun

	protected void handleFieldRelease(int _gameAction) {
		if (_gameAction != Globals.keyCancel && _gameAction != Globals.keySelect) {
			panel.keyReleased(_gameAction);
		}//end if
	}//end fun

	/**
	 * Page 0 draws the menu layout with markers at y 43 + menuIndex * 35, e.g. 113 for entry 2,
	 * moving one pixel every other frame. Page 1 shows the sound state, page 2 the help text with
	 * its page numbers, and page 5 the quit prompt messages[43].
	 */
	protected void paintSystemMenu(GameCanvas g) {
		int width = Globals.screenWidth;
		int height = Globals.screenHeight;
		int x = 0;
		int y = 0;
		switch (subMenu) {
			case 0:
				g.setColor(30121);
				g.fillRect(0, 0, width, height);
				frames.paintLayout(g, 16, null, x, y);
				g.drawFrame(frames.image(), 30, x + count / 2 % 2 + 210, y + 43 + menuIndex * 35, 0);
				g.drawFrameFlipped(frames.image(), 30, x - count / 2 % 2 + 15, y + 43 + menuIndex * 35, 0, 2);
				break;
			case 1:
				g.setColor(30121);
				g.fillRect(0, 0, width, height);
				Particles.drawPanel(g, 8199194, 0, 0, Globals.screenWidth, Globals.screenHeight, Assets.images[6], Assets.images[5]);
				g.setColor(16777215);
				if (GameScreen.soundOn) {
					g.drawString("开", Globals.screenWidth / 2 - 10, Globals.screenHeight / 2, 0);
				}//end if
				else {
					g.drawString("关", Globals.screenWidth / 2 - 10, Globals.screenHeight / 2, 0);
				}//end if
				g.setColor(16777215);
				g.drawString("返回", Globals.screenWidth - 5, Globals.screenHeight - 5, 40);
				g.drawString("确定", 5, Globals.screenHeight - 5, 36);
				break;
			case 2: {
				g.setColor(30121);
				g.fillRect(0, 0, width, height);
				frames.paintLayout(g, 19, null, x, y);
				g.setColor(16777215);
				textBox.layout(GameScreen.helpTexts[0], Globals.screenWidth - 30, 260, false, 0);
				textBox.paint(g, 20, 45);
				// The help page index and page count choose which helpTexts rows are drawn beside
				// the centre.
				SpriteDrawer.drawText(g, GameScreen.helpTexts[textBox.pageIndex()], Globals.centerX - 10, Globals.screenHeight - 10, 3);
				SpriteDrawer.drawText(g, GameScreen.helpTexts[textBox.pageCount()], Globals.centerX + 10, Globals.screenHeight - 10, 3);
				break;
			}//end case
			case 5: {
				Particles.drawPanel(g, 8199194, 0, 0, Globals.screenWidth, Globals.screenHeight, Assets.images[6], Assets.images[5]);
				g.drawFrame(frames.image(), 12, 5, Globals.screenHeight - 5, 36);
				g.drawFrame(frames.image(), 13, Globals.screenWidth - 5, Globals.screenHeight - 5, 40);
				g.setColor(16777215);
				SpriteDrawer.drawText(g, messages[43], Globals.centerX, Globals.centerY, 3);
				break;
			}//end case
			default:
				break;
		}//end switch
	}//end fun

	/**
	 * The list shows one row per inventory row at y 50 + row * 25. Items with a count below 2 use
	 * colour 11184810 instead of 16777215. The detail view pages the selected item's text field 2,
	 * passing page -1 when it needs more than one page.
	 */
	public void paintItems(GameCanvas g) {
		int width = Globals.screenWidth;
		int height = Globals.screenHeight;
		int x = 0;
		int y = 0;
		int left = 0;
		int top = 0;
		int gap = 0;
		if (!detailView) {
			frames.paintLayout(g, 6, null, x, y);
			if (inventory.size() > 0) {
				int selected = inventory.selectedId();
				textBox.layout(ItemTable.text(selected, 2), width - 50, 80, false, -2);
				for (int row = 0; row < inventory.rows; row++) {
					for (int col = 0; col < inventory.columns; col++) {
						int item = inventory.itemAt(col, row);
						if (item >= 0) {
							if (inventory.countOf(item) < 2) {
								g.setColor(11184810);
								SpriteDrawer.drawText(g, ItemTable.text(item, 1), 35, 50 + row * 25, 0);
							}//end if
							else {
								g.setColor(16777215);
								SpriteDrawer.drawText(g, ItemTable.text(item, 1), 35, 50 + row * 25, 0);
							}//end if
						}//end if
						if (inventory.selectedRow() == row) {
							g.drawFrame(frames.image(), 30, Globals.screenWidth - 25 + count / 2 % 2, 51 + row * 25, 0);
							g.drawFrameFlipped(frames.image(), 30, 15 - count / 2 % 2, 51 + row * 25, 0, 2);
						}//end if
					}//end for
				}//end for
			}//end if
		}//end if
		else {
			frames.paintLayout(g, 28, null, x, y);
			textBox.layout(ItemTable.text(inventory.selectedId(), 2), Globals.screenWidth - 20, Globals.screenHeight - 50, false, 0);
			g.setColor(16777215);
			int page = 0;
			if (textBox.pageCount() > 1) {
				page = -1;
			}//end if
			textBox.paintPage(g, 10, 50, page, 50, true);
		}//end if
	}//end fun

	/**
	 * The clip keeps rows above y 50 hidden while scrolling. Task i is drawn at y i * 25 + 50 -
	 * taskScroll * 25; for example task 12 with scroll 3 lands at 275. The detail view shows field
	 * 8 of the task at taskCursor + taskScroll.
	 */
	public void paintTasks(GameCanvas g) {
		int width = Globals.screenWidth;
		int height = Globals.screenHeight;
		int x = 0;
		int y = 0;
		int left = 0;
		int top = 0;
		if (!detailView) {
			frames.paintLayout(g, 7, null, x, y);
			g.setColor(16777215);
			g.setClip(0, 50, Globals.screenWidth, Globals.screenHeight - 75);
			for (int i = 0; i < taskEntries.length; i++) {
				if (taskIds[i] != -1) {
					SpriteDrawer.drawText(g, taskEntries[i][7], Globals.centerX + 5, i * 25 + 50 - taskScroll * 25, 17);
				}//end if
			}//end for
			g.drawFrame(frames.image(), 30, Globals.screenWidth - 30 + count / 2 % 2, 50 + taskCursor * 25, 0);
			g.drawFrameFlipped(frames.image(), 30, 10 - count / 2 % 2, 50 + taskCursor * 25, 0, 2);
		}//end if
		else {
			frames.paintLayout(g, 8, null, x, y);
			textBox.layout(taskEntries[taskCursor + taskScroll][8], Globals.screenWidth - 20, Globals.screenHeight - 50, false, 0);
			int page = 0;
			if (textBox.pageCount() > 1) {
				page = -1;
			}//end if
			g.setColor(16777215);
			textBox.paintPage(g, 10, 50, page, 50, true);
		}//end if
	}//end fun

	/**
	 * Equipment rows draw frame 10 for items with a count below 2, and otherwise the frame stored
	 * in item field 4, with the name to the left.
	 */
	public void paintEquipment(GameCanvas g) {
		int width = Globals.screenWidth;
		int height = Globals.screenHeight;
		int x = 0;
		int y = 0;
		int left = 0;
		int top = 0;
		int gap = 0;
		if (!detailView) {
			frames.paintLayout(g, 9, null, x, y);
			if (inventory.size() > 0) {
				int selected = inventory.selectedId();
				textBox.layout(ItemTable.text(selected, 2), width - 50, 80, false, -2);
				for (int row = 0; row < inventory.rows; row++) {
					for (int col = 0; col < inventory.columns; col++) {
						int item = inventory.itemAt(col, row);
						if (item >= 0) {
							if (inventory.countOf(item) < 2) {
								g.setColor(11184810);
								g.drawFrame(frames.image(), 10, Globals.centerX + 50, 48 + row * 25, 17);
							}//end if
							else {
								g.setColor(16777215);
								g.drawFrame(frames.image(), ItemTable.value(item, 4), Globals.centerX + 50, 46 + row * 25, 17);
							}//end if
							SpriteDrawer.drawText(g, ItemTable.text(item, 1), Globals.centerX - 30, 48 + row * 25, 17);
						}//end if
						if (inventory.selectedRow() == row) {
							g.drawFrame(frames.image(), 30, Globals.screenWidth - 30 + count / 2 % 2, 50 + row * 25, 0);
							g.drawFrameFlipped(frames.image(), 30, 10 - count / 2 % 2, 50 + row * 25, 0, 2);
						}//end if
					}//end for
				}//end for
			}//end if
		}//end if
		else {
			frames.paintLayout(g, 24, null, x, y);
			textBox.layout(ItemTable.text(inventory.selectedId(), 2), Globals.screenWidth - 20, Globals.screenHeight - 50, false, 0);
			g.setColor(16777215);
			int page = 0;
			if (textBox.pageCount() > 1) {
				page = -1;
			}//end if
			textBox.paintPage(g, 10, 50, page, 50, true);
		}//end if
	}//end fun

	public void paintInfo(GameCanvas g) {
		int width = Globals.screenWidth;
		int height = Globals.screenHeight;
		int x = 0;
		int y = 0;
		int left = 0;
		int top = 0;
		frames.paintLayout(g, 10, null, x, y);
	}//end fun

	/**
	 * Each row shows the current value and the value after one upgrade: max HP gains the level
	 * plus 1, attack gains 5 and defense gains 1. At level 50 the same value is shown twice. The
	 * cost below follows the cursor row and uses the same formula as the upgrade keys.
	 */
	public void paintUpgrade(GameCanvas g) {
		int width = Globals.screenWidth;
		int height = Globals.screenHeight;
		int x = 0;
		int y = 0;
		int left = 0;
		int top = 0;
		frames.paintLayout(g, 11, null, x, y);
		g.drawFrame(frames.image(), 30, Globals.screenWidth - 20 + count / 2 % 2, 50 + upgradeCursor * 63, 0);
		g.drawFrameFlipped(frames.image(), 30, 10 - count / 2 % 2, 50 + upgradeCursor * 63, 0, 2);
		Particles.drawNumber(g, hudSprites[7], GameScreen4.maxHp, x + 85, y + 56, 4, 10, false);
		if (GameScreen4.hpLevel < 50) {
			Particles.drawNumber(g, hudSprites[7], GameScreen4.maxHp + GameScreen4.hpLevel + 1, x + 140, y + 56, 4, 10, false);
		}//end if
		else {
			Particles.drawNumber(g, hudSprites[7], GameScreen4.maxHp, x + 140, y + 56, 4, 10, false);
		}//end if
		Particles.drawNumber(g, hudSprites[7], GameScreen4.attack, x + 85, y + 115, 4, 10, false);
		if (GameScreen4.attackLevel < 50) {
			Particles.drawNumber(g, hudSprites[7], GameScreen4.attack + 5, x + 130, y + 115, 4, 10, false);
		}//end if
		else {
			Particles.drawNumber(g, hudSprites[7], GameScreen4.attack, x + 130, y + 115, 4, 10, false);
		}//end if
		Particles.drawNumber(g, hudSprites[7], GameScreen4.defense, x + 85, y + 174, 4, 10, false);
		if (GameScreen4.defenseLevel < 50) {
			Particles.drawNumber(g, hudSprites[7], GameScreen4.defense + 1, x + 120, y + 174, 4, 10, false);
		}//end if
		else {
			Particles.drawNumber(g, hudSprites[7], GameScreen4.defense, x + 120, y + 174, 4, 10, false);
		}//end if
		int cost = 0;
		if (upgradeCursor == 0) {
			cost = 200 + GameScreen4.hpLevel * 15;
		}//end if
		if (upgradeCursor == 1) {
			cost = 200 + GameScreen4.attackLevel * 15;
		}//end if
		if (upgradeCursor == 2) {
			cost = 200 + GameScreen4.defenseLevel * 15;
		}//end if
		Particles.drawNumber(g, hudSprites[7], cost, x + 100, y + 235, 7, 10, true);
		Particles.drawNumber(g, hudSprites[7], GameScreen4.gold, x + 100, y + 264, 7, 10, true);
		g.setColor(16755200);
		// Level bars are 104 pixels at level 50. Level 25 gives 25 * 1000 / 50 = 500, then 500 *
		// 104 / 1000 = 52 pixels; scaling by 1000 first keeps the integer division from truncating
		// to 0.
		g.fillRect(67, 88, GameScreen4.hpLevel * 1000 / 50 * 104 / 1000, 6);
		g.fillRect(67, 149, GameScreen4.attackLevel * 1000 / 50 * 104 / 1000, 6);
		g.fillRect(67, 206, GameScreen4.defenseLevel * 1000 / 50 * 104 / 1000, 6);
	}//end fun

	public void paintSkills(GameCanvas g) {
		int width = Globals.screenWidth;
		int height = Globals.screenHeight;
		int x = 0;
		int y = 0;
		int left = 0;
		int top = 0;
		int gap = 0;
		if (!detailView) {
			frames.paintLayout(g, 13, null, x, y);
			if (inventory.size() > 0) {
				int selected = inventory.selectedId();
				textBox.layout(ItemTable.text(selected, 2), width - 50, 80, false, -2);
				for (int row = 0; row < inventory.rows; row++) {
					for (int col = 0; col < inventory.columns; col++) {
						int item = inventory.itemAt(col, row);
						if (item >= 0) {
							g.setColor(16777215);
							SpriteDrawer.drawText(g, ItemTable.text(item, 1), Globals.centerX, 48 + row * 25, 17);
						}//end if
						if (inventory.selectedRow() == row) {
							g.drawFrame(frames.image(), 30, Globals.screenWidth - 30 + count / 2 % 2, 50 + row * 25, 0);
							g.drawFrameFlipped(frames.image(), 30, 10 - count / 2 % 2, 50 + row * 25, 0, 2);
						}//end if
					}//end for
				}//end for
			}//end if
		}//end if
		else {
			frames.paintLayout(g, 14, null, x, y);
			textBox.layout(ItemTable.text(inventory.selectedId(), 2), Globals.screenWidth - 20, Globals.screenHeight - 50, false, 0);
			g.setColor(16777215);
			int page = 0;
			if (textBox.pageCount() > 1) {
				page = -1;
			}//end if
			textBox.paintPage(g, 10, 50, page, 50, true);
		}//end if
	}//end fun

	/**
	 * The list view draws gold, the blinking markers and the description messages[30 + menuIndex].
	 * The description is skipped while a confirmation is shown, because the confirmation reuses
	 * textBox.
	 */
	public void paintShop(GameCanvas g) {
		int width = Globals.screenWidth;
		int height = Globals.screenHeight;
		int x = 0;
		int y = 0;
		if (shopPopup == 0) {
			frames.paintLayout(g, 32, null, x, y);
			Particles.drawNumber(g, hudSprites[7], GameScreen4.gold, x + 90, y + 10, 7, 10, true);
			g.drawFrame(frames.image(), 30, x + count / 2 % 2 + 210, y + 43 + menuIndex * 35, 0);
			g.drawFrameFlipped(frames.image(), 30, x - count / 2 % 2 + 15, y + 43 + menuIndex * 35, 0, 2);
			if (!confirmShown) {
				textBox.layout(messages[30 + menuIndex], width - 80, 80, false, 0);
			}//end if
			int page = 0;
			if (textBox.pageCount() > 1) {
				page = -1;
			}//end if
			g.setColor(16777215);
			textBox.paintPage(g, 45, 190, page, 50, true);
		}//end if
		else {
			// music is stopped once while the purchase offer is shown
			if (!first) {
				first = true;
				try {
					GameScreen.stopMusic();
				}//end try
				catch (Exception _e) {
					_e.printStackTrace();
				}//end try
			}//end if
			Billing.paintOffer(g, shopOffer, true);
		}//end if
	}//end fun

	/**
	 * Draws through GameView.graphics. When the billing dialog reaches its paid state, the state
	 * is set back to idle first, so the reward is granted on one frame only. Offers 0 to 6 grant
	 * gold, pack flags, the power unlock or a revive, and each adds purchase points.
	 */
	public static void paintPurchase(GameCanvas g) {
		GameView.graphics.setColor(0);
		GameView.graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
		GameView.graphics.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
		Billing.dialog.paint(GameView.graphics);
		if (Billing.dialog.state == Billing.dialog.paidState) {
			Billing.dialog.state = Billing.dialog.idleState;
			if (shopOffer == 0) {
				packAState = 1;
				GameScreen4.gold += 5000;
				purchasePoints += 4;
			}//end if
			else if (shopOffer == 1) {
				packBState = 1;
				GameScreen4.gold += 2000;
				purchasePoints += 2;
			}//end if
			else if (shopOffer == 2) {
				GameScreen4.gold += 8888;
				purchasePoints += 2;
			}//end if
			else if (shopOffer == 3) {
				packCState = 4;
				purchasePoints += 2;
			}//end if
			else if (shopOffer == 4) {
				powerUnlocked = 1;
				GameScreen4.power = 30;
				purchasePoints += 2;
			}//end if
			else if (shopOffer == 5) {
				Flags.reviveFlag = 1;
				textBox.reset();
				Billing.sender.reset();
				purchasePoints += 2;
			}//end if
			else if (shopOffer == 6) {
				// Offer 6 refills points only if they have dropped to 0 or below, and lifts escort
				// HP to 10 only if it is 10 or below. It always clears the fallen flag.
				if (GameScreen4.statPoints <= 0) {
					GameScreen4.statPoints = GameScreen4.maxHp;
					GameScreen4.mode = 60;
					Globals.units.setFlash(Globals.playerGroup, Globals.playerIndex, (byte) 60);
				}//end if
				if (GameScreen4.escortHp <= 10) {
					GameScreen4.escortHp = 10;
					Flags.reviveFlag = 1;
				}//end if
				Flags.fallen = false;
				textBox.reset();
				Billing.sender.reset();
				purchasePoints += 2;
			}//end if
			// The checks test equality, so the points must land on 4, 6 or 10. For example, 2 and
			// then 4 points reach 6 directly and grant item 31 without item 30.
			if (purchasePoints == 4) {
				grantItem(30);
			}//end if
			else if (purchasePoints == 6) {
				grantItem(31);
			}//end if
			else if (purchasePoints == 10) {
				grantItem(32);
			}//end if
			Flags.refreshStatus();
		}//end if
	}//end fun

	/**
	 * Page 0 wraps the cursor over four entries: resume, sound, help and quit. Page 1 toggles
	 * sound on 12; page 2 pages help on 14/0 and 15/1; page 5 returns to the title on 12 or 4. Key
	 * 13 steps back one level on each page.
	 */
	protected void handleSystemMenuKey(int _gameAction) {
		switch (subMenu) {
			case 0:
				if (_gameAction == 0) {
					// On the byte field, the pre-decrement from 0 gives -1, which wraps to 3.
					menuIndex = --menuIndex < 0 ? (byte) 3 : menuIndex;
					break;
				}//end if
				if (_gameAction == 1) {
					menuIndex = ++menuIndex > 3 ? (byte) 0 : menuIndex;
					break;
				}//end if
				if (_gameAction != Globals.keySelect && _gameAction != 4) {
					if (_gameAction == 13) {
						subMenu = 0;
						menuIndex = 0;
						state = 0;
					}//end if
					break;
				}//end if
				switch (menuIndex) {
					case 0:
						state = 0;
						break;
					case 1:
						subMenu = 1;
						break;
					case 2:
						subMenu = 2;
						textBox.reset();
						break;
					case 3:
						subMenu = 5;
						break;
					default:
						break;
				}//end switch
				break;
			case 1:
				// A sound error is printed, and the break leaves the menu on the sound page.
				try {
					if (_gameAction == 12) {
						if (GameScreen.soundOn) {
							GameScreen.soundOn = false;
							Sound.stop();
							Sound.close();
							break;
						}//end if
						GameScreen.soundOn = true;
						Sound.play(true, 50);
						break;
					}//end if
					if (_gameAction == 13) {
						subMenu = 0;
					}//end if
					break;
				} catch (Exception _e) {
					_e.printStackTrace();
					break;
				}//end try
			case 2:
				if (_gameAction != 14 && _gameAction != 0) {
					if (_gameAction != 15 && _gameAction != 1) {
						if (_gameAction == 13) {
							textBox.reset();
							subMenu = 0;
						}//end if
						break;
					}//end if
					textBox.nextPage();
					break;
				}//end if
				textBox.prevPage();
				break;
			case 5:
				if (_gameAction != 12 && _gameAction != 4) {
					if (_gameAction == 13) {
						subMenu = 0;
					}//end if
					break;
				}//end if
				engine.returnToTitle();
				break;
			default:
				break;
		}//end switch
	}//end fun

	protected void systemMenuRepeat(int _gameAction) {
	}//end fun

	protected void systemMenuRelease(int _gameAction) {
	}//end fun

	/**
	 * Loads mission _index from /mission.dat, starts it and adds item 62 + _index, e.g. item 62
	 * for mission 0. It returns true even though it does no checking.
	 */
	public boolean loadMission(int _index) {
		Dialog.load("/mission.dat", _index);
		Dialog.begin(_index);
		inventory.add(62 + _index, 1);
		return true;
	}//end fun

	/**
	 * Loads the item table and task book and pre-adds one of each item from 5 to 35 and from 64 to
	 * 124, 92 items in all. An IOException stops the remaining steps and is only printed.
	 */
	public void loadItems() {
		try {
			ItemTable.load("/goods.bin", "/goods.str", false);
			inventory = new Inventory(130, 1);
			inventory.configure(1, 10, false);
			taskBook = new TaskBook();
			taskBook.loadIndex("/tiku.bin");
			taskBook.loadText("/tiku.str");
			for (int i = 5; i < 36; i++) {
				inventory.add(i, 1);
			}//end for
			for (int i = 64; i < 125; i++) {
				inventory.add(i, 1);
			}//end for
		}//end try
		catch (IOException _e) {
			System.out.println("===================================加载题库错误" + _e);
		}//end try
	}//end fun

	/**
	 * Most hero types get HP and power bars; types 1 and 5 get an escort bar out of 10. The same
	 * call also runs the combo counter and the end-of-stage result tally, so it changes state as
	 * well as drawing.
	 */
	public void paintHud(GameCanvas g) {
		int width = Globals.screenWidth;
		int height = Globals.screenHeight;
		int boxX = (width - 170) / 2;
		int boxY = (height - 200) / 2;
		if (heroType != 1 && heroType != 5) {
			g.drawSprite(hudSprites[1], 53 + Globals.camera.offsetX(), 5 + Globals.camera.offsetY(), 0);
			g.drawSprite(hudSprites[2], 53 + Globals.camera.offsetX(), 20 + Globals.camera.offsetY(), 0);
			g.setColor(3802922);
			// The rectangle covers the missing part of a 65-pixel bar and ends at x 126. For
			// example 150 of 300 gives 500 * 65 / 1000 = 32, so a 33-pixel rectangle starts at x
			// 93. maxHp must not be 0.
			int hpBar = GameScreen4.statPoints * 1000 / GameScreen4.maxHp * 65 / 1000;
			g.fillRect(126 - (65 - hpBar) + Globals.camera.offsetX(), 7 + Globals.camera.offsetY(), 65 - hpBar, 8);
			int powerBar = GameScreen4.power * 1000 / 30 * 65 / 1000;
			g.fillRect(126 - (65 - powerBar) + Globals.camera.offsetX(), 23 + Globals.camera.offsetY(), 65 - powerBar, 8);
			// At full power (30), the icon switches between frames 72 and 118 every two frames and
			// an outline box is drawn.
			if (GameScreen4.power >= 30) {
				if (count / 2 % 2 == 0) {
					g.drawFrame(frames.image(), 72, 48 + Globals.camera.offsetX(), 33 + Globals.camera.offsetY(), 3);
				}//end if
				else {
					g.drawFrame(frames.image(), 118, 48 + Globals.camera.offsetX(), 33 + Globals.camera.offsetY(), 3);
					g.setColor(65535);
					g.drawRect(52, 19, 82, 13);
				}//end if
			}//end if
		}//end if
		else {
			g.drawSprite(hudSprites[0], 53, 5, 0);
			g.setColor(3802922);
			int escortBar = GameScreen4.escortHp * 1000 / 10 * 65 / 1000;
			g.fillRect(126 - (65 - escortBar), 7, 65 - escortBar, 8);
		}//end if
		frames.paintLayout(g, 33, null, Globals.screenWidth - 35 + Globals.camera.offsetX(), 5 + Globals.camera.offsetY());
		g.drawFrame(frames.image(), 163, Globals.screenWidth - 30 + Globals.camera.offsetX(), 10 + Globals.camera.offsetY(), 0);
		Particles.drawNumber(g, hudSprites[10], potions, Globals.screenWidth - 20 + Globals.camera.offsetX(), 7 + Globals.camera.offsetY(), 2, 10, false);
		// comboTimer falls once per paint while the combo is shown. The phases shift the two
		// sprites by a few pixels: phase 0 for two frames, then phases 1 and 2, then phase 3 stays
		// put. When the timer reaches 0, the best combo is kept and the counters reset.
		if (GameScreen4.comboTimer > 0) {
			GameScreen4.comboTimer--;
			Particles.drawNumber(g, hudSprites[5], GameScreen4.comboCount, 120, 80, 2, 10, true);
			g.drawSprite(hudSprites[8], comboGlowX, 70, 0);
			g.drawSprite(hudSprites[6], comboTextX, 70, 0);
			// shake the combo label for a few frames
			if (comboPhase == 0) {
				comboGlowX = 178;
				comboTextX = 167;
				if (comboStep < 1) {
					comboStep++;
				}//end if
				else {
					comboPhase = 1;
				}//end if
			}//end if
			else if (comboPhase == 1) {
				comboGlowX = 175;
				comboTextX = 170;
				if (comboStep < 2) {
					comboStep++;
				}//end if
				else {
					comboPhase = 2;
				}//end if
			}//end if
			else if (comboPhase == 2) {
				comboGlowX = 178;
				comboTextX = 167;
				if (comboStep < 3) {
					comboStep++;
				}//end if
				else {
					comboPhase = 3;
				}//end if
			}//end if
			else if (comboPhase == 3) {
				comboGlowX = 175;
				comboTextX = 170;
			}//end if
		}//end if
		else {
			if (GameScreen4.comboCount >= GameScreen4.bestCombo) {
				GameScreen4.bestCombo = GameScreen4.comboCount;
			}//end if
			GameScreen4.comboCount = 0;
			comboPhase = 0;
			comboStep = 0;
		}//end if
		// The shown values count up by one per frame toward HP, best combo and kills. When all
		// three arrive, stage 4 picks the first gradeTable row whose HP percentage, combo and kill
		// thresholds are all met, e.g. 80 percent of 300 is 240. No match gives rating 4.
		if (GameScreen4.showResult) {
			int x = 0;
			int y = 0;
			frames.paintLayout(g, 21, null, x, y);
			Particles.drawNumber(g, hudSprites[7], GameScreen4.shownHp, x + 170, y + 58, 4, 10, false);
			Particles.drawNumber(g, hudSprites[7], GameScreen4.shownCombo, x + 170, y + 85, 4, 10, false);
			Particles.drawNumber(g, hudSprites[7], GameScreen4.shownKills, x + 170, y + 115, 4, 10, false);
			if (GameScreen4.shownHp < GameScreen4.statPoints) {
				GameScreen4.shownHp++;
			}//end if
			if (GameScreen4.shownCombo < GameScreen4.bestCombo) {
				GameScreen4.shownCombo++;
			}//end if
			if (GameScreen4.shownKills < GameScreen4.kills) {
				GameScreen4.shownKills++;
			}//end if
			if (GameScreen4.resultStage != 4 && GameScreen4.resultStage != 5 && GameScreen4.shownHp >= GameScreen4.statPoints
					&& GameScreen4.shownCombo >= GameScreen4.bestCombo && GameScreen4.shownKills >= GameScreen4.kills) {
				GameScreen4.resultStage = 4;
			}//end if
			if (GameScreen4.resultStage == 5) {
				Billing.paintRating(g);
			}//end if
			if (GameScreen4.resultStage == 4) {
				if (GameScreen4.shownHp >= GameScreen4.maxHp * GameScreen4.gradeTable[0][0] / 100 && GameScreen4.shownCombo >= GameScreen4.gradeTable[0][1] && GameScreen4.shownKills >= GameScreen4.gradeTable[0][2]) {
					g.drawFrame(frames.image(), 107, x + 100, y + 200, 0);
					rating = 0;
				}//end if
				else if (GameScreen4.shownHp >= GameScreen4.maxHp * GameScreen4.gradeTable[1][0] / 100 && GameScreen4.shownCombo >= GameScreen4.gradeTable[1][1] && GameScreen4.shownKills >= GameScreen4.gradeTable[1][2]) {
					g.drawFrame(frames.image(), 108, x + 100, y + 200, 0);
					rating = 1;
				}//end if
				else if (GameScreen4.shownHp >= GameScreen4.maxHp * GameScreen4.gradeTable[2][0] / 100 && GameScreen4.shownCombo >= GameScreen4.gradeTable[2][1] && GameScreen4.shownKills >= GameScreen4.gradeTable[2][2]) {
					g.drawFrame(frames.image(), 109, x + 100, y + 200, 0);
					rating = 2;
				}//end if
				else if (GameScreen4.shownHp >= GameScreen4.maxHp * GameScreen4.gradeTable[3][0] / 100 && GameScreen4.shownCombo >= GameScreen4.gradeTable[3][1] && GameScreen4.shownKills >= GameScreen4.gradeTable[3][2]) {
					g.drawFrame(frames.image(), 110, x + 100, y + 200, 0);
					rating = 3;
				}//end if
				else {
					g.drawFrame(frames.image(), 111, x + 100, y + 200, 0);
					rating = 4;
				}//end if
			}//end if
			if (GameScreen4.resultStage != 5) {
				g.drawFrame(frames.image(), 12, 14, height - 10, 3);
			}//end if
		}//end if
	}//end fun

	/**
	 * Builds a notice from messages[13] and the item name, adding messages[14] when item field 0
	 * is 1. It adds the item to the inventory and, on maps 11 and 25 during missions 26, 27 and
	 * 43, queues the dialog script tied to that item for paintWorld.
	 */
	static void grantItem(int _id) {
		int prefixLength = messages[13].length;
		int nameLength = ItemTable.text(_id, 1).length;
		int suffixLength = messages[14].length;
		short[] text;
		if (ItemTable.value(_id, 0) == 1) {
			text = new short[prefixLength + nameLength + suffixLength];
			for (int i = 0; i < prefixLength; i++) {
				text[i] = messages[13][i];
			}//end for
			for (int i = 0; i < nameLength; i++) {
				text[i + prefixLength] = ItemTable.text(_id, 1)[i];
			}//end for
			for (int i = 0; i < suffixLength; i++) {
				text[i + prefixLength + nameLength] = messages[14][i];
			}//end for
			// Items whose field 0 is 1 add 5 achievement points.
			achievementPoints += 5;
		}//end if
		else {
			text = new short[prefixLength + nameLength];
			for (int i = 0; i < prefixLength; i++) {
				text[i] = messages[13][i];
			}//end for
			for (int i = 0; i < nameLength; i++) {
				text[i + prefixLength] = ItemTable.text(_id, 1)[i];
			}//end for
		}//end if
		// Items whose field 0 is above 1 raise achievementLevel, and levels 1, 2 and 3 each grant
		// one more item through this same method.
		if (ItemTable.value(_id, 0) > 1) {
			achievementLevel++;
			if (achievementLevel == 1) {
				grantItem(12);
			}//end if
			else if (achievementLevel == 2) {
				grantItem(13);
			}//end if
			else if (achievementLevel == 3) {
				grantItem(14);
			}//end if
		}//end if
		// No notice is shown for items whose field 0 is 3 or for ids 30 to 35.
		if (ItemTable.value(_id, 0) != 3 && _id != 30 && _id != 31 && _id != 32 && _id != 33 && _id != 34 && _id != 35) {
			flags.showMessage(text, 0);
		}//end if
		inventory.add(_id, 1);
		System.out.println("确认" + inventory.size());
		int mission = 0;
		for (int i = 0; i < Dialog.count(); i++) {
			mission = Dialog.idAt(i);
		}//end for
		if ((mission == 26 || mission == 27 || mission == 43) && (Globals.map.id() == 11 || Globals.map.id() == 25)) {
			int entry = Dialog.findByItem(_id);
			if (entry >= 0) {
				pendingScript = Dialog.scriptAt(entry);
				pendingScriptFile = Dialog.scriptFileAt(entry);
				Dialog.setStep(0);
			}//end if
		}//end if
	}//end fun

	/**
	 * Draws the slot game over the field when active. Mode 0 shows two rows of three symbols, the
	 * player's on top; mode 1 shows one row. Phase 0 shows a prompt, phase 1 a blinking cursor
	 * cell that moves every frame, and phase 2 the result after resultDelay frames.
	 */
	public void paintSlotMachine(GameCanvas g) {
		if (!slotActive) {
			return;
		}//end if
		switch (slotMode) {
			case 0: {
				frames.paintLayout(g, 25, null, 0, 0);
				for (int i = 0; i < 6; i++) {
					if (slotSymbols[i] != 0) {
						if (i < 3) {
							g.drawFrame(frames.image(), slotSymbols[i], 73 + i * 32, 95, 0);
						}//end if
						else {
							g.drawFrame(frames.image(), slotSymbols[i], 73 + (i - 3) * 32, 140, 0);
						}//end if
					}//end if
				}//end for
				Particles.drawNumber(g, hudSprites[7], GameScreen4.gold, 100, 268, 7, 10, true);
				if (slotPhase == 0) {
					textBox.layout(messages[15], Globals.screenWidth - 10, 90, true, -2);
					frames.paintLayout(g, 26, null, 0, Globals.centerY - 55);
					g.setColor(16777215);
					textBox.paint(g, 5, Globals.centerY - 30);
					break;
				}//end if
				if (slotPhase == 1) {
					int blink = 16777215;
					int period = 3;
					// The cursor outline cycles through three colours, changing every two frames.
					if (count / 2 % period == 0) {
						blink = 16385302;
					}//end if
					else if (count / 2 % period == 1) {
						blink = 16777215;
					}//end if
					else if (count / 2 % period == 2) {
						blink = 376314;
					}//end if
					g.setColor(blink);
					g.drawRect(slotCells[slotCursor][0] - 1, slotCells[slotCursor][1], 29, 38);
					// In mode 0 the cursor steps back two cells per frame. From 0 it jumps to 15,
					// then 13, 11 and down to 1, then back to 15, so only odd-numbered cells can
					// be picked.
					if (slotCursor > 1) {
						slotCursor -= 2;
						break;
					}//end if
					slotCursor = 15;
					break;
				}//end if
				// Called every frame during the result, so resultKind is kept current. Outcome 0
				// shows messages[19], a player win messages[16] or [17] depending on the hand, and
				// a loss messages[18].
				int outcome = compareSlots();
				if (resultDelay <= 0) {
					Particles.drawPanel(g, 8199194, 0, Globals.centerY - 30, Globals.screenWidth, 50, Assets.images[6], Assets.images[5]);
					if (outcome == 0) {
						textBox.layout(messages[19], Globals.screenWidth - 10, 90, true, -2);
					}//end if
					else if (outcome == 1) {
						if (resultKind == 1) {
							textBox.layout(messages[16], Globals.screenWidth - 10, 90, true, -2);
						}//end if
						else {
							textBox.layout(messages[17], Globals.screenWidth - 10, 90, true, -2);
						}//end if
					}//end if
					else {
						textBox.layout(messages[18], Globals.screenWidth - 10, 90, true, -2);
					}//end if
					g.setColor(16777215);
					textBox.paint(g, 80, Globals.centerY - 20);
					g.drawFrame(frames.image(), 12, Globals.centerX - 100, Globals.centerY + 10, 3);
					g.drawFrame(frames.image(), 13, Globals.centerX + 100, Globals.centerY + 10, 3);
					break;
				}//end if
				resultDelay--;
				break;
			}//end case
			case 1: {
				frames.paintLayout(g, 27, null, 0, 0);
				Particles.drawNumber(g, hudSprites[7], GameScreen4.gold, 100, 268, 7, 10, true);
				for (int i = 0; i < 6; i++) {
					if (slotSymbols[i] != 0) {
						g.drawFrame(frames.image(), slotSymbols[i], 74 + i * 32, 119, 0);
					}//end if
				}//end for
				if (slotPhase == 0) {
					textBox.layout(messages[20], Globals.screenWidth - 10, 90, true, -2);
					frames.paintLayout(g, 26, null, 0, Globals.centerY - 55);
					g.setColor(16777215);
					textBox.paint(g, 5, Globals.centerY - 30);
					break;
				}//end if
				if (slotPhase == 1) {
					int blink = 16777215;
					int period = 3;
					if (count / 2 % period == 0) {
						blink = 16385302;
					}//end if
					else if (count / 2 % period == 1) {
						blink = 16777215;
					}//end if
					else if (count / 2 % period == 2) {
						blink = 376314;
					}//end if
					g.setColor(blink);
					g.drawRect(slotCells[slotCursor][0] - 1, slotCells[slotCursor][1], 29, 38);
					if (slotCursor > 0) {
						// count % 1 is 0 for every int, so the cursor steps back one cell on every
						// frame and visits all 16 cells.
						if (count % 1 == 0) {
							slotCursor--;
						}//end if
						break;
					}//end if
					if (count % 1 == 0) {
						slotCursor = 15;
					}//end if
					break;
				}//end if
				compareSlots();
				if (resultDelay <= 0) {
					Particles.drawPanel(g, 8199194, 0, Globals.centerY - 30, Globals.screenWidth, 50, Assets.images[6], Assets.images[5]);
					// Mode 1 has no opponent, so the message depends only on the player's hand
					// through resultKind.
					if (resultKind == 1) {
						textBox.layout(messages[21], Globals.screenWidth - 10, 90, true, -2);
					}//end if
					else if (resultKind == 0) {
						textBox.layout(messages[22], Globals.screenWidth - 10, 90, true, -2);
					}//end if
					else {
						textBox.layout(messages[23], Globals.screenWidth - 10, 90, true, -2);
					}//end if
					g.setColor(16777215);
					textBox.paint(g, 80, Globals.centerY - 20);
					g.drawFrame(frames.image(), 12, Globals.centerX - 100, Globals.centerY + 10, 3);
					g.drawFrame(frames.image(), 13, Globals.centerX + 100, Globals.centerY + 10, 3);
					break;
				}//end if
				resultDelay--;
				break;
			}//end case
			default:
				break;
		}//end switch
	}//end fun

	/**
	 * In phase 0, cancel closes the game and adds 200 gold back, and select starts picking. In
	 * phase 1, each select, 18 or 4 records the symbol under the cursor. Once the result delay is
	 * over in phase 2, the game closes if gold is below 200 or on cancel; any other key starts a
	 * new round in phase 1.
	 */
	public void handleSlotKey(int _gameAction) {
		switch (slotMode) {
			case 0:
				if (slotPhase == 0) {
					if (_gameAction == Globals.keyCancel) {
						resetSlot(0);
						slotActive = false;
						GameScreen4.gold += 200;
						break;
					}//end if
					if (_gameAction == Globals.keySelect) {
						slotPhase = 1;
					}//end if
					break;
				}//end if
				if (slotPhase == 1) {
					if (slotPicks < 3 && (_gameAction == 18 || _gameAction == Globals.keySelect || _gameAction == 4)) {
						slotSymbols[slotPicks] = slotCells[slotCursor][2];
						slotPicks++;
					}//end if
					// After the third pick, the opponent's three symbols fill slots 3 to 5 through
					// the same slotPicks index. A win adds 500 gold and counts toward item 17 on
					// the tenth win; a loss takes 200 gold; a draw changes nothing.
					if (slotPicks >= 3) {
						// the opponent's three symbols are drawn at random
						for (int i = 0; i < 3; i++) {
							slotSymbols[slotPicks] = Particles.random(130, 138);
							slotPicks++;
						}//end for
						int outcome = compareSlots();
						if (outcome != 0) {
							if (outcome == 1) {
								GameScreen4.gold += 500;
								slotWins++;
								slotWinTotal++;
								if (slotWins == 10) {
									inventory.add(17, 1);
								}//end if
							}//end if
							else {
								GameScreen4.gold -= 200;
							}//end if
						}//end if
						slotPhase = 2;
						textBox.reset();
						resultDelay = 30;
					}//end if
					break;
				}//end if
				if (resultDelay <= 0) {
					if (GameScreen4.gold < 200) {
						resetSlot(0);
						slotActive = false;
						break;
					}//end if
					if (_gameAction == Globals.keyCancel) {
						resetSlot(0);
						slotActive = false;
						break;
					}//end if
					// Setting slotPhase to 0 and then 1 skips the prompt; in mode 0 the next round
					// costs 200 gold at once.
					slotPhase = 0;
					slotCursor = 0;
					slotPicks = 0;
					resultDelay = 0;
					resultKind = 0;
					slotSymbols[0] = 0;
					slotSymbols[1] = 0;
					slotSymbols[2] = 0;
					slotSymbols[3] = 0;
					slotSymbols[4] = 0;
					slotSymbols[5] = 0;
					slotPhase = 1;
					GameScreen4.gold -= 200;
				}//end if
				break;
			case 1:
				if (slotPhase == 0) {
					if (_gameAction == Globals.keyCancel) {
						resetSlot(0);
						slotActive = false;
						GameScreen4.gold += 200;
						break;
					}//end if
					if (_gameAction == Globals.keySelect) {
						slotPhase = 1;
					}//end if
					break;
				}//end if
				if (slotPhase == 1) {
					if (slotPicks < 3 && (_gameAction == 18 || _gameAction == Globals.keySelect || _gameAction == 4)) {
						slotSymbols[slotPicks] = slotCells[slotCursor][2];
						slotPicks++;
					}//end if
					if (slotPicks >= 3) {
						slotPhase = 2;
						textBox.reset();
						resultDelay = 30;
					}//end if
					break;
				}//end if
				if (resultDelay <= 0) {
					if (GameScreen4.gold < 200) {
						resetSlot(0);
						slotActive = false;
						break;
					}//end if
					if (_gameAction == Globals.keyCancel) {
						resetSlot(0);
						slotActive = false;
						break;
					}//end if
					slotPhase = 0;
					slotCursor = 0;
					slotPicks = 0;
					resultDelay = 0;
					resultKind = 0;
					slotSymbols[0] = 0;
					slotSymbols[1] = 0;
					slotSymbols[2] = 0;
					slotSymbols[3] = 0;
					slotSymbols[4] = 0;
					slotSymbols[5] = 0;
					slotPhase = 1;
				}//end if
				break;
			default:
				break;
		}//end switch
	}//end fun

	/**
	 * Returns the slot game to its prompt with empty symbols in the given mode. It does not change
	 * slotActive.
	 */
	public static void resetSlot(int _mode) {
		slotMode = _mode;
		slotPhase = 0;
		slotCursor = 0;
		slotPicks = 0;
		resultDelay = 0;
		slotSymbols[0] = 0;
		slotSymbols[1] = 0;
		slotSymbols[2] = 0;
		slotSymbols[3] = 0;
		slotSymbols[4] = 0;
		slotSymbols[5] = 0;
		resultKind = 0;
	}//end fun

	/** Ranks both hands (three of a kind, a pair, all different); 1 means the player wins, 2 the opponent, 0 a draw. */
	public int compareSlots() {
		int playerHand = 0;
		int dealerHand = 0;
		int playerRank;
		// Examples: player 130, 130, 131 is a pair (rank 2, resultKind 0); opponent 132, 133, 134
		// is all different (rank 1); so the result is 1, a player win.
		if (slotSymbols[0] == slotSymbols[1] && slotSymbols[0] == slotSymbols[2]) {
			playerRank = 3;
			resultKind = 1;
		}//end if
		else if (slotSymbols[0] != slotSymbols[1] && slotSymbols[0] != slotSymbols[2] && slotSymbols[1] != slotSymbols[2]) {
			playerRank = 1;
			resultKind = 2;
		}//end if
		else {
			playerRank = 2;
			resultKind = 0;
		}//end if
		int dealerRank;
		// In mode 1, slots 3 to 5 stay 0, which ranks as three of a kind; that mode reads only
		// resultKind.
		if (slotSymbols[3] == slotSymbols[4] && slotSymbols[3] == slotSymbols[5]) {
			dealerRank = 3;
		}//end if
		else if (slotSymbols[3] != slotSymbols[4] && slotSymbols[3] != slotSymbols[5] && slotSymbols[4] != slotSymbols[5]) {
			dealerRank = 1;
		}//end if
		else {
			dealerRank = 2;
		}//end if
		if (dealerRank > playerRank) {
			return 2;
		}//end if
		if (dealerRank < playerRank) {
			return 1;
		}//end if
		return 0;
	}//end fun

	/**
	 * Ignores an id already stored and otherwise writes it at index taskCount. Slots fill in
	 * order, which paintTasks relies on. A 31st distinct id throws ArrayIndexOutOfBoundsException.
	 */
	public void addTask(int _id) {
		for (int i = 0; i < taskIds.length; i++) {
			if (taskIds[i] == _id) {
				return;
			}//end if
		}//end for
		taskIds[taskCount] = _id;
		taskCount++;
	}//end fun

	/**
	 * Resets the cursor and scroll, then copies fields 0 to 8 of every stored task id from the
	 * task book. Empty slots keep whatever they held before.
	 */
	public void loadTaskEntries() {
		taskCursor = 0;
		taskScroll = 0;
		detailView = false;
		for (int i = 0; i < taskIds.length; i++) {
			if (taskIds[i] > -1) {
				for (int field = 0; field < 9; field++) {
					taskEntries[i][field] = taskBook.field(taskIds[i], field);
				}//end for
			}//end if
		}//end for
	}//end fun

	/**
	 * Zeroes the run counters and gold. resetGame calls it before any saved game is loaded.
	 */
	public void resetStats() {
		stageScore = 0;
		stageBonus = 0;
		achievementLevel = 0;
		GameScreen4.gold = 0;
		battleCount = 0;
		rescueCount = 0;
		captureCount = 0;
		slotWins = 0;
		questCount = 0;
		tradeCount = 0;
		giftCount = 0;
		slotWinTotal = 0;
		eventCount = 0;
		achievementPoints = 0;
	}//end fun

	/**
	 * With value 0, sets tiles to 0 along four diagonals, for i from 0 to 8 starting at (14,9),
	 * (14,9), (6,19) and (22,19), plus column 14 from 9 to 26 and row 18 from 6 to 22. With value
	 * 1, only the four diagonals are set to 1; any other value does nothing.
	 */
	static void setGate(int _open) {
		if (_open == 0) {
			for (int i = 0; i < 9; i++) {
				Globals.camera.setTile(14 - i, 9 + i, (byte) 0);
				Globals.camera.setTile(14 + i, 9 + i, (byte) 0);
				Globals.camera.setTile(6 + i, 19 + i, (byte) 0);
				Globals.camera.setTile(22 - i, 19 + i, (byte) 0);
				Globals.camera.setTile(14, 9 + i, (byte) 0);
				Globals.camera.setTile(14, 18 + i, (byte) 0);
				Globals.camera.setTile(6 + i, 18, (byte) 0);
				Globals.camera.setTile(22 - i, 18, (byte) 0);
			}//end for
		}//end if
		else if (_open == 1) {
			for (int i = 0; i < 9; i++) {
				Globals.camera.setTile(14 - i, 9 + i, (byte) 1);
				Globals.camera.setTile(14 + i, 9 + i, (byte) 1);
				Globals.camera.setTile(6 + i, 19 + i, (byte) 1);
				Globals.camera.setTile(22 - i, 19 + i, (byte) 1);
			}//end for
		}//end if
	}//end fun

	/**
	 * Guide lines are drawn only in path mode 1, each line three times at one-pixel offsets for
	 * thickness. With showAllPaths, a vertical and a horizontal cross are added. Palette step 4
	 * sets no colour, so the lines keep the colour g already has.
	 */
	public void paintGuideLines(GameCanvas g) {
		if (count / 4 % 2 == 0) {
			color++;
		}//end if
		if (color > 4) {
			color = 0;
		}//end if
		if (color == 0) {
			g.setColor(16777215);
		}//end if
		else if (color == 1) {
			g.setColorRgb(255, 0, 0);
		}//end if
		else if (color == 2) {
			g.setColorRgb(0, 255, 0);
		}//end if
		else if (color == 3) {
			g.setColorRgb(0, 0, 255);
		}//end if
		if (!UnitController.showAllPaths) {
			if (UnitController.pathMode == 1) {
				for (int i = 0; i < 3; i++) {
					g.drawLine(Coords.scaleX(97 + i), Coords.scaleY(292), Coords.scaleX(225 + i), Coords.scaleY(164));
					g.drawLine(Coords.scaleX(101 + i), Coords.scaleY(304), Coords.scaleX(229 + i), Coords.scaleY(432));
					g.drawLine(Coords.scaleX(236 + i), Coords.scaleY(164), Coords.scaleX(364 + i), Coords.scaleY(292));
					g.drawLine(Coords.scaleX(237 + i), Coords.scaleY(433), Coords.scaleX(367 + i), Coords.scaleY(303));
				}//end for
			}//end if
		}//end if
		else if (UnitController.pathMode == 1) {
			for (int i = 0; i < 3; i++) {
				g.drawLine(Coords.scaleX(97 + i), Coords.scaleY(292), Coords.scaleX(225 + i), Coords.scaleY(164));
				g.drawLine(Coords.scaleX(101 + i), Coords.scaleY(304), Coords.scaleX(229 + i), Coords.scaleY(432));
				g.drawLine(Coords.scaleX(236 + i), Coords.scaleY(164), Coords.scaleX(364 + i), Coords.scaleY(292));
				g.drawLine(Coords.scaleX(237 + i), Coords.scaleY(433), Coords.scaleX(367 + i), Coords.scaleY(303));
				g.drawLine(Coords.scaleX(227 + i), Coords.scaleY(160), Coords.scaleX(227 + i), Coords.scaleY(288));
				g.drawLine(Coords.scaleX(227 + i), Coords.scaleY(288), Coords.scaleX(227 + i), Coords.scaleY(432));
				g.drawLine(Coords.scaleX(96), Coords.scaleY(288 + i), Coords.scaleX(222), Coords.scaleY(288 + i));
				g.drawLine(Coords.scaleX(222), Coords.scaleY(288 + i), Coords.scaleX(368), Coords.scaleY(288 + i));
			}//end for
		}//end if
	}//end fun

	/**
	 * Pauses the engine, opens the billing dialog for the current offer and records the current
	 * view so closePurchase can return to it.
	 */
	public void openPurchase() {
		System.out.println("1111111111");
		engine.pauseForPurchase();
		Billing.dialog.open(shopOffer, 0);
		Billing.returnScreen = state;
	}//end fun

	/**
	 * Resumes the engine and restores the recorded view with the offer still shown; callers that
	 * want the shop list call clearShopPopup afterwards.
	 */
	public static void closePurchase() {
		engine.resumeFromPurchase();
		state = Billing.returnScreen;
		shopPopup = 1;
	}//end fun

	public static void clearShopPopup() {
		shopOffer = 0;
		shopPopup = 0;
	}//end fun

	public void showConfirm() {
		confirmShown = true;
		textBox.reset();
	}//end fun

	public void hideConfirm() {
		confirmShown = false;
		Billing.sender.reset();
		textBox.reset();
	}//end fun

	/**
	 * Key 12 dismisses the confirmation and shows offer 2, moving from the upgrade view to the
	 * shop first. Key 13 only dismisses it. Other keys are ignored while it is shown.
	 */
	public void handleConfirmKey(int _gameAction) {
		if (_gameAction == 12) {
			Billing.sender.reset();
			textBox.reset();
			if (state == 6) {
				state = 8;
			}//end if
			shopOffer = 2;
			shopPopup = 1;
			confirmShown = false;
		}//end if
		else if (_gameAction == 13) {
			hideConfirm();
		}//end if
	}//end fun
}//end class
