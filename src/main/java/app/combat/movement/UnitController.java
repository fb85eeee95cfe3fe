/*
 * Drives per-object behaviour for a grid of game actors and is called with an actor type and an
 * item index. handleAction branches first on actor type (the hero, then types 0, 3, 4 and 1) and
 * then on each object's kind to move it, damage the hero through GameScreen4.savedSpeed, lower
 * enemy HP held in unitData, and spawn projectiles. handleTouch acts on the grid state that
 * handleAction set: it awards gold and kills defeated enemies, and it fires the boss volleys. The
 * static fields enraged, phase, lastHp, cooldown and ammo are shared by every boss and every
 * attack. The unitData rows of 76/89, 94 and 103 enemies are filled in handleAction whenever
 * column 0 is 0, and killUnit zeroes the row so it is filled again the next time.
 */
package app.combat.movement;

import game.engine.data.text.Dialog;
import game.engine.gfx.GraphicsCanvas;
import app.combat.movement.Game;
import app.combat.movement.Hud;
import game.engine.world.Movement;
import app.combat.movement.Painter;
import game.engine.world.Resolver;
import app.combat.movement.UnitListener;

/**
 * Receives the per-object callbacks of UnitListener, and works mostly through static game state on
 * Game, GameScreen3 and GameScreen4.
 */
public class UnitController implements UnitListener {
	int armor;
	int dodgeCount;
	/**
	 * Set to 4 when the enraged boss spawns its four helpers, and lowered by one in each killUnit.
	 * Once it reaches 0 while the boss rests, enraged is cleared.
	 */
	static int cooldown;
	/**
	 * These byte codes are compared both with unitStates[item][0] (0, 1, 2) and with the grid
	 * state of kind 28 objects (1 to 5).
	 */
	final byte stateIdle = 0;
	final byte stateWalk = 1;
	final byte stateGuard = 2;
	final byte stateFlee = 3;
	final byte stateHurt = 4;
	final byte stateDying = 5;
	final byte stateCharge = 6;
	final byte stateRetreat = 7;
	final byte stateAttack = 8;
	final byte stateCast = 9;
	static final byte MAX_LEVEL = 10;
	final byte stateDead = 11;
	/**
	 * Column of a unitData row that caches an enemy's gold award. 0 means nothing has been awarded
	 * yet.
	 */
	static byte GOLD_SLOT = 12;
	// Per object of actor type 4: [0] phase, [1]/[2] step offsets, [3]/[4] start position
	public int[][] unitStates;
	// Per enemy of actor type 1: [5] current HP, [11] HP cap, [8] step counter, [9] contact damage
	public static int[][] unitData;
	/**
	 * Index of a type 5 object that follows an enemy whose countOf is at least 1. killUnit marks
	 * it dead together with that enemy.
	 */
	public static int spawnId;
	/**
	 * Boss HP as it stood after the previous hit, used to find when HP crosses a 5000 boundary.
	 */
	public static int lastHp;
	/**
	 * While true, the 94 boss stops attacking and returns to a fixed cell. While false, kind 95
	 * objects are removed.
	 */
	static boolean enraged = false;
	/**
	 * Becomes 1 the first time the chase boss's countOf is 0, and goes back to 0 when that boss is
	 * defeated. Each change is reported through GameScreen3.onLevelChange.
	 */
	static int phase = 0;
	/**
	 * Next slot passed to spawnAt for projectiles. It wraps to 0 once it passes 50.
	 */
	static int ammo;

