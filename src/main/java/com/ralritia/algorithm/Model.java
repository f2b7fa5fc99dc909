/*
 * Base for native model wrappers. It loads the algorithm library once, when the class is
 * initialized. For each asset name, in array order, it calls native prepare with the app's
 * AssetManager and a cache directory keyed by the app's version name, and collects the returned
 * paths. Subclasses read those paths by index right after super returns.
 */
package com.ralritia.algorithm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import com.xh.photoplus.log.PPLog;

import java.util.ArrayList;
import java.util.Objects;

public class Model {
    private final String TAG = "Model";
    static {
        System.loadLibrary("algorithm");
    }

    public Model(Context applicationContext, String[] assetModelPaths) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (assetModelPaths == null) {
            throw new IllegalArgumentException("assetModelPaths cannot be null");
        }

        String modelSubDir = getModelSubDir(applicationContext);
        // For example, a versionName of 2.1 gives <cacheDir>/model/2.1, so each app version gets
        // its own directory.
        String localModelPath = applicationContext.getCacheDir().getPath() + "/model/" + modelSubDir;
        modelPath = localModelPath;
        PPLog.d(TAG, "modelPath = " + modelPath);
        for(String assetPath : assetModelPaths) {
            AssetManager assetManager = applicationContext.getAssets();
            Objects.requireNonNull(assetManager, "getAssets() returned null");

            // The returned path is stored as-is, even if null; subclasses check it with
            // requireNonNull.
            String localPath = prepare(assetManager, localModelPath, assetPath);
            PPLog.d(TAG, "assetPath = " + localPath);
            assetPaths.add(localPath);
        }
    }

    private static String getModelSubDir(Context applicationContext) {
        String localModelSubDir = "unknown";
        try {
            PackageInfo info = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            // versionName can be null, which the concatenation in the constructor turns into the
            // text "null"; a failed lookup keeps "unknown".
            localModelSubDir = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localModelSubDir;
    }

    public ArrayList<String> getAssetPaths() {
        // Returns the live list, so callers see and can change the stored paths.
        return assetPaths;
    }

    /**
     * Only logged in this class.
     */
    private final String modelPath;

    private final ArrayList<String> assetPaths = new ArrayList<String>();

    private native String prepare(AssetManager assetManager, String localModelDir, String assetPath);
}
