/*
 * Runs each unit's behaviour as a state machine on a grid. updateUnit counts down the unit's slot
 * cooldowns and reload timer. Then, while the grid action is one of the type's idle, move, hold or
 * guard codes, it dispatches on an integer state code to at most one handler, which moves, turns,
 * picks an attack slot or fires. Per-unit values sit in the states table and per-kind settings in
 * the types table, both indexed by cell, while position, size, velocity, direction and action go
 * through Grid.instance. Handlers hand off only by writing the next state code; the steering
 * treats direction 3 as toward larger x, 2 smaller x, 0 larger y and 1 smaller y.
 */
package app.combat.movement;

public class UnitMovement extends Painter{
	/**
	 * Value enterRecovery writes into waitTimer; approachTarget counts it down once per call and
	 * only re-anchors a unit standing off its anchor after it reaches zero.
	 */
	private static final int	WAIT_TIME = 75 ;
	/**
	 * The AI_ values are compared against a state's mode (tryFlank), stance (tryFlankSide) and
	 * pathMode (tryHit): 0 turns around at once, 1 does nothing, 2 tries the fallback action and
	 * otherwise turns, 3 tries the fallback action only.
	 */
	private static final int	AI_STICKY = 0 ;
	private static final int	AI_FIFO = 1 ;
	private static final int	AI_ROUND = 2 ;
	private static final int	AI_WEIGHT = 3 ;
	/**
	 * Values of a state's facing: 0 allows all four directions in faceTarget, chooseAction and
	 * stepMovement, while 1 limits those choices to the horizontal pair 3 and 2.
	 */
	private static final int	FACE_FORWARD = 0 ;
	private static final int	FACE_RANDOM = 1 ;
	/**
	 * Shot code of the slot most recently fired by startReload; being static, it is shared by all
	 * units and overwritten on each reload.
	 */
	static int lastCost ;
	
	/**
	 * One tick for the unit at cell (mapX, mapY) against the unit at cell (targetX, targetY).
	 * Timers count down before the action gate, so a unit held on another action, such as the shot
	 * code from startReload, still recovers cooldowns while dispatch is skipped.
	 */
	public static void updateUnit(int mapX, int mapY, int targetX, int targetY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		// Cells without a state entry are skipped; the kind above comes from the grid, while the
		// slot loop uses the kind stored in the state.
		if (states[mapX][mapY] == null) return ;
		// Cooldowns stop at zero; a slot is ready once its cooldown is zero or below, as
		// findFreeSlot and findNextSlot test.
		for(int i = 0 ; i < types[states[mapX][mapY].kind].slotCount ; i++) {
			if(states[mapX][mapY].cooldowns[i] > 0) states[mapX][mapY].cooldowns[i]-- ;
		}
		if(states[mapX][mapY].reloadTimer > 0) states[mapX][mapY].reloadTimer-- ;
		if((Grid.instance.getAction(mapX, mapY) != types[kind].idleCode) && 
		   (Grid.instance.getAction(mapX, mapY) != types[kind].moveCode) &&
		   (Grid.instance.getAction(mapX, mapY) != types[kind].holdCode) && 
		   (Grid.instance.getAction(mapX, mapY) != types[kind].guardCode)) return ;
		// dispatch on the unit's current state code
		if(states[mapX][mapY].state == 10) {
			advanceUnit(mapX, mapY, targetX, targetY) ;
		}else if(states[mapX][mapY].state == 0) {
			tryHit(mapX, mapY, targetX, targetY) ;
		}else if(states[mapX][mapY].state == 9) {
			engageTarget(mapX, mapY, targetX, targetY) ;
		}else if(states[mapX][mapY].state == 6) {
			checkStall(mapX, mapY) ;
		}else if(states[mapX][mapY].state == 7) {
			checkRetreat(mapX, mapY, targetX, targetY) ;
		}else if(states[mapX][mapY].state == 1){
			fireAtTarget(mapX, mapY, targetX, targetY) ;
		}else if(states[mapX][mapY].state == 2) {
			meleeAttack(mapX, mapY, targetX, targetY) ;
		}else if(states[mapX][mapY].state == 4){
			approachTarget(mapX, mapY) ;
		}else if(states[mapX][mapY].state == 3){
			startReload(mapX, mapY) ;
		}else if(states[mapX][mapY].state == 8){
			// State 8, set by startReload, is left as it is until resumeMovement switches it to 6.
			// State 5, set by tryHit, has no branch and likewise waits for resumeMovement to make
			// it 9.
			doNothing(mapX, mapY) ;
		}
	}
	
	/**
	 * Instance method, unlike the rest; it only forwards the new target to the unit's state
	 * through setTarget.
	 */
	public void moveTo(int mapX, int mapY, int targetX, int targetY) {
		states[mapX][mapY].setTarget(targetX, targetY) ;
	}
	
	/**
	 * Moves the unit to state 10 so the next tick runs advanceUnit, except from 10, 7, 3, 1 or 2,
	 * which are kept so a retreat check, reload or attack already chosen still runs.
	 */
	public static void setWaiting(int mapX, int mapY) {
		if(states[mapX][mapY].state == 10 ||
		   states[mapX][mapY].state == 7 ||
		   states[mapX][mapY].state == 3 ||
		   states[mapX][mapY].state == 1 ||
		   states[mapX][mapY].state == 2) {return ;}
		states[mapX][mapY].state = 10 ;
	}

