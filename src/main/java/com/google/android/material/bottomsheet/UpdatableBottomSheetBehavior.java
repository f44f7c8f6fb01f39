package com.google.android.material.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

/**
 * Extension of {@link BottomSheetBehavior} whose peek height can follow the parent's
 * height and whose scrolling child can be looked up again on demand.
 */
public class UpdatableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    // Space kept above the collapsed sheet; the peek height takes the rest of the parent. -1 when unset.
    public int K = -1;

    public UpdatableBottomSheetBehavior() {
        super();
    }

    public UpdatableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When {@link #K} is set, the peek height becomes the parent's height minus {@link #K},
     * but never less than the base class minimum.
     */
    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V v, int layoutDirection) {
        // With -1 the peek height is left to the base class.
        if (K != -1) {
            if (!isFitToContents()) {
                // Example: a 1920 px parent with K of 400 gives 1520, unless f is larger.
                final int peekHeight = Math.max(parent.getResources().getDimensionPixelSize(com.google.android.material.R.dimen.design_bottom_sheet_peek_height_min), parent.getHeight() - K);
                setPeekHeight(peekHeight, false);
            }
        }
        super.onLayoutChild(parent, v, layoutDirection);
        // Always reports the child as laid out, whatever the base class returns.
        return true;
    }

    @Override
    public View findScrollingChild(View view) {
        // Invisible or gone views, with everything under them, are never returned.
        if (view.getVisibility() == View.VISIBLE) {
            // nested scroll first
            if (view.isNestedScrollingEnabled()) {
                // Depth-first, the first view with nested scrolling enabled wins, so an enabled
                // parent hides its children.
                return view;
            }
            else if (view instanceof ViewPager && view.isEnabled()) {
                // A disabled ViewPager falls through to the ViewGroup branch and has all its pages
                // searched.
                final ViewPager vp = (ViewPager) view;
                // only search the non-decor child showing the current page
                View child = null;
                final int vpp = vp.getCurrentItem();
                final int childCount = vp.getChildCount();
                for (int i = 0; i < childCount; ++i) {
                    final View c = vp.getChildAt(i);
                    final ViewPager.LayoutParams lp = (ViewPager.LayoutParams) c.getLayoutParams();
                    if (lp != null && !lp.isDecor && vpp == pagePosition(lp)) {
                        child = c;
                        break;
                    }
                }
                // When the current page has no scrolling child, the result is null and other pages
                // are not searched.
                if (child != null) {
                    final View scrollable = findScrollingChild(child);
                    if (scrollable != null) {
                        return scrollable;
                    }
                }
            } else if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) view;
                final int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    final View scrollingChild = findScrollingChild(group.getChildAt(i));
                    if (scrollingChild != null) {
                        return scrollingChild;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The page a child of a ViewPager shows; its field is package-private, so it is read
     * reflectively. -1 when that fails.
     */
    public static int pagePosition(ViewPager.LayoutParams lp) {
        try {
            final java.lang.reflect.Field field = ViewPager.LayoutParams.class.getDeclaredField("position");
            field.setAccessible(true);
            return field.getInt(lp);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return -1;
        }
    }

    /**
     * Looks up the scrolling child of the sheet again and stores it as the nested scrolling child.
     */
    public View T() {
        if (viewRef == null) {
            return null;
        }
        final View scrollingChild = findScrollingChild(viewRef.get());
        // Replaced even when the lookup finds nothing, which drops the previous child.
        nestedScrollingChildRef = new WeakReference<>(scrollingChild);
        return scrollingChild;
    }
}
