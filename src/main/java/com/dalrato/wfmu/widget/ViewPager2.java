package com.dalrato.wfmu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import app.constants.StyleableAttrs;
import app.widget.DurationAwareScroller;

import org.threeten.bp.Duration;

import ui.WindowInsetsListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** {@link ViewPager} that can be disabled, reports gesture tracking and settled pages,
 * and can use a custom scroll duration.
 */
public final class ViewPager2 extends ViewPager {

    private static void applyTracking(ViewPager2 viewPager, boolean tracking) {
        viewPager.setTracking(tracking);
    }

    public static class PageTrackingAdapter extends ViewPager.SimpleOnPageChangeListener implements PageTrackingListener {
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        @Override public void onTrackingChanged(boolean tracking) {}
        @Override public void onScrollStateTransition(int newState, int previousState) {}
        @Override public void onPageSelected(int position) {}
        @Override public void onPageSettled(int position) {}
    }

    // 0 = idle, 1 = dragging, 2 = settling
    public int scrollState = 0;
    @Nullable
    public Scroller scroller;

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);

        DurationAwareScroller durationScroller = null;
        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableAttrs.LIST_ATTRS);

        try {
            allowMarqueeScroll = ta.getBoolean(2, true);
            respectFitsSystemWindows = ta.getBoolean(3, true);

            setEnabled(ta.getBoolean(0, true));

            // The scroller is replaced only when a duration is given. Otherwise the default one
            // stays, getScrollDuration returns null and setScrollInterpolator returns false.
            if (ta.hasValue(4)) {
                durationScroller = new DurationAwareScroller(context);
                durationScroller.durationSource = Duration.ofMillis(ta.getInt(4, 0));
            }

        } finally {
            ta.recycle();
        }

        if (durationScroller != null) {
            try {
                // On a reflection failure the default scroller stays and the scroller field stays
                // null.
                setScroller(durationScroller);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // Keep the default scroller.
            }
        }

        internalPageListener = new PageTrackingAdapter() {

            // The value passed to the previous onPageSelected call; 0 before the first one.
            public int previousState = 0;
            public boolean settlePending;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                scrolledPosition = position;
                scrolledPositionOffset = positionOffset;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                ViewPager2.this.scrollState = state;

                // A settle deferred by onPageSelected is dispatched here once the state reaches 0, using the
                // current item.
                if (settlePending && state == 0) {
                    settlePending = false;
                    dispatchSettled(ViewPager2.this.getCurrentItem());
                }

                // Tracking turns on when dragging and off when idle. States other than 0, 1 and 2
                // throw.
                switch (state) {
                    case 1: // Dragging
                        applyTracking(ViewPager2.this, true);
                        break;
                    case 2: // Settling leaves tracking unchanged
                        break;
                    case 0: // Idle
                        applyTracking(ViewPager2.this, false);
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }

            // Reports the new value together with the previous one, then settles right away if the
            // last reported state is idle, or defers until onPageScrollStateChanged sees 0. The same argument serves as
            // the settled position.
            @Override
            public void onPageSelected(int state) {
                for (PageTrackingListener l : ViewPager2.this.getPageChangeListeners()) {
                    l.onScrollStateTransition(state, previousState);
                }
                previousState = state;

                // Report the page as settled now when idle, otherwise once scrolling stops
                if (ViewPager2.this.getScrollState() == 0) {
                    dispatchSettled(state);
                } else {
                    settlePending = true;
                }
            }

            public final void dispatchSettled(int position) {
                for (PageTrackingListener l : ViewPager2.this.getPageChangeListeners()) {
                    l.onPageSettled(position);
                }
            }
        };

        // This adapter is a PageTrackingListener, so registering it through addOnPageChangeListener also adds it to
        // pageChangeListeners, where its empty overrides receive the dispatches.
        addOnPageChangeListener(internalPageListener);

        // The flag is passed by value, so later changes to respectFitsSystemWindows do not reach
        // this listener.
        setOnApplyWindowInsetsListener(new WindowInsetsListener(respectFitsSystemWindows));
    }

    public interface PageTrackingListener extends ViewPager.OnPageChangeListener {

        /** Called with {@code true} when dragging starts and {@code false} when the pager becomes idle.
         */
        void onTrackingChanged(boolean tracking);

        /**
         * Called when a page is selected.
         *
         * @param newState The newly selected page position.
         *
         * @param previousState The previously selected page position.
         */
        void onScrollStateTransition(int newState, int previousState);

        /** Called once the selected page has settled, i.e. once the pager is idle.
         *
         * @param position The selected page no.
         */
        void onPageSettled(int position);
    }

    /** Gesture tracking state. */
    public boolean tracking;

    /**
     * -1 until the first onPageScrolled callback.
     */
    public int scrolledPosition = -1;
    public float scrolledPositionOffset = 0.0F;

    public final ViewPager.OnPageChangeListener internalPageListener;

    /**
     * A scroller's interpolator is fixed at construction, so a new scroller carrying the same
     * duration replaces the old one. On a reflection failure the old scroller stays and this
     * returns false.
     */
    public boolean setScrollInterpolator(Interpolator interpolator) {
        if (!(scroller instanceof DurationAwareScroller)) {
            return false;
        }

        DurationAwareScroller prev = (DurationAwareScroller)scroller;
        Context context = getContext();
        Duration duration = prev.durationSource;

        try {
            DurationAwareScroller next = new DurationAwareScroller(context, interpolator);
            next.durationSource = duration;
            setScroller(next);
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return false;
        }
    }

    @Nullable public ArrayList<PageTrackingListener> pageChangeListeners;

    /** Passed to the window insets listener.
     */
    public boolean respectFitsSystemWindows;

    /** When {@code false}, child {@link TextView} instances with marquee ellipsizing are not treated as scrollable.
     */
    public boolean allowMarqueeScroll;

    /**
     * Writes into ViewPager's declared field "mScroller" by reflection. It throws NoSuchFieldException if
     * that field is absent. The accessible flag is restored either way, and the scroller field is
     * updated only after the write succeeds.
     */
    private void setScroller(Scroller scroller) throws IllegalAccessException, NoSuchFieldException {
        Field field = ViewPager.class.getDeclaredField("mScroller");
        boolean isAccessible = field.isAccessible();
        try {
            field.setAccessible(true);
            field.set(this, scroller);
        } finally {
            field.setAccessible(isAccessible);
        }

        this.scroller = scroller;
    }

    private void setTracking(boolean tracking) {
        // Listeners are told only about actual changes.
        if (this.tracking == tracking)
            return;

        this.tracking = tracking;

        for (PageTrackingListener l : getPageChangeListeners()) {
            l.onTrackingChanged(this.tracking);
        }
    }

    public Duration getScrollDuration() {
        return scroller instanceof DurationAwareScroller ? ((DurationAwareScroller)scroller).durationSource : null;
    }

    /** The last scroll state reported to the internal page change listener.
     */
    public int getScrollState() {
        return scrollState;
    }

    public int getScrolledPagePosition() {
        return scrolledPosition;
    }

    public float getScrolledPagePositionOffset() {
        return scrolledPositionOffset;
    }

    /**
     * Created on first use, so it is never null for callers.
     */
    private ArrayList<PageTrackingListener> getPageChangeListeners() {
        if (pageChangeListeners == null) {
            pageChangeListeners = new ArrayList<>();
        }
        return pageChangeListeners;
    }

    /**
     * Measured width minus the horizontal padding.
     */
    public int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    public boolean getRespectFitsSystemWindows() {
        return respectFitsSystemWindows;
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.addOnPageChangeListener(listener);

        if (listener instanceof PageTrackingListener) {
            getPageChangeListeners().add((PageTrackingListener)listener);
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // While disabled the pager ignores touch and key input and reports that it cannot scroll.
        return isEnabled() && super.canScrollHorizontally(direction);
    }

    /** Reports no scrollable content while disabled, or over a marquee text view unless marquee scrolling is allowed.
     */
    @Override
    public boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
        if (!isEnabled()) return false;
        if (!allowMarqueeScroll) {
            if (view instanceof TextView)
                if (((TextView)view).getEllipsize() == TextUtils.TruncateAt.MARQUEE)
                    return false;
        }
        return super.canScroll(view, checkV, dx, x, y);
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return isEnabled() && super.executeKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() && super.onTouchEvent(event);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Listeners must be added through addOnPageChangeListener so that PageTrackingListeners are recorded in the
        // tracked list.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Removes from the inherited list mOnPageChangeListeners and from the tracked list. A listener that was never
        // added is left as is.
        super.removeOnPageChangeListener(listener);

        if (listener instanceof PageTrackingListener) {
            getPageChangeListeners().remove(listener);
        }
    }
}
