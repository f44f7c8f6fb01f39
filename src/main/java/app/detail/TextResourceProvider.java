package app.detail;

import util.function.o_2;

public final class TextResourceProvider
        implements o_2 {

    public final ItemDetailFragment owner;

    public TextResourceProvider(final ItemDetailFragment owner_) {
        owner = owner_;
    }

    @Override
    public final Object a(final int resId_) {
        return owner.p4().getText(resId_);
    }
}
