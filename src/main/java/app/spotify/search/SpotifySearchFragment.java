/*
 * Searches Spotify for tracks that match the title, artist, album and year passed in the fragment
 * arguments, and shows them in a paged, sticky-header list with play, queue, like, add-to-playlist
 * and context-menu actions. Search parameters flow from the arguments and the current field mask
 * through buildSearchArgs into loader 0. onCreateLoader turns them into a TrackSearchLoader, and
 * onLoadFinished hands each page to the TrackListAdapter, broadening to a free-text query once
 * when a field search finds nothing. Network actions share one CancellationSignal and one Handler,
 * and their result codes 0 to 3 line up with the PostExecuteAction ordinals. The adapter is
 * created in onCreate before any view exists and released in onDestroy, so callbacks arriving
 * outside that window check it for null.
 */
package app.spotify.search;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.text.Annotation;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;
import com.spotify.android.appremote.api.ConnectionParams;
import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.SpotifyAppRemote;

import app.actionbar.VisibilityBinder;
import app.detail.ItemDetailFragment;
import app.json.ContainsTracksRequestMapper;
import app.json.PlaylistTracksRequestFactory;
import app.json.RequestArrayFactory;
import app.json.SpotifyAuth;
import app.menu.MenuUtils;
import androidx.preference.PreferenceManager;
import app.spotify.loader.PagedLoader;
import app.spotify.loader.TrackSearchLoader;
import app.ui.headers.StickyHeaderAdapter;
import app.util.AppHelpers;
import app.util2.ViewUtils;
import app.util2.ViewUtils2;
import dialog.MessageDialogFragment;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import playlist.ui.AddToPlaylistDialog;
import ui.statustoken.OptionsMenuHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import com.annimon.stream.Collectors;
import com.annimon.stream.operator.ObjDistinct;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.internal.Params;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.items.IFlexible;
import util.ArrayUtils;

public final class SpotifySearchFragment extends ItemDetailFragment implements LoaderManager.LoaderCallbacks<PagedLoader.PageCollection<SpotifyAuth.JsonParsers.TrackPage>>, FlexibleAdapter.EndlessScrollListener, FlexibleAdapter.OnItemClickListener, StickyHeaderAdapter.AttachListener, EmptyViewHelper.OnEmptyViewListener, OptionsMenuHandler, MessageDialogFragment.Listener, ItemDetailFragment.ItemClickListener, ItemDetailFragment.ItemLongClickListener, AddToPlaylistDialog.Callbacks, ItemDetailFragment.AnnotationClickListener {
    /**
     * Tags are built by joining the simple class name and a suffix with a dot, for example
     * "SpotifySearchFragment.DIALOG_GENERIC". showDialog and the add-to-playlist path look an
     * earlier dialog up by its tag in the child fragment manager and remove it before showing the
     * new one.
     */
    public static final String GENERIC_DIALOG_TAG = TextUtils.join(".", new String[]{SpotifySearchFragment.class.getSimpleName(), "DIALOG_GENERIC"});
    public static final String UPSELL_DIALOG_TAG = TextUtils.join(".", new String[]{SpotifySearchFragment.class.getSimpleName(), "DIALOG_UPSELL"});
    public static final String PLAYLIST_DIALOG_TAG = TextUtils.join(".", new String[]{SpotifySearchFragment.class.getSimpleName(), "SELECT_PLAYLIST"});

    /**
     * Default field mask, applied by onCreate on a fresh start and by the search_default menu
     * item. Its order TITLE, ALBUM, ARTIST, YEAR is also the order prepareMenu uses to list the
     * fields in the default item's title.
     */
    public static final List<HeaderField> SEARCH_FIELDS = Collections.unmodifiableList(Arrays.asList(HeaderField.TITLE, HeaderField.ALBUM, HeaderField.ARTIST, HeaderField.YEAR));

    /**
     * Receives the results of the SpotifyAuth requests started here, tagged with codes 0 (save), 1
     * (remove saved), 2 (check saved) and 3 (add to playlist). onDestroyView drops its pending
     * messages so no result is delivered after the view is gone.
     */
    public final Handler handler = new Handler(new LoadMessageHandler(this));
    /**
     * One signal serves the whole fragment. onDestroyView cancels it and nothing here resets it,
     * so afterwards connectSpotify fails at once and the request paths that test it start no new
     * task.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * Spotify user id reported by AddToPlaylistDialog, handed back to later dialogs and kept
     * across instance-state saves.
     */
    public String currentUserId;
    /**
     * Cached App Remote connection that connectSpotify reuses; onStop disconnects it and clears
     * it.
     */
    public SpotifyAppRemote appRemote;
    public FlexibleRecyclerView recyclerView;
    public EmptyFrameLayout emptyView;
    public ProgressBar progressBar;
    public TrackListAdapter adapter;
    /**
     * Adapter state restored in onCreate and held until onAttached has put the adapter on the
     * RecyclerView; it is applied once and then cleared.
     */
    public Bundle savedAdapterState;
    public VisibilityBinder scrollHelper;
    /**
     * Set by the first onAttached that has a RecyclerView, so the adapter is placed on the view
     * and its saved state restored only once.
     */
    public boolean adapterAttached;
    public SharedPreferences preferences;
    /**
     * Host callback taken in onAttach from the parent fragment first, then the activity; null when
     * neither implements Listener.
     */
    public Listener listener;

