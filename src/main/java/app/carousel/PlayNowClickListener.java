/*
 * Each dismissal of the tap target sets _play_now_fab_clicked to true in preferences, whether or
 * not the user dismissed it; apply() writes asynchronously.
 */
package app.carousel;

import android.content.SharedPreferences;

import com.getkeepsafe.taptargetview.TapTargetView;

public class PlayNowClickListener extends TapTargetView.Listener {
    public final SharedPreferences preferences;

    public PlayNowClickListener(final HomeFragment fragment, final SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onTargetDismissed(TapTargetView fab, boolean userInitiated) {
        preferences.edit().putBoolean("_play_now_fab_clicked", true)
                .apply();
    }
}
