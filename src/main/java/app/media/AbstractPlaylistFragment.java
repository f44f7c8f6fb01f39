/*
 * Serves as the shared base for playlist screens. It turns incoming intents and deep links into
 * dialogs or background metadata loads, and turns callbacks from the show, playlist-chooser and
 * message dialogs into provider tasks. Every task gets the shared cancellationSignal and reports
 * its result to the shared handler under an integer code. Playback requests go through the media
 * session controller only while the fragment is resumed and the session advertises play-from-URI.
 * Child fragment lifecycle callbacks are registered in onCreate and unregistered in onDestroy. The
 * bottom sheet callback is added to the host in onViewCreated and removed in onDestroyView, and
 * the host itself is found in onAttach and cleared in onDetach.
 */
package app.media;

import android.app.assist.AssistContent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.os.Parcelable;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArraySet;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.einzelcode.woofmoo.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.archive.segments.ProviderBatchOps.LoadSegmentsTask;
import app.archive.segments.ProviderBatchOps.ArchiveSegmentMergeTask;
import app.archive.segments.ProviderBatchOps.BatchTask;
import app.archive.segments.ProviderBatchOps.ArchiveEpisodeValuesTask;
import app.archive.segments.ProviderBatchOps.InsertUrisTask;
import app.archive.segments.ProviderBatchOps.EpisodesNotifyTask;
import app.archive.segments.ProviderBatchOps.ShowInsertTask;
import app.archive.segments.ProviderBatchOps.ShowValuesTask;
import dialog.DialogCallbacks;
import dialog.MessageDialogFragment;
import download.DownloadHelper.EnqueueDownloadsTask;
import app.dialog2.PlaybackController;
import app.feed2.ArchiveEpisodeLoader.ArchiveShowKey;
import app.feed2.ArchiveEpisodeLoader.Episode;
import app.feed2.ChannelListParser;
import app.feed2.ScheduleLoader;
import app.feed2.SegmentsParser.Segment;
import app.episode.MediaPlaybackCallback;
import app.player2.ShowDialogFragment;
import app.player2.ShowDialogFragment.ActionListener.PlayRequest;
import app.actions.PlaylistsFragment.LastPlayedLoader;
import app.playlist3.CreatePlaylistDialog;
import app.playlist3.PlaylistDialogFragment;
import task.ContextTask;
import app.util.AppHelpers;
import app.util2.EmptyArrays;
import app.util2.SnackbarUtils;

import data.provider.EpisodeBookmarkColumns;
import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.ShowBookmarkColumns;

import util.callback.CallbackRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.annimon.stream.function.Predicate;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.operator.ObjGenerate;
import okhttp3.CacheControl;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.function.LongFunction;
import com.annimon.stream.operator.LongMapToObj;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.internal.Params;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;
import util.ArrayUtils;

/**
 * Abstract base whose default hooks return null, false or 0, or do nothing; subclasses override
 * what they use. The dialog listener methods forward into the task starters further down, and all
 * child dialogs share the "NAVIGATION_DIALOG" tag, so a new one replaces the old one.
 */
