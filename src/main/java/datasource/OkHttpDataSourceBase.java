/*
 * Streams HTTP resources to ExoPlayer through OkHttp. open resolves the spec, builds a request
 * with layered headers and a Range header, and executes it synchronously. It then checks the
 * status and content type and works out how many bytes to skip and to read. read first discards
 * any bytes to skip and then hands out body bytes, and close reports the end of the transfer and
 * releases the body. The response, stream and counters are per-open state shared by these calls,
 * so open must come before read and close, and an instance carries one transfer at a time.
 */
package datasource;

import android.net.Uri;

import com.annimon.stream.function.Predicate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An {@link HttpDataSource} over an OkHttp {@link Call.Factory}. Subclasses may resolve the data
 * spec before the request is made and replace the response stream.
 */
public abstract class OkHttpDataSourceBase implements HttpDataSource {

    /**
     * Skipped bytes are read into this buffer and thrown away, so its contents are never used; it
     * is static and shared by all instances, and its length caps each skip read at 4096 bytes.
     */
    public static final byte[] SKIP_BUFFER = new byte[4096];

    public final Call.Factory callFactory;
    public final String userAgent;
    public final Predicate<String> contentTypePredicate;
    public final CacheControl cacheControl;
    /**
     * May be null, which open tolerates; the per-instance requestProperties below are applied
     * after it, so they win on equal header names.
     */
    public final HttpDataSource.RequestProperties defaultRequestProperties;
    public final HttpDataSource.RequestProperties requestProperties;
    public final ArrayList<TransferListener> listeners = new ArrayList<>(1);

    /**
     * The resolved spec of the current transfer: it is set by open and transferStarted, passed to
     * every listener callback, and cleared by transferEnded.
     */
    public DataSpec dataSpec;
    public Response response;
    public InputStream responseByteStream;
    /**
     * Becomes true only after every check in open has passed, and close does nothing while it is
     * false.
     */
    public boolean opened;

    /**
     * Bytes to discard when the server ignored the requested range; bytesToRead is what the caller
     * may read, or C.LENGTH_UNSET when unknown. The two counters below are reset by every open.
     */
    public long bytesToSkip;
    public long bytesToRead;
    public long bytesSkipped;
    public long bytesRead;

