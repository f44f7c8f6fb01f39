package app.stream;

import android.net.Uri;

import app.playlist.PlsParser;
import com.annimon.stream.function.Function;

/**
 * Extracts the URL of a PLS format entry.
 */
public final class UrlExtractor implements Function<PlsParser.Entry, Uri> {

    public static final UrlExtractor INSTANCE = new UrlExtractor();

    @Override
    public Uri apply(final PlsParser.Entry value) {
        // Returns the entry's uri unchanged, mapping parsed PLS entries to URIs.
        return value.uri;
    }
}
