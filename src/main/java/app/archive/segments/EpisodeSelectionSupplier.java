package app.archive.segments;

import data.provider.EpisodeBookmarkColumns;

public final class EpisodeSelectionSupplier implements w1.b0_2 {
   public static final EpisodeSelectionSupplier INSTANCE = new EpisodeSelectionSupplier();

   @Override
   public final Object get() {
      return String.format("%s = ? AND %s = ?", EpisodeBookmarkColumns.ARCHIVE_ID.qualifiedName(), EpisodeBookmarkColumns.EPISODE_ID.qualifiedName());
   }
}
