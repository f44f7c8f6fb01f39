/*
 * Makes a CoordinatorLayout child behave as a floating panel whose scrim opacity equals
 * overlapRatio. While overlapRatio is above 0, touches on the child that land outside all of its
 * direct children are intercepted. A down event then reaches the fragment held by the listener.
 * The child is laid out by the parent's default rules and dodges bottom inset edges unless its
 * params name others.
 */
package com.dalrato.wfmu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.player2.FloatingBehaviorListener;
import app.player2.ShowDialogFragment;

public final class FloatingBehavior extends CoordinatorLayout.Behavior<View> {
    public float overlapRatio = 0f;
    public interface FloatingListener {
    }

    public FloatingListener listener;

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
        FloatingListener listener = this.listener;
        if (listener != null) {
            // listener must be a FloatingBehaviorListener; any other implementation fails this
            // cast.
            ShowDialogFragment fragment = ((FloatingBehaviorListener) listener).fragment;
            if (ev.getAction() == MotionEvent.ACTION_DOWN)
                fragment.onFloatingTouchDown();
        }
        // Always returns false, so the behavior never claims the touch sequence here, even after a
        // down event is forwarded.
        return false;
    }

    @Override
    public float getScrimOpacity(CoordinatorLayout parent, View child) {
        return overlapRatio;
    }

    @Override
    public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams lp) {
        // Default gravity
        if (lp.dodgeInsetEdges == Gravity.NO_GRAVITY)
            lp.dodgeInsetEdges = Gravity.BOTTOM;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
        // With no overlap, or with a child that has no children to test against, every touch
        // passes through.
        if (overlapRatio <= 0 || !(child instanceof ViewGroup))
            return false;
        ViewGroup childViews = (ViewGroup) child;
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        for (int i = 0, c = childViews.getChildCount(); i < c; i++) {
            View view = childViews.getChildAt(i);
            // isPointInChildBounds measures the grandchild's rect in the parent's coordinates, the
            // same coordinates the event arrives in.
            if (parent.isPointInChildBounds(view, x, y)) {
                // The touch targets a child: don't intercept
                return false;
            }
        }
        // Consume the event, since it isn't targeting a child
        return true;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // Kick off default behavior
        parent.onLayoutChild(child, layoutDirection);
        // Returning true tells CoordinatorLayout the child is already laid out, so it skips its
        // own layout pass for it.
        return true;
    }

    public FloatingBehavior() {

    }

    public FloatingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
