/*
 * Turns a row id into a delete operation for just that row of the segment bookmarks table. It does
 * this by appending the id to the table's content URI, so id 7 targets CONTENT_URI/7.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentUris;

import data.provider.ProviderContract;
import com.annimon.stream.function.LongFunction;

public final class DeleteArchiveOperationFactory implements LongFunction {
   public static final DeleteArchiveOperationFactory INSTANCE = new DeleteArchiveOperationFactory();

   @Override
   public final Object apply(long id) {
      return ContentProviderOperation.newDelete(ContentUris.withAppendedId(ProviderContract.SegmentBookmarks.CONTENT_URI, id)).build();
   }
}
