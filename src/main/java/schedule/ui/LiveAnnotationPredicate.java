package schedule.ui;

import android.text.Annotation;

public final class LiveAnnotationPredicate implements w1.a0_2<Annotation> {
  public static final LiveAnnotationPredicate INSTANCE = new LiveAnnotationPredicate();
  
  @Override
  public final boolean test(Annotation item) {
    // Exact, case-sensitive match on the annotation value.
    return "live".equals(item.getValue());
  }
}
