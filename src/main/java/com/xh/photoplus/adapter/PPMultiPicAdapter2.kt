/*
 * Shows a list of picked image Uris as full-width pictures, and when isShowSpace is set it adds
 * delete, edit and up/down swap buttons to each row. onBindViewHolder decodes each Uri and sets
 * the margins, arrows and click handlers. The handlers act on the shared dataList from the base
 * adapter: deleting removes an entry and rebinds every row, and swapping exchanges two
 * neighbouring entries and rebinds just those two. When the last image is deleted,
 * onNoDataListener fires.
 */
package com.xh.photoplus.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.xh.photoplus.R
import com.xh.photoplus.base.PPBaseRecyclerAdapter
import com.xh.photoplus.ext.gone
import com.xh.photoplus.ext.onClick
import com.xh.photoplus.ext.showView
import com.xh.photoplus.ext.visible
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.log.PPLog
import com.xh.xhcore.common.util.DensityUtil

import kotlin.collections.emptyList

/**
 * 多图选择，长列表
 */
class PPMultiPicAdapter2(
    list: List<Uri> = emptyList(),
    private val isShowSpace: Boolean = true,
    private val onItemClickListener: ((Uri, Int) -> Unit)? = null,
    private val onNoDataListener: (() -> Unit)? = null
) : PPBaseRecyclerAdapter<Uri, PPMultiPicAdapter2.MultiPictureViewHolder2>(list) {

    companion object {
        /**
         * Side margin for the centre image when the buttons are shown; 66dp is turned into pixels
         * once for the whole class.
         */
        val MARGIN66 = DensityUtil.dp2px(66f)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiPictureViewHolder2 =
        MultiPictureViewHolder2(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.pp_item_multi_picture2, parent, false)
        )


    override fun onBindViewHolder(holder: MultiPictureViewHolder2, position: Int) {
        // Each handler below captures the position as of this bind, so every change to dataList
        // must lead to a rebind or the handlers would act on stale indexes.
        getItem(position)?.let { uri ->
            holder.cameraImg.setImageBitmap(PPImageHelper.getBitmap(holder.cameraImg.context, uri))

            if (isShowSpace) {
                handleCameraImgMargin(holder, MARGIN66) // 重设间距
                handleSwapArrowVisible(holder)
                holder.deleteImg.visible()
                holder.editImg.visible()
                holder.deleteImg.onClick { handleImgDelete(position) }
                holder.editImg.onClick { onItemClickListener?.invoke(uri, position) }
                // The top arrow swaps with the row above and the bottom arrow with the row below;
                // an edge row gives an index out of range, which swapImage rejects.
                holder.topSwap.onClick { swapImage(position - 1, position) }
                holder.bottomSwap.onClick { swapImage(position, position + 1) }
            } else { // 不显示交换及操作按钮
                handleCameraImgMargin(holder, 0) // 重设间距
                holder.topSwap.gone()
                holder.bottomSwap.gone()
                holder.deleteImg.gone()
                holder.editImg.gone()
            }
        }
    }

    // 删除指定图片
    private fun handleImgDelete(position: Int) {
        dataList.removeAt(position)
        // Every row is rebound, not just the removed one, because the rows after it have shifted
        // down and their captured positions and arrow states must be refreshed.
        notifyDataSetChanged()
        if (dataList.isEmpty()) onNoDataListener?.invoke()
    }

    // 处理中间图间距
    private fun handleCameraImgMargin(holder: MultiPictureViewHolder2, sideMargin: Int) {
        holder.cameraImg.run {
            val params = (holder.cameraImg.layoutParams as ConstraintLayout.LayoutParams).apply {
                // The layout params are reassigned only when at least one side margin differs from
                // MARGIN66, so rows that already carry that margin skip a new layout pass.
                if (leftMargin != MARGIN66 || rightMargin != MARGIN66) {
                    leftMargin = sideMargin
                    rightMargin = sideMargin
                    holder.cameraImg.layoutParams = this
                }
            }
        }
    }

    // 处理图片交换箭头显示
    private fun handleSwapArrowVisible(holder: MultiPictureViewHolder2) {
        // when takes the first matching branch, so with one item, position 0 hits the first case
        // and the bottom arrow gets showView(false). With three items, row 0 hides the top arrow,
        // row 2 hides the bottom arrow, and row 1 shows both.
        when (holder.adapterPosition) {
            0 -> {
                holder.topSwap.gone()
                holder.bottomSwap.showView(itemCount != 1)
            }
            itemCount - 1 -> {
                holder.topSwap.visible()
                holder.bottomSwap.gone()
            }
            else -> {
                holder.topSwap.visible()
                holder.bottomSwap.visible()
            }
        }
    }

    // 交换图片
    private fun swapImage(srcPos: Int, targetPos: Int) {
        // For example, the top arrow on row 0 calls swapImage(-1, 0), which fails this check and
        // only logs a warning.
        if (srcPos in 0 until itemCount && targetPos in 0 until itemCount) {
            val srcUri = getItem(srcPos) ?: return
            val targetUri = getItem(targetPos) ?: return
            dataList[srcPos] = targetUri
            dataList[targetPos] = srcUri
            // The positions stay the same, so rebinding the two rows is enough to show the
            // exchanged images.
            notifyItemChanged(srcPos)
            notifyItemChanged(targetPos)
        } else {
            PPLog.w("[PP]::", "无效交换索引！$srcPos，$targetPos")
        }
    }

    inner class MultiPictureViewHolder2(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val topSwap: ImageView = itemView.findViewById(R.id.topSwap)
        val bottomSwap: ImageView = itemView.findViewById(R.id.bottomSwap)
        val cameraImg: ImageView = itemView.findViewById(R.id.cameraImg)
        val deleteImg: ImageView = itemView.findViewById(R.id.deleteImg)
        val editImg: ImageView = itemView.findViewById(R.id.editImg)
    }

}
