/*
 * Drives the schedule list. setSlots turns slots into list items, and setCurrentTime,
 * setLiveSegment and setTokenValues update state that SlotItem reads while binding. Each of these
 * then notifies only the affected positions with a Change payload or Payload.CHANGE, so bindings
 * redraw just what moved. The next show is recomputed after a time change and in onPostUpdate. The
 * current time is written to and read back from the instance state bundle.
 */
package schedule.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Range;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.collection.SimpleArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import java.util.EnumSet;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.feed2.LiveShowLoader.LiveSegment;
import app.feed2.ScheduleLoader.Slot;

import app.channels.UpperCaseFunction;

import app.util2.ThreeTenParcelables;

import app.ui.headers.StickyHeaderAdapter;

import ui.statustoken.StatusToken;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.iterator.LsaExtIterator;
import com.annimon.stream.operator.ObjDropWhile;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * An adapter for schedule slots
 */
public final class ScheduleAdapter extends StickyHeaderAdapter<IFlexible> {
    
    /**
     * Partial-update payloads: SlotItem.bindViewHolder redraws only the section matching each
     * payload it receives, and does a full bind when it receives none.
     */
    public enum Change {
        CHANGE_PROGRESS, CHANGE_LIVE_SEGMENT, CHANGE_USER_VISIBLE_HINT,
    }
    
    public static final Formatter FORMATTER = new Formatter(new StringBuilder(256), null);
    
    /**
     * Given to the binding only for a slot that is live at the current time.
     */
    @Nullable public LiveSegment liveSegment;
    /**
     * Null gives every slot zero elapsed time and leaves no next show.
     */
    @Nullable public Instant currentTime;
    /**
     * Recomputed by updateNextShow; its item shows the next-show token only while no slot is
     * current.
     */
    @Nullable public Slot nextShow = null;
    /**
     * Bindings keep only these tokens; the live token is added after this filtering.
     */
    @Nullable public EnumSet<StatusToken> filterTokens;
    @Nullable public ArrayMap<String, ContentValues> tokenValues;
    public boolean userVisible;
    public Range<LocalDate> visibleRange;
    /** The slots last set, or null before the first load. */
    @Nullable public List<Slot> slots;
    
    /**
     * Bundle key for the saved current time: the class name, a dot, then the suffix mapped through
     * UpperCaseFunction.
     */
    public static final String STATE_KEY;
    
    static {
        Stream className = Stream.of(new String[]{ScheduleAdapter.class.getName()});
        Stream suffix = Stream.of(new String[]{"NOW"});
        STATE_KEY = TextUtils.join(".",
                Stream.concat(className,
                        suffix.map(UpperCaseFunction.INSTANCE))
                        .toArray(StringArrayFactory.INSTANCE));
    }
    
    public ScheduleAdapter(@NonNull List<IFlexible> items, @Nullable Object payload) {
        super(null, payload, true);
    }
    
    @Override
    public void onPostUpdate() {
        super.onPostUpdate();
        // The list has just changed, so the next-show search starts from the beginning instead of
        // a current index.
        updateNextShow(-1);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A bundle without the key resets the time to null.
        setCurrentTime(savedInstanceState.containsKey(STATE_KEY) ?
                ThreeTenParcelables.readInstant(savedInstanceState.getBundle(STATE_KEY))
                : null);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Instant time = currentTime;
        // Nothing is written for a null time, so restore finds no key.
        if (time != null) {
            outState.putBundle(STATE_KEY, ThreeTenParcelables.instantToBundle(time));
        }
    }
    
    @Override
    public void updateDataSet(List<IFlexible> items, boolean animate) {
        // When items change, force update the range
        visibleRange = null;
        super.updateDataSet(items, animate);
    }
    
    /** Returns the elapsed part of the slot at the given time. */
    public static Duration intervalFor(
            @NonNull Slot slot, @Nullable Instant offset) {
        // The elapsed part is clamped to the slot. For a 10:00–12:00 slot, 11:00 gives one hour,
        // 13:00 gives the full two hours, and 09:00 or a null time gives zero.
        if (offset == null) {
            return Duration.ZERO;
        }
        Instant start = slot.timeRange.getLower();
        if (offset.isBefore(start)) {
            return Duration.ZERO;
        }
        Instant end = slot.timeRange.getUpper();
        return Duration.between(start,
                offset.isAfter(end) ? end : offset);
    }
    
