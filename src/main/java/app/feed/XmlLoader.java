/*
 * Fetches an XML document over HTTP in the background and hands the subclass's parse a pull parser
 * positioned on the root element. loadInBackground resets response metadata, then returns null
 * when cancelled, offline, without a client, or when buildRequest declines. Otherwise it executes
 * the call and parses only a non-empty body whose type is XML or unstated. The last result is
 * cached in result: deliverResult stores it, onStartLoading redelivers it and forces a new load
 * only when content changed or nothing is cached, and onReset clears it.
 */
package app.feed;

import android.content.Context;
import android.os.OperationCanceledException;

import androidx.loader.content.Loader;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.util2.NetworkConnectivityUtils;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public abstract class XmlLoader<T> extends HttpLoader<T> {
    public XmlLoader(Context context) {
        super(context, true);
    }

    public XmlLoader(Context context, HttpUrl request) {
        super(context, true);

        synchronized (this) {
            this.request = request;
        }
    }

    public XmlLoader(Context context, boolean reloadOnNetwork) {
        super(context, reloadOnNetwork);
    }

    @Override
    public void onCanceled(T data) {}

    //================================================================================
    // Lifecycle
    //================================================================================

    // Holds a reference to the current data.
    public T result;

    @Override
    public void deliverResult(T data) {
        boolean abandoned = isReset();
        T oldResult = result;
        result = data;
        // The result is always stored, but is delivered only when isStarted() is set and a listener mListener is
        // present.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onReset() {
        super.onReset();

        // Dropping the result makes the next onStartLoading() start a fresh load.
        if (result != null) {
            result = null;
        }
    }

    @Override
    public void onStartLoading() {
        // Redelivery happens before any forced load, so listeners see cached data at once;
        // isStarted() is already true here because Loader.startLoading sets it before calling
        // this.
        if (result != null) {
            final T result = this.result;
            this.result = result;
            if (isStarted()) {
                super.deliverResult(result);
            }
        }

        boolean contentChanged = takeContentChanged();
        if (contentChanged || result == null) {
            onForceLoad();
        }

        // Called last, so NetworkLoader registers its callback and arms the retry timer after a
        // forced load has stamped lastRefreshTime.
        super.onStartLoading();
    }

    //================================================================================
    // Load in background
    //================================================================================

    public static XmlPullParserFactory xmlFactory;

    /**
     * Child classes should override this method if the XML feed needs XML namespace support
     * @return If the parser should utilize XML namespaces
     */
    public boolean shouldProcessNamespaces() {
        return false;
    }

    public abstract T parse(XmlPullParser pull) throws IOException, XmlPullParserException;

    @Override
    public T loadInBackground() {
        // Cleared first, so an early return leaves responseCode 0 and null timestamps rather than
        // values from the previous load; buildRequest then also sees requestSentTime as null.
        applyResponseHeaders(null);

        if (isLoadInBackgroundCanceled()) {
            return null;
        }

        if (!NetworkConnectivityUtils.isConnected(getContext())) {
            return null;
        }

        OkHttpClient client = buildHttpClient();
        if (client == null) {
            return null;
        }

        Request.Builder requestBuilder = super.buildRequest();
        // Added after extraHeaders, so a caller-supplied Accept is sent alongside this one.
        if (requestBuilder != null) {
            requestBuilder.addHeader("Accept", "application/xml, text/xml");
        }
        if (requestBuilder == null) {
            return null;
        }

        Request request = requestBuilder.build();

        try {
            Call call = client.newCall(request);
            try (Response response = ((Call) call).execute()) {
                if (isLoadInBackgroundCanceled()) {
                    // A cancellation noticed after the call returns is thrown rather than parsed,
                    // and AsyncTaskLoader treats it as a cancelled load.
                    throw new OperationCanceledException();
                }

                // Recorded before the status check, so a failed status still leaves its code and
                // times visible.
                applyResponseHeaders(response);

                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }

                ResponseBody body = response.body();
                // A length of 0 means an empty body; -1 means unknown, and parsing is still tried.
                if (body.contentLength() != 0L) {
                    final MediaType mt = body.contentType();
                    // Only a subtype of exactly xml qualifies: text/xml and application/xml are
                    // parsed, while application/rss+xml is not and yields null.
                    boolean shouldAttemptParse = mt == null || "xml".equalsIgnoreCase(mt.subtype());

                    if (shouldAttemptParse) {
                        try (InputStream in = body.byteStream()) {
                            XmlPullParserFactory factory;
                            // One factory is created lazily and shared by every XmlLoader, guarded
                            // by the class lock.
                            synchronized (XmlLoader.class) {
                                if (xmlFactory == null) {
                                    xmlFactory = XmlPullParserFactory.newInstance();
                                }
                                factory = xmlFactory;
                            }

                            XmlPullParser pull = factory.newPullParser();
                            pull.setInput(in, null);
                            pull.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, shouldProcessNamespaces());
                            // Moves to the root element's start tag, skipping whitespace, so parse
                            // starts there.
                            pull.nextTag();
                            return parse(pull);
                        }
                    }
                }

                return null;
            }
        } catch (XmlPullParserException | IOException e) {
            // HTTP errors, I/O failures and malformed XML all end as a null result;
            // OperationCanceledException and other runtime exceptions are not caught here.
            return null;
        }
    }
}
