/*
 * Builds an IcyHttpDataSource for each request from the base factory. Every source gets the same
 * call factory and transfer listener, plus the context read back through a weak reference at
 * creation time.
 */
package app.stream;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import com.google.android.exoplayer2.upstream.HttpDataSource.BaseFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import okhttp3.CacheControl;
import okhttp3.Call;
import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class HttpDataSourceFactory extends HttpDataSource.BaseFactory {
    public final Call.Factory callFactory;
    @Nullable public final TransferListener transferListener;
    @Nullable public final String userAgent;
    @Nullable public final CacheControl cacheControl;
    /**
     * Held weakly so the factory does not keep the context alive.
     */
    @NonNull public final WeakReference<Context> contextRef;

    public HttpDataSourceFactory(
            final Call.Factory callFactory,
            @Nullable final String userAgent,
            @Nullable final TransferListener transferListener,
            @Nullable final CacheControl cacheControl,
            @Nullable final Context context) {
        this.callFactory = callFactory;
        this.userAgent = null;
        this.transferListener = transferListener;
        this.cacheControl = null;
        // Wraps even a null context, so contextRef is never null, but get() can return null.
        contextRef = new WeakReference<>(context);
    }

    @Override
    public HttpDataSource createDataSourceInternal(
            final HttpDataSource.RequestProperties defaultRequestProperties) {
        // A new source is built on each call, with the base factory's default request properties
        // and a null content-type predicate.
        return new IcyHttpDataSource(callFactory, userAgent, null, cacheControl,
                defaultRequestProperties, contextRef.get(), transferListener);
    }
}
