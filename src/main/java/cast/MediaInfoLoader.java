/*
 * Runs as a background task that turns a playlist entry into a Cast MediaInfo and hands it to the
 * remote player. doInBackground finds an entry ID from a segment, playlist or entry Uri, or picks
 * the most recently played entry when given no argument. It then reads the entry's columns,
 * resolves its source URL over HTTP and builds metadata and MediaInfo from those values.
 * onPostExecute loads the result into castPlayer and delivers a LoadResult, or null when nothing
 * could be resolved. Cancellation is checked through the shared cancellationSignal in every query
 * and around the network call.
 */
package cast;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.content.WFMUContentProvider;
import com.einzelcode.woofmoo.R;
import androidx.collection.ArraySet;
import com.google.android.gms.cast.MediaInfo;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ChannelListParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;

import app.stream.PlaylistHttpDataSource;

import task.ContextTask;

import app.util2.ViewUtils2;

import app.util2.CursorUtils;
import download.DownloadHelper;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.images.WebImage;

/**
 * Resolves a playlist entry (by entry, playlist or segment Uri) into a {@link MediaInfo} and
 * loads it into the cast client.
 */
public final class MediaInfoLoader extends ContextTask<Uri, Void, Pair<ContentValues, MediaInfo>> {

	/**
	 * Result passed to deliverResult after a load request has been sent to the cast client.
	 */
	public static final class LoadResult {

		/**
		 * Row ID of the entry that was loaded, read from the entry's _ID value.
		 */
		public final long entryId;
		/**
		 * True only when autoPlay was set and the entry was loaded as a live stream; such loads
		 * are sent with autoplay off, so this flag is the one place the request to start playback
		 * is kept.
		 */
		public final boolean autoPlayLive;
		/**
		 * The cast client's pending result for the load call; the task does not wait on it.
		 */
		public final PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult;

		private LoadResult(long entryId, boolean autoPlayLive, int streamType, PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult) {
			this.entryId = entryId;
			this.autoPlayLive = autoPlayLive;
			this.pendingResult = pendingResult;
		}

	}

	/** Allowed schemes for artwork. */
	public static final Set<String> ALLOWED_SCHEMES =
			Collections.unmodifiableSet(new ArraySet<>(Arrays.asList(new String[] {"http", "https"})));

	/**
	 * Content types passed to the receiver unchanged; buildMediaInfo replaces every other type
	 * with audio/mpeg.
	 */
	public static final Set<String> AUDIO_MIME_TYPES =
			Stream.of(new String[] {"audio/mp4", "audio/mpeg", "audio/mp3"}).collect(Collectors.toUnmodifiableSet());

	/**
	 * Client that receives the load request in onPostExecute.
	 */
	public final RemoteMediaClient castPlayer;
	/**
	 * When false, buffered entries are loaded paused and autoPlayLive stays false.
	 */
	public boolean autoPlay = true;

	public MediaInfoLoader(Context context, CancellationSignal cancellationSignal, RemoteMediaClient player) {
		super(context, cancellationSignal);
		this.castPlayer = player;
	}

