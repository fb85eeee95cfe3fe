/*
 * Holds static state and drawing code for two menu-style screens: a choice screen that shows text
 * from the shared animation object with confirm and back labels, and a score-upload screen whose
 * content depends on uploadState. loadData reads a resource as two header bytes, nine
 * length-prefixed UTF-8 strings and an optional embedded image. It keeps the strings in dataFields
 * and parses three of them into the view size and frame count. init must run before either draw
 * method, since both paint through uploadPanel, which init creates.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.combat.ui.GraphicsCanvas;
import app.combat.ui.PanelView;
import app.combat.movement.Game;

public class GameMenuScreen {
	/**
	 * Read by drawChoiceScreen for its text, so it must be assigned before that method runs.
	 */
	static Animation animation;

	    static final byte STATE_ACTIVE = 1;
	    static final byte STATE_DONE = 2;
	    static final byte STATE_IDLE = 0;
	    static final byte STATE_NONE = 0;
	    static String dataPath = "/sms.dat";
	    static String label = "少年包拯";
	    static String channelId = "017";
	    static String productCode = "N7370";

	    static String smsDir = "sms";
	    static PanelView uploadPanel;
	    /**
	     * Selects what drawUploadScreen paints: 0 the score summary with upload and back labels, 1
	     * a progress message, 2 the text in moreText, 3 a timeout message; any other value leaves
	     * only the frame.
	     */
	    static int uploadState = 0;

	    /**
	     * The first two bytes of the loaded file, stored raw; loadData does not interpret them.
	     */
	    static byte[] headerBytes;
	    static byte headerFlag = 0;
	    static Image topImage;
	    static Image bottomImage;

	    /**
	     * The nine strings read by loadData, in file order; entries 5, 6 and 7 must hold integers
	     * or parsing stops there.
	     */
	    static String[] dataFields;
	    static String message;
	    static int pendingCount = 0;
	    static boolean loaded = false;
	    static String status = "";
	    static String gameInfo =  "";
	    static String moreText = "";

	    static int viewWidth = 0;
	    static int viewHeight = 0;
	    static int frameCount = 0;
	    /**
	     * Copied once when this class is initialised, so later changes to Animation.bgColor are
	     * not seen here.
	     */
	    static int bgColor = Animation.bgColor;
	    static boolean hasMore;

	    static void init(MIDlet midlet, Display display, Displayable prevDisplayable) {
	        // A fresh panel is needed because drawChoiceScreen only sets text on an empty panel,
	        // and resetting uploadState makes the next upload screen open on the score summary.
	        uploadPanel = new PanelView();
	        uploadState = 0;

	        int[] colors = new int[] {
	            16777215, 16777215, 16776960, 65280, 255
	        };
	        // The colours are applied only if the shared panel already exists; otherwise this call
	        // drops them.
	        if (GameCanvas.smsPanel != null) {
	            PanelView.setColors(GameCanvas.smsPanel, colors);
	        }

	        gameInfo = "游戏名称：#r(新)青天传奇#r开发商：#r星海互娱#r客服联系人：#r王芳#r邮箱：#rsupport@studio.example#r客服电话：#r4000000000#r星海互娱为(新)青天传奇的软件著作权人";

	    }

	    /**
	     * Returns the embedded image, or null when its stored length is 0 or a step fails before
	     * it is decoded; a failure is printed and ends the load at that step, so later fields stay
	     * null or keep their old values.
	     */
	    static Image loadData(String path) {
	        Image img = null;

	        DataInputStream dis = null;

	        dataFields = new String[9];
	        headerBytes = new byte[2];
	         Object temp = new Object();

	        try {
	            // If the resource does not exist the stream wraps null and the first read throws,
	            // which the catch turns into a null result.
	            dis = new DataInputStream(temp.getClass().getResourceAsStream(path));
	            byte[] buf = new byte[1];
	            dis.read(buf);
	            headerBytes[0] = buf[0];
	            dis.read(buf);
	            headerBytes[1] = buf[0];

	            // Each field is a 2-byte little-endian length followed by that many bytes; for
	            // example length bytes 05 00 give 5, so the next five bytes become the field.
	            for (int i = 0; i < 9; i++) {
	                byte[] header = new byte[2];
	                dis.readFully(header);
	                // A length of 0x8000 or more reads as negative, so the array allocation throws
	                // and the catch ends the load.
	                short dataLen = readShort(header);
	                byte[] data = new byte[dataLen];
	                dis.readFully(data);
	                dataFields[i] = readString(data);
	                System.out.println("data="+dataFields[i]);
	            }

	            byte[] imgLenBuf = new byte[2];
	            dis.readFully(imgLenBuf);
	            short imgLen = readShort(imgLenBuf);
	            // A zero length means the file carries no image, leaving img null.
	            if (imgLen != 0) {
	                byte[] imgData = new byte[imgLen];
	                dis.readFully(imgData);
	                img = Image.createImage(imgData, 0, imgData.length);
	            }

	            dis.close();
	            dis = null;

	            // parseInt throws on a non-numeric field, and the catch then still returns the
	            // image decoded above.
	            viewWidth = Integer.parseInt(dataFields[5]);
	            viewHeight = Integer.parseInt(dataFields[6]);
	            frameCount = Integer.parseInt(dataFields[7]);

	            System.gc();
	        } catch (Exception e) {
	        	System.out.println("LoadData:"+e.toString());
	        	e.printStackTrace();
	        }

	        return img;
	    }

	    // little-endian 16-bit value from the first two bytes
	    public static short readShort(byte[] buffer) {
	        // Masking each byte with 255 stops sign extension; bytes 0x34, 0x12 give 0x1234 =
	        // 4660, while 0xFF, 0xFF give -1 after the cast.
	        short short1 = (short)(buffer[0] & 255 | (buffer[1] & 255) << 8);
	        return short1;
	    }

	    /**
	     * Decodes the bytes as UTF-8 and trims characters up to space, so trailing spaces or zero
	     * bytes are removed; on a decoding error it prints the error and returns an empty string.
	     */
	    public static String readString(byte[] buffer) {
	        String str = "";
	        try {
	            str = new String(buffer, "UTF-8");
	            str = str.trim();
	        } catch (Exception e) {
	        	System.out.println("getString:"+e.toString());
	        }
	        return str;
	    }

	    static void reset() {
	    }

	    /**
	     * Clears the screen to black and paints the menu text in white; the status parameter hides
	     * the static field of that name and puts the confirm label at bottom left when true,
	     * bottom right when false.
	     */
	    static void drawChoiceScreen(GraphicsCanvas format, int typeMenu, boolean status) {
	    	format.setColor(0);
	        format.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

	        format.setColor(0xFFffFF);

	        // While delayTimer is 0 the text comes from the entry after typeMenu, otherwise from
	        // typeMenu itself; for example typeMenu 2 shows text 3 or text 2. Text is set only on
	        // an empty panel, so the first text stays for later frames.
	        if(GameScreen4.delayTimer==0){
		        if(uploadPanel.isEmpty())uploadPanel.setText(animation.getText(typeMenu+1), Game.screenWidth - 30, Game.screenHeight - 30, false, 0);
			}else{
				if(uploadPanel.isEmpty())uploadPanel.setText(animation.getText(typeMenu), Game.screenWidth - 30, Game.screenHeight - 30, false, 0);
			}
	        uploadPanel.paint(format, 10, 10);

	        if (status) {
	        	format.drawString("确定", 0, Game.screenHeight, 36);
	        	format.drawString("返回", Game.screenWidth, Game.screenHeight, 40);
	    	} else {
	    		format.drawString("返回", 0, Game.screenHeight, 36);
	    		format.drawString("确定", Game.screenWidth, Game.screenHeight, 40);

	        }
	    }

	    static void drawUploadScreen(GraphicsCanvas format) {
	    	format.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	        Particles.drawFrame(format, 8199194, 0, 0, Game.screenWidth, Game.screenHeight, LevelSelectScreen.images[6], LevelSelectScreen.images[5]);
	        System.out.println("UpLoadState:"+uploadState);
	        if (uploadState == 0) {
	            // The summary is rebuilt from the GameScreen3 counters on every call, so it
	            // reflects their current values.
	            uploadPanel.setText("本次杀敌积分：" + GameScreen3.statD + "#r本次击杀首领积分：" + GameScreen3.statE + "#r小游戏积分："
	            		+ GameScreen3.killCount + "#r猜谜积分："
	                		+ GameScreen3.statF + "#r成就积分："
	                		+ GameScreen3.statG
	                                        + "#r#t#t您可以免费上传QQ游戏积分（不含通信费）参与排名。与本游戏的其他玩家和QQ好友进行挑战，还有机会赢得游戏奖励！进入游戏论坛产看更多详细PK战况。"
	                                        , Game.screenWidth - 20, Game.screenHeight - 30, false, 0);
	            format.setColorRgb(255, 255, 255);
	            uploadPanel.paint(format, 10, 10);
	            // The page indicator is drawn only when the text needs more than one page.
	            if(uploadPanel.getPageCount()>1){
	            	format.drawString(uploadPanel.getCurrentPage()+" / "+ uploadPanel.getPageCount(), Game.screenWidth/2, Game.screenHeight-25, 17);
	            }
	            format.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	            format.setColorRgb(255, 255, 255);
	            // confirmOnLeft decides which bottom corner holds the upload label; back goes to
	            // the other one.
	            if (Game.confirmOnLeft) {
	            	format.drawString("上传", 5, Game.screenHeight, 36);
	            	format.drawString("返回", Game.screenWidth - 5, Game.screenHeight, 40);
		    	} else {
		    		format.drawString("返回", 5, Game.screenHeight, 36);
		    		format.drawString("上传", Game.screenWidth - 5, Game.screenHeight, 40);
		        }
	        } else if (uploadState == 1) {
	        	format.setColorRgb(255, 255, 255);
	        	format.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	        	format.drawString("上传中", Game.screenWidth/2, Game.screenHeight/2, 33);
	        } else if (uploadState == 2) {
	        	// This text area is sized from screenWidth - 16 and screenHeight - 33, so it is 4
	        	// pixels wider and 3 shorter than the summary's.
	        	uploadPanel.setText(moreText, Game.screenWidth - 16, Game.screenHeight - 33, false, 0);

	        	format.setColorRgb(255, 255, 255);
	        	uploadPanel.paint(format, 10, 10);
	        	 if(uploadPanel.getPageCount()>1){
	 	            	format.drawString(uploadPanel.getCurrentPage()+" / "+ uploadPanel.getPageCount(), Game.screenWidth/2, Game.screenHeight-25, 17);
	 	            }
	 	            format.setColorRgb(255, 255, 255);

	        	if (Game.confirmOnLeft) {
	        		format.drawString("更多战况", 0, Game.screenHeight, 36);
	        		format.drawString("返回", Game.screenWidth - 5, Game.screenHeight, 40);
	            } else {
	              	format.drawString("返回", 5, Game.screenHeight, 36);
	             	format.drawString("更多战况", Game.screenWidth, Game.screenHeight, 40);

	              }
            }else if (uploadState == 3) {
            	// The timeout message stays centred in both layouts; only the back label moves, to
            	// the right corner when confirmOnLeft is set.
            	format.setColorRgb(255, 255, 255);
            	if (Game.confirmOnLeft) {
            		format.drawString("上传超时", Game.screenWidth/2, Game.screenHeight/2, 33);
            		format.drawString("返回", Game.screenWidth - 5, Game.screenHeight, 40);
            	} else {
            		format.drawString("上传超时", Game.screenWidth/2, Game.screenHeight/2, 33);
            		format.drawString("返回", 5, Game.screenHeight, 36);
                }
            }
	    }

	    static void setIndex(int i) {

	    }
}
