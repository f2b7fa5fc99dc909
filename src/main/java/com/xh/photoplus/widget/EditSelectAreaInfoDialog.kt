/*
 * Shows a fixed-size dialog for editing one recognized area. The user can change the area's
 * trimmed text and pick a number from a grid that runs from 1 to maxNumCount. initArguments must
 * run before initView: it loads the bean, a copy that takes all edits, the list of numbers already
 * in use, and the grid size. Confirm writes the text into the copy and passes the copy to
 * mConfirmEditObserver. Cancel closes without calling it, so the original bean is never changed.
 */
package com.xh.photoplus.widget

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.photoplus.R
import com.xh.photoplus.bean.PPRecognizeSelectBean4

class EditSelectAreaInfoDialog : BaseDialogFragment() {

    companion object {
        const val EDIT_ANSWER_BEAN = "EditAnswerBean"
        const val EDIT_ANSWER_INDEX_LIST = "EditAnswerIndexList"
        const val MAX_NUM_COUNT = "maxNumCount"

        private const val TAG = "EditSelectAreaInfoDialog"
    }

    private lateinit var mEditText: AppCompatEditText
    private lateinit var mBtnClear: AppCompatImageView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mBtnCancel: AppCompatTextView
    private lateinit var mBtnConfirm: AppCompatTextView

    /**
     * The original is read only for its number, which keeps that number selectable in the grid.
     */
    private var mOldPPRecognizeSelectBean4: PPRecognizeSelectBean4? = null
    private var mNewPPRecognizeSelectBean4: PPRecognizeSelectBean4? = null

    private var maxNumCount: Int = 0
    /**
     * Numbers already assigned to areas; these render disabled unless they equal the original's
     * number.
     */
    private var mNumList: List<Int>? = null

    var mConfirmEditObserver: ((PPRecognizeSelectBean4) -> Unit)? = null

    override fun getRootViewLayout(): Int {
        return R.layout.layout_edit_select_area
    }

    override fun getDialogWidth(): Int {
        return context?.resources?.getDimensionPixelSize(R.dimen.dp_480) ?: 0
    }

    override fun getDialogHeight(): Int {
        return context?.resources?.getDimensionPixelSize(R.dimen.dp_508) ?: 0
    }

    override fun initArguments() {
        // The cast is non-null, so the arguments must carry EDIT_ANSWER_BEAN.
        mOldPPRecognizeSelectBean4 = arguments?.get(EDIT_ANSWER_BEAN) as PPRecognizeSelectBean4
        // Edits go to a copy so the original stays untouched until confirmed
        mNewPPRecognizeSelectBean4 = mOldPPRecognizeSelectBean4?.copy()
        mNumList = arguments?.getIntegerArrayList(EDIT_ANSWER_INDEX_LIST)
        // A missing key yields 0, which gives the empty range 1..0 and an empty grid.
        maxNumCount = arguments?.getInt(MAX_NUM_COUNT) ?: 0
    }

    override fun initView() {
        mEditText = mRootView.findViewById(R.id.et_text)
        mBtnClear = mRootView.findViewById(R.id.btn_clear)
        mRecyclerView = mRootView.findViewById(R.id.recycler_view)
        mBtnCancel = mRootView.findViewById(R.id.btn_cancel)
        mBtnConfirm = mRootView.findViewById(R.id.btn_confirm)

        mBtnClear.setOnClickListener {
            mEditText.setText("")
        }
        mBtnCancel.setOnClickListener {
            closeKeyboard()
            dismissAllowingStateLoss()
        }
        mBtnConfirm.setOnClickListener {
            mNewPPRecognizeSelectBean4?.text = mEditText.text.toString().trim()
            // The observer receives the copy, never the original; the `!!` assumes initArguments
            // produced a copy.
            mConfirmEditObserver?.invoke(mNewPPRecognizeSelectBean4!!)
            closeKeyboard()
            dismissAllowingStateLoss()
        }

        mEditText.setText(mNewPPRecognizeSelectBean4?.text ?: "")

        // Eight columns, so for example a maxNumCount of 20 lays out as rows of 8, 8 and 4.
        mRecyclerView.layoutManager = GridLayoutManager(context, 8)
        val adapter = AnswerAdapter((1..maxNumCount).toMutableList())
        mRecyclerView.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            mNewPPRecognizeSelectBean4?.number = position + 1
            // A full rebind is needed so the previously selected cell also redraws as unselected.
            adapter.notifyDataSetChanged()
        }
    }

    inner class AnswerAdapter(data: MutableList<Int>): BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_layout_answer, data) {
        override fun convert(holder: BaseViewHolder, item: Int) {
            val indexView = holder.getView<AppCompatTextView>(R.id.tv_answer_index)
            indexView.text = "$item"
            indexView.isSelected = mNewPPRecognizeSelectBean4?.number == item
            // Numbers already taken by other areas are disabled, except this area's own original number
            indexView.isEnabled = if (mNumList?.contains(item) == true) {
                // For example, with mNumList [2, 5] and an original number of 5, cell 5 stays
                // enabled and cell 2 is disabled.
                mOldPPRecognizeSelectBean4?.number == item
            } else {
                true
            }
        }
    }
}
