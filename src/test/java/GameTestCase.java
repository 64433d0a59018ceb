import java.util.Vector;

import org.junit.After;

/**
 * A test that plays the game, and maybe its next start, and stops both afterwards.
 */
public abstract class GameTestCase {

    protected Game game;
    protected Game next;

    @After
    public void stopGames() throws Exception {
        if (game != null) {
            game.stop();
        }
        if (next != null) {
            next.stop();
        }
    }

    static Vector records(String store) {
        ScoreStore scores = new ScoreStore();
        scores.open(store);
        Vector records = scores.readAllRecords();
        scores.close();
        return records;
    }

    static boolean shows(String texts, String text) {
        return texts.indexOf(text) >= 0;
    }
}
