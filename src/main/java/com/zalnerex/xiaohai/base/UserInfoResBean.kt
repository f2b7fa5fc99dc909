/*
 * Mutable user summary; every field is nullable, the id defaults to -1 and the strings default to
 * empty.
 */
package com.zalnerex.xiaohai.base

data class UserInfoResBean(

    /**
     * 用户id   长整型
     */
    var userId: Long? = -1,

    /**
     * 用户名字
     */
    var userName: String? = "",

    /**
     * 班级名字
     */
    var className: String? = "",

    /**
     * 年级名字
     */
    var gradeName: String? = "",



) {
}
