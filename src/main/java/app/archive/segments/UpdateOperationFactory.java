/*
 * Maps each ContentValues in a stream to a ContentProviderOperation that inserts it into the
 * segment bookmarks table, ready for a batch apply; INSTANCE is shared because the mapper keeps no
 * state.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import data.provider.ProviderContract;
import com.annimon.stream.function.Function;

/**
 * Builds the insert of one segment bookmark row from its values.
 */
public final class UpdateOperationFactory implements Function {
   public static final UpdateOperationFactory INSTANCE = new UpdateOperationFactory();

   @Override
   public final Object apply(Object values) {
      return ContentProviderOperation.newInsert(ProviderContract.SegmentBookmarks.CONTENT_URI).withValues((ContentValues)values).build();
   }
}
