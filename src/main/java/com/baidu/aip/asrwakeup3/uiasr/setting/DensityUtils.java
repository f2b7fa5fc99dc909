/*
 * Converts between dp and px using the display density and reads the screen width in pixels.
 */
package com.baidu.aip.asrwakeup3.uiasr.setting;

import android.content.Context;

/**
 * dp 与 px 换算、屏幕宽度
 */
public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive values. For example, 10dp at density 2.625
        // gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
