package download;

import static data.provider.PlaylistEntryColumns.DATE_PUBLISHED;
import static data.provider.PlaylistEntryColumns.DOWNLOAD_ID;
import static data.provider.PlaylistEntryColumns.EPISODE_ID;
import static data.provider.PlaylistEntryColumns.SOURCE_URL;
import static data.provider.PlaylistEntryColumns.SUBTITLE;
import static data.provider.PlaylistEntryColumns.TITLE;
import static data.provider.PlaylistEntryColumns._ID;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.ArrayMap;
import android.webkit.MimeTypeMap;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.app.WFMUApplication;
import com.einzelcode.woofmoo.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import app.archive.segments.ProviderBatchOps;

import dialog.MessageDialogFragment;

import app.util.AppHelpers;

import k1.k_2;

import l8.y_2;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import qe.w_2;

import task.ContextTask;

import app.util2.CursorUtils;
import util.DownloadPermissions;
import app.util2.FileSizeUtils;
import app.util2.ViewUtils2;

import v1.t_2;
import v1.u_2;

import z1.z_2;

/**
 * Helper tasks for enqueueing, cleaning up and removing downloads.
 */
public final class DownloadHelper {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    public static final class EnqueueDownloadsTask extends ContextTask<Long, Void, Void> {
        public static final int DEFAULT_VISIBILITY;

        static {
            DEFAULT_VISIBILITY = 0;
        }

        public int notificationVisibility;

        public EnqueueDownloadsTask(Context context, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal);

            notificationVisibility = DEFAULT_VISIBILITY;
        }

