/*
 * Gives each request the app's User-Agent, built once from the context, unless the request already
 * carries that value or one listed in userAgents.
 */
package interceptors;

import android.content.Context;

import java.io.IOException;
import java.util.Set;

import com.google.android.exoplayer2.util.Util;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import androidx.collection.ArraySet;

public final class UserAgentInterceptor implements Interceptor {

    public final String userAgent;
    /**
     * Starts empty and is public and mutable; a request whose User-Agent is in this set keeps its
     * header.
     */
    public final Set<String> userAgents = new ArraySet<>(0);

    public UserAgentInterceptor(Context context) {
        userAgent = Util.getUserAgent(context, "WoofMoo");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Chain realChain = chain;
        final Request request = realChain.request();
        final String invalidUserAgent = request.headers().get("User-Agent");
        // A request without the header yields null here, which never equals userAgent, so unless
        // the set holds null it gets userAgent; header() replaces rather than appends.
        final Request newRequest = userAgents.contains(invalidUserAgent) || userAgent.equals(invalidUserAgent) ? request :
                request.newBuilder()
                        .header("User-Agent", userAgent)
                        .build();
        return realChain.proceed(newRequest);
    }
}
