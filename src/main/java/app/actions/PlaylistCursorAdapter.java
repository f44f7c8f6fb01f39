package app.actions;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.customview.view.AbsSavedState;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.einzelcode.woofmoo.R;

import app.dialog2.CursorStatePagerAdapter;
import app.playlist4.PlaylistFragment;
import app.util2.CursorUtils;
import app.util2.IndexChecks;

import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import com.annimon.stream.IntStream;

import com.annimon.stream.function.Function;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjIterate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.Collectors;
import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.operator.LongMapToInt;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.OptionalInt;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;
import com.annimon.stream.function.UnaryOperator;
import util.ArrayUtils;

/**
 * Pager adapter over a cursor of playlists. It keeps the current search
 * query and a set of selected playlist IDs, and supplies page titles,
 * falling back to an ad-hoc title for untitled playlists.
 */
public final class PlaylistCursorAdapter extends CursorStatePagerAdapter {

    /**
     * Weak reference to the {@link Context} used for titles.
     */
    public final WeakReference<Context> contextRef;

    /**
     * Set while a cursor swap changes the search query.
     *
     * @see #swapCursorWithQuery(Cursor, int, String)
     */
    public boolean queryChanged;

    /**
     * Selected playlist IDs; their positions are recomputed on every
     * {@link #notifyDataSetChanged()}.
     */
    public final ArraySet<Long> selectedIds = new ArraySet<>(0);

    /**
     * Position of the current cursor, or {@code null} without a cursor.
     */
    public Integer cursorPosition;

    /**
     * Current search query used by {@link #getItem(int)}.
     */
    public String searchQuery;

    /**
     * The adapter starts with no cursor. The context is held weakly, so titles and ad-hoc names
     * become null once it is gone.
     */
    public PlaylistCursorAdapter(FragmentManager fm, Context context) {
        super(fm, null);
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Swaps in a new {@link Cursor} (or none) together with its position
     * and search query.
     *
     * @param newCursor The new cursor to be used
     * @param position  The position belonging to {@code newCursor}.
     * @param query     The new query to be used.
     * @return the previously set cursor if it was replaced, otherwise {@code null}
     */
    public Cursor swapCursorWithQuery(Cursor newCursor, int position, String query) {
        {
            // Ignore a missing cursor for a position other than the current one.
            if (newCursor == null) {
                // A null cursor for another position is stale, and position, query and cursor all
                // stay as they are.
                if (!Objects.equals(cursorPosition, position)) {
                    return null;
                }
            }

            cursorPosition = (newCursor == null) ? null : position;
            // This is set before the swap so that getItemPosition() reports every page as POSITION_NONE while
            // notifyDataSetChanged() runs with the new query.
            queryChanged = !Objects.equals(searchQuery, query);
            searchQuery = query;
        }

        Cursor old = cursor;
        try {
            // Passing the same cursor again updates only position and query, returns null and
            // skips notifyDataSetChanged().
            if (newCursor != cursor) {
                cursor = newCursor;

                // Column indexes belong to the previous cursor.
                columnIndexMap.clear();

                if (newCursor != null) {
                    // Column indexes are rebuilt from the new cursor's column names.
                    ArrayMap<String, Integer> columnIndexMap = CursorUtils.getColumnIndexMap(newCursor, null /* columnNames */);
                    this.columnIndexMap.putAll((java.util.Map<String, Integer>) columnIndexMap);
                }

                notifyDataSetChanged();

                return old;
            }
            return null;
        } finally {
            // This is reset even when notifyDataSetChanged() throws, so later getItemPosition() calls compare playlist IDs again.
            queryChanged = false;
        }
    }

    /**
     * A page stays at the current position of its playlist ID. A changed query, no cursor, another
     * object type or an ID that is not found all force it to be re-created.
     */
    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter's POSITION_NONE.
        if (queryChanged || cursor == null || !(object instanceof PlaylistFragment)) {
            return -2;
        }

        PlaylistFragment fragment = (PlaylistFragment) object;
        Long playlistId = fragment.getPlaylistId();
        if (playlistId == null) {
            return -2;
        }

        // Hidden rows are counted, matching the positions used by getPageTitle(), getItem() and getItemId().
        int position = findPositionForId(playlistId, true);
        return (position == -1) ? -2 : position;
    }

