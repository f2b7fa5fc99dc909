/*
 * initView wires the WebView in order: settings, the navigation filter, the file chooser, the JS
 * bridge named android, then the first load. The file chooser stores the page's callback and sets
 * isClickDialog before handing off to onRealShowFileChooser, and subclasses answer the page
 * through mFilePathCallback. The progress dialog is closed in onPageFinished.
 */
package com.zalnerex.xiaohai.base.ui.impl;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xh.common.base.BaseActivity;
import com.xh.common.dialog.CommonDialogHelper;
import com.xh.common.log.HLog;
import com.xh.common.util.ToastUtils;
import com.xh.xhcore.common.base.XhBasePresenter;
import com.xh.xhcore.common.http.XHServer;
import com.zalnerex.xiaohai.R;
import com.zalnerex.xiaohai.base.DefaultXhPresenter;
import com.zalnerex.xiaohai.base.UserInfoBean;
import com.zalnerex.zhenzhen.utils.SiteWhiteListUtil;

/**
 * 网页页面基类：WebView 设置、JS 接口（页面调用 showToast / onShare / startOtherActivity）、
 * 文件选择交给子类（onRealShowFileChooser），学生机只能打开白名单内的网站。
 * 打开的网址来自 Intent 的 "webViewUrl"，经 xh.server 设置（XHServer.redirect）加载。
 */
public abstract class BaseWebViewActivity extends BaseActivity<Object, XhBasePresenter<Object>> {

    private static final String TAG = "BaseWebViewActivity";

    /** Java 字段：子类（Kotlin）既直接使用，也判断是否为空 */
    protected WebView webView;

    /** 页面文件选择的回调，答复后置空 */
    protected ValueCallback<Uri[]> mFilePathCallback;

    /** 页面的文件选择已交给本页处理（拍照）；返回键退回上一页时清除 */
    protected boolean isClickDialog;

    @Override
    public XhBasePresenter<Object> initPresenter() {
        return new DefaultXhPresenter();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_web_view;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void initView() {
        webView = findViewById(R.id.web_view);
        // JavaScript has to be on for page scripts to reach the bridge; DOM storage lets pages use
        // localStorage.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Both overloads are overridden because older WebView versions call the String form
            // and newer ones call the WebResourceRequest form. A true result from refuses cancels
            // the navigation.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return refuses(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return refuses(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CommonDialogHelper.getInstance().hideProgress();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // The callback is kept so the subclass can answer later. Returning true tells
                // WebView the chooser is handled here, and the page's file input waits until the
                // callback receives files or null.
                mFilePathCallback = filePathCallback;
                isClickDialog = true;
                // 页面要多个文件时是作文模式（标题图 + 作文图）
                onRealShowFileChooser(fileChooserParams != null
                        && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                return true;
            }
        });
        // The Activity itself is the bridge, so only its @JavascriptInterface methods are visible
        // to page scripts, as window.android.
        webView.addJavascriptInterface(this, "android");
        String url = getIntent().getStringExtra("webViewUrl");
        HLog.d(TAG, "initView: webViewUrl= " + url);
        // Without a webViewUrl extra nothing is loaded, and the view stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(XHServer.redirect(url));
        }
    }

    /** 学生机：白名单外或不在开放时间内的网站不打开 */
    private boolean refuses(String url) {
        // Non-student users pass every URL. For a student, SiteWhiteListUtil decides, and a
        // refused link shows a toast and is not followed.
        if (UserInfoBean.INSTANCE.isStudent() && !SiteWhiteListUtil.allows(url)) {
            HLog.d(TAG, "refuses: " + url);
            ToastUtils.showShort("该网站不在白名单内！");
            return true;
        }
        return false;
    }

    /**
     * WebView calls bridge methods on its own background thread, not on the main thread.
     */
    @JavascriptInterface
    public void showToast(String msg) {
        ToastUtils.showShort(msg);
    }

    /** 页面截图（base64）分享 */
    @JavascriptInterface
    public abstract void onShare(String content);

    /** 打开其他应用（JSON：packageName、activityPath）；这里只记日志，由子类打开 */
    @JavascriptInterface
    public void startOtherActivity(String appInfoParm) {
        HLog.d(TAG, "startOtherActivity: " + appInfoParm);
    }

    /** 页面的文件选择：compositionModel 为作文模式 */
    public abstract void onRealShowFileChooser(boolean compositionModel);

    public abstract void baseOnClick(View view);

    /**
     * With no focused view there is no window token to pass, so nothing happens.
     */
    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
