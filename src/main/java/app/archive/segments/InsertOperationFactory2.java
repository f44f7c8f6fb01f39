/*
 * Wraps each ContentValues in an insert operation on the show bookmarks table, one operation per
 * row, so that a batch can apply them in order.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import data.provider.ProviderContract;
import com.annimon.stream.function.Function;

public final class InsertOperationFactory2 implements Function {
   public static final InsertOperationFactory2 INSTANCE = new InsertOperationFactory2();

   @Override
   public final Object apply(Object values) {
      return ContentProviderOperation.newInsert(ProviderContract.ShowBookmarks.CONTENT_URI).withValues((ContentValues)values).build();
   }
}
