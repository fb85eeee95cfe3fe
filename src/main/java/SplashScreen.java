/*
 * Shows the start-up sequence: a title screen that waits for a sound on/off choice, a short
 * backdrop scene, then an animation driven by a frame script, after which finished is set. Each
 * drawFrame call draws the current state and bumps frameCount, which times the moves from state 0
 * to 1 to 2. Once the prompt is up, handleKeyInput takes the first yes or no, and setMusicPlaying
 * starts or stops the MIDI player and moves to state 1. A static exit dialog, drawn by
 * drawExitDialog and driven by handleExitKey, uses exitMode, yesFirst, the screen size and a
 * lazily loaded backImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen {
   private Image[] logoImages;
   private Image gameLogo;
   private Image cpLogo;
   private Image spLogo;
   /**
    * Static so the static exit dialog can use them; only the constructor sets them.
    */
   private static int screenWidth;
   private static int screenHeight;
   private byte rating;
   private byte state = 0;
   private int frameCount = 0;
   private byte animFrame = 0;
   private int animTick = 0;
   /**
    * Picks which side yes appears on in the prompt and the exit dialog, and which keys count as
    * yes and no; each construction resets it to true.
    */
   private static boolean yesFirst = true;
   private boolean introDone = false;
   boolean finished = false;
   private boolean showPrompt = false;
   private Player midiPlayer = null;
   private static Image backImage;
   /**
    * One entry per animation frame, each a list of {image, x, y} with x and y relative to the
    * backdrop's top-left corner. Image -1 draws nothing that frame, 30 and 31 draw cpLogo and
    * spLogo, and any other value indexes logoImages.
    */
   private int[][][] animScript = new int[][][]{{{3, 14, 81}, {4, 66, 87}}, {{3, 14, 91}, {4, 66, 97}}, {{-1}}, {{5, 64, 68}}, {{-1}}, {{5, 64, 68}, {6, 114, 73}}, {{6, 10, 73}, {7, 114, 73}}, {{7, 10, 73}, {6, 114, 73}, {5, 64, 68}}, {{6, 10, 73}, {7, 114, 73}}, {{3, 64, 95}, {5, 115, 70}}, {{3, 64, 81}, {5, 12, 70}}, {{3, 64, 81}, {5, 115, 70}}, {{3, 64, 81}, {30, 12, 90}}, {{3, 64, 81}, {30, 12, 81}, {5, 115, 70}}, {{3, 64, 81}, {30, 12, 81}, {31, 115, 90}}, {{3, 64, 81}, {30, 12, 81}, {31, 115, 81}}};
   /**
    * 0 asks to confirm exit, 1 shows the portal page with confirm and exit, and 2 asks to visit
    * the portal and exit; handleExitKey moves 0 to 1.
    */
   static int exitMode = 0;
   private boolean promptAnswered = false;

   public SplashScreen(int width, int height, int level, boolean enableSound, boolean enableChoice) {
      // The layout is fixed at 240 by 320.
      screenWidth = 240;
      screenHeight = 320;
      System.out.println("height" + screenHeight);
      // A rating of -1 hides the star row on the title screen, and showPrompt makes state 0 wait
      // for the sound choice.
      this.rating = -1;
      yesFirst = true;
      this.showPrompt = true;
      this.logoImages = new Image[12];

      try {
         // Images 0 to 11 come from /logo/0.png to /logo/11.png; one failed load ends the loop and
         // leaves the rest null.
         for(int index = 0; index < this.logoImages.length; ++index) {
            this.logoImages[index] = Image.createImage("/logo/" + index + ".png");
         }

         this.gameLogo = Image.createImage("/logo/GameLogo.png");
         this.cpLogo = Image.createImage("/logo/CPLogo.png");
         this.spLogo = Image.createImage("/logo/SPLogo.png");
      } catch (Exception imageException) {
         System.out.println("ShowLogo Load Image Error");
      }

      try {
         // this.getClass(), not a system class, so the lookup finds the jar's files.
         this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
         // Realized but not started: playback begins only when sound is chosen in setMusicPlaying.
         // realize comes first because getControl on an unrealized Player throws
         // IllegalStateException, and VolumeControl levels run from 0 to 100, so 50 is half
         // volume.
         this.midiPlayer.realize();
         VolumeControl control;
         (control = (VolumeControl)this.midiPlayer.getControl("VolumeControl")).setLevel(50);
      } catch (Exception soundException) {
         System.out.println("ShowLogo Load mid Error");
      }
   }

   /**
    * Drops every image and the script and shuts the player down; drawFrame can't run afterwards
    * because its images and script are null.
    */
   public final void release() {
      if(this.logoImages != null) {
         for(int index = 0; index < this.logoImages.length; ++index) {
            this.logoImages[index] = null;
         }

         this.logoImages = null;
      }

      this.gameLogo = null;
      this.cpLogo = null;
      this.spLogo = null;
      this.animScript = null;
      if(this.midiPlayer != null) {
         try {
            // A MediaException from stop is printed, and close still runs.
            this.midiPlayer.stop();
         } catch (MediaException mediaException) {
            mediaException.printStackTrace();
         }

         this.midiPlayer.close();
         this.midiPlayer = null;
      }

   }

   public final void drawFrame(Graphics g) {
      int index;
      switch(this.state) {
      case 0: {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // Centres the logo plus the image below it, shifted up by half the logo height: a 100-px
         // logo and a 20-px image 3 give (320 - 130 - 50) / 2 = 70.
         int logoY = (screenHeight - (this.gameLogo.getHeight() + 10 + this.logoImages[3].getHeight()) - this.gameLogo.getHeight() / 2) / 2;
         g.drawImage(this.gameLogo, screenWidth / 2, logoY, Graphics.TOP | Graphics.HCENTER);
         // Star row width is image 3, a 3-px gap, then five stars, each one image 1 wide plus 1
         // px.
         int starsX = (screenWidth - (this.logoImages[3].getWidth() + 3 + this.logoImages[1].getWidth() * 5 + 5)) / 2;
         if(this.rating != -1) {
            for(index = 0; index < 5; ++index) {
               // The first rating stars use image 2 and the rest use image 1.
               if(index < this.rating) {
                  g.drawImage(this.logoImages[2], starsX + this.logoImages[3].getWidth() + 3 + index * this.logoImages[1].getWidth() + index, logoY + this.gameLogo.getHeight() + 20, 0);
               } else {
                  g.drawImage(this.logoImages[1], starsX + this.logoImages[3].getWidth() + 3 + index * this.logoImages[1].getWidth() + index, logoY + this.gameLogo.getHeight() + 20, 0);
               }
            }

            g.drawImage(this.logoImages[3], starsX, logoY + this.gameLogo.getHeight() + 10, 0);
         }

         // Drawn centred below the logo whether or not the stars are shown.
         g.drawImage(this.logoImages[3], screenWidth / 2, logoY + this.gameLogo.getHeight() + 10, Graphics.TOP | Graphics.HCENTER);
         // After 15 frames this either moves to state 1 or, when showPrompt is set, shows the
         // prompt and starts accepting keys.
         if(this.frameCount > 15) {
            if(!this.showPrompt) {
               this.state = 1;
               break;
            }

            this.introDone = true;
            // Stacked from the bottom: image 10 with a margin, a row of image 9 tiles above it,
            // and image 8 above the tiles.
            g.drawImage(this.logoImages[8], screenWidth / 2, screenHeight - this.logoImages[10].getHeight() - 5 - this.logoImages[9].getHeight() - this.logoImages[8].getHeight(), Graphics.TOP | Graphics.HCENTER);

            // Draws one tile more than fits, so a width that isn't a multiple of the tile width is
            // still covered to the right edge.
            for(index = 0; index < screenWidth / this.logoImages[9].getWidth() + 1; ++index) {
               g.drawImage(this.logoImages[9], index * this.logoImages[9].getWidth(), screenHeight - this.logoImages[10].getHeight() - 4 - this.logoImages[9].getHeight(), 0);
            }

            // yesFirst puts image 10 on the left and 11 on the right; otherwise they swap.
            if(yesFirst) {
               g.drawImage(this.logoImages[10], 2, screenHeight - this.logoImages[10].getHeight() - 2, 0);
               g.drawImage(this.logoImages[11], screenWidth - this.logoImages[11].getWidth() - 2, screenHeight - this.logoImages[11].getHeight() - 2, 0);
            } else {
               g.drawImage(this.logoImages[11], 2, screenHeight - this.logoImages[11].getHeight() - 2, 0);
               g.drawImage(this.logoImages[10], screenWidth - this.logoImages[10].getWidth() - 2, screenHeight - this.logoImages[10].getHeight() - 2, 0);
            }
         }
         break;
      }
      case 1: {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // Backdrop image 0 is centred on screen, with images 3 and 4 at fixed offsets from it.
         int backgroundX = (screenWidth - this.logoImages[0].getWidth()) / 2;
         int backgroundY = (screenHeight - this.logoImages[0].getHeight()) / 2;
         g.drawImage(this.logoImages[0], backgroundX, backgroundY, 0);
         g.drawImage(this.logoImages[3], backgroundX + 14, backgroundY + 81, 0);
         g.drawImage(this.logoImages[4], backgroundX + this.logoImages[3].getWidth() + 18, backgroundY + 87, 0);
         // setMusicPlaying reset frameCount on entry to this state, so it lasts about 16 calls;
         // the reset here gives state 2 its own count.
         if(this.frameCount > 15) {
            this.state = 2;
            this.frameCount = 0;
         }
         break;
      }
      case 2: {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         int backgroundX = (screenWidth - this.logoImages[0].getWidth()) / 2;
         int backgroundY = (screenHeight - this.logoImages[0].getHeight()) / 2;
         g.drawImage(this.logoImages[0], backgroundX, backgroundY, 0);

         for(index = 0; index < this.animScript[this.animFrame].length; ++index) {
            if(this.animScript[this.animFrame][index][0] != -1) {
               if(this.animScript[this.animFrame][index][0] == 30) {
                  g.drawImage(this.cpLogo, backgroundX + this.animScript[this.animFrame][index][1], backgroundY + this.animScript[this.animFrame][index][2], 0);
               } else if(this.animScript[this.animFrame][index][0] == 31) {
                  g.drawImage(this.spLogo, backgroundX + this.animScript[this.animFrame][index][1], backgroundY + this.animScript[this.animFrame][index][2], 0);
               } else {
                  g.drawImage(this.logoImages[this.animScript[this.animFrame][index][0]], backgroundX + this.animScript[this.animFrame][index][1], backgroundY + this.animScript[this.animFrame][index][2], 0);
               }
            }
         }

         ++this.animTick;
         // The script moves one frame every second call and stops at its last frame, 15.
         if(this.animTick % 2 == 0) {
            ++this.animFrame;
            this.animFrame = this.animFrame > this.animScript.length - 1?(byte) (this.animScript.length - 1):this.animFrame;
            // From frame 2 on, the first test always holds, so frameCount decides. Traced from
            // entry into state 2, animFrame reaches 15 on the 30th call, and frameCount first
            // exceeds 60 on an even tick at the 62nd call, which sets finished.
            if(this.animFrame > this.animScript[this.animFrame].length - 1 && this.frameCount > 60) {
               this.finished = true;
            }
         }
         break;
      }
      }

      // Counted on every call, in every state.
      ++this.frameCount;
   }

   private void setMusicPlaying(boolean playing) {
      // Acts only on the title screen, so a late key does nothing. It moves to state 1 and
      // restarts frameCount for the 15-frame timer.
      if(this.state == 0) {
         this.state = 1;
         this.frameCount = 0;

         try {
            // Without a player (its creation failed in the constructor) the choice still counts.
            if(this.midiPlayer == null) {
               return;
            }

            if(playing) {
               this.midiPlayer.start();
            } else {
               this.midiPlayer.stop();
            }
         } catch (MediaException mediaException) {
            mediaException.printStackTrace();
         }
      }

   }

   /**
    * Colours are RGB: 16777215 is white and 16711680 is red. Right-hand labels are inset by one
    * character's width plus 2 px.
    */
   public static void drawExitDialog(Graphics g) {
      if(exitMode == 0) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(16777215);
         g.drawString("确认退出", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
         // In mode 0, yesFirst puts no on the left and yes on the right.
         if(yesFirst) {
            g.setColor(7186479);
            g.drawString("否", 2, screenHeight - 25, 0);
            g.setColor(16711680);
            g.drawString("是", screenWidth - 2 - g.getFont().stringWidth("返"), screenHeight - 25, 0);
         } else {
            g.setColor(16711680);
            g.drawString("是", 2, screenHeight - 25, 0);
            g.setColor(7186479);
            g.drawString("否", screenWidth - 2 - g.getFont().stringWidth("确"), screenHeight - 25, 0);
         }
      } else {
         // Loaded on first use and cached in the static field; handleExitKey clears it on the
         // paths that leave the dialog, so it is loaded again next time.
         if(backImage == null) {
            try {
               backImage = Image.createImage("/logo/back.png");
            } catch (Exception imageException) {
               System.out.println("DrawExit Load Image Error");
            }
         }

         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.drawImage(backImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         if(exitMode == 2) {
            g.setColor(16777215);
            g.drawString("确认访问游", screenWidth / 2, screenHeight / 2 - 25, Graphics.TOP | Graphics.HCENTER);
            g.drawString("戏频道并退", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("出游戏", screenWidth / 2, screenHeight / 2 + 25, Graphics.TOP | Graphics.HCENTER);
            // In mode 2, yesFirst instead puts yes on the left.
            if(!yesFirst) {
               g.drawString("否", 2, screenHeight - 25, 0);
               g.drawString("是", screenWidth - 2 - g.getFont().stringWidth("退"), screenHeight - 25, 0);
            } else {
               g.drawString("是", 2, screenHeight - 25, 0);
               g.drawString("否", screenWidth - 2 - g.getFont().stringWidth("确"), screenHeight - 25, 0);
            }
         } else {
            g.setColor(16777215);
            g.drawString("更多精彩游戏", screenWidth / 2, screenHeight / 2 - 25, Graphics.TOP | Graphics.HCENTER);
            g.drawString("尽在游戏频道", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("wap.gamechannel.example", screenWidth / 2, screenHeight / 2 + 25, Graphics.TOP | Graphics.HCENTER);
            // In the portal page mode, yesFirst puts confirm on the left.
            if(yesFirst) {
               g.setColor(16711680);
               g.drawString("确认", 2, screenHeight - 25, 0);
               g.setColor(7186479);
               g.drawString("退出", screenWidth - 2 - g.getFont().stringWidth("退出"), screenHeight - 25, 0);
            } else {
               g.setColor(7186479);
               g.drawString("退出", 2, screenHeight - 25, 0);
               g.setColor(16711680);
               g.drawString("确认", screenWidth - 2 - g.getFont().stringWidth("确认"), screenHeight - 25, 0);
            }
         }
      }

   }

   /**
    * Returns -1 for a key that changes nothing; otherwise 0 for yes in mode 0, and 1 or 2 from the
    * portal modes.
    */
   public static int handleExitKey(int keyCode, int yesKey, int noKey, MIDlet midlet) {
      if(!yesFirst) {
         // With yesFirst cleared, the passed keys are replaced by 13 for yes and 12 for no.
         yesKey = 13;
         noKey = 12;
      }

      if(exitMode == 0) {
         if(keyCode == yesKey) {
            backImage = null;
            return 0;
         }

         if(keyCode == noKey) {
            // No in mode 0 leads to the portal page instead of closing the dialog, and -1 is
            // returned.
            exitMode = 1;
         }
      } else {
         String portalUrl = "http://portal.gamechannel.example/gamecms/go/jpgd";
         if(keyCode == yesKey) {
            try {
               // MIDlet.platformRequest hands the URL to the device; if it throws, the MIDlet is
               // destroyed, and the result below is returned either way.
               midlet.platformRequest(portalUrl);
            } catch (Exception requestException) {
               midlet.notifyDestroyed();
               requestException.printStackTrace();
            }

            // Mode 2 returns 2 and mode 1 returns 1; backImage stays cached on this path.
            if(exitMode != 2) {
               return 1;
            }

            return 2;
         }

         if(keyCode == noKey) {
            // Clears the cached image before leaving.
            backImage = null;
            return 1;
         }
      }

      return -1;
   }

   /**
    * Only the first yes or no after the prompt counts. Keys before introDone or after a choice
    * leave result unchanged. -5 and altYesKey are also taken as yes, and altNoKey as no.
    */
   public final boolean handleKeyInput(int keyCode, int yesKey, int noKey, int altYesKey, int altNoKey, boolean result) {
      if(!this.promptAnswered) {
         // With yesFirst cleared, the yes and no keys become -7 and -6, while -5 and the alt keys
         // still apply.
         if(!yesFirst) {
            yesKey = -7;
            noKey = -6;
         }

         // introDone is set once state 0 has shown the prompt after 15 frames.
         if(this.introDone) {
            if(keyCode == yesKey || keyCode == -5 || keyCode == altYesKey) {
               this.promptAnswered = true;
               // setMusicPlaying also moves the title screen on to state 1.
               this.setMusicPlaying(true);
               result = true;
            } else if(keyCode == noKey || keyCode == altNoKey) {
               this.promptAnswered = true;
               this.setMusicPlaying(false);
               result = false;
            }
         }
      }

      return result;
   }
}
