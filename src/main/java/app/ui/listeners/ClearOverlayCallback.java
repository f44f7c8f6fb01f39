/*
 * When the introductory overlay is dismissed, clears the activity's stored overlay so the activity
 * no longer holds a reference to it.
 */
package app.ui.listeners;

import com.dalrato.wfmu.activity.MainActivity;
import com.google.android.gms.cast.framework.IntroductoryOverlay;

public final class ClearOverlayCallback implements IntroductoryOverlay.OnOverlayDismissedListener {

    public final MainActivity activity;

    public @Override void onOverlayDismissed() {
        activity.overlay = null;
    }

    public ClearOverlayCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
