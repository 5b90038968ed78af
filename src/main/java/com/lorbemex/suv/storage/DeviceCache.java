/*
 * Keeps the saved devices in a static Vector and mirrors each one as a serialized DeviceInfo file
 * in one fixed directory. saveDevice writes a new file and appends to the list, reloadDevices
 * rebuilds the list from the files, and deleteDevice and updateDevice find a device's file by
 * reading every file and matching the name field. Callers address devices by list index, which
 * shifts after a delete or reload. Every change takes the ReentrantLock; deleteDevice,
 * reloadDevices and updateDevice also hold the class monitor, saveDevice takes only the lock, and
 * indexOf, indexOfSerialKey and getDeviceCount take neither.
 */
package com.lorbemex.suv.storage;

import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.util.FileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public final class DeviceCache {
    /**
     * Shared by every caller through getDevices, which hands out this live Vector rather than a
     * copy.
     */
    private static Vector<DeviceInfo> devices = new Vector<>();
    /**
     * Held across each file operation together with the list change that goes with it.
     */
    private static ReentrantLock lock;

    static {
        DeviceCache.lock = new ReentrantLock();
    }

    /**
     * Linear search using DeviceInfo.equals; returns -1 when no entry matches.
     */
    public static int indexOf(final DeviceInfo deviceInfo) {
        for (int i = 0; i < DeviceCache.devices.size(); ++i) {
            if (DeviceCache.devices.get(i).equals(deviceInfo)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entries with a null serialKey are skipped, and a null argument matches nothing, so both
     * cases give -1.
     */
    public static int indexOfSerialKey(final String serialKey) {
        for (int i = 0; i < DeviceCache.devices.size(); ++i) {
            if (DeviceCache.devices.get(i).serialKey != null && DeviceCache.devices.get(i).serialKey.equals(serialKey)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Indexes at or past the end give null; n must not be negative, since Vector.get throws for
     * it.
     */
    public static synchronized DeviceInfo getDevice(final int n) {
        if (n >= DeviceCache.devices.size()) {
            return null;
        }
        return DeviceCache.devices.get(n);
    }

    /**
     * Returns null on any read failure. StreamCorruptedException and FileNotFoundException are
     * caught first and leave the file in place; any other IOException, such as EOFException from
     * an empty file or InvalidClassException, deletes it.
     */
    private static DeviceInfo readDevice(final File file) {
        DeviceInfo deviceInfo = null;
        try {
            final FileInputStream fileInputStream = new FileInputStream(file);
            final ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            deviceInfo = (DeviceInfo) objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
        } catch (ClassNotFoundException ex) {
            FileLogger.logDebug("Hisee:DBCache", "ClassNotFoundException");
            ex.printStackTrace();
        } catch (StreamCorruptedException ex2) {
            FileLogger.logDebug("Hisee:DBCache", "StreamCorruptedException");
            ex2.printStackTrace();
        } catch (FileNotFoundException ex3) {
            FileLogger.logDebug("Hisee:DBCache", "FileNotFoundException");
            ex3.printStackTrace();
        } catch (IOException ex4) {
            FileLogger.logDebug("Hisee:DBCache", "IOException");
            file.delete();
            ex4.printStackTrace();
        }
        return deviceInfo;
    }

    public static synchronized Vector<DeviceInfo> getDevices() {
        return DeviceCache.devices;
    }

    public static int getDeviceCount() {
        return DeviceCache.devices.size();
    }

    public static void deleteDevice(final int n) {
        synchronized (DeviceCache.class) {
            DeviceCache.lock.lock();
            FileLogger.logError("Hisee:DBCache", "delete device index:" + n);
            // Same fixed directory as every other method here; if it is missing, nothing is
            // deleted and the failure is logged.
            final File sysFileLocal = new File("/data/data/com.ppyum.Hisee2/device");
            // n is checked against the list size, not the file count; after a removal, later
            // entries shift down by one index.
            if (sysFileLocal.exists() && n >= 0 && n < DeviceCache.devices.size()) {
                final DeviceInfo delInfo = DeviceCache.devices.get(n);
                FileLogger.logInfo("Hisee:DBCache", "delete device name==" + delInfo.name + "  " + delInfo.serialKey);
                // Files are matched by the name field, not serialKey. An unreadable file is
                // skipped. The list entry is removed only after its file was deleted, and the loop
                // stops at the first deleted match.
                for (final File file : sysFileLocal.listFiles()) {
                    final DeviceInfo deviceInfo2 = readDevice(file);
                    if (deviceInfo2 == null) {
                        continue;
                    }
                    if (delInfo.name.equals(deviceInfo2.name)) {
                        if (file.delete()) {
                            FileLogger.logInfo("Hisee:DBCache", "delete device name:" + delInfo.name + " success ");
                            DeviceCache.devices.remove(n);
                            if (file.exists()) {
                                FileLogger.logInfo("Hisee:DBCache", "delete delInfo.name:" + delInfo.name + " failed 1");
                            }
                            break;
                        }
                        FileLogger.logError("Hisee:DBCache", "delete delInfo.name:" + delInfo.name + " failed 2");
                    }
                }
                // Reached whether or not a matching file was deleted, so a device with no readable
                // file of its name stays in the list.
                DeviceCache.lock.unlock();
                return;
            }
            FileLogger.logError("Hisee:DBCache", "delete device failed");
            DeviceCache.lock.unlock();
        }
    }

    public static boolean saveDevice(final DeviceInfo deviceInfo) {
        FileLogger.logError("Hisee:DBCache", "savefile " + deviceInfo.name);
        DeviceCache.lock.lock();
        final File directory = new File("/data/data/com.ppyum.Hisee2/device");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // The name joins serialKey with the current Date's string form, so each save creates a new
        // file rather than overwriting one; a null serialKey becomes the text null. reloadDevices
        // later keeps one device per name.
        final String fileName = deviceInfo.serialKey + Calendar.getInstance().getTime() + ".ser";
        final File deviceFile = new File(directory, fileName);
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(deviceFile);
            final ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            FileLogger.logDebug("Hisee:DBCache", "savefile oos success");
            objectOutputStream.writeObject(deviceInfo);
            objectOutputStream.flush();
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (FileNotFoundException ex) {
            FileLogger.logDebug("Hisee:DBCache", "FileNotFoundException");
        } catch (IOException ex2) {
            FileLogger.logDebug("Hisee:DBCache", "IOException");
        }
        // The device is kept in memory even when writing the file failed
        FileLogger.logDebug("Hisee:DBCache", "savefile success!");
        // Added without a name check, so saving a name already present makes a second list entry
        // until the next reload.
        DeviceCache.devices.add(deviceInfo);
        DeviceCache.lock.unlock();
        return true;
    }

    public static void reloadDevices() {
        synchronized (DeviceCache.class) {
            FileLogger.logError("Hisee:DBCache", "Reload device");
            DeviceCache.lock.lock();
            // The list is cleared before the directory check, so a missing directory leaves it
            // empty.
            DeviceCache.devices.clear();
            final File sysFileLocal = new File("/data/data/com.ppyum.Hisee2/device");
            if (sysFileLocal.exists()) {
                final Vector<DeviceInfo> vector = new Vector<DeviceInfo>();
                // Each readable file is read a second time for the copy that is kept; unreadable
                // files are skipped, and readDevice may delete them.
                for (int i = 0; i < sysFileLocal.listFiles().length; ++i) {
                    final File file = sysFileLocal.listFiles()[i];
                    if (readDevice(file) != null) {
                        vector.add(readDevice(file));
                    }
                }
                // Skip devices whose name is already in the list
                for (int j = 0; j < vector.size(); ++j) {
                    // Because the list was cleared first, the first file in listFiles order wins
                    // for each name, and listFiles gives no guaranteed order. Example: files
                    // holding cam, cam, door give [cam, door], with the first cam file's data.
                    final Iterator<DeviceInfo> iterator = DeviceCache.devices.iterator();
                    boolean found = false;
                    while (iterator.hasNext()) {
                        if (iterator.next().name.equals(vector.get(j).name)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        DeviceCache.devices.add(vector.get(j));
                    }
                }
                FileLogger.logInfo("Hisee:DBCache", "mDeviceList   len=" + DeviceCache.devices.size());
                DeviceCache.lock.unlock();
                return;
            }
            DeviceCache.lock.unlock();
        }
    }

    /**
     * Writes devices.get(n) over the file that holds the same name, found as deleteDevice finds it.
     * Returns false only when the directory is missing or has n or fewer files.
     */
    public static synchronized boolean updateDevice(final int n) {
        FileLogger.logError("Hisee:DBCache", "editFile position:" + n);
        DeviceCache.lock.lock();
        final File sysFileLocal = new File("/data/data/com.ppyum.Hisee2/device");
        if (!sysFileLocal.exists()) {
            DeviceCache.lock.unlock();
            return false;
        }
        // n must also be below the list size, because devices.get(n) below indexes the list.
        if (n >= sysFileLocal.listFiles().length) {
            DeviceCache.lock.unlock();
            return false;
        }
        // Fallback target: if no file holds the device's name, the n-th file in listFiles order is
        // overwritten.
        File file = sysFileLocal.listFiles()[n];
        final DeviceInfo deviceInfo = DeviceCache.devices.get(n);
        for (final File stored : sysFileLocal.listFiles()) {
            final DeviceInfo storedInfo = readDevice(stored);
            if (storedInfo != null && deviceInfo.name.equals(storedInfo.name)) {
                file = stored;
                break;
            }
        }
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            // FileOutputStream truncates the chosen file before the new object is written.
            fileOutputStream = new FileOutputStream(file);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            FileLogger.logError("Hisee:DBCache", "editFile oos success " + deviceInfo.name);
            objectOutputStream.writeObject(deviceInfo);
            objectOutputStream.flush();
        } catch (FileNotFoundException ex) {
            FileLogger.logDebug("Hisee:DBCache", "FileNotFoundException");
        } catch (IOException ex2) {
            FileLogger.logDebug("Hisee:DBCache", "IOException");
        } finally {
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException ex3) {
                ex3.printStackTrace();
            }
            DeviceCache.lock.unlock();
            // Being in finally, this return gives true after any write attempt, failed or not, and
            // discards any exception from the try block.
            return true;
        }
    }

}
