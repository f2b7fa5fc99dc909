/*
 * Nested lists run from page to question to content block, each defaulting to empty. A block's pos
 * holds its corner points.
 */
package com.xh.photoplus.bean

/**
 * 试卷识别结果（按页、题、内容块），每个内容块的 pos 为四个角：左上、右上、右下、左下（原图像素）
 */
data class RecognizeEduPaperDataBean(val page_list: List<PageBean> = emptyList()) {
    data class PageBean(val subject_list: List<SubjectBean> = emptyList())
    data class SubjectBean(val content_list_info: List<ContentBean> = emptyList())
    data class ContentBean(val pos: List<PosBean> = emptyList())
    data class PosBean(val x: Float = 0f, val y: Float = 0f)
}
