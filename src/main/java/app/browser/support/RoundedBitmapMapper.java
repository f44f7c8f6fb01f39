/*
 * Applies the notification corner-crop setting from the metadata to album art. A zero setting
 * returns the original bitmap. Any other value returns a new cropped copy from cornerCrop.
 * cornerCrop first paints the mask shape into a transparent bitmap, then draws the source over it
 * so only the masked area keeps its pixels.
 */
package app.browser.support;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.support.v4.media.MediaMetadataCompat;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.Function;

public final class RoundedBitmapMapper implements Function<Bitmap, Bitmap> {
    public final MediaMetadataCompat metadata;

    public RoundedBitmapMapper(MediaMetadataCompat metadata) {
        this.metadata = metadata;
    }

    @Override
    public Bitmap apply(Bitmap albumArt) {
        final MediaMetadataCompat metadata = this.metadata;

        // getLong returns 0 when the key is absent, so metadata without the setting leaves the art
        // uncropped.
        final long cornerCropDp = metadata.getLong(
                PlayerMediaBrowserService.KEY_NOTIFICATION_CORNER_CROP_RADIUS);
        if (cornerCropDp != 0) {
            // The long is cast to int and passed unchanged as the corner size: positive means a
            // rounded rectangle, negative means a circle.
            return cornerCrop(albumArt, (int) cornerCropDp);
        }
        return albumArt;
    }

    /**
     * Crops the provided bitmap to the specified corner radius
     *
     * @param bitmap the source bitmap to crop
     * @param cornerSize cornerSize &gt; 0: radius, cornerSize &lt; 0, circle
     * @return a new bitmap copy with the desired corner cropping
     */
    static Bitmap cornerCrop(Bitmap bitmap, int cornerSize) {
        final int sourceWidth = bitmap.getWidth();
        final int sourceHeight = bitmap.getHeight();

        // ARGB_8888 keeps an alpha channel, so everything outside the mask stays transparent.
        final Bitmap output = Bitmap.createBitmap(sourceWidth, sourceHeight,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (cornerSize > 0) {
            canvas.drawRoundRect(0, 0, sourceWidth, sourceHeight, cornerSize, cornerSize, paint);
        } else if (cornerSize < 0) {
            // The circle's radius comes from the width and it is centred on the bitmap. For a
            // 200x200 source that gives centre (100, 100) and radius 100.
            final float radius = sourceWidth / 2.f;
            canvas.drawCircle(radius, sourceHeight / 2f, radius, paint);
        }

        // A cornerSize of 0 paints no mask, so the SRC_IN draw below would leave the output fully
        // transparent; apply never passes 0.
        final Xfermode priorXfermode = paint.getXfermode();
        try {
            // SRC_IN draws source pixels only where the mask left alpha, which clips the art to
            // the shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0.f, 0.f, paint);
        } finally {
            // Restores the previous transfer mode even if the bitmap draw throws.
            paint.setXfermode(priorXfermode);
        }
        return output;
    }
}