	/**
	 * Returns true in every case except an actor type 1 object while GameScreen4.locked is set.
	 * Kind, state and hero position are each read once at the start.
	 */
	public boolean handleAction(int actor, int item) {
		int glyph = Game.grid.kindAt(actor, item);
		byte cond = Game.grid.stateAt(actor, item);
		// The hero position is captured before any setPos call, so objects placed relative to the
		// hero all use the same point.
		int hx = Game.grid.xAt(Game.heroId, Game.heroIndex), hy = Game.grid.yAt(Game.heroId, Game.heroIndex);
		if (actor == Game.heroId) {
			// Another hero-type object that enters range while no hover is set becomes the hovered
			// object, and the method returns early, which skips onTap. If the hovered object moves
			// out of range, the hover is cleared.
			if ((item != Game.heroIndex) && !GameScreen4.hoverLocked) {
				if (GameScreen4.hoverRow == item) {
					if (GameScreen4.hoverCol == actor) {
						if (!Game.grid.inRange(2, item, (byte) 2, 2, Game.heroIndex, (byte) 0)) {
							GameScreen4.hoverRow = -1;
							GameScreen4.hoverCol = -1;
						}
					}
				} else {
					if (Game.grid.inRange(2, item, (byte) 2, 2, Game.heroIndex, (byte) 0)) {
						GameScreen4.hoverRow = item;
						GameScreen4.hoverCol = Game.heroId;
						return true;
					}
				}
			}
			// Reached every time except the call that has just set a new hover.
			GameScreen3.levelState.onTap(actor, item);
		} else {
			if ((actor == 0)) {
				// Runs only while GameScreen3.checked is false, then sets it. It therefore runs
				// once unless the flag is cleared somewhere else.
				if (!GameScreen3.checked) {
					if (Game.battle.getMode() == 1) {
						// Marks this object dead when its unit type matches any taskStatus entry
						// that is not -1.
						for (int i = 0; i < GameScreen3.taskStatus.length; i++) {
							if (GameScreen3.taskStatus[i] != -1) {
								if ((Game.grid.unitTypeOf(actor, item) == GameScreen3.taskStatus[i]) && !Game.grid.isDead(actor, item)) {
									Game.grid.setDead(actor, item, true);
								}
							}
						}
						// After the loop, s holds the last Dialog entry, or 0 if Dialog is empty.
						int s = 0;
						for (int i = 0; i < Dialog.size(); i++) {
							s = Dialog.get(i);
						}
						if (s == 15) {
							if ((glyph == 108) || (glyph == 109) || (glyph == 72) || (glyph == 73) || (glyph == 22) || (glyph == 88)) {
								if (!Game.grid.isDead(actor, item)) {
									Game.grid.setDead(actor, item, true);
								}
							}
						}
					}
					GameScreen3.checked = true;
				}
				// Objects of these kinds can be hover targets. This is the same toggle as in the
				// hero branch, but it uses the type 0 range test and sets a new hover only when
				// the battle mode is not 0.
				if ((glyph == 67) || (glyph == 21) || (glyph == 22) || (glyph == 35) || (glyph == 72) || (glyph == 73) || (glyph == 74) || (glyph == 85) || (glyph == 86) || (glyph == 87) || (glyph == 88) || (glyph == 91) || (glyph == 92) || (glyph == 97) || (glyph == 98) || (glyph == 99) || (glyph == 100) || (glyph == 101) || (glyph == 102) || (glyph == 107)) {
					if (GameScreen4.hoverRow == item) {
						if (GameScreen4.hoverCol == actor) {
							if (!Game.grid.inRange(0, item, (byte) 2, 2, Game.heroIndex, (byte) 0)) {
								GameScreen4.hoverRow = -1;
								GameScreen4.hoverCol = -1;
							}
						}
					} else {
						if (Game.battle.getMode() != 0) {
							if (Game.grid.inRange(0, item, (byte) 2, 2, Game.heroIndex, (byte) 0)) {
								GameScreen4.hoverRow = item;
								GameScreen4.hoverCol = 0;
							}
						}
					}
				} else {
					// Kinds 108 and 109 are steered toward the hero and resolved, and the method
					// returns at once.
					if ((Game.grid.kindAt(actor, item) == 109) || (Game.grid.kindAt(actor, item) == 108)) {
						Movement.updateUnit(actor, item, Game.heroId, Game.heroIndex);
						Resolver.resolve(actor, item);
						return true;
					}
				}
			} else {
				if ((actor == 3)) {
					if (glyph == 75) {
						// Pins kind 75 at a fixed offset of (20, 53) from the HUD's left and top
						// edges, so it moves with the HUD.
						Game.grid.setPos(actor, item, Hud.getLeft() + 20, Hud.getTop() + 53);
					}
				} else {
					if ((actor == 4)) {
						// Actor type 4 covers projectiles and effects. Dead objects are skipped at
						// once.
						if (Game.grid.isDead(actor, item)) {
							return true;
						} else if (glyph == 23) {
							// A three-step cycle kept in unitStates. On idle it records the start
							// position and random step offsets. On walk it moves by those offsets
							// for as long as it stays inside the view. Once it leaves the view it
							// goes to guard, which puts it back at the start and walks again.
							if (unitStates[item][0] == stateIdle) {
								unitStates[item][0] = stateWalk;
								unitStates[item][3] = Game.grid.xAt(actor, item);
								unitStates[item][4] = Game.grid.yAt(actor, item);
								// The result of Particles.pick(0, 2) decides which of the two
								// ranges the horizontal step is drawn from.
								if (Particles.pick(0, 2) == 0) {
									unitStates[item][1] = Particles.pick(-2, -5);
								} else {
									unitStates[item][1] = Particles.pick(2, 5);
								}
								unitStates[item][2] = Particles.pick(2, 5);
							} else if (unitStates[item][0] == stateWalk) {
								Game.grid.setOffset(actor, item, (byte) unitStates[item][1], (byte) unitStates[item][2]);
								int x = Game.grid.xAt(actor, item), y = Game.grid.yAt(actor, item);
								// The bounds are x between left and left + rangeX, and y no more
								// than top + rangeY. Only the upper y limit is checked.
								if ((x >= Hud.getLeft()) && (x <= Hud.getLeft() + Game.rangeX)) {
									if (y <= Hud.getTop() + Game.rangeY) {
										return true;
									}
								}
								unitStates[item][0] = stateGuard;
							} else if (unitStates[item][0] == stateGuard) {
								Game.grid.setPos(actor, item, unitStates[item][3], unitStates[item][4]);
								unitStates[item][0] = stateWalk;
							}
						} else if (glyph == 28) {
							// Kind 28 follows the hero at an offset chosen by its grid state. For
							// example, state 2 places it at (hx - 30, hy - 15). States outside 1
							// to 5 leave it where it is.
							if (cond == stateWalk) {
								Game.grid.setPos(actor, item, hx, hy - 50);
							} else if (cond == stateGuard) {
								Game.grid.setPos(actor, item, hx - 30, hy - 15);
							} else if (cond == stateFlee) {
								Game.grid.setPos(actor, item, hx + 30, hy - 15);
							} else if (cond == stateHurt) {
								Game.grid.setPos(actor, item, hx, hy + 20);
							} else if (cond == stateDying) {
								Game.grid.setPos(actor, item, hx, hy - 50);
							}
						} else if (glyph == 96) {
							// Kind 96 stays active while it is above top + rangeY, and is removed
							// once it passes that line.
							if (Game.grid.yAt(actor, item) < Hud.getTop() + Game.rangeY) {
								if (Game.grid.inRange(4, item, (byte) 0, 2, Game.heroIndex, (byte) 2)) {
									if ((GameScreen4.savedSpeed > 0) && (GameScreen4.mode <= 0)) {
										// Damage is 40 minus half of cycleStep, and never less
										// than 1. A cycleStep of 30 gives 25, and 80 gives 0,
										// which is raised to 1. It applies only while savedSpeed
										// is positive and mode is 0 or less. The hero also gets
										// state 7 and a kind 104 effect at its position.
										int damage = 40 - GameScreen4.cycleStep / 2;
										if (damage <= 0) {
											damage = 1;
										}
										GameScreen4.savedSpeed -= damage;
										Game.grid.setState(2, Game.heroIndex, (byte) 7);
										Game.grid.spawn(4, hx, hy, (short) 104, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
									}
									// This runs on every overlapping call, so the sound and
									// message repeat for as long as savedSpeed stays at 0 or below
									// and the overlap continues.
									if (GameScreen4.savedSpeed <= 0) {
										GameScreen3.hud.playSound("bisha");
										GameScreen3.hud.showMessage("over");
									}
								}
								// The downward velocity is set again on every call above the
								// limit, whether or not a hit landed.
								Game.grid.setVelY(actor, item, (byte) 20);
							} else {
								if (!Game.grid.isDead(actor, item)) {
									Game.grid.setDead(actor, item, true);
								}
							}
						} else if (glyph == 94) {
							// Kind 94 objects that are not ranged are removed at once. Ranged ones
							// deal damage like kind 96 but use range flag 1, and they are never
							// removed here.
							if (!Game.grid.isRanged(actor, item)) {
								if (!Game.grid.isDead(actor, item)) {
									Game.grid.setDead(actor, item, true);
								}
							} else {
								if (Game.grid.inRange(4, item, (byte) 1, 2, Game.heroIndex, (byte) 2)) {
									if ((GameScreen4.savedSpeed > 0) && (GameScreen4.mode <= 0)) {
										int damage = 40 - GameScreen4.cycleStep / 2;
										if (damage <= 0) {
											damage = 1;
										}
										GameScreen4.savedSpeed -= damage;
										Game.grid.setState(2, Game.heroIndex, (byte) 7);
										Game.grid.spawn(4, hx, hy, (short) 104, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
									}
									if (GameScreen4.savedSpeed <= 0) {
										GameScreen3.hud.playSound("bisha");
										GameScreen3.hud.showMessage("over");
									}
								}
								Game.grid.setVelY(actor, item, (byte) 20);
							}
						} else if (glyph == 95) {
							if (!enraged) {
								if (!Game.grid.isDead(actor, item)) {
									Game.grid.setDead(actor, item, true);
								}
							}
						} else if (glyph == 105) {
							// Kind 105 deals damage with a base of 60 in place of 40 and has a
							// lower fall velocity of 10.
							if (Game.grid.inRange(4, item, (byte) 1, 2, Game.heroIndex, (byte) 2)) {
								if ((GameScreen4.savedSpeed > 0) && (GameScreen4.mode <= 0)) {
									int damage = 60 - GameScreen4.cycleStep / 2;
									if (damage <= 0) {
										damage = 1;
									}
									GameScreen4.savedSpeed -= damage;
									Game.grid.setState(2, Game.heroIndex, (byte) 7);
									Game.grid.spawn(4, hx, hy, (short) 104, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
								}
								if (GameScreen4.savedSpeed <= 0) {
									GameScreen3.hud.playSound("bisha");
									GameScreen3.hud.showMessage("over");
								}
							}
							Game.grid.setVelY(actor, item, (byte) 10);
						} else if (Game.grid.kindAt(actor, item) == 106) {
							if (Game.grid.inRange(4, item, (byte) 0, 2, Game.heroIndex, (byte) 2)) {
								if ((GameScreen4.savedSpeed > 0) && (GameScreen4.mode <= 0)) {
									int damage = 60 - GameScreen4.cycleStep / 2;
									if (damage <= 0) {
										damage = 1;
									}
									GameScreen4.savedSpeed -= damage;
									Game.grid.setState(2, Game.heroIndex, (byte) 7);
									Game.grid.spawn(4, hx, hy, (short) 104, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
								}
								if (GameScreen4.savedSpeed <= 0) {
									GameScreen3.hud.playSound("bisha");
									GameScreen3.hud.showMessage("over");
								}
							}
						}
					} else if ((actor == 1)) {
						// While countOf is at least 1, the spawnId object is moved onto this enemy
						// every call.
						if (Game.grid.countOf(actor, item) >= 1) {
							int ocx, ocy;
							ocx = Game.grid.xAt(actor, item);
							ocy = Game.grid.yAt(actor, item);
							Game.grid.setPos(5, spawnId, ocx, ocy);
						}
						if (!Flags.busy) {
							// Column 7 marks that the busy pause has already been handled. It is
							// cleared when busy ends, and set once when busy begins, at which
							// point kinds 76 and 89 also return to state 0.
							if (unitData[item][7] == 1) {
								unitData[item][7] = 0;
							}
							if (GameScreen4.locked) {
								return false;
							} else {
								if ((glyph == 76) || (glyph == 89)) {
									// The row is filled on first use and again after killUnit
									// zeroes it. At level 3: [6] = 3, contact damage [9] = 23, and
									// HP [5] = cap [11] = 3 * 50 + 100 = 250.
									if (unitData[item][0] == 0) {
										unitData[item][0] = 1;
										unitData[item][6] = Game.grid.levelOf(actor, item);
										unitData[item][9] = unitData[item][6] + 20;
										unitData[item][11] = unitData[item][5] = unitData[item][6] * 50 + 100;
										unitData[item][10] = 0;
										unitData[item][GOLD_SLOT] = 0;
									}
									// When the hero is in attack range, the enemy stops its path,
									// fires projectiles and loses cycleTarget HP. At 0 HP or below
									// it enters state 4, and handleTouch then awards its gold and
									// kills it.
									if (Game.grid.inRange(1, item, (byte) 2, 2, Game.heroIndex, (byte) 1)) {
										Game.grid.clearPath(actor, item);
										attackUnit(actor, item, Game.grid.stateAt(2, Game.heroIndex));
										if (unitData[item][5] > 0) {
											unitData[item][5] = unitData[item][5] - GameScreen4.cycleTarget;
										}
										if (unitData[item][5] <= 0) {
											unitData[item][10] = 10;
											Game.grid.setState(actor, item, (byte) 4);
										}
										GameScreen4.talkStage = 15;
										GameScreen4.waitCount++;
									}
									if (Game.grid.inRange(1, item, (byte) 1, 2, Game.heroIndex, (byte) 2)) {
										if ((GameScreen4.savedSpeed > 0) && (GameScreen4.mode <= 0)) {
											// Contact damage uses this enemy's [9] value in place
											// of 40. At level 3 with a cycleStep of 10, that is 23
											// - 5 = 18.
											int damage = unitData[item][9] - GameScreen4.cycleStep / 2;
											if (damage <= 0) {
												damage = 1;
											}
											GameScreen4.savedSpeed -= damage;
											Game.grid.setState(2, Game.heroIndex, (byte) 7);
											Game.grid.spawn(4, hx, hy, (short) 104, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
										}
										if (GameScreen4.savedSpeed <= 0) {
											GameScreen3.hud.playSound("bisha");
											GameScreen3.hud.showMessage("over");
										}
									}
									Movement.updateUnit(actor, item, Game.heroId, Game.heroIndex);
									Resolver.resolve(actor, item);
									return true;
								} else if ((glyph == 94)) {
									// The chase boss starts with 10000 HP, which is also its cap.
									// lastHp is seeded with the same value, so the first boundary
									// test compares against 10000.
									if (unitData[item][0] == 0) {
										enraged = false;
										unitData[item][0] = 1;
										unitData[item][6] = 20;
										unitData[item][5] = 10000;
										unitData[item][11] = lastHp = unitData[item][5];
										phase = 0;
									}
									updateChase(actor, item);
								} else if ((glyph == 103)) {
									// The siege boss gets 20 * 50 = 1000 HP, which is also its cap
									// and lastHp.
									if (unitData[item][0] == 0) {
										unitData[item][0] = 1;
										unitData[item][6] = 20;
										unitData[item][5] = unitData[item][6] * 50;
										unitData[item][11] = lastHp = unitData[item][5];
									}
									updateSiege(actor, item);
								}
							}
						} else {
							if (unitData[item][7] == 0) {
								if ((glyph == 76) || (glyph == 89)) {
									Game.grid.setState(actor, item, (byte) 0);
								}
								unitData[item][7] = 1;
							}
						}
						// Kind 82 stays in state 0 while any tasks remain. Once none remain, it
						// switches to state 1 and shows banner text 39, and the cond check makes
						// that happen only once per switch.
						if (glyph == 82) {
							if (GameScreen3.newTaskCount > 0) {
								if (cond != 0) {
									Game.grid.setState(actor, item, (byte) 0);
								}
							} else {
								if (cond != 1) {
									Flags.resetTextState();
									GameScreen3.hud.showBanner(GameScreen3.texts[39], 0);
									Game.grid.setState(actor, item, (byte) 1);
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Acts on each object's current grid state, as set by handleAction. It returns false only for
	 * actor type 1 while GameScreen4.locked is set.
	 */
	public boolean handleTouch(int actor, int item) {
		if (actor == Game.heroId) {
			GameScreen3.levelState.onRelease(actor, item);
		} else {
			if (actor == 1) {
				if (GameScreen4.locked) {
					return false;
				} else if ((Game.grid.kindAt(actor, item) == 76) || (Game.grid.kindAt(actor, item) == 89)) {
					// State 4 is set by handleAction at 0 HP. killUnit is called with special set,
					// which adds to the combo.
					if (Game.grid.stateAt(actor, item) == 4) {
						addGold(actor, item);
						killUnit(actor, item, true);
					}
					if (!Flags.busy) {
						Movement.resumeMovement(actor, item);
						Resolver.resolve(actor, item);
					}
				} else if ((Game.grid.kindAt(actor, item) == 94)) {
					// For the chase boss, state 1 only resets the counter. State 3 resets it and
					// drops a kind 96 object from the HUD top at the boss's x. State 2 spawns a
					// spread of five kind 94 objects around the boss.
					if (Game.grid.stateAt(actor, item) == 1) {
						unitData[item][8] = 0;
					} else if (Game.grid.stateAt(actor, item) == 3) {
						unitData[item][8] = 0;
						int x = Game.grid.xAt(actor, item), y = Hud.getTop();
						Game.grid.spawn(4, x, y, (short) 96, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
					} else if (Game.grid.stateAt(actor, item) == 2) {
						int x = Game.grid.xAt(actor, item), y = Game.grid.yAt(actor, item);
						Game.grid.spawn(4, x + 30, y - 10, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
						Game.grid.spawn(4, x - 30, y - 10, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
						Game.grid.spawn(4, x + 15, y, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
						Game.grid.spawn(4, x - 15, y, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
						Game.grid.spawn(4, x, y + 10, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
						unitData[item][8] = 0;
					}
				} else if ((Game.grid.kindAt(actor, item) == 103)) {
					int x = Game.grid.xAt(actor, item), y = Game.grid.yAt(actor, item);
					// In state 1 the siege boss fires three kind 105 objects in an arc above
					// itself. Every listed state resets counter [8].
					if (Game.grid.stateAt(actor, item) == 1) {
						unitData[item][8] = 0;
						Game.grid.spawn(4, x - 50, y - 60, (short) 105, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
						Game.grid.spawn(4, x, y - 40, (short) 105, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
						Game.grid.spawn(4, x + 50, y - 60, (short) 105, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
					} else if (Game.grid.stateAt(actor, item) == 2) {
						unitData[item][8] = 0;
					} else if (Game.grid.stateAt(actor, item) == 3) {
						unitData[item][8] = 0;
					}
				}
			} else {
				if ((actor == 4)) {
					if (Game.grid.kindAt(actor, item) == 106) {
						if (!Game.grid.isDead(actor, item)) {
							Game.grid.setDead(actor, item, true);
						}
					}
				}
			}
		}
		return true;
	}

	public void onHit(GraphicsCanvas g, int actor, int item) {
	}

	public void onEvent(GraphicsCanvas g, int actor, int item) {
	}

	/**
	 * Acts only on an object that is still alive, so a repeat call for the same object changes
	 * nothing. It updates the kill counters, zeroes the unitData row so the row is filled again on
	 * reuse, and kills the attached spawnId object.
	 */
	public static void killUnit(int actor, int item, boolean special) {
		int s = 0;
		for (int i = 0; i < Dialog.size(); i++)
			s = Dialog.get(i);
		if (!Game.grid.isDead(actor, item)) {
			GameScreen3.statD++;
			Game.grid.setDead(actor, item, true);
			GameScreen3.newTaskCount--;
			GameScreen4.pauseTicks++;
			if (cooldown > 0) {
				cooldown--;
			}
			for (int i = 0; i < unitData[item].length; i++) {
				unitData[item][i] = 0;
			}
			if (Game.grid.countOf(actor, item) >= 1) {
				Game.grid.setDead(5, spawnId, true);
			}
			// The Dialog entry for this unit type is played, then removed, so it plays only on the
			// first kill of that type.
			int idx = Dialog.indexOf(Game.grid.unitTypeOf(actor, item));
			if (idx >= 0) {
				GameScreen3.hud.playSound(Dialog.nameAt(idx));
				GameScreen3.hud.showMessage(Dialog.textAt(idx));
				Dialog.remove(idx);
			}
			// The combo grows by 3 only while it is below 30, so it can stop at 32 (29 + 3).
			if (GameScreen4.comboCount < 30) {
				if (special) {
					GameScreen4.comboCount += 3;
				}
			}
			// The test message plays at most once, when score is 0, the combo is 30 or more, and
			// bonusD is 0. Otherwise the tishi message plays at most once, guarded by
			// frameCounter.
			if ((GameScreen4.score == 0) && (GameScreen4.comboCount >= 30) && (GameScreen3.bonusD == 0)) {
				GameScreen4.score++;
				GameScreen3.hud.playSound("bisha");
				GameScreen3.hud.showMessage("test");
			} else if (GameScreen4.frameCounter == 0) {
				GameScreen4.frameCounter = 1;
				GameScreen3.hud.playSound("bisha");
				GameScreen3.hud.showMessage("tishi");
			}
			GameScreen3.timeTotal++;
			// The equality tests mean each of the 50, 150 and 500 kill milestones grants its
			// reward once.
			if (GameScreen3.timeTotal == 50) {
				GameScreen3.grantReward(6);
			} else if (GameScreen3.timeTotal == 150) {
				GameScreen3.grantReward(7);
			} else if (GameScreen3.timeTotal == 500) {
				GameScreen3.grantReward(8);
			}
		}
	}

	/**
	 * Gold is pick(30, 50) times (bonusC + 1), so a pick of 40 with bonusC 2 gives 120. The amount
	 * is cached in GOLD_SLOT, so later calls add nothing until killUnit zeroes the row.
	 */
	static void addGold(int actor, int item) {
		int bonus = 1;
		int amount;
		if (unitData[item][GOLD_SLOT] == 0) {
			amount = Particles.pick(30, 50);
			amount = amount * (GameScreen3.bonusC + bonus);
			unitData[item][GOLD_SLOT] = amount;
			GameScreen4.busy = GameScreen4.busy + amount;
		} else
			amount = unitData[item][GOLD_SLOT];
	}

	/**
	 * With a roll above 5, it fires one kind 79 shot and resets any running shake with a flash.
	 * Otherwise it fires kind 78 shots: one with flag 0 for target state 2, one with flag 2 for
	 * state 3, and both for any other state.
	 */
	public static void attackUnit(int actor, int item, int target) {
		int x, y;
		x = Game.grid.xAt(actor, item);
		y = Game.grid.yAt(actor, item);
		int chance;
		chance = Particles.pick(1, 10);
		if (chance > 5) {
			if (GameScreen3.shakeTick != 0) {
				GameScreen3.shakeStep = 0;
				GameScreen3.shakeTick = 0;
				Game.hud.flash((byte) 1, (byte) 5, (byte) 5, (short) 10);
			}
			Game.grid.spawnAt(4, ammo, x, y - 10, (short) 79, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
			ammo++;
		} else {
			if (target == 2) {
				Game.grid.spawnAt(4, ammo, x, y - 10, (short) 78, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
				ammo++;
			} else if (target == 3) {
				Game.grid.spawnAt(4, ammo, x, y - 10, (short) 78, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
				ammo++;
			} else {
				Game.grid.spawnAt(4, ammo, x, y - 10, (short) 78, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
				Game.grid.spawnAt(4, ammo + 1, x, y - 10, (short) 78, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
				ammo = ammo + 2;
			}
		}
		// ammo 50 with a double shot uses slots 50 and 51, then moves to 52 and wraps to 0, so
		// slot 51 can be reached.
		if ((ammo > 50)) {
			ammo = 0;
		}
		Game.grid.spawn(4, x, y, (short) 77, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
		// The roll is passed on to the particles, which are placed at the grid cell of the
		// shooter.
		Particles.spawnParticles(chance, Particles.pick(2, 4), Hud.columnOf(x), Hud.rowOf(y));
	}

	/**
	 * Positions are compared in 16-pixel cells. While not enraged, the boss attacks when in range
	 * and otherwise chases the hero. While enraged, it walks back to cell (14, 18), rests there,
	 * summons helpers and regains HP.
	 */
	public void updateChase(int actor, int item) {
		if (Game.grid.countOf(actor, item) == 1) {
			return;
		}
		if ((Game.grid.countOf(actor, item) == 0) && (phase == 0)) {
			phase = 1;
			GameScreen3.onLevelChange(phase);
		}
		int hx = Game.grid.xAt(2, Game.heroIndex) / 16;
		int hy = Game.grid.yAt(2, Game.heroIndex) / 16;
		int cx = Game.grid.xAt(actor, item) / 16, cy = Game.grid.yAt(actor, item) / 16;
		byte cond = Game.grid.stateAt(actor, item);
		int vx = 0, vy = 0;
		if (cond == 1) {
			if (cond == 2) {
				if (cond == 3) {
					return;
				}
			}
		}
		if (Game.grid.inRange(1, item, (byte) 1, 2, Game.heroIndex, (byte) 2)) {
			if ((GameScreen4.savedSpeed > 0) && (GameScreen4.mode <= 0)) {
				int damage = 40 - GameScreen4.cycleStep / 2;
				if (damage <= 0) {
					damage = 1;
				}
				GameScreen4.savedSpeed -= damage;
				Game.grid.setState(2, Game.heroIndex, (byte) 7);
				Game.grid.spawn(4, Game.grid.xAt(2, Game.heroIndex), Game.grid.yAt(2, Game.heroIndex), (short) 104, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
			}
			if (GameScreen4.savedSpeed <= 0) {
				GameScreen3.hud.playSound("bisha");
				GameScreen3.hud.showMessage("over");
			}
		}
		if (!enraged) {
			if (Game.grid.inRange(1, item, (byte) 2, 2, Game.heroIndex, (byte) 1)) {
				attackUnit(actor, item, Game.grid.stateAt(2, Game.heroIndex));
				if (unitData[item][5] > 0) {
					unitData[item][5] = unitData[item][5] - GameScreen4.cycleTarget;
				}
				// Defeat counts only when countOf is 0. It plays the boss's Dialog entry, adds 10
				// to statE, sets condition 2, and resets phase.
				if ((unitData[item][5] <= 0) && (Game.grid.countOf(actor, item) == 0)) {
					int s = 0;
					int idx = Dialog.indexOf(Game.grid.unitTypeOf(actor, item));
					if (idx >= 0) {
						GameScreen3.hud.playSound(Dialog.nameAt(idx));
						GameScreen3.hud.showMessage(Dialog.textAt(idx));
						Dialog.remove(idx);
						GameScreen3.statE += 10;
					}
					Game.grid.setCondition(actor, item, (byte) 2);
					GameScreen3.onLevelChange(0);
					phase = 0;
				}
				// Enrage each time the HP crosses a 5000 boundary
				if ((lastHp < 60000) && (lastHp > 900)) {
					// For example, lastHp 10000 and a hit of 300 leave 9700. 10000 / 5000 = 2 but
					// 9700 / 5000 = 1, so the boss becomes enraged. The test is skipped when
					// lastHp is 60000 or more, or 900 or less.
					if ((lastHp / 5000) != (unitData[item][5] / 5000)) {
						enraged = true;
						Game.grid.setState(actor, item, (byte) 4);
					}
				}
				lastHp = unitData[item][5];
				GameScreen4.talkStage = 15;
				GameScreen4.waitCount++;
			} else {
				// Counter [8] acts as a timer. While the hero's cell row is less than the boss's,
				// it advances, and at 100 it switches to state 3. handleTouch then drops a kind 96
				// object and resets the counter.
				if (cy > hy) {
					if (unitData[item][8] >= 100) {
						Game.grid.setState(actor, item, (byte) 3);
						return;
					} else {
						unitData[item][8]++;
					}
				}
				// The boss moves only while the hero is inside cell columns 9 to 19 and rows 11 to
				// 25. It lines up x first, then y with a tolerance of 2 cells.
				if ((hx >= 9) && (hx <= 19) && (hy >= 11) && (hy <= 25)) {
					if (hx < cx) {
						vx = -2;
					} else if (hx > cx) {
						vx = 2;
					} else if (hy < (cy - 2)) {
						vy = -2;
					} else if (hy > (cy + 2)) {
						vy = 2;
					}
				}
				// When standing still, it waits up to 30 counts in state 0, then switches to state
				// 3 or 1 depending on where the hero is.
				if ((vx == 0) && (vy == 0)) {
					if (unitData[item][8] < 30) {
						unitData[item][8]++;
						if (cond != 0) {
							Game.grid.setState(actor, item, (byte) 0);
						}
					} else {
						if (cond == 0) {
							if (cy > hy) {
								Game.grid.setState(actor, item, (byte) 3);
							} else {
								Game.grid.setState(actor, item, (byte) 1);
							}
						}
					}
				} else {
					// When moving, it uses state 4 for up to 100 counts, then switches to state 2,
					// which handleTouch turns into a spread of shots.
					if (unitData[item][8] < 100) {
						unitData[item][8]++;
						if (cond != 4) {
							Game.grid.setState(actor, item, (byte) 4);
						}
					} else {
						if ((cond == 0) || (cond == 4)) {
							vx = 0;
							vy = 0;
							Game.grid.setState(actor, item, (byte) 2);
						}
					}
				}
				// Velocity is applied only when the state was already 4 at the start of the call,
				// so the first moving call only changes the state.
				if (cond == 4) {
					Game.grid.setVelX(actor, item, (byte) vx);
					Game.grid.setVelY(actor, item, (byte) vy);
				}
			}
		} else {
			// Both helpers return 3, -3 or 0, moving the boss toward cell (14, 18).
			vx = directionSign(cx, 14);
			vy = axisDirection(cy, 18);
			if ((vx == 0) && (vy == 0)) {
				Game.grid.xAt(actor, item);
				Game.grid.yAt(actor, item);
				if (cond != 0) {
					Game.grid.setState(actor, item, (byte) 0);
					// This runs only on the first resting call, when the state is not yet 0. Four
					// kind 76 enemies appear at fixed points, and each kill lowers cooldown toward
					// the 0 that ends the rage.
					if (cooldown <= 0) {
						cooldown = 4;
						int new_n = Game.grid.spawn(1, 189, 384, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) (0));
						Painter.draw(actor, new_n, 76, 189, 384, 50, 50);
						int new_n2 = Game.grid.spawn(1, 282, 384, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) (0));
						Painter.draw(actor, new_n2, 76, 282, 384, 50, 50);
						int new_n3 = Game.grid.spawn(1, 182, 266, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) (0));
						Painter.draw(actor, new_n3, 76, 182, 266, 50, 50);
						int new_n4 = Game.grid.spawn(1, 282, 266, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) (0));
						Painter.draw(actor, new_n4, 76, 282, 266, 50, 50);
					}
				}
				// Regenerate HP up to the cap while resting
				int counter3 = GameScreen3.frameTick / 2 % 3;
				if (counter3 == 0) {
					unitData[item][5] = unitData[item][5] + 6;
					if (unitData[item][5] > unitData[item][11]) {
						unitData[item][5] = unitData[item][11];
					}
				}
				if (cooldown == 0) {
					enraged = false;
				}
			} else {
				if (cond != 4) {
					Game.grid.setState(actor, item, (byte) 4);
				}
				Game.grid.setVelX(actor, item, (byte) vx);
				Game.grid.setVelY(actor, item, (byte) vy);
			}
		}
	}

	/**
	 * The siege boss has its velocity zeroed on every call before any move is chosen. In attack
	 * range it fires and loses HP the same way the chase boss does. Out of range, in state 3 at
	 * frame 6 it drops a kind 106 object, and in states 0 and 4 it counts to 50 before switching
	 * to state 1.
	 */
	public void updateSiege(int actor, int item) {
		int hx = Game.grid.xAt(2, Game.heroIndex) / 16;
		int hy = Game.grid.yAt(2, Game.heroIndex) / 16;
		int cx = Game.grid.xAt(actor, item) / 16, cy = Game.grid.yAt(actor, item) / 16;
		byte cond = Game.grid.stateAt(actor, item);
		int vx = 0, vy = 0;
		Game.grid.setVelX(actor, item, (byte) vx);
		Game.grid.setVelY(actor, item, (byte) vy);
		if (Game.grid.inRange(1, item, (byte) 2, 2, Game.heroIndex, (byte) 1)) {
			attackUnit(actor, item, Game.grid.stateAt(2, Game.heroIndex));
			System.out.println("HP:" + unitData[item][5]);
			if (unitData[item][5] > 0) {
				unitData[item][5] = unitData[item][5] - GameScreen4.cycleTarget;
			}
			if ((unitData[item][5] <= 0) && (Game.grid.countOf(actor, item) == 0)) {
				int s = 0;
				int idx = Dialog.indexOf(Game.grid.unitTypeOf(actor, item));
				if (idx >= 0) {
					GameScreen3.hud.playSound(Dialog.nameAt(idx));
					GameScreen3.hud.showMessage(Dialog.textAt(idx));
					Dialog.remove(idx);
					GameScreen3.statE += 10;
				}
				Game.grid.setCondition(actor, item, (byte) 2);
			}
			GameScreen4.talkStage = 15;
			GameScreen4.waitCount++;
		} else {
			if ((cond == 3) && (Game.grid.frameOf(actor, item) == 0x06)) {
				int x = Game.grid.xAt(actor, item), y = Game.grid.yAt(actor, item);
				Game.grid.spawn(4, x, y, (short) 106, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) (-1));
			}
			// States 1, 2 and 3 are left for handleTouch to act on and reset.
			if ((cond != 1) && (cond != 2) && (cond != 3)) {
				if (unitData[item][8] < 50) {
					unitData[item][8]++;
					if ((hx >= 4) && (hx <= 18) && (hy >= 5) && (hy <= 17)) {
						if (hx < cx) {
							vx = -2;
						} else if (hx > cx) {
							vx = 2;
						} else if (hy < (cy + 2)) {
							vy = -2;
						} else if (hy > (cy + 2)) {
							vy = 2;
						}
					}
					// Below 30, the counter rises by two on each idle call, here and above. At 30
					// it switches to state 3.
					if ((vx == 0) && (vy == 0)) {
						if (unitData[item][8] < 30) {
							unitData[item][8]++;
							if (cond != 0) {
								Game.grid.setState(actor, item, (byte) 0);
							}
						} else {
							Game.grid.setState(actor, item, (byte) 3);
						}
					} else {
						if (cond != 4) {
							Game.grid.setState(actor, item, (byte) 4);
						}
						Game.grid.setVelX(actor, item, (byte) vx);
						Game.grid.setVelY(actor, item, (byte) vy);
					}
				} else {
					Game.grid.setState(actor, item, (byte) 1);
				}
			}
		}
	}

	/**
	 * Returns a step of 3 toward targetX, or 0 when x equals it. For example, x = 10 with a target
	 * of 14 gives 3.
	 */
	public int directionSign(int x, int targetX) {
		int dx = 0;
		if (x < targetX) {
			dx = 3;
		} else if (x > targetX) {
			dx = -3;
		}
		return dx;
	}

	/**
	 * Works the same way on the vertical axis: for example, y = 20 with a target of 18 gives -3.
	 */
	public int axisDirection(int y, int targetY) {
		int dy = 0;
		if (y < targetY) {
			dy = 3;
		} else if (y > targetY) {
			dy = -3;
		}
		return dy;
	}
}
