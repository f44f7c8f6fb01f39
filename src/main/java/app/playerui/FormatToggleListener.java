/*
 * Click handler that advances the session-duration format to the next TimeFormat, stores its
 * ordinal in the default shared preferences, and redraws the session labels when the fragment is
 * visible to the user and the screen is interactive.
 */
package app.playerui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.nowplaying.player.BaseTransportFragment;

import androidx.preference.PreferenceManager;

public final class FormatToggleListener implements View.OnClickListener {
    public final TransportFragment fragment;

    public FormatToggleListener(final TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final TransportFragment fragment = this.fragment;
        final TextView sessionDurationText = fragment.sessionDurationText;
        final Context context = fragment.requireContext();
        final int ordinal = fragment.sessionDurationFormat(context).ordinal();
        // (ordinal + 1) % 3 cycles through the first three formats: ordinal 0 gives 1, and ordinal
        // 2 wraps back to 0.
        final TransportFragment.TimeFormat timeFormat = TransportFragment.TimeFormat.values()[(ordinal + 1) % 3];
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("_TRANSPORT_SESSION_DURATION_FORMAT", timeFormat.ordinal()).apply();
        if (fragment.getUserVisibleHint() && fragment.isScreenInteractive()) {
            final BaseTransportFragment.PositionState currentPositionState = fragment.getCurrentPositionState();
            // Without a current position state the labels are not redrawn here.
            if (null != currentPositionState) {
                fragment.updateSessionLabels(currentPositionState.position, currentPositionState.duration);
            }
        }
    }
}
