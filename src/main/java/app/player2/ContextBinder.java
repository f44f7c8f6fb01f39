/*
 * Maps each status token to what its decorateLabel returns for the stored context and id, with 0
 * as the last argument.
 */
package app.player2;

import android.content.Context;

import ui.statustoken.StatusToken;
import com.annimon.stream.function.Function;

public final class ContextBinder implements Function<StatusToken,Object> {
    public final Context context;
    public final int id;

    public ContextBinder(Context context, int id) {
        this.context = context;
        this.id = id;
    }

    @Override
    public Object apply(StatusToken st) {
        return st.decorateLabel(context, id, 0);
    }
}
