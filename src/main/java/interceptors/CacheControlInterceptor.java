/*
 * Network interceptor that adds the configured Cache-Control header to responses as they come
 * back. Responses that already carry one keep it unless overrideCache is set.
 */
package interceptors;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.Interceptor;

public class CacheControlInterceptor implements Interceptor {
    public final CacheControl cacheControl;
    public final boolean overrideCache;

    public CacheControlInterceptor(CacheControl cacheControl, boolean overrideCache) {
        this.cacheControl = cacheControl;
        this.overrideCache = overrideCache;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request request = chain.request();
        // The request passes through unchanged; only the response is rewritten after the rest of
        // the chain returns.
        final Response response = chain.proceed(request);
        if (needsCacheControl(response)) {
            // header() replaces any existing Cache-Control value, which matters when overrideCache
            // forces the rewrite.
            return response.newBuilder().header("Cache-Control", cacheControl.toString()).build();
        } else {
            return response;
        }
    }

    /**
     * A response that names its own Cache-Control keeps it unless overrideCache is set.
     */
    public boolean needsCacheControl(final Response response) {
        return overrideCache || response.header("Cache-Control") == null;
    }
    
}
