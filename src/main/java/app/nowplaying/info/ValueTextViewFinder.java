package app.nowplaying.info;

import android.view.ViewGroup;

import com.einzelcode.woofmoo.R;

import androidx.core.view.ViewCompat;
import com.annimon.stream.function.Function;

public final class ValueTextViewFinder implements Function {

    public static final ValueTextViewFinder INSTANCE = new ValueTextViewFinder();

    @Override
    public final Object apply(Object t) {
        // Passes the group and R.id.value to ViewCompat.requireViewById and returns its result unchanged.
        return ViewCompat.requireViewById((ViewGroup) t, R.id.value);
    }
}
