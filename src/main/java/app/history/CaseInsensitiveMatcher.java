/*
 * Predicate that accepts a string equal to the stored text when letter case is ignored; a
 * non-string argument fails the cast.
 */
package app.history;

import com.annimon.stream.function.Predicate;

public final class CaseInsensitiveMatcher implements Predicate
{
    public final String text;

    public CaseInsensitiveMatcher(String text) { this.text = text; }
    @Override public boolean test(Object obj) { return ((String) obj).equalsIgnoreCase(text); }
}
