/*
 * Click handler that, when the fragment has callbacks, calls onTransportDetached with the
 * fragment; without callbacks the click does nothing.
 */
package app.playerui;

import android.view.View;
import android.widget.TextView;

public final class TitleClickListener implements View.OnClickListener {
    public final TransportFragment fragment;

    public TitleClickListener(final TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final TransportFragment fragment = this.fragment;
        final TextView titleText = fragment.sleepTimerText;
        final TransportFragment.TransportCallbacks callbacks = fragment.callbacks;
        if (null != callbacks) {
            callbacks.onTransportDetached(fragment);
        }
    }
}
