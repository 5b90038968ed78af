/*
 * Background countdown that posts message -2 to a Handler after five seconds, unless running is
 * cleared first.
 */
package com.lorbemex.suv.net.push;

import android.os.Handler;
import android.os.Message;

public final class TimeoutTimer implements Runnable {
    private Handler handler;
    public boolean running = false;
    long startTime = 0;
    Thread thread = null;

    public TimeoutTimer(Handler handler) {
        this.handler = handler;
    }

    public final void start() {
        thread = new Thread(this);
        this.running = true;
        // startTime is reset on every start, so the five seconds count from the latest call.
        startTime = System.currentTimeMillis();
        thread.start();
    }

    // Sends message -2 to the handler once five seconds pass while still running.
    @Override
    public final void run() {
        while (running) {
            // Checks every 10 ms. Clearing running ends the loop without a message, and the
            // message is sent at most once per start.
            if ((System.currentTimeMillis() - startTime) >= 5000) {
                Message message = handler.obtainMessage(-2);
                handler.sendMessage(message);
                return;
            }

            try {
                Thread.sleep(10);
            } catch (Exception ex) {
                ;
            }
        }
    }
}
