package app.buffer;

import com.bumptech.glide.load.engine.Resource;

import java.util.Objects;

public class ByteArrayResource implements Resource<byte[]> {
    public final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        // Null is rejected at construction, so getSize() and get() always see an array.
        Objects.requireNonNull(bytes, "Argument must not be null");
        this.bytes = bytes;
    }

    /**
     * Size is the array length in bytes, e.g. 1024 for a 1024-byte array.
     */
    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public void recycle() {
        // do nothing
    }
}
