package signature;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/** A key that does nothing for {@link #b(MessageDigest)}. */
public final class EmptySignature implements Key {
    public static final EmptySignature INSTANCE = new EmptySignature();

    /**
     * Adds no bytes, so the digest is the same as without this key.
     */
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
