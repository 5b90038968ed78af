/* Stand-in for the Baidu push SDK (com.baidu.android.pushservice), which is not served here.
 * startWork binds this install as the push service would: later, on the main looper (not inside
 * the call), it broadcasts a bind result to the app's PushMessageReceiver with errorCode 0 and the
 * channel id kept for this install in the stand-in's own preferences. */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public class PushManager {

    /**
     * Unlike the Baidu SDK, which registers with its push servers and can report a failed bind
     * through onBind, this stub ignores loginType and always reports errorCode 0.
     */
    public static void startWork(final Context context, int loginType, final String apiKey) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("baidu_pushservice", 0);
                Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
                intent.setPackage(context.getPackageName());
                intent.putExtra("method", "bind");
                intent.putExtra("error_code", 0);
                intent.putExtra("app_id", apiKey);
                intent.putExtra("user_id", installId(prefs, "user_id"));
                intent.putExtra("channel_id", installId(prefs, "channel_id"));
                intent.putExtra("request_id", Long.toString(System.currentTimeMillis()));
                context.sendBroadcast(intent);
            }
        });
    }

    // An id made on the first bind and kept for this install.
    private static String installId(SharedPreferences prefs, String key) {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = Long.toString(new Random().nextLong() & Long.MAX_VALUE);
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
