/*
 * Runs per-entity game logic through the CollisionChecker hooks: updateActor advances one entity,
 * endAction handles the end of its current state, and drawOverlay paints its damage popup and HP
 * bar. The three share the cellState and cellData rows, which are indexed by entity index, and
 * static boss fields such as prevHp, bossRetreating, spawnCooldown and alertLevel. Hits go both
 * ways through GameData.actors.collides: the player's hit lowers slot 5 of a row, while contact
 * lowers PlayerState.hp and runs the game-over script at 0. When cells 76 and 89 reach 0 HP they
 * enter state 4, and endAction then calls killCell, which applies counters, tasks, charge and
 * milestone rewards, while spawnHitSparks adds the hit effects.
 */
import app.game.io.Painter;
import app.game.io.TextRenderer;
import app.game.world.BoardUpdater;
import app.game.world.CollisionChecker;
import app.game.world.GameData;
import app.game.world.SpriteMover;
import app.game.world.SpriteStore;
import app.game.world.TileMap;
import app.task.TaskManager;
import javax.microedition.lcdui.Graphics;

/**
 * updateActor and endAction are per-entity hooks. layer selects the handler group and index is the
 * entity index, which is also the row used in cellState and cellData. Both hooks return true except
 * while the power special blocks layer 1.
 */
public final class CellLogic implements CollisionChecker {
    public static int finished = 0;
    static int hpSlot;
    static boolean defeated;
    /**
     * Counts the kills still owed before the retreating boss, cell 94, may leave its rally tile.
     * It is set to 4 when four minions spawn and lowered by every first-time killCell, whatever
     * was killed. killCell never takes it below 0.
     */
    static int spawnCooldown;
    /**
     * Slot of a cellData row that caches the popup damage. Setup for cells 76 and 89 zeroes it,
     * and drawOverlay fills and reads it.
     */
    private static byte FIELD_POPUP_DAMAGE = 12;
    /**
     * Per-row state for cell 23 on layer 4. Slot 0 is the phase: 0 to set up, 1 to fly, 2 to
     * reset. Slots 1 and 2 are the step per call, and slots 3 and 4 are the start pixel that phase
     * 2 restores.
     */
    public int[][] cellState;
    /**
     * This is a per-entity scratch row indexed by the entity index, so each row needs at least 13
     * slots. Slot 0 marks the row as initialised, 5 is current HP, 6 is base HP, 7 is the script
     * latch and 8 is the behaviour counter. Slot 9 is the contact damage base, 10 holds the popup
     * frames left, 11 is max HP and 12 is the cached popup damage. killCell zeroes the whole row,
     * so the next entity using the same index re-initialises.
     */
    public static int[][] cellData;
    /**
     * Index of the layer-5 entity that follows layer-1 cells with a positive attribute. It is one
     * shared value, so if several such cells update in a pass, the entity ends at the last one
     * updated, and killing any of them skips it.
     */
    public static int markerIndex;
    /**
     * HP of the current boss at its previous hit. It is seeded at first setup of cells 94 and 103,
     * and cell 94 compares it with the new HP to spot a drop across a multiple of 5000.
     */
    public static int prevHp;
    /**
     * True while cell 94 walks to its rally tile, and during that time player hits on the boss are
     * not checked. While it is false, layer-4 cells of type 95 are skipped on their next update.
     * Boss setup clears it, and so does a zero spawnCooldown at the rally tile.
     */
    static boolean bossRetreating = false;
    /**
     * Holds 0 or 1. It becomes 1 on the call that first runs Game.setupMap(1) for a live boss, and
     * it returns to 0 at boss setup and at boss death.
     */
    static int alertLevel = 0;
    /**
     * Next layer-4 slot for the fixed-slot effects of spawnHitSparks. It wraps to 0 once it passes
     * 50, so the highest slot ever written is 51: from 50, a double spawn writes 50 and 51 and
     * then wraps.
     */
    static int sparkSlot;

