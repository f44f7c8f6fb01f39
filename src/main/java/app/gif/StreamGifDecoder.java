package app.gif;

import android.util.Log;

import com.bumptech.glide.load.ImageHeaderParser;

import e2.o_2;
import e2.q_2;

import h2.v_2;

import app.util.AppHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Reads the whole stream into memory, then hands the bytes to the ByteBuffer GIF decoder.
 */
public class StreamGifDecoder
        implements q_2<InputStream, GifDrawable> {
    public final List<ImageHeaderParser> parsers;
    public final q_2<ByteBuffer, GifDrawable> gifDecoder;
    public final i2.b_2 arrayPool;

    public StreamGifDecoder(
            List<ImageHeaderParser> parsers,
            q_2<ByteBuffer, GifDrawable> gifDecoder,
            i2.b_2 arrayPool) {
        this.parsers = parsers;
        this.gifDecoder = gifDecoder;
        this.arrayPool = arrayPool;
    }

    @Override
    public v_2<GifDrawable> a(
            InputStream source,
            int width,
            int height,
            o_2 options)
            throws IOException {
        // 16kb = 16384 bytes.
        final int bufferSize = 16 * 1024;
        // 16 KB is only the starting capacity and the chunk size. The buffer grows, so longer
        // streams are still read completely.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(bufferSize);
        try {
            int nRead;
            byte[] chunk = new byte[bufferSize];
            while ((nRead = source.read(chunk)) != -1) {
                buffer.write(chunk, 0, nRead);
            }
            buffer.flush();
        } catch (IOException e) {
            Log.isLoggable("StreamGifDecoder", Log.WARN);
            // A read failure yields a null resource instead of an exception.
            return null;
        }

        byte[] data = buffer.toByteArray();
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        return gifDecoder.a(byteBuffer, width, height, options);
    }

    @Override
    public boolean b(InputStream source, o_2 options)
            throws IOException {
        // The DISABLE_GIF option turns this decoder off before the stream is touched.
        if (options.c(ArticleParams.DISABLE_GIF)) {
            return false;
        }
        // Only streams whose header parses as GIF are accepted.
        ImageHeaderParser.ImageType type = AppHelpers.getImageType(parsers, source, arrayPool);
        return type == ImageHeaderParser.ImageType.GIF;
    }
}
