package signature;

import e2.l_2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class SignatureCache {
    /**
     * Shared by all threads; ConcurrentHashMap rejects null keys and null values.
     */
    public static final ConcurrentMap<String, l_2> CACHE = new ConcurrentHashMap<>();
}
