/*
 * Runs a pay-by-SMS purchase as a small state machine held in pageState. selectItem picks an item
 * and opens the confirm page, and paint draws whatever page the current state calls for. When the
 * state reaches 2, paint starts a thread whose run sends one text message and then moves to the
 * next confirm page, the done page or the failed page. getPrice and getSmsCount turn an item's
 * amount into a per-message price and a message count. After each send, saveRecord stores the
 * per-item counts and the running cost; long texts are wrapped and paged through static fields
 * moved by prevPage and nextPage.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import app.game.world.GameData;

public final class SmsPaymentPage implements Runnable {
   private int idleState = 0;
   /**
    * State codes matched by paint's case labels: 1 confirms the next message, 2 starts a send, 3
    * means the send failed, 4 means the item is fully paid and 5 means the purchase is done; 100,
    * set while sending, has no field.
    */
   private int sendingState = 1;
   public int sentState = 2;
   private int failedState = 3;
   public int doneState = 4;
   public int confirmState = 5;
   public int pageState = 0;
   public static int instanceCount = 0;
   /**
    * Single shared instance, created when the class loads.
    */
   static SmsPaymentPage instance = new SmsPaymentPage();
   private int selectedButton = 0;
   private int smsIndex = -1;
   private int totalCost = 0;
   private int lastIndex = 0;
   private int frameTick = 0;
   /**
    * Amount (yuan) per item, read at the item index by the send page and at index + 1 by the
    * store's offer text (AboutScreen.drawAbout; PlayerState.delayTimer stays 0), so entry k + 1
    * equals entry k for every offered item. Items 0 and 1 are the two packs (4 yuan; item 0 is
    * the 4-point purchase of the reward code), the others 2 yuan; entry 7 is item 6's offer text.
    */
   private byte[] amounts = {4, 4, 2, 2, 2, 2, 2, 2};
   /** Amount -> price of one message (yuan): amount / price = messages to send. */
   private byte[] priceAmounts = {2, 4};
   /**
    * Parallel to priceAmounts: the price sits at the index where the item's amount is found.
    */
   private byte[] prices = {2, 2};
   /** Messages already sent for each item (reset once the item is paid). */
   private byte[] sentCounts = new byte[8];
   private String destination = "10660000";
   private String messageText = "0";
   /**
    * Paging state for drawPagedText, static so prevPage and nextPage can move it without an
    * instance. pageCount holds the wrapped line count, not a page count, and pageOffset is counted
    * in lines.
    */
   private static int pageCount = 0;
   private static int pageOffset = 0;
   private static int pageSize = 0;
   private static int totalPages = 0;
   private static int currentPage = 1;

   public final void paint(Graphics g) {
      switch(this.pageState) {
      case 1:
         g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         // Worked for item 0 before any send: amount 4 at price 2 gives 2 messages, 0 sent, and
         // the next one is number 1.
         final String confirmText = "共需发送" + this.getSmsCount(this.smsIndex) + "条短信。\n已成功发送" + this.sentCounts[this.smsIndex] + "条，\n将要发送第" + (this.sentCounts[this.smsIndex] + 1) + "条。\n您将选择使用由示例运营商提供游戏风云榜业务，信息费" + this.getPrice(this.smsIndex) + "元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：4000000000。";
         this.drawPagedText(g, confirmText, 10, 10, GameData.screenWidth - 20, GameData.screenHeight - 50, true);
         g.setColor(0xFFFFFF);
         // Anchor 17 is HCENTER | TOP. With selectedButton 0 the confirm label sits on the left
         // and back on the right; any other value swaps them.
         if(this.selectedButton == 0) {
            g.drawString("返回", GameData.screenWidth - 25, GameData.screenHeight - 25, 17);
            g.drawString("确定", 25, GameData.screenHeight - 25, 17);
            return;
         } else {
            g.drawString("返回", 25, GameData.screenHeight - 25, 17);
         }
         g.drawString("确定", GameData.screenWidth - 25, GameData.screenHeight - 25, 17);
         return;
      case 2:
         // Set before the thread starts: a send that ends first must not be overwritten by 100.
         this.pageState = 100;
         (new Thread(this)).start();
         return;
      case 3:
         g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         // A failure leaves sentCounts unchanged, so the number shown is the message that must be
         // sent again.
         String failedText = "发送第" + (this.sentCounts[this.smsIndex] + 1) + "条信息失败,需要重新发送么?";
         this.drawPagedText(g, failedText, 10, 10, GameData.screenWidth - 20, GameData.screenHeight - 50, true);
         g.setColor(0xFFFFFF);
         if(this.selectedButton == 0) {
            g.drawString("返回", GameData.screenWidth - 25, GameData.screenHeight - 25, 17);
            g.drawString("确定", 25, GameData.screenHeight - 25, 17);
            return;
         } else {
            g.drawString("返回", 25, GameData.screenHeight - 25, 17);
         }
         g.drawString("确定", GameData.screenWidth - 25, GameData.screenHeight - 25, 17);
         return;
      case 4:
         String sentText = "信息发送成功!请保存游戏,以保证购买项目生效!";
         g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         this.drawPagedText(g, sentText, 10, 10, GameData.screenWidth - 20, GameData.screenHeight - 50, true);
         return;
      case 5:
         String successText = "恭喜你，购买成功！请按确定键返回游戏。";
         g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         this.drawPagedText(g, successText, 10, 10, GameData.screenWidth - 20, GameData.screenHeight - 50, true);
         g.setColor(0xFFFFFF);
         if(this.selectedButton == 0) {
            g.drawString("确定", 25, GameData.screenHeight - 25, 17);
            return;
         }

         // Falls through to default, which only breaks.
         g.drawString("确定", GameData.screenWidth - 25, GameData.screenHeight - 25, 17);
      default:
         break;
      case 100:
         g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         this.drawWrappedLines(g, "发送中...", GameData.screenWidth - 20, 10, 10, 25, 0xFFFFFF);
      }

   }

   public final void run() {
      this.pageState = 100;
      String destination = this.destination;
      String messageText = this.messageText;
      MessageConnection connection = null;

      try {
         String address = "sms://" + destination;
         connection = (MessageConnection)Connector.open(address);
         TextMessage message = (TextMessage)connection.newMessage("text");
         message.setAddress(address);
         message.setPayloadText(messageText);
         connection.send(message);
         // Counted only after send returns. Item 0 goes from 0 to 1 on its first message and
         // returns to the confirm page; its second message reaches the count of 2, resets it to 0
         // and shows the done page.
         this.sentCounts[this.smsIndex]++;
         this.totalCost += this.getPrice(this.smsIndex);
         if(this.sentCounts[this.smsIndex] >= this.getSmsCount(this.smsIndex)) {
            this.sentCounts[this.smsIndex] = 0;
            this.pageState = this.doneState;
         } else {
            this.pageState = this.sendingState;
         }

         // Saved after the state change, so the page already reflects the send even if saving
         // fails; saveRecord swallows its own errors.
         this.saveRecord();
      } catch (SecurityException securityException) {
         this.pageState = this.failedState;
      } catch (IOException ioException) {
         ioException.printStackTrace();
         this.pageState = this.failedState;
      } finally {
         try {
            // Closed on every path; a close error is ignored because the page state is already
            // set.
            if(connection != null) {
               connection.close();
            }
         } catch (IOException closeException) {
            ;
         }

      }

   }

   public final void resumeFromFailure() {
      // Only the failed state moves on. State 2 makes the next paint start a new thread that
      // resends the same message.
      if(this.pageState == this.failedState) {
         this.pageState = this.sentState;
      }

   }

   public final void selectItem(int index, int mode) {
      // Opens the confirm page for the item. Its sentCounts entry is kept, so an item paid in part
      // earlier resumes at its next message.
      this.smsIndex = index;
      this.pageState = this.sendingState;
   }

   /**
    * For index 0 the text states a total of 4 yuan, 2 messages and 2 yuan each, taken from
    * amounts, getSmsCount and getPrice.
    */
   public final String buildPurchaseText(int index) {
      StringBuffer buffer = (new StringBuffer()).append("您将选择使用由示例运营商提供游戏风云榜业务，信息费共计");
      String text = buffer.append(this.amounts[index]).append("元，购买此产品，需要发送").append(this.getSmsCount(index)).append("条短信购买此产品，").append(this.getPrice(index)).append("元/条（不含通信费），继续点播开始享受服务，返回则不扣费。客服电话：4000000000。").toString();
      return text;
   }

   private int getSmsCount(int index) {
      // Integer division: amount 4 at price 2 gives 2 messages, and amount 2 at price 2 gives 1.
      byte amount = this.amounts[index];
      return amount / this.getPrice(index);
   }

   private int getPrice(int index) {
      byte amount = this.amounts[index];
      // Linear search of priceAmounts for the item's amount: 4 is found at index 1 and 2 at index
      // 0. An amount that isn't listed leaves priceIndex at -1, and prices[-1] then throws
      // ArrayIndexOutOfBoundsException, so every amount must appear in priceAmounts.
      int priceIndex = -1;

      for(int candidate = 0; candidate < this.priceAmounts.length; ++candidate) {
         if(this.priceAmounts[candidate] == amount) {
            priceIndex = candidate;
            break;
         }
      }

      return this.prices[priceIndex];
   }

   private final void saveRecord() {
      try {
         // Opened with createIfNecessary false, so a missing store throws and the catch below
         // skips the save. Records 1 and 2 are overwritten only when the store already has
         // records.
         RecordStore store = RecordStore.openRecordStore("PaymentDB", false);
         String counts = new String();
         if(store.getNumRecords() > 0) {
            // Each count is appended as decimal text, so counts 1,0,0,0,0,0,0,0 make record 1
            // "10000000". With the shown amounts every count is 0 or 1 after a send, one character
            // per item.
            for(int index = 0; index < this.sentCounts.length; ++index) {
               counts = counts + this.sentCounts[index] + "";
            }

            byte[] countBytes = counts.getBytes();
            store.setRecord(1, countBytes, 0, countBytes.length);
            byte[] costBytes = new byte[1];
            // The cast keeps only the low 8 bits: a totalCost of 260 is stored as 4.
            costBytes[0] = (byte)this.totalCost;
            store.setRecord(2, costBytes, 0, costBytes.length);
         }

         store.closeRecordStore();
      } catch (Exception exception) {
         ;
      }
   }

   private int drawWrappedLines(Graphics g, String text, int maxWidth, int x, int y, int lineHeight, int color) {
      int lineCount = 0;
      int startY = y;
      g.setColor(color);

      while(true) {
         Font font = g.getFont();
         int lineWidth = 0;

         // lineEnd stays 0 when the rest of the text fits on one line
         int lineEnd = 0;
         // Measures character by character with the current font. A '\n' ends the line and is
         // consumed, and the character that would push lineWidth past maxWidth starts the next
         // line.
         for(int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            if(ch == '\n') {
               lineEnd = index + 1;
               break;
            }

            lineWidth += font.charWidth(ch);
            if(lineWidth > maxWidth) {
               lineEnd = index;
               break;
            }
         }

         // A first character wider than maxWidth also leaves lineEnd at 0, so the whole remainder
         // is drawn as one line and the loop ends.
         if(lineEnd == 0) {
            // Lines outside startY up to screenHeight are still counted, so the return value is
            // the full line count that paging relies on.
            if(y >= startY && y < GameData.screenHeight) {
               g.drawString(text, x, y, 0);
            }

            ++lineCount;
            return lineCount;
         }

         String line = text.charAt(lineEnd - 1) == '\n'?text.substring(0, lineEnd - 1):text.substring(0, lineEnd);
         if(y >= startY && y < GameData.screenHeight) {
            g.drawString(line, x, y, 0);
         }

         ++lineCount;
         text = text.substring(lineEnd, text.length());
         // Advances by a fixed 25 px per line.
         y += 25;
      }
   }

   private void drawPagedText(Graphics g, String text, int x, int y, int width, int height, boolean scrollable) {
      // Rounded down to whole 25-px lines: with a screen height of 320, height is 270, clipHeight
      // 250 and pageSize 10 lines.
      int clipHeight = height / 25 * 25;
      int lineHeight = 25;
      g.setClip(10, 10, width, clipHeight);
      // Starting pageOffset lines above the top shifts the wanted page into the clip, which hides
      // the lines above and below it.
      pageCount = (byte)this.drawWrappedLines(g, text, width, 10, 10 - pageOffset * lineHeight, lineHeight, 0xFFFFFF);
      pageSize = (byte)(clipHeight / lineHeight);
      // Ceiling division: 23 lines at 10 per page gives 2 + 1 = 3 pages.
      totalPages = (byte)(pageCount / pageSize);
      totalPages = totalPages + (pageCount % pageSize != 0?1:0);
      if(totalPages > 1) {
         g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         g.drawString(currentPage + " / " + totalPages, GameData.screenWidth / 2, GameData.screenHeight - 25, 17);
      }

      g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
   }

   public static void prevPage() {
      // Steps back one page; from offset 0 it wraps to the last page instead.
      if(pageOffset > 0) {
         pageOffset -= pageSize;
         --currentPage;
         if(pageOffset < 0) {
            pageOffset = 0;
            currentPage = 0;
         }
      } else if(pageOffset == 0) {
         // pageSize is 0 until drawPagedText has run, and this line divides by it. With 23 lines
         // and pageSize 10 the last page starts at 20; with 20 lines the computed start of 20 is
         // past the end, so the code below steps back to 10.
         pageOffset = pageCount / pageSize * pageSize;
         pageOffset = (byte)pageOffset;
         currentPage = totalPages;
         if(pageCount % pageSize == 0) {
            pageOffset -= pageSize;
         }
      }

   }

   public static void nextPage() {
      // Advances while another page starts before the last line, otherwise wraps to page 1: for 23
      // lines the offsets go 0, 10, 20 and back to 0.
      if(pageOffset + pageSize < pageCount) {
         pageOffset += pageSize;
         ++currentPage;
      } else {
         pageOffset = 0;
         currentPage = 1;
      }

   }

   /**
    * Restores the first page; the static fields otherwise keep the previous text's page.
    */
   public static void resetPaging() {
      pageCount = 0;
      pageOffset = 0;
      pageSize = 0;
      totalPages = 0;
      currentPage = 1;
   }
}
