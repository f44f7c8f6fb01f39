/*
 * Maps each StatusToken to the label that decorateLabel builds from the stored Context and flags.
 * The third argument is always 0.
 */
package app.nowplaying.player;

import android.content.Context;

import ui.statustoken.StatusToken;
import com.annimon.stream.function.Function;

public final class ContextBindFunction implements Function {

    public final Context context;
    public final int flags;

    public ContextBindFunction(Context context, int flags) {
        this.context = context;
        this.flags = flags;
    }

    @Override
    public final Object apply(Object t) {
        return ((StatusToken) t).decorateLabel(this.context, this.flags, 0);
    }
}
