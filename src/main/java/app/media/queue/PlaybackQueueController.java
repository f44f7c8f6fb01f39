/*
 * Mirrors the app's playlist-entry table as a media-session style queue and turns transport
 * commands into provider writes. Two content observers call loadQueue on relevant changes. Its
 * background QueueLoadTask finds the most recently played entry, reads that entry's playlist and
 * hands a window of QueueItems back through deliverResult. The queue and active id themselves are
 * read from a MediaQueueSnapshot view model scoped to the activity. buildPlaybackState derives
 * actions, position and custom actions from that snapshot, and the seek and skip methods check it
 * before running a PositionUpdateTask, which stores a position and stamps DATE_PLAYED. Methods
 * that need the activity return null, -1, false or a bare STATE_NONE state once the weak reference
 * has cleared.
 */
package app.media.queue;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Range;

import com.dalrato.wfmu.content.WFMUContentProvider;
import com.einzelcode.woofmoo.R;

import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;

import app.media.customactions.SkipToPreviousWindowCustomAction;
import app.media.customactions.SkipToQueueItemCustomAction;
import app.media.customactions.SkipToSegmentCustomAction;

import app.archive.segments.ProviderBatchOps;

import app.constants.IntentKeys;
import app.util.AppHelpers;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import task.ContextTask;

import media.queue.MediaQueueSnapshot;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.annimon.stream.function.ToLongFunction;
import com.annimon.stream.function.Predicate;

import com.annimon.stream.Optional;
import com.annimon.stream.OptionalInt;
import com.annimon.stream.OptionalLong;
import com.annimon.stream.Stream;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntMapToLong;
import com.annimon.stream.IntPair;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.LongFilter;
import com.annimon.stream.operator.LongMapToObj;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.internal.Params;

public final class PlaybackQueueController {
    public boolean enabled;

    /**
     * Both observers deliver onChange on this handler, and the tasks started here register it as
     * their callback target, with code 0 for queue loads and 1 for position updates;
     * QueueHandlerCallback is given this controller.
     */
    public final Handler handler;

    public final CopyOnWriteArrayList<MediaControllerCompat.Callback> listeners;

    public final ContentObserver entryObserver;

    public final ContentObserver queueObserver;

    public int status = 0;

    /**
     * Weak, so the controller doesn't keep the activity alive; every read of the queue goes
     * through it, so once it clears, queueItems() is null and activeQueueId() is -1.
     */
    public final WeakReference<FragmentActivity> contextRef;

    public PlaybackQueueController(FragmentActivity context) {
        contextRef = new WeakReference<>(context);
        handler = new Handler(new QueueHandlerCallback(this));

        listeners = new CopyOnWriteArrayList<>();
        // Reloads the queue when a changed URI matches a UriType whose ordinal is 2 or 3;
        // deliverSelfNotifications returns false, so a notifyChange that names this observer as
        // originator, as PositionUpdateTask does, never reaches it.
        entryObserver = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                // The one-argument form is forwarded with a null URI, which the two-argument form
                // ignores, so only notifications carrying a URI can trigger a reload.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (uri == null) {
                    return;
                }