	/**
	 * Returns null when the context is gone, no entry matches, the URL cannot be parsed or
	 * resolved, or the work is cancelled or fails with an IOException. An unrecognised Uri type,
	 * or more than one argument, throws IllegalArgumentException instead, because only those two
	 * exception types are caught.
	 */
	@Override
	public Pair<ContentValues, MediaInfo> doInBackground(Uri... params) {

		// Resolve the entry ID (and an optional start offset) from the caller's Uri, then
		// fetch the entry's fields from the database.

		final Context context = getContext();

		if (context != null) {

			ContentResolver resolver = context.getContentResolver();
			Pair<ContentValues, MediaInfo> pendingEntry = null;

			try {

				long entryId;
				Duration offset = null;

				// The number of Uris picks the lookup: none means the latest entry across all
				// playlists, one is dispatched on its matched Uri type, and any other count is
				// rejected.
				switch (params.length) {

					case 0: { // Caller wants the most recently played entry.

						Long arg = queryLatestEntryId(resolver, null);

						if (arg == null) {
							return null;
						}

						entryId = arg;
						break;
					}

					case 1: {

						final Uri uri = params[0];

						// If a segment Uri is used directly, then perform a preliminary query on
						// the database to resolve the associated entry ID from the segment.
						// Otherwise, the caller uri contains the appropriate ID.

						switch (WFMUContentProvider.UriType.fromCode(WFMUContentProvider.URI_MATCHER.match(uri))) {
							// A segment carries its own start offset, which becomes the initial
							// offset unless play_position overrides it below.
							case SEGMENTS_ITEM: { // Resolve entry ID and start time from the database.

								Pair<Long, Duration> arg = queryEntryIdAndOffset(resolver, ContentUris.parseId(uri));

								if (arg == null) {
									return null;
								}

								entryId = arg.first;
								offset = arg.second;
								break;
							}
							case PLAYLISTS_ITEM: { // Resolve latest entry from playlist ID.

								Long arg = queryLatestEntryId(resolver, ContentUris.parseId(uri));

								if (arg == null) {
									return null;
								}

								entryId = arg;
								break;
							}

							// The Uri's last path segment is already the entry ID, so no query is
							// needed.
							case PLAYLIST_ENTRIES_ITEM: {
								entryId = ContentUris.parseId(uri);
								break;
							}

							default: {
								throw new IllegalArgumentException();
							}

						}

						// Support specifying a start offset.
						final String playPosition = uri.getQueryParameter("play_position");

						// Parsed after the Uri-type switch, so it replaces any segment offset; for
						// example "?play_position=90000" gives a 90-second offset, and a
						// non-numeric value leaves the earlier offset unchanged.
						if (playPosition != null) {

							try {
								offset = Duration.ofMillis(Long.parseLong(playPosition));
							}
							catch (NumberFormatException e) { /* do nothing */ }

						}

						break;
					}

					default: {
						throw new IllegalArgumentException();
					}

				}

				// Fetch required fields.

				final ContentValues entryValues = queryEntryValues(resolver, entryId);

				if (entryValues == null) {
					return null;
				}

				// Entry values are keyed by the bare column name, so every later read and write on
				// entryValues uses columnName() rather than qualifiedName().
				final String KEY_SOURCE_URL = PlaylistEntryColumns.SOURCE_URL.columnName();
				final HttpUrl sourceUrl = HttpUrl.parse(entryValues.getAsString(KEY_SOURCE_URL));

				if (sourceUrl == null) {
					return null;
				}

				// May differ from sourceUrl even without a playlist indirection, because
				// resolveUrl first upgrades http to https.
				final HttpUrl resolvedUrl = resolveUrl(sourceUrl);

				if (resolvedUrl == null) {
					return null;
				}

				// The resolved URL is written back into entryValues so buildMediaInfo uses it as
				// the content URL.
				if (sourceUrl.equals(resolvedUrl) == false) {
					entryValues.put(KEY_SOURCE_URL, resolvedUrl.toString());
				}

				// Stored as the entry's media position, which onPostExecute later reads as the
				// start time, replacing the position saved in the database.
				if (offset != null) {
					entryValues.put(
							PlaylistEntryColumns.MEDIA_POSITION.columnName(),
							offset.toMillis()
					);
				}

				// buildMetadata runs before buildMediaInfo, and both read the same entryValues,
				// which now hold the resolved URL and any offset.
				pendingEntry = Pair.create(
						entryValues,
						buildMediaInfo(entryValues, buildMetadata(entryValues))
				);
			}
			catch (OperationCanceledException | IOException e) {
				// Ignore error.
			}

			// Stays null when a cancellation or IOException interrupted the work above.
			return pendingEntry;
		}

		return null;
	}

