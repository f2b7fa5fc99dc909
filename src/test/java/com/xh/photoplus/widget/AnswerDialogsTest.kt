/*
 * Shows DeleteAnswerDialog and EditSelectAreaInfoDialog on a bare activity with a
 * PPRecognizeSelectBean4 passed under "EditAnswerBean". It checks what each confirm button hands
 * back through its observer. The delete dialog quotes the box's text in its title and returns the
 * very same bean. The edit dialog takes the numbers already in use and a maximum, disables numbers
 * used by other boxes, and returns a copy with the new number and trimmed text, leaving the passed
 * bean unchanged.
 */
package com.xh.photoplus.widget

import android.graphics.RectF
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.xh.photoplus.R
import com.xh.photoplus.bean.PPRecognizeSelectBean4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnswerDialogsTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Number 2 with its text, as a box already on screen would carry.
     */
    private val bean = PPRecognizeSelectBean4(onlyId = "a", imgPoints = RectF(0f, 0f, 10f, 10f), number = 2, text = "第二题")

    private fun show(dialog: BaseDialogFragment, tag: String, args: Bundle) {
        args.putParcelable("EditAnswerBean", bean)
        // The main looper is idled afterwards so the dialog's view exists before tests look up its
        // children.
        dialog.removeAndShowDialog(activity.supportFragmentManager, tag, args)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun deleteConfirmHandsBackBean() {
        val dialog = DeleteAnswerDialog()
        var got: PPRecognizeSelectBean4? = null
        dialog.mConfirmDeleteObserver = { got = it }
        show(dialog, "DeleteAnswerDialog", Bundle())
        assertEquals("确定要删除 “第二题” 吗？", dialog.mRootView.findViewById<TextView>(R.id.text_title).text.toString())
        dialog.mRootView.findViewById<View>(R.id.btn_confirm).performClick()
        // The observer receives the same instance that was passed in.
        assertTrue(got === bean)
    }

    @Test
    fun editDisablesNumbersOfOtherBoxesAndHandsBackCopy() {
        val dialog = EditSelectAreaInfoDialog()
        var got: PPRecognizeSelectBean4? = null
        dialog.mConfirmEditObserver = { got = it }
        show(dialog, "EditSelectAreaInfoDialog", Bundle().apply {
            // Numbers 1, 2 and 3 are in use and the list shows 1..4.
            putIntegerArrayList("EditAnswerIndexList", arrayListOf(1, 2, 3))
            putInt("maxNumCount", 4)
        })
        val rv = dialog.mRootView.findViewById<RecyclerView>(R.id.recycler_view)
        val items = (0 until 4).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        // Positions 0..3 are numbers 1..4. Numbers 1 and 3 belong to other boxes and are disabled;
        // 2 is this box's own and stays enabled; 4 is free.
        assertEquals(listOf(false, true, false, true), items.map { it.isEnabled })
        assertTrue(items[1].isSelected)
        items[3].performClick()
        // Surrounding spaces are trimmed from the returned text.
        dialog.mRootView.findViewById<EditText>(R.id.et_text).setText("  新题目 ")
        dialog.mRootView.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals(4, got!!.number)
        assertEquals("新题目", got!!.text)
        // The passed bean keeps number 2, so the edit result is a separate copy.
        assertEquals(2, bean.number)
    }
}