	/**
	 * State 10 handler: turns toward the target and asks chooseState for the next state. A result
	 * of 4 (target out of reach) leaves the state at 10, so the unit keeps advancing with the move
	 * action instead of entering recovery.
	 */
	private static void advanceUnit(int mapX, int mapY, int targetX, int targetY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int nextState = chooseState(mapX, mapY, targetX, targetY) ;
		faceTarget(mapX, mapY, targetX, targetY) ;
		if(nextState != 4) states[mapX][mapY].state = nextState ;
		Grid.instance.setAction(mapX, mapY, types[kind].moveCode) ;
	}

	/**
	 * Switches to state 4, where approachTarget walks the unit back into its zone; WAIT_TIME calls
	 * must pass before a unit off its anchor may take its current spot as the new target.
	 */
	private static void enterRecovery(int mapX, int mapY) {
		int wait = WAIT_TIME ;
		states[mapX][mapY].state = 4 ;
		states[mapX][mapY].waitTimer = (int) wait ;
	}

	/**
	 * For a unit facing 3 or 2, probes for an obstacle half a half-width ahead of center at its
	 * bottom edge and reacts by mode. It returns true only when the fallback action was set.
	 * Example: center x 100 and half-width 20 facing 3 probes x 110.
	 */
	private static boolean tryFlank(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int top = Grid.instance.getBottom(mapX, mapY) ;
		int midX = Grid.instance.getCenterX(mapX, mapY) ;
		byte dir = Grid.instance.getDirection(mapX, mapY) ;
		int frontLeft = Grid.instance.getLeft(mapX, mapY) ;
		int frontRight = Grid.instance.getRight(mapX, mapY) ;
		int scan = 8 ;
		// Kinds with zero half-width or height never act here.
		if(types[kind].halfWidth == 0 || types[kind].height == 0) return false ;
		// If the rows scan pixels above or below the bottom edge are blocked from the trailing
		// edge to halfWidth past the center, it returns false without acting; the flag value goes
		// to Collision unchanged.
		if(dir == 3 && (Collision.isBlockedRow(top - scan, frontLeft, midX + types[kind].halfWidth, scan, 192) ||
					 	Collision.isBlockedRow(top + scan, frontLeft, midX + types[kind].halfWidth, scan, 192)) ||
		   dir == 2 && (Collision.isBlockedRow(top - scan, midX - types[kind].halfWidth, frontRight, scan, 192) ||
				 		Collision.isBlockedRow(top + scan, midX - types[kind].halfWidth, frontRight, scan, 192))) return false ;
		if(dir == 3 && Collision.isBlockedAt(midX + ((int) types[kind].halfWidth >> 1), top, 16) ||
		   dir == 2 && Collision.isBlockedAt(midX - ((int) types[kind].halfWidth >> 1), top, 16)) {
			if(states[mapX][mapY].mode == AI_STICKY) {
				turnAround(mapX, mapY) ;
			}else if(states[mapX][mapY].mode == AI_FIFO) {
			}else if(states[mapX][mapY].mode == AI_ROUND) {
				// Modes 2 and 3 probe one body height higher at the same x; if that point is clear
				// the fallback action replaces turning, and only mode 2 turns when it is blocked
				// too.
				if((dir == 3 && !Collision.isBlockedAt(midX + ((int) types[kind].halfWidth >> 1), top - types[kind].height, 16)) ||
				   (dir == 2 && !Collision.isBlockedAt(midX - ((int) types[kind].halfWidth >> 1), top - types[kind].height, 16))) {
					Grid.instance.setAction(mapX, mapY, types[kind].fallbackCode) ;
					return true ;
				}else turnAround(mapX, mapY) ;
			}else if(states[mapX][mapY].mode == AI_WEIGHT) {
				if((dir == 3 && !Collision.isBlockedAt(midX + ((int) types[kind].halfWidth >> 1), top - types[kind].height, 16)) ||
						(dir == 2 && !Collision.isBlockedAt(midX - ((int) types[kind].halfWidth >> 1), top - types[kind].height, 16))) {
					Grid.instance.setAction(mapX, mapY, types[kind].fallbackCode) ;
					return true ;
				}
			}
		}
		return false ;
	}

	/**
	 * Same structure as tryFlank, but keyed on the state's stance. Its branch runs when the point
	 * scan pixels below the bottom edge at the front corner is not blocked. Returns true only when
	 * the fallback action was set.
	 */
	private static boolean tryFlankSide(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int frontLeft = Grid.instance.getLeft(mapX, mapY) ;
		int frontRight = Grid.instance.getRight(mapX, mapY) ;
		int top = Grid.instance.getBottom(mapX, mapY) ;
		int midX = Grid.instance.getCenterX(mapX, mapY) ;
		byte dir = Grid.instance.getDirection(mapX, mapY) ;
		int scan = 8 ;
		if(types[kind].halfWidth == 0 || types[kind].height == 0) return false ;
		if(dir == 3 && (Collision.isBlockedRow(top - scan, frontLeft, midX + types[kind].halfWidth, scan, 192) ||
					 	Collision.isBlockedRow(top + scan, frontLeft, midX + types[kind].halfWidth, scan, 192)) ||
		   dir == 2 && (Collision.isBlockedRow(top - scan, midX - types[kind].halfWidth, frontRight, scan, 192) ||
				 		Collision.isBlockedRow(top + scan, midX - types[kind].halfWidth, frontRight, scan, 192))) return false ;
		if(dir == 3 && !Collision.isBlockedAt(frontRight, top + scan, 16) ||
		   dir == 2 && !Collision.isBlockedAt(frontLeft, top + scan, 16)) {
			if(states[mapX][mapY].stance == AI_STICKY) {
				turnAround(mapX, mapY) ;
			}else if(states[mapX][mapY].stance == AI_FIFO) {
			}else if(states[mapX][mapY].stance == AI_ROUND) {
				// Modes 2 and 3 then test the point at the full half-width from center, below the
				// bottom edge. If it is blocked, the fallback action is used; otherwise mode 2
				// turns and mode 3 does nothing.
				if((dir == 3 && Collision.isBlockedAt(midX + types[kind].halfWidth, top + scan, 16)) ||
				   (dir == 2 && Collision.isBlockedAt(midX - types[kind].halfWidth, top + scan, 16))) {
					Grid.instance.setAction(mapX, mapY, types[kind].fallbackCode) ;
					return true;
				}else {
					turnAround(mapX, mapY) ;
				}
			}else if(states[mapX][mapY].stance == AI_WEIGHT) {
				if((dir == 3 && Collision.isBlockedAt(midX + types[kind].halfWidth, top + scan, 16)) ||
						   (dir == 2 && Collision.isBlockedAt(midX - types[kind].halfWidth, top + scan, 16))) {
							Grid.instance.setAction(mapX, mapY, types[kind].fallbackCode) ;
							return true;
						}
			}
		}
		return false ;
	}

