/*
 * Both public methods send AI training samples the same way: check the config flag and input, then
 * on an IO coroutine turn the result into JSON, write the bitmap and JSON to the file pair from
 * PPImageHelper.getUploadAIFiles, zip that pair into the config's upload directory, and upload the
 * zip through uploadSync on the request dispatcher. Each early return deletes the files made so
 * far, and the end of a run deletes all three. uploadSync blocks its thread until an upload
 * callback sets a nonzero code on the shared LResponse.
 */
package com.xh.photoplus.net

import android.graphics.Bitmap
import android.graphics.RectF
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.bean.PPTextInCropEnhanceData
import com.xh.photoplus.common.http.LRequest
import com.xh.photoplus.common.http.LResponse
import com.xh.photoplus.common.thread.PPThreadPlugins
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.log.PPLog
import com.xh.xhcore.common.base.XhBaseApplication
import com.xh.xhcore.common.http.XHRequestCallBack
import com.xh.xhcore.common.http.strategy.xh.upload.XHUploadProxy
import com.xh.xhcore.common.util.XHFileUtil
import com.xh.xhcore.common.util.ZipUtils
import java.io.File
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject

internal object PPUploadHelper {

    /**
     * 上传切边增强数据，保存图片和结果到文件，并压缩后上传
     */
    fun uploadCropEnhance(bitmap: Bitmap, data: PPTextInCropEnhanceData?) {
        // With no config the call ends quietly, before any thread work starts.
        val config = PhotoPlus.ppConfig() ?: return

        if (!config.isUploadAutoCropEnhanceAIModelTraining) {
            return
        }

        // Only the first image is uploaded; null data, a null result or an empty list stops here,
        // so no coroutine is launched.
        val image = data?.result?.image_list?.firstOrNull() ?: return

        // The caller returns at once, and the saving, zipping and uploading run later on the IO
        // scope.
        PPThreadPlugins.myScope.launchInIO {
            // Only the first image's position and angle are put in the text file.
            val resultText = JSONObject().apply {
                put("position", image.position)
                put("angle", image.angle)
            }.toString()

            val (userImageFile, userResultTextFile) = PPImageHelper.getUploadAIFiles()
            // Boolean.and is an ordinary function, not &&, so the text file is still written when
            // the bitmap save fails; the result is true only when both writes succeed.
            val isSaveSuccess = PPImageHelper.saveBitmapToFile(bitmap, userImageFile).second
                .and(XHFileUtil.writeFileFromString(userResultTextFile, resultText, false))
            if (!isSaveSuccess) {
                PPLog.w("[PP]::upload", "上传图片切边增强数据时，保存图片和结果失败！")
                XHFileUtil.deleteFile(userImageFile)
                XHFileUtil.deleteFile(userResultTextFile)
                return@launchInIO
            }

            // The name is the user id, an underscore and the current millis, so user "42" at
            // millis 123 gives "42_123.zip".
            val zipFileName = XhBaseApplication.getXHUserId() + "_" +
                    System.currentTimeMillis().toString() + ".zip"
            // An old file with the same name is removed so the zip is written fresh.
            val zipFile = File(config.uploadAIDir(), zipFileName).apply {
                if (this.exists()) {
                    this.delete()
                }
            }
            if (!ZipUtils.zipFiles(listOf(userImageFile, userResultTextFile), zipFile, null)) {
                PPLog.w("[PP]::upload", "上传图片切边增强数据时，本地压缩失败！")
                XHFileUtil.deleteFile(userImageFile)
                XHFileUtil.deleteFile(userResultTextFile)
                XHFileUtil.deleteFile(zipFile)
                return@launchInIO
            }

            // uploadSync blocks a thread, so it runs on the request dispatcher while this
            // coroutine suspends in await; "CropEnhance" is passed as the extra upload path.
            val deferred = async(PPThreadPlugins.requestDispatcher) {
                uploadSync(
                    LRequest.Builder()
                        .url(HttpConst.UPLOAD_PHOTO_BASE_URL)
                        .build(),
                    zipFile.absolutePath, listOf("CropEnhance")
                )
            }

            val response = deferred.await()
            PPLog.i("[PP]::upload", "上传图片切边增强数据${if (response.isSuccessful) "成功" else "失败"}！>> ${response.responseBody}")

            // The files are removed whether the upload succeeded or failed.
            XHFileUtil.deleteFile(userImageFile)
            XHFileUtil.deleteFile(userResultTextFile)
            XHFileUtil.deleteFile(zipFile)
        }
    }

