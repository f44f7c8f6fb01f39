/*
 * Filters an ICY stream so readers see only audio bytes. bytesUntilMetadata counts down the audio
 * bytes left before the next block, and both read methods lower it. When it hits zero,
 * readMetadata consumes a block and resets the count. A block is one length byte, times 16,
 * followed by text such as key='value';. The text is parsed into pairs, and each pair that differs
 * from the owning IcyHttpDataSource's last one is sent to that source's
 * NetworkAwareTransferListener entries.
 */
package app.stream;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.exoplayer2.metadata.Metadata;
import app.metadata.KeyValuePair;

import com.google.android.exoplayer2.upstream.TransferListener;

import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjMap;

public final class IcyMetadataInputStream extends FilterInputStream {
    /**
     * Tried first, so a quoted value is stored without its quotes and may contain a semicolon. The
     * unquoted pattern only adds keys not already found.
     */
    public static final Pattern QUOTED_METADATA_PATTERN = Pattern.compile("(.+?)='(.*?)';");
    public static final Pattern UNQUOTED_METADATA_PATTERN = Pattern.compile("(.+?)=(.*?);");

    public final MetadataListener listener;
    public final Charset charset;
    public final int metadataInterval;
    /**
     * Holds one metadata block. A block longer than this buffer is skipped instead of parsed.
     */
    public final byte[] buffer = new byte[1024];

    /**
     * Audio bytes left before the next length byte.
     */
    public int bytesUntilMetadata;

    public IcyMetadataInputStream(
            final InputStream stream,
            final int metadataInterval,
            final MetadataListener listener,
            final Charset charset) {
        super(stream);
        this.metadataInterval = metadataInterval;
        this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
        this.listener = listener;
        bytesUntilMetadata = metadataInterval;
    }

    @Override
    public int read() throws IOException {
        // Each byte counts toward the interval, and when the count reaches zero the following
        // metadata block is consumed before this byte is returned.
        final int result = super.read();
        bytesUntilMetadata--;
        if (bytesUntilMetadata == 0) {
            readMetadata();
        }
        return result;
    }

    @Override
    public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
        // Caps the read at the bytes left before the block, so metadata never lands in the
        // caller's buffer. For example, with 100 left and a length of 4096, at most 100 bytes are
        // read.
        final int bytesRead = in.read(buffer, offset,
                bytesUntilMetadata < length ? bytesUntilMetadata : length);
        // Metadata is consumed only when the read ends exactly on the boundary. A shorter read
        // just lowers the count.
        if (bytesUntilMetadata == bytesRead) {
            readMetadata();
        } else {
            bytesUntilMetadata -= bytesRead;
        }
        return bytesRead;
    }

    public void readMetadata() throws IOException {
        bytesUntilMetadata = metadataInterval;

        // A 0 means no metadata this interval, and -1 means end of stream. Both return with the
        // count already reset.
        int length = in.read();
        if (length < 1) {
            return;
        }

        // For example, a length byte of 3 means 48 bytes follow. The largest is 255 * 16 = 4080,
        // which exceeds the buffer.
        int metadataLength = length * 16;

        int totalBytesRead = 0;
        int bytesRead;
        if (metadataLength <= buffer.length) {
            // Loops until the block is filled or the stream ends, since one read may return fewer
            // bytes.
            while (metadataLength > 0) {
                bytesRead = in.read(buffer, totalBytesRead, metadataLength);
                if (bytesRead == -1) {
                    break;
                }
                totalBytesRead += bytesRead;
                metadataLength -= bytesRead;
            }
            // From here on, length is the number of bytes actually read, which is less than the
            // block size if the stream ended early.
            length = totalBytesRead - 0;
        } else {
            while (metadataLength > 0) {
                // When skip returns 0, a single read tells whether data remains. On end of stream
                // the loop stops.
                bytesRead = (int) in.skip(metadataLength);
                if (bytesRead == 0) {
                    if (in.read() == -1) {
                        break;
                    }
                    bytesRead = 1;
                }
                metadataLength -= bytesRead;
            }
            return;
        }

        // The block has already been consumed, so the stream stays aligned even when nothing is
        // parsed.
        if (listener == null) {
            return;
        }

        // The metadata block is padded with zero bytes; cut at the first one.
        for (int index = 0; index < length; index++) {
            if (buffer[index] == 0) {
                length = index;
                break;
            }
        }

        String rawMetadata = new String(buffer, 0, length, charset);
        final ArrayMap<String, String> metadata = new ArrayMap<>(2);
        // Matchers for both patterns run over the same text through MatcherFunction, quoted first.
        final Stream patterns = Stream.of(QUOTED_METADATA_PATTERN, UNQUOTED_METADATA_PATTERN);
        final ObjMap matchers = new ObjMap(patterns.iterator(), new MatcherFunction(rawMetadata));
        while (matchers.hasNext()) {
            final Matcher m = (Matcher) matchers.next();
            while (m.find()) {
                final String key = m.group(1);
                // The first value found for a key is kept.
                if (metadata.containsKey(key)) {
                    continue;
                }
                metadata.put(key, m.group(2));
            }
        }

        // Report each changed value to the data source's metadata-aware transfer listeners
        for (int i = 0, size = metadata.size(); i < size; i++) {
            final String key = metadata.keyAt(i);
            final String value = metadata.valueAt(i);
            // The listener must be an IcyHttpDataSource, or this cast throws.
            final IcyHttpDataSource dataSource = (IcyHttpDataSource) listener;
            // With no listeners, the stored pair is not updated either.
            if (dataSource.listeners.isEmpty()) {
                continue;
            }

            final KeyValuePair newValue = new KeyValuePair(key, value);
            // Compared against one stored pair only. If a block holds two keys, each differing
            // pair is reported, and the field ends on the last one visited.
            if (Objects.equals(dataSource.metadata, newValue)) {
                continue;
            }

            dataSource.metadata = newValue;

            final Metadata event = new Metadata(newValue);
            for (final TransferListener transferListener : dataSource.listeners) {
                if (transferListener instanceof NetworkAwareTransferListener) {
                    ((NetworkAwareTransferListener) transferListener).onMetadataChanged(dataSource, event);
                }
            }
        }
    }

    /**
     * Marker type with no methods. IcyHttpDataSource implements it, and readMetadata relies on
     * that class.
     */
    public interface MetadataListener {
    }

}
