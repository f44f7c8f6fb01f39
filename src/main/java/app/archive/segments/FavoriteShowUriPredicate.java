/*
 * Keeps only the URIs that the provider's URI matcher classifies as a single favorite-show item.
 * The matcher's code is converted to a UriType and compared against FAVORITE_SHOWS_ITEM.
 */
package app.archive.segments;

import android.net.Uri;

import com.dalrato.wfmu.content.WFMUContentProvider;
import com.annimon.stream.function.Predicate;

public final class FavoriteShowUriPredicate implements Predicate {
   public static final FavoriteShowUriPredicate INSTANCE = new FavoriteShowUriPredicate();

   @Override
   public final boolean test(Object value) {
      Uri uri = (Uri)value;
      return WFMUContentProvider.UriType.fromCode(WFMUContentProvider.URI_MATCHER.match(uri)) == WFMUContentProvider.UriType.FAVORITE_SHOWS_ITEM;
   }
}
