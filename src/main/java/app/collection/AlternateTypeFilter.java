package app.collection;

import android.text.Annotation;
import com.annimon.stream.function.Predicate;

/**
 * Determines whether the provided annotation specifies an "alternate type"
 * formatting.
 */
public final class AlternateTypeFilter implements Predicate {
    public static final AlternateTypeFilter INSTANCE = new AlternateTypeFilter();

    @Override
    public final boolean test(Object value) {
        Annotation annotation = (Annotation) value;
        return "alternate_type".equals(annotation.getValue());
    }
}