                // The URI is run through the provider's matcher to a UriType code, and only that
                // type's ordinal decides whether to reload.
                final int ordinal = WFMUContentProvider.UriType.fromCode(
                    WFMUContentProvider.URI_MATCHER.match(uri)).ordinal();
                if (ordinal != 2 && ordinal != 3) {
                    return;
                }
                loadQueue();
            }
        };
        // Works like entryObserver but accepts UriType ordinals 4 and 5; no task here is given it
        // as originator, so this class never has its notifications suppressed as self-changes.
        queueObserver = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (uri == null) {
                    return;
                }

                final int ordinal = WFMUContentProvider.UriType.fromCode(
                    WFMUContentProvider.URI_MATCHER.match(uri)).ordinal();
                if (ordinal != 4 && ordinal != 5) {
                    return;
                }
                loadQueue();
            }
        };
    }

    /**
     * Builds a dotted extras key from extraKey, PSEUDO and DESCRIPTION, followed by each value
     * after UpperCaseMapper; for one column name the key has four parts joined by dots.
     */
    public static String buildKey(String... values) {
        final Stream prefix = Stream.of(new String[]{
            IntentKeys.extraKey,
            "PSEUDO",
            "DESCRIPTION"
        });
        final Stream parts = Stream.of(values);
        return TextUtils.join(".",
            Stream.concat(
                prefix,
                parts.map(UpperCaseMapper.INSTANCE))
            .toArray(String[]::new));
    }
    /**
     * Keys under which each queue item's description extras carry its stored position and duration
     * in milliseconds; buildPlaybackState, seekBy and the skip-to-queue-item action read them.
     */
    public static final String positionKey = buildKey(PlaylistEntryColumns.MEDIA_POSITION.columnName()),
        durationKey = buildKey(PlaylistEntryColumns.MEDIA_DURATION.columnName());

    // Update time reported with the playback state
    public long activePosition;

    // Segment index found by the last metadata build, the hint for the next one
    public int segmentIndex;

    /**
     * Read from the activity-scoped MediaQueueSnapshot view model, so all callers in the activity
     * share one value; -1 when the activity is gone, and callers also treat -1 as no active item.
     */
    public long activeQueueId() {
        final FragmentActivity context = contextRef.get();
        return (context == null) ? -1 : new ViewModelProvider(context)
            .get(MediaQueueSnapshot.class).activeItemId;
    }

    /**
     * Returns the view model's list reference as stored, possibly null; storeQueueItems replaces
     * it.
     */
    public List<MediaSessionCompat.QueueItem> queueItems() {
        final FragmentActivity context = contextRef.get();
        return (context == null) ? null : new ViewModelProvider(context)
            .get(MediaQueueSnapshot.class).queueItems;
    }

    /**
     * Background load that rebuilds the queue; the result leaves through deliverResult, while
     * doInBackground itself always returns null.
     */
    public static final class QueueLoadTask extends ContextTask<Void, Void, QueueLoadTask.QueueSnapshot> {
        public static final class QueueSnapshot {
            public final List<MediaSessionCompat.QueueItem> items;

            public final long activeId;

            public final CancellationSignal signal;

            public QueueSnapshot(List<MediaSessionCompat.QueueItem> items, long activeId, CancellationSignal signal) {
                this.items = items;
                this.activeId = activeId;
                this.signal = signal;
            }
        }

        public static final int defaultFlags = 0;

        // Number of entries loaded around the active one; 0 or less loads all
        public int mode = defaultFlags;

        public QueueLoadTask(Context context, CancellationSignal signal) {
            super(context, signal, null);
        }

        @Override
        @SuppressWarnings("unchecked")
        public QueueSnapshot doInBackground(Void... params) {
            final Context context = getContext();
            if (context == null) return null;

            final CancellationSignal signal = cancellationSignal;
            final PlaylistEntryColumns idColumn = PlaylistEntryColumns._ID,
                playlistIdColumn = PlaylistEntryColumns.PLAYLIST_ID;
            final Stream columns = Stream.of(new PlaylistEntryColumns[]{idColumn, playlistIdColumn});
            final Function<PlaylistEntryColumns, String> qualifiedName = PlaylistEntryColumns::qualifiedName;
            final String[] columnNames = (String[]) columns.map(qualifiedName)
                .toArray(String[]::new);
            // Newest DATE_PLAYED first, so the first row is the entry treated as active.
            final String sortOrder = String.format("%s DESC",
                PlaylistEntryColumns.DATE_PLAYED.qualifiedName());
            final ContentResolver contentResolver = context.getContentResolver();

            long selectedEntryId;
            List<MediaSessionCompat.QueueItem> queue;
            try {
                Long activeEntryId = null,
                    playlistId = null;
                try (Cursor c = contentResolver.query(
                            ProviderContract.PlaylistEntries.CONTENT_URI,
                            columnNames, null, null, sortOrder,
                            signal
                        )) {
                    // A null cursor ends the load with no result delivered.
                    if (c == null) return null;

                    if (c.moveToFirst()) {
                        activeEntryId = c.getLong(
                            c.getColumnIndexOrThrow(idColumn.columnName()));
                        playlistId = c.getLong(
                            c.getColumnIndexOrThrow(playlistIdColumn.columnName()));
                    }
                }

                // With no entry rows at all a snapshot is still delivered, with a null queue and
                // active id -1.
                if (activeEntryId == null) {
                    selectedEntryId = -1;
                    queue = null;
                } else {
                    final Stream idColumns = Stream.of(new PlaylistEntryColumns[]{idColumn});
                    final String[] idColumnNames = (String[]) idColumns.map(qualifiedName)
                        .toArray(String[]::new);
                    // Lists the active entry's playlist with no selection or sort, so ids keep the
                    // order ProviderBatchOps returns.
                    try (Cursor queueCursor = ProviderBatchOps.queryPlaylistEntries(
                            contentResolver, playlistId, idColumnNames, null, null, null, signal
                        )) {
                        if (queueCursor == null) return null;

                        final int idColumnIndex = queueCursor.getColumnIndexOrThrow(
                            idColumn.columnName());
                        final IntStream rows = IntStream.range(0, queueCursor.getCount());
                        // Reads every row's id into an array in cursor order, row i to ids[i],
                        // through CursorLongReader.
                        final long[] ids = Operators.toLongArray(new IntMapToLong(rows.iterator(),
                            new CursorLongReader(queueCursor, idColumnIndex)));

                        // Caps the window at the list size; with mode 3 and only 2 ids the window
                        // is 2 and both are loaded.
                        final int windowSize = Math.min(mode, ids.length);
                        final Range<Integer> window;

                        if (windowSize <= 0) window = Range.create(0,
                            ids.length - 1);
                        else {
                            // Finds the active entry's index among the ids; orElseThrow below
                            // relies on it being present whenever a window is used.
                            final Optional match = LongStream.of(ids).boxed().findIndexed(new LongIdFilter(activeEntryId));
                            final OptionalInt activeIndex;
                            if (!match.isPresent()) {
                                activeIndex = OptionalInt.empty();
                            } else {
                                activeIndex = OptionalInt.of(((IntPair) match.orElse(null)).getFirst());
                            }
                            // Centers the window on the active index, then shifts it to stay
                            // inside the array: with windowSize 3 and 10 ids, active 5 gives rows
                            // 4 to 6, active 0 gives 0 to 2 (start -1 raised to 0) and active 9
                            // gives 7 to 9 (start 8 lowered to 7).
                            final int minIndex = Math.max(0,
                                Math.min(activeIndex.orElseThrow() - (windowSize - 1) / 2,
                                    ids.length - windowSize)
                            );
                            window = Range.create(minIndex, minIndex + windowSize - 1);
                        }

                        final String positionColumn = PlaylistEntryColumns.MEDIA_POSITION.columnName();
                        final String durationColumn = PlaylistEntryColumns.MEDIA_DURATION.columnName();
                        final IntStream windowRows = IntStream.rangeClosed(window.getLower(), window.getUpper());
                        // Each window row index maps back to its id, MediaExtrasLoader turns the
                        // id into extras and QueueItemMapper into a QueueItem; the chain is made
                        // of lazy iterators, so the loader runs per id only as the loop below
                        // pulls items.
                        final IntMapToLong windowIds = new IntMapToLong(windowRows.iterator(), new LongArrayReader(ids));
                        final MediaExtrasLoader extrasLoader = new MediaExtrasLoader(
                            context, signal, contentResolver,
                            positionColumn, durationColumn
                        );
                        final LongMapToObj extras = new LongMapToObj(windowIds, extrasLoader);
                        final ObjMap items = new ObjMap(extras, QueueItemMapper.INSTANCE);

                        // The collector is driven by hand: supplier, one accumulate per item, then
                        // the finisher if present, giving an unmodifiable list in window order.
                        final Collector collector = Collectors.toUnmodifiableList();
                        final Object container = ((Collector) collector).supplier().get();
                        while (items.hasNext()) {
                            final Object item = items.next();
                            ((Collector) collector).accumulator().accept(container, item);
                        }
                        final Function finisher = ((Collector) collector).finisher();
                        queue = (List<MediaSessionCompat.QueueItem>) (finisher != null
                            ? finisher.apply(container)
                            : container);
                        // Cancellation, here or inside the signal-aware queries, ends in
                        // OperationCanceledException, which the catch below turns into a null
                        // return with nothing delivered.
                        throwIfCanceled();
                    }
                    selectedEntryId = activeEntryId;
                }
            } catch (final OperationCanceledException ignored) {
                return null;
            }

            // Both extra arguments are 0; the active id goes out even when the queue is null.
            deliverResult(
                new QueueSnapshot(queue, selectedEntryId, signal),
                0, 0
            );
            return null;
        }
    }

    public enum QueueEvent {
        ON_POST_UPDATE_QUEUE,
        ON_POST_UPDATE_PLAYLIST_ENTRY
    }

    /**
     * Signal of the latest load; loadQueue cancels it before replacing it, so an older load still
     * running is asked to stop.
     */
    public CancellationSignal cancellationSignal;

    /**
     * Called by both observers on each matching change; each call supersedes the previous load and
     * asks for a window of 3, which is the active entry with one neighbour on each side where the
     * list allows.
     */
    public final QueueLoadTask loadQueue() {
        final Context context = contextRef.get();
        if (context == null) return null;

        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        cancellationSignal = new CancellationSignal();

        QueueLoadTask task = new QueueLoadTask(context, cancellationSignal);
        task.setCallback(handler, 0);
        task.mode = 3;

        return (QueueLoadTask) task.execute();
    }

    /**
     * Null both when the id isn't in the queue and when no queue is stored, since indexOfItem
     * returns -1 for both.
     */
    public final MediaSessionCompat.QueueItem queueItemById(long queueId) {
        final int index = indexOfItem(queueId);
        return (index == -1) ? null : queueItems().get(index);
    }

    /**
     * Derives the state from the view-model snapshot alone, with no provider access, and the state
     * code is always STATE_NONE; updatePosition, skipToItem and the restart-segment action call it
     * to read the current actions or position, so changing the action rules here changes what
     * those methods allow.
     */
    public PlaybackStateCompat buildPlaybackState() {
        final ArrayList<PlaybackStateCompat.CustomAction> customActions = new ArrayList<>();
        final Context context = contextRef.get();
        if (context == null) {
            return new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0, 0, 0)
                .setActiveQueueItemId(-1)
                .build();
        }
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Preference values are seconds, default 5; the back step is made negative so both can be
        // added to a position, so 5 gives +5000 and -5000 ms.
        final long seekForwardDuration =
            Math.abs(TimeUnit.SECONDS.toMillis(AppHelpers.getIntPreference(preferences,
                context.getString(R.string.preference_transport_seek_forward_duration_key), 5))),
            seekBackDuration =
            -Math.abs(TimeUnit.SECONDS.toMillis(AppHelpers.getIntPreference(preferences,
                context.getString(R.string.preference_transport_seek_back_duration_key), 5)));

        final long activeQueueId = activeQueueId();

        int activeQueueIndex = (activeQueueId == -1) ? -1 : indexOfItem(activeQueueId);
        long availableActions, estimatedPosition, positionMs = 0, updateTime;
        float rate;

        final Long pos, duration;

        // No active item in the queue: no actions, and pos and duration stay null.
        if (activeQueueIndex == -1) {
            pos = duration = null;
            availableActions = 0;
        }
        else {
            final List<MediaSessionCompat.QueueItem> queue = queueItems();
            activeQueueId();

            // Base actions for any active item; ACTION_SKIP_TO_QUEUE_ITEM in this set is what lets
            // updatePosition and skipToItem go ahead.
            availableActions = PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
                | PlaybackStateCompat.ACTION_PLAY_FROM_URI
                | PlaybackStateCompat.ACTION_PREPARE
                | PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PREPARE_FROM_URI;

            // Previous and next follow queue order: index 0 gets no previous, the last index no
            // next.
            if (activeQueueIndex > 0) {
                availableActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }

            if (activeQueueIndex < (queue.size() - 1)) {
                availableActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }

            // Stored position and duration come from the active item's description extras; either
            // may be absent and then reads as null.
            Bundle item = queue
                .get(activeQueueIndex)
                .getDescription()
                .getExtras();
            pos = AppHelpers.getBundleLongOr(
                item,
                positionKey,
                null
            );
            duration = AppHelpers.getBundleLongOr(
                item,
                durationKey,
                null
            );

            // -9223372036854775807 marks an unset time
            if (duration != null
                    && duration != -9223372036854775807L
                    && duration > 0) {
                // Seeking needs a positive, set duration; rewind and fast forward also need a
                // position other than Long.MIN_VALUE, which this class elsewhere treats as the end
                // of the item.
                availableActions |= PlaybackStateCompat.ACTION_SEEK_TO;

                if (pos != null && pos != Long.MIN_VALUE) {
                    // With a back step of -5000, pos 3000 gives -2000 and no rewind, while pos
                    // 8000 gives 3000 and rewind is offered; fast forward needs pos + 5000 below
                    // the duration.
                    if ((pos + seekBackDuration) > 0) {
                        availableActions |= PlaybackStateCompat.ACTION_REWIND;
                    }

                    if ((pos + seekForwardDuration) < duration) {
                        availableActions |= PlaybackStateCompat.ACTION_FAST_FORWARD;
                    }
                }
            }
        }

        // The restart-segment and skip-to-queue-item actions are built from the action mask; the
        // skip-to-previous-window action is added only when ACTION_SKIP_TO_PREVIOUS is set, and
        // withoutNulls drops any builder result that is null.
        final Stream actions = Stream.of(new PlaybackStateCompat.CustomAction[]{
            SkipToSegmentCustomAction.buildRestartSegmentAction(
                context, availableActions),
            SkipToQueueItemCustomAction.buildSkipToQueueItemAction(
                context, availableActions),
            ((availableActions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) ?
                SkipToPreviousWindowCustomAction.buildSkipToPreviousWindowAction(
                    context, availableActions) :
                null
        }).withoutNulls();
        // Stream.iterator() returns the stream's single underlying iterator, so repeated calls
        // here advance one sequence until it runs out.
        while (actions.iterator().hasNext()) {
            final PlaybackStateCompat.CustomAction action = (PlaybackStateCompat.CustomAction) actions.iterator().next();
            if (action == null) {
                throw new IllegalArgumentException("You may not add a null CustomAction to PlaybackStateCompat");
            }
            customActions.add(action);
        }

        final long activeItemId = activeQueueId();

        // Position rules: Long.MIN_VALUE maps to the duration when it is known, a positive value
        // is capped at a known duration, and null, zero or negative leave 0; pos 70000 with
        // duration 60000 reports 60000.
        if (activeQueueIndex != -1) {
            if (pos != null) {
                if (pos == Long.MIN_VALUE) {
                    if (duration != null && duration != -9223372036854775807L) {
                        positionMs = duration;
                    }
                }
                else if (pos > 0) {
                    positionMs =
                        (duration != null
                            && duration != -9223372036854775807L
                            && pos > duration) ?
                            duration :
                            pos;
                }
            }

            // With an active item the state reports rate 1 and activePosition as update time;
            // without one, rate and update time are 0.
            updateTime = this.activePosition;
            estimatedPosition = positionMs;
            rate = 1.0F;
        }
        else {
            estimatedPosition = 0L;
            updateTime = 0L;
            rate = 0.0F;
        }

        // Extras repeat the raw duration (the unset marker when null) and the signed seek steps
        // for readers of the state; flags are always empty and the state code is 0.
        final Bundle bundle = new Bundle(6);
        bundle.putSerializable(PlaybackStates.EXTRA_PLAYER_FLAGS, EnumSet.noneOf(PlaybackStates.Flag.class));
        bundle.putInt(PlaybackStates.EXTRA_STATE_CODE, 0);
        bundle.putLong(PlaybackStates.EXTRA_DURATION, (duration != null) ? duration : -9223372036854775807L);
        bundle.putLong(PlaybackStates.EXTRA_SEEK_BACK_DURATION, seekBackDuration);
        bundle.putLong(PlaybackStates.EXTRA_SEEK_FORWARD_DURATION, seekForwardDuration);

        // The buffered position is the same value as the reported position.
        final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_NONE, positionMs, rate, updateTime)
            .setBufferedPosition(estimatedPosition)
            .setActions(availableActions)
            .setActiveQueueItemId(activeItemId)
            .setExtras(bundle);
        for (final PlaybackStateCompat.CustomAction customAction : customActions) {
            stateBuilder.addCustomAction(customAction);
        }
        return stateBuilder.build();
    }

    /**
     * Dispatches on the action string; unknown actions, and actions that need extras but get none,
     * do nothing. The branches end in updatePosition, skipToItem or skipRelative, which check the
     * current actions again before writing.
     */
    public final void onCustomAction(String action, Bundle extras) {
        final Optional defaultValue = Optional.empty();

        // Offset from the extras is added to the chosen segment start; without extras it is zero.
        if (MediaSessionCallback.ACTION_RESTART_SEGMENT.equals(action)) {
            final Duration offset =
                (extras == null) ?
                    Duration.ZERO :
                    Duration.ofMillis(
                        extras.getLong(MediaSessionCallback.EXTRA_POSITION, 0));
            final long activeQueueItemId = activeQueueId();
            final MediaSessionCompat.QueueItem item =
                (activeQueueItemId == -1) ? null : queueItemById(activeQueueItemId);

            if (item != null) {
                final ArrayList segments = item
                    .getDescription()
                    .getExtras()
                    .getParcelableArrayList(MediaSessionCallback.SEGMENTS);
                // This position comes from a freshly built state, so it is the active item's
                // stored position rather than a live playback clock.
                final long currentPosition = buildPlaybackState().getPosition();
                // Latest segment start that passes the position filter
                final Stream segmentStream = Stream.of(segments);
                final ObjMap starts = new ObjMap(segmentStream.iterator(), BundleConverter.INSTANCE);
                final ObjFilter knownStarts = new ObjFilter(starts, Predicate.Util.notNull());
                final ToLongFunction<Long> toLong = Long::longValue;
                final ObjMapToLong startValues = new ObjMapToLong(knownStarts, toLong);
                final MaxIdFilter filter = new MaxIdFilter(currentPosition);
                final LongStream candidates = LongStream.of(new LongFilter(startValues, filter));
                final OptionalLong last = candidates.findLast();
                final Duration value = (Duration) (last.isPresent() ?
                    Optional.ofNullable(Duration.ofMillis(last.getAsLong())) :
                    defaultValue).orElse(null);
                if (value != null) {
                    // Seeks the active item to that start plus the offset; start 120000 with
                    // offset 2000 writes 122000 ms.
                    updatePosition(item.getQueueId(), value.plus(offset));
                }
            }
        }
        else if (MediaSessionCallback.ACTION_SKIP_TO_SEGMENT.equals(action) && extras != null) {
            // Bundle.getLong gives 0 when the segment id is absent.
            final long segmentId = extras.getLong(MediaSessionCallback.EXTRA_SEGMENT_ID);
            final Duration offset =
                Duration.ofMillis(
                    extras.getLong(MediaSessionCallback.EXTRA_POSITION, 0)
                );

            // Takes the first queue item accepted by QueueIdFilter for this segment id, then the
            // first segment bundle accepted by BundleIdFilter; nothing is written if either is
            // missing or the segment has no start offset.
            final Stream queueStream = Stream.ofNullable(queueItems());
            final ObjFilter matchingItems = new ObjFilter(queueStream.iterator(), new QueueIdFilter(segmentId));
            final Optional itemMatch = matchingItems.hasNext() ?
                Optional.of(matchingItems.next()) :
                defaultValue;
            final MediaSessionCompat.QueueItem item = (MediaSessionCompat.QueueItem) itemMatch.orElse(null);

            if (item != null) {
                final Stream segmentStream = Stream.of(item.getDescription().getExtras().getParcelableArrayList(MediaSessionCallback.SEGMENTS));
                final ObjFilter matchingSegments = new ObjFilter(segmentStream.iterator(), new BundleIdFilter(segmentId));
                final Optional segmentMatch = matchingSegments.hasNext() ?
                    Optional.of(matchingSegments.next()) :
                    defaultValue;

                Optional position = defaultValue;
                if (segmentMatch.isPresent()) {
                    final Long start = AppHelpers.getBundleLong((Bundle) segmentMatch.orElse(null), MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
                    position = Optional.ofNullable(start == null ? null : Duration.ofMillis(start));
                }

                final Duration value = (Duration) position.orElse(null);
                if (value != null) {
                    updatePosition(item.getQueueId(), value.plus(offset));
                }
            }
        }
        else if (MediaSessionCallback.ACTION_SKIP_TO_QUEUE_ITEM.equals(action) && extras != null) {
            // Bundle.getLong gives 0 when the id is absent, and then the queue lookups below find
            // no item unless one has id 0.
            final long index = extras.getLong(MediaSessionCallback.EXTRA_QUEUE_ITEM_ID);
            Duration offset;

            // With a position in the extras the item is seeked, which also stamps it as played;
            // without one only skipToItem runs and its stored position stays as it is.
            if (extras.containsKey(MediaSessionCallback.EXTRA_POSITION)) {
                long positionAndOffset = extras.getLong(MediaSessionCallback.EXTRA_POSITION);

                // Unset: resume from the stored position
                if (positionAndOffset == -9223372036854775807L)
                {
                    final MediaSessionCompat.QueueItem item = queueItemById(index);

                    if (item == null) {
                        return;
                    }
                    else {
                        final Bundle bundle = item.getDescription().getExtras();

                        // A missing stored position and a Long.MIN_VALUE one both fall back to
                        // Duration.ZERO.
                        if (!bundle.containsKey(positionKey)) {
                            offset = Duration.ZERO;
                        } else {
                            positionAndOffset = bundle.getLong(positionKey);

                            offset =
                                (positionAndOffset == Long.MIN_VALUE) ?
                                    Duration.ZERO :
                                        Duration.ofMillis(positionAndOffset);
                        }
                    }
                } else {
                    // Any other value is the target position in milliseconds.
                    offset = Duration.ofMillis(positionAndOffset);
                }

                updatePosition(index, offset);
            } else {
                skipToItem(index);
            }
        }
        else if (MediaSessionCallback.COMMAND_SKIP_TO_PREVIOUS_WINDOW.equals(action)) {
            // Moves one item back or forward in queue order; skipRelative returns null past either
            // end.
            skipRelative(-1);
        }
        else if (MediaSessionCallback.COMMAND_SKIP_TO_NEXT_WINDOW.equals(action)) {
            skipRelative(1);
        }
    }

    /**
     * Proceeds only when the current state allows seeking or skipping to a queue item and the id
     * is in the loaded queue, so nothing is written for entries outside the window. The task names
     * entryObserver as originator, so its own notifyChange doesn't trigger entryObserver's reload,
     * and its result goes to the handler with code 1.
     */
    public PositionUpdateTask updatePosition(final long queueId, final Duration position) {
        final Context context = contextRef.get();
        if (context == null) return null;

        final boolean available = (0 != (buildPlaybackState().getActions()
            & (PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM)));
        if (!available || queueItemById(queueId) == null) return null;

        PositionUpdateTask task = new PositionUpdateTask(context, entryObserver, null);
        task.setCallback(handler, 1);
        return (PositionUpdateTask) task.execute(new PositionUpdateTask.PositionRequest(queueId, position));
    }

    /**
     * Relative seek clamped to the range from 0 to the duration, using the item's stored values; a
     * missing stored position counts as 0 and the unset duration marker as no duration.
     */
    public final PositionUpdateTask seekBy(final long queueId, final Duration offset) {
        if (offset.isZero()) return null;

        final MediaSessionCompat.QueueItem item = queueItemById(queueId);

        if (item == null) return null;

        final Bundle bundle = item.getDescription().getExtras();
        long currentPositionMs = AppHelpers.getBundleLongOr(
            bundle,
            positionKey,
            0L
        );
        Long durationMs = AppHelpers.getBundleLongOr(
            bundle,
            durationKey,
            null
        );
        long newPositionMs;

        if (durationMs != null && durationMs == -9223372036854775807L) {
            durationMs = null;
        }

        // Going back from Long.MIN_VALUE starts at the duration, so 5000 back on a 60000 item
        // gives 55000; from 3000, 5000 back is floored at 0.
        if (offset.isNegative()) {
            if (currentPositionMs == Long.MIN_VALUE) {
                if (durationMs == null) {
                    // Neither pos or duration valid
                    return null;
                }

                currentPositionMs = durationMs;
            }

            // Check lower bound
            newPositionMs = Math.max(0, currentPositionMs + offset.toMillis());
        }
        else {
            // Going forward needs both a real position and a duration; 58000 plus 5000 on a 60000
            // item is capped at 60000.
            if (currentPositionMs == Long.MIN_VALUE || durationMs == null) {
                return null;
            }

            // Check upper bound
            newPositionMs = Math.min(durationMs, currentPositionMs + offset.toMillis());
        }

        // Clamping can land on the current value, as when rewinding at 0, and then no task is
        // started.
        if (newPositionMs == currentPositionMs) {
            // Ignorable
            return null;
        }

        return updatePosition(queueId, Duration.ofMillis(newPositionMs));
    }

    /**
     * Replaces the view-model queue that queueItems, indexOfItem and buildPlaybackState read;
     * returns false when the activity is gone.
     */
    public final boolean storeQueueItems(List<MediaSessionCompat.QueueItem> items) {
        final FragmentActivity context = contextRef.get();
        if (context == null) return false;

        new ViewModelProvider(context).get(MediaQueueSnapshot.class).queueItems = items;
        return true;
    }

    /**
     * Writes one provider batch, an optional position update plus a DATE_PLAYED stamp, then
     * delivers which parts took effect.
     */
    public static final class PositionUpdateTask extends
        ContextTask<PositionUpdateTask.PositionRequest, Void, ContentProviderResult[]> {

        public static final class PositionRequest {
            public final long queueId;

            public final Duration position;

            /**
             * A request without a position only stamps DATE_PLAYED; skipToItem uses this form.
             */
            public PositionRequest(long queueId) {
                this.queueId = queueId;
                position = null;
            }

            public PositionRequest(long queueId, final Duration position) {
                this.queueId = queueId;
                this.position = position;
            }
        }

        /**
         * entryId is null when no row changed, and position is null when no position was written.
         */
        public static final class PositionUpdate {
            public final Long entryId;

            public final Duration position;

            public PositionUpdate(Long id, final Duration offset) {
                entryId = id;
                position = offset;
            }
        }

        public PositionUpdateTask(Context context,
                           ContentObserver observer,
                           CancellationSignal signal) {
            // The base class keeps the observer, which notifyChange below names as the change's
            // origin.
            super(context, null, observer);
        }

        @Override
        public ContentProviderResult[] doInBackground(PositionRequest... params) {
            // Only the first request is used.
            final PositionRequest wrapper = params[0];
            final Context context = getContext();
            if (context == null) return null;

            final ArrayList<ContentProviderOperation> operations =
                new ArrayList(2);
            final Uri entryUri = ContentUris.withAppendedId(
                ProviderContract.PlaylistEntries.CONTENT_URI,
                wrapper.queueId
            );
            final Duration position = wrapper.position;

            if (position != null) {
                final long ms = position.toMillis();

                // IS NOT matches only when the stored value differs, a NULL one included, so
                // writing the same position updates 0 rows.
                operations.add(ContentProviderOperation.newUpdate(entryUri)
                    .withValue(PlaylistEntryColumns.MEDIA_POSITION.columnName(), ms)
                    .withSelection(
                        String.format("%s IS NOT ?",
                            PlaylistEntryColumns.MEDIA_POSITION.columnName()
                        ),
                        new String[]{
                            String.valueOf(ms)
                        }
                    ).build());
            }

            // Always added: stamps the entry as just played unless it already holds the latest
            // DATE_PLAYED, so re-selecting the active entry leaves its date alone; QueueLoadTask
            // takes the latest DATE_PLAYED row as active, so this stamp is what moves the active
            // item.
            operations.add(
                ContentProviderOperation.newUpdate(entryUri)
                    .withValue(
                        PlaylistEntryColumns.DATE_PLAYED.columnName(),
                        Instant.now().toEpochMilli()
                    ).withSelection(
                        String.format(
                            "%1$s != (SELECT %1$s FROM %2$s ORDER BY %3$s DESC LIMIT 1)",
                            PlaylistEntryColumns._ID.columnName(),
                            "playlist_entries",
                            PlaylistEntryColumns.DATE_PLAYED.columnName()
                        ),
                        null
                    ).build()
            );

            // Last check before writing; once canceled, nothing is sent.
            if (isCanceled()) return null;

            final ContentResolver contentResolver = context.getContentResolver();
            final ContentProviderResult[] results;
            try {
                // A failing batch returns null with no result delivered and no change notified.
                results = contentResolver.applyBatch("com.dalrato.wfmu.provider", operations);
            } catch (RemoteException | OperationApplicationException ignored) {
                return null;
            }

            // Sums the per-operation counts; the DATE_PLAYED operation is always present, so there
            // is at least one result. A changed position on the already-active entry gives counts
            // 1 and 0, total 1.
            final Iterator counts = Stream.of(results).iterator();
            boolean hasCount = false;
            int total = 0;
            while (counts.hasNext()) {
                final int count = ((ContentProviderResult) counts.next()).count;
                if (!hasCount) {
                    total = count;
                    hasCount = true;
                    continue;
                }
                total += count;
            }
            final int updated = (hasCount ? OptionalInt.of(total) : OptionalInt.empty()).orElseThrow();
            // results[0] is the position update only when a position was requested, and the
            // condition checks that first.
            deliverResult(
                new PositionUpdate(
                    (updated > 0) ? Long.valueOf(wrapper.queueId) : null,
                    (wrapper.position != null && results[0].count > 0) ? wrapper.position : null
                ),
                0, 0
            );

            // Names the task's observer as the change's origin, so that observer (entryObserver
            // here) is skipped while other registered observers still hear the change.
            if (updated > 0) contentResolver.notifyChange(entryUri, observer);

            return results;
        }
    }

    /**
     * Requests only the DATE_PLAYED stamp, which makes the item the most recently played entry,
     * the one QueueLoadTask picks as active; needs ACTION_SKIP_TO_QUEUE_ITEM in the current state
     * and the id in the queue.
     */
    public PositionUpdateTask skipToItem(final long queueItemId) {
        final Context context = contextRef.get();
        if (context == null) return null;

        final long availableActions = buildPlaybackState().getActions();
        if (0 == (availableActions & PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM)
            || queueItemById(queueItemId) == null) return null;

        PositionUpdateTask task = new PositionUpdateTask(context, entryObserver, null);
        task.setCallback(handler, 1);
        return (PositionUpdateTask) task.execute(new PositionUpdateTask.PositionRequest(queueItemId));
    }

    /**
     * Works on queue positions, not ids: with the active item at index 0, -1 gives -1 and returns
     * null, and at the last index +1 reaches the size and returns null.
     */
    public final PositionUpdateTask skipRelative(int relativeIndex) {
        final long activeQueueId = activeQueueId();
        final int activeQueueItemIndex = (activeQueueId == -1) ? -1 : indexOfItem(activeQueueId);

        if (activeQueueItemIndex == -1) {
            return null;
        }

        List<MediaSessionCompat.QueueItem> items = queueItems();
        int requestedIndex = activeQueueItemIndex + relativeIndex;

        return (requestedIndex < 0 || requestedIndex >= items.size()) ?
            null :
            skipToItem(items.get(requestedIndex).getQueueId());
    }

    /**
     * Linear scan returning the first index whose queue id matches, or -1 when there is no match
     * or no queue is stored.
     */
    public final int indexOfItem(long itemId) {
        final List<MediaSessionCompat.QueueItem> queue = queueItems();
        if (queue != null) {
            final int length = queue.size();
            for (int i = 0; i < length; i++) {
                if (queue.get(i).getQueueId() == itemId) return i;
            }
        }

        return -1;
    }

}
