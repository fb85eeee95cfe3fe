package app.game.world;

/**
 * Per-tick state machine for the sprite instances placed on the board. The state of each
 * instance is kept in its frameIndex field.
 */
public final class BoardUpdater extends SpriteStore {

	/** Frame last applied when a step is started in state 3. */
	private static int lastDirection;

	/**
	 * Applies the per-piece state-machine for a single board tile at coordinates (x,y),
	 * reacting to the cell at (targetX, targetY).
	 */
	public static void updateCell(int x, int y, int targetX, int targetY) {
		// The sprite record index is computed before the null check, so it is looked up even for
		// cells with no instance.
		int r = GameData.tileMap.computeSpriteData(x, y);

		if (instances[x][y] == null)
			return;

		// Per-step cooldowns and the shared cooldown tick down before the frame check below, so
		// they keep running even while the state machine is skipped.
		for (int j = 0; j < sprites[instances[x][y].spriteId].frameCount; j++)
			if (instances[x][y].frameBuffer[j] > 0)
				instances[x][y].frameBuffer[j]--;

		if (instances[x][y].frameElapsed > 0)
			instances[x][y].frameElapsed--;

		// The state machine runs only while the tile shows one of these four frames; any other
		// frame freezes the state, though not the cooldowns.
		if (GameData.tileMap.tileIdAt(x, y) != sprites[r].flags
				&& GameData.tileMap.tileIdAt(x, y) != sprites[r].pivotX
				&& GameData.tileMap.tileIdAt(x, y) != sprites[r].pivotY
				&& GameData.tileMap.tileIdAt(x, y) != sprites[r].hitX)
			return;

		// States 5 and 8 have no branch here; they stay put until resume() moves them on to 9 and
		// 6.
		if (instances[x][y].frameIndex == 10) {
			int a  = x;
			int b  = y;
			int pr = targetX;
			int pc = targetY;
			int s  = GameData.tileMap.computeSpriteData(a, b);

			int isChange = nextState(a, b, pr, pc);
			faceTarget(a, b, pr, pc);

			// A result of 4 (target not seen) leaves state 10 unchanged rather than resting.
			if (isChange != 4)
				instances[a][b].frameIndex = isChange;

			GameData.tileMap.setTileId(a, b, sprites[s].pivotX);
		} else if (instances[x][y].frameIndex == 0) {
			int a  = x;
			int b  = y;
			int pr = targetX;
			int pc = targetY;
			int s  = GameData.tileMap.computeSpriteData(a, b);
			int maxlx = GameData.tileMap.getPosX(a, b) + sprites[s].boundLeft;
			int maxly = GameData.tileMap.getPosY(a, b) + sprites[s].boundTop;
			short w  = sprites[s].boundRight;
			short hh = sprites[s].boundBottom;

			if (instances[a][b].width == 0) {
				if (move(a, b))
					chooseDirection(a, b);
			} else if (instances[a][b].width == 1) {
				if (move(a, b))
					chooseDirection(a, b);
			}

			if (pc != -1) {
				int mapX = GameData.tileMap.getPosX(pr, pc);
				int mapY = GameData.tileMap.getPosY(pr, pc);

				// Cells with no steps (frameCount 0) never leave state 0 on sight, so the step
				// boxes used later always have a step to index.
				if (sprites[GameData.tileMap.computeSpriteData(a, b)].frameCount > 0 && MathUtils.rectContains(mapX, mapY, maxlx, maxly, w, hh)) {
					instances[a][b].frameTime = 0;
					instances[a][b].frameIndex = 5;

					faceTarget(a, b, pr, pc);
					GameData.tileMap.setTileId(a, b, sprites[GameData.tileMap.computeSpriteData(a, b)].pivotY);
				}
			}
		} else if (instances[x][y].frameIndex == 9) {
			int a  = x;
			int b  = y;
			int pr = targetX;
			int pc = targetY;
			int s  = GameData.tileMap.computeSpriteData(a, b);
			int maxlx = GameData.tileMap.getPosX(a, b) + sprites[s].boundLeft;
			int maxly = GameData.tileMap.getPosY(a, b) + sprites[s].boundTop;
			short w  = sprites[s].boundRight;
			short hh = sprites[s].boundBottom;

			// If the target is outside the sight box, control falls through to rest().
			if (MathUtils.rectContains(GameData.tileMap.getPosX(pr, pc), GameData.tileMap.getPosY(pr, pc), maxlx, maxly, w, hh)) {
				boolean canmove = true;

				labels: {
					// The shared cooldown set in state 3 blocks every step, whatever the step
					// mode.
					if (instances[a][b].frameElapsed > 0) {
						canmove = false;
						break labels;
					} else if (sprites[s].hitY == 1) {
						instances[a][b].loopCount = 0;
						break labels;
					} else if (sprites[s].hitY == 2) {
						int pool;
						int r1 = GameData.tileMap.computeSpriteData(a, b);
						// Example: with frameCount 3, stepIndex 1 and cooldowns [0,5,0], index 2
						// is taken; with [4,2,3] the search wraps to 0 and ends back at 1, giving
						// -1.
						int j = instances[a][b].loopCount + 1;

						// Search forward, wrapping around, for a step whose cooldown has run out
						while (true) {
							if (j > sprites[r1].frameCount - 1)
								j = 0;

							// Coming back round to the current step ends the search; that step is
							// reused only if its own cooldown is over.
							if (j == instances[a][b].loopCount) {
								if (instances[a][b].frameBuffer[j] > 0) {
									pool = -1;
									break;
								}
							} else if (instances[a][b].frameBuffer[j] > 0) {
								j++;
								continue;
							}

							pool = j;
							break;
						}

						if (pool == -1) {
							canmove = false;
							break labels;
						}

						instances[a][b].loopCount = pool;
						break labels;
					} else if (sprites[s].hitY == 3) {
						int nextStep;
						int r2 = GameData.tileMap.computeSpriteData(a, b);
						// n is redrawn at or above the running threshold each round, and threshold
						// accumulates step chances.
						int n = MathUtils.randomInRange(0, 100);
						int threshold = sprites[r2].frames[0].direction;
						int j = 1;

						do {
							// Once j passes the last index, the last step is taken without
							// checking its chance; with frameCount 0 this gives -1.
							if (j >= sprites[r2].frameCount) {
								nextStep = sprites[r2].frameCount - 1;
								break;
							}

							if (n < threshold) {
								nextStep = j - 1;
								break;
							}

							n = MathUtils.randomInRange(threshold, 100);
							threshold += sprites[r2].frames[j].direction;
							j++;
						} while (true);

						if (nextStep == -1) {
							canmove = false;
							break labels;
						}

						instances[a][b].loopCount = nextStep;
						break labels;
					} else if (sprites[s].hitY == 4) {
						int pool;
						int r3 = GameData.tileMap.computeSpriteData(a, b);
						int j = 0;

						// First step whose cooldown has run out
						while (true) {
							// Mode 4 always prefers the lowest free index, unlike mode 2, which
							// rotates.
							if (j >= sprites[r3].frameCount) {
								pool = -1;
								break;
							} else if (instances[a][b].frameBuffer[j] <= 0) {
								pool = j;
								break;
							}

							j++;
						}

						if (pool == -1) {
							canmove = false;
							break labels;
						}

						instances[a][b].loopCount = pool;
						break labels;
					}
				}

				// With no usable step the cell moves and turns (state 6) before trying again in
				// state 9.
				if (!canmove) {
					instances[a][b].frameIndex = 6;
					chooseDirection(a, b);
					return;
				}

				instances[a][b].frameIndex = nextState(a, b, pr, pc);
				// Every result but 4 is kept; 4 drops to rest(), which overwrites the state with 4
				// and a 75-tick timer.
				if (instances[a][b].frameIndex != 4) {
					return;
				}
			}

			rest(a, b);
		} else if (instances[x][y].frameIndex == 6) {
			int a = x;
			int b = y;

			if (move(a, b)) {
				instances[a][b].frameIndex = 9;
			}
		} else if (instances[x][y].frameIndex == 7) {
			int a  = x;
			int b  = y;
			int pr = targetX;
			int pc = targetY;
			int s  = GameData.tileMap.computeSpriteData(a, b);
			byte d = GameData.tileMap.tileFlagAt(a, b);
			int x1 = GameData.tileMap.getLeft(a, b);
			int y1 = GameData.tileMap.getTop(a, b);
			int x2 = GameData.tileMap.getRight(a, b);
			int y2 = GameData.tileMap.getBottom(a, b);
			int sx = GameData.tileMap.getMirrorX(a, b);
			int sy = GameData.tileMap.getMirrorY(a, b);
			int px = GameData.tileMap.getPosX(a, b);
			int py = GameData.tileMap.getPosY(a, b);

			GameData.tileMap.setTileId(a, b, sprites[s].pivotX);

			// The cell stays in state 7 while it is within half its own width and height of the
			// target on both axes and none of the direction-specific blocking checks hold;
			// otherwise it goes to state 2.
			if (MathUtils.inRange(
					GameData.tileMap.getPosX(a, b),
					GameData.tileMap.getPosX(pr, pc) - (GameData.tileMap.getWidth(a, b) >> 1),
					GameData.tileMap.getPosX(pr, pc) + (GameData.tileMap.getWidth(a, b) >> 1))
					&&
					MathUtils.inRange(
							GameData.tileMap.getPosY(a, b),
							GameData.tileMap.getPosY(pr, pc) - (GameData.tileMap.getHeight(a, b) >> 1),
							GameData.tileMap.getPosY(pr, pc) + (GameData.tileMap.getHeight(a, b) >> 1))
					&&
					!((d == 3 && SpriteMover.hitsHorizontal(x2 + sx, y1, y2, 8, 8) && !SpriteMover.hasFlag(px, py + 8, 192)) ||
							(d == 2 && SpriteMover.hitsHorizontal(x1 + sx, y1, y2, 8, 4) && !SpriteMover.hasFlag(px, py + 8, 192)) ||
							(d == 1 && SpriteMover.hitsVertical(y1 + sy, x1, x2, 8, 1) && !SpriteMover.hasFlag(px, py + 8, 192)))) {
				return;
			}

			instances[a][b].frameIndex = 2;
		} else if (instances[x][y].frameIndex == 1) {
			int a  = x;
			int b  = y;
			int pr = targetX;
			int pc = targetY;
			int s  = GameData.tileMap.computeSpriteData(a, b);

			faceTarget(a, b, pr, pc);

			instances[a][b].frameIndex = nextState(a, b, pr, pc);

			// rest() runs after the state is written, so its 4 and timer are what remain.
			if (instances[a][b].frameIndex == 4)
				rest(a, b);

			GameData.tileMap.setTileId(a, b, sprites[s].pivotX);
		} else if (instances[x][y].frameIndex == 2) {
			int a  = x;
			int b  = y;
			int pr = targetX;
			int pc = targetY;
			int s  = GameData.tileMap.computeSpriteData(a, b);

			faceTarget(a, b, pr, pc);

			instances[a][b].frameIndex = nextState(a, b, pr, pc);

			if (instances[a][b].frameIndex == 4)
				rest(a, b);

			GameData.tileMap.setTileId(a, b, sprites[s].hitX);
		} else if (instances[x][y].frameIndex == 4) {
			int a = x;
			int b = y;

			int s  = GameData.tileMap.computeSpriteData(a, b);
			int px = GameData.tileMap.getPosX(a, b);
			int py = GameData.tileMap.getPosY(a, b);
			int x1 = instances[a][b].rectLeft;
			int y1 = instances[a][b].rectTop;
			int x2 = instances[a][b].rectWidth;
			int y2 = instances[a][b].rectHeight;

			GameData.tileMap.setTileId(a, b, sprites[s].pivotX);

			// Only x is compared with the anchor; being within 16 on x returns to state 0 at once.
			if (MathUtils.inRange(px, x1, x1 + x2) && MathUtils.inRange(py, y1, y1 + y2)) {
				if (MathUtils.inRange(px, instances[a][b].x - 16, instances[a][b].x + 16)) {
					instances[a][b].frameIndex = 0;
				} else if (instances[a][b].frameTime <= 0) {
					// Move the anchor to the current position, shifting the box with it
					SpriteInstance spriteInstance = instances[a][b];
					// Example: anchor 100, boxLeft 80, px 130 gives boxLeft 110 and anchor 130,
					// keeping the box at the same offset from the anchor.
					int mx = px;
					int my = py;
					spriteInstance.rectLeft += mx - instances[a][b].x;
					instances[a][b].rectTop += my - instances[a][b].y;
					instances[a][b].x = mx;
					instances[a][b].y = my;

					instances[a][b].frameIndex = 0;
				}
			} else if (px > x1 + x2)
				GameData.tileMap.setTileFlag(a, b, (byte) 2);
			else if (px < x1)
				GameData.tileMap.setTileFlag(a, b, (byte) 3);
			else if (py > y1 + y2)
				GameData.tileMap.setTileFlag(a, b, (byte) 1);
			else if (py < y1)
				GameData.tileMap.setTileFlag(a, b, (byte) 0);

			// rest() sets 75, so re-anchoring waits about 75 ticks after entering this state.
			instances[a][b].frameTime--;
		} else if (instances[x][y].frameIndex == 3) {
			int a = x;
			int b = y;
			int j = instances[a][b].loopCount;
			int s = GameData.tileMap.computeSpriteData(a, b);

			// The shared cooldown and the chosen step's own cooldown both start here, which is
			// what steps 96 and the pool searches test.
			instances[a][b].frameElapsed     = sprites[s].originX;
			instances[a][b].frameBuffer[j] = sprites[s].frames[j].timer;

			// lastDirection is static, so it holds the frame from whichever cell last ran state 3.
			lastDirection = sprites[s].frames[j].state;
			GameData.tileMap.setTileId(a, b, (byte) lastDirection);

			instances[a][b].frameIndex = 8;
		} else {
			int i = instances[x][y].frameIndex;
		}
	}

