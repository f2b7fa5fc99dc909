/*
 * Tests the recognize-cut view models directly. A photo is loaded with setLocalBmp, the test waits
 * for currentBmp, a cut is requested and the test waits for bmpResults, whose files are then
 * decoded. The tests cover clipping a box past the photo edge, whole-photo crops leaving the photo
 * usable in models 4, 5 and 6, an enhanced image kept after its mode was switched off midway, and
 * a failed server image load ending the progress.
 */
package com.xh.photoplus.viewmodel

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.bean.RecognizeCutBean
import com.xh.photoplus.ui.CutTestKit
import com.zalnerex.xiaohai.TestPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PPRecognizeCutViewModel6Test {

    @Test
    fun generateResults2CropsTheBoxToThePartInsideThePhoto() {
        PhotoPlus.init(RuntimeEnvironment.getApplication())
        val vm = PPRecognizeCutViewModel6()
        // A 300×200 photo whose mark fills its bottom-right corner, x 260..300, y 160..200.
        vm.setLocalBmp(CutTestKit.save(CutTestKit.photo(300, 200, Rect(260, 160, 300, 200))))
        TestPlatform.waitFor { vm.currentBmp.value != null }
        // Box (250, 150, 350, 260) is cut to (250, 150, 300, 200), which is 50 × 50.
        vm.generateResults2(listOf(RecognizeCutBean(1, "", listOf(250, 150, 350, 260))))
        TestPlatform.waitFor { vm.bmpResults.value != null }
        val crop = BitmapFactory.decodeFile(vm.bmpResults.value!!.single())
        assertEquals(50 to 50, crop.width to crop.height)
        // Crop (5, 5) is photo (255, 155), outside the mark. Crop (30, 30) is photo (280, 180),
        // inside it.
        assertTrue(Color.red(crop.getPixel(5, 5)) > 200 && Color.red(crop.getPixel(30, 30)) < 50)
    }

    @Test
    fun aCropOfTheWholePhotoLeavesThePhotoInUse() {
        PhotoPlus.init(RuntimeEnvironment.getApplication())
        val path = CutTestKit.save(CutTestKit.photo(300, 200, Rect(0, 0, 30, 20)))
        // A single selected box covering the whole photo, the case where a crop could be the photo
        // itself.
        val whole = listOf(RectF(0f, 0f, 300f, 200f) to true)
        val vm4 = PPRecognizeCutViewModel4().apply { setLocalBmp(path) }
        val vm5 = PPRecognizeCutViewModel5().apply { setLocalBmp(path) }
        val vm6 = PPRecognizeCutViewModel6().apply { setLocalBmp(path) }
        TestPlatform.waitFor { listOf(vm4.currentBmp, vm5.currentBmp, vm6.currentBmp).all { it.value != null } }
        vm4.generateResults(whole)
        vm5.generateResults(whole)
        vm6.generateResults(whole)
        TestPlatform.waitFor { listOf(vm4.bmpResults, vm5.bmpResults, vm6.bmpResults).all { it.value != null } }
        // Each model's current photo must survive its whole-photo crop.
        listOf(vm4.currentBmp, vm5.currentBmp, vm6.currentBmp).forEach { assertFalse(it.value!!.isRecycled) }
        // One crop file from each of the three models.
        assertEquals(3, (vm4.bmpResults.value!! + vm5.bmpResults.value!! + vm6.bmpResults.value!!).size)
    }

    @Test
    fun anImageProcessedForAModeLeftMeanwhileIsKeptForThatMode() {
        PhotoPlus.init(RuntimeEnvironment.getApplication())
        val vm = PPRecognizeCutViewModel6()
        vm.setLocalBmp(CutTestKit.save(CutTestKit.photo(300, 200, Rect(20, 20, 60, 40))))
        TestPlatform.waitFor { vm.currentBmp.value != null }
        val raw = vm.currentBmp.value
        // ENHANCE is switched on and straight back off, so its processing finishes after the mode
        // has been left.
        vm.enable(PPRecognizeCutViewModel6.ENHANCE)
        vm.disable(PPRecognizeCutViewModel6.ENHANCE)
        TestPlatform.waitFor { vm.showHandleProgress.value == 120 }
        CutTestKit.idle()
        // The late result must not replace the shown photo while the mode is off.
        assertSame(raw, vm.currentBmp.value)
        vm.enable(PPRecognizeCutViewModel6.ENHANCE)
        // Read with no wait: re-enabling reuses the image kept from the earlier run.
        val enhanced = vm.currentBmp.value
        assertNotSame(raw, enhanced)
        // getCurrentBmpPath is called before getCurrentBmp_2, which must still return the enhanced
        // bitmap.
        vm.getCurrentBmpPath()
        assertSame(enhanced, vm.getCurrentBmp_2())
    }

    @Test
    fun aServerImageThatFailsToLoadEndsTheProgress() {
        val vm = PPRecognizeCutViewModel6()
        // A progress is shown first so that its clearing can be seen.
        vm.showProgress("处理中")
        CutTestKit.idle()
        // Port 1 on loopback fails to load; the progress is cleared and no bitmap is set.
        vm.setOnlineBmp("http://127.0.0.1:1/rect.jpg", null)
        TestPlatform.waitFor { vm._progress.value == null }
        assertNull(vm.currentBmp.value)
    }
}
