/*
 * Wraps the platform light sensor: bindSensor registers one internal listener with SensorManager
 * and forwards the first value of each reading to the given SensorLightListener; release
 * unregisters it. SensorLightWarpListener maps a reading into an integer range.
 */
package com.xh.photoplus.helper

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class SensorLightHelper(val context: Context) {
    private val sensorManager: SensorManager by lazy {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
    private var isInit: Boolean = false
    private val listener: SensorEventListener by lazy {
        object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Readings before mListener is set are dropped; binding again replaces the
                // callback.
                mListener?.onSensorChanged(event.values[0])
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }
        }
    }
    private var mListener: SensorLightListener? = null
    private fun init() {
        // This stops the listener from registering twice. release resets it, so a later bindSensor
        // registers again.
        if (isInit) return
        isInit = true
        val lightSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        sensorManager.registerListener(
            listener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    fun bindSensor(listener: SensorLightListener) {
        init()
        mListener = listener
    }

    fun release() {
        isInit = false
        // Exceptions while unregistering are swallowed; mListener is not cleared.
        runCatching {
            sensorManager.unregisterListener(listener)
        }
    }

    /**
     * 传感器变化的回调接口
     */
    interface SensorLightListener {
        /**
         * The helper calls only this form; by default it passes rate 0 to the two-argument form,
         * which does nothing unless overridden.
         */
        fun onSensorChanged(light: Float) = onSensorChanged(light, 0f)

        fun onSensorChanged(light: Float, rate: Float) {}
    }

    abstract class SensorLightWarpListener(val min: Int, val max: Int) :
        SensorLightListener {
        override fun onSensorChanged(light: Float) {
            onSensorWarpChanged(light,
                getValBy(
                    1 - light.coerceAtLeast(0f).coerceAtMost(500f) / 500f
                )
            )
        }

        fun getValBy(progress: Float): Int {
            // toInt truncates, so 74.9 becomes 74.
            return (min + progress * (max - min)).toInt()
        }

        abstract fun onSensorWarpChanged(light: Float, cur: Int)
    }

}
