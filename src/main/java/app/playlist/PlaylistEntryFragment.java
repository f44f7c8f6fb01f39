/*
 * Shows one playlist entry as an app-bar dialog. It fills header views, hosts a child segments
 * list and builds a toolbar menu that depends on the entry's archive and episode ids, its download
 * fields and its bookmark state. Entry details, segment lookups, favorite changes and Last.fm
 * loves run as background tasks. All tasks share one CancellationSignal and post their results to
 * `handler`, using PlaylistEntryAction ordinals as message codes. Most menu and segment actions
 * are forwarded to a PlaylistEntryListener taken from the parent fragment or the activity. A
 * content observer and a selection listener re-query the entry or refresh the menu when the data
 * changes.
 */
package app.playlist;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import app.archive.segments.ProviderBatchOps;
import app.dialog2.AppBarDialogFragment;
import app.detail.SegmentInfoDialog;
import app.json.LastFmUtil;
import app.listeners.ListenerRegistry;
import app.playlist2.PlaylistItem;
import app.playlist2.SegmentsPlaylistFragment;
import app.playlist4.PlaylistFragment;
import app.sheet.ActionSheet;
import task.ContextTask;
import app.util.AppHelpers;
import app.util2.CursorUtils;
import app.util2.ViewUtils2;

import com.dalrato.wfmu.content.WFMUContentProvider;
import com.dalrato.wfmu.material.appbar.AppBarLayout2;
import com.dalrato.wfmu.widget.ProgressBarCompat;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import data.provider.EpisodeBookmarkColumns;
import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToInt;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToIntFunction;
import com.annimon.stream.function.ToLongFunction;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import util.ArrayUtils;

