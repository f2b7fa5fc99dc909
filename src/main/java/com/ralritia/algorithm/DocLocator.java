/*
 * Locates a document in camera frames through a native engine created from one model asset, whose
 * handle is kept for every call. invoke1 forwards frame buffers, two shape arrays, the frame size
 * and a frame rectangle. It returns nothing, so any output can only come back through the objects
 * passed in, such as pts. Cropping by points is a separate native call on Companion that needs no
 * handle.
 */
package com.ralritia.algorithm;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;

public class DocLocator extends Model {
    private final long docLocatorHandle;

    /**
     * Reading this static field initializes DocLocator and therefore Model first, so the algorithm
     * library is loaded before crop can be called without constructing a DocLocator.
     */
    public static final Companion cropUtil = new Companion();

    public DocLocator(Context context) {
        super(context, new String[]{"doc_location.aes"});

        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        String assetPath = getAssetPaths().get(0);
        Objects.requireNonNull(assetPath, "Asset path cannot be null");

        // The handle is final and owned by this instance; release hands it to deleteDocLocator.
        docLocatorHandle = newDocLocator(assetPath);
    }

    public void release() {
        deleteDocLocator(docLocatorHandle);
    }


    public void invoke1(
            ArrayList<PointF> pts,
            ByteBuffer[] imgData,
            int[] frontWHC,
            int[] middleWHC,
            int width, int height,
            Rect cameraFrameRect) {
        invoke(pts, imgData, frontWHC, middleWHC, width, height, cameraFrameRect, docLocatorHandle);
    }


    public Long getInferPointer() {
        return docLocatorHandle;
    }

    private native long newDocLocator(String moduleAssetPath);

    private native void deleteDocLocator(long handle);

    private native void invoke(
            ArrayList<PointF> pts,
            ByteBuffer[] imgData,
            int[] frontWHC,
            int[] middleWHC,
            int width, int height,
            Rect cameraFrameRect, long handle);

    private native ArrayList<PointF> invokeWithImgPath(String imgPath, long handle);

    public String crop(String img, ArrayList<PointF> points) {
        // A fresh Companion works the same as the shared cropUtil, since crop keeps no state on
        // the Java side.
        return new Companion().crop(img, points);
    }

    public static final class Companion {
        public native String crop(String img, ArrayList<PointF> points);
    }
}
