/*
 * Handles taps on marked links in the fragment's empty-state layout. It dispatches on the marker
 * string to play the stream, restart the loaders or open the system settings, and ignores unknown
 * markers.
 */
package schedule.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.dalrato.wfmu.widget.EmptyFrameLayout;

public final class ScheduleActionListener implements EmptyFrameLayout.OnInteractionListener {
  public final ScheduleFragment fragment;
  
  public ScheduleActionListener(ScheduleFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public final void onLinkClicked(View view, String marker) {
    ScheduleFragment fragment = this.fragment;
    switch (marker) {
      case "listen":
        // The play callback is optional; with no listener attached, the tap does nothing.
        if (fragment.listener != null) {
          fragment.listener.onPlayStream(fragment);
        }
        break;
      case "refresh":
        fragment.restartLoaders(false);
        break;
      case "settings_system_settings":
        PackageManager pm = fragment.requireContext().getPackageManager();
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // The activity starts only when one resolves, which avoids an ActivityNotFoundException on
        // devices without a settings screen.
        if (intent.resolveActivity(pm) != null) {
          fragment.startActivity(intent);
        }
        break;
      default:
        break;
    }
  }
}
