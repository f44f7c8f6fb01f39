/*
 * Shows Discogs search results for the title, artist, album and year held in the fragment
 * arguments, and lets the user add or remove results in their wantlist and collection. A search
 * starts through buildSearchArgs and restartSearch, which feed loader 0; onCreateLoader turns
 * those arguments into a DiscogsSearchLoader URL, and onLoadFinished either hands the pages to the
 * adapter or retries once as a broadened search. Wantlist and collection actions check
 * authentication and send DiscogsRequests tasks whose results come back through the shared handler
 * under codes 0 to 4. When the username is not known yet, the identity is fetched first under code
 * 0, with the pending action stored under WHAT. Picker dialogs return their choices through
 * onResultPicked and onFolderSelected. A login notice header is shown or removed as the dismissal
 * preference and the access token change.
 */
package app.collection;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;

import app.actionbar.VisibilityBinder;
import app.collection2.FolderPickerDialog;
import app.collection2.ResultPickerDialog;
import app.detail.ItemDetailFragment;
import discogs.DiscogsRequests;
import discogs.DiscogsRequests.ModelParsers.Release;
import discogs.DiscogsRequests.ModelParsers.Release.ReleaseType;
import discogs.DiscogsRequests.ModelParsers.ReleaseSummary;
import discogs.DiscogsRequests.ModelParsers.UserInfo;
import app.spotify.search.SpotifySearchFragment;
import app.ui.headers.StickyHeaderAdapter;
import app.util.AppHelpers;
import app.util2.ViewUtils;
import app.util2.ViewUtils2;
import dialog.MessageDialogFragment;
import util.ArrayUtils;
import loader.DiscogsSearchLoader;
import loaders.PagedListLoader;
import ui.notice.NoticeItem;
import ui.statustoken.OptionsMenuHandler;
import ui.statustoken.StatusToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class DiscogsSearchFragment extends ItemDetailFragment implements LoaderManager.LoaderCallbacks, FlexibleAdapter.EndlessScrollListener, FlexibleAdapter.OnItemClickListener, StickyHeaderAdapter.AttachListener, ItemDetailFragment.ItemClickListener, ItemDetailFragment.ItemLongClickListener, EmptyViewHelper.OnEmptyViewListener, OptionsMenuHandler, ResultPickerDialog.ResultPickerListener, FolderPickerDialog.FolderPickerListener, SharedPreferences.OnSharedPreferenceChangeListener, ItemDetailFragment.AnnotationClickListener {
  /**
   * Tag for the single dialog slot; every method that shows a dialog first removes whatever
   * fragment is already under this tag in the same transaction, so only one dialog is open at a
   * time.
   */
  public static final String dialogTag = TextUtils.join(".", new String[]{SpotifySearchFragment.class.getSimpleName(), "DIALOG_GENERIC"});
  /**
   * Default field mask, used on a fresh start, by the search_default menu action, and to build
   * that action's title.
   */
  public static final List<ItemDetailFragment.HeaderField> searchFields = Collections.unmodifiableList(Arrays.asList(new ItemDetailFragment.HeaderField[]{ItemDetailFragment.HeaderField.TITLE, ItemDetailFragment.HeaderField.ARTIST, ItemDetailFragment.HeaderField.YEAR}));
  public static final String loginNoticeDismissedKey;
  /**
   * Callback target for every DiscogsRequests task started here; requests pass codes 0 to 4 so
   * results can be told apart when they arrive.
   */
  public final Handler handler;
  /**
   * One signal shared by all requests started by this fragment.
   */
  public final CancellationSignal cancelSignal;
  /**
   * Current result type; it starts as MASTER, is saved and restored, and is sent to the loader as
   * RESULT_ITEM_TYPE.
   */
  public ReleaseType searchResultItemType;
  public FlexibleRecyclerView recyclerView;
  public ProgressBar progressBar;
  public EmptyFrameLayout emptyLayout;
  public DiscogsResultsAdapter adapter;
  public VisibilityBinder resultsHelper;
  /**
   * Set once onAttached has put the adapter on the RecyclerView, so a later attach callback does
   * not reset it or restore state again.
   */
  public boolean adapterAttached;
  /**
   * Saved adapter state, kept from onCreate until onAttached can apply it to an adapter that is on
   * screen, then cleared.
   */
  public Bundle adapterState;
  /**
   * Discogs username, null until resolved; while null, each write request fetches the identity
   * first instead of calling the user-specific endpoint.
   */
  public String identityUsername;
  public Long discogsNotesFieldId;
  /**
   * Fragment-specific preferences from getPreferences(), used for token lookups; when null, the
   * auth checks fall back to DiscogsRequests.isAuthenticated.
   */
  public SharedPreferences preferences;
  /**
   * First of parent fragment or activity that implements SearchListener; set in onAttach and
   * cleared in onDetach.
   */
  public SearchListener listener;

  // Preference key for the dismissed login notice, built from the class name and a suffix.
  static {
    // The suffix goes through UpperCaseMapper before being joined after the simple class name with
    // a dot.
    String[] suffixParts = {"_login_notice_dismissed"};
    Stream classNameParts = Stream.of(new String[]{DiscogsSearchFragment.class.getSimpleName()});
    Stream suffixStream = Stream.of(suffixParts);
    UpperCaseMapper partMapper = UpperCaseMapper.INSTANCE;
    loginNoticeDismissedKey = TextUtils.join(".", Stream.concat(classNameParts, suffixStream.map(partMapper)).toArray(StringArrayFactory2.instance));
  }

  public DiscogsSearchFragment() {
    // ResultMessageHandler receives this fragment so that request results posted to the handler
    // can reach it.
    handler = new Handler(new ResultMessageHandler(this));
    cancelSignal = new CancellationSignal();
    // Searches start on MASTER results until a saved state or the type switch changes this.
    searchResultItemType = ReleaseType.MASTER;
  }

  @Override
  public void onResultPicked(ResultPickerDialog dialog, ReleaseSummary result) {
    // The dialog carries the original extras; WHAT selects the follow-up, keyed by PendingAction
    // ordinal.
    Bundle extras = (Bundle) dialog.getArguments().getParcelable("EXTRAS");
    switch (((PendingAction) extras.getSerializable("WHAT")).ordinal()) {
      // Ordinal 1 is ON_POST_EXECUTE_DISCOGS_ADD_TO_WANTLIST: the picked result is added to the
      // wantlist as a RELEASE.
      case 1: {
        this.updateWantlist(ReleaseType.RELEASE, result.id, true);
        break;
      }
      // Ordinal 3 is ON_POST_EXECUTE_DISCOGS_ADD_TO_COLLECTION: the picked result goes to the
      // collection as a RELEASE, using the folder stored in the extras. That folder may be null,
      // which makes addToCollection ask for one.
      case 3: {
        this.addToCollection(ReleaseType.RELEASE, result.id, AppHelpers.getBundleLong(extras, "FOLDER_ID"));
      }
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // The loader is gone, so the spinner shown by onCreateLoader is hidden.
    ProgressBar progressBar = this.progressBar;
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }

    DiscogsResultsAdapter currentAdapter = this.adapter;
    if (currentAdapter == null) {
      return;
    }
    // Passing null clears the loaded releases so the list no longer shows data from the discarded
    // loader.
    currentAdapter.setReleases(null, false);
  }

  @Override
  public void onUpdateEmptyDataView(int size) {
    EmptyFrameLayout emptyLayout = this.emptyLayout;
    // Only an empty list gets the explanation text; non-zero sizes leave the empty layout
    // untouched.
    if (emptyLayout != null && size == 0) {
      TextView headlineTextView = emptyLayout.getHeadlineTextView();
      EnumSet<ItemDetailFragment.HeaderField> mask = this.fieldMask;
      ReleaseType itemType = this.searchResultItemType;
      int headlineResId;
      // The headline depends on the result type; any other type gives id 0, and the headline is
      // then hidden with GONE.
      if (itemType == ReleaseType.MASTER) {
        headlineResId = R.string.empty_data_discogs_search_headline_type_master;
      } else if (itemType == ReleaseType.RELEASE) {
        headlineResId = R.string.empty_data_discogs_search_headline_type_release;
      } else {
        headlineResId = 0;
      }
      ViewUtils2.setTextOrVisibility(headlineTextView, headlineResId == 0 ? null : headlineTextView.getResources().getText(headlineResId), null, 8);

      String title = this.getTitleQuery();
      String artist = this.getArtistQuery();
      String album = this.getAlbumQuery();
      boolean hasTitle = !TextUtils.isEmpty(title);
      boolean hasArtist = !TextUtils.isEmpty(artist);
      boolean hasAlbum = !TextUtils.isEmpty(album);
      CharSequence subhead;
      // With no query fields at all, the generic default subhead is used and no suffix or
      // placeholders are added.
      if (!hasTitle && !hasAlbum && !hasArtist) {
        subhead = this.getText(R.string.empty_data_discogs_search_subhead_default);
      } else {
        int subheadResId;
        // Picks the most specific string for the fields present. For example, artist "Can" with an
        // empty title and album gives empty_data_search_subhead_artist.
        if (hasTitle && hasArtist && hasAlbum) {
          subheadResId = R.string.empty_data_search_subhead_title_artist_album;
        } else if (hasTitle && hasArtist) {
          subheadResId = R.string.empty_data_search_subhead_title_artist;
        } else if (hasTitle && hasAlbum) {
          subheadResId = R.string.empty_data_search_subhead_title_album;
        } else if (hasTitle) {
          subheadResId = R.string.empty_data_search_subhead_title;
        } else if (hasArtist && hasAlbum) {
          subheadResId = R.string.empty_data_search_subhead_artist_album;
        } else if (hasArtist) {
          subheadResId = R.string.empty_data_search_subhead_artist;
        } else if (hasAlbum) {
          subheadResId = R.string.empty_data_search_subhead_album;
        } else {
          subheadResId = R.string.empty_data_discogs_search_subhead_default;
        }

        subhead = this.getText(subheadResId);
        // Every specific subhead gets a blank line and a suffix; the suffix string depends on
        // whether fieldMask is non-empty.
        if (subheadResId != R.string.empty_data_discogs_search_subhead_default) {
          SpannableStringBuilder builder = new SpannableStringBuilder(subhead).append("\n\n")
              .append(this.getText(!mask.isEmpty()
                  ? R.string.empty_data_discogs_search_subhead_suffix_no_query
                  : R.string.empty_data_discogs_search_subhead_suffix));
          Context context = this.requireContext();
          int dimensionPixelSize = this.getResources().getDimensionPixelSize(R.dimen.margin_token_sp);
          // Replace annotated placeholders with the query values or the alternate type token.
          for (Annotation annotation : builder.getSpans(0, builder.length(), Annotation.class)) {
            CharSequence replacement;
            switch (annotation.getValue()) {
              // A query field that is null leaves its placeholder text as it is, because a null
              // replacement is skipped below.
              case "artist_only":
                replacement = artist;
                break;
              case "title_only":
                replacement = title;
                break;
              case "album_only":
                replacement = album;
                break;
              case "alternate_type": {
                // Singular tokens are swapped for their plural forms so the placeholder names the
                // other result type in plural.
                StatusToken token = this.getSearchType().statusToken;
                if (token == StatusToken.DISCOGS_TYPE_MASTER) {
                  token = StatusToken.DISCOGS_TYPE_MASTERS;
                } else if (token == StatusToken.DISCOGS_TYPE_RELEASE) {
                  token = StatusToken.DISCOGS_TYPE_RELEASES;
                }
                replacement = token.decorateLabel(context, dimensionPixelSize, 0);
                break;
              }
              default:
                continue;
            }
            if (replacement != null) {
              builder.replace(builder.getSpanStart(annotation), builder.getSpanEnd(annotation), replacement);
            }
          }
          subhead = builder;
        }
      }

      // Every empty view ends with the search-the-web prompt; linkify turns it into clickable
      // text.
      SpannableStringBuilder subheadWithIntent = new SpannableStringBuilder(subhead).append("\n\n")
          .append(this.getText(R.string.empty_data_search_subhead_search_web_intent));
      ViewUtils2.setTextOrHide(this.emptyLayout.getSubheadTextView(), this.emptyLayout.linkify(subheadWithIntent));
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // select keeps only SearchListener instances, so the parent fragment wins over the activity
    // when both implement it.
    this.listener = (SearchListener) Stream.of(new Object[]{this.getParentFragment(), this.getActivity()}).select(SearchListener.class).findFirst().orElse(null);
  }

  @Override
  public void prepareMenu(Menu menu) {
    // Shared empty Optional for the two single-annotation lookups below.
    Optional emptyMatch = Optional.empty();
    Context context = this.requireContext();
    int dimensionPixelSize = this.getResources().getDimensionPixelSize(R.dimen.margin_token_sp);
    SpannableStringBuilder groupTitle = new SpannableStringBuilder(this.getText(R.string.title_discogs_search_type_group));
    Stream groupAnnotations = Stream.of(groupTitle.getSpans(0, groupTitle.length(), Annotation.class));
    // Each lookup keeps only annotations accepted by the predicate and needs at most one match;
    // two matches throw IllegalStateException, and none leaves the string as it is.
    Iterator groupIterator = new ObjFilter<>(groupAnnotations.iterator(), TypeAnnotationPredicate.instance);
    Optional groupMatch;
    if (groupIterator.hasNext()) {
      Object found = groupIterator.next();
      if (groupIterator.hasNext()) {
        throw new IllegalStateException("Stream contains more than one element");
      }
      groupMatch = Optional.of(found);
    } else {
      groupMatch = emptyMatch;
    }
    Annotation groupAnnotation = (Annotation) groupMatch.orElse(null);
    if (groupAnnotation != null) {
      // The group title shows the current result type as a decorated token.
      groupTitle.replace(groupTitle.getSpanStart(groupAnnotation), groupTitle.getSpanEnd(groupAnnotation),
          this.searchResultItemType.statusToken.decorateLabel(context, dimensionPixelSize, 0));
    }
    menu.findItem(R.id.search).setTitle(groupTitle);

    boolean titleEmpty = TextUtils.isEmpty(this.getTitleQuery());
    boolean artistEmpty = TextUtils.isEmpty(this.getArtistQuery());
    boolean albumEmpty = TextUtils.isEmpty(this.getAlbumQuery());
    // Each field-specific search action is enabled only when its query argument is non-empty.
    menu.findItem(R.id.search_titles).setEnabled(!titleEmpty);
    menu.findItem(R.id.search_artists).setEnabled(!artistEmpty);
    menu.findItem(R.id.search_albums).setEnabled(!albumEmpty);
    String defaultTitle = this.getString(R.string.action_search_default,
        this.buildHeaderText(Stream.of(searchFields).filterNot(new ResultFilterPredicate(this, titleEmpty, artistEmpty, albumEmpty)).collect(Collectors.toList())));
    menu.findItem(R.id.search_default).setTitle(defaultTitle);

    SpannableStringBuilder changeTitle = new SpannableStringBuilder(this.getText(R.string.title_discogs_search_type_change));
    Stream changeAnnotations = Stream.of(changeTitle.getSpans(0, changeTitle.length(), Annotation.class));
    Iterator changeIterator = new ObjFilter<>(changeAnnotations.iterator(), AlternateTypeFilter.INSTANCE);
    Optional changeMatch = emptyMatch;
    if (changeIterator.hasNext()) {
      Object found = changeIterator.next();
      if (changeIterator.hasNext()) {
        throw new IllegalStateException("Stream contains more than one element");
      }
      changeMatch = Optional.of(found);
    }
    Annotation changeAnnotation = (Annotation) changeMatch.orElse(null);
    if (changeAnnotation != null) {
      // The change-type title shows the type that getSearchType returns, the same one
      // search_type_switch switches to.
      ReleaseType alternateType = this.getSearchType();
      changeTitle.replace(changeTitle.getSpanStart(changeAnnotation), changeTitle.getSpanEnd(changeAnnotation),
          alternateType.statusToken.decorateLabel(context, dimensionPixelSize, 0));
    }
    menu.findItem(R.id.search_type_switch).setTitle(changeTitle);
  }

  @Override
  public void onUserVisibleHintChanged(boolean visible) {
    if (visible && this.getContext() != null) {
      LoaderManager loaderManager = LoaderManager.getInstance(this);
      Loader loader = loaderManager.getLoader(0);
      // Start loader 0 only if it does not exist or its isStarted() flag is false. An existing loader is
      // left as it is.
      if (loader == null || !loader.isStarted()) {
        loaderManager.initLoader(0, this.buildSearchArgs(), this);
      }
    }

    // Scroll bars are nudged whenever the page becomes visible, even when no context is available
    // to start the loader.
    if (visible) {
      FlexibleRecyclerView recyclerView = this.recyclerView;
      if (recyclerView != null) {
        ViewUtils.nudgeScrollBars(recyclerView);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    // A fresh start applies the default mask. A restore reads the keys written in onSaveInstanceState. The adapter
    // must exist before onViewCreated.
    if (savedState == null) {
      this.updateFieldMask(searchFields);
    } else {
      // Keys read here are written by onSaveInstanceState; a missing DISCOGS_NOTES_FIELD_ID gives
      // null through getBundleLong.
      this.adapterState = savedState.getBundle("ADAPTER_STATE");
      this.identityUsername = savedState.getString("IDENTITY_USERNAME");
      this.searchResultItemType = (ReleaseType) savedState.getSerializable("SEARCH_RESULT_ITEM_TYPE");
      this.discogsNotesFieldId = AppHelpers.getBundleLong(savedState, "DISCOGS_NOTES_FIELD_ID");
    }

    this.preferences = this.getPreferences();
    // The adapter lives from onCreate to onDestroy, longer than the views, so it keeps loaded
    // results across view recreation.
    this.adapter = new DiscogsResultsAdapter(null, this, this, this.preferences);
    this.adapter.setDisplayHeadersAtStartUp(true);
  }

  @Override
  public Loader<PagedListLoader.Pages<Release>> onCreateLoader(int id, Bundle args) {
    ProgressBar progressBar = this.progressBar;
    if (progressBar != null) {
      // Shown for each new loader; onLoadFinished and onLoaderReset hide it again.
      progressBar.setVisibility(View.VISIBLE);
    }

    String query = args.getString("QUERY");
    Context context = this.requireContext();
    Bundle extras = new Bundle(2);
    ReleaseType resultItemType = (ReleaseType) args.getSerializable("RESULT_ITEM_TYPE");
    DiscogsSearchLoader searchLoader;
    // A non-empty free-text QUERY wins; the loader is built without a search field and only the q
    // parameter is set.
    if (!TextUtils.isEmpty(query)) {
      searchLoader = new DiscogsSearchLoader(context, false, this.preferences, resultItemType, null);
      if (!TextUtils.isEmpty(query)) {
        HttpUrl.Builder urlBuilder = searchLoader.urlBuilder;
        urlBuilder.removeAllQueryParameters("q");
        urlBuilder.addQueryParameter("q", query);
      }
    } else {
      String title = args.getString("TITLE");
      String track;
      DiscogsSearchLoader.SearchField field;
      if (!TextUtils.isEmpty(title)) {
        // A title is quoted and stripped of straight and curly apostrophes. For example, Don't
        // Stop becomes "Dont Stop" with quotes, and it is sent as the track parameter.
        track = ArrayUtils.newStringBuilder("\"").append(title.replaceAll("[\u2019']", "")).append("\"").toString();
        field = null;
      } else {
        // Without a title, the album text is sent as track with the ALBUM search field; if that is
        // empty too, no track parameter is sent.
        track = args.getString("ALBUM");
        if (TextUtils.isEmpty(track)) {
          track = null;
          field = null;
        } else {
          field = DiscogsSearchLoader.SearchField.ALBUM;
        }
      }

      String artist = args.getString("ARTIST");
      Integer year = AppHelpers.getBundleInteger(args, "YEAR");
      searchLoader = new DiscogsSearchLoader(context, false, this.preferences, resultItemType, field);
      if (year != null) {
        HttpUrl.Builder urlBuilder = searchLoader.urlBuilder;
        String yearValue = Integer.toString(year.intValue());
        // Each parameter is removed before being added so the builder never carries two values for
        // the same name.
        urlBuilder.removeAllQueryParameters("year");
        urlBuilder.addQueryParameter("year", yearValue);
      }

      boolean artistEmpty = TextUtils.isEmpty(artist);
      if (!TextUtils.isEmpty(track)) {
        HttpUrl.Builder urlBuilder = searchLoader.urlBuilder;
        urlBuilder.removeAllQueryParameters("track");
        urlBuilder.addQueryParameter("track", track);
      }

      if (!artistEmpty) {
        HttpUrl.Builder urlBuilder = searchLoader.urlBuilder;
        urlBuilder.removeAllQueryParameters("artist");
        urlBuilder.addQueryParameter("artist", artist);
      }

      // CAN_FALLBACK reaches the loader extras only on the fielded path. onLoadFinished reads it back from
      // there to decide on a broadened retry.
      if (args.getBoolean("CAN_FALLBACK")) {
        extras.putBoolean("CAN_FALLBACK", true);
      }
    }

    // Always set, even when empty, so onLoadFinished can read CAN_FALLBACK from it without a null
    // check.
    searchLoader.extras = extras;
    if (args.getBoolean("LOADER_FORCE_NETWORK", false)) {
      // The refresh action asks for this so the response skips any cached copy.
      searchLoader.freshCacheControl = CacheControl.FORCE_NETWORK;
    }

    // Page 0 unless the caller asks for another; onLoadMore later moves this index forward on the
    // live loader.
    searchLoader.setPageIndex(args.getInt("PAGE_INDEX", 0));
    return searchLoader;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    return inflater.inflate(R.layout.fragment_segment_search_discogs, container, false);
  }

  /**
   * Returns whether a request was sent or a dialog shown. It returns false, doing nothing, when no
   * access token or authentication is found.
   */
  public final boolean addToCollection(ReleaseType type, long id, Long folderId) {
    PendingAction action = PendingAction.ON_POST_EXECUTE_DISCOGS_ADD_TO_COLLECTION;
    Context context = this.requireContext();
    SharedPreferences preferences = this.preferences;
    // With a preferences object, authentication means a stored access token; without one,
    // DiscogsRequests.isAuthenticated decides.
    if (preferences == null ? !DiscogsRequests.isAuthenticated(context) : DiscogsRequests.loadAccessToken(context, preferences) == null) {
      return false;
    }

    Bundle args = new Bundle(5);
    args.putSerializable("TYPE", type);
    args.putLong("ID", id);
    if (folderId != null) {
      args.putLong("FOLDER_ID", folderId);
    }

    // Notes are attached only when a listener exists and the auto-note preference is on; its
    // default comes from a string resource parsed as a boolean. An empty result adds no NOTES key.
    if (this.listener != null) {
      SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
      String notes;
      if (this.listener != null && defaults.getBoolean(context.getString(R.string.preference_integration_discogs_auto_note_key), Boolean.parseBoolean(context.getString(R.string.preference_integration_discogs_auto_note_default_value)))) {
        notes = this.listener.buildNotes(this);
      } else {
        notes = null;
      }

      if (!TextUtils.isEmpty(notes)) {
        args.putString("NOTES", notes);
      }
    }

    // Without a username the add cannot be addressed yet, so the identity is requested under code
    // 0 with WHAT set to the add action in the same args.
    if (this.identityUsername == null) {
      args.putSerializable("WHAT", action);
      return DiscogsRequests.fetchIdentityFromDefaults(context, this.cancelSignal, this.handler, 0, args) != null;
    }

    FragmentManager fragmentManager = this.getChildFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    DialogFragment existingDialog = (DialogFragment) fragmentManager.findFragmentByTag(dialogTag);
    if (existingDialog != null) {
      transaction.remove(existingDialog);
    }

    // Ordinal-0 types are handled as single releases; ordinal-1 types first open a
    // ResultPickerDialog, and the chosen result returns through onResultPicked as a RELEASE.
    switch (type.ordinal()) {
      case 0: {
        // With no folder, the user picks one in FolderPickerDialog; onFolderSelected then calls
        // back here with the folder id, which reaches the request branch.
        if (folderId == null) {
          Bundle extras = new Bundle(3);
          extras.putSerializable("WHAT", action);
          extras.putSerializable("TYPE", ReleaseType.RELEASE);
          extras.putLong("ID", id);
          String usernameHint = this.identityUsername;
          Bundle dialogArgs = new Bundle(3);
          dialogArgs.putBoolean("NEW_FOLDER_ALLOWED", true);
          if (usernameHint != null) {
            dialogArgs.putString("IDENTITY_USERNAME_HINT", usernameHint);
          }
          dialogArgs.putParcelable("EXTRAS", extras);
          FolderPickerDialog folderPicker = new FolderPickerDialog();
          folderPicker.setArguments(dialogArgs);
          folderPicker.showAllowingStateLoss(transaction, dialogTag);
          return true;
        }
        // Sends the add request under code 3 with args holding TYPE, ID, the optional FOLDER_ID
        // and any NOTES.
        return DiscogsRequests.addReleaseToCollection(context, this.cancelSignal, this.identityUsername, folderId, id, this.handler, 3, args) != null;
      }
      case 1: {
        Bundle extras = new Bundle(2);
        extras.putSerializable("WHAT", action);
        if (folderId != null) {
          extras.putLong("FOLDER_ID", folderId);
        }

        // Folder id 1 selects the uncategorized wording; any other or a null folder uses the
        // general add-to-collection description.
        ResultPickerDialog.newInstance(id,
            this.getText(Objects.equals(folderId, Long.valueOf(1L))
                ? R.string.description_discogs_add_to_collection_uncategorized
                : R.string.description_discogs_add_to_collection), extras).showAllowingStateLoss(transaction, dialogTag);
        return true;
      }
      default:
        // Only the two ordinals above are handled; any other ReleaseType fails fast.
        throw new IllegalStateException();
    }
  }

  @Override
  public void onFolderSelected(FolderPickerDialog dialog, long folderId) {
    Bundle extras = (Bundle) dialog.getArguments().getParcelable("EXTRAS");
    PendingAction action = (PendingAction) extras.getSerializable("WHAT");
    ReleaseType type = (ReleaseType) extras.getSerializable("TYPE");
    long id = AppHelpers.getBundleLong(extras, "ID");
    // Only ordinal 3, ADD_TO_COLLECTION, has a follow-up; it repeats the add with the chosen
    // folder, so the dialog branch is not taken again.
    switch (action.ordinal()) {
      case 3: {
        this.addToCollection(type, id, folderId);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The adapter is unhooked and released only here, not in onDestroyView, because it outlives
    // the views.
    this.adapter.removeListener(this);
    this.preferences = null;
    this.adapter = null;
  }

  public final boolean copyUrlToClipboard(HttpUrl url) {
    // Uses the application context; without a ClipboardManager it returns false and copies
    // nothing.
    ClipboardManager manager = ContextCompat.getSystemService(this.requireContext().getApplicationContext(), ClipboardManager.class);
    if (manager == null) {
      return false;
    }
    manager.setPrimaryClip(ClipData.newUri(null, null, Uri.parse(url.toString())));
    return true;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.emptyLayout = null;
    // Detaching the adapter stops the RecyclerView from holding it after the view is destroyed.
    this.recyclerView.setAdapter(null);
    this.recyclerView.setOnCreateContextMenuListener(null);
    this.recyclerView = null;
    this.progressBar = null;
  }

  public final String getAlbumQuery() {
    return this.getArguments().getString("ALBUM");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.listener = null;
  }

  /**
   * Maps ordinal 0 to MASTER and ordinal 1 to RELEASE, and throws for any other ordinal. The
   * type-switch menu title, the alternate_type placeholder and the switch action all treat the
   * result as the type to change to.
   */
  public final ReleaseType getSearchType() {
    switch (this.searchResultItemType.ordinal()) {
      case 0:
        return ReleaseType.MASTER;
      case 1:
        return ReleaseType.RELEASE;
      default:
        throw new IllegalStateException();
    }
  }

  @Override
  public void onAttached(FlexibleAdapter readyAdapter) {
    // Callbacks for other adapters are ignored.
    if (readyAdapter != this.adapter) {
      return;
    }

    RecyclerView recyclerView = this.recyclerView;
    if (recyclerView != null && !this.adapterAttached) {
      // On a restored view, onViewCreated does not set the adapter, so it is set here; any saved
      // state is applied once and then dropped so it cannot overwrite newer data.
      if (recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(this.adapter);
        Bundle adapterState = this.adapterState;
        if (adapterState != null) {
          this.adapter.onRestoreInstanceState(adapterState);
          this.adapterState = null;
        }
      }
      this.adapterAttached = true;
    }

    // When getEndlessTargetCount() is 1, force a single span on either grid layout manager.
    if (this.adapter.getEndlessTargetCount() == 1) {
      RecyclerView currentRecyclerView = this.recyclerView;
      RecyclerView.LayoutManager layoutManager;
      if (currentRecyclerView == null) {
        layoutManager = null;
      } else {
        layoutManager = currentRecyclerView.getLayoutManager();
      }
      if (layoutManager instanceof StaggeredGridLayoutManager) {
        ((StaggeredGridLayoutManager) layoutManager).setSpanCount(1);
      } else if (layoutManager instanceof GridLayoutManager) {
        ((GridLayoutManager) layoutManager).setSpanCount(1);
      }
    }

    // The visibility binder needs both the adapter and the empty layout, so it is created on the
    // first attach that finds the view present.
    if (this.resultsHelper == null) {
      EmptyFrameLayout emptyLayout = this.emptyLayout;
      if (emptyLayout != null) {
        this.resultsHelper = new VisibilityBinder(this.adapter, emptyLayout, null, this);
      }
    }
  }

  public final String getArtistQuery() {
    return this.getArguments().getString("ARTIST");
  }

  @Override
  public void onLoadMore(int position, int page) {
    // Pages start at 0 (restartSearch sets PAGE_INDEX 0), so page 2 asks for page 3. The loader is
    // nudged only when its isStarted() flag is set.
    int nextPage = page + 1;
    DiscogsSearchLoader searchLoader = (DiscogsSearchLoader) LoaderManager.getInstance(this).<PagedListLoader.Pages<Release>>getLoader(0);
    if (searchLoader != null) {
      searchLoader.setPageIndex(nextPage);
      if (searchLoader.isStarted()) {
        searchLoader.onForceLoad();
      }
    }
  }

  public final Bundle buildSearchArgs() {
    // Holds at most the query or fielded values, CAN_FALLBACK and the result type.
    Bundle args = new Bundle(6);
    EnumSet<ItemDetailFragment.HeaderField> mask = this.fieldMask;
    String query = this.getArguments().getString("QUERY");
    // Without an explicit QUERY argument, one is built from title and artist. For example, title "
    // Blue " and a null artist give "Blue", and two empty strings give "".
    if (TextUtils.isEmpty(query)) {
      // Join the trimmed, non-empty title and artist into a free-text query.
      Stream terms = Stream.of(new String[]{this.getTitleQuery(), this.getArtistQuery()}).withoutNulls();
      Function trim = (Function<String, String>) String::trim;
      ObjMap trimmedTerms = new ObjMap<>(terms.iterator(), trim);
      Predicate isEmpty = (Predicate<String>) TextUtils::isEmpty;
      Predicate notEmpty = Predicate.Util.negate(isEmpty);
      Iterator iterator = new ObjFilter<>(trimmedTerms, notEmpty);
      Collector collector = Collectors.toList();
      Object container = ((Collector) collector).supplier().get();
      while (iterator.hasNext()) {
        Object term = iterator.next();
        ((Collector) collector).accumulator().accept(container, term);
      }
      Function finisher = ((Collector) collector).finisher();
      query = TextUtils.join(" ", (Iterable) (finisher != null ? finisher.apply(container) : container));
    }

    // An empty mask means a broadened search: only the free-text query is sent.
    if (mask.isEmpty()) {
      args.putString("QUERY", query);
    } else {
      // Title and album share one slot; TITLE wins when both are in the mask, so the album is sent
      // only for an album-only mask.
      if (mask.contains(ItemDetailFragment.HeaderField.TITLE)) {
        args.putString("TITLE", this.getTitleQuery());
      } else if (mask.contains(ItemDetailFragment.HeaderField.ALBUM)) {
        args.putString("ALBUM", this.getAlbumQuery());
      }

      if (mask.contains(ItemDetailFragment.HeaderField.ARTIST)) {
        String artist = this.getArtistQuery();
        if (artist != null) {
          args.putString("ARTIST", artist);
        }
      }

      if (mask.contains(ItemDetailFragment.HeaderField.YEAR)) {
        // YEAR is copied only when the arguments hold a value, so a year-less search sends no year
        // filter.
        Integer year = AppHelpers.getBundleIntegerOr(this.getArguments(), "YEAR", null);
        if (year != null) {
          AppHelpers.putIntegerOrRemove(args, "YEAR", year);
        }
      }

      // CAN_FALLBACK is true only when a non-empty free-text query exists, so onLoadFinished has something to
      // broaden to.
      args.putBoolean("CAN_FALLBACK", !TextUtils.isEmpty(query));
    }

    args.putSerializable("RESULT_ITEM_TYPE", this.searchResultItemType);
    return args;
  }

  public final String getTitleQuery() {
    return this.getArguments().getString("TITLE");
  }

  /**
   * Starts a new search from page 0. forceNetwork bypasses cached responses; allowFallback false
   * strips CAN_FALLBACK so an empty result stays empty instead of being broadened.
   */
  public final void restartSearch(boolean forceNetwork, boolean allowFallback) {
    if (this.getContext() != null) {
      // The args are copied so the keys added below do not change the bundle returned by
      // buildSearchArgs.
      Bundle args = new Bundle(this.buildSearchArgs());
      args.putBoolean("LOADER_FORCE_NETWORK", forceNetwork);
      args.putInt("PAGE_INDEX", 0);
      if (!allowFallback) {
        args.remove("CAN_FALLBACK");
      }

      // restartLoader replaces any running loader 0, so results from the previous query are not
      // delivered.
      LoaderManager.getInstance(this).restartLoader(0, args, this);
    }
  }

  /**
   * Returns the request task, or null when not authenticated or when the request call gives no
   * task.
   */
  public final AsyncTask removeFromCollection(long releaseId, long folderId, long instanceId) {
    Context context = this.requireContext();
    SharedPreferences preferences = this.preferences;
    if (preferences == null ? !DiscogsRequests.isAuthenticated(context) : DiscogsRequests.loadAccessToken(context, preferences) == null) {
      return null;
    }

    Bundle args = ArrayUtils.bundleOf(5, "ID", releaseId);
    args.putSerializable("TYPE", ReleaseType.RELEASE);
    args.putLong("INSTANCE_ID", instanceId);
    args.putLong("FOLDER_ID", folderId);
    String username = this.identityUsername;
    AsyncTask task;
    // Without a username, the identity is fetched first under code 0 with WHAT set to the remove
    // action; otherwise the collection instance is deleted under code 4.
    if (username == null) {
      args.putSerializable("WHAT", PendingAction.ON_POST_EXECUTE_DISCOGS_REMOVE_FROM_COLLECTION);
      task = DiscogsRequests.fetchIdentityFromDefaults(context, this.cancelSignal, this.handler, 0, args);
    } else {
      task = DiscogsRequests.deleteCollectionInstance(context, this.cancelSignal, username, folderId, releaseId, instanceId, this.handler, 4, args);
    }

    return task;
  }

  /**
   * Returns true only when the type actually changed; the listener hears about real changes only,
   * and callers restart the search only then.
   */
  public final boolean setSearchType(ReleaseType type) {
    boolean changed;
    if (this.searchResultItemType.equals(type)) {
      changed = false;
    } else {
      this.searchResultItemType = type;
      SearchListener listener = this.listener;
      if (listener != null) {
        listener.onSearchTypeChanged();
      }

      changed = true;
    }

    return changed;
  }

  public final int showError(CharSequence message) {
    String tag = dialogTag;
    int result;
    // Returns -1 when getContext() is null and no dialog is shown.
    if (this.getContext() == null) {
      result = -1;
    } else {
      FragmentManager fragmentManager = this.getChildFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      Fragment existing = fragmentManager.findFragmentByTag(tag);
      if (existing != null) {
        transaction.remove(existing);
      }

      // The error title string is shared with the Spotify search; any dialog already under the tag
      // is replaced.
      result = MessageDialogFragment.newInstanceWithButtons(this.getText(R.string.error_spotify_title), message, null, null, null, null)
          .showAllowingStateLoss(transaction, tag);
    }

    return result;
  }

  /**
   * add picks between adding and removing; returns false when not authenticated and otherwise
   * whether a task started or a picker was shown.
   */
  public final boolean updateWantlist(ReleaseType type, long id, boolean add) {
    PendingAction action = PendingAction.ON_POST_EXECUTE_DISCOGS_ADD_TO_WANTLIST;
    Context context = this.requireContext();
    SharedPreferences preferences = this.preferences;
    if (preferences == null ? !DiscogsRequests.isAuthenticated(context) : DiscogsRequests.loadAccessToken(context, preferences) == null) {
      return false;
    }

    Bundle args = new Bundle(3);
    args.putSerializable("TYPE", type);
    args.putLong("ID", id);
    if (this.identityUsername == null) {
      // With no username yet, the identity is fetched first under code 0, and WHAT records whether
      // the pending action is an add or a remove.
      args.putSerializable("WHAT", !add ? PendingAction.ON_POST_EXECUTE_DISCOGS_REMOVE_FROM_WANTLIST : action);
      return DiscogsRequests.fetchIdentityFromDefaults(context, this.cancelSignal, this.handler, 0, args) != null;
    }

    switch (type.ordinal()) {
      // Ordinal-0 types go straight to the wantlist endpoints: add under code 1 with notes sent in
      // the request, remove under code 2 with any notes kept in args.
      case 0: {
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        String notes = this.listener != null
            && defaults.getBoolean(context.getString(R.string.preference_integration_discogs_auto_note_key),
            Boolean.parseBoolean(context.getString(R.string.preference_integration_discogs_auto_note_default_value)))
            ? this.listener.buildNotes(this) : null;
        AsyncTask task;
        if (add) {
          task = DiscogsRequests.editWantlistItem(context, this.cancelSignal, this.identityUsername, id, notes, null, this.handler, 1, args);
        } else {
          if (notes != null) {
            args.putString("NOTES", notes);
          }

          task = DiscogsRequests.deleteWantlistItem(context, this.cancelSignal, this.identityUsername, id, this.handler, 2, args);
        }

        return task != null;
      }
      // Ordinal-1 types open a result picker, and the choice comes back to onResultPicked as an
      // add; this path uses show, not showAllowingStateLoss.
      case 1: {
        FragmentManager fragmentManager = this.getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String tag = dialogTag;
        DialogFragment existingDialog = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        if (existingDialog != null) {
          transaction.remove(existingDialog);
        }

        Bundle extras = new Bundle(1);
        extras.putSerializable("WHAT", action);
        ResultPickerDialog.newInstance(id, this.getText(R.string.description_discogs_add_to_wantlist), extras).show(transaction, tag);
        return true;
      }
      default:
        throw new IllegalStateException();
    }
  }

  @Override
  public void onAnnotationClick(View view) {
    SearchListener listener = this.listener;
    if (listener != null) {
      // A tapped link in the empty view is forwarded to the listener; without a listener nothing
      // happens.
      listener.onEmptyViewAction(this);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Each key is read back in onCreate except FIELD_MASK; nullable values are written only when
    // present.
    outState.putSerializable("FIELD_MASK", this.fieldMask);
    String username = this.identityUsername;
    if (username != null) {
      outState.putString("IDENTITY_USERNAME", username);
    }

    Bundle adapterBundle = new Bundle();
    // Adapter state is saved into a nested bundle and later restored by onAttached once the
    // adapter is back on the RecyclerView.
    this.adapter.onSaveInstanceState(adapterBundle);
    outState.putBundle("ADAPTER_STATE", adapterBundle);
    outState.putSerializable("SEARCH_RESULT_ITEM_TYPE", this.searchResultItemType);
    Long notesFieldId = this.discogsNotesFieldId;
    if (notesFieldId != null) {
      outState.putLong("DISCOGS_NOTES_FIELD_ID", notesFieldId);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Context context = this.requireContext();
    SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
    defaults.registerOnSharedPreferenceChangeListener(this);
    // The notice key is replayed right after registering, so the login notice matches the current
    // dismissal and token state without waiting for a change.
    Stream.of(new String[]{loginNoticeDismissedKey}).forEach(key -> onSharedPreferenceChanged(defaults, (String) key));
  }

  @Override
  public void onStop() {
    super.onStop();
    Context context = this.requireContext();
    // Pairs with the registration in onStart.
    PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedState) {
    Resources resources = this.getResources();
    this.progressBar = (ProgressBar) ViewCompat.requireViewById(view, R.id.progress);
    FrameLayout container = (FrameLayout) ViewCompat.requireViewById(view, R.id.container);
    this.recyclerView = (FlexibleRecyclerView) ViewCompat.requireViewById(view, R.id.recycler);
    this.emptyLayout = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_data);
    Context context = this.requireContext();
    TypedValue value = new TypedValue();
    // The margin_dense value is read through TypedValue and used, truncated to int, as the offset
    // for result items, including the outer edges.
    resources.getValue(R.dimen.margin_dense, value, true);
    float margin = TypedValue.complexToFloat(value.data);
    RecyclerView recyclerView = this.recyclerView;
    FlexibleItemDecoration decoration = new FlexibleItemDecoration(context);
    decoration.addItemViewType(R.layout.item_discogs_result, (int) margin);
    decoration.withEdge(true);
    recyclerView.addItemDecoration(decoration);
    // The fragment is the context-menu creator for the whole list; onCreateContextMenu checks
    // which row was pressed.
    this.recyclerView.setHasFixedSize(true);
    this.recyclerView.setOnCreateContextMenuListener(this);
    this.recyclerView.setItemAnimator(this.createBottomTransition());
    // On a restore, the adapter is left off here so onAttached can set it and apply the saved
    // state together.
    if (savedState == null) {
      this.recyclerView.setAdapter(this.adapter);
    }

    this.emptyLayout.setOnInteractionListener(new SearchInteractionListener(this));
    // A page that is already visible when its view is built starts its search at once, since no
    // visibility change will arrive.
    if (this.getUserVisibleHint()) {
      this.onUserVisibleHintChanged(true);
    }
  }

  @Override
  public void onItemViewClick(View view, int position) {
    FlexibleAdapter currentAdapter = this.adapter;
    Long instanceId = null;
    IFlexible item;
    if (currentAdapter == null) {
      item = null;
    } else {
      item = currentAdapter.getItem(position);
    }

    // The notice's only clickable view is its close button; dismissal is saved as a preference,
    // and the registered listener then removes the notice header.
    if (item instanceof NoticeItem) {
      if (view.getId() != android.R.id.closeButton) {
        throw new IllegalArgumentException();
      }
      Context context = this.requireContext();
      PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(loginNoticeDismissedKey, true).apply();
    } else if (item instanceof DiscogsResultItem) {
      Release release = ((DiscogsResultItem) item).item;
      int viewId = view.getId();
      // Result rows expose three clickable views: collect, the inline expander and want. Any other
      // id throws.
      if (viewId != R.id.collect) {
        if (viewId != R.id.expander_inline) {
          if (viewId != R.id.want) {
            throw new IllegalStateException();
          }

          ReleaseType type = release.type;
          // Results without a type support no wantlist action.
          if (type == null) {
            return;
          }

          // Only RELEASE results are checked against wantedReleaseIds; a wanted release is
          // removed, and everything else, including other types, is added.
          if (type == ReleaseType.RELEASE) {
            DiscogsResultsAdapter resultsAdapter = this.adapter;
            long releaseId = release.releaseId;
            if (resultsAdapter.wantedReleaseIds.contains(releaseId)) {
              this.updateWantlist(release.type, release.releaseId, false);
              return;
            }
          }
          this.updateWantlist(release.type, release.releaseId, true);
        } else {
          DiscogsResultsAdapter resultsAdapter = this.adapter;
          long releaseId = release.releaseId;
          // Toggles the id in the expanded set; add and remove return true only when the set
          // changed, and only then is the row rebound with the PROPERTY_LAYOUT payload instead of
          // a full rebind.
          if (!resultsAdapter.expandedPropertyLayoutIds.contains(Long.valueOf(releaseId))
              ? resultsAdapter.expandedPropertyLayoutIds.add(Long.valueOf(releaseId))
              : resultsAdapter.expandedPropertyLayoutIds.remove(Long.valueOf(releaseId))) {
            int releasePosition = resultsAdapter.findReleasePosition(releaseId, EnumSet.allOf(ReleaseType.class));
            if (releasePosition != -1) {
              resultsAdapter.notifyItemChanged(releasePosition, DiscogsResultsAdapter.ExpansionType.PROPERTY_LAYOUT);
            }
          }
        }
      } else {
        ReleaseType type = release.type;
        if (type == null) {
          return;
        }

        Pair pair;
        // Community counts are looked up only for RELEASE results; pair.first is used as the
        // folder id and pair.second as the collection instance id.
        if (type == ReleaseType.RELEASE) {
          pair = this.adapter.getCommunityCounts(release.releaseId);
        } else {
          pair = null;
        }

        if (pair != null) {
          instanceId = (Long) pair.second;
        }

        // With no instance in the collection, a tap adds to folder 1, which skips the folder
        // picker for ordinal-0 types; an existing instance is removed from its folder instead.
        if (instanceId == null) {
          this.addToCollection(release.type, release.releaseId, 1L);
        } else {
          long folderId = (Long) pair.first;
          this.removeFromCollection(release.releaseId, folderId, instanceId);
        }
      }
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    // The activity adds its items first, and the result menu is inflated after them.
    this.requireActivity().onCreateContextMenu(menu, view, menuInfo);
    boolean enabled = true;
    MenuCompat.setGroupDividerEnabled(menu, true);
    if (view == this.recyclerView) {
      FlexibleAdapter currentAdapter = this.adapter;
      if (currentAdapter != null) {
        IFlexible item = currentAdapter.getItem(((FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo).position);
        if (item instanceof DiscogsResultItem) {
          this.requireActivity().getMenuInflater().inflate(R.menu.context_discogs_result, menu);
          Release release = ((DiscogsResultItem) item).item;
          // Web page and URL actions need a release URI; copying the cover URL needs a cover or
          // thumbnail URL.
          menu.findItem(R.id.discogs_result_open_web_page).setEnabled(release.uri != null);
          menu.findItem(R.id.discogs_result_copy_web_url).setEnabled(release.uri != null);
          menu.findItem(R.id.discogs_result_copy_cover_image_url)
              .setEnabled(release.coverImageUrl == null && release.thumbUrl == null ? false : enabled);
          // One listener is set on every item in the menu, including items the activity added.
          ShareMenuItemListener clickListener = new ShareMenuItemListener(this);
          IntStream indices = IntStream.range(0, menu.size());
          IntFunction itemAt = index -> menu.getItem(index);
          Iterator iterator = new IntMapToObj<>(indices.iterator(), itemAt);
          while (iterator.hasNext()) {
            ((MenuItem) iterator.next()).setOnMenuItemClickListener(clickListener);
          }
        }
      }
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Context context = this.requireContext();
    String noticeKey = loginNoticeDismissedKey;
    // Only the notice key is handled; other preference changes are ignored.
    if (noticeKey.equals(key)) {
      boolean showNotice = !sharedPreferences.getBoolean(noticeKey, false);
      if (showNotice) {
        SharedPreferences preferences = this.preferences;
        // Even when it has not been dismissed, the notice is shown only while there is no access
        // token or authentication.
        showNotice = !(preferences == null ? DiscogsRequests.isAuthenticated(context) : DiscogsRequests.loadAccessToken(context, preferences) != null);
      }

      DiscogsResultsAdapter currentAdapter = this.adapter;
      // The first NoticeItem among the scrollable headers, if any, is the notice currently shown;
      // this keeps at most one from being added.
      Optional existingMatch = Stream.of(currentAdapter.getScrollableHeaders()).select(NoticeItem.class).findFirst();
      Context adapterContext = null;
      NoticeItem existingNotice = (NoticeItem) existingMatch.orElse(null);
      if (showNotice && existingNotice == null) {
        // The adapter holds the fragment weakly. If it is gone or returns no getContext() value, no notice
        // is added this time.
        Fragment fragment = (DiscogsSearchFragment) currentAdapter.listenerRef.get();
        if (fragment != null) {
          adapterContext = fragment.getContext();
        }
        if (adapterContext != null) {
          SpannableString summary = new SpannableString(fragment.getText(R.string.preference_integration_discogs_access_token_summary_disconnected));
          Stream annotations = Stream.of((Annotation[]) summary.getSpans(0, summary.length(), Annotation.class));
          // Only an annotation accepted by both filters gets the settings link; without one the
          // notice still appears, but with plain text.
          ObjFilter actionAnnotations = new ObjFilter<>(annotations.iterator(), ActionAnnotationFilter.INSTANCE);
          ObjFilter loginAnnotations = new ObjFilter<>(actionAnnotations, LoginAnnotationFilter.INSTANCE);
          Optional loginMatch;
          if (loginAnnotations.hasNext()) {
            Object found = loginAnnotations.next();
            loginMatch = Optional.of(found);
          } else {
            loginMatch = Optional.empty();
          }
          Object found = loginMatch.orElse(null);
          if (found != null) {
            Annotation annotation = (Annotation) found;
            String settingsKey = adapterContext.getString(R.string.preference_integration_discogs_access_token_key);
            // The span opens the access-token setting; flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so
            // text typed at its edges is not linked.
            summary.setSpan(new ItemDetailFragment.SettingsLinkSpan(fragment, settingsKey), summary.getSpanStart(annotation),
                summary.getSpanEnd(annotation), 33);
          }
          NoticeItem notice = new NoticeItem(summary);
          // The notice has no icon and shows its close button, which onItemViewClick handles.
          notice.iconResId = 0;
          notice.showButton = true;
          currentAdapter.addScrollableHeader(notice);
        }
      } else if (!showNotice && existingNotice != null) {
        // A dismissal or a new login removes the notice that is shown.
        currentAdapter.removeScrollableHeader(existingNotice);
      }
    }
  }

  @Override
  public boolean onMenuItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh: {
        // Refresh bypasses the cache and, unlike the manual mask changes below, keeps fallback on.
        this.restartSearch(true, true);
        break;
      }
      case R.id.search_albums: {
        // Each mask action restarts only when updateFieldMask reports a change, and with fallback
        // off so the user's choice of fields is not broadened on its own.
        if (this.updateFieldMask(Collections.singleton(ItemDetailFragment.HeaderField.ALBUM))) {
          this.restartSearch(false, false);
        }
        break;
      }
      case R.id.search_artists: {
        if (this.updateFieldMask(Collections.singleton(ItemDetailFragment.HeaderField.ARTIST))) {
          this.restartSearch(false, false);
        }
        break;
      }
      case R.id.search_broaden: {
        if (this.updateFieldMask(Collections.emptySet())) {
          this.restartSearch(false, false);
        }
        break;
      }
      case R.id.search_default: {
        if (this.updateFieldMask(searchFields)) {
          this.restartSearch(false, false);
        }
        break;
      }
      case R.id.search_titles: {
        if (this.updateFieldMask(Collections.singleton(ItemDetailFragment.HeaderField.TITLE))) {
          this.restartSearch(false, false);
        }
        break;
      }
      case R.id.search_type_switch: {
        // Switches to the type from getSearchType; setSearchType returning false means no change
        // and no restart.
        if (this.setSearchType(this.getSearchType())) {
          this.restartSearch(false, false);
        }
        break;
      }
      default:
        return false;
    }

    return true;
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    PagedListLoader.Pages pages = (PagedListLoader.Pages) data;
    FlexibleAdapter currentAdapter = this.adapter;
    if (currentAdapter != null) {
      Bundle extras = (Bundle) ((DiscogsSearchLoader) loader).extras;
      // With no results, retry once as a broadened search.
      if (pages != null && pages.totalCount == 0 && currentAdapter.getItemCount() == 0 && extras.getBoolean("CAN_FALLBACK") && !this.fieldMask.isEmpty()) {
        // The retry clears the mask, switches type and restarts with fallback off. It can happen
        // only once per search, because the new loader carries no CAN_FALLBACK.
        this.updateFieldMask(Collections.emptyList());
        this.setSearchType(this.getSearchType());
        this.restartSearch(false, false);
        return;
      }

      DiscogsResultsAdapter resultsAdapter = this.adapter;
      // The second argument tells the adapter whether it is on a RecyclerView yet.
      resultsAdapter.setReleases(pages, resultsAdapter.getRecyclerView() != null);
    }

    // Not reached on the fallback path, where the restarted loader shows the spinner again anyway.
    ProgressBar progressBar = this.progressBar;
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
  }

  @Override
  public void inflateMenu(Menu menu, MenuInflater inflater) {
    MenuCompat.setGroupDividerEnabled(menu, true);
    inflater.inflate(R.menu.fragment_segment_search_discogs, menu);
  }

  @Override
  public boolean onItemClick(View view, int position) {
    // Class.cast throws if the row is not a result item; a row without a URI does nothing.
    Release release = DiscogsResultItem.class.cast(this.adapter.getItem(position)).item;
    if (release.uri == null) {
      return false;
    }
    Uri uri = Uri.parse(release.uri.toString());
    AppHelpers.openCustomTab(this.requireContext(), uri);
    // Returns false both after opening the page and when there is no URI.
    return false;
  }

  @Override
  public boolean onItemLongClick(View view, int position) {
    FlexibleAdapter currentAdapter = this.adapter;
    if (currentAdapter == null) {
      return false;
    }

    // A null item casts to null and is rejected; a non-result item makes cast throw.
    DiscogsResultItem resultItem = DiscogsResultItem.class.cast(currentAdapter.getItem(position));
    if (resultItem == null) {
      return false;
    }

    Release release = resultItem.item;
    if (release.type == null) {
      return false;
    }

    // Long press is handled only on the collect view; any other id throws.
    if (view.getId() != R.id.collect) {
      throw new IllegalStateException();
    }

    Pair pair;
    if (release.type == ReleaseType.RELEASE) {
      pair = this.adapter.getCommunityCounts(release.releaseId);
    } else {
      pair = null;
    }

    Long instanceId;
    if (pair == null) {
      instanceId = null;
    } else {
      instanceId = (Long) pair.second;
    }

    // Same rule as a tap on collect, but a null folder is passed, so ordinal-0 types ask for a
    // folder instead of using folder 1.
    if (instanceId == null) {
      this.addToCollection(release.type, release.releaseId, null);
    } else {
      long folderId = (Long) pair.first;
      this.removeFromCollection(release.releaseId, folderId, instanceId);
    }

    return true;
  }

  @Override
  public void onResultLoaded(FolderPickerDialog dialog, UserInfo userInfo) {
    // The username is cached from the folder picker's load, so later actions skip the identity
    // request.
    this.identityUsername = userInfo.username;
  }

  @Override
  public void noMoreLoad(int count) {
  }

  @Override
  public void onUpdateEmptyFilterView(int count) {
  }

  @Override
  public boolean showsOptionsMenu() {
    return true;
  }

  /**
   * Implemented by the parent fragment or activity found in onAttach; it supplies notes text and
   * hears about empty-view link taps and type changes.
   */
  public interface SearchListener {
    String buildNotes(DiscogsSearchFragment fragment);

    void onEmptyViewAction(DiscogsSearchFragment fragment);

    void onSearchTypeChanged();

    boolean isEnabled();
  }

  /**
   * Ordinals matter: onResultPicked and onFolderSelected switch on ordinal 1 for ADD_TO_WANTLIST
   * and 3 for ADD_TO_COLLECTION, so reordering these constants changes which action runs.
   */
  public enum PendingAction {
    ON_POST_EXECUTE_DISCOGS_GET_IDENTITY,
    ON_POST_EXECUTE_DISCOGS_ADD_TO_WANTLIST,
    ON_POST_EXECUTE_DISCOGS_REMOVE_FROM_WANTLIST,
    ON_POST_EXECUTE_DISCOGS_ADD_TO_COLLECTION,
    ON_POST_EXECUTE_DISCOGS_REMOVE_FROM_COLLECTION,
    ON_POST_EXECUTE_DISCOGS_LIST_CUSTOM_FIELDS;

    private PendingAction() {
    }
  }
}
