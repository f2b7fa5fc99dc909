/*
 * Parcelable model of one selectable region with image, touch and display rectangles, a selection
 * state and an order number. The custom equals and hashCode use every field except
 * isSelectStateClick.
 */
package com.xh.photoplus.bean

import android.graphics.RectF
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PPRecognizeSelectBean(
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
        var number: Int = 0,
        //点击条目状态后的判断
        var isSelectStateClick: Boolean = false,
) : Parcelable {
    /**
     * 自定义equals
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PPRecognizeSelectBean

        if (onlyId != other.onlyId) return false
        // RectF equality compares the four edge values, so separately created rectangles with the
        // same edges match.
        if (imgPoints != other.imgPoints) return false
        if (handPoints != other.handPoints) return false
        if (points != other.points) return false
        if (selectState != other.selectState) return false
        if (number != other.number) return false

        return true
    }

    /**
     * 自定义hashcode
     */
    override fun hashCode(): Int {
        // Hashes the same six fields as equals with multiplier 31. handPoints, selectState and
        // number are var, so changing them changes the hash of a bean already held in a hashed
        // collection.
        var result = onlyId.hashCode()
        result = 31 * result + imgPoints.hashCode()
        result = 31 * result + handPoints.hashCode()
        result = 31 * result + points.hashCode()
        result = 31 * result + selectState
        result = 31 * result + number.hashCode()
        return result
    }

}
