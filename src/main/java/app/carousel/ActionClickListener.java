/*
 * Routes every click on its view to the host fragment's episode-information opener, ignoring the
 * clicked view.
 */
package app.carousel;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final LiveSegmentFragment host;

    public ActionClickListener(final LiveSegmentFragment host) {this.host = host;}

    @Override
    public final void onClick(final View v) {
        host.openEpisodeInformation();
    }
}
