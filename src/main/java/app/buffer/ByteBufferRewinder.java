package app.buffer;

import f2.e_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferRewinder implements e_2 {
    public final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Rewinds to position zero on every call and returns the same buffer, so each read starts at
     * the first byte. The cast to Buffer binds the call to Buffer.position.
     */
    @Override
    public Object a() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    @Override
    public void b() {
        // do nothing
    }

    public static class Factory implements e_2.a {
        @Override
        public Class<ByteBuffer> a() {
            return ByteBuffer.class;
        }

        @Override
        public e_2 b(Object data) {
            ByteBuffer buffer = (ByteBuffer) data;
            return new ByteBufferRewinder(buffer);
        }
    }
}
