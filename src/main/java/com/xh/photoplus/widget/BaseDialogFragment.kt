/*
 * Base dialog that inflates its layout from subclass hooks in a fixed order and sizes its window
 * when started. It can also replace an existing dialog under the same tag before showing itself.
 */
package com.xh.photoplus.widget

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * 对话框基类：先读参数 [initArguments]，再由布局 [getRootViewLayout] 建 [mRootView] 并 [initView]；
 * 窗口大小取 [getDialogWidth] x [getDialogHeight]。
 */
abstract class BaseDialogFragment : DialogFragment() {

    lateinit var mRootView: View

    abstract fun getRootViewLayout(): Int

    abstract fun getDialogWidth(): Int

    abstract fun getDialogHeight(): Int

    abstract fun initArguments()

    abstract fun initView()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Arguments are read before inflating so initView can rely on them.
        initArguments()
        // attachToRoot is false because the dialog attaches the returned view itself.
        mRootView = inflater.inflate(getRootViewLayout(), container, false)
        initView()
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so sizing happens here; the hooks may return pixels or
        // MATCH_PARENT and WRAP_CONTENT.
        dialog?.window?.setLayout(getDialogWidth(), getDialogHeight())
    }

    fun closeKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Uses mRootView, so calling this before onCreateView throws.
        imm?.hideSoftInputFromWindow(mRootView.windowToken, 0)
    }

    /**
     * 先移除同 tag 的对话框，再带参数显示
     */
    fun removeAndShowDialog(manager: FragmentManager, tag: String, args: Bundle?) {
        // The removal commits immediately, so the old dialog is gone before show adds this one
        // under the same tag.
        manager.findFragmentByTag(tag)?.let { manager.beginTransaction().remove(it).commitNowAllowingStateLoss() }
        // Arguments must be set before the fragment is added, because setArguments throws once its
        // state has been saved.
        arguments = args
        show(manager, tag)
    }
}