    public OkHttpDataSourceBase(Call.Factory callFactory, String userAgent, Predicate<String> contentTypePredicate,
            CacheControl cacheControl, HttpDataSource.RequestProperties defaultRequestProperties) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.cacheControl = cacheControl;
        this.defaultRequestProperties = defaultRequestProperties;
        this.requestProperties = new HttpDataSource.RequestProperties();
    }

    /**
     * Gives the data spec that is requested in place of the one passed to open. The default
     * requests the spec unchanged.
     */
    public DataSpec resolveDataSpec(Call.Factory callFactory, DataSpec dataSpec)
            throws HttpDataSource.HttpDataSourceException {
        return dataSpec;
    }

    /**
     * The stream the body is read from. Null when the response has no body.
     */
    public InputStream getResponseStream(Response response) {
        final ResponseBody body = response.body();
        return body == null ? null : body.byteStream();
    }

    /**
     * Headers are layered as defaults, then request properties, then the spec's own headers;
     * header() replaces any earlier value with the same name, so later layers win, while the
     * addHeader calls below append another value.
     */
    public Request.Builder createRequestBuilder(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        final HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        // HttpUrl.parse gives null for anything it cannot read as an http or https URL, and this
        // is reported as an open-type failure before any call is made.
        if (url == null) {
            throw new HttpDataSource.HttpDataSourceException("Malformed URL", dataSpec,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }
        final Request.Builder builder = new Request.Builder().url(url);
        if (cacheControl != null) {
            builder.cacheControl(cacheControl);
        }
        if (defaultRequestProperties != null) {
            for (Map.Entry<String, String> property : defaultRequestProperties.getSnapshot().entrySet()) {
                builder.header(property.getKey(), property.getValue());
            }
        }
        for (Map.Entry<String, String> property : requestProperties.getSnapshot().entrySet()) {
            builder.header(property.getKey(), property.getValue());
        }
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // The Range header is left out only when the whole resource is wanted. For example,
        // position 100 with length 50 gives bytes=100-149, position 100 with unset length gives
        // bytes=100-, and position 0 with length 10 gives bytes=0-9.
        if (!(dataSpec.position == 0 && dataSpec.length == C.LENGTH_UNSET)) {
            String rangeRequest = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNSET) {
                rangeRequest += (dataSpec.position + dataSpec.length - 1);
            }
            builder.addHeader("Range", rangeRequest);
        }
        if (userAgent != null) {
            builder.addHeader("User-Agent", userAgent);
        }
        // Asking for identity encoding keeps OkHttp from requesting and transparently unzipping
        // gzip, so byte counts and Range offsets refer to the body as stored.
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            builder.addHeader("Accept-Encoding", "identity");
        }
        RequestBody requestBody = null;
        // OkHttp rejects a POST with a null body, so a POST without data gets an empty one; other
        // methods without data pass null.
        if (dataSpec.httpBody != null) {
            requestBody = RequestBody.create(null, dataSpec.httpBody);
        } else if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
            requestBody = RequestBody.create(null, new byte[0]);
        }
        builder.method(dataSpec.getHttpMethodString(), requestBody);
        return builder;
    }

    //================================================================================
    // Transfer listeners
    //================================================================================

    /**
     * The stream factories' listener is optional and their sources pass it on as given, so no
     * listener adds nothing.
     */
    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Null and duplicate listeners are ignored, so each registered listener receives every
        // callback exactly once.
        if (transferListener != null && !listeners.contains(transferListener)) {
            listeners.add(transferListener);
        }
    }

    /**
     * The true argument tells listeners that this transfer goes over the network; the same flag is
     * passed in every callback below.
     */
    public final void transferInitializing(DataSpec dataSpec) {
        for (TransferListener listener : listeners) {
            listener.onTransferInitializing(this, dataSpec, true);
        }
    }

    /**
     * Storing the spec here makes later bytesTransferred and transferEnded calls report the same
     * spec as this start.
     */
    public final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        for (TransferListener listener : listeners) {
            listener.onTransferStart(this, dataSpec, true);
        }
    }

    public final void bytesTransferred(int bytesTransferred) {
        final DataSpec dataSpec = this.dataSpec;
        for (TransferListener listener : listeners) {
            listener.onBytesTransferred(this, dataSpec, true, bytesTransferred);
        }
    }

    /**
     * The spec is cleared only after the listeners are notified, so they still receive it.
     */
    public final void transferEnded() {
        final DataSpec dataSpec = this.dataSpec;
        for (TransferListener listener : listeners) {
            listener.onTransferEnd(this, dataSpec, true);
        }
        this.dataSpec = null;
    }

    //================================================================================
    // HttpDataSource
    //================================================================================

    @Override
    public Uri getUri() {
        // This is the URL of OkHttp's final request, which can differ from the spec URI after
        // redirects; it is null before open and after the connection is closed.
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public int getResponseCode() {
        // -1 stands for no current response, as before open or after close.
        return response == null ? -1 : response.code();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {
        // Counters are reset first so a reused instance starts each transfer from zero.
        bytesRead = 0;
        bytesSkipped = 0;
        // The resolved spec replaces both the parameter and the field, so the request, error
        // messages and listeners all see the resolved one.
        dataSpec = this.dataSpec = resolveDataSpec(callFactory, dataSpec);
        transferInitializing(dataSpec);
        final Request request = createRequestBuilder(dataSpec).build();
        final ResponseBody responseBody;
        try {
            // execute blocks the calling thread until the response headers have arrived.
            response = callFactory.newCall(request).execute();
            responseBody = response.body();
            responseByteStream = getResponseStream(response);
            // A missing body, or a null stream from an overriding getResponseStream, is treated
            // like a failed connection and turned into an open-type exception by the catch below.
            if (responseBody == null || responseByteStream == null) {
                throw new IOException("Unable to open byte stream");
            }
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + dataSpec.uri, e,
                    dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }

        final int responseCode = response.code();
        if (!response.isSuccessful()) {
            // Headers and message are captured before closeConnectionQuietly, because that call
            // sets response to null.
            final Map<String, List<String>> headers = response.headers().toMultimap();
            final String responseMessage = response.message();
            closeConnectionQuietly();
            final HttpDataSource.InvalidResponseCodeException exception =
                    new HttpDataSource.InvalidResponseCodeException(responseCode, responseMessage, headers, dataSpec);
            // A 416 status is marked with POSITION_OUT_OF_RANGE as its cause, so callers can tell
            // a position past the end from other HTTP errors.
            if (responseCode == 416) {
                exception.initCause(new DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE));
            }
            throw exception;
        }

        final MediaType mediaType = responseBody.contentType();
        // A missing content type is tested as the empty string, so the predicate decides whether
        // that case is accepted.
        final String contentType = mediaType != null ? mediaType.toString() : "";
        if (contentTypePredicate != null && !contentTypePredicate.test(contentType)) {
            closeConnectionQuietly();
            throw new HttpDataSource.InvalidContentTypeException(contentType, dataSpec);
        }

        // A 200 response means the server ignored the range, so the position is skipped here.
        bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else {
            final long contentLength = responseBody.contentLength();
            // Content length -1 means unknown and gives C.LENGTH_UNSET. For example, at position
            // 1000 a 200 reply with length 5000 skips 1000 and reads 4000, while a 206 reply's
            // length already covers only the range, with nothing skipped.
            bytesToRead = contentLength != -1 ? (contentLength - bytesToSkip) : C.LENGTH_UNSET;
        }

        opened = true;
        transferStarted(dataSpec);
        // The caller gets the number of readable bytes, or C.LENGTH_UNSET when neither the spec
        // nor the server gives a length.
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSource.HttpDataSourceException {
        try {
            // Skipping is done on the first read, not in open, so open returns as soon as the
            // headers are checked; if a skip fails, the next read continues from bytesSkipped.
            skipInternal();
            return readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException(e, dataSpec,
                    HttpDataSource.HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public void close() throws HttpDataSource.HttpDataSourceException {
        // The opened flag makes close idempotent, so listeners get exactly one end per successful
        // open.
        if (opened) {
            opened = false;
            transferEnded();
            closeConnectionQuietly();
        }
    }

    public final long bytesRemaining() {
        // An unknown length passes through unchanged; otherwise, for example, 4000 to read with
        // 1500 already read leaves 2500.
        return bytesToRead == C.LENGTH_UNSET ? bytesToRead : bytesToRead - bytesRead;
    }

    /**
     * Skips what is left of {@link #bytesToSkip}.
     */
    public final void skipInternal() throws IOException {
        if (bytesSkipped == bytesToSkip) {
            return;
        }
        while (bytesSkipped != bytesToSkip) {
            // Each chunk is at most the buffer size, so skipping 10000 bytes takes at least three
            // reads: 4096, 4096 and 1808.
            final int readLength = (int) Math.min(bytesToSkip - bytesSkipped, SKIP_BUFFER.length);
            final int read = responseByteStream.read(SKIP_BUFFER, 0, readLength);
            // Interruption is checked after every blocking read, so a cancelled load stops between
            // chunks.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            // End of stream during the skip means the body was shorter than the requested
            // position.
            if (read == -1) {
                throw new EOFException();
            }
            bytesSkipped += read;
            // Skipped bytes are reported to listeners as transferred, since they were downloaded.
            bytesTransferred(read);
        }
    }

    public final int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length request returns 0 without touching the stream, even when the input has
        // ended.
        if (readLength == 0) {
            return 0;
        }
        if (bytesToRead != C.LENGTH_UNSET) {
            final long bytesRemaining = bytesToRead - bytesRead;
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            // The request is clamped to what remains; for example, 8192 asked with 300 left reads
            // 300. The int cast is exact because the minimum never exceeds readLength.
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        final int read = responseByteStream.read(buffer, offset, readLength);
        // Without a known length, -1 is the normal end of input rather than an error.
        if (read == -1) {
            if (bytesToRead != C.LENGTH_UNSET) {
                // The server closed the connection before the announced length.
                throw new EOFException();
            }
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    /**
     * Closing the body releases the connection. Nulling both fields makes the response getters
     * report no response and lets this method run twice without effect.
     */
    public final void closeConnectionQuietly() {
        if (response != null) {
            final ResponseBody body = response.body();
            if (body != null) {
                body.close();
            }
            response = null;
        }
        responseByteStream = null;
    }
}
