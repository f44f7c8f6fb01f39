/*
 * Maps each id from queryNewEpisodeIds to an item uri under the show bookmarks content uri; for
 * example, id 12 becomes that uri with /12 appended.
 */
package app.archive.segments;

import android.content.ContentUris;

import data.provider.ProviderContract;
import com.annimon.stream.function.LongFunction;

/**
 * Turns a show bookmark _ID into its item uri.
 */
public final class IdToUriMapper implements LongFunction {
   public static final IdToUriMapper INSTANCE = new IdToUriMapper();

   @Override
   public final Object apply(long id) {
      return ContentUris.withAppendedId(ProviderContract.ShowBookmarks.CONTENT_URI, id);
   }
}
