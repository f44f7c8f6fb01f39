package app.settings;

public final class StringResourceProvider implements w1.o_2 {
    public final SettingsFragment fragment;

    public StringResourceProvider(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object a(int resourceId) {
        return fragment.p4().getString(resourceId);
    }
}
