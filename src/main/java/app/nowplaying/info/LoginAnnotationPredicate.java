/*
 * Stateless predicate that accepts an Annotation whose value, not its key, equals "login". A null
 * value fails the test.
 */
package app.nowplaying.info;

import android.text.Annotation;

import com.annimon.stream.function.Predicate;

public final class LoginAnnotationPredicate implements Predicate {

    public static final LoginAnnotationPredicate INSTANCE = new LoginAnnotationPredicate();

    @Override
    public final boolean test(Object t) {
        return "login".equals(((Annotation) t).getValue());
    }
}
