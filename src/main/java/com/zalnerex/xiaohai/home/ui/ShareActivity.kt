/*
 * Connects a web page shown by the base activity to native features: page scripts can share a
 * base64 screenshot, launch another installed app, and have file-chooser requests answered by the
 * PhotoPlus camera, while speech-recognition status drives a speaking indicator and the final text
 * is pushed back into the page. Screenshots are decoded, saved to the cache folder and handed to
 * XHAPIShareHelper, whose requests and responses come back through the IXHAPIEventHandler methods.
 * Camera results are compressed with Luban into getLubanFolder() and delivered as file URIs
 * through the inherited mFilePathCallback. Each delivering path nulls mFilePathCallback
 * afterwards. isTakePhotoComplete decides whether onResume answers a pending chooser with an empty
 * result.
 */
package com.zalnerex.xiaohai.home.ui

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Message
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.baidu.aip.asrwakeup3.core.recog.IStatus
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.AbstractDraweeController
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.gson.Gson
import com.xh.common.log.HLog
import com.xh.common.luban.Luban
import com.xh.common.luban.OnCompressListener
import com.xh.common.util.BitmapUtils
import com.xh.common.util.FileUtil
import com.xh.common.util.ToastUtils
import com.xh.common.util.ViewHandler
import com.xh.photoplus.PPAction
import com.xh.photoplus.PPBuryData
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PPListener
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.ui.PPCameraActivity
import com.zalnerex.open.api.IXHAPIEventHandler
import com.zalnerex.open.base.BaseRequest
import com.zalnerex.open.base.BaseResponse
import com.zalnerex.xiaohai.R
import com.zalnerex.xiaohai.bean.AppInfoBean
import com.zalnerex.xiaohai.utils.FilePathUtil
import com.zalnerex.xiaohai.utils.XHAPIShareHelper
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * Implements IXHAPIEventHandler so that XHAPIShareHelper can report back through onRequest and
 * onResponse. The web view, file-chooser callback and speech hooks come from
 * ActivityWebViewWakeUpRecog.
 */
class ShareActivity : ActivityWebViewWakeUpRecog(), IXHAPIEventHandler {

    /**
     * Created in the init block and only reached through safe calls, so every share path quietly
     * does nothing while it is null.
     */
    private var xhapiShareHelper: XHAPIShareHelper? = null
    /**
     * Assigned in initView to the Fresco controller that plays the speaking gif. It stays null
     * until then.
     */
    var controller: AbstractDraweeController<Any, Any>? = null

    /**
     * Runs during construction, before any lifecycle callback, so the helper is ready before the
     * page can call onShare. This activity is passed for both arguments, and it is also the event
     * handler whose onRequest and onResponse forward results back to the helper.
     */
    init {
        xhapiShareHelper = XHAPIShareHelper()
        xhapiShareHelper?.initXHAPI(this, this)
    }

    /**
     * Called from page JavaScript, which runs on the WebView's JavaScript thread rather than the
     * main thread. The content is a base64 image, with or without a data-URI prefix. It is
     * decoded, written as a JPEG into the cache path, then shared.
     */
    @JavascriptInterface
    override fun onShare(content: String?) {
        HLog.d(TAG, "onShare: content= $content")
        //将图片的base64转换为bitmap
        val bitmap = convertBase64ToImage(content)
        if (null != bitmap) {
            // A millisecond timestamp plus ".jpg" gives each screenshot its own file in the cache
            // folder.
            val fileName = System.currentTimeMillis().toString() + ".jpg"
            //将截图保存到本地
            val saveBitmapFile =
                BitmapUtils.saveBitmapFile(bitmap, FilePathUtil.getCachePath(), fileName, 100)
            Log.d(TAG, "onShare: saveBitmapFile= $saveBitmapFile")
            // If saving fails, the result is only logged. No toast is shown, unlike the
            // decode-failure branch.
            if (saveBitmapFile) {
                // The size passed on comes from the decoded bitmap, not from re-reading the saved
                // file.
                onXhShare(bitmap.width, bitmap.height, FilePathUtil.getCachePath() + File.separator + fileName)
            }
        } else {
            Log.d(TAG, "onShare: 截图异常")
            ToastUtils.showShort("截图异常！")
        }
    }

