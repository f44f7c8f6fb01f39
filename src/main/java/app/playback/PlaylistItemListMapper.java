package app.playback;

import app.json.SpotifyAuth.JsonParsers;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.function.Function;
import com.annimon.stream.Stream;

/** Helper class to map a {@link JsonParsers.TrackPage} into a stream of EpisodeListItems. */
public final class PlaylistItemListMapper implements Function<JsonParsers.TrackPage, Stream<EpisodeListItem>> {
        /**
         * Holds no state, so one shared instance serves every page.
         */
        public static final PlaylistItemListMapper INSTANCE = new PlaylistItemListMapper();

        /** Maps the track page into a stream of EpisodeListItems. */
        @Override
        public Stream<EpisodeListItem> apply(final JsonParsers.TrackPage page) {
            final int indexOffset = PlaylistQueueAdapter.INITIAL_INDEX;
            final Stream<JsonParsers.Track> tracks = Stream.of(page.items);
            // Each track of the page goes through a SpotifyItemMapper bound to this same page, so
            // all its items carry that page's offset.
            return Stream.of(new ObjMap<>(tracks.iterator(), new SpotifyItemMapper(page)));
        }
    }
