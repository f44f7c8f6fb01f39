package app.feed;

import android.content.Context;
import android.util.Pair;

import com.dalrato.wfmu.app.WFMUApplication;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import app.util2.NetworkConnectivityUtils;
import app.util2.ViewUtils2;
import qe.d0_2;
import qe.h0_2;

/**
 * Adds request building, optional binding to one network, and recording of response times, code
 * and validators.
 */
public abstract class HttpLoader<T> extends NetworkLoader<T> {
    public qe.w_2 request;
    public jf.c_2 requestSentTime;
    public jf.c_2 responseReceivedTime;
    public int responseCode;

    public boolean hasValidators;

    // the fresh cache control applies until a response has been received,
    // the stale cache control after that
    public qe.h_2 freshCacheControl;
    public qe.h_2 staleCacheControl;

    public HttpLoader(Context context, boolean reloadOnNetwork) {
        super(context, reloadOnNetwork);
    }

    //================================================================================
    // Content refresh
    //================================================================================

    @Override
    public void d() {
        super.d();
    }

    @Override
    public void e() {
        a();
        j = new b1.a.a_2();
        m();

        lastRefreshTime = jf.c_2.w();
    }

    //================================================================================
    // Network utils
    //================================================================================

    public qe.a0_2 buildHttpClient() {
        qe.a0_2 client = WFMUApplication.getHttpClient();
        if (client == null) {
            // No shared client means no request; callers return a null result.
            return null;
        }

        // With a network pinned, its socket factory is used so the request travels over that
        // network.
        if (network != null) {
            qe.a0_2.b_2 builder = new qe.a0_2.b_2(client);
            SocketFactory socketFactory = network.getSocketFactory();
            Objects.requireNonNull(socketFactory, "socketFactory == null");
            // Only a plain socket factory is accepted here; an SSL one is rejected.
            if (socketFactory instanceof SSLSocketFactory) {
                throw new IllegalArgumentException("socketFactory instanceof SSLSocketFactory");
            }
            builder.l = socketFactory;
            client = new qe.a0_2(builder);
        }

        return client;
    }

    public final ArrayList<Pair<String, String>> extraHeaders = new ArrayList<>();

    public d0_2.a buildRequest() {
        // request must be set before a load builds its HTTP request.
        if (request == null) {
            throw new IllegalStateException("requires url");
        }

        d0_2.a requestBuilder = new d0_2.a();
        requestBuilder.c();
        requestBuilder.h(ViewUtils2.upgradeUrlToHttps(request));

        boolean isConnected = NetworkConnectivityUtils
                .isConnected(c.getApplicationContext());

        qe.h_2 cc = freshCacheControl != null && requestSentTime == null
                ? freshCacheControl
                : staleCacheControl;

        if (cc != null) {
            if (isConnected) {
                requestBuilder.b(cc);
            } else if (cc.a_4) {
                return null;
            }
        } else if (!isConnected) {
            // offline without a cache policy: answer from the cache only
            qe.h_2.a force = new qe.h_2.a();
            force.d = true;
            requestBuilder.b(new qe.h_2(force));
        }

        // Extra headers go in last, in list order.
        for (Pair<String, String> it : extraHeaders) {
            requestBuilder.c.a(it.first, it.second);
        }

        return requestBuilder;
    }

    public void applyResponseHeaders(h0_2 response) {
        // A null response resets code, times and validators to 0, null and false.
        responseCode = response == null ? 0 : response.d;
        requestSentTime = response == null ? null : jf.c_2.x(response.l);
        responseReceivedTime = response == null ? null : jf.c_2.x(response.m);

        if (response == null) {
            hasValidators = false;
        } else {
            final Set<String> headers = response.g.e();
            //noinspection OverlyComplexBooleanExpression
            hasValidators = !headers.isEmpty()
                    && v1.u_2.l0(new String[]{"ETag", "Last-Modified"}).h0(headers::contains, 0);
        }
    }
}
