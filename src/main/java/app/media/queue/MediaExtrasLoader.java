/*
 * Builds the media description for one episode id, used as a long-to-object stream function. It
 * queries the episode's position and duration through MediaSessionCallback.queryEpisodeValues,
 * which also writes into the shared builder and bundle, then adds the episode's segment list with
 * fillSegmentBundle. The position and duration, read under the keys given to the constructor, are
 * stored in the bundle under the PlaybackQueueController keys, and the bundle is attached as the
 * description's extras.
 */
package app.media.queue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.media.MediaDescriptionCompat;

import app.episode.MediaSessionCallback;

import data.provider.PlaylistEntryColumns;
import com.annimon.stream.function.LongFunction;

public final class MediaExtrasLoader implements LongFunction {

    /**
     * Context, cancellation signal, resolver and the two read keys are held so that apply can be
     * called once per episode id with the same settings.
     */
    public final Context context;
    public final CancellationSignal cancellationSignal;
    public final ContentResolver resolver;
    public final String positionKey;
    public final String durationKey;

    public MediaExtrasLoader(
            Context context,
            CancellationSignal cancellationSignal,
            ContentResolver resolver,
            String positionKey,
            String durationKey) {
        this.context = context;
        this.cancellationSignal = cancellationSignal;
        this.resolver = resolver;
        this.positionKey = positionKey;
        this.durationKey = durationKey;
    }

    @Override
    public Object apply(long episodeId) {
        final Context context = this.context;
        final CancellationSignal cancellationSignal = this.cancellationSignal;
        final ContentResolver resolver = this.resolver;
        final String positionKey = this.positionKey;
        final String durationKey = this.durationKey;

        // The builder and bundle are passed into the query helpers, which fill them before build()
        // is called.
        final MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        final Bundle bundle = new Bundle();

        final ContentValues episodeValues = MediaSessionCallback.queryEpisodeValues(
                builder,
                bundle,
                context,
                cancellationSignal,
                episodeId,
                new PlaylistEntryColumns[] {
                        PlaylistEntryColumns.MEDIA_POSITION,
                        PlaylistEntryColumns.MEDIA_DURATION
                });
        MediaSessionCallback.fillSegmentBundle(bundle, resolver, cancellationSignal, episodeId);
        // Values are read under the constructor keys and written under the controller's keys; a
        // missing value leaves its key absent from the extras.
        final Long startOffset = episodeValues.getAsLong(positionKey);
        if (startOffset != null) bundle.putLong(PlaybackQueueController.positionKey, startOffset);
        final Long duration = episodeValues.getAsLong(durationKey);
        if (duration != null) bundle.putLong(PlaybackQueueController.durationKey, duration);
        // Extras are attached only after every value has been written into the bundle.
        builder.setExtras(bundle);
        return builder.build();
    }
}
