package app.stream;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.dalrato.wfmu.service.upstream.WFMUOkHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import app.playlist.PlsParser;
import app.util.AppHelpers;
import app.util2.ViewUtils2;

import k8.p_2;

import l8.r_2;

import qe.c0_2;
import qe.d0_2;
import qe.h0_2;
import qe.j0_2;
import qe.w_2;
import qe.y_2;

import v1.u_2;

import util.function.z_2;

import z1.a0_2;

/**
 * Before opening, resolves a PLS or M3U8 playlist URL to one of the stream URLs it lists.
 */
public class PlaylistHttpDataSource extends WFMUOkHttpDataSource {

    public static boolean isPlaylistMimeType(
            final @NonNull y_2 mimeType) {
        return isPlsMimeType(mimeType) || isM3u8MimeType(mimeType);
    }

    public static boolean isM3u8MimeType(
            final @NonNull y_2 mimeType) {
        final String majorType = mimeType.b;
        final String subtype = mimeType.c;
        // Accepts application or audio with mpegURL or x-mpegURL, case-insensitively, e.g.
        // "audio/x-mpegurl".
        return u_2.l0("application", "audio").h0(new TypePredicate(majorType), 0) &&
                u_2.l0("mpegURL", "x-mpegURL").h0(new SubtypePredicate(subtype), 0);
    }

    public static boolean isPlsMimeType(
            final @NonNull y_2 mimeType) {
        return "audio".equalsIgnoreCase(mimeType.b) &&
                "x-scpls".equalsIgnoreCase(mimeType.c);
    }

    public interface ResponseErrorFactory {
        @NonNull IOException createException(
                @NonNull d0_2 request, @NonNull h0_2 response);
    }

    public PlaylistHttpDataSource(
            final qe.i_2.a callFactory,
            final String userAgent,
            final r_2<String> contentTypePredicate,
            final qe.h_2 cacheControl,
            final p_2 defaultRequestProperties,
            final Context cacheContext) {
        super(callFactory, userAgent,
                contentTypePredicate,
                cacheControl,
                defaultRequestProperties,
                cacheContext);
    }

    @Override
    public k8.i_2 resolveDataSpec(qe.i_2.a callFactory, k8.i_2 dataSpec)
            throws HttpDataSource.HttpDataSourceException {

        // Upgraded to HTTPS first; the data spec is replaced only when the URI actually changed.
        final Uri uri = ViewUtils2.upgradeUriToHttps(dataSpec.a_4);
        if (!uri.equals(dataSpec.a_4)) {
            dataSpec = dataSpec.b(uri);
        }

        try {
            final w_2 url = w_2.n(dataSpec.a_4.toString());
            if (url == null) {
                // Shouldn't happen...
                return dataSpec;
            }
            final w_2 newUrl = resolvePlaylist(
                    url, callFactory, createRequestBuilder(dataSpec), new InvalidResponseCodeFactory(dataSpec));
            if (!newUrl.equals(url)) {
                final Uri newUri = Uri.parse(newUrl.i);
                if (newUri != null) {
                    dataSpec = dataSpec.b(newUri);
                }
            }
            return dataSpec;
        } catch (IOException ex) {
            throw new HttpDataSource.HttpDataSourceException(
                    ex.getLocalizedMessage(), ex, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }
    }

    @NonNull
    public static w_2 resolvePlaylist(
            final @NonNull w_2 url, final qe.i_2.a callFactory,
            final d0_2.a requestBuilder,
            final @NonNull ResponseErrorFactory errorFactory) throws IOException {
        w_2 resolvedUrl = url;

        String path = url.i;
        final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String requestFileExtension = MimeTypeMap.getFileExtensionFromUrl(path);
        // An empty or unknown extension means no playlist, so no request is made.
        String requestMimeType = TextUtils.isEmpty(requestFileExtension) ?
                null : mimeTypeMap.getMimeTypeFromExtension(requestFileExtension);
        final y_2 requestMediaType = requestMimeType == null ? null : y_2.b(requestMimeType);
        if (requestMediaType == null || (!isPlaylistMimeType(requestMediaType))) {
            // Not a playlist link, assume unwrapped...
            return resolvedUrl;
        }

        w_2 newUrl = resolvedUrl;

        requestBuilder.d();
        requestBuilder.c.e("Range");
        final d0_2 headRequest = requestBuilder.a();
        final y_2 responseMediaType;
        try {
            try (h0_2 responseHead = ((c0_2) callFactory.a(headRequest)).a()) {
                if (!responseHead.m()) {
                    // Unsuccessful responses throw through errorFactory rather than falling back
                    // to url.
                    throw errorFactory.createException(headRequest, responseHead);
                }
                responseMediaType = responseHead.h.q();
            }
        } finally {
            // Runs whether or not the HEAD request succeeded.
            requestBuilder.c.e("Connection");
        }

        // The server must also report a playlist type; otherwise the URL is used directly.
        if (responseMediaType == null || (!isPlaylistMimeType(responseMediaType))) {
            // Not a playlist link, assume unwrapped...
            return resolvedUrl;
        }

        requestBuilder.c();
        requestBuilder.c.e("Range");
        final d0_2 getRequest =
                requestBuilder.a();

        try (h0_2 response = ((c0_2) callFactory.a(getRequest)).a()) {
            if (!response.m()) {
                throw errorFactory.createException(getRequest, response);
            }

            final j0_2 body = response.h;
            if (!responseMediaType.equals(body.q())) {
                // Content-Type differs from the one reported for the HEAD request
                return resolvedUrl;
            }

            try (InputStream inputStream = body.m()) {
                final u_2 uriStream;
                // PLS uses each entry's uri; M3U8 parses each non-comment line as a URI; other
                // types give an empty list.
                if (isPlsMimeType(responseMediaType)) {
                    uriStream = new u_2(null, new z1.u_2(
                            new a0_2(new y1.b_2(PlsParser.parse(inputStream)), UrlExtractor.INSTANCE),
                            new z_2()));
                } else if (isM3u8MimeType(responseMediaType)) {
                    uriStream = new u_2(null, new a0_2(
                            new z1.u_2(new y1.b_2(AppHelpers.readLinesSkippingComments(inputStream)), new z_2()),
                            (w1.i_2<String, Uri>) Uri::parse));
                } else {
                    uriStream = u_2.x();
                }

                final List uriList = (List) uriStream.g(v1.g_2.b());
                // Prefer the first AAC entry, else pick one at random
                final z1.u_2 aacUris = new z1.u_2(u_2.i0(uriList).b, new AacUriPredicate(mimeTypeMap));
                // Empty when no entry has an AAC-type extension.
                final v1.r_2 firstAacUri = aacUris.hasNext() ? new v1.r_2(aacUris.next()) : v1.r_2.b;
                final Object firstUri = firstAacUri.a;
                final Uri targetUri = (Uri) (firstUri != null ? firstUri :
                        (uriList.isEmpty() ? null : uriList.get(new Random().nextInt(uriList.size()))));
                if (targetUri != null) {
                    try {
                        // The chosen entry is upgraded to HTTPS too; a malformed URL becomes an
                        // IOException.
                        newUrl = w_2.j(ViewUtils2.upgradeUriToHttps(targetUri).toString());
                    } catch (IllegalArgumentException ex2) {
                        throw new IOException("If {@code url} is not a well-formed HTTP or HTTPS URL", ex2);
                    }
                }
            }

            return newUrl;
        }
    }

}
