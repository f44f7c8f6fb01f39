package app.actions;

import com.annimon.stream.function.IntPredicate;

public final class RowIdMatcher implements IntPredicate {

    public final PlaylistCursorAdapter adapter;

    public final long rowId;

    public final boolean includeHidden;

    /**
     * RowIdMatcher constructor.
     *
     * @param adapter     playlist cursor adapter to look the row ID up in
     * @param rowId       target row ID
     * @param countHidden whether hidden rows are counted
     */
    public RowIdMatcher(PlaylistCursorAdapter adapter,
                        long rowId, boolean countHidden) {
        this.adapter = adapter;
        this.rowId = rowId;
        this.includeHidden = countHidden;
    }

    /**
     * True when the row at position holds the target ID. getRowIdAt range-checks position against
     * the count for the same hidden-row setting.
     */
    @Override
    public final boolean test(int position) {
        long localRowId;
        PlaylistCursorAdapter adapter = this.adapter;
        {
            localRowId = adapter.getRowIdAt(
                    position,
                    includeHidden);
        }
        boolean result = (rowId == localRowId);
        return result;
    }

}
