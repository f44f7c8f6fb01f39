package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentUris;

import data.provider.ProviderContract;

public final class DeleteByIdOperationFactory implements w1.u_2 {
   public static final DeleteByIdOperationFactory INSTANCE = new DeleteByIdOperationFactory();

   @Override
   public final Object a(long id) {
      return ContentProviderOperation.newDelete(ContentUris.withAppendedId(ProviderContract.ShowBookmarks.CONTENT_URI, id)).build();
   }
}
