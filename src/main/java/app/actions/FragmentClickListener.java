/*
 * Opens the fragment's current URI in a custom tab when the view is clicked, reading the URI at
 * click time and doing nothing while it is null.
 */
package app.actions;

import android.net.Uri;
import android.view.View;

import app.util.AppHelpers;

public final class FragmentClickListener implements View.OnClickListener
{
    public final PlaylistEntryFragment fragment;

    public FragmentClickListener(PlaylistEntryFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        PlaylistEntryFragment fragment = this.fragment;
        final Uri uri = fragment.currentUri;
        if (uri == null)
            return;

        AppHelpers.openCustomTab(fragment.requireContext(), uri);
    }
}
