/*
 * Reply of the crop-enhance call as parsed by Gson; PPTextInModel decodes the base64 image of the
 * first image_list entry.
 */
package com.xh.photoplus.bean

/**
 * TextIn 切边增强接口的返回：result.image_list[] 含 base64 图片、四角坐标与角度
 */
data class PPTextInCropEnhanceData(
    var result: Result? = null
) {
    data class Result(var image_list: List<Image>? = null)

    data class Image(
        var image: String? = null,
        var position: List<Int>? = null,
        var angle: Int = 0
    )
}
