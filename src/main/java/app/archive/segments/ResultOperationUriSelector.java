package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;

public final class ResultOperationUriSelector implements w1.b_2 {
   public static final ResultOperationUriSelector INSTANCE = new ResultOperationUriSelector();

   @Override
   public final Object a(Object result, Object operation) {
      return ((ContentProviderResult)result).count == 1?((ContentProviderOperation)operation).getUri():null;
   }
}
