/*
 * Shows the details of one played track in a bottom-sheet dialog, with a tabbed pager and a
 * toolbar menu for bookmarks, Last.fm love or unlove, web search, Discogs search and episode
 * actions. The nested Builder fills an arguments Bundle. onCreate reads that Bundle to build the
 * pager adapter and may start a live-segment loader and a Last.fm track loader. onViewCreated
 * wires the toolbar, pager and tabs, registers a bookmark content observer and starts a local
 * lookup whose results are posted to the handler. Whenever segment, userLoved, bookmarkedIds,
 * archiveId or the page changes, onSearchTypeChanged rebuilds the toolbar menu. onDestroyView
 * undoes the view-time wiring in reverse.
 */
package app.detail;

import android.app.Dialog;
import android.app.assist.AssistContent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.annimon.stream.Collectors;
import com.annimon.stream.LongStream;
import com.annimon.stream.Stream;
import com.dalrato.wfmu.content.WFMUContentProvider;
import com.dalrato.wfmu.widget.Toolbar2;
import com.einzelcode.woofmoo.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.UpdatableBottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import app.archive.segments.ProviderBatchOps;
import app.collection.DiscogsSearchFragment;
import app.dialog.BottomSheetDialogBase;
import app.dialog.BottomSheetDialog;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.LiveShowLoader;
import discogs.DiscogsRequests;
import app.json.LastFmUtil;
import app.json.TrackInfo;
import app.lastfm.TrackInfoLoader;
import app.media.FragmentCallbacks;
import app.media.FragmentCallbacksKt;
import app.nowplaying.info.SegmentLastfmFragment;
import androidx.preference.PreferenceManager;
import app.spotify.search.SpotifySearchFragment;
import app.segments.ToStringFunction;
import app.text.TitleFormatter;
import app.ui.listeners.ThemedActivity;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import app.util.AppHelpers;
import app.util2.DurationFormat;
import app.menu.MenuUtils;
import data.provider.ProviderContract;
import okhttp3.HttpUrl;
import ui.statustoken.OptionsMenuHandler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the details-source and listener interfaces so the child pages (Last.fm, Discogs and
 * Spotify search) can read this dialog's track data and hand actions back to it.
 */
public final class SegmentInfoDialog extends BottomSheetDialogBase implements FragmentCallbacks, SegmentLastfmFragment.DetailsSource, DiscogsSearchFragment.SearchListener, SpotifySearchFragment.Listener {
    /**
     * Show-as-action value given to whichever menu pair is not pinned to the toolbar; 0 is
     * MenuItem.SHOW_AS_ACTION_NEVER, which moves that pair into the overflow.
     */
    public static final int defaultFlags = 0;

    /**
     * Implemented by the parent fragment or the activity; onAttach picks whichever implements it.
     * canBookmark gates the add-bookmark item, and onSegmentChanged is called whenever userLoved
     * changes.
     */
    public interface SegmentActionHost {
        boolean onAddBookmark(SegmentInfoDialog dialog);
        boolean canBookmark(SegmentInfoDialog dialog);
        void onSegmentChanged(SegmentInfoDialog dialog);
    }

    /**
     * Episode id of the live segment, written by the channel loader. While it is non-null,
     * getArchiveId returns null and getEpisodeId receives it as the fallback value.
     */
    public Integer archiveId;
    public ViewPager viewPager;

    /**
     * On each page change, calls T on the sheet behavior when the dialog and behavior exist, then
     * rebuilds the menu, because the current page's fragment contributes its own menu items.
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            final BottomSheetDialog dialog = (BottomSheetDialog) SegmentInfoDialog.this.getDialog();
            final UpdatableBottomSheetBehavior<FrameLayout> behavior = dialog == null ? null : dialog.behavior;
            if (behavior != null) {
                behavior.T();
            }
            onSearchTypeChanged();
        }
    };
    public TabLayout tabLayout;
    public Toolbar2 toolbar;
    public SharedPreferences prefs;
    /**
     * Tri-state Last.fm love flag: null means not yet known, and readers then fall back to
     * segment.userLoved. Only a non-null value survives recreation.
     */
    public Boolean userLoved;
    /**
     * Ids of the local bookmark rows for this track. An empty array means the track is not
     * bookmarked; the content observer also treats an empty array as "accept any id".
     */
    public long[] bookmarkedIds = new long[]{};
    public SegmentActionHost actionHost;
    /**
     * Last.fm info delivered by the segment loader; null until it loads and again after a loader
     * reset.
     */
    public TrackInfo segment;

    public SegmentPagerAdapter pagerAdapter;

