/*
 * Dispatches messages for PlaylistsFragment according to the PlaylistEvent at index msg.what, and
 * ignores each one once cancellationSignal2 is cancelled. The events store the last-played
 * playlist ID, restart search loader 1 with a new query, and drop looked-up IDs from the pager
 * adapter's selection. After an insert, the pager scrolls to the first new playlist, and an
 * EntryAddedSnackbarTask is posted on handler4 after a resource-defined delay. Each handled
 * message returns true.
 */
package app.actions;

import androidx.loader.app.LoaderManager;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.einzelcode.woofmoo.R;

import app.archive.segments.ProviderBatchOps;
import app.media.AbstractPlaylistFragment;
import com.annimon.stream.LongStream;

/**
 * Handles the messages posted to the handler of {@link PlaylistsFragment}.
 */
public final class PlaylistMessageHandler implements Handler.Callback {

    public final PlaylistsFragment fragment;

    public PlaylistMessageHandler(PlaylistsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        PlaylistsFragment fragment = this.fragment;
        // Indexing values() with msg.what throws ArrayIndexOutOfBoundsException for an index
        // outside the enum.
        switch (PlaylistsFragment.PlaylistEvent.values()[msg.what].ordinal()) {
            case 0:
                if (!fragment
                        .cancellationSignal2
                        .isCanceled()) {
                    PlaylistsFragment.LastPlayedLoader.LastPlayedResult lastPlayed =
                            (PlaylistsFragment.LastPlayedLoader.LastPlayedResult) msg.obj;
                    if (lastPlayed != null) {
                        fragment.playingPlaylistId =
                                lastPlayed.playlistId;

                        // sheetHost may be null, and in that case only the playing ID is stored.
                        AbstractPlaylistFragment.PlaylistHost host = fragment.sheetHost;
                        if (host != null) {
                            host.onPlaylistRemoved(fragment);
                        }
                    }
                }
                break;

            case 1:
                if (!fragment
                        .cancellationSignal2
                        .isCanceled()) {
                    // Restart the search loader with the new query.
                    String query = (String) msg.obj;

                    // The query is stored under the key SEARCH_QUERY for the fragment, which is
                    // passed as the loader callbacks; restartLoader replaces any existing loader
                    // 1.
                    Bundle data = new Bundle(1);
                    data.putString("SEARCH_QUERY", query);
                    LoaderManager lm = LoaderManager.getInstance(fragment);
                    lm.restartLoader(1, data, fragment);
                }
                break;

            case 2:
                if (!fragment
                        .cancellationSignal2
                        .isCanceled()) {
                    PlaylistCursorAdapter adapter = fragment.pagerAdapter;
                    if (adapter != null) {
                        ProviderBatchOps.BookmarkLookupTask.LookupResult lookupResult =
                                (ProviderBatchOps.BookmarkLookupTask.LookupResult) msg.obj;
                        if (lookupResult != null) {
                            long[] ids = lookupResult.ids;
                            // Only the set changes here, with no notify call, so selected
                            // positions are recomputed at the adapter's next notifyDataSetChanged.
                            adapter.selectedIds.removeAll(
                                    LongStream.of(ids)
                                            .boxed()
                                            .toList());
                        }
                    }
                }
                break;

            case 3:
                if (!fragment
                        .cancellationSignal2
                        .isCanceled()) {
                    ProviderBatchOps.ShowInsertTask.InsertResult insertResult =
                            (ProviderBatchOps.ShowInsertTask.InsertResult) msg.obj;

                    Uri[] uris = (insertResult == null) ? null : insertResult.uris;

                    // A null result or an empty URI array ends the branch with no scroll and no
                    // snackbar.
                    if (uris == null || uris.length == 0) {
                        break;
                    }

                    // Move the pager to the first added playlist.
                    long playlistId = ContentUris.parseId(uris[0]);
                    if (playlistId != -1L) {
                        // Hidden rows are counted, matching the positions the adapter reports from
                        // getItemPosition().
                        int position = fragment.pagerAdapter.findPositionForId(playlistId, true);

                        // -1 means the new ID is not in the current cursor yet, so the pager stays
                        // put, but the snackbar is still scheduled.
                        if (position != -1) {
                            fragment.viewPager.setCurrentItem(
                                    position, true /* smoothScroll */);
                        }
                    }

                    // Confirm with a snackbar after a short delay.
                    Context context = fragment.requireContext();
                    Resources resources = context.getResources();
                    int delayMillis = resources.getInteger(R.integer.delay_snack_bar);
                    Handler handler = fragment.handler4;
                    // The task checks the cancellation signal and anchor view again when it runs,
                    // because the fragment may be gone by then.
                    handler.postDelayed(new EntryAddedSnackbarTask(fragment, uris),
                            delayMillis);
                }
                break;

            default:
                throw new IllegalStateException();
        }
        return true;
    }

}
