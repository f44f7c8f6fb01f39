/*
 * Routes toolbar menu clicks in the expanded player to ExpandedPlayerFragment. An id equal to a
 * page type's idRes switches the content pager to that page; a fixed set of ids map to playback,
 * segment, sleep-timer, download and host actions; any other id is offered to the fragment's
 * current child fragment. The return value tells the toolbar whether the click was handled.
 */
package app.player.expanded;

import android.content.ContentUris;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import download.DownloadHelper;
import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;
import app.util.AppHelpers;
import app.util2.SnackbarUtils;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;
import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

public final class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {
    public final ExpandedPlayerFragment fragment;

    public ToolbarMenuListener(ExpandedPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        ExpandedPlayerFragment fragment = this.fragment;
        int menuId = item.getItemId();

        List<PlayerPagerAdapter.PageType> pages = fragment.pagerAdapter.pages;
        int count = pages.size();
        // Page ids are checked before the switch, so a page type whose idRes equals one of the ids
        // below switches pages instead.
        for (int i = 0; i < count; ++i) {
            if (menuId == pages.get(i).idRes) {
                fragment.contentPager.setCurrentItem(i, true);
                return true;
            }
        }

        boolean used;
        switch (menuId) {
        case R.id.open_web_page:
            fragment.resolveWebPageUri();
            used = true;
            break;
        case R.id.stop:
            fragment.stop();
            used = true;
            break;
        case R.id.skip_to_previous_segment:
            Bundle args = new Bundle(1);
            // Previous segment sends RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS as false; next
            // segment sends its command with no extras.
            args.putBoolean(MediaSessionCallback.RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS, false);
            fragment.sendCommand(MediaSessionCallback.SKIP_TO_PREVIOUS_SEGMENT, args, null);
            used = true;
            break;
        case R.id.skip_to_next_segment:
            fragment.sendCommand(MediaSessionCallback.SKIP_TO_NEXT_SEGMENT, null, null);
            used = true;
            break;
        case R.id.restart_segment:
            // Restarting a segment seeks to zero with a null first argument, whereas restarting a
            // playlist entry reloads the media from zero.
            fragment.seekToPosition(null, Duration.ZERO);
            used = true;
            break;
        case R.id.skip_to_previous_playlist_entry:
            fragment.setBooleanOption(false);
            used = true;
            break;
        case R.id.skip_to_next_playlist_entry:
            fragment.skipToNext();
            used = true;
            break;
        case R.id.restart_playlist_entry:
            fragment.loadMedia(Duration.ZERO);
            used = true;
            break;
        case R.id.sleep_at:
            fragment.showSleepTimerDialog();
            used = true;
            break;
        case R.id.sleep_5m:
        case R.id.sleep_10m:
        case R.id.sleep_30m:
            // Only the three preset ids enter this case, so the inner default can't be reached.
            long amount;
            switch (menuId) {
            case R.id.sleep_5m:
                amount = 5;
                break;
            case R.id.sleep_10m:
                amount = 10;
                break;
            case R.id.sleep_30m:
                amount = 30;
                break;
            default:
                throw new IllegalArgumentException();
            }

            PlaybackStateCompat playbackState = fragment.getPlaybackState();
            Bundle bundle = playbackState == null ? null : playbackState.getExtras();
            // The timer end comes from EXTRA_SLEEP_TIMER_END in the playback state's extras;
            // without a state, extras or value, the preset counts from now.
            Long sleepMillis = bundle == null ? null : AppHelpers.getBundleLong(bundle, PlaybackStates.EXTRA_SLEEP_TIMER_END);
            Instant sleepTime = sleepMillis == null ? null : Instant.ofEpochSecond(sleepMillis);
            Instant nowInstant = Instant.now();
            // Presets extend a running timer. Example: a timer ending in 3 minutes plus the
            // 10-minute preset ends in 13 minutes; with no timer the same preset ends 10 minutes
            // from now.
            sleepTime = (sleepTime == null ? nowInstant : sleepTime).plus(amount, ChronoUnit.MINUTES);
            if (sleepTime.compareTo(nowInstant) > 0) // only update if sleepTime is in the future!
                fragment.setSleepTime(sleepTime);
            used = true;
            break;
        case R.id.cancel_sleep:
            fragment.setSleepTime(null);
            used = true;
            break;
        case R.id.enqueue_download:
            fragment.showDownloadDialog(true, true);
            used = true;
            break;
        case R.id.cancel_download: {
            MediaSessionCompat.QueueItem item2 = fragment.getCurrentQueueItem();
            if (item2 == null)
                used = true;
            else {
                MediaDescriptionCompat description = item2.getDescription();
                // The episode id is the numeric last segment of the media URI, parsed by
                // ContentUris.
                long episodeId = ContentUris.parseId(description.getMediaUri());
                // A missing status reads as 0, so only an item marked STATUS_DOWNLOADING starts
                // the task; every other case still reports the click as handled.
                long status = description.getExtras().getLong("android.media.extra.DOWNLOAD_STATUS");
                if (status == MediaDescriptionCompat.STATUS_DOWNLOADING) {
                    // The task is given fragment.handler through setCallback before it runs for
                    // this episode.
                    DownloadHelper.RemoveDownloadsTask task = new DownloadHelper.RemoveDownloadsTask(fragment.requireContext(), fragment.cancellationSignal);
                    task.setCallback(fragment.handler, 3);

                    // Only cancel download if downloading
                    task.execute(episodeId);
                    used = true;
                } else
                    used = true;
            }
            break; }
        case R.id.delete_download: {
            MediaSessionCompat.QueueItem item2 = fragment.getCurrentQueueItem();
            if (item2 == null) {
                used = true;
            } else {
                MediaDescriptionCompat description = item2.getDescription();
                long episodeId = ContentUris.parseId(description.getMediaUri());
                // Here a missing status defaults to -1, which is not STATUS_DOWNLOADED, so such
                // items start nothing.
                long status = description.getExtras().getLong("android.media.extra.DOWNLOAD_STATUS", -1);
                if (status == MediaDescriptionCompat.STATUS_DOWNLOADED) {
                    // PlayerSnackbarCallback receives the episode id and is notified when the
                    // snackbar is dismissed.
                    PlayerSnackbarCallback callback = new PlayerSnackbarCallback(fragment, episodeId);
                    @Nullable CoordinatorLayout coordinatorLayout = fragment.coordinator;
                    if (coordinatorLayout == null) {
                        // Without a coordinator no snackbar can be shown, so the callback receives
                        // a manual dismissal at once.
                        callback.onDismissed(null, Snackbar.Callback.DISMISS_EVENT_MANUAL);
                    } else {
                        // Quantity 1 picks the plural form and is also the format argument, since
                        // one episode is involved.
                        CharSequence message = fragment.getResources().getQuantityString(R.plurals.snackbar_download_deleted, 1, 1);
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
                        // The undo action does nothing by itself; tapping it dismisses the
                        // snackbar with DISMISS_EVENT_ACTION, which the callback can tell apart
                        // from other dismissals.
                        snackbar.setAction(R.string.action_undo, EmptyClickListener.instance);
                        snackbar.addCallback(callback);
                        SnackbarUtils.setAnchorView(snackbar, R.id.system_window_inset_bottom);
                        SnackbarUtils.setAnchorGravity(snackbar, Gravity.BOTTOM);
                        snackbar.show();
                    }
                    used = true;
                } else
                    used = true;
            }
            break; }
        case R.id.undo:
            fragment.showNavigationHistory();
            used = true;
            break;
        case R.id.player_expanded_recreate:
            if (fragment.host3 == null)
                used = true;
            else {
                // A missing pager or adapter, or an index outside the adapter's count, gives
                // onPageAttached a null page type.
                int pageIndex = fragment.contentPager == null ? -1 : fragment.contentPager.getCurrentItem();
                @Nullable PlayerPagerAdapter.PageType pageType = pageIndex < 0 || fragment.pagerAdapter == null || pageIndex >= fragment.pagerAdapter.getCount() ?
                        null :
                        fragment.pagerAdapter.pages.get(pageIndex);
                fragment.host3.onPageAttached(fragment, pageType);
                used = true;
            }
            break;
        case R.id.show_player_content:
            // Unlocks touch on the host if there is one; the click counts as handled either way.
            ExpandedPlayerFragment.ExpandedPlayerHost host = fragment.host3;
            if (host != null)
                host.setTouchLocked(fragment, false);
            used = true;
            break;
        // Unknown ids go to the fragment's current child fragment; the result is false when there
        // is none or it declines the item.
        default:
            used = false;
            Fragment f = fragment.getCurrentFragment();
            if (f != null)
                used = f.onOptionsItemSelected(item) || used;
        }

        return used;
    }
}
