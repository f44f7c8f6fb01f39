package app.archive.segments;

import android.content.ContentProviderResult;

public final class ResultArrayFactory implements w1.o_2 {
   public static final ResultArrayFactory INSTANCE = new ResultArrayFactory();

   @Override
   public final Object a(int flags) {
      return new ContentProviderResult[flags];
   }
}
