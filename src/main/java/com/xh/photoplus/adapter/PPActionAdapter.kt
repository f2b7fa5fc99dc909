/*
 * Binds each PPActionData to a TextView showing its icon and text. Selection lives in the selected
 * set, keyed by PPAction. A data observer updates that set from the Boolean payloads of
 * notifyItemChanged, so notifyItemSelected both records the state and triggers a partial bind. A
 * full bind reads the set. A partial bind with a Boolean applies only that state.
 */
package com.xh.photoplus.adapter

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xh.photoplus.PPAction
import com.xh.photoplus.R
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.ext.onClick

/**
 * 图片操作栏：每项显示动作图标与文字，选中时用选中文字与颜色。
 * notifyItemChanged(position, Boolean) 的 payload 即该项的选中状态。
 */
class PPActionAdapter(
    private val actions: List<PPActionData>,
    private val onClick: (position: Int, actionData: PPActionData, tv: TextView) -> Unit
) : RecyclerView.Adapter<PPActionAdapter.ActionHolder>() {

    /**
     * Because the key is PPAction, two rows with the same action share one selected state.
     */
    private val selected = HashSet<PPAction>()

    init {
        // 选中状态随 payload 记下，未绑定的项也能查询
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                // Changes with no payload, or with a non-Boolean payload, leave the set unchanged.
                val state = payload as? Boolean ?: return
                for (i in positionStart until positionStart + itemCount) {
                    if (state) selected.add(actions[i].action) else selected.remove(actions[i].action)
                }
            }
        })
    }

    class ActionHolder(val tv: TextView) : RecyclerView.ViewHolder(tv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ActionHolder(LayoutInflater.from(parent.context).inflate(R.layout.pp_item_action, parent, false) as TextView)

    override fun getItemCount() = actions.size

    override fun onBindViewHolder(holder: ActionHolder, position: Int) {
        val data = actions[position]
        val action = data.action
        holder.tv.setCompoundDrawablesWithIntrinsicBounds(0, action.icRes, 0, 0)
        // The state_selected entry comes first and the empty state is the fallback, so toggling
        // isSelected switches between selTextColor and norTextColor with no further calls.
        holder.tv.setTextColor(
            ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()), intArrayOf(action.selTextColor, action.norTextColor))
        )
        applySelected(holder.tv, action, action in selected)
        // adapterPosition is read at click time, so it reflects the row's current place and can be
        // NO_POSITION if the row was just removed.
        holder.tv.onClick { onClick(holder.adapterPosition, data, holder.tv) }
    }

    override fun onBindViewHolder(holder: ActionHolder, position: Int, payloads: MutableList<Any>) {
        // When several payloads are merged, the last Boolean wins; for example, [true, false]
        // applies false. A non-Boolean payload, or none at all, falls back to a full bind.
        val state = payloads.lastOrNull() as? Boolean
        if (state == null) onBindViewHolder(holder, position) else applySelected(holder.tv, actions[position].action, state)
    }

    private fun applySelected(tv: TextView, action: PPAction, isSelected: Boolean) {
        tv.isSelected = isSelected
        tv.text = if (isSelected) action.selStr else action.norStr
    }

    fun notifyItemSelected(action: PPAction, selected: Boolean) {
        val position = actions.indexOfFirst { it.action == action }
        // Only the first row with this action is notified, and an action that is not in the list
        // is ignored.
        if (position >= 0) notifyItemChanged(position, selected)
    }

    fun resetAllActionState() {
        selected.clear()
        // After the set is cleared, the full rebind shows every row in its normal text and color.
        notifyDataSetChanged()
    }

    fun isTargetActionSelected(action: PPAction): Boolean = action in selected

    fun getPPActionData(action: PPAction): PPActionData? = actions.find { it.action == action }
}