public abstract class AbstractPlaylistFragment extends PlaybackController
        implements TabSwitcher, ShowDialogFragment.ActionListener, PlaylistDialogFragment.PlaylistDialogListener,
        CreatePlaylistDialog.Listener, MessageDialogFragment.Listener {
    /**
     * Built from the class's simple name, so the value is
     * "AbstractPlaylistFragment.DOWNLOAD_RATIONALE"; onPositiveClick compares a dialog's tag
     * against it to recognise the storage rationale dialog shown by requestPlaylistAdd.
     */
    public static final String DOWNLOAD_RATIONALE_TAG = AbstractPlaylistFragment.class.getSimpleName() + '.'
            + "DOWNLOAD_RATIONALE";

    /**
     * Shared by every instance and filled once by the static block; the match code it returns is a
     * PlaylistUriType ordinal, which handleDeepLink turns back into the enum through values().
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Set in onAttach to the parent fragment or the activity, whichever implements PlaylistHost
     * first, and reset to null in onDetach; the view callbacks check it for null before use.
     */
    public PlaylistHost sheetHost;

    /**
     * Only reacts to STATE_EXPANDED and leaves every other state and slide offset alone.
     */
    public final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View view, float offset) {
        }

        @Override
        public void onStateChanged(View sheet, @BottomSheetBehavior.State int state) {
            switch (state) {
                case BottomSheetBehavior.STATE_EXPANDED: {
                    // Sub dialogs should be dismissed when the sheet is fully expanded
                    Stream.of(getChildFragmentManager().getFragments()).select(DialogFragment.class).forEach(DialogFragment::dismiss);
                    break;
                }
            }
        }
    };

    /**
     * Forwards three child lifecycle events to overridable hooks, with a view destruction reported
     * as onChildFragmentDetached. It is registered non-recursively in onCreate, so only direct
     * children of this fragment report.
     */
    public final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks;
    {
        fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment child, View view, Bundle savedState) {
                onChildViewCreated(fm, child, view, savedState);
            }

            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment child) {
                onChildFragmentDetached(fm, child);
            }

            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment child) {
                onChildFragmentResumed(fm, child);
            }
        };
    }

    /**
     * Handed to every task this class starts and cancelled once in onDestroy. A CancellationSignal
     * cannot be reset, so a task started after that point begins already cancelled.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * All task callbacks are posted here with an integer code (0, 2 to 11), and
     * FragmentMessageHandler receives them with this fragment as its target.
     */
    public final Handler handler;
    {
        FragmentMessageHandler messageHandler = new FragmentMessageHandler(this);
        handler = new Handler(messageHandler);
    }

    static {
        final String[] expectedAuthority = {
                "wfmu.org",
                "www.wfmu.org"
        };

        for (PlaylistUriType playlistType : PlaylistUriType.values()) {
            for (String authority : expectedAuthority)
                for (String path : playlistType.patterns)
                    URI_MATCHER.addURI(authority, path, playlistType.ordinal());
        }
    }

    public boolean shouldRetainState() {
        return true;
    }

    @Override
    public ColorStateList getIconTint() {
        // -1 is the ARGB int 0xFFFFFFFF, so icons get an opaque white tint in every state.
        return ColorStateList.valueOf(-1);
    }

    @Override
    public ColorStateList getTabTint(Context context) {
        // Resolves the theme's primary text color as a state list, and recycles the TypedArray in
        // finally even when the lookup throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean shouldSelectTab(TabLayout layout) {
        return false;
    }

    public CharSequence getSheetTitle() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public int getSelectedTab() {
        return 0;
    }

    /**
     * Each constant's patterns are matched with UriMatcher rules, where "#" stands for one segment
     * of digits and "*" for any single segment.
     */
    public enum PlaylistUriType {
        EPISODE("/playlists/shows/#"),
        EPISODES("/playlists/*"),
        LISTEN("/listen.m3u", "/listen.mp3");

        public final String[] patterns;

        PlaylistUriType(String... patterns) {
            this.patterns = patterns;
        }
    }

    public Object getExtraState() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        FragmentManager fm = getChildFragmentManager();
        // Passing false limits the callbacks to direct children; onDestroy unregisters the same
        // object, so it must stay the same final instance.
        fm.registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
    }

    @Override
    public void onProvideAssistContent(AssistContent outContent) {
        FragmentCallbacksKt.dispatchProvideAssistContent(this, outContent);
    }

    @Override
    public void onSaveState(Bundle outState) {
        FragmentCallbacksKt.dispatchCreate(this, outState);
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // A dialog that takes intents gets the intent, and the method then reports it as handled
        // whatever the dialog does with it; otherwise false lets the caller handle the intent.
        Fragment prompt = getChildFragmentManager().findFragmentByTag("NAVIGATION_DIALOG");
        if (prompt instanceof IntentHandler) {
            ((IntentHandler) prompt).handleIntent(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onPlaylistChosen(PlaylistDialogFragment playlist, long id, int interactionId) {
        // Throws on every call, so choosing a playlist from the chooser only works in a subclass
        // that overrides this.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onCreatePlaylist(CreatePlaylistDialog playlist, CharSequence title, boolean autoDownload) {
        Context context = requireContext();

        // The result arrives at the handler under code 5, and the extras carried over from the
        // create dialog ride along on the task.
        ShowInsertTask task = new ShowInsertTask(context, cancellationSignal, null);
        task.extras = playlist.getExtras();
        task.setCallback(handler, 5);

        // Builds the new show row from the typed title, the current time and the auto-download
        // choice; the task then inserts it in the background.
        ContentValues values = ShowInsertTask.buildShowValues(title.toString(), Instant.now(), autoDownload);
        task.execute(values);
    }

    @Override
    public void onNewPlaylistRequested(PlaylistDialogFragment playlist) {
        Parcelable extras = playlist.getExtras();

        CharSequence title = getText(R.string.action_add);

        FragmentManager fm = getChildFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        // Removing the current navigation dialog in the same transaction that shows the create
        // dialog keeps at most one dialog under the shared tag. The chooser's extras are handed
        // on, so onCreatePlaylist can read them back from the create dialog.
        Fragment prev = fm.findFragmentByTag("NAVIGATION_DIALOG");
        if (prev != null)
            ft.remove(prev);

        CreatePlaylistDialog prompt = CreatePlaylistDialog.newInstance(title, extras);
        prompt.show(ft, "NAVIGATION_DIALOG");
    }

    @Override
    public void onNeutralClick(PlaylistDialogFragment playlist) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPositiveClick(MessageDialogFragment dialog) {
        String tag = dialog.getTag();
        if (tag == null)
            return;

        // Any other positive click is ignored here, and a dialog without a tag returns early.
        if (DOWNLOAD_RATIONALE_TAG.equals(tag)) {
            Bundle extras = (Bundle) dialog.getExtras();

            // The extras were written by requestPlaylistAdd with the rationale flag already false,
            // so this second call skips the rationale and goes straight to enqueuing the
            // downloads. This prevents the rationale dialog from reopening in a loop.
            requestPlaylistAdd(extras.getBoolean("CAN_SHOW_REQUEST_PERMISSION_RATIONALE", false),
                    extras.getLongArray("PLAYLIST_ENTRY_IDS"));
        }
    }

    @Override
    public void onNegativeClick(MessageDialogFragment dialog) {
        DialogCallbacks.notifyNegative(this, dialog);
    }

    @Override
    public void onNeutralClick(MessageDialogFragment dialog) {
        DialogCallbacks.notifyNeutral(this, dialog);
    }

    @Override
    public void saveShowValues(ShowDialogFragment dialog, ContentValues values) {
        // The ShowDialogFragment callbacks below each forward to one of the task starters further
        // down this class, and none of them keeps any state here.
        executeUpdateEntries(values);
    }

    @Override
    public void removeBookmark(ShowDialogFragment dialog, int entryFlags, int downloadId) {
        setEntryFlags(entryFlags, downloadId);
    }

    @Override
    public void removeShow(ShowDialogFragment dialog, String showId) {
        // The single show id is wrapped in a one-element array, because runBulkTask passes its
        // varargs straight to the merge task.
        runBulkTask(new String[]{showId});
    }

    @Override
    public void addEpisodeBookmark(ShowDialogFragment dialog, Episode episode, Instant datePublished, String showId,
                               Uri artUri) {
        ContentValues contentValues = ArchiveEpisodeValuesTask.episodeValuesFor(episode, datePublished, showId, artUri);
        executeInsertEntries(contentValues);
    }

    @Override
    public void setShowSubscribed(ShowDialogFragment dialog, String showId, boolean subscribe) {
        updateShowSubscription(showId, subscribe, true);
    }

    @Override
    public void queueEpisodes(ShowDialogFragment dialog, Collection<Episode> episodes, Segment segment) {
        // Reads the show id from the dialog rather than taking it as a parameter; the segment may
        // be null, and startPlaylistTask then leaves it out of the extras.
        startPlaylistTask(episodes, dialog.getShowId(), segment);
    }

    @Override
    public boolean applySegments(ShowDialogFragment dialog, long destinationPlaylistId, int flags, Iterable<PlayRequest> items) {
        // Always reports success, because the insert runs in the background and its outcome
        // arrives later at the handler under code 2.
        insertPlaylistEntries(destinationPlaylistId, flags, items);
        return true;
    }

    @Override
    public void playEpisodes(ShowDialogFragment dialog, Iterable<PlayRequest> items) {
        Objects.requireNonNull(items);
        // Maps each play request through ResultToEntryMapper into a list, one element per item,
        // and then copies it into an EpisodeRequest array. The copy throws ArrayStoreException if
        // a mapped element is not an EpisodeRequest.
        LazyIterator source = new LazyIterator<>(items);
        ResultToEntryMapper mapper = ResultToEntryMapper.instance;
        ObjMap mapped = new ObjMap<>(source, mapper);
        ArrayList list = new ArrayList<>();
        while (mapped.hasNext()) {
            list.add(mapped.next());
        }
        int size = list.size();
        // 2147483639 is Integer.MAX_VALUE minus 8, the limit the error message names; a List size
        // can never reach it in practice.
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] template = new Object[0];
        try {
            // Copying the empty array to the list's size gives a template of exactly that length,
            // so toArray fills it in place. The NoSuchMethodError branch builds the same-sized
            // array through ArrayUtils.newArray, and its arraycopy moves zero elements.
            template = Arrays.copyOf(template, size);
        } catch (NoSuchMethodError e) {
            Object[] resized = (Object[]) ArrayUtils.newArray(template, size);
            System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
            template = resized;
        }
        Object[] collected = list.toArray(template);
        EpisodeRequest[] episodes = new EpisodeRequest[size];
        System.arraycopy(collected, 0, episodes, 0, size);

        // The dialog is dismissed whether or not the session accepted the request, so a refused
        // request leaves no dialog open.
        sendParcelableArray(episodes);
        dialog.dismiss();
    }

    @Override
    public void handleEpisodeUri(ShowDialogFragment dialog, Uri imageUri, Episode episode, String showId) {
        // With an episode, the episode's art is saved through a BatchTask keyed by archive and
        // episode id. Otherwise a show id saves show art, and with neither nothing happens.
        // imageUri must be non-null in both branches because toString is called on it.
        if (episode != null) {
            int archiveId = episode.archiveId;
            int episodeId = episode.episodeId;

            ContentValues values = new ContentValues(3);
            values.put(EpisodeBookmarkColumns.ARCHIVE_ID.columnName(), archiveId);
            values.put(EpisodeBookmarkColumns.EPISODE_ID.columnName(), episodeId);
            values.put(EpisodeBookmarkColumns.ART_URI.columnName(), imageUri.toString());

            BatchTask task = new BatchTask(requireContext(), cancellationSignal, null);
            task.execute(values);
        } else if (showId != null) {
            EpisodesNotifyTask task = new EpisodesNotifyTask(requireContext(), null, cancellationSignal);
            ContentValues values = new ContentValues(2);
            values.put(ShowBookmarkColumns.SHOW_ID.columnName(), showId);
            values.put(ShowBookmarkColumns.ART_URI.columnName(), imageUri.toString());
            // Saving only the art must not count as new episodes, so the notify flag is turned off
            // before execute.
            task.notifyNewEpisodes = false;
            task.execute(values);
        }
    }

    /**
     * Returns a configured but unshown snackbar, so the caller must call show(). It returns null
     * while detached or when no anchor view can be found.
     */
    public Snackbar showSnackbar(CharSequence message, int duration) {
        View anchorView = getAnchorView();

        Context context = getContext();
        if (context == null || anchorView == null)
            return null;

        Snackbar snackbar = Snackbar.make(anchorView, message, duration);

        // Anchors the snackbar to the bottom inset view and pins it to the bottom edge, so it sits
        // above the system navigation area rather than under it.
        SnackbarUtils.setAnchorView(snackbar, R.id.system_window_inset_bottom);
        SnackbarUtils.setAnchorGravity(snackbar, Gravity.BOTTOM);

        return snackbar;
    }

    /**
     * Each tag goes through FragmentLookup, nulls are dropped and the rest go through
     * FragmentGetter; the fragment's own view goes through ViewTreeMapper.
     */
    public View getAnchorView() {
        // Prefers the navigation dialog's view, then falls back to this fragment's own view
        Stream tags = Stream.of(new String[]{"NAVIGATION_DIALOG"});
        FragmentLookup findFragment = new FragmentLookup(this);
        ObjMap fragments = new ObjMap<>(tags.iterator(), findFragment);
        Predicate nonNull = Predicate.Util.notNull();
        Stream presentFragments = Stream.of(new ObjFilter<>(fragments, nonNull));
        FragmentGetter toView = FragmentGetter.instance;
        Stream dialogViews = presentFragments.map(toView);
        Stream ownViews = Stream.of(new View[]{getView()}).withoutNulls();
        ViewTreeMapper toAnchor = ViewTreeMapper.instance;
        // findFirst takes the first non-null candidate across both streams in order, and returns
        // null when neither gives a view.
        return (View) Stream.concat(dialogViews, ownViews.map(toAnchor))
                .withoutNulls()
                .findFirst()
                .orElse(null);
    }

    @Override
    public void attachFab(FloatingActionButton fab) {
    }

    @Override
    public void attachTabLayout(TabLayout tabLayout) {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    public void onCreatePlaylistMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
    }

    public boolean sendParcelableArray(EpisodeRequest... episodes) {
        MediaControllerCompat mc = getSessionController();

        // Nothing is sent, and false is returned, unless a controller exists, the fragment is
        // resumed and the current playback state lists ACTION_PLAY_FROM_URI.
        if (mc != null && isResumed()) {
            PlaybackStateCompat state = mc.getPlaybackState();

            if (state != null && AppHelpers.hasPlaybackAction(PlaybackStateCompat.ACTION_PLAY_FROM_URI, state)) {
                Bundle extras = new Bundle(1);
                String key = MediaPlaybackCallback.POSITION_OFFSET_EXTRA;

                // Each request becomes one Parcelable through BundleStateMapper, in the same order
                // as the arguments. With no arguments an empty array is still sent.
                Stream requests = Stream.of(episodes);
                BundleStateMapper mapper = BundleStateMapper.instance;
                ObjMap mapped = new ObjMap<>(requests.iterator(), mapper);
                ArrayList list = new ArrayList<>();
                while (mapped.hasNext()) {
                    list.add(mapped.next());
                }
                int size = list.size();
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] template = new Object[0];
                try {
                    template = Arrays.copyOf(template, size);
                } catch (NoSuchMethodError e) {
                    Object[] resized = (Object[]) ArrayUtils.newArray(template, size);
                    System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
                    template = resized;
                }
                Object[] collected = list.toArray(template);
                Parcelable[] parcelables = new Parcelable[size];
                System.arraycopy(collected, 0, parcelables, 0, size);

                // The whole array goes out as one custom command under POSITION_OFFSET_EXTRA,
                // rather than through playFromUri, so one command can queue several episodes.
                extras.putParcelableArray(key, parcelables);
                mc.sendCommand(MediaPlaybackCallback.PLAY_FROM_URIS_ACTION, extras, null);

                return true;
            }
        }

        return false;
    }

    public boolean sendCustomActionFor(ChannelListParser.Channel channel, boolean directStream) {
        // directStream chooses MAIN_STREAM_FILTER and otherwise DEFAULT_FILTER. When no stream
        // passes the filter, the method returns false without touching the session.
        ChannelListParser.Channel.Stream stream = ChannelListParser.findChannel(channel.streams,
                directStream ? ChannelListParser.MAIN_STREAM_FILTER : ChannelListParser.DEFAULT_FILTER);
        return stream != null && sendCustomAction(channel, stream);
    }

    public boolean sendCustomAction(ChannelListParser.Channel channel, ChannelListParser.Channel.Stream stream) {
        // The metafile URL is preferred and the direct URL is used only when the metafile URL is
        // null.
        Uri uri = stream.metafileUrl;
        if (uri == null)
            uri = stream.directUrl;

        int channelId = channel.channelId;
        String title = channel.title;

        MediaControllerCompat mc = getSessionController();

        boolean sent = false;

        if (mc != null && isResumed()) {
            MediaControllerCompat.TransportControls tc = mc.getTransportControls();

            if (tc != null) {
                PlaybackStateCompat state = mc.getPlaybackState();

                // Same gate as sendParcelableArray, plus non-null transport controls; if any check
                // fails, sent stays false.
                if (state != null && AppHelpers.hasPlaybackAction(PlaybackStateCompat.ACTION_PLAY_FROM_URI, state)) {
                    Bundle prepareExtras = new Bundle(3);

                    Instant current = Instant.now();

                    int defaultFlags = MediaPlaybackCallback.PrepareTask.DEFAULT_FLAGS;

                    prepareExtras.remove(MediaPlaybackCallback.EPISODE_ID_KEY);
                    // The channel id is stored under the archive id key, and the publish date is
                    // the current time in epoch seconds. For example, a call at 1.7e9 s stores
                    // that value, so a live stream always looks freshly published.
                    prepareExtras.putInt(MediaPlaybackCallback.ARCHIVE_ID_KEY, channelId);
                    prepareExtras.putCharSequence(MediaPlaybackCallback.TITLE_KEY, title);
                    prepareExtras.putLong(MediaPlaybackCallback.DATE_PUBLISHED_KEY, current.getEpochSecond());

                    tc.playFromUri(uri, prepareExtras);
                    sent = true;
                }
            }
        }

        return sent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Picks the first candidate that implements PlaylistHost
        sheetHost = (PlaylistHost) Stream.of(new Object[]{getParentFragment(), getActivity()})
                .select(PlaylistHost.class)
                .findFirst()
                .orElse(null);
    }

    /**
     * Empty hooks that fragmentCallbacks calls for direct children; subclasses override whichever
     * they need.
     */
    public void onChildFragmentDetached(FragmentManager fm, Fragment fragment) {}
    public void onChildViewCreated(FragmentManager fm, Fragment fragment, View v, Bundle savedInstanceState) {}
    public void onChildFragmentResumed(FragmentManager fm, Fragment fragment) {}

    /**
     * An image (a drawable resource id) shown in place of the title, or null for the title.
     */
    public Object getTitleImage() {
        return null;
    }

    /**
     * Whether the screen is a top level navigation screen.
     */
    public boolean isTopLevel() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        // Paired with the removal in onDestroyView, which reads the same sheetHost field before onDetach clears it.
        if (sheetHost != null)
            sheetHost.addCallback(bottomSheetCallback);
    }

    public View inflateContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void onContentViewCreated(View contentView) {}

    public void onAppBarLayoutChanged(AppBarLayout appBarLayout, boolean expanded) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reads sheetHost before onDetach nulls it. If the host was missing at onViewCreated it is
        // null here too, so add and remove stay balanced.
        CallbackRegistry host = sheetHost;
        if (host != null)
            host.removeCallback(bottomSheetCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after super, so nothing reaches a host the fragment is no longer attached to.
        sheetHost = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels every task started with the shared signal. Tasks already running see the
        // cancellation through the signal, and queries in them can end with
        // OperationCanceledException.
        cancellationSignal.cancel();

        FragmentManager fm = getChildFragmentManager();
        // Unregisters the same instance that onCreate registered, which ends the forwarding to the
        // child hooks.
        fm.unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
    }

    /**
     * Returns true only when a dialog was shown or a metadata load was started. A link without
     * data, a link whose host or path matches no pattern, and a LISTEN link with bad ids all
     * return false.
     */
    public boolean handleDeepLink(Intent data) {
        Uri uri = data.getData();
        if (uri == null)
            return false;

        // UriMatcher.NO_MATCH is -1, so any negative result means the link matched no registered
        // pattern.
        int match = URI_MATCHER.match(uri);
        if (match < 0)
            return false;

        List<String> segments = uri.getPathSegments();

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag("NAVIGATION_DIALOG");
        if (prev != null)
            ft.remove(prev);

        // Valid because every registered code is an ordinal of this same enum.
        PlaylistUriType type = PlaylistUriType.values()[match];

        switch (type) {
            case EPISODE: {
                // The "#" pattern guarantees digits at segment index 2 (for example "42" in
                // playlists/shows/42), but a digit run beyond the int range still makes parseInt
                // throw NumberFormatException, which is not caught here.
                int eventId = Integer.parseInt(segments.get(2));

                MetadataLoader loader = new MetadataLoader(requireContext(), cancellationSignal);
                loader.setCallback(handler, 3);
                loader.savedState = data;

                // The allowance comes from an integer resource in milliseconds and is truncated to
                // whole seconds. For example, 90000 ms gives max-stale 90 s, while 500 ms gives 0
                // s yet still sets the header because the Duration itself is not zero.
                Duration maxStale = Duration.ofMillis(getResources().getInteger(R.integer.max_stale_response_parse_episodes_page));
                if (!maxStale.isZero()) {
                    CacheControl.Builder builder = new CacheControl.Builder();
                    builder.maxStale((int) maxStale.getSeconds(), TimeUnit.SECONDS);
                    loader.cookies = builder.build();
                }

                // The loader receives the id alone and reads the link's page from the station, and its
                // result comes back through the handler under code 3, the same code the LISTEN path uses.
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Pair.create(eventId, null));
                return true;
            }
            case LISTEN: {
                int eventId;
                int archiveId;
                try {
                    // peek if we have a valid show id
                    eventId = Integer.parseInt(uri.getQueryParameter("show"));

                    // peek if we have a valid archive id
                    archiveId = Integer.parseInt(uri.getQueryParameter("archive"));
                } catch (NumberFormatException | NullPointerException e) {
                    // the ids are invalid or missing: show the error and return.
                    String errorMessage = getString(R.string.error_pre_parse_archive_episode, uri.toString());

                    // Shown through the same transaction that removed the previous navigation
                    // dialog, so the error replaces it.
                    MessageDialogFragment.newInstance(null, errorMessage, null)
                            .show(ft, "NAVIGATION_DIALOG");
                    return false;
                }

                MetadataLoader loader = new MetadataLoader(requireContext(), cancellationSignal);
                loader.setCallback(handler, 3);
                // Unlike the EPISODE path, the archive id is handed to the loader as the track
                // number, so it can find the specific archive of the show.
                loader.trackNumber = archiveId;
                loader.savedState = data;
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Pair.create(eventId, null));
                return true;
            }
            case EPISODES: {
                // Segment index 1 is the single segment matched by "*" and is upper-cased; for
                // example "/playlists/abc" opens the dialog for show "ABC".
                String showId = segments.get(1).toUpperCase();

                ShowDialogFragment.newShowDialog(showId, null,
                        null,  null, null, null)
                        .show(ft, "NAVIGATION_DIALOG");
                return true;
            }
            default:
                return false;
        }
    }

    public void startPlaylistTask(Collection<Episode> episodes, String showId, Segment segment) {
        Context context = requireContext();

        // The loader's result reaches the handler under code 0, and the loader finds its input in
        // the extras set below.
        LastPlayedLoader task = new LastPlayedLoader(context, cancellationSignal);
        task.setCallback(handler, 0);

        Bundle extras = new Bundle(3);
        // putParcelableArrayList needs an ArrayList, so the collection is copied first. The copy
        // also keeps later changes to the caller's collection out of the task.
        extras.putParcelableArrayList("EPISODES", new ArrayList<>(episodes));

        if (segment != null)
            extras.putParcelable("SEGMENT", segment);

        if (showId != null)
            extras.putString("SHOW_ID", showId);

        // The art URI key is always present but null, and the segment and show id keys are added
        // only when they are non-null.
        extras.putParcelable("ART_URI", null);

        // Extras may only be set before the task has started
        if (task.getStatus() != AsyncTask.Status.PENDING)
            throw new IllegalStateException();
        task.extras = extras;

        task.execute();
    }

    public PlaylistDialogFragment.PlaylistMembershipLoader prepareSelectPlaylistDialog(CharSequence title, Bundle extras,
                                                                                Episode... episodes) {
        PlaylistDialogFragment.PlaylistMembershipLoader task =
                new PlaylistDialogFragment.PlaylistMembershipLoader(requireContext(), cancellationSignal);
        // The chooser data comes back under code 4. The episodes go into the task's playlists
        // field and the extras are kept as given.
        task.setCallback(handler, 4);
        task.title = title;
        task.playlists = episodes;
        task.enabled = true;
        task.extras = extras;
        // Executed with an empty Long array, because all inputs travel in the fields set above.
        return (PlaylistDialogFragment.PlaylistMembershipLoader) task.execute(new Long[0]);
    }

    public void onPlaylistRestored(long playlistId, Parcelable state) {}

    /**
     * Returns null when it shows the rationale dialog instead of enqueuing, and otherwise returns
     * the started download task.
     */
    public final EnqueueDownloadsTask requestPlaylistAdd(boolean canShowRationale, long... playlistEntryIds) {
        Context context = requireContext();

        FragmentActivity activity = requireActivity();

        // The rationale is shown only if the caller allows it, storage permission is missing and
        // the system says a rationale should be shown. A granted permission skips straight to
        // enqueuing.
        if (canShowRationale && !EnqueueDownloadsTask.hasStoragePermissions(context) && EnqueueDownloadsTask.shouldShowRationale(activity)) {
            FragmentManager fm = getChildFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();

            String[] tags = new String[2];
            tags[0] = "NAVIGATION_DIALOG";
            final String tag = tags[1] = AbstractPlaylistFragment.DOWNLOAD_RATIONALE_TAG;

            // Removes whichever of the tagged dialogs are currently present
            Stream tagStream = Stream.of(tags);
            // Both the navigation dialog and any earlier rationale dialog are looked up by tag,
            // and every one found is removed in the same transaction that shows the new rationale.
            Function findFragment = (Function<String, Fragment>) fragmentTag -> fm.findFragmentByTag(fragmentTag);
            ObjMap fragments = new ObjMap<>(tagStream.iterator(), findFragment);
            Predicate nonNull = Predicate.Util.notNull();
            Stream presentFragments = Stream.of(new ObjFilter<>(fragments, nonNull));
            while (presentFragments.iterator().hasNext()) {
                ft.remove((Fragment) presentFragments.iterator().next());
            }

            Bundle extras = new Bundle(2);
            extras.putLongArray("PLAYLIST_ENTRY_IDS", playlistEntryIds);
            // Setting the flag to false here is what makes the retry from onPositiveClick skip
            // this branch.
            extras.putBoolean("CAN_SHOW_REQUEST_PERMISSION_RATIONALE", false);

            EnqueueDownloadsTask.showRationaleDialog(context, ft, tag, extras);
            return null;
        }

        EnqueueDownloadsTask task = new EnqueueDownloadsTask(context, cancellationSignal);
        // The task sets notification visibility to 0 before enqueuing.
        task.notificationVisibility = 0;

        // Boxes the primitive ids for the task's varargs; for example {7, 9} becomes Long[]{7L,
        // 9L}, and an empty input gives an empty Long array.
        Long[] associatedEntryIds = (Long[]) LongStream.of(playlistEntryIds)
                .boxed()
                .toArray(LongArrayFactory.instance);

        return task.enqueueWithPermission(activity, associatedEntryIds);
    }

    public EntryIdsTask startEntryIdsQuery(long... playlistIds) {
        Context context = requireContext();

        EntryIdsTask deleteEntriesTask = new EntryIdsTask(context, cancellationSignal);
        deleteEntriesTask.setCallback(handler, 11);

        // The matching entry ids arrive at the handler under code 11 as a long array, or as null
        // when the query could not run.
        return (EntryIdsTask) deleteEntriesTask.execute((Long[]) LongStream.of(playlistIds)
                .boxed()
                .toArray(LongArrayFactory2.INSTANCE));
    }

    public LoadSegmentsTask setEntryFlags(int entryFlags, int downloadId) {
        // Wraps the flags and download id in a single ArchiveShowKey and passes it on as the only
        // argument.
        return runBatchTask(new ArchiveShowKey[]{new ArchiveShowKey(entryFlags, downloadId)});
    }

    public final LoadSegmentsTask runBatchTask(Object... argArray) {
        Context context = requireContext();

        LoadSegmentsTask task = new LoadSegmentsTask(context, cancellationSignal, null);
        // Results come back under code 9 with change notification turned on; the arguments go to
        // the task unchanged.
        task.setCallback(handler, 9);
        task.notifyOnChange = true;

        return (LoadSegmentsTask) task.execute(argArray);
    }

    public final ArchiveSegmentMergeTask runBulkTask(Object... argArray) {
        Context context = requireContext();

        ArchiveSegmentMergeTask task = new ArchiveSegmentMergeTask(context, null, cancellationSignal);
        // Results come back under code 7 with notification turned on; removeShow passes a
        // single-element String array here.
        task.setCallback(handler, 7);
        task.notifyEnabled = true;

        return (ArchiveSegmentMergeTask) task.execute(argArray);
    }

    public final EpisodesNotifyTask updateShowSubscription(Object id, boolean subscribe, boolean broadcastState) {
        ContentValues contentValues = new ContentValues(2);

        // A Number selects the row by its _ID (for example Integer 42 becomes 42L), and a String
        // selects it by show id. Any other type, including null, throws before a task is created.
        if (id instanceof Number) {
            long rowId = ((Number) id).longValue();
            contentValues.put(ShowBookmarkColumns._ID.columnName(), rowId);
        } else if (id instanceof String) {
            contentValues.put(ShowBookmarkColumns.SHOW_ID.columnName(), (String) id);
        } else {
            throw new IllegalArgumentException();
        }

        contentValues.put(ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.columnName(), subscribe);

        Context context = requireContext();

        EpisodesNotifyTask task = new EpisodesNotifyTask(context, null, cancellationSignal);
        task.notifyNewEpisodes = false;

        // Without broadcastState no handler callback is set, so no result reaches the handler for
        // that update.
        if (broadcastState)
            task.setCallback(handler, 10);

        return (EpisodesNotifyTask) task.execute(contentValues);
    }

    /**
     * Inserts the given items as entries of the given playlist.
     *
     * @return The started insert task.
     */
    public InsertUrisTask insertPlaylistEntries(long playlistId, int defaultFlags, Iterable<PlayRequest> items) {
        Context context = requireContext();

        InsertUrisTask task = new InsertUrisTask(context, null, playlistId, defaultFlags);

        // Each play request becomes one ContentValues row through SongMapper, and the rows keep
        // the iteration order of items.
        Objects.requireNonNull(items);
        LazyIterator source = new LazyIterator<>(items);
        SongMapper mapper = SongMapper.instance;
        ObjMap mapped = new ObjMap<>(source, mapper);
        ArrayList list = new ArrayList<>();
        while (mapped.hasNext()) {
            list.add(mapped.next());
        }
        int size = list.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] template = new Object[0];
        try {
            template = Arrays.copyOf(template, size);
        } catch (NoSuchMethodError e) {
            Object[] resized = (Object[]) ArrayUtils.newArray(template, size);
            System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
            template = resized;
        }
        Object[] collected = list.toArray(template);
        ContentValues[] values = new ContentValues[size];
        System.arraycopy(collected, 0, values, 0, size);

        // The Pair keeps the task together with a deferred execute, so the callback under code 2
        // can be set on the task before the runnable starts it.
        Pair<InsertUrisTask, Runnable> injector = Pair.create(task, () -> task.execute(values));
        InsertUrisTask target = injector.first;
        Runnable delegate = injector.second;

        target.setCallback(handler, 2);
        delegate.run();
        return target;
    }

    public ShowValuesTask executeUpdateEntries(ContentValues... argArray) {
        ShowValuesTask task = new ShowValuesTask(requireContext(), null, cancellationSignal);
        // Results come back under code 6, with archivedEnabled set before execute; the rows go to
        // the task unchanged.
        task.setCallback(handler, 6);
        task.archivedEnabled = true;
        return (ShowValuesTask) task.execute(argArray);
    }

    @SuppressWarnings("unchecked")
    public ShowValuesTask updateFromItems(ScheduleLoader.Show... showArray) {
        Context context = requireContext();

        // ContextArgsMapper turns each show into one ContentValues row using the context. An empty
        // array still starts the update task, with no rows.
        Stream shows = Stream.of(showArray);
        ContextArgsMapper mapper = new ContextArgsMapper(context);
        ObjMap mapped = new ObjMap<>(shows.iterator(), mapper);
        ArrayList list = new ArrayList<>();
        while (mapped.hasNext()) {
            list.add(mapped.next());
        }
        int size = list.size();
        if (size >= 2147483639L) {
            throw new IllegalArgumentException("Stream size exceeds max array size");
        }
        Object[] template = new Object[0];
        try {
            template = Arrays.copyOf(template, size);
        } catch (NoSuchMethodError e) {
            Object[] resized = (Object[]) ArrayUtils.newArray(template, size);
            System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
            template = resized;
        }
        Object[] collected = list.toArray(template);
        ContentValues[] argArray = new ContentValues[size];
        System.arraycopy(collected, 0, argArray, 0, size);

        return executeUpdateEntries(argArray);
    }

    public ArchiveEpisodeValuesTask executeInsertEntries(ContentValues... argArray) {
        Context context = requireContext();

        ArchiveEpisodeValuesTask task = new ArchiveEpisodeValuesTask(context, null, cancellationSignal);
        // Inserted episode rows report back under code 8.
        task.setCallback(handler, 8);
        return (ArchiveEpisodeValuesTask) task.execute(argArray);
    }

    /**
     * Returns 0 while detached, and also when the theme does not define colorAccent, because 0 is
     * the default passed to getColor.
     */
    public int getAccentColor() {
        Context context = getContext();
        if (context == null)
            return 0;

        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Returns null while detached; the TypedArray is recycled in finally on every path.
     */
    public ColorStateList getAccentColorStateList() {
        Context context = getContext();
        if (context == null)
            return null;

        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Immutable holder built by ResultToEntryMapper, one per play request, and sent to the session
     * as an array by sendParcelableArray.
     */
    public static final class EpisodeRequest {
        public final String showId;
        public final Episode episode;
        public final Duration maxAge;

        public EpisodeRequest(Episode episode, String showId, Duration maxAge) {
            this.episode = episode;
            this.showId = showId;
            this.maxAge = maxAge;
        }
    }

    /**
     * Finds the playlist entries that are ready for automatic download and hands their ids to the
     * handler through deliverResult before returning them.
     */
    public static final class EntryIdsTask extends ContextTask<Long, Void, long[]> {
        public static final int DEFAULT_FLAGS = 0;

        public EntryIdsTask(Context context, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal);
        }

        public static long[] queryEntryIds(Context context, CancellationSignal signal, long... playlistIds) {
            // Returns the shared empty array without touching the provider, so an empty request
            // costs no query.
            if (playlistIds.length == 0)
                return EmptyArrays.EMPTY_LONGS;

            PlaylistEntryColumns idColumn = PlaylistEntryColumns._ID;
            String[] projection = {idColumn.qualifiedName()};

            // One placeholder per id
            DefaultLabelSupplier placeholders = DefaultLabelSupplier.instance;
            ObjGenerate generated = new ObjGenerate<>(placeholders);
            long count = playlistIds.length;
            if (count < 0L) {
                throw new IllegalArgumentException("maxSize cannot be negative");
            }

            // Keeps only entries in the given ids whose playlist id is not 0, that have archive
            // and episode ids, that have neither a download id nor a local URI, and whose playlist
            // has auto-download set to 1. The %d with 0L under Locale.US always renders as the
            // ASCII digit 0.
            final String selection = String.format(Locale.US, "%s IN (%s) AND %s != %d AND %s IS NOT NULL AND %s IS NOT NULL AND %s IS NULL AND %s IS NULL AND %s == 1",
                    idColumn.qualifiedName(),
                    TextUtils.join(", ", (count == 0L
                            ? Stream.empty()
                            : Stream.of(new ObjLimit<>(generated, count))).toArray()),
                    PlaylistEntryColumns.PLAYLIST_ID.qualifiedName(),
                    0L,
                    PlaylistEntryColumns.ARCHIVE_ID.qualifiedName(),
                    PlaylistEntryColumns.EPISODE_ID.qualifiedName(),
                    PlaylistEntryColumns.DOWNLOAD_ID.qualifiedName(),
                    PlaylistEntryColumns.LOCAL_URI.qualifiedName(),
                    PlaylistColumns.AUTO_DOWNLOAD.qualifiedName());

            // The ids become decimal strings, one selection argument per placeholder, in the same
            // order; for example {3, 8} gives args {"3", "8"} against two placeholders.
            LongStream ids = LongStream.of(playlistIds);
            LongFunction toText = String::valueOf;
            LongMapToObj texts = new LongMapToObj<>(ids.iterator(), toText);
            ArrayList list = new ArrayList<>();
            while (texts.hasNext()) {
                list.add(texts.next());
            }
            int size = list.size();
            if (size >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] template = new Object[0];
            try {
                template = Arrays.copyOf(template, size);
            } catch (NoSuchMethodError e) {
                Object[] resized = (Object[]) ArrayUtils.newArray(template, size);
                System.arraycopy(template, 0, resized, 0, Math.min(size, 0));
                template = resized;
            }
            Object[] collected = list.toArray(template);
            String[] selectionArgs = new String[size];
            System.arraycopy(collected, 0, selectionArgs, 0, size);

            ContentResolver cr = context.getContentResolver();

            try (Cursor c = cr.query(ProviderContract.PlaylistEntries.CONTENT_URI, projection, selection, selectionArgs, null, signal)) {
                if (c == null)
                    return null;

                int colIdx = c.getColumnIndexOrThrow(idColumn.columnName());

                // The set removes duplicate ids, and the returned array follows the set's order
                // rather than the cursor's row order.
                ArraySet entryIds = new ArraySet<>(c.getCount());

                while (c.moveToNext()) {
                    entryIds.add(c.getLong(colIdx));
                }

                LazyIterator idIterator = new LazyIterator<>(entryIds);
                ToLongFunction unbox = (ToLongFunction<Long>) Long::longValue;
                // A query that matches no rows returns an empty array, not null; null means there
                // was no cursor, the query was cancelled or it threw SQLException.
                return Operators.toLongArray(new ObjMapToLong<>(idIterator, unbox));
            } catch (OperationCanceledException | SQLException ignored) {
                // a cancelled or failed query yields no result
            }

            return null;
        }

        @Override
        public long[] doInBackground(Long[] args) {
            Stream argStream = Stream.of(args);
            ToLongFunction unbox = (ToLongFunction<Long>) Long::longValue;
            // Unboxes the task's Long arguments into primitives; a null element would throw during
            // unboxing.
            long[] longArgs = Operators.toLongArray(new ObjMapToLong<>(argStream.iterator(), unbox));

            // Calling the task with no ids is a caller error and throws instead of returning an
            // empty result.
            if (longArgs.length == 0)
                throw new IllegalArgumentException();

            Context context = getContext();
            if (context == null)
                return null;

            // Uses the signal the task was built with, so onDestroy in the fragment that started
            // it also cancels this query.
            long[] entryIds = queryEntryIds(context, cancellationSignal, longArgs);

            // Delivers the result, possibly null, from the background thread before returning it,
            // so the handler receives it even if no onPostExecute does anything with it.
            deliverResult(entryIds);
            return entryIds;
        }
    }

    public enum PostExecuteAction {
        ON_POST_EXECUTE_QUERY_LAST_UPDATED_PLAYLIST,
        ON_POST_EXECUTE_QUERY_LAST_UPDATED_PLAYLIST_ENTRY,
        ON_POST_EXECUTE_INSERT_PLAYLIST_ENTRIES,
        ON_ARCHIVE_EPISODE_PARSED,
        ON_POST_EXECUTE_PREPARE_SHOW_SELECT_PLAYLIST_DIALOG,
        ON_POST_EXECUTE_INSERT_PLAYLISTS,
        ON_POST_EXECUTE_INSERT_FAVORITE_SHOWS,
        ON_POST_EXECUTE_DELETE_FAVORITE_SHOWS,
        ON_POST_EXECUTE_INSERT_FAVORITE_EPISODES,
        ON_POST_EXECUTE_DELETE_FAVORITE_EPISODES,
        ON_POST_EXECUTE_SET_FAVORITE_SUBSCRIBED,
        ON_POST_EXECUTE_QUERY_AUTO_DOWNLOADABLE_PLAYLIST_ENTRIES
    }

    /**
     * Besides the playlist events below, the host is a registry of bottom sheet callbacks; this
     * fragment adds its callback in onViewCreated and removes it in onDestroyView through the
     * CallbackRegistry methods.
     */
    public interface PlaylistHost extends CallbackRegistry<BottomSheetBehavior.BottomSheetCallback> {
        <F extends TabSwitcher> void onPlaylistUpdated(F fragment, boolean forActivation, boolean playHint);
        <F extends TabSwitcher> void onPlaylistSelected(F fragment);
        <F extends TabSwitcher> void onPlaylistAttached(F fragment);
        <F extends TabSwitcher> void onPlaylistDetached(F fragment);
        <F extends TabSwitcher> void handleContextItem(F fragment, MenuItem menuItem);
        <F extends TabSwitcher> void handleMenuItem(F fragment, MenuItem menuItem);
        <F extends TabSwitcher> void onPlaylistShown(F fragment);
        <F extends TabSwitcher> void onPlaylistHidden(F fragment);
        <F extends TabSwitcher> void onPlaylistRemoved(F fragment);
        boolean hasPendingChanges();
    }
}
