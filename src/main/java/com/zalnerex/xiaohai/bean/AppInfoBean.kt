package com.zalnerex.xiaohai.bean

/**
 * 页面要打开的应用：包名与 Activity 的类名
 */
data class AppInfoBean(val packageName: String? = null, val activityPath: String? = null)
