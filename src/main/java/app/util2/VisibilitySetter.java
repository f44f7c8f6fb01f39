/*
 * Captures a view and a visibility value so the change can be applied later, when run is called.
 */
package app.util2;

import android.view.View;

public final class VisibilitySetter implements Runnable {
    public final View view;
    public final int visibility;

    public VisibilitySetter(final View view, final int visibility) {
        this.view = view;
        this.visibility = visibility;
    }

    @Override
    public final void run() {
        view.setVisibility(visibility);
    }
}
