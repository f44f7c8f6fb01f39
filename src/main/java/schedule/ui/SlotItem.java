package schedule.ui;

import app.feed2.LiveShowLoader;
import app.feed2.ScheduleLoader;
import app.util2.ColorUtils;
import app.util2.ProgressBarUtils;
import app.util2.ViewUtils2;
import app.util.AppHelpers;
import app.carousel.LiveSegmentFragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ui.statustoken.StatusToken;

/** An item representing a radio show. */
public final class SlotItem extends me.c_2 implements me.e_2 {
  /** The model for this item. */
  public final ScheduleLoader.Slot slotModel;
  
  public SlotItem(ListEntry entry, ScheduleLoader.Slot slotModel) {
    super(entry);
    this.slotModel = slotModel;
  }
  
  /**
   * Only slotModel is compared, so two items with different entries but the same slot are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null || obj.getClass() != SlotItem.class) {
      return false;
    } else {
      SlotItem other = (SlotItem) obj;
      return Objects.equals(slotModel, other.slotModel);
    }
  }
  
  @Override
  public int hashCode() {
    return Objects.hash(slotModel);
  }
  
  @Override
  public int d() {
    return R.layout.item_slot;
  }
  
  @Override
  public RecyclerView.ViewHolder l(View itemView, je.c_2 adapter) {
    if (adapter instanceof ScheduleAdapter) {
    }
    return new SlotViewHolder(itemView, adapter, null);
  }
  
  /** Cached start time text and its description; filled on bind. */
  public Pair<String, String> cachedTimes;
  
  /** Cached DJ names text; filled on bind. */
  public CharSequence cachedTokens;
  
  /** An object to use for tinting; constructed lazily during bind. */
  public Object tintSource;
  
  public static final lf.c_2 TIME_FORMATTER =
      lf.c_2.c(lf.j_2.MEDIUM);
  
