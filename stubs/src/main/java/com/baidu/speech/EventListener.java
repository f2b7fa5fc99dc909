// Stand-in for the speech SDK's engine callback (com.baidu.speech, bdasr; not served): the engine
// reports each event by name with its JSON parameters.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
