/*
 * Acts as the host for a ScriptRunner. evaluateValue answers value queries from grid positions,
 * dialog records and shared counters. executeCommand and issueCommand carry out opcodes and report
 * whether each has finished. Many commands span several calls: the first call opens an overlay or
 * starts a pan or fade and returns false, a key passed through onAction or a frame count sets a
 * done flag, and a later call cleans up and returns true. render draws every overlay each frame
 * and ticks the runner. Static methods write progress, shop and score values to SaveStore in a
 * fixed field order and read them back.
 */
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

import app.combat.engine.GraphicsCanvas;
import app.combat.engine.SaveStore;
import app.combat.engine.Sprite;
import app.combat.engine.SpriteDrawer;
import app.combat.movement.Game;
import app.combat.system.records.Dialog;
import app.combat.system.script.ScriptHost;
import app.combat.system.script.ScriptRunner;

/**
 * Passes itself to the ScriptRunner it creates, so every script query and command in this class
 * reads the runner's current parameters through scriptRunner.
 */
public class Flags implements ScriptHost {
	/**
	 * These three constants equal the literal 5, 5, 5 passed to the ScriptRunner constructor; the
	 * constructor does not read them.
	 */
	final byte stepX = 5;
	final byte stepY = 5;
	final byte stepZ = 5;
	ScriptRunner scriptRunner;
	GameScreen3 game;
	/**
	 * Holds the most recent opcode given to issueCommand, so that a command repeated on every tick
	 * is logged only once, when it changes.
	 */
	int lastCommand = -1;
	/**
	 * Runs from 0 to 45 in steps of 3 through the fade methods; drawFadeCircle turns it into both
	 * the grey level and the circle size.
	 */
	static int fadeStep;
	boolean fadeStarted;
	boolean fadeFinished;

	/**
	 * dialogActive opens on the first startDialog call; dialogCloseRequested is set by
	 * handleDialogInput and read by the next startDialog call, which closes the dialog.
	 */
	public boolean dialogActive;
	public boolean dialogCloseRequested;
	/**
	 * Set to 1, the dialog uses panel 0 and a mirrored portrait that slides in from the right; any
	 * other value uses panel 1 and a portrait that slides in from the left.
	 */
	public int speakerSide;
	public int speakerId;
	public int targetSpeakerId;
	/**
	 * Starts at -1 so the first speaker always slides in; a repeat speaker keeps the portrait
	 * offset it already had.
	 */
	public int currentSpeakerId;
	/**
	 * Horizontal portrait position, moved 10 pixels per drawn frame by drawDialog until it reaches
	 * its resting place.
	 */
	public int portraitOffset;
	public Sprite portrait;
	public Sprite[] frames;
	/**
	 * Shared counter for tickWait; it goes back to 0 each time a wait finishes.
	 */
	public int tickCounter = 0;
	/**
	 * panelOpen is set by togglePanel; panelCloseRequested is set by a fire key in onAction and
	 * consumed by the next togglePanel call.
	 */
	public boolean panelOpen = false;
	public boolean panelCloseRequested = false;
	/**
	 * Loaded on demand in render while the panel is open, and set back to null when it closes so
	 * the next opening loads it again.
	 */
	public Sprite xinImage;

	/**
	 * Ticker text and its mode: a textIndex of 0 hides the ticker after one pass, any other value
	 * scrolls it again from the right edge.
	 */
	public short[] pendingText;
	public int textIndex = 0;
	/**
	 * Static, so the ticker position and visibility are shared by every instance and by the static
	 * resetTextState.
	 */
	static int textX = 0;
	static boolean textShowing = false;

	/**
	 * Set by setCommandKind from the last key pressed; -1 when that key maps to no kind.
	 * checkChoice compares script choices against it.
	 */
	public int commandKind = 0;

	public boolean menuOpen;
	public boolean menuDone;
	
	/**
	 * Seven text pages per chapter, filled by loadChapter: page 0 is shown in answer mode, pages 1
	 * to 4 are the four answer rows, and pages 5 and 6 go with menuState 2 and 1.
	 */
	public short[][] pages;
	/**
	 * Gates both drawStatusBar and handleOption; it is cleared by a correct answer and by
	 * updateFadeIn when energy is gone.
	 */
	public boolean loaded;
	/**
	 * Stays -1 until handleOption copies targetChoice into it on a correct answer; opcode 53 waits
	 * for the two to match.
	 */
	public byte selectedOption;
	/**
	 * 0 while choosing a row, 3 after a wrong answer, 2 after choosing row 4, 1 after choosing row
	 * 5; any select key outside state 0 returns to 0.
	 */
	static byte menuState;
	public byte selectedIndex;
	/**
	 * Row index of the correct answer, stored by opcode 53 before the script waits on it.
	 */
	static byte targetChoice;
	static final byte MODE_NONE 			=0;
	static final byte MODE_ONE				=1;
	static final byte MODE_TWO				=2;
	static final byte MODE_THREE			=3;
	static boolean autoPlay =false;
	/**
	 * Number of frames during which handleOption ignores keys; loadChapter sets it to 20 and
	 * drawStatusBar counts it down once per drawn frame.
	 */
	int cooldown=0;
	/**
	 * While true, drawStatusBar covers the whole screen with a prompt; the back key in
	 * handleOption clears it.
	 */
	boolean answerPrompt = false;
	/**
	 * Completion slots: resetFlags fills them with -1, opcode 56 sets one to 0, and allFlagsSet is
	 * true once no slot holds -1.
	 */
	public int[] flags;

	/**
	 * 0 when no pan is running, 1 while startTimedAction waits for the HUD pan to end.
	 */
	public int transitionStage = 0;

	/**
	 * Mirrors the dialog fields for the jifen overlay; jifenTimer counts frames only for kind 0.
	 */
	public boolean jifenOpen;
	public boolean jifenDone;
	public int jifenKind;
	public int jifenTimer;

	/**
	 * Static like the ticker flags, so an open task overlay is shared state rather than per
	 * instance.
	 */
	static boolean taskOpen = false;
	int taskId;
	/**
	 * Despite the name, drawDialog uses these entries as frame indices into the frame set image,
	 * looked up by speakerId, so a speakerId must be between 0 and 16.
	 */
	public int[] keyCodes = new int[] { 10, 9, 8, 7, 32, 45, 10, 119, 10, 51,
			125, 126, 127, 128, 10, 10, 10 };

	/**
	 * Counts render frames from 0 to 100 and wraps; frameIndex / 2 % 2 gives the blink phase used
	 * by the dialog indicator and the answer arrows.
	 */
	public int frameIndex;
	/**
	 * Set by every issueCommand call and cleared by opcodes 18, 57 and 60.
	 */
	public static boolean busy;
	/**
	 * Base record store name; the shop and jifen stores are named by appending a suffix to it.
	 */
	static String savePrefix = "baozi";

