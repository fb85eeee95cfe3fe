/*
 * Runs the in-game part of the program. One state byte picks which screen is live: the map with
 * its HUD and reel mini-game, a pause menu, several item and text lists, an upgrade shop, a store,
 * a payment page or one of two offer pages. startGame must run before the key, tick, mission and
 * render methods, because they use the objects it creates, and stopGame sets those references to
 * null again. Most fields are static and public or package-visible, and this class writes directly
 * into PlayerState, CellLogic, ScriptRunner and the payment page, so changing screen is a write to
 * state plus the fields that screen reads. Paid offers are settled inside render once the payment
 * page reports completion, and exact progress totals unlock fixed rewards.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import app.game.io.Painter;
import app.game.io.SpriteSheet;
import app.game.io.TextRenderer;
import app.game.world.GameData;
import app.game.world.SceneLoader;
import app.game.world.TileMap;
import app.bag.ItemBag;
import app.bag.TableLoader;
import app.bag.Tables;
import app.task.TaskManager;
import app.zenbeno.frame.SeuiFrames;

/**
 * The static fields outlive any one instance and are set field by field in startGame and stopGame
 * rather than by creating a new object, so a static field keeps its value from one game to the
 * next unless one of those methods assigns it.
 */
public final class Game {

    /**
     * Advanced by the map render on every frame where frameCounter / 4 is even, which is four
     * frames out of each eight, and wrapped to 0 once it passes 4. Example: frames 0 to 3 take it
     * from 0 to 4, it holds at 4 through frame 7, and frame 8 takes it to 5, which wraps to 0 in
     * the same frame.
     */
    private int flashPhase = 0;

    /**
     * Created per game in startGame with this instance; the static reference lets static helpers
     * such as applyGoods and the store show scroll text through it.
     */
    public static ScriptRunner scriptRunner;
    /**
     * Question bank read by loadDataFiles; opening the collected list fills the cached text rows
     * of each collected id from it.
     */
    public static TableLoader questionBank;
    /**
     * Created and started in startGame. Map keys other than the two menu keys are forwarded to it,
     * and it draws the player between actor layers 5 and 3.
     */
    public static PlayerState playerState;
    /**
     * Created in loadDataFiles before anything adds items. The list screens filter and page it,
     * and the rewards, the mission loader and the reel game add items to it.
     */
    public static ItemBag itemBag;
    /**
     * Passed into startGame and kept for the cell arrays, reloadGame on a scene change and
     * returnToMenu from the pause menu.
     */
    public static GameStateManager gameController;
    /**
     * Loaded from ui.dat and /da/ui.bin in startGame. Its image supplies every frame number drawn
     * here with drawFrame or drawTile, and drawGroup draws whole screen layouts by group number.
     */
    public SeuiFrames uiRenderer;

    /**
     * Shared paging text box. Screens call reset before showing new text so the page position of
     * earlier text does not carry over; the help page and the detail pages step through it with
     * nextPage and prevPage.
     */
    static TextRenderer textDrawer = new TextRenderer();

    /**
     * Screen selector read by every key handler, tick, checkMission and render: 0 the map, 1 the
     * pause menu, 2, 3, 4 and 7 list screens, 5 a fixed panel, 6 the upgrade shop, 8 the store, 9
     * the payment page, 10 and 11 offer pages. Only state 0 updates the map and checks for scene
     * changes.
     */
    static byte state = 0;

    /**
     * Set by startGame and cleared by the first loadLevel after it. That first load uses
     * GameConfig.sceneId when no spawn is queued; later loads use the scene's port instead.
     */
    private boolean firstLoad = false;

    /**
     * Shared cursor. The pause list wraps it over 0 to 3 and the store list over 0 to 4. Leaving
     * the pause menu with back resets it to 0, but opening the store from the map does not, so the
     * store opens on whatever row it holds.
     */
    private byte menuIndex = 0;
    /**
     * Pause menu page: 0 the list, 1 the music toggle, 2 the help text, 5 the quit confirmation.
     */
    private byte subState = 0;

    /**
     * Incremented once at the end of every render, whatever the state. Blinks and cursor bobs
     * divide it; for example frameCounter / 2 % 2 flips every two frames.
     */
    public static int frameCounter = 0;

    /**
     * When true, map keys still reach the script but go no further, and held keys are ignored
     * entirely.
     */
    public static boolean paused = false;

    /**
     * Rows of text codes picked by fixed index here: 1 to 12 idle hints, 13 and 14 the goods
     * notice prefix and suffix, 15 to 23 reel texts, 30 to 34 store descriptions by row, 34, 35,
     * 37 and 38 store notices, 41 and 42 the offer pages and 43 the quit question.
     */
    public static short[][] messageTable;
    public static short[][] missionTexts;

    /**
     * Set by loadLevel from the player index and passed to the actor it adds. Types 1 and 5 switch
     * the HUD to a single energy bar, and type 3 also prints HP as a number.
     */
    public int heroType;

    /**
     * Filled by position from imageFileNames; render picks entries by index, for example 7 for
     * shop, gold and result digits, 10 for the small counters and 11 for the image drawn at y 290
     * on the map.
     */
    private SpriteSheet[] images;
    private String[] imageFileNames = {
            "luoji", "hp", "mp", "baozheng", "gongsuce", "number_4",
            "zhan", "number_2", "zhan2", "ye", "number5", "xcd"};

    /**
     * X positions of the two combo images. loadLevel sets them, and the combo stages in render
     * move them a few pixels back and forth to shake.
     */
    private int comboFrontX, comboBackX;

    /**
     * Progress of the combo shake: the stage picks the positions and the timer counts frames
     * across stages. Both return to 0 when the combo display expires.
     */
    public static int effectStage, effectTimer;

    /**
     * Counted by loadLevel from unflagged layer-1 actors of types 76 and 89 in the listed scenes.
     * While it is not 0, checkMission changes scene only if a spawn is queued.
     */
    public static int enemyCount = 0;

    /**
     * Frames without key input on the map. Presses and releases that reach the end of their
     * handler set it to 0; render counts it up while no script runs and shows a hint once it
     * passes 500.
     */
    private static int idleFrames;

    /**
     * Destination for the next loadLevel, -1 meaning none. checkMission fills it together with the
     * x and y below, and loadLevel consumes it and sets it back to -1.
     */
    static byte spawnScene;
    static int spawnPosX;
    static int spawnPosY;
    static byte unusedByteT;
    static byte unusedByteU;
    static byte stateFlag = 0;

    /**
     * While true, map-state key presses go only to the reel game, releases and holds are dropped,
     * and render draws the reel overlay on top.
     */
    static boolean reelsActive = false;
    /**
     * 0 plays three picks against three random reels for gold; 1 plays three picks alone with no
     * gold outcome.
     */
    private static int reelMode;
    /**
     * 0 the intro panel, 1 picking, 2 the result. In the result phase keys are accepted only after
     * spinTimer has run out.
     */
    private static int reelPhase;
    /**
     * Index into reelPositions. render moves it every frame during picking, and a confirm takes
     * the symbol frame of wherever it is at that moment.
     */
    private static int selectedSlot;
    /**
     * Symbol frames: 0 to 2 are the player's picks, 3 to 5 the opponent's, and 0 means empty and
     * is not drawn.
     */
    private static int[] reelValues = {0, 0, 0, 0, 0, 0};
    /**
     * Reels filled so far. 3 ends the player's picks; in mode 0 the same key press adds the
     * opponent's three, taking it to 6.
     */
    private static int reelsFilled;
    /**
     * Frames left before the result panel; set to 30 when the picks finish and counted down by
     * render once per frame.
     */
    private static int spinTimer;
    /**
     * Set by judgeReels from the player's reels: 1 when all three are alike, 2 when all differ, 0
     * when exactly two match. The result text depends on it.
     */
    private static int playerPattern;

    // x, y and symbol frame of each slot on the reel border
    private static int[][] reelPositions = {
            {33, 25, 130}, {33, 70, 132}, {33, 115, 133}, {33, 160, 130},
            {33, 205, 131}, {70, 205, 135}, {107, 205, 136}, {144, 205, 137},
            {181, 205, 134}, {181, 160, 133}, {181, 115, 132}, {181, 70, 135},
            {181, 25, 137}, {144, 25, 136}, {107, 25, 134}, {70, 25, 131}
    };

    /**
     * Script name queued by applyGoods and started by render once no script is running;
     * pendingScriptEntry is the entry run in it. Both are cleared after starting, so each queued
     * script runs once.
     */
    private static String pendingScript;
    private static String pendingScriptEntry;

    static boolean isBusy = false;
    /**
     * Whether a list screen shows its detail page. Each screen clears it on entry, and while it is
     * set the up and down keys return early.
     */
    private static boolean subviewOpen = false;

    /**
     * Thirty slots of collected question ids, -1 meaning empty. addCollected fills them in order,
     * so slots 0 to collectedCount - 1 are the used ones.
     */
    static int[] collectedIds;
    /**
     * Cached question bank rows for each collected slot, refilled when the list is opened. Row 7
     * is the list line and row 8 the detail text.
     */
    private static short[][][] collectedTexts;
    /**
     * Visible row of the list cursor, 0 to 9. Together with scrollOffset it selects slot cursorRow
     * + scrollOffset.
     */
    private static int cursorRow;
    static int collectedCount;
    private static int scrollOffset;

    /**
     * Ten ids, each set to -1 in startGame.
     */
    static int[] slotIds;
    public static int gradeSCount = 0;
    public static int lives = 0;
    public static int chapterCount = 0;
    public static int killCount;
    public static int perfectCount;
    public static int gradeACount;
    public static int winCount;
    public static int energyReadCount;
    public static int gradeBCount;
    public static int bestTime;
    public static int pointsA, pointsB, pointsC, pointsD, pointsE;
    private static int shopIndex;
    /**
     * Set by the result panel to the first grade row the tallies meet, or 4 when none is met.
     */
    public static int gradeIndex;
    /**
     * When true at startGame, the save is read; startGame clears it again at the end.
     */
    public static boolean resumeFlag;
    public static boolean soundOn;

    /**
     * 0 shows the store list, 1 the paid detail page for dialogKind.
     */
    static byte dialogActive;
    /**
     * Which paid offer is open, 0 to 6. The store list sets kinds 2, 3, 4 and 6, and render
     * settles each kind's reward when its payment completes.
     */
    static byte dialogKind;
    /**
     * Purchase records for kinds 0 and 1: 1 after their payment completes, 3 after backing out of
     * their detail page.
     */
    static int task1Done = 0;
    static int task2Done = 0;
    /**
     * Becomes 4 after a kind 3 payment; while it is not 0, store row 2 shows a notice instead of
     * the offer.
     */
    static int rewardCount = 0;
    /**
     * Becomes 1 after a kind 4 payment, which also fills power; startGame refills power when the
     * loaded value is 1.
     */
    static int task4Done = 0;

    /**
     * Starts at 2 in startGame before any save is read. The store sells one for 200 gold up to 99,
     * and key 9 on the map spends one to heal.
     */
    static int ticketCount;

    private static boolean menuLocked;

    /**
     * Page of the offer screens: 0 the offer text, 1 the paid detail. The state 11 render turns
     * any other value back to 0.
     */
    private static byte offerStage = 0;

    /**
     * Payment points: 4 for a kind 0 payment and 2 for every other kind. render grants goods 30,
     * 31 and 32 when the total equals 4, 6 and 10 exactly.
     */
    static int progress = 0;

    static int commandNCount = 0;
    static int unusedCounterW = 0;
    static int slotWinCount = 0;
    static int bonusPoints = 0;
    /**
     * Raised by 5 for each goods of kind 1 granted by applyGoods.
     */
    static int goodsScore = 0;

