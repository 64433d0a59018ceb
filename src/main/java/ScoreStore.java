import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game's record store: each record holds one string. GameScreen keeps its save in
 * "GameName" and its high scores in "HighScore".
 */
public class ScoreStore {

    private RecordStore recordStore;

    /**
     * Opens the named store, creating it if it is missing.
     */
    public void open(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public void close() {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public void addRecord(String text) {
        try {
            byte[] data = text.getBytes();
            recordStore.addRecord(data, 0, data.length);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every record's string, in the order the records were added.
     */
    public Vector readAllRecords() {
        Vector records = new Vector();
        try {
            int nextId = recordStore.getNextRecordID();
            for (int id = 1; id < nextId; id++) {
                records.addElement(new String(recordStore.getRecord(id)));
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return records;
    }

    /**
     * Every record's string, highest first compared as text.
     */
    public Vector readRecords() {
        Vector records = readAllRecords();
        for (int n = 1; n < records.size(); n++) {
            String record = (String) records.elementAt(n);
            int at = n;
            while (at > 0 && ((String) records.elementAt(at - 1)).compareTo(record) < 0) {
                records.setElementAt(records.elementAt(at - 1), at);
                at--;
            }
            records.setElementAt(record, at);
        }
        return records;
    }

    /**
     * Deletes the named store; a store that isn't there is no error.
     */
    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }
}
