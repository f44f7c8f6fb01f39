/*
 * Deferred update of the activity's saved view states for one key: a null array removes the entry,
 * and any other array is wrapped in a ViewUtils.SavedState and stored, replacing any earlier
 * entry.
 */
package app.ui.listeners;

import android.util.SparseArray;

import com.dalrato.wfmu.activity.MainActivity;

import app.util2.ViewUtils;

public final class MainSparseArrayTask implements Runnable {

    public final MainActivity activity;
    public final SparseArray values;
    public final int key;

    public @Override void run() {
        MainActivity activity = this.activity;
        SparseArray values = this.values;
        int key = this.key;

        if (values == null) {
            activity.savedViewStates.remove(key);
        } else {
            // A new wrapper is built on each run around the array held by this task.
            activity.savedViewStates.put(key, new ViewUtils.SavedState(values));
        }
    }

    public MainSparseArrayTask(MainActivity activity, SparseArray values, int key) {
        this.activity = activity;
        this.values = values;
        this.key = key;
    }
}
