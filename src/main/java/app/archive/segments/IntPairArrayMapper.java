package app.archive.segments;

import app.feed2.ArchiveEpisodeLoader;

public final class IntPairArrayMapper implements w1.i_2 {
   public static final IntPairArrayMapper INSTANCE = new IntPairArrayMapper();

   @Override
   public final Object apply(Object value) {
      ArchiveEpisodeLoader.ArchiveShowKey key = (ArchiveEpisodeLoader.ArchiveShowKey)value;
      return v1.u_2.l0(new Integer[]{key.archiveId, key.showId});
   }
}
