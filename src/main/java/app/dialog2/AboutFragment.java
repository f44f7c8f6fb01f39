/*
 * Runs on the cache thread's handler when the cache task posts its result. It replaces the shared
 * static client with one rebuilt around the cache, then counts down the application's latch.
 * Because getHttpClient callers wait on that latch, the swap is finished before any of them reads
 * the field.
 */
package app.dialog2;

import android.os.Handler;
import android.os.Message;

import com.dalrato.wfmu.app.WFMUApplication;

import interceptors.CacheControlInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;

/**
 * Callback of the application's cache thread. It receives the result of
 * {@link WFMUApplication.CacheInitTask}, gives the HTTP client the initialized cache and then
 * releases the callers waiting in {@link WFMUApplication#getHttpClient()}. (The name is the one
 * the application uses; this is not the About screen, which is app.settings.AboutFragment.)
 */
public final class AboutFragment implements Handler.Callback {
    public final WFMUApplication application;

    public AboutFragment(WFMUApplication application) {
        this.application = application;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // The cache task delivers its result with what 0; the result is null when the cache could
        // not be initialized, and the client then stays without a cache.
        if (message.what != 0) {
            // Returning false lets the handler treat any other message itself.
            return false;
        }
        final Cache cache = (Cache) message.obj;
        if (cache != null) {
            // The station's answers are stored stale at once, so the loaders' max-stale reads them
            // from the cache and every other request goes to the network.
            WFMUApplication.httpClient = WFMUApplication.httpClient.newBuilder()
                    .cache(cache)
                    .addNetworkInterceptor(new CacheControlInterceptor(
                            new CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build(), true))
                    .build();
        }
        // Reached for a null cache too, so waiting callers are released whether or not caching is
        // available.
        application.initLatch.countDown();
        return true;
    }
}
