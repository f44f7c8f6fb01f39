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

import t.c_2;

import u1.a;

import util.function.e0_2;

import x1.b_2;

import y1.f_2;

/**
 * Loads playlist rows for the given song IDs in one query. It can also append an entry holding
 * only the ID for each requested ID that returned no row.
 */
public final class SongLoader extends QueryTask
{
    public static final String[] projection2;
    static
    {
        // Qualified names of the ID and title columns
        final v1.u_2 columnStream = v1.u_2.l0(new PlaylistColumns[]{PlaylistColumns._ID, PlaylistColumns.TITLE});
        // The projection holds the qualified names of _ID and then TITLE, in that order.
        final w1.i_2 nameMapper = (w1.i_2<PlaylistColumns, String>) PlaylistColumns::qualifiedName;
        final Iterator iterator = new z1.a0_2<>(columnStream.b, nameMapper);
        final w1.o_2 arrayFactory = SongProjectionArrayFactory.INSTANCE;
        final ArrayList list = new ArrayList<>();
        while (iterator.hasNext())
            list.add(iterator.next());
        final int size = list.size();
        // Counts at or above Integer.MAX_VALUE - 8 are rejected before an array of that length is
        // allocated.
        if (size >= 2147483639L)
            throw new IllegalArgumentException("Stream size exceeds max array size");
        Object[] template = new Object[0];
        try
        {
            // The template is sized to the exact count so toArray fills it in place.
            template = Arrays.copyOf(template, size);
        }
        catch (NoSuchMethodError e)
        {
            final Object[] resized = (Object[]) a.D(template, size);
            System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
            template = resized;
        }
        final Object[] items = list.toArray(template);
        // The Object[] result is copied into a String[] so that projection2 can be cast to
        // String[].
        final Object[] names = (Object[]) arrayFactory.a(size);
        System.arraycopy(items, 0, names, 0, size);
        projection2 = (String[]) names;
    }

    public SongLoader(Context context, CancellationSignal cancellationSignal, Handler handler, int delay)
    {
        super(context, cancellationSignal);
        init(handler, delay);
    }

    @Override
    public Object doInBackground(Object[] objects)
    {
        // Every argument must be a Long, or this array cast throws.
        final Long[] songIds = (Long[]) objects;
        final int songIdsSize = songIds.length;
        final v1.u_2 idStream = v1.u_2.l0(songIds).z0();
        final e0_2 toLong = (e0_2<Long>) Long::longValue;
        final Iterator idIterator = idStream.b;
        final long[] songIds2 = b_2.b(new z1.d0_2<>(idIterator, toLong));

        final ContentResolver resolver = getContext().getContentResolver();
        final String[] projection = columns;
        final PlaylistColumns idColumn = PlaylistColumns._ID;

        // One "?" placeholder per requested ID
        final z1.x_2 placeholders = new z1.x_2<>(PlaceholderSupplier.INSTANCE);
        // Example: IDs 5 and 9 give "<qualified _ID> IN (?, ?)" with the arguments "5" and "9".
        final long placeholderCount = songIds2.length;
        if (placeholderCount < 0L)
            throw new IllegalArgumentException("maxSize cannot be negative");
        final v1.u_2 placeholderStream;
        // With no IDs, the placeholder list between the parentheses is empty.
        if (placeholderCount == 0L)
            placeholderStream = v1.u_2.x();
        else
            placeholderStream = new v1.u_2<>(null, new z1.z_2<>(placeholders, placeholderCount));
        final String selection = String.format("%s IN (%s)", idColumn.qualifiedName(),
                TextUtils.join(", ", placeholderStream.w0()));

        final v1.o_2 argStream = v1.o_2.B(songIds2);
        final w1.u_2 toText = String::valueOf;
        final f_2 argSource = argStream.b;
        final z1.n_2 argIterator = new z1.n_2<>(argSource, toText);
        final ArrayList argList = new ArrayList<>();
        while (argIterator.hasNext())
            argList.add(argIterator.next());
        final int size = argList.size();
        // The same size limit as the projection: counts at or above Integer.MAX_VALUE - 8 throw.
        if (size >= 2147483639L)
            throw new IllegalArgumentException("Stream size exceeds max array size");
        Object[] template = new Object[0];
        try
        {
            template = Arrays.copyOf(template, size);
        }
        catch (NoSuchMethodError e)
        {
            final Object[] resized = (Object[]) a.D(template, size);
            System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
            template = resized;
        }
        final Object[] args = argList.toArray(template);
        final String[] selectionArgs = new String[size];
        System.arraycopy(args, 0, selectionArgs, 0, size);

        final ArrayList result;
        // The cancellation signal is passed so that cancelling aborts the query with
        // OperationCanceledException, which is caught below.
        try (Cursor cursor = resolver.query(ProviderContract.Playlists.CONTENT_URI, projection, selection, selectionArgs, null, cancellationSignal))
        {
            // A null cursor and a cancelled query both return null, not an empty list.
            if (cursor == null)
                return null;

            result = CursorUtils.cursorToContentValuesList(cursor, null);

            // Add an entry holding only the ID for each requested ID that was not loaded
            if (fillMissing && result.size() < songIds2.length)
            {
                // The appended entries are keyed by the unqualified column name, not the qualified
                // one used in the selection.
                final String idColumnName = idColumn.columnName();

                // Create a set of the loaded song IDs
                final y1.b_2 resultSource = new y1.b_2<>(result);
                final ContentValuesLongExtractor idExtractor = new ContentValuesLongExtractor(idColumnName);
                final z1.a0_2 loadedIdsMapped = new z1.a0_2<>(resultSource, idExtractor);
                final w1.z_2 notNull = new w1.z_2();
                final Iterator loadedIdIterator = new z1.u_2<>(loadedIdsMapped, notNull);
                final ArrayList loadedIds = new ArrayList<>();
                while (loadedIdIterator.hasNext())
                    loadedIds.add(loadedIdIterator.next());
                final c_2 resultIds = new c_2<>(0);
                resultIds.addAll(loadedIds);

                // And the missing song IDs
                final v1.o_2 missingIds = v1.o_2.B(songIds2).q(new IdSetMembershipTest(resultIds));
                final ColumnValueMapper valuesMapper = new ColumnValueMapper(idColumnName);
                final f_2 missingSource = missingIds.b;
                final z1.n_2 missingIterator = new z1.n_2<>(missingSource, valuesMapper);
                final ArrayList contentValuesList = new ArrayList<>();
                while (missingIterator.hasNext())
                    contentValuesList.add(missingIterator.next());

                // ID-only entries always come after all rows that were loaded.
                result.addAll(contentValuesList);
            }
        }
        catch (OperationCanceledException ignored)
        {
            return null;
        }

        return result;
    }
}
