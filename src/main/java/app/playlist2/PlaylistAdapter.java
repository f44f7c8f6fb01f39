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

import v1.u_2;

import z1.a0_2;

public final class PlaylistAdapter
        extends SegmentAdapter
        implements StickyHeaderAdapter.HeaderClickListener {

    public final boolean breaksEnabled;

    public final StickyHeaderAdapter.HeaderClickListener delegate;
    public Integer archiveId;
    public Integer episodeId;
    /**
     * -1 means no item is playing; binding and the playback handler both test for it.
     */
    public long playingId = -1L;
    /**
     * Maps segment id to flags; presence alone marks an item as favorite. The handler replaces the
     * whole map.
     */
    public ArrayMap<Long, Long> favorites = new ArrayMap<>();

    public PlaylistAdapter(Object headerClickListener,
                           Context context, boolean breaksEnabled) {
        // The same object is kept as delegate; a non-null argument that is not a
        // HeaderClickListener throws ClassCastException.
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
        v1.r_2 match = u_2
                .i0(this.b0())
                .F(new ItemIdFilter(id));
        v1.s_2 index;
        if (!match.a()) {
            index = v1.s_2.c;
        } else {
            int found = ((v1.k_2) match.a).a_4;
            index = new v1.s_2(found);
        }
        return index.a(-1);
    }

    /**
     * Linear scan that skips non-PlaylistItem entries. Example: items [subheader, id 5, id 9] and
     * id 9 gives 2.
     */
    public final int indexOfItem(long id) {
        final int count = this.f();
        for (int i = 0; i < count; i++) {
            me.f_2 item = this.i0(i);
            if (!(item instanceof PlaylistItem)) continue;
            if (id == ((PlaylistItem) item).getId()) {
                return i;
            }
        }
        return -1;
    }

    public void loadCursor(Cursor data, boolean checkSwipeRightOnAdapter,
                           boolean checkLeftDrawerOnAdapter) {
        List segments;
        // A null cursor submits an empty list, clearing the playlist.
        if (data == null) {
            segments = Collections.emptyList();
        } else {
            // Column names of the projection, as an array.
            u_2 projection = u_2.i0(PlaylistItem.PROJECTION);
            w1.i_2 toColumnName = (w1.i_2<SegmentColumns, String>) SegmentColumns::columnName;
            Iterator names = new a0_2<>(projection.b, toColumnName);
            ArrayList nameList = new ArrayList<>();
            while (names.hasNext()) {
                nameList.add(names.next());
            }
            int size = nameList.size();
            // 2147483639 is Integer.MAX_VALUE minus 8; larger sizes are rejected before
            // allocating.
            if (size >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] array = new Object[0];
            try {
                // The catch builds the same empty array by reflection on runtimes without
                // Arrays.copyOf.
                array = Arrays.copyOf(array, size);
            } catch (NoSuchMethodError e) {
                Object[] copy = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
                System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
                array = copy;
            }
            Object[] filled = nameList.toArray(array);
            String[] segmentColumns = new String[size];
            System.arraycopy(filled, 0, segmentColumns, 0, size);

            // One item per cursor row.
            v1.l_2 rows = v1.l_2.B(0, data.getCount());
            // Moving the cursor is a side effect that CursorItemFactory relies on, so each item
            // must be built right after its own move and before the next; a failed move drops that
            // row.
            w1.q_2 moveToRow = row -> data.moveToPosition(row);
            z1.c_2 validRows = new z1.c_2(rows.b, moveToRow);
            CursorItemFactory factory = new CursorItemFactory(this,
                    data,
                    segmentColumns);
            Iterator items = new z1.f_2<>(validRows, factory);

            v1.a collector = v1.g_2.e();
            Object container = ((v1.g_2.g_3) collector).a.get();
            while (items.hasNext()) {
                Object item = items.next();
                ((v1.g_2.g_3) collector).b.a(container, item);
            }
            w1.i_2 finisher = ((v1.g_2.g_3) collector).c;
            segments = (List) (finisher != null ? finisher.apply(container) : container);
        }

        this.submitItems(segments,
                checkSwipeRightOnAdapter,
                checkLeftDrawerOnAdapter);
    }
}
