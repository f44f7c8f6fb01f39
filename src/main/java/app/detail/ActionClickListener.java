/*
 * Click listener that dismisses the SegmentInfoDialog it was built with whenever the clicked view
 * is tapped.
 */
package app.detail;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {

    public final SegmentInfoDialog fragment;

    public ActionClickListener(final SegmentInfoDialog fragment_) {
        fragment = fragment_;
    }

    @Override
    public final void onClick(final View view_) {
        fragment.dismiss();
    }
}
