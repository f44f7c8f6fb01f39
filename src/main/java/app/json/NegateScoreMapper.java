package app.json;

import app.json.SpotifyAuth.JsonParsers;

import com.annimon.stream.function.Function;

/**
 * A {@link Function} that negates the width of an image.
 *
 */
public final class NegateScoreMapper implements Function<JsonParsers.Image, Integer> {
    public static final NegateScoreMapper INSTANCE = new NegateScoreMapper();

    /**
     * As a sort key, wider images come first in ascending order. Widths 640 and 300 give -640 and
     * -300.
     */
    @Override
    public Integer apply(JsonParsers.Image image) {
        return -image.width;
    }
}
