/*
 * Runs a per-tick state machine for each occupied board cell. updateCell reads position, facing
 * and frame from GameData.actors, keeps per-cell progress in the inherited instances table and
 * per-type settings in sprites, then writes back direction, frame and the next state. States 0 and
 * 6 run the move routine inside a zone, 9 picks one of the type's steps, 1, 2 and 7 react to where
 * a target cell lies against the current step's box, 3 starts the chosen step, 4 steers back into
 * the zone, and 10 holds until nextState returns something other than 4. States 5 and 8 have no
 * branch in updateCell; only resume moves them on, to 9 and 6.
 */
package app.game.world;

/**
 * Per-tick state machine for the sprite instances placed on the board. The state of each
 * instance is kept in its state field.
 */
public final class BoardUpdater extends SpriteStore {

	/** Frame last applied when a step is started in state 3. */
	private static int lastStepFrame;

	/**
	 * Applies the per-tick state machine for the cell at (layer, index), reacting to the cell at
	 * (targetLayer, targetIndex).
	 */
	public static void updateCell(int layer, int index, int targetLayer, int targetIndex) {
		// The type is read before the null check and is used only by the frame test below.
		int r = GameData.actors.typeAt(layer, index);

		// An empty cell is skipped completely, so no cooldown ticks for it.
		if (instances[layer][index] == null)
			return;

		// Each step cooldown drops by one per tick and stops at zero. This runs before the frame
		// test below, so cooldowns keep running while a step frame is shown; a cooldown of 3 is
		// free again after three ticks.
		for (int j = 0; j < sprites[instances[layer][index].spriteId].stepCount; j++)
			if (instances[layer][index].stepCooldowns[j] > 0)
				instances[layer][index].stepCooldowns[j]--;

		if (instances[layer][index].cooldown > 0)
			instances[layer][index].cooldown--;

		// The state machine only advances while the frame is one of these four. After state 3 sets
		// a step frame, later ticks stop here unless that frame equals one of them.
		if (GameData.actors.stateAt(layer, index) != sprites[r].idleFrame
				&& GameData.actors.stateAt(layer, index) != sprites[r].walkFrame
				&& GameData.actors.stateAt(layer, index) != sprites[r].alertFrame
				&& GameData.actors.stateAt(layer, index) != sprites[r].backFrame)
			return;

		if (instances[layer][index].state == 10) {
			int s  = GameData.actors.typeAt(layer, index);

			int next = nextState(layer, index, targetLayer, targetIndex);
			faceTarget(layer, index, targetLayer, targetIndex);

			// When the target is not seen, the cell stays in state 10 instead of resting, so the
			// same test repeats on the next tick.
			if (next != 4)
				instances[layer][index].state = next;

			GameData.actors.setState(layer, index, sprites[s].walkFrame);
		} else if (instances[layer][index].state == 0) {
			int s  = GameData.actors.typeAt(layer, index);
			// The sight box is offset from the cell's position. For example, position (100, 50)
			// with sightX -40, sightY -20 and size 80 by 40 gives a box with left 60, top 30,
			// width 80 and height 40.
			int sightLeft = GameData.actors.getPosX(layer, index) + sprites[s].sightX;
			int sightTop = GameData.actors.getPosY(layer, index) + sprites[s].sightY;
			short w  = sprites[s].sightWidth;
			short hh = sprites[s].sightHeight;

			// moveMode 0 and 1 run the same wander step. Any other value skips wandering, but the
			// sight test below still runs.
			if (instances[layer][index].moveMode == 0) {
				// move returns true only once waitTimer has run out. chooseDirection then rolls a
				// new facing and frame and refills the timer, so wandering goes on in bursts.
				if (move(layer, index))
					chooseDirection(layer, index);
			} else if (instances[layer][index].moveMode == 1) {
				if (move(layer, index))
					chooseDirection(layer, index);
			}

			// A targetIndex of -1 means there is no target. This branch is the only place that
			// tests for it.
			if (targetIndex != -1) {
				int mapX = GameData.actors.getPosX(targetLayer, targetIndex);
				int mapY = GameData.actors.getPosY(targetLayer, targetIndex);

				// Cells with no steps (stepCount 0) never leave state 0 on sight, so the step
				// boxes used later always have a step to index.
				if (sprites[GameData.actors.typeAt(layer, index)].stepCount > 0 && MathUtils.rectContains(mapX, mapY, sightLeft, sightTop, w, hh)) {
					// A zero timer lets nextState choose state 7 the next time the target is
					// horizontally close.
					instances[layer][index].waitTimer = 0;
					// State 5 waits in updateCell; only resume moves it on to 9.
					instances[layer][index].state = 5;

					faceTarget(layer, index, targetLayer, targetIndex);
					GameData.actors.setState(layer, index, sprites[GameData.actors.typeAt(layer, index)].alertFrame);
				}
			}
		} else if (instances[layer][index].state == 9) {
			int s  = GameData.actors.typeAt(layer, index);
			int sightLeft = GameData.actors.getPosX(layer, index) + sprites[s].sightX;
			int sightTop = GameData.actors.getPosY(layer, index) + sprites[s].sightY;
			short w  = sprites[s].sightWidth;
			short hh = sprites[s].sightHeight;

			// Steps are chosen only while the target is inside the sight box; otherwise the cell
			// rests at the bottom of this branch.
			if (MathUtils.rectContains(GameData.actors.getPosX(targetLayer, targetIndex), GameData.actors.getPosY(targetLayer, targetIndex), sightLeft, sightTop, w, hh)) {
				// Any branch that finds no usable step clears this flag. A stepMode other than 1
				// to 4 leaves it set and keeps the previous stepIndex.
				boolean hasStep = true;

				pickStep: {
					// The shared cooldown blocks every step, whatever the mode.
					if (instances[layer][index].cooldown > 0) {
						hasStep = false;
						break pickStep;
					} else if (sprites[s].stepMode == 1) {
						// Mode 1 always uses step 0 and does not check that step's own cooldown.
						instances[layer][index].stepIndex = 0;
						break pickStep;
					} else if (sprites[s].stepMode == 2) {
						int freeStep;
						int r1 = GameData.actors.typeAt(layer, index);
						// Example: with stepCount 3, stepIndex 1 and cooldowns [0,5,0], index 2
						// is taken; with [4,2,3] the search wraps to 0 and ends back at 1, giving
						// -1.
						int j = instances[layer][index].stepIndex + 1;

						// Search forward, wrapping around, for a step whose cooldown has run out
						while (true) {
							if (j > sprites[r1].stepCount - 1)
								j = 0;

							// A full lap that comes back to the current step takes it only if its
							// own cooldown has also run out.
							if (j == instances[layer][index].stepIndex) {
								if (instances[layer][index].stepCooldowns[j] > 0) {
									freeStep = -1;
									break;
								}
							} else if (instances[layer][index].stepCooldowns[j] > 0) {
								j++;
								continue;
							}

							freeStep = j;
							break;
						}

						if (freeStep == -1) {
							hasStep = false;
							break pickStep;
						}

						instances[layer][index].stepIndex = freeStep;
						break pickStep;
					} else if (sprites[s].stepMode == 3) {
						int nextStep;
						int r2 = GameData.actors.typeAt(layer, index);
						// Weighted pick. For example, with chances [30, 50, 20] and a first roll
						// of 40, the roll is not below 30, so it is rerolled with
						// randomInRange(30, 100) and the threshold becomes 80. A reroll of 55 then
						// gives step 1. Per-step cooldowns are not checked here.
						int n = MathUtils.randomInRange(0, 100);
						int threshold = sprites[r2].steps[0].chance;
						int j = 1;

						do {
							// Once j passes the last index, the last step is taken without
							// checking its chance; with stepCount 0 this gives -1.
							if (j >= sprites[r2].stepCount) {
								nextStep = sprites[r2].stepCount - 1;
								break;
							}

							if (n < threshold) {
								nextStep = j - 1;
								break;
							}

							// Each reroll starts at the threshold already passed, so the new value
							// never falls in a range that was already rejected.
							n = MathUtils.randomInRange(threshold, 100);
							threshold += sprites[r2].steps[j].chance;
							j++;
						} while (true);

						if (nextStep == -1) {
							hasStep = false;
							break pickStep;
						}

						instances[layer][index].stepIndex = nextStep;
						break pickStep;
					} else if (sprites[s].stepMode == 4) {
						int freeStep;
						int r3 = GameData.actors.typeAt(layer, index);
						// Mode 4 prefers lower indices. Cooldowns [2, 0, 0] give step 1, and [2,
						// 1, 3] give -1.
						int j = 0;

						// First step whose cooldown has run out
						while (true) {
							if (j >= sprites[r3].stepCount) {
								freeStep = -1;
								break;
							} else if (instances[layer][index].stepCooldowns[j] <= 0) {
								freeStep = j;
								break;
							}

							j++;
						}

						if (freeStep == -1) {
							hasStep = false;
							break pickStep;
						}

						instances[layer][index].stepIndex = freeStep;
						break pickStep;
					}
				}

				if (!hasStep) {
					// With no step available, the cell switches to state 6 and moves until its
					// timer runs out, then returns to 9 to try again. chooseDirection changes
					// nothing unless the frame is idle or walk.
					instances[layer][index].state = 6;
					chooseDirection(layer, index);
					return;
				}

				// Any result other than 4 keeps the new state and ends the tick. A result of 4
				// falls through to rest.
				instances[layer][index].state = nextState(layer, index, targetLayer, targetIndex);
				if (instances[layer][index].state != 4) {
					return;
				}
			}

			// Reached when the target is outside the sight box or nextState returned 4.
			rest(layer, index);
		} else if (instances[layer][index].state == 6) {

			// move turns the cell at zone edges and counts its timer down. Once the timer is
			// spent, state 9 tries again to pick a step.
			if (move(layer, index)) {
				instances[layer][index].state = 9;
			}
		} else if (instances[layer][index].state == 7) {
			int s  = GameData.actors.typeAt(layer, index);
			byte d = GameData.actors.directionAt(layer, index);
			int x1 = GameData.actors.getLeft(layer, index);
			int y1 = GameData.actors.getTop(layer, index);
			int x2 = GameData.actors.getRight(layer, index);
			int y2 = GameData.actors.getBottom(layer, index);
			int sx = GameData.actors.getStepX(layer, index);
			int sy = GameData.actors.getStepY(layer, index);
			int px = GameData.actors.getPosX(layer, index);
			int py = GameData.actors.getPosY(layer, index);

			GameData.actors.setState(layer, index, sprites[s].walkFrame);

			// The cell stays in state 7 while it is within half its own width and height of the
			// target's position and none of the three facing checks holds. For example, width 32
			// and target x 200 give bounds 184 and 216. Facing 0 has no check, so it can never
			// force the switch.
			if (MathUtils.inRange(
					GameData.actors.getPosX(layer, index),
					GameData.actors.getPosX(targetLayer, targetIndex) - (GameData.actors.getWidth(layer, index) >> 1),
					GameData.actors.getPosX(targetLayer, targetIndex) + (GameData.actors.getWidth(layer, index) >> 1))
					&&
					MathUtils.inRange(
							GameData.actors.getPosY(layer, index),
							GameData.actors.getPosY(targetLayer, targetIndex) - (GameData.actors.getHeight(layer, index) >> 1),
							GameData.actors.getPosY(targetLayer, targetIndex) + (GameData.actors.getHeight(layer, index) >> 1))
					&&
					!((d == 3 && SpriteMover.hitsHorizontal(x2 + sx, y1, y2, 8, 8) && !SpriteMover.hasFlag(px, py + 8, 192)) ||
							(d == 2 && SpriteMover.hitsHorizontal(x1 + sx, y1, y2, 8, 4) && !SpriteMover.hasFlag(px, py + 8, 192)) ||
							(d == 1 && SpriteMover.hitsVertical(y1 + sy, x1, x2, 8, 1) && !SpriteMover.hasFlag(px, py + 8, 192)))) {
				return;
			}

			// State 2 shows the back frame from the next tick on.
			instances[layer][index].state = 2;
		} else if (instances[layer][index].state == 1) {
			int s  = GameData.actors.typeAt(layer, index);

			faceTarget(layer, index, targetLayer, targetIndex);

			// nextState runs faceTarget again while the state is still 1, so the facing it
			// computes matches this tick's state.
			instances[layer][index].state = nextState(layer, index, targetLayer, targetIndex);

			if (instances[layer][index].state == 4)
				rest(layer, index);

			// The walk frame is set after rest, so a resting cell also shows it.
			GameData.actors.setState(layer, index, sprites[s].walkFrame);
		} else if (instances[layer][index].state == 2) {
			int s  = GameData.actors.typeAt(layer, index);

			// While the state is 2 and the back and walk frames are equal, faceTarget turns the
			// cell away from the target.
			faceTarget(layer, index, targetLayer, targetIndex);

			instances[layer][index].state = nextState(layer, index, targetLayer, targetIndex);

			if (instances[layer][index].state == 4)
				rest(layer, index);

			GameData.actors.setState(layer, index, sprites[s].backFrame);
		} else if (instances[layer][index].state == 4) {

			int s  = GameData.actors.typeAt(layer, index);
			int px = GameData.actors.getPosX(layer, index);
			int py = GameData.actors.getPosY(layer, index);
			int zoneLeft = instances[layer][index].zoneLeft;
			int zoneTop = instances[layer][index].zoneTop;
			int zoneWidth = instances[layer][index].zoneWidth;
			int zoneHeight = instances[layer][index].zoneHeight;

			GameData.actors.setState(layer, index, sprites[s].walkFrame);

			// Only the x distance to anchorX decides whether the cell is home; the y position only
			// has to lie inside the zone.
			if (MathUtils.inRange(px, zoneLeft, zoneLeft + zoneWidth) && MathUtils.inRange(py, zoneTop, zoneTop + zoneHeight)) {
				if (MathUtils.inRange(px, instances[layer][index].anchorX - 16, instances[layer][index].anchorX + 16)) {
					instances[layer][index].state = 0;
				} else if (instances[layer][index].waitTimer <= 0) {
					// Move the anchor to the current position, shifting the zone with it
					// Example: anchor 100, zoneLeft 80, px 130 gives zoneLeft 110 and anchor 130,
					// keeping the zone at the same offset from the anchor.
					instances[layer][index].zoneLeft += px - instances[layer][index].anchorX;
					instances[layer][index].zoneTop += py - instances[layer][index].anchorY;
					instances[layer][index].anchorX = px;
					instances[layer][index].anchorY = py;

					instances[layer][index].state = 0;
				}
			} else if (px > zoneLeft + zoneWidth)
				GameData.actors.setDirection(layer, index, (byte) 2);
			else if (px < zoneLeft)
				GameData.actors.setDirection(layer, index, (byte) 3);
			else if (py > zoneTop + zoneHeight)
				GameData.actors.setDirection(layer, index, (byte) 1);
			else if (py < zoneTop)
				GameData.actors.setDirection(layer, index, (byte) 0);

			// The timer also counts down on ticks spent outside the zone.
			instances[layer][index].waitTimer--;
		} else if (instances[layer][index].state == 3) {
			int j = instances[layer][index].stepIndex;
			int s = GameData.actors.typeAt(layer, index);

			// The shared cooldown and the chosen step's own cooldown both start here; state 9 tests
			// the first and its step searches test the second.
			instances[layer][index].cooldown     = sprites[s].cooldown;
			// stepIndex must already be valid here. States 0 and 9 only move a cell toward state 3
			// once a step exists or has been picked.
			instances[layer][index].stepCooldowns[j] = sprites[s].steps[j].cooldown;

			// lastStepFrame is static, so it holds the frame from whichever cell last ran state 3.
			lastStepFrame = sprites[s].steps[j].state;
			GameData.actors.setState(layer, index, (byte) lastStepFrame);

			// State 8 waits until resume moves it to state 6.
			instances[layer][index].state = 8;
		} else {
			// States 5 and 8, and any unknown state, wait here.
		}
	}

