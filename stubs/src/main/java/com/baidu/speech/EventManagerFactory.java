// Stand-in for the speech SDK and its cloud (com.baidu.speech, bdasr + native libraries; not served).
// create("wp") gives a wake-up engine, create("asr") a recognizer. There is no microphone: a run hands
// the engines an utterance with say(text). A recognizer that was started gets it (ready, the final
// text, then exit, and it stops); when none is, every wake-up engine that was started reports it as
// a wake-up. The credentials in the start parameters are taken and not checked.
package com.baidu.speech;

import android.content.Context;

import com.baidu.speech.asr.SpeechConstant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerFactory {

    /** Engines that were started and not stopped. */
    private static final List<Engine> RUNNING = new CopyOnWriteArrayList<>();

    public static EventManager create(Context context, String name) {
        return new Engine("wp".equals(name));
    }

    /** Someone speaks: see the top of this file. */
    public static void say(String text) {
        List<Engine> recognizers = new ArrayList<>();
        List<Engine> wakeups = new ArrayList<>();
        for (Engine e : RUNNING) {
            (e.wakeup ? wakeups : recognizers).add(e);
        }
        try {
            if (!recognizers.isEmpty()) {
                String result = new JSONObject().put("results_recognition", new JSONArray().put(text))
                        .put("result_type", "final_result").toString();
                for (Engine e : recognizers) {
                    RUNNING.remove(e);
                    e.emit(SpeechConstant.CALLBACK_EVENT_ASR_READY, "{}");
                    e.emit(SpeechConstant.CALLBACK_EVENT_ASR_PARTIAL, result);
                    e.emit(SpeechConstant.CALLBACK_EVENT_ASR_EXIT, "{}");
                }
            } else {
                String word = new JSONObject().put("errorCode", 0).put("word", text).toString();
                for (Engine e : wakeups) {
                    e.emit(SpeechConstant.CALLBACK_EVENT_WAKEUP_SUCCESS, word);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Engine implements EventManager {
        final boolean wakeup;
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

        Engine(boolean wakeup) {
            this.wakeup = wakeup;
        }

        void emit(String name, String params) {
            for (EventListener l : listeners) {
                l.onEvent(name, params, null, 0, 0);
            }
        }

        @Override
        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            if (SpeechConstant.ASR_START.equals(name) || SpeechConstant.WAKEUP_START.equals(name)) {
                if (!RUNNING.contains(this)) {
                    RUNNING.add(this);
                }
            } else if (SpeechConstant.ASR_STOP.equals(name) || SpeechConstant.ASR_CANCEL.equals(name)
                    || SpeechConstant.WAKEUP_STOP.equals(name)) {
                RUNNING.remove(this);
            }
        }
    }
}
