/*
 * Click handler that calls stop() on the held TransportFragment and, only when that returns true,
 * calls scheduleHideExtendedControls(true, true); when stop() returns false the controls stay as
 * they are.
 */
package app.playerui;

import android.view.View;
import android.widget.ImageButton;

public final class ImageButtonClickListener implements View.OnClickListener {
    public final TransportFragment fragment;

    public ImageButtonClickListener(final TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final TransportFragment fragment = this.fragment;
        final ImageButton imageButton = fragment.stopButton;
        if (fragment.stop()) {
            fragment.scheduleHideExtendedControls(true, true);
        }
    }
}
