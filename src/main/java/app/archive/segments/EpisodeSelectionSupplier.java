/*
 * Supplies a selection that matches one episode bookmark row by archive id and episode id. Its two
 * placeholders are bound in that order.
 */
package app.archive.segments;

import data.provider.EpisodeBookmarkColumns;
import com.annimon.stream.function.Supplier;

public final class EpisodeSelectionSupplier implements Supplier {
   public static final EpisodeSelectionSupplier INSTANCE = new EpisodeSelectionSupplier();

   @Override
   public final Object get() {
      return String.format("%s = ? AND %s = ?", EpisodeBookmarkColumns.ARCHIVE_ID.qualifiedName(), EpisodeBookmarkColumns.EPISODE_ID.qualifiedName());
   }
}
