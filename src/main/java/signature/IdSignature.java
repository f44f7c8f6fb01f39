/*
 * A cache Key that pairs a wrapped key with an integer version. Its digest feeds the wrapped key
 * first and the version second, so changing the version changes the disk cache key. equals and
 * hashCode both use the pair.
 */
package signature;

import com.bumptech.glide.util.Util;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class IdSignature implements Key {

    public static final int HASH_SEED = 0;

    public final int version;
    public final Key key;

    public IdSignature(int version, Key key) {
        this.version = version;
        this.key = key;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        key.updateDiskCacheKey(messageDigest);
        // ByteBuffer is big-endian by default, so version 1 adds the bytes 00 00 00 01.
        messageDigest.update(ByteBuffer.allocate(Integer.BYTES).putInt(version).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IdSignature) {
            IdSignature other = (IdSignature) o;
            return version == other.version && key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(key, version);
    }
}
