/*
 * Drives the screen flow: a static state byte picks which collaborator receives key, tick, pointer
 * and paint calls. The stage handler serves the idle, transition and loading states, a GameScreen
 * serves the game state and a GameScreen3 serves the menu state. setState never switches directly.
 * It enters the transition state, and stepTransition then, one tick at a time, stops music,
 * releases the old state's object, builds the new one and fills progress before switching.
 * suspendGame and restoreGame park the flow in idle around interruptions, and a separate overlay
 * machine (subState) draws square or stripe wipes over the game screen.
 */
import app.combat.graphics.GraphicsCanvas;
import app.combat.graphics.Sprite;
import app.combat.graphics.SpriteDrawer;
import app.combat.movement.Game;

/** Central game loop, state machine, and transition controller (class GameScreen2). */
public class GameScreen2{

	/**
	 * Serves the idle, transition and loading states and paints the wipe callbacks and layers. It
	 * is created in init and dropped in release.
	 */
	private LevelSelectScreen stageHandler;
	public GameCanvas host;               
	public GameScreen musicPlayer;
	public GameScreen3 menuScreen;   
	/**
	 * Static, so it is shared by every instance. It is written only by setState, stepTransition,
	 * beginLoading, endLoading, suspendGame and resumeIfIdle.
	 */
	private static byte state;
	static final byte STATE_IDLE = 0;
	static final byte STATE_TRANSITION = 1;
	static final byte STATE_GAME = 2;
	static final byte STATE_MENU = 3;
	static final byte STATE_LOADING = 4;
	UnitController renderer;
	boolean initialized = false;
	private byte previousState = STATE_IDLE;
	/**
	 * Target of the running transition. stepTransition enters it in phase 2 and copies it into
	 * state in phase 4, and hideMenu reads it to decide whether the menu is disposed or kept.
	 */
	private byte pendingState = STATE_IDLE;
	private byte phase = 0;
	/**
	 * Bar fill passed to paintLevelSelect with maxProgress. stepTransition clamps it to 100 and
	 * its highest intermediate value is 101, so it stays inside the byte range.
	 */
	private byte progress = 0;
	private final byte maxProgress = 100;
	/**
	 * Set when a transition first completes and never cleared here, so the bar is not painted
	 * during the first transition, the one that init starts.
	 */
	private boolean finished = false;
	/**
	 * State to return to after suspendGame parked the flow in idle. resumeIfIdle restores it
	 * without a transition, so a suspended transition resumes at the phase it had reached.
	 */
	private byte savedState = STATE_IDLE;
	/**
	 * Written only by beginLoading, always as the menu state, and read back by endLoading.
	 */
	private byte resumeState = STATE_IDLE;
	private boolean paused = false;
	
	
	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = 1 ;
	public static final byte MODE_2 = 2 ;
	public static final byte MODE_3 = 3 ;
	public static final byte MODE_4 = 4 ;
	public static final byte MODE_5 = 5 ;
	public static final byte MODE_6 = 6 ;
	public static final byte MODE_NONE = -1 ;
	/**
	 * Seven soft-key captions: confirm, back, yes, no, skip, exit, change.
	 */
	public static String[] labels =
				new String[]{ "确认", "返回", "是", "否","跳过" ,"退出" ,"变更"};
	public static boolean useAlternateDraw = true;

    public static final byte SUB_0 = 0;
    public static final byte SUB_1 = 1;
    public static final byte SUB_2 = 2;
    /**
     * These private final bytes have constant initializers, so they are constant expressions and
     * can serve as case labels in the overlay switches below. Kind 0 ends at once, kind 1 draws
     * squares and kind 2 draws stripes.
     */
    private final byte startState = 0;
    private final byte stepA = 1;
    private final byte stepB = 2;
    private final byte noneValue = -1;
    private byte transition= 0;
	/**
	 * -1 means no overlay. SUB_0 runs a wipe that ends at -1, SUB_1 runs one that ends at SUB_2,
	 * and SUB_2 only sets the color on each frame.
	 */
	private byte subState= -1;
    /**
     * Second argument of the start methods. It is used only as the color passed to setColor.
     */
    private int frameCount= 0;
    private byte stepWidth= 0;
    /**
     * Current square side or stripe extent, changed by one wipe step per rendered frame.
     */
    private byte stepHeight= 0;
	
	
	//---------------------------------------------------------------

