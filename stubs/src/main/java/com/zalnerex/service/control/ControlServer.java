// Stand-in for the control server client (com.zalnerex.service.control, the platform service that
// commands student tablets): answers a control-data request on the main thread; nothing forbids.
package com.zalnerex.service.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xh.xhcore.common.http.XHRequestCallBack;

public class ControlServer {

    private static final ControlServer INSTANCE = new ControlServer();

    public static ControlServer getInstance() {
        return INSTANCE;
    }

    public void reqControlData(Context context, long schoolId, long userId,
                               XHRequestCallBack.HttpCallBack<ForbidTime> callback) {
        ForbidTime forbidTime = new ForbidTime();
        forbidTime.schoolId = schoolId;
        forbidTime.userId = userId;
        new Handler(Looper.getMainLooper()).post(() -> callback.success(forbidTime));
    }
}
