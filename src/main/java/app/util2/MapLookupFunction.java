/*
 * Returns the wrapped palette's swatch for a Target, or its dominant swatch when the target is
 * null; either result may be null.
 */
package app.util2;

import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

import com.annimon.stream.function.Function;

public final class MapLookupFunction implements Function {
    public final Palette source;

    @Override
    public final Object apply(Object o) {
        Target key = (Target) o;
        return key == null ? source.getDominantSwatch() : source.getSwatchForTarget(key);
    }

    public MapLookupFunction(Palette source) {
        this.source = source;
    }
}
