/*
 * Looks up a string resource by id through the fragment's Resources, for use where an IntFunction
 * maps ids to text.
 */
package app.settings;

import com.annimon.stream.function.IntFunction;

public final class StringResourceProvider implements IntFunction {
    public final SettingsFragment fragment;

    public StringResourceProvider(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object apply(int resourceId) {
        return fragment.getResources().getString(resourceId);
    }
}
