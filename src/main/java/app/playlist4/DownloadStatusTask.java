package app.playlist4;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import b0.a;

import java.util.List;
import java.util.Map;

import task.ContextTask;

import app.util2.CursorUtils;

import v1.g_2;
import v1.u_2;

import util.function.e0_2;

import x1.b_2;

import z1.a0_2;
import z1.d0_2;

/**
 * Looks up the given download ids in DownloadManager in the background. Rows are posted through
 * sendResult, and the task's own result is always null.
 */
public final class DownloadStatusTask extends ContextTask<Long, Void, List<ContentValues>> {
    public DownloadStatusTask(final Context c) {
        super(c, null);
    }

    @Override
    public List<ContentValues> doInBackground(final Long[] ids) {
        final u_2 idStream = u_2.o0(ids);
        final e0_2<Long> toLong = Long::longValue;
        // Unboxes every id into a long array, so a null element throws NullPointerException.
        final long[] idArray = b_2.b(new d0_2<>(idStream.b, toLong));
        final Context context = getContext();
        // With no context left, dm stays null and no result is sent at all.
        final DownloadManager dm = context == null
                ? null
                : a.d(context.getApplicationContext(), DownloadManager.class);
        if (dm != null) {
            final DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(idArray);
            List<ContentValues> ret;
            try (Cursor cursor = dm.query(query)) {
                if (cursor == null) {
                    ret = null;
                } else {
                    final u_2 columns = u_2.l0(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
                    // Each requested column is paired with -1 and COLUMN_REASON with 1 before
                    // being handed to cursorToContentValuesList.
                    ret = CursorUtils.cursorToContentValuesList(cursor, (Map) u_2.m(
                                    new u_2<>(columns.c, new a0_2<>(columns.b, StringToPairMapper.INSTANCE)),
                                    u_2.l0(new Pair[]{Pair.create(DownloadManager.COLUMN_REASON, 1)}))
                            .g(g_2.c(PairFirstExtractor.INSTANCE, PairSecondExtractor.INSTANCE)));
                }
            } catch (IllegalArgumentException e) {
                // querying or closing the cursor may fail; report no results
                ret = null;
            }
            // A null list is still sent, so the receiver sees failed or cursorless queries.
            sendResult(ret);
        }
        return null;
    }
}
