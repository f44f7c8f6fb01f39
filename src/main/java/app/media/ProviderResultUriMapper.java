package app.media;

import android.content.ContentProviderResult;

public final class ProviderResultUriMapper implements w1.i_2 {

    public static final ProviderResultUriMapper instance = new ProviderResultUriMapper();

    @Override
    public final Object apply(Object arg0) {
        // Same mapping as ContentResultUriMapper. The result is null when the provider result
        // holds only a count.
        return ((ContentProviderResult) arg0).uri;
    }
}
