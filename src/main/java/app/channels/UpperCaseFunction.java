/*
 * Upper-cases strings with a fixed locale; ChannelListFragment's static initializer uses it on key
 * names.
 */
package app.channels;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import java.util.Locale;
import com.annimon.stream.function.Function;

public final class UpperCaseFunction implements Function<String, String> {
    public static final UpperCaseFunction INSTANCE = new UpperCaseFunction();
    @CheckResult
    @Override
    public final String apply(@NonNull final String value) {
        // Locale.ENGLISH keeps the result independent of the device locale, where Turkish rules
        // would map i to a dotted capital.
        return value.toUpperCase(Locale.ENGLISH);
    }
}
