/*
 * Accepts tokens whose resolved view class is TextView or one of its supertypes. View passes and
 * Button fails, since TextView must be assignable to the resolved class.
 */
package app.player2;

import android.content.Context;
import android.widget.TextView;

import ui.statustoken.StatusToken;
import com.annimon.stream.function.Predicate;

public final class TextViewFilter implements Predicate<StatusToken> {
    public final Context context;

    public TextViewFilter(final Context context) {
        this.context = context;
    }

    @Override
    public boolean test(StatusToken st) {
        return st.resolveViewClass(context).isAssignableFrom(TextView.class);
    }
}
