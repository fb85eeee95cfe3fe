/*
 * Runs the game's front menu as a small state machine held in the byte field state. init loads
 * sprites, images, UI frames and text tables, and draws the title prompt or the main menu.
 * handleKey turns each key code into a state change or an action for the current state. draw
 * paints that state once per frame and advances the timed states (0, 3 and 14) by itself. Blink
 * timing, selection indexes and the popup pager are shared between the two methods, and both need
 * init to have run; release drops the loaded resources.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.game.io.ByteStore;
import app.game.io.Painter;
import app.game.io.SpriteSheet;
import app.game.io.TextPager;
import app.game.io.TextRenderer;
import app.game.world.GameData;
import app.zenbeno.frame.SeuiFrames;

/**
 * Instance fields hold resources only between init and release, while the static fields keep the
 * first-load flag, music settings and help text across instances.
 */
public final class MenuScreen {
   /**
    * Set by init and cleared by release; used to stop the canvas, start the game, draw soft keys
    * and reach the midlet.
    */
   private GameStateManager owner;            // owner
   static SplashScreen splashScreen;
   /**
    * Starts at 4, the title prompt. init switches to 5, the main menu, on every entry but the
    * first.
    */
   private byte state = 4;
   /**
    * Loaded from /menu.png in place of menuSprites[2], and drawn centred as the background of
    * states 4 and 5.
    */
   private Image menuImage;    // menu image
   /**
    * Static, so only the first init in the process keeps state at the title prompt and skips
    * resuming music.
    */
   static boolean firstLoad = true;// first load flag for menu and sound
   private byte pendingFlag = 0;
   /**
    * Frame counter for state 0, which counts up to 45 only while menuIndex is negative.
    */
   private int frameTick = 0;  // frame incrementer
   /**
    * Highlighted slot in menuItems, wrapped into 0..5 by handleKey; state 0 also uses it as a
    * key-press counter.
    */
   private byte menuIndex = 0; // Menu index
   /**
    * Loaded from tj1.dat and tj2.dat and indexed by recommendIndex in state 18, in step with
    * recommendTexts.
    */
   private SpriteSheet[] recommendImages = new SpriteSheet[2];
   private Image moreImage = null;
   /**
    * Pages the about text in state 8 and the recommendation text in state 18; closing it makes the
    * next draw lay out text again.
    */
   private TextPager popup = new TextPager();
   private int recommendIndex = 0;
   private String[] recommendTexts = {"秉承1代精华，添加新鲜元素，快来体验全新的感受吧", "跌宕起伏的剧情，华丽的技能，特殊的机关设置，宏大的谜宫，带给您全新的感受！",};
   /**
    * Lets state 3 wait one extra frame: the first draw sees 0 and bumps it to 1, and the second
    * draw sees 1 and moves to state 2.
    */
   private int enterCount = 0; //counter to hold the second entering count operation
   /**
    * Set by the sound prompt (state 2) and toggled in state 6; resumeMusic plays only while it is
    * true.
    */
   public static boolean musicOn; // Music state
   /**
    * 0 shows the continue/new menu in state 12, and 1 shows the overwrite confirmation that a
    * second confirm press must get past.
    */
   private int overwriteWarning = 0;
   /**
    * Filled in parallel with resourceNames, with slot 2 left null. Slots 0 and 1 form the sound
    * prompt, 3 and 4 the blinking title prompt, 6 to 10 the item icons, 15 the slot frame, and 17
    * to 19 the three intro slides.
    */
   private SpriteSheet[] menuSprites; // Images Array
   private String[] resourceNames = {"sound_0", "sound_1", "menu", "an_0", "an_1", "00", "01",
         "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "donghua1", "donghua2", "donghua3", "sphinx_0"};
   /**
    * Maps each menu slot, left to right, to the action code that handleKey switches on when it is
    * confirmed; slot 1 holds code 5 and draw gives it moreImage.
    */
   private int[] menuItems;      // Menu items
   /**
    * Raised at the end of every draw. Blinks derive from it: (frameCounter / 2) % 2 flips every 2
    * frames and (frameCounter / 4) % 2 flips every 4.
    */
   private int frameCounter;      // frame incrementer
   /**
    * Row picked in state 12, 0 for continue and 1 for new game, wrapped between the two.
    */
   private int subIndex;          // sub index
   private SeuiFrames uiFile;
   /**
    * X position of the current intro slide, moved 8 pixels per frame toward 0.
    */
   private int slideOffset = 0; // sliding x offset
   /**
    * Intro page 0..2, choosing both the slide (menuSprites[17 + pageIndex]) and the text
    * (menuStrings[pageIndex]).
    */
   private int pageIndex;    // page index
   /**
    * Counts frames once a slide has arrived; at 60 the intro moves to the next page.
    */
   private int pageTimer; //waiting time before switch to next screen
   /**
    * Text tables indexed by intro page; helpStrings is static and feeds the help screen.
    */
   private short[][] menuStrings; //menu string
   static short[][] helpStrings;
   /**
    * Set by draw when the slide reaches its resting place; until then no text is drawn and
    * pageTimer does not run.
    */
   private boolean slideDone;
   /**
    * Music resumes on re-entry and on starting the intro only while this is above 0.
    */
   static int musicLevel = 1;

   /**
    * Must run before draw or handleKey, since both read menuItems, menuSprites, uiFile and the
    * text tables that it fills in.
    */
   protected final void init(GameStateManager manager) {
      owner = manager;
      // The first entry stays on the title prompt (state 4), and later entries go straight to the
      // main menu with music resumed.
      if (firstLoad) {
         firstLoad = false;
         System.out.println("加载音乐系统");
      } else {
         if (musicLevel > 0) {
            resumeMusic();
         }
         state = 5;
      }
      enterCount = 0;
      // Slot order of the main menu. The icon drawn for slot i is menuSprites[6 + menuItems[i]],
      // except for slot 1.
      menuItems = new int[6];
      menuItems[0] = 0;
      menuItems[1] = 5;
      menuItems[2] = 1;
      menuItems[3] = 2;
      menuItems[4] = 3;
      menuItems[5] = 4;
      menuIndex = 0;
      subIndex = 0;
      // An IOException here is only logged, so uiFile keeps the new object, possibly without the
      // loaded data, and the draw states that use it go on to call it.
      try {
         uiFile = new SeuiFrames();
         uiFile.load("ui.dat", "/da/ui.bin");
      } catch (IOException ex) {
         System.out.println("在载UI错误");
      }
      menuSprites = new SpriteSheet[resourceNames.length];
      // Index 2 ("menu") is loaded as a PNG into menuImage, so menuSprites[2] stays null. Other
      // load failures are logged and leave their slot null.
      for (int i = 0; i < resourceNames.length; i++) {
         try {
            if (i != 2) {
               menuSprites[i] = SpriteSheet.loadImage(resourceNames[i] + ".dat");
            } else {
               menuImage = Image.createImage("/menu.png");
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      for (int i = 0; i < recommendImages.length; i++) {
         try {
            recommendImages[i] = SpriteSheet.loadImage("tj" + (i + 1) + ".dat");
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      // Any exception leaves moreImage null; draw still passes it for slot 1.
      try {
         moreImage = Image.createImage("/more.png");
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Resets intro progress so a later new game starts from page 0.
      pageIndex = 0;
      pageTimer = 0;

      menuStrings = TextRenderer.loadText("/menu.str");
      helpStrings = TextRenderer.loadText("/help.str");
      slideDone = false;
   }

   /**
    * Only valid after init. A second call with no init in between hits a null uiFile.
    */
   protected final void release() {
      // Drops references so the loaded assets can be collected. state, pageIndex and popup are
      // kept, but init sets state and pageIndex again before the next use.
      menuImage = null;
      owner = null;
      menuSprites = null;
      uiFile.release();
      uiFile = null;
      menuItems = null;
      frameCounter = 0;
      menuIndex = 0;
      subIndex = 0;
      menuStrings = null;
   }

   /**
    * Key codes are the canvas's own numbers. Throughout, 12 acts as confirm and 13 as back, while
    * 0/14 and 1/15 page backward and forward; the main menu instead moves with 2 and 3 and
    * confirms with 4, 12 or 18.
    */
   protected final void handleKey(int key) {
      switch (state) {
         case 0:
            // Any key bumps menuIndex, and the next draw sees it at 0 or above and moves on to
            // state 1.
            frameTick = 0;
            menuIndex++;
            return;
         case 1:
            if (key == 12) {
               state = 3;
            } else if (key == 13) {
               owner.stopCanvas();
            }
            return;
         case 2:
            // Confirm turns music on and starts /1.mid, while back only sets the name with music
            // off. Either way the title prompt follows.
            if (key == 12) {
               state = 4;
               musicOn = true;
               MusicPlayer.setMusicName("/1.mid");
               MusicPlayer.play();
            }else if(key==13){
                state = 4;
                MusicPlayer.setMusicName("/1.mid");
                musicOn = false;
            }
            return;
         case 3:
            return;
         case 4:
            state = 5;
            return;
         case 5:
            switch (key) {
               case 2:
                  // Wraps both ways: from slot 0, key 2 gives -1 and thus 5; from slot 5, key 3
                  // gives 6 and thus 0.
                  menuIndex = --menuIndex < 0 ? (byte) (menuItems.length - 1) : menuIndex;
                  return;
               case 3:
                  menuIndex = ++menuIndex > menuItems.length - 1 ? 0 : menuIndex;
                  return;
               case 4:
               case 12:
               case 18:
                  System.out.println("menuData[mMenuIndex]" + menuItems[menuIndex]);
                  // The code comes from menuItems, not from the slot index, so reordering
                  // menuItems moves the actions with it.
                  switch (menuItems[menuIndex]) {
                     case 0:
                        state = 12;
                        return;
                     case 1:
                        state = 6;
                        return;
                     case 2:
                        // The shared text drawer is reset before help and about so they do not
                        // show leftover pages.
                        Game.textDrawer.reset();
                        state = 7;
                        return;
                     case 3:
                        Game.textDrawer.reset();
                        state = 8;
                        return;
                     case 4:
                        state = 19;
                        return;
                     case 5:
                        // The midlet is destroyed whether or not platformRequest throws.
                        try {
                           String url = "http://portal.example/go/more";
                           owner.canvas.midlet.platformRequest(url);
                           owner.canvas.midlet.notifyDestroyed();
                        } catch (Exception ex) {
                           owner.canvas.midlet.notifyDestroyed();
                           ex.printStackTrace();
                        }
                        return;
                     case 8:
                        state = 18;
                     default:
                        return;
                  }
               default:
                  return;
            }
         case 6:
            try {
               // Turning music off closes and then stops the player; exceptions are logged and the
               // state stays on the sound screen.
               if (key == 12) {
                  if (musicOn) {
                     musicOn = false;
                     MusicPlayer.close();
                     MusicPlayer.stop();
                  } else {
                     musicOn = true;
                     MusicPlayer.play();
                  }
               } else if (key == 13) {
                  state = 5;
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            return;
         case 7:
            if (key == 14 || key == 0) {
               Game.textDrawer.prevPage();
            } else if (key == 15 || key == 1) {
               Game.textDrawer.nextPage();
            } else if (key == 13) {
               state = 5;
            }
            return;
         case 8:
            if (key == 12) {

            } else if (key == 13) {
               // Closing the popup empties it, so the next visit to state 8 lays out the about
               // text again.
               state = 5;
               popup.close();
            } else if (key == 14 || key == 0) {
               popup.selectPrev();
            } else if (key == 15 || key == 1) {
               popup.selectNext();
            }
            return;
         case 9:
            if (key == 12) {
               try {
                  owner.canvas.midlet.platformRequest(null);
               } catch (ConnectionNotFoundException ex) {
                  ex.printStackTrace();
               }
               owner.canvas.midlet.notifyDestroyed();
            } else if (key == 13) {
               state = 5;
            }
            return;
         case 10:
            if (key == 13) {
               state = 12;
            }
            return;
         case 11:
            if (key == 12) {
               owner.stopCanvas();
            } else if (key == 13) {
               state = 5;
            }
            return;
         case 12:
            switch (key) {
               case 4:
               case 12:
               case 18:
                  // Continue (row 0) needs a save under ScriptRunner.saveKey and otherwise shows
                  // the no-save screen (state 10). New game (row 1) starts the intro at once when
                  // there is no save, and otherwise asks for a second confirm first.
                  if (subIndex == 0) {
                     if (!ByteStore.exists(ScriptRunner.saveKey)) {
                        state = 10;
                        return;
                     }
                     Game.resumeFlag = true;
                     Game.textDrawer.reset();
                     owner.startGame();
                     Game.soundOn = true;
                     return;
                  } else {
                     if (!ByteStore.exists(ScriptRunner.saveKey)) {
                        // Starting the intro: state 14 and resetSlide set up page 0, then /2.mid
                        // is named and played only when musicLevel is above 0 and musicOn is true.
                        Game.resumeFlag = false;
                        Game.soundOn = false;
                        state = 14;
                        resetSlide();
                        playMusic("/2.mid");
                        if (musicLevel > 0) {
                           resumeMusic();
                        }
                        return;
                     } else {

                        // The first confirm only raises the warning screen, and a second confirm
                        // while it shows starts the intro and clears the flag.
                        if (overwriteWarning == 0) {
                           overwriteWarning = 1;
                           return;
                        } else if (overwriteWarning == 1) {
                           Game.resumeFlag = false;
                           Game.soundOn = false;
                           state = 14;
                           resetSlide();
                           playMusic("/2.mid");
                           if (musicLevel > 0) {
                              resumeMusic();
                           }
                           overwriteWarning = 0;
                           return;
                        }
                     }
                     return;
                  }
               case 14:
               case 0:
                  // Rows 0 and 1 swap on either key; this also runs while the warning is shown.
                  subIndex = --subIndex < 0 ? 1 : subIndex;
                  return;
               case 15:
               case 1:
                  subIndex = ++subIndex > 1 ? 0 : subIndex;
                  return;
               case 13:
                  // Back first dismisses the overwrite warning while keeping state 12; only a
                  // second back returns to the main menu.
                  if (overwriteWarning == 1) {
                     overwriteWarning = 0;
                     break;
                  }
                  state = 5;
                  return;
               default:
                  return;
            }
            return;
         case 13:
            return;
         case 14:
            // The intro can be skipped with GameData.cancelKey, which starts the game the same way
            // the end of page 2 does.
            if (key == GameData.cancelKey) {
               Game.textDrawer.reset();
               owner.startGame();
            }
            return;
         case 15:
         case 16:
            return;
         case 17:
            if (key == 12) {
            } else if (key == 13) {
               state = 5;
               popup.close();
            }
            return;
         case 18:
            if (key == 12) {
               // The link comes from the application property Tj1Url or Tj2Url, matching the entry
               // on screen, and the canvas is stopped after opening it.
               owner.canvas.midlet.openUrl(owner.canvas.midlet.getAppProperty("Tj" + (recommendIndex + 1) + "Url"));
               owner.stopCanvas();
               return;
            } else if (key == 13) {
               state = 5;
               popup.close();
               return;
            } else if (key == 0 || key == 1 || key == 14 || key == 15) {
               // Alternates between the two entries in recommendImages and recommendTexts. Closing
               // the popup makes draw lay out the new text.
               recommendIndex = (recommendIndex + 1) % 2;
               popup.close();
               return;
            }
            return;
         case 19:
            // The exit dialog reports a result code, and together with SplashScreen.exitMode it
            // decides between returning to the menu and destroying the midlet; exitMode 2 is set
            // back to 0 when the menu is re-entered.
            int actionStatus = SplashScreen.handleExitKey(key, 12, 13, owner.canvas.midlet);
            if (actionStatus == 0) {
               if (SplashScreen.exitMode == 0) {
                  state = 5;
               }
            } else if (actionStatus == 1) {
               if (SplashScreen.exitMode == 1) {
                  owner.canvas.midlet.notifyDestroyed();
               } else if (SplashScreen.exitMode == 2) {
                  state = 5;
                  SplashScreen.exitMode = 0;
               }
            } else if (actionStatus == 2) {
               if (SplashScreen.exitMode == 2) {
                  owner.canvas.midlet.notifyDestroyed();
               }
            }
            return;
      }
   }

   /**
    * Paints the current state. States 0, 3 and 14 also advance themselves here without a key, and
    * every call ends by bumping frameCounter.
    */
   protected final void draw(Painter painter) {
      switch (state) {
         case 0:
            // As menuIndex starts at 0 and handleKey only raises it, this branch is taken, moving
            // to state 1; the 45-frame count below runs only for a negative menuIndex.
            if (menuIndex >= 0) {
               frameTick = 0;
               menuIndex = 0;
               Game.textDrawer.reset();
               state = 1;
               break;
            }
            if (frameTick < 45) {
               frameTick++;
            } else if (menuIndex < 0) {
               frameTick = 0;
               menuIndex++;
            }
            break;
         case 1:
            painter.fillBackground(0, 0, 0);
            painter.setColorRgb(255, 255, 255);
            painter.drawString("版权信息", GameData.halfScreenWidth, 10, Graphics.HCENTER | Graphics.TOP);
            Game.textDrawer.drawText(Game.messageTable[28], GameData.screenWidth - 30, 310, false, 0);
            painter.setColor(0xFFFFFF);
            Game.textDrawer.drawBlock(painter, 20, 45);
            owner.drawSoftKeys(painter, (byte) 0, (byte) 5, 0, 0, GameData.screenWidth, GameData.screenHeight);
            break;
         case 2:
            painter.setColor(0);
            painter.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            painter.drawAt(menuSprites[0], GameData.halfScreenWidth, GameData.halfScreenHeight, Graphics.VCENTER | Graphics.HCENTER);
            painter.drawAt(menuSprites[1], GameData.halfScreenWidth, GameData.halfScreenHeight + menuSprites[0].getHeight() + 5,
                  Graphics.VCENTER | Graphics.HCENTER);
            painter.setColor(0xFFFFFF);
            owner.drawSoftKeys(painter, (byte) 2, (byte) 3, 0, 0, GameData.screenWidth, GameData.screenHeight);
            break;
         case 3:
            // Does no painting: the first frame only counts, and the second switches to the sound
            // prompt.
            if (enterCount > 0) {
               state = 2;
            }
            enterCount++;
            break;
         case 4:
            painter.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            painter.setColor(0xFFFFFF);
            GameCanvas.graphics.drawImage(menuImage, GameData.halfScreenWidth, GameData.halfScreenHeight, Graphics.VCENTER | Graphics.HCENTER);
            // Alternates sprites 3 and 4 every two frames: frames 0-1 show 3 and frames 2-3 show
            // 4.
            painter.drawAt(menuSprites[3 + (frameCounter / 2) % 2], GameData.halfScreenWidth, GameData.screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
            break;
         case 5:
            int lift = 0;
            painter.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            painter.setColor(0xFFFFFF);
            GameCanvas.graphics.drawImage(menuImage, GameData.halfScreenWidth, GameData.halfScreenHeight, Graphics.VCENTER | Graphics.HCENTER);
            for (int i = 0; i < menuItems.length; i++) {

               if (menuIndex == i) {
                  // The selected slot rises 15 or 16 pixels, flipping every 4 frames, and the
                  // others sit at 0.
                  lift = 15 + (frameCounter / 4) % 2;
               } else {
                  lift = 0;
               }
               // Slots are 25 pixels apart starting 90 left of centre: on a 240-wide screen slot 0
               // sits at x=30 and slot 5 at x=155, with each icon inset 5 pixels.
               painter.drawAt(menuSprites[15], GameData.halfScreenWidth - 90 + i * 25, GameData.screenHeight - 90 - lift,
                     0);
               if (i == 1) {
                  GameCanvas.graphics.drawImage(moreImage, GameData.halfScreenWidth - 90 + 5 + i * 25, GameData.screenHeight - 85 - lift,
                        0);
               } else {
                  painter.drawAt(menuSprites[6 + menuItems[i]], GameData.halfScreenWidth - 90 + 5 + i * 25, GameData.screenHeight - 85 - lift,
                        0);
               }
            }
            // Frame 30 of the UI image is drawn as a left marker and, mirrored, as a right marker;
            // each shifts 1 pixel every 4 frames.
            painter.drawFrame(uiFile.getImage(), 30, GameData.halfScreenWidth - 90 + (frameCounter / 4) % 2 - 10, GameData.screenHeight - 60,
                  0);
            painter.drawTile(uiFile.getImage(), 30,
                  GameData.halfScreenWidth + 90 - ((frameCounter / 4) % 2) - 15, GameData.screenHeight - 60,
                  0, Sprite.TRANS_MIRROR);
            break;
         case 6:
            int screenW = GameData.screenWidth;
            int screenH = GameData.screenHeight;
            painter.setColor(0x75A9);
            painter.fillRect(0, 0, screenW, screenH);
            Particles.drawPanel(painter, 0x7D1C1A, 0, 0, GameData.screenWidth, GameData.screenHeight, UiHelper.sprites[6], UiHelper.sprites[5]);
            painter.setColor(0xFFFFFF);
            if (musicOn) {
               painter.drawString("开", GameData.screenWidth / 2 - 10, GameData.screenHeight / 2, 0);

            } else {
               painter.drawString("关", GameData.screenWidth / 2 - 10, GameData.screenHeight / 2, 0);
            }
            painter.setColor(0xFFFFFF);
            painter.drawString("返回", GameData.screenWidth - 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            painter.drawString("确定", 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            break;
         case 7:
            int s_width = GameData.screenWidth;
            int s_height = GameData.screenHeight;
            painter.setColor(0x75A9);
            painter.fillRect(0, 0, s_width, s_height);
            uiFile.drawGroup(painter, 19, null, 0, 0);
            painter.setColor(0xFFFFFF);
            // Re-lays out helpStrings[0] on every frame before drawing the current page block.
            Game.textDrawer.drawText(helpStrings[0], GameData.screenWidth - 30, s_height - 70, false, 0);
            Game.textDrawer.drawBlock(painter, 20, 45);
            // The entries of helpStrings picked by the current page and by the page count are
            // drawn just left and right of centre at the bottom.
            TextRenderer.drawTextLine(painter, helpStrings[Game.textDrawer.getCurrentPage()], GameData.halfScreenWidth - 10, GameData.screenHeight - 10,
                  Graphics.VCENTER | Graphics.HCENTER);
            TextRenderer.drawTextLine(painter, helpStrings[Game.textDrawer.getCount()], GameData.halfScreenWidth + 10, GameData.screenHeight - 10,
                  Graphics.VCENTER | Graphics.HCENTER);
            break;
         case 8:
            uiFile.drawGroup(painter, 20, null, 0, 0);
            painter.setColor(0xFFFFFF);
            // Lays out the about text on the first frame after the popup is emptied and draws it
            // from the next frame on, so the first frame shows only the frame group and page
            // numbers.
            if (popup.isEmpty()) {
               popup.show(AboutScreen.aboutText, GameData.screenWidth - 30, GameData.screenHeight - 40 - 30, false, 0);
            } else {
               popup.drawAt(painter, 15, 40);
            }
            painter.drawString(popup.getPageCount() + "", GameData.screenWidth / 2 + 15, GameData.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
            painter.drawString(popup.getCurrentPage() + "", GameData.screenWidth / 2 - 15, GameData.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
            break;
         case 9:
            painter.fillBackground(0, 0, 0);
            painter.setColorRgb(255, 255, 255);
            painter.drawString("更多游戏", GameData.screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
            painter.drawString("请访问：" + "" + null, GameData.screenWidth / 2, GameData.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            painter.drawLine(GameData.screenWidth / 2 - 40, 30, GameData.screenWidth / 2 + 40, 30);
            owner.drawSoftKeys(painter, (byte) 0, (byte) 1, 0, 0, GameData.screenWidth, GameData.screenHeight);
            break;
         case 10:
            painter.fillBackground(0, 0, 0);
            painter.setColorRgb(255, 255, 255);
            Particles.drawPanel(painter, 0x7D1C1A, 0, 0, GameData.screenWidth, GameData.screenHeight, UiHelper.sprites[6], UiHelper.sprites[5]);
            painter.setColor(0xFFFFFF);
            painter.drawString("无存档", GameData.halfScreenWidth, GameData.halfScreenHeight - 10, Graphics.HCENTER | Graphics.TOP);
            painter.drawString("请返回菜单开始新游戏", GameData.halfScreenWidth, GameData.halfScreenHeight + 10, Graphics.HCENTER | Graphics.TOP);
            owner.drawSoftKeys(painter, (byte) -1, (byte) 1, 0, 0, GameData.screenWidth, GameData.screenHeight);
            break;
         case 11:
            painter.fillBackground(0, 0, 0);
            painter.setColorRgb(255, 255, 255);
            painter.drawString("是否退出", GameData.halfScreenWidth, 10, Graphics.HCENTER | Graphics.TOP);
            owner.drawSoftKeys(painter, (byte) 0, (byte) 1, 0, 0, GameData.screenWidth, GameData.screenHeight);
            break;
         case 12:
            int width = GameData.screenWidth;
            int height = GameData.screenHeight;
            if (overwriteWarning == 0) {
               painter.setColor(0x75A9);
               painter.fillRect(0, 0, width, height);
               uiFile.drawGroup(painter, 18, null, 0, 0);
               // The markers follow the row: y is 90 for row 0 and 127 for row 1, with a 1-pixel
               // shift every 2 frames.
               painter.drawFrame(uiFile.getImage(), 30, 0 + (frameCounter / 2) % 2 + 200, 90 + subIndex * 37, 0);
               painter.drawTile(uiFile.getImage(), 30, 0 - (frameCounter / 2) % 2 + 30, 90 + subIndex * 37, 0, Sprite.TRANS_MIRROR);
            } else {
               painter.setColor(0x75A9);
               painter.fillRect(0, 0, width, height);
               painter.setColor(0xFFFFFF);
               painter.drawString("新建游戏将", width / 2, height / 2 - 15, Graphics.HCENTER | Graphics.TOP);
               painter.drawString("会覆盖进度", width / 2, height / 2 + 15, Graphics.HCENTER | Graphics.TOP);
               painter.drawString("确定", 5, height - 5, Graphics.BOTTOM | Graphics.LEFT);
               painter.drawString("返回", width - 5, height - 5, Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
         case 14:
            painter.setColor(0);
            painter.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            // Draws the slide at its current offset; the text block only appears after the slide
            // settles.
            painter.drawAt(menuSprites[17 + pageIndex], slideOffset, 0, 0);
            painter.setColor(0xFFFFFF);
            painter.drawString("跳过", GameData.screenWidth, GameData.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            // Pages 0 and 2 slide in from the left and page 1 from the right. As the step is 8, a
            // start that is not a multiple of 8 stops short: a 100-wide slide goes -100, -92, ...
            // -4, then 4, and stays at x=4.
            if (pageIndex == 0 || pageIndex == 2) {
               if (slideOffset < 0) {
                  slideOffset += 8;
               } else {
                  slideDone = true;
               }
            } else if (pageIndex == 1) {
               if (slideOffset > 0) {
                  slideOffset -= 8;
               } else {
                  slideDone = true;
               }
            }
            if (slideDone) {
               painter.setColor(0xFFFFFF);
               Game.textDrawer.drawBlock(painter, 20, GameData.halfScreenHeight);

               // After 60 settled frames pages 0 and 1 move on through resetSlide, and page 2
               // resets the text drawer and starts the game.
               if (pageTimer < 60) {
                  pageTimer++;
               } else {
                  if (pageIndex < 2) {
                     pageIndex++;
                     resetSlide();
                  } else {
                     Game.textDrawer.reset();
                     owner.startGame();
                  }
               }
            }
            break;
         case 16:
            break;
         case 18:
            Particles.drawPanel(painter, 0x7D1C1A, 0, 0, GameData.screenWidth, GameData.screenHeight, UiHelper.sprites[6], UiHelper.sprites[5]);
            painter.setColor(0xFFFF00);
            painter.drawString("推荐游戏", GameData.halfScreenWidth, 10, Graphics.HCENTER | Graphics.TOP);
            painter.drawFrame(uiFile.getImage(), 13, GameData.screenWidth - 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
            painter.drawFrame(uiFile.getImage(), 12, 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            painter.drawAt(recommendImages[recommendIndex], 0, 35, 0);
            // Lays out the text of the entry shown, leaving room below y=105 and the soft-key row.
            popup.show(recommendTexts[recommendIndex], GameData.screenWidth - 30, GameData.screenHeight - 105 - 30, true, 25);
            popup.drawAt(painter, 15, 105);
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.drawString("↑↓", GameData.screenWidth / 2, GameData.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
            break;
         case 19:
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            SplashScreen.drawExitDialog(GameCanvas.graphics);
            break;
      }
      // Runs after every state, including those that switched state above, so blink phases keep
      // moving across screens.
      frameCounter++;
   }

   /**
    * Needs menuSprites and menuStrings from init. Pages 0 and 2 start one slide width off the left
    * edge, and page 1 starts at the right screen edge.
    */
   private void resetSlide() {
      slideDone = false;
      pageTimer = 0;
      if (pageIndex == 0 || pageIndex == 2) {
         slideOffset = 0 - menuSprites[17 + pageIndex].getWidth();
      } else {
         slideOffset = GameData.screenWidth;
      }

      // The shared text drawer is reset and filled with the page's text, 40 pixels narrower than
      // the screen, for state 14 to draw once the slide settles.
      Game.textDrawer.reset();
      Game.textDrawer.drawText(menuStrings[pageIndex], GameData.screenWidth - 40, 50, true, -2);
   }

   /**
    * Only names the track and swallows any failure; playback starts through resumeMusic or
    * MusicPlayer.play.
    */
   static void playMusic(String musicName) {
      try {
         MusicPlayer.setMusicName(musicName);
      } catch (Exception ex) {
      }
   }

   /**
    * Plays the named track only while musicOn is true, swallowing any failure.
    */
   static void resumeMusic() {
      if (musicOn) {
         try {
            System.out.println("111111111111111111111111111");
            MusicPlayer.play();
         } catch (Exception ex) {
         }
      }
   }
   /**
    * Uses the same close-then-stop order as the sound screen and swallows any failure.
    */
   static public void stopMusic(){
        try {
            MusicPlayer.close();
            MusicPlayer.stop();
        } catch (Exception ex) {
        }
    }
}
