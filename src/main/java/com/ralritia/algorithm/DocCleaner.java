/*
 * Wraps a native document-cleaning engine built from two model assets whose local paths the Model
 * superclass resolves before this constructor body runs. The constructor passes both paths to
 * native code and keeps the returned handle. invoke1 runs the engine on an image path with that
 * handle and returns a string. release passes the same handle to native deletion.
 */
package com.ralritia.algorithm;

import android.content.Context;

import java.util.Objects;

public class DocCleaner extends Model {
    private final long docCleanerHandle;

    public DocCleaner(Context context) {
        super(context, new String[]{"gcnet.aes", "dmrnet.aes"});

        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        // Indexes follow the array given to super, so 0 is the gcnet asset and 1 is the dmrnet
        // asset.
        String gcnetAssetPath = getAssetPaths().get(0);
        Objects.requireNonNull(gcnetAssetPath, "Asset path cannot be null");
        String dmrnetAssetPath = getAssetPaths().get(1);
        Objects.requireNonNull(dmrnetAssetPath, "Asset path cannot be null");

        docCleanerHandle = newDocCleaner(gcnetAssetPath, dmrnetAssetPath);
    }

    public void release() {
        deleteDocCleaner(docCleanerHandle);
    }


    public final String invoke1(String imgPath) {
        return invoke(imgPath, docCleanerHandle);
    }

    public Long getInferPointer() {
        return docCleanerHandle;
    }

    private native long newDocCleaner(String gcnetAssetPath, String dmrnetAssetPath);

    private native void deleteDocCleaner(long handle);

    private native String invoke(String imgPath, long handle);

}
