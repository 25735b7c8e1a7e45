/*
 * Stand-in for MIDP's record store (javax.microedition.rms.RecordStore; the real runtime is not
 * available here). A store keeps each record as a file "<name>.<id>" (ids from 1) in the folder
 * "rms" of the activity's files folder, or of the temp folder when no activity runs. Failures
 * that MIDP reports as RecordStoreException come out as IllegalStateException.
 */
package javax.microedition.rms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class RecordStore {
    private final File folder;
    private final String name;

    private RecordStore(File folder, String name) {
        this.folder = folder;
        this.name = name;
    }

    /**
     * The runtime's activity is looked up by name, so this class links to no Android class (under
     * the test runner, javax classes load outside the Android sandbox).
     */
    private static File folder() {
        File base = new File(System.getProperty("java.io.tmpdir"));
        try {
            Class<?> host = Class.forName("org.briviro.core.BriviroActivity", true, Thread.currentThread().getContextClassLoader());
            Object activity = host.getField("instance").get(null);
            if (activity != null) {
                base = (File) host.getMethod("getFilesDir").invoke(activity);
            }
        } catch (ReflectiveOperationException e) {
            // No runtime activity: the temp folder keeps the records.
        }
        return new File(base, "rms");
    }

    public static RecordStore openRecordStore(String name, boolean createIfNecessary) {
        RecordStore store = new RecordStore(folder(), name);
        // Without record 1 a store counts as missing, though MIDP finds an empty store once
        // created.
        if (!createIfNecessary && !store.file(1).exists()) {
            throw new IllegalStateException("record store not found: " + name);
        }
        store.folder.mkdirs();
        return store;
    }

    public static void deleteRecordStore(String name) {
        RecordStore store = new RecordStore(folder(), name);
        // A missing store is ignored here; MIDP throws RecordStoreNotFoundException.
        for (int id = 1; store.file(id).delete(); id++) {
            // Deletes records 1, 2, ... until one is missing.
        }
    }

    private File file(int id) {
        return new File(folder, name + "." + id);
    }

    public int getNumRecords() {
        int count = 0;
        while (file(count + 1).exists()) {
            count++;
        }
        return count;
    }

    public int addRecord(byte[] data, int offset, int length) {
        int id = getNumRecords() + 1;
        setRecord(id, data, offset, length);
        return id;
    }

    public void setRecord(int id, byte[] data, int offset, int length) {
        try (FileOutputStream out = new FileOutputStream(file(id))) {
            out.write(data, offset, length);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] getRecord(int id) {
        try (RandomAccessFile in = new RandomAccessFile(file(id), "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            throw new IllegalStateException("invalid record id " + id, e);
        }
    }

    public void closeRecordStore() {
    }
}
