// Stand-in for the school platform app's open API (com.zalnerex.open, the app that receives shares):
// the platform takes a shared image when its file decodes as an image, and answers the handler on
// the main thread with errCode 0, or -1 and the reason, in errorStr.
package com.zalnerex.open.api;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.zalnerex.open.base.BaseRequest;
import com.zalnerex.open.base.BaseResponse;
import com.zalnerex.open.base.ShareImageRequest;

public class XHAPI {

    private final Handler main;
    private final IXHAPIEventHandler handler;

    public XHAPI(Context context, IXHAPIEventHandler handler) {
        this.main = new Handler(context.getMainLooper());
        this.handler = handler;
    }

    public void sendReq(BaseRequest request) {
        BaseResponse response = new BaseResponse();
        if (!(request instanceof ShareImageRequest)) {
            response.errCode = -1;
            response.errorStr = "平台不支持该请求";
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(((ShareImageRequest) request).imagePath, options);
            boolean taken = options.outWidth > 0 && options.outHeight > 0;
            response.errCode = taken ? 0 : -1;
            response.errorStr = taken ? "分享成功" : "分享失败：图片无法读取";
        }
        main.post(() -> handler.onResponse(response));
    }
}
