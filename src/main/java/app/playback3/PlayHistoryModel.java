package app.playback3;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Range;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.ui.headers.StickyHeaderAdapter;
import app.util2.CursorUtils;
import app.util2.ThreeTenParcelables;
import data.provider.HistorySegmentColumns;
import z1.a0_2;

/**
 * Adapter of play history episode items.
 */
public final class PlayHistoryModel extends StickyHeaderAdapter<HistoryEpisodeItem> {
    /**
     * Built once when the class loads; saveState and restoreState both use it, so the saved date
     * is written and read under one key.
     */
    public static final String STATE_KEY;

    static {
        final v1.u_2 classNameParts = v1.u_2.l0(new String[]{PlayHistoryModel.class.getName()});
        final v1.u_2 suffixParts = v1.u_2.l0(new String[]{"NOW"});
        STATE_KEY = TextUtils.join(".", v1.u_2.m(classNameParts,
                new v1.u_2<>(suffixParts.c, new a0_2<>(suffixParts.b, KeyPartMapper.INSTANCE)))
                .x0(KeyPartArrayFactory.INSTANCE));
    }

    /**
     * One shared instance that appends into a single 256-char builder. Formatter is not
     * thread-safe, so callers share both the instance and its buffer.
     */
    public static final Formatter FORMATTER = new Formatter(new StringBuilder(256), null);

    public final t.c_2<Pair<Integer, Integer>> selection = new t.c_2<>(0);

    public jf.c_2 date = jf.c_2.w();

    public Range<jf.c_2> dateRange;

    public PlayHistoryModel(@NonNull Object lifecycleOwner) {
        super(null, lifecycleOwner, true);
    }

    @CallSuper
    @Override
    public void restoreState(@NonNull Bundle b) {
        // The superclass restores its state before the date is read from its own nested bundle.
        super.restoreState(b);
        date = ThreeTenParcelables.readInstant(b.getBundle(STATE_KEY));
    }

    @CallSuper
    @Override
    public void saveState(@NonNull Bundle b) {
        // The superclass saves its state first; the date goes into a separate nested bundle.
        super.saveState(b);
        b.putBundle(STATE_KEY, ThreeTenParcelables.instantToBundle(date));
    }

    /** @return {@code true} if the selection changed. */
    public boolean updateSelection(@Nullable Set<Pair<Integer, Integer>> newSelection) {
        // A null selection counts as empty, so clearing and passing null behave the same.
        if (newSelection == null) newSelection = Collections.emptySet();

        // Returns before anything is notified when the selection is unchanged.
        if (selection.equals(newSelection)) return false;

        // One filter instance is used for both passes, before and after the selection is replaced.
        final FavoriteFilter filter = new FavoriteFilter(this);

        // Filtered items under the previous selection.
        final v1.l_2 oldPositions = v1.l_2.B(0, f());
        final w1.o_2 oldItemAt = this::i0;
        final v1.u_2 oldItems = new v1.u_2<>(oldPositions.c, new z1.f_2<>(oldPositions.b, oldItemAt)).S();
        final a0_2 oldValues = new a0_2<>(new z1.u_2<>(oldItems.b, filter), ItemValueMapper.INSTANCE);
        final v1.g_2.g_3 oldCollector = (v1.g_2.g_3) v1.g_2.d();
        final Object oldContainer = oldCollector.a.get();
        while (oldValues.hasNext()) {
            oldCollector.b.a(oldContainer, oldValues.next());
        }
        final w1.i_2 oldFinisher = oldCollector.c;
        final Set changed = (Set) (oldFinisher != null ? oldFinisher.apply(oldContainer) : oldContainer);
        // Replaced only after the old values are collected; doing it earlier would gather the new
        // selection twice.
        selection.clear();
        selection.i(newSelection.size());
        selection.addAll(newSelection);
        // Filtered items under the new selection.
        final v1.l_2 newPositions = v1.l_2.B(0, f());
        final w1.o_2 newItemAt = this::i0;
        final v1.u_2 newItems = new v1.u_2<>(newPositions.c, new z1.f_2<>(newPositions.b, newItemAt)).S();
        final a0_2 newValues = new a0_2<>(new z1.u_2<>(newItems.b, filter), ItemValueMapper.INSTANCE);
        final v1.g_2.g_3 newCollector = (v1.g_2.g_3) v1.g_2.d();
        final Object newContainer = newCollector.a.get();
        while (newValues.hasNext()) {
            newCollector.b.a(newContainer, newValues.next());
        }
        final w1.i_2 newFinisher = newCollector.c;
        // The union of the old and new values is notified, so rows that left the selection are
        // refreshed as well as rows that joined it.
        changed.addAll((Collection) (newFinisher != null ? newFinisher.apply(newContainer) : newContainer));
        notifyRangesChanged(changed, je.f_2.CHANGE);
        return true;
    }

    /**
     * @return {@code true} if state changed after modifying the current date.
     */
    public boolean setDate(@Nullable jf.c_2 newDate) {
        // Equal dates, including both null, change nothing and return false.
        if (Objects.equals(newDate, date)) return false;

        date = newDate;
        final int itemCount = f();
        // Every item is notified, because the date is shared by all rows.
        b.d(0, itemCount, je.f_2.CHANGE);
        return true;
    }

    /**
     * Updates the adapter's items from the cursor rows at {@code positions}, and {@link #dateRange}
     * to span their played dates.
     */
    public void updateRangeFromCursor(@Nullable Cursor c, @Nullable List<Integer> positions, boolean animate) {
        // A null cursor is treated as an empty one.
        final int itemCount = c == null ? 0 : c.getCount();
        final List<HistoryEpisodeItem> newItems;
        final jf.c_2 minDate;
        final jf.c_2 maxDate;
        // With no rows or no positions, the items become empty and dateRange becomes null.
        if (itemCount == 0 || positions == null) {
            newItems = Collections.emptyList();
            minDate = maxDate = null;
        } else {
            final ArrayList<HistoryEpisodeItem> itemsBuilder = new ArrayList<>(positions.size());
            jf.c_2 minDateBuilder = null;
            jf.c_2 maxDateBuilder = null;
            for (Integer pos : positions) {
                // Positions the cursor cannot move to are skipped without any error.
                if (!c.moveToPosition(pos)) continue;
                final HistoryEpisodeItem e = new HistoryEpisodeItem(c, HistoryEpisodeItem.DateStyle.RELATIVE);
                itemsBuilder.add(e);
                // This one value per row sets both the lower bound and the upper bound of the
                // range.
                final jf.c_2 itemMaxDate = CursorUtils.getAsDurationOr(e.values,
                        HistorySegmentColumns.DATE_PLAYED.columnName(), null);
                if (minDateBuilder == null || itemMaxDate.compareTo(minDateBuilder) < 0) {
                    minDateBuilder = itemMaxDate;
                }
                if (maxDateBuilder == null || itemMaxDate.compareTo(maxDateBuilder) > 0) {
                    maxDateBuilder = itemMaxDate;
                }
            }
            // Skipped positions leave spare capacity in the list, which is released here.
            itemsBuilder.trimToSize();
            newItems = itemsBuilder;
            minDate = minDateBuilder;
            maxDate = maxDateBuilder;
        }
        // minDate is null only when no row was read, and then maxDate is null as well, so the
        // range is either complete or null.
        dateRange = minDate != null ? Range.create(minDate, maxDate) : null;
        Y0(newItems, animate);
    }
}
