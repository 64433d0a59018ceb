/*
 * Tests ScoreStore against one host that is started before the first test and stopped after the
 * last. Each test fills a named store through filled, reads it back and closes it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScoreStore over the record stores of a running MicroEmulator.
 */
public class ScoreStoreTest {

    private static Game game;

    @BeforeClass
    public static void startHost() {
        game = Game.start();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        game.stop();
    }

    /**
     * Returns the store still open, so the caller must close it.
     */
    private static ScoreStore filled(String name, String[] records) {
        ScoreStore store = new ScoreStore();
        store.open(name);
        for (int n = 0; n < records.length; n++) {
            store.addRecord(records[n]);
        }
        return store;
    }

    @Test
    public void readAllRecordsKeepsTheOrderTheyWereAdded() {
        ScoreStore store = filled("order", new String[] {"6", "15", "120", "0"});
        assertEquals("[6, 15, 120, 0]", store.readAllRecords().toString());
        store.close();
    }

    @Test
    public void readRecordsPutsTheHighestTextFirst() {
        ScoreStore store = filled("scores", new String[] {"0040", "0350", "000", "1200", "0120"});
        // The order is by text, not by number: character by character, "0040" ranks above "000"
        // because '4' beats '0' in the third place.
        assertEquals("[1200, 0350, 0120, 0040, 000]", store.readRecords().toString());
        store.close();
    }

    @Test
    public void deleteStoreEmptiesItAndAMissingStoreIsNoError() {
        filled("gone", new String[] {"1"}).close();
        ScoreStore.deleteStore("gone");
        // A second delete, on a store that no longer exists, must not throw.
        ScoreStore.deleteStore("gone");
        ScoreStore store = new ScoreStore();
        store.open("gone");
        // Reopening the name gives an empty store, so the earlier "1" is gone.
        assertEquals(0, store.readAllRecords().size());
        store.close();
    }
}
