package app.archive.segments;

import app.feed2.ArchiveEpisodeLoader;

public final class PairArrayFactory implements w1.o_2 {
   public static final PairArrayFactory INSTANCE = new PairArrayFactory();

   @Override
   public final Object a(int flags) {
      return new ArchiveEpisodeLoader.ArchiveShowKey[flags];
   }
}
