package app.playback;

import app.json.SpotifyRequests.JsonParsers;

import z1.a0_2;

/** Helper class to map a {@link JsonParsers.TrackPage} into a stream of EpisodeListItems. */
public final class PlaylistItemListMapper implements w1.i_2<JsonParsers.TrackPage, v1.u_2<EpisodeListItem>> {
        /**
         * Holds no state, so one shared instance serves every page.
         */
        public static final PlaylistItemListMapper INSTANCE = new PlaylistItemListMapper();

        /** Maps the track page into a stream of EpisodeListItems. */
        @Override
        public v1.u_2<EpisodeListItem> apply(final JsonParsers.TrackPage page) {
            final int indexOffset = PlaylistQueueAdapter.INITIAL_INDEX;
            final v1.u_2<JsonParsers.Track> tracks = v1.u_2.i0(page.items);
            // Each track of the page goes through a SpotifyItemMapper bound to this same page, so
            // all its items carry that page's offset.
            return new v1.u_2<>(tracks.c, new a0_2<>(tracks.b, new SpotifyItemMapper(page)));
        }
    }
