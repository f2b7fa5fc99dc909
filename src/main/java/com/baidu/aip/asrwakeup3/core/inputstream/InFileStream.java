/*
 * Keeps one application Context in a static field, replacing any earlier one on each setContext
 * call.
 */
package com.baidu.aip.asrwakeup3.core.inputstream;

import android.content.Context;

/**
 * 从文件读音频时用的 Context（读 assets），页面初始化时设置
 */
public class InFileStream {

    private static Context context;

    public static void setContext(Context context) {
        InFileStream.context = context.getApplicationContext();
    }
}
