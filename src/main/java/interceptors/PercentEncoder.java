/*
 * Percent-encodes one String during stream mapping and turns null or empty input into an empty
 * string instead of passing it to PercentCodec.
 */
package interceptors;

import android.text.TextUtils;

import app.util2.PercentCodec;

import com.annimon.stream.function.Function;

public final class PercentEncoder implements Function {

    public static final PercentEncoder INSTANCE = new PercentEncoder();

    @Override
    public Object apply(Object value) {
        String inputString = (String) value;
        return TextUtils.isEmpty(inputString) ? "" : PercentCodec.encode(inputString);
    }
}