    protected void init(GameCanvas canvas)  {
        // Any exception is printed and swallowed, so a failure part-way leaves the later fields,
        // such as renderer or stageHandler, null.
        try {
            host = canvas;
            Sprite.setBasePath("/da/");  
            Sprite.loadPalette("pt.plte");  

            Game.init();
            Game.started = true;

            renderer = new UnitController();
            Game.Grid.setController(renderer);
            
            stageHandler = new LevelSelectScreen();
            stageHandler.loadImages(this);
            
    
            // Does not open the game screen yet. state becomes the transition state with the game
            // state pending, and the following updateFrame ticks create the GameScreen.
            this.setState(STATE_GAME);
            
            GameScreen3.textData = SpriteDrawer.loadText("/wenzi.str");
            SpriteDrawer.setPalette(new int[]{0xFFFFFF},14,14);
            GameMenuScreen.init(host.midlet, host.midlet.display,host);
        } catch(Exception e){e.printStackTrace();}
    }
    
    //---------------------------------------------------------------
    
    protected void release() {
    	// Each collaborator is released only when present and then nulled, so a second release
    	// call skips them. Game.shutdown and Sprite.clearCache run on every call.
    	if(stageHandler != null) {
    		 stageHandler.releaseImages();
    		 stageHandler = null;
    	}
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        if (menuScreen != null) {
            menuScreen.dispose();
            menuScreen = null;
        }
        Game.shutdown();
        Sprite.clearCache();
	}
    
   // -------------------------------------------------------------
    
    protected void handleKeyPress(int var1) {
        // The idle and transition states share stageHandler, which receives the state so it can
        // tell them apart. Keys in the loading state go to onStateSwitch instead.
        if(state == STATE_MENU) {
            menuScreen.onKeyPressed(var1);
        } else if(state == STATE_GAME) {
            musicPlayer.handleKey(var1);
        } else if(state == STATE_IDLE || state == STATE_TRANSITION) {
            stageHandler.onKeyAction(var1,state);
        } else if(state == STATE_LOADING) {
            stageHandler.onStateSwitch(var1);
        }
    }
	
	/**
	 * Only the menu state and the stage handler states react to repeats and releases. The game and
	 * loading states ignore them.
	 */
	protected void handleKeyRepeat(int var1) {
        if(state == STATE_MENU) {
            menuScreen.onKeyRepeated(var1);
        } else if(state == STATE_IDLE || state == STATE_TRANSITION) {
            stageHandler.onKeyRepeated(var1,state);
        }
    }
	
	protected void handleKeyRelease(int var1) {
        if(state == STATE_MENU) {
            menuScreen.onHoldKey(var1);
        } else if(state == STATE_IDLE || state == STATE_TRANSITION) {
            stageHandler.onKeyPressed(var1,state);
        }
    }
	
	//---------------------------------------------------------------
   
	protected void updateFrame() {
        // Only the transition state advances stepTransition, one phase per call. The game and
        // loading states get no tick here.
        if(this.state == STATE_MENU) {
            this.menuScreen.onResume();
        } else if(this.state == STATE_IDLE) {
        	this.stageHandler.onTick(state);
        } else if(this.state == STATE_TRANSITION) {
        	this.stageHandler.onTick(state);
        	this.stepTransition();
        }
    }

	protected void handlePointerRelease() {
        if(this.state == STATE_MENU) {
            this.menuScreen.onUpdate();
        } else if(this.state == STATE_IDLE || this.state == STATE_TRANSITION) {
        	this.stageHandler.setTextColor(this.state);
        }
    }
	
