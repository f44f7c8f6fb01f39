package app.nowplaying.player;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.app.assist.AssistContent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import androidx.preference.PreferenceManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalrato.wfmu.content.WFMUContentProvider;
import com.einzelcode.woofmoo.R;

import app.json.LastFmUtil;
import app.json.TrackInfo;

import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;

import app.archive.segments.ProviderBatchOps;

import app.feed2.ArchiveEpisodeLoader;

import app.media.FragmentCallbacks;
import app.media.FragmentCallbacksKt;

import app.detail.SegmentInfoDialog;
import app.detail.SegmentPagerAdapter;

import app.metadata.WfmuMetadataEntry;
import app.util.AppHelpers;
import app.util2.CursorUtils;

import task.ContextTask;
import util.ArrayUtils;

import data.provider.ProviderContract;
import data.provider.SegmentBookmarkColumns;
import data.provider.SegmentColumns;

import okhttp3.HttpUrl;

import ui.statustoken.StatusToken;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.function.LongFunction;
import com.annimon.stream.operator.LongMapToObj;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;

/**
 * Base class for fragments showing a single player segment.
 */
public abstract class BasePlayerSegmentFragment extends Fragment
        implements FragmentCallbacks, SegmentInfoDialog.SegmentActionHost {

    public static final String stateKey;

    static {
        final Stream classNames = Stream.of(new String[]{BasePlayerSegmentFragment.class.getName()});
        final Stream keys = Stream.of(new String[]{"LASTFM_LOVED"});
        // The key is the class name and each mapped key joined with ".". The same string is used
        // in onSaveInstanceState and onCreate, so changing it drops saved state.
        stateKey = TextUtils.join(".", Stream.concat(classNames,
                keys.map(UpperCaseNameFunction.INSTANCE))
                .toArray(String[]::new));
    }

    /**
     * Message codes (by ordinal) sent to the handler when the background tasks finish.
     */
    public enum PostExecuteAction {
        /**
         * These ordinals are the message codes the tasks post to the handler, so reordering or
         * inserting constants changes the codes. submitLastfmLove passes the literal 4, which
         * matches ON_POST_EXECUTE_LASTFM_LOVE only while this order holds.
         */
        ON_POST_EXECUTE_QUERY_SEGMENTS,
        ON_POST_EXECUTE_MAP_FAVORITE_SEGMENTS,
        ON_POST_EXECUTE_INSERT_FAVORITE_SEGMENTS,
        ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS,
        ON_POST_EXECUTE_LASTFM_LOVE,
        ON_POST_EXECUTE_LASTFM_UNLOVE,
    }

    @Nullable
    public PlayerSegmentHost host;

    @Nullable
    public ContentValues segmentValues;

    /**
     * When {@code true}, this segment has been loved on Last.fm.
     */
    public boolean lastfmLoved;

    @NonNull
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * {@linkplain Handler} responsible for dispatching post-execution actions onto the Main Thread.
     */
    @NonNull
    public final Handler handler = new Handler(new ScrobbleMessageHandler(this));

    /**
     * Both observers run onChange on the handler's thread. Each call to onSegmentContentChanged
     * can start another query, so several rapid notifications can leave overlapping loads in
     * flight.
     */
    public final ContentObserver segmentObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            onSegmentContentChanged(BasePlayerSegmentFragment.this, selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, @Nullable Uri uri) {
            onSegmentContentChanged(BasePlayerSegmentFragment.this, selfChange, uri);
        }
    };

    public final ContentObserver infoObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            onSegmentContentChanged(BasePlayerSegmentFragment.this, selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, @Nullable Uri uri) {
            onSegmentContentChanged(BasePlayerSegmentFragment.this, selfChange, uri);
        }

        // Returning true means a change this observer caused still reaches it. removeBookmark
        // hands this observer to its task, and the segment reloads after the delete.
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };

    public static SegmentQueryTask onSegmentContentChanged(BasePlayerSegmentFragment fragment,
            boolean selfChange, @Nullable Uri uri) {
        // The older onChange overload has no URI, so those notifications never reload the segment.
        if (uri == null) {
            return null;
        }

        // Reload on segment changes, or on changes to this segment's own bookmark.
        final int matchType = WFMUContentProvider.UriType.fromCode(
                WFMUContentProvider.URI_MATCHER.match(uri)).ordinal();
        // These are ordinals of WFMUContentProvider.UriType, so reordering that enum changes
        // which URIs trigger a reload. Types 4, 5 and 14 always reload; type 15 reloads only when
        // it passes the entry check below.
        if (matchType != 4 && matchType != 5 && matchType != 14) {
            if (matchType != 15) {
                return null;
            }
            final Long entryId = fragment.getPlaylistEntryId();
            // When this segment has no bookmark yet, any type-15 change reloads it, so a bookmark
            // added elsewhere is picked up. Once it is bookmarked, only a URI whose ID matches its
            // own entry reloads it.
            if (entryId != null && entryId != ContentUris.parseId(uri)) {
                return null;
            }
        }
        return fragment.loadSegment();
    }

    public static void putSegmentArguments(@NonNull Bundle arguments,
            long id,
            @Nullable Integer archiveId,
            @Nullable Integer episodeId,
            @Nullable Uri episodeInfoUri) {
        // IDs that are null are left out rather than stored. getPlaylistFile needs both the
        // archive ID and the episode ID, or it returns null.
        arguments.putLong("SEGMENT_ID", id);
        if (archiveId != null) {
            arguments.putInt("ARCHIVE_ID", archiveId);
        }
        if (episodeId != null) {
            arguments.putInt("EPISODE_ID", episodeId);
        }
        if (episodeInfoUri != null) {
            arguments.putParcelable("EPISODE_INFO_URI", episodeInfoUri);
        }
    }

    @Override
    public boolean onAddBookmark(@NonNull SegmentInfoDialog dialog) {
        return addBookmark() != null;
    }

    @Override
    public boolean canBookmark(@NonNull SegmentInfoDialog dialog) {
        return true;
    }

    /**
     * Subclasses overriding this method <b>must</b> call the super implementation.
     */
    @CallSuper
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is the first of the two candidates that implements PlayerSegmentHost, or null
        // when neither does. Every use of host checks for null.
        this.host = (PlayerSegmentHost) Stream.of(new Object[]{getParentFragment(), getActivity()})
            .select(PlayerSegmentHost.class)
            .findFirst()
            .orElse(null);
    }

    /**
     * Handles the items of the segment context menu.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }

        if (host != null && !host.acceptsSegment(this)) {
            return false;
        }

        final int itemId = item.getItemId();
        if (itemId == R.id.add_player_segment_to_bookmarks) {
            addBookmark();
        } else if (itemId == R.id.lastfm_love_player_segment) {
            submitLastfmLove();
        } else if (itemId == R.id.lastfm_unlove_player_segment) {
            final String rawTitle = getTitle(), rawArtist = getArtist();
            final String title = rawTitle == null ? "" : rawTitle.trim(),
                artist = rawArtist == null ? "" : rawArtist.trim();
            // A security or I/O failure starts no request, as for love.
            try {
                LastFmUtil.sendUnloveStored(requireContext(), cancellationSignal, handler,
                    PostExecuteAction.ON_POST_EXECUTE_LASTFM_UNLOVE.ordinal(), title, artist,
                    ArrayUtils.bundleOf(2, "LASTFM_TITLE", title, "LASTFM_ARTIST", artist));
            } catch (GeneralSecurityException | IOException ignored) {
            }
        } else if (itemId == R.id.remove_player_segment_from_bookmarks) {
            removeBookmark();
        } else if (itemId == R.id.player_segment_information) {
            showSegmentInformation(SegmentPagerAdapter.Segment.LASTFM);
        } else if (itemId == R.id.player_segment_restart) {
            if (host != null) {
                host.restartSegment(this);
            }
        } else if (itemId == R.id.player_segments_copy_link) {
            final HttpUrl file = getPlaylistFile();
            ClipboardManager cm = ContextCompat.getSystemService(requireContext().getApplicationContext(),
                ClipboardManager.class);
            // Nothing is copied when there is no playlist file, which happens when the archive or
            // episode ID is missing, or when there is no clipboard service.
            if (file != null && cm != null) {
                Uri uri = Uri.parse(file.toString());
                cm.setPrimaryClip(ClipData.newUri(null, null, uri));
            }
        } else if (itemId == R.id.player_segments_share) {
            Intent intent = createShareIntent();
            PackageManager packageManager = requireContext().getPackageManager();
            // The chooser is built only when some activity can handle the share intent. A
            // SecurityException at launch is swallowed and the item still counts as handled.
            if (intent != null && intent.resolveActivity(packageManager) != null) {
                intent = Intent.createChooser(intent, getText(R.string.title_share_via));
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (SecurityException ignored) {

                    }
                }
            }
        } else if (itemId == R.id.player_segments_refresh) {
            // This menu item is only enabled for segments with a corresponding playlist entry ID.
            final Long entryId = getSegmentValue(SegmentColumns.PLAYLIST_ENTRY_ID, Long.class);
            if (entryId != null) {
                final MediaSessionCallback.SegmentsUpdateTask updateTask = new MediaSessionCallback.SegmentsUpdateTask(
                    requireContext(), cancellationSignal, null);
                final PlaybackStateCompat state = host == null ? null :
                    host.getPlaybackState();
                final @PlaybackStateCompat.State int playState = state == null ?
                    PlaybackStateCompat.STATE_NONE :
                    state.getState();
                // While playing, or with no playback state, the task gets Duration.ZERO. Otherwise it
                // gets the reported position with negatives raised to zero, so -500 becomes 0.
                if (PlaybackStates.isPlaying(playState) || state == null) {
                    updateTask.position = Duration.ZERO;
                } else {
                    updateTask.position = Duration.ofMillis(Math.max(0L, state.getPosition()));
                }
                updateTask.forceRefresh = true;
                updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{entryId});
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the value onSaveInstanceState saved. Without saved state, lastfmLoved keeps its default of
            // false.
            this.lastfmLoved = savedInstanceState.getBoolean(stateKey);
        }

        setHasOptionsMenu(false);
    }

    /**
     * Subclasses overriding this method <b>must</b> call the super implementation.
     */
    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A CancellationSignal cannot be reset. Every task this fragment starts after this point
        // is created already cancelled.
        cancellationSignal.cancel();
    }

    /**
     * Subclasses overriding this method <b>must</b> call the super implementation.
     */
    @CallSuper
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping queued messages keeps task results from reaching the fragment after its view is
        // gone. The observers registered in onViewCreated are removed here, so onViewCreated and onDestroyView must stay paired.
        handler.removeCallbacksAndMessages(null);

        final ContentResolver cr = requireContext().getContentResolver();
        cr.unregisterContentObserver(segmentObserver);
        cr.unregisterContentObserver(infoObserver);
    }

    /**
     * Subclasses overriding this method <b>must</b> call the super implementation.
     */
    @CallSuper
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host here is the counterpart of onAttach. Callbacks after this see no host.
        this.host = null;
    }

    /**
     * Provides this segment as schema.org structured data, or delegates to the segment
     * information dialog when it is shown.
     */
    @Override
    public void onProvideAssistContent(@NonNull AssistContent outContent) {
        final SegmentInfoDialog segmentInfo = (SegmentInfoDialog) getChildFragmentManager().findFragmentByTag("SEGMENT_INFORMATION");
        // When the information dialog is shown, it alone supplies the assist content.
        if (segmentInfo != null) {
            segmentInfo.onProvideAssistContent(outContent);
            return;
        }

        final Uri artUri = getArtUri();
        final String artist = getArtist();
        final String album = getAlbum();
        try {
            // JSONObject.put with a null value removes the key, so byArtist and inAlbum are left
            // out when unknown. On a JSONException no structured data is set.
            outContent.setStructuredData(new JSONObject()
                    .put("@context", "http://schema.org")
                    .put("@type", "MusicRecording")
                    .put("image", artUri)
                    .put("name", getTitle())
                    .put("byArtist", artist == null ? null :
                            new JSONObject()
                                    .put("@type", "MusicGroup")
                                    .put("name", artist))
                    .put("inAlbum", album == null ? null :
                            new JSONObject()
                                    .put("@type", "MusicAlbum")
                                    .put("name", album))
                    .toString());
        } catch (JSONException ignored) {

        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(stateKey, this.lastfmLoved);
    }

    @Override
    public void onSaveState(@Nullable Bundle savedState) {
        FragmentCallbacksKt.dispatchCreate(this, savedState);
    }

    /**
     * Registers the observers for this segment and the bookmarks, then loads the segment.
     */
    @CallSuper
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        final ContentResolver cr = requireContext().getContentResolver();
        // The segment URI is watched without descendants. The bookmark URI is watched with
        // descendants so per-entry changes such as type 15 reach infoObserver.
        cr.registerContentObserver(ContentUris.withAppendedId(ProviderContract.Segments.CONTENT_URI, getSegmentId()), false, segmentObserver);
        cr.registerContentObserver(ProviderContract.SegmentBookmarks.CONTENT_URI, true, infoObserver);
        // The first load runs after both observers are registered, so a change in between still
        // triggers a reload.
        loadSegment();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        requireActivity().onCreateContextMenu(menu, v, menuInfo);
        MenuCompat.setGroupDividerEnabled(menu, true);
        // For views that are not touchable, only the activity's own context items are added.
        if (!isTouchable(v)) {
            return;
        }

        requireActivity().getMenuInflater().inflate(R.menu.context_player_segment, menu);
        final MenuItem restartItem = menu.findItem(R.id.player_segment_restart);
        if (restartItem != null) {
            // Restart is shown only when the host exists, allows restarting and this segment has a
            // start offset.
            restartItem.setVisible(host != null && host.canRestart() && getStartOffsetTime() != null);
        }
        final MenuItem copyLinkItem = menu.findItem(R.id.player_segments_copy_link);
        if (copyLinkItem != null) {
            copyLinkItem.setEnabled(getPlaylistFile() != null);
        }
        final MenuItem shareItem = menu.findItem(R.id.player_segments_share);
        if (shareItem != null) {
            shareItem.setEnabled(createShareIntent() != null);
        }
        final MenuItem refreshItem = menu.findItem(R.id.player_segments_refresh);
        if (refreshItem != null) {
            refreshItem.setEnabled(getSegmentValue(SegmentColumns.PLAYLIST_ENTRY_ID, Long.class) != null);
        }

        final boolean bookmarked = isBookmarked();
        final boolean setBreak = isSetBreak();
        final MenuItem addItem = menu.findItem(R.id.add_player_segment_to_bookmarks);
        if (addItem != null) {
            addItem.setVisible(!setBreak && !bookmarked);
        }
        final MenuItem removeItem = menu.findItem(R.id.remove_player_segment_from_bookmarks);
        if (removeItem != null) {
            removeItem.setVisible(!setBreak && bookmarked);
        }

        final SharedPreferences preferences = getPreferences();
        final Context context = requireContext();
        // Without segment-specific preferences, the general login check decides whether the
        // Last.fm group is shown.
        final boolean lastfmEnabled = preferences == null ?
            LastFmUtil.isLoggedIn(context) :
            LastFmUtil.hasSession(context, preferences);
        menu.setGroupVisible(R.id.group_player_segment_lastfm, lastfmEnabled);
        if (lastfmEnabled) {
            // Loving needs a title or an artist.
            boolean hasTrack = false;
            // Set breaks never offer love or unlove. Otherwise a title or an artist that is
            // non-empty after trimming is enough.
            if (!setBreak) {
                for (String value : new String[]{getTitle(), getArtist()}) {
                    if (!TextUtils.isEmpty(AppHelpers.trimOrNull(value))) {
                        hasTrack = true;
                        break;
                    }
                }
            }
            // Unlike the items above, these two are not null-checked, so the menu resource must
            // define both whenever the Last.fm group is present.
            menu.findItem(R.id.lastfm_love_player_segment).setVisible(hasTrack && !lastfmLoved);
            menu.findItem(R.id.lastfm_unlove_player_segment).setVisible(hasTrack && lastfmLoved);
        }
    }

    @Override
    public void onSegmentChanged(@NonNull SegmentInfoDialog dialog) {
        // An explicit loved value from the dialog wins over its track info. When both are missing,
        // the segment counts as not loved.
        Boolean loved = dialog.userLoved;
        if (loved == null) {
            final TrackInfo trackInfo = dialog.segment;
            loved = trackInfo != null ? trackInfo.userLoved : null;
        }
        this.lastfmLoved = Objects.equals(Boolean.TRUE, loved);
        if (host != null) {
            host.onSegmentChanged(this);
        }
    }

    /**
     * Binds the given values of this segment.
     */
    public abstract void bindSegmentValues(@NonNull ContentValues segmentValues);

    /**
     * Adds this segment to the bookmarked list.
     * This method has no effect if this segment is already in the bookmarked list or is a set break.
     */
    @Nullable
    public ProviderBatchOps.InsertSegmentsTask.SegmentValuesLoadTask addBookmark() {
        // Returns null without starting a task for bookmarked segments and set breaks.
        // onAddBookmark then reports false.
        if (isBookmarked() || isSetBreak()) {
            return null;
        }

        final ProviderBatchOps.InsertSegmentsTask.SegmentValuesLoadTask insertSegmentsTask = new ProviderBatchOps.InsertSegmentsTask.SegmentValuesLoadTask(
            requireContext(), cancellationSignal);
        // The result is posted as ON_POST_EXECUTE_MAP_FAVORITE_SEGMENTS. The session's mapper is
        // applied only when the host has a playback session.
        insertSegmentsTask.setCallback(handler, PostExecuteAction.ON_POST_EXECUTE_MAP_FAVORITE_SEGMENTS.ordinal());
        final TransportHost session = host == null ? null : host.getPlaybackSession();
        if (session != null) {
            insertSegmentsTask.mapper = session.currentEntry();
        }
        insertSegmentsTask.clock = Instant.now();
        return (ProviderBatchOps.InsertSegmentsTask.SegmentValuesLoadTask)insertSegmentsTask.execute(new Long[]{getSegmentId()});
    }

    /**
     * Returns whether the context menu for the given view offers the segment actions.
     */
    public abstract boolean isTouchable(@NonNull View v);

    /**
     * Called from the gesture listener's double tap events while this fragment is visible.
     * @return
     * Return {@code true} if the event was handled.
     */
    public boolean onDoubleTapHold(@NonNull MotionEvent touchEvent) {
        return false;
    }

    /**
     * Called on a double tap on the left or right half of the view while this fragment is visible.
     * @return
     * Return {@code true} if the seek was handled; the seek animation is then played.
     */
    public boolean onSeekGesture(@NonNull MotionEvent touchEvent, int direction, boolean doubleTap) {
        return false;
    }

    /**
     * Called on a show press while this fragment is visible.
     */
    public void onShowPressed(@NonNull MotionEvent touchEvent) {}

    /**
     * Called on a confirmed single tap while this fragment is visible.
     * @return
     * Return {@code true} if the event was handled.
     */
    public boolean onSingleTapAction(@NonNull MotionEvent touchEvent) {
        return false;
    }

    /**
     * Finds the first available view, preferring the view of the shown segment information
     * dialog over this fragment's own view.
     */
    @Nullable
    public final View buildContentView() {
        final Stream tags = Stream.of(new String[]{"SEGMENT_INFORMATION"});
        final Stream dialogs = Stream.of(new ObjFilter<>(
                new ObjMap<>(tags.iterator(), new FragmentLookupFunction(this)), Predicate.Util.notNull()));
        final Stream dialogViews = dialogs.map(FragmentFieldGetter.INSTANCE);
        // When the information dialog has no view and getView() is null, this returns null.
        final Stream ownViews = Stream.of(new View[]{getView()}).withoutNulls();
        return (View) Stream.concat(dialogViews,
                ownViews.map(ViewSnapshotFunction.INSTANCE))
                .withoutNulls()
                .findFirst()
                .orElse(null);
    }

    /**
     * Build the subtitle for this dialog.
     * Concatenates the current {@linkplain #buildTitleText()} with any of the
     * applicable {@linkplain StatusToken StatusToken} values.
     */
    @NonNull
    public CharSequence buildSubtitle() {
        CharSequence subtitle = buildTitleText();
        final EnumSet<StatusToken> tokenSet = EnumSet.noneOf(StatusToken.class);
        if (Objects.equals(Boolean.TRUE, getSetBreak())) {
            tokenSet.add(StatusToken.SET_BREAK);
        }

        if (Objects.equals(Boolean.TRUE, getSegmentValue(SegmentColumns.NEW_RELEASE, Boolean.class))) {
            tokenSet.add(StatusToken.NEW_TEXT);
        }

        // Tokens are appended only for a set break or a new release. Otherwise the subtitle is
        // just the title text.
        if (!tokenSet.isEmpty()) {
            final Context context = requireContext();
            final @DimenRes int widthDp = R.dimen.margin_token_dp;
            final int widthPx = getResources().getDimensionPixelSize(widthDp);
            final Stream subtitleStream = Stream.of(new CharSequence[]{subtitle});
            final Stream tokens = Stream.of(tokenSet).sorted();
            final ContextBindFunction tokenText = new ContextBindFunction(context, widthPx);
            final List<CharSequence> sequenceList = (List) Stream.concat(subtitleStream,
                    tokens.map(tokenText))
                    .collect(Collectors.toUnmodifiableList());
            subtitle = AppHelpers.joinWithSeparator(null, sequenceList);
        }

        return subtitle;
    }

    /**
     * Build the title text for this dialog, marking it when this segment is a set break.
     *
     * @return
     * The formatted title text.
     */
    @SuppressLint("InlinedApi")
    @NonNull
    public CharSequence buildTitleText() {
        final boolean setBreak = Objects.equals(Boolean.TRUE, getSetBreak());
        final Context context = requireContext();
        return WfmuMetadataEntry.formatTitle(context,
            getTitle(), setBreak, true);
    }

    /**
     * @return
     * Return the album name for this segment, or {@code null} if none is set.
     */
    @Nullable
    public String getAlbum() {
        return getSegmentValue(SegmentColumns.ALBUM, String.class);
    }

    /**
     * @return
     * Return the URI to album art for the current segment, or {@code null} if none is set.
     */
    @Nullable
    public Uri getArtUri() {
        final String artUri = getSegmentValue(SegmentColumns.ART_URI, String.class);
        return artUri == null ? null : Uri.parse(artUri);
    }

    /**
     * Generate the share intent for this dialog. This intent, when dispatched,
     * results in the action
     * {@link Intent#ACTION_SEND android.intent.action.SEND}
     * with the non-empty title, artist and album as
     * {@link Intent#EXTRA_TEXT android.intent.extra.TEXT}.
     *
     * @return
     * Return the {@linkplain Intent} for this dialog. If there is no text to share,
     * {@code null} is returned instead.
     */
    @Nullable
    public Intent createShareIntent() {
        // Empty parts are dropped before joining with newlines. With only a title and an album,
        // the text is those two lines, and with none of the three no intent is created.
        final String subject = TextUtils.join("\n", Stream.of(new String[]{
            getTitle(),
            getArtist(),
            getAlbum()
            })
            .filterNot(TextUtils::isEmpty)
            .collect(Collectors.toList()));
        return subject.isEmpty() ? null :
            ArrayUtils.createIntent(Intent.ACTION_SEND, "text/plain", Intent.EXTRA_TEXT, subject);
    }

    /**
     * @return Return the artist for this segment, or {@code null} if none is set.
     */
    @Nullable
    public String getArtist() {
        return getSegmentValue(SegmentColumns.ARTIST, String.class);
    }

    // Reads a column of the loaded segment values as the given type.
    @SuppressWarnings("unchecked")
    @Nullable
    public final <T> T getSegmentValue(SegmentColumns segment, Class<T> type) {
        // Before the first query result is bound, every column reads as null.
        if (segmentValues == null) {
            return null;
        }

        final String columnName = segment.columnName();
        // isAssignableFrom is tested in order, so a supertype such as Number or Object matches the
        // Long branch and reads the column as a Long. Any other type throws IllegalStateException.
        if (type.isAssignableFrom(Long.class)) {
            return (T)segmentValues.getAsLong(columnName);
        } else if (type.isAssignableFrom(String.class)) {
            return (T)segmentValues.getAsString(columnName);
        } else if (type.isAssignableFrom(Boolean.class)) {
            return (T)segmentValues.getAsBoolean(columnName);
        } else if (type.isAssignableFrom(Integer.class)) {
            return (T)segmentValues.getAsInteger(columnName);
        }
        throw new IllegalStateException();
    }

    /**
     * @return
     * The ID of this segment's bookmark, or {@code null} if it is not bookmarked.
     */
    @Nullable
    public Long getPlaylistEntryId() {
        return segmentValues == null ? null : segmentValues.getAsLong(SegmentQueryTask.idColumn);
    }

    public long getSegmentId() {
        // Bundle.getLong returns 0 when SEGMENT_ID was never put, so putSegmentArguments must have
        // been called.
        return getArguments().getLong("SEGMENT_ID");
    }

    /**
     * Builds the M3U stream URL of this segment's archive and episode, starting at this
     * segment's offset.
     *
     * @return
     * The URL, or {@code null} if the archive ID or episode ID is missing.
     */
    @Nullable
    public HttpUrl getPlaylistFile() {
        final Integer archiveId = AppHelpers.getBundleInteger(getArguments(), "ARCHIVE_ID"),
            episodeId = AppHelpers.getBundleInteger(getArguments(), "EPISODE_ID");
        // Both IDs must be present to build a stream URL.
        if (!ProviderBatchOps.hasBothIds(archiveId, episodeId)) {
            return null;
        }

        return ArchiveEpisodeLoader.archiveStreamBuilder(archiveId, episodeId, ArchiveEpisodeLoader.Format.M3U,
            getStartOffsetTime()).build();
    }

    /**
     * @return
     * Return the start offset of this segment, shifted by the playback session's offset
     * when that is not zero, or {@code null} if no start offset is set.
     */
    @Nullable
    public Duration getStartOffsetTime() {
        final Long millis = getSegmentValue(SegmentColumns.START_OFFSET, Long.class);
        if (millis == null) {
            return null;
        }

        final Duration timePassed = Duration.ofMillis(millis);
        final TransportHost session = host == null ? null : host.getPlaybackSession();
        final Duration offset = session == null ? null : session.getCurrentRange();
        // The session offset is applied only when one exists and isZero() is false.
        if (offset != null && !offset.isZero()) {
            return timePassed.plus(offset);
        }
        return timePassed;
    }

    /**
     * @return Return the set break value of this segment, or {@code null} if none is set.
     */
    @Nullable
    public Boolean getSetBreak() {
        return getSegmentValue(SegmentColumns.SET_BREAK, Boolean.class);
    }

    /**
     * @return
     * Return the title for this segment, or {@code null} if none is set.
     */
    @Nullable
    public String getTitle() {
        return getSegmentValue(SegmentColumns.TITLE, String.class);
    }

    public boolean isBookmarked() {
        return getPlaylistEntryId() != null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        final boolean changed = isVisibleToUser != getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (changed) {
            onUserVisibilityChanged(isVisibleToUser);
        }
    }

    /**
     * Called when the page becomes visible to the user or stops being so.
     */
    public void onUserVisibilityChanged(boolean visible) {}

    /**
     * The app's preferences, or null while detached.
     */
    @Nullable
    public SharedPreferences getPreferences() {
        final Context context = getContext();
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isSetBreak() {
        return Objects.equals(Boolean.TRUE, getSetBreak());
    }

    @SuppressWarnings("SameParameterValue")
    @Nullable
    public AsyncTask submitLastfmLove() {
        final String rawTitle = getTitle(), rawArtist = getArtist();
        final String title = rawTitle == null ? "" : rawTitle.trim(),
            artist = rawArtist == null ? "" : rawArtist.trim();
        final Bundle arguments = ArrayUtils.bundleOf(2,
            "LASTFM_TITLE", title, "LASTFM_ARTIST", artist);
        // A security or I/O failure starts no request and returns null. lastfmLoved is not changed
        // here.
        try {
            return LastFmUtil.sendLoveStored(requireContext(), cancellationSignal, handler, 4, title, artist, arguments);
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    public ProviderBatchOps.RemoveSegmentsTask removeBookmark() {
        final Long entryId = getPlaylistEntryId();
        if (entryId == null) {
            // Nothing to delete!
            return null;
        }

        // Passing infoObserver together with notifyOnChange lets the delete trigger a reload
        // through the observer's self notifications.
        final ProviderBatchOps.RemoveSegmentsTask removeSegmentsTask = new ProviderBatchOps.RemoveSegmentsTask(
            requireContext(), cancellationSignal, infoObserver);
        // The result is posted as ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS.
        removeSegmentsTask.setCallback(handler, PostExecuteAction.ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS.ordinal());
        removeSegmentsTask.notifyOnChange = true;
        return (ProviderBatchOps.RemoveSegmentsTask)removeSegmentsTask.execute(entryId);
    }

    /**
     * Show the segment information dialog for this playlist item.
     */
    public void showSegmentInformation(SegmentPagerAdapter.Segment page) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final Fragment oldInfo = fragmentManager.findFragmentByTag("SEGMENT_INFORMATION");
        // Any existing information dialog is removed in the same transaction, so at most one
        // exists under this tag.
        if (oldInfo != null) {
            transaction.remove(oldInfo);
        }

        final SegmentInfoDialog.Builder segmentInfoBuilder = new SegmentInfoDialog.Builder();
        segmentInfoBuilder.setArchiveId(AppHelpers.getBundleInteger(getArguments(), "ARCHIVE_ID"));
        segmentInfoBuilder.setEpisodeId(AppHelpers.getBundleInteger(getArguments(), "EPISODE_ID"));
        segmentInfoBuilder.setShouldLoadLiveSegment(true);
        segmentInfoBuilder.setEpisodeInfoUri((Uri) getArguments().getParcelable("EPISODE_INFO_URI"));
        segmentInfoBuilder.setImage(getArtUri());
        segmentInfoBuilder.setTitle(getTitle());
        segmentInfoBuilder.setAlbum(getAlbum());
        segmentInfoBuilder.setArtist(getArtist());
        segmentInfoBuilder.setSetBreak(Objects.equals(Boolean.TRUE, getSetBreak()));
        segmentInfoBuilder.setStartOffset(getStartOffsetTime());
        segmentInfoBuilder.setExtras(null);
        segmentInfoBuilder.setLabel(getSegmentValue(SegmentColumns.LABEL, String.class));
        segmentInfoBuilder.setYear(getSegmentValue(SegmentColumns.YEAR, Integer.class));
        segmentInfoBuilder.setComments(getSegmentValue(SegmentColumns.COMMENTS, String.class));
        segmentInfoBuilder.setNew(Objects.equals(Boolean.TRUE, getSegmentValue(SegmentColumns.NEW_RELEASE, Boolean.class)));
        // The dialog reads INITIAL_PAGE to decide which page it opens on.
        segmentInfoBuilder.arguments.putSerializable("INITIAL_PAGE", page);

        final SegmentInfoDialog fragment = segmentInfoBuilder.build();
        transaction.runOnCommit(fragment::reportShortcutUsed);
        fragment.show(transaction, "SEGMENT_INFORMATION");
    }

    /**
     * Queries the values of this segment; the result is posted to the handler.
     */
    public final SegmentQueryTask loadSegment() {
        // Every call starts a new query. The result arrives as ON_POST_EXECUTE_QUERY_SEGMENTS, and
        // nothing comes back once cancellationSignal is cancelled.
        final SegmentQueryTask queryTask = new SegmentQueryTask(
            requireContext(), cancellationSignal);
        queryTask.setCallback(handler, PostExecuteAction.ON_POST_EXECUTE_QUERY_SEGMENTS.ordinal());
        return (SegmentQueryTask)queryTask.execute(new Long[]{getSegmentId()});
    }

    public interface PlayerSegmentHost {
        boolean onSegmentSeek(BasePlayerSegmentFragment fragment, MotionEvent event, int direction, boolean doubleTap);

        boolean canRestart();

        TransportHost getPlaybackSession();

        boolean acceptsSegment(BasePlayerSegmentFragment fragment);

        boolean restartSegment(BasePlayerSegmentFragment fragment);

        void onSegmentChanged(BasePlayerSegmentFragment fragment);

        PlaybackStateCompat getPlaybackState();
    }

    public class SegmentGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!getUserVisibleHint()) {
                return false;
            }

            View v = getView();
            if (v == null) {
                return false;
            }

            // The view is split at integer half width. With a width of 1080, x = 539.9 is LEFT and
            // x = 540 is RIGHT.
            final int direction = e.getX() < v.getWidth() / 2 ? Gravity.LEFT :
            Gravity.RIGHT;
            final boolean handled = onSeekGesture(e, direction, true);
            // The rewind or fast-forward animation plays only when onSeekGesture reports it
            // handled the seek.
            if (handled) {
                final Animator animator = AnimatorInflater.loadAnimator(requireContext(),
                    direction == Gravity.LEFT ? R.animator.dial_rewind :
                        R.animator.dial_fast_forward);
                animator.setTarget(v);
                animator.addListener(new AnimationEndListener(
                    BasePlayerSegmentFragment.this, e, direction));
                animator.start();
            }
            return handled;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return getUserVisibleHint() && onDoubleTapHold(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return getUserVisibleHint();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!getUserVisibleHint()) {
                return;
            }

            final View v = getView();
            if (v != null) {
                v.performLongClick();
            }
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (getUserVisibleHint()) {
                onShowPressed(e);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return getUserVisibleHint() && onSingleTapAction(e);
        }
    }

    public static final class SegmentQueryTask extends ContextTask {

        public static final String idColumn = ProviderContract.toAlias(SegmentBookmarkColumns._ID);

        public SegmentQueryTask(@NonNull Context context, @NonNull CancellationSignal cancellationSignal) {
            super(context, cancellationSignal);
        }

        /**
         * Queries the requested segments and delivers them as a list of content values.
         * @param arguments
         * The segment IDs.
         */
        @Override
        public Object doInBackground(Object[] arguments) {
            final Long[] ids = (Long[]) arguments;
            final Context context = getContext();
            if (context == null) {
                return null;
            }

            final Stream idStream = Stream.of(ids);
            final long[] segmentIds = Operators.toLongArray(new ObjMapToLong<>(idStream.iterator(), (ToLongFunction<Long>) Long::longValue));
            final Stream columns = Stream.of(new SegmentColumns[]{
                SegmentColumns._ID,
                SegmentColumns.TITLE,
                SegmentColumns.ARTIST,
                SegmentColumns.ALBUM,
                SegmentColumns.SET_BREAK,
                SegmentColumns.START_OFFSET,
                SegmentColumns.ART_URI,
                SegmentColumns.PLAYLIST_ENTRY_ID,
                SegmentColumns.LABEL,
                SegmentColumns.YEAR,
                SegmentColumns.COMMENTS,
                SegmentColumns.NEW_RELEASE});
            // The bookmark's _ID is appended under the alias idColumn. getPlaylistEntryId reads
            // that alias, and a null value there means the segment is not bookmarked.
            final String[] projection = (String[]) Stream.concat(
                    columns.map(
                        (Function<SegmentColumns, String>) SegmentColumns::qualifiedName),
                    Stream.of(new String[]{String.format("%s AS %s",
                        SegmentBookmarkColumns._ID.qualifiedName(), idColumn)}))
                    .toArray(String[]::new);

            // One "?" placeholder per segment ID
            final long count = segmentIds.length;
            // segmentIds.length is never negative, so this check never throws. With zero IDs the
            // IN list is empty and the query matches no rows.
            if (count < 0L) {
                throw new IllegalArgumentException("maxSize cannot be negative");
            }
            final ObjGenerate placeholders = new ObjGenerate<>(DefaultTextSupplier.INSTANCE);
            // With three IDs {7, 8, 9} this gives "<qualified _id> IN (?, ?, ?)", and the values
            // 7, 8 and 9 go in whereArgs as strings.
            final String where = String.format("%s IN (%s)", SegmentColumns._ID.qualifiedName(),
                TextUtils.join(", ", (count == 0L ? Stream.empty() :
                    Stream.of(new ObjLimit<>(placeholders, count))).toArray()));
            final String[] whereArgs = (String[]) Stream.of(new LongMapToObj<>(LongStream.of(segmentIds).iterator(),
                    (LongFunction<String>) String::valueOf))
                    .toArray(String[]::new);

            // Get a cursor with the correct parameters
            final ArrayList<ContentValues> results;
            // try-with-resources closes the cursor even after a cancellation. It happens before
            // results are delivered, so the ContentValues list must not depend on the open cursor.
            try (Cursor cursor = context.getContentResolver()
                    .query(ProviderContract.Segments.CONTENT_URI, projection, where, whereArgs, null, cancellationSignal)) {
                if (cursor == null) {
                    return null;
                }

                results = CursorUtils.cursorToContentValuesList(cursor, null);
            } catch (OperationCanceledException ignored) {
                return null;
            }
            // Rows are delivered through deliverResult, not the return value, which is always
            // null. When the context is gone, the cursor is null or the query is cancelled,
            // nothing is delivered.
            deliverResult(results, 0, 0);
            return null;
        }
    }
}
