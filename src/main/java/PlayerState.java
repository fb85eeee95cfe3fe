/*
 * Keeps the player's party, combat and effect state in static fields and drives it from the
 * per-unit update, key and draw callbacks. start must run first: it builds pathRing, companions,
 * ticksLeft and the offset arrays, which updatePartyUnit, recordPath, followPath, tickSpecial and
 * draw index without null checks, and reset drops them again. Updates of the kind 3 leader record
 * its moves into the 20-row pathRing, and updates of the kind 18 and 19 units replay rows lagging
 * 5 and 10 slots behind through followPath. Key 5 or triggerSpecial sets specialRunning, which
 * locks the key handlers while tickSpecial spends 50 ticks spawning particles that draw paints,
 * then clears on-screen kind 76 and 89 units from layer 1.
 */
import java.io.IOException;

import app.game.io.Painter;
import app.game.io.SpriteSheet;
import app.game.world.GameData;
import app.game.world.SpriteMover;
import app.game.world.TileMap;
import app.task.TaskManager;

public class PlayerState {

	/**
	 * Owner set by start; updatePartyUnit and onKey run scripts through its scriptRunner, so
	 * neither may be called before start.
	 */
	Game game;

	static final byte STATE_IDLE = 0;

	static final byte STATE_ACTIVE = 1;

	static final byte STATE_DONE = 2;

	static final byte STATE_FAILED = 3;

	static byte pendingAction;

	/**
	 * Two follower gates: while companions[0] or companions[1] is nonzero, the kind 18 or kind 19
	 * unit stops replaying the path. start sets both to 0.
	 */
	static int[] companions;

	static int tickCount;

	static int delayTimer;

	static int energy = 0;

	/**
	 * Levels raised by advanceLevel; each HP level also adds its own number to maxHp.
	 */
	static int hpLevel;

	static int attackLevel;

	static int defenceLevel;

	/**
	 * Counters that advanceLevel turns into a level once one exceeds 10, resetting that counter to
	 * 0.
	 */
	static int pendingHpUpgrade;

	static int pendingAttackUpgrade;

	static int pendingDefenceUpgrade;

	static int maxHp = 200;

	static int hp = 0;

	static int attack = 10;

	static int defence = 5;

	/**
	 * Key 5 and triggerSpecial need at least 30 here and spend all of it unless Game.task4Done is
	 * nonzero.
	 */
	static int power = 0;

	static boolean specialRunning;

	static int reserved;

	/**
	 * Gates path recording and follower replay; start sets it true.
	 */
	static boolean partyFollows;

	/**
	 * Twenty rows of {x, y, state, direction} written by recordPath; -1 in x and y marks a row not
	 * yet written.
	 */
	public static int[][] pathRing;

	/**
	 * Row that recordPath writes next; it wraps from 19 back to 0.
	 */
	public static int pathHead;

	/**
	 * Rows that followPath replays for the kind 18 and kind 19 units; recordPath keeps them 5 and
	 * 10 rows behind pathHead.
	 */
	public static int follower1Cursor;

	public static int follower2Cursor;

	static final int PHASE_NONE = 0;

	static final int PHASE_A = 1;

	static final int PHASE_B = 2;

	static final int PHASE_C = 3;

	/**
	 * Set when the attack key starts an attack from state 0 and cleared by any key release; while
	 * it is set, updatePartyUnit keeps cycling the player through states 2, 3 and 4.
	 */
	static boolean attackHeld;

	static int comboTimer;

	static int combo;

	static int bestCombo;

	static boolean resultShown;

	static int stageKills;

	static int shownHp;

	static int shownCombo;

	static int shownKills;

	static int resultStage;

	/**
	 * Remaining ticks of the special; tickSpecial counts it down from 50 and ends the special on
	 * the call after it reaches 0.
	 */
	public static int specialTicks;

	/**
	 * Effect images: start loads b1.dat to b9.dat into slots 0 to 8, and a failed load is only
	 * printed, leaving that slot empty.
	 */
	public static SpriteSheet[] specialFrames;

	/**
	 * Lifetimes of the 100 special particles; 0 marks a free slot that tickSpecial refills, and
	 * draw spends one tick per frame.
	 */
	public static int[] ticksLeft;

