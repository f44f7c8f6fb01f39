/*
 * Dispatches each message on the service's handler by its what value to one step of the media
 * browser service's playback work: cast polling and loading, segment metadata, queue titles and
 * rebuilds, artwork, stop scheduling and scrobbling. Many steps start an asynchronous loader whose
 * callback is set to service.handler with another what, so requests and replies come in pairs: 1
 * to 2, 3 to 0, 10 to 11, 12 to 13 and 14 to 15. All shared state lives on the service: player,
 * mediaSourceHelper, mediaSessionConnector, currentMetadata, artLoadSignals and
 * cancellationSignal. handleMessage returns false at once when cancellationSignal is cancelled,
 * and most cases check it again before touching that state.
 */
package app.browser.support;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import app.archive.segments.ProviderBatchOps;
import app.episode.MediaSessionCallback;
import app.episode.PlaybackInfo;
import app.episode.PositionUpdateCallback;
import app.feed2.LiveShowLoader;
import app.json.LastFmUtil;
import app.playlist.queue.PlaylistQueue;
import app.session.SessionConnector;
import app.util.AppHelpers;

import cast.MediaInfoLoader;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.einzelcode.woofmoo.R;
import androidx.collection.ArrayMap;
import com.google.android.gms.cast.MediaInfo;

import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import org.json.JSONException;
import org.json.JSONObject;


import util.callback.Callback;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.iterator.LsaExtIterator;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import util.ArrayUtils;

/**
 * Holds only the service; each message reads the service's fields afresh, so fields that may be
 * null, such as player or mediaSourceHelper, are checked case by case.
 */
public final class PlaybackMessageHandler implements Handler.Callback {

    public final PlayerMediaBrowserService service;

