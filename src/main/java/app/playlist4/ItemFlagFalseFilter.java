package app.playlist4;

import com.annimon.stream.function.Predicate;

/**
 * Passes positions whose item, fetched through getItem as a PlaylistEntryItem, changes on
 * setDownloadSucceeded(false); the fragment is reached through the holder.
 */
public final class ItemFlagFalseFilter implements Predicate<Integer> {

	public final PlaylistFragment.FalseFlagHolder holder;

	public ItemFlagFalseFilter(PlaylistFragment.FalseFlagHolder holder) {
		this.holder = holder;
	}

	@Override
	public boolean test(Integer index) {
		final PlaylistFragment.FalseFlagHolder holder = this.holder;
		final boolean changed;
		final PlaylistFragment fragment = holder.fragment;
		PlaylistDataSource adapter = fragment.adapter;
		Class<PlaylistEntryItem> adapterClass = PlaylistEntryItem.class;
		PlaylistEntryItem item = adapter.getItem(index, adapterClass);
		changed = item.setDownloadSucceeded(false);
		return changed;
	}

}
