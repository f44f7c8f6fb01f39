/*
 * Allocates a Uri array of the requested length, so a stream of URIs collects as Uri[].
 */
package app.archive.segments;

import android.net.Uri;
import com.annimon.stream.function.IntFunction;

public final class UriArrayFactory implements IntFunction {
   public static final UriArrayFactory INSTANCE = new UriArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new Uri[flags];
   }
}
