/*
 * Click handler that calls performDefaultCustomAction() on the held TransportFragment and, only
 * when that returns true, calls scheduleHideExtendedControls(true, true); a false result leaves
 * the controls untouched.
 */
package app.playerui;

import android.view.View;
import android.widget.ImageButton;

public final class HandleClickListener implements View.OnClickListener {
    public final TransportFragment fragment;

    public HandleClickListener(final TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final TransportFragment fragment = this.fragment;
        final ImageButton handleButton = fragment.popSeekButton;
        if (fragment.performDefaultCustomAction()) {
            fragment.scheduleHideExtendedControls(true, true);
        }
    }
}
