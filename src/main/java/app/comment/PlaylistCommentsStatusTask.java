/*
 * Asks the server whether comment posting is enabled for the playlist currently on a channel.
 * doInBackground builds a GET with m=comments_status and the channel number, applying
 * requestOptions as cache control when it is set. It parses an XML reply with parsePlaylistStatus
 * and delivers either a CommentsStatusResult or the caught exception through deliverResult, always
 * returning null.
 */
package app.comment;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Pair;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.AppHelpers;

import com.dalrato.wfmu.app.WFMUApplication;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;

public final class PlaylistCommentsStatusTask
        extends task.ContextTask {
    /**
     * This must be set before the task runs to affect the request; null leaves the client's
     * default cache behaviour.
     */
    public CacheControl requestOptions;

    //region Results

    public static final class CommentsStatusResult {
        public final int responseCode;
        /**
         * ID of the playlist.
         */
        public final Integer playlistId;
        /**
         * Null when the reply could not be parsed into a flag.
         */
        public final Boolean commentPostingEnabled;

        public CommentsStatusResult(int responseCode, Integer playlistId, Boolean commentPostingEnabled) {
            this.responseCode = responseCode;
            this.playlistId = playlistId;
            this.commentPostingEnabled = commentPostingEnabled;
        }
    }

    //endregion

    public PlaylistCommentsStatusTask(
            Context context,
            @Nullable CancellationSignal cancellationSignal
    ) {
        super(context, cancellationSignal);
    }

    @Override
    public @Nullable Object doInBackground(Object[] params) {
        // The caller must pass an Integer array whose first element is the channel ID, because the
        // cast and the unboxing below fail otherwise.
        final Integer[] taskParams = (Integer[]) params;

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

        final int channelId = taskParams[0];

        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.get();
        final HttpUrl.Builder httpUrlBuilder = WFMUApplication.newWfmuUrlBuilder();
        httpUrlBuilder.addPathSegment("current_playlist_xml.php");
        httpUrlBuilder.addQueryParameter("m", "comments_status");
        httpUrlBuilder.addQueryParameter("c", String.valueOf(channelId));
        requestBuilder.url(httpUrlBuilder.build());
        if (requestOptions != null) {
            requestBuilder.cacheControl(requestOptions);
        }

        final Request httpRequest = requestBuilder.build();

        // Perform the request
        final CommentsStatusResult result;
        try {
            final Call httpCall = client.newCall(httpRequest);
            try (final Response response = httpCall.execute()) {
                // A cancel made during the network call surfaces here as
                // OperationCanceledException and is delivered as the error.
                throwIfCanceled();

                if (!response.isSuccessful()) {
                    // Failed
                    result = new CommentsStatusResult(response.code(), null, null);
                } else {
                    final ResponseBody body = response.body();
                    final MediaType type = body.contentType();
                    // A zero length or a declared non-xml subtype gives a result with only the
                    // HTTP code, while an unknown length (-1) or a missing type goes on to
                    // parsing.
                    if (body.contentLength() == 0 || (type != null && !"xml".equalsIgnoreCase(type.subtype()))) {
                        result = new CommentsStatusResult(response.code(), null, null);
                    } else {
                        try (final InputStream in = body.byteStream()) {
                            final Pair<Integer, Boolean> status = parsePlaylistStatus(in);
                            result = new CommentsStatusResult(response.code(), status.first, status.second);
                        }
                    }
                }
            }
        } catch (IOException | XmlPullParserException | OperationCanceledException e) {
            deliverResult(e);
            return null;
        }

        deliverResult(result);
        return null;
    }

    /**
     * Reads only the attributes of the root playlist element, and require throws if the root has
     * another name.
     */
    public final Pair<Integer, Boolean> parsePlaylistStatus(@NonNull InputStream in) throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "playlist");

        Integer playlistId = null;
        Boolean commentPostEnabled = null;

        try {
            // Extract playlist ID
            playlistId = Integer.parseInt(parser.getAttributeValue(null, "id"));
            // The flag is true only for the number 1, so any other number gives false. If id fails
            // to parse, both values stay null; if only the flag fails, the ID is kept.
            commentPostEnabled = (Integer.parseInt(parser.getAttributeValue(null, "commentPostingEnabled")) == 1);
        } catch (NumberFormatException e) {
            // Ignored
        }
        // Skips the rest of the root element after its attributes have been read.
        AppHelpers.skipCurrentTag(parser);

        return Pair.create(playlistId, commentPostEnabled);
    }
}
