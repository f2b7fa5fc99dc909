/*
 * Drives PPMultiPicAdapter2 through a real RecyclerView in an activity, clicking each row's
 * buttons and checking the data list, the edit callback and the no-data callback.
 */
package com.xh.photoplus.adapter

import android.net.Uri
import android.os.Looper
import android.view.View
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
class PPMultiPicAdapter2Test {

    @Test
    fun deleteMoveAndEditCallBack() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val a = Uri.parse("file:///a.jpg")
        val b = Uri.parse("file:///b.jpg")
        val edits = mutableListOf<Pair<Uri, Int>>()
        var noData = 0
        val adapter = PPMultiPicAdapter2(listOf(a, b), true, { uri, pos -> edits += uri to pos }, { noData++ })
        val rv = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(FrameLayout(activity).apply { addView(rv, 600, 2000) })
        // Idling the main looper first lets the RecyclerView lay out after the last data change,
        // so the holder for the row exists.
        fun click(row: Int, id: Int) {
            shadowOf(Looper.getMainLooper()).idle()
            rv.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(id).performClick()
        }

        // Swapping from row 0 exchanges it with the row below: [a, b] becomes [b, a]. Editing row
        // 1 then reports a with position 1.
        click(0, R.id.bottomSwap)
        assertEquals(listOf(b, a), adapter.dataList)
        click(1, R.id.editImg)
        assertEquals(listOf(a to 1), edits)
        // Deleting one of two items leaves [a] without calling the no-data callback; deleting the
        // last item calls it exactly once.
        click(0, R.id.deleteImg)
        assertEquals(listOf(a), adapter.dataList)
        assertEquals(0, noData)
        click(0, R.id.deleteImg)
        assertEquals(1, noData)
    }
}
