/*
 * Holds endpoint URLs: a file-upload base, a photo-upload URL built from that base, and image
 * services for dewarping, handwriting erasure and crop-enhance.
 */
package com.xh.photoplus.net

/**
 * Every member is a const val, so its string is inlined into callers at compile time.
 */
object HttpConst {

    //文件上传根路径
    const val UPLOAD_BASE_URL = "http://upload-host.example/XHFileServer/file/upload/"

    //合成照片上传根路径
    const val UPLOAD_PHOTO_BASE_URL = "${UPLOAD_BASE_URL}CB010014"

    //图像处理服务地址: 展平（矫正＋压平(棉麻纸张)）
    const val PHOTO_ENHANCE_URL = "https://api.textin.com/ai/service/v1/dewarp"

    //手写类文档擦除服务
    const val PHOTO_ERASER_URL = "https://api.textin.com/ai/service/v1/handwritten_erase"

    //裁切、增强服务
    const val PHOTO_CROP_ENHANCE_URL = "https://api.textin.com/ai/service/v1/crop_enhance_image"


}
