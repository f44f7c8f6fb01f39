package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentUris;

import data.provider.ProviderContract;

public final class DeleteArchiveOperationFactory implements w1.u_2 {
   public static final DeleteArchiveOperationFactory INSTANCE = new DeleteArchiveOperationFactory();

   @Override
   public final Object a(long id) {
      return ContentProviderOperation.newDelete(ContentUris.withAppendedId(ProviderContract.SegmentBookmarks.CONTENT_URI, id)).build();
   }
}
