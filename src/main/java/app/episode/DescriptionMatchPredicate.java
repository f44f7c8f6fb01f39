package app.episode;

import android.content.Context;

import app.playlist4.PlaylistFragment;

public final class DescriptionMatchPredicate implements w1.w_2 {
   public final Context context;
   public final String query;

   @Override
   public final boolean a(long adHocPlaylistId) {
      CharSequence title = PlaylistFragment.adHocPlaylistTitle(this.context.getResources(), adHocPlaylistId);
      return title != null && title.toString().toLowerCase().contains(this.query.toLowerCase());
   }

   public DescriptionMatchPredicate(Context context, String query) {
      this.context = context;
      this.query = query;
   }
}
