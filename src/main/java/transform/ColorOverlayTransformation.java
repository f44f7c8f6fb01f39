/*
 * Glide transformation that draws the source onto a pooled bitmap of the same size through a
 * multiply color filter. Equality, hash and the disk cache key all come from ID and color, so
 * Glide caches one result per color.
 */
package transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Multiplies the image with one color.
 */
public final class ColorOverlayTransformation extends BitmapTransformation {

    /**
     * Part of both the hash and the disk cache key. Changing it makes cached results from before
     * unusable.
     */
    public static final String ID = "transform.ColorOverlayTransformation";

    public final int color;

    public ColorOverlayTransformation(int color) {
        this.color = color;
    }

    @Override
    public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // getConfig can return null, and the pool needs a concrete config, so ARGB_8888 is used
        // then.
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        // The result keeps the source size and ignores outWidth and outHeight. Glide releases
        // toTransform itself when a different bitmap comes back.
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), config);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Each channel is scaled by the color's channel over 255: 0xFF808080 turns a red of 200
        // into about 100, and an opaque color leaves alpha unchanged.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        new Canvas(result).drawBitmap(toTransform, 0f, 0f, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with the same color are equal, so they share memory-cache entries.
        return o instanceof ColorOverlayTransformation && ((ColorOverlayTransformation) o).color == color;
    }

    @Override
    public int hashCode() {
        // Kept in line with equals, since it depends only on color over a fixed ID.
        return ID.hashCode() * 31 + color;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
        // The color is written as four big-endian bytes, the ByteBuffer default, so different
        // colors give different keys.
        messageDigest.update(ByteBuffer.allocate(4).putInt(color).array());
    }
}
