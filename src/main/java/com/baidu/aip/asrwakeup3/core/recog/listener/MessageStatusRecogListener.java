/*
 * Turns each recognition callback into a log line plus one Handler message whose what is an
 * IStatus code. Ready and exit messages carry null, while the final result carries the recognized
 * text.
 */
package com.baidu.aip.asrwakeup3.core.recog.listener;

import android.os.Handler;
import android.os.Message;

import com.baidu.aip.asrwakeup3.core.recog.IStatus;
import com.baidu.aip.asrwakeup3.core.util.MyLogger;

/**
 * 把识别回调转成 Message 发给 Handler：what 为 IStatus 状态码，最终结果的 obj 为识别出的文字
 */
public class MessageStatusRecogListener implements IRecogListener {
    private static final String TAG = "MessageStatusRecogListener";

    private final Handler handler;

    public MessageStatusRecogListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onAsrReady() {
        send(IStatus.STATUS_READY, null, "引擎就绪，可以开始说话");
    }

    @Override
    public void onAsrFinalResult(String text) {
        send(IStatus.STATUS_FINISHED, text, "识别结束，结果是：" + text);
    }

    @Override
    public void onAsrExit() {
        send(IStatus.STATUS_NONE, null, "识别引擎结束并空闲中");
    }

    /**
     * The log goes out even when handler is null. If MyLogger has been given this same Handler,
     * the WHAT_MESSAGE_STATUS log message is queued before the status message.
     */
    private void send(int status, Object obj, String log) {
        MyLogger.info(TAG, log);
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, status, obj));
        }
    }
}
