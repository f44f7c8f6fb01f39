package app.gif;

import android.graphics.Bitmap;

import e2.o_2;
import e2.q_2;

import h2.v_2;

/**
 * Accepts every source. Width and height are ignored, and the result is wrapped together with the
 * pool.
 */
public final class BitmapFrameDecoder implements q_2<c2.a, Bitmap> {
    public final i2.d_2 bitmapPool;

    public BitmapFrameDecoder(i2.d_2 bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean b(c2.a source, o_2 options) {
        return true;
    }

    @Override
    public v_2<Bitmap> a(c2.a source, int width, int height, o_2 options) {
        Bitmap result = source.c();
        return o2.e_2.d(result, bitmapPool);
    }
}
