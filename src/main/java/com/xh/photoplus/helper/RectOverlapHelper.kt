/*
 * Geometry helpers that match a selection box against detected rectangles and map an on-screen
 * view into bitmap pixel coordinates. getMaxOverlapRect scores each candidate with
 * calculateOverlapRatio, intersection area over union area, and keeps the best.
 * getViewRectInParent divides window-position offsets by the parent's display scale.
 * ParcelableRectF carries that result as a Parcelable of four floats.
 */
package com.xh.photoplus.helper

import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.View

object RectOverlapHelper {
    /**
     * 获取与目标RectF相交最大的RectF
     *
     * @param targetRect 目标RectF
     * @param rectList RectF列表
     * @return 与目标RectF相交最大的RectF
     */
    fun getMaxOverlapRect(targetRect: RectF, rectList: List<RectF>?): RectF {
        // With nothing to compare, a copy of targetRect is returned, so the caller can change it
        // without touching the input.
        if (rectList == null || rectList.isEmpty()) {
            Log.d("PPRecognizeCutActivity", "setObserver: 智能框选结果为空")
            return RectF(targetRect)
        }

        var maxRect: RectF = targetRect
        var maxOverlap = 0f

        for (rectF in rectList) {
            val overlap = calculateOverlapRatio(targetRect, rectF)
            // Strict greater-than keeps the first of equally scored rects; if none overlaps,
            // targetRect itself is returned, not a copy.
            if (overlap > maxOverlap) {
                maxOverlap = overlap
                maxRect = rectF
            }
        }

        return if (maxOverlap > 0f) maxRect else targetRect
    }

    /**
     * 获取View在父View中的位置和大小
     *
     * @param child 目标View
     * @param parent 父View
     * @param bitmap 用于换算比例的图片
     * @return View在父View中的位置和大小
     */
    fun getViewRectInParent(child: View, parent: View, bitmap: Bitmap): ParcelableRectF {
        if (child.width == 0 || child.height == 0) return ParcelableRectF()
        // Scale comes from widths only and is used for both axes. E.g. a 1080 px parent showing a
        // 2160 px bitmap gives 0.5, so a child 100 px in and 300 px wide maps to left 200, right
        // 800.
        val currentRatio: Float = parent.width * 1.0f / bitmap.width
        val parentLocation = IntArray(2)
        parent.getLocationInWindow(parentLocation)
        val location = IntArray(2)
        child.getLocationInWindow(location)

        // Each coordinate is truncated to Int, so results are whole bitmap pixels.
        val x: Int = ((location[0] - parentLocation[0]) / currentRatio).toInt()
        val y: Int = ((location[1] - parentLocation[1]) / currentRatio).toInt()
        val right: Int = (child.width / currentRatio + x).toInt()
        val bottom: Int = (child.height / currentRatio + y).toInt()



        val rectF = ParcelableRectF(
            x.toFloat(),
            y.toFloat(),
            right.toFloat(),
            bottom.toFloat()
        )
        return rectF
    }

    /**
     * 计算两个RectF的交集占比
     *
     * @param rectF1 目标RectF
     * @param rectF2 要比较的RectF
     * @return 两个RectF的交集占比
     */
    private fun calculateOverlapRatio(rectF1: RectF, rectF2: RectF): Float {
        // Intersecting a copy leaves rectF1 unchanged; rects sharing no area score 0.
        if (!RectF(rectF1).intersect(rectF2)) return 0f
        val intersection = RectF().apply {
            set(
                Math.max(rectF1.left, rectF2.left),
                Math.max(rectF1.top, rectF2.top),
                Math.min(rectF1.right, rectF2.right),
                Math.min(rectF1.bottom, rectF2.bottom)
            )
        }

        val intersectionArea = intersection.width() * intersection.height()
        val union = (rectF1.width() * rectF1.height() + rectF2.width() * rectF2.height())
        // Two 10x10 rects offset by 5 horizontally share 50; union is 100 + 100 - 50 = 150, ratio
        // about 0.33. Identical rects score 1.
        return intersectionArea / (union - intersectionArea)
    }


    data class ParcelableRectF(
        var left: Float = 0f,
        var top: Float = 0f,
        var right: Float = 0f,
        var bottom: Float = 0f
    ) : Parcelable {

        /**
         * Write order left, top, right, bottom must match the read order in createFromParcel.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeFloat(left)
            parcel.writeFloat(top)
            parcel.writeFloat(right)
            parcel.writeFloat(bottom)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable
         * unmarshalling looks up.
         */
        companion object CREATOR : Parcelable.Creator<ParcelableRectF> {
            override fun createFromParcel(parcel: Parcel): ParcelableRectF {
                return ParcelableRectF(
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readFloat(),
                    parcel.readFloat()
                )
            }

            override fun newArray(size: Int): Array<ParcelableRectF?> {
                return arrayOfNulls(size)
            }
        }
    }
}
