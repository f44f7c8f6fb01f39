/*
 * Queues, reconciles and removes DownloadManager downloads for rows of the playlist-entries
 * content provider, each job running as a background ContextTask. EnqueueDownloadsTask loads the
 * requested rows, resolves each source URL (following an M3U playlist to its first entry), picks a
 * free file name in the app's external Downloads directory, enqueues a request and writes the new
 * download ID into the row's DOWNLOAD_ID column. CleanupDownloadsTask compares every stored
 * download ID with what the DownloadManager still reports: it rebroadcasts completion for finished
 * or failed downloads and clears IDs the DownloadManager no longer returns. RemoveDownloadsTask
 * removes the downloads of given rows and clears the IDs of those whose download had failed. The
 * DOWNLOAD_ID column is the only link between provider rows and DownloadManager downloads.
 */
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
import android.app.job.JobParameters;
import android.app.job.JobService;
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

import androidx.collection.ArraySet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.util.Util;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import okhttp3.HttpUrl;

import task.ContextTask;

import app.util2.CursorUtils;
import util.DownloadPermissions;
import app.util2.FileSizeUtils;
import app.util2.ViewUtils2;

import com.annimon.stream.OptionalLong;
import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjLimit;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.operator.IntMapToLong;
import com.annimon.stream.IntStream;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.function.LongFunction;
import com.annimon.stream.operator.LongMapToObj;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.Optional;
import com.annimon.stream.OptionalInt;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.function.ToLongFunction;

/**
 * Helper tasks for enqueueing, cleaning up and removing downloads.
 */
public final class DownloadHelper {
    /**
     * Assigned 0 in the static initializer below.
     */
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    /**
     * Takes playlist entry _ID values as params and enqueues one download per matching row. It
     * reports through deliverResult with an EnqueueResponse. Callers either execute it directly or
     * go through enqueueWithPermission, which first obtains the storage permissions.
     */
    public static final class EnqueueDownloadsTask extends ContextTask<Long, Void, Void> {
        public static final int DEFAULT_VISIBILITY;

        static {
            DEFAULT_VISIBILITY = 0;
        }

        /**
         * Applied to every request just before enqueue, so it must be set before execute. It
         * defaults to DEFAULT_VISIBILITY, which is 0.
         */
        public int notificationVisibility;

        /**
         * Set when the task runs for a job of a JobService context; the job is finished once the
         * downloads are enqueued.
         */
        public JobParameters jobParameters;
        /**
         * Passed as the reschedule flag to jobFinished. It only has an effect when jobParameters
         * is set and the context is a JobService.
         */
        public boolean wantsReschedule;

        public EnqueueDownloadsTask(Context context, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal);

            notificationVisibility = DEFAULT_VISIBILITY;
        }

