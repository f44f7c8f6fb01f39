/*
 * Deletes played-history segments whose play date lies in a given time span, then removes history
 * episodes that no remaining segment refers to. The first parameter is the start of the span and
 * the optional second its end, which defaults to now. With no parameters no segments are deleted,
 * but orphaned episodes are still pruned. The counts are passed to deliverResult and returned.
 * Listeners on the segments URI are notified only when segments were actually removed.
 */
package app.history;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteException;
import android.os.CancellationSignal;
import android.util.Range;

import java.util.ArrayList;
import java.util.Arrays;

import data.provider.HistoryEpisodeColumns;
import data.provider.HistorySegmentColumns;
import data.provider.ProviderContract;

import org.threeten.bp.Instant;

import task.ContextTask;

import com.annimon.stream.internal.Compat;

import com.annimon.stream.Stream;

import com.annimon.stream.function.LongFunction;
import com.annimon.stream.function.ToLongFunction;

import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.operator.LongMapToObj;

public final class RemoveOldEntriesTask extends ContextTask<Instant, Void, Object>
{
    public RemoveOldEntriesTask(Context context, ContentObserver storageObserver,
                                CancellationSignal cancellationSignal) {
        super(context, cancellationSignal, null);
    }

    @Override public Object doInBackground(Instant... iparams)
    {
        final Instant[] fromTo = (Instant[]) iparams;
        final DeleteResult result;

        final Context context = getContext();
        if (context != null && !isCancelled()) {
            final ContentResolver cr = context.getContentResolver();

            final int numDeletedHistory;
            if (fromTo.length == 0) {
                numDeletedHistory = 0;
            }
            else {
                final Instant from = fromTo[0];
                // Example: a single parameter of one hour ago deletes everything played from then
                // up to this moment.
                final Instant to = fromTo.length >= 2 ? fromTo[1] : Instant.now();

                //  The whole time line needs no filter.
                final Range range = from.equals(Instant.EPOCH) && to.equals(Instant.MAX) ? null : Range.create(from, to);

                final String[] selectionArgs;
                // A null selection and null arguments make the delete call remove every segment
                // row.
                if (range == null) {
                    selectionArgs = null;
                }
                else {
                    //  Both bounds as epoch milliseconds in text form.
                    final Stream stream = Stream.of(new Instant[]{(Instant) range.getLower(), (Instant) range.getUpper()});
                    // Lower then upper bound are mapped to epoch milliseconds and then to text, so
                    // their order matches the two placeholders in FILTER_164. For example, one
                    // second after the epoch becomes "1000".
                    final ToLongFunction toMillis = (ToLongFunction<Instant>) Instant::toEpochMilli;
                    final ObjMapToLong millis = new ObjMapToLong<>(stream.iterator(), toMillis);
                    final LongFunction toText = Long::toString;
                    final LongMapToObj texts = new LongMapToObj<>(millis, toText);
                    final ArrayList list = new ArrayList<>();
                    while (texts.hasNext()) {
                        list.add(texts.next());
                    }
                    final int size = list.size();
                    // The stream has two elements, so the list here always holds exactly two
                    // strings and this limit is never reached.
                    if (size >= 2147483639L) {
                        throw new IllegalArgumentException("Stream size exceeds max array size");
                    }
                    Object[] array = new Object[0];
                    try {
                        // Growing the empty array yields an array of size nulls, which toArray
                        // then fills in place.
                        array = Arrays.copyOf(array, size);
                    }
                    catch (NoSuchMethodError e) {
                        final Object[] copy = (Object[]) Compat.newArrayCompat(array, size);
                        System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
                        array = copy;
                    }
                    final Object[] values = list.toArray(array);
                    selectionArgs = new String[size];
                    // Copying into a String array is needed because the resolver takes String
                    // selection arguments, not Object.
                    System.arraycopy(values, 0, selectionArgs, 0, size);
                }

                // Both bounds are inclusive, so a segment played exactly at the end instant is
                // deleted too.
                numDeletedHistory = cr.delete(
                        ProviderContract.HistorySegments.CONTENT_URI,
                        range == null ? null : FILTER_164, selectionArgs);
            }
            int numDeletedEpisodes = 0;

            // On an SQLiteException the episode count stays 0, and the segment result is still
            // notified and delivered.
            try {
                //  Remove episodes that no history segment refers to.
                numDeletedEpisodes = cr.delete(
                        ProviderContract.HistoryEpisodes.CONTENT_URI,
                        FILTER_ORPHANED_164,
                        null);
            }
            catch (SQLiteException e) {}

            if (numDeletedHistory > 0) {
                cr.notifyChange(ProviderContract.HistorySegments.CONTENT_URI, observer);
            }

            result = new DeleteResult(numDeletedHistory, numDeletedEpisodes);
            deliverResult(result, 0, 0);
        }
        else {
            // Without a context, or after cancellation, nothing is deleted or delivered and null
            // is returned.
            result = null;
        }
        return result;
    }

    /**
     * The date column is used twice through the %1$s index, giving a closed range from the first
     * to the second argument.
     */
    private static final String FILTER_164 = String.format("%1$s >= ? AND %1$s <= ?",
            HistorySegmentColumns.DATE_PLAYED.qualifiedName());
    /**
     * Matches episodes whose id does not appear among the episode ids referenced by the
     * history_segments table.
     */
    private static final String FILTER_ORPHANED_164 = String.format("%1$s NOT IN (SELECT DISTINCT %2$s FROM %3$s)",
            HistoryEpisodeColumns._ID.qualifiedName(),
            HistorySegmentColumns.HISTORY_EPISODE_ID.qualifiedName(),
            "history_segments");

    /**
     * deletedCount holds the number of history segments removed; the episode count passed in is
     * not stored.
     */
    public static final class DeleteResult
    {
        public final int deletedCount;

        private DeleteResult(int numDeletedHistory, int numDeletedEpisodes)
        {
            deletedCount = numDeletedHistory;
        }
    }
}
