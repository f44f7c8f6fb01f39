/*
 * Represents one radio show slot in the schedule list and draws it from the slot model plus state
 * held by ScheduleAdapter: current time, live segment, token values, next show, filter tokens and
 * user visibility. bindViewHolder redraws everything on a full bind, and only the matching section
 * for each ScheduleAdapter.Change payload. Texts that never change for a slot are computed once
 * and cached on the item. Items compare equal by slot model alone, and filter matches search text
 * against the show's title and DJ names.
 */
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

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ui.statustoken.StatusToken;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

/** An item representing a radio show. */
public final class SlotItem extends AbstractSectionableItem implements IFilterable {
  /** The model for this item. */
  public final ScheduleLoader.Slot slotModel;
  
  /**
   * The entry becomes this item's section header.
   */
  public SlotItem(ScheduleSlot entry, ScheduleLoader.Slot slotModel) {
    super(entry);
    this.slotModel = slotModel;
  }
  
  @Override
  public boolean equals(Object obj) {
    // Equality and hash use only the slot model, so two items for the same slot count as the same
    // item to the adapter.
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
  public int getLayoutRes() {
    return R.layout.item_slot;
  }
  
  @Override
  public RecyclerView.ViewHolder createViewHolder(View itemView, FlexibleAdapter adapter) {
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
  
  /**
   * Medium localized time, used for the start time's content description.
   */
  public static final DateTimeFormatter TIME_FORMATTER =
      DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM);
  
  @Override
  public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder,
      int position, List payloads) {
    SlotViewHolder holder = (SlotViewHolder) viewHolder;
    ScheduleAdapter a = (ScheduleAdapter) adapter;
    Context context = holder.getContentView().getContext();
    
    Duration offset = ScheduleAdapter.intervalFor(slotModel, a.currentTime);
    Duration interval = getInterval();
    // The slot is live only strictly inside its range: a two-hour slot is live at 30 minutes
    // elapsed but not at zero or at the full two hours.
    boolean live = offset.compareTo(Duration.ZERO) > 0 && offset.compareTo(getInterval()) < 0;
    // No payloads, or Payload.CHANGE, means a full bind; otherwise only the sections named by
    // Change payloads are redrawn.
    boolean newSlot = payloads.isEmpty() || payloads.contains(Payload.CHANGE);
    
    // The colour key is fixed on the first bind: the title, or the show id when the title is
    // empty.
    if (tintSource == null) {
      tintSource = TextUtils.isEmpty(slotModel.show.title)
          ? slotModel.show.showId : slotModel.show.title;
    }
    Object colorKey = tintSource;
    
    if (newSlot) {
      ScheduleLoader.Show show = slotModel.show;
      
      ColorStateList tint = ColorStateList.valueOf(
          ColorUtils.colorForKey(colorKey, ColorUtils.Palette.LIGHT));
      // Tints the progress bar's background layer with the show's light colour.
      ProgressBarUtils.tintLayer(holder.progressBar, android.R.id.background, tint);
      holder.showId.setText(show.showId);
      holder.title.setText(show.title);
      
      // Start time texts are built once per item. The visible text is a short device-zone time,
      // and the description is a medium localized time in the system zone.
      if (cachedTimes == null) {
        Instant startTime = slotModel.timeRange.getLower();
        ZonedDateTime zonedTime = ZonedDateTime.ofInstant(startTime, ZoneId.systemDefault());
        cachedTimes = Pair.create(
            // Use device time zone in short form
            DateUtils.formatDateTime(
                context, startTime.toEpochMilli(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL),
            TIME_FORMATTER.format(zonedTime)
        );
      }
      Pair<String, String> timePair = cachedTimes;
      holder.startTime.setText(timePair.first);
      holder.startTime.setContentDescription(timePair.second);
      
      // DJ names are joined once per item, skipping null and empty names, in the helper's
      // list-with-conjunction format.
      if (cachedTokens == null) {
        // Collect the non-empty DJ names
        Stream djNames = Stream.of(slotModel.show.djNames);
        ObjFilter nonEmptyNames = new ObjFilter<>(djNames.iterator(), NonEmptyStringPredicate.INSTANCE);
        Collector collector = (Collector) Collectors.toUnmodifiableList();
        Object container = collector.supplier().get();
        while (nonEmptyNames.hasNext()) {
          collector.accumulator().accept(container, nonEmptyNames.next());
        }
        Function finisher = collector.finisher();
        cachedTokens = AppHelpers.formatListWithConjunction(context,
            (Collection) (finisher != null ? finisher.apply(container) : container));
      }
      ViewUtils2.setTextOrHide(holder.djNames, cachedTokens);
      
      ViewUtils2.setTextOrHide(holder.specialTitle, slotModel.specialTitle);
    }
    
    // Read after any update above, so on a partial bind it reflects the last full bind.
    boolean hadSpecialTitle = holder.specialTitle.getVisibility() != View.GONE;
    
    boolean hasLiveSegment;
    // Only a live slot shows the segment, even when the adapter holds one.
    LiveShowLoader.LiveSegment segment = live ? a.liveSegment : null;
    if (newSlot || payloads.contains(ScheduleAdapter.Change.CHANGE_LIVE_SEGMENT)) {
      CharSequence segmentText = segment == null
          ? null : LiveSegmentFragment.buildTitleLine(context, segment);
      hasLiveSegment = !TextUtils.isEmpty(segmentText);
      holder.liveSegment.setVisibility(hasLiveSegment
          ? View.VISIBLE : View.GONE);
      if (hasLiveSegment) {
        ViewUtils2.setTextIfChanged(holder.liveSegment, segmentText);
      }
    } else {
      // Without a relevant payload, the earlier visibility is kept so the layout decision below
      // stays consistent.
      hasLiveSegment = holder.liveSegment.getVisibility() != View.GONE;
    }
    
    // The note icon follows the live segment's visibility.
    holder.note.setVisibility(hasLiveSegment ? View.VISIBLE : View.GONE);
    
    if (newSlot || payloads.contains(ScheduleAdapter.Change.CHANGE_PROGRESS)) {
      long start = 0L;
      // Progress runs in whole seconds from 0 to the slot length. For example, 1800 of 7200
      // seconds gives 25 in the description, with the percentage truncated toward zero.
      long progress = offset.getSeconds();
      long end = interval.getSeconds();
      ProgressBarUtils.updateProgress(holder.progressBar, progress, start, end, false);
      
      int percent = (int)(100f * ProgressBarUtils.getProgressFraction(holder.progressBar));
      holder.progressBar.setContentDescription(
          context.getString(R.string.description_format_percent_broadcast, percent));
      
      // The show id uses the show's primary colour only before the slot starts, and the light
      // background colour after that.
      holder.showId.setTextColor(progress == start
          ? ColorUtils.colorForKey(colorKey, ColorUtils.Palette.PRIMARY)
          : ContextCompat.getColor(context, android.R.color.background_light));
      
      // Update the status tokens
      EnumSet<StatusToken> tokens = EnumSet.noneOf(StatusToken.class);
      // Tokens come from the slot's specials, plus a favorite accent when the adapter has values
      // for the show id, plus the next-show token only while no slot is current.
      for (ScheduleLoader.Slot.Special special : slotModel.specials) {
        tokens.add(toToken(special));
      }
      ContentValues values = a.getValuesFor(slotModel.show.showId);
      if (values != null) {
        tokens.add(StatusToken.FAVORITE_ACCENT);
      }
      if (a.findCurrentSlot() == null && Objects.equals(slotModel, a.nextShow)) {
        tokens.add(StatusToken.NEXT_SHOW);
      }
      EnumSet<StatusToken> filterTokens = a.filterTokens;
      if (filterTokens != null) {
        // Filtering happens before the live token is added, so the live token is never filtered
        // out.
        tokens.retainAll(filterTokens);
      }
      if (live) {
        tokens.add(StatusToken.LIVE_ACTIVE);
      }
      // Tokens are laid out by their ranks in tokenOrder, and the container is hidden when no
      // token remains.
      StatusToken.updateTokensSorted(holder.layoutTokens, tokens, tokenOrder);
      holder.layoutTokens.setVisibility(tokens.isEmpty() ? View.GONE : View.VISIBLE);
      
      // Update typeface
      int typefaceRes = live ? R.font.lato_bold : R.font.lato_regular;
      // The bold or regular font may arrive later through the callback, which applies it to the
      // title and DJ names.
      ResourcesCompat.getFont(holder.title.getContext(), typefaceRes,
          new SlotTypefaceCallback(this, holder), null);
    }
    
    if (newSlot || payloads.contains(ScheduleAdapter.Change.CHANGE_USER_VISIBLE_HINT)) {
      // The selected state follows whether the adapter marks the list as user visible.
      holder.liveSegment.setSelected(a.userVisible);
    }
    
    // If layout changes, request a new layout
    ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
    Resources resources = context.getResources();
    int itemHeight;
    int itemLines;
    int itemPadding;
    // With a special title or a live segment, the item wraps its content, the title gets one line
    // and normal vertical padding is used. Otherwise the item has a fixed two-line height, and the
    // title gets two lines only when DJ names are hidden.
    if (hadSpecialTitle || hasLiveSegment) {
      itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
      itemLines = 1;
      itemPadding = resources.getDimensionPixelSize(R.dimen.margin_normal);
    } else {
      itemHeight = resources.getDimensionPixelSize(R.dimen.list_two_line_height);
      itemLines = holder.djNames.getVisibility() == View.GONE ? 2 : 1;
      itemPadding = 0;
    }
    // Max lines and height are set only when they differ, which avoids needless layout requests.
    if (holder.title.getMaxLines() != itemLines) {
      holder.title.setMaxLines(itemLines);
    }
    holder.itemView.setPadding(holder.itemView.getPaddingLeft(), itemPadding,
        holder.itemView.getPaddingRight(), itemPadding);
    if (lp.height != itemHeight) {
      lp.height = itemHeight;
      holder.itemView.setLayoutParams(lp);
    }
  }
  
  /**
   * Equal items are not rebound just because the data set was updated; time and token changes
   * arrive through the adapter's own notifications.
   */
  @Override public boolean shouldNotifyChange(IFlexible item) {
    return false;
  }
  
  /** Returns the time interval for the item. */
  public Duration getInterval() {
    return Duration.between(slotModel.timeRange.getLower(),
        slotModel.timeRange.getUpper());
  }
  
  @Override
  public boolean filter(Serializable constraint) {
    // A null constraint matches nothing. Otherwise the search text and each non-null title or DJ
    // name are lowercased, and any substring hit matches: "jazz" matches the title "Late Jazz".
    if (constraint == null) {
      return false;
    }
    // The constraint must be a String; any other type throws ClassCastException.
    final String text = ((String) constraint).toLowerCase();
    ScheduleLoader.Show show = slotModel.show;
    Stream searchable = Stream.concat(
        Stream.ofNullable(show.title),
        Stream.of(show.djNames))
        .withoutNulls();
    Iterator lowerCased = new ObjMap<>(searchable.iterator(),
        (Function<String, String>) String::toLowerCase);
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
    // Mapped by ordinal: the first special gives WEB_ONLY, the second gives PREEMPTION, and any
    // other throws.
    switch (special.ordinal()) {
      case 0: return StatusToken.WEB_ONLY;
      case 1: return StatusToken.PREEMPTION;
      default: throw new IllegalArgumentException();
    }
  }
  
  /**
   * Ranks used to sort tokens; this field is declared before the static block so it exists when
   * the block fills it.
   */
  public static final ArrayMap<StatusToken, Integer> tokenOrder = new ArrayMap<>(4);
  
  static {
    int high = Integer.MAX_VALUE;
    int low = Integer.MIN_VALUE;
    
    // forEachIndexed starts at low and steps by 1, so NEW_TEXT, LIVE_ACTIVE and NEXT_SHOW get the
    // three lowest ints in that order, and FAVORITE_ACCENT gets the highest.
    Stream.of(new StatusToken[]{
        StatusToken.NEW_TEXT,
        StatusToken.LIVE_ACTIVE,
        StatusToken.NEXT_SHOW})
        .forEachIndexed(low, 1, TokenOrderSetter.INSTANCE);
    tokenOrder.put(StatusToken.FAVORITE_ACCENT, high);
  }
  
  /** The view holder. */
  public static final class SlotViewHolder extends FlexibleViewHolder {
    public final ProgressBar progressBar;
    public final TextView showId;
    public final TextView title;
    public final LinearLayout layoutTokens;
    public final TextView startTime;
    public final TextView djNames;
    public final TextView specialTitle;
    public final TextView liveSegment;
    public final ImageView note;
    
    public SlotViewHolder(View view, FlexibleAdapter adapter, SlotTypefaceCallback typefaceCallback) {
      // Each view is looked up once; requireViewById throws if the inflated layout lacks the id.
      super(view, adapter, false);
      this.progressBar = (ProgressBar) ViewCompat.requireViewById(view, R.id.progress_bar);
      this.showId = (TextView) ViewCompat.requireViewById(view, R.id.show_id);
      this.title = (TextView) ViewCompat.requireViewById(view, R.id.title);
      this.layoutTokens = (LinearLayout) ViewCompat.requireViewById(view, R.id.layout_tokens);
      this.startTime = (TextView) ViewCompat.requireViewById(view, R.id.start_time);
      this.djNames = (TextView) ViewCompat.requireViewById(view, R.id.dj_names);
      this.specialTitle = (TextView) ViewCompat.requireViewById(view, R.id.special_title);
      this.liveSegment = (TextView) ViewCompat.requireViewById(view, R.id.live_segment);
      this.note = (ImageView) ViewCompat.requireViewById(view, R.id.note);
    }
  }
}
