/*
 * Keeps a queue list's playback and buffered positions and turns them into progress for each row.
 * setPlaybackPositions stores new positions, updatePlaybackValues gathers the rows (reversed when
 * isOrdered() is true), updateItemStates writes start, end and live on each TrackItem, and only
 * the rows that changed are notified with the PROGRESS_VALUES payload. The positions are written
 * to and read back from the saved instance state under keys from buildKey. Each change of the
 * current item is reported to a CurrentItemListener.
 */
package app.playback2;

import android.content.Context;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.constants.IntentKeys;
import app.segments.SegmentAdapter;
import app.ui.headers.StickyHeaderAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import org.threeten.bp.Duration;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMap;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToInt;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToIntFunction;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class PlaybackListAdapter extends SegmentAdapter implements StickyHeaderAdapter.HeaderClickListener {

    public static final String PLAYBACK_POSITION_KEY = buildKey("PLAYBACK_POSITION");
    public static final String PLAYBACK_BUFFERED_POSITION_KEY = buildKey("PLAYBACK_BUFFERED_POSITION");

    /**
     * Joins with dots IntentKeys.PREFIX, this class's simple name, STATE and then each given value
     * after UppercaseMapper; called with no values, the key ends in .STATE.
     */
    public static String buildKey(String... values) {
        Stream names = Stream.of(values);
        return TextUtils.join(".", Stream.concat(
                Stream.of(new String[]{IntentKeys.PREFIX, PlaybackListAdapter.class.getSimpleName(), "STATE"}),
                names.map(UppercaseMapper.INSTANCE)
        ).toArray(StringArrayFactory.INSTANCE));
    }

    /**
     * Last positions given to setPlaybackPositions; updateItemStates measures each track's
     * progress against them, and both are saved with the instance state.
     */
    public Duration playbackPosition = Duration.ZERO;
    public Duration bufferedPosition = Duration.ZERO;
    /**
     * Added by TrackItem.bindHolder to each row's start offset; a negative sum leaves that row
     * with a null position.
     */
    public Duration positionOffset = Duration.ZERO;
    public final StickyHeaderAdapter.HeaderClickListener headerClickListener;
    /**
     * Null unless the listeners object given to the constructor implements CurrentItemListener;
     * told of each change to currentItem.
     */
    public CurrentItemListener currentItemListener;
    /**
     * Returned as is by getRangeStart and getRangeEnd, and null until set.
     */
    public Integer rangeStart;
    public Integer rangeEnd;
    /**
     * The track where the updateItemStates walk stopped, when that track is active; otherwise
     * null.
     */
    @Nullable public TrackItem currentItem;
    /**
     * Read by TrackItem.bindHolder to pick NOW_PLAYING over NOW_PLAYING_ACCENT for the active row.
     */
    public int playbackState = PlaybackState.STATE_NONE;

    /**
     * Maps a segment id to its favorite id; a row whose id has an entry gets the FAVORITE_ACCENT
     * token.
     */
    public ArrayMap<Long, Long> favoriteIds = new ArrayMap<>();

    public PlaybackListAdapter(
            @NonNull List<IFlexible> queue,
            @Nullable Object listeners,
            @NonNull Context context) {

        super(null/*items*/, listeners, false/*stableIds*/, context);

        // A null listeners object passes this cast; a non-null one that does not implement
        // HeaderClickListener throws ClassCastException here.
        this.headerClickListener = (StickyHeaderAdapter.HeaderClickListener) listeners;
        this.currentItemListener = listeners instanceof CurrentItemListener
                ? (CurrentItemListener) listeners : null;
    }

    @Override
    public void onPostUpdate() {
        // Progress is recomputed after the superclass applies new items, so fresh TrackItem
        // objects take start, end and live from the current positions instead of their ZERO
        // defaults.
        super.onPostUpdate();

        updatePlaybackValues(); // trigger update
    }

    @Override
    public int getScrimResId() {
        return 0; // none
    }

    /**
     * Reads back the positions that onSaveInstanceState stored under the same keys.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Goes through setPlaybackPositions, so rows are recomputed and notified only when the
        // restored values differ from the current ones.
        setPlaybackPositions(
                (Duration) savedInstanceState.getSerializable(PLAYBACK_POSITION_KEY),
                (Duration) savedInstanceState.getSerializable(PLAYBACK_BUFFERED_POSITION_KEY));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(PLAYBACK_POSITION_KEY, this.playbackPosition);
        outState.putSerializable(PLAYBACK_BUFFERED_POSITION_KEY, this.bufferedPosition);
    }

    @Override
    public void onHeaderClick(View headerView, int scrollPosition) {
        // Header clicks go to the listeners object; nothing happens when it was null.
        if (this.headerClickListener != null) {
            this.headerClickListener.onHeaderClick(headerView, scrollPosition);
        }
    }

    @Override
    @Nullable
    public Integer getRangeStart() {
        return this.rangeStart;
    }

    @Override
    @Nullable
    public Integer getRangeEnd() {
        return this.rangeEnd;
    }

    /**
     * Returns null when the segment has no favorite entry.
     */
    @Nullable
    public Long getFavoriteId(long segmentId) {
        return this.favoriteIds.get(segmentId);
    }

    /**
     * Scans in adapter order and returns the first TrackItem whose isActive() is true, or
     * RecyclerView.NO_POSITION (-1) when none is, which includes an empty list.
     */
    public int findActiveIndex() {
        for (int i = 0, size = this.getItemCount(); i < size; i++) {
            IFlexible item = getItem(i);

            if (item instanceof TrackItem && (((TrackItem) item).isActive())) {
                return i;
            }
        }

        return RecyclerView.NO_POSITION;
    }

    /**
     * Returns the list indexes changed by updateItemStates; when both positions equal the stored
     * ones it returns an empty list and neither recomputes nor notifies.
     */
    public List<Integer> setPlaybackPositions(Duration playbackPosition, Duration bufferedPosition) {
        if (this.playbackPosition.equals(playbackPosition) &&
                this.bufferedPosition.equals(bufferedPosition)) {
            return Collections.emptyList();
        }

        this.playbackPosition = playbackPosition;
        this.bufferedPosition = bufferedPosition;

        return updatePlaybackValues();
    }

    /**
     * Builds the row list by hand through the collector's supplier, accumulator and optional
     * finisher. When isOrdered() is true the indexes run from size-1 down to 0, so list index k
     * holds adapter position size-1-k; with 5 rows, list index 1 is position 3. The indexes from
     * updateItemStates refer to that list, so they are mapped before the change notification,
     * while the returned list keeps the raw list indexes.
     */
    @NonNull
    public final ArrayList<Integer> updatePlaybackValues() {
        final int size = getItemCount();
        IntStream range = IntStream.range(0, size);
        final boolean ordered = isOrdered();
        IntStream indexes = ordered ? range.sorted((Comparator) ComparatorCompat.reverseOrder()) : range;
        IntFunction itemAt = this::getItem;
        Iterator iterator = new IntMapToObj<>(indexes.iterator(), itemAt);
        Collector collector = Collectors.toList();
        Object items = ((Collector) collector).supplier().get();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            ((Collector) collector).accumulator().accept(items, item);
        }
        Function finisher = ((Collector) collector).finisher();

        ArrayList<Integer> updatedIndexes = updateItemStates((List) (finisher != null ? finisher.apply(items) : items));
        // Nothing is notified when no row changed.
        if (!updatedIndexes.isEmpty()) {
            List changedPositions;
            if (!ordered) {
                changedPositions = updatedIndexes;
            } else {
                // map the indexes of the sorted items back to adapter positions
                LazyIterator indexIterator = new LazyIterator<>(updatedIndexes);
                ToIntFunction<Integer> toInt = Integer::intValue;
                ObjMapToInt intIterator = new ObjMapToInt<>(indexIterator, toInt);
                // Built with the same row count the reversed list was made from.
                ReverseIndexMapper positionMapper = new ReverseIndexMapper(size);
                IntMap positions = new IntMap(intIterator, positionMapper);
                changedPositions = Stream.of(positions).collect(Collectors.toList());
            }
            // The PROGRESS_VALUES payload lets TrackItem.bindHolder rebind only progress and tokens instead
            // of the whole row.
            notifyRangesChanged(changedPositions, SegmentAdapter.PartialUpdate.PROGRESS_VALUES);
        }

        return updatedIndexes;
    }

    /**
     * @return the list of indexes that was modified regarding {@link TrackItem#start},
     * {@link TrackItem#end} and {@link TrackItem#live}
     */
    @NonNull
    public final ArrayList<Integer> updateItemStates(List<IFlexible> items) {
        // Walks from the last item toward the first and computes each track from the playback and
        // buffered positions, clamped between zero and the track's end. The first track found
        // whose start fails isZero() stops the walk. Every earlier track is then set live, with start
        // and end at its own end. Indexes are added in descending order.
        ArrayList<Integer> updatedIndexes = new ArrayList<>(items.size());
        // Set to each active track the walk meets; only the track where the walk stops can be
        // active, since tracks visited before it have a zero start and the lower indexes are set
        // live.
        TrackItem currentUnselected = null;

        final int last = items.size() - 1;
        for (int i = last; i >= 0; i--) {
            IFlexible item = items.get(i);

            if (!(item instanceof TrackItem)) continue;

            TrackItem track = (TrackItem) item;

            Duration itemStart = track.getStartOffset();

            Duration start;
            Duration end;
            Duration buffered;
            boolean live;

            // Without a start offset the row shows no progress: start and buffered are zero and it
            // is not live.
            if (itemStart == null) {
                start = Duration.ZERO;
                buffered = Duration.ZERO;
                end = start;
                live = false;
            } else {
                // A missing duration falls back to MIN_DURATION for clamping, but hasEnd stays
                // false so such a row is never live.
                end = track.getEndPosition();
                final boolean hasEnd = end != null;
                if (end == null) {
                    end = TrackItem.MIN_DURATION;
                }
                // show current track position up to the end of the duration
                final Duration zero = Duration.ZERO;
                // Example: playback 90 s, buffered 100 s, start offset 60 s and duration 120 s
                // give start 30 s, buffered 40 s, not live; with playback 200 s, start becomes 140
                // s, is clamped to 120 s, and the row is live.
                start = playbackPosition.minus(itemStart);
                if (end.compareTo(start) <= 0) {
                    start = end;
                }
                // Clamping to zero comes after clamping to end, so a playback position before the
                // track's offset gives a zero start.
                if (zero.compareTo(start) >= 0) {
                    start = zero;
                }

                buffered = bufferedPosition.minus(itemStart);
                if (end.compareTo(buffered) <= 0) {
                    buffered = end;
                }
                if (zero.compareTo(buffered) >= 0) {
                    buffered = zero;
                }

                // Live needs a real duration and a start that has reached it.
                live = hasEnd && start.compareTo(end) >= 0;
            }

            // Start, buffered end and live are each written only when they differ, and the row
            // index is recorded once if any of them changed.
            boolean changed = false;
            if (!Objects.equals(track.start, start)) {
                changed = true;
                track.start = start;
            }

            if (!Objects.equals(track.end, buffered)) {
                changed = true;
                track.end = buffered;
            }

            if (track.live != live) {
                changed = true;
                track.live = live;
            }

            if (changed) {
                updatedIndexes.add(i);
            }

            if (track.isActive()) {
                currentUnselected = track;
            }

            // A zero start (position at or before the offset, or no offset) keeps the walk going
            // to the next lower index.
            if (start.isZero()) continue;

            // Every lower-index track, even one without a start offset, is marked finished: start
            // and end set to its duration, or MIN_DURATION when that is missing or zero, and live
            // set true.
            for (int j = i - 1; j >= 0; j--) {
                item = items.get(j);
                if (!(item instanceof TrackItem)) continue;

                TrackItem trackJ = (TrackItem) item;

                end = trackJ.getEndPosition();
                if (end == null || end.isZero()) {
                    end = TrackItem.MIN_DURATION;
                }

                changed = false;
                if (!Objects.equals(trackJ.start, end)) {
                    changed = true;
                    trackJ.start = end;
                }
                if (!Objects.equals(trackJ.end, end)) {
                    changed = true;
                    trackJ.end = end;
                }
                if (true != trackJ.live) {
                    changed = true;
                    trackJ.live = true;
                }

                if (changed) {
                    updatedIndexes.add(j);
                }
            }
            // Only the first track with a non-zero start reaches this point; the outer walk ends
            // here.
            break;
        }

        // Objects.equals uses TrackItem.equals, so the listener fires only when the current track
        // becomes a different track or becomes null.
        if (!Objects.equals(this.currentItem, currentUnselected)) {
            this.currentItem = currentUnselected;

            if (this.currentItemListener != null) {
                this.currentItemListener.onCurrentItemChanged(this, currentUnselected);
            }
        }

        return updatedIndexes;
    }

    /**
     * Receives the new current track, or null when no row is active.
     */
    public interface CurrentItemListener {
        void onCurrentItemChanged(PlaybackListAdapter adapter, @Nullable TrackItem currentItem);
    }
}