	//---------------------------------------------------------------
	   //渲染
	protected void render(GraphicsCanvas canvas) {
        // In the game state the overlay wipe is drawn over the game screen, because runTransition
        // runs after musicPlayer.render.
        if(this.state == STATE_MENU) {
            this.menuScreen.render(canvas);
        } else if(state == STATE_GAME) {
        	this.musicPlayer.render(canvas);
            this.runTransition(canvas);
        } else if(this.state == STATE_IDLE) {
            this.stageHandler.paintPaused(canvas);
        } else if(state == STATE_TRANSITION) {
        	if(this.finished) {
        		this.stageHandler.paintLevelSelect(canvas, this.progress, this.maxProgress);
        	}
        	
        } else if(state == STATE_LOADING) {
        	this.stageHandler.paintOverlay(canvas);
        }
    }
	
	//---------------------------------------------------------------
   //暂停

	public void pauseGame() {
        // Runs a full transition: the GameScreen is released in phase 1, and the menu is built or
        // resumed in phase 2.
        if(state == STATE_GAME) {
            setState(STATE_MENU);
        }
    }
	
	public void resumeFromMusicEnd() {
        if(this.state == STATE_MENU)  {
            this.setState(STATE_GAME);
            // The transition started above stops music in its first phase and calls restartMusic
            // when it completes.
            GameScreen.playMusic("/1.mid");
        }
    }
	
	public void stopMenu() {
        if(state == STATE_MENU) {
            // A menu-to-menu transition: hideMenu keeps the existing menu and reloads its assets,
            // then showMenu calls onPause on that same menu.
            this.setState(STATE_MENU);
        }
    }
	
