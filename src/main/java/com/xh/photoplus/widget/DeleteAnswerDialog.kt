/*
 * Shows a confirmation dialog for deleting one answer, whose bean comes from the fragment
 * arguments. The prompt quotes the answer text between a fixed prefix and suffix, within at most
 * two lines. On confirm, the bean goes to mConfirmDeleteObserver and the dialog dismisses. If
 * layout shows the last line was ellipsized, the answer text is cut by binary search so the
 * closing suffix stays visible.
 */
package com.xh.photoplus.widget

import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatTextView
import com.xh.photoplus.R
import com.xh.photoplus.bean.PPRecognizeSelectBean4

class DeleteAnswerDialog : BaseDialogFragment() {
    private var mAnswerBean: PPRecognizeSelectBean4? = null
    
    private lateinit var mTextView: AppCompatTextView
    private lateinit var mBtnCancel: AppCompatTextView
    private lateinit var mBtnConfirm: AppCompatTextView
    
    /**
     * Set by the caller and called only from the confirm button; if it is null, confirm just
     * dismisses.
     */
    var mConfirmDeleteObserver : ((PPRecognizeSelectBean4) -> Unit)? = null


    override fun getRootViewLayout(): Int {
        return R.layout.layout_delete_answer_dialog
    }

    override fun getDialogWidth(): Int {
        return context?.resources?.getDimensionPixelSize(R.dimen.dp_480) ?: 0
    }

    override fun getDialogHeight(): Int {
        return context?.resources?.getDimensionPixelSize(R.dimen.dp_222) ?: 0
    }

    override fun initArguments() {
        mAnswerBean = arguments?.get(EDIT_ANSWER_BEAN) as PPRecognizeSelectBean4
    }

    override fun initView() {
        mTextView = mRootView.findViewById(R.id.text_title)
        mBtnCancel = mRootView.findViewById(R.id.btn_cancel)
        mBtnConfirm = mRootView.findViewById(R.id.btn_confirm)

        mBtnCancel.setOnClickListener {
            dismissAllowingStateLoss()
        }
        mBtnConfirm.setOnClickListener {
            // The observer runs before dismissal, and it relies on mAnswerBean having been set by
            // initArguments.
            mConfirmDeleteObserver?.invoke(mAnswerBean!!)
            dismissAllowingStateLoss()
        }

        // A missing bean or missing text gives an empty quoted name.
        val text = mAnswerBean?.text ?: ""
        
        setRemindText(text)
    }

    private fun setRemindText(text: String) {
        mTextView.maxLines = 2
        mTextView.ellipsize = TextUtils.TruncateAt.END

        val fixedTextPrefix = "确定要删除 “"
        val fixedTextSuffix = "” 吗？"

        mTextView.text = "$fixedTextPrefix$text$fixedTextSuffix"
        // Line widths exist only after layout, so the check runs once in a global layout listener.
        // The listener removes itself so that later layouts, including the one after truncation,
        // do not repeat it.
        mTextView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    mTextView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }

                val layout = mTextView.layout
                // An ellipsis on the last line means the full string did not fit in two lines and
                // the suffix was cut off.
                if (layout != null && layout.getEllipsisCount(layout.lineCount - 1) > 0) {
                    mTextView.post {
                        truncateText()
                    }
                } else {
                    mTextView.visibility = View.VISIBLE
                }
            }

            private fun truncateText() {
                val line1End = mTextView.layout.getLineRight(0)
                val fixedTextPrefixWidth = mTextView.paint.measureText(fixedTextPrefix)
                val fixedTextSuffixWidth = mTextView.paint.measureText(fixedTextSuffix)
                val ellipsisWidth = mTextView.paint.measureText("...")
                // The width budget for the answer text is twice the view width minus the prefix,
                // suffix and "..." widths. For example, a width of 400 with fixed parts of 150
                // gives 650.
                val availableWidthForText = (mTextView.width * 2) - (fixedTextPrefixWidth + fixedTextSuffixWidth + ellipsisWidth)

                // Binary search for the longest prefix of text that fits into the two lines
                var low = 0
                var high = text.length
                var truncatedText = ""
                while (low <= high) {
                    val mid = (low + high) / 2
                    // mid of 0 is never accepted, so truncatedText stays empty if even one
                    // character does not fit.
                    if (mid > 0 && mTextView.paint.measureText(text.substring(0, mid)) <= availableWidthForText) {
                        truncatedText = text.substring(0, mid)
                        low = mid + 1
                    } else {
                        high = mid - 1
                    }
                }

                var ellipsizedText = "..."
                // Two more characters are dropped as slack before "..." is added. A fit of two or
                // fewer characters becomes just "...".
                if (truncatedText.length > 2) {
                    ellipsizedText = truncatedText.substring(0, truncatedText.length - 2) + "..."
                }

                val result = "$fixedTextPrefix$ellipsizedText$fixedTextSuffix"

                mTextView.text = result
                mTextView.visibility = View.VISIBLE
            }
        })
    }


    companion object {
        private val TAG: String = DeleteAnswerDialog::class.java.simpleName
        const val EDIT_ANSWER_BEAN = "EditAnswerBean"
    }
}
