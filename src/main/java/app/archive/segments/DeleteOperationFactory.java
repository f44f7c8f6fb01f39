/*
 * Stateless, so the single INSTANCE serves every stream: each ContentValues becomes its own insert
 * operation on the playlists URI, carrying the values as given.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import data.provider.ProviderContract;
import com.annimon.stream.function.Function;

/**
 * Builds the insert of one playlist row from its values.
 */
public final class DeleteOperationFactory implements Function {
   public static final DeleteOperationFactory INSTANCE = new DeleteOperationFactory();

   @Override
   public final Object apply(Object values) {
      return ContentProviderOperation.newInsert(ProviderContract.Playlists.CONTENT_URI).withValues((ContentValues)values).build();
   }
}