    /**
     * Seeds userLoved from the loaded info only while userLoved is still null, so a value set
     * earlier by the user or restored state wins. The child Last.fm pages are updated only when
     * the reference actually changes, so passing the same object twice does nothing. Only pages of
     * type SegmentLastfmFragment that do not match FlagSetPredicate are passed to
     * ConfigurationConsumer.
     */
    public static void setSegment(@NonNull SegmentInfoDialog dialog, TrackInfo segment) {
        if (dialog.userLoved == null && segment != null) {
            dialog.setUserLoved(segment.userLoved);
        }
        if (segment != dialog.segment) {
            dialog.segment = segment;
            Stream.of(dialog.getChildFragmentManager().getFragments())
                    .select(SegmentLastfmFragment.class)
                    .filterNot(FlagSetPredicate.INSTANCE)
                    .forEach(new ConfigurationConsumer(dialog));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the sheet take heights other than its content height, and keeps the collapsed state
        // available.
        final BottomSheetBehavior behavior = ((BottomSheetDialog) getDialog()).behavior;
        behavior.setFitToContents(false);
        behavior.setSkipCollapsed(false);
        // Expands the sheet (3 is BottomSheetBehavior.STATE_EXPANDED) only on first creation, so a
        // recreated dialog keeps the state the user left it in.
        if (savedInstanceState == null) {
            behavior.setState(3);
        }
    }

    @Override
    public TrackInfo getDetails() {
        return segment;
    }

    /**
     * The preferences of a host activity that provides them, otherwise null.
     */
    public SharedPreferences getPreferences() {
        final FragmentActivity a = getActivity();
        return a instanceof ThemedActivity.PreferencesProvider ? ((ThemedActivity.PreferencesProvider) a).getPreferences() : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Looks at the parent fragment before the activity, and the first one that implements the
        // host wins. A null parent is dropped by the type filter, and the field stays null when
        // neither qualifies.
        actionHost = Stream.of(getParentFragment(), getActivity()).select(SegmentActionHost.class).findFirst().orElse(null);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme returns the style set by setStyle in onCreate, which runs before this method.
        return new BottomSheetDialog(requireContext(), getTheme());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog draws no frame; the BottomSheetDialogTheme style supplies the sheet look.
        setStyle(STYLE_NO_FRAME, R.style.BottomSheetDialogTheme);

        // The key is written only when userLoved was non-null, so a missing key restores to null
        // ("unknown").
        if (savedInstanceState != null) {
            userLoved = savedInstanceState.containsKey(LASTFM_TRACK_USER_LOVED_KEY) ? savedInstanceState.getBoolean(LASTFM_TRACK_USER_LOVED_KEY) : null;
        }
        final Integer episodeId = getEpisodeId();
        // Either branch yields the archive id from the arguments, because getArchiveId returns
        // that value whenever archiveId is null. The result is then combined with the episode id
        // by ifEqual.
        final Integer channelId = ProviderBatchOps.ifEqual(archiveId == null ? getArchiveId() : AppHelpers.getBundleInteger(getArguments(), ARCHIVE_ID_KEY), episodeId);
        prefs = getPreferences();

        final Context context = requireContext();
        // Built once per fragment instance from the arguments, which must exist because every
        // getter here dereferences getArguments. The adapter outlives view recreation and is
        // released only in onDestroy.
        pagerAdapter = new SegmentPagerAdapter(getChildFragmentManager(), context, prefs,
                (Uri) getArguments().getParcelable(IMAGE_KEY),
                getTitle(),
                getAlbum(),
                getArtist(),
                isSetBreak(),
                getStartOffset(),
                (Duration) getArguments().getSerializable(DURATION_KEY),
                getArguments().getCharSequence(LABEL_KEY),
                getYear(),
                getArguments().getCharSequence(COMMENTS_KEY),
                getArguments().getBoolean(NEW_KEY,false),
                (Instant) getArguments().getSerializable(DATE_PLAYED_KEY),
                getShowTitle(),
                getArguments().getCharSequence(SHOW_SUBTITLE_KEY),
                (Instant) getArguments().getSerializable(SHOW_DATE_PUBLISHED_KEY));

        final LoaderManager manager = LoaderManager.getInstance(this);
        // The flag defaults to true through the Builder constructor, but without a channel id
        // there is nothing to poll, so no loader starts.
        final boolean loadLiveSegment = getArguments().getBoolean(SHOULD_LOAD_LIVE_SEGMENT_KEY,false) && channelId != null;
        if (loadLiveSegment) {
            final Bundle args = new Bundle(1);
            args.putInt(CHANNEL_ID_KEY, channelId);
            manager.initLoader(CHANNEL_LOADER, args, channelLoaderCallbacks);
        }

        if (!isSetBreak()) {
            // Look up the track only when both title and artist are present
            if (Stream.of(getTitle(), getArtist()).map(AppHelpers::trimWhitespace).noneMatch(TextUtils::isEmpty)) {
                // With host preferences, the check is whether those preferences hold a Last.fm
                // session; without them, it falls back to the app-wide login check. The loader
                // uses the result to decide whether a signed-in user is required.
                final boolean authenticatedUserRequired = prefs == null ? LastFmUtil.isLoggedIn(context) : LastFmUtil.hasSession(context, prefs);
                final Bundle args = new Bundle(4);
                // Title and artist are trimmed here, matching the emptiness test above, so the
                // lookup never receives surrounding whitespace.
                args.putString(TRACK_KEY, AppHelpers.trimWhitespace(getTitle()).toString());
                args.putString(ARTIST_KEY, AppHelpers.trimWhitespace(getArtist()).toString());
                args.putBoolean(AUTO_CORRECT_KEY, true);
                args.putBoolean(AUTHENTICATED_USER_REQUIRED_KEY, authenticatedUserRequired);
                manager.initLoader(SEGMENT_LOADER, args, segmentLoaderCallbacks);
            }
        }
        // The menu lives on the dialog's own toolbar, so the fragment does not contribute to the
        // activity's options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_segment, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so late loader or observer callbacks cannot reach a detached host; every user of
        // the field reads it into a local first and checks for null.
        actionHost = null;
    }

    /**
     * One signal shared by every lookup task started by lookupTrack; cancelling it in
     * onDestroyView stops any task still running.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Lookup tasks report to this handler with message code 0, and the content observer is
     * dispatched on it as well.
     */
    public final Handler handler = new Handler(new MessageHandler(this));

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending work is cancelled and queued messages are dropped before the views below are
        // cleared, so no queued result runs against a null toolbar or pager.
        cancellationSignal.cancel();
        handler.removeCallbacksAndMessages(null);

        // Pairs with the registration in onViewCreated, so each view lifetime holds at most one
        // registration.
        requireContext().getContentResolver().unregisterContentObserver(contentObserver);

        // Listeners are detached before the toolbar reference is dropped, so they no longer hold
        // onto this fragment.
        toolbar.setNavigationOnClickListener(null);
        toolbar.setOnMenuItemClickListener(null);
        toolbar = null;

        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager = null;
        tabLayout = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released here rather than in onDestroyView because onCreate builds them and a new view
        // may reuse them.
        prefs = null;
        pagerAdapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Boolean userLoved = this.userLoved;
        // Nothing is stored for null, which lets onCreate tell "unknown" apart from "not loved".
        if (userLoved != null) {
            outState.putBoolean(LASTFM_TRACK_USER_LOVED_KEY, userLoved);
        }
    }

