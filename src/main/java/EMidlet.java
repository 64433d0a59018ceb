import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It makes the one GameScreen and starts its loop once; every
 * startApp shows the screen again, so a resumed MIDlet comes back to it.
 */
public class EMidlet extends MIDlet {

    private GameScreen gameScreen;

    protected void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameScreen(this);
            gameScreen.startGameThread();
        }
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    /**
     * GameScreen.hideNotify pauses play and writes the save when the canvas leaves the screen.
     */
    protected void pauseApp() {
    }

    /**
     * GameScreen.exitGame stops the timer and music and writes the save before it calls this.
     */
    protected void destroyApp(boolean unconditional) {
    }
}
