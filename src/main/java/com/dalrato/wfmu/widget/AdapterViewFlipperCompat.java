/*
 * Flips an AdapterViewAnimator's children on a timer by posting flipRunnable every flipInterval
 * milliseconds while flipping is true. updateFlipping turns the timer on only when autoStart is
 * set and an adapter is present, and setAdapter calls it after each adapter change. A manual
 * showNext or showPrevious restarts the countdown, so the next timed flip comes a full interval
 * later.
 */
package com.dalrato.wfmu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.AdapterViewAnimator;

import app.constants.StyleableAttrs;
import app.widget.AutoFlipRunnable;

public final class AdapterViewFlipperCompat extends AdapterViewAnimator {
    /** Whether the flip runnable is currently scheduled. */
    public boolean flipping = false;
    public final Runnable flipRunnable;
    public boolean autoStart = false;
    /** Delay between flips, in milliseconds. */
    public int flipInterval = 10000;

    @Override
    public CharSequence getAccessibilityClassName() {
        return AdapterViewFlipperCompat.class.getName();
    }

    public AdapterViewFlipperCompat(
            Context context,
            AttributeSet attrs) {
        super(context, attrs, 0, 0);
        // Created before the attributes are read; updateFlipping, showNext and showPrevious all
        // post and remove this same instance.
        flipRunnable = new AutoFlipRunnable(this);

        // Attribute index 0 sets flipInterval in milliseconds, falling back to 10000 (10 s) when
        // the layout leaves it out.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.ICON_ATTRS);
        try {
            // Delay between animations
            this.flipInterval = a.getInt(0, 10000);
        } finally {
            a.recycle();
        }
    }

    public final void updateFlipping() {
        // Only flip if autoStart is on and we have an adapter (UI)
        final boolean start = autoStart && getAdapter() != null;
        // Acts only when the wanted state differs from the current one, so repeated calls never
        // queue a second copy of the runnable.
        if (start != flipping) {
            if (start) {
                setDisplayedChild(getDisplayedChild());

                postDelayed(flipRunnable, flipInterval);
            } else
                removeCallbacks(flipRunnable);
        }
        flipping = start;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        updateFlipping();
    }

    @Override
    public void showNext() {
        if (flipping) {
            // Removing before posting keeps a single pending flip and pushes it a full
            // flipInterval past this manual step.
            removeCallbacks(flipRunnable);
            postDelayed(flipRunnable, flipInterval);
        }
        super.showNext();
    }

    @Override
    public void showPrevious() {
        if (flipping) {
            removeCallbacks(flipRunnable);
            postDelayed(flipRunnable, flipInterval);
        }
        super.showPrevious();
    }
}
