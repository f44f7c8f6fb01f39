/*
 * Click handler that records, in the default shared preferences, that the fragment's notice was
 * dismissed. It stores true under SegmentLastfmFragment.noticeDismissedKey.
 */
package app.nowplaying.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

public final class PreferenceClickListener implements View.OnClickListener {

    public final SegmentLastfmFragment owner;

    public PreferenceClickListener(SegmentLastfmFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        final Context context = owner.requireContext();
        // Uses the file name from PreferenceManager.getDefaultSharedPreferencesName in private mode.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the click never waits on storage.
        preferences.edit()
                .putBoolean(SegmentLastfmFragment.noticeDismissedKey, true)
                .apply();
    }
}
