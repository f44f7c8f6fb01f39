/*
 * Predicate that is true when TextView is assignable to the token's resolved view class, as with
 * TextView or View, and false for a subclass such as EditText.
 */
package app.player2;

import android.content.Context;
import android.widget.TextView;

import ui.statustoken.StatusToken;
import com.annimon.stream.function.Predicate;

public final class TextViewPredicate implements Predicate<StatusToken> {
    public final Context context;

    public TextViewPredicate(Context context) {
        this.context = context;
    }

    @Override
    public boolean test(StatusToken st) {
        return st.resolveViewClass(context).isAssignableFrom(TextView.class);
    }
}
