/*
 * Wraps one speech engine EventManager created for "wp" and passes wake-word detections to
 * IWakeupListener. The constructor registers a listener that reacts only to the wake-up success
 * event. start sends the params map as JSON, stop sends the stop command, and release stops,
 * unregisters and drops the engine.
 */
package com.baidu.aip.asrwakeup3.core.wakeup;

import android.content.Context;

import com.baidu.aip.asrwakeup3.core.wakeup.listener.IWakeupListener;
import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 语音唤醒：start(params) 开始等待唤醒词，听到后经 IWakeupListener 回调；stop 停止，release 释放引擎
 */
public class MyWakeup {

    private EventManager wp;
    private final EventListener eventListener;

    public MyWakeup(Context context, final IWakeupListener listener) {
        wp = EventManagerFactory.create(context, "wp");
        eventListener = new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                // Every other event name is ignored, including any error event, so failures
                // produce no callback.
                if (SpeechConstant.CALLBACK_EVENT_WAKEUP_SUCCESS.equals(name)) {
                    try {
                        JSONObject json = new JSONObject(params);
                        // optInt returns 0 when errorCode is absent, so a success event without
                        // that field still counts. Any non-zero code is dropped silently.
                        if (json.optInt("errorCode") == 0) {
                            listener.onSuccess(json.optString("word"));
                        }
                    } catch (JSONException e) {
                        // Unparseable params are only printed, and no callback happens.
                        e.printStackTrace();
                    }
                }
            }
        };
        wp.registerListener(eventListener);
    }

    public void start(Map<String, Object> params) {
        if (wp != null) {
            wp.send(SpeechConstant.WAKEUP_START, new JSONObject(params).toString(), null, 0, 0);
        }
    }

    public void stop() {
        if (wp != null) {
            wp.send(SpeechConstant.WAKEUP_STOP, null, null, 0, 0);
        }
    }

    public void release() {
        if (wp != null) {
            // Stopping before unregistering lets the engine finish with no listener attached.
            stop();
            wp.unregisterListener(eventListener);
            // After this, start, stop and release do nothing.
            wp = null;
        }
    }
}
