package com.xh.photoplus.viewmodel

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.bean.RecognizeCutBean
import com.xh.photoplus.ui.CutTestKit
import com.zalnerex.xiaohai.TestPlatform
import org.junit.Assert.assertEquals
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
        vm.setLocalBmp(CutTestKit.save(CutTestKit.photo(300, 200, Rect(260, 160, 300, 200))))
        TestPlatform.waitFor { vm.currentBmp.value != null }
        vm.generateResults2(listOf(RecognizeCutBean(1, "", listOf(250, 150, 350, 260))))
        TestPlatform.waitFor { vm.bmpResults.value != null }
        val crop = BitmapFactory.decodeFile(vm.bmpResults.value!!.single())
        assertEquals(50 to 50, crop.width to crop.height)
        assertTrue(Color.red(crop.getPixel(5, 5)) > 200 && Color.red(crop.getPixel(30, 30)) < 50)
    }
}