    /** Returns the item in view for a given point in time. */
    @Nullable public SlotItem findCurrentSlot() {
        Instant time = currentTime;
        SlotItem currentSlot = null;
        if (time != null) {
            Stream slots = Stream.of(getCurrentItems()).select(SlotItem.class);
            // Skips leading SlotItems while SlotAtTimePredicate holds for the current time and
            // takes the first one where it fails. The result is null when every item passes or no
            // time is set.
            LsaExtIterator matches = new ObjDropWhile<>(slots.iterator(), new SlotAtTimePredicate(time));
            Optional first;
            if (matches.hasNext()) {
                first = Optional.of(matches.next());
            } else {
                first = Optional.empty();
            }
            currentSlot = (SlotItem) first.orElse(null);
        }
        return currentSlot;
    }
    
    @Nullable public ContentValues getValuesFor(String token) {
        // Null when no map is set or the token has no entry; bindings treat a non-null result as a
        // favorite accent.
        return tokenValues == null
                ? null : tokenValues.getOrDefault(token, null);
    }
    
    public void setTokenValues(@Nullable ArrayMap<String, ContentValues> values) {
        // Works out which positions to refresh before the map is replaced. Indices pass the
        // ActiveSlotMapper filter, ActiveSlotFilter maps them to pairs, TokenValueMapper keeps the
        // pairs it accepts given the new values, and each kept pair is reduced to its Integer
        // position.
        IntStream indices = IntStream.range(0, getItemCount());
        IntFilter slots = new IntFilter(indices.iterator(), new ActiveSlotMapper(this));
        IntMapToObj activeSlots = new IntMapToObj<>(slots, new ActiveSlotFilter(this));
        ObjFilter changedSlots = new ObjFilter<>(activeSlots, new TokenValueMapper(this, values));
        Iterator positions = new ObjMap<>(changedSlots, PairFirstFunction.INSTANCE);
        Collector collector = Collectors.toSet();
        // Runs the collector by hand: supply a container, accumulate each element, then apply the
        // finisher when there is one.
        Object container = ((Collector) collector).supplier().get();
        while (positions.hasNext()) {
            ((Collector) collector).accumulator().accept(container, positions.next());
        }
        Function finisher = ((Collector) collector).finisher();
        Set changes = (Set) (finisher != null ? finisher.apply(container) : container);
        ArrayMap<String, ContentValues> copy;
        // A null argument clears the map; otherwise the adapter keeps its own copy of the entries,
        // so later edits to the caller's map are not seen.
        if (values == null) {
            copy = null;
        } else {
            copy = new ArrayMap<>();
            copy.putAll((SimpleArrayMap<String, ContentValues>) values);
        }
        tokenValues = copy;
        // Payload.CHANGE makes SlotItem fully rebind each changed position, including its favorite
        // token.
        notifyRangesChanged(changes, Payload.CHANGE);
    }
    
    /** Returns the day headers of the current items, in list order. */
    public List<ScheduleSlot> getSlots() {
        return Stream.of(getCurrentItems())
                .select(SlotItem.class)
                .map(SlotItem::getHeader)
                .select(ScheduleSlot.class)
                .distinct()
                .toList();
    }
    
    public int getSlotCount() {
        return getSlots().size();
    }
    
    /** Sets the current live segment. */
    public boolean setLiveSegment(LiveSegment segment) {
        // Returns whether the segment changed; an equal segment, or null replacing null, sends no
        // notification.
        if (Objects.equals(segment, liveSegment)) {
            return false;
        }
        
        liveSegment = segment;
        // Only the slot that findCurrentSlot returns is notified, with CHANGE_LIVE_SEGMENT.
        SlotItem currentSlot = findCurrentSlot();
        int currentIndex = currentSlot == null ? RecyclerView.NO_POSITION : getGlobalPositionOf(currentSlot);
        if (currentIndex != RecyclerView.NO_POSITION) {
            notifyItemChanged(currentIndex, Change.CHANGE_LIVE_SEGMENT);
        }
        return true;
    }
    
