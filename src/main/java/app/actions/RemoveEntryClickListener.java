package app.actions;

import android.view.View;

import com.annimon.stream.LongStream;

public final class RemoveEntryClickListener implements View.OnClickListener {

    public final PlaylistsFragment fragment;

    public final long entryId;

    public RemoveEntryClickListener(PlaylistsFragment fragment, long entryId) {
        this.fragment = fragment;
        this.entryId = entryId;
    }

    /**
     * Removes only this entry's ID from the selection, and shows its page again. The fragment's
     * pager adapter must already be set.
     */
    @Override
    public final void onClick(View v) {
        PlaylistsFragment fragment = this.fragment;
        final long entryId = this.entryId;
        PlaylistCursorAdapter adapter = fragment.pagerAdapter;
        long[] ids = {entryId};
        adapter.selectedIds.removeAll(
                LongStream.of(ids)
                        .boxed()
                        .toList());
        adapter.notifyDataSetChanged();
    }

}