    /**
     * Sets up a new game. Counters are zeroed before a save is read so that loaded values are
     * applied last. loadDataFiles must run before loadMission, which adds to the item bag created
     * there.
     */
    protected final void startGame(GameStateManager gsm) {
        gameController = gsm;
        // The viewport and camera offsets come from the screen size and are set before the object
        // data is loaded.
        TileMap.setViewport(0, 0, GameData.screenWidth, GameData.screenHeight);
        GameData.map.setCameraOffset(GameData.halfScreenWidth, GameData.halfScreenHeight, 15, 15);
        try {
            // Both loads share one try, so a failure in loadObjects also skips the config read;
            // the error is only printed.
            GameData.loadObjects();
            GameConfig.loadConfig("/gd/debug.dat");
        } catch (IOException e) {
            e.printStackTrace();
        }
        playerState = new PlayerState();
        playerState.start(this);
        firstLoad = true;
        // Five text colours in order: black, white, yellow, green and blue.
        TextRenderer.setColors(
                new int[]{0, 0xffffff, 0xffff00, 0x00ff00, 0x0000ff}, 14, 14);
        stateFlag = 0;
        // -1 here and in the two PlayerState ids means none.
        spawnScene = -1;
        PlayerState.menuId = -1;
        PlayerState.hoverIndex = -1;
        heroType = 0;
        // Each cell array gets one row of 15 ints per slot of actor layer 4 or layer 1, so its
        // size follows the loaded actor data.
        gameController.cellLogic.cellState = new int[GameData.actors.getSlotWidth(4)][15];
        CellLogic.cellData = new int[GameData.actors.getSlotWidth(1)][15];
        scriptRunner = new ScriptRunner(this);
        // Thirty collected slots, each with room for ten text rows, filled when the list opens.
        collectedIds = new int[30];
        collectedTexts = new short[30][10][];
        uiRenderer = new SeuiFrames();
        slotIds = new int[10];
        paused = false;
        progress = 0;
        // loadDataFiles builds the goods table, the item bag and the question bank; loadMission
        // below adds to that bag.
        loadDataFiles();
        // The reels start in mode 0 with nothing picked.
        resetReels(0);
        idleFrames = 0;
        cursorRow = 0;
        collectedCount = 0;
        scrollOffset = 0;
        task4Done = 0;
        rewardCount = 0;
        task2Done = 0;
        task1Done = 0;
        gradeSCount = 0;
        lives = 0;
        chapterCount = 0;
        PlayerState.gold = 0;
        killCount = 0;
        perfectCount = 0;
        gradeACount = 0;
        winCount = 0;
        energyReadCount = 0;
        gradeBCount = 0;
        bestTime = 0;
        commandNCount = 0;
        unusedCounterW = 0;
        slotWinCount = 0;
        bonusPoints = 0;
        goodsScore = 0;
        missionTexts = TextRenderer.loadText("/renwu.str");
        try {
            TaskManager.init(80, 2, 2);
            loadMission(0);
            uiRenderer.load("ui.dat", "/da/ui.bin");
            // The images array follows imageFileNames order, and the HUD and the other screens
            // index it by position. Reordering the names changes which image is drawn.
            images = new SpriteSheet[imageFileNames.length];
            Particles.loadFrames();
            for (int i = 0; i < imageFileNames.length; i++) {
                images[i] = SpriteSheet.loadImage(imageFileNames[i] + ".dat");
            }
            // The -1 fill sits in the same try as the loads above, so a failed load leaves slotIds
            // at 0.
            for (int i = 0; i < slotIds.length; i++) {
                slotIds[i] = -1;
            }
        } catch (IOException e) {
            System.out.println("在载UI错误");
        }
        // -1 marks every collected slot empty; the list screen and its key handler test for it.
        for (int i = 0; i < collectedIds.length; i++) {
            collectedIds[i] = -1;
        }
        pendingScript = null;
        pendingScriptEntry = null;
        ticketCount = 2;
        // A resumed game reads the save and then the shop data; a new game starts with no gold and
        // reads only the shop data.
        if (resumeFlag) {
            ScriptRunner.loadGame();
            ScriptRunner.loadShop();
        } else {
            PlayerState.gold = 0;
            ScriptRunner.loadShop();
        }
        menuLocked = false;
        offerStage = 0;
        PlayerState.invulnerableTicks = 0;
        // Every game opens on the map screen.
        state = 0;
        // Checked after loading so that a saved full-power purchase restores the full power bar.
        if (task4Done == 1) {
            PlayerState.power = 30;
        }
        // Cleared so that a later startGame starts fresh unless resumeFlag is set again.
        resumeFlag = false;
        ScriptRunner.loadPoints();
    }

    /**
     * Nulls the shared arrays and trackers. The new-game setup must run again before any key or
     * frame reaches this class. The item bag is cleared and the script runner stopped before their
     * references are dropped.
     */
    protected final void stopGame() {
        spawnScene = -1;
        // The player state is reset and the scene unloaded first; the scene is unloaded again,
        // quietly, as the last step.
        playerState.reset();
        GameData.scene.unloadScene();
        frameCounter = 0;
        idleFrames = 0;
        stateFlag = 0;
        cursorRow = 0;
        collectedCount = 0;
        scriptRunner.dispose();
        Particles.release();
        itemBag.clearArrays();
        scriptRunner = null;
        gameController.cellLogic.cellState = null;
        CellLogic.cellData = null;
        questionBank = null;
        images = null;
        itemBag = null;
        // Leaves the reels in mode 0 with nothing picked; reelsActive keeps its value.
        resetReels(0);
        pendingScript = null;
        pendingScriptEntry = null;
        menuLocked = false;
        offerStage = 0;
        progress = 0;
        collectedIds = null;
        slotIds = null;
        TaskManager.reset();
        CellLogic.alertLevel = 0;
        PlayerState.pendingDefenceUpgrade = 0;
        PlayerState.pendingAttackUpgrade = 0;
        PlayerState.pendingHpUpgrade = 0;
        // The three upgrade levels and their pending upgrades return to 0, so shop prices start
        // again at 200.
        PlayerState.defenceLevel = 0;
        PlayerState.attackLevel = 0;
        PlayerState.hpLevel = 0;
        textDrawer.reset();
        PlayerState.invulnerableTicks = 0;
        GameData.scene.unloadSceneQuiet();
    }

