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

public abstract class CommentsBaseFragment extends PlaybackController
    implements a1.a.a_2, StickyHeaderAdapter.AttachListener, je.c_2.l_2,
        SwipeRefreshLayout.h_2, le.a, SwipeRefreshLayout.g_2 {
  private static final String
      ADAPTER_STATE = "ADAPTER_STATE",
      ONGOING = "ONGOING",
      FORCE_NETWORK = "FORCE_NETWORK",
      SWIPE_REFRESHING = "SWIPE_REFRESHING",
      URI = "URI";
  public interface OnMenuExpandListener extends MenuItem.OnActionExpandListener {}
  public enum UpdateAction { UPDATE_ADAPTER_NOW }
  public OnMenuExpandListener menuListener;
  public CommentsModel adapter;
  public VisibilityBinder emptyStateHelper;
  public Bundle adapterState;
  public final Handler handler = new Handler(new UpdateHandlerCallback(this));
  public SwipeRefreshLayout refreshLayout;
  public ConstraintLayout container;
  public EmptyFrameLayout emptyDataView, emptyFilterView;
  public MaterialButton newDataButton;
  public FlexibleRecyclerView commentsList;
  public boolean adapterAttached, scrollArmed;
  public final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
    @Override
    public void a() {
      if (adapter != null && adapter.w0()) {
        animateNewDataButton(false); }}

    @Override
    public void f(int i, int i1) {
      // A top change while ongoing disarms and hides the button.
      if (CommentsBaseFragment.this.commentsList != null
              && i1 != 0
              && CommentsBaseFragment.this.isOngoing()
              && i == 0) {
        scrollArmed = false;
        animateNewDataButton(false);
      }
    }

    // Only changes starting at position 0 with a non-zero count matter, and only while ongoing.
    // The first such change arms; later ones either show the button (list scrolled away from the
    // top) or scroll back to the top.
    @Override
    public void d(int i, int i1) {
      if (CommentsBaseFragment.this.commentsList != null
              && i1 != 0
              && CommentsBaseFragment.this.isOngoing()
              && i == 0) {
        if (scrollArmed) {
          if (CommentsBaseFragment.this.commentsList.computeVerticalScrollOffset() != 0) {
            animateNewDataButton(true); }
          else if (adapter != null && !adapter.w0()) {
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
      RecyclerView lv = commentsList;
      switch (i) {
        // Settling at the very top means the new items are visible, so the button is hidden.
        case RecyclerView.SCROLL_STATE_IDLE:
          if (lv.computeVerticalScrollOffset() == 0) {
            animateNewDataButton(false); }
          break;
        case RecyclerView.SCROLL_STATE_DRAGGING:
        case RecyclerView.SCROLL_STATE_SETTLING:
          break;
        // Any other scroll state is unexpected and fails loudly.
        default:
          throw new IllegalStateException(); }}};
  @Override
  public b1.c_2<CommentsParser.CommentList> N2(int i, Bundle bundle) {
    if (refreshLayout != null && bundle.getBoolean(SWIPE_REFRESHING)) {
      refreshLayout.setRefreshing(true); }
    final boolean ongoing = bundle.getBoolean(ONGOING);
    final boolean forceNetwork = bundle.getBoolean(FORCE_NETWORK);
    // URI must be present in the bundle; buildLoaderArgs always puts it. Without it this line
    // throws NullPointerException.
    final qe.w_2 common = qe.w_2.n(bundle.getParcelable(URI).toString());
    final CommentsParser parser = new CommentsParser(q5(), common);
    // A forced reload such as the refresh menu or a pull replaces the fresh-cache policy.
    if (forceNetwork) {
      parser.freshCachePolicy = qe.h_2.n; }
    // Only archived comments get a stale-cache policy built from the max_stale resource.
    if (!ongoing) {
      final jf.b_2 restaleThreshold = jf.b_2.q(p4().getInteger(R.integer.max_stale_response_comments_archive));
      if (!restaleThreshold.j()) {
        final qe.h_2.a cacheBuilder = new qe.h_2.a();
        cacheBuilder.a((int) restaleThreshold.b, TimeUnit.SECONDS);
        parser.staleCachePolicy = new qe.h_2(cacheBuilder); }}
    // Disarm on every new load, so the first top change after a load only re-arms and does not
    // show the new-data button.
    scrollArmed = false;
    // The ongoing flag is stored with the parser so q2 can recover it later.
    final Bundle savedState = new Bundle(1);
    savedState.putBoolean(ONGOING, ongoing);
    parser.savedState = savedState;
    return parser; }

  public CharSequence getEmptyDataSubhead() {
    return x4(isOngoing()
            ? R.string.empty_data_comments_subhead_ongoing
            : R.string.empty_data_comments_subhead_archived); }

  @Override
  public void q2(b1.c_2 loader, Object data) {
    final CommentsParser.CommentList commentList = (CommentsParser.CommentList) data;
    final CommentsParser parser = (CommentsParser) loader;
    // This reads the ongoing flag stored when the load was created, not the current isOngoing(),
    // so the result is handled the way it was requested.
    final boolean ongoing = ((Bundle) parser.savedState).getBoolean(ONGOING);
    if (ongoing) {
      // The period depends on whether the parser has validators, so there are separate conditional
      // and unconditional resource values.
      final int milliDurationPref = parser.hasValidators
              ? R.integer.comments_force_load_period_conditional
              : R.integer.comments_force_load_period_unconditional;
      final jf.b_2 duration = jf.b_2.q(p4().getInteger(milliDurationPref));
      // The refresh is rescheduled only when the period changes, so a load with an unchanged
      // period does not restart the timer.
      if (!duration.equals(parser.retryPolicy)) {
        parser.retryPolicy = duration;
        parser.scheduleRefresh(); }}
    final List items = commentList == null ? null : commentList.comments;
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false); }
    if (adapter != null) {
      // This must be read before Y0 replaces the items, because it records whether a list existed
      // before this load.
      final boolean hadData = adapter.i != null;
      final Comparator comp = new v1.h_2<>(new v1.i_2(LoadResultComparator.INSTANCE));
      // Ongoing lists are shown in reverse order.
      final Comparator comparator =
          ongoing ? Collections.reverseOrder(comp) : comp;
      adapter.ongoing = ongoing;
      // Sort the loaded comments, map them to list items and collect them into a list
      final v1.u_2 sorted = v1.u_2.m0(items).v0(comparator);
      final z1.a0_2 mappedItems = new z1.a0_2<>(sorted.b, CommentItemFactory.INSTANCE);
      final v1.g_2.g_3 listCollector = (v1.g_2.g_3) v1.g_2.e();
      final Object listContainer = listCollector.a.get();
      while (mappedItems.hasNext()) {
        listCollector.b.a(listContainer, mappedItems.next()); }
      final w1.i_2 listFinisher = listCollector.c;
      final List list = (List) (listFinisher != null ? listFinisher.apply(listContainer) : listContainer);
      // Collect the names that can be mentioned into a set
      final v1.u_2 commentItems = v1.u_2.i0(list).q0(CommentItem.class);
      final z1.a0_2 extracted = new z1.a0_2<>(commentItems.b, MentionExtractor.INSTANCE);
      final z1.a0_2 split = new z1.a0_2<>(extracted, MentionSplitter.INSTANCE);
      final w1.i_2<String, String> lowerCase = String::toLowerCase;
      final z1.a0_2 lowered = new z1.a0_2<>(split, lowerCase);
      final z1.a0_2 cleaned = new z1.a0_2<>(lowered, MentionCleaner.INSTANCE);
      final v1.g_2.g_3 setCollector = (v1.g_2.g_3) v1.g_2.h();
      final Object setContainer = setCollector.a.get();
      while (cleaned.hasNext()) {
        setCollector.b.a(setContainer, cleaned.next()); }
      final w1.i_2 setFinisher = setCollector.c;
      final Set mentions = (Set) (setFinisher != null ? setFinisher.apply(setContainer) : setContainer);
      // An empty mention set leaves the pattern null instead of compiling an empty alternation.
      adapter.mentionPattern = mentions.isEmpty() ? null
              : Pattern.compile("(?:\\b)*@(" + joinQuoted(mentions) + ")\\b", Pattern.CASE_INSENSITIVE);
      // Archived lists get day subheaders. This relies on the list already being sorted, so
      // comments from the same local date sit next to each other.
      if (!ongoing) {
        CommentItem previous = null;
        // The zone is read once, so every comment is grouped against the same zone even if it
        // changes during the loop.
        final jf.p_2 zone = jf.p_2.v();
        for (final CommentItem item : (List<CommentItem>) list) {
          final jf.d_2 date = jf.s_2.I(item.comment.postedAt, zone).b.b;
          boolean isNewSection = previous == null || !(date.equals(jf.s_2.I(previous.comment.postedAt, zone).b.b));
          // The first comment of a date gets a new SubheaderItem, and the rest of that date reuse
          // the previous item's instance. Items sharing one subheader object form one section.
          item.g = isNewSection
                  ? new SubheaderItem(false, date, adapter.subheaderPrimary, adapter.subheaderSecondary)
                  : (SubheaderItem) previous.g;
          previous = item; }}
      adapter.Y0(Collections.unmodifiableList(list), hadData);
      scheduleUpdate(); }}

  private static String joinQuoted(final Set mentions) {
    final List<String> quoted = new ArrayList<>(mentions.size());
    for (final Object mention : mentions) {
      quoted.add(Pattern.quote(String.valueOf(mention))); }
    return TextUtils.join("|", quoted); }

  public final void scheduleUpdate() {
    // Remove pending update messages first, so at most one UPDATE_ADAPTER_NOW is queued.
    handler.removeMessages(UpdateAction.UPDATE_ADAPTER_NOW.ordinal());
    final boolean autoUpdateNow =
            X && I && H5() && isOngoing();
    if (f4() != null) {
      @SuppressWarnings("unchecked")
      final CommentsParser parser =
              (CommentsParser) a1.a.c(this).d(0);
      if (parser != null) {
        // The parser runs its timer only while automatic updates are active.
        parser.setStarted(autoUpdateNow); }}
    if (autoUpdateNow) {
      final int duration = p4().getInteger(R.integer.comments_update_now_period);
      // The period from resources is carried in arg1 of the message.
      handler.obtainMessage(UpdateAction.UPDATE_ADAPTER_NOW.ordinal(), duration, 0).sendToTarget(); }}

  @Override
  public void E3(b1.c_2 loader) {
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false); }
    if (adapter != null) {
      adapter.Y0(null, false); }}

  @Override
  public boolean t0(View view, int i) {
    return true; }
  @Override
  public void B1(int i) {}
  @Override
  public void i1() {
    reloadComments(true, true); }
  public void applyFilter(final boolean allowDebounce) {
    final boolean isFiltered = adapter.q0();
    // Swipe-to-refresh is disabled while a filter is active.
    refreshLayout.setEnabled(!isFiltered);
    if (allowDebounce && isFiltered) {
      final int debounceMillis = p4().getInteger(R.integer.debounce_filter_items);
      // A debounce of 0 falls through to filtering at once.
      if (debounceMillis != 0) {
        adapter.Y(debounceMillis);
        return; }}
    adapter.X(); }

  @Override
  public void F2(int size) {
    if (size == 0 && emptyDataView != null) {
      final CharSequence subhead = getEmptyDataSubhead();
      ViewUtils2.setTextOrHide(emptyDataView.getSubheadTextView(), subhead == null ? null : emptyDataView.linkify(subhead)); }}
  public final void animateNewDataButton(final boolean onScreen) {
    // Nothing happens when the button's visibility already matches the target, so repeated calls
    // are no-ops.
    if (newDataButton != null && (newDataButton.getVisibility() == View.VISIBLE) != onScreen) {
      final ViewPropertyAnimator animator =
          newDataButton.animate()
              .setDuration(p4().getInteger(android.R.integer.config_longAnimTime))
              .alpha(onScreen ? 1F : 0F);
      final Interpolator interpolator;
      // The button starts at zero scale and alpha before becoming visible, so it grows in with the
      // overshoot curve instead of flashing at full size.
      if (onScreen) {
        newDataButton.setScaleX(0F);
        newDataButton.setScaleY(0F);
        newDataButton.setAlpha(0F);
        newDataButton.setVisibility(View.VISIBLE);
        interpolator = Interpolators.OVERSHOOT;
        animator.scaleX(1f).scaleY(1f); }
      else {
        interpolator = Interpolators.LINEAR;
        // On hide, visibility changes only in the end action, after the fade finishes.
        animator.withEndAction(new HideButtonAction(this)); }
      animator
          .setInterpolator(interpolator)
          .start(); }}

  /* ///// Fragment ///// */
  public int getScrimDrawable() {
    return R.drawable.ll_scrim_subheader; }
  @Override
  public void I4(Context context) {
    super.I4(context);
    menuListener =
        (OnMenuExpandListener) v1.u_2.l0(new Object[]{v, c4()})
            .q0(OnMenuExpandListener.class)
            .B()
            .d(null); }
  @Override
  public void L4(Bundle bundle) {
    super.L4(bundle);
    if (bundle != null) {
      adapterState = bundle.getBundle(ADAPTER_STATE); }
    adapter = new CommentsModel(null, this , getScrimDrawable(), 0);
    adapter.b.registerObserver(adapterObserver);
    adapter.Q0(true); }
  @Override
  public void O4(Menu menu, MenuInflater inflater) {
    W = menu;
    inflater.inflate(R.menu.fragment_comments_base, menu); }
  @Override
  public View P4(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    return inflater.inflate(R.layout.fragment_comments, container, false); }

  @Override
  public void j5(View view, Bundle bundle) {
    refreshLayout = (SwipeRefreshLayout) m0.n_2.o(view, R.id.swipe_refresh_comments);
    container = (ConstraintLayout) m0.n_2.o(view, R.id.container);
    commentsList = (FlexibleRecyclerView) m0.n_2.o(view, R.id.recycler_comments);
    emptyFilterView = (EmptyFrameLayout) m0.n_2.o(view, R.id.empty_filter);
    emptyDataView = (EmptyFrameLayout) m0.n_2.o(view, R.id.empty_data);
    newDataButton = (MaterialButton) m0.n_2.o(view, R.id.button_new_data_available);
    commentsList.setHasFixedSize(true);
    commentsList.setOnCreateContextMenuListener(this);
    // Set the adapter if this is a new instance.
    if (bundle == null) {
      commentsList.setAdapter(adapter);
      adapter.U0(false);
      if (adapter.q0()) { // Apply the current filter immediately
        applyFilter(false); }}
    commentsList.addOnScrollListener(scrollListener);
    refreshLayout.setOnRefreshListener(this);
    refreshLayout.setOnChildScrollUpCallback(this);
    emptyDataView.setOnInteractionListener(new EmptyInteractionListener(this));
    newDataButton.setOnClickListener(new NewDataClickListener(this));
    if (I) {
      K5(true); }}

  @Override
  public void I5(boolean isVisible) {
    scheduleUpdate(); }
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
  public void K5(boolean visible) {
    if (visible && f4() != null) {
      final Bundle loaderArgs = buildLoaderArgs();
      if (loaderArgs != null) {
        final a1.a loaderManager = a1.a.c(this);
        final b1.c_2 loader = loaderManager.d(0);
        // A loader is started only when none exists for id 0 or its d flag is false. This way
        // becoming visible again does not restart a running load.
        if (loader == null || !loader.d) {
          loaderManager.e(0, loaderArgs, this); }}}
    if (visible && commentsList != null) {
      commentsList.nudge(); }
    scheduleUpdate(); }

  public void reloadComments(final boolean force, final boolean fromPull) {
    if (!A4()) { return; }
    @SuppressWarnings("unchecked")
    final a1.a manager = a1.a.c(this);
    final Bundle args = buildLoaderArgs();
    if (args == null) {
      manager.a(0); }
    else {
      // Reload arguments are a copy of the normal arguments plus the force and pull flags.
      final Bundle reloadArgs = (Bundle) args.clone();
      reloadArgs.putBoolean(FORCE_NETWORK, force);
      reloadArgs.putBoolean(SWIPE_REFRESHING, fromPull);
      manager.f(0, reloadArgs, this); }}
  @Override
  public boolean K4(MenuItem item) {
    if (!I) {
      return false; }
    switch (item.getItemId()) {
      case R.id.share_comment: {
        final FlexibleRecyclerView.RecyclerContextMenuInfo menuInfo =
                (FlexibleRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        if (menuInfo != null) {
          final Object listItem = adapter.i0(menuInfo.position);
          if (listItem instanceof CommentItem) {
            final CommentsParser.Comment comment = ((CommentItem) listItem).comment;
            // Author and content are joined on separate lines, and empty text is not shared.
            final String commentText = TextUtils.join("\n",
                    Arrays.asList(comment.author, comment.content));
            if (!TextUtils.isEmpty(commentText)) {
              final Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, commentText);
              final PackageManager packageManager = q5().getPackageManager();
              if (shareIntent.resolveActivity(packageManager) != null) {
                final Intent chooserIntent = Intent.createChooser(shareIntent, x4(R.string.title_share_via));
                try {
                  // The chooser is resolved again before launching. A SecurityException is
                  // swallowed, so sharing then simply does nothing.
                  if (chooserIntent.resolveActivity(packageManager) != null) { // Re-check with intent chooser.
                    F5(chooserIntent); }}
                catch (SecurityException ignored) {}}}}}
        break; }
      default:
        return false; }
    return true; }

  @Override
  public boolean Y4(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        reloadComments(true, false);
        break;
      default:
        return false; }
    return true; }
  @Override
  public void R4() {
    E = true;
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
  public void Q4() {
    super.Q4();
    adapter.L0(this);
    // The observer is unregistered before the adapter is dropped, so the adapter stops calling
    // back into this fragment.
    adapter.b.unregisterObserver(adapterObserver);
    adapter = null; }
  @Override
  public void S4() {
    super.S4(); }
  @Override
  public void onAttached(je.c_2 flexibleAdapter) {
    // Callbacks from other adapters are ignored.
    if (flexibleAdapter != adapter) { return; }
    if (commentsList != null && !adapterAttached) {
      if (commentsList.getAdapter() == null) {
        commentsList.setAdapter(adapter);
        if (adapterState != null) {
          adapter.F0(adapterState);
          // The saved state is cleared after use, so it is applied only once.
          adapterState = null; }
        if (adapter.q0()) { // If a filter was set, apply it.
          applyFilter(false); }}
      adapterAttached = true; }
    // The empty-state binder is created once, and only when both empty views exist.
    if (emptyStateHelper == null && emptyDataView != null && emptyFilterView != null) {
      emptyStateHelper = new VisibilityBinder(adapter, emptyDataView, emptyFilterView, this); }}
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    p5().onCreateContextMenu(menu, view, menuInfo);
    if (view != commentsList) { return; }
    FlexibleRecyclerView.RecyclerContextMenuInfo optionsMenuInfo = null;
    if (menuInfo instanceof FlexibleRecyclerView.RecyclerContextMenuInfo) {
      optionsMenuInfo = (FlexibleRecyclerView.RecyclerContextMenuInfo) menuInfo; }
    if (optionsMenuInfo == null) { return; }
    if (adapter.i0(optionsMenuInfo.position) instanceof CommentItem) {
      // Only the menu items this inflate appends, from firstAppendedMenuIndex up to the new size,
      // get this fragment's click handler. Items added earlier by the activity keep their own.
      final int firstAppendedMenuIndex = menu.size();
      p5().getMenuInflater().inflate(R.menu.context_comment_abstract, menu);
      final v1.l_2 appendedRange = v1.l_2.B(firstAppendedMenuIndex, menu.size());
      final w1.o_2 menuItemAt = menu::getItem;
      final Iterator appendedMenuItems = new z1.f_2<>(appendedRange.b, menuItemAt);
      while (appendedMenuItems.hasNext()) {
        ((MenuItem) appendedMenuItems.next()).setOnMenuItemClickListener(this::K4); }}}
  @Override
  public void g5(Bundle outState) {
    final Bundle adapterState = new Bundle();
    // The adapter state is saved in its own bundle. L4 reads it back and onAttached restores it.
    adapter.G0(adapterState);
    outState.putBundle(ADAPTER_STATE, adapterState); }
  @Override
  public void h5() {
    super.h5();
    scheduleUpdate(); }
  @Override
  public void i5() {
    super.i5();
    scheduleUpdate(); }}
