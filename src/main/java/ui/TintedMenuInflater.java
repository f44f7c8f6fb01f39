/*
 * Inflates a menu resource through the support inflater, then, only when a tint was given, passes
 * the tint, the context, the menu and the resource id to AppHelpers.tintPopupMenu so that the new
 * items' icons take the tint.
 */
package ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Menu;

import androidx.annotation.Nullable;
import androidx.appcompat.view.SupportMenuInflater;

import app.util.AppHelpers;

/**
 * Inflates menus like the toolbar's own inflater and tints the icons of the inflated items.
 */
public final class TintedMenuInflater extends SupportMenuInflater {

    public final Context context;

    @Nullable
    public final ColorStateList iconTint;

    public TintedMenuInflater(Context context, @Nullable ColorStateList iconTint) {
        super(context);
        this.context = context;
        this.iconTint = iconTint;
    }

    @Override
    public void inflate(int menuRes, Menu menu) {
        super.inflate(menuRes, menu);
        // A null tint leaves the icons exactly as the resource inflated them.
        if (iconTint != null) {
            AppHelpers.tintPopupMenu(iconTint, context, menu, menuRes);
        }
    }
}
