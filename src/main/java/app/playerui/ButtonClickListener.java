/*
 * Click handler that calls rewind() on the held TransportFragment and, only when that returns
 * true, calls scheduleHideExtendedControls(true, true), so a refused rewind leaves the controls as
 * they are.
 */
package app.playerui;

import android.view.View;
import android.widget.ImageButton;

public final class ButtonClickListener implements View.OnClickListener {
    public final TransportFragment fragment;

    public ButtonClickListener(final TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final TransportFragment fragment = this.fragment;
        final ImageButton actionButton = fragment.rewindButton;
        if (fragment.rewind()) {
            fragment.scheduleHideExtendedControls(true, true);
        }
    }
}
