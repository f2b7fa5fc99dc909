/*
 * Keeps one page image in several processed variants and turns chosen regions of it into cropped
 * JPEG files and recognition requests. The raw bitmap is loaded from a file or URL and cached
 * under key RAW_DATA. enable and disable change a bit flag, and setProcessBmp builds the enhanced,
 * erased or combined variant, caches it under the flag value and shows it through currentBmp.
 * Recognition writes the current variant to a temporary JPEG once, keeps that path beside the
 * bitmap, and posts results or errors to LiveData. The RAW_DATA entry must be filled before any
 * variant or fallback is requested.
 */
package com.xh.photoplus.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.util.Log
import android.util.SparseArray

import androidx.core.util.forEach
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.xh.photoplus.base.PPAbsViewModel
import com.xh.photoplus.bean.AnswerBean
import com.xh.photoplus.bean.RecognizeCutBean
import com.xh.photoplus.bean.RecognizeCutCompleteResult
import com.xh.photoplus.bean.RecognizeEduPaperDataBean2
import com.xh.photoplus.common.thread.PPThreadPlugins
import com.xh.photoplus.ext.toast
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.log.PPLog
import com.xh.photoplus.model.PPRecognizeCutModel4
import com.xh.photoplus.model.PPTextInModel
import com.xh.photoplus.net.PPUploadHelper
import com.xh.photoplus.util.FileUtil
import com.xh.photoplus.util.ImageUtils
import com.xh.photoplus.util.PPFileUtils
import com.xh.photoplus.util.PPToastUtils

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 用来管理识别框题的vm：
 *
 */
class PPRecognizeCutViewModel5: PPAbsViewModel() {

    companion object {
        val TAG: String = PPRecognizeCutViewModel5::class.java.simpleName

        /**
         * Bit flags that combine with or: ENHANCE is 1, HANDWRITE_ERASER is 2, and ENHANCE_ERASER
         * is 3. Each value doubles as a key in bmpCache, so each combination caches its own
         * bitmap.
         */
        const val RAW_DATA = 0
        const val ENHANCE = 1
        const val HANDWRITE_ERASER = 1 shl 1
        const val ENHANCE_ERASER = ENHANCE or HANDWRITE_ERASER

    }

    /**
     * Current combination of processing bits. It selects the bmpCache entry that getCurrentBmpPath
     * and getCurrentBmp_2 read.
     */
    var flag = RAW_DATA

    val recognizeSuccess = MutableLiveData<RecognizeEduPaperDataBean2>()
    val recognizeError = MutableLiveData<String>()

    /**
     * With a replay of 1, a collector that subscribes after local recognition finishes still
     * receives the latest rectangle list.
     */
    private val _recognizeLocalResult: MutableSharedFlow<List<RectF>?> = MutableSharedFlow(1)
    val recognizeLocalResult: Flow<List<RectF>?> = _recognizeLocalResult

    val bmpResults = MutableLiveData<ArrayList<String>>()
    val bmpResults2 = MutableLiveData<RecognizeCutCompleteResult>()

    // 按处理类型(flag)缓存的图片及其压缩后的本地路径
    private val bmpCache = SparseArray<Pair<Bitmap, String?>>()
    var currentBmp: MutableLiveData<Bitmap> = MutableLiveData()
    var currentAnswers: MutableLiveData<List<AnswerBean>> = MutableLiveData()
    var showHandleProgress = MutableLiveData<Int>()

    /**
     * Recognition results stored under ENHANCE or RAW_DATA, as chosen by isEnhanceOrRaw. In this
     * class they are only written.
     */
    private val recognizeData = SparseArray<RecognizeEduPaperDataBean2>()

    private val ppTextInModel by lazy {
        PPTextInModel()
    }

    private val ppRecognizeCutModel by lazy {
        PPRecognizeCutModel4()
    }

