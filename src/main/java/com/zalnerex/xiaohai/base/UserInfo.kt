/*
 * Response bean wrapping optional user Data together with a timestamp.
 */
package com.zalnerex.xiaohai.base

import com.xh.common.base.BaseResBean

data class UserInfo(
    val data: Data?,
    val timestamp: Long
) : BaseResBean()
