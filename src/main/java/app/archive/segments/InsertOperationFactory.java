package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import data.provider.ProviderContract;

public final class InsertOperationFactory implements w1.i_2 {
   public static final InsertOperationFactory INSTANCE = new InsertOperationFactory();

   @Override
   public final Object apply(Object values) {
      return ContentProviderOperation.newInsert(ProviderContract.Segments.CONTENT_URI).withValues((ContentValues)values).build();
   }
}