	/**
	 * Builds the MediaInfo from the entry's source URL, duration, ID and archive or episode IDs,
	 * and takes the metadata from buildMetadata. It throws IllegalArgumentException when the URL
	 * is null or the stored duration is negative but not one of the accepted unknown markers.
	 */
	public final MediaInfo buildMediaInfo(ContentValues entryValues, MediaMetadata metadata) {

		final String KEY_SOURCE_URL = PlaylistEntryColumns.SOURCE_URL.columnName();

		final String contentUrl = entryValues.getAsString(KEY_SOURCE_URL);

		MediaInfo mediaInfo = new MediaInfo.Builder(contentUrl).build();

		if (contentUrl == null) {
			throw new IllegalArgumentException("contentID cannot be null");
		}

		// Metadata.

		mediaInfo.getWriter().setMetadata(metadata);

		// Content type, derived from the URL's file extension.

		String contentType = MimeTypeMap.getFileExtensionFromUrl(contentUrl);

		// The extension is turned into a MIME type only when one was found; otherwise contentType
		// stays empty and falls through to the default below.
		if (TextUtils.isEmpty(contentType) == false) {
			contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(contentType);
		}

		// AAC types are sent as audio/mp4 and all others are lower-cased before the set check. For
		// example, "show.aac" gives audio/aac and then audio/mp4, while an extension whose type is
		// not in AUDIO_MIME_TYPES, or no extension at all, ends up as audio/mpeg.
		if ("audio/aac".equalsIgnoreCase(contentType) || "audio/mp4a-latm".equalsIgnoreCase(contentType)) {
			contentType = "audio/mp4";
		} else if (contentType != null) {
			contentType = contentType.toLowerCase();
		}

		if (contentType == null || AUDIO_MIME_TYPES.contains(contentType) == false) {
			contentType = "audio/mpeg";
		}

		mediaInfo.getWriter().setContentType(contentType);

		// Stream duration.
		{
			final String KEY = PlaylistEntryColumns.MEDIA_DURATION.columnName();

			Long value = entryValues.getAsLong(KEY);

			// A missing duration and the one large negative sentinel both map to -1, the unknown
			// duration; any other negative value is rejected below.
			final long duration = (value == null || value == -9223372036854775807L ? -1L : value);

			if (duration < 0L && duration != -1L) {
				throw new IllegalArgumentException("Invalid stream duration");
			}

			mediaInfo.getWriter().setStreamDuration(duration);
		}

		// Custom data.
		{
			// Records when the item was built and which entry it came from; if building the JSON
			// fails, no custom data is set at all.
			JSONObject json = null;
			try {
				json = new JSONObject()
					.put("queue_item_load_time", Instant.now().toEpochMilli())
					.put("playlist_entry_id", entryValues.getAsLong(PlaylistEntryColumns._ID.columnName()));
			}
			catch (JSONException e) { /* ignore */ }

			if (json != null) {
				mediaInfo.getWriter().setCustomData(json);
			}
		}

		// Stream type: entries with only the first ID set are live, all others buffered.
		{
			// Live entries later get no start position and are loaded without autoplay in
			// onPostExecute.
			boolean isLive = ProviderBatchOps.hasOnlyFirstId(
					entryValues.getAsInteger(PlaylistEntryColumns.ARCHIVE_ID.columnName()),
					entryValues.getAsInteger(PlaylistEntryColumns.EPISODE_ID.columnName())
			);

			int streamType = isLive
					? MediaInfo.STREAM_TYPE_LIVE
					: MediaInfo.STREAM_TYPE_BUFFERED;

			if (streamType < -1 || streamType > 2) {
				throw new IllegalArgumentException("invalid stream type");
			}

			mediaInfo.getWriter().setStreamType(streamType);
		}

		return mediaInfo;
	}

