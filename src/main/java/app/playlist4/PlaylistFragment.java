/*
 * Lists playlist entries that a CursorLoader reads from the provider into PlaylistDataSource. It
 * shows one playlist, or all matching entries grouped by playlist. Drags, selection actions and
 * download actions change the provider through background tasks, whose completions return as
 * PlaylistEvent messages on uiHandler. Deleting downloads takes two phases: ids wait in
 * pendingDeleteIds while an undo snackbar shows, and files are removed only if it is dismissed
 * without undo. Host decisions go through callbacks, which is null unless the parent fragment
 * implements PlaylistCallbacks.
 */
package app.playlist4;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.collection.ArraySet;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.segments.ProviderBatchOps;
import app.dialog2.PlaybackController;
import app.feed2.ArchiveEpisodeLoader;
import app.playlist.PlaylistEntryFragment;
import app.ui.headers.StickyHeaderAdapter;
import app.util2.CursorUtils;
import app.util2.ViewConfigFactory;
import app.util2.ViewUtils;

import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import download.DownloadHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.SelectableAdapter;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.LongStream;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

import org.threeten.bp.Instant;

import ui.statustoken.StatusToken;

/**
 * The entries of one playlist, or, without a playlist id, the entries the selection picks from
 * every playlist under a header per playlist. A click opens the entry dialog, a long click
 * selects entries for the host's action mode and an entry is dragged by its handle to another
 * place. The host fragment takes the rest through {@link PlaylistCallbacks}.
 */
