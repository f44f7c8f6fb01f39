/*
 * Shared stateless predicate that drops carousel items whose embed URI points outside the
 * adapter's allowed host set.
 */
package app.carousel;

import android.net.Uri;

import okhttp3.HttpUrl;
import app.carousel.CarouselAdapter.CarouselItem;
import com.annimon.stream.function.Predicate;

public final class ImageUriFilter implements Predicate {

    public static final ImageUriFilter instance = new ImageUriFilter();

    public ImageUriFilter() {}

    @Override
    public final boolean test(final Object param) {

        final CarouselItem item = (CarouselItem) param;
        // Items without an embed URI pass; others only when their host is in the allowed set.
        boolean allowed = true;
        final Uri embedUri = item.embedUri;
        if (embedUri != null) {
            final HttpUrl url = HttpUrl.parse(embedUri.toString());
            // topPrivateDomain reduces the host to its registrable domain, so a.b.example.com
            // becomes example.com. It returns null for unparsable URLs, IP addresses and bare
            // public suffixes, and such items are rejected.
            final String host = url == null ? null : url.topPrivateDomain();
            if (host == null || !CarouselAdapter.ALLOWED_HOSTS.contains(host.toLowerCase())) {
                allowed = false;
            }
        }
        return allowed;
    }
}
