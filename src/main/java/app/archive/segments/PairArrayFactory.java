/*
 * Creates an array of ArchiveShowKey of the requested length, so a stream of keys collects with
 * that element type.
 */
package app.archive.segments;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.IntFunction;

public final class PairArrayFactory implements IntFunction {
   public static final PairArrayFactory INSTANCE = new PairArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new ArchiveEpisodeLoader.ArchiveShowKey[flags];
   }
}
