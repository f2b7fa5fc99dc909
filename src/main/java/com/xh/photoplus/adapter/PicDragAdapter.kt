/*
 * Shows image paths in a draggable list, each with a delete button, and reports changes back to
 * the owner. The adapter loads each path through Glide with rounded corners. Deleting removes the
 * path from data and calls IPicDragCallback.onChange. The nested ItemTouchHelper callback enables
 * drag without swipe and swaps entries in the adapter's data as a row passes its neighbours. It
 * reports each swap through IOnItemMove and lifts the dragged row while it is held.
 */
package com.xh.photoplus.adapter

import android.util.Log
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.photoplus.R
import com.xh.photoplus.widget.RoundedCornersTransformation
import com.xh.xhcore.common.util.DensityUtil

import java.util.Collections

/**
 * 多图选择，可拖动 adapter
 */
class PicDragAdapter(var callback: IPicDragCallback) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.adapter_pic_drag) {
    override fun convert(holder: BaseViewHolder, item: String) {
        val ivPic: ImageView = holder.getView(R.id.iv_pic)
        Glide.with(ivPic.context).load(item).transform(
            RoundedCornersTransformation(20, ivPic.context)
        ).into(ivPic)
        holder.getView<ImageView>(R.id.iv_delete).setOnClickListener {
            // This removes by value, so when the same path appears twice, the first copy is
            // removed.
            data.remove(item)
            notifyDataSetChanged()
            callback.onChange()
        }
    }

    //用于拖动后回调交换item
    interface IOnItemMove {
        fun onItemMove(fromId: String, toId: String)
    }

    interface IPicDragCallback {
        fun onChange()
    }

    //用于拖动
    class MyItemTouchHelperCallback(var moveCallback: IOnItemMove) :
        ItemTouchHelper.Callback() {
        var onMove: Boolean = false

        /**
         * Dragging is allowed in all four directions, so the list can be a grid; swipeFlags is 0,
         * so swiping is turned off.
         */
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val dragFlags =
                (ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
            val swipeFlags = 0
            return makeMovementFlags(dragFlags, swipeFlags)
        }

        override fun onMove(
            recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
        ): Boolean {
            try {
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition
                // If the RecyclerView holds another adapter type, this cast throws, the catch
                // below handles it, and the move is refused.
                val picDragAdapter = recyclerView.adapter as PicDragAdapter
                if (picDragAdapter.data != null) {
                    Collections.swap(picDragAdapter.data, fromPosition, toPosition)
                    // The swap has already run, so the first argument is the path that now sits at
                    // fromPosition (the one that was the target), and the second is the dragged
                    // path now at toPosition.
                    moveCallback?.onItemMove(picDragAdapter.data[fromPosition], picDragAdapter.data[toPosition])
                    picDragAdapter.notifyItemMoved(fromPosition, toPosition)
                    // The onMove field is set after each accepted move and is never reset here.
                    onMove = true
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Swiping is turned off in getMovementFlags, so this only logs.
            Log.d("xhhyjtest", "onSwiped:direction:$direction")
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // While a row is being dragged, its cl_main container is raised by 5dp of elevation
            // and translationZ so it draws above the other rows.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder?.itemView?.let {
                    val clMain = it.findViewById<ConstraintLayout>(R.id.cl_main)
                    clMain?.elevation = DensityUtil.dp2px(5f).toFloat()
                    clMain?.translationZ = DensityUtil.dp2px(5f).toFloat()
                }
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            viewHolder.itemView?.let {
                val clMain = it.findViewById<ConstraintLayout>(R.id.cl_main)
                // When the drag ends, the lift is removed and the container background is cleared.
                clMain?.elevation = 0f
                clMain?.translationZ = 0f
                clMain?.background = null
            }

        }
    }
}
