/*
 * Feeds light-sensor readings through Robolectric's sensor shadow into ExposureView and
 * SensorLightHelper. The first test shows the slider following the ambient light until the user
 * moves it by hand. After that, readings no longer move it, and only the manual moves reach
 * onChange. The second test shows that a helper bound again after release() still receives events.
 */
package com.xh.photoplus.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.SeekBar
import com.xh.photoplus.R
import com.xh.photoplus.helper.SensorLightHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class ExposureViewTest {

    @Test
    fun lightSensorMovesSliderUntilUserMovesIt() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT).also { sensors.addSensor(it) }
        val view = ExposureView(app)
        val changes = mutableListOf<Int>()
        view.mCallBack = object : ExposureView.CallBack {
            override fun onChange(value: Int) { changes += value }
        }
        view.init(-2, 2, 0)
        val seekBar = view.findViewById<SeekBar>(R.id.seekbar)
        fun light(lux: Float) = sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(lux)).build())
        light(50f)
        // Over the -2..2 range, 50 lux puts the slider at 0, 2000 lux at 100 and 500 lux at 50;
        // none of these sensor moves adds to changes.
        assertEquals(0, seekBar.progress)
        light(2000f)
        assertEquals(100, seekBar.progress)
        light(500f)
        assertEquals(50, seekBar.progress)

        // Manual moves of 10 and 15 take the slider from 50 to 75, and 75% of the way across -2..2
        // is 1, the single value reported; the later 50 lux reading leaves the slider there.
        view.addMove(10)
        view.addMove(15)
        light(50f)
        assertEquals(listOf(1), changes)
        assertEquals(75, seekBar.progress)
    }

    @Test
    fun theLightHelperListensAgainWhenBoundAfterRelease() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT).also { sensors.addSensor(it) }
        val lux = mutableListOf<Float>()
        val listener = object : SensorLightHelper.SensorLightListener {
            override fun onSensorChanged(light: Float, rate: Float) { lux += light }
        }
        val helper = SensorLightHelper(app)
        helper.bindSensor(listener)
        // Binding, releasing and binding again must leave exactly one registration: the single
        // event yields one reading, 80.
        helper.release()
        helper.bindSensor(listener)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(80f)).build())
        assertEquals(listOf(80f), lux)
    }
}
