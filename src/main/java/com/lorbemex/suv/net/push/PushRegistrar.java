/*
 * Starts the Baidu push service and waits for the platform user id it reports. register installs a
 * receiver for the on_bindresult broadcast and starts a TimeoutTimer, and whichever comes first
 * ends the wait. A non-empty id is passed to the callback and saved in PushPrefs, while a timeout
 * makes the handler pass null to the callback. Both paths unregister the receiver.
 */
package com.lorbemex.suv.net.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.lorbemex.suv.storage.PushPrefs;
import com.lorbemex.suv.util.FileLogger;

public final class PushRegistrar {
    private PushPrefs userStore;
    private static String TAG = "PushService";
    /**
     * Process-wide flag that lets startPush start the service only once.
     */
    private static int started = 0;
    private Context context;
    private BroadcastReceiver receiver;
    private PushCallback callback;
    public int bindStatus = 0;
    TimeoutTimer timer;
    /**
     * Created on the thread that builds the registrar, so that thread needs a Looper; it receives
     * the timer's -2 message.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(android.os.Message msg) {
            if (msg.what == -2) {
                callback.onUserId(null);
                unregister();
            }
        }
    };

    public PushRegistrar(Context ctx, PushCallback cb) {
        this.context = ctx;
        this.userStore = new PushPrefs(context);
        this.callback = cb;
        timer = new TimeoutTimer(handler);
    }

    public static void startPush(Context context) {
        if (started == 1) {
            return;
        }
        started = 1;
        // The api_key value comes from the manifest meta-data.
        PushManager.startWork(context.getApplicationContext(), 0,
                MetaDataUtil.getMetaData(context, "api_key"));
    }

    public final void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("on_bindresult");

        receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("on_bindresult")) {
                    final String platUserId = intent.getStringExtra("on_platUid");

                    if (!TextUtils.isEmpty(platUserId)) {
                        FileLogger.logError(TAG, "platUserId = " + platUserId);
                        callback.onUserId(platUserId);
                        userStore.setPlatUserId(platUserId);
                        // Setting running to false stops the timer loop before it sends its
                        // timeout message.
                        timer.running = false;
                        timer.startTime = 0;
                        timer.thread = null;
                        unregister();
                    }
                }
            }
        };

        context.registerReceiver(receiver, filter);
        timer.start();
    }

    public final void unregister() {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            String error = e.getMessage();
            // Unregistering twice, as happens when both the reply and the timeout arrive, is
            // tolerated; any other IllegalArgumentException is rethrown.
            if (error.contains("Receiver not registered")) {
                // The receiver was already removed; nothing to do.
            } else {
                throw e;
            }
        }
    }

    public interface PushCallback {
        public void onUserId(String userId);
    }
}
