/*
 * Supplies the notice layout resource, used by NoticeItem as its view type.
 */
package ui.notice;

import com.einzelcode.woofmoo.R;

import com.annimon.stream.function.Supplier;

public final class LayoutSupplier implements Supplier {
    public final NoticeItem owner;

    public LayoutSupplier(NoticeItem owner) {
        this.owner = owner;
    }

    @Override
    public final Object get() {
        return R.layout.item_notice;
    }
}
