import app.game.io.Painter;
import app.game.io.TextRenderer;
import app.game.world.BoardUpdater;
import app.game.world.CollisionChecker;
import app.game.world.GameData;
import app.game.world.SpriteMover;
import app.game.world.SpriteStore;
import app.game.world.TileMap;
import app.task.TaskManager;

/**
 * canEnter and canLeave are per-entity hooks. cx selects the handler group and cy is the entity
 * index, which is also the row used in cellState and cellData. Both hooks return true except while
 * an attack blocks column 1.
 */
public final class CellLogic implements CollisionChecker {
    public static int finished = 0;
    static int hpSlot;
    static boolean defeated;
    static int spawnCooldown;
    /**
     * This is the slot index inside a cellData row for the popup damage number. It must stay below
     * the row length.
     */
    private static byte FIELD_PREV_HP = 12;
    /**
     * Per-row state for cell 23 at column 4. Slot 0 is the phase: 0 to set up, 1 to fly, 2 to
     * reset. Slots 1 and 2 are the step per call, and slots 3 and 4 are the start pixel that phase
     * 2 restores.
     */
    public int[][] cellState;
    /**
     * This is a per-entity scratch row indexed by cy, so each row needs at least 13 slots. Slot 0
     * marks the row as initialised, 5 is current HP, 6 is base HP, 7 is the script latch and 8 is
     * the behaviour counter. Slot 9 is the contact damage base, 10 holds the popup frames left, 11
     * is max HP and 12 is the cached popup damage. killCell zeroes the whole row, so the next
     * entity using the same cy re-initialises.
     */
    public static int[][] cellData;
    public static int effectType;
    public static int prevHp;
    static boolean frozen = false;
    static int alertLevel = 0;
    static int spawnCount;

