/*
 * Extends the playlist-resolving HTTP source to request ICY in-stream metadata. The constructor
 * sets the Icy-Metadata request header to 1. When the server answers with a positive icy-metaint,
 * getResponseStream wraps the body in an IcyMetadataInputStream. That stream strips the metadata
 * blocks from the audio and writes parsed pairs back into this object, then notifies its
 * metadata-aware listeners. getResponseHeaders hides icy-metaint so the player reads the body as
 * plain audio.
 */
package app.stream;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.metadata.KeyValuePair;

import com.google.android.exoplayer2.upstream.HttpDataSource.RequestProperties;
import com.google.android.exoplayer2.upstream.TransferListener;

import com.annimon.stream.function.Predicate;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.CacheControl;
import okhttp3.Call;
import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class IcyHttpDataSource extends PlaylistHttpDataSource implements IcyMetadataInputStream.MetadataListener {

    /**
     * Last pair reported to listeners. IcyMetadataInputStream compares each parsed pair against it
     * and overwrites it, so only changes are reported.
     */
    @Nullable public KeyValuePair metadata;

    public IcyHttpDataSource(
            final Call.Factory callFactory,
            final String userAgent,
            final Predicate<String> contentTypePredicate,
            final CacheControl cacheControl,
            final HttpDataSource.RequestProperties defaultRequestProperties,
            final Context cacheContext,
            final TransferListener transferListener) {
        super(callFactory, userAgent,
                null,
                cacheControl,
                defaultRequestProperties,
                cacheContext);
        // Registers the listener passed in. Metadata changes reach only registered listeners that
        // also implement NetworkAwareTransferListener.
        addTransferListener(transferListener);
        final String icyMetadata = String.valueOf(1);
        final HttpDataSource.RequestProperties properties = requestProperties;
        // Locks the shared request properties while adding the header, so requests built from them
        // ask the server for metadata.
        synchronized (properties) {
            properties.set("Icy-Metadata", icyMetadata);
        }
    }

    @Override
    public InputStream getResponseStream(final @NonNull Response response) {
        final ResponseBody body = response.body();
        // A response without a body yields null.
        final InputStream inputStream = body == null ? null : body.byteStream();
        if (inputStream == null) {
            return null;
        }

        // A missing, non-numeric, zero or negative icy-metaint returns the raw stream. For
        // example, "16000" produces a stream that consumes one metadata block after every 16000
        // audio bytes.
        String metadataIntervalHeader = response.headers().get("icy-metaint");
        if (metadataIntervalHeader == null) {
            return inputStream;
        }

        int metadataInterval;
        try {
            metadataInterval = Integer.parseInt(metadataIntervalHeader);
        } catch (NumberFormatException ex) {
            return inputStream;
        }
        if (metadataInterval <= 0) {
            return inputStream;
        }

        // This object is passed as the listener, and readMetadata casts it back to
        // IcyHttpDataSource to reach its listeners and metadata field.
        final IcyMetadataInputStream result = new IcyMetadataInputStream(
                inputStream,
                metadataInterval,
                this,
                StandardCharsets.UTF_8);

        return result;
    }

    /**
     * The metadata is stripped here, so the player is not told of its interval: it would strip the
     * audio again.
     */
    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Copies into a new HashMap before removing, so the superclass's map is left untouched.
        final Map<String, List<String>> headers = new HashMap<>(super.getResponseHeaders());
        headers.remove("icy-metaint");
        return headers;
    }
}