	/** Puts the cell at (a, b) into state 4 with a 75-tick timer. */
	private static void rest(int a, int b) {
		instances[a][b].frameIndex = 4;
		instances[a][b].frameTime  = 75;
	}

	/** Moves the cell at (x, y) from state 5 on to state 9, and from state 8 on to state 6. */
	public static void resume(int x, int y) {
		// Any other state is left unchanged.
		if (instances[x][y].frameIndex == 5) {
			instances[x][y].frameIndex = 9;
		} else if (instances[x][y].frameIndex == 8) {
			instances[x][y].frameIndex = 6;
		}
	}

	/**
	 * Turns the cell at (a, b) toward the cell at (pr, pc) along the dominant axis of separation;
	 * in state 2 with the back frame equal to the walk frame the cell turns away instead.
	 */
	private static void faceTarget(int a, int b, int pr, int pc) {
		int s  = GameData.tileMap.computeSpriteData(a, b);
		int px = GameData.tileMap.getPosX(a, b);
		int py = GameData.tileMap.getPosY(a, b);
		int tx = GameData.tileMap.getPosX(pr, pc);
		int ty = GameData.tileMap.getPosY(pr, pc);

		SpriteInstance[][] cells = instances;
		SpriteInstance[][] cellsCopy = instances;

		// Ties between the axes go to the vertical branch; equal positions change nothing.
		if (Math.abs(px - tx) > Math.abs(py - ty)) {
			if (px > tx) {
				// In state 2 with identical back and walk frames the turn is reversed, so the cell
				// faces away from the target.
				if (sprites[s].hitX == sprites[s].pivotX && instances[a][b].frameIndex == 2)
					GameData.tileMap.setTileFlag(a, b, (byte) 3);
				else
					GameData.tileMap.setTileFlag(a, b, (byte) 2);
			} else if (px < tx) {
				if (sprites[s].hitX == sprites[s].pivotX && instances[a][b].frameIndex == 2)
					GameData.tileMap.setTileFlag(a, b, (byte) 2);
				else
					GameData.tileMap.setTileFlag(a, b, (byte) 3);
			}
		} else if (py > ty) {
			if (sprites[s].hitX == sprites[s].pivotX && instances[a][b].frameIndex == 2)
				GameData.tileMap.setTileFlag(a, b, (byte) 0);
			else
				GameData.tileMap.setTileFlag(a, b, (byte) 1);
		} else if (py < ty) {
			if (sprites[s].hitX == sprites[s].pivotX && instances[a][b].frameIndex == 2)
				GameData.tileMap.setTileFlag(a, b, (byte) 1);
			else
				GameData.tileMap.setTileFlag(a, b, (byte) 0);
		}
	}

