/*
 * Adapter for the segments of one playlist, built on SegmentAdapter. loadCursor turns each cursor
 * row into a PlaylistItem and submits the list. The fragment's message handler writes the shared
 * fields here (archive and episode ids, playing id, favorite flags), and PlaylistItem.bindHolder
 * reads them when drawing rows. Header clicks go to the listener given at construction, and
 * findPosition and indexOfItem map an item id to its position.
 */
package app.playlist2;

import android.content.Context;
import android.database.Cursor;
import android.util.ArrayMap;
import android.view.View;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.segments.SegmentAdapter;
import app.ui.headers.StickyHeaderAdapter;

import data.provider.SegmentColumns;

import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntPair;
import com.annimon.stream.function.IntPredicate;
import com.annimon.stream.IntStream;
import com.annimon.stream.Optional;
import com.annimon.stream.OptionalInt;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class PlaylistAdapter
        extends SegmentAdapter
        implements StickyHeaderAdapter.HeaderClickListener {

    /**
     * When true, items without a start offset are built disabled by CursorItemFactory.
     */
    public final boolean breaksEnabled;

    /**
     * The header listener passed to the constructor, cast there; it must be null or implement
     * HeaderClickListener, or construction throws ClassCastException.
     */
    public final StickyHeaderAdapter.HeaderClickListener delegate;
    /**
     * Ids taken from the loaded playlist row and reported as the range start and end.
     */
    public Integer archiveId;
    public Integer episodeId;
    /**
     * Id of the item now playing, or -1 when none; set by the playback handler and read by
     * bindHolder.
     */
    public long playingId = -1L;
    /**
     * Segment id to favorite flags; only flagged segments have an entry, and the handler replaces
     * the whole map at once.
     */
    public ArrayMap<Long, Long> favorites = new ArrayMap<>();

    public PlaylistAdapter(Object headerClickListener,
                           Context context, boolean breaksEnabled) {
        super(null, headerClickListener, false, context);
        this.breaksEnabled = breaksEnabled;
        this.delegate = (StickyHeaderAdapter.HeaderClickListener) headerClickListener;
    }

    @Override
    public void onHeaderClick(View header, int position) {
        StickyHeaderAdapter.HeaderClickListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onHeaderClick(header, position);
        }
    }

    @Override
    public Integer getRangeStart() {
        return this.archiveId;
    }

    @Override
    public Integer getRangeEnd() {
        return this.episodeId;
    }

    // Index of the item with the given id among the current items, or -1.
    public int findPosition(long id) {
        Optional match = Stream
                .of(this.getCurrentItems())
                .findIndexed(new ItemIdFilter(id));
        OptionalInt index;
        if (!match.isPresent()) {
            index = OptionalInt.empty();
        } else {
            // The first value of the IntPair is the match's index within getCurrentItems.
            int found = ((IntPair) match.orElse(null)).getFirst();
            index = OptionalInt.of(found);
        }
        return index.orElse(-1);
    }

    /**
     * Walks adapter positions from 0, skipping non-playlist items, and returns the first position
     * whose id matches, or -1; its cost grows with the list length.
     */
    public final int indexOfItem(long id) {
        final int count = this.getItemCount();
        for (int i = 0; i < count; i++) {
            IFlexible item = this.getItem(i);
            if (!(item instanceof PlaylistItem)) continue;
            if (id == ((PlaylistItem) item).getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The selected items, in the order of their positions.
     */
    public List<IFlexible> getSelectedItems() {
        return Stream.of(getSelectedPositions()).map(this::getItem).toList();
    }

    public void loadCursor(Cursor data, boolean checkSwipeRightOnAdapter,
                           boolean checkLeftDrawerOnAdapter) {
        List segments;
        // A null cursor submits an empty list, which clears the playlist.
        if (data == null) {
            segments = Collections.emptyList();
        } else {
            // Column names of the projection, as an array.
            Stream projection = Stream.of(PlaylistItem.PROJECTION);
            Function toColumnName = (Function<SegmentColumns, String>) SegmentColumns::columnName;
            Iterator names = new ObjMap<>(projection.iterator(), toColumnName);
            ArrayList nameList = new ArrayList<>();
            while (names.hasNext()) {
                nameList.add(names.next());
            }
            int size = nameList.size();
            if (size >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            // Makes an Object array of the right length to receive the names; if Arrays.copyOf is
            // missing at run time, an equal array is made by reflection.
            Object[] array = new Object[0];
            try {
                array = Arrays.copyOf(array, size);
            } catch (NoSuchMethodError e) {
                Object[] copy = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
                System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
                array = copy;
            }
            Object[] filled = nameList.toArray(array);
            // The projection's column names as a String array, in EnumSet order, which is the
            // enum's declaration order.
            String[] segmentColumns = new String[size];
            System.arraycopy(filled, 0, segmentColumns, 0, size);

            // One item per cursor row.
            IntStream rows = IntStream.range(0, data.getCount());
            // Rows the cursor cannot move to are skipped. Each kept row leaves the cursor
            // positioned on it, and CursorItemFactory reads that current row, which works because
            // filtering and mapping run lazily one row at a time.
            IntPredicate moveToRow = row -> data.moveToPosition(row);
            IntFilter validRows = new IntFilter(rows.iterator(), moveToRow);
            CursorItemFactory factory = new CursorItemFactory(this,
                    data,
                    segmentColumns);
            Iterator items = new IntMapToObj<>(validRows, factory);

            // The collector is driven by hand: supplier, accumulator for each item, then the
            // finisher if present, giving an unmodifiable list.
            Collector collector = Collectors.toUnmodifiableList();
            Object container = ((Collector) collector).supplier().get();
            while (items.hasNext()) {
                Object item = items.next();
                ((Collector) collector).accumulator().accept(container, item);
            }
            Function finisher = ((Collector) collector).finisher();
            segments = (List) (finisher != null ? finisher.apply(container) : container);
        }

        // Submits the new list, passing both flags through unchanged.
        this.submitItems(segments,
                checkSwipeRightOnAdapter,
                checkLeftDrawerOnAdapter);
    }
}
