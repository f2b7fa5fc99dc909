package com.xh.photoplus.core

/**
 * 编辑模式：NONE 仅缩放平移，DOODLE 涂鸦，CLIP 裁剪框，CLIP_MANUAL 手动框选题目
 */
enum class IMGMode {
    NONE,
    DOODLE,
    CLIP,
    CLIP_MANUAL
}
