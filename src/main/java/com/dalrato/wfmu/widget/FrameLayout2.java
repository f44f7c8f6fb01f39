/*
 * Frame layout that can stop its children's inset handling from changing the insets it reports to
 * its parent. A boolean read at construction (attribute index 0, default true) decides whether
 * dispatch returns the children's result or the insets it was given. Children receive the insets
 * either way.
 */
package com.dalrato.wfmu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import app.constants.StyleableAttrs;

/** When insets are disabled, hands the original window insets back instead of those left by the children.
 */
public final class FrameLayout2 extends FrameLayout {

    public boolean insetsEnabled;


    public FrameLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableAttrs.SPINNER_ATTRS);

        try {
            insetsEnabled = ta.getBoolean(0, true);
        } finally {
            ta.recycle();
        }
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        WindowInsets result = super.dispatchApplyWindowInsets(insets);
        return insetsEnabled ? result : insets;
    }
}
