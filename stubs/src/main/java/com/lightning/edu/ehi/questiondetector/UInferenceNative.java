// Stand-in for the on-device question detector (a native ML library that can't be had here):
// it finds one box, the bounds of the dark pixels of the picture.
package com.lightning.edu.ehi.questiondetector;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;

public class UInferenceNative {

    /**
     * Boxes found in one picture, each {left, top, right, bottom} in bitmap pixels.
     */
    public static class FrameResult {
        public float[][] horizontalBoxes;
    }

    /**
     * Returns the status handle predictions take: 0 when ready.
     */
    public int InitByAssetManger(AssetManager assetManager, int mode, int device, String cacheDir) {
        return assetManager == null ? -1 : 0;
    }

    /**
     * Null when the detector isn't ready; no boxes when nothing is dark.
     */
    public FrameResult PredictBitmap(int status, Bitmap bitmap) {
        if (status != 0 || bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                int luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) > 127 && luma < 128) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        FrameResult result = new FrameResult();
        result.horizontalBoxes = right < 0 ? new float[0][] : new float[][]{{left, top, right, bottom}};
        return result;
    }
}
