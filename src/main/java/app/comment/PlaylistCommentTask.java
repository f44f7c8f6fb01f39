/*
 * Sends one playlist comment as a form POST and reports the outcome to the task's listener instead
 * of through the return value. doInBackground reads the params, derives a device identifier, and
 * encrypts two identifying strings with xteaEncrypt. It then posts the form and, when the reply is
 * XML, passes it to parseCommentResponse to pull out an error code and a token. Every path returns
 * null, and the CommentPostResult or the caught exception goes out through deliverResult.
 */
package app.comment;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Base64;
import android.util.Pair;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.AppHelpers;
import app.util.ints.IntArrayHolder;

import com.dalrato.wfmu.app.WFMUApplication;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.ResponseBody;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;

import com.google.firebase.FirebaseApp;

/**
 * Posts playlist comments to the server.
 */
public final class PlaylistCommentTask extends task.ContextTask<PlaylistCommentTask.CommentPostParams, Void, Object> {
    // XTEA key
    public static final int[] key = {
            0x00000000,
            0x00000000,
            0x00000000,
            0x00000000,
    };

    /**
     * The cancellation signal given here is checked later through isCanceled before the request
     * and throwIfCanceled after it.
     */
    public PlaylistCommentTask(
            Context context,
            @Nullable CancellationSignal cancellationSignal
    ) {
        super(context, cancellationSignal, null);
    }

    @Override
    public @Nullable Object doInBackground(CommentPostParams... params) {
        // Exactly one params object is expected, and only taskParams[0] is read below.
        final CommentPostParams[] taskParams = (CommentPostParams[]) params;
        assert taskParams.length == 1;

        // These early returns skip deliverResult, so the listener receives neither a result nor an
        // error.
        if (getContext() == null) {
            // Null context
            return null;
        }

        if (isCanceled()) {
            // Cancelled
            return null;
        }

        final OkHttpClient client = WFMUApplication.getHttpClient();
        if (client == null) {
            return null;
        }

        final CommentPostParams params1 = taskParams[0];
        final IntArrayHolder xteaCipher = new IntArrayHolder(key);

        // Device ID derived from the Firebase instance ID, random when there is no instance
        final FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance(FirebaseApp.getInstance());
        final UUID deviceUuid;
        if (firebaseInstanceId == null) {
            deviceUuid = UUID.randomUUID();
        } else {
            // nameUUIDFromBytes gives a name-based UUID, so the same instance ID always yields the
            // same device ID across runs, while the random branch gives a new ID on every call.
            deviceUuid = UUID.nameUUIDFromBytes(firebaseInstanceId.getId().getBytes());
        }
        final String deviceId = deviceUuid.toString();

        // For playlistId 42 these become "playlist-42" and "playlist-42-" followed by the device
        // UUID.
        final String sampleg = "playlist-" + params1.playlistId;
        final String Gvalue = "playlist-" + params1.playlistId + "-" + deviceId;

        final FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("a", params1.author);
        // A comment that trimOrNull turns into null is sent as the empty string.
        formBuilder.add("b", AppHelpers.valueOrDefault(AppHelpers.trimOrNull(params1.comment), ""));
        formBuilder.add("c", params1.contact);
        formBuilder.add("d", "iphone");
        // Both encrypted values are Base64 encoded without line breaks so each fits in a single
        // form field.
        formBuilder.add("e", Base64.encodeToString(xteaEncrypt(xteaCipher, sampleg), Base64.NO_WRAP));
        formBuilder.add("f", Base64.encodeToString(xteaEncrypt(xteaCipher, Gvalue), Base64.NO_WRAP));
        final FormBody formBody = formBuilder.build();

        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.method("POST", formBody);
        requestBuilder.addHeader("User-Agent", "AndroidDevice");
        final CacheControl.Builder cachePolicyBuilder = new CacheControl.Builder();
        // noStore keeps the request and its reply out of the HTTP cache, so every post goes to the
        // server.
        cachePolicyBuilder.noStore();
        requestBuilder.cacheControl(cachePolicyBuilder.build());
        final HttpUrl.Builder httpUrlBuilder = WFMUApplication.newWfmuUrlBuilder();
        httpUrlBuilder.addPathSegment("playlistcommentpost.php");
        requestBuilder.url(httpUrlBuilder.build());

        final Request httpRequest = requestBuilder.build();

        // Perform the request
        final CommentPostResult result;
        try {
            final Call httpCall = client.newCall(httpRequest);
            // Try-with-resources closes the response and its body on every path. Calling
            // throwIfCanceled after execute lets a cancel made during the network call end the
            // task through OperationCanceledException, which is caught below.
            try (final Response response = httpCall.execute()) {
                throwIfCanceled();

                final int responseCode = response.code();

                if (!response.isSuccessful()) {
                    // Failed
                    final Bundle params2 = new Bundle(2);
                    params2.putString("f_value", Gvalue);
                    params2.putInt("response_code", responseCode);
                    result = new CommentPostResult(
                            taskParams[0], responseCode, null, null);
                } else {
                    final ResponseBody body = response.body();
                    // contentLength is -1 when the length is unknown, so only an explicit zero
                    // length counts as empty, and an unknown length goes on to the type check and
                    // parsing.
                    if (body == null || body.contentLength() == 0) {
                        // Successful, no errors?
                        result = new CommentPostResult(
                                taskParams[0], responseCode, null, null);
                    } else {
                        // Make sure the type is as expected
                        final MediaType type = body.contentType();
                        // A missing content type is treated as XML and parsed, and only a declared
                        // non-xml subtype skips parsing. For example, text/xml and application/xml
                        // are parsed, but text/html is not.
                        if (type != null && !"xml".equalsIgnoreCase(type.subtype())) {
                            // Successful, unknown type
                            result = new CommentPostResult(
                                    taskParams[0], responseCode, null, null);
                        } else {
                            final Pair<Integer, String> commentResult;
                            try (final InputStream in = body.byteStream()) {
                                commentResult = parseCommentResponse(in);
                            }

                            // Set all non-null values
                            if (commentResult.first == null || commentResult.first > 0) {
                                final Bundle params2 = new Bundle(3);
                                params2.putString("f_value", Gvalue);
                                if (commentResult.second != null) {
                                    params2.putString("token", commentResult.second);
                                }
                                if (commentResult.first != null) {
                                    params2.putInt("error_code", commentResult.first);
                                }
                            }
                            // A null errorCode means there was no error element or its code
                            // attribute was not a number.
                            result = new CommentPostResult(taskParams[0], responseCode, commentResult.first, commentResult.second);
                        }
                    }
                }
            }
        } catch (IOException | XmlPullParserException | OperationCanceledException e) {
            // Network, parse and cancellation failures all deliver the exception itself instead of
            // a CommentPostResult, so the listener must check the type of what it receives.
            deliverResult(e, 0, 0);
            return null;
        }

        deliverResult(result, 0, 0);
        return null;
    }

