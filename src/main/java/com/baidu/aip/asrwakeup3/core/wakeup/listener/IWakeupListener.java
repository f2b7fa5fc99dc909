package com.baidu.aip.asrwakeup3.core.wakeup.listener;

/**
 * 唤醒引擎的回调
 */
public interface IWakeupListener {
    /** 听到唤醒词 */
    void onSuccess(String word);
}