    /** Sets the current time. Returns the previous value. */
    public Instant setCurrentTime(@Nullable Instant currentTime) {
        // Ignore if the time did not change
        if (Objects.equals(this.currentTime, currentTime)) {
            return null;
        }
        
        final int itemCount = getItemCount();
        ArraySet<Integer> changes = new ArraySet<>(itemCount);
        final Instant previousTime = this.currentTime;
        this.currentTime = currentTime;
        
        int currentIndex = -1;
        for (int index = 0, count = itemCount; index < count; index++) {
            // Notify slots whose elapsed part changed
            IFlexible item = getItem(index);
            if (!(item instanceof SlotItem)) {
                continue;
            }
            Slot slot = ((SlotItem) item).slotModel;
            // Slots wholly in the past stay at full length and future ones stay at zero. A tick
            // from 10:30 to 10:31 therefore usually notifies only the slot that spans it.
            if (!intervalFor(slot, this.currentTime).equals(intervalFor(slot, previousTime))) {
                changes.add(index);
            }
            // Range.contains includes both ends, and the loop keeps going, so the last matching
            // index wins; the index stays -1 when no slot contains the time.
            if (currentTime != null && slot.timeRange.contains(currentTime)) {
                currentIndex = index;
            }
        }
        
        // Both payloads go to the same positions, because progress, tokens and typeface depend on
        // elapsed time and the live segment shows only on a live slot.
        notifyRangesChanged(changes, Change.CHANGE_PROGRESS);
        notifyRangesChanged(changes, Change.CHANGE_LIVE_SEGMENT);
        updateNextShow(currentIndex);
        return previousTime;
    }
    
    // Searches the item list for the next show.
    public final void updateNextShow(int currentIndex) {
        List<IFlexible> items = getCurrentItems();
        
        // Find the next show
        final Slot oldNextShow = nextShow;
        Slot newNextShow = null;
        // With no current time there is no next show. Otherwise the search starts at currentIndex
        // (at 0 when it is -1), SlotModelFunction maps each SlotItem to its model, and the first
        // model NextSlotPredicate accepts wins.
        if (currentTime != null) {
            Stream slots = Stream.of(items)
                    .skip(Math.max(0, currentIndex))
                    .select(SlotItem.class);
            ObjMap slotModels = new ObjMap<>(slots.iterator(), SlotModelFunction.INSTANCE);
            Iterator candidates = new ObjFilter<>(slotModels, new NextSlotPredicate(this));
            Optional first;
            if (candidates.hasNext()) {
                first = Optional.of(candidates.next());
            } else {
                first = Optional.empty();
            }
            newNextShow = (Slot) first.orElse(null);
        }
        nextShow = newNextShow;
        
        if (!Objects.equals(oldNextShow, newNextShow)) {
            // Both the old and the new next show are notified, since one loses the token and the
            // other gains it; a slot no longer in the list maps to null and is dropped.
            Stream changed = Stream.of(new Slot[]{oldNextShow, nextShow}).withoutNulls();
            ObjMap positions = new ObjMap<>(changed.iterator(), new IndexOfSlotFunction(items));
            // CHANGE_PROGRESS is used because the next-show token is drawn in the progress section
            // of the bind.
            notifyRangesChanged(
                    (Set) Stream.of(new ObjFilter<>(positions, Predicate.Util.notNull()))
                            .collect(Collectors.toUnmodifiableSet()),
                    Change.CHANGE_PROGRESS);
        }
    }
    
    /**
     * Sets the slots.
     */
    public void setSlots(@NonNull List<Slot> slots, boolean animate) {
        this.slots = slots;
        // A fresh map is made on each call and handed to SlotNameMapper for every slot, so any
        // state the mapper keeps there is shared only within one load.
        ArrayMap blocks = new ArrayMap<>(7);
        
        // Populate the bins
        Stream slotStream = Stream.ofNullable(slots);
        Iterator items = new ObjMap<>(slotStream.iterator(), new SlotNameMapper(blocks));
        Collector collector = Collectors.toUnmodifiableList();
        Object container = ((Collector) collector).supplier().get();
        while (items.hasNext()) {
            ((Collector) collector).accumulator().accept(container, items.next());
        }
        Function finisher = ((Collector) collector).finisher();
        // Replacing the items through updateDataSet also resets visibleRange.
        updateDataSet((List) (finisher != null ? finisher.apply(container) : container), animate);
    }
}
