/*
 * Keeps an in-memory list of AlarmLog entries and moves it to and from a private app file. load
 * fills the list by deserializing objects one after another, insertFirst puts a new entry at the
 * front, and save writes the whole list back as a sequence of objects in list order. A save
 * followed by a load therefore restores the same order.
 */
package com.lorbemex.suv.storage;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * Persists alarm logs to internal storage.
 */
public final class AlarmLogStore {

    private Context context;
    private String fileName;
    /**
     * Scratch copy used only by insertFirst; after a call it still holds the list as it was before
     * the insert.
     */
    private ArrayList<AlarmLog> previousLogs = new ArrayList<AlarmLog>();
    /**
     * load returns this same list object, so callers holding its result see later inserts and
     * loads.
     */
    public ArrayList<AlarmLog> alarmLogs = new ArrayList<AlarmLog>();

    public AlarmLogStore(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    /**
     * Replaces the in-memory list with the file contents. Reading normally ends when the stream
     * runs out, which raises EOFException and lands in the IOException branch; the file is closed
     * either way. On any failure the logs read so far are kept and returned.
     */
    public final ArrayList<AlarmLog> load() {
        this.alarmLogs.clear();
        try (InputStream in = this.context.openFileInput(this.fileName)) {
            ObjectInputStream ois = openLogInput(in);
            for (Object obj = ois.readObject(); obj != null; obj = ois.readObject()) {
                this.alarmLogs.add((AlarmLog) obj);
            }
            ois.close();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return this.alarmLogs;
    }

    /**
     * Only the AlarmLog class descriptor is accepted; any other class fails with
     * InvalidClassException, an IOException, so load keeps what it read before it.
     */
    private static ObjectInputStream openLogInput(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!AlarmLog.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in alarm log");
                }
                return super.resolveClass(desc);
            }
        };
    }

    public final void insertFirst(AlarmLog log) {
        this.previousLogs.clear();
        // Example: [a, b] with log c becomes [c, a, b].
        if (this.alarmLogs.size() != 0) {
            this.previousLogs.addAll(this.alarmLogs);
            this.alarmLogs.clear();
            this.alarmLogs.add(log);
            for (AlarmLog previousLog : this.previousLogs) {
                this.alarmLogs.add(previousLog);
            }
        } else {
            this.alarmLogs.add(log);
        }
    }

    public final void save() {
        try {
            // MODE_PRIVATE replaces any existing file, so after every write succeeds the file
            // holds exactly the current list.
            ObjectOutputStream oos = new ObjectOutputStream(this.context.openFileOutput(this.fileName, Context.MODE_PRIVATE));
            for (AlarmLog log : this.alarmLogs) {
                oos.writeObject(log);
            }
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
