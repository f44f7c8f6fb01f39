package app.collection;

import app.json.DiscogsRequests;

public final class TextAreaFilter implements w1.a0_2 {
    public static final TextAreaFilter INSTANCE = new TextAreaFilter();

    @Override
    public final boolean test(Object value) {
        DiscogsRequests.Models.Entity entity = (DiscogsRequests.Models.Entity) value;
        // Comparing from the constant side gives false for a null type instead of throwing.
        return "textarea".equals(entity.type);
    }
}