    /**
     * Returns false when the service is cancelled or, in cases 2 and 16, when needed state is
     * missing, which lets the Handler pass the message on to its own handleMessage; every other
     * path returns true.
     */
    @Override
    public final boolean handleMessage(Message message) {
        PlayerMediaBrowserService service = this.service;
        if (service.cancellationSignal.isCanceled()) return false;
        // values()[what] throws ArrayIndexOutOfBoundsException for a what outside the enum, and
        // the ordinal of that constant equals what, so the case labels are the what values senders
        // use.
        switch (PlayerMediaBrowserService.HandlerMessage.values()[message.what].ordinal()) {
            // Reply of the MediaInfoLoader started in case 3: the loader's pending cast request
            // gets a callback carrying the entry id and the autoPlayLive flag.
            case 0: {
                if (service.cancellationSignal.isCanceled()) break;
                MediaInfoLoader.LoadResult result = (MediaInfoLoader.LoadResult) message.obj;
                if (result == null) break;
                long entryId = result.entryId;
                boolean autoPlay = result.autoPlayLive;
                result.pendingResult.setResultCallback(new ServiceResultCallback(service, entryId, autoPlay));
                break;
            }
            // Cast polling loop: reads the playlist entry id and queue load time from the remote
            // media's custom data and starts a TrackLoaderTask whose callback is what 2.
            case 1: {
                // A cancelled service leaves here before the try, so no further poll is scheduled
                // and the loop stops.
                if (service.cancellationSignal.isCanceled()) break;
                try {
                    RemoteMediaClient remote = service.getRemoteMediaClient();
                    if (remote != null && remote.hasMediaSession()) {
                        MediaStatus status = remote.getMediaStatus();
                        MediaInfo mi = status == null ? null : status.getMediaInfo();
                        JSONObject customData = mi == null ? null : mi.getCustomData();
                        if (customData != null) {
                            long entryId;
                            Instant loadTime;
                            try {
                                entryId = customData.getLong("playlist_entry_id");
                                loadTime = Instant.ofEpochMilli(customData.getLong("queue_item_load_time"));
                            } catch (JSONException ex) {
                                // Missing or non-numeric keys skip the load, but the finally block
                                // still runs, so polling goes on.
                                break;
                            }
                            TrackLoaderTask loader = new TrackLoaderTask(service, service.cancellationSignal);
                            loader.setCallback(service.handler, 2);
                            // The load time rides in the task's parcel so that case 2 can measure
                            // the offset from it.
                            Bundle parcel = new Bundle(1);
                            parcel.putSerializable("QUEUE_ITEM_LOAD_TIME", loadTime);
                            loader.parcel = parcel;
                            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{entryId});
                        }
                    }
                } finally {
                    // Poll the cast session again after the update period.
                    int period = service.getResources().getInteger(R.integer.cast_live_segment_update_period);
                    service.handler.sendEmptyMessageDelayed(message.what, period);
                }
                break;
            }
            // Reply of the TrackLoaderTask started in case 1.
            case 2: {
                if (service.mediaSourceHelper == null || service.cancellationSignal.isCanceled()) return false;
                TrackLoaderTask.TrackInfo track = (TrackLoaderTask.TrackInfo) message.obj;
                if (track != null) {
                    Bundle parcel = (Bundle) track.parcel;
                    Duration zero = Duration.ZERO;
                    // Offset is track.artwork minus the queue load time, so a load at time t and
                    // an artwork instant at t plus 210 s gives 210 s.
                    Duration offset = Duration.between((Instant) parcel.getSerializable("QUEUE_ITEM_LOAD_TIME"), track.artwork);
                    // A negative offset, with the artwork instant earlier than the load time, is
                    // clamped to zero, so startUriLookup never receives a negative Duration.
                    Duration offsetAdjust = zero.compareTo(offset) < 0 ? offset : zero;

                    service.mediaSourceHelper.startUriLookup(track.id, offsetAdjust, track.metadata);
                }
                break;
            }
            // Starts a segment: locally through a new PlaylistQueue when no cast device is
            // connected, or on the cast device when one is.
            case 3: {
                if (service.cancellationSignal.isCanceled()) break;

                PlayerMediaBrowserService.SegmentTiming segment = (PlayerMediaBrowserService.SegmentTiming) message.obj;

                CastContext api = AppHelpers.getRemoteContextIfAvailable(service);
                // A missing CastContext counts as state 1; in the Cast framework's CastState, 1 to
                // 3 mean no devices, not connected and connecting, and 4 means connected, and any
                // other value throws below.
                int castState = api == null ? 1 : api.getCastState();

                if (castState != 1 && castState != 2 && castState != 3) {
                    if (castState != 4) throw new IllegalStateException();
                    // The segment's durationMillis is the id appended to the playlist entries
                    // content URI.
                    long entryId = segment.durationMillis;
                    Duration offset = segment.offset;
                    if (!service.cancellationSignal.isCanceled() && service.player != null) {
                        CastContext cm = AppHelpers.getRemoteContextIfAvailable(service);
                        SessionManager sessionManager = cm == null ? null : cm.getSessionManager();
                        CastSession session = sessionManager == null ? null : sessionManager.getCurrentCastSession();
                        // Without a current cast session the segment is dropped; the local path
                        // below is not taken.
                        if (session == null) break;

                        RemoteMediaClient remote = session.getRemoteMediaClient();
                        boolean playWhenReady = service.player.getPlayWhenReady();
                        Uri.Builder productionUri = ContentUris.withAppendedId(
                            ProviderContract.PlaylistEntries.CONTENT_URI, entryId).buildUpon();
                        // An offset of 90 s adds play_position=90000 to the URI; with a null
                        // offset no position parameter is sent.
                        if (offset != null) {
                            productionUri.appendQueryParameter("play_position", String.valueOf(offset.toMillis()));
                        }
                        MediaInfoLoader loader = new MediaInfoLoader(
                            service, service.cancellationSignal, remote);

                        // The local player's play-when-ready carries over to the cast load, and
                        // the loader's callback is what 0.
                        loader.autoPlay = playWhenReady;
                        loader.setCallback(service.handler, 0);

                        service.refreshQueue();
                        loader.execute(new Uri[]{productionUri.build()});
                    }
                    break;
                }
                // Reached for cast states 1 to 3: the queue starts from the segment's startMillis,
                // loads its title and then runs ServiceCallbackRunnable with the queue and
                // segment.
                PlaylistQueue queue = new PlaylistQueue(service.handler,
                    service.notifier, segment.startMillis, service.getResources());
                queue.startTitleLoad(service, new ServiceCallbackRunnable(service, queue, segment));
                break;
            }
            // A null offset only republishes the current metadata; otherwise metadata is rebuilt
            // for the offset, with arg1 in the place case 19 gives the segment index.
            case 4: {
                if (service.cancellationSignal.isCanceled()) break;
                Duration offset = (Duration) message.obj;
                if (offset == null) {
                    service.updateMetadata();
                    break;
                }
                service.buildMetadata(offset, message.arg1);
                break;
            }
            case 5: {
                if (service.cancellationSignal.isCanceled()) break;
                SessionConnector sc = service.mediaSessionConnector;
                if (sc != null) sc.refresh();
                break;
            }
            case 6: {
                if (service.cancellationSignal.isCanceled()) break;
                service.refreshSession();
                break;
            }
            // This is also the timed message case 9 schedules, so the queue refreshes when the
            // next stop time arrives.
            case 7: {
                if (service.cancellationSignal.isCanceled()) break;
                service.refreshQueue();
                break;
            }
            case 8: {
                if (service.cancellationSignal.isCanceled()) break;
                SessionConnector sc = service.mediaSessionConnector;
                if (sc == null) break;
                sc.queueNavigator.invalidateQueue();
                break;
            }
            // Schedules a queue refresh at the next stop time and records that time on the
            // session's playback info.
            case 9: {
                if (service.cancellationSignal.isCanceled()) break;
                Instant nextStop = (Instant) message.obj;
                Instant loadTime = null;

                // Every pending what 7 is removed first, so only the newest stop stays scheduled,
                // and a null stop just cancels it.
                service.handler.removeMessages(7);
                if (nextStop != null) {
                    SimpleExoPlayer player = service.player;
                    int state = player == null ? 1 : player.getPlaybackState();

                    // Only schedule the stop while buffering or ready.
                    if (state == 2 || state == 3) {
                        Duration ls = Duration.between(Instant.now(), nextStop);
                        if (ls.compareTo(Duration.ZERO) <= 0) {
                            service.handler.sendEmptyMessage(7);
                        } else {
                            // sendEmptyMessageAtTime works on the uptime clock, so the wall-clock
                            // remainder is added to uptimeMillis: a stop 30 s ahead at uptime
                            // 1000000 fires at 1030000.
                            long uptimeMillis = SystemClock.uptimeMillis();
                            service.handler.sendEmptyMessageAtTime(7, ls.toMillis() + uptimeMillis);
                        }
                        // loadTime stays null when no stop was scheduled, which clears the stored
                        // value below.
                        loadTime = nextStop;
                    }
                }
                SessionConnector sc = service.mediaSessionConnector;
                if (sc != null) {
                    boolean update = false;
                    PlaybackInfo info = (PlaybackInfo) sc.getPlaybackInfo();
                    // The session refreshes only when the stored time changes; equal values, both
                    // null included, leave it untouched.
                    if (!Objects.equals(loadTime, info.loadTime)) {
                        info.loadTime = loadTime;
                        update = true;
                    }
                    if (update) {
                        service.mediaSessionConnector.refresh();
                    }
                }
                break;
            }
            // Loads the song rows for the entry, with SongLoader set to reply as what 11.
            case 10: {
                if (service.cancellationSignal.isCanceled()) break;
                Long entryId = (Long) message.obj;
                if (entryId != null) {
                    entryId.longValue();
                }
                if (entryId == null) break;

                SongLoader loader = new SongLoader(service, service.cancellationSignal, service.handler, 11);
                loader.projection = SongLoader.DEFAULT_PROJECTION;
                loader.done = true;
                loader.execute(new Long[]{entryId});
                break;
            }
            // queueId -1 means there is no player queue, so there is nothing to name.
            case 11: {
                if (service.cancellationSignal.isCanceled()) break;
                MediaSessionCallback msc = service.mediaSourceHelper;
                if (msc == null) break;
                List entry = (List) message.obj;
                if (entry == null) break;

                PlaylistQueue playlist = msc.playerPool;
                long queueId = playlist == null ? -1L : playlist.queueId;
                if (queueId == -1L) break;

                // First playlist row whose id matches the current queue.
                String idColumn = PlaylistColumns._ID.columnName();
                LazyIterator rows = new LazyIterator<>(entry);
                ColumnValueMatchPredicate matcher = new ColumnValueMatchPredicate(queueId, idColumn);
                ObjFilter matching = new ObjFilter<>(rows, matcher);
                Optional idData;
                if (matching.hasNext()) {
                    Object first = matching.next();
                    idData = Optional.of(first);
                } else {
                    idData = Optional.empty();
                }
                // A matching row with a title renames the queue; a match without the title column
                // refreshes the whole queue; no match does nothing.
                Object data = idData.orElse(null);
                if (data != null) {
                    ContentValues values = (ContentValues) data;
                    final String titleCol = PlaylistColumns.TITLE.columnName();
                    if (values.containsKey(titleCol)) {
                        playlist.setTitle(values.getAsString(titleCol));
                        break;
                    }
                    service.refreshQueue();
                }
                break;
            }
            // A null entry id reloads the current queue's title. Otherwise the entry's playlist
            // memberships load and reply as what 13, and, with a queue and a player, the entry
            // itself is loaded again through the queue's own handler as what 1.
            case 12: {
                if (service.cancellationSignal.isCanceled()) break;
                Long entryId = (Long) message.obj;
                if (entryId != null) {
                    entryId.longValue();
                }

                MediaSessionCallback msc = service.mediaSourceHelper;
                PlaylistQueue playlist = msc == null ? null : msc.playerPool;
                long queueId = playlist == null ? -1L : playlist.queueId;

                if (entryId == null) {
                    if (queueId != -1L) {
                        playlist.startTitleLoad(service, new ServiceUpdateRunnable(service));
                    }
                } else {
                    PlaylistMembershipLoader loader = new PlaylistMembershipLoader(service,
                        service.cancellationSignal, service.handler, 13);
                    loader.projection = PlaylistMembershipLoader.DEFAULT_PROJECTION;
                    loader.done = true;
                    loader.execute(new Long[]{entryId});
                }
                if (entryId != null && queueId != -1L) {
                    SimpleExoPlayer player = service.player;
                    if (player != null) {
                        long longValue = entryId;
                        PlaylistQueue.PlaylistEntryLoader entryLoader =
                            new PlaylistQueue.PlaylistEntryLoader(service, playlist.cancellationSignal, player);
                        entryLoader.setCallback(playlist.messageHandler, 1);

                        // Collect the column names of the projection into a String array.
                        Stream columns = Stream.of(new PlaylistEntryColumns[]{
                            PlaylistEntryColumns._ID,
                            PlaylistEntryColumns.MEDIA_POSITION,
                            PlaylistEntryColumns.SOURCE_URL,
                            PlaylistEntryColumns.LOCAL_URI});
                        Function<PlaylistEntryColumns, String> toColumnName = PlaylistEntryColumns::qualifiedName;
                        ObjMap names = new ObjMap<>(columns.iterator(), toColumnName);
                        ArrayList list = new ArrayList<>();
                        while (names.hasNext()) {
                            list.add(names.next());
                        }
                        // Four column names go in, so size is 4 here.
                        int size = list.size();
                        if (size >= 2147483639L) {
                            throw new IllegalArgumentException("Stream size exceeds max array size");
                        }
                        // The zero-length template grows to size slots, so toArray fills it in
                        // place; where Arrays.copyOf is unavailable, ArrayUtils.newArray makes the
                        // array instead. The names are then copied into a String array of the same
                        // length.
                        Object[] template = new Object[0];
                        try {
                            template = Arrays.copyOf(template, size);
                        } catch (NoSuchMethodError e) {
                            Object[] copy = (Object[]) ArrayUtils.newArray(template, size);
                            System.arraycopy(template, 0, copy, 0, Math.min(size, 0));
                            template = copy;
                        }
                        Object[] filled = list.toArray(template);
                        String[] projection = new String[size];
                        System.arraycopy(filled, 0, projection, 0, size);
                        entryLoader.projection = projection;
                        entryLoader.execute(new Long[]{Long.valueOf(longValue)});
                    }
                }
                break;
            }
            // Reloads the queue title only when the entry belongs to the current queue.
            case 13: {
                if (service.cancellationSignal.isCanceled()) break;
                List membership = (List) message.obj;
                if (membership == null) break;

                MediaSessionCallback msc = service.mediaSourceHelper;
                PlaylistQueue playlist = msc == null ? null : msc.playerPool;
                long queueId = playlist == null ? -1L : playlist.queueId;
                final String columnName = PlaylistEntryColumns.PLAYLIST_ID.columnName();
                if (queueId != -1L) {
                    boolean allMatch;
                    Iterator it = membership.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            allMatch = true;
                            break;
                        }
                        if (!((ContentValues) it.next()).containsKey(columnName)) {
                            allMatch = false;
                            break;
                        }
                    }
                    // If every row has the playlist id column, the distinct ids are scanned for
                    // queueId and no match skips the reload; a row without the column reloads
                    // anyway, and an empty list has no match and skips.
                    if (allMatch) {
                        LazyIterator rows = new LazyIterator<>(membership);
                        LongContentValueGetter getter = new LongContentValueGetter(columnName);
                        ObjMapToLong ids = new ObjMapToLong<>(rows, getter);
                        // With ids 5, 5, 7 the distinct ids are 5 and 7, so queueId 7 reloads the
                        // title and queueId 9 does not.
                        LsaExtIterator idIterator = new ObjDistinct<>(ids);
                        boolean noneMatch = false;
                        while (true) {
                            if (idIterator.hasNext()) {
                                if (((Long) idIterator.next()).longValue() != queueId) continue;
                            } else {
                                noneMatch = true;
                            }
                            break;
                        }
                        if (noneMatch) break;
                    }
                    playlist.startTitleLoad(service, new PlaybackStateUpdater(service));
                }
                break;
            }
            // A null entry id reloads the queue title; otherwise the entry's rows load and reply
            // as what 15.
            case 14: {
                if (service.cancellationSignal.isCanceled()) break;
                Long entryId = (Long) message.obj;
                if (entryId != null) {
                    entryId.longValue();
                }
                if (entryId == null) {
                    MediaSessionCallback msc = service.mediaSourceHelper;
                    PlaylistQueue playlist = msc == null ? null : msc.playerPool;
                    if (playlist != null) {
                        playlist.startTitleLoad(service, new PlaybackStateNotifier(service));
                    }
                    break;
                }
                PlaylistEntryLoader loader = new PlaylistEntryLoader(service, service.cancellationSignal);
                loader.setCallback(service.handler, 15);
                loader.projection = PlaylistEntryLoader.DEFAULT_PROJECTION;
                loader.done = true;
                loader.execute(new Long[]{entryId});
                break;
            }
            // Rebuilds the player queue when the loaded entry belongs to the current queue, using
            // case 13's test on the idAlias column. With no queue, where queueId is -1, or with a
            // row lacking that column, the rebuild runs anyway; an empty list skips it.
            case 15: {
                if (service.cancellationSignal.isCanceled()) break;
                MediaSessionCallback msc = service.mediaSourceHelper;
                if (msc == null || service.player == null) break;
                List entries = (List) message.obj;
                if (entries == null) break;

                PlaylistQueue playlist = msc.playerPool;
                long queueId = playlist == null ? -1L : playlist.queueId;
                if (queueId != -1L) {
                    boolean allMatch;
                    Iterator it = entries.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            allMatch = true;
                            break;
                        }
                        if (!((ContentValues) it.next()).containsKey(PlaylistEntryLoader.idAlias)) {
                            allMatch = false;
                            break;
                        }
                    }
                    if (allMatch) {
                        LazyIterator rows = new LazyIterator<>(entries);
                        IdColumnReader icr = IdColumnReader.INSTANCE;
                        ObjMapToLong ids = new ObjMapToLong<>(rows, icr);
                        LsaExtIterator idIterator = new ObjDistinct<>(ids);
                        boolean noneMatch = false;
                        while (true) {
                            if (idIterator.hasNext()) {
                                if (queueId != ((Long) idIterator.next()).longValue()) continue;
                            } else {
                                noneMatch = true;
                            }
                            break;
                        }
                        if (noneMatch) break;
                    }
                }
                service.mediaSourceHelper.rebuildQueue(service.player);
                break;
            }
            // Reply to a queue title load: the title is applied only when the message names no
            // queue or the current one, so a title loaded for a replaced queue is ignored.
            case 16: {
                if (service.cancellationSignal.isCanceled()) return false;
                MediaSessionCallback msc = service.mediaSourceHelper;
                if (msc == null) return false;
                SessionConnector sc = service.mediaSessionConnector;
                if (sc == null) return false;
                PlaylistQueue queue = (PlaylistQueue) message.obj;
                PlaylistQueue playlist = msc.playerPool;

                if (playlist != null && (queue == null || queue == playlist)) {
                    String title = playlist.title;
                    sc.mediaSession.setQueueTitle(title);
                }
                break;
            }
            // Live stream title update: with a current item, the URI lookup runs at the player
            // position plus the session's position offset, so 120000 ms played plus a 30000 ms
            // offset looks up at 150 s.
            case 17: {
                if (service.cancellationSignal.isCanceled() || service.mediaSourceHelper == null
                    || service.player == null) break;
                LiveShowLoader.LiveSegment request = (LiveShowLoader.LiveSegment) message.obj;

                SessionConnector sc = service.mediaSessionConnector;
                Duration positionOffset = sc == null ? Duration.ZERO : Duration.ofMillis(sc.positionOffset);

                MediaSessionCallback msc = service.mediaSourceHelper;
                SimpleExoPlayer player = service.player;

                if (!(request instanceof LiveShowLoader.LiveSegment)) {
                    boolean liveSegment = (Object) request instanceof LiveShowLoader.LiveSegment;
                }
                long advance = player.getCurrentPosition();
                // A negative player position skips both the lookup and the pending assignment, but
                // the task below still starts.
                if (advance >= 0L) {
                    MediaSessionCompat.QueueItem currentItem = msc.findCurrentQueueItem(player);
                    if (currentItem != null) {
                        MediaDescriptionCompat description = currentItem.getDescription();
                        Bundle extras = description.getExtras();
                        // The lookup runs only for a stream: a channel id in place of the archive id
                        // and no episode id.
                        if (ProviderBatchOps.hasOnlyFirstId(
                                AppHelpers.getBundleIntegerOr(extras, MediaSessionCallback.DESCRIPTION_ARCHIVE_ID, null),
                                AppHelpers.getBundleIntegerOr(extras, MediaSessionCallback.DESCRIPTION_EPISODE_ID, null))) {
                            Duration position = Duration.ofMillis(advance).plus(positionOffset);
                            msc.startUriLookup(ContentUris.parseId(description.getMediaUri()), position, request);
                        }
                    } else {
                        // The stream's title came before the session's queue holds the item it
                        // plays: it is looked up again once the queue is set.
                        msc.pendingLiveSegment = request;
                    }
                }
                // Starts the helper's task with a PositionUpdateCallback limited to
                // MEDIA_POSITION, whether or not a lookup ran.
                service.mediaSourceHelper.startTaskWithObserver(service.player, service.mediaStoreObserverB,
                    new Callback[]{new PositionUpdateCallback(service.player,
                        EnumSet.of(PlaylistEntryColumns.MEDIA_POSITION))});
                break;
            }
            // Artwork reply: merges the loaded bitmaps into the current metadata under their keys.
            case 18: {
                if (service.cancellationSignal.isCanceled()) break;
                ThumbnailLoader.Response response = (ThumbnailLoader.Response) message.obj;
                if (response == null) break;

                Bundle resultData = (Bundle) response.extras;
                String[] artKeys = resultData.getStringArray(PlayerMediaBrowserService.KEY_METADATA_BITMAP);

                if (response.cancellationSignal != null) {
                    // Forget the cancellation signals of the keys this response belongs to.
                    Stream distinctKeys = Stream.of(artKeys).distinct();
                    // Keys the SongMatchFilter keeps lose their entry in artLoadSignals; a
                    // cancelled response then stops after that cleanup without touching the
                    // metadata.
                    SongMatchFilter filter = new SongMatchFilter(service, response);
                    ObjFilter finishedKeys = new ObjFilter<>(distinctKeys.iterator(), filter);
                    ArrayMap<String, CancellationSignal> map = service.artLoadSignals;
                    while (finishedKeys.hasNext()) {
                        map.remove((String) finishedKeys.next());
                    }
                    if (response.cancellationSignal.isCanceled()) break;
                }

                MediaMetadataCompat metadata = service.currentMetadata;
                // Art is not merged when there is no metadata yet or when it is marked dirty.
                if (metadata == null || service.metadataDirty) break;

                MediaMetadataCompat.Builder newArt = new MediaMetadataCompat.Builder(metadata);

                // Pairs each result with the key at the same index; each result is a pair of
                // bitmap and Uri, and only the bitmap is stored.
                Stream entries = Stream.zip(Stream.of(response.items), Stream.of(artKeys), Pair::create);
                while (entries.iterator().hasNext()) {
                    Pair entry = (Pair) entries.iterator().next();
                    Pair resultValue = (Pair) entry.first;
                    String key = (String) entry.second;

                    Bitmap bitmap = resultValue == null ? null : (Bitmap) resultValue.first;
                    if (resultValue != null) {
                        Uri artUrl = (Uri) resultValue.second;
                    }

                    // Keys registered with a type other than 2 are rejected, as
                    // MediaMetadataCompat does when a Bitmap is put under a non-bitmap key.
                    // A null bitmap is stored as null, clearing the art under that key.
                    newArt.putBitmap(key, bitmap);
                }

                // The rebuilt metadata replaces currentMetadata before updateMetadata publishes
                // it.
                service.currentMetadata = newArt.build();
                service.updateMetadata();
                break;
            }
            // Segment transition: acts only while the player is in ExoPlayer state 3, ready, and
            // set to play. It then rebuilds metadata from the segment's offset and index, sends
            // SEGMENT_TRANSITION_ACTION to session clients and starts the position task again.
            case 19: {
                if (service.cancellationSignal.isCanceled()) break;
                SimpleExoPlayer player = service.player;
                if (player != null && service.mediaSourceHelper != null && service.mediaSessionConnector != null
                        && player.getPlaybackState() == 3 && service.player.getPlayWhenReady()) {
                    PlayerMediaBrowserService.SegmentTransitionPayload segment =
                        (PlayerMediaBrowserService.SegmentTransitionPayload) message.obj;

                    service.buildMetadata(segment.segmentOffset, segment.segmentIndex);
                    service.mediaSessionConnector.sendCustomAction(
                        PlayerMediaBrowserService.SEGMENT_TRANSITION_ACTION, null);

                    String tag = MediaSessionCallback.TAG;
                    service.mediaSourceHelper.startTaskWithObserver(service.player, service.mediaStoreObserverB,
                        new Callback[]{new PositionUpdateCallback(service.player,
                            EnumSet.of(PlaylistEntryColumns.MEDIA_POSITION))});
                }
                break;
            }
            // Stream.ofNullable yields nothing when the holder or its data is null, so the cleanup
            // callback runs once, and only for non-null data.
            case 20: {
                service.cancellationSignal.isCanceled();
                LastFmUtil.ResultHolder title = (LastFmUtil.ResultHolder) message.obj;
                Stream.ofNullable(title != null ? title.data : null).withoutNulls()
                    .forEach(new PreferenceCleanupCallback(service, title));
                break;
            }
            // GeneralSecurityException and IOException from scrobbling are caught and dropped, so
            // the message still counts as handled.
            case 21: {
                if (service.cancellationSignal.isCanceled()) break;
                try {
                    service.scrobbleCachedTracks();
                } catch (GeneralSecurityException | IOException ex) {
                }
                break;
            }
            // Any ordinal without a case above throws.
            default:
                throw new IllegalStateException();
        }
        return true;
    }

    public PlaybackMessageHandler(PlayerMediaBrowserService service) {
        this.service = service;
    }
}
