/*
 * Turns each mapped CharSequence into a new Material Chip built with the stored Context. The chip
 * shows that text as a static label.
 */
package app.nowplaying.info;

import android.content.Context;

import com.google.android.material.chip.Chip;

import com.annimon.stream.function.Function;

public final class ChipFactory implements Function {

    public final Context context;

    public ChipFactory(Context context) {
        this.context = context;
    }

    @Override
    public final Object apply(Object t) {

        final Context context = this.context;

        final Chip chip = new Chip(context, null);
        chip.setText((CharSequence) t);
        // Turning off clicks and using a transparent ripple leaves the chip with no touch
        // feedback.
        chip.setClickable(false);
        chip.setRippleColorResource(android.R.color.transparent);

        return chip;
    }
}
