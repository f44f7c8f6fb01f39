package app.actionbar;

import android.view.Menu;
import android.view.MenuItem;

import g.l_2;

import java.lang.ref.WeakReference;

import je.c_2;
import je.h_2;

import me.f_2;

/**
 * Wraps another action-mode callback and holds the target and that callback only through weak
 * references, so an open action mode keeps neither of them alive.
 */
public class ActionModeCallback<T extends f_2> implements l.a.a_2 {

    public final WeakReference<c_2<T>> targetRef;

    public final WeakReference<l.a.a_2> callbackRef;

    public final int menuResId;

    public boolean shownByMe;

    public boolean hiddenByMe;

    public boolean hideWhenActive;

    public int mode = 0;

    public l.a actionMode;

    public ActionModeCallback(c_2<T> target,
            int menuResId,
            l.a.a_2 callback) {
        this.targetRef = new WeakReference<>(target);
        this.menuResId = menuResId;
        this.callbackRef = new WeakReference<>(callback);
    }

    public c_2<T> getTarget() {
        return targetRef.get();
    }

    public void setInitialMode(int mode) {
        // Not supported here; always throws a NullPointerException.
        throw null;
    }

    public void startIfNeeded(l_2 host) {
        h_2 target = getTarget();
        if (target == null) return;
        int count = target.y();
        // Mode 0 starts the action mode from a count of one, mode 1 needs at least two, and any
        // other mode never starts it here.
        if ((mode == 0 && count > 0) ||
                (mode == 1 && count > 1)) {
            startActionMode(host, -1);
        }
    }

    public l.a startActionMode(l_2 activity, int initialMode) {
        // The action mode is created once and then reused for as long as the field stays set.
        if (actionMode == null) {
            actionMode = activity.w().D(this);
        }
        setInitialMode(initialMode);
        return actionMode;
    }

    public boolean finishActionMode() {
        if (actionMode != null) {
            actionMode.c();
            return true;
        }
        return false;
    }

    @Override
    public boolean L2(l.a mode, MenuItem item) {
        l.a.a_2 cb = callbackRef.get();
        boolean handle = (cb != null) && cb.L2(mode, item);
        // When the delegate is gone or does not handle the item, the action mode is closed.
        if (!handle) {
            mode.c();
        }
        return handle;
    }

    @Override
    public boolean Q2(l.a mode, Menu menu) {
        h_2 target = getTarget();
        // Without a target, the mode is refused before any menu is inflated.
        if (target == null) return false;

        mode.f().inflate(menuResId, menu);
        target.E(2);

        c_2<T> adapter = getTarget();
        if (adapter != null) {
            // The flags record that this callback itself made the change to the adapter.
            if (hideWhenActive) {
                le.b_2 controller = adapter.g0;
                if (controller != null && controller.e) {
                    hiddenByMe = true;
                    adapter.T0(false);
                }
            }
            if (hideWhenActive && adapter.y0()) {
                shownByMe = true;
                adapter.S0(false);
            }
        }

        l.a.a_2 cb = callbackRef.get();
        // If the delegate is gone, the mode still opens.
        return cb == null || cb.Q2(mode, menu);
    }

    @Override
    public boolean t(l.a mode, Menu menu) {
        l.a.a_2 cb = callbackRef.get();
        // If the delegate is gone, nothing is reported as changed.
        return cb != null && cb.t(mode, menu);
    }

}