	/**
	 * Reverses a sideways unit (3 to 2, 2 to 3); directions 0 and 1 stay as they are. Any state
	 * but 0 first enters recovery, resetting waitTimer, so state 0 wandering keeps its own timer.
	 */
	private static void turnAround(int mapX, int mapY) {
		byte cur = Grid.instance.getDirection(mapX, mapY) ;
		if(states[mapX][mapY].state != 0) enterRecovery(mapX, mapY) ;
		if(cur == 3) {
			Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
		}else if(cur == 2) {
			Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
		}
	}

	/**
	 * State 6 lets checkStall wander the unit until its waitTimer runs out, then moves it to state
	 * 9.
	 */
	public static void setChasing(int mapX, int mapY) {
		states[mapX][mapY].state = 6 ;
	}

	/**
	 * Releases the two parked states: 5 (target found by tryHit) goes to 9 (engageTarget) and 8
	 * (after startReload) goes to 6 (checkStall); other states are unchanged.
	 */
	public static void resumeMovement(int mapX, int mapY) {
		if(states[mapX][mapY].state == 5) {
			states[mapX][mapY].state = 9 ;
		}else if(states[mapX][mapY].state == 8) {
			states[mapX][mapY].state = 6 ;
		}
	}

	private static void doNothing(int mapX, int mapY) {
	}

	/**
	 * State 3 handler: starts the type's reload timer, puts the selected slot on its own cooldown,
	 * writes the slot's shot code as the grid action and parks the unit in state 8. Example:
	 * reloadTime 30 and slot reloadValue 90 keep pickGroup failing for 30 ticks and that slot busy
	 * for 90.
	 */
	private static void startReload(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int idx = states[mapX][mapY].slotIndex ;
		
		states[mapX][mapY].reloadTimer = types[kind].reloadTime ;
		states[mapX][mapY].cooldowns[idx] = types[kind].slots[idx].reloadValue ;
		lastCost = types[kind].slots[idx].shotCode ;
		// While this code differs from the type's idle, move, hold and guard codes, updateUnit
		// skips dispatch for the unit.
		Grid.instance.setAction(mapX, mapY, (byte) lastCost) ;
		states[mapX][mapY].state = 8 ;
	}

	/**
	 * State 4 handler: keeps the move action while steering the center back inside the zone
	 * rectangle. Once inside, the unit returns to state 0 at once if its x is within 16 of
	 * anchorX. Otherwise it waits until waitTimer has run out and first makes its current center
	 * the new target.
	 */
	private static void approachTarget(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int midX = Grid.instance.getCenterX(mapX, mapY) ;
		int midY = Grid.instance.getCenterY(mapX, mapY) ;
		int bandX = states[mapX][mapY].zoneX ;
		int bandY = states[mapX][mapY].zoneY ;
		int bandW = states[mapX][mapY].zoneW ;
		int bandH = states[mapX][mapY].zoneH ;
		Grid.instance.setAction(mapX, mapY, types[kind].moveCode) ;
		if(MathUtil.inRange(midX, bandX, bandX + bandW) && MathUtil.inRange(midY, bandY, bandY + bandH)) {
			if(MathUtil.inRange(midX, states[mapX][mapY].anchorX - 16, states[mapX][mapY].anchorX + 16)) {
				states[mapX][mapY].state = 0 ;
			}else if(states[mapX][mapY].waitTimer <= 0) {
				states[mapX][mapY].setTarget(midX, midY) ;
				states[mapX][mapY].state = 0 ;
			}
		}else {
			// Outside the zone one axis is fixed per call, x before y. Past zoneX + zoneW it faces
			// 2, before zoneX it faces 3, past zoneY + zoneH it faces 1, and before zoneY it faces
			// 0. Example: zone x 100 to 200 with center x 230 gives 2.
			if(midX > bandX + bandW){
				Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
			}else if(midX < bandX){
				Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
			}else if(midY > bandY + bandH){
				Grid.instance.setDirection(mapX, mapY, (byte) 1) ;
			}else if(midY < bandY){
				Grid.instance.setDirection(mapX, mapY, (byte) 0) ;
			}
		}
		// The timer drops on every call, inside the zone or not, and may go negative; the <= 0
		// test above still holds then.
		states[mapX][mapY].waitTimer-- ;
	}

