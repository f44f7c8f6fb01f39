/*
 * Rewrites a DataSpec before the stream opens. The URI first passes through an HTTPS upgrade. If
 * its extension maps to a PLS or M3U8 type, resolvePlaylist confirms the type with a HEAD request,
 * downloads the playlist with a GET, and swaps the URI for one entry, preferring the first AAC
 * entry and otherwise picking at random. Network and parse failures surface from resolveDataSpec
 * as an HttpDataSourceException of the open type.
 */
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

import com.google.android.exoplayer2.upstream.HttpDataSource.RequestProperties;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Predicate;

import com.annimon.stream.operator.ObjMap;
import okhttp3.CacheControl;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Optional;
import com.google.android.exoplayer2.upstream.DataSpec;

public class PlaylistHttpDataSource extends WFMUOkHttpDataSource {

    public static boolean isPlaylistMimeType(
            final @NonNull MediaType mimeType) {
        return isPlsMimeType(mimeType) || isM3u8MimeType(mimeType);
    }

    public static boolean isM3u8MimeType(
            final @NonNull MediaType mimeType) {
        final String majorType = mimeType.type();
        final String subtype = mimeType.subtype();
        // Both type and subtype must match, ignoring case. For example, audio/x-mpegURL matches,
        // but application/vnd.apple.mpegurl does not.
        return Stream.of("application", "audio").anyMatch(new TypePredicate(majorType)) &&
                Stream.of("mpegURL", "x-mpegURL").anyMatch(new SubtypePredicate(subtype));
    }

    public static boolean isPlsMimeType(
            final @NonNull MediaType mimeType) {
        return "audio".equalsIgnoreCase(mimeType.type()) &&
                "x-scpls".equalsIgnoreCase(mimeType.subtype());
    }

    /**
     * Lets the caller choose which IOException a failed HEAD or GET becomes. resolvePlaylist
     * throws whatever this returns.
     */
    public interface ResponseErrorFactory {
        @NonNull IOException createException(
                @NonNull Request request, @NonNull Response response);
    }

    public PlaylistHttpDataSource(
            final Call.Factory callFactory,
            final String userAgent,
            final Predicate<String> contentTypePredicate,
            final CacheControl cacheControl,
            final HttpDataSource.RequestProperties defaultRequestProperties,
            final Context cacheContext) {
        super(callFactory, userAgent,
                contentTypePredicate,
                cacheControl,
                defaultRequestProperties,
                cacheContext);
    }

    @Override
    public DataSpec resolveDataSpec(Call.Factory callFactory, DataSpec dataSpec)
            throws HttpDataSource.HttpDataSourceException {

        // The DataSpec is rebuilt only when the upgrade returns a different URI.
        final Uri uri = ViewUtils2.upgradeUriToHttps(dataSpec.uri);
        if (!uri.equals(dataSpec.uri)) {
            dataSpec = dataSpec.withUri(uri);
        }

        try {
            // OkHttp's parse returns null for anything that is not a valid http or https URL.
            final HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
            if (url == null) {
                // Shouldn't happen...
                return dataSpec;
            }
            // The builder made from the DataSpec is reused for both the HEAD and the GET.
            final HttpUrl newUrl = resolvePlaylist(
                    url, callFactory, createRequestBuilder(dataSpec), new InvalidResponseCodeFactory(dataSpec));
            // The spec changes only when a playlist actually yielded a different URL.
            if (!newUrl.equals(url)) {
                final Uri newUri = Uri.parse(newUrl.toString());
                if (newUri != null) {
                    dataSpec = dataSpec.withUri(newUri);
                }
            }
            return dataSpec;
        } catch (IOException ex) {
            // Any IOException, including one from the error factory, is rethrown with the current
            // DataSpec as an open failure.
            throw new HttpDataSource.HttpDataSourceException(
                    ex.getLocalizedMessage(), ex, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN);
        }
    }