    /**
     * Returns the title at {@code position}, or {@code null} for an invalid position.
     *
     * @param position The position in the data set.
     * @return Title for {@code position}.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // The lookup sits outside the try, so a missing TITLE column is not turned into a null
        // title.
        final int firstColumnIndex = getColumnIndexOrThrow(PlaylistColumns.TITLE.columnName());
        try {
            // Positions outside the checked range end in the catch below, which returns null.
            IndexChecks.checkIndex(position, 0, getCount());

            Cursor playlistCursor = moveCursorTo(position, true /* countHidden */);
            if (playlistCursor == null) {
                throw new IllegalStateException();
            }

            CharSequence displayTitle = playlistCursor.isNull(firstColumnIndex) ? null : playlistCursor.getString(firstColumnIndex);

            // Fallback to ad-hoc title.
            if (displayTitle == null) {
                Context context = contextRef.get();
                Resources resources = (context == null) ? null : context.getResources();
                CharSequence adHocTitle = (resources == null) ? null : PlaylistFragment.adHocPlaylistTitle(resources, getRowIdAt(position, true /* countHidden */));
                displayTitle = adHocTitle;
            }
            return displayTitle;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Recomputes the positions of the selected IDs before notifying the change.
     */
    @Override
    public void notifyDataSetChanged() {
        // Each selected ID is mapped to its position without hidden rows, and IDs not found (-1)
        // are dropped.
        try {
            Stream ids = Stream.of(selectedIds);
            ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
            ObjMapToLong longs = new ObjMapToLong<>(ids.iterator(), toLong);
            IdPositionResolver resolver = new IdPositionResolver(this);
            LongMapToInt positions = new LongMapToInt(longs, resolver);
            Iterator iterator = new IntFilter(positions, NotMinusOnePredicate.INSTANCE);
            ArrayList list = new ArrayList<>();
            while (iterator.hasNext()) {
                list.add(iterator.next());
            }
            selectedPositions.clear();
            selectedPositions.addAll(list);
        } finally {
            // The superclass notifyDataSetChanged() runs even when the recompute throws.
            super.notifyDataSetChanged();
        }
    }

    /**
     * Restores the query and the selected IDs. With null state the superclass still receives null,
     * and queryChanged is left unset.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        Parcelable super_state = null;
        try {
            if (state != null) {
                SavedState myState = (SavedState) state;
                Parcelable cursorPagerAdapterSavedState = myState.getSuperState();
                super_state = cursorPagerAdapterSavedState;

                searchQuery = myState.searchQuery;

                {
                    // Replaces the current selection rather than merging with it.
                    selectedIds.clear();
                    selectedIds.addAll(myState.selectedIds);
                }
            }
        } finally {
            super.restoreState(super_state, loader);
        }
    }

    @Override
    public Parcelable saveState() {
        Parcelable cursorPagerAdapterSavedState = super.saveState();
        // The live selectedIds collection is passed in, not a copy.
        return new SavedState(cursorPagerAdapterSavedState, searchQuery, selectedIds);
    }

    @Override
    public Fragment getItem(int position) {
        // Each page gets its row ID and the current search filter. Row ID 0 also gets the ad-hoc
        // name, or null when the context is gone.
        long rowId = getRowIdAt(position, true /* countHidden */);

        // Apply the search query, if any.
        String[] selection;
        String[] selectionArgs;
        {
            if (searchQuery != null) {
                Pair<String, String[]> pair = buildSearchArgs(searchQuery);

                // A one-element array holding the whole OR clause, or null for an empty query.
                selection = (pair.first == null) ? null : new String[]{pair.first};
                selectionArgs = pair.second;
            } else {
                selection = null;
                selectionArgs = null;
            }
        }

        // Row ID 0 is the ad-hoc playlist.
        CharSequence adHocName = null;
        if (rowId == 0) {
            Context context = contextRef.get();
            if (context != null) {
                adHocName = context.getText(R.string.notice_playlist_adhoc);
            }
        }

        return PlaylistFragment.newInstance(
                rowId, 0, adHocName, selection, selectionArgs);
    }

    /**
     * Item IDs are playlist row IDs, so pages follow their playlist when rows move.
     */
    @Override
    public long getItemId(int position) {
        return getRowIdAt(position, true /* countHidden */);
    }

    /**
     * Finds the single position holding {@code targetId}.
     *
     * @return position of {@code targetId}, or -1
     * @throws IllegalStateException if more than one position holds it
     */
    public final int findPositionForId(final long targetId, boolean countHidden) {
        // Linear scan over every position, reading a row ID at each one. For rows with IDs 5, 0
        // and 9, looking up 9 gives 2.
        int length = countWithFilter(countHidden);
        IntStream indexRange = IntStream.range(0, length);
        RowIdMatcher predicate = new RowIdMatcher(this, targetId, countHidden);
        IntFilter matches = new IntFilter(indexRange.iterator(), predicate);
        OptionalInt optional;
        // After the first hit the scan goes on looking for a second match, so a unique match still
        // visits every later position.
        if (matches.hasNext()) {
            int match = matches.nextInt();
            if (matches.hasNext()) {
                throw new IllegalStateException("IntStream contains more than one element");
            }
            optional = OptionalInt.of(match);
        } else {
            optional = OptionalInt.empty();
        }
        int position = optional.orElse(-1);
        return position;
    }

    /**
     * Translate position => rowId.
     *
     * @param position The position of the item within the adapter's data set whose row id
     *                 we want.
     * @return The id of the item at the specified position.
     */
    public long getRowId(int position) {
        return getRowIdAt(position, true /* countHidden */);
    }

    /**
     * Get row ID at a position.
     *
     * @param countHidden whether hidden rows are counted
     */
    public final long getRowIdAt(int index, boolean countHidden) {
        IndexChecks.checkIndex(index, 0, countWithFilter(countHidden));

        return getLongOrDefault(index, countHidden, getColumnIndexOrThrow(PlaylistColumns._ID.columnName()), null /* defaultValue */);
    }

    /**
     * See {@link PlaylistColumns#AUTO_DOWNLOAD}.
     *
     * @return {@code true} if the playlist at {@code position} has a non-zero
     * auto-download value, otherwise {@code false}.
     */
    public boolean isAutoDownload(int position) {
        IndexChecks.checkIndex(position, 0, countWithFilter(true));
        // Without an AUTO_DOWNLOAD column every playlist reports false instead of throwing.
        Integer columnIndex = columnIndexMap.get(PlaylistColumns.AUTO_DOWNLOAD.columnName());
        Boolean autoDownloadFlag;
        {
            if (columnIndex == null) {
                autoDownloadFlag = false;
            } else {
                Long longVal = getLongOrDefault(position, true, columnIndex, null /* defaultValue */);
                // Null and 0 both mean off, and any other value, for example 2, means on.
                autoDownloadFlag = (longVal != null && longVal != 0);
            }
        }
        return Objects.equals(Boolean.TRUE, autoDownloadFlag);
    }

    /**
     * Saved state holding the search query and the selected IDs.
     */
    public static final class SavedState extends AbsSavedState {

        /**
         * Standard creator for Parcelable instances.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel, null /* loader */);
            }

            @Override
            public SavedState createFromParcel(Parcel parcel, ClassLoader loader) {
                return new SavedState(parcel, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public final String searchQuery;
        public final Collection<Long> selectedIds;

        /**
         * Constructor called from {@link #CREATOR}
         */
        public SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);

            // Order matters.
            this.searchQuery = in.readString();

            // The long array comes back as a collection of boxed Long IDs.
            this.selectedIds = LongStream.of(in.createLongArray())
                    .boxed()
                    .collect(Collectors.toList());
        }

        /**
         * Stores the given collection itself. From saveState() this is the adapter's live set, so later
         * edits show up until it is written.
         */
        public SavedState(Parcelable p, String searchQuery, Collection<Long> selectedIds) {
            super(p);
            this.searchQuery = searchQuery;
            this.selectedIds = selectedIds;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(getSuperState(), flags);

            // Order matters.
            out.writeString(this.searchQuery);
            {
                // Unboxes the IDs into a long[] written after the query string.
                Stream ids = Stream.of(selectedIds);
                ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
                long[] primitives = Operators.toLongArray(new ObjMapToLong<>(ids.iterator(), toLong));
                out.writeLongArray(primitives);
            }
        }

    }

    /**
     * Builds a selection matching {@code searchQuery} in the title,
     * subtitle or description.
     *
     * @return pair of selection ("LIKE" clauses joined with OR) and its
     * arguments, both {@code null} for an empty query
     */
    public static Pair<String, String[]> buildSearchArgs(String searchQuery) {
        // A null or empty query means no filter, so both parts are null.
        if (TextUtils.isEmpty(searchQuery)) {
            return Pair.create(null, null);
        }
        // The fields are searched in this order, and clauses and arguments follow it.
        final PlaylistEntryColumns[] FIELDS = (PlaylistEntryColumns[]) Stream
                .of(new PlaylistEntryColumns[]{PlaylistEntryColumns.TITLE, PlaylistEntryColumns.SUBTITLE, PlaylistEntryColumns.DESCRIPTION})
                .toArray(FieldArrayFactory.INSTANCE);

        // One "<column> LIKE ?" clause per field.
        Stream fieldStream = Stream.of(FIELDS);
        Function toQualifiedName = (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName;
        ObjMap qualifiedNames = new ObjMap<>(fieldStream.iterator(), toQualifiedName);
        Iterator iterator = new ObjMap<>(qualifiedNames, LikeClauseMapper.INSTANCE);
        ArrayList list = new ArrayList<>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        int size = list.size();
        // Array-length guard. With the three fields above, size is 3 and it never triggers.
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        // Builds a null-filled Object array of length size, which toArray fills before the copy
        // into String[].
        Object[] template = new Object[0];
        try {
            template = Arrays.copyOf(template, size);
        } catch (NoSuchMethodError e) {
            Object[] copy = (Object[]) ArrayUtils.newArray(template, size);
            System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
            template = copy;
        }
        Object[] clauseObjects = list.toArray(template);
        String[] clauses = new String[size];
        System.arraycopy(clauseObjects, 0, clauses, 0, size);
        String selection = CursorUtils.joinWithOperator("OR", clauses);

        // The same "%query%" argument for every clause.
        String selectionArg = String.format("%%%s%%", searchQuery);
        UnaryOperator repeat = UnaryOperator.Util.identity();
        ObjIterate repeated = new ObjIterate<>(selectionArg, repeat);
        // One argument per field, so the argument count always equals the clause count.
        long count = FIELDS.length;
        if (count < 0L) {
            throw new IllegalArgumentException("maxSize cannot be negative");
        }
        String[] selectionArgs = (String[]) (count == 0L ? Stream.empty() : Stream.of(new ObjLimit<>(repeated, count)))
                .toArray(StringArrayFactory.INSTANCE);
        return Pair.create(selection, selectionArgs);
    }

}
