/*
 * Maps each ContentValues item in a stream to an insert on the episode bookmarks table that
 * carries exactly those values. applyBatchAndNotify shares this single instance to build its whole
 * batch, one insert per values object, in the order they arrive.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import data.provider.ProviderContract;
import com.annimon.stream.function.Function;

public final class EpisodeBookmarkInsertOperationFactory implements Function {
   public static final EpisodeBookmarkInsertOperationFactory INSTANCE = new EpisodeBookmarkInsertOperationFactory();

   @Override
   public final Object apply(Object values) {
      return ContentProviderOperation.newInsert(ProviderContract.EpisodeBookmarks.CONTENT_URI).withValues((ContentValues)values).build();
   }
}