	private static void checkStall(int mapX, int mapY) {
		if(stepMovement(mapX, mapY)) {
			states[mapX][mapY].state = 9 ;
		}
	}

	/**
	 * State 7 handler: switches to state 2 when the unit is more than half its own width or height
	 * from the target's center. It also switches when the column ahead (facing 3 or 2) or the row
	 * ahead (facing 1) at the current velocity is blocked and the point scan pixels below center
	 * is clear. Facing 0 uses only the distance test.
	 */
	private static void checkRetreat(int mapX, int mapY, int targetX, int targetY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		byte dir = Grid.instance.getDirection(mapX, mapY) ;
		int frontLeft = Grid.instance.getLeft(mapX, mapY) ;
		int frontRight = Grid.instance.getRight(mapX, mapY) ;
		int nearLeft = Grid.instance.getTop(mapX, mapY) ;
		int nearRight = Grid.instance.getBottom(mapX, mapY) ;
		int spanX = Grid.instance.getVelocityX(mapX, mapY) ;
		int spanY = Grid.instance.getVelocityY(mapX, mapY) ;
		int midX = Grid.instance.getCenterX(mapX, mapY) ;
		int midY = Grid.instance.getCenterY(mapX, mapY) ;
		int scan = 8 ;
		Grid.instance.setAction(mapX, mapY, types[kind].moveCode) ;
		if(!MathUtil.inRange(Grid.instance.getCenterX(mapX, mapY), Grid.instance.getCenterX(targetX, targetY) - (Grid.instance.getWidth(mapX, mapY) >> 1), Grid.instance.getCenterX(targetX, targetY) + (Grid.instance.getWidth(mapX, mapY) >> 1)) ||
		   !MathUtil.inRange(Grid.instance.getCenterY(mapX, mapY), Grid.instance.getCenterY(targetX, targetY) - (Grid.instance.getHeight(mapX, mapY) >> 1), Grid.instance.getCenterY(targetX, targetY) + (Grid.instance.getHeight(mapX, mapY) >> 1)) ||
		   (dir == 3 && Collision.isBlockedColumn(frontRight + spanX, nearLeft, nearRight, scan, 8) && !Collision.isBlockedAt(midX, midY + scan, 192)) ||
		   (dir == 2 && Collision.isBlockedColumn(frontLeft + spanX, nearLeft, nearRight, scan, 4) && !Collision.isBlockedAt(midX, midY + scan, 192)) ||
		   (dir == 1 && Collision.isBlockedRow(nearLeft + spanY, frontLeft, frontRight, scan, 1) && !Collision.isBlockedAt(midX, midY + scan, 192))) {
			states[mapX][mapY].state = 2 ;
		}
	}

	/**
	 * State 1 handler: re-faces the target, re-evaluates with chooseState and enters recovery on
	 * 4; the action becomes move.
	 */
	private static void fireAtTarget(int mapX, int mapY, int targetX, int targetY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		faceTarget(mapX, mapY, targetX, targetY) ;
		states[mapX][mapY].state = chooseState(mapX, mapY, targetX, targetY) ;
		if(states[mapX][mapY].state == 4) enterRecovery(mapX, mapY) ;
		Grid.instance.setAction(mapX, mapY, types[kind].moveCode) ;
	}

	/**
	 * State 2 handler, like state 1 but the action becomes the type's guard code.
	 */
	private static void meleeAttack(int mapX, int mapY, int targetX, int targetY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		faceTarget(mapX, mapY, targetX, targetY) ;
		states[mapX][mapY].state = chooseState(mapX, mapY, targetX, targetY) ;
		if(states[mapX][mapY].state == 4) enterRecovery(mapX, mapY) ;
		Grid.instance.setAction(mapX, mapY, types[kind].guardCode) ;
	}
	
