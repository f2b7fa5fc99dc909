/*
 * Parcelable model of a numbered selectable region, like PPRecognizeSelectBean but with a nullable
 * number, the number's text and a new-item flag. Equality and hashing cover only onlyId, the three
 * rectangles, selectState and number. Changing text, isSelectStateClick or isNewAdd never changes
 * either result.
 */
package com.xh.photoplus.bean

import android.graphics.RectF
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PPRecognizeSelectBean4(
        val onlyId: String = "",
        //照片坐标：内部创建
        val imgPoints: RectF,
        //点击的手指坐标：内部可编辑等
        var handPoints: RectF = RectF(),
        //显示坐标：内部可编辑等
        val points: RectF = RectF(),
        //0正常状态，1选中状态
        var selectState: Int = 0,
        //number默认值0，数字是几就是序号几
        var number: Int? = 0,
        //序号对应的文本
        var text : String? = "",
        //点击条目状态后的判断
        var isSelectStateClick: Boolean = false,
        //是否新增加
        var isNewAdd : Boolean = true,
) : Parcelable {
    /**
     * 自定义equals
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PPRecognizeSelectBean4

        if (onlyId != other.onlyId) return false
        if (imgPoints != other.imgPoints) return false
        if (handPoints != other.handPoints) return false
        if (points != other.points) return false
        if (selectState != other.selectState) return false
        // A null number matches only another null number.
        if (number != other.number) return false

        return true
    }

    /**
     * 自定义hashcode
     */
    override fun hashCode(): Int {
        var result = onlyId.hashCode()
        result = 31 * result + imgPoints.hashCode()
        result = 31 * result + handPoints.hashCode()
        result = 31 * result + points.hashCode()
        result = 31 * result + selectState
        result = 31 * result + number.hashCode()
        // Kotlin's hashCode on a nullable value gives 0 for null. For example, with selectState 1
        // and number null, the last two steps give 31 * (31 * r + 1) + 0, where r is the hash of
        // the earlier fields.
        return result
    }

}
