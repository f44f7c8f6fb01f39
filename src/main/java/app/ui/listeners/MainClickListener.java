/*
 * Sends every click on the views it is attached to into the activity's single handleClick method,
 * which receives the clicked view.
 */
package app.ui.listeners;

import android.view.View;

import com.dalrato.wfmu.activity.MainActivity;

public final class MainClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public @Override void onClick(View view) {
        activity.handleClick(view);
    }

    public MainClickListener(MainActivity activity) {
        this.activity = activity;
    }
}