    @Override
    public void onProvideAssistContent(AssistContent outContent) {
        final Uri imageUri = getArguments().getParcelable(IMAGE_KEY);
        final CharSequence title = getTitle();
        final CharSequence artist = getArtist();
        final CharSequence album = getAlbum();
        try {
            final String jsonLd =
            new JSONObject()
                    .put("@context", "http://schema.org")
                    .put("@type","MusicRecording")
                    .put("image",imageUri == null ? null : imageUri.toString())
                    .put("name",title)
                    .put("byArtist",artist == null ? null : new JSONObject().put("@type","MusicGroup").put("name",artist))
                    .put("inAlbum",album == null ? null : new JSONObject().put("@type","MusicAlbum").put("name",album))
                    .toString();
            outContent.setStructuredData(jsonLd);
        } catch (JSONException ignored) {
            // Ignore
        }
    }

    /**
     * Returns null before the view exists, after it is destroyed, or when the pager index falls
     * outside the adapter's segment array.
     */
    public final Fragment getCurrentFragment() {
        if (viewPager == null) {
            return null;
        }
        final int currentItem = viewPager.getCurrentItem();
        if (currentItem >= 0 && currentItem < pagerAdapter.segments.length) {
            return pagerAdapter.getFragment(currentItem);
        }
        return null;
    }

    public final Integer getEpisodeId() {
        // The EPISODE_ID argument is read, with archiveId supplied as the fallback.
        return AppHelpers.getBundleIntegerOr(getArguments(), EPISODE_ID_KEY,archiveId);
    }

    public final Integer getArchiveId() {
        // Yields the ARCHIVE_ID argument only while no live episode id has been loaded; after the
        // channel loader sets archiveId this returns null.
        return archiveId == null ? AppHelpers.getBundleInteger(getArguments(), ARCHIVE_ID_KEY) : null;
    }

    public final CharSequence getTitle() {
        return getArguments().getCharSequence(TITLE_KEY);
    }

    public final CharSequence getArtist() {
        return getArguments().getCharSequence(ARTIST_KEY);
    }

    public final CharSequence getAlbum() {
        return getArguments().getCharSequence(ALBUM_KEY);
    }

    public final Integer getYear() {
        return AppHelpers.getBundleInteger(getArguments(), YEAR_KEY);
    }

    public final boolean isSetBreak() {
        return getArguments().getBoolean(SET_BREAK_KEY,false);
    }

    public final Duration getStartOffset() {
        return (Duration) getArguments().getSerializable(START_OFFSET_KEY);
    }

    public Parcelable getExtras() {
        return getArguments().getParcelable(EXTRAS_KEY);
    }

