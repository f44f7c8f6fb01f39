/*
 * Inserts each view handed to this indexed consumer into the host fragment's bottom button bar,
 * using the stream index as the child position.
 */
package app.dialog2;

import android.view.View;

import com.annimon.stream.function.IndexedConsumer;

public final class ChildViewAdder implements IndexedConsumer {
    public final AppBarDialogFragment host;

    public ChildViewAdder(AppBarDialogFragment host) {
        this.host = host;
    }

    @Override
    public final void accept(int value, Object obj) {
        host.bottomButtons.addView(((View) obj), value);
    }
}
