package com.baidu.aip.asrwakeup3.core.recog.listener;

/**
 * 识别引擎的回调
 */
public interface IRecogListener {
    /** 引擎就绪，可以说话 */
    void onAsrReady();

    /** 最终识别结果 */
    void onAsrFinalResult(String text);

    /** 识别结束，引擎空闲 */
    void onAsrExit();
}
