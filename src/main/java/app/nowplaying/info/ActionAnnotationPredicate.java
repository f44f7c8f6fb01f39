package app.nowplaying.info;

import android.text.Annotation;

import util.function.a0_2;

public final class ActionAnnotationPredicate implements a0_2 {

    public static final ActionAnnotationPredicate INSTANCE = new ActionAnnotationPredicate();

    @Override
    public final boolean test(Object t) {
        // Matches on the key, while LoginAnnotationPredicate checks the value.
        return "action".equals(((Annotation) t).getKey());
    }
}