        /**
         * Returns true only when every listed permission is granted. An empty list yields true.
         */
        public static boolean hasStoragePermissions(Context context) {
            final Iterator permissions = u_2.l0(DownloadPermissions.PERMISSIONS).b;
            while (permissions.hasNext()) {
                if (b0.a.a(context, (String) permissions.next()) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

        public static boolean shouldShowRationale(Activity activity) {
            return u_2.l0(DownloadPermissions.PERMISSIONS).h0(activity::shouldShowRequestPermissionRationale, 0);
        }

        public static int showRationaleDialog(Context context,
                x0.a0_2 fragmentManager, String requestKey,
                Parcelable extra) {
            final int positiveButton = R.string.action_understood;
            final int negativeButton = android.R.string.cancel;

            return MessageDialogFragment.newInstanceWithButtons(null,
                    context.getText(R.string.alert_dialog_message_rationale_permissions_download_manager),
                    context.getText(positiveButton),
                    context.getText(negativeButton),
                    null, extra).M5(fragmentManager, requestKey);
        }

        public static final class EnqueueResponse {
            public final t.h_2<Long, Long> downloadIds;

            public final Parcelable extras;

            public EnqueueResponse(t.h_2<Long, Long> downloadIds, Parcelable extras) {
                this.downloadIds = downloadIds;
                this.extras = null;
            }

            @Override
            public String toString() {
                return "Response{" +
                        "map=" + downloadIds +
                        ", extras=" + extras +
                        '}';
            }
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public Void doInBackground(Long... params) {
            final w1.e0_2<Long> toLong = Long::longValue;
            final long[] downloadIds = x1.b_2.b(new z1.d0_2<>(u_2.l0(params).b, toLong));

            final Context context;

            // The do/while(false) lets each missing piece (context, DownloadManager, cursor) break
            // out to the single return below.
            do {
                if ((context = getContext()) == null) break;

                final DownloadManager downloadManager = b0.a.d(context.getApplicationContext(), DownloadManager.class);
                if (downloadManager == null) break;

                // Projection: qualified names of the needed columns
                final z1.a0_2 columnNames = new z1.a0_2<>(u_2.l0(new PlaylistEntryColumns[] {
                        _ID, TITLE, SUBTITLE, SOURCE_URL, DATE_PUBLISHED, DOWNLOAD_ID
                }).b, (w1.i_2<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName);
                final ArrayList<String> projectionList = new ArrayList<>();
                while (columnNames.hasNext()) {
                    projectionList.add((String) columnNames.next());
                }
                // 2147483639 is Integer.MAX_VALUE - 8, which is kept as the limit for the array
                // built next.
                if (projectionList.size() >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                final String[] projection = projectionList.toArray(new String[0]);

                // One "?" placeholder per requested ID
                final long placeholderCount = downloadIds.length;
                if (placeholderCount < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }
                // There is one "?" per ID, so the IDs are bound as arguments and never spliced
                // into the SQL. For three IDs the clause reads "<_ID> IN (?, ?, ?) AND
                // <EPISODE_ID> IS NOT NULL".
                final u_2 placeholders = placeholderCount == 0L
                        ? u_2.x()
                        : new u_2<>(null, new z_2<>(new z1.x_2<>(() -> "?"), placeholderCount));

                final String selection = String.format(
                        "%s IN (%s) AND %s IS NOT NULL",
                        _ID.qualifiedName(),
                        TextUtils.join(", ", placeholders.w0()),
                        EPISODE_ID.qualifiedName()
                );

                final w1.u_2 toText = String::valueOf;
                // The selection arguments are built from the same array, in the same order, as the
                // placeholders.
                final z1.n_2 idTexts = new z1.n_2<>(v1.o_2.B(downloadIds).b, toText);
                final ArrayList<String> selectionArgsList = new ArrayList<>();
                while (idTexts.hasNext()) {
                    selectionArgsList.add((String) idTexts.next());
                }
                if (selectionArgsList.size() >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                final String[] selectionArgs = selectionArgsList.toArray(new String[0]);

                final ContentResolver contentResolver = context.getContentResolver();
                final Cursor cursor;
                try {
                    cursor = contentResolver.query(
                            ProviderContract.PlaylistEntries.CONTENT_URI,
                            projection,
                            selection,
                            selectionArgs,
                            null,
                            cancellationSignal
                    );
                } catch (OperationCanceledException e) {
                    // Cancellation ends the task without publishing anything.
                    return null;
                }

                if (cursor == null) break;

                try (Cursor c = cursor) {
                    final t.h_2<Long, Long> m_column = new t.h_2<>(c.getCount());

                    while (c.moveToNext()) {
                        // Parse the source URL
                        w_2 sourceUrl;
                        // A row whose source URL cannot be parsed is skipped. Nothing is enqueued
                        // and its existing download is left alone.
                        try {
                            sourceUrl = w_2.j(CursorUtils.getString(c, SOURCE_URL.columnName()));
                        } catch (IllegalArgumentException e) {
                            continue;
                        }

                        final w_2 resolvedSourceUrl;
                        sourceUrl = ViewUtils2.normalizeUrl(sourceUrl);
                        try {
                            resolvedSourceUrl = resolveStreamUrl(sourceUrl);
                        } catch (IOException e) {
                            continue;
                        }

                        if (resolvedSourceUrl == null) {
                            continue;
                        }

                        final long downloadId;
                        {
                            final jf.c_2 publishedDate = jf.c_2.y(CursorUtils.getLong(c, DATE_PUBLISHED.columnName()));
                            final jf.p_2 timeZone = jf.p_2.v();

                            String timestampText = DateUtils.formatDateTime(context,
                                    jf.s_2.H(jf.e_2.H(publishedDate, timeZone), timeZone).w().G(),
                                    DateUtils.FORMAT_SHOW_DATE);

                            // The title has the form "<app name> - <title, or the unknown-title
                            // text>" with " (<subtitle>)" appended when the subtitle is non-empty.
                            // It becomes the notification title and the base of the file name.
                            final StringBuilder string = new StringBuilder(context.getText(R.string.app_name));
                            string.append(" - ").append((CharSequence) AppHelpers.firstNonNull(CursorUtils.getString(c, TITLE.columnName()), context.getText(R.string.title_unknown)));

                            final String subtitleStr = CursorUtils.getString(c, SUBTITLE.columnName());
                            if (!TextUtils.isEmpty(subtitleStr)) {
                                string.append(" (").append(subtitleStr).append(")");
                            }

                            Uri uri;
                            try {
                                uri = Uri.parse(resolvedSourceUrl.i);
                            } catch (IllegalStateException e) {
                                continue;
                            }
                            final DownloadManager.Request request;
                            try {
                                // This throws IllegalStateException when external storage is
                                // unavailable and returns null when no free file name was found.
                                // Both skip only this row.
                                request = createDestinationRequest(context, uri, string, publishedDate, timestampText);
                            } catch (IllegalStateException e) {
                                continue;
                            }

                            if (request == null) {
                                continue;
                            }

                            request.setNotificationVisibility(notificationVisibility);
                            // The download is enqueued before the entry row is updated. If that
                            // update then fails, the new download is removed again below, so the
                            // DownloadManager is never left with a download that no entry refers
                            // to.
                            downloadId = downloadManager.enqueue(request);
                        }

                        final long id = c.getLong(c.getColumnIndexOrThrow(_ID.columnName()));

                        final ContentValues values = new ContentValues(1);
                        values.put(DOWNLOAD_ID.columnName(), downloadId);

                        int updated = 0;
                        try {
                            updated = ProviderBatchOps.updateRecords(context.getContentResolver(), values,
                                    null, null, null,
                                    id);
                        } catch (RemoteException | OperationApplicationException e) {
                            // Treated as nothing updated.
                        }
                        // Zero updated rows covers both a failed batch and an entry deleted since
                        // the query ran. Either way the new download is dropped and the row is
                        // left out of the response.
                        if (updated == 0) {
                            downloadManager.remove(downloadId);
                            continue;
                        }

                        m_column.put(id, downloadId);
                        // Store the new download ID, then remove the previous download.
                        Long existingDownloadId = CursorUtils.getLong(c, DOWNLOAD_ID.columnName());
                        if (existingDownloadId != null) {
                            downloadManager.remove(existingDownloadId);
                        }
                    }

                    // A single response is published after all rows, even when nothing was
                    // enqueued. It is not published when the query is cancelled.
                    publishResult(new EnqueueResponse(m_column, null), 0, 0);
                } catch (OperationCanceledException e) {
                    return null;
                }
            } while (false);

            return null;
        }

        /**
         * Resolves the URL to download. It returns null when there is no HTTP client. A failed
         * response code throws IOException, which the caller treats as "skip this row".
         */
        public final w_2 resolveStreamUrl(w_2 sourceUrl) throws IOException {
            final v1.r_2 empty = v1.r_2.b;

            final qe.a0_2 okHttpClient = WFMUApplication.getHttpClient();
            if (okHttpClient == null) {
                return null;
            }

            final qe.d0_2.a builder = new qe.d0_2.a();
            builder.h(sourceUrl);
            builder.d();
            builder.e("Connection", "close");
            final qe.d0_2 call = builder.a();

            final qe.y_2 contentType;
            try {
                try (final qe.h0_2 response = ((qe.c0_2) okHttpClient.a(call)).a()) {
                    throwIfCanceled();
                    if (!response.m()) {
                        throw new IOException("Unexpected code " + response);
                    }
                    contentType = response.h.q();
                }
            } finally {
                // This sits in a finally block, so it runs even when the first request throws.
                builder.c.e("Connection");
            }

            // Only a response typed application/mpegURL, application/x-mpegURL, audio/mpegURL or
            // audio/x-mpegURL is treated as a playlist. Any other type, or no type at all, returns
            // the source URL unchanged.
            if (contentType != null &&
                    u_2.l0(new String[] {"application", "audio"}).h0(new MediaTypeMatcher(contentType), 0) &&
                    u_2.l0(new String[] {"mpegURL", "x-mpegURL"}).h0(new MediaSubtypeMatcher(contentType), 0)) {
                // An M3U playlist: follow the first URL it lists.
                builder.c();
                try (final qe.h0_2 m3uResponse = ((qe.c0_2) okHttpClient.a(builder.a())).a()) {
                    throwIfCanceled();
                    if (!m3uResponse.m()) {
                        throw new IOException("Unexpected code " + m3uResponse);
                    }

                    final qe.j0_2 m3uResponseBody = m3uResponse.h;
                    // The second fetch must report the same content type as the first. Otherwise
                    // null is returned and the caller skips the row.
                    if (!contentType.equals(m3uResponseBody.q())) {
                        return null;
                    }

                    try (final InputStream inputStream = m3uResponseBody.m()) {
                        final List lines = AppHelpers.readLines(inputStream);
                        final z1.a0_2 uris = new z1.a0_2<>(
                                new z1.u_2<>(new y1.b_2<>(lines), new w1.z_2()),
                                (w1.i_2<String, Uri>) Uri::parse);
                        final v1.r_2 firstUri;
                        if (uris.hasNext()) {
                            firstUri = new v1.r_2<>(uris.next());
                        } else {
                            firstUri = empty;
                        }
                        return (w_2) (firstUri.a()
                                ? v1.r_2.c(w_2.n(((Uri) firstUri.a).toString()))
                                : empty).d(null);
                    }
                }
            }

            return sourceUrl;
        }

        /**
         * Builds a request whose target is a new, not yet existing file in the app's external
         * Downloads directory. It throws IllegalStateException if that directory is unavailable.
         */
        public final DownloadManager.Request createDestinationRequest(Context context,
                Uri sourceUri, CharSequence title,
                jf.c_2 date, CharSequence description) {
            final w1.a0_2<String> isEmpty = TextUtils::isEmpty;
            final String subDirectory = Environment.DIRECTORY_DOWNLOADS;
            final File externalFilesDir = context.getExternalFilesDir(subDirectory);
            if (externalFilesDir == null) {
                throw new IllegalStateException();
            }

            // File ext doesn't include the dot
            String fileExt = null;
            // The extension may be empty, for example for a URL without one. In that case no
            // extension part is added.
            String urlExtension = MimeTypeMap.getFileExtensionFromUrl(sourceUri.toString());
            if (!TextUtils.isEmpty(urlExtension)) {
                fileExt = urlExtension;
            }

            // date - title
            final jf.e_2 dateTime = jf.e_2.H(date, jf.p_2.v());
            final String baseName = TextUtils.join(" - ", (Iterable) u_2.l0(new String[] {
                    lf.c_2.h.a(dateTime),
                    title.toString().trim()
            }).z(isEmpty).g(v1.g_2.b()));

            // Characters matched by the pattern become "_" so the name is a valid file name. This
            // is done before the counter and extension are added.
            final String cleaned = FileSizeUtils.ILLEGAL_FILENAME_CHARS.matcher(baseName).replaceAll("_");
            final Random r = new Random();
            File destinationFile;
            // Name candidates run as follows. At i = 0 there is no counter. For i = 1..511 the
            // counter part is " (i+1)", so i = 3 gives " (4)". From i = 512 on, a random int is
            // used. The parts are joined with ".".
            for (int i = 0; i < 1024; i++) {
                final String fileName = TextUtils.join(".", (Iterable) u_2.l0(new String[] {
                        cleaned,
                        (i == 0 ? null : " (" + (i < 512 ? i + 1 : r.nextInt()) + ")"),
                        fileExt,
                        "unfinished"
                }).z(isEmpty).g(v1.g_2.b()));
                // Keep at most the last 127 characters of the file name
                destinationFile = new File(externalFilesDir,
                        fileName.substring(Math.max(0, fileName.length() - 127)));
                // Only existence is checked and nothing is created here. The DownloadManager
                // writes the file later under the same subdirectory and name.
                if (!destinationFile.exists()) {
                    return buildRequest(context, sourceUri, title, description, subDirectory, destinationFile.getName());
                }
            }
            // This runs only if all 1024 named candidates already exist. It falls back to random
            // UUID names, and null is returned after 1024 more misses.
            for (int i = 0; i < 1024; i++) {
                final String fileName = TextUtils.join(".", (Iterable) u_2.l0(new String[] {
                        UUID.randomUUID().toString(),
                        fileExt,
                        "unfinished"
                }).z(isEmpty).g(v1.g_2.b()));
                destinationFile = new File(externalFilesDir,
                        fileName.substring(Math.max(0, fileName.length() - 127)));
                if (!destinationFile.exists()) {
                    return buildRequest(context, sourceUri, title, description, subDirectory, destinationFile.getName());
                }
            }

            return null;
        }

        /**
         * The subdirectory and file name must match those checked in createDestinationRequest, so
         * that the existence check applies to the real target.
         */
        public final DownloadManager.Request buildRequest(Context context,
                Uri sourceUri, CharSequence title, CharSequence description,
                String subDirectory, String fileName) {
            final DownloadManager.Request request = new DownloadManager.Request(sourceUri);
            request.setDestinationInExternalFilesDir(context, subDirectory, fileName);

            // Configure the download
            final Locale locale = Locale.US;
            new t.c_2<>(0);
            request.addRequestHeader("User-Agent", y_2.n(context,
                    "WoofMoo"));

            // Charging and idle requirements exist only from N on. They are set false explicitly
            // so the download is not held back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                request.setRequiresCharging(false);
                request.setRequiresDeviceIdle(false);
            }

            // Set the notification text information
            request.setTitle(title);
            request.setDescription(description);

            // setVisibleInDownloadsUi is deprecated from Q and is only called below it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                request.setVisibleInDownloadsUi(true);
            }

            // When the preference has never been set, metered networks are allowed.
            request.setAllowedOverMetered(context.getSharedPreferences(k_2.b(context), Context.MODE_PRIVATE).getBoolean(
                    context.getString(R.string.preference_network_download_allowed_over_metered_key), true));
            return request;
        }

        /**
         * With permissions already granted, the task runs at once. Otherwise it returns null and
         * the task runs later from the receiver, and only if every permission is granted.
         */
        public EnqueueDownloadsTask enqueueWithPermission(Activity activity, Long... params) {
            if (hasStoragePermissions(activity)) {
                return (EnqueueDownloadsTask) execute(params);
            }

            final MainActivity.RequestCode[] arr = MainActivity.RequestCode.values();
            // A random code in 0..65534 ties the result broadcast to this particular request.
            final int i = new Random().nextInt(65535);
            final int requestCode = 0 + i;

            // Register a receiver to await the permission result.
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final int resultCode = intent.getIntExtra(MainActivity.EXTRA_REQUEST_CODE, -1);
                    // Results for other requests are ignored, and the receiver stays registered
                    // for its own result.
                    if (requestCode != resultCode) {
                        return;
                    }

                    try {
                        final int[] grantResults = intent.getIntArrayExtra(MainActivity.EXTRA_GRANT_RESULTS);
                        // Empty grant results, as when the permission dialog is dismissed, are
                        // treated as a denial.
                        if (grantResults.length == 0) {
                            return;
                        }

                        final v1.l_2 results = v1.l_2.z(grantResults);
                        while (results.b.hasNext()) {
                            if (results.b.a() != PackageManager.PERMISSION_GRANTED) {
                                // Denied.
                                return;
                            }
                        }

                        EnqueueDownloadsTask.this.execute(params);
                    } finally {
                        // The receiver unregisters itself after its matching result, whether the
                        // permissions were granted, denied or empty.
                        c1.a.a(context).c(this);
                    }
                }
            };
            c1.a.a(activity).b(broadcastReceiver, new IntentFilter(MainActivity.ACTION_PERMISSIONS_RESULT));

            final String[] permissions = DownloadPermissions.PERMISSIONS;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((a0.c_2.b_2) activity).a(requestCode);
                activity.requestPermissions(permissions, requestCode);
            } else {
                new Handler(Looper.getMainLooper()).post(new a0.a(permissions, activity, requestCode));
            }
            return null;
        }
    }

    /**
     * Reconciles entries with the DownloadManager. Finished or failed downloads get
     * ACTION_DOWNLOAD_COMPLETE re-sent to this app, and entries whose download ID the
     * DownloadManager no longer knows have DOWNLOAD_ID cleared.
     */
    public static final class CleanupDownloadsTask extends ContextTask<Void, Void, Void> {
        public static final int DEFAULT_CLEANUP_FLAGS;

        static {
            DEFAULT_CLEANUP_FLAGS = 0;
        }

        public CleanupDownloadsTask(Context context, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal);
        }

        @Override
        public Void doInBackground(Void... ignored) {
            final PlaylistEntryColumns DOWNLOAD_ID = PlaylistEntryColumns.DOWNLOAD_ID;
            final Context context;
            if ((context = getContext()) == null) {
                return null;
            }

            final z1.a0_2 columnNames = new z1.a0_2<>(u_2.l0(new PlaylistEntryColumns[] {
                    _ID,
                    DOWNLOAD_ID
            }).b, (w1.i_2<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName);
            final ArrayList<String> projectionList = new ArrayList<>();
            while (columnNames.hasNext()) {
                projectionList.add((String) columnNames.next());
            }
            if (projectionList.size() >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            final String[] projection = projectionList.toArray(new String[0]);

            final Cursor cursor;
            try {
                cursor = context.getContentResolver().query(
                        ProviderContract.PlaylistEntries.CONTENT_URI,
                        projection,
                        String.format(
                                "%s IS NOT NULL",
                                DOWNLOAD_ID.qualifiedName()
                        ),
                        null,
                        null,
                        cancellationSignal
                );
            } catch (OperationCanceledException e) {
                return null;
            }

            if (cursor == null) {
                return null;
            }

            final ArrayMap<Long, Long> downloadsEntriesMap = new ArrayMap<>();
            try (final Cursor localCursor = cursor) {
                final String downloadsJoin = DOWNLOAD_ID.columnName();
                final String id = _ID.columnName();
                for (ContentValues values : CursorUtils.toContentValuesList(localCursor, null)) {
                    // Unboxing here relies on the query's "IS NOT NULL" filter on DOWNLOAD_ID.
                    final long downloadId = values.getAsLong(downloadsJoin);
                    final long entryId = values.getAsLong(id);
                    // The map is keyed by download ID. If two entries share one, only the last
                    // entry is kept.
                    downloadsEntriesMap.put(downloadId, entryId);
                }
            } catch (OperationCanceledException ignored1) {
                return null;
            }

            if (downloadsEntriesMap.isEmpty()) {
                return null;
            }

            final DownloadManager downloadManager;
            if ((downloadManager = b0.a.d(context.getApplicationContext(), DownloadManager.class)) == null) {
                return null;
            }

            final DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(x1.b_2.b(new z1.d0_2<>(u_2.i0(downloadsEntriesMap.keySet()).b,
                    (w1.e0_2<Long>) Long::longValue)));

            final Cursor c;
            try {
                // On IllegalArgumentException the task ends without clearing any entry.
                c = downloadManager.query(query);
            } catch (IllegalArgumentException e) {
                return null;
            }

            if (c == null) {
                return null;
            }

            try (final Cursor dmCursor = c) {
                final Intent intent = new Intent();
                intent.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                // Setting the package limits the broadcast to this app.
                intent.setPackage(context.getPackageName());

                while (dmCursor.moveToNext()) {
                    final long id = dmCursor.getLong(dmCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    final int status = dmCursor.getInt(dmCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:
                            break;

                        case DownloadManager.STATUS_FAILED:
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // The same intent is reused for every row, and the extra is
                            // overwritten each time.
                            intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                            context.sendBroadcast(intent);
                            break;

                        default:
                            // Any status outside the five handled values is treated as an error.
                            throw new IllegalStateException();
                    }
                    // Still known to the DownloadManager, so keep its entry.
                    downloadsEntriesMap.remove(id);
                }
            } catch (IllegalArgumentException ignored1) {
                return null;
            }

            final u_2 entryIds = u_2.i0(downloadsEntriesMap.values());
            final w1.e0_2<Long> toLong = Long::longValue;
            final u_2 boxedEntryIds = new u_2<>(entryIds.c, new z1.r_2<>(new z1.d0_2<>(entryIds.b, toLong)));
            final long[] joinIds = x1.b_2.b(new z1.d0_2<>(boxedEntryIds.b, v1.o_2.e));

            // What remains are entries whose download the DownloadManager did not return. If none
            // remain, no update is made.
            if (joinIds.length > 0) {
                final ContentValues values = new ContentValues(1);
                values.putNull(DOWNLOAD_ID.columnName());
                try {
                    ProviderBatchOps.updateRecords(context.getContentResolver(), values,
                            null, null,
                            null, joinIds);
                } catch (RemoteException | OperationApplicationException ignored1) {

                }
            }

            return null;
        }
    }

    /**
     * Removes the downloads of the given entry IDs and returns how many the DownloadManager
     * removed. DOWNLOAD_ID is cleared only for entries whose download had failed.
     */
    public static final class RemoveDownloadsTask extends ContextTask<Long, Void, Integer> {
        public static final int NO_VALUE;

        static {
            NO_VALUE = 0;
        }

        public static final class RemoveResult {
            public final int removedCount;

            public RemoveResult(t.h_2<Long, Long> removedMap, int removedCount) {
                this.removedCount = removedCount;
            }
        }

        public RemoveDownloadsTask(Context context, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal);
        }

        @Override
        public Integer doInBackground(Long... params) {
            final PlaylistEntryColumns DOWNLOAD_ID = PlaylistEntryColumns.DOWNLOAD_ID;
            final w1.e0_2<Long> toLong = Long::longValue;
            final long[] downloadIds = x1.b_2.b(new z1.d0_2<>(u_2.l0(params).b, toLong));
            final Context context;
            if ((context = getContext()) == null) {
                // null, not a count, signals that nothing was attempted. The same holds for every
                // early return below.
                return null;
            }

            final DownloadManager downloadManager = b0.a.d(context.getApplicationContext(), DownloadManager.class);
            if (downloadManager == null) {
                return null;
            }

            final z1.a0_2 columnNames = new z1.a0_2<>(u_2.l0(new PlaylistEntryColumns[] {
                    PlaylistEntryColumns._ID,
                    DOWNLOAD_ID
            }).b, (w1.i_2<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName);
            final ArrayList<String> projectionList = new ArrayList<>();
            while (columnNames.hasNext()) {
                projectionList.add((String) columnNames.next());
            }
            if (projectionList.size() >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            final String[] projection = projectionList.toArray(new String[0]);

            // One "?" placeholder per requested ID
            final long placeholderCount = downloadIds.length;
            if (placeholderCount < 0L) {
                throw new IllegalArgumentException("maxSize cannot be negative");
            }
            final u_2 placeholders = placeholderCount == 0L
                    ? u_2.x()
                    : new u_2<>(null, new z_2<>(new z1.x_2<>(() -> "?"), placeholderCount));

            final w1.u_2 toText = String::valueOf;
            final z1.n_2 idTexts = new z1.n_2<>(v1.o_2.B(downloadIds).b, toText);
            final ArrayList<String> selectionArgsList = new ArrayList<>();
            while (idTexts.hasNext()) {
                selectionArgsList.add((String) idTexts.next());
            }
            if (selectionArgsList.size() >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            final String[] selectionArgs = selectionArgsList.toArray(new String[0]);

            final ContentResolver contentResolver = context.getContentResolver();
            final Cursor cursor;
            try {
                cursor = contentResolver.query(
                        ProviderContract.PlaylistEntries.CONTENT_URI,
                        projection,
                        String.format(
                                "%s IN (%s) AND %s IS NOT NULL",
                                PlaylistEntryColumns._ID.qualifiedName(),
                                TextUtils.join(", ", placeholders.w0()),
                                DOWNLOAD_ID.qualifiedName()
                        ),
                        selectionArgs,
                        null,
                        cancellationSignal
                );
            } catch (OperationCanceledException ignored1) {
                return null;
            }

            if (cursor == null) {
                return null;
            }

            final t.h_2<Long, Long> downloadsEntriesMap;
            try (final Cursor localCursor = cursor) {
                final int idColumn = localCursor.getColumnIndexOrThrow(PlaylistEntryColumns._ID.columnName());
                final int downloadIdColumn = localCursor.getColumnIndexOrThrow(DOWNLOAD_ID.columnName());
                // Each entry ID is paired with its download ID, for matching against the
                // DownloadManager results below.
                downloadsEntriesMap = new t.h_2<>(localCursor.getCount());
                while (localCursor.moveToNext()) {
                    downloadsEntriesMap.put(
                            localCursor.getLong(idColumn),
                            localCursor.getLong(downloadIdColumn));
                }
            } catch (OperationCanceledException ignored1) {
                return null;
            }

            final DownloadManager.Query query = new DownloadManager.Query();

            t.c_2<Long> joinIds = new t.c_2<>(downloadsEntriesMap.d);
            // Only failed downloads are listed here. They decide which entries get DOWNLOAD_ID
            // cleared, while every matched download is removed below.
            query.setFilterByStatus(DownloadManager.STATUS_FAILED);
            query.setFilterById(x1.b_2.b(new z1.e_2(v1.l_2.B(0, downloadsEntriesMap.d).b,
                    new DownloadIdAtIndex(downloadsEntriesMap))));

            try (final Cursor dmCursor = downloadManager.query(query)) {
                if (dmCursor != null) {
                    final int idColumn = dmCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
                    while (dmCursor.moveToNext()) {
                        long dmId = dmCursor.getLong(idColumn);
                        final z1.c_2 matchingIndexes = new z1.c_2(v1.l_2.B(0, downloadsEntriesMap.d).b,
                                new DownloadIdMatcher(downloadsEntriesMap, dmId));
                        final v1.s_2 index;
                        if (matchingIndexes.hasNext()) {
                            index = new v1.s_2(matchingIndexes.a());
                        } else {
                            index = v1.s_2.c;
                        }

                        final t_2 joinId;
                        if (!index.a) {
                            joinId = t_2.c;
                        } else {
                            final long entryId = (Long) downloadsEntriesMap.c[index.b << 1];
                            joinId = new t_2(entryId);
                        }

                        if (joinId.a) {
                            joinIds.add(joinId.b);
                        }
                    }
                }
            }

            // The count stays 0 when no entry had a download.
            int removeCount = NO_VALUE;

            if (!downloadsEntriesMap.isEmpty()) {
                final v1.l_2 indexes = v1.l_2.B(0, downloadsEntriesMap.d);
                final u_2 boxedDownloadIds = new u_2<>(indexes.c,
                        new z1.r_2<>(new z1.e_2(indexes.b, new DownloadIdAtIndex(downloadsEntriesMap))));
                removeCount = downloadManager.remove(x1.b_2.b(new z1.d0_2<>(boxedDownloadIds.b, v1.o_2.e)));
            }

            // Entries are cleared only if the DownloadManager reported at least one removal.
            if (removeCount > 0 && !joinIds.isEmpty()) {
                final ContentValues values = new ContentValues(1);
                values.putNull(DOWNLOAD_ID.columnName());
                try {
                    ProviderBatchOps.updateRecords(context.getContentResolver(), values,
                            null, null,
                            null, x1.b_2.b(new z1.d0_2<>(new y1.b_2<>(joinIds), toLong)));
                } catch (RemoteException | OperationApplicationException ignored1) {

                }
            }

            // The result is published before the count is returned, and only when the task ran
            // through to the end.
            publishResult(new RemoveResult(downloadsEntriesMap, removeCount), 0, 0);

            return removeCount;
        }
    }
}
