package app.archive.segments;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.dalrato.wfmu.activity.MainActivity;
import com.einzelcode.woofmoo.R;

import app.notification.ChannelType;

import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.ShowBookmarkColumns;

import util.array.ArrayUtils;
import util.base.LongArrays;
import util.base.Params;
import util.function.Function;
import util.function.LongFunction;
import util.function.NonNullPredicate;
import util.function.Predicate;
import util.function.PredicateNegate;
import util.function.ToLongFunction;
import util.iterator.FilteringIterator2;
import util.iterator.GeneratingIterator;
import util.iterator.IntMappingIterator;
import util.iterator.LazyIterator;
import util.iterator.LimitingIterator;
import util.iterator.LongMappingIterator;
import util.iterator.LongToObjectMappingIterator;
import util.iterator.MappingIterator;
import util.iterator.PeekingIterator;
import util.stream.Collector;
import util.stream.Collectors;
import util.stream.IntRange;
import util.stream.LongStream;
import util.stream.Stream;
import util.text.Strings;

import java.io.File;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

/**
 * Static helpers for batched provider writes with change notification, the new-episodes
 * notification, removing downloads, and provider queries.
 */
public final class DownloadHelper
{
    //region Methods

    public static Integer ifEqual(Integer left, Integer right)
    {
        return hasOnlyFirstId(left, right) ? left : null;
    }

    /**
     * Apply the provider operations as a single batch then notify any modified URI's.
     * @param resolver Resolver.
     * @param observer Content observer to notify.
     * @param operations Operations.
     * @return Results.
     */
    @NonNull public static ContentProviderResult[] applyBatchAndNotify(
            @NonNull final ContentResolver resolver,
            @Nullable final ContentObserver observer,
            @NonNull final Iterable<ContentValues> operations)
            throws
            OperationApplicationException,
            RemoteException
    {
        // Execution
        Objects.requireNonNull(operations);
        final Iterator operationIterator = new MappingIterator<>(new LazyIterator<>(operations),
                InsertOperationFactory.INSTANCE);
        // applyBatch takes an ArrayList, so the lazily mapped operations are fully materialized
        // before the batch runs.
        final ArrayList operationList = new ArrayList<>();
        while(operationIterator.hasNext())
            operationList.add(operationIterator.next());
        // All operations go to one provider authority as one batch. If applyBatch throws, the
        // method exits before any notification is sent.
        final ContentProviderResult[] results = resolver.applyBatch("com.dalrato.wfmu.provider",
                new ArrayList<>(operationList));
        final Stream resultStream = Stream.of(results);
        // Results that map to a null URI are dropped, so notifyChange only sees real URIs.
        final Iterator uris = new FilteringIterator2<>(
                new MappingIterator<>(resultStream.iterator, ResultUriSelector.INSTANCE),
                new NonNullPredicate());
        while(uris.hasNext())
            resolver.notifyChange((Uri) uris.next(), observer);
        return results;
    }

    /**
     * Same flow as applyBatchAndNotify, but the operations come from UpdateOperationFactory and
     * URIs from ResultUriExtractor4.
     */
    @NonNull public static ContentProviderResult[] applyBatchAndNotifyMapped(
            @NonNull final ContentResolver resolver,
            @Nullable final ContentObserver observer,
            @NonNull final Iterable<ContentValues> operations)
            throws
            OperationApplicationException,
            RemoteException
    {
        // Execution
        Objects.requireNonNull(operations);
        final Iterator operationIterator = new MappingIterator<>(new LazyIterator<>(operations),
                UpdateOperationFactory.INSTANCE);
        final ArrayList operationList = new ArrayList<>();
        while(operationIterator.hasNext())
            operationList.add(operationIterator.next());
        final ContentProviderResult[] results = resolver.applyBatch("com.dalrato.wfmu.provider",
                new ArrayList<>(operationList));
        final Stream resultStream = Stream.of(results);
        final Iterator uris = new FilteringIterator2<>(
                new MappingIterator<>(resultStream.iterator, ResultUriExtractor4.INSTANCE),
                new NonNullPredicate());
        while(uris.hasNext())
            resolver.notifyChange((Uri) uris.next(), observer);
        return results;
    }

