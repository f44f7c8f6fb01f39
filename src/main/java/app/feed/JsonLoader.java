/*
 * Base for loaders that fetch a JSON resource and turn its body into a value through the
 * subclass's parseBody. loadInBackground builds a client and request through HttpLoader, adds JSON
 * Accept and Content-Type headers and runs the call; an IOException or JSONException yields null.
 * The last delivered value is kept in lastValue, redelivered on start and passed back to
 * parseBody.
 */
package app.feed;

import android.content.Context;
import android.os.OperationCanceledException;
import android.util.Pair;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;

import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

public abstract class JsonLoader<T> extends HttpLoader<T> {
    /**
     * Last value given to deliverResult, or null after reset.
     */
    public T lastValue;

    public JsonLoader(final Context context, boolean autoRefresh) {
        super(context, autoRefresh);
    }

    /**
     * Gets the previous lastValue and a non-empty body whose media type is JSON or absent;
     * throwing ends the load with null.
     */
    public abstract T parseBody(T value, final ResponseBody body)
            throws IOException, JSONException;

    @Override
    public void onCanceled(T value) {
    }

    @Override
    public void deliverResult(T value) {
        // lastValue is replaced before delivery so it stays current even while the loader is
        // stopped.
        T lastValue = this.lastValue;
        this.lastValue = value;
        if (isStarted()) {
            super.deliverResult(value);
        }
        if (lastValue != null && !Objects.equals(value, lastValue)) {
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        if (lastValue != null) {
            lastValue = null;
        }
    }

    @Override
    public void onStartLoading() {
        // A cached value is delivered at once; a new load runs only if content changed or nothing
        // is cached.
        if (lastValue != null)
            deliverResult(lastValue);
        if (takeContentChanged() || lastValue == null)
            forceLoad();
        super.onStartLoading();
    }

    @Override
    public T loadInBackground() {
        applyResponseHeaders(null);

        final OkHttpClient client = buildHttpClient();
        if (client == null) {
            return null;
        }

        T value = null;
        try {
            // requestParsed never returns null, but its second value is null for any outcome that
            // skipped parsing.
            Pair<Response, T> parsed = requestParsed(client);
            value = parsed.second;
        }
        catch (IOException | JSONException ignored) {
            // a failed request yields no result
        }
        return value;
    }

    /**
     * Returns (null, null) when no request can be built or the load was already cancelled,
     * (response, null) for an unsuccessful, empty or non-JSON response, and (response, value)
     * after parsing. The response is closed on return, so only its status and headers stay usable.
     */
    public final Pair<Response, T> requestParsed(final OkHttpClient client)
            throws IOException, JSONException {
        Pair<Response, T> pair = null;
        final Request request;
        {
            Request.Builder jsonRequestBuilder = super.buildRequest();
            if (jsonRequestBuilder != null) {
                jsonRequestBuilder.addHeader("Accept", "application/json");
                jsonRequestBuilder.addHeader("Content-Type", "application/json");
            }
            request = (jsonRequestBuilder == null) ?
                    null : jsonRequestBuilder.build();
            if (request == null) {
                pair = Pair.create(null, null);
            }
            else if (isLoadInBackgroundCanceled()) {
                pair = Pair.create(null, null);
            }
        }
        if (pair == null) {
            Call call = client.newCall(request);
            try (Response response = call.execute()) {
                // Checked again after the call, since cancellation may arrive during the network
                // wait.
                if (isLoadInBackgroundCanceled()) {
                    throw new OperationCanceledException();
                }
                applyResponseHeaders(response);
                if (!response.isSuccessful()) {
                    pair = Pair.create(response, null);
                }
                else {
                    final ResponseBody body = response.body();
                    if (body.contentLength() == 0L) {
                        pair = Pair.create(response, null);
                    }
                    else {
                        MediaType mediaType = body.contentType();
                        // Example: application/json passes, text/html and application/ld+json do
                        // not; a response with no Content-Type is still parsed.
                        if (mediaType != null && !"json".equalsIgnoreCase(mediaType.subtype())) {
                            pair = Pair.create(response, null);
                        }
                        else {
                            pair = Pair.create(response, parseBody(this.lastValue, body));
                        }
                    }
                }
            }
        }
        return pair;
    }
}
