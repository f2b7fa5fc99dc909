/*
 * Defines the shared photo editing actions, each with a bit flag, an icon, and labels and text
 * colors for its normal and selected states. The flags are distinct single bits, so they can be
 * ORed into one mask, and getPPAction turns a single flag back into its action through a map that
 * is built lazily on first use.
 */
package com.xh.photoplus

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * 拍照动作 公有
 * 如果一个Action可以被多个绘制设置使用，请在此定义
 */
enum class PPAction(
    val flag: Int,
    @DrawableRes val icRes: Int,
    val norStr: String, @ColorInt val norTextColor: Int = PPConst.ACTION_NOR_TEXT_COLOR,
    val selStr: String, @ColorInt val selTextColor: Int = PPConst.ACTION_SEL_TEXT_COLOR) {
    /**
     * Passing ACTION_NOR_TEXT_COLOR as selTextColor keeps the text color unchanged when the action
     * is selected, while doodle, smart select and manual select keep the default selected color.
     */
    PP_ROTATE_ACTION(0x01, R.drawable.pp_ic_rotate, "旋转", selStr = "旋转", selTextColor = PPConst.ACTION_NOR_TEXT_COLOR),
    PP_CLIP_ACTION(0x02, R.drawable.pp_ic_clip, "裁剪", selStr = "裁剪", selTextColor = PPConst.ACTION_NOR_TEXT_COLOR),
    PP_DOODLE_ACTION(0x04, R.drawable.pp_selector_action_doodle, "涂鸦", selStr = "涂鸦"),
    PP_COVER_ACTION(0x200, R.drawable.pp_ic_doodle_nor, "遮盖", selStr = "遮盖", selTextColor = PPConst.ACTION_NOR_TEXT_COLOR),
    /**
     * Enhance and wipe-stroke switch to the restore label when selected, while the other actions
     * repeat their normal label.
     */
    PP_ENHANCE_ACTION(0x08, R.drawable.pp_selector_action_enhance, "增强", selStr = "还原", selTextColor = PPConst.ACTION_NOR_TEXT_COLOR),
    PP_WIPE_STROKE_ACTION(0x10, R.drawable.pp_selector_action_wipe_stroke, "消除笔迹", selStr = "还原笔迹", selTextColor = PPConst.ACTION_NOR_TEXT_COLOR),
    PP_RECOGNIZE_EDU_CUT_ACTION(0x20, R.drawable.pp_ic_recognize_edu_cut, "框题", selStr = "框题", selTextColor = PPConst.ACTION_NOR_TEXT_COLOR),
    PP_RECOGNIZE_AUTO_ACTION(0x40, R.drawable.pp_ic_recognize_auto_nor, "智能框选", selStr = "智能框选"),
    PP_RECOGNIZE_MANUAL_ACTION(0x80, R.drawable.pp_selector_action_recognize_manual, "框选", selStr = "框选"),
    PP_RECOGNIZE_CLEAR_ACTION(0x100, R.drawable.pp_ic_recognize_clear, "清空选区", selStr = "清空选区", selTextColor = PPConst.ACTION_NOR_TEXT_COLOR),
    PP_RESTORE_ACTION(0x400, R.drawable.pp_ic_restore, "还原", selStr = "还原", selTextColor = PPConst.ACTION_NOR_TEXT_COLOR);

    companion object {

        private val actionMaps by lazy { enumValues<PPAction>().associateBy { it.flag } }

        /**
         * Only an exact single flag is a key, so a combined mask such as 0x03, or 0, throws
         * IllegalArgumentException.
         */
        fun getPPAction(flag: Int): PPAction = actionMaps[flag] ?: throw IllegalArgumentException("无效的PPAction flag >>> $flag")
    }

}
