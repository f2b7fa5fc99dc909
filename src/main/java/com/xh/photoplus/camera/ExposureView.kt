/*
 * Shows an exposure seek bar and maps its 0–100 progress linearly onto an integer range set by
 * init, reporting changed values through CallBack. init must run first, because addMove ignores
 * input until it does. init also binds a light sensor that sets values from the light reading and
 * rate while autoLight is on. A manual move or detaching from the window turns autoLight off, and
 * nothing shown turns it back on. lastVal keeps onChange from firing twice for the same value.
 */
package com.xh.photoplus.camera

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import com.xh.photoplus.R
import com.xh.photoplus.helper.SensorLightHelper
import com.xh.xhcore.common.util.DensityUtil

/**
 * 光线调整
 *
 */
class ExposureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr) {
    private var isInit = false
    var mCallBack: CallBack? = null
    private val sensorLightHelper by lazy { SensorLightHelper(context) }
    private var autoLight = true
    private var max = 2
    private var min = -2
    private val margin = DensityUtil.dp2px(26f)
    private val seekBar by lazy { findViewById<SeekBar>(R.id.seekbar) }
    /**
     * Last value set or reported; setProgress compares against it so onChange fires only on a
     * change.
     */
    var lastVal = -100
    private val hideRun = Runnable {
        updateShow(false)
    }

    init {
        clipChildren = false
        orientation = LinearLayout.VERTICAL
        inflate(context, R.layout.pp_dialog_camera_exposure, this)
    }

    fun addMove(progress: Int) {
        if (!isInit) {
            return
        }
        closeSensor()
        updateShow(true)
        val cur = seekBar.progress
        // Clamped to the bar's 0–100 span; e.g. progress 97 moved by 5 gives 100.
        val newCur = (cur + progress).coerceAtMost(100).coerceAtLeast(0)
        if (newCur != cur) {
            setProgress(newCur)
        }
    }

    fun timerHide() {
        removeCallbacks(hideRun)
        // Removing first keeps a single pending hide, so each call restarts the 1.5 s delay.
        postDelayed(hideRun, 1500)
    }

    fun updateShow(show: Boolean) {
        val visible = if (show) View.VISIBLE else View.GONE
        if (this.visibility == visible) {
            return
        }
        this.visibility = visible
    }

    fun init(min: Int, max: Int, current: Int) {
        this.min = min
        this.max = max
        setCur(current)
        isInit = true
        sensorLightHelper.bindSensor(object : SensorLightHelper.SensorLightListener {
            override fun onSensorChanged(light: Float, rate: Float) {
                if (!autoLight) {
                    return
                }
                val step = 0.3f
                when {
                    light > 1000 -> {
                        val newRate: Float
                        newRate = if (rate == 0f) {
                            min * step
                        } else {
                            rate + min * step
                        }
                        // Example with min -2, max 2 and rate 0: newRate is -0.6, toInt truncates
                        // it to 0, so the value set is 2.
                        setCur((max + newRate.toInt()).coerceAtLeast(min))
                        return
                    }
                    light < 100 -> {
                        val newRate: Float
                        newRate = if (rate == 0f) {
                            max * step
                        } else {
                            rate + max * step
                        }
                        // With the same numbers, newRate is 0.6, which truncates to 0, so the
                        // value set is -2.
                        setCur((min + newRate.toInt()).coerceAtMost(max))
                        return
                    }
                    else -> {
                        setCur(0)
                    }
                }
            }
        })
    }

    /**
     * rate范围
     *
     */
    fun setCur(current: Int, callBack: Boolean = false) {
        kotlin.runCatching {
            // Value to percent; e.g. min -2, max 2, current 1 gives 3/4 × 100 = 75. runCatching
            // discards any exception from this block.
            val cur = ((current - min).toFloat() / (max - min) * 100).toInt()
            // Without a callback, lastVal takes the requested value directly and setProgress
            // reports nothing.
            if (!callBack) {
                lastVal = current
            }
            setProgress(cur, callBack)
        }
    }

    fun changeRotate(rotate: Float) {
        if (this.rotation == rotate) {
            return
        }
        this.rotation = rotate
        // Requires the parent to be a FrameLayout; the cast throws otherwise.
        val lp = layoutParams as FrameLayout.LayoutParams
        if (rotate == 0f) {
            lp.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            lp.setMargins(0, 0, margin, 0)
        } else if (rotate == 90f) {
            lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            lp.setMargins(0, 0, 0, -margin * 2)
        } else if (rotate == 180f) {
            lp.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            lp.setMargins(margin, 0, 0, 0)
        } else {
            lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            lp.setMargins(0, -margin * 2, 0, 0)
        }
        layoutParams = lp
    }

    fun setProgress(progress: Int, callBack: Boolean = true) {
        seekBar.progress = progress
        if (callBack) {
            // Percent back to a value, truncated toward zero; e.g. progress 60 with range -2..2
            // gives -2 + 2.4 = 0.4, which becomes 0.
            val valBy = getValBy(progress.toFloat() / 100)
            if (lastVal != valBy) {
                lastVal = valBy
                mCallBack?.onChange(valBy)
            }
        }
    }

    fun getValBy(fraction: Float): Int {
        return (min + fraction * (max - min)).toInt()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops sensor updates once the view leaves the window.
        closeSensor()
    }

    private fun closeSensor() {
        autoLight = false
        sensorLightHelper.release()
    }

    interface CallBack {
        fun onChange(value: Int)
    }
}