	/**
	 * Particle screen positions; x is fixed at the slot number times 4, and y grows with each
	 * drawn frame.
	 */
	public static int[] xOffsets;

	public static int[] yOffsets;

	public static int testShown;

	public static int hintShown;

	/**
	 * Set when the hover changes or the menu is hidden, so the next player update spawns a fresh
	 * menu sprite.
	 */
	public static boolean menuPending;

	/**
	 * Layer 4 actor index of the talk menu sprite, or -1 when none is shown.
	 */
	public static int menuId = -1;

	/**
	 * Hover index seen on the previous player update, compared against the current one to detect a
	 * change of target.
	 */
	public static int lastHover = -1;

	static int invulnerableTicks = 0;

	/**
	 * Money.
	 */
	static int gold;

	static boolean blackout;

	static boolean tickFlag;

	/**
	 * Tile-rule op codes (object.dat rule byte 0) for the player's key events: key releases are
	 * sent on primaryChannel, held keys on secondaryChannel.
	 */
	static final int primaryChannel = 0;

	static final int secondaryChannel = 1;

	public void start(Game owner) {
		this.game = owner;

		// Enables path recording and follower replay in updatePartyUnit.
		partyFollows = true;
		GameData.playerLayer = 2;
		// Rounds GameConfig.height down to a multiple of 16 and steps one below it, e.g. 100
		// becomes 96 and then 95.
		GameConfig.height = (GameConfig.height / 16);
		GameConfig.height *= 16;
		GameConfig.height--;

		hoverIndex = -1;
		hoverLayer = -1;
		GameData.playerIndex = 0;
		// Slots 0, 1 and 2 of layer 2 get units of kinds 3, 18 and 19, the kinds updatePartyUnit
		// switches on. A new game adds the leader at x = GameConfig.width and y =
		// GameConfig.height + 30; a resume adds it at 0, 0.
		if (!Game.resumeFlag) {
			GameData.actors.addActorAt(2, 0, GameConfig.width, GameConfig.height + 30,
					
					(short) 3, (byte) 0, (byte) 0, (byte) 35,
					
					(byte) 0, (byte) 0, (short) 1);
		} else {
			GameData.actors.addActorAt(2, 0, 0, 0, (short) 3, (byte) 0, (byte) 0,
					(byte) 35, (byte) 0, (byte) 0, (short) 1);
		}

		GameData.actors.addActorAt(2, 1, 0, 0, (short) 18, (byte) 0, (byte) 0, (byte) 36,

				(byte) 0, (byte) 0, (short) 2);

		GameData.actors.addActorAt(2, 2, 0, 0, (short) 19, (byte) 0, (byte) 0, (byte) 37,

				(byte) 0, (byte) 0, (short) 3);

		energy = 10;
		raiseStats();
		// Set after raiseStats so max HP starts at 200 whatever the HP level held.
		maxHp = 200;
		hp = maxHp;
		power = 0;
		// pathRing must exist before resetParty, which sizes its loops on pathRing[0]. ticksLeft
		// is still the previous array or null here, and resetParty skips it when null.
		pathRing = new int[20][4];
		resetParty();

		attackHeld = false;
		comboTimer = 0;
		combo = 0;
		bestCombo = 0;
		stageKills = 0;
		resultShown = false;
		specialRunning = false;
		resultStage = 0;
		shownHp = 0;
		shownCombo = 0;
		shownKills = 0;
		specialTicks = 0;
		// Fresh arrays replace the ones resetParty just cleared; draw and tickSpecial index all
		// 100 slots.
		specialFrames = new SpriteSheet[10];
		ticksLeft = new int[100];
		xOffsets = new int[100];
		yOffsets = new int[100];
		testShown = 0;
		invulnerableTicks = 0;
		hintShown = 0;
		attack = 10;
		defence = 5;

		hpLevel = 0;

		attackLevel = 0;

		defenceLevel = 0;
		pendingHpUpgrade = 0;
		pendingAttackUpgrade = 0;
		pendingDefenceUpgrade = 0;

		// idx runs from 1 to 9 and fills slot idx - 1, so slot 0 gets b1.dat and slot 8 gets
		// b9.dat.
		for (int idx = 1; idx < 10; idx++) {
			try {
				specialFrames[idx - 1] = SpriteSheet.loadImage(new StringBuffer().append("b")
						.append(idx).append(".dat").toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// updatePartyUnit reads companions[0] and companions[1] as gates for follower replay, so
		// party updates must not arrive before start ends.
		companions = new int[2];
	}

	/**
	 * Drops the arrays, so draw, tickSpecial and the follower paths cannot run until start runs
	 * again.
	 */
	public void reset() {
		pathRing = null;
		ticksLeft = null;
		companions = null;
		attackHeld = false;
		comboTimer = 0;
		combo = 0;
		bestCombo = 0;
		stageKills = 0;
		resultShown = false;
		specialRunning = false;
		resultStage = 0;
		shownHp = 0;
		testShown = 0;
		hintShown = 0;
		invulnerableTicks = 0;
		shownCombo = 0;
		shownKills = 0;
		power = 0;
		specialTicks = 0;
		hoverIndex = -1;
		hoverLayer = -1;
		xOffsets = null;
		yOffsets = null;
	}

	/**
	 * Clears the follow path and the special's particles and sets layers 1 and 2 back to mode 0.
	 * pathRing must already exist, and the particle arrays are cleared only when ticksLeft is set.
	 */
	static void resetParty() {
		specialTicks = 0;
		pathHead = 0;
		follower1Cursor = 0;
		follower2Cursor = 0;
		// Every cell becomes -1, which updatePartyUnit reads as a row not yet recorded, so the
		// followers stand idle until the leader has moved enough.
		for (int iIdx = 0; iIdx < pathRing.length; iIdx++)
			for (int jIdx = 0; jIdx < pathRing[0].length; jIdx++)
				pathRing[iIdx][jIdx] = -1;
		attackHeld = false;
		specialRunning = false;
		comboTimer = 0;
		combo = 0;
		shownHp = 0;
		shownCombo = 0;
		if (ticksLeft != null) {
			for (int idx = 0; idx < 100; idx++) {
				ticksLeft[idx] = 0;
				xOffsets[idx] = 0;
				yOffsets[idx] = 0;
			}
		}
		GameData.actors.setLayerPaused(2, (byte) 0);
		GameData.actors.setLayerPaused(1, (byte) 0);
		hoverIndex = -1;
		hoverLayer = -1;
	}

	/**
	 * Called for each updated unit. For the player's index it fires task regions, steps fades and
	 * manages the hover menu. It then branches on the unit's kind: 3 records the path; 18 runs the
	 * special, follows and chains attacks; 19 follows. Every unit is moved at the end.
	 */
	public void updatePartyUnit(int layer, int index) {
		int posX = GameData.actors.getPosX(layer,
		
		index);
		int posY = GameData.actors.getPosY(layer,
		
		index);

		if (GameData.playerIndex == index) {
			// The region lookup uses tile coordinates: with a tileWidth of 16, posX 100 gives
			// column 6.
			int taskId = TaskManager.matchRegion(
					GameData.scene.getSceneId(),
					0, posX
							/ GameConfig.tileWidth,
					posY / GameConfig.tileHeight);

			// A matched region loads the task's script, runs its finish entry and removes the
			// task, so it fires only once; Game.isBusy is then set.
			if (taskId >= 0) {
				game.scriptRunner.loadScript(TaskManager
						.getName(taskId));

				game.scriptRunner.runScript(TaskManager
						.getFinishName(taskId));

				TaskManager.remove(taskId);
				Game.isBusy = true;
			} else if (!Game.isBusy) {
				if (ScriptRunner.fadeStep > 0) {
					game.scriptRunner.stepFade();
				} else {
					Game.isBusy = true;
				}
			}
			// The hover menu is managed only while no script runs.
			if (!ScriptRunner.running) {
				if (hoverIndex != -1) {
					// A menu sprite is spawned 20 pixels above the hovered entity only on an update
					// after menuPending was set; for kind 67 it also needs a non-empty list.
					if (menuPending) {
						menuPending = false;
						int hoverX = GameData.actors.getPosX(hoverLayer,
						
								hoverIndex);

						int hoverY = GameData.actors
								.getPosY(hoverLayer,
								
										hoverIndex);

						if (GameData.actors.typeAt(hoverLayer,
								hoverIndex) == 67) {
							if (Game.collectedCount > 0) {
								menuId = GameData.actors
										.addActor(4,
												hoverX, hoverY - 20,
												
												(short) 24,
												
												(byte) 9, (byte) 0, (byte) 0,
												(byte) 0, (byte) 0, (short) -1);
							}
						} else {
							menuId = GameData.actors
									.addActor(4,
											hoverX, hoverY - 20,
											
											(short) 24,
											
											(byte) 9, (byte) 0, (byte) 0,
											(byte) 0, (byte) 0, (short) -1);
						}
					}
					// When the hover target changes, the old menu is removed and menuPending
					// set, so the new menu appears on the following update.
					if (lastHover != hoverIndex) {
						menuPending = true;
						if ((menuId != -1) && (!GameData.actors.isSkipped(
								4, menuId))) {
							GameData.actors.setSkipped(4,
									menuId, true);
						}
						menuId = -1;
					}
					lastHover = hoverIndex;
				} else {
					menuPending = true;
					if ((menuId != -1) && (!GameData.actors.isSkipped(
							4, menuId))) {
						GameData.actors.setSkipped(4,
								menuId, true);
					}
					menuId = -1;
				}
			} else {
				// During a script the menu is hidden and menuPending is set, so the menu returns
				// after the script if the hover remains.
				menuPending = true;
				if (menuId != -1) {
					GameData.actors.setSkipped(4,
							menuId, true);
				}
			}
		}
		// Dispatch on the kind of the updated unit.
		if (GameData.actors.typeAt(layer,
				index) == 3) {
			if (partyFollows)
				recordPath(layer, index);
		} else if (GameData.actors.typeAt(layer,
				index) == 18) {
			tickSpecial();

			// Read after tickSpecial, which may have changed the player, and used by the attack
			// chain below.
			byte playerState = GameData.actors.stateAt(2,
					GameData.playerIndex);
			byte playerNextState = GameData.actors.getLayerTwoNextState(2,
					GameData.playerIndex);

			if (partyFollows) {
				// Row 5 still unwritten means the leader has made fewer than six recorded moves,
				// so the kind 18 unit idles, facing the player's direction. Otherwise it replays
				// follower1Cursor's row, but only while companions[0] is 0.
				if ((pathRing[5][0] == -1)
						&& (pathRing[5][1] == -1)) {
					if (GameData.actors.stateAt(layer,
							index) != 0) {
						GameData.actors.setState(
								layer,
								index,
								(byte) 0);

						GameData.actors.setDirection(
								layer,
								index,
								GameData.actors
										.directionAt(layer,
										
												GameData.playerIndex));
					}

				} else if (companions[0] == 0)
					followPath(index, follower1Cursor);
			}
			if ((GameData.actors.typeAt(2,
					GameData.playerIndex) == 18)
					&& (attackHeld)) {
				// While attack is held, next state follows state: 2 gives 3, 3 gives 4, 4 gives 2.
				if ((playerState == 2) && (playerNextState != 3)) {
					GameData.actors.setNextState(2, GameData.playerIndex, (byte) 3);
				} else if ((playerState == 3) && (playerNextState != 4)) {
					GameData.actors.setNextState(2, GameData.playerIndex, (byte) 4);
				} else if ((playerState == 4) && (playerNextState != 2))
					GameData.actors.setNextState(2, GameData.playerIndex, (byte) 2);
			}
		} else if (GameData.actors.typeAt(layer,
				index) == 19) {
			// Same as the kind 18 branch, but gated by row 10, companions[1] and follower2Cursor,
			// so this unit trails 10 rows behind.
			if (partyFollows)
				if ((pathRing[10][0] == -1)
						&& (pathRing[10][1] == -1)) {
					if (GameData.actors.stateAt(layer,
							index) != 0) {
						GameData.actors.setState(
								layer,
								index,
								(byte) 0);

						GameData.actors.setDirection(
								layer,
								index,
								GameData.actors
										.directionAt(layer,
										
												GameData.playerIndex));
					}

				} else if (companions[1] == 0)
					followPath(index, follower2Cursor);
		}
		// Runs for every updated unit, after any position changes above.
		SpriteMover.moveSprite(layer,
				index);
	}

	/**
	 * Sets layers 2 and 1 to mode 1 for a kind 18 player in state 5; any other unit or state
	 * returns early.
	 */
	public void onPartyActionEnd(int layer, int index) {
		int posX = GameData.actors.getPosX(layer,
				GameData.playerIndex);
		int posY = GameData.actors.getPosY(layer,
				GameData.playerIndex);

		// Acts only when the player is in state 5, the state set by key 5 and triggerSpecial.
		if ((index != GameData.playerIndex)
				|| (GameData.actors.stateAt(layer,
						GameData.playerIndex) != 5))
			return;
		if (GameData.actors.typeAt(2, GameData.playerIndex) != 
				18)
			return;
		// resetParty and the end of tickSpecial set both layer modes back to 0.
		GameData.actors.setLayerPaused(2, (byte) 1);
		GameData.actors.setLayerPaused(1, (byte) 1);
	}

	/**
	 * Paints the live special particles, then the layer 2 queue. ticksLeft must be set, so start
	 * must have run first.
	 */
	public void draw(Painter painter) {
		painter.setColorRgb(255, 0, 0);
		for (int idx = 0; idx < 100; idx++)
			if (ticksLeft[idx] > 0) {
				// The frame drawn is ticksLeft / 2, so ticksLeft must stay below 20 for the ten
				// specialFrames slots; a value of 12 draws frame 6.
				painter.drawAt(
						specialFrames[(ticksLeft[idx] / 2)],
						xOffsets[idx], yOffsets[idx], 0);

				// Each drawn frame moves a particle 2 to 10 pixels further down and spends one
				// tick of its life, so a particle given 12 ticks lasts 12 frames.
				yOffsets[idx] += Particles.randomRange(2, 10);

				ticksLeft[idx] -= 1;
			}
		GameData.actors.paintQueue(2, painter);
	}

	/**
	 * Dispatches a pressed key: 18 or 4 talks or attacks, 14 to 17 and 0 to 3 cancel attack states
	 * and turn the player, and 5 starts the special. Nothing runs while the special is active or
	 * the game is paused.
	 */
	public void onKey(int keyIndex) {
		if ((specialRunning) || (Game.paused))
			return;
		byte sceneId = GameData.scene.getSceneId();

		if ((keyIndex == 18) || (keyIndex == 4)) {
			// With a hovered entity and no script running, the key talks instead of attacking.
			if (hoverIndex != -1) {
				if (!ScriptRunner.running) {
					short spriteCode = GameData.actors.getSpriteCode(
							hoverLayer, hoverIndex);

					int taskMatch = TaskManager.findMatch(
							0, sceneId, spriteCode);

					// No task matches this sprite code, so a generic talk runs. Kind 67 picks a
					// random t_plot script from 21 to 29 and needs Game.collectedCount above 0;
					// other kinds run talk_ plus the entity's attribute, e.g. attribute 7 runs
					// talk_7.
					if (taskMatch == -1) {
						if (GameData.actors.typeAt(hoverLayer,
								hoverIndex) == 67) {
							if (Game.collectedCount > 0) {
								game.scriptRunner.loadScript("npctalk");

								game.scriptRunner.runScript(new StringBuffer()
										.append("t_plot").append(Particles.randomRange(21, 29)).toString());
							}
						} else {
							game.scriptRunner.loadScript("npctalk");

							game.scriptRunner.runScript(new StringBuffer()
									.append("talk_")
									.append(GameData.actors
											.getAttribute(hoverLayer,
													hoverIndex))
									.toString());
						}
						GameData.actors.setState(
								GameData.playerLayer,
								GameData.playerIndex, (byte) 0);
						return;
					}

					// A task exists for the sprite code; the task found by matchTalk runs its
					// finish entry once and is removed. The key returns either way, without
					// attacking.
					int taskId = TaskManager.matchTalk(spriteCode);

					if (taskId >= 0) {
						game.scriptRunner.loadScript(TaskManager
								.getName(taskId));

						game.scriptRunner.runScript(TaskManager
								.getFinishName(taskId));

						TaskManager.remove(taskId);
					}
					return;
				}
			}

			// Attacks only when the player is a kind 18 unit. Reaching here with a hover needs a
			// running script, which also blocks the attack.
			if (GameData.actors.typeAt(2, GameData.playerIndex) == 18) {
				if (!ScriptRunner.running) {
					byte state = GameData.actors.stateAt(2, GameData.playerIndex);

					byte nextState = GameData.actors.getLayerTwoNextState(2, GameData.playerIndex);

					// From idle the key starts state 2 once per hold; in states 2 to 4 it queues
					// the next step of the 2, 3, 4 cycle.
					if (state == 0) {
						if (!attackHeld) {
							attackHeld = true;

							GameData.actors.setState(2, GameData.playerIndex, (byte) 2);
						}

					} else if (state == 2) {
						GameData.actors.setNextState(2, GameData.playerIndex, (byte) 3);
					} else if ((state == 3) && (nextState != 4)) {
						GameData.actors.setNextState(2, GameData.playerIndex, (byte) 4);
					} else if ((state == 4) && (nextState != 2))
						GameData.actors.setNextState(2, GameData.playerIndex, (byte) 2);
				}
			}
		} else if (keyIndex == 17 || keyIndex == 3) {
			byte state = GameData.actors.stateAt(2, GameData.playerIndex);

			// States 2 to 5, the attack states and the special state, are cancelled to 0 and the
			// player is turned. The direction is 3 here, and 2, 0 and 1 in the branches below.
			if (state > 1 && state < 6) {
				GameData.actors.setState(2, GameData.playerIndex, (byte) 0);

				GameData.actors.setDirection(2, GameData.playerIndex, (byte) 3);
			}
		} else if (keyIndex == 16 || keyIndex == 2) {
			byte state = GameData.actors.stateAt(2, GameData.playerIndex);

			if (state > 1 && state < 6) {
				GameData.actors.setState(2, GameData.playerIndex, (byte) 0);

				GameData.actors.setDirection(2, GameData.playerIndex, (byte) 2);
			}
		} else if (keyIndex == 15 || keyIndex == 1) {
			byte state = GameData.actors.stateAt(2, GameData.playerIndex);

			if (state > 1 && state < 6) {
				GameData.actors.setState(2, GameData.playerIndex, (byte) 0);

				GameData.actors.setDirection(2, GameData.playerIndex, (byte) 0);
			}
		} else if (keyIndex == 14 || keyIndex == 0) {
			byte state = GameData.actors.stateAt(2, GameData.playerIndex);

			if (state > 1 && state < 6) {
				GameData.actors.setState(2, GameData.playerIndex, (byte) 0);

				GameData.actors.setDirection(2, GameData.playerIndex, (byte) 1);
			}
		} else if (keyIndex == 5) {
			// Needs power of at least 30. When Game.task4Done is nonzero the power is kept, so
			// the effect can repeat.
			if (power >= 30 && (GameData.actors.typeAt(2, GameData.playerIndex) == 18) && (!ScriptRunner.running)) {
				GameData.actors.setState(2, GameData.playerIndex, (byte) 5);
				if (Game.task4Done == 0) {
					power = 0;
				}
				specialRunning = true;
				specialTicks = 50;
			}
		}
	}

	static void triggerSpecial() {
		// Same trigger as key 5 but without the ScriptRunner.running check.
		if (power >= 30 && GameData.actors.typeAt(2, GameData.playerIndex) == 18) {
			GameData.actors.setState(2, GameData.playerIndex, (byte) 5);
			if (Game.task4Done == 0) {
				power = 0;
			}
			specialRunning = true;
			specialTicks = 50;
		}
	}

	/**
	 * Any release ends a held attack by queuing state 0, then passes the key to the tile rules on
	 * primaryChannel.
	 */
	public void onKeyReleased(int keyIndex) {
		if ((specialRunning) || (Game.paused))
			return;
		byte state = GameData.actors.stateAt(2, GameData.playerIndex);

		if ((GameData.actors.typeAt(2,
				GameData.playerIndex) == 18)
				&& (attackHeld)) {
			attackHeld = false;
			GameData.actors.setNextState(2, GameData.playerIndex, (byte) 0);
		}

		GameData.applyTileAction(primaryChannel, keyIndex,
				GameData.playerLayer, GameData.playerIndex);
	}

	/**
	 * Passes a held key to the tile rules on secondaryChannel, unless the special or the pause
	 * locks input.
	 */
	public void onKeyHeld(int keyIndex) {
		if ((specialRunning) || (Game.paused))
			return;
		GameData.applyTileAction(secondaryChannel, keyIndex,
				GameData.playerLayer, GameData.playerIndex);
	}

	// Records the moving unit's positions in a ring buffer that the followers replay.
	public void recordPath(int layer, int index) {
		int playerX = GameData.actors.getPosX(layer,
				GameData.playerIndex);
		int playerY = GameData.actors.getPosY(layer,
				GameData.playerIndex);
		int velX = GameData.actors.getStepX(layer,
				GameData.playerIndex);
		int velY = GameData.actors.getStepY(layer,
				GameData.playerIndex);

		if (!partyFollows) {
			return;
		}

		if ((velX != 0) || (velY != 0)) {
			pathRing[pathHead][2] = GameData.actors
					.stateAt(layer,
							index);

			pathRing[pathHead][3] = GameData.actors
					.directionAt(layer,
							index);

			if (pathRing[pathHead][0] != playerX) {
				pathRing[pathHead][0] = playerX;
			}
			if (pathRing[pathHead][1] != playerY) {
				pathRing[pathHead][1] = playerY;
			}
			// Advance and wrap the head: at 19 it goes back to 0.
			if (pathHead < pathRing.length - 1) {
				pathHead += 1;
			} else {
				pathHead = 0;
			}
			// Row 5 is filled after six recorded moves. From then on follower1Cursor advances with
			// the head and stays 5 slots behind it, so the kind 18 follower replays older
			// positions. Example: after moves 0 to 7, pathHead is 8 and follower1Cursor is 3.
			if (pathRing[5][0] != -1 || pathRing[5][1] != -1) {
				if (follower1Cursor < pathRing.length - 1) {
					follower1Cursor += 1;
				} else {
					follower1Cursor = 0;
				}
			}
			// Same for row 10 and follower2Cursor, which trails the head by 10 slots. Both lags
			// are below the 20 rows, so the head never overtakes a cursor.
			if (pathRing[10][0] != -1 || pathRing[10][1] != -1) {
				if (follower2Cursor < pathRing.length - 1) {
					follower2Cursor += 1;
				} else
					follower2Cursor = 0;
			}
		}
	}

	/**
	 * Moves a follower onto the recorded row pathSlot. When the player has no step this frame, the
	 * follower is set to state 0; otherwise it snaps to the row's position if it differs.
	 */
	public void followPath(int followerIndex, int pathSlot) {
		int followerX = GameData.actors.getPosX(2,
				followerIndex);
		int followerY = GameData.actors.getPosY(2,
				followerIndex);
		int velX = GameData.actors.getStepX(2,
				GameData.playerIndex);
		int velY = GameData.actors.getStepY(2,
				GameData.playerIndex);

		if ((velX == 0) && (velY == 0)) {
			if ((pathRing[pathSlot][2] != 0)
					&& ((velX != 0) || (velY != 0))) {
				return;
			}

			GameData.actors.setState(2,
					followerIndex, (byte) 0);
			return;
		}

		if ((followerX != pathRing[pathSlot][0])
				|| (followerY != pathRing[pathSlot][1])) {
			GameData.actors
					.setPosition(2, followerIndex,
					
							pathRing[pathSlot][0],
							
							pathRing[pathSlot][1]);

			GameData.actors.setOffsets(2, followerIndex, (byte) 0, (byte) 0);
			// Only a recorded state 1 is copied, together with its direction; other states leave
			// the follower's state as it was.
			if (pathRing[pathSlot][2] == 1) {
				GameData.actors.setDirection(2, followerIndex,
				
						(byte) pathRing[pathSlot][3]);
				GameData.actors.setState(2, followerIndex, (byte) 1);
			}
		}
	}

	/**
	 * Hovered entity index and layer, -1 when nothing is hovered; the talk key and the hover menu
	 * act only when hoverIndex is not -1.
	 */
	static int hoverIndex = -1;

	static int hoverLayer = -1;

	public void tickSpecial() {
		if (!specialRunning) {
			return;
		}

		// While the special runs, each call here spends one of the 50 ticks set by key 5 or
		// triggerSpecial. The lock that blocks onKey, onKeyReleased and onKeyHeld lifts only when
		// the count reaches zero, and this method runs only from updates of a kind 18 unit.
		if (specialTicks > 0) {
			specialTicks -= 1;
			// Every free particle slot is refilled with a life of 12 to 18 ticks, an x of the slot
			// number times 4 (0 to 396) and a random y on screen.
			for (int idx = 0; idx < 100; idx++) {
				if (ticksLeft[idx] == 0) {
					ticksLeft[idx] = Particles.randomRange(12,
							18);

					xOffsets[idx] = (idx * 4);
					yOffsets[idx] = Particles.randomRange(
							0,
							GameData.screenHeight);
				}
			}
			// The map shakes on each tick of the special.
			GameData.map.startShake((byte) 1, (byte) 5,
					
					(byte) 5, (short) 10);

			// True for Game.frameCounter 0, 1, 4, 5, 8 and so on, so a spawn happens on two
			// frames out of every four.
			if (Game.frameCounter / 2 % 2 == 0) {
				// The kind 81 sprite lands at a random point in a 170 by 200 box centred on
				// screen, shifted by the camera into world coordinates; with a screenWidth of 240,
				// x ranges from 35 to 205 plus cameraX.
				GameData.actors
						.addActor(4,
								
								TileMap.getCameraX() + Particles.randomRange((GameData.screenWidth - 170) / 2,
										(GameData.screenWidth - 170) / 2 + 170),
								TileMap.getCameraY() + Particles.randomRange((GameData.screenHeight - 200) / 2,
										(GameData.screenHeight - 200) / 2 + 200),
								(short) 81,
								
								(byte) 0, (byte) 0, (byte) 0,
								(byte) 0, (byte) 0, (short) -1);
			}
		} else {
			// Ticks are used up: every on-screen, unskipped kind 76 or 89 unit on layer 1 is hit,
			// except in scene 1. Each kill lowers CellLogic.spawnCooldown by one without going
			// below 0.
			for (int idx = 0; idx < GameData.actors.getSlotWidth(1); idx++) {
				if (((GameData.actors.typeAt(1,
				
						idx) == 76) || (GameData.actors.typeAt(1,
				
						idx) == 89))
						&& (GameData.actors.isOnScreen(1,
				
								idx))
						&& (!GameData.actors.isSkipped(1,
				
								idx))) {
					if (GameData.scene.getSceneId() != 1) {
						CellLogic.spawnHitSparks(
								1, idx, 4);

						CellLogic.killCell(1,
								idx, false);
						if (CellLogic.spawnCooldown != 0) {
							CellLogic.spawnCooldown -= 1;
						}
					}
				}
			}

			// Layer modes go back to 0, undoing onPartyActionEnd.
			GameData.actors.setLayerPaused(2, (byte) 0);

			GameData.actors.setLayerPaused(1, (byte) 0);

			specialRunning = false;

			// Clearing the particles stops draw from painting them.
			for (int idx2 = 0; idx2 < 100; idx2++) {
				ticksLeft[idx2] = 0;
				xOffsets[idx2] = 0;
				yOffsets[idx2] = 0;
			}
		}
	}

	/**
	 * Adds hpLevel to maxHp, 5 to attack and 1 to defence.
	 */
	static void raiseStats() {
		maxHp += hpLevel;
		attack += 5;
		defence += 1;
	}

	/**
	 * Turns at most one pending counter above 10 into a level per call, checking HP, then attack,
	 * then defence. An HP level adds the new level number to maxHp, so levels 1 to 3 add 1, 2 and
	 * 3, for 6 in all.
	 */
	static void advanceLevel() {
		if (pendingHpUpgrade > 10) {
			pendingHpUpgrade = 0;
			hpLevel += 1;
			maxHp += hpLevel;
		} else if (pendingAttackUpgrade > 10) {
			pendingAttackUpgrade = 0;
			attackLevel += 1;
			attack += 5;
		} else if (pendingDefenceUpgrade > 10) {
			pendingDefenceUpgrade = 0;
			defenceLevel += 1;
			defence += 1;
		}
	}

	static final int KIND_NONE = 0;

	static final int KIND_A = 1;

	static final int KIND_B = 2;

	static final int KIND_C = 3;

	static final int KIND_D = 4;

	static final int KIND_E = 5;

	static final int[][] GRADE_TABLE = {

	{ 90, 35, 50, 10 }, { 80, 25, 40, 15 }, { 70, 20, 30, 20 },
			{ 60, 15, 20, 25 } };

}
