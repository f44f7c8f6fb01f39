/*
 * Routes every click on its view to the host fragment's segment-information opener, without
 * passing the view on.
 */
package app.carousel;

import android.view.View;

public final class ForwardClickListener implements View.OnClickListener {

    public final LiveSegmentFragment host;

    public ForwardClickListener(final LiveSegmentFragment host) {this.host = host;}

    @Override
    public final void onClick(final View v) { host.openSegmentInformation(); }
}
