/*
 * Reads the fragment's live segments pager on each click, so it always acts on whichever page is
 * current. Nothing happens until both the pager and its adapter exist. The hint goes through
 * TapTargetView with a PlayNowClickListener that receives the fragment and the preferences.
 */
package app.carousel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.einzelcode.woofmoo.R;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import app.feed2.ChannelListParser;

/**
 * Click listener of the home FAB: plays the channel of the live segment page on display. The first
 * time, when the channel has more than one stream, a hint tells that the FAB's menu offers them.
 */
public final class ChannelLoaderHelper implements View.OnClickListener {
    public final HomeFragment fragment;
    public ChannelLoaderHelper(final HomeFragment fragment) {this.fragment = fragment;}

    @Override
    public final void onClick(final View v) {
        if (fragment.liveSegmentsPager == null || fragment.liveSegmentsAdapter == null) {
            return;
        }
        final int position = fragment.liveSegmentsPager.getCurrentItem();
        // Any index outside 0..count-1 is rejected; for example, position 3 of an adapter with 3
        // pages.
        if (position < 0 || position >= fragment.liveSegmentsAdapter.getCount()) {
            return;
        }
        final ChannelListParser.Channel channel = fragment.liveSegmentsAdapter.getChannel(position);
        fragment.sendCustomActionFor(channel, true);

        // The hint needs pending sheet changes and more than one stream, and is shown only once.
        if (fragment.sheetHost == null || !fragment.sheetHost.hasPendingChanges() || HomeFragment.countStreams(channel.streams) <= 1L) {
            return;
        }
        final Context context = fragment.requireContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is only read here; once it is set, the hint is skipped on every later click.
        if (prefs.getBoolean("_play_now_fab_clicked", false)) {
            return;
        }

        final Resources resources = context.getResources();
        final TapTarget tapTarget = TapTarget.forView(v,
                resources.getText(R.string.tap_target_home_play_now_button_title),
                resources.getText(R.string.tap_target_home_play_now_button_description));
        // The target is anchored to the clicked view itself.
        tapTarget.drawShadow(true);
        TapTargetView.showFor(fragment.requireActivity(), tapTarget, new PlayNowClickListener(fragment, prefs));
    }
}
