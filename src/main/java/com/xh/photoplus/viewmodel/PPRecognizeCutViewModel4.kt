/*
 * Holds one source image and builds enhanced, handwriting-erased and combined versions of it on
 * demand. Each version is cached in a SparseArray keyed by the processing flag, together with an
 * optional file path, and the bitmap on screen is published through LiveData. The load methods
 * fill the RAW_DATA slot. enable and disable change bits of flag, and setProcessBmp then shows the
 * cached bitmap for that flag or builds it. Recognition writes the shown bitmap to a JPEG file and
 * sends that path to the cut model. generateResults crops the chosen boxes into JPEG files. A
 * bitmap must be loaded first, because processing reads the RAW_DATA slot without a null check.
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

import com.xh.photoplus.album.utils.DateUtils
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
import com.xh.photoplus.util.BitmapUtils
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch

class PPRecognizeCutViewModel4 : PPAbsViewModel() {
    companion object {
        val TAG: String = PPRecognizeCutViewModel4::class.java.simpleName
        /**
         * Bit values: ENHANCE_ERASER is ENHANCE or HANDWRITE_ERASER, so any combination of the two
         * bits maps onto one of these four keys.
         */
        const val RAW_DATA = 0
        const val ENHANCE = 1
        const val HANDWRITE_ERASER = 2
        const val ENHANCE_ERASER = 3
    }

    /**
     * Bitmask of the processing steps that are on; it is also the key used for bmpCache lookups.
     */
    var flag = RAW_DATA

    //智能框选成功
    val recognizeSuccess = MutableLiveData<RecognizeEduPaperDataBean2>()

    //智能框选失败
    val recognizeError = MutableLiveData<String?>()

    //本地识别结果
    private val _recognizeLocalResult: MutableSharedFlow<List<RectF>?> = MutableSharedFlow(1)
    /**
     * Replay is 1, so a collector that subscribes late still receives the last local recognition
     * result.
     */
    val recognizeLocalResult: Flow<List<RectF>?> = _recognizeLocalResult

    //图片（0=原图；1=增强后；2=去手写；3=增强+去手写）
    private val bmpCache = SparseArray<Pair<Bitmap, String?>>()

    //完成的结果（带有选框的路径）
    val bmpResults = MutableLiveData<ArrayList<String>>()
    /**
     * Carries the path of the whole saved image together with the boxes, rather than one file per
     * crop.
     */
    val bmpResults2 = MutableLiveData<RecognizeCutCompleteResult>()

    //当前处理的图片
    var currentBmp = MutableLiveData<Bitmap>()

    //布置的答案
    var currentAnswers = MutableLiveData<List<AnswerBean>>()

    //图片处理进度
    var showHandleProgress = MutableLiveData<Int>()

    //（0=原图；1=增强后）智能框选的结果
    private val recognizeData = SparseArray<RecognizeEduPaperDataBean2>()

    private val ppTextInModel: PPTextInModel by lazy { PPTextInModel() }
    private val ppRecognizeCutModel: PPRecognizeCutModel4 by lazy { PPRecognizeCutModel4() }

    /**
     * Only the RAW_DATA slot is replaced, with a null path; the file is written later, when
     * getCurrentBmpPath first asks for it.
     */
    fun setLocalBmp(localPath: String) {
        if (FileUtil.isFileExist(localPath).not()) {
            toast("本地图片不存在")
            return
        }
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            BitmapFactory.decodeFile(localPath).apply {
                bmpCache.put(RAW_DATA, Pair(this, null))
                currentBmp.postValue(this)
            }
        }
    }

    /**
     * Downloads and decodes on an io thread, then delivers the bitmap or the error on the main
     * thread.
     */
    private fun loadBitmapFromUrl(url: String): Single<Bitmap> {
        return Single.fromCallable {
            val url = URL(url)
            val connection = url.openConnection() as HttpURLConnection
            connection.connect()
            val inputStream: InputStream = connection.inputStream
            val decodeStream = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            decodeStream
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The coroutine only subscribes; both callbacks run on the main thread and hide the progress
     * shown by the caller.
     */
    fun setOnlineBmp(onlineUrl: String, answers: List<AnswerBean>?) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            loadBitmapFromUrl(onlineUrl)
                .subscribe({ bitmap ->
                    bmpCache.put(RAW_DATA, Pair(bitmap, null))
                    currentBmp.postValue(bitmap)
                    currentAnswers.postValue(answers)
                    hideProgress()
                }, { throwable ->
                    throwable.printStackTrace()
                    Log.d(TAG, "setOnlineBmp: 加载图片失败")
                    toast("加载图片失败")
                    hideProgress()
                })
        }
    }

    /**
     * Does the same as setOnlineBmp or setLocalBmp depending on isOnlineUrl, and also posts the
     * answers, but never hides progress.
     */
    fun setBmp(isOnlineUrl: Boolean, bitmapPath: String, answers: List<AnswerBean>?) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            if (isOnlineUrl) {
                loadBitmapFromUrl(bitmapPath)
                    .subscribe({ bitmap ->
                        bmpCache.put(RAW_DATA, Pair(bitmap, null))
                        currentBmp.postValue(bitmap)
                        currentAnswers.postValue(answers)
                    }, { throwable ->
                        throwable.printStackTrace()
                        Log.d(TAG, "setOnlineBmp: 加载图片失败")
                        toast("加载图片失败")
                    })
            } else {
                BitmapFactory.decodeFile(bitmapPath).apply {
                    bmpCache.put(RAW_DATA, Pair(this, null))
                    currentBmp.postValue(this)
                    currentAnswers.postValue(answers)
                }
            }
        }
    }

    /**
     * With no path given, the bitmap for the current flag is written to a temp file; if there is
     * no bitmap or the write fails, nothing is sent.
     */
    fun autoRecognize(localPath: String? = null) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            (localPath ?: getCurrentBmpPath())?.apply {
                recognizeEduPaperWithPath(this)
            }
        }
    }

    /**
     * Looks the given bitmap up among the cached slots; a slot whose file has not yet been written
     * has a null path, and then recognition is skipped.
     */
    fun autoRecognize(bitmap: Bitmap, localPath: String? = null) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            (localPath ?: getCurrentBmpPath(bitmap))?.apply {
                recognizeEduPaperWithPath(this)
            }
        }
    }

    /**
     * 本地识别
     */
    fun autoRecognizeLocal(bitmap: Bitmap? = currentBmp.value) {
        // The default is read at call time; a null bitmap returns before any progress is shown.
        // Each emission hides progress and is forwarded to the shared flow.
        bitmap ?: return
        viewModelScope.launch {
            showProgress("智能框选中...")
            PPImageHelper.doLocalRecognizeFlow(bitmap).collect {
                hideProgress()
                _recognizeLocalResult.emit(it)
            }
        }
    }

    /**
     * Example: flag 1 with enable(2) gives 1 or 2 = 3, which is ENHANCE_ERASER.
     */
    fun enable(handle: Int) {
        flag = flag or handle
        setProcessBmp()
    }

    /**
     * Example: flag 3 with disable(1) gives 3 and ~1 = 2, which is HANDWRITE_ERASER.
     */
    fun disable(handle: Int) {
        flag = flag and handle.inv()
        setProcessBmp()
    }

    /**
     * True only when every bit of handle is set, so hasHandle(ENHANCE) is true for both 1 and 3.
     */
    private fun hasHandle(handle: Int): Boolean {
        return flag and handle == handle
    }

    private fun setProcessBmp() {
        viewModelScope.launch {
            // The flag as set now: a toggle made while this runs does not change where the
            // result goes, and the result is shown only while its flag is still set.
            val handleFlag = flag
            // A cache hit is shown straight away, with no progress updates and no reprocessing.
            val cache = bmpCache[handleFlag]
            if (cache?.first != null) {
                currentBmp.value = cache.first
            } else {
                showHandleProgress.value = 0
                // Must be present before any uncached processed version is requested, because
                // .first is read without a null check.
                val rawBmp = bmpCache[RAW_DATA]
                // RAW_DATA reaches the else branch only when nothing is cached; it yields null and
                // the failure toast.
                val newBmp = when (handleFlag) {
                    ENHANCE -> handleEnhanceBmp(rawBmp.first)

                    HANDWRITE_ERASER -> handleWipeStrokeBmp(rawBmp.first)

                    // Reuses the cached enhanced bitmap if there is one; otherwise the raw image
                    // is enhanced first, and that intermediate result is not cached.
                    ENHANCE_ERASER -> {
                        val bmp = bmpCache[ENHANCE]?.first
                        if (bmp != null) handleWipeStrokeBmp(bmp)
                        else handleEnhanceBmp(rawBmp.first)?.let { handleWipeStrokeBmp(it) }
                    }

                    else -> {
                        null
                    }
                }
                // 120 lies above the range the progress callbacks report and marks the end of
                // processing.
                showHandleProgress.value = 120
                newBmp?.apply {
                    PPLog.d(TAG, "type : $handleFlag bmp w:${this.width} h:${this.height}")
                    if (flag == handleFlag) currentBmp.postValue(this)
                    // Cached under the flag at launch time even when the flag has since changed,
                    // so switching back to it becomes a cache hit.
                    bmpCache.put(handleFlag, Pair(this, null))
                } ?: run {
                    PPToastUtils.showShort("处理图片失败！")
                }
            }
        }
    }

    /**
     * Runs the black-and-white conversion on IO; the result can be null, which setProcessBmp
     * treats as a failure.
     */
    private suspend fun handleEnhanceBmp(rawBmp: Bitmap) =
        withContext(Dispatchers.IO) {
            ImageUtils.convertToBlackWhite(rawBmp) { progress ->
                showHandleProgress.postValue(progress)
            }
        }

    /**
     * Sends the bitmap to the text model's stroke-wiping request and forwards its progress.
     */
    private suspend fun handleWipeStrokeBmp(rawBmp: Bitmap) =
        withContext(Dispatchers.IO) {
            ppTextInModel.reqWipeStroke(bmp = rawBmp) { progress ->
                showHandleProgress.postValue(progress)
            }
        }

    /**
     * Crops only the boxes whose Boolean is true. checkAndRectifyArea changes each RectF in place,
     * so the list uploaded afterwards carries the clamped boxes. Example: on a 1000x800 bitmap,
     * the box (-20, 50, 300, 900) becomes (0, 50, 300, 800), which gives a 300x750 crop.
     */
    fun generateResults(maskResultData: List<Pair<RectF, Boolean>>) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            val bmp = currentBmp.value ?: return@launch
            showProgress()
            val results = arrayListOf<String>()
            maskResultData.filter {
                it.second
            }.forEach {
                val width = it.first.width().toInt()
                val height = it.first.height().toInt()
                // Checked before clamping, so a box that lies wholly outside the bitmap passes
                // here but clamps to zero width; createBitmap then throws, and the catch logs the
                // box.
                if (width > 0 && height > 0) {
                    checkAndRectifyArea(it.first, bmp)
                    var itemBmp: Bitmap? = null
                    try {
                        // crop with the clamped area so it stays inside the bitmap
                        itemBmp = Bitmap.createBitmap(
                            bmp, it.first.left.toInt(), it.first.top.toInt(),
                            it.first.width().toInt(), it.first.height().toInt()
                        )

                        val (localPath, result) = compressBmpToFile(itemBmp)

                        if (result) {
                            results.add(localPath)
                        } else {
                            PPLog.d(TAG, "图片压缩失败")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        PPLog.e(TAG, "创建图片有误：${it.first}")
                    } finally {
                        // The crop is recycled once it has been written, whether or not
                        // compression succeeded. A crop of the whole bitmap can be the bitmap
                        // itself, which stays in use.
                        if (itemBmp !== bmp) itemBmp?.recycle()
                    }
                }else{
                    PPLog.e(TAG, "选中的框题编辑区域有误，无法框题！${it.first}")
                }
            }
            // The upload happens only when at least one crop was written, but the list is posted
            // even when it is empty.
            if (results.isNotEmpty()) {
                PPUploadHelper.uploadRecognize(bmp, maskResultData)
            }
            hideProgress()
            bmpResults.postValue(results)
        }
    }

    /**
     * Saves the whole current bitmap at quality 100 under a generated name and posts its path with
     * a copy of the boxes; nothing is cropped and no progress is shown.
     */
    fun generateResults2(maskResultData: List<RecognizeCutBean>) {
        viewModelScope.launch(PPThreadPlugins.ioDispatcher) {
            val bmp = currentBmp.value ?: return@launch
            val localFileName = DateUtils.getCreateFileName()
            BitmapUtils.saveBitmapFile(
                bmp,
                PPFileUtils.localImageCacheDir,
                localFileName,
                100
            )
            bmpResults2.postValue(
                RecognizeCutCompleteResult(
                    "${PPFileUtils.localImageCacheDir}${File.separator}${localFileName}",
                    maskResultData.toMutableList()
                )
            )
        }
    }

    /**
     * Each edge is clamped on its own to 0..width or 0..height; left and right, or top and bottom,
     * are never swapped.
     */
    private fun checkAndRectifyArea(rectF: RectF, bmp: Bitmap) {
        if (rectF.left < 0f) {
            rectF.left = 0f
        }
        if (rectF.top < 0f) {
            rectF.top = 0f
        }
        if (rectF.right < 0f) {
            rectF.right = 0f
        }
        if (rectF.bottom < 0f) {
            rectF.bottom = 0f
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
     * createTempFile gives a unique name with the timestamp as prefix. The path is returned even
     * when compression fails, so callers must check the Boolean.
     */
    private fun compressBmpToFile(bmp: Bitmap): Pair<String, Boolean> {
        val localPath = File.createTempFile("${System.currentTimeMillis()}", ".jpg", File(PPFileUtils.xhCacheDir)).path
        val fos = FileOutputStream(localPath)
        val compress = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.close()
        PPLog.d(TAG, "$localPath $compress")
        return Pair(localPath, compress)
    }

    //智能框选
    private fun recognizeEduPaperWithPath(localPath: String) {
        // On an error, the catch hides progress and posts the message. A null result counts as an
        // error, and a non-null one is stored under the enhance-or-raw key read at collection
        // time.
        viewModelScope.launch {
            showProgress("处理中")
            ppRecognizeCutModel
                .reqRecognizeCutByFlowWithError(localPath)
                .catch {
                    hideProgress()
                    PPLog.e("[PP]::", it.localizedMessage ?: "")
                    recognizeError.postValue(it.localizedMessage)
                }
                .collect {
                    if (it != null) {
                        recognizeData.put(isEnhanceOrRaw(), it)
                        recognizeSuccess.postValue(it)
                    } else {
                        recognizeError.postValue("框题结果为null！")
                    }
                }

        }
    }

    /**
     * Example: flag 3 gives ENHANCE, and flag 2 (erase only) gives RAW_DATA, so an erase-only
     * result shares the raw slot.
     */
    private fun isEnhanceOrRaw(): Int {
        return if (hasHandle(ENHANCE)) {
            ENHANCE
        } else {
            RAW_DATA
        }
    }

    /**
     * Writes the current flag's bitmap to a file only once and keeps the path in its slot, so
     * later calls reuse that file. Returns null when the slot is empty or the write fails.
     */
    fun getCurrentBmpPath(): String? {
        val cache = bmpCache[flag]
        if (cache?.second == null) {
            cache?.first?.let {
                val (localPath, result) = compressBmpToFile(it)
                if (result) {
                    bmpCache.put(flag, Pair(cache.first, localPath))
                }
            }
        }
        return bmpCache[flag]?.second
    }

    /**
     * Returns the first slot holding this bitmap; if that slot's file was never written, the path
     * is null.
     */
    fun getCurrentBmpPath(bitmap: Bitmap): String? {
        bmpCache.forEach { key, value ->
            if (value.first == bitmap) {
                return value.second
            }
        }
        return null
    }

    /**
     * Falls back to the raw bitmap when the current flag has no cached version; the raw slot must
     * already be filled.
     */
    fun getCurrentBmp_2(): Bitmap? {
        val cache = bmpCache[flag]
        if (cache != null) {
            cache?.first?.let {
                return it
            }
        }
        return bmpCache[RAW_DATA].first
    }
}