    /**
     * require throws XmlPullParserException unless the first element is commentPreviewResponse.
     * The loop stops at the first END_TAG it meets, so each child has to be consumed fully by
     * skipCurrentTag or nextText. A later error or token element overwrites an earlier one.
     */
    public final Pair<Integer, String> parseCommentResponse(@NonNull InputStream in) throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "commentPreviewResponse");

        Integer errorCode = null;
        String token = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "error":
                    try {
                        // A missing code attribute makes parseInt throw NumberFormatException just
                        // as a non-numeric one does, and either case leaves errorCode unchanged.
                        // The finally block still skips the element so the loop stays at this
                        // level.
                        errorCode = Integer.parseInt(parser.getAttributeValue(null, "code"));
                    } catch (NumberFormatException e) {
                        // Ignored
                    } finally {
                        AppHelpers.skipCurrentTag(parser);
                    }
                    break;
                case "token":
                    // nextText returns the element's text and leaves the parser on the token's end
                    // tag.
                    token = parser.nextText();
                    break;
                default:
                    AppHelpers.skipCurrentTag(parser);
                    break;
            }
        }

        return Pair.create(errorCode, token);
    }

    /**
     * Immutable input for one post: author and contact go into form fields a and c as given, while
     * comment is trimmed first.
     */
    public static final class CommentPostParams {
        public final int playlistId;
        public final String author;
        public final String comment;
        public final String contact;

        public CommentPostParams(int playlistId, String author, String comment, String contact) {
            this.playlistId = playlistId;
            this.author = author;
            this.comment = comment;
            this.contact = contact;
        }
    }

    public static final class CommentPostResult {
        public final int responseCode;
        public final Integer errorCode;
        public final String token;

        public CommentPostResult(
                CommentPostParams commentPostParams,
                int responseCode,
                Integer errorCode,
                String token
        ) {
            this.responseCode = responseCode;
            this.errorCode = errorCode;
            this.token = token;
        }
    }

    /**
     * Converts value to UTF-8 and zero-pads a copy to a multiple of 8 bytes. Each 8-byte block is
     * read as two big-endian ints and put through 32 rounds that add delta to sum and mix in key
     * words chosen from sum. The block is then written back in place. An empty string yields an
     * empty array.
     */
    public static byte[] xteaEncrypt(@NonNull IntArrayHolder xteaCipher, @NonNull String value) {
        // Make sure the length is a multiple of 8
        byte[] toEncrypt = value.getBytes(StandardCharsets.UTF_8);
        if ((toEncrypt.length % 8) != 0) {
            // Pad to be multiple to 8
            final int expectdLength = (toEncrypt.length / 8 + 1) * 8;
            toEncrypt = Arrays.copyOf(toEncrypt, expectdLength);
        }

        int input[] = new int[2];
        int byteidx = 0;

        for (int i = 0; i < toEncrypt.length / 8; i++) {
            input[0] = AppHelpers.readIntBigEndian(byteidx, toEncrypt);
            int offset = byteidx + 4;
            input[1] = AppHelpers.readIntBigEndian(offset, toEncrypt);

            // sum restarts for every block, so each block is processed on its own with the same
            // round schedule.
            long sum = 0;
            long delta = 0x9e3779b9L;
            int N = 32;

            for (int j = 0; j < N; j++) {
                // The right side is computed as a long, and the compound assignment narrows it
                // back to int, keeping the low 32 bits.
                input[0] += (((input[1] << 4) ^ (input[1] >>> 5)) + (input[1])) ^ (sum + key[(int) (sum & 3)]);

                sum += delta;
                input[1] += (((input[0] << 4) ^ (input[0] >>> 5)) + (input[0])) ^ (sum + key[(int) ((sum & 0x1933) >>> 11)]);
            }

            // The result overwrites the padded copy, so the returned array has the padded length.
            AppHelpers.writeIntBigEndian(input[0], byteidx, toEncrypt);
            AppHelpers.writeIntBigEndian(input[1], offset, toEncrypt);

            byteidx += 8;
        }

        return toEncrypt;
    }
}
