/*
 * Click handler that calls fastForward() on the held TransportFragment and, only when that returns
 * true, hides the extended controls at once with hideExtendedControls(false).
 */
package app.playerui;

import android.view.View;
import android.widget.ImageButton;

public final class ToggleClickListener implements View.OnClickListener {
    public final TransportFragment fragment;

    public ToggleClickListener(final TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final TransportFragment fragment = this.fragment;
        final ImageButton toggleButton = fragment.fastForwardButton;
        if (fragment.fastForward()) {
            fragment.hideExtendedControls(false);
        }
    }
}
