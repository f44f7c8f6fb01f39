package app.archive.segments;

import data.provider.SegmentBookmarkColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import util.function.i_2;

import app.util2.CursorUtils;

/**
 * Builds an AND of IS clauses matching a bookmark's title, artist and album.
 */
public final class SegmentSelectionFunction implements i_2<SegmentTasks.SegmentBookmarkLookup.SegmentKey, String> {

    public static final SegmentSelectionFunction INSTANCE = new SegmentSelectionFunction();

    @Override
    public String apply(SegmentTasks.SegmentBookmarkLookup.SegmentKey segmentKey) {
        final v1.u_2 columnStream = v1.u_2.l0(new SegmentBookmarkColumns[]{SegmentBookmarkColumns.SEGMENT_TITLE,
                SegmentBookmarkColumns.SEGMENT_ARTIST, SegmentBookmarkColumns.SEGMENT_ALBUM});
        final i_2 qualifiedName = (i_2<SegmentBookmarkColumns, String>) SegmentBookmarkColumns::qualifiedName;
        final z1.a0_2 columnNames = new z1.a0_2<>(columnStream.b, qualifiedName);
        // Value order must match the column order: title, artist, album.
        final v1.u_2 valueStream = v1.u_2.l0(new String[]{segmentKey.title, segmentKey.artist, segmentKey.album});
        final Iterator values = valueStream.b;
        Objects.requireNonNull(values);
        // Pairs each column with its value as an IS clause
        final Iterator clauses = new z1.k0_2<>(columnNames, values, IsClauseFormatter.INSTANCE);
        final ArrayList<Object> clauseList = new ArrayList<>();
        while (clauses.hasNext()) {
            clauseList.add(clauses.next());
        }
        final int clauseCount = clauseList.size();
        // Rejects counts beyond the largest array size the VM can allocate.
        if (clauseCount >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] clauseArray = new Object[0];
        try {
            clauseArray = Arrays.copyOf(clauseArray, clauseCount);
        } catch (NoSuchMethodError e) {
            final Object[] newArray = (Object[]) u1.a.D(clauseArray, clauseCount);
            System.arraycopy(clauseArray, 0, newArray, 0, Math.min(clauseCount, 0));
            clauseArray = newArray;
        }
        final Object[] clauseSource = clauseList.toArray(clauseArray);
        final String[] selectionClauses = new String[clauseCount];
        System.arraycopy(clauseSource, 0, selectionClauses, 0, clauseCount);
        // A null field yields IS NULL with no marker, so a key with nulls takes fewer bind
        // arguments.
        return CursorUtils.joinNonEmpty("AND", selectionClauses);
    }
}
