/*
 * Builds the OkHttp client and GET request for one load, and records what the response reported
 * about itself. XmlLoader.loadInBackground first calls applyResponseHeaders(null), then
 * buildHttpClient and buildRequest, executes the call, and passes the response back to
 * applyResponseHeaders. That fills responseCode, both timestamps and hasValidators. buildRequest
 * picks its cache policy from freshCacheControl, staleCacheControl, requestSentTime and current
 * connectivity. buildHttpClient binds sockets to the inherited network field when one is set.
 */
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
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import org.threeten.bp.Instant;
import com.annimon.stream.Stream;

public abstract class HttpLoader<T> extends NetworkLoader<T> {
    public HttpUrl request;
    public Instant requestSentTime;
    public Instant responseReceivedTime;
    public int responseCode;

    public boolean hasValidators;

    // the fresh cache control applies until a response has been received,
    // the stale cache control after that
    public CacheControl freshCacheControl;
    public CacheControl staleCacheControl;

    public HttpLoader(Context context, boolean reloadOnNetwork) {
        super(context, reloadOnNetwork);
    }

    //================================================================================
    // Content refresh
    //================================================================================

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();

        // Stamps the start of this load; NetworkLoader.scheduleRefresh measures the next retry
        // delay from this instant.
        lastRefreshTime = Instant.now();
    }

    //================================================================================
    // Network utils
    //================================================================================

    public OkHttpClient buildHttpClient() {
        // Returns null when the application holds no shared client, and XmlLoader then abandons
        // the load.
        OkHttpClient client = WFMUApplication.getHttpClient();
        if (client == null) {
            return null;
        }

        // With a pinned network, a derived client takes its plain sockets from that network; a TLS
        // socket factory is refused because OkHttp wraps plain sockets in TLS itself.
        if (network != null) {
            OkHttpClient.Builder builder = client.newBuilder();
            SocketFactory socketFactory = network.getSocketFactory();
            Objects.requireNonNull(socketFactory, "socketFactory == null");
            if (socketFactory instanceof SSLSocketFactory) {
                throw new IllegalArgumentException("socketFactory instanceof SSLSocketFactory");
            }
            builder.socketFactory(socketFactory);
            client = builder.build();
        }

        return client;
    }

    /**
     * Added with addHeader after the cache policy is set, so a name listed twice is sent twice
     * rather than replaced.
     */
    public final ArrayList<Pair<String, String>> extraHeaders = new ArrayList<>();

    public Request.Builder buildRequest() {
        if (request == null) {
            throw new IllegalStateException("requires url");
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.get();
        requestBuilder.url(ViewUtils2.upgradeUrlToHttps(request));

        boolean isConnected = NetworkConnectivityUtils
                .isConnected(getContext().getApplicationContext());

        // freshCacheControl is used only while it is set and requestSentTime is null; otherwise
        // staleCacheControl is used, and that may itself be null.
        CacheControl cc = freshCacheControl != null && requestSentTime == null
                ? freshCacheControl
                : staleCacheControl;

        if (cc != null) {
            if (isConnected) {
                requestBuilder.cacheControl(cc);
            } else if (cc.noCache()) {
                return null;
            }
        } else if (!isConnected) {
            // offline without a cache policy: answer from the cache only
            CacheControl.Builder force = new CacheControl.Builder();
            force.onlyIfCached();
            requestBuilder.cacheControl(force.build());
        }

        for (Pair<String, String> it : extraHeaders) {
            requestBuilder.addHeader(it.first, it.second);
        }

        return requestBuilder;
    }

    public void applyResponseHeaders(Response response) {
        // A null response clears all four fields to 0, null, null and false, so a load that fails
        // before any response carries no metadata from an earlier one.
        responseCode = response == null ? 0 : response.code();
        requestSentTime = response == null ? null : Instant.ofEpochMilli(response.sentRequestAtMillis());
        responseReceivedTime = response == null ? null : Instant.ofEpochMilli(response.receivedResponseAtMillis());

        if (response == null) {
            hasValidators = false;
        } else {
            final Set<String> headers = response.headers().names();
            //noinspection OverlyComplexBooleanExpression
            hasValidators = !headers.isEmpty()
                    && Stream.of(new String[]{"ETag", "Last-Modified"}).anyMatch(headers::contains);
        }
    }
}