    /**
     * Apply the provider operations as a single batch then notify any affected URI's.
     * @param resolver Resolver.
     * @param observer Content observer to notify.
     * @param operations Operations.
     * @return Results.
     */
    @NonNull public static ContentProviderResult[] applyBatchAndNotifyResults(
            @NonNull final ContentResolver resolver,
            @Nullable final ContentObserver observer,
            @NonNull final Iterable<ContentValues> operations)
            throws
            OperationApplicationException,
            RemoteException
    {
        // Execution
        Objects.requireNonNull(operations);
        // Operations are built by InsertOperationFactory2.
        final Iterator operationIterator = new MappingIterator<>(new LazyIterator<>(operations),
                InsertOperationFactory2.INSTANCE);
        final ArrayList operationList = new ArrayList<>();
        while(operationIterator.hasNext())
            operationList.add(operationIterator.next());
        final ContentProviderResult[] results =
                resolver.applyBatch(
                "com.dalrato.wfmu.provider",
                new ArrayList<>(operationList));
        // Only results accepted by HasUriPredicate are notified, and their uri field is passed as
        // is.
        final Stream resultStream = Stream.of(results)
                .filter(HasUriPredicate.INSTANCE);
        while(resultStream.iterator.hasNext())
            resolver.notifyChange(((ContentProviderResult) resultStream.iterator.next()).uri, observer);
        return results;
    }

    /**
     * Apply the content values as a single batch of indexed operations then notify for any returned URI's.
     * @param resolver Resolver.
     * @param observer Observer.
     * @param id1 ID used to build the operations.
     * @param count Count used to build the operations.
     * @param operations Operations.
     * @return URI's.
     */
    @NonNull public static Uri[] applyBatchWithIds(
            @NonNull final ContentResolver resolver,
            @Nullable final ContentObserver observer,
            final long id1,
            final int count,
            @NonNull final ContentValues... operations)
            throws
            OperationApplicationException,
            RemoteException
    {
        // Execution

        // Stream the update operations
        final Stream indexedValues = Stream.of(operations).indexed();
        // Each value is mapped with its index together with count and id1.
        final IndexedValuesMapper mapper = new IndexedValuesMapper(count, id1);
        final Iterator iterator = new MappingIterator<>(indexedValues.iterator, mapper);
        final Collector collector = Collectors.toList();
        // The collector is driven by hand: supplier, then accumulator per operation, then the
        // finisher. A null finisher means the container itself is the result.
        final Object container = ((Collectors.CollectorImpl) collector).supplier.get();
        while(iterator.hasNext())
        {
            final Object operation = iterator.next();
            ((Collectors.CollectorImpl) collector).accumulator.accept(container, operation);
        }
        final Function finisher = ((Collectors.CollectorImpl) collector).finisher;
        final Collection operationList = (Collection) (finisher != null ? finisher.apply(container) : container);

        // Run the operation batch
        final Stream resultStream = Stream.of(resolver.applyBatch("com.dalrato.wfmu.provider",
                new ArrayList<>(operationList)));

        // Stream the URIs in the results
        final Params params = resultStream.params;
        final Iterator uriIterator = new FilteringIterator2<>(
                new MappingIterator<>(resultStream.iterator, ResultUriMapper.INSTANCE),
                new NonNullPredicate());
        // Only non-null result URIs are kept, so the returned array can be shorter than the
        // operations passed in.
        final Uri[] uris = (Uri[]) new Stream<>(params, uriIterator).toArray(Uri[]::new);

        // Notify that the content changed
        for(final Uri uri : uris)
            resolver.notifyChange(uri, observer);
        return uris;
    }

