/*
 * Array generator that creates a View array of the requested length for stream toArray calls.
 */
package app.segments;

import android.view.View;

import com.annimon.stream.function.IntFunction;

public final class ViewArrayFactory implements IntFunction<View[]> {
    public static final ViewArrayFactory INSTANCE = new ViewArrayFactory();

    @Override
    public View[] apply(int n) {
        return new View[n];
    }
}