public final class PlaylistFragment extends PlaybackController
        implements LoaderManager.LoaderCallbacks<Cursor>, FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemLongClickListener, ActionMode.Callback,
        PlaylistEntryFragment.PlaylistEntryListener, StickyHeaderAdapter.AttachListener {

    /**
     * Alias of the playlist title in the entry query; the entry has a title column of its own.
     */
    public static final String TITLE_COLUMN_ALIAS = "playlist_title";

    /**
     * Entries with a download, running or done.
     */
    public static final String SELECTION_WHERE_CLAUSE = String.format("(%s IS NOT NULL OR %s IS NOT NULL)",
            PlaylistEntryColumns.DOWNLOAD_ID.qualifiedName(), PlaylistEntryColumns.LOCAL_URI.qualifiedName());

    /**
     * What the title of the list tells: the playlist's title, or the bytes its files take.
     */
    public enum StorageUsage {
        /**
         * NONE keeps the playlist title, while BYTES_IN_USE makes getTitle sum the sizes of the
         * listed entries.
         */
        NONE,
        BYTES_IN_USE
    }

    /**
     * The ordinals are the message codes of uiHandler, which PlaylistMessageHandler switches on.
     */
    public enum PlaylistEvent {
        /**
         * INITIALIZE is sent on resume and after each bind, and removed on pause.
         * PLAYER_STATE_POLL carries a PlaybackStateCompat, PLAYER_PLAYING_CHANGE carries a Boolean
         * auto-download flag, and the rest are task completions.
         */
        INITIALIZE,
        PLAYER_STATE_POLL,
        DOWNLOADS_UPDATE,
        DOWNLOADS_ENQUEUED,
        FILESYSTEM_SCAN,
        DOWNLOAD_CANCELLED,
        DOWNLOAD_FILE_COPIED,
        PLAYER_PLAYING_CHANGE
    }

    /**
     * Told when the files of entries are marked deleted, and when an undo brings them back.
     */
    public interface SelectionListener {
        void onDeleted(long... selectionIds);

        void onRestored(long... selectionIds);
    }

    /**
     * Implemented by the parent fragment.
     */
    public interface PlaylistCallbacks {
        StorageUsage getStorageUsage();

        EnumSet<StatusToken> getStatusTokens();

        int getActionMenuRes();

        boolean isSelectionEnabled();

        boolean isDragEnabled();

        boolean shouldRetainSelection();

        Boolean isPrimary(PlaylistFragment playlist);

        void onPageAttached(PlaylistFragment playlist);

        void onPlaylistBound(PlaylistFragment playlist);

        void populateEmptyState(PlaylistFragment playlist, EmptyFrameLayout empty);

        void onPlaylistPlayRequested(PlaylistFragment playlist);

        void onPlayEntry(PlaylistFragment playlist, long id);

        void onEntryUpdated(PlaylistFragment playlist, long entryId, long id);

        void onEntryPositionChanged(PlaylistFragment playlist, long id, long segmentId);

        void onEntriesUpdated(PlaylistEntryItem[] entries);

        void onMoveRequested(PlaylistFragment playlist, long[] entryIds);

        void onShowDetails(PlaylistFragment playlist, long episode);

        void onAddBookmarks(PlaylistFragment playlist, ContentValues... entries);

        void onRemoveBookmarks(PlaylistFragment playlist, ArchiveEpisodeLoader.ArchiveShowKey... entryIds);

        boolean onFilterExpand(PlaylistFragment playlist, MenuItem item);

        boolean onFilterCollapse(PlaylistFragment playlist, MenuItem item);

        boolean onCreateActionMode(PlaylistFragment playlist, ActionMode mode, Menu menu, long[] selectedIds);

        void onPrepareActionMode(PlaylistFragment playlist, ActionMode mode, Menu menu, long[] selectedIds);

        boolean onActionItemClicked(PlaylistFragment playlist, ActionMode mode, MenuItem item, long[] selectedIds);

        void onDestroyActionMode(PlaylistFragment playlist, ActionMode mode);
    }

    /**
     * Drags of an entry's handle: the list moves one place at a time while the entry is dragged,
     * and the provider is given the new place once it is dropped.
     */
    public static final class ItemAdapter implements FlexibleAdapter.OnItemMoveListener {
        public final PlaylistFragment fragment;

        /**
         * Adapter position where the dragged entry was picked up; -1 while nothing is dragged.
         */
        public int fromPosition = -1;

        /**
         * The latest target that onItemMove reported during the drag. It equals fromPosition until
         * the entry moves.
         */
        public int toPosition = -1;

        public ItemAdapter(PlaylistFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean shouldMoveItem(int fromPosition, int toPosition) {
            // Entries move only among entries, never over the notice or a header.
            return new ItemViewHolderMapper(this).apply(toPosition) instanceof PlaylistEntryItem;
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            this.toPosition = toPosition;
        }

        @Override
        public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // The drag start records where the entry was picked up, and the return to idle sends
            // one move for the whole drag. Example: picked up at 3 and dropped at 5 gives
            // moveEntry(3, 5); dropped where it started gives no move.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                fromPosition = viewHolder.getBindingAdapterPosition();
                toPosition = fromPosition;
            } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE
                    && fromPosition != -1) {
                if (toPosition != fromPosition) {
                    fragment.moveEntry(fromPosition, toPosition);
                }
                // After the reset, an idle state that follows no drag finds -1 and sends nothing.
                fromPosition = -1;
                toPosition = -1;
            }
        }
    }

    /**
     * The snackbar of a download deletion: the files are gone from the list while it shows, and
     * deleted when it is dismissed without undo.
     */
    public static final class TrueFlagHolder extends BaseTransientBottomBar.BaseCallback<Snackbar> {
        public final PlaylistFragment fragment;
        public final long[] entryIds;

        public TrueFlagHolder(PlaylistFragment fragment, long[] entryIds) {
            this.fragment = fragment;
            this.entryIds = entryIds;
        }

        @Override
        public void onShown(Snackbar snackbar) {
            final PlaylistFragment fragment = this.fragment;
            // The ids are added before the rows are notified, so rebinding rows can read the
            // pending set.
            fragment.pendingDeleteIds.addAll(LongStream.of(entryIds).boxed().toList());
            // positionsOf drops entries no longer listed, and the filter then narrows which rows
            // are redrawn.
            final Set<Integer> positions = Stream.of(fragment.positionsOf(entryIds))
                    .filter(new ItemFlagTrueFilter(this))
                    .collect(Collectors.<Integer>toSet());
            fragment.adapter.notifyRangesChanged(positions, PlaylistDataSource.ChangeKind.CHANGE_STATUS_TOKENS);
            for (SelectionListener listener : fragment.selectionListeners) {
                listener.onDeleted(entryIds);
            }
        }

        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            final PlaylistFragment fragment = this.fragment;
            final Context context = fragment.getContext();
            // An undo already restored the entries.
            if (event == DISMISS_EVENT_ACTION || context == null) {
                return;
            }
            // This is also reached without a snackbar, from deleteDownloads. The task's completion
            // arrives as FILESYSTEM_SCAN on uiHandler.
            final PlaylistFileCleanupTask task = new PlaylistFileCleanupTask(context, null,
                    fragment.cancellationSignal);
            task.setCallback(fragment.uiHandler, PlaylistEvent.FILESYSTEM_SCAN.ordinal());
            task.execute(LongStream.of(entryIds).boxed().toArray(Long[]::new));
        }
    }

    /**
     * The undo of a download deletion.
     */
    public static final class FalseFlagHolder implements View.OnClickListener {
        public final PlaylistFragment fragment;
        public final long[] entryIds;

        public FalseFlagHolder(PlaylistFragment fragment, long[] entryIds) {
            this.fragment = fragment;
            this.entryIds = entryIds;
        }

        @Override
        public void onClick(View view) {
            final PlaylistFragment fragment = this.fragment;
            // Undo reverses onShown: the ids leave the pending set, the same rows are redrawn and
            // listeners hear onRestored. The action click then dismisses the snackbar with
            // DISMISS_EVENT_ACTION, which onDismissed ignores.
            fragment.pendingDeleteIds.removeAll(LongStream.of(entryIds).boxed().toList());
            final Set<Integer> positions = Stream.of(fragment.positionsOf(entryIds))
                    .filter(new ItemFlagFalseFilter(this))
                    .collect(Collectors.<Integer>toSet());
            fragment.adapter.notifyRangesChanged(positions, PlaylistDataSource.ChangeKind.CHANGE_STATUS_TOKENS);
            for (SelectionListener listener : fragment.selectionListeners) {
                listener.onRestored(entryIds);
            }
        }
    }

    /**
     * Created in onCreate and nulled in onDestroy, so it outlives the view.
     */
    public PlaylistDataSource adapter;

    /**
     * Set in onAttach from the parent fragment only, and null otherwise or after onDetach.
     */
    public PlaylistCallbacks callbacks;

    public RecyclerView recyclerView;

    public EmptyFrameLayout emptyView;

    /**
     * The filter item of the host's menu while it is expanded for this list.
     */
    public MenuItem searchItem;

    /**
     * Non-null from the first long click until onDestroyActionMode. While it is set, a click
     * toggles selection instead of opening the entry dialog.
     */
    public ActionMode actionMode;

    /**
     * The title of the playlist from the last load.
     */
    public CharSequence playlistTitle;

    /**
     * Entries whose files are deleted once the snackbar that offers an undo is gone.
     */
    public final ArraySet<Long> pendingDeleteIds = new ArraySet<>(0);

    /**
     * The copy-on-write list lets onShown and the undo iterate while a listener adds or removes
     * itself.
     */
    public final CopyOnWriteArrayList<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();

    public final ItemAdapter itemAdapter = new ItemAdapter(this);

    /**
     * Stops the tasks this list starts once it is destroyed.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * Bound to the looper of the thread that constructs the fragment, with PlaylistMessageHandler
     * given this fragment.
     */
    public final Handler uiHandler = new Handler(new PlaylistMessageHandler(this));

    /**
     * The title of an untitled playlist. Only the ad-hoc playlist, id 0, is stored without one.
     */
    public static CharSequence adHocPlaylistTitle(Resources resources, long playlistId) {
        // Example: id 0 gives the ad-hoc title, and id 7 gives the untitled format filled with 7.
        return playlistId == 0L ? resources.getText(R.string.title_playlist_ad_hoc)
                : resources.getString(R.string.title_format_playlist_untitled, playlistId);
    }

    /**
     * @param playlistId   the playlist listed, or null for the entries of every playlist
     * @param spanCountRes integer resource of the grid's span count, or 0 for a single column
     * @param notice       text shown above the entries, or null
     * @param selection    clauses every listed entry matches, joined with AND
     */
    public static PlaylistFragment newInstance(Long playlistId, int spanCountRes, CharSequence notice,
                                               String[] selection, String[] selectionArgs) {
        // The playlist id is stored only when given, because getPlaylistId tells a missing key
        // apart from any stored number.
        final Bundle args = new Bundle(5);
        if (playlistId != null) {
            args.putLong("PLAYLIST_ID", playlistId);
        }
        args.putInt("SPAN_COUNT", spanCountRes);
        args.putCharSequence("NOTICE", notice);
        args.putStringArray("SELECTION", selection);
        args.putStringArray("SELECTION_ARGS", selectionArgs);
        final PlaylistFragment fragment = new PlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public Long getPlaylistId() {
        final Bundle args = getArguments();
        // getLong alone would turn a missing id into 0, the ad-hoc playlist, so the key is checked
        // first.
        return args != null && args.containsKey("PLAYLIST_ID") ? args.getLong("PLAYLIST_ID") : null;
    }

    /**
     * The playlist's title, or the size of the listed files when the host asks for it.
     */
    public CharSequence getTitle() {
        if (callbacks != null && callbacks.getStorageUsage() == StorageUsage.BYTES_IN_USE) {
            if (adapter == null || getContext() == null) {
                return null;
            }
            // Only entry rows count toward the byte total; headers and the notice add nothing.
            final long bytes = Stream.of(adapter.getCurrentItems()).select(PlaylistEntryItem.class)
                    .mapToLong(ProgressSizeFunction.INSTANCE).sum();
            return getString(R.string.subtitle_fragment_playlist, Formatter.formatFileSize(requireContext(), bytes));
        }
        return playlistTitle;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final Fragment parent = getParentFragment();
        // No activity host is looked for. Without a PlaylistCallbacks parent, every hook guarded
        // by a null check is skipped.
        callbacks = parent instanceof PlaylistCallbacks ? (PlaylistCallbacks) parent : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = requireContext();
        // Requires the arguments that newInstance sets.
        adapter = new PlaylistDataSource(this, context, getArguments().getCharSequence("NOTICE"));
        adapter.addListener(itemAdapter);
        // Entries of several playlists are grouped under their playlist's header.
        adapter.showHeaders = getPlaylistId() == null;
        if (callbacks != null) {
            // Status tokens the host does not ask for are dropped from the adapter. callbacks is
            // already set here because onAttach runs before onCreate.
            adapter.enabledStates.retainAll(callbacks.getStatusTokens());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = ViewCompat.requireViewById(view, R.id.recycler);
        emptyView = ViewCompat.requireViewById(view, R.id.empty_data);

        final int spanCountRes = getArguments().getInt("SPAN_COUNT");
        // A resource id of 0 means one column; otherwise the resource holds the count. Only more
        // than one column needs the grid and its span lookup.
        final int spanCount = spanCountRes == 0 ? 1 : getResources().getInteger(spanCountRes);
        if (spanCount > 1) {
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), spanCount);
            gridLayoutManager.setSpanSizeLookup(new ViewConfigFactory.GridSpanSizeLookup<>(gridLayoutManager, adapter, true));
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        }
        recyclerView.setAdapter(adapter);

        // Only a single playlist has an order of its own to change.
        adapter.setHandleDragEnabled(getPlaylistId() != null);
        // Long-press drag also needs the host's consent, whereas handle drag works for any single
        // playlist.
        adapter.setLongPressDragEnabled(getPlaylistId() != null && callbacks != null
                && callbacks.isDragEnabled());

        if (callbacks != null) {
            callbacks.populateEmptyState(this, emptyView);
        }

        // Loader id 0 is this fragment's only loader, and initLoader reuses an existing load when
        // the view is created again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Messages posted for the old view are dropped before its views are released.
        uiHandler.removeCallbacksAndMessages(null);
        if (actionMode != null) {
            // Finishing the action mode runs onDestroyActionMode, which clears the selection and
            // tells the host.
            actionMode.finish();
        }
        recyclerView.setAdapter(null);
        recyclerView = null;
        emptyView.setOnInteractionListener(null);
        emptyView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Late loader results see the cancelled signal, so onLoadFinished returns before it
        // reaches the adapter nulled below.
        cancellationSignal.cancel();
        // The drag listener is removed before the adapter is dropped.
        adapter.removeListener(itemAdapter);
        adapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Download progress is polled only while the list shows.
        uiHandler.obtainMessage(PlaylistEvent.INITIALIZE.ordinal()).sendToTarget();
        // The playing mark is set from the current state at once, rather than waiting for the next
        // state update.
        updatePlaybackPosition(getPlaybackState());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a pending INITIALIZE is dropped; task completions and other messages still run
        // while paused.
        uiHandler.removeMessages(PlaylistEvent.INITIALIZE.ordinal());
    }

    /**
     * Polling of download progress goes on only while the list shows.
     */
    public boolean hasPendingProgress() {
        return isResumed();
    }

    public boolean shouldRetainState() {
        // State is retained only when the adapter holds main items, not just headers or the
        // notice.
        return adapter != null && adapter.getMainItemCount() > 0;
    }

    public boolean handleIntent(Intent intent) {
        return false;
    }

    public View getAnchorView() {
        return getView();
    }

    /**
     * Plays the playlist from its first entry; a list of several playlists plays its first entry.
     */
    public void playFirstEntry() {
        if (callbacks == null || adapter == null) {
            return;
        }
        // A single playlist is handed to the host to play whole. A mixed list has no playlist to
        // hand over, so it plays its first entry row.
        if (getPlaylistId() != null) {
            callbacks.onPlaylistPlayRequested(this);
            return;
        }
        final PlaylistEntryItem first = Stream.of(adapter.getCurrentItems())
                .select(PlaylistEntryItem.class).findFirst().orElse(null);
        if (first != null) {
            callbacks.onPlayEntry(this, first.getId());
        }
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        super.onPlaybackStateUpdated(state);
        // The state is handled on uiHandler after this call returns, not inline.
        uiHandler.obtainMessage(PlaylistEvent.PLAYER_STATE_POLL.ordinal(), state).sendToTarget();
    }

    /**
     * Marks the entry of the current queue item, while playback is active, as playing.
     */
    public void updatePlaybackPosition(PlaybackStateCompat state) {
        if (adapter == null) {
            return;
        }
        final MediaSessionCompat.QueueItem item = getCurrentQueueItem();
        final Uri mediaUri = item == null ? null : item.getDescription().getMediaUri();
        // The last path segment of the media uri is the entry id. Without an item or a uri the id
        // is -1.
        final long entryId = mediaUri == null ? -1L : ContentUris.parseId(mediaUri);
        final boolean playing = state != null
                && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
        // lastItemId keeps the entry while paused. The current mark is set only while playing or
        // buffering, and any other state sets -1.
        adapter.lastItemId = entryId;
        adapter.setCurrentItem(playing ? entryId : -1L);
    }

    //
    // LoaderCallbacks
    //

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection holds the entry columns qualified by table, then the playlist title under
        // TITLE_COLUMN_ALIAS and the auto-download flag. onLoadFinished reads both extra columns
        // from the first row.
        final String[] projection = Stream.concat(
                Stream.of(PlaylistEntryItem.PROJECTION_COLUMNS).map(PlaylistEntryColumns::qualifiedName),
                Stream.of(new String[]{String.format("%s AS %s",
                        PlaylistColumns.TITLE.qualifiedName(), TITLE_COLUMN_ALIAS),
                        PlaylistColumns.AUTO_DOWNLOAD.qualifiedName()}))
                .toArray(String[]::new);
        final Long playlistId = getPlaylistId();
        final String[] selection = getArguments().getStringArray("SELECTION");
        final String[] selectionArgs = getArguments().getStringArray("SELECTION_ARGS");
        // The id is written into the clause rather than bound, so selectionArgs match only the
        // placeholders of the given selection. Locale.ROOT keeps the digits ASCII.
        final String playlistClause = playlistId == null ? null
                : String.format(Locale.ROOT, "%s = %d", PlaylistEntryColumns.PLAYLIST_ID.qualifiedName(), playlistId);
        // The playlist clause, null when every playlist is listed, goes ahead of the caller's
        // clauses in one AND join.
        final String where = CursorUtils.joinWithOperator("AND", Stream.concat(
                Stream.of(new String[]{playlistClause}),
                Stream.of(selection == null ? new String[0] : selection))
                .toArray(String[]::new));
        // Entries of one playlist stay together, so each playlist gets one header.
        final String sortOrder = String.format("%s ASC, %s ASC, %s ASC",
                PlaylistEntryColumns.PLAYLIST_ID.qualifiedName(),
                PlaylistEntryColumns.SORT_ORDER.qualifiedName(),
                PlaylistEntryColumns._ID.qualifiedName());
        return new CursorLoader(requireContext(), ProviderContract.PlaylistEntries.CONTENT_URI,
                projection, where, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results arriving after onDestroy are dropped, because the adapter is null by then.
        if (cancellationSignal.isCanceled()) {
            return;
        }
        final Long playlistId = getPlaylistId();
        if (playlistId != null) {
            CharSequence title = null;
            boolean autoDownload = false;
            // Every row of a single playlist carries the same playlist title and flag, so the
            // first row is enough.
            if (data != null && data.moveToFirst()) {
                title = data.getString(data.getColumnIndexOrThrow(TITLE_COLUMN_ALIAS));
                autoDownload = data.getInt(data.getColumnIndexOrThrow(
                        PlaylistColumns.AUTO_DOWNLOAD.columnName())) != 0;
            } else {
                // With no entry row to carry it, the title comes from the playlist's own row.
                try (Cursor row = requireContext().getContentResolver().query(ContentUris.withAppendedId(
                        ProviderContract.Playlists.CONTENT_URI, playlistId),
                        new String[]{PlaylistColumns.TITLE.columnName()}, null, null, null)) {
                    // This query runs on the calling thread. The try block closes the cursor, and
                    // a missing playlist row leaves the title null.
                    title = row != null && row.moveToFirst() ? row.getString(0) : null;
                }
            }
            // A null title falls back to the ad-hoc or untitled name.
            playlistTitle = title != null ? title : adHocPlaylistTitle(getResources(), playlistId);
            // The notice tells that the playlist's new entries are downloaded.
            uiHandler.obtainMessage(PlaylistEvent.PLAYER_PLAYING_CHANGE.ordinal(), autoDownload).sendToTarget();
        }
        // Once the adapter has taken the items, onAttached updates the empty view, the poll and
        // the host.
        adapter.buildItemsFromCursor(data, true);
        // Without a host, the selection survives a reload, just as it does when the host asks to
        // retain it.
        if (callbacks != null && !callbacks.shouldRetainSelection()) {
            adapter.clearSelection();
        }
    }

    /**
     * The adapter has taken the loaded entries (it takes them in the background): the empty view,
     * the download status poll and the host see them now.
     */
    @Override
    public void onAttached(FlexibleAdapter adapter) {
        if (emptyView == null) {
            return;
        }
        emptyView.setVisibility(this.adapter.getMainItemCount() == 0 ? View.VISIBLE : View.GONE);
        // Removing before sending leaves a single INITIALIZE pending, even when onResume already
        // sent one.
        uiHandler.removeMessages(PlaylistEvent.INITIALIZE.ordinal());
        uiHandler.obtainMessage(PlaylistEvent.INITIALIZE.ordinal()).sendToTarget();
        if (callbacks != null) {
            // The host hears, in order, that the page is attached, that the playlist is bound, and
            // what the current selection is.
            callbacks.onPageAttached(this);
            callbacks.onPlaylistBound(this);
            callbacks.onEntriesUpdated(getSelectedEntries());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // The old cursor is about to be closed, so the adapter is rebuilt from no cursor.
            adapter.buildItemsFromCursor(null, false);
        }
    }

    //
    // Adapter listeners
    //

    @Override
    public boolean onItemClick(View view, int position) {
        if (actionMode != null) {
            // In action mode a click only toggles selection and reports the click as handled.
            toggleSelection(position);
            return true;
        }
        final PlaylistEntryItem entry = new ItemAtFunction(this).apply(position);
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // A dialog already shown under the same tag is removed in the same transaction that shows
        // the new one, so only one entry dialog exists.
        final Fragment previous = new FragmentLookup(this).apply("DIALOG");
        if (previous != null) {
            ft.remove(previous);
        }
        final Bundle args = new Bundle(1);
        args.putLong("ID", entry.getId());
        final PlaylistEntryFragment dialog = new PlaylistEntryFragment();
        dialog.setArguments(args);
        // The dialog reveals from the centre of the clicked row in the window.
        dialog.setRevealLocation(ViewUtils.getCenterInWindow(view));
        dialog.show(ft, "DIALOG");
        return false;
    }

    @Override
    public void onItemLongClick(int position) {
        // Long clicks do nothing unless the host enables selection. The action mode callbacks that
        // follow use callbacks without a check, and this check is what guarantees a host exists.
        if (callbacks == null || !callbacks.isSelectionEnabled()) {
            return;
        }
        if (actionMode == null) {
            // The first long click starts the mode, and later long clicks only toggle.
            actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(this);
        }
        toggleSelection(position);
    }

    public void toggleSelection(int position) {
        adapter.toggleSelection(position);
        adapter.notifyItemChanged(position);
        if (actionMode != null) {
            // Deselecting the last entry ends the mode, which runs onDestroyActionMode. Otherwise
            // the menu is prepared again for the new selection.
            if (adapter.getSelectedItemCount() == 0) {
                actionMode.finish();
            } else {
                actionMode.invalidate();
            }
        }
        if (callbacks != null) {
            callbacks.onEntriesUpdated(getSelectedEntries());
        }
    }

    public PlaylistEntryItem[] getSelectedEntries() {
        // Selected positions that hold headers or the notice are dropped by select.
        return Stream.of(adapter.getSelectedPositions())
                .map(new PositionToItemMapper(this))
                .select(PlaylistEntryItem.class)
                .toArray(ItemArrayAllocator.INSTANCE);
    }

    public long[] getSelectedIds() {
        return Stream.of(getSelectedEntries()).mapToLong(ItemIdExtractor.INSTANCE).toArray();
    }

    /**
     * Ids of the selected entries that the filter passes.
     */
    public long[] getSelectedIds(Predicate<PlaylistEntryItem> filter) {
        return Stream.of(getSelectedEntries()).filter(filter).mapToLong(ItemIdExtractor.INSTANCE).toArray();
    }

    /**
     * Adapter positions of the entries, leaving out those not listed.
     */
    public Integer[] positionsOf(long[] entryIds) {
        return LongStream.of(entryIds).mapToInt(new CursorIndexMapper(this))
                .filter(IsValidIndex.INSTANCE).boxed().toArray(Integer[]::new);
    }

    /**
     * Gives a dropped entry its new place in the playlist, counted among entries only.
     */
    public void moveEntry(int fromPosition, int toPosition) {
        // The list already shows the entry at its drop position, so the item there is the dragged
        // one.
        final PlaylistEntryItem entry = new ItemAtFunction(this).apply(toPosition);
        // Positions count the notice and headers, but playlist indices count entry rows only.
        // Example: notice at 0, entry dragged from 1 to 3: oldIndex counts no entry before 1, and
        // index counts the entries at 1 and 2, so the entry moves from 0 to 2.
        final int index = (int) IntStream.range(0, toPosition)
                .filter(position -> adapter.getItem(position) instanceof PlaylistEntryItem).count();
        final int oldIndex = (int) IntStream.range(0, fromPosition)
                .filter(position -> adapter.getItem(position) instanceof PlaylistEntryItem).count();
        new MovePlaylistEntriesTask(requireContext(), null)
                .execute(new MovePlaylistEntriesTask.MoveEntry(entry.getId(), index, oldIndex));
    }

    //
    // ActionMode.Callback
    //

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The host supplies the menu resource. The adapter switches to multi-select before the
        // host sees the selected ids.
        mode.getMenuInflater().inflate(callbacks.getActionMenuRes(), menu);
        adapter.setMode(SelectableAdapter.Mode.MULTI);
        return callbacks.onCreateActionMode(this, mode, menu, getSelectedIds());
    }

    /**
     * The download and bookmark items show while a selected entry can take them.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        final PlaylistEntryItem[] entries = getSelectedEntries();
        // This holds one Boolean per entry that the predicate passes. Add shows if any is false
        // and remove shows if any is true, so a mixed selection shows both.
        final List<Boolean> bookmarked = Stream.of(entries).filter(PlaylistItemPredicate.INSTANCE)
                .map(new ItemBooleanMapper(this)).toList();
        setItemVisible(menu, R.id.enqueue_download, Stream.of(entries).anyMatch(ResumableItemFilter.INSTANCE));
        setItemVisible(menu, R.id.cancel_download, Stream.of(entries).anyMatch(HasAlbumFilter.INSTANCE));
        setItemVisible(menu, R.id.delete_download, Stream.of(entries).filterNot(FlaggedItemFilter.INSTANCE)
                .anyMatch(NonNullTitleFilter.INSTANCE));
        setItemVisible(menu, R.id.add_episode_bookmark_to_playlist, bookmarked.contains(Boolean.FALSE));
        setItemVisible(menu, R.id.remove_episode_from_bookmarks, bookmarked.contains(Boolean.TRUE));
        // The host prepares its own items after these visibilities are set, so its choices win.
        callbacks.onPrepareActionMode(this, mode, menu, getSelectedIds());
        return true;
    }

    private static void setItemVisible(Menu menu, int id, boolean visible) {
        // A menu without the item is left as it is.
        final MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        final long[] ids = getSelectedIds();
        // The host gets the first chance at every item, and the built-in switch runs only when the
        // host declines.
        if (callbacks.onActionItemClicked(this, mode, item, ids)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.enqueue_download:
                // Each download action narrows the selection again with its own filter, so entries
                // it cannot apply to are left out.
                enqueueDownloads(getSelectedIds(ResumableItemFilter.INSTANCE));
                break;
            case R.id.cancel_download:
                cancelDownloads(getSelectedIds(DownloadedEntryPredicate.INSTANCE));
                break;
            case R.id.delete_download:
                deleteDownloads(getSelectedIds(HasPathFilter.INSTANCE));
                break;
            case R.id.delete_playlist_entry:
                deleteEntries(ids);
                break;
            case R.id.move_playlist_entry_playlist:
                callbacks.onMoveRequested(this, ids);
                break;
            case R.id.add_episode_bookmark_to_playlist: {
                final Instant now = Instant.now();
                callbacks.onAddBookmarks(this, Stream.of(getSelectedEntries())
                        .map(new MediaUriMapper(this, now))
                        .withoutNulls()
                        .toArray(ContentValues[]::new));
                break;
            }
            case R.id.remove_episode_from_bookmarks:
                callbacks.onRemoveBookmarks(this, Stream.of(getSelectedEntries())
                        .map(new EntryRangeFunction(this))
                        .withoutNulls()
                        .toArray(ArchiveEpisodeLoader.ArchiveShowKey[]::new));
                break;
            default:
                return false;
        }
        // Every handled built-in action ends the mode, while an unknown item returns false and
        // keeps the mode open.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        if (adapter != null) {
            adapter.setMode(SelectableAdapter.Mode.IDLE);
            adapter.clearSelection();
            // A full rebind removes the selection marks from every row.
            adapter.notifyDataSetChanged();
        }
        if (callbacks != null) {
            callbacks.onDestroyActionMode(this, mode);
            // The host is told the selection is now empty.
            callbacks.onEntriesUpdated(new PlaylistEntryItem[0]);
        }
    }

    //
    // Tasks
    //

    public void enqueueDownloads(long... entryIds) {
        final DownloadHelper.EnqueueDownloadsTask task =
                new DownloadHelper.EnqueueDownloadsTask(requireContext(), cancellationSignal);
        // Completion arrives as DOWNLOADS_ENQUEUED on uiHandler.
        task.setCallback(uiHandler, PlaylistEvent.DOWNLOADS_ENQUEUED.ordinal());
        task.enqueueWithPermission(requireActivity(), LongStream.of(entryIds).boxed().toArray(Long[]::new));
    }

    public void cancelDownloads(long... entryIds) {
        final DownloadHelper.RemoveDownloadsTask task =
                new DownloadHelper.RemoveDownloadsTask(requireContext(), cancellationSignal);
        // Completion arrives as DOWNLOAD_CANCELLED on uiHandler.
        task.setCallback(uiHandler, PlaylistEvent.DOWNLOAD_CANCELLED.ordinal());
        task.execute(LongStream.of(entryIds).boxed().toArray(Long[]::new));
    }

    /**
     * The files go once the snackbar that offers an undo is dismissed; without an anchor they go
     * at once.
     */
    public void deleteDownloads(long... entryIds) {
        final View anchor = getAnchorView();
        final TrueFlagHolder deletion = new TrueFlagHolder(this, entryIds);
        if (anchor == null) {
            // With no view to anchor a snackbar, the dismissal runs at once with a non-action
            // event, so cleanup starts. onShown never runs in this case, so the ids never enter
            // pendingDeleteIds.
            deletion.onDismissed(null, BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_MANUAL);
            return;
        }
        final Snackbar snackbar = Snackbar.make(anchor, getResources().getQuantityString(
                R.plurals.snackbar_download_deleted, entryIds.length, entryIds.length), Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.action_undo, new FalseFlagHolder(this, entryIds));
        // The deletion callback handles both shown and dismissed, while the undo listener only
        // restores state.
        snackbar.addCallback(deletion);
        snackbar.show();
    }

    public void deleteEntries(long... entryIds) {
        new ProviderBatchOps.CountTask(requireContext(), cancellationSignal, null)
                .execute(LongStream.of(entryIds).boxed().toArray(LongArrayFactoryCopy.INSTANCE));
    }

    //
    // PlaylistEntryFragment.PlaylistEntryListener
    //

    @Override
    public boolean addListener(SelectionListener listener) {
        // addIfAbsent keeps a listener from being registered, and told, twice.
        return selectionListeners.addIfAbsent(listener);
    }

    @Override
    public boolean removeListener(SelectionListener listener) {
        return selectionListeners.remove(listener);
    }

    @Override
    public void onDeleteEntry(PlaylistEntryFragment f) {
        deleteEntries(f.getEntryId());
        f.dismiss();
    }

    /**
     * Shares the downloaded file with the entry's texts.
     */
    @Override
    public void onCopyDownloadLink(PlaylistEntryFragment f) {
        final int position = new ItemPositionMapper(this).applyAsInt(f.getEntryId());
        // An id that is not listed, or a position without an item, ends here with nothing shared.
        if (!IsValidPosition.INSTANCE.test(position) || !new HasItemAtFilter(this).test(position)) {
            return;
        }
        final PlaylistEntryItem entry = (PlaylistEntryItem) new ItemAtIndexFunction(this).apply(position);
        final File file;
        try {
            // Only a file uri gives a File; another scheme or a malformed uri throws, and nothing
            // is shared.
            file = new File(new URI(entry.getLocalUri().toString()));
        } catch (URISyntaxException | IllegalArgumentException e) {
            return;
        }
        final Uri contentUri = new FileUriMapper(this).apply(file);
        // Without a content uri the file cannot be handed to another app, so no chooser starts.
        if (contentUri == null) {
            return;
        }
        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("audio/*");
        send.putExtra(Intent.EXTRA_STREAM, contentUri);
        send.putExtra(Intent.EXTRA_TEXT, DownloadInfoJoiner.INSTANCE.apply(entry));
        // The read grant lets the chosen app open the content uri.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, null));
    }

    @Override
    public void onEnqueueDownload(PlaylistEntryFragment f) {
        enqueueDownloads(f.getEntryId());
    }

    @Override
    public void onCancelDownload(PlaylistEntryFragment f) {
        cancelDownloads(f.getEntryId());
    }

    @Override
    public void onDeleteDownload(PlaylistEntryFragment f) {
        deleteDownloads(f.getEntryId());
    }

    @Override
    public void onShowDetails(PlaylistEntryFragment f) {
        if (callbacks != null) {
            callbacks.onShowDetails(this, f.getEntryId());
        }
    }

    @Override
    public void onPlayEntry(PlaylistEntryFragment f) {
        if (callbacks != null) {
            callbacks.onPlayEntry(this, f.getEntryId());
        }
    }

    /**
     * Plays from the segment.
     */
    @Override
    public void onPlayRequested(PlaylistEntryFragment f, long itemId) {
        if (callbacks != null) {
            // itemId is the segment the dialog picked, passed to the host together with the entry
            // id.
            callbacks.onEntryUpdated(this, f.getEntryId(), itemId);
        }
    }

    /**
     * Moves the entry's position to the segment.
     */
    @Override
    public void onSeek(PlaylistEntryFragment f, long segmentId) {
        if (callbacks != null) {
            callbacks.onEntryPositionChanged(this, f.getEntryId(), segmentId);
        }
    }

    @Override
    public void onAddBookmark(PlaylistEntryFragment f) {
        final int position = new PlaylistTimeMapper(this).applyAsInt(f.getEntryId());
        // Nothing is added without a host or when the filter rejects the position.
        if (callbacks != null && ValidPositionFilter.INSTANCE.test(position)) {
            final ContentValues values = (ContentValues) new MediaUriMapper(this, Instant.now())
                    .apply(new ItemAtFunction(this).apply(position));
            if (values != null) {
                callbacks.onAddBookmarks(this, values);
            }
        }
    }

    @Override
    public void onRemoveBookmark(PlaylistEntryFragment f) {
        // Removal needs both the archive id and the episode id.
        if (callbacks != null && ProviderBatchOps.hasBothIds(f.getArchiveId(), f.getEpisodeId())) {
            callbacks.onRemoveBookmarks(this, new ArchiveEpisodeLoader.ArchiveShowKey(
                    f.getArchiveId(), f.getEpisodeId()));
        }
    }

    @Override
    public void onMoveToPlaylist(PlaylistEntryFragment f) {
        if (callbacks != null) {
            callbacks.onMoveRequested(this, new long[]{f.getEntryId()});
        }
    }

    /**
     * The entries whose files are about to be deleted.
     */
    @Override
    public Set<Long> getFavoriteSegmentIds() {
        // The live set is returned, not a copy, so callers see later additions and undos.
        return pendingDeleteIds;
    }
}
