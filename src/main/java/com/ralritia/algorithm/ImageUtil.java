/*
 * Exposes native grayscale conversion of an image given as a string, through the shared grayUtil
 * instance.
 */
package com.ralritia.algorithm;

public class ImageUtil {

    static {
        System.loadLibrary("image_util");
    }

    public static final Companion grayUtil = new Companion();


    public static final class Companion {
        public native String toGray(String img);
    }

}
