/*
 * Predicate over Strings that is true when the element equals the action of the Intent captured at
 * construction.
 */
package app.episode;

import android.content.Intent;

import com.dalrato.wfmu.service.media.session.MediaButtonReceiver;

import org.threeten.bp.Duration;
import com.annimon.stream.function.Predicate;

public final class IntentActionFilter implements Predicate {
    public final Intent intent;

    /**
     * Constructor
     *
     * @param intent Intent
     */
    public IntentActionFilter(Intent intent) {
        this.intent = intent;
    }

    @Override
    public final boolean test(final Object o) {
        final String s = (String) o;
        final Duration duration = MediaButtonReceiver.defaultDelay;
        // String.equals(null) is false, so an Intent with no action matches nothing. A null
        // element throws NullPointerException.
        return s.equals(this.intent.getAction());
    }
}
