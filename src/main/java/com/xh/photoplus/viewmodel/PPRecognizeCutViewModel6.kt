/*
 * Holds a photographed paper page and the processed versions derived from it: an enhanced image, a
 * handwriting-erased image, or both. Every version is kept in one cache keyed by the bit flag that
 * produced it. A raw bitmap must first be loaded from a file or a URL, because each derived
 * version is computed from that raw entry. The version that `flag` currently selects is the one
 * shown, written to a file for server recognition, or searched locally for question areas. Chosen
 * rectangles are cropped from the shown bitmap into JPEG files, and their paths are posted through
 * `bmpResults`.
 */
package com.xh.photoplus.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.util.Log
import android.util.SparseArray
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
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PPRecognizeCutViewModel6 : PPAbsViewModel() {

    companion object {
        val TAG = PPRecognizeCutViewModel6::class.java.simpleName

        /**
         * The values are bits. ENHANCE_ERASER (3) equals ENHANCE or HANDWRITE_ERASER, so a
         * combined flag can serve directly as a bmpCache key.
         */
        const val RAW_DATA = 0
        const val ENHANCE = 1
        const val HANDWRITE_ERASER = 2
        const val ENHANCE_ERASER = 3


    }

    /**
     * Bitmask of the handle constants. Its value picks the bmpCache entry used by setProcessBmp,
     * getCurrentBmpPath and getCurrentBmp_2.
     */
    var flag = RAW_DATA //标记 决定显示增强图/手写擦/增强+手写擦


    val recognizeSuccess = MutableLiveData<RecognizeEduPaperDataBean2>()

    val recognizeError = MutableLiveData<String>()

    /**
     * The replay of 1 lets a collector that subscribes after an emission still receive the latest
     * local result.
     */
    private val _recognizeLocalResult = MutableSharedFlow<List<RectF>?>(1)
    val recognizeLocalResult: Flow<List<RectF>?> = _recognizeLocalResult

    // 图片缓存
    private val bmpCache: SparseArray<Pair<Bitmap?, String?>> = SparseArray()
    // 结果图片
    val bmpResults = MutableLiveData<ArrayList<String>>()
    val bmpResults2 = MutableLiveData<RecognizeCutCompleteResult>()

    var currentBmp = MutableLiveData<Bitmap>()
    var currentAnswers = MutableLiveData<List<AnswerBean>>()
    var showHandleProgress = MutableLiveData<Int>()

    /**
     * Keyed only by RAW_DATA or ENHANCE, as chosen by isEnhanceOrRaw.
     */
    private val recognizeData = SparseArray<RecognizeEduPaperDataBean2?>()


    //写入原始图片。
    fun setLocalBmp(localPath: String) {
        if (!FileUtil.isFileExist(localPath)) { toast("本地图片不存在"); return }

        viewModelScope.launch(PPThreadPlugins.getIoDispatcher()) {
            val bmp = BitmapFactory.decodeFile(localPath)
            // The path slot stays null even though the file exists, so getCurrentBmpPath later
            // writes a fresh JPEG from the decoded bitmap.
            bmpCache.put(RAW_DATA, Pair(bmp, null))
            currentBmp.postValue(bmp)
        }
    }

    /**
     * Opens the connection, decodes the stream and closes it on the Rx io scheduler, then delivers
     * the result on the main thread. A connection or read failure reaches the subscriber's error
     * callback.
     */
    private fun loadBitmapFromUrl(url: String): Single<Bitmap> {
        return Single.fromCallable<Bitmap> {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connect()
            val input = connection.inputStream
            val bitmap = BitmapFactory.decodeStream(input)
            input.close()
            bitmap
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun setOnlineBmp(onlineUrl: String, answers: List<AnswerBean>?) {
        viewModelScope.launch(PPThreadPlugins.getIoDispatcher()) {
            // The coroutine only subscribes and returns at once; the download and both callbacks
            // run on the Rx schedulers chosen in loadBitmapFromUrl.
            loadBitmapFromUrl(onlineUrl).subscribe({ bmp ->
                bmpCache.put(RAW_DATA, Pair(bmp, null))
                currentBmp.postValue(bmp)
                currentAnswers.postValue(answers)
                // Only this loader hides the progress, also when loading fails; setBmp leaves it
                // as it is.
                hideProgress()
            }, { error ->
                error.printStackTrace()
                Log.d(TAG, "setOnlineBmp: 加载图片失败")
                toast("加载图片失败")
                hideProgress()
            })
        }
    }

    /**
     * Behaves like setOnlineBmp for URLs and like setLocalBmp for files. However, it never hides
     * the progress, and the local branch does not check that the file exists.
     */
    fun setBmp(isOnlineUrl: Boolean, bitmapPath: String, answers: List<AnswerBean>?) {
        viewModelScope.launch(PPThreadPlugins.getIoDispatcher()) {
            if (isOnlineUrl) {
                loadBitmapFromUrl(bitmapPath).subscribe({ bmp ->
                    bmpCache.put(RAW_DATA, Pair(bmp, null))
                    currentBmp.postValue(bmp)
                    currentAnswers.postValue(answers)
                }, { error ->
                    error.printStackTrace()
                    Log.d(TAG, "setOnlineBmp: 加载图片失败")
                    toast("加载图片失败")
                })
            } else {
                val bmp = BitmapFactory.decodeFile(bitmapPath)
                bmpCache.put(RAW_DATA, Pair(bmp, null))
                currentBmp.postValue(bmp)
                currentAnswers.postValue(answers)
            }
        }
    }

    //自动识别============================start==============
    //自动识别题目分割。
    fun autoRecognize(localPath: String? = null) {
        viewModelScope.launch(PPThreadPlugins.getIoDispatcher()) {
            // Path order is the explicit path first, then the current flag's cached file (written
            // on demand). If neither exists, nothing is recognized.
            val path = localPath?:(getCurrentBmpPath()?:return@launch)
            recognizeEduPaperWithPath(path)
        }
    }
    fun autoRecognize(bitmap: Bitmap, localPath: String? = null) {
        viewModelScope.launch(PPThreadPlugins.getIoDispatcher()) {
            // Looks up the cache entry holding this bitmap. Unlike the no-argument overload, it
            // never writes a file, so an entry whose path is still null ends the launch without
            // recognizing.
            val path = localPath?:(getCurrentBmpPath(bitmap)?:return@launch)
            recognizeEduPaperWithPath(path)
        }
    }

    private val ppTextInModel : PPTextInModel by lazy { PPTextInModel() }

    private val ppRecognizeCutModel : PPRecognizeCutModel4 by lazy { PPRecognizeCutModel4() }

    //本地识别题目框选区域。
    fun autoRecognizeLocal(bitmap: Bitmap? = currentBmp.value) {
        bitmap?: return
        viewModelScope.launch {
            showProgress("智能框选中...")

            // The progress is hidden on each emitted value. If the flow completes without
            // emitting, this method leaves the progress shown.
            PPImageHelper.doLocalRecognizeFlow(bitmap).collect {
                hideProgress()
                _recognizeLocalResult.emit(it)
            }
        }
    }

    //自动识别============================end==============


    //显示隐藏处理的图片===================start==============
    //显示隐藏处理的图片。
    fun enable(handle: Int) {
        // Example: with flag 1 (ENHANCE), enable(2) gives 1 or 2 = 3, so the combined
        // enhanced-and-erased image is shown.
        flag = flag or handle
        setProcessBmp()
    }

    fun disable(handle: Int) {
        // Example: with flag 3, disable(1) gives 3 and ~1 = 2, leaving only the handwriting-erased
        // image.
        flag = flag and handle.inv()
        setProcessBmp()
    }

    /**
     * The infix `and` binds tighter than `==`. The result is true only when every bit of handle is
     * set; for example, flag 3 and handle 1 gives 1, which is true.
     */
    private fun hasHandle(handle: Int) = flag and handle == handle

    /**
     * Runs in viewModelScope on the main dispatcher. A cached bitmap is shown at once, and only a
     * missing one is computed on IO.
     */
    private fun setProcessBmp() = viewModelScope.launch {
        // The flag as set now: a toggle made while this runs does not change where the result
        // goes, and the result is shown only while its flag is still set.
        val handleFlag = flag
        val handleBmp = bmpCache[handleFlag]
        val bmp = handleBmp?.first
        if (bmp != null) {
            currentBmp.value = bmp
            return@launch
        }

        showHandleProgress.value = 0

        var newBmp: Bitmap? = null
        // For any flag other than RAW_DATA, the raw bitmap must already be cached, or the `!!`
        // below throws. When flag is RAW_DATA and nothing is cached, no branch runs and the
        // failure toast is shown.
        val rBmp = bmpCache.get(RAW_DATA)

        when (handleFlag) {
            ENHANCE -> {
                newBmp = handleEnhanceBmp(rBmp!!.first!!)
            }

            HANDWRITE_ERASER -> {
                newBmp = handleWipeStrokeBmp(rBmp!!.first!!)
            }

            ENHANCE_ERASER -> {
                // Reuses an already computed enhanced bitmap, so only the handwriting erase has to
                // run.
                val enhanceBmp = bmpCache.get(ENHANCE)?.first
                newBmp = if (enhanceBmp != null) {
                    handleWipeStrokeBmp(enhanceBmp)
                } else {
                    val _bmp = handleEnhanceBmp(rBmp!!.first!!)
                    _bmp?.let { handleWipeStrokeBmp(it) }
                }
            }

            else -> {}
        }
        showHandleProgress.value = 120
        if (newBmp != null) {
            PPLog.d(TAG, "type : $handleFlag bmp w:${newBmp.width} h:${newBmp.height}")
            // If flag changed while processing, the result is still cached but is not shown.
            if (flag == handleFlag) currentBmp.postValue(newBmp)
            bmpCache.put(handleFlag, Pair(newBmp, null))
        } else {
            PPToastUtils.showShort("处理图片失败！")
        }
    }


    // 增强操作
    private suspend fun handleEnhanceBmp(rawBmp:Bitmap): Bitmap? {
        return withContext(Dispatchers.IO) {
            // Progress values are posted because this block runs on an IO thread.
            ImageUtils.convertToBlackWhite(rawBmp) { progress->
                showHandleProgress.postValue(progress)
            }
        }
    }

    // 手写擦操作
    private suspend fun handleWipeStrokeBmp(rawBmp:Bitmap): Bitmap? {
        return withContext(Dispatchers.IO) {
            ppTextInModel.reqWipeStroke(bmp = rawBmp) { progress->
                showHandleProgress.postValue(progress)
            }
        }
    }

    //显示隐藏处理的图片===================end==============

    //生成结果===================start==============
    fun generateResults(maskResultData: List<Pair<RectF, Boolean>>) {
        // Only pairs whose Boolean is true are cropped. Each written crop adds one path to the
        // posted list.
        viewModelScope.launch(PPThreadPlugins.getIoDispatcher()) {
            val bmpSrc = currentBmp.value ?: return@launch
            showProgress()
            val resultList = arrayListOf<String>()
            maskResultData.filter { it.second }.forEach { (rectF, _) ->
                val bmp: Bitmap?
                val _w = rectF.width().toInt()
                val _h = rectF.height().toInt()
                // The size check runs before clamping. A rectangle can therefore pass here and
                // still clamp to zero width. For example, left 900 and right 1000 on an
                // 800-pixel-wide bitmap both become 800, createBitmap throws, and that rectangle
                // is logged and skipped.
                if (_w > 0 && _h > 0) {

                    checkAndRectifyArea(rectF, bmpSrc)

                    try {
                        bmp = Bitmap.createBitmap(bmpSrc, rectF.left.toInt(), rectF.top.toInt(), rectF.width().toInt(), rectF.height().toInt())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        PPLog.e(TAG, "创建图片有误：$rectF")
                        // Skips only this rectangle; the remaining ones are still processed.
                        return@forEach
                    }

                    try {
                        val (filePath, compressFlag) = compressBmpToFile(bmp!!)
                        if (compressFlag) resultList.add(filePath) else PPLog.d(TAG, "图片压缩失败")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        PPLog.e(TAG, "创建图片有误：$rectF")
                    } finally {
                        // A crop of the whole image can be the image itself, which stays in use.
                        if (bmp !== bmpSrc) bmp?.recycle()
                    }
                } else {
                    PPLog.e(TAG, "选中的框题编辑区域有误，无法框题！$rectF")
                }
            }
            // Uploads only when at least one crop was written. The whole source and every
            // rectangle are uploaded, including unselected ones and ones already clamped in place.
            if (resultList.isNotEmpty()) {
                PPUploadHelper.uploadRecognize(bmpSrc, maskResultData)
            }
            hideProgress()
            // The list is posted even when empty, so observers always learn that generation has
            // finished.
            bmpResults.postValue(resultList)
        }
    }

    fun generateResults2(maskResultData: List<RecognizeCutBean>) {
        viewModelScope.launch(PPThreadPlugins.getIoDispatcher()) {
            val bmpSrc = currentBmp.value ?: return@launch
            showProgress()
            val resultList = arrayListOf<String>()
            maskResultData.forEach {
                // Each bbox value is truncated to a whole number, and bbox needs at least four
                // elements. For example, 10.7 becomes 10.0.
                val rectF = RectF(
                    it.bbox[0].toInt().toFloat(),
                    it.bbox[1].toInt().toFloat(),
                    it.bbox[2].toInt().toFloat(),
                    it.bbox[3].toInt().toFloat()
                )
                val bmp: Bitmap?
                val _w = rectF.width().toInt()
                val _h = rectF.height().toInt()
                if (_w > 0 && _h > 0) {

                    checkAndRectifyArea(rectF, bmpSrc)

                    try {
                        bmp = Bitmap.createBitmap(bmpSrc, rectF.left.toInt(), rectF.top.toInt(), rectF.width().toInt(), rectF.height().toInt())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        PPLog.e(TAG, "创建图片有误：$rectF")
                        return@forEach
                    }

                    try {
                        val (filePath, compressFlag) = compressBmpToFile(bmp!!)
                        if (compressFlag) resultList.add(filePath) else PPLog.d(TAG, "图片压缩失败")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        PPLog.e(TAG, "创建图片有误：$rectF")
                    } finally {
                        // A crop of the whole image can be the image itself, which stays in use.
                        if (bmp !== bmpSrc) bmp?.recycle()
                    }
                } else {
                    PPLog.e(TAG, "选中的框题编辑区域有误，无法框题！$rectF")
                }
            }
            hideProgress()
            bmpResults.postValue(resultList)
        }
    }

    /**
     * Clamps each edge into 0..width or 0..height. It changes the caller's RectF in place rather
     * than a copy.
     */
    private fun checkAndRectifyArea(rectF: RectF, bmp: Bitmap) {
        if (rectF.left < 0) rectF.left = 0f
        if (rectF.top < 0) rectF.top = 0f
        if (rectF.right < 0) rectF.right = 0f
        if (rectF.bottom < 0) rectF.bottom = 0f

        if (rectF.left > bmp.width) rectF.left = bmp.width.toFloat()
        if (rectF.top > bmp.height) rectF.top = bmp.height.toFloat()
        if (rectF.right > bmp.width) rectF.right = bmp.width.toFloat()
        if (rectF.bottom > bmp.height) rectF.bottom = bmp.height.toFloat()
    }

    private fun compressBmpToFile(bmp: Bitmap): Pair<String, Boolean> {
        // Each call creates a new, uniquely named file in the cache directory, and the JPEG is
        // written at quality 100. The Boolean reports whether compress succeeded.
        val bmpPath = File.createTempFile(System.currentTimeMillis().toString(), ".jpg", File(PPFileUtils.getXhCacheDir())).path
        val os = FileOutputStream(bmpPath)
        val result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, os)
        os.close()
        PPLog.d(TAG, "$bmpPath $result")
        return Pair(bmpPath, result)
    }

    //生成结果===================end==============

    //入库=====================start=================

    private fun recognizeEduPaperWithPath(localPath: String) {
        viewModelScope.launch {
            showProgress("处理中")
            // On error, the progress is hidden and the message is posted to recognizeError. A null
            // result is reported as an error as well.
            ppRecognizeCutModel.reqRecognizeCutByFlowWithError(localPath).catch {
                hideProgress()
                PPLog.e("[PP]::", it.localizedMessage ?: "")

                recognizeError.postValue(it.localizedMessage)
            }.collect { data ->
                if (data != null) {
                    // Example: a flag of 3 stores the result under ENHANCE, while a flag of 2
                    // stores it under RAW_DATA, because the erase bit is ignored.
                    recognizeData.put(isEnhanceOrRaw(), data)
                    recognizeSuccess.postValue(data)
                } else {
                    recognizeError.postValue("框题结果为null！")
                }
            }
        }
    }

    /**
     * Used only to pick the recognizeData key.
     */
    private fun isEnhanceOrRaw() = if (hasHandle(ENHANCE)) ENHANCE else RAW_DATA

    //入库=====================end=================

    //获得当前的文件缓存，按需压缩
    fun getCurrentBmpPath(): String? {
        // The JPEG is written the first time a path is requested for this flag, and that path is
        // kept for later calls. The method returns null when there is no entry, when the bitmap is
        // null, or when compression fails.
        val cache = bmpCache.get(flag)
        if (cache != null && cache.second == null) {
            if (cache.first != null) {
                val (filePath, compressFlag) = compressBmpToFile(cache.first!!)
                val newFilePath = if (compressFlag) filePath else return null
                bmpCache.put(flag, Pair(cache.first, newFilePath))
            }
        }
        return bmpCache.get(flag)?.second
    }

    //获得指定图片对应的文件缓存
    fun getCurrentBmpPath(bitmap: Bitmap): String? {
        for (i in 0 until bmpCache.size()) {
            val pair = bmpCache.valueAt(i)
            // Returns the stored path, which can be null, and never writes a file.
            if (pair.first == bitmap) return pair.second
        }
        return null
    }

    //获得当前的图片缓存，按需获取
    fun getCurrentBmp_2(): Bitmap? {
        // Falls back to the raw entry when the current flag has no bitmap. This fallback requires
        // that a raw entry exists.
        val bmpEntity = bmpCache.get(flag)
        if (bmpEntity != null) {
            val bmp = bmpEntity.first
            if (bmp != null) return bmp
        }
        return bmpCache.get(RAW_DATA).first
    }



}
