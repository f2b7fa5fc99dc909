package com.baidu.aip.asrwakeup3.core.recog;

/**
 * 识别与唤醒的状态码，即发给页面 Handler 的 Message.what
 */
public interface IStatus {
    /** 空闲：识别结束 */
    int STATUS_NONE = 2;
    /** 引擎就绪，可以说话 */
    int STATUS_READY = 3;
    /** 最终结果，obj 为识别出的文字 */
    int STATUS_FINISHED = 6;
    /** 唤醒成功，obj 为唤醒词 */
    int STATUS_WAKEUP_SUCCESS = 7001;
    /** MyLogger 的日志行，obj 为文字 */
    int WHAT_MESSAGE_STATUS = 9001;
}
