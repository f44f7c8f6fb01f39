/*
 * Posts a comment to the playlistcommentpost.php endpoint in the background and reports the
 * outcome through deliverResult rather than the return value. doInBackground builds a form POST
 * carrying the comment text, sends it with the application's shared OkHttp client, and turns the
 * reply into a PostResult. That result holds the HTTP status plus the error code and message that
 * parseResponse reads from an XML body. Network, parse and cancellation exceptions are delivered
 * as the result object instead, so the receiver must handle both types.
 */
package app.comment;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Pair;
import android.util.Xml;

import com.dalrato.wfmu.app.WFMUApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import task.ContextTask;
import app.util.AppHelpers;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.ResponseBody;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;

public final class CommentPostTask extends ContextTask<String, Void, Object> {
    /**
     * Outcome of a completed request; errorCode and message stay null when the body was not
     * parsed, and errorCode is also null when the XML held no numeric code.
     */
    public static final class PostResult {
        public final int statusCode;
        public final Integer errorCode;
        public final String message;
        
        public PostResult(int statusCode, Integer errorCode, String message) {
            this.statusCode = statusCode;
            this.errorCode = errorCode;
            this.message = message;
        }
    }
    
    public CommentPostTask(Context context, CancellationSignal cancelSignal) {
        super(context, cancelSignal, null);
    }
    
    /**
     * Always returns null. When the context is gone, the task is cancelled or there is no client,
     * it returns before delivering anything.
     */
    @Override
    public Object doInBackground(String... params) {
        final String[] p = (String[]) params;
        
        if ((getContext() == null) || isCancelled()) {
            return null;
        }
        
        final OkHttpClient client = WFMUApplication.getHttpClient();
        if (client == null) {
            return null;
        }
        
        final String comment = p[0];
        
        final HttpUrl.Builder urlBuilder = WFMUApplication.newWfmuUrlBuilder();
        urlBuilder.addPathSegment("playlistcommentpost.php");
        urlBuilder.addQueryParameter("p", String.valueOf(1));
        final HttpUrl url = urlBuilder.build();
        
        // form-encoded field names and values
        final FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("b", "iphone");
        // A null comment throws NullPointerException here, outside the try, so it is not delivered
        // as a result.
        Objects.requireNonNull(comment, "value == null");
        formBuilder.add("c", comment);
        final FormBody formBody = formBuilder.build();
        
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("User-Agent", "AndroidDevice");
        final CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
        // no-store keeps the POST and its reply out of the HTTP cache.
        cacheControlBuilder.noStore();
        final Request.Builder postBuilder = requestBuilder.cacheControl(cacheControlBuilder.build());
        postBuilder.method("POST", formBody);
        final Request request = postBuilder.build();
        
        PostResult postResult;
        try {
            final Call call = client.newCall(request);
            try (Response response = ((Call) call).execute()) {
                // Checked after the call returns and before any of the reply is read.
                throwIfCanceled();
                final int statusCode = response.code();
                if (!response.isSuccessful()) {
                    postResult = new PostResult(statusCode, null, null);
                } else {
                    final ResponseBody body = response.body();
                    // An empty body gives a status-only result; an unknown length (-1) still goes
                    // on to be parsed.
                    if ((body == null) || (body.contentLength() == 0L)) {
                        postResult = new PostResult(statusCode, null, null);
                    } else {
                        final MediaType mediaType = body.contentType();
                        // A declared non-XML type, e.g. text/html, is not parsed; a missing type
                        // is parsed anyway.
                        if ((mediaType != null) &&
                                !"xml".equalsIgnoreCase(mediaType.subtype())) {
                            postResult = new PostResult(statusCode, null, null);
                        } else {
                            try (InputStream in = body.byteStream()) {
                                final Pair<Integer, String> parsed = parseResponse(in);
                                Integer errorCode = parsed.first;
                                String message = parsed.second;
                                postResult = new PostResult(statusCode, errorCode, message);
                            }
                        }
                    }
                }
            }
        } catch (IOException | XmlPullParserException | OperationCanceledException e) {
            // The exception itself is delivered, so the receiver sees it in place of a PostResult.
            deliverResult(e, 0, 0);
            return null;
        }
        deliverResult(postResult, 0, 0);
        return null;
    }
    
    /**
     * Requires a commentPostResponse root and returns the code attribute and text of its error
     * child, either of which may be null. The loop stops at the first END_TAG it meets, which is
     * the root's end, because each child is consumed whole by nextText or skipped.
     */
    public final Pair<Integer, String> parseResponse(InputStream in)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the stream.
        parser.setInput(in, null);
        parser.nextTag();
        
        final String ns = null;
        parser.require(XmlPullParser.START_TAG,
                ns,
                "commentPostResponse");
        
        Integer errorCode = null;
        String message = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String tagName = parser.getName();
            switch (tagName) {
                case "error":
                    try {
                        // A missing or non-numeric code makes parseInt throw
                        // NumberFormatException, leaving errorCode unchanged; the finally still
                        // reads the element text. A later error element overwrites the message,
                        // and the code only when numeric.
                        errorCode = Integer.parseInt(parser.getAttributeValue(ns, "code"));
                    } catch (NumberFormatException ignored) {
                    
                    } finally {
                        message = parser.nextText();
                    }
                    break;
                default:
                    AppHelpers.skipCurrentTag(parser);
            }
        }
        return Pair.create(errorCode, message);
    }
}
