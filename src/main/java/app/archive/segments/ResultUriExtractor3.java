package app.archive.segments;

import android.content.ContentProviderResult;

public final class ResultUriExtractor3 implements w1.i_2 {
   public static final ResultUriExtractor3 INSTANCE = new ResultUriExtractor3();

   @Override
   public final Object apply(Object result) {
      return ((ContentProviderResult)result).uri;
   }
}
