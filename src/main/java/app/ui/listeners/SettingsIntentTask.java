/*
 * When run, hands the stored intent to the settings activity's handleIntent, so intent handling
 * can be posted to run later.
 */
package app.ui.listeners;

import android.content.Intent;

import com.dalrato.wfmu.activity.SettingsActivity;

public final class SettingsIntentTask implements Runnable {

    public final SettingsActivity activity;
    public final Intent intent;

    public @Override void run() {
        activity.handleIntent(intent);
    }

    public SettingsIntentTask(SettingsActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }
}
