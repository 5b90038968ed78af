package com.lorbemex.suv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorbemex.suv.model.DeviceInfo;
import com.lorbemex.suv.net.ServerUrlResolver;
import com.lorbemex.suv.net.UserRegisterRequest;
import com.lorbemex.suv.net.request.NetMessage;
import com.lorbemex.suv.storage.DeviceCache;
import com.lorbemex.suv.storage.PushPrefs;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared helpers for tests: waits (the main looper is paused, and background threads post to it), saved devices
 * and push server requests.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper in 50 ms steps, letting background threads work, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper and the background threads for about the given time. */
    public static void idleFor(long ms) {
        idleUntil(() -> false, ms);
    }

    /** The device cache's fixed folder, outside Robolectric's sandbox. */
    public static final File DEVICE_DIR = new File("/data/data/com.ppyum.Hisee2/device");

    /** No saved devices: the cache's folder deleted and its list emptied. */
    public static void clearDevices() {
        deleteTree(DEVICE_DIR);
        DeviceCache.getDevices().clear();
    }

    /** Saves a device on port 6001, as the add form does. */
    public static DeviceInfo saveDevice(String name, String ip, String user, String password, int channels,
            String serialKey) {
        DeviceInfo device = new DeviceInfo();
        device.name = name;
        device.ip = ip;
        device.user = user;
        device.password = password;
        device.port = 6001;
        device.channel = channels;
        device.serialKey = serialKey;
        DeviceCache.saveDevice(device);
        return device;
    }

    /** Sends a request to the push server the app's settings name, as its screens do. */
    public static void send(NetMessage.BaseRequest request) {
        ServerUrlResolver sender = new ServerUrlResolver();
        sender.setBaseUrl(new PushPrefs(RuntimeEnvironment.getApplication()).getServerUrl());
        sender.sendAsync(request);
    }

    /** Registers this install with the server as the start does, storing the server's uid. */
    public static int register(String puid) {
        final UserRegisterRequest request = new UserRegisterRequest((r, result) -> { });
        request.setRegisterParams("", "", puid, "baidu", "android.Hisee2", "", "en");
        send(request);
        assertTrue(idleUntil(() -> request.uid > 0, 10000));
        new PushPrefs(RuntimeEnvironment.getApplication()).setUserId(request.uid);
        return request.uid;
    }

    /** Whether this process holds the file open. */
    public static boolean isOpen(File file) {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getAbsolutePath())) {
                    return true;
                }
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return false;
    }

    /** Deletes a folder the app writes outside Robolectric's sandbox. */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
