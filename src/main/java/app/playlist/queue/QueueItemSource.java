/*
 * Wraps one progressive media source as a playlist queue item. Preparation, period creation and
 * release go straight to the child source, while its timeline is rewritten on every refresh. Each
 * refreshed timeline is wrapped in StartPositionTimeline, which moves the default start to
 * startPositionUs and keeps placeholder windows dynamic. The uri and the extras Bundle travel with
 * the item, and getTag returns the item itself.
 */
package app.playlist.queue;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.CompositeMediaSource;
import com.google.android.exoplayer2.source.ForwardingTimeline;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * One item of a {@link PlaylistQueue}: the media at a uri, with extras that name the playlist
 * entry and a start position that playback of the item begins at.
 */
public final class QueueItemSource extends CompositeMediaSource<Void> {
    public final Uri uri;
    /**
     * Read and written while holding this item's lock.
     */
    public final Bundle extras = new Bundle(1);
    public final MediaSource mediaSource;

    /**
     * C.TIME_UNSET means no start position, leaving the media's own default.
     */
    public long startPositionUs = C.TIME_UNSET;

    public QueueItemSource(Uri uri, MediaSource mediaSource) {
        this.uri = uri;
        this.mediaSource = mediaSource;
    }

    /**
     * Sets where playback of this item begins, in microseconds. A position past the end of the
     * media is ignored.
     */
    public void setStartPositionUs(long positionUs) {
        // The value is read only when the child timeline refreshes, so a change takes effect with
        // the next refresh.
        startPositionUs = positionUs;
    }

    /**
     * The item itself: a queue hands each item on wrapped, and the wrapper passes this on.
     */
    @Override
    public Object getTag() {
        return this;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaSource.getMediaItem();
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        // The child is prepared under the null id, as it is the only child of this composite.
        prepareChildSource(null, mediaSource);
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        // The wrapped timeline keeps the child's windows and periods. That is why createPeriod and
        // releasePeriod can pass ids and periods straight through.
        refreshSourceInfo(new StartPositionTimeline(timeline, startPositionUs));
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return mediaSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        mediaSource.releasePeriod(mediaPeriod);
    }

    /**
     * Moves the default position of a seekable window to the start position. A placeholder window,
     * given before the media is read, is dynamic, as the queue's own placeholders are: its length is
     * not known yet, so the player does not take the item as ended when it has nothing to render.
     */
    public static final class StartPositionTimeline extends ForwardingTimeline {
        public final long startPositionUs;

        public StartPositionTimeline(Timeline timeline, long startPositionUs) {
            super(timeline);
            this.startPositionUs = startPositionUs;
        }

        @Override
        public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            super.getWindow(windowIndex, window, defaultPositionProjectionUs);
            // A placeholder window becomes dynamic, and a window that is already dynamic stays so.
            window.isDynamic |= window.isPlaceholder;
            // Example: with startPositionUs 30,000,000, a seekable window of 20,000,000 µs keeps
            // its own default, while a seekable window of unknown duration takes 30,000,000.
            if (startPositionUs != C.TIME_UNSET && startPositionUs >= 0 && window.isSeekable
                && (window.durationUs == C.TIME_UNSET || startPositionUs < window.durationUs)) {
                window.defaultPositionUs = startPositionUs;
            }
            return window;
        }
    }

    public static final class Factory {
        public final DataSource.Factory dataSourceFactory;
        public final ExtractorsFactory extractorsFactory;

        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        public QueueItemSource createMediaSource(Uri uri) {
            // Each uri gets its own ProgressiveMediaSource, built from a MediaItem for that uri
            // with the shared data source and extractor factories.
            return new QueueItemSource(uri, new ProgressiveMediaSource.Factory(dataSourceFactory,
                extractorsFactory).createMediaSource(MediaItem.fromUri(uri)));
        }
    }
}
