/*
 * A process-wide map from strings to Keys that supports concurrent reads and writes.
 */
package signature;

import com.bumptech.glide.load.Key;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class SignatureCache {
    public static final ConcurrentMap<String, Key> CACHE = new ConcurrentHashMap<>();
}
