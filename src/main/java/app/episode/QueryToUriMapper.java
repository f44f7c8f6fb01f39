/*
 * Resolves a prepare request's query to one queue item by trying sources in a fixed order and
 * stopping at the first hit. It searches local playlists by title, then playlist entries by title
 * or subtitle, then a live channel's main stream, then the newest episode of a matching archived
 * show, and finally segments by title and artist. Each content-resolver query passes the host's
 * cancellation signal, and each network load is followed by a call to throwIfCanceled. An empty
 * mediaId skips the search and yields the whole playlists Uri with the request's extras, and apply
 * returns null when no step produces a Uri.
 */
package app.episode;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ArchiveProgramsLoader;
import app.feed2.ChannelListParser;
import app.feed2.ScheduleLoader;

import com.einzelcode.woofmoo.R;

import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import okhttp3.CacheControl;
import org.threeten.bp.Duration;
import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.LongFilter;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.OptionalLong;
import com.annimon.stream.Stream;
import util.ArrayUtils;

/**
 * Maps a search query to the content Uri of a matching playlist, playlist entry,
 * channel stream, archived show episode or segment.
 */
public final class QueryToUriMapper implements Function {

    /**
     * Supplies the Context, the cancellation signal and the extras helpers. When getContext
     * returns null, the step that needs it is skipped and the next one is tried.
     */
    public final MediaPlaybackCallback.PrepareTask host;

    /**
     * Constructor
     *
     * @param host query host
     */
    public QueryToUriMapper(MediaPlaybackCallback.PrepareTask host) {
        this.host = host;
    }

