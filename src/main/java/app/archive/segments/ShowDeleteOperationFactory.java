package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.text.TextUtils;

import data.provider.HistoryEpisodeColumns;
import data.provider.ProviderContract;

public final class ShowDeleteOperationFactory implements w1.i_2 {
   public static final ShowDeleteOperationFactory INSTANCE = new ShowDeleteOperationFactory();

   @Override
   public final Object apply(Object value) {
      ContentProviderOperation operation;
      if(value instanceof Long) {
         long id = (Long)value;
         operation = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ProviderContract.HistoryEpisodes.CONTENT_URI, id)).build();
      } else if(value instanceof String) {
         String[] selectionArgs = new String[]{(String)value};
         ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ProviderContract.HistoryEpisodes.CONTENT_URI);
         Object[] formatArgs = new Object[2];
         formatArgs[0] = HistoryEpisodeColumns.SHOW_ID.qualifiedName();
         z1.x_2 placeholders = new z1.x_2<>(QuestionMarkSupplier.INSTANCE);
         long placeholderCount = 1;
         if (placeholderCount < 0L) {
            throw new IllegalArgumentException("maxSize cannot be negative");
         }
         // Exactly one placeholder is built to match the single selection argument, giving
         // "<SHOW_ID column> IN (?)".
         formatArgs[1] = TextUtils.join(", ", (placeholderCount == 0L ? v1.u_2.x() : new v1.u_2(null, new z1.z_2<>(placeholders, placeholderCount))).w0());
         builder.withSelection(String.format("%s IN (%s)", formatArgs), selectionArgs);
         operation = builder.build();
      } else {
         operation = null;
      }

      return operation;
   }
}
