/*
 * Reads a RIFF chunk header from an extractor's peek buffer into an immutable id-and-size pair,
 * without moving the read position.
 */
package wav;

import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;

/**
 * A RIFF chunk header: the four-byte id, then the body size as a little-endian unsigned int.
 */
public final class ChunkHeader {
    public final int id;
    public final long size;

    public ChunkHeader(final int id, final long size) {
        this.id = id;
        this.size = size;
    }

    /**
     * Peeks the eight header bytes at the peek position, which moves past them.
     */
    public static ChunkHeader peek(final ExtractorInput input, final ParsableByteArray scratch) throws IOException {
        input.peekFully(scratch.getData(), 0, 8);
        scratch.setPosition(0);
        // readInt is big-endian, so the id's four bytes keep their order in the file.
        final int id = scratch.readInt();
        // The size is read into a long so values above 2^31 - 1 stay positive; the bytes 10 00 00
        // 00 give 16.
        final long size = scratch.readLittleEndianUnsignedInt();
        return new ChunkHeader(id, size);
    }
}