    /**
     * The existence check runs on the caller's thread and the decode runs on the IO dispatcher.
     * The decoded bitmap replaces any raw entry and starts with no file path.
     */
    fun setLocalBmp(localPath: String) {
        if (FileUtil.isFileExist(localPath)) {
            viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
                val bitmap = BitmapFactory.decodeFile(localPath)
                bmpCache.put(RAW_DATA, Pair(bitmap,null))
                currentBmp.postValue(bitmap)
            }
        } else {
            toast("本地图片不存在")
        }
    }

    /**
     * Download and decode run on the Rx IO scheduler and the callbacks run on the main thread.
     * With RxJava 2, a null decode result goes to the error callback instead of the success
     * callback.
     */
    private fun loadBitmapFromUrl(url: String): Single<Bitmap> {
        return Single.fromCallable {
            val url = URL(url)
            val connection = url.openConnection() as HttpURLConnection
            connection.connect()
            val inputStream: InputStream = connection.inputStream
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            bitmap
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun setOnlineBmp(onlineUrl: String, answers: List<AnswerBean>?) {
        // The coroutine only subscribes. The download itself runs on the Rx scheduler, so the
        // coroutine ends before the image arrives.
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            loadBitmapFromUrl(onlineUrl).subscribe(
                    {
                        bmpCache.put(RAW_DATA, Pair(it,null))
                        currentBmp.postValue(it)

                        currentAnswers.postValue(answers)

                        // Progress is hidden after the load, whether or not it succeeds.
                        hideProgress()
                    },{
                        it.printStackTrace()
                        Log.d(TAG, "setOnlineBmp: 加载图片失败")
                        toast("加载图片失败")
                        hideProgress()
                    })
        }
    }


    /**
     * Same loading as setOnlineBmp and setLocalBmp, chosen by isOnlineUrl, except that progress is
     * not hidden. A local path is decoded without an existence check.
     */
    fun setBmp(isOnlineUrl: Boolean, bitmapPath: String, answers: List<AnswerBean>?) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            if(isOnlineUrl) {
                loadBitmapFromUrl(bitmapPath).subscribe(
                    {
                        bmpCache.put(RAW_DATA, Pair(it,null))
                        currentBmp.postValue(it)

                        currentAnswers.postValue(answers)
                    },{
                        it.printStackTrace()
                        Log.d(TAG, "setOnlineBmp: 加载图片失败")
                        toast("加载图片失败")
                    }
                )
            } else {
                val bitmap = BitmapFactory.decodeFile(bitmapPath)
                bmpCache.put(RAW_DATA, Pair(bitmap,null))
                currentBmp.postValue(bitmap)

                currentAnswers.postValue(answers)
            }
        }
    }

    /**
     * Uses the given path if there is one. Otherwise it writes the current variant to a JPEG
     * through getCurrentBmpPath. When no path can be found, nothing is requested.
     */
    fun autoRecognize(localPath: String? = null) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            val path = localPath ?: getCurrentBmpPath()
            path?.let {
                recognizeEduPaperWithPath(it)
            }
        }
    }

    /**
     * Without localPath, this looks up a path already stored for this exact bitmap. Entries
     * created by loading or processing have no path until getCurrentBmpPath has written them, so
     * until then no request is made.
     */
    fun autoRecognize(bitmap: Bitmap, localPath: String? = null) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            val path = localPath ?: getCurrentBmpPath(bitmap)
            path?.let {
                recognizeEduPaperWithPath(it)
            }
        }
    }

    /**
     * 自动识别
     * @param bitmap 用于识别的图片，默认取当前图片，为空时不处理
     */
    fun autoRecognizeLocal(bitmap: Bitmap? = currentBmp.value) {
        bitmap?.apply {
            // Runs on the main dispatcher. Every emission of the helper's flow hides progress and
            // is forwarded to the shared flow, null lists included.
            viewModelScope.launch {
                showProgress("智能框选中...")
                PPImageHelper.doLocalRecognizeFlow(this@apply).collect {
                    hideProgress()
                    _recognizeLocalResult.emit(it)
                }
            }
        }
    }

    /**
     * Sets the given bits and rebuilds the view. For example, flag 1 with enable(HANDWRITE_ERASER)
     * becomes 1 or 2 = 3.
     */
    fun enable(handle: Int) {
        flag = flag or handle
        setProcessBmp()
    }
    /**
     * Clears the given bits. For example, flag 3 with disable(ENHANCE) becomes 3 and not 1 = 2,
     * which is HANDWRITE_ERASER alone.
     */
    fun disable(handle: Int) {
        flag = flag and handle.inv()
        setProcessBmp()
    }
    private fun hasHandle(handle: Int):Boolean {
        // In Kotlin the infix and binds tighter than ==, so this tests that every bit of handle is
        // set. For flag 3 and handle 1, 3 and 1 = 1, which is true.
        return flag and handle == handle
    }

    private fun setProcessBmp() {
        viewModelScope.launch {
            // The flag as set now: a toggle made while this runs does not change where the
            // result goes, and the result is shown only while its flag is still set.
            val handleFlag = flag
            // A cached variant is shown at once, with no progress and no new processing. For
            // RAW_DATA this returns the loaded image.
            bmpCache.get(handleFlag)?.first?.let {
                currentBmp.value = it
                return@launch
            }
            showHandleProgress.value = 0
            // Every variant is built from the raw bitmap or the cached enhanced one, so a raw
            // image must have been loaded first.
            val rawBmp = bmpCache.get(RAW_DATA).first
            var bmp: Bitmap? = null
            when(handleFlag) {
                ENHANCE -> {
                    bmp = handleEnhanceBmp(rawBmp)
                }
                HANDWRITE_ERASER -> {
                    bmp = handleWipeStrokeBmp(rawBmp)
                }
                ENHANCE_ERASER -> {
                    // For flag 3, an already cached ENHANCE bitmap is erased directly, so the
                    // enhancement step is skipped. Otherwise the raw image is enhanced and then
                    // erased, and the intermediate enhanced bitmap is not cached.
                    val eraserBmp = bmpCache.get(ENHANCE)?.first
                    if (eraserBmp != null) {
                        bmp = handleWipeStrokeBmp(eraserBmp)
                    } else {
                        val enhanceBmp = handleEnhanceBmp(rawBmp)
                        bmp = enhanceBmp?.let {
                            handleWipeStrokeBmp(it)
                        }
                    }
                }
                else -> {

                }
            }
            // Progress is set to 120 once the when block finishes, whether or not a bitmap came
            // back.
            showHandleProgress.value = 120

            if (bmp != null) {
                PPLog.d(TAG, "type : $handleFlag bmp w:${bmp.width} h:${bmp.height}")

                if (flag == handleFlag) currentBmp.postValue(bmp)

                // The result is cached without a path. A later getCurrentBmpPath call writes it to
                // a file.
                bmpCache.put(handleFlag, Pair(bmp, null))
            } else {
                PPToastUtils.showShort("处理图片失败！")
            }
        }
    }

    /**
     * Runs on the IO dispatcher. The converter's progress reports are posted to showHandleProgress
     * from that thread.
     */
    private suspend fun handleEnhanceBmp(rawBmp: Bitmap) = withContext(Dispatchers.IO) {
        ImageUtils.convertToBlackWhite(rawBmp) { progress ->
            showHandleProgress.postValue(progress)
        }
    }

    private suspend fun handleWipeStrokeBmp(rawBmp: Bitmap) = withContext(Dispatchers.IO) {
        ppTextInModel.reqWipeStroke(bmp = rawBmp) { progress ->
            showHandleProgress.postValue(progress)
        }
    }

    /**
     * 负责框题的完整流程
     */
    fun generateResults(maskResultData: List<Pair<RectF, Boolean>>) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            // Reads the bitmap on screen at the time the call runs, which may be a processed
            // variant. Without one the call ends before showing progress.
            val bmp = currentBmp.value ?: return@launch
            showProgress()
            val localResList = arrayListOf<String>()
            // Only pairs flagged true are cropped. The upload below still receives the whole list.
            maskResultData.filter {
                it.second
            }.forEach {  pair ->
                val rectF = pair.first
                val w = rectF.width().toInt()
                val h = rectF.height().toInt()
                // Checked before clamping. A rectangle of width 0.9 truncates to 0 and is skipped
                // here.
                if (w <= 0 || h <= 0) {
                    PPLog.e(TAG, "选中的框题编辑区域有误，无法框题！$rectF")
                    return@forEach
                }
                // Clamps the rectangle into the bitmap bounds. The clamped size is passed to
                // createBitmap.
                checkAndRectifyArea(rectF, bmp)
                // A rectangle that lies fully outside the image clamps to zero width or height.
                // createBitmap then throws, and the region is logged and skipped.
                val newBmp = try {
                    Bitmap.createBitmap(
                        bmp,
                        rectF.left.toInt(),
                        rectF.top.toInt(),
                        rectF.width().toInt(),
                        rectF.height().toInt()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    PPLog.e(TAG, "创建图片有误：$rectF")
                    return@forEach
                }
                try {
                    val (path, result) = compressBmpToFile(newBmp)
                    if (result) {
                        localResList.add(path)
                    } else {
                        PPLog.d(TAG, "图片压缩失败")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    PPLog.e(TAG, "创建图片有误：$rectF")
                } finally {
                    // Each crop is recycled once it is written, whether or not compression
                    // succeeded. A crop of the whole image can be the image itself, which stays.
                    if (newBmp !== bmp) newBmp.recycle()
                }
            }
            if (localResList.isNotEmpty()) {
                // The RectF objects in maskResultData were clamped in place above, so the upload
                // sees the clamped rectangles. The upload happens only if at least one crop was
                // saved.
                PPUploadHelper.uploadRecognize(bmp, maskResultData)
            }
            hideProgress()
            // Posted even when empty, so observers also hear about a run in which every region
            // failed.
            bmpResults.postValue(localResList)
        }
    }

    /**
     * Crops from the bitmap that is passed in. Unlike generateResults, every bean is used and
     * nothing is uploaded.
     */
    fun generateResults2(bmp: Bitmap, maskResultData: List<RecognizeCutBean>) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            showProgress()
            val localResList = arrayListOf<String>()
            maskResultData.forEach {  bean ->
                val rectF = RectF(bean.bbox[0].toInt().toFloat(), bean.bbox[1].toInt().toFloat(), bean.bbox[2].toInt().toFloat(),bean.bbox[3].toInt().toFloat())
                val w = rectF.width().toInt()
                val h = rectF.height().toInt()
                if (w <= 0 || h <= 0) {
                    PPLog.e(TAG, "选中的框题编辑区域有误，无法框题！$rectF")
                    return@forEach
                }
                checkAndRectifyArea(rectF, bmp)
                val newBmp = try {
                    Bitmap.createBitmap(
                        bmp,
                        rectF.left.toInt(),
                        rectF.top.toInt(),
                        rectF.width().toInt(),
                        rectF.height().toInt()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    PPLog.e(TAG, "创建图片有误：$rectF")
                    return@forEach
                }
                try {
                    val (path, result) = compressBmpToFile(newBmp)
                    if (result) {
                        localResList.add(path)
                    } else {
                        PPLog.d(TAG, "图片压缩失败")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    PPLog.e(TAG, "创建图片有误：$rectF")
                } finally {
                    if (newBmp !== bmp) newBmp.recycle()
                }
            }
            hideProgress()
            bmpResults.postValue(localResList)
        }
    }

    /**
     * Changes the rectangle in place, limiting each edge to 0 through the bitmap size. For a 100
     * by 50 bitmap, (-5, 10, 120, 60) becomes (0, 10, 100, 50).
     */
    private fun checkAndRectifyArea(rectF: RectF, bmp: Bitmap) {
        if (rectF.left < 0) {
            rectF.left = 0F
        }
        if (rectF.top < 0) {
            rectF.top = 0F
        }
        if (rectF.right < 0) {
            rectF.right = 0F
        }
        if (rectF.bottom < 0) {
            rectF.bottom = 0F
        }
        if (rectF.left > bmp.width) {
            rectF.left = bmp.width.toFloat()
        }
        if (rectF.top > bmp.height) {
            rectF.top = bmp.height.toFloat()
        }
        if (rectF.right > bmp.width) {
            rectF.right = bmp.width.toFloat()
        }
        if (rectF.bottom > bmp.height) {
            rectF.bottom = bmp.height.toFloat()
        }
    }

    /**
     * Writes into the app cache directory from PPFileUtils. The path is returned even when
     * compress reports failure, so callers must check the Boolean.
     */
    private fun compressBmpToFile(bmp: Bitmap): Pair<String, Boolean>{
        // The file name starts with the current time in milliseconds and is unique. The image is
        // written as JPEG at quality 100.
        val localPath = File.createTempFile("${System.currentTimeMillis()}", ".jpg", File(PPFileUtils.getXhCacheDir())).path
        val out = FileOutputStream(localPath)
        val result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.close()
        PPLog.d(TAG, "$localPath $result")
        return Pair(localPath, result)
    }

    private fun recognizeEduPaperWithPath(localPath: String) {
        viewModelScope.launch {
            showProgress("处理中")

            // Errors from the model flow are caught here: progress is hidden and the message is
            // posted. A null result is reported as an error too.
            ppRecognizeCutModel.reqRecognizeCutByFlowWithError(localPath)
                .catch {
                    hideProgress()
                    PPLog.e("[PP]::",it.localizedMessage?:"")
                    recognizeError.postValue(it.localizedMessage)
                }.collect {
                    if (it != null) {
                        // The result is stored under ENHANCE when the enhance bit is set, whatever
                        // the erase bit, and otherwise under RAW_DATA.
                        recognizeData.put(isEnhanceOrRaw(), it)
                        recognizeSuccess.postValue(it)
                    } else {
                        recognizeError.postValue("框题结果为null！")
                    }
                }
        }
    }
    /**
     * Maps flag 1 and flag 3 to ENHANCE, and flag 0 and flag 2 to RAW_DATA.
     */
    private fun isEnhanceOrRaw() = if (hasHandle(ENHANCE)) ENHANCE else RAW_DATA


    /**
     * Writes the current flag's bitmap to a JPEG only the first time and stores the path in the
     * same cache entry, so later calls reuse the file. It returns null when the flag has no cached
     * bitmap or compression fails.
     */
    fun getCurrentBmpPath(): String? {
        var cache = bmpCache.get(flag)
        if (cache != null && cache.second == null) {
            cache.first?.let {
                val (localPath, result) = compressBmpToFile(it)
                if (result) {
                    bmpCache.put(flag, Pair(cache.first, localPath))
                    cache = bmpCache.get(flag)
                }
            }
        }
        return cache?.second
    }

    fun getCurrentBmpPath(bitmap: Bitmap): String? {
        // Returns the path of the first cache entry holding this bitmap. It returns null when no
        // entry matches or the match has not been written to a file.
        bmpCache.forEach { _, value ->
            if (value.first == bitmap) {
                return value.second
            }
        }
        return null
    }

    /**
     * Reads only the cache and never writes a file, unlike getCurrentBmpPath.
     */
    fun getCurrentBmp_2(): Bitmap? {
        var bmp: Bitmap? = null

        val cache = bmpCache.get(flag)
        if (cache != null) {
            cache.first?.let {
                bmp = it
            }
        }

        // The current flag's bitmap, whether or not it has been written to a file yet. Without one
        // this falls back to the raw bitmap.
        return bmp ?: bmpCache.get(RAW_DATA).first
    }

}
