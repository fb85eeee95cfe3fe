/*
 * Draws soft-key labels from GameStateManager.buttonLabels in the bottom corners of the screen and
 * prints marker lines to the console. Instances also hold a state manager, two counters and sprite
 * names, alongside a static sprite sheet array.
 */
import javax.microedition.lcdui.Graphics;

import app.game.io.Painter;
import app.game.io.SpriteSheet;
import app.game.world.GameData;

public final class UiHelper {
   GameStateManager stateManager;
   int loadingFrames = 0;
   int iconLift = 0;
   public String[] spriteNames = new String[]{"du", "qu", "zhong", "duqu_jiao", "duqu_bian", "duqu_lift_up", "duqu_lift", "duqu_d"};
   /**
    * Static, so every instance shares the same sheets.
    */
   public static SpriteSheet[] sprites;

   /**
    * The label's lower-left corner sits 5 px in from the screen's bottom-left corner.
    */
   protected static void drawLeftLabel(Painter painter, byte label) {
      // label is an index into buttonLabels.
      painter.drawString(GameStateManager.buttonLabels[label], 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * Mirrors the left label, 5 px from the bottom-right corner.
    */
   protected static void drawRightLabel(Painter painter, byte label) {
      painter.drawString(GameStateManager.buttonLabels[label], GameData.screenWidth - 5, GameData.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Console marker lines only; nothing is drawn.
    */
   protected static void printSeparator() {
      System.out.println("-----------------");
   }

   protected static void printWarningLine() {
      System.out.println("!!!!!!!!!!!!!!!");
   }
}
