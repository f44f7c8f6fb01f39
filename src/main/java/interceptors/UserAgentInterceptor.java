package interceptors;

import android.content.Context;

import java.io.IOException;
import java.util.Set;

import l8.y_2;

import qe.d0_2;
import qe.h0_2;
import qe.x_2;

import ue.f_2;

import t.c_2;

public final class UserAgentInterceptor implements x_2 {

    public final String userAgent;
    public final Set<String> userAgents = new c_2<>(0);

    public UserAgentInterceptor(Context context) {
        userAgent = y_2.n(context, "WoofMoo");
    }

    @Override
    public h0_2 a(a chain) throws IOException {
        final f_2 realChain = (f_2) chain;
        final d0_2 request = realChain.e;
        final String invalidUserAgent = request.c.c("User-Agent");
        // A request whose User-Agent equals userAgent or is listed in userAgents is passed on
        // unchanged. Any other request gets its User-Agent set to userAgent.
        final d0_2 newRequest = userAgents.contains(invalidUserAgent) || userAgent.equals(invalidUserAgent) ? request :
                new d0_2.a(request)
                        .e("User-Agent", userAgent)
                        .a();
        return realChain.b(newRequest, realChain.b, realChain.c);
    }
}
