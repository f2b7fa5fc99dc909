/*
 * Shows a four-column grid of home entries and sends both taps and recognized voice text either to
 * a web page or to an external Q&A app. Web targets come from mUrlList, which init fills once per
 * instance from the stored user's environment. They open through ShareActivity, with the URL
 * passed as the webViewUrl extra. Voice text arrives through onHandleAudioMsg from the
 * ActivityWakeUpRecog parent. The Q&A path checks that the package is installed and may pass a
 * subject id found by getSubjectId. The back key needs two presses within two seconds to finish.
 */
package com.zalnerex.xiaohai.home.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.common.base.BusinessApp
import com.xh.common.util.ToastUtils
import com.xh.xhcore.common.util.XHActivityUtil
import com.zalnerex.provider.core.db.CPVDUserData
import com.zalnerex.xiaohai.R

class HomeActivity : ActivityWakeUpRecog() {

    private lateinit var mRecyclerView: RecyclerView

    companion object {
        private val TAG = HomeActivity::class.java.simpleName
        private const val XIAO_YIN_PACKAGE_NAME = "com.xh.arespunc"
        /**
         * Order matters here. mapOf keeps insertion order, and getSubjectId returns the first key
         * that the message contains. "历史与社会" comes before "历史", so text containing it yields 5
         * rather than 16. Likewise "人文地理" comes before "地理" and yields 22. The ids are not
         * contiguous, so a value cannot be derived from its position.
         */
        val subjectMap = mapOf(
            "语文" to 1,//1-语文
            "数学" to 2,//2-数学
            "英语" to 3,//3-英语
            "科学" to 4,//4-科学
            "历史与社会" to 5,//5-历史与社会
            "道德与法治" to 6,//6-道德与法治
            "物理" to 7,//7-物理
            "化学" to 8,//8-化学
            "生物" to 9,//9-生物
            "人文地理" to 22,//22-人文地理
            "地理" to 10,//10-地理
            "通用技术" to 13,//13-通用技术
            "政治" to 14,//14-政治
            "信息技术" to 15,//15-信息技术
            "历史" to 16,//16-历史
            "美术" to 17,//17-美术
            "音乐" to 18,//18-音乐
            "技术" to 19,//19-技术
            "日语" to 20,//20-日语
            "心理健康" to 21,//21-心理健康
            "体育" to 23,//23-体育
            "综合" to 24,//24-综合
        )
    }
    /**
     * Time in milliseconds of the last back press that showed the exit hint. Because it starts at
     * 0, the first press always shows the hint.
     */
    private var clickTime: Long = 0

    /**
     * Holds six chat URLs whose indexes are fixed by use: onHandleAudioMsg reads 0 to 5 and the
     * grid reads 1 to 3. Every branch in init must therefore add exactly six entries in the same
     * order.
     */
    private val mUrlList: MutableList<String> = mutableListOf<String>()
    /**
     * Runs during construction, before onCreate. With environment 1, entries 0 and 5 differ from
     * the other branch. When there is no stored user, the list is the same as for any environment
     * other than 1.
     */
    init {
        CPVDUserData.getUser(BusinessApp.mContext)?.apply {
            if (environment == 1) {
                mUrlList.add("https://chat.example/chat/CHAT_ID_1")
                mUrlList.add("https://chat.example/chat/CHAT_ID_2")
                mUrlList.add("https://chat.example/chat/CHAT_ID_3")
                mUrlList.add("http://203.0.113.10:3000/chat/CHAT_ID_4")
                mUrlList.add("http://203.0.113.10:3000/chat/CHAT_ID_5")
                mUrlList.add("https://chat.example/chat/CHAT_ID_6")
            } else {
                mUrlList.add("http://203.0.113.20:3000/chat/CHAT_ID_7")
                mUrlList.add("https://chat.example/chat/CHAT_ID_2")
                mUrlList.add("https://chat.example/chat/CHAT_ID_3")
                mUrlList.add("http://203.0.113.10:3000/chat/CHAT_ID_4")
                mUrlList.add("http://203.0.113.10:3000/chat/CHAT_ID_5")
                mUrlList.add("http://203.0.113.20:3000/chat/CHAT_ID_8")
            }
        } ?: run {
            mUrlList.add("http://203.0.113.20:3000/chat/CHAT_ID_7")
            mUrlList.add("https://chat.example/chat/CHAT_ID_2")
            mUrlList.add("https://chat.example/chat/CHAT_ID_3")
            mUrlList.add("http://203.0.113.10:3000/chat/CHAT_ID_4")
            mUrlList.add("http://203.0.113.10:3000/chat/CHAT_ID_5")
            mUrlList.add("http://203.0.113.20:3000/chat/CHAT_ID_8")
        }
    }

    private var mAdapter: RecyclerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRecyclerView = findViewById(R.id.recycler_view)
        // Four columns with four items put every entry in one row.
        mRecyclerView.layoutManager = GridLayoutManager(this, 4)

