/*
 * Shared stateless mapping from a Preference to its Intent, which is null when the preference has
 * none set.
 */
package app.settings;

import androidx.preference.Preference;
import com.annimon.stream.function.Function;

public final class PreferenceFieldExtractor implements Function {
    public static final PreferenceFieldExtractor INSTANCE
        = new PreferenceFieldExtractor();

    @Override
    public final Object apply(Object preference) {
        return ((Preference) preference).getIntent();
    }
}