  @Override
  public void t(je.c_2 adapter, RecyclerView.ViewHolder viewHolder,
      int position, List payloads) {
    SlotViewHolder holder = (SlotViewHolder) viewHolder;
    ScheduleAdapter a = (ScheduleAdapter) adapter;
    Context context = holder.D().getContext();
    
    jf.b_2 offset = ScheduleAdapter.intervalFor(slotModel, a.currentTime);
    jf.b_2 interval = getInterval();
    // Live means the elapsed part is strictly between zero and the full slot length. For a
    // 10:00–12:00 slot, 11:00 is live. Before 10:00 the elapsed part is zero, and from 12:00 it is
    // clamped to the full two hours, so neither is live.
    boolean live = offset.compareTo(jf.b_2.d) > 0 && offset.compareTo(getInterval()) < 0;
    // An empty payload list or CHANGE means a full rebind. Any other payload refreshes only its
    // own parts.
    boolean newSlot = payloads.isEmpty() || payloads.contains(je.f_2.CHANGE);
    
    // Computed once per item. An empty title falls back to showId, so the tint colour stays
    // stable.
    if (tintSource == null) {
      tintSource = TextUtils.isEmpty(slotModel.show.title)
          ? slotModel.show.showId : slotModel.show.title;
    }
    Object colorKey = tintSource;
    
    if (newSlot) {
      ScheduleLoader.Show show = slotModel.show;
      
      ColorStateList tint = ColorStateList.valueOf(
          ColorUtils.colorForKey(colorKey, ColorUtils.Palette.LIGHT));
      ProgressBarUtils.tintLayer(holder.progressBar, android.R.id.background, tint);
      holder.showId.setText(show.showId);
      holder.title.setText(show.title);
      
      // Computed once per item with the device time zone. The first value is shown as text, and
      // the second becomes the content description.
      if (cachedTimes == null) {
        jf.c_2 startTime = slotModel.timeRange.getLower();
        jf.s_2 zonedTime = jf.s_2.I(startTime, jf.p_2.v());
        cachedTimes = Pair.create(
            // Use device time zone in short form
            DateUtils.formatDateTime(
                context, startTime.G(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL),
            TIME_FORMATTER.a(zonedTime)
        );
      }
      Pair<String, String> timePair = cachedTimes;
      holder.startTime.setText(timePair.first);
      holder.startTime.setContentDescription(timePair.second);
      
      // Computed once. Null and empty DJ names are dropped before formatting the list.
      if (cachedTokens == null) {
        // Collect the non-empty DJ names
        v1.u_2 djNames = v1.u_2.l0(slotModel.show.djNames);
        z1.u_2 nonEmptyNames = new z1.u_2<>(djNames.b, NonEmptyStringPredicate.INSTANCE);
        v1.g_2.g_3 collector = (v1.g_2.g_3) v1.g_2.e();
        Object container = collector.a.get();
        while (nonEmptyNames.hasNext()) {
          collector.b.a(container, nonEmptyNames.next());
        }
        w1.i_2 finisher = collector.c;
        cachedTokens = AppHelpers.formatList(context,
            (Collection) (finisher != null ? finisher.apply(container) : container));
      }
      ViewUtils2.setTextOrGone(holder.djNames, cachedTokens);
      
      ViewUtils2.setTextOrGone(holder.specialTitle, slotModel.specialTitle);
    }
    
    // Read after a possible full rebind, so on partial rebinds it reflects the last full bind.
    boolean hadSpecialTitle = holder.specialTitle.getVisibility() != View.GONE;
    
    boolean hasLiveSegment;
    LiveShowLoader.LiveSegment segment = live ? a.liveSegment : null;
    if (newSlot || payloads.contains(ScheduleAdapter.Change.CHANGE_LIVE_SEGMENT)) {
      CharSequence segmentText = segment == null
          ? null : LiveSegmentFragment.formatSegment(context, segment);
      hasLiveSegment = !TextUtils.isEmpty(segmentText);
      holder.liveSegment.setVisibility(hasLiveSegment
          ? View.VISIBLE : View.GONE);
      if (hasLiveSegment) {
        ViewUtils2.applyText(holder.liveSegment, segmentText);
      }
    } else {
      // Partial rebinds without a segment payload keep the visibility from the last segment
      // update.
      hasLiveSegment = holder.liveSegment.getVisibility() != View.GONE;
    }
    
    holder.note.setVisibility(hasLiveSegment ? View.VISIBLE : View.GONE);
    
    if (newSlot || payloads.contains(ScheduleAdapter.Change.CHANGE_PROGRESS)) {
      // Progress runs from zero to the slot's whole length, matching the elapsed part from
      // intervalFor.
      long start = 0L;
      long progress = offset.b;
      long end = interval.b;
      ProgressBarUtils.updateProgress(holder.progressBar, progress, start, end, false);
      
      // Truncates, so a fraction of 0.996 is announced as 99 percent.
      int percent = (int)(100f * ProgressBarUtils.getProgressFraction(holder.progressBar));
      holder.progressBar.setContentDescription(
          context.getString(R.string.description_format_percent_broadcast, percent));
      
      // The palette colour is used only while nothing has elapsed, that is before the start or
      // with no current time.
      holder.showId.setTextColor(progress == start
          ? ColorUtils.colorForKey(colorKey, ColorUtils.Palette.PRIMARY)
          : b0.a.b(context, android.R.color.background_light));
      
      // Update the status tokens
      EnumSet<StatusToken> tokens = EnumSet.noneOf(StatusToken.class);
      for (ScheduleLoader.Slot.Special special : slotModel.specials) {
        tokens.add(toToken(special));
      }
      // Any stored values for the show id mark it as a favourite.
      ContentValues values = a.getValuesFor(slotModel.show.showId);
      if (values != null) {
        tokens.add(StatusToken.FAVORITE_ACCENT);
      }
      // NEXT_SHOW is added only when no slot is airing at the current time.
      if (a.findCurrentSlot() == null && Objects.equals(slotModel, a.nextShow)) {
        tokens.add(StatusToken.NEXT_SHOW);
      }
      EnumSet<StatusToken> filterTokens = a.filterTokens;
      if (filterTokens != null) {
        // The filter applies to every token gathered so far. LIVE_ACTIVE is added afterwards, so a
        // filter never hides it.
        tokens.retainAll(filterTokens);
      }
      if (live) {
        tokens.add(StatusToken.LIVE_ACTIVE);
      }
      StatusToken.updateTokensSorted(holder.layoutTokens, tokens, tokenOrder);
      holder.layoutTokens.setVisibility(tokens.isEmpty() ? View.GONE : View.VISIBLE);
      
      // Update typeface
      int typefaceRes = live ? R.font.lato_bold : R.font.lato_regular;
      c0.h_2.d(holder.title.getContext(), typefaceRes,
          new SlotTypefaceCallback(this, holder), null);
    }
    
    if (newSlot || payloads.contains(ScheduleAdapter.Change.CHANGE_USER_VISIBLE_HINT)) {
      holder.liveSegment.setSelected(a.userVisible);
    }
    
    // If layout changes, request a new layout
    ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
    Resources resources = context.getResources();
    int itemHeight;
    int itemLines;
    int itemPadding;
    // A special title or live segment needs a wrapping height and a one-line title. Otherwise the
    // height is fixed, and the title may use two lines only when DJ names are hidden.
    if (hadSpecialTitle || hasLiveSegment) {
      itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
      itemLines = 1;
      itemPadding = resources.getDimensionPixelSize(R.dimen.margin_normal);
    } else {
      itemHeight = resources.getDimensionPixelSize(R.dimen.list_two_line_height);
      itemLines = holder.djNames.getVisibility() == View.GONE ? 2 : 1;
      itemPadding = 0;
    }
    if (holder.title.getMaxLines() != itemLines) {
      holder.title.setMaxLines(itemLines);
    }
    holder.itemView.setPadding(holder.itemView.getPaddingLeft(), itemPadding,
        holder.itemView.getPaddingRight(), itemPadding);
    // Layout params are reassigned only when the height differs, which avoids needless layout
    // passes.
    if (lp.height != itemHeight) {
      lp.height = itemHeight;
      holder.itemView.setLayoutParams(lp);
    }
  }
  
  @Override public boolean i(me.f_2 item) {
    return false;
  }
  
  /** Returns the time interval for the item. */
  public jf.b_2 getInterval() {
    return jf.b_2.c(slotModel.timeRange.getLower(),
        slotModel.timeRange.getUpper());
  }
  
  @Override
  public boolean o(Serializable constraint) {
    if (constraint == null) {
      return false;
    }
    final String text = ((String) constraint).toLowerCase();
    ScheduleLoader.Show show = slotModel.show;
    // Case-insensitive substring match on the title or any DJ name. Both sides are lowercased.
    v1.u_2 searchable = v1.u_2.m(
        v1.u_2.n0(show.title),
        v1.u_2.l0(show.djNames))
        .z0();
    Iterator lowerCased = new z1.a0_2<>(searchable.b,
        (w1.i_2<String, String>) String::toLowerCase);
    ContainsPredicate predicate = new ContainsPredicate(text);
    while (lowerCased.hasNext()) {
      if (predicate.test((String) lowerCased.next())) {
        return true;
      }
    }
    return false;
  }
  
  // Gets the corresponding status token from a show's special tag
  public static StatusToken toToken(ScheduleLoader.Slot.Special special) {
    switch (special.ordinal()) {
      case 0: return StatusToken.WEB_ONLY;
      case 1: return StatusToken.PREEMPTION;
      default: throw new IllegalArgumentException();
    }
  }
  
  public static final t.h_2<StatusToken, Integer> tokenOrder = new t.h_2<>(4);
  
  static {
    int high = Integer.MAX_VALUE;
    int low = Integer.MIN_VALUE;
    
    v1.u_2.l0(new StatusToken[]{
        StatusToken.NEW_TEXT,
        StatusToken.LIVE_ACTIVE,
        StatusToken.NEXT_SHOW})
        .Q(low, 1, TokenOrderSetter.INSTANCE);
    // FAVORITE_ACCENT gets Integer.MAX_VALUE, the largest possible order value.
    tokenOrder.put(StatusToken.FAVORITE_ACCENT, high);
  }
  
  /** The view holder. */
  public static final class SlotViewHolder extends oe.c_2 {
    public final ProgressBar progressBar;
    public final TextView showId;
    public final TextView title;
    public final LinearLayout layoutTokens;
    public final TextView startTime;
    public final TextView djNames;
    public final TextView specialTitle;
    public final TextView liveSegment;
    public final ImageView note;
    
    public SlotViewHolder(View view, je.c_2 adapter, SlotTypefaceCallback typefaceCallback) {
      super(view, adapter, false);
      this.progressBar = (ProgressBar) m0.n_2.o(view, R.id.progress_bar);
      this.showId = (TextView) m0.n_2.o(view, R.id.show_id);
      this.title = (TextView) m0.n_2.o(view, R.id.title);
      this.layoutTokens = (LinearLayout) m0.n_2.o(view, R.id.layout_tokens);
      this.startTime = (TextView) m0.n_2.o(view, R.id.start_time);
      this.djNames = (TextView) m0.n_2.o(view, R.id.dj_names);
      this.specialTitle = (TextView) m0.n_2.o(view, R.id.special_title);
      this.liveSegment = (TextView) m0.n_2.o(view, R.id.live_segment);
      this.note = (ImageView) m0.n_2.o(view, R.id.note);
    }
  }
}
