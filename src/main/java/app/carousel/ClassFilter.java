package app.carousel;

import util.function.l_2;

/**
 * Passes when param's runtime class is type or a subclass or implementation of it. A null param
 * throws NullPointerException.
 */
public final class ClassFilter implements l_2 {
    public final Class type;

    public ClassFilter(final Class type) {this.type = type;}

    @Override
    public final boolean a(final int position, final Object param) {
        return type.isAssignableFrom(param.getClass());
    }
}
