/*
 * Filters ad hoc playlist ids by whether the playlist's display title, looked up from the app
 * resources, contains the query text, ignoring case.
 */
package app.episode;

import android.content.Context;

import app.playlist4.PlaylistFragment;
import com.annimon.stream.function.LongPredicate;

public final class DescriptionMatchPredicate implements LongPredicate {
   public final Context context;
   public final String query;

   @Override
   public final boolean test(long adHocPlaylistId) {
      // A null title means no match; both sides are lowercased with the default locale before the
      // substring test, so an empty query matches every titled playlist.
      CharSequence title = PlaylistFragment.adHocPlaylistTitle(this.context.getResources(), adHocPlaylistId);
      return title != null && title.toString().toLowerCase().contains(this.query.toLowerCase());
   }

   public DescriptionMatchPredicate(Context context, String query) {
      this.context = context;
      this.query = query;
   }
}