        val searchViewList = mutableListOf<SearchViewLayout>()
        // Index 0 gets no tile and is reachable only by voice. Tiles with empty titles are hidden
        // by the adapter but still take up their grid cell.
        searchViewList.add(SearchViewLayout("英语作文批改(初)", R.drawable.ic_text, mUrlList[1]))
        searchViewList.add(SearchViewLayout("", R.drawable.ic_text, mUrlList[2]))
        searchViewList.add(SearchViewLayout("", R.drawable.ic_simple, mUrlList[3]))
        // This tile stores the package name in url instead of a web address. The click handler
        // recognizes it by its title, not by url.
        searchViewList.add(SearchViewLayout("答疑解惑", R.drawable.ic_online, XIAO_YIN_PACKAGE_NAME))

        mAdapter = RecyclerAdapter(searchViewList)
        mAdapter?.setOnItemClickListener { baseAdapter, view, position ->
            mAdapter?.getItem(position)?.let {
                if (it.title == "答疑解惑") {
                    // Taps open the Q&A app with no subject, unlike the voice path.
                    startXiangyingActivity(null)
                } else {
                    startWebActivity(it.url)
                }
            }
        }
        mRecyclerView.adapter = mAdapter
    }

    /**
     * Branches are tested top to bottom and the first match wins, so each pattern must stay more
     * specific than the ones after it. For example, a message containing 作文批改, 初中 and 英语 opens
     * index 1. Null or unmatched text does nothing.
     */
    override fun onHandleAudioMsg(msg: String?) {
        Log.d(TAG, "onHandleAudioMsg: msg11= $msg")
        if (msg != null) {
            if (msg.contains("作文批改") && msg.contains("高中") && msg.contains("英语")) {
                startWebActivity(mUrlList[0])
            } else if (msg.contains("作文批改") && msg.contains("初中") && msg.contains("英语")) {
                startWebActivity(mUrlList[1])
            } else if (msg.contains("作文批改") && msg.contains("高中") && msg.contains("语文")) {
                startWebActivity(mUrlList[2])
            } else if (msg.contains("题目推送")) {
                startWebActivity(mUrlList[3])
            } else if (msg.contains("智能问答")) {
                startWebActivity(mUrlList[4])
            } else if (msg.contains("微课讲解")) {
                startWebActivity(mUrlList[5])
            } else if (msg.contains("答疑解惑")) {
                startXiangyingActivity(getSubjectId(msg))
            }
        }
    }

    /**
     * 打开答疑应用，未安装时提示
     */
    private fun startXiangyingActivity(subjectId: String?) {
        var applicationInfo: ApplicationInfo? = null
        try {
            // getApplicationInfo throws when the package is missing. The catch then leaves
            // applicationInfo null, and the check below turns that into a toast and an early
            // return.
            applicationInfo =
                packageManager.getApplicationInfo(XIAO_YIN_PACKAGE_NAME, 0)
            applicationInfo.packageName
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        if (applicationInfo == null) {
            ToastUtils.showShort("应用未安装！")
            return
        }
        // An explicit component plus an action targets one activity inside that package. The name
        // extra is added only when a subject id was found.
        val intent = Intent()
        intent.action = "com.xh.arespunc.chatdetail"
        intent.setClassName(
            XIAO_YIN_PACKAGE_NAME, "com.xh.arespunc.launcher.view.ShareLauncherActivity"
        )
        subjectId?.apply {
            intent.putExtra("name", subjectId)
        }
        // A launch failure is printed and otherwise ignored, so the user sees no message.
        try {
            startActivity(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun startWebActivity(webUrl: String) {
        Log.d(TAG, "startWebActivity= $webUrl")
        // The URL is passed only as the webViewUrl extra on the Intent handed to XHActivityUtil.
        XHActivityUtil.startActivity(this, ShareActivity::class.java, Intent().apply {
            putExtra("webViewUrl", webUrl)
        })
    }

    /**
     * Returns the matching id as a string, ready for the Intent extra, or null when no subject
     * name occurs in msg.
     */
    private fun getSubjectId(msg: String): String? {
        for ((subject, value) in subjectMap) {
            if (msg.contains(subject)) {
                return value.toString()
            }
        }
        return null
    }

    /**
     * 首页入口项
     */
    data class SearchViewLayout(
        val title: String,
        @DrawableRes val imageResId: Int,
        var url: String
    )

    /**
     * 首页入口的适配器
     */
    inner class RecyclerAdapter constructor(data: MutableList<SearchViewLayout>?) :
        BaseQuickAdapter<SearchViewLayout, BaseViewHolder>(R.layout.layout_search_view_layout, data) {
        override fun convert(holder: BaseViewHolder, item: SearchViewLayout) {
            if (TextUtils.isEmpty(item.title)) {
                // INVISIBLE rather than GONE keeps the cell in place, so the other tiles hold
                // their grid positions.
                holder.getView<ConstraintLayout>(R.id.cl_root).visibility = View.INVISIBLE
            } else {
                holder.setText(R.id.tv_title, item.title)
                val imageView = holder.getView<AppCompatImageView>(R.id.iv_icon)
                imageView.setImageResource(item.imageResId)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a press at time t sets clickTime to t and shows the hint. Another press
            // before t+2000 finishes the activity; a later one restarts the window.
            if (System.currentTimeMillis() - clickTime > 2000) {
                clickTime = System.currentTimeMillis()
                ToastUtils.showBottomShort("再按一次退出程序")
            } else {
                finish()
            }
            // Back is consumed in both branches, so the parent never receives it.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
