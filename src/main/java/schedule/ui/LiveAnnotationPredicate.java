/*
 * Accepts a text annotation only when its value equals "live" exactly; a null value is rejected
 * rather than throwing.
 */
package schedule.ui;

import android.text.Annotation;
import com.annimon.stream.function.Predicate;

public final class LiveAnnotationPredicate implements Predicate<Annotation> {
  public static final LiveAnnotationPredicate INSTANCE = new LiveAnnotationPredicate();
  
  @Override
  public final boolean test(Annotation item) {
    return "live".equals(item.getValue());
  }
}
