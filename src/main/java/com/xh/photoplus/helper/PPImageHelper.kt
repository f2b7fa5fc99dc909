/*
 * Turns bitmaps into processed results and reads the options another screen passes in through an
 * Intent. The processing covers local box detection through the native UInferenceNative model, a
 * black-and-white conversion with adaptive thresholds, handwriting removal and crop-enhance
 * through one shared PPTextInModel, and a DocCleaner-then-gray pipeline that works through
 * temporary files. Each operation comes in up to two async forms. The RxJava Single form works on
 * Schedulers.io and delivers on the main thread. The Flow form runs its work on
 * PPThreadPlugins.ioDispatcher. Bitmaps are also loaded from drawables, URIs and paths,
 * downsampled against the screen size, and saved as JPEG files named by timestamp. The Intent
 * extras are collected into a PPConfig by getPPConfigByAct.
 */
package com.xh.photoplus.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.net.Uri
import android.view.Surface
import com.lightning.edu.ehi.questiondetector.UInferenceNative
import com.xh.photoplus.PPAction
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.bean.PPBitmapBinder
import com.xh.photoplus.common.thread.PPThreadPlugins
import com.xh.photoplus.file.IMGAssetFileDecoder
import com.xh.photoplus.file.IMGContentDecoder
import com.xh.photoplus.file.IMGDecoder
import com.xh.photoplus.file.IMGFileDecoder
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.model.PPTextInModel
import com.xh.photoplus.util.IMGUtils
import com.xh.photoplus.util.ImageUtils
import com.xh.photoplus.widget.IMGView
import com.xh.xhcore.common.base.XhBaseApplication
import com.xh.xhcore.common.util.XHFileUtil
import com.xh.xhcore.common.util.XHScreenUtil
import com.ralritia.algorithm.DocCleaner
import com.ralritia.algorithm.ImageUtil
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

@SuppressLint("SimpleDateFormat")
object PPImageHelper {

    private const val TAG = "PPImageHelper"

    /**
     * The pattern goes down to milliseconds, so each saved file gets a name based on its
     * timestamp. The SuppressLint on the object covers the use of a formatter built without an
     * explicit Locale.
     */
    private val simpleDateFormat by lazy {
        SimpleDateFormat("yyyyMMdd_HHmmssSSS")
    }

    /**
     * One lazily created instance serves both the wipe-stroke calls and the crop-enhance calls.
     */
    private val ppTextInModel by lazy {
        PPTextInModel()
    }

    /**
     * The flow emits exactly one value, the result of doLocalRecognize, which may be null. The
     * native call runs on the IO dispatcher instead of on the collector's thread.
     */
    fun doLocalRecognizeFlow(bitmap: Bitmap): Flow<List<RectF>?> {
        return flowOf(bitmap)
            .map {
                doLocalRecognize(it)
            }
            .flowOn(PPThreadPlugins.ioDispatcher)
    }

    fun doLocalRecognize(bitmap: Bitmap): List<RectF>? {
        // the prediction runs on a separate native instance from the one that was initialised
        val retFrameRecognize = UInferenceNative().run {
            val mStatus = InitByAssetManger(
                PhotoPlus.sApplication.assets,
                1,
                0,
                PhotoPlus.sApplication.externalCacheDir?.path
            )
            UInferenceNative().PredictBitmap(mStatus, bitmap)
        }
        PPLog.d(
            TAG,
            "本地智能框题识别结果：${retFrameRecognize}"
        )
        // A null native result yields null. A result with no horizontal boxes yields an empty
        // list, so callers can tell "no result" apart from "nothing found".
        return if (retFrameRecognize == null) {
            null
        } else {
            val result = mutableListOf<RectF>()
            val horizontalBoxes = retFrameRecognize.horizontalBoxes
            if (!horizontalBoxes.isNullOrEmpty()) {
                horizontalBoxes.indices.forEach { index ->
                    val retBox = horizontalBoxes[index]
                    val left = retBox[0]
                    val top = retBox[1]
                    val right = retBox[2]
                    val bottom = retBox[3]
                    // Each box is normalised so that left <= right and top <= bottom whatever the
                    // native order was. For example, [50, 80, 10, 20] becomes RectF(10, 20, 50,
                    // 80).
                    result.add(
                        RectF(
                            min(left, right),
                            min(top, bottom),
                            max(left, right),
                            max(top, bottom)
                        )
                    )
                }
            }
            result
        }
    }

