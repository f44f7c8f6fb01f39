/*
 * Turns a LayerDrawable into a stream of its layers and any other drawable into a one-element
 * stream of itself, so callers can treat layered and plain drawables alike.
 */
package app.carousel;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;

public final class DrawableLayerMapper implements Function {

    public static final DrawableLayerMapper instance = new DrawableLayerMapper();

    public DrawableLayerMapper() {}

    @Override
    public final Object apply(final Object param) {

        final Drawable drawable = (Drawable) param;
        if (drawable instanceof LayerDrawable) {
            final LayerDrawable layers = (LayerDrawable) drawable;
            final IntStream range = IntStream.range(0, layers.getNumberOfLayers());
            // Layers are fetched by index as the stream is consumed; a two-layer drawable yields
            // getDrawable(0) and then getDrawable(1). Nested layers are not expanded further.
            final IntFunction layerAt = index -> layers.getDrawable(index);
            return range.mapToObj(layerAt);
        }
        return Stream.of(new Drawable[]{drawable});
    }
}
