/*
 * Returns true from every long press, consuming it. WebFragment installs the shared instance when
 * LONG_CLICKABLE is false.
 */
package app.webview;

import android.view.View;

import androidx.annotation.NonNull;

public final class ConsumeLongClickListener implements View.OnLongClickListener {

    public static final ConsumeLongClickListener INSTANCE = new ConsumeLongClickListener();

    @Override
    public boolean onLongClick(final @NonNull View v) {
        return true;
    }
}
