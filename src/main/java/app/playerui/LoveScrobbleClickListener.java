/*
 * Handles the favourite button for the current segment by choosing between two mechanisms: a love
 * or unlove through LastFmUtil, or adding or removing a local bookmark. The love path is used only
 * when the user has a session and the prefer-love preference is on; otherwise the bookmark state
 * is toggled. The button's current state, lastfmLoved or isBookmarked, decides which of the two
 * actions in the chosen path runs.
 */
package app.playerui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.preference.PreferenceManager;
import com.einzelcode.woofmoo.R;

import util.ArrayUtils;
import app.json.LastFmUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class LoveScrobbleClickListener implements View.OnClickListener {

    public final TransportFragment fragment;

    public LoveScrobbleClickListener(TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        final TransportFragment fragment = this.fragment;
        final ImageButton favoriteButton = this.fragment.favoriteButton;
        final TransportSegmentFragment segmentFragment = (TransportSegmentFragment)
                fragment.getCurrentFragment();
        // Set breaks and clicks with no current segment do nothing.
        if (segmentFragment == null || segmentFragment.isSetBreak()) return;

        final SharedPreferences prefs = fragment.getPreferences();
        final Context context = fragment.requireContext();
        // Without fragment preferences login is checked from the context alone; otherwise the
        // session is looked up with those preferences.
        final boolean isLoggedIn = prefs == null
                ? LastFmUtil.isLoggedIn(context)
                : LastFmUtil.hasSession(context, prefs);
        // The preference default comes from a string resource parsed as a boolean, so "true" there
        // turns the love path on for users who never set it.
        final boolean lastFm = isLoggedIn && PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(
                        context.getString(R.string.preference_integration_lastfm_prefer_love_key),
                        Boolean.parseBoolean(fragment.getString(R.string.preference_integration_lastfm_prefer_love_default_value)));
        // The loved state is read from whichever mechanism is active, so each branch below toggles
        // that same state.
        final boolean loved = lastFm ? segmentFragment.lastfmLoved : segmentFragment.isBookmarked();

        if (lastFm) {
            if (loved) {
                final String title = segmentFragment.getTitle().trim();
                final String artist = segmentFragment.getArtist().trim();
                // The title and artist are trimmed before being sent and stored in the bundle.
                final Bundle bundle = ArrayUtils.bundleOf(2,
                        "LASTFM_TITLE", title,
                        "LASTFM_ARTIST", artist);
                // Security and I/O exceptions from the unlove request are caught and ignored, so
                // the click ends without further action.
                try {
                    LastFmUtil.sendUnloveStored(
						    segmentFragment.requireContext(),
						    segmentFragment.cancellationSignal,
						    segmentFragment.handler,
						    5,
						    title,
						    artist,
						    bundle);
                } catch (GeneralSecurityException | IOException ignored) {}
            } else {
                segmentFragment.submitLastfmLove();
            }
        } else if (loved) {
            segmentFragment.removeBookmark();
        } else {
            segmentFragment.addBookmark();
        }
    }
}
