/*
 * Formats an Android Pair of two strings as a quoted header attribute; first "oauth_nonce" and
 * second "abc" become oauth_nonce="abc", with the second value inserted unescaped.
 */
package interceptors;

import android.util.Pair;

import com.annimon.stream.function.Function;

public final class PairAttributeFormatter implements Function {
    public static final PairAttributeFormatter INSTANCE = new PairAttributeFormatter();

    @Override
    public Object apply(Object value) {
        Pair pair = (Pair) value;
        StringBuilder append = new StringBuilder().append((String) pair.first).append("=\"");
        append.append((String) pair.second);
        append.append("\"");
        return append.toString();
    }
}
