/*
 * On click, stores the clicked view's center in window coordinates as the owner's reveal location,
 * then dismisses, so the location is set before dismissal runs.
 */
package app.dialog2;

import android.view.View;

import app.util2.ViewUtils;

public final class RevealClickListener implements View.OnClickListener {
    public final AppBarDialogFragment owner;

    public RevealClickListener(AppBarDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        AppBarDialogFragment instance = owner;

        instance.setRevealLocation(ViewUtils.getCenterInWindow(v));
        instance.dismiss();
    }
}
