/*
 * Long-click handler that reports the click as consumed only when the fragment has callbacks and
 * they answer true to canExpandTransport for it; with null callbacks it returns false, so the long
 * click is not consumed.
 */
package app.playerui;

import android.view.View;
import android.widget.ImageButton;

public final class ButtonLongClickListener implements View.OnLongClickListener {
    public final TransportFragment fragment;

    public ButtonLongClickListener(final TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(final View view) {
        final TransportFragment fragment = this.fragment;
        final ImageButton handleButton = fragment.popSeekButton;
        final TransportFragment.TransportCallbacks callbacks = fragment.callbacks;
        return null != callbacks && callbacks.canExpandTransport(fragment);
    }
}
