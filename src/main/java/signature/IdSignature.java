package signature;

import b3.j_2;

import e2.l_2;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class IdSignature implements l_2 {

    public static final int HASH_SEED = 0;

    public final int version;
    public final l_2 key;

    public IdSignature(int version, l_2 key) {
        this.version = version;
        this.key = key;
    }

    @Override
    public void b(MessageDigest messageDigest) {
        key.b(messageDigest);
        // The version goes after the key's bytes as four big-endian bytes, so equal keys with
        // different versions give different digests.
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
        return j_2.f(key, version);
    }
}
