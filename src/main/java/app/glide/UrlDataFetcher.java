/*
 * Glide data fetcher that downloads an image URL through OkHttp. loadData copies the GlideUrl's
 * headers into a request and enqueues it, with this object acting as OkHttp's Callback. The
 * outcome is forwarded to Glide's DataCallback from OkHttp's thread. The stream and body it opens
 * are kept in fields for cleanup, which Glide calls when it is done. cancel may arrive from
 * another thread at any time.
 */
package app.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches a {@link GlideUrl} as an {@link InputStream} through the call factory of its
 * {@link StreamModelLoader}, asynchronously, with the url's headers.
 */
public final class UrlDataFetcher implements DataFetcher<InputStream>, Callback {

    public final Call.Factory client;
    public final GlideUrl url;

    public InputStream stream;
    public ResponseBody responseBody;
    public DataFetcher.DataCallback<? super InputStream> callback;
    /**
     * Volatile because cancel reads it on a thread other than the one that set it in loadData.
     */
    public volatile Call call;

    public UrlDataFetcher(Call.Factory client, GlideUrl url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataFetcher.DataCallback<? super InputStream> callback) {
        final Request.Builder requestBuilder = new Request.Builder().url(url.toStringUrl());
        for (Map.Entry<String, String> header : url.getHeaders().entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
        // Stored before enqueueing, so a response that arrives immediately finds it set.
        this.callback = callback;

        call = client.newCall(requestBuilder.build());
        call.enqueue(this);
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        callback.onLoadFailed(e);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        // Kept even for a failed response, so cleanup still closes it.
        responseBody = response.body();
        if (response.isSuccessful() && responseBody != null) {
            // The stream reports the announced length, so a truncated body fails as such.
            stream = ContentLengthInputStream.obtain(responseBody.byteStream(), responseBody.contentLength());
            callback.onDataReady(stream);
        } else {
            // A non-2xx status or a missing body fails with the reason phrase and status, e.g.
            // 404.
            callback.onLoadFailed(new HttpException(response.message(), response.code()));
        }
    }

    @Override
    public void cleanup() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
            // Ignored
        }
        if (responseBody != null) {
            responseBody.close();
        }
        callback = null;
    }

    @Override
    public void cancel() {
        // Read once into a local, so the null check and cancel act on the same call.
        final Call local = call;
        if (local != null) {
            local.cancel();
        }
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }
}
