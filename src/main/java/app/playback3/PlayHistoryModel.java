/*
 * Holds play-history episode items for a sticky-header list, plus a selection of integer pairs and
 * a current date that affect how items render. Changing either notifies the affected rows with
 * Payload.CHANGE: updateSelection notifies the rows picked out by FavoriteFilter before and after
 * the change, while setDate notifies every row. The date survives instance-state round trips under
 * STATE_KEY. updateRangeFromCursor rebuilds the item list from chosen cursor rows and records the
 * span of their played dates in dateRange.
 */
package app.playback3;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Range;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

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
import com.annimon.stream.operator.ObjMap;
import org.threeten.bp.Instant;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.Payload;

/**
 * Adapter of play history episode items.
 */
public final class PlayHistoryModel extends StickyHeaderAdapter<HistoryEpisodeItem> {
    public static final String STATE_KEY;

    static {
        // Builds the key by joining the class name and the mapped suffix with a dot, giving a
        // bundle key specific to this class.
        final Stream classNameParts = Stream.of(new String[]{PlayHistoryModel.class.getName()});
        final Stream suffixParts = Stream.of(new String[]{"NOW"});
        STATE_KEY = TextUtils.join(".", Stream.concat(classNameParts,
                suffixParts.map(UpperCaseMapper.INSTANCE))
                .toArray(FormatterArrayFactory.INSTANCE));
    }

    /**
     * Static, so one Formatter and its 256-char initial buffer are shared by every instance.
     */
    public static final Formatter FORMATTER = new Formatter(new StringBuilder(256), null);

    /**
     * Starts empty with capacity zero; updateSelection replaces its whole content.
     */
    public final ArraySet<Pair<Integer, Integer>> selection = new ArraySet<>(0);

    /**
     * Defaults to the moment the adapter is created; restored from the saved bundle and changed
     * through setDate.
     */
    public Instant date = Instant.now();

    /**
     * Null until updateRangeFromCursor runs, and again whenever it finds no usable rows.
     */
    public Range<Instant> dateRange;

    public PlayHistoryModel(@NonNull Object lifecycleOwner) {
        super(null, lifecycleOwner, true);
    }

