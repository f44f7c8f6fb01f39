/*
 * Accepts strings that contain the stored needle as a case-sensitive substring; a null needle or
 * tested string throws NullPointerException.
 */
package app.archive;

import com.annimon.stream.function.Predicate;

public final class ContainsFilter implements Predicate<String> {
    public final String needle;

    public ContainsFilter(String needle) {
        this.needle = needle;
    }

    @Override
    public boolean test(String string) {
        return string.contains(needle);
    }
}
