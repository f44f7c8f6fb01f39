/*
 * Handles the fragment's messages, treating message.what as an ordinal of
 * PlaylistFragment.PlaylistEvent to pick a branch. Download tracking runs as a loop. INITIALIZE
 * collects the entries' download IDs and starts a DownloadStatusTask whose result comes back as
 * DOWNLOADS_UPDATE. That branch applies the rows to the items and, while any entry is pending,
 * running or paused, posts INITIALIZE again after the configured period. Other events refresh the
 * playback position, show snackbars for enqueued, cancelled and copied downloads, refresh rows
 * after a file scan and toggle the playing header. Each branch first checks the fragment's
 * cancellationSignal.
 */
package app.playlist4;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;

import com.einzelcode.woofmoo.R;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import com.google.android.material.snackbar.Snackbar;

import download.DownloadHelper;

import util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.util2.SnackbarUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Collector;
import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMapToInt;
import com.annimon.stream.function.Predicate;
import eu.davidea.flexibleadapter.Payload;
import com.annimon.stream.internal.Compat;

public final class PlaylistMessageHandler implements Handler.Callback {
    /**
     * Fragment whose adapter, uiHandler, callbacks and views the branches read and update.
     */
    public final PlaylistFragment fragment;

    public PlaylistMessageHandler(final PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean handleMessage(final Message message) {
        //noinspection UnnecessaryLocalVariable
        final PlaylistFragment f = fragment;
        // message.what must be a PlaylistEvent ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException before any branch runs.
        switch (PlaylistFragment.PlaylistEvent.values()[message.what]) {
            case INITIALIZE: {
                if (!f.cancellationSignal.isCanceled()) {
                    // Only PlaylistEntryItem rows are considered; select skips headers and other
                    // item types in the adapter.
                    final Stream entries = Stream.of(f.adapter.getCurrentItems()).select(PlaylistEntryItem.class);
                    final Function<PlaylistEntryItem, Object> toDownloadId = ItemMetadataMapper.INSTANCE;
                    // Null results from ItemMetadataMapper are filtered out, so entries that map
                    // to nothing add no ID to the query.
                    final ObjFilter downloadIds = new ObjFilter<>(new ObjMap<>(entries.iterator(), toDownloadId), Predicate.Util.notNull());
                    final ArrayList<Object> list = new ArrayList<>();
                    while (downloadIds.hasNext()) {
                        list.add(downloadIds.next());
                    }
                    final int size = list.size();
                    if (size >= 2147483639L) {
                        throw new IllegalArgumentException("Stream size exceeds max array size");
                    }
                    Object[] template = new Object[0];
                    try {
                        template = Arrays.copyOf(template, size);
                    } catch (NoSuchMethodError e) {
                        // fall back when Arrays.copyOf is unavailable
                        final Object[] copy = (Object[]) Compat.newArrayCompat(template, size);
                        System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
                        template = copy;
                    }
                    final Object[] source = list.toArray(template);
                    final Long[] ids = new Long[size];
                    // Copying into a Long array throws ArrayStoreException if the mapper produced
                    // a non-Long value.
                    System.arraycopy(source, 0, ids, 0, size);
                    // With no IDs, no status task starts and no DOWNLOADS_UPDATE follows from this
                    // branch, so the polling round stops here.
                    if (size > 0) {
                        final DownloadStatusTask task = new DownloadStatusTask(f.requireContext());
                        // The task's result is posted to uiHandler as a DOWNLOADS_UPDATE message,
                        // where this handler applies it.
                        task.setCallback(f.uiHandler, PlaylistFragment.PlaylistEvent.DOWNLOADS_UPDATE.ordinal());
                        task.execute(ids);
                    }
                }
                break;
            } case PLAYER_STATE_POLL: {
                if (!f.cancellationSignal.isCanceled()) {
                    // A state carried in message.obj is used as it is; otherwise the fragment's
                    // current state is fetched. Reposted polls carry no obj, so they always fetch
                    // fresh state.
                    final PlaybackStateCompat playbackState = message.obj == null
                            ? f.getPlaybackState()
                            : (PlaybackStateCompat) message.obj;
                    if (playbackState != null) {
                        f.updatePlaybackPosition(playbackState);
                    }
                    // arg1 holds the poll interval in milliseconds; zero or less makes this a
                    // one-shot update.
                    final long pollInterval = message.arg1;
                    if (pollInterval > 0) {
                        // Message.obtain copies what, arg1 and target, so the copy reposts the
                        // same event with the same interval to the same handler. obj is cleared so
                        // the next tick does not reuse a stale state.
                        final Message update = Message.obtain(message);
                        update.obj = null;
                        update.getTarget().sendMessageDelayed(update, pollInterval);
                    }
                }
                break;
            } case DOWNLOADS_UPDATE: {
                if (!f.cancellationSignal.isCanceled()) {
                    //noinspection unchecked
                    final List<ContentValues> cvs = (List<ContentValues>) message.obj;
                    if (cvs != null) {
                        final PlaylistDataSource adapter = f.adapter;
                        final int count = adapter.getItemCount();
                        // Maps each entry's download ID to its adapter position. If two entries
                        // share an ID, the later position overwrites the earlier one, so only that
                        // row is updated.
                        final ArrayMap<Long, Integer> positionMap = new ArrayMap<>(count);
                        for (int i = 0; i < count; i ++) {
                            final Object item = adapter.getItem(i);
                            if (item instanceof PlaylistEntryItem) {
                                final Long entryId = ((PlaylistEntryItem) item).getDownloadId();
                                if (entryId != null) {
                                    positionMap.put(entryId, i);
                                }
                            }
                        }
                        final ArraySet<Integer> changedPositions = new ArraySet<>(positionMap.size());
                        for (final ContentValues cv : cvs) {
                            // Rows whose ID matches no current entry are ignored.
                            final Integer position = positionMap.get(cv.getAsLong(DownloadManager.COLUMN_ID).longValue());
                            if (position == null) {
                                continue;
                            }
                            final PlaylistEntryItem item = adapter.getItem(
                                    position,
                                    PlaylistEntryItem.class);
                            // changes becomes 1 as soon as any stored field actually differs, so
                            // rows whose values are unchanged are not notified.
                            int changes = 0;
                            final int status = cv.getAsInteger(DownloadManager.COLUMN_STATUS);
                            final Integer reason = cv.getAsInteger(DownloadManager.COLUMN_REASON);
                            // Status and reason are compared together; the reason is kept in
                            // downloadPriority and compared with Objects.equals because the column
                            // may be null.
                            if (!(item.downloadStatus == status
                                        && Objects.equals(reason, item.downloadPriority))) {
                                changes |= 1;
                                item.downloadStatus = status;
                                item.downloadPriority = reason;
                            }
                            // Size and progress are refreshed only for paused, running, pending or
                            // failed downloads. A successful download keeps its last values, and
                            // any other status throws IllegalStateException.
                            switch (status) {
                                case DownloadManager.STATUS_PAUSED:
                                case DownloadManager.STATUS_RUNNING:
                                case DownloadManager.STATUS_PENDING:
                                case DownloadManager.STATUS_FAILED:
                                    final Long totalSize = cv.getAsLong(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                                    final Long bytesDownloaded = cv.getAsLong(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                                    // A missing total size is stored as -1, so a null totalSize
                                    // counts as a change only if the item did not already hold -1.
                                    changes |= item.fileSize == (totalSize == null ? -1 : totalSize)
                                            ? 0
                                            : 1;
                                    item.fileSize = totalSize == null ? -1 : totalSize;
                                    // Downloaded bytes default to 0 when absent and are clamped at
                                    // 0, so a reported -5 is stored as 0.
                                    final long newProgress = Math.max(0, bytesDownloaded == null ? 0 : bytesDownloaded);
                                    changes |= newProgress == item.downloadProgress
                                            ? 0
                                            : 1;
                                    item.downloadProgress = newProgress;
                                    break;
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    break;
                                default:
                                    throw new IllegalStateException();
                            }
                            if (changes != 0) {
                                changedPositions.add(position);
                            }
                        }
                        // All changed rows are notified in one call with the CHANGE_DOWNLOAD kind,
                        // even when the set is empty.
                        adapter.notifyRangesChanged(changedPositions, PlaylistDataSource.ChangeKind.CHANGE_DOWNLOAD);
                        // Callbacks hear onPlaylistBound only when at least one row changed and a
                        // callbacks object is attached.
                        if (!changedPositions.isEmpty()
                                && f.callbacks != null) {
                            f.callbacks.onPlaylistBound(f);
                        }
                    }
                    // keep polling while any download is still pending, running or paused
                    boolean repeat = false;
                    // hasPendingProgress gates the scan, and the loop over the ItemFieldExtractor
                    // values stops at the first matching status.
                    if (f.hasPendingProgress()) {
                        final Stream entries = Stream.of(f.adapter.getCurrentItems()).select(PlaylistEntryItem.class);
                        final ObjMap statuses = new ObjMap<>(entries.iterator(), ItemFieldExtractor.INSTANCE);
                        while (statuses.hasNext()) {
                            final int status = (Integer) statuses.next();
                            if (status == DownloadManager.STATUS_PENDING
                                    || status == DownloadManager.STATUS_RUNNING
                                    || status == DownloadManager.STATUS_PAUSED) {
                                repeat = true;
                                break;
                            }
                        }
                    }
                    if (repeat) {
                        // The delay comes from the playlist_fragment_download_update_period
                        // resource and also travels as arg1 of the rescheduled INITIALIZE message.
                        final int interval = f.requireContext().getResources()
                                .getInteger(R.integer.playlist_fragment_download_update_period);
                        f.uiHandler.sendMessageDelayed(f.uiHandler.obtainMessage(
                                PlaylistFragment.PlaylistEvent.INITIALIZE.ordinal(),
                                interval,
                                0), interval);
                    }
                }
                break;
            } case DOWNLOADS_ENQUEUED: {
                if (!f.cancellationSignal.isCanceled()) {
                    final DownloadHelper.EnqueueDownloadsTask.EnqueueResponse response = (DownloadHelper.EnqueueDownloadsTask.EnqueueResponse) message.obj;
                    // The snackbar appears only for a non-empty response and when an anchor view
                    // exists; the ID count picks the plural form and fills it in.
                    if (response != null
                            && !response.downloadIds.isEmpty()) {
                        final View anchor = f.getAnchorView();
                        if (anchor != null) {
                            final Resources r = f.getResources();
                            final Snackbar snackbar = Snackbar.make(
                                    anchor,
                                    r.getQuantityString(R.plurals.snackbar_download_enqueued, response.downloadIds.size(), response.downloadIds.size()),
                                    Snackbar.LENGTH_LONG);
                            // Undo is wired to a BulkActionClickListener holding the same
                            // response.
                            snackbar.setAction(R.string.action_undo, new BulkActionClickListener(f, response));
                            ArrayUtils.showSnackbar(snackbar, R.id.system_window_inset_bottom, snackbar, Gravity.BOTTOM);
                        }
                    }
                }
                break;
            } case FILESYSTEM_SCAN: {
                if (!f.cancellationSignal.isCanceled()) {
                    final PlaylistFileCleanupTask.CleanupResult result = (PlaylistFileCleanupTask.CleanupResult) message.obj;
                    // IDs from the scan result are boxed into a set, and any that also appear in
                    // result.positions are removed, so ids {4, 7, 9} with positions {7} leave {4,
                    // 9}.
                    final Set shortSet = LongStream.of(result.ids)
                            .boxed()
                            .collect(Collectors.toSet());
                    shortSet.removeAll(LongStream.of(result.positions)
                            .boxed()
                            .collect(Collectors.toList()));
                    final PlaylistDataSource adapter = f.adapter;
                    // The remaining IDs are mapped to adapter positions and positions of -1 are
                    // dropped. Each survivor then passes through UnfinishedItemFilter, which also
                    // calls setDownloadSucceeded(false) on that item.
                    final IntFilter positions = new IntFilter(
                            new IntFilter(
                                    new ObjMapToInt<>(new LazyIterator<>(shortSet), new IdToPositionFunction(f)),
                                    IsNotMinusOne.INSTANCE),
                            new UnfinishedItemFilter(f));
                    // The collector is driven by hand: create the container, add each surviving
                    // position, then apply the finisher if there is one. The resulting set is
                    // notified with Payload.CHANGE.
                    final Collector collector = (Collector) Collectors.toSet();
                    final Object container = collector.supplier().get();
                    while (positions.hasNext()) {
                        collector.accumulator().accept(container, positions.next());
                    }
                    final Function finisher = collector.finisher();
                    adapter.notifyRangesChanged((Iterable) (finisher != null ? finisher.apply(container) : container), Payload.CHANGE);
                }
                break;
            } case DOWNLOAD_CANCELLED: {
                if (!f.cancellationSignal.isCanceled()) {
                    final DownloadHelper.RemoveDownloadsTask.RemoveResult result = (DownloadHelper.RemoveDownloadsTask.RemoveResult) message.obj;
                    // A removal count of 0 leaves the branch without a snackbar.
                    if (result.removedCount == 0) {
                        break;
                    }

                    final View anchor = f.getAnchorView();
                    if (anchor != null) {
                        final Resources r = f.getResources();
                        final Snackbar snackbar = Snackbar.make(
                                anchor,
                                r.getQuantityString(R.plurals.snackbar_download_cancelled, result.removedCount, result.removedCount),
                                Snackbar.LENGTH_LONG);
                        // Anchoring goes through SnackbarUtils with the system_window_inset_bottom
                        // ID and bottom gravity before the snackbar is shown.
                        SnackbarUtils.setAnchorView(snackbar, R.id.system_window_inset_bottom);
                        SnackbarUtils.setAnchorGravity(snackbar, Gravity.BOTTOM);
                        snackbar.show();
                    }
                }
                break;
            } case DOWNLOAD_FILE_COPIED: {
                // Besides the cancellation check, both f.getView() and f.getHost() must be non-null.
                if (!f.cancellationSignal.isCanceled()
                        && f.getView() != null
                        && f.getHost() != null) {
                    // obj carries the copy's exception, null on success, and arg1 the copied
                    // length. On success that length is formatted with Formatter.formatFileSize;
                    // on error a fixed text is shown without the size.
                    final Exception error = (Exception) message.obj;
                    final int fileLength = message.arg1;
                    final View anchor = f.getAnchorView();
                    if (anchor != null) {
                        final Snackbar snackbar = Snackbar.make(
                                anchor,
                                error == null
                                        ? f.getString(R.string.snackbar_download_copy_finished, Formatter.formatFileSize(f.requireContext(), fileLength))
                                        : f.getText(R.string.snackbar_download_copy_error),
                                Snackbar.LENGTH_LONG);
                        SnackbarUtils.setAnchorView(snackbar, R.id.system_window_inset_bottom);
                        SnackbarUtils.setAnchorGravity(snackbar, Gravity.BOTTOM);
                        snackbar.show();
                    }
                }
                break;
            } case PLAYER_PLAYING_CHANGE: {
                // The adapter null check comes before the cancellation check, so this event is
                // ignored until the adapter exists.
                if (f.adapter != null
                        && !f.cancellationSignal.isCanceled()) {
                    final PlaylistDataSource adapter = f.adapter;
                    // Objects.equals(true, obj) holds only for a Boolean true payload; null or any
                    // other object counts as not playing.
                    final boolean playing = Objects.equals(
                            true,
                            message.obj);
                    // the playing header is shown only while playback is active
                    if (playing && !adapter.getScrollableHeaders().contains(adapter.noticeItem)) {
                        // Adding only when the header is absent and removing only when it is
                        // present keeps a single copy of the header.
                        adapter.addScrollableHeader(adapter.noticeItem);
                    } else if (!playing && adapter.getScrollableHeaders().contains(adapter.noticeItem)) {
                        adapter.removeScrollableHeader(adapter.noticeItem);
                    }
                }
                break;
            } default: {
                // Any PlaylistEvent without a branch here throws IllegalArgumentException.
                throw new IllegalArgumentException();
            }
        }
        // Every event that reaches the end returns true, telling the Handler the message was
        // consumed.
        return true;
    }
}
