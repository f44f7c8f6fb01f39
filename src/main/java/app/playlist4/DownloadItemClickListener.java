/*
 * Click listener that forwards a plain click to the view holder's onLongClick, so a short tap
 * behaves like a long press.
 */
package app.playlist4;

import android.view.View;

public final class DownloadItemClickListener implements View.OnClickListener {
    public final PlaylistEntryItem.ViewHolder holder;

    public DownloadItemClickListener(final PlaylistEntryItem.ViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(final View v) {
        holder.onLongClick(v);
    }
}
