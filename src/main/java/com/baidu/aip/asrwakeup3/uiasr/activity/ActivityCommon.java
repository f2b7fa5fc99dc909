/*
 * Abstract base screen that the speech demo activities extend, supplying a shared layout, a
 * message handler hook, a permission check and an animated speaking indicator. initView is the
 * entry point: it first hands the activity context to InFileStream, then creates the handler and
 * registers it with MyLogger, requests any missing runtime permissions, and only then looks up the
 * views. Subclasses choose the title and layout through the constructors and react to handler
 * messages by overriding handleMsg. The view fields are only non-null after initView has run.
 */
package com.baidu.aip.asrwakeup3.uiasr.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.aip.asrwakeup3.core.inputstream.InFileStream;
import com.baidu.aip.asrwakeup3.core.util.MyLogger;
import com.baidu.aip.asrwakeup3.uiasr.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.gauravk.audiovisualizer.visualizer.BlastVisualizer;
import com.xh.common.base.BaseStatusActivity;
import com.xh.common.simple.ISimpleView;
import com.xh.common.simple.SimplePresenter;

import java.util.ArrayList;

/**
 * Uses SimplePresenter as its presenter and implements ISimpleView itself, so the activity acts as
 * its own view.
 */
public abstract class ActivityCommon extends BaseStatusActivity<ISimpleView, SimplePresenter> implements ISimpleView {

    private final int textId;//页面名称资源ID
    protected final int layoutResId;//布局ID
    /**
     * Both IDs are stored once and never change, so a subclass's layout is fixed at construction.
     */
    public ActivityCommon(int textId, int layoutResId){

        this.textId = textId;
        this.layoutResId = layoutResId;
    }

    /**
     * Falls back to the shared common layout, which must then contain the txtResult, speaking_img,
     * btn and setting IDs looked up in initView.
     */
    public ActivityCommon(int textId){
        this(textId, R.layout.common);
    }

    @Override
    public int getLayoutResId() {
        return layoutResId;
    }

    @Override
    public SimplePresenter initPresenter() {
        return new SimplePresenter();
    }

    protected TextView txtResult;

    protected SimpleDraweeView speakingImg;
    protected Button btn;

    protected Button setting;


    protected TextView guideTv;
    protected BlastVisualizer blast;

    @Override
    public void initView() {
        // Runs before anything else in initView, so file-based input has a context before any
        // subclass code can use it.
        InFileStream
                .setContext(this);

        // Every message delivered to this handler is passed on to handleMsg, which subclasses
        // override.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                handleMsg(msg);
            }

        };
        // The handler must exist before this call, otherwise MyLogger would be given null.
        MyLogger.setHandler(handler);


        // Permissions are requested before the views are bound; the request is asynchronous, so
        // the rest of initView continues without waiting for the user's answer.
        initPermission();

        txtResult = findViewById(R.id.txtResult);

        speakingImg = findViewById(R.id.speaking_img);

        btn = findViewById(R.id.btn);
        setting = findViewById(R.id.setting);

        ImageRequest imageRequest =
                ImageRequestBuilder.newBuilderWithSource(Uri.parse("asset:///ic_speaking.gif"))
                        .build();

        ControllerListener controllerListener = new ControllerListener<ImageInfo>() {

            @Override
            public void onSubmit(String id, Object callerContext) {
            }

            @Override
            public void onFinalImageSet(
                    String id,
                    ImageInfo imageInfo,
                    Animatable anim) {
                // Fresco passes an Animatable only when the decoded image is animated, so a static
                // image is shown without this step.
                if (anim != null) {
                    // 如果是GIF图则执行
                    anim.start();// 启动图片的播放
                }
            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
            }

            @Override
            public void onRelease(String id) {
            }
        };

        // Auto-play is turned off, so the GIF plays only because onFinalImageSet starts it once
        // the final image is set.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setControllerListener(controllerListener)
                .setAutoPlayAnimations(false)
                .build();

        speakingImg.setController(controller);


    }

    /**
     * The grant results are not acted on here, so a denied permission leads to no dialog or retry
     * from this class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {



    }

    /**
     * Asks only for the permissions that are not yet granted; if all four are already granted, no
     * request is made.
     */
    private void initPermission() {
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,

        };

        ArrayList<String> permissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                permissionList.add(perm);
                // 进入到这里代表没有权限.

            }
        }
        // The array is sized to the list, so toArray fills it in place and no second array is
        // allocated.
        String[] strings = new String[permissionList.size()];
        if (!permissionList.isEmpty()) {
            // 123 is the request code that comes back in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,  permissionList.toArray(strings), 123);
        }

    }

    /**
     * The thread policy only logs detected violations, but penaltyDeath in the VM policy ends the
     * process when a leaked SQLite or closable object is found.
     */
    private void setStrictMode() {
        StrictMode.setThreadPolicy(
                new StrictMode.ThreadPolicy.Builder()
                        .detectAll()
                        .penaltyLog()
                        .build()
        );

        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects()
                        .detectLeakedClosableObjects()
                        .penaltyLog()
                        .penaltyDeath()
                        .build()
        );
    }

    /**
     * Set in initView, so it is null until the view has been initialised.
     */
    protected Handler handler;

    /**
     * Does nothing by default; subclasses override it to handle messages, which arrive through
     * handler.
     */
    protected void handleMsg(Message msg) {

    }

    protected int textViewLines = 0;//TextView的行数
}
