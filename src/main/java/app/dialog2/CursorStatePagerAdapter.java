/*
 * Pages over the rows of a cursor while letting a set of raw row positions be hidden from the
 * pager. countWithFilter and moveCursorTo both read selectedPositions, so the page count and the
 * page-to-row mapping agree: the count drops by the hidden rows that lie inside the cursor, and
 * each page index is shifted past hidden rows before the cursor moves. The hidden set is carried
 * across recreation by SavedState, which wraps the superclass state in saveState and is unwrapped
 * in restoreState.
 */
package app.dialog2;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.Collections;
import java.util.NavigableSet;
import java.util.TreeSet;

import app.util2.CursorUtils;
import com.annimon.stream.internal.Operators;
import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentManager;
import com.annimon.stream.operator.ObjMapToInt;
import androidx.customview.view.AbsSavedState;
import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToIntFunction;

public abstract class CursorStatePagerAdapter extends CarouselAdapter {
    /**
     * Built once from the cursor given to the constructor, and empty when that cursor is null.
     */
    public final ArrayMap<String, Integer> columnIndexMap;

    /**
     * Raw cursor positions hidden from the pager, kept sorted so they can be walked or sliced in
     * ascending order.
     */
    public final NavigableSet<Integer> selectedPositions;

    public Cursor cursor;

    public CursorStatePagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm);
        selectedPositions = new TreeSet<>();
        columnIndexMap = cursor == null ? new ArrayMap<>() : CursorUtils.getColumnIndexMap(cursor, null);
        this.cursor = cursor;
    }

    @Override
    public int getCount() {
        return countWithFilter(true);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        Parcelable superState = null;
        if (state != null) {
            // Any failure here, such as a ClassCastException from a state of another class, still
            // hands superState to the superclass before rethrowing; superState is null if the cast
            // failed.
            try {
                SavedState savedState = (SavedState) state;
                superState = savedState.getSuperState();

                Collection<Integer> filteredPositions = savedState.selectedIds;

                // Clearing first makes a restored state replace the hidden set instead of merging
                // into it.
                selectedPositions.clear();

                if (filteredPositions != null) {
                    selectedPositions.addAll(filteredPositions);
                }
            } catch (Throwable e) {
                super.restoreState(superState, loader);
                throw e;
            }
        }
        super.restoreState(superState, loader);
    }

    @Override
    public Parcelable saveState() {
        Parcelable parcelable = super.saveState();
        // The superclass saves nothing without pages; AbsSavedState takes EMPTY_STATE for that.
        return new SavedState(parcelable != null ? parcelable : AbsSavedState.EMPTY_STATE, selectedPositions);
    }

    public int getColumnIndexOrThrow(String name) {
        Integer columnIndex = columnIndexMap.getOrDefault(name, null);
        // With a null cursor at construction the map is empty, so every lookup throws.
        if (columnIndex == null)
            throw new IllegalArgumentException();
        return columnIndex;
    }

    public int countWithFilter(boolean withFilter) {
        int result;
        final Cursor cursor = this.cursor;
        if (cursor == null)
            result = 0;
        else if (!withFilter || selectedPositions.isEmpty())
            result = cursor.getCount();
        else {
            // Only hidden positions below the row count are subtracted; for 5 rows and hidden {1,
            // 3, 7}, headSet(5) is {1, 3}, giving 3.
            result = cursor.getCount();
            result -= selectedPositions.headSet(result).size();
        }
        return result;
    }

    public Cursor moveCursorTo(int position, boolean withFilter) {
        Cursor result = null;
        final Cursor cursor;
        final NavigableSet<Integer> filteredPositions = selectedPositions;

        // Turns a page index into a raw row by stepping past each hidden row at or before it; with
        // hidden {1, 3}, page 2 passes 1 to become 3, then passes 3 to become 4.
        if (withFilter && !filteredPositions.isEmpty()) {
            for (int hidden : filteredPositions) {
                if (hidden > position)
                    break;
                position++;
            }
        }

        cursor = this.cursor;
        // Returns null rather than throwing when there is no cursor or the move fails, for example
        // past the last row.
        if (cursor != null && cursor.moveToPosition(position)) {
            result = cursor;
        }
        return result;
    }

    public Long getLongOrDefault(int position, boolean withFilter, int columnIndex, Long fallbackValue) {
        final Cursor cursor = moveCursorTo(position, withFilter);
        // An unreachable position is an error here, while a NULL column value yields the fallback.
        if (cursor == null)
            throw new IllegalStateException();
        else if (cursor.isNull(columnIndex))
            return fallbackValue;
        else
            return cursor.getLong(columnIndex);
    }

    public static final class SavedState extends AbsSavedState {
        public static final Creator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in, null);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }

            @Override
            public final SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }
        };

        public final Collection<Integer> selectedIds;

        public SavedState(Parcelable p, Collection<Integer> selectedIds) {
            super(p);
            // Keeps the collection it is given; saveState passes the live selectedPositions set.
            this.selectedIds = selectedIds;
        }

        public SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            int[] array = in.createIntArray();
            // A null array in the parcel becomes an empty list.
            selectedIds = (array == null) ? Collections.emptyList() : IntStream.of(array).boxed().collect(Collectors.toList());
        }

        @Override
        public final void writeToParcel(Parcel out, int flags) {
            // Writes the superclass state first and the ids second, the order the parcel
            // constructor reads them back.
            out.writeParcelable(getSuperState(), flags);
            Stream stream = Stream.of(selectedIds);
            ToIntFunction<Integer> toInt = Integer::intValue;
            out.writeIntArray(Operators.toIntArray(new ObjMapToInt<>(stream.iterator(), toInt)));
        }
    }
}
