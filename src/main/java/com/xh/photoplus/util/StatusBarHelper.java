/*
 * Hides the navigation bar and sets the status bar's look for one window, either an activity's or
 * a dialog's. Callers use initActivitySystemUi for activities, hideDialogBottomNav for dialogs,
 * and initFragmentSystemUi to reapply only the status bar. The window and the two status-bar
 * booleans are kept as fields so that the visibility listener can replay the same setup whenever
 * the system shows the bars again. Each path ends in hideBottomNav, which swaps in a fresh
 * listener so that only one is active at a time.
 */
package com.xh.photoplus.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper {

    private static final String TAG = "StatusBarHelper";

    //自己要使用到的变量
    private boolean mIsFullScreenWithStatusBar;//是否沉浸式,false非沉浸式
    /**
     * When true, setAndroidNativeLightStatusBar sets the light-status-bar flag on API 23 and
     * above; when false it clears it.
     */
    private boolean nativeStatusBarIsDark;//true白色,false黑色
    /**
     * Decides what the visibility listener does: rerun the whole activity setup, or only hide the
     * navigation bar again.
     */
    private boolean mIsActivity;//是否是activity
    private Window mWindow;

    public StatusBarHelper(Window window, boolean isActivity) {
        Log.d(TAG, "StatusBarHelper: window=" + window + " isActivity=" + isActivity);
        this.mWindow = window;
        this.mIsActivity = isActivity;
        Log.d(TAG, "StatusBarHelper: mWindow=" + mWindow + " mIsActivity=" + mIsActivity);

    }

    /**
     * 隐藏底部navigationBar
     * setOnSystemUiVisibilityChangeListener回调（手指滑出navigationBar临时显示就触发），也是要再次隐藏navigationBar
     */
    public void hideBottomNav() {
        // The old listener is removed first, so the hide below cannot fire it before the new
        // listener is in place.
        mWindow.getDecorView().setOnSystemUiVisibilityChangeListener(null);
        hideBottomNav2();
        mWindow.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.d(TAG, "onSystemUiVisibilityChange: isActivity=" + mIsActivity + " window=" + mWindow + " visibility active=" + mWindow.isActive());
                // In activity mode this calls initActivitySystemUi, which ends back in
                // hideBottomNav and installs a new listener, so every change leaves one listener
                // behind.
                if (mIsActivity) {
                    //设置activity系统ui
                    initActivitySystemUi(mIsFullScreenWithStatusBar, nativeStatusBarIsDark);
                } else {
                    hideBottomNav2();
                }
            }
        });
    }

    /**
     * Flags are ORed into the current visibility so that earlier flags, such as the light status
     * bar, survive. On API 19 and above, sticky immersive mode lets a swipe show the bar only for
     * a short time; below that, only low-profile mode is added.
     */
    private void hideBottomNav2() {
        if (mWindow != null) {
            View decorView = mWindow.getDecorView();
            int options = decorView.getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                options = (options | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                options = (options | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            decorView.setSystemUiVisibility(options);
        }
    }

    /***
     * 隐藏dialog的底部导航栏-用于对dialog底部导航栏的处理
     */
    public void hideDialogBottomNav(Dialog dialog) {
        // The show listener set here replaces any the dialog already had, and it fires only if
        // this runs before the dialog is shown.
        if (dialog != null) {
            Log.d(TAG, "hideDialogBottomNav: 隐藏dialog导航栏 dialogWindow=" + mWindow);
            if (mWindow != null) {
                // The window stays unfocusable until the dialog has shown, and focus is given back
                // in onShow.
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Log.d(TAG, "onShow: setOnShowListener window=" + mWindow);
                        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                });
                hideBottomNav();
            }
        }
    }

    /***************************系统栏辅助***********************************************/

    /***
     * 隐藏activity底部导航栏-用于对activity底部导航栏的处理
     */
    public void hideActivityBottomNav(boolean isFullScreenWithStatusBar, boolean nativeStatusBarIsDark) {
        Log.d(TAG, "hideBottomNav: activity 隐藏底部导航栏 window=" + mWindow);
        this.mIsFullScreenWithStatusBar = isFullScreenWithStatusBar;//沉浸式状态栏，就代表透明状态栏用空的，false非沉浸式
        this.nativeStatusBarIsDark = nativeStatusBarIsDark;
        hideBottomNav();
    }

    /***
     * 初始化隐藏底部nav-设置activity的系统ui
     */
    public void initActivitySystemUi(boolean isFullScreenWithStatusBar, boolean nativeStatusBarIsDark) {
        Log.d(TAG, "initActivitySystemUi: 设置activity的系统ui window=" + mWindow);
        this.mIsFullScreenWithStatusBar = isFullScreenWithStatusBar;//沉浸式状态栏，就代表透明状态栏用空的，false非沉浸式
        this.nativeStatusBarIsDark = nativeStatusBarIsDark;
        // On API 21 and above, setStatusTransparent replaces the whole visibility value instead of
        // ORing into it, so it must run before the light-bar and hide steps, which add their flags
        // on top.
        if (isFullScreenWithStatusBar) {
            setStatusTransparent();
        }
        setAndroidNativeLightStatusBar();
        hideActivityBottomNav(mIsFullScreenWithStatusBar, nativeStatusBarIsDark);
    }

    /**
     * 需要手动设置状态栏颜色
     */
    public void initFragmentSystemUi(boolean nativeStatusBarIsDark) {
        this.nativeStatusBarIsDark = nativeStatusBarIsDark;
        // The full-screen choice is not a parameter here; it is the one stored by an earlier
        // activity call, and it is false if none was made.
        if (mIsFullScreenWithStatusBar){//如果全面屏就设置透明背景
            setStatusTransparent();
        }
        setAndroidNativeLightStatusBar();
    }

    /**
     * 设置状态栏透明(全面屏)
     */
    private void setStatusTransparent() {
        // API 21 and above get a fully transparent bar with the layout drawn under it; API 19 and
        // 20 only get the translucent flag; older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = mWindow.getDecorView();
                final int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                decorView.setSystemUiVisibility(option);
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                mWindow.setStatusBarColor(Color.TRANSPARENT);
            } else {
                WindowManager.LayoutParams attributes = mWindow.getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                mWindow.setAttributes(attributes);
            }
        }
    }

    private void setAndroidNativeLightStatusBar() {
        if (mWindow != null) {
            View decor = mWindow.getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The light-status-bar flag is cleared first, so a light bar set earlier goes off
                // when nativeStatusBarIsDark is false; the other flags stay.
                decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) | (nativeStatusBarIsDark ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
            }
        }
    }
}
