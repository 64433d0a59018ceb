import java.util.TimerTask;

/**
 * One tick of the game clock; GameScreen's startTimer runs it every 100 ms. Each tick asks for
 * one scroll step (carried out by paint), one logic pass and one step of a running lane change
 * (both carried out by run()), moves the item draw phase on and counts grabTimer down.
 */
public class GameTimerTask extends TimerTask {

    private GameScreen screen;

    public GameTimerTask(GameScreen screen) {
        this.screen = screen;
    }

    public void run() {
        screen.scrollPending++;
        screen.frameTicks++;
        screen.flapPending++;
        screen.drawPhase++;
        screen.grabTimer--;
    }
}
