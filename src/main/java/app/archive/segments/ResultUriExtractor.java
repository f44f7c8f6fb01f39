package app.archive.segments;

import android.content.ContentProviderResult;

public final class ResultUriExtractor implements w1.i_2 {
   public static final ResultUriExtractor INSTANCE = new ResultUriExtractor();

   @Override
   public final Object apply(Object result) {
      return ((ContentProviderResult)result).uri;
   }
}
