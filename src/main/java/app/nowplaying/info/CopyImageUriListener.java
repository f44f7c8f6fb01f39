/*
 * Menu click handler that copies the fragment's image Uri to the system clipboard as a Uri clip.
 * It handles the copy-image item only while the fragment's user-visible hint is set. Otherwise it
 * returns false, so the click stays unhandled and other handlers can take it.
 */
package app.nowplaying.info;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import com.einzelcode.woofmoo.R;

public final class CopyImageUriListener implements MenuItem.OnMenuItemClickListener {

    public final SegmentLastfmFragment owner;

    public CopyImageUriListener(SegmentLastfmFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {

        final SegmentLastfmFragment owner = this.owner;

        if (owner.getUserVisibleHint() && item.getItemId() == R.id.segment_information_copy_image_uri) {

            // Looks up the service through the application context, so the lookup does not hold
            // the fragment's own context.
            final ClipboardManager clipboardManager =
                    ContextCompat.getSystemService(
                            owner.requireContext().getApplicationContext(),
                            ClipboardManager.class
                    );

            final Uri uri = owner.getImageUri();

            // With no clipboard service or no image, the clipboard is left unchanged, but the
            // click still counts as handled.
            if (clipboardManager != null && uri != null) {
                clipboardManager.setPrimaryClip(ClipData.newUri(null, null, uri));
            }

            return true;
        } else {
            return false;
        }
    }
}
