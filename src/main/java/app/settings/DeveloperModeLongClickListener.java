package app.settings;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.preference.PreferenceManager;
import com.einzelcode.woofmoo.R;
import com.annimon.stream.Stream;

/**
 * Counts long presses on the about screen once developer mode is enabled and disables it again on
 * the seventh one.
 * <p>
 * Both counters are reset, the developer mode flags are cleared in the default shared
 * preferences, the spring animations are kicked off again and a Toast confirms the change.
 */
public final class DeveloperModeLongClickListener implements View.OnLongClickListener {
    /**
     * Counts long presses and turns developer mode off again on the seventh.
     */
    public final AboutFragment fragment;

    public DeveloperModeLongClickListener(AboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View v) {
        // Short-circuiting means tapCount only grows while the level is at least 7, so long
        // presses made before enabling are never counted.
        if (fragment.developerModeLevel >= 7
            && ++fragment.tapCount >= 7) {
            fragment.developerModeLevel = 0;
            fragment.tapCount = 0;
            Context context = fragment.requireContext();
            // Both flags are set to false in one edit so they can't disagree.
            PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("_developer_mode_surfaced", false)
                .putBoolean(context.getString(R.string.preference_developer_mode_enable_key),
                            false)
                .apply();
            if (fragment.logoView != null) {
                Stream animations = Stream.ofNullable(fragment.entries).withoutNulls();
                while (animations.iterator().hasNext()) {
                    SpringAnimation animation = (SpringAnimation) animations.iterator().next();
                    animation.setStartVelocity(-5.0F);
                    animation.start();
                }
            }
            Toast.makeText(context,
                           fragment.getText(R.string.toast_text_developer_mode_disabled),
                           Toast.LENGTH_LONG)
                .show();
        }
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }
}
