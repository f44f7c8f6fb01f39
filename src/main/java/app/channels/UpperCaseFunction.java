package app.channels;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import java.util.Locale;

public final class UpperCaseFunction implements w1.i_2<String, String> {
    public static final UpperCaseFunction INSTANCE = new UpperCaseFunction();
    @CheckResult
    @Override
    public final String apply(@NonNull final String value) {
        // Locale.ENGLISH gives the same result on every device, so a Turkish locale won't produce
        // a dotless or dotted i.
        return value.toUpperCase(Locale.ENGLISH);
    }
}
