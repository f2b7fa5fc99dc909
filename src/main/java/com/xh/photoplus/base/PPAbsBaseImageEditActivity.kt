/*
 * Image-edit pages inherit an empty initView from here, so overriding it is optional.
 */
package com.xh.photoplus.base

/**
 * 图片编辑页面基类
 */
abstract class PPAbsBaseImageEditActivity : PPAbsBaseActivity() {
    override fun initView() {
    }
}