	/** Puts the cell at (layer, index) into state 4 with a 75-tick timer. */
	private static void rest(int layer, int index) {
		// rest is the only place that sets waitTimer to 75; state 4 counts it down before
		// re-anchoring the zone.
		instances[layer][index].state = 4;
		instances[layer][index].waitTimer  = 75;
	}

	/** Moves the cell at (layer, index) from state 5 on to state 9, and from state 8 on to state 6. */
	public static void resume(int layer, int index) {
		// Other states are left as they are. updateCell has no branch for 5 or 8, so a cell stays
		// in them until this is called.
		if (instances[layer][index].state == 5) {
			instances[layer][index].state = 9;
		} else if (instances[layer][index].state == 8) {
			instances[layer][index].state = 6;
		}
	}

	/**
	 * Turns the cell at (layer, index) toward the cell at (targetLayer, targetIndex) along the
	 * dominant axis; in state 2 with the back frame equal to the walk frame it turns away instead.
	 */
	private static void faceTarget(int layer, int index, int targetLayer, int targetIndex) {
		int s  = GameData.actors.typeAt(layer, index);
		int px = GameData.actors.getPosX(layer, index);
		int py = GameData.actors.getPosY(layer, index);
		int tx = GameData.actors.getPosX(targetLayer, targetIndex);
		int ty = GameData.actors.getPosY(targetLayer, targetIndex);


		// Ties go to the vertical branch. For example, offsets of 10 on both axes choose 0 or 1.
		// When both positions match exactly, the facing is left unchanged.
		if (Math.abs(px - tx) > Math.abs(py - ty)) {
			if (px > tx) {
				if (sprites[s].backFrame == sprites[s].walkFrame && instances[layer][index].state == 2)
					GameData.actors.setDirection(layer, index, (byte) 3);
				else
					GameData.actors.setDirection(layer, index, (byte) 2);
			} else if (px < tx) {
				if (sprites[s].backFrame == sprites[s].walkFrame && instances[layer][index].state == 2)
					GameData.actors.setDirection(layer, index, (byte) 2);
				else
					GameData.actors.setDirection(layer, index, (byte) 3);
			}
		} else if (py > ty) {
			if (sprites[s].backFrame == sprites[s].walkFrame && instances[layer][index].state == 2)
				GameData.actors.setDirection(layer, index, (byte) 0);
			else
				GameData.actors.setDirection(layer, index, (byte) 1);
		} else if (py < ty) {
			if (sprites[s].backFrame == sprites[s].walkFrame && instances[layer][index].state == 2)
				GameData.actors.setDirection(layer, index, (byte) 1);
			else
				GameData.actors.setDirection(layer, index, (byte) 0);
		}
	}

