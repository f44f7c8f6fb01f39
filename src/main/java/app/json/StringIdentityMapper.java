/*
 * Returns each string unchanged, including null; the shared stateless INSTANCE serves wherever a
 * mapping function is required.
 */
package app.json;

import com.annimon.stream.function.Function;

public final class StringIdentityMapper implements Function<String, String> {

    public static final StringIdentityMapper INSTANCE = new StringIdentityMapper();

    @Override
    public String apply(String s) {
        return s;
    }
}
