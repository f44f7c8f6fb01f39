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

import t.c_2;

import u1.a;

import util.function.e0_2;

import y1.f_2;

/**
 * Loads segment rows for the given IDs, with the playlist ID under an alias. It can also append
 * ID-only entries for IDs that returned no row.
 */
public final class PlaylistEntryLoader extends QueryTask
{
    public static final String idAlias;
    public static final String[] projection3;
    static
    {
        final PlaylistColumns playlistIdColumn = PlaylistColumns._ID;
        // The alias keeps the playlist _ID apart from the segment _ID column in the result rows.
        idAlias = ProviderContract.toAlias(playlistIdColumn);

        // Segment columns followed by the aliased playlist ID column
        final v1.u_2 columnStream = v1.u_2.l0(new SegmentColumns[]{SegmentColumns._ID, SegmentColumns.PLAYLIST_ENTRY_ID});
        final w1.i_2 nameMapper = (w1.i_2<SegmentColumns, String>) SegmentColumns::qualifiedName;
        // Column order is segment _ID, PLAYLIST_ENTRY_ID, then "<qualified playlist _ID> AS
        // <alias>".
        projection3 = (String[]) v1.u_2.m(new v1.u_2<>(columnStream.c, new z1.a0_2<>(columnStream.b, nameMapper)),
                v1.u_2.l0(new String[]{String.format("%s AS %s", playlistIdColumn.qualifiedName(), idAlias)}))
                .x0(PlaylistProjectionArrayFactory.INSTANCE);
    }

    public PlaylistEntryLoader(Context context, CancellationSignal cancellationSignal)
    {
        super(context, cancellationSignal);
    }

    @Override
    public Object doInBackground(Object[] objects)
    {
        // Every argument must be a Long, or this array cast throws.
        final Long[] ids = (Long[]) objects;
        final int idsSize = ids.length;
        final v1.u_2 idStream = v1.u_2.l0(ids).z0();
        final e0_2 toLong = (e0_2<Long>) Long::longValue;
        final Iterator idIterator = idStream.b;
        final long[] ids2 = x1.b_2.b(new z1.d0_2<>(idIterator, toLong));

        final ContentResolver resolver = getContext().getContentResolver();
        final SegmentColumns idColumn = SegmentColumns._ID;

        // One "?" placeholder per requested ID
        final z1.x_2 placeholders = new z1.x_2<>(SegmentPlaceholderSupplier.INSTANCE);
        // Example: IDs 3 and 7 give "<qualified segment _ID> IN (?, ?)" with the arguments "3" and
        // "7".
        final long placeholderCount = ids2.length;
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

        final v1.o_2 argStream = v1.o_2.B(ids2);
        final w1.u_2 toText = String::valueOf;
        final f_2 argSource = argStream.b;
        final z1.n_2 argIterator = new z1.n_2<>(argSource, toText);
        final ArrayList argList = new ArrayList<>();
        while (argIterator.hasNext())
            argList.add(argIterator.next());
        final int size = argList.size();
        // Counts at or above Integer.MAX_VALUE - 8 are rejected before allocation.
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

        final String[] projection = columns;
        final ArrayList result;
        // Passing the cancellation signal lets a cancel abort the query. The
        // OperationCanceledException is caught below.
        try (Cursor cursor = resolver.query(ProviderContract.Segments.CONTENT_URI, projection, selection, selectionArgs,
                null, cancellationSignal))
        {
            // A null cursor and a cancelled query both return null, not an empty list.
            if (cursor == null)
                return null;

            result = CursorUtils.cursorToContentValuesList(cursor, null);

            // Add an entry holding only the ID for each requested ID that was not loaded
            if (fillMissing && result.size() < ids2.length)
            {
                // Entries are keyed by the unqualified column name.
                final String idColumnName = idColumn.columnName();

                // Create a set of the loaded segment IDs
                final y1.b_2 resultSource = new y1.b_2<>(result);
                final ColumnLongGetter idExtractor = new ColumnLongGetter(idColumnName);
                final z1.a0_2 loadedIdsMapped = new z1.a0_2<>(resultSource, idExtractor);
                final w1.z_2 notNull = new w1.z_2();
                final Iterator loadedIdIterator = new z1.u_2<>(loadedIdsMapped, notNull);
                final ArrayList loadedIds = new ArrayList<>();
                while (loadedIdIterator.hasNext())
                    loadedIds.add(loadedIdIterator.next());
                final c_2 resultIds = new c_2<>(0);
                resultIds.addAll(loadedIds);

                // And the missing IDs
                final v1.o_2 missingIds = v1.o_2.B(ids2).q(new IdSetMembershipTest(resultIds));
                final LongToContentValues valuesMapper = new LongToContentValues(idColumnName);
                final f_2 missingSource = missingIds.b;
                final z1.n_2 missingIterator = new z1.n_2<>(missingSource, valuesMapper);
                final ArrayList contentValuesList = new ArrayList<>();
                while (missingIterator.hasNext())
                    contentValuesList.add(missingIterator.next());

                // ID-only entries always follow every loaded row.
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