	/**
	 * Chooses the next state for the cell at (layer, index) from where the cell at (targetLayer,
	 * targetIndex) lies against its sight box and step box; returns 4 when the target is not seen.
	 */
	private static int nextState(int layer, int index, int targetLayer, int targetIndex) {
		// d is read before faceTarget below may turn the cell. The branch at the end therefore
		// uses the facing from before this call, while the step-box helpers read the new one.
		byte d  = GameData.actors.directionAt(layer, index);
		int s  = GameData.actors.typeAt(layer, index);
		int lx = GameData.actors.getPosX(layer, index) + sprites[s].sightX;
		int ly = GameData.actors.getPosY(layer, index) + sprites[s].sightY;
		short w  = sprites[s].sightWidth;
		short hh = sprites[s].sightHeight;
		int tx = GameData.actors.getPosX(targetLayer, targetIndex);
		int ty = GameData.actors.getPosY(targetLayer, targetIndex);

		if (MathUtils.rectContains(tx, ty, lx, ly, w, hh)) {
			int px = GameData.actors.getPosX(layer, index);
			int py = GameData.actors.getPosY(layer, index);
			int hx = GameData.actors.getPosX(targetLayer, targetIndex);
			int hy = GameData.actors.getPosY(targetLayer, targetIndex);
			int pw = GameData.actors.getWidth(layer, index);
			int ph = GameData.actors.getHeight(layer, index);

			// This case applies only while waitTimer is 0, as after the alert in state 0. For
			// example, width 32 with px 100 and target x 120 gives a distance of 20, which is
			// under 32, so the result is 7 with a fresh random wait.
			if (instances[layer][index].waitTimer == 0 && Math.abs(px - hx) < pw) {
				instances[layer][index].waitTimer = (byte) MathUtils.randomInRange(sprites[s].minWait, sprites[s].maxWait);
				return 7;
			}

			faceTarget(layer, index, targetLayer, targetIndex);

			// The target must be strictly inside the box horizontally, while the top and bottom
			// bounds are inclusive. A hit starts the current step through state 3.
			if ((tx > leftEdge(layer, index) && tx < leftEdge(layer, index) + widthOf(layer, index)) &&
					!(ty < topEdge(layer, index) || ty > topEdge(layer, index) + heightOf(layer, index))) {
				return 3;
			}

			// When a case would repeat the current state 1 or 2, it returns nothing and the method
			// falls through to 4, so the cell rests.
			if (d == 3) {
				if (leftEdge(layer, index) < tx) {
					if (instances[layer][index].state != 1)
						return 1;
				} else if (leftEdge(layer, index) + widthOf(layer, index) > tx) {
					if (instances[layer][index].state != 2)
						return 2;
				}
			} else if (d == 2) {
				if (leftEdge(layer, index) < tx) {
					if (instances[layer][index].state != 2)
						return 2;
				} else if (leftEdge(layer, index) + widthOf(layer, index) > tx && instances[layer][index].state != 1)
					return 1;
			} else if (d == 0) {
				if (topEdge(layer, index) < ty) {
					if (instances[layer][index].state != 1)
						return 1;
				} else if (topEdge(layer, index) + heightOf(layer, index) > ty && instances[layer][index].state != 2)
					return 2;
			} else if (d == 1) {
				if (topEdge(layer, index) > ty) {
					if (instances[layer][index].state != 1)
						return 1;
				} else if (topEdge(layer, index) + heightOf(layer, index) < ty)
					if (instances[layer][index].state != 2)
						return 2;
			}
		}

		return 4;
	}

