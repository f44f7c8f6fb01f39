package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;

public final class InsertResultUriSelector implements w1.b_2 {
   public static final InsertResultUriSelector INSTANCE = new InsertResultUriSelector();

   @Override
   public final Object a(Object result, Object operation) {
      return ((ContentProviderResult)result).count == 1?((ContentProviderOperation)operation).getUri():null;
   }
}
