/*
 * Advances the segment duration display to the next time format on click, saves the choice, and
 * refreshes the segment labels straight away when the fragment is visible.
 */
package app.playerui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import app.nowplaying.player.BaseTransportFragment;

public final class TransportFormatClickListener implements View.OnClickListener {

    public final TransportFragment fragment;

    public TransportFormatClickListener(TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        final TransportFragment fragment = this.fragment;
        final TextView segmentNextText = this.fragment.segmentNextText;
        final Context context = fragment.requireContext();
        // Cycle to the next of the three duration formats.
        final TransportFragment.TimeFormat format = TransportFragment.TimeFormat.values()[
                (fragment.segmentDurationFormat(context).ordinal() + 1) % 3];
        // apply() writes the preference in the background, so the next segmentDurationFormat read
        // sees the new value.
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putInt("_TRANSPORT_SEGMENT_DURATION_FORMAT", format.ordinal())
                .apply();

        // Labels are refreshed only when the fragment is visible, the screen is interactive and a
        // position is known.
        if (fragment.getUserVisibleHint() && fragment.isScreenInteractive()) {
            final BaseTransportFragment.PositionState position = fragment.getCurrentPositionState();
            if (position != null) fragment.updateSegmentLabels(position.position);
        }
    }
}
