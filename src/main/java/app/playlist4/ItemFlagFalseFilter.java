package app.playlist4;

import com.annimon.stream.function.Predicate;

/**
 * Passes positions whose item, fetched through getItem as a PlaylistEntryItem, reports
 * isFlagSet(false); the fragment is reached through the holder.
 */
public final class ItemFlagFalseFilter implements Predicate<Integer> {

	public final PlaylistFragment.FalseFlagHolder holder;

	public ItemFlagFalseFilter(PlaylistFragment.FalseFlagHolder holder) {
		this.holder = holder;
	}

	@Override
	public boolean test(Integer index) {
		final PlaylistFragment.FalseFlagHolder holder = this.holder;
		final boolean c_flag;
		final PlaylistFragment fragment = holder.fragment;
		PlaylistDataSource adapter = fragment.adapter;
		Class<PlaylistEntryItem> adapterClass = PlaylistEntryItem.class;
		PlaylistEntryItem item = adapter.getItem(index, adapterClass);
		c_flag = item.setDownloadSucceeded(false);
		return c_flag;
	}

}
