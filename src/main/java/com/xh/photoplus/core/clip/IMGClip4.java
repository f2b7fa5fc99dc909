/*
 * Pixel sizes shared by the crop windows, and the Anchor enum naming which frame edges follow a
 * drag.
 */
package com.xh.photoplus.core.clip;

/**
 * 裁剪框尺寸常量（像素）与拖动锚点
 */
public interface IMGClip4 {

    /**
     * 裁剪框四角标记的线宽；手动框选模式下图片框每边内缩这么多，使贴边的框也能看到标记
     */
    int CLIP_CORNER_STROKE_WIDTH = 8;

    /**
     * 裁剪框 / 手动框选框的最小宽高
     */
    int CLIP_FRAME_WIDTH_MIN = 60;

    int CLIP_FRAME_HEIGHT_MIN = 60;

    /**
     * 拖动时跟随手指移动的边：L 左、T 上、R 右、B 下；L_T_R_B 为四边一起移动（平移）
     */
    enum Anchor {
        /**
         * Edge bits are L 1, T 2, R 4 and B 8. Corners OR two bits, so R_B is 12 and L_T_R_B is
         * 15.
         */
        L(1), T(2), R(4), B(8),
        L_T(1 | 2), R_T(4 | 2), L_B(1 | 8), R_B(4 | 8),
        L_T_R_B(1 | 2 | 4 | 8);

        final int edges;

        Anchor(int edges) {
            this.edges = edges;
        }

        boolean has(int edge) {
            return (edges & edge) != 0;
        }

        /**
         * Returns null for 0 and for any combination without a constant, such as left with right
         * (5).
         */
        static Anchor of(int edges) {
            for (Anchor anchor : values()) {
                if (anchor.edges == edges) return anchor;
            }
            return null;
        }
    }
}