    /**
     * Checks that the saved file exists again, then builds an image share request from the path
     * and size and sends it through the helper. A missing file gets a toast.
     */
    private fun onXhShare(width: Int, height: Int, imagePath: String) {
        //判断图片是否存在
        val fileExist: Boolean = FileUtil.isFileExist(imagePath)
        HLog.d(TAG, "裁剪后的宽： $width 高: $height 图片路径： $imagePath 是否存在： $fileExist")
        if (fileExist) {
            xhapiShareHelper?.let {
                val request = it.shareImageRequest(imagePath, width, height)
                it.request(request)
            }
        } else {
            Log.d(TAG, "onXhShare: 截图保存异常")
            ToastUtils.showShort("截图保存异常！")
        }
    }

    /**
     * Hands incoming requests to the helper unchanged.
     */
    override fun onRequest(request: BaseRequest) {
        xhapiShareHelper?.onRequest(request)
    }

    /**
     * Every response is forwarded to the helper and then toasted with its errorStr, including
     * successful ones.
     */
    override fun onResponse(response: BaseResponse) {
        xhapiShareHelper?.onResponse(response)
        ToastUtils.showShort(response.errorStr)
    }

    private fun getRealWidthAndHeight(imagePath: String): IntArray {
        val imageSize = IntArray(2)
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, options)
            imageSize[0] = options.outWidth
            imageSize[1] = options.outHeight
        } catch (e: Exception) {

        }
        return imageSize
    }

    /**
     * A web file-chooser request is answered by opening the camera. compositionModel chooses
     * between the multi-image title/content path and the single cut image path in takePhoto.
     */
    override fun onRealShowFileChooser(compositionModel: Boolean) {
        Log.d(TAG, "onRealShowFileChooser: takePhoto 去拍照")
        takePhoto(compositionModel)
    }

    /**
     * Set to false just before the camera opens and to true when a cut result arrives. onResume
     * reads it to decide whether to cancel the pending chooser.
     */
    private var isTakePhotoComplete = false

    private fun takePhoto(compositionModel: Boolean) {
        //配置拍照功能
        val actionDataList: MutableList<PPActionData> = ArrayList()
        actionDataList.add(PPActionData(PPAction.getPPAction(1)))
        actionDataList.add(PPActionData(PPAction.getPPAction(2)))
        actionDataList.add(PPActionData(PPAction.getPPAction(32)))
        // The arguments are positional. Only the listener and the final compositionModel flag are
        // used by the logic in this class.
        val ppConfig = PPConfig(
            actionDataList,
            null,
            true,
            true,
            false,
            true,
            null,
            null,
            0,
            object : PPListener {
                // This callback and onAlbumComplete only log. Chooser results are produced only by
                // onRecognizeCutComplete.
                override fun onComplete(localPath: String?, extra: Any?) {
                    HLog.d(TAG, "onComplete")
                }

                override fun onRecognizeCutComplete(
                    cutList: MutableList<String>,
                    extra: Any?
                ) {
                    // Set before any compression starts, so that an onResume during the
                    // asynchronous Luban work does not cancel the chooser.
                    isTakePhotoComplete = true
                    if (compositionModel){
                        if (extra != null) {
                            if (extra is HashMap<*, *>) {
                                try {
                                    // Because of generic erasure, these casts only check that each
                                    // value is a list or null. The element types are not checked
                                    // here.
                                    val compositionTitle =
                                        extra[PPCameraActivity.COMPOSITION_TITLE] as MutableList<String>?
                                    val compositionContent =
                                        extra[PPCameraActivity.COMPOSITION_CONTENT] as MutableList<String>?
                                    var compositionTitleFiles: MutableList<File> =
                                        ArrayList()
                                    var compositionContentFiles: MutableList<File> =
                                        ArrayList()
                                    // Title images are compressed as one batch, with output names
                                    // prefixed "xh_title".
                                    if (compositionTitle != null && compositionTitle.isNotEmpty()) {
                                        //压制标题图
                                        handleImages(
                                            "xh_title",
                                            compositionTitle,
                                            object : HandleImagesCallback {
                                                override fun onSuccess(files: MutableList<File>) {
                                                    compositionTitleFiles = files
                                                    // Example: one title image and two content images.
                                                    // If content finishes first, its list already holds
                                                    // 2 when the title arrives, 2 equals 2, so delivery
                                                    // happens here. If the title finishes first, the
                                                    // content list is still 0 against 2, so nothing
                                                    // happens here and the content callback delivers
                                                    // instead.
                                                    if (compositionContent != null && compositionContent.size > 0) {
                                                        if (compositionContentFiles.size == compositionContent.size) {
                                                            ViewHandler.runOnMain {
                                                                val uriList: MutableList<Uri> =
                                                                    ArrayList()
                                                                compositionTitleFiles.forEach {
                                                                    uriList.add(Uri.fromFile(it))
                                                                }
                                                                compositionContentFiles.forEach {
                                                                    uriList.add(Uri.fromFile(it))
                                                                }
                                                                // Title URIs come first, then content URIs, all as
                                                                // file URIs from Uri.fromFile.
                                                                if (mFilePathCallback != null) {
                                                                    mFilePathCallback!!.onReceiveValue(
                                                                        uriList.toTypedArray()
                                                                    )
                                                                }
                                                                mFilePathCallback = null
                                                            }
                                                        }
                                                    } else {
                                                        if (mFilePathCallback != null) {
                                                            mFilePathCallback!!.onReceiveValue(arrayOf())
                                                        }
                                                        mFilePathCallback = null
                                                    }

                                                }

                                                // Either batch can fail. After this clears the
                                                // callback, a later success from the other batch
                                                // finds mFilePathCallback null and delivers nothing.
                                                override fun onError() {
                                                    Log.d(
                                                        "xhhyj",
                                                        "图片压缩失败"
                                                    )
                                                    ToastUtils.showLong("图片压缩失败")
    ViewHandler.runOnMain { mFilePathCallback?.onReceiveValue(arrayOf()); mFilePathCallback = null }
                                                }

                                            })

                                    }
                                    // Content images are compressed as a separate batch, with
                                    // output names prefixed "xh_composition".
                                    if (compositionContent != null && compositionContent.isNotEmpty()) {
                                        //压制作文图
                                        handleImages(
                                            "xh_composition",
                                            compositionContent,
                                            object : HandleImagesCallback {
                                                override fun onSuccess(files: MutableList<File>) {
                                                    compositionContentFiles = files
                                                    // Mirrors the title-side check, so only the batch
                                                    // that finishes last delivers the combined list.
                                                    if (compositionTitle != null && compositionTitle.size > 0) {
                                                        if (compositionTitleFiles.size == compositionTitle.size) {
                                                            ViewHandler.runOnMain {
                                                                val uriList: MutableList<Uri> =
                                                                    ArrayList()
                                                                compositionTitleFiles.forEach {
                                                                    uriList.add(Uri.fromFile(it))
                                                                }
                                                                compositionContentFiles.forEach {
                                                                    uriList.add(Uri.fromFile(it))
                                                                }
                                                                if (mFilePathCallback != null) {
                                                                    mFilePathCallback!!.onReceiveValue(
                                                                        uriList.toTypedArray()
                                                                    )
                                                                }
                                                                mFilePathCallback = null
                                                            }
                                                        }
                                                    } else {
                                                        // With no title list at all, the content files are
                                                        // delivered alone as soon as their batch completes.
                                                        ViewHandler.runOnMain {
                                                            val uriList: MutableList<Uri> =
                                                                ArrayList()
                                                            compositionContentFiles.forEach {
                                                                uriList.add(Uri.fromFile(it))
                                                            }
                                                            if (mFilePathCallback != null) {
                                                                mFilePathCallback!!.onReceiveValue(
                                                                    uriList.toTypedArray()
                                                                )
                                                            }
                                                            mFilePathCallback = null
                                                        }
                                                    }

                                                }

                                                override fun onError() {
                                                    Log.d(
                                                        "xhhyj",
                                                        "图片压缩失败"
                                                    )
                                                    ToastUtils.showLong("图片压缩失败")
    ViewHandler.runOnMain { mFilePathCallback?.onReceiveValue(arrayOf()); mFilePathCallback = null }
                                                }

                                            })

                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }


                    }else{
                        // In the single-image path, only the first cut path is used. It is
                        // compressed asynchronously before delivery.
                        HLog.d(TAG, "onRecognizeCutComplete cutList=$cutList")
                        if (cutList.isNotEmpty() && FileUtil.isFileExist(cutList[0])) {
                            handleImage(cutList[0])
                        } else {
                            HLog.d(
                                TAG,
                                "拍照后返回图片文件不存在!"
                            )
                            // If the cut file is missing, the chooser is answered at once with an
                            // empty array, so the page is not left waiting.
                            mFilePathCallback?.onReceiveValue(arrayOf())
                            mFilePathCallback = null
                        }
                    }


                }

                override fun onAlbumComplete(
                    paths: MutableList<String>?,
                    extra: Any?
                ) {
                    HLog.d(TAG, "onAlbumComplete")

                }
            },
            "",
            1,
            1,
            false,
            null,
            null,
            false,
            false,
            false,
            false,
            0,
            false,PPBuryData(""),
            compositionModel
        )

        // Reset before opening the camera, so a true value from an earlier session cannot keep
        // this request's callback alive.
        isTakePhotoComplete = false
        PhotoPlus.openCamera(this, ppConfig)
    }

    /**
     * Coming back from the camera before a cut result has arrived answers the pending chooser with
     * an empty array. When the flag is true, the callback is left for the compression path to
     * answer.
     */
    override fun onResume() {
        super.onResume()
        if (!isTakePhotoComplete) {
            if (mFilePathCallback != null) {
                mFilePathCallback!!.onReceiveValue(arrayOf())
            }
            mFilePathCallback = null
        }
    }

    /**
     * 初始化控件
     */
    override fun initView() {
        // After the base setup, a Fresco controller is built for the speaking gif in the assets.
        // The controller listener ties the background image's visibility to the animation's
        // lifetime.
        super.initView()
        //加载gif图
        val request = ImageRequestBuilder.newBuilderWithSource(
            Uri.parse("asset:///icon_speaking.gif")
        ).build()

        val listener = object : ControllerListener<ImageInfo> {
            override fun onSubmit(id: String?, callerContext: Any?) {

            }

            // Auto-play is turned off when the controller is built, so the animation is started
            // here, once the final image is set, together with showing the background.
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                if (animatable != null) {
                    animatable.start()
                }
                findViewById<ImageView>(R.id.iv_speaking_bg)?.visibility = View.VISIBLE

            }

            override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
            }

            override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {
            }

            override fun onFailure(id: String?, throwable: Throwable?) {
            }

            // Hides the background again when the controller releases its image.
            override fun onRelease(id: String?) {
                findViewById<ImageView>(R.id.iv_speaking_bg)?.visibility = View.INVISIBLE
            }
        }

        controller =
            Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setControllerListener(listener)
                .setAutoPlayAnimations(false)
                .build()

        // The non-null assertion throws if the layout has no speaking_img view.
        findViewById<SimpleDraweeView>(R.id.speaking_img)!!.controller = controller
    }

    /**
     * Compresses one camera image into getLubanFolder() with quality 80 and ignoreBy 100. It
     * delivers the result as a single URI on the main thread, or an empty array on error.
     */
    private fun handleImage(localPath: String) {
        Log.d(
            TAG,
            "handleImage: 处理拍照返回的图片 localPath=$localPath , 图片大小: ${FileUtil.getFileSize(localPath)}"
        )
        //进行压缩处理
        Luban.with(this)
            .load(localPath)
            .setQuality(80)
            .ignoreBy(100)
            .setTargetDir(getLubanFolder())
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {
                    HLog.d(TAG, "压缩前目录：${getLubanFolder()}")
                }

                override fun onSuccess(file: File) {
                    HLog.d(
                        TAG,
                        "压缩成功 图片地址：${file.absolutePath}, 是否存在： ${FileUtil.isFileExist(file.absolutePath)}, 图片大小: ${file.length()}"
                    )
                    //删除原来的图片
                    File(localPath).delete()
                    // The URI is delivered on the main thread, and only if the compressed file
                    // still exists.
                    ViewHandler.runOnMain {
                        if (FileUtil.isFileExist(file.absolutePath)) {
                            if (mFilePathCallback != null) {
                                val uri = Uri.fromFile(file)
                                val uris = arrayOf(uri)
                                mFilePathCallback!!.onReceiveValue(uris)
                            }
                            mFilePathCallback = null
                        }
                    }
                }

                override fun onError(throwable: Throwable?) {
                    HLog.d(TAG, "压缩异常：$throwable")
                    ViewHandler.runOnMain { mFilePathCallback?.onReceiveValue(arrayOf()); mFilePathCallback = null }
                }
            }).launch()

    }

    /**
     * onSuccess is called at most once per batch, with every compressed file. onError can be
     * called once for each failed or missing file.
     */
    interface HandleImagesCallback {
        fun onSuccess(files: MutableList<File>)
        fun onError()
    }

    /**
     * Compresses a batch of paths and collects the outputs in sucFiles, in the order the successes
     * arrive. Example: with three inputs, the callback fires on the third existing output. One
     * failure keeps the count below three, so onSuccess never fires and onError is reported
     * instead.
     */
    private fun handleImages(name: String, localPaths: MutableList<String>, callback: HandleImagesCallback) {
        val sucFiles = ArrayList<File>()
        //进行压缩处理
        Luban.with(this).load(localPaths)
            .setQuality(80)
            .ignoreBy(100)
            .setTargetDir(getLubanFolder())
            .setRenameListener { filePath ->
                var suffixFileName = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                if (filePath != null) {
                    val split = filePath.split("/")
                    suffixFileName =
                        if (split.isNotEmpty()) name + "_" + split[split.size - 1] else suffixFileName
                }
                suffixFileName
            }
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {
                    HLog.d(TAG, "压缩前目录：${getLubanFolder()}")
                }

                override fun onSuccess(file: File) {
                    HLog.d(
                        "xhhyj",
                        "压缩成功 图片地址：${file.absolutePath}, 是否存在： ${FileUtil.isFileExist(file.absolutePath)}, 图片大小: ${file.length()}"
                    )
                    // Additions and the count check all run on the main thread, so concurrent
                    // compression results update sucFiles one at a time.
                    ViewHandler.runOnMain {
                        if (FileUtil.isFileExist(file.absolutePath)) {
                            sucFiles.add(file)
                            if (sucFiles.size == localPaths.size) {
                                callback.onSuccess(sucFiles)
                            }
                        } else {
                            callback.onError()
                        }
                    }
                }

                override fun onError(throwable: Throwable?) {
                    HLog.d(TAG, "压缩异常：$throwable")
                    // Unlike the success path, this error is reported directly rather than posted
                    // to the main thread. The callers post their own chooser cleanup with
                    // runOnMain.
                    callback.onError()
                }
            }).launch()
    }

    /**
     * Returns the LubanCache folder under the download path, creating it first if it is missing.
     * It is used both as the compression target and in log messages.
     */
    fun getLubanFolder(): String {
        val targetDir = "${FilePathUtil.getDownLoadPath()}${File.separator}LubanCache"
        if (File(targetDir).exists().not()) {
            File(targetDir).mkdirs()
        }
        return targetDir
    }

    /**
     * Null input gives null. For a data URI, everything up to the first comma is dropped, so
     * "data:image/png;base64,XYZ" decodes "XYZ". Invalid base64 throws and is caught. Bytes that
     * do not form an image make decodeByteArray return null.
     */
    private fun convertBase64ToImage(base64Image: String?): Bitmap? {
        var bitmap: Bitmap? = null
        if (base64Image == null) {
            return null
        }
        try {
            val base64Data = if (base64Image.startsWith("data:image")) {
                base64Image.substring(base64Image.indexOf(",") + 1)
            } else {
                base64Image
            }
            val imageBytes = android.util.Base64.decode(base64Data, Base64.DEFAULT)
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        } catch (e: Exception) {
            Log.d(TAG, "convertBase64ToImage: e= $e")
        }
        return bitmap
    }

    /**
     * The base class handles the call first. The JSON is then parsed into AppInfoBean, and the
     * target app's activity is launched only if its package is installed.
     */
    @JavascriptInterface
    override fun startOtherActivity(appInfoParm: String?) {
        super.startOtherActivity(appInfoParm)
        appInfoParm?.let {
            try {
                val appInfoBean = gson.fromJson(appInfoParm, AppInfoBean::class.java)
                HLog.d(TAG, "startOtherActivity: appInfoBean = $appInfoBean")
                var installed: ApplicationInfo? = null
                // getApplicationInfo throws when the package is not installed. That exception is
                // caught here, so installed stays null and the method reports "not installed"
                // below.
                try {
                    installed =
                        packageManager.getApplicationInfo(appInfoBean.packageName.toString(), 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (installed == null) {
                    ToastUtils.showShort("应用未安装！")
                    // Because let is inline, this return leaves startOtherActivity itself.
                    return
                }
                // Builds an explicit intent from the installed package name and the activityPath
                // from the JSON. A launch failure is caught by the outer catch.
                var intent = Intent()
                val comp =
                    ComponentName(
                        installed.packageName,
                        appInfoBean.activityPath.toString()
                    )//传入包名 与要跳转的Activity 在清单文件中的路径
                intent.component = comp
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK//在新任务栈开启
                startActivity(intent)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * One TAG and one Gson instance are shared by all instances of this activity.
     */
    companion object {
        private val TAG = "ShareActivity"

        private val gson = Gson()
    }

    /**
     * Maps recognizer status codes to the speaking panel's visibility and forwards the final text
     * to the page. Other codes, and a null message, change nothing.
     */
    override fun onHandleAudioMsg(msg: Message?) {
        Log.d(TAG, "onHandleAudioMsg: what: ${msg?.what}, msg:${msg?.obj}")
        when (msg?.what) {
            IStatus.STATUS_NONE -> findViewById<ConstraintLayout>(R.id.cl_speaking)?.visibility = View.INVISIBLE
            IStatus.STATUS_READY -> findViewById<ConstraintLayout>(R.id.cl_speaking)?.visibility = View.VISIBLE
            IStatus.STATUS_FINISHED -> {
                HLog.d("xhhyj", "识别结果:${msg.obj}")
                if (webView != null) {
                    // 识别结果作为 JS 字符串字面量转义后传入
                    webView!!.loadUrl("javascript:recogResult(${JSONObject.quote("${msg.obj}")})")
                }
            }
        }
    }
}