    @CallSuper
    @Override
    public void onRestoreInstanceState(@NonNull Bundle b) {
        super.onRestoreInstanceState(b);
        // Reads back the bundle written by onSaveInstanceState under the same key.
        date = ThreeTenParcelables.readInstant(b.getBundle(STATE_KEY));
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(@NonNull Bundle b) {
        super.onSaveInstanceState(b);
        b.putBundle(STATE_KEY, ThreeTenParcelables.instantToBundle(date));
    }

    /** @return {@code true} if the selection changed. */
    public boolean updateSelection(@Nullable Set<Pair<Integer, Integer>> newSelection) {
        // A null argument means an empty selection.
        if (newSelection == null) newSelection = Collections.emptySet();

        // Equal sets return early so no rows are notified.
        if (selection.equals(newSelection)) return false;

        // The same filter runs before and after selection is replaced, so the two passes can pick
        // different rows.
        final FavoriteFilter filter = new FavoriteFilter(this);

        // Filtered items under the previous selection.
        final IntStream oldPositions = IntStream.range(0, getItemCount());
        // Pairs each position with its item via indexed(), keeps the pairs the filter accepts,
        // maps each through ItemValueMapper and drains the iterator into the set from
        // Collectors.toSet().
        final IntFunction oldItemAt = this::getItem;
        final Stream oldItems = oldPositions.mapToObj(oldItemAt).indexed();
        final ObjMap oldValues = new ObjMap<>(new ObjFilter<>(oldItems.iterator(), filter), ItemValueMapper.INSTANCE);
        final Collector oldCollector = (Collector) Collectors.toSet();
        final Object oldContainer = oldCollector.supplier().get();
        while (oldValues.hasNext()) {
            oldCollector.accumulator().accept(oldContainer, oldValues.next());
        }
        final Function oldFinisher = oldCollector.finisher();
        // Applies the finisher when there is one, otherwise the container is the result; this set
        // is extended by the second pass, so it has to stay mutable.
        final Set changed = (Set) (oldFinisher != null ? oldFinisher.apply(oldContainer) : oldContainer);
        // Replaced between the two passes so the first pass sees the old selection and the second
        // the new one.
        selection.clear();
        selection.ensureCapacity(newSelection.size());
        selection.addAll(newSelection);
        // Filtered items under the new selection.
        final IntStream newPositions = IntStream.range(0, getItemCount());
        final IntFunction newItemAt = this::getItem;
        final Stream newItems = newPositions.mapToObj(newItemAt).indexed();
        final ObjMap newValues = new ObjMap<>(new ObjFilter<>(newItems.iterator(), filter), ItemValueMapper.INSTANCE);
        final Collector newCollector = (Collector) Collectors.toSet();
        final Object newContainer = newCollector.supplier().get();
        while (newValues.hasNext()) {
            newCollector.accumulator().accept(newContainer, newValues.next());
        }
        final Function newFinisher = newCollector.finisher();
        // The union covers rows that stop or start matching: values {2, 5} before and {5, 7} after
        // notify 2, 5 and 7.
        changed.addAll((Collection) (newFinisher != null ? newFinisher.apply(newContainer) : newContainer));
        notifyRangesChanged(changed, Payload.CHANGE);
        return true;
    }

    /**
     * @return {@code true} if state changed after modifying the current date.
     */
    public boolean setDate(@Nullable Instant newDate) {
        // Objects.equals treats two nulls as equal, so setting null twice does nothing; null is an
        // accepted date.
        if (Objects.equals(newDate, date)) return false;

        date = newDate;
        final int itemCount = getItemCount();
        // Every row is notified because the date is not tied to particular items.
        notifyItemRangeChanged(0, itemCount, Payload.CHANGE);
        return true;
    }

    /**
     * Updates the adapter's items from the cursor rows at {@code positions}, and {@link #dateRange}
     * to span their played dates.
     */
    public void updateRangeFromCursor(@Nullable Cursor c, @Nullable List<Integer> positions, boolean animate) {
        // A null cursor counts as zero rows.
        final int itemCount = c == null ? 0 : c.getCount();
        final List<HistoryEpisodeItem> newItems;
        final Instant minDate;
        final Instant maxDate;
        // No rows or no positions yields an empty list and clears dateRange.
        if (itemCount == 0 || positions == null) {
            newItems = Collections.emptyList();
            minDate = maxDate = null;
        } else {
            final ArrayList<HistoryEpisodeItem> itemsBuilder = new ArrayList<>(positions.size());
            Instant minDateBuilder = null;
            Instant maxDateBuilder = null;
            for (Integer pos : positions) {
                // Positions the cursor cannot reach are skipped, so the list can be shorter than
                // positions.
                if (!c.moveToPosition(pos)) continue;
                // Built from the cursor's current row, so it has to come straight after
                // moveToPosition.
                final HistoryEpisodeItem e = new HistoryEpisodeItem(c, HistoryEpisodeItem.ActionMode.RELATIVE);
                itemsBuilder.add(e);
                final Instant itemMaxDate = CursorUtils.getAsMillisTimestampOr(e.values,
                        HistorySegmentColumns.DATE_PLAYED.columnName(), null);
                // Tracks earliest and latest played times in one pass: millis 300, 100, 200 give
                // min 100 and max 300.
                if (minDateBuilder == null || itemMaxDate.compareTo(minDateBuilder) < 0) {
                    minDateBuilder = itemMaxDate;
                }
                if (maxDateBuilder == null || itemMaxDate.compareTo(maxDateBuilder) > 0) {
                    maxDateBuilder = itemMaxDate;
                }
            }
            // Drops capacity left unused when positions were skipped.
            itemsBuilder.trimToSize();
            newItems = itemsBuilder;
            minDate = minDateBuilder;
            maxDate = maxDateBuilder;
        }
        // If every position was skipped min stays null, so dateRange is cleared while the empty
        // list is still applied.
        dateRange = minDate != null ? Range.create(minDate, maxDate) : null;
        updateDataSet(newItems, animate);
    }
}
