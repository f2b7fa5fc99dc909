// Stand-in for the school platform app's open API (com.zalnerex.open): a request to share an image
// file of the given size.
package com.zalnerex.open.base;

public class ShareImageRequest extends BaseRequest {

    public final String imagePath;
    public final int width;
    public final int height;

    public ShareImageRequest(String imagePath, int width, int height) {
        this.imagePath = imagePath;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "ShareImageRequest{" + imagePath + ", " + width + "x" + height + "}";
    }
}
