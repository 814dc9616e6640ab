// Stand-in for the phone runtime: the MIDP RecordStore, one file a store in the folder named by
// the system property rms.dir (default: rms under the working directory).
package com.a.a.l;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class f {
    private final File file;
    private final Hashtable records = new Hashtable();
    private int nextId = 1;

    private f(File file) {
        this.file = file;
    }

    /** openRecordStore */
    public static f c(String name, boolean createIfMissing) throws g, h {
        File file = new File(System.getProperty("rms.dir", "rms"), name + ".rms");
        // Each call reads the file into a new store object, unlike MIDP, where opening a store
        // that is already open gives back the same object.
        f store = new f(file);
        if (!file.exists()) {
            if (!createIfMissing) {
                throw new h(name);
            }
            store.write();
            return store;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            store.nextId = in.readInt();
            for (int n = in.readInt(); n > 0; n--) {
                int id = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                store.records.put(Integer.valueOf(id), data);
            }
        } catch (IOException e) {
            throw new g(e.toString());
        }
        return store;
    }

    private void write() throws g {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(nextId);
            out.writeInt(records.size());
            for (int id = 1; id < nextId; id++) {
                byte[] data = (byte[]) records.get(Integer.valueOf(id));
                if (data != null) {
                    out.writeInt(id);
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
        } catch (IOException e) {
            throw new g(e.toString());
        }
    }

    /** getNumRecords */
    public int eq() throws g {
        return records.size();
    }

    /** getNextRecordID */
    public int es() throws g {
        return nextId;
    }

    /** getRecord */
    public byte[] aT(int id) throws g, i {
        byte[] data = (byte[]) records.get(Integer.valueOf(id));
        if (data == null) {
            throw new i("no record " + id);
        }
        // A record added with no bytes comes back as an empty array, unlike MIDP, whose getRecord
        // gives null for a record with no data.
        return data.clone();
    }

    /** deleteRecord */
    public void aR(int id) throws g, i {
        if (records.remove(Integer.valueOf(id)) == null) {
            throw new i("no record " + id);
        }
        write();
    }

    /** addRecord: returns the new record's id. */
    public int e(byte[] data, int off, int len) throws g {
        byte[] copy = new byte[len];
        // Null data throws here even when len is 0, unlike MIDP, which accepts null data for an
        // empty record.
        System.arraycopy(data, off, copy, 0, len);
        records.put(Integer.valueOf(nextId), copy);
        nextId++;
        write();
        return nextId - 1;
    }

    /** closeRecordStore */
    public void ep() throws g {
    }
}
