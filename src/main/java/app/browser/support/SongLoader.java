/*
 * Fetches playlist rows, holding id and title, for a batch of ids in the background and returns
 * them as a list of ContentValues. The static block builds the two-column projection as a String
 * array. doInBackground drops null ids and builds an IN selection with one "?" per id and the ids
 * as string arguments. It queries the playlists URI with the task's cancellation signal. When done
 * is set and fewer rows come back than ids were requested, an entry holding only the id is
 * appended for each missing one; a null cursor or a cancelled query returns null.
 */
package app.browser.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.text.TextUtils;

import app.util2.CursorUtils;

import data.provider.PlaylistColumns;
import data.provider.ProviderContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import androidx.collection.ArraySet;

import util.ArrayUtils;

import com.annimon.stream.function.ToLongFunction;

import com.annimon.stream.internal.Operators;

import com.annimon.stream.iterator.PrimitiveIterator;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.function.LongFunction;
import com.annimon.stream.operator.LongMapToObj;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;

public final class SongLoader extends QueryTask
{
    /**
     * Holds the qualified id and title column names, in that order.
     */
    public static final String[] DEFAULT_PROJECTION;
    static
    {
        // Qualified names of the ID and title columns
        final Stream columnStream = Stream.of(new PlaylistColumns[]{PlaylistColumns._ID, PlaylistColumns.TITLE});
        final Function nameMapper = (Function<PlaylistColumns, String>) PlaylistColumns::qualifiedName;
        final Iterator iterator = new ObjMap<>(columnStream.iterator(), nameMapper);
        final IntFunction arrayFactory = SongProjectionArrayFactory.INSTANCE;
        final ArrayList list = new ArrayList<>();
        while (iterator.hasNext())
            list.add(iterator.next());
        // size is 2 here, one for each column.
        final int size = list.size();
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
        final Object[] items = list.toArray(template);
        // The Object[] result is copied into a String[] so that DEFAULT_PROJECTION can be cast to
        // String[].
        final Object[] names = (Object[]) arrayFactory.apply(size);
        System.arraycopy(items, 0, names, 0, size);
        DEFAULT_PROJECTION = (String[]) names;
    }

    public SongLoader(Context context, CancellationSignal cancellationSignal, Handler handler, int delay)
    {
        super(context, cancellationSignal);
        // Unlike PlaylistEntryLoader, this loader also hands a handler and a delay to QueryTask
        // through setCallback.
        setCallback(handler, delay);
    }

    @Override
    public Object doInBackground(Object[] objects)
    {
        // The arguments must be a Long[]; another array type throws ClassCastException.
        final Long[] songIds = (Long[]) objects;
        final int songIdsSize = songIds.length;
        // Null ids are removed, so {5, null, 9} becomes [5, 9], and every later count uses the
        // shorter length.
        final Stream idStream = Stream.of(songIds).withoutNulls();
        final ToLongFunction toLong = (ToLongFunction<Long>) Long::longValue;
        final Iterator idIterator = idStream.iterator();
        final long[] songIds2 = Operators.toLongArray(new ObjMapToLong<>(idIterator, toLong));

        final ContentResolver resolver = getContext().getContentResolver();
        final String[] projection = this.projection;
        final PlaylistColumns idColumn = PlaylistColumns._ID;

        // One "?" placeholder per requested ID
        final ObjGenerate placeholders = new ObjGenerate<>(PlaceholderSupplier.INSTANCE);
        // This equals the number of non-null ids, which keeps the placeholders in step with the
        // selection arguments built below.
        final long placeholderCount = songIds2.length;
        if (placeholderCount < 0L)
            throw new IllegalArgumentException("maxSize cannot be negative");
        final Stream placeholderStream;
        // No ids means an empty stream and an IN clause with nothing between its parentheses.
        if (placeholderCount == 0L)
            placeholderStream = Stream.empty();
        else
            placeholderStream = Stream.of(new ObjLimit<>(placeholders, placeholderCount));
        // For ids [5, 9] this gives the qualified id column followed by IN (?, ?).
        final String selection = String.format("%s IN (%s)", idColumn.qualifiedName(),
                TextUtils.join(", ", placeholderStream.toArray()));

        final LongStream argStream = LongStream.of(songIds2);
        // Ids become decimal strings, so 9 becomes "9", because selection arguments are strings.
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
        // The template is empty, so either branch only allocates an Object[] of length size and
        // copies nothing.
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
        // The template is already long enough, so toArray fills it instead of allocating another
        // array.
        final Object[] args = argList.toArray(template);
        // The values are copied one by one into a String[], the type the resolver takes.
        final String[] selectionArgs = new String[size];
        System.arraycopy(args, 0, selectionArgs, 0, size);

        final ArrayList result;
        // try-with-resources closes the cursor on every exit path. No sort order is given, so the
        // rows follow the provider's default order, not the requested order.
        try (Cursor cursor = resolver.query(ProviderContract.Playlists.CONTENT_URI, projection, selection, selectionArgs, null, cancellationSignal))
        {
            // A null cursor reaches the caller as null rather than as an empty list.
            if (cursor == null)
                return null;

            result = CursorUtils.cursorToContentValuesList(cursor, null);

            // Add an entry holding only the ID for each requested ID that was not loaded
            if (done && result.size() < songIds2.length)
            {
                // For example, if ids [5, 9, 12] are requested and rows come back for 5 and 12,
                // the loaded set is {5, 12}. Id 9 is then missing, and one ContentValues holding
                // just 9 under this column name is appended.
                final String idColumnName = idColumn.columnName();

                // Create a set of the loaded song IDs
                final LazyIterator resultSource = new LazyIterator<>(result);
                final ContentValuesLongExtractor idExtractor = new ContentValuesLongExtractor(idColumnName);
                final ObjMap loadedIdsMapped = new ObjMap<>(resultSource, idExtractor);
                final Predicate notNull = Predicate.Util.notNull();
                // Rows whose id column is absent or cannot be read give null and are dropped, so
                // they never count as loaded.
                final Iterator loadedIdIterator = new ObjFilter<>(loadedIdsMapped, notNull);
                final ArrayList loadedIds = new ArrayList<>();
                while (loadedIdIterator.hasNext())
                    loadedIds.add(loadedIdIterator.next());
                // The ArraySet answers a membership check for each requested id, and repeated
                // loaded ids collapse into one.
                final ArraySet resultIds = new ArraySet<>(0);
                resultIds.addAll(loadedIds);

                // And the missing song IDs
                final LongStream missingIds = LongStream.of(songIds2).filterNot(new IdSetMembershipTest(resultIds));
                // Each entry built here holds only the id, with no title.
                final ColumnValueMapper valuesMapper = new ColumnValueMapper(idColumnName);
                final PrimitiveIterator.OfLong missingSource = missingIds.iterator();
                final LongMapToObj missingIterator = new LongMapToObj<>(missingSource, valuesMapper);
                final ArrayList contentValuesList = new ArrayList<>();
                while (missingIterator.hasNext())
                    contentValuesList.add(missingIterator.next());

                // These entries go after the loaded rows, so the list is not in requested order.
                // Duplicate requested ids count twice in the size test, so this block can run when
                // nothing is missing and then adds nothing; a missing id requested twice is
                // appended twice.
                result.addAll(contentValuesList);
            }
        }
        catch (OperationCanceledException ignored)
        {
            // A cancelled query returns null, as a null cursor does.
            return null;
        }

        return result;
    }
}
