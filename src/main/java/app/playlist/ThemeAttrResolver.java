/*
 * Function that asks each status token to decorate its label using the stored context and theme
 * attribute id, with 0 as the third argument.
 */
package app.playlist;

import android.content.Context;

import ui.statustoken.StatusToken;

import com.annimon.stream.function.Function;

public final class ThemeAttrResolver
        implements Function {

    public final Context context;
    public final int attrId;

    @Override
    public Object apply(Object item) {
        return ((StatusToken) item).decorateLabel(context, attrId, 0);
    }

    public ThemeAttrResolver(Context context, int attrId) {
        this.context = context;
        this.attrId = attrId;
    }
}
