package app.episode;

import com.dalrato.wfmu.content.WFMUContentProvider;

public final class ValidUriFilter implements w1.a0_2<MediaPlaybackCallback.InsertTask.QueueItem> {
   public static final ValidUriFilter INSTANCE = new ValidUriFilter();

   @Override
   public final boolean test(MediaPlaybackCallback.InsertTask.QueueItem mediaItem) {
      // Keeps only items whose URI the provider's matcher recognizes; -1 means no pattern matched.
      return WFMUContentProvider.uriMatcher.match(mediaItem.uri) != -1;
   }
}
