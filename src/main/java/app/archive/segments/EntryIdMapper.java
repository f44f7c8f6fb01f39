/*
 * Stateless LongFunction used through INSTANCE: each id becomes a delete of one row by its URI,
 * with no selection. Example: id 42 gives a delete of the bookmarks URI with /42 appended.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentUris;

import data.provider.ProviderContract;
import com.annimon.stream.function.LongFunction;

/**
 * Builds the delete of one episode bookmark by its _ID.
 */
public final class EntryIdMapper implements LongFunction {
   public static final EntryIdMapper INSTANCE = new EntryIdMapper();

   @Override
   public final Object apply(long id) {
      return ContentProviderOperation.newDelete(ContentUris.withAppendedId(ProviderContract.EpisodeBookmarks.CONTENT_URI, id)).build();
   }
}
