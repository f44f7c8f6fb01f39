package signature;

import androidx.annotation.NonNull;

import e2.l_2;

import java.security.MessageDigest;

/** A key that does nothing for {@link #b(MessageDigest)}. */
public final class EmptySignature implements l_2 {
    public static final EmptySignature INSTANCE = new EmptySignature();

    /**
     * Adds no bytes, so the digest is the same as without this key.
     */
    @Override
    public void b(@NonNull MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
