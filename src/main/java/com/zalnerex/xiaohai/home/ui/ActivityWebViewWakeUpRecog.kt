/*
 * The same wake-then-recognise cycle as ActivityWakeUpRecog, for web pages. A main-looper Handler
 * owned here receives both engines' messages, starts recognition on a wake-up, and then forwards
 * every message, wake-up included, to the subclass.
 */
package com.zalnerex.xiaohai.home.ui

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.baidu.aip.asrwakeup3.core.recog.IStatus
import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer
import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener
import com.baidu.aip.asrwakeup3.core.util.AuthUtil
import com.baidu.aip.asrwakeup3.core.wakeup.MyWakeup
import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener

/**
 * 唤醒后识别的网页基类：可见时等待唤醒词，唤醒后开始识别；引擎的每条消息（2 空闲、3 就绪、
 * 6 最终文字）都交给 onHandleAudioMsg
 */
abstract class ActivityWebViewWakeUpRecog : WebViewActivity() {

    private var myWakeup: MyWakeup? = null
    private var myRecognizer: MyRecognizer? = null

    /**
     * This handler runs on the main thread, so onHandleAudioMsg may touch views. Returning true
     * marks each message as consumed.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == IStatus.STATUS_WAKEUP_SUCCESS) {
            myRecognizer?.start(AuthUtil.getParam())
        }
        onHandleAudioMsg(msg)
        true
    }

    override fun initView() {
        super.initView()
        myWakeup = MyWakeup(this, RecogWakeupListener(handler))
        myRecognizer = MyRecognizer(this, MessageStatusRecogListener(handler))
    }

    abstract fun onHandleAudioMsg(msg: Message?)

    override fun onResume() {
        super.onResume()
        myWakeup?.start(AuthUtil.getParam())
    }

    /**
     * Both engines stop when the page leaves the foreground. The next onResume restarts only
     * wake-up, so recognition waits for a new wake word.
     */
    override fun onPause() {
        myRecognizer?.stop()
        myWakeup?.stop()
        super.onPause()
    }

    override fun onDestroy() {
        myRecognizer?.release()
        myWakeup?.release()
        super.onDestroy()
    }
}
