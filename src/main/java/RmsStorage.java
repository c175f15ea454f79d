/*
 * Keeps one byte array per record store name in MIDP RMS, read or written as record 1, and closes
 * the store in a finally block on every path once it is open. Loading gives null for a missing or
 * empty store, while saving creates the store when needed.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RmsStorage {
    // One record store per name, holding its data as record 1
    static byte[] loadData(String name) throws RecordStoreException {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(name, false);
        }
        catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            if (rs.getNumRecords() == 0) {
                return null;
            }
            return rs.getRecord(1);
        }
        finally {
            rs.closeRecordStore();
        }
    }

    static void saveData(String name, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() == 0) {
                // The data must not be null, since its length is read.
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        }
        finally {
            rs.closeRecordStore();
        }
    }
}