	public void beginLoading()  {
        // Switches at once, with no transition and no exit or enter step. endLoading always
        // returns to the menu state, whatever state was left.
        this.resumeState = STATE_MENU;
        this.state = STATE_LOADING;
        try {
            GameScreen.stopMusic();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	 public void endLoading() {
        // Acts only in the loading state, so extra calls are ignored.
        if(this.state == STATE_LOADING) {
        	this.state = this.resumeState;
        }
    }
	 public void clearCaseFlag() {
		 GameCanvas.ready = false;
	 }
	  public void resumeIfIdle() {
	        // restoreGame must clear paused first. The saved state is restored directly, so the
	        // objects belonging to that state are reused as they were.
	        if(!this.paused && this.state == STATE_IDLE) {
	            this.state = this.savedState;
	            GameScreen.restartMusic();
	        }
	    }
	
	//--------------------------------------------------------------

	
	//状态设置

	
	public void setState(byte newState) {
        // previousState takes the current state, including the transition state when this is
        // called mid-transition. exitState ignores that value, so nothing is released in that
        // case.
        this.previousState = state;
        this.pendingState = newState;
        this.phase = 0;
        this.progress = 0;
        state = STATE_TRANSITION;
    }
	
	private void enterState(byte var1) {
        if(var1 == STATE_GAME) {
            // Each entry into the game state builds a fresh GameScreen, while the menu object is
            // reused if it already exists.
            musicPlayer = new GameScreen();
            musicPlayer.init(this);
        } else if(var1 == STATE_MENU) {
            this.showMenu();
        }

    }
	
	private void exitState(byte var1) {
        if(var1 == STATE_GAME) {
            if(musicPlayer != null) {
                musicPlayer.release();
                musicPlayer = null;
            }
        } else if(var1 == STATE_MENU) {
            this.hideMenu();
        }

    }
	
	public void advanceProgress(int var1) {
        // Progress moves only while the sum stays below 90. From 85, a step of 4 gives 89 and
        // triggers a redraw, while a step of 5 would reach 90 and is dropped. The stretch up to
        // 100 is left to stepTransition.
        if(progress + var1 < 90) {
        	progress = (byte)(progress + var1);
            this.requestRedraw();
        }

    }
	
	private void requestRedraw() {
        this.host.repaintNow();
    }
	
	//----------------------------------------------------------------------

    // Phases: stop music, leave the old state, enter the new one, fill the progress bar, then switch.
    private void stepTransition() {
        if(this.phase == 0) {
        	this.phase = 1;
            try {
            	GameScreen.stopMusic();
            	System.out.println("111111111112222222222233333333333333");
            } catch (Exception var2) {
            	var2.printStackTrace();
            }
        } else if(this.phase == 1) {
            // Releasing the old state and building the new one happen on separate ticks, and
            // System.gc is requested after each.
            this.exitState(previousState);
            System.gc();
            this.phase = 2;
        } else if(this.phase == 2) {
            this.enterState(pendingState);
            System.gc();
            this.phase = 3;
        } else if(this.phase == 3) {
            // Trace from setState: ticks 1 to 3 run phases 0 to 2, and the trailing increment
            // leaves progress at 3. Each phase-3 tick then adds 11, giving 14, 25 and so on up to
            // 91. At 91, adding 10 reaches 101, which sets phase 4 and is clamped to 100, and tick
            // 13 switches state.
            progress = (byte)(progress + 10);
            if(progress >= 100) {
            	this.phase = 4;
            }
        } else if(progress >= 100 && this.phase == 4) {
            // After this, state is no longer the transition state, so updateFrame stops calling
            // this method.
            state = pendingState;
            if(!this.finished) {
            	this.finished = true;
            }

        	GameScreen.restartMusic();
        }
        // Runs after every phase, which is why progress is 3 before phase 3 and why each phase-3
        // tick adds 11. The clamp holds it at 100.
        progress = (byte)(progress + 1);
        if(progress > 100) {
        	progress = 100;
        }

    }
	
	private void showMenu() {
        if(menuScreen == null) {
            menuScreen = new GameScreen3();
            menuScreen.init(this);
        }

        menuScreen.onPause();
    }
	
	private void hideMenu() {
        // Leaving the menu for the game disposes of the menu, while a menu-to-menu transition only
        // reloads its assets.
        if(this.pendingState == STATE_GAME) {
            if(menuScreen != null) {
                menuScreen.reloadAssets();
                menuScreen.dispose();
                menuScreen = null;
            }
        } else if(this.pendingState == STATE_MENU && menuScreen != null) {
            menuScreen.reloadAssets();
        }

    }
	
	//----------------------------------------------------------------------

    protected void suspendGame() {
        // Only the game, menu and transition states react. The idle and loading states fall
        // through to the empty default.
        switch(this.state) {
               
        case STATE_GAME:
        case STATE_MENU:
        case STATE_TRANSITION:
            try {
            	GameScreen.stopMusic();
            } catch (Exception var1) {
            	var1.printStackTrace();
            }

            if(state == STATE_MENU) {
                // In the menu state the grid is reset from Game's saved mode and zone, with 0 as
                // the third argument.
                Game.Grid.setState(Game.savedMode, Game.savedZone, (byte)0);
            }

        	 paused = true;
            // For the listed GameScreen3 and GameScreen4 values the state is kept instead of being
            // parked in idle, but paused is still set.
            if(GameScreen3.state != 8 && GameScreen3.state != 9 && GameScreen4.loadFlag != 5) {
            	savedState = state;
                this.state = STATE_IDLE;
            }
        default:
        }
    }

    protected void restoreGame() {
    	   // Clearing paused is what lets resumeIfIdle act. Music is restarted here only under the
    	   // GameScreen3 condition.
    	   if(paused) {
    	      paused = false;
    	   }

    	      if(GameScreen3.state == 8 && GameScreen3.idleTimer == 0) {
    	         try {
    	        	 GameScreen.restartMusic();
    	         } catch (Exception var2) {
    	        	 var2.printStackTrace();
    	         }
    	      }
    }
    
    //----------------------------------------------------------------------
    //绘制
    public void drawLayers(GraphicsCanvas canvas, byte var1, byte var2, int var3, int var4, int var5, int var6) {
    	// Clips to the given rectangle first. A layer index of -1 skips that layer, and the first
    	// layer is painted as the left item, the second as the right.
    	canvas.setClip(var3, var4, var5, var6);
        if(var1 != -1) {
            this.drawLayer(canvas, var1, true, var3, var4, var5, var6);
        }

        if(var2 != -1) {
            this.drawLayer(canvas, var2, false, var3, var4, var5, var6);
        }

    }
    
    private void drawLayer(GraphicsCanvas canvas, byte var1, boolean var2, int var3, int var4, int var5, int var6) {
        if(useAlternateDraw) {
            if(var2) {
            	stageHandler.paintLeftItem( canvas, var1, var3, var4, var5, var6);
            } else {
            	stageHandler.paintRightItem(canvas, var1, var3, var4, var5, var6);
            }
        } else if(var2) {
        	stageHandler.paintLeftItem( canvas, var1, var3, var4, var5, var6);
        } else {
        	stageHandler.paintRightItem(canvas, var1, var3, var4, var5, var6);
        }

    }
    
    //----------------------------------------------------------------------
    //过渡
 
    public void startTransitionIn(byte var1, int var2) {
    	// Starts a wipe that ends with subState -1: kind 1 shrinks 16-pixel squares, kind 2
    	// retracts stripes, and kind 0 ends on the next render.
    	this.transition = var1;
        this.frameCount = var2;
        this.subState= SUB_0;
        this.configureStep(this.transition);
    }

    /**
     * Starts the reverse wipe from an empty screen, ending in SUB_2. isTransitioning stays true
     * from then until a startTransitionIn wipe finishes.
     */
    public void startTransitionOut(byte var1, int var2) {
    	this.transition = var1;
        this.frameCount = var2;
        this.subState= SUB_1;
        this.resetStep(this.transition);
    }

    public boolean isTransitioning() {
        return this.subState!= noneValue;
    }

    /**
     * Called only from render in the game state, so a wipe advances one step per painted frame.
     */
    private void runTransition(GraphicsCanvas canvas) {
         
    	switch(this.subState) {
            case SUB_0:
                this.runInTransition(canvas);
                break;
            case SUB_1:
            	this.runOutTransition(canvas);
                break;
            case SUB_2:
                this.drawFrame(canvas);
        }

    }

    private void runInTransition(GraphicsCanvas canvas) {
        switch(this.transition) {
        case startState:
        	this.finishInTransition(canvas);
            break;
        case stepA:
        	this.fadeOutStep(canvas);
            break;
        case stepB:
            this.slideOutStep(canvas);
        }

    }

    private void runOutTransition(GraphicsCanvas canvas) {
        switch(this.transition) {
        case startState:
        	this.startFadeIn(canvas);
            break;
        case stepA:
        	this.fadeInStep(canvas);
            break;
        case stepB:
            this.slideInStep(canvas);
        }

    }

    private void drawFrame(GraphicsCanvas canvas) {
        canvas.setColor(frameCount);
    }

    private void configureStep(int var1) {
        // Kind 0 leaves the step sizes unchanged because it ends without drawing.
        switch(this.transition) {
        case stepA:
        	this.stepWidth = 16;
        	this.stepHeight = 16;
            break;
        case  stepB:
        	this.stepWidth = 16;
        	this.stepHeight = 32;
        }

    }

    private void resetStep(int var1) {
        switch(this.transition) {
        
        case stepA:
        	this.stepWidth = 16;
        	this.stepHeight = 0;
            break;
        case stepB:
        	this.stepWidth = 16;
        	this.stepHeight = 0;
        }

    }

    private void finishInTransition(GraphicsCanvas canvas) {
        this.subState= noneValue;
        stageHandler.logDivider();
    }

    private void startFadeIn(GraphicsCanvas canvas) {
        canvas.setColor(frameCount);
        this.subState= SUB_2;
        stageHandler.logWarning();
    }
    
  //-------------------------------------------------------------------------------------------------
    
    private void fadeOutStep(GraphicsCanvas canvas) {
        int var3;
        int var4;
        // Each stepWidth-sized cell gets a square of side stepHeight centered in it, so cell 3
        // with side 10 starts at x = 8 + 48 - 5 = 51. The <= bounds add an extra row and column to
        // cover any remainder. From 16 the side drops 16, 14 … 0, and the ninth call reaches -2
        // and ends the wipe.
        for(var3 = 0; var3 <= canvas.getWidth() / this.stepWidth; ++var3) {
            for(var4 = 0; var4 <= canvas.getHeight() / this.stepWidth; ++var4) {
            	canvas.drawRect(this.stepWidth / 2 + var3 * this.stepWidth - this.stepHeight / 2, this.stepWidth / 2 + var4 * this.stepWidth - this.stepHeight / 2, this.stepHeight, this.stepHeight);
               }
        }
        this.stepHeight = (byte)(this.stepHeight - 2);
        if(this.stepHeight < 0) {
        	this.subState= -1;
            this.stageHandler.logDivider();
        }
    }
    
    private void fadeInStep(GraphicsCanvas canvas) {
        int var3;
        int var4;
        for(var3 = 0; var3 <= canvas.getWidth() / this.stepWidth; ++var3) {
            for(var4 = 0; var4 <= canvas.getHeight() / this.stepWidth; ++var4) {
            	canvas.drawRect(this.stepWidth / 2 + var3 * this.stepWidth - this.stepHeight / 2, this.stepWidth / 2 + var4 * this.stepWidth - this.stepHeight / 2, this.stepHeight, this.stepHeight);
               }
        }
        // Grows the squares from 0 by 2 per call. The ninth call draws side 16 and reaches 18,
        // which switches to SUB_2.
        this.stepHeight = (byte)(this.stepHeight + 2);
        if(this.stepHeight > this.stepWidth) {
            this.subState= SUB_2;
            stageHandler.logWarning();
        }

    }

    private void slideOutStep(GraphicsCanvas canvas) {
        // Column var3 counts from the right edge: its stripe starts at width - 16*(var3+1) and is
        // stepHeight - var3 wide. It is drawn only while stepHeight - 8 > var3, so stripes further
        // left vanish first. From 32, columns 0 to 23 are drawn, and the 32nd call ends the wipe.
        for(int var3 = 0; var3 < canvas.getWidth() / this.stepWidth; ++var3) {
            if(this.stepHeight - (this.stepWidth >> 1) > var3)
            	canvas.drawRect(canvas.getWidth() - var3 * this.stepWidth - this.stepWidth, 0, this.stepHeight - var3, canvas.getHeight());
        	}
        this.stepHeight = (byte)(this.stepHeight - 1);
        if(this.stepHeight <= 0) {
            this.subState= -1;
            this.stageHandler.logDivider();
        }
    }

    private void slideInStep(GraphicsCanvas canvas) {
        for(int var3 = 0; var3 < canvas.getWidth() / this.stepWidth; ++var3) {
            if(this.stepHeight - (this.stepWidth >> 1) > var3)
            	canvas.drawRect(canvas.getWidth() - var3 * this.stepWidth - this.stepWidth, 0, this.stepHeight - var3, canvas.getHeight());
        	}
        // Grows from 0 by 1 per call. The first nine calls draw nothing, because stepHeight must
        // be at least 9 before column 0 appears, and the 32nd call switches to SUB_2.
        this.stepHeight = (byte)(this.stepHeight + 1);
        if(this.stepHeight >= this.stepWidth << 1) {
            this.subState= SUB_2;
            stageHandler.logWarning();
        }
    }

}
