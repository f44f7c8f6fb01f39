package app.archive.segments;

import app.feed2.ArchiveEpisodeLoader;

public final class IntPairToStringMapper implements w1.i_2 {
   public static final IntPairToStringMapper INSTANCE = new IntPairToStringMapper();

   @Override
   public final Object apply(Object value) {
      ArchiveEpisodeLoader.ArchiveShowKey key = (ArchiveEpisodeLoader.ArchiveShowKey)value;
      v1.u_2 ids = v1.u_2.l0(new Integer[]{key.archiveId, key.showId});
      w1.i_2 toText = (w1.i_2<Integer, String>) String::valueOf;
      return new v1.u_2<>(ids.c, new z1.a0_2<>(ids.b, toText));
   }
}
