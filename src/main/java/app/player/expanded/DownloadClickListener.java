/*
 * Click handler bound to one episode id. On click it starts DownloadHelper.RemoveDownloadsTask for
 * that id, passing the fragment's context and its cancellationSignal so the task shares the
 * fragment's cancellation. If the fragment has no context, nothing runs.
 */
package app.player.expanded;

import android.content.Context;
import android.view.View;

import download.DownloadHelper;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

public final class DownloadClickListener implements View.OnClickListener {
    public final ExpandedPlayerFragment fragment;
    public final long episodeId;

    public DownloadClickListener(ExpandedPlayerFragment fragment, long id) {
        this.fragment = fragment;
        episodeId = id;
    }

    @Override
    public final void onClick(View v) {
        ExpandedPlayerFragment fragment = this.fragment;
        long episodeId = this.episodeId;

        Context context = fragment.getContext();
        if (context != null)
            new DownloadHelper.RemoveDownloadsTask(context, fragment.cancellationSignal).execute(episodeId);
    }
}
