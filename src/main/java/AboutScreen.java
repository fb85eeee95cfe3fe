import javax.microedition.lcdui.Graphics;

import app.game.io.TextPager;
import app.game.io.Painter;
import app.game.world.GameData;

public final class AboutScreen {

  static TextPager pager;
  
  static String aboutText = "";

  static byte returnState = 0;

  static void init(){
    pager = new TextPager();
    int[] palette = {0xFFFFFF, 0xFFFFFF, 0xFFFF00, 0X00FF00, 0X0000FF};
    // The palette is applied only when the shared font metrics already exist; otherwise pager
    // stays unloaded.
    if(GameCanvas.font != null){
      pager.load(GameCanvas.font, palette);
    }
    aboutText = "游戏名称：#r(新)青天传奇#r开发商：#r示例工作室#r客服联系人：#r王明#r邮箱：#rservice@mail.example#r客服电话：#r4000000000#r示例工作室为(新)青天传奇的软件著作权人";
  }

  static void drawAbout(Painter g, int kind, boolean hasAnyPage) {

    g.setColor(0);
    g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

    g.setColor(0xFFFFFF);
    // A delayTimer of 0 builds the text of entry kind + 1; any other value uses entry kind itself.
    if (PlayerState.delayTimer == 0) {
      if (pager.isEmpty()) {
        pager.show(SmsPaymentPage.instance.buildPurchaseText(kind + 1), GameData.screenWidth - 30, GameData.screenHeight - 30, false, 0);
      }
    } else {
      if (pager.isEmpty()) {
        pager.show(SmsPaymentPage.instance.buildPurchaseText(kind), GameData.screenWidth - 30, GameData.screenHeight - 30, false, 0);

      }

    }
    pager.drawAt(g, 10, 10);
    // Soft-key labels sit in the bottom corners: confirm on the left, back on the right.
    g.drawString("确定" , 0, GameData.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString( "返回", GameData.screenWidth, GameData.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
  }

  static void clear(){
    
  }
  
  static void hide(){
    
  }

}
