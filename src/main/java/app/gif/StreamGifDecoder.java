/*
 * Lets Glide decode GIFs from an InputStream: handles accepts a stream only when the header
 * parsers report a GIF and the DISABLE_GIF option check is false, and decode copies the whole
 * stream into memory and passes it as a ByteBuffer, with the same size and options, to the wrapped
 * ByteBuffer decoder, returning its result.
 */
package app.gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

import app.util.AppHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

public class StreamGifDecoder
        implements ResourceDecoder<InputStream, GifDrawable> {
    public final List<ImageHeaderParser> parsers;
    public final ResourceDecoder<ByteBuffer, GifDrawable> gifDecoder;
    public final ArrayPool arrayPool;

    public StreamGifDecoder(
            List<ImageHeaderParser> parsers,
            ResourceDecoder<ByteBuffer, GifDrawable> gifDecoder,
            ArrayPool arrayPool) {
        this.parsers = parsers;
        this.gifDecoder = gifDecoder;
        this.arrayPool = arrayPool;
    }

    @Override
    public Resource<GifDrawable> decode(
            InputStream source,
            int width,
            int height,
            Options options)
            throws IOException {
        // 16kb = 16384 bytes.
        final int bufferSize = 16 * 1024;
        // The output buffer starts at 16384 bytes and grows as chunks are appended, so larger GIFs
        // still fit.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(bufferSize);
        try {
            int nRead;
            byte[] chunk = new byte[bufferSize];
            // read returns -1 only at end of stream; each pass appends just the nRead bytes
            // actually filled.
            while ((nRead = source.read(chunk)) != -1) {
                buffer.write(chunk, 0, nRead);
            }
            buffer.flush();
        } catch (IOException e) {
            Log.isLoggable("StreamGifDecoder", Log.WARN);
            // A read failure yields null instead of an exception, so the caller gets no resource.
            return null;
        }

        byte[] data = buffer.toByteArray();
        // wrap shares the copied array, positioned at 0 with its limit at the array length.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return gifDecoder.a(byteBuffer, width, height, options);
    }

    @Override
    public boolean handles(InputStream source, Options options)
            throws IOException {
        // A true DISABLE_GIF check rejects the stream before any header is read.
        if (options.c(ArticleParams.DISABLE_GIF)) {
            return false;
        }
        ImageHeaderParser.ImageType type = AppHelpers.getImageType(parsers, source, arrayPool);
        // Only an exact GIF result is accepted; any other or unknown type returns false.
        return type == ImageHeaderParser.ImageType.GIF;
    }
}