public final class PlaylistEntryFragment extends AppBarDialogFragment
        implements SegmentsPlaylistFragment.SegmentListener, SegmentInfoDialog.SegmentActionHost,
            Toolbar.OnMenuItemClickListener, ActionSheet.OnActionClickListener {

    /**
     * Maps DownloadManager status codes to string resources. The static block fills it with
     * FAILED, PAUSED, PENDING and RUNNING only, so looking up STATUS_SUCCESSFUL yields null.
     */
    public static final ArrayMap<Integer, Integer> statusMessages =
            new ArrayMap<>(4);

    /**
     * Maps the nine DownloadManager ERROR_* reason codes to string resources. It is filled in the
     * static block, which is why the capacity is 9.
     */
    public static final ArrayMap<Integer, Integer> errorReasonMessages;

    /**
     * Maps the four DownloadManager PAUSED_* reason codes to string resources. PAUSED_UNKNOWN
     * reuses the same string as ERROR_UNKNOWN.
     */
    public static final ArrayMap<Integer, Integer> pausedReasonMessages;

    /**
     * Alias under which loadEntryDetails returns the playlist title, selected as "<qualified
     * title> AS <alias>" next to the entry columns. It is set at the end of the static block.
     */
    public static final String titleColumn;

    /**
     * Callbacks from the host, which must be the parent fragment or the activity. Each call passes
     * this fragment so the host can read the entry through its getters. As a ListenerRegistry it
     * also accepts downloadListener. getFavoriteSegmentIds feeds isSelectedInPlaylist, which
     * checks this entry's id against that set.
     */
    public interface PlaylistEntryListener extends ListenerRegistry<PlaylistFragment.SelectionListener> {
        void onDeleteEntry(PlaylistEntryFragment f);
        void onCopyDownloadLink(PlaylistEntryFragment f);
        void onEnqueueDownload(PlaylistEntryFragment f);
        void onCancelDownload(PlaylistEntryFragment f);
        void onDeleteDownload(PlaylistEntryFragment f);
        void onShowDetails(PlaylistEntryFragment f);
        void onPlayEntry(PlaylistEntryFragment f);
        void onPlayRequested(PlaylistEntryFragment f, long itemId);
        void onSeek(PlaylistEntryFragment f, long segmentId);
        void onAddBookmark(PlaylistEntryFragment f);
        void onRemoveBookmark(PlaylistEntryFragment f);
        void onMoveToPlaylist(PlaylistEntryFragment f);
        Set<Long> getFavoriteSegmentIds();
    }

    /**
     * The ordinals serve as the message codes passed to setCallback and delivered to `handler`, so
     * reordering or inserting constants changes which code each task result carries.
     */
    public enum PlaylistEntryAction {
        ON_POST_EXECUTE_QUERY_PLAYLIST_ENTRIES,
        ON_POST_EXECUTE_PREPARE_COPY_LINK,
        ON_POST_EXECUTE_PREPARE_SHARE,
        ON_POST_EXECUTE_PREPARE_SHOW_INFORMATION_DIALOG,
        QUERY_DOWNLOAD_MANAGER,
        ON_POST_QUERY_DOWNLOAD_MANAGER,
        ON_POST_EXECUTE_MAP_FAVORITE_SEGMENTS,
        ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS,
        ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS,
        ON_POST_EXECUTE_LASTFM_LOVE,
    }

    /**
     * Bundle key whose int value becomes the archive-id selection argument in
     * cursorLoaderCallbacks.onCreateLoader.
     */
    private static final String LOADER_ARCHIVE_ID = "LOADER_ARCHIVE_ID";

    /**
     * Bundle key whose int value becomes the episode-id selection argument in
     * cursorLoaderCallbacks.onCreateLoader.
     */
    private static final String LOADER_EPISODE_ID = "LOADER_EPISODE_ID";

    /**
     * The header views are bound from headerContainer in onViewCreated.
     */
    public TextView playlistTitleView;

    public TextView entryTitleView;

    public TextView entrySubtitleView;

    public TextView descriptionView;

    public TextView datePublishedView;

    public ProgressBar mediaProgressBar;

    public TextView mediaDurationView;

    public ProgressBarCompat downloadProgressBar;

    public TextView downloadStatusView;

    public TextView downloadReasonView;

    public TextView playbackErrorView;

    public TextView localFileLengthView;

    /**
     * Set in onAttach and cleared in onDetach. Every forwarded action first checks it for null.
     */
    public PlaylistEntryListener listener;

    /**
     * Column values of the entry. Every getter below returns null while this is null, and so do
     * the menu rules built on them.
     */
    public ContentValues entryValues;

    /**
     * True when the bookmark loader found at least one matching row. It picks which of the add and
     * remove bookmark items shows.
     */
    public boolean isBookmarked;

    /**
     * Shared by every task started here and cancelled only in onDestroy, so tasks outlive a view
     * recreation. A cancelled signal stays cancelled, so tasks started after onDestroy see it as
     * already cancelled.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checks the parent fragment first, then the activity. select drops nulls and
        // non-implementers, so the first one that implements the interface wins. If neither does,
        // listener stays null and the fab stays hidden.
        listener = (PlaylistEntryListener) Stream.of(new Object[]{getParentFragment(), getActivity()})
                .select(PlaylistEntryListener.class).findFirst().orElse(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Observes only this entry's URI, with notifyForDescendants false.
        requireContext().getContentResolver().registerContentObserver(ContentUris.withAppendedId(
                ProviderContract.PlaylistEntries.CONTENT_URI, getEntryId()), false, contentObserver);
        final FragmentManager fragment = getChildFragmentManager();
        // Adds the segments child only on first creation. After recreation the child fragment
        // manager restores it, and adding another would stack two lists in the container.
        if (fragment.findFragmentById(R.id.container_content) == null) {
            final Bundle args = ArrayUtils.bundleOf(2, "PLAYLIST_ENTRY_ID", getEntryId());
            args.putBoolean("REQUIRE_SEGMENT_OFFSET", false);
            final SegmentsPlaylistFragment segments = new SegmentsPlaylistFragment();
            segments.setArguments(args);
            final FragmentTransaction transaction = fragment.beginTransaction();
            transaction.add(R.id.container_content, segments, null);
            transaction.setTransition(0);
            // The menu is rebuilt through InvalidateMenuTask only after the commit, so the child's
            // items can join the toolbar menu. onViewCreated covers the case where the child
            // already exists.
            transaction.runOnCommit(new InvalidateMenuTask(this, segments));
            transaction.commit();
        }
    }

    @Override
    public View createHeaderContent(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates without attaching. onViewCreated then finds the header views under
        // headerContainer.
        return inflater.inflate(R.layout.header_expanded_dialog_playlist_entry, container, false);
    }

    @Override
    public void onDestroyView() {
        // Removes the view-bound hooks in the reverse order of onViewCreated. It drops every
        // queued handler message so that pending results cannot reach the header views after they
        // are nulled below.
        toolbar.setOnMenuItemClickListener(null);
        fab.setOnClickListener(null);
        if (null != listener) {
            listener.removeListener(downloadListener);
        }
        requireContext().getContentResolver().unregisterContentObserver(contentObserver);
        handler.removeCallbacksAndMessages(null);
        datePublishedView = null;
        downloadProgressBar = null;
        downloadStatusView = null;
        downloadReasonView = null;
        mediaDurationView = null;
        mediaProgressBar = null;
        descriptionView = null;
        entrySubtitleView = null;
        entryTitleView = null;
        playlistTitleView = null;
        // Reset so that a recreated view starts from 0.
        lastPosition = 0;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Without a listener, the forwarded menu actions return false and canSeek turns false.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playlistTitleView = (TextView) ViewCompat.requireViewById(headerContainer, R.id.playlist_title);
        entryTitleView = (TextView) ViewCompat.requireViewById(headerContainer, R.id.entry_title);
        entrySubtitleView = (TextView) ViewCompat.requireViewById(headerContainer, R.id.entry_subtitle);
        descriptionView = (TextView) ViewCompat.requireViewById(headerContainer, R.id.description);
        datePublishedView = (TextView) ViewCompat.requireViewById(headerContainer, R.id.date_published);
        downloadProgressBar = (ProgressBarCompat) ViewCompat.requireViewById(headerContainer, R.id.download_progress);
        downloadStatusView = (TextView) ViewCompat.requireViewById(headerContainer, R.id.download_status);
        downloadReasonView = (TextView) ViewCompat.requireViewById(headerContainer, R.id.download_reason);
        mediaDurationView = (TextView) ViewCompat.requireViewById(headerContainer, R.id.media_duration);
        mediaProgressBar = (ProgressBar) ViewCompat.requireViewById(headerContainer, R.id.media_progress);
        localFileLengthView = (TextView) ViewCompat.requireViewById(headerContainer, R.id.local_file_length);
        playbackErrorView = (TextView) ViewCompat.requireViewById(headerContainer, R.id.playback_error_cause_message);
        // Tints each view's compound drawables with that view's own text colors, so the icons
        // match the text.
        Stream.of(new TextView[]{
                localFileLengthView,
                playbackErrorView,
                mediaDurationView,
                datePublishedView,
                playlistTitleView})
                .forEach(textView -> ViewUtils2.tintCompoundDrawables(
                        (TextView) textView, ((TextView) textView).getTextColors()));
        toolbar.setOnMenuItemClickListener(this);
        fab.setOnClickListener(new ViewClickDelegate(this));
        fab.setImageResource(R.drawable.ic_play_black_24dp);
        fab.setContentDescription(getString(R.string.description_play));
        // The play fab is only shown when a listener exists to receive the click.
        setFabShown(null != listener, true);
        if (null != listener) {
            listener.addListener(downloadListener);
        }
        // Makes links in the download status text clickable.
        downloadStatusView.setMovementMethod(LinkMovementMethod.getInstance());
        if (getChildFragmentManager().findFragmentById(R.id.container_content) != null) {
            invalidateOptionsMenu();
        }
        // Every new view starts a fresh query for the entry, whose result arrives on `handler`.
        loadEntryDetails();
    }

    /**
     * Reads the "ID" argument. The arguments must be set, and a missing key yields 0.
     */
    public long getEntryId() {
        return getArguments().getLong("ID");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Toolbar clicks take the same path as options-menu clicks.
        return onOptionsItemSelected(item);
    }

    /**
     * Handles the item ids shared by the toolbar and the action sheet. For forwarded actions it
     * returns true only when a listener received the call. Example: with listener null,
     * delete_playlist_entry returns false and onOptionsItemSelected then offers the item to the
     * child fragments. open_web_page is handled without a listener and passes getInfoUri, which
     * can be null. onPrepareOptionsMenu shows that item only when entryValues is loaded.
     */
    public boolean onMenuAction(int itemId) {
        final PlaylistEntryListener listener = this.listener;
        switch (itemId) {
            case R.id.add_episode_to_bookmarks:
                if(null != listener) {
                    listener.onAddBookmark(this);
                }
            return (null != listener);
            case R.id.remove_episode_from_bookmarks:
                if(null != listener) {
                    listener.onRemoveBookmark(this);
                }
            return (null != listener);
            case R.id.move_playlist_entry_playlist:
                if (null != listener) {
                    listener.onMoveToPlaylist(this);
                }
            return (null != listener);
            case R.id.copy_download:
                if(null != listener) {
                    listener.onCopyDownloadLink(this);
                }
            return (null != listener);
            case R.id.cancel_download:
                if(null != listener) {
                    listener.onCancelDownload(this);
                }
            return (null != listener);
            case R.id.delete_download:
                if(null != listener) {
                    listener.onDeleteDownload(this);
                }
            return (null != listener);
            case R.id.enqueue_download:
                if(null != listener) {
                    listener.onEnqueueDownload(this);
                }
            return (null != listener);
            case R.id.delete_playlist_entry:
                if(null != listener) {
                    listener.onDeleteEntry(this);
                }
            return (null != listener);
            case R.id.open_web_page:
                AppHelpers.openCustomTab(requireContext(), getInfoUri());
            return true;
            default:/* do nothing */
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Child fragments see the item only when this fragment did not handle it. The first child
        // that returns true stops the loop.
        if (onMenuAction(item.getItemId())) {
            return true;
        }
        final FragmentManager fragment = getChildFragmentManager();
        for (Fragment f : fragment.getFragments()) {
            if (f.onOptionsItemSelected(item)) return true;
        }
        return false;
    }

    /**
     * Applies the visibility rules against the current entry state. Without both ids, the web
     * page, bookmark and download items are all hidden. With both ids, exactly one bookmark item
     * shows, depending on isBookmarked. Example: with a download id and downloadStatus FAILED, the
     * enqueue item shows as "retry" and cancel also shows. With a local URI, delete shows but is
     * disabled while the entry is selected in the playlist. Children prepare last, so their rules
     * can override these.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final boolean hasEntry = isEpisodeIdentified();
        boolean visible = null != entryValues && hasEntry;
        menu.findItem(R.id.open_web_page).setVisible(visible);
        // Bookmark items first follow hasEntry. When hasEntry is true they are then narrowed by
        // isBookmarked below.
        final IntStream bookmarkItemIds = IntStream.of(
                R.id.add_episode_to_bookmarks,
                R.id.remove_episode_from_bookmarks);
        final IntMapToObj bookmarkItems = new IntMapToObj<>(bookmarkItemIds.iterator(), (IntFunction<MenuItem>) menu::findItem);
        while (bookmarkItems.hasNext()) {
            ((MenuItem) bookmarkItems.next()).setVisible(hasEntry);
        }
        menu.setGroupVisible(R.id.group_download, hasEntry);
        if (hasEntry) {
            menu.findItem(R.id.add_episode_to_bookmarks).setVisible(!isBookmarked);
            menu.findItem(R.id.remove_episode_from_bookmarks).setVisible(isBookmarked);
            MenuItem enqueueDownloadItem = menu.findItem(R.id.enqueue_download);
            enqueueDownloadItem.setVisible(canEnqueueDownload());
            enqueueDownloadItem.setTitle(null == getDownloadId()
                    ? R.string.action_enqueue_download : R.string.action_retry_download);
            menu.findItem(R.id.cancel_download)
                    .setVisible(isEpisodeIdentified() && getDownloadId() != null);
            menu.findItem(R.id.copy_download)
                    .setVisible(isEpisodeIdentified() && getLocalUri() != null);
            MenuItem deleteDownloadItem = menu.findItem(R.id.delete_download);
            deleteDownloadItem.setVisible(getLocalUri() != null);
            deleteDownloadItem.setEnabled(isEpisodeIdentified() && null != getLocalUri()
                    && !isSelectedInPlaylist());
        }
        final FragmentManager fragment = getChildFragmentManager();
        for (Fragment f : fragment.getFragments()) {
            f.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Rebuilds the toolbar menu from scratch: clear, inflate, then apply the visibility rules.
     * Before the toolbar exists it does nothing.
     */
    @Override
    public void invalidateOptionsMenu() {
        if (null == toolbar) return;
        final MenuInflater inflater = requireActivity().getMenuInflater();
        final Menu menu = toolbar.getMenu();
        menu.clear();
        onCreateOptionsMenu(menu, inflater);
        onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        // Children that FragmentInstanceFilter does not match add their items before this
        // fragment's own menu resource is inflated.
        final Stream fragmentStream = Stream.of(getChildFragmentManager().getFragments())
                .filterNot(FragmentInstanceFilter.INSTANCE);
        fragmentStream.forEach(new MenuCreator(menu, inflater));
        inflater.inflate(R.menu.dialog_playlist_entry, menu);
        Context context = requireContext();
        // These five items get the action-bar tint. The remove-bookmark item instead uses the
        // favorite color, which sets it apart.
        AppHelpers.tintMenuForActionBar(context, menu,
                R.id.enqueue_download,
                R.id.cancel_download,
                R.id.delete_download,
                R.id.delete_playlist_entry,
                R.id.add_episode_to_bookmarks);
        AppHelpers.tintMenuItems(
                AppCompatResources.getColorStateList(context, R.color.favorite), menu,
                R.id.remove_episode_from_bookmarks);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        super.onMenuItemActionExpand(item);
        // The fab stays hidden while an action view is expanded.
        setFabShown(false, true);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Forgets the search item and rebuilds the whole menu. The fab comes back only if a
        // listener is attached.
        searchMenuItem = null;
        invalidateOptionsMenu();
        setFabShown(null != listener, true);
        return true;
    }

    public void updateLocalFileLength() {
        File file = null;
        long length = 0;
        if (!isSelectedInPlaylist()) {
            URI uri = null;
            try {
                Uri localUri = getLocalUri();
                if (null != localUri) {
                    uri = new URI(localUri.toString());
                }
            } catch (URISyntaxException e) {
                uri = null;
            }
            if (null != uri && "file".equalsIgnoreCase(uri.getScheme())) {
                file = new File(uri);
            }
            if (null != file) {
                length = file.length();
            }
        }
        boolean localFileExists = length > 0;
        localFileLengthView.setVisibility(localFileExists ? View.VISIBLE : View.GONE);
        if (localFileExists) {
            final CharSequence subtitle = getString(R.string.subtitle_fragment_playlist,
                    Formatter.formatFileSize(requireContext(), length));
            localFileLengthView.setText(subtitle);
        }
    }

    /**
     * First non-null view derived from the "DIALOG" tag, otherwise one derived from this
     * fragment's own view.
     */
    public View findAnchorView() {
        // Looks up the "DIALOG" tag through FragmentLookupMapper and drops null results before
        // extracting a view. Because concat puts those candidates first, findFirst prefers them
        // over this fragment's own view.
        final Stream tags = Stream.of(new String[]{"DIALOG"});
        final ObjMap tagged = new ObjMap<>(tags.iterator(), new FragmentLookupMapper(this));
        final Stream nonNullTagged = Stream.of(new ObjFilter<>(tagged, Predicate.Util.notNull()));
        final Stream dialogViews = nonNullTagged.map(FragmentFieldExtractor.INSTANCE);
        final Stream ownViews = Stream.of(new View[]{getView()}).withoutNulls();
        return (View) Stream.concat(dialogViews,
                ownViews.map(ViewHierarchyMapper.INSTANCE))
                .withoutNulls().findFirst().orElse(null);
    }

    @Override
    public boolean isDismissable() {
        final AppBarLayout2 appBar = this.appBar;
        // With no app bar this returns false. Otherwise dismissal is allowed only while the app
        // bar's vertical offset is not zero.
        return null != appBar && appBar.getVerticalOffset() != 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every task that still uses the shared signal.
        cancellationSignal.cancel();
    }

    @Override
    public void onSegmentChanged(SegmentInfoDialog dialog) {
    }

    @Override
    public boolean onAddBookmark(SegmentInfoDialog dialog) {
        // Reads SEGMENT_ID from the dialog's extras, which yields 0 when the key is missing.
        // Returns true only when a lookup task was started, which requires both entry ids.
        final Bundle extras = (Bundle) dialog.getExtras();
        return null != lookupFavoriteSegment(extras.getLong("SEGMENT_ID"));
    }

    @Override
    public boolean canBookmark(SegmentInfoDialog dialog) {
        // Bookmarking a segment needs both the archive and the episode id.
        return isEpisodeIdentified();
    }

    @Override
    public void onActionClicked(ActionSheet sheet, int which) {
        // The sheet's `which` is treated as a menu item id, so sheet entries must use the same ids
        // as the toolbar menu.
        onMenuAction(which);
    }

    /**
     * Queries DownloadManager for the given download ids and converts the rows into a list of
     * ContentValues. It returns null when the context is gone, the service is unavailable, the
     * cursor is null or the query throws IllegalArgumentException. deliverResult runs only when a
     * DownloadManager was obtained. A null cursor returns early and skips deliverResult.
     */
    public static final class QueryDownloadStatusTask extends ContextTask {

        public QueryDownloadStatusTask(Context context) {
            super(context, null, null);
        }

        @Override
        public Object doInBackground(Object[] bg) {
            // The background arguments must be Long objects. They are unboxed into the long[] that
            // setFilterById needs.
            final Long[] downloadIds = (Long[])bg;
            final Context context = getContext();
            final DownloadManager dm = null == context ? null :
                    ContextCompat.getSystemService(context.getApplicationContext(),
                            DownloadManager.class);
            ArrayList<ContentValues> sorted = null;
            if (null != dm) {
                final DownloadManager.Query query = new DownloadManager.Query();
                final Stream ids = Stream.of(downloadIds);
                final ToLongFunction<Long> toLong = Long::longValue;
                query.setFilterById(Operators.toLongArray(new ObjMapToLong<>(ids.iterator(), toLong)));
                try (Cursor cursor = dm.query(query)) {
                    if (null == cursor) {
                        return sorted;
                    }
                    final Stream names = Stream.of(new String[]{DownloadManager.COLUMN_ID,
                            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
                    // The column map is built from the four names mapped by StringToPairMapper
                    // plus COLUMN_REASON paired with 1, keyed by each pair's first value.
                    // CursorUtils uses it to read the cursor.
                    final Map columns = (Map) Stream.concat(
                            names.map(StringToPairMapper.INSTANCE),
                            Stream.of(new Pair[]{Pair.create(DownloadManager.COLUMN_REASON, 1)}))
                            .collect(Collectors.toMap(PairFirstMapper.INSTANCE, PairSecondMapper.INSTANCE));
                    sorted = CursorUtils.cursorToContentValuesList(cursor, columns);
                } catch (IllegalArgumentException e) {
                    sorted = null;
                }
                deliverResult(sorted);
            }
            return sorted;
        }

    }

    /**
     * Loads eleven segment columns for the information dialog. The result reaches `handler` under
     * the show-information code. Opening the dialog itself depends on how that message is handled.
     */
    public void showSegmentInformation(long segmentId) {
        final ProviderBatchOps.CursorQueryTask loadSegment =
                new ProviderBatchOps.CursorQueryTask(requireContext(), cancellationSignal);
        loadSegment.setCallback(handler,
                PlaylistEntryAction.ON_POST_EXECUTE_PREPARE_SHOW_INFORMATION_DIALOG.ordinal());
        final Stream columns = Stream.of(new SegmentColumns[]{
                        SegmentColumns._ID,
                        SegmentColumns.TITLE,
                        SegmentColumns.ARTIST,
                        SegmentColumns.ALBUM,
                        SegmentColumns.ART_URI,
                        SegmentColumns.SET_BREAK,
                        SegmentColumns.START_OFFSET,
                        SegmentColumns.LABEL,
                        SegmentColumns.COMMENTS,
                        SegmentColumns.YEAR,
                        SegmentColumns.NEW_RELEASE});
        final Function<SegmentColumns, String> qualifiedName = SegmentColumns::qualifiedName;
        loadSegment.projection = (String[]) columns.map(qualifiedName).toArray(TypedStringArrayFactory.INSTANCE);
        loadSegment.execute(segmentId);
    }

    public void setFabShown(boolean isShowing, boolean animate) {
        if (animate) {
            if (isShowing) {
                fab.show();
            } else {
               fab.hide();
            }
        } else {
            // Without animation, INVISIBLE keeps the fab's layout space, unlike GONE.
            fab.setVisibility(isShowing ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public boolean onSegmentClick(SegmentsPlaylistFragment f, long segmentId) {
        showSegmentInformation(segmentId);
        // Opens the segment information and still returns false to the caller.
        return false;
    }

    @Override
    public boolean onSegmentLongClick(SegmentsPlaylistFragment f, long segmentId) {
        // A long click seeks to the segment. It returns true only when a listener received the
        // call.
        if (null != listener) {
            listener.onSeek(this, segmentId);
            return true;
        }
        return false;
    }

    /**
     * Dispatches a segment context item and returns true for every id it knows, false otherwise.
     * Copy link queries only START_OFFSET and share queries title, artist and album; each result
     * reaches `handler` under its own code. Remove bookmark passes the Long from getSegmentOffset
     * as the id to RemoveSegmentsTask and does nothing when that Long is null. Add bookmark goes
     * through lookupFavoriteSegment, so it needs both entry ids.
     */
    @Override
    public boolean onSegmentContextItemClick(SegmentsPlaylistFragment f,
            long segmentId, MenuItem item, FlexibleRecyclerView.RecyclerContextMenuInfo menuInfo) {
        final Function<SegmentColumns, String> qualifiedName = SegmentColumns::qualifiedName;
        switch (item.getItemId()) {
            case R.id.playlist_entry_play:
                if (null != listener) {
                    listener.onPlayRequested(this, segmentId);
                }
                break;
            case R.id.playlist_entry_seek_to:
                if (null != listener) {
                    listener.onSeek(this, segmentId);
                }
                break;
            case R.id.playlist_entry_segment_information:
                showSegmentInformation(segmentId);
                break;
            case R.id.playlist_entry_copy_link: {
                final ProviderBatchOps.CursorQueryTask loadSegment =
                        new ProviderBatchOps.CursorQueryTask(requireContext(), cancellationSignal);
                loadSegment.setCallback(handler,
                        PlaylistEntryAction.ON_POST_EXECUTE_PREPARE_COPY_LINK.ordinal());
                final Stream columns = Stream.of(new SegmentColumns[]{SegmentColumns.START_OFFSET});
                loadSegment.projection = (String[]) columns.map(qualifiedName).toArray(String[]::new);
                loadSegment.execute(segmentId);
                break;
            }
            case R.id.playlist_entry_share: {
                final ProviderBatchOps.CursorQueryTask loadSegmentInformation =
                        new ProviderBatchOps.CursorQueryTask(requireContext(), cancellationSignal);
                loadSegmentInformation.setCallback(handler,
                        PlaylistEntryAction.ON_POST_EXECUTE_PREPARE_SHARE.ordinal());
                final Stream columns = Stream.of(new SegmentColumns[]{
                                SegmentColumns.TITLE,
                                SegmentColumns.ARTIST,
                                SegmentColumns.ALBUM
                        });
                loadSegmentInformation.projection = (String[]) columns.map(qualifiedName).toArray(String[]::new);
                loadSegmentInformation.execute(segmentId);
                break;
            }
            case R.id.remove_playlist_entry_segment_from_bookmarks: {
                final Long favoriteId = f.getSegmentOffset(menuInfo.position);
                if (null != favoriteId) {
                    final ProviderBatchOps.RemoveSegmentsTask removeFavorite =
                            new ProviderBatchOps.RemoveSegmentsTask(requireContext(), cancellationSignal, null);
                    removeFavorite.setCallback(handler,
                            PlaylistEntryAction.ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS.ordinal());
                    // Asks the task to report the provider change, so observers of that data can
                    // update.
                    removeFavorite.notifyOnChange = true;
                    removeFavorite.execute(favoriteId);
                }
                break;
            }
            case R.id.add_playlist_entry_segment_to_bookmarks:
                lookupFavoriteSegment(segmentId);
                break;
            case R.id.lastfm_love_playlist_entry_segment: {
                final CharSequence title = AppHelpers.trimWhitespace(
                        f.getItemTitle(menuInfo.position));
                final CharSequence artist = AppHelpers.trimWhitespace(
                        f.getItemSubtitle(menuInfo.position));
                // A null favorite flag counts as not loved.
                final boolean hasLove = Objects.equals(Boolean.TRUE,
                        f.isItemFavorite(menuInfo.position));
                // 2: none of the texts may be empty
                if (!hasLove && Stream.of(new CharSequence[]{title, artist}).noneMatch(TextUtils::isEmpty)) {
                    final String titleString = title.toString();
                    final String artistString = artist.toString();
                    final Bundle extras = ArrayUtils.bundleOf(2,
                            "TITLE", titleString,
                            "ARTIST", artistString);
                    try {
                        // Title and artist are sent both as arguments and in the extras bundle, so
                        // the handler can read them back under the Last.fm love code.
                        LastFmUtil.sendLoveStored(requireContext(), cancellationSignal, handler,
                                PlaylistEntryAction.ON_POST_EXECUTE_LASTFM_LOVE.ordinal(),
                                titleString, artistString, extras);
                    } catch (GeneralSecurityException | IOException e) {
                        // The love request is dropped when it cannot be sent.
                    }
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onCreateSegmentContextMenu(SegmentsPlaylistFragment f, long itemId,
            ContextMenu menu, FlexibleRecyclerView.RecyclerContextMenuInfo info) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        final MenuInflater inflater = requireActivity().getMenuInflater();
        inflater.inflate(R.menu.context_playlist_entry_segment, menu);

        // Play and seek are enabled only when a listener exists and the clicked item is a
        // PlaylistItem with a start offset. A missing adapter or any other item type disables
        // both.
        final FlexibleAdapter adapter = f.adapter;
        final IFlexible item = null == adapter ? null : adapter.getItem(info.position);
        final Duration position = item instanceof PlaylistItem
                ? ((PlaylistItem)item).getStartOffset() : null;
        final boolean canSeek = null != listener && null != position;
        final IntStream seekItemIds = IntStream.of(
                R.id.playlist_entry_play,
                R.id.playlist_entry_seek_to);
        final IntMapToObj seekItems = new IntMapToObj<>(seekItemIds.iterator(), (IntFunction<MenuItem>) menu::findItem);
        while (seekItems.hasNext()) {
            ((MenuItem) seekItems.next()).setEnabled(canSeek);
        }
        final boolean hasWebPage = isEpisodeIdentified();
        final MenuItem visitEntryMenuItem = menu.findItem(
                R.id.playlist_entry_copy_link);
        visitEntryMenuItem.setVisible(hasWebPage);
        // Bookmark items hide while the segment is flagged as a favorite. Otherwise add shows when
        // getSegmentOffset gives null and remove shows when it gives a value. Example: with both
        // ids, not flagged and an offset of 42, remove is visible and add is hidden.
        final Long favoriteId = f.getSegmentOffset(info.position);
        final boolean hasFavorite = null != favoriteId;
        final boolean isFlagged = Objects.equals(Boolean.TRUE,
                f.isItemFavorite(info.position));
        final MenuItem addFavoriteItem = menu.findItem(
                R.id.add_playlist_entry_segment_to_bookmarks);
        addFavoriteItem.setVisible(hasWebPage && !isFlagged && !hasFavorite);
        final MenuItem removeFavoriteItem = menu.findItem(
                R.id.remove_playlist_entry_segment_from_bookmarks);
        removeFavoriteItem.setVisible(hasWebPage && !isFlagged && hasFavorite);
        final SharedPreferences prefs = getPreferences();
        final Context context = requireContext();
        // Without preferences the check falls back to isLoggedIn. With preferences it asks
        // hasSession. Either result decides whether the whole Last.fm group is visible.
        final boolean enabledLastFm = null == prefs
                ? LastFmUtil.isLoggedIn(context)
                : LastFmUtil.hasSession(context, prefs);
        menu.setGroupVisible(R.id.group_playlist_entry_segment_lastfm,
                enabledLastFm);
        if (enabledLastFm) {
            final MenuItem loveItem = menu.findItem(
                    R.id.lastfm_love_playlist_entry_segment);
            // 2: none of the texts may be empty
            loveItem.setEnabled(!isFlagged && Stream.of(new CharSequence[]{
                    AppHelpers.trimWhitespace(f.getItemTitle(info.position)),
                    AppHelpers.trimWhitespace(f.getItemSubtitle(info.position))})
                        .noneMatch(TextUtils::isEmpty));
        }
    }

    /**
     * Returns null and does nothing unless both entry ids are known. Otherwise it starts a
     * SegmentValuesLoadTask stamped with the current Instant as its clock and returns the task
     * that execute gives back. The result reaches `handler` under the map-favorite code.
     */
    public ProviderBatchOps.InsertSegmentsTask.SegmentValuesLoadTask lookupFavoriteSegment(long segmentId) {
        if (!isEpisodeIdentified()) return null;
        final ProviderBatchOps.InsertSegmentsTask.SegmentValuesLoadTask insertFavorite =
                new ProviderBatchOps.InsertSegmentsTask.SegmentValuesLoadTask(requireContext(), cancellationSignal);
        insertFavorite.setCallback(handler,
                PlaylistEntryAction.ON_POST_EXECUTE_MAP_FAVORITE_SEGMENTS.ordinal());
        insertFavorite.clock = Instant.now();
        return (ProviderBatchOps.InsertSegmentsTask.SegmentValuesLoadTask) insertFavorite.execute(segmentId);
    }

    public CharSequence getSubtitleText() {
        if (null == entryValues) return null;
        final CharSequence value = entryValues.getAsString(PlaylistEntryColumns.SUBTITLE.columnName());
        // An empty or null subtitle on a channel entry, decided by hasOnlyFirstId on the archive
        // and episode ids, is replaced with the channel string. In other cases the stored value
        // comes back as is, even if it is empty.
        if (TextUtils.isEmpty(value) && isChannelEntry()) {
            return getText(R.string.subtitle_channel);
        }
        return value;
    }

    public Uri getInfoUri() {
        final String uri = null == entryValues ? null :
                entryValues.getAsString(PlaylistEntryColumns.INFO_URL.columnName());
        // Uri.parse does not validate, so any stored text produces a Uri. Only a null value, or no
        // loaded values, gives null.
        return null == uri ? null : Uri.parse(uri);
    }

    public Long getDownloadId() {
        // Null when the values are not loaded, the column is missing, or its value cannot be
        // converted to a Long.
        return null == entryValues ? null :
                entryValues.getAsLong(PlaylistEntryColumns.DOWNLOAD_ID.columnName());
    }

    public Uri getLocalUri() {
        final String uri = null == entryValues ? null :
                entryValues.getAsString(PlaylistEntryColumns.LOCAL_URI.columnName());
        return null == uri ? null : Uri.parse(uri);
    }

    public Integer getArchiveId() {
    	// Null when the values are not loaded or the column is missing or not convertible.
    	return null == entryValues ? null :
                entryValues.getAsInteger(PlaylistEntryColumns.ARCHIVE_ID.columnName());
    }

    public Integer getEpisodeId() {
        return null == entryValues ? null :
                entryValues.getAsInteger(PlaylistEntryColumns.EPISODE_ID.columnName());
    }

    public boolean isEpisodeIdentified() {
        // Gates the bookmark, download, web page and copy-link items, the
        // ProviderBatchOps.hasBothIds check on the archive and episode ids.
        return ProviderBatchOps.hasBothIds(getArchiveId(), getEpisodeId());
    }

    public boolean isChannelEntry() {
        return ProviderBatchOps.hasOnlyFirstId(getArchiveId(), getEpisodeId());
    }

    public boolean isSelectedInPlaylist() {
        // False without a listener. Otherwise true when this entry's id is in the listener's
        // favorite segment id set.
        return null != listener && listener.getFavoriteSegmentIds().contains(getEntryId());
    }

    public boolean canEnqueueDownload() {
        if (!isEpisodeIdentified()) return false;
        final Long downloadId = getDownloadId();
        // && binds tighter than ||. Enqueue is allowed when there is neither a download id nor a
        // local file, or when a download id exists and downloadStatus is STATUS_FAILED. Example:
        // download id 7 with status RUNNING gives false; download id 7 with FAILED gives true and
        // the menu shows "retry".
        return null == downloadId && null == getLocalUri()
                || null != downloadId && DownloadManager.STATUS_FAILED == downloadStatus;
    }

    /**
     * Queries the fourteen entry columns and then the aliased playlist title for this entry id.
     * The projection order is entry columns first, title last. Both onViewCreated and the content
     * observer call this, so each change triggers a fresh query whose result reaches `handler`
     * under the playlist-entries code.
     */
    public ProviderBatchOps.ListLoadTask loadEntryDetails() {
        final ProviderBatchOps.ListLoadTask loadEntryDetails =
                new ProviderBatchOps.ListLoadTask(requireContext(), cancellationSignal);
        loadEntryDetails.setCallback(handler,
                PlaylistEntryAction.ON_POST_EXECUTE_QUERY_PLAYLIST_ENTRIES.ordinal());
        final Stream playlistTitleStream = Stream.of(new String[]{String.format("%s AS %s",
                PlaylistColumns.TITLE.qualifiedName(), titleColumn)});
        final Stream columns = Stream.of(new PlaylistEntryColumns[]{
                        PlaylistEntryColumns.ARCHIVE_ID,
                        PlaylistEntryColumns.EPISODE_ID,
                        PlaylistEntryColumns.TITLE,
                        PlaylistEntryColumns.SUBTITLE,
                        PlaylistEntryColumns.DESCRIPTION,
                        PlaylistEntryColumns.INFO_URL,
                        PlaylistEntryColumns.DATE_PUBLISHED,
                        PlaylistEntryColumns.MEDIA_DURATION,
                        PlaylistEntryColumns.MEDIA_POSITION,
                        PlaylistEntryColumns.DOWNLOAD_ID,
                        PlaylistEntryColumns.LOCAL_URI,
                        PlaylistEntryColumns.ART_URI,
                        PlaylistEntryColumns.WARNING_MESSAGE,
                        PlaylistEntryColumns.PLAYLIST_ID});
        final Function<PlaylistEntryColumns, String> qualifiedName = PlaylistEntryColumns::qualifiedName;
        loadEntryDetails.projection = (String[]) Stream.concat(
                        columns.map(qualifiedName),
                        playlistTitleStream)
                .toArray(String[]::new);
        return (ProviderBatchOps.ListLoadTask) loadEntryDetails.execute(getEntryId());
    }

    /**
     * Built when the fragment is constructed, so it uses that thread's looper. Messages go to
     * PlaylistEntryHandler with PlaylistEntryAction ordinals as the what codes.
     */
    public final Handler handler = new Handler(new PlaylistEntryHandler(this));

    /**
     * Runs on `handler`'s thread. The single-argument onChange forwards a null URI, which is
     * ignored. A reload happens only when the URI matcher's type for the changed URI has ordinal
     * 3.
     */
    public final ContentObserver contentObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (null == uri) return;
            if (WFMUContentProvider.UriType.fromCode(
                    WFMUContentProvider.URI_MATCHER.match(uri)).ordinal() == 3) {
                loadEntryDetails();
            }
        }
    };

    /**
     * Deletions and restorations in the playlist are handled the same way. Both are ignored while
     * there is no view. When this entry's id is among the changed ids, the menu visibility is
     * reapplied to the existing toolbar menu and the file length view is refreshed, because both
     * depend on isSelectedInPlaylist.
     */
    public final PlaylistFragment.SelectionListener downloadListener =
            new PlaylistFragment.SelectionListener() {
        @Override
        public void onDeleted(long... selectionIds) {
            handleSelectionChange(selectionIds);
        }
        @Override
        public void onRestored(long... selectionIds) {
            handleSelectionChange(selectionIds);
        }
        private void handleSelectionChange(long... selectionIds) {
            if (null == getView()) return;
            final long entryId = getEntryId();
            final LongStream ids = LongStream.of(selectionIds);
            boolean isChanged = false;
            while (ids.iterator().hasNext()) {
                if (ids.iterator().nextLong() == entryId) {
                    isChanged = true;
                    break;
                }
            }
            if (isChanged) {
                final Menu menu = toolbar.getMenu();
                onPrepareOptionsMenu(menu);
                updateLocalFileLength();
            }
        }
    };

    /**
     * Defaults to STATUS_SUCCESSFUL, so canEnqueueDownload offers a retry only after this field
     * holds STATUS_FAILED.
     */
    public int downloadStatus = DownloadManager.STATUS_SUCCESSFUL;

    /**
     * Cleared in onDestroyView.
     */
    public int lastPosition = 0;

    /**
     * Queries bookmark rows whose archive and episode ids equal the ints stored under the two
     * LOADER_* keys. Bundle.getInt yields 0 for a missing key. A non-empty cursor marks the entry
     * as bookmarked. The menu is rebuilt only when the state actually flips, and a reset clears
     * it.
     */
    public final LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallbacks =
            new LoaderManager.LoaderCallbacks() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            final Stream idColumns = Stream.of(new EpisodeBookmarkColumns[]{EpisodeBookmarkColumns._ID});
            final Function<EpisodeBookmarkColumns, String> qualifiedName =
                    EpisodeBookmarkColumns::qualifiedName;
            // Projects only the bookmark _ID column, deduplicated; the row count alone is what
            // matters.
            final String[] projection = (String[]) Stream.of(new ObjDistinct<>(new ObjMap<>(idColumns.iterator(), qualifiedName))).toArray(String[]::new);
            final String selection = String.format("%s = ? AND %s = ?",
                    EpisodeBookmarkColumns.ARCHIVE_ID.qualifiedName(),
                    EpisodeBookmarkColumns.EPISODE_ID.qualifiedName());
            final Stream keys = Stream.of(new String[]{LOADER_ARCHIVE_ID, LOADER_EPISODE_ID});
            final ToIntFunction<String> getInt = bundle::getInt;
            final IntFunction<String> valueOf = String::valueOf;
            final String[] selectionArgs = (String[]) Stream.of(new IntMapToObj<>(new ObjMapToInt<>(keys.iterator(), getInt), valueOf)).toArray(String[]::new);
            return new CursorLoader(requireContext(), ProviderContract.EpisodeBookmarks.CONTENT_URI, projection,
                    selection, selectionArgs, null);
        }
        @Override
        public void onLoadFinished(Loader loader, Object data) {
            final Cursor cursor = (Cursor) data;
            final boolean isChecked = cursor != null && cursor.getCount() > 0;
            if(isChecked != isBookmarked) {
                isBookmarked = isChecked;
                invalidateOptionsMenu();
            }
        }
        @Override
        public void onLoaderReset(Loader loader) {
            if (isBookmarked) {
                isBookmarked = false;
                invalidateOptionsMenu();
            }
        }
    };

    static {
        // STATUS_SUCCESSFUL is left out on purpose of this map.
        statusMessages.put(DownloadManager.STATUS_FAILED, R.string.download_manager_status_failed);
        statusMessages.put(DownloadManager.STATUS_PAUSED, R.string.download_manager_status_paused);
        statusMessages.put(DownloadManager.STATUS_PENDING, R.string.download_manager_status_pending);
        statusMessages.put(DownloadManager.STATUS_RUNNING, R.string.download_manager_status_running);
        errorReasonMessages = new ArrayMap<>(9);
        errorReasonMessages.put(DownloadManager.ERROR_UNKNOWN, R.string.download_manager_reason_unknown);
        errorReasonMessages.put(DownloadManager.ERROR_FILE_ERROR, R.string.download_manager_reason_error_file_error);
        errorReasonMessages.put(DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
                R.string.download_manager_reason_error_unhandled_http_code);
        errorReasonMessages.put(DownloadManager.ERROR_HTTP_DATA_ERROR,
                R.string.download_manager_reason_error_http_data_error);
        errorReasonMessages.put(DownloadManager.ERROR_TOO_MANY_REDIRECTS,
                R.string.download_manager_reason_error_too_many_redirects);
        errorReasonMessages.put(DownloadManager.ERROR_INSUFFICIENT_SPACE,
                R.string.download_manager_reason_error_insufficient_space);
        errorReasonMessages.put(DownloadManager.ERROR_DEVICE_NOT_FOUND,
                R.string.download_manager_reason_error_device_not_found);
        errorReasonMessages.put(DownloadManager.ERROR_CANNOT_RESUME,
                R.string.download_manager_reason_error_cannot_resume);
        errorReasonMessages.put(DownloadManager.ERROR_FILE_ALREADY_EXISTS,
                R.string.download_manager_reason_error_file_already_exists);
        pausedReasonMessages = new ArrayMap<>(4);
        pausedReasonMessages.put(DownloadManager.PAUSED_UNKNOWN, R.string.download_manager_reason_unknown);
        pausedReasonMessages.put(DownloadManager.PAUSED_QUEUED_FOR_WIFI,
                R.string.download_manager_reason_paused_queued_for_wifi);
        pausedReasonMessages.put(DownloadManager.PAUSED_WAITING_FOR_NETWORK,
                R.string.download_manager_reason_paused_waiting_for_network);
        pausedReasonMessages.put(DownloadManager.PAUSED_WAITING_TO_RETRY,
                R.string.download_manager_reason_paused_waiting_to_retry);
        // Runs after the maps, still within class initialization, so the alias is ready before any
        // instance calls loadEntryDetails.
        titleColumn = ProviderContract.toAlias(PlaylistColumns.TITLE);
    }

}
