/*
 * Immutable user payload holding a grade number and an optional name and avatar.
 */
package com.zalnerex.xiaohai.base

data class Data(
    val grade: Int,
    val userName: String?,
    val avator: String?
)
