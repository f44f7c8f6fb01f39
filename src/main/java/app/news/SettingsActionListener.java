/*
 * Handles link clicks from an empty-state layout in the news feed. The "refresh" link asks the
 * host fragment for a refresh, and "settings_system_settings" opens the system settings screen.
 * Any other link is ignored.
 */
package app.news;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.dalrato.wfmu.widget.EmptyFrameLayout;

public final class SettingsActionListener
        implements EmptyFrameLayout.OnInteractionListener {

    public final app.news.NewsFeedFragment host;

    @Override
    public void onLinkClicked(final View view,
                              final String url) {
        // A null url throws NullPointerException, as switching on a null String always does.
        switch (url) {
            case "refresh":
                host.refreshNews(true);
                break;

            case "settings_system_settings":
                final Context context;
                // requireContext throws IllegalStateException when the host fragment is not
                // attached.
                context = host.requireContext();

                final PackageManager pm;
                pm = context.getPackageManager();
                final Intent intent;
                intent = new Intent(Settings.ACTION_SETTINGS);

                // Only launch the system settings when something can handle the intent.
                if (intent.resolveActivity(pm) != null) {
                    host.startActivity(intent);
                }
                break;

            default:
        }
    }

    public SettingsActionListener(final app.news.NewsFeedFragment host) {
        this.host = host;
    }
}
