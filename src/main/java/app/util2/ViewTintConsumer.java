package app.util2;

import android.content.res.ColorStateList;
import android.view.View;

import util.function.f_2;

public final class ViewTintConsumer implements f_2 {
    public final ColorStateList tint;

    @Override
    public final void a(Object o) {
        ViewUtils.setBackgroundTintAnimated((View) o, tint);
    }

    public ViewTintConsumer(ColorStateList tint) {
        this.tint = tint;
    }
}
