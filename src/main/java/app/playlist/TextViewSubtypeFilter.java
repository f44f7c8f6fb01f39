/*
 * Predicate that keeps status tokens whose resolved view class is TextView or a supertype of it.
 * For example, View passes, but a subclass of TextView does not.
 */
package app.playlist;

import android.content.Context;
import android.widget.TextView;

import ui.statustoken.StatusToken;

import com.annimon.stream.function.Predicate;

public final class TextViewSubtypeFilter
        implements Predicate {

    public final Context context;

    @Override
    public boolean test(Object item) {
        return ((StatusToken) item).resolveViewClass(context).isAssignableFrom(TextView.class);
    }

    public TextViewSubtypeFilter(final Context context) {
        this.context = context;
    }
}
