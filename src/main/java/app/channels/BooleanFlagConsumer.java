/*
 * Pushes an on/off flag into a LiveShowLoader. The loader's started field is changed and
 * scheduleRefresh() called only when the flag differs, so repeating the same value does nothing.
 */
package app.channels;

import app.feed2.LiveShowLoader;
import com.annimon.stream.function.Consumer;

public final class BooleanFlagConsumer implements Consumer<LiveShowLoader> {
    public final boolean enabled;

    public BooleanFlagConsumer(final boolean enabled) {
          this.enabled = enabled;
     }

    @Override
    public final void accept(final LiveShowLoader loader) {
        // Example: enabled=true and started=true makes no change and no refresh; enabled=false
        // then sets started=false and schedules one refresh.
        if (enabled != loader.started) {
            loader.started = enabled;
            loader.scheduleRefresh();
        }
    }
}