    /**
     * Builds a plain-text block with one line per known field, in this order: track fields, then
     * show title, subtitle, broadcast time, start offset, duration and comments. With
     * includeTrackDetails false (used for Discogs notes), title, artist, album, year, label and
     * duration are left out. In that case the start offset is kept only when the show title is
     * non-null.
     */
    public final String buildDetailsText(boolean includeTrackDetails) {
        final DurationFormat.DurationStyle style = DurationFormat.DurationStyle.NUMERIC;
        final List<Pair<Integer, ? extends Object>> contents = new ArrayList<>(9);
        // Handed to PairFormatter together with this fragment for formatting each header/value
        // pair.
        final Pair<Integer, Object> EMPTY = Pair.create(null,null);
        if (includeTrackDetails) {
            final CharSequence title = getTitle();
            if (!TextUtils.isEmpty(title)) {
                contents.add(Pair.create(R.string.header_title, title));
            }

            final CharSequence artist = getArtist();
            if (!TextUtils.isEmpty(artist)) {
                contents.add(Pair.create(R.string.header_artist, artist));
            }

            final CharSequence album = getAlbum();
            if (!TextUtils.isEmpty(album)) {
                contents.add(Pair.create(R.string.header_album, album));
            }

            final Integer year = getYear();
            if (year != null) {
                // The year is formatted with the locale's integer format rather than plain
                // toString.
                final String text = NumberFormat.getIntegerInstance().format(year);
                contents.add(Pair.create(R.string.header_year,text));
            }

            final CharSequence label = getArguments().getCharSequence(LABEL_KEY);
            if (!TextUtils.isEmpty(label)) {
                contents.add(Pair.create(R.string.header_label, label));
            }
        }

        final CharSequence showTitle = getShowTitle();
        if (!TextUtils.isEmpty(showTitle)) {
            contents.add(Pair.create(R.string.header_show, showTitle));
        }

        final CharSequence showSubtitle = getArguments().getCharSequence(SHOW_SUBTITLE_KEY);
        if (!TextUtils.isEmpty(showSubtitle)) {
            // The subtitle uses header id 0 instead of a string resource, so it is passed to the
            // formatter without a header.
            contents.add(Pair.create(0,showSubtitle));
        }

        final Instant showDatePublished = (Instant) getArguments().getSerializable(SHOW_DATE_PUBLISHED_KEY);
        if (showDatePublished != null) {
            // The broadcast line shows weekday, date and time in the device locale and time zone.
            final String text = DateUtils.formatDateTime(requireContext(), showDatePublished.toEpochMilli(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
            contents.add(Pair.create(R.string.header_broadcast, text));
        }

        // A non-null but empty show title still passes this check, unlike the TextUtils.isEmpty
        // test used for the show line above.
        if (includeTrackDetails || getShowTitle() != null) {
            final Duration startOffset = getStartOffset();
            if (startOffset != null) {
                final StringBuilder text = new StringBuilder(64);
                DurationFormat.appendDuration(text, startOffset, style, null);
                contents.add(Pair.create(R.string.header_start_offset, text));
            }

            if (includeTrackDetails) {
                final Duration duration = (Duration) getArguments().getSerializable(DURATION_KEY);
                if (duration != null) {
                    final StringBuilder text = new StringBuilder(64);
                    DurationFormat.appendDuration(text, duration, style, null);
                    contents.add(Pair.create(R.string.header_duration, text));
                }
            }
        }

        final CharSequence comments = getArguments().getCharSequence(COMMENTS_KEY);
        if (!TextUtils.isEmpty(comments)) {
            contents.add(Pair.create(R.string.header_comments, comments));
        }

        // Entries the formatter maps to null are dropped before joining with newlines. With
        // nothing to show, TextUtils.join returns an empty string, not null.
        return TextUtils.join("\n", Stream.of(contents).map(new PairFormatter(this,EMPTY)).withoutNulls().toArray(CharSequence[]::new));
    }

    /**
     * An explicit episode info URI from the arguments wins. Otherwise a show-playlist URI is built
     * from the episode id, and the result is null when neither is available.
     */
    public final Uri getEpisodeInfoUri() {
        final Uri infoUri = getArguments().getParcelable(EPISODE_INFO_URI_KEY);
        if (infoUri == null) {
            final Integer episodeId = getEpisodeId();
            if (episodeId != null) {
                return Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(episodeId).build().toString());
            }
        }
        return infoUri;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = (ViewPager) ViewCompat.requireViewById(view, R.id.pager);
        tabLayout = (TabLayout) ViewCompat.requireViewById(view, R.id.tabs);
        toolbar = (Toolbar2) ViewCompat.requireViewById(view, R.id.toolbar);
        final Context context = requireContext();

        // The title is formatted with set-break awareness, so a set break gets its own title text
        // even without a track title.
        final CharSequence formattedTitle = TitleFormatter.formatTitle(requireContext(), AppHelpers.toStringOrNull(getTitle()), isSetBreak(), true);

        toolbar.setNavigationOnClickListener(new ActionClickListener(this));
        toolbar.setOnMenuItemClickListener(new MenuItemClickListener(this));
        toolbar.setTitle(formattedTitle);
        final CharSequence artist = getArtist();
        if (!TextUtils.isEmpty(artist)) {
            toolbar.setSubtitle(artist);
        }

        // region Setup pager
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // With one page or fewer, the tab strip is hidden, since there is nothing to switch
        // between.
        tabLayout.setVisibility(pagerAdapter.segments.length <= 1 ? View.GONE : View.VISIBLE);
        // false here keeps the tabs from taking titles from the adapter automatically; the icons
        // are set explicitly below.
        tabLayout.setupWithViewPager(viewPager, false);
        // Walks every enum value, but only those present in the adapter's segment array get a tab,
        // and their position in that array is the tab index. Example: segments {A, C} gives C tab
        // index 1.
        Stream.of(SegmentPagerAdapter.Segment.values()).forEach(segment -> {
            final int index = Arrays.asList(pagerAdapter.segments).indexOf(segment);
            if (index == -1) return;
            final TabLayout.Tab tab = tabLayout.getTabAt(index);
            final int iconResId = segment.iconRes;
            if (iconResId == 0) {
                tab.setIcon((Drawable) null);
                return;
            }
            tab.setIcon(iconResId);
            final int tintResId = segment.colorRes;
            final Drawable icon = tintResId == 0 ? null : tab.getIcon();
            if (icon != null) {
                final ColorStateList tint = AppCompatResources.getColorStateList(context, tintResId);
                // mutate keeps the tint from spreading to other users of the same drawable
                // resource.
                icon.mutate().setTintList(tint);
            }
        });
        // Two tabs or fewer share the width evenly; with more tabs the layout mode decides whether
        // the strip scrolls.
        tabLayout.setTabMode(pagerAdapter.segments.length <= 2 ? TabLayout.MODE_FIXED : TabLayout.MODE_AUTO);
        // endregion

        context.getContentResolver().registerContentObserver(ProviderContract.SegmentBookmarks.CONTENT_URI, true, contentObserver);
        // A fresh local lookup runs for each new view. The menu is then inflated, and
        // onSearchTypeChanged rebuilds it with the right enablement and visibility.
        lookupTrack();
        final MenuInflater menuInflater = toolbar.getMenuInflater();
        inflateMenu(toolbar.getMenu(), menuInflater);
        onSearchTypeChanged();

        // The requested first page applies only on first creation, so a restored pager keeps its
        // page. Its index is taken from the enum's declaration order.
        if (savedInstanceState == null) {
            final SegmentPagerAdapter.Segment initialPage = (SegmentPagerAdapter.Segment) getArguments().getSerializable(INITIAL_PAGE_KEY);
            final int index = initialPage == null ? -1 : Arrays.asList(SegmentPagerAdapter.Segment.values()).indexOf(initialPage);
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }
    }

    public final CharSequence getShowTitle() {
        return getArguments().getCharSequence(SHOW_TITLE_KEY);
    }

    /*** Favorite (local) ***/
    public final ContentObserver contentObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // Routes the URI-less variant through the main path, where a null URI is ignored, so
            // only notifications that carry a URI cause a lookup.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null) {
                // Only the provider's URI types with ordinals 14 and 15 concern this dialog; for 15 the changed
                // id must be one of the bookmarked ids, unless none is known yet
                final int ordinal = WFMUContentProvider.UriType.fromCode(WFMUContentProvider.URI_MATCHER.match(uri)).ordinal();
                if (ordinal != 14) {
                    if (ordinal != 15) {
                        return;
                    }
                    // Example: with bookmarkedIds {7}, a change to row 9 is ignored and a change
                    // to row 7 starts a lookup. While the array is empty, any row id starts one.
                    final long changedId = ContentUris.parseId(uri);
                    if (bookmarkedIds.length != 0 && !LongStream.of(bookmarkedIds).anyMatch(id -> id == changedId)) {
                        return;
                    }
                }
                lookupTrack();
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes made by this app's own writes must also refresh the menu, so self
            // notifications are accepted.
            return true;
        }
    };

    @Override
    public void onEmptyViewAction(DiscogsSearchFragment parent) {
        // The web search needs a context, so the request is skipped once the fragment is detached.
        if (getContext() != null) {
            searchWeb();
        }
    }

    @Override
    public String buildNotes(DiscogsSearchFragment parent){
        // Only show-level fields go into the notes, since the Discogs search already carries the
        // track fields.
        final String details = buildDetailsText(false);
        return details == null ? null : details.toString();
    }
    @Override
    public boolean isEnabled() {
        // Delegates to launchWebSearch, which starts the search activity when one resolves; the
        // result is true only in that case.
        return launchWebSearch();
    }

    /**
     * Builds a Discogs site search URL of the form /search?type=all&track=…&artist=…&year=…. Each
     * parameter is removed before it is added, so it appears exactly once. OkHttp writes a null
     * value as a bare name; for example, with no artist the query contains "artist" without "=".
     * The URL opens in a custom tab, and the method always returns true.
     */
    public final boolean searchWeb() {
        final HttpUrl.Builder builder = DiscogsRequests.wwwBuilder();
        builder.addPathSegment("search");
        {
            builder.removeAllQueryParameters("type");
            builder.addQueryParameter("type", "all");
        }
        {
            final CharSequence title = getTitle();
            final CharSequence artist = getArtist();
            final Integer year = getYear();
            {
                final String value = title == null ? null : title.toString();
                builder.removeAllQueryParameters("track");
                builder.addQueryParameter("track", value);
            }
            {
                final String value = artist == null ? null : artist.toString();
                builder.removeAllQueryParameters("artist");
                builder.addQueryParameter("artist", value);
            }
            {
                final String value = year == null ? null : Integer.toString(year);
                builder.removeAllQueryParameters("year");
                builder.addQueryParameter("year", value);
            }
        }

        final Uri uri = Uri.parse(builder.build().toString());
        AppHelpers.openCustomTab(requireContext(), uri);
        return true;
    }

    public void reportShortcutUsed() {
        // ShortcutManager exists only from API 25 (N_MR1), so older devices skip the report.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
        final ShortcutManager manager = ContextCompat.getSystemService(requireContext(),ShortcutManager.class);
        if (manager != null) {
            manager.reportShortcutUsed("shortcut_id_show_track_information");
        }
    }

    /**
     * Does nothing when the value is unchanged. Otherwise the menu is rebuilt so love and unlove
     * swap, and the host is told that the segment changed.
     */
    public final void setUserLoved(Boolean value) {
        if (!Objects.equals(userLoved, value)) {
            userLoved = value;
            onSearchTypeChanged();

            final SegmentActionHost actionHost = this.actionHost;
            if (actionHost != null) {
                actionHost.onSegmentChanged(SegmentInfoDialog.this);
            }
        }
    }

    /**
     * Tracks which episode the channel is currently playing. A null result or a missing segment
     * resets archiveId to null, and the menu is rebuilt only when the id actually changed.
     */
    public final LoaderManager.LoaderCallbacks<LiveShowLoader.LiveSegmentResult> channelLoaderCallbacks = new LoaderManager.LoaderCallbacks<LiveShowLoader.LiveSegmentResult>() {
        @NonNull
        @Override
        public Loader<LiveShowLoader.LiveSegmentResult> onCreateLoader(int id, @NonNull Bundle args) {
            return new LiveShowLoader(requireContext(), args.getInt(CHANNEL_ID_KEY));
        }

        @Override
        public void onLoadFinished(@NonNull Loader<LiveShowLoader.LiveSegmentResult> loader, LiveShowLoader.LiveSegmentResult data) {
            final LiveShowLoader.LiveSegment segment = data == null ? null : data.segment;
            final Integer newEpisodeId = segment == null ? null : segment.episodeId;
            final boolean episodeIdChanged = !java.util.Objects.equals(archiveId, newEpisodeId);
            if (episodeIdChanged) {
                archiveId = newEpisodeId;
                SegmentInfoDialog.this.onSearchTypeChanged();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<LiveShowLoader.LiveSegmentResult> loader) {
        }
    };

    private static final String AUTHENTICATED_USER_REQUIRED_KEY = "AUTHENTICATED_USER_REQUIRED";
    private static final String AUTO_CORRECT_KEY = "AUTO_CORRECT";
    /**
     * Loader ids must differ within this fragment's LoaderManager, otherwise initLoader would
     * reuse the other loader.
     */
    private static final int CHANNEL_LOADER = 0;
    private static final int SEGMENT_LOADER = 1;

    /**
     * Feeds the Last.fm track info into setSegment. A reset clears it, so the child pages and the
     * menu fall back to the no-info state.
     */
    public final LoaderManager.LoaderCallbacks<TrackInfo> segmentLoaderCallbacks = new LoaderManager.LoaderCallbacks<TrackInfo>() {
        @Override
        public void onLoaderReset(@NonNull Loader<TrackInfo> loader) {
            setSegment(SegmentInfoDialog.this, null);
        }

        @NonNull
        @Override
        public Loader<TrackInfo> onCreateLoader(int id, Bundle args) {
            // The loader is started only from onCreate, where arguments are always supplied.
            if (args == null) throw new IllegalArgumentException();
            final boolean authenticatedUserRequired = args.getBoolean(AUTHENTICATED_USER_REQUIRED_KEY);
            final TrackInfoLoader loader = new TrackInfoLoader(requireContext(), prefs, true, args.getString(TRACK_KEY), args.getString(ARTIST_KEY), args.getBoolean(AUTO_CORRECT_KEY));
            loader.authenticatedUserRequired = authenticatedUserRequired;
            // onCreate does not put this key into the loader arguments, so Bundle.getString
            // returns null here.
            loader.userName = args.getString(USER_NAME_KEY);
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<TrackInfo> loader, TrackInfo data) {
            setSegment(SegmentInfoDialog.this, data);
        }
    };

    /**
     * Starts a new lookup task on each call, keyed by title, artist and album strings (null when
     * absent). Every task shares the dialog's cancellation signal and reports to the handler with
     * code 0.
     */
    public final ProviderBatchOps.SegmentLookupTask lookupTrack() {
        final ProviderBatchOps.SegmentLookupTask request = new ProviderBatchOps.SegmentLookupTask(requireContext(), cancellationSignal);
        request.setCallback(handler, 0);
        return (ProviderBatchOps.SegmentLookupTask) request.execute(new ProviderBatchOps.SegmentLookupTask.SegmentKey(AppHelpers.toStringOrNull(getTitle()), AppHelpers.toStringOrNull(getArtist()), AppHelpers.toStringOrNull(getAlbum())));
    }

    /**
     * Rebuilds the toolbar menu from scratch and recomputes each item's state from the arguments,
     * segment, userLoved, bookmarkedIds and the host. It returns early when no view exists. The
     * finally block lets the current page prepare its own items even if a step above throws; the
     * exception still propagates.
     */
    @Override
    public void onSearchTypeChanged() {
        if (toolbar == null) return;
        final Menu menu = toolbar.getMenu();
        // The items are inflated with the activity's inflater here, while onViewCreated uses the
        // toolbar's.
        final MenuInflater inflater = requireActivity().getMenuInflater();
        menu.clear();
        inflateMenu(menu, inflater);

        try {
            final Context context = requireContext();
            final Integer archiveId = getArchiveId();
            final Integer episodeId = getEpisodeId();
            final boolean setBreak = isSetBreak();
            final boolean hasShowPage = getEpisodeInfoUri() != null || episodeId != null;

            {
                final MenuItem item = menu.findItem(R.id.open_episode_web_page);
                item.setEnabled(hasShowPage);
            }
            {
                final MenuItem item = menu.findItem(R.id.web_search_segment);
                // A web search needs a title, and set breaks have no track to search for.
                final boolean result = !setBreak && !TextUtils.isEmpty(getTitle());
                item.setEnabled(result);
            }
            {
                final MenuItem item = menu.findItem(R.id.discogs_search_segment);
                // The Discogs item is hidden entirely, not just disabled, when the adapter has no
                // Discogs page.
                final boolean result = pagerAdapter.hasDiscogsInfo();
                item.setVisible(result);
            }
            {
                final MenuItem item = menu.findItem(R.id.copy_dialog_segment_link);
                final boolean canShare = ProviderBatchOps.hasBothIds(archiveId, episodeId) && getStartOffset() != null;
                item.setEnabled(canShare);
            }

            // The add and remove items are mutually exclusive because both depend on this flag.
            // Add also needs the host's permission, while remove only needs a host.
            final boolean hasBeenAdded = bookmarkedIds.length > 0;
            final MenuItem addSegmentToBookmarks = menu.findItem(R.id.add_segment_to_bookmarks);
            final MenuItem removeSegmentFromBookmarks = menu.findItem(R.id.remove_segment_from_bookmarks);
            final SegmentActionHost actionHost = this.actionHost;
            addSegmentToBookmarks.setVisible(actionHost != null && actionHost.canBookmark(this) && !setBreak && !hasBeenAdded);
            removeSegmentFromBookmarks.setVisible(this.actionHost != null && !setBreak && hasBeenAdded);

            {
                // All Last.fm items are hidden unless the host preferences hold a Last.fm session.
                final boolean lastfmVisible = prefs != null && LastFmUtil.hasSession(context, prefs);
                menu.setGroupVisible(R.id.group_dialog_segment_lastfm, lastfmVisible);
                if (lastfmVisible) {
                    final MenuItem loveTrack = menu.findItem(R.id.lastfm_love_segment);
                    final MenuItem unloveTrack = menu.findItem(R.id.lastfm_unlove_segment);

                    final boolean hasTitleAndArtist = !setBreak && Stream.of(getTitle(), getArtist()).map(AppHelpers::trimWhitespace).noneMatch(TextUtils::isEmpty);
                    // An explicit userLoved wins; otherwise the loaded segment's value is used,
                    // and null counts as not loved. Example: userLoved null and segment.userLoved
                    // true gives loved, so only "unlove" shows.
                    final boolean loved = Objects.equals(Boolean.TRUE, userLoved == null && segment != null ? segment.userLoved : userLoved);
                    loveTrack.setVisible(hasTitleAndArtist && !loved);
                    unloveTrack.setVisible(hasTitleAndArtist && loved);

                    // A user preference picks which pair sits in the toolbar: love/unlove or the
                    // bookmark add/remove pair. The other pair gets defaultFlags and moves to the
                    // overflow. When Last.fm is hidden, the bookmark items keep the flags from the
                    // menu XML.
                    final boolean preferLoveToAddToFavorites; {
                        final SharedPreferences integrationPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        final boolean defaultValue = Boolean.parseBoolean(getString(R.string.preference_integration_lastfm_prefer_love_default_value));
                        preferLoveToAddToFavorites = integrationPreferences.getBoolean(context.getString(R.string.preference_integration_lastfm_prefer_love_key), defaultValue);
                    }
                    @NonNull
                    final Stream<MenuItem> lastfmActionItemStream = Stream.of(loveTrack, unloveTrack);
                    lastfmActionItemStream.forEach(item -> item.setShowAsActionFlags(preferLoveToAddToFavorites ? MenuItem.SHOW_AS_ACTION_ALWAYS : defaultFlags));

                    @NonNull
                    final Stream<MenuItem> addOrDeleteFavoriteItemStream = Stream.of(addSegmentToBookmarks, removeSegmentFromBookmarks);
                    addOrDeleteFavoriteItemStream.forEach(item -> item.setShowAsActionFlags(preferLoveToAddToFavorites ? defaultFlags : MenuItem.SHOW_AS_ACTION_ALWAYS));
                }
            }
        } finally {
            final Fragment fragment = getCurrentFragment();
            if (fragment instanceof OptionsMenuHandler) {
                final OptionsMenuHandler handler = (OptionsMenuHandler) fragment;
                if (handler.showsOptionsMenu()) {
                    handler.prepareMenu(menu);
                }
            }
        }
    }

    /**
     * Shows icons for overflow items, inflates the dialog menu and applies the favorite and love
     * tints. The finally block lets the current page add its own items even if a step above
     * throws. Requires a non-null toolbar.
     */
    public final void inflateMenu(Menu menu, MenuInflater inflater) {
        try {
            MenuUtils.setOptionalIconsVisible(menu, true);
            inflater.inflate(R.menu.dialog_segment, menu);

            AppHelpers.tintMenuForActionBar(toolbar.getContext(), menu, R.id.add_segment_to_bookmarks, R.id.lastfm_love_segment);
            final Context context = requireContext();
            AppHelpers.tintMenuItems(AppCompatResources.getColorStateList(context, R.color.favorite), menu, R.id.remove_segment_from_bookmarks);
            AppHelpers.tintMenuItems(AppCompatResources.getColorStateList(context, R.color.lastfm_love), menu, R.id.lastfm_unlove_segment);
        } finally {
            final Fragment fragment = getCurrentFragment();
            if (fragment instanceof OptionsMenuHandler) {
                final OptionsMenuHandler handler = (OptionsMenuHandler) fragment;
                if (handler.showsOptionsMenu()) {
                    handler.inflateMenu(menu, inflater);
                }
            }
        }
    }

    /**
     * Builds an ACTION_WEB_SEARCH intent whose "query" extra joins artist, title and album with "
     * - ". Empty parts are dropped, the rest are trimmed, and duplicates are removed. Example:
     * "Band", "Song", "Song " gives "Band - Song". Returns null when the title is empty.
     */
    public static Intent buildWebSearchIntent(CharSequence title, CharSequence artist, CharSequence album) {
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        final List<String> parts = Stream.of(artist, title, album)
                .filterNot(TextUtils::isEmpty)
                .map(ToStringFunction.INSTANCE)
                .map(String::trim)
                .distinct()
                .collect(Collectors.<String>toList());
        final SpannableStringBuilder query = AppHelpers.joinWithSeparator(" - ", parts);
        final Intent intent = new Intent("android.intent.action.WEB_SEARCH");
        intent.putExtra("query", query.toString());
        return intent;
    }

    /**
     * Returns false when there is no title, when the title is empty (no intent is built), or when
     * no activity handles web search. Otherwise it starts the search and returns true.
     */
    public final boolean launchWebSearch() {
        final CharSequence title = getTitle();
        if (title == null) {
            return false;
        }
        final CharSequence artist = getArtist();
        final CharSequence album = getAlbum();
        final Intent intent = buildWebSearchIntent(title, artist, album);
        final PackageManager pm = requireContext().getPackageManager();
        final ComponentName component = intent == null ? null : intent.resolveActivity(pm);
        if (component == null) {
            return false;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onSaveState(Bundle bundle) {
        FragmentCallbacksKt.dispatchCreate(this, bundle);
    }

    /**
     * Keys of the argument Bundle filled by Builder and read by the getters.
     * LASTFM_TRACK_USER_LOVED is a saved-state key, while CHANNEL_ID, TRACK and USER_NAME key
     * loader arguments; ARTIST is used both as an argument key and as a loader argument key.
     */
    private static final String SHOW_DATE_PUBLISHED_KEY = "SHOW_DATE_PUBLISHED";
    private static final String COMMENTS_KEY = "COMMENTS";
    private static final String DURATION_KEY = "DURATION";
    private static final String LABEL_KEY = "LABEL";
    private static final String START_OFFSET_KEY = "START_OFFSET";
    private static final String SHOW_TITLE_KEY = "SHOW_TITLE";
    private static final String SHOW_SUBTITLE_KEY = "SHOW_SUBTITLE";
    private static final String YEAR_KEY = "YEAR";
    private static final String ALBUM_KEY = "ALBUM";
    private static final String ARTIST_KEY = "ARTIST";
    private static final String TITLE_KEY = "TITLE";
    private static final String SET_BREAK_KEY = "SET_BREAK";
    private static final String IMAGE_KEY = "IMAGE";
    private static final String EPISODE_ID_KEY = "EPISODE_ID";
    private static final String ARCHIVE_ID_KEY = "ARCHIVE_ID";
    private static final String EPISODE_INFO_URI_KEY = "EPISODE_INFO_URI";
    private static final String INITIAL_PAGE_KEY = "INITIAL_PAGE";
    private static final String LASTFM_TRACK_USER_LOVED_KEY = "LASTFM_TRACK_USER_LOVED";
    private static final String NEW_KEY = "NEW";
    private static final String DATE_PLAYED_KEY = "DATE_PLAYED";
    private static final String SHOULD_LOAD_LIVE_SEGMENT_KEY = "SHOULD_LOAD_LIVE_SEGMENT";
    private static final String EXTRAS_KEY = "EXTRAS";
    private static final String CHANNEL_ID_KEY = "CHANNEL_ID";
    private static final String TRACK_KEY = "TRACK";
    private static final String USER_NAME_KEY = "USER_NAME";

    public enum PostExecuteAction {
        ON_POST_EXECUTE_QUERY_FAVORITE_SEGMENTS, ON_POST_EXECUTE_DELETE_FAVORITE_SEGMENTS, ON_POST_EXECUTE_LASTFM_LOVE, ON_POST_EXECUTE_LASTFM_UNLOVE
    }

    /**
     * Fluent builder for the dialog's arguments. Most setters remove the key when given null, so
     * the getters see the field as absent. build attaches this builder's Bundle to a new dialog.
     */
    public static final class Builder {
        public final Bundle arguments = new Bundle(20);

        public SegmentInfoDialog build() {
            final Bundle arguments = this.arguments;
            final SegmentInfoDialog dialog = new SegmentInfoDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        public Builder() {
            // Live-segment polling is on by default; callers turn it off with
            // setShouldLoadLiveSegment(false).
            setShouldLoadLiveSegment(true);
        }

        public Builder setAlbum(CharSequence album) {
            AppHelpers.putCharSequenceOrRemove(arguments, ALBUM_KEY, album);
            return this;
        }

        public Builder setArtist(CharSequence artist) {
            AppHelpers.putCharSequenceOrRemove(arguments, ARTIST_KEY, artist);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            AppHelpers.putCharSequenceOrRemove(arguments, TITLE_KEY, title);
            return this;
        }

        public Builder setArchiveId(Integer id) {
            AppHelpers.putIntegerOrRemove(arguments, ARCHIVE_ID_KEY, id);
            return this;
        }

        public Builder setEpisodeId(Integer id) {
            AppHelpers.putIntegerOrRemove(arguments, EPISODE_ID_KEY, id);
            return this;
        }

        public Builder setSetBreak(boolean setBreak) {
            arguments.putBoolean(SET_BREAK_KEY, setBreak);
            return this;
        }

        public Builder setImage(Uri imageUri) {
            final Bundle arguments = this.arguments;
            if (imageUri == null) {
                arguments.remove(IMAGE_KEY);
            } else {
                arguments.putParcelable(IMAGE_KEY, imageUri);
            }
            return this;
        }

        public Builder setShowTitle(CharSequence value) {
            AppHelpers.putCharSequenceOrRemove(arguments, SHOW_TITLE_KEY, value);
            return this;
        }

        public Builder setShowSubtitle(CharSequence value) {
            AppHelpers.putCharSequenceOrRemove(arguments, SHOW_SUBTITLE_KEY, value);
            return this;
        }

        public Builder setComments(CharSequence value) {
            AppHelpers.putCharSequenceOrRemove(arguments, COMMENTS_KEY, value);
            return this;
        }

        public Builder setYear(Integer year) {
            AppHelpers.putIntegerOrRemove(arguments, YEAR_KEY, year);
            return this;
        }

        public Builder setLabel(CharSequence label) {
            AppHelpers.putCharSequenceOrRemove(arguments, LABEL_KEY, label);
            return this;
        }

        public Builder setStartOffset(Duration startOffset) {
            AppHelpers.putSerializableOrRemove(arguments, START_OFFSET_KEY, startOffset);
            return this;
        }

        public Builder setDuration(Duration duration) {
            AppHelpers.putSerializableOrRemove(arguments, DURATION_KEY, duration);
            return this;
        }

        public Builder setNew(boolean flag) {
            arguments.putBoolean(NEW_KEY, flag);
            return this;
        }

        public Builder setEpisodeInfoUri(Uri uri) {
            final Bundle arguments = this.arguments;
            if (uri == null) {
                arguments.remove(EPISODE_INFO_URI_KEY);
            } else {
                arguments.putParcelable(EPISODE_INFO_URI_KEY, uri);
            }
            return this;
        }

        public Builder setExtras(Parcelable extras) {
            // Unlike the other nullable setters, a null value is stored as a null entry instead of
            // removing the key.
            arguments.putParcelable(EXTRAS_KEY, extras);
            return this;
        }

        public Builder setShouldLoadLiveSegment(boolean flag) {
            arguments.putBoolean(SHOULD_LOAD_LIVE_SEGMENT_KEY, flag);
            return this;
        }

        /**
         * Copies a live segment's episode id, image, title, album, artist and set-break flag. The
         * raw show name becomes the show title. Live polling stays enabled through the no-argument
         * constructor.
         */
        public Builder(@NonNull LiveShowLoader.LiveSegment item) {
            this();
            setEpisodeId(item.episodeId);
            setImage(item.imageUri);
            setTitle(item.title);
            setAlbum(item.album);
            setArtist(item.artist);
            setSetBreak(item.setBreak);
            setShowTitle(item.rawShowName);
        }
    }
}
