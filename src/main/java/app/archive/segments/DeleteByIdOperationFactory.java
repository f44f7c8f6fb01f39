/*
 * Turns a row id into a single-row delete on the show bookmarks table by appending it to that
 * table's content URI. For example, id 12 deletes CONTENT_URI/12.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentUris;

import data.provider.ProviderContract;
import com.annimon.stream.function.LongFunction;

public final class DeleteByIdOperationFactory implements LongFunction {
   public static final DeleteByIdOperationFactory INSTANCE = new DeleteByIdOperationFactory();

   @Override
   public final Object apply(long id) {
      return ContentProviderOperation.newDelete(ContentUris.withAppendedId(ProviderContract.ShowBookmarks.CONTENT_URI, id)).build();
   }
}
