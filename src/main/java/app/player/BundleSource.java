package app.player;

public final class BundleSource implements w1.o_2 {
    public final PlayerPagerAdapter adapter;

    public BundleSource(final PlayerPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final Object a(final int i) {
        // Position must lie within adapter.items, or List.get throws.
        return adapter.items.get(i);
    }
}
