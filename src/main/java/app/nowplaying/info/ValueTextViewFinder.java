package app.nowplaying.info;

import android.view.ViewGroup;

import com.einzelcode.woofmoo.R;

import m0.n_2;
import util.function.i_2;

public final class ValueTextViewFinder implements i_2 {

    public static final ValueTextViewFinder INSTANCE = new ValueTextViewFinder();

    @Override
    public final Object apply(Object t) {
        // Passes the group and R.id.value to n_2.o and returns its result unchanged.
        return n_2.o((ViewGroup) t, R.id.value);
    }
}
