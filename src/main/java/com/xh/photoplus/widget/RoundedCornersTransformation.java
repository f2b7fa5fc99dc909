/*
 * A Glide bitmap transformation that fills the output size with the source image and rounds its
 * corners. The source is centre-cropped to the output size and painted through a bitmap shader
 * inside a rounded-rectangle path, so the area outside the corners is left unpainted.
 */
package com.xh.photoplus.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

//添加圆角
public class RoundedCornersTransformation extends BitmapTransformation {
    /**
     * The corner radius, in pixels, used for both the x and y radius.
     */
    private final int radius;
    public RoundedCornersTransformation(int radius, Context context) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // ARGB_8888 keeps an alpha channel, so the cut corners can be transparent; a new bitmap is
        // made when the pool has none to reuse.
        Bitmap bitmap = pool.get(outWidth,outHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(outWidth,outHeight,Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The source is first centre-cropped to the output size, so the shader covers it exactly.
        toTransform = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Path path = new Path();
        path.addRoundRect(new RectF(0,0,outWidth,outHeight),radius,radius,Path.Direction.CW);

        // Clipping to the same path as the fill keeps the anti-aliased edge inside the rounded
        // shape.
        canvas.clipPath(path);
        canvas.drawPath(path,paint);

        return bitmap;
    }


    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

    }
}
