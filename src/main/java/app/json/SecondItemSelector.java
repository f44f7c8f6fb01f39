/*
 * Resolves two HttpUrl values by always returning the second, so a later value replaces an earlier
 * one.
 */
package app.json;

import okhttp3.HttpUrl;

import com.annimon.stream.function.BinaryOperator;

public final class SecondItemSelector implements BinaryOperator<HttpUrl> {
    public static final SecondItemSelector INSTANCE = new SecondItemSelector();

    @Override
    public HttpUrl apply(HttpUrl l, HttpUrl l2) {
        return l2;
    }
}
