/*
 * Runs the game's story scripts: an app.script.ScriptRunner engine is built with this object as
 * its ScriptHost, and this class answers the engine's callbacks and draws what they open. valueOf
 * turns value codes into live game numbers, canProceed handles camera and pause commands, and
 * isReady handles everything else; each returns true once a command is finished and false while it
 * is still in progress, so the same command is asked again. Long commands open a UI (dialog,
 * panel, notice, card, quiz, quest offer, fade) on their first call, render draws it each frame,
 * handleKey sets its done flag, and the next call closes it. Progress is written to and read from
 * ByteStore records whose names start with saveKey.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStoreException;

import app.game.io.ByteStore;
import app.game.io.Painter;
import app.game.io.SpriteSheet;
import app.game.io.TextRenderer;
import app.script.ScriptHost;
import app.task.TaskManager;
import app.game.world.TileMap;
import app.game.world.GameData;

/**
 * Host for the script engine: the engine field holds the engine, the game field reaches the shared
 * text drawer and UI renderer, and most world state is read and written through the static
 * GameData, PlayerState and Game members.
 */
public final class ScriptRunner implements ScriptHost {

	/**
	 * Game instance that owns textDrawer, uiRenderer, slotIds and the mission and reel helpers
	 * used by the commands.
	 */
	private Game game;

	/**
	 * Fade level from 0 to 45, stepped by 3 by isReady case 21 (up) and stepFade (down), forced to
	 * 45 by case 37, and read by drawIris for both grey level and circle size.
	 */
	static int fadeStep;

	/*********************写剧情指令***************************/
	app.script.ScriptRunner engine;// 剧情指令引擎

	/**
	 * Set by whichever fade runs first; stepFade checks the same flag, so a fade-out after a
	 * fade-in continues from the current fadeStep instead of restarting at 45.
	 */
	private boolean fadeStarted;

	/**
	 * Set for one call only: the call that sees it true clears it and reports the fade as done.
	 */
	private boolean fadeFinished;

	/**
	 * True from the first showDialog call until the call after the player confirms; render draws
	 * the dialog box only while this is set and dialogDone is not.
	 */
	private boolean dialogOpen;

	/**
	 * Set by handleKey when key 18 or 4 arrives after the text drawer has finished; the next
	 * showDialog call sees it, resets both flags and returns true.
	 */
	private boolean dialogDone;

	/**
	 * 1 draws the box group 0 with the speaker frame on the left and slides the portrait in from
	 * the right; any other value uses group 1, right-aligned frame and a portrait sliding in from
	 * the left.
	 */
	private int speakerSide;

	/**
	 * Index into speakerFrames, so it must stay in 0..16 because the array has 17 entries.
	 */
	private int speakerIndex;

	// 说话的人的图像帧
	private int[] speakerFrames = { 10, 9, 8, 7, 32, 45, 10, 119, 10, 51, 125,
			126, 127, 128, 10, 10, 10 };

	/**
	 * Starts at -1 so the first dialog always resets portraitX and slides its portrait in; a
	 * repeat by the same speaker keeps the portrait where it stopped.
	 */
	private int previousSpeaker = -1;

	/**
	 * Portrait x position, moved 10 px per frame by render toward its resting place on the side
	 * given by speakerSide.
	 */
	private int portraitX;

	/**
	 * Portrait for the current speaker, or null when the speaker id has no image in showDialog, in
	 * which case render draws no portrait.
	 */
	private SpriteSheet portrait;

	/**
	 * Two frames of the blinking prompt; render picks one by animFrame / 2 % 2.
	 */
	private SpriteSheet[] blinkImages;

	/**
	 * Frame counter advanced once per render call and wrapped after 100; it drives the blink
	 * prompt and the one-pixel wobble of the quiz arrows.
	 */
	private int animFrame;

	/**
	 * Call counter for the wait command 38; it is shared, so only one such wait can run at a time.
	 */
	private int waitFrames = 0;

	/**
	 * Last command code seen by canProceed, kept only so the log line is printed once per change
	 * of command.
	 */
	private int lastCommand = -1;

	/**
	 * Set on every canProceed call and cleared by commands 18, 57 and 60.
	 */
	public static boolean running;

	/**
	 * True while the card from command 43 is on screen; while set, handleKey swallows every key.
	 */
	private boolean cardShown = false;

	/**
	 * Set by handleKey on the confirm key while the card is shown; the next command 43 call closes
	 * the card.
	 */
	private boolean cardDismissed = false;

	/**
	 * Card image, loaded by render on the first frame it is needed and dropped when command 43
	 * finishes, so each showing loads it again.
	 */
	private SpriteSheet card;

	/**
	 * Text of the ticker drawn at the top of the screen; its length times
	 * TextRenderer.getScrollStep() sets how far the text scrolls.
	 */
	private short[] scrollText;

	/**
	 * Ticker x position, lowered 4 px per rendered frame; static so resetScroll can set it without
	 * an instance.
	 */
	private static int scrollX = 0;

	/**
	 * True while the ticker is drawn; showScroll ignores new text while it is set.
	 */
	private static boolean scrolling = false;

	/**
	 * 0 means the ticker stops after one pass; any other value makes it restart from the right
	 * edge.
	 */
	private int scrollRepeat = 0;

	/**
	 * Digit 0..9 from the last key, or -1 for keys without a digit; it starts at 0 and is not
	 * cleared after command 36 matches, so a later wait for the same digit passes at once.
	 */
	private int pressedDigit = 0;

	/**
	 * Panel state for command 49: opened by the first call, marked done by handleKey on confirm
	 * once the text has finished, closed by the next call.
	 */
	private boolean panelOpen;

	private boolean panelDone;

	/**
	 * True while the quiz screen is drawn and takes keys; cleared by a correct answer or by fade
	 * command 21 when energy is at or below zero.
	 */
	private boolean quizOpen;

	/**
	 * -1 from command 52 until the right answer is chosen, then equal to correctOption, which is
	 * what command 53 waits for.
	 */
	private byte selectedOption;

	/**
	 * Quiz page: 0 the question with answers, 1 and 2 the two extra texts bought with energy, 3
	 * the page shown after a wrong answer.
	 */
	static byte quizPage;

	/**
	 * Quiz row 0..5: rows 0 to 3 are answers, rows 4 and 5 open pages 2 and 1.
	 */
	private byte cursor;

	/**
	 * Set by command 53 and read by handleKey, so command 53 must run before an answer is checked
	 * against the new question.
	 */
	private static byte correctOption;

	static boolean ready;

	/**
	 * Frames during which quiz keys are ignored; command 52 sets 20 and render counts it down once
	 * per frame.
	 */
	private int delay;

	private boolean busy;

	/**
	 * Entries are -1 while pending and 0 once command 56 marks them; command 54 must run first
	 * because 55 and 56 index this array.
	 */
	private int[] waitSlots;// 等待多个界面事件完成的完成后移动脚本

	private int followPhase;

	/**
	 * Notice state for command 62, opened and closed in the same three steps as the panel, but
	 * closed by a timer in mode 0.
	 */
	private boolean noticeOpen;

	private boolean noticeDone;

	/**
	 * Close mode for the notice: 0 closes after a timer and draws the text further right, 1 shows
	 * one key hint, any other value shows two.
	 */
	private int noticeMode;

	/**
	 * Frame countdown for mode 0 notices, set to 45 when the notice opens.
	 */
	private int noticeTimer;

	/**
	 * True while the quest offer from command 71 is drawn; handleKey clears it on confirm or
	 * cancel.
	 */
	static boolean questActive;

	/**
	 * Quest picked by command 71 from Particles.randomRange(54, 64); it indexes Game.missionTexts
	 * and chooses task1 or task2 when accepted.
	 */
	private int questId;

