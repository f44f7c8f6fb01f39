/*
 * Accepts a text Annotation span only when its value equals "type". The key is not checked, and
 * the shared instance holds no state.
 */
package app.collection;

import android.text.Annotation;

import androidx.annotation.NonNull;

import com.annimon.stream.function.Predicate;

public final class TypeAnnotationPredicate implements Predicate<Annotation> {
  public static final TypeAnnotationPredicate instance = new TypeAnnotationPredicate();

  @Override
  public boolean test(@NonNull Annotation span) {
    return "type".equals(span.getValue());
  }
}