    /**
     * Returns -1 and shows nothing when getContext() is null. Otherwise it shows the generic error dialog,
     * with R.string.error_unknown as the final fallback text.
     */
    public static int showErrorMessage(SpotifySearchFragment fragment, Throwable error) {
        // Without a context no string resources or dialogs can be used, so nothing is shown.
        if (fragment.getContext() == null) {
            return -1;
        }

        // select(CharSequence.class) drops null entries, so an error with a null message falls
        // through to its toString text, for example the bare exception class name.
        return fragment.showErrorDialog(fragment.getString(R.string.message_exception,
                (CharSequence) Stream.of(new String[]{error.getLocalizedMessage(), error.toString()})
                        .select(CharSequence.class)
                        .filterNot(TextUtils::isEmpty)
                        .findFirst()
                        .orElse(fragment.getText(R.string.error_unknown))));
    }

    @Override
    public void onUpdateEmptyDataView(int itemCount) {
        // Only an empty list gets the explanatory headline and subhead; with any items present the
        // method returns without touching the views.
        EmptyFrameLayout view = this.emptyView;
        if (view == null || itemCount != 0) {
            return;
        }

        final TextView headlineTextView = view.getHeadlineTextView();
        final EnumSet<HeaderField> modeMask = this.fieldMask;
        headlineTextView.setVisibility(View.VISIBLE);

        // A specific headline is used only when the mask holds exactly one field. For a mask of
        // {ARTIST} the artist headline is shown, while {YEAR} alone or any mask of two or more
        // fields keeps the generic headline.
        int headlineStringId = R.string.empty_data_spotify_search_headline;
        if (modeMask.size() == 1) {
            if (modeMask.contains(HeaderField.ARTIST)) {
                headlineStringId = R.string.empty_data_spotify_search_headline_artist;
            } else if (modeMask.contains(HeaderField.ALBUM)) {
                headlineStringId = R.string.empty_data_spotify_search_headline_album;
            } else if (modeMask.contains(HeaderField.TITLE)) {
                headlineStringId = R.string.empty_data_spotify_search_headline_title;
            }
        }
        headlineTextView.setText(headlineStringId);

        final String title = getTitle();
        final String artist = getArtist();
        final String album = getAlbum();
        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasArtist = !TextUtils.isEmpty(artist);
        boolean hasAlbum = !TextUtils.isEmpty(album);
        CharSequence text;
        // With no title, artist or album the default subhead is used as is, and the branch below,
        // with its suffix and placeholder substitution, is skipped.
        if ((text = hasTitle || hasAlbum || hasArtist ? null : getText(R.string.empty_data_spotify_search_subhead_default)) == null) {
            final int messageId;
            // Picks the message for the exact combination of present fields. For example, a title
            // and an album without an artist select the title_album message.
            if (hasTitle && hasArtist && hasAlbum) {
                messageId = R.string.empty_data_search_subhead_title_artist_album;
            } else if (hasTitle && hasArtist) {
                messageId = R.string.empty_data_search_subhead_title_artist;
            } else if (hasTitle && hasAlbum) {
                messageId = R.string.empty_data_search_subhead_title_album;
            } else if (hasTitle) {
                messageId = R.string.empty_data_search_subhead_title;
            } else if (hasArtist && hasAlbum) {
                messageId = R.string.empty_data_search_subhead_artist_album;
            } else if (hasArtist) {
                messageId = R.string.empty_data_search_subhead_artist;
            } else if (hasAlbum) {
                messageId = R.string.empty_data_search_subhead_album;
            } else {
                messageId = R.string.empty_data_spotify_search_subhead_default;
            }

            text = getText(messageId);
            if (messageId != R.string.empty_data_spotify_search_subhead_default) {
                SpannableStringBuilder sb = new SpannableStringBuilder(text);
                // The suffix is added only for a field-restricted search, since an empty mask
                // already means the broadest query.
                if (!modeMask.isEmpty()) {
                    sb.append("\n\n").append(getText(R.string.empty_data_spotify_search_subhead_suffix));
                }
                sb.append("\n\n").append(getText(R.string.empty_data_search_subhead_search_web_intent));
                // The spans are collected before any replacement. getSpanStart and getSpanEnd are
                // asked per span at the moment of replacing, so earlier replacements that shift
                // the text do not put later ones at the wrong offsets.
                final Object[] spans = sb.getSpans(0, sb.length(), Annotation.class);
                String replacement;
                for (Object span : spans) {
                    // Annotation values artist_only, album_only and title_only mark placeholders
                    // that are swapped for the matching argument. Any other annotation, such as
                    // one the linkify step or onAnnotationClick relies on, is left in place.
                    switch (((Annotation) span).getValue()) {
                        case "artist_only":
                            replacement = artist;
                            break;
                        case "album_only":
                            replacement = album;
                            break;
                        case "title_only":
                            replacement = title;
                            break;
                        default:
                            continue;
                    }

                    // A null value leaves the placeholder text of the string resource in place
                    // rather than deleting it.
                    if (replacement != null) {
                        sb.replace(sb.getSpanStart(span), sb.getSpanEnd(span), replacement);
                    }
                }

                text = sb;
            }
        }

        // setTextOrHide hides the subhead view when the linkified text leaves nothing to show.
        ViewUtils2.setTextOrHide(this.emptyView.getSubheadTextView(), this.emptyView.linkify(text));
    }

    @Override
    public void noMoreLoad(int newItemsSize) {
    }

    @Override
    public void onUpdateEmptyFilterView(int newItemsSize) {
    }

    @Override
    public void onAnnotationClick(@NonNull View widget) {
        // Every annotation link opens the Spotify web address built by SpotifyAuth in a custom
        // tab, whichever widget was clicked.
        final Uri uri = Uri.parse(SpotifyAuth.createSpotifyWebUrlBuilder().build().toString());
        AppHelpers.openCustomTab(requireContext(), uri);
    }

    public final ComponentName resolveSpotifyIntent(@NonNull SpotifyAuth.JsonParsers.Track track) {
        // Only the "spotify" entry of the track's external URLs is used. Without it no tab is
        // opened and null is returned; otherwise the result of openCustomTab is returned.
        final HttpUrl url = track.externalUrls.get("spotify");
        return url == null ? null : AppHelpers.openCustomTab(requireContext(), Uri.parse(url.toString()));
    }

