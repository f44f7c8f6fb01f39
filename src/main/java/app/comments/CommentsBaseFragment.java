/*
 * Shows a list of comments fetched by a CommentsParser loader with id 0 in a swipe-to-refresh
 * RecyclerView, with subclasses supplying the URI and whether the comments are ongoing or
 * archived. Loader arguments built from those two values go through onCreateLoader, which sets up
 * caching, to onLoadFinished, which sorts the comments and builds mention highlighting. For
 * archived lists it also builds day headers, then hands the items to the adapter. The adapter is
 * created once in onCreate and outlives each view; it is attached to the list in onViewCreated for
 * a fresh instance or in onAttached after recreation. scheduleUpdate runs after each load and on
 * lifecycle, visibility and screen changes, and decides whether the loader stays started and
 * whether a periodic update message is queued, while a floating button signals comments inserted
 * at the top while the user is scrolled away.
 */
package app.comments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrato.wfmu.widget.EmptyFrameLayout;
import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;
import com.einzelcode.woofmoo.R;
import com.google.android.material.button.MaterialButton;

import app.dialog2.PlaybackController;
import app.actionbar.VisibilityBinder;
import app.feed2.CommentsParser;
import app.ui.headers.StickyHeaderAdapter;
import app.util2.Interpolators;
import app.util2.ViewUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;

/**
 * Serves as its own loader callback, adapter attach listener, click listener, refresh listener,
 * empty view listener and child scroll callback, so these events all act on the fields below.
 */
