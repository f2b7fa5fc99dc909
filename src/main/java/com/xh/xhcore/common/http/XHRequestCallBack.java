/*
 * Holds the callback shapes the request and upload proxies report to: a typed result, or an
 * upload's request number and stored path, each paired with a coded failure.
 */
package com.xh.xhcore.common.http;

/**
 * 请求回调：结果都在主线程回调（同步上传除外，见 XHUploadProxy）。
 */
public class XHRequestCallBack {

    /** 普通请求：响应体按 T 解析（T 为 String 时给原文） */
    public abstract static class HttpCallBack<T> {
        public abstract void success(T t);

        public abstract void failed(int code, String msg);
    }

    /** 文件上传：成功时给出请求序号和文件服务器上的路径 */
    public abstract static class XHUploadCallBack {
        public abstract void success(int reqId, String filePath);

        public abstract void failed(int code, String msg);
    }
}
