/*
 * A single row in the outer list that hosts a nested RecyclerView of recent episodes and owns one
 * RecentEpisodeAdapter for its whole life, while view holders come and go. bindViewHolder attaches
 * that inner adapter to the holder's recycler and registers this section as its update listener.
 * unbindViewHolder saves the recycler's hierarchy state, so the next bind can restore the scroll
 * position. The holder field is shared state: onUpdateEmptyView and scrollObserver act only while
 * it is set. Attach and detach pair up the data observer registration, and observerRegistered
 * keeps those calls balanced.
 */
package app.archive;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;

import app.feed2.ArchiveEpisodeLoader;
import app.util2.Interpolators;
import app.util2.ViewUtils2;
import app.anim.AnimatedItemAnimator;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.AnimatorAdapter;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * A wrapper for the recyclerview displaying recent episodes.
 */
public final class RecentArchiveSection extends AbstractFlexibleItem implements
    FlexibleAdapter.OnUpdateListener,
    IFilterable {

  /**
   * Created once in the constructor and reused across binds, so its episodes, favorites and other
   * state outlive any one holder.
   */
  public final RecentEpisodeAdapter adapter;

  /** Strong reference to the holder associated with the adapter. */
  public ArchiveSectionHolder holder;
  /**
   * Hierarchy state captured at unbind. It is non-null only between an unbind and the next bind,
   * which restores it and then clears it.
   */
  public SparseArray<Parcelable> savedState;
  /**
   * Records whether scrollObserver is currently registered with the inner adapter, so attach and
   * detach never register or unregister it twice in a row.
   */
  public boolean observerRegistered;

  public RecentArchiveSection(Collection<ArchiveEpisodeLoader.Episode> episodes, Object localCategory)
  {
    super();

    // Null episodes give an empty inner list, because setEpisodes wraps the collection with
    // Stream.ofNullable.
    this.adapter = new RecentEpisodeAdapter(episodes, localCategory);
    adapter.setAnimationOnForwardScrolling(true);
    adapter.setAnimationOnReverseScrolling(true);
    // Each item's scroll animation runs for one second, with no initial delay and an overshoot
    // interpolator, in both scroll directions.
    adapter.setAnimationDuration(1_000L);
    adapter.setAnimationInitialDelay(0L);
    Interpolator interpolator = Interpolators.OVERSHOOT;
    adapter.setAnimationInterpolator(interpolator);

    // Disables the section row itself in the outer FlexibleAdapter, so interaction is left to the
    // inner episode items.
    mEnabled = false;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.item_recent_episodes;
  }

  @Override
  public RecyclerView.ViewHolder createViewHolder(
      View itemView,
      FlexibleAdapter adapter
  ) {
    // Only an EpisodeAdapter outer adapter is supported. The assert runs only when assertions are
    // enabled; otherwise a wrong adapter fails at the cast below.
    assert adapter instanceof EpisodeAdapter;

    ArchiveSectionHolder holder = new ArchiveSectionHolder(itemView, (EpisodeAdapter) adapter);

    final Context context = itemView.getContext();
    Resources resources = context.getResources();
    TextView header = (TextView) ViewCompat.requireViewById(holder.subheader, android.R.id.text1);
    header.setText(R.string.title_recent_archive_episodes);

    TextView count = (TextView) ViewCompat.requireViewById(holder.subheader, android.R.id.text2);
    // The history icon goes at the end of the count text and is tinted with the text's own colors,
    // so icon and number match.
    count.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_history_black_24dp, 0);
    ViewUtils2.tintCompoundDrawables(count, count.getTextColors());

    // Fixed size tells the inner recycler that adapter changes do not alter its own dimensions,
    // which avoids a full relayout on each insert.
    holder.recycler.setHasFixedSize(true);
    AnimatedItemAnimator animator = new AnimatedItemAnimator(Interpolators.OVERSHOOT);
    animator.setSupportsChangeAnimations(true);
    // Items start half the system short animation time apart; for example, a config_shortAnimTime
    // of 200 ms gives a 100 ms stagger.
    animator.itemDelay = resources.getInteger(android.R.integer.config_shortAnimTime) / 2;
    animator.setAddDuration(resources.getInteger(android.R.integer.config_mediumAnimTime));
    holder.recycler.setItemAnimator(animator);

    // Add spacing between items
    TypedValue typedValue = new TypedValue();
    resources.getValue(R.dimen.margin_normal, typedValue, true);
    // complexToFloat reads the dimension's raw number without converting units to pixels, and that
    // raw number is what the decoration receives.
    float spacing = TypedValue.complexToFloat(typedValue.data);
    FlexibleItemDecoration decoration = new FlexibleItemDecoration(context);
    // Only item_recent_episode views get a right offset, which separates the cards. The right edge
    // is included, so the last card is padded as well, but the left edge is not.
    decoration.addItemViewType(R.layout.item_recent_episode, 0, 0, (int) spacing, 0);
    decoration.withLeftEdge(false);
    decoration.withRightEdge(true);
    holder.recycler.addItemDecoration(decoration);

    return holder;
  }

  @Override
  public boolean filter(Serializable serializable) {
    String query = (String) serializable;
    // The section matches when any episode in the inner adapter's raw collection satisfies
    // KeyMatchPredicate. A null query gives false, and a null collection gives false because the
    // stream is empty.
    return (query != null)
        ? Stream.ofNullable(adapter.episodes)
            .anyMatch(new KeyMatchPredicate(query))
        : false;
  }

  @Override
  public void unbindViewHolder(
      FlexibleAdapter adapter,
      RecyclerView.ViewHolder holder,
      int index
  ) {
    ArchiveSectionHolder archiveHolder = (ArchiveSectionHolder) holder;

    // Clearing the holder makes onUpdateEmptyView() ignore counts until the next bind.
    this.holder = null;
    adapter.removeListener(this);

    // State is saved into a fresh SparseArray before the adapter is detached, while the recycler
    // still shows its items and scroll position.
    savedState = new SparseArray<>();
    archiveHolder.recycler.saveHierarchyState(savedState);
    // Detaching the inner adapter frees this holder's recycler, so the holder can be rebound to
    // any row.
    archiveHolder.recycler.setAdapter(null);
  }

  @Override
  public void bindViewHolder(
      FlexibleAdapter adapter,
      RecyclerView.ViewHolder holder,
      int index,
      List payloads
  ) {
    assert adapter instanceof EpisodeAdapter;

    ArchiveSectionHolder archiveHolder = (ArchiveSectionHolder) holder;
    // Setting holder here lets onUpdateEmptyView and scrollObserver act on this holder until the
    // next unbind.
    this.holder = archiveHolder;

    archiveHolder.recycler.setAdapter(this.adapter);
    this.adapter.addListener(this);

    if (savedState != null) {
      // Restore the instance state if it was destroyed
      AnimatorAdapter animatorAdapter = this.adapter;
      // Forward-scroll animation is switched off while the saved position is restored, so restored
      // items do not all animate in. ShowRefreshTask is posted to run later on the UI thread,
      // after this bind returns.
      boolean animating = animatorAdapter.isAnimationOnForwardScrollingEnabled();
      if (animating) {
        animatorAdapter.setAnimationOnForwardScrolling(false);
      }

      archiveHolder.recycler.restoreHierarchyState(savedState);
      if (animating) {
        archiveHolder.recycler.post(new ShowRefreshTask(this));
      }
      // Clearing it means the saved state is restored at most once per unbind and bind cycle.
      savedState = null;
    }
  }

  @Override
  public void onViewAttached(
      FlexibleAdapter adapter,
      RecyclerView.ViewHolder holder,
      int index
  ) {
    @SuppressWarnings({"RedundantCast", "UnnecessaryLocalVariable"})
    final ArchiveSectionHolder archiveHolder = (ArchiveSectionHolder) holder;

    // Attach can fire again without a detach in between, and the flag prevents a second
    // registration in that case.
    if (!observerRegistered) {
      this.adapter.registerAdapterDataObserver(scrollObserver);
      observerRegistered = true;
    }
  }

  @Override
  public void onViewDetached(
      FlexibleAdapter adapter,
      RecyclerView.ViewHolder holder,
      int index
  ) {
    ArchiveSectionHolder archiveHolder = (ArchiveSectionHolder) holder;

    // RecyclerView's observable throws when asked to unregister an observer it does not hold, so
    // the flag gates the call.
    if (observerRegistered) {
      this.adapter.unregisterAdapterDataObserver(scrollObserver);
      observerRegistered = false;
    }
  }

  @Override
  public void onUpdateEmptyView(int newCount) {

    if (holder == null) {
      // Do nothing if holder not currently bound to accept updates
      return;
    }

    // While the inner adapter is empty, the progress bar stands in for the count.
    holder.progressBar.setVisibility(newCount == 0 ? View.VISIBLE : View.GONE);

    TextView count = (TextView) ViewCompat.requireViewById(holder.subheader, android.R.id.text2);
    count.setVisibility(newCount == 0 ? View.GONE : View.VISIBLE);
    if (newCount > 0) {
      // Text is set only for a positive count; at zero the view is hidden and keeps its old text.
      // For example, 1234 items show as "1,234" in an English locale.
      count.setText(NumberFormat.getNumberInstance().format(newCount));
    }
  }

  /**
   * Keeps the newest episodes in view: when items arrive at the front while the list sits at its
   * start, it smooth-scrolls back to position 0.
   */
  public final RecyclerView.AdapterDataObserver scrollObserver = new RecyclerView.AdapterDataObserver() {
    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {

      if (holder != null // check there is something to scroll to
          && itemCount != 0 // check there is at least one new item
          && positionStart == 0 // see if there is a chance for items to shift into view
          && holder.recycler.computeHorizontalScrollOffset() == 0) {
        // scroll list to the front to bring new episodes into view
        holder.recycler.smoothScrollToPosition(0);
      }

    }
  };

  @Override
  public boolean equals(Object object) {
    // Identity equality makes every section instance a distinct row, and it is consistent with the
    // inherited identity hashCode.
    return (object == this);
  }

  @Override
  public boolean shouldNotifyChange(IFlexible candidate) {

    // FlexibleAdapter issues no change notification for this row during an outer data-set update;
    // the inner adapter refreshes its own items.
    return false;
  }

  /**
   * Looks up the section's subheader, inner recycler and progress bar once. requireViewById throws
   * if the layout lacks any of them.
   */
  @SuppressWarnings("CanBeFinal")
  public static final class ArchiveSectionHolder extends FlexibleViewHolder {

    @SuppressWarnings("WeakerAccess")
    public final View subheader;
    public final RecyclerView recycler;
    public final ProgressBar progressBar;

    public ArchiveSectionHolder(View view, EpisodeAdapter adapter) {

      // The third argument, false, marks this holder as not being a sticky header.
      super(view, adapter, false);

      this.subheader = ViewCompat.requireViewById(view, R.id.subheader);
      this.progressBar = (ProgressBar) ViewCompat.requireViewById(view, R.id.progress_bar);
      this.recycler = (RecyclerView) ViewCompat.requireViewById(view, R.id.recycler);
    }
  }
}
