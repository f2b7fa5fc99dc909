// Stand-in for the control server client (com.zalnerex.service.control, the platform service that
// commands student tablets): once initialised, answers a control-data request on the main thread
// and forbids nothing; before init it answers failed, as a client without its service would.
package com.zalnerex.service.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xh.xhcore.common.http.XHRequestCallBack;

public class ControlServer {

    private static final ControlServer INSTANCE = new ControlServer();

    private Context context;

    public static ControlServer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void reqControlData(Context context, long schoolId, long userId,
                               XHRequestCallBack.HttpCallBack<ForbidTime> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (this.context == null) {
            main.post(() -> callback.failed(-1, "控制服务未初始化"));
            return;
        }
        ForbidTime forbidTime = new ForbidTime();
        forbidTime.schoolId = schoolId;
        forbidTime.userId = userId;
        main.post(() -> callback.success(forbidTime));
    }
}
