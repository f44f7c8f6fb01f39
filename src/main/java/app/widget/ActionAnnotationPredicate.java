package app.widget;

import android.text.Annotation;

import util.function.a0_2;

public final class ActionAnnotationPredicate implements a0_2<Annotation> {
    public static final a0_2<Annotation> instance = new ActionAnnotationPredicate();

    @Override
    public boolean test(Annotation a) {
        // Literal first, so an annotation with a null key gives false rather than throwing.
        return "action".equals(a.getKey());
    }
}
