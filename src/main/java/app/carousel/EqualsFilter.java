package app.carousel;

import android.os.Parcelable;

import java.util.Objects;

import util.function.l_2;

public final class EqualsFilter implements l_2 {
    public final Parcelable value;

    public EqualsFilter(final Parcelable value) {this.value = value;}

    @Override
    public final boolean a(final int position, final Object param) {
        return Objects.equals(value, param);
    }
}
