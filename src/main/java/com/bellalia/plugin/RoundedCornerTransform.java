/*
 * Copies the image into a new bitmap of the same size by painting one rounded rectangle filled
 * through a clamped shader of the source, so only the corners turn transparent; the source is then
 * recycled and the copy returned, and key() keeps Picasso's cache entries apart from untransformed
 * images.
 */
package com.bellalia.plugin;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of an image (8 dp radius), for image thumbnails.
 */
public class RoundedCornerTransform implements Transformation {

    private static final float RADIUS_DP = 8;

    @Override
    public Bitmap transform(Bitmap source) {
        // The radius is in pixels: 8 dp at a density of 2.0 gives 16 px.
        float radius = RADIUS_DP * Resources.getSystem().getDisplayMetrics().density;

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));

        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "rounded_corner(" + RADIUS_DP + "dp)";
    }
}
