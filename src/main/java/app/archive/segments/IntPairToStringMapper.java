/*
 * Turns a key into a lazily mapped stream of two strings, archiveId then showId. For example,
 * archive 4 and show 11 give "4" and "11", in the order the two placeholders expect.
 */
package app.archive.segments;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;

public final class IntPairToStringMapper implements Function {
   public static final IntPairToStringMapper INSTANCE = new IntPairToStringMapper();

   @Override
   public final Object apply(Object value) {
      ArchiveEpisodeLoader.ArchiveShowKey key = (ArchiveEpisodeLoader.ArchiveShowKey)value;
      Stream ids = Stream.of(new Integer[]{key.archiveId, key.showId});
      Function toText = (Function<Integer, String>) String::valueOf;
      return ids.map(toText);
   }
}
