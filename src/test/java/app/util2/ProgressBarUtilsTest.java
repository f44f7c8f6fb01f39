/*
 * Checks how ProgressBarUtils.updateProgress maps long progress, secondary progress and total
 * values onto a ProgressBar's int range. Each test builds a horizontal bar under the app theme,
 * then checks a total too large for int and a total of zero.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.ProgressBar;

import com.einzelcode.woofmoo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarUtilsTest {

    private ProgressBar themedProgressBar() {
        // The app theme and name come from the resource APK that aapt builds.
        final Context app = RuntimeEnvironment.getApplication();
        // Fails early when the app's resources did not load, before the theme is used.
        assertEquals("WoofMoo", app.getString(R.string.app_name));
        // The horizontal style is the determinate bar that shows both primary and secondary
        // progress.
        return new ProgressBar(new ContextThemeWrapper(app, R.style.AppTheme), null, android.R.attr.progressBarStyleHorizontal);
    }

    @Test
    public void updateProgressScalesTotalsBeyondIntRange() {
        final ProgressBar bar = themedProgressBar();
        // A total of 4,000,000,000 exceeds Integer.MAX_VALUE, so the max is capped at it; progress
        // of 1,000,000,000 is a quarter of the total and comes out at 536870912, about a quarter
        // of the cap; secondary progress equals the total and fills the bar.
        ProgressBarUtils.updateProgress(bar, 1_000_000_000L, 4_000_000_000L, 4_000_000_000L, false);
        assertEquals(Integer.MAX_VALUE, bar.getMax());
        assertEquals(536870912, bar.getProgress());
        assertEquals(Integer.MAX_VALUE, bar.getSecondaryProgress());
    }

    @Test
    public void updateProgressWithUnknownTotalShowsNothing() {
        final ProgressBar bar = themedProgressBar();
        // A total of 0 leaves both progress values at 0, whatever progress is passed.
        ProgressBarUtils.updateProgress(bar, 50L, 70L, 0L, false);
        assertEquals(0, bar.getProgress());
        assertEquals(0, bar.getSecondaryProgress());
    }
}