	/**
	 * Everything starts closed and idle; the two blink frames are loaded here, and if either load
	 * fails the error is printed and that entry stays null.
	 */
	public ScriptRunner(Game game) {
		delay = 0;
		busy = false;
		followPhase = 0;
		this.game = game;
		// The engine gets this object as its host, so all its callbacks come back to the methods
		// below.
		engine = new app.script.ScriptRunner(this, false, 5, 5, 5);
		fadeStep = 0;
		waitFrames = 0;
		fadeStarted = false;
		fadeFinished = false;
		cardDismissed = false;
		cardShown = false;
		running = false;
		quizOpen = false;
		card = null;
		previousSpeaker = -1;
		selectedOption = -1;
		blinkImages = new SpriteSheet[2];
		animFrame = 0;
		quizTexts = new short[7][];
		app.script.ScriptRunner.setPaths("/script/", ".str");
		try {
			blinkImages[0] = SpriteSheet.loadImage("0_0.dat");
			blinkImages[1] = SpriteSheet.loadImage("0_1.dat");
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	/**
	 * Closes the engine and drops the loaded data; afterwards any callback or render call that
	 * reaches engine, quizTexts or waitSlots would throw NullPointerException.
	 */
	public final void dispose() {
		engine.close();
		engine = null;
		blinkImages = null;
		animFrame = 0;
		quizTexts = null;
		waitSlots = null;
	}

	/**
	 * Returns the live value for the listed codes and returns any other number unchanged, so
	 * valueOf(7) gives 7; the actor queries use the two saved values directly as layer and index,
	 * without findSprite.
	 */
	public final int valueOf(int value) {
		switch (value) {
		case 30: // '\036'
			int low = engine.argAt(0);
			int high = engine.argAt(1);
			value = Particles.randomRange(low, high);
			break;

		case 31: // '\037'
			value = GameData.actors.getPosX(engine.savedAt(0),
					engine.savedAt(1));
			break;

		case 32: // ' '
			value = GameData.actors.getPosY(engine.savedAt(0),
					engine.savedAt(1));
			break;

		case 33: // '!'
			value = GameData.actors.stateAt(engine.savedAt(0),
					engine.savedAt(1));
			break;

		case 34: // '"'
			value = GameData.actors.directionAt(engine.savedAt(0),
					engine.savedAt(1));
			break;

		case 58: // ':'
			// Reading energy has side effects while energy is above zero: each read adds one to
			// energyReadCount and 5 to pointsD, and the 1st, 10th and 20th reads grant goods 9, 10
			// and 11.
			if (PlayerState.energy > 0) {
				Game.energyReadCount++;
				Game.pointsD += 5;
				if (Game.energyReadCount == 1)
					Game.applyGoods(9);
				else if (Game.energyReadCount == 10)
					Game.applyGoods(10);
				else if (Game.energyReadCount == 20)
					Game.applyGoods(11);
			}
			value = PlayerState.energy;
			break;

		case 65: // 'A'
			int itemId = engine.argAt(0);
			value = Game.itemBag.countOf(itemId);
			break;

		case 67: // 'C'
			int lastSlotId = 0;
			// Keeps the id of the last active task slot, or 0 when no task is active; codes 67 and
			// 81 give the same result.
			for (int i = 0; i < TaskManager.getActiveCount(); i++)
				lastSlotId = TaskManager.getSlotId(i);

			value = lastSlotId;
			break;

		case 81: // 'Q'
			int lastTaskId = 0;
			for (int i = 0; i < TaskManager.getActiveCount(); i++)
				lastTaskId = TaskManager.getSlotId(i);

			value = lastTaskId;
			break;

		case 75: // 'K'
			value = PlayerState.gold;
			break;

		case 72: // 'H'
			value = PlayerState.pendingAction;
			break;

		case 80: // 'P'
			int activeSlotId = 0;
			for (int i = 0; i < TaskManager.getActiveCount(); i++)
				activeSlotId = TaskManager.getSlotId(i);
			// Slot 17 reports task1Done and any other slot task2Done; a stored 3 is reset to 0
			// first, so the script then sees 0 and the counter itself is cleared.
			if (activeSlotId == 17) {
				if (Game.task1Done == 3)
					Game.task1Done = 0;
				value = Game.task1Done;
			} else {
				if (Game.task2Done == 3)
					Game.task2Done = 0;
				value = Game.task2Done;
			}
			break;
		case 82: // 'R'
			int x = engine.argAt(0);
			int lower = engine.argAt(1);
			int upper = engine.argAt(2);
			int outside;

			// Both bounds are exclusive: with lower 5 and upper 10, x 7 gives 0 and x 5 or 10
			// gives 1.
			if (x > lower && x < upper)
				outside = 0;
			else
				outside = 1;

			value = outside;
			break;
		}
		return value;
	}

	/**
	 * Handles every command not taken by canProceed, reading its arguments through engine.savedAt
	 * and engine.textAt; codes with no case, and the listed ones, return false.
	 */
	public final boolean isReady(int command) {
		boolean done = false;
		switch (command) {
		case 0: // '\0'
		case 1: // '\001'
			// Camera moves started by canProceed commands 0 and 1 are reported done here once the
			// map says the camera has settled.
			done = GameData.map.isCameraSettled();
			break;

		case 4: // '\004'
			int followLayer = engine.savedAt(0);
			int followCode = engine.savedAt(1);
			// Two-phase wait: the first call starts the camera follow. Later calls return true
			// once the camera settles. followPhase goes back to 0 so the next use starts a new follow.
			if (followPhase == 0) {
				int followIndex = GameData.actors.findSprite(followLayer, followCode);
				followPhase = 1;
				GameData.map.setFollow(followLayer, followIndex, 15, 15);
			} else if (GameData.map.isCameraSettled()) {
				followPhase = 0;
				done = true;
			}
			break;

		case 8: // '\b'
			// Spawn mode 0 takes tile coordinates multiplied by tile size, 1 pixels, 2 pixels
			// relative to the camera, 3 the position of an anchor sprite plus its body Y offset,
			// and 4 the anchor position itself; any other mode adds nothing but still reports
			// done.
			if (engine.savedAt(0) == 0) {
				GameData.actors.addActor(engine.savedAt(1),
						engine.savedAt(2) * GameConfig.tileWidth,
						engine.savedAt(3) * GameConfig.tileHeight,
						(short) engine.savedAt(4),
						(byte) engine.savedAt(5), (byte) engine.savedAt(6),
						(byte) 0, (byte) 0, (byte) 0,
						(byte) engine.savedAt(7));
			} else if (engine.savedAt(0) == 1) {
				GameData.actors.addActor(engine.savedAt(1),
						engine.savedAt(2), engine.savedAt(3),
						(short) engine.savedAt(4),
						(byte) engine.savedAt(5), (byte) engine.savedAt(6),
						(byte) 0, (byte) 0, (byte) 0,
						(byte) engine.savedAt(7));
			} else {
				int anchorIndex;
				int anchorX;
				byte anchorDeltaY;
				if (engine.savedAt(0) == 2) {
					GameData.actors.addActor(engine.savedAt(1),
							engine.savedAt(2) + TileMap.getCameraX(),
							engine.savedAt(3) + TileMap.getCameraY(),
							(short) engine.savedAt(4),
							(byte) engine.savedAt(5),
							(byte) engine.savedAt(6), (byte) 0, (byte) 0,
							(byte) 0, (byte) engine.savedAt(7));
				} else if (engine.savedAt(0) == 3) {
					anchorIndex = GameData.actors.findSprite(engine.savedAt(2),
							engine.savedAt(3));
					anchorX = GameData.actors.getPosX(engine.savedAt(2), anchorIndex);
					int anchorY = GameData.actors.getPosY(engine.savedAt(2), anchorIndex);
					anchorDeltaY = GameData.actors.getBodyY(engine.savedAt(2), anchorIndex);
					GameData.actors.addActor(engine.savedAt(1), anchorX, anchorY
							+ anchorDeltaY, (short) engine.savedAt(4),
							(byte) engine.savedAt(5),
							(byte) engine.savedAt(6), (byte) 0, (byte) 0,
							(byte) 0, (byte) engine.savedAt(7));
				} else if (engine.savedAt(0) == 4) {
					anchorIndex = GameData.actors.findSprite(engine.savedAt(2),
							engine.savedAt(3));
					anchorX = GameData.actors.getPosX(engine.savedAt(2), anchorIndex);
					int anchorY = GameData.actors.getPosY(engine.savedAt(2), anchorIndex);
					GameData.actors.addActor(engine.savedAt(1), anchorX, anchorY,
							(short) engine.savedAt(4),
							(byte) engine.savedAt(5),
							(byte) engine.savedAt(6), (byte) 0, (byte) 0,
							(byte) 0, (byte) engine.savedAt(7));
				}
			}
			done = true;
			break;

		case 10: // '\n'
			int movedIndex = GameData.actors.findSprite(engine.savedAt(1),
					engine.savedAt(2));
			// Mode 0 moves the sprite onto another sprite found on layer savedAt(3); mode 1 uses
			// tile coordinates, and both axes are multiplied by tileWidth.
			if (engine.savedAt(0) == 0)
				GameData.actors.setPosition(engine.savedAt(1), movedIndex,
						GameData.actors.getPosX(
								engine.savedAt(3),
								GameData.actors.findSprite(
										engine.savedAt(3),
										engine.savedAt(4))),
						GameData.actors.getPosY(
								engine.savedAt(3),
								GameData.actors.findSprite(
										engine.savedAt(3),
										engine.savedAt(4))));
			else if (engine.savedAt(0) == 1)
				GameData.actors.setPosition(engine.savedAt(1), movedIndex,
						engine.savedAt(3) * GameConfig.tileWidth,
						engine.savedAt(4) * GameConfig.tileWidth);
			done = true;
			break;

		case 11: // '\013'
			int animatedIndex = GameData.actors.findSprite(engine.savedAt(0),
					engine.savedAt(1));
			GameData.actors.setState(engine.savedAt(0), animatedIndex,
					(byte) engine.savedAt(2));
			done = true;
			break;

		case 12: // '\f'
			int turnedIndex = GameData.actors.findSprite(engine.savedAt(0),
					engine.savedAt(1));
			GameData.actors.setDirection(engine.savedAt(0), turnedIndex,
					(byte) engine.savedAt(2));
			done = true;
			break;

		case 13: // '\r'
			int hiddenIndex = GameData.actors.findSprite(engine.savedAt(0),
					engine.savedAt(1));
			GameData.actors.setSkipped(engine.savedAt(0), hiddenIndex, true);
			done = true;
			break;

		case 14: // '\016'
			// Starts a shake with fixed settings; command 15 stops it, and neither waits for the
			// shake.
			GameData.map.startShake((byte) 2, (byte) 5,
					(byte) 5, (short) 50);
			done = true;
			break;

		case 15: // '\017'
			GameData.map.stopShake();
			done = true;
			break;

		case 17: // '\021'
			// savedAt(0) is the number of names, read from text arguments 1 to n, each started
			// through engine.startNamed.
			for (int i = 0; i < engine.savedAt(0); i++)
				engine.startNamed(TextRenderer
						.decodeString(engine.textAt(i + 1)));

			done = true;
			break;

		case 18: // '\022'
			// Ends the script: besides clearing running it hides the layer 4 sprite at
			// PlayerState.menuId, if not hidden yet, and clears the menu and hover selection.
			engine.endRequest();
			running = false;
			if (PlayerState.menuId != -1
					&& !GameData.actors.isSkipped(4, PlayerState.menuId))
				GameData.actors.setSkipped(4, PlayerState.menuId, true);
			PlayerState.menuId = -1;
			PlayerState.hoverLayer = -1;
			PlayerState.hoverIndex = -1;
			done = true;
			break;

		case 19: // '\023'
		case 23: // '\027'
		case 26: // '\032'
		case 27: // '\033'
		case 28: // '\034'
		case 29: // '\035'
		case 32: // ' '
		case 33: // '!'
		case 34: // '"'
		case 35: // '#'
		default:
			done = false;
			break;

		case 20: // '\024'
			// The third saved value is read and discarded; the result of showDialog is returned
			// directly, so this command stays pending until the dialog closes.
			int dialogSpeaker = engine.savedAt(0);
			int dialogSide = engine.savedAt(1);
			engine.savedAt(2);

			short dialogText[] = engine.textAt(3);
			return showDialog(dialogSpeaker, dialogSide, dialogText);

		// Fade-in that is polled until it returns true. fadeStep climbs 3 per call from 0 to 45,
		// so the step finishes on the 17th call. fadeStarted is shared with stepFade and only the
		// constructor clears it. Only the first fade of either kind sets fadeStep; later ones
		// carry on from its current value. Energy at or below zero also ends the quiz input.
		case 21: // '\025'
			if (PlayerState.energy <= 0)
				quizOpen = false;
			if (!fadeStarted) {
				fadeStarted = true;
				fadeFinished = false;
				fadeStep = 0;
			} else if (fadeStep < 45)
				fadeStep += 3;
			else
				fadeFinished = true;
			if (fadeFinished) {
				fadeFinished = false;
				fadeFinished = false;
				done = true;
			} else {
				done = false;
			}
			break;

		case 22: // '\026'
			done = stepFade();
			break;

		case 36: // '$'
			int wantedDigit = engine.savedAt(0);
			// Waits until the last key mapped to the wanted digit; a match on digit 0 also calls
			// PlayerState.triggerSpecial.
			if (wantedDigit == pressedDigit) {
				if (pressedDigit == 0)
					PlayerState.triggerSpecial();
				done = true;
			}
			break;

		case 37: // '%'
			// Sets the fade level straight to its maximum without touching fadeStarted, so a
			// following stepFade counts down from 45.
			fadeStep = 45;
			done = true;
			break;

		// waitFrames counts calls and is reset when the limit is reached, so the next wait starts
		// from zero.
		case 38: // '&'
			int limit = engine.savedAt(0);
			waitFrames++;
			if (waitFrames >= limit) {
				waitFrames = 0;
				done = true;
			}
			break;

		case 39: // '\''
			// Adds 24 actors on layer 4, 10 px apart in a row 10 px above the camera, with codes
			// 200 to 223 and a random value from Particles.randomRange(0, 3); command 40 removes
			// them all.
			for (int i = 0; i < 24; i++)
				GameData.actors.addActor(
						4,
						i * 10 + TileMap.getCameraX(),
						-10 + TileMap.getCameraY(), (short) 23,
						(byte) Particles.randomRange(0, 3), (byte) 0, (byte) 0,
						(byte) 0, (byte) 0, (byte) (i + 200));

			done = true;
			break;

		case 40: // '('
			GameData.actors.resetLayer(4);
			done = true;
			break;

		case 41: // ')'
			int colLayer = engine.savedAt(0);
			int colCode = engine.savedAt(1);
			int targetCol = engine.savedAt(2);
			int colWalkState = engine.savedAt(3);
			int colStopState = engine.savedAt(4);
			// Column is x divided by tileHeight, so with a tileHeight of 16 an x of 100 gives
			// column 6; a target of 4 then faces direction 2 and walks until the column matches,
			// when the stop state is set.
			int colIndex = GameData.actors.findSprite(colLayer, colCode);
			int currentCol = GameData.actors.getPosX(colLayer, colIndex)
					/ GameConfig.tileHeight;
			if (currentCol > targetCol) {
				GameData.actors.setDirection(colLayer, colIndex, (byte) 2);
				if (GameData.actors.stateAt(colLayer, colIndex) != colWalkState)
					GameData.actors.setState(colLayer, colIndex, (byte) colWalkState);
			} else if (currentCol < targetCol) {
				GameData.actors.setDirection(colLayer, colIndex, (byte) 3);
				if (GameData.actors.stateAt(colLayer, colIndex) != colWalkState)
					GameData.actors.setState(colLayer, colIndex, (byte) colWalkState);
			} else {
				GameData.actors.setState(colLayer, colIndex, (byte) colStopState);
				done = true;
			}
			break;

		// Vertical counterpart: state 1 while below the target row, 0 while above, and the final
		// flag once aligned; then id rowWalkState becomes rowStopState, rowAltState the seventh value.
		case 42: // '*'
			int rowLayer = engine.savedAt(0);
			int rowCode = engine.savedAt(1);
			int targetRow = engine.savedAt(2);
			int rowWalkState = engine.savedAt(3);
			int rowAltState = engine.savedAt(4);
			int rowStopState = engine.savedAt(5);
			engine.savedAt(6);
			int rowIndex = GameData.actors.findSprite(rowLayer, rowCode);
			int currentRow = GameData.actors.getPosY(rowLayer, rowIndex)
					/ GameConfig.tileHeight;
			if (currentRow > targetRow) {
				// Direction is only changed together with the walk state, so an actor already
				// walking keeps its current facing.
				if (GameData.actors.stateAt(rowLayer, rowIndex) != rowWalkState) {
					GameData.actors.setState(rowLayer, rowIndex, (byte) rowWalkState);
					GameData.actors.setDirection(rowLayer, rowIndex, (byte) 1);
				}
			} else if (currentRow < targetRow) {
				if (GameData.actors.stateAt(rowLayer, rowIndex) != rowWalkState) {
					GameData.actors.setDirection(rowLayer, rowIndex, (byte) 0);
					GameData.actors.setState(rowLayer, rowIndex, (byte) rowWalkState);
				}
			} else {
				if (GameData.actors.stateAt(rowLayer, rowIndex) == rowWalkState)
					GameData.actors.setState(rowLayer, rowIndex, (byte) rowStopState);
				else if (GameData.actors.stateAt(rowLayer, rowIndex) == rowAltState)
					GameData.actors.setState(rowLayer, rowIndex, (byte) engine.savedAt(6));
				done = true;
			}
			break;

		case 43: // '+'
			// First call shows the card, and later calls wait until handleKey sets cardDismissed;
			// the finishing call also drops the image.
			if (!cardShown) {
				cardShown = true;
			} else if (cardDismissed) {
				cardDismissed = false;
				cardShown = false;
				card = null;
				done = true;
			}
			break;

		case 44: // ','
			PlayerState.partyFollows = true;
			done = true;
			break;

		case 45: // '-'
			PlayerState.partyFollows = false;
			PlayerState.hoverLayer = -1;
			PlayerState.hoverIndex = -1;
			done = true;
			break;

		case 46: // '.'
			// Companions whose entry is 0 are moved onto the current player on layer 2; only
			// indices 1 and 2 and entries 0 and 1 are checked.
			int leaderX = GameData.actors.getPosX(2, GameData.playerIndex);
			int leaderY = GameData.actors.getPosY(2, GameData.playerIndex);
			if (PlayerState.companions[0] == 0)
				GameData.actors.setPosition(2, 1, leaderX, leaderY);
			if (PlayerState.companions[1] == 0)
				GameData.actors.setPosition(2, 2, leaderX, leaderY);
			PlayerState.hoverLayer = -1;
			PlayerState.hoverIndex = -1;
			done = true;
			break;

		case 47: // '/'
			short tickerText[] = engine.textAt(0);
			// Reports done at once; if a ticker is already scrolling showScroll ignores the new
			// text.
			showScroll(tickerText, engine.savedAt(1));
			done = true;
			break;

		case 48: // '0'
			resetScroll();
			done = true;
			break;

		case 49: // '1'
			short panelText[] = engine.textAt(0);
			int screenW = GameData.screenWidth;
			// Opens the panel on the first call and reports done on the call after the player
			// confirms; both ends reset the shared text drawer.
			if (!panelOpen) {
				game.textDrawer.reset();
				game.textDrawer.drawText(panelText, screenW - 50, 80, true, -2);
				panelOpen = true;
				panelDone = false;
			} else if (panelDone) {
				game.textDrawer.reset();
				panelDone = false;
				panelOpen = false;
				done = true;
			}
			break;

		case 50: // '2'
			game.loadMission(engine.savedAt(0));
			done = true;
			break;

		case 51: // '3'
			// Picks the hero from 0, 1 or 2 and sets the layer 3 sprite state, playerIndex and
			// heroType; any other value only makes the camera follow the current player again.
			if (engine.savedAt(0) == 0) {
				GameData.playerIndex = 0;
				GameData.actors.setState(3, 3, (byte) 0);
				game.heroType = 1;
			} else if (engine.savedAt(0) == 1) {
				GameData.actors.setState(3, 3, (byte) 2);
				GameData.playerIndex = 1;
				game.heroType = 3;
			} else if (engine.savedAt(0) == 2) {
				GameData.actors.setState(3, 3, (byte) 4);
				GameData.playerIndex = 2;
				game.heroType = 5;
			}
			GameData.map.followTarget(2, GameData.playerIndex);
			done = true;
			break;

		case 52: // '4'
			int questionId = engine.savedAt(0);
			// Loads seven entries: 0 is the question, 1 to 4 the answers drawn in rows, 5 and 6
			// the texts for quiz pages 2 and 1; it reports done at once, and command 53 then waits
			// for the answer.
			for (int i = 0; i < 7; i++)
				quizTexts[i] = Game.questionBank.getEntry(questionId, i);

			quizOpen = true;
			quizPage = 0;
			game.textDrawer.reset();
			selectedOption = -1;
			cursor = (byte) 0;
			game.addCollected(questionId);
			delay = 20;
			done = true;
			break;

		case 53: // '5'
			// Done when the right answer was chosen or energy is exactly 0; with energy above 0
			// and no right answer it keeps waiting.
			correctOption = (byte) engine.savedAt(0);
			if (PlayerState.energy == 0)
				done = true;
			else if (selectedOption == correctOption)
				done = true;
			else
				done = false;
			break;

		case 54: // '6'
			// Allocates one pending slot per expected event; slot indexes given to command 56 must
			// be below this count.
			int slotCount = engine.savedAt(0);
			if (waitSlots != null)
				waitSlots = null;
			waitSlots = new int[slotCount];
			for (int i = 0; i < waitSlots.length; i++)
				waitSlots[i] = -1;
			done = true;
			break;

		case 55: // '7'
			boolean allDone = true;
			for (int i = 0; i < waitSlots.length; i++)
				if (waitSlots[i] == -1)
					allDone = false;
			done = allDone;
			break;

		case 56: // '8'
			int slot = engine.savedAt(0);
			waitSlots[slot] = 0;
			done = true;
			break;

		case 57: // '9'
			// Clears running and hands control back to the menu through Game.gameController.
			running = false;
			Game.gameController.returnToMenu();
			done = true;
			break;

		case 59: // ';'
			// Three steps: while resultStage is not 4 it raises resultShown and waits; in stage 4
			// it waits until handleKey clears resultShown; then it sets the stage back to 0 and
			// the player sprite state to 0.
			if (PlayerState.resultStage != 4) {
				PlayerState.resultShown = true;
				done = false;
			} else if (PlayerState.resultShown) {
				done = false;
			} else {
				PlayerState.resultStage = 0;
				GameData.actors.setState(GameData.playerLayer,
						GameData.playerIndex, (byte) 0);
				done = true;
			}
			break;

		case 60: // '<'
			// Ends the script and stores the next scene and spawn point; the tile coordinates are
			// multiplied by tileHeight on both axes.
			engine.endRequest();
			running = false;
			Game.spawnScene = (byte) engine.savedAt(0);
			Game.unusedByteT = (byte) engine.savedAt(1);
			Game.unusedByteU = (byte) engine.savedAt(2);
			Game.spawnPosX = engine.savedAt(3) * GameConfig.tileHeight;
			Game.spawnPosY = engine.savedAt(4) * GameConfig.tileHeight;
			done = true;
			break;

		case 61: // '='
			if (Game.stateFlag == 0)
				Game.stateFlag = 1;
			else
				Game.stateFlag = 0;
			done = true;
			break;

		case 62: // '>'
			short noticeText[] = engine.textAt(0);
			int closeMode = engine.savedAt(1);
			int width = GameData.screenWidth;
			// Text is wrapped to width - 10 and limited to width - 30; noticeMode keeps the close
			// mode for render and handleKey.
			if (!noticeOpen) {
				game.textDrawer.reset();
				game.textDrawer.drawText(noticeText, width - 10, width - 30,
						true, -2);
				noticeOpen = true;
				noticeDone = false;
				noticeMode = closeMode;
				noticeTimer = 45;
			} else if (noticeDone) {
				game.textDrawer.reset();
				noticeDone = false;
				noticeOpen = false;
				done = true;
			}
			break;

		case 63: // '?'
			// Commands 63 and 64 set a companion entry to -1 or 0; command 46 only moves
			// companions whose entry is 0.
			PlayerState.companions[engine.savedAt(0)] = -1;
			done = true;
			break;

		case 64: // '@'
			PlayerState.companions[engine.savedAt(0)] = 0;
			done = true;
			break;

		case 66: // 'B'
			// Negative arguments change gold directly; zero and positive arguments are goods ids
			// passed to applyGoods.
			if (engine.savedAt(0) < 0)
				PlayerState.gold -= engine.savedAt(0);
			else
				game.applyGoods(engine.savedAt(0));
			done = true;
			break;

		case 68: // 'D'
			// Stores the id in the first slot holding -1; when every slot is taken nothing is
			// stored, but the command still reports done.
			for (int i = 0; i < game.slotIds.length; i++)
				if (game.slotIds[i] == -1) {
					game.slotIds[i] = engine
							.savedAt(0);
					break;
				}

			done = true;
			break;

		case 69: // 'E'
			int targetIndex = GameData.actors.findSprite(1, engine.savedAt(0));
			GameData.actors.setAttribute(1, targetIndex, (byte) engine.savedAt(1));
			done = true;
			break;

		case 70: // 'F'
			CellLogic.killCell(1,
					GameData.actors.findSprite(1, engine.savedAt(0)), true);
			done = true;
			break;

		case 71: // 'G'
			int activeSlotId = 0;
			for (int i = 0; i < TaskManager.getActiveCount(); i++)
				activeSlotId = TaskManager.getSlotId(i);

			// Active slots below 18, or exactly 45 or 49, just unpause; otherwise a quest offer
			// opens once, and handleKey later accepts or declines it.
			if (activeSlotId < 18 || activeSlotId == 45 || activeSlotId == 49) {
				Game.paused = false;
			} else {
				if (!questActive) {
					game.textDrawer.reset();
					questActive = true;
					questId = Particles.randomRange(54, 64);
					resetScroll();
				}
			}
			done = true;
			break;

		// The write order here is the layout of the record named saveKey; reordering changes what
		// loadGame reads back. The shop fields go to a separate record through saveShop.
		case 73: // 'I'
			// Shows message 27 as a ticker, then writes the main record; every write here must
			// match a read in loadGame in the same place.
			short savedNotice[] = Game.messageTable[27];
			showScroll(savedNotice, 0);
			ByteStore.open(saveKey, 200);
			ByteStore.writeInt(GameData.scene.getSceneId());
			ByteStore.writeInt(GameData.playerIndex);
			ByteStore.writeInt(PlayerState.energy);
			ByteStore.writeInt(PlayerState.pendingAction);
			ByteStore.writeInt(PlayerState.companions[0]);
			ByteStore.writeInt(PlayerState.companions[1]);
			ByteStore.writeInt(GameData.actors.getPosX(2,
					GameData.playerIndex));
			ByteStore.writeInt(GameData.actors.getPosY(2,
					GameData.playerIndex));
			ByteStore.writeInt(Game.collectedCount);

			ByteStore.writeInt(Game.killCount);

			ByteStore.writeInt(Game.energyReadCount);

			ByteStore.writeInt(Game.unusedCounterW);

			ByteStore.writeInt(PlayerState.testShown);

			ByteStore.writeInt(Game.gradeSCount);

			ByteStore.writeInt(Game.gradeACount);

			ByteStore.writeInt(Game.gradeBCount);

			// Exactly 30 collected ids and, below, 10 slot ids are written; loadGame uses the same
			// counts, so changing either size needs both sides changed.
			for (int i = 0; i < 30; i++)
				ByteStore.writeInt(Game.collectedIds[i]);

			ByteStore.writeInt(Game.bonusPoints);

			ByteStore.writeInt(Game.perfectCount);

			ByteStore.writeInt(PlayerState.hintShown);

			// testShown is written a second time here; loadGame reads both positions, so the
			// duplicate keeps the layout aligned.
			ByteStore.writeInt(PlayerState.testShown);

			ByteStore.writeInt(Game.commandNCount);

			for (int i = 0; i < 10; i++)
				ByteStore.writeInt(game.slotIds[i]);

			ByteStore.writeInt(PlayerState.power);

			ByteStore.writeInt(Game.lives);

			ByteStore.writeInt(Game.bestTime);

			// Task and item data are saved inside the same open record; a failure there is only
			// printed, and the record is still closed and the shop record written.
			try {
				TaskManager.save(0);
				Game.itemBag.save(0);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			ByteStore.close();
			saveShop();
			done = true;
			break;

		case 74: // 'J'
			// Starts the reels with the given argument and takes 200 gold.
			game.resetReels(engine.savedAt(0));
			Game.reelsActive = true;
			PlayerState.gold -= 200;
			done = true;
			break;

		case 76: // 'L'
			PlayerState.hp = PlayerState.maxHp;
			done = true;
			break;

		case 77: // 'M'
			// Grants goods 24, 25 and 26 on exactly the 3rd, 5th and 10th count; later counts give
			// nothing more. Command 78 works the same way with 3, 8 and 15.
			Game.perfectCount++;
			if (Game.perfectCount == 3)
				Game.applyGoods(24);
			else if (Game.perfectCount == 5)
				Game.applyGoods(25);
			else if (Game.perfectCount == 10)
				Game.applyGoods(26);
			done = true;
			break;

		case 78: // 'N'
			Game.commandNCount++;
			if (Game.commandNCount == 3)
				Game.applyGoods(33);
			else if (Game.commandNCount == 8)
				Game.applyGoods(34);
			else if (Game.commandNCount == 15)
				Game.applyGoods(35);
			done = true;
			break;

		case 79: // 'O'
			// For slot 17 it finishes at once when task1Done is 1 or 3; otherwise, from state 0,
			// it switches to state 8, opens the pager screen and stops music, and waits while
			// state 8 lasts. Slot 41 finishes at once.
			int lastSlotId = 0;
			for (int i = 0; i < TaskManager.getActiveCount(); i++)
				lastSlotId = TaskManager.getSlotId(i);

			if (lastSlotId == 17) {
				if (Game.task1Done == 1 || Game.task1Done == 3)
					return true;
				else if (Game.state == 0) {
					Game.state = 8;
					Game.dialogActive = 1;
					Game.dialogKind = 0;
					AboutScreen.pager.init();
					MenuScreen.stopMusic();
				}
			} else if (lastSlotId == 41) {
				return true;
			}
			if (Game.state == 8)
				done = false;
			else
				done = true;
			break;

		}
		return done;
	}

	/**
	 * Handles camera and pause commands; returning false here leaves the command pending, and
	 * isReady's cases 0 and 1 report it done once the camera settles.
	 */
	public final boolean canProceed(int command) {
		boolean done = false;
		running = true;
		if (lastCommand != command) {
			lastCommand = command;
			System.out.println((new StringBuffer()).append("发布命令：").append(command).toString());
		}
		switch (command) {
		case 0: // '\0'
			// A third argument of 1 reports done at once without waiting for the camera; any other
			// value returns false.
			GameData.map.setCameraTargetScaled(engine.savedAt(0),
					engine.savedAt(1));
			if (engine.savedAt(2) == 1)
				done = true;
			else
				done = false;
			break;

		// Direction 0 adds the amount to the target Y and direction 1 subtracts it.
		// Direction 2 subtracts it from X and 3 adds it to X.
		case 1: // '\001'
			if (engine.savedAt(0) == 1)
				GameData.map.setCameraTarget(GameData.map.getFocusX(),
						GameData.map.getFocusY() - engine.savedAt(1));
			else if (engine.savedAt(0) == 2)
				GameData.map.setCameraTarget(GameData.map.getFocusX()
						- engine.savedAt(1), GameData.map.getFocusY());
			else if (engine.savedAt(0) == 0)
				GameData.map.setCameraTarget(GameData.map.getFocusX(),
						engine.savedAt(1) + GameData.map.getFocusY());
			else if (engine.savedAt(0) == 3)
				GameData.map.setCameraTarget(GameData.map.getFocusX()
						+ engine.savedAt(1), GameData.map.getFocusY());
			if (engine.savedAt(2) == 1)
				done = true;
			else
				done = false;
			break;

		case 2: // '\002'
		default:
			break;

		case 3: // '\003'
			GameData.map.setCameraLimit(engine.savedAt(0),
					engine.savedAt(1));
			done = true;
			break;

		case 4: // '\004'
			// The sprite lookup result is discarded here; the follow itself is started and awaited
			// by isReady case 4.
			GameData.actors.findSprite(
					engine.savedAt(0), engine.savedAt(1));
			if (engine.savedAt(2) == 1)
				done = true;
			break;

		case 5: // '\005'
			// Moves the camera straight to the sprite's current position and reports done.
			int layer = engine.savedAt(0);
			int index = GameData.actors.findSprite(layer, engine.savedAt(1));
			int x = GameData.actors.getPosX(layer, index);
			int y = GameData.actors.getPosY(layer, index);
			GameData.map.moveCameraTo(x, y);
			done = true;
			break;

		case 6: // '\006'
			GameData.map.setBounds(engine.savedAt(0),
					engine.savedAt(1), engine.savedAt(2), engine.savedAt(3));
			done = true;
			break;

		case 7: // '\007'
			GameData.map.resetBounds();
			done = true;
			break;

		case 23: // '\027'
			Game.paused = true;
			done = true;
			break;

		case 24: // '\030'
			Game.paused = false;
			done = true;
			break;
		}
		return done;
	}

	/**
	 * Starts the named script on the engine and always returns true.
	 */
	public final boolean runScript(String name) {
		engine.startNamed(name);
		return true;
	}

	/**
	 * Draws the overlays in a fixed order, so later ones cover earlier ones: dialog, ticker,
	 * panel, notice, quiz, quest offer, card. The engine's requests are polled between the dialog
	 * and the ticker, and animFrame advances once per call.
	 */
	public final void render(Painter g) {
		if (dialogOpen && !dialogDone) {
			int width = GameData.screenWidth;
			int height = GameData.screenHeight;
			// The dialog follows the map's pixel offset, so it moves with a shaking screen; 4 px
			// is taken off the vertical offset.
			int ty = -4 + GameData.map.getPixelOffsetY();
			byte tx = GameData.map.getPixelOffsetX();
			g.setClip(0, 0, width, height);
			if (speakerSide == 1) {
				g.setClip(0, 0, width, height);
				game.uiRenderer.drawGroup(g,
						0, null, tx, height - 75 + ty);
				g.drawFrame(game.uiRenderer.getImage(),
						speakerFrames[speakerIndex], 5 + tx, height - 72 + ty,
						0);
				if (portrait != null) {
					// The portrait slides left 10 px per frame until it is no further right than
					// screenWidth - width; with screen 240 and width 60 it goes 240, 230 … 180 and
					// stops.
					if (portraitX > GameData.screenWidth - portrait.getWidth())
						portraitX -= 10;
					g.drawTileAt(portrait, portraitX + tx, height - 54 + ty,
							Graphics.BOTTOM | Graphics.LEFT, 0);
				}
			} else {
				g.setClip(0, 0, width, height);
				game.uiRenderer.drawGroup(g,
						1, null, tx, height - 75 + ty);
				g.drawFrame(game.uiRenderer.getImage(),
						speakerFrames[speakerIndex], -5 + width + tx, height - 72 + ty,
						Graphics.TOP | Graphics.RIGHT);
				if (portrait != null) {

					// The portrait slides right from -width in 10 px steps until x is no longer
					// negative; with width 65 it goes -65, -55 … -5, 5 and stops at 5.
					if (portraitX < 0)
						portraitX += 10;
					g.drawAt(portrait, portraitX + tx, height - 54 + ty,
							Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			// animFrame / 2 % 2 switches image every two frames: frames 0 and 1 show image 0,
			// frames 2 and 3 image 1.
			g.drawAt(blinkImages[animFrame / 2 % 2], GameData.screenWidth - 10,
					height - 10,
					Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0xffffff);
			game.textDrawer.drawBlock(g, 15 + tx,
					height - 47 + ty);
			g.setClip(0, 0, width, height);
		}
		engine.pollRequests();

		if (scrolling) {
			// Text moves 4 px per frame until all lines (getScrollStep * length) have passed. A
			// scrollRepeat of 0 stops the scroll there; any other value restarts it from the screen
			// width, so it loops.
			if (scrollX > -TextRenderer.getScrollStep()
					* scrollText.length)
				scrollX -= 4;
			else if (scrollRepeat == 0)
				scrolling = false;
			else
				scrollX = GameData.screenWidth;
			Particles.drawPanel(g, 8199194, 0, 0,
					GameData.screenWidth, 32,
					UiHelper.sprites[6],
					UiHelper.sprites[5]);
			g.setColor(0xffffff);
			// Clipping to x 10..width-10 hides the ticker text as it enters and leaves the bar.
			g.setClip(10, 0, GameData.screenWidth - 20, 30);
			TextRenderer.drawTextLine(g, scrollText, scrollX + 54,
					7, 0);

		}
		if (panelOpen && !panelDone) {
			int width = GameData.screenWidth;
			int height = GameData.screenHeight;
			GameData.map.getPixelOffsetY();
			byte tx = GameData.map.getPixelOffsetX();
			g.setClip(0, 0, width, height);

			// A 96 px band centred on the screen; the text block starts 38 px above the centre.
			Particles.drawPanel(g, 8199194, 0,
					(height - 96) / 2, GameData.screenWidth, 96,
					UiHelper.sprites[6],
					UiHelper.sprites[5]);

			g.drawFrame(game.uiRenderer.getImage(), 12,
					GameData.halfScreenWidth - 100, 36 + height / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0xffffff);
			game.textDrawer.drawBlock(g, tx + 23,
					height / 2 - 38);
			g.setClip(0, 0, width, height);
		}
		if (noticeOpen && !noticeDone) {
			int width = GameData.screenWidth;
			int height = GameData.screenHeight;
			GameData.map.getPixelOffsetY();
			byte tx = GameData.map.getPixelOffsetX();
			g.setClip(0, 0, width, height);
			g.setColor(0xffffff);
			if (noticeMode == 0)
				game.textDrawer.drawBlock(g, tx + 70,
						height / 2 - 80);
			else
				game.textDrawer.drawBlock(g, tx + 10,
						height / 2 - 80);
			g.setClip(0, 0, width, height);
			// Mode 0 closes by itself: noticeTimer runs from 45 down to 1, then the next frame
			// sets noticeDone, about 45 frames in all. Modes 1 and 2 need a confirm key in
			// handleKey once the text has finished.
			if (noticeMode == 0) {
				if (noticeTimer > 1)
					noticeTimer--;
				else
					noticeDone = true;
			} else if (noticeMode == 1)
				TextRenderer.drawTextLine(g,
						Game.messageTable[24], 3, height,
						Graphics.BOTTOM | Graphics.LEFT);
			else {
				TextRenderer.drawTextLine(g,
						Game.messageTable[24], 3, height,
						Graphics.BOTTOM | Graphics.LEFT);
				TextRenderer.drawTextLine(g,
						Game.messageTable[36], width - 3, height,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		int textX = 0;
		int textY = 0;
		int width = GameData.screenWidth;
		int height = GameData.screenHeight;
		int energyFill;
		int energyPermille = PlayerState.energy;
		// Bar fill in pixels is energy * 6.5, truncated. For energy 4: 4*1000/10 = 400, then
		// 65*400/1000 = 26, so emptyWidth = 39 and emptyX = 140. The dark rectangle then
		// covers x 145..184, the empty part of a 65 px bar.
		energyPermille = 1000 * energyPermille / 10;
		energyFill = 65 * energyPermille / 1000;
		int emptyX = 179 - (65 - energyFill);
		int emptyWidth = 65 - energyFill;
		if (quizOpen) {
			// The input delay from command 52 runs out here, one frame at a time, so keys are
			// taken again 20 frames after the quiz opens.
			if (delay > 0)
				delay--;
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			game.uiRenderer.drawGroup(g,
					2, null, 0, 0);
			// Energy 10, 1..9 and anything else each use a different frame layout at the top of
			// the quiz screen; the dark rectangle drawn after them covers the empty part of the
			// bar.
			if (PlayerState.energy == 10) {
				g.drawFrame(game.uiRenderer.getImage(),
						14, 158, 8, 0);
				g.drawFrame(game.uiRenderer.getImage(),
						14, 152, 8, 0);
				g.drawFrame(game.uiRenderer.getImage(),
						20, 146, 8, 0);
			} else if (PlayerState.energy > 0 && PlayerState.energy < 10) {
				g.drawFrame(game.uiRenderer.getImage(),
						PlayerState.energy + 19, 151, 8, 0);
				g.drawFrame(game.uiRenderer.getImage(),
						14, 157, 8, 0);
			} else
				g.drawFrame(game.uiRenderer.getImage(),
						14, 158, 8, 0);
			g.setColor(0x3a072a);
			g.fillRect(5 + emptyX, 23, emptyWidth, 9);
			g.setClip(0, 0, width, height);
			g.setColor(0xffffff);
			// The four answers are drawn centred, 20 px apart, starting 33 px below the screen
			// centre.
			for (int i = 0; i < 4; i++)
				TextRenderer.drawTextLine(g, quizTexts[i + 1],
						GameData.halfScreenWidth + 5, height / 2 + i * 20 + 33,
						Graphics.TOP | Graphics.HCENTER);

			if (quizPage == 0) {
				game.textDrawer.drawText(quizTexts[0], 220, 130, false, 0);
				textX = 15;
				textY = 50;
				// Both arrows move by one pixel every two frames; rows 4 and 5 pull them 50 px
				// inward, and each row sits at 190 + cursor * 20.
				int rightArrowX = 215 + animFrame / 2 % 2;
				int leftArrowX = 15 - animFrame / 2 % 2;
				if (cursor > 3) {
					rightArrowX = 165 + animFrame / 2 % 2;
					leftArrowX = 65 - animFrame / 2 % 2;

				}
				g.drawFrame(game.uiRenderer.getImage(),
						30, rightArrowX, 190 + cursor * 20, 0);
				g.drawTile(game.uiRenderer.getImage(),
						30, leftArrowX, 190 + cursor * 20, 0, Sprite.TRANS_MIRROR);
			} else if (quizPage == 3) {
				game.textDrawer.drawText(Game.messageTable[0], 160, 25,
						false, 0);
				textX = 60;
				textY = 120;
				game.uiRenderer.drawGroup(g,
						5, null, 0, GameData.halfScreenHeight - 60);
			} else if (quizPage == 2) {
				game.textDrawer.drawText(quizTexts[5], 140, 90, false, 0);
				textX = 50;
				textY = 80;
				game.uiRenderer.drawGroup(g,
						3, null, GameData.halfScreenWidth - 80, GameData.halfScreenHeight - 120);
			} else if (quizPage == 1) {
				game.textDrawer.drawText(quizTexts[6], 140, 90, false, 0);
				textX = 50;
				textY = 80;
				game.uiRenderer.drawGroup(g,
						3, null, GameData.halfScreenWidth - 80, GameData.halfScreenHeight - 120);
			}
			g.setClip(0, 0, width, height);
			g.setColor(0xffffff);
			// pageArg -1 is passed when the text drawer holds more than one page; a single page
			// passes 0.
			int pageArg = 0;
			if (game.textDrawer.getCount() > 1)
				pageArg = -1;
			game.textDrawer.drawBlock(g, textX, textY,
					pageArg, 60, true);
		}

		if (questActive) {
			game.uiRenderer.drawGroup(g,
					29, null, 0, 0);
			// Mission text for the random quest is wrapped each frame, and the block is drawn at
			// 10, 50.
			game.textDrawer.drawText(Game.missionTexts[questId],
					GameData.screenWidth - 20, 80, false, 0);
			int pageArg = 0;
			if (game.textDrawer.getCount() > 1)
				pageArg = -1;
			g.setColor(0xffffff);
			game.textDrawer.drawBlock(g, 10, 50,
					pageArg, 50, true);
		}
		if (cardShown) {
			// The card image is loaded on the first frame it is shown; if loading fails the error
			// is printed and card stays null.
			if (card == null)
				try {
					card = SpriteSheet.loadImage("xin.dat");
				} catch (IOException ioexception) {
					ioexception.printStackTrace();
				}
			g.drawAt(card,
					GameData.halfScreenWidth, GameData.halfScreenHeight,
					Graphics.HCENTER | Graphics.VCENTER);
			g.drawFrame(game.uiRenderer.getImage(),
					12, GameData.halfScreenWidth - 60,
					GameData.halfScreenHeight + 90,
					Graphics.HCENTER | Graphics.VCENTER);
		}
		// Counts 0 to 100 and wraps to 0, so frames 100 and 0 both give blink image 0.
		if (animFrame < 100)
			animFrame++;
		else
			animFrame = 0;


	}

	/**
	 * Load errors are swallowed, so a missing channel leaves no message and later starts of its
	 * scripts fail silently or do nothing.
	 */
	public final void loadScript(String name) {
		try {
			engine.loadChannel(name, false);
		} catch (Exception exception) {
		}
	}

	/**
	 * The shown card takes every key and returns early. Otherwise one key can update the result
	 * screen, panel, notice, digit, dialog, quiz and quest offer in the same call.
	 */
	public final void handleKey(int key) {
		if (cardShown) {
			if (key == GameData.confirmKey)
				cardDismissed = true;
			return;
		}
		// In state 4 the confirm key ends the result wait that command 59 polls. Grade totals of
		// exactly 8 S, 5 A and 3 B each grant an item once: 20, 19 and 18.
		if (PlayerState.resultStage == 4) {
			if (key == GameData.confirmKey) {
				PlayerState.resultShown = false;
				PlayerState.stageKills = 0;
				PlayerState.shownKills = 0;
				PlayerState.bestCombo = 0;
				if (Game.gradeIndex == 0) {
					Game.gradeSCount++;
					if (Game.gradeSCount == 8)
						Game.itemBag.addItems(20, 1);
				} else if (Game.gradeIndex == 1) {
					Game.gradeACount++;
					if (Game.gradeACount == 5)
						Game.itemBag.addItems(19, 1);
				} else if (Game.gradeIndex == 2) {
					Game.gradeBCount++;
					if (Game.gradeBCount == 3)
						Game.itemBag.addItems(18, 1);
				}
				System.out.println((new StringBuffer()).append("==S：").append(Game.gradeSCount).toString());
				System.out.println((new StringBuffer()).append("==A：").append(Game.gradeACount).toString());
				System.out.println((new StringBuffer()).append("==B：").append(Game.gradeBCount).toString());
			}
		} else if (PlayerState.resultStage == 5)
			AboutScreen.clear();
		else if (key == GameData.confirmKey) {
			PlayerState.shownHp = PlayerState.hp;
			PlayerState.shownCombo = PlayerState.bestCombo;
			PlayerState.shownKills = PlayerState.stageKills;
		}
		// Panel and notice close only once the text drawer has finished showing the text; mode 0
		// notices ignore the key because they close on their timer.
		if (panelOpen && (key == GameData.confirmKey)
				&& game.textDrawer.isFinished())
			panelDone = true;
		if (noticeOpen && noticeMode != 0 && (key == GameData.confirmKey)
				&& game.textDrawer.isFinished())
			noticeDone = true;
		// Maps keys to digits for command 36: 5 to 0, 6 to 1, 7 to 3, 8 to 7, 9 to 9 and 18 to 5,
		// with pairs 14/0, 16/2, 17/3 and 15/1 giving 2, 4, 6 and 8; any other key gives -1.
		if (key == 5)
			pressedDigit = 0;
		else if (key == 6)
			pressedDigit = 1;
		else if (key == 14 || key == 0)
			pressedDigit = 2;
		else if (key == 7)
			pressedDigit = 3;
		else if (key == 16 || key == 2)
			pressedDigit = 4;
		else if (key == 18)
			pressedDigit = 5;
		else if (key == 17 || key == 3)
			pressedDigit = 6;
		else if (key == 8)
			pressedDigit = 7;
		else if (key == 15 || key == 1)
			pressedDigit = 8;
		else if (key == 9)
			pressedDigit = 9;
		else
			pressedDigit = -1;
		// Dialogs close on key 18 or 4, but only after all of the text has been shown.
		if (dialogOpen && (key == 18 || key == 4)
				&& game.textDrawer.isFinished())
			dialogDone = true;
		if (quizOpen && delay <= 0)
			switch (key) {
			case 14: // '\016'
			case 0: // '\0'
				// Up and down move the cursor within rows 0..5, and only on the question page.
				if (quizPage == 0)
					if (cursor > 0)
						cursor--;
				break;

			case 15: // '\017'
			case 1: // '\001'
				if (quizPage == 0)
					if (cursor < 5)
						cursor++;
				break;

			case 18: // '\022'
			case 4: // '\004'
			case 12: // '\f'
				// Cursor rows 0..3 are answers. A wrong answer costs 2 energy and shows quiz page 3.
				// Row 4 opens page 2 for 2 energy. Row 5 opens page 1 only when at least 2 energy
				// remains. Energy is clamped back to 0 after any of these.
				if (quizPage == 0) {
					if (cursor < 4) {
						if (correctOption == cursor) {
							selectedOption = correctOption;
							quizOpen = false;
						} else {
							quizPage = 3;
							PlayerState.energy -= 2;
						}
					} else if (cursor == 4) {
						quizPage = 2;
						PlayerState.energy -= 2;
					} else if (PlayerState.energy >= 2) {
						PlayerState.energy -= 2;
						quizPage = 1;
					}
				} else if (quizPage == 3) {
					quizPage = 0;
					game.textDrawer.reset();
				} else if (quizPage != 3)
					quizPage = 0;
				game.textDrawer.reset();
				if (PlayerState.energy < 0)
					PlayerState.energy = 0;
				break;

			case -8:
			case 19: // '\023'
			case 23: // '\027'
			case 26: // '\032'
			case 27: // '\033'
			case 28: // '\034'
			case 29: // '\035'
			case 30: // '\036'
			case 31: // '\037'
			case 32: // ' '
			case 33: // '!'
			case 34: // '"'
			case 35: // '#'
			case 36: // '$'
			case 37: // '%'
			case 38: // '&'
			case 39: // '\''
			case 40: // '('
			case 41: // ')'
			case 42: // '*'
			case 43: // '+'
			case 44: // ','
			case 45: // '-'
			case 46: // '.'
			case 47: // '/'
			case 48: // '0'
			case 49: // '1'
			case 50: // '2'
			case 51: // '3'
			case 52: // '4'
			case 53: // '5'
			case 54: // '6'
			case 55: // '7'
			case 56: // '8'
			case 57: // '9'
			case 58: // ':'
			case 59: // ';'
			case 60: // '<'
			case 61: // '='
			case 62: // '>'
			case 63: // '?'
			case 64: // '@'
			case 65: // 'A'
			case 66: // 'B'
			case 67: // 'C'
			case 68: // 'D'
			case 69: // 'E'
			case 70: // 'F'
			case 71: // 'G'
			case 72: // 'H'
			case 73: // 'I'
			case 74: // 'J'
			case 75: // 'K'
			case 76: // 'L'
			case 77: // 'M'
			case 78: // 'N'
			case 79: // 'O'
			case 80: // 'P'
			case 81: // 'Q'
			case 82: // 'R'
			case 83: // 'S'
			case 84: // 'T'
			case 85: // 'U'
			case 86: // 'V'
			case 87: // 'W'
			case 88: // 'X'
			case 89: // 'Y'
			case 90: // 'Z'
			case 91: // '['
			case 92: // '\\'
			case 93: // ']'
			case 94: // '^'
			case 95: // '_'
			case 96: // '`'
			case 97: // 'a'
			case 98: // 'b'
			case 99: // 'c'
			case 100: // 'd'
			case 101: // 'e'
			case 102: // 'f'
			case 103: // 'g'
			case 104: // 'h'
			case 105: // 'i'
			case 106: // 'j'
			case 107: // 'k'
			case 108: // 'l'
			case 109: // 'm'
			case 110: // 'n'
			case 111: // 'o'
			case 112: // 'p'
			case 113: // 'q'
			case 114: // 'r'
			case 115: // 's'
			case 116: // 't'
			case 117: // 'u'
			case 118: // 'v'
			case 119: // 'w'
			case 120: // 'x'
			case 121: // 'y'
			case 122: // 'z'
			case 123: // '{'
			case 124: // '|'
			case 125: // '}'
			case 126: // '~'
			case 127: // '\177'
			case 128: // '\200'
			case 129: // '\201'
			case 130: // '\202'
			case 131: // '\203'
			case 132: // '\204'
			case 133: // '\205'
			default:
				// Cancel leaves pages 1 and 2 for the question page and always resets the text
				// drawer; on pages 0 and 3 it changes nothing else.
				if (key == GameData.cancelKey) {
					if (quizPage == 2 || quizPage == 1) {
						quizPage = 0;
						game.textDrawer.reset();
					}
					busy = false;
					game.textDrawer.reset();
				}
				break;
			}
		if (questActive)
			if (key == GameData.confirmKey) {
				// Accepting records pendingAction 0 if the party follows and 1 otherwise, releases
				// the quest's task slot, loads its mission and the task channel, then runs task2
				// for quests above 58 and task1 for the rest.
				if (PlayerState.partyFollows)
					PlayerState.pendingAction = 0;
				else
					PlayerState.pendingAction = 1;
				game.textDrawer.reset();
				questActive = false;
				TaskManager.releaseSlot(questId,
						(byte) 0);
				game.loadMission(questId);
				loadScript("task");
				if (questId > 58)
					runScript("task2");
				else
					runScript("task1");
			} else if (key == GameData.cancelKey) {
				// Declining closes the offer and unpauses the game without starting anything.
				game.textDrawer.reset();
				questActive = false;
				Game.paused = false;
			}
	}

	/**
	 * Fade-out: a fresh start sets 45 and lowers it by 3 per call, returning true on the 17th
	 * call. After a fade-in has left fadeStep at 45, the first call already subtracts, so it
	 * finishes on the 16th.
	 */
	public final boolean stepFade() {
		if (!fadeStarted) {
			fadeStarted = true;
			fadeFinished = false;
			fadeStep = 45;
		} else if (fadeStep > 0)
			fadeStep -= 3;
		else
			fadeFinished = true;
		if (fadeFinished) {
			fadeFinished = false;
			fadeFinished = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Grey level equals fadeStep on each channel, and the circle's diameter is fadeStep * 10 with
	 * its centre staying at 120, 160: at 45 it is 450 wide from -105, -65, and at 0 it has no
	 * size. The arc is filled through GameCanvas.graphics, not through g.
	 */
	public static void drawIris(Painter g) {
		g.setColorRgb(0 + fadeStep, 0 + fadeStep, 0 + fadeStep);
		GameCanvas.graphics.fillArc(-105 + (45 - fadeStep) * 5, -65 + (45 - fadeStep) * 5, fadeStep * 10, fadeStep * 10, 0,
				360);
	}

	/**
	 * The first call lays out the text, records side and speaker, and loads the portrait; it
	 * returns false until the player confirms, and the next call then closes the dialog and
	 * returns true.
	 */
	private boolean showDialog(int speaker, int side, short text[]) {
		int width = GameData.screenWidth;
		if (!dialogOpen) {
			game.textDrawer.reset();
			game.textDrawer.drawText(text, width - 20, 50, true, 0);
			dialogOpen = true;
			dialogDone = false;
			speakerSide = (byte) side;
			speakerIndex = (byte) speaker;
			if (portrait != null)
				portrait = null;
			try {
				// Speaker ids 0, 6, 8 and 14 or more have no image here, so their dialogs show
				// only the speaker frame.
				if (speaker == 1)
					portrait = SpriteSheet.loadImage("p4.dat");
				else if (speaker == 2)
					portrait = SpriteSheet.loadImage("p5.dat");
				else if (speaker == 3)
					portrait = SpriteSheet.loadImage("p3.dat");
				else if (speaker == 4)
					portrait = SpriteSheet.loadImage("p6.dat");
				else if (speaker == 5)
					portrait = SpriteSheet.loadImage("p1.dat");
				else if (speaker == 7)
					portrait = SpriteSheet.loadImage("p2.dat");
				else if (speaker == 9)
					portrait = SpriteSheet.loadImage("p7.dat");
				else if (speaker == 10)
					portrait = SpriteSheet.loadImage("p12.dat");
				else if (speaker == 11)
					portrait = SpriteSheet.loadImage("p8.dat");
				else if (speaker == 12)
					portrait = SpriteSheet.loadImage("p11.dat");
				else if (speaker == 13)
					portrait = SpriteSheet.loadImage("p10.dat");
				System.out.println((new StringBuffer()).append("说话的人是：").append(speaker).toString());
				// The slide start is reset only when the speaker changes: off the left edge for
				// side 0, off the right edge otherwise. If loading throws, previousSpeaker is not
				// updated.
				if (portrait != null) {
					if (side == 0 && previousSpeaker != speaker)
						portraitX = 0 - portrait.getWidth();
					else if (previousSpeaker != speaker)
						portraitX = GameData.screenWidth;
				}
				previousSpeaker = speaker;
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
		} else if (dialogDone) {
			game.textDrawer.reset();
			dialogDone = false;
			dialogOpen = false;
			return true;
		}
		return false;
	}

	/**
	 * Starts the ticker only when none is running, 60 px left of the right edge; it always returns
	 * false, and callers report done on their own.
	 */
	public final boolean showScroll(short text[], int repeat) {
		if (!scrolling) {
			game.textDrawer.reset();
			scrolling = true;
			scrollX = GameData.screenWidth - 60;
			scrollText = text;
			scrollRepeat = repeat;
		}
		return false;
	}

	/**
	 * Stops the ticker and parks its position at the right edge; the text stays set until
	 * showScroll replaces it.
	 */
	static void resetScroll() {
		scrolling = false;
		scrollX = GameData.screenWidth;
	}

	/**
	 * Base name for the records: the main save uses it alone, and the shop and points records
	 * append their own suffixes.
	 */
	static String saveKey = "baozi";

	/**
	 * Reads the main record back in the write order of isReady case 73 and does nothing when the
	 * record does not exist; the saved scene id becomes the spawn scene, and the position becomes
	 * the spawn point.
	 */
	final static void loadGame() {
		if (ByteStore.exists(saveKey)) {
			Game.spawnScene = (byte) ByteStore.readInt();
			GameData.playerIndex = ByteStore.readInt();
			PlayerState.energy = ByteStore.readInt();
			PlayerState.pendingAction = (byte) ByteStore.readInt();
			PlayerState.companions[0] = ByteStore.readInt();
			PlayerState.companions[1] = ByteStore.readInt();
			Game.spawnPosX = ByteStore.readInt();
			Game.spawnPosY = ByteStore.readInt();
			Game.collectedCount = ByteStore.readInt();
			Game.killCount = ByteStore.readInt();
			Game.energyReadCount = ByteStore.readInt();
			Game.unusedCounterW = ByteStore.readInt();
			PlayerState.testShown = ByteStore.readInt();
			Game.gradeSCount = ByteStore.readInt();
			Game.gradeACount = ByteStore.readInt();
			Game.gradeBCount = ByteStore.readInt();
			for (int i = 0; i < 30; i++)
				Game.collectedIds[i] = ByteStore.readInt();

			Game.bonusPoints = ByteStore.readInt();
			Game.perfectCount = ByteStore.readInt();
			PlayerState.hintShown = ByteStore.readInt();
			PlayerState.testShown = ByteStore.readInt();
			Game.commandNCount = ByteStore.readInt();
			TaskManager.load(0);
			for (int j = 0; j < 10; j++)
				Game.slotIds[j] = ByteStore.readInt();

			PlayerState.power = ByteStore.readInt();
			Game.lives = ByteStore.readInt();
			Game.bestTime = ByteStore.readInt();
			try {
				Game.itemBag.load(0);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Writes 15 ints; loadShop reads them in the same order.
	 */
	final static void saveShop() {
		System.out.println("存储");
		ByteStore.open((new StringBuffer()).append(saveKey).append("shop")
				.toString(), 100);
		ByteStore.writeInt(Game.task1Done);
		ByteStore.writeInt(Game.rewardCount);
		ByteStore.writeInt(Game.task4Done);

		ByteStore.writeInt(Game.task2Done);
		ByteStore.writeInt(PlayerState.gold);
		ByteStore.writeInt(PlayerState.maxHp);
		ByteStore.writeInt(PlayerState.hp);
		ByteStore.writeInt(PlayerState.attack);
		ByteStore.writeInt(PlayerState.defence);
		ByteStore.writeInt(PlayerState.hpLevel);
		ByteStore.writeInt(PlayerState.attackLevel);
		ByteStore.writeInt(PlayerState.defenceLevel);
		ByteStore.writeInt(PlayerState.pendingHpUpgrade);
		ByteStore.writeInt(PlayerState.pendingAttackUpgrade);
		ByteStore.writeInt(PlayerState.pendingDefenceUpgrade);
		ByteStore.close();
	}

	/**
	 * Always restores the first three fields when the record exists.
	 */
	final static void loadShop() {
		if (ByteStore.exists((new StringBuffer())
				.append(saveKey).append("shop").toString())) {
			Game.task1Done = ByteStore.readInt();
			Game.rewardCount = ByteStore.readInt();

			Game.task4Done = ByteStore.readInt();
			// Without Game.resumeFlag only the first three shop fields are restored and the rest keep
			// their current values.
			if (Game.resumeFlag) {
				Game.task2Done = ByteStore.readInt();
				PlayerState.gold = ByteStore.readInt();
				PlayerState.maxHp = ByteStore.readInt();
				PlayerState.hp = ByteStore.readInt();
				PlayerState.attack = ByteStore.readInt();
				PlayerState.defence = ByteStore.readInt();
				PlayerState.hpLevel = ByteStore.readInt();
				PlayerState.attackLevel = ByteStore.readInt();
				PlayerState.defenceLevel = ByteStore.readInt();
				PlayerState.pendingHpUpgrade = ByteStore.readInt();
				PlayerState.pendingAttackUpgrade = ByteStore.readInt();
				PlayerState.pendingDefenceUpgrade = ByteStore.readInt();
				System.out.println();
			}
		}
	}

	/**
	 * Reads five point totals, in order A to E, from the record whose name is saveKey plus its
	 * suffix, and does nothing when that record is absent.
	 */
	final static void loadPoints() {
		if (ByteStore.exists((new StringBuffer()).append(saveKey).append("jifen").toString())) {
			Game.pointsA = ByteStore.readInt();
			Game.pointsB = ByteStore.readInt();
			Game.pointsC = ByteStore.readInt();
			Game.pointsD = ByteStore.readInt();
			Game.pointsE = ByteStore.readInt();
		}
	}

	/**
	 * Seven texts for the current quiz, filled by command 52 and read by render.
	 */
	private short quizTexts[][];

}
