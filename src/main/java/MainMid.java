/*
 * MIDlet entry: the constructor stores the Display and builds one GameCanvas. startApp starts that
 * canvas and makes it the current screen, and pauseApp forwards to the canvas hideNotify.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMid extends MIDlet {

    private GameCanvas gameScreen = null;
    boolean ready = false;
    Display display;

    public MainMid() {

        ready = false;
        //记录Display对象
        display = Display.getDisplay(this);
        //创建自定义的Canvas类的实例
        gameScreen = new GameCanvas(this);
        // startApp starts the canvas only after the constructor has finished.
        ready = true;
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        this.notifyDestroyed();
    }

    protected void pauseApp() {
        gameScreen.hideNotify();
    }

    protected void startApp()
            throws MIDletStateChangeException {
        if (ready) {
            gameScreen.start();//让游戏开始
        }
        //让屏幕显示我们为这个MIDlet创建的屏幕
        display.setCurrent(gameScreen);
    }

   /**
    * Sends url to the platform. A ConnectionNotFoundException is only printed.
    */
   public void openUrl(String url) {
        try {
            this.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }



}
