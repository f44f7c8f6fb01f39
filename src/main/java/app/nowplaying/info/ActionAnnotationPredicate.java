/*
 * Stateless predicate that accepts an Annotation whose key equals "action". It casts without
 * checking, so any other argument type throws ClassCastException.
 */
package app.nowplaying.info;

import android.text.Annotation;

import com.annimon.stream.function.Predicate;

public final class ActionAnnotationPredicate implements Predicate {

    public static final ActionAnnotationPredicate INSTANCE = new ActionAnnotationPredicate();

    @Override
    public final boolean test(Object t) {
        return "action".equals(((Annotation) t).getKey());
    }
}