    protected final void loadLevel() {
        // The first load after startGame and later loads differ only when no spawn is queued: the
        // first uses GameConfig.sceneId, later ones use the port and then adjust y.
        if (firstLoad) {
            try {
                firstLoad = false;
                if (spawnScene != -1) {
                    GameData.scene.loadScene(spawnScene, GameConfig.spriteRow);
                    // A queued spawn position is written to the player actor after its scene is
                    // loaded.
                    GameData.actors.setPosX(GameData.playerLayer, GameData.playerIndex, spawnPosX);
                    GameData.actors.setPosY(GameData.playerLayer, GameData.playerIndex, spawnPosY);
                } else {
                    GameData.scene.loadScene(GameConfig.sceneId, GameConfig.spriteRow);
                }
            } catch (IOException e) {
            }
        } else {
            try {
                if (spawnScene != -1) {
                    GameData.scene.loadScene(spawnScene, GameConfig.spriteRow);
                    GameData.actors.setPosX(GameData.playerLayer, GameData.playerIndex, spawnPosX);
                    GameData.actors.setPosY(GameData.playerLayer, GameData.playerIndex, spawnPosY);
                } else {
                    GameData.scene.loadSceneByPort();
                    // Rounds the player's y down to a multiple of 16, less one. Example: y 37
                    // gives row 2, base 32, then 31.
                    int base =
                            (GameData.actors.getPosY(GameData.playerLayer,
                                    GameData.playerIndex) / 16) << 4;
                    base--;
                    GameData.actors.setPosY(GameData.playerLayer, GameData.playerIndex, base);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The camera follows layer 2's player slot here; the later followTarget with playerLayer
        // re-centres after the actors below have been added.
        GameData.map.followTarget(2, GameData.playerIndex);
        GameData.actors.setState(2, GameData.playerIndex, (byte) 0);
        PlayerState.tickFlag = false;
        // playerIndex 0, 1 and 2 map to hero types 1, 3 and 5. Any other value keeps the previous
        // type.
        if (GameData.playerIndex == 0) {
            heroType = 1;
        } else if (GameData.playerIndex == 1) {
            heroType = 3;
        } else if (GameData.playerIndex == 2) {
            heroType = 5;
        }
        // Adds a type-75 actor on layer 3 at the scroll position of viewport 0, passing heroType
        // in the byte after the type.
        GameData.actors.addActorAt(3, 3, TileMap.getScrollX(0),
                TileMap.getScrollY(0), (short) 75, (byte) heroType, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (short) 4);
        PlayerState.resetParty();
        comboFrontX = 165;
        comboBackX = 170;
        effectStage = 0;
        effectTimer = 0;
        enemyCount = 0;
        spawnScene = -1;
        idleFrames = 0;
        PlayerState.invulnerableTicks = 0;
        CellLogic.hpSlot = 0;
        resetReels(0);
        CellLogic.markerIndex = 0;
        // The last active task slot wins. Example: active ids 4 then 12 give 12; with no active
        // task it stays 0, which matches none of the listed ids.
        int task = 0;
        for (int i = 0; i < TaskManager.getActiveCount(); i++) {
            task = TaskManager.getSlotId(i);
        }
        // Clears the first 100 particle frame counters so no particle animation carries over into
        // the new scene.
        for (int i = 0; i < 100; i++) {
            Particles.frameCounter[i] = 0;
        }
        // Scenes below 30 with one of the listed tasks run the lod entry of the loding script on
        // arrival.
        if (GameData.scene.getSceneId() < 30 && (task == 2 || task == 3 || task == 5 ||
                task == 6 || task == 7 || task == 13 || task == 17 || task == 18 || task == 19 ||
                task == 20 || task == 21 || task == 22 || task == 23 || task == 23 || task == 28 ||
                task == 31 || task == 46 || task == 47 || task == 48)) {
            scriptRunner.loadScript("loding");
            scriptRunner.runScript("lod");
        }
        // Only these scene ids count enemies and place markers; in any other scene enemyCount
        // stays 0, so checkMission is not held back by enemies.
        if (GameData.scene.getSceneId() == 4 || GameData.scene.getSceneId() == 5 ||
                GameData.scene.getSceneId() == 6 || GameData.scene.getSceneId() == 7 ||
                GameData.scene.getSceneId() == 8 || GameData.scene.getSceneId() == 9 ||
                GameData.scene.getSceneId() == 10 || GameData.scene.getSceneId() == 14
                || GameData.scene.getSceneId() == 15 || GameData.scene.getSceneId() == 16
                || GameData.scene.getSceneId() == 17 || GameData.scene.getSceneId() == 20
                || GameData.scene.getSceneId() == 21 || GameData.scene.getSceneId() == 19
                || GameData.scene.getSceneId() == 22 || GameData.scene.getSceneId() == 23
                || GameData.scene.getSceneId() == 24 || GameData.scene.getSceneId() == 26
                || GameData.scene.getSceneId() == 27 || GameData.scene.getSceneId() == 28
                || GameData.scene.getSceneId() == 30 || GameData.scene.getSceneId() == 31
                || GameData.scene.getSceneId() == 32 || GameData.scene.getSceneId() == 33
                || GameData.scene.getSceneId() == 34 || GameData.scene.getSceneId() == 35) {
            // Counts unflagged entries 76 and 89 as enemies. Kinds 1 and 2 also get a marker entry
            // 83 or 84 on layer 5, and markerIndex ends up holding the last one added.
            for (int i = 0; i < GameData.actors.getSlotWidth(1); i++) {
                if ((GameData.actors.typeAt(1, i) == 76 ||
                        GameData.actors.typeAt(1, i) == 89)
                        && !GameData.actors.isSkipped(1, i)) {
                    enemyCount++;
                    if (GameData.actors.getAttribute(1, i) == 1) {
                        CellLogic.markerIndex = GameData.actors.addActor(5,
                                GameData.actors.getPosX(1, i),
                                GameData.actors.getPosY(1, i), (short) 83,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (short) 0);
                    }
                    if (GameData.actors.getAttribute(1, i) == 2) {
                        CellLogic.markerIndex = GameData.actors.addActor(5,
                                GameData.actors.getPosX(1, i),
                                GameData.actors.getPosY(1, i), (short) 84,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (short) 0);
                    }
                }
            }
        }
        // Sets the script fade step to 45 for the new scene.
        ScriptRunner.fadeStep = 45;
        isBusy = false;
        menuLocked = false;
        offerStage = 0;
        // Centres on the hero and keeps following it (moveCameraTo alone would stop the follow).
        GameData.map.followTarget(GameData.playerLayer, GameData.playerIndex);
        // CellLogic.finished returns to 0 on every scene load.
        CellLogic.finished = 0;
        // Music by scene: ids 0 to 2 play /5.mid, 12 and 29 play /4.mid, and every other id plays
        // /3.mid.
        if (GameData.scene.getSceneId() != 0 && GameData.scene.getSceneId() != 1 &&
                GameData.scene.getSceneId() != 2) {
            if (GameData.scene.getSceneId() != 12 &&
                    GameData.scene.getSceneId() != 29) {
                System.out.println("声音3");
                MenuScreen.playMusic("/3.mid");
            } else {
                System.out.println("声音4");
                MenuScreen.playMusic("/4.mid");
            }
        } else {
            System.out.println("声音5");
            MenuScreen.playMusic("/5.mid");
        }
    }

    protected static void releaseResources() {
        textDrawer.reset();
        // Every actor layer except layer 2 is cleared; layer 2 keeps its actors and only the
        // positions of its first three entries are zeroed below.
        for (int i = 0; i < GameData.actors.getLayerCount(); i++) {
            if (i != 2) {
                GameData.actors.resetLayer(i);
            }
        }
        SceneLoader.resetScene();
        GameData.actors.setPosX(2, 0, 0);
        GameData.actors.setPosY(2, 0, 0);
        GameData.actors.setPosX(2, 1, 0);
        GameData.actors.setPosY(2, 1, 0);
        GameData.actors.setPosX(2, 2, 0);
        GameData.actors.setPosY(2, 2, 0);
        ScriptRunner.resetScroll();
        menuLocked = false;
        offerStage = 0;
        // A failure to stop the music is printed and does not stop the rest of the reset.
        try {
            MenuScreen.stopMusic();
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayerState.invulnerableTicks = 0;
        // Goes through the instance scriptRunner, so it needs startGame to have run and stopGame
        // not yet.
        scriptRunner.engine.resetSlots();
        scriptRunner.engine.stopAll();
    }

    protected final void handleKeyPressed(int key) {
        // Each state reads keys on its own. In most screens 0 and 14 step up or back, 1 and 15
        // step down or forward, 13 goes back and 12 confirms on the pages that use it.
        switch (state) {
            case 0:
            {
                // While the reels run, every map key ends here, so neither the script nor the
                // player sees it.
                if (reelsActive) {
                    switch (reelMode) {
                        case 0:
                            if (reelPhase == 0) {
                                // Leaving from the intro screen gives back 200 gold and clears
                                // all reel state.
                                if (key == GameData.cancelKey) {
                                    resetReels(0);
                                    reelsActive = false;
                                    PlayerState.gold += 200;
                                } else if (key == GameData.confirmKey) {
                                    reelPhase = 1;
                                }
                            } else if (reelPhase == 1) {
                                // The guard caps the player at three picks. Confirm can be key 18,
                                // the slot in GameData.confirmKey, or key 4.
                                if (reelsFilled < 3 && (key == 18 || key == GameData.confirmKey
                                        || key == 4)) {
                                    reelValues[reelsFilled] =
                                            reelPositions[selectedSlot][2];
                                    reelsFilled++;
                                }
                                // Example: the third confirm fills reel 2, and the same key press
                                // fills reels 3 to 5 at random, settles gold and starts the
                                // 30-frame wait.
                                if (reelsFilled >= 3) {
                                    // the opponent's three reels are random
                                    for (int i = 0; i < 3; i++) {
                                        reelValues[reelsFilled] =
                                                Particles.randomRange(130, 138);
                                        reelsFilled++;
                                    }
                                    int result;
                                    // A draw leaves gold unchanged. A win adds 500 and a loss
                                    // takes 200.
                                    if ((result = judgeReels()) != 0) {
                                        if (result == 1) {
                                            PlayerState.gold += 500;
                                            winCount++;
                                            slotWinCount++;
                                            if (winCount == 10) {
                                                itemBag.addItems(17, 1);
                                            }
                                        } else {
                                            PlayerState.gold -= 200;
                                        }
                                    }
                                    reelPhase = 2;
                                    textDrawer.reset();
                                    spinTimer = 30;
                                }
                            } else if (spinTimer <= 0) {
                                if (PlayerState.gold < 200) {
                                    resetReels(0);
                                    reelsActive = false;
                                    break;
                                }
                                if (key == GameData.cancelKey) {
                                    resetReels(0);
                                    reelsActive = false;
                                    break;
                                }
                                // Clears the same fields as resetReels but keeps the mode and goes
                                // straight to picking instead of the intro.
                                reelPhase = 0;
                                selectedSlot = 0;
                                reelsFilled = 0;
                                spinTimer = 0;
                                playerPattern = 0;
                                reelValues[0] = 0;
                                reelValues[1] = 0;
                                reelValues[2] = 0;
                                reelValues[3] = 0;
                                reelValues[4] = 0;
                                reelValues[5] = 0;
                                reelPhase = 1;
                                // Each replay takes 200 gold before the next round of
                                // picks.
                                PlayerState.gold -= 200;
                            }
                            break;
                        // Mode 1 mirrors mode 0, except that finishing the picks adds no opponent
                        // reels and moves no gold, and a replay is free; under 200 gold still ends
                        // it, and leaving from the intro still adds 200.
                        case 1:
                            if (reelPhase == 0) {
                                if (key == GameData.cancelKey) {
                                    resetReels(0);
                                    reelsActive = false;
                                    PlayerState.gold += 200;
                                } else if (key == GameData.confirmKey) {
                                    reelPhase = 1;
                                }
                            } else if (reelPhase == 1) {
                                if (reelsFilled < 3 && (key == 18 || key == GameData.confirmKey
                                        || key == 4)) {
                                    reelValues[reelsFilled] =
                                            reelPositions[selectedSlot][2];
                                    reelsFilled++;
                                }
                                if (reelsFilled >= 3) {
                                    reelPhase = 2;
                                    textDrawer.reset();
                                    spinTimer = 30;
                                }
                            } else if (spinTimer <= 0) {
                                if (PlayerState.gold < 200) {
                                    resetReels(0);
                                    reelsActive = false;
                                    break;
                                }
                                if (key == GameData.cancelKey) {
                                    resetReels(0);
                                    reelsActive = false;
                                    break;
                                }
                                reelPhase = 0;
                                selectedSlot = 0;
                                reelsFilled = 0;
                                spinTimer = 0;
                                playerPattern = 0;
                                reelValues[0] = 0;
                                reelValues[1] = 0;
                                reelValues[2] = 0;
                                reelValues[3] = 0;
                                reelValues[4] = 0;
                                reelValues[5] = 0;
                                reelPhase = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // While a script command runs or a quest offer is open, only the script receives
                // keys. Otherwise the script still sees each key, and a pause then blocks
                // everything below.
                if (ScriptRunner.running || ScriptRunner.questActive) {
                    scriptRunner.handleKey(key);
                    return;
                }
                scriptRunner.handleKey(key);
                if (paused) {
                    return;
                }
                // Back opens the store list and confirm opens the pause menu, each putting the
                // player actor in state 0 first; any other key drives the player.
                if (key == GameData.cancelKey) {
                    GameData.actors.setState(GameData.playerLayer,
                            GameData.playerIndex, (byte) 0);
                    textDrawer.reset();
                    state = 8;
                    dialogKind = 0;
                    dialogActive = 0;
                } else if (key == GameData.confirmKey) {
                    GameData.actors.setState(GameData.playerLayer,
                            GameData.playerIndex, (byte) 0);
                    state = 1;
                } else {
                    playerState.onKey(key);
                }
                // Keys 6 to 11 are checked after playerState.onKey has already received them.
                if (key == 6) {
                    GameData.actors.setState(GameData.playerLayer,
                            GameData.playerIndex, (byte) 0);
                    state = 2;
                    subviewOpen = false;
                    itemBag.setFilter(4);
                    // task / 10 * 10 rounds the last active task down to a multiple of ten.
                    // Example: task 27 gives moveForward(20).
                    int task = 0;
                    for (int i = 0; i < TaskManager.getActiveCount(); i++) {
                        task = TaskManager.getSlotId(i);
                    }
                    itemBag.moveForward(task / 10 * 10);
                    break;
                }
                // Opens the collected-question list at its first row with no scroll.
                if (key == 7) {
                    GameData.actors.setState(GameData.playerLayer,
                            GameData.playerIndex, (byte) 0);
                    state = 3;
                    cursorRow = 0;
                    scrollOffset = 0;
                    subviewOpen = false;
                    // Fills the text rows for every collected id before the list is drawn. Rows
                    // 7 and 8 are read by the list and the detail page.
                    for (int i = 0; i < collectedIds.length; i++) {
                        if (collectedIds[i] >= 0) {
                            for (int k = 0; k < 9; k++) {
                                collectedTexts[i][k] =
                                        questionBank.getEntry(collectedIds[i], k);
                            }
                        }
                    }
                    subviewOpen = false;
                    break;
                }
                // Opens the bag list with filter 1, shown with icons by render.
                if (key == 8) {
                    GameData.actors.setState(GameData.playerLayer,
                            GameData.playerIndex, (byte) 0);
                    state = 4;
                    itemBag.setFilter(1);
                    subviewOpen = false;
                    break;
                }
                if (key == 9) {
                    GameData.actors.setState(GameData.playerLayer,
                            GameData.playerIndex, (byte) 0);
                    // A ticket is spent only when HP is below its maximum. It restores 100 and
                    // is capped at the maximum. Example: 70 of 120 becomes 120, not 170. With no
                    // tickets left the key opens the store instead.
                    if (ticketCount > 0) {
                        if (PlayerState.hp < PlayerState.maxHp) {
                            ticketCount--;
                            if ((PlayerState.hp += 100) >= PlayerState.maxHp) {
                                PlayerState.hp = PlayerState.maxHp;
                            }
                        }
                        break;
                    }
                    textDrawer.reset();
                    state = 8;
                    dialogKind = 0;
                    dialogActive = 0;
                    break;
                }
                // Opens the upgrade shop on its first row.
                if (key == 10) {
                    GameData.actors.setState(GameData.playerLayer,
                            GameData.playerIndex, (byte) 0);
                    state = 6;
                    shopIndex = 0;
                    subviewOpen = false;
                    break;
                }
                // Opens the bag list with filter 2; this branch falls through to the break below.
                if (key == 11) {
                    GameData.actors.setState(GameData.playerLayer,
                            GameData.playerIndex, (byte) 0);
                    state = 7;
                    itemBag.setFilter(2);
                    subviewOpen = false;
                }
                break;
            }
            case 1:
            {
                switch (subState) {
                    case 0:
                        // Keys 0 and 1 wrap the cursor over four rows: up from 0 gives 3, down
                        // from 3 gives 0.
                        if (key == 0) {
                            menuIndex =
                                    --menuIndex < 0 ? (byte) 3 : menuIndex;
                        } else if (key == 1) {
                            menuIndex =
                                    ++menuIndex > 3 ? (byte) 0 : menuIndex;
                        } else if (key == GameData.confirmKey || key == 4) {
                            // Row 0 resumes, row 1 opens the music toggle, row 2 the help text
                            // from its first page, and row 3 the quit confirmation.
                            switch (menuIndex) {
                                case 0:
                                    state = 0;
                                    break;
                                case 1:
                                    subState = 1;
                                    break;
                                case 2:
                                    subState = 2;
                                    textDrawer.reset();
                                    break;
                                case 3:
                                    subState = 5;
                                    break;
                                default:
                                    break;
                            }
                        } else if (key == 13) {
                            subState = 0;
                            menuIndex = 0;
                            state = 0;
                        }
                        break;
                    case 1:
                        // Key 12 flips MenuScreen.musicOn and closes and stops, or starts, the
                        // music player; an exception is printed and the key ends there.
                        try {
                            if (key == 12) {
                                if (MenuScreen.musicOn) {
                                    MenuScreen.musicOn = false;
                                    MusicPlayer.close();
                                    MusicPlayer.stop();
                                } else {
                                    MenuScreen.musicOn = true;
                                    MusicPlayer.play();
                                }
                            } else if (key == 13) {
                                subState = 0;
                            }
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        // Keys 14 and 0 page back, 15 and 1 page forward, and 13 clears the text
                        // and returns to the list.
                        if (key != 14 && key != 0) {
                            if (key == 15 || key == 1) {
                                textDrawer.nextPage();
                            } else if (key == 13) {
                                textDrawer.reset();
                                subState = 0;
                            }
                        } else {
                            textDrawer.prevPage();
                        }
                        break;
                    case 5:
                        // Key 12 or 4 leaves through gameController.returnToMenu; 13 returns to
                        // the list.
                        if (key == 12 || key == 4) {
                            gameController.returnToMenu();
                        } else if (key == 13) {
                            subState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2:
                // Keys 14 and 0 go to the else branch below, which moves the bag back one unit.
                if (key != 14 && key != 0) {
                    if (key == 15 || key == 1) {
                        if (subviewOpen) {
                            return;
                        }
                        itemBag.moveForward(itemBag.unitSize);
                    } else if (key == 18 || key == 4 || key == GameData.confirmKey) {
                        // The detail page opens only when the current entry's amount is above 1.
                        if (itemBag.currentAmount() > 1) {
                            textDrawer.reset();
                            subviewOpen = true;
                        }
                    } else if (key == 13) {
                        if (subviewOpen) {
                            subviewOpen = false;
                        } else {
                            state = 0;
                            textDrawer.reset();
                        }
                    }
                    break;
                } else {
                    // While a detail page is open, up and down are swallowed. return skips the
                    // idleFrames reset at the end of this method.
                    if (subviewOpen) {
                        return;
                    }
                    itemBag.moveBack(itemBag.unitSize);
                    break;
                }
            case 3:
                if (key != 14 && key != 0) {
                    if (key == 15 || key == 1) {
                        if (subviewOpen) {
                            return;
                        }
                        // The cursor moves down to row 9, then the list scrolls. Example: 12
                        // collected ids with the cursor at row 9 scroll to offset 1, then 2, where
                        // slot 11 is the last.
                        if (cursorRow + scrollOffset < collectedCount - 1) {
                            if (cursorRow < 9) {
                                cursorRow++;
                            } else {
                                scrollOffset++;
                            }
                        }
                    } else if (key == 18 || key == 4 || key == GameData.confirmKey) {
                        if (subviewOpen) {
                            return;
                        }
                        // Confirm opens the detail only when at least one id is collected.
                        if (collectedCount > 0) {
                            subviewOpen = true;
                            textDrawer.reset();
                        }
                    } else if (key == 13) {
                        if (subviewOpen) {
                            subviewOpen = false;
                        } else {
                            state = 0;
                        }
                    }
                    break;
                } else {
                    if (subviewOpen) {
                        return;
                    }
                    // Up moves the cursor first and scrolls back only once it is on row 0.
                    if (cursorRow > 0) {
                        cursorRow--;
                    } else if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    break;
                }
            case 4:
                if (key != 14 && key != 0) {
                    if (key == 15 || key == 1) {
                        if (subviewOpen) {
                            return;
                        }
                        // Forward movement stops once the current item id reaches 29.
                        if (itemBag.currentItemId() < 29) {
                            itemBag.moveForward(itemBag.unitSize);
                        }
                    } else if (key == 18 || key == 4 || key == GameData.confirmKey) {
                        // Confirm opens the detail page here without checking the amount.
                        textDrawer.reset();
                        subviewOpen = true;
                    } else if (key == 13) {
                        if (subviewOpen) {
                            subviewOpen = false;
                        } else {
                            state = 0;
                        }
                    }
                    break;
                } else {
                    if (subviewOpen) {
                        return;
                    }
                    itemBag.moveBack(itemBag.unitSize);
                    break;
                }
            case 5:
                if (key == 13) {
                    state = 0;
                }
                break;
            case 6:
                if (key != 14 && key != 0) {
                    if (key == 15 || key == 1) {
                        // Up and down wrap the shop row over 0 to 2: down from 2 gives 0, up from
                        // 0 gives 2.
                        shopIndex = ++shopIndex > 2 ? 0 : shopIndex;
                    } else if (key == 17 || key == 3) {
                        if (shopIndex == 0) {
                            // A purchase needs both the cost in gold and a level below 50.
                            // Otherwise gold and the level are left untouched.
                            if (PlayerState.gold >= 200 + PlayerState.hpLevel * 15
                                    && PlayerState.hpLevel < 50) {
                                // Example: at hpLevel 10 the price is 350, so 400 gold leaves 50
                                // and pendingHpUpgrade becomes 11.
                                PlayerState.pendingHpUpgrade = 11;
                                PlayerState.gold -=
                                        200 + PlayerState.hpLevel * 15;
                            }
                        } else if (shopIndex == 1) {
                            if (PlayerState.gold >= 200 + PlayerState.attackLevel * 15
                                    && PlayerState.attackLevel < 50) {
                                PlayerState.pendingAttackUpgrade = 11;
                                PlayerState.gold -=
                                        200 + PlayerState.attackLevel * 15;
                            }
                        } else if (shopIndex == 2 &&
                                PlayerState.gold >= 200 + PlayerState.defenceLevel * 15
                                && PlayerState.defenceLevel < 50) {
                            PlayerState.pendingDefenceUpgrade = 11;
                            PlayerState.gold -= 200 + PlayerState.defenceLevel * 15;
                        }
                        // PlayerState.advanceLevel runs after every buy key, whether or not the purchase
                        // went through.
                        PlayerState.advanceLevel();
                    } else if (key != 18 && key != 4 && key != GameData.confirmKey
                            && key == 13) {
                        state = 0;
                        ScriptRunner.saveShop();
                    }
                    break;
                } else {
                    shopIndex = --shopIndex < 0 ? 2 : shopIndex;
                    break;
                }
            case 7:
                if (key != 14 && key != 0) {
                    if (key == 15 || key == 1) {
                        if (subviewOpen) {
                            return;
                        }
                        itemBag.moveForward(itemBag.unitSize);
                    } else if (key == 18 || key == 4 || key == GameData.confirmKey) {
                        // Confirm opens the detail only when amountAt(0, 0) is above 0.
                        if (itemBag.amountAt(0, 0) > 0) {
                            textDrawer.reset();
                            subviewOpen = true;
                        }
                    } else if (key == 13) {
                        if (subviewOpen) {
                            subviewOpen = false;
                        } else {
                            state = 0;
                        }
                    }
                    break;
                } else {
                    if (subviewOpen) {
                        return;
                    }
                    itemBag.moveBack(itemBag.unitSize);
                    break;
                }
            case 8:
                if (dialogActive == 1) {
                    // Confirm moves to the payment page with state 8 remembered for the way back.
                    if (key == GameData.confirmKey || key == 4) {
                        openPayment();
                    } else if (key == 13) {
                        // Back from detail kinds 0 and 1 returns to the map and marks that offer's
                        // state as 3. Kinds 2–4 and 6 return to the store list, and kind 5 returns
                        // to the map.
                        if (dialogKind == 0) {
                            state = 0;
                            task1Done = 3;
                            AboutScreen.pager.close();
                        } else if (dialogKind == 1) {
                            state = 0;
                            task2Done = 3;
                            AboutScreen.pager.close();
                        } else if (dialogKind >= 2 && dialogKind <= 4 || dialogKind == 6) {
                            clearDialog();
                        } else if (dialogKind == 5) {
                            state = 0;
                        }
                        if (MenuScreen.musicLevel > 0) {
                            MenuScreen.resumeMusic();
                        }
                    }
                    return;
                }
                // Up and down wrap over five rows; adding 4 modulo 5 steps back one. Example: up
                // from 0 gives 4, down from 4 gives 0.
                if (key == 0 || key == 1) {
                    menuIndex = (byte) ((menuIndex + (key == 0 ? 4 : 1)) % 5);
                    textDrawer.reset();
                    break;
                }
                if (key == GameData.confirmKey || key == 4) {
                    // Any scroll text still showing is cleared before the chosen row shows its
                    // own.
                    ScriptRunner.resetScroll();
                    switch (menuIndex) {
                        case 0:
                            // Row 0 sells a ticket for 200 gold up to 99 tickets, answering with
                            // message 34 on success, 37 at the cap and 38 without enough gold.
                            if (PlayerState.gold >= 200) {
                                if (ticketCount < 99) {
                                    scriptRunner.showScroll(messageTable[34], 0);
                                    ticketCount++;
                                    PlayerState.gold -= 200;
                                } else {
                                    scriptRunner.showScroll(messageTable[37], 0);
                                }
                            } else {
                                scriptRunner.showScroll(messageTable[38], 0);
                            }
                            break;
                        case 1:
                            // The option is refused once gold reaches 990000.
                            if (PlayerState.gold < 990000) {
                                dialogKind = 2;
                                dialogActive = 1;
                                AboutScreen.pager.close();
                                MenuScreen.stopMusic();
                            } else {
                                scriptRunner.showScroll(messageTable[35], 0);
                            }
                            break;
                        case 2:
                            // Options 2 and 3 can be taken only once: their purchase records
                            // stay non-zero after their reward is granted.
                            if (rewardCount == 0) {
                                dialogKind = 3;
                                dialogActive = 1;
                                AboutScreen.pager.close();
                                MenuScreen.stopMusic();
                            } else {
                                scriptRunner.showScroll(messageTable[35], 0);
                            }
                            break;
                        case 3:
                            if (task4Done == 0) {
                                dialogKind = 4;
                                dialogActive = 1;
                                AboutScreen.pager.close();
                                MenuScreen.stopMusic();
                            } else {
                                scriptRunner.showScroll(messageTable[35], 0);
                            }
                            break;
                        case 4:
                            // Row 4 has no precondition and opens kind 6 every time.
                            dialogKind = 6;
                            dialogActive = 1;
                            AboutScreen.pager.close();
                            MenuScreen.stopMusic();
                            break;
                        default:
                            break;
                    }
                } else if (key == 13) {
                    // Back leaves the store for the map with the cursor reset and any scroll text
                    // cleared.
                    subState = 0;
                    menuIndex = 0;
                    state = 0;
                    ScriptRunner.resetScroll();
                }
                break;
            case 9:
            {
                // Keys on the payment page are read by the page's own state.
                switch (SmsPaymentPage.instance.pageState) {
                    // Page 1: up and down page the text, 12 moves the page to its sent state and
                    // resets paging, and 13 returns to the screen that opened the payment.
                    case 1:
                        if (key != 14 && key != 0) {
                            if (key == 15 || key == 1) {
                                SmsPaymentPage.nextPage();
                            } else if (key == 12) {
                                SmsPaymentPage.instance.pageState = SmsPaymentPage.instance.sentState;
                                SmsPaymentPage.resetPaging();
                            } else if (key == 13) {
                                closePayment();
                            }
                            break;
                        } else {
                            SmsPaymentPage.prevPage();
                            break;
                        }
                    case 3:
                        // After a failure, 12 retries and 13 returns to the screen that opened the
                        // payment.
                        if (key == 12) {
                            SmsPaymentPage.instance.resumeFromFailure();
                        } else if (key == 13) {
                            closePayment();
                        }
                        break;
                    case 4:
                        // Any key on page 4 only resumes music when a music level is set.
                        if (MenuScreen.musicLevel > 0) {
                            MenuScreen.resumeMusic();
                        }
                        break;
                    case 5:
                        // On the finished page, 12 leaves: kinds 2 to 4 return to the store list
                        // with message 34, the other kinds go to the map. The reward itself was
                        // applied by render.
                        if (key == 12) {
                            if (dialogKind == 0 || dialogKind == 1) {
                                state = 0;
                            } else if (dialogKind >= 2 && dialogKind <= 4) {
                                closePayment();
                                clearDialog();
                                scriptRunner.showScroll(messageTable[34], 0);
                            } else if (dialogKind == 6) {
                                state = 0;
                            } else if (dialogKind == 5) {
                                state = 0;
                            }
                            if (MenuScreen.musicLevel > 0) {
                                MenuScreen.resumeMusic();
                            }
                            AboutScreen.pager.close();
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 10:
                // On the offer text, back returns to the map and runs the over entry of the bisha
                // script, and 12 stops the music and shows the paid detail. On the detail, 12
                // opens the payment and back leaves the same way, also resuming music.
                if (offerStage == 0) {
                    if (key == 13) {
                        state = 0;
                        textDrawer.reset();
                        scriptRunner.loadScript("bisha");
                        scriptRunner.runScript("over");
                    } else if (key == 12) {
                        MenuScreen.stopMusic();
                        offerStage = 1;
                    }
                } else if (key == 13) {
                    state = 0;
                    textDrawer.reset();
                    scriptRunner.loadScript("bisha");
                    scriptRunner.runScript("over");
                    if (MenuScreen.musicLevel > 0) {
                        MenuScreen.resumeMusic();
                    }
                } else if (key == 12) {
                    openPayment();
                }
                break;
            case 11:
                // Works like the page above without starting a script on the way out.
                if (offerStage == 0) {
                    if (key == 13) {
                        state = 0;
                        textDrawer.reset();
                    } else if (key == 12) {
                        offerStage = 1;
                        textDrawer.reset();
                        MenuScreen.stopMusic();
                    }
                } else if (key == 13) {
                    state = 0;
                    textDrawer.reset();
                    if (MenuScreen.musicLevel > 0) {
                        MenuScreen.resumeMusic();
                    }
                } else if (key == 12) {
                    openPayment();
                }
                break;
            default:
                break;
        }
        // Paths that break out of the switch clear idleFrames here. Early returns for the reels,
        // script choices, pause and open detail pages leave it as it was.
        idleFrames = 0;
    }

    protected final void handleKeyReleased(int key) {
        switch (state) {
            case 0:
            {
                if (reelsActive) {
                    return;
                }
                // The two menu keys are never forwarded to PlayerState, so releasing them cannot
                // move the player.
                if (key != GameData.cancelKey && key != GameData.confirmKey) {
                    playerState.onKeyReleased(key);
                }
                break;
            }
            default:
                break;
        }
        // Releases set idleFrames to 0 except while the reels run; held keys never touch it.
        idleFrames = 0;
    }

    protected final void handleKeyHeld(int key) {
        switch (state) {
            case 0:
            {
                // Held keys are ignored while paused or during the reels. Released keys check
                // only for the reels.
                if (paused) {
                    return;
                }
                if (reelsActive) {
                    return;
                }
                // Same filter as for releases: the two menu keys never reach PlayerState.
                if (key != GameData.cancelKey && key != GameData.confirmKey) {
                    playerState.onKeyHeld(key);
                }
                break;
            }
            default:
                break;
        }
    }

    protected final void tick() {
        // The map advances only on the map screen, so it stays still while a menu, list or payment
        // page is open.
        switch (state) {
            case 0:
                GameData.map.update();
                break;
            default:
                break;
        }
    }

    /**
     * For the listed tasks, reaching a kind-2 tile in scene 1 queues a spawn: target scene and
     * positions in tile units. Example: with tileWidth 16, task 24 queues x 176 and
     * y 432.
     */
    protected final void checkMission() {
        switch (state) {
            case 0:
            {
                // The last active task slot wins, as in loadLevel.
                int task = 0;
                for (int i = 0; i < TaskManager.getActiveCount(); i++) {
                    task = TaskManager.getSlotId(i);
                }
                // findEntrance looks up the player's position. Below, -1 is treated as no entrance
                // and kind 2 in scene 1 as the entrance the tasks test for.
                int kind = GameData.scene.findEntrance(
                        GameData.actors.getPosX(GameData.playerLayer, GameData.playerIndex),
                        GameData.actors.getPosY(GameData.playerLayer, GameData.playerIndex));
                // The first group never changes scene from here. The second group blocks only at
                // the scene 1 kind-2 entrance, task 14 blocks only in scene 2, and tasks 24, 32,
                // 41 and 50 queue a destination at that same entrance.
                switch (task) {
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
                        if (GameData.scene.getSceneId() == 1 && kind == 2) {
                            return;
                        }
                        break;
                    case 14:
                        if (GameData.scene.getSceneId() == 2) {
                            return;
                        }
                        break;
                    case 24:
                        if (GameData.scene.getSceneId() == 1 && kind == 2) {
                            spawnScene = 7;
                            spawnPosX = 11 * GameConfig.tileWidth;
                            spawnPosY = 27 * GameConfig.tileWidth;
                        }
                        break;
                    case 32:
                        if (GameData.scene.getSceneId() == 1 && kind == 2) {
                            spawnScene = 14;
                            spawnPosX = 14 * GameConfig.tileWidth;
                            spawnPosY = 24 * GameConfig.tileWidth;
                        }
                        break;
                    case 41:
                        if (GameData.scene.getSceneId() == 1 && kind == 2) {
                            spawnScene = 22;
                            spawnPosX = 4 * GameConfig.tileWidth;
                            spawnPosY = 24 * GameConfig.tileWidth;
                        }
                        break;
                    case 50:
                        if (GameData.scene.getSceneId() == 1 && kind == 2) {
                            spawnScene = 26;
                            spawnPosX = 11 * GameConfig.tileWidth;
                            spawnPosY = 27 * GameConfig.tileWidth;
                        }
                        break;
                    default:
                        break;
                }
                // Without a queued spawn, the change waits until no counted enemy remains and the
                // player stands on an entrance. Example: task 24 at the scene 1 kind-2 entrance
                // queues scene 7 and reloads even with enemies left.
                if (spawnScene == -1 && (enemyCount != 0 || kind == -1)) {
                    break;
                }
                if (task1Done != 0) {
                    int done = task1Done;
                }
                System.out.println("任务是：" + task);
                // A queued spawnScene stays set until loadLevel reads and clears it.
                gameController.reloadGame();
                break;
            }
            default:
                break;
        }
    }

    protected final void render(Painter g) {
        // Each state draws its own screen; frameCounter advances after any of them.
        switch (state) {
            case 0:
            {
                // The map screen clears to black before painting, so a blackout shows only the
                // actor layers above layer 0, the HUD and the overlays.
                g.fillBackground(255, 255, 255);
                g.setColor(0);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                if (!PlayerState.blackout) {
                    GameData.map.paint(g);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                }
                if (frameCounter / 4 % 2 == 0) {
                    flashPhase++;
                }
                if (flashPhase > 4) {
                    flashPhase = 0;
                }
                // Phases 0 to 3 pick white, red, green and blue for the lines below; phase 4 sets
                // no colour, so the lines keep the colour last set.
                if (flashPhase == 0) {
                    g.setColor(0xffffff);
                } else if (flashPhase == 1) {
                    g.setColorRgb(255, 0, 0);
                } else if (flashPhase == 2) {
                    g.setColorRgb(0, 255, 0);
                } else if (flashPhase == 3) {
                    g.setColorRgb(0, 0, 255);
                }
                // With alertLevel 1 both branches draw four diagonal lines, each three pixels wide
                // through the i offset and mapped from map to screen coordinates. While the boss
                // retreats, straight lines along x 227 and y 288 are added.
                if (!CellLogic.bossRetreating) {
                    if (CellLogic.alertLevel == 1) {
                        for (int i = 0; i < 3; i++) {
                            g.drawLine(TileMap.toLocalX(i + 97),
                                    TileMap.toLocalY(292),
                                    TileMap.toLocalX(i + 225),
                                    TileMap.toLocalY(164));
                            g.drawLine(TileMap.toLocalX(i + 101),
                                    TileMap.toLocalY(304),
                                    TileMap.toLocalX(i + 229),
                                    TileMap.toLocalY(432));
                            g.drawLine(TileMap.toLocalX(i + 236),
                                    TileMap.toLocalY(164),
                                    TileMap.toLocalX(i + 364),
                                    TileMap.toLocalY(292));
                            g.drawLine(TileMap.toLocalX(i + 237),
                                    TileMap.toLocalY(433),
                                    TileMap.toLocalX(i + 367),
                                    TileMap.toLocalY(303));
                        }
                    }
                } else if (CellLogic.alertLevel == 1) {
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(TileMap.toLocalX(i + 97), TileMap.toLocalY(292),
                                TileMap.toLocalX(i + 225), TileMap.toLocalY(164));
                        g.drawLine(TileMap.toLocalX(i + 101), TileMap.toLocalY(304),
                                TileMap.toLocalX(i + 229), TileMap.toLocalY(432));
                        g.drawLine(TileMap.toLocalX(i + 236), TileMap.toLocalY(164),
                                TileMap.toLocalX(i + 364), TileMap.toLocalY(292));
                        g.drawLine(TileMap.toLocalX(i + 237), TileMap.toLocalY(433),
                                TileMap.toLocalX(i + 367), TileMap.toLocalY(303));
                        g.drawLine(TileMap.toLocalX(i + 227), TileMap.toLocalY(160),
                                TileMap.toLocalX(i + 227), TileMap.toLocalY(288));
                        g.drawLine(TileMap.toLocalX(i + 227), TileMap.toLocalY(288),
                                TileMap.toLocalX(i + 227), TileMap.toLocalY(432));
                        g.drawLine(TileMap.toLocalX(96), TileMap.toLocalY(i + 288),
                                TileMap.toLocalX(222), TileMap.toLocalY(i + 288));
                        g.drawLine(TileMap.toLocalX(222), TileMap.toLocalY(i + 288),
                                TileMap.toLocalX(368), TileMap.toLocalY(i + 288));
                    }
                }
                // Layers are painted back to front. Later calls cover earlier ones, so the reels
                // overlay at the end sits above everything.
                if (!PlayerState.blackout) {
                    GameData.actors.paintQueue(0, g);
                }
                GameData.actors.paintQueue(1, g);
                GameData.actors.paintQueue(5, g);
                playerState.draw(g);
                GameData.drawQueue.drawQueued(g);
                GameData.actors.paintQueue(3, g);
                // images[11] is drawn at x 0, y 290, then UI group 15 is drawn 25 pixels above the
                // bottom.
                g.drawAt(images[11], 0, 290, 0);
                uiRenderer.drawGroup(g, 15, null, 0, GameData.screenHeight - 25);
                // Read only by the result panel, which draws frame 12 ten pixels above the bottom.
                int y = GameData.screenHeight;
                // Hero types other than 1 and 5 get HP and power bars that move with the map's
                // pixel offset; types 1 and 5 get a single energy bar at fixed coordinates.
                if (heroType != 1 && heroType != 5) {
                    g.drawAt(images[1],
                            53 + GameData.map.getPixelOffsetX(),
                            5 + GameData.map.getPixelOffsetY(), 0);
                    g.drawAt(images[2],
                            53 + GameData.map.getPixelOffsetX(),
                            20 + GameData.map.getPixelOffsetY(), 0);
                    g.setColor(3802922);
                    // Computed in thousandths to keep integer precision, then scaled to the
                    // 65-pixel bar. The fill covers the missing part from the right edge. Example:
                    // HP 30 of 120 gives ratio 250 and width 16, so a 49-pixel fill is drawn
                    // from x 77 to 126. The maximum HP must not be 0.
                    int width = (PlayerState.hp * 1000 / PlayerState.maxHp) *
                            65 / 1000;
                    g.fillRect(126 - (65 - width) + GameData.map.getPixelOffsetX(),
                            7 + GameData.map.getPixelOffsetY(), 65 - width, 8);
                    // Same bar against a maximum of 30. Example: power 15 gives 500 thousandths
                    // and width 32, so a 33-pixel fill is drawn.
                    int powerWidth = (PlayerState.power * 1000 / 30) * 65 / 1000;
                    g.fillRect(126 - (65 - powerWidth) + GameData.map.getPixelOffsetX(),
                            23 + GameData.map.getPixelOffsetY(), 65 - powerWidth, 8);
                    // At full power the gauge alternates frames 72 and 118 every two frames,
                    // adding an outline in colour 65535 on the second.
                    if (PlayerState.power >= 30) {
                        if (frameCounter / 2 % 2 == 0) {
                            g.drawFrame(uiRenderer.getImage(), 72,
                                    48 + GameData.map.getPixelOffsetX(),
                                    33 + GameData.map.getPixelOffsetY(), Graphics.HCENTER | Graphics.VCENTER);
                        } else {
                            g.drawFrame(uiRenderer.getImage(), 118,
                                    48 + GameData.map.getPixelOffsetX(),
                                    33 + GameData.map.getPixelOffsetY(), Graphics.HCENTER | Graphics.VCENTER);
                            g.setColor(65535);
                            g.drawRect(52, 19, 82, 13);
                        }
                    }
                } else {
                    g.drawAt(images[0], 53, 5, 0);
                    g.setColor(3802922);
                    // The alternate HUD measures energy against 10. Example: 4 gives width 26 and
                    // a 39-pixel fill.
                    int width = (PlayerState.energy * 1000 / 10) * 65 / 1000;
                    g.fillRect(126 - (65 - width), 7, 65 - width, 8);
                }
                // The ticket counter sits at the top right: group 33, frame 163 and the count, all
                // moving with the map's pixel offset.
                uiRenderer.drawGroup(g, 33, null,
                        GameData.screenWidth - 35 + GameData.map.getPixelOffsetX(),
                        5 + GameData.map.getPixelOffsetY());
                g.drawFrame(uiRenderer.getImage(), 163,
                        GameData.screenWidth - 30 + GameData.map.getPixelOffsetX(),
                        10 + GameData.map.getPixelOffsetY(), 0);
                Particles.drawNumber(g, images[10], ticketCount,
                        GameData.screenWidth - 20 + GameData.map.getPixelOffsetX(),
                        7 + GameData.map.getPixelOffsetY(), 2, 10, false);
                // The combo display lasts while its timer counts down, one per frame. The stages
                // below alternate the two images between two positions to make them shake, holding
                // at stage 3.
                if (PlayerState.comboTimer > 0) {
                    PlayerState.comboTimer--;
                    Particles.drawNumber(g, images[5], PlayerState.combo,
                            120, 80, 2, 10, true);
                    g.drawAt(images[8], comboBackX, 70, 0);
                    g.drawAt(images[6], comboFrontX, 70, 0);
                    // Example of the shake: stage 0 holds 178 and 167 for two frames, stage 1
                    // holds 175 and 170 for two, stage 2 goes back to 178 and 167 for two, and
                    // stage 3 stays at 175 and 170 until the combo ends.
                    if (effectStage == 0) {
                        comboBackX = 178;
                        comboFrontX = 167;
                        if (effectTimer <= 0) {
                            effectTimer++;
                        } else {
                            effectStage = 1;
                        }
                    } else if (effectStage == 1) {
                        comboBackX = 175;
                        comboFrontX = 170;
                        if (effectTimer < 2) {
                            effectTimer++;
                        } else {
                            effectStage = 2;
                        }
                    } else if (effectStage == 2) {
                        comboBackX = 178;
                        comboFrontX = 167;
                        if (effectTimer < 3) {
                            effectTimer++;
                        } else {
                            effectStage = 3;
                        }
                    } else if (effectStage == 3) {
                        comboBackX = 175;
                        comboFrontX = 170;
                    }
                } else {
                    // When the combo display expires, the best combo keeps the highest combo count
                    // seen before the count is cleared.
                    if (PlayerState.combo >= PlayerState.bestCombo) {
                        PlayerState.bestCombo = PlayerState.combo;
                    }
                    PlayerState.combo = 0;
                    effectStage = 0;
                    effectTimer = 0;
                }
                // The result panel counts each shown tally up by one per frame towards its target.
                // Example: a shown HP 30 below the real HP needs 30 frames to catch up.
                if (PlayerState.resultShown) {
                    uiRenderer.drawGroup(g, 21, null, 0, 0);
                    Particles.drawNumber(g, images[7], PlayerState.shownHp, 170, 58,
                            4, 10, false);
                    Particles.drawNumber(g, images[7], PlayerState.shownCombo, 170, 85,
                            4, 10, false);
                    Particles.drawNumber(g, images[7], PlayerState.shownKills, 170, 115,
                            4, 10, false);
                    if (PlayerState.shownHp < PlayerState.hp) {
                        PlayerState.shownHp++;
                    }
                    if (PlayerState.shownCombo < PlayerState.bestCombo) {
                        PlayerState.shownCombo++;
                    }
                    if (PlayerState.shownKills < PlayerState.stageKills) {
                        PlayerState.shownKills++;
                    }
                    // The result step becomes 4 only once all three tallies have caught up, and
                    // it is not reset here once it is 4 or 5.
                    if (PlayerState.resultStage != 4 && PlayerState.resultStage != 5) {
                        if (PlayerState.shownHp >= PlayerState.hp &&
                                PlayerState.shownCombo >= PlayerState.bestCombo &&
                                PlayerState.shownKills >= PlayerState.stageKills) {
                            PlayerState.resultStage = 4;
                        }
                    }
                    if (PlayerState.resultStage == 5) {
                        AboutScreen.hide();
                    }
                    if (PlayerState.resultStage == 4) {
                        // Grades are tried from row 0 down, and the first row whose three
                        // thresholds are all met wins. Column 0 is a percentage of max HP, while
                        // columns 1 and 2 are absolute. Example: a row with 80 in column 0 and
                        // max HP 200 needs an HP tally ≥ 160. If no row matches, the grade is 4.
                        if (PlayerState.shownHp >= PlayerState.maxHp *
                                PlayerState.GRADE_TABLE[0][0] / 100 &&
                                PlayerState.shownCombo >= PlayerState.GRADE_TABLE[0][1] &&
                                PlayerState.shownKills >= PlayerState.GRADE_TABLE[0][2]) {
                            g.drawFrame(uiRenderer.getImage(), 107, 100, 200, 0);
                            gradeIndex = 0;
                        } else if (PlayerState.shownHp >= PlayerState.maxHp *
                                PlayerState.GRADE_TABLE[1][0] / 100 &&
                                PlayerState.shownCombo >= PlayerState.GRADE_TABLE[1][1] &&
                                PlayerState.shownKills >= PlayerState.GRADE_TABLE[1][2]) {
                            g.drawFrame(uiRenderer.getImage(), 108, 100, 200, 0);
                            gradeIndex = 1;
                        } else if (PlayerState.shownHp >= PlayerState.maxHp *
                                PlayerState.GRADE_TABLE[2][0] / 100 &&
                                PlayerState.shownCombo >= PlayerState.GRADE_TABLE[2][1] &&
                                PlayerState.shownKills >= PlayerState.GRADE_TABLE[2][2]) {
                            g.drawFrame(uiRenderer.getImage(), 109, 100, 200, 0);
                            gradeIndex = 2;
                        } else if (PlayerState.shownHp >= PlayerState.maxHp *
                                PlayerState.GRADE_TABLE[3][0] / 100 &&
                                PlayerState.shownCombo >= PlayerState.GRADE_TABLE[3][1] &&
                                PlayerState.shownKills >= PlayerState.GRADE_TABLE[3][2]) {
                            g.drawFrame(uiRenderer.getImage(), 110, 100, 200, 0);
                            gradeIndex = 3;
                        } else {
                            g.drawFrame(uiRenderer.getImage(), 111, 100, 200, 0);
                            gradeIndex = 4;
                        }
                    }
                    // The bottom-left frame 12 stays until the result step reaches 5, from which
                    // point AboutScreen.hide is called every frame.
                    if (PlayerState.resultStage != 5) {
                        g.drawFrame(uiRenderer.getImage(), 12, 14, y - 10, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                // Hero type 3 also prints HP as a number beside the bars, hidden while the result
                // panel is up.
                if (heroType == 3 && !PlayerState.resultShown) {
                    Particles.drawNumber(g, images[10], PlayerState.hp,
                            80 + GameData.map.getPixelOffsetX(),
                            8 + GameData.map.getPixelOffsetY(), 4, 10, false);
                }
                // The iris, layer 4 and the particles are drawn above the HUD.
                ScriptRunner.drawIris(g);
                GameData.actors.paintQueue(4, g);
                g.setColor(16711680);
                Particles.drawParticles(g);
                // The queued script starts only after the running one ends, and the queue is then
                // emptied.
                if (!ScriptRunner.running && pendingScript != null) {
                    scriptRunner.loadScript(pendingScript);
                    scriptRunner.runScript(pendingScriptEntry);
                    pendingScript = null;
                    pendingScriptEntry = null;
                }
                // After 500 idle frames a random hint from messageTable[1..12] is shown.
                if (!ScriptRunner.running && ++idleFrames > 500) {
                    idleFrames = 0;
                    scriptRunner.showScroll(messageTable[Particles.randomRange(1, 13)], 0);
                }
                // The invulnerability counter falls by one per rendered frame while on the map.
                if (PlayerState.invulnerableTicks > 0) {
                    PlayerState.invulnerableTicks--;
                }
                // The script draws after the HUD and particles and below the reel overlay.
                scriptRunner.render(g);
                if (reelsActive) {
                    switch (reelMode) {
                        case 0:
                        {
                            uiRenderer.drawGroup(g, 25, null, 0, 0);
                            // Mode 0 lays the player's reels in a row at y 95 and the opponent's
                            // at y 140, 32 pixels apart from x 73. Example: reel 4 is drawn at x
                            // 105, y 140.
                            for (int i = 0; i < 6; i++) {
                                if (reelValues[i] != 0) {
                                    if (i < 3) {
                                        g.drawFrame(uiRenderer.getImage(), reelValues[i],
                                                73 + (i << 5), 95, 0);
                                    } else {
                                        g.drawFrame(uiRenderer.getImage(), reelValues[i],
                                                73 + (i - 3 << 5), 140, 0);
                                    }
                                }
                            }
                            Particles.drawNumber(g, images[7], PlayerState.gold,
                                    100, 268, 7, 10, true);
                            if (reelPhase == 0) {
                                textDrawer.drawText(messageTable[15],
                                        GameData.screenWidth - 10, 90, true, -2);
                                uiRenderer.drawGroup(g, 26, null, 0,
                                        GameData.halfScreenHeight - 55);
                                g.setColor(0xffffff);
                                textDrawer.drawBlock(g, 5,
                                        GameData.halfScreenHeight - 30);
                            } else if (reelPhase == 1) {
                                // The selection box cycles through three colours, holding each for
                                // two frames.
                                int color = 0xffffff;
                                if (frameCounter / 2 % 3 == 0) {
                                    color = 16385302;
                                } else if (frameCounter / 2 % 3 == 1) {
                                    color = 0xffffff;
                                } else if (frameCounter / 2 % 3 == 2) {
                                    color = 376314;
                                }
                                g.setColor(color);
                                g.drawRect(reelPositions[selectedSlot][0] - 1,
                                        reelPositions[selectedSlot][1], 29, 38);
                                // Mode 0 moves two slots back per frame and sends 0 and 1 to 15,
                                // so after the first step only odd slots come up: 0, 15, 13 and so
                                // on down to 1, then 15 again.
                                if (selectedSlot > 1) {
                                    selectedSlot -= 2;
                                } else {
                                    selectedSlot = 15;
                                }
                            } else {
                                // judgeReels runs on every result frame to refresh playerPattern;
                                // gold was already settled by the key that finished the picks.
                                int result = judgeReels();
                                if (spinTimer <= 0) {
                                    Particles.drawPanel(g, 8199194, 0,
                                            GameData.halfScreenHeight - 30,
                                            GameData.screenWidth, 50, UiHelper.sprites[6],
                                            UiHelper.sprites[5]);
                                    // A draw shows message 19, a win 16 for three alike or 17
                                    // otherwise, and a loss 18.
                                    if (result == 0) {
                                        textDrawer.drawText(messageTable[19],
                                                GameData.screenWidth - 10, 90, true,
                                                -2);
                                    } else if (result == 1) {
                                        if (playerPattern == 1) {
                                            textDrawer.drawText(messageTable[16],
                                                    GameData.screenWidth - 10, 90,
                                                    true, -2);
                                        } else {
                                            textDrawer.drawText(messageTable[17],
                                                    GameData.screenWidth - 10, 90,
                                                    true, -2);
                                        }
                                    } else {
                                        textDrawer.drawText(messageTable[18],
                                                GameData.screenWidth - 10, 90, true,
                                                -2);
                                    }
                                    g.setColor(0xffffff);
                                    textDrawer.drawBlock(g, 80,
                                            GameData.halfScreenHeight - 20);
                                    g.drawFrame(uiRenderer.getImage(), 12,
                                            GameData.halfScreenWidth - 100,
                                            GameData.halfScreenHeight + 10, Graphics.HCENTER | Graphics.VCENTER);
                                    g.drawFrame(uiRenderer.getImage(), 13,
                                            GameData.halfScreenWidth + 100,
                                            GameData.halfScreenHeight + 10, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    spinTimer--;
                                }
                            }
                            break;
                        }
                        case 1:
                        {
                            // Mode 1 shows the player's reels in one row at y 119 from x 74, 32
                            // pixels apart.
                            uiRenderer.drawGroup(g, 27, null, 0, 0);
                            Particles.drawNumber(g, images[7], PlayerState.gold,
                                    100, 268, 7, 10, true);
                            for (int i = 0; i < 6; i++) {
                                if (reelValues[i] != 0) {
                                    g.drawFrame(uiRenderer.getImage(), reelValues[i],
                                            74 + (i << 5), 119, 0);
                                }
                            }
                            if (reelPhase == 0) {
                                textDrawer.drawText(messageTable[20],
                                        GameData.screenWidth - 10, 90, true, -2);
                                uiRenderer.drawGroup(g, 26, null, 0,
                                        GameData.halfScreenHeight - 55);
                                g.setColor(0xffffff);
                                textDrawer.drawBlock(g, 5,
                                        GameData.halfScreenHeight - 30);
                            } else if (reelPhase == 1) {
                                int color = 0xffffff;
                                if (frameCounter / 2 % 3 == 0) {
                                    color = 16385302;
                                } else if (frameCounter / 2 % 3 == 1) {
                                    color = 0xffffff;
                                } else if (frameCounter / 2 % 3 == 2) {
                                    color = 376314;
                                }
                                g.setColor(color);
                                g.drawRect(reelPositions[selectedSlot][0] - 1,
                                        reelPositions[selectedSlot][1], 29, 38);
                                // Mode 1 moves one slot back per frame, so all 16 slots come up in
                                // turn.
                                if (selectedSlot > 0) {
                                    selectedSlot--;
                                } else {
                                    selectedSlot = 15;
                                }
                            } else {
                                // Only playerPattern matters in mode 1: 1 shows message 21, 0
                                // message 22 and 2 message 23.
                                judgeReels();
                                if (spinTimer <= 0) {
                                    Particles.drawPanel(g, 8199194, 0,
                                            GameData.halfScreenHeight - 30,
                                            GameData.screenWidth, 50, UiHelper.sprites[6],
                                            UiHelper.sprites[5]);
                                    if (playerPattern == 1) {
                                        textDrawer.drawText(messageTable[21],
                                                GameData.screenWidth - 10, 90, true,
                                                -2);
                                    } else if (playerPattern == 0) {
                                        textDrawer.drawText(messageTable[22],
                                                GameData.screenWidth - 10, 90, true,
                                                -2);
                                    } else {
                                        textDrawer.drawText(messageTable[23],
                                                GameData.screenWidth - 10, 90, true,
                                                -2);
                                    }
                                    g.setColor(0xffffff);
                                    textDrawer.drawBlock(g, 80,
                                            GameData.halfScreenHeight - 20);
                                    g.drawFrame(uiRenderer.getImage(), 12,
                                            GameData.halfScreenWidth - 100,
                                            GameData.halfScreenHeight + 10, Graphics.HCENTER | Graphics.VCENTER);
                                    g.drawFrame(uiRenderer.getImage(), 13,
                                            GameData.halfScreenWidth + 100,
                                            GameData.halfScreenHeight + 10, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    spinTimer--;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 1:
            {
                int x = GameData.screenWidth;
                int y = GameData.screenHeight;
                switch (subState) {
                    case 0:
                        g.setColor(30121);
                        g.fillRect(0, 0, x, y);
                        uiRenderer.drawGroup(g, 16, null, 0, 0);
                        // The mirrored arrows bob by one pixel every two frames beside the
                        // selected row. Example: row 2 puts them at y 113.
                        g.drawFrame(uiRenderer.getImage(), 30,
                                0 + frameCounter / 2 % 2 + 210,
                                43 + menuIndex * 35, 0);
                        g.drawTile(uiRenderer.getImage(), 30,
                                0 - frameCounter / 2 % 2 + 15,
                                43 + menuIndex * 35, 0, Sprite.TRANS_MIRROR);
                        break;
                    case 1:
                        g.setColor(30121);
                        g.fillRect(0, 0, x, y);
                        g.setColor(0xffffff);
                        Particles.drawPanel(g, 8199194, 0, 0,
                                GameData.screenWidth, GameData.screenHeight, UiHelper.sprites[6],
                                UiHelper.sprites[5]);
                        g.setColor(0xffffff);
                        // The label reflects MenuScreen.musicOn, which key 12 flips on this page.
                        if (MenuScreen.musicOn) {
                            g.drawString("开", GameData.screenWidth / 2 - 10,
                                    GameData.screenHeight / 2, 0);
                        } else {
                            g.drawString("关", GameData.screenWidth / 2 - 10,
                                    GameData.screenHeight / 2, 0);
                        }
                        g.setColor(0xffffff);
                        g.drawString("返回", GameData.screenWidth - 5,
                                GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                        g.drawString("确定", 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 2:
                        g.setColor(30121);
                        g.fillRect(0, 0, x, y);
                        uiRenderer.drawGroup(g, 19, null, 0, 0);
                        g.setColor(0xffffff);
                        // The help body is helpStrings[0] paged by textDrawer; the two bottom
                        // lines take the helpStrings entries indexed by the current page and by
                        // the page count.
                        textDrawer.drawText(MenuScreen.helpStrings[0],
                                GameData.screenWidth - 30, 260, false, 0);
                        textDrawer.drawBlock(g, 20, 45);
                        TextRenderer.drawTextLine(g, MenuScreen.helpStrings[textDrawer.getCurrentPage()],
                                GameData.halfScreenWidth - 10,
                                GameData.screenHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
                        TextRenderer.drawTextLine(g,
                                MenuScreen.helpStrings[textDrawer.getCount()],
                                GameData.halfScreenWidth + 10,
                                GameData.screenHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 5:
                        Particles.drawPanel(g, 8199194, 0, 0, GameData.screenWidth,
                                GameData.screenHeight, UiHelper.sprites[6], UiHelper.sprites[5]);
                        g.drawFrame(uiRenderer.getImage(), 12, 5,
                                GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawFrame(uiRenderer.getImage(), 13, GameData.screenWidth - 5,
                                GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                        g.setColor(0xffffff);
                        TextRenderer.drawTextLine(g, messageTable[43],
                                GameData.halfScreenWidth, GameData.halfScreenHeight, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2:
            {
                int x = GameData.screenWidth;
                if (!subviewOpen) {
                    uiRenderer.drawGroup(g, 6, null, 0, 0);
                    // The selected entry's description is handed to the text box every frame, and
                    // rows are drawn 25 pixels apart from y 50.
                    if (itemBag.getEntryCount() > 0) {
                        int selected = itemBag.currentItemId();
                        textDrawer.drawText(Tables.entryAt(selected, 2), x - 50, 80,
                                false, -2);
                        for (int row = 0; row < itemBag.unitLimit; row++) {
                            for (int col = 0; col < itemBag.unitSize; col++) {
                                int itemId;
                                if ((itemId = itemBag.itemIdAt(col, row)) >= 0) {
                                    // Entries with a count under 2 are drawn in colour 11184810
                                    // instead of white.
                                    if (itemBag.countOf(itemId) < 2) {
                                        g.setColor(11184810);
                                        TextRenderer.drawTextLine(g,
                                                Tables.entryAt(itemId, 1), 35,
                                                50 + row * 25, 0);
                                    } else {
                                        g.setColor(0xffffff);
                                        TextRenderer.drawTextLine(g,
                                                Tables.entryAt(itemId, 1), 35,
                                                50 + row * 25, 0);
                                    }
                                }
                                if (itemBag.cursorRow() == row) {
                                    g.drawFrame(uiRenderer.getImage(), 30,
                                            GameData.screenWidth - 25 +
                                                    frameCounter / 2 % 2,
                                            51 + row * 25, 0);
                                    g.drawTile(uiRenderer.getImage(), 30,
                                            15 - frameCounter / 2 % 2,
                                            51 + row * 25, 0, Sprite.TRANS_MIRROR);
                                }
                            }
                        }
                    }
                } else {
                    uiRenderer.drawGroup(g, 28, null, 0, 0);
                    textDrawer.drawText(
                            Tables.entryAt(itemBag.currentItemId(), 2),
                            GameData.screenWidth - 20, GameData.screenHeight - 50, false
                            , 0);
                    g.setColor(0xffffff);
                    // More than one page of text switches drawBlock to paging mode -1.
                    int pageMode = 0;
                    if (textDrawer.getCount() > 1) {
                        pageMode = -1;
                    }
                    textDrawer.drawBlock(g, 10, 50, pageMode, 50, true);
                }
                break;
            }
            case 3:
            {
                if (!subviewOpen) {
                    uiRenderer.drawGroup(g, 7, null, 0, 0);
                    g.setColor(0xffffff);
                    // Clipping keeps scrolled rows inside the band from y 50 to 25 pixels above
                    // the bottom. Rows sit at 50 + 25 × (slot − scrollOffset); for example slot 11
                    // with scrollOffset 2 is at y 275.
                    g.setClip(0, 50, GameData.screenWidth, GameData.screenHeight - 75);
                    for (int i = 0; i < collectedTexts.length; i++) {
                        if (collectedIds[i] != -1) {
                            TextRenderer.drawTextLine(g, collectedTexts[i][7],
                                    GameData.halfScreenWidth + 5,
                                    i * 25 + 50 - scrollOffset * 25, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    g.drawFrame(uiRenderer.getImage(), 30,
                            GameData.screenWidth - 30 + frameCounter / 2 % 2,
                            50 + cursorRow * 25, 0);
                    g.drawTile(uiRenderer.getImage(), 30,
                            10 - frameCounter / 2 % 2, 50 + cursorRow * 25, 0, Sprite.TRANS_MIRROR);
                } else {
                    uiRenderer.drawGroup(g, 8, null, 0, 0);
                    // The detail reads slot cursorRow + scrollOffset, which matches the list
                    // because addCollected fills slots in order.
                    textDrawer.drawText(
                            collectedTexts[cursorRow + scrollOffset][8],
                            GameData.screenWidth - 20, GameData.screenHeight - 50, false
                            , 0);
                    int pageMode = 0;
                    if (textDrawer.getCount() > 1) {
                        pageMode = -1;
                    }
                    g.setColor(0xffffff);
                    textDrawer.drawBlock(g, 10, 50, pageMode, 50, true);
                }
                break;
            }
            case 4:
            {
                int x = GameData.screenWidth;
                if (!subviewOpen) {
                    uiRenderer.drawGroup(g, 9, null, 0, 0);
                    if (itemBag.getEntryCount() > 0) {
                        int selected = itemBag.currentItemId();
                        System.out.println("_newId===" + selected);
                        textDrawer.drawText(Tables.entryAt(selected, 2), x - 50, 80,
                                false, -2);
                        for (int row = 0; row < itemBag.unitLimit; row++) {
                            for (int col = 0; col < itemBag.unitSize; col++) {
                                int itemId;
                                if ((itemId = itemBag.itemIdAt(col, row)) >= 0) {
                                    // An entry with a count under 2 shows frame 10; otherwise the
                                    // frame number comes from column 4 of the goods table.
                                    if (itemBag.countOf(itemId) < 2) {
                                        g.setColor(11184810);
                                        g.drawFrame(uiRenderer.getImage(), 10,
                                                GameData.halfScreenWidth + 50,
                                                48 + row * 25, Graphics.TOP | Graphics.HCENTER);
                                    } else {
                                        g.setColor(0xffffff);
                                        g.drawFrame(uiRenderer.getImage(),
                                                Tables.valueAt(itemId, 4),
                                                GameData.halfScreenWidth + 50,
                                                46 + row * 25, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    TextRenderer.drawTextLine(g,
                                            Tables.entryAt(itemId, 1),
                                            GameData.halfScreenWidth - 30,
                                            48 + row * 25, Graphics.TOP | Graphics.HCENTER);
                                }
                                if (itemBag.cursorRow() == row) {
                                    g.drawFrame(uiRenderer.getImage(), 30,
                                            GameData.screenWidth - 30 +
                                                    frameCounter / 2 % 2,
                                            50 + row * 25, 0);
                                    g.drawTile(uiRenderer.getImage(), 30,
                                            10 - frameCounter / 2 % 2,
                                            50 + row * 25, 0, Sprite.TRANS_MIRROR);
                                }
                            }
                        }
                    }
                } else {
                    uiRenderer.drawGroup(g, 24, null, 0, 0);
                    textDrawer.drawText(
                            Tables.entryAt(itemBag.currentItemId(), 2),
                            GameData.screenWidth - 20, GameData.screenHeight - 50, false
                            , 0);
                    g.setColor(0xffffff);
                    int pageMode = 0;
                    if (textDrawer.getCount() > 1) {
                        pageMode = -1;
                    }
                    textDrawer.drawBlock(g, 10, 50, pageMode, 50, true);
                }
                break;
            }
            case 5:
            {
                uiRenderer.drawGroup(g, 10, null, 0, 0);
                break;
            }
            case 6:
            {
                uiRenderer.drawGroup(g, 11, null, 0, 0);
                g.drawFrame(uiRenderer.getImage(), 30,
                        GameData.screenWidth - 20 + frameCounter / 2 % 2,
                        50 + shopIndex * 63, 0);
                g.drawTile(uiRenderer.getImage(), 30,
                        10 - frameCounter / 2 % 2, 50 + shopIndex * 63, 0, Sprite.TRANS_MIRROR);
                Particles.drawNumber(g, images[7], PlayerState.maxHp, 85, 56, 4,
                        10, false);
                // Below level 50 the right-hand column previews the next value. For this row that
                // is max HP + its level + 1; the other rows preview attack + 5 and defense + 1.
                if (PlayerState.hpLevel < 50) {
                    Particles.drawNumber(g, images[7], PlayerState.maxHp +
                            PlayerState.hpLevel + 1, 140, 56, 4, 10, false);
                } else {
                    Particles.drawNumber(g, images[7], PlayerState.maxHp, 140, 56,
                            4, 10, false);
                }
                Particles.drawNumber(g, images[7], PlayerState.attack, 85, 115, 4,
                        10, false);
                if (PlayerState.attackLevel < 50) {
                    Particles.drawNumber(g, images[7], PlayerState.attack + 5, 130,
                            115, 4, 10, false);
                } else {
                    Particles.drawNumber(g, images[7], PlayerState.attack, 130, 115
                            , 4, 10, false);
                }
                Particles.drawNumber(g, images[7], PlayerState.defence, 85, 174, 4,
                        10, false);
                if (PlayerState.defenceLevel < 50) {
                    Particles.drawNumber(g, images[7], PlayerState.defence + 1, 120,
                            174, 4, 10, false);
                } else {
                    Particles.drawNumber(g, images[7], PlayerState.defence, 120, 174
                            , 4, 10, false);
                }
                // The price shown uses the same formula as the buy key. Example: attackLevel 4
                // gives 260.
                int cost = 0;
                if (shopIndex == 0) {
                    cost = 200 + PlayerState.hpLevel * 15;
                }
                if (shopIndex == 1) {
                    cost = 200 + PlayerState.attackLevel * 15;
                }
                if (shopIndex == 2) {
                    cost = 200 + PlayerState.defenceLevel * 15;
                }
                Particles.drawNumber(g, images[7], cost, 100, 235, 7, 10, true);
                Particles.drawNumber(g, images[7], PlayerState.gold, 100, 264,
                        7, 10, true);
                // Level bars scale 0 to 50 onto 104 pixels. Example: level 25 gives 500
                // thousandths and a 52-pixel bar.
                g.setColor(16755200);
                g.fillRect(67, 88, PlayerState.hpLevel * 1000 / 50 * 104 / 1000, 6);
                g.fillRect(67, 149, PlayerState.attackLevel * 1000 / 50 * 104 / 1000, 6);
                g.fillRect(67, 206, PlayerState.defenceLevel * 1000 / 50 * 104 / 1000, 6);
                break;
            }
            case 7:
                renderSubView(g);
                break;
            case 8:
            {
                int x = GameData.screenWidth;
                if (dialogActive == 0) {
                    uiRenderer.drawGroup(g, 32, null, 0, 0);
                    Particles.drawNumber(g, images[7], PlayerState.gold, 90, 10
                            , 7, 10, true);
                    g.drawFrame(uiRenderer.getImage(), 30,
                            0 + frameCounter / 2 % 2 + 210, 43 + menuIndex * 35, 0);
                    g.drawTile(uiRenderer.getImage(), 30,
                            0 - frameCounter / 2 % 2 + 15, 43 + menuIndex * 35, 0, Sprite.TRANS_MIRROR);
                    // The description of the current row comes from messageTable[30 + menuIndex].
                    textDrawer.drawText(messageTable[30 + menuIndex], x - 80,
                            80, false, 0);
                    int pageMode = 0;
                    if (textDrawer.getCount() > 1) {
                        pageMode = -1;
                    }
                    g.setColor(0xffffff);
                    textDrawer.drawBlock(g, 45, 190, pageMode, 50, true);
                } else {
                    AboutScreen.drawAbout(g, dialogKind, true);
                }
                // The script's text is drawn over the store while ScriptRunner.ready is false.
                if (!ScriptRunner.ready) {
                    scriptRunner.render(g);
                }
                break;
            }
            case 9:
                // The payment page draws straight onto GameCanvas.graphics, not the Painter, over
                // a black fill.
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                GameCanvas.graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                SmsPaymentPage.instance.paint(GameCanvas.graphics);
                if (SmsPaymentPage.instance.pageState == SmsPaymentPage.instance.doneState) {
                    // Moving to confirmState in the same frame keeps the reward below from being
                    // applied on the next frame as well.
                    SmsPaymentPage.instance.pageState = SmsPaymentPage.instance.confirmState;
                    // Rewards by kind: 0 gives 5000 gold, 1 gives 2000, 2 gives 8888, 3 sets
                    // rewardCount, 4 fills power, 5 opens quiz page 1 and 6 revives. Kind 0 adds 4
                    // progress points and the others 2.
                    if (dialogKind == 0) {
                        task1Done = 1;
                        PlayerState.gold += 5000;
                        progress += 4;
                    } else if (dialogKind == 1) {
                        task2Done = 1;
                        PlayerState.gold += 2000;
                        progress += 2;
                    } else if (dialogKind == 2) {
                        PlayerState.gold += 8888;
                        progress += 2;
                        textDrawer.reset();
                        AboutScreen.pager.close();
                    } else if (dialogKind == 3) {
                        rewardCount = 4;
                        progress += 2;
                    } else if (dialogKind == 4) {
                        task4Done = 1;
                        PlayerState.power = 30;
                        progress += 2;
                    } else if (dialogKind == 5) {
                        ScriptRunner.quizPage = 1;
                        textDrawer.reset();
                        AboutScreen.pager.close();
                        progress += 2;
                    } else if (dialogKind == 6) {
                        // Kind 6 restores HP to full and resets the counters to 60 only when HP
                        // has run out. It raises energy to at least 10.
                        if (PlayerState.hp <= 0) {
                            PlayerState.hp = PlayerState.maxHp;
                            PlayerState.invulnerableTicks = 60;
                            GameData.actors.setCooldown(GameData.playerLayer,
                                    GameData.playerIndex, (byte) 60);
                            CellLogic.defeated = false;
                        }
                        if (PlayerState.energy <= 10) {
                            PlayerState.energy = 10;
                            ScriptRunner.quizPage = 1;
                        }
                        ScriptRunner.running = false;
                        textDrawer.reset();
                        AboutScreen.pager.close();
                        progress += 2;
                    }
                    // Rewards are tied to exact point totals, so a jump that skips past 4, 6 or
                    // 10 grants nothing. Example: kind 0 from 0 lands on 4 and grants goods 30; a
                    // further kind 1 lands on 6 and grants goods 31.
                    if (progress == 4) {
                        applyGoods(30);
                    } else if (progress == 6) {
                        applyGoods(31);
                    } else if (progress == 10) {
                        applyGoods(32);
                    }
                    // The state is saved right after the reward is applied.
                    ScriptRunner.saveShop();
                }
                break;
            case 10:
                if (offerStage == 0) {
                    // The offer text uses message 41, with the left and right soft-key frames 12
                    // and 13 at the bottom corners.
                    Particles.drawPanel(g, 8199194, 0, 0, GameData.screenWidth,
                            GameData.screenHeight, UiHelper.sprites[6], UiHelper.sprites[5]);
                    textDrawer.drawText(messageTable[41], GameData.screenWidth - 30,
                            260, false, 0);
                    g.setColor(0xffffff);
                    textDrawer.drawBlock(g, 20, 45);
                    g.drawFrame(uiRenderer.getImage(), 12, 16, GameData.screenHeight - 10
                            , Graphics.HCENTER | Graphics.VCENTER);
                    g.drawFrame(uiRenderer.getImage(), 13, GameData.screenWidth - 18,
                            GameData.screenHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                    AboutScreen.drawAbout(g, dialogKind, true);
                }
                break;
            case 11:
                if (offerStage == 0) {
                    Particles.drawPanel(g, 8199194, 0, 0, GameData.screenWidth,
                            GameData.screenHeight, UiHelper.sprites[6], UiHelper.sprites[5]);
                    textDrawer.drawText(messageTable[42], GameData.screenWidth - 30,
                            260, false, 0);
                    g.setColor(0xffffff);
                    textDrawer.drawBlock(g, 20, 45);
                    g.drawFrame(uiRenderer.getImage(), 12, 16, GameData.screenHeight - 10
                            , Graphics.HCENTER | Graphics.VCENTER);
                    g.drawFrame(uiRenderer.getImage(), 13, GameData.screenWidth - 18,
                            GameData.screenHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
                } else if (offerStage == 1) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                    AboutScreen.drawAbout(g, dialogKind, true);
                } else {
                    offerStage = 0;
                    textDrawer.reset();
                }
                break;
            default:
                break;
        }
        // Counted after every state's drawing, so blinks and bobs keep running on all screens.
        frameCounter++;
    }

    /**
     * Draws state 7: the bag list, where every entry is white whatever its count, or the detail
     * page of the current item, using groups 13 and 14.
     */
    private void renderSubView(Painter g) {
        int x = GameData.screenWidth;
        if (!subviewOpen) {
            uiRenderer.drawGroup(g, 13, null, 0, 0);
            if (itemBag.getEntryCount() > 0) {
                int selected = itemBag.currentItemId();
                textDrawer.drawText(Tables.entryAt(selected, 2), x - 50, 80, false,
                        -2);
                for (int row = 0; row < itemBag.unitLimit; row++) {
                    for (int col = 0; col < itemBag.unitSize; col++) {
                        int itemId;
                        if ((itemId = itemBag.itemIdAt(col, row)) >= 0) {
                            g.setColor(0xffffff);
                            TextRenderer.drawTextLine(g, Tables.entryAt(itemId, 1),
                                    GameData.halfScreenWidth, 48 + row * 25, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (itemBag.cursorRow() == row) {
                            g.drawFrame(uiRenderer.getImage(), 30,
                                    GameData.screenWidth - 30 + frameCounter / 2 % 2,
                                    50 + row * 25, 0);
                            g.drawTile(uiRenderer.getImage(), 30,
                                    10 - frameCounter / 2 % 2, 50 + row * 25, 0, Sprite.TRANS_MIRROR);
                        }
                    }
                }
            }
        } else {
            uiRenderer.drawGroup(g, 14, null, 0, 0);
            textDrawer.drawText(Tables.entryAt(itemBag.currentItemId(), 2),
                    GameData.screenWidth - 20, GameData.screenHeight - 50, false, 0);
            g.setColor(0xffffff);
            int pageMode = 0;
            if (textDrawer.getCount() > 1) {
                pageMode = -1;
            }
            textDrawer.drawBlock(g, 10, 50, pageMode, 50, true);
        }
    }

    /**
     * Requires the item bag to exist already. The mission's item is id mission + 62, so mission
     * 0 adds item 62.
     */
    public static boolean loadMission(int mission) {
        // The mission is read from /mission.dat and activated before its item is added.
        TaskManager.addTask("/mission.dat", mission);
        TaskManager.activate(mission);
        itemBag.addItems(mission + 62, 1);
        return true;
    }

    /**
     * Creates the item bag before the item table and the question bank are used. Any IOException
     * leaves later fields unset and is only printed.
     */
    private static void loadDataFiles() {
        try {
            // The goods table is read from /goods.bin with its text from /goods.str before the bag
            // is created.
            Tables.table = new TableLoader();
            Tables.table.load("/goods.bin");
            Tables.table.setSource("/goods.str");
            itemBag = new ItemBag(130, 1);
            itemBag.reset(1, 10, false);
            questionBank = new TableLoader();
            questionBank.load("/tiku.bin");
            questionBank.setSource("/tiku.str");
            // The bag starts with one each of goods 5 to 35 and 64 to 124, which is 31 plus 61, or
            // 92 entries.
            for (int i = 5; i < 36; i++) {
                itemBag.addItems(i, 1);
            }
            for (int i = 64; i < 125; i++) {
                itemBag.addItems(i, 1);
            }
        } catch (IOException e) {
            System.out.println("===================================加载题库错误" + e);
        }
    }

    /**
     * Grants goods id: builds its notice, handles chapter bonuses, adds the item to the bag and
     * completes a collect task when one matches.
     */
    static void applyGoods(int id) {
        // The notice is row 13, then the goods name from column 1 of the goods table, then row 14
        // for kind-1 goods only. Example: lengths 3, 4 and 2 give a 9-code message.
        int prefixLength = messageTable[13].length;
        int nameLength = Tables.entryAt(id, 1).length;
        int suffixLength = messageTable[14].length;
        short[] message;
        if (Tables.valueAt(id, 0) == 1) {
            message = new short[prefixLength + nameLength + suffixLength];
            for (int i = 0; i < prefixLength; i++) {
                message[i] = messageTable[13][i];
            }
            for (int i = 0; i < nameLength; i++) {
                message[i + prefixLength] = Tables.entryAt(id, 1)[i];
            }
            for (int i = 0; i < suffixLength; i++) {
                message[i + prefixLength + nameLength] = messageTable[14][i];
            }
            goodsScore += 5;
        } else {
            message = new short[prefixLength + nameLength];
            for (int i = 0; i < prefixLength; i++) {
                message[i] = messageTable[13][i];
            }
            for (int i = 0; i < nameLength; i++) {
                message[i + prefixLength] = Tables.entryAt(id, 1)[i];
            }
        }
        // Goods of kind above 1 advance chapterCount, and the first three grant goods 12, 13 and
        // 14 by a nested call whose notice is shown before this one. If that goods is also above
        // kind 1, the nested call advances the count again.
        if (Tables.valueAt(id, 0) > 1) {
            if (++chapterCount == 1) {
                applyGoods(12);
            } else if (chapterCount == 2) {
                applyGoods(13);
            } else if (chapterCount == 3) {
                applyGoods(14);
            }
        }
        // Kind-3 goods and ids 30 to 35 are added without a notice.
        if (Tables.valueAt(id, 0) != 3 && id != 30 && id != 31 && id != 32 && id != 33
                && id != 34 && id != 35) {
            scriptRunner.showScroll(message, 0);
        }
        System.out.println("id===" + id);
        System.out.println("SEGoods.GetData(id, 0)===" + Tables.valueAt(id, 0));
        itemBag.addItems(id, 1);
        System.out.println("确认" + itemBag.getEntryCount());
        int task = 0;
        for (int i = 0; i < TaskManager.getActiveCount(); i++) {
            task = TaskManager.getSlotId(i);
        }
        int finishIndex;
        // Only tasks 26, 27 and 43 in scenes 11 or 25 can complete here. A non-negative
        // matchCollect index queues that task's finish script for render to start.
        if ((task == 26 || task == 27 || task == 43) && (GameData.scene.getSceneId() == 11 ||
                GameData.scene.getSceneId() == 25)) {
            if ((finishIndex = TaskManager.matchCollect(id)) >= 0) {
                pendingScript = TaskManager.getName(finishIndex);
                pendingScriptEntry = TaskManager.getFinishName(finishIndex);
                TaskManager.remove(0);
            }
        }
    }

    /**
     * Resets every per-round reel field along with the mode. Anything that leaves or restarts a
     * reel round goes through here, so no stale reels survive into the next round.
     */
    public static void resetReels(int mode) {
        reelMode = mode;
        reelPhase = 0;
        selectedSlot = 0;
        reelsFilled = 0;
        spinTimer = 0;
        reelValues[0] = 0;
        reelValues[1] = 0;
        reelValues[2] = 0;
        reelValues[3] = 0;
        reelValues[4] = 0;
        reelValues[5] = 0;
        playerPattern = 0;
    }

    // ranks the player's three reels against the opponent's: 0 draw, 1 player wins, 2 player loses
    private static int judgeReels() {
        // Ranks: three alike 3, a pair 2, all different 1; the higher rank wins. Example: player
        // 130, 130, 131 is rank 2 and opponent 132, 133, 134 rank 1, so the result is 1. In mode
        // 1, reels 3 to 5 stay 0, which counts as three alike.
        int playerRank;
        if (reelValues[0] == reelValues[1] && reelValues[0] == reelValues[2]) {
            playerRank = 3;
            playerPattern = 1;
        } else if (reelValues[0] != reelValues[1] && reelValues[0] != reelValues[2] &&
                reelValues[1] != reelValues[2]) {
            playerRank = 1;
            playerPattern = 2;
        } else {
            playerRank = 2;
            playerPattern = 0;
        }
        int opponentRank;
        if (reelValues[3] == reelValues[4] && reelValues[3] == reelValues[5]) {
            opponentRank = 3;
        } else if (reelValues[3] != reelValues[4] && reelValues[3] != reelValues[5] &&
                reelValues[4] != reelValues[5]) {
            opponentRank = 1;
        } else {
            opponentRank = 2;
        }
        if (opponentRank > playerRank) {
            return 2;
        }
        if (opponentRank < playerRank) {
            return 1;
        }
        return 0;
    }

    public static void addCollected(int id) {
        // A repeated id is ignored after a scan of all 30 slots; a new id goes into slot
        // collectedCount. Example: with 7 and 9 collected, adding 7 changes nothing and adding 4
        // fills slot 2.
        for (int i = 0; i < collectedIds.length; i++) {
            if (collectedIds[i] == id) {
                return;
            }
        }
        collectedIds[collectedCount] = id;
        collectedCount++;
    }

    static void setupMap(int mode) {
        // Mode 0 writes 0 along four diagonals, from (14, 9) to (6, 17) and (22, 17) and from (6,
        // 19) and (22, 19) to (14, 27), plus 14 paired with 9 to 26 and 6 to 22 paired with 18, in
        // setTile argument order. Mode 1 writes 1 back only on the four diagonals.
        if (mode == 0) {
            for (int i = 0; i < 9; i++) {
                GameData.map.setTile(14 - i, i + 9, (byte) 0);
                GameData.map.setTile(i + 14, i + 9, (byte) 0);
                GameData.map.setTile(i + 6, i + 19, (byte) 0);
                GameData.map.setTile(22 - i, i + 19, (byte) 0);
                GameData.map.setTile(14, i + 9, (byte) 0);
                GameData.map.setTile(14, i + 18, (byte) 0);
                GameData.map.setTile(i + 6, 18, (byte) 0);
                GameData.map.setTile(22 - i, 18, (byte) 0);
            }
        } else if (mode == 1) {
            for (int i = 0; i < 9; i++) {
                GameData.map.setTile(14 - i, i + 9, (byte) 1);
                GameData.map.setTile(i + 14, i + 9, (byte) 1);
                GameData.map.setTile(i + 6, i + 19, (byte) 1);
                GameData.map.setTile(22 - i, i + 19, (byte) 1);
            }
        }
    }

    /**
     * Remembers the current state in AboutScreen.returnState so closePayment can return to it.
     */
    private static void openPayment() {
        SmsPaymentPage.instance.selectItem(dialogKind, 0);
        AboutScreen.returnState = state;
        state = 9;
    }

    private static void closePayment() {
        // Returns to the screen saved by openPayment with the detail page showing again, so
        // backing out of a payment lands back on its offer.
        state = AboutScreen.returnState;
        dialogActive = 1;
    }

    private static void clearDialog() {
        // Returns the store to its list with kind 0.
        dialogKind = 0;
        dialogActive = 0;
    }

}
