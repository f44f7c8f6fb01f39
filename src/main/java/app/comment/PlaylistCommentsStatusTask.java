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

import qe.a0_2;
import qe.d0_2;
import qe.h0_2;
import qe.h_2;
import qe.i_2;
import qe.j0_2;
import qe.w_2;
import qe.y_2;

public final class PlaylistCommentsStatusTask
        extends a6.ContextTask {
    public h_2 requestOptions;

    //region Results

    public static final class CommentsStatusResult {
        public final int responseCode;
        /**
         * ID of the playlist.
         */
        public final Integer playlistId;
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
        final Integer[] taskParams = (Integer[]) params;

        if (getContext() == null) {
            // Null context
            return null;
        }

        if (isCanceled()) {
            // Cancelled
            return null;
        }

        final a0_2 client = WFMUApplication.getHttpClient();
        if (client == null) {
            return null;
        }

        final int channelId = taskParams[0];

        final d0_2.a requestBuilder = new d0_2.a();
        requestBuilder.c();
        final w_2.a httpUrlBuilder = WFMUApplication.newWfmuUrlBuilder();
        httpUrlBuilder.b("current_playlist_xml.php");
        httpUrlBuilder.c("m", "comments_status");
        httpUrlBuilder.c("c", String.valueOf(channelId));
        requestBuilder.h(httpUrlBuilder.d());
        if (requestOptions != null) {
            requestBuilder.b(requestOptions);
        }

        final d0_2 httpRequest = requestBuilder.a();

        // Perform the request
        final CommentsStatusResult result;
        try {
            final i_2 httpCall = client.a(httpRequest);
            try (final h0_2 response = httpCall.a()) {
                checkNotCanceled();

                if (!response.m()) {
                    // Failed
                    result = new CommentsStatusResult(response.d, null, null);
                } else {
                    final j0_2 body = response.h;
                    final y_2 type = body.q();
                    if (body.n() == 0 || (type != null && !"xml".equalsIgnoreCase(type.c))) {
                        result = new CommentsStatusResult(response.d, null, null);
                    } else {
                        try (final InputStream in = body.m()) {
                            final Pair<Integer, Boolean> status = parsePlaylistStatus(in);
                            result = new CommentsStatusResult(response.d, status.first, status.second);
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
            commentPostEnabled = (Integer.parseInt(parser.getAttributeValue(null, "commentPostingEnabled")) == 1);
        } catch (NumberFormatException e) {
            // Ignored
        }
        AppHelpers.skipXmlElement(parser);

        return Pair.create(playlistId, commentPostEnabled);
    }
}
