/*
 * Loads segment rows for a batch of ids in the background and returns them as a list of
 * ContentValues. The static block fixes the projection: two segment columns plus the playlist id
 * under an alias. doInBackground turns the incoming Long array into an IN selection with matching
 * string arguments. It runs that query through the content resolver with the task's cancellation
 * signal and copies the cursor into ContentValues. When done is set and fewer rows come back than
 * ids were requested, an entry is appended for each missing id; a null cursor or a cancelled query
 * gives null.
 */
package app.browser.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.text.TextUtils;

import app.util2.CursorUtils;

import data.provider.PlaylistColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import androidx.collection.ArraySet;

import util.ArrayUtils;

import com.annimon.stream.function.ToLongFunction;

import com.annimon.stream.iterator.PrimitiveIterator;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.function.LongFunction;
import com.annimon.stream.operator.LongMapToObj;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;

public final class PlaylistEntryLoader extends QueryTask
{
    /**
     * The column name under which the playlist id appears in the query results, made from
     * PlaylistColumns._ID by ProviderContract.toAlias.
     */
    public static final String idAlias;
    public static final String[] DEFAULT_PROJECTION;
    static
    {
        final PlaylistColumns playlistIdColumn = PlaylistColumns._ID;
        // This must be assigned before DEFAULT_PROJECTION is built, because the aliased column
        // text below uses it.
        idAlias = ProviderContract.toAlias(playlistIdColumn);

        // Segment columns followed by the aliased playlist ID column
        final Stream columnStream = Stream.of(new SegmentColumns[]{SegmentColumns._ID, SegmentColumns.PLAYLIST_ENTRY_ID});
        final Function nameMapper = (Function<SegmentColumns, String>) SegmentColumns::qualifiedName;
        // The result order is segment id, playlist entry id, then the playlist id renamed to
        // idAlias, which gives it a column name apart from the segment id. The array factory makes
        // toArray return a real String[], so the cast holds.
        DEFAULT_PROJECTION = (String[]) Stream.concat(columnStream.map(nameMapper),
                Stream.of(new String[]{String.format("%s AS %s", playlistIdColumn.qualifiedName(), idAlias)}))
                .toArray(PlaylistProjectionArrayFactory.INSTANCE);
    }

    public PlaylistEntryLoader(Context context, CancellationSignal cancellationSignal)
    {
        super(context, cancellationSignal);
    }

