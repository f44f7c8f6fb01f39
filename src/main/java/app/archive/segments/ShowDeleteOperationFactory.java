/*
 * Turns a value into a delete on the history episodes table, choosing the form by the value's
 * runtime type. A Long deletes the single row with that id through its appended URI. A String
 * deletes every row whose show id matches, using an IN selection with one placeholder. Any other
 * type, including null, produces null rather than an operation, so callers must drop null results
 * before batching.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.text.TextUtils;

import data.provider.HistoryEpisodeColumns;
import data.provider.ProviderContract;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.Stream;

public final class ShowDeleteOperationFactory implements Function {
   public static final ShowDeleteOperationFactory INSTANCE = new ShowDeleteOperationFactory();

   @Override
   public final Object apply(Object value) {
      ContentProviderOperation operation;
      // A boxed Long takes this branch, so id 8 targets CONTENT_URI/8. An Integer does not match
      // here and falls through to the null case.
      if(value instanceof Long) {
         long id = (Long)value;
         operation = ContentProviderOperation.newDelete(ContentUris.withAppendedId(ProviderContract.HistoryEpisodes.CONTENT_URI, id)).build();
      } else if(value instanceof String) {
         // The string itself is the only bound argument, so exactly one placeholder must be
         // generated below.
         String[] selectionArgs = new String[]{(String)value};
         ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(ProviderContract.HistoryEpisodes.CONTENT_URI);
         Object[] formatArgs = new Object[2];
         formatArgs[0] = HistoryEpisodeColumns.SHOW_ID.qualifiedName();
         ObjGenerate placeholders = new ObjGenerate<>(QuestionMarkSupplier.INSTANCE);
         // The placeholder count of one matches the single argument. Raising it without adding
         // arguments would leave unbound placeholders.
         long placeholderCount = 1;
         if (placeholderCount < 0L) {
            throw new IllegalArgumentException("maxSize cannot be negative");
         }
         // Joining one "?" gives "?", so the selection becomes "<show id column> IN (?)" with the
         // string bound to it.
         formatArgs[1] = TextUtils.join(", ", (placeholderCount == 0L ? Stream.empty() : Stream.of(new ObjLimit<>(placeholders, placeholderCount))).toArray());
         builder.withSelection(String.format("%s IN (%s)", formatArgs), selectionArgs);
         operation = builder.build();
      } else {
         operation = null;
      }

      return operation;
   }
}
