/*
 * Background task that loads the live show of the first channel given. When the result is a live
 * segment with an episode id, it delivers the show playlist's address as a Uri through
 * deliverResult. doInBackground always returns null. Any other result, a missing context or a
 * cancel delivers nothing.
 */
package app.player.expanded;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.LiveShowLoader;

import task.ContextTask;

/**
 * Loads what a channel is playing and delivers the web page of the show's playlist as a Uri, or
 * nothing when the channel names no playlist.
 */
public final class LiveSegmentLoaderTask extends ContextTask<Integer, Void, Void> {

    public LiveSegmentLoaderTask(Context context, CancellationSignal cancellationSignal) {
        super(context, cancellationSignal);
    }

    @Override
    public Void doInBackground(Integer... channels) {
        Context context = getContext();
        if (context == null || isCanceled()) {
            return null;
        }
        Object result = new LiveShowLoader(context, channels[0]).loadInBackground();
        if (result instanceof LiveShowLoader.LiveSegmentResult) {
            Integer episodeId = ((LiveShowLoader.LiveSegmentResult) result).segment.episodeId;
            // Cancellation is checked again after the load, so a task cancelled during the load
            // delivers nothing.
            if (episodeId != null && !isCanceled()) {
                deliverResult(Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(episodeId).build().toString()));
            }
        }
        return null;
    }
}
