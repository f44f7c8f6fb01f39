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

import app.task.ContextTask;
import app.util.AppHelpers;
import qe.a0_2;
import qe.c0_2;
import qe.d0_2;
import qe.h0_2;
import qe.h_2;
import qe.i_2;
import qe.j0_2;
import qe.t_2;
import qe.w_2;
import qe.y_2;

/**
 * Posts one comment as a form and hands a PostResult, or the caught exception, to finish;
 * doInBackground itself always returns null.
 */
public final class CommentPostTask extends ContextTask {
    /**
     * errorCode and message stay null unless a successful XML body was parsed.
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
    
    @Override
    public Object doInBackground(Object[] params) {
        // params must be a String[] whose first entry is the comment text.
        final String[] p = (String[]) params;
        
        // No context or an early cancel returns before finish is called, so no result is reported.
        if ((getContext() == null) || isCancelled()) {
            return null;
        }
        
        final a0_2 client = WFMUApplication.getHttpClient();
        if (client == null) {
            return null;
        }
        
        final String comment = p[0];
        
        final w_2.a urlBuilder = WFMUApplication.newWfmuUrlBuilder();
        urlBuilder.b("playlistcommentpost.php");
        urlBuilder.c("p", String.valueOf(1));
        final w_2 url = urlBuilder.d();
        
        // form-encoded field names and values
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> values = new ArrayList<>();
        names.add(w_2.c("b", " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true, null));
        values.add(w_2.c("iphone", " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true, null));
        // A null comment throws NullPointerException here, outside the exceptions caught below.
        Objects.requireNonNull(comment, "value == null");
        names.add(w_2.c("c", " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true, null));
        values.add(w_2.c(comment, " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true, null));
        final t_2 formBody = new t_2(names, values);
        
        final d0_2.a requestBuilder = new d0_2.a();
        requestBuilder.h(url);
        requestBuilder.c.a("User-Agent", "AndroidDevice");
        final h_2.a cacheControlBuilder = new h_2.a();
        cacheControlBuilder.b = true;
        final d0_2.a postBuilder = requestBuilder.b(new h_2(cacheControlBuilder));
        postBuilder.f("POST", formBody);
        final d0_2 request = postBuilder.a();
        
        PostResult postResult;
        try {
            final i_2 call = client.a(request);
            try (h0_2 response = ((c0_2) call).a()) {
                throwIfCancelled();
                final int statusCode = response.d;
                // Non-success, empty and non-XML responses all carry only the status code, which
                // the handler turns into an HTTP error or unknown-code message.
                if (!response.m()) {
                    postResult = new PostResult(statusCode, null, null);
                } else {
                    final j0_2 body = response.h;
                    if ((body == null) || (body.n() == 0L)) {
                        postResult = new PostResult(statusCode, null, null);
                    } else {
                        final y_2 mediaType = body.q();
                        // A body with no declared type is still parsed.
                        if ((mediaType != null) &&
                                !"xml".equalsIgnoreCase(mediaType.c)) {
                            postResult = new PostResult(statusCode, null, null);
                        } else {
                            try (InputStream in = body.m()) {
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
            // Failures and cancellation are reported as the exception object itself, not as a
            // PostResult.
            finish(e, 0, 0);
            return null;
        }
        finish(postResult, 0, 0);
        return null;
    }
    
    /**
     * The root must be commentPostResponse, else XmlPullParserException. Example: an error element
     * with code "0" and text "ok" gives (0, "ok").
     */
    public final Pair<Integer, String> parseResponse(InputStream in)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        
        final String ns = null;
        parser.require(XmlPullParser.START_TAG,
                ns,
                "commentPostResponse");
        
        Integer errorCode = null;
        String message = null;
        // Stops at the root's end tag; every child is either read by nextText or skipped. A later
        // error element overrides an earlier one.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String tagName = parser.getName();
            switch (tagName) {
                case "error":
                    try {
                        // A missing or non-numeric code leaves errorCode null; the finally still
                        // reads the element text.
                        errorCode = Integer.parseInt(parser.getAttributeValue(ns, "code"));
                    } catch (NumberFormatException ignored) {
                    
                    } finally {
                        message = parser.nextText();
                    }
                    break;
                default:
                    AppHelpers.skipXmlElement(parser);
            }
        }
        return Pair.create(errorCode, message);
    }
}
