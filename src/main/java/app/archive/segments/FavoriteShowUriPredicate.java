package app.archive.segments;

import android.net.Uri;

import com.dalrato.wfmu.content.WFMUContentProvider;

public final class FavoriteShowUriPredicate implements w1.a0_2 {
   public static final FavoriteShowUriPredicate INSTANCE = new FavoriteShowUriPredicate();

   @Override
   public final boolean test(Object value) {
      Uri uri = (Uri)value;
      return WFMUContentProvider.UriType.fromMatch(WFMUContentProvider.URI_MATCHER.match(uri)) == WFMUContentProvider.UriType.FAVORITE_SHOWS_ITEM;
   }
}
