// Stand-in for the school platform app's open API (com.zalnerex.open, the app that receives shares):
// the handler through which the platform's requests and answers reach the sharing app.
package com.zalnerex.open.api;

import com.zalnerex.open.base.BaseRequest;
import com.zalnerex.open.base.BaseResponse;

public interface IXHAPIEventHandler {

    void onRequest(BaseRequest request);

    void onResponse(BaseResponse response);
}
