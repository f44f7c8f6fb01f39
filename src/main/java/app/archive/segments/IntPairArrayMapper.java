/*
 * Expands a key into a stream of its two ids as Integers, archiveId first and then showId.
 * EpisodeDeleteOperationFactory flat-maps keys through this mapper to build its selection
 * arguments.
 */
package app.archive.segments;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Function;
import com.annimon.stream.Stream;

public final class IntPairArrayMapper implements Function {
   public static final IntPairArrayMapper INSTANCE = new IntPairArrayMapper();

   @Override
   public final Object apply(Object value) {
      ArchiveEpisodeLoader.ArchiveShowKey key = (ArchiveEpisodeLoader.ArchiveShowKey)value;
      return Stream.of(new Integer[]{key.archiveId, key.showId});
   }
}
