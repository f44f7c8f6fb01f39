/*
 * Toolbar that tints its navigation icon and its menus with a color state list read from a styled
 * attribute at construction. The tint is applied again whenever a navigation icon is set or a menu
 * is inflated. getMenuInflater hands the same tint to a TintedMenuInflater for callers that
 * inflate menus elsewhere.
 */
package com.dalrato.wfmu.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.constants.StyleableAttrs;
import app.util.AppHelpers;

import ui.TintedMenuInflater;

/** Applies an icon tint to:
 *
 * <ul>
 *     <li>Inflated menus.</li>
 *     <li>Navigation icon.</li>
 * </ul>
 *
 */
public final class Toolbar2 extends Toolbar {

    public Toolbar2(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableAttrs.FRAME_ATTRS, 0, 0);

        try {
            iconTint = ta.getColorStateList(0);
        } finally {
            ta.recycle();
        }

        // Any navigation icon present after the superclass constructor is tinted here, because
        // iconTint is only assigned above and was null before.
        if (iconTint != null) {
            Drawable navigationIcon = getNavigationIcon();
            if (navigationIcon != null) {
                navigationIcon.mutate().setTintList(iconTint);
            }
        }
    }

    @Nullable
    public ColorStateList iconTint;

    @Nullable
    public ColorStateList getIconTint() {
        return iconTint;
    }

    /** Returns a menu inflater that applies the icon tint.
     */
    public TintedMenuInflater getMenuInflater() {
        return new TintedMenuInflater(getContext(), iconTint);
    }

    @Override
    public void inflateMenu(int menuId) {
        super.inflateMenu(menuId);
        ColorStateList tint = iconTint;
        if (tint != null) {
            // Tint the items of the inflated menu.
            AppHelpers.tintPopupMenu(tint, getContext(), getMenu(), menuId);
        }
    }

    /** Keeps the navigation icon tinted with the icon tint.
     */
    @Override
    public void setNavigationIcon(@Nullable Drawable icon) {
        super.setNavigationIcon(icon);

        Drawable navigationIcon = getNavigationIcon();
        if (navigationIcon != null) {
            // A null iconTint passes null, which clears any tint; mutate keeps the tint off other
            // users of the same drawable.
            navigationIcon.mutate().setTintList(iconTint);
        }
    }
}
