/*
 * Base adapter over its own mutable copy of the given list, so later edits to the caller's list do
 * not reach it. getItem returns null out of range.
 */
package com.xh.photoplus.base

import androidx.recyclerview.widget.RecyclerView

/**
 * 列表适配器基类，数据为传入列表的副本
 */
abstract class PPBaseRecyclerAdapter<T, VH : RecyclerView.ViewHolder>(list: List<T>) : RecyclerView.Adapter<VH>() {
    val dataList: MutableList<T> = list.toMutableList()

    fun getItem(position: Int): T? = dataList.getOrNull(position)

    override fun getItemCount(): Int = dataList.size
}
