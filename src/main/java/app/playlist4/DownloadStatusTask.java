/*
 * Background task that asks the system DownloadManager about a set of download IDs and hands the
 * matching rows to its callback as a list of ContentValues. doInBackground unboxes the IDs into a
 * long array for the query filter. It reads the ID, status, total size, downloaded bytes and
 * reason columns through CursorUtils. The list is delivered with deliverResult, so the return
 * value is always null. Nothing is delivered when no context or DownloadManager is available, and
 * a null cursor or an IllegalArgumentException delivers null.
 */
package app.playlist4;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Map;

import task.ContextTask;

import app.util2.CursorUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import com.annimon.stream.function.ToLongFunction;

import com.annimon.stream.internal.Operators;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;

public final class DownloadStatusTask extends ContextTask<Long, Void, List<ContentValues>> {
    public DownloadStatusTask(final Context c) {
        super(c, null);
    }

    @Override
    public List<ContentValues> doInBackground(final Long[] ids) {
        final Stream idStream = Stream.ofNullable(ids);
        final ToLongFunction<Long> toLong = Long::longValue;
        final long[] idArray = Operators.toLongArray(new ObjMapToLong<>(idStream.iterator(), toLong));
        final Context context = getContext();
        final DownloadManager dm = context == null
                ? null
                : ContextCompat.getSystemService(context.getApplicationContext(), DownloadManager.class);
        if (dm != null) {
            final DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(idArray);
            List<ContentValues> ret;
            try (Cursor cursor = dm.query(query)) {
                if (cursor == null) {
                    ret = null;
                } else {
                    final Stream columns = Stream.of(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
                    // Every column name is paired with -1 and the reason column with 1; the pairs
                    // are collected into a name-to-integer map that CursorUtils uses to read the
                    // cursor.
                    ret = CursorUtils.cursorToContentValuesList(cursor, (Map) Stream.concat(
                                    columns.map(StringToPairMapper.INSTANCE),
                                    Stream.of(new Pair[]{Pair.create(DownloadManager.COLUMN_REASON, 1)}))
                            .collect(Collectors.<Pair<String, Integer>, String, Integer>toMap(PairFirstExtractor.INSTANCE, PairSecondExtractor.INSTANCE)));
                }
            } catch (IllegalArgumentException e) {
                // querying or closing the cursor may fail; report no results
                ret = null;
            }
            deliverResult(ret);
        }
        return null;
    }
}