        /**
         * The job is finished only after the whole background pass has run. A null context fails
         * the instanceof test, so jobFinished is then skipped.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final Context context = getContext();
            if (jobParameters != null && context instanceof JobService) {
                ((JobService) context).jobFinished(jobParameters, wantsReschedule);
            }
        }

        /**
         * Stops at the first permission that is not granted. If the PERMISSIONS array is empty the
         * loop never runs and the result is true.
         */
        public static boolean hasStoragePermissions(Context context) {
            final Iterator permissions = Stream.of(DownloadPermissions.PERMISSIONS).iterator();
            while (permissions.hasNext()) {
                if (ContextCompat.checkSelfPermission(context, (String) permissions.next()) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True as soon as any one permission needs a rationale; an empty PERMISSIONS array gives
         * false.
         */
        public static boolean shouldShowRationale(Activity activity) {
            return Stream.of(DownloadPermissions.PERMISSIONS).anyMatch(activity::shouldShowRequestPermissionRationale);
        }

        /**
         * Builds an untitled message dialog with the rationale text and "understood"/cancel
         * buttons. It passes extra along so the code handling the result can resume the pending
         * action. The returned int is the value of DialogFragment.show on a FragmentTransaction,
         * which is the commit identifier.
         */
        public static int showRationaleDialog(Context context,
                FragmentTransaction fragmentManager, String requestKey,
                Parcelable extra) {
            final int positiveButton = R.string.action_understood;
            final int negativeButton = android.R.string.cancel;

            return MessageDialogFragment.newInstanceWithButtons(null,
                    context.getText(R.string.alert_dialog_message_rationale_permissions_download_manager),
                    context.getText(positiveButton),
                    context.getText(negativeButton),
                    null, extra).show(fragmentManager, requestKey);
        }

        public static final class EnqueueResponse {
            /**
             * Keys are playlist entry _ID values and values are the IDs returned by
             * DownloadManager.enqueue. A row is added only after its DOWNLOAD_ID update succeeded.
             */
            public final androidx.collection.ArrayMap<Long, Long> downloadIds;

            public final Parcelable extras;

            public EnqueueResponse(androidx.collection.ArrayMap<Long, Long> downloadIds, Parcelable extras) {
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
            final ToLongFunction<Long> toLong = Long::longValue;
            // Unboxes the Long params into a long[]; a null element would throw on unboxing.
            final long[] downloadIds = Operators.toLongArray(new ObjMapToLong<>(Stream.of(params).iterator(), toLong));

            final Context context;

            // The do/while(false) block lets each break jump to the final return null. After a
            // break no result is delivered.
            do {
                if ((context = getContext()) == null) break;

                // Looked up on the application context. A missing service ends the task without a
                // result.
                final DownloadManager downloadManager = ContextCompat.getSystemService(context.getApplicationContext(), DownloadManager.class);
                if (downloadManager == null) break;

                // Projection: qualified names of the needed columns
                final ObjMap columnNames = new ObjMap<>(Stream.of(new PlaylistEntryColumns[] {
                        _ID, TITLE, SUBTITLE, SOURCE_URL, DATE_PUBLISHED, DOWNLOAD_ID
                }).iterator(), (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName);
                final ArrayList<String> projectionList = new ArrayList<>();
                while (columnNames.hasNext()) {
                    projectionList.add((String) columnNames.next());
                }
                // Same size guard the stream library applies before building an array; the
                // projection here has six columns.
                if (projectionList.size() >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                final String[] projection = projectionList.toArray(new String[0]);

                // One "?" placeholder per requested ID
                final long placeholderCount = downloadIds.length;
                if (placeholderCount < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }
                final Stream placeholders = placeholderCount == 0L
                        ? Stream.empty()
                        : Stream.generate(() -> "?").limit(placeholderCount);

                // Rows whose EPISODE_ID is null are left out even when their ID was requested.
                final String selection = String.format(
                        "%s IN (%s) AND %s IS NOT NULL",
                        _ID.qualifiedName(),
                        TextUtils.join(", ", placeholders.toArray()),
                        EPISODE_ID.qualifiedName()
                );

                // Selection arguments are the IDs as decimal strings, one for each placeholder and
                // in the same order.
                final LongFunction toText = String::valueOf;
                final LongMapToObj idTexts = new LongMapToObj<>(LongStream.of(downloadIds).iterator(), toText);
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
                // The query honours the task's cancellation signal; cancelling it here returns
                // without delivering a result.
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
                    return null;
                }

                // A null cursor means the provider gave no result, so the task ends without a
                // response.
                if (cursor == null) break;

                try (Cursor c = cursor) {
                    // Sized to the row count. Rows skipped below simply leave capacity unused.
                    final androidx.collection.ArrayMap<Long, Long> m_column = new androidx.collection.ArrayMap<>(c.getCount());

                    // Each row is handled on its own. A failure while parsing, resolving, naming
                    // or recording a row skips only that row.
                    while (c.moveToNext()) {
                        // Parse the source URL
                        HttpUrl sourceUrl;
                        try {
                            // A source URL that HttpUrl cannot parse as http or https raises
                            // IllegalArgumentException, and the row is skipped.
                            sourceUrl = HttpUrl.get(CursorUtils.getStringOrNullByName(c, SOURCE_URL.columnName()));
                        } catch (IllegalArgumentException e) {
                            continue;
                        }

                        final HttpUrl resolvedSourceUrl;
                        // The URL is upgraded to https before resolution. A network error, or a
                        // null result (no HTTP client, playlist type mismatch, empty or unusable
                        // playlist), skips the row.
                        sourceUrl = ViewUtils2.upgradeUrlToHttps(sourceUrl);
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
                            // DATE_PUBLISHED holds epoch seconds. The same Instant is later used
                            // to build the file name's date.
                            final Instant publishedDate = Instant.ofEpochSecond(CursorUtils.getLongOrNullByName(c, DATE_PUBLISHED.columnName()));
                            final ZoneId timeZone = ZoneId.systemDefault();

                            // Converts the date to epoch milliseconds through the system zone for
                            // DateUtils. FORMAT_SHOW_DATE makes the description show only the
                            // locale-formatted date, with no time.
                            String timestampText = DateUtils.formatDateTime(context,
                                    ZonedDateTime.of(LocalDateTime.ofInstant(publishedDate, timeZone), timeZone).toInstant().toEpochMilli(),
                                    DateUtils.FORMAT_SHOW_DATE);

                            // The notification title is "<app name> - <title>", falling back to
                            // the unknown-title string when the title is null. A non-empty
                            // subtitle is appended, as in "<app name> - Morning Show (Live)".
                            final StringBuilder string = new StringBuilder(context.getText(R.string.app_name));
                            string.append(" - ").append((CharSequence) AppHelpers.valueOrDefault(CursorUtils.getStringOrNullByName(c, TITLE.columnName()), context.getText(R.string.title_unknown)));

                            final String subtitleStr = CursorUtils.getStringOrNullByName(c, SUBTITLE.columnName());
                            if (!TextUtils.isEmpty(subtitleStr)) {
                                string.append(" (").append(subtitleStr).append(")");
                            }

                            Uri uri;
                            try {
                                // The resolved HttpUrl is turned back into a string and parsed as
                                // an android Uri for the DownloadManager request.
                                uri = Uri.parse(resolvedSourceUrl.toString());
                            } catch (IllegalStateException e) {
                                continue;
                            }
                            final DownloadManager.Request request;
                            try {
                                // Throws IllegalStateException when external storage has no files
                                // directory, and returns null when no free file name was found.
                                // Both cases skip the row.
                                request = createDestinationRequest(context, uri, string, publishedDate, timestampText);
                            } catch (IllegalStateException e) {
                                continue;
                            }

                            if (request == null) {
                                continue;
                            }

                            // The download is enqueued before the row is updated, so the steps
                            // below must undo it if recording its ID fails.
                            request.setNotificationVisibility(notificationVisibility);
                            downloadId = downloadManager.enqueue(request);
                        }

                        // Read from the cursor and used as the key for both the update and the
                        // response map.
                        final long id = c.getLong(c.getColumnIndexOrThrow(_ID.columnName()));

                        final ContentValues values = new ContentValues(1);
                        values.put(DOWNLOAD_ID.columnName(), downloadId);

                        // A provider exception leaves updated at 0 and takes the same path as a
                        // row that matched nothing, for example one deleted since the query.
                        int updated = 0;
                        try {
                            updated = ProviderBatchOps.updateRecords(context.getContentResolver(), values,
                                    null, null, null,
                                    id);
                        } catch (RemoteException | OperationApplicationException e) {
                            // Treated as nothing updated.
                        }
                        // Removes the download just enqueued, so no download is left running
                        // without a row that records its ID.
                        if (updated == 0) {
                            downloadManager.remove(downloadId);
                            continue;
                        }

                        m_column.put(id, downloadId);
                        // Store the new download ID, then remove the previous download.
                        Long existingDownloadId = CursorUtils.getLongOrNullByName(c, DOWNLOAD_ID.columnName());
                        // The cursor was read before the update, so this is the row's previous ID.
                        // It is removed only after the new ID is stored; null means the row had
                        // none.
                        if (existingDownloadId != null) {
                            downloadManager.remove(existingDownloadId);
                        }
                    }

                    // Delivered once after all rows, even when every row was skipped and the map
                    // is empty.
                    deliverResult(new EnqueueResponse(m_column, null), 0, 0);
                } catch (OperationCanceledException e) {
                    return null;
                }
            } while (false);

            return null;
        }

        /**
         * Sends a HEAD request to sourceUrl. If the reported content type matches "application" or
         * "audio" with an "mpegURL" or "x-mpegURL" subtype, for example audio/x-mpegURL, it GETs
         * the same URL and returns the first listed entry. Any other type returns sourceUrl
         * unchanged. It returns null when there is no HTTP client, when the GET content type
         * differs, when the playlist lists nothing, or when its first entry is not an absolute
         * http(s) URL. Non-2xx responses throw IOException.
         */
        public final HttpUrl resolveStreamUrl(HttpUrl sourceUrl) throws IOException {
            final Optional empty = Optional.empty();

            final OkHttpClient okHttpClient = WFMUApplication.getHttpClient();
            if (okHttpClient == null) {
                return null;
            }

            final Request.Builder builder = new Request.Builder();
            builder.url(sourceUrl);
            // HEAD fetches only the headers, so the content type is known without downloading the
            // body.
            builder.head();
            builder.header("Connection", "close");
            final Request call = builder.build();

            final MediaType contentType;
            try {
                try (final Response response = ((Call) okHttpClient.newCall(call)).execute()) {
                    // Checks for cancellation right after each network call, before its result is
                    // used.
                    throwIfCanceled();
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                    // For a HEAD response the body is empty but still reports the Content-Type
                    // header. A missing header gives null, and the URL is then returned as is.
                    contentType = response.body().contentType();
                }
            } finally {
                // Removed in finally so the GET below, built from the same builder and URL, is
                // sent without the Connection header.
                builder.removeHeader("Connection");
            }

            if (contentType != null &&
                    Stream.of(new String[] {"application", "audio"}).anyMatch(new MediaTypeMatcher(contentType)) &&
                    Stream.of(new String[] {"mpegURL", "x-mpegURL"}).anyMatch(new MediaSubtypeMatcher(contentType))) {
                // An M3U playlist: follow the first URL it lists.
                builder.get();
                // builder.get() switches the reused builder to GET; URL and other headers stay the
                // same.
                try (final Response m3uResponse = ((Call) okHttpClient.newCall(builder.build())).execute()) {
                    throwIfCanceled();
                    if (!m3uResponse.isSuccessful()) {
                        throw new IOException("Unexpected code " + m3uResponse);
                    }

                    final ResponseBody m3uResponseBody = m3uResponse.body();
                    // MediaType.equals compares the whole type string. A GET response whose type
                    // differs from the HEAD result is rejected with null.
                    if (!contentType.equals(m3uResponseBody.contentType())) {
                        return null;
                    }

                    try (final InputStream inputStream = m3uResponseBody.byteStream()) {
                        // Null lines are filtered out, and only the first remaining line is
                        // parsed, because the iterator is lazy.
                        final List lines = AppHelpers.readLinesSkippingComments(inputStream);
                        final ObjMap uris = new ObjMap<>(
                                new ObjFilter<>(new LazyIterator<>(lines), Predicate.Util.notNull()),
                                (Function<String, Uri>) Uri::parse);
                        final Optional firstUri;
                        if (uris.hasNext()) {
                            firstUri = Optional.of(uris.next());
                        } else {
                            firstUri = empty;
                        }
                        // HttpUrl.parse returns null for relative or non-HTTP entries, so such a
                        // first entry makes the method return null.
                        return (HttpUrl) (firstUri.isPresent()
                                ? Optional.ofNullable(HttpUrl.parse(((Uri) firstUri.orElse(null)).toString()))
                                : empty).orElse(null);
                    }
                }
            }

            // Reached only for types that are not M3U playlists; the https-upgraded URL is used
            // directly.
            return sourceUrl;
        }

        /**
         * Picks a file name that does not yet exist in the app's external Downloads directory and
         * builds the request for it. The name is "<yyyy-MM-dd> - <title>", with characters matched
         * by FILE_NAME_WITH_SPACE_PATTERN replaced by "_", followed by any URL extension and
         * ".unfinished". Throws IllegalStateException without external storage and returns null
         * when no candidate is free.
         */
        public final DownloadManager.Request createDestinationRequest(Context context,
                Uri sourceUri, CharSequence title,
                Instant date, CharSequence description) {
            final Predicate<String> isEmpty = TextUtils::isEmpty;
            final String subDirectory = Environment.DIRECTORY_DOWNLOADS;
            // getExternalFilesDir returns null when external storage is unavailable. The caller
            // catches the resulting exception and skips the row.
            final File externalFilesDir = context.getExternalFilesDir(subDirectory);
            if (externalFilesDir == null) {
                throw new IllegalStateException();
            }

            // File ext doesn't include the dot
            String fileExt = null;
            // The extension comes from the URL without its dot, for example "mp3" for
            // ".../show.mp3". An empty result leaves the extension out of the name.
            String urlExtension = MimeTypeMap.getFileExtensionFromUrl(sourceUri.toString());
            if (!TextUtils.isEmpty(urlExtension)) {
                fileExt = urlExtension;
            }

            // date - title
            final LocalDateTime dateTime = LocalDateTime.ofInstant(date, ZoneId.systemDefault());
            // The date in the device zone, formatted as yyyy-MM-dd, is joined to the trimmed title
            // with " - ". An empty title drops its part and the separator.
            final String baseName = TextUtils.join(" - ", (Iterable) Stream.of(new String[] {
                    DateTimeFormatter.ISO_LOCAL_DATE.format(dateTime),
                    title.toString().trim()
            }).filterNot(isEmpty).collect(Collectors.toList()));

            final String cleaned = FileSizeUtils.FILE_NAME_WITH_SPACE_PATTERN.matcher(baseName).replaceAll("_");
            final Random r = new Random();
            File destinationFile;
            // Tries up to 1024 names. Attempt 0 adds no suffix, attempts 1 to 511 add " (2)" to "
            // (512)", and later attempts add " (<random int>)". Parts are joined with ".", so
            // attempt 1 for an mp3 gives "<base>. (2).mp3.unfinished".
            for (int i = 0; i < 1024; i++) {
                final String fileName = TextUtils.join(".", (Iterable) Stream.of(new String[] {
                        cleaned,
                        (i == 0 ? null : " (" + (i < 512 ? i + 1 : r.nextInt()) + ")"),
                        fileExt,
                        "unfinished"
                }).filterNot(isEmpty).collect(Collectors.toList()));
                // Keep at most the last 127 characters of the file name
                destinationFile = new File(externalFilesDir,
                        fileName.substring(Math.max(0, fileName.length() - 127)));
                if (!destinationFile.exists()) {
                    // Only the bare name is passed on. buildRequest resolves it under the same
                    // Downloads subdirectory of the external files dir that was checked here.
                    return buildRequest(context, sourceUri, title, description, subDirectory, destinationFile.getName());
                }
            }
            // Fallback after 1024 taken names: random UUID names with the same extension and
            // ".unfinished" suffix, tried up to 1024 times.
            for (int i = 0; i < 1024; i++) {
                final String fileName = TextUtils.join(".", (Iterable) Stream.of(new String[] {
                        UUID.randomUUID().toString(),
                        fileExt,
                        "unfinished"
                }).filterNot(isEmpty).collect(Collectors.toList()));
                destinationFile = new File(externalFilesDir,
                        fileName.substring(Math.max(0, fileName.length() - 127)));
                if (!destinationFile.exists()) {
                    return buildRequest(context, sourceUri, title, description, subDirectory, destinationFile.getName());
                }
            }

            // All 2048 candidates already exist; the caller skips the row.
            return null;
        }

        /**
         * Sets the destination inside the app's external files directory, which is the directory
         * createDestinationRequest checked. It then adds a User-Agent header, the notification
         * title and description, and the metered-network rule taken from preferences.
         */
        public final DownloadManager.Request buildRequest(Context context,
                Uri sourceUri, CharSequence title, CharSequence description,
                String subDirectory, String fileName) {
            final DownloadManager.Request request = new DownloadManager.Request(sourceUri);
            request.setDestinationInExternalFilesDir(context, subDirectory, fileName);

            // Configure the download
            final Locale locale = Locale.US;
            new ArraySet<>(0);
            request.addRequestHeader("User-Agent", Util.getUserAgent(context,
                    "WoofMoo"));

            // The charging and idle constraints exist only from Android N; both are turned off so
            // the download is not held back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                request.setRequiresCharging(false);
                request.setRequiresDeviceIdle(false);
            }

            // Set the notification text information
            request.setTitle(title);
            request.setDescription(description);

            // Only applied below Android 10.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                request.setVisibleInDownloadsUi(true);
            }

            // When the preference was never set, metered networks are allowed, since the default
            // is true.
            request.setAllowedOverMetered(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    context.getString(R.string.preference_network_download_allowed_over_metered_key), true));
            return request;
        }

        /**
         * With the permissions already granted, the task runs at once and is returned. Otherwise a
         * local broadcast receiver is registered, the permissions are requested under a random
         * request code, and null is returned. The task then runs later, only if a matching
         * ACTION_PERMISSIONS_RESULT broadcast reports that every permission was granted.
         */
        public EnqueueDownloadsTask enqueueWithPermission(Activity activity, Long... params) {
            if (hasStoragePermissions(activity)) {
                return (EnqueueDownloadsTask) execute(params);
            }

            final MainActivity.RequestCode[] arr = MainActivity.RequestCode.values();
            // The random request code lies in 0 to 65534 and lets the receiver tell this request
            // apart from others.
            final int i = new Random().nextInt(65535);
            final int requestCode = 0 + i;

            // Register a receiver to await the permission result.
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final int resultCode = intent.getIntExtra(MainActivity.EXTRA_REQUEST_CODE, -1);
                    // Broadcasts for other request codes return before the try block, so the
                    // receiver stays registered for its own result.
                    if (requestCode != resultCode) {
                        return;
                    }

                    try {
                        final int[] grantResults = intent.getIntArrayExtra(MainActivity.EXTRA_GRANT_RESULTS);
                        // An empty result array means the permission request was interrupted; the
                        // receiver is unregistered and nothing runs.
                        if (grantResults.length == 0) {
                            return;
                        }

                        final IntStream results = IntStream.of(grantResults);
                        while (results.iterator().hasNext()) {
                            // Any result that is not PERMISSION_GRANTED ends without executing the
                            // task.
                            if (results.iterator().nextInt() != PackageManager.PERMISSION_GRANTED) {
                                // Denied.
                                return;
                            }
                        }

                        // Runs the same task object with the params of the original call.
                        EnqueueDownloadsTask.this.execute(params);
                    } finally {
                        // In finally, so the receiver is removed after the first broadcast with
                        // the matching code, whether the task ran or not.
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    }
                }
            };
            LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, new IntentFilter(MainActivity.ACTION_PERMISSIONS_RESULT));

            final String[] permissions = DownloadPermissions.PERMISSIONS;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return null;
        }
    }

    /**
     * Reconciles every row that has a DOWNLOAD_ID with the DownloadManager. Finished or failed
     * downloads get their completion broadcast sent again to this app. Rows whose download ID the
     * DownloadManager no longer returns have DOWNLOAD_ID set to null.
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

            final ObjMap columnNames = new ObjMap<>(Stream.of(new PlaylistEntryColumns[] {
                    _ID,
                    DOWNLOAD_ID
            }).iterator(), (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName);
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
                // Selects all rows with a non-null DOWNLOAD_ID, so the unboxing of getAsLong below
                // always has a value.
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

            // Keyed by download ID and mapped to entry ID. If two rows share a download ID, the
            // later row overwrites the earlier one.
            final ArrayMap<Long, Long> downloadsEntriesMap = new ArrayMap<>();
            try (final Cursor localCursor = cursor) {
                final String downloadsJoin = DOWNLOAD_ID.columnName();
                final String id = _ID.columnName();
                for (ContentValues values : CursorUtils.cursorToContentValuesList(localCursor, null)) {
                    final long downloadId = values.getAsLong(downloadsJoin);
                    final long entryId = values.getAsLong(id);
                    downloadsEntriesMap.put(downloadId, entryId);
                }
            } catch (OperationCanceledException ignored1) {
                return null;
            }

            // Nothing is stored, so there is nothing to reconcile.
            if (downloadsEntriesMap.isEmpty()) {
                return null;
            }

            final DownloadManager downloadManager;
            if ((downloadManager = ContextCompat.getSystemService(context.getApplicationContext(), DownloadManager.class)) == null) {
                return null;
            }

            final DownloadManager.Query query = new DownloadManager.Query();
            // Restricts the DownloadManager query to exactly the stored download IDs.
            query.setFilterById(Operators.toLongArray(new ObjMapToLong<>(Stream.of(downloadsEntriesMap.keySet()).iterator(),
                    (ToLongFunction<Long>) Long::longValue)));

            final Cursor c;
            try {
                c = downloadManager.query(query);
            } catch (IllegalArgumentException e) {
                return null;
            }

            if (c == null) {
                return null;
            }

            try (final Cursor dmCursor = c) {
                // A single intent is reused. Each putExtra overwrites the download ID before the
                // broadcast, and setPackage limits delivery to this app's receivers.
                final Intent intent = new Intent();
                intent.setAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                intent.setPackage(context.getPackageName());

                while (dmCursor.moveToNext()) {
                    final long id = dmCursor.getLong(dmCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    final int status = dmCursor.getInt(dmCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    // Paused, pending and running downloads are left alone. An unexpected status
                    // throws IllegalStateException, which the catch below does not handle.
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:
                            break;

                        case DownloadManager.STATUS_FAILED:
                        case DownloadManager.STATUS_SUCCESSFUL:
                            intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                            context.sendBroadcast(intent);
                            break;

                        default:
                            throw new IllegalStateException();
                    }
                    // Still known to the DownloadManager, so keep its entry.
                    downloadsEntriesMap.remove(id);
                }
            } catch (IllegalArgumentException ignored1) {
                return null;
            }

            // What remains are rows whose download ID the DownloadManager did not return. Their
            // entry IDs are de-duplicated before DOWNLOAD_ID is cleared.
            final Stream entryIds = Stream.of(downloadsEntriesMap.values());
            final ToLongFunction<Long> toLong = Long::longValue;
            final long[] joinIds = entryIds.mapToLong(toLong).distinct().toArray();

            if (joinIds.length > 0) {
                final ContentValues values = new ContentValues(1);
                values.putNull(DOWNLOAD_ID.columnName());
                try {
                    // Provider failures are ignored, so those rows keep their stale ID until a
                    // later run.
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
     * Takes playlist entry _ID values as params and removes every DownloadManager download stored
     * on those rows. It returns and delivers the count that DownloadManager.remove reports. Only
     * rows whose download was in the failed state get DOWNLOAD_ID cleared here.
     */
    public static final class RemoveDownloadsTask extends ContextTask<Long, Void, Integer> {
        public static final int NO_VALUE;

        static {
            NO_VALUE = 0;
        }

        public static final class RemoveResult {
            /**
             * The count returned by DownloadManager.remove, or NO_VALUE when nothing was removed.
             */
            public final int removedCount;

            public RemoveResult(androidx.collection.ArrayMap<Long, Long> removedMap, int removedCount) {
                this.removedCount = removedCount;
            }
        }

        public RemoveDownloadsTask(Context context, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal);
        }

        @Override
        public Integer doInBackground(Long... params) {
            final PlaylistEntryColumns DOWNLOAD_ID = PlaylistEntryColumns.DOWNLOAD_ID;
            final ToLongFunction<Long> toLong = Long::longValue;
            final long[] downloadIds = Operators.toLongArray(new ObjMapToLong<>(Stream.of(params).iterator(), toLong));
            final Context context;
            if ((context = getContext()) == null) {
                // Early exits return null instead of a count, and no RemoveResult is delivered.
                return null;
            }

            final DownloadManager downloadManager = ContextCompat.getSystemService(context.getApplicationContext(), DownloadManager.class);
            if (downloadManager == null) {
                return null;
            }

            final ObjMap columnNames = new ObjMap<>(Stream.of(new PlaylistEntryColumns[] {
                    PlaylistEntryColumns._ID,
                    DOWNLOAD_ID
            }).iterator(), (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName);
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
            final Stream placeholders = placeholderCount == 0L
                    ? Stream.empty()
                    : Stream.generate(() -> "?").limit(placeholderCount);

            final LongFunction toText = String::valueOf;
            final LongMapToObj idTexts = new LongMapToObj<>(LongStream.of(downloadIds).iterator(), toText);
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
                                TextUtils.join(", ", placeholders.toArray()),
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

            // Keyed by entry _ID and mapped to download ID, the reverse of CleanupDownloadsTask's
            // map.
            final androidx.collection.ArrayMap<Long, Long> downloadsEntriesMap;
            try (final Cursor localCursor = cursor) {
                final int idColumn = localCursor.getColumnIndexOrThrow(PlaylistEntryColumns._ID.columnName());
                final int downloadIdColumn = localCursor.getColumnIndexOrThrow(DOWNLOAD_ID.columnName());
                downloadsEntriesMap = new androidx.collection.ArrayMap<>(localCursor.getCount());
                while (localCursor.moveToNext()) {
                    downloadsEntriesMap.put(
                            localCursor.getLong(idColumn),
                            localCursor.getLong(downloadIdColumn));
                }
            } catch (OperationCanceledException ignored1) {
                return null;
            }

            final DownloadManager.Query query = new DownloadManager.Query();

            ArraySet<Long> joinIds = new ArraySet<>(downloadsEntriesMap.size());
            // The status filter limits this query to failed downloads. The ID filter takes the
            // map's values, read at each index through DownloadIdAtIndex.
            query.setFilterByStatus(DownloadManager.STATUS_FAILED);
            query.setFilterById(Operators.toLongArray(new IntMapToLong(IntStream.range(0, downloadsEntriesMap.size()).iterator(),
                    new DownloadIdAtIndex(downloadsEntriesMap))));

            // With no rows no query is made. Java's try-with-resources accepts the null resource
            // and skips closing it.
            try (final Cursor dmCursor = downloadsEntriesMap.isEmpty() ? null : downloadManager.query(query)) {
                if (dmCursor != null) {
                    final int idColumn = dmCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
                    while (dmCursor.moveToNext()) {
                        long dmId = dmCursor.getLong(idColumn);
                        // Scans the indexes 0 to size-1 for the first one that DownloadIdMatcher
                        // accepts for this download ID. Each cursor row costs a full scan, so the
                        // work grows with rows times entries.
                        final IntFilter matchingIndexes = new IntFilter(IntStream.range(0, downloadsEntriesMap.size()).iterator(),
                                new DownloadIdMatcher(downloadsEntriesMap, dmId));
                        final OptionalInt index;
                        if (matchingIndexes.hasNext()) {
                            index = OptionalInt.of(matchingIndexes.nextInt());
                        } else {
                            index = OptionalInt.empty();
                        }

                        final OptionalLong joinId;
                        if (!index.isPresent()) {
                            joinId = OptionalLong.empty();
                        } else {
                            // keyAt turns the matched index into the entry _ID that is later
                            // cleared.
                            final long entryId = (Long) downloadsEntriesMap.keyAt(index.getAsInt());
                            joinId = OptionalLong.of(entryId);
                        }

                        if (joinId.isPresent()) {
                            joinIds.add(joinId.getAsLong());
                        }
                    }
                }
            }

            int removeCount = NO_VALUE;

            if (!downloadsEntriesMap.isEmpty()) {
                final IntStream indexes = IntStream.range(0, downloadsEntriesMap.size());
                // Removes every stored download of the selected rows, not only the failed ones.
                // Duplicate download IDs are dropped first.
                removeCount = downloadManager.remove(indexes.mapToLong(new DownloadIdAtIndex(downloadsEntriesMap)).distinct().toArray());
            }

            // Clears DOWNLOAD_ID only for rows whose download was in the failed state, and only
            // when the DownloadManager reported removals. Other rows keep their ID;
            // CleanupDownloadsTask later clears IDs the DownloadManager no longer returns.
            if (removeCount > 0 && !joinIds.isEmpty()) {
                final ContentValues values = new ContentValues(1);
                values.putNull(DOWNLOAD_ID.columnName());
                try {
                    ProviderBatchOps.updateRecords(context.getContentResolver(), values,
                            null, null,
                            null, Operators.toLongArray(new ObjMapToLong<>(new LazyIterator<>(joinIds), toLong)));
                } catch (RemoteException | OperationApplicationException ignored1) {

                }
            }

            // Delivered even when the count is 0, and before the count is returned.
            deliverResult(new RemoveResult(downloadsEntriesMap, removeCount), 0, 0);

            return removeCount;
        }
    }
}
