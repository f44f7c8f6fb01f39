package app.ui.listeners;

import com.dalrato.wfmu.activity.MainActivity;

public final class ClearOverlayCallback implements r8.f_2.b_2 {

    public final MainActivity activity;

    /**
     * Drops the activity's reference to the overlay when invoked.
     */
    public @Override void a() {
        activity.overlay = null;
    }

    public ClearOverlayCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
