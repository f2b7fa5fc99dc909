/*
 * Wraps one speech engine EventManager created for "asr" and turns its callback events into
 * IRecogListener calls. The constructor registers one listener that handles the ready, partial and
 * exit events and ignores all other event names. start, stop and cancel each send one command to
 * the engine. release cancels, unregisters and drops the engine, so every later call does nothing.
 */
package com.baidu.aip.asrwakeup3.core.recog;

import android.content.Context;

import com.baidu.aip.asrwakeup3.core.recog.listener.IRecogListener;
import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 语音识别：start(params) 开始一次识别，结果经 IRecogListener 回调；stop/cancel 结束，release 释放引擎
 */
public class MyRecognizer {

    private EventManager asr;
    private final EventListener eventListener;

    public MyRecognizer(Context context, final IRecogListener listener) {
        // The engine is created and its listener registered in the constructor, so callbacks can
        // arrive as soon as start is sent.
        asr = EventManagerFactory.create(context, "asr");
        eventListener = new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                if (SpeechConstant.CALLBACK_EVENT_ASR_READY.equals(name)) {
                    listener.onAsrReady();
                } else if (SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL.equals(name)) {
                    // Partial events carry JSON in params; only a result_type of final_result is
                    // passed on, so intermediate hypotheses never reach the listener.
                    try {
                        JSONObject json = new JSONObject(params);
                        // 只把最终结果交出去，临时结果不管
                        if ("final_result".equals(json.optString("result_type"))) {
                            // Only the first candidate is used. A missing results_recognition
                            // array or an empty one throws JSONException, which is caught below,
                            // so no result is delivered for that event.
                            listener.onAsrFinalResult(json.getJSONArray("results_recognition").getString(0));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (SpeechConstant.CALLBACK_EVENT_ASR_EXIT.equals(name)) {
                    listener.onAsrExit();
                }
            }
        };
        asr.registerListener(eventListener);
    }

    /**
     * The map is serialized as one JSON object, so its values must be types org.json can write.
     */
    public void start(Map<String, Object> params) {
        if (asr != null) {
            asr.send(SpeechConstant.ASR_START, new JSONObject(params).toString(), null, 0, 0);
        }
    }

    public void stop() {
        if (asr != null) {
            asr.send(SpeechConstant.ASR_STOP, "{}", null, 0, 0);
        }
    }

    public void cancel() {
        if (asr != null) {
            asr.send(SpeechConstant.ASR_CANCEL, "{}", null, 0, 0);
        }
    }

    public void release() {
        if (asr != null) {
            // cancel is sent before unregistering so the engine stops with no listener attached
            // and no further callbacks arrive.
            cancel();
            asr.unregisterListener(eventListener);
            // Setting the field to null makes start, stop, cancel and a second release no-ops.
            asr = null;
        }
    }
}
