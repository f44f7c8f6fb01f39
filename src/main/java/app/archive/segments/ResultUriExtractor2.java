package app.archive.segments;

import android.content.ContentProviderResult;

public final class ResultUriExtractor2 implements w1.i_2 {
   public static final ResultUriExtractor2 INSTANCE = new ResultUriExtractor2();

   @Override
   public final Object apply(Object result) {
      return ((ContentProviderResult)result).uri;
   }
}
