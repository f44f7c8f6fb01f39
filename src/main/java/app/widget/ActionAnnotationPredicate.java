/*
 * Selects text annotations whose key is exactly "action"; because equals is called on the literal,
 * a null key simply fails.
 */
package app.widget;

import android.text.Annotation;

import com.annimon.stream.function.Predicate;

public final class ActionAnnotationPredicate implements Predicate<Annotation> {
    public static final Predicate<Annotation> instance = new ActionAnnotationPredicate();

    @Override
    public boolean test(Annotation a) {
        return "action".equals(a.getKey());
    }
}