    @Override
    public final Object apply(Object o) {
        final MediaPlaybackCallback.PrepareTask host = this.host;
        final MediaPlaybackCallback.PrepareTask.PrepareRequest request =
                (MediaPlaybackCallback.PrepareTask.PrepareRequest) o;
        // A single empty Optional serves as the no-match value in several first-match steps below.
        final Optional empty = Optional.empty();

        // 1. Playlists: title match
        Uri contentUri = null;
        // Extras stay non-null only for the whole-playlists result or for a channel or episode
        // result; any other hit returns a null extras Bundle.
        Bundle contentExtras = null;

        // Without a query, all playlists
        if (TextUtils.isEmpty(request.mediaId)) {
            // With a null or empty query, the result is the playlists collection Uri, and the
            // caller's extras pass through unchanged.
            contentUri = ProviderContract.Playlists.CONTENT_URI;
            contentExtras = request.extras;
        } else {

            // Title and artist are read only under audio-entry focus and stay null otherwise. They
            // steer the final segments step.
            String mediaTitle;
            String mediaArtist;

            // Title search
            String mediaTitleLike = request.mediaId;

            // Attempt to increase search specificity. For a general query, this is null
            String mediaFocus = request.extras == null
                    ? null : request.extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);

            // Under audio-entry focus, a non-empty artist replaces the query text for the
            // playlist, entry, channel and show steps. For example, query "x" with artist "Band"
            // searches "Band".
            if (MediaStore.Audio.Media.ENTRY_CONTENT_TYPE.equals(mediaFocus)) {
                mediaTitle = request.extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
                mediaArtist = request.extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                if (!TextUtils.isEmpty(mediaArtist)) {
                    mediaTitleLike = mediaArtist;
                }
            } else {
                mediaTitle = null;
                mediaArtist = null;
            }

            if (!TextUtils.isEmpty(mediaTitleLike)) {
                // A null context skips the playlist step, so contentUri stays null and the entry
                // step runs next.
                Context context = host.getContext();
                if (context != null) {
                    Uri playlistsUri = ProviderContract.Playlists.CONTENT_URI;
                    PlaylistColumns columnId = PlaylistColumns._ID;
                    PlaylistColumns columnTitle = PlaylistColumns.TITLE;
                    PlaylistColumns columnDateCreated = PlaylistColumns.DATE_CREATED;

                    // Collect the column names into a String array
                    Stream columns = Stream.of(new PlaylistColumns[]{columnId});
                    // Maps the single _ID column to its qualified name, so names, and later the
                    // projection, hold exactly one element.
                    ObjMap columnNames = new ObjMap<>(columns.iterator(),
                            (Function<PlaylistColumns, String>) PlaylistColumns::qualifiedName);
                    ArrayList names = new ArrayList<>();
                    while (columnNames.hasNext()) {
                        names.add(columnNames.next());
                    }
                    int size = names.size();
                    if (size >= 2147483639L) {
                        throw new IllegalArgumentException("Stream size exceeds max array size");
                    }
                    // A zero-length array is resized to the element count, with
                    // ArrayUtils.newArray used if Arrays.copyOf raises NoSuchMethodError. Because
                    // the buffer is then exactly the right length, toArray fills it in place.
                    Object[] buffer = new Object[0];
                    try {
                        buffer = Arrays.copyOf(buffer, size);
                    } catch (NoSuchMethodError e) {
                        Object[] resized = (Object[]) ArrayUtils.newArray(buffer, size);
                        System.arraycopy(buffer, 0, resized, 0, Math.min(size, 0));
                        buffer = resized;
                    }
                    Object[] values = names.toArray(buffer);
                    String[] projection = new String[size];
                    // The resolver takes a String[] projection, so the Object[] values are copied
                    // element by element into one.
                    System.arraycopy(values, 0, projection, 0, size);

                    // A single placeholder bound to "%query%" gives a substring match on the
                    // title. Any % or _ inside the query also act as LIKE wildcards.
                    String selection = String.format("%s LIKE ?", columnTitle.qualifiedName());
                    String[] selectionArgs = new String[]{
                            String.format("%%%s%%", mediaTitleLike)
                    };
                    // Newest playlists come first, so moveToFirst lands on the most recently
                    // created match.
                    String orderBy = String.format("%s DESC", columnDateCreated.qualifiedName());
                    // try-with-resources closes the cursor on every exit and skips close when the
                    // resolver returns null.
                    try (Cursor cursor = context.getContentResolver().query(
                            playlistsUri, projection, selection, selectionArgs, orderBy, host.cancellationSignal)) {
                        Long id;
                        if (cursor != null && cursor.moveToFirst()) {
                            // getColumnIndexOrThrow throws IllegalArgumentException if the column
                            // is missing from the result.
                            id = cursor.getLong(cursor.getColumnIndexOrThrow(columnId.columnName()));
                        } else {

                            // Attempt more heuristic search
                            LongStream candidates = LongStream.of(0L);
                            // If no row matches, the single candidate 0 is tested with
                            // DescriptionMatchPredicate against the query text. If it passes, id
                            // becomes 0; otherwise it stays empty.
                            LongFilter matches = new LongFilter(candidates.iterator(),
                                    new DescriptionMatchPredicate(context, mediaTitleLike));
                            OptionalLong firstMatch;
                            if (matches.hasNext()) {
                                firstMatch = OptionalLong.of(matches.nextLong());
                            } else {
                                firstMatch = OptionalLong.empty();
                            }
                            // Turns the OptionalLong into a nullable Long: an empty result gives
                            // null, so no playlist Uri is built.
                            id = (Long) (!firstMatch.isPresent() ? empty : Optional.ofNullable(Long.valueOf(firstMatch.getAsLong()))).orElse(null);
                        }
                        // For id 7 the result is the playlists Uri with "/7" appended. A null id
                        // leaves contentUri null, so the entry step runs.
                        contentUri = id == null ? null : ContentUris.withAppendedId(playlistsUri, id);
                    }
                }
            }

            // The entry step runs only when the playlist step produced nothing, including when the
            // context was null.
            if (contentUri == null) {

                // 2. Playlist entries: title or subtitle match
                if (!TextUtils.isEmpty(mediaTitleLike)) {
                    Context context = host.getContext();
                    if (context != null) {
                        Uri entriesUri = ProviderContract.PlaylistEntries.CONTENT_URI;

                        // Search fields
                        PlaylistEntryColumns columnId = PlaylistEntryColumns._ID;
                        PlaylistEntryColumns columnTitle = PlaylistEntryColumns.TITLE;
                        PlaylistEntryColumns columnSubtitle = PlaylistEntryColumns.SUBTITLE;
                        PlaylistEntryColumns columnDatePlayed = PlaylistEntryColumns.DATE_PLAYED;

                        // Collect the column names into a String array
                        Stream columns = Stream.of(new PlaylistEntryColumns[]{columnId});
                        // The projection is built the same way as in the playlist step and again
                        // holds only the qualified _ID.
                        ObjMap columnNames = new ObjMap<>(columns.iterator(),
                                (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName);
                        ArrayList names = new ArrayList<>();
                        while (columnNames.hasNext()) {
                            names.add(columnNames.next());
                        }
                        int size = names.size();
                        if (size >= 2147483639L) {
                            throw new IllegalArgumentException("Stream size exceeds max array size");
                        }
                        Object[] buffer = new Object[0];
                        try {
                            buffer = Arrays.copyOf(buffer, size);
                        } catch (NoSuchMethodError e) {
                            Object[] resized = (Object[]) ArrayUtils.newArray(buffer, size);
                            System.arraycopy(buffer, 0, resized, 0, Math.min(size, 0));
                            buffer = resized;
                        }
                        Object[] values = names.toArray(buffer);
                        String[] projection = new String[size];
                        System.arraycopy(values, 0, projection, 0, size);

                        // The title or the subtitle may match. Each placeholder needs its own
                        // argument, which the two generated patterns below supply.
                        String selection = String.format("%s LIKE ? OR %s LIKE ?",
                                columnTitle.qualifiedName(), columnSubtitle.qualifiedName());

                        // The same pattern for both columns
                        ObjGenerate generatedPatterns = new ObjGenerate<>(new LikePatternSupplier(mediaTitleLike));
                        // The generator is infinite, so the limit of 2 is what ends the loop. For
                        // query "Band" the arguments are {"%Band%", "%Band%"}.
                        ObjLimit patterns = new ObjLimit<>(generatedPatterns, 2L);
                        ArrayList patternList = new ArrayList<>();
                        while (patterns.hasNext()) {
                            patternList.add(patterns.next());
                        }
                        int patternCount = patternList.size();
                        if (patternCount >= 2147483639L) {
                            throw new IllegalArgumentException("Stream size exceeds max array size");
                        }
                        Object[] patternBuffer = new Object[0];
                        try {
                            patternBuffer = Arrays.copyOf(patternBuffer, patternCount);
                        } catch (NoSuchMethodError e) {
                            Object[] resized = (Object[]) ArrayUtils.newArray(patternBuffer, patternCount);
                            System.arraycopy(patternBuffer, 0, resized, 0, Math.min(patternCount, 0));
                            patternBuffer = resized;
                        }
                        Object[] patternValues = patternList.toArray(patternBuffer);
                        final String[] selectionArgs = new String[patternCount];
                        System.arraycopy(patternValues, 0, selectionArgs, 0, patternCount);

                        // The most recently played entry comes first, so moveToFirst picks the
                        // latest one.
                        String orderBy = String.format("%s DESC", columnDatePlayed.qualifiedName());
                        try (Cursor cursor = context.getContentResolver().query(
                                entriesUri, projection, selection, selectionArgs, orderBy, host.cancellationSignal)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                // The result is the entries Uri with the row id appended, and
                                // contentExtras stays null for this kind of hit.
                                contentUri = ContentUris.withAppendedId(
                                        entriesUri, cursor.getLong(cursor.getColumnIndexOrThrow(columnId.columnName())));
                            }
                        }
                    }
                }
            }

            // 3. Channels: title match
            if (contentUri == null) {
                // Holds the playable Uri and its extras from the channel or episode lookup, and
                // stays null when neither finds anything.
                Pair pair = null;

                Context context = host.getContext();
                if (context != null) {
                    // The loader is created and then run directly on the calling thread through
                    // loadInBackground.
                    final ChannelListParser loader = new ChannelListParser(context, true);
                    Resources resources = context.getResources();
                    // The channel list cache limit comes from a resource in seconds. It is applied
                    // only when maxStale.isZero() is false.
                    Duration maxStale = Duration.ofMillis(
                            resources.getInteger(R.integer.max_stale_response_channels));
                    // A zero resource value keeps the loader's own freshCacheControl untouched.
                    if (!maxStale.isZero()) {
                        CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
                        // The resource integer is read as milliseconds and truncated to whole
                        // seconds, so 90500 gives a max-stale of 90 seconds.
                        cacheControlBuilder.maxStale((int) maxStale.getSeconds(), TimeUnit.SECONDS);
                        loader.freshCacheControl = cacheControlBuilder.build();
                    }
                    // The channel list may be null, and Stream.ofNullable turns a null list into
                    // an empty stream.
                    final List<ChannelListParser.Channel> entries = (List) loader.loadInBackground();
                    // Cancellation is checked right after the network load, before any matching
                    // runs on its result.
                    host.throwIfCanceled();

                    // Channels with a null title are dropped before the title matcher dereferences
                    // the title.
                    ObjFilter titledEntries = new ObjFilter<>(Stream.ofNullable(entries).iterator(), NonNullCandidateFilter.INSTANCE);
                    // With the flag set, the whole title must equal the query ignoring case:
                    // "Band" matches "BAND" but not "Band Live".
                    ObjFilter matchingEntries = new ObjFilter<>(titledEntries,
                            new CaseAwareTitleMatcher(true, mediaTitleLike));
                    Optional firstEntry;
                    if (matchingEntries.hasNext()) {
                        firstEntry = Optional.of(matchingEntries.next());
                    } else {
                        firstEntry = empty;
                    }
                    // The first matching channel in list order wins, and the remaining channels
                    // are never tested.
                    ChannelListParser.Channel entry = (ChannelListParser.Channel) firstEntry.orElse(null);
                    if (entry != null) {
                        ChannelListParser.Channel.Stream documentStream =
                                ChannelListParser.findChannel(entry.streams, ChannelListParser.MAIN_STREAM_FILTER);
                        if (documentStream != null) {
                            // The 3 is only a capacity hint for the Bundle. putEpisodeExtras fills
                            // it from the channel.
                            Bundle extras = new Bundle(3);
                            MediaPlaybackCallback.PrepareTask.putEpisodeExtras(extras, entry);
                            pair = Pair.create(documentStream.directUrl, extras);
                        }
                    }
                }

                // Otherwise, attempt to match to last available episode of Archived Show
                if (pair == null) {
                    context = host.getContext();
                    if (context != null) {
                        // The query is trimmed and lowercased before matching, so a
                        // whitespace-only query becomes empty and the show lookup is skipped.
                        String showTitle = mediaTitleLike.trim().toLowerCase();
                        if (!showTitle.isEmpty()) {
                            final ArchiveProgramsLoader loader = new ArchiveProgramsLoader(context);
                            Resources resources = context.getResources();
                            // Unlike the channel limit, this resource is read directly as seconds,
                            // so 600 gives a max-stale of 600 seconds.
                            Duration maxStale = Duration.ofSeconds(
                                    resources.getInteger(R.integer.max_stale_response_archived_shows_navigation));
                            if (!maxStale.isZero()) {
                                CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
                                cacheControlBuilder.maxStale((int) maxStale.getSeconds(), TimeUnit.SECONDS);
                                loader.freshCacheControl = cacheControlBuilder.build();
                            }
                            final List<ScheduleLoader.Show> shows = (List) loader.loadInBackground();
                            host.throwIfCanceled();

                            // A show is kept when either predicate accepts it, and the first show
                            // kept in list order is used.
                            ObjFilter matchingShows = new ObjFilter<>(Stream.ofNullable(shows).iterator(),
                                    new OrPredicate(
                                            new CaseAwareContainsFilter(true, showTitle),
                                            new TextMatchPredicate(true, showTitle)));
                            Optional firstShow;
                            if (matchingShows.hasNext()) {
                                firstShow = Optional.of(matchingShows.next());
                            } else {
                                firstShow = empty;
                            }
                            ScheduleLoader.Show show = (ScheduleLoader.Show) firstShow.orElse(null);
                            if (show != null) {
                                // Episodes are loaded for the matched show's showId through a
                                // separate loader with its own cache limit.
                                final ArchiveEpisodeLoader episodeLoader = new ArchiveEpisodeLoader(context, show.showId);
                                Duration maxArchiveEpisodeStale = Duration.ofMillis(
                                        resources.getInteger(R.integer.max_stale_response_archived_episodes_show));
                                // A zero value leaves the loader's default cache control in place.
                                // Otherwise a resource of 60000 gives a max-stale of 60000
                                // milliseconds.
                                if (!maxArchiveEpisodeStale.isZero()) {
                                    CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
                                    // Unlike the two limits above, this one is converted with toMillis()
                                    // and applied in milliseconds. The value and its unit must
                                    // change together.
                                    cacheControlBuilder.maxStale((int) maxArchiveEpisodeStale.toMillis(), TimeUnit.MILLISECONDS);
                                    episodeLoader.freshCacheControl = cacheControlBuilder.build();
                                }
                                final List<ArchiveEpisodeLoader.Episode> episodes = (List) episodeLoader.loadInBackground();
                                // Cancellation is checked again after the episode load, before any
                                // sorting or picking.
                                host.throwIfCanceled();

                                // Latest episode first
                                ArchiveEpisodeLoader.Episode shownEpisode = (ArchiveEpisodeLoader.Episode) Stream.ofNullable(episodes)
                                        .sorted(Collections.reverseOrder(new ComparatorCompat(ComparatorCompat.comparing(EpisodeIdExtractor.INSTANCE))))
                                        .findFirst()
                                        .orElse(null);
                                // An empty or null episode list leaves pair null, and the search
                                // falls through to segments.
                                if (shownEpisode != null) {
                                    Bundle extras = new Bundle(9);
                                    // The extras carry the episode's data and the show id. The
                                    // fourth argument is passed as null.
                                    MediaPlaybackCallback.PrepareTask.putTrackExtras(extras, shownEpisode, show.showId, null);
                                    // The episode's linkUri becomes the playback Uri that the
                                    // queue item is built from.
                                    pair = Pair.create(shownEpisode.linkUri, extras);
                                }
                            }
                        }
                    }
                }
                // When neither the channel nor the episode lookup found anything, contentUri stays
                // null and extras remain unset.
                if (pair != null) {
                    contentUri = (Uri) pair.first;
                    contentExtras = (Bundle) pair.second;
                }
            } else {
                // A playlist or entry hit reaches here and carries no extras.
                contentExtras = null;
            }

            // 4. Segments: title and artist match
            if (contentUri == null) {

                // Compare with the title if present, else keep the artist or the query
                final String artist = mediaArtist;
                // Under audio-entry focus, a title like "Song" with artist "Band" searches title
                // "%Song%" and artist "%Band%". With no title and artist "Band", both columns are
                // matched against "%Band%".
                if (!TextUtils.isEmpty(mediaTitle)) {
                    mediaTitleLike = mediaTitle;
                }
                if (!TextUtils.isEmpty(mediaTitleLike)) {
                    Context context = host.getContext();
                    if (context != null) {
                        Uri segmentsUri = ProviderContract.Segments.CONTENT_URI;

                        // Search fields
                        SegmentColumns columnId = SegmentColumns._ID;
                        SegmentColumns columnTitle = SegmentColumns.TITLE;
                        SegmentColumns columnArtist = SegmentColumns.ARTIST;
                        SegmentColumns columnStartOffset = SegmentColumns.START_OFFSET;

                        // Collect the column names into a String array
                        Stream columns = Stream.of(new SegmentColumns[]{columnId});
                        // The projection again holds only the qualified _ID column.
                        ObjMap columnNames = new ObjMap<>(columns.iterator(),
                                (Function<SegmentColumns, String>) SegmentColumns::qualifiedName);
                        ArrayList names = new ArrayList<>();
                        while (columnNames.hasNext()) {
                            names.add(columnNames.next());
                        }
                        int size = names.size();
                        if (size >= 2147483639L) {
                            throw new IllegalArgumentException("Stream size exceeds max array size");
                        }
                        Object[] buffer = new Object[0];
                        try {
                            buffer = Arrays.copyOf(buffer, size);
                        } catch (NoSuchMethodError e) {
                            Object[] resized = (Object[]) ArrayUtils.newArray(buffer, size);
                            System.arraycopy(buffer, 0, resized, 0, Math.min(size, 0));
                            buffer = resized;
                        }
                        Object[] values = names.toArray(buffer);
                        String[] projection = new String[size];
                        System.arraycopy(values, 0, projection, 0, size);

                        // Positional specifiers let both forms reuse the same three arguments. The
                        // form without artist omits the artist placeholder, and both forms require
                        // a non-null start offset.
                        String selection = TextUtils.isEmpty(artist)
                                ? String.format("%1$s LIKE ? AND %3$s IS NOT NULL",
                                columnTitle.qualifiedName(), columnArtist.qualifiedName(), columnStartOffset.qualifiedName())
                                : String.format("%1$s LIKE ? AND %2$s LIKE ? AND %3$s IS NOT NULL",
                                columnTitle.qualifiedName(), columnArtist.qualifiedName(), columnStartOffset.qualifiedName());

                        // Empty terms are dropped, so there are two arguments with an artist and
                        // one without, matching the placeholders chosen above.
                        Stream searchTerms = Stream.of(new String[]{mediaTitleLike, artist}).filterNot(TextUtils::isEmpty);
                        ObjMap patterns = new ObjMap<>(searchTerms.iterator(), LikePatternMapper.INSTANCE);
                        ArrayList patternList = new ArrayList<>();
                        while (patterns.hasNext()) {
                            patternList.add(patterns.next());
                        }
                        int patternCount = patternList.size();
                        if (patternCount >= 2147483639L) {
                            throw new IllegalArgumentException("Stream size exceeds max array size");
                        }
                        Object[] patternBuffer = new Object[0];
                        try {
                            patternBuffer = Arrays.copyOf(patternBuffer, patternCount);
                        } catch (NoSuchMethodError e) {
                            Object[] resized = (Object[]) ArrayUtils.newArray(patternBuffer, patternCount);
                            System.arraycopy(patternBuffer, 0, resized, 0, Math.min(patternCount, 0));
                            patternBuffer = resized;
                        }
                        Object[] patternValues = patternList.toArray(patternBuffer);
                        String[] selectionArgs = new String[patternCount];
                        System.arraycopy(patternValues, 0, selectionArgs, 0, patternCount);

                        // No ordering is requested, so the hit is whichever matching row the
                        // provider returns first.
                        String orderBy = null;
                        try (Cursor cursor = context.getContentResolver().query(
                                segmentsUri, projection, selection, selectionArgs, orderBy, host.cancellationSignal)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                // The result is the segments Uri with the row id appended, and the
                                // extras stay null.
                                contentUri = ContentUris.withAppendedId(
                                        segmentsUri, cursor.getLong(cursor.getColumnIndexOrThrow(columnId.columnName())));
                            }
                        }
                    }
                }
            }
        }

        // The QueueItem pairs the resolved Uri with any extras. It is null only when every step
        // failed.
        return contentUri == null ? null
                : new MediaPlaybackCallback.InsertTask.QueueItem(contentUri, contentExtras);
    }
}