	/**
	 * Left x of the selected slot's reach box. Facing 3 it starts rangeA ahead of center; facing 2
	 * it ends rangeA before center; facing 0 or 1 it is centered with width spanWidth. Example:
	 * center 100, rangeA 20, spanB 30 gives 120 facing 3 and 50 facing 2. No slots or another
	 * direction gives 0.
	 */
	public static int getLeftEdge(int mapX, int mapY) {
		if(types[Grid.instance.getKind(mapX, mapY)].slotCount == 0) return 0 ;
		if(Grid.instance.getDirection(mapX, mapY) == 3) {
			return Grid.instance.getCenterX(mapX, mapY) + types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].rangeA ;
		}else if(Grid.instance.getDirection(mapX, mapY) == 2) {
			return Grid.instance.getCenterX(mapX, mapY) - types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].rangeA - types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].spanB ;
		}else if(Grid.instance.getDirection(mapX, mapY) == 0 || Grid.instance.getDirection(mapX, mapY) == 1) {
			return Grid.instance.getCenterX(mapX, mapY) - types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].spanWidth / 2 ; 
		}
		return 0 ;
	}
	
	/**
	 * Top y of the reach box: facing 3 or 2 it is center plus shiftY, facing 1 it is center minus
	 * (spanB/2 + spanWidth), and facing 0 it is center plus spanWidth/2. Example: center y 80,
	 * spanB 20, spanWidth 40 gives 30 facing 1 and 100 facing 0.
	 */
	public static int getTopEdge(int mapX, int mapY) {
		if(types[Grid.instance.getKind(mapX, mapY)].slotCount == 0) return 0 ;
		if(Grid.instance.getDirection(mapX, mapY) == 3 || Grid.instance.getDirection(mapX, mapY) == 2) {
			return Grid.instance.getCenterY(mapX, mapY) + types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].shiftY ;
		}else if(Grid.instance.getDirection(mapX, mapY) == 1) {
			return Grid.instance.getCenterY(mapX, mapY) - (types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].spanB / 2 + types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].spanWidth) ;
		}else if(Grid.instance.getDirection(mapX, mapY) == 0) {
			return Grid.instance.getCenterY(mapX, mapY) + types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].spanWidth / 2 ; 
		}
		return 0 ;
	}
	
	/**
	 * Box size along x: spanB when facing 3 or 2, spanWidth otherwise. getSideSpan swaps the two
	 * for the size along y, so the box turns with the unit.
	 */
	public static int getFrontSpan(int mapX, int mapY) {
		if(types[Grid.instance.getKind(mapX, mapY)].slotCount == 0) return 0 ;
		if(Grid.instance.getDirection(mapX, mapY) == 3 || Grid.instance.getDirection(mapX, mapY) == 2) {
			return types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].spanB ;
		}
		return types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].spanWidth ;
	}
	
	public static int getSideSpan(int mapX, int mapY) {
		if(types[Grid.instance.getKind(mapX, mapY)].slotCount == 0) return 0 ;
		if(Grid.instance.getDirection(mapX, mapY) == 3 || Grid.instance.getDirection(mapX, mapY) == 2) {
			return types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].spanWidth ;
		}
		return types[Grid.instance.getKind(mapX, mapY)].slots[states[mapX][mapY].slotIndex].spanB ;
	}

	/**
	 * Selects the attack slot by the type's aiMode: 1 slot 0, 2 the next ready slot after the
	 * current one, 3 a weighted random slot, 4 the lowest ready slot. It fails while the reload
	 * timer runs or when a search returns -1. Other aiMode values keep slotIndex and succeed.
	 */
	private static boolean pickGroup(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int index = 0 ;
		if(states[mapX][mapY].reloadTimer > 0) return false ;
		if(types[kind].aiMode == 1) {
			states[mapX][mapY].slotIndex = index ;
		}else if(types[kind].aiMode == 2) {
			int next = findNextSlot(mapX, mapY) ;
			if(next == -1) return false ;
			states[mapX][mapY].slotIndex = next ;
		}else if(types[kind].aiMode == 3) {
			index = pickWeighted(mapX, mapY) ;
			if(index == -1) return false ;
			states[mapX][mapY].slotIndex = index ;
		}else if(types[kind].aiMode == 4) {
			index = findFreeSlot(mapX, mapY) ;
			if(index == -1) return false ;
			states[mapX][mapY].slotIndex = index ;
		}
		return true ;
	}

	/**
	 * Returns the lowest-numbered slot whose cooldown is zero or below, or -1 if none is ready or
	 * the kind has no slots.
	 */
	private static int findFreeSlot(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		for(int i = 0 ; i < types[kind].slotCount ; i++) {
			if(states[mapX][mapY].cooldowns[i] <= 0) return i ;
		}
		return -1 ;
	}

	/**
	 * Picks by cumulative weights, rerolling from the passed threshold at each step. Example: with
	 * weights 30, 50, 20, a roll of 45 is not under 30, so it rerolls from 30, say to 70. The
	 * threshold becomes 80, and at i = 2 the roll 70 < 80 returns slot 1. Falling through returns
	 * the last slot, and cooldowns are not checked.
	 */
	private static int pickWeighted(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int roll = MathUtil.random(0, 100) ;
		int threshold = types[kind].slots[0].weight ;
		for(int i = 1 ; i < types[kind].slotCount ; i++) {
			if(roll < threshold) {
				return i - 1 ;
			}
			roll = MathUtil.random(threshold, 100) ;
			threshold += types[kind].slots[i].weight ;
		}
		return types[kind].slotCount - 1 ;
	}

	/**
	 * Round-robin from slotIndex + 1, wrapping at slotCount, checking the current slot last.
	 * Example: three slots, slotIndex 1, cooldowns {0, 4, 6}: slot 2 is cooling and the index
	 * wraps to 0, which is ready and returned. With all three cooling it reaches 1 again and
	 * returns -1.
	 */
	private static int findNextSlot(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int i = states[mapX][mapY].slotIndex + 1 ;
		// walks the slots once, wrapping around, until a ready one is found
		while(true) {
			if(i > types[kind].slotCount - 1) i = 0 ;
			if(i == states[mapX][mapY].slotIndex) {
				if(states[mapX][mapY].cooldowns[i] <= 0) return i ;
				return -1 ;
			}
			if(states[mapX][mapY].cooldowns[i] <= 0) return i ;
			i++ ;
		}
	}

	/**
	 * State 0 handler: wanders, then checks whether the target's center lies in the hit box, which
	 * is the grid center plus the type's offset, sized hitWidth by hitHeight. On a hit it zeroes
	 * the timer, parks the unit in state 5, faces the target and sets the hold action.
	 */
	private static void tryHit(int mapX, int mapY, int targetX, int targetY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int midX = Grid.instance.getCenterX(mapX, mapY) + types[kind].offsetX ;
		int midY = Grid.instance.getCenterY(mapX, mapY) + types[kind].offsetY ;
		short wide = types[kind].hitWidth ;
		short tall = types[kind].hitHeight ;
		// Only pathMode 0 and 1 wander, and both alike: stepMovement steps the timer, and once it
		// has run out chooseAction draws a new idle or move with a new timer.
		if(states[mapX][mapY].pathMode == AI_STICKY) {
			if(stepMovement(mapX, mapY)) chooseAction(mapX, mapY) ;
		}else if(states[mapX][mapY].pathMode == AI_FIFO) {
			if(stepMovement(mapX, mapY)) chooseAction(mapX, mapY) ;
		}
		// A targetY of -1 means no target, so only the wandering above takes place.
		if(targetY == -1) return ;
		int tX = Grid.instance.getCenterX(targetX, targetY) ;
		int tY = Grid.instance.getCenterY(targetX, targetY) ;
		if(types[Grid.instance.getKind(mapX, mapY)].slotCount > 0){
			if(MathUtil.inRect(tX, tY, midX, midY, wide, tall)) {
				states[mapX][mapY].waitTimer = 0 ;
				states[mapX][mapY].state = 5 ;
				faceTarget(mapX, mapY, targetX, targetY) ;
				Grid.instance.setAction(mapX, mapY, types[Grid.instance.getKind(mapX, mapY)].holdCode) ;
			}
		}
	}

	/**
	 * Acts only while the action is idle or move. A roll of 0 idles, 1 draws a direction from 4 -
	 * maxRoll up to 4 and moves, and 2 reverses the direction on its axis and idles. Any facing
	 * value besides the two constants leaves maxRoll at 0, so the draw starts at 4 and matches no
	 * branch.
	 */
	private static void chooseAction(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		byte dir = Grid.instance.getDirection(mapX, mapY) ;
		if(Grid.instance.getAction(mapX, mapY) == types[kind].idleCode ||
		   Grid.instance.getAction(mapX, mapY) == types[kind].moveCode) {
			int roll = MathUtil.random(0, 3) ;
			if(roll == 0) {
				Grid.instance.setAction(mapX, mapY, types[kind].idleCode) ;
			}else if(roll == 1) {
				int maxRoll = 0 ;
				if(states[mapX][mapY].facing == FACE_FORWARD) {
					maxRoll = 4 ;
				}else if(states[mapX][mapY].facing == FACE_RANDOM) {
					maxRoll = 2 ;
				}
				// FACE_RANDOM draws only the side directions 2 and 3
				int sub = MathUtil.random(4 - maxRoll, 4) ;
				if(sub == 0) {
					Grid.instance.setDirection(mapX, mapY, (byte) 0) ;
				}else if(sub == 1) {
					Grid.instance.setDirection(mapX, mapY, (byte) 1) ;
				}else if(sub == 2) {
					Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
				}else if(sub == 3) {
					Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
				}
				Grid.instance.setAction(mapX, mapY, types[kind].moveCode) ;
			}else if(roll == 2){
				if(dir == 3) {
					Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
				}else if(dir == 2) {
					Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
				}else if(dir == 1) {
					Grid.instance.setDirection(mapX, mapY, (byte) 0) ;
				}else if(dir == 0) {
					Grid.instance.setDirection(mapX, mapY, (byte) 1) ;
				}
				Grid.instance.setAction(mapX, mapY, types[kind].idleCode) ;
			}
			// The byte cast keeps the low eight bits as a signed value, so a draw such as 200
			// becomes -56 and stepMovement treats the timer as already expired.
			states[mapX][mapY].waitTimer = (byte) MathUtil.random(types[kind].retreatTime, types[kind].retreatJitter) ;
		}
	}

	/**
	 * Returns true, touching nothing, once waitTimer is zero or below. Otherwise it turns a
	 * stalled mover (move action, zero velocity) or one whose next step would leave the zone. It
	 * then counts the timer down and returns false.
	 */
	private static boolean stepMovement(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		byte dir = Grid.instance.getDirection(mapX, mapY) ;
		int midX = Grid.instance.getCenterX(mapX, mapY) ;
		int midY = Grid.instance.getCenterY(mapX, mapY) ;
		int vx = Grid.instance.getVelocityX(mapX, mapY) ;
		int vy = Grid.instance.getVelocityY(mapX, mapY) ;
		int frontLeft = Grid.instance.getLeft(mapX, mapY) ;
		int frontRight = Grid.instance.getRight(mapX, mapY) ;
		int nearLeft = Grid.instance.getTop(mapX, mapY) ;
		int nearRight = Grid.instance.getBottom(mapX, mapY) ;
		int startX = states[mapX][mapY].zoneX ;
		int startY = states[mapX][mapY].zoneY ;
		int spanX = states[mapX][mapY].zoneW ;
		int spanY = states[mapX][mapY].zoneH ;
		int scan = 8;
		if(states[mapX][mapY].waitTimer <= 0) {return true;}
		if(Grid.instance.getAction(mapX, mapY) == types[kind].moveCode &&
		   Grid.instance.getVelocityX(mapX, mapY) == 0 &&
		   Grid.instance.getVelocityY(mapX, mapY) == 0){
			if(states[mapX][mapY].facing == FACE_FORWARD) {
				// FACE_FORWARD maps choice 0, 1 or anything else to the three other directions in
				// a fixed order, for example from 3 to 2, 1 or 0; FACE_RANDOM only flips between 3
				// and 2.
				byte choice = (byte) MathUtil.random(0, 3) ;
				if(dir == 3) {
					if(choice == 0) {
						Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
					}else if(choice == 1) {
						Grid.instance.setDirection(mapX, mapY, (byte) 1) ;
					}else {
						Grid.instance.setDirection(mapX, mapY, (byte) 0) ;
					}
				}else if(dir == 2) {
					if(choice == 0) {
						Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
					}else if(choice == 1) {
						Grid.instance.setDirection(mapX, mapY, (byte) 1) ;
					}else {
						Grid.instance.setDirection(mapX, mapY, (byte) 0) ;
					}
				}else if(dir == 1) {
					if(choice == 0) {
						Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
					}else if(choice == 1) {
						Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
					}else {
						Grid.instance.setDirection(mapX, mapY, (byte) 0) ;
					}
				}else if(dir == 0) {
					if(choice == 0) {
						Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
					}else if(choice == 1) {
						Grid.instance.setDirection(mapX, mapY, (byte) 1) ;
					}else {
						Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
					}
				}
			}else if(states[mapX][mapY].facing == FACE_RANDOM) {
				if(dir == 3) {
					Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
				}else if(dir == 2) {
					Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
				}
			}
		}else if(!MathUtil.inRange(midX + vx, startX, startX + spanX) || !MathUtil.inRange(midY + vy, startY, startY + spanY)) {
			if(vx > 0 && midX + vx > startX + spanX){
				Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
				states[mapX][mapY].waitTimer = types[kind].retreatTime ;
			}else if(vx < 0 && midX + vx < startX){
				Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
				states[mapX][mapY].waitTimer = types[kind].retreatTime ;
			}if(states[mapX][mapY].facing == FACE_FORWARD) {
				if(vy > 0 && midY + vy > startY + spanY){
					Grid.instance.setDirection(mapX, mapY, (byte) 1) ;
					states[mapX][mapY].waitTimer = types[kind].retreatTime ;
				}else if(vy < 0 && midY + vy < startY){
					Grid.instance.setDirection(mapX, mapY, (byte) 0) ;
					states[mapX][mapY].waitTimer = types[kind].retreatTime ;
				}
			}
		}
		states[mapX][mapY].waitTimer-- ;
		return false;
	}
	
	/**
	 * Hit box center used by tryHit, engageTarget and chooseState: the grid center plus the type's
	 * offset.
	 */
	public static int getX(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		return Grid.instance.getCenterX(mapX, mapY) + types[kind].offsetX ;
	}
	
	public static int getY(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		return Grid.instance.getCenterY(mapX, mapY) + types[kind].offsetY ;
	}
	
	public static int getWidth(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		return types[kind].hitWidth ;
	}
	
	public static int getHeight(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		return types[kind].hitHeight ;
	}
	
	/**
	 * These four return the zone rectangle fields zoneX, zoneY, zoneW and zoneH in that order.
	 */
	public static int getTargetX(int mapX, int mapY) {
		return states[mapX][mapY].zoneX ;
	}
	
	public static int getTargetY(int mapX, int mapY) {
		return states[mapX][mapY].zoneY;
	}
	
	public static int getTargetSpan(int mapX, int mapY) {
		return states[mapX][mapY].zoneW ;
	}
	
	public static int getOwnSpan(int mapX, int mapY) {
		return states[mapX][mapY].zoneH ;
	}
	
	/**
	 * Front x: center plus halfWidth when facing 3, center minus it for every other direction,
	 * including 0 and 1.
	 */
	public static int getForwardX(int mapX, int mapY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int ofs = (Grid.instance.getDirection(mapX, mapY) == 3) ? (int) types[kind].halfWidth : -types[kind].halfWidth ;
		return Grid.instance.getCenterX(mapX, mapY) + ofs ;
	}

	/**
	 * State 9 handler: with the target in the hit box, a selected slot leads to chooseState, with
	 * recovery on 4. If pickGroup fails, the unit returns to state 6 with a fresh wander action. A
	 * target outside the box sends it to recovery.
	 */
	private static void engageTarget(int mapX, int mapY, int targetX, int targetY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int midX = Grid.instance.getCenterX(mapX, mapY) + types[kind].offsetX ;
		int midY = Grid.instance.getCenterY(mapX, mapY) + types[kind].offsetY ;
		short wide = types[kind].hitWidth ;
		short tall = types[kind].hitHeight ;
		if(MathUtil.inRect(Grid.instance.getCenterX(targetX, targetY), Grid.instance.getCenterY(targetX, targetY), midX, midY, wide, tall)){
			if(pickGroup(mapX, mapY)) {
				states[mapX][mapY].state = chooseState(mapX, mapY, targetX, targetY) ;
				if(states[mapX][mapY].state == 4) enterRecovery(mapX, mapY) ;
			}else {
				states[mapX][mapY].state = 6 ;
				chooseAction(mapX, mapY) ;
			}
		}else {
			enterRecovery(mapX, mapY) ;
		}
	}

	/**
	 * FACE_RANDOM uses only x: a target at smaller x faces 2, at larger x faces 3. FACE_FORWARD
	 * uses the axis with the larger gap, ties going to y. Example: self (100, 50), target (40,
	 * 70): gap 60 beats 20 and the target is at smaller x, so it faces 2. Equal coordinates on
	 * that axis leave the direction unchanged.
	 */
	private static void faceTarget(int mapX, int mapY, int targetX, int targetY) {
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int curX = Grid.instance.getCenterX(mapX, mapY) ;
		int curY = Grid.instance.getCenterY(mapX, mapY) ;
		int destX = Grid.instance.getCenterX(targetX, targetY) ;
		int destY = Grid.instance.getCenterY(targetX, targetY) ;
		if(states[mapX][mapY].facing == FACE_RANDOM) {
			if(curX > destX){
				// For a kind whose guard code equals its move code, in state 2 every choice is
				// inverted so the unit faces away from the target.
				if(types[kind].guardCode == types[kind].moveCode && states[mapX][mapY].state == 2) {
					Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
				}else {
					Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
				}
			}else if(curX < destX){
				if(types[kind].guardCode == types[kind].moveCode && states[mapX][mapY].state == 2) {
					Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
				}else {
					Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
				}
			}
		}else if(states[mapX][mapY].facing == FACE_FORWARD) {
			if(Math.abs(curX - destX) > Math.abs(curY - destY)) {
				if(curX > destX){
					if(types[kind].guardCode == types[kind].moveCode && states[mapX][mapY].state == 2) {
						Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
					}else {
						Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
					}
				}else if(curX < destX){
					if(types[kind].guardCode == types[kind].moveCode && states[mapX][mapY].state == 2) {
						Grid.instance.setDirection(mapX, mapY, (byte) 2) ;
					}else {
						Grid.instance.setDirection(mapX, mapY, (byte) 3) ;
					}
				}
			}else {
				if(curY > destY){
					if(types[kind].guardCode == types[kind].moveCode && states[mapX][mapY].state == 2) {
						Grid.instance.setDirection(mapX, mapY, (byte) 0) ;
					}else {
						Grid.instance.setDirection(mapX, mapY, (byte) 1) ;
					}
				}else if(curY < destY){
					if(types[kind].guardCode == types[kind].moveCode && states[mapX][mapY].state == 2) {
						Grid.instance.setDirection(mapX, mapY, (byte) 1) ;
					}else {
						Grid.instance.setDirection(mapX, mapY, (byte) 0) ;
					}
				}
			}
		}
	}

	/**
	 * Gives the next state: 4 with the target outside the hit box, and 7 when the timer is zero
	 * and the target is within one own width in x. It gives 3 when the target is in the slot's
	 * reach box, and otherwise 1 or 2 by the target's side. If that side maps to the current
	 * state, the branch returns nothing and the result falls to 4.
	 */
	private static int chooseState(int mapX, int mapY, int targetX, int targetY) {
		// Read before faceTarget runs below, so the side tests use the facing the unit had at the
		// start of the call.
		byte dir = Grid.instance.getDirection(mapX, mapY) ;
		int kind = Grid.instance.getKind(mapX, mapY) ;
		int midX = Grid.instance.getCenterX(mapX, mapY) + types[kind].offsetX ;
		int midY = Grid.instance.getCenterY(mapX, mapY) + types[kind].offsetY ;
		short wide = types[kind].hitWidth ;
		short tall = types[kind].hitHeight ;
		int destX = Grid.instance.getCenterX(targetX, targetY) ;
		int destY = Grid.instance.getCenterY(targetX, targetY) ;
		if(MathUtil.inRect(destX, destY, midX, midY, wide, tall)) {
			int selfX = Grid.instance.getCenterX(mapX, mapY) ;
			int selfY = Grid.instance.getCenterY(mapX, mapY) ;
			int targetMX = Grid.instance.getCenterX(targetX, targetY) ;
			int targetMY = Grid.instance.getCenterY(targetX, targetY) ;
			int w = Grid.instance.getWidth(mapX, mapY) ;
			int h = Grid.instance.getHeight(mapX, mapY) ;
			// Entering 7 draws a new timer, so a nonzero draw keeps the next call from returning 7
			// at once.
			if(states[mapX][mapY].waitTimer == 0 && Math.abs(selfX - targetMX) < w){
				states[mapX][mapY].waitTimer = (byte) MathUtil.random(types[kind].retreatTime, types[kind].retreatJitter);
				return 7 ;
			}else {
				faceTarget(mapX, mapY, targetX, targetY) ;
				// x bounds are strict, y bounds include both edges. Example: left 120, front span
				// 30, top 70, side span 40: target (135, 110) returns 3, target (150, 90) does
				// not.
				if((destX > getLeftEdge(mapX, mapY) && destX < getLeftEdge(mapX, mapY) + getFrontSpan(mapX, mapY)) &&
				   !(destY < getTopEdge(mapX, mapY) || destY > getTopEdge(mapX, mapY) + getSideSpan(mapX, mapY))){
					return 3 ;
				}
				// Facing 3, a target past the left edge gives 1, else 2; facing 2 the same test
				// maps the other way. Facing 0 compares y the way facing 3 compares x, and facing
				// 1 gives 1 above the top edge and 2 below top plus side span.
				if(dir == 3) {
					if(getLeftEdge(mapX, mapY) < destX) {
						if(states[mapX][mapY].state != 1) return 1 ;
					}else if(getLeftEdge(mapX, mapY) + getFrontSpan(mapX, mapY) > destX){
						if(states[mapX][mapY].state != 2) return 2 ;
					}
				}else if(dir == 2) {
					if(getLeftEdge(mapX, mapY) < destX) {
						if(states[mapX][mapY].state != 2) return 2 ;
					}else if(getLeftEdge(mapX, mapY) + getFrontSpan(mapX, mapY) > destX){
						if(states[mapX][mapY].state != 1) return 1 ;
					}
				}else if(dir == 0) {
					if(getTopEdge(mapX, mapY) < destY) {
						if(states[mapX][mapY].state != 1) return 1 ;
					}else if(getTopEdge(mapX, mapY) + getSideSpan(mapX, mapY) > destY){
						if(states[mapX][mapY].state != 2) return 2 ;
					}
				}else if(dir == 1) {
					if(getTopEdge(mapX, mapY) > destY) {
						if(states[mapX][mapY].state != 1) return 1 ;
					}else if(getTopEdge(mapX, mapY) + getSideSpan(mapX, mapY) < destY){
						if(states[mapX][mapY].state != 2) return 2 ;
					}
				}
			}
		}
		// Reached with the target outside the hit box, when the matched branch equals the current
		// state, or when no branch applied.
		return 4 ;
	}
}