public abstract class CommentsBaseFragment extends PlaybackController
    implements LoaderManager.LoaderCallbacks, StickyHeaderAdapter.AttachListener, FlexibleAdapter.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, EmptyViewHelper.OnEmptyViewListener, SwipeRefreshLayout.OnChildScrollUpCallback {
  /**
   * Keys for the saved instance bundle and the loader argument bundle; FORCE_NETWORK and
   * SWIPE_REFRESHING are only put by reloadComments, so loads started through initLoader read both
   * as false.
   */
  private static final String
      ADAPTER_STATE = "ADAPTER_STATE",
      ONGOING = "ONGOING",
      FORCE_NETWORK = "FORCE_NETWORK",
      SWIPE_REFRESHING = "SWIPE_REFRESHING",
      URI = "URI";
  public interface OnMenuExpandListener extends MenuItem.OnActionExpandListener {}
  /**
   * Its ordinal is used as the what code of handler messages, which lets scheduleUpdate remove a
   * pending message before queueing a new one.
   */
  public enum UpdateAction { UPDATE_ADAPTER_NOW }
  public OnMenuExpandListener menuListener;
  public CommentsModel adapter;
  public VisibilityBinder emptyStateHelper;
  /**
   * Holds the adapter state from a saved bundle until onAttached restores it, after which it is
   * cleared so it is applied only once.
   */
  public Bundle adapterState;
  /**
   * Messages sent here carry the update period from a resource as arg1; at most one is pending
   * because scheduleUpdate removes earlier ones first.
   */
  public final Handler handler = new Handler(new UpdateHandlerCallback(this));
  public SwipeRefreshLayout refreshLayout;
  public ConstraintLayout container;
  public EmptyFrameLayout emptyDataView, emptyFilterView;
  public MaterialButton newDataButton;
  public FlexibleRecyclerView commentsList;
  /**
   * adapterAttached is set once onAttached has wired the adapter to the list; scrollArmed is
   * cleared at the start of each load so the first top insertion after it only arms the new-data
   * logic instead of showing the button.
   */
  public boolean adapterAttached, scrollArmed;
  public final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
    @Override
    public void onChanged() {
      // An emptied adapter has nothing new to point at, so the button is hidden.
      if (adapter != null && adapter.isEmpty()) {
        animateNewDataButton(false); }}

    @Override
    public void onItemRangeRemoved(int i, int i1) {
      // Only removals starting at position 0 in an ongoing list count here; they also disarm, so
      // the next top insertion is treated as the first one again.
      if (CommentsBaseFragment.this.commentsList != null
              && i1 != 0
              && CommentsBaseFragment.this.isOngoing()
              && i == 0) {
        scrollArmed = false;
        animateNewDataButton(false);
      }
    }

    @Override
    public void onItemRangeInserted(int i, int i1) {
      // Example: after a load the first insertion at 0 only sets scrollArmed; a later insertion at
      // 0 shows the button when the list is scrolled down by any amount, and otherwise scrolls
      // smoothly to the top and keeps the button hidden.
      if (CommentsBaseFragment.this.commentsList != null
              && i1 != 0
              && CommentsBaseFragment.this.isOngoing()
              && i == 0) {
        if (scrollArmed) {
          if (CommentsBaseFragment.this.commentsList.computeVerticalScrollOffset() != 0) {
            animateNewDataButton(true); }
          else if (adapter != null && !adapter.isEmpty()) {
            CommentsBaseFragment.this.commentsList.smoothScrollToPosition(0);
            animateNewDataButton(false); }
        } else {
          scrollArmed = true;
        }
      }
    }};
  public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int i) {
      // The callback's own RecyclerView argument is ignored in favour of commentsList.
      RecyclerView lv = commentsList;
      switch (i) {
        case RecyclerView.SCROLL_STATE_IDLE:
          // Coming to rest at the very top means the rows where insertions land are visible, so
          // the button goes away; any state other than the three known ones throws.
          if (lv.computeVerticalScrollOffset() == 0) {
            animateNewDataButton(false); }
          break;
        case RecyclerView.SCROLL_STATE_DRAGGING:
        case RecyclerView.SCROLL_STATE_SETTLING:
          break;
        default:
          throw new IllegalStateException(); }}};
  @Override
  public Loader<CommentsParser.CommentList> onCreateLoader(int i, Bundle bundle) {
    // Turns the spinner on for loads started by a pull; onLoadFinished and onLoaderReset turn it
    // off again.
    if (refreshLayout != null && bundle.getBoolean(SWIPE_REFRESHING)) {
      refreshLayout.setRefreshing(true); }
    final boolean ongoing = bundle.getBoolean(ONGOING);
    final boolean forceNetwork = bundle.getBoolean(FORCE_NETWORK);
    // The URI is converted through its string form into an OkHttp URL; buildLoaderArgs never
    // returns arguments without one.
    final HttpUrl common = HttpUrl.parse(bundle.getParcelable(URI).toString());
    final CommentsParser parser = new CommentsParser(requireContext(), common);
    if (forceNetwork) {
      // A forced reload bypasses the cache for the fresh request.
      parser.freshCacheControl = CacheControl.FORCE_NETWORK; }
    if (!ongoing) {
      // Archived comments may be served from a stale cache: a resource of 90000 milliseconds
      // becomes a max-stale of 90 seconds, while zero leaves staleCacheControl unset.
      final Duration restaleThreshold = Duration.ofMillis(getResources().getInteger(R.integer.max_stale_response_comments_archive));
      if (!restaleThreshold.isZero()) {
        final CacheControl.Builder cacheBuilder = new CacheControl.Builder();
        cacheBuilder.maxStale((int) restaleThreshold.getSeconds(), TimeUnit.SECONDS);
        parser.staleCacheControl = cacheBuilder.build(); }}
    // Resets the new-data arming for the list this load will fill.
    scrollArmed = false;
    // The ongoing flag is stored with the parser so onLoadFinished can recover it later.
    final Bundle savedState = new Bundle(1);
    savedState.putBoolean(ONGOING, ongoing);
    parser.savedState = savedState;
    return parser; }

  /**
   * Used as the subhead of the empty data view, worded for ongoing or archived lists.
   */
  public CharSequence getEmptyDataSubhead() {
    return getText(isOngoing()
            ? R.string.empty_data_comments_subhead_ongoing
            : R.string.empty_data_comments_subhead_archived); }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    final CommentsParser.CommentList commentList = (CommentsParser.CommentList) data;
    final CommentsParser parser = (CommentsParser) loader;
    // The ongoing flag is read from the loader rather than from isOngoing(), so it matches the
    // arguments this load was built with.
    final boolean ongoing = ((Bundle) parser.savedState).getBoolean(ONGOING);
    if (ongoing) {
      // The period depends on the parser's hasValidators flag; the refresh is rescheduled only
      // when the period differs from the current retryPolicy, so repeated loads with the same
      // period leave it alone.
      final int milliDurationPref = parser.hasValidators
              ? R.integer.comments_force_load_period_conditional
              : R.integer.comments_force_load_period_unconditional;
      final Duration duration = Duration.ofMillis(getResources().getInteger(milliDurationPref));
      if (!duration.equals(parser.retryPolicy)) {
        parser.retryPolicy = duration;
        parser.scheduleRefresh(); }}
    // A null result leaves items null, which Stream.ofNullable turns into an empty list below.
    final List items = commentList == null ? null : commentList.comments;
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false); }
    if (adapter != null) {
      // This must be read before updateDataSet replaces the items, because it records whether a list existed
      // before this load.
      final boolean hadData = adapter.getRecyclerView() != null;
      final Comparator comp = new ComparatorCompat<>(ComparatorCompat.comparing(LoadResultComparator.INSTANCE));
      // Ongoing lists use the reverse of the archive order, and only they show publish times.
      final Comparator comparator =
          ongoing ? Collections.reverseOrder(comp) : comp;
      adapter.showPublishTime = ongoing;
      // Sort the loaded comments, map them to list items and collect them into a list
      final Stream sorted = Stream.ofNullable(items).sorted(comparator);
      final ObjMap mappedItems = new ObjMap<>(sorted.iterator(), CommentItemFactory.INSTANCE);
      final Collector listCollector = (Collector) Collectors.toUnmodifiableList();
      final Object listContainer = listCollector.supplier().get();
      while (mappedItems.hasNext()) {
        listCollector.accumulator().accept(listContainer, mappedItems.next()); }
      final Function listFinisher = listCollector.finisher();
      final List list = (List) (listFinisher != null ? listFinisher.apply(listContainer) : listContainer);
      // Collect the names that can be mentioned into a set
      final Stream commentItems = Stream.of(list).select(CommentItem.class);
      final ObjMap extracted = new ObjMap<>(commentItems.iterator(), MentionExtractor.INSTANCE);
      final ObjMap split = new ObjMap<>(extracted, MentionSplitter.INSTANCE);
      final Function<String, String> lowerCase = String::toLowerCase;
      final ObjMap lowered = new ObjMap<>(split, lowerCase);
      final ObjMap cleaned = new ObjMap<>(lowered, MentionCleaner.INSTANCE);
      final Collector setCollector = (Collector) Collectors.toUnmodifiableSet();
      final Object setContainer = setCollector.supplier().get();
      while (cleaned.hasNext()) {
        setCollector.accumulator().accept(setContainer, cleaned.next()); }
      final Function setFinisher = setCollector.finisher();
      final Set mentions = (Set) (setFinisher != null ? setFinisher.apply(setContainer) : setContainer);
      // An empty set means no highlighting. Example: the set {ann, bob} gives the group
      // (\Qann\E|\Qbob\E) after @, in the set's iteration order, matched case-insensitively so
      // that @Bob is found too.
      adapter.highlightPattern = mentions.isEmpty() ? null
              : Pattern.compile("(?:\\b)*@(" + joinQuoted(mentions) + ")\\b", Pattern.CASE_INSENSITIVE);
      // Only consecutive items with the same local date share a header, so the sort order above
      // decides how sections form. Example: items on days A, A, B get two SubheaderItems, with the
      // second item reusing the first item's header.
      if (!ongoing) {
        CommentItem previous = null;
        // Dates are taken in the device's default zone, so day boundaries follow local time.
        final ZoneId zone = ZoneId.systemDefault();
        for (final CommentItem item : (List<CommentItem>) list) {
          final LocalDate date = ZonedDateTime.ofInstant(item.comment.postedAt, zone).toLocalDateTime().toLocalDate();
          boolean isNewSection = previous == null || !(date.equals(ZonedDateTime.ofInstant(previous.comment.postedAt, zone).toLocalDateTime().toLocalDate()));
          item.setHeader(isNewSection
                  ? new SubheaderItem(false, date, adapter.minCount, adapter.maxCount)
                  : (SubheaderItem) previous.getHeader());
          previous = item; }}
      adapter.updateDataSet(Collections.unmodifiableList(list), hadData);
      // Re-evaluates the update timer and loader state after every applied load.
      scheduleUpdate(); }}

  /**
   * Each name is regex-quoted so its characters match literally, then all are joined with | into
   * one alternation.
   */
  private static String joinQuoted(final Set mentions) {
    final List<String> quoted = new ArrayList<>(mentions.size());
    for (final Object mention : mentions) {
      quoted.add(Pattern.quote(String.valueOf(mention))); }
    return TextUtils.join("|", quoted); }

  /**
   * Example: with a registered receiver, a visible hint, an interactive screen and an ongoing
   * list, the loader gets setStarted(true) and a message with the update period is queued; if any
   * of these is false the loader gets setStarted(false) and nothing is queued.
   */
  public final void scheduleUpdate() {
    handler.removeMessages(UpdateAction.UPDATE_ADAPTER_NOW.ordinal());
    final boolean autoUpdateNow =
            receiverRegistered && getUserVisibleHint() && isScreenInteractive() && isOngoing();
    // Without a context the LoaderManager is not consulted, but the handler decision below still
    // applies.
    if (getContext() != null) {
      @SuppressWarnings("unchecked")
      final CommentsParser parser =
              (CommentsParser) LoaderManager.getInstance(this).getLoader(0);
      if (parser != null) {
        parser.setStarted(autoUpdateNow); }}
    if (autoUpdateNow) {
      final int duration = getResources().getInteger(R.integer.comments_update_now_period);
      handler.obtainMessage(UpdateAction.UPDATE_ADAPTER_NOW.ordinal(), duration, 0).sendToTarget(); }}

  @Override
  public void onLoaderReset(Loader loader) {
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false); }
    if (adapter != null) {
      adapter.updateDataSet(null, false); }}

  @Override
  public boolean onItemClick(View view, int i) {
    return true; }
  @Override
  public void onUpdateEmptyFilterView(int i) {}
  @Override
  public void onRefresh() {
    reloadComments(true, true); }
  /**
   * Pull-to-refresh is disabled while a filter is active. Example: with allowDebounce true, a
   * filter set and a debounce resource of 300, filterItems(300) is called; a zero resource or no
   * filter filters at once.
   */
  public void applyFilter(final boolean allowDebounce) {
    final boolean isFiltered = adapter.hasFilter();
    refreshLayout.setEnabled(!isFiltered);
    if (allowDebounce && isFiltered) {
      final int debounceMillis = getResources().getInteger(R.integer.debounce_filter_items);
      if (debounceMillis != 0) {
        adapter.filterItems(debounceMillis);
        return; }}
    adapter.filterItems(); }

  @Override
  public void onUpdateEmptyDataView(int size) {
    if (size == 0 && emptyDataView != null) {
      final CharSequence subhead = getEmptyDataSubhead();
      ViewUtils2.setTextOrHide(emptyDataView.getSubheadTextView(), subhead == null ? null : emptyDataView.linkify(subhead)); }}
  /**
   * Does nothing when the button's current visibility already matches the request. Showing starts
   * from zero scale and alpha and overshoots to full size; hiding fades linearly and hands the end
   * of the animation to HideButtonAction.
   */
  public final void animateNewDataButton(final boolean onScreen) {
    if (newDataButton != null && (newDataButton.getVisibility() == View.VISIBLE) != onScreen) {
      final ViewPropertyAnimator animator =
          newDataButton.animate()
              .setDuration(getResources().getInteger(android.R.integer.config_longAnimTime))
              .alpha(onScreen ? 1F : 0F);
      final Interpolator interpolator;
      if (onScreen) {
        newDataButton.setScaleX(0F);
        newDataButton.setScaleY(0F);
        newDataButton.setAlpha(0F);
        newDataButton.setVisibility(View.VISIBLE);
        interpolator = Interpolators.OVERSHOOT;
        animator.scaleX(1f).scaleY(1f); }
      else {
        interpolator = Interpolators.LINEAR;
        animator.withEndAction(new HideButtonAction(this)); }
      animator
          .setInterpolator(interpolator)
          .start(); }}

  /* ///// Fragment ///// */
  public int getScrimDrawable() {
    return R.drawable.ll_scrim_subheader; }
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    menuListener =
        (OnMenuExpandListener) Stream.of(new Object[]{getParentFragment(), getActivity()})
            .select(OnMenuExpandListener.class)
            .findFirst()
            .orElse(null); }
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    if (bundle != null) {
      adapterState = bundle.getBundle(ADAPTER_STATE); }
    adapter = new CommentsModel(null, this , getScrimDrawable(), 0);
    adapter.registerAdapterDataObserver(adapterObserver);
    adapter.setDisplayHeadersAtStartUp(true); }
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The menu is kept in optionsMenu, a field of the parent class.
    optionsMenu = menu;
    inflater.inflate(R.menu.fragment_comments_base, menu); }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    return inflater.inflate(R.layout.fragment_comments, container, false); }

  @Override
  public void onViewCreated(View view, Bundle bundle) {
    refreshLayout = (SwipeRefreshLayout) ViewCompat.requireViewById(view, R.id.swipe_refresh_comments);
    container = (ConstraintLayout) ViewCompat.requireViewById(view, R.id.container);
    commentsList = (FlexibleRecyclerView) ViewCompat.requireViewById(view, R.id.recycler_comments);
    emptyFilterView = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_filter);
    emptyDataView = (EmptyFrameLayout) ViewCompat.requireViewById(view, R.id.empty_data);
    newDataButton = (MaterialButton) ViewCompat.requireViewById(view, R.id.button_new_data_available);
    commentsList.setHasFixedSize(true);
    commentsList.setOnCreateContextMenuListener(this);
    // Set the adapter if this is a new instance.
    if (bundle == null) {
      commentsList.setAdapter(adapter);
      adapter.setStickyHeaders(false);
      if (adapter.hasFilter()) { // Apply the current filter immediately
        applyFilter(false); }}
    commentsList.addOnScrollListener(scrollListener);
    refreshLayout.setOnRefreshListener(this);
    refreshLayout.setOnChildScrollUpCallback(this);
    emptyDataView.setOnInteractionListener(new EmptyInteractionListener(this));
    newDataButton.setOnClickListener(new NewDataClickListener(this));
    if (getUserVisibleHint()) {
      onUserVisibleHintChanged(true); }}

  @Override
  public void onScreenStateChanged(boolean isVisible) {
    scheduleUpdate(); }
  /**
   * Returns null when the subclass has no URI, which callers treat as nothing to load.
   */
  public final Bundle buildLoaderArgs() {
    final Uri commentsUri = getCommentsUri();
    if (commentsUri == null) { return null; }
    final Bundle args = new Bundle(2);
    args.putParcelable(URI, commentsUri);
    args.putBoolean(ONGOING, isOngoing());
    return args; }
  public abstract boolean isOngoing();
  public abstract Uri getCommentsUri();
  @Override
  public void onUserVisibleHintChanged(boolean visible) {
    if (visible && getContext() != null) {
      final Bundle loaderArgs = buildLoaderArgs();
      if (loaderArgs != null) {
        final LoaderManager loaderManager = LoaderManager.getInstance(this);
        final Loader loader = loaderManager.getLoader(0);
        // A loader is started only when none exists for id 0 or its isStarted() flag is false. This way
        // becoming visible again does not restart a running load.
        if (loader == null || !loader.isStarted()) {
          loaderManager.initLoader(0, loaderArgs, this); }}}
    // Nudges the list on becoming visible, then re-evaluates updates whether the fragment became
    // visible or hidden.
    if (visible && commentsList != null) {
      commentsList.nudge(); }
    scheduleUpdate(); }

  /**
   * force selects FORCE_NETWORK and fromPull turns on the spinner; unlike onUserVisibleHintChanged
   * this always restarts the loader, dropping any running load. A fragment that is not added
   * returns at once.
   */
  public void reloadComments(final boolean force, final boolean fromPull) {
    if (!isAdded()) { return; }
    @SuppressWarnings("unchecked")
    final LoaderManager manager = LoaderManager.getInstance(this);
    final Bundle args = buildLoaderArgs();
    if (args == null) {
      // Without a URI any existing loader is destroyed instead of restarted.
      manager.destroyLoader(0); }
    else {
      final Bundle reloadArgs = (Bundle) args.clone();
      reloadArgs.putBoolean(FORCE_NETWORK, force);
      reloadArgs.putBoolean(SWIPE_REFRESHING, fromPull);
      manager.restartLoader(0, reloadArgs, this); }}
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Context menu selections are offered to fragments in turn, so a page that is not visible
    // declines them and leaves the item to another fragment.
    if (!getUserVisibleHint()) {
      return false; }
    switch (item.getItemId()) {
      case R.id.share_comment: {
        final FlexibleRecyclerView.RecyclerContextMenuInfo menuInfo =
                (FlexibleRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        if (menuInfo != null) {
          final Object listItem = adapter.getItem(menuInfo.position);
          if (listItem instanceof CommentItem) {
            final CommentsParser.Comment comment = ((CommentItem) listItem).comment;
            // The share text is the author and the content on separate lines.
            final String commentText = TextUtils.join("\n",
                    Arrays.asList(comment.author, comment.content));
            if (!TextUtils.isEmpty(commentText)) {
              final Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, commentText);
              final PackageManager packageManager = requireContext().getPackageManager();
              // The intent is started only if some activity can take it, and a SecurityException
              // from starting it is ignored; the case still returns true.
              if (shareIntent.resolveActivity(packageManager) != null) {
                final Intent chooserIntent = Intent.createChooser(shareIntent, getText(R.string.title_share_via));
                try {
                  if (chooserIntent.resolveActivity(packageManager) != null) { // Re-check with intent chooser.
                    startActivity(chooserIntent); }}
                catch (SecurityException ignored) {}}}}}
        break; }
      default:
        return false; }
    return true; }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The menu refresh forces the network but shows no pull spinner.
      case R.id.refresh:
        reloadComments(true, false);
        break;
      default:
        return false; }
    return true; }
  @Override
  public void onDestroyView() {
    // Drops every view reference and detaches the adapter and scroll listener from the list, so
    // nothing here keeps the old view; the adapter itself is kept until onDestroy.
    super.onDestroyView();
    emptyStateHelper = null;
    emptyFilterView = null;
    emptyDataView = null;
    newDataButton.setOnClickListener(new NewDataClickListener(this));
    newDataButton = null;
    refreshLayout.setOnRefreshListener(null);
    refreshLayout = null;
    container = null;
    commentsList.setOnCreateContextMenuListener(null);
    commentsList.setAdapter(null);
    commentsList.removeOnScrollListener(scrollListener);
    commentsList = null; }
  @Override
  public void onDestroy() {
    // Removes this fragment as an adapter listener and unregisters the data observer before
    // dropping the adapter.
    super.onDestroy();
    adapter.removeListener(this);
    adapter.unregisterAdapterDataObserver(adapterObserver);
    adapter = null; }
  @Override
  public void onDetach() {
    super.onDetach(); }
  @Override
  public void onAttached(FlexibleAdapter flexibleAdapter) {
    if (flexibleAdapter != adapter) { return; }
    if (commentsList != null && !adapterAttached) {
      if (commentsList.getAdapter() == null) {
        commentsList.setAdapter(adapter);
        if (adapterState != null) {
          adapter.onRestoreInstanceState(adapterState);
          adapterState = null; }
        if (adapter.hasFilter()) { // If a filter was set, apply it.
          applyFilter(false); }}
      adapterAttached = true; }
    if (emptyStateHelper == null && emptyDataView != null && emptyFilterView != null) {
      emptyStateHelper = new VisibilityBinder(adapter, emptyDataView, emptyFilterView, this); }}
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    // The activity adds its items first. For a CommentItem row, the items inflated here are those
    // between the old and the new menu size, and each gets a click listener that routes to
    // onContextItemSelected.
    requireActivity().onCreateContextMenu(menu, view, menuInfo);
    if (view != commentsList) { return; }
    FlexibleRecyclerView.RecyclerContextMenuInfo optionsMenuInfo = null;
    if (menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo) {
      optionsMenuInfo = (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo; }
    if (optionsMenuInfo == null) { return; }
    if (adapter.getItem(optionsMenuInfo.position) instanceof CommentItem) {
      final int firstAppendedMenuIndex = menu.size();
      requireActivity().getMenuInflater().inflate(R.menu.context_comment_abstract, menu);
      final IntStream appendedRange = IntStream.range(firstAppendedMenuIndex, menu.size());
      final IntFunction menuItemAt = menu::getItem;
      final Iterator appendedMenuItems = new IntMapToObj<>(appendedRange.iterator(), menuItemAt);
      while (appendedMenuItems.hasNext()) {
        ((MenuItem) appendedMenuItems.next()).setOnMenuItemClickListener(this::onContextItemSelected); }}}
  @Override
  public void onSaveInstanceState(Bundle outState) {
    final Bundle adapterState = new Bundle();
    // The adapter state is saved in its own bundle. onCreate reads it back and onAttached restores it.
    adapter.onSaveInstanceState(adapterState);
    outState.putBundle(ADAPTER_STATE, adapterState); }
  @Override
  public void onStart() {
    // Starting and stopping both re-evaluate whether automatic updates may run.
    super.onStart();
    scheduleUpdate(); }
  @Override
  public void onStop() {
    super.onStop();
    scheduleUpdate(); }}
