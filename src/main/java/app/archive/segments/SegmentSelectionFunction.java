/*
 * Builds a selection that matches segment bookmarks on the title, artist and album of a segment
 * key. The qualified name of each column is paired with the key's value through IsClauseFormatter,
 * and the three clauses are joined with AND.
 */
package app.archive.segments;

import data.provider.SegmentBookmarkColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import com.annimon.stream.function.Function;

import app.util2.CursorUtils;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjZip;
import com.annimon.stream.Stream;
import util.ArrayUtils;

public final class SegmentSelectionFunction implements Function<ProviderBatchOps.SegmentLookupTask.SegmentKey, String> {

    public static final SegmentSelectionFunction INSTANCE = new SegmentSelectionFunction();

    @Override
    public String apply(ProviderBatchOps.SegmentLookupTask.SegmentKey segmentKey) {
        // Column order here must match the value order below, title then artist then album,
        // because the zip pairs them by position.
        final Stream columnStream = Stream.of(new SegmentBookmarkColumns[]{SegmentBookmarkColumns.SEGMENT_TITLE,
                SegmentBookmarkColumns.SEGMENT_ARTIST, SegmentBookmarkColumns.SEGMENT_ALBUM});
        final Function qualifiedName = (Function<SegmentBookmarkColumns, String>) SegmentBookmarkColumns::qualifiedName;
        final ObjMap columnNames = new ObjMap<>(columnStream.iterator(), qualifiedName);
        // Null values are kept so each column still gets a clause; a null artist, for example,
        // gives an IS NULL test on the artist column.
        final Stream valueStream = Stream.of(new String[]{segmentKey.title, segmentKey.artist, segmentKey.album});
        final Iterator values = valueStream.iterator();
        Objects.requireNonNull(values);
        // Pairs each column with its value as an IS clause
        final Iterator clauses = new ObjZip<>(columnNames, values, IsClauseFormatter.INSTANCE);
        // The clauses are collected into a list and copied into an exact-size String array for the
        // join.
        final ArrayList<Object> clauseList = new ArrayList<>();
        while (clauses.hasNext()) {
            clauseList.add(clauses.next());
        }
        final int clauseCount = clauseList.size();
        if (clauseCount >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] clauseArray = new Object[0];
        try {
            clauseArray = Arrays.copyOf(clauseArray, clauseCount);
        } catch (NoSuchMethodError e) {
            final Object[] newArray = (Object[]) ArrayUtils.newArray(clauseArray, clauseCount);
            System.arraycopy(clauseArray, 0, newArray, 0, Math.min(clauseCount, 0));
            clauseArray = newArray;
        }
        final Object[] clauseSource = clauseList.toArray(clauseArray);
        final String[] selectionClauses = new String[clauseCount];
        System.arraycopy(clauseSource, 0, selectionClauses, 0, clauseCount);
        // Worked case: title "A", artist null and album "B" give title IS ?, artist IS NULL and
        // album IS ?, joined by AND.
        return CursorUtils.joinWithOperator("AND", selectionClauses);
    }
}
