/*
 * Ties the MIDlet lifecycle to one GameCanvas. The constructor publishes the instance statically
 * and builds the canvas. startApp shows the canvas, pauseApp forwards to it, and exitApp lets
 * other code end the application through the static instance.
 */
package ahu.xj.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;

/**
 * 游戏的主类，负责应用程序的生命周期管理。
 */
public class GameMidlet extends MIDlet {

    public static GameMidlet instance;

    private static GameCanvas canvas;

    public GameMidlet() {
        instance = this;
        canvas = new GameCanvas();
    }

    protected void pauseApp() {
        canvas.onPause();
    }

    protected void startApp() {
        // 启动时，将游戏画布设置为当前显示的屏幕。Display.getDisplay()用于获取当前应用程序的 Display 实例
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {

    }

    /**
     * Depends on instance having been set by the constructor; it is cleared to null once the
     * application is destroyed.
     */
    public static void exitApp() {
        try {
            // 销毁当前应用（参数true表示应用不接受条件，强制销毁）
            instance.destroyApp(true);
            // 通知系统，应用已经被销毁，系统会进行清理和资源回收等操作
            instance.notifyDestroyed();
            // 将静态的instance设置为null，这样可以释放对应用实例的引用
            instance = null;
        } catch (MIDletStateChangeException error) {
            error.printStackTrace();
        }
    }
}
