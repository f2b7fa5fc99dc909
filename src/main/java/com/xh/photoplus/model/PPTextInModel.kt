/*
 * Sends a bitmap to a remote image service as JPEG bytes and turns the base64 image in its JSON
 * reply back into a bitmap. Both entry points go through request, which compresses the bitmap,
 * posts it with app-id and secret-code headers and throws IOException on a non-2xx status, and
 * then through decode. reqWipeStroke blocks its caller. reqCropEnhanceByFlow does the same work
 * inside a cold flow on the request pool and also passes the parsed reply to PPUploadHelper.
 * Failures arrive as exceptions, thrown directly or through the flow.
 */
package com.xh.photoplus.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.google.gson.Gson
import com.xh.photoplus.bean.PPTextInCropEnhanceData
import com.xh.photoplus.common.http.LRequest
import com.xh.photoplus.common.http.RequestHelper
import com.xh.photoplus.common.thread.PPThreadPlugins
import com.xh.photoplus.net.HttpConst
import com.xh.photoplus.net.PPUploadHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * TextIn 图像服务：上传 JPEG，返回 base64 图片
 */
class PPTextInModel {

    /**
     * 手写擦除（阻塞）
     */
    fun reqWipeStroke(bmp: Bitmap, back: ((Int) -> Unit)? = null): Bitmap {
        // Progress is reported as 0 before the upload, 50 after the reply and 100 after decoding.
        // Quality 100 sends the least-compressed JPEG.
        back?.invoke(0)
        val data = post(HttpConst.PHOTO_ERASER_URL, bmp, 100)
        back?.invoke(50)
        val image = data.result?.image ?: throw IOException("消除笔迹失败：没有返回图片")
        return decode(image).also { back?.invoke(100) }
    }

    /**
     * 切边增强；成功后按配置上传训练数据
     */
    fun reqCropEnhanceByFlow(
        bmp: Bitmap?,
        enhanceMode: Int,
        cropImage: Int,
        cropScene: Int,
        onlyPosition: Int,
        roundImage: Int,
        jpegQuality: Int,
        sizeAndPosition: String,
        back: ((Int) -> Unit)?
    ): Flow<Bitmap> = flow {
        // A null bitmap fails the flow when it is collected, not when it is built.
        val bitmap = bmp ?: throw IllegalArgumentException("切边增强图片为空！")
        back?.invoke(0)
        // Every parameter is appended to the query string exactly as given.
        val query = "?enhance_mode=$enhanceMode&crop_image=$cropImage&crop_scene=$cropScene&only_position=$onlyPosition" +
                "&round_image=$roundImage&jpeg_quality=$jpegQuality&size_and_position=$sizeAndPosition"
        val json = request(HttpConst.PHOTO_CROP_ENHANCE_URL + query, bitmap, jpegQuality)
        val data = Gson().fromJson(json, PPTextInCropEnhanceData::class.java)
        // Only the first image in the list is used. A missing list, entry or image fails the flow.
        val image = data?.result?.image_list?.firstOrNull()?.image ?: throw IOException("切边增强失败：没有返回图片")
        // Called before the bitmap is decoded and emitted.
        PPUploadHelper.uploadCropEnhance(bitmap, data)
        emit(decode(image))
        back?.invoke(100)
    }.flowOn(PPThreadPlugins.requestDispatcher)

    /**
     * Minimal reply shape for the erase call: result.image holds the base64 picture.
     */
    private class ImageData(val result: Result?) {
        class Result(val image: String?)
    }

    private fun post(url: String, bmp: Bitmap, quality: Int): ImageData =
        Gson().fromJson(request(url, bmp, quality), ImageData::class.java) ?: throw IOException("图片服务没有返回")

    private fun request(url: String, bmp: Bitmap, quality: Int): String {
        // Compresses on the calling thread; a higher quality gives a larger upload.
        val bytes = ByteArrayOutputStream().use {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, it)
            it.toByteArray()
        }
        val response = RequestHelper.requestWithRestfulSync(
            LRequest.Builder().url(url)
                .header("x-ti-app-id", APP_ID)
                .header("x-ti-secret-code", SECRET_CODE)
                .post(bytes, "application/octet-stream")
                .build()
        )
        if (!response.isSuccessful) throw IOException("图片服务请求失败：${response.code} ${response.msg}")
        return response.responseBody ?: ""
    }

    private fun decode(base64: String): Bitmap {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // decodeByteArray returns null for bytes that are not an image, which becomes an
        // IOException here. Malformed base64 makes Base64.decode throw IllegalArgumentException.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("图片服务返回的图片无法解码")
    }

    companion object {
        // 与 TextInUtil 相同的占位凭据，由接入方替换
        private const val APP_ID = "YOUR_APP_ID"
        private const val SECRET_CODE = "YOUR_SECRET_CODE"
    }
}
