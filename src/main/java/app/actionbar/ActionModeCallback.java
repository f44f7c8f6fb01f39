/*
 * Runs a support-library contextual action mode over a FlexibleAdapter's selection and passes its
 * menu events on to a client ActionMode.Callback. The adapter and the client callback are both
 * held through weak references, so each event reads them first and carries on with reduced
 * behaviour if either has been collected. startIfNeeded compares the selection count with the mode
 * threshold and starts the action mode through the activity's delegate. onCreateActionMode then
 * inflates menuResId, switches the adapter's mode and, when hideWhenActive is set, turns off drag
 * features and records which ones it turned off.
 */
package app.actionbar;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import java.lang.ref.WeakReference;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.SelectableAdapter;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.helpers.ItemTouchHelperCallback;

public class ActionModeCallback<T extends IFlexible> implements ActionMode.Callback {

    /**
     * getTarget returns null once the adapter has been collected, and each caller checks for that
     * before using it.
     */
    public final WeakReference<FlexibleAdapter<T>> targetRef;

    /**
     * If the client callback has been collected, clicks end the mode, creation still succeeds and
     * prepare reports no menu change.
     */
    public final WeakReference<ActionMode.Callback> callbackRef;

    public final int menuResId;

    /**
     * Set only when onCreateActionMode turns off handle drag.
     */
    public boolean shownByMe;

    /**
     * Set only when onCreateActionMode turns off long-press drag.
     */
    public boolean hiddenByMe;

    public boolean hideWhenActive;

    /**
     * Selection threshold for startIfNeeded: 0 starts at one or more selected items, 1 at two or
     * more, and any other value never starts.
     */
    public int mode = 0;

    /**
     * Kept after starting so that repeated start calls reuse this mode instead of opening another.
     */
    public ActionMode actionMode;

    public ActionModeCallback(FlexibleAdapter<T> target,
            int menuResId,
            ActionMode.Callback callback) {
        this.targetRef = new WeakReference<>(target);
        this.menuResId = menuResId;
        this.callbackRef = new WeakReference<>(callback);
    }

    public FlexibleAdapter<T> getTarget() {
        return targetRef.get();
    }

    public void setInitialMode(int mode) {
        // Not supported here; always throws a NullPointerException.
        throw null;
    }

    public void startIfNeeded(AppCompatActivity host) {
        SelectableAdapter target = getTarget();
        if (target == null) return;
        int count = target.getSelectedItemCount();
        // For example, with mode 1 a single selected item does nothing, while a second selected
        // item starts the mode.
        if ((mode == 0 && count > 0) ||
                (mode == 1 && count > 1)) {
            startActionMode(host, -1);
        }
    }

    public ActionMode startActionMode(AppCompatActivity activity, int initialMode) {
        if (actionMode == null) {
            actionMode = activity.getDelegate().startSupportActionMode(this);
        }
        setInitialMode(initialMode);
        return actionMode;
    }

    /**
     * Reports whether there was a mode to finish; this method does not clear the actionMode field
     * itself.
     */
    public boolean finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        ActionMode.Callback cb = callbackRef.get();
        boolean handle = (cb != null) && cb.onActionItemClicked(mode, item);
        // A click that nobody handles ends the action mode.
        if (!handle) {
            mode.finish();
        }
        return handle;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        SelectableAdapter target = getTarget();
        if (target == null) return false;

        mode.getMenuInflater().inflate(menuResId, menu);
        target.setMode(2);

        FlexibleAdapter<T> adapter = getTarget();
        if (adapter != null) {
            if (hideWhenActive) {
                ItemTouchHelperCallback controller = adapter.getItemTouchHelperCallback();
                // Drag is turned off only when a touch helper exists and long-press drag is on, so
                // hiddenByMe marks only a change this class made.
                if (controller != null && controller.isLongPressDragEnabled()) {
                    hiddenByMe = true;
                    adapter.setLongPressDragEnabled(false);
                }
            }
            if (hideWhenActive && adapter.isHandleDragEnabled()) {
                shownByMe = true;
                adapter.setHandleDragEnabled(false);
            }
        }

        ActionMode.Callback cb = callbackRef.get();
        // When there is no client callback, creation still succeeds, so the mode shows the menu
        // inflated above.
        return cb == null || cb.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        ActionMode.Callback cb = callbackRef.get();
        return cb != null && cb.onPrepareActionMode(mode, menu);
    }

}