	/**
	 * Fills the cast metadata from the entry's title, description, subtitle, publish date and
	 * artwork. Station entries, which have only the first ID set, fall back to a home caption and
	 * station art.
	 */
	public final MediaMetadata buildMetadata(ContentValues entryValues) {

		Integer archiveId = entryValues.getAsInteger(PlaylistEntryColumns.ARCHIVE_ID.columnName());
		Integer episodeId = entryValues.getAsInteger(PlaylistEntryColumns.EPISODE_ID.columnName());
		final Context context = getContext();

		MediaMetadata metadata = new MediaMetadata(3);

		// Show title.
		{
			String title = entryValues.getAsString(PlaylistEntryColumns.TITLE.columnName());

			if (TextUtils.isEmpty(title) == false) {
				metadata.putString("com.google.android.gms.cast.metadata.TITLE", title);
			}
		}

		// Episode title.
		{
			String title = entryValues.getAsString(PlaylistEntryColumns.DESCRIPTION.columnName());

			// The fallback caption needs the context and applies only to station entries;
			// recordings with an empty description get no subtitle.
			if (TextUtils.isEmpty(title) && context != null) {
				if (ProviderBatchOps.hasOnlyFirstId(archiveId, episodeId)) {
					title = context.getString(R.string.caption_home);
				}
			}

			if (TextUtils.isEmpty(title) == false) {
				metadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", title);
			}
		}

		// Show artist.
		{
			String artist = entryValues.getAsString(PlaylistEntryColumns.SUBTITLE.columnName());

			if (TextUtils.isEmpty(artist) == false) {
				metadata.putString("com.google.android.gms.cast.metadata.ARTIST", artist);
			}
		}

		// Date published.
		{
			// The epoch value is read as seconds, while Calendar below takes milliseconds, so it
			// is converted through the Instant.
			Long datePublished = entryValues.getAsLong(PlaylistEntryColumns.DATE_PUBLISHED.columnName());

			final ZonedDateTime zonedDateTime =
					ZonedDateTime.ofInstant(Instant.ofEpochSecond(datePublished), ZoneId.systemDefault());

			// TimeZone uses a "GMT+hh:mm" style for offset zones and "UTC" for "Z".

			String zoneId = zonedDateTime.getZone().getId();

			// TimeZone does not recognise bare offset IDs. "+02:00" becomes "GMT+02:00" and "Z"
			// becomes "UTC", while region IDs pass through unchanged.
			if (zoneId.startsWith("+") || zoneId.startsWith("-")) {
				zoneId = "GMT" + zoneId;
			} else if (zoneId.equals("Z")) {
				zoneId = "UTC";
			}

			final TimeZone timeZone = TimeZone.getTimeZone(zoneId);

			final GregorianCalendar calendar = new GregorianCalendar(timeZone);
			// Moving the Gregorian cutover to the earliest Date makes the calendar purely
			// Gregorian. Monday as the first day with four minimal days gives ISO-8601 week
			// numbering, matching the java.time value it came from.
			calendar.setGregorianChange(new Date(Long.MIN_VALUE));
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.setMinimalDaysInFirstWeek(4);
			try {
				calendar.setTimeInMillis(zonedDateTime.toInstant().toEpochMilli());
			}
			catch (ArithmeticException e) {
				throw new IllegalArgumentException(e);
			}

			metadata.putDate("com.google.android.gms.cast.metadata.RELEASE_DATE", calendar);
		}

		// Artwork images.
		{
			// Order matters: artwork given by the entry comes first, then station or archive art.
			final List<Uri> artworkSources = new ArrayList<>(3);

			// Apply stream-specified artwork first.
			{
				String artworkUrl = entryValues.getAsString(PlaylistEntryColumns.ART_URI.columnName());

				if (artworkUrl != null) {
					artworkSources.add(Uri.parse(artworkUrl));
				}
			}

			// Station art is added only when the station's art object is a Uri; other resource
			// types are skipped.
			if (ProviderBatchOps.hasOnlyFirstId(archiveId, episodeId)) {
				Object bitmapResource = null;
				ChannelListParser.Station station = ChannelListParser.Station.fromId(ProviderBatchOps.ifEqual(archiveId, episodeId));

				if (station != null) {
					bitmapResource = station.getArtUri();
				}

				if (bitmapResource instanceof Uri) {
					artworkSources.add((Uri) bitmapResource);
				}
			}

			// Apply archive artwork to recordings.
			else if (ProviderBatchOps.hasBothIds(archiveId, episodeId)) {
				// Entries with both IDs set are recordings and share the single archive artwork
				// Uri.
				artworkSources.add(ArchiveEpisodeLoader.ARCHIVE_URI);
			}

			// Filter the sources and turn them into images.
			final Iterator images = new ObjMap<>(
					new ObjFilter<>(new LazyIterator<>(artworkSources), ItemPredicate.INSTANCE),
					EntryMapper.INSTANCE
			);

			// Each source that passes ItemPredicate is mapped by EntryMapper and added as a
			// WebImage, in the list's order.
			while (images.hasNext()) {
				metadata.addImage((WebImage) images.next());
			}

		}

		return metadata;
	}

