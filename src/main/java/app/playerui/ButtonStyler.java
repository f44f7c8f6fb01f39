/*
 * Styles the button of one player page type in a view: it finds the button by the page type's id,
 * sets a sized icon above its text, tints that icon, and sets text and content description from
 * the page type's resources. It is used as a stream consumer over page types, with the view,
 * context, icon size and tint attributes given once at construction.
 */
package app.playerui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import com.google.android.material.button.MaterialButton;

import app.player.expanded.PlayerPagerAdapter;
import app.util2.ViewUtils2;
import com.annimon.stream.function.Consumer;

public final class ButtonStyler implements Consumer {

    public final TransportFragment fragment;
    public final View view;
    public final Context context;
    public final int iconSize;
    /**
     * Typed array whose first entry supplies the tint colour list for every button styled.
     */
    public final TypedArray attributes;

    public ButtonStyler(TransportFragment fragment, View view, Context context, int iconSize, TypedArray attributes) {
        this.fragment = fragment;
        this.view = view;
        this.context = context;
        this.iconSize = iconSize;
        this.attributes = attributes;
    }

    @Override
    public void accept(Object object) {
        TransportFragment fragment = this.fragment;
        final View view = this.view;
        final Context context = this.context;
        final int iconSize = this.iconSize;
        final TypedArray attributes = this.attributes;
        final PlayerPagerAdapter.PageType pageType = (PlayerPagerAdapter.PageType) object;

        final MaterialButton button = view.findViewById(pageType.idRes);
        // Page types whose button is not in this view, or whose icon cannot be loaded, are left
        // without styling.
        if (button != null) {
            final Drawable icon = AppCompatResources.getDrawable(context, pageType.iconRes);
            if (icon != null) {
                // setCompoundDrawablesRelative draws the drawable at its current bounds, so the
                // bounds are set first to a square of iconSize pixels.
                icon.setBounds(0, 0, iconSize, iconSize);
                // The icon goes in the top slot, above the button text.
                button.setCompoundDrawablesRelative(null, icon, null, null);

                final TypedArray themedAttributes = button.getContext()
                        .obtainStyledAttributes(new int [] { android.R.attr.colorControlNormal });
                // The finally block recycles themedAttributes even when tinting throws.
                try { ViewUtils2.tintCompoundDrawables(button,
                        attributes.getColorStateList(0)); }
                finally { themedAttributes.recycle(); }
                // A resource id of 0 means the page type has no description, so the text is
                // cleared.
                if (pageType.descriptionRes == 0) {
                    button.setText(null);
                } else {
                    button.setText(pageType.descriptionRes);
                }
                // Content description comes from the title resource; 0 clears it.
                button.setContentDescription(pageType.titleRes == 0
                        ? null
                        : fragment.getText(pageType.titleRes));
            }
        }
    }
}
