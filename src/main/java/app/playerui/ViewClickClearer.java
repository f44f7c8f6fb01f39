/*
 * Consumer that removes both the click listener and the long-click listener from the given view,
 * so neither kind of click reaches an earlier handler.
 */
package app.playerui;

import android.util.Range;
import android.view.View;

import com.annimon.stream.function.Consumer;

public final class ViewClickClearer implements Consumer {
    public static final ViewClickClearer INSTANCE;

    static {
        INSTANCE = new ViewClickClearer();
    }

    @Override
    public final void accept(final Object o) {
        final View view = (View) o;
        final Range<Float> range = TransportFragment.PLAYBACK_SPEED_RANGE;
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
    }
}
