/*
 * Accepts an entity only when its type is exactly "textarea"; with the literal first, a null type
 * gives false rather than throwing.
 */
package app.collection;

import discogs.DiscogsRequests;
import com.annimon.stream.function.Predicate;

public final class TextAreaFilter implements Predicate {
    public static final TextAreaFilter INSTANCE = new TextAreaFilter();

    @Override
    public final boolean test(Object value) {
        DiscogsRequests.ModelParsers.Entity entity = (DiscogsRequests.ModelParsers.Entity) value;
        return "textarea".equals(entity.type);
    }
}
