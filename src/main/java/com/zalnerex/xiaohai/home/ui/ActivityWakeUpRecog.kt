/*
 * Ties speech to the home screen's lifecycle: onResume starts wake-word listening, a wake-up
 * starts the recogniser, and the finished text goes to the subclass. Both engines are built in
 * initView, stopped in onPause with the recogniser first, and released in onDestroy before the
 * superclass runs.
 */
package com.zalnerex.xiaohai.home.ui

import android.os.Message
import com.baidu.aip.asrwakeup3.core.recog.IStatus
import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer
import com.baidu.aip.asrwakeup3.core.recog.listener.MessageStatusRecogListener
import com.baidu.aip.asrwakeup3.core.util.AuthUtil
import com.baidu.aip.asrwakeup3.core.wakeup.MyWakeup
import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener
import com.baidu.aip.asrwakeup3.uiasr.activity.ActivityCommon
import com.zalnerex.xiaohai.R

/**
 * 唤醒后识别的首页基类：可见时等待唤醒词，唤醒后开始识别，最终识别出的文字交给 onHandleAudioMsg
 */
abstract class ActivityWakeUpRecog : ActivityCommon(R.string.home_page_name, R.layout.activity_home) {

    private var myWakeup: MyWakeup? = null
    private var myRecognizer: MyRecognizer? = null

    override fun initView() {
        super.initView()
        // Both report to ActivityCommon's handler, which hands every message to handleMsg.
        myWakeup = MyWakeup(this, RecogWakeupListener(handler))
        myRecognizer = MyRecognizer(this, MessageStatusRecogListener(handler))
    }

    override fun handleMsg(msg: Message) {
        when (msg.what) {
            // Only the wake-up and finished statuses are acted on; every other engine message is
            // ignored here.
            IStatus.STATUS_WAKEUP_SUCCESS -> myRecognizer?.start(AuthUtil.getParam())
            // The finished message carries the recognised text in obj; a null obj is passed on as
            // null.
            IStatus.STATUS_FINISHED -> onHandleAudioMsg(msg.obj as String?)
        }
    }

    /**
     * 最终识别结果
     */
    abstract fun onHandleAudioMsg(msg: String?)

    override fun onResume() {
        super.onResume()
        myWakeup?.start(AuthUtil.getParam())
    }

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
