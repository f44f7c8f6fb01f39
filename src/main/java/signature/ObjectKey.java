package signature;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;
import java.util.Objects;

/**
 * A key that uses an objects unique string of it's object. The object must properly override the
 * {@link Object#toString()} method and return a unique String representation of the object that
 * takes into account all identifying information about the object.
 */
public final class ObjectKey implements Key {

    public ObjectKey(@NonNull Object object) {
        // A null object fails here, so equals, hashCode and toString never see null.
        this.object = Objects.requireNonNull(object, "Argument must not be null");
    }

    public final Object object;

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Only toString feeds the digest, while equals uses object.equals, so unequal objects with
        // matching strings give equal digests.
        messageDigest.update(object.toString().getBytes(Key.CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey objectKey = (ObjectKey) o;

            return object.equals(objectKey.object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{"
                + "object="
                + object
                + '}';
    }
}
