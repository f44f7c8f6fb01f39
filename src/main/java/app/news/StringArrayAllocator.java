/*
 * Array generator for stream toArray calls; it returns a String array of the requested length.
 */
package app.news;

import com.annimon.stream.function.IntFunction;

public final class StringArrayAllocator
        implements IntFunction {
    public static final app.news.StringArrayAllocator INSTANCE = new app.news.StringArrayAllocator();

    @Override
    public Object apply(int length) {
        return new String[length];
    }
}
