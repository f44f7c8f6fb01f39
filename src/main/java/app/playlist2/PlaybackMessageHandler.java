/*
 * Applies results posted to the playlist fragment's handler, picking the action from the message's
 * what code. The actions are: updating which item is playing and optionally scrolling to it,
 * taking over archive and episode ids from a loaded playlist row, stopping the refresh indicator,
 * or replacing the favorite flags. Each branch first checks the fragment's cancellation signal and
 * does nothing once it is canceled. Changes are written into the adapter's shared fields and
 * followed by range notifications, mostly with a partial-update payload so rows refresh only the
 * affected parts.
 */
package app.playlist2;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.einzelcode.woofmoo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.threeten.bp.Duration;

import app.segments.SegmentAdapter;

import app.archive.segments.ProviderBatchOps;

import data.provider.PlaylistEntryColumns;
import data.provider.SegmentColumns;

import androidx.collection.ArraySet;

import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjTakeUntil;
import com.annimon.stream.operator.ObjTakeWhile;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class PlaybackMessageHandler implements Handler.Callback {

    public final SegmentsPlaylistFragment owner;

    public PlaybackMessageHandler(SegmentsPlaylistFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        SegmentsPlaylistFragment owner = this.owner;

        SegmentAdapter.PartialUpdate progressUpdate =
                SegmentAdapter.PartialUpdate.PROGRESS_VALUES;
        SegmentAdapter.PartialUpdate tokensUpdate =
                SegmentAdapter.PartialUpdate.STATUS_TOKENS;

        // Looking the code up in PostExecuteAction and taking its ordinal gives back msg.what
        // itself, so the case numbers are the action ordinals; a code outside the enum's range
        // throws before the switch is reached.
        switch (SegmentsPlaylistFragment.PostExecuteAction.values()[msg.what].ordinal()) {
            case 0: {
                // Playback position changed: update the playing item.
                if (!owner.cancellationSignal.isCanceled()) {
                    // The message object holds the playback position in milliseconds; null or a
                    // negative value gives no position, so no item counts as playing.
                    final Long id = (Long) msg.obj;
                    // A non-zero arg1 asks to scroll the list to the playing item.
                    final boolean scrollToItem = msg.arg1 != 0;
                    final Duration position = id != null && id >= 0L
                        ? Duration.ofMillis(id) : null;

                    final PlaylistAdapter adapter1 = owner.adapter;

                    PlaylistItem playingItem = null;
                    if (position != null && !position.isNegative()) {
                        // Only playlist items that have a start offset take part, so
                        // StartOffsetFilter never sees a null offset.
                        Stream stream = Stream
                                .of(adapter1.getCurrentItems())
                                .select(PlaylistItem.class)
                                .filterNot(NullStartOffsetFilter.INSTANCE);

                        StartOffsetFilter filt =
                                new StartOffsetFilter(position);

                        // takeWhile suits items in ascending offset order, and takeUntil, which
                        // also keeps the first matching item, suits the descending order used when
                        // isOrdered is true. In both cases findLast yields the latest item that
                        // started at or before the position. Example: offsets 0, 60 and 120 s with
                        // position 90 s give 0, 60 ascending or 120, 60 descending, so the 60 s
                        // item is playing.
                        playingItem = (PlaylistItem) (adapter1.isOrdered()
                                ? stream.takeUntil(filt)
                                : stream.takeWhile(filt))
                                .findLast()
                                .orElse(null);
                    }

                    final long newPlayingId =
                            playingItem != null ? playingItem.getId() : -1L;
                    final long oldPlayingId = adapter1.playingId;

                    // Nothing is redrawn when the playing item stays the same.
                    if (newPlayingId != oldPlayingId) {
                        int oldPlayingPosition = oldPlayingId != -1L ?
                                adapter1.indexOfItem(oldPlayingId) :
                                -1;

                        /** Mutate state. */

                        adapter1.playingId = newPlayingId;

                        int newPlayingPosition = newPlayingId != -1L ?
                                adapter1.indexOfItem(newPlayingId) :
                                -1;

                        int positionStart;
                        int itemCount;
                        // If either row is unknown (nothing was or is playing, or the id is no
                        // longer listed), every row is refreshed; otherwise only the span between
                        // the two rows, inclusive. Example: old row 7 and new row 4 give start 4
                        // and count 4.
                        if (oldPlayingPosition == -1 ||
                                newPlayingPosition == -1) {
                            positionStart = 0;
                            itemCount = adapter1.getItemCount();
                        } else {
                            positionStart = Math.min(
                                    oldPlayingPosition,
                                    newPlayingPosition
                            );
                            itemCount = Math.abs(oldPlayingPosition - newPlayingPosition) + 1;
                        }

                        // Two notifications with separate payloads let each bound row refresh its
                        // status tokens and its progress values.
                        adapter1.notifyItemRangeChanged(
                                positionStart,
                                itemCount,
                                tokensUpdate
                        );
                        adapter1.notifyItemRangeChanged(positionStart,
                                itemCount,
                                progressUpdate);
                    }

                    if (scrollToItem && playingItem != null &&
                            owner.recyclerView != null) {
                        // The global position counts headers too, matching what the layout manager
                        // scrolls to; -1 means the item is not in the list.
                        int position1 = owner.adapter.getGlobalPositionOf(playingItem);
                        if (position1 != -1) {
                            int dist = 0;
                            // With sticky headers shown, the row is placed one subheader height
                            // below the top so the sticky header does not cover it.
                            if (owner.adapter.areHeadersShown() &&
                                    owner.adapter.areHeadersSticky()) {
                                dist = owner.getResources().getDimensionPixelOffset(R.dimen.subheader_height);
                            }

                            LinearLayoutManager layoutManager = (LinearLayoutManager)
                                    owner.recyclerView.getLayoutManager();
                            layoutManager.scrollToPositionWithOffset(position1, dist);
                        }
                    }
                }
                break;
            }

            case 1: {
                // Playlist row loaded: take over its archive and episode ids.
                if (owner.cancellationSignal.isCanceled()) return true;
                // The message object is the loaded rows; only the first row is read, and a null or
                // empty result leaves the adapter unchanged.
                List<ContentValues> items =
                        (List<ContentValues>) msg.obj;
                if (items == null || items.isEmpty()) return true;
                ContentValues values = items.get(0);
                PlaylistAdapter adapter = owner.adapter;
                String columnName = PlaylistEntryColumns.ARCHIVE_ID.columnName();
                Integer archiveId = values.getAsInteger(columnName);
                // The adapter reports these ids as its range start and end, so every row is
                // rebound without a payload whenever either id changes.
                if (!Objects.equals(archiveId, adapter.archiveId)) {
                    adapter.archiveId = archiveId;
                    int itemCount = adapter.getItemCount();
                    adapter.notifyItemRangeChanged(0, itemCount, null);
                }
                columnName = PlaylistEntryColumns.EPISODE_ID.columnName();
                Integer episodeId = values.getAsInteger(columnName);
                if (!Objects.equals(episodeId, adapter.episodeId)) {
                    adapter.episodeId = episodeId;
                    int itemCount = adapter.getItemCount();
                    adapter.notifyItemRangeChanged(0, itemCount, null);
                }
                break;
            }

            case 2: {
                // Stop the refresh indicator.
                if (owner.cancellationSignal.isCanceled()) break;
                SwipeRefreshLayout swipeRefreshLayout =
                        owner.swipeRefreshLayout;
                // With no refresh layout there is nothing to stop.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                break;
            }

            case 3: {
                // Favorite flags loaded.
                if (owner.cancellationSignal.isCanceled()
                        || owner.adapter == null || owner.getView() == null) break;
                // Each row carries a segment id and, under ID_ALIAS, its flags; rows without flags
                // are skipped, so the new map holds only flagged segments.
                ArrayList<ContentValues> values =
                        (ArrayList<ContentValues>) msg.obj;
                if (values == null) break;
                ArrayMap<Long, Long>
                        favorites = new ArrayMap<>(values.size());
                String columnName = SegmentColumns._ID.columnName();
                for (ContentValues v : values) {
                    Long flags = v.getAsLong(ProviderBatchOps.SegmentUpdateTask.ID_ALIAS);
                    if (flags == null) continue;
                    Long key = v.getAsLong(columnName);
                    favorites.put(key, flags);
                }

                PlaylistAdapter adapter = owner.adapter;

                // Ids whose favorite state may have changed.
                ArraySet<Long> positions = new ArraySet<>(adapter.favorites.keySet());
                // Union of the old and new keys, so segments that lost their flags are redrawn as
                // well.
                positions.addAll(favorites.keySet());

                int count = adapter.getItemCount();
                // Cache of id to row, filled as rows are scanned; an id already passed in an
                // earlier scan is answered from it without scanning again.
                androidx.collection.ArrayMap<Long, Integer> lookup1Map =
                        new androidx.collection.ArrayMap<>(count);
                ArraySet<Integer> positionSet =
                        new ArraySet<>(positions.size());
                for (Iterator<Long> iterator = null;;) {
                    if (iterator == null) {
                        iterator = positions.iterator();
                    }
                    if (!iterator.hasNext()) break;
                    long itemId = iterator.next();
                    Integer position = lookup1Map.get(itemId);
                    if (position != null) {
                        positionSet.add(position);
                        continue;
                    }
                    // Scans from row 0, caching each playlist item's row until the wanted id turns
                    // up; an id not in the list adds no position.
                    for (Integer i = 0; i < count; i++) {
                        IFlexible thisItem = adapter.getItem(i);
                        if (!(thisItem instanceof PlaylistItem)) {
                            continue;
                        }
                        long id = ((PlaylistItem) thisItem).getId();
                        lookup1Map.put(id, i);
                        if (id == itemId) {
                            positionSet.add(i);
                            break;
                        }
                    }
                }
                lookup1Map.clear();

                // The new map is stored before notifying, so rows rebind with the new flags.
                adapter.favorites = favorites;

                /** Notify that the local model has changed. */
                adapter.notifyRangesChanged(
                        positionSet,
                        tokensUpdate
                );

                break;
            }

            default: {
                throw new IllegalArgumentException();
            }
        }
        return true;
    }
}
