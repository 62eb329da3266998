/*
 * Blocks repeated clicks. checkAndSet returns true once, then false until reset is called or the
 * 5000 ms timer posted on the Handler clears the flag.
 */
package com.zennolor.audioconnect.util;

import android.os.Handler;

public class TwiceClickStopper {
    // 自動解除までの時間（ミリ秒）
    private long timeout = 5000;
    /**
     * The no-argument Handler binds to the creating thread's Looper, so construct this class on a
     * thread that has one; the timer then runs on that thread.
     */
    private Handler handler = new Handler();
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (isSet) {
                MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "TwiceClickStopper:set false by timer");
                isSet = false;
            }
        }
    };
    private boolean isSet = false;

    public boolean checkAndSet() {
        if (get()) {
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "TwiceClickStopper:checkAndSet() return false");
            return false;
        } else {
            isSet = true;
            MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "TwiceClickStopper:set true and timer start");
            handler.postDelayed(timer, timeout);
            return true;
        }
    }

    public void reset() {
        isSet = false;
        MyLogger.getInstance().debugLog(MyLogger.ERRLEVEL_DEBUG, "TwiceClickStopper:reset and timer stop");
        // Removing the posted timer keeps an earlier timeout from clearing a later lock early.
        handler.removeCallbacks(timer);
    }

    public boolean get() {
        return isSet;
    }
}
