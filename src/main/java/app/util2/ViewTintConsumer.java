/*
 * Applies the stored tint to each View it receives through ViewUtils.setBackgroundTintAnimated;
 * input that is not a View throws ClassCastException.
 */
package app.util2;

import android.content.res.ColorStateList;
import android.view.View;

import com.annimon.stream.function.Consumer;

public final class ViewTintConsumer implements Consumer {
    public final ColorStateList tint;

    @Override
    public final void accept(Object o) {
        ViewUtils.setBackgroundTintAnimated((View) o, tint);
    }

    public ViewTintConsumer(ColorStateList tint) {
        this.tint = tint;
    }
}