    @Override
    public boolean showsOptionsMenu() {
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent fragment is checked before the activity, so a host fragment that implements
        // Listener wins over the activity.
        listener = (Listener) Stream.of(new Object[]{this.getParentFragment(), getActivity()}).select(Listener.class).findFirst().orElse(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public final boolean copyWebUrl(@NonNull HttpUrl url) {
        // The clipboard is looked up through the application context. The method returns false
        // when the service is unavailable, and true once the URI clip, which has no label, has
        // been set.
        final ClipboardManager clipboard = ContextCompat.getSystemService(requireContext().getApplicationContext(), ClipboardManager.class);
        if (clipboard == null) {
            return false;
        }

        clipboard.setPrimaryClip(ClipData.newUri(null, null, Uri.parse(url.toString())));
        return true;
    }

    @Override
    public boolean onItemClick(@NonNull View view, int childAdapterPosition) {
        // Only track rows react to a click, by opening the track's Spotify web page; header rows
        // and other items are ignored.
        final IFlexible listItem = this.adapter.getItem(childAdapterPosition);
        if (listItem instanceof SpotifyTrackItem) {
            resolveSpotifyIntent(((SpotifyTrackItem) listItem).track);
        }
        return false;
    }

    public final void connectSpotify(final Connector.ConnectionListener listener) {
        // A canceled signal means the view has been destroyed, so the caller gets an
        // OperationCanceledException instead of a new connection attempt.
        if (cancellationSignal.isCanceled()) {
            listener.onFailure(new OperationCanceledException());
            return;
        }

        final SpotifyAppRemote appRemote = this.appRemote;
        // A connection kept from an earlier call is handed back at once, with no new connect round
        // trip.
        if (appRemote != null) {
            listener.onConnected(appRemote);
            return;
        }

        final Context context = requireContext();
        final ConnectionParams.Builder builder = SpotifyAuth.newConnectionParams();
        // showAuthView(true) lets the Spotify app show its authorization screen when the user has
        // not yet granted access.
        builder.showAuthView(true);

        SpotifyAppRemote.connect(context, builder.build(), new Connector.ConnectionListener() {
            @Override
            public void onFailure(Throwable error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }

            @Override
            public void onConnected(SpotifyAppRemote appRemote) {
                // The connection is cached before the caller is notified, so a second action
                // during the same start period reuses it until onStop disconnects it.
                SpotifySearchFragment.this.appRemote = appRemote;
                if (listener != null) {
                    listener.onConnected(appRemote);
                }
            }
        });
    }

    @NonNull
    @Override
    public Loader<PagedLoader.PageCollection<SpotifyAuth.JsonParsers.TrackPage>> onCreateLoader(int id, Bundle args) {
        // The bar is shown for each new load and hidden again in onLoadFinished or onLoaderReset.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        final Context context = requireContext();
        final Bundle extras = new Bundle(2);
        // args must not be null. A non-empty QUERY selects a free-text search; otherwise the
        // separate TITLE, ARTIST, ALBUM and YEAR values drive a field search, and any of them may
        // be absent.
        final String query = args.getString("QUERY");
        final TrackSearchLoader loader;

        if (!TextUtils.isEmpty(query)) {
            loader = new TrackSearchLoader(context, false, preferences, query);
        } else {
            loader = new TrackSearchLoader(
                    context,
                    false,
                    preferences,
                    args.getString("TITLE"),
                    args.getString("ARTIST"),
                    args.getString("ALBUM"),
                    AppHelpers.getBundleInteger(args, "YEAR")
            );
        }

        // Set by restartLoader for the refresh action, so the loader bypasses cached responses.
        if (args.getBoolean("LOADER_FORCE_NETWORK")) {
            loader.freshCacheControl = CacheControl.FORCE_NETWORK;
        }

        if (args.containsKey("OFFSET")) {
            loader.setOffset(args.getInt("OFFSET"));
        }

        if (args.containsKey("LIMIT")) {
            loader.setLimit(args.getInt("LIMIT"));
        }

        final boolean includeExternal = args.getBoolean("INCLUDE_EXTERNAL_AUDIO");
        HttpUrl.Builder sb = loader.getRequestBuilder();
        // The parameter is removed first in both cases so it never appears twice. Neither
        // buildSearchArgs nor restartLoader sets INCLUDE_EXTERNAL_AUDIO, so on those paths
        // include_external is stripped.
        if (includeExternal) {
            sb.removeAllQueryParameters("include_external");
            sb.addQueryParameter("include_external", "audio");
        } else {
            sb.removeAllQueryParameters("include_external");
        }

        // The loader keeps no reference to args, so the fallback permission travels in its
        // savedState bundle for onLoadFinished to read.
        if (args.getBoolean("CAN_FALLBACK")) {
            extras.putBoolean("CAN_FALLBACK", true);
        }

        loader.savedState = extras;
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<PagedLoader.PageCollection<SpotifyAuth.JsonParsers.TrackPage>> loader, PagedLoader.PageCollection<SpotifyAuth.JsonParsers.TrackPage> data) {
        if (adapter != null) {
            final Bundle extras = (Bundle) ((TrackSearchLoader) loader).savedState;
            if (data != null) {
                int total = data.getTotal();
                // Falls back once from a field search that found nothing. For example, TITLE "Foo"
                // and ARTIST "Bar" with zero results clear the mask, and buildSearchArgs then
                // sends QUERY "Foo Bar". restartLoader(false, false) removes CAN_FALLBACK, so the
                // broad search cannot trigger another fallback. The early return leaves the
                // progress bar visible for the new load.
                if (total == 0 && adapter.getItemCount() == 0 && extras.getBoolean("CAN_FALLBACK") && !fieldMask.isEmpty()) {
                    updateFieldMask(Collections.emptyList());
                    restartLoader(false, false);
                    return;
                }

                // The reported total becomes the endless-scroll target, so onLoadMore stops asking
                // for pages once the adapter reaches it.
                adapter.setEndlessTargetCount(total);
            }

            // Results are appended in endless mode only while the adapter has an expansion
            // listener set.
            final boolean endless = adapter.expansionListener != null;
            adapter.updateTracks(data, endless);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<PagedLoader.PageCollection<SpotifyAuth.JsonParsers.TrackPage>> loader) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (adapter == null) {
            return;
        }

        // Clearing the adapter here stops it holding pages from a loader that is being discarded.
        adapter.updateTracks(null, false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_segment_search_spotify, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        final Resources r = getResources();
        progressBar = (ProgressBar) ViewCompat.requireViewById(view, R.id.progress);
        recyclerView = (FlexibleRecyclerView) ViewCompat.requireViewById(view, R.id.recycler);
        emptyView = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_data);

        final Context context = requireContext();
        TypedValue mv = new TypedValue();
        // complexToFloat yields the number in the resource's own unit, not in pixels; for example
        // a margin_dense of 8dp gives 8 here.
        r.getValue(R.dimen.margin_dense, mv, true);
        float zMargin = TypedValue.complexToFloat(mv.data);

        final FlexibleItemDecoration decoration = new FlexibleItemDecoration(context);
        decoration.addItemViewType(R.layout.item_spotify_search_track, (int) zMargin);
        decoration.withEdge(true);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setHasFixedSize(true);

        recyclerView.setOnCreateContextMenuListener(this);

        recyclerView.setItemAnimator(this.createBottomTransition());

        // On a fresh start the adapter is attached now. After a restore it is attached in
        // onAttached, which applies savedAdapterState at the same time.
        if (savedInstanceState == null) {
            recyclerView.setAdapter(adapter);
        }

        // Interactions on the empty-state view are handled by EmptyStateListener, which is given
        // this fragment.
        emptyView.setOnInteractionListener(new EmptyStateListener(this));

        // A fragment that was already marked visible before its view existed starts its loader
        // now, through the same path a later visibility change takes.
        if (getUserVisibleHint()) {
            this.setUserVisibleHint(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loader 0 is initialized only when no loader exists or it has not started, so returning
        // to the page does not discard results already loaded.
        if (isVisibleToUser && getContext() != null) {
            final LoaderManager lm = LoaderManager.getInstance(this);
            Loader<?> loader = lm.getLoader(0);
            if (loader == null || !loader.isStarted()) {
                lm.initLoader(0, buildSearchArgs(), this);
            }
        }

        if (isVisibleToUser && recyclerView != null) {
            // Nudging the scroll bars shows the user that the list can be scrolled when the page
            // becomes visible.
            ViewUtils.nudgeScrollBars(recyclerView);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The field mask and cached user id are stored along with the adapter state. adapter must
        // be non-null here, which holds between onCreate and onDestroy.
        outState.putSerializable("FIELD_MASK", this.fieldMask);

        if (currentUserId != null) {
            outState.putString("CURRENT_USER_ID", currentUserId);
        }

        final Bundle bundle = new Bundle();
        adapter.onSaveInstanceState(bundle);
        outState.putBundle("ADAPTER_STATE", bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        final SpotifyAppRemote appRemote = this.appRemote;
        if (appRemote != null) {
            // Disconnecting on every stop keeps the App Remote connection tied to the visible
            // period; connectSpotify opens a new one after clearing.
            SpotifyAppRemote.disconnect(appRemote);
            this.appRemote = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh instance starts with the default mask. A restored one reads back its adapter
        // state and user id; the mask is not set from savedInstanceState on this path.
        if (savedInstanceState == null) {
            this.updateFieldMask(SEARCH_FIELDS);
        } else {
            this.savedAdapterState = savedInstanceState.getBundle("ADAPTER_STATE");
            this.currentUserId = savedInstanceState.getString("CURRENT_USER_ID");
        }

        final Context context = requireContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The adapter exists before onViewCreated and onAttached run, both of which attach it to
        // the RecyclerView.
        this.adapter = new TrackListAdapter(null, this, context);
        this.adapter.setDisplayHeadersAtStartUp(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter stops calling back into this fragment, and later callbacks see a null
        // adapter and return early.
        adapter.removeListener(this);
        preferences = null;
        adapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels in-flight SpotifyAuth requests that share the signal and makes every later
        // connectSpotify call fail. Clearing the handler drops results that would otherwise reach
        // views that are about to be nulled.
        cancellationSignal.cancel();
        handler.removeCallbacksAndMessages(null);
        emptyView = null;
        // The adapter outlives the view, so it is detached here to drop its reference to the old
        // RecyclerView.
        recyclerView.setAdapter(null);
        recyclerView.setOnCreateContextMenuListener(null);
        recyclerView = null;
        progressBar = null;
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.search_default:
                // updateFieldMask reports whether the mask changed; the loader restarts only then.
                // Mode changes chosen by the user pass canFallback false, so they never broaden
                // automatically.
                if (updateFieldMask(SEARCH_FIELDS)) {
                    this.restartLoader(false, false);
                }
                return true;
            case R.id.search_broaden:
                if (updateFieldMask(Collections.emptySet())) {
                    this.restartLoader(false, false);
                }
                return true;
            case R.id.search_artists:
                if (updateFieldMask(Collections.singleton(HeaderField.ARTIST))) {
                    this.restartLoader(false, false);
                }
                return true;
            case R.id.search_albums:
                if (updateFieldMask(Collections.singleton(HeaderField.ALBUM))) {
                    this.restartLoader(false, false);
                }
                return true;
            case R.id.search_titles:
                if (updateFieldMask(Collections.singleton(HeaderField.TITLE))) {
                    this.restartLoader(false, false);
                }
                return true;
            case R.id.refresh:
                // Refresh ignores the cache and allows the one automatic fallback to a free-text
                // query.
                this.restartLoader(true, true);
                return true;
        }

        return false;
    }

    @Override
    public void onLoadMore(int lastPosition, int currentPage) {
        // The adapter's spanCount is used as the page size. For example, currentPage 2 with a
        // spanCount of 20 asks for offset 60.
        int nextPage = currentPage + 1;
        final LoaderManager lm = LoaderManager.getInstance(this);
        TrackSearchLoader loader = (TrackSearchLoader) lm.getLoader(0);
        if (loader != null) {
            int positions;
            if (this.adapter == null) {
                positions = 0;
            } else {
                positions = this.adapter.spanCount;
            }
            // Without an adapter or with a zero page size no offset can be computed, so no page is
            // requested.
            if (positions != 0) {
                // A reload is forced only when setOffset returns true and the loader is started.
                if (loader.setOffset(nextPage * positions) && loader.isStarted()) {
                    loader.forceLoad();
                }
            }
        }
    }

    @Override
    public void prepareMenu(@NonNull Menu menu) {
        final String title = getTitle();
        final String artist = getArtist();
        final String album = getAlbum();
        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasArtist = !TextUtils.isEmpty(artist);
        boolean hasAlbum = !TextUtils.isEmpty(album);
        // A single-field mode can only be chosen when that field has text to search for.
        menu.findItem(R.id.search_titles).setEnabled(hasTitle);
        menu.findItem(R.id.search_artists).setEnabled(hasArtist);
        menu.findItem(R.id.search_albums).setEnabled(hasAlbum);

        // ModeVisibilityPredicate is given the three "missing" flags, and filterNot removes the
        // fields it matches before their names are joined into the default item's title.
        final CharSequence headerText = buildHeaderText((List<HeaderField>) Stream.of(SEARCH_FIELDS)
                .filterNot(new ModeVisibilityPredicate(this, !hasTitle, !hasArtist, !hasAlbum))
                .collect(Collectors.toList()));

        final String text = getString(R.string.action_search_default, headerText);
        menu.findItem(R.id.search_default).setTitle(text);
    }

    @Override
    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Icons are made visible on the menu before inflation, so the items added next show
        // theirs.
        MenuUtils.setOptionalIconsVisible(menu, true);
        inflater.inflate(R.menu.fragment_segment_search_spotify, menu);
    }

    @Override
    public void onAttached(@NonNull FlexibleAdapter adapter) {
        // Other adapters can report attachment through the same callback, and those calls are
        // ignored.
        if (adapter != this.adapter) {
            return;
        }

        if (recyclerView != null && !adapterAttached) {
            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
            // Placed on the view only if onViewCreated did not already do so; saved state is
            // restored right after, then released.
            if (recyclerViewAdapter == null) {
                recyclerView.setAdapter(this.adapter);

                if (savedAdapterState != null) {
                    this.adapter.onRestoreInstanceState(savedAdapterState);
                    savedAdapterState = null;
                }
            }

            adapterAttached = true;
        }

        // An endless target of exactly 1 means a single result, so a grid collapses to one column.
        if (this.adapter.getEndlessTargetCount() == 1) {
            final RecyclerView.LayoutManager layoutManager = this.recyclerView == null ? null : this.recyclerView.getLayoutManager();
            if (layoutManager instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) layoutManager).setSpanCount(1);
            } else if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).setSpanCount(1);
            }
        }

        // The visibility binder linking the adapter and the empty view is created once, and only
        // after the empty view exists.
        if (this.scrollHelper == null && this.emptyView != null) {
            this.scrollHelper = new VisibilityBinder(this.adapter, this.emptyView, null, this);
        }
    }

    public final String getArtist() {
        // getArguments() must not be null; TITLE, ARTIST and ALBUM may each be absent and then
        // read as null.
        return getArguments().getString("ARTIST");
    }

    public final String getAlbum() {
        return getArguments().getString("ALBUM");
    }

    public final String getTitle() {
        return getArguments().getString("TITLE");
    }

    public final Bundle buildSearchArgs() {
        final Bundle bundle = new Bundle(4);
        final EnumSet<HeaderField> mode = this.fieldMask;
        String query = getArguments().getString("QUERY");
        // For example, TITLE " Song " with no ARTIST gives "Song", and TITLE "A" with ARTIST "B"
        // gives "A B".
        if (TextUtils.isEmpty(query)) {
            // Fall back to "title artist", skipping blank parts
            query = TextUtils.join(" ", (Iterable) Stream.of(new String[]{getTitle(), getArtist()}).withoutNulls()
                    .map(String::trim)
                    .filterNot(TextUtils::isEmpty)
                    .collect(Collectors.toList()));
        }

        // An empty mask sends only the free-text query. Otherwise only the masked fields are sent,
        // and YEAR is removed from the bundle when the arguments hold none.
        if (mode.isEmpty()) {
            bundle.putString("QUERY", query);
        } else {
            if (mode.contains(HeaderField.TITLE)) {
                bundle.putString("TITLE", getTitle());
            }
            if (mode.contains(HeaderField.ALBUM)) {
                bundle.putString("ALBUM", getAlbum());
            }
            if (mode.contains(HeaderField.ARTIST)) {
                bundle.putString("ARTIST", getArtist());
            }
            if (mode.contains(HeaderField.YEAR)) {
                AppHelpers.putIntegerOrRemove(bundle, "YEAR", AppHelpers.getBundleIntegerOr(getArguments(), "YEAR", null));
            }

            // Fallback is allowed only when there is a non-empty free-text query to broaden to.
            bundle.putBoolean("CAN_FALLBACK", !TextUtils.isEmpty(query));
        }
        return bundle;
    }

    /**
     * Does nothing when getContext() is null. Every restart begins again at offset 0.
     */
    public final void restartLoader(boolean cacheIgnore, boolean canFallback) {
        if (getContext() == null) {
            return;
        }

        // The arguments are copied into a fresh bundle before the loader flags are added, and
        // OFFSET 0 makes the new loader start at the first page.
        final Bundle args = new Bundle(this.buildSearchArgs());
        args.putBoolean("LOADER_FORCE_NETWORK", cacheIgnore);
        args.putInt("OFFSET", 0);

        // Passing false removes the flag that buildSearchArgs may have set, which is how
        // onLoadFinished prevents a second fallback.
        if (!canFallback) {
            args.remove("CAN_FALLBACK");
        }

        LoaderManager.getInstance(this).restartLoader(0, args, this);
    }

    @Override
    public void onItemViewClick(@NonNull View view, int position) {
        final TrackListAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }

        // The position must hold a track item, since Class.cast throws ClassCastException for any
        // other non-null item; a null item passes through and is ignored.
        final SpotifyTrackItem item = SpotifyTrackItem.class.cast(adapter.getItem(position));
        if (item == null) {
            return;
        }

        final String trackId = item.track.id;
        if (TextUtils.isEmpty(trackId)) {
            return;
        }

        final int id = view.getId();
        // Play and queue both go through connectSpotify. The App Remote action runs in the given
        // listener once a connection exists, or the listener receives the failure.
        if (id == R.id.play) {
            connectSpotify(new SpotifyConnectListener(this, trackId));
        } else if (id == R.id.queue) {
            connectSpotify(new SpotifySessionListener(this, trackId));
        } else if (id == R.id.add_to_playlist) {
            final String uri = item.track.uri;
            final SharedPreferences preferences = getPreferences();
            final Context context = requireContext();
            // Without preferences any connected account counts; with them, stored tokens must
            // load. Otherwise the dialog is not shown.
            if (preferences == null ? SpotifyAuth.hasConnectedAccount(context) : SpotifyAuth.loadTokens(context, preferences) != null) {
                final FragmentManager fm = getChildFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                final DialogFragment previous = (DialogFragment) fm.findFragmentByTag(PLAYLIST_DIALOG_TAG);
                if (previous != null) {
                    ft.remove(previous);
                }

                // The track URI travels nested under EXTRAS in the dialog's arguments, where
                // onPlaylistItemSelected reads it back.
                final Bundle extras = new Bundle(1);
                extras.putStringArray("SPOTIFY_TRACK_URIS", new String[]{uri});
                final Bundle args = new Bundle(1);
                args.putParcelable("EXTRAS", extras);
                final AddToPlaylistDialog dialog = new AddToPlaylistDialog();
                dialog.setArguments(args);
                dialog.show(ft, PLAYLIST_DIALOG_TAG);
            }
        } else if (id == R.id.like) {
            // Only an expanded state of Boolean.TRUE counts as saved and leads to a remove with
            // code 1; null or false saves with code 0.
            final boolean save = !Objects.equals(Boolean.TRUE, this.adapter.getExpandedState(trackId));
            final Context context = requireContext();
            final Bundle extras = new Bundle(1);
            extras.putStringArray("SPOTIFY_TRACK_IDS", new String[]{trackId});
            if (save) {
                SpotifyAuth.saveTracks(context, cancellationSignal, handler, 0, extras, trackId);
            } else {
                SpotifyAuth.removeSavedTracks(context, cancellationSignal, handler, 1, extras, trackId);
            }
        } else {
            // Only the expander is left among the buttons this listener handles; any other view id
            // is a state the code does not expect.
            if (id != R.id.expander_inline) {
                throw new IllegalStateException();
            }

            final TrackListAdapter trackAdapter = this.adapter;
            // Toggles the track's id in the set of rows showing the property layout; add or remove
            // reports whether anything changed.
            final boolean changed = trackAdapter.expandedPropertyLayoutTrackIds.indexOf(trackId) < 0
                    ? trackAdapter.expandedPropertyLayoutTrackIds.add(trackId)
                    : trackAdapter.expandedPropertyLayoutTrackIds.remove(trackId);
            if (changed) {
                int trackPosition = trackAdapter.indexOfTrackUri(trackId);
                if (trackPosition != -1) {
                    // The PROPERTY_LAYOUT payload lets the row rebind only that part instead of
                    // the whole item.
                    trackAdapter.notifyItemChanged(trackPosition, TrackListAdapter.ExpandedLayout.PROPERTY_LAYOUT);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(@NonNull View view, int position) {
        final TrackListAdapter adapter = this.adapter;
        if (adapter == null) {
            return false;
        }

        final SpotifyTrackItem item = SpotifyTrackItem.class.cast(adapter.getItem(position));
        AsyncTask task = null;
        final String id = item == null ? null : item.track.id;

        if (TextUtils.isEmpty(id)) {
            return false;
        }

        // Long press is handled only on the like button; any other view id ends in
        // IllegalStateException.
        if (view.getId() != R.id.like) {
            throw new IllegalStateException();
        }

        final TrackListAdapter trackAdapter = this.adapter;
        if (trackAdapter != null) {
            int trackPosition = trackAdapter.indexOfTrackUri(id);
            if (trackPosition != -1) {
                // Collect up to 50 track ids of the page around the long-pressed track
                final TrackListAdapter currentAdapter = this.adapter;
                final UnexpandedTrackFilter trackFilter = new UnexpandedTrackFilter(this);
                // Takes the 50-item block holding the pressed row; for example, position 73 skips
                // 50 items and starts at item 50.
                final Stream items = Stream.of(currentAdapter.getCurrentItems()).skip((trackPosition / 50) * 50L).select(SpotifyTrackItem.class);
                // Items become tracks through ItemFieldExtractor. Entries matched by
                // EmptyTextPredicate are dropped, only tracks accepted by UnexpandedTrackFilter
                // are kept, and at most 50 go on.
                final ObjMap tracks = new ObjMap<>(items.iterator(), ItemFieldExtractor.INSTANCE);
                final ObjFilter nonEmptyTracks = new ObjFilter<>(tracks, Predicate.Util.negate(EmptyTextPredicate.INSTANCE));
                final ObjFilter filteredTracks = new ObjFilter<>(nonEmptyTracks, trackFilter);
                long maxSize = 50;
                if (maxSize < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }

                final Stream trackStream = Stream.of((SpotifyAuth.JsonParsers.Track[]) (maxSize == 0L
                        ? Stream.empty()
                        : Stream.of(new ObjLimit<>(filteredTracks, maxSize))).toArray(ItemArrayFactory.INSTANCE));
                // Each track is mapped to its identifier by TrackUriExtractor, and duplicates are
                // removed before the ids are collected in first-seen order.
                final ObjMap trackIdIterator = new ObjMap<>(trackStream.iterator(), TrackUriExtractor.INSTANCE);
                final Iterator iterator = new ObjDistinct<>(trackIdIterator);
                final ArrayList list = new ArrayList<>();
                while (iterator.hasNext()) {
                    list.add(iterator.next());
                }

                final int size = list.size();
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }

                // Copies the collected ids into a String array of exactly their count.
                Object[] template = new Object[0];
                try {
                    template = Arrays.copyOf(template, size);
                } catch (NoSuchMethodError e) {
                    final Object[] array = (Object[]) ArrayUtils.newArray(template, size);
                    System.arraycopy(template, 0, array, 0, Math.min(size, 0));
                    template = array;
                }
                final Object[] source = list.toArray(template);
                final String[] ids = new String[size];
                System.arraycopy(source, 0, ids, 0, size);

                if (ids.length != 0) {
                    final Bundle extras = new Bundle(1);
                    extras.putStringArray("SPOTIFY_TRACK_IDS", ids);
                    final Context context = requireContext();
                    final CancellationSignal signal = this.cancellationSignal;
                    final Handler resultHandler = this.handler;
                    // A request is started only for a non-empty id list, an uncanceled signal and
                    // a connected account; otherwise task stays null and the method returns false.
                    if (ids.length != 0 && (signal == null || !signal.isCanceled()) && SpotifyAuth.hasConnectedAccount(context)) {
                        // slidingWindow(50, 50) cuts the ids into non-overlapping chunks of at
                        // most 50. With at most 50 ids here that gives one
                        // ContainsTracksRequestMapper request.
                        final Stream windows = Stream.of(ids).slidingWindow(50, 50);
                        final ObjMap requestIterator = new ObjMap<>(windows.iterator(), ContainsTracksRequestMapper.INSTANCE);
                        final ArrayList requestList = new ArrayList<>();
                        while (requestIterator.hasNext()) {
                            requestList.add(requestIterator.next());
                        }

                        final int requestCount = requestList.size();
                        if (requestCount >= 2147483639L) {
                            throw new IllegalArgumentException("Stream size exceeds max array size");
                        }

                        Object[] requestTemplate = new Object[0];
                        try {
                            requestTemplate = Arrays.copyOf(requestTemplate, requestCount);
                        } catch (NoSuchMethodError e) {
                            final Object[] array = (Object[]) ArrayUtils.newArray(requestTemplate, requestCount);
                            System.arraycopy(requestTemplate, 0, array, 0, Math.min(requestCount, 0));
                            requestTemplate = array;
                        }
                        final Object[] requestSource = requestList.toArray(requestTemplate);
                        final SpotifyAuth.RequestTask.ApiRequest[] requests = new SpotifyAuth.RequestTask.ApiRequest[requestCount];
                        System.arraycopy(requestSource, 0, requests, 0, requestCount);

                        final SpotifyAuth.RequestTask requestTask = new SpotifyAuth.RequestTask(context, signal);
                        requestTask.extras = extras;
                        // Code 2 marks the reply as a saved-state check when the handler receives
                        // it.
                        requestTask.setCallback(resultHandler, 2);
                        task = requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
                    }
                }
            }
        }

        // True only when a request task was actually started.
        return task != null;
    }

    public final int showErrorDialog(@NonNull CharSequence errorMessage) {
        return showDialog(errorMessage, GENERIC_DIALOG_TAG, null);
    }

    /**
     * Returns -1 when getContext() is null. Any dialog with the same tag is removed in the same
     * transaction, so there is at most one per tag.
     */
    public final int showDialog(@NonNull CharSequence errorMessage, @NonNull String tag, @Nullable CharSequence neutral) {
        // Without a context no dialog can be shown, so -1 is returned.
        if (getContext() == null) {
            return -1;
        }

        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        Fragment f = fm.findFragmentByTag(tag);
        if (f != null) {
            ft.remove(f);
        }

        // Every dialog here has the Spotify error title and an optional neutral button, with no
        // positive or negative label.
        return MessageDialogFragment.newInstanceWithButtons(
                getText(R.string.error_spotify_title),
                errorMessage,
                null,
                null,
                neutral,
                null
        ).showAllowingStateLoss(ft, tag);
    }

    @Override
    public void onNeutralClick(MessageDialogFragment dialog) {
        final String tag = dialog.getTag();
        // Only the upsell dialog reacts to its neutral button.
        if (UPSELL_DIALOG_TAG.equals(tag)) {
            Context context = requireContext();
            final PackageManager pm = context.getPackageManager();

            try {
                // Does nothing when the Spotify app is not installed.
                pm.getPackageInfo("com.spotify.music", 0);
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }

            final Intent spotifyPlay = new Intent(Intent.ACTION_VIEW);
            spotifyPlay.setData(SpotifyAuth.UPSELL_URI);
            // The referrer names this app's package as an android-app URI for the Spotify app to
            // read.
            spotifyPlay.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
            // resolveActivity guards startActivity, so no ActivityNotFoundException is raised when
            // nothing handles the upsell URI.
            if (spotifyPlay.resolveActivity(pm) != null) {
                startActivity(spotifyPlay);
            }
        }
    }

    @Override
    public void onPositiveClick(@NonNull MessageDialogFragment dialog) {
        final String tag = dialog.getTag();
        if (GENERIC_DIALOG_TAG.equals(tag)) {
            // Do nothing!
        } else if (UPSELL_DIALOG_TAG.equals(tag)) {
            // Do nothing!
        }
    }

    /**
     * The dialogs shown here have no negative button.
     */
    @Override
    public void onNegativeClick(@NonNull MessageDialogFragment dialog) {
    }

    @Override
    public void onCreateContextMenu(@NonNull final ContextMenu menu, @NonNull final View v, @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        // The activity contributes its own entries first, and the icon switch covers both its
        // items and the track items added below.
        requireActivity().onCreateContextMenu(menu, v, menuInfo);
        MenuUtils.setOptionalIconsVisible(menu, true);
        if (v == this.recyclerView && this.adapter != null) {
            // menuInfo is expected to be FlexibleRecyclerView's RecyclerContextMenuInfo, which
            // carries the adapter position of the pressed row.
            final IFlexible listItem = this.adapter.getItem(((FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo).position);
            if (!(listItem instanceof SpotifyTrackItem)) {
                return;
            }

            requireActivity().getMenuInflater().inflate(R.menu.context_spotify_track, menu);
            final SpotifyAuth.JsonParsers.Track track = ((SpotifyTrackItem) listItem).track;

            // Play actions are hidden in this menu.
            menu.setGroupVisible(R.id.group_spotify_track_play, false);
            // The web-page and copy-URL items are enabled only when the track has a "spotify"
            // external URL.
            boolean hasSpotifyUrl = track.externalUrls.get("spotify") != null;
            menu.findItem(R.id.spotify_track_open_web_page).setEnabled(hasSpotifyUrl);
            menu.findItem(R.id.spotify_track_copy_web_url).setEnabled(hasSpotifyUrl);

            final MenuItem item = menu.findItem(R.id.spotify_track_copy_cover_image_url);
            final SpotifyAuth.JsonParsers.Album album = track.album;
            item.setEnabled(album != null && album.getCoverImage() != null);

            final MenuItem.OnMenuItemClickListener clickListener = new SpotifyMenuClickListener(this);
            // Every item in the menu, including any the activity added, is routed to the same
            // SpotifyMenuClickListener.
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setOnMenuItemClickListener(clickListener);
            }
        }
    }

    @Override
    public void onUserIdResolved(AddToPlaylistDialog dialog, String userId) {
        // Caching the id lets later playlist dialogs skip resolving it again; it is also kept in
        // the instance state.
        currentUserId = userId;
    }

    @Override
    public String resolveUserId(AddToPlaylistDialog dialog) {
        return this.currentUserId;
    }

    @Override
    public void onPlaylistItemSelected(AddToPlaylistDialog dialog, SpotifyAuth.JsonParsers.PlaylistSimple playlistSimple, int addPosition) {
        // The URIs come from the EXTRAS bundle that onItemViewClick put into the dialog's
        // arguments.
        final String[] uris = ((Bundle) dialog.getArguments().getParcelable("EXTRAS")).getStringArray("SPOTIFY_TRACK_URIS");

        final String playlistId = playlistSimple.id;
        final Bundle extras = new Bundle(2);
        extras.putStringArray("SPOTIFY_TRACK_URIS", uris);
        extras.putString("SPOTIFY_PLAYLIST_ID", playlistId);

        final Context context = requireContext();
        final CancellationSignal signal = cancellationSignal;
        final Handler resultHandler = handler;
        // A negative addPosition is passed on as null rather than as an index.
        final Integer position = addPosition < 0 ? null : Integer.valueOf(addPosition);

        // Requests start only for a non-empty URI list, an uncanceled signal and a connected
        // account; otherwise the selection has no effect.
        if (uris.length != 0 && (signal == null || !signal.isCanceled()) && SpotifyAuth.hasConnectedAccount(context)) {
            // URIs are cut into chunks of at most 100, each becoming one indexed request; for
            // example, 250 URIs give three requests of 100, 100 and 50.
            final SpotifyAuth.RequestTask.ApiRequest[] requests = (SpotifyAuth.RequestTask.ApiRequest[]) Stream.of(uris)
                    .slidingWindow(100, 100)
                    .mapIndexed(new PlaylistTracksRequestFactory(position, playlistId))
                    .toArray(RequestArrayFactory.INSTANCE);
            final SpotifyAuth.RequestTask requestTask = new SpotifyAuth.RequestTask(context, signal);
            requestTask.extras = extras;
            // Code 3 marks these replies as add-to-playlist results for the handler.
            requestTask.setCallback(resultHandler, 3);
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
        }
    }

    public interface Listener {
        boolean isEnabled();
    }

    /**
     * The ordinals 0 to 3 match the handler codes used above: 0 save, 1 remove saved, 2 check
     * saved, 3 add to playlist.
     */
    public enum PostExecuteAction {
        ON_POST_EXECUTE_SAVE_TRACKS,
        ON_POST_EXECUTE_REMOVE_SAVED_TRACKS,
        ON_POST_EXECUTE_CHECK_SAVED_TRACKS,
        ON_POST_EXECUTE_ADD_TRACKS_TO_PLAYLIST
    }
}
