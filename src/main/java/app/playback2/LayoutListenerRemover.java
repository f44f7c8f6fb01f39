/*
 * Detaches the fragment's layoutChangeListener from each ImageView it is applied to; the field is
 * read on every call, so it removes whichever listener the field holds at that moment.
 */
package app.playback2;

import android.view.View;
import android.widget.ImageView;
import com.annimon.stream.function.Consumer;

public final class LayoutListenerRemover implements Consumer {

    public final QueueFragment presenter;

    public LayoutListenerRemover(QueueFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void accept(Object o1) {
        ImageView imageView = (ImageView) o1;

        View.OnLayoutChangeListener listener = presenter.layoutChangeListener;
        imageView.removeOnLayoutChangeListener(listener);
    }
}
