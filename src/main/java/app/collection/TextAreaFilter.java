package app.collection;

import app.json.DiscogsRequests;
import com.annimon.stream.function.Predicate;

public final class TextAreaFilter implements Predicate {
    public static final TextAreaFilter INSTANCE = new TextAreaFilter();

    @Override
    public final boolean test(Object value) {
        DiscogsRequests.Models.Entity entity = (DiscogsRequests.Models.Entity) value;
        // Comparing from the constant side gives false for a null type instead of throwing.
        return "textarea".equals(entity.type);
    }
}