    /**
     * Runs the per-call behaviour for entity (cx, cy), such as movement, damage exchange, spawning
     * and target selection.
     */
    public final boolean canEnter(int cx, int cy) {
        int cell = GameData.tileMap.computeSpriteData(cx, cy);
        byte kind = GameData.tileMap.tileIdAt(cx, cy);
        int pixelX = GameData.tileMap.getPosX(GameData.playerLayer, GameData.playerIndex);
        int pixelY = GameData.tileMap.getPosY(GameData.playerLayer, GameData.playerIndex);
        if (cx == GameData.playerLayer) {
            if (cy != GameData.playerIndex && !PlayerState.active) {
                // A row becomes the selection when it enters reach of the player. The selection
                // clears when the selected row leaves reach.
                if (PlayerState.hoverRow != cy) {
                    if (GameData.tileMap.collides(2, cy, (byte) 2, 2, GameData.playerIndex, (byte) 0)) {
                        PlayerState.hoverRow = cy;
                        PlayerState.hoverCol = GameData.playerLayer;
                        return true;
                    }
                } else if (PlayerState.hoverCol == cx) {
                    if (!GameData.tileMap.collides(2, cy, (byte) 2, 2, GameData.playerIndex, (byte) 0)) {
                        PlayerState.hoverRow = -1;
                        PlayerState.hoverCol = -1;
                    }
                }
            }
            Game.menu.updatePartyUnit(cx, cy);
        } else if (cx == 0) {
            if (GameData.sprites.getSceneId() == 1) {
                int i = 0;
                while (i < Game.slotIds.length) {
                    if (Game.slotIds[i] != -1 && GameData.tileMap.getSpriteCode(cx, cy) == Game.slotIds[i] &&
                            !GameData.tileMap.isSkipped(cx, cy)) {
                        GameData.tileMap.setSkipped(cx, cy, true);
                    }
                    i++;
                }

                // check ends up as the id of the last active slot. With no active slots it stays 0
                // and the block below is skipped.
                int check = 0;
                for (int ii = 0; ii < TaskManager.getActiveCount(); ii++) {
                    check = TaskManager.getSlotId(ii);
                }
                if (check == 15) {
                    if (cell == 108 || cell == 109 || cell == 72 || cell == 73 || cell == 22 || cell == 88) {
                        if (!GameData.tileMap.isSkipped(cx, cy)) {
                            GameData.tileMap.setSkipped(cx, cy, true);
                        }
                    }
                }
            }
            // Cells outside this list return here. Cells 108 and 109 also get a board and sprite
            // update first.
            if (cell != 67 && cell != 21 && cell != 22 && cell != 35 && cell != 72 && cell != 73 &&
                    cell != 74 && cell != 85 && cell != 86 && cell != 87 && cell != 88 && cell != 91 && cell != 92 &&
                    cell != 97 && cell != 98 && cell != 99 &&
                    cell != 100 && cell != 101 && cell != 102 && cell != 107) {
                if (GameData.tileMap.computeSpriteData(cx, cy) != 109 && GameData.tileMap.computeSpriteData(cx, cy) != 108) {
                    return true;
                }
                BoardUpdater.updateCell(cx, cy, GameData.playerLayer, GameData.playerIndex);
                SpriteMover.moveSprite(cx, cy);
                return true;
            }
            if (PlayerState.hoverRow != cy) {
                if (GameData.sprites.getSceneId() != 0 && GameData.tileMap.collides(0, cy, (byte) 2, 2, GameData.playerIndex, (byte) 0)) {
                    PlayerState.hoverRow = cy;
                    PlayerState.hoverCol = 0;
                }
            } else if (PlayerState.hoverCol == cx) {
                if (!GameData.tileMap.collides(0, cy, (byte) 2, 2, GameData.playerIndex, (byte) 0)) {
                    PlayerState.hoverRow = -1;
                    PlayerState.hoverCol = -1;
                }
                return true;
            }
        } else if (cx == 3) {
            if (cell == 75) {
                // Cell 75 is pinned to a fixed point relative to the camera, so it stays still on
                // screen.
                GameData.tileMap.setPosition(cx, cy, TileMap.getCameraX() + 20, TileMap.getCameraY() + 53);
            }
        } else if (cx == 4) {
            if (GameData.tileMap.isSkipped(cx, cy)) {
                return true;
            }
            if (cell == 23) {
                if (this.cellState[cy][0] == 0) {
                    this.cellState[cy][0] = 1;
                    this.cellState[cy][3] = GameData.tileMap.getPosX(cx, cy);
                    this.cellState[cy][4] = GameData.tileMap.getPosY(cx, cy);
                    // The horizontal direction is chosen at random, and the vertical step is
                    // chosen separately.
                    if (Particles.randomRange(0, 2) == 0) {
                        this.cellState[cy][1] = Particles.randomRange(-2, -5);
                    } else {
                        this.cellState[cy][1] = Particles.randomRange(2, 5);
                    }
                    this.cellState[cy][2] = Particles.randomRange(2, 5);
                } else if (this.cellState[cy][0] == 1) {
                    GameData.tileMap.setOffsets(cx, cy, (byte) this.cellState[cy][1], (byte) this.cellState[cy][2]);
                    int x = GameData.tileMap.getPosX(cx, cy);
                    int y = GameData.tileMap.getPosY(cx, cy);
                    // The item keeps flying until it leaves the view on the left, right or bottom.
                    // Phase 2 then puts it back at its start, and it flies again.
                    if (x >= TileMap.getCameraX() && x <= TileMap.getCameraX() + GameData.screenWidth &&
                            y <= TileMap.getCameraY() + GameData.screenHeight) {
                        return true;
                    }
                    this.cellState[cy][0] = 2;
                } else if (this.cellState[cy][0] == 2) {
                    GameData.tileMap.setPosition(cx, cy, this.cellState[cy][3], this.cellState[cy][4]);
                    this.cellState[cy][0] = 1;
                }
            } else if (cell == 28) {
                // Cell 28 is placed relative to the player's pixel position according to its kind.
                // Kinds 1 and 5 use the same spot.
                if (kind == 1) {
                    GameData.tileMap.setPosition(cx, cy, pixelX, pixelY - 50);
                } else if (kind == 2) {
                    GameData.tileMap.setPosition(cx, cy, pixelX - 30, pixelY - 15);
                } else if (kind == 3) {
                    GameData.tileMap.setPosition(cx, cy, pixelX + 30, pixelY - 15);
                } else if (kind == 4) {
                    GameData.tileMap.setPosition(cx, cy, pixelX, pixelY + 20);
                } else if (kind == 5) {
                    GameData.tileMap.setPosition(cx, cy, pixelX, pixelY - 50);
                }
            } else if (cell == 96) {
                // Once the item passes the bottom of the view, it is marked dead.
                if (GameData.tileMap.getPosY(cx, cy) < TileMap.getCameraY() + GameData.screenHeight) {
                    if (GameData.tileMap.collides(4, cy, (byte) 0, 2, GameData.playerIndex, (byte) 2)) {
                        if (PlayerState.savedSpeed > 0 && PlayerState.mode <= 0) {
                            // The loss is 40 minus half of speedC, floored at 1. For example,
                            // speedC 30 gives 25 and speedC 80 gives 1. offset can go below 0,
                            // since only the > 0 check gates the subtraction.
                            int ii = 40 - PlayerState.cycleStep / 2;
                            if (ii <= 0) {
                                ii = 1;
                            }
                            PlayerState.savedSpeed -= ii;
                            GameData.tileMap.setTileId(2, GameData.playerIndex, (byte) 7);
                            GameData.tileMap.addTile(4, pixelX, pixelY, (short) 104, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0, (byte) 0, (short) -1);
                        }
                        // This is checked on every call while in reach, so once offset is at or
                        // below 0 the game-over label is shown again on each call.
                        if (PlayerState.savedSpeed <= 0) {
                            Game.sceneManager.loadScript("bisha");
                            Game.sceneManager.runScript("over");
                        }
                    }
                    GameData.tileMap.setMirrorY(cx, cy, (byte) 20);
                } else if (!GameData.tileMap.isSkipped(cx, cy)) {
                    GameData.tileMap.setSkipped(cx, cy, true);
                }
            } else if (cell == 94) {
                if (!GameData.tileMap.isOnScreen(cx, cy)) {
                    if (!GameData.tileMap.isSkipped(cx, cy)) {
                        GameData.tileMap.setSkipped(cx, cy, true);
                    }
                } else {
                    if (GameData.tileMap.collides(4, cy, (byte) 1, 2, GameData.playerIndex, (byte) 2)) {
                        if (PlayerState.savedSpeed > 0 && PlayerState.mode <= 0) {
                            int ii = 40 - PlayerState.cycleStep / 2;
                            if (ii <= 0) {
                                ii = 1;
                            }
                            PlayerState.savedSpeed -= ii;
                            GameData.tileMap.setTileId(2, GameData.playerIndex, (byte) 7);
                            GameData.tileMap.addTile(4, pixelX, pixelY, (short) 104, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0, (byte) 0, (short) -1);
                        }
                        if (PlayerState.savedSpeed <= 0) {
                            Game.sceneManager.loadScript("bisha");
                            Game.sceneManager.runScript("over");
                        }
                    }
                    GameData.tileMap.setMirrorY(cx, cy, (byte) 20);
                }
            } else if (cell == 95) {
                if (!frozen && !GameData.tileMap.isSkipped(cx, cy)) {
                    GameData.tileMap.setSkipped(cx, cy, true);
                }
            } else if (cell == 105) {
                if (GameData.tileMap.collides(4, cy, (byte) 1, 2, GameData.playerIndex, (byte) 2)) {
                    if (PlayerState.savedSpeed > 0 && PlayerState.mode <= 0) {
                        int ii = 60 - PlayerState.cycleStep / 2;
                        if (ii <= 0) {
                            ii = 1;
                        }
                        PlayerState.savedSpeed -= ii;
                        GameData.tileMap.setTileId(2, GameData.playerIndex, (byte) 7);
                        GameData.tileMap.addTile(4, pixelX, pixelY, (short) 104, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0, (byte) 0, (short) -1);
                    }
                    if (PlayerState.savedSpeed <= 0) {
                        Game.sceneManager.loadScript("bisha");
                        Game.sceneManager.runScript("over");
                    }
                }
                GameData.tileMap.setMirrorY(cx, cy, (byte) 10);
            } else if (GameData.tileMap.computeSpriteData(cx, cy) == 106 && GameData.tileMap.collides(4, cy, (byte) 0, 2, GameData.playerIndex, (byte) 2)) {
                if (PlayerState.savedSpeed > 0 && PlayerState.mode <= 0) {
                    int ii = 60 - PlayerState.cycleStep / 2;
                    if (ii <= 0) {
                        ii = 1;
                    }
                    PlayerState.savedSpeed -= ii;
                    GameData.tileMap.setTileId(2, GameData.playerIndex, (byte) 7);
                    GameData.tileMap.addTile(4, pixelX, pixelY, (short) 104, (byte) 0, (byte) 0, (byte) 0,
                            (byte) 0, (byte) 0, (short) -1);
                }
                if (PlayerState.savedSpeed <= 0) {
                    Game.sceneManager.loadScript("bisha");
                    Game.sceneManager.runScript("over");
                }
            }
        } else if (cx == 1) {
            if (GameData.tileMap.getAttribute(cx, cy) > 0) {
                int x = GameData.tileMap.getPosX(cx, cy);
                int y = GameData.tileMap.getPosY(cx, cy);
                // The column-5 entity at row effectType is moved onto this cell each call.
                GameData.tileMap.setPosition(5, effectType, x, y);
            }
            if (ScriptRunner.running) {
                // Slot 7 latches so that, while a script runs, cells 76 and 89 are put back to
                // state 0 only once. The latch clears when the script ends.
                if (this.cellData[cy][7] == 0) {
                    if (cell == 76 || cell == 89) {
                        GameData.tileMap.setTileId(cx, cy, (byte) 0);
                    }
                    this.cellData[cy][7] = 1;
                }
            } else {
                if (this.cellData[cy][7] == 1) {
                    this.cellData[cy][7] = 0;
                }
                // While attacking, enemies at column 1 are not advanced at all, and the caller
                // gets false.
                if (PlayerState.specialRunning) {
                    return false;
                }
                if (cell == 76 || cell == 89) {
                    if (this.cellData[cy][0] == 0) {
                        this.cellData[cy][0] = 1;
                        this.cellData[cy][6] = GameData.tileMap.getSpriteIdA(cx, cy);
                        // Contact damage is base HP plus 20, and max HP is base HP times 50 plus
                        // 100. For example, a base of 3 gives a contact value of 23 and 250 HP,
                        // which is stored in both slot 5 (current) and slot 11 (max).
                        this.cellData[cy][9] = this.cellData[cy][6] + 20;
                        // Slots 11 and 5 start equal so the HP bar begins full.
                        this.cellData[cy][11] = this.cellData[cy][5] = this.cellData[cy][6] * 50 + 100;
                        this.cellData[cy][10] = 0;
                        this.cellData[cy][FIELD_PREV_HP] = 0;
                    }
                    // With the byte pair 2/1 the player's hit reaches this enemy and costs it HP.
                    // The reverse pair further down, 1/2, means the enemy reaches the player and
                    // costs offset.
                    if (GameData.tileMap.collides(1, cy, (byte) 2, 2, GameData.playerIndex, (byte) 1)) {
                        GameData.tileMap.refreshTile(cx, cy);
                        spawnEnemy(cx, cy, GameData.tileMap.tileIdAt(2, GameData.playerIndex));
                        if (this.cellData[cy][5] > 0) {
                            this.cellData[cy][5] -= PlayerState.cycleTarget;
                        }
                        // Reaching 0 HP only sets state 4 and starts the 10-frame damage popup.
                        // The kill itself happens in canLeave, which calls killCell for kind 4.
                        if (this.cellData[cy][5] <= 0) {
                            this.cellData[cy][10] = 10;
                            GameData.tileMap.setTileId(cx, cy, (byte) 4);
                        }
                        PlayerState.talkStage = 15;
                        PlayerState.waitCount++;
                    }
                    if (GameData.tileMap.collides(1, cy, (byte) 1, 2, GameData.playerIndex, (byte) 2)) {
                        if (PlayerState.savedSpeed > 0 && PlayerState.mode <= 0) {
                            // The player's loss is this enemy's contact value minus half of
                            // speedC, never below 1. For example, 23 - 30/2 = 8, while 23 - 60/2
                            // is negative and becomes 1.
                            int ii = this.cellData[cy][9] - PlayerState.cycleStep / 2;
                            if (ii <= 0) {
                                ii = 1;
                            }
                            PlayerState.savedSpeed -= ii;
                            GameData.tileMap.setTileId(2, GameData.playerIndex, (byte) 7);
                            GameData.tileMap.addTile(4, pixelX, pixelY, (short) 104, (byte) 0, (byte) 0,
                                    (byte) 0, (byte) 0, (byte) 0, (short) -1);
                        }
                        if (PlayerState.savedSpeed <= 0) {
                            Game.sceneManager.loadScript("bisha");
                            Game.sceneManager.runScript("over");
                        }
                    }
                    BoardUpdater.updateCell(cx, cy, GameData.playerLayer, GameData.playerIndex);
                    SpriteMover.moveSprite(cx, cy);
                    return true;
                }
                if (cell == 94) {
                    // Boss first-time setup: 10000 HP, retreat flag and summon cooldown cleared and
                    // alert reset. prevHp is seeded so the first retreat check has a baseline.
                    if (this.cellData[cy][0] == 0) {
                        frozen = false;
                        spawnCooldown = 0;
                        this.cellData[cy][0] = 1;
                        this.cellData[cy][6] = 20;
                        this.cellData[cy][5] = 10000;
                        this.cellData[cy][11] = prevHp = this.cellData[cy][5];
                        alertLevel = 0;
                    }
                    if (GameData.tileMap.getAttribute(cx, cy) != 1) {
                        // alertLevel makes setPhase(1) fire once per encounter. It is reset when
                        // the boss dies.
                        if (GameData.tileMap.getAttribute(cx, cy) == 0 && alertLevel == 0) {
                            alertLevel = 1;
                            Game.setupMap(1);
                        }
                        // Dividing pixel positions by 16 turns them into tile coordinates for the
                        // range checks below.
                        int sx = GameData.tileMap.getPosX(2, GameData.playerIndex) / 16;
                        int sy = GameData.tileMap.getPosY(2, GameData.playerIndex) / 16;
                        int cxx = GameData.tileMap.getPosX(cx, cy) / 16;
                        int cyy = GameData.tileMap.getPosY(cx, cy) / 16;
                        byte bossKind = GameData.tileMap.tileIdAt(cx, cy);
                        int desX = 0;
                        int desY = 0;
                        // always true
                        if (bossKind != 1 || bossKind != 2 || bossKind != 3) {
                            if (GameData.tileMap.collides(1, cy, (byte) 1, 2, GameData.playerIndex, (byte) 2)) {
                                if (PlayerState.savedSpeed > 0 && PlayerState.mode <= 0) {
                                    int ii = 40 - PlayerState.cycleStep / 2;
                                    if (ii <= 0) {
                                        ii = 1;
                                    }
                                    PlayerState.savedSpeed -= ii;
                                    GameData.tileMap.setTileId(2, GameData.playerIndex, (byte) 7);
                                    GameData.tileMap.addTile(4, GameData.tileMap.getPosX(2, GameData.playerIndex), GameData.tileMap.getPosY(2, GameData.playerIndex), (short) 104, (byte) 0, (byte) 0, (byte) 0,
                                            (byte) 0, (byte) 0, (short) -1);
                                }
                                if (PlayerState.savedSpeed <= 0) {
                                    Game.sceneManager.loadScript("bisha");
                                    Game.sceneManager.runScript("over");
                                }
                            }
                            if (!frozen) {
                                if (GameData.tileMap.collides(1, cy, (byte) 2, 2, GameData.playerIndex, (byte) 1)) {
                                    spawnEnemy(cx, cy, GameData.tileMap.tileIdAt(2, GameData.playerIndex));
                                    if (this.cellData[cy][5] > 0) {
                                        this.cellData[cy][5] -= PlayerState.cycleTarget;
                                    }
                                    // The boss dies only when HP is gone and getKindCount is 0 at
                                    // the same time. Otherwise it keeps running at 0 HP.
                                    if (this.cellData[cy][5] <= 0 && GameData.tileMap.getAttribute(cx, cy) == 0) {
                                        int task = TaskManager.matchSpawn(GameData.tileMap.getSpriteCode(cx, cy));
                                        if (task >= 0) {
                                            Game.sceneManager.loadScript(TaskManager.getName(task));
                                            Game.sceneManager.runScript(TaskManager.getFinishName(task));
                                            TaskManager.remove(task);
                                            Game.pointsB += 10;
                                        }
                                        GameData.tileMap.setAttribute(cx, cy, (byte) 2);
                                        Game.setupMap(0);
                                        alertLevel = 0;
                                    }
                                    // every 5000 hp lost the boss retreats
                                    if (prevHp < 60000 && prevHp > 900 && prevHp / 5000 != this.cellData[cy][5] / 5000) {
                                        frozen = true;
                                        GameData.tileMap.setTileId(cx, cy, (byte) 4);
                                    }
                                    prevHp = this.cellData[cy][5];
                                    PlayerState.talkStage = 15;
                                    PlayerState.waitCount++;
                                } else if (cyy > sy && this.cellData[cy][8] >= 100) {
                                    GameData.tileMap.setTileId(cx, cy, (byte) 3);
                                } else {
                                    if (cyy > sy) {
                                        this.cellData[cy][8] = this.cellData[cy][8] + 1;
                                    }
                                    // The boss chases only while the player's tile is inside
                                    // columns 9 to 19 and rows 11 to 25. It closes the x gap first
                                    // and moves in y only when aligned, with a 2-tile dead zone
                                    // above and below.
                                    if (sx >= 9 && sx <= 19 && sy >= 11 && sy <= 25) {
                                        if (sx < cxx) {
                                            desX = -2;
                                        } else if (sx > cxx) {
                                            desX = 2;
                                        } else if (sy < cyy - 2) {
                                            desY = -2;
                                        } else if (sy > cyy + 2) {
                                            desY = 2;
                                        }
                                    }
                                    if (desX == 0 && desY == 0) {
                                        // When there is nothing to chase, the boss idles in state
                                        // 0 for 30 counts. It then picks state 3 if it is below
                                        // the player and state 1 otherwise.
                                        if (this.cellData[cy][8] < 30) {
                                            this.cellData[cy][8] = this.cellData[cy][8] + 1;
                                            if (bossKind != 0) {
                                                GameData.tileMap.setTileId(cx, cy, (byte) 0);
                                            }
                                        } else if (bossKind == 0) {
                                            if (cyy > sy) {
                                                GameData.tileMap.setTileId(cx, cy, (byte) 3);
                                            } else {
                                                GameData.tileMap.setTileId(cx, cy, (byte) 1);
                                            }
                                        }
                                    } else if (this.cellData[cy][8] < 100) {
                                        this.cellData[cy][8] = this.cellData[cy][8] + 1;
                                        if (bossKind != 4) {
                                            GameData.tileMap.setTileId(cx, cy, (byte) 4);
                                        }
                                    } else if (bossKind == 0 || bossKind == 4) {
                                        desY = 0;
                                        desX = 0;
                                        GameData.tileMap.setTileId(cx, cy, (byte) 2);
                                    }
                                    if (bossKind == 4) {
                                        GameData.tileMap.setMirrorX(cx, cy, (byte) desX);
                                        GameData.tileMap.setMirrorY(cx, cy, (byte) desY);
                                    }
                                }
                            } else {
                                // walk back to tile (14, 18) and call in minions there
                                if (cxx < 14) {
                                    desX = 3;
                                } else if (cxx > 14) {
                                    desX = -3;
                                }
                                if (cyy < 18) {
                                    desY = 3;
                                } else if (cyy > 18) {
                                    desY = -3;
                                }
                                if (desX == 0 && desY == 0) {
                                    GameData.tileMap.getPosX(cx, cy);
                                    GameData.tileMap.getPosY(cx, cy);
                                    if (bossKind != 0) {
                                        GameData.tileMap.setTileId(cx, cy, (byte) 0);
                                        if (spawnCooldown <= 0) {
                                            // The cooldown of 4 matches the four minions spawned
                                            // below. Every killCell call lowers it by one, and the
                                            // boss leaves the frozen state only when it reaches 0.
                                            // The boss therefore stays at the rally tile
                                            // regenerating until four kills have happened.
                                            spawnCooldown = 4;
                                            SpriteStore.drawSpriteAt(cx, GameData.tileMap.addTile(1,
                                                    189, 384, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) 0), 76, 189, 384, 50, 50);
                                            SpriteStore.drawSpriteAt(cx, GameData.tileMap.addTile(1,
                                                    282, 384, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) 0), 76, 282, 384, 50, 50);
                                            SpriteStore.drawSpriteAt(cx, GameData.tileMap.addTile(1,
                                                    182, 266, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) 0), 76, 182, 266, 50, 50);
                                            SpriteStore.drawSpriteAt(cx, GameData.tileMap.addTile(1,
                                                    282, 266, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) 0), 76, 282, 266, 50, 50);
                                        }
                                    }
                                    // frameTick / 2 % 3 is 0 on two of every six ticks (ticks 0,
                                    // 1, 6, 7 and so on). Each such tick restores 6 HP, clamped to
                                    // the maximum stored in slot 11.
                                    if (Game.frameCounter / 2 % 3 == 0) {
                                        this.cellData[cy][5] += 6;
                                        if (this.cellData[cy][5] > this.cellData[cy][11]) {
                                            this.cellData[cy][5] = this.cellData[cy][11];
                                        }
                                    }
                                    if (spawnCooldown == 0) {
                                        frozen = false;
                                    }
                                } else {
                                    if (bossKind != 4) {
                                        GameData.tileMap.setTileId(cx, cy, (byte) 4);
                                    }
                                    GameData.tileMap.setMirrorX(cx, cy, (byte) desX);
                                    GameData.tileMap.setMirrorY(cx, cy, (byte) desY);
                                }
                            }
                        }
                    }
                } else if (cell == 103) {
                    if (this.cellData[cy][0] == 0) {
                        this.cellData[cy][0] = 1;
                        this.cellData[cy][6] = 20;
                        // 20 × 50 = 1000 HP, which is also stored as the bar maximum.
                        this.cellData[cy][5] = this.cellData[cy][6] * 50;
                        this.cellData[cy][11] = prevHp = this.cellData[cy][5];
                    }
                    int x = cx;
                    int y = cy;
                    int sx = GameData.tileMap.getPosX(2, GameData.playerIndex) / 16;
                    int sy = GameData.tileMap.getPosY(2, GameData.playerIndex) / 16;
                    int cxx = GameData.tileMap.getPosX(x, y) / 16;
                    int cyy = GameData.tileMap.getPosY(x, y) / 16;
                    byte bossKind = GameData.tileMap.tileIdAt(x, y);
                    int desX = 0;
                    int desY = 0;
                    // Offsets are cleared on every call, so cell 103 stands still unless a
                    // direction is chosen below.
                    GameData.tileMap.setMirrorX(x, y, (byte) 0);
                    GameData.tileMap.setMirrorY(x, y, (byte) 0);
                    if (GameData.tileMap.collides(1, y, (byte) 2, 2, GameData.playerIndex, (byte) 1)) {
                        spawnEnemy(x, y, GameData.tileMap.tileIdAt(2, GameData.playerIndex));
                        System.out.println(new StringBuffer().append("HP:").append(this.cellData[y][5]).toString());
                        if (this.cellData[y][5] > 0) {
                            this.cellData[y][5] -= PlayerState.cycleTarget;
                        }
                        if (this.cellData[y][5] <= 0 && GameData.tileMap.getAttribute(x, y) == 0) {
                            int i3 = TaskManager.matchSpawn(GameData.tileMap.getSpriteCode(x, y));
                            if (i3 >= 0) {
                                Game.sceneManager.loadScript(TaskManager.getName(i3));
                                Game.sceneManager.runScript(TaskManager.getFinishName(i3));
                                TaskManager.remove(i3);
                                Game.pointsB += 10;
                            }
                            GameData.tileMap.setAttribute(x, y, (byte) 2);
                        }
                        PlayerState.talkStage = 15;
                        PlayerState.waitCount++;
                    } else {
                        if (bossKind == 3) {
                            if (GameData.tileMap.getStartTime(x, y) == 6) {
                                GameData.tileMap.addTile(4, GameData.tileMap.getPosX(x, y),
                                        GameData.tileMap.getPosY(x, y), (short) 106, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                            }
                        }
                        if (bossKind != 1 && bossKind != 2 && bossKind != 3) {
                            // Slot 8 allows 50 chase calls, after which the boss switches to state
                            // 1. canLeave resets slot 8 for kinds 1 to 3 so the cycle starts
                            // over.
                            if (this.cellData[y][8] < 50) {
                                this.cellData[y][8] = this.cellData[y][8] + 1;
                                if (sx >= 4 && sx <= 18 && sy >= 5 && sy <= 17) {
                                    if (sx < cxx) {
                                        desX = -2;
                                    } else if (sx > cxx) {
                                        desX = 2;
                                    } else if (sy < cyy + 2) {
                                        desY = -2;
                                    } else if (sy > cyy + 2) {
                                        desY = 2;
                                    }
                                }
                                if (desX == 0 && desY == 0) {
                                    if (this.cellData[y][8] < 30) {
                                        this.cellData[y][8] = this.cellData[y][8] + 1;
                                        if (bossKind != 0) {
                                            GameData.tileMap.setTileId(x, y, (byte) 0);
                                        }
                                    } else {
                                        GameData.tileMap.setTileId(x, y, (byte) 3);
                                    }
                                } else {
                                    if (bossKind != 4) {
                                        GameData.tileMap.setTileId(x, y, (byte) 4);
                                    }
                                    GameData.tileMap.setMirrorX(x, y, (byte) desX);
                                    GameData.tileMap.setMirrorY(x, y, (byte) desY);
                                }
                            } else {
                                GameData.tileMap.setTileId(x, y, (byte) 1);
                            }
                        }
                    }
                }
            }
            // Cell 82 stays in state 0 while enemies remain. When none are left it switches to
            // state 1 and shows the message once, and the kind check stops that from repeating.
            if (cell == 82) {
                if (Game.enemyCount > 0) {
                    if (kind != 0) {
                        GameData.tileMap.setTileId(cx, cy, (byte) 0);
                    }
                } else if (kind != 1) {
                    ScriptRunner.resetScroll();
                    Game.sceneManager.showScroll(Game.messageTable[39], 0);
                    GameData.tileMap.setTileId(cx, cy, (byte) 1);
                }
            }
        }
        return true;
    }

    /**
     * Called when entity (cx, cy) finishes its current state. For bosses this is where attacks
     * launch and counters reset. It returns false while attacking.
     */
    public final boolean canLeave(int cx, int cy) {
        if (cx == GameData.playerLayer) {
            PlayerState gameScreen = Game.menu;
            gameScreen.onPartyActionEnd(cx, cy);
        } else if (cx == 1) {
            if (PlayerState.specialRunning) {
                return false;
            }
            if (GameData.tileMap.computeSpriteData(cx, cy) == 76 || GameData.tileMap.computeSpriteData(cx, cy) == 89) {
                if (GameData.tileMap.tileIdAt(cx, cy) == 4) {
                    killCell(cx, cy, true);
                }
                if (!ScriptRunner.running) {
                    BoardUpdater.resume(cx, cy);
                    SpriteMover.moveSprite(cx, cy);
                }
            } else if (GameData.tileMap.computeSpriteData(cx, cy) == 94) {
                if (GameData.tileMap.tileIdAt(cx, cy) == 1) {
                    this.cellData[cy][8] = 0;
                } else if (GameData.tileMap.tileIdAt(cx, cy) == 3) {
                    this.cellData[cy][8] = 0;
                    // The 96 is spawned at the top of the view above the boss. Cell 96's handler
                    // then moves it down and damages the player on contact.
                    int x = GameData.tileMap.getPosX(cx, cy);
                    int y = TileMap.getCameraY();
                    GameData.tileMap.addTile(4, x, y, (short) 96, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                } else if (GameData.tileMap.tileIdAt(cx, cy) == 2) {
                    // Five 94 entities are spread in a ring around the boss.
                    int x = GameData.tileMap.getPosX(cx, cy);
                    int y = GameData.tileMap.getPosY(cx, cy);
                    GameData.tileMap.addTile(4, x + 30, y - 10, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    GameData.tileMap.addTile(4, x - 30, y - 10, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    GameData.tileMap.addTile(4, x + 15, y, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    GameData.tileMap.addTile(4, x - 15, y, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    GameData.tileMap.addTile(4, x, y + 10, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.cellData[cy][8] = 0;
                }
            } else if (GameData.tileMap.computeSpriteData(cx, cy) == 103) {
                int x = GameData.tileMap.getPosX(cx, cy);
                int y = GameData.tileMap.getPosY(cx, cy);
                if (GameData.tileMap.tileIdAt(cx, cy) == 1) {
                    this.cellData[cy][8] = 0;
                    // Three 105 entities are spawned in an arc above the boss.
                    GameData.tileMap.addTile(4, x - 50, y - 60, (short) 105, (byte) 0, (byte) 0, (byte) 0,
                            (byte) 0, (byte) 0, (short) -1);
                    GameData.tileMap.addTile(4, x, y - 40, (short) 105, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    GameData.tileMap.addTile(4, x + 50, y - 60, (short) 105, (byte) 0, (byte) 0, (byte) 0,
                            (byte) 0, (byte) 0, (short) -1);
                } else if (GameData.tileMap.tileIdAt(cx, cy) == 2) {
                    this.cellData[cy][8] = 0;
                } else if (GameData.tileMap.tileIdAt(cx, cy) == 3) {
                    this.cellData[cy][8] = 0;
                }
            }
        } else if (cx == 4 && GameData.tileMap.computeSpriteData(cx, cy) == 106) {
            if (!GameData.tileMap.isSkipped(cx, cy)) {
                GameData.tileMap.setSkipped(cx, cy, true);
            }
        }
        return true;
    }

    /**
     * Draws the overlays for one entity, namely the damage popup and HP bars. The clip is reset to
     * the full screen first.
     */
    public final void drawTile(Painter painter, int cellX, int cellY) {
        int tileX = TileMap.toLocalX(GameData.tileMap.getPosX(cellX, cellY));
        int tileY = TileMap.toLocalY(GameData.tileMap.getPosY(cellX, cellY));
        if (GameData.sprites.getSceneId() == 26 || GameData.sprites.getSceneId() == 27 || GameData.sprites.getSceneId() == 28 ||
                GameData.sprites.getSceneId() == 29 || GameData.sprites.getSceneId() == 33 ||
                GameData.sprites.getSceneId() == 34 || GameData.sprites.getSceneId() == 35) {
            painter.setColor(0x510411);
        } else {
            painter.setColor(0xffffff);
        }
        painter.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        if (cellX == 1 && GameData.tileMap.computeSpriteData(cellX, cellY) == 76) {
            // The popup lasts 10 frames. Its y offset shrinks from 10 to 1, so the number rises
            // toward the tile.
            if (this.cellData[cellY][10] > 0) {
                cellData[cellY][10]--;
                int damage;
                // The damage is rolled once per popup and cached in the row, so every frame shows
                // the same number and bonusTotal grows only once. killCell's row reset clears the
                // cache.
                if (this.cellData[cellY][FIELD_PREV_HP] == 0) {
                    damage = Particles.randomRange(30, 50) * (Game.rewardCount + 1);
                    this.cellData[cellY][FIELD_PREV_HP] = damage;
                    PlayerState.gold += damage;
                } else {
                    damage = this.cellData[cellY][FIELD_PREV_HP];
                }
                String s = new StringBuffer().append(damage).append("").toString();
                char[] digits = s.toCharArray();
                // The text is the strings[25] prefix, then the digits, then the strings[26]
                // suffix, in one array sized for all three.
                short[] sa = new short[Game.messageTable[25].length + Game.messageTable[26].length + digits.length];
                for (int i5 = 0; i5 < Game.messageTable[25].length; i5++) {
                    sa[i5] = Game.messageTable[25][i5];
                }
                for (int i5 = 0; i5 < digits.length; i5++) {
                    sa[i5 + Game.messageTable[25].length] = (short) digits[i5];
                }
                for (int i5 = 0; i5 < Game.messageTable[26].length; i5++) {
                    sa[i5 + Game.messageTable[25].length + digits.length] = Game.messageTable[26][i5];
                }
                TextRenderer.drawImage(painter, sa, tileX, tileY + this.cellData[cellY][10], 17);
            }
            painter.setColor(0);
            painter.drawRect(tileX - 10, tileY - 40, 20, 3);
            int hp = this.cellData[cellY][5];
            if (hp <= 0) {
                hp = 1;
            }
            if (this.cellData[cellY][11] <= 0) {
                this.cellData[cellY][11] = 1;
            }
            int maxHp = this.cellData[cellY][11];
            // HP is scaled to per-mille of max HP, then to the 19-pixel fill inside the 20-pixel
            // outline. For example, 125 of 250 gives 500, which gives 9 px. The floors of 1 keep
            // the width non-negative and prevent division by zero.
            hp = hp * 1000 / maxHp;
            painter.setColorRgb(255, 0, 0);
            painter.fillRect(tileX - 9, tileY - 39, hp * 19 / 1000, 2);
        } else if ((cellX == 1 && GameData.tileMap.computeSpriteData(cellX, cellY) == 94) ||
                (cellX == 1 && GameData.tileMap.computeSpriteData(cellX, cellY) == 103)) {
            if (!ScriptRunner.running) {
                painter.setColor(0);
                painter.drawRect(20, GameData.screenHeight - 40, GameData.screenWidth - 40, 5);
                // The boss bar spans the screen width minus 40, using the same per-mille scaling
                // and the same floor of 1 on max HP.
                if (this.cellData[cellY][11] <= 0) {
                    this.cellData[cellY][11] = 1;
                }
                int hp = this.cellData[cellY][5] * 1000 / this.cellData[cellY][11];
                painter.setColorRgb(255, 0, 0);
                painter.fillRect(21, GameData.screenHeight - 39, hp * (GameData.screenWidth - 40) / 1000, 4);
            }
        }
    }

    /**
     * Finishes a kill once per cell, updating counters, tasks, charge, prompts and achievements.
     * Passing false for admireLeft skips the charge gain.
     */
    public static void killCell(int cellX, int cellY, boolean admireLeft) {
        for (int ii = 0; ii < TaskManager.getActiveCount(); ii++) {
            TaskManager.getSlotId(ii);
        }
        // The isDead guard makes repeat calls for the same cell do nothing, so counters, tasks and
        // rewards are applied once per kill.
        if (!GameData.tileMap.isSkipped(cellX, cellY)) {
            Game.pointsA++;
            GameData.tileMap.setSkipped(cellX, cellY, true);
            Game.enemyCount--;
            PlayerState.pauseTicks++;
            if (spawnCooldown > 0) {
                spawnCooldown--;
            }
            // The row is cleared so the next occupant of this cy starts uninitialised.
            for (int ii = 0; ii < cellData[cellY].length; ii++) {
                cellData[cellY][ii] = 0;
            }

            // The entity at column 5 and row effectType is the one moved to follow this cell in
            // canEnter, so it dies with it.
            if (GameData.tileMap.getAttribute(cellX, cellY) > 0) {
                GameData.tileMap.setSkipped(5, effectType, true);
            }

            int i2 = TaskManager.matchSpawn(GameData.tileMap.getSpriteCode(cellX, cellY));
            if (i2 >= 0) {
                Game.sceneManager.loadScript(TaskManager.getName(i2));
                Game.sceneManager.runScript(TaskManager.getFinishName(i2));
                TaskManager.remove(i2);
            }
            // Charge rises by 3 only while below 30, so it can end at 30 to 32. For example, 29 +
            // 3 = 32.
            if (PlayerState.comboCount < 30 && admireLeft) {
                PlayerState.comboCount += 3;
            }

            // The test prompt appears once, the first time charge reaches 30 with no tutorial
            // step. Otherwise the hint appears once. After both have been shown, nothing appears.
            if (PlayerState.score == 0 && PlayerState.comboCount >= 30 && Game.task4Done == 0) {
                PlayerState.score++;
                Game.sceneManager.loadScript("bisha");
                Game.sceneManager.runScript("test");
            } else if (PlayerState.frameCounter == 0) {
                PlayerState.frameCounter = 1;
                Game.sceneManager.loadScript("bisha");
                Game.sceneManager.runScript("tishi");
            }
            Game.missCount++;
            // Achievements fire on exactly the 50th, 150th and 500th kill. The early return at 50
            // skips only the remaining threshold checks.
            if (Game.missCount == 50) {
                Game.applyGoods(6);
                return;
            }
            if (Game.missCount == 150) {
                Game.applyGoods(7);
            } else {
                if (Game.missCount == 500) {
                    Game.applyGoods(8);
                }
            }
        }
    }

    /**
     * Spawns entities 79 or 78 just above the cell and entity 77 on it, plus particles. i is the
     * player's tile kind and selects the 78 variant.
     */
    public static void spawnEnemy(int cellX, int cellY, int i) {
        int pixelX = GameData.tileMap.getPosX(cellX, cellY);
        int pixelY2 = GameData.tileMap.getPosY(cellX, cellY);
        int randomRange = Particles.randomRange(1, 10);
        // One roll both chooses the variant and is passed to spawnParticles, so the two stay
        // consistent.
        if (randomRange > 5) {
            // A shake already in progress is reset before the new screen move starts.
            if (Game.effectStage != 0) {
                Game.effectTimer = 0;
                Game.effectStage = 0;
                GameData.screen.startMove((byte) 1, (byte) 5, (byte) 5, (short) 10);
            }
            GameData.tileMap.addTileAt(4, spawnCount, pixelX, pixelY2 - 10, (short) 79, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
            spawnCount++;
        } else if (i == 2) {
            GameData.tileMap.addTileAt(4, spawnCount, pixelX, pixelY2 - 10, (short) 78, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
            spawnCount++;
        } else if (i == 3) {
            GameData.tileMap.addTileAt(4, spawnCount, pixelX, pixelY2 - 10, (short) 78, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (short) -1);
            spawnCount++;
        } else {
            GameData.tileMap.addTileAt(4, spawnCount, pixelX, pixelY2 - 10, (short) 78, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
            GameData.tileMap.addTileAt(4, spawnCount + 1, pixelX, pixelY2 - 10, (short) 78, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (short) -1);
            spawnCount += 2;
        }
        // The slot index wraps to 0 once it passes 50, so spawned slots are reused in rotation.
        if (spawnCount > 50) {
            spawnCount = 0;
        }
        GameData.tileMap.addTile(4, pixelX, pixelY2, (short) 77, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
        Particles.spawnParticles(randomRange, Particles.randomRange(2, 4), TileMap.toLocalX(pixelX), TileMap.toLocalY(pixelY2));
    }
}
