package com.xh.photoplus.widget

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.bean.AnswerBean
import com.xh.photoplus.ui.CutTestKit.asShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
class IMGView56Test {

    private val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)

    private fun <V : View> attach(view: (Activity) -> V): V {
        PhotoPlus.init(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return view(activity).also {
            activity.setContentView(it, ViewGroup.LayoutParams(400, 400))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun view5ReadsItsBoxBackInBitmapPixels() {
        val view = attach { IMGView5(it).apply { imageBitmap = bitmap } }
        view.reset2ClipManual()
        view.setRecognizeList(RectF(20f, 10f, 120f, 60f))
        view.draw(Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)))
        assertEquals(listOf(20, 10, 120, 60), view.getRecognizeResultList2().single().bbox)
    }

    @Test
    fun view6DrawsInItsWindowAndSkipsBoxesWithoutFourValues() {
        bitmap.eraseColor(Color.RED)
        val view = attach { IMGView6(it).apply { setImageBitmap(bitmap) } }
        assertTrue(view.asShown().any { it == Color.RED })
        view.reset2ClipManual()
        view.setRecognizeList2(2, listOf(AnswerBean(listOf(1, 2, 3), 1, "A")))
        assertTrue(view.getRecognizeResultList2().isEmpty())
    }
}
