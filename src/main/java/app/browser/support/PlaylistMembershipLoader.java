/*
 * Resolves a batch of playlist entry ids to rows of the entries table in one background query,
 * registered with the handler and message code through setCallback. Null ids are skipped, and the
 * rest become the arguments of a single IN selection. The cursor's rows are copied into
 * ContentValues before it closes. When done is set, each requested id that returned no row gets an
 * entry appended that holds only that id.
 */
package app.browser.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.text.TextUtils;

import app.util2.CursorUtils;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Loads the playlist of each given playlist entry ID in one query. It can also append an entry
 * holding only the ID for each requested ID that returned no row, as for a removed entry.
 */
public final class PlaylistMembershipLoader extends QueryTask<ArrayList<ContentValues>>
{
    /**
     * The entry ID and playlist ID columns
     */
    public static final String[] DEFAULT_PROJECTION = {
            PlaylistEntryColumns._ID.qualifiedName(),
            PlaylistEntryColumns.PLAYLIST_ID.qualifiedName()
    };

    public PlaylistMembershipLoader(Context context, CancellationSignal cancellationSignal, Handler handler, int what)
    {
        super(context, cancellationSignal);
        setCallback(handler, what);
    }

    @Override
    public ArrayList<ContentValues> doInBackground(Long... entryIds)
    {
        final Context context = getContext();
        // A null context ends the load with null before any query runs.
        if (context == null)
            return null;

        final ArrayList<String> args = new ArrayList<>(entryIds.length);
        for (Long id : entryIds)
            if (id != null)
                args.add(String.valueOf(id));
        // One "?" placeholder per requested ID
        final String selection = String.format("%s IN (%s)", PlaylistEntryColumns._ID.qualifiedName(),
                TextUtils.join(", ", Collections.nCopies(args.size(), "?")));

        final ArrayList<ContentValues> result;
        try (Cursor cursor = context.getContentResolver().query(ProviderContract.PlaylistEntries.CONTENT_URI,
                projection, selection, args.toArray(new String[0]), null, cancellationSignal))
        {
            // A null cursor and a cancelled query both return null, not an empty list.
            if (cursor == null)
                return null;
            // The rows are copied inside the try, because the resource statement closes the cursor
            // on leaving it.
            result = CursorUtils.cursorToContentValuesList(cursor, null);
        }
        catch (OperationCanceledException ignored)
        {
            return null;
        }

        if (done)
        {
            // Ids are compared as strings, the form in which args holds them.
            final String idColumn = PlaylistEntryColumns._ID.columnName();
            for (String id : args)
            {
                boolean found = false;
                for (ContentValues values : result)
                    if (id.equals(values.getAsString(idColumn)))
                        found = true;
                // ID-only entries always follow every loaded row.
                if (!found)
                    result.add((ContentValues) new LongToContentValues(idColumn).apply(Long.parseLong(id)));
            }
        }
        return result;
    }
}
