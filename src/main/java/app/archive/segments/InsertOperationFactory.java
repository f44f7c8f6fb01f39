/*
 * Wraps each ContentValues in an insert operation on the segments table. This produces one
 * ContentProviderOperation per row, so the operations can be applied together as a batch.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import data.provider.ProviderContract;
import com.annimon.stream.function.Function;

public final class InsertOperationFactory implements Function {
   public static final InsertOperationFactory INSTANCE = new InsertOperationFactory();

   @Override
   public final Object apply(Object values) {
      return ContentProviderOperation.newInsert(ProviderContract.Segments.CONTENT_URI).withValues((ContentValues)values).build();
   }
}