	/**
	 * Chooses the next state for the cell at (a, b) from the position of the cell at (pr, pc)
	 * relative to its sight box and current step box; returns 4 when the target is not seen.
	 */
	private static int nextState(int a, int b, int pr, int pc) {
		byte d  = GameData.tileMap.tileFlagAt(a, b);
		int s  = GameData.tileMap.computeSpriteData(a, b);
		int lx = GameData.tileMap.getPosX(a, b) + sprites[s].boundLeft;
		int ly = GameData.tileMap.getPosY(a, b) + sprites[s].boundTop;
		short w  = sprites[s].boundRight;
		short hh = sprites[s].boundBottom;
		int tx = GameData.tileMap.getPosX(pr, pc);
		int ty = GameData.tileMap.getPosY(pr, pc);

		if (MathUtils.rectContains(tx, ty, lx, ly, w, hh)) {
			int px = GameData.tileMap.getPosX(a, b);
			int py = GameData.tileMap.getPosY(a, b);
			int hx = GameData.tileMap.getPosX(pr, pc);
			int hy = GameData.tileMap.getPosY(pr, pc);
			int pw = GameData.tileMap.getWidth(a, b);
			int ph = GameData.tileMap.getHeight(a, b);

			// Only an exact zero timer starts state 7, and the new timer is cast to byte.
			if (instances[a][b].frameTime == 0 && Math.abs(px - hx) < pw) {
				instances[a][b].frameTime = (byte) MathUtils.randomInRange(sprites[s].auxFirst, sprites[s].auxSecond);
				return 7;
			}

			faceTarget(a, b, pr, pc);

			if ((tx > leftEdge(a, b) && tx < leftEdge(a, b) + widthOf(a, b)) &&
					!(ty < topEdge(a, b) || ty > topEdge(a, b) + heightOf(a, b))) {
				return 3;
			}

			// A result equal to the current state is not returned; control falls to 4 and the
			// caller rests the cell.
			if (d == 3) {
				if (leftEdge(a, b) < tx) {
					if (instances[a][b].frameIndex != 1)
						return 1;
				} else if (leftEdge(a, b) + widthOf(a, b) > tx) {
					if (instances[a][b].frameIndex != 2)
						return 2;
				}
			} else if (d == 2) {
				if (leftEdge(a, b) < tx) {
					if (instances[a][b].frameIndex != 2)
						return 2;
				} else if (leftEdge(a, b) + widthOf(a, b) > tx && instances[a][b].frameIndex != 1)
					return 1;
			} else if (d == 0) {
				if (topEdge(a, b) < ty) {
					if (instances[a][b].frameIndex != 1)
						return 1;
				} else if (topEdge(a, b) + heightOf(a, b) > ty && instances[a][b].frameIndex != 2)
					return 2;
			} else if (d == 1) {
				if (topEdge(a, b) > ty) {
					if (instances[a][b].frameIndex != 1)
						return 1;
				} else if (topEdge(a, b) + heightOf(a, b) < ty)
					if (instances[a][b].frameIndex != 2)
						return 2;
			}
		}

		return 4;
	}

