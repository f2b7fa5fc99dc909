/*
 * Every page of the component registers itself in a static list during onCreate and leaves it in
 * onDestroy, which lets finishTargetActivity close all live pages of one class. onCreate sets the
 * layout and then calls initView. One progress dialog per page is created lazily and reused.
 */
package com.xh.photoplus.base

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.util.PPToastUtils

/**
 * 组件页面基类：onCreate 设置布局后调用 [initView]；配置取自 [PhotoPlus.ppConfig]
 */
abstract class PPAbsBaseActivity : AppCompatActivity() {

    companion object {
        /**
         * The list holds only pages between onCreate and onDestroy.
         */
        private val liveActivities = mutableListOf<PPAbsBaseActivity>()

        /**
         * 关闭该类的所有页面
         */
        fun finishTargetActivity(cls: Class<out Activity>) {
            // The class must match exactly, so subclasses are not closed. filter makes a copy, so
            // finish can be called while the loop runs.
            liveActivities.filter { it.javaClass == cls }.forEach { it.finish() }
        }
    }

    private var progressDialog: ProgressDialog? = null

    val ppConfig: PPConfig
        /**
         * JvmName keeps this generated getter from clashing with the explicit getPpConfig below.
         * The getter throws once PhotoPlus.releaseConfig has run.
         */
        @JvmName("ppConfigValue") get() = PhotoPlus.ppConfig() ?: throw IllegalStateException("PhotoPlus 配置已释放！")

    fun getPpConfig(): PPConfig = ppConfig

    @LayoutRes
    abstract fun getLayoutResId(): Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        liveActivities.add(this)
        setContentView(getLayoutResId())
        // initView runs after the layout is set, so views can be looked up in it.
        initView()
    }

    override fun onDestroy() {
        // The progress dialog is dismissed while the window still exists, before the framework
        // tears the page down.
        hideProgress()
        liveActivities.remove(this)
        super.onDestroy()
    }

    fun showToast(msg: String?) {
        PPToastUtils.showShort(msg)
    }

    fun showProgress(msg: String?) {
        // The first call creates a non-cancelable dialog, and later calls only change its message.
        val dialog = progressDialog ?: ProgressDialog(this).apply { setCancelable(false) }
        progressDialog = dialog
        dialog.setMessage(msg)
        if (!dialog.isShowing) dialog.show()
    }

    fun hideProgress() {
        // The dialog is kept after dismiss, so the next showProgress shows the same one again.
        progressDialog?.dismiss()
    }

    /**
     * 不为 null 时显示加载框，为 null 时关闭
     */
    fun progress(msg: String?) {
        if (msg == null) hideProgress() else showProgress(msg)
    }
}
