package schedule.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Range;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.EnumSet;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.feed2.LiveShowLoader.LiveSegment;
import app.feed2.ScheduleLoader.Slot;

import app.util2.ThreeTenParcelables;

import app.ui.headers.StickyHeaderAdapter;

import ui.statustoken.StatusToken;

/**
 * An adapter for schedule slots
 */
public final class ScheduleAdapter extends StickyHeaderAdapter<me.f_2> {
    
    /**
     * Payloads for partial rebinds. SlotItem refreshes only the views tied to each one.
     */
    public enum Change {
        CHANGE_PROGRESS, CHANGE_LIVE_SEGMENT, CHANGE_USER_VISIBLE_HINT,
    }
    
    public static final Formatter FORMATTER = new Formatter(new StringBuilder(256), null);
    
    @Nullable public LiveSegment liveSegment;
    @Nullable public jf.c_2 currentTime;
    @Nullable public Slot nextShow = null;
    @Nullable public EnumSet<StatusToken> filterTokens;
    @Nullable public t.h_2<String, ContentValues> tokenValues;
    public boolean userVisible;
    public Range<jf.d_2> visibleRange;
    
    /**
     * Bundle key for saving currentTime. It is built from the class name plus a suffix.
     */
    public static final String STATE_KEY;
    
    static {
        v1.u_2 className = v1.u_2.l0(new String[]{ScheduleAdapter.class.getName()});
        v1.u_2 suffix = v1.u_2.l0(new String[]{"NOW"});
        STATE_KEY = TextUtils.join(".",
                v1.u_2.m(className,
                        new v1.u_2<>(suffix.c, new z1.a0_2<>(suffix.b, SessionMapper.INSTANCE)))
                        .x0(KeyFunction.INSTANCE));
    }
    
    public ScheduleAdapter(@NonNull List<me.f_2> items, @Nullable Object payload) {
        super(null, payload, false);
    }
    
    @Override
    public void E0() {
        super.E0();
        // -1 makes the search start at the first item.
        updateNextShow(-1);
    }
    
    @Override
    public void F0(Bundle savedInstanceState) {
        super.F0(savedInstanceState);
        // Without a saved key the time becomes null, which clears progress and the live state.
        setCurrentTime(savedInstanceState.containsKey(STATE_KEY) ?
                ThreeTenParcelables.fromBundle(savedInstanceState.getBundle(STATE_KEY))
                : null);
    }
    
    @Override
    public void G0(Bundle outState) {
        super.G0(outState);
        jf.c_2 time = currentTime;
        // A null time is not saved. Restoring then yields null again.
        if (time != null) {
            outState.putBundle(STATE_KEY, ThreeTenParcelables.toBundle(time));
        }
    }
    
    @Override
    public void Y0(List<me.f_2> items, boolean animate) {
        // When items change, force update the range
        visibleRange = null;
        super.Y0(items, animate);
    }
    
    /** Returns the elapsed part of the slot at the given time. */
    public static jf.b_2 intervalFor(
            @NonNull Slot slot, @Nullable jf.c_2 offset) {
        // No time, or a time before the start, gives the zero elapsed part. A time after the end
        // is clamped to the end. For a 10:00–12:00 slot, 11:00 gives 10:00–11:00 and 13:00 gives
        // the full slot.
        if (offset == null) {
            return jf.b_2.d;
        }
        jf.c_2 start = slot.timeRange.getLower();
        if (offset.u(start)) {
            return jf.b_2.d;
        }
        jf.c_2 end = slot.timeRange.getUpper();
        return jf.b_2.c(start,
                offset.t(end) ? end : offset);
    }
    
    /** Returns the item in view for a given point in time. */
    @Nullable public SlotItem findCurrentSlot() {
        jf.c_2 time = currentTime;
        SlotItem currentSlot = null;
        if (time != null) {
            v1.u_2 slots = v1.u_2.i0(b0()).q0(SlotItem.class);
            y1.c_2 matches = new z1.t_2<>(slots.b, new SlotAtTimePredicate(time));
            v1.r_2 first;
            if (matches.hasNext()) {
                first = new v1.r_2<>(matches.next());
            } else {
                first = v1.r_2.b;
            }
            currentSlot = (SlotItem) first.d(null);
        }
        return currentSlot;
    }
    
    @Nullable public ContentValues getValuesFor(String token) {
        // Null when no values are set or the token has none.
        return tokenValues == null
                ? null : tokenValues.getOrDefault(token, null);
    }
    
    public void setTokenValues(@Nullable t.h_2<String, ContentValues> values) {
        // Affected positions are gathered while tokenValues still holds the previous map.
        v1.l_2 indices = v1.l_2.B(0, f());
        z1.c_2 slots = new z1.c_2(indices.b, new ActiveSlotMapper(this));
        z1.f_2 activeSlots = new z1.f_2<>(slots, new ActiveSlotFilter(this));
        z1.u_2 changedSlots = new z1.u_2<>(activeSlots, new TokenValueMapper(this, values));
        Iterator positions = new z1.a0_2<>(changedSlots, PairFirstFunction.INSTANCE);
        v1.a collector = v1.g_2.d();
        Object container = ((v1.g_2.g_3) collector).a.get();
        while (positions.hasNext()) {
            ((v1.g_2.g_3) collector).b.a(container, positions.next());
        }
        w1.i_2 finisher = ((v1.g_2.g_3) collector).c;
        Set changes = (Set) (finisher != null ? finisher.apply(container) : container);
        t.h_2<String, ContentValues> copy;
        // A null argument clears all stored values. Otherwise a new map filled from values is
        // kept.
        if (values == null) {
            copy = null;
        } else {
            copy = new t.h_2<>();
            copy.i(values);
        }
        tokenValues = copy;
        notifyRangesChanged(changes, je.f_2.CHANGE);
    }
    
