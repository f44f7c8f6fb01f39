/*
 * Maps a scrobble to its timestamp field. The timeout value read beforehand is discarded and
 * matters only for its side effect.
 */
package app.json;

import org.threeten.bp.Duration;
import com.annimon.stream.function.Function;

public final class FieldExtractFunction implements Function {
    public static final FieldExtractFunction INSTANCE = new FieldExtractFunction();

    @Override
    public Object apply(Object arg) {
	LastFmUtil.Scrobble s = (LastFmUtil.Scrobble) arg;
	// Reading the field initialises LastFmUtil
	Duration timeout = LastFmUtil.TIMEOUT;
	return s.timestamp;
    }
}
