/*
 * Stateless filter shared through INSTANCE.
 */
package cast;

import android.net.Uri;

import com.annimon.stream.function.Predicate;

/**
 * Keeps artwork the receiver can fetch itself: Uris with a scheme in
 * {@link MediaInfoLoader#ALLOWED_SCHEMES}.
 */
public final class ItemPredicate implements Predicate<Uri> {
    public static final ItemPredicate INSTANCE = new ItemPredicate();

    @Override
    public boolean test(Uri uri) {
        final String scheme = uri.getScheme();
        // Lower-casing lets an upper-case scheme such as "HTTPS" match; a Uri with no scheme, such
        // as a relative path, is rejected.
        return scheme != null && MediaInfoLoader.ALLOWED_SCHEMES.contains(scheme.toLowerCase());
    }
}
