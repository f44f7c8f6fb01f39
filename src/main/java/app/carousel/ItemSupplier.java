package app.carousel;

import util.function.o_2;

public final class ItemSupplier implements o_2 {

    public final LiveSegmentsAdapter adapter;

    public ItemSupplier(final LiveSegmentsAdapter adapter) {this.adapter = adapter;}

    @Override
    public final Object a(final int position) {return adapter.channels.get(position);}
}
