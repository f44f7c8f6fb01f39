package app.stream;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import k8.o_2;
import k8.s_2;

public final class HttpDataSourceFactory extends o_2 {
    public final qe.i_2.a callFactory;
    @Nullable public final s_2 transferListener;
    @Nullable public final String userAgent;
    @Nullable public final qe.h_2 cacheControl;
    @NonNull public final WeakReference<Context> contextRef;

    public HttpDataSourceFactory(
            final qe.i_2.a callFactory,
            @Nullable final String userAgent,
            @Nullable final s_2 transferListener,
            @Nullable final qe.h_2 cacheControl,
            @Nullable final Context context) {
        this.callFactory = callFactory;
        this.userAgent = null;
        this.transferListener = transferListener;
        this.cacheControl = null;
        // Held weakly so the factory does not keep the Context alive; get() may later return null.
        contextRef = new WeakReference<>(context);
    }
}