    /**
     * Apply all operations as a single batch then notifies for any returned URI's.
     * @param resolver Resolver.
     * @param observer Observer.
     * @param operations Operations.
     * @return URI's.
     */
    @NonNull public static Uri[] applyBatchForUris(
            @NonNull final ContentResolver resolver,
            @Nullable final ContentObserver observer,
            @NonNull final Iterable<ContentValues> operations)
            throws
            OperationApplicationException,
            RemoteException
    {
        // Execution
        Objects.requireNonNull(operations);
        // Operations are built by DeleteOperationFactory.
        final Iterator operationIterator = new MappingIterator<>(new LazyIterator<>(operations),
                DeleteOperationFactory.INSTANCE);
        final ArrayList operationList = new ArrayList<>();
        while(operationIterator.hasNext())
            operationList.add(operationIterator.next());
        final Stream resultStream = Stream.of(resolver.applyBatch(
                "com.dalrato.wfmu.provider",
                new ArrayList<>(operationList)));

        // Notify each URI as it is collected
        final Iterator uriIterator = new PeekingIterator<>(
                new FilteringIterator2<>(
                        new MappingIterator<>(resultStream.iterator, ResultUriExtractor3.INSTANCE),
                        new NonNullPredicate()),
                new ResolverNotifier(resolver, observer));
        final ArrayList uriList = new ArrayList<>();
        while(uriIterator.hasNext())
            uriList.add(uriIterator.next());

        // Copy into a typed array
        final int size = uriList.size();
        // 2147483639 is Integer.MAX_VALUE - 8, the largest array size this code allows. Because
        // size is an int, this only triggers at or above that count.
        if(size >= 2147483639L)
            throw new IllegalArgumentException("Stream size exceeds max array size");
        // Arrays.copyOf on an empty array gives an all-null array of length size. The fallback
        // builds the same array through ArrayUtils.newArray. Math.min(size, 0) is always 0, so
        // nothing is copied and the result is always empty slots.
        Object[] array = new Object[0];
        try
        {
            array = Arrays.copyOf(array, size);
        }
        catch(NoSuchMethodError e)
        {
            final Object[] copy = (Object[]) ArrayUtils.newArray(array, size);
            System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
            array = copy;
        }
        // The list fills the presized array. The elements are then copied into a typed Uri[], so
        // the result holds exactly the collected URIs in result order.
        final Object[] source = uriList.toArray(array);
        final Uri[] uris = new Uri[size];
        System.arraycopy(source, 0, uris, 0, size);
        return uris;
    }

    /**
     * Show a new-episode notification.
     * @param context Context.
     * @param cancellationSignal Cancellation signal.
     * @param newSubscribedShowUris New favorites.
     */
    public static void showNewEpisodesNotification(
            @NonNull final Context context,
            @Nullable final CancellationSignal cancellationSignal,
            @NonNull final Uri[] newSubscribedShowUris)
    {
        // Execution

        // Ask the content provider which of the show bookmarks have new episodes
        final long[] newSubscribedShowIds = queryNewEpisodeIds(context.getContentResolver(),
                cancellationSignal, true);
        final Uri[] newEpisodeUris;
        // A null cursor leaves newEpisodeUris null. The badge count below then falls back to the
        // number of URIs passed in, rather than the provider's count.
        if(newSubscribedShowIds == null)
            newEpisodeUris = null;
        else
        {
            final LongStream idStream = LongStream.of(newSubscribedShowIds);
            final Iterator uriIterator = new LongToObjectMappingIterator<>(idStream.iterator,
                    IdToUriMapper.INSTANCE);
            final ArrayList uriList = new ArrayList<>();
            while(uriIterator.hasNext())
                uriList.add(uriIterator.next());
            final int size = uriList.size();
            if(size >= 2147483639L)
                throw new IllegalArgumentException("Stream size exceeds max array size");
            Object[] array = new Object[0];
            try
            {
                array = Arrays.copyOf(array, size);
            }
            catch(NoSuchMethodError e)
            {
                final Object[] copy = (Object[]) ArrayUtils.newArray(array, size);
                System.arraycopy(array, 0, copy, 0, Math.min(size, 0));
                array = copy;
            }
            final Object[] source = uriList.toArray(array);
            newEpisodeUris = new Uri[size];
            System.arraycopy(source, 0, newEpisodeUris, 0, size);
        }

        // Build the notification
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                ChannelType.NEW_EPISODES.channelId);
        // Only alert once, so reposting under the same notification ID updates the text without
        // sounding again.
        builder
                .setSmallIcon(R.drawable.ic_ext_mdi_archive_white_24dp)