	/** Left edge of the current step's box for the facing direction. */
	private static int leftEdge(int a, int b) {
		// With no steps there is no stepIndex entry to read, so every box getter returns 0.
		if (sprites[GameData.tileMap.computeSpriteData(a, b)].frameCount == 0) {
			return 0;
		}
		if (GameData.tileMap.tileFlagAt(a, b) == 3) {
			// Example: position 100, offsetX 10, width 20 gives a box from 110 to 130 facing 3,
			// and from 70 to 90 facing 2.
			return GameData.tileMap.getPosX(a, b) + sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].left;
		}
		if (GameData.tileMap.tileFlagAt(a, b) == 2) {
			return GameData.tileMap.getPosX(a, b) - sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].left - sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].width;
		}
		if (GameData.tileMap.tileFlagAt(a, b) == 1 || GameData.tileMap.tileFlagAt(a, b) == 0) {
			// For directions 0 and 1 the step box is turned: width and height swap, and it is
			// centred on x at half the step height.
			return GameData.tileMap.getPosX(a, b) - sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].height / 2;
		}
		return 0;
	}

	/** Top edge of the current step's box for the facing direction. */
	private static int topEdge(int a, int b) {
		if (sprites[GameData.tileMap.computeSpriteData(a, b)].frameCount == 0) {
			return 0;
		}
		if (GameData.tileMap.tileFlagAt(a, b) == 3 || GameData.tileMap.tileFlagAt(a, b) == 2) {
			return GameData.tileMap.getPosY(a, b) + sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].top;
		}
		if (GameData.tileMap.tileFlagAt(a, b) == 1) {
			return GameData.tileMap.getPosY(a, b) - (sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].width / 2 + sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].height);
		}
		if (GameData.tileMap.tileFlagAt(a, b) == 0) {
			return GameData.tileMap.getPosY(a, b) + sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].height / 2;
		}
		return 0;
	}

	/** Width of the current step's box for the facing direction. */
	private static int widthOf(int a, int b) {
		if (sprites[GameData.tileMap.computeSpriteData(a, b)].frameCount == 0) {
			return 0;
		}
		if (GameData.tileMap.tileFlagAt(a, b) == 3 || GameData.tileMap.tileFlagAt(a, b) == 2) {
			return sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].width;
		}
		return sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].height;
	}

	/** Height of the current step's box for the facing direction. */
	private static int heightOf(int a, int b) {
		if (sprites[GameData.tileMap.computeSpriteData(a, b)].frameCount == 0) {
			return 0;
		}
		if (GameData.tileMap.tileFlagAt(a, b) == 3 || GameData.tileMap.tileFlagAt(a, b) == 2) {
			return sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].height;
		}
		return sprites[GameData.tileMap.computeSpriteData(a, b)].frames[instances[a][b].loopCount].width;
	}

	/** Randomly picks a new facing direction and frame for an idle or walking cell, then resets its timer. */
	private static void chooseDirection(int a, int b) {
		int s = GameData.tileMap.computeSpriteData(a, b);
		byte d = GameData.tileMap.tileFlagAt(a, b);

		// Only idle or walk frames are changed; any other frame keeps its direction, frame and
		// timer.
		if (GameData.tileMap.tileIdAt(a, b) == sprites[s].flags || GameData.tileMap.tileIdAt(a, b) == sprites[s].pivotX) {
			int j = MathUtils.randomInRange(0, 3);

			if (j != 0) {
				if (j == 1) {
					SpriteInstance[][] cells = instances;
					j = MathUtils.randomInRange(0, 4);

					if (j == 0)
						GameData.tileMap.setTileFlag(a, b, (byte) 0);
					else if (j == 1)
						GameData.tileMap.setTileFlag(a, b, (byte) 1);
					else if (j == 2)
						GameData.tileMap.setTileFlag(a, b, (byte) 2);
					else if (j == 3)
						GameData.tileMap.setTileFlag(a, b, (byte) 3);

					GameData.tileMap.setTileId(a, b, sprites[s].pivotX);
				} else if (j == 2) {
					if (d == 3)
						GameData.tileMap.setTileFlag(a, b, (byte) 2);
					else if (d == 2)
						GameData.tileMap.setTileFlag(a, b, (byte) 3);
					else if (d == 1)
						GameData.tileMap.setTileFlag(a, b, (byte) 0);
					else if (d == 0)
						GameData.tileMap.setTileFlag(a, b, (byte) 1);

					GameData.tileMap.setTileId(a, b, sprites[s].flags);
				}
			} else {
				GameData.tileMap.setTileId(a, b, sprites[s].flags);
			}

			// The timer is reset after every branch, including the one that leaves the direction
			// as it is.
			instances[a][b].frameTime = (byte) MathUtils.randomInRange(sprites[s].auxFirst, sprites[s].auxSecond);
		}
	}

	/**
	 * Turns the cell when it stands still while walking or would leave its box, and counts its
	 * timer down; returns true once the timer has run out.
	 */
	private static boolean move(int a, int b) {
		int s   = GameData.tileMap.computeSpriteData(a, b);
		byte d  = GameData.tileMap.tileFlagAt(a, b);
		int px  = GameData.tileMap.getPosX(a, b);
		int py  = GameData.tileMap.getPosY(a, b);
		int x   = GameData.tileMap.getMirrorX(a, b);
		int y   = GameData.tileMap.getMirrorY(a, b);

		int x1 = GameData.tileMap.getLeft(a, b);
		int y1 = GameData.tileMap.getTop(a, b);
		int x2 = GameData.tileMap.getRight(a, b);
		int y2 = GameData.tileMap.getBottom(a, b);

		int u  = instances[a][b].rectLeft;
		int v  = instances[a][b].rectTop;
		int w  = instances[a][b].rectWidth;
		int hh = instances[a][b].rectHeight;

		// An expired timer returns at once, without turning or counting down further.
		if (instances[a][b].frameTime <= 0)
			return true;

		// A walking cell whose mirror offsets are both 0 is turned; every branch picks a direction
		// other than the current one.
		if (GameData.tileMap.tileIdAt(a, b) == sprites[s].pivotX && GameData.tileMap.getMirrorX(a, b) == 0 && GameData.tileMap.getMirrorY(a, b) == 0) {
			SpriteInstance[][] cells = instances;
			byte f = (byte) MathUtils.randomInRange(0, 3);

			if (d == 3) {
				if (f == 0)
					GameData.tileMap.setTileFlag(a, b, (byte) 2);
				else if (f == 1)
					GameData.tileMap.setTileFlag(a, b, (byte) 1);
				else
					GameData.tileMap.setTileFlag(a, b, (byte) 0);
			} else if (d == 2) {
				if (f == 0)
					GameData.tileMap.setTileFlag(a, b, (byte) 3);
				else if (f == 1)
					GameData.tileMap.setTileFlag(a, b, (byte) 1);
				else
					GameData.tileMap.setTileFlag(a, b, (byte) 0);
			} else if (d == 1) {
				if (f == 0)
					GameData.tileMap.setTileFlag(a, b, (byte) 3);
				else if (f == 1)
					GameData.tileMap.setTileFlag(a, b, (byte) 2);
				else
					GameData.tileMap.setTileFlag(a, b, (byte) 0);
			} else if (d == 0) {
				if (f == 0)
					GameData.tileMap.setTileFlag(a, b, (byte) 3);
				else if (f == 1)
					GameData.tileMap.setTileFlag(a, b, (byte) 1);
				else
					GameData.tileMap.setTileFlag(a, b, (byte) 2);
			}
		} else if (!MathUtils.inRange(px + x, u, u + w) || !MathUtils.inRange(py + y, v, v + hh)) {
			if (x > 0 && px + x > u + w) {
				GameData.tileMap.setTileFlag(a, b, (byte) 2);
				instances[a][b].frameTime = sprites[s].auxFirst;
			} else if (x < 0 && px + x < u) {
				GameData.tileMap.setTileFlag(a, b, (byte) 3);
				instances[a][b].frameTime = sprites[s].auxFirst;
			}

			SpriteInstance[][] cells = instances;
			// The y test runs after the x test, so a vertical turn overrides a horizontal one made
			// on the same tick.
			if (y > 0 && py + y > v + hh) {
				GameData.tileMap.setTileFlag(a, b, (byte) 1);
				instances[a][b].frameTime = sprites[s].auxFirst;
			} else if (y < 0 && py + y < v) {
				GameData.tileMap.setTileFlag(a, b, (byte) 0);
				instances[a][b].frameTime = sprites[s].auxFirst;
			}
		}

		instances[a][b].frameTime--;
		return false;
	}
}
