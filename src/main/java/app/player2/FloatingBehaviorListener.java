/*
 * FloatingBehavior listener bound to a ShowDialogFragment; it declares no methods of its own, only
 * that reference.
 */
package app.player2;

import com.dalrato.wfmu.widget.FloatingBehavior;

public final class FloatingBehaviorListener implements FloatingBehavior.FloatingListener {

    public final ShowDialogFragment fragment;

    public FloatingBehaviorListener(ShowDialogFragment fragment) {
        this.fragment = fragment;
    }
}
