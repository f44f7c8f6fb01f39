/*
 * Opens HTTP streams for ExoPlayer over OkHttp, gating each open on network state. open refuses
 * when the context is gone, no connectivity manager or active network exists, or the network is
 * metered and the user has turned off metered streaming. It then resolves the spec, runs a
 * blocking call, rejects unsuccessful status codes and unwanted content types, computes how many
 * bytes to skip and read, and announces the transfer. Listeners that are
 * NetworkAwareTransferListener are told the network on open and null on close, with
 * transferStarted pairing the two.
 */
package com.dalrato.wfmu.service.upstream;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import datasource.OkHttpDataSourceBase;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import androidx.preference.PreferenceManager;

import app.settings.SettingsFragment;

import app.stream.NetworkAwareTransferListener;

public class WFMUOkHttpDataSource extends OkHttpDataSourceBase {

    // constructor
    public final WeakReference<Context> contextRef;

    // open
    public boolean transferStarted;

    public WFMUOkHttpDataSource(
            Call.Factory callFactory,
            String defaultUserAgentNotSet,
            Predicate<String> newAllowedContentTypePredicate,
            CacheControl cacheControl,
            HttpDataSource.RequestProperties defaultRequestProperties, Context context) {
        super(callFactory, defaultUserAgentNotSet, newAllowedContentTypePredicate, cacheControl, defaultRequestProperties);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        Context context = this.contextRef.get();
        ConnectivityManager connectivityManager = context == null ? null : ContextCompat.getSystemService(context, ConnectivityManager.class);
        if (connectivityManager == null) {
            throw new HttpDataSource.HttpDataSourceException("No connectivity manager", dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }

        NetworkInfo networkInfo;
        try {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            networkInfo = null;
        }

        if (networkInfo == null) {
            throw new HttpDataSource.HttpDataSourceException("No active network", dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }

        {
            boolean networkMetered = connectivityManager.isActiveNetworkMetered();
            if (networkMetered) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Streaming over metered networks is allowed unless the user has stored false.
                boolean streamAllowedOverMedtered = sharedPreferences.getBoolean(SettingsFragment.PreferenceKey.STREAM_ALLOWED_OVER_METERED.getKey(context), true);
                if (!streamAllowedOverMedtered) {
                    // The NetworkInfo travels in the cause so handlers can see which network was
                    // refused.
                    throw new HttpDataSource.HttpDataSourceException("Metered network not allowed", new ConnectivityException(networkInfo), dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
                }
            }
        }

        // Counters reset before each open so a reused instance starts from zero.
        bytesRead = 0L;
        bytesSkipped = 0L;
        Call.Factory callFactory = this.callFactory;
        DataSpec dataSpec1 = this.dataSpec = resolveDataSpec(callFactory, dataSpec);
        // The resolved spec is stored in this.dataSpec before transferInitializing, so later error
        // reports use it.
        transferInitializing(dataSpec1);
        Request.Builder builder = createRequestBuilder(dataSpec1);
        Request request = builder.build();
        Call call;
        Response httpResponse;
        ResponseBody responseBody;
        try {
            call = callFactory.newCall(request);
            this.response = httpResponse = call.execute();
            responseBody = httpResponse.body();
            Objects.requireNonNull(responseBody);
            this.responseByteStream = getResponseStream(httpResponse);
            if (this.responseByteStream == null) {
                throw new IOException("Unable to open byte stream");
            }
        } catch (IOException e) {
            // Any I/O failure from the call or from opening the stream is reported as an open
            // error naming the resolved URI.
            throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + dataSpec1.uri, e, dataSpec1, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }
        int responseCode = httpResponse.code();
        if (!httpResponse.isSuccessful()) {
            // Headers are copied before the connection is closed so the exception can still carry
            // them.
            Map<String, List<String>> headers = httpResponse.headers().toMultimap();
            closeConnectionQuietly();
            HttpDataSource.InvalidResponseCodeException exception = new HttpDataSource.InvalidResponseCodeException(
                    responseCode, httpResponse.message(), headers, this.dataSpec);
            if (responseCode == 416) {
                // A 416 response also gets a DataSourceException cause, letting callers tell a
                // range beyond the end apart from other status errors.
                exception.initCause(new DataSourceException(0));
            }
            throw exception;
        }
        MediaType mediaType = responseBody.contentType();
        String contentType = mediaType != null ? mediaType.toString() : "";
        Predicate<String> predicate = this.contentTypePredicate;
        // The check runs whenever a predicate is set; e.g. audio/mpeg and text/vtt pass, while
        // text/html, application/xml and text/plain fail, and a missing type becomes an empty
        // string and fails.
        if (predicate != null) {
            // Reject empty, HTML, XML and text types other than WebVTT
            String lowerContentType = contentType.toLowerCase(Locale.US);
            boolean allowedContentType = !TextUtils.isEmpty(lowerContentType)
                    && (!lowerContentType.contains("text") || lowerContentType.contains("text/vtt"))
                    && !lowerContentType.contains("html")
                    && !lowerContentType.contains("xml");
            if (!allowedContentType) {
                closeConnectionQuietly();
                throw new HttpDataSource.InvalidContentTypeException(contentType, this.dataSpec);
            }
        }
        // A 200 reply to a request starting past zero means the server ignored the range, so the
        // first position bytes must be skipped locally; e.g. position 1000 gives 1000, while a 206
        // gives 0.
        long bytesToSkip = responseCode == 200 && dataSpec1.position != 0 ? dataSpec1.position : 0L;
        this.bytesToSkip = bytesToSkip;
        long bytesToRead = dataSpec1.length != -1 ? dataSpec1.length : responseBody.contentLength();
        // A set spec length wins; otherwise the body length minus the bytes to skip, e.g. 5000 -
        // 1000 = 4000, or -1 when the length is unknown.
        this.bytesToRead = dataSpec1.length != -1 ? bytesToRead : bytesToRead != -1 ? bytesToRead - this.bytesToSkip : -1;
        this.opened = true;
        transferStarted(dataSpec1);
        long number = this.bytesToRead;
        Iterator<? extends NetworkAwareTransferListener> listenerIterator =
                Stream.of(listeners).select(NetworkAwareTransferListener.class).iterator();
        while (listenerIterator.hasNext()) {
            listenerIterator.next().onNetworkChanged(this, networkInfo);
        }
        transferStarted = true;
        return number;
    }

    @Override
    public void close() {
        // transferEnded fires only if open completed; the finally block still clears
        // transferStarted and notifies listeners even if closing throws.
        try {
            boolean wasOpened = this.opened;
            if (wasOpened) {
                this.opened = false;
                transferEnded();
                closeConnectionQuietly();
            }
        } finally {
            if (transferStarted) {
                Stream.of(listeners).select(NetworkAwareTransferListener.class).forEach(l -> l.onNetworkChanged(this, null));
            }
            transferStarted = false;
        }
    }

    public static final class ConnectivityException extends IOException {
        /**
         * The network that was active when open refused to stream.
         */
        public final NetworkInfo networkInfo;

        public ConnectivityException(NetworkInfo networkInfo) {
            this.networkInfo = networkInfo;
        }
    }
}
