/*
 * Applies the app theme before the activity is created, and records the night-mode bits of the
 * resource configuration at create and stop. On the next onStart, if the configuration's night
 * bits differ from the recorded value, the resources are updated to use the recorded value, and
 * the field then takes the current one. started is true from a completed onStart until onStop.
 */
package app.ui.listeners;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import com.einzelcode.woofmoo.R;

public abstract class ThemedActivity extends AppCompatActivity {

    public interface PreferencesProvider {
        SharedPreferences getPreferences();
    }

    public boolean started;

    public int nightMode;

    /**
     * Runs before super.onCreate, where a theme must already be set; subclasses can override it to
     * choose another theme.
     */
    public void applyTheme(Bundle startInstanceState /*unused*/) {
        setTheme(R.style.AppTheme);
    }

    public @Override void onCreate(Bundle startInstanceState) {
        applyTheme(startInstanceState);

        super.onCreate(startInstanceState);

        Resources resources = getResources();
        Configuration config = resources.getConfiguration();

        // Keeps only the night bits, such as UI_MODE_NIGHT_YES or UI_MODE_NIGHT_NO, and masks off
        // the UI mode type.
        nightMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    public @Override void onStart() {
        try {
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();

            int current = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightMode != current) {
                Configuration configOverride = new Configuration(config);
                // Clears the night bits of the copy and puts in the recorded value, leaving the UI
                // mode type unchanged.
                configOverride.uiMode = (configOverride.uiMode
                        & ~Configuration.UI_MODE_NIGHT_MASK) | nightMode;

                resources.updateConfiguration(configOverride, resources.getDisplayMetrics());

                nightMode = current;
            }
        } finally {

            // super.onStart runs in finally, so the activity still starts even if updating the
            // configuration throws.
            super.onStart();
        }
        // Set only after super.onStart returns normally.
        started = true;
    }

    public @Override void onStop() {
        super.onStop();

        Configuration config = getResources().getConfiguration();
        nightMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        started = false;
    }
}