    @NonNull
    public static HttpUrl resolvePlaylist(
            final @NonNull HttpUrl url, final Call.Factory callFactory,
            final Request.Builder requestBuilder,
            final @NonNull ResponseErrorFactory errorFactory) throws IOException {
        HttpUrl resolvedUrl = url;

        String path = url.toString();
        final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The extension check comes first, so links that are not playlists cost no network
        // request. For example, a URL with no extension returns at once.
        String requestFileExtension = MimeTypeMap.getFileExtensionFromUrl(path);
        String requestMimeType = TextUtils.isEmpty(requestFileExtension) ?
                null : mimeTypeMap.getMimeTypeFromExtension(requestFileExtension);
        final MediaType requestMediaType = requestMimeType == null ? null : MediaType.parse(requestMimeType);
        if (requestMediaType == null || (!isPlaylistMimeType(requestMediaType))) {
            // Not a playlist link, assume unwrapped...
            return resolvedUrl;
        }

        HttpUrl newUrl = resolvedUrl;

        // Turns the shared builder into a HEAD request without Range, so the probe covers the
        // whole resource.
        requestBuilder.head();
        requestBuilder.removeHeader("Range");
        final Request headRequest = requestBuilder.build();
        final MediaType responseMediaType;
        try {
            try (Response responseHead = ((Call) callFactory.newCall(headRequest)).execute()) {
                if (!responseHead.isSuccessful()) {
                    throw errorFactory.createException(headRequest, responseHead);
                }
                responseMediaType = responseHead.body().contentType();
            }
        } finally {
            // Runs whether the HEAD succeeds or throws, so the later GET is built without a
            // Connection header.
            requestBuilder.removeHeader("Connection");
        }

        // The server's reported type decides, so a .pls link served as audio is played directly.
        if (responseMediaType == null || (!isPlaylistMimeType(responseMediaType))) {
            // Not a playlist link, assume unwrapped...
            return resolvedUrl;
        }

        // Switches the same builder back to GET, again without Range.
        requestBuilder.get();
        requestBuilder.removeHeader("Range");
        final Request getRequest =
                requestBuilder.build();

        try (Response response = ((Call) callFactory.newCall(getRequest)).execute()) {
            if (!response.isSuccessful()) {
                throw errorFactory.createException(getRequest, response);
            }

            final ResponseBody body = response.body();
            // The GET must report a type equal to the HEAD's, or the original URL is kept.
            if (!responseMediaType.equals(body.contentType())) {
                // Content-Type differs from the one reported for the HEAD request
                return resolvedUrl;
            }

            try (InputStream inputStream = body.byteStream()) {
                final Stream uriStream;
                // PLS entries are mapped to their URIs and nulls are dropped. M3U8 non-comment
                // lines have nulls dropped and are then parsed as URIs.
                if (isPlsMimeType(responseMediaType)) {
                    uriStream = Stream.of(new ObjFilter(
                            new ObjMap(new LazyIterator(PlsParser.parse(inputStream)), UrlExtractor.INSTANCE),
                            Predicate.Util.notNull()));
                } else if (isM3u8MimeType(responseMediaType)) {
                    uriStream = Stream.of(new ObjMap(
                            new ObjFilter(new LazyIterator(AppHelpers.readLinesSkippingComments(inputStream)), Predicate.Util.notNull()),
                            (Function<String, Uri>) Uri::parse));
                } else {
                    uriStream = Stream.empty();
                }

                // Collected into a list so it can be scanned for AAC and indexed for the random
                // pick.
                final List uriList = (List) uriStream.collect(Collectors.toList());
                // Prefer the first AAC entry, else pick one at random
                final ObjFilter aacUris = new ObjFilter(Stream.of(uriList).iterator(), new AacUriPredicate(mimeTypeMap));
                // Only the first AAC match is used.
                final Optional firstAacUri = aacUris.hasNext() ? Optional.of(aacUris.next()) : Optional.empty();
                final Object firstUri = firstAacUri.orElse(null);
                // An empty list leaves targetUri null, so newUrl stays the original URL.
                final Uri targetUri = (Uri) (firstUri != null ? firstUri :
                        (uriList.isEmpty() ? null : uriList.get(new Random().nextInt(uriList.size()))));
                if (targetUri != null) {
                    try {
                        // A relative or non-HTTP entry makes HttpUrl.get throw, which is rethrown
                        // as an IOException.
                        newUrl = HttpUrl.get(ViewUtils2.upgradeUriToHttps(targetUri).toString());
                    } catch (IllegalArgumentException ex2) {
                        throw new IOException("If {@code url} is not a well-formed HTTP or HTTPS URL", ex2);
                    }
                }
            }

            return newUrl;
        }
    }

}