                .setContentTitle(context.getResources()
                        .getQuantityString(R.plurals.notification_new_episodes_title,
                                newSubscribedShowUris.length, newSubscribedShowUris.length))

                .setPriority(ChannelType.NEW_EPISODES.importance)

                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)

        ;
        builder.m = false;
        // Example: 5 URIs passed in and the provider reports 2 shows with new episodes, so the
        // badge shows 2. If the query returned null, it shows 5.
        builder.setNumber(newEpisodeUris == null ? newSubscribedShowUris.length : newEpisodeUris.length);
        builder.j = true;
        builder.setColor(ContextCompat.getColor(context, R.color.accent));

        // Set the body to list the names of the subscriptions with new episodes
        final Stream showUriStream = Stream.of(newSubscribedShowUris);
        final Iterator favoriteShowUris = new FilteringIterator2<>(showUriStream.iterator,
                FavoriteShowUriPredicate.INSTANCE);
        final ToLongFunction<Uri> uriToId = ContentUris::parseId;
        final long[] showIds = LongArrays.toArray(new LongMappingIterator<>(favoriteShowUris, uriToId));
        CharSequence contentString;
        // With no matching show IDs, no query runs. The body then falls through to the
        // unknown-title text further down.
        if(showIds.length == 0)
            contentString = null;
        else
        {
            // Fetch the titles of the subscribed show bookmarks

            // Projection
            final ShowBookmarkColumns titleColumn = ShowBookmarkColumns.TITLE;
            final Stream columnStream = Stream.of(new ShowBookmarkColumns[] { titleColumn });
            final Function<ShowBookmarkColumns, String> toQualifiedName = ShowBookmarkColumns::qualifiedName;
            final Iterator projectionIterator = new MappingIterator<>(columnStream.iterator, toQualifiedName);
            final ArrayList projectionList = new ArrayList<>();
            while(projectionIterator.hasNext())
                projectionList.add(projectionIterator.next());
            final int projectionSize = projectionList.size();
            if(projectionSize >= 2147483639L)
                throw new IllegalArgumentException("Stream size exceeds max array size");
            Object[] projectionArray = new Object[0];
            try
            {
                projectionArray = Arrays.copyOf(projectionArray, projectionSize);
            }
            catch(NoSuchMethodError e)
            {
                final Object[] copy = (Object[]) ArrayUtils.newArray(projectionArray, projectionSize);
                System.arraycopy(projectionArray, 0, copy, 0, Math.min(projectionSize, 0));
                projectionArray = copy;
            }
            final Object[] projectionSource = projectionList.toArray(projectionArray);
            final String[] projection = new String[projectionSize];
            System.arraycopy(projectionSource, 0, projection, 0, projectionSize);

            // Selection, one placeholder per ID
            final GeneratingIterator placeholders = new GeneratingIterator<>(PlaceholderSupplier.INSTANCE);
            // placeholderCount is always positive here because showIds is non-empty, so the
            // empty-stream branch is never taken on this path.
            final long placeholderCount = showIds.length;
            if(placeholderCount < 0L)
                throw new IllegalArgumentException("maxSize cannot be negative");
            // One placeholder per ID, joined by ", ". With 3 IDs the IN list has three
            // placeholders, matched in order by the three arguments built below.
            final String selection = String.format("%s IN (%s)",
                    ShowBookmarkColumns._ID.qualifiedName(),
                    TextUtils.join(", ", (placeholderCount == 0L
                            ? Stream.empty()
                            : new Stream(null, new LimitingIterator<>(placeholders, placeholderCount)))
                            .toList()));

            // Arguments
            final LongStream idStream = LongStream.of(showIds);
            // Arguments are the IDs as decimal strings, in the same order as the placeholders.
            final LongFunction<String> idToString = String::valueOf;
            final Iterator argIterator = new LongToObjectMappingIterator<>(idStream.iterator, idToString);
            final ArrayList argList = new ArrayList<>();
            while(argIterator.hasNext())
                argList.add(argIterator.next());
            final int argSize = argList.size();
            if(argSize >= 2147483639L)
                throw new IllegalArgumentException("Stream size exceeds max array size");
            Object[] argArray = new Object[0];
            try
            {
                argArray = Arrays.copyOf(argArray, argSize);
            }
            catch(NoSuchMethodError e)
            {
                final Object[] copy = (Object[]) ArrayUtils.newArray(argArray, argSize);
                System.arraycopy(argArray, 0, copy, 0, Math.min(argSize, 0));
                argArray = copy;
            }
            final Object[] argSource = argList.toArray(argArray);
            final String[] selectionArgs = new String[argSize];
            System.arraycopy(argSource, 0, selectionArgs, 0, argSize);

            // Sorting
            final String sortOrder = String.format("%s DESC",
                    ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.qualifiedName());

            // The cursor is closed by try-with-resources even if reading titles throws. The query
            // may return null, which yields no body text.
            try(final Cursor cursor = context.getContentResolver().query(
                    ProviderContract.ShowBookmarks.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder,
                    cancellationSignal))
            {
                if(cursor == null)
                    contentString = null;
                else
                {
                    // Throws IllegalArgumentException if the title column is absent from the
                    // cursor.
                    final int columnIndex = cursor.getColumnIndexOrThrow(titleColumn.columnName());
                    final CharSequence commaSequence = TextUtils.concat(
                            context.getText(R.string.delimiter_comma),
                            " ");

                    // Read the non-empty titles
                    final IntRange positions = IntRange.range(0, cursor.getCount());
                    final Predicate<String> isEmpty = TextUtils::isEmpty;
                    // Null and empty titles are dropped so the joined text has no blank entries
                    // between commas. Order follows the sort, most recently published show first.
                    final Iterator titleIterator = new FilteringIterator2<>(
                            new FilteringIterator2<>(
                                    new IntMappingIterator<>(positions.iterator,
                                            new CursorStringReader(cursor, columnIndex)),
                                    new NonNullPredicate()),
                            new PredicateNegate(isEmpty));
                    final ArrayList titleList = new ArrayList<>();
                    while(titleIterator.hasNext())
                        titleList.add(titleIterator.next());
                    final int titleSize = titleList.size();
                    if(titleSize >= 2147483639L)
                        throw new IllegalArgumentException("Stream size exceeds max array size");
                    Object[] titleArray = new Object[0];
                    try
                    {
                        titleArray = Arrays.copyOf(titleArray, titleSize);
                    }
                    catch(NoSuchMethodError e)
                    {
                        final Object[] copy = (Object[]) Array.newInstance(
                                titleArray.getClass().getComponentType(), titleSize);
                        System.arraycopy(titleArray, 0, copy, 0, Math.min(titleSize, 0));
                        titleArray = copy;
                    }
                    final Object[] titleSource = titleList.toArray(titleArray);
                    final String[] showsWithNewEpisodes = new String[titleSize];
                    System.arraycopy(titleSource, 0, showsWithNewEpisodes, 0, titleSize);

                    final SpannableStringBuilder joinedTitles = Strings.joinWithSeparatorVarargs(commaSequence,
                            showsWithNewEpisodes);
                    // The full stop is appended only to non-empty text. Example: titles A and B
                    // give "A, B." followed by nothing else.
                    if(!TextUtils.isEmpty(joinedTitles))
                        contentString = TextUtils.concat(joinedTitles,
                                context.getText(R.string.delimiter_full_stop));
                    else
                        contentString = joinedTitles;
                }
            }
        }

        // Covers every empty case: no favorite IDs, a null cursor, or all titles empty.
        if(TextUtils.isEmpty(contentString))
            contentString = context.getText(R.string.title_unknown);

        builder.setContentText(contentString);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(contentString));

        // Clicking on the notification will launch the archive screen
        final Intent intent = new Intent(MainActivity.ACTION_SHOW_ARCHIVE,
                null,
                context,
                MainActivity.class);
        // CLEAR_TOP with NEW_TASK brings an existing MainActivity to the front rather than
        // stacking a new one. The extra tells it which screen to open.
        intent.putExtra(MainActivity.EXTRA_NAV_TARGET, R.id.nav_archive);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the channel ID, and FLAG_UPDATE_CURRENT replaces the extras of any
        // earlier pending intent with that code.
        builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(),
                ChannelType.NEW_EPISODES.id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);

        // Display the notification
        NotificationManagerCompat.from(context).notify(ChannelType.NEW_EPISODES.id, builder.build());
    }

    /**
     * Remove all downloads and delete any downloaded files.
     * @param context Context.
     * @param entryValues Entries with downloads.
     */
    public static void removeDownloadsAndFiles(
            @NonNull final Context context,
            @NonNull final Iterable<ContentValues> entryValues)
    {
        // Remove the downloads from the download manager
        final String downloadIdColumn = PlaylistEntryColumns.DOWNLOAD_ID.columnName();
        // entryValues is walked twice, once for download IDs and once for local URIs. It must
        // yield the same entries on both passes, or downloads and files will not match.
        Objects.requireNonNull(entryValues);
        final Iterator downloadIdIterator = new FilteringIterator2<>(
                new MappingIterator<>(new LazyIterator<>(entryValues), new ColumnValueMapper(downloadIdColumn)),
                new NonNullPredicate());
        final ToLongFunction<Long> toLong = Long::longValue;
        final long[] downloadIds = LongArrays.toArray(new LongMappingIterator<>(downloadIdIterator, toLong));
        // Skips the download manager entirely when no entry carries a download ID.
        if(downloadIds.length > 0)
        {
            final DownloadManager downloadManager = ContextCompat.getSystemService(
                    context.getApplicationContext(), DownloadManager.class);
            // If the download manager is unavailable, the downloads stay registered, but the local
            // files below are still deleted.
            if(downloadManager != null)
                downloadManager.remove(downloadIds);
        }

        // Delete the files
        final String localUriColumn = PlaylistEntryColumns.LOCAL_URI.columnName();
        final Iterator localUris = new FilteringIterator2<>(
                new MappingIterator<>(new LazyIterator<>(entryValues), new ColumnStringMapper(localUriColumn)),
                new NonNullPredicate());
        final Iterator uris = new FilteringIterator2<>(
                new MappingIterator<>(localUris, ParseUriMapper.INSTANCE),
                new NonNullPredicate());
        // File(URI) accepts only an absolute, hierarchical file URI and throws
        // IllegalArgumentException for anything else. That exception ends the loop, so later files
        // are not deleted.
        final Function<URI, File> toFile = File::new;
        final Iterator files = new FilteringIterator2<>(
                new MappingIterator<>(uris, toFile),
                NonNullFilePredicate.INSTANCE);
        while(files.hasNext())
        {
            final File file = (File) files.next();
            // A file that cannot be deleted now is queued for deletion when the VM exits instead
            // of being left in place.
            if(!file.delete())
                file.deleteOnExit();
        }
    }

    /**
     * Query the show bookmark IDs, most recently published first.
     * @param contentResolver Content resolver.
     * @param cancellationSignal Cancellation signal.
     * @param hasNewEpisodesOnly Filter to only subscriptions with new episodes.
     * @return IDs.
     */
    @Nullable
    public static long[] queryNewEpisodeIds(
            @NonNull final ContentResolver contentResolver,
            @Nullable final CancellationSignal cancellationSignal,
            final boolean hasNewEpisodesOnly)
    {
        final long[] result;
        // When hasNewEpisodesOnly is false there is no selection, so every show bookmark ID is
        // returned.
        try(android.database.Cursor cursor = contentResolver
                .query(
                        ProviderContract.ShowBookmarks.CONTENT_URI,
                        new String[] { ShowBookmarkColumns._ID.qualifiedName() },
                        (hasNewEpisodesOnly ?
                                String.format("%s = 1 AND %s = 1",
                                        ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.qualifiedName(),
                                        ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.qualifiedName()) : null),
                        null,
                        String.format("%s DESC",
                                ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.qualifiedName()),
                        cancellationSignal))
        {
            if(cursor != null)
            {
                // The array is sized from the row count and filled in cursor order, most recently
                // published first. No rows gives an empty array, and a null cursor returns null.
                result = new long[cursor.getCount()];
                if(cursor.moveToFirst())
                {
                    int index = 0;
                    final int columnIndex =
                            cursor.getColumnIndexOrThrow(ShowBookmarkColumns._ID.columnName());
                    while(true)
                    {
                        // index stays below the row count because moveToNext stops after the last
                        // row.
                        result[index++] = cursor.getLong(columnIndex);
                        if(!cursor.moveToNext())
                            break;
                    }
                }
            }
            else
                result = null;
        }
        return result;
    }

    /**
     * Execute a query against the playlist provider, sorted by creation date.
     * @param contentResolver Content resolver.
     * @param projectionIn Columns to select.
     * @param selectionIn Selection.
     * @param selectionArgsIn Arguments.
     * @param sortOrderIn Not used; the creation date order is always applied.
     * @param cancellationSignal Cancellation signal.
     * @return Cursor.
     */
    public static android.database.Cursor queryEpisodesByDateCreated(
            @NonNull final ContentResolver contentResolver,
            @Nullable final String[] projectionIn,
            @Nullable final String selectionIn,
            @Nullable final String[] selectionArgsIn,
            @Nullable final String sortOrderIn,
            @Nullable final android.os.CancellationSignal cancellationSignal)
    {
        // sortOrderIn is ignored. The empty stream joined with one clause gives just the
        // date-created clause in ascending order, with no leading separator.
        final String defaultSortOrder = TextUtils.join(", ",
                Stream.concat(
                        Stream.ofNullable(null),
                        Stream.of(new String[] { String.format("%s ASC",
                                PlaylistColumns.DATE_CREATED.qualifiedName()) }))
                        .toUnmodifiableList());
        return contentResolver.query(
                ProviderContract.Playlists.CONTENT_URI,
                projectionIn,
                selectionIn,
                selectionArgsIn,
                defaultSortOrder,
                cancellationSignal);
    }

    /**
     * Execute a query for the entries of a playlist, sorted by their sort order.
     * @param resolver Content resolver.
     * @param playlistId Playlist ID.
     * @param projection Columns to select.
     * @param selection Not used; only the playlist ID is selected.
     * @param selectionArgs Not used.
     * @param sortOrder Not used.
     * @param cancellationSignal Cancellation signal.
     * @return Cursor.
     */
    public static android.database.Cursor queryPlaylistEntries(
            @NonNull final ContentResolver resolver,
            long playlistId,
            @Nullable final String[] projection,
            @Nullable final String selection,
            @Nullable final String[] selectionArgs,
            @Nullable final String sortOrder,
            @Nullable final android.os.CancellationSignal cancellationSignal)
    {
        // Selection
        final String theSelection = DatabaseUtils.concatenateWhere(
                String.format("%s = ?", PlaylistEntryColumns.PLAYLIST_ID.qualifiedName()), null);

        // Arguments
        final LongStream playlistIdStream = LongStream.ofSingle(playlistId);
        final LongFunction<String> idToString = String::valueOf;
        // The playlist ID is the argument for the single placeholder in theSelection. The
        // selection, arguments and sort passed in are not used.
        final String[] theSelectionArgs = (String[]) Stream.concat(
                new Stream<>(playlistIdStream.params,
                        new LongToObjectMappingIterator<>(playlistIdStream.iterator, idToString)),
                Stream.ofNullableArray(null))
                .toArray(String[]::new);

        // Sorting
        final String theSortOrder = TextUtils.join(", ",
                Stream.concat(
                        Stream.ofNullable(null),
                        Stream.of(new String[] { String.format("%s ASC",
                                PlaylistEntryColumns.SORT_ORDER.qualifiedName()) }))
                        .toUnmodifiableList());

        // Entries are returned in ascending sort order for the one playlist.
        return resolver.query(
                ProviderContract.PlaylistEntries.CONTENT_URI,
                projection,
                theSelection,
                theSelectionArgs,
                theSortOrder,
                cancellationSignal);
    }

    //endregion

}
