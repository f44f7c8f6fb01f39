/*
 * Wraps a ByteBuffer as a Glide data rewinder so the same buffer can be handed out again from its
 * first byte. The nested Factory builds one rewinder per buffer, and cleanup does nothing.
 */
package app.buffer;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferRewinder implements DataRewinder {
    public final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public Object rewindAndGet() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    @Override
    public void cleanup() {
        // do nothing
    }

    public static class Factory implements DataRewinder.Factory {
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataRewinder build(Object data) {
            // A non-ByteBuffer argument fails here with ClassCastException.
            ByteBuffer buffer = (ByteBuffer) data;
            return new ByteBufferRewinder(buffer);
        }
    }
}
