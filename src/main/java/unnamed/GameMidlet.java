package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static GameCanvas canvas;

    public GameMidlet(GameCanvas gc) {
        instance = this;
        canvas = gc;
        Display.getDisplay(this).setCurrent(gc);
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopThread(true);
    }

    /**
     * A thread is only started when none exists and the canvas is running; otherwise this is a
     * resume. The lock on pauseLock keeps this from overlapping other code that locks it.
     */
    protected void startApp() {
        GameCanvas gc = canvas;
        synchronized (gc.pauseLock) {
            if (gc.gameThread == null && gc.running) {
                gc.pauseState = 0;
                gc.gameThread = new Thread(gc);
                gc.gameThread.start();
            } else {
                gc.resumeLoop();
            }
        }
    }
}
