package app.archive.segments;

import android.net.Uri;

public final class UriArrayFactory implements w1.o_2 {
   public static final UriArrayFactory INSTANCE = new UriArrayFactory();

   @Override
   public final Object a(int flags) {
      return new Uri[flags];
   }
}