    /**
     * Runs the per-call behaviour for entity (layer, index), such as movement, damage exchange,
     * spawning and target selection.
     */
    public final boolean updateActor(int layer, int index) {
        // cell is the entity's type and state is its state at the start of the call. pixelX and
        // pixelY are the player's position, used to place cell 28 and the type-104 hit entity.
        int cell = GameData.actors.typeAt(layer, index);
        byte state = GameData.actors.stateAt(layer, index);
        int pixelX = GameData.actors.getPosX(GameData.playerLayer, GameData.playerIndex);
        int pixelY = GameData.actors.getPosY(GameData.playerLayer, GameData.playerIndex);
        // Another party member becomes the hover target when it overlaps the player while the
        // party is not following, and that call returns at once without updatePartyUnit. Only the
        // entity holding the hover releases it, once the overlap ends, and updatePartyUnit then
        // runs as usual.
        if (layer == GameData.playerLayer) {
            if (index != GameData.playerIndex && !PlayerState.partyFollows) {
                if (PlayerState.hoverIndex != index) {
                    if (GameData.actors.collides(2, index, (byte) 2, 2, GameData.playerIndex, (byte) 0)) {
                        PlayerState.hoverIndex = index;
                        PlayerState.hoverLayer = GameData.playerLayer;
                        return true;
                    }
                } else if (PlayerState.hoverLayer == layer) {
                    if (!GameData.actors.collides(2, index, (byte) 2, 2, GameData.playerIndex, (byte) 0)) {
                        PlayerState.hoverIndex = -1;
                        PlayerState.hoverLayer = -1;
                    }
                }
            }
            Game.playerState.updatePartyUnit(layer, index);
        } else if (layer == 0) {
            // In scene 1, any entity whose sprite code equals an entry of Game.slotIds other than
            // -1 is skipped. The isSkipped test keeps setSkipped from being called again.
            if (GameData.scene.getSceneId() == 1) {
                int i = 0;
                while (i < Game.slotIds.length) {
                    if (Game.slotIds[i] != -1 && GameData.actors.getSpriteCode(layer, index) == Game.slotIds[i] &&
                            !GameData.actors.isSkipped(layer, index)) {
                        GameData.actors.setSkipped(layer, index, true);
                    }
                    i++;
                }

                // lastSlotId ends up as the id of the last active slot. With no active slots it
                // stays 0 and the block below is skipped.
                int lastSlotId = 0;
                for (int ii = 0; ii < TaskManager.getActiveCount(); ii++) {
                    lastSlotId = TaskManager.getSlotId(ii);
                }
                // When the last active task slot id is 15, these six cell types are also skipped
                // in scene 1.
                if (lastSlotId == 15) {
                    if (cell == 108 || cell == 109 || cell == 72 || cell == 73 || cell == 22 || cell == 88) {
                        if (!GameData.actors.isSkipped(layer, index)) {
                            GameData.actors.setSkipped(layer, index, true);
                        }
                    }
                }
            }
            // Only the twenty listed types go on to hover handling. Any other type returns true
            // here, except 108 and 109, which first get a board update against the player and a
            // move step.
            if (cell != 67 && cell != 21 && cell != 22 && cell != 35 && cell != 72 && cell != 73 &&
                    cell != 74 && cell != 85 && cell != 86 && cell != 87 && cell != 88 && cell != 91 && cell != 92 &&
                    cell != 97 && cell != 98 && cell != 99 &&
                    cell != 100 && cell != 101 && cell != 102 && cell != 107) {
                if (GameData.actors.typeAt(layer, index) != 109 && GameData.actors.typeAt(layer, index) != 108) {
                    return true;
                }
                BoardUpdater.updateCell(layer, index, GameData.playerLayer, GameData.playerIndex);
                SpriteMover.moveSprite(layer, index);
                return true;
            }
            // For the listed types, hover is taken only outside scene 0. The entity holding the
            // hover on this layer releases it once the overlap ends.
            if (PlayerState.hoverIndex != index) {
                if (GameData.scene.getSceneId() != 0 && GameData.actors.collides(0, index, (byte) 2, 2, GameData.playerIndex, (byte) 0)) {
                    PlayerState.hoverIndex = index;
                    PlayerState.hoverLayer = 0;
                }
            } else if (PlayerState.hoverLayer == layer) {
                if (!GameData.actors.collides(0, index, (byte) 2, 2, GameData.playerIndex, (byte) 0)) {
                    PlayerState.hoverIndex = -1;
                    PlayerState.hoverLayer = -1;
                }
                return true;
            }
        } else if (layer == 3) {
            // Cell 75 is pinned 20 and 53 pixels from the camera position, so it keeps the same
            // place on screen as the camera moves.
            if (cell == 75) {
                GameData.actors.setPosition(layer, index, TileMap.getCameraX() + 20, TileMap.getCameraY() + 53);
            }
        } else if (layer == 4) {
            if (GameData.actors.isSkipped(layer, index)) {
                return true;
            }
            if (cell == 23) {
                // Phase 0 records the start pixel and picks the per-call steps once. A roll of
                // randomRange(0, 2) chooses whether the horizontal step comes from the negative
                // range or the positive one, and the vertical step always comes from the positive
                // range.
                if (this.cellState[index][0] == 0) {
                    this.cellState[index][0] = 1;
                    this.cellState[index][3] = GameData.actors.getPosX(layer, index);
                    this.cellState[index][4] = GameData.actors.getPosY(layer, index);
                    if (Particles.randomRange(0, 2) == 0) {
                        this.cellState[index][1] = Particles.randomRange(-2, -5);
                    } else {
                        this.cellState[index][1] = Particles.randomRange(2, 5);
                    }
                    this.cellState[index][2] = Particles.randomRange(2, 5);
                } else if (this.cellState[index][0] == 1) {
                    GameData.actors.setOffsets(layer, index, (byte) this.cellState[index][1], (byte) this.cellState[index][2]);
                    int x = GameData.actors.getPosX(layer, index);
                    int y = GameData.actors.getPosY(layer, index);
                    // Flight goes on while x lies within the camera's horizontal span and y has
                    // not passed its bottom edge. There is no test against the top edge. Leaving
                    // sideways or below moves the cell to phase 2, which puts it back at its start
                    // pixel.
                    if (x >= TileMap.getCameraX() && x <= TileMap.getCameraX() + GameData.screenWidth &&
                            y <= TileMap.getCameraY() + GameData.screenHeight) {
                        return true;
                    }
                    this.cellState[index][0] = 2;
                } else if (this.cellState[index][0] == 2) {
                    GameData.actors.setPosition(layer, index, this.cellState[index][3], this.cellState[index][4]);
                    // Phase 2 returns to phase 1, not phase 0, so the steps rolled at setup are
                    // kept and the cell repeats the same path from the same start.
                    this.cellState[index][0] = 1;
                }
            } else if (cell == 28) {
                // Cell 28 is placed relative to the player's pixel position according to its
                // state. States 1 and 5 use the same spot.
                if (state == 1) {
                    GameData.actors.setPosition(layer, index, pixelX, pixelY - 50);
                } else if (state == 2) {
                    GameData.actors.setPosition(layer, index, pixelX - 30, pixelY - 15);
                } else if (state == 3) {
                    GameData.actors.setPosition(layer, index, pixelX + 30, pixelY - 15);
                } else if (state == 4) {
                    GameData.actors.setPosition(layer, index, pixelX, pixelY + 20);
                } else if (state == 5) {
                    GameData.actors.setPosition(layer, index, pixelX, pixelY - 50);
                }
            } else if (cell == 96) {
                // Cell 96 stays active while it is above the camera's bottom edge. There it can
                // hit the player and gets a y-step of 20 on each call. Once at or below the edge
                // it is skipped.
                if (GameData.actors.getPosY(layer, index) < TileMap.getCameraY() + GameData.screenHeight) {
                    if (GameData.actors.collides(4, index, (byte) 0, 2, GameData.playerIndex, (byte) 2)) {
                        if (PlayerState.hp > 0 && PlayerState.invulnerableTicks <= 0) {
                            // The loss is 40 minus half of the defence, floored at 1. For example,
                            // defence 30 gives 25 and defence 80 gives 1. The player's HP can go
                            // below 0, since only the > 0 check gates the subtraction.
                            int loss = 40 - PlayerState.defence / 2;
                            if (loss <= 0) {
                                loss = 1;
                            }
                            PlayerState.hp -= loss;
                            // Each contact hit in this class puts the player into state 7 and adds
                            // a type-104 entity on layer 4 at the player's pixel. Both are skipped
                            // while invulnerableTicks is above 0.
                            GameData.actors.setState(2, GameData.playerIndex, (byte) 7);
                            GameData.actors.addActor(4, pixelX, pixelY, (short) 104, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0, (byte) 0, (short) -1);
                        }
                        // This is checked on every call while in reach, so once the player's HP
                        // is at or below 0 the game-over label is shown again on each call.
                        if (PlayerState.hp <= 0) {
                            Game.scriptRunner.loadScript("bisha");
                            Game.scriptRunner.runScript("over");
                        }
                    }
                    GameData.actors.setStepY(layer, index, (byte) 20);
                } else if (!GameData.actors.isSkipped(layer, index)) {
                    GameData.actors.setSkipped(layer, index, true);
                }
            } else if (cell == 94) {
                // Layer-4 cells of type 94 are skipped when off screen, and these include the five
                // that endAction adds when the boss's state 2 ends. On screen they hit with base
                // 40 and get a y-step of 20 on each call.
                if (!GameData.actors.isOnScreen(layer, index)) {
                    if (!GameData.actors.isSkipped(layer, index)) {
                        GameData.actors.setSkipped(layer, index, true);
                    }
                } else {
                    if (GameData.actors.collides(4, index, (byte) 1, 2, GameData.playerIndex, (byte) 2)) {
                        if (PlayerState.hp > 0 && PlayerState.invulnerableTicks <= 0) {
                            int loss = 40 - PlayerState.defence / 2;
                            if (loss <= 0) {
                                loss = 1;
                            }
                            PlayerState.hp -= loss;
                            GameData.actors.setState(2, GameData.playerIndex, (byte) 7);
                            GameData.actors.addActor(4, pixelX, pixelY, (short) 104, (byte) 0, (byte) 0, (byte) 0,
                                    (byte) 0, (byte) 0, (short) -1);
                        }
                        if (PlayerState.hp <= 0) {
                            Game.scriptRunner.loadScript("bisha");
                            Game.scriptRunner.runScript("over");
                        }
                    }
                    GameData.actors.setStepY(layer, index, (byte) 20);
                }
            } else if (cell == 95) {
                // Cell 95 is skipped when it is updated while no retreat is running. During a
                // retreat it is left active.
                if (!bossRetreating && !GameData.actors.isSkipped(layer, index)) {
                    GameData.actors.setSkipped(layer, index, true);
                }
            } else if (cell == 105) {
                // Cell 105 hits with base 60 and gets a y-step of 10 on each call. Three of them
                // are added when cell 103's state 1 ends. Unlike 94 and 96, it has no screen-edge
                // test here.
                if (GameData.actors.collides(4, index, (byte) 1, 2, GameData.playerIndex, (byte) 2)) {
                    if (PlayerState.hp > 0 && PlayerState.invulnerableTicks <= 0) {
                        int loss = 60 - PlayerState.defence / 2;
                        if (loss <= 0) {
                            loss = 1;
                        }
                        PlayerState.hp -= loss;
                        GameData.actors.setState(2, GameData.playerIndex, (byte) 7);
                        GameData.actors.addActor(4, pixelX, pixelY, (short) 104, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0, (byte) 0, (short) -1);
                    }
                    if (PlayerState.hp <= 0) {
                        Game.scriptRunner.loadScript("bisha");
                        Game.scriptRunner.runScript("over");
                    }
                }
                GameData.actors.setStepY(layer, index, (byte) 10);
            } else if (GameData.actors.typeAt(layer, index) == 106 && GameData.actors.collides(4, index, (byte) 0, 2, GameData.playerIndex, (byte) 2)) {
                if (PlayerState.hp > 0 && PlayerState.invulnerableTicks <= 0) {
                    int loss = 60 - PlayerState.defence / 2;
                    if (loss <= 0) {
                        loss = 1;
                    }
                    PlayerState.hp -= loss;
                    GameData.actors.setState(2, GameData.playerIndex, (byte) 7);
                    GameData.actors.addActor(4, pixelX, pixelY, (short) 104, (byte) 0, (byte) 0, (byte) 0,
                            (byte) 0, (byte) 0, (short) -1);
                }
                if (PlayerState.hp <= 0) {
                    Game.scriptRunner.loadScript("bisha");
                    Game.scriptRunner.runScript("over");
                }
            }
        } else if (layer == 1) {
            // A layer-1 cell with a positive attribute drags the layer-5 marker to its pixel on
            // every call. This runs before the script and power-special checks, so it also happens
            // during both.
            if (GameData.actors.getAttribute(layer, index) > 0) {
                int x = GameData.actors.getPosX(layer, index);
                int y = GameData.actors.getPosY(layer, index);
                // The layer-5 entity at index markerIndex is moved onto this cell each call.
                GameData.actors.setPosition(5, markerIndex, x, y);
            }
            // While a script runs, slot 7 latches, so types 76 and 89 are put back into state 0
            // once per script and no movement or damage runs. The first call after the script ends
            // clears the latch.
            if (ScriptRunner.running) {
                if (this.cellData[index][7] == 0) {
                    if (cell == 76 || cell == 89) {
                        GameData.actors.setState(layer, index, (byte) 0);
                    }
                    this.cellData[index][7] = 1;
                }
            } else {
                if (this.cellData[index][7] == 1) {
                    this.cellData[index][7] = 0;
                }
                // While the power special runs, enemies on layer 1 are not advanced at all, and
                // the caller gets false.
                if (PlayerState.specialRunning) {
                    return false;
                }
                if (cell == 76 || cell == 89) {
                    // Row setup for 76 and 89 is derived from the entity level. For level 3, the
                    // base is 3, contact damage is 23, and current and max HP are 3 * 50 + 100 =
                    // 250. Popup frames and cached damage start at 0.
                    if (this.cellData[index][0] == 0) {
                        this.cellData[index][0] = 1;
                        this.cellData[index][6] = GameData.actors.getLevel(layer, index);
                        this.cellData[index][9] = this.cellData[index][6] + 20;
                        this.cellData[index][11] = this.cellData[index][5] = this.cellData[index][6] * 50 + 100;
                        this.cellData[index][10] = 0;
                        this.cellData[index][FIELD_POPUP_DAMAGE] = 0;
                    }
                    // With the byte pair 2/1 the player's hit reaches this enemy and costs it HP.
                    // The reverse pair further down, 1/2, means the enemy reaches the player and
                    // costs the player HP.
                    if (GameData.actors.collides(1, index, (byte) 2, 2, GameData.playerIndex, (byte) 1)) {
                        // The hit counts on every call that the boxes overlap, so a lasting
                        // overlap applies the attack once per call.
                        GameData.actors.enterEventState(layer, index);
                        spawnHitSparks(layer, index, GameData.actors.stateAt(2, GameData.playerIndex));
                        // HP drops only while it is positive, so the hit that takes it to 0 or
                        // below can leave it negative. For example, 30 HP and attack 50 give -20,
                        // and later hits leave it there.
                        if (this.cellData[index][5] > 0) {
                            this.cellData[index][5] -= PlayerState.attack;
                        }
                        // Reaching 0 HP only sets state 4 and starts the 10-frame damage popup.
                        // The kill itself happens in endAction, which calls killCell for state 4.
                        if (this.cellData[index][5] <= 0) {
                            this.cellData[index][10] = 10;
                            GameData.actors.setState(layer, index, (byte) 4);
                        }
                        // Each landed hit restarts the combo timer at 15 and adds one to the
                        // combo.
                        PlayerState.comboTimer = 15;
                        PlayerState.combo++;
                    }
                    if (GameData.actors.collides(1, index, (byte) 1, 2, GameData.playerIndex, (byte) 2)) {
                        if (PlayerState.hp > 0 && PlayerState.invulnerableTicks <= 0) {
                            // The player's loss is this enemy's contact value minus half of the
                            // defence, never below 1. For example, 23 - 30/2 = 8, while 23 - 60/2
                            // is negative and becomes 1.
                            int loss = this.cellData[index][9] - PlayerState.defence / 2;
                            if (loss <= 0) {
                                loss = 1;
                            }
                            PlayerState.hp -= loss;
                            GameData.actors.setState(2, GameData.playerIndex, (byte) 7);
                            GameData.actors.addActor(4, pixelX, pixelY, (short) 104, (byte) 0, (byte) 0,
                                    (byte) 0, (byte) 0, (byte) 0, (short) -1);
                        }
                        if (PlayerState.hp <= 0) {
                            Game.scriptRunner.loadScript("bisha");
                            Game.scriptRunner.runScript("over");
                        }
                    }
                    // For 76 and 89, the board update and a move step run on every call outside
                    // scripts and the special. The return skips the cell 82 check below.
                    BoardUpdater.updateCell(layer, index, GameData.playerLayer, GameData.playerIndex);
                    SpriteMover.moveSprite(layer, index);
                    return true;
                }
                if (cell == 94) {
                    // Boss first-time setup: 10000 HP, retreat flag and summon cooldown cleared and
                    // alert reset. prevHp is seeded so the first retreat check has a baseline.
                    if (this.cellData[index][0] == 0) {
                        bossRetreating = false;
                        spawnCooldown = 0;
                        this.cellData[index][0] = 1;
                        this.cellData[index][6] = 20;
                        this.cellData[index][5] = 10000;
                        this.cellData[index][11] = prevHp = this.cellData[index][5];
                        alertLevel = 0;
                    }
                    // With attribute 1 the boss logic is skipped entirely. Any other value runs
                    // it, but only 0 triggers the map setup and allows the kill, which sets the
                    // attribute to 2.
                    if (GameData.actors.getAttribute(layer, index) != 1) {
                        // alertLevel makes Game.setupMap(1) fire once per encounter. It is reset
                        // when the boss dies.
                        if (GameData.actors.getAttribute(layer, index) == 0 && alertLevel == 0) {
                            alertLevel = 1;
                            Game.setupMap(1);
                        }
                        // Positions become 16-pixel tiles by integer division, so pixels 224 to
                        // 239 are all tile 14.
                        int playerTileX = GameData.actors.getPosX(2, GameData.playerIndex) / 16;
                        int playerTileY = GameData.actors.getPosY(2, GameData.playerIndex) / 16;
                        int bossTileX = GameData.actors.getPosX(layer, index) / 16;
                        int bossTileY = GameData.actors.getPosY(layer, index) / 16;
                        byte bossState = GameData.actors.stateAt(layer, index);
                        int moveX = 0;
                        int moveY = 0;
                        // always true
                        if (bossState != 1 || bossState != 2 || bossState != 3) {
                            if (GameData.actors.collides(1, index, (byte) 1, 2, GameData.playerIndex, (byte) 2)) {
                                if (PlayerState.hp > 0 && PlayerState.invulnerableTicks <= 0) {
                                    int loss = 40 - PlayerState.defence / 2;
                                    if (loss <= 0) {
                                        loss = 1;
                                    }
                                    PlayerState.hp -= loss;
                                    GameData.actors.setState(2, GameData.playerIndex, (byte) 7);
                                    GameData.actors.addActor(4, GameData.actors.getPosX(2, GameData.playerIndex), GameData.actors.getPosY(2, GameData.playerIndex), (short) 104, (byte) 0, (byte) 0, (byte) 0,
                                            (byte) 0, (byte) 0, (short) -1);
                                }
                                if (PlayerState.hp <= 0) {
                                    Game.scriptRunner.loadScript("bisha");
                                    Game.scriptRunner.runScript("over");
                                }
                            }
                            // During a retreat, player hits are not checked at all, so the boss
                            // takes no damage until the retreat is over.
                            if (!bossRetreating) {
                                if (GameData.actors.collides(1, index, (byte) 2, 2, GameData.playerIndex, (byte) 1)) {
                                    spawnHitSparks(layer, index, GameData.actors.stateAt(2, GameData.playerIndex));
                                    if (this.cellData[index][5] > 0) {
                                        this.cellData[index][5] -= PlayerState.attack;
                                    }
                                    // The boss dies only when HP is gone and its attribute is 0 at
                                    // the same time. Otherwise it keeps running at 0 HP.
                                    if (this.cellData[index][5] <= 0 && GameData.actors.getAttribute(layer, index) == 0) {
                                        int taskId = TaskManager.matchKill(GameData.actors.getSpriteCode(layer, index));
                                        if (taskId >= 0) {
                                            Game.scriptRunner.loadScript(TaskManager.getName(taskId));
                                            Game.scriptRunner.runScript(TaskManager.getFinishName(taskId));
                                            TaskManager.remove(taskId);
                                            Game.pointsB += 10;
                                        }
                                        GameData.actors.setAttribute(layer, index, (byte) 2);
                                        Game.setupMap(0);
                                        alertLevel = 0;
                                    }
                                    // every 5000 hp lost the boss retreats
                                    if (prevHp < 60000 && prevHp > 900 && prevHp / 5000 != this.cellData[index][5] / 5000) {
                                        // With 10000 starting HP this fires on the first hit,
                                        // since 10000 / 5000 is 2 and 9950 / 5000 is 1. It fires
                                        // again when HP first drops below 5000, and stops once
                                        // prevHp is 900 or less.
                                        bossRetreating = true;
                                        GameData.actors.setState(layer, index, (byte) 4);
                                    }
                                    // prevHp follows each hit, so the next test compares against
                                    // the HP right after this hit, not against the starting value.
                                    prevHp = this.cellData[index][5];
                                    PlayerState.comboTimer = 15;
                                    PlayerState.combo++;
                                } else if (bossTileY > playerTileY && this.cellData[index][8] >= 100) {
                                    GameData.actors.setState(layer, index, (byte) 3);
                                } else {
                                    if (bossTileY > playerTileY) {
                                        this.cellData[index][8] = this.cellData[index][8] + 1;
                                    }
                                    // The boss chases only while the player stands within tiles 9
                                    // to 19 across and 11 to 25 down. It closes the column gap
                                    // first, and moves vertically only when the columns match and
                                    // the rows differ by more than 2.
                                    if (playerTileX >= 9 && playerTileX <= 19 && playerTileY >= 11 && playerTileY <= 25) {
                                        if (playerTileX < bossTileX) {
                                            moveX = -2;
                                        } else if (playerTileX > bossTileX) {
                                            moveX = 2;
                                        } else if (playerTileY < bossTileY - 2) {
                                            moveY = -2;
                                        } else if (playerTileY > bossTileY + 2) {
                                            moveY = 2;
                                        }
                                    }
                                    // When it does not move, the boss idles in state 0 until slot
                                    // 8 reaches 30. From state 0 it then picks state 3 if its row
                                    // is larger than the player's, and state 1 otherwise.
                                    // endAction resets slot 8 when either state ends.
                                    if (moveX == 0 && moveY == 0) {
                                        if (this.cellData[index][8] < 30) {
                                            this.cellData[index][8] = this.cellData[index][8] + 1;
                                            if (bossState != 0) {
                                                GameData.actors.setState(layer, index, (byte) 0);
                                            }
                                        } else if (bossState == 0) {
                                            if (bossTileY > playerTileY) {
                                                GameData.actors.setState(layer, index, (byte) 3);
                                            } else {
                                                GameData.actors.setState(layer, index, (byte) 1);
                                            }
                                        }
                                    } else if (this.cellData[index][8] < 100) {
                                        this.cellData[index][8] = this.cellData[index][8] + 1;
                                        if (bossState != 4) {
                                            GameData.actors.setState(layer, index, (byte) 4);
                                        }
                                    } else if (bossState == 0 || bossState == 4) {
                                        moveY = 0;
                                        moveX = 0;
                                        GameData.actors.setState(layer, index, (byte) 2);
                                    }
                                    // bossState is the state from the start of the call. The steps
                                    // are therefore written only from the call after the switch to
                                    // 4, and the call that switches from 4 to 2 writes zero steps.
                                    if (bossState == 4) {
                                        GameData.actors.setStepX(layer, index, (byte) moveX);
                                        GameData.actors.setStepY(layer, index, (byte) moveY);
                                    }
                                }
                            } else {
                                // walk back to tile (14, 18) and call in minions there
                                if (bossTileX < 14) {
                                    // Each axis moves 3 pixels per step toward tile 14 across or
                                    // tile 18 down and stops once that tile matches. The boss
                                    // counts as arrived only when both match.
                                    moveX = 3;
                                } else if (bossTileX > 14) {
                                    moveX = -3;
                                }
                                if (bossTileY < 18) {
                                    moveY = 3;
                                } else if (bossTileY > 18) {
                                    moveY = -3;
                                }
                                if (moveX == 0 && moveY == 0) {
                                    GameData.actors.getPosX(layer, index);
                                    GameData.actors.getPosY(layer, index);
                                    // Minions spawn only on the call that changes the state to 0
                                    // at the rally tile, and only when the cooldown is at 0. Each
                                    // arrival therefore spawns at most one group of four.
                                    if (bossState != 0) {
                                        GameData.actors.setState(layer, index, (byte) 0);
                                        if (spawnCooldown <= 0) {
                                            // The cooldown of 4 matches the four minions spawned
                                            // below. Every killCell call lowers it by one, and the
                                            // boss leaves its retreat only when it reaches 0.
                                            // The boss therefore stays at the rally tile
                                            // regenerating until four kills have happened.
                                            spawnCooldown = 4;
                                            // Each minion is added on layer 1 as type 76 at a
                                            // fixed pixel. The returned index is handed to
                                            // SpriteStore.setupMinion together with the same type
                                            // and position.
                                            SpriteStore.setupMinion(layer, GameData.actors.addActor(1,
                                                    189, 384, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) 0), 76, 189, 384, 50, 50);
                                            SpriteStore.setupMinion(layer, GameData.actors.addActor(1,
                                                    282, 384, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) 0), 76, 282, 384, 50, 50);
                                            SpriteStore.setupMinion(layer, GameData.actors.addActor(1,
                                                    182, 266, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) 0), 76, 182, 266, 50, 50);
                                            SpriteStore.setupMinion(layer, GameData.actors.addActor(1,
                                                    282, 266, (short) 76, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10, (short) 0), 76, 282, 266, 50, 50);
                                        }
                                    }
                                    // frameCounter / 2 % 3 is 0 on two of every six ticks (ticks 0,
                                    // 1, 6, 7 and so on). Each such tick restores 6 HP, clamped to
                                    // the maximum stored in slot 11.
                                    if (Game.frameCounter / 2 % 3 == 0) {
                                        this.cellData[index][5] += 6;
                                        if (this.cellData[index][5] > this.cellData[index][11]) {
                                            this.cellData[index][5] = this.cellData[index][11];
                                        }
                                    }
                                    if (spawnCooldown == 0) {
                                        bossRetreating = false;
                                    }
                                } else {
                                    // Away from the rally tile the boss walks in state 4, and its
                                    // steps are rewritten on every call.
                                    if (bossState != 4) {
                                        GameData.actors.setState(layer, index, (byte) 4);
                                    }
                                    GameData.actors.setStepX(layer, index, (byte) moveX);
                                    GameData.actors.setStepY(layer, index, (byte) moveY);
                                }
                            }
                        }
                    }
                } else if (cell == 103) {
                    // First setup for cell 103 uses base 20, so HP and max HP are 20 * 50 = 1000,
                    // and prevHp is seeded. bossRetreating, spawnCooldown and alertLevel are left
                    // as they are.
                    if (this.cellData[index][0] == 0) {
                        this.cellData[index][0] = 1;
                        this.cellData[index][6] = 20;
                        this.cellData[index][5] = this.cellData[index][6] * 50;
                        this.cellData[index][11] = prevHp = this.cellData[index][5];
                    }
                    int playerTileX = GameData.actors.getPosX(2, GameData.playerIndex) / 16;
                    int playerTileY = GameData.actors.getPosY(2, GameData.playerIndex) / 16;
                    int bossTileX = GameData.actors.getPosX(layer, index) / 16;
                    int bossTileY = GameData.actors.getPosY(layer, index) / 16;
                    byte bossState = GameData.actors.stateAt(layer, index);
                    int moveX = 0;
                    int moveY = 0;
                    // The steps are zeroed on every call, so the boss moves only on calls that set
                    // them again below.
                    GameData.actors.setStepX(layer, index, (byte) 0);
                    GameData.actors.setStepY(layer, index, (byte) 0);
                    if (GameData.actors.collides(1, index, (byte) 2, 2, GameData.playerIndex, (byte) 1)) {
                        spawnHitSparks(layer, index, GameData.actors.stateAt(2, GameData.playerIndex));
                        System.out.println(new StringBuffer().append("HP:").append(this.cellData[index][5]).toString());
                        if (this.cellData[index][5] > 0) {
                            this.cellData[index][5] -= PlayerState.attack;
                        }
                        // As with cell 94, the kill needs attribute 0 and then sets attribute 2.
                        // There is no map setup here.
                        if (this.cellData[index][5] <= 0 && GameData.actors.getAttribute(layer, index) == 0) {
                            int taskId = TaskManager.matchKill(GameData.actors.getSpriteCode(layer, index));
                            if (taskId >= 0) {
                                Game.scriptRunner.loadScript(TaskManager.getName(taskId));
                                Game.scriptRunner.runScript(TaskManager.getFinishName(taskId));
                                TaskManager.remove(taskId);
                                Game.pointsB += 10;
                            }
                            GameData.actors.setAttribute(layer, index, (byte) 2);
                        }
                        PlayerState.comboTimer = 15;
                        PlayerState.combo++;
                    } else {
                        // In state 3, each call on which getRecordIndex returns 6 adds a type-106
                        // entity on layer 4 at the boss's pixel.
                        if (bossState == 3) {
                            if (GameData.actors.getRecordIndex(layer, index) == 6) {
                                GameData.actors.addActor(4, GameData.actors.getPosX(layer, index),
                                        GameData.actors.getPosY(layer, index), (short) 106, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                            }
                        }
                        if (bossState != 1 && bossState != 2 && bossState != 3) {
                            // Slot 8 allows 50 chase calls, after which the boss switches to state
                            // 1. endAction resets slot 8 for states 1 to 3 so the cycle starts
                            // over.
                            if (this.cellData[index][8] < 50) {
                                this.cellData[index][8] = this.cellData[index][8] + 1;
                                // Chasing needs the player within tiles 4 to 18 across and 5 to 17
                                // down, and the column gap is closed first.
                                if (playerTileX >= 4 && playerTileX <= 18 && playerTileY >= 5 && playerTileY <= 17) {
                                    if (playerTileX < bossTileX) {
                                        moveX = -2;
                                    } else if (playerTileX > bossTileX) {
                                        moveX = 2;
                                    } else if (playerTileY < bossTileY + 2) {
                                        moveY = -2;
                                    } else if (playerTileY > bossTileY + 2) {
                                        moveY = 2;
                                    }
                                }
                                // A call with no move adds a second count to slot 8 while it is
                                // under 30. At 30 or more the boss picks state 3.
                                if (moveX == 0 && moveY == 0) {
                                    if (this.cellData[index][8] < 30) {
                                        this.cellData[index][8] = this.cellData[index][8] + 1;
                                        if (bossState != 0) {
                                            GameData.actors.setState(layer, index, (byte) 0);
                                        }
                                    } else {
                                        GameData.actors.setState(layer, index, (byte) 3);
                                    }
                                } else {
                                    if (bossState != 4) {
                                        GameData.actors.setState(layer, index, (byte) 4);
                                    }
                                    GameData.actors.setStepX(layer, index, (byte) moveX);
                                    GameData.actors.setStepY(layer, index, (byte) moveY);
                                }
                            } else {
                                // At 50 the boss enters state 1. When that state ends, three
                                // type-105 entities are added above the boss and slot 8 is reset.
                                GameData.actors.setState(layer, index, (byte) 1);
                            }
                        }
                    }
                }
            }
            // Cell 82 stays in state 0 while enemies remain. When none are left it switches to
            // state 1 and shows the message once, and the state check stops that from repeating.
            if (cell == 82) {
                if (Game.enemyCount > 0) {
                    if (state != 0) {
                        GameData.actors.setState(layer, index, (byte) 0);
                    }
                } else if (state != 1) {
                    ScriptRunner.resetScroll();
                    Game.scriptRunner.showScroll(Game.messageTable[39], 0);
                    GameData.actors.setState(layer, index, (byte) 1);
                }
            }
        }
        return true;
    }

    /**
     * Called when entity (layer, index) finishes its current state. For bosses this is where
     * attacks launch and counters reset. It returns false while the power special runs.
     */
    public final boolean endAction(int layer, int index) {
        // Party members hand the end of their state to onPartyActionEnd.
        if (layer == GameData.playerLayer) {
            Game.playerState.onPartyActionEnd(layer, index);
        } else if (layer == 1) {
            if (PlayerState.specialRunning) {
                return false;
            }
            if (GameData.actors.typeAt(layer, index) == 76 || GameData.actors.typeAt(layer, index) == 89) {
                // State 4 marks a 76 or 89 at 0 HP, so the end of that state completes the kill
                // with a charge gain. Outside scripts, the board logic then resumes and a move
                // step runs, even right after that kill.
                if (GameData.actors.stateAt(layer, index) == 4) {
                    killCell(layer, index, true);
                }
                if (!ScriptRunner.running) {
                    BoardUpdater.resume(layer, index);
                    SpriteMover.moveSprite(layer, index);
                }
            } else if (GameData.actors.typeAt(layer, index) == 94) {
                // For boss 94, the end of state 1 only resets the slot-8 counter.
                if (GameData.actors.stateAt(layer, index) == 1) {
                    this.cellData[index][8] = 0;
                } else if (GameData.actors.stateAt(layer, index) == 3) {
                    this.cellData[index][8] = 0;
                    int x = GameData.actors.getPosX(layer, index);
                    // The type-96 entity starts at the camera's top edge in the boss's column.
                    // updateActor then moves it by a y-step of 20 per call until it passes the
                    // bottom edge.
                    int y = TileMap.getCameraY();
                    GameData.actors.addActor(4, x, y, (short) 96, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                } else if (GameData.actors.stateAt(layer, index) == 2) {
                    int x = GameData.actors.getPosX(layer, index);
                    int y = GameData.actors.getPosY(layer, index);
                    // Five layer-4 type-94 entities are placed around the boss. Two sit 30 pixels
                    // to each side and 10 up, two sit 15 pixels to each side, and one sits 10
                    // below.
                    GameData.actors.addActor(4, x + 30, y - 10, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    GameData.actors.addActor(4, x - 30, y - 10, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    GameData.actors.addActor(4, x + 15, y, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    GameData.actors.addActor(4, x - 15, y, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    GameData.actors.addActor(4, x, y + 10, (short) 94, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    this.cellData[index][8] = 0;
                }
            } else if (GameData.actors.typeAt(layer, index) == 103) {
                // For boss 103, states 1 to 3 each reset slot 8 when they end. The end of state 1
                // also adds three type-105 entities at offsets (-50, -60), (0, -40) and (+50, -60)
                // from the boss.
                int x = GameData.actors.getPosX(layer, index);
                int y = GameData.actors.getPosY(layer, index);
                if (GameData.actors.stateAt(layer, index) == 1) {
                    this.cellData[index][8] = 0;
                    GameData.actors.addActor(4, x - 50, y - 60, (short) 105, (byte) 0, (byte) 0, (byte) 0,
                            (byte) 0, (byte) 0, (short) -1);
                    GameData.actors.addActor(4, x, y - 40, (short) 105, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
                    GameData.actors.addActor(4, x + 50, y - 60, (short) 105, (byte) 0, (byte) 0, (byte) 0,
                            (byte) 0, (byte) 0, (short) -1);
                } else if (GameData.actors.stateAt(layer, index) == 2) {
                    this.cellData[index][8] = 0;
                } else if (GameData.actors.stateAt(layer, index) == 3) {
                    this.cellData[index][8] = 0;
                }
            }
        } else if (layer == 4 && GameData.actors.typeAt(layer, index) == 106) {
            if (!GameData.actors.isSkipped(layer, index)) {
                GameData.actors.setSkipped(layer, index, true);
            }
        }
        return true;
    }

    /**
     * Draws the overlay for one entity. The popup text uses colour 0x510411 in scenes 26 to 29 and
     * 33 to 35 and white elsewhere, and the clip is first reset to the full screen.
     */
    public final void drawOverlay(Painter painter, int layer, int index) {
        int screenX = TileMap.toLocalX(GameData.actors.getPosX(layer, index));
        int screenY = TileMap.toLocalY(GameData.actors.getPosY(layer, index));
        if (GameData.scene.getSceneId() == 26 || GameData.scene.getSceneId() == 27 || GameData.scene.getSceneId() == 28 ||
                GameData.scene.getSceneId() == 29 || GameData.scene.getSceneId() == 33 ||
                GameData.scene.getSceneId() == 34 || GameData.scene.getSceneId() == 35) {
            painter.setColor(0x510411);
        } else {
            painter.setColor(0xffffff);
        }
        painter.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        if (layer == 1 && GameData.actors.typeAt(layer, index) == 76) {
            // The popup lasts while slot 10 is positive. The count is lowered before drawing, so
            // the text is drawn 9 down to 0 pixels below the entity and rises one pixel per draw.
            if (this.cellData[index][10] > 0) {
                cellData[index][10]--;
                int damage;
                // The damage is rolled once per popup and cached in the row, so every frame shows
                // the same number and the gold grows only once. killCell's row reset clears the
                // cache.
                if (this.cellData[index][FIELD_POPUP_DAMAGE] == 0) {
                    // The gold gain is randomRange(30, 50) times rewardCount + 1. For example, a
                    // roll of 40 with rewardCount 2 gives 120.
                    damage = Particles.randomRange(30, 50) * (Game.rewardCount + 1);
                    this.cellData[index][FIELD_POPUP_DAMAGE] = damage;
                    PlayerState.gold += damage;
                } else {
                    damage = this.cellData[index][FIELD_POPUP_DAMAGE];
                }
                // The line is built from messageTable[25], then the decimal digits of the damage
                // as character codes, then messageTable[26]. All three are copied into one short
                // array for drawTextLine.
                String damageText = new StringBuffer().append(damage).append("").toString();
                char[] digits = damageText.toCharArray();
                short[] text = new short[Game.messageTable[25].length + Game.messageTable[26].length + digits.length];
                for (int i5 = 0; i5 < Game.messageTable[25].length; i5++) {
                    text[i5] = Game.messageTable[25][i5];
                }
                for (int i5 = 0; i5 < digits.length; i5++) {
                    text[i5 + Game.messageTable[25].length] = (short) digits[i5];
                }
                for (int i5 = 0; i5 < Game.messageTable[26].length; i5++) {
                    text[i5 + Game.messageTable[25].length + digits.length] = Game.messageTable[26][i5];
                }
                TextRenderer.drawTextLine(painter, text, screenX, screenY + this.cellData[index][10], Graphics.TOP | Graphics.HCENTER);
            }
            painter.setColor(0);
            // The health bar sits 40 pixels above the entity, as a 20 by 3 outline with a red fill
            // up to 19 pixels wide inside it.
            painter.drawRect(screenX - 10, screenY - 40, 20, 3);
            int hp = this.cellData[index][5];
            // HP at or below 0 is drawn as 1. A max of 0 or less is raised to 1 and stored back,
            // so the division below always has a positive divisor.
            if (hp <= 0) {
                hp = 1;
            }
            if (this.cellData[index][11] <= 0) {
                this.cellData[index][11] = 1;
            }
            int maxHp = this.cellData[index][11];
            // Scaling is per mille: 125 of 250 HP gives 500, and 500 * 19 / 1000 fills 9 pixels.
            hp = hp * 1000 / maxHp;
            painter.setColorRgb(255, 0, 0);
            painter.fillRect(screenX - 9, screenY - 39, hp * 19 / 1000, 2);
        } else if ((layer == 1 && GameData.actors.typeAt(layer, index) == 94) ||
                (layer == 1 && GameData.actors.typeAt(layer, index) == 103)) {
            // Boss bars are hidden while a script runs. Otherwise they are drawn 40 pixels above
            // the bottom of the screen, 20 pixels in from each side.
            if (!ScriptRunner.running) {
                painter.setColor(0);
                painter.drawRect(20, GameData.screenHeight - 40, GameData.screenWidth - 40, 5);
                // The boss bar spans the screen width minus 40, using the same per-mille scaling
                // and the same floor of 1 on max HP.
                if (this.cellData[index][11] <= 0) {
                    this.cellData[index][11] = 1;
                }
                // For example, 5000 of 10000 HP gives 500. On a 240-pixel-wide screen the fill is
                // then 500 * 200 / 1000 = 100 pixels.
                int hp = this.cellData[index][5] * 1000 / this.cellData[index][11];
                painter.setColorRgb(255, 0, 0);
                painter.fillRect(21, GameData.screenHeight - 39, hp * (GameData.screenWidth - 40) / 1000, 4);
            }
        }
    }

    /**
     * Finishes a kill once per cell, updating counters, tasks, charge, prompts and achievements.
     * Passing false for addCharge skips the charge gain.
     */
    public static void killCell(int layer, int index, boolean addCharge) {
        for (int ii = 0; ii < TaskManager.getActiveCount(); ii++) {
            TaskManager.getSlotId(ii);
        }
        // The isSkipped guard makes repeat calls for the same cell do nothing, so counters, tasks
        // and rewards are applied once per kill.
        if (!GameData.actors.isSkipped(layer, index)) {
            Game.pointsA++;
            GameData.actors.setSkipped(layer, index, true);
            // enemyCount drops with each kill. Cell 82 in updateActor watches it and shows its
            // message once none remain.
            Game.enemyCount--;
            PlayerState.stageKills++;
            // Any first-time kill counts against the boss's minion cooldown, not only minion
            // kills.
            if (spawnCooldown > 0) {
                spawnCooldown--;
            }
            // The row is cleared so the next occupant of this index starts uninitialised.
            for (int ii = 0; ii < cellData[index].length; ii++) {
                cellData[index][ii] = 0;
            }

            // The entity on layer 5 at index markerIndex is the one moved to follow this cell in
            // updateActor, so it dies with it.
            if (GameData.actors.getAttribute(layer, index) > 0) {
                GameData.actors.setSkipped(5, markerIndex, true);
            }

            // A task that matches the sprite code runs its finish script and is removed. Unlike
            // the boss kill paths, this path adds no pointsB.
            int taskId = TaskManager.matchKill(GameData.actors.getSpriteCode(layer, index));
            if (taskId >= 0) {
                Game.scriptRunner.loadScript(TaskManager.getName(taskId));
                Game.scriptRunner.runScript(TaskManager.getFinishName(taskId));
                TaskManager.remove(taskId);
            }
            // Charge rises by 3 only while it is under 30, so it can end as high as 32: 29 becomes
            // 32, while 30 stays 30.
            if (PlayerState.power < 30 && addCharge) {
                PlayerState.power += 3;
            }

            // The test prompt appears once, the first time charge reaches 30 while Game.task4Done
            // is 0. Otherwise the hint appears once. After both have been shown, nothing appears.
            if (PlayerState.testShown == 0 && PlayerState.power >= 30 && Game.task4Done == 0) {
                PlayerState.testShown++;
                Game.scriptRunner.loadScript("bisha");
                Game.scriptRunner.runScript("test");
            } else if (PlayerState.hintShown == 0) {
                PlayerState.hintShown = 1;
                Game.scriptRunner.loadScript("bisha");
                Game.scriptRunner.runScript("tishi");
            }
            // Lifetime kills give rewards at 50, 150 and 500 through Game.applyGoods with 6, 7 and
            // 8. The return after 50 only ends the method early.
            Game.killCount++;
            if (Game.killCount == 50) {
                Game.applyGoods(6);
                return;
            }
            if (Game.killCount == 150) {
                Game.applyGoods(7);
            } else {
                if (Game.killCount == 500) {
                    Game.applyGoods(8);
                }
            }
        }
    }

    /**
     * Spawns entities 79 or 78 just above the cell and entity 77 on it, plus particles.
     * attackState is the player's state and selects the 78 variant.
     */
    public static void spawnHitSparks(int layer, int index, int attackState) {
        int pixelX = GameData.actors.getPosX(layer, index);
        int pixelY = GameData.actors.getPosY(layer, index);
        // The roll picks the effect and is also passed to the particle spawn. A roll above 5 adds
        // a type-79 entity. Otherwise attackState picks type 78 with 0 or 2 in the second byte,
        // and any other state adds both.
        int roll = Particles.randomRange(1, 10);
        if (roll > 5) {
            // The map shake starts only when effectStage is not 0. Setting the stage and timer to
            // 0 keeps it from starting again until effectStage becomes non-zero.
            if (Game.effectStage != 0) {
                Game.effectTimer = 0;
                Game.effectStage = 0;
                GameData.map.startShake((byte) 1, (byte) 5, (byte) 5, (short) 10);
            }
            GameData.actors.addActorAt(4, sparkSlot, pixelX, pixelY - 10, (short) 79, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
            sparkSlot++;
        } else if (attackState == 2) {
            GameData.actors.addActorAt(4, sparkSlot, pixelX, pixelY - 10, (short) 78, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
            sparkSlot++;
        } else if (attackState == 3) {
            GameData.actors.addActorAt(4, sparkSlot, pixelX, pixelY - 10, (short) 78, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (short) -1);
            sparkSlot++;
        } else {
            GameData.actors.addActorAt(4, sparkSlot, pixelX, pixelY - 10, (short) 78, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
            GameData.actors.addActorAt(4, sparkSlot + 1, pixelX, pixelY - 10, (short) 78, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (short) -1);
            sparkSlot += 2;
        }
        if (sparkSlot > 50) {
            sparkSlot = 0;
        }
        // The type-77 entity is added with addActor rather than into a fixed slot. The particles
        // are placed at the cell's screen position, taken from TileMap.toLocalX and toLocalY.
        GameData.actors.addActor(4, pixelX, pixelY, (short) 77, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) -1);
        Particles.spawnParticles(roll, Particles.randomRange(2, 4), TileMap.toLocalX(pixelX), TileMap.toLocalY(pixelY));
    }
}
