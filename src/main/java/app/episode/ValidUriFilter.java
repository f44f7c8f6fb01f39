/*
 * Keeps only queued media items whose URI the content provider's URI matcher recognises, since
 * UriMatcher.match returns -1 (NO_MATCH) for URIs it does not know.
 */
package app.episode;

import com.dalrato.wfmu.content.WFMUContentProvider;
import com.annimon.stream.function.Predicate;

public final class ValidUriFilter implements Predicate<MediaPlaybackCallback.InsertTask.QueueItem> {
   public static final ValidUriFilter INSTANCE = new ValidUriFilter();

   @Override
   public final boolean test(MediaPlaybackCallback.InsertTask.QueueItem mediaItem) {
      return WFMUContentProvider.URI_MATCHER.match(mediaItem.uri) != -1;
   }
}
