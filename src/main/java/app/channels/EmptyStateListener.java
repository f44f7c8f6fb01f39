/*
 * Handles link clicks from the channel list's empty-state layout. The settings link opens the
 * system settings screen only when some activity can resolve that intent, and the refresh link
 * reloads every channel's segments; any other link id is ignored.
 */
package app.channels;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;

import com.dalrato.wfmu.widget.EmptyFrameLayout;

    public final class EmptyStateListener implements
            EmptyFrameLayout.OnInteractionListener {
        public final NavigationChannelsFragment fragment;

        public EmptyStateListener(final NavigationChannelsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onLinkClicked(final View v, @NonNull final String id) {
            final NavigationChannelsFragment fragment = this.fragment;
            switch (id) {
                case "settings_system_settings":
                    // requireContext throws if the fragment is not attached at the time of the
                    // click.
                    final Context context = fragment.requireContext();
                    final PackageManager packageManager = context.getPackageManager();
                    final Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    // Checked first, because starting an intent that no activity resolves would
                    // throw ActivityNotFoundException.
                    if (intent.resolveActivity(packageManager) != null) {
                        fragment.startActivity(intent);
                    }
                    break;
                case "refresh":
                    fragment.loadAllSegments();
                    break;
            }
        }
    }
