package com.xh.photoplus.core.clip;

/**
 * IMGImage6 的裁剪窗口，与 IMGClipWindow4 相同
 */
public class IMGClipWindow6 extends IMGClipWindow4 {
}