	/**
	 * Returns the _ID of the first row ordered by date played, newest first, with ties broken by
	 * the highest sort order. Returns null when no row exists or the provider returns no cursor.
	 */
	public final Long queryLatestEntryId(ContentResolver cr, Long playlistId) {

		final PlaylistEntryColumns[] projection = new PlaylistEntryColumns[] {
				PlaylistEntryColumns._ID,
		};

		final Iterator names = new ObjMap<>(Stream.of(projection).iterator(),
				(Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName);
		final ArrayList<String> nameList = new ArrayList<>();
		while (names.hasNext()) {
			nameList.add((String) names.next());
		}
		final String[] justProjection = nameList.toArray(new String[0]);

		final String where;
		final String[] whereArgs;

		// A null playlistId removes the filter, so the newest entry of any playlist wins.
		if (playlistId != null) {
			where = String.format("%s = ?", PlaylistEntryColumns.PLAYLIST_ID.qualifiedName());
			whereArgs = new String[] { String.valueOf(playlistId) };
		}
		else {
			// Any playlist.
			where = null;
			whereArgs = null;
		}

		final String playlistDateDesc = String.format("%s DESC, %s DESC",
				PlaylistEntryColumns.DATE_PLAYED.qualifiedName(),
				PlaylistEntryColumns.SORT_ORDER.qualifiedName()
		);

		Long entryId = null;

		try (Cursor cursor = cr.query(
				ProviderContract.PlaylistEntries.CONTENT_URI,
				justProjection,
				where, whereArgs,
				playlistDateDesc,
				cancellationSignal
		)) {
			// Only the first row is needed, because the sort order already puts the latest entry
			// on top.
			if (cursor != null && cursor.moveToFirst()) {
				entryId = cursor.getLong(cursor.getColumnIndexOrThrow(
						projection[0].columnName()
				));
			}
		}

		return entryId;
	}

	/**
	 * Reads the fields that buildMetadata, buildMediaInfo and onPostExecute need for one entry.
	 * Returns null when no row matches or the provider returns no cursor.
	 */
	public final ContentValues queryEntryValues(ContentResolver cr, long entryId) {

		final PlaylistEntryColumns[] projection = new PlaylistEntryColumns[] {// base fields
				PlaylistEntryColumns._ID, PlaylistEntryColumns.TITLE, PlaylistEntryColumns.SUBTITLE, PlaylistEntryColumns.DESCRIPTION,
				PlaylistEntryColumns.DATE_PUBLISHED, PlaylistEntryColumns.ARCHIVE_ID, PlaylistEntryColumns.EPISODE_ID,

				// media fields
				PlaylistEntryColumns.MEDIA_POSITION, PlaylistEntryColumns.MEDIA_DURATION, PlaylistEntryColumns.SOURCE_URL,
				PlaylistEntryColumns.ART_URI,

		};

		final Iterator names = new ObjMap<>(Stream.of(projection).iterator(),
				(Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName);
		final ArrayList<String> nameList = new ArrayList<>();
		while (names.hasNext()) {
			nameList.add((String) names.next());
		}
		final String[] justProjection = nameList.toArray(new String[0]);

		final String where = String.format("%s = ?", PlaylistEntryColumns._ID.qualifiedName());
		final String[] whereArgs = new String[] { String.valueOf(entryId) };

		try (Cursor cursor = cr.query(
				ProviderContract.PlaylistEntries.CONTENT_URI,
				justProjection,
				where, whereArgs,
				null,
				cancellationSignal
		)) {
			// An ID filter matches at most one row, so taking the first converted row is enough.
			if (cursor != null) {
				List<ContentValues> contentValues = CursorUtils.cursorToContentValuesList(cursor, null);
				return contentValues.isEmpty() == false ? contentValues.get(0) : null;
			}
		}

		return null;
	}

	/** Returns a pair of entry ID and offset. */
	public final Pair<Long, Duration> queryEntryIdAndOffset(ContentResolver cr, long segmentId) {

		// Queries the segment item Uri directly, so no selection is needed. Returns null when the
		// segment does not exist, and a null offset when START_OFFSET is empty.
		final Uri uri = ContentUris.withAppendedId(ProviderContract.Segments.CONTENT_URI, segmentId);

		final SegmentColumns[] projection = new SegmentColumns[] {//
				SegmentColumns.PLAYLIST_ENTRY_ID, SegmentColumns.START_OFFSET, // 0, 1
		};

		final Iterator names = new ObjMap<>(Stream.of(projection).iterator(),
				(Function<SegmentColumns, String>) SegmentColumns::qualifiedName);
		final ArrayList<String> nameList = new ArrayList<>();
		while (names.hasNext()) {
			nameList.add((String) names.next());
		}
		String[] justProjection = nameList.toArray(new String[0]);

		final String where = null;
		final String[] whereArgs = null;

		try (final Cursor cursor = cr.query(
				uri,
				justProjection,
				where, whereArgs,
				null,
				cancellationSignal
		)) {
			if (cursor != null && cursor.moveToFirst()) {

				long entryId = cursor.getInt(cursor.getColumnIndexOrThrow(
						projection[0].columnName()
				));

				// A null start offset stays null rather than becoming zero, so doInBackground then
				// uses the entry's stored position.
				final Long startOffset = CursorUtils.getLongOrNullByName(cursor,
						projection[1].columnName()
				);

				return Pair.create(
						entryId,
						startOffset != null
								? Duration.ofMillis(startOffset)
								: null
				);
			}
		}

		return null;
	}

	/** Resolves the URL to be played; returns null when no HTTP client is available. */
	public final HttpUrl resolveUrl(HttpUrl requestUrl) throws IOException {

		// Without a shared HTTP client the URL cannot be resolved; doInBackground then treats the
		// entry as unplayable.
		final OkHttpClient apiClient = WFMUApplication.getHttpClient();

		if (apiClient == null) {
			return null;
		}

		// The upgraded URL is both requested and used as the base for resolving, so the result can
		// differ from requestUrl even when no playlist is involved.
		HttpUrl preferredUrl = ViewUtils2.upgradeUrlToHttps(requestUrl);
		Request.Builder builder = new Request.Builder();
		builder.url(preferredUrl);
		// Cancellation is checked before and after the blocking network call, so a cancelled task
		// does not start the request or use its result.
		throwIfCanceled();
		HttpUrl resolvedRequestUrl =
				PlaylistHttpDataSource.resolvePlaylist(preferredUrl, apiClient, builder, ResponseParsers.INSTANCE);
		throwIfCanceled();

		return resolvedRequestUrl;
	}

	@Override
	public void onPostExecute(Pair<ContentValues, MediaInfo> pendingEntry) {
		super.onPostExecute(pendingEntry);

		// A cancelled task delivers nothing, not even a null result.
		if (isCancelled() == false) {

			LoadResult loadResult = null;

			if (pendingEntry != null) {

				final ContentValues entryFields = pendingEntry.first;
				final MediaInfo mediaInfo = pendingEntry.second;
				final Long startPositionMs =
						entryFields.getAsLong(PlaylistEntryColumns.MEDIA_POSITION.columnName());

				// Read back from the MediaInfo, whose stream type buildMediaInfo set from the
				// entry's IDs.
				final boolean isLiveStream = (mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE);
				final boolean shouldAutoplay = (autoPlay && isLiveStream == false);
				// The saved position is used only for non-live streams and only when it is above
				// zero and not Long.MAX_VALUE. For example, 90000 starts playback at 90 s, while
				// 0, a missing value or a live stream gives -1, so the receiver's default start is
				// kept.
				final long startTime = (isLiveStream == false && startPositionMs != null && startPositionMs > 0 && startPositionMs != Long.MAX_VALUE)
						? startPositionMs
						: -1L;

				// Load request at normal playback rate.
				final MediaLoadRequestData loadRequest = new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo)
						.setAutoplay(shouldAutoplay).setCurrentTime(startTime).setPlaybackRate(1.0).build();

				// Sent on the thread that runs onPostExecute; the pending result is passed on
				// without being awaited.
				final PendingResult<RemoteMediaClient.MediaChannelResult> result = castPlayer.load(loadRequest);

				final long entryId = entryFields.getAsLong(PlaylistEntryColumns._ID.columnName());
				final int streamType = mediaInfo.getStreamType();

				// autoPlayLive is set from autoPlay rather than from shouldAutoplay, which keeps
				// the autoplay request for live streams whose load request had autoplay turned
				// off.
				loadResult = new LoadResult(
						entryId,
						autoPlay && streamType == MediaInfo.STREAM_TYPE_LIVE, streamType, result
				);
			}

			// A null result tells the receiver that no entry could be resolved or loaded.
			deliverResult(loadResult);
		}
	}

}