	public Flags(GameScreen3 game) {
		this.game = game;
		scriptRunner = new ScriptRunner(this, false, 5, 5, 5);
		fadeStep = 0;
		tickCounter = 0;
		fadeStarted = false;
		fadeFinished = false;
		panelCloseRequested = false;
		panelOpen = false;
		busy = false;
		loaded = false;
		xinImage = null;
		currentSpeakerId = -1;
		selectedOption = -1;
		frames = new Sprite[2];
		frameIndex = 0;
		pages = new short[7][];
		// The script paths are set before any script is loaded through this runner.
		ScriptRunner.setPaths("/script/", ".str");
		// A failed frame load is only printed, leaving that frames entry null for drawDialog to
		// draw.
		try {
			frames[0] = Sprite.load("0_0.dat");
			frames[1] = Sprite.load("0_1.dat");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the runner and drops it, so no other method of this object can be called afterwards
	 * without a NullPointerException.
	 */
	public void dispose() {
		scriptRunner.close();
		scriptRunner = null;
		frames = null;
		frameIndex = 0;
		pages = null;
		flags = null;
	}

	// Answers a value query from the running script; unknown ids echo back.
	public int evaluateValue(int expressionType) {
		int result = 0;
		int portraitId;

		switch (expressionType) {
		case 30:
			// Returns Particles.pick over the first two script values.
			result = Particles.pick(scriptRunner.readValue(0), scriptRunner.readValue(1));
			break;

		case 31:
			// Opcodes 31 to 34 pass the first two parameters, a group and an index, straight to a
			// grid query and return its answer.
			result = Game.grid.getX(scriptRunner.readParam(0), scriptRunner.readParam(1));
			break;

		case 32:
			result = Game.grid.getY(scriptRunner.readParam(0), scriptRunner.readParam(1));
			break;

        case 33:
            result = Game.grid.getState(scriptRunner.readParam(0), scriptRunner.readParam(1));
        break;

        case 34:
            result = Game.grid.getDistance(scriptRunner.readParam(0), scriptRunner.readParam(1));
            break;

        case 58:
            // Counts only while energy is positive: scoreTotal goes up by one and statF by five.
            // Rewards fire only at exactly 1, 10 and 20, so each is granted once as the count
            // passes it. The energy value is returned either way.
            if (GameScreen4.energy > 0)
            {
                GameScreen3.scoreTotal += 1;
                GameScreen3.statF += 5;
                if (GameScreen3.scoreTotal == 1)
                    GameScreen3.grantReward(9);
                else if (GameScreen3.scoreTotal == 10)
                    GameScreen3.grantReward(10);
                else if (GameScreen3.scoreTotal == 20)
                    GameScreen3.grantReward(11);
            }
            result = GameScreen4.energy;
            break;

		case 65:
			portraitId = scriptRunner.readValue(0);
			// Returns how many goods of the id given by the first script value are held.
			result = game.goods.count(portraitId);
			break;

		case 67:
			// The loop leaves the last entry of Dialog in portraitId, or 0 when Dialog is empty;
			// opcodes 80, 81 and 79 find the last entry the same way.
			portraitId = 0;
			for (int i = 0; i < Dialog.size(); i++)
				portraitId = Dialog.get(i);
			result = portraitId;
			break;

		case 72:
			result = GameScreen4.pendingAction;
			break;

		case 75:
			result = GameScreen4.busy;
			break;

		case 80:
			portraitId = 0;
			for (int i = 0; i < Dialog.size(); i++)
				portraitId = Dialog.get(i);
			// The last entry picks the counter: 17 reports bonusA, anything else bonusB. A stored
			// 3 is reset to 0 before it is reported, so a counter at 3 both reads and becomes 0.
			if (portraitId == 17) 
			{				
				if(GameScreen3.bonusA == 3)
				{
					GameScreen3.bonusA = 0;
				}
				
				result = GameScreen3.bonusA;
				break;
				
			}
			
			
			if(GameScreen3.bonusB == 3)
			{
				GameScreen3.bonusB = 0;
			}
			result = GameScreen3.bonusB;
			break;


		case 81:
			portraitId = 0;
			for (int i = 0; i < Dialog.size(); i++)
				portraitId = Dialog.get(i);
			result = portraitId;
			break;

		// Returns 0 only when the first value lies strictly between the second and the third; for
		// example 5, 2, 8 gives 0 while 2, 2, 8 gives 1.
		case 82:
			if ((int) scriptRunner.readValue(0) > (int) scriptRunner.readValue(1)
					&& (int) scriptRunner.readValue(0) < (int) scriptRunner.readValue(2))
				result = 0;
			else
				result = 1;
			break;

		default:
			// Unknown ids echo back, so a script asking for id 99 gets 99.
			result = expressionType;
			break;
		}
		return result;
	}


	// Runs a script command; returns true once the command has finished.
	public boolean executeCommand(int opcode) {
		boolean blocking = false;

		switch (opcode) {
		case 0:
		case 1:
			// Opcodes 0 and 1 stay pending until the HUD reports that it is done.
			blocking = Game.hud.isDone();
			break;

		case 4: {
			int col = scriptRunner.readParam(0);
			int ownerId = scriptRunner.readParam(1);
			// Pans to a unit at speed and delay 15, taking at least two calls through
			// startTimedAction.
			blocking = startTimedAction(col, ownerId, 15, 15);
			break;
		}

		case 8:
			// Parameter 0 selects the coordinate mode: 0 scales tile coordinates by the tile size,
			// 1 takes pixels, 2 adds the HUD origin, 3 uses an existing unit's position with its
			// layer added to y, and 4 uses that position without the layer. Parameter 7 is cast to
			// byte and then short, so 200 arrives as -56.
			if (scriptRunner.readParam(0) == 0)
				Game.grid.addSprite(scriptRunner.readParam(1), scriptRunner.readParam(2) * MapDebugRenderer.tileWidth,
						scriptRunner.readParam(3) * MapDebugRenderer.tileHeight, (short) scriptRunner.readParam(4),
						(byte) scriptRunner.readParam(5), (byte) scriptRunner.readParam(6), (byte) 0, (byte) 0,
						(byte) 0, (short) (byte) scriptRunner.readParam(7));
			else if (scriptRunner.readParam(0) == 1)
				Game.grid.addSprite(scriptRunner.readParam(1), scriptRunner.readParam(2), scriptRunner.readParam(3),
						(short) scriptRunner.readParam(4), (byte) scriptRunner.readParam(5),
						(byte) scriptRunner.readParam(6), (byte) 0, (byte) 0, (byte) 0,
						(short) (byte) scriptRunner.readParam(7));
			else if (scriptRunner.readParam(0) == 2)
				Game.grid.addSprite(
						scriptRunner.readParam(1),
						Game.hud.originX() + scriptRunner.readParam(2),
						Game.hud.originY() + scriptRunner.readParam(3),
						(short) scriptRunner.readParam(4),
						(byte) scriptRunner.readParam(5),
						(byte) scriptRunner.readParam(6),
						(byte) 0,
						(byte) 0,
						(byte) 0,
						(short) (byte) scriptRunner.readParam(7));
			else if (scriptRunner.readParam(0) == 3) {
				// The anchor unit is found from group parameter 2 and owner parameter 3, and its
				// x, y and layer are read through that group.
				int unitId = Game.grid.getIndex(scriptRunner.readParam(2), scriptRunner.readParam(3));
				int xa = Game.grid.getX(scriptRunner.readParam(2), unitId);
				int ya = Game.grid.getY(scriptRunner.readParam(2), unitId);
				int za = Game.grid.getLayer(scriptRunner.readParam(2), unitId);
				Game.grid.addSprite(scriptRunner.readParam(1), xa, ya + za, (short) scriptRunner.readParam(4),
						(byte) scriptRunner.readParam(5), (byte) scriptRunner.readParam(6), (byte) 0, (byte) 0,
						(byte) 0, (short) (byte) scriptRunner.readParam(7));
			} else if (scriptRunner.readParam(0) == 4) {
				int unitId = Game.grid.getIndex(scriptRunner.readParam(2), scriptRunner.readParam(3));
				int xa = Game.grid.getX(scriptRunner.readParam(2), unitId);
				int ya = Game.grid.getY(scriptRunner.readParam(2), unitId);
				Game.grid.addSprite(scriptRunner.readParam(1), xa, ya, (short) scriptRunner.readParam(4),
						(byte) scriptRunner.readParam(5), (byte) scriptRunner.readParam(6), (byte) 0, (byte) 0,
						(byte) 0, (short) (byte) scriptRunner.readParam(7));
			}
			// Sprite creation finishes in a single call in every mode, including modes outside 0
			// to 4, which add nothing.
			blocking = true;
			break;

		case 10: {
			// Mode 0 moves the unit onto another unit's position found from parameters 3 and 4;
			// mode 1 uses parameters 3 and 4 as tile coordinates multiplied by tileWidth.
			int unitIdA = Game.grid.getIndex(scriptRunner.readParam(1), scriptRunner.readParam(2));
			if (scriptRunner.readParam(0) == 0) {
				int xb = Game.grid.getX(scriptRunner.readParam(3),
						Game.grid.getIndex(scriptRunner.readParam(3), scriptRunner.readParam(4)));
				int yb = Game.grid.getY(scriptRunner.readParam(3),
						Game.grid.getIndex(scriptRunner.readParam(3), scriptRunner.readParam(4)));
				Game.grid.setPosition(scriptRunner.readParam(1), unitIdA, xb, yb);
			} else if (scriptRunner.readParam(0) == 1) {
				Game.grid.setPosition(
						scriptRunner.readParam(1),
						unitIdA,
						scriptRunner.readParam(3)
								* MapDebugRenderer.tileWidth,
						scriptRunner.readParam(4)
								* MapDebugRenderer.tileWidth);
			}
			blocking = true;
			break;
		}

		case 11: {
			// Opcodes 11 to 13 resolve a unit from group and owner, then set its state or mode, or
			// make it visible, and finish at once.
			int groupIdA = scriptRunner.readParam(0);
			int unitIdA = Game.grid.getIndex(groupIdA, scriptRunner.readParam(1));
			Game.grid.setState(groupIdA, unitIdA, (byte) scriptRunner.readParam(2));
			blocking = true;
			break;
		}

		case 12: {
			int groupIdA = scriptRunner.readParam(0);
			int unitIdA = Game.grid.getIndex(groupIdA, scriptRunner.readParam(1));
			Game.grid.setMode(groupIdA, unitIdA, (byte) scriptRunner.readParam(2));
			blocking = true;
			break;
		}

		case 13: {
			int groupIdA = scriptRunner.readParam(0);
			int unitIdA = Game.grid.getIndex(groupIdA, scriptRunner.readParam(1));
			Game.grid.setVisible(groupIdA, unitIdA, true);
			blocking = true;
			break;
		}

		case 14:
			Game.hud.setPanel((byte) 2, (byte) 5, (byte) 5, (short) 50);
			blocking = true;
			break;

		case 15:
			Game.hud.clear();
			blocking = true;
			break;

		case 17:
			// Runs as many script files as parameter 0 gives, taking each file name from argument
			// i + 1 through SpriteDrawer.toArg.
			for (int i = 0; i < scriptRunner.readParam(0); i++)
				scriptRunner.runFile(SpriteDrawer.toArg(scriptRunner.readArgs(i + 1)));
			blocking = true;
			break;

		case 18:
			// Resets the runner and clears busy; if a menu unit is recorded and layer 4 does not
			// contain it, that unit is made visible again, then the recorded menu and hover
			// positions are cleared.
			scriptRunner.reset();
			busy = false;
			if (GameScreen4.menuId != -1 && !Game.grid.contains(4, GameScreen4.menuId))
				Game.grid.setVisible(4, GameScreen4.menuId, true);
			GameScreen4.menuId = -1;
			GameScreen4.hoverRow = -1;
			GameScreen4.hoverCol = -1;
			blocking = true;
			break;

		case 20: {
			// The page arguments are read on every call, but startDialog uses them only on the
			// call that opens the dialog.
			short[] pageData = scriptRunner.readArgs(3);
			blocking = startDialog(scriptRunner.readParam(0), scriptRunner.readParam(1),
					scriptRunner.readParam(2), pageData);
			break;
		}

		case 21:
			blocking = updateFadeIn();
			break;

		case 22:
			blocking = updateFadeOut();
			break;

		case 36: {
			// Stays pending until the last key's commandKind equals parameter 0.
			blocking = checkChoice(scriptRunner.readParam(0));
			break;
		}

		case 37:
			// Sets the fade fully on at once, without stepping.
			fadeStep = 45;
			blocking = true;
			break;

		case 38:
			// Waits parameter 0 calls; a value of 1 or less finishes on the first call.
			blocking = tickWait(scriptRunner.readParam(0));
			break;

		case 39:
			buildTileRow();
			blocking = true;
			break;

		case 40:
			clearTiles();
			blocking = true;
			break;

		case 41:
			blocking = advanceUnit(scriptRunner.readParam(0), scriptRunner.readParam(1),
					scriptRunner.readParam(2), scriptRunner.readParam(3),
					scriptRunner.readParam(4));
			break;

		case 42:
			blocking = advanceMove(scriptRunner.readParam(0), scriptRunner.readParam(1),
					scriptRunner.readParam(2), scriptRunner.readParam(3),
					scriptRunner.readParam(4), scriptRunner.readParam(5),
					scriptRunner.readParam(6));
			break;

		case 43: {
			blocking = togglePanel();
			break;
		}

		case 44:
			// Opcodes 44 and 45 switch GameScreen4.active; turning it off also clears the hover
			// position. handleTaskInput reads this flag.
			GameScreen4.active = true;
			blocking = true;
			break;

		case 45:
			GameScreen4.active = false;
			GameScreen4.hoverRow = -1;
			GameScreen4.hoverCol = -1;
			blocking = true;
			break;

		case 46: {
			// Units 1 and 2 of group 2 whose GameScreen4 flag is 0 are moved onto the chapter's
			// unit in group 2; flags set to -1 by opcode 63 keep their units in place.
			int xc = Game.grid.getX(2, Game.chapter);
			int yc = Game.grid.getY(2, Game.chapter);
			if (GameScreen4.flags[0] == 0)
				Game.grid.setPosition(2, 1, xc, yc);
			if (GameScreen4.flags[1] == 0)
				Game.grid.setPosition(2, 2, xc, yc);
			GameScreen4.hoverRow = -1;
			GameScreen4.hoverCol = -1;
			blocking = true;
			break;
		}

		case 47: {
			// Starts the ticker and finishes at once; the script does not wait for the text to
			// scroll.
			short[] s2 = scriptRunner.readArgs(0);
			showText(s2, scriptRunner.readParam(1));
			blocking = true;
			break;
		}

		case 48:
			resetTextState();
			blocking = true;
			break;

		case 49: {
			short[] s = scriptRunner.readArgs(0);
			blocking = startMenu(s);
			break;
		}

		case 50: {
			game.loadMission(scriptRunner.readParam(0));
			blocking = true;
			break;
		}

		case 51:
			// Parameter 0 of 0, 1 or 2 sets the chapter, the state of grid unit 3 in group 3 to 0,
			// 2 or 4, and taskType to 1, 3 or 5. Any other value keeps the current chapter, which
			// setPage then uses.
			if (scriptRunner.readParam(0) == 0) {
				Game.chapter = 0;
				Game.grid.setState(3, 3, (byte) 0);
				game.taskType = 1;
			} else if (scriptRunner.readParam(0) == 1) {
				Game.grid.setState(3, 3, (byte) 2);
				Game.chapter = 1;
				game.taskType = 3;
			} else if (scriptRunner.readParam(0) == 2) {
				Game.grid.setState(3, 3, (byte) 4);
				Game.chapter = 2;
				game.taskType = 5;
			}
			Game.hud.setPage(2, Game.chapter);
			blocking = true;
			break;

		case 52: {
			loadChapter(scriptRunner.readParam(0));
			blocking = true;
			break;
		}

		case 53: {
			// When energy is 0 the question finishes at once; otherwise it waits until
			// handleOption records a correct answer equal to targetChoice.
			targetChoice = (byte) scriptRunner.readParam(0);
			if (GameScreen4.energy == 0) {
				blocking = true;
				break;
			}
			blocking = selectedOption == targetChoice;
			break;
		}

		case 54:
			// Opcode 54 sizes the flag array by its parameter, 55 waits for every slot to be
			// cleared, and 56 clears one slot by index.
			resetFlags(scriptRunner.readParam(0));
			blocking = true;
			break;

		case 55:
			blocking = allFlagsSet();
			break;

		case 56:
			flags[scriptRunner.readParam(0)] = 0;
			blocking = true;
			break;

		case 57: {
					busy = false;
					game.engine.stop();
					blocking = true;
					break;
		}

		case 59:
			// When loadFlag is not 4, started is set and the command stays pending. When loadFlag
			// is 4 it waits while started is true; onAction clears started on a fire key, after
			// which loadFlag goes to 0, the target unit state to 0, and the command finishes.
			if (GameScreen4.loadFlag != 4) {
				GameScreen4.started = true;
				blocking = false;
				break;
			}
			if (GameScreen4.started) {
				blocking = false;
			} else {
				GameScreen4.loadFlag = 0;
				Game.grid.setState(Game.targetId, Game.chapter, (byte) 0);
				blocking = true;
			}
			break;

		case 60:
			// Resets the runner and stores map position fields from parameters 0 to 4; both pixel
			// positions are multiplied by tileHeight.
			scriptRunner.reset();
			busy = false;
			GameScreen3.mapCol = (byte)scriptRunner.readParam(0);
			GameScreen3.mapRow = (byte)scriptRunner.readParam(1);
			GameScreen3.mapFlag = (byte)scriptRunner.readParam(2);
			GameScreen3.mapPixelX = scriptRunner.readParam(3) * MapDebugRenderer.tileHeight;
			GameScreen3.mapPixelY = scriptRunner.readParam(4) * MapDebugRenderer.tileHeight;
			blocking = true;
			break;
		
		case 61:
 			// Flips autoToggle: 0 becomes 1 and every other value becomes 0.
 			if (GameScreen3.autoToggle == 0) 
 			{
 				GameScreen3.autoToggle = 1;
 				
 			} else 
 			{
 				GameScreen3.autoToggle = 0;
 				
 			}
 			blocking = true;
			break;

		case 62: 
		{
			short[] s2 = scriptRunner.readArgs(0);
			blocking = startJifen(s2, scriptRunner.readParam(1));
			break;
		}

		case 63:
			// Opcode 63 marks a GameScreen4 flag as -1 and opcode 64 marks it 0; opcode 46 reads
			// these flags and saveGame stores the first two.
			GameScreen4.flags[scriptRunner.readParam(0)] = (byte)-1;
			blocking = true;
			break;

		case 64:
			GameScreen4.flags[scriptRunner.readParam(0)] = (byte)0;
			blocking = true;
			break;

		case 66: {
			// A negative parameter is subtracted, which raises GameScreen4.busy by its size: -50
			// adds 50. Zero or more grants that reward number.
			if (scriptRunner.readParam(0) < 0) {
				GameScreen4.busy -= scriptRunner.readParam(0);
				blocking = true;
				break;
			}
			GameScreen3.grantReward(
					scriptRunner.readParam(0));
			blocking = true;
			break;
		}

		case 68:
			// Stores parameter 0 in the first taskStatus slot still at -1; when no slot is free
			// nothing is stored, and the command finishes either way.
			for (int i = 0; i < game.taskStatus.length; i++) 
			{
				if (game.taskStatus[i] == -1) 
				{
					game.taskStatus[i] = scriptRunner.readParam(0);
					blocking = true;
					break;
				}
			}
			
			blocking = true;
			break;

		case 69: {
			int idx = Game.grid.getIndex(1, scriptRunner.readParam(0));
			Game.grid.setFlag(
					1,
					idx,
					(byte) scriptRunner
							.readParam(1));
			blocking = true;
			break;
		}

		case 70:
			// Kills the unit of group 1 found from parameter 0, passing true as the third
			// argument.
			UnitController.killUnit(1,
					Game.grid.getIndex(1, scriptRunner.readParam(0)),
					true);
			blocking = true;
			break;
		case 71:
			startTask();
			blocking = true;
			break;
			
		case 73: {
				// Shows a fixed ticker text and saves the game, including the shop store.
				showTextIfIdle(GameScreen3.textSets[27], 0);
				saveGame();
				blocking = true;
				break;
			}
			
			
		case 74: 
		{
			// Resets the battle with parameter 0, marks it running and lowers GameScreen4.busy by
			// 200.
			GameScreen3.resetBattle(scriptRunner.readParam(0));
			GameScreen3.inBattle = true;
			GameScreen4.busy -= 200;
			blocking = true;
			break;
		}
		case 76:
			GameScreen4.savedSpeed = GameScreen4.speedLimit;
			blocking = true;
			break;
		
		case 77:
			// statC rises by one per call, and rewards are granted only when it lands exactly on
			// 3, 5 or 10.
			GameScreen3.statC += 1;
			if(GameScreen3.statC==3)
			{
				GameScreen3.grantReward(24);
			}else if(GameScreen3.statC==5)
			{
				GameScreen3.grantReward(25);
			}else if(GameScreen3.statC==10)
			{
				GameScreen3.grantReward(26);
			}
			blocking = true;
			break;
			
		case 78:
			// steps counts the same way, with rewards at exactly 3, 8 and 15.
			GameScreen3.steps += 1;
			if(GameScreen3.steps==3)
			{
				GameScreen3.grantReward(33);
			}else if(GameScreen3.steps==8)
			{
				GameScreen3.grantReward(34);
			}else if(GameScreen3.steps==15)
			{
				GameScreen3.grantReward(35);
			}
			blocking = true;
			break;

		case 79:
			portraitId = 0;
			for (int i = 0; i < Dialog.size(); i++)
				portraitId = Dialog.get(i);

			
			// For last entry 17 with bonusA at 1 or 3, and for entry 41 with bonusB at 1 or 3, the
			// command finishes at once.
			if (portraitId == 17) 
			{				
				if(GameScreen3.bonusA == 1 || GameScreen3.bonusA == 3)
				{
					blocking = true;
					break;
				}
				
				// Otherwise entry 17 with GameScreen3.state at 0 stops the music, switches state
				// to 8 with next state 1, resets the cursor and shows the menu panel. A failure
				// while stopping the music is printed and the switch still goes ahead.
				if (GameScreen3.state == 0) 
				{
					System.out.println("进了222222222222222222222222");
					try 
					{
						GameScreen.stopMusic();
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
					
					GameScreen3.state = (byte)8;
					GameScreen3.nextState = (byte)1;
					GameScreen3.menuCursor=0;
					GameMenuScreen.panel.show();
				}
				
			}else if(portraitId == 41)
			{
				if(GameScreen3.bonusB == 1 || GameScreen3.bonusB == 3)
				{
					blocking = true;
					break;
				}
			}
		
			// The command stays pending while state is 8, so it finishes only after the menu
			// screen moves state on.
			if(GameScreen3.state==(byte)8)
			{
				blocking = false;
			}else
			{
				blocking = true;
			}
			
			break;
			
		default:
			// Unknown opcodes return false.
			blocking = false;
			break;
		}
		return blocking;
	}

	/**
	 * Marks the host busy for any opcode, including unknown ones.
	 */
	public boolean issueCommand(int opcode) {
		boolean blocking = false;
		busy = true;
		if (lastCommand != opcode) {
			lastCommand = opcode;
			System.out.println("发布命令：" + opcode);
		}
		switch (opcode) {
		case 0:
			Game.hud.setSpeed(scriptRunner.readParam(0),
					scriptRunner.readParam(1));
			// Parameter 2 equal to 1 finishes the command at once; any other value leaves it
			// reported as unfinished.
			blocking = scriptRunner.readParam(2) == 1;
			break;

		case 1:
			// Parameter 0 picks the direction of a move by parameter 1 pixels: 0 adds to y, 1
			// subtracts from y, 2 subtracts from x, 3 adds to x.
			if (scriptRunner.readParam(0) == 1)
				Game.hud.setPosition(Game.hud.getX(),
						Game.hud.getY() - scriptRunner.readParam(1));
			else if (scriptRunner.readParam(0) == 2)
				Game.hud.setPosition(Game.hud.getX()
						- scriptRunner.readParam(1), Game.hud.getY());
			else if (scriptRunner.readParam(0) == 0)
				Game.hud.setPosition(Game.hud.getX(),
						scriptRunner.readParam(1) + Game.hud.getY());
			else if (scriptRunner.readParam(0) == 3)
				Game.hud.setPosition(Game.hud.getX()
						+ scriptRunner.readParam(1), Game.hud.getY());
			blocking = scriptRunner.readParam(2) == 1;
			break;

		case 3:
			
			
			Game.hud.setOffset(scriptRunner.readParam(0),
					scriptRunner.readParam(1));
			blocking = true;
			break;

		case 4: {
			// The unit is looked up but not used; only parameter 2 decides whether the command
			// finishes.
			int unitId = Game.grid.getIndex(scriptRunner.readParam(0),
					scriptRunner.readParam(1));
			blocking = scriptRunner.readParam(2) == 1;
			break;
		}

		case 5: {
			int groupId = scriptRunner.readParam(0);
			int unitId = Game.grid.getIndex(groupId,
					scriptRunner.readParam(1));
			// Points the HUD at the resolved unit's current pixel position.
			Game.hud.setTarget(Game.grid.getX(groupId, unitId),
					Game.grid.getY(groupId, unitId));
			blocking = true;
			break;
		}

		case 6:
			Game.hud.setBox(scriptRunner.readParam(0),
					scriptRunner.readParam(1), scriptRunner.readParam(2),
					scriptRunner.readParam(3));
			blocking = true;
			break;

		case 7:
			Game.hud.reset();
			blocking = true;
			break;

		case 23:
			// Opcodes 23 and 24 pause and resume the game screen and finish at once.
			game.paused = true;
			blocking = true;
			break;

		case 24:
			game.paused = false;
			blocking = true;
			break;

		default:
			break;
		}
		return blocking;
	}

	/**
	 * An IOException while loading is ignored, so a missing script file gives no error.
	 */
	public void loadScript(String fileName) {
		try {
			scriptRunner.loadFile(fileName, false);
		} catch (IOException e) {
		}
	}

	/**
	 * Always returns true, whatever the run does.
	 */
	public boolean runScriptFile(String fileName) {
		scriptRunner.runFile(fileName);
		return true;
	}


	/**
	 * Later draws land on top of earlier ones, so the dialog is drawn first and the panel last;
	 * the runner is ticked between the dialog and the other overlays.
	 */
	public void render(GraphicsCanvas g) {
		drawDialog(g);
		scriptRunner.tick();
		drawText(g);
		drawMenu(g);
		drawJifen(g);
		drawStatusBar(g);
		drawTask(g);

		if (panelOpen) {
			if (xinImage == null)
				try {
					xinImage = Sprite.load("xin.dat");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			g.drawSprite(xinImage, Game.centerX, Game.centerY, 3);
			int i = 0;
			// Lays the panel sprite's frames out as a 13 by 11 grid of 16 pixel cells starting at
			// (20, 55), using frames 0 to 142 in row order.
			for (int row = 0; row < 13; row++) {
				for (int col = 0; col < 11; col++, i++)
					g.drawFrame(xinImage, i, 20 + col * 16,
							row * 16 + 55, 0);
			}
			g.drawFrame(game.frameSet.getImage(), 12, Game.centerX - 70, Game.centerY + 90, 3);
		}

		// frameIndex takes 101 values, 0 to 100, before it wraps.
		if (frameIndex < 100)
			frameIndex++;
		else
			frameIndex = 0;
	}

	/**
	 * While the panel is open, every key is swallowed and only fire requests a close.
	 */
	public void onAction(int opcode) {
		if (panelOpen) {
			if (opcode == Game.keyFire)
				panelCloseRequested = true;
			return;
		}
		// With loadFlag 4, a fire key ends the wait of opcode 59 and counts a finished battle by
		// type; each type's good is given only when its counter lands exactly on 8, 5 or 3.
		if (GameScreen4.loadFlag == 4) {
			if (opcode == Game.keyFire) {
	
				GameScreen4.started = false;
				GameScreen4.pauseTicks = 0;
				GameScreen4.drawFlag = 0;
				GameScreen4.waitTimer = 0;

				if (GameScreen3.battleType==(byte)0) 
				{
					GameScreen3.statA++;
					if(GameScreen3.statA==8)
					{			
						GameScreen3.goods.add(20, 1);				
					}
				}else if (GameScreen3.battleType==(byte)1) 
				{
					GameScreen3.statB++;
					if(GameScreen3.statB==5)
					{			
						GameScreen3.goods.add(19, 1);				
					}
				}else if (GameScreen3.battleType==(byte)2) 
				{
					GameScreen3.statH++;
					if(GameScreen3.statH==3)
					{			
						GameScreen3.goods.add(18, 1);				
					}
				}
				
				System.out.println("==S："+GameScreen3.statA);
				System.out.println("==A："+GameScreen3.statB);
				System.out.println("==B："+GameScreen3.statH);
			}
		}else if (GameScreen4.loadFlag == 5) {
			// With loadFlag 5 the key goes to the menu screen; with any other flag a fire key
			// copies three GameScreen4 values into their counterparts.
			GameMenuScreen.setStep(opcode);
		}else if (opcode == Game.keyFire) {
			GameScreen4.pressCount = GameScreen4.savedSpeed;
			GameScreen4.skipCount = GameScreen4.waitTimer;
			GameScreen4.drawFlag = GameScreen4.pauseTicks;
		}
		

		// Every overlay handler then sees the same key, and setCommandKind runs before the dialog,
		// option and task handlers.
		handleMenuInput(opcode);
		handleJifenInput(opcode);

		setCommandKind(opcode);

		handleDialogInput(opcode);
		handleOption(opcode);
		handleTaskInput(opcode);
	}

	/**
	 * Clears loaded when energy is gone. While fadeStarted is false a call sets the step to 0 and
	 * returns false; each later call adds 3 until 45, so from 0 it takes 15 more calls to reach 45
	 * and the 17th call returns true.
	 */
	public boolean updateFadeIn() {
		if (GameScreen4.energy <= 0)
			loaded = false;

		if (!fadeStarted) {
			fadeStarted = true;
			fadeFinished = false;
			fadeStep = 0;
		} else if (fadeStep < 45) {
			fadeStep += 3;
		} else
			fadeFinished = true;
		if (fadeFinished) {
			fadeFinished = false;
			fadeFinished = false;
			return true;
		}
		return false;
	}

	/**
	 * Mirrors updateFadeIn, stepping from 45 down to 0 by 3 and returning true on the call after
	 * it reaches 0.
	 */
	public boolean updateFadeOut() {
		if (!fadeStarted) {
			fadeStarted = true;
			fadeFinished = false;
			fadeStep = 45;
		} else if (fadeStep > 0) {
			fadeStep -= 3;
		} else
			fadeFinished = true;
		if (fadeFinished) {
			fadeFinished = false;
			fadeFinished = false;
			return true;
		}
		return false;
	}

	/**
	 * The grey level equals fadeStep. The circle's left edge is -105 + (45 - fadeStep) * 5 and its
	 * width fadeStep * 10, so its centre stays at (120, 160) while the diameter goes from 0 to
	 * 450.
	 */
	public void drawFadeCircle(GraphicsCanvas g) {
		g.setRgb(0 + fadeStep, 0 + fadeStep, 0 + fadeStep);
		GameCanvas.graphics.fillArc(-105 + (45 - fadeStep) * 5, -65 + (45 - fadeStep)
				* 5, fadeStep * 10, fadeStep * 10, 0, 360);
	}

	/**
	 * Returns false on the opening call and while the dialog stays open; the call after
	 * handleDialogInput requests a close clears the drawer, closes the dialog and returns true.
	 */
	public boolean startDialog(int speakerId, int side, int style,
			short[] pageData) {
		int w = Game.screenWidth;
		int h = Game.screenWidth;
		if (!dialogActive) {
			targetSpeakerId = (byte) side;
			game.drawer.clear();
			game.drawer.showText(pageData, w - 20, 50, true, 0);
			dialogActive = true;
			dialogCloseRequested = false;
			speakerSide = (byte) side;
			this.speakerId = (byte) speakerId;
			// The old portrait is dropped first, so a speaker id with no mapped file shows no
			// portrait.
			if (portrait != null)
				portrait = null;
			try {
				if (speakerId == 1)
					portrait = Sprite.load("p4.dat");
				else if(speakerId == 2)
					portrait = Sprite.load("p5.dat");
				else if(speakerId==3)
					portrait = Sprite.load("p3.dat");
				else if(speakerId==4)
					portrait = Sprite.load("p6.dat");
				else if(speakerId==5)
					portrait = Sprite.load("p1.dat");
				else if(speakerId==7)
					portrait = Sprite.load("p2.dat");
				else if(speakerId==9)
					portrait = Sprite.load("p7.dat");
				else if(speakerId==10)
					portrait = Sprite.load("p12.dat");
				else if(speakerId==11)
					portrait = Sprite.load("p8.dat");
				else if(speakerId==12)
					portrait = Sprite.load("p11.dat");
				else if(speakerId==13)
					portrait = Sprite.load("p10.dat");
				
				
				System.out.println("说话的人是：" + speakerId);
				if (portrait != null) 
				{
					// A new speaker slides in from the side they stand on.
					if (side == 0 && currentSpeakerId != speakerId) 
					{
						portraitOffset = -portrait.width();
					} else if(currentSpeakerId != speakerId){
						portraitOffset = Game.screenWidth;
					}
				}
				currentSpeakerId = speakerId;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (dialogCloseRequested) {
			game.drawer.clear();
			dialogCloseRequested = false;
			dialogActive = false;
			return true;
		}
		return false;
	}

	/**
	 * While a dialog is open it swallows every key. Keys 18 and 4 request a close only once the
	 * drawer reports done, so an early press does nothing.
	 */
	public boolean handleDialogInput(int keyCode) {
		if (!dialogActive)
			return false;

		if ((keyCode == 18) || (keyCode == 4)) {
			if (game.drawer.isDone()) {
				dialogCloseRequested = true;
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Nothing is drawn once a close is requested, even though the dialog stays active until
	 * startDialog runs again.
	 */
	public void drawDialog(GraphicsCanvas g) {
		if (!dialogActive || dialogCloseRequested) {
			return;
		}
		int w = Game.screenWidth;
		int h = Game.screenHeight;
		int uy = -4 +Game.hud.getOffsetY();
		byte ux = (byte) Game.hud.getOffsetX();
		
		
		
		g.setClip(0, 0, w, h);
		if (speakerSide == 1) {
			g.setClip(0, 0, w, h);
			game.frameSet.drawPanel(g, 0, null, ux, h - 75 + uy);
			g.drawFrame(game.frameSet.getImage(), keyCodes[speakerId], 5 + ux, h - 72 + uy, 0);
			if (portrait != null) {
				// The mirrored portrait slides left 10 pixels per frame until it is no further
				// right than screenWidth minus its width. With screenWidth 240 and width 60 it
				// goes from 240 to 180 in six frames; with width 55 it stops at 180, five pixels
				// past its limit.
				if (portraitOffset > Game.screenWidth - portrait.width())
					portraitOffset -= 10;
				g.drawFrameMirror(portrait, portraitOffset + ux, h - 54+ uy, 36, 0);
			}
		} else {
			g.setClip(0, 0, w, h);
			game.frameSet.drawPanel(g, 1, null, ux, h - 75 + uy);
			g.drawFrame(game.frameSet.getImage(), 
					keyCodes[speakerId], w - 5 + ux, h - 72 + uy, 24);
			if (portrait != null) {
				// On the other side the portrait slides right by 10 from minus its width until the
				// offset is 0 or more, which can end a few pixels past 0.
				if (portraitOffset < 0)
					portraitOffset += 10;
				g.drawSprite(portrait, portraitOffset + ux, h - 54+ uy, 36);
			}
		}	
		// The indicator switches between the two frames every two render frames.
		g.drawSprite(frames[(frameIndex / 2 % 2)], 
				Game.screenWidth - 10, h - 10, 3);
		g.setColor(16777215);
		game.drawer.draw(g, 15 + ux, h - 47+ uy);
		g.setClip(0, 0, w, h);
	}
	
	/**
	 * Counts calls, not time, and finishes on the call where the count reaches value.
	 */
	public boolean tickWait(int value) {
		tickCounter += 1;
		if (tickCounter >= value) {
			tickCounter = 0;
			return true;
		}
		return false;
	}

	public void buildTileRow() {
		for (int i = 0; i < 24; i++) {
			// Adds 24 layer 4 sprites 10 pixels apart, 10 pixels above the HUD origin. The last
			// argument 200 + i wraps through byte, giving -56 up to -33.
			Game.grid.addSprite(4, Game.hud.originX() + i * 10,
					Game.hud.originY() - 10, (short)23,
					(byte) Particles.pick(0, 3),(byte)0, 
					(byte) 0, (byte) 0, (byte) 0, (short)(byte)(200 + i));
		}
	}

	public void clearTiles() {
		// Removes the whole of layer 4, including sprites added by opcode 8 in that layer.
		Game.grid.clearLayer(4);
	}

	public boolean advanceUnit(int groupId, int ownerId, int targetX,
			int walkState, int endState) {
		int x = 0;
		int step = 0;
		
		
		// Converts the unit's pixel x to a column by dividing by tileHeight before comparing with
		// the target.
		int unitId = Game.grid.getIndex(groupId, ownerId);
		int currentX = Game.grid.getX(groupId, unitId)
				/ MapDebugRenderer.tileHeight;
		return stepGoalBy(groupId, unitId, walkState, endState, currentX, targetX);
	}
	

	// Walks the unit one step towards the target column; true once it is there.
	private boolean stepGoalBy(int groupId, int unitId, int walkState, int endState, int currentX, int targetX) {
		// Mode 2 when the target lies at a lower column, mode 3 when higher, with the walk state
		// written only when it differs; on arrival the end state is set and the call returns true.
		if (currentX > targetX) {
			Game.grid.setMode(groupId, unitId, (byte) 2);
			if (Game.grid.getState(groupId, unitId) != walkState)
				Game.grid.setState(groupId, unitId, (byte) walkState);
		} else if (currentX >= targetX) {
			Game.grid.setState(groupId, unitId, (byte) endState);
			return true;
		} else {
			Game.grid.setMode(groupId, unitId, (byte) 3);
			if (Game.grid.getState(groupId, unitId) != walkState)
				Game.grid.setState(groupId, unitId, (byte) walkState);
		}
		return false;
	}

	public boolean advanceMove(int groupId, int ownerId, int targetY, int stateA, int stateB,
			int stateC, int stateD) {
		int x = 0;
		int z = 0;
		// Converts the unit's pixel y to a row by dividing by tileHeight.
		int unitId = Game.grid.getIndex(groupId, ownerId);
		int cy = Game.grid.getY(groupId, unitId) / MapDebugRenderer.tileHeight;
		return stepMoveGoal(groupId, unitId, stateA, stateB, stateC, stateD, cy, targetY);
	}

	// Walks the unit one step towards the target row; true once it is there.
	private boolean stepMoveGoal(int groupId, int unitId, int stateA, int stateB, int stateC, int stateD, int cy, int y) {
		// Above the target row, mode 1 is set only when the state is being changed to stateA.
		// Below it, mode 0 is set the same way. So a unit already in stateA keeps its current
		// mode.
		if (cy > y) {
			if (Game.grid.getState(groupId, unitId) != stateA) {
				Game.grid.setState(groupId, unitId, (byte) stateA);
				Game.grid.setMode(groupId, unitId, (byte) 1);
			}
		} else if (cy >= y) {
			// On arrival stateA becomes stateC and stateB becomes stateD; any other state is left
			// as it is, and the call returns true.
			if (Game.grid.getState(groupId, unitId) == stateA)
				Game.grid.setState(groupId, unitId, (byte) stateC);
			else if (Game.grid.getState(groupId, unitId) == stateB)
				Game.grid.setState(groupId, unitId, (byte) stateD);
			return true;
		} else {
			if (Game.grid.getState(groupId, unitId) != stateA) {
				Game.grid.setMode(groupId, unitId, (byte) 0);
				Game.grid.setState(groupId, unitId, (byte) stateA);
			}
		}
		return false;
	}

	/**
	 * The first call opens the panel and later calls return false until onAction requests a close;
	 * that call closes the panel, drops its image and returns true.
	 */
	public boolean togglePanel() {
		if (!panelOpen) {
			panelOpen = true;
		} else if (panelCloseRequested) {
			panelCloseRequested = false;
			panelOpen = false;
			xinImage = null;
			return true;
		}
		return false;
	}

	public boolean showText(short[] pageData, int flag) {

		// Does nothing while GameScreen3.state is 0; otherwise it behaves like showTextIfIdle.
		if(GameScreen3.state==(byte)0)
		{
			return false;
		}
		
		if (!textShowing) {
			game.drawer.clear();
			textShowing = true;
			// The text is drawn at textX + 60, so starting textX at screenWidth - 60 puts it
			// exactly at the right edge.
			textX = Game.screenWidth - 60;
			pendingText = pageData;
			this.textIndex = flag;
		}
		return false;
	}

	public boolean showTextIfIdle(short[] pageData, int flag) {
		// A ticker already showing is left as it is, so new text waits until the current one ends.
		if (!textShowing) {
			game.drawer.clear();
			textShowing = true;
			textX = Game.screenWidth - 60;
			pendingText = pageData;
			this.textIndex = flag;
		}
		return false;
	}

	public void drawText(GraphicsCanvas g) {
		if (!textShowing)
			return;
		// Scroll the ticker left; when it has passed, stop or start over.
		if (textX > -game.drawer.elapsed() * pendingText.length) {
			// The text moves 4 pixels per frame until textX reaches minus elapsed times the text
			// length.
			textX -= 4;
		} else if (textIndex == 0) {
			textShowing = false;
		} else
			textX = Game.screenWidth;
		// Draws a 32 pixel band across the top, then clips the text to 10 pixels inside each side
		// and 30 pixels high.
		Particles.drawFrame(g,8199194, 0,  0, 
		Game.screenWidth , 32, 
		LevelSelectScreen.images[6], LevelSelectScreen.images[5]);
		g.setColor(16777215);
		g.setClip(10, 0, Game.screenWidth - 20, 30);
		game.drawer.drawTextRow(g, pendingText, textX + 60, 7, 0);
	}

	static void resetTextState() {
		// Also parks the ticker at the right edge, so the next showText sets its own start point.
		textShowing = false;
		textX = Game.screenWidth;
	}

	public boolean checkChoice(int choice) {
		// A match on kind 0 also runs the talk trigger check before the command finishes.
		if (choice == commandKind) {
			if (commandKind == 0)
			{			
				GameScreen4.checkTalkTrigger();
			}
			return true;
		}
		return false;
	}

	public void setCommandKind(int index) {
		// Pairs of codes share a kind: 14 and 0 give 2, 16 and 2 give 4, 17 and 3 give 6, 15 and 1
		// give 8. Every other unlisted code gives -1.
		if (index == 5)
			commandKind = 0;
		else if (index == 6)
			commandKind = 1;
		else if ((index == 14) || (index == 0))
			commandKind = 2;
		else if (index == 7)
			commandKind = 3;
		else if ((index == 16) || (index == 2))
			commandKind = 4;
		else if (index == 18)
			commandKind = 5;
		else if ((index == 17) || (index == 3))
			commandKind = 6;
		else if (index == 8)
			commandKind = 7;
		else if ((index == 15) || (index == 1))
			commandKind = 8;
		else if (index == 9)
			commandKind = 9;
		else
			commandKind = -1;
	}

	/**
	 * Follows the startDialog pattern: open on the first call, finish on the call after
	 * handleMenuInput marks it done.
	 */
	public boolean startMenu(short[] pageData) {
		int w = Game.screenWidth;
		int h = Game.screenWidth;
		if (!menuOpen) {
			game.drawer.clear();
			game.drawer.showText(pageData, w - 50, 80, true, -2);
			menuOpen = true;
			menuDone = false;
		} else if (menuDone) {
			game.drawer.clear();
			menuDone = false;
			menuOpen = false;
			return true;
		}
		return false;
	}

	/**
	 * Swallows all keys while open; fire marks it done only once the drawer has shown all its
	 * text.
	 */
	public boolean handleMenuInput(int keyCode) {
		if (!menuOpen)
			return false;
		if (keyCode == Game.keyFire) {
			if (game.drawer.isDone()) {
				menuDone = true;
			}
			return true;
		}
		return true;
	}


	public void drawMenu(GraphicsCanvas g) {
		if (!menuOpen || menuDone)
			return;
		int w = Game.screenWidth;
		int h = Game.screenHeight;
		int uy = -7 + Game.hud.getOffsetY();
		byte ux = (byte) Game.hud.getOffsetX();
		g.setClip(0, 0, w, h);
		// Centres a 96 pixel band vertically at y = (h - 96) / 2.
		Particles
	    .drawFrame(g,8199194,  
		   0,  (h-96)/2, 
		  Game.screenWidth,  96, 
		  LevelSelectScreen.images[6], 
		  LevelSelectScreen.images[5]);
		g.drawFrame(game.frameSet.getImage(), 12, 
				Game.centerX - 100, h/2 + 36, 3);
		g.setColor(16777215);
		
		
		
		game.drawer.draw(g, 23 + ux, h/2 - 34);
		g.setClip(0, 0, w, h);
	}

	public void loadChapter(int chapterId) {
		// Fills all seven pages, then resets the answer state, records the chapter slot and blocks
		// input for 20 frames.
		for (int pageIdx = 0; pageIdx < 7; pageIdx++) {
			pages[pageIdx] = game.questionBank.lookup(chapterId, pageIdx);
		}
		loaded = true;
		autoPlay =false;
		menuState = 0;
		game.drawer.clear();
		selectedOption = -1;
		selectedIndex = 0;
		game.recordSlot(chapterId);
		cooldown=20;
	}

	public void drawStatusBar(GraphicsCanvas g) {
		int w = Game.screenWidth;
		int h = Game.screenHeight;
		int ux = 0;
		int uy = 0;
		int tx = 0;
		int ty = 0;
		// Energy maps to a 65 pixel bar: health is 65 * 100 * energy / 1000, and the filled
		// rectangle covers the 65 - health pixels missing at the bar's left, always ending at x
		// 184. Energy 4 gives health 26 and fills x 145 to 184; energy 10 fills nothing.
		int energy = 1000*GameScreen4.energy/10;
		int health = 65*energy/1000;
		int k = 65;
		int j = 179-(k-health);
		int m = k-health;
		if (!loaded)
			return;
		// The countdown happens here, so it advances only on frames where the quiz is drawn.
		if (cooldown>0) 
		{			
			cooldown--;
		}
		

		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		game.frameSet.drawPanel(g, 2, null, 0, 0);
		
		// Energy 10 draws three frames, energy 1 to 9 draws frame energy + 19 with one more frame,
		// so energy 3 uses frame 22, and any other value draws a single frame.
		if (GameScreen4.energy == 10) {			
			g.drawFrame(game.frameSet.getImage(), 14, ux + 168-10, uy + 8, 0);
			g.drawFrame(game.frameSet.getImage(), 14, ux + 162-10, uy + 8, 0);
			g.drawFrame(game.frameSet.getImage(), 20, ux + 156-10, uy + 8, 0);
		
		}else{
			if (GameScreen4.energy > 0 && GameScreen4.energy < 10) 
			{
				g.drawFrame(game.frameSet.getImage(), GameScreen4.energy + 19, ux + 156-5, uy + 8, 0);
				g.drawFrame(game.frameSet.getImage(), 14, ux + 162-5, uy + 8, 0);
			}else
			{
				g.drawFrame(game.frameSet.getImage(), 14, ux + 168-10, uy + 8, 0);
			}
		}
		
		g.setColor(3802922);
		g.fillRect(j + 5, 23, m, 9);

		g.setClip(0, 0, w, h);
		g.setColor(16777215);
		// Answer rows 1 to 4 are drawn 20 pixels apart below the screen middle.
		for (int j0 = 0; j0 < 4; j0++)
			game.drawer.drawTextRow(g, pages[j0 + 1],
					Game.centerX + 5, 
					h/2 + j0 * 20 +33,
					17);
		if (menuState == 0) {
			game.drawer.showText(pages[0], 220, 130, false, 0);
			tx = ux + 15;
			ty = uy + 50;
			// Blinking arrows around the highlighted answer row.
			int arrowRight = ux + 215 + frameIndex / 2 % 2;
			int arrowLeft = ux + 15 - frameIndex / 2 % 2;
			// Rows 4 and 5 bring the arrows closer together; the arrow y is uy + 190 +
			// selectedIndex * 20.
			if (selectedIndex > 3) {
				arrowRight = ux + 165 + frameIndex / 2 % 2;
				arrowLeft = ux + 65 - frameIndex / 2 % 2;
			}
			g.drawFrame(game.frameSet.getImage(), 30, 
					arrowRight, 
					uy + 190 + selectedIndex * 20, 0);
			g.drawFrameEx(game.frameSet.getImage(), 30, 
					arrowLeft, 
					uy + 190 + selectedIndex * 20, 0, 2);
		} else if (menuState == 3) {
			game.drawer.showText(game.textSets[0], 160, 25, false, 0);
			tx = ux + 60;
			ty = uy + 120;
			game.frameSet.drawPanel(g, 5, null, 0,  Game.centerY-60);
		} else if (menuState == 2) {
			game.drawer.showText(pages[5], 140, 90, false, 0);
			tx = ux + 50;
			ty = uy + 80;
			game.frameSet.drawPanel(g, 3, null, 
					Game.centerX - 80, 
					Game.centerY - 120);
		} else if (menuState == 1) {
			game.drawer.showText(pages[6], 140, 90, false, 0);
			tx = ux + 50;
			ty = uy + 80;
			game.frameSet.drawPanel(g, 3, null, 
					Game.centerX - 80, 
					Game.centerY - 120);
		}
		g.setClip(0,0, w,h);
		g.setColor(16777215);
		int yOffset = 0;
		// The cursor is drawn one step up when the drawer holds more than one entry.
		if (game.drawer.count() > 1)
			yOffset = -1;
		game.drawer.drawCursor(g, tx, ty, yOffset, 60, true);
		// The prompt is drawn last, so it hides the whole quiz along with two labels at the bottom
		// corners.
		if(answerPrompt)
		{
			g.setColor(0);
			g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			g.setColor(16777215);
			g.drawString("查看答案将花费", Game.centerX, Game.centerY-45, 1 | 0x10);
			g.drawString("3000金币,金钱不", Game.centerX, Game.centerY-15, 1 | 0x10);
			g.drawString("足时点击确定将", Game.centerX, Game.centerY+15, 1 | 0x10);
			g.drawString("进入充值界面。", Game.centerX, Game.centerY+45, 1 | 0x10);
			g.drawString("确定", 0, Game.screenHeight-5, 4 | 0x20);
			g.drawString("返回", Game.screenWidth, Game.screenHeight-5, 8 | 0x20);
		}
	}

	public void handleOption(int keyCode) {
		
		
		// Keys are ignored until a chapter is loaded and during the cooldown after loading.
		if (!loaded)
			return;
		if (cooldown>0) {
			return;
		}
		if ((keyCode == 15) || (keyCode == 1) || (keyCode == 14) || (keyCode == 0)) {

			
			
		
		// Keys 15 and 1 move the selection down, up to row 5, and keys 14 and 0 move it up, down
		// to row 0; both work only in answer mode.
		if ((keyCode == 15) || (keyCode == 1)) 
			{
			if ((menuState == 0) && (selectedIndex < 5))
				selectedIndex += 1;
			}else if ((keyCode == 14) || (keyCode == 0)) 
			{
				if ((menuState == 0) && (selectedIndex > 0)) 
				{
					selectedIndex -= 1;
				}
			}
			
			
		} else if ((keyCode == 18) || (keyCode == 4) || (keyCode == 12)) {
			
			if (menuState == 0) {
				// Rows 0 to 3 are answers: the correct one records selectedOption and clears
				// loaded, which ends the quiz, while a wrong one costs 2 energy and shows state 3.
				if (selectedIndex < 4) {
					if (targetChoice == selectedIndex) {
						selectedOption = targetChoice;
						loaded = false;
					} else {
						menuState = 3;
						GameScreen4.energy -= 2;
					}
				} else if (selectedIndex == 4) {
					menuState = 2;
					GameScreen4.energy -= 2;
				} else if(GameScreen4.energy>=2) {
					GameScreen4.energy -= 2;
					menuState = 1;
				}
				
				
			} else if (menuState == 3) {
				menuState = 0;
				game.drawer.clear();
			}else if(menuState != 3){
				menuState = 0;
			}
			game.drawer.clear();
			// Energy is clamped after the deduction, so a wrong answer at energy 1 leaves 0 rather
			// than -1.
			if(GameScreen4.energy<0)
			{
				GameScreen4.energy = 0;
			}
			
		} else if (keyCode == Game.keyBack) {
			
			// Back returns from states 1 and 2 to answer mode and closes the prompt in every
			// state.
			if ((menuState == 2) || (menuState == 1)) {
				menuState = 0;
				game.drawer.clear();
			}
			answerPrompt = false;
			game.drawer.clear();
		}
		
	}

	/**
	 * Uses the argument as the array length, not as a bit mask; a negative value throws
	 * NegativeArraySizeException.
	 */
	public void resetFlags(int flagMask) {
		if (flags != null)
			flags = null;
		flags = new int[flagMask];
		for (int i = 0; i < flags.length; i++)
			flags[i] = -1;
	}

	/**
	 * An empty array counts as all set and returns true.
	 */
	public boolean allFlagsSet() {
		for (int i = 0; i < flags.length; i++)
			if (flags[i] == -1)
				return false;
		return true;
	}

	public boolean startTimedAction(int groupId, int unitId, int speed, int delay) {
		boolean blocking = false;
		// The first call resolves the unit and starts the HUD pan; later calls return true once
		// the pan is done and reset the stage for the next use.
		if (transitionStage == 0) {
			int targetId = Game.grid.getIndex(groupId, unitId);
			transitionStage = 1;
			Game.hud.startPan(groupId, targetId, speed, delay);
		} else if (Game.hud.isDone()) {
			transitionStage = 0;
			blocking = true;
		}
		return blocking;
	}

	/**
	 * Same open and close pattern as startDialog; the kind decides whether a key or the timer ends
	 * it.
	 */
	public boolean startJifen(short[] pageData, int kind) {
		int w = Game.screenWidth;
		int h = Game.screenHeight;
		if (!jifenOpen) {
			game.drawer.clear();
			game.drawer.showText(pageData, w - 10, h - 30, true, -2);
			jifenOpen = true;
			jifenDone = false;
			jifenKind = kind;
			jifenTimer = 45;
		} else if (jifenDone) {
			game.drawer.clear();
			jifenDone = false;
			jifenOpen = false;
			return true;
		}
		return false;
	}

	/**
	 * Kind 0 does not consume keys and returns false, so other handlers still act on them; other
	 * kinds swallow every key and close on fire once the text is done.
	 */
	public boolean handleJifenInput(int keyCode) {
		if (!jifenOpen)
			return false;
		if (jifenKind != 0) {
			if (keyCode == Game.keyFire) {
				if (game.drawer.isDone()) {
					jifenDone = true;
				}
				return true;
			}
			return true;
		}
		return false;
	}

	public void drawJifen(GraphicsCanvas g) {
		if (!jifenOpen || jifenDone)
			return;
		int w = Game.screenWidth;
		int h = Game.screenHeight;
		int uy = -7 + Game.hud.getOffsetY();
		byte ux = (byte) Game.hud.getOffsetX();
		g.setClip(0, 0, w, h);
		g.setColor(16777215);
		
		
		if (jifenKind == 0) {
			game.drawer.draw(g, 70 + ux, h/2 - 80);
		} else
			game.drawer.draw(g, 10 + ux, h/2 - 80);

		g.setClip(0, 0, w, h);

		// Kind 0 closes itself after a timeout; the others wait for a key.
		if (jifenKind == 0) {
			// From 45, the timer reaches 1 after 44 frames and the 45th drawn frame marks the
			// overlay done.
			if (jifenTimer > 1)
				jifenTimer--;
			else
				jifenDone = true;
		} else if (jifenKind == 1) {
			game.drawer.drawTextRow(g, game.textSets[24], 3, h, 36);
		} else{	
			game.drawer.drawTextRow(g, game.textSets[24], 3, h, 36);
			game.drawer.drawTextRow(g, game.textSets[36], w - 3, h, 40);
		}
	}

	public void startTask() {
		// The last Dialog entry, or 0 when Dialog is empty, decides whether a task is offered.
		int sceneId = 0;
		for (int i = 0; i < Dialog.size(); i++) {
			sceneId = Dialog.get(i);
		}

		// Entries below 18, and entries 45 and 49, only unpause the game and open no task.
		if ((sceneId < 18)|| sceneId==45 || sceneId==49) {
			GameScreen3.paused = false;
			return;
		}

		if (!taskOpen) {
			game.drawer.clear();
			taskOpen = true;


			// The task id comes from Particles.pick(54, 64), and any scrolling ticker is stopped.
			taskId = Particles.pick(54, 64);

			resetTextState();
		}
	}

	public void drawTask(GraphicsCanvas g) {
		if (!taskOpen)
			return;
	
		game.frameSet.drawPanel(g, 29, null, 0, 0);
		
		// The task text is taken from spriteSets at the chosen task id and laid out again on every
		// frame.
		game.drawer.showText(GameScreen3.spriteSets[taskId], Game.screenWidth - 20, 80,
				false, 0);
		int y = 0;
		
		if (game.drawer.count() > 1)
			y = -1;
		g.setColor(16777215);
		game.drawer.drawCursor(g, 10, 50, y, 50, true);
	}

	public void handleTaskInput(int keyCode) {
		if (!taskOpen)
			return;
	
		if (keyCode == Game.keyFire) 
		{
			// Fire records the pending action as 0 when GameScreen4 is active and 1 otherwise,
			// closes the overlay, selects the task and starts its mission scripts.
			if(GameScreen4.active)
			{
				GameScreen4.pendingAction = (byte)0;
			}else
			{
				GameScreen4.pendingAction = (byte)1;
			}
			game.drawer.clear();
			taskOpen = false;	
			Dialog.select(taskId, (byte)0);
			game.loadMission(taskId);
			loadScript("task");
			// Task ids above 58 run the second task script, lower ones the first.
			if (taskId > 58) 
			{				
				runScriptFile("task2");
			}else{				
				runScriptFile("task1");
			}
		}else if(keyCode == Game.keyBack)
		{
			// Back closes the overlay without starting a task and unpauses the game.
			game.drawer.clear();
			taskOpen = false;
			GameScreen3.paused = false;
		}
	}
	
	
	/**
	 * loadGame reads this store back field by field in the same order, so a new field must be
	 * added at the matching position in both methods. GameScreen4.score is written twice and read
	 * twice.
	 */
	static void saveGame()
	{
		SaveStore.open(savePrefix, 200);
		SaveStore.writeInt(Game.sheet.current());
		SaveStore.writeInt(Game.chapter);
		SaveStore.writeInt(GameScreen4.energy);
		SaveStore.writeInt(GameScreen4.pendingAction);
		SaveStore.writeInt(GameScreen4.flags[0]);
		SaveStore.writeInt(GameScreen4.flags[1]);
		SaveStore.writeShort(Game.grid.getX(2, Game.chapter));
		SaveStore.writeShort(Game.grid.getY(2, Game.chapter));			
		SaveStore.writeShort(GameScreen3.listSize);
		SaveStore.writeShort(GameScreen3.timeTotal);
		SaveStore.writeShort(GameScreen3.scoreTotal);
		SaveStore.writeShort(GameScreen3.clearCount);
		SaveStore.writeShort(GameScreen4.score);
		SaveStore.writeShort(GameScreen3.statA);
		SaveStore.writeShort(GameScreen3.statB);
		SaveStore.writeShort(GameScreen3.statH);
		for (int i = 0; i < 30; i++) 
		{			
			SaveStore.writeShort(GameScreen3.taskList[i]);
		}
		SaveStore.writeShort(GameScreen3.statJ);
		SaveStore.writeShort(GameScreen3.statC);
		SaveStore.writeShort(GameScreen4.frameCounter);
		SaveStore.writeShort(GameScreen4.score);
		SaveStore.writeShort(GameScreen3.steps);
		for (int i = 0; i <10; i++) 
		{			
			SaveStore.writeShort(GameScreen3.taskStatus[i]);
		}
		SaveStore.writeShort(GameScreen4.comboCount);
		SaveStore.writeShort(GameScreen3.lives);
		SaveStore.writeShort(GameScreen3.accumulated);
		
		// A failure while saving the dialog or goods records is only printed; the main store is
		// still closed and the shop store still written.
		try 
		{
			Dialog.save(0);
			
			GameScreen3.goods.save(0);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
		SaveStore.close();
		
		saveShop();
	}
	
	
	static void loadGame()
	{
		// Does nothing when the store is absent, leaving every field at its current value.
		if (SaveStore.exists(savePrefix)) 
		{
			GameScreen3.mapCol = SaveStore.readInt();
			Game.chapter = SaveStore.readInt();
			GameScreen4.energy = SaveStore.readInt();
			GameScreen4.pendingAction = SaveStore.readInt();
			GameScreen4.flags[0] = SaveStore.readInt();
			GameScreen4.flags[1] = SaveStore.readInt();
			GameScreen3.mapPixelX = SaveStore.readShort();
			GameScreen3.mapPixelY = SaveStore.readShort();
			GameScreen3.listSize = SaveStore.readShort();
			GameScreen3.timeTotal = SaveStore.readShort();
			GameScreen3.scoreTotal = SaveStore.readShort();
			GameScreen3.clearCount = SaveStore.readShort();
			GameScreen4.score = SaveStore.readShort();
			GameScreen3.statA = SaveStore.readShort();
			GameScreen3.statB = SaveStore.readShort();
			GameScreen3.statH = SaveStore.readShort();
			for (int i = 0; i < 30; i++) 
			{			
				GameScreen3.taskList[i] = SaveStore.readShort();
			}
			GameScreen3.statJ = SaveStore.readShort();
			GameScreen3.statC = SaveStore.readShort();
			GameScreen4.frameCounter = SaveStore.readShort();
			GameScreen4.score = SaveStore.readShort();
			GameScreen3.steps = SaveStore.readShort();
			Dialog.load(0);
			for (int i = 0; i <10; i++) 
			{			
				GameScreen3.taskStatus[i] = SaveStore.readShort();
			}
			GameScreen4.comboCount = SaveStore.readShort();
			GameScreen3.lives = SaveStore.readShort();
			GameScreen3.accumulated = SaveStore.readShort();
			
			// Only the declared RecordStoreException from loading goods is caught and printed.
			try 
			{
				
				GameScreen3.goods.load(0);
			} catch (RecordStoreException e) 
			{
				e.printStackTrace();
			}
		}
	}

	
	static void saveShop()
	{
		System.out.println("存储");
		SaveStore.open(savePrefix+"shop", 100);
		SaveStore.writeShort(GameScreen3.bonusA);
		SaveStore.writeShort(GameScreen3.bonusC);
		SaveStore.writeShort(GameScreen3.bonusD);
		SaveStore.writeShort(GameScreen3.bonusB);
		SaveStore.writeShort(GameScreen4.busy);
		SaveStore.writeShort(GameScreen4.speedLimit);
		SaveStore.writeShort(GameScreen4.savedSpeed);
		SaveStore.writeShort(GameScreen4.cycleTarget);
		SaveStore.writeShort(GameScreen4.cycleStep);
		SaveStore.writeShort(GameScreen4.levelStep);
		SaveStore.writeShort(GameScreen4.levelCounter);
		SaveStore.writeShort(GameScreen4.stageStep);
		SaveStore.writeShort(GameScreen4.roundStep);
		SaveStore.writeShort(GameScreen4.roundCounter);
		SaveStore.writeShort(GameScreen4.stageCounter);
		SaveStore.close();
	}
	
	
	static void loadShop()
	{
		// The first three bonus values are always restored; the remaining fields are read only
		// while a restart is in progress.
		if (SaveStore.exists(savePrefix+"shop")) 
		{
			GameScreen3.bonusA = SaveStore.readShort();
			GameScreen3.bonusC = SaveStore.readShort();
			GameScreen3.bonusD = SaveStore.readShort();
			
			if(GameScreen3.restarting==true)
			{
				GameScreen3.bonusB = SaveStore.readShort();
				GameScreen4.busy = SaveStore.readShort();
				GameScreen4.speedLimit = SaveStore.readShort();
				GameScreen4.savedSpeed = SaveStore.readShort();
				GameScreen4.cycleTarget = SaveStore.readShort();
				GameScreen4.cycleStep = SaveStore.readShort();
				GameScreen4.levelStep = SaveStore.readShort();
				GameScreen4.levelCounter = SaveStore.readShort();
				GameScreen4.stageStep = SaveStore.readShort();
				GameScreen4.roundStep = SaveStore.readShort();
				GameScreen4.roundCounter = SaveStore.readShort();
				GameScreen4.stageCounter = SaveStore.readShort();
				System.out.println();
			}
		}
	}
	
	
	/**
	 * Five score counters share a separate store so they can be saved apart from progress.
	 */
	static void saveJifen()
	{
		SaveStore.open(savePrefix+"jifen", 50);
		SaveStore.writeShort(GameScreen3.statD);
		SaveStore.writeShort(GameScreen3.statE);
		SaveStore.writeShort(GameScreen3.killCount);
		SaveStore.writeShort(GameScreen3.statF);
		SaveStore.writeShort(GameScreen3.statG);
		SaveStore.close();
	}

	
	static void loadJifen()
	{
		// Like the other loaders, it leaves the counters unchanged when the store does not exist.
		if (SaveStore.exists(savePrefix+"jifen")) 
		{
			GameScreen3.statD = SaveStore.readShort();
			GameScreen3.statE = SaveStore.readShort();
			GameScreen3.killCount = SaveStore.readShort();
			GameScreen3.statF = SaveStore.readShort();
			GameScreen3.statG = SaveStore.readShort();
		}
	}
	
	
	
}
