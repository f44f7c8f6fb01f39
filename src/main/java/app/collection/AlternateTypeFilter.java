package app.collection;

import android.text.Annotation;

/**
 * Determines whether the provided annotation specifies an "alternate type"
 * formatting.
 */
public final class AlternateTypeFilter implements w1.a0_2 {
    public static final AlternateTypeFilter INSTANCE = new AlternateTypeFilter();

    @Override
    public final boolean test(Object value) {
        Annotation annotation = (Annotation) value;
        return "alternate_type".equals(annotation.getValue());
    }
}
