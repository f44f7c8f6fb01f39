/*
 * Maps any view to the android.R.id.content container of its window by searching down from the
 * root view; INSTANCE is the one shared, stateless instance.
 */
package app.favorites2;

import android.view.View;

import com.annimon.stream.function.Function;

/**
 * The window's content view that holds the given view, or null when it is not attached to one.
 */
public final class ContentViewFinder implements Function<View, View> {
    public static final ContentViewFinder INSTANCE = new ContentViewFinder();

    @Override
    public final View apply(View view) {
        return view.getRootView().findViewById(android.R.id.content);
    }
}
