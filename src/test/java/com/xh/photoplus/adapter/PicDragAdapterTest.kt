/*
 * Checks PicDragAdapter's reordering through its touch-helper callback and its delete button, with
 * the adapter in a laid-out RecyclerView. The callback reports moves to its own IOnItemMove, while
 * the delete button reports to the IPicDragCallback given to the adapter.
 */
package com.xh.photoplus.adapter

import android.os.Looper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xh.photoplus.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PicDragAdapterTest {

    @Test
    fun dragSwapsAndDeleteRemoves() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var changes = 0
        val adapter = PicDragAdapter(object : PicDragAdapter.IPicDragCallback {
            override fun onChange() { changes++ }
        })
        val rv = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(FrameLayout(activity).apply { addView(rv, 400, 1000) })
        adapter.setList(listOf("a", "b", "c"))
        shadowOf(Looper.getMainLooper()).idle()

        val moves = mutableListOf<String>()
        // The callback is called directly, not through an ItemTouchHelper; it finds the adapter
        // through the RecyclerView passed to onMove.
        val callback = PicDragAdapter.MyItemTouchHelperCallback(object : PicDragAdapter.IOnItemMove {
            override fun onItemMove(fromId: String, toId: String) { moves += "$fromId>$toId" }
        })
        // Moving position 0 onto 1 turns [a, b, c] into [b, a, c] and reports the move once, as
        // "b>a".
        callback.onMove(rv, rv.findViewHolderForAdapterPosition(0)!!, rv.findViewHolderForAdapterPosition(1)!!)
        assertEquals(listOf("b", "a", "c"), adapter.data)
        assertEquals(listOf("b>a"), moves)

        shadowOf(Looper.getMainLooper()).idle()
        // Deleting the item at position 2 (c) leaves [b, a], and onChange has been called once in
        // all.
        rv.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<android.view.View>(R.id.iv_delete).performClick()
        assertEquals(listOf("b", "a"), adapter.data)
        assertEquals(1, changes)
    }
}
