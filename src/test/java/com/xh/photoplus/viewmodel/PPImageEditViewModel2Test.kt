/*
 * Checks PPImageEditViewModel2.generateResults on a 200×100 photo, red on the left half and blue
 * on the right, with five boxes each paired with a selected flag. The crops are read from the
 * first value of bmpResults. Only selected boxes that overlap the photo produce a file, each cut
 * to the part inside the photo, in input order. The source bitmap must stay unrecycled after a
 * crop covering the whole photo.
 */
package com.xh.photoplus.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PhotoPlus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PPImageEditViewModel2Test {

    @Test
    fun cutsOnlySelectedBoxesInsideThePhotoAndKeepsThePhotoUsable() {
        PhotoPlus.init(RuntimeEnvironment.getApplication())
        // Turns off uploading for model training, so the cut step runs without a server.
        PhotoPlus.config = PPConfig(emptyList(), isUploadRecognizeAIModelTraining = false)
        val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply { drawColor(Color.RED); clipRect(100, 0, 200, 100); drawColor(Color.BLUE) }
        }.copy(Bitmap.Config.ARGB_8888, false)
        val vm = PPImageEditViewModel2()
        vm.generateResults(photo, listOf(
            RectF(-20f, -10f, 60f, 50f) to true, // past the corner: the part inside
            RectF(0f, 0f, 10f, 10f) to false,    // not selected
            RectF(300f, 300f, 400f, 400f) to true, // wholly outside
            RectF(0f, 0f, 200f, 100f) to true,   // the whole photo
            RectF(150f, 20f, 190f, 80f) to true,
        ))
        val cuts = runBlocking { vm.bmpRecognizeResults.first() }.map { BitmapFactory.decodeFile(it) }
        // Three crops: (−20, −10, 60, 50) clamped to 60 × 50, the whole 200 × 100 photo, and the
        // 40 × 60 box. The unselected box and the box wholly outside give none.
        assertEquals(listOf(60 to 50, 200 to 100, 40 to 60), cuts.map { it.width to it.height })
        assertTrue(!photo.isRecycled)
        // cuts[2] is the box at x 150..190, so its pixel (20, 30) is photo (170, 50), in the blue
        // right half.
        assertTrue(Color.blue(cuts[2].getPixel(20, 30)) > 180)
    }
}
