package app.carousel;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import v1.l_2;
import v1.u_2;
import util.function.i_2;
import util.function.o_2;
import z1.f_2;

public final class DrawableLayerMapper implements i_2 {

    public static final DrawableLayerMapper instance = new DrawableLayerMapper();

    public DrawableLayerMapper() {}

    @Override
    public final Object apply(final Object param) {

        final Drawable drawable = (Drawable) param;
        if (drawable instanceof LayerDrawable) {
            final LayerDrawable layers = (LayerDrawable) drawable;
            // Layers are read by index through getDrawable over the range built from 0 and
            // getNumberOfLayers().
            final l_2 range = l_2.B(0, layers.getNumberOfLayers());
            final o_2 layerAt = index -> layers.getDrawable(index);
            return new u_2<>(range.c, new f_2<>(range.b, layerAt));
        }
        return u_2.l0(new Drawable[]{drawable});
    }
}
