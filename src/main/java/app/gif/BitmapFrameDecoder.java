/*
 * Adapts a GifDecoder into a Glide Bitmap decoder: each decode takes one frame from the decoder
 * and wraps it in a pooled BitmapResource, ignoring the requested width, height and options.
 */
package app.gif;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public final class BitmapFrameDecoder implements ResourceDecoder<GifDecoder, Bitmap> {
    public final BitmapPool bitmapPool;

    public BitmapFrameDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(GifDecoder source, Options options) {
        // Accepts every GifDecoder without inspecting it.
        return true;
    }

    @Override
    public Resource<Bitmap> decode(GifDecoder source, int width, int height, Options options) {
        // Decodes the frame at the decoder's current position, which GifFrameLoader advances
        // before each load; the bitmap goes back to bitmapPool when the resource is recycled.
        Bitmap result = source.getNextFrame();
        return BitmapResource.obtain(result, bitmapPool);
    }
}