    /**
     * 对Bitmap进行黑白处理
     *
     * @param bmp 待处理的 Bitmap 对象
     * @param back 状态变更回调
     * @return 处理后的Bitmap对象,主线程返回
     */
    @JvmStatic
    @JvmOverloads
    fun reqEnhanceBitmap(bmp: Bitmap, back: ((Int) -> Unit)? = null): Single<Bitmap> {
        // This uses ImageUtils.convertToBlackWhite, not the local convertToBlackWhite below. The
        // progress callback fires on the IO thread, while the resulting bitmap arrives on the main
        // thread.
        return Single.fromCallable {
            ImageUtils.convertToBlackWhite(bmp) { progress ->
                back?.invoke(progress)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Unlike reqEnhanceBitmap, this form uses the local convertToBlackWhite. Progress callbacks
     * fire on the IO dispatcher.
     */
    fun reqEnhanceBitmapFlow(bmp: Bitmap, back: ((Int) -> Unit)? = null): Flow<Bitmap> {
        return flowOf(bmp)
            .map {
                convertToBlackWhite(bmp) { progress ->
                    back?.invoke(progress)
                }
            }.flowOn(PPThreadPlugins.ioDispatcher)
    }

    /**
     * 消除笔迹
     */
    @JvmStatic
    @JvmOverloads
    fun reqWipeStroke(bmp: Bitmap, back: ((Int) -> Unit)? = null): Single<Bitmap> {
        return Single.fromCallable {
            // The work is delegated to the shared ppTextInModel, and its result is delivered on
            // the main thread.
            ppTextInModel.reqWipeStroke(bmp = bmp, back = back)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun reqWipeStrokeBitmapFlow(bmp: Bitmap, back: ((Int) -> Unit)? = null): Flow<Bitmap> {
        return flowOf(bmp)
            .map {
                ppTextInModel.reqWipeStroke(bmp = bmp, back = back)
            }.flowOn(PPThreadPlugins.ioDispatcher)
    }

    fun reqCropEnhanceBitmapFlow(
        bmp: Bitmap? = null,
        enhanceMode: Int = 3,
        cropImage: Int = 1,
        cropScene: Int = 0,
        onlyPosition: Int = 0,
        roundImage: Int = 0,
        jpegQuality: Int = 100,
        sizeAndPosition: String = "",
        back: ((Int) -> Unit)? = null
    ): Flow<Bitmap> {
        // Every argument, including the defaults, is passed through unchanged. The threading of
        // the returned Flow is decided by PPTextInModel.
        return ppTextInModel.reqCropEnhanceByFlow(
            bmp = bmp,
            enhanceMode = enhanceMode,
            cropImage = cropImage,
            cropScene = cropScene,
            onlyPosition = onlyPosition,
            roundImage = roundImage,
            jpegQuality = jpegQuality,
            sizeAndPosition = sizeAndPosition,
            back = back
        )
    }

    /**
     * 反编译增强
     * @param bmp 图片
     * @param isDeleteTmpFile 是否删除反编译产生的临时文件，默认删除
     */
    fun reqEnhanceBitmapByDecompileFlow(bmp: Bitmap?, isDeleteTmpFile: Boolean = true): Flow<Bitmap?> {
        // saveBitmap is evaluated when flowOf is built, so the JPEG write happens on the caller's
        // thread, outside flowOn. If the save fails, the flow emits null.
        return flowOf(if (bmp != null) saveBitmap(bmp) else null)
            .map {
                PPLog.d(TAG, "reqEnhanceBitmapByDecompileFlow > 原始路径: $it")
                if (it.isNullOrEmpty()) {
                    null
                } else {
                    // Any exception, or a null result from decodeFile, makes the flow fall back to
                    // the original bmp parameter. The inner val bmp only shadows that parameter
                    // inside this lambda.
                    kotlin.runCatching {
                        // invoke1
                        val path1 = DocCleaner(PhotoPlus.sApplication).invoke1(it)
                        PPLog.d(TAG, "reqEnhanceBitmapByDecompileFlow > invoke1后路径：${path1}")
                        // toGrey
                        val path2 = ImageUtil.grayUtil.toGray(path1)
                        PPLog.d(TAG, "reqEnhanceBitmapByDecompileFlow > toGray后路径：${path2}")
                        val bmp = BitmapFactory.decodeFile(path2)
                        // delete tmp file
                        if (isDeleteTmpFile) {
                            XHFileUtil.deleteFile(it)
                            XHFileUtil.deleteFile(path1)
                            XHFileUtil.deleteFile(path2)
                        }
                        bmp
                    }.onFailure {
                        PPLog.e(TAG, "reqEnhanceBitmapByDecompileFlow > enhanceBitmap error: ${it.message}")
                    }.getOrNull() ?: bmp
                }
            }.flowOn(PPThreadPlugins.ioDispatcher)
    }

    @JvmStatic
    @JvmOverloads
    fun convertToBlackWhiteWarp(bmp: Bitmap, back: (Int) -> Unit = { }): Single<Bitmap> {
        // This is the Single wrapper around the local convertToBlackWhite. The default callback
        // ignores progress.
        return Single.fromCallable {
            convertToBlackWhite(bmp, back)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * 对Bitmap进行黑白处理
     *
     * @param bmp 待处理的 Bitmap 对象
     * @param back 状态变更回调
     * @return 处理后的Bitmap对象
     */
    fun convertToBlackWhite(bmp: Bitmap, back: (Int) -> Unit = { }): Bitmap {
        // Each pixel is binarised against three limits: its row threshold, its column threshold
        // and a fixed 0.5. Every threshold is an average darkness taken from sampled pixels.
        val width = bmp.width
        val height = bmp.height
        val size = width * height
        val pixels = IntArray(size)
        bmp.getPixels(pixels, 0, width, 0, 0, width, height)
        // Results go into this copy so that threshold sampling always reads the original pixels.
        val pixelsCopy = pixels.copyOf(size)

        val temp = mutableListOf<Int>()
        val rowThresholds = HashMap<Int, Double>()
        val columnThresholds = HashMap<Int, Double>()

        for (i in 0 until height) {
            var rowThreshold = rowThresholds[i]
            if (rowThreshold == null) {
                temp.clear()
                var n = width * i
                // Every third pixel of row i is sampled. With width 9, those are indices 9i, 9i+3
                // and 9i+6.
                while (n < width * (i + 1)) {
                    temp.add(pixels[n])
                    n += 3
                }
                // The threshold sits 0.03 above the sampled mean darkness. A mean of 0.2 gives
                // 0.23. A mean of 0.79 gives 0.82, which is over 0.8 and is reset to 0.5, so very
                // dark rows fall back to the plain midpoint.
                rowThreshold = getAvg(temp) + 0.03
                if (rowThreshold > 0.8) rowThreshold = 0.5

                rowThresholds[i] = rowThreshold
            }
            for (j in 0 until width) {
                var columnThreshold = columnThresholds[j]
                if (columnThreshold == null) {
                    temp.clear()

                    var n = j
                    // Only every third row of column j is sampled. Column averages are filled in
                    // while the first row is scanned; later rows reuse them from columnThresholds.
                    while (n < size) {
                        temp.add(pixels[n])
                        n += width * 3
                    }
                    // Columns use the same offset and the same reset rule as rows.
                    columnThreshold = getAvg(temp) + 0.03
                    if (columnThreshold > 0.8) columnThreshold = 0.5

                    columnThresholds[j] = columnThreshold
                }
                val index = width * i + j
                // This uses the same luma weights as darkness: 0 for white, 1 for black.
                val l = 1 - (0.299 * ((pixels[index] and 0xff0000) shr 16) + 0.587 * (pixels[index] and 0xff00 shr 8) + 0.114 * (pixels[index] and 0xff)) / 255
                // A pixel with darkness 0.6, where the row threshold is 0.23 and the column
                // threshold is 0.4, turns black. A pixel with darkness 0.45 stays white whatever
                // the local thresholds are, because it fails the 0.5 floor.
                if (l > rowThreshold && l > columnThreshold && l > 0.5) {
                    pixelsCopy[index] = 0xff000000.toInt()
                } else {
                    pixelsCopy[index] = 0xffffffff.toInt()
                }
            }
            // Progress is reported once per row with integer division. With height 200, the first
            // row reports 0, the middle row (i = 99) reports 50 and the last row reports 100.
            back((i + 1) * 100 / height)
        }
        columnThresholds.clear()
        rowThresholds.clear()

        // The output is always a new opaque ARGB_8888 bitmap. The input bitmap is left unchanged.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            it.setPixels(pixelsCopy, 0, width, 0, 0, width, height)
        }
    }

    /**
     * The luma weights are 0.299, 0.587 and 0.114 on R, G and B, and the alpha byte is ignored.
     * White 0xffffffff gives 0.0, black gives 1.0, and mid-gray 0x808080 gives about 0.498.
     */
    fun darkness(color: Int): Double =
        1 - (0.299 * ((color and 0xff0000) shr 16) + 0.587 * (color and 0xff00 shr 8) + 0.114 * (color and 0xff)) / 255

    /**
     * An empty list divides 0.0 by 0 and gives NaN. That only happens when the bitmap width is 0.
     */
    private fun getAvg(pixels: List<Int>): Double {
        var sum = 0.0
        for (pixel in pixels)
            sum += darkness(pixel)
        return sum / pixels.size
    }

    fun getBitmap(drawableRes: Int): Bitmap? {
        // The drawable is drawn into a bitmap at its intrinsic size. If creation throws, for
        // instance because a drawable has no intrinsic size (-1), the method returns null.
        return runCatching {
            val drawable = PhotoPlus.sApplication.resources.getDrawable(drawableRes)
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            ).apply {
                val canvas = Canvas(this)
                drawable.setBounds(
                    0,
                    0,
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight
                )
                drawable.draw(canvas)
            }
        }.getOrNull()
    }

    fun getBitmap(activity: Activity): Bitmap? {
        // A bitmap passed in memory through the binder extra wins. Otherwise the image is decoded
        // from the pp_image_uri extra.
        getBitmapBinder(activity)?.let { ppBitmapBinder ->
            ppBitmapBinder.bitmap?.let { bitmap ->
                return bitmap
            }
        }

        return getBitmap(activity, "pp_image_uri")
    }

    fun getBitmap(activity: Activity, uriKey: String): Bitmap? {
        activity.intent?.let { intent ->
            intent.getParcelableExtra<Uri>(uriKey)?.let { uri ->
                return getBitmap(activity, uri)
            }
        }
        return null
    }

    fun getBitmap(context: Context, uri: Uri): Bitmap? {
        val decoder = when (uri.scheme?.lowercase(Locale.getDefault())) {
            ContentResolver.SCHEME_FILE -> IMGFileDecoder(uri)
            "asset" -> IMGAssetFileDecoder(context, uri)
            ContentResolver.SCHEME_CONTENT -> IMGContentDecoder(context, uri)
            else -> null
        } ?: return null

        return getBitmap(decoder)
    }

    fun getBitmap(localPath: String): Bitmap? =
        getBitmap(IMGFileDecoder(Uri.fromFile(File(localPath))))

    private fun getBitmap(decoder: IMGDecoder): Bitmap? {
        // The first decode only fills outWidth and outHeight. The second decode loads pixels at
        // the chosen sample size. Any exception along the way returns null.
        return runCatching {
            val options = BitmapFactory.Options()
            options.inSampleSize = 1
            options.inJustDecodeBounds = true
            decoder.decode(options)

            val screenWidth: Int = XHScreenUtil.getScreenWidth()
            // The height allowance is five screen heights, so tall images are reduced far less
            // than wide ones.
            val screenHeight: Int = XHScreenUtil.getScreenHeight() * 5

            if (options.outWidth > screenWidth)
                // The size ratio is rounded before IMGUtils maps it to a sample size. A 3240 px
                // wide image on a 1080 px screen gives a ratio of 3.
                options.inSampleSize = IMGUtils.inSampleSize((options.outWidth * 1f / screenWidth).roundToInt())

            if (options.outHeight > screenHeight)
                // When both dimensions are too large, the larger of the two sample sizes is kept.
                options.inSampleSize =
                    options.inSampleSize.coerceAtLeast(IMGUtils.inSampleSize((options.outHeight * 1f / screenHeight).roundToInt()))

            options.inJustDecodeBounds = false
            decoder.decode(options)
        }.getOrNull()
    }

    /**
     * If ppConfig() returns null, the parent is null and File uses the bare name. The same holds
     * for the other file builders here.
     */
    fun getSavedClipImageFile(index: Int): File {
        val time = simpleDateFormat.format(System.currentTimeMillis())
        return File(
            PhotoPlus.ppConfig()?.cameraDir(),
            "pp_${time}_clip_${index}.jpg"
        )
    }

    /**
     * The image file and the JSON file share one base name made of the timestamp and the user id,
     * so they can be paired later.
     */
    fun getUploadAIFiles(): Pair<File, File> {
        val time = simpleDateFormat.format(System.currentTimeMillis())
        val parentDir = PhotoPlus.ppConfig()?.uploadAIDir()
        val fileName = "pp_${time}_${XhBaseApplication.getXHUserId()}"
        return Pair(File(parentDir, "${fileName}.jpg"), File(parentDir, "${fileName}.json"))
    }

    private fun getSavedImageFile(): File {
        val time = simpleDateFormat.format(System.currentTimeMillis())
        return File(
            PhotoPlus.ppConfig()?.cameraDir(),
            "pp_${time}.jpg"
        )
    }

    fun saveIMGBitmap(editIMG: IMGView) : String? {
        return saveBitmap(editIMG.saveBitmap())
    }

    /**
     * The path is returned only when the JPEG compression reports success. Otherwise the result is
     * null.
     */
    fun saveBitmap(bitmap: Bitmap): String? {
        val pair = saveBitmapToFile(bitmap, getSavedImageFile())
        return if (pair.second) {
            pair.first
        } else {
            null
        }
    }

    fun saveBitmapToFile(
        bmp: Bitmap,
        file: File,
        quality: Int = 100
    ): Pair<String, Boolean> {
        // Any exception from creating the file, opening the stream or compressing still returns
        // the path, paired with false, so callers must check the Boolean.
        return runCatching {
            XHFileUtil.createOrExistsFile(file)
            FileOutputStream(file).run {
                val isSuccess =
                    bmp.compress(Bitmap.CompressFormat.JPEG, quality, this)
                this.close()
                Pair(file.absolutePath, isSuccess)
            }
        }.getOrNull() ?: Pair(file.absolutePath, false)
    }

    internal fun getBitmap(intent: Intent): Bitmap? =
        getBitmapBinder(intent)?.bitmap

    internal fun getBitmapBinder(activity: Activity): PPBitmapBinder? =
        getBitmapBinder(activity.intent)

    /**
     * The safe cast returns null both when the extra is missing and when it holds a different
     * binder type.
     */
    internal fun getBitmapBinder(intent: Intent): PPBitmapBinder? =
        intent.extras?.getBinder("pp_bitmap_binder") as? PPBitmapBinder

    internal fun getImageActions(activity: Activity): ArrayList<Int>? =
        activity.intent.getIntegerArrayListExtra("pp_image_actions")

    internal fun getImageActionsData(activity: Activity): ArrayList<PPActionData>? =
        activity.intent.getParcelableArrayListExtra("pp_image_actions_data")

    internal fun getImageAutoCropEnhance(activity: Activity): Boolean =
        activity.intent.getBooleanExtra("pp_image_auto_crop_enhance", false)

    internal fun getParentCacheDir(activity: Activity): String? =
        activity.intent.getStringExtra("pp_parent_cache_dir")

    internal fun getCameraHideMulti(activity: Activity): Boolean =
        activity.intent.getBooleanExtra("pp_camera_hide_multi", false)

    internal fun getCameraHideExposure(activity: Activity): Boolean =
        activity.intent.getBooleanExtra("pp_camera_hide_exposure", false)

    internal fun getCameraXOnlySingleQuestion(activity: Activity): Boolean =
        activity.intent.getBooleanExtra("pp_camerax_only_single_question", false)

    internal fun getImageCompleteText(activity: Activity): String? =
        activity.intent.getStringExtra("pp_image_complete_text")

    internal fun getImageEditVersion(activity: Activity): Int =
        activity.intent.getIntExtra("pp_image_edit_version", 1)

    internal fun getScreenOrientation(activity: Activity): Int =
        activity.intent.getIntExtra("pp_screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

    internal fun getCameraXScreenOrientation(activity: Activity): Int =
        activity.intent.getIntExtra("pp_camerax_screen_orientation", Surface.ROTATION_90)

    internal fun getCameraXIsAutoRotation(activity: Activity): Boolean =
        activity.intent.getBooleanExtra("pp_camerax_auto_rotation", true)

    internal fun getImageUri(activity: Activity): Uri? =
        activity.intent.getParcelableExtra("pp_image_uri")

    internal fun getImagePath(activity: Activity): String? =
        getImagePath(activity.intent)

    internal fun getImagePath(intent: Intent): String? =
        intent.getStringExtra("pp_image_path")

    internal fun getAlbumSelectNum(activity: Activity): Int =
        activity.intent.getIntExtra("pp_album_select_num", 5)

    internal fun isEditForResult(activity: Activity): Boolean =
        activity.intent.getBooleanExtra("pp_image_edit_for_result", false)

    /**
     * Actions come from the first of these that is present and non-empty: the integer action ids
     * extra (each mapped through PPAction.getPPAction), then the parcelable PPActionData list,
     * then PPConfig.DEF_ACTIONS_DATA. The remaining fields use the defaults of the getters above.
     */
    fun getPPConfigByAct(activity: Activity, isUseCameraX : Boolean = false): PPConfig {
        // PP Actions
        val ppActions = getImageActions(activity)?.let {
            if (it.isEmpty()) {
                null
            } else {
                it.map { PPActionData(PPAction.getPPAction(it)) }
            }
        } ?: getImageActionsData(activity)?.let {
            if (it.isEmpty()) {
                null
            } else {
                it
            }
        } ?: PPConfig.DEF_ACTIONS_DATA
        val ppParentCacheDir = getParentCacheDir(activity)
        val ppIsCameraHideMulti = getCameraHideMulti(activity)
        val ppIsCameraHideExposure = getCameraHideExposure(activity)
        val ppIsCameraXOnlySingleQuestion = getCameraXOnlySingleQuestion(activity)
        val ppImageCompleteText = getImageCompleteText(activity)
        val ppSelectNum = getAlbumSelectNum(activity)
        val ppScreenOrientation = getScreenOrientation(activity)
        val ppCameraXScreenOrientation = getCameraXScreenOrientation(activity)
        val ppIsCameraXAutoRotation = getCameraXIsAutoRotation(activity)
        val ppImageCropEnhanceMode = getImageAutoCropEnhance(activity)
        val ppImageEditVersion = getImageEditVersion(activity)
        return PPConfig(
            actions = ppActions,
            imgParentCacheDir = ppParentCacheDir,
            isUseCameraX = isUseCameraX,
            isHideCameraMulti = ppIsCameraHideMulti,
            isHideCameraExposure = ppIsCameraHideExposure,
            isCameraXOnlySingleQuestion = ppIsCameraXOnlySingleQuestion,
            completeTvText = ppImageCompleteText,
            albumSelectNum = ppSelectNum,
            screenOrientation = ppScreenOrientation,
            cameraXScreenOrientation = ppCameraXScreenOrientation,
            cameraXIsAutoRotation = ppIsCameraXAutoRotation,
            isAutoCropEnhance = ppImageCropEnhanceMode,
            usedVersion = ppImageEditVersion
        )
    }
}