	/** Left edge of the current step's box for the facing direction. */
	private static int leftEdge(int layer, int index) {
		if (sprites[GameData.actors.typeAt(layer, index)].stepCount == 0) {
			return 0;
		}
		// Facing 3 places the box at the step's offset from the position. Facing 2 mirrors it
		// around the position. For example, px 100, left 10 and width 30 give 110 for facing 3 and
		// 60 for facing 2.
		if (GameData.actors.directionAt(layer, index) == 3) {
			return GameData.actors.getPosX(layer, index) + sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].left;
		}
		if (GameData.actors.directionAt(layer, index) == 2) {
			return GameData.actors.getPosX(layer, index) - sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].left - sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].width;
		}
		if (GameData.actors.directionAt(layer, index) == 1 || GameData.actors.directionAt(layer, index) == 0) {
			// For facings 0 and 1 the box is centred on px, and its width is the step's height
			// (see widthOf). Odd heights round down, so a height of 21 gives an offset of 10.
			return GameData.actors.getPosX(layer, index) - sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].height / 2;
		}
		return 0;
	}

	/** Top edge of the current step's box for the facing direction. */
	private static int topEdge(int layer, int index) {
		if (sprites[GameData.actors.typeAt(layer, index)].stepCount == 0) {
			return 0;
		}
		if (GameData.actors.directionAt(layer, index) == 3 || GameData.actors.directionAt(layer, index) == 2) {
			return GameData.actors.getPosY(layer, index) + sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].top;
		}
		if (GameData.actors.directionAt(layer, index) == 1) {
			// For example, py 50, step width 30 and height 20 give top 15. heightOf then returns
			// 30 for this facing.
			return GameData.actors.getPosY(layer, index) - (sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].width / 2 + sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].height);
		}
		if (GameData.actors.directionAt(layer, index) == 0) {
			// With the same numbers, facing 0 gives top 60.
			return GameData.actors.getPosY(layer, index) + sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].height / 2;
		}
		return 0;
	}

	/** Width of the current step's box for the facing direction. */
	private static int widthOf(int layer, int index) {
		if (sprites[GameData.actors.typeAt(layer, index)].stepCount == 0) {
			return 0;
		}
		if (GameData.actors.directionAt(layer, index) == 3 || GameData.actors.directionAt(layer, index) == 2) {
			return sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].width;
		}
		// Any facing other than 2 or 3, including unexpected values, uses the step's height.
		return sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].height;
	}

	/** Height of the current step's box for the facing direction. */
	private static int heightOf(int layer, int index) {
		if (sprites[GameData.actors.typeAt(layer, index)].stepCount == 0) {
			return 0;
		}
		if (GameData.actors.directionAt(layer, index) == 3 || GameData.actors.directionAt(layer, index) == 2) {
			return sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].height;
		}
		return sprites[GameData.actors.typeAt(layer, index)].steps[instances[layer][index].stepIndex].width;
	}

	/** Randomly picks a new facing direction and frame for an idle or walking cell, then resets its timer. */
	private static void chooseDirection(int layer, int index) {
		int s = GameData.actors.typeAt(layer, index);
		byte d = GameData.actors.directionAt(layer, index);

		// Cells showing the alert or back frame keep their facing, frame and timer.
		if (GameData.actors.stateAt(layer, index) == sprites[s].idleFrame || GameData.actors.stateAt(layer, index) == sprites[s].walkFrame) {
			int roll = MathUtils.randomInRange(0, 3);

			// Roll 0 keeps the facing and shows the idle frame. Roll 1 picks any of the four
			// facings and walks. Roll 2 reverses the facing (3 and 2 swap, as do 1 and 0) and
			// shows idle. Any other roll only refills the timer.
			if (roll != 0) {
				if (roll == 1) {
					roll = MathUtils.randomInRange(0, 4);

					if (roll == 0)
						GameData.actors.setDirection(layer, index, (byte) 0);
					else if (roll == 1)
						GameData.actors.setDirection(layer, index, (byte) 1);
					else if (roll == 2)
						GameData.actors.setDirection(layer, index, (byte) 2);
					else if (roll == 3)
						GameData.actors.setDirection(layer, index, (byte) 3);

					GameData.actors.setState(layer, index, sprites[s].walkFrame);
				} else if (roll == 2) {
					if (d == 3)
						GameData.actors.setDirection(layer, index, (byte) 2);
					else if (d == 2)
						GameData.actors.setDirection(layer, index, (byte) 3);
					else if (d == 1)
						GameData.actors.setDirection(layer, index, (byte) 0);
					else if (d == 0)
						GameData.actors.setDirection(layer, index, (byte) 1);

					GameData.actors.setState(layer, index, sprites[s].idleFrame);
				}
			} else {
				GameData.actors.setState(layer, index, sprites[s].idleFrame);
			}

			instances[layer][index].waitTimer = (byte) MathUtils.randomInRange(sprites[s].minWait, sprites[s].maxWait);
		}
	}

	/**
	 * Turns the cell when it stands still while walking or would leave its box, and counts its
	 * timer down; returns true once the timer has run out.
	 */
	private static boolean move(int layer, int index) {
		int s   = GameData.actors.typeAt(layer, index);
		byte d  = GameData.actors.directionAt(layer, index);
		int px  = GameData.actors.getPosX(layer, index);
		int py  = GameData.actors.getPosY(layer, index);
		int dx   = GameData.actors.getStepX(layer, index);
		int dy   = GameData.actors.getStepY(layer, index);

		int x1 = GameData.actors.getLeft(layer, index);
		int y1 = GameData.actors.getTop(layer, index);
		int x2 = GameData.actors.getRight(layer, index);
		int y2 = GameData.actors.getBottom(layer, index);

		int zoneLeft  = instances[layer][index].zoneLeft;
		int zoneTop  = instances[layer][index].zoneTop;
		int zoneWidth  = instances[layer][index].zoneWidth;
		int zoneHeight = instances[layer][index].zoneHeight;

		// A spent timer returns at once without another decrement. The caller decides what to do
		// next.
		if (instances[layer][index].waitTimer <= 0)
			return true;

		// A walking cell with zero step on both axes is stuck. It turns to one of the other three
		// facings and never keeps its current one.
		if (GameData.actors.stateAt(layer, index) == sprites[s].walkFrame && GameData.actors.getStepX(layer, index) == 0 && GameData.actors.getStepY(layer, index) == 0) {
			byte roll = (byte) MathUtils.randomInRange(0, 3);

			if (d == 3) {
				if (roll == 0)
					GameData.actors.setDirection(layer, index, (byte) 2);
				else if (roll == 1)
					GameData.actors.setDirection(layer, index, (byte) 1);
				else
					GameData.actors.setDirection(layer, index, (byte) 0);
			} else if (d == 2) {
				if (roll == 0)
					GameData.actors.setDirection(layer, index, (byte) 3);
				else if (roll == 1)
					GameData.actors.setDirection(layer, index, (byte) 1);
				else
					GameData.actors.setDirection(layer, index, (byte) 0);
			} else if (d == 1) {
				if (roll == 0)
					GameData.actors.setDirection(layer, index, (byte) 3);
				else if (roll == 1)
					GameData.actors.setDirection(layer, index, (byte) 2);
				else
					GameData.actors.setDirection(layer, index, (byte) 0);
			} else if (d == 0) {
				if (roll == 0)
					GameData.actors.setDirection(layer, index, (byte) 3);
				else if (roll == 1)
					GameData.actors.setDirection(layer, index, (byte) 1);
				else
					GameData.actors.setDirection(layer, index, (byte) 2);
			}
		} else if (!MathUtils.inRange(px + dx, zoneLeft, zoneLeft + zoneWidth) || !MathUtils.inRange(py + dy, zoneTop, zoneTop + zoneHeight)) {
			if (dx > 0 && px + dx > zoneLeft + zoneWidth) {
				GameData.actors.setDirection(layer, index, (byte) 2);
				instances[layer][index].waitTimer = sprites[s].minWait;
			} else if (dx < 0 && px + dx < zoneLeft) {
				GameData.actors.setDirection(layer, index, (byte) 3);
				instances[layer][index].waitTimer = sprites[s].minWait;
			}

			// When both axes leave the zone, the vertical test runs last, so its facing wins.
			if (dy > 0 && py + dy > zoneTop + zoneHeight) {
				GameData.actors.setDirection(layer, index, (byte) 1);
				instances[layer][index].waitTimer = sprites[s].minWait;
			} else if (dy < 0 && py + dy < zoneTop) {
				GameData.actors.setDirection(layer, index, (byte) 0);
				instances[layer][index].waitTimer = sprites[s].minWait;
			}
		}

		// The timer counts down on every call that did not find it spent, including calls that
		// just turned the cell.
		instances[layer][index].waitTimer--;
		return false;
	}
}
