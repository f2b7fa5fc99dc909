/*
 * Called on the background compression thread. The returned name replaces any same-named file in
 * the target directory.
 */
package com.xh.common.luban

/**
 * 压缩结果的文件名（不含目录），参数为原图路径
 */
fun interface OnRenameListener {
    fun rename(filePath: String?): String
}
