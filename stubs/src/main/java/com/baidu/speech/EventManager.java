// Stand-in for the speech SDK's engine handle (com.baidu.speech, bdasr; not served): commands go in
// by name with JSON parameters, events come out through the registered listeners.
package com.baidu.speech;

public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
