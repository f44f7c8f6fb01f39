/*
 * Keeps a stream only when it has a format whose lower-cased form is listed in
 * ChannelListParser.AUDIO_FORMATS.
 */
package app.feed2;

import com.annimon.stream.function.Predicate;

// Present only the audio formats we recognize
public final class ValidFormatFilter implements Predicate<ChannelListParser.Channel.Stream> {
    public static final ValidFormatFilter INSTANCE = new ValidFormatFilter();

    @Override
    public boolean test(ChannelListParser.Channel.Stream stream) {
        // The null check comes first, so a missing format gives false before toLowerCase is
        // called.
        return stream.format != null
                && ChannelListParser.AUDIO_FORMATS.contains(stream.format.toLowerCase());
    }
}
