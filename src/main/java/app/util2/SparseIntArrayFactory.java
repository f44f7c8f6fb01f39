package app.util2;

import androidx.dynamicanimation.animation.SpringAnimation;
import com.annimon.stream.function.IntFunction;

/**
 * Array constructor that creates a SpringAnimation array of the requested length; shared through INSTANCE.
 */
public final class SparseIntArrayFactory implements IntFunction {
    public static final SparseIntArrayFactory INSTANCE = new SparseIntArrayFactory();

    @Override
    public final Object apply(final int size) {
        return new SpringAnimation[size];
    }
}
