package interceptors;

import java.io.IOException;

import qe.d0_2;
import qe.h0_2;
import qe.h_2;
import qe.x_2;

import ue.f_2;

/**
 * Adds cacheControl's string form as the Cache-Control header when needsCacheControl accepts the
 * response; any other response is returned unchanged.
 */
public class CacheControlInterceptor implements x_2 {
    public final h_2 cacheControl;
    public final boolean overrideCache;

    public CacheControlInterceptor(h_2 cacheControl, boolean overrideCache) {
        this.cacheControl = cacheControl;
        this.overrideCache = overrideCache;
    }

    @Override
    public h0_2 a(final a chain) throws IOException {
        final d0_2 request = ((f_2) chain).e;
        final h0_2 response = ((f_2)chain).a(request);
        if (needsCacheControl(response)) {
            return new h0_2.a(response).d("Cache-Control", cacheControl.toString()).a();
        } else {
            return response;
        }
    }

    public boolean needsCacheControl(final h0_2 response) {
        throw null;
    }
    
}