    @Override
    public Object doInBackground(Object[] objects)
    {
        // The arguments must be a Long[]; another array type throws ClassCastException.
        final Long[] ids = (Long[]) objects;
        final int idsSize = ids.length;
        // Null ids are dropped here, so ids2 can be shorter than the input; for example, {3, null,
        // 8} becomes [3, 8].
        final Stream idStream = Stream.of(ids).withoutNulls();
        final ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
        final Iterator idIterator = idStream.iterator();
        final long[] ids2 = Operators.toLongArray(new ObjMapToLong<>(idIterator, toLong));

        final ContentResolver resolver = getContext().getContentResolver();
        final SegmentColumns idColumn = SegmentColumns._ID;

        // One "?" placeholder per requested ID
        final ObjGenerate placeholders = new ObjGenerate<>(PlaceholderSupplier2.INSTANCE);
        // This equals the number of non-null ids, which keeps the placeholders in step with the
        // selection arguments built below.
        final long placeholderCount = ids2.length;
        if (placeholderCount < 0L)
            throw new IllegalArgumentException("maxSize cannot be negative");
        final Stream placeholderStream;
        // With no ids the stream is empty and the selection ends in an empty IN list.
        if (placeholderCount == 0L)
            placeholderStream = Stream.empty();
        else
            placeholderStream = Stream.of(new ObjLimit<>(placeholders, placeholderCount));
        // For ids [3, 8] the selection is the qualified segment id column, then IN, then two
        // placeholders joined by a comma and a space.
        final String selection = String.format("%s IN (%s)", idColumn.qualifiedName(),
                TextUtils.join(", ", placeholderStream.toArray()));

        // Each id becomes its decimal text, so 8 becomes "8", because selection arguments are
        // strings.
        final LongStream argStream = LongStream.of(ids2);
        final LongFunction toText = String::valueOf;
        final PrimitiveIterator.OfLong argSource = argStream.iterator();
        final LongMapToObj argIterator = new LongMapToObj<>(argSource, toText);
        final ArrayList argList = new ArrayList<>();
        while (argIterator.hasNext())
            argList.add(argIterator.next());
        final int size = argList.size();
        // Sizes at or above Integer.MAX_VALUE minus 8 are rejected before any array is allocated.
        if (size >= 2147483639L)
            throw new IllegalArgumentException("Stream size exceeds max array size");
        // The template starts empty, so either branch only allocates an Object[] of length size:
        // Math.min(size, 0) is always 0, so nothing is copied. ArrayUtils.newArray builds the
        // array when Arrays.copyOf is missing at run time.
        Object[] template = new Object[0];
        try
        {
            template = Arrays.copyOf(template, size);
        }
        catch (NoSuchMethodError e)
        {
            final Object[] resized = (Object[]) ArrayUtils.newArray(template, size);
            System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
            template = resized;
        }
        // The template is already long enough, so toArray fills it in place.
        final Object[] args = argList.toArray(template);
        // The values are copied into a String[] because the resolver takes String[] selection
        // arguments.
        final String[] selectionArgs = new String[size];
        System.arraycopy(args, 0, selectionArgs, 0, size);

        final String[] projection = this.projection;
        final ArrayList result;
        // try-with-resources closes the cursor on every exit, including the early null return and
        // cancellation. No sort order is given, so the rows follow the provider's default order.
        try (Cursor cursor = resolver.query(ProviderContract.Segments.CONTENT_URI, projection, selection, selectionArgs,
                null, cancellationSignal))
        {
            // A null cursor reaches the caller as null, not as an empty list.
            if (cursor == null)
                return null;

            result = CursorUtils.cursorToContentValuesList(cursor, null);

            // Add an entry holding only the ID for each requested ID that was not loaded
            if (done && result.size() < ids2.length)
            {
                // For example, if ids [3, 8, 11] are requested and rows come back for 3 and 11,
                // the loaded set is {3, 11}. Id 8 is then missing and gets one entry built under
                // this unqualified column name.
                final String idColumnName = idColumn.columnName();

                // Create a set of the loaded segment IDs
                final LazyIterator resultSource = new LazyIterator<>(result);
                final ColumnLongGetter idExtractor = new ColumnLongGetter(idColumnName);
                final ObjMap loadedIdsMapped = new ObjMap<>(resultSource, idExtractor);
                final Predicate notNull = Predicate.Util.notNull();
                // Rows whose id cannot be read are dropped, so they never count as loaded.
                final Iterator loadedIdIterator = new ObjFilter<>(loadedIdsMapped, notNull);
                final ArrayList loadedIds = new ArrayList<>();
                while (loadedIdIterator.hasNext())
                    loadedIds.add(loadedIdIterator.next());
                // The set answers a membership check for each requested id, and repeated loaded
                // ids collapse into one.
                final ArraySet resultIds = new ArraySet<>(0);
                resultIds.addAll(loadedIds);

                // And the missing IDs
                final LongStream missingIds = LongStream.of(ids2).filterNot(new IdSetMembershipTest(resultIds));
                // Duplicate requested ids count twice in the size test above, so this branch can
                // run when every id was found, and then it adds nothing. A missing id requested
                // twice gets two entries.
                final LongToContentValues valuesMapper = new LongToContentValues(idColumnName);
                final PrimitiveIterator.OfLong missingSource = missingIds.iterator();
                final LongMapToObj missingIterator = new LongMapToObj<>(missingSource, valuesMapper);
                final ArrayList contentValuesList = new ArrayList<>();
                while (missingIterator.hasNext())
                    contentValuesList.add(missingIterator.next());

                // The missing-id entries go after the loaded rows, so the list does not follow the
                // requested order.
                result.addAll(contentValuesList);
            }
        }
        catch (OperationCanceledException ignored)
        {
            // A query cancelled through the signal ends the task with null, as a null cursor does.
            return null;
        }

        return result;
    }
}