    /** Sets the current live segment. */
    public boolean setLiveSegment(LiveSegment segment) {
        // Returns false and notifies nothing when the segment is unchanged. Otherwise only the
        // current slot's row rebinds.
        if (Objects.equals(segment, liveSegment)) {
            return false;
        }
        
        liveSegment = segment;
        SlotItem currentSlot = findCurrentSlot();
        int currentIndex = currentSlot == null ? RecyclerView.NO_POSITION : f0(currentSlot);
        if (currentIndex != RecyclerView.NO_POSITION) {
            j(currentIndex, Change.CHANGE_LIVE_SEGMENT);
        }
        return true;
    }
    
    /** Sets the current time. Returns the previous value. */
    public jf.c_2 setCurrentTime(@Nullable jf.c_2 currentTime) {
        // Ignore if the time did not change
        if (Objects.equals(this.currentTime, currentTime)) {
            // Null is also returned when the previous time was null, so callers cannot tell the
            // two cases apart.
            return null;
        }
        
        final int itemCount = f();
        t.c_2<Integer> changes = new t.c_2<>(itemCount);
        final jf.c_2 previousTime = this.currentTime;
        this.currentTime = currentTime;
        
        int currentIndex = -1;
        for (int index = 0, count = itemCount; index < count; index++) {
            // Notify slots whose elapsed part changed
            me.f_2 item = i0(index);
            if (!(item instanceof SlotItem)) {
                continue;
            }
            Slot slot = ((SlotItem) item).slotModel;
            // Only rows whose elapsed part actually differs are notified, and each gets both the
            // progress and the segment payload.
            if (!intervalFor(slot, this.currentTime).equals(intervalFor(slot, previousTime))) {
                changes.add(index);
            }
            // Range.contains includes both ends. When one slot ends as the next begins, the later
            // index wins.
            if (currentTime != null && slot.timeRange.contains(currentTime)) {
                currentIndex = index;
            }
        }
        
        notifyRangesChanged(changes, Change.CHANGE_PROGRESS);
        notifyRangesChanged(changes, Change.CHANGE_LIVE_SEGMENT);
        updateNextShow(currentIndex);
        return previousTime;
    }
    
    // Searches the item list for the next show.
    public final void updateNextShow(int currentIndex) {
        List<me.f_2> items = b0();
        
        // Find the next show
        final Slot oldNextShow = nextShow;
        Slot newNextShow = null;
        if (currentTime != null) {
            // Searching from the airing slot skips earlier rows. -1 is treated as 0.
            v1.u_2 slots = v1.u_2.i0(items)
                    .r0(Math.max(0, currentIndex))
                    .q0(SlotItem.class);
            z1.a0_2 slotModels = new z1.a0_2<>(slots.b, SlotModelFunction.INSTANCE);
            Iterator candidates = new z1.u_2<>(slotModels, new NextSlotPredicate(this));
            v1.r_2 first;
            if (candidates.hasNext()) {
                first = new v1.r_2<>(candidates.next());
            } else {
                first = v1.r_2.b;
            }
            newNextShow = (Slot) first.d(null);
        }
        nextShow = newNextShow;
        
        // Only the old and new next-show rows are notified, and only when the next show changed.
        if (!Objects.equals(oldNextShow, newNextShow)) {
            v1.u_2 changed = v1.u_2.l0(new Slot[]{oldNextShow, nextShow}).z0();
            z1.a0_2 positions = new z1.a0_2<>(changed.b, new IndexOfSlotFunction(items));
            notifyRangesChanged(
                    (Set) new v1.u_2<>(changed.c, new z1.u_2<>(positions, new w1.z_2()))
                            .g(v1.g_2.h()),
                    Change.CHANGE_PROGRESS);
        }
    }
    
    /**
     * Sets the slots.
     */
    public void setSlots(@NonNull List<Slot> slots, boolean animate) {
        t.h_2 blocks = new t.h_2<>(7);
        
        // Populate the bins
        v1.u_2 slotStream = v1.u_2.m0(slots);
        Iterator items = new z1.a0_2<>(slotStream.b, new SlotNameMapper(blocks));
        v1.a collector = v1.g_2.e();
        Object container = ((v1.g_2.g_3) collector).a.get();
        while (items.hasNext()) {
            ((v1.g_2.g_3) collector).b.a(container, items.next());
        }
        w1.i_2 finisher = ((v1.g_2.g_3) collector).c;
        // Replacing the items through Y0 also resets visibleRange.
        Y0((List) (finisher != null ? finisher.apply(container) : container), animate);
    }
}