    /**
     * 上传智能框选数据，保存图片和结果到文件，并压缩后上传
     */
    fun uploadRecognize(bitmap: Bitmap, list: List<Pair<RectF, Boolean>>) {
        val config = PhotoPlus.ppConfig() ?: return

        if (!config.isUploadRecognizeAIModelTraining) {
            return
        }

        // An empty list has nothing to report, so no files are made.
        if (list.isEmpty()) return

        PPThreadPlugins.myScope.launchInIO {
            val resultText = JSONArray()
                .apply {
                    list.forEach {
                        val rect = it.first
                        val selected = it.second
                        put(JSONObject().apply {
                            // The rectangle is written as "left,top,right,bottom" from
                            // Float.toString, so RectF(10f, 20f, 110f, 220f) becomes
                            // "10.0,20.0,110.0,220.0".
                            put("recognize", rect.left.toString() +
                                    "," + rect.top.toString() +
                                    "," + rect.right.toString() +
                                    "," + rect.bottom.toString())
                            // Each rectangle keeps its own selected flag next to its coordinates.
                            put("selected", selected)
                        })
                    }
                }
                .toString()

            val (userImageFile, userResultTextFile) = PPImageHelper.getUploadAIFiles()
            val isSaveSuccess = PPImageHelper.saveBitmapToFile(bitmap, userImageFile).second
                .and(XHFileUtil.writeFileFromString(userResultTextFile, resultText, false))
            if (!isSaveSuccess) {
                PPLog.w("[PP]::upload", "上传智能框选数据时，保存图片和结果失败！")
                XHFileUtil.deleteFile(userImageFile)
                XHFileUtil.deleteFile(userResultTextFile)
                return@launchInIO
            }

            val zipFileName = XhBaseApplication.getXHUserId() + "_" +
                    System.currentTimeMillis().toString() + ".zip"
            val zipFile = File(config.uploadAIDir(), zipFileName).apply {
                if (this.exists()) {
                    this.delete()
                }
            }
            if (!ZipUtils.zipFiles(listOf(userImageFile, userResultTextFile), zipFile, null)) {
                PPLog.w("[PP]::upload", "上传智能框选数据时，本地压缩失败！")
                XHFileUtil.deleteFile(userImageFile)
                XHFileUtil.deleteFile(userResultTextFile)
                XHFileUtil.deleteFile(zipFile)
                return@launchInIO
            }

            val deferred = async(PPThreadPlugins.requestDispatcher) {
                // Same upload as the crop-enhance path, but tagged with the extra path
                // "Recognize".
                uploadSync(
                    LRequest.Builder()
                        .url(HttpConst.UPLOAD_PHOTO_BASE_URL)
                        .build(),
                    zipFile.absolutePath, listOf("Recognize")
                )
            }

            val response = deferred.await()
            PPLog.i("[PP]::upload", "上传智能框选数据${if (response.isSuccessful) "成功" else "失败"}！>> ${response.responseBody}")

            XHFileUtil.deleteFile(userImageFile)
            XHFileUtil.deleteFile(userResultTextFile)
            XHFileUtil.deleteFile(zipFile)
        }
    }

    /**
     * The upload is set up with a 5000 ms timeout and the sync flag, and the callbacks write their
     * result into the LResponse made above, which is then returned to the caller.
     */
    fun uploadSync(request: LRequest, localFilePath: String, extraPathList: List<String>): LResponse {
        val response = LResponse(request)
        XHUploadProxy.createOkHttp()
            .setUrl(request.url)
            .setLocalPath(localFilePath)
            .setTimeout(5000L)
            .setIsAsync(false)
            .setAliyunExtraPath(extraPathList)
            .setCallback(object : XHRequestCallBack.XHUploadCallBack() {
                override fun failed(code: Int, msg: String) {
                    PPLog.w("[PP]::upload", Thread.currentThread().name + " 文件上传失败！" + msg)
                    // setError stores the failure code, and the wait loop below ends once that
                    // code is nonzero.
                    response.setError(code, msg)
                }

                override fun success(reqId: Int, filePath: String) {
                    PPLog.i("[PP]::upload", Thread.currentThread().name + " 文件上传成功！" + filePath)
                    // Code 200 makes response.code nonzero and so ends the wait loop; the uploaded
                    // file path is handed over with it.
                    response.onSuccess(200, filePath)
                }
            })
            .request()
        //循环检测有返回结果
        while (response.code == 0) {
            // sleep(0) only yields, so this thread keeps checking response.code until a callback
            // changes it; if the callback already ran inside request(), the loop is skipped at
            // once.
            Thread.sleep(0)
        }
        PPLog.i("[PP]::upload", Thread.currentThread().name + " 文件上传返回！")
        return response
    }
}
