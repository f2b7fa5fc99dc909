/*
 * Defines the normal and selected text colors and three helpers that build action lists: the
 * default flags, the default PPActionData objects, and every PPAction flag in declaration order.
 */
package com.xh.photoplus

import com.xh.photoplus.bean.PPActionData

object PPConst {
    /**
     * The hex literal exceeds Int.MAX_VALUE, so it is a Long and is converted to the matching ARGB
     * Int.
     */
    const val ACTION_NOR_TEXT_COLOR: Int = 0xFFFFFFFF.toInt()
    const val ACTION_SEL_TEXT_COLOR: Int = 0xFF3684F7.toInt()
}

/**
 * 默认编辑动作
 */
fun defActions(): ArrayList<Int> = arrayListOf(
    PPAction.PP_ROTATE_ACTION.flag, PPAction.PP_CLIP_ACTION.flag, PPAction.PP_DOODLE_ACTION.flag,
    PPAction.PP_ENHANCE_ACTION.flag, PPAction.PP_WIPE_STROKE_ACTION.flag
)

/**
 * Each default flag is mapped back to its PPAction through getPPAction and wrapped in a new
 * PPActionData.
 */
fun defActionsData(): ArrayList<PPActionData> = ArrayList(defActions().map { PPActionData(PPAction.getPPAction(it)) })

fun allActions(): ArrayList<Int> = ArrayList(PPAction.values().map { it.flag })
