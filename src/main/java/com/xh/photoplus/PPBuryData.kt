/*
 * Adds up counts per action name and holds one submit flag. buryAction writes them as a single log
 * line and then clears both.
 */
package com.xh.photoplus

import com.xh.photoplus.log.PPLog

/**
 * 用户行为记录：各动作次数与是否提交，[buryAction] 时写入日志
 */
class PPBuryData(val sceneDes: String) {
    /**
     * A LinkedHashMap keeps the order in which actions were first recorded, so the log lists them
     * in that order.
     */
    private val counts = LinkedHashMap<String, Int>()
    private var submitted: Boolean? = null

    private fun add(name: String, count: Int) {
        // Counts add up per name. For example, rotate(1) twice and then clip(2) logs {rotate=2,
        // clip=2}.
        counts[name] = (counts[name] ?: 0) + count
    }

    fun addActionSubmit(submit: Boolean) {
        submitted = submit
    }

    fun addActionEduCut(count: Int) = add("eduCut", count)

    fun addActionSideAndCut(count: Int) = add("sideAndCut", count)

    fun addActionClear(count: Int) = add("clear", count)

    fun addActionRotate(count: Int) = add("rotate", count)

    fun addActionClip(count: Int) = add("clip", count)

    fun addActionDoodle(count: Int) = add("doodle", count)

    fun buryAction() {
        // If addActionSubmit was never called since the last log, submit prints as null.
        PPLog.i("[PP]::bury", "$sceneDes submit=$submitted actions=$counts")
        // Clearing after each log means every record covers only what happened since the previous
        // one.
        counts.clear()
        submitted = null
    }
}
