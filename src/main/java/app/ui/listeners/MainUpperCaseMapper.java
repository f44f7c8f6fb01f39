/*
 * Upper-cases each String using English rules, so the result does not change with the device
 * locale; input that is not a String throws ClassCastException.
 */
package app.ui.listeners;

import java.util.Locale;
import com.annimon.stream.function.Function;

public final class MainUpperCaseMapper implements Function {

    public static final MainUpperCaseMapper INSTANCE = new MainUpperCaseMapper();

    public @Override Object apply(Object value) {
        return ((String) value).toUpperCase(Locale.ENGLISH);
    }
}
