/*
 * Applies the result of a background favorite-bookmark query to the segment list on the handler's
 * thread. It turns the bookmark rows into a map from each matching segment in the adapter to its
 * bookmark id. It then finds the rows whose favorite status may have changed, which are rows that
 * were favorites before or are favorites now, swaps the new map into the adapter and redraws only
 * those rows. Results are dropped if the query was cancelled, the adapter or view is gone, or the
 * list is null.
 */
package app.segments;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;

import app.feed2.SegmentsParser.Segment;

import data.provider.SegmentBookmarkColumns;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import androidx.collection.ArraySet;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class ResultHandler implements Handler.Callback {
    public final SegmentsFragment fragment;

    public ResultHandler(SegmentsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        final SegmentsFragment fragment = this.fragment;
        @SuppressWarnings("unchecked")
        final ArrayMap<Segment, Long> favorites;

        // msg.what must be the ordinal of a PostExecuteAction; an out-of-range value throws before
        // the switch runs.
        SegmentsFragment.PostExecuteAction action = SegmentsFragment.PostExecuteAction.values()[msg.what];
        switch (action) {
            case ON_POST_EXECUTE_QUERY_FAVORITE_SEGMENTS:
                if (fragment.cancellationSignal.isCanceled()) {
                    return true;
                }

                if (fragment.adapter == null || fragment.getView() == null) {
                    return true;
                }

                ArrayList<ContentValues> list = (ArrayList<ContentValues>) msg.obj;
                if (list != null) {
                    favorites = new ArrayMap<>(list.size());
                    final String ID = SegmentBookmarkColumns._ID.columnName();
                    final String TITLE = SegmentBookmarkColumns.SEGMENT_TITLE.columnName();
                    final String ARTIST = SegmentBookmarkColumns.SEGMENT_ARTIST.columnName();
                    final String ALBUM = SegmentBookmarkColumns.SEGMENT_ALBUM.columnName();

                    // Rows without an id are skipped. If two bookmarks match the same segment, the
                    // later row's id wins because put overwrites.
                    for (ContentValues row : list) {
                        final Long _id = row.getAsLong(ID);
                        if (_id == null) {
                            continue;
                        }
                        final String title = row.getAsString(TITLE);
                        final String artist = row.getAsString(ARTIST);
                        final String album = row.getAsString(ALBUM);
                        // Segments of all track items in the adapter that match this bookmark
                        final IntStream range = IntStream.range(0, fragment.adapter.getItemCount());
                        final IntFunction getItem = fragment.adapter::getItem;
                        final Stream items = range.mapToObj(getItem)
                                .select(TrackSegmentItem.class);
                        // Scans every adapter position for each bookmark row and keeps the
                        // segments whose title, artist and album equal the row's values, with null
                        // matching null.
                        Iterator segmentLineIterator = new ObjFilter<>(
                                new ObjMap<>(items.iterator(), ItemKeyFunction.INSTANCE),
                                new TrackKeyFilter(title, artist, album));
                        while (segmentLineIterator.hasNext()) {
                            favorites.put((Segment) segmentLineIterator.next(), _id);
                        }
                    }
                } else {
                    return true;
                }

                PlaylistSegmentAdapter adapter = fragment.adapter;

                // Example that bookmarks were added, but now removed. Then segments are reloaded.
                //  - Old favorite mappings (Segment->bookmark_id) exist in adapter
                //  - No new favorite mappings exist.
                // Put the Segment from each old favorite bookmark into a set 'allKeys'.
                // SegmentLines are present from the current playlist, so item to be
                // refreshed is found.

                // key=segment, value=newdbid
                final Map<Segment, Long> mergedFavs = adapter.favoriteIds;

                // The union is needed so that segments losing their favorite status are redrawn as
                // well as segments gaining it.
                ArraySet<Segment> allKeys = new ArraySet<>(mergedFavs.keySet());
                // Several k/v pairs in oldFavs/newFavs may represent the same key
                allKeys.addAll(favorites.keySet());

                ArraySet<Integer> changedRows;
                // linear search
                {
                    final int count = adapter.getItemCount();
                    // Caches segment-to-row for every item already scanned, so later keys seen
                    // during an earlier scan are found without rescanning.
                    androidx.collection.ArrayMap<Segment, Integer> visitedSet = new androidx.collection.ArrayMap<>(count);
                    changedRows = new ArraySet<>(allKeys.size());
                    Iterator<Segment> iterator = null;
                    while (true) {
                        if (iterator == null) {
                            iterator = allKeys.iterator();
                        }
                        if (!iterator.hasNext()) {
                            break;
                        }
                        Segment seg = iterator.next();
                        Integer row = (Integer) visitedSet.getOrDefault(seg, null);
                        if (row != null) {
                            // segment was already present in previous iteration.
                            changedRows.add(row);
                            continue;
                        }
                        // At this point, there is a favorite bookmark for which the corresponding
                        // segment was never seen. Choose that listitem for re-draw.
                        int i = 0;
                        while (i < count) {
                            IFlexible item = adapter.getItem(i);
                            if (item instanceof TrackSegmentItem) {
                                final Segment k1 = ((TrackSegmentItem) item).track;
                                visitedSet.put(k1, i);
                                if (k1.equals(seg)) {
                                    changedRows.add(i);
                                    break;
                                }
                            }
                            ++i;
                        }
                    }

                    visitedSet.clear();
                }

                // The map is replaced only after the changed rows are computed, because the old
                // keys come from the previous map.
                adapter.favoriteIds = favorites;
                adapter.notifyRangesChanged(changedRows, SegmentAdapter.PartialUpdate.STATUS_TOKENS);
                break;
            default:
                throw new IllegalStateException();

        }
        return true;
    }
}
