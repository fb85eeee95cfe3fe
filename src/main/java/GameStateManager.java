/*
 * Runs the top-level screen state machine kept in the static byte state. State 3 forwards input,
 * ticks, mission checks and drawing to Game, 2 forwards keys and drawing to MenuScreen, 0 shows a
 * pause text until a key press, and 1 is a staged transition. setState records the current and
 * target states and enters 1; update then stops music, releases the old screen, builds the target
 * one and fills a progress counter before switching. suspend saves the current state and pauses,
 * resumeFromHide lifts the suspension, and the next key press restores the saved state.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import app.game.io.Painter;
import app.game.io.SpriteSheet;
import app.game.io.TextRenderer;
import app.game.world.GameData;

public final class GameStateManager {

	private UiHelper loader;

	public GameCanvas canvas;

	private MenuScreen subScreen;

	private Game gameScreen;

	/**
	 * Shared state code, 0 until init queues the menu, so the first transition has prevState 0 and
	 * releases nothing.
	 */
	private static byte state;

        CellLogic cellLogic;

        boolean choice = false; //标志画面声音提示的回答：选“是”为 true

	/**
	 * State active when setState was last called; update phase 1 uses it to decide which screen to
	 * release.
	 */
	private byte prevState = 0;

	/**
	 * State entered once the transition in state 1 finishes.
	 */
	private byte targetState = 0;

	/**
	 * Transition step, 0 to 4, advanced by update while state is 1.
	 */
	private byte stepPhase = (byte) 0;

	/**
	 * Transition counter, 0 to 100; it also sets the loading bar width.
	 */
	private byte progress = (byte) 0;

	/**
	 * Set once the first transition completes; until then state 1 draws nothing.
	 */
	private boolean finished = false;

	/**
	 * State saved by suspend and restored by the first key press after resumeFromHide.
	 */
	private byte savedState = 0;

	/**
	 * True from suspend until resumeFromHide; while set, key presses do not leave the pause
	 * screen.
	 */
	private boolean suspended = false;

	private int stopCount = 0;

	/**
	 * Whether music should restart when a transition's progress passes 100; set when phase 0 stops
	 * music.
	 */
	private boolean playPending = true;

        //底部按钮的标签
	public static String[] buttonLabels = {"确认", "返回", "是", "否", "跳过", "退出","变更"};

	private byte tickCounter = 0;
       
	public GameStateManager() {
	}

	/**
	 * 初始化游戏主状态机
	 */
	protected final void init(GameCanvas canvas) {
		
		try {
			this.canvas = canvas;		

			// The base path and palettes are set before any image is loaded from the sprite names
			// below.
			SpriteSheet.setBasePath("/da/");
			SpriteSheet.loadPalettes("pt.plte");
			
			GameData.load();
                        
                        GameData.screenChanged = true;

			cellLogic = (new CellLogic());
                          GameData.actors.setHooks(cellLogic);
		
			loader = new UiHelper();
                        loader.stateManager = this;
			// One slot per sprite name; a file that fails to load leaves its slot null and loading
			// continues with the next.
			UiHelper.sprites = new SpriteSheet[loader.spriteNames.length];
			for (int index = 0; index < loader.spriteNames.length; index++) {
				try {
					UiHelper.sprites[index] = SpriteSheet.loadImage((new StringBuffer()).append(loader.spriteNames[index]).append(".dat").toString());
				} catch (final IOException ex) {
					System.out.println("图片错误跳过");
				}

			}
			

			// Only queues the menu: MenuScreen is created later, in update phase 2 of the
			// transition.
			setState((byte) 2);

			Game.messageTable = TextRenderer.loadText("/wenzi.str");

			final int[] colors = {0xffffff};
			TextRenderer.setColors(colors, 14, 14);
                        
			AboutScreen.init();
			
		} catch (final Exception ex) {
			// Any failure in init only prints its trace, leaving whatever was set up before it in
			// place.
			ex.printStackTrace();
		}

	}

	/**
	 * 释放游戏主状态机
	 */
	protected final void release() {

		// Drops the sprite table, releases the menu and stops the game before unloading shared
		// data and palettes.
		if (loader != null) {
			UiHelper.sprites = null;
			loader = null;
		}

		if (subScreen != null) {
			subScreen.release();
			subScreen = null;
		}

		if (gameScreen != null) {
			gameScreen.stopGame();
			gameScreen = null;
		}

		GameData.unload();
		SpriteSheet.clearPalettes();
	}

	/**
	 * 处理按键事件
	 */
	protected final void handleKey(int keyCode) {

		if (state == 3) {
			gameScreen.handleKeyPressed(keyCode);
		} else if (state == 2) {
			subScreen.handleKey(keyCode);
		} else if (state == 0 || state == 1) {
                        final UiHelper helper = loader;
			if (state == 0) {
                          final GameStateManager manager = helper.stateManager;
				// A key press leaves the pause screen only once resumeFromHide has cleared
				// suspended; music resumes only when musicLevel is above 0. Key presses in state 1
				// are ignored.
				if (!manager.suspended && state == 0) {
					state = manager.savedState;
                                        if(MenuScreen.musicLevel>0){
				          MenuScreen.resumeMusic();
                                        }
				}
			}
		}
	}

	/**
	 * 处理按键释放
	 */
	protected final void handleKeyRelease(int keyCode) {

		if (state == 3) {
			gameScreen.handleKeyReleased(keyCode);
		} else if (state == 0 || state == 1) {
                        // Paused or switching screens: releases are ignored.
		}

	}

	/**
	 * 处理按键持续
	 */
	protected final void handleKeyHold(int keyCode) {

		if (state == 3) {
                  // Held keys reach the game only while ScriptRunner.fadeStep is 0 or below.
                  if(ScriptRunner.fadeStep<=0)
                          gameScreen.handleKeyHeld(keyCode);
		} else if (state == 0 || state == 1) {
                        // Paused or switching screens: held keys are ignored.
		}
	}

	/**
	 * 更新游戏逻辑
	 */
	protected final void update() {
            
		if (state == 3) {
			gameScreen.tick();
		} else if (state == 0) {
                   // Paused: nothing to update.
		} else if (state == 1) {
			// Each update in state 1 runs one phase, then adds 1 to progress, capped at 100.
			// Traced from setState: phases 0, 1 and 2 take one tick each (progress 1, 2, 3), phase
			// 3 takes nine ticks of +10 and +1 (3, 14, 25 up to 91, then 101, which moves to phase
			// 4 and is capped to 100), and phase 4 switches state on the thirteenth tick.
			if (stepPhase == 0) {
				stepPhase = 1;
				try {
                                  if(MenuScreen.musicLevel>0){
					// Marks that music must be restarted once progress passes 100.
					playPending = true;
				        MenuScreen.stopMusic();
                                        ++stopCount;
                                        System.out.println("stop==="+stopCount);
                                  }
                                } catch (Exception e) {
                                  e.printStackTrace();
                                }
                       		
			} else if (stepPhase == 1) {
				// A menu being left is released; a game going to the menu is stopped and dropped,
				// while a game reloading itself only frees its resources and keeps the Game object
				// for phase 2.
				if (prevState == 2) {
                                  if (subScreen != null) {
                                    subScreen.release();
				    subScreen = null;
				  }
					
				} else if (prevState == 3) {
                                  if (targetState == 2) {
                                        if (gameScreen != null) {
                                          Game.releaseResources();
                                          gameScreen.stopGame();
                                          gameScreen = null;
                                        }
                                  } else if (targetState == 3) {
                                        if (gameScreen != null) {
                                          Game.releaseResources();
                                        }
                                  }
                                }
				// Runs between release and creation so the old screen's memory can be reclaimed
				// before the next one loads.
				System.gc();
				stepPhase = 2;
			} else if (stepPhase == 2) {
				if (targetState == 2) {
					subScreen = new MenuScreen();
					subScreen.init(this);
				} else if (targetState == 3) {
				  // A reload reuses the existing Game; only an entry from the menu creates and
				  // starts one. Either way loadLevel runs.
				  if (gameScreen == null) {
					gameScreen = new Game();
					gameScreen.startGame(this);
				  }
				  gameScreen.loadLevel();
                                }
				System.gc();
				stepPhase = 3;
			} else if (stepPhase == 3) {
				progress = (byte) (progress + 10);
				if (progress >= 100) {
					stepPhase = (byte) 4;
				}
			} else if (progress >= 100 && stepPhase == (byte) 4) {
				// Setting finished here lets state 1 draw the loading panel in every later
				// transition.
				state = targetState;
				if (!finished) {
                                      finished = true;
                                }
			}
			progress = (byte) (progress + 1);
			// The cap is first reached on the tick phase 3 ends, so music resumes then, once,
			// while playPending is still set.
			if (progress > 100) {
				progress = 100;
				if(MenuScreen.musicLevel>0){
                                  System.out.println("play==="+stopCount);
					if (playPending) {
                                          MenuScreen.resumeMusic();
                                          System.out.println("");
                                          playPending = false;
                                        }
				}
			}
		}

	}

	/**
	 * 结束一帧的处理
	 */
	public final void endFrame() {

		if (state == 3) {
			gameScreen.checkMission();
		} else if (state == 0 || state == 1) {
                        // Paused or switching screens: nothing to check.
		}

	}

	/**
	 * 渲染游戏画面
	 */
	protected final void render(Painter g) {
		if (state == 3) {
			gameScreen.render(g);
		} else if (state == 2) {
			subScreen.draw(g);
			drawTransition(g);
		} else if (state == 0) {
			g.fillBackground(0, 0, 0);
			g.setColor(16777215);
			g.drawString("暂停", GameData.halfScreenWidth, 10, Graphics.TOP | Graphics.HCENTER);
			g.drawString("按任意键恢复", GameData.halfScreenWidth, 35, Graphics.TOP | Graphics.HCENTER);

		} else if (state == 1) {
			// Nothing is drawn for state 1 before the first transition has completed.
			if (finished) {
                                final UiHelper helper = loader;
				byte progressValue = progress;
				// With MenuScreen.firstLoad set, the loading view is a plain white screen.
				if (MenuScreen.firstLoad) {
					g.setColor(16777215);
					g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
				} else {
					if (helper.loadingFrames == 0) {
						Game.textDrawer.reset();
					}
					// The dialog box is reset only on the first loading frame, while loadingFrames
					// is still 0.
					helper.loadingFrames++;
					g.fillBackground(0, 0, 0);
					Particles.drawPanel(g, 8199194, 0, 0, GameData.screenWidth, GameData.screenHeight, UiHelper.sprites[6], UiHelper.sprites[5]);

					// Six bar frame tiles 20 px apart, from halfScreenWidth - 60 to + 40; both
					// ends use sprites[3], the left one mirrored, and the four middle ones use
					// sprites[4].
					for (int index = 0; index < 6; index++) {
						if (index == 0) {
							g.drawTileAt(UiHelper.sprites[3], GameData.halfScreenWidth + (index * 20) - 60, GameData.screenHeight - 50, 0, Sprite.TRANS_MIRROR);
                                                } else if (index == 5) {
							g.drawAt(UiHelper.sprites[3], GameData.halfScreenWidth + (index * 20) - 60, GameData.screenHeight - 50, 0);
                                                } else {
							g.drawAt(UiHelper.sprites[4], GameData.halfScreenWidth + (index * 20) - 60, GameData.screenHeight - 50, 0);
                                                }
					}
					g.setColor(16755200);
					// The bar starts 2 px left of a centred 100 px track and grows with progress:
					// on a 240 px screen x is 68 and the width goes from 3 to 103.
					g.fillRect((GameData.screenWidth - 100) / 2 - 2, GameData.screenHeight - 45, progressValue + 3, 3);

					for (int index = 0; index < 3; index++) {
						// loadingFrames % 5 lifts one of the three icons by 2 px in turn; for 3 and 4
						// none is lifted.
						if (helper.loadingFrames % 5 == index) {
							helper.iconLift = -2;
						} else {
							helper.iconLift = 0;
                                                }
						// The three icons sit at halfScreenWidth - 20, + 0 and + 20, centred on
						// screenHeight - 60 plus the lift.
						g.drawAt(UiHelper.sprites[index], GameData.halfScreenWidth + (index * 20) - 20, (GameData.screenHeight - 60) + helper.iconLift, Graphics.HCENTER | Graphics.VCENTER);
					}

					// Each loading frame hands drawText a message index from
					// Particles.randomRange(1, 11), then drawBlock paints it in white at (20, 45).
					Game.textDrawer.drawText(Game.messageTable[Particles.randomRange(1, 11)], GameData.screenWidth - 30, 260, false, 0);
                                        g.setColor(0xffffff);
                                        Game.textDrawer.drawBlock(g, 20,45);
                                }
			}

		} else if (state == 4) {
			drawTransition(g);
		}
	}

	/**
	 * 从菜单进入游戏
	 */
	public final void startGame() {
		// Entering the game is accepted only from the menu.
		if (state == 2) {
			setState((byte) 3);
		}

	}

	/**
	 * 播放结束回调
	 */
	public final void returnToMenu() {

		// Menu music is requested before the transition's first update; phase 0 then stops it when
		// musicLevel is above 0, and it restarts once progress passes 100.
		if (state == 3) {
			setState((byte) 2);
			MenuScreen.playMusic("/1.mid");
		}

	}

	/**
	 * 游戏暂停回调
	 */
	public final void reloadGame() {

		// Re-entering state 3 runs the transition with prevState and targetState both 3, so the
		// level reloads into the existing Game.
		if (state == 3) {
			setState((byte) 3);
		}

	}

	/**
	 * 停止画布渲染
	 */
	public final void stopCanvas() {
          canvas.running = false;
	}

	/**
	 * 设置游戏状态
	 */
	public final void setState(byte target) {
                // Progress and phase restart at 0, so a call during a running transition starts it
                // over with prevState 1, for which phase 1 releases nothing.
                prevState = state;
                this.targetState = target;
                stepPhase = 0;
                progress = 0;
                state = 1;
	}

	/**
	 * 挂起游戏
	 */
	protected final void suspend() {
    // Suspending while already paused does nothing. Otherwise music stops, the cursor tile is
    // cleared in game, and the pause screen is entered unless Game.state is 8 or 9 or
    // PlayerState.resultStage is 5.
    switch (state) {
      case 0:
        return;
      case 1:
      case 2:
      case 3:
      	try {
          MenuScreen.stopMusic();
        }catch(Exception ex) {
          ex.printStackTrace();
        }
        if (state == 3) {
          GameData.actors.setState(GameData.playerLayer, GameData.playerIndex, (byte) 0);
        }
        suspended = true;
        if (Game.state == 8 || Game.state == 9 || PlayerState.resultStage == 5) {
          return;
        } else {
          // State 1, 2 or 3 is saved; while paused update does nothing, so an interrupted
          // transition resumes where it stopped.
          savedState = state;
          state = 0;
          break;
                }
      default:
        break;
                }
	}

	/**
	 * 从隐藏恢复
	 */
        protected final void resumeFromHide() {
          // Clearing suspended lets the next key press leave the pause screen.
          if (suspended) {
            suspended = false;
          }
          // The store (Game.state 8, no offer page open) is never paused, so its music restarts here.
          if (state == 3 && Game.state == 8 && Game.dialogActive == 0) {
            MenuScreen.resumeMusic();
          }
        }

	public final void drawSoftKeys(Painter g, byte confirmLabel, byte backLabel, int x, int y, int width, int height) {
            
                      // The clip covers width by height from the origin; a label byte of -1 draws
                      // no key.
                      g.setClip(0, 0, width, height);
                      if (confirmLabel != -1) {
                        drawSoftKey(g, confirmLabel, true, 0, 0, width, height);
                      }
                      if (backLabel != -1) {
                        drawSoftKey(g, backLabel, false, 0, 0, width, height);
                      }
                    }
	private static boolean confirmOnLeft = true;
	private void drawSoftKey(Painter g, byte label, boolean isConfirm, int x, int y, int w, int h) {
          // When confirmOnLeft is false, the confirm and back labels swap sides.
          if (confirmOnLeft) {
            if (isConfirm) {
              UiHelper.drawLeftLabel(g, label);
            } else {
              UiHelper.drawRightLabel(g, label);
            }
          } else {
            if (isConfirm) {
              UiHelper.drawRightLabel(g, label);
            } else {
              UiHelper.drawLeftLabel(g, label);
            }
          }
        }


	private byte menuPhase = -1;

	 private void drawTransition(Painter g) {
        // menuPhase starts at -1, for which nothing is drawn. Phase 1 fills black, logs the
        // warning line and moves to 2; phase 2 keeps filling black on each call; phase 0 logs a
        // separator and returns to -1.
        switch (menuPhase) {
            case 0: {
                menuPhase = -1;
                UiHelper.printSeparator();
                break;
            }
            case 1: {
                g.fillWithColor(0);
                menuPhase = 2;
                UiHelper.printWarningLine();
                break;
            }
            case 2: {
                g.fillWithColor(0);
                break;
            }
        }
    }
         
   private int counter = 0;

    private byte fadeStep = 0; 

    private byte idleFlag = 0;
}
