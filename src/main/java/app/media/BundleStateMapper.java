/*
 * Turns an EpisodeRequest into a queue item: the episode, show id and max age go into the extras
 * of a new Bundle, paired with the episode's link URI.
 */
package app.media;

import android.os.Bundle;

import app.episode.MediaPlaybackCallback;
import com.annimon.stream.function.Function;

public final class BundleStateMapper implements Function {

    public static final BundleStateMapper instance = new BundleStateMapper();

    @Override
    public final Object apply(Object arg0) {
        AbstractPlaylistFragment.EpisodeRequest item = (AbstractPlaylistFragment.EpisodeRequest) arg0;
        // The 9 is only an initial capacity; the bundle still grows if more extras are added.
        Bundle bundle = new Bundle(9);
        MediaPlaybackCallback.PrepareTask.putTrackExtras(bundle, item.episode, item.showId, item.maxAge);
        return new MediaPlaybackCallback.InsertTask.QueueItem(item.episode.linkUri, bundle);
    }
}
