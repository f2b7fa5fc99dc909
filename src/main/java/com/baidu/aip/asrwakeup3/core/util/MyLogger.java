/*
 * Writes each line to Logcat and, when a Handler has been set, also posts it as "[tag] message".
 * The Handler is held in one static field for all callers.
 */
package com.baidu.aip.asrwakeup3.core.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.aip.asrwakeup3.core.recog.IStatus;

/**
 * 识别与唤醒的日志：写 Logcat，设了 Handler 时再以 IStatus.WHAT_MESSAGE_STATUS（obj 为日志行）发给它
 */
public class MyLogger {

    private static Handler handler;

    public static void setHandler(Handler handler) {
        MyLogger.handler = handler;
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
        // A local copy keeps the null check and the send on the same Handler even if
        // setHandler(null) runs at the same time.
        Handler h = handler;
        if (h != null) {
            h.sendMessage(Message.obtain(h, IStatus.WHAT_MESSAGE_STATUS, "[" + tag + "] " + message));
        }
    }
}
