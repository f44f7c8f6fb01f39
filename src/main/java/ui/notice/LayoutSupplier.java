package ui.notice;

import com.einzelcode.woofmoo.R;

import util.function.b0_2;

/**
 * Supplies the item_notice layout id when NoticeItem's cached layout value is null.
 */
public final class LayoutSupplier implements b0_2 {
    public final NoticeItem owner;

    public LayoutSupplier(NoticeItem owner) {
        this.owner = owner;
    }

    @Override
    public final Object get() {
        return R.layout.item_notice;
    }
}
