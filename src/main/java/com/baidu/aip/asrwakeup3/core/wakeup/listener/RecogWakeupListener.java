/*
 * Turns a wake-word detection into a log line and an IStatus.STATUS_WAKEUP_SUCCESS message
 * carrying the word. A null Handler still gets the log line.
 */
package com.baidu.aip.asrwakeup3.core.wakeup.listener;

import android.os.Handler;
import android.os.Message;

import com.baidu.aip.asrwakeup3.core.recog.IStatus;
import com.baidu.aip.asrwakeup3.core.util.MyLogger;

/**
 * 唤醒成功时给 Handler 发 IStatus.STATUS_WAKEUP_SUCCESS（obj 为唤醒词），页面收到后开始识别
 */
public class RecogWakeupListener implements IWakeupListener {
    private static final String TAG = "RecogWakeupListener";

    private final Handler handler;

    public RecogWakeupListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess(String word) {
        // The log goes first, so if MyLogger shares this Handler, the log message is queued before
        // the wake-up message.
        MyLogger.info(TAG, "唤醒成功，唤醒词：" + word);
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, IStatus.STATUS_WAKEUP_SUCCESS, word));
        }
    }
}
